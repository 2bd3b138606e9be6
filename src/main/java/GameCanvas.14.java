/*
 * Draws the game's screens and moves its camera, all through static state shared by every method.
 * loadAnimation parses data blocks into per-slot lists of short-array commands. playAnimation
 * passes one stored command to runCommand, which switches on the command type to fill rectangles
 * and gradients, set clips, draw sprite frames and draw text; several types rewrite a copy in the
 * drawParams scratch buffer and call runCommand again. All text goes through drawTextAtSlot, which
 * works out the anchor point and font. updateProgress advances a revealed-character count each
 * tick, and drawMenu draws a given percentage of four text lines inside an opening band.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {

    private static GameCanvas instance;

    /**
     * Read by drawMenu for blinking and by updateCamera for the parity of the continuous shake.
     */
    public static int frameCount;

    private static boolean paused;

    private static boolean visible;

    private static long elapsedTime;

    private static long lastTime;

    static int screenId;

    private static int[] stateValues;

    private static int[][] levelFlags;

    public static int currentLevel;

    private static int selectedItem2;

    private static String messageText;

    private static int pendingMode;

    private static int[] layoutValues;

    private static int stateCounter;

    private static int[] auxValues;

    private static int tickValue;

    private static final int[] layoutTable;

    private static final int[] paletteTable;

    static int spriteVariant;

    private static short[] heights;

    private static int[][] levelData2;

    private static int difficulty;

    private static String defaultText;

    private static byte[] rawData;

    private static boolean actionPending;

    public static boolean gameOver;

    public static int activeItem;

    private static short[] shortData;

    public static int[] codes;

    private static int lineIndex;

    private static Sprite[] fonts;

    public static Sprite[] sprites;

    private static byte[][] dataBlocks;

    static GameObject player;

    private static int levelWidth;

    private static int levelHeight;

    private static int totalScore;

    private static int itemIndex;

    private static int rowBits;

    private static int bonusOffset;

    private static String[] itemNames;

    private static int levelIndex;

    private static boolean changedFlag;

    private static int currentStep;

    /**
     * The four lines that drawMenu reveals; it needs at least four entries.
     */
    private static String[] textLines;

    /**
     * Character count of the current text; updateProgress caps doneCount at this value.
     */
    private static int lineCharCount;

    /**
     * Characters revealed so far; it grows by 4 each update and never passes lineCharCount.
     */
    private static int doneCount;

    private static boolean prevActionPending;

    /**
     * While true, the band is still opening: updateProgress ignores input and drawMenu draws the
     * band at height step tickCount.
     */
    private static boolean canSkip;

    /**
     * Opening step from 0 to 4, used as the step argument of checkFlag.
     */
    private static int tickCount;

    /**
     * Indexed as [slot][frame]; each frame holds four header shorts followed by its parameters, in
     * the layout that runCommand reads.
     */
    private static short[][][] animFrames;

    /**
     * Shared scratch buffer. loadAnimation, loadFrameToTemp and the rewriting cases of runCommand
     * all overwrite it, so its contents last only until the next such call.
     */
    private static short[] drawParams;

    /**
     * [0] and [1] hold the target position and [2] a mode value; [3] picks the updateCamera
     * behaviour, with 0 meaning snap to the target and 1 meaning follow the player.
     */
    private static int[] cameraTarget;

    public static int cameraX;

    public static int cameraY;

    /**
     * Camera lead in 8.8 fixed point; updateCamera adds it to the player position after shifting
     * it right by 8.
     */
    private static int cameraVelX;

    private static int cameraVelY;

    /**
     * Remaining frames of the decaying shake; only updateCamera's follow branch counts it down.
     */
    private static int shakeFrames;

    private static boolean shaking;

    private static int shakeAmplitude;

    private static int shakeDuration;

    private static int cursorX2;

    private static int cursorY;

    private static short[] cellWidths;

    private static int activeSide;

    private static int defaultSide;

    /**
     * Every draw helper here uses this; it must be set before any drawing method runs.
     */
    public static Graphics graphics = null;

    private static int frameNumber;

    // Draws a horizontal band around centerY whose height grows with step (0..4).
    private static void checkFlag(int step, int centerY, int height) {
        // Example: step 2, centerY 117, height 115 give bandHeight 57, top 117 - 28 = 89 and
        // bottom 146; step 4 gives the full height.
        int bandHeight = step * height / 4;
        int top = centerY - (bandHeight >> 1);
        int bottom = top + bandHeight;
        // Restricts the two background frames and the canvas fill to the band, so a smaller step
        // shows a thinner strip.
        setClipArea(0, top, 400, bottom - top);
        drawWeightedFrame(62, 2, 0L, 200, centerY, 0);
        drawWeightedFrame(75 + bonusOffset, 2, (long) frameCount, 0, bottom, 0);
        fillCanvas();
        // Each edge gets a coloured line with a black line drawn one pixel outside it.
        graphics.setColor(14671839);
        drawLine(0, top, 400, top);
        drawLine(0, bottom, 400, bottom);
        graphics.setColor(0);
        drawLine(0, top - 1, 400, top - 1);
        drawLine(0, bottom + 1, 400, bottom + 1);
    }

    private static void drawMenu(int choice, int x, int y) {
        // The flag is consumed once; if levelIndex appears at an even index of heights, the level
        // starts and nothing is drawn this frame.
        if (changedFlag) {
            changedFlag = false;
            int k2;
            for (k2 = 0; k2 < heights.length; k2 += 2) {
                if (heights[k2] == levelIndex) {
                    break;
                }
            }
            if (k2 < heights.length) {
                startLevel(levelIndex);
                return;
            }
        }
        // During the opening steps only the growing band is drawn, never the text.
        if (canSkip) {
            checkFlag(tickCount, 115 + 2, 113 + 2);

            return;
        }
        checkFlag(4, 115 + 2, 113 + 2);
        if (screenId == 0x1b || screenId == 0x27) {
            y -= 25;
        }
        // Blinks: drawn on 5 of every 10 frames (frameCount % 10 from 5 to 9).
        if (frameCount % 10 > 4) {
            drawStyledText(1, 1034, 0, 170, 400, 60, 17 - 14, 0);
        }
        int h = fonts[0].getHeight();
        if (screenId == 0x1b || screenId == 0x27) {
            h += 5;
        }
        // Example: a 14-pixel font gives margin 3 and lineGap 6; on screens 0x1b and 0x27 the
        // height becomes 19, so margin is 0 and lineGap is 10.
        int margin = (20 - h) / 2;
        int lineGap = margin << 1;
        if (screenId == 0x1b || screenId == 0x27) {
            lineGap += 10;
        }
        setFontStyle(0, 1);
        // A choice of 0 shows the band with no text.
        if (choice == 0) {
            return;
        }
        // choice is the percentage of the four lines' characters shown so far
        int n = 4;
        int totalLen = 0;
        for (int i2 = 0; i2 < n; i2++) {
            totalLen += textLines[i2].length();
        }
        int h1 = fonts[0].getHeight();
        int iStartH = lineGap == -1 ? fonts[0].getHeight() : lineGap;
        // Example: four lines totalling 80 characters at choice 50 give maxLen 40, so lines are
        // drawn until 40 characters have been counted.
        int maxLen = choice * totalLen / 100;
        int used = 0;
        int y1 = y + 95 + margin;
        for (int i = 0; i < n; i++) {
            String curText = textLines[i];
            fonts[0].setText(curText);
            int textEnd = used + curText.length();
            String clipped;
            if (textEnd > maxLen) {
                // The characters of this line that still fit under maxLen; the lines before it
                // used up the rest.
                int partLen = maxLen - used;
                // keep an escaped character together with its backslash
                if ((clipped = curText.substring(0, partLen)).length() > 0
                        && clipped.charAt(clipped.length() - 1) == '\\') {
                    clipped = curText.substring(0, partLen + 1);
                }
                curText = clipped;
            }
            int ly = y1 + i * (h1 + iStartH);
            // Finds the index of the last '*' in the clipped text, or leaves -1 if there is none.
            int ai2 = -1;
            while (curText.indexOf("*", ai2 + 1) != -1) {
                ai2 = curText.indexOf("*", ai2 + 1);
            }
            // cut off markup that is not complete yet
            if (curText.endsWith("*") || curText.endsWith("*#") || curText.endsWith("*#[")
                    || ((curText.indexOf("*#[", ai2) != -1) && (curText.indexOf("]", ai2) == -1))) {
                curText = curText.substring(0, ai2);
            }
            int len = curText.length();
            drawMarkedText(fonts[0], graphics, curText, 90, ly, 20);
            // Counts the length after markup trimming, so a cut-off markup sequence does not count
            // as revealed.
            used += len;
            if (used >= maxLen) {
                break;
            }
        }
        applyAlpha(0, 255);
    }

    private static void updateProgress() {
        // Keeps the previous value so a change of actionPending can be detected across updates.
        prevActionPending = actionPending;
        boolean holding = false;
        // With no text to show, the dialog is closed at once.
        if ((lineIndex == 0) || (lineCharCount <= 0)) {
            actionPending = false;
            return;
        }
        if (canSkip) {
            // The opening takes four updates; after that tickCount stays at 4 and input is read.
            if (++tickCount >= 4) {
                tickCount = 4;
                canSkip = false;
            }
            return;
        }
        // Confirm comes from key 5, from the activeItem key when one is set, or from trackHold(73)
        // while trackHold(36) is false.
        if (isKeyPressed(5) || (activeItem != -1
                && (isKeyPressed(activeItem) || isKeyHeld(activeItem)))
                || (!trackHold(36) && trackHold(73))) {
            holding = true;
        }
        if (holding) {
            playSound(11);
            // The first confirm only completes the reveal; a later confirm either closes the text
            // or loads the next lines.
            if (doneCount < lineCharCount) {
                doneCount = lineCharCount;
            } else if (currentStep >= lineIndex) {
                // When activeItem is set, only that key closes the text; key 5 alone does not.
                if (activeItem == -1) {
                    actionPending = false;
                    gameOver = false;
                } else if (isKeyPressed(activeItem) || isKeyHeld(activeItem)) {
                    actionPending = false;
                    gameOver = false;
                }
            } else {
                loadTextLines();
            }
        }
        // Four characters appear per update; example: with lineCharCount 30, eight updates reach
        // 32, which is capped back to 30.
        doneCount += 4;
        if (doneCount > lineCharCount) {
            doneCount = lineCharCount;
        }
    }

    private static void loadAnimation(int index, int slot) {
        Vector frames = new Vector(10);
        byte[] data = loadDataBlock(index);
        MathUtil.openStream(data);
        while (!MathUtil.isEndOfStream()) {
            // Record layout: four header shorts, a byte count, then count parameter shorts.
            for (int i = 0; i < 4; i++) {
                drawParams[i] = (short) MathUtil.readShort();
            }
            int count = MathUtil.readByte();
            for (int i = 0; i < count; i++) {
                drawParams[i + 4] = (short) MathUtil.readShort();
            }
            // Stores a copy of length count + 4, so drawParams must be at least that long for the
            // largest record.
            frames.addElement(MathUtil.copyOf(drawParams, count + 4));
        }
        animFrames[slot] = new short[frames.size()][];
        frames.copyInto(animFrames[slot]);
        frames.removeAllElements();
        // On non-tall screens, the listed frames of slot 11 move down 23 pixels by changing the y
        // value at index 3.
        if (!DeviceInfo.isTallScreen() && slot == 11) {
            for (int i = 0; i < animFrames[slot].length; i++) {
                if (i != 10 && i != 11 && i != 12 && i != 13 && i != 14 && i != 15
                        && i != 16 && i != 17 && i != 34 && i != 36
                        && i != 18 && i != 19 && i != 20 && i != 21) {
                    continue;
                }
                animFrames[slot][i][3] += 23;
            }
        }
        // This shift adds to the one above, so a screen that is neither tall nor wide moves frames
        // 10 to 17, 34 and 36 down by 49 pixels.
        if (!DeviceInfo.isWideScreen() && slot == 11) {
            for (int i = 0; i < animFrames[slot].length; i++) {
                if (i != 10 && i != 11 && i != 12 && i != 13 && i != 14 && i != 15
                        && i != 16 && i != 17 && i != 34 && i != 36) {
                    continue;
                }
                animFrames[slot][i][3] += 26;
            }
        }
    }

    private static void loadFrameToTemp(int slot, int frame) {
        // Overwrites the shared scratch buffer with the chosen frame.
        MathUtil.copyArray(animFrames[slot][frame], drawParams);
    }

    private static boolean playAnimation(int slot, int frame) {
        short[] arr = animFrames[slot][frame];
        // A frame whose first parameter (index 4) is zero is not drawn, and false is returned.
        if (arr[4] == 0) {
            return false;
        }
        runCommand(arr);
        return true;
    }

    // Executes one draw command: arr[0] is the command type, arr[2] and arr[3] the position.
    private static void runCommand(short[] arr) {
        int type = arr[0];
        int x = arr[2];
        int y = arr[3];
        switch (type) {
            case 1:
                short w = arr[5];
                short h = arr[6];
                // Packs four shorts into one int with arr[7] in the top byte; the outline path
                // uses setColor, which in MIDP uses only the low 24 bits.
                int color = arr[7] << 24 | arr[8] << 16 | arr[9] << 8 | arr[10];
                if (arr[11] == 0) {
                    graphics.setColor(color);
                    drawRectMirrored(graphics, x, y, w, h);
                    return;
                } else {
                    fillClipped(graphics, x, y, w, h, color);
                    return;
                }
            case 2:
                // arr[5] and arr[6] give the clip width and height.
                setClipArea(x, y, arr[5], arr[6]);
                return;
            case 3:
                fillCanvas();
                return;
            case 4:
                // gradient made of stripes of width d
                short w2 = arr[5];
                short h2 = arr[6];
                short d = arr[8];
                short startR = arr[9];
                short startG = arr[10];
                short startB = arr[11];
                short startA = arr[12];
                short endR = arr[13];
                short endG = arr[14];
                short endB = arr[15];
                short endA = arr[16];
                int rRange = endR - startR;
                int gRange = endG - startG;
                int bRange = endB - startB;
                int aRange = endA - startA;
                // arr[7] picks the direction: 1 stacks stripes down y, 0 places them along x, and
                // other values draw nothing.
                switch (arr[7]) {
                    case 1:
                        // Example: h2 41 and d 10 give 4 stripes at i = 0 to 3, each coloured
                        // start + range * i / 4, then a last 1-pixel strip in the end colour.
                        int segs = (h2 - 1) / d;
                        int maxBoundY = y + h2;
                        for (int i = 0; i < segs; i++) {
                            int c = startR + rRange * i / segs << 24;
                            int c2 = startG + gRange * i / segs << 16;
                            int c3 = startB + bRange * i / segs;
                            int c4 = startA + aRange * i / segs;
                            // Packs the components as R << 24 | G << 16 | B << 8 | A, the same
                            // order used for the end colour.
                            fillClipped(graphics, x, y, w2, d, c | c2 | c3 << 8 | c4);
                            y += d;
                        }
                        int c5 = endR << 24;
                        int c6 = endG << 16;
                        int c7 = endB << 8;
                        int c8 = endA;
                        fillClipped(graphics, x, y, w2, maxBoundY - y, c5 | c6 | c7 | c8);
                        return;
                    case 0:
                        int segs2 = (w2 - 1) / d;
                        int maxBoundX = x + w2;
                        for (int i = 0; i < segs2; i++) {
                            int c9 = startR + rRange * i / segs2 << 24;
                            int c10 = startG + gRange * i / segs2 << 16;
                            int c11 = startB + bRange * i / segs2;
                            int c12 = startA + aRange * i / segs2;
                            fillClipped(graphics, x, y, d, h2, c9 | c10 | c11 << 8 | c12);
                            x += d;
                        }
                        int c13 = endR << 24;
                        int c14 = endG << 16;
                        int c15 = endB << 8;
                        int c16 = endA;
                        fillClipped(graphics, x, y, maxBoundX - x, h2, c13 | c14 | c15 | c16);
                        return;
                    default:
                        return;
                }
            case 5:
                // A negative text id draws nothing.
                if (arr[8] >= 0) {
                    drawStyledText(arr[7], arr[8], x, y, arr[5], arr[6], arr[9], arr[10]);
                    return;
                }
                return;
            case 6:
                // arr[5] is the sprite index and arr[7] goes to drawWeightedFrame; a negative
                // value in either skips the command.
                if (arr[5] < 0 || arr[7] < 0) {
                    return;
                }

                short fontIndex = arr[5];
                if (sprites == null || sprites[fontIndex] == null) {
                    return;
                }

                long animVal = arr[8];
                // A negative time value means the sprite follows the global frameNumber.
                if (animVal < 0L) {
                    animVal = frameNumber;
                }
                sprites[fontIndex].setAnimation(arr[6]);

                drawWeightedFrame(fontIndex, arr[7], animVal, x, y, arr[9]);
                return;
            case 9:
                drawTextAtSlot(arr[7], MathUtil.formatNumber(itemIndex),
                        x, y, arr[5], arr[6], arr[8], 0);
                return;
            case 10:
                drawTextAtSlot(arr[7], MathUtil.formatScore(totalScore),
                        x, y, arr[5], arr[6], arr[8], 0);
                return;
            case 11:
                // Text ids start at 1066 and are offset by rowBits, or by selectedItem2 on screen
                // 9.
                int level = rowBits + 1066;
                if (screenId == 9) {
                    level = 1066 + selectedItem2;
                }

                drawStyledText(arr[7], level, x, y, arr[5], arr[6], arr[8], 0);
                return;
            case 12:
                if (screenId == 9) {
                    drawSpriteSet(x, y, selectedItem2);
                } else {
                    drawSpriteSet(x, y, rowBits);
                }
                return;
            case 13:
                // Works on a copy so the stored frame in animFrames stays unchanged; the copy is
                // redrawn as a type 6 sprite with index 75 + bonusOffset.
                MathUtil.copyArray(arr, drawParams);
                drawParams[0] = 6;
                drawParams[5] = (short) (75 + bonusOffset);
                runCommand(drawParams);
                return;
            case 15:
                MathUtil.copyArray(arr, drawParams);
                drawParams[0] = 6;
                // Same rewrite as type 13, with sprite index 81 + spriteVariant.
                drawParams[5] = (short) (81 + spriteVariant);
                runCommand(drawParams);
                return;
            case 16:
                MathUtil.copyArray(arr, drawParams);
                drawParams[0] = 5;
                // Redrawn as type 5 text; example: difficulty 1 gives id 1043, difficulty 2 gives
                // 1044.
                drawParams[8] = (short) (1043 + difficulty - 1);
                runCommand(drawParams);
                return;
            case 17:
                MathUtil.copyArray(arr, drawParams);
                drawParams[0] = 5;
                drawParams[8] = (short) (1029 + difficulty - 1);
                runCommand(drawParams);
                return;
            case 18:

                short textSlot = arr[9];
                // Slot 0 uses defaultText; every other slot indexes itemNames.
                String text = (textSlot == 0) ? defaultText : itemNames[textSlot];
                drawTextAtSlot(arr[7], text, x, y, arr[5], arr[6], arr[8], 0);
                return;
            case 19:
                // blinking text: drawn as a type 5 command on half of the frames
                if ((frameNumber % 10) < 5) {
                    MathUtil.copyArray(arr, drawParams);
                    drawParams[0] = 5;
                    runCommand(drawParams);
                }
                return;
            case 7:

                short barW = arr[5];
                short barH = arr[8];
                short barX = arr[10];
                short barY = arr[12];
                int cy = y + arr[6];
                // arr[8] picks icon 69 for 6, 70 for 8 and 67 otherwise; a negative value clears
                // all three.
                if (barH >= 0) {
                    if (barH == 6) {
                        checkFlagIcon(69, 0, 0, 36);
                    } else if (barH == 8) {
                        checkFlagIcon(70, 0, 0, 36);
                    } else {
                        checkFlagIcon(67, 0, 0, 36);
                    }
                } else {
                    clearFlags(67);
                    clearFlags(69);
                    clearFlags(70);
                }
                // arr[10] picks icon 72 for 5, 71 for 9 and 68 otherwise; a negative value clears
                // all three.
                if (barX >= 0) {
                    if (barX == 5) {
                        checkFlagIcon(72, 0, 0, 40);
                    } else if (barX == 9) {
                        checkFlagIcon(71, 0, 0, 40);
                    } else {
                        checkFlagIcon(68, 0, 0, 40);
                    }
                } else {
                    clearFlags(68);
                    clearFlags(72);
                    clearFlags(71);
                }
                if (barY >= 0) {
                    // arr[11] packs the font index in its high nibble and the style in its low
                    // nibble; the text, with id arr[12], is anchored at the horizontal centre of
                    // the bar and at y + arr[6].
                    int barStart = arr[11];
                    int endH = barStart & 0xf;
                    int startH = barStart >> 4;
                    setFontStyle(startH, endH);
                    drawLocalizedText(startH, barY, x + barW / 2, cy, 0x21);
                }
                return;
            default:

        }
    }

    private static void drawStyledText(int style, int textId,
                                       int x, int y, int w, int h, int align, int drawMode) {

        // the high bits of the id select the string table
        if (!isTableLoaded(textId >> 10)) {
            return;
        }
        int actualStyle = style;
        int textId2 = textId;
        // Style 1 becomes 16 (font 1, style 0) for ids 1034 and 1035, and 1 (font 0, style 1) for
        // any other id.
        if (style == 1) {
            if (textId == 1034 || textId == 1035) {
                actualStyle = 16;
            } else {
                actualStyle = 1;
            }
        }
        String text = getString2(textId2);
        drawTextAtSlot(actualStyle, text, x, y, w, h, align, drawMode);
    }

    // style: font index in the high nibble, font style in the low nibble
    private static void drawTextAtSlot(int style, String text,
                                       int x, int y, int w, int h, int align, int drawMode) {

        if (fonts == null || fonts[style >> 4] == null) {
            return;
        }
        if (text == null) {
            return;
        }
        // Uses the MIDP anchor bits: 1 and 8 are HCENTER and RIGHT, 2 and 32 are VCENTER and
        // BOTTOM.
        int ha = align & 9;
        int va = align & 34;
        int anchorX = x;
        int anchorY = y;
        // Moves the anchor into the box; example: x 0, w 400 and HCENTER give anchorX 200.
        if (ha == 1) {
            anchorX += w / 2;
        } else if (ha == 8) {
            anchorX += w;
        }
        if (va == 2) {
            anchorY += h / 2;
        } else if (va == 32) {
            anchorY += h;
        }
        setFontStyle((style >> 4),
                style & 15);
        // Mode 0 draws a single line at the anchor; any other mode wraps the text to width w.
        if (drawMode == 0) {
            drawTextAt(style >> 4, text, anchorX, anchorY, align);
        } else {
            drawTextWrapped(style >> 4, text, anchorX, anchorY, w, align);
        }
    }

    private static void drawStringCommand(String text, short[] arr) {
        // Reads the same slots as a type 5 command: style at 7, box at 2, 3, 5 and 6, alignment at
        // 9 and mode at 10.
        drawTextAtSlot(arr[7], text, arr[2], arr[3], arr[5],
                arr[6], arr[9], arr[10]);

    }

    public static void setCameraTarget(int x, int y) {
        // Turns a centre point into the top-left of a 400-pixel-wide view and selects snap mode.
        setTargetWithMode(x - 200, y - 150, -1, 0);
    }

    private static void setCameraPosition(int x, int y) {
        // Leaves the mode value in slot 2 as it was.
        cameraTarget[0] = x;
        cameraTarget[1] = y;
        cameraTarget[3] = 0;
    }

    private static void setTargetWithMode(int x, int y, int mode, int extra) {
        cameraTarget[0] = x;
        cameraTarget[1] = y;
        cameraTarget[2] = mode;
        cameraTarget[3] = 0;
    }

    private static void setCameraMode(int mode) {
        // Switches updateCamera to player-following from the next update.
        cameraTarget[3] = 1;
    }

    public static void updateCamera() {
        int desiredVelX;
        int desiredVelY;
        int dx;
        int stepX;
        int dy;
        int stepY;

        int targetY;

        switch (cameraTarget[3]) {

            case 0:
                cameraX = cameraTarget[0];
                cameraY = cameraTarget[1];
                // Clearing the lead means following later starts without an old lead.
                cameraVelX = 0;
                cameraVelY = 0;
                break;

            case 1:
                // follow the player, looking ahead in the direction of movement
                if (player != null && !GameObject.frozen && screenId != 41) {
                    int vx = GameObject.getVelocityX();
                    int vy = GameObject.getVelocityY();
                    // The lead is 10 times the x velocity and 50/7 times the y velocity, capped at
                    // 17920 and 12800, which is 70 and 50 pixels in 8.8 fixed point.
                    desiredVelX = vx * 70 / 7;
                    desiredVelY = vy * 50 / 7;
                    int maxVelX = Math.abs(desiredVelX);
                    int maxVelY = Math.abs(desiredVelY);
                    if (maxVelX > 17920) {
                        maxVelX = 17920;
                    }
                    if (maxVelY > 12800) {
                        maxVelY = 12800;
                    }
                    // Dead zone: a speed of up to 256 (one pixel in 8.8) in either direction means
                    // no lead.
                    if (vx < -256) {
                        desiredVelX = -maxVelX;
                    } else if (vx > 256) {
                        desiredVelX = maxVelX;
                    } else {
                        desiredVelX = 0;
                    }
                    if (vy < -256) {
                        desiredVelY = -maxVelY;
                    } else if (vy > 256) {
                        desiredVelY = maxVelY;
                    } else {
                        desiredVelY = 0;
                    }
                    dx = Math.abs(desiredVelX - cameraVelX);
                    // Example: a target lead of 10240 from 0 gives a step of 3413, capped at 512
                    // and passed to MathUtil.approach; a gap below 768 gives a step under 256, and
                    // the velocity is left as it is.
                    stepX = dx / 3;
                    if (stepX > 512) {
                        stepX = 512;
                    }
                    if (stepX >= 256) {
                        cameraVelX = MathUtil.approach(cameraVelX, stepX, desiredVelX);
                    }
                    dy = Math.abs(desiredVelY - cameraVelY);
                    stepY = dy / 5;
                    if (stepY > 512) {
                        stepY = 512;
                    }
                    if (stepY >= 256) {
                        cameraVelY = MathUtil.approach(cameraVelY, stepY, desiredVelY);
                    }
                    cameraX = (GameObject.posX >> 8) - 200 + (cameraVelX >> 8);
                    cameraY = (GameObject.posY >> 8) - 150 + (cameraVelY >> 8);
                    if (shakeFrames > 0) {
                        if (shaking) {
                            if (frameCount % 2 == 1) {
                                targetY = shakeAmplitude;
                            } else {
                                targetY = -shakeAmplitude;
                            }
                        } else {
                            // The decaying shake shrinks with the frames left and flips sign on
                            // odd counts; example: amplitude 5 and duration 10 give +5, -4, +4, -3
                            // and so on.
                            if (shakeDuration == 0) {
                                targetY = shakeAmplitude;
                            } else {
                                targetY = shakeAmplitude * shakeFrames / shakeDuration;
                            }

                            if ((shakeFrames & 1) != 0) {
                                targetY = -targetY;
                            }

                            shakeFrames--;
                        }

                        cameraY += targetY;
                    }
                }
                break;
        }

        // Keeps the view inside the level; slots 20 to 23 of the level's data are the left, right,
        // top and bottom margins. Example: width 1000 with no margins allows cameraX 0 to 600.
        if (cameraX < levelData2[currentLevel][20]) {
            cameraX = levelData2[currentLevel][20];
        } else if (cameraX > levelWidth - 400 - levelData2[currentLevel][21]) {
            cameraX = levelWidth - 400 - levelData2[currentLevel][21];
        }
        if (cameraY < levelData2[currentLevel][22]) {
            cameraY = levelData2[currentLevel][22];
        } else if (cameraY > levelHeight - 240 - levelData2[currentLevel][23]) {
            cameraY = levelHeight - 240 - levelData2[currentLevel][23];
        }
        // Layers 1 and 3 both get the same offset, so they scroll together.
        Display2.setLayerOffset(1, cameraX, cameraY);
        Display2.setLayerOffset(3, cameraX, cameraY);
    }

    static void startShake(int power, int duration, boolean continuous) {
        // Always arms a 10-frame decaying shake of amplitude 5, which is consumed by
        // updateCamera's follow mode.
        shaking = false;
        shakeFrames = Math.abs(10);
        shakeAmplitude = 5;
        shakeDuration = shakeFrames;
    }

    private static void openUi(int x, int y) {
        // Opens the window with label 1027, passing x and y as the window's w and h.
        openUiWindow(x, y, 1027);
    }

    private static void openUiWindow(int w, int h, int label) {
        // Both sides start at the index of label within cellWidths.
        activeSide = defaultSide = MathUtil.findIndex(cellWidths, label);
        cursorX2 = w;
        cursorY = h;
        // Sets bit 8 in the second flag word of the current screen, then places icons 61 and 62 at
        // y 125.
        levelFlags[screenId][1] |= 8;
        checkFlagIcon(61, 114, 125, 0);
        checkFlagIcon(62, 243, 125, 0);
    }

}
