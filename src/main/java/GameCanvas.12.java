/*
 * Turns level script bytes into game objects and loads the resources a stage needs. Each script
 * record starts with a 7-byte header: an opcode byte and three shorts. loadScript decodes each
 * record's opcode-specific fields into an int array and passes it to GameObject.create, then sizes
 * the level from the layer dimensions and resets the menu and save flags. prepareLevel works out
 * the stage number from the selection, loads that stage's linked cells and script bytes into
 * currentScript, and walks the records only to load the cells they reference. Most state is static
 * and shared with GameObject through currentLevel, player and titleScreen.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Canvas subclass whose game state is held in static fields rather than per instance.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {

    private static GameCanvas instance;
    public static int currentLevel;
    private static int frameTick;
    private static int[] stateTable;
    private static int[] valueTable;
    static int selectedItem2;
    static int[] levelIds;
    private static int[] spriteIds3;
    private static int cursorCol;
    private static short[] shortTable;
    private static int pageIndex2;
    private static short[] shortValues;
    private static int[][] levelData2;
    private static boolean hasSave;
    private static boolean hasKeyRequest;
    private static boolean hasBonus;
    private static boolean inMenu;
    private static byte[][] byteBlocks;
    /**
     * Script bytes for the current stage, filled by prepareLevel from the resource selected there.
     */
    private static byte[] currentScript;
    /**
     * Set only when loadScript meets an opcode 232 record.
     */
    static GameObject player;
    static GameObject titleScreen;
    /**
     * Random value picked on the previous prepareLevel call, so the next pick can differ from it.
     */
    private static int lastChoice;
    /**
     * Smaller of the widths of layers 1 and 3, worked out at the end of loadScript; levelHeight
     * does the same with the heights.
     */
    private static int levelWidth;
    private static int levelHeight;
    private static long[] longValues;
    private static int[] flags;

    /**
     * Reads records until pos reaches data.length, so each case must advance pos by exactly its
     * record's size or every later record is misread. A failing create is caught per record and
     * parsing goes on, but a fault while decoding ends the loop through the outer catch. The layer
     * sizing and flag resets below still run either way.
     */
    private static void loadScript(byte[] data) {
        try {
            // Zero-filled arguments shared by the fixed object types created before and after the
            // records.
            int[] initInfo = new int[5];

            titleScreen = GameObject.create(13, initInfo);
            // Set right after the title screen object (type 13) is created, before the type 20 and
            // 21 objects.
            flags[3] = 1;
            GameObject.create(20, initInfo);
            GameObject.create(21, initInfo);

            int pos = 0;
            while (pos < data.length) {
                int opcode = data[pos] & 255;
                int argSize;
                // Special case: opcode 0xEA (234) has variable size
                if (opcode == 234) {
                    // The list count sits just past the 7-byte header. The argument size is
                    // getItemHeight(234) plus the amount by which this count differs from
                    // getItemWidth(234). For example, height 10, width 8 and count 12 give argSize
                    // 14.
                    int initialScanPos = pos + 7;
                    int listCount = readSize(data, initialScanPos);
                    int requiredSize = getItemHeight(opcode);
                    int defaultSize = getItemWidth(opcode);
                    int sizeValue = requiredSize + (listCount - defaultSize);
                    argSize = sizeValue;
                } else {
                    argSize = getItemHeight(opcode);
                }

                // The four extra slots hold the header: the opcode in args[0] and the three shorts
                // in args[1..3].
                int[] args = new int[argSize + 4];

                switch (opcode) {
                    // Unlike the other cases, the bytes stored in args[4] and args[9] here are not
                    // masked with 255, so they keep the sign of the Java byte.
                    case 201:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++];
                        args[5] = readShort(data, pos);
                        pos += 2;
                        args[6] = readShort(data, pos);
                        pos += 2;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        args[8] = readShort(data, pos);
                        pos += 2;
                        args[9] = data[pos++];
                        args[10] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 202:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = readShort(data, pos);
                        pos += 2;
                        args[6] = readShort(data, pos);
                        pos += 2;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        args[8] = readShort(data, pos);
                        pos += 2;
                        int flag = data[pos++] & 255;
                        args[9] = flag;
                        int countUnits = readShort(data, pos);
                        pos += 2;
                        // The short is scaled by 1000, so a stored 3 becomes 3000.
                        args[10] = countUnits * 1000;
                        break;
                    case 203:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = readShort(data, pos);
                        pos += 2;
                        args[6] = readShort(data, pos);
                        pos += 2;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        args[8] = readShort(data, pos);
                        pos += 2;
                        args[9] = data[pos++] & 255;
                        break;
                    case 204:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = readShort(data, pos);
                        pos += 2;
                        args[6] = readShort(data, pos);
                        pos += 2;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        args[8] = readShort(data, pos);
                        pos += 2;
                        args[9] = data[pos++] & 255;
                        args[10] = readShort(data, pos);
                        pos += 2;
                        args[11] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 205:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        args[6] = data[pos++] & 255;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        args[8] = readShort(data, pos);
                        pos += 2;
                        args[9] = readShort(data, pos);
                        pos += 2;
                        args[10] = readShort(data, pos);
                        pos += 2;
                        args[11] = readShort(data, pos);
                        pos += 2;
                        args[12] = readShort(data, pos);
                        pos += 2;
                        int framesVal = readShort(data, pos);
                        pos += 2;
                        // Shifted left 8 and divided by 20, so a stored 40 becomes 10240 / 20 =
                        // 512.
                        args[13] = (framesVal << 8) / 20;
                        break;
                    case 207:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = readShort(data, pos);
                        pos += 2;
                        args[6] = readShort(data, pos);
                        pos += 2;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        args[8] = readShort(data, pos);
                        pos += 2;
                        args[9] = data[pos++] & 255;
                        int flagValue = data[pos++] & 255;
                        args[10] = flagValue;
                        // When the last byte is 1, the record's first header short becomes
                        // GameObject.currentLevel and lastLevelId.
                        if (args[10] == 1) {
                            GameObject.currentLevel = args[1];
                            GameObject.lastLevelId = args[1];
                        }
                        break;
                    case 209:
                        pos = readOperands(data, pos, args);
                        args[4] = readShort(data, pos);
                        pos += 2;
                        args[5] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 210:
                        pos = readOperands(data, pos, args);
                        args[4] = readShort(data, pos);
                        pos += 2;
                        args[5] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 225:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = readShort(data, pos);
                        pos += 2;
                        args[6] = readShort(data, pos);
                        pos += 2;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        args[8] = readShort(data, pos);
                        pos += 2;
                        args[9] = data[pos++] & 255;
                        break;
                    // The first byte after the header goes to args[6] and the next two to args[4]
                    // and args[5]. prepareLevel reads that second byte as the record's cell id.
                    case 230:
                        pos = readOperands(data, pos, args);
                        args[6] = data[pos++] & 255;
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        break;
                    // Only the header is decoded; the body of getItemWidth(232) bytes is skipped,
                    // so the player object gets args[4] onward as zeros.
                    case 232:
                        pos = readOperands(data, pos, args);
                        pos += getItemWidth(232);
                        break;
                    case 233:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        args[6] = data[pos++] & 255;
                        args[7] = data[pos++] & 255;
                        args[8] = data[pos++] & 255;
                        args[9] = readShort(data, pos);
                        pos += 2;
                        args[10] = readShort(data, pos);
                        pos += 2;
                        args[11] = data[pos++] & 255;
                        args[12] = readShort(data, pos);
                        pos += 2;
                        args[13] = readShort(data, pos);
                        pos += 2;
                        args[14] = readShort(data, pos);
                        pos += 2;
                        int countUnits2 = readShort(data, pos);
                        pos += 2;
                        args[15] = countUnits2 * 1000;
                        break;
                    case 234:
                        pos = readOperands(data, pos, args);
                        args[4] = readShort(data, pos);
                        pos += 2;
                        args[5] = readShort(data, pos);
                        pos += 2;
                        args[6] = readShort(data, pos);
                        pos += 2;
                        // args[10] is the number of sub-entries packed from args[11] onward.
                        args[7] = data[pos++] & 255;
                        args[8] = data[pos++] & 255;
                        args[9] = data[pos++] & 255;
                        args[10] = data[pos++] & 255;
                        // Each sub-entry is an opcode followed by getScriptArgSize(subOpcode)
                        // bytes, copied one after another. For example, two entries, A taking one
                        // byte and B taking none, fill args[11]=A, args[12]=A's byte and
                        // args[13]=B. The total must fit the argSize worked out from the list
                        // count above.
                        int p = 1;
                        for (int i = 0; i < args[10]; i++) {
                            int subOpcode = data[pos++] & 255;
                            args[p + 10] = subOpcode;
                            p++;
                            for (int j = 0; j < getScriptArgSize(subOpcode); j++) {
                                args[p + 10] = data[pos++] & 255;
                                p++;
                            }
                        }
                        break;
                    case 235:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        args[6] = readShort(data, pos);
                        pos += 2;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        args[8] = readShort(data, pos);
                        pos += 2;
                        args[9] = readShort(data, pos);
                        pos += 2;
                        args[10] = readShort(data, pos);
                        pos += 2;
                        args[11] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 236:
                        pos = readOperands(data, pos, args);
                        args[4] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 237:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        args[6] = readShort(data, pos);
                        pos += 2;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        args[8] = readShort(data, pos);
                        pos += 2;
                        args[9] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 238:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        args[6] = data[pos++] & 255;
                        break;
                    case 239:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        args[6] = readShort(data, pos);
                        pos += 2;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        args[8] = readShort(data, pos);
                        pos += 2;
                        args[9] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 240:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        args[6] = data[pos++] & 255;
                        int unit1 = readShort(data, pos);
                        pos += 2;
                        args[7] = unit1;
                        int unit2 = readShort(data, pos);
                        pos += 2;
                        args[8] = unit2;
                        int unit3 = readShort(data, pos);
                        pos += 2;
                        args[9] = unit3;
                        int unit4 = readShort(data, pos);
                        pos += 2;
                        args[10] = unit4;
                        int unit5 = readShort(data, pos);
                        pos += 2;
                        // Like args[12], this field is scaled by 1000 on read.
                        args[11] = unit5 * 1000;
                        int unit6 = readShort(data, pos);
                        pos += 2;
                        args[12] = unit6 * 1000;
                        args[13] = data[pos++] & 255;
                        args[14] = data[pos++] & 255;
                        break;
                    case 241:
                        pos = readOperands(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        args[6] = data[pos++] & 255;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        break;
                    default:
                        // Unknown opcodes are skipped as header plus getItemWidth bytes, but are
                        // still passed to create with all-zero args.
                        pos += 7 + getItemWidth(opcode);
                        break;
                }

                try {
                    if (opcode == 232) {
                        // Only the 232 object is kept in a field; every other created object is
                        // dropped here.
                        player = GameObject.create(232, args);
                    } else {
                        GameObject.create(opcode, args);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Post-parse initialization
            GameObject.create(16, initInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after all records are created, and before the layer sizes are read below.
        GameObject.initAllLayers(1);

        int bgStartX = Display2.layerWidth(1);
        int bgEndX = Display2.layerWidth(3);
        int bgStartY = Display2.layerHeight(1);
        int bgEndY = Display2.layerHeight(3);

        levelWidth = bgEndX < bgStartX ? bgEndX : bgStartX;
        levelHeight = bgEndY < bgStartY ? bgEndY : bgStartY;

        // Each load clears the save and key-request flags and enters the menu state.
        hasSave = false;
        hasKeyRequest = false;
        inMenu = true;
        // hasSave becomes true only outside bonus play, and only when slot 18 of the current
        // level's data is not -1.
        if (!hasBonus && levelData2[currentLevel][18] != -1) {
            hasSave = true;
        }
        GameObject.animationSpeed = false;
    }

    /**
     * Loads cells in this order: the selection's two category-17 cells, the stage's 8, 6 and 12
     * cells, then a random 21 cell. After GameObject.setupStage it loads the stage script and
     * scans it for per-record cells. Any exception stops the sequence part way, prints, and
     * returns.
     */
    private static void prepareLevel() {
        try {
            // Five columns per row, so selectedItem2 = 2 with cursorCol = 3 gives stage 13.
            int stageId = (selectedItem2 * 5) + cursorCol;
            if (currentLevel != 25) {
                loadLinkedCell(17, levelIds[selectedItem2]);
                loadLinkedCell(17, spriteIds3[selectedItem2]);
            } else {
                stageId = currentLevel;
                loadLinkedCell(17, 8);
                loadLinkedCell(17, 4);
            }

            // Eight cells per stage in this group, so stage 13 loads cell 104.
            loadLinkedCell(8, 0+(stageId << 3));
            loadLinkedCell(6, stageId);

            loadLinkedCell(12, 0+stageId);

            GameObject.setupStage();

            // Pick a value in 0..4 that differs from the previous one
            int arrowSpr = MathUtil.random(0, 4);
            if (lastChoice == arrowSpr) {
                // Wraps within 0..4, so a repeated 4 becomes 0. The cell loaded is then 1..5.
                arrowSpr = (arrowSpr + 1) % 5;
            }
            loadLinkedCell(21, arrowSpr + 1);
            lastChoice = arrowSpr;

            String scrFile = "/45";
            selectResource(scrFile);
            // Loads entry stageId from the resource just selected, so selectResource must come
            // first.
            currentScript = loadResourceBytes(0+stageId);

            int p = 0;
            // Runs the same record layout as loadScript but decodes nothing. It only steps over
            // each record to find the cell it names.
            while (p < currentScript.length) {
                int opc = currentScript[p++] & 255;
                // Skips the three header shorts, so p now points at the first byte after the
                // header.
                p += 6;

                if (opc == 230) {
                    // Opcode 230 keeps its cell id in the second byte after the header, the one
                    // loadScript stores in args[4].
                    loadLinkedCell(1, currentScript[p + 1]);
                } else if (opc == 203 || opc == 204 || opc == 207 || opc == 202
                        || opc == 233 ||
                        opc == 205 || opc == 235 || opc == 237 || opc == 238 ||
                        opc == 239 || opc == 240 || opc == 241 || opc == 201) {
                    // For these opcodes the first byte after the header is the cell id, the value
                    // loadScript puts in args[4].
                    loadLinkedCell(1, currentScript[p]);
                }

                if (opc == 234) {
                    // Variable-length records are stepped over by the size read at the same offset
                    // loadScript uses (header start + 7).
                    p += readSize(currentScript, p);
                } else {
                    p += getItemWidth(opc);
                }
            }

            // Runs only after the whole script has been scanned, so every referenced cell is
            // loaded before the resources are released.
            releaseResources();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads the opcode byte and three shorts into out[0..3]; returns the offset after them.
    private static int readOperands(byte[] src, int off, int[] out) {
        // The opcode is masked to 0..255, matching how the callers read it.
        out[0] = src[off] & 255;
        off++;
        out[1] = readShort(src, off);
        off += 2;
        out[2] = readShort(src, off);
        off += 2;
        out[3] = readShort(src, off);
        off += 2;
        // Always returns off + 7, the header size that prepareLevel skips and that the default
        // case adds to the body width.
        return off;
    }

}
