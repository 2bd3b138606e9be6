/*
 * The sprite sheet and sprite font. A sheet holds modules (one-colour rectangles or pixels given
 * as palette indices), frames built from placed modules, animations made of timed frames, ARGB
 * palettes and, for a font, a character-to-frame map. Everything is drawn on the device turned a
 * quarter turn: the logical (x, y) of the 400x240 screen lands at device (canvasWidth - y, x).
 *
 * loadFrom reads, little-endian (u8, u16, s16, u32):
 *   u16 module count, each: u8 kind (0 = one colour, 1 = pixels), u16 width, u16 height, then
 *       kind 0: u8 palette index; kind 1: width * height u8 palette indices, row by row
 *   u16 frame count, each: u16 n, then n times (u16 module, s16 x, s16 y, u8 flags)
 *   u16 animation count, each: u16 n, then n times (u16 frame, u16 duration in ms, s16 offset x,
 *       s16 offset y, u8 flags)
 *   u8 palette count, u16 colours per palette, then every palette's colours as u32 ARGB
 *   u8 line height, u8 line gap, u16 glyph count, each: u16 char, u16 frame (0xFFFF = none drawn),
 *       u8 advance (a sheet that is not a font has 0, 0, 0)
 * Flags: 1 mirrors left to right, 2 top to bottom, and 4 (modules only) then turns the module a
 * quarter clockwise. A colour with alpha 0 is not drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteFont {
    /** Device width: the logical y axis runs from device x canvasWidth - 1 down to 0. */
    static int canvasWidth = 240;
    /** Shared pixel buffer, one whole logical screen. */
    static int[] pixelBuffer = new int[400 * 240];
    /** Right and bottom limits, in device pixels, of the area the pixel effects draw into. */
    static int clipRight = 240;
    static int clipBottom = 400;
    /** Set by the loader (record type 0) for the tile layers. */
    static int[] codes;
    static int[] tileMap;

    /** Size of the text given to the last measureText. */
    private static int textWidth;
    private static int textHeight;
    private static int pos;

    /** ARGB palettes; reset() drops them, after which only cached modules are drawn. */
    public int[][] palette;
    public int paletteCount;
    /** The palette drawing uses. */
    int currentPalette;
    /** Set by the loader once the last palette has been used as the others' alpha mask. */
    boolean flushed;

    private int[] modW;
    private int[] modH;
    private int[] modColor;
    private byte[][] modPixels;
    /** Per frame: module, x, y, flags for each placed module. */
    private int[][] frames;
    /** Per animation: frame, duration, offset x, offset y, flags for each of its frames. */
    private int[][] anims;
    /** Module pixels as ARGB, per palette and module, built by setRange and setLayerRange. */
    private int[][][] cache;
    /** Installed module mappings (source module to target) and the one in use. */
    private int[][] blocks = new int[1][];
    private int[] map;

    private int lineHeight;
    private int lineGap;
    private int[] glyphFrame = new int[0];
    private int[] glyphAdvance = new int[0];
    private boolean styleFlag;
    private short[] wrap;

    private static int u8(byte[] d) {
        return d[pos++] & 255;
    }

    private static int u16(byte[] d) {
        return u8(d) | u8(d) << 8;
    }

    public void loadFrom(byte[] data, int offset) {
        pos = offset;
        int count = u16(data);
        modW = new int[count];
        modH = new int[count];
        modColor = new int[count];
        modPixels = new byte[count][];
        for (int i = 0; i < count; i++) {
            int kind = u8(data);
            modW[i] = u16(data);
            modH[i] = u16(data);
            if (kind == 0) {
                modColor[i] = u8(data);
            } else {
                modPixels[i] = new byte[modW[i] * modH[i]];
                System.arraycopy(data, pos, modPixels[i], 0, modPixels[i].length);
                pos += modPixels[i].length;
            }
        }
        frames = new int[u16(data)][];
        for (int i = 0; i < frames.length; i++) {
            int[] f = frames[i] = new int[u16(data) * 4];
            for (int j = 0; j < f.length; j += 4) {
                f[j] = u16(data);
                f[j + 1] = (short) u16(data);
                f[j + 2] = (short) u16(data);
                f[j + 3] = u8(data);
            }
        }
        anims = new int[u16(data)][];
        for (int i = 0; i < anims.length; i++) {
            int[] a = anims[i] = new int[u16(data) * 5];
            for (int j = 0; j < a.length; j += 5) {
                a[j] = u16(data);
                a[j + 1] = u16(data);
                a[j + 2] = (short) u16(data);
                a[j + 3] = (short) u16(data);
                a[j + 4] = u8(data);
            }
        }
        paletteCount = u8(data);
        palette = new int[paletteCount][u16(data)];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < palette[p].length; c++) {
                palette[p][c] = u16(data) | u16(data) << 16;
            }
        }
        lineHeight = u8(data);
        lineGap = u8(data);
        count = u16(data);
        int[] chars = new int[count];
        int[] glyphs = new int[count];
        int[] advances = new int[count];
        int size = 0;
        for (int i = 0; i < count; i++) {
            chars[i] = u16(data);
            glyphs[i] = (short) u16(data);
            advances[i] = u8(data);
            size = Math.max(size, chars[i] + 1);
        }
        glyphFrame = new int[size];
        glyphAdvance = new int[size];
        for (int i = 0; i < size; i++) {
            glyphFrame[i] = -1;
        }
        for (int i = 0; i < count; i++) {
            glyphFrame[chars[i]] = glyphs[i];
            glyphAdvance[chars[i]] = advances[i];
        }
    }

    // ---- module mapping and palette cache, driven by the loader's control word ----

    /** Installs mapping block i: four-byte entries, a u16 source module and a u16 target. */
    public void setBlock(int i, byte[] block) {
        if (i >= blocks.length) {
            int[][] grown = new int[i + 1][];
            System.arraycopy(blocks, 0, grown, 0, blocks.length);
            blocks = grown;
        }
        int[] m = null;
        if (block != null) {
            m = new int[block.length >> 2];
            for (int e = 0; e < block.length; e += 4) {
                m[block[e] & 255 | (block[e + 1] & 255) << 8] = block[e + 2] & 255 | (block[e + 3] & 255) << 8;
            }
        }
        blocks[i] = m;
    }

    /** Selects the mapping block that module references go through; -1 selects none. */
    public void selectBlock(int i) {
        map = i < 0 ? null : blocks[i];
    }

    /** Caches modules first to last (-1 = the last one) in palette pal; the fourth argument is not read. */
    public void setRange(int pal, int first, int last, int unused) {
        if (last < 0) {
            last = modW.length - 1;
        }
        for (int m = first; m <= last; m++) {
            cacheModule(pal, m);
        }
    }

    /** Caches the modules of frames first to last (-1 = the last one) in palette pal. */
    public void setLayerRange(int pal, int first, int last) {
        if (last < 0) {
            last = frames.length - 1;
        }
        for (int f = first; f <= last; f++) {
            for (int j = 0; j < frames[f].length; j += 4) {
                cacheModule(pal, frames[f][j]);
            }
        }
    }

    /** Mirrored copies need no cache: mirroring is done while drawing. */
    public void setFlip(boolean flip) {
    }

    /** Nothing is left to do once a palette's modules are cached. */
    public void finishLayer(int pal) {
    }

    /** Drops the palettes; drawing then uses the cached modules. */
    public void reset() {
        palette = null;
    }

    private void cacheModule(int pal, int m) {
        if (cache == null) {
            cache = new int[paletteCount][][];
        }
        if (cache[pal] == null) {
            cache[pal] = new int[modW.length][];
        }
        cache[pal][m] = moduleRgb(m, pal);
    }

    /**
     * Overwrites the palette colours in order, palette 0 first, with the colours in data, two shorts
     * each (high and low half of the ARGB value), as far as data goes.
     */
    public void applyPalette(short[] data) {
        if (data == null || palette == null) {
            return;
        }
        int k = 0;
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < palette[p].length && k + 1 < data.length; c++, k += 2) {
                palette[p][c] = data[k] << 16 | data[k + 1] & 0xFFFF;
            }
        }
    }

    public void setPalette(int pal) {
        currentPalette = pal;
    }

    // ---- animations, frames and modules ----

    public int getAnimCount() {
        return anims.length;
    }

    public int getFrameCount(int anim) {
        return anims[anim].length / 5;
    }

    public int getFrameId(int anim, int frame) {
        return anims[anim][frame * 5];
    }

    public int getSegmentLength(int anim, int frame) {
        return anims[anim][frame * 5 + 1];
    }

    public int getFrameOffsetX(int anim, int frame) {
        return anims[anim][frame * 5 + 2];
    }

    public int getFrameOffsetY(int anim, int frame) {
        return anims[anim][frame * 5 + 3];
    }

    public int getFrameFlags(int anim, int frame) {
        return anims[anim][frame * 5 + 4];
    }

    /** Box of frame id around its origin: left, top, right, bottom. */
    private int[] box(int id) {
        int[] f = frames[id];
        int[] rect = new int[4];
        for (int j = 0; j < f.length; j += 4) {
            int m = mapped(f[j]);
            int w = (f[j + 3] & 4) != 0 ? modH[m] : modW[m];
            int h = (f[j + 3] & 4) != 0 ? modW[m] : modH[m];
            int x = f[j + 1];
            int y = f[j + 2];
            rect[0] = j == 0 ? x : Math.min(rect[0], x);
            rect[1] = j == 0 ? y : Math.min(rect[1], y);
            rect[2] = j == 0 ? x + w : Math.max(rect[2], x + w);
            rect[3] = j == 0 ? y + h : Math.max(rect[3], y + h);
        }
        return rect;
    }

    public int getFrameWidth(int id) {
        int[] rect = box(id);
        return rect[2] - rect[0];
    }

    public int getFrameHeight(int id) {
        int[] rect = box(id);
        return rect[3] - rect[1];
    }

    public int getOffsetX(int id) {
        return box(id)[0];
    }

    public int getOffsetY(int id) {
        return box(id)[1];
    }

    /** Fills out with left, top, right and bottom of the frame as paint would draw it. */
    public void getBounds(int[] out, int anim, int frame, int x, int y, int flags) {
        int[] rect = box(getFrameId(anim, frame));
        x += (flags & 1) != 0 ? -getFrameOffsetX(anim, frame) : getFrameOffsetX(anim, frame);
        y += (flags & 2) != 0 ? -getFrameOffsetY(anim, frame) : getFrameOffsetY(anim, frame);
        flags ^= getFrameFlags(anim, frame);
        out[0] = (flags & 1) != 0 ? x - rect[2] : x + rect[0];
        out[2] = (flags & 1) != 0 ? x - rect[0] : x + rect[2];
        out[1] = (flags & 2) != 0 ? y - rect[3] : y + rect[1];
        out[3] = (flags & 2) != 0 ? y - rect[1] : y + rect[3];
    }

    public int getModuleCount(int frame) {
        return frames[frame].length / 4;
    }

    public int getModuleId(int frame, int i) {
        return frames[frame][i * 4];
    }

    /** The third argument is not read. */
    public int getModuleFlags(int frame, int i, int unused) {
        return frames[frame][i * 4 + 3];
    }

    public int getModuleX(int frame, int i) {
        return frames[frame][i * 4 + 1];
    }

    public int getModuleY(int frame, int i) {
        return frames[frame][i * 4 + 2];
    }

    public int getModuleWidth(int frame, int i) {
        return modW[mapped(frames[frame][i * 4])];
    }

    public int getModuleHeight(int frame, int i) {
        return modH[mapped(frames[frame][i * 4])];
    }

    // ---- pixels ----

    /** Module m as ARGB in palette pal, one int for a one-colour module; null when not at hand. */
    private int[] moduleRgb(int m, int pal) {
        if (palette == null) {
            return cache == null || cache[pal] == null ? null : cache[pal][m];
        }
        int[] colors = palette[pal];
        if (modPixels[m] == null) {
            return new int[] { colors[modColor[m]] };
        }
        byte[] ix = modPixels[m];
        int[] rgb = new int[ix.length];
        for (int k = 0; k < ix.length; k++) {
            rgb[k] = colors[ix[k] & 255];
        }
        return rgb;
    }

    /** Frames are not kept as pixels: fillPixels draws them. */
    public int[] getPixels(int id, int pal) {
        return null;
    }

    /** Frames are not kept as images either. */
    public Image getImage(int id, int pal) {
        return null;
    }

    /**
     * Draws frame id in palette pal, unturned, into buf (a new one when buf is too small), one row
     * of getFrameWidth pixels after another from the frame's top left; the fourth argument is not
     * read.
     */
    public int[] fillPixels(int id, int pal, int[] buf, int unused) {
        int[] rect = box(id);
        int bw = rect[2] - rect[0];
        int bh = rect[3] - rect[1];
        if (buf == null || buf.length < bw * bh) {
            buf = new int[bw * bh];
        }
        for (int k = 0; k < bw * bh; k++) {
            buf[k] = 0;
        }
        int[] f = frames[id];
        for (int j = 0; j < f.length; j += 4) {
            int m = mapped(f[j]);
            int t = f[j + 3];
            int w = (t & 4) != 0 ? modH[m] : modW[m];
            int h = (t & 4) != 0 ? modW[m] : modH[m];
            int[] rgb = moduleRgb(m, pal);
            if (rgb == null) {
                continue;
            }
            if (rgb.length > 1) {
                rgb = transformPixels(rgb, w, h, t);
            }
            for (int r = 0; r < h; r++) {
                for (int c = 0; c < w; c++) {
                    int argb = rgb.length > 1 ? rgb[r * w + c] : rgb[0];
                    if (argb >>> 24 != 0) {
                        buf[(f[j + 2] - rect[1] + r) * bw + f[j + 1] - rect[0] + c] = argb;
                    }
                }
            }
        }
        return buf;
    }

    /**
     * Returns src mirrored by bit 1 (left to right) and bit 2 (top to bottom) of transform and then,
     * with bit 4, turned a quarter clockwise. w and h are the result's size, so with bit 4 src is h
     * wide and w high.
     */
    static int[] transformPixels(int[] src, int w, int h, int transform) {
        int[] dst = new int[w * h];
        int sw = (transform & 4) != 0 ? h : w;
        int sh = w * h / sw;
        for (int sy = 0; sy < sh; sy++) {
            for (int sx = 0; sx < sw; sx++) {
                int x = (transform & 1) != 0 ? sw - 1 - sx : sx;
                int y = (transform & 2) != 0 ? sh - 1 - sy : sy;
                if ((transform & 4) != 0) {
                    int turned = sh - 1 - y;
                    y = x;
                    x = turned;
                }
                dst[y * w + x] = src[sy * sw + sx];
            }
        }
        return dst;
    }

    /** Returns buf, or the shared pixelBuffer when buf is null. */
    static int[] pixelsOrShared(int[] buf) {
        return buf != null ? buf : pixelBuffer;
    }

    /** A copy of the first w * h pixels of src. */
    static int[] copyPixels(int[] src, int w, int h) {
        int[] copy = new int[w * h];
        System.arraycopy(src, 0, copy, 0, w * h);
        return copy;
    }

    // ---- drawing ----

    private int mapped(int m) {
        return map != null && m < map.length ? map[m] : m;
    }

    /** Draws frame id with its origin at (x, y), mirrored by flags, scaled by percent. */
    private void draw(Graphics g, int id, int x, int y, int flags, int percent, int pal) {
        int[] f = frames[id];
        for (int j = 0; j < f.length; j += 4) {
            int m = mapped(f[j]);
            int t = f[j + 3];
            int w = (t & 4) != 0 ? modH[m] : modW[m];
            int h = (t & 4) != 0 ? modW[m] : modH[m];
            int mx = f[j + 1];
            int my = f[j + 2];
            // An outer mirror flips the module's place, and its own mirror on the axis it now lies on.
            if ((flags & 1) != 0) {
                mx = -mx - w;
                t ^= (t & 4) != 0 ? 2 : 1;
            }
            if ((flags & 2) != 0) {
                my = -my - h;
                t ^= (t & 4) != 0 ? 1 : 2;
            }
            int[] rgb = moduleRgb(m, pal);
            if (rgb == null) {
                continue;
            }
            int lx = x + mx * percent / 100;
            int ly = y + my * percent / 100;
            int sw = w * percent / 100;
            int sh = h * percent / 100;
            int[] dev;
            if (rgb.length == 1) {
                if (rgb[0] >>> 24 == 255) {
                    g.setColor(rgb[0]);
                    g.fillRect(canvasWidth - ly - sh, lx, sh, sw);
                    continue;
                }
                dev = new int[sw * sh];
                for (int k = 0; k < dev.length; k++) {
                    dev[k] = rgb[0];
                }
            } else {
                // The module's own transform followed by the device's quarter turn.
                dev = transformPixels(rgb, h, w, (t & 4) != 0 ? (t & ~4) ^ 3 : t | 4);
                if (percent != 100) {
                    int[] scaled = new int[sw * sh];
                    for (int r = 0; r < sw; r++) {
                        for (int c = 0; c < sh; c++) {
                            scaled[r * sh + c] = dev[r * w / sw * h + c * h / sh];
                        }
                    }
                    dev = scaled;
                }
            }
            GameCanvas.drawRgbTransformed(g, dev, 0, sh, canvasWidth - ly - sh, lx, sh, sw, true, false, 0, -1, false);
        }
    }

    public void drawFrame(Graphics g, int id, int x, int y, int flags) {
        draw(g, id, x, y, flags, 100, currentPalette);
    }

    /** Draws frame f of animation anim at (x, y) plus the frame's offset, mirrored by flags. */
    public void paint(Graphics g, int anim, int frame, int x, int y, int flags) {
        drawScaled(g, anim, frame, x, y, flags, 100);
    }

    /** As paint, with sizes and distances from (x, y) scaled by percent. */
    public void drawScaled(Graphics g, int anim, int frame, int x, int y, int flags, int percent) {
        int ox = getFrameOffsetX(anim, frame) * percent / 100;
        int oy = getFrameOffsetY(anim, frame) * percent / 100;
        draw(g, getFrameId(anim, frame), (flags & 1) != 0 ? x - ox : x + ox, (flags & 2) != 0 ? y - oy : y + oy, flags ^ getFrameFlags(anim, frame), percent, currentPalette);
    }

    /** As paint, with the frame's box centred on (x, y). */
    public void drawCentered(Graphics g, int anim, int frame, int x, int y, int flags) {
        int[] rect = new int[4];
        getBounds(rect, anim, frame, 0, 0, flags);
        paint(g, anim, frame, x - (rect[0] + rect[2] >> 1), y - (rect[1] + rect[3] >> 1), flags);
    }

    // ---- font ----

    /** Advance of character c; a character without a glyph has none. */
    public int getCharAdvance(char c) {
        return c < glyphAdvance.length ? glyphAdvance[c] : 0;
    }

    public int getHeight() {
        return lineHeight;
    }

    public int getLineGap() {
        return lineGap;
    }

    public void setLineGap(int gap) {
        lineGap = gap;
    }

    public boolean getStyleFlag() {
        return styleFlag;
    }

    /** The style flag, toggled inside a text by "\^", draws the glyphs in the next palette. */
    public void setStyleFlag(boolean flag) {
        styleFlag = flag;
    }

    /** Width of s from start to end; "\" and the character after it take no room. */
    private int lineWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\\') {
                i++;
            } else {
                w += getCharAdvance(s.charAt(i));
            }
        }
        return w;
    }

    /** Draws s from start to end with its top left at (x, y); returns the style flag after it. */
    private boolean drawLine(Graphics g, String s, int start, int end, int x, int y, boolean flag) {
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                if (++i < end && s.charAt(i) == '^') {
                    flag = !flag;
                }
                continue;
            }
            if (c < glyphFrame.length && glyphFrame[c] >= 0) {
                draw(g, glyphFrame[c], x, y, 0, 100, flag ? (currentPalette + 1) % paletteCount : currentPalette);
            }
            x += getCharAdvance(c);
        }
        return flag;
    }

    /** Measures s, lines split at '\n': the widest line and the height of all of them. */
    public void measureText(String s) {
        int lines = 1;
        textWidth = 0;
        for (int start = 0, end; ; start = end + 1) {
            if ((end = s.indexOf('\n', start)) < 0) {
                textWidth = Math.max(textWidth, lineWidth(s, start, s.length()));
                break;
            }
            textWidth = Math.max(textWidth, lineWidth(s, start, end));
            lines++;
        }
        textHeight = lines * (lineHeight + lineGap) - lineGap;
    }

    public static int getTextWidth() {
        return textWidth;
    }

    public static int getTextHeight() {
        return textHeight;
    }

    private static int alignX(int anchor, int w) {
        return (anchor & 8) != 0 ? w : (anchor & 1) != 0 ? w >> 1 : 0;
    }

    private static int alignY(int anchor, int h) {
        return (anchor & 32) != 0 ? h : (anchor & 2) != 0 ? h >> 1 : 0;
    }

    private void drawLines(Graphics g, String s, int x, int y, int anchor, boolean eachLine) {
        measureText(s);
        int left = x - alignX(anchor, textWidth);
        y -= alignY(anchor, textHeight);
        boolean flag = styleFlag;
        for (int start = 0, end; ; start = end + 1, y += lineHeight + lineGap) {
            if ((end = s.indexOf('\n', start)) < 0) {
                end = s.length();
            }
            if (eachLine) {
                left = x - alignX(anchor, lineWidth(s, start, end));
            }
            flag = drawLine(g, s, start, end, left, y, flag);
            if (end == s.length()) {
                return;
            }
        }
    }

    /** Draws s placed by the Graphics anchor; the lines share the left edge of the block. */
    public void drawPlain(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, s, x, y, anchor, false);
    }

    /** Draws s placed by the Graphics anchor, each line aligned on its own. */
    public void drawPlainLines(Graphics g, String s, int x, int y, int anchor) {
        drawLines(g, s, x, y, anchor, true);
    }

    /**
     * Breaks s into lines of at most width pixels, at '\n', else after the last space that fits,
     * else before the character that does not fit; an escape stays whole. Writes the count to
     * out[0] and each line's start and end in s to the pairs after it; at most max lines.
     */
    private void breakLines(String s, int width, short[] out, int max) {
        int lineCount = 0;
        int len = s.length();
        for (int start = 0; lineCount < max; lineCount++) {
            int w = 0;
            int space = -1;
            int i = start;
            int end;
            int next;
            while (true) {
                if (i >= len) {
                    end = len;
                    next = -1;
                    break;
                }
                char c = s.charAt(i);
                if (c == '\n') {
                    end = i;
                    next = i + 1;
                    break;
                }
                if (c == ' ') {
                    space = i;
                }
                int cw = c == '\\' ? 0 : getCharAdvance(c);
                if (w + cw > width && i > start) {
                    end = space > start ? space : i;
                    next = space > start ? space + 1 : i;
                    break;
                }
                w += cw;
                i += c == '\\' ? 2 : 1;
            }
            out[1 + 2 * lineCount] = (short) start;
            out[2 + 2 * lineCount] = (short) end;
            if (next < 0) {
                lineCount++;
                break;
            }
            start = next;
        }
        out[0] = (short) lineCount;
    }

    /** s with '\n' at the breaks breakLines finds. */
    public String wrapText(String s, int width) {
        short[] lines = new short[2 * s.length() + 3];
        breakLines(s, width, lines, Integer.MAX_VALUE);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(s.substring(lines[1 + 2 * i], lines[2 + 2 * i]));
        }
        return sb.toString();
    }

    /**
     * Breaks s as wrapText does, at most maxLines lines, into this font's wrap buffer: element 0 the
     * line count, then each line's start and end in s. The buffer is kept until releaseWrap.
     */
    public short[] wrapText(String s, int width, int maxLines) {
        if (wrap == null || wrap.length < 2 * s.length() + 3) {
            wrap = new short[2 * s.length() + 3];
        }
        breakLines(s, width, wrap, maxLines);
        return wrap;
    }

    public void releaseWrap() {
        wrap = null;
    }

    /**
     * Draws lines first to first + count - 1 (those that exist) of s as broken by wrapText, each
     * aligned on its own, the block placed on (x, y) by the Graphics anchor.
     */
    public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
        count = Math.min(count, lines[0] - first);
        y -= alignY(anchor, count * (lineHeight + lineGap) - lineGap);
        boolean flag = styleFlag;
        for (int i = first; i < first + count; i++, y += lineHeight + lineGap) {
            int start = lines[1 + 2 * i];
            int end = lines[2 + 2 * i];
            flag = drawLine(g, s, start, end, x - alignX(anchor, lineWidth(s, start, end)), y, flag);
        }
    }
}
