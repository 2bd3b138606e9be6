/*
 * Two things under one name. The statics are the tile-layer view: up to four grids of 20 x 20 px
 * cells (layer 1 the level tiles, 0 the layer behind them, 3 the collision map, which is never
 * drawn), each seen through its own view position in world pixels. An instance is an animated
 * sprite: one animation of a SpriteFont sheet, stepped by update in milliseconds and drawn at a
 * screen position on GameCanvas.graphics. Everything is in logical 400x240 coordinates.
 *
 * Layer bytes, as addLayer receives them:
 * - map: bytes 0-1 the width and bytes 2-3 the height in cells, each 16-bit little-endian, then
 *   one byte per cell, row after row from the top left: the tile id, which is the frame id in the
 *   layer's tile sheet; 255 is an empty cell.
 * - flags: one byte per cell in the same order, no header: the flags the cell's frame is drawn
 *   with (SpriteFont.drawFrame's flags, 0 = as it is). May be null (all 0).
 * - over: null, or one byte per cell in the same order, no header: a second tile id painted over
 *   the first with flags 0; 255 is empty.
 * The numbers and the flag after the tile sheet are not read: every cell in view is painted from
 * the sheet each frame.
 *
 * Painting is deferred so queued sprites sit between the layers: drawLayer marks a layer,
 * queueDraw adds a frame in world pixels to a layer, and drawTiles paints each marked layer in
 * index order, its cells and then its queued frames, and empties the queues.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Display2
{
    private static int viewWidth;
    private static int viewHeight;
    private static int cellWidth;
    private static int cellHeight;
    private static byte[][] maps = new byte[4][];
    private static byte[][] tileFlags = new byte[4][];
    private static byte[][] overMaps = new byte[4][];
    private static SpriteFont[] tileSheets = new SpriteFont[4];
    private static int[] cols = new int[4];
    private static int[] rows = new int[4];
    private static int[] viewX = new int[4];
    private static int[] viewY = new int[4];
    private static boolean[] shown = new boolean[4];
    /**
     * Per layer: the sheet, then an int[] of frame id, x, y and flags, for every queued frame.
     */
    private static Vector[] queues = { new Vector(), new Vector(), new Vector(), new Vector() };

    SpriteFont sheet;
    private int x;
    private int y;
    private int anim;
    private int frame;
    /**
     * Milliseconds spent in the current frame.
     */
    private int time;
    /**
     * Plays still to run, the current one included: -1 forever, 0 finished.
     */
    private int loops = -1;
    /**
     * Set on the sheet before each draw; -1 leaves the sheet's palette alone.
     */
    private int palette = -1;

    static void setup(final int width, final int height, final int cellW, final int cellH) {
        viewWidth = width;
        viewHeight = height;
        cellWidth = cellW;
        cellHeight = cellH;
    }

    static void addLayer(final int layer, final byte[] map, final byte[] flags, final byte[] over, final SpriteFont tiles, final int unused1, final int unused2, final int unused3, final int unused4, final boolean unusedFlag) {
        maps[layer] = map;
        tileFlags[layer] = flags;
        overMaps[layer] = over;
        tileSheets[layer] = tiles;
        cols[layer] = (map[0] & 255) | (map[1] & 255) << 8;
        rows[layer] = (map[2] & 255) | (map[3] & 255) << 8;
    }

    static void addLayer(final int layer, final byte[] map, final byte[] flags, final byte[] over, final SpriteFont tiles, final boolean unusedFlag, final int unused2, final int unused3, final int unused4) {
        addLayer(layer, map, flags, over, tiles, 0, unused2, unused3, unused4, unusedFlag);
    }

    static void clear(final int layer) {
        maps[layer] = null;
        tileFlags[layer] = null;
        overMaps[layer] = null;
        tileSheets[layer] = null;
        cols[layer] = 0;
        rows[layer] = 0;
        queues[layer].removeAllElements();
    }

    // in pixels
    static int layerWidth(final int layer) {
        return cols[layer] * cellWidth;
    }

    static int layerHeight(final int layer) {
        return rows[layer] * cellHeight;
    }

    /**
     * The tile id at a cell, or 255 when the cell is empty or outside the layer.
     */
    static int getTile(final int layer, final int col, final int row) {
        if (col < 0 || row < 0 || col >= cols[layer] || row >= rows[layer]) {
            return 255;
        }
        return maps[layer][4 + row * cols[layer] + col] & 255;
    }

    /**
     * World pixel shown at the top-left corner of the screen for this layer.
     */
    static void setLayerPosition(final int layer, final int x, final int y) {
        viewX[layer] = x;
        viewY[layer] = y;
    }

    static int getViewX(final int layer) {
        return viewX[layer];
    }

    static int getViewY(final int layer) {
        return viewY[layer];
    }

    static void drawLayer(final int layer) {
        shown[layer] = true;
    }

    static void queueDraw(final int layer, final SpriteFont sheet, final int frameId, final int x, final int y, final int flags) {
        queues[layer].addElement(sheet);
        queues[layer].addElement(new int[] { frameId, x, y, flags });
    }

    /**
     * Paints layers 0 to last that drawLayer marked since the last call, moved by (x, y) on
     * screen, then unmarks them and empties their queues.
     */
    static void drawTiles(final Graphics g, final int x, final int y, final int last) {
        for (int layer = 0; layer <= last; ++layer) {
            final Vector queue = queues[layer];
            if (shown[layer]) {
                shown[layer] = false;
                final int left = x - viewX[layer];
                final int top = y - viewY[layer];
                final byte[] map = maps[layer];
                final byte[] flags = tileFlags[layer];
                final byte[] over = overMaps[layer];
                final SpriteFont tiles = tileSheets[layer];
                final int lastCol = Math.min(cols[layer], (viewWidth - left) / cellWidth + 1);
                final int lastRow = Math.min(rows[layer], (viewHeight - top) / cellHeight + 1);
                for (int row = Math.max(0, -top / cellHeight); row < lastRow; ++row) {
                    for (int col = Math.max(0, -left / cellWidth); col < lastCol; ++col) {
                        final int i = row * cols[layer] + col;
                        final int tile = map[4 + i] & 255;
                        if (tile != 255) {
                            tiles.drawFrame(g, tile, left + col * cellWidth, top + row * cellHeight, (flags == null) ? 0 : (flags[i] & 255));
                        }
                        if (over != null && (over[i] & 255) != 255) {
                            tiles.drawFrame(g, over[i] & 255, left + col * cellWidth, top + row * cellHeight, 0);
                        }
                    }
                }
                for (int i = 0; i < queue.size(); i += 2) {
                    final int[] item = (int[]) queue.elementAt(i + 1);
                    ((SpriteFont) queue.elementAt(i)).drawFrame(g, item[0], left + item[1], top + item[2], item[3]);
                }
            }
            queue.removeAllElements();
        }
    }

    Display2(final SpriteFont sheet, final int x, final int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    SpriteFont getSheet() {
        return this.sheet;
    }

    /**
     * loops -1 plays forever, 1 once. Asked again for the animation and loops it is already
     * running, the sprite carries on, so callers may set it every frame; once finished it restarts.
     */
    void setAnimation(final int anim, final int loops) {
        if (anim == this.anim && loops == this.loops) {
            return;
        }
        this.anim = anim;
        this.loops = loops;
        this.frame = 0;
        this.time = 0;
    }

    int getAnimation() {
        return this.anim;
    }

    int getFrame() {
        return this.frame;
    }

    int getFrameId() {
        return this.sheet.getFrameId(this.anim, this.frame);
    }

    boolean isFinished() {
        return this.loops == 0;
    }

    /**
     * Moves on by ms through the frame durations. A finished sprite stays on its last frame. A
     * frame of 0 ms still takes 1 ms, so an animation of such frames cannot spin forever.
     */
    void update(final int ms) {
        if (this.loops == 0) {
            return;
        }
        this.time += ms;
        int length;
        while (this.time >= (length = Math.max(1, this.sheet.getSegmentLength(this.anim, this.frame)))) {
            this.time -= length;
            if (++this.frame < this.sheet.getFrameCount(this.anim)) {
                continue;
            }
            if (this.loops > 0 && --this.loops == 0) {
                --this.frame;
                this.time = 0;
                return;
            }
            this.frame = 0;
        }
    }

    void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    void draw() {
        if (this.palette >= 0) {
            this.sheet.setPalette(this.palette);
        }
        this.sheet.paint(GameCanvas.graphics, this.anim, this.frame, this.x, this.y, 0);
    }

    void setPalette(final int palette) {
        this.palette = palette;
    }
}
