/*
 * Loads and frees game resources from a packed table of 10-byte cell records, spreading the work
 * over repeated calls so a progress display can update between steps. loadNextChunk is the entry
 * point. Its first calls decide which records are needed and release the rest. Later calls hand
 * used records to processCellRecord a few at a time until every one is loaded. processCellRecord
 * dispatches on the record type to fill shared static slot arrays (sprites, fonts, tile slots,
 * animations, palette, display layers, audio, level stats), releaseCellRecord undoes the same
 * types, and loadImageSlot builds a SpriteFont from resource bytes and applies the record's
 * control word to it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static GameCanvas instance;
    /**
     * Cleared by a type 22 record, which then processes the bonus record that loadNextChunk
     * skipped while this was set.
     */
    private static boolean paused;
    private static int timer;
    private static short[] auxShorts;
    private static short[][] options;
    private static int fadeStep;
    private static int fadeDir;
    private static int frameTick;
    private static int invulnTick;
    private static int[] levelOrder;
    private static int pendingIndex;
    private static int[] cellTypes;
    static int selectedItem2;
    static int[] levelIds;
    private static int[] spriteIds3;
    private static int pageIndex;
    /**
     * Per-level values parsed by type 16 records: 26 rows of 24 ints, filled from a tag 228 header
     * plus counts of tag 203 entries.
     */
    private static int[][] levelData2;
    private static int nextScreen;
    private static short defaultBank;
    private static short[] cellWidths;
    public static int[] codes;
    private static short[] paletteData;
    private static SpriteFont[] fonts;
    public static SpriteFont[] sprites;
    private static int[] slotFlags;
    /**
     * Flat table of 10-byte records: byte 0 type, byte 1 slot index, byte 2 a key into cellCounts
     * (value 2 makes processCellRecord skip the record), bytes 3 to 6 a big-endian control word,
     * byte 7 the resource group, bytes 8 and 9 a big-endian resource index.
     */
    private static byte[] cellData;
    private static short[][] cellTable;
    private static byte[][] dataBlocks;
    private static int[] exprValues;
    /**
     * Indexed by the byte 2 key of a record; a record is needed only while its key's count is
     * above zero.
     */
    private static int[] cellCounts;
    /**
     * One flag per record marking it for loading; it stays null until the setup step of
     * loadNextChunk, and loadCell does nothing before then.
     */
    private static boolean[] cellUsed;
    private static boolean[] cellVisited;
    private static boolean finished2;
    /**
     * Loading state: -2 and -1 are the two setup steps of loadNextChunk, after which it counts the
     * records handled so far against timeDivisor.
     */
    private static int loadProgress;
    /**
     * Position of the next record the loading scan looks at; it only moves forward.
     */
    private static int scanIndex;
    /**
     * Target for loadProgress: 100 for the first step, then the number of records marked in
     * cellUsed, raised by loadCell for each record marked later.
     */
    private static int timeDivisor;
    private static boolean gcPending;
    private static boolean screenReady;
    private static byte[] currentScript;
    static GameObject player;
    private static boolean musicReady;
    /**
     * Tile image slots, also read by the type 8 display setup, so their records must be processed
     * before it.
     */
    private static SpriteFont[] tileSlots;
    private static int bonusOffset;
    private static long[] longValues;
    private static short[][][] animFrames;
    /**
     * Passed with screenHeight to Display2.setup by type 8 records.
     */
    private static int screenWidth = 400;
    private static int screenHeight = 240;
    private static int[] sineTable;
    private static int lastByte;
    private static byte[][] musicBlobs;

    /**
     * Performs one step of loading per call and reports it through updateProgress; callers repeat
     * it until finished2 is set. The first call only moves to the setup state, the second decides
     * which records are needed, frees the rest and loads a few fixed records at once, and each
     * later call loads a small batch.
     */
    private static void loadNextChunk() throws IOException {
        if (loadProgress == -2) {
            loadProgress = -1;
            timeDivisor = 100;
            updateProgress();
            return;
        }
        if (loadProgress == -1) {
            timeDivisor = 0;
            loadProgress = 0;
            scanIndex = 0;
            int cellCount = 486;
            cellUsed = new boolean[cellCount];
            int cellTypeCount = 51;
            cellVisited = new boolean[cellTypeCount];
            // Both arrays are reset over the 51 keys, so cellCounts must hold at least that many
            // entries; evaluateExpr then fills the counts.
            for (int i = 0; i < cellVisited.length; i++) {
                cellCounts[i] = 0;
                cellVisited[i] = false;
            }
            for (int i = 0; i < cellVisited.length; i++) {
                evaluateExpr(i);
            }
            for (int i = 0; i < cellCount; i++) {
                // A record is kept when the count for its byte 2 key is positive, and each kept
                // record raises the target by one.
                cellUsed[i] = cellCounts[cellData[i * 10 + 2]] > 0;
                if (cellUsed[i])
                    timeDivisor++;
            }
            // The bonus record is marked here only when not paused; a paused game picks it up
            // through a type 22 record instead.
            if (!paused) {
                int bonusId = 157;
                loadCell(bonusId + bonusOffset);
            }
            // When the first expression value is 5, the record at 163 plus selectedItem2 is marked
            // too, so selectedItem2 of 2 marks record 165.
            if (exprValues[0] == 5) {
                int bonusId = 163;
                loadCell(bonusId + selectedItem2);
            }
            // Unused records are released before anything is loaded, so memory held by earlier
            // content is freed first.
            for (int i = 0; i < cellCount; i++) {
                if (!cellUsed[i])
                    releaseCellRecord(i);
            }
            // Sprite slots 0 to 7 are cleared and given their modes again: slots 4, 6 and 7 get
            // 100, the rest 50.
            SpriteFont.resetSlot(0);
            SpriteFont.resetSlot(1);
            SpriteFont.resetSlot(2);
            SpriteFont.resetSlot(3);
            SpriteFont.resetSlot(4);
            SpriteFont.resetSlot(5);
            SpriteFont.resetSlot(6);
            SpriteFont.resetSlot(7);
            SpriteFont.setSlotMode(0, 50);
            SpriteFont.setSlotMode(1, 50);
            SpriteFont.setSlotMode(2, 50);
            SpriteFont.setSlotMode(3, 50);
            SpriteFont.setSlotMode(4, 100);
            SpriteFont.setSlotMode(5, 50);
            SpriteFont.setSlotMode(6, 100);
            SpriteFont.setSlotMode(7, 100);
            if (exprValues[0] == 5) {
                prepareLevel();
            }
            gcPending = false;
            System.gc();
            // These five records are handled now instead of in scan order; a failure in one of
            // them is ignored and skips the rest of this block.
            try {
                processCellRecord(7);
                processCellRecord(4);
                processCellRecord(9);
                processCellRecord(12);
                processCellRecord(11);
            } catch (Exception ignored) {
            }
            updateProgress();
            return;
        }
        // Load up to four used cells per call, stopping when the resource group changes
        int firstType = -1;
        int limit = 4;
        for (int step = 0; step < limit; step++) {
            if (loadProgress < timeDivisor) {
                // The scan relies on loadProgress being below the target, which means some marked
                // record remains at or after scanIndex.
                while (!cellUsed[scanIndex])
                    scanIndex++;
                // Byte 7 is the resource group; a batch ends as soon as the group changes, so each
                // call stays within one resource.
                int type = cellData[scanIndex * 10 + 7] & 0xFF;
                if (firstType == -1)
                    firstType = type;
                if (firstType != type)
                    break;
                processCellRecord(scanIndex);
                loadProgress++;
                scanIndex++;
            } else {
                // Once every marked record is handled, steps just advance the counter.
                loadProgress++;
            }
            // Stopping two short of the target makes the last records arrive one per call: with a
            // target of 10, a call ending at 8 is followed by calls that each load one record,
            // reaching 9 and then 10.
            if (loadProgress >= timeDivisor - 2)
                break;
        }
        // When all records are done, shared helpers and resources are released and finished2
        // signals completion.
        if (loadProgress >= timeDivisor) {
            MathUtil.clearAll();
            releaseResources();
            MathUtil.bank = null;
            finished2 = true;
        }
        updateProgress();
    }

    /**
     * Marks one more record for loading during an active load and raises the target so
     * loadNextChunk waits for it; a record already marked is left alone. Sprite (type 1) and tile
     * (type 17) records with a zero control word get the word 1, which loadImageSlot reads as
     * operation 1 on every layer.
     */
    public static void loadCell(int index) {
        if (cellUsed == null)
            return;
        if (cellUsed[index])
            return;
        cellUsed[index] = true;
        timeDivisor++;
        // Reads the big-endian control word in bytes 3 to 6, the same value setCellField writes.
        if ((cellData[index * 10 + 3 + 3] & 0xFF) + ((cellData[index * 10 + 3 + 2] & 0xFF) << 8)
                + ((cellData[index * 10 + 3 + 1] & 0xFF) << 16) + ((cellData[index * 10 + 3] & 0xFF) << 24) == 0) {
            if (cellData[index * 10] == 1 || cellData[index * 10] == 17)
                setCellField(index, 1);
        }
    }

    /**
     * Maps a position in a cellTable row to a record index and marks that record; a negative
     * position means nothing to load.
     */
    private static void loadLinkedCell(int arrayIndex, int subIndex) {
        if (subIndex < 0)
            return;
        int cellIndex = cellTable[arrayIndex][subIndex];
        loadCell(cellIndex);
    }

    /**
     * Acts only when flags is 85 (loadImageSlot passes the record index here) and then returns
     * true, which makes loadImageSlot skip its own flag handling. It builds a remap block of 126
     * four-byte entries, each a little-endian source index followed by a little-endian target
     * index, starting as the identity, and installs it as block 0.
     */
    private static boolean buildTileMap(SpriteFont font, int flags) {
        if (flags == 85) {
            byte[] b = new byte[504];
            for (int i = 0; i < 126; i++) {
                b[i << 2] = (byte) i;
                b[(i << 2) + 1] = (byte) (i >> 8);
                b[(i << 2) + 2] = (byte) i;
                b[(i << 2) + 3] = (byte) (i >> 8);
            }
            int len = GameObject.levelTable.length;
            for (int i = 0; i < len; i++) {
                int[] entry = GameObject.levelTable[i];
                int srcA = entry[0];
                int srcB = entry[1];
                int dst = entry[3];
                // The layer for level table entry i comes from stageConfig row i + 7.
                int layer = GameObject.stageConfig[i + 7][0];
                // Layer 0 keeps the range in place; any other layer shifts the targets by one
                // range length per layer above 1. Example: srcA 10, srcB 4, dst 50 and layer 3
                // give dst 58, so indices 10 to 13 map to 58 to 61.
                if (layer == 0) {
                    font.setRange(0, srcA, srcA + srcB - 1, -1);
                } else {
                    dst += (layer - 1) * srcB;
                    for (int j = 0; j < srcB; j++) {
                        b[(srcA + j) << 2] = (byte) (srcA + j);
                        b[((srcA + j) << 2) + 1] = (byte) (srcA + j >> 8);
                        b[((srcA + j) << 2) + 2] = (byte) (dst + j);
                        b[((srcA + j) << 2) + 3] = (byte) (dst + j >> 8);
                    }
                    font.setRange(0, dst, dst + srcB - 1, -1);
                }
            }
            // The block is installed before the layer is cleared and the font reset.
            font.setBlock(0, b);
            font.clearLayer(0);
            font.reset();
            return true;
        }
        return false;
    }

    /**
     * Fills fontSlots[slotIndex] from resource resourceIndex when that slot is empty, or reuses
     * the existing font when resourceIndex is -1, as type 20 records do, then applies flags. When
     * the slot is filled and a real resource index is given, nothing happens; empty or missing
     * data leaves the slot empty.
     */
    private static void loadImageSlot(SpriteFont[] fontSlots, int resourceIndex, int slotIndex, int flags, int cellIndex) {
        SpriteFont font;
        if (fontSlots[slotIndex] == null || resourceIndex == -1) {
            if (fontSlots[slotIndex] == null) {
                font = new SpriteFont();
                byte[] raw = loadResourceBytes(resourceIndex);
                if (raw == null || raw.length <= 0)
                    return;
                byte[] data = raw;
                SpriteFont out = font;
                // Resources may end with this marker, preceded by the offset of a block table
                final String MAGIC = "WithModuleMapping";
                int len = data.length;
                String trailer = "";
                // Builds the trailer from as many final bytes as the marker has, each byte taken
                // as a character, so it matches only when the data ends with the marker.
                for (int i = 1; i <= MAGIC.length(); i++)
                    trailer = (char) data[len - i] + trailer;
                int mapping = 0;
                boolean hasMapping = MAGIC.equals(trailer);
                if (hasMapping) {
                    // The int just before the marker is the offset of the block table.
                    mapping = MathUtil.readInt(data, len - MAGIC.length() - 4);
                }
                out.loadFrom(data, 0);
                if (!hasMapping) {
                    // Without a mapping, block 0 is cleared and clearLayer gets -1.
                    out.setBlock(0, null);
                    out.clearLayer(-1);
                } else {
                    // The block table is a 16-bit count followed by that many blocks, each
                    // prefixed by a 16-bit length and installed as blocks 0, 1 and so on.
                    int pos = mapping;
                    int blockCount = MathUtil.readUShort(data, pos);
                    pos += 2;
                    for (int i = 0; i < blockCount; i++) {
                        int blockLen = MathUtil.readUShort(data, pos);
                        pos += 2;
                        byte[] block = new byte[blockLen];
                        System.arraycopy(data, pos, block, 0, blockLen);
                        pos += blockLen;
                        out.setBlock(i, block);
                    }
                }
                fontSlots[slotIndex] = font;
            } else {
                font = fontSlots[slotIndex];
            }
            // Bit 0x200000 fills alpha from the last layer, marks the font flushed and keeps the
            // layer loop below away from that last layer.
            boolean clearLast = (flags & 0x200000) != 0;
            if (clearLast) {
                fillAlphaFromLast(font);
                font.flushed = true;
            }
            // The low four bits choose the operation and bits 4 to 19 pick layers, layer i by bit
            // 16 << i; no layer bits, or operation 7, mean every layer. Example: 0x31 is operation
            // 1 on layers 0 and 1.
            int op = flags & 0xF;
            int layerMask = flags & 0xFFFF0;
            boolean allLayers = (layerMask == 0) | (op == 7);
            // The tile map check comes before the zero-flag check, so the record with index 85 is
            // handled there even when its flags are zero.
            boolean tileMapDone = buildTileMap(font, cellIndex);
            if (tileMapDone)
                return;
            if (flags == 0)
                return;
            int extra;
            int size;
            // Operations 1 and 7 set the full range, 2 the full layer range, 5 the same with
            // flipping, 3 the full range with flipping; each chosen layer is then finished.
            if (op == 1 | op == 5 | op == 2 | op == 3 | op == 7) {
                size = font.layerCount;
                for (int i = 0; i < size; i++) {
                    if (clearLast && i == size - 1)
                        continue;
                    if (allLayers || (layerMask & 16 << i) != 0) {
                        if (op == 1 || op == 7)
                            font.setRange(i, 0, -1, -1);
                        if (op == 5) {
                            font.setFlip(true);
                            font.setLayerRange(i, 0, -1);
                        }
                        if (op == 2)
                            font.setLayerRange(i, 0, -1);
                        if (op == 3) {
                            font.setFlip(true);
                            font.setRange(i, 0, -1, -1);
                        }
                        font.finishLayer(i);
                    }
                }
            }
            // Operation 4 stops here, leaving the font without a reset.
            if (op == 4)
                return;
            // Operations 8 to 15 select styles 0 to 7 and set bit 0x100000, which skips the reset
            // below.
            if (op == 8 || op == 9 || op == 10 || op == 11 || op == 12 || op == 13 || op == 14 || op == 15) {
                font.setStyle(op - 8);
                flags |= 0x100000;
            }
            // Operations 6 and 7 keep layerMaps across the reset; every other case resets fully.
            if ((flags & 0x100000) == 0) {
                if ((extra = op != 6 && op != 7 ? 0 : 1) != 0) {
                    int[][] saved = font.layerMaps;
                    font.reset();
                    font.layerMaps = saved;
                } else {
                    font.reset();
                }
            }
        }
    }

    /**
     * Writes value big-endian into bytes 3 to 6 of a record, the control word read back by
     * loadCell and processCellRecord.
     */
    public static void setCellField(int cellIndex, int value) {
        cellData[cellIndex * 10 + 3 + 3] = (byte) value;
        cellData[cellIndex * 10 + 3 + 2] = (byte) (value >> 8);
        cellData[cellIndex * 10 + 3 + 1] = (byte) (value >> 16);
        cellData[cellIndex * 10 + 3] = (byte) (value >>> 24);
    }

    /**
     * Loads whatever one record describes, chosen by its type byte; most types return early when
     * their target is already filled, so a record can be processed more than once. A resource
     * group other than 255 selects the resource named by a slash and the group number first, while
     * 255 keeps the current one.
     */
    private static void processCellRecord(int index) {
        int base = index * 10;
        byte type = cellData[base];
        int slotIdx = cellData[base + 1] & 0xFF;
        int resFlag = cellData[base + 7] & 0xFF;
        int resIdx = (cellData[base + 8] & 0xFF) << 8
                | (cellData[base + 8 + 1] & 0xFF);
        int controlFlags = (cellData[base + 3 + 3] & 0xFF)
                + ((cellData[base + 3 + 2] & 0xFF) << 8)
                + ((cellData[base + 3 + 1] & 0xFF) << 16)
                + ((cellData[base + 3] & 0xFF) << 24);
        // A byte 2 value of 2 marks a record that is never loaded here.
        if (cellData[base + 2] == 2)
            return;
        String resName = "/" + resFlag;
        switch (type) {
            case 0:
                // Type 0 shares codes with SpriteFont and allocates its tile map.
                SpriteFont.codes = codes;
                SpriteFont.tileMap = new int[109200];
                break;

            case 1:
                if (sprites == null)
                    sprites = new SpriteFont[131];
                if (sprites[slotIdx] != null)
                    return;
                if (resFlag != 255)
                    selectResource(resName);
                loadImageSlot(sprites, resIdx, slotIdx, controlFlags, index);
                break;

            case 2:
                if (fonts == null)
                    fonts = new SpriteFont[3];
                if (fonts[slotIdx] != null)
                    return;
                if (resFlag != 255)
                    selectResource(resName);
                loadImageSlot(fonts, resIdx, slotIdx, controlFlags, index);
                loadTexture(fonts[slotIdx], slotIdx);
                // The palette comes from whatever paletteData holds now, so the type 18 record
                // must be processed earlier for the font to get it.
                fonts[slotIdx].applyPalette(paletteData);
                break;

            case 3:
                if (animFrames[slotIdx] != null)
                    return;
                if (resFlag != 255)
                    selectResource(resName);
                loadAnimation(resIdx, slotIdx);
                break;

            case 4:
                if (isTableLoaded(resIdx))
                    return;
                if (resFlag != 255)
                    selectResource(resName);
                try {
                    loadStrings(resName, resIdx);
                } catch (Exception ignored) {
                }
                break;

            case 5:
                if (musicReady)
                    return;
                if (resFlag != 255)
                    selectResource(resName);
                selectResource(resName);
                // Object 0 becomes the sine table; musicReady keeps this block from running twice.
                sineTable = (int[]) loadObject(0);
                loadObject(1);
                releaseResources();
                arcAngle(0, 1);
                musicReady = true;
                break;

            case 6:
                if (resFlag != 255)
                    selectResource(resName);
                // The script bytes stay in currentScript after loadScript.
                currentScript = loadResourceBytes(resIdx);
                loadScript(currentScript);
                break;

            case 8:
                if (screenReady)
                    return;
                screenReady = true;
                if (resFlag != 255)
                    selectResource(resName);
                // Three layers are built from resource entries 0 to 7, with tiles from tileSlots
                // chosen through spriteIds3 and levelIds by selectedItem2, plus slot 7, so those
                // tile records must be loaded first. releaseCellRecord clears the same layers 1, 3
                // and 0.
                Display2.setup(screenWidth, screenHeight, 20, 20);
                Display2.addLayer(1, loadResourceBytes(0), loadResourceBytes(1), null,
                        tileSlots[spriteIds3[selectedItem2]], 1, 16, 2, 2, true);
                Display2.addLayer(3, loadResourceBytes(3), loadResourceBytes(4), null,
                        tileSlots[7], false, 16, 2, 2);
                Display2.addLayer(0, loadResourceBytes(5), loadResourceBytes(6), loadResourceBytes(7),
                        tileSlots[levelIds[selectedItem2]], 1, 16, 1, 1, true);
                break;

            case 12:
                if (resFlag != 255)
                    selectResource(resName);
                loadScripts(loadResourceBytes(resIdx));
                break;

            case 16:
                // Scan each level's records: tag 228 holds the level header values,
                // tag 203 entries are counted by their sub-type
                String sdbName = "/45";
                // Level records come from resource /45, one entry per level for 26 levels.
                selectResource(sdbName);
                levelData2 = null;
                levelData2 = new int[26][];
                try {
                    for (int k = 0; k < 26; k++) {
                        byte[] b2 = loadResourceBytes(k + 0);
                        levelData2[k] = new int[24];
                        for (int j = 0; j < b2.length; ) {
                            int pos = j;
                            int tag0;
                            // Tag 228: twenty short-sized values are read and one slot skipped, 42
                            // bytes after a 7-byte header, so the next record starts 49 bytes on;
                            // counters 8 and 19 are reset here.
                            if ((tag0 = (b2[pos] & 0xFF)) == 228) {
                                pos = j + 7;
                                levelData2[k][0] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][1] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][2] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][3] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][4] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][5] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][6] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][7] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][8] = 0;
                                levelData2[k][19] = 0;
                                pos += 2;
                                levelData2[k][9] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][10] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][11] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][12] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][13] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][14] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][15] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][18] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][20] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][21] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][22] = readShort(b2, pos);
                                pos += 2;
                                levelData2[k][23] = readShort(b2, pos);
                                pos += 2;
                                // When value 15 is 1, values 16 and 17 come from the header at
                                // offsets 3 and 5.
                                if (levelData2[k][15] == 1) {
                                    levelData2[k][16] = readShort(b2, j + 3);
                                    levelData2[k][17] = readShort(b2, j + 5);
                                }
                                // When value 0 is 2, value 4 becomes value 3 plus 10, so a value 3
                                // of 40 gives 50.
                                if (levelData2[k][0] == 2) {
                                    levelData2[k][4] = levelData2[k][3];
                                    levelData2[k][4] += 10;
                                }
                                j = pos;
                            } else if (tag0 == 234) {
                                pos = j + 7 + measureBlock(b2, j + 7);
                                j = pos;
                            } else if (tag0 == 203) {
                                pos = j + 7 + getItemWidth(tag0) - 1;
                                short sub = (short) (b2[pos] & 0xFF);
                                pos = pos + 1;
                                j = pos;
                                if (sub == 0) {
                                    levelData2[k][8]++;
                                } else if (sub == 3) {
                                    levelData2[k][19]++;
                                }
                            } else {
                                // Other tags have a fixed body length given by getItemWidth.
                                j += 7 + getItemWidth(tag0);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // An exception ends parsing; levels not yet reached keep null rows.
                    ex.printStackTrace();
                }
                releaseResources();
                System.gc();
                break;

            case 17:
                if (tileSlots == null)
                    tileSlots = new SpriteFont[13];
                if (resFlag != 255)
                    selectResource(resName);
                // The resource is selected before this duplicate check, so a filled slot still
                // changes the current resource.
                if (tileSlots[slotIdx] != null)
                    return;
                loadImageSlot(tileSlots, resIdx, slotIdx, controlFlags, index);
                break;

            case 18:
                if (paletteData != null)
                    return;
                if (resFlag != 255)
                    selectResource(resName);
                paletteData = (short[]) loadObject(resIdx);
                break;

            case 20:
                // Re-apply this record's flags to the slot of the record it refers to
                int[] entry = new int[5];
                int entryBase = resIdx * 10;
                entry[0] = cellData[entryBase];
                entry[1] = cellData[entryBase + 1] & 0xFF;
                entry[2] = cellData[entryBase + 7] & 0xFF;
                entry[3] = (cellData[entryBase + 8] & 0xFF) << 8
                        | (cellData[entryBase + 8 + 1] & 0xFF);
                entry[4] = (cellData[entryBase + 3 + 3] & 0xFF)
                        + ((cellData[entryBase + 3 + 2] & 0xFF) << 8)
                        + ((cellData[entryBase + 3 + 1] & 0xFF) << 16)
                        + ((cellData[entryBase + 3] & 0xFF) << 24);
                // Only sprite (type 1) and tile (type 17) targets are handled. Passing -1 as the
                // resource reuses the existing font, and this record's own index is what
                // buildTileMap sees.
                switch (entry[0]) {
                    case 1:
                        loadImageSlot(sprites, -1, entry[1], controlFlags, index);
                        break;
                }
                switch (entry[0]) {
                    case 17:
                        loadImageSlot(tileSlots, -1, entry[1], controlFlags, index);
                        break;
                }
                break;

            case 21:
                // Any existing audio for this record is stopped and removed first.
                releaseCellRecord(index);
                if (Display2.isLoaded(slotIdx))
                    return;
                if (resFlag != 255)
                    selectResource(resName);
                if (slotFlags == null)
                    slotFlags = new int[35];
                byte[] audio = loadResourceBytes(resIdx);
                Display2.load(audio, lastByte, slotIdx, false);
                // slotFlags is indexed by the resource index, not the slot, and holds 35 entries,
                // the same count type 23 passes to Display2.open.
                slotFlags[resIdx] = controlFlags;
                // Records 48 to 52 set nextScreen to 1 to 5; record 50 gives 3.
                if (index >= 48 && index <= 52)
                    nextScreen = index + 1 - 48;
                break;

            case 22:
                loadTrail();
                // A paused game gets its bonus record, 157 plus bonusOffset, processed here
                // directly, since loadNextChunk only marks it when not paused.
                if (paused) {
                    paused = false;
                    processCellRecord(157 + bonusOffset);
                }
                break;

            case 23:
                // Runs once, guarded by musicBlobs.
                if (musicBlobs != null)
                    return;
                if (resFlag != 255)
                    selectResource(resName);
                loadStringTable("/0");
                Display2.open(35);
                break;

            // Types 24 and 25, and types without a case, do nothing.
            case 24:
            case 25:
                break;
        }
    }

    /**
     * Frees what processCellRecord loaded for the record's type; types with no case here keep
     * their data. For type 4, the big-endian value in bytes 8 and 9 names the table to release.
     */
    private static void releaseCellRecord(int index) {
        int base = index * 10;
        byte type = cellData[base];
        int slotIdx = cellData[base + 1] & 0xFF;
        int cacheSlot = (cellData[base + 8] & 0xFF) << 8
                | (cellData[base + 8 + 1] & 0xFF);
        switch (type) {
            case 1:
                // This case expects the sprites array to exist already, while type 17 checks for
                // null.
                sprites[slotIdx] = null;
                break;
            case 17:
                if (tileSlots == null)
                    return;
                tileSlots[slotIdx] = null;
                break;
            case 18:
                paletteData = null;
                break;
            case 2:
                fonts[slotIdx] = null;
                break;
            case 4:
                releaseTable(cacheSlot);
                break;
            case 6:
                GameObject.reset();
                GameObject.clearAllLayers();
                break;
            case 8:
                screenReady = false;
                // Clears the same three layers type 8 adds.
                Display2.clear(1);
                Display2.clear(3);
                Display2.clear(0);
                break;
            case 21:
                try {
                    if (Display2.isLoaded(slotIdx)) {
                        try {
                            // Player 0 is stopped if it is playing before the slot is removed;
                            // failures here are caught, so release goes on.
                            if (Display2.isPlaying(0))
                                Display2.stop(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Display2.remove(slotIdx);
                    }
                } catch (Exception ignored) {
                }
                break;
        }
    }

}
