/*
 * Renders images through a set of per-pixel effects whose state lives in static fields.
 * activeFlags holds one bit per effect slot and animationData holds each slot's parameters; both
 * are set through enableFlag, disableFlag, resetStyle and setStyleValue before drawing. loadPixels
 * reads an image into an ARGB buffer, and renderEffect then picks the first active slot in a fixed
 * priority order. Slot 12 scales the pixels and draws them to the Graphics in horizontal strips
 * sized to the scratch buffer, returning null; most other slots rewrite alpha or color and return
 * the processed array. alphaUsed, lastWidth and lastHeight are written as side results of each
 * call and can be read afterwards.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable
{
    private static GameCanvas instance;
    private static int[] cellTypes;
    private static int frameTick2;
    public static int fadeLevel;
    public static int lastValue;
    public static int clearedFlags;
    private static String labelText;
    private static String[] labels2;
    private static int[][] primaryStyles;
    private static int[][] costTable;
    private static byte[] flags2;
    private static String[] notices;
    private static String[] altLabels;
    private static Display display;
    /**
     * One bit per effect slot: bit n is set when slot n is enabled, so slot 12 is 4096 and slot 13
     * is 8192. renderEffect tests these bits to choose which effect runs.
     */
    private static int activeFlags;
    /**
     * Effect parameters indexed as [slot][param]. resetStyle writes each slot's defaults, and
     * setStyleValue and getStyleValue touch single entries, so every row they index (up to slot
     * 13, and row 10 with at least 15 entries) must already exist.
     */
    private static int[][] animationData;
    /**
     * Seeded by renderEffect with alphaEnabled and set by the pixel routines whenever their output
     * rewrites or carries partial alpha, so after a call it tells whether the result needs
     * blending.
     */
    static boolean alphaUsed;
    static int lastWidth;
    static int lastHeight;
    /**
     * Mirror of the activeFlags bits for slots 0-4, kept by enableFlag and disableFlag. enableFlag
     * can clear a slot's bit in activeFlags while setting it here, so the two fields can disagree.
     */
    private static int lowFlags;

    /**
     * Copies each pixel's red channel into green and blue (effect slot 8).
     *
     * mode < 0 : alpha and red are kept; level <= 0 gives full gray, level 1..254 moves
     *            green and blue only part of the way, level >= 255 returns src unchanged
     * mode >= 0: the alpha becomes mode; keepAlpha scales the source alpha by mode instead,
     *            and trueColor (without keepAlpha) makes pixels with red and blue at 0xFF transparent
     */
    private static final int[] tintPixels(int[] src, int[] dst, int count, int level, int mode, boolean trueColor,
            boolean keepAlpha) {
        // The loops run from the last pixel down to index 0, so only the first count entries of
        // src and dst are touched.
        int i = count;
        if (mode < 0) {
            if (level <= 0) {
                while (i != 0) {
                    i--;
                    int px = src[i];
                    // Red alone is taken as the gray value; green and blue of the source are never
                    // averaged in.
                    int gray8 = (px >> 16) & 255;
                    gray8 &= 255;
                    dst[i] = (px & 0xFFFF0000) | (gray8 << 8) | gray8;
                }
            } else if (level < 255) {
                while (i != 0) {
                    i--;
                    int px = src[i];
                    int gray8 = (px >> 16) & 255;
                    gray8 &= 255;
                    dst[i] = px & 0xFFFF0000;
                    // Each channel moves from gray toward its own value by level/256. With red
                    // 100, green 200 and level 128, green becomes 100 + (100*128 >> 8) = 150; blue
                    // follows the same formula on the next line.
                    dst[i] |= ((gray8 + ((((px >> 8 & 255) & 255) - gray8) * level >> 8)) & 255) << 8;
                    dst[i] = dst[i] | (gray8 + (((px & 255) - gray8) * level >> 8) & 255);
                }
            } else {
                // At full level the source array itself is returned and dst is left unwritten, so
                // the caller gets back the input it passed in.
                dst = src;
            }
        } else {
            // Every branch with mode >= 0 writes a new alpha, so the result is flagged as needing
            // blending.
            alphaUsed = true;
            if (keepAlpha) {
                while (i != 0) {
                    i--;
                    int px = src[i];
                    int gray8 = (px >> 16) & 255;
                    gray8 &= 255;
                    int alpha = src[i] >>> 24;
                    // Mode 128 on a fully opaque pixel gives 128*255 >> 8 = 127.
                    int newAlpha = (mode * alpha >> 8) & 255;
                    dst[i] = newAlpha << 24 | gray8 << 16 | gray8 << 8 | gray8;
                }
            } else if (trueColor) {
                int alphaHi = mode << 24;
                while (i != 0) {
                    i--;
                    int px = src[i];
                    // Only red and blue are tested here, so a pixel with any green value but red
                    // and blue at 0xFF is still turned into fully transparent 0.
                    if ((px & 16711935) != 16711935) {
                        int gray8 = (px >> 16) & 255;
                        gray8 &= 255;
                        dst[i] = alphaHi | gray8 << 16 | gray8 << 8 | gray8;
                    } else {
                        dst[i] = 0;
                    }
                }
            } else {
                int alphaHi = mode << 24;
                while (i != 0) {
                    i--;
                    int px = src[i];
                    int gray8 = (px >> 16) & 255;
                    gray8 &= 255;
                    dst[i] = alphaHi | gray8 << 16 | gray8 << 8 | gray8;
                }
            }
        }
        return dst;
    }

    /**
     * Sets every pixel's alpha channel to alphaLevel, leaving RGB intact.
     *
     * alphaLevel : target alpha, clamped to [0..255]
     * trueColor : when !keepAlpha, 0xFF00FF color-key pixels become 0
     * keepAlpha : when true, scale existing alpha rather than overwrite
     */
    private static final int[] fadePixels(int[] src, int[] dst, int count, int alphaLevel, boolean trueColor,
            boolean keepAlpha) {
        // Out-of-range levels are clamped first, so 300 becomes 255 and -5 becomes 0 before being
        // shifted into the alpha byte.
        int alpha8 = alphaLevel < 0 ? 0 : (alphaLevel > 255 ? 255 : alphaLevel);
        alpha8 &= 255;
        if (keepAlpha) {
            while (count > 0) {
                count--;
                int a = src[count] >>> 24;
                // Scales by alpha8/256: level 128 on alpha 200 gives 100, and level 255 on alpha
                // 255 gives 254.
                int newAlpha = (alpha8 * a >> 8) & 255;
                int alphaHi = newAlpha << 24;
                dst[count] = src[count] & 16777215 | alphaHi;
            }
        } else if (trueColor) {
            int alphaHi = alpha8 << 24;
            while (count > 0) {
                count--;
                // Unlike tintPixels, the whole RGB value must equal 0xFF00FF here, so only exact
                // magenta becomes the fully transparent 0.
                if ((src[count] & 16777215) != 16711935) {
                    dst[count] = src[count] & 16777215 | alphaHi;
                } else {
                    dst[count] = 0;
                }
            }
        } else {
            int alphaHi = alpha8 << 24;
            while (count > 0) {
                count--;
                dst[count] = src[count] & 16777215 | alphaHi;
            }
        }
        // Set after every branch, since all three rewrite the alpha byte.
        alphaUsed = true;
        return dst;
    }

    /**
     * Draws the source pixels, then builds a band of blendColor over them (effect slot 9).
     * The band's alpha is highest at its center and falls off toward its edges; pixels
     * outside the band or with zero source alpha get alpha 0.
     * When slot 9 param 4 is set, the band is centered on param 1 measured from x.
     *
     * trueColor: when true, the band alpha is also scaled by the source alpha
     */
    private static final int[] applyEdgeFade(Graphics g, int[] src, int[] dst, int x, int y, int w, int h,
            boolean trueColor) {
        // Slot 9 holds band start (param 1), band width (param 2), color (param 3), centering
        // switch (param 4) and alpha precision shift (param 5). resetStyle defaults them to 0, 40,
        // white, off and 8.
        int fadeStart = animationData[9][1];
        int fadeWidth = animationData[9][2];
        int blendColor = animationData[9][3] & 16777215;
        int shift = animationData[9][5];
        // With the default shift of 8 this is 255, the band's peak alpha.
        int maskValue = (1 << shift) - 1;
        int halfWidth = 0;
        // Centering moves the start left by x and by half the width. Param 1 = 100 at x = 20 with
        // width 40 gives fadeStart 60 and a band around column 80 of the source.
        if (animationData[9][4] != 0) {
            fadeStart -= x;
            halfWidth = fadeWidth >> 1;
            fadeStart = fadeStart - halfWidth;
        }
        // The source is painted first, so the returned dst holds only the colored band and carries
        // no source RGB.
        drawPixels(g, src, 0, w, x, y, w, h, true);
        int i = 0;
        if (!trueColor) {
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int alpha = 0;
                    // The test is strict on both sides, so the band covers columns fadeStart+1
                    // through fadeStart+fadeWidth-1. A width of 0 or 1 gives an empty band, and
                    // the division below is never reached.
                    if (col > fadeStart && col < fadeStart + fadeWidth && (src[i] & 0xFF000000) != 0) {
                        int dist = col - (fadeStart + (fadeWidth >> 1));
                        if (dist < 0) {
                            dist = -dist;
                        }
                        // With the defaults (width 40, shift 8), the center column gives 255 -
                        // (-1/20) = 255, distance 10 gives 255 - 2559/20 = 128, and distance 19
                        // gives 255 - 4863/20 = 12.
                        alpha = maskValue - ((dist << shift) - 1) / (fadeWidth >> 1);
                    }
                    // Only the alpha byte varies; every pixel, in band or not, gets the same RGB
                    // blendColor.
                    dst[i] = (alpha & 255) << 24 | blendColor;
                    i++;
                }
            }
        } else {
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int alpha = 0;
                    if (col > fadeStart && col < fadeStart + fadeWidth && (src[i] & 0xFF000000) != 0) {
                        int dist = col - (fadeStart + (fadeWidth >> 1));
                        if (dist < 0) {
                            dist = -dist;
                        }
                        // This branch omits the -1, so distance 10 gives 255 - 2560/20 = 127
                        // before the source alpha scales it.
                        alpha = maskValue - (dist << shift) / (fadeWidth >> 1);
                    }
                    int a = src[i] >>> 24;
                    // Band alpha is multiplied by the source alpha over 256: an opaque source
                    // pixel with band alpha 127 ends at 126, and half-transparent pixels get a
                    // fainter band.
                    dst[i] = ((a * alpha >> 8) & 255 & 255) << 24 | blendColor;
                    i++;
                }
            }
        }
        alphaUsed = true;
        return dst;
    }

    /**
     * Recolors every non-transparent pixel to colorLevel; transparent pixels are copied from src.
     */
    private static final int[] fillPixels(int[] src, int[] dst, int count, int colorLevel) {
        while (count > 0) {
            count--;
            // Any nonzero alpha counts as visible, so half-transparent pixels are also replaced by
            // the full colorLevel, alpha included.
            if ((src[count] & 0xFF000000) != 0) {
                dst[count] = colorLevel;
            } else {
                dst[count] = src[count];
            }
        }
        // Blending is flagged only when the fill color itself is not fully opaque.
        if ((colorLevel & 0xFF000000) != 0xFF000000) {
            alphaUsed = true;
        }
        return dst;
    }

    /**
     * Converts an RGB pixel to grayscale while preserving its alpha channel.
     */
    static final int toGrayscale(int pixel) {
        // Uses the same rule as tintPixels at level 0: red is copied into green and blue, while
        // alpha and red stay.
        int gray = (pixel >> 16) & 255;
        gray &= 255;
        return (pixel & 0xFFFF0000) | gray << 8 | gray;
    }

    /**
     * Paints a rectangular region of ARGB pixels to the canvas; the offset is always taken as 0.
     */
    private static final void drawPixels(Graphics g, int[] argb, int off, int scanlen, int x, int y, int w, int h,
            boolean alpha) {
        // The off argument is dropped and 0 is passed instead, so the region handed over must
        // start at index 0 of argb.
        paintPixels(g, argb, 0, scanlen, x, y, w, h, alpha, true, 0, -1, false);
    }

    /**
     * Resets one effect slot stored in animationData to its default parameters.
     */
    private static void resetStyle(int slot) {
        // Slots 2, 3, 4, 7 and 14 have no defaults and keep whatever values they hold; the other
        // slots overwrite only the listed parameters.
        switch (slot) {
            case 0:
                animationData[0][4] = 250;
                break;
            case 1:
                animationData[1][3] = 250;
                break;
            case 2:
            case 3:
            case 4:
            case 7:
            default:
                break;
            case 5:
                animationData[5][0] = 255;
                break;
            case 6:
                animationData[6][0] = 255;
                break;
            case 8:
                // Override -1 and mode -1 mean "use the caller's flag" and "keep alpha" in
                // renderEffect, and level 0 gives full grayscale in tintPixels.
                animationData[8][1] = -1;
                animationData[8][0] = -1;
                animationData[8][2] = 0;
                break;
            case 9:
                animationData[9][1] = 0;
                animationData[9][2] = 40;
                animationData[9][3] = 16777215;
                animationData[9][4] = 0;
                animationData[9][5] = 8;
                // Param 0 = -1 leaves the trueColor choice to the caller's flag through
                // resolveFlag.
                animationData[9][0] = -1;
                break;
            case 10:
                animationData[10][0] = 172;
                animationData[10][1] = 104;
                animationData[10][2] = 2;
                animationData[10][3] = (animationData[10][4] = animationData[10][5] = 0);
                animationData[10][6] = (int) 1 << 8;
                animationData[10][7] = (int) 2 << 8;
                animationData[10][8] = 4;
                animationData[10][9] = 4;
                animationData[10][10] = 16;
                animationData[10][11] = 112;
                animationData[10][12] = 64;
                animationData[10][13] = 72;
                animationData[10][14] = 3;
                break;
            case 11:
                // Full alpha 255 with override -1, so fadePixels by default keeps RGB and sets
                // alpha to 255, or scales the existing alpha by 255/256 in keep-alpha mode.
                animationData[11][1] = 255;
                animationData[11][0] = -1;
                break;
            case 12:
                // Scale is 100 percent on every axis. Param 2 = -1 selects the plain copy path in
                // renderEffect, and param 0 = -1 leaves the alpha-mode choice to the caller's
                // flag.
                animationData[12][1] = animationData[12][3] = animationData[12][4] = 100;
                animationData[12][2] = animationData[12][0] = -1;
                break;
            case 13:
                // -16777216 is 0xFF000000, opaque black, so by default fillPixels does not flag
                // blending.
                animationData[13][0] = -16777216;
                break;
            case 14:
                break;
        }
    }

    /**
     * Sets the slot's bit in activeFlags; a slot inside mask 0x4FF clears every bit of that mask instead.
     * Slots 0-4 are also recorded in lowFlags.
     */
    static final void enableFlag(int slot) {
        // 1279 is 0x4FF (slots 0-7 and 10) and -1280 is its complement. Enabling slot 5 therefore
        // sets bit 5 and then clears it along with the rest of that group, while slots 8, 9 and
        // 11-14 stay set and do not disturb each other.
        activeFlags |= 1 << slot;
        if ((1 << slot & 1279) != 0) {
            activeFlags &= -1280;
        }
        if ((1 << slot & 31) != 0) {
            // 31 covers slots 0-4; their bits are recorded here even when the step above has just
            // cleared them from activeFlags.
            lowFlags |= 1 << slot;
        }
    }

    /**
     * Clears the slot's bit. Slot 0 is only cleared while animationData[0][3] is 3;
     * otherwise animationData[0][3] is raised to 2 when it is below 2.
     */
    static final void disableFlag(int slot) {
        // Slot 0 stays set until animationData[0][3] reaches 3. The else branch only raises that
        // value to 2, so repeated calls never take it to 3 on their own.
        if (slot != 0 || animationData[0][3] == 3) {
            activeFlags &= ~(1 << slot);
            if ((1 << slot & 31) != 0) {
                lowFlags &= ~(1 << slot);
            }
        } else if (animationData[0][3] < 2) {
            animationData[0][3] = 2;
        }
    }

    /**
     * Returns true if the given effect slot is currently active.
     */
    static final boolean isFlagSet(int slot) {
        return (activeFlags & 1 << slot) != 0;
    }

    /**
     * Returns the active effect bits within mask 0x7BE0.
     */
    static final int getMaskedFlags() {
        // 31712 is 0x7BE0: slots 5-9 and 11-14, every slot renderEffect checks, leaving out slots
        // 0-4 and slot 10.
        return activeFlags & 31712;
    }

    /**
     * Clears the active effect bits within mask 0x7BE0.
     */
    static final void clearMaskedFlags() {
        // -31713 is the complement of 0x7BE0, so the bits for slots 0-4 and slot 10 survive.
        activeFlags &= -31713;
    }

    /**
     * Stores value at animationData[fx][param].
     */
    static final void setStyleValue(int fx, int param, int value) {
        // There is no bounds check: an fx or param outside animationData's rows throws
        // ArrayIndexOutOfBoundsException.
        animationData[fx][param] = value;
    }

    /**
     * Returns the value stored at animationData[fx][param].
     */
    static final int getStyleValue(int fx, int param) {
        return animationData[fx][param];
    }

    /**
     * Returns the horizontal scale factor (percent) for slot 12.
     * Falls back to param 3 when param 1 == 100.
     */
    static final int getPrimaryWidth() {
        int i;
        // A param 1 other than 100 overrides both axes, so 50 halves width and height whatever
        // params 3 and 4 hold. Only at 100 do the per-axis values apply.
        if ((i = animationData[12][1]) != 100) {
            return i;
        }
        return animationData[12][3];
    }

    /**
     * Returns the vertical scale factor (percent) for slot 12.
     * Falls back to param 4 when param 1 == 100.
     */
    static final int getSecondaryWidth() {
        int i;
        if ((i = animationData[12][1]) != 100) {
            return i;
        }
        return animationData[12][4];
    }

    /**
     * Sets the scale percent for slot 12 parameters 1, 3 and 4 at once.
     */
    static final void setAllWidths(int percent) {
        // Writing all three keeps getPrimaryWidth and getSecondaryWidth in agreement whichever
        // path they take.
        setStyleValue(12, 1, percent);
        setStyleValue(12, 3, percent);
        setStyleValue(12, 4, percent);
    }

    /**
     * Resolves a flag override: 1 = force false, 2 = force true, anything else = use original.
     */
    private static final boolean resolveFlag(boolean original, int override) {
        if (override == 1) {
            return false;
        }
        if (override == 2) {
            return true;
        }
        return original;
    }

    /**
     * Reads an image's pixels into a buffer and passes them to renderEffect.
     */
    static final int[] loadPixels(Graphics g, Image img, int x, int y, int w, int h, int trans, boolean alphaEnabled,
            boolean px) {
        // The returned array may be this same buffer, since tintPixels at full level hands its src
        // back.
        int[] argb = SpriteFont.createPixels(null);
        readPixels(img, argb, 0, w, 0, 0, w, h);
        return renderEffect(g, argb, x, y, w, h, trans, alphaEnabled, px);
    }

    /**
     * Applies the first active effect, checked in the order of slots 12, 11, 8, 9, 5, 6 and 13.
     *
     * trans : transform flags; bit 1 flips horizontally, bit 4 swaps width and height
     * alphaEnabled : enables alpha blending on the final draw
     * px : default for the per-slot flag overrides
     * return : null for slot 12, which scales the pixels and draws them itself, and when no effect
     * is active; otherwise the processed pixel array
     */
    static final int[] renderEffect(Graphics g, int[] texture, int x, int y, int w, int h, int trans,
            boolean alphaEnabled, boolean px) {
        // Seeded with the caller's choice, so effects that never touch alpha leave it as passed
        // in.
        alphaUsed = alphaEnabled;
        // lastWidth / lastHeight = dimensions of the transformed source
        lastWidth = w;
        lastHeight = h;

        // Slots 8, 9, 11 and 13 (0x2B00) work on a transformed copy of the source
        if ((activeFlags & 11008) != 0) {
            // With bit 4 of trans set, a 30x20 source is handled as 20x30 from here on.
            if ((trans & 4) != 0) {
                // Transpose: swap dimensions
                lastWidth = h;
                lastHeight = w;
                w = lastWidth;
                h = lastHeight;
            }
            texture = SpriteFont.transformPixels(texture, w, h, trans);
        }

        // Scratch buffer for the output pixels
        int[] buf = SpriteFont.copyPixels(texture, w, h);
        // Slot 12 takes priority over every other slot: it scales and draws by itself and returns
        // null, so no other effect runs in the same call.
        if ((activeFlags & 4096) != 0) {
            // Flag override, horizontal and vertical scale (percent) and alpha level of slot 12
            boolean goffset = resolveFlag(px, animationData[12][0]);
            int colorInt = getPrimaryWidth();
            int rgbOut = getSecondaryWidth();
            int destColorInt = animationData[12][2];
            int bufPos = 0;
            // The horizontal flip is applied while scaling, the rest of the transform beforehand
            int turn = trans & ~1;
            // The transform without its flip bit is applied up front. The flip is done later by
            // reversing the source step, so it needs no extra pass.
            if (turn != 0) {
                if ((turn & 4) != 0) {
                    lastWidth = h;
                    lastHeight = w;
                    w = lastWidth;
                    h = lastHeight;
                }
                texture = SpriteFont.transformPixels(texture, w, h, turn);
                buf = SpriteFont.copyPixels(texture, w, h);
            }
            // Sizes round up: w = 31 at 50 percent gives 1550/100 = 15 with remainder 50, so
            // scaledW is 16. Any positive percent keeps at least one pixel.
            int scaledW = colorInt * w / 100;
            if (colorInt * w % 100 != 0) {
                scaledW++;
            }
            int scaledH = rgbOut * h / 100;
            if (rgbOut * h % 100 != 0) {
                scaledH++;
            }
            if (scaledW <= 0 || scaledH <= 0) {
                return null;
            }
            // This is the source step per output pixel in 8.8 fixed point: 31 columns over 16
            // gives 7936/16 = 496, about 1.94 source columns per output column.
            int ratioW = (w << 8) / scaledW;
            int ratioH = (h << 8) / scaledH;
            // SpriteFont.clipX and SpriteFont.clipW act here as the right and bottom limits of the
            // drawable area.
            int clipLeft = SpriteFont.clipX;
            int clipTop = SpriteFont.clipW;
            int origW = scaledW;
            int startCellx = 0;
            int endCellx = scaledW;
            int srcY = 0;
            // A negative x skips that many leading output columns, kept in startCellx, and drawing
            // starts at column 0. A negative y likewise skips rows through srcY.
            if (x < 0) {
                if ((scaledW += x) <= 0) {
                    return null;
                }
                startCellx = -x;
                x = 0;
            }
            if (y < 0) {
                if ((scaledH += y) <= 0) {
                    return null;
                }
                srcY = -y;
                y = 0;
            }
            // Columns past the right limit are cut by narrowing endCellx; rows past the bottom
            // limit are cut by shrinking scaledH.
            if (x + scaledW > clipLeft) {
                if ((scaledW = clipLeft - x) <= 0) {
                    return null;
                }
                endCellx = startCellx + scaledW;
            }
            if (y + scaledH > clipTop && (scaledH = clipTop - y) <= 0) {
                return null;
            }
            // Rows of the scaled image that fit into the buffer at once
            int buffH = buf.length / scaledW;
            // If one output row is wider than buf, nothing is drawn.
            if (buffH <= 0) {
                return null;
            }
            int curBuffH = buffH;
            int py = y;
            if (destColorInt < 0) {
                // Plain copy, filled from the bottom row upwards
                int buffSize = buffH * scaledW;
                int sx;
                int sdx;
                // Rows are written right to left into buf because buffP counts down. Without flip,
                // the source also steps leftward from endCellx-1, which keeps the image's order;
                // with flip it steps rightward from origW-endCellx, mirroring it.
                if ((trans & 1) != 0) {
                    sx = (origW - endCellx) * ratioW;
                    sdx = ratioW;
                } else {
                    sx = (endCellx - 1) * ratioW;
                    sdx = -ratioW;
                }
                // The first strip, drawn at the bottom, takes the leftover rows so the rest are
                // full. scaledH 25 with buffH 10 gives kh 5, drawn at y+20, then 10 rows at y+10
                // and 10 rows at y.
                int kh = scaledH - scaledH / buffH * buffH;
                if (kh == 0) {
                    kh = buffH;
                }
                int ku = kh;
                int buffP = kh * scaledW;
                int fromy = (scaledH - kh) + y;
                int py2 = scaledH;
                // sypos starts one row past the last visible row and is decremented before use, so
                // the first row read is source row ((scaledH+srcY-1)*ratioH) >> 8.
                int sypos = (scaledH + srcY) * ratioH;
                while (--py2 >= 0) {
                    sypos -= ratioH;
                    // The texture index is kept in 8.8 fixed point: the row offset is shifted up,
                    // the column step is added each pixel, and >> 8 recovers the array index.
                    int srcLo = ((sypos >> 8) * w << 8) + sx;
                    int px2 = endCellx;
                    while (--px2 >= startCellx) {
                        buffP--;
                        buf[buffP] = texture[srcLo >> 8];
                        srcLo += sdx;
                    }
                    // When a strip is full it is drawn, and buffP is reset to the strip's end,
                    // ready for the next strip above.
                    if (--ku == 0) {
                        drawPixels(g, buf, 0, scaledW, x, fromy, scaledW, kh, alphaEnabled);
                        kh = buffH;
                        fromy -= buffH;
                        ku = buffH;
                        buffP = buffSize;
                    }
                }
            } else {
                int sx;
                int sdx;
                // Rows are written left to right here; with flip, the source steps leftward from
                // the mirrored start column.
                if ((trans & 1) != 0) {
                    sx = (origW - startCellx - 1) * ratioW;
                    sdx = -ratioW;
                } else {
                    sx = startCellx * ratioW;
                    sdx = ratioW;
                }
                // Param 2 supplies the alpha byte. Which of the three pixel rules applies depends
                // on the slot 12 override and alphaEnabled.
                if (!goffset && !alphaEnabled) {
                    // Every pixel gets alpha destColorInt & 255 whatever its own alpha, so
                    // 0xFF00FF pixels are drawn too.
                    int alphaHi = (destColorInt & 255) << 24;
                    int row8 = 0;
                    int py3 = srcY * ratioH;
                    while (row8 < scaledH) {
                        int sy = (py3 >> 8) * w;
                        int px3 = 0;
                        int srcX = sx;
                        while (px3 < scaledW) {
                            buf[bufPos++] = alphaHi | texture[sy + (srcX >> 8)] & 16777215;
                            px3++;
                            srcX += sdx;
                        }
                        // A full strip of buffH rows is drawn, and the buffer is refilled from
                        // index 0 for the rows below.
                        if (--curBuffH == 0) {
                            drawPixels(g, buf, 0, scaledW, x, py, scaledW, buffH, true);
                            py += buffH;
                            curBuffH = buffH;
                            bufPos = 0;
                        }
                        row8++;
                        py3 += ratioH;
                    }
                } else if (!goffset && alphaEnabled) {
                    int alphaHi = (destColorInt & 255) << 24;
                    int row8 = 0;
                    int py3 = srcY * ratioH;
                    while (row8 < scaledH) {
                        int sy = (py3 >> 8) * w;
                        int px3 = 0;
                        int srcX = sx;
                        while (px3 < scaledW) {
                            int code;
                            // Exact magenta 0xFF00FF becomes transparent 0; all other pixels take
                            // the fixed alpha.
                            if ((code = (texture[sy + (srcX >> 8)] & 16777215)) != 16711935) {
                                buf[bufPos++] = alphaHi | code;
                            } else {
                                buf[bufPos++] = 0;
                            }
                            px3++;
                            srcX += sdx;
                        }
                        if (--curBuffH == 0) {
                            drawPixels(g, buf, 0, scaledW, x, py, scaledW, buffH, true);
                            py += buffH;
                            curBuffH = buffH;
                            bufPos = 0;
                        }
                        row8++;
                        py3 += ratioH;
                    }
                } else {
                    int row8_ = 0;
                    int py3_ = srcY * ratioH;
                    while (row8_ < scaledH) {
                        int sy = (py3_ >> 8) * w;
                        int px3 = 0;
                        int srcX = sx;
                        while (px3 < scaledW) {
                            int idx = sy + (srcX >> 8);
                            int a = texture[idx] >>> 24;
                            // Source alpha is scaled by param 2 over 256: alpha 255 at level 128
                            // gives 127.
                            int na = ((a * destColorInt) >> 8) & 255;
                            na &= 255;
                            buf[bufPos++] = na << 24 | texture[idx] & 16777215;
                            px3++;
                            srcX += sdx;
                        }
                        if (--curBuffH == 0) {
                            drawPixels(g, buf, 0, scaledW, x, py, scaledW, buffH, true);
                            py += buffH;
                            curBuffH = buffH;
                            bufPos = 0;
                        }
                        row8_++;
                        py3_ += ratioH;
                    }
                }
                // Rows left over after the last full strip are drawn here. scaledH 25 and buffH 10
                // leave curBuffH at 5, so 5 rows are drawn at y+20.
                if (curBuffH != buffH) {
                    drawPixels(g, buf, 0, scaledW, x, py, scaledW, buffH - curBuffH, true);
                }
            }
            // Null tells the caller the image has already been drawn.
            return null;
        }
        // Slots 11, 8 and 9 follow in that order, and only the first one set is applied.
        if ((activeFlags & 2048) != 0) {
            // Slot 11: Fade - modify alpha only, RGB intact
            boolean flagA = resolveFlag(px, animationData[11][0]);
            // alphaEnabled is passed as trueColor, so magenta keying happens only when blending
            // was asked for.
            return fadePixels(texture, buf, w * h, animationData[11][1], alphaEnabled, flagA);
        }
        if ((activeFlags & 256) != 0) {
            // Slot 8: Tint toward/from grayscale
            boolean flagA = resolveFlag(px, animationData[8][0]);
            // Param 2 is passed as the level and param 1 as the mode; alphaEnabled again selects
            // magenta keying.
            return tintPixels(texture, buf, w * h, animationData[8][2], animationData[8][1], alphaEnabled, flagA);
        }
        if ((activeFlags & 512) != 0) {
            // Slot 9: alpha band
            return applyEdgeFade(g, texture, buf, x, y, w, h, resolveFlag(px, animationData[9][0]));
        }
        // Slots 5 and 6 both hand blitImage the bits of slots 5-7 (activeFlags & 224) and their
        // own param 0.
        if ((activeFlags & 32) != 0) {
            // Slot 5
            return blitImage(g, texture, buf, x, y, w, h, trans, activeFlags & 224, animationData[5][0], 0, true);
        }
        if ((activeFlags & 64) != 0) {
            // Slot 6
            return blitImage(g, texture, buf, x, y, w, h, trans, activeFlags & 224, animationData[6][0], 0, true);
        }
        // Slot 13 applies only while slot 7 is off.
        if ((activeFlags & 128) == 0 && (activeFlags & 8192) != 0) {
            // Slot 13: Fill with single color
            return fillPixels(texture, buf, w * h, animationData[13][0]);
        }
        // None of the checked slots is active, so no pixel array is produced.
        return null;
    }
}
