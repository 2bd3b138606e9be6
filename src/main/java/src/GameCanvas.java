/*
 * Holds the game's shared state in static fields and fills it in two stages. The static block
 * builds fixed lookup tables, lists of text and frame ids, price grids and groups of parallel
 * arrays. The constructor then binds the MIDlet and Display, builds the key-to-action maps, loads
 * resource data, sizes the style rows and sound slots, and sets up the audio channels. Java runs
 * static field initializers and the static block top to bottom, so the angle constants are ready
 * before the block runs and everything is ready before any constructor call. Nearly all state is
 * static, so a second canvas shares and overwrites what the first one set.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Main game canvas: shared game state, key maps and startup setup.
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    /**
     * Negative codes are the device's soft and navigation keys as Canvas reports them. The
     * positive ones below are the character codes of '#', '*' and '0' to '9', which match the
     * standard Canvas KEY_POUND, KEY_STAR and KEY_NUM values.
     */
    private static final int SOFTKEY_PAUSE = -7;
    private static final int SOFTKEY_EXIT = -6;
    private static final int KEY_ENTER = -5;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_LEFT = -3;
    private static final int KEY_DOWN = -2;
    private static final int KEY_UP = -1;
    private static final int KEY_HASH = 35;
    private static final int KEY_STAR = 42;
    private static final int KEY_0 = 48;
    private static final int KEY_1 = 49;
    private static final int KEY_2 = 50;
    private static final int KEY_3 = 51;
    private static final int KEY_4 = 52;
    private static final int KEY_5 = 53;
    private static final int KEY_6 = 54;
    private static final int KEY_7 = 55;
    private static final int KEY_8 = 56;
    private static final int KEY_9 = 57;
    /**
     * Action numbers stored as Hashtable values. The constructor also uses the bare literals 2, 6,
     * 7, 9, 13 and 15 to 19, so these constants name only part of the action range.
     */
    private static final int ACTION_UP = 1;
    private static final int ACTION_LEFT = 3;
    private static final int ACTION_RIGHT = 4;
    private static final int ACTION_ENTER = 5;

    /**
     * The constructor reads this for Device.setup and the HAS-BLOOD property but never assigns it,
     * so it must be set before a GameCanvas is built.
     */
    static GloftMOTR gameMidlet;
    /**
     * The constructor sets both this and self to the new canvas. Because all the state around them
     * is static, every instance shares it.
     */
    private static GameCanvas instance;
    public static boolean hasBlood;
    public static int currentState;
    private static long lastUpdateTime;
    private static int frameCount;
    private static boolean paused;
    private static int lastKeyCode;
    private static boolean keyHeld;
    private static long keyPressTime;
    private static long keyReleaseTime;
    private static long lastKeyTime;
    private static boolean keyRepeat;
    private static boolean keyConsumed;
    /**
     * Starts at -1, which is outside every action number that the key maps produce.
     */
    static int pressedAction;
    /**
     * Eight-slot key buffer. The head starts at -1, while the tail and size keep their default of
     * 0.
     */
    private static int[] keyQueue;
    private static int keyQueueHead;
    private static int keyQueueTail;
    private static int keyQueueSize;
    private static boolean touchActive;
    /**
     * 128 rows of two ints, one (x, y) pair per row. touchTrail holds 16 such pairs.
     */
    private static int[][] touchPoints;
    private static int touchPointCount;
    private static boolean touchPressed;
    private static boolean touchReleased;
    private static int[][] touchTrail;
    public static int touchIndex;
    private static boolean dragging;
    private static boolean firstTouch;
    private static int touchX;
    private static int touchY;
    private static short[] menuItems;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static boolean menuOpen;
    private static boolean menuEnabled;
    private static int menuSelection;
    /**
     * Five text ids. pauseMenuTexts repeats the first four in the same order, and confirmTexts and
     * exitConfirmTexts hold the same two ids, so a change to one list may need copying to its
     * twin.
     */
    private static short[] mainMenuTexts;
    private static boolean confirmOpen;
    private static int confirmIndex;
    private static short[] confirmTexts;
    private static String promptText;
    private static short[] optionTexts;
    private static int optionIndex;
    private static int optionCount;
    private static int optionScroll;
    private static int scrollX;
    private static int scrollY;
    private static int targetScrollX;
    private static int targetScrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean scrolling;
    private static int cursorX;
    private static int cursorY;
    private static short[] itemFrames;
    /**
     * Six rows that cover every distinct ordering of two 20s and two 30s, for example {20, 20, 30,
     * 30} and {30, 20, 20, 30}.
     */
    private static int[][] layoutPatterns;
    /**
     * Five tables, each with four rows of four bytes. In every table, row k equals k times row 1:
     * table 0 runs (0,0), (8,5), (16,10), (24,15), and table 1 is all zeros.
     */
    private static byte[][][] offsetTables;
    private static int levelIndex;
    private static int levelCount;
    private static int levelProgress;
    private static int[] levelData;
    private static int stage;
    private static int subStage;
    private static String stageName;
    private static int stageTime;
    /**
     * weaponFrames, weaponTexts, weaponUpgradeFrames, weaponLevels and weaponPrices all have five
     * rows, and the same index means the same weapon in each.
     */
    private static short[] weaponFrames;
    private static short[] weaponTexts;
    /**
     * Each row holds four consecutive frame ids, one per upgrade step. The rows are not in frame
     * order: weapon 1 uses 44 to 47 and weapon 3 uses 36 to 39.
     */
    private static short[][] weaponUpgradeFrames;
    /**
     * One byte per weapon, starting at zero. If a level is used as a column index into the
     * four-wide upgrade-frame or price rows, it must stay within 0 to 3.
     */
    private static byte[] weaponLevels;
    private static int weaponIndex;
    private static int weaponCount;
    private static int ammo;
    /**
     * Stays at -1 until a weapon is chosen, which keeps it outside the weapon indexes 0 to 4.
     */
    private static int selectedWeapon;
    private static int reloadTimer;
    private static int fireTimer;
    private static int[] stats;
    private static int statIndex;
    private static boolean statsChanged;
    /**
     * Eight counters, while the item text, frame, level and price tables each have only five rows.
     */
    private static int[] itemCounts;
    private static int itemIndex;
    private static int itemTotal;
    /**
     * Five offsets that rise in steps of two, from 0 to 8.
     */
    private static int[] itemOffsets;
    private static int[] itemTexts;
    private static int[][] itemUpgradeFrames;
    private static byte[] itemLevels;
    private static int shopIndex;
    private static int shopScroll;
    private static int shopCount;
    private static int shopPrice;
    /**
     * Thirteen parallel arrays of eight entries, all describing the same eight slots by index. The
     * references are final, but their contents can still change. activeSlot is -1 while no slot is
     * selected.
     */
    private static final int[] slotX;
    private static final int[] slotY;
    private static final int[] slotWidth;
    private static final int[] slotHeight;
    private static final int[] slotColor;
    private static final int[] slotTimer;
    private static final int[] slotType;
    private static final int[] slotFrame;
    private static final int[] slotState;
    private static final String[] slotTexts;
    private static final int[] slotValue;
    private static final int[] slotTarget;
    private static final int[] slotDelay;
    static int activeSlot;
    private static int[] spawnX;
    private static int[] spawnY;
    /**
     * rankFrames and rankOrder both have five entries. rankOrder holds each value from 2 to 6
     * exactly once.
     */
    static int[] rankFrames;
    private static int[] rankOrder;
    /**
     * The static block creates it with face 0, style 0 and size 8, which MIDP defines as the
     * system face, plain style and small size.
     */
    private static final Font smallFont;
    private static int textWidth;
    private static int textLine;
    private static short[] missionTexts;
    private static int[] missionValues;
    private static byte missionState;
    private static int missionIndex;
    private static short[] tipTexts;
    private static int tipIndex;
    private static int tipTimer;
    private static short[] pauseMenuTexts;
    private static int pauseIndex;
    private static short[] exitConfirmTexts;
    private static boolean timerRunning;
    private static long timerStart;
    private static long timerElapsed;
    private static int timerSeconds;
    private static long pauseStart;
    private static long pauseDuration;
    static long gameTime;
    private static long lastFrameTime;
    private static long frameDelta;
    static int score;
    static int bestScore;
    private static int aimX;
    private static int aimY;
    private static int aimTargetX;
    private static int aimTargetY;
    private static int aimSpeed;
    private static int aimTimer;
    private static int recoilX;
    private static int recoilY;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int zoomLevel;
    private static int zoomTarget;
    private static int zoomTimer;
    private static int hitTimer;
    private static int[][] hitBoxes;
    public static int[] hudValues;
    private static int hudX;
    private static int hudY;
    private static int hudState;
    private static int hudTimer;
    public static boolean hudVisible;
    public static int hudMode;
    private static short hudText;
    private static int angle;
    private static int angleSpeed;
    /**
     * minAngle and maxAngle hold degreesToAngle(-130) and degreesToAngle(50). angleRange is their
     * difference, a 180-degree span in degreesToAngle units.
     */
    private static int minAngle;
    private static int maxAngle;
    private static int angleRange;
    /**
     * Copied once from Actor.defaultAngle during static setup. Later changes to Actor.defaultAngle
     * do not reach this copy.
     */
    private static int baseAngle;
    private static String title;
    private static String subtitle;
    private static int titleX;
    private static int titleY;
    private static int lastValue;
    private static byte[] valueBuffer;
    public static int cameraX;
    public static int cameraY;
    public static boolean cameraLocked;
    private static int cameraTimer;
    private static short messageText;
    private static int messageIndex;
    private static int messageDelay;
    private static short[] creditTexts;
    private static boolean[] optionFlags;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    /**
     * Final and fixed in the static block at 15 * 8 + 10 = 130 for the eight creditTexts. Each
     * added credit id raises it by 15.
     */
    private static final int creditsHeight;
    private static int creditsScroll;
    private static boolean creditsDone;
    private static boolean creditsStarted;
    static int language;
    private static int languageIndex;
    private static int languageCount;
    private static String languageCode;
    private static int loadStep;
    private static int loadTarget;
    private static int loadProgress;
    private static int[] loadQueue;
    private static int[] loadFlags;
    private static int loadState;
    private static int loadPhaseStart;
    private static int loadPhaseData;
    private static int loadPhaseDone;
    private static int debugX;
    private static int debugY;
    private static int debugLine;
    private static int debugLineHeight;
    private static int debugIndex;
    private static int debugCount;
    private static boolean debugEnabled;
    private static int debugMode;
    private static String[] debugLabels;
    /**
     * Ten action numbers that the key maps produce. Actions 16 to 19, from '*', '#' and the soft
     * keys, are not among them.
     */
    private static int[] actionList;
    /**
     * Only the reference is final: any class can still overwrite the six entries.
     */
    public static final int[] specialCodes;
    private static boolean inputLocked;
    private static boolean inputReset;
    private static int inputDelay;
    private static boolean fullScreen;
    private static boolean landscape;
    public static boolean interrupted;
    public static int interruptCount;
    private static int resumeTimer;
    private static boolean resumePending;
    private static boolean showNotify;
    private static byte[][][] animData;
    private static short[] animFrames;
    private static short[] animDurations;
    private static int[][] animOffsets;
    private static boolean animLoop;
    private static boolean animDone;
    private static int animIndex;
    private static boolean animPaused;
    private static boolean drawBackground;
    private static boolean drawForeground;
    private static int animTime;
    private static int animFrame;
    /**
     * actors is allocated with the literal 32 and actorFlags with maxActors. Both lengths are 32
     * only while maxActors stays 32, so change them together.
     */
    private static int maxActors;
    private static Actor[] actors;
    private static int[] actorFlags;
    private static int actorCount;
    private static long spawnTime;
    private static long spawnDelay;
    private static int spawnIndex;
    private static boolean spawnPending;
    private static char lastChar;
    private static int textScale;
    /**
     * Its length is a fixed 96000 set in the static block and does not follow screenWidth or
     * screenHeight.
     */
    public static int[] screenPixels;
    private static String[] textLines;
    public static boolean textChanged;
    private static String[] stringTable;
    private static int wrapX;
    private static int wrapY;
    private static int wrapWidth;
    private static int wrapHeight;
    private static int wrapLine;
    private static int wrapCount;
    private static int wrapSpacing;
    private static int wrapStart;
    private static int wrapEnd;
    private static String[] wrappedLines;
    private static int pageIndex;
    private static int pageCount;
    private static int pageLines;
    private static short[] pageTexts;
    /**
     * The constructor allocates 131 sounds, 3 music tracks and 13 effect sounds, and each entry
     * starts null.
     */
    private static Sound[] musicTracks;
    public static Sound[] sounds;
    private static int[] soundQueue;
    private static byte[] resInfo;
    /**
     * The static block allocates 27 rows, and each row starts null.
     */
    private static short[][] resOffsets;
    private static byte[][] expressions;
    private static int[] channelStates;
    private static int[] resourceStates;
    private static boolean[] soundLoaded;
    private static boolean[] soundPlaying;
    private static int[] lookupTable;
    private static int currentMusic;
    private static boolean musicPlaying;
    private static int musicVolume;
    private static int soundVolume;
    private static int musicLoop;
    private static boolean musicPending;
    private static boolean musicMuted;
    private static byte[] musicData;
    static Actor player;
    static Actor target;
    private static boolean playerDead;
    private static int viewTop;
    private static int viewBottom;
    private static Sound[] effectSounds;
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    /**
     * Six values rising from 0 to 8900, one more than the five entries in rankFrames and
     * rankOrder.
     */
    private static int[] rankScores;
    /**
     * Five rows of four prices, one row per weapon and one column per level. Column 0 is always 0,
     * and row 1 is all zeros. itemPrices has the same shape.
     */
    private static int[][] weaponPrices;
    private static int[][] itemPrices;
    private static boolean shopOpen;
    private static byte[] saveBuffer;
    private static int saveIndex;
    private static int saveSize;
    /**
     * Six by five pairs of bytes. upgradeRecords holds five pairs.
     */
    private static byte[][][] levelRecords;
    private static int recordIndex;
    private static byte[][] upgradeRecords;
    private static int money;
    private static int moneyEarned;
    public static byte difficulty;
    private static int difficultyIndex;
    public static long totalMoney;
    private static int killCount;
    private static int shotCount;
    private static boolean missionComplete;
    private static String resultText;
    private static int resultIndex;
    private static int resultTimer;
    private static int resultState;
    private static int resultSelection;
    private static long playTime;
    public static long totalPlayTime;
    private static boolean cheatEnabled;
    private static boolean cheatActive;
    /**
     * Three rows that start null, with one entry of slotSizes per row.
     */
    private static byte[][][] slotData;
    private static int[] slotSizes;
    /**
     * Six fixed strings made of '*', '#', digits and one '_'. inputBuffer starts with room for 13
     * characters and grows if more are appended.
     */
    private static String[] cheatCodes;
    private static int cheatIndex;
    static boolean cheatMatched;
    private static StringBuffer inputBuffer;
    private static String inputText;
    private static long[] timestamps;
    private static String[] scoreNames;
    private static String[] scoreDates;
    private static String[] entryNames;
    private static int[] entryValues;
    private static byte[] entryTypes;
    private static byte[] entryFlags;
    private static int[] entryX;
    private static int[] entryY;
    private static int[] entryWidth;
    private static int[] entryHeight;
    private static int[] entryColors;
    private static int[] entryLinks;
    /**
     * Filled in the static block with the ten entry arrays in a fixed column order.
     */
    private static Object[] entryTables;
    private static int entryCount;
    private static byte[][] entryData;
    private static int entryIndex;
    private static boolean entrySelected;
    private static int entryScroll;
    private static String[] menuLabels;
    private static int labelIndex;
    private static int labelCount;
    private static boolean labelsChanged;
    private static boolean labelsVisible;
    private static int labelTimer;
    /**
     * 33 rows allocated in the static block, and each row starts null.
     */
    private static short[][][] spriteFrames;
    private static short[] spriteIds;
    private static int[] spriteBounds;
    public static int mapWidth;
    public static int mapHeight;
    private static int mapX;
    private static int mapY;
    private static int mapLayer;
    private static boolean mapLoaded;
    private static int tileX;
    private static int tileY;
    private static int tileWidth;
    private static int tileHeight;
    private static short[] yesNoTexts;
    private static int dialogIndex;
    private static int dialogTimer;
    private static int[] dialogDelays;
    private static int dialogSelection;
    private static int dialogState;
    private static int sceneIndex;
    private static int fadeLevel;
    private static int fadeTarget;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static int nextScreen;
    private static int screenTimer;
    public static boolean redraw;
    private static int[][] particles;
    /**
     * These Graphics fields start null, and the constructor does not set them.
     */
    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics overlayGraphics = null;
    static boolean inPaint;
    private static int initState;
    private static long lastPaintTime;
    /**
     * The starting screen size is 400 by 240. The constructor copies it into clipRight and
     * clipBottom. Device.setup and screenPixels use the literals 400, 240 and 96000 instead, so
     * changing these two alone does not resize them.
     */
    private static int screenWidth = 400;
    private static int screenHeight = 240;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    private static int frameDelay = 83;
    private long lastTick;
    private static int pendingKey = -1;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    private static boolean useBackBuffer = true;
    static int frameNumber;
    private static long launchTime;
    private static int fpsCount;
    private static int fps;
    static GameCanvas self;
    private static byte[] fileBuffer;
    private static byte[] fileData;
    private static int lastResourceId = -9999;
    private static int fileOffset;
    /**
     * Both maps stay null until the constructor creates them.
     */
    private static Hashtable keyCodeToAction;
    private static Hashtable actionToKeyCode;
    private static int lineHeight = 24;
    private static int tableSize = 256;
    private static Random random;
    private static int[] sinTable;
    private static int[] cosTable;
    /**
     * Assigned before the angle constants below, because static initializers run top to bottom.
     */
    private static int angleSteps = 256;
    /**
     * Computed during class setup, before the static block runs. Unlike the other three, angle270
     * is not final.
     */
    static final int angle90 = degreesToAngle(90);
    static final int angle180 = degreesToAngle(180);
    private static int angle270 = degreesToAngle(270);
    static final int angle360 = degreesToAngle(360);
    static final int fixedPi;
    private static InputStream resourceStream;
    private static boolean streamOpen;
    private static String resourceName;
    private static int resourceOffset;
    private static int resourceSize;
    private static int[] chunkOffsets;
    private static String packName;
    private static InputStream packStream;
    private static int packPosition;
    private static byte[] packBuffer;
    private static int packIndex;
    private static int packCount;
    private static short packVersion;
    private static int packFlags;
    private static boolean packOpen;
    private static byte[][] packEntries;
    private static int textIndex;
    private static String encoding;
    private static int[] textOffsets;
    private static byte[][] textData;
    private static int[] textLengths;
    private static int[][] textLinks;
    private static String[][] textTables;
    private static RecordStore recordStore;
    private static int recordId;
    private static int[] recordValues;
    private static Image splashImage;
    private static boolean splashShown;
    static final boolean useCache;
    private static boolean stylesReady;
    private static int styleLevel;
    /**
     * The constructor creates fifteen rows. Rows 0, 1, 5, 6 and 8 to 13 get arrays of fixed
     * length, and rows 2, 3, 4, 7 and 14 stay null.
     */
    private static int[][] styles;
    static boolean needsRepaint;
    static int offsetX;
    static int offsetY;
    private static Image cacheImage;
    private static Graphics cacheGraphics;
    private static Image tempImage;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static int clipLevel;

    static {
        // By the time this block runs, the initializers written in the field declarations have
        // already run. The block sets the remaining fields, once per class load.
        fixedPi = 804;
        textIndex = 0;
        encoding = "UTF-8";
        splashShown = false;
        useCache = true;
        stylesReady = false;
        styleLevel = 0;
        styles = null;
        cacheImage = null;
        cacheGraphics = null;
        tempImage = null;
        clipLeft = 0;
        clipTop = 0;
        lastKeyCode = -1;
        lastKeyTime = -1L;
        keyRepeat = false;
        keyConsumed = false;
        pressedAction = -1;
        keyQueue = new int[8];
        // A head of -1 marks the empty buffer, while the tail and size keep their default 0.
        keyQueueHead = -1;
        touchPoints = new int[128][2];
        touchTrail = new int[16][2];
        firstTouch = true;
        menuOpen = false;
        menuEnabled = true;
        mainMenuTexts = new short[]{1047, 1049, 1055, 1058, 1057};
        confirmOpen = false;
        confirmTexts = new short[]{1060, 1061};
        scrollX = 0;
        scrollY = 0;
        targetScrollX = 0;
        targetScrollY = 0;
        scrolling = false;
        itemFrames = new short[]{14, 15, 16, 17, 18};
        layoutPatterns = new int[][]{{20, 20, 30, 30}, {20, 30, 20, 30}, {20, 30, 30, 20}, {30, 30, 20, 20}, {30, 20, 30, 20},
                {30, 20, 20, 30}};
        offsetTables = new byte[][][]{{{0, 0, 0, 0}, {8, 5, 0, 0}, {16, 10, 0, 0}, {24, 15, 0, 0}},
                {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
                {{0, 0, 0, 0}, {5, 8, 0, 0}, {10, 16, 0, 0}, {15, 24, 0, 0}},
                {{0, 0, 0, 0}, {5, 5, 0, 0}, {10, 10, 0, 0}, {15, 15, 0, 0}},
                {{0, 0, 0, 0}, {5, 0, 5, 0}, {10, 0, 10, 0}, {15, 0, 15, 0}}};
        levelData = null;
        weaponFrames = new short[]{9, 17, 15, 11, 13};
        weaponTexts = new short[]{1072, 1075, 1074, 1073, 1076};
        weaponUpgradeFrames = new short[][]{{32, 33, 34, 35}, {44, 45, 46, 47}, {40, 41, 42, 43}, {36, 37, 38, 39}, {48, 49, 50, 51}};
        weaponLevels = new byte[5];
        ammo = 0;
        selectedWeapon = -1;
        stats = new int[14];
        statIndex = 0;
        itemCounts = new int[8];
        itemOffsets = new int[]{0, 2, 4, 6, 8};
        itemTexts = new int[]{1079, 1080, 1081, 1082, 1083};
        itemUpgradeFrames = new int[][]{{56, 57, 58, 59}, {60, 61, 62, 63}, {64, 65, 66, 67}, {68, 69, 70, 71}, {72, 73, 74, 75}};
        itemLevels = new byte[5];
        slotX = new int[8];
        slotY = new int[8];
        slotWidth = new int[8];
        slotHeight = new int[8];
        slotColor = new int[8];
        slotTimer = new int[8];
        slotType = new int[8];
        slotFrame = new int[8];
        slotState = new int[8];
        slotTexts = new String[8];
        slotValue = new int[8];
        slotTarget = new int[8];
        slotDelay = new int[8];
        activeSlot = -1;
        rankFrames = new int[]{8, 9, 10, 11, 12};
        rankOrder = new int[]{4, 2, 6, 3, 5};
        smallFont = Font.getFont(0, 0, 8);
        textLine = -1;
        missionTexts = new short[5];
        tipTexts = new short[]{1085, 1110, 1089, 1111, 2049, 2050, 2136, 2137, 2138, 2139};
        pauseMenuTexts = new short[]{1047, 1049, 1055, 1058};
        exitConfirmTexts = new short[]{1060, 1061};
        boolean[] toggles = {true, false};
        timerRunning = false;
        hudState = 0;
        hudVisible = false;
        minAngle = degreesToAngle(-130);
        // maxAngle is assigned inside the expression, so angleRange = degreesToAngle(50) -
        // degreesToAngle(-130). Both calls run after angleSteps has been set.
        angleRange = (maxAngle = degreesToAngle(50)) - minAngle;
        baseAngle = Actor.defaultAngle;
        lastValue = Integer.MIN_VALUE;
        valueBuffer = new byte[8];
        messageDelay = 10;
        creditTexts = new short[]{2071, 2072, 2073, 1062, 1053, 2074, 2076, 1063};
        soundEnabled = true;
        vibrationEnabled = false;
        // 15 pixels per credit line plus a margin
        creditsHeight = 15 * creditTexts.length + 10;
        creditsStarted = false;
        loadStep = -1;
        loadTarget = -1;
        loadQueue = new int[8];
        loadFlags = new int[8];
        loadPhaseStart = 0;
        loadPhaseData = 1;
        loadPhaseDone = 2;
        debugLineHeight = 20;
        debugLabels = new String[]{"HEAP", "FPS", "LOADING"};
        actionList = new int[]{5, 1, 2, 3, 4, 7, 9, 13, 15, 6};
        specialCodes = new int[]{32, 31, 25, 13, 23, 9};
        interrupted = false;
        showNotify = false;
        drawBackground = true;
        drawForeground = true;
        maxActors = 32;
        actors = new Actor[32];
        actorFlags = new int[maxActors];
        lastChar = ' ';
        textScale = 1;
        // one int per pixel of the 400x240 screen
        screenPixels = new int[96000];
        textLines = new String[64];
        stringTable = new String[256];
        wrapSpacing = 1;
        resOffsets = new short[27][];
        lookupTable = new int[256];
        musicMuted = false;
        viewBottom = 240;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        rankScores = new int[]{0, 5500, 6200, 7000, 7500, 8900};
        weaponPrices = new int[][]{{0, 1000, 1500, 2500}, {0, 0, 0, 0}, {0, 3000, 3500, 4100}, {0, 2000, 3500, 5000},
                {0, 1500, 2000, 2500}};
        itemPrices = new int[][]{{0, 900, 1000, 1250}, {0, 600, 850, 1060}, {0, 300, 420, 500}, {0, 280, 400, 550},
                {0, 500, 650, 1000}};
        shopOpen = false;
        saveBuffer = new byte[64];
        levelRecords = new byte[6][5][2];
        upgradeRecords = new byte[5][2];
        resultSelection = -1;
        playTime = 0L;
        cheatEnabled = false;
        cheatActive = false;
        slotData = new byte[3][][];
        slotSizes = new int[3];
        int[] shadeColors = {2134982977, 2134982977, 1598112065, 1598112065, 2134982977, 2133535531, 2134982977, 2134982977,
                2134982977, 2134982977, 2134982977};
        cheatCodes = new String[]{"*#123_", "*#2233", "*#8877", "*721721", "#823823", "*#*377"};
        cheatIndex = -1;
        inputBuffer = new StringBuffer(13);
        timestamps = new long[10];
        entryNames = new String[16];
        entryValues = new int[16];
        entryTypes = new byte[16];
        entryFlags = new byte[16];
        entryX = new int[16];
        entryY = new int[16];
        entryWidth = new int[16];
        entryHeight = new int[16];
        entryColors = new int[16];
        entryLinks = new int[16];
        // Holds the same ten array objects, not copies. Writing entryX[i] and writing through
        // entryTables[4] change the same element. Each element must be cast back to its own array
        // type before use.
        entryTables = new Object[]{entryNames, entryValues, entryTypes, entryFlags, entryX, entryY, entryWidth, entryHeight, entryColors, entryLinks};
        menuLabels = new String[4];
        spriteFrames = new short[33][][];
        spriteIds = new short[17];
        spriteBounds = new int[4];
        mapX = 0;
        mapY = 0;
        yesNoTexts = new short[]{1027, 1026};
        dialogDelays = new int[]{200, 250, 100, 150, 100, 200};
        dialogSelection = -1;
        dialogState = 0;
        fadeIn = true;
        fadeOut = false;
        nextScreen = -1;
        screenTimer = 0;
        redraw = true;
        particles = new int[100][5];
    }

    /**
     * Takes the MIDlet and Display as Object and casts them, so passing anything else throws
     * ClassCastException before any table is built.
     */
    GameCanvas(Object midletObject, Object displayObject) {
        // self is set first. instance is only set later, after the key maps are built.
        self = this;
        initState = -1;
        painting = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        // Runs before the key maps, sound slots and style rows exist.
        updateFullScreen();

        // Initialize Action maps
        actionToKeyCode = new Hashtable();
        keyCodeToAction = new Hashtable();

        // Hashtable stores objects, so each key code and action is wrapped in Integer. Lookups
        // must also use an Integer key, which matches by value.
        keyCodeToAction.put(new Integer(KEY_0), new Integer(6));
        keyCodeToAction.put(new Integer(KEY_1), new Integer(7));
        // Digits 2, 4, 5, 6 and 8 give the same actions as the up, left, enter, right and down
        // navigation keys below, so the keypad and the navigation keys drive the same logic.
        keyCodeToAction.put(new Integer(KEY_2), new Integer(ACTION_UP));
        keyCodeToAction.put(new Integer(KEY_3), new Integer(9));
        keyCodeToAction.put(new Integer(KEY_4), new Integer(ACTION_LEFT));
        keyCodeToAction.put(new Integer(KEY_5), new Integer(ACTION_ENTER));
        keyCodeToAction.put(new Integer(KEY_6), new Integer(ACTION_RIGHT));
        keyCodeToAction.put(new Integer(KEY_7), new Integer(13));
        keyCodeToAction.put(new Integer(KEY_8), new Integer(2));
        keyCodeToAction.put(new Integer(KEY_9), new Integer(15));
        keyCodeToAction.put(new Integer(KEY_HASH), new Integer(17));
        keyCodeToAction.put(new Integer(KEY_STAR), new Integer(16));

        // The soft keys map to actions 18 and 19.
        keyCodeToAction.put(new Integer(SOFTKEY_EXIT), new Integer(18));
        keyCodeToAction.put(new Integer(SOFTKEY_PAUSE), new Integer(19));

        // Despite its name, this map is also keyed by key code and yields an action number. It
        // takes only the negative navigation codes, so each key code sits in exactly one of the
        // two maps, and looking a code up in the other map finds nothing.
        actionToKeyCode.put(new Integer(KEY_ENTER), new Integer(ACTION_ENTER));
        actionToKeyCode.put(new Integer(KEY_UP), new Integer(ACTION_UP));
        actionToKeyCode.put(new Integer(KEY_DOWN), new Integer(2));
        actionToKeyCode.put(new Integer(KEY_LEFT), new Integer(ACTION_LEFT));
        actionToKeyCode.put(new Integer(KEY_RIGHT), new Integer(ACTION_RIGHT));

        // launchTime and lastTick share one clock reading, so elapsed time between them starts at
        // zero.
        launchTime = System.currentTimeMillis();
        lastTick = launchTime;
        instance = this;
        sounds = new Sound[131];
        musicTracks = new Sound[3];
        effectSounds = new Sound[13];
        channelStates = new int[4];
        resourceStates = new int[51];
        // The loads are skipped when the static fields already hold data, as they do if a canvas
        // was built before. Any exception ends the try: if loadResInfo throws, loadExpressions is
        // not called and both fields may stay null, and construction carries on.
        try {
            if (resInfo == null) {
                loadResInfo();
            }
            if (expressions == null) {
                loadExpressions();
            }
        } catch (Exception e) {
            // missing resource data is tolerated at startup
        }
        // The clip starts as the whole 400 by 240 screen, and the style level starts at 0.
        styleLevel = 0;
        clipLevel = 0;
        clipRight = screenWidth;
        clipBottom = screenHeight;
        (styles = new int[15][])[0] = new int[5];
        resetStyle(0);
        styles[1] = new int[6];
        resetStyle(1);
        styles[8] = new int[3];
        resetStyle(8);
        styles[9] = new int[6];
        resetStyle(9);
        styles[10] = new int[20];
        resetStyle(10);
        styles[11] = new int[2];
        resetStyle(11);
        styles[12] = new int[5];
        resetStyle(12);
        styles[13] = new int[1];
        resetStyle(13);
        styles[5] = new int[1];
        resetStyle(5);
        styles[6] = new int[1];
        resetStyle(6);
        clipLeft = 0;
        // Set to true only after every allocated row has been reset.
        stylesReady = true;
        // Screen 40 is set and its transition applied before the random source is set up and the
        // device is configured.
        setScreen(40);
        applyTransition();
        initRandom();
        // Uses the static gameMidlet rather than the midlet argument, and the literals 400 and 240
        // rather than screenWidth and screenHeight.
        Device.setup(gameMidlet, instance, 400, 240);
        // getAppProperty returns null when the attribute is absent. After trimming, only the exact
        // value "1" enables blood: " 1 " does, while "true" or "yes" does not.
        String appProperty = gameMidlet.getAppProperty("HAS-BLOOD");
        hasBlood = false;
        if (appProperty != null && appProperty.trim().equals("1")) {
            hasBlood = true;
        }
        sceneIndex = 0;
        // Eight channels are set up first, and then channels 0 to 7 each get a volume: 100 for
        // channels 4, 6 and 7, and 50 for the rest.
        Sound.setChannels(8);
        Sound.setVolume(0, 50);
        Sound.setVolume(1, 50);
        Sound.setVolume(2, 50);
        Sound.setVolume(3, 50);
        Sound.setVolume(4, 100);
        Sound.setVolume(5, 50);
        Sound.setVolume(6, 100);
        Sound.setVolume(7, 100);
    }
}
