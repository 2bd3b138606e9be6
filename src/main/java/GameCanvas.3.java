/*
 * Sets up levels and does the bookkeeping between levels, and also draws a few menu panels and
 * toggle icons. A row/column selection becomes a level id. loadLevel then reads that level's
 * parameter row, and initLevelState builds the stage configuration and summed stats from the
 * chosen cell values of the current row. startLevel either zeroes every counter for a fresh start
 * or restores the values kept by saveSnapshot, then resets level objects and places the camera.
 * finishStage adds pending item values to the score and decides pass or fail. All state lives in
 * shared static fields, so loadLevel must run before initLevelState and startLevel, which read
 * currentLevel, levelMode and deadline.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {

    /**
     * Panel states used by animateMenuPanel. Fade-in counts panelStep up to 10 and then holds at
     * FADE_IN_DONE; fade-out counts down to 0 and ends at NONE, which stops drawing.
     */
    private static final int MENU_NONE = -1;
    private static final int MENU_FADE_IN = 0;
    private static final int MENU_FADE_IN_DONE = 1;
    private static final int MENU_FADE_OUT = 2;

    /**
     * Indices into animFrames for the options toggle tiles and the menu panel.
     */
    private static final int ANIM_TOGGLE_TILES = 19;
    private static final int ANIM_2D = 29;
    /**
     * drawSpriteSet adds the row index to this base to pick the sprite set.
     */
    private static final int ANIM_SPRITE_SET_BASE = 67;

    /**
     * Written into exprValues[0] by showStatus; initLevelState writes 5 there instead.
     */
    private static final int STATUS_EXIT_PROMPT = 4;

    /**
     * Number of bar segments in drawBar and number of cell slots per row copied by drawSpriteSet.
     */
    private static final int SEGMENT_LENGTH = 5;

    static GloftMOTR gameMidlet;
    private static GameCanvas instance;
    public static boolean soundOn;
    private static int status;
    private static boolean active;
    private static int strIndex;
    private static boolean isPaused;
    private static long elapsedMillis;
    private static boolean exitRequested;
    private static boolean hasTransientState;
    static int screenId;
    private static int count;
    private static boolean showTransient;
    private static boolean blinkOn;
    public static int currentLevel;
    private static boolean freshStart;
    private static boolean locked;
    private static boolean ready;
    private static boolean vibrationEnabled;
    private static boolean tilesShifted;
    private static short[] shortTable;
    private static int keyCount;
    private static int[][] baseScores;
    /**
     * Indexed [slot][chosen value][stat]; initLevelState adds one entry per slot to the row's base
     * scores.
     */
    private static byte[][][] partStats;
    private static int[] stats;
    private static int panelStep;
    private static int menuState;
    private static String label;
    private static int baseScore;
    /**
     * Five chosen cell values for drawSpriteSet; on screen 10 they are not refreshed, so whatever
     * was stored last is drawn.
     */
    private static byte[] pageData;
    private static int cursor;
    private static int[] offsets;
    private static int itemCount;
    private static int damageTaken;
    private static int[] valueTable;
    static int selectedRow;
    private static int selectedCol;
    private static int menuIndex;
    private static long elapsedTime;
    private static int retryCount;
    private static long deadline;
    private static long timeLeft;
    static long lastTick;
    private static long pausedTime;
    private static long savedPausedTime;
    static int lives;
    static int bombs;
    private static int coins;
    private static int keys;
    private static int gems;
    private static int tokens;
    private static int score;
    private static int displayedScore;
    private static int tickCount;
    /**
     * Values kept by saveSnapshot and restored by startLevel when a level is retried instead of
     * started fresh.
     */
    private static int savedLives;
    private static int savedBombs;
    private static int savedCoins;
    private static int savedKeys;
    private static int savedGems;
    private static int savedTokens;
    private static int savedScore;
    /**
     * One parameter row per level. Column 0 is the mode. Column 4 is the deadline in seconds for
     * mode 2 or the target score for mode 3. Column 7 is the total score needed to unlock, and
     * columns 15 to 17 control camera placement.
     */
    private static int[][] levelTable;
    public static int[] levelParams;
    private static int levelMode;
    private static int gameMode;
    private static int bonusTimer;
    public static boolean debugMode;
    private static short defaultBank;
    private static int gaugeCurrent;
    private static int gaugeTarget;
    private static int gaugeMin;
    private static String currentPath;
    private static byte[] byteRegisters;
    public static boolean fullScreen;
    private static boolean bossSpawned;
    private static String labelText;
    private static boolean hasBonus;
    private static boolean finalLevel;
    public static int[] codes;
    public static SpriteFont[] sprites;
    private static int[] exprValues;
    private static byte[] currentScript;
    static GameObject player;
    private static byte[] levelFlags;
    private static int totalScore;
    /**
     * Indexed [row][slot][...]; entry 1 of each slot holds the value chosen for that slot.
     */
    private static byte[][][] cellBits;
    private static int rowBits;
    private static byte[][] progressFlags;
    private static int bonusOffset;
    private static int lastLevel;
    private static int restartAttempts;
    private static String message;
    private static boolean flagW;
    private static boolean flagX;
    private static String[] notices;
    private static int[] itemCounts;
    private static byte[] itemStates;
    private static byte[] itemTypes;
    private static int[] itemValues;
    private static int pendingItemCount;
    private static short[][][] animFrames;
    /**
     * Scratch frame that animateMenuPanel fills with loadFrameToTemp and edits before running it.
     */
    private static short[] drawParams;
    private static int[] cameraTarget;
    public static Graphics graphics = null;

    /**
     * The level id is row * 5 + col; for example, row 2 and column 3 give level 13.
     */
    private static void reloadCurrentLevel() {
        loadLevel(currentLevel = 0 + selectedRow * 5 + selectedCol);
    }

    private static void loadLevel(int id) {
        currentLevel = id;
        levelParams = levelTable[currentLevel];
        levelMode = gameMode = levelParams[0];
        // Default deadline, replaced only in mode 2 by column 4 seconds times 1000; for example,
        // 90 becomes 90000.
        deadline = 5999000L;
        if (levelMode == 2) {
            deadline = levelParams[4] * 1000L;
        }
        // The text id moves with the mode, so mode 1 reads 1029 and mode 2 reads 1030.
        labelText = getText(1029 + gameMode - 1);
        // Level 25 also resets the grid selection to the first cell.
        if (currentLevel == 25) {
            selectedRow = 0;
            selectedCol = 0;
        }
    }

    private static void enterLevel(int levelId) {
        loadLevel(levelId);
        initLevelState();
    }

    private static void initLevelState() {
        if (currentLevel == 25) {
            finalLevel = true;
        }
        hasBonus = false;
        switch (currentLevel) {
            case 1:
            case 2:
                // Only levels 1 and 2 can carry a bonus, and only when their level flag is not
                // negative.
                if (levelFlags[currentLevel] >= 0) {
                    hasBonus = true;
                }
                break;
            default:
                break;
        }
        // Each slot of the current row stores its chosen value at index 1, and the stage
        // configuration entries below copy those values.
        final byte[][] cellRow = cellBits[rowBits];
        GameObject.stageConfig[7][0] = progressFlags[0][1];
        GameObject.stageConfig[8][0] = progressFlags[1][1];
        GameObject.stageConfig[9][0] = progressFlags[2][1];
        GameObject.stageConfig[10][0] = progressFlags[3][1];
        GameObject.stageConfig[11][0] = progressFlags[4][1];
        GameObject.stageConfig[1][0] = rowBits;
        GameObject.stageConfig[1][1] = cellRow[1][1];
        GameObject.stageConfig[4][0] = cellRow[3][1];
        // 0x27 marks rows 0, 1, 2 and 5; every other row gets the extra offset
        if ((0x27 & 1 << rowBits) == 0) {
            GameObject.stageConfig[4][0] += 4;
        }
        // -1 means no entry. A positive slot 2 value b gives rowBits * 3 + b - 1; for example, row
        // 2 with b = 1 gives 6.
        GameObject.stageConfig[5][0] = -1;
        final byte b = cellRow[2][1];
        if (b > 0) {
            GameObject.stageConfig[5][0] = rowBits * 3 + b - 1;
        }
        GameObject.stageConfig[6][0] = cellRow[0][1];
        // Only the first four stats are summed; index 4 stays zero.
        final int[] tmp = new int[5];
        for (int idx = 0; idx < 4; idx++) {
            tmp[idx] = baseScores[rowBits][idx];
            for (int j = 0; j < 5; j++) {
                // Each stat is the row's base score plus, for each of the five slots, that slot's
                // contribution for its chosen value.
                tmp[idx] += partStats[j][cellBits[rowBits][j][1]][idx];
            }
        }
        stats = tmp;
        clearExprValues();
        exprValues[0] = 5;
        exprValues[1] = currentLevel;
        exprValues[3] = 0x1f;
        setScreen(0);
        setCellLevel(-1);
        // Level 25 gives 5 here, which falls outside 0..4 and so resets to 0.
        bonusOffset = currentLevel / 5;
        if (bonusOffset < 0 || bonusOffset > 4) {
            bonusOffset = 0;
        }
        // Level 25 is never recorded as lastLevel and never triggers a save.
        if (currentLevel != 25) {
            lastLevel = currentLevel;
            saveProgress(false);
        }
        itemCount = 0;
    }

    public static void finishStage() {
        if (pendingItemCount != 0) {
            for (int idx = 0; idx < pendingItemCount; idx++) {
                // Items in state 2 add nothing. Type 1 adds value times count when the count is
                // positive, otherwise the value once; for example, value 50 with count 3 adds 150.
                // Type 2 always adds the value once.
                if (itemStates[idx] == 2) {
                    continue;
                }
                switch (itemTypes[idx]) {
                    case 1:
                        if (itemCounts[idx] > 0) {
                            score += itemValues[idx] * itemCounts[idx];
                        } else {
                            score += itemValues[idx];
                        }
                        break;
                    case 2:
                        score += itemValues[idx];
                        break;
                    default:
                        break;
                }
            }
            pendingItemCount = 0;
            // The 9999 cap applies only when pending items were cashed in here.
            score = Math.min(9999, score);
        }
        boolean passed = true;
        switch (gameMode) {
            case 3:
                // Mode 3 passes only when the score reaches the target in column 4; every other
                // mode always passes.
                passed = (score >= levelParams[4]);
                break;
            default:
                break;
        }
        beginResult(passed);
    }

    private static void showStatus(int code) {
        clearExprValues();
        exprValues[0] = STATUS_EXIT_PROMPT;
        exprValues[3] = code;
        setScreen(0);
    }

    /**
     * Copies the live counters so a retry can restore them. The score saved here already includes
     * pending item values, using the same rules as finishStage but without the 9999 cap. The
     * pending items themselves are left unchanged.
     */
    public static void saveSnapshot() {
        savedLives = lives;
        savedBombs = bombs;
        int total = score;
        for (int idx = 0; idx < pendingItemCount; idx++) {
            if (itemStates[idx] == 2) {
                continue;
            }
            switch (itemTypes[idx]) {
                case 1:
                    if (itemCounts[idx] > 0) {
                        total += itemValues[idx] * itemCounts[idx];
                    } else {
                        total += itemValues[idx];
                    }
                    break;
                case 2:
                    total += itemValues[idx];
                    break;
                default:
                    break;
            }
        }
        savedScore = total;
        savedCoins = coins;
        savedKeys = keys;
        savedGems = gems;
        savedTokens = tokens;
        savedPausedTime = pausedTime;
    }

    private static void startLevel(boolean startFromBeginning) {
        GameObject.levelDone = false;
        fullScreen = false;
        freshStart = startFromBeginning;
        // Notices are cleared only up to the old pending count, before that count is reset.
        for (int idx = 0; idx < pendingItemCount; idx++) {
            notices[idx] = null;
        }
        pendingItemCount = 0;
        message = null;
        // A fresh start zeroes both the live counters and the saved ones, so a later retry cannot
        // bring back values from an earlier run.
        if (freshStart) {
            debugMode = false;
            gameMode = levelMode;
            damageTaken = 0;
            currentPath = null;
            elapsedTime = 0L;
            retryCount = 0;
            GameObject.lastLevelId = -1;
            savedLives = lives = 0;
            savedBombs = bombs = 0;
            savedCoins = coins = 0;
            savedScore = score = displayedScore = 0;
            savedKeys = keys = 0;
            savedGems = gems = 0;
            savedTokens = tokens = 0;
            savedPausedTime = pausedTime = 0L;
        } else {
            retryCount++;
            // restartAttempts is not reset in this code; after 100 retries, appendOrder(1) runs
            // instead of saveProgress(true).
            if (++restartAttempts > 100) {
                appendOrder(1);
            } else {
                saveProgress(true);
            }
            lives = savedLives;
            bombs = savedBombs;
            coins = savedCoins;
            displayedScore = score = savedScore;
            keys = savedKeys;
            gems = savedGems;
            tokens = savedTokens;
            pausedTime = savedPausedTime;
        }
        lastTick = 0L;
        tickCount = 0;
        bonusTimer = 0;
        if (gameMode == 2) {
            // elapsedTime is zero on a fresh start, so a fresh run in mode 2 gets the full
            // deadline.
            timeLeft = deadline - elapsedTime;
        }
        byteRegisters = new byte[8];
        if (!freshStart) {
            GameObject obj = GameObject.layers[1];
            while (obj != null) {
                // The successor is read before the object is reinitialised, so the walk continues
                // from the original next link.
                GameObject next = obj.next;
                // Objects of type 207 keep their state across a retry; all others are cleared and
                // reinitialised with their stored params.
                if (obj.type != 207) {
                    obj.clearFlags();
                    obj.init(obj.type, obj.params);
                }
                // Types 203 and 204 get flag 16 when they carry a level mark that differs from the
                // last recorded level id.
                if ((obj.type == 203 || obj.type == 204) && obj.levelMark >= 0 && obj.levelMark != GameObject.lastLevelId) {
                    obj.addFlags(16);
                }
                obj = next;
            }
            // When no level id has been recorded, the retry falls back to GameObject.currentLevel
            // as the spawn reference.
            if (GameObject.lastLevelId == -1) {
                GameObject.lastLevelId = GameObject.currentLevel;
            }
            GameObject spawn = GameObject.findByLevelId(GameObject.lastLevelId);
            if (spawn != null) {
                // The player is placed 64 units below the spawn object's position; with no
                // matching object, the player stays where it is.
                player.placeAt(spawn.posX, spawn.posY + 64);
            }
            GameObject.stopAllLayers(1);
            GameObject.clearLayer(2);
        } else {
            // Only a fresh start rebuilds the layers from currentScript; a retry reuses the
            // existing objects.
            GameObject.clearAllLayers();
            loadScript(currentScript);
            GameObject.initAllLayers(1);
        }
        player.computeBounds();
        resetScripts();
        clearSelection();
        defaultBank = -1;
        gaugeCurrent = gaugeTarget = gaugeMin;
        // When column 15 is zero, the camera centres on the player; otherwise it uses the fixed
        // position in columns 16 and 17. Both paths set cameraTarget[3] to 1.
        if (levelTable[currentLevel][15] == 0) {
            setCameraTarget(player.posX, player.posY);
            GameObject.updateCenter();
            updateCamera();
            cameraTarget[3] = 1;
        } else {
            setCameraPosition(levelTable[currentLevel][16], levelTable[currentLevel][17]);
            GameObject.updateCenter();
            updateCamera();
            cameraTarget[3] = 1;
        }
        // The centre and camera are updated once more before every object is updated, so all
        // objects see the final camera position.
        GameObject.updateCenter();
        updateCamera();
        GameObject.updateAll();
        // Selection, key states and the input lock are reset last, so no input from before the
        // restart carries over.
        GameObject.selectedIndex = -1;
        GameObject.selectTicks = 0;
        clearKeyStates();
        GameObject.inputLocked = false;
    }

    /**
     * Picks the first level from 0 to 25 whose flag is -2 and whose score requirement in column 7
     * is met by totalScore. If none qualifies, it uses lastLevel. For example, level 13 sets row 2
     * and column 3.
     */
    private static void pickStartLevel() {
        bossSpawned = false;
        int chosen = -1;
        for (int idx = 0; idx < 26; idx++) {
            if (levelFlags[idx] == -2 && totalScore >= levelTable[idx][7]) {
                chosen = idx;
                break;
            }
        }
        if (chosen < 0) {
            chosen = lastLevel;
        }
        selectedRow = chosen / 5;
        selectedCol = chosen % 5;
        loadLevel(chosen);
        initLevelState();
    }

    /**
     * Vibrates only when enabled, and ignores any exception from the display call.
     */
    private static void vibrate(int duration) {
        try {
            if (vibrationEnabled) {
                Display.getDisplay(gameMidlet).vibrate(duration);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Rewrites each paired icon id in place to the member that matches its setting; for example,
     * 1048 becomes 1047 when flagX is set. Ids outside the three pairs are left alone.
     */
    private static void applyToggleIcons(short[] cmdStream) {
        for (int idx = 0; idx < cmdStream.length; idx++) {
            switch (cmdStream[idx]) {
                case 1047:
                case 1048:
                    cmdStream[idx] = flagX ? (short) 1047 : (short) 1048;
                    break;
                case 1049:
                case 1050:
                    cmdStream[idx] = flagW ? (short) 1049 : (short) 1050;
                    break;
                case 1055:
                case 1056:
                    cmdStream[idx] = vibrationEnabled ? (short) 1055 : (short) 1056;
                    break;
                default:
                    break;
            }
        }
    }

    private static void updateToggleTiles() {
        int idx;
        // Entries 5 to 16 move down by 25 only when no cells are pending. tilesShifted stops the
        // move from repeating until resetToggleTiles undoes it.
        if (!tilesShifted) {
            for (idx = 0; idx < animFrames[ANIM_TOGGLE_TILES].length; idx++) {
                if ((idx == 5 || idx == 6 || idx == 7 || idx == 8 || idx == 9 || idx == 10 || idx == 12 || idx == 11 || idx == 13 || idx == 14 || idx == 16 || idx == 15) && !hasPendingCells()) {
                    animFrames[ANIM_TOGGLE_TILES][idx][3] += 25;
                    tilesShifted = true;
                }
            }
        }
        // Field 8 of paired entries 7/8, 11/12 and 15/16 holds the icon id for flagX, flagW and
        // vibration.
        short[] cmd = animFrames[ANIM_TOGGLE_TILES][7];
        short[] cmdAlt = animFrames[ANIM_TOGGLE_TILES][8];
        if (flagX) {
            cmd[8] = 1047;
            cmdAlt[8] = 1047;
        } else {
            cmd[8] = 1048;
            cmdAlt[8] = 1048;
        }
        short[] cmdW = animFrames[ANIM_TOGGLE_TILES][12];
        short[] cmdW2 = animFrames[ANIM_TOGGLE_TILES][11];
        if (flagW) {
            cmdW[8] = 1049;
            cmdW2[8] = 1049;
        } else {
            cmdW[8] = 1050;
            cmdW2[8] = 1050;
        }
        short[] cmdVibration = animFrames[ANIM_TOGGLE_TILES][16];
        short[] cmdVibration2 = animFrames[ANIM_TOGGLE_TILES][15];
        if (vibrationEnabled) {
            cmdVibration[8] = 1055;
            cmdVibration2[8] = 1055;
        } else {
            cmdVibration[8] = 1056;
            cmdVibration2[8] = 1056;
        }
        // Elements 48 to 50 are placed at the positions of entries 5, 9 and 13; element 51 appears
        // only while cells are pending.
        layoutElement(48, animFrames[ANIM_TOGGLE_TILES][5][2], animFrames[ANIM_TOGGLE_TILES][5][3], 0);
        layoutElement(49, animFrames[ANIM_TOGGLE_TILES][9][2], animFrames[ANIM_TOGGLE_TILES][9][3], 0);
        layoutElement(50, animFrames[ANIM_TOGGLE_TILES][13][2], animFrames[ANIM_TOGGLE_TILES][13][3], 0);
        if (hasPendingCells()) {
            layoutElement(51, animFrames[ANIM_TOGGLE_TILES][17][2], animFrames[ANIM_TOGGLE_TILES][17][3], 0);
        } else {
            hideElement(51);
        }
    }

    /**
     * Hides elements 48 to 51, 67 and 68, then subtracts the 25 added by updateToggleTiles so
     * repeated calls do not drift.
     */
    private static void resetToggleTiles() {
        int idx;
        for (idx = 48; idx <= 51; idx++) {
            hideElement(idx);
        }
        hideElement(67);
        hideElement(68);
        if (tilesShifted) {
            for (idx = 0; idx < animFrames[ANIM_TOGGLE_TILES].length; idx++) {
                if (idx == 5 || idx == 6 || idx == 7 || idx == 8 || idx == 9 || idx == 10 || idx == 12 || idx == 11 || idx == 13 || idx == 14 || idx == 16 || idx == 15) {
                    animFrames[ANIM_TOGGLE_TILES][idx][3] -= 25;
                }
            }
            tilesShifted = false;
        }
    }

    /**
     * Draws five frames of one sprite set on top of each other at the same point. Four frames are
     * picked by a base of 0, 4, 9 or 13 plus a chosen cell value, and fixed frame 8 is drawn in
     * between.
     */
    private static void drawSpriteSet(int x, int y, int index) {
        int j;
        if (screenId != 10) {
            for (j = 0; j < SEGMENT_LENGTH; j++) {
                pageData[j] = cellBits[index][j][1];
            }
        }
        final byte[] cells = pageData;
        final int spriteId = index + ANIM_SPRITE_SET_BASE;
        sprites[spriteId].drawFrame(graphics, 0 + cells[3], x, y, 0);
        sprites[spriteId].drawFrame(graphics, 4 + cells[0], x, y, 0);
        sprites[spriteId].drawFrame(graphics, 8, x, y, 0);
        sprites[spriteId].drawFrame(graphics, 9 + cells[1], x, y, 0);
        sprites[spriteId].drawFrame(graphics, 13 + cells[2], x, y, 0);
    }

    /**
     * Each of the five segments stands for 20 units, with a one-pixel gap between segments. For
     * example, 45 draws two full segments and a third of width segLen * 5 / 20, then stops. A
     * value of 0 or less draws one segment of no width.
     */
    private static void drawBar(int color, int value, int x, int y, int segLen, int segHeight) {
        int idx;
        int segments;
        int tmp;
        tmp = value;
        for (idx = 0; idx < SEGMENT_LENGTH; idx++) {
            if (tmp < 20) {
                segments = segLen * tmp / 20;
            } else {
                segments = segLen;
            }
            graphics.setColor(color);
            fillRectOnScreen(x, y, segments, segHeight);
            tmp -= 20;
            if (tmp <= 0) {
                break;
            }
            x += segLen + 1;
        }
    }

    /**
     * Restarts the fade-in from step 0 with the new text, after parameters are filled in.
     */
    private static void setLabel(int resId) {
        panelStep = 0;
        menuState = MENU_FADE_IN;
        label = substituteParams(getText(resId));
    }

    private static void animateMenuPanel() {
        switch (menuState) {
            case MENU_FADE_IN:
                panelStep++;
                if (panelStep == 10) {
                    menuState = MENU_FADE_IN_DONE;
                }
                break;
            case MENU_FADE_OUT:
                panelStep--;
                if (panelStep == 0) {
                    menuState = MENU_NONE;
                }
                break;
            default:
                break;
        }
        // Nothing is drawn once the fade-out reaches 0.
        if (menuState == MENU_NONE) {
            return;
        }
        short[][] cmds = animFrames[ANIM_2D];
        int length = cmds.length;
        int shift = 0;
        for (int idx = 0; idx < length; idx++) {
            // Entries for which playAnimation returns true are skipped for this frame.
            if (playAnimation(ANIM_2D, idx)) {
                continue;
            }
            if (idx == 1) {
                if (menuState == MENU_FADE_IN_DONE) {
                    runCommand(cmds[idx]);
                } else {
                    // shrink the panel around its centre while it fades
                    loadFrameToTemp(ANIM_2D, idx);
                    // The centre stays fixed while the width scales with panelStep / 10; for
                    // example, width 100 at step 5 gives width 50 and a shift of 25.
                    int center = drawParams[3] + drawParams[6] / 2;
                    int width = drawParams[6] * panelStep / 10;
                    shift = (drawParams[6] - width) / 2;
                    drawParams[3] = (short) (center - width / 2);
                    drawParams[6] = (short) width;
                    runCommand(drawParams);
                }
            }
            // Side pieces 5 and 6 move right by the shift and pieces 7 and 8 move left, so they
            // follow the panel edges; the shift stays 0 when the panel is fully open.
            if (idx == 5 || idx == 6) {
                loadFrameToTemp(ANIM_2D, idx);
                drawParams[3] += shift;
                runCommand(drawParams);
            }
            if (idx == 7 || idx == 8) {
                loadFrameToTemp(ANIM_2D, idx);
                drawParams[3] -= shift;
                runCommand(drawParams);
            }
            // The label text is drawn only after the panel has fully opened.
            if (idx == 9 && menuState == MENU_FADE_IN_DONE) {
                drawStringCommand(label, cmds[idx]);
            }
        }
    }
}
