/*
 * Draws single-line, wrapped, sprite-marked and auto-scrolling text, indexes resource records, and
 * evaluates cached condition expressions from bytecode. Text can pass through substituteParams
 * first, but only when isFirstRun is set. It is then drawn plainly, or by drawMarkedText, which
 * draws a sprite frame for each "*#[n]" marker and pads the text so the sprite has room. Scrolling
 * text is split once by setupTextScroll into lines. updateScrollPhase or updateScroll then moves
 * lineOffset each frame, and drawScrollText draws the visible window. loadResInfo and
 * loadExpressions must run before the tables or evaluateExpr are used. All state is static and
 * shared, and graphics must be set before any drawing.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static GameCanvas instance;
    /**
     * Frame counter; drawState uses it to blink its prompt.
     */
    public static int frameCount;
    private static boolean loaded2;
    private static long lastTime;
    static int screenId;
    private static short[] shortBuffer;
    private static byte[][][] levelData;
    private static int fadeState;
    private static int cursorX;
    private static int coinCount;
    private static int coinCount2;
    private static int menuState;
    private static int cursor;
    private static short[] itemIds;
    private static int fadeStep;
    private static int[] cellTypes;
    private static int itemCount;
    private static int[] heights2;
    private static final int[] keyCodes;
    private static byte variant;
    private static long deadlineMs;
    static int bombs;
    /**
     * Padding character that stands in for a sprite marker; the marker width from font.markerScale
     * of this character decides how many copies are needed.
     */
    private static char markerChar;
    /**
     * Added to every marker's computed padding count, so each sprite gets this many extra
     * characters of room.
     */
    private static int extraChars;
    public static int[] codes;
    /**
     * Substitution values: slots 0 to 9 serve $0..$9 and slots 10 to 35 serve $A..$Z in either
     * case.
     */
    private static String[] labels2;
    /**
     * Set by setDefaultParam; the next draw or layout of text runs substituteParams once and
     * clears it, so text after that is used as given until it is set again.
     */
    public static boolean isFirstRun;
    /**
     * Filled by layoutText with one string per line; lineIndex then holds the number of lines.
     */
    private static String[] lineBuffer;
    private static int lineIndex;
    private static int scrollTextId;
    private static int scrollFont;
    private static int scrollSlot;
    /**
     * Scroll phase: -1 when every line fits, 0 waiting at the top, 1 moving, 2 holding at the
     * bottom.
     */
    private static int lastSelectSlot;
    private static int scrollTimer;
    private static int scrollSpeed2;
    private static int lineHeight2;
    private static int lineCount;
    private static String[] lines;
    private static int lineTotal;
    /**
     * Pixel offset of the scroll window, running from 0 at the top to scrollStep, which is zero or
     * negative, at the bottom.
     */
    private static int lineOffset;
    private static int scrollStep;
    private static SpriteFont[] fonts;
    public static SpriteFont[] sprites;
    private static byte[] cellData;
    /**
     * Indexed by table number and then by index within that table, gives the record number in
     * cellData.
     */
    private static short[][] cellTable;
    /**
     * Bytecode of each condition expression, indexed by expression id.
     */
    private static byte[][] dataBlocks;
    /**
     * Variables that expression opcode 4 pushes by index.
     */
    private static int[] exprValues;
    /**
     * Cached result per expression id, valid where cellVisited is true.
     */
    private static int[] cellCounts;
    private static boolean[] cellVisited;
    /**
     * Operand stack shared by all evaluateExpr calls, including nested ones; stackTop is the next
     * free slot.
     */
    private static int[] valueStack;
    private static int stackTop;
    /**
     * Untouched alpha bytes per font, palette and color, so applyAlpha always scales from the
     * originals and repeated fades never compound.
     */
    private static byte[][][] alphaTable;
    private static int[] alphaIndex;
    public static Graphics graphics = null;

    /**
     * Runs one step of a screen state: 0 lays out element 73, 1 hides it, 4 updates objects and
     * watches for a hold, 5 draws.
     */
    private static void drawState(int state) {
        switch(state) {
            case 0:
                setCompleteFlag();
                int offset = 0;
                int elementId = 73;
                layoutElement(elementId, 0, 0, offset);
                break;
            case 1:
                hideElement(73);
            case 2:
            case 3:
            default:
                break;
            case 4:
                GameObject.updateAll();
                // A hold on element 73 ends the screen through beginResult(false).
                if(trackHold(73)) {
                    beginResult(false);
                }
                break;
            case 5:
                GameObject.drawAll();
                setFontStyle(2, 0);
                drawLocalizedText(2, 2069, 200, 60, 3);
                // Shows the prompt on 4 of every 8 frames, only while screenId is 43.
                if(frameCount % 8 < 4) {
                    if(screenId == 43) {
                        drawLocalizedText(1, 1035, 200, 120, 3);
                    }
                }
        }

    }

    // Draws text in which each "*#[n]" marker is shown as frame n of sprite set 87.
    private static void drawMarkedText(SpriteFont font, Graphics graphics, String text, int x, int y, int logWidth) {
        if(text != null && !text.equals("")) {
            int markerIdx = text.indexOf("*#[");
            // Marker width is kept with 8 fraction bits, matching the frame width below, so their
            // quotient is a plain ratio.
            int markerScale = font.markerScale(markerChar);
            int markerWidth = markerScale << 8;
            // Without a marker, or when the padding character has no width, the text is drawn
            // plainly.
            if(markerIdx != -1 && markerWidth > 0) {
                int lineStart = 0;
                int baseline = font.getBaseline();
                int lineHeight = font.getLineGap() + baseline;
                boolean styleFlag = font.getStyleFlag();
                boolean oldFlag = styleFlag;
                // Measures the padded text first so the anchor corrections below use the width the
                // final text will have.
                font.setText(expandMarkers(font, text));
                int lineY = y;
                int lineX = x;
                // 43 selects the Graphics anchors RIGHT (8), HCENTER (1), BOTTOM (32) and VCENTER
                // (2); a right or bottom anchor moves the start back by the full size, a centre
                // anchor by half.
                if((logWidth & 43) != 0) {
                    if((logWidth & 8) != 0) {
                        lineX = x - SpriteFont.getCharWidth();
                    } else if((logWidth & 1) != 0) {
                        lineX = x - (SpriteFont.getCharWidth() >> 1);
                    }

                    if((logWidth & 32) != 0) {
                        lineY = y - SpriteFont.getCharHeight();
                    } else if((logWidth & 2) != 0) {
                        lineY = y - (SpriteFont.getCharHeight() >> 1);
                    }
                }

                int lineEnd;
                // Lines end at '\n'; text without one is a single line.
                if((lineEnd = text.indexOf(10)) == -1) {
                    lineEnd = text.length();
                }

                while(lineEnd != -1) {
                    String line;
                    markerIdx = (line = text.substring(lineStart, lineEnd)).indexOf("*#[");
                    // The style flag carries over from earlier lines, so measuring with it keeps
                    // widths in step with how the line will really be drawn.
                    font.setFlag(styleFlag);

                    // Each "\^" escape toggles the style flag, and the toggled state applies to
                    // the next line.
                    for(int pos = 0; pos < line.length(); ++pos) {
                        if(line.charAt(pos) == '\\') {
                            ++pos;
                            if(line.charAt(pos) == '^') {
                                styleFlag = !styleFlag;
                            }
                        }
                    }

                    // Every pass replaces the leftmost marker, so measuring the text before it
                    // already includes the padding for earlier markers on the line.
                    while(markerIdx != -1) {
                        int markerEnd;
                        int tailIdx = markerEnd = line.indexOf(93, markerIdx + 3);
                        int frameId = Integer.parseInt(line.substring(markerIdx + 3, markerEnd));
                        // Ids past the sprite set's count fall back to frame 0, as does a frame
                        // whose flags are zero.
                        if(sprites[87].getCount() < frameId) {
                            frameId = 0;
                        }

                        int frame = sprites[87].findFrame(frameId, 0);
                        if(sprites[87].getFrameFlags(frame) == 0) {
                            frame = sprites[87].findFrame(0, 0);
                        }

                        int frameWidth;
                        int fixedWidth = (frameWidth = sprites[87].getFrameWidth(frame)) << 8;
                        // Padding is the frame width divided by the marker width, plus extraChars;
                        // for example, a 24-pixel frame, an 8-pixel marker and extraChars 1 give 4
                        // characters.
                        int padCount = extraChars + fixedToInt(fixedDiv(fixedWidth, markerWidth));
                        font.setText(line.substring(0, markerIdx));
                        // The sprite is centred on the padded gap: the start of the line, plus the
                        // width of the text before the marker, plus half the frame width.
                        int spriteX = lineX + SpriteFont.getCharWidth() + fixedToInt(fixedWidth >> 1);
                        sprites[87].drawAt(graphics, frame, spriteX, lineY + (baseline >> 1), 0);

                        // Replace the marker with padding characters that leave room for the sprite.
                        for(int pad = 0; pad < padCount; ++pad) {
                            // On the first pass the whole "*#[n]" span is replaced by one padding
                            // character; setting tailIdx to markerIdx-1 makes later passes insert
                            // without removing anything. With "ab*#[5]cd" and a count of 3, the
                            // result is "ab" followed by three padding characters and then "cd".
                            line = new StringBuffer().append(line.substring(0, markerIdx + pad)).append(markerChar).append(line.substring(tailIdx + 1 + pad)).toString();
                            tailIdx = markerIdx - 1;
                        }

                        markerIdx = line.indexOf("*#[");
                    }

                    lineStart = lineEnd + 1;
                    // After the last line lineStart is one past the end of the text, lineEnd stays
                    // -1, and the loop stops; otherwise the final line without '\n' runs to the
                    // end of the text.
                    if((lineEnd = text.indexOf(10, lineStart)) == -1 && lineStart - 1 != text.length()) {
                        lineEnd = text.length();
                    }

                    lineY += lineHeight;
                }

                font.setFlag(oldFlag);
                // The text is drawn after the sprites and with the caller's style flag, using the
                // padded string so the characters line up with the gaps.
                font.drawPlain(graphics, expandMarkers(font, text), x, y, logWidth);
            } else {
                font.drawPlain(graphics, text, x, y, logWidth);
            }

        }
    }

    // Replaces each "*#[n]" marker with as many padding characters as the sprite frame needs.
    private static String expandMarkers(SpriteFont font, String s) {
        if(s != null && !s.equals("")) {
            int markerIdx = s.indexOf("*#[");
            int markerScale = font.markerScale(markerChar);
            int markerWidth = markerScale << 8;
            if(markerIdx != -1 && markerWidth > 0) {
                // The search starts from the beginning on each pass, so every marker is replaced
                // before the string is returned.
                for(; markerIdx != -1; markerIdx = s.indexOf("*#[")) {
                    int markerEnd;
                    int tailIdx = markerEnd = s.indexOf(93, markerIdx + 3);
                    int frameId = Integer.parseInt(s.substring(markerIdx + 3, markerEnd));
                    if(sprites[87].getCount() < frameId) {
                        frameId = 0;
                    }

                    int frame = sprites[87].findFrame(frameId, 0);
                    if(sprites[87].getFrameFlags(frame) == 0) {
                        frame = sprites[87].findFrame(0, 0);
                    }

                    int frameWidth;
                    int fixedWidth = (frameWidth = sprites[87].getFrameWidth(frame)) << 8;
                    // Uses the same padding count as drawMarkedText, so both produce strings of
                    // the same width.
                    int padCount = extraChars + fixedToInt(fixedDiv(fixedWidth, markerWidth));

                    for(int pad = 0; pad < padCount; ++pad) {
                        s = new StringBuffer().append(s.substring(0, markerIdx + pad)).append(markerChar).append(s.substring(tailIdx + 1 + pad)).toString();
                        // After the first character replaces the marker, later ones are inserted
                        // at the next position.
                        tailIdx = markerIdx - 1;
                    }
                }

                return s;
            } else {
                return s;
            }
        } else {
            return s;
        }
    }

    /**
     * Fills the whole 400 by 240 area with black; the state argument does not change what is
     * drawn.
     */
    private static void clearScreen(int state) {
        graphics.setColor(0);
        fillRectOnScreen(0, 0, 400, 240);
    }

    private static void fillCanvas() {
        setClipArea(0, 0, 400, 240);
    }

    /**
     * Clamps the rectangle to 0..400 by 0..240 before tiling; for example x -10 with width 50
     * becomes x 0 with width 40, and a rectangle entirely outside draws nothing.
     */
    private static void fillClipped(Graphics g, int x, int y, int width, int height, int tint) {
        int right = x + width;
        int bottom = y + height;
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        right = Math.min(right, 400);
        bottom = Math.min(bottom, 240);
        width = right - x;
        height = bottom - y;
        if(width > 0 && height > 0) {
            Graphics target = g;
            int left = x;
            int top = y;
            int clipWidth = width;
            int clipHeight = height;
            setTint(tint);
            fillTiled(target, left, top, clipWidth, clipHeight);
        }
    }

    /**
     * Sums the lengths of all of an animation's segments; the count is read as an unsigned byte.
     */
    private static int totalDuration(SpriteFont font, int anim) {
        int total = 0;

        for(int segment = 0; segment < (font.getSegmentCount(anim) & 255); ++segment) {
            total += font.getSegmentLength(anim, segment);
        }

        return total;
    }

    private static void drawWeightedFrame(SpriteFont font, int anim, long time, int x, int y, int flags) {
        if(font != null) {
            // Folds time into one animation cycle, so the total length must not be zero; segment
            // lengths 100, 50 and 150 with time 1130 give elapsed 230.
            int elapsed = (int)(time % totalDuration(font, anim));
            int animId = anim;
            SpriteFont source = font;
            int frame = 0;

            int start;
            // Walks the segments until elapsed falls in [start, start+length); in the example,
            // segment 0 covers 0 to 99, segment 1 covers 100 to 149, and segment 2, covering 150
            // to 299, is chosen.
            for(start = 0; frame < (source.getSegmentCount(animId) & 255) && (elapsed < start || elapsed >= start + source.getSegmentLength(animId, frame)); ++frame) {
                start += source.getSegmentLength(animId, frame);
            }

            font.drawFrameAt(graphics, anim, frame, x, y, flags);
        }
    }

    private static void drawWeightedFrameOf(int spriteIdx, int anim, long time, int x, int y, int flags) {
        drawWeightedFrame(sprites[spriteIdx], anim, time, x, y, flags);
    }

    /**
     * Returns the width of string id as measured by the font.
     */
    private static int measureText(int fontIdx, int id) {
        int textId = id;
        return appendText(fontIdx, getString2(id));
    }

    /**
     * Setting the text is what makes SpriteFont.getCharWidth report that text's width.
     */
    private static int appendText(int fontIdx, String text) {
        fonts[fontIdx].setText(text);
        return SpriteFont.getCharWidth();
    }

    private static void setFontStyle(int fontIdx, int style) {
        fonts[fontIdx].setStyle(style);
    }

    /**
     * Scales every palette colour's alpha to alpha/256 of its original and keeps RGB; an original
     * of 255 with alpha 128 becomes 127.
     */
    private static void applyAlpha(int fontIdx, int alpha) {
        int newAlpha = alpha;
        SpriteFont font = fonts[fontIdx];
        // Skips the work when this font already has the requested alpha.
        if(alphaIndex[fontIdx] != newAlpha) {
            if(font.palette != null) {
                for(int paletteIdx = 0; paletteIdx < font.paletteSize; ++paletteIdx) {
                    int[] colors = font.palette[paletteIdx];

                    for(int colorIdx = 0; colorIdx < colors.length; ++colorIdx) {
                        // The & 16777215 keeps the RGB bits, and the scaled alpha is shifted into
                        // the top byte.
                        colors[colorIdx] = colors[colorIdx] & 16777215 | (alphaTable[fontIdx][paletteIdx][colorIdx] & 255) * newAlpha >> 8 << 24;
                    }
                }
            }

            alphaIndex[fontIdx] = newAlpha;
        }
    }

    /**
     * Stores the value in slot 0 whatever the index, and sets up substitution for the next text
     * drawn.
     */
    public static void setDefaultParam(int index, String value) {
        labels2[0] = value;
        isFirstRun = true;
    }

    // Replaces "$0".."$9" and "$A".."$Z" (any case) with stored parameters; "$$" gives "$".
    public static String substituteParams(String s) {
        StringBuffer buffer = new StringBuffer();
        int length = s.length();

        for(int i = 0; i < length; ++i) {
            char next;
            if('$' == s.charAt(i)) {
                // A '$' as the last character is dropped.
                if(i >= length - 1) {
                    break;
                }

                // "$$" gives one '$'; a '$' followed by any other character not listed drops both
                // characters.
                if((next = s.charAt(i + 1)) == 36) {
                    buffer.append('$');
                } else if(next >= 48 && next <= 57) {
                    // Example: "Hi $A$$" gives "Hi ", then labels2[10], then "$".
                    buffer.append(labels2[next - 48]);
                } else if(next >= 65 && next <= 90) {
                    buffer.append(labels2[next - 65 + 10]);
                } else if(next >= 97 && next <= 122) {
                    buffer.append(labels2[next - 97 + 10]);
                }

                ++i;
            } else {
                buffer.append(s.charAt(i));
            }
        }

        return buffer.toString();
    }

    private static void drawLocalizedText(int fontIdx, int textId, int x, int y, int align) {
        drawTextAt(fontIdx, getString2(textId), x, y, align);
    }

    private static void drawTextAt(int fontIdx, String text, int x, int y, int align) {
        // Only the first text drawn after setDefaultParam is substituted.
        if(isFirstRun) {
            text = substituteParams(text);
            isFirstRun = false;
        }

        fonts[fontIdx].drawPlain(graphics, text, x, y, align);
    }

    // Splits wrapped text into lineBuffer, carrying open style codes over to the next line.
    private static void layoutText(int fontIdx, String text, int width) {
        // lineIndex is reset first, so empty text leaves zero lines.
        lineIndex = 0;
        if(text != null && text.length() > 0) {
            if(isFirstRun) {
                text = substituteParams(text);
                isFirstRun = false;
            }

            SpriteFont font = fonts[fontIdx];
            int wrapWidth = width;
            String source = text;
            SpriteFont wrapFont = font;
            String wrapped;
            // Wrapping inserts the '\n' breaks that are split on below.
            if((wrapped = font.wrapText(source, wrapWidth)).length() == 0) {
                return;
            }

            lineIndex = 0;
            lineBuffer[lineIndex] = "";
            boolean underline = false;
            boolean highlight = false;
            boolean endedWithBreak = false;
            String styleCode = null;

            for(int i = 0; i < wrapped.length(); ++i) {
                char ch;
                // Escape characters stay in the line text; they are only noted here so they can be
                // reopened on the next line.
                if((ch = wrapped.charAt(i)) == 92 && i + 1 < wrapped.length()) {
                    switch(wrapped.charAt(i + 1)) {
                        case 94:
                            highlight = !highlight;
                            break;
                        case 95:
                            underline = !underline;
                            break;
                        default:
                            // Only the most recent other style code is remembered and repeated.
                            styleCode = wrapped.substring(i, i + 2);
                    }
                }

                // A new line starts with the underline, highlight and style codes still in effect,
                // so each line renders correctly on its own.
                if(ch == 10) {
                    ++lineIndex;
                    lineBuffer[lineIndex] = "";
                    if(underline) {
                        String[] buffer = lineBuffer;
                        int index = lineIndex;
                        buffer[index] = new StringBuffer().append(buffer[index]).append("\\_").toString();
                    }

                    if(highlight) {
                        String[] buffer = lineBuffer;
                        int index = lineIndex;
                        buffer[index] = new StringBuffer().append(buffer[index]).append("\\^").toString();
                    }

                    if(styleCode != null) {
                        String[] buffer = lineBuffer;
                        int index = lineIndex;
                        buffer[index] = new StringBuffer().append(buffer[index]).append(styleCode).toString();
                    }

                    endedWithBreak = true;
                } else {
                    String[] buffer = lineBuffer;
                    int index = lineIndex;
                    buffer[index] = new StringBuffer().append(buffer[index]).append(ch).toString();
                    endedWithBreak = false;
                }
            }

            // A trailing break leaves an empty last slot that is not counted; "ab\ncd" gives 2
            // lines, and "ab\n" gives 1.
            if(!endedWithBreak) {
                ++lineIndex;
            }

        }
    }

    private static void drawFontText(int fontIdx, String text, int x, int y, int align, int width) {
        if(isFirstRun) {
            text = substituteParams(text);
            isFirstRun = false;
        }

        SpriteFont font = fonts[fontIdx];
        int wrapWidth = width;
        String source = text;
        SpriteFont wrapFont = font;
        // Screens 23, 17, 16, 24 and 27 draw sprite markers; all other screens draw the wrapped
        // lines plainly.
        if(screenId != 23 && screenId != 17) {
            if(screenId != 16 && screenId != 24 && screenId != 27) {
                fonts[fontIdx].drawPlainLines(graphics, wrapFont.wrapText(source, wrapWidth), x, y, align);
            } else {
                drawMarkedText(fonts[fontIdx], graphics, wrapFont.wrapText(source, wrapWidth), x, y, align);
            }
        } else {
            drawMarkedText(fonts[fontIdx], graphics, wrapFont.wrapText(source, wrapWidth), x, y, align);
        }
    }

    private static void setupTextScroll(int fontIdx, int secs, int textId, int speed, int step, int slot) {
        // Layout runs into a fresh 256-line array so the shared lineBuffer and lineIndex of the
        // caller are restored unchanged.
        String[] savedBuffer = lineBuffer;
        int savedIndex = lineIndex;
        lineBuffer = new String[256];
        // The speed argument is passed as the wrap width, step becomes the line height, slot the
        // number of visible lines, and secs the font style.
        int wrapWidth = speed;
        int slot2 = textId;
        int font = fontIdx;
        layoutText(fontIdx, getString2(slot2), wrapWidth);
        lines = lineBuffer;
        lineTotal = lineIndex;
        lineBuffer = savedBuffer;
        lineIndex = savedIndex;
        // The visible line count is capped at the number of lines.
        if(slot > lineTotal) {
            slot = lineTotal;
        }

        scrollFont = fontIdx;
        scrollSlot = secs;
        scrollTextId = textId;
        lastSelectSlot = 0;
        scrollTimer = 20;
        lineCount = slot;
        lineOffset = 0;
        scrollStep = 0;
        lineHeight2 = step;
        if(lineTotal <= lineCount) {
            lastSelectSlot = -1;
        } else {
            // The bottom offset shows the last lines; 10 lines, 4 visible and height 12 give -72.
            scrollStep = -lineHeight2 * (lineTotal - lineCount);
        }

    }

    /**
     * Manual scrolling: hasAnyItemA moves toward the top (0) and hasAnyItemE toward the bottom, in
     * page-sized steps of lineHeight2 times lineCount.
     */
    private static void updateScroll() {
        if(lastSelectSlot != -1) {
            if(hasAnyItemA()) {
                lineOffset = MathUtil.moveToward(lineOffset, lineHeight2 * lineCount, 0);
            } else if(hasAnyItemE()) {
                lineOffset = MathUtil.moveToward(lineOffset, lineHeight2 * lineCount, scrollStep);
            }

        }
    }

    /**
     * Automatic scrolling: wait 20 calls, move to the bottom, hold 40 calls, jump back to the top,
     * and repeat.
     */
    private static void updateScrollPhase() {
        --scrollTimer;
        switch(lastSelectSlot) {
            case 0:
                // When the wait runs out, control falls into case 1, so movement starts on the
                // same call.
                if(scrollTimer < 0) {
                    lastSelectSlot = 1;
                } else {
                    break;
                }
            case 1:
                // Reaching scrollStep exactly starts the hold phase.
                if((lineOffset = MathUtil.moveToward(lineOffset, scrollSpeed2, scrollStep)) == scrollStep) {
                    lastSelectSlot = 2;
                    scrollTimer = 40;
                }
                break;
            case 2:
                if(scrollTimer < 0) {
                    lastSelectSlot = 0;
                    scrollTimer = 20;
                    lineOffset = 0;
                }
        }

    }

    private static void drawScrollText(int x, int y, int phase, int width, int align) {
        if(lastSelectSlot == -1) {
            // When all lines fit, the whole text is drawn at once; the style id packs the font
            // into the high bits, so font 2 with style 3 gives 35.
            drawStyledText((scrollFont << 4) + scrollSlot, scrollTextId, x, y, phase, width, align, 1);
        } else {
            setFontStyle(scrollFont, scrollSlot);
            int anchor;
            // Keeps only the horizontal anchor bits; for centre or right anchors, the phase
            // argument acts as the box width.
            if((anchor = align & 13) == 1) {
                x += phase / 2;
            } else if(anchor == 8) {
                x += phase;
            }

            // Each line is drawn top-anchored, since y moves down by lineHeight2 per row.
            anchor |= 16;
            int lineNo = -lineOffset / lineHeight2;

            for(int row = 0; row < lineCount; ++lineNo) {
                if(screenId != 23 && screenId != 17 && screenId != 16 && screenId != 24 && screenId != 27) {
                    drawTextAt(scrollFont, lines[lineNo], x, y, anchor);
                } else {
                    drawMarkedText(fonts[scrollFont], graphics, lines[lineNo], x, y, anchor);
                }

                ++row;
                y += lineHeight2;
            }

        }
    }

    // Each 10-byte record starts with a table number and an index within that table.
    private static void loadResInfo() throws IOException {
        // Reads 486 records of 10 bytes; the first byte of each is its table number (0 to 26) and
        // the second is an unsigned index.
        InputStream stream = "/ResInfo.bin".getClass().getResourceAsStream("/ResInfo.bin");
        cellData = new byte[4860];
        stream.read(cellData);
        stream.close();
        int[] tableSizes = new int[27];

        int offset;
        for(offset = 0; offset < cellData.length; offset += 10) {
            // First pass counts the records per table so each table array can be sized exactly.
            ++tableSizes[cellData[offset]];
        }

        for(offset = 0; offset < cellData.length; offset += 10) {
            int table = cellData[offset];
            int index = cellData[offset + 1] & 255;
            int record = offset / 10;
            if(cellTable[table] == null) {
                cellTable[table] = new short[tableSizes[table]];
            }

            // Stores the record number, not the byte offset; the record at offset 30 is stored as
            // 3.
            cellTable[table][index] = (short)record;
        }

    }

    private static void loadExpressions() throws IOException {
        MathUtil.resourceStream = "/ConditionExpr.bin".getClass().getResourceAsStream("/ConditionExpr.bin");
        dataBlocks = new byte[51][];
        // The first length value is read and discarded; after it come 51 blocks, each preceded by
        // its length.
        MathUtil.readLength();

        int i;
        for(i = 0; i < 51; ++i) {
            int length = MathUtil.readLength();
            dataBlocks[i] = new byte[length];
            MathUtil.readFully(dataBlocks[i]);
        }

        MathUtil.resourceStream.close();
        MathUtil.resourceStream = null;
    }

    /**
     * Clears the variables only; results already cached in cellCounts are kept.
     */
    private static void clearExprValues() {
        for(int i = 0; i < exprValues.length; ++i) {
            exprValues[i] = 0;
        }

    }

    private static int popValue() {
        --stackTop;
        return valueStack[stackTop];
    }

    private static void pushValue(int value) {
        valueStack[stackTop] = value;
        ++stackTop;
    }

    // Runs the stack-based bytecode of a condition expression; the result is cached.
    private static int evaluateExpr(int exprId) {
        // Each id is evaluated at most once; later calls return the stored value.
        if(cellVisited[exprId]) {
            return cellCounts[exprId];
        } else {
            byte[] code;
            int length = (code = dataBlocks[exprId]).length;
            int pc = 0;

            while(pc < length) {
                int right;
                int operand;
                int next;
                int result;
                // Each opcode is one byte; opcodes 2, 4 and 6 are followed by a 4-byte operand
                // that pc skips.
                switch(code[pc++]) {
                    case 1:
                    case 3:
                    case 5:
                    case 8:
                    case 25:
                    default:
                        break;
                    // Bytes 2,3 then 2,4 then 22 push 3 and 4 and leave 7.
                    case 2:
                        operand = MathUtil.readInt(code, pc);
                        next = pc + 4;
                        pushValue(operand);
                        pc = next;
                        break;
                    case 4:
                        operand = MathUtil.readInt(code, pc);
                        next = pc + 4;
                        int stored = exprValues[operand];
                        pc = next;
                        pushValue(stored);
                        break;
                    // Evaluates another expression by id on the shared stack; its result is cached
                    // too.
                    case 6:
                        operand = MathUtil.readInt(code, pc);
                        next = pc + 4;
                        int nested = evaluateExpr(operand);
                        pc = next;
                        pushValue(nested);
                        break;
                    // Ternary: pops else, then then, then the condition, and keeps then when the
                    // condition is positive.
                    case 7:
                        int elseValue = popValue();
                        int thenValue = popValue();
                        int condition = popValue();
                        if(condition > 0) {
                            pushValue(thenValue);
                        } else {
                            pushValue(elseValue);
                        }
                        break;
                    // Logical or and, in opcode 10, logical and: any positive value counts as
                    // true, and the result is 0 or 1.
                    case 9:
                        right = popValue();
                        int left = popValue();
                        pushValue(left <= 0 && right <= 0?0:1);
                        break;
                    case 10:
                        right = popValue() > 0?1:0;
                        pushValue(popValue() > 0?right:0);
                        break;
                    case 11:
                        right = popValue();
                        pushValue(popValue() | right);
                        break;
                    case 12:
                        right = popValue();
                        pushValue(popValue() ^ right);
                        break;
                    case 13:
                        right = popValue();
                        pushValue(popValue() & right);
                        break;
                    case 14:
                        result = popValue() == popValue()?1:0;
                        pushValue(result);
                        break;
                    case 15:
                        result = popValue() != popValue()?1:0;
                        pushValue(result);
                        break;
                    case 16:
                        right = popValue();
                        pushValue(popValue() < right?1:0);
                        break;
                    case 17:
                        right = popValue();
                        pushValue(popValue() > right?1:0);
                        break;
                    case 18:
                        right = popValue();
                        pushValue(popValue() <= right?1:0);
                        break;
                    case 19:
                        right = popValue();
                        pushValue(popValue() >= right?1:0);
                        break;
                    case 20:
                        right = popValue();
                        pushValue(popValue() << right);
                        break;
                    case 21:
                        right = popValue();
                        pushValue(popValue() >> right);
                        break;
                    case 22:
                        right = popValue();
                        pushValue(popValue() + right);
                        break;
                    case 23:
                        right = popValue();
                        pushValue(popValue() - right);
                        break;
                    case 24:
                        right = popValue();
                        pushValue(popValue() * right);
                        break;
                    case 26:
                        right = popValue();
                        pushValue(popValue() / right);
                        break;
                    case 27:
                        right = popValue();
                        pushValue(popValue() % right);
                        break;
                    // Logical not: pushes 1 when the popped value is zero or negative.
                    case 28:
                        right = popValue();
                        pushValue(right > 0?0:1);
                        break;
                    case 29:
                        pushValue(~popValue());
                        break;
                    case 30:
                        pushValue(-popValue());
                        break;
                    case 31:
                        pushValue(popValue());
                }
            }

            // The expression's final value is the top of the stack when its code ends.
            int value = popValue();
            cellVisited[exprId] = true;
            cellCounts[exprId] = value;
            return value;
        }
    }
}
