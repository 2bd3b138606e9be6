/*
 * Holds the game's shared state in static fields and fills it in two stages. The static block
 * builds fixed lookup tables, lists of text and frame ids, price grids and groups of parallel
 * arrays. The constructor then binds the MIDlet and Display, builds the key-to-action maps, loads
 * resource data, sizes the style rows and sound slots, and sets up the audio channels. Java runs
 * static field initializers and the static block top to bottom, so the angle constants are ready
 * before the block runs and everything is ready before any constructor call. Nearly all state is
 * static, so a second canvas shares and overwrites what the first one set.
 */

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
    /**
     * Panel states used by animateMenuPanel. Fade-in counts panelStep up to 10 and then holds at
     * FADE_IN_DONE; fade-out counts down to 0 and ends at NONE, which stops drawing.
     */
    private static final int MENU_NONE = -1;
    private static final int MENU_FADE_IN = 0;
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
    private static final int MENU_FADE_IN_DONE = 1;
    private static final int MENU_FADE_OUT = 2;
    /**
     * Indices into animFrames for the options toggle tiles and the menu panel.
     */
    private static final int ANIM_TOGGLE_TILES = 19;
    private static final int ANIM_MENU_PANEL = 29;
    /**
     * drawSpriteSet adds the row index to this base to pick the sprite set.
     */
    private static final int ANIM_SPRITE_SET_BASE = 67;
    private static final int ACTION_LEFT = 3;
    private static final int ACTION_RIGHT = 4;
    /**
     * Written into exprValues[0] by showScreenAfterLoad; initLevelState writes 5 there instead.
     */
    private static final int LOAD_THEN_SHOW = 4;
    private static final int ACTION_ENTER = 5;
    /**
     * Number of bar segments in drawBar and number of cell slots per row copied by drawSpriteSet.
     */
    private static final int SEGMENT_COUNT = 5;
    /**
     * The constructor reads this for Device.setup and the HAS-BLOOD property but never assigns it,
     * so it must be set before a GameCanvas is built.
     */
    static GloftMOTR gameMidlet;
    //--------------------------------------------------------------------------
    // private static fields
    //--------------------------------------------------------------------------

    /**
     * The constructor sets both instance and self to the new canvas. Because all the state around
     * them is static, every instance shares it.
     */
    private static GameCanvas instance;
    private static String[] statsTitles;
    private static Image tintImage;
    /** Set by the constructor when the HAS-BLOOD application property is "1" */
    public static boolean hasBlood;
    /**
     * Set by showNotify; the next update opens the pause menu, or, while the screen is not
     * complete, drops the request and plays interruptedSound again.
     */
    private static boolean resumePending;
    /**
     * Frame counter; runTimeUpPhase uses it to blink its prompt.
     * Read by drawDialogPage for blinking and by updateCamera for the parity of the continuous shake.
     */
    public static int frameCount;
    /**
	 * Runs from 0 up to 2000 and then drops back to exactly 0 rather than carrying the excess, so
	 * 1990 plus a frameDelta of 20 gives 0, not 10.
	 */
    private static long elapsedTicks;
    /**
     * Counted down every frame and never set, so it is 0 before the first frame and negative after;
     * the pause menu may be opened only while it is 0 or less.
     */
    private static int pauseDelay;
    /**
     * Set by hideNotify and cleared by showNotify; playSound plays nothing while it is set.
     */
    private static boolean hidden;
    /**
   * Sound playing on channel 0 when hideNotify ran, or -1 when none was or reading it throws.
   */
    private static int interruptedSound;
    private static long framesPerSecond;
    private static long fpsFrameTicks;
    private static long fpsClock;
    private static boolean keyRepeat;
    private static boolean showFps;
    /**
     * Starts at -1, meaning no screen.
	 * Id of the screen that is current; the draw steps of screens 4 and 9 compare against it, so
	 * parts of their groups are drawn only while that screen is current.
	 */
    static int screenId;
    /**
     * Eight-slot screen stack. stackDepth starts at -1 until the first screen change sets it to
     * 0.
	 * Holds the screens below the current one; entries start at index 1 because pushing
	 * pre-increments stackDepth, so stackDepth is both the count and the index of the top entry.
	 */
    private static int[] screenStack;
    private static int stackDepth;
    /**
	 * 0 replaces the whole stack, 1 pushes onto it, 2 pops it; applyTransition reads it only while
	 * transitionPending is set.
	 */
    private static int transitionType;
    private static int targetScreen;
    private static boolean transitionPending;
    /**
     * 128 rows of two ints.
	 * Indexed by screenId: slot 0 counts frames since the screen was entered, and slot 1 holds the
	 * transition, complete and locked bits.
	 */
    private static int[][] screenFlags;
    /**
     * Frames spent in the current enter or exit transition; reset when a transition starts.
     */
    private static int transitionTicks;
    private static boolean enterTransition;
    private static boolean exitTransition;
    /**
	 * Sixteen timers, each accumulating frameDelta in slot 1 on every frame that slot 0 is
	 * positive.
	 */
    private static int[][] screenTimers;
    public static int currentLevel;
    private static boolean freshStart;
    /**
     * Cleared by a type 22 record, which then processes the bonus record that loadNextChunk
     * skipped while this was set.
     */
    private static boolean firstLoad;
    /**
	 * Set as 172 minus the width of the difficulty label, then added to entry 6's x so that label
	 * ends at the same point whatever its length.
	 */
    private static int modeLabelOffsetX;
    /**
	 * Starts at 3 on the loading screen and only grows, because each draw takes the larger of it
	 * and the newly computed width.
	 */
    private static int progressBarWidth;
    private static short[] mainMenuEntries;
    /**
	 * Index into mainMenuEntries; menuScroll is the first of the four visible rows, and the update step
	 * keeps menuIndex - menuScroll between 0 and 3.
	 */
    private static int menuIndex;
    private static int menuScroll;
    /**
	 * Sum of the positive levelScores values over 25 levels, scaled by 100/75; a sum of 30 gives 40.
   * Drawn as a number followed by "%" beside button 1 only.
	 */
    private static int completionPercent;
    /**
	 * Set when the loading screen is left and when screen 2 moves on; the main menu's enter step
	 * clears it and plays sound 0 once.
	 */
    private static boolean menuSoundPending;
    private static boolean vibrationEnabled;
    private static int optionCursor;
    /**
     * Five text ids. pauseOptionTexts repeats the first four in the same order, and helpMenuTexts and
     * exitConfirmTexts hold the same two ids, so a change to one list may need copying to its
     * twin.
     */
    private static short[] optionTexts;
    private static boolean tilesShifted;
    private static int modeCursor;
    private static short[] helpMenuTexts;
    private static String creditsText;
    private static short[] creditsLines;
    /**
	 * Vertical position of the scrolling text, computed each update as scrollStartY + scrollSpeed
	 * * scrollTime / 1000, so scrollSpeed is in pixels per second and is negative for upward
	 * motion.
	 */
    private static int scrollY;
    private static int scrollStartY;
    private static int scrollSpeed;
    private static int scrollTime;
    private static int firstLine;
    /**
	 * Number of wrapped lines drawn at once: the lines that fit the 193-pixel window plus two
	 * partial ones.
	 */
    private static int visibleLines;
    private static int targetScrollY;
    private static int creditLineHeight;
    private static int creditLineSpacing;
    private static boolean fullRedraw;
    /**
	 * Same four-row window scheme as menuIndex and menuScroll, applied over careerMenuTexts.
	 */
    private static int careerCursor;
    private static int careerScroll;
    private static short[] careerMenuTexts;
    /**
     * Six rows that cover every distinct ordering of two 20s and two 30s, for example {20, 20, 30,
     * 30} and {30, 20, 20, 30}.
     * Base stat values per set and stat.
     */
    private static int[][] baseStats;
    /**
     * Five tables, each with four rows of four bytes. In every table, row k equals k times row 1:
     * table 0 runs (0,0), (8,5), (16,10), (24,15), and table 1 is all zeros.
     * Indexed [slot][chosen value][stat]; initLevelState adds one entry per slot to the row's base
     * stats.
     */
    private static byte[][][] partStats;
    /**
	 * Set being browsed, 0 to 5; selectedSet holds the set that was committed.
	 */
    private static int browsedSet;
    /**
	 * X of the browsed sprite set; 207 is its resting position, and a change of slot moves it one
	 * slot width, 251, to either side.
	 */
    private static int slideX;
    /**
	 * 0 while browsing, 1 while a purchase waits for confirmation, 2 while the not-enough-coins
	 * message is shown.
	 */
    private static int dialogState;
    /**
     * Per-mille bonuses applied in setupRace: indexes 0 and 1 to the drive bound (maxDrive) and 2
     * to the lean force (leanTorque), so a value of 100 adds a tenth.
     */
    private static int[] upgradeStats;
    private static int panelStep;
    private static int panelState;
    private static String panelText;
    /** Selected slot on the shop screen, -1 for none */
    private static int cursor;
    /**
     * upgradeFrames, upgradeNames, upgradeOptions, shownUpgrades and optionPrices all have five
     * rows, and the same index means the same slot in each.
     * Icon frame per slot.
     */
    private static short[] upgradeFrames;
    /** Name string id per slot */
    private static short[] upgradeNames;
    /**
     * Each row holds four consecutive frame ids, one per upgrade step. The rows are not in frame
     * order: slot 1 uses 44 to 47 and slot 3 uses 36 to 39.
     * Option values per slot.
     */
    private static short[][] upgradeOptions;
    /**
     * One byte per slot, starting at zero. Used as a column index into the four-wide option and
     * price rows, it must stay within 0 to 3.
     * Five chosen cell values for drawSpriteSet; on screen 10 they are not refreshed, so whatever
     * was stored last is drawn.
     * Option previewed per slot.
     */
    private static byte[] shownUpgrades;
    /** Shop screen state: 0 slot list, 1 option choice, 2 purchase prompt, 3 not enough money */
    private static int upgradeState;
    /** First visible slot row */
    private static int upgradeScroll;
    /** Page of the full list */
    private static int achievementPage;
    /** Row of the page picked by touch, -1 for none */
    private static int touchedAchievementRow;
    // ----------------- Achievement list page (pagination)--------------------

    /** First displayed entry */
    private static int achievementScroll;
    /** Selected entry */
    private static int achievementCursor;
    // --------------------------- Achievement list ----------------------------
    /** Entry ids shown in the list */
    private static int[] achievementList;
    /**
     * Award shown by screen 20: an entry number 0 to 13, or -1 for the entries just added to
     * achievementList (achievementList[0] to achievementList[achievementListSize - 1]).
     */
    private static int awardId;
    /** Number of entries in the list */
    private static int achievementListSize;
    private static int selectedSlot;
    /** Whether the full list is shown */
    private static boolean allAchievementsShown;
    /** Entries added during play that the notice ticker has still to show, eight at most */
    private static int[] pendingNotices;
    /** Number of entries in pendingNotices */
    private static int pendingNoticeCount;
    /**
     * Five offsets that rise in steps of two, from 0 to 8.
     */
    private static int[] itemOffsets;
    private static int[] itemTexts;
    /**
     * Per slot, the label ids of its options; the array length is the option count, and the draw
     * code has frame and row space for four options per slot.
     */
    private static int[][] slotOptions;
    /**
     * The choice per slot shown in the preview while browsing; it is copied into outfit[slot][1]
     * only when the player equips, buys or leaves the shop.
     */
    private static byte[] previewChoice;
    /**
     * Shop input state: 0 choosing a slot, 1 choosing an option, 2 confirming a purchase, 3
     * showing the not-enough-money dialog.
     */
    private static int shopState;
    /**
     * Index of the first slot shown in the five visible rows; the slot drawn in row r is
     * slotScroll + r.
     */
    private static int slotScroll;
    /**
     * Drawn position of the character preview, moved toward the selected slot's layout position
     * during update.
     */
    private static int previewX;
    private static int previewY;
    /**
     * Thirteen parallel arrays of eight entries, all describing the same eight slots by index. The
     * references are final, but their contents can still change.
     * Per-ticker state for tickers 0 to 7: 0 off, 1 static text, 2 waiting before scrolling, 3
     * scrolling. The other ticker arrays are parallel to this one.
     */
    private static final int[] tickerState;
    private static final int[] tickerTimer;
    private static final int[] tickerX;
    private static final int[] tickerOffset;
    private static final int[] tickerY;
    private static final int[] tickerAnchor;
    private static final int[] tickerWidth;
    private static final int[] tickerGap;
    private static final int[] tickerSpeed;
    private static final String[] tickerText;
    private static final int[] tickerFont;
    private static final int[] tickerColor;
    private static final int[] tickerTextWidth;
    static int selectedChapter;
    /**
	 * Per-chapter unlock threshold, filled once as the minimum of levelTable column 7 over the
	 * chapter's five levels, starting from 999.
	 */
    private static int[] chapterThresholds;
    private static int[] chapterPercents;
    /**
     * Per chapter, the tileSlots index of the tiles for layers 0 and 1. layer0Tiles and layer1Tiles
     * both have five entries. layer1Tiles holds each value from 2 to 6 exactly once.
     */
    static int[] layer0Tiles;
    private static int[] layer1Tiles;
    /**
     * The static block creates it with face 0, style 0 and size 8, which MIDP defines as the
     * system face, plain style and small size.
     */
    private static final Font smallFont;
    private static int selectedLevel;
    private static int shownChapter;
    private static short[] levelIcons;
    private static int[] tintBuffer;
    private static short[] tipTexts;
    private static short[] pauseOptionTexts;
    private static short[] exitConfirmTexts;
    /**
     * Milliseconds summed from frameDelta while timerRunning is set; compared against
     * levelParams entries 1 to 3 multiplied by 1000.
     */
    private static long elapsedTime;
    /** Updates of the running level since the race started; nothing reads it */
    private static long raceFrames;
    /**
     * Retries since the level was last started fresh; each costs 100 points in the results.
     */
    private static int retryCount;
    private static long deadline;
    /**
     * In modes 1 and 2 this is recomputed each update as deadline minus elapsedTime and may go
     * negative.
     */
    private static long timeLeft;
    /** Milliseconds the bike has been in the air; GameObject counts it and clears it on landing */
    static long airTime;
    /** Air-time bonus added by addTimeBonus; the results give 10 points per second of it */
    private static long bonusTime;
    private static long savedBonusTime;
    static int coinsTaken;
    static int specialsTaken;
    /** Points of the items taken by collectItem */
    private static int itemPoints;
    /** Full turns counted by addFlip, and how many of them went each way */
    private static int flipCount;
    private static int negativeFlips;
    private static int positiveFlips;
    private static int score;
    /**
     * Lags behind score and is stepped toward it by 10 per HUD frame, so the shown number counts
     * up.
     */
    private static int displayedScore;
    /**
     * Blinks left after the count-up ends; the count starts at 4 and drops by one every 4 HUD
     * frames.
     */
    private static int blinkCount;
    private static int blinkTimer;
    /**
     * Values kept by saveSnapshot and restored by startLevel when a level is retried instead of
     * started fresh.
     */
    private static int savedCoinsTaken;
    private static int savedSpecialsTaken;
    private static int savedItemPoints;
    private static int savedFlipCount;
    private static int savedNegativeFlips;
    private static int savedPositiveFlips;
    private static int savedScore;
    /**
     * One parameter row per level. Column 0 is the mode. Column 4 is the deadline in seconds for
     * mode 2 or the target score for mode 3. Column 7 is the total score needed to unlock, and
     * columns 15 to 17 control camera placement.
     * Per level: field 0 is the level type and field 7 the total score needed to unlock it. Levels
     * come five per group, so group g holds levels 5g to 5g+4.
     * One row per unlockable entry, 25 rows in five tiers of five; column 0 is the entry kind (1
     * to 3) and column 7 the star total that unlocks it.
     * Rows indexed by level 0 to 24; column 7 is compared with totalScore in isLevelPlayable.
     * Per-level values parsed by type 16 records: 26 rows of 24 ints, filled from a tag 228 header
     * plus counts of tag 203 entries.
     */
    private static int[][] levelTable;
    /**
     * Indices 1 to 3 are the rank limits; index 1 is the strictest. In modes 1 and 2 they are seconds,
     * in mode 3 score points.
     * Parameters of the loaded level: setupRace reads entries 9, 10 and 14, and resultsState reads
     * entries 1 and 3 as times in seconds for level types 1 and 2.
     */
    public static int[] levelParams;
    /**
     * While this is 0, unlockAchievement returns before adding anything.
     */
    private static int levelMode;
    /**
     * Modes 1 and 2 are timed and mode 3 is scored; mode 0 draws no rank and no speed gauge.
   * Chooses the value written into entry 8 of button 40's extra commands: 2075 when zero, 2074
   * otherwise.
     */
    private static int gameMode;
    private static int levelType;
    private static int musicId;
    /**
     * Counts down once per drawn HUD frame; element 17 shows only in its last 20 frames.
     */
    private static int flashTimer;
    public static boolean timerRunning;
    /**
     * Follows GameObject.nitro by 1 per HUD frame; the bar is full at 166.
     */
    public static int gaugeValue;
    private static short gaugeFrame;
    /**
     * Current needle angle, eased each frame toward needleTarget, which stays within
     * needleMin..needleMax.
     */
    private static int needleAngle;
    private static int levelMaxSpeed;
    private static int needleTarget;
    /**
     * needleMin and needleMax hold degreesToAngle(-130) and degreesToAngle(50). needleRange is their
     * difference, a 180-degree span in degreesToAngle units.
     */
    private static int needleMin;
    private static int needleMax;
    private static int needleRange;
    /**
     * Copied once from GameObject.maxSpeed during static setup. Later changes to
     * GameObject.maxSpeed do not reach this copy.
     */
    private static int speedRange;
    private static String rankLabel;
    private static String noticeText;
    /**
     * Left edge of the scrolling ticker text; it starts at 399 and moves 2 pixels left per drawn
     * frame.
     */
    private static int noticeX;
    private static int noticeWidth;
    /**
     * drawHud treats Integer.MIN_VALUE as not yet computed and fills it in once.
     */
    private static int timeLabelX;
    /**
     * Per HUD element: 0 shows it, 1 blinks it (outside screen 30), any other value hides it.
     */
    private static byte[] hudFlags;
    /**
     * -1 means no tutorial overlay; 16 keeps the hint box but skips the arrow and label.
     */
    public static int tutorialStep;
    public static int hintTextId;
    public static boolean levelCleared;
    private static int resultOffsetX;
    private static short titleX;
    private static int bikeX;
    private static int slideSpeed;
    private static short[] menuItems;
    private static boolean[] menuItemEnabled;
    /**
     * Set when the tutorial (level 25) is started from the help hub; leaving it then returns to
     * the help hub 5 instead of the career hub 8, and level 25 keeps no score.
     */
    private static boolean tutorialFromHelp;
    private static boolean menuDirty;
    private static boolean menuReload;
    /**
     * Final and fixed in the static block at 15 * 8 + 10 = 130 for the eight menuItems. Each
     * added menu item raises it by 15.
     */
    private static final int menuItemsHeight;
    private static int menuSelection;
    /**
   * When false, buttons 38 and 39 always use their unselected command sets and write 17 instead of
   * 16 into entry 7.
   */
    private static boolean shortcutsEnabled;
    /**
     * Set to -1 in countdownState phase 0, then runs from 0 to 3 as each one-second step passes.
     */
    static int countdownStep;
    /**
     * Time since the last countdown step; it grows by frameDelta and is reset to 0 at each step.
     */
    private static int countdownTimer;
    private static int countdownDigit;
    private static String modeText;
    /**
     * Text id to show after the current message is dismissed; -1 means none is queued.
     */
    private static int pendingMessage;
    /**
     * World whose levels selectNextLevel tries first; a negative value skips that search.
     */
    private static int preferredWorld;
    private static int starCount;
    /**
     * Indices 0 to 6 hold the separate score parts and index 7 holds their sum, clamped at zero.
     */
    private static int[] scoreParts;
    /**
     * Values currently on screen for each part, counted up toward scoreParts during the results
     * animation.
     */
    private static int[] shownScoreParts;
    private static int resultPhase;
    private static int countingPhase;
    private static int donePhase;
    private static int resultTicks;
    /**
     * Number of score parts whose counting has begun; it grows by one when the part at
     * revealedParts - 1 settles.
     */
    private static int revealedParts;
    /**
     * Number of levels the last finishLevel unlocked; screen 36 shows one block per level. Sprites
     * 0..newLevelCount-1 form the first set and newLevelCount..2*newLevelCount-1 the second.
     */
    private static int newLevelCount;
    private static int debugLineHeight;
    /** Set at level start for levels 1 and 2 once they have a score; their intro script is skipped */
    private static boolean skipIntroScript;
    private static boolean hudHidden;
    private static boolean countdownPaused;
    private static String[] debugLabels;
    /**
     * Ten action numbers that the key maps produce. Actions 16 to 19, from '*', '#' and the soft
     * keys, are not among them.
     */
    private static int[] actionList;
    /**
     * Only the reference is final: any class can still overwrite the six entries.
     */
    public static final int[] soundTable;
    /** Set at level load when column 18 of the level names an intro script */
    private static boolean hasIntroScript;
    /** Set by script command 125: once the intro script ends, the countdown screen 31 follows */
    private static boolean countdownAfterScript;
    /**
    * Counts phase-4 updates in which some script track still had key frames left; phase 5 skips
    * painting while it equals 1 and no dialog is open.
    */
    private static int scriptTicks;
    static boolean dialogOpen;
    public static boolean loading;
    public static int dialogCloseKey;
    /**
    * Position of the black bars painted at the top and bottom of the script screen; each paint
    * lowers it by one down to 0, where the bars sit fully off screen.
    */
    private static int hideTicks;
    private static boolean hasNewInput;
    private static boolean tutorialMusicPending;
    /**
    * One byte array per track of each script, copied by loadScripts from the source, with two
    * trailer bytes added that hold the offset of the track's first key frame.
    */
    private static byte[][][] scriptBytes;
    /**
    * Scene id of each script, searched by findScriptIndex; its length is the script count.
    */
    private static short[] scriptSceneIds;
    /**
    * Per-script frame counter: -1 means idle, 0 and up is the frame the next update plays, and -2
    * means the script has finished but was not rewound.
    */
    private static short[] scriptFrames;
    /**
    * Per-track read position into scriptBytes; a track is finished once this reaches its array
    * length minus the two trailer bytes.
    */
    private static int[][] scriptOffsets;
    private static boolean loaded;
    private static boolean forceExit;
    /**
    * Script to chain into once the current one ends; -1 means none, and -2 is set when a different
    * script starts while one is queued, after which command 101 empties the queue instead of
    * filling it.
    */
    private static int queuedScript;
    private static boolean busy;
    private static boolean scriptResumable;
    private static boolean scriptRunning;
    private static int cameraStepX;
    private static int cameraStepY;
    /**
     * activeSprites is allocated with the literal 32 and claimedTracks with maxSprites. Both lengths are 32
     * only while maxSprites stays 32, so change them together.
     */
    private static int maxSprites;
    /**
    * Objects currently taken over by script tracks, paired index by index with claimedTracks, which
    * holds the track number that claimed each one; at most maxSprites entries.
    */
    private static GameObject[] activeSprites;
    private static int[] claimedTracks;
    private static int spriteCount;
    private static long firstPaintTime;
    private static long nowMillis;
    private static int frameTicks;
    private static boolean fullRestart;
    /**
     * Padding character that stands in for a sprite marker; the marker width from font.getCharAdvance
     * of this character decides how many copies are needed.
     */
    private static char markerChar;
    /**
     * Added to every marker's computed padding count, so each sprite gets this many extra
     * characters of room.
     */
    private static int extraChars;
    /**
     * Its length is a fixed 96000 set in the static block and does not follow screenWidth or
     * screenHeight.
     */
    public static int[] screenPixels;
    public static boolean timeBonusPending;
    /**
     * Substitution values: slots 0 to 9 serve $0..$9 and slots 10 to 35 serve $A..$Z in either
     * case.
     */
    private static String[] paramValues;
    /**
     * Set by setDefaultParam; the next draw or layout of text runs substituteParams once and
     * clears it, so text after that is used as given until it is set again.
     */
    public static boolean substitutePending;
    /**
     * Filled by layoutText with one string per line; lineBufferCount then holds the number of lines.
     */
    private static String[] lineBuffer;
    private static int lineBufferCount;
    private static int scrollTextId;
    private static int scrollFont;
    private static int scrollStyle;
    /**
     * Scroll phase: -1 when every line fits, 0 waiting at the top, 1 moving, 2 holding at the
     * bottom.
     * -1 draws the whole text through drawStyledText; any other value draws the pre-split scrollLines.
     */
    private static int scrollState;
    private static int scrollTimer;
    private static int autoScrollSpeed;
    private static int scrollLineHeight;
    private static int scrollVisibleLines;
    private static String[] scrollLines;
    private static int lineTotal;
    /**
     * Pixel offset of the scroll window, running from 0 at the top to scrollEnd, which is zero or
     * negative, at the bottom.
     */
    private static int lineOffset;
    private static int scrollEnd;
    private static short[] paletteData;
    /**
     * The constructor allocates 131 sprites, 3 fonts and 13 tile slots, and each entry
     * starts null.
     */
    private static SpriteFont[] fonts;
    public static SpriteFont[] sprites;
    private static int[] soundInfo;
    /**
     * Flat table of 10-byte records: byte 0 type, byte 1 slot index, byte 2 a key into exprResults
     * (value 2 makes processCellRecord skip the record), bytes 3 to 6 a big-endian control word,
     * byte 7 the resource group, bytes 8 and 9 a big-endian resource index.
     */
    private static byte[] resInfo;
    /**
     * The static block allocates 27 rows, and each row starts null.
     * Indexed by table number and then by index within that table, gives the record number in
     * resInfo.
     */
    private static short[][] resRecords;
    /**
     * Bytecode of each condition expression, indexed by expression id.
     */
    private static byte[][] expressions;
    /**
     * Variables that expression opcode 4 pushes by index.
     */
    private static int[] exprValues;
    /**
     * Cached result per expression id, valid where exprCached is true.
     * Indexed by the byte 2 key of a record; a record is needed only while its key's count is
     * above zero.
     */
    private static int[] exprResults;
    /**
     * One flag per record marking it for loading; it stays null until the setup step of
     * loadNextChunk, and loadCell does nothing before then.
     */
    private static boolean[] cellUsed;
    private static boolean[] exprCached;
    /**
     * Operand stack shared by all evaluateExpr calls, including nested ones; stackTop is the next
     * free slot.
     */
    private static int[] valueStack;
    private static int stackTop;
    private static boolean loadFinished;
    /**
     * Set to -2 when loading starts; the draw step treats any negative value as 0.
     * Loading state: -2 and -1 are the two setup steps of loadNextChunk, after which it counts the
     * records handled so far against loadTarget.
     */
    private static int loadProgress;
    /**
     * Position of the next record the loading scan looks at; it only moves forward.
     */
    private static int scanIndex;
    /**
     * Denominator for the progress bar: width = progress * 400 / loadTarget, so progress 50 of
     * 200 gives 100 pixels.
     * Target for loadProgress: 100 for the first step, then the number of records marked in
     * cellUsed, raised by loadCell for each record marked later.
     */
    private static int loadTarget;
    private static boolean saveLoaded;
    private static boolean gcPending;
    private static boolean layersReady;
    /**
     * Script bytes for the current stage, filled by prepareLevel from the resource selected there.
     */
    private static byte[] currentScript;
    /**
     * Set only when loadScript meets an opcode 232 record.
     */
    static GameObject player;
    static GameObject cameraObject;
    /**
     * Random value picked on the previous prepareLevel call, so the next pick can differ from it.
     */
    private static int lastChoice;
    private static boolean trigTablesReady;
    /**
     * Smaller of the widths of layers 1 and 3, worked out at the end of loadScript; levelHeight
     * does the same with the heights.
     */
    static int levelWidth;
    static int levelHeight;
    /**
     * Tile image slots, also read by the type 8 display setup, so their records must be processed
     * before it.
     */
    private static SpriteFont[] tileSlots;
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    /**
     * Six values rising from 0 to 8900, one more than the five entries in layer0Tiles and
     * layer1Tiles.
     * Price of each set, compared with money and subtracted from it on purchase.
     */
    private static int[] setPrices;
    /**
     * Five rows of four prices, one row per slot and one column per option. Column 0 is always 0,
     * and row 1 is all zeros. itemPrices has the same shape.
     * Price per slot and option.
     */
    private static int[][] optionPrices;
    private static int[][] itemPrices;
    private static boolean prevActionPending;
    /**
     * Per level: -2 marks a level with the not-yet-played marker, and a value above 0 is shown as
     * a result.
     * Five entries per world, indexed from worldIndex * 5; finishLevel counts only positive
     * values.
     * Per-level status bytes; a level counts as playable only when its entry is -2 and enough
     * stars have been collected.
     * One byte per level: -2 means no score yet, and totalScore is the sum of the positive entries
     * only.
     */
    private static byte[] levelScores;
    private static int totalScore;
    /** Money available in the shop */
    private static int money;
    /**
     * Six by five pairs of bytes. outfit holds five pairs.
     * Per set, five rows of [flag, choice]; the choice indexes partStats to add that row's stat
     * bonus.
     * Indexed [set][slot][...]; entry 1 of each slot holds the value chosen for that slot.
     * Per set and slot: [0] mask of bought options, [1] equipped option.
     * Indexed [set 0..5][slot 0..4]; entry [0] is a bit mask read by isStageUnlocked and
     * isChapterUnlocked.
     */
    private static byte[][][] bikeUpgrades;
    /** Set being edited in the shop */
    private static int selectedSet;
    /**
     * Per slot: field 0 is a bit set of owned options (bit n set means option n is owned), field 1
     * the equipped option.
     */
    private static byte[][] outfit;
    private static int worldIndex;
    private static int lastLevel;
    /**
   * When nonzero, buttons 30 and 31 trade positions in both drawButton and layoutElement.
   */
    public static byte controlScheme;
    /** Mask of entries added to the list */
    private static int achievementFlags;
    public static long completedLevels;
    private static int collectedFlags;
    private static int totalRetries;
    private static boolean linkUnvisited;
    private static String notificationText;
    private static int notificationTick;
    private static int notificationX;
    private static int notificationTargetX;
    private static int lastSoundId;
    private static long lastSoundTime;
    private static boolean musicEnabled;
    private static boolean effectsEnabled;
    /**
     * Three rows that start null, with one entry of fontAlphas per row.
     * Untouched alpha bytes per font, palette and color, so applyAlpha always scales from the
     * originals and repeated fades never compound.
     */
    private static byte[][][] savedAlphas;
    private static int[] fontAlphas;
    private static String[] rankNames;
    /**
     * Six fixed strings made of '*', '#', digits and one '_'. cheatBuffer starts with room for 13
     * characters and grows if more are appended.
     */
    private static String[] cheatCodes;
    /**
     * -1 means no override; any other value replaces the computed stars for one finishLevel call
     * and is then reset.
     */
    private static int starOverride;
    static boolean freeMovement;
    static boolean invincible;
    /**
     * Time in ms of the last engine sound GameObject played, so it plays at most once a second.
     */
    static long lastEngineSound;
    /**
	 * Rolling buffer of keypad characters, capped at twelve, that is matched against cheatCodes.
	 */
    private static StringBuffer cheatBuffer;
    private static String matchedText;
    private static long[] statsValues;
    private static String[] targetTexts;
    /**
	 * The popup arrays are parallel and valid for indices 0..popupCount-1, with at most 16
	 * entries; removal goes through every array in popupArrays, so a new per-popup array must be
	 * listed there to stay aligned.
	 */
    private static String[] popupTexts;
    private static int[] popupCounts;
    private static byte[] popupStates;
    private static byte[] popupTypes;
    private static int[] popupX;
    private static int[] popupWidths;
    private static int[] popupY;
    private static int[] popupAlphas;
    private static int[] popupTimers;
    private static int[] popupValues;
    /**
     * Filled in the static block with the ten entry arrays in a fixed column order.
     */
    private static Object[] popupArrays;
    private static int popupCount;
    private static byte[][] popupFrameAlphas;
    private static int dialogId;
    private static int storyDialogId;
    private static boolean dialogReopenPending;
    private static int dialogLine;
    /**
     * The four lines that drawDialogPage reveals; it needs at least four entries.
     */
    private static String[] dialogLines;
    /**
     * Character count of the current text; updateDialog caps revealedChars at this value.
     */
    private static int pageCharCount;
    /**
     * Characters revealed so far; it grows by 4 each update and never passes pageCharCount.
     */
    private static int revealedChars;
    private static boolean dialogInstant;
    /**
     * While true, the band is still opening: updateDialog ignores input and drawDialogPage draws the
     * band at height step dialogOpenStep.
     */
    private static boolean dialogOpening;
    /**
     * Opening step from 0 to 4, used as the step argument of drawBand.
     */
    private static int dialogOpenStep;
    /**
     * 33 rows allocated in the static block, and each row starts null.
     * Layout frames per screen.
     * Indexed [screen][element][field]; fields 2 and 3 are the element's position, as the
     * layoutElement calls use them.
     * Indexed by screen, then element, then field; fields 2 and 3 are passed to layoutElement as
     * positions, and field 8 holds a text id.
     * Indexed [group][row]. The handlers below read group 9 for the menu and group 8 for the
     * transition, using row fields such as 2, 3, 5, 6, 7, 8 and 9.
     * Indexed as [slot][frame]; each frame holds four header shorts followed by its parameters, in
     * the layout that runCommand reads.
     * Indexed as [group][entry]; layoutElement reads entries 2 and 3 of an entry as its x and y.
     */
    private static short[][][] animFrames;
    /**
     * Scratch command: loadFrameToTemp fills it from an animFrames entry, a screen patches single
     * elements, and runCommand draws it, so the stored entry is never changed.
     * Scratch frame that animateMenuPanel fills with loadFrameToTemp and edits before running it.
     * Working copy of a frame, filled by loadFrameToTemp().
     * Scratch copy of one layout row, filled by loadFrameToTemp and edited before runCommand so the
     * shared layout data is left unchanged.
     * Scratch row filled by loadFrameToTemp, then patched (position at index 2, style at 7, frame at 8)
     * before runCommand.
     * Scratch copy filled by loadFrameToTemp, so an element can be drawn with an offset without
     * changing the layout.
     * Scratch row. After loadFrameToTemp, handlers adjust fields 3, 6 or 8 and pass it to
     * runCommand, so each change lasts only until the next load.
     * Shared scratch buffer. loadAnimation, loadFrameToTemp and the rewriting cases of runCommand
     * all overwrite it, so its contents last only until the next such call.
     * Shared scratch list: after loadFrameToTemp, drawButton uses it as the command list, so only one
     * button's data can be held in it at a time.
     */
    private static short[] drawParams;
    /**
     * [0] and [1] hold the target position and [2] a mode value; [3] picks the updateCamera
     * behaviour, with 0 meaning snap to the target and 1 meaning follow the player.
     */
    private static int[] cameraTarget;
    public static int cameraX;
    public static int cameraY;
    private static int confirmAction;
    /**
   * -1 or an element id; for buttons 30 to 34 it picks a third, distinct look for buttons that are
   * neither pressed nor the selected item.
   */
    private static int selectedItem;
    private static int confirmText;
    private static int prevPointerAction;
    /**
   * 1 pressed, 2 released, 3 dragged; isTouched and isClicked also test 0 and 4, which no callback
   * here sets.
   */
    private static int pointerAction;
    private static int pointerX;
    /**
     * While holdActive is set, a slot row is drawn highlighted only while this is true and heldElement
     * names that slot's element.
     */
    private static boolean heldBlinkOn;
    private static int pointerY;
    private static short[] yesNoTexts;
    private static int[] dialogDelays;
    private static int dialogSelection;
    private static int sceneIndex;
    /**
     * When true, slot highlighting follows heldElement instead of the touch selection, and the
     * shop keeps its selection instead of clearing it to -1.
     */
    private static boolean holdActive;
    /**
     * Holds a touch element id; the shop compares it with slot + 15, so 15 to 19 stand for slots 0
     * to 4.
     * Element whose hold trackHold is timing, or -1 once the hold has fired.
     */
    private static int heldElement;
    /**
     * The shop reduces this modulo 20 to make the option marker pulse.
     * Counts calls to trackHold for the held element, and is reset to zero when the hold fires.
     */
    private static int holdTicks;
    /**
   * Set on every release and never cleared here.
   */
    public static boolean touchReleased;
    // Per element: x, y, width, height, visible flag
    private static int[][] elementBounds;
    /**
     * These Graphics fields start null, and the constructor does not set them.
     * Every draw helper here uses this; it must be set before any drawing method runs.
     * The target that drawImageRegion draws on and that getDisplayColor asks, so it must be set
     * before either is called.
     */
    public static Graphics graphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics currentGraphics = null;
    /**
     * Makes hideNotify call GameAudioPlayer.flush at most once while the flag stays true.
     * While true, paint skips the frame and run only sleeps 1 ms per tick.
     */
    static boolean paused;
    /**
     * startGameLoop runs only while this is negative and sets it to 0, so later calls return at once.
     * A negative value makes the next run tick release buffers and destroy the MIDlet.
     */
    private static int initState;
    private static long currentTime;
    /**
     * The starting screen size is 400 by 240. The constructor copies it into clipRight and
     * clipBottom. Device.setup and screenPixels use the literals 400, 240 and 96000 instead, so
     * changing these two alone does not resize them.
     * Passed with screenHeight to Display2.setup by type 8 records.
     * layoutElement hard-codes the same 400 by 240 space, for example element 73 covers 0,0 to
     * 400,240.
     * Used, swapped, as the clip bounds when drawing to bufferGraphics: screenHeight bounds device x
     * and screenWidth bounds device y.
     */
    private static int screenWidth = 400;
    private static int screenHeight = 240;
    private static Display display;
    private static boolean rendering;
    private static MIDlet midlet;
    /**
     * Target milliseconds per frame, about 12 frames per second.
     */
    private static int frameDelay = 83;
    private long lastFrameTime;
    /**
     * -1 paces frames by frameDelay, 0 only yields, and a positive value sleeps that fixed time
     * instead.
     */
    private static int sleepOverride = -1;
    /**
     * Added to scrollTime on every update; the scroll formula divides by 1000, so it is read as
     * milliseconds.
     * Milliseconds for this frame, added to elapsedTime and used to predict the remaining time
     * after this frame.
     * Added to countdownTimer every frame; the countdown needs 1000 of it for each step.
     * Milliseconds between the last two painted frames, clamped to 0..1000.
     */
    static int frameDelta;
    private static long previousTime;
    private static int totalTime;
    private static int paintFrameCount;
    static GameCanvas self;
    private static byte[] keyStates;
    private static byte[] keyBuffer;
    /**
     * While positive, all key state is cleared every frame; Integer.MAX_VALUE blocks keys until it
     * is reset, because that value is never decremented.
     */
    private static int keyBlockTime;
    /**
     * Both maps stay null until the constructor creates them.
     */
    private static Hashtable keyMap;
    private static Hashtable secondaryKeyMap;
    /**
   * Length used for both keyStates and keyBuffer in startGameLoop.
   */
    private static int keyCount = 24;
    private static int arcSteps = 256;
    private static Random random;
    private static int[] sineTable;
    private static int[] arcTable;
    /**
     * Assigned before the angle constants below, because static initializers run top to bottom.
     * Must stay declared above the angle constants, because their static initializers read it;
     * sin's masking also needs it to be a power of two.
     */
    private static int angleSteps = 256;
    /**
     * Computed during class setup, before the static block runs. Unlike the other three, angle270
     * is not final.
     * With 256 units per turn: 90 gives 64, 180 gives 128, 270 gives 192, 360 gives 256.
     */
    static final int angle90 = degreesToAngle(90);
    static final int angle180 = degreesToAngle(180);
    private static int angle270 = degreesToAngle(270);
    static final int angle360 = degreesToAngle(360);
    static final int fixedPi;
    private static InputStream resourceStream;
    private static boolean markSupported;
    private static String resourceName;
    private static int resourcePart;
    private static int partSize;
    private static int[] resourceOffsets;
    private static String requestedName;
    private static InputStream dataStream;
    private static int resourceType;
    private static byte[] resourceBytes;
    private static int resourceBytesOffset;
    /**
     * Byte position within the current resourceStream; seekEntry skips forward from it.
     */
    private static int streamPos;
    private static short entryCount;
    private static int entryType;
    private static boolean entryFlag;
    private static byte[][] strings;
    private static int[][] tableOffsets;
    private static String[][] stringTables;
    private static int textIndex;
    private static String encoding;
    /**
     * The constructor creates fifteen rows. Rows 0, 1, 5, 6 and 8 to 13 get arrays of fixed
     * length, and rows 2, 3, 4, 7 and 14 stay null.
     * Row 0 uses slot 1 as its limit, 2 as its value, 3 as its state and 4 as its speed; row 1
     * shifts these down one slot and adds a countdown in slot 5.
     * Effect parameters indexed as [slot][param]. resetStyle writes each slot's defaults, and
     * setStyleValue and getStyleValue touch single entries, so every row they index (up to slot
     * 13, and row 10 with at least 15 entries) must already exist.
     */
    private static int[][] styles;
    /**
    * Open only inside loadRecord or saveRecord, and closed and set to null before either returns.
    */
    private static RecordStore recordStore;
    private static int animationActive;
    private static boolean splashShown;
    static final boolean useCache;
    private static boolean stylesReady;
    /**
     * One bit per effect slot: bit n is set when slot n is enabled, so slot 12 is 4096 and slot 13
     * is 8192. renderEffect tests these bits to choose which effect runs.
     */
    private static int activeFlags;
    private static int animationTime;
    /**
     * Set only by blitImage on a visible blit: whether alpha was below 255, and the result's width
     * and height after any transpose.
     * Seeded by renderEffect with alphaEnabled and set by the pixel routines whenever their output
     * rewrites or carries partial alpha, so after a call it tells whether the result needs
     * blending.
     */
    static boolean alphaUsed;
    static int lastWidth;
    static int lastHeight;
    private static Image cacheImage;
    private static Graphics cacheGraphics;
    private static Image tempImage;
    /**
     * Mirror of the activeFlags bits for slots 0-4, kept by enableFlag and disableFlag. enableFlag
     * clears the other slots of its group from activeFlags but not here, so the two fields can
     * disagree.
     */
    private static int lowFlags;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static int clipLevel;
    /**
     * Set to 11 on entry. Input drops it to 10, which starts the countdown in the draw state. At 0
     * the update state switches screens.
     */
    private static int transitionTimer;
    private static int pendingScreen;
    /**
     * Kept in 0..statsTitles.length-1 by the wrapping in handleStats.
     */
    private static int statsIndex;
    private static int threshold;
    private static boolean refreshingScreen;
    private static int[] tableSizes;
    /**
    * Counts bytes consumed by the read helpers. readUnsignedByte adds only for bytes actually
    * read; readFully adds the full requested length.
    */
    private static int bytesRead;
    /**
    * The colour tintImage was last filled with; setTint rebuilds the tile only when this changes.
    */
    private static int tintKey;
    private static byte[][] tableBytes;
    /**
    * Maps a caller's table id (0 to 31) to the slot number stored in the table data, or to -1 when
    * nothing is loaded.
    */
    private static int[] tableIndex;
    /**
     * Camera lead in 8.8 fixed point; updateCamera adds it to the player position after shifting
     * it right by 8.
     */
    private static int cameraLeadX;
    private static int cameraLeadY;
    /**
     * Remaining frames of the decaying shake; only updateCamera's follow branch counts it down.
     */
    private static int shakeFrames;
    private static boolean shaking;
    private static int shakeAmplitude;
    private static int shakeDuration;
    private static int dialogTextId;
    private static int activeSide;
    private static int defaultSide;


    static {
        // By the time this block runs, the initializers written in the field declarations have
        // already run. The block sets the remaining fields, once per class load.
        fixedPi = 804;
        textIndex = 0;
        encoding = "UTF-8";
        splashShown = false;
        useCache = true;
        stylesReady = false;
        activeFlags = 0;
        styles = null;
        cacheImage = null;
        cacheGraphics = null;
        tempImage = null;
        lowFlags = 0;
        clipTop = 0;
        interruptedSound = -1;
        fpsClock = -1L;
        keyRepeat = false;
        showFps = false;
        screenId = -1;
        screenStack = new int[8];
        // A depth of -1 marks the empty screen stack.
        stackDepth = -1;
        screenFlags = new int[128][2];
        screenTimers = new int[16][2];
        firstLoad = true;
        menuSoundPending = false;
        vibrationEnabled = true;
        optionTexts = new short[]{1047, 1049, 1055, 1058, 1057};
        tilesShifted = false;
        helpMenuTexts = new short[]{1060, 1061};
        scrollTime = 0;
        firstLine = 0;
        visibleLines = 0;
        targetScrollY = 0;
        fullRedraw = false;
        careerMenuTexts = new short[]{14, 15, 16, 17, 18};
        baseStats = new int[][]{{20, 20, 30, 30}, {20, 30, 20, 30}, {20, 30, 30, 20}, {30, 30, 20, 20}, {30, 20, 30, 20},
                {30, 20, 20, 30}};
        partStats = new byte[][][]{{{0, 0, 0, 0}, {8, 5, 0, 0}, {16, 10, 0, 0}, {24, 15, 0, 0}},
                {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}},
                {{0, 0, 0, 0}, {5, 8, 0, 0}, {10, 16, 0, 0}, {15, 24, 0, 0}},
                {{0, 0, 0, 0}, {5, 5, 0, 0}, {10, 10, 0, 0}, {15, 15, 0, 0}},
                {{0, 0, 0, 0}, {5, 0, 5, 0}, {10, 0, 10, 0}, {15, 0, 15, 0}}};
        upgradeStats = null;
        upgradeFrames = new short[]{9, 17, 15, 11, 13};
        upgradeNames = new short[]{1072, 1075, 1074, 1073, 1076};
        upgradeOptions = new short[][]{{32, 33, 34, 35}, {44, 45, 46, 47}, {40, 41, 42, 43}, {36, 37, 38, 39}, {48, 49, 50, 51}};
        shownUpgrades = new byte[5];
        achievementPage = 0;
        touchedAchievementRow = -1;
        achievementList = new int[14];
        achievementListSize = 0;
        pendingNotices = new int[8];
        itemOffsets = new int[]{0, 2, 4, 6, 8};
        itemTexts = new int[]{1079, 1080, 1081, 1082, 1083};
        slotOptions = new int[][]{{56, 57, 58, 59}, {60, 61, 62, 63}, {64, 65, 66, 67}, {68, 69, 70, 71}, {72, 73, 74, 75}};
        previewChoice = new byte[5];
        tickerState = new int[8];
        tickerTimer = new int[8];
        tickerX = new int[8];
        tickerOffset = new int[8];
        tickerY = new int[8];
        tickerAnchor = new int[8];
        tickerWidth = new int[8];
        tickerGap = new int[8];
        tickerSpeed = new int[8];
        tickerText = new String[8];
        tickerFont = new int[8];
        tickerColor = new int[8];
        tickerTextWidth = new int[8];
        selectedChapter = -1;
        layer0Tiles = new int[]{8, 9, 10, 11, 12};
        layer1Tiles = new int[]{4, 2, 6, 3, 5};
        smallFont = Font.getFont(0, 0, 8);
        shownChapter = -1;
        levelIcons = new short[5];
        tipTexts = new short[]{1085, 1110, 1089, 1111, 2049, 2050, 2136, 2137, 2138, 2139};
        pauseOptionTexts = new short[]{1047, 1049, 1055, 1058};
        exitConfirmTexts = new short[]{1060, 1061};
        boolean[] toggles = {true, false};
        timerRunning = false;
        levelType = 0;
        timerRunning = false;
        needleMin = degreesToAngle(-130);
        // needleMax is assigned inside the expression, so needleRange = degreesToAngle(50) -
        // degreesToAngle(-130). Both calls run after angleSteps has been set.
        needleRange = (needleMax = degreesToAngle(50)) - needleMin;
        speedRange = GameObject.maxSpeed;
        timeLabelX = Integer.MIN_VALUE;
        hudFlags = new byte[8];
        slideSpeed = 10;
        menuItems = new short[]{2071, 2072, 2073, 1062, 1053, 2074, 2076, 1063};
        tutorialFromHelp = true;
        menuReload = false;
        // 15 pixels per credit line plus a margin
        menuItemsHeight = 15 * menuItems.length + 10;
        shortcutsEnabled = false;
        pendingMessage = -1;
        preferredWorld = -1;
        scoreParts = new int[8];
        shownScoreParts = new int[8];
        resultPhase = 0;
        countingPhase = 1;
        donePhase = 2;
        debugLineHeight = 20;
        debugLabels = new String[]{"HEAP", "FPS", "LOADING"};
        actionList = new int[]{5, 1, 2, 3, 4, 7, 9, 13, 15, 6};
        soundTable = new int[]{32, 31, 25, 13, 23, 9};
        loading = false;
        tutorialMusicPending = false;
        scriptResumable = true;
        scriptRunning = true;
        maxSprites = 32;
        activeSprites = new GameObject[32];
        claimedTracks = new int[maxSprites];
        markerChar = ' ';
        extraChars = 1;
        // one int per pixel of the 400x240 screen
        screenPixels = new int[96000];
        paramValues = new String[64];
        lineBuffer = new String[256];
        autoScrollSpeed = 1;
        resRecords = new short[27][];
        valueStack = new int[256];
        layersReady = false;
        levelHeight = 240;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        setPrices = new int[]{0, 5500, 6200, 7000, 7500, 8900};
        optionPrices = new int[][]{{0, 1000, 1500, 2500}, {0, 0, 0, 0}, {0, 3000, 3500, 4100}, {0, 2000, 3500, 5000},
                {0, 1500, 2000, 2500}};
        itemPrices = new int[][]{{0, 900, 1000, 1250}, {0, 600, 850, 1060}, {0, 300, 420, 500}, {0, 280, 400, 550},
                {0, 500, 650, 1000}};
        prevActionPending = false;
        levelScores = new byte[64];
        bikeUpgrades = new byte[6][5][2];
        outfit = new byte[5][2];
        lastSoundId = -1;
        lastSoundTime = 0L;
        musicEnabled = false;
        effectsEnabled = false;
        savedAlphas = new byte[3][][];
        fontAlphas = new int[3];
        int[] shadeColors = {2134982977, 2134982977, 1598112065, 1598112065, 2134982977, 2133535531, 2134982977, 2134982977,
                2134982977, 2134982977, 2134982977};
        cheatCodes = new String[]{"*#123_", "*#2233", "*#8877", "*721721", "#823823", "*#*377"};
        starOverride = -1;
        cheatBuffer = new StringBuffer(13);
        statsValues = new long[10];
        popupTexts = new String[16];
        popupCounts = new int[16];
        popupStates = new byte[16];
        popupTypes = new byte[16];
        popupX = new int[16];
        popupWidths = new int[16];
        popupY = new int[16];
        popupAlphas = new int[16];
        popupTimers = new int[16];
        popupValues = new int[16];
        // Holds the same ten array objects, not copies. Writing popupX[i] and writing through
        // popupArrays[4] change the same element. Each element must be cast back to its own array
        // type before use.
        popupArrays = new Object[]{popupTexts, popupCounts, popupStates, popupTypes, popupX, popupWidths, popupY, popupAlphas, popupTimers, popupValues};
        dialogLines = new String[4];
        animFrames = new short[33][][];
        drawParams = new short[17];
        cameraTarget = new int[4];
        confirmAction = 0;
        confirmText = 0;
        yesNoTexts = new short[]{1027, 1026};
        dialogDelays = new int[]{200, 250, 100, 150, 100, 200};
        dialogSelection = -1;
        dialogState = 0;
        heldBlinkOn = true;
        holdActive = false;
        heldElement = -1;
        holdTicks = 0;
        touchReleased = true;
        elementBounds = new int[100][5];
    }


    /**
     * Takes the MIDlet and Display as Object and casts them, so passing anything else throws
     * ClassCastException before any table is built.
     */
    GameCanvas(Object midletObject, Object displayObject) {
        // self is set first. instance is only set later, after the key maps are built.
        self = this;
        initState = -1;
        rendering = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        // Runs before the key maps, sound slots and style rows exist.
        updateFullScreen();

        // Initialize Action maps
        secondaryKeyMap = new Hashtable();
        keyMap = new Hashtable();

        // Hashtable stores objects, so each key code and action is wrapped in Integer. Lookups
        // must also use an Integer key, which matches by value.
        keyMap.put(new Integer(KEY_0), new Integer(6));
        keyMap.put(new Integer(KEY_1), new Integer(7));
        // Digits 2, 4, 5, 6 and 8 give the same actions as the up, left, enter, right and down
        // navigation keys below, so the keypad and the navigation keys drive the same logic.
        keyMap.put(new Integer(KEY_2), new Integer(ACTION_UP));
        keyMap.put(new Integer(KEY_3), new Integer(9));
        keyMap.put(new Integer(KEY_4), new Integer(ACTION_LEFT));
        keyMap.put(new Integer(KEY_5), new Integer(ACTION_ENTER));
        keyMap.put(new Integer(KEY_6), new Integer(ACTION_RIGHT));
        keyMap.put(new Integer(KEY_7), new Integer(13));
        keyMap.put(new Integer(KEY_8), new Integer(2));
        keyMap.put(new Integer(KEY_9), new Integer(15));
        keyMap.put(new Integer(KEY_HASH), new Integer(17));
        keyMap.put(new Integer(KEY_STAR), new Integer(16));

        // The soft keys map to actions 18 and 19.
        keyMap.put(new Integer(SOFTKEY_EXIT), new Integer(18));
        keyMap.put(new Integer(SOFTKEY_PAUSE), new Integer(19));

        // Like keyMap, this map is also keyed by key code and yields an action number. It
        // takes only the negative navigation codes, so each key code sits in exactly one of the
        // two maps, and looking a code up in the other map finds nothing.
        secondaryKeyMap.put(new Integer(KEY_ENTER), new Integer(ACTION_ENTER));
        secondaryKeyMap.put(new Integer(KEY_UP), new Integer(ACTION_UP));
        secondaryKeyMap.put(new Integer(KEY_DOWN), new Integer(2));
        secondaryKeyMap.put(new Integer(KEY_LEFT), new Integer(ACTION_LEFT));
        secondaryKeyMap.put(new Integer(KEY_RIGHT), new Integer(ACTION_RIGHT));

        // previousTime and lastFrameTime share one clock reading, so elapsed time between them starts at
        // zero.
        previousTime = System.currentTimeMillis();
        lastFrameTime = previousTime;
        instance = this;
        sprites = new SpriteFont[131];
        fonts = new SpriteFont[3];
        tileSlots = new SpriteFont[13];
        exprValues = new int[4];
        exprResults = new int[51];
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
        activeFlags = 0;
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
        lowFlags = 0;
        // Set to true only after every allocated row has been reset.
        stylesReady = true;
        // Screen 40 is set and its transition applied before the random source is set up and the
        // device is configured.
        setScreen(40);
        applyTransition();
        startGameLoop();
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
        GameAudioPlayer.setChannels(8);
        GameAudioPlayer.setVolume(0, 50);
        GameAudioPlayer.setVolume(1, 50);
        GameAudioPlayer.setVolume(2, 50);
        GameAudioPlayer.setVolume(3, 50);
        GameAudioPlayer.setVolume(4, 100);
        GameAudioPlayer.setVolume(5, 50);
        GameAudioPlayer.setVolume(6, 100);
        GameAudioPlayer.setVolume(7, 100);
    }

    /*
     * Runs a stack-based screen system one frame at a time. update advances the frame clock, sends
     * numbered events to the current screen through onScreenEvent, answers a two-button dialog, steps
     * two animation channels and redraws buttons. Screen changes are only recorded by setScreen,
     * pushScreen and requestPop, and applyTransition carries them out once no enter or exit transition
     * is running. Each screen's screenFlags row holds a frame counter in slot 0 and bits in slot 1 (0x1
     * enter, 0x2 exit, 0x4 complete, 0x8 locked). After the screen work, keypad presses are matched
     * against cheatCodes and an FPS readout may be drawn.
     */


	private void update() {
		sleepOverride = 40;
		// A mode of 2 survives exactly one update: the first frame prevPointerAction still holds the older
		// value, and on the next frame prevPointerAction equals 2 and the mode is reset to 0.
		switch (pointerAction) {
			case 1:
				if (!holdActive) {
					pointerAction = 4;
				}
				break;
			case 2:
				if (prevPointerAction == 2) {
					pointerAction = 0;
				}
				break;
			default:
				break;
		}
		prevPointerAction = pointerAction;
		elapsedTicks += frameDelta;
		if (elapsedTicks > 2000L) {
			elapsedTicks = 0L;
		}
		frameCount++;
		if (screenId >= 0) {
			pauseDelay--;
			if (!isComplete()) {
				// Until the screen is complete, a skip request only plays its sound and is then
				// discarded.
				if (!paused && resumePending && interruptedSound >= -1) {
					playSound(interruptedSound);
				}
				resumePending = false;
			}
			if (isComplete() && !enterTransition && !exitTransition && pauseDelay <= 0) {
				if (enterTransition || exitTransition) {
					resumePending = false;
				}
				// Key 18, a skip request or touching element 36 pushes screen 30 and applies it at
				// once; the early return skips the cheat and FPS handling for this frame. Screen
				// 26 ignores this and just drops the skip request.
				if (isKeyPressed(18) || resumePending || trackHold(36)) {
					if (screenId != 26) {
						clearKeyStates();
						GameAudioPlayer.reset(0);
						if (!resumePending) {
							playSound(10);
						}
						pushScreen(30);
						resumePending = false;
						applyTransition();
						return;
					}
					resumePending = false;
				}
			}
			// During an enter or exit transition the screen gets event 6 or 7 each frame, and
			// transitionTicks advances only if the handler did not clear the transition flag.
			if (enterTransition) {
				onScreenEvent(screenId, 6);
				if (enterTransition) {
					advanceTransition();
				}
			} else if (exitTransition) {
				onScreenEvent(screenId, 7);
				if (exitTransition) {
					advanceTransition();
				}
			} else {
				// While the locked bit is set, touching element 62 or 61, or selecting a button,
				// acts on the dialog identified by dialogId; both touch elements are hidden again
				// after a choice.
				if (isLocked()) {
					if (trackHold(62)) {
						playSound(10);
						switch (dialogId) {
							case 0:
								musicEnabled = false;
								effectsEnabled = false;
								setScreen(2);
								break;
							case 3:
								setScreen(13);
								break;
							default:
								requestPop();
								break;
						}
						hideElement(61);
						hideElement(62);
					} else if (trackHold(61)) {
						playSound(10);
						switch (dialogId) {
							case 0:
								musicEnabled = true;
								effectsEnabled = true;
								setScreen(2);
								break;
							case 1:
							case 9:
								save(false);
								initState = -1;
								break;
							case 2:
								boolean isSpecial = worldIndex != 0;
								resetProgress();
								save(false);
								if (isSpecial) {
									try {
										processCellRecord(157 + worldIndex);
									} catch (Throwable t) {
									}
								}
								setScreen(4);
								break;
							case 3:
								loadLevel(25);
								initLevelState();
								break;
							case 4:
								restartLevel();
								GameAudioPlayer.resume();
								break;
							case 5:
								showScreenAfterLoad(8);
								break;
							case 6:
								showScreenAfterLoad(3);
								break;
							case 7:
								if (tutorialFromHelp) {
									showScreenAfterLoad(5);
								} else {
									showScreenAfterLoad(8);
								}
								break;
							case 8:
								openNextScreen();
								break;
							default:
								break;
						}
						hideElement(61);
						hideElement(62);
					}
					// activeSide flips between 0 and 1, so up and down both move between the two
					// dialog buttons.
					if (isUpPressed() || isDownPressed()) {
						activeSide = 1 - activeSide;
						playSound(11);
					} else if (isSelectPressed()) {
						// Selecting the button whose value is 1027 takes the same branches as
						// touching element 62; every other button takes the element 61 branches.
						if (yesNoTexts[activeSide] == 1027) {
							switch (dialogId) {
								case 0:
									musicEnabled = false;
									effectsEnabled = false;
									setScreen(2);
									break;
								case 3:
									setScreen(13);
									break;
								default:
									requestPop();
									break;
							}
						} else {
							switch (dialogId) {
								case 0:
									musicEnabled = true;
									effectsEnabled = true;
									setScreen(2);
									break;
								case 1:
									save(false);
									initState = -1;
									break;
								case 2:
									boolean isSpecial = worldIndex != 0;
									resetProgress();
									save(false);
									if (isSpecial) {
										try {
											processCellRecord(157 + worldIndex);
										} catch (Throwable t) {
										}
									}
									setScreen(4);
									break;
								case 3:
									loadLevel(25);
									initLevelState();
									break;
								case 4:
									restartLevel();
									GameAudioPlayer.resume();
									break;
								case 5:
									showScreenAfterLoad(8);
									break;
								case 6:
									showScreenAfterLoad(3);
									break;
								case 7:
									if (tutorialFromHelp) {
										showScreenAfterLoad(5);
									} else {
										showScreenAfterLoad(8);
									}
									break;
								case 8:
									openNextScreen();
									break;
								case 9:
									save(false);
									initState = -1;
									break;
								default:
									break;
							}
						}
						playSound(10);
					}
				} else {
					hideElement(61);
					hideElement(62);
				}
				onScreenEvent(screenId, 4);
			}
			if (screenId >= 0) {
				// Re-checked because the screen event above may have changed or cleared screenId.
				screenFlags[screenId][0]++;
				for (int i = 0; i < 16; i++) {
					if (screenTimers[i][0] > 0) {
						screenTimers[i][1] += frameDelta;
					}
				}
			}
			int delta = frameDelta;

			// Row 0 rises by speed times delta until it reaches its limit (state 0 to 1) or falls
			// to 0 (state 2 to 3, which also clears flag 0). With value 90, limit 100, speed 3 and
			// delta 5, 90 plus 15 clamps to 100 and the state becomes 1.
			if (isFlagSet(0)) {
				int flag0Value = styles[0][2];
				if (styles[0][3] == 0) {
					if (flag0Value < styles[0][1]) {
						int i = flag0Value + styles[0][4] * delta;

						if (i >= styles[0][1]) {
							i = styles[0][1];
							styles[0][3] = 1;
						}

						styles[0][2] = i;
					}
				} else if (styles[0][3] == 2 && flag0Value > 0) {
					int i = flag0Value - styles[0][4] * delta;
					if (i <= 0) {
						i = 0;
						styles[0][3] = 3;
						disableFlag(0);
					}
					styles[0][2] = i;
				}
			}

			if (isFlagSet(1)) {
				// A positive countdown is decremented each frame while animationActive is set; a
				// negative one keeps it set without ever reaching zero.
				if (styles[1][5] != 0) {
					if (styles[1][5] > 0) {
						styles[1][5]--;
					}
					animationActive = 1;
				}

				int flag1Value = styles[1][1];
				// Row 1 clears its flag when it reaches its limit as well as when it falls back to
				// 0, unlike row 0.
				if (styles[1][2] == 0) {
					if (flag1Value < styles[1][0]) {
						int i = flag1Value + styles[1][3] * delta;

						if (i >= styles[1][0]) {
							i = styles[1][0];
							styles[1][2] = 1;
							disableFlag(1);
						}

						styles[1][1] = i;
					}
				} else if (styles[1][2] == 2 && flag1Value > 0) {
					int i = flag1Value - styles[1][3] * delta;
					if (i <= 0) {
						i = 0;
						styles[1][2] = 3;
						disableFlag(1);
					}
					styles[1][1] = i;
				}
			}

			animationTime += delta;
			onScreenEvent(screenId, 5);
			// Element 36 is shown under the same conditions that let it trigger the push to screen
			// 30 above.
			if (!isComplete() || pauseDelay > 0) {
				hideElement(36);
			} else {
				layoutElement(36, 0, 0, 3);
			}
			if (!enterTransition && !exitTransition) {
				// A focused element blinks by alternating its pressed and normal drawing each
				// frame; the others are redrawn only on a click or release.
				for (int element = 0; element < 100; element++) {
					if (holdActive && heldElement == element) {
						// the focused element blinks
						if (heldBlinkOn) {
							drawButton(element, true);
							heldBlinkOn = false;
						} else {
							heldBlinkOn = true;
							drawButton(element, false);
						}
					} else {
						if (isClicked(element)) {
							drawButton(element, true);
						} else if (isVisible(element)) {
							drawButton(element, false);
						}
					}
				}
			}
			applyTransition();
		}
		String[] codes = cheatCodes;
		matchedText = null;
		int keyIndex;
		// Scans keyStates from the highest slot down; keyIndex is the highest slot equal to 1, or
		// -1 when none is. The block below is skipped only when that slot is 0, and with -1 it
		// still runs, relying on the press checks.
		int slot = keyCount;
		while (true) {
			if (--slot < 0) {
				keyIndex = -1;
				break;
			}
			if (keyStates[slot] == 1) {
				keyIndex = slot;
				break;
			}
		}
		// typed keys are matched against the cheat codes, '_' matches any key
		int cheatIndex = -1;
		if (keyIndex != 0) {
			boolean appended = true;
			if (isKeyPressed(16) || trackHold(86)) {
				cheatBuffer.append('*');
			} else if (isKeyPressed(17) || trackHold(87)) {
				cheatBuffer.append('#');
			} else if (isKeyPressed(6) || trackHold(76)) {
				cheatBuffer.append('0');
			} else if (isKeyPressed(7) || trackHold(77)) {
				cheatBuffer.append('1');
			} else if (isUpPressed() || trackHold(78)) {
				cheatBuffer.append('2');
			} else if (isKeyPressed(9) || trackHold(79)) {
				cheatBuffer.append('3');
			} else if (isLeftPressed() || trackHold(80)) {
				cheatBuffer.append('4');
			} else if (isFirePressed() || trackHold(81)) {
				cheatBuffer.append('5');
			} else if (isRightPressed() || trackHold(82)) {
				cheatBuffer.append('6');
			} else if (isKeyPressed(13) || trackHold(83)) {
				cheatBuffer.append('7');
			} else if (isDownPressed() || trackHold(84)) {
				cheatBuffer.append('8');
			} else if (isKeyPressed(15) || trackHold(85)) {
				cheatBuffer.append('9');
			} else {
				appended = false;
			}
			if (appended) {
				// Dropping the oldest character keeps the buffer at twelve, so a code longer than
				// twelve can never match.
				if (cheatBuffer.length() > 12) {
					cheatBuffer.deleteCharAt(0);
				}
				int bufferLength = cheatBuffer.length();
				search:
				for (int c = 0; c < codes.length; ++c) {
					int codeLength;
					if ((codeLength = codes[c].length()) <= bufferLength) {
						int pos = 1;
						while (true) {
							if (pos > codeLength) {
								cheatBuffer.delete(0, bufferLength - codeLength);
								matchedText = cheatBuffer.toString();
								cheatBuffer.setLength(0);
								cheatIndex = c;
								break search;
							}
							char expected;
							if ((expected = codes[c].charAt(codeLength - pos)) != '_'
									&& cheatBuffer.charAt(bufferLength - pos) != expected) {
								break;
							}
							++pos;
						}
					}
				}
			}
		}

		if (cheatIndex >= 0) {
			if (cheatIndex == 5) {
				showFps = !showFps;
			} else {
				if (cheatIndex == 3) {
					// Outside screens 13 and 14 code 3 changes nothing, and on screen 14 only slot
					// 7 of levelParams is cleared before the screen gets event 0 again.
					if (screenId == 13) {
						if (chapterThresholds[selectedChapter] > totalScore) {
							chapterThresholds[selectedChapter] = -1;
						}
					} else if (screenId == 14 && levelParams[7] > totalScore) {
						levelParams[7] = -1;
						onScreenEvent(14, 0);
					}
				} else if (cheatIndex == 4) {
					money = 999999;
				}
				if (screenId == 27) {
					switch (cheatIndex) {
						case 0:
							// The last typed character picks the result: '0' to '3' set
							// starOverride and call finishLevel(true), '4' calls
							// finishLevel(false), and any other character does nothing.
							switch (matchedText.charAt(matchedText.length() - 1)) {
								case '0':
									starOverride = 0;
									finishLevel(true);
									break;
								case '1':
									starOverride = 1;
									finishLevel(true);
									break;
								case '2':
									starOverride = 2;
									finishLevel(true);
									break;
								case '3':
									starOverride = 3;
									finishLevel(true);
									break;
								case '4':
									finishLevel(false);
									break;
							}
							break;
						case 2:
							freeMovement = !freeMovement;
							cameraTarget[3] = 1;
							break;
					}
				}
			}
		}
		if (showFps) {
			// -1 marks an unset start time; the frame count is copied to framesPerSecond and
			// restarted each time more than a second has passed.
			if (fpsClock == -1L) {
				fpsClock = System.currentTimeMillis();
			}
			++fpsFrameTicks;
			if (System.currentTimeMillis() - fpsClock > 1000L) {
				framesPerSecond = fpsFrameTicks;
				fpsFrameTicks = 0L;
				fpsClock = System.currentTimeMillis();
				keyRepeat = false;
			}
		}
		if (showFps) {
			graphics.setColor(255);
			// Uses the MIDP system face, plain style and small size.
			graphics.setFont(Font.getFont(0, 0, 8));
			graphics.getFont().getHeight();
			graphics.drawString("FPS    : " + framesPerSecond, 65, 10, 0);
		}
	}


	public static String getString(int id) {
		return lookupString(id);
	}


	private static void advanceTransition() {
		++transitionTicks;
	}


	private static void setCompleteFlag() {
		screenFlags[screenId][1] |= 0x4;
	}


	/**
	 * Returns the number of frames the current screen has run since applyTransition last entered
	 * it.
	 */
	private static int getStateCount() {
		return screenFlags[screenId][0];
	}


	private static boolean isComplete() {
		// With no current screen both flag checks report false instead of indexing screenFlags with
		// -1.
		if (screenId < 0) {
			return false;
		} else
			return (screenFlags[screenId][1] & 0x4) == 0x4;
	}


	private static boolean isLocked() {
		if (screenId < 0) {
			return false;
		} else
			return (screenFlags[screenId][1] & 0x8) == 0x8;
	}


	private static void updateExitState() {
		if (screenId < 0) {
			return;
		}
		// Reads the exit bit when a change is requested, so a screen with that bit runs its exit
		// frames before applyTransition acts.
		exitTransition = screenId >= 0 && (screenFlags[screenId][1] & 0x2) == 0x2;
		transitionTicks = 0;
	}


	// runs the screen below the top of the stack for one frame
	private static void updatePreviousScreen() {
		final int depth = stackDepth;
		final int previous;
		if ((previous = peekScreen()) == -1) {
			return;
		}
		// Lowering stackDepth during events 8 and 5 lets the lower screen see the stack as it was
		// while it was on top; the saved depth is restored afterwards.
		stackDepth--;
		onScreenEvent(previous, 8);
		onScreenEvent(previous, 5);
		stackDepth = depth;
	}


	public static void setScreen(final int screen) {
		holdActive = false;
		transitionType = 0;
		targetScreen = screen;
		transitionPending = true;
		updateExitState();
	}


	private static void applyTransition() {
		if (!transitionPending || enterTransition || exitTransition) {
			return;
		}
		if (transitionType == 0) {
			final int pendingScreen = targetScreen;
			// Replacing sends events 3 and 1 to the current screen, then pops every stacked
			// screen, each briefly resumed with event 2, before entering the new one with events 0
			// and 2.
			if (screenId >= 0) {
				onScreenEvent(screenId, 3);
				onScreenEvent(screenId, 1);
			}
			while (stackDepth > 0) {
				exitScreen();
			}
			stackDepth = 0;
			onScreenEvent(screenId = pendingScreen, 0);
			onScreenEvent(screenId, 2);
			screenFlags[screenId][0] = 0;
		}
		if (transitionType == 1) {
			final int pendingScreen = targetScreen;
			// A push sends the current screen only event 3, not 1, since it stays on the stack and
			// is later resumed by exitScreen.
			onScreenEvent(screenId, 3);
			++stackDepth;
			screenStack[stackDepth] = screenId;
			onScreenEvent(screenId = pendingScreen, 0);
			onScreenEvent(screenId, 2);
			screenFlags[screenId][0] = 0;
		}
		if (transitionType == 2) {
			exitScreen();
		}
		if (screenId >= 0) {
			// The new screen's enter bit is read only after the change, so its enter frames start
			// on the next update.
			enterTransition = screenId >= 0 && (screenFlags[screenId][1] & 0x1) == 0x1;
			transitionTicks = 0;
		}
		transitionPending = false;
	}


	private static int peekScreen() {
		if (stackDepth == 0) {
			return -1;
		}
		return screenStack[stackDepth];
	}


	private static void pushScreen(final int pendingScreen) {
		holdActive = false;
		transitionType = 1;
		targetScreen = pendingScreen;
		transitionPending = true;
		updateExitState();
	}


	/**
	 * targetScreen is left unchanged, because a pop always returns to the screen stored at the top
	 * of the stack.
	 */
	private static void requestPop() {
		holdActive = false;
		transitionType = 2;
		transitionPending = true;
		updateExitState();
	}


	private static void exitScreen() {
		int closing;
		onScreenEvent(closing = screenId, 3);
		onScreenEvent(closing, 1);
		// The resumed screen receives only event 2, not event 0, and stackDepth must be above 0 or
		// slot 0 would be read as a screen.
		onScreenEvent(screenId = screenStack[stackDepth], 2);
		--stackDepth;
	}

    /*
     * Runs a set of numbered screens through one dispatcher: onScreenEvent takes a screen id and an
     * event code and runs that screen's enter, leave, show-again, hide, update or draw step. The
     * screens share static state: cursors and scroll offsets, option flags, level and score tables,
     * and the animFrames layout table, whose entries hold element positions at indexes 2 and 3 and
     * draw commands for runCommand. A screen's update step moves to another screen with setScreen or
     * pushScreen. Its enter step places touch elements with layoutElement, and its leave and hide
     * steps remove them with hideElement. Draw steps walk a frame group with drawAnimFrame and copy
     * some entries into drawParams to patch in values that change at run time. Many later screens hand
     * every event to one helper each.
     */


	// Event codes: 0 enter, 1 leave, 2 show again, 3 hide, 4 update and input, 5 draw.
	private static void onScreenEvent(int id, int event) {
		// Each case tests the event code with separate ifs, so a call runs only the block for that
		// event; a break inside a case leaves the switch and so ends the call just as return does.
		switch (id) {
		case 0: {
			if (event == 0) {
				// Touch elements 30 to 35 are hidden so none stays active while loading runs.
				for (int i = 30; i < 36; i++) {
					hideElement(i);
				}
				loadFinished = false;
				progressBarWidth = 3;
				loadProgress = -2;
				// Action 5 is the level load that later calls startLevel; action 4 only waits for
				// loading to finish and then goes to screen exprValues[3].
				if (exprValues[0] == 5) {
					rankNames = new String[4];
					targetTexts = new String[4];
					switch (gameMode) {
					case 0:
					case 1:
					case 2:
						// Modes 0 to 2 show the same time text in both arrays, with levelParams[1]
						// to [4] placed at indexes 3 down to 0.
						targetTexts[3] = rankNames[3] = GameUtil.formatTimeMs(levelParams[1] * 1000L);
						targetTexts[2] = rankNames[2] = GameUtil.formatTimeMs(levelParams[2] * 1000L);
						targetTexts[1] = rankNames[1] = GameUtil.formatTimeMs(levelParams[3] * 1000L);
						targetTexts[0] = rankNames[0] = GameUtil.formatTimeMs(levelParams[4] * 1000L);
						break;
					case 3: {
						// Mode 3 formats plain values and builds each rankNames entry by putting
						// the value into template 1078 as parameter 0; index 0 stays unset.
						targetTexts[3] = GameUtil.formatNumber(levelParams[1]);
						targetTexts[2] = GameUtil.formatNumber(levelParams[2]);
						targetTexts[1] = GameUtil.formatNumber(levelParams[3]);
						String template = getString(1078);
						for (int i = 3; i >= 1; i--) {
							setDefaultParam(0, targetTexts[i]);
							rankNames[i] = substituteParams(template);
						}
						substitutePending = false;
						break;
					}
					default:
						break;
					}
					// title frame
					animFrames[10][3][8] = (short) (gameMode == 0 ? 1036 : 1037 + selectedChapter);
					// A label 60 pixels wide gives an offset of 112.
					modeLabelOffsetX = 172 - measureText(1, 1043 + levelMode - 1);
				}
				stopSound(0);
				if (!firstLoad) {
					try {
						// Any failure here is swallowed, so the loading screen goes on even when
						// this record cannot be processed.
						processCellRecord(157 + worldIndex);
					} catch (Throwable t) {
						// failure is ignored here
					}
				}
				if (sprites[1] == null) {
					try {
						// Record 3 is processed only while sprites[1] is missing; on failure
						// memory is collected and loading goes on.
						processCellRecord(3);
					} catch (Exception e) {
						collectGarbage();
					}
				}
			}
			if (event == 1) {
				menuSoundPending = true;
			}
			if (event == 4) {
				// Until loadFinished is set, each update loads one more chunk; after a failure memory
				// is collected and the next update tries again.
				if (loadFinished) {
					if (exprValues[0] == 4) {
						setScreen(exprValues[3]);
					}
					if (exprValues[0] == 5) {
						// Starts the level, then either resumes a saved run with physics and the
						// script named in levelTable column 18 or moves to exprValues[3]. The
						// camera then follows the player when column 15 is 0, or is placed at
						// columns 16 and 17, and camera mode 1 is set either way.
						startLevel(true);
						if (hasIntroScript) {
							setupRace();
							startScript(findScriptIndex(levelTable[currentLevel][18]), false, true);
						} else {
							setScreen(exprValues[3]);
						}
						openBriefing();
						if (levelTable[currentLevel][15] == 0) {
							setCameraTarget(player.posX, player.posY);
							updateCamera();
							setCameraMode(1);
							return;
						}
						setCameraPosition(levelTable[currentLevel][16], levelTable[currentLevel][17]);
						updateCamera();
						setCameraMode(1);
					}
					break;
				}
				try {
					loadNextChunk();
				} catch (Exception e) {
					collectGarbage();
				}
			}
			if (event == 5) {
				// Clamps the negative start value so the bar width formula never goes below 0
				// before the first chunk.
				int progress = loadProgress < 0 ? 0 : loadProgress;
				if (exprValues[0] == 5) {
					short[][] frames = animFrames[10];
					int length = frames.length;
					for (int i = 0; i < length; i++) {
						if (!drawAnimFrame(10, i)) {
							if (i == 6) {
								loadFrameToTemp(10, i);
								drawParams[2] += modeLabelOffsetX;
								runCommand(drawParams);
							}
							// Entries 9 to 17 are drawn only when difficulty is not 0.
							if (i >= 9 && i <= 17 && levelMode != 0) {
								runCommand(frames[i]);
							}
							if (i == 18) {
								loadFrameToTemp(10, i);
								// With progress 50 and loadTarget 200 the width is 100; Math.max
								// keeps the bar from shrinking if progress is lower than an
								// earlier frame.
								drawParams[5] = (short) Math.max(progress * 400 / loadTarget, progressBarWidth);
								progressBarWidth = drawParams[5];
								runCommand(drawParams);
							}
							if (i == 22) {
								runCommand(frames[i]);
							}
						}
					}
				} else {
					// Loads that are not level loads clear the screen and draw only entry 18 and
					// later; the null check covers draws made before the layout table exists.
					clearScreen(0);
					if (animFrames == null || animFrames[10] == null) {
						break;
					}
					int length = animFrames[10].length;
					for (int i = 18; i < length; i++) {
						if (!drawAnimFrame(10, i) && i == 18) {
							loadFrameToTemp(10, i);
							drawParams[5] = (short) Math.max(progress * 400 / loadTarget, progressBarWidth);
							progressBarWidth = drawParams[5];
							runCommand(drawParams);
						}
					}
				}
			}
			return;
		}
		case 1: {
			if (event == 0) {
				openConfirmWindow(0, 126, 1026);
			}
			if (event == 4) {
				boolean answered = false;
				// Element 67 turns both effectsEnabled and musicEnabled on and element 68 turns both off; either
				// choice then moves on to screen 2.
				if (trackHold(67)) {
					effectsEnabled = true;
					musicEnabled = true;
					answered = true;
				} else if (trackHold(68)) {
					effectsEnabled = false;
					musicEnabled = false;
					answered = true;
				}
				if (answered) {
					setScreen(2);
				}
			}
			if (event == 5) {
				int length = animFrames[0].length;
				for (int i = 0; i < length; i++) {
					drawAnimFrame(0, i);
				}
			}
			return;
		}
		case 2: {
			if (event == 0) {
				layoutItem(73, 0);
				playSound(0);
			}
			if (event == 1) {
				hideElement(73);
			}
			// Any C input or holding element 73 opens the main menu, and menuSoundPending makes that menu
			// play sound 0 as it opens.
			if (event == 4 && (isFirePressed() || trackHold(73))) {
				menuSoundPending = true;
				setScreen(3);
			}
			if (event == 5) {
				int length = animFrames[21].length;
				for (int i = 0; i < length; i++) {
					drawAnimFrame(21, i);
				}
			}
			return;
		}
		case 3: {
			// main menu
			if (event == 0) {
				// The list is built only once and kept; entries 12 and 129 appear only when
				// DeviceInfo enables them, so without both the list has six entries and the rest
				// move up.
				if (mainMenuEntries == null) {
					mainMenuEntries = new short[8];
					int count = 0;
					mainMenuEntries[count++] = 10;
					mainMenuEntries[count++] = 11;
					mainMenuEntries[count++] = 1062;
					if (DeviceInfo.isLinkEnabled()) {
						mainMenuEntries[count++] = 12;
					}
					if (DeviceInfo.isShortcutEnabled()) {
						mainMenuEntries[count++] = 129;
					}
					mainMenuEntries[count++] = 1053;
					mainMenuEntries[count++] = 1054;
					mainMenuEntries[count++] = 13;
					mainMenuEntries = GameUtil.resizeShorts(mainMenuEntries, count);
				}
				menuIndex = 0;
				menuScroll = 0;
				completionPercent = 0;
				for (int i = 0; i < 25; i++) {
					if (levelScores[i] > 0) {
						completionPercent += levelScores[i];
					}
				}
				// levelScores holds at most 75 points over 25 levels, so the sum becomes a percentage.
				completionPercent = completionPercent * 100 / 75;
				// Touch elements 0 to 7 take their positions from elements 2 and 3 of the matching
				// animFrames[11] entries; show-again repeats the same layout.
				layoutElement(0, animFrames[11][10][2], animFrames[11][10][3], 0);
				layoutElement(1, animFrames[11][14][2], animFrames[11][14][3], 0);
				if (DeviceInfo.isLinkEnabled()) {
					layoutElement(5, animFrames[11][18][2], animFrames[11][18][3], 0);
				}
				if (DeviceInfo.isShortcutEnabled()) {
					layoutElement(6, animFrames[11][22][2], animFrames[11][22][3], 0);
				}
				layoutElement(2, animFrames[11][30][2], animFrames[11][30][3], 0);
				layoutElement(3, animFrames[11][28][2], animFrames[11][28][3], 0);
				layoutElement(4, animFrames[11][26][2], animFrames[11][26][3], 0);
				layoutElement(7, animFrames[11][32][2], animFrames[11][32][3], 0);
				if (menuSoundPending) {
					menuSoundPending = false;
					playSound(0);
				}
			}
			if (event == 1) {
				for (int i = 0; i <= 7; i++) {
					hideElement(i);
				}
				hideElement(67);
				hideElement(68);
			}
			if (event == 2) {
				layoutElement(0, animFrames[11][10][2], animFrames[11][10][3], 0);
				layoutElement(1, animFrames[11][14][2], animFrames[11][14][3], 0);
				if (DeviceInfo.isLinkEnabled()) {
					layoutElement(5, animFrames[11][18][2], animFrames[11][18][3], 0);
				}
				if (DeviceInfo.isShortcutEnabled()) {
					layoutElement(6, animFrames[11][22][2], animFrames[11][22][3], 0);
				}
				layoutElement(2, animFrames[11][30][2], animFrames[11][30][3], 0);
				layoutElement(3, animFrames[11][28][2], animFrames[11][28][3], 0);
				layoutElement(4, animFrames[11][26][2], animFrames[11][26][3], 0);
				layoutElement(7, animFrames[11][32][2], animFrames[11][32][3], 0);
			}
			if (event == 3) {
				for (int i = 0; i <= 7; i++) {
					hideElement(i);
				}
				hideElement(67);
				hideElement(68);
			}
			if (event == 4) {
				if (hidden) {
					playSound(0);
				}
				if (isUpPressed()) {
					// Moving up from the first entry wraps to the last and scrolls so the last
					// four rows show; with eight entries the cursor becomes 7 and the scroll 4.
					if (--menuIndex < 0) {
						menuIndex = mainMenuEntries.length - 1;
						if (mainMenuEntries.length > 4) {
							menuScroll = mainMenuEntries.length - 4;
						}
					} else if (menuScroll > menuIndex) {
						menuScroll--;
					}
					playSound(11);
				} else if (isDownPressed()) {
					// Moving down past the end wraps to the first entry and resets the scroll;
					// otherwise the window scrolls once the cursor reaches its fifth row.
					if (++menuIndex >= mainMenuEntries.length) {
						menuIndex = 0;
						menuScroll = 0;
					} else if (menuIndex - menuScroll >= 4) {
						menuScroll++;
					}
					playSound(11);
				} else if (isSelectPressed()) {
					playSound(10);
					// Dispatch uses the entry's id and not its position, because the optional
					// entries change positions.
					switch (mainMenuEntries[menuIndex]) {
					case 10:
						pickStartLevel();
						break;
					case 11:
						setScreen(8);
						break;
					case 12:
						setScreen(7);
						break;
					case 13:
						pushScreen(18);
						break;
					case 129:
						stopAllSounds();
						GameAudioPlayer.release();
						DeviceInfo.reset();
						DeviceInfo.handleKey(0);
						DeviceInfo.paint(graphics);
						break;
					case 1053:
						setScreen(5);
						break;
					case 1054:
						setScreen(6);
						break;
					case 1062:
						setScreen(4);
						break;
					default:
						break;
					}
				}
				// Touch elements are checked after key input in the same update; element 0 is
				// tested on its own, while 1 to 7 form one chain so only the first held element
				// acts.
				if (trackHold(0)) {
					playSound(10);
					pickStartLevel();
				}
				if (trackHold(1)) {
					playSound(10);
					setScreen(8);
				} else if (trackHold(2)) {
					playSound(10);
					setScreen(4);
				} else if (trackHold(3)) {
					playSound(10);
					setScreen(5);
				} else if (trackHold(4)) {
					playSound(10);
					setScreen(6);
				} else if (trackHold(5)) {
					playSound(10);
					setScreen(7);
				} else if (trackHold(6)) {
					stopAllSounds();
					DeviceInfo.reset();
					DeviceInfo.handleKey(0);
					DeviceInfo.paint(graphics);
				} else if (trackHold(7)) {
					playSound(10);
					pushScreen(18);
				}
			}
			if (event == 5) {
				int length = animFrames[11].length;
				for (int i = 0; i < length; i++) {
					// Entry 36 is added only while linkUnvisited is set and the link entry exists; screen
					// 7 clears linkUnvisited when it opens.
					if (!drawAnimFrame(11, i) && linkUnvisited && DeviceInfo.isLinkEnabled()) {
						loadFrameToTemp(11, 36);
						runCommand(drawParams);
					}
				}
			}
			return;
		}
		case 4: {
			// options
			if (event == 0) {
				// The list is rebuilt on each entry; 1057 is added only when help is available.
				optionTexts = new short[8];
				int count = 0;
				optionTexts[count++] = 1047;
				optionTexts[count++] = 1049;
				optionTexts[count++] = 1055;
				optionTexts[count++] = 1058;
				if (hasLevelScores()) {
					optionTexts[count++] = 1057;
				}
				optionTexts = GameUtil.resizeShorts(optionTexts, count);
				optionCursor = 0;
				applyToggleIcons(optionTexts);
				updateToggleTiles();
			}
			if (event == 1) {
				resetToggleTiles();
			}
			if (event == 2) {
				updateToggleTiles();
			}
			if (event == 3) {
				resetToggleTiles();
			}
			if (event == 4) {
				if (isSelectPressed()) {
					// Each toggle is matched by both of its ids. Turning a flag off stops music
					// 0, and each change is stored with writeSave.
					switch (optionTexts[optionCursor]) {
					case 1047:
					case 1048:
						effectsEnabled = !effectsEnabled;
						if (!effectsEnabled) {
							stopSound(0);
						}
						applyToggleIcons(optionTexts);
						writeSave();
						break;
					case 1049:
					case 1050:
						musicEnabled = !musicEnabled;
						if (!musicEnabled) {
							stopSound(0);
						}
						applyToggleIcons(optionTexts);
						writeSave();
						if (musicEnabled) {
							boolean savedEffects = effectsEnabled;
							effectsEnabled = true;
							effectsEnabled = savedEffects;
						}
						// This branch returns, so it skips the confirm sound and the touch checks
						// below.
						return;
					case 1055:
					case 1056:
						vibrationEnabled = !vibrationEnabled;
						if (vibrationEnabled) {
							vibrate(400);
						}
						applyToggleIcons(optionTexts);
						writeSave();
						break;
					case 1057:
						pushScreen(19);
						break;
					case 1058:
						setScreen(16);
						break;
					default:
						break;
					}
					playSound(10);
				} else if (!isBackPressed() && !trackHold(68)) {
					if (isUpPressed()) {
						playSound(11);
						if (--optionCursor < 0) {
							optionCursor = optionTexts.length - 1;
						}
					} else if (isDownPressed()) {
						playSound(11);
						if (++optionCursor >= optionTexts.length) {
							optionCursor = 0;
						}
					}
				} else {
					setScreen(3);
					playSound(12);
				}
				if (trackHold(48)) {
					// Touch toggles write the on or off text id into element 8 of two
					// animFrames[19] entries directly, beside changing the flag.
					short[] textFrame = animFrames[ANIM_TOGGLE_TILES][7];
					short[] textFrame2 = animFrames[ANIM_TOGGLE_TILES][8];
					if (effectsEnabled) {
						textFrame[8] = 1048;
						textFrame2[8] = 1048;
						effectsEnabled = false;
					} else {
						textFrame[8] = 1047;
						textFrame2[8] = 1047;
						effectsEnabled = true;
						playSound(10);
					}
					writeSave();
				} else if (trackHold(49)) {
					short[] textFrame = animFrames[ANIM_TOGGLE_TILES][12];
					short[] textFrame2 = animFrames[ANIM_TOGGLE_TILES][11];
					if (musicEnabled) {
						textFrame[8] = 1050;
						textFrame2[8] = 1050;
						musicEnabled = false;
						stopSound(0);
					} else {
						textFrame[8] = 1049;
						textFrame2[8] = 1049;
						musicEnabled = true;
						playSound(10);
						playSound(0);
					}
					writeSave();
				} else if (trackHold(50)) {
					playSound(10);
					short[] textFrame = animFrames[ANIM_TOGGLE_TILES][16];
					short[] textFrame2 = animFrames[ANIM_TOGGLE_TILES][15];
					if (vibrationEnabled) {
						textFrame[8] = 1056;
						textFrame2[8] = 1056;
						vibrationEnabled = false;
					} else {
						textFrame[8] = 1055;
						textFrame2[8] = 1055;
						vibrationEnabled = true;
						vibrate(400);
					}
					writeSave();
				} else if (trackHold(51)) {
					playSound(10);
					pushScreen(19);
				}
			}
			if (event == 5) {
				short[][] frames = animFrames[19];
				int length = frames.length;
				for (int i = 0; i < length; i++) {
					// Entry 3 is drawn only while screen 4 is current.
					if (!drawAnimFrame(19, i) && screenId == 4 && i == 3) {
						runCommand(frames[i]);
					}
				}
			}
			return;
		}
		case 5: {
			if (event == 0) {
				modeCursor = 0;
				layoutElement(13, animFrames[16][13][2], animFrames[16][13][3], 0);
				layoutElement(14, animFrames[16][17][2], animFrames[16][17][3], 0);
			}
			if (event == 1) {
				hideElement(13);
				hideElement(14);
				hideElement(67);
				hideElement(68);
			}
			if (event == 4) {
				// Either direction flips modeCursor between 0 and 1, since this screen has two
				// entries.
				if (!isUpPressed() && !isDownPressed()) {
					if (isSelectPressed()) {
						playSound(10);
						switch (helpMenuTexts[modeCursor]) {
						case 1060:
							setScreen(17);
							break;
						case 1061:
							selectedChapter = 0;
							tutorialFromHelp = true;
							// The key path resets selectedChapter and calls enterLevel(25); the
							// touch path below reaches level 25 through loadLevel,
							// setLevelScore(-1) and initLevelState and leaves selectedChapter as it
							// is.
							enterLevel(25);
							break;
						default:
							break;
						}
					} else if (isBackPressed() || trackHold(68)) {
						playSound(12);
						setScreen(3);
					}
				} else {
					modeCursor = 1 - modeCursor;
					playSound(11);
				}
				if (trackHold(13)) {
					setScreen(17);
					playSound(10);
				} else if (trackHold(14)) {
					tutorialFromHelp = true;
					playSound(10);
					loadLevel(25);
					setLevelScore(-1);
					initLevelState();
				}
			}
			if (event == 5) {
				int length = animFrames[16].length;
				for (int i = 0; i < length; i++) {
					drawAnimFrame(16, i);
				}
			}
			return;
		}
		case 6: {
			// scrolling text screen
			if (event == 0) {
				// The app version from the MIDlet's properties goes into text 125 as parameter 0.
				setDefaultParam(0, gameMidlet.getAppProperty("MIDlet-Version"));
				creditsText = substituteParams(getString(125));
				setFontStyle(1, 0);
				// The line gap is raised by 4 before wrapping and is then read back as the spacing
				// between lines.
				fonts[1].setLineGap(fonts[1].getLineGap() + 4);
				// Element 0 of the returned array is used below as the total number of wrapped
				// lines.
				creditsLines = fonts[1].wrapText(creditsText, 401, Integer.MAX_VALUE);
				creditLineHeight = fonts[1].getHeight();
				creditLineSpacing = fonts[1].getLineGap();
				// With line height 16 and spacing 6, 193 / 22 gives 8, so 10 lines are drawn.
				visibleLines = 193 / (creditLineHeight + creditLineSpacing) + 2;
				firstLine = 0;
				// Text starts at the bottom row, 239, and rises at 20 pixels per second.
				scrollStartY = 239;
				scrollY = 239;
				scrollSpeed = -20;
				scrollTime = 0;
				// The whole screen is cleared once, and fullRedraw makes the first draw cover it
				// all.
				graphics.setColor(0);
				graphics.fillRect(0, 0, 400, 240);
				fullRedraw = true;
				layoutItem(73, 0);
			}
			if (event == 1) {
				creditsText = null;
				creditsLines = null;
				fonts[1].releaseWrap();
				hideElement(67);
				hideElement(68);
				hideElement(73);
			}
			if (event == 4) {
				if (isBackPressed() || trackHold(68)) {
					setScreen(3);
					playSound(12);
					break;
				}
				// Holding key 8 or 1 gives -10, holding 14 or 2 or touching element 73 without 68
				// gives -60, and otherwise -20. On each change scrollStartY and scrollTime are
				// reset together so the new speed continues from the current scrollY.
				if (isKeyHeld(8) || isKeyHeld(ACTION_UP)) {
					if (scrollSpeed != -10) {
						scrollSpeed = -10;
						scrollStartY = scrollY;
						scrollTime = 0;
					}
				} else if (!isKeyHeld(14) && !isKeyHeld(2) && (isClicked(68) || !isClicked(73))) {
					if (scrollSpeed != -20) {
						scrollSpeed = -20;
						scrollStartY = scrollY;
						scrollTime = 0;
					}
				} else if (scrollSpeed != -60) {
					scrollSpeed = -60;
					scrollStartY = scrollY;
					scrollTime = 0;
				}
				// advance the first visible line once the text has moved far enough
				if (46 - scrollY >= 40 && firstLine + visibleLines < creditsLines[0]) {
					// Once 40 or more pixels have moved above the window top at 46, whole lines
					// are dropped and their height added back. With 22-pixel lines and scrollY 0:
					// one line, span 22, rest 24, so firstLine goes up by 1 and scrollStartY
					// becomes 22.
					int lines = 40 / (creditLineHeight + creditLineSpacing);
					int span = lines * (creditLineHeight + creditLineSpacing);
					int rest = 46 - scrollY - span;
					firstLine += lines;
					scrollStartY = 46 - rest;
					scrollTime = 0;
				}
				scrollTime += frameDelta;
				scrollY = scrollStartY + scrollSpeed * scrollTime / 1000;
				// restart from the bottom once all lines have scrolled out
				if (firstLine + visibleLines >= creditsLines[0]
						&& scrollY + visibleLines * (creditLineHeight + creditLineSpacing) < 46) {
					scrollStartY = 239;
					scrollY = 239;
					scrollTime = 0;
					firstLine = 0;
				}
			}
			if (event == 5) {
				int length = animFrames[12].length;
				// Except on the first draw, only the text window is clipped and redrawn; the other
				// entries are drawn only on a full redraw.
				if (fullRedraw) {
					setClip(graphics, 0, 0, 400, 240);
				} else {
					setClip(graphics, 0, 46, 400, 193);
				}
				drawAnimFrame(12, 0);
				fonts[1].drawWrapped(graphics, creditsText, creditsLines, 200, scrollY, firstLine, visibleLines, 17);
				setClip(graphics, 0, 0, 400, 240);
				if (fullRedraw) {
					for (int j = 0; j < length; j++) {
						if (j != 0) {
							drawAnimFrame(12, j);
						}
					}
					fullRedraw = false;
				}
			}
			return;
		}
		case 7: {
			if (event == 0) {
				stopAllSounds();
				// Clearing linkUnvisited here and saving it stops the main menu from drawing entry 36
				// again.
				DeviceInfo.open(lookupString(1033), 0);
				if (linkUnvisited) {
					linkUnvisited = false;
					writeSave();
				}
			}
			if (event == 1) {
				playSound(0);
			}
			if (event == 4) {
				// Directional and confirm inputs become codes for DeviceInfo.handleKey, 0 when
				// nothing is pressed; a true result returns to the main menu.
				int keyCode = 0;
				if (isUpPressed()) {
					keyCode = 21;
				} else if (isDownPressed()) {
					keyCode = 32;
				} else if (isLeftPressed()) {
					keyCode = 23;
				} else if (isRightPressed()) {
					keyCode = 24;
				} else if (!isFirePressed() && !isKeyPressed(18)) {
					if (isKeyPressed(19)) {
						keyCode = 26;
					}
				} else {
					keyCode = 25;
				}
				if (DeviceInfo.handleKey(keyCode)) {
					setScreen(3);
				}
			}
			if (event == 5) {
				DeviceInfo.paint(graphics);
			}
			return;
		}
		case 8: {
			if (event == 0) {
				careerScroll = 0;
				// The cursor starts on entry 18; at index 5 the scroll becomes 2, so rows 2 to 5
				// show with it on the bottom row.
				if ((careerCursor = GameUtil.indexOfShort(careerMenuTexts, 18)) >= 4) {
					careerScroll = careerCursor - 3;
				}
				layoutElement(8, animFrames[13][13][2], animFrames[13][13][3], 0);
				layoutElement(9, animFrames[13][17][2], animFrames[13][17][3], 0);
				layoutElement(10, animFrames[13][21][2], animFrames[13][21][3], 0);
				layoutElement(11, animFrames[13][25][2], animFrames[13][25][3], 0);
				layoutElement(12, animFrames[13][29][2], animFrames[13][29][3], 0);
				hideElement(67);
				hideElement(68);
			}
			if (event == 1) {
				for (int i = 8; i <= 12; i++) {
					hideElement(i);
				}
				hideElement(67);
				hideElement(68);
			}
			if (event == 2) {
				layoutElement(8, animFrames[13][13][2], animFrames[13][13][3], 0);
				layoutElement(9, animFrames[13][17][2], animFrames[13][17][3], 0);
				layoutElement(10, animFrames[13][21][2], animFrames[13][21][3], 0);
				layoutElement(11, animFrames[13][25][2], animFrames[13][25][3], 0);
				layoutElement(12, animFrames[13][29][2], animFrames[13][29][3], 0);
			}
			if (event == 3) {
				for (int i = 8; i <= 12; i++) {
					hideElement(i);
				}
				hideElement(67);
				hideElement(68);
			}
			if (event == 4) {
				if (isUpPressed()) {
					if (--careerCursor < 0) {
						careerCursor = careerMenuTexts.length - 1;
						if (careerMenuTexts.length > 4) {
							careerScroll = careerMenuTexts.length - 4;
						}
					} else if (careerScroll > careerCursor) {
						careerScroll--;
					}
					playSound(11);
				} else if (isDownPressed()) {
					if (++careerCursor >= careerMenuTexts.length) {
						careerCursor = 0;
						careerScroll = 0;
					} else if (careerCursor - careerScroll >= 4) {
						careerScroll++;
					}
					playSound(11);
				} else if (isSelectPressed()) {
					playSound(10);
					// As on the main menu, dispatch uses the entry id, and touch elements 8 to 12
					// go to the same targets as entries 14 to 18.
					switch (careerMenuTexts[careerCursor]) {
					case 14:
						setScreen(9);
						break;
					case 15:
						setScreen(10);
						break;
					case 16:
						setScreen(12);
						break;
					case 17:
						openAchievements(null);
						break;
					case 18:
						setScreen(15);
						break;
					default:
						break;
					}
				} else if (isKeyPressed(19) || trackHold(68)) {
					playSound(12);
					setScreen(3);
				}
				if (trackHold(8)) {
					playSound(10);
					setScreen(9);
				} else if (trackHold(9)) {
					playSound(10);
					setScreen(10);
				} else if (trackHold(10)) {
					playSound(10);
					setScreen(12);
				} else if (trackHold(11)) {
					playSound(10);
					openAchievements(null);
				} else if (trackHold(12)) {
					playSound(10);
					setScreen(15);
				}
			}
			if (event == 5) {
				int length = animFrames[13].length;
				for (int i = 0; i < length; i++) {
					drawAnimFrame(13, i);
				}
			}
			return;
		}
		case 9: {
			if (event == 0) {
				// Browsing starts at the committed slot with its sprite set at rest.
				slideX = 207;
				browsedSet = selectedSet;
				dialogState = 0;
			}
			if (event == 1) {
				hideElement(65);
				hideElement(66);
				hideElement(67);
				hideElement(68);
			}
			if (event == 2) {
				layoutElement(65, animFrames[15][8][2], animFrames[15][8][3], 0);
				layoutElement(66, animFrames[15][10][2], animFrames[15][10][3], 0);
			}
			if (event == 3) {
				hideElement(65);
				hideElement(66);
				hideElement(67);
				hideElement(68);
			}
			if (event == 4) {
				slideX = GameUtil.approach(slideX, 20, 207);
				switch (dialogState) {
				case 0:
					if (isLeftPressed() || trackHold(65)) {
						// Moving left sets slideX to 207 - 251 = -44, so the new slot starts one
						// slot width to the left while the previous one, drawn at slideX + 251,
						// sits at rest; GameUtil.approach then moves it back toward 207 over later
						// updates.
						slideX = 207;
						if (--browsedSet < 0) {
							browsedSet = 5;
						}
						slideX -= 251;
						playSound(11);
					} else if (isRightPressed() || trackHold(66)) {
						slideX = 207;
						if (++browsedSet >= 6) {
							browsedSet = 0;
						}
						slideX += 251;
						playSound(11);
					} else if (isSelectPressed() || trackHold(67)) {
						playSound(10);
						// An owned slot is committed, saved and closed; an unowned one opens the
						// not-enough-coins message or the confirmation with its price as parameter
						// 0.
						if (isChapterUnlocked(browsedSet)) {
							selectedSet = browsedSet;
							setScreen(8);
							writeSave();
						} else if (money < setPrices[browsedSet]) {
							// not enough coins
							dialogState = 2;
							setLabel(27);
						} else {
							// ask for confirmation
							dialogState = 1;
							setDefaultParam(0, GameUtil.formatNumber(setPrices[browsedSet]));
							setLabel(28);
						}
					} else if (isKeyPressed(19) || trackHold(68)) {
						playSound(12);
						setScreen(8);
					}
					break;
				case 1: {
					if (!isKeyPressed(18) && !trackHold(67)) {
						if (!isBackPressed() && !trackHold(68)) {
							break;
						}
						dialogState = 0;
						playSound(12);
						break;
					}
					// Buying deducts the price, resets all five rows to flag 1 with choice 0, sets
					// row 1's flag to -1, then commits the slot and saves.
					int currentIndex = browsedSet;
					money -= setPrices[currentIndex];
					for (int i = 0; i < 5; i++) {
						bikeUpgrades[currentIndex][i][0] = 1;
						bikeUpgrades[currentIndex][i][1] = 0;
					}
					bikeUpgrades[currentIndex][1][0] = -1;
					selectedSet = browsedSet;
					writeSave();
					dialogState = 0;
					playSound(10);
					break;
				}
				case 2:
					if (!isSelectPressed() && !trackHold(67)) {
						break;
					}
					dialogState = 0;
					playSound(12);
					break;
				default:
					break;
				}
				// The arrow elements exist only while browsing, so they cannot change the slot
				// during a dialog.
				if (dialogState == 0) {
					layoutElement(65, animFrames[15][8][2], animFrames[15][8][3], 0);
					layoutElement(66, animFrames[15][10][2], animFrames[15][10][3], 0);
				} else {
					hideElement(65);
					hideElement(66);
				}
			}
			if (event == 5) {
				short[][] frames = animFrames[15];
				int length = frames.length;
				for (int i = 0; i < length; i++) {
					if (!drawAnimFrame(15, i)) {
						// Entries 12 to 17 are markers for slots 0 to 5; their state is 0 or 1 for
						// unowned and 2 or 3 for owned, with the higher value for the browsed
						// slot.
						if (i >= 12 && i <= 17) {
							int slot = i - 12;
							loadFrameToTemp(15, i);
							int state;
							if (isChapterUnlocked(slot)) {
								state = slot == browsedSet ? 3 : 2;
							} else {
								state = slot == browsedSet ? 1 : 0;
							}
							drawParams[7] = (short) state;
							runCommand(drawParams);
						}
						if (i == 18) {
							// The neighbouring slot's set is drawn one slot width away while
							// slideX is off rest, so both sets show during the slide.
							drawSpriteSet(slideX, 224, browsedSet);
							if (slideX < 207) {
								drawSpriteSet(slideX + 251, 224, (browsedSet + 1) % 6);
							} else if (slideX > 207) {
								drawSpriteSet(slideX - 251, 224, (browsedSet + 6 - 1) % 6);
							}
						}
						if (i == 7 && !isChapterUnlocked(browsedSet)) {
							runCommand(frames[i]);
						}
						if (i == 34 && !isChapterUnlocked(browsedSet)) {
							setDefaultParam(0, GameUtil.formatNumber(setPrices[browsedSet]));
							runCommand(frames[i]);
						}
						if (i >= 27 && i <= 30) {
							// stat bars: current choice against the browsed one
							int stat = i - 27;
							short barX = frames[i][2];
							short barY = frames[i][3];
							short barWidth = frames[i][5];
							short barHeight = frames[i][6];
							// Segment width comes from entry element 5; a width of 104 gives 20.
							int segLen = (barWidth - 4) / 5;
							drawBar(0x808080, 100, barX, barY, segLen, barHeight);
							// The committed slot's stat is its base score plus the bonus from each
							// row's chosen partStats entry; the browsed slot adds bonuses only if
							// owned. A gain draws green under blue, a loss red under blue, and
							// equal values blue only.
							int current = baseStats[selectedSet][stat];
							for (int part = 0; part < 5; part++) {
								current += partStats[part][bikeUpgrades[selectedSet][part][1]][stat];
							}
							int preview = baseStats[browsedSet][stat];
							if (isChapterUnlocked(browsedSet)) {
								for (int part = 0; part < 5; part++) {
									preview += partStats[part][bikeUpgrades[browsedSet][part][1]][stat];
								}
							}
							if (preview > current) {
								drawBar(0x00FF00, preview, barX, barY, segLen, barHeight);
								drawBar(0x3490F5, current, barX, barY, segLen, barHeight);
							} else if (preview < current) {
								drawBar(0xFF0000, current, barX, barY, segLen, barHeight);
								drawBar(0x3490F5, preview, barX, barY, segLen, barHeight);
							} else {
								drawBar(0x3490F5, current, barX, barY, segLen, barHeight);
							}
						}
						if (i == 32 && screenId == 9) {
							loadFrameToTemp(15, i);
							switch (dialogState) {
							case 0:
								// The two text slots in entry 32 change with the dialog state;
								// state 2 sets element 8 to 0.
								drawParams[8] = (short) (isChapterUnlocked(browsedSet) ? 1024 : 4);
								drawParams[10] = 1025;
								break;
							case 1:
								drawParams[8] = 1026;
								drawParams[10] = 1027;
								break;
							case 2:
								drawParams[8] = 0;
								break;
							default:
								break;
							}
							runCommand(drawParams);
						}
					}
				}
				// The panel is animated only while a dialog is open.
				if (dialogState == 1 || dialogState == 2) {
					animateMenuPanel();
				}
			}
			return;
		}
		case 10:
			upgradeShopScreen(event);
			return;
		case 11:
			achievementsScreen(event);
			return;
		case 12:
			outfitShopScreen(event);
			return;
		case 13: {
			if (event == 0) {
				int row = 0;
				if (chapterThresholds == null) {
					chapterThresholds = new int[5];
					// Each chapter covers levels 5*chapter to 5*chapter+4, the same grouping used by the
					// average loop below.
					for (int chapter = 0; chapter < 5; chapter++) {
						chapterThresholds[chapter] = 999;
						for (int i = 0; i < 5; i++) {
							chapterThresholds[chapter] = Math.min(chapterThresholds[chapter], levelTable[row][7]);
							row++;
						}
					}
				}
				if (chapterPercents == null) {
					chapterPercents = new int[5];
				}
				int level = 0;
				for (int chapter = 0; chapter < 5; chapter++) {
					chapterPercents[chapter] = 0;
					for (int i = 0; i < 5; i++) {
						if (levelScores[level] > 0) {
							chapterPercents[chapter] += levelScores[level];
						}
						level++;
					}
					// Five levels hold at most 15 points, so a sum of 9 gives 60.
					chapterPercents[chapter] = chapterPercents[chapter] * 100 / 15;
				}
				// A negative selection is replaced by the first chapter whose threshold totalScore
				// meets, or 0 if none.
				if (selectedChapter < 0) {
					selectedChapter = 0;
					for (int chapter = 0; chapter < chapterThresholds.length; chapter++) {
						if (totalScore >= chapterThresholds[chapter]) {
							selectedChapter = chapter;
							break;
						}
					}
				}
				resetTickers();
				setupGroupTicker();
				layoutElement(65, animFrames[18][15][2], animFrames[18][15][3], 0);
				layoutElement(66, animFrames[18][17][2], animFrames[18][17][3], 0);
			}
			if (event == 1) {
				hideElement(65);
				hideElement(66);
				hideElement(67);
				hideElement(68);
			}
			if (event == 4) {
				// Right moves the selection down and left moves it up, each with wraparound over the
				// chapters.
				if (isRightPressed() || trackHold(66)) {
					if (--selectedChapter < 0) {
						selectedChapter = chapterThresholds.length - 1;
					}
					setupGroupTicker();
					playSound(11);
				} else if (isLeftPressed() || trackHold(65)) {
					if (++selectedChapter >= chapterThresholds.length) {
						selectedChapter = 0;
					}
					setupGroupTicker();
					playSound(11);
				} else if (isSelectPressed() || trackHold(67)) {
					// locked chapters cannot be entered
					if (totalScore < chapterThresholds[selectedChapter]) {
						return;
					}
					setScreen(14);
					playSound(10);
				} else if (isBackPressed() || trackHold(68)) {
					setScreen(8);
					playSound(12);
				}
			}
			if (event == 5) {
				short[][] frames = animFrames[18];
				int length = frames.length;
				for (int i = 0; i < length; i++) {
					if (!drawAnimFrame(18, i)) {
						if (i >= 4 && i <= 8) {
							int chapter;
							// Unselected chapters use state 30 when locked and 32 when open; the
							// selected one is drawn last, at entry 8, with 31 or 33 so it is on
							// top.
							if ((chapter = i - 4) != selectedChapter) {
								loadFrameToTemp(18, i);
								if (totalScore < chapterThresholds[chapter]) {
									drawParams[7] = 30;
								} else {
									drawParams[7] = 32;
								}
								runCommand(drawParams);
							}
							if (i == 8) {
								loadFrameToTemp(18, 4 + selectedChapter);
								if (totalScore < chapterThresholds[selectedChapter]) {
									drawParams[7] = 31;
								} else {
									drawParams[7] = 33;
								}
								runCommand(drawParams);
							}
						}
						if (i == 11) {
							drawTicker(0);
						}
						if (i == 12) {
							setFontStyle(1, 0);
							// A locked chapter shows its threshold in a dialog; an open one shows
							// its average percentage through entry 12.
							if (totalScore < chapterThresholds[selectedChapter]) {
								setDefaultParam(0, new StringBuffer().append(chapterThresholds[selectedChapter]).append("").toString());
								drawDialog(1, 77, 78, 204, 222, 3);
							} else {
								setDefaultParam(0, new StringBuffer().append(chapterPercents[selectedChapter]).append("").toString());
								runCommand(frames[i]);
							}
						}
						if (i == 13) {
							loadFrameToTemp(18, i);
							if (totalScore < chapterThresholds[selectedChapter]) {
								// Element 8 set to -1 for a locked chapter.
								drawParams[8] = -1;
							}
							runCommand(drawParams);
						}
					}
				}
			}
			return;
		}
		// Screens 14 to 25, like 10 to 12, hand every event to one helper; there is no case 32, so
		// its events do nothing.
		case 14:
			levelSelectScreen(event);
			return;
		case 15:
			runTutorialOfferScreen(event);
			return;
		case 16:
			runControlsScreen(event);
			return;
		case 17:
			runHelpTextScreen(event);
			return;
		case 18:
			runExitConfirmScreen(event);
			return;
		case 19:
			runResetConfirmScreen(event);
			return;
		case 20:
			runItemScreen(event);
			return;
		case 21:
			runInGameOptionsScreen(event);
			return;
		case 23:
			runPagedScreen(event);
			return;
		case 25:
			runPauseConfirmScreen(event);
			return;
		case 26: {
			if (event == 0) {
				// The screen beneath is drawn once more and dimmed; the canvas keeps it as the
				// backdrop, since this screen draws nothing of its own.
				Graphics saved = graphics;
				if (screenId == 26) {
					updatePreviousScreen();
				}
				fillClipped(graphics, 0, 0, 400, 240, -553648128);
				graphics = saved;
				screenFlags[screenId][1] |= 1;
			}
			// Event 7 is used only by this screen, to hide the overlay.
			if (event == 7) {
				exitTransition = false;
			}
			return;
		}
		case 27:
			gameplayState(event);
			return;
		case 28: {
			if (event == 0) {
				playSound(17);
				vibrate(100);
				// Lays out element 73, read by trackHold below.
				layoutItem(73, 0);
			}
			if (event == 1) {
				hideElement(73);
			}
			if (event == 2) {
				layoutItem(73, 0);
			}
			if (event == 3) {
				hideElement(73);
			}
			if (event == 4) {
				GameObject.updateAll();
				// The splash ends after 80 frames, or after at least 4 frames when key 5 or
				// element 73 is pressed, so input at the very start cannot end it at once.
				if (getStateCount() > 80 || getStateCount() >= 4 && (isKeyPressed(ACTION_ENTER) || trackHold(73))) {
					openNextScreen();
					break;
				}
			}
			if (event == 5) {
				fillCurrentRect(0, 0, getCanvasWidth(), getCanvasHeight());
				GameObject.drawAll();
				drawPressPrompt(28, 2068);
			}
			return;
		}
		// Screens 27 and 29 to 43 are handled by their own helpers; case 43 ends with break, which
		// like return leaves the method.
		case 29:
			updateResultScreen(event);
			return;
		case 30:
			pauseMenuState(event);
			return;
		case 31:
			countdownState(event);
			return;
		case 33:
			retryState(event);
			return;
		case 34:
			messageState(event);
			return;
		case 35:
			resultsState(event);
			return;
		case 36:
			newLevelsState(event);
			return;
		case 37:
			briefingState(event);
			return;
		case 38:
			handleStats(event);
			return;
		case 39:
			runCutscenePhase(event);
			return;
		case 40:
			runLogoPhase(event);
			return;
		case 41:
			runPromptPhase(event);
			return;
		case 42:
			runRestartPhase(event);
			return;
		case 43:
			runTimeUpPhase(event);
			break;
		default:
			break;
		}
	}


    /*
     * Screens 15 to 25 that onScreenEvent hands to one helper each (22 and 24 have none:
     * nothing enters them). 18, 19 and 25 only put up the built-in Yes/No dialog of update() over
     * the screen below; 15 puts up dialog 3 on the way to chapter select; 16, 17 and 23 show text
     * through setupTextScroll and drawScrollText, which draws sprite markers on exactly these
     * screens; 21 is the in-game copy of options screen 4.
     */


    /**
     * Career hub entry 18. Until the tutorial is cleared from this path (setLevelScore keeps 0 for
     * level 25 only while tutorialFromHelp is false), dialog 3 offers it: No goes to chapter select 13,
     * Yes plays level 25. After that the screen goes straight on to 13.
     */
    private static void runTutorialOfferScreen(int event) {
        if (event == 0) {
            // As in pickStartLevel: a tutorial begun here counts, and quitting it (dialog 7)
            // returns to the career hub rather than to the help hub.
            tutorialFromHelp = false;
            if (levelScores[25] < 0) {
                openConfirm(3, 18);
            }
        }
        if (event == 1) {
            hideElement(67);
            hideElement(68);
        }
        // A screen change asked for in event 0 would be dropped by applyTransition, so the move
        // to 13 waits for the first update.
        if (event == 4 && levelScores[25] >= 0) {
            setScreen(13);
        }
        if (event == 5 && levelScores[25] < 0) {
            drawConfirmBox();
        }
    }


    /**
     * Controls, from options entry 1058 and in-game options entry 1058. Buttons 55 and 56 of
     * layout 3, or Up/Down and select, pick controlScheme 0 or 1 (the two key maps of GameObject
     * and the swap of buttons 30 and 31); the choice is saved and the screen left. The text
     * scrolls by itself, since Up and Down move the choice.
     */
    private static void runControlsScreen(int event) {
        if (event == 0) {
            modeCursor = controlScheme;
            int lineHeight = fonts[0].getHeight() + fonts[0].getLineGap();
            setupTextScroll(0, 1, 1058, 360, lineHeight, 90 / lineHeight);
        }
        // Event 2 also follows event 0 on entry.
        if (event == 2) {
            layoutElement(55, animFrames[3][5][2], animFrames[3][5][3], 0);
            layoutElement(56, animFrames[3][7][2], animFrames[3][7][3], 0);
        }
        if (event == 1) {
            hideElement(55);
            hideElement(56);
            hideElement(67);
            hideElement(68);
        }
        if (event == 4) {
            updateScrollPhase();
            int pick = -1;
            boolean leave = false;
            if (isUpPressed() || isDownPressed()) {
                modeCursor = 1 - modeCursor;
                playSound(11);
            } else if (isSelectPressed()) {
                pick = modeCursor;
            } else if (isBackPressed() || trackHold(68)) {
                playSound(12);
                leave = true;
            }
            if (trackHold(55)) {
                pick = 0;
            } else if (trackHold(56)) {
                pick = 1;
            }
            if (pick >= 0) {
                playSound(10);
                controlScheme = (byte) pick;
                writeSave();
                leave = true;
            }
            // Options enters with setScreen, so nothing is below; in-game options pushes it.
            if (leave) {
                if (peekScreen() == -1) {
                    setScreen(4);
                } else {
                    requestPop();
                }
            }
        }
        if (event == 5) {
            int length = animFrames[3].length;
            for (int i = 0; i < length; i++) {
                drawAnimFrame(3, i);
            }
            drawScrollText(20, 50, 360, 90, 20);
        }
    }


    /**
     * Help text, from help hub entry 1060. It uses the help hub's layout, whose buttons are not
     * laid out here; Up and Down scroll a page at a time and back returns to 5.
     */
    private static void runHelpTextScreen(int event) {
        if (event == 0) {
            int lineHeight = fonts[0].getHeight() + fonts[0].getLineGap();
            setupTextScroll(0, 1, 1060, 360, lineHeight, 150 / lineHeight);
        }
        if (event == 1) {
            hideElement(67);
            hideElement(68);
        }
        if (event == 4) {
            updateScroll();
            if (isBackPressed() || trackHold(68)) {
                playSound(12);
                setScreen(5);
            }
        }
        if (event == 5) {
            int length = animFrames[16].length;
            for (int i = 0; i < length; i++) {
                drawAnimFrame(16, i);
            }
            drawScrollText(20, 46, 360, 150, 20);
        }
    }


    /** Exit prompt, pushed by main-menu entry 13 and element 7: dialog 1, whose Yes ends the MIDlet. */
    private static void runExitConfirmScreen(int event) {
        runConfirmScreen(event, 1, 1059);
    }


    /** Reset prompt, pushed by options entry 1057 and element 51: dialog 2 (Yes resets and saves). */
    private static void runResetConfirmScreen(int event) {
        runConfirmScreen(event, 2, 1057);
    }


    /**
     * Award notice, pushed by pushAward over the shops and the awards list: the name and text of
     * award awardId (1116 + 2 * id and the id after it), or with -1 the names of the entries just
     * added to achievementList, in the in-game dialog band. Select, back or the back button pop.
     */
    private static void runItemScreen(int event) {
        if (event == 2) {
            layoutItem(68, 40);
        }
        if (event == 1) {
            hideElement(68);
        }
        if (event == 4 && (isSelectPressed() || isKeyPressed(19) || trackHold(68))) {
            playSound(12);
            requestPop();
        }
        if (event == 5) {
            updatePreviousScreen();
            drawBand(4, 117, 115);
            String text = "";
            if (awardId >= 0) {
                text = getString(1116 + (awardId << 1)) + "\n" + getString(1117 + (awardId << 1));
            } else {
                for (int i = 0; i < achievementListSize; i++) {
                    text += getString(1116 + (achievementList[i] << 1)) + "\n";
                }
            }
            drawFontText(0, text, 20, 65, 360, 20);
        }
    }


    /**
     * In-game options, pushed by pause entry 1062 and element 44. Buttons 52 to 54 of layout 4
     * toggle sound, music and vibration as options screen 4 does; keys walk pauseOptionTexts, whose
     * entry 1058 pushes the controls screen 16. Back pops to the pause menu.
     */
    private static void runInGameOptionsScreen(int event) {
        if (event == 0) {
            optionCursor = 0;
        }
        // Event 2 also follows event 0 on entry.
        if (event == 2) {
            layoutElement(52, animFrames[4][2][2], animFrames[4][2][3], 0);
            layoutElement(53, animFrames[4][6][2], animFrames[4][6][3], 0);
            layoutElement(54, animFrames[4][10][2], animFrames[4][10][3], 0);
        }
        if (event == 1 || event == 3) {
            for (int i = 52; i <= 54; i++) {
                hideElement(i);
            }
            hideElement(67);
            hideElement(68);
        }
        if (event == 4) {
            int pick = -1;
            if (isUpPressed()) {
                if (--optionCursor < 0) {
                    optionCursor = pauseOptionTexts.length - 1;
                }
                playSound(11);
            } else if (isDownPressed()) {
                if (++optionCursor >= pauseOptionTexts.length) {
                    optionCursor = 0;
                }
                playSound(11);
            } else if (isSelectPressed()) {
                pick = pauseOptionTexts[optionCursor];
            } else if (isBackPressed() || trackHold(68)) {
                playSound(12);
                requestPop();
            }
            if (trackHold(52)) {
                pick = 1047;
            } else if (trackHold(53)) {
                pick = 1049;
            } else if (trackHold(54)) {
                pick = 1055;
            }
            if (pick == 1058) {
                playSound(10);
                pushScreen(16);
            } else if (pick >= 0) {
                switch (pick) {
                    case 1047:
                        effectsEnabled = !effectsEnabled;
                        if (!effectsEnabled) {
                            stopSound(0);
                        }
                        break;
                    case 1049:
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopSound(0);
                        }
                        break;
                    case 1055:
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate(400);
                        }
                        break;
                    default:
                        break;
                }
                playSound(10);
                writeSave();
            }
        }
        if (event == 5) {
            updatePreviousScreen();
            // Layout 4 pairs its labels like options layout 19 (entries 7/8, 11/12, 15/16 there):
            // field 8 of entries 4/5, 8/9 and 12/13 holds the on or off text of each setting.
            short[][] frames = animFrames[4];
            frames[4][8] = frames[5][8] = (short) (effectsEnabled ? 1047 : 1048);
            frames[8][8] = frames[9][8] = (short) (musicEnabled ? 1049 : 1050);
            frames[12][8] = frames[13][8] = (short) (vibrationEnabled ? 1055 : 1056);
            int length = frames.length;
            for (int i = 0; i < length; i++) {
                drawAnimFrame(4, i);
            }
        }
    }


    /**
     * In-game help, pushed by pause entry 1053 (enabled outside the tutorial) and element 43: the
     * text in the in-game dialog band over the pause menu; Up and Down scroll, back pops.
     */
    private static void runPagedScreen(int event) {
        if (event == 0) {
            int lineHeight = fonts[0].getHeight() + fonts[0].getLineGap();
            setupTextScroll(0, 1, 1053, 360, lineHeight, 105 / lineHeight);
        }
        if (event == 2) {
            layoutItem(68, 40);
        }
        if (event == 1) {
            hideElement(67);
            hideElement(68);
        }
        if (event == 4) {
            updateScroll();
            if (isBackPressed() || trackHold(68)) {
                playSound(12);
                requestPop();
            }
        }
        if (event == 5) {
            updatePreviousScreen();
            drawBand(4, 117, 115);
            drawScrollText(20, 65, 360, 105, 20);
        }
    }


    /**
     * Confirmation for the pause menu: it set confirmAction (dialog 1, 4 to 9) and confirmText
     * just before pushing this screen, in the same update, so event 0 reads them at once.
     */
    private static void runPauseConfirmScreen(int event) {
        runConfirmScreen(event, confirmAction, confirmText);
    }


    /** A pushed screen that only puts up the built-in Yes/No dialog over the screen below. */
    private static void runConfirmScreen(int event, int dialog, int textId) {
        if (event == 0) {
            openConfirm(dialog, textId);
        }
        if (event == 1) {
            hideElement(67);
            hideElement(68);
        }
        if (event == 5) {
            updatePreviousScreen();
            drawConfirmBox();
        }
    }


    /**
     * Draws the Yes/No box of screen 1 (layout 0) with its question, text 126, replaced by the
     * text openConfirmWindow kept; update draws the buttons 61 and 62.
     */
    private static void drawConfirmBox() {
        short[][] frames = animFrames[0];
        for (int i = 0; i < frames.length; i++) {
            if (frames[i][0] == 5 && frames[i][8] == 126) {
                loadFrameToTemp(0, i);
                drawParams[8] = (short) dialogTextId;
                runCommand(drawParams);
            } else {
                drawAnimFrame(0, i);
            }
        }
    }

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


    /**
     * The level id is row * 5 + col; for example, row 2 and column 3 give level 13.
     */
    private static void loadSelectedLevel() {
        loadLevel(currentLevel = selectedChapter * 5 + selectedLevel);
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
        modeText = getString(1029 + gameMode - 1);
        // Level 25 also resets the grid selection to the first cell.
        if (currentLevel == 25) {
            selectedChapter = 0;
            selectedLevel = 0;
        }
    }


    private static void enterLevel(int levelId) {
        loadLevel(levelId);
        initLevelState();
    }


    private static void initLevelState() {
        if (currentLevel == 25) {
            tutorialMusicPending = true;
        }
        skipIntroScript = false;
        switch (currentLevel) {
            case 1:
            case 2:
                // Only levels 1 and 2 can carry a bonus, and only when their level flag is not
                // negative.
                if (levelScores[currentLevel] >= 0) {
                    skipIntroScript = true;
                }
                break;
            default:
                break;
        }
        // Each slot of the current row stores its chosen value at index 1, and the stage
        // configuration entries below copy those values.
        final byte[][] cellRow = bikeUpgrades[selectedSet];
        GameObject.partConfig[7][0] = outfit[0][1];
        GameObject.partConfig[8][0] = outfit[1][1];
        GameObject.partConfig[9][0] = outfit[2][1];
        GameObject.partConfig[10][0] = outfit[3][1];
        GameObject.partConfig[11][0] = outfit[4][1];
        GameObject.partConfig[1][0] = selectedSet;
        GameObject.partConfig[1][1] = cellRow[1][1];
        GameObject.partConfig[4][0] = cellRow[3][1];
        // 0x27 marks rows 0, 1, 2 and 5; every other row gets the extra offset
        if ((0x27 & 1 << selectedSet) == 0) {
            GameObject.partConfig[4][0] += 4;
        }
        // -1 means no entry. A positive slot 2 value choice gives selectedSet * 3 + choice - 1; for example, set
        // 2 with choice = 1 gives 6.
        GameObject.partConfig[5][0] = -1;
        final byte choice = cellRow[2][1];
        if (choice > 0) {
            GameObject.partConfig[5][0] = selectedSet * 3 + choice - 1;
        }
        GameObject.partConfig[6][0] = cellRow[0][1];
        // Only the first four stats are summed; index 4 stays zero.
        final int[] stats = new int[5];
        for (int idx = 0; idx < 4; idx++) {
            stats[idx] = baseStats[selectedSet][idx];
            for (int j = 0; j < 5; j++) {
                // Each stat is the row's base score plus, for each of the five slots, that slot's
                // contribution for its chosen value.
                stats[idx] += partStats[j][bikeUpgrades[selectedSet][j][1]][idx];
            }
        }
        upgradeStats = stats;
        clearExprValues();
        exprValues[0] = 5;
        exprValues[1] = currentLevel;
        exprValues[3] = 0x1f;
        setScreen(0);
        setLevelScore(-1);
        // Level 25 gives 5 here, which falls outside 0..4 and so resets to 0.
        worldIndex = currentLevel / 5;
        if (worldIndex < 0 || worldIndex > 4) {
            worldIndex = 0;
        }
        // Level 25 is never recorded as lastLevel and never triggers a save.
        if (currentLevel != 25) {
            lastLevel = currentLevel;
            save(false);
        }
        achievementListSize = 0;
    }


    public static void finishStage() {
        if (popupCount != 0) {
            for (int idx = 0; idx < popupCount; idx++) {
                // Items in state 2 add nothing. Type 1 adds value times count when the count is
                // positive, otherwise the value once; for example, value 50 with count 3 adds 150.
                // Type 2 always adds the value once.
                if (popupStates[idx] == 2) {
                    continue;
                }
                switch (popupTypes[idx]) {
                    case 1:
                        if (popupCounts[idx] > 0) {
                            score += popupValues[idx] * popupCounts[idx];
                        } else {
                            score += popupValues[idx];
                        }
                        break;
                    case 2:
                        score += popupValues[idx];
                        break;
                    default:
                        break;
                }
            }
            popupCount = 0;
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
        finishLevel(passed);
    }


    private static void showScreenAfterLoad(int screen) {
        clearExprValues();
        exprValues[0] = LOAD_THEN_SHOW;
        exprValues[3] = screen;
        setScreen(0);
    }


    /**
     * Copies the live counters so a retry can restore them. The score saved here already includes
     * pending item values, using the same rules as finishStage but without the 9999 cap. The
     * pending items themselves are left unchanged.
     */
    public static void saveSnapshot() {
        savedCoinsTaken = coinsTaken;
        savedSpecialsTaken = specialsTaken;
        int total = score;
        for (int idx = 0; idx < popupCount; idx++) {
            if (popupStates[idx] == 2) {
                continue;
            }
            switch (popupTypes[idx]) {
                case 1:
                    if (popupCounts[idx] > 0) {
                        total += popupValues[idx] * popupCounts[idx];
                    } else {
                        total += popupValues[idx];
                    }
                    break;
                case 2:
                    total += popupValues[idx];
                    break;
                default:
                    break;
            }
        }
        savedScore = total;
        savedItemPoints = itemPoints;
        savedFlipCount = flipCount;
        savedNegativeFlips = negativeFlips;
        savedPositiveFlips = positiveFlips;
        savedBonusTime = bonusTime;
    }


    private static void startLevel(boolean startFromBeginning) {
        GameObject.levelDone = false;
        levelCleared = false;
        freshStart = startFromBeginning;
        // Notices are cleared only up to the old pending count, before that count is reset.
        for (int idx = 0; idx < popupCount; idx++) {
            popupTexts[idx] = null;
        }
        popupCount = 0;
        notificationText = null;
        // A fresh start zeroes both the live counters and the saved ones, so a later retry cannot
        // bring back values from an earlier run.
        if (freshStart) {
            timerRunning = false;
            gameMode = levelMode;
            pendingNoticeCount = 0;
            rankLabel = null;
            elapsedTime = 0L;
            retryCount = 0;
            GameObject.checkpointId = -1;
            savedCoinsTaken = coinsTaken = 0;
            savedSpecialsTaken = specialsTaken = 0;
            savedItemPoints = itemPoints = 0;
            savedScore = score = displayedScore = 0;
            savedFlipCount = flipCount = 0;
            savedNegativeFlips = negativeFlips = 0;
            savedPositiveFlips = positiveFlips = 0;
            savedBonusTime = bonusTime = 0L;
        } else {
            retryCount++;
            // totalRetries is not reset in this code; after 100 retries, unlockAchievement(1) runs
            // instead of save(true).
            if (++totalRetries > 100) {
                unlockAchievement(1);
            } else {
                save(true);
            }
            coinsTaken = savedCoinsTaken;
            specialsTaken = savedSpecialsTaken;
            itemPoints = savedItemPoints;
            displayedScore = score = savedScore;
            flipCount = savedFlipCount;
            negativeFlips = savedNegativeFlips;
            positiveFlips = savedPositiveFlips;
            bonusTime = savedBonusTime;
        }
        airTime = 0L;
        blinkCount = 0;
        flashTimer = 0;
        if (gameMode == 2) {
            // elapsedTime is zero on a fresh start, so a fresh run in mode 2 gets the full
            // deadline.
            timeLeft = deadline - elapsedTime;
        }
        hudFlags = new byte[8];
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
                if ((obj.type == 203 || obj.type == 204) && obj.checkpointMark >= 0 && obj.checkpointMark != GameObject.checkpointId) {
                    obj.setFlag(16);
                }
                obj = next;
            }
            // When no level id has been recorded, the retry falls back to GameObject.startLineId
            // as the spawn reference.
            if (GameObject.checkpointId == -1) {
                GameObject.checkpointId = GameObject.startLineId;
            }
            GameObject spawn = GameObject.findById(GameObject.checkpointId);
            if (spawn != null) {
                // The player is placed 64 units below the spawn object's position; with no
                // matching object, the player stays where it is.
                player.setPosition(spawn.posX, spawn.posY + 64);
            }
            GameObject.restoreAll(1);
            GameObject.clearLayer(2);
        } else {
            // Only a fresh start rebuilds the layers from currentScript; a retry reuses the
            // existing objects.
            GameObject.clearAll();
            loadScript(currentScript);
            GameObject.resetAll(1);
        }
        player.updateBounds();
        resetScripts();
        clearTutorial();
        gaugeFrame = -1;
        needleAngle = needleTarget = needleMin;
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
        GameObject.bonusIndex = -1;
        GameObject.bonusTicks = 0;
        clearKeyStates();
        GameObject.inputLocked = false;
    }


    /**
     * Picks the first level from 0 to 25 whose flag is -2 and whose score requirement in column 7
     * is met by totalScore. If none qualifies, it uses lastLevel. For example, level 13 sets row 2
     * and column 3.
     */
    private static void pickStartLevel() {
        tutorialFromHelp = false;
        int chosen = -1;
        for (int idx = 0; idx < 26; idx++) {
            if (levelScores[idx] == -2 && totalScore >= levelTable[idx][7]) {
                chosen = idx;
                break;
            }
        }
        if (chosen < 0) {
            chosen = lastLevel;
        }
        selectedChapter = chosen / 5;
        selectedLevel = chosen % 5;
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
     * 1048 becomes 1047 when effectsEnabled is set. Ids outside the three pairs are left alone.
     */
    private static void applyToggleIcons(short[] textIds) {
        for (int idx = 0; idx < textIds.length; idx++) {
            switch (textIds[idx]) {
                case 1047:
                case 1048:
                    textIds[idx] = effectsEnabled ? (short) 1047 : (short) 1048;
                    break;
                case 1049:
                case 1050:
                    textIds[idx] = musicEnabled ? (short) 1049 : (short) 1050;
                    break;
                case 1055:
                case 1056:
                    textIds[idx] = vibrationEnabled ? (short) 1055 : (short) 1056;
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
                if ((idx == 5 || idx == 6 || idx == 7 || idx == 8 || idx == 9 || idx == 10 || idx == 12 || idx == 11 || idx == 13 || idx == 14 || idx == 16 || idx == 15) && !hasLevelScores()) {
                    animFrames[ANIM_TOGGLE_TILES][idx][3] += 25;
                    tilesShifted = true;
                }
            }
        }
        // Field 8 of paired entries 7/8, 11/12 and 15/16 holds the icon id for effects, music and
        // vibration.
        short[] effectsFrame = animFrames[ANIM_TOGGLE_TILES][7];
        short[] effectsFrame2 = animFrames[ANIM_TOGGLE_TILES][8];
        if (effectsEnabled) {
            effectsFrame[8] = 1047;
            effectsFrame2[8] = 1047;
        } else {
            effectsFrame[8] = 1048;
            effectsFrame2[8] = 1048;
        }
        short[] musicFrame = animFrames[ANIM_TOGGLE_TILES][12];
        short[] musicFrame2 = animFrames[ANIM_TOGGLE_TILES][11];
        if (musicEnabled) {
            musicFrame[8] = 1049;
            musicFrame2[8] = 1049;
        } else {
            musicFrame[8] = 1050;
            musicFrame2[8] = 1050;
        }
        short[] vibrationFrame = animFrames[ANIM_TOGGLE_TILES][16];
        short[] vibrationFrame2 = animFrames[ANIM_TOGGLE_TILES][15];
        if (vibrationEnabled) {
            vibrationFrame[8] = 1055;
            vibrationFrame2[8] = 1055;
        } else {
            vibrationFrame[8] = 1056;
            vibrationFrame2[8] = 1056;
        }
        // Elements 48 to 50 are placed at the positions of entries 5, 9 and 13; element 51 appears
        // only while cells are pending.
        layoutElement(48, animFrames[ANIM_TOGGLE_TILES][5][2], animFrames[ANIM_TOGGLE_TILES][5][3], 0);
        layoutElement(49, animFrames[ANIM_TOGGLE_TILES][9][2], animFrames[ANIM_TOGGLE_TILES][9][3], 0);
        layoutElement(50, animFrames[ANIM_TOGGLE_TILES][13][2], animFrames[ANIM_TOGGLE_TILES][13][3], 0);
        if (hasLevelScores()) {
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
            for (j = 0; j < SEGMENT_COUNT; j++) {
                shownUpgrades[j] = bikeUpgrades[index][j][1];
            }
        }
        final byte[] cells = shownUpgrades;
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
        int width;
        int rest;
        rest = value;
        for (idx = 0; idx < SEGMENT_COUNT; idx++) {
            if (rest < 20) {
                width = segLen * rest / 20;
            } else {
                width = segLen;
            }
            graphics.setColor(color);
            fillCurrentRect(x, y, width, segHeight);
            rest -= 20;
            if (rest <= 0) {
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
        panelState = MENU_FADE_IN;
        panelText = substituteParams(getString(resId));
    }


    private static void animateMenuPanel() {
        switch (panelState) {
            case MENU_FADE_IN:
                panelStep++;
                if (panelStep == 10) {
                    panelState = MENU_FADE_IN_DONE;
                }
                break;
            case MENU_FADE_OUT:
                panelStep--;
                if (panelStep == 0) {
                    panelState = MENU_NONE;
                }
                break;
            default:
                break;
        }
        // Nothing is drawn once the fade-out reaches 0.
        if (panelState == MENU_NONE) {
            return;
        }
        short[][] cmds = animFrames[ANIM_MENU_PANEL];
        int length = cmds.length;
        int shift = 0;
        for (int idx = 0; idx < length; idx++) {
            // Entries for which drawAnimFrame returns true are skipped for this frame.
            if (drawAnimFrame(ANIM_MENU_PANEL, idx)) {
                continue;
            }
            if (idx == 1) {
                if (panelState == MENU_FADE_IN_DONE) {
                    runCommand(cmds[idx]);
                } else {
                    // shrink the panel around its centre while it fades
                    loadFrameToTemp(ANIM_MENU_PANEL, idx);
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
                loadFrameToTemp(ANIM_MENU_PANEL, idx);
                drawParams[3] += shift;
                runCommand(drawParams);
            }
            if (idx == 7 || idx == 8) {
                loadFrameToTemp(ANIM_MENU_PANEL, idx);
                drawParams[3] -= shift;
                runCommand(drawParams);
            }
            // The label text is drawn only after the panel has fully opened.
            if (idx == 9 && panelState == MENU_FADE_IN_DONE) {
                drawStringCommand(panelText, cmds[idx]);
            }
        }
    }

    /*
     * Runs two menu screens of a canvas game: a shop where each of five slots per set has options that
     * can be previewed, bought and equipped, and a list screen of entries unlocked during play. Each
     * screen handler takes an event code. 0 sets the screen up, 1 and 3 hide its touch elements, 2
     * refreshes, 4 reads input and changes state, and 5 draws the screen's layout frames. The screens
     * share static state: bikeUpgrades holds the bought mask and equipped option per set and slot,
     * shownUpgrades holds the shop preview, and achievementList with achievementFlags records the unlocked entries.
     * save persists changes, and buying every option in the shop unlocks entry 11 through
     * addAchievement.
     */


    /**
     * Handles the shop screen. Event 4 runs a small state machine kept in upgradeState, covering the
     * slot list, option choice, purchase prompt and not-enough-money notice. Event 5 draws every
     * frame of layout 20 and adjusts the frames that depend on that state.
     */
    private static void upgradeShopScreen(int event)
    {
        if(event == 0)
        {
            cursor = 0;
            upgradeScroll = 0;
            // The selection ends at -1, so showSelectedInfo below shows no name panel on entry.
            cursor = -1;
            upgradeState = 0;
            // Starts each slot's preview at its equipped option, so the stat bars first show no
            // change.
            for(int i = 0; i < 5; i++)
                shownUpgrades[i] = bikeUpgrades[selectedSet][i][1];
            showSelectedInfo();
        }
        if(event == 1)
        {
            // Hides the two option arrows, the confirm and back elements, and the five slot touch
            // areas.
            hideElement(57);
            hideElement(58);
            hideElement(67);
            hideElement(68);
            for(int i = 15; i <= 19; i++)
                hideElement(i);
        }
        if(event == 2)
            showSelectedInfo();
        if(event == 3)
        {
            hideElement(57);
            hideElement(58);
            hideElement(67);
            hideElement(68);
            for(int i = 15; i <= 19; i++)
                hideElement(i);
        }
        if(event == 4)
        {
            switch(upgradeState)
            {
            case 0:
                if(isUpPressed())
                {
                    // Up wraps from slot 0 to slot 4. upgradeScroll scrolls up only when the selection
                    // moves above the first visible row.
                    if(--cursor < 0)
                        cursor = 4;
                    else
                    if(cursor < upgradeScroll)
                        upgradeScroll--;
                    playSound(11);
                } else
                if(isDownPressed())
                {
                    // Down past slot 4 wraps to slot 0 and resets the scroll. The view scrolls
                    // down once the selection is 5 or more rows below upgradeScroll.
                    if(++cursor >= 5)
                    {
                        cursor = 0;
                        upgradeScroll = 0;
                    } else
                    if(cursor - upgradeScroll >= 5)
                        upgradeScroll++;
                    playSound(11);
                } else
                if((isSelectPressed() || trackHold(67)) && cursor != -1)
                {
                    upgradeState = 1;
                    playSound(10);
                } else
                if(isKeyPressed(19) || trackHold(68))
                {
                    playSound(12);
                    setScreen(8);
                    for(int i = 0; i < 5; i++)
                        bikeUpgrades[selectedSet][i][1] = shownUpgrades[i];
                    save(false);
                }
                break;
            case 1:
                if(isLeftPressed() || trackHold(57))
                {
                    // Left and right cycle the preview with wraparound. For example, with 3
                    // options, left from 0 gives 2 and right from 2 gives 0.
                    if(--shownUpgrades[cursor] < 0)
                        shownUpgrades[cursor] = (byte)(upgradeOptions[cursor].length - 1);
                    playSound(11);
                } else
                if(isRightPressed() || trackHold(58))
                {
                    if(++shownUpgrades[cursor] >= upgradeOptions[cursor].length)
                        shownUpgrades[cursor] = 0;
                    playSound(11);
                } else
                if(isUpPressed())
                {
                    // Moving to another slot drops the unconfirmed preview of the slot being left,
                    // restoring its equipped option.
                    shownUpgrades[cursor] = bikeUpgrades[selectedSet][cursor][1];
                    if(--cursor < 0)
                        cursor = 4;
                    else
                    if(cursor < upgradeScroll)
                        upgradeScroll--;
                    playSound(11);
                } else
                if(isDownPressed())
                {
                    shownUpgrades[cursor] = bikeUpgrades[selectedSet][cursor][1];
                    if(++cursor >= 5)
                    {
                        cursor = 0;
                        upgradeScroll = 0;
                    } else
                    if(cursor - upgradeScroll >= 5)
                        upgradeScroll++;
                    playSound(11);
                } else
                if(isSelectPressed() || trackHold(67))
                {
                    // An owned option is equipped at once and the shop returns to the slot list.
                    // The early return skips the confirm sound.
                    if(isStageUnlocked(selectedSet, cursor, shownUpgrades[cursor]))
                    {
                        upgradeState = 0;
                        bikeUpgrades[selectedSet][cursor][1] = shownUpgrades[cursor];
                        return;
                    }
                    // If the money is below the price, state 3 shows message 27.
                    // Otherwise state 2 puts the formatted price in parameter 0 and asks with
                    // message 29.
                    if(money < optionPrices[cursor][shownUpgrades[cursor]])
                    {
                        upgradeState = 3;
                        setLabel(27);
                    } else
                    {
                        upgradeState = 2;
                        setDefaultParam(0, GameUtil.formatNumber(optionPrices[cursor][shownUpgrades[cursor]]));
                        setLabel(29);
                    }
                    playSound(10);
                } else
                if(isKeyPressed(19) || trackHold(68))
                {
                    upgradeState = 0;
                    // Cancelling the option choice restores the slot's equipped option.
                    shownUpgrades[cursor] = bikeUpgrades[selectedSet][cursor][1];
                    playSound(12);
                }
                break;
            case 2:
                if(isKeyPressed(18) || trackHold(67))
                {
                    byte option = shownUpgrades[cursor];
                    // A purchase subtracts the price and sets the option's bit in the bought mask,
                    // so option 2 ORs in 4. It also equips the option, saves, and goes back to
                    // option choice.
                    money -= optionPrices[cursor][option];
                    bikeUpgrades[selectedSet][cursor][0] |= 1 << option;
                    bikeUpgrades[selectedSet][cursor][1] = shownUpgrades[cursor];
                    save(false);
                    upgradeState = 1;
                    playSound(10);

                    // entry 11 is added once every option of every set is bought
                    boolean allBought = true;
                    checkSets:
                    for(int set = 0; set < 6; set++)
                    {
                        if(!isChapterUnlocked(set))
                        {
                            allBought = false;
                            break;
                        }
                        for(int slot = 0; slot < 5; slot++)
                        {
                            for(int opt = 0; opt < upgradeOptions[slot].length; opt++)
                            {
                                if((bikeUpgrades[set][slot][0] & 1 << opt) == 0)
                                {
                                    allBought = false;
                                    break checkSets;
                                }
                            }
                        }
                    }
                    if(allBought)
                    {
                        // achievementListSize is cleared first, so a count above 0 after addAchievement means
                        // entry 11 was newly added. addAchievement adds nothing when the entry is
                        // already present.
                        achievementListSize = 0;
                        addAchievement(11);
                        if(achievementListSize > 0)
                        {
                            save(false);
                            pushAward(-1);
                        }
                    }
                } else
                if(isKeyPressed(19) || trackHold(68))
                {
                    upgradeState = 1;
                    playSound(12);
                }
                break;
            case 3:
                // Confirming the not-enough-money notice returns to option choice.
                if(isSelectPressed() || trackHold(67))
                {
                    upgradeState = 1;
                    playSound(12);
                }
                break;
            default:
                break;
            }
            // These touch checks run after the state switch, in every state. A click on a slot
            // area only selects it and shows its name. A hold also opens the option choice.
            if(isClicked(15))
            {
                cursor = 0;
                showSelectedInfo();
            } else
            if(isClicked(16))
            {
                cursor = 1;
                showSelectedInfo();
            } else
            if(isClicked(17))
            {
                cursor = 2;
                showSelectedInfo();
            } else
            if(isClicked(18))
            {
                cursor = 3;
                showSelectedInfo();
            } else
            if(isClicked(19))
            {
                cursor = 4;
                showSelectedInfo();
            } else
            if(trackHold(15))
            {
                upgradeState = 1;
                cursor = 0;
                showSelectedInfo();
                playSound(10);
            } else
            if(trackHold(16))
            {
                upgradeState = 1;
                cursor = 1;
                showSelectedInfo();
                playSound(10);
            } else
            if(trackHold(17))
            {
                upgradeState = 1;
                cursor = 2;
                showSelectedInfo();
                playSound(10);
            } else
            if(trackHold(18))
            {
                upgradeState = 1;
                cursor = 3;
                showSelectedInfo();
                playSound(10);
            } else
            if(trackHold(19))
            {
                upgradeState = 1;
                cursor = 4;
                showSelectedInfo();
                playSound(10);
            } else
            if(upgradeState == 0 && !holdActive && pointerAction != 0)
            {
                // A touch elsewhere drops the selection; a slot chosen by keys stays.
                cursor = -1;
            }
            // Up and down move the selection in the slot list and option choice, so the name
            // panel follows them.
            if(upgradeState < 2 && (isUpPressed() || isDownPressed()))
                showSelectedInfo();
            // Only option choice shows the left and right arrows, placed at frames 52 and 54. Only
            // the slot list re-shows the slot areas, positioned from frames 24 to 28.
            if(upgradeState == 1)
            {
                layoutElement(57, animFrames[20][52][2], animFrames[20][52][3], 0);
                layoutElement(58, animFrames[20][54][2], animFrames[20][54][3], 0);
                for(int i = 15; i <= 19; i++)
                    hideElement(i);
            } else
            {
                hideElement(57);
                hideElement(58);
                if(upgradeState == 0)
                {
                    layoutElement(15, animFrames[20][24][2], animFrames[20][24][3], 3);
                    layoutElement(16, animFrames[20][25][2], animFrames[20][25][3], 3);
                    layoutElement(17, animFrames[20][26][2], animFrames[20][26][3], 3);
                    layoutElement(18, animFrames[20][27][2], animFrames[20][27][3], 3);
                    layoutElement(19, animFrames[20][28][2], animFrames[20][28][3], 3);
                }
            }
        }
        if(event == 5)
        {
            short[][] frames = animFrames[20];
            int length = frames.length;
            // Frames are drawn in index order, so later frames paint over earlier ones. Frames
            // that drawAnimFrame handles skip the custom drawing below.
            for(int k = 0; k < length; k++)
            {
                if(drawAnimFrame(20, k))
                    continue;
                // Stops drawing if something during the draw has switched to another screen.
                if(screenId != 10)
                    return;
                // Frame 3 gets entries 8 and 10 chosen by state. In option choice, entry 8 depends
                // on whether the previewed option is already owned.
                if(k == 3)
                {
                    loadFrameToTemp(20, k);
                    switch(upgradeState)
                    {
                    case 0:
                        drawParams[10] = 1025;
                        break;
                    case 1:
                        drawParams[8] = (short)(isStageUnlocked(selectedSet, cursor, shownUpgrades[cursor]) ? 1024 : 4);
                        drawParams[10] = 1025;
                        break;
                    case 2:
                        drawParams[8] = 1026;
                        drawParams[10] = 1027;
                        break;
                    case 3:
                        drawParams[8] = 0;
                        break;
                    default:
                        break;
                    }
                    runCommand(drawParams);
                }
                if(k >= 14 && k <= 18)
                {
                    // Row frames map to slots through the scroll, slot = upgradeScroll + k - 14. For
                    // example, upgradeScroll 0 and k 16 give slot 2. Frames 14 to 18 draw highlighted
                    // rows and 19 to 23 draw plain ones.
                    int slot = upgradeScroll + k - 14;
                    if(upgradeState == 0 && (holdActive || slot == cursor || isClicked(slot + 15)) && (!holdActive || heldElement == slot + 15 && heldBlinkOn))
                    {
                        loadFrameToTemp(20, k);
                        runCommand(drawParams);
                    }
                }
                if(k >= 19 && k <= 23)
                {
                    int slot = upgradeScroll + k - 19;
                    if(upgradeState == 0 && (holdActive || slot != cursor && !isClicked(slot + 15)) && (!holdActive || slot + 15 != heldElement))
                    {
                        loadFrameToTemp(20, k);
                        runCommand(drawParams);
                    }
                }
                if(k >= 24 && k <= 28)
                {
                    int slot = upgradeScroll + k - 24;
                    loadFrameToTemp(20, k);
                    // Each slot has its own icon frame. Slots other than the selected one use the
                    // next frame along.
                    drawParams[7] = upgradeFrames[slot];
                    if(slot != cursor)
                        drawParams[7]++;
                    if(upgradeState == 0)
                        runCommand(drawParams);
                }
                if(k >= 29 && k <= 33)
                {
                    // A marker frame is drawn for each slot whose bought mask still has a clear
                    // bit among its options.
                    int slot = k - 29 + upgradeScroll;
                    // marker for slots that still have options to buy
                    boolean hasUnbought = false;
                    for(int opt = 0; opt < upgradeOptions[slot].length; opt++)
                    {
                        if((bikeUpgrades[selectedSet][slot][0] & 1 << opt) == 0)
                        {
                            hasUnbought = true;
                            break;
                        }
                    }
                    if(hasUnbought && upgradeState == 0)
                        runCommand(frames[k]);
                }
                if(k == 34 && cursor != -1)
                {
                    loadFrameToTemp(20, k);
                    runCommand(drawParams);
                }
                if(k == 35 && cursor != -1)
                {
                    loadFrameToTemp(20, k);
                    // Frame 35 draws the selected slot's name string, taken from upgradeNames.
                    drawParams[8] = upgradeNames[cursor];
                    drawTicker(0);
                }
                if(k == 37 && upgradeState == 1)
                {
                    byte option = shownUpgrades[cursor];
                    loadFrameToTemp(20, k);
                    if(option > 0)
                    {
                        // Moves the marker from option 0's place to the previewed option's place
                        // by the offset between frame 39 and frame option + 39.
                        drawParams[2] += frames[option + 39][2] - animFrames[20][39][2];
                        drawParams[3] += frames[option + 39][3] - animFrames[20][39][3];
                    }
                    int phase = holdTicks % 20;
                    // phase rises 0 to 9, and the ramp value then falls 10 to 1. For example,
                    // counter 23 gives phase 3 and value 3, and counter 35 gives phase 15 and
                    // value 5. That value over 10 is passed to GameUtil.lerp with the range 128
                    // to 250.
                    drawParams[7] = (short)GameUtil.lerp(phase < 10 ? phase : 20 - phase, 10L, 128, 250);
                    runCommand(drawParams);
                }
                // Frames 39 to 42 draw up to four option cells, only for options the selected slot
                // actually has.
                if(k >= 39 && k <= 42 && upgradeState == 1 && k - 39 < upgradeOptions[cursor].length)
                {
                    int option = k - 39;
                    if(cursor == 1)
                    {
                        loadFrameToTemp(20, 38);
                        if(option > 0)
                        {
                            drawParams[2] += frames[option + 39][2] - animFrames[20][39][2];
                            drawParams[3] += frames[option + 39][3] - animFrames[20][39][3];
                        }
                        // Slot 1's options use frame 38 moved into each option's place. Entry 7 is
                        // 2 for the equipped option, 1 for the previewed one and 0 otherwise.
                        if(option == bikeUpgrades[selectedSet][cursor][1])
                            drawParams[7] = 2;
                        else
                        if(option == shownUpgrades[cursor])
                            drawParams[7] = 1;
                        else
                            drawParams[7] = 0;
                        // Entry 6 comes from set and option, for example set 2 and option 1 give 8
                        // + 1 + 1 = 10.
                        drawParams[6] = (short)((selectedSet << 2) + option + 1);
                        runCommand(drawParams);
                    } else
                    {
                        loadFrameToTemp(20, k);
                        // Other slots draw the option's value from upgradeOptions. Entry 7 is 19 for the
                        // equipped option and 1 otherwise.
                        if(option == bikeUpgrades[selectedSet][cursor][1])
                            drawParams[7] = 19;
                        else
                            drawParams[7] = 1;
                        drawParams[8] = upgradeOptions[cursor][option];
                        runCommand(drawParams);
                    }
                }
                // Prices are drawn only for options not yet owned, one frame per option from 43.
                if(k >= 43 && k <= 46 && upgradeState == 1 && k - 43 < upgradeOptions[cursor].length && !isStageUnlocked(selectedSet, cursor, k - 43))
                {
                    int option = k - 43;
                    loadFrameToTemp(20, k);
                    if(option == bikeUpgrades[selectedSet][cursor][1])
                        drawParams[7] = 3;
                    else
                        drawParams[7] = 1;
                    drawStringCommand(GameUtil.formatNumber(optionPrices[cursor][option]), drawParams);
                }
                if(k >= 47 && k <= 50 && upgradeState == 1 && k - 47 < upgradeOptions[cursor].length && !isStageUnlocked(selectedSet, cursor, k - 47))
                {
                    runCommand(frames[k]);
                }
                // Frames 9 to 12 give four stat bars. Each bar is split into segments one fifth of
                // its width less 4, so a width of 104 gives 20.
                if(k >= 9 && k <= 12)
                {
                    int stat = k - 9;
                    short barX = frames[k][2];
                    short barY = frames[k][3];
                    short barWidth = frames[k][5];
                    short barHeight = frames[k][6];
                    int segmentWidth = (barWidth - 4) / 5;
                    drawBar(8421504, 100, barX, barY, segmentWidth, barHeight);
                    // Both totals start from the set's base value. current adds each slot's
                    // equipped option bonus and preview adds each slot's previewed option bonus.
                    int current = baseStats[selectedSet][stat];
                    int preview = current;
                    for(int slot = 0; slot < 5; slot++)
                    {
                        current += partStats[slot][bikeUpgrades[selectedSet][slot][1]][stat];
                        preview += partStats[slot][shownUpgrades[slot]][stat];
                    }
                    // A gain draws the longer preview bar first and the current bar over it. A
                    // loss draws current first and preview over it, in a different colour, so the
                    // difference shows as the bar's exposed end.
                    if(preview > current)
                    {
                        drawBar(65280, preview, barX, barY, segmentWidth, barHeight);
                        drawBar(3444981, current, barX, barY, segmentWidth, barHeight);
                    } else
                    if(preview < current)
                    {
                        drawBar(16711680, current, barX, barY, segmentWidth, barHeight);
                        drawBar(3444981, preview, barX, barY, segmentWidth, barHeight);
                    } else
                    {
                        drawBar(3444981, current, barX, barY, segmentWidth, barHeight);
                    }
                }
            }
            // States 2 and 3 overlay the message box last, on top of the layout.
            if(upgradeState == 2 || upgradeState == 3)
                animateMenuPanel();
        }
    }


    /**
     * Shows the selected slot's name in a text panel, and does nothing while no slot is selected.
     */
    private static void showSelectedInfo()
    {
        if(cursor != -1)
            setupTicker(0, 3, 165, 122, 23, 3, 61, 2, lookupString(upgradeNames[cursor]), 1, 0);
    }


    /**
     * A null argument fills the list with all 14 entries in order and switches to the full, paged
     * list. Any other argument only leaves full-list mode, keeping whatever achievementList holds. Both
     * then open screen 11.
     */
    private static void openAchievements(int list[])
    {
        if(list == null)
        {
            for(int i = 0; i < 14; i++)
                achievementList[i] = i;

            allAchievementsShown = true;
            achievementListSize = 14;
        } else
        {
            allAchievementsShown = false;
        }
        setScreen(11);
    }


    /**
     * Records entries newly unlocked during play. The count before addAchievement marks where the new
     * entries start, since addAchievement may append entry 13 as well as id. Those entries are copied to
     * the end of pendingNotices. For example, count 5 growing to 7 copies 2 entries and advances
     * pendingNoticeCount by 2.
     */
    public static void unlockAchievement(int id)
    {
        if(levelMode == 0)
            return;
        int firstNew = achievementListSize;
        if(!addAchievement(id))
            return;

        System.arraycopy(achievementList, firstNew, pendingNotices, pendingNoticeCount, achievementListSize - firstNew);
        pendingNoticeCount += achievementListSize - firstNew;
        save(true);
    }


    /**
     * Appends id to achievementList and sets bit id in achievementFlags, or returns false without change when
     * hasAchievement(id) already holds. Entry 13 is appended automatically once every other entry
     * from 0 to 12 checks present. The recursion goes only one level, because the call for 13
     * returns at once.
     */
    private static boolean addAchievement(int id)
    {
        if(hasAchievement(id))
        {
            return false;
        } else
        {
            achievementList[achievementListSize++] = id;
            achievementFlags |= 1 << id;
            if(id == 13)
                return true;
            // entry 13 follows once all other entries are present
            for(int i = 0; i < 14; i++)
            {
                if(i != 13 && !hasAchievement(i))
                    return true;
            }
            addAchievement(13);
            return true;
        }
    }


    /**
     * Handles the list screen in one of two modes. In full-list mode all 14 entries are shown in 5
     * pages of 3, and the last page holds only entries 12 and 13. Otherwise a window of 3 moves
     * over the achievementList entries, starting at achievementScroll.
     */
    private static void achievementsScreen(int event)
    {
        if(event == 0)
        {
            achievementScroll = 0;
            achievementCursor = 0;
            if(allAchievementsShown)
                showRowButtons();
        }
        if(event == 1)
        {
            hideElement(63);
            hideElement(64);
            hideElement(71);
            hideElement(70);
            hideRowButtons();
        }
        int k;
        if(event == 2 && allAchievementsShown)
            showRowButtons();
        if(event == 3)
        {
            hideElement(63);
            hideElement(64);
            hideElement(71);
            hideElement(70);
            hideRowButtons();
        }
        if(event == 4)
        {
            // An entry picked by a touch hold on the previous input call is acted on now, and the
            // pick is cleared.
            if(touchedAchievementRow != -1)
            {
                pushAward(achievementList[achievementCursor]);
                touchedAchievementRow = -1;
                return;
            }
            if(isLeftPressed() || trackHold(63))
            {
                // In full-list mode left and right cycle the pages 0 to 4 with wraparound.
                if(allAchievementsShown)
                {
                    playSound(11);
                    --achievementPage;
                    if(achievementPage < 0)
                        achievementPage = 4;
                } else
                if(achievementScroll > 0)
                {
                    // The window scrolls one entry at a time. Past the start it wraps to the last
                    // full window, so 7 entries give achievementScroll 4, showing entries 4 to 6. With 3 or
                    // fewer entries it does not move.
                    achievementScroll--;
                    playSound(11);
                } else
                if(achievementListSize > 3)
                {
                    achievementScroll = achievementListSize - 3;
                    playSound(11);
                }
            } else
            if(isRightPressed() || trackHold(64))
            {
                if(allAchievementsShown)
                {
                    playSound(11);
                    ++achievementPage;
                    if(achievementPage > 4)
                        achievementPage = 0;
                } else
                if(achievementScroll + 3 < achievementListSize)
                {
                    achievementScroll++;
                    playSound(11);
                } else
                if(achievementListSize > 3)
                {
                    achievementScroll = 0;
                    playSound(11);
                }
            } else
            if(isKeyPressed(19) || trackHold(68) || trackHold(71))
            {
                setScreen(8);
                playSound(12);
            } else
            if(isFirePressed())
            {
                // Fire acts on achievementCursor, which changes only through touch holds and the reset on
                // entry.
                if(allAchievementsShown)
                {
                    pushAward(achievementList[achievementCursor]);
                    playSound(10);
                }
            } else
            if(isKeyPressed(18) || trackHold(67) || trackHold(70))
            {
                // Outside full-list mode, confirm calls selectNextLevel rather than acting on an
                // entry.
                if(!allAchievementsShown)
                {
                    selectNextLevel();
                    playSound(10);
                } else
                {
                    pushAward(achievementList[achievementCursor]);
                    playSound(10);
                }
            }
            if(allAchievementsShown)
                if(trackHold(45))
                {
                    // A hold on row element 45, 46 or 47 picks entry page * 3 + row. For example,
                    // page 2 and element 46 give entry 7. Page 4 has no third row, so 47 is
                    // ignored there.
                    achievementCursor = achievementPage * 3;
                    touchedAchievementRow = 0;
                    playSound(10);
                } else
                if(trackHold(46))
                {
                    achievementCursor = achievementPage * 3 + 1;
                    touchedAchievementRow = 1;
                    playSound(10);
                } else
                if(trackHold(47) && achievementPage < 4)
                {
                    achievementCursor = (achievementPage * 3) + 2;
                    touchedAchievementRow = 2;
                    playSound(10);
                }
            // The page arrows are shown only in full-list mode and only when more than 3 entries
            // exist. Outside full-list mode this step leaves their visibility as it is.
            if(allAchievementsShown)
                if(achievementListSize > 3)
                {
                    layoutElement(63, animFrames[30][19][2], animFrames[30][19][3], 0);
                    layoutElement(64, animFrames[30][21][2], animFrames[30][21][3], 0);
                } else
                {
                    hideElement(64);
                    hideElement(63);
                }
        }
        if(event == 5)
        {
            int listIndex;
            // Draws layout 30 frame by frame, stopping if the screen changes during drawing.
            for(k = 0; k < animFrames[30].length; k++)
            {
                if(drawAnimFrame(30, k))
                    continue;
                if(screenId != 11)
                    return;
                // Frames 3 to 5 are the row backgrounds. In full-list mode a clicked row gets
                // entry 7 set to 192, and the row picked by a pending touch gets 0. Otherwise row
                // listIndex of the window is drawn only while it is below achievementListSize.
                if(k >= 3 && k <= 5)
                {
                    if(allAchievementsShown)
                    {
                        if(achievementPage < 4 || k != 5)
                        {
                            loadFrameToTemp(30, k);
                            if(isClicked((45 + (k - 3))))
                                drawParams[7] = 192;
                            else
                            if(touchedAchievementRow == k - 3)
                                drawParams[7] = 0;
                            runCommand(drawParams);
                        }
                    } else
                    {
                        listIndex = (achievementScroll + k) - 3;
                        if(listIndex < achievementListSize)
                        {
                            loadFrameToTemp(30, k);
                            if(allAchievementsShown && listIndex == achievementCursor)
                                drawParams[7] = 192;
                            runCommand(drawParams);
                        }
                    }
                }
                // Frames 6 to 9 are drawn for every row of the current page. Page 4 leaves out
                // frame 9, and outside full-list mode the frame is drawn while the computed index
                // is below achievementListSize.
                if(k >= 6 && k <= 9)
                    if(allAchievementsShown)
                    {
                        if(achievementPage < 4 || k != 9)
                            runCommand(animFrames[30][k]);
                    } else
                    {
                        listIndex = ((achievementScroll + k) - 6) - 1;
                        if(listIndex < achievementListSize)
                            runCommand(animFrames[30][k]);
                    }
                if(k >= 10 && k <= 12)
                    if(allAchievementsShown)
                    {
                        if(achievementPage < 4 || k != 12)
                        {
                            int pressed = allAchievementsShown && isClicked(45 + (k - 10)) ? 1 : 0;
                            int entry = (achievementPage * 3) + (k - 10);
                            loadFrameToTemp(30, k);
                            int iconFrame;
                            // The icon frame is one of 36 to 39. The choice depends on whether the
                            // entry checks present and whether its row is clicked, so entries not
                            // yet unlocked look different on the full list.
                            if(hasAchievement(entry))
                                iconFrame = pressed == 0 ? 36 : 37;
                            else
                                iconFrame = pressed == 0 ? 38 : 39;
                            drawParams[7] = (short)iconFrame;
                            runCommand(drawParams);
                        }
                    } else
                    {
                        listIndex = (achievementScroll + k) - 10;
                        if(listIndex < achievementListSize)
                        {
                            boolean picked = allAchievementsShown && listIndex == achievementCursor;
                            int entry = achievementList[listIndex];
                            loadFrameToTemp(30, k);
                            int iconFrame;
                            if(hasAchievement(entry))
                                iconFrame = !picked ? 36 : 37;
                            else
                                iconFrame = !picked ? 38 : 39;
                            drawParams[7] = (short)iconFrame;
                            runCommand(drawParams);
                        }
                    }
                if(k >= 13 && k <= 15)
                {
                    if(allAchievementsShown)
                    {
                        if(achievementPage < 4 || k != 15)
                        {
                            // Each entry's text id is 1116 plus twice the entry number, so entry 5
                            // gives 1126.
                            int textId = 1116 + (((achievementPage * 3) + (k - 13)) << 1);
                            drawStringCommand(lookupString(textId), animFrames[30][k]);
                        }
                    } else
                    {
                        listIndex = (achievementScroll + k) - 13;
                        if(listIndex < achievementListSize)
                        {
                            int textId = 1116 + (achievementList[listIndex] << 1);
                            drawStringCommand(lookupString(textId), animFrames[30][k]);
                        }
                    }
                }
                // Frame 23 gets different entries 8 and 10 in each mode.
                if(k == 23)
                {
                    loadFrameToTemp(30, 23);
                    if(allAchievementsShown)
                    {
                        drawParams[10] = 1025;
                    } else
                    {
                        drawParams[8] = 8;
                        drawParams[10] = 9;
                    }
                    runCommand(drawParams);
                }
            }
        }
    }


    /**
     * Hides the three row touch areas, so holds on list rows register only in full-list mode.
     */
    private static void hideRowButtons()
    {
        hideElement(45);
        hideElement(46);
        hideElement(47);
    }


    /**
     * Places the three row touch areas over row frames 3 to 5, using each frame's values at
     * indices 2, 3, 5 and 6.
     */
    private static void showRowButtons()
    {
        setBounds(45,animFrames[30][3][2],animFrames[30][3][3],animFrames[30][3][5],animFrames[30][3][6]);
        setBounds(46,animFrames[30][4][2],animFrames[30][4][3],animFrames[30][4][5],animFrames[30][4][6]);
        setBounds(47,animFrames[30][5][2],animFrames[30][5][3],animFrames[30][5][5],animFrames[30][5][6]);
    }

    /*
     * Runs two menu screens, an outfit shop and a level select, plus a small scrolling-text system
     * (tickers) that they draw with. Each screen is one static method driven by an event code: 0 sets
     * up state and touch buttons, 1 (and 3 for the shop) removes those buttons on leaving, 4 reads
     * input and advances state, and 5 draws. All state sits in static fields shared by both screens,
     * so init must run before update and draw rely on it. Drawing walks a screen's layout rows,
     * copying a row into the shared element array with loadFrameToTemp, patching fields, then passing it
     * to runCommand. Tickers are configured once with setupTicker, then drawTicker is called every
     * frame to advance and paint them.
     */


    // Outfit shop: 0 = init, 1 and 3 = leave, 4 = update, 5 = draw
    private static void outfitShopScreen(int event) {
        // Init copies each equipped choice into previewChoice so browsing starts from what is
        // worn, and puts the preview at layout row 5, the preview element's own position.
        if (event == 0) {
            selectedSlot = 0;
            slotScroll = 0;
            selectedSlot = -1;
            shopState = 0;
            for (int slot = 0; slot < 5; slot++) {
                previewChoice[slot] = outfit[slot][1];
            }
            previewX = animFrames[14][5][2];
            previewY = animFrames[14][5][3];
        }
        // Leaving removes every button this screen may have added: 67 and 68 (used alongside
        // select and back), the arrows 59 and 60 and the slot buttons 20 to 24.
        if (event == 1) {
            hideElement(67);
            hideElement(68);
            hideElement(59);
            hideElement(60);
            for (int button = 20; button <= 24; button++) {
                hideElement(button);
            }
        }
        if (event == 3) {
            hideElement(67);
            hideElement(68);
            hideElement(59);
            hideElement(60);
            for (int button = 20; button <= 24; button++) {
                hideElement(button);
            }
        }
        if (event == 4) {
            // With a slot selected, each update hands the current position, a step of 5 and that
            // slot's layout position to GameUtil.approach; with selectedSlot at -1 the preview stays
            // where it is.
            if (selectedSlot != -1) {
                previewX = GameUtil.approach(previewX, 5, animFrames[14][5 + selectedSlot][2]);
                previewY = GameUtil.approach(previewY, 5, animFrames[14][5 + selectedSlot][3]);
            }
            switch (shopState) {
                case 0:
                    // choosing a slot
                    if (isUpPressed()) {
                        // Moving up from slot 0 gives -1, which wraps to 4; otherwise the list
                        // scrolls up once the selection passes above the first visible row.
                        if (--selectedSlot < 0) {
                            selectedSlot = 4;
                        } else if (selectedSlot < slotScroll) {
                            slotScroll--;
                        }
                        playSound(11);
                    } else if (isDownPressed()) {
                        if (++selectedSlot >= 5) {
                            selectedSlot = 0;
                            slotScroll = 0;
                        } else if (selectedSlot - slotScroll >= 5) {
                            slotScroll++;
                        }
                        playSound(11);
                    } else if ((isSelectPressed() || trackHold(67)) && selectedSlot != -1) {
                        shopState = 1;
                        playSound(10);
                    } else if (isKeyPressed(19) || trackHold(68)) {
                        // Back leaves the shop and commits every previewed choice as equipped,
                        // then saves.
                        playSound(12);
                        setScreen(8);
                        for (int slot = 0; slot < 5; slot++) {
                            outfit[slot][1] = previewChoice[slot];
                        }
                        save(false);
                    }
                    break;
                case 1:
                    // choosing an option within the slot
                    if (isLeftPressed() || trackHold(59)) {
                        // Option choices wrap both ways; with 3 options, left from 0 gives -1 and
                        // becomes 2, right from 2 gives 3 and becomes 0.
                        if (--previewChoice[selectedSlot] < 0) {
                            previewChoice[selectedSlot] = (byte) (slotOptions[selectedSlot].length - 1);
                        }
                        playSound(11);
                    } else if (isRightPressed() || trackHold(60)) {
                        if (++previewChoice[selectedSlot] >= slotOptions[selectedSlot].length) {
                            previewChoice[selectedSlot] = 0;
                        }
                        playSound(11);
                    } else if (isUpPressed()) {
                        // Moving to another slot first drops the unconfirmed preview of the slot
                        // being left, restoring its equipped choice.
                        previewChoice[selectedSlot] = outfit[selectedSlot][1];
                        if (--selectedSlot < 0) {
                            selectedSlot = 4;
                        } else if (selectedSlot < slotScroll) {
                            slotScroll--;
                        }
                        playSound(11);
                    } else if (isDownPressed()) {
                        previewChoice[selectedSlot] = outfit[selectedSlot][1];
                        if (++selectedSlot >= 5) {
                            selectedSlot = 0;
                            slotScroll = 0;
                        } else if (selectedSlot - slotScroll >= 5) {
                            slotScroll++;
                        }
                        playSound(11);
                    } else if (isSelectPressed() || trackHold(67)) {
                        // An owned option is equipped at once and the method returns, so the
                        // touch-button handling below is skipped for this update.
                        if (isItemUnlocked(selectedSlot, previewChoice[selectedSlot])) {
                            shopState = 0;
                            outfit[selectedSlot][1] = previewChoice[selectedSlot];
                            return;
                        }
                        // An unowned option opens either the not-enough-money dialog or a purchase
                        // dialog whose text parameter 0 is the formatted price.
                        if (money < optionPrices[selectedSlot][previewChoice[selectedSlot]]) {
                            shopState = 3;
                            setLabel(27);
                        } else {
                            shopState = 2;
                            setDefaultParam(0, GameUtil.formatNumber(optionPrices[selectedSlot][previewChoice[selectedSlot]]));
                            setLabel(30);
                        }
                        playSound(10);
                    } else if (isKeyPressed(19) || trackHold(68)) {
                        shopState = 0;
                        previewChoice[selectedSlot] = outfit[selectedSlot][1];
                        playSound(12);
                    }
                    break;
                case 2:
                    // confirming a purchase
                    if (isKeyPressed(18) || trackHold(67)) {
                        // Buying subtracts the price and sets the option's owned bit; buying
                        // option 2 ORs 4 into outfit[slot][0], then the option is equipped and
                        // saved before returning to option choice.
                        int slot = selectedSlot;
                        byte choice = previewChoice[selectedSlot];
                        money -= optionPrices[slot][choice];
                        outfit[slot][0] |= 1 << choice;
                        outfit[selectedSlot][1] = previewChoice[selectedSlot];
                        save(false);
                        shopState = 1;
                        playSound(10);
                        // The labeled break leaves both loops at the first option whose owned bit
                        // is clear, so allOwned stays true only if every option in all five slots
                        // is owned.
                        boolean allOwned = true;
                        check:
                        for (int checkSlot = 0; checkSlot < 5; checkSlot++) {
                            for (int option = 0; option < slotOptions[checkSlot].length; option++) {
                                if ((outfit[checkSlot][0] & 1 << option) == 0) {
                                    allOwned = false;
                                    break check;
                                }
                            }
                        }
                        if (allOwned) {
                            // achievementListSize is zeroed before the check so a value above 0 afterwards
                            // means this check raised it; only then is the game saved again and
                            // the award shown.
                            achievementListSize = 0;
                            unlockAchievement(12);
                            if (achievementListSize > 0) {
                                save(false);
                                pushAward(-1);
                            }
                        }
                    } else if (isKeyPressed(19) || trackHold(68)) {
                        shopState = 1;
                        playSound(12);
                    }
                    break;
                case 3:
                    // not enough money
                    if (isSelectPressed() || trackHold(67)) {
                        shopState = 1;
                        playSound(12);
                    }
                    break;
                default:
                    break;
            }
            // Holding a slot button only highlights that slot; a click opens its option list. The
            // chain stops at the first match, so a held button takes priority over any click.
            if (isClicked(20)) {
                selectedSlot = 0;
            } else if (isClicked(21)) {
                selectedSlot = 1;
            } else if (isClicked(22)) {
                selectedSlot = 2;
            } else if (isClicked(23)) {
                selectedSlot = 3;
            } else if (isClicked(24)) {
                selectedSlot = 4;
            } else if (trackHold(20)) {
                shopState = 1;
                selectedSlot = 0;
                playSound(10);
            } else if (trackHold(21)) {
                shopState = 1;
                selectedSlot = 1;
                playSound(10);
            } else if (trackHold(22)) {
                shopState = 1;
                selectedSlot = 2;
                playSound(10);
            } else if (trackHold(23)) {
                shopState = 1;
                selectedSlot = 3;
                playSound(10);
            } else if (trackHold(24)) {
                shopState = 1;
                selectedSlot = 4;
                playSound(10);
            } else if (shopState == 0 && !holdActive && pointerAction != 0) {
                // A touch elsewhere drops the selection; a slot chosen by keys stays.
                selectedSlot = -1;
            }
            // The visible touch buttons follow the state: arrows 59 and 60 while choosing an
            // option, slot buttons 20 to 24 at layout rows 21 to 25 while choosing a slot, neither
            // during a dialog.
            if (shopState == 1) {
                layoutElement(59, animFrames[14][48][2], animFrames[14][48][3], 0);
                layoutElement(60, animFrames[14][50][2], animFrames[14][50][3], 0);
                for (int button = 20; button <= 24; button++) {
                    hideElement(button);
                }
            } else {
                hideElement(59);
                hideElement(60);
                if (shopState == 0) {
                    layoutElement(20, animFrames[14][21][2], animFrames[14][21][3], 3);
                    layoutElement(21, animFrames[14][22][2], animFrames[14][22][3], 3);
                    layoutElement(22, animFrames[14][23][2], animFrames[14][23][3], 3);
                    layoutElement(23, animFrames[14][24][2], animFrames[14][24][3], 3);
                    layoutElement(24, animFrames[14][25][2], animFrames[14][25][3], 3);
                }
            }
        }
        if (event == 5) {
            // Rows are drawn in layout order, so later rows paint over earlier ones; hidden rows
            // are skipped entirely.
            short[][] elements = animFrames[14];
            int count = elements.length;
            for (int index = 0; index < count; index++) {
                if (!drawAnimFrame(14, index)) {
                    // If the current screen is no longer 12 the rest of the draw is abandoned
                    // mid-loop.
                    if (screenId != 12) {
                        return;
                    }
                    // Row 3 has fields 8 and 10 replaced per state before drawing; in state 1
                    // field 8 depends on whether the previewed option is already owned.
                    if (index == 3) {
                        loadFrameToTemp(14, index);
                        switch (shopState) {
                            case 0:
                                drawParams[10] = 1025;
                                break;
                            case 1:
                                drawParams[8] = (short) (isItemUnlocked(selectedSlot, previewChoice[selectedSlot]) ? 1024 : 4);
                                drawParams[10] = 1025;
                                break;
                            case 2:
                                drawParams[8] = 1026;
                                drawParams[10] = 1027;
                                break;
                            case 3:
                                drawParams[8] = 0;
                                break;
                            default:
                                break;
                        }
                        runCommand(drawParams);
                    }
                    if (index == 5) {
                        // character preview, drawn layer by layer
                        int x = previewX;
                        int y = previewY;
                        short spriteIndex = elements[index][5];
                        // The preview is built from five layers drawn back to front in the slot
                        // order 4, 3, 1, 2, 0. Each slot owns a block of four frames, so slot 3
                        // with choice 2 draws frame 12 + 2 = 14.
                        sprites[spriteIndex].drawFrame(graphics, 16 + previewChoice[4], x, y, 0);
                        sprites[spriteIndex].drawFrame(graphics, 12 + previewChoice[3], x, y, 0);
                        sprites[spriteIndex].drawFrame(graphics, 8 + previewChoice[1], x, y, 0);
                        sprites[spriteIndex].drawFrame(graphics, 4 + previewChoice[2], x, y, 0);
                        sprites[spriteIndex].drawFrame(graphics, 0 + previewChoice[0], x, y, 0);
                    }
                    // Rows 11 to 15 draw the pressed look of a slot row, and rows 16 to 20 below
                    // draw the normal look; both appear only while choosing a slot, and pointer
                    // mode decides by the pointer target instead of the selection.
                    if (index >= 11 && index <= 15) {
                        int slot = slotScroll + index - 11;
                        if (shopState == 0 && (holdActive || slot == selectedSlot || isClicked(slot + 20)) && (!holdActive || heldElement == slot + 20 && heldBlinkOn)) {
                            loadFrameToTemp(14, index);
                            runCommand(drawParams);
                        }
                    }
                    if (index >= 16 && index <= 20) {
                        int slot = slotScroll + index - 16;
                        if (shopState == 0 && (holdActive || slot != selectedSlot && !isClicked(slot + 20)) && (!holdActive || slot + 20 != heldElement)) {
                            loadFrameToTemp(14, index);
                            runCommand(drawParams);
                        }
                    }
                    if (index >= 21 && index <= 25) {
                        int slot = slotScroll + index - 21;
                        loadFrameToTemp(14, index);
                        // The row icon comes from itemOffsets, and the next icon id is used for
                        // every slot that is not selected.
                        drawParams[7] = (short) itemOffsets[slot];
                        if (slot != selectedSlot) {
                            drawParams[7]++;
                        }
                        if (shopState == 0) {
                            runCommand(drawParams);
                        }
                    }
                    if (index >= 26 && index <= 30) {
                        // mark slots that still have options to buy
                        int slot = index - 26 + slotScroll;
                        boolean hasUnowned = false;
                        for (int option = 0; option < slotOptions[slot].length; option++) {
                            // A clear owned bit means this option can still be bought.
                            if ((outfit[slot][0] & 1 << option) == 0) {
                                hasUnowned = true;
                                break;
                            }
                        }
                        if (hasUnowned && shopState == 0) {
                            runCommand(elements[index]);
                        }
                    }
                    // Rows 31 and 32 appear only while a slot is selected; row 32 shows that
                    // slot's label.
                    if (index == 31 && selectedSlot != -1) {
                        loadFrameToTemp(14, index);
                        runCommand(drawParams);
                    }
                    if (index == 32 && selectedSlot != -1) {
                        loadFrameToTemp(14, index);
                        drawParams[8] = (short) itemTexts[selectedSlot];
                        runCommand(drawParams);
                    }
                    if (index == 34 && shopState == 1) {
                        byte choice = previewChoice[selectedSlot];
                        loadFrameToTemp(14, index);
                        if (choice > 0) {
                            // The highlight is moved by the offset between the chosen option's row
                            // and the first option row 35; for choice 2 it shifts by row 37's
                            // position minus row 35's.
                            drawParams[2] += elements[choice + 35][2] - animFrames[14][35][2];
                            drawParams[3] += elements[choice + 35][3] - animFrames[14][35][3];
                        }
                        // pulsing highlight
                        int phase = paintFrameCount % 20;
                        // phase runs 0 to 19; the value passed rises 0 to 10 and falls back to 1,
                        // giving a 20-frame cycle paired with the bounds 128 and 250.
                        drawParams[7] = (short) GameUtil.lerp(phase < 10 ? phase : 20 - phase, 10L, 128, 250);
                        runCommand(drawParams);
                    }
                    if (index >= 35 && index <= 38 && shopState == 1) {
                        int option = index - 35;
                        if (option < slotOptions[selectedSlot].length) {
                            loadFrameToTemp(14, index);
                            // The equipped option's label gets field 7 set to 19, all others 1.
                            if (option == outfit[selectedSlot][1]) {
                                drawParams[7] = 19;
                            } else {
                                drawParams[7] = 1;
                            }
                            drawParams[8] = (short) slotOptions[selectedSlot][option];
                            runCommand(drawParams);
                        }
                    }
                    if (index >= 39 && index <= 42 && shopState == 1) {
                        int option = index - 39;
                        // Prices are drawn only for options not yet owned, and only for rows that
                        // exist for this slot's option count.
                        if (option < slotOptions[selectedSlot].length && !isItemUnlocked(selectedSlot, option)) {
                            loadFrameToTemp(14, index);
                            if (option == outfit[selectedSlot][1]) {
                                drawParams[7] = 3;
                            } else {
                                drawParams[7] = 1;
                            }
                            drawStringCommand(GameUtil.formatNumber(optionPrices[selectedSlot][option]), drawParams);
                        }
                    }
                    if (index >= 43 && index <= 46 && shopState == 1) {
                        int option = index - 43;
                        if (option < slotOptions[selectedSlot].length && !isItemUnlocked(selectedSlot, option)) {
                            runCommand(elements[index]);
                        }
                    }
                }
            }
            // The dialog is drawn after all rows so it sits on top of the shop.
            if (shopState == 2 || shopState == 3) {
                animateMenuPanel();
            }
        }
    }


    /**
     * Clearing the state turns all eight tickers off, so drawTicker draws nothing for them until
     * setupTicker runs again.
     */
    private static void resetTickers() {
        for (int index = 0; index < 8; index++) {
            tickerState[index] = 0;
        }
    }


    // Sets up a text line that scrolls when it is wider than its box
    private static void setupTicker(int index, int x, int y, int width, int height, int anchor, int gap, int speed, String text, int font, int color) {
        tickerTimer[index] = 0;
        tickerX[index] = x;
        tickerOffset[index] = 0;
        tickerY[index] = y;
        tickerWidth[index] = width;
        tickerAnchor[index] = anchor;
        tickerGap[index] = gap;
        tickerSpeed[index] = speed;
        tickerText[index] = text;
        tickerFont[index] = font;
        tickerColor[index] = color;
        tickerTextWidth[index] = measureString(font, text);
        // The masks split the anchor into horizontal bits 1, 4, 8 and vertical bits 2, 16, 32,
        // matching the lcdui Graphics anchor constants; a vertically centered anchor moves y to
        // the middle of the box, a bottom anchor to its bottom.
        int horizontal = anchor & 0xd;
        int vertical = anchor & 0x32;
        if (vertical == 2) {
            tickerY[index] += height / 2;
        } else if (vertical == 32) {
            tickerY[index] += height;
        }
        // Text that fits is static; for a centered anchor x moves to the box middle, so a box at
        // 161 of width 74 draws centered at 198, and for a right anchor to the box's right edge.
        if (tickerTextWidth[index] <= width) {
            tickerState[index] = 1;
            if (horizontal == 1) {
                tickerX[index] += width / 2;
                return;
            }
            if (horizontal == 8) {
                tickerX[index] += width;
                return;
            }
        } else {
            // Text too wide for its box will scroll, so its anchor is forced to left while keeping
            // the vertical part.
            tickerState[index] = 2;
            tickerAnchor[index] = 4 | vertical;
        }
    }


    private static void drawTicker(int index) {
        // offset is read before the state update below, so each draw paints the position from the
        // previous call.
        setFontStyle(tickerFont[index], tickerColor[index]);
        int offset = tickerOffset[index];
        switch (tickerState[index]) {
            case 1:
                drawTextAt(tickerFont[index], tickerText[index], tickerX[index], tickerY[index], tickerAnchor[index]);
                break;
            case 2:
                // The timer rises by two per call, so the text holds still for ten draws before
                // scrolling starts.
                tickerTimer[index]++;
                if (++tickerTimer[index] >= 20) {
                    tickerState[index] = 3;
                    tickerTimer[index] = 0;
                }
                // Drawing is clipped to the box width across the full 240-pixel height so scrolled
                // text stays inside the box.
                setCurrentClip(tickerX[index], 0, tickerWidth[index], 240);
                drawTextAt(tickerFont[index], tickerText[index], tickerX[index], tickerY[index], tickerAnchor[index]);
                break;
            case 3:
                {
                    boolean moved = false;
                    // A positive speed moves the text left by that many pixels per draw; a
                    // negative speed waits until the timer reaches its magnitude, then moves one
                    // pixel per draw. Zero never moves.
                    if (tickerSpeed[index] > 0) {
                        moved = true;
                        tickerOffset[index] -= tickerSpeed[index];
                    } else if (tickerSpeed[index] < 0) {
                        tickerTimer[index]++;
                        if (tickerTimer[index] >= -tickerSpeed[index]) {
                            moved = true;
                            tickerOffset[index]--;
                        }
                    }
                    // Once the text has fully left the box it jumps forward by its width plus the
                    // gap; with width 120 and gap 37, an offset of -120 becomes 37.
                    if (moved && tickerOffset[index] <= -tickerTextWidth[index]) {
                        tickerOffset[index] += tickerTextWidth[index] + tickerGap[index];
                    }
                    setCurrentClip(tickerX[index], 0, tickerWidth[index], 240);
                    drawTextAt(tickerFont[index], tickerText[index], tickerX[index] + offset, tickerY[index], 6);
                    int nextOffset;
                    // A second copy follows one text width plus gap behind the first and is drawn
                    // only if it starts inside the box, which gives a seamless loop.
                    if ((nextOffset = offset + (tickerTextWidth[index] + tickerGap[index])) < tickerWidth[index]) {
                        drawTextAt(tickerFont[index], tickerText[index], tickerX[index] + nextOffset, tickerY[index], tickerAnchor[index]);
                    }
                    break;
                }
            default:
                break;
        }
        // The clip is reset for every state, so callers always get the full clip back.
        clipToScreen();
    }


    private static void setupGroupTicker() {
        // Ticker 0 shows the current group's name text, 1037 plus selectedChapter, centered in its box.
        setupTicker(0, 161, 170, 74, 13, 3, 37, 2, getString(1037 + selectedChapter), 1, 0);
    }


    // Level select: 0 = init, 1 = leave, 4 = update, 5 = draw
    private static void levelSelectScreen(int event) {
        if (event == 0) {
            // A negative group is treated as group 0.
            if (selectedChapter < 0) {
                selectedChapter = 0;
            }
            // Only when the group changes does the selection move, to the first of its five levels
            // whose required score is met; with none met it stays at 0.
            if (shownChapter != selectedChapter) {
                shownChapter = selectedChapter;
                selectedLevel = 0;
                int level = selectedChapter * 5;
                int slot = 0;
                while (slot < 5) {
                    int required = levelTable[level][7];
                    if (totalScore >= required) {
                        selectedLevel = slot;
                        break;
                    }
                    slot++;
                    level++;
                }
            }
            // Each level gets icon 27 when the total score is below its requirement, otherwise an
            // icon by level type 1, 2 or 3. Select later refuses any level showing 27.
            int level = selectedChapter * 5;
            int slot = 0;
            while (slot < 5) {
                int required = (levelParams = levelTable[level])[7];
                levelType = levelParams[0];
                if (totalScore < required) {
                    levelIcons[slot] = 27;
                } else {
                    switch (levelType) {
                        case 1:
                            levelIcons[slot] = 25;
                            break;
                        case 2:
                            levelIcons[slot] = 21;
                            break;
                        case 3:
                            levelIcons[slot] = 23;
                            break;
                        default:
                            break;
                    }
                }
                slot++;
                level++;
            }
            // Init rebuilds the level info, clears all tickers, sets up the group name ticker and
            // the mode and title tickers, and adds level buttons 25 to 29 at layout rows 8 to 12.
            loadSelectedLevel();
            resetTickers();
            setupTicker(0, 23, 158, 69, 17, 3, 34, 2, getString(1037 + selectedChapter), 1, 0);
            layoutElement(25, animFrames[17][8][2], animFrames[17][8][3], 0);
            layoutElement(26, animFrames[17][9][2], animFrames[17][9][3], 0);
            layoutElement(27, animFrames[17][10][2], animFrames[17][10][3], 0);
            layoutElement(28, animFrames[17][11][2], animFrames[17][11][3], 0);
            layoutElement(29, animFrames[17][12][2], animFrames[17][12][3], 0);
            setupLevelTickers();
        }
        if (event == 1) {
            hideElement(67);
            hideElement(68);
            for (int button = 25; button <= 29; button++) {
                hideElement(button);
            }
        }
        if (event == 4) {
            if (isUpPressed()) {
                if (--selectedLevel < 0) {
                    selectedLevel = 4;
                }
                loadSelectedLevel();
                playSound(11);
            } else if (isDownPressed()) {
                if (++selectedLevel == 5) {
                    selectedLevel = 0;
                }
                loadSelectedLevel();
                playSound(11);
            } else if (isSelectPressed() || trackHold(67)) {
                // Select on a locked level does nothing and plays no sound.
                if (levelIcons[selectedLevel] == 27) {
                    return;
                }
                initLevelState();
                playSound(10);
            } else if (isKeyPressed(19) || trackHold(68)) {
                setScreen(13);
                playSound(12);
            }
            // A tapped level button selects that level directly and also rebuilds tickers 1 and 2,
            // which the up and down keys do not.
            if (trackHold(25)) {
                selectedLevel = 0;
                loadSelectedLevel();
                setupLevelTickers();
                playSound(58);
            } else if (trackHold(26)) {
                selectedLevel = 1;
                loadSelectedLevel();
                setupLevelTickers();
                playSound(58);
            } else if (trackHold(27)) {
                selectedLevel = 2;
                loadSelectedLevel();
                setupLevelTickers();
                playSound(58);
            } else if (trackHold(28)) {
                selectedLevel = 3;
                loadSelectedLevel();
                setupLevelTickers();
                playSound(58);
            } else if (trackHold(29)) {
                selectedLevel = 4;
                loadSelectedLevel();
                setupLevelTickers();
                playSound(58);
            }
        }
        if (event == 5) {
            // Whether the selected level is locked decides below which detail rows or which
            // requirement rows are drawn.
            boolean locked = levelIcons[selectedLevel] == 27;
            short[][] elements = animFrames[17];
            int count = elements.length;
            for (int index = 0; index < count; index++) {
                if (index != 31 && !drawAnimFrame(17, index)) {
                    int slot;
                    // Rows 3 to 7 show a level row's normal look when it is selected or not
                    // pressed; rows 8 to 12 add the pressed highlight when pressed or selected.
                    if (index >= 3 && index <= 7 && ((slot = index - 3) == selectedLevel || !isClicked(slot + 25) && slot != selectedLevel)) {
                        loadFrameToTemp(17, index);
                        runCommand(drawParams);
                    }
                    if (index >= 8 && index <= 12) {
                        int button = index - 8;
                        if (isClicked(button + 25) || button == selectedLevel) {
                            loadFrameToTemp(17, index);
                            runCommand(drawParams);
                        }
                    }
                    if (index >= 13 && index <= 17) {
                        int icon = index - 13;
                        loadFrameToTemp(17, index);
                        drawParams[7] = levelIcons[icon];
                        runCommand(drawParams);
                    }
                    if (index >= 18 && index <= 22) {
                        // marker for a level that is open but not played yet
                        int levelSlot = index - 18;
                        int level = selectedChapter * 5 + levelSlot;
                        // The marker appears only for a level with result -2 that is also
                        // unlocked.
                        if (levelScores[level] == -2 && levelIcons[levelSlot] != 27) {
                            runCommand(elements[index]);
                        }
                    }
                    if (index >= 24 && index <= 28) {
                        int level = selectedChapter * 5 + (index - 24);
                        byte result;
                        // A result above 0 is written into field 7 of rows 24 to 28 for the level
                        // in the same position.
                        if ((result = levelScores[level]) > 0) {
                            loadFrameToTemp(17, index);
                            drawParams[7] = result;
                            runCommand(drawParams);
                        }
                    }
                    // Row 32 is loaded and given 80 plus currentLevel in field 8, and the mode and
                    // title tickers are drawn at this point in the order.
                    if (index == 32) {
                        loadFrameToTemp(17, index);
                        drawParams[8] = (short) (80 + currentLevel);
                        drawTicker(1);
                        drawTicker(2);
                    }
                    // Rows 33 to 36 hold the details of an unlocked level; row 36 is replaced by
                    // the group name ticker.
                    if (index >= 33 && index <= 36 && !locked) {
                        if (index == 36) {
                            drawTicker(0);
                        } else {
                            runCommand(elements[index]);
                        }
                    }
                    if (index == 37 && locked) {
                        runCommand(elements[index]);
                    }
                    if (index == 38 && locked) {
                        setFontStyle(1, 0);
                        // The required score of the selected level becomes text parameter 0 for
                        // the locked message.
                        setDefaultParam(0, new StringBuffer().append(levelParams[7]).append("").toString());
                        drawDialog(1, 77, 78, 200, 223, 3);
                    }
                    if (index == 42) {
                        loadFrameToTemp(17, index);
                        // For a locked level row 42 has field 8 set to -1 before it is drawn.
                        if (locked) {
                            drawParams[8] = -1;
                        }
                        runCommand(drawParams);
                    }
                }
            }
        }
    }


    private static void setupLevelTickers() {
        // Ticker 1 shows the mode text 80 plus currentLevel, and ticker 2 the title text for
        // levelMode in the block starting at 1043, in font 2.
        setupTicker(1, 113, 139, 192, 24, 3, 96, 2, getString(80 + currentLevel), 1, 0);
        setupTicker(2, 125, 110, 168, 24, 3, 84, 2, getString(1043 + levelMode - 1), 2, 0);
    }

    /*
     * Runs the in-level loop and the result screen of a driving game on a 400 by 240 canvas, with
     * every piece of state held in static fields. gameplayState is called with a state number: 0 sets up
     * the level, 4 advances timers, objects and the goal check once per frame, and 5 draws the
     * background, the tutorial overlay, the HUD, messages, the ticker and notices in that order.
     * finishLevel turns elapsed time or score into stars, records newly unlocked entries in
     * animFrames[9], saves, and switches to screen 29. updateResultScreen then plays the slide-in result
     * sequence from the levelCleared flag. Drawing goes through the shared drawParams scratch row,
     * which loadFrameToTemp fills and callers patch before runCommand.
     */


    /**
     * State 0 marks the screen complete, so update may open pause 30; 1 and 3 hide elements 30 to
     * 35, 4 is per-frame logic and 5 is drawing; several checks can run for one value.
     */
    private static void gameplayState(int state) {
        if (state == 0) {
            setCompleteFlag();
        }
        if (state == 1) {
            for (int i = 30; i < 36; i++) {
                hideElement(i);
            }
        }
        if (state == 3) {
            for (int i = 30; i < 36; i++) {
                hideElement(i);
            }
        }
        if (state == 4) {
            // While pauseDelay is negative, elements 30 to 35 are laid out again with mode 3, before
            // and after GameObject.resume.
            if (pauseDelay < 0) {
                for (int i = 30; i < 36; i++) {
                    layoutElement(i, 0, 0, 3);
                }
            }

            GameObject.resume();
            // While loading, only element 73 and the progress bar advance; the return skips
            // timers, object updates and the goal check for this frame.
            if (dialogOpen) {
                layoutElement(73, 0, 0, 0);
                for (int i = 30; i < 36; i++) {
                    hideElement(i);
                }
                updateDialog();
                return;
            }
            if (pauseDelay < 0) {
                for (int i = 30; i < 36; i++) {
                    layoutElement(i, 0, 0, 3);
                }
            }

            raceFrames += 1L;
            boolean finished;
            // Stopping the timer also zeroes elapsedTime on every frame, so it restarts from 0
            // when turned back on.
            if (!timerRunning) {
                elapsedTime = 0L;
                finished = false;
            } else {
                elapsedTime += frameDelta;
                switch (gameMode) {
                    case 1:
                        timeLeft = deadline - elapsedTime;
                        if (timeLeft <= 0L) {
                            // In mode 1, running out of time only changes the screen; mode 2 below
                            // ends the level as failed through finishLevel.
                            setScreen(43);
                            finished = true;
                            break;
                        }
                        finished = false;
                        break;
                    case 2:
                        timeLeft = deadline - elapsedTime;
                        if (timeLeft <= 0L) {
                            finishLevel(false);
                            finished = true;
                            break;
                        }
                        // Warn once per remaining minute, then once more at 30 seconds
                        long nextRemaining = timeLeft - frameDelta;
                        // A warning fires when this frame crosses a minute boundary. Example:
                        // timeLeft 120010 and frameDelta 50 give nextRemaining 119960;
                        // 120010/60000 = 2 is greater than 1, so the warning shows (1 + 1) * 60000
                        // = 120000 ms.
                        if (timeLeft >= 60000L) {
                            long nextMinutes = nextRemaining / 60000L;
                            if (timeLeft / 60000L > nextMinutes) {
                                playSound(30);
                                showNotification(new StringBuffer().append(getString(2066))
                                        .append(" ")
                                        .append(GameUtil.formatTimeMs((nextMinutes + 1L) * 60000L))
                                        .toString());
                            }
                        } else if (timeLeft >= 30000L && nextRemaining < 30000L) {
                            // Fires only on the frame that drops below 30 s: 30020 with frameDelta
                            // 50 gives 29970, and the next frame starts below 30000.
                            playSound(30);
                            showNotification(new StringBuffer().append(getString(2066))
                                    .append(" ")
                                    .append(GameUtil.formatTimeMs(30000L))
                                    .toString());
                        }
                        finished = false;
                        break;
                    default:
                        finished = false;
                        break;
                }
            }
            // The screen has already changed, so object updates and the goal check are skipped on
            // this frame.
            if (finished) {
                return;
            }
            // Later indices overwrite earlier ones, so the highest visible element from 30 to 34
            // is selected; element 35 is never considered.
            boolean anyVisible = false;
            for (int i = 30; i <= 34; i++) {
                if (isVisible(i)) {
                    selectedItem = i;
                    anyVisible = true;
                }
            }
            if (!anyVisible) {
                selectedItem = -1;
            }
            GameObject.updateAll();
            updateNotification();
            // A crash switches to screen 28 only while GameObject.running is set and no other
            // screen (the finish's 29) is pending; otherwise play goes on.
            if (GameObject.isCrashed() && GameObject.running && !transitionPending) {
                setScreen(28);
            }
        }

        if (state == 5) {
            GameObject.beginDraw();
            // Drawing order sets layering: background first, then tutorial, HUD, message,
            // progress, ticker and notices on top.
            setCurrentClip(0, 0, screenWidth, screenHeight);
            GameObject.drawAll();
            if (screenId == 27) {
                // clearTutorial sets tutorialStep to -1, so once the player is slow on step 0 the
                // whole overlay stops for later frames.
                if (tutorialStep == 0 && GameObject.nitro < 30) {
                    clearTutorial();
                } else {
                    if (hintTextId != -1) {
                        drawBand(4, 50, 50);
                        drawFontText(0, getString(hintTextId), 90, 50, 290, 6);
                    }
                    int playerX = player.screenX;
                    int playerY = player.screenY;
                    // Animation 87 frame is tutorialStep + 36 and sits on the player; step 3 is
                    // drawn at the origin instead.
                    if (tutorialStep >= 0 && tutorialStep != 16) {
                        if (controlScheme == 0) {
                            if (tutorialStep == 3) {
                                drawWeightedFrameOf(87, tutorialStep + 36, frameCount, 0, 0, 0);
                            } else {
                                drawWeightedFrameOf(87, tutorialStep + 36, frameCount, playerX, playerY, 0);
                            }
                        } else if (tutorialStep != 1 && tutorialStep != 4) {
                            if (tutorialStep == 2) {
                                drawWeightedFrameOf(87, 43, frameCount, playerX, playerY, 0);
                            } else if (tutorialStep == 3) {
                                drawWeightedFrameOf(87, tutorialStep + 36, frameCount, 0, 0, 0);
                            } else {
                                drawWeightedFrameOf(87, tutorialStep + 36, frameCount, playerX, playerY, 0);
                            }
                        } else {
                            drawWeightedFrameOf(87, 42, frameCount, playerX, playerY, 0);
                        }

                        // Labels sit 85 pixels above the player; step 2 shows two labels, one just
                        // above the player and one offset 110 to the right.
                        switch (tutorialStep) {
                            case 0:
                                drawCenteredLabel(1, 2094, playerX, playerY - 85, 3);
                                break;
                            case 1:
                                drawCenteredLabel(1, 2092, playerX, playerY - 85, 3);
                                break;
                            case 2:
                                drawCenteredLabel(1, 2088, playerX, playerY - 31, 3);
                                drawCenteredLabel(1, 2089, playerX + 110, playerY - 75, 3);
                                break;
                            case 3:
                                drawCenteredLabel(1, 2091, playerX, playerY - 85, 3);
                                break;
                            case 4:
                                drawCenteredLabel(1, 2093, playerX, playerY - 85, 3);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            drawHud();

            drawNotification();
            // Percentage from the dialog counters, skipped when pageCharCount is 0 to avoid dividing
            // by zero; 3 of 12 gives 25.
            if (dialogOpen && pageCharCount > 0) {
                drawDialogPage(revealedChars * 100 / pageCharCount, 0, 0);
            }
            if (screenId == 27) {
                // Scrolling ticker: drop the text once it has left the screen, then show the next queued notice
                if (noticeText != null && (noticeX -= 2) < -1 - noticeWidth) {
                    noticeText = null;
                }
                // A new ticker starts only when none is showing; it takes pendingNotices[0], uses
                // string 1116 + 2 * id as parameter 0 (notice 3 gives 1122), and removes that
                // notice from the queue.
                if (noticeText == null && pendingNoticeCount > 0) {
                    setDefaultParam(0, getString(1116 + (pendingNotices[0] << 1)));
                    noticeText = substituteParams(getString(1144));
                    noticeX = 399;
                    noticeWidth = measureString(1, noticeText);
                    GameUtil.removeAt(0, pendingNoticeCount, pendingNotices);
                    pendingNoticeCount--;
                }
                if (noticeText != null) {
                    runCommand(animFrames[5][27]);
                    setFontStyle(1, 0);
                    drawTextAt(1, noticeText, noticeX, 59, 6);
                }
            }

            // Notices are hidden while an overlay is shown, so they do not draw over it.
            if (screenId == 27 && !isLocked()) {
                drawPopups();
            }
        }
    }


    /**
     * Draws the mode-specific time or score panel, the rank badge, the flash, the speed gauge with
     * needle, and the pickup counter; rank 3 is the best.
     */
    private static void drawHud() {
        if (timeLabelX == Integer.MIN_VALUE) {
            timeLabelX = 69 - measureString(1, GameUtil.formatTimeMs(0L));
            measureString(1, GameUtil.formatTimeMs(0L));
            measureString(1, GameUtil.formatNumber(9999));
        }
        // hudHidden hides the whole HUD unless hasIntroScript is set; the width computation above
        // still runs first.
        if (hudHidden && !hasIntroScript) {
            return;
        }
        if (screenId != 27 && screenId != 39) {
            return;
        }
        short[][] hud = animFrames[5];
        int rank = 0;
        rankLabel = null;
        switch (gameMode) {
            case 1:
                if (isHudVisible(2)) {
                    loadFrameToTemp(5, 9);
                    runCommand(drawParams);
                    drawTime(elapsedTime, hud[10]);
                }
                // Mode 1 rank comes from elapsed time. With thresholds 40, 60 and 90 s, 55000 ms
                // fails 40000 but passes 60000, giving rank 2; at 90 s or more no badge is drawn.
                if (elapsedTime < levelParams[1] * 1000L) {
                    rank = 3;
                    rankLabel = rankNames[3];
                } else if (elapsedTime < levelParams[2] * 1000L) {
                    rank = 2;
                    rankLabel = rankNames[2];
                } else if (elapsedTime < levelParams[3] * 1000L) {
                    rank = 1;
                    rankLabel = rankNames[1];
                }
                // The rank is worked out even while the time panel is hidden, but the badge then
                // stays off.
                if (!isHudVisible(2)) {
                    rankLabel = null;
                }
                break;
            // Mode 2 computes a rank only while flag 6 is visible; slower than the third
            // threshold, the badge shows the remaining countdown clamped at 0.
            case 2:
                if (isHudVisible(6)) {
                    loadFrameToTemp(5, 11);
                    runCommand(drawParams);
                    drawTime(elapsedTime, hud[12]);
                    if (elapsedTime < levelParams[1] * 1000L) {
                        rank = 3;
                        rankLabel = rankNames[3];
                        break;
                    }
                    if (elapsedTime < levelParams[2] * 1000L) {
                        rank = 2;
                        rankLabel = rankNames[2];
                    } else if (elapsedTime < levelParams[3] * 1000L) {
                        rank = 1;
                        rankLabel = rankNames[1];
                    } else {
                        rank = 0;
                        rankLabel = GameUtil.formatShortTime(Math.max(0L, timeLeft));
                    }
                }
                break;
            case 3:
                if (isHudVisible(3)) {
                    // Count the shown score up to the real one, then blink it a few times
                    if (displayedScore < score) {
                        // When the count-up lands on the score, 4 blinks start; during each
                        // 4-frame blink cycle the number uses style 19 for frames 2 and 3.
                        if ((displayedScore = GameUtil.approach(displayedScore, 10, score)) == score) {
                            blinkCount = 4;
                            blinkTimer = 0;
                        }
                    } else if (blinkCount > 0 && ++blinkTimer >= 4) {
                        blinkCount--;
                        blinkTimer = 0;
                    }
                    loadFrameToTemp(5, 13);
                    runCommand(drawParams);
                    loadFrameToTemp(5, 14);
                    String scoreText = GameUtil.formatNumber(displayedScore);
                    if (blinkCount > 0 && blinkTimer >= 2) {
                        drawParams[7] = 19;
                    }
                    drawStringCommand(scoreText, drawParams);
                    // Mode 3 score rank: below levelParams[3] still gives rank 1, at least
                    // levelParams[2] gives 3, anything between gives 2.
                    if (score < levelParams[3]) {
                        rank = 1;
                        rankLabel = rankNames[1];
                    } else {
                        if (score >= levelParams[2]) {
                            rank = 3;
                            rankLabel = rankNames[3];
                            break;
                        }
                        rank = 2;
                        rankLabel = rankNames[2];
                    }
                }
                break;
            default:
                break;
        }
        if (rankLabel != null) {
            // Writes rank + 6 into the layout table itself, so the value stays in animFrames[5] until
            // the next rank is set.
            hud[15][7] = (short) (rank + 6);
            measureString(1, rankLabel);
            loadFrameToTemp(5, 15);
            runCommand(drawParams);
            // Mode 3 draws fixed element 16; other modes draw rankLabel using position and style
            // from row 16.
            if (gameMode == 3) {
                runCommand(hud[16]);
            } else {
                loadFrameToTemp(5, 16);
                drawTextAtSlot(drawParams[7], rankLabel, drawParams[2], drawParams[3], drawParams[5], drawParams[6], drawParams[8], 0);
            }
        }
        if (flashTimer > 0 && --flashTimer < 20) {
            runCommand(hud[17]);
        }
        // The gauge shows in any mode but 0, always when levelMode is nonzero and otherwise only
        // while flag 5 is visible.
        if (gameMode != 0 && (levelMode != 0 || isHudVisible(5))) {
            // Speed gauge with its bar and needle
            gaugeValue = GameUtil.approach(gaugeValue, 1, GameObject.nitro);
            runCommand(animFrames[5][23]);
            loadFrameToTemp(5, 25);
            drawParams[7] = 12;
            runCommand(drawParams);
            // The bar is 46 pixels tall at gaugeValue 166 and grows upward from y 50 through the
            // clip; 83 gives 23 pixels. Below 30 both bar and frame switch to other styles.
            int fill = 46 * gaugeValue / 166;
            if (fill > 0) {
                setCurrentClip(28, 50 - fill, 35, fill);
                drawParams[7] = 13;
                if (gaugeValue < 30) {
                    drawParams[7] = 14;
                }
                runCommand(drawParams);
            }
            clipToScreen();
            drawParams[7] = 10;
            runCommand(drawParams);
            if (gaugeValue < 30) {
                drawParams[7] = 11;
                runCommand(drawParams);
            }
            // At full gauge, gaugeFrame steps through animation 54 sequence 16 and wraps at its
            // frame count; any lower value rewinds it.
            if (gaugeValue == 166) {
                drawParams[7] = 16;
                drawParams[8] = gaugeFrame++;
                runCommand(drawParams);
                if (gaugeFrame >= totalDuration(sprites[54], 16)) {
                    gaugeFrame = 0;
                }
            } else {
                gaugeFrame = 0;
            }
            // Target angle is needleMin + needleRange * speed / speedRange, clamped to the needle
            // limits. Example: min 0, range 180, speedRange 100, speed 50 gives 90; from 0 the
            // step is 18, never less than GameUtil.ANGLE_1.
            int speed = vectorLength(GameObject.getVelocityX(), GameObject.getVelocityY());
            int offset = needleRange * speed / speedRange;
            if ((needleTarget = needleMin + offset) < needleMin) {
                needleTarget = needleMin;
            }
            if (needleTarget >= needleMax) {
                needleTarget = needleMax;
            }
            int step = Math.abs((needleTarget - needleAngle) / 5);
            if (step < GameUtil.ANGLE_1) {
                step = GameUtil.ANGLE_1;
            }
            needleAngle = GameUtil.approach(needleAngle, step, needleTarget);
            int cos = cos(needleAngle);
            int sin = sin(needleAngle);
            // Needle of length 22 from pivot (15, 19); sine is subtracted because screen y grows
            // downward.
            int needleX = roundFixed(cos * 22) + 15;
            int needleY = -roundFixed(sin * 22) + 19;
            graphics.setColor(16777215);
            drawCurrentLine(15, 19, needleX, needleY);
        }
        if (isHudVisible(1)) {
            runCommand(hud[4]);
            runCommand(hud[5]);
            // Pickup count padded to 3 digits.
            drawStringCommand(GameUtil.padLeft(coinsTaken, 3), hud[6]);
        }
    }


    /** Flag 0 shows the element; flag 1 makes it blink outside screen 30. */
    private static boolean isHudVisible(int element) {
        // On screen 30 a blinking element stays hidden; elsewhere it shows in the first four
        // frames of every eight.
        if (screenId == 30) {
            return hudFlags[element] == 0;
        }
        return hudFlags[element] == 0 || (hudFlags[element] == 1 && frameCount % 8 < 4);
    }


    /**
     * With both set to -1, gameplayState draws neither the tutorial arrow nor the hint box.
     */
    public static void clearTutorial() {
        tutorialStep = -1;
        hintTextId = -1;
    }


    /**
     * Always draws with font 1 and anchor 3, 2 pixels right and down from the given point.
     */
    private static void drawCenteredLabel(int fontId, int textId, int centerX, int y, int anchor) {
        String text = getString(textId);
        setFontStyle(1, 0);
        int halfWidth = measureString(1, text) / 2;
        int x = centerX + 2;
        // Keep the label on screen
        if (x - halfWidth - 4 < 0) {
            x = halfWidth + 4;
        }
        if (x + halfWidth + 4 > 400) {
            x = 400 - halfWidth - 4;
        }
        drawTextAt(1, text, x, y + 2, 3);
    }


    private static void drawPressPrompt(int promptScreen, int textId) {
        loadFrameToTemp(5, 21);
        drawParams[8] = (short) textId;
        runCommand(drawParams);
        // The prompt blinks (four frames of eight) only while the current screen is promptScreen;
        // the frame element is always drawn.
        if (frameCount % 8 < 4 && screenId == promptScreen) {
            setFontStyle(1, 2);
            drawLocalizedText(1, 1035, 200, 120, 3);
        }
    }


    /**
     * State 0 sets up, 1 hides the continue element, 4 slides parts in and waits for input, 5
     * draws; levelCleared from finishLevel decides the outcome.
     */
    private static void updateResultScreen(int state) {
        if (state == 0) {
            clearKeyStates();
            if (levelCleared) {
                playSound(6);
                if (getStateCount() == 4) {
                    playSound(32);
                }
            } else {
                playSound(7);
            }
            GameObject.boostTimer = 0;
            GameObject.stopWheels();
            // A failed level goes straight to screen 33 without the slide-in sequence.
            if (!levelCleared) {
                setScreen(33);
                applyTransition();
                return;
            }
            GameObject.riderSprite.setAnimation(20, -1);
            short titleId = (short) (levelCleared ? 1064 : 1065);
            short[][] result = animFrames[6];
            result[4][8] = titleId;
            result[5][8] = titleId;
            // The title starts half its width plus 205 pixels right of its place and moves 20
            // pixels toward it each frame.
            resultOffsetX = 205 + measureText(result[4][7] >> 4, titleId) / 2;
            titleX = -110;
            bikeX = -225;
            layoutElement(73, 0, 0, 0);
        }

        if (state == 1) {
            hideElement(73);
        }

        if (state == 4) {
            if (levelCleared && getStateCount() == 4) {
                playSound(32);
            }
            resultOffsetX = GameUtil.approach(resultOffsetX, 20, 0);
            // Title and car slide right by slideSpeed per frame, from -110 to 578 and from -225 to
            // 463.
            titleX = (short) GameUtil.approach(titleX, slideSpeed, 578);
            bikeX = GameUtil.approach(bikeX, slideSpeed, 463);
            // Input is ignored for the first 20 ticks; then key 5 or a touch on element 73
            // continues.
            if (getStateCount() >= 20 && (isKeyPressed(ACTION_ENTER) || getStateCount() >= 20 && trackHold(73))) {
                playSound(10);
                // When levelMode is 0 a CGI game starts, 5 if tutorialFromHelp is set and 8 if not;
                // otherwise the screen depends on whether the level was cleared.
                if (levelMode == 0) {
                    if (tutorialFromHelp) {
                        showScreenAfterLoad(5);
                    } else {
                        showScreenAfterLoad(8);
                    }
                } else {
                    setScreen(levelCleared ? 34 : 33);
                }
                GameObject.inputLocked = false;
            }
            // Selection is cleared on every frame before the objects update, so no selection
            // survives on this screen.
            GameObject.bonusTicks = 0;
            GameObject.bonusIndex = -1;
            GameObject.updateAll();
        }

        if (state == 5) {
            setCurrentClip(0, 0, screenWidth, screenHeight);
            GameObject.drawAll();
            GameObject.boostTimer = 0;
            GameObject.bonusTicks = 0;
            GameObject.bonusIndex = -1;
            short[][] result = animFrames[6];
            int length = result.length;
            for (int i = 0; i < length; i++) {
                // Rows that drawAnimFrame handles are skipped; the rest get the special drawing
                // below.
                if (!drawAnimFrame(6, i)) {
                    if (i == 2 || i == 3) {
                        if (getStateCount() >= 10) {
                            runCommand(result[i]);
                        } else {
                            // Fade in during the first ticks
                            loadFrameToTemp(6, i);
                            // Index 7 ramps as tick * 255 / 10, so tick 4 gives 102, until tick 10
                            // draws the stored row.
                            drawParams[7] = (short) (getStateCount() * 255 / 10);
                            runCommand(drawParams);
                        }
                    }
                    if (i == 4) {
                        loadFrameToTemp(6, i);
                        drawParams[2] += resultOffsetX;
                        runCommand(drawParams);
                    }
                    if (i == 8 && levelCleared) {
                        loadFrameToTemp(6, i);
                        drawParams[2] = titleX;
                        runCommand(drawParams);
                    }
                    if (i == 9 && levelCleared) {
                        // useAltDraw is turned on only for the car draw at y 196 and turned off
                        // right after.
                        GameObject.useAltDraw = true;
                        player.drawBike(bikeX, 196, true);
                        GameObject.useAltDraw = false;
                    }
                    // The continue element appears at tick 20, when input starts being accepted.
                    if (i == 10 && getStateCount() >= 20) {
                        runCommand(result[i]);
                    }
                }
            }
        }
    }


    /**
     * Sets levelCleared, works out stars and unlocks for a clear, saves, and goes to screen 29 in
     * every case.
     */
    private static void finishLevel(boolean cleared) {
        levelCleared = cleared;
        if (cleared) {
            // With levelMode 0 no rating is done: zero stars are added, nothing is saved, and the
            // result screen follows.
            if (levelMode == 0) {
                setLevelScore(0);
                setScreen(29);
                return;
            }
            starCount = 0;
            switch (gameMode) {
                case 1:
                case 2:
                    // Time modes allow a tie: with levelParams[1] of 40, exactly 40000 ms still
                    // earns 3 stars.
                    if (elapsedTime <= levelParams[1] * 1000L) {
                        starCount = 3;
                        break;
                    }
                    if (elapsedTime <= levelParams[2] * 1000L) {
                        starCount = 2;
                        break;
                    }
                    if (elapsedTime <= levelParams[3] * 1000L) {
                        starCount = 1;
                    }
                    break;
                case 3:
                    // Score mode: at least levelParams[1] earns 3, and so on down to
                    // levelParams[3] for 1; below that 0.
                    if (score >= levelParams[1]) {
                        starCount = 3;
                        break;
                    }
                    if (score >= levelParams[2]) {
                        starCount = 2;
                        break;
                    }
                    if (score >= levelParams[3]) {
                        starCount = 1;
                    }
                    break;
                default:
                    break;
            }
            if (starOverride != -1) {
                starCount = starOverride;
            }
            starOverride = -1;
            // The total from before the award separates entries already unlocked from those the
            // new stars unlock.
            int oldStars = totalScore;
            newLevelCount = 0;
            setLevelScore(starCount);
            pendingMessage = -1;
            preferredWorld = -1;
            if (oldStars < totalScore) {
                // List every entry unlocked by the new stars, five tiers of five
                short[][] unlocks = animFrames[9];
                // Each new unlock fills a 7-row block of animFrames[9] from row 4. Entry 7 of kind 2
                // sets style 21 at row + 2, tier text 1038 at row + 4, 1044 at row + 5 and 87 at
                // row + 6.
                int row = 4;
                int entry = 0;
                for (int tier = 0; tier < 5; tier++) {
                    int tierState = 0;
                    for (int i = 0; i < 5; i++, entry++) {
                        int[] unlock = levelTable[entry];
                        int required = unlock[7];
                        // An already unlocked entry sets tierState to 1 and keeps it there; the
                        // tier stays at 2 only if entries unlock in it now and none were unlocked
                        // before.
                        if (required <= oldStars) {
                            tierState = 1;
                        } else if (required > oldStars && required <= totalScore) {
                            if (tierState == 0) {
                                tierState = 2;
                            }
                            switch (unlock[0]) {
                                case 1:
                                    unlocks[row + 2][7] = 25;
                                    break;
                                case 2:
                                    unlocks[row + 2][7] = 21;
                                    break;
                                case 3:
                                    unlocks[row + 2][7] = 23;
                                    break;
                                default:
                                    break;
                            }
                            unlocks[row + 4][8] = (short) (1037 + entry / 5);
                            unlocks[row + 6][8] = (short) (entry + 80);
                            unlocks[row + 5][8] = (short) (1042 + unlock[0]);
                            newLevelCount++;
                            row += 7;
                        }
                    }
                    // If several tiers open at once, the last one wins; its message id is 2100
                    // plus the tier.
                    if (tierState == 2) {
                        preferredWorld = tier;
                        pendingMessage = tier + 2100;
                    }
                }
            }
            achievementListSize = 0;
            if (retryCount == 0) {
                addAchievement(0);
            }
            // Sums the five records for this world; 15 needs 3 stars on each.
            int worldStars = 0;
            for (int i = 0, index = selectedChapter * 5; i < 5; i++, index++) {
                if (levelScores[index] > 0) {
                    worldStars += levelScores[index];
                }
            }
            if (worldStars == 15) {
                boolean allDone = addAchievement(4 + selectedChapter);
                if (allDone) {
                    for (int i = 4; i <= 8; i++) {
                        if (!hasAchievement(i)) {
                            allDone = false;
                            break;
                        }
                    }
                }
                // Message 2130 replaces any tier message when the world is full and addAchievement(4 +
                // selectedChapter) and hasAchievement(4) to hasAchievement(8) all return true.
                if (allDone) {
                    pendingMessage = 2130;
                }
            }
            save(false);
        }
        // Failed levels reach the result screen directly, skipping stars, unlocks and saving.
        setScreen(29);
    }

    /*
     * Runs the game's screens as a state machine of static handlers, each taking a phase number: 0
     * sets up labels, buttons and sound, 1 activates touch buttons, 4 reads keys and taps and changes
     * state, and 5 draws. The menu handler also uses phase 2 to re-place its buttons and phase 3 to
     * activate them again. The handlers shown cover the pause menu, the pre-race countdown, the retry
     * and message panels that share layout 7, and the results screen, and they exchange data through
     * the class's static fields rather than through arguments. Race setup copies levelParams and
     * upgradeStats into GameObject's tuning before the countdown starts, and the results screen
     * turns elapsedTime, retryCount and the other race counters into scoreParts and the saved totals.
     * After the results, selectNextLevel searches the 25 levels, five per world, for the next one
     * to offer.
     */


    private static void pauseMenuState(int phase) {
        if (phase == 0) {
            menuDirty = true;
            // Created on first entry with every entry enabled; on later entries the array is kept
            // and only the flags set below change.
            if (menuItemEnabled == null) {
                menuItemEnabled = new boolean[menuItems.length];
                for (int i = 0; i < menuItemEnabled.length; i++) {
                    menuItemEnabled[i] = true;
                }
            }
            // Entries 2074 and 2075 share one slot, which shows 2075 when gameMode is 0 and 2074
            // otherwise; this matches the action that button 40 picks below.
            for (int i = 0; i < menuItems.length; i++) {
                switch (menuItems[i]) {
                    case 2074:
                    case 2075:
                        menuItems[i] = (short) (gameMode == 0 ? 2075 : 2074);
                        break;
                    default:
                        break;
                }
            }
            // Entries 2072 and 2073 are enabled only when the menu was opened from state 27, and
            // entry 1053 only when gameMode is not 0.
            boolean fromGame = peekScreen() == 27;
            menuItemEnabled[GameUtil.indexOfShort(menuItems, 2072)] = fromGame;
            menuItemEnabled[GameUtil.indexOfShort(menuItems, 2073)] = fromGame;
            menuItemEnabled[GameUtil.indexOfShort(menuItems, 1053)] = gameMode != 0;
            if (GameAudioPlayer.getState(0) != 10) {
                GameAudioPlayer.stop(0);
            }
            if (GameAudioPlayer.getState(0) != 10) {
                GameAudioPlayer.stop(0);
            }
            // The selection restarts at the first entry every time the menu is entered.
            menuSelection = 0;
            String title = getString(gameMode == 0 ? 1036 : 1037 + selectedChapter);
            resetTickers();
            // Label 0 joins text 2077, a colon and the player name; label 1 shows text 1036 in
            // gameMode 0, and otherwise 1037 plus selectedChapter.
            setupTicker(0, 107, 11, 185, 21, 6, 92, 2, new StringBuffer().append(getString(2077)).append(": ").append(modeText).toString(), 1, 0);
            setupTicker(1, 50, 109, 68, 17, 3, 34, 2, title, 1, 0);
            setupTicker(2, 227, 97, 104, 20, 3, 52, -2, getString(animFrames[2][18][8]), 1, 3);
            setupTicker(3, 227, 97, 104, 20, 3, 52, -2, getString(animFrames[2][19][8]), 1, 0);
            layoutElement(37, animFrames[2][12][2], animFrames[2][12][3], 0);
            // Buttons 38 and 39 act only while shortcutsEnabled is set, which mirrors whether the
            // previous state was 27.
            if (fromGame) {
                shortcutsEnabled = true;
            } else {
                shortcutsEnabled = false;
            }
            layoutElement(38, animFrames[2][16][2], animFrames[2][16][3], 0);
            layoutElement(39, animFrames[2][20][2], animFrames[2][20][3], 0);
            layoutElement(40, animFrames[2][24][2], animFrames[2][24][3], 0);
            layoutElement(42, animFrames[2][32][2], animFrames[2][32][3], 0);
            layoutElement(43, animFrames[2][34][2], animFrames[2][34][3], 0);
            layoutElement(41, animFrames[2][28][2], animFrames[2][28][3], 0);
            layoutElement(44, animFrames[2][36][2], animFrames[2][36][3], 0);
        }
        if (phase == 1) {
            // Hides the eight menu buttons 37 to 44, plus buttons 67 and 68, which phase 4
            // reads as confirm and back.
            for (int button = 37; button <= 44; button++) {
                hideElement(button);
            }
            hideElement(67);
            hideElement(68);
        }
        if (phase == 2) {
            layoutElement(37, animFrames[2][12][2], animFrames[2][12][3], 0);
            layoutElement(38, animFrames[2][16][2], animFrames[2][16][3], 0);
            layoutElement(39, animFrames[2][20][2], animFrames[2][20][3], 0);
            layoutElement(40, animFrames[2][24][2], animFrames[2][24][3], 0);
            layoutElement(42, animFrames[2][32][2], animFrames[2][32][3], 0);
            layoutElement(43, animFrames[2][34][2], animFrames[2][34][3], 0);
            layoutElement(41, animFrames[2][28][2], animFrames[2][28][3], 0);
            layoutElement(44, animFrames[2][36][2], animFrames[2][36][3], 0);
        }
        if (phase == 3) {
            for (int button = 37; button <= 44; button++) {
                hideElement(button);
            }
            hideElement(67);
            hideElement(68);
        }
        if (phase == 4) {
            // Needs at least one enabled entry, because the do-while loop runs until it lands on
            // one; for example, with three entries and selection 0, Up moves to 2, or on to 1 if
            // entry 2 is disabled.
            if (isUpPressed()) {
                // skip disabled entries, wrapping around
                do {
                    if (--menuSelection < 0) {
                        menuSelection = menuItems.length - 1;
                    }
                } while (!menuItemEnabled[menuSelection]);
                playSound(11);
            } else if (isDownPressed()) {
                do {
                    if (++menuSelection == menuItems.length) {
                        menuSelection = 0;
                    }
                } while (!menuItemEnabled[menuSelection]);
                playSound(11);
            } else if (!isKeyPressed(19) && !trackHold(68)) {
                if (isFirePressed() && menuItemEnabled[menuSelection] || trackHold(67)) {
                    // Every entry except 1053, 1062 and 2071 sets confirmAction and confirmText
                    // and pushes state 25, instead of acting at once.
                    switch (menuItems[menuSelection]) {
                        case 1053:
                            pushScreen(23);
                            break;
                        case 1062:
                            pushScreen(21);
                            break;
                        case 1063:
                            confirmAction = 9;
                            confirmText = 1059;
                            pushScreen(25);
                            break;
                        case 2071:
                            requestPop();
                            break;
                        case 2072:
                            confirmAction = 8;
                            confirmText = 2135;
                            pushScreen(25);
                            break;
                        case 2073:
                            confirmAction = 4;
                            confirmText = 2131;
                            pushScreen(25);
                            break;
                        case 2074:
                            confirmAction = 5;
                            confirmText = 2132;
                            pushScreen(25);
                            break;
                        case 2075:
                            confirmAction = 7;
                            confirmText = 2134;
                            pushScreen(25);
                            break;
                        case 2076:
                            confirmAction = 6;
                            confirmText = 2133;
                            pushScreen(25);
                            break;
                        default:
                            break;
                    }
                    // The click sound and the redraw flag apply even when the entry's id matches
                    // none of the cases.
                    playSound(10);
                    menuDirty = true;
                }
            } else {
                requestPop();
                playSound(12);
            }
            // Taps on 38 and 39 are ignored unless shortcutsEnabled is set; button 40 picks action
            // 7 or 5 from gameMode, matching the text of the toggled entry.
            if (trackHold(37)) {
                playSound(10);
                requestPop();
            } else if (trackHold(38) && shortcutsEnabled) {
                playSound(10);
                confirmAction = 8;
                confirmText = 2135;
                pushScreen(25);
            } else if (trackHold(39) && shortcutsEnabled) {
                playSound(10);
                confirmAction = 4;
                confirmText = 2131;
                pushScreen(25);
            } else if (trackHold(40)) {
                if (gameMode == 0) {
                    playSound(10);
                    confirmAction = 7;
                    confirmText = 2134;
                    pushScreen(25);
                } else {
                    playSound(10);
                    confirmAction = 5;
                    confirmText = 2132;
                    pushScreen(25);
                }
            } else if (trackHold(41)) {
                playSound(10);
                confirmAction = 6;
                confirmText = 2133;
                pushScreen(25);
            } else if (trackHold(42)) {
                playSound(10);
                confirmAction = 1;
                confirmText = 1059;
                pushScreen(25);
            } else if (trackHold(43)) {
                playSound(10);
                pushScreen(23);
            } else if (trackHold(44)) {
                playSound(10);
                pushScreen(21);
            }
        }
        if (phase == 5) {
            // menuReload redraws now and leaves menuDirty set, so the next frame redraws again;
            // menuDirty on its own redraws once and is then cleared.
            if (menuDirty || menuReload) {
                if (menuReload) {
                    menuReload = false;
                    menuDirty = true;
                } else {
                    menuDirty = false;
                }
                updatePreviousScreen();
            }
            short[][] elements = animFrames[2];
            int length = elements.length;
            for (int i = 0; i < length; i++) {
                // Elements 3 and 5 of layout 2 are drawn directly, and elements 4 and 6 become
                // slots 0 and 1; this happens only while state is 30.
                if (!drawAnimFrame(2, i) && screenId == 30) {
                    switch (i) {
                        case 3:
                        case 5:
                            runCommand(elements[i]);
                            break;
                        case 4:
                            drawTicker(0);
                            break;
                        case 6:
                            drawTicker(1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    private static void restartLevel() {
        fullRestart = true;
        setScreen(42);
    }


    /**
     * Phase 0 configures the race and loads the level, phase 4 steps a one-second countdown driven
     * by frameDelta, and phase 5 draws the race with a sliding digit sprite on top. A second after
     * the fourth step it enters state 27 with raceFrames cleared.
     */
    private static void countdownState(int phase) {
        if (phase == 0) {
            setupRace();
            pauseForGc();
            GameAudioPlayer.stop(0);
            GameAudioPlayer.stop(0);
            Thread.yield();
            prepareLevel();
            countdownTimer = 0;
            countdownStep = -1;
            levelCleared = false;
            player.handleEvent(2);
        }
        if (phase == 1) {
            timerRunning = true;
        }
        if (phase == 4) {
            // While countdownPaused is set the timer does not advance, so the current step resumes
            // where it stopped.
            if (countdownPaused) {
                return;
            }
            countdownTimer += frameDelta;
            // one step per second: three beeps, then the start signal
            switch (countdownStep) {
                case -1:
                    {
                        // Step -1 runs on the first frame of phase 4: it beeps once and resets the
                        // timer, so the frameDelta just added does not count toward the first
                        // second.
                        countdownStep = 0;
                        GameAudioPlayer.stop(0);
                        GameAudioPlayer.stop(0);
                        GameAudioPlayer.flush();
                        playSound(16);
                        countdownDigit = 2;
                        countdownTimer = 0;
                        Thread.yield();
                        break;
                    }
                case 0:
                    // Each later step waits until 1000 has built up, for example 25 frames at a
                    // frameDelta of 40, then beeps, picks the next digit frame and resets the
                    // timer.
                    if (countdownElapsed(1000L)) {
                        countdownStep = 1;
                        GameAudioPlayer.stop(0);
                        GameAudioPlayer.stop(0);
                        pauseForGc();
                        GameAudioPlayer.flush();
                        playSound(16);
                        countdownDigit = 1;
                        countdownTimer = 0;
                        Thread.yield();
                    }
                    break;
                case 1:
                    if (countdownElapsed(1000L)) {
                        countdownStep = 2;
                        GameAudioPlayer.stop(0);
                        GameAudioPlayer.stop(0);
                        pauseForGc();
                        GameAudioPlayer.flush();
                        playSound(16);
                        countdownDigit = 0;
                        countdownTimer = 0;
                        Thread.yield();
                    }
                    break;
                case 2:
                    if (countdownElapsed(1000L)) {
                        countdownStep = 3;
                        GameAudioPlayer.stop(0);
                        GameAudioPlayer.stop(0);
                        pauseForGc();
                        GameAudioPlayer.flush();
                        // The last step plays sound 15 instead of 16 and shows frame 3 of sprite
                        // 80.
                        playSound(15);
                        countdownDigit = 3;
                        countdownTimer = 0;
                        Thread.yield();
                    }
                    break;
                case 3:
                    if (countdownElapsed(1000L)) {
                        GameAudioPlayer.stop(0);
                        GameAudioPlayer.stop(0);
                        pauseForGc();
                        GameAudioPlayer.flush();
                        // One second after the final signal, state 27 begins and raceFrames starts
                        // from zero.
                        setScreen(27);
                        raceFrames = 0L;
                        Thread.yield();
                    }
                    break;
                default:
                    break;
            }
        }
        if (phase == 5) {
            setCurrentClip(0, 0, screenWidth, screenHeight);
            GameObject.drawAll();
            // The race is always drawn, but the digit only in state 31.
            if (screenId != 31) {
                return;
            }
            // The digit slides from x -54 to 200 during the first 100 of each step, rests at 200,
            // and after 500 moves from 200 toward 450 over the next 100.
            int x = 200;
            if (countdownTimer < 100) {
                x = GameUtil.lerp(countdownTimer, 100L, -54, 200);
            } else if (countdownTimer > 500) {
                x = GameUtil.lerp(countdownTimer - 500, 100L, 200, 450);
            } else if (countdownTimer > 600) {
                return;
            }
            drawWeightedFrameOf(80, countdownDigit, 0L, x, 95, 0);
        }
    }


    /**
     * True once countdownTimer reaches the threshold; the int timer is widened to long for the
     * comparison, so 1000 against 1000L is true.
     */
    private static boolean countdownElapsed(long millis) {
        if (countdownTimer >= millis) {
            return true;
        }
        return false;
    }


    /**
     * Copies level parameters into GameObject's bike tuning as values shifted left by 8, then
     * applies the per-mille upgrade bonuses; levelMaxSpeed keeps the max speed for later use.
     */
    private static void setupRace() {
        GameObject.gravity = levelParams[9] << 8;
        // This parses as (levelParams[10] * 10) << 8, so a value of 12 becomes 120 * 256 = 30720.
        GameObject.maxDrive = levelParams[10] * 10 << 8;
        GameObject.leanTorque = 33280;
        // Shift binds more loosely than addition, so this is ((levelParams[14] + 20) << 8) / 20: a
        // value of 40 gives 15360 / 20 = 768. This max speed is read only by a bomb's blast, so
        // upgrade 0 goes to the drive bound, as upgrade 1 does.
        GameObject.maxSpeed = (levelParams[14] + 20 << 8) / 20;
        GameObject.maxDrive += GameObject.maxDrive * upgradeStats[0] / 1000;
        GameObject.maxDrive += GameObject.maxDrive * upgradeStats[1] / 1000;
        GameObject.leanTorque += GameObject.leanTorque * upgradeStats[2] / 1000;
        levelMaxSpeed = GameObject.maxSpeed;
    }


    /**
     * Shows a randomly chosen text between 2059 and 2064 on the shared panel. In phase 4, key 18
     * or button 69 restarts the level, and key 19 or button 72 leaves to state 5 when tutorialFromHelp is
     * set, or otherwise goes to state 8.
     */
    private static void retryState(int phase) {
        if (phase == 0) {
            GameAudioPlayer.reset();
            playSound(7);
            showText(randomRange(2059, 2064));
            resetTickers();
            setupTicker(0, 29, 114, 72, 16, 3, 36, 2, getString(1037 + selectedChapter), 1, 0);
            // Field 8 of element 2 in layout 7 is a text id that both panel screens set;
            // messageState puts 1064 in the same place.
            animFrames[7][2][8] = 1065;
        }
        if (phase == 1) {
            hideElement(67);
            hideElement(68);
            hideElement(69);
            hideElement(72);
        }
        if (phase == 4) {
            updateScroll();
            if (isKeyPressed(18) || trackHold(69)) {
                playSound(10);
                restartLevel();
                return;
            }
            if (isKeyPressed(19) || trackHold(72)) {
                playSound(12);
                if (tutorialFromHelp) {
                    showScreenAfterLoad(5);
                    return;
                }
                showScreenAfterLoad(8);
                return;
            }
        }
        if (phase == 5) {
            drawPanel();
        }
    }


    /**
     * Draws layout 7 for both the retry and message screens; elements 3 to 7 slide in over the
     * first 10 transition ticks, and the text box, element 8, appears only once they have arrived.
     */
    private static void drawPanel() {
        boolean ready = getStateCount() >= 10;
        short[][] elements = animFrames[7];
        int length = elements.length;
        for (int i = 0; i < length; i++) {
            if (!drawAnimFrame(7, i)) {
                if (i >= 3 && i <= 7) {
                    if (ready) {
                        runCommand(elements[i]);
                    } else {
                        // slide the panel in from the right
                        loadFrameToTemp(7, i);
                        // The offset is (10 - ticks) * 400 / 10: 400 at tick 0, 200 at tick 5 and
                        // 40 at tick 9, before the ready branch draws the element in place.
                        drawParams[2] += (10 - getStateCount()) * 400 / 10;
                        runCommand(drawParams);
                    }
                }
                if (i == 8 && ready) {
                    if (scrollState == -1) {
                        drawStyledText((scrollFont << 4) + scrollStyle, scrollTextId, 131, 69, 180, 75, 3, 1);
                    } else {
                        setFontStyle(scrollFont, scrollStyle);
                        // The clip covers scrollVisibleLines lines starting at y 69, so scrolled lines
                        // outside the box are cut off; anchor 17 is HCENTER | TOP, which centres
                        // each line at x 221.
                        setCurrentClip(0, 69, 400, scrollLineHeight * scrollVisibleLines);
                        int y = 69 + lineOffset;
                        int line = 0;
                        while (line < lineTotal) {
                            drawTextAt(scrollFont, scrollLines[line], 221, y, 17);
                            line++;
                            y += scrollLineHeight;
                        }
                        clipToScreen();
                    }
                }
                if (i == 10) {
                    for (int slot = 0; slot < 8; slot++) {
                        drawTicker(slot);
                    }
                }
                // Element 12 shows while the level is not cleared, and element 13 replaces it once
                // levelCleared is set and more than 20 ticks have passed.
                if (i == 12 && !levelCleared) {
                    runCommand(elements[i]);
                }
                if (i == 13 && levelCleared && getStateCount() > 20) {
                    runCommand(elements[i]);
                }
            }
        }
    }


    /**
     * Fits as many whole lines as the 180-wide, 75-pixel-tall box can hold: a font 14 high with
     * leading 2 gives 16, and 75 / 16 = 4 lines.
     */
    private static void showText(int textId) {
        int lineHeight = fonts[0].getHeight() + fonts[0].getLineGap();
        setupTextScroll(0, 1, textId, 180, lineHeight, 75 / lineHeight);
    }


    /**
     * Shows the level-specific text 2105 plus currentLevel on the shared panel. After 20 transition
     * ticks, any key or button 73 either shows the queued pendingMessage once or, when none is
     * queued, switches to state 35.
     */
    private static void messageState(int phase) {
        if (phase == 0) {
            GameAudioPlayer.reset();
            playSound(6);
            showText(2105 + currentLevel);
            resetTickers();
            setupTicker(0, 29, 114, 72, 16, 3, 36, 2, getString(1037 + selectedChapter), 1, 0);
            animFrames[7][2][8] = 1064;
            layoutElement(73, 0, 0, 0);
        }
        if (phase == 1) {
            hideElement(73);
        }
        if (phase == 4) {
            updateScroll();
            if (getStateCount() > 20 && isSelectPressed() || getStateCount() > 20 && trackHold(73)) {
                playSound(10);
                if (pendingMessage < 0) {
                    showScreenAfterLoad(35);
                } else {
                    showText(pendingMessage);
                    // Clearing the queue makes the next dismissal leave the screen.
                    pendingMessage = -1;
                }
            }
        }
        if (phase == 5) {
            drawPanel();
        }
    }


    /**
     * Phase 0 computes the score parts and saves progress, phase 4 handles skipping and the
     * follow-up awards, unlocks and level choice, and phase 5 animates the stars and counts the
     * parts up one at a time.
     */
    private static void resultsState(int phase) {
        if (phase == 0) {
            resultPhase = 0;
            resultTicks = 0;
            revealedParts = 1;
            // Defaults of 60 s and 300 s apply unless the level type is 1 or 2, which take
            // levelParams[1] and levelParams[3] in seconds instead.
            long fastTime = 60000L;
            long slowTime = 300000L;
            if (levelMode == 1 || levelMode == 2) {
                fastTime = levelParams[1] * 1000L;
                slowTime = levelParams[3] * 1000L;
            }
            // The time score is 2000 at or below the fast time, 200 at or beyond the slow time,
            // and interpolated in between; with the defaults, a 180000 ms race sits 120000 ms into
            // the 240000 ms span.
            if (elapsedTime <= fastTime) {
                scoreParts[0] = 2000;
            } else if (elapsedTime >= slowTime) {
                scoreParts[0] = 200;
            } else {
                scoreParts[0] = GameUtil.lerp(elapsedTime - fastTime, slowTime - fastTime, 2000, 200);
            }
            // The time bonus rounds to the nearest second at 10 points each: 12499 ms gives 120
            // and 12500 ms gives 130.
            scoreParts[1] = (int) ((bonusTime + 500L) / 1000L * 10L);
            scoreParts[2] = itemPoints;
            scoreParts[3] = 20 * flipCount;
            scoreParts[4] = 10 * coinsTaken;
            scoreParts[5] = 20 * specialsTaken;
            // Each crash costs 100, so the sum can go negative before the clamp below.
            scoreParts[6] = -100 * retryCount;
            scoreParts[7] = 0;
            for (int part = 0; part < 7; part++) {
                scoreParts[7] += scoreParts[part];
            }
            scoreParts[7] = Math.max(0, scoreParts[7]);
            for (int part = 0; part < 8; part++) {
                shownScoreParts[part] = 0;
            }
            // save with the new total, then show the old one while counting up
            int previousScore = money;
            // The total is capped at 999999. It is added back for display either when the player
            // skips or when the last part finishes counting, never both, because both paths move
            // to donePhase.
            money = Math.min(999999, money + scoreParts[7]);
            save(false);
            money = previousScore;
            layoutElement(73, 0, 0, 0);
            playSound(0);
        }
        if (phase == 1) {
            hideElement(73);
            // The continue and back buttons are activated only when no awards or unlocks remain to
            // be shown.
            if (newLevelCount <= 0 && achievementListSize <= 0) {
                hideElement(67);
                hideElement(68);
                hideElement(70);
                hideElement(71);
            }
        }
        if (phase == 4) {
            resultTicks++;
            if (resultPhase != donePhase) {
                // Skipping copies every part to the display, reveals all eight and adds the total
                // at once.
                if (isSelectPressed() || trackHold(73)) {
                    playSound(26);
                    resultPhase = donePhase;
                    revealedParts = 8;
                    for (int part = 0; part < 8; part++) {
                        shownScoreParts[part] = scoreParts[part];
                    }
                    money = Math.min(999999, money + scoreParts[7]);
                }
            } else if (newLevelCount <= 0 && achievementListSize <= 0) {
                if (!isKeyPressed(18) && !trackHold(70)) {
                    if (isKeyPressed(19) || trackHold(71)) {
                        playSound(12);
                        setScreen(8);
                    }
                } else {
                    playSound(10);
                    selectNextLevel();
                }
            } else if (isSelectPressed() || trackHold(73)) {
                playSound(10);
                if (newLevelCount > 0) {
                    setScreen(36);
                } else {
                    openAchievements(achievementList);
                }
            }
        }
        if (phase == 5) {
            short[][] elements = animFrames[1];
            int length = elements.length;
            for (int i = 0; i < length; i++) {
                if (!drawAnimFrame(1, i)) {
                    if (i == 5 && starCount > 0) {
                        // Stars are centred on x 200 with 24-pixel spacing, so three stars sit at
                        // x 176, 200 and 224.
                        int x = 200 - (starCount - 1) * 24 / 2;
                        if (resultPhase > 0) {
                            int star = 0;
                            while (star < starCount) {
                                drawWeightedFrameOf(63, 0, 0L, x, 70, 0);
                                star++;
                                x += 24;
                            }
                        } else if (resultPhase == 0) {
                            // stars pop in one after another
                            SpriteFont starSprite = sprites[63];
                            int star = 0;
                            while (star < starCount) {
                                // Star k starts at tick k * 10 and grows from 10 to 91 over its
                                // ten ticks; for example, tick 15 is tick 5 of star 1 and draws it
                                // at 10 + 5 * 90 / 10 = 55. The return ends this frame's drawing
                                // until that star finishes.
                                if (resultTicks < star * 10) {
                                    return;
                                }
                                int ticks;
                                if ((ticks = resultTicks - star * 10) < 10) {
                                    starSprite.drawScaled(graphics, 0, 0, x, 70, 0, 10 + ticks * 90 / 10);
                                    return;
                                }
                                starSprite.paint(graphics, 0, 0, x, 70, 0);
                                star++;
                                x += 24;
                            }
                        }
                    }
                    if (i == 8 && starCount <= 0) {
                        runCommand(elements[i]);
                    }
                    // The first element drawn while resultPhase is 0 moves it to countingPhase and
                    // restarts resultTicks.
                    if (resultPhase == 0) {
                        resultPhase = countingPhase;
                        resultTicks = 0;
                    }
                    // Elements 10 to 24 map to parts through (i - 10) / 2, two elements per part,
                    // so element 24 alone holds part 7, the total.
                    if (i >= 10 && i <= 24) {
                        int part = (i - 10) / 2;
                        boolean settled = true;
                        // While counting, an unsettled part is stepped toward its target with
                        // GameUtil.approach, and drawing stops there for this frame, so the parts
                        // finish strictly in order.
                        if (resultPhase == countingPhase) {
                            if (scoreParts[part] == shownScoreParts[part]) {
                                settled = true;
                            } else {
                                settled = false;
                                shownScoreParts[part] = GameUtil.approach(shownScoreParts[part], 50, scoreParts[part]);
                            }
                        }
                        loadFrameToTemp(1, i);
                        drawStringCommand(GameUtil.formatNumberWith(shownScoreParts[part], 1146), elements[i]);
                        if (resultPhase == countingPhase) {
                            if (!settled) {
                                return;
                            }
                            // When the newest revealed part settles, revealedParts grows by one;
                            // when the total settles, the code plays sound 26, enters donePhase
                            // and adds part 7 to money.
                            if (part == revealedParts - 1) {
                                if (i == 24) {
                                    playSound(26);
                                    resultPhase = donePhase;
                                    resultTicks = 0;
                                    money = Math.min(999999, money + scoreParts[part]);
                                } else {
                                    playSound(28);
                                }
                                revealedParts++;
                                return;
                            }
                        }
                    }
                    // Element 28 shows only when the results are finished with nothing pending,
                    // and element 29 shows in every other case.
                    if (i == 28 && resultPhase == donePhase && newLevelCount == 0 && achievementListSize == 0) {
                        runCommand(elements[i]);
                    }
                    if (i == 29 && (resultPhase != donePhase || newLevelCount > 0 || achievementListSize > 0)) {
                        runCommand(elements[i]);
                    }
                }
            }
        }
    }


    /**
     * Picks the first playable level in this order: the preferred world, later levels of the
     * current world, earlier levels of it, later worlds, then earlier worlds. For example, at
     * level 7 in world 1 it tries 8, 9, 5, 6, then 10 to 24, then 0 to 4.
     */
    private static void selectNextLevel() {
        int next = -1;
        if (preferredWorld >= 0) {
            int preferredFirst = preferredWorld * 5;
            int preferredLast = preferredFirst + 5 - 1;
            for (int level = preferredFirst; level <= preferredLast && next < 0; level++) {
                if (isLevelPlayable(level)) {
                    next = level;
                }
            }
        }
        // look in the current world after the current level first, then wrap around
        int firstLevel = selectedChapter * 5;
        int lastLevel = firstLevel + 5 - 1;
        for (int level = currentLevel + 1; level <= lastLevel && next < 0; level++) {
            if (isLevelPlayable(level)) {
                next = level;
            }
        }
        for (int level = firstLevel; level < currentLevel && next < 0; level++) {
            if (isLevelPlayable(level)) {
                next = level;
            }
        }
        for (int level = lastLevel + 1; level < 25 && next < 0; level++) {
            if (isLevelPlayable(level)) {
                next = level;
            }
        }
        for (int level = 0; level < firstLevel && next < 0; level++) {
            if (isLevelPlayable(level)) {
                next = level;
            }
        }
        // If no level is playable, the world and level selection stay as they were, but state 14
        // is still entered.
        if (next >= 0) {
            shownChapter = selectedChapter = next / 5;
            selectedLevel = next % 5;
        }
        setScreen(14);
    }


    /**
     * Needs status -2 and a totalScore count at least equal to the level's requirement in column 7
     * of levelTable; the level must be between 0 and 24.
     */
    private static boolean isLevelPlayable(int level) {
        if (levelScores[level] == -2 && totalScore >= levelTable[level][7]) {
            return true;
        }
        return false;
    }

    /*
     * Static screen handlers that share one set of static fields, each called with a state code. State
     * 0 sets up on entry, 1 hides elements on exit, 4 reads input and advances per tick, and 5 draws.
     * Screens change only through setScreen. openBriefing calls a handler's states itself before
     * jumping to screen 37, the screen whose drawing briefingState overlays.
     */


    private static void newLevelsState(int state) {
        short[] frame;
        int pos;
        int index;
        if (state == 0) {
            layoutElement(73, 0, 0, 0);
            resetTickers();
            // The first set uses rows 10, 17, 24…, and the second loop uses rows 9, 16, 23…. With
            // newLevelCount 2, tickers 0 and 1 take rows 10 and 17, and tickers 2 and 3 take rows 9
            // and 16.
            pos = 10;

            for (index = 0; index < newLevelCount; ++index) {
                frame = animFrames[9][pos];
                // frame[7] is split into its high nibble and low four bits, so 0x35 passes 3 and
                // 5.
                setupTicker(index, frame[2], frame[3], frame[5], frame[6], frame[9], frame[5] / 2, 2, lookupString(frame[8]), frame[7] >> 4, frame[7] & 0xf);
                pos += 7;
            }

            pos = 9;

            for (index = newLevelCount; index < newLevelCount + newLevelCount; ++index) {
                frame = animFrames[9][pos];
                setupTicker(index, frame[2], frame[3], frame[5], frame[6], frame[9], frame[5] / 2, 2, lookupString(frame[8]), frame[7] >> 4, frame[7] & 0xf);
                pos += 7;
            }
        }

        if (state == 1) {
            hideElement(67);
            hideElement(68);
            hideElement(70);
            hideElement(71);
            hideElement(73);
        }

        if (state == 4) {
            // Input is ignored until getStateCount reaches threshold.
            if (getStateCount() >= threshold) {
                if (achievementListSize > 0) {
                    if (isFirePressed() || trackHold(73)) {
                        playSound(10);
                        openAchievements(achievementList);
                    }
                } else if (!isKeyPressed(18) && !trackHold(70)) {
                    if (isKeyPressed(19) || trackHold(71)) {
                        playSound(12);
                        setScreen(8);
                    }
                } else {
                    playSound(10);
                    selectNextLevel();
                }
            }
        }

        if (state == 5) {
            short[][] frames = animFrames[9];
            index = 0;

            for (int count = frames.length; index < count; ++index) {
                // Only rows for which drawAnimFrame returns false are drawn by hand here.
                if (!drawAnimFrame(9, index)) {
                    if (index == 1) {
                        loadFrameToTemp(9, index);
                        // Row 1 shows newLevelCount as text. Field 8 is set to 124 only when there is
                        // more than one.
                        setDefaultParam(0, newLevelCount + "");
                        if (newLevelCount > 1) {
                            drawParams[8] = 124;
                        }

                        runCommand(drawParams);
                    }

                    if (index >= 4) {
                        // every 7 frames describe one unlocked level
                        pos = (index - 4) / 7;
                        // This return ends the whole draw, not just this row. With newLevelCount 1,
                        // row 11 gives pos 1 and stops every later row.
                        if (pos >= newLevelCount) {
                            return;
                        }

                        // Rows 10+7k refresh ticker k and rows 9+7k refresh ticker k+newLevelCount,
                        // the same rows state 0 used. For example, row 9 gives pos 0 and refreshes
                        // ticker newLevelCount.
                        if ((index - 10) % 7 == 0) {
                            drawTicker(pos);
                        } else if ((index - 9) % 7 == 0) {
                            drawTicker(pos + newLevelCount);
                        } else {
                            loadFrameToTemp(9, index);
                            if (index != 4) {
                                drawParams[3] += 0;
                            }

                            runCommand(drawParams);
                        }
                    }

                    // Rows 2 and 3 are alternatives, and achievementListSize decides which one is drawn.
                    if (index == 2 && achievementListSize == 0) {
                        runCommand(frames[index]);
                    }

                    if (index == 3 && achievementListSize > 0) {
                        runCommand(frames[index]);
                    }
                }
            }

        }
    }


    private static void briefingState(int state) {
        if (state == 0) {
            transitionTimer = 11;
            setCompleteFlag();
            playSound(musicId);
            layoutElement(73, 0, 0, 0);
        }

        if (state == 1) {
            hideElement(73);
        }

        if (state == 2) {
            layoutElement(73, 0, 0, 0);
        }

        if (state == 3) {
            hideElement(73);
        }

        if (state == 4) {
            // Input counts only while the timer is still above 10 and after three ticks in this
            // state.
            if (transitionTimer > 10 && getStateCount() > 3 && (isFirePressed() || trackHold(73))) {
                transitionTimer = 10;
            }

            if (transitionTimer == 0) {
                setScreen(pendingScreen);
            }
        }

        if (state == 5) {
            onScreenEvent(pendingScreen, state);
            // The handler of pendingScreen draws first. The overlay is added only while the
            // current screen is 37.
            if (screenId != 37) {
                return;
            }

            short[][] frames = animFrames[8];
            if (transitionTimer > 10) {
                int index = 0;

                for (int count = frames.length; index < count; ++index) {
                    if (!drawAnimFrame(8, index)) {
                        if (index == 14 && getStateCount() > 3) {
                            runCommand(frames[index]);
                        }
                    }
                }
            } else if (transitionTimer > 0 && --transitionTimer > 0) {
                loadFrameToTemp(8, 0);
                // shrink grows toward drawParams[6] as the timer falls. With width 100 and timer
                // 7, shrink is 30: row 0 moves right 15 and narrows to 70, row 1 moves right 15,
                // and row 2 moves left 15.
                int shrink = drawParams[6] * (10 - transitionTimer) / 10;
                drawParams[3] = (short) (drawParams[3] + shrink / 2);
                drawParams[6] = (short) (drawParams[6] - shrink);
                runCommand(drawParams);
                loadFrameToTemp(8, 1);
                drawParams[3] = (short) (drawParams[3] + shrink / 2);
                runCommand(drawParams);
                loadFrameToTemp(8, 2);
                drawParams[3] = (short) (drawParams[3] - shrink / 2);
                runCommand(drawParams);
            }
        }

    }


    /**
     * Does nothing when levelMode is 0. Otherwise it runs states 4 then 0 of pendingScreen's
     * handler and switches to screen 37, with refreshingScreen held true for the whole sequence.
     */
    private static void openBriefing() {
        if (levelMode != 0) {
            refreshingScreen = true;
            pendingScreen = targetScreen;
            applyTransition();
            onScreenEvent(pendingScreen, 4);
            onScreenEvent(pendingScreen, 0);
            setScreen(37);
            applyTransition();
            refreshingScreen = false;
        }
    }


    private static void handleStats(int state) {
        if (state == 0) {
            statsIndex = 0;
        }

        if (state == 4) {
            if (isLeftPressed()) {
                --statsIndex;
                // The index wraps in both directions. With three titles, going back from 0 gives 2
                // and going forward from 2 gives 0.
                if (statsIndex < 0) {
                    statsIndex = statsTitles.length - 1;
                }
            } else if (isRightPressed()) {
                ++statsIndex;
                if (statsIndex == statsTitles.length) {
                    statsIndex = 0;
                }
            } else if (isKeyPressed(19)) {
                requestPop();
            }
        }

        if (state == 5) {
            clearScreen(0);
            graphics.setFont(smallFont);
            graphics.setColor(16711680);
            // Shows the page as total, then current number counted from 1, so "3-1" for the first
            // of three.
            drawString(statsTitles.length + "-" + (statsIndex + 1), 80, 30, 20);
            drawString(statsTitles[statsIndex], 110, 30, 20);
            graphics.setColor(65280);
            // Page 1 prints raw statsValues, while pages 0 and 2 go through formatScore with
            // indices 0, 1, 7 and 8.
            switch (statsIndex) {
                case 0:
                    drawString("CUR:  " + formatScore(0), 20, 50, 20);
                    drawString("MAX:  " + formatScore(1), 20, 70, 20);
                    break;
                case 1:
                    drawString("AVG:  " + statsValues[2], 20, 50, 20);
                    drawString("MAX:  " + statsValues[3], 20, 70, 20);
                    drawString("MIN:  " + statsValues[4], 20, 90, 20);
                    break;
                case 2:
                    drawString("LAST:  " + formatScore(7) + " ms", 20, 50, 20);
                    drawString("MAX :  " + formatScore(8) + " ms", 20, 70, 20);
            }

            drawString("BACK", 399, 239, 40);
            graphics.setColor(16777215);
            drawString("Resume:", 20, 160, 20);
            drawString("Press RSK", 80, 160, 20);
            drawString("Switch:", 20, 180, 20);
            drawString("Press LEFT/RIGHT", 80, 180, 20);
            drawString("Reset:", 20, 200, 20);
            drawString("Press 0", 80, 200, 20);
            System.gc();
        }
    }

    /*
     * Plays keyframed scripts that move the camera and level objects, and runs the per-phase handlers
     * of the cut-scene, logo, prompt and restart screens, all on static state that every method shares.
     * loadScripts splits a packed byte block into per-script tracks, resetScripts rewinds them, and
     * startScript sets a script's frame counter to zero so that the next phase-4 call of runCutscenePhase
     * plays it one frame per call. Each track reads one key frame at a time, runs its commands and
     * eases its camera or object towards the key frame's point. When every track is done, the script
     * either chains into a queued script or hands control to another screen. Judging by what each case
     * does, phase 0 enters a screen, phase 1 leaves it, phase 4 updates and phase 5 paints.
     */


   /**
    * Phase 0 resets the input and bar counters, phase 4 steps every running script one frame and
    * then updates objects, and phase 5 paints the scene, the HUD and, on screen 39, the message
    * and the letterbox bars.
    */
   private static void runCutscenePhase(int phase) {
      switch(phase) {
      case 0:
         dialogOpen = false;
         scriptTicks = 0;
         hideTicks = 0;
         hasNewInput = false;
         dialogInstant = false;
         setCompleteFlag();
         // A pending tutorial-music flag is consumed once here, playing the sound stored in
         // musicId.
         if(tutorialMusicPending) {
            tutorialMusicPending = false;
            playSound(musicId);
         }
         break;
      case 4:
         // While a dialog opened by command 105 or 114 is pending, no script is stepped; only
         // element 73 is laid out and the dialog is updated.
         if(dialogOpen) {
            layoutElement(73, 0, 0, 0);
            updateDialog();
            return;
         }

         hideElement(73);
         cameraStepX = 0;
         cameraStepY = 0;
         // Holding key 19 during a resumable script sets forceExit, which stops a finished script
         // from chaining into the queued one; key states are cleared so the same press is not read
         // again.
         if(scriptResumable && isKeyHeld(19)) {
            forceExit = true;
            clearKeyStates();
         }

         // stays true while every track of the running scripts has reached its end
         boolean allDone = true;

         for(int script = 0; script < scriptSceneIds.length; ++script) {
            // Only scripts with a counter of 0 or more are played; because of the post-increment,
            // frame is the frame being played and the counter already points at the next one.
            if(scriptFrames[script] >= 0) {
               allDone = true;
               byte[][] tracks = scriptBytes[script];
               short frame = scriptFrames[script]++;

               for(int track = 0; track < tracks.length; ++track) {
                  GameObject target = null;
                  byte[] data = tracks[track];
                  // The last two bytes of a track are its trailer, so a position before them means
                  // key frames remain.
                  if(scriptOffsets[script][track] < data.length - 2) {
                     // data[0] is the track kind: kind 1 drives the camera, kind 2 looks up a
                     // level object by the id in bytes 2 and 3, and kind 3 looks up an object
                     // already claimed by this script; a kind-2 track whose object is missing is
                     // skipped for this frame.
                     byte kind = data[0];
                     switch(kind) {
                     case 2:
                        target = GameObject.findById((data[2] & 255) + ((data[3] & 255) << 8));
                        if(target == null) {
                           continue;
                        }
                        break;
                     case 3: {
                        short objectId = (short)((data[2] & 255) + ((data[3] & 255) << 8));
                        // Kind-3 objects are matched by a key that packs object id, script and
                        // track; object 5, script 2, track 1 gives (5 << 16) + (2 << 8) + 1 =
                        // 328193, which is compared with params[1] of each claimed object.
                        int key = (objectId << 16) + (script << 8) + track;
                        GameObject found = null;
                        for(int k = 0; k < spriteCount; ++k) {
                           if(activeSprites[k] != null && activeSprites[k].params[1] == key) {
                              found = activeSprites[k];
                              break;
                           }
                        }
                        target = found;
                        break;
                     }
                     default:
                        break;
                     }

                     // A found target gets flag 4096 and is recorded once in activeSprites so it
                     // can be released when the script ends; when the list is full it is flagged
                     // but not recorded.
                     tracked: {
                        if(target != null) {
                           target.setFlag(4096);
                           for(int k = 0; k < spriteCount; ++k) {
                              if(activeSprites[k] == target) {
                                 break tracked;
                              }
                           }

                           if(spriteCount < maxSprites) {
                              claimedTracks[spriteCount] = track;
                              activeSprites[spriteCount++] = target;
                           }
                        }
                     }

                     int pos = scriptOffsets[script][track];
                     int targetX = 0;
                     int targetY = 0;
                     short endFrame = -1;
                     // Each key frame starts with a 2-byte frame number and a 1-byte command
                     // count; pos stays on this key frame until the counter reaches it, so its
                     // commands are reread on every earlier frame.
                     short keyFrame = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                     pos += 2;
                     byte opCount = data[pos++];

                     for(int n = 0; n < opCount; ++n) {
                        byte op = data[pos++];
                        if(op >= 100) {
                           // opcodes from 100 on carry an argument block of fixed size
                           int argStart = pos;
                           int argSize = getScriptArgSize(op);
                           // Commands from 100 up fire only on the exact key frame; their
                           // arguments are skipped by the size table either way.
                           if(frame == keyFrame) {
                              int p = argStart;
                              switch((int)op) {
                              case 101: {
                                 short sceneId = (short)((data[p] & 255) + ((data[p + 1] & 255) << 8));
                                 // Command 101 queues the script with the given scene id, unless
                                 // queuedScript is -2, in which case the queue is emptied.
                                 if(queuedScript != -2) {
                                    queuedScript = findScriptIndex(sceneId);
                                    break;
                                 }
                                 queuedScript = -1;
                                 break;
                              }
                              case 102: {
                                 int soundIndex = data[p] & 255;
                                 if(soundIndex >= 0) {
                                    playSound(soundTable[soundIndex]);
                                 }
                                 break;
                              }
                              case 103:
                                 stopMusic();
                                 break;
                              case 105: {
                                 // Commands 105 and 114 open a dialog by number and mark it
                                 // as pending, which stops script stepping; 114 also takes the
                                 // active item from the given register, while 105 clears it to -1.
                                 int dialogId = (data[p++] & 255) + ((data[p] & 255) << 8);
                                 dialogOpen = true;
                                 openDialog(dialogId);
                                 dialogCloseKey = -1;
                                 break;
                              }
                              case 106:
                                 target.setEnabled((short)((data[p] & 255) + ((data[p + 1] & 255) << 8)));
                                 break;
                              case 107: {
                                 int step = data[p++] & 255;
                                 int hintId = (data[p++] & 255) + ((data[p] & 255) << 8);
                                 // A hint id of 2141 is mapped to -1, so hintTextId keeps
                                 // its old value; tutorialStep is set in every case.
                                 if(hintId == 2141) {
                                    hintId = -1;
                                 }

                                 if(hintId >= 0) {
                                    hintTextId = hintId;
                                 }

                                 tutorialStep = step;
                                 break;
                              }
                              case 108:
                                 clearTutorial();
                                 break;
                              case 110:
                                 gameMode = data[p] & 255;
                                 break;
                              case 111: {
                                 int value = data[p++] & 255;
                                 int index = data[p] & 255;
                                 hudFlags[index] = (byte)value;
                                 break;
                              }
                              case 114: {
                                 int register = data[p++] & 255;
                                 int dialogId = (data[p++] & 255) + ((data[p] & 255) << 8);
                                 dialogOpen = true;
                                 openDialog(dialogId);
                                 dialogCloseKey = actionList[register];
                                 break;
                              }
                              case 115: {
                                 short velocityX = (short)((data[p++] & 255) + ((data[p] & 255) << 8));
                                 // The signed 16-bit value is shifted left by 8 before it is
                                 // passed on, so 3 becomes 768.
                                 GameObject.setVelocityX(velocityX << 8);
                                 break;
                              }
                              case 116: {
                                 short velocityY = (short)((data[p++] & 255) + ((data[p] & 255) << 8));
                                 GameObject.setVelocityY(velocityY << 8);
                                 break;
                              }
                              case 117: {
                                 int x = (data[p++] & 255) + ((data[p++] & 255) << 8);
                                 int y = (data[p++] & 255) + ((data[p++] & 255) << 8);
                                 int angle = (data[p++] & 255) + ((data[p] & 255) << 8);
                                 player.placeBike(x, y, angle);
                                 break;
                              }
                              case 122:
                                 GameObject.unlockInput();
                                 break;
                              case 123:
                                 GameObject.lockInput();
                                 break;
                              case 125:
                                 countdownAfterScript = true;
                                 break;
                              case 126:
                                 raceFrames = 0L;
                                 break;
                              case 129:
                                 timerRunning = true;
                                 break;
                              default:
                                 break;
                              }
                           }

                           pos = argStart + argSize;
                        } else {
                           switch(op) {
                           case 11:
                           case 12:
                           case 21:
                           case 31:
                           case 41: {
                              short x = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                              pos += 2;
                              short y = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                              pos += 2;
                              // Point commands carry two signed 16-bit coordinates; they set the
                              // target only while the key frame is current or still ahead, and
                              // endFrame then marks that a move towards it is due.
                              if(frame <= keyFrame) {
                                 targetX = x;
                                 targetY = y;
                                 // For command 21, a negative coordinate keeps the target's
                                 // current value on that axis.
                                 if(op == 21) {
                                    if(x < 0) {
                                       targetX = target.posX;
                                    }

                                    if(y < 0) {
                                       targetY = target.posY;
                                    }
                                 }

                                 // Command 12 shifts the point by half of a 400 by 240 view so
                                 // that it ends up centred; a point at (500, 300) gives a camera
                                 // corner of (300, 180).
                                 if(op == 12) {
                                    targetX -= 200;
                                    targetY -= 120;
                                 }

                                 // Commands 11 and 12 clamp the corner so the 400 by 240 view
                                 // stays inside the level; in a level 1000 wide, x ends between 0
                                 // and 600.
                                 if(op == 11 || op == 12) {
                                    if(targetX < 0) {
                                       targetX = 0;
                                    } else if(targetX > levelWidth - 400) {
                                       targetX = levelWidth - 400;
                                    }

                                    if(targetY < 0) {
                                       targetY = 0;
                                    } else if(targetY > levelHeight - 240) {
                                       targetY = levelHeight - 240;
                                    }
                                 }

                                 endFrame = keyFrame;
                              }

                              // On frame 0, a kind-3 track with a key frame at 0 places its object
                              // directly at the point instead of easing it there.
                              if(kind == 3 && frame == 0 && keyFrame == 0) {
                                 target.setPosition(x, y);
                                 target.updateBounds();
                              }
                              break;
                           }
                           case 13: {
                              // Command 13 centres the view on the object claimed by another track
                              // of this script, offset by a signed shift; that anchor must already
                              // be claimed when the command runs, since it is dereferenced.
                              int anchorTrack = data[pos++] & 255;
                              short shiftX = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                              short shiftY = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                              GameObject anchor = null;
                              for(int k = 0; k < spriteCount; ++k) {
                                 if(claimedTracks[k] == anchorTrack) {
                                    anchor = activeSprites[k];
                                    break;
                                 }
                              }

                              targetX = anchor.posX + shiftX - 200;
                              targetY = anchor.posY + shiftY - 120;
                              endFrame = keyFrame;
                              break;
                           }
                           case 22:
                           case 32:
                           case 42:
                              // Commands 22, 32 and 42 set the object's frame once the key frame
                              // is reached; 22 reads a 16-bit value and the others one byte, and a
                              // negative value is lifted by 256, so -2 becomes 254.
                              if(keyFrame <= frame) {
                                 int frameIndex = data[pos];
                                 if(op == 22) {
                                    frameIndex = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
                                 }

                                 if(frameIndex < 0) {
                                    frameIndex += 256;
                                 }

                                 target.playAnimation(frameIndex);
                                 target.updateBounds();
                              }

                              if(op == 22) {
                                 pos += 2;
                                 break;
                              }

                              ++pos;
                              break;
                           case 23:
                           case 43:
                              // Commands 23/43 and 24/44 add or remove a 32-bit flag mask, read
                              // little-endian from four bytes.
                              if(keyFrame <= frame) {
                                 target.setFlag((data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24));
                              }

                              pos += 4;
                              break;
                           case 24:
                           case 44:
                              if(keyFrame <= frame) {
                                 target.clearFlag((data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24));
                              }

                              pos += 4;
                              break;
                           case 34:
                           case 35:
                           case 36:
                           case 37:
                           case 38:
                           case 39:
                              // Commands 34 to 39 do nothing here; their arguments are stepped over
                              // by the sizes loadScripts measures them with.
                              pos += ((op - 34) % 3 + 1 << 1) + (op < 37 ? 2 : 0);
                              break;
                           default:
                              break;
                           }
                        }
                     }

                     // The position moves past this key frame only when it is due or overdue;
                     // otherwise the next frame rereads it.
                     if(keyFrame == frame) {
                        scriptOffsets[script][track] = pos;
                     } else if(keyFrame < frame) {
                        scriptOffsets[script][track] = pos;
                     }

                     // Any track with key frames left keeps the whole script running.
                     if(scriptOffsets[script][track] < data.length - 2) {
                        allDone = false;
                     }

                     // move camera or object a step towards the key frame's target
                     if(endFrame >= 0) {
                        // The remaining distance is split over the frames left up to the key
                        // frame, so the point is reached exactly there: moving the camera from x 0
                        // to 100 with frame 0 and key frame 4 steps 100/5, 80/4, 60/3, 40/2, 20/1,
                        // which is 20 each time.
                        if(kind == 1) {
                           cameraStepX = (targetX - cameraX) / (endFrame - frame + 1);
                           cameraX += cameraStepX;
                           cameraStepY = (targetY - cameraY) / (endFrame - frame + 1);
                           cameraY += cameraStepY;
                           setTargetWithMode(cameraX, cameraY, 0, 0);
                        } else if(target != null) {
                           target.setPosition(target.posX + (targetX - target.posX) / (endFrame - frame + 1), target.posY + (targetY - target.posY) / (endFrame - frame + 1));
                           target.updateBounds();
                        }
                     }
                  }
               }

               // When every track is finished, the script is marked -2 and each claimed object
               // loses flag 4096; the loop takes the track of the last entry, removes the first
               // entry with that track and shifts later entries down, until the list is empty.
               if(allDone) {
                  scriptFrames[script] = -2;

                  while(spriteCount > 0) {
                     int lastTrack = claimedTracks[spriteCount - 1];

                     for(int k = 0; k < spriteCount; ++k) {
                        if(claimedTracks[k] == lastTrack) {
                           activeSprites[k].clearFlag(4096);

                           for(int m = k; m < spriteCount; ++m) {
                              if(m == maxSprites - 1) {
                                 activeSprites[m] = null;
                                 claimedTracks[m] = 0;
                                 break;
                              }

                              activeSprites[m] = activeSprites[m + 1];
                              claimedTracks[m] = claimedTracks[m + 1];
                           }

                           --spriteCount;
                           activeSprites[spriteCount] = null;
                           break;
                        }
                     }
                  }

                  spriteCount = 0;
                  // Unless scriptRunning is set, the script goes back to idle and each track's
                  // read position is restored from its trailer bytes.
                  if(!scriptRunning) {
                     scriptFrames[script] = -1;
                     byte[][] rewind = scriptBytes[script];

                     for(int k = 0; k < rewind.length; ++k) {
                        byte[] bytes = rewind[k];
                        scriptOffsets[script][k] = (bytes[bytes.length - 2] & 255) + (bytes[bytes.length - 1] << 8 & 255);
                     }
                  }

                  // A queued script is started, and the queue emptied, only when no forced exit
                  // was requested; the finished script's tracks are then rewound so it can be
                  // played again.
                  if(queuedScript >= 0 && !forceExit) {
                     startScript(queuedScript, true, true);
                     queuedScript = -1;
                     byte[][] rewind = scriptBytes[script];

                     for(int k = 0; k < rewind.length; ++k) {
                        byte[] bytes = rewind[k];
                        scriptOffsets[script][k] = (bytes[bytes.length - 2] & 255) + (bytes[bytes.length - 1] << 8 & 255);
                     }
                  }
               }
            }
         }

         // Every script must be done, not only the last one stepped; a queued script started
         // above keeps the scene running.
         allDone = !hasActiveScripts();
         // Once all scripts are done and no dialog is pending, control passes to screen 27,
         // or to screen 31 when both a save and a key request exist; cameraTarget[3] is set to 1
         // on that switch.
         if(allDone && !dialogOpen) {
            if(27 != screenId) {
               setScreen(27);

               if(hasIntroScript && countdownAfterScript) {
                  setScreen(31);
               }

               cameraTarget[3] = 1;
            }

            hasIntroScript = false;
         }

         if(!allDone) {
            ++scriptTicks;
         }

         GameObject.updateAll();
         updateNotification();
         break;
      case 5:
         // Painting is skipped when scriptTicks is exactly 1 and no dialog is open.
         if(scriptTicks == 1 && !dialogOpen) {
            return;
         }

         setCurrentClip(0, 0, screenWidth, screenHeight);
         GameObject.drawAll();
         drawHud();
         if(screenId != 39) {
            return;
         }

         drawNotification();
         // The dialog shows revealedChars as a percentage of pageCharCount, so 30 of 120 gives 25; a
         // count of zero skips it and so avoids a division by zero.
         if((dialogOpen || dialogInstant) && pageCharCount > 0) {
            drawDialogPage(revealedChars * 100 / pageCharCount, 0, 0);
         }

         graphics.setColor(0);
         // The bars slide out as hideTicks falls: at 8 they cover y 0 to 30 and 210 to 240, at 4
         // the top bar spans -15 to 15, and at 0 both lie fully off screen.
         fillCurrentRect(0, 0 - (8 - hideTicks) * 30 / 8, 400, 30);
         fillCurrentRect(0, 210 + (8 - hideTicks) * 30 / 8, 400, 30);
         --hideTicks;
         if(hideTicks < 0) {
            hideTicks = 0;
         }
         break;
      default:
         break;
      }

   }


   /**
    * Byte 0 of the block is the script count; each script then has a 2-byte scene id, a
    * track-count byte and two skipped bytes. A null block leaves all state unchanged.
    */
   private static void loadScripts(byte[] source) {
      if(source != null) {
         int pos = 1;
         short scriptCount = source[0];
         scriptBytes = new byte[scriptCount][][];
         scriptSceneIds = new short[scriptCount];
         scriptOffsets = new int[scriptCount][];

         for(int script = 0; script < scriptCount; ++script) {
            scriptSceneIds[script] = (short)((source[pos] & 255) + ((source[pos + 1] & 255) << 8));
            pos += 2;
            byte trackCount = source[pos++];
            pos += 2;
            scriptBytes[script] = new byte[trackCount][];
            scriptOffsets[script] = new int[trackCount];

            for(int track = 0; track < trackCount; ++track) {
               // A track holds a kind byte, one more byte and, for kinds 2 and 3, a 2-byte object
               // id, then a 2-byte key frame count; only its length is measured here, by walking
               // over each command's arguments.
               int trackStart = pos;
               byte kind = source[pos++];
               ++pos;
               switch(kind) {
               case 2:
                  pos += 2;
                  break;
               case 3:
                  pos += 2;
                  break;
               default:
                  break;
               }

               short keyFrameCount = (short)((source[pos] & 255) + ((source[pos + 1] & 255) << 8));
               pos += 2;
               int framesStart = pos;

               for(int keyFrame = 0; keyFrame < keyFrameCount; ++keyFrame) {
                  pos += 2;
                  byte opCount = source[pos++];

                  for(int n = 0; n < opCount; ++n) {
                     byte op;
                     // The walk must use the same argument sizes that runCutscenePhase uses, or the next
                     // track would start at the wrong byte.
                     if((op = source[pos++]) >= 100) {
                        pos += getScriptArgSize(op);
                     } else {
                        switch(op) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41:
                           pos += 4;
                           break;
                        case 13:
                           pos += 5;
                           break;
                        case 22:
                        case 105:
                        case 111:
                           pos += 2;
                           break;
                        case 23:
                        case 24:
                        case 43:
                        case 44:
                           pos += 4;
                           break;
                        case 32:
                        case 42:
                        case 110:
                           ++pos;
                           break;
                        case 34:
                        case 35:
                        case 36:
                           // Commands 34 to 36 take 4, 6 or 8 bytes and 37 to 39 take 2, 4 or 6,
                           // because the shift applies after the addition: 35 gives ((1 + 1) << 1)
                           // + 2 = 6.
                           pos += ((op - 34) % 3 + 1 << 1) + 2;
                           break;
                        case 37:
                        case 38:
                        case 39:
                           pos += (op - 34) % 3 + 1 << 1;
                           break;
                        case 107:
                        case 114:
                           pos += 3;
                           break;
                        default:
                           break;
                        }
                     }
                  }
               }

               // the track is stored with its start offset appended as two bytes
               int length = pos - trackStart;
               scriptBytes[script][track] = new byte[length + 2];
               // The stored start offset is relative to the track, so it stays valid in the copied
               // array, where reading begins.
               scriptOffsets[script][track] = framesStart - trackStart;
               System.arraycopy(source, trackStart, scriptBytes[script][track], 0, length);
               scriptBytes[script][track][length] = (byte)scriptOffsets[script][track];
               scriptBytes[script][track][length + 1] = (byte)(scriptOffsets[script][track] >> 8);
            }
         }

         // Every script starts idle, because resetScripts sets each counter to -1.
         scriptFrames = new short[scriptCount];
         resetScripts();
      }
   }


   /**
    * Puts every script back to idle, empties the chain queue, drops a forced exit and rewinds every
    * track to its first key frame; with no scripts loaded, only the flags are reset.
    */
   private static void resetScripts() {
      loaded = false;
      queuedScript = -1;
      forceExit = false;
      if(scriptFrames != null) {
         for(int script = 0; script < scriptFrames.length; ++script) {
            scriptFrames[script] = -1;
         }
      }

      if(scriptSceneIds != null) {
         for(int script = 0; script < scriptSceneIds.length; ++script) {
            byte[][] tracks = scriptBytes[script];

            for(int track = 0; track < tracks.length; ++track) {
               byte[] bytes = tracks[track];
               scriptOffsets[script][track] = (bytes[bytes.length - 2] & 255) + (bytes[bytes.length - 1] << 8 & 255);
            }
         }
      }

   }


   /**
    * Setting the counter to 0 makes the next update play frame 0, and starting a script other than
    * the queued one replaces the queue with -2. The resumable flag decides whether key 19 can
    * force an exit. A negative index, as findScriptIndex returns for an unknown id, is ignored.
    */
   public static void startScript(int script, boolean resumable, boolean running) {
      if(script >= 0) {
         scriptResumable = resumable;
         scriptRunning = true;
         scriptFrames[script] = 0;
         if(queuedScript >= 0 && script != queuedScript) {
            queuedScript = -2;
         }

         setScreen(39);
         applyTransition();
      }
   }


   /**
    * Linear search that returns the first script with the given scene id, or -1.
    */
   public static int findScriptIndex(int sceneId) {
      for(int script = 0; script < scriptSceneIds.length; ++script) {
         if(scriptSceneIds[script] == sceneId) {
            return script;
         }
      }

      return -1;
   }


   /**
    * Reports whether any script counter is 0 or more, so finished (-2) scripts do not count; when
    * none is, it also clears busy and returns false.
    */
   public static boolean hasActiveScripts() {
      if(scriptFrames != null) {
         for(int script = 0; script < scriptFrames.length; ++script) {
            if(scriptFrames[script] >= 0) {
               return true;
            }
         }
      }

      return busy = false;
   }


   /**
    * Argument sizes come from a shared table indexed from command 100, so op must be 100 or more.
    */
   private static int getScriptArgSize(int op) {
      return GameListener.SCRIPT_ARG_SIZES[op - 100];
   }


   /**
    * Phase 5 draws sprite 74 at (200, 120) and starts the clock on its first paint; phase 4 moves
    * to screen 0 with reset expression values once 3000 ms have passed since then; phase 0
    * processes cell record 156. Failures in phases 0 and 4 only trigger garbage collection.
    */
   private static void runLogoPhase(int phase) {
      switch(phase) {
      case 0:
         try {
            processCellRecord(156);
         } catch (Exception e) {
            System.gc();
         }
         break;
      case 4:
         try {
            nowMillis = System.currentTimeMillis();
            if(firstPaintTime > 0L && nowMillis - firstPaintTime >= 3000L) {
               clearExprValues();
               exprValues[0] = 4;
               exprValues[3] = 1;
               setScreen(0);
            }
         } catch (Exception e) {
            System.gc();
         }
         break;
      case 5:
         clearScreen(0);
         drawWeightedFrame(sprites[74], 0, 0L, 200, 120, 0);
         if(firstPaintTime <= 0L) {
            firstPaintTime = System.currentTimeMillis();
         }
         break;
      default:
         break;
      }

   }


   /**
    * Element 73 is laid out on entry and hidden on exit; each update moves objects and opens the
    * next screen once trackHold(73) returns true, and each paint draws the objects plus blinking
    * item 41.
    */
   private static void runPromptPhase(int phase) {
      switch(phase) {
      case 0:
         setCompleteFlag();
         layoutElement(73, 0, 0, 0);
         break;
      case 1:
         hideElement(73);
         break;
      case 4:
         GameObject.updateAll();
         if(isKeyPressed(ACTION_ENTER) || trackHold(73)) {
            openNextScreen();
         }
         break;
      case 5:
         GameObject.drawAll();
         drawPressPrompt(41, 2070);
         break;
      default:
         break;
      }

   }


   /**
    * A retry count of 999 or more leads to the result screen; any lower count clears
    * fullRestart and moves to screen 42.
    */
   private static void openNextScreen() {
      if(retryCount >= 999) {
         finishLevel(false);
      } else {
         fullRestart = false;
         setScreen(42);
      }
   }


   /**
    * Requests garbage collection and sleeps for 2 ms; an interruption during the sleep is ignored.
    */
   private static void pauseForGc() {
      try {
         System.gc();
         Thread.sleep(2L);
      } catch (Exception e) {
      }

   }


   /**
    * Counts updates from entry. When fullRestart is set, every update prepares the level and either
    * starts the script whose scene id is entry 18 of the current level's data or moves to screen
    * 31, and the music stops on the sixth update; otherwise the save flag is dropped and screen 27
    * follows.
    */
   private static void runRestartPhase(int phase) {
      switch(phase) {
      case 0:
         frameTicks = 0;
         break;
      case 4:
         ++frameTicks;
         if(fullRestart) {
            if(6 == frameTicks) {
               stopMusic();
            }

            startLevel(true);
            if(hasIntroScript) {
               // findScriptIndex returns -1 for an unknown scene id, and startScript ignores that
               // value.
               startScript(findScriptIndex(levelTable[currentLevel][18]), false, true);
            } else {
               setScreen(31);
            }

            openBriefing();
         } else {
            hasIntroScript = false;
            startLevel(false);
            setScreen(27);
         }
         break;
      default:
         break;
      }

   }

    /*
     * Draws single-line, wrapped, sprite-marked and auto-scrolling text, indexes resource records, and
     * evaluates cached condition expressions from bytecode. Text can pass through substituteParams
     * first, but only when substitutePending is set. It is then drawn plainly, or by drawMarkedText, which
     * draws a sprite frame for each "*#[n]" marker and pads the text so the sprite has room. Scrolling
     * text is split once by setupTextScroll into lines. updateScrollPhase or updateScroll then moves
     * lineOffset each frame, and drawScrollText draws the visible window. loadResInfo and
     * loadExpressions must run before the tables or evaluateExpr are used. All state is static and
     * shared, and graphics must be set before any drawing.
     */


    /**
     * Runs one step of a screen state: 0 lays out element 73, 1 hides it, 4 updates objects and
     * watches for a hold, 5 draws.
     */
    private static void runTimeUpPhase(int phase) {
        switch(phase) {
            case 0:
                setCompleteFlag();
                layoutElement(73, 0, 0, 0);
                break;
            case 1:
                hideElement(73);
            case 2:
            case 3:
            default:
                break;
            case 4:
                GameObject.updateAll();
                // Key 5 or a hold on element 73 ends the screen through finishLevel(false).
                if(isKeyPressed(ACTION_ENTER) || trackHold(73)) {
                    finishLevel(false);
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
    private static void drawMarkedText(SpriteFont font, Graphics graphics, String text, int x, int y, int anchor) {
        if(text != null && !text.equals("")) {
            int markerIdx = text.indexOf("*#[");
            // Marker width is kept with 8 fraction bits, matching the frame width below, so their
            // quotient is a plain ratio.
            int markerWidth = font.getCharAdvance(markerChar) << 8;
            // Without a marker, or when the padding character has no width, the text is drawn
            // plainly.
            if(markerIdx != -1 && markerWidth > 0) {
                int lineStart = 0;
                int baseline = font.getHeight();
                int lineHeight = font.getLineGap() + baseline;
                boolean styleFlag = font.getStyleFlag();
                boolean oldFlag = styleFlag;
                // Measures the padded text first so the anchor corrections below use the width the
                // final text will have.
                font.measureText(expandMarkers(font, text));
                int lineY = y;
                int lineX = x;
                // 43 selects the Graphics anchors RIGHT (8), HCENTER (1), BOTTOM (32) and VCENTER
                // (2); a right or bottom anchor moves the start back by the full size, a centre
                // anchor by half.
                if((anchor & 43) != 0) {
                    if((anchor & Graphics.RIGHT) != 0) {
                        lineX = x - SpriteFont.getTextWidth();
                    } else if((anchor & Graphics.HCENTER) != 0) {
                        lineX = x - (SpriteFont.getTextWidth() >> 1);
                    }

                    if((anchor & Graphics.BOTTOM) != 0) {
                        lineY = y - SpriteFont.getTextHeight();
                    } else if((anchor & Graphics.VCENTER) != 0) {
                        lineY = y - (SpriteFont.getTextHeight() >> 1);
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
                    font.setStyleFlag(styleFlag);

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
                        if(sprites[87].getAnimCount() < frameId) {
                            frameId = 0;
                        }

                        int frame = sprites[87].getFrameId(frameId, 0);
                        if(sprites[87].getModuleCount(frame) == 0) {
                            frame = sprites[87].getFrameId(0, 0);
                        }

                        int fixedWidth = sprites[87].getFrameWidth(frame) << 8;
                        // Padding is the frame width divided by the marker width, plus extraChars;
                        // for example, a 24-pixel frame, an 8-pixel marker and extraChars 1 give 4
                        // characters.
                        int padCount = extraChars + roundFixed(divideFixed(fixedWidth, markerWidth));
                        font.measureText(line.substring(0, markerIdx));
                        // The sprite is centred on the padded gap: the start of the line, plus the
                        // width of the text before the marker, plus half the frame width.
                        int spriteX = lineX + SpriteFont.getTextWidth() + roundFixed(fixedWidth >> 1);
                        sprites[87].drawFrame(graphics, frame, spriteX, lineY + (baseline >> 1), 0);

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

                font.setStyleFlag(oldFlag);
                // The text is drawn after the sprites and with the caller's style flag, using the
                // padded string so the characters line up with the gaps.
                font.drawPlain(graphics, expandMarkers(font, text), x, y, anchor);
            } else {
                font.drawPlain(graphics, text, x, y, anchor);
            }

        }
    }


    // Replaces each "*#[n]" marker with as many padding characters as the sprite frame needs.
    private static String expandMarkers(SpriteFont font, String s) {
        if(s != null && !s.equals("")) {
            int markerIdx = s.indexOf("*#[");
            int markerWidth = font.getCharAdvance(markerChar) << 8;
            if(markerIdx != -1 && markerWidth > 0) {
                // The search starts from the beginning on each pass, so every marker is replaced
                // before the string is returned.
                for(; markerIdx != -1; markerIdx = s.indexOf("*#[")) {
                    int markerEnd;
                    int tailIdx = markerEnd = s.indexOf(93, markerIdx + 3);
                    int frameId = Integer.parseInt(s.substring(markerIdx + 3, markerEnd));
                    if(sprites[87].getAnimCount() < frameId) {
                        frameId = 0;
                    }

                    int frame = sprites[87].getFrameId(frameId, 0);
                    if(sprites[87].getModuleCount(frame) == 0) {
                        frame = sprites[87].getFrameId(0, 0);
                    }

                    int fixedWidth = sprites[87].getFrameWidth(frame) << 8;
                    // Uses the same padding count as drawMarkedText, so both produce strings of
                    // the same width.
                    int padCount = extraChars + roundFixed(divideFixed(fixedWidth, markerWidth));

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
        fillCurrentRect(0, 0, 400, 240);
    }


    private static void clipToScreen() {
        setCurrentClip(0, 0, 400, 240);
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
            setTint(tint);
            fillTiled(g, x, y, width, height);
        }
    }


    /**
     * Sums the lengths of all of an animation's segments; the count is read as an unsigned byte.
     */
    private static int totalDuration(SpriteFont font, int anim) {
        int total = 0;

        for(int segment = 0; segment < (font.getFrameCount(anim) & 255); ++segment) {
            total += font.getSegmentLength(anim, segment);
        }

        return total;
    }


    private static void drawWeightedFrame(SpriteFont font, int anim, long time, int x, int y, int flags) {
        if(font != null) {
            // Folds time into one animation cycle, so the total length must not be zero; segment
            // lengths 100, 50 and 150 with time 1130 give elapsed 230.
            int elapsed = (int)(time % totalDuration(font, anim));
            int frame = 0;

            int start;
            // Walks the segments until elapsed falls in [start, start+length); in the example,
            // segment 0 covers 0 to 99, segment 1 covers 100 to 149, and segment 2, covering 150
            // to 299, is chosen.
            for(start = 0; frame < (font.getFrameCount(anim) & 255) && (elapsed < start || elapsed >= start + font.getSegmentLength(anim, frame)); ++frame) {
                start += font.getSegmentLength(anim, frame);
            }

            font.paint(graphics, anim, frame, x, y, flags);
        }
    }


    private static void drawWeightedFrameOf(int spriteIdx, int anim, long time, int x, int y, int flags) {
        drawWeightedFrame(sprites[spriteIdx], anim, time, x, y, flags);
    }


    /**
     * Returns the width of string id as measured by the font.
     */
    private static int measureText(int fontIdx, int textId) {
        return measureString(fontIdx, lookupString(textId));
    }


    /**
     * Measuring the text is what makes SpriteFont.getTextWidth report that text's width.
     */
    private static int measureString(int fontIdx, String text) {
        fonts[fontIdx].measureText(text);
        return SpriteFont.getTextWidth();
    }


    private static void setFontStyle(int fontIdx, int style) {
        fonts[fontIdx].setPalette(style);
    }


    /**
     * Scales every palette colour's alpha to alpha/256 of its original and keeps RGB; an original
     * of 255 with alpha 128 becomes 127.
     */
    private static void applyAlpha(int fontIdx, int alpha) {
        SpriteFont font = fonts[fontIdx];
        // Skips the work when this font already has the requested alpha.
        if(fontAlphas[fontIdx] != alpha) {
            if(font.palette != null) {
                for(int paletteIdx = 0; paletteIdx < font.paletteCount; ++paletteIdx) {
                    int[] colors = font.palette[paletteIdx];

                    for(int colorIdx = 0; colorIdx < colors.length; ++colorIdx) {
                        // The & 16777215 keeps the RGB bits, and the scaled alpha is shifted into
                        // the top byte.
                        colors[colorIdx] = colors[colorIdx] & 16777215 | (savedAlphas[fontIdx][paletteIdx][colorIdx] & 255) * alpha >> 8 << 24;
                    }
                }
            }

            fontAlphas[fontIdx] = alpha;
        }
    }


    /**
     * Stores the value in slot 0 whatever the index, and sets up substitution for the next text
     * drawn.
     */
    public static void setDefaultParam(int index, String value) {
        paramValues[0] = value;
        substitutePending = true;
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
                    // Example: "Hi $A$$" gives "Hi ", then paramValues[10], then "$".
                    buffer.append(paramValues[next - 48]);
                } else if(next >= 65 && next <= 90) {
                    buffer.append(paramValues[next - 65 + 10]);
                } else if(next >= 97 && next <= 122) {
                    buffer.append(paramValues[next - 97 + 10]);
                }

                ++i;
            } else {
                buffer.append(s.charAt(i));
            }
        }

        return buffer.toString();
    }


    private static void drawLocalizedText(int fontIdx, int textId, int x, int y, int align) {
        drawTextAt(fontIdx, lookupString(textId), x, y, align);
    }


    private static void drawTextAt(int fontIdx, String text, int x, int y, int align) {
        // Only the first text drawn after setDefaultParam is substituted.
        if(substitutePending) {
            text = substituteParams(text);
            substitutePending = false;
        }

        fonts[fontIdx].drawPlain(graphics, text, x, y, align);
    }


    // Splits wrapped text into lineBuffer, carrying open style codes over to the next line.
    private static void layoutText(int fontIdx, String text, int width) {
        // lineBufferCount is reset first, so empty text leaves zero lines.
        lineBufferCount = 0;
        if(text != null && text.length() > 0) {
            if(substitutePending) {
                text = substituteParams(text);
                substitutePending = false;
            }

            SpriteFont font = fonts[fontIdx];
            String wrapped;
            // Wrapping inserts the '\n' breaks that are split on below.
            if((wrapped = font.wrapText(text, width)).length() == 0) {
                return;
            }

            lineBufferCount = 0;
            lineBuffer[lineBufferCount] = "";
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
                    ++lineBufferCount;
                    lineBuffer[lineBufferCount] = "";
                    if(underline) {
                        lineBuffer[lineBufferCount] = new StringBuffer().append(lineBuffer[lineBufferCount]).append("\\_").toString();
                    }

                    if(highlight) {
                        lineBuffer[lineBufferCount] = new StringBuffer().append(lineBuffer[lineBufferCount]).append("\\^").toString();
                    }

                    if(styleCode != null) {
                        lineBuffer[lineBufferCount] = new StringBuffer().append(lineBuffer[lineBufferCount]).append(styleCode).toString();
                    }

                    endedWithBreak = true;
                } else {
                    lineBuffer[lineBufferCount] = new StringBuffer().append(lineBuffer[lineBufferCount]).append(ch).toString();
                    endedWithBreak = false;
                }
            }

            // A trailing break leaves an empty last slot that is not counted; "ab\ncd" gives 2
            // lines, and "ab\n" gives 1.
            if(!endedWithBreak) {
                ++lineBufferCount;
            }

        }
    }


    private static void drawFontText(int fontIdx, String text, int x, int y, int width, int align) {
        if(substitutePending) {
            text = substituteParams(text);
            substitutePending = false;
        }

        SpriteFont font = fonts[fontIdx];
        // Screens 23, 17, 16, 24 and 27 draw sprite markers; all other screens draw the wrapped
        // lines plainly.
        if(screenId != 23 && screenId != 17) {
            if(screenId != 16 && screenId != 24 && screenId != 27) {
                font.drawPlainLines(graphics, font.wrapText(text, width), x, y, align);
            } else {
                drawMarkedText(font, graphics, font.wrapText(text, width), x, y, align);
            }
        } else {
            drawMarkedText(font, graphics, font.wrapText(text, width), x, y, align);
        }
    }


    private static void setupTextScroll(int fontIdx, int style, int textId, int wrapWidth, int rowHeight, int rows) {
        // Layout runs into a fresh 256-line array so the shared lineBuffer and lineBufferCount of the
        // caller are restored unchanged.
        String[] savedBuffer = lineBuffer;
        int savedIndex = lineBufferCount;
        lineBuffer = new String[256];
        // The text is wrapped at wrapWidth; rowHeight becomes the line height, rows the
        // number of visible lines, and style the font style.
        layoutText(fontIdx, lookupString(textId), wrapWidth);
        scrollLines = lineBuffer;
        lineTotal = lineBufferCount;
        lineBuffer = savedBuffer;
        lineBufferCount = savedIndex;
        // The visible line count is capped at the number of lines.
        if(rows > lineTotal) {
            rows = lineTotal;
        }

        scrollFont = fontIdx;
        scrollStyle = style;
        scrollTextId = textId;
        scrollState = 0;
        scrollTimer = 20;
        scrollVisibleLines = rows;
        lineOffset = 0;
        scrollEnd = 0;
        scrollLineHeight = rowHeight;
        if(lineTotal <= scrollVisibleLines) {
            scrollState = -1;
        } else {
            // The bottom offset shows the last lines; 10 lines, 4 visible and height 12 give -72.
            scrollEnd = -scrollLineHeight * (lineTotal - scrollVisibleLines);
        }

    }


    /**
     * Manual scrolling: isUpPressed moves toward the top (0) and isDownPressed toward the bottom, in
     * page-sized steps of scrollLineHeight times scrollVisibleLines.
     */
    private static void updateScroll() {
        if(scrollState != -1) {
            if(isUpPressed()) {
                lineOffset = GameUtil.approach(lineOffset, scrollLineHeight * scrollVisibleLines, 0);
            } else if(isDownPressed()) {
                lineOffset = GameUtil.approach(lineOffset, scrollLineHeight * scrollVisibleLines, scrollEnd);
            }

        }
    }


    /**
     * Automatic scrolling: wait 20 calls, move to the bottom, hold 40 calls, jump back to the top,
     * and repeat.
     */
    private static void updateScrollPhase() {
        --scrollTimer;
        switch(scrollState) {
            case 0:
                // When the wait runs out, control falls into case 1, so movement starts on the
                // same call.
                if(scrollTimer < 0) {
                    scrollState = 1;
                } else {
                    break;
                }
            case 1:
                // Reaching scrollEnd exactly starts the hold phase.
                if((lineOffset = GameUtil.approach(lineOffset, autoScrollSpeed, scrollEnd)) == scrollEnd) {
                    scrollState = 2;
                    scrollTimer = 40;
                }
                break;
            case 2:
                if(scrollTimer < 0) {
                    scrollState = 0;
                    scrollTimer = 20;
                    lineOffset = 0;
                }
        }

    }


    private static void drawScrollText(int x, int y, int width, int height, int align) {
        if(scrollState == -1) {
            // When all lines fit, the whole text is drawn at once; the style id packs the font
            // into the high bits, so font 2 with style 3 gives 35.
            drawStyledText((scrollFont << 4) + scrollStyle, scrollTextId, x, y, width, height, align, 1);
        } else {
            setFontStyle(scrollFont, scrollStyle);
            int anchor;
            // Keeps only the horizontal anchor bits; for centre or right anchors, the width
            // argument acts as the box width.
            if((anchor = align & 13) == Graphics.HCENTER) {
                x += width / 2;
            } else if(anchor == Graphics.RIGHT) {
                x += width;
            }

            // Each line is drawn top-anchored, since y moves down by scrollLineHeight per row.
            anchor |= Graphics.TOP;
            int lineNo = -lineOffset / scrollLineHeight;

            for(int row = 0; row < scrollVisibleLines; ++lineNo) {
                if(screenId != 23 && screenId != 17 && screenId != 16 && screenId != 24 && screenId != 27) {
                    drawTextAt(scrollFont, scrollLines[lineNo], x, y, anchor);
                } else {
                    drawMarkedText(fonts[scrollFont], graphics, scrollLines[lineNo], x, y, anchor);
                }

                ++row;
                y += scrollLineHeight;
            }

        }
    }


    // Each 10-byte record starts with a table number and an index within that table.
    private static void loadResInfo() throws IOException {
        // Reads 486 records of 10 bytes; the first byte of each is its table number (0 to 26) and
        // the second is an unsigned index.
        InputStream stream = GameCanvas.class.getResourceAsStream("/ResInfo.bin");
        resInfo = new byte[4860];
        // A read may return fewer bytes than asked, so it is repeated until the buffer is full.
        int pos = 0;
        int read;
        while (pos < resInfo.length && (read = stream.read(resInfo, pos, resInfo.length - pos)) > 0) {
            pos += read;
        }
        stream.close();
        int[] tableSizes = new int[27];

        int offset;
        for(offset = 0; offset < resInfo.length; offset += 10) {
            // First pass counts the records per table so each table array can be sized exactly.
            ++tableSizes[resInfo[offset]];
        }

        for(offset = 0; offset < resInfo.length; offset += 10) {
            int table = resInfo[offset];
            int index = resInfo[offset + 1] & 255;
            int record = offset / 10;
            if(resRecords[table] == null) {
                resRecords[table] = new short[tableSizes[table]];
            }

            // Stores the record number, not the byte offset; the record at offset 30 is stored as
            // 3.
            resRecords[table][index] = (short)record;
        }

    }


    private static void loadExpressions() throws Exception {
        GameUtil.inputStream = GameCanvas.class.getResourceAsStream("/ConditionExpr.bin");
        expressions = new byte[51][];
        // The first length value is read and discarded; after it come 51 blocks, each preceded by
        // its length.
        GameUtil.readInt();

        int i;
        for(i = 0; i < 51; ++i) {
            int length = GameUtil.readInt();
            expressions[i] = new byte[length];
            GameUtil.readIntoBuffer(expressions[i]);
        }

        GameUtil.inputStream.close();
        GameUtil.inputStream = null;
    }


    /**
     * Clears the variables only; results already cached in exprResults are kept.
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
        if(exprCached[exprId]) {
            return exprResults[exprId];
        } else {
            byte[] code;
            int length = (code = expressions[exprId]).length;
            int pc = 0;

            while(pc < length) {
                int right;
                int operand;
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
                        operand = GameUtil.readIntLE(code, pc);
                        pushValue(operand);
                        pc += 4;
                        break;
                    case 4:
                        operand = GameUtil.readIntLE(code, pc);
                        pc += 4;
                        pushValue(exprValues[operand]);
                        break;
                    // Evaluates another expression by id on the shared stack; its result is cached
                    // too.
                    case 6:
                        operand = GameUtil.readIntLE(code, pc);
                        pc += 4;
                        pushValue(evaluateExpr(operand));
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
                        pushValue(popValue() == popValue()?1:0);
                        break;
                    case 15:
                        pushValue(popValue() != popValue()?1:0);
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
            exprCached[exprId] = true;
            exprResults[exprId] = value;
            return value;
        }
    }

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


    /**
     * Performs one step of loading per call and then runs updateDialog; callers repeat
     * it until loadFinished is set. The first call only moves to the setup state, the second decides
     * which records are needed, frees the rest and loads a few fixed records at once, and each
     * later call loads a small batch.
     */
    private static void loadNextChunk() throws Exception {
        if (loadProgress == -2) {
            loadProgress = -1;
            loadTarget = 100;
            updateDialog();
            return;
        }
        if (loadProgress == -1) {
            loadTarget = 0;
            loadProgress = 0;
            scanIndex = 0;
            int cellCount = 486;
            cellUsed = new boolean[cellCount];
            exprCached = new boolean[51];
            // Both arrays are reset over the 51 keys, so exprResults must hold at least that many
            // entries; evaluateExpr then fills the counts.
            for (int i = 0; i < exprCached.length; i++) {
                exprResults[i] = 0;
                exprCached[i] = false;
            }
            for (int i = 0; i < exprCached.length; i++) {
                evaluateExpr(i);
            }
            for (int i = 0; i < cellCount; i++) {
                // A record is kept when the count for its byte 2 key is positive, and each kept
                // record raises the target by one.
                cellUsed[i] = exprResults[resInfo[i * 10 + 2]] > 0;
                if (cellUsed[i])
                    loadTarget++;
            }
            // The bonus record is marked here only when not paused; a paused game picks it up
            // through a type 22 record instead.
            if (!firstLoad) {
                loadCell(157 + worldIndex);
            }
            // When the first expression value is 5, the record at 163 plus selectedChapter is marked
            // too, so selectedChapter of 2 marks record 165.
            if (exprValues[0] == 5) {
                loadCell(163 + selectedChapter);
            }
            // Unused records are released before anything is loaded, so memory held by earlier
            // content is freed first.
            for (int i = 0; i < cellCount; i++) {
                if (!cellUsed[i])
                    releaseCellRecord(i);
            }
            // Sound channels 0 to 7 are reset and given their volumes again: channels 4, 6 and 7
            // get 100, the rest 50.
            GameAudioPlayer.reset(0);
            GameAudioPlayer.reset(1);
            GameAudioPlayer.reset(2);
            GameAudioPlayer.reset(3);
            GameAudioPlayer.reset(4);
            GameAudioPlayer.reset(5);
            GameAudioPlayer.reset(6);
            GameAudioPlayer.reset(7);
            GameAudioPlayer.setVolume(0, 50);
            GameAudioPlayer.setVolume(1, 50);
            GameAudioPlayer.setVolume(2, 50);
            GameAudioPlayer.setVolume(3, 50);
            GameAudioPlayer.setVolume(4, 100);
            GameAudioPlayer.setVolume(5, 50);
            GameAudioPlayer.setVolume(6, 100);
            GameAudioPlayer.setVolume(7, 100);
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
            updateDialog();
            return;
        }
        // Load up to four used cells per call, stopping when the resource group changes
        int firstGroup = -1;
        for (int step = 0; step < 4; step++) {
            if (loadProgress < loadTarget) {
                // The scan relies on loadProgress being below the target, which means some marked
                // record remains at or after scanIndex.
                while (!cellUsed[scanIndex])
                    scanIndex++;
                // Byte 7 is the resource group; a batch ends as soon as the group changes, so each
                // call stays within one resource.
                int group = resInfo[scanIndex * 10 + 7] & 0xFF;
                if (firstGroup == -1)
                    firstGroup = group;
                if (firstGroup != group)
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
            if (loadProgress >= loadTarget - 2)
                break;
        }
        // When all records are done, shared helpers and resources are released and loadFinished
        // signals completion.
        if (loadProgress >= loadTarget) {
            GameUtil.closeStream();
            releaseResource();
            GameUtil.buffer = null;
            loadFinished = true;
        }
        updateDialog();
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
        loadTarget++;
        // Reads the big-endian control word in bytes 3 to 6, the same value setCellField writes.
        if ((resInfo[index * 10 + 6] & 0xFF) + ((resInfo[index * 10 + 5] & 0xFF) << 8)
                + ((resInfo[index * 10 + 4] & 0xFF) << 16) + ((resInfo[index * 10 + 3] & 0xFF) << 24) == 0) {
            if (resInfo[index * 10] == 1 || resInfo[index * 10] == 17)
                setCellField(index, 1);
        }
    }


    /**
     * Maps a position in a cellTable row to a record index and marks that record; a negative
     * position means nothing to load.
     */
    private static void loadLinkedCell(int table, int position) {
        if (position < 0)
            return;
        loadCell(resRecords[table][position]);
    }


    /**
     * Acts only when cellIndex is 85 (loadImageSlot passes the record index here) and then returns
     * true, which makes loadImageSlot skip its own flag handling. It builds a remap block of 126
     * four-byte entries, each a little-endian source index followed by a little-endian target
     * index, starting as the identity, and installs it as block 0.
     */
    private static boolean buildTileMap(SpriteFont font, int cellIndex) {
        if (cellIndex == 85) {
            byte[] remap = new byte[504];
            for (int i = 0; i < 126; i++) {
                remap[i << 2] = (byte) i;
                remap[(i << 2) + 1] = (byte) (i >> 8);
                remap[(i << 2) + 2] = (byte) i;
                remap[(i << 2) + 3] = (byte) (i >> 8);
            }
            int len = GameObject.outfitRanges.length;
            for (int i = 0; i < len; i++) {
                int[] entry = GameObject.outfitRanges[i];
                int first = entry[0];
                int count = entry[1];
                int dst = entry[3];
                // The layer for outfit range i comes from partConfig row i + 7.
                int layer = GameObject.partConfig[i + 7][0];
                // Layer 0 keeps the range in place; any other layer shifts the targets by one
                // range length per layer above 1. Example: first 10, count 4, dst 50 and layer 3
                // give dst 58, so indices 10 to 13 map to 58 to 61.
                if (layer == 0) {
                    font.setRange(0, first, first + count - 1, -1);
                } else {
                    dst += (layer - 1) * count;
                    for (int j = 0; j < count; j++) {
                        remap[(first + j) << 2] = (byte) (first + j);
                        remap[((first + j) << 2) + 1] = (byte) (first + j >> 8);
                        remap[((first + j) << 2) + 2] = (byte) (dst + j);
                        remap[((first + j) << 2) + 3] = (byte) (dst + j >> 8);
                    }
                    font.setRange(0, dst, dst + count - 1, -1);
                }
            }
            // The block is installed before it is selected and the font reset.
            font.setBlock(0, remap);
            font.selectBlock(0);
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
                byte[] data = loadEntry(resourceIndex);
                if (data == null || data.length <= 0)
                    return;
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
                    mapping = GameUtil.readIntLE(data, len - MAGIC.length() - 4);
                }
                font.loadFrom(data, 0);
                if (!hasMapping) {
                    // Without a mapping, block 0 is cleared and selectBlock gets -1.
                    font.setBlock(0, null);
                    font.selectBlock(-1);
                } else {
                    // The block table is a 16-bit count followed by that many blocks, each
                    // prefixed by a 16-bit length and installed as blocks 0, 1 and so on.
                    int pos = mapping;
                    int blockCount = GameUtil.readShortLE(data, pos);
                    pos += 2;
                    for (int i = 0; i < blockCount; i++) {
                        int blockLen = GameUtil.readShortLE(data, pos);
                        pos += 2;
                        byte[] block = new byte[blockLen];
                        System.arraycopy(data, pos, block, 0, blockLen);
                        pos += blockLen;
                        font.setBlock(i, block);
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
                copyLastFrameAlpha(font);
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
            if (buildTileMap(font, cellIndex))
                return;
            if (flags == 0)
                return;
            int size;
            // Operations 1 and 7 set the full range, 2 the full layer range, 5 the same with
            // flipping, 3 the full range with flipping; each chosen layer is then finished.
            if (op == 1 | op == 5 | op == 2 | op == 3 | op == 7) {
                size = font.paletteCount;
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
                font.setPalette(op - 8);
                flags |= 0x100000;
            }
            // Operations 6 and 7 keep layerMaps across the reset; every other case resets fully.
            if ((flags & 0x100000) == 0) {
                if (op == 6 || op == 7) {
                    int[][] saved = font.palette;
                    font.reset();
                    font.palette = saved;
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
        resInfo[cellIndex * 10 + 6] = (byte) value;
        resInfo[cellIndex * 10 + 5] = (byte) (value >> 8);
        resInfo[cellIndex * 10 + 4] = (byte) (value >> 16);
        resInfo[cellIndex * 10 + 3] = (byte) (value >>> 24);
    }


    /**
     * Loads whatever one record describes, chosen by its type byte; most types return early when
     * their target is already filled, so a record can be processed more than once. A resource
     * group other than 255 selects the resource named by a slash and the group number first, while
     * 255 keeps the current one.
     */
    private static void processCellRecord(int index) {
        int base = index * 10;
        byte type = resInfo[base];
        int slotIdx = resInfo[base + 1] & 0xFF;
        int resGroup = resInfo[base + 7] & 0xFF;
        int resIdx = (resInfo[base + 8] & 0xFF) << 8
                | (resInfo[base + 9] & 0xFF);
        int controlFlags = (resInfo[base + 6] & 0xFF)
                + ((resInfo[base + 5] & 0xFF) << 8)
                + ((resInfo[base + 4] & 0xFF) << 16)
                + ((resInfo[base + 3] & 0xFF) << 24);
        // A byte 2 value of 2 marks a record that is never loaded here.
        if (resInfo[base + 2] == 2)
            return;
        String resName = "/" + resGroup;
        switch (type) {
            case 0:
                // Type 0 shares codes with SpriteFont and allocates its tile map.
                SpriteFont.codes = screenPixels;
                SpriteFont.tileMap = new int[109200];
                break;

            case 1:
                if (sprites == null)
                    sprites = new SpriteFont[131];
                if (sprites[slotIdx] != null)
                    return;
                if (resGroup != 255)
                    openResource(resName);
                loadImageSlot(sprites, resIdx, slotIdx, controlFlags, index);
                break;

            case 2:
                if (fonts == null)
                    fonts = new SpriteFont[3];
                if (fonts[slotIdx] != null)
                    return;
                if (resGroup != 255)
                    openResource(resName);
                loadImageSlot(fonts, resIdx, slotIdx, controlFlags, index);
                storeAlpha(fonts[slotIdx], slotIdx);
                // The palette comes from whatever paletteData holds now, so the type 18 record
                // must be processed earlier for the font to get it.
                fonts[slotIdx].applyPalette(paletteData);
                break;

            case 3:
                if (animFrames[slotIdx] != null)
                    return;
                if (resGroup != 255)
                    openResource(resName);
                loadAnimation(resIdx, slotIdx);
                break;

            case 4:
                if (isTableLoaded(resIdx))
                    return;
                if (resGroup != 255)
                    openResource(resName);
                try {
                    loadStringTable(resName, resIdx);
                } catch (Exception ignored) {
                }
                break;

            case 5:
                if (trigTablesReady)
                    return;
                if (resGroup != 255)
                    openResource(resName);
                // Object 0 becomes the sine table; trigTablesReady keeps this block from running twice.
                sineTable = (int[]) loadObject(0);
                loadObject(1);
                releaseResource();
                arc(0, 1);
                trigTablesReady = true;
                break;

            case 6:
                if (resGroup != 255)
                    openResource(resName);
                // The script bytes stay in currentScript after loadScript.
                currentScript = loadEntry(resIdx);
                loadScript(currentScript);
                break;

            case 8:
                if (layersReady)
                    return;
                layersReady = true;
                if (resGroup != 255)
                    openResource(resName);
                // Three layers are built from resource entries 0 to 7, with tiles from tileSlots
                // chosen through layer1Tiles and layer0Tiles by selectedChapter, plus slot 7, so those
                // tile records must be loaded first. releaseCellRecord clears the same layers 1, 3
                // and 0.
                Display2.setup(screenWidth, screenHeight, 20, 20);
                Display2.addLayer(1, loadEntry(0), loadEntry(1), null,
                        tileSlots[layer1Tiles[selectedChapter]], 1, 16, 2, 2, true);
                Display2.addLayer(3, loadEntry(3), loadEntry(4), null,
                        tileSlots[7], false, 16, 2, 2);
                Display2.addLayer(0, loadEntry(5), loadEntry(6), loadEntry(7),
                        tileSlots[layer0Tiles[selectedChapter]], 1, 16, 1, 1, true);
                break;

            case 12:
                if (resGroup != 255)
                    openResource(resName);
                loadScripts(loadEntry(resIdx));
                break;

            case 16:
                // Scan each level's records: tag 228 holds the level header values,
                // tag 203 entries are counted by their sub-type
                // Level records come from resource /45, one entry per level for 26 levels.
                openResource("/45");
                levelTable = null;
                levelTable = new int[26][];
                try {
                    for (int k = 0; k < 26; k++) {
                        byte[] levelData = loadEntry(k);
                        levelTable[k] = new int[24];
                        for (int j = 0; j < levelData.length; ) {
                            int pos = j;
                            int tag;
                            // Tag 228: twenty short-sized values are read and one slot skipped, 42
                            // bytes after a 7-byte header, so the next record starts 49 bytes on;
                            // counters 8 and 19 are reset here.
                            if ((tag = (levelData[pos] & 0xFF)) == 228) {
                                pos = j + 7;
                                levelTable[k][0] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][1] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][2] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][3] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][4] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][5] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][6] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][7] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][8] = 0;
                                levelTable[k][19] = 0;
                                pos += 2;
                                levelTable[k][9] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][10] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][11] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][12] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][13] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][14] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][15] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][18] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][20] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][21] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][22] = readShort(levelData, pos);
                                pos += 2;
                                levelTable[k][23] = readShort(levelData, pos);
                                pos += 2;
                                // When value 15 is 1, values 16 and 17 come from the header at
                                // offsets 3 and 5.
                                if (levelTable[k][15] == 1) {
                                    levelTable[k][16] = readShort(levelData, j + 3);
                                    levelTable[k][17] = readShort(levelData, j + 5);
                                }
                                // When value 0 is 2, value 4 becomes value 3 plus 10, so a value 3
                                // of 40 gives 50.
                                if (levelTable[k][0] == 2) {
                                    levelTable[k][4] = levelTable[k][3];
                                    levelTable[k][4] += 10;
                                }
                                j = pos;
                            } else if (tag == 234) {
                                pos = j + 7 + getBlockSize(levelData, j + 7);
                                j = pos;
                            } else if (tag == 203) {
                                pos = j + 7 + getRecordBodySize(tag) - 1;
                                int sub = levelData[pos] & 0xFF;
                                pos = pos + 1;
                                j = pos;
                                if (sub == 0) {
                                    levelTable[k][8]++;
                                } else if (sub == 3) {
                                    levelTable[k][19]++;
                                }
                            } else {
                                // Other tags have a fixed body length given by getRecordBodySize.
                                j += 7 + getRecordBodySize(tag);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // An exception ends parsing; levels not yet reached keep null rows.
                    ex.printStackTrace();
                }
                releaseResource();
                System.gc();
                break;

            case 17:
                if (tileSlots == null)
                    tileSlots = new SpriteFont[13];
                if (resGroup != 255)
                    openResource(resName);
                // The resource is selected before this duplicate check, so a filled slot still
                // changes the current resource.
                if (tileSlots[slotIdx] != null)
                    return;
                loadImageSlot(tileSlots, resIdx, slotIdx, controlFlags, index);
                break;

            case 18:
                if (paletteData != null)
                    return;
                if (resGroup != 255)
                    openResource(resName);
                paletteData = (short[]) loadObject(resIdx);
                break;

            case 20:
                // Re-apply this record's flags to the slot of the record it refers to
                int[] entry = new int[5];
                int entryBase = resIdx * 10;
                entry[0] = resInfo[entryBase];
                entry[1] = resInfo[entryBase + 1] & 0xFF;
                entry[2] = resInfo[entryBase + 7] & 0xFF;
                entry[3] = (resInfo[entryBase + 8] & 0xFF) << 8
                        | (resInfo[entryBase + 9] & 0xFF);
                entry[4] = (resInfo[entryBase + 6] & 0xFF)
                        + ((resInfo[entryBase + 5] & 0xFF) << 8)
                        + ((resInfo[entryBase + 4] & 0xFF) << 16)
                        + ((resInfo[entryBase + 3] & 0xFF) << 24);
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
                if (GameAudioPlayer.isLoaded(slotIdx))
                    return;
                if (resGroup != 255)
                    openResource(resName);
                if (soundInfo == null)
                    soundInfo = new int[35];
                GameAudioPlayer.load(loadEntry(resIdx), entryType, slotIdx, false);
                // soundInfo is indexed by the resource index, not the slot, and holds 35 entries,
                // the same count type 23 passes to GameAudioPlayer.open.
                soundInfo[resIdx] = controlFlags;
                // Records 48 to 52 set musicId to 1 to 5; record 50 gives 3.
                if (index >= 48 && index <= 52)
                    musicId = index + 1 - 48;
                break;

            case 22:
                loadSave();
                // A paused game gets its bonus record, 157 plus worldIndex, processed here
                // directly, since loadNextChunk only marks it when not paused.
                if (firstLoad) {
                    firstLoad = false;
                    processCellRecord(157 + worldIndex);
                }
                break;

            case 23:
                // Runs once, guarded by strings.
                if (strings != null)
                    return;
                if (resGroup != 255)
                    openResource(resName);
                loadStrings("/0");
                GameAudioPlayer.open(35);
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
        byte type = resInfo[base];
        int slotIdx = resInfo[base + 1] & 0xFF;
        int resIdx = (resInfo[base + 8] & 0xFF) << 8
                | (resInfo[base + 9] & 0xFF);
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
                releaseTable(resIdx);
                break;
            case 6:
                GameObject.releaseBike();
                GameObject.clearAll();
                break;
            case 8:
                layersReady = false;
                // Clears the same three layers type 8 adds.
                Display2.clear(1);
                Display2.clear(3);
                Display2.clear(0);
                break;
            case 21:
                try {
                    if (GameAudioPlayer.isLoaded(slotIdx)) {
                        try {
                            // Player 0 is stopped if it is playing before the slot is removed;
                            // failures here are caught, so release goes on.
                            if (GameAudioPlayer.isPlaying(0))
                                GameAudioPlayer.stop(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        GameAudioPlayer.remove(slotIdx);
                    }
                } catch (Exception ignored) {
                }
                break;
        }
    }

    /*
     * Turns level script bytes into game objects and loads the resources a stage needs. Each script
     * record starts with a 7-byte header: an opcode byte and three shorts. loadScript decodes each
     * record's opcode-specific fields into an int array and passes it to GameObject.create, then sizes
     * the level from the layer dimensions and resets the menu and save flags. prepareLevel works out
     * the stage number from the selection, loads that stage's linked cells and script bytes into
     * currentScript, and walks the records only to load the cells they reference. Most state is static
     * and shared with GameObject through currentLevel, player and cameraObject.
     */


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

            cameraObject = GameObject.create(13, initInfo);
            // Set right after the camera object (type 13) is created, before the type 20 and
            // 21 objects.
            cameraTarget[3] = 1;
            GameObject.create(20, initInfo);
            GameObject.create(21, initInfo);

            int pos = 0;
            while (pos < data.length) {
                int opcode = data[pos] & 255;
                int argSize;
                // Special case: opcode 0xEA (234) has variable size
                if (opcode == 234) {
                    // The list count sits just past the 7-byte header. The argument size is
                    // getRecordArgCount(234) plus the amount by which this count differs from
                    // getRecordBodySize(234). For example, arg count 10, body size 8 and count 12 give argSize
                    // 14.
                    int listCount = getBlockSize(data, pos + 7);
                    int requiredSize = getRecordArgCount(opcode);
                    int defaultSize = getRecordBodySize(opcode);
                    argSize = requiredSize + (listCount - defaultSize);
                } else {
                    argSize = getRecordArgCount(opcode);
                }

                // The four extra slots hold the header: the opcode in args[0] and the three shorts
                // in args[1..3].
                int[] args = new int[argSize + 4];

                switch (opcode) {
                    // Unlike the other cases, the bytes stored in args[4] and args[9] here are not
                    // masked with 255, so they keep the sign of the Java byte.
                    case 201:
                        pos = readRecordHeader(data, pos, args);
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
                        pos = readRecordHeader(data, pos, args);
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
                        // The short is scaled by 1000, so a stored 3 becomes 3000.
                        args[10] = readShort(data, pos) * 1000;
                        pos += 2;
                        break;
                    case 203:
                        pos = readRecordHeader(data, pos, args);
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
                        pos = readRecordHeader(data, pos, args);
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
                        pos = readRecordHeader(data, pos, args);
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
                        // Shifted left 8 and divided by 20, so a stored 40 becomes 10240 / 20 =
                        // 512.
                        args[13] = (readShort(data, pos) << 8) / 20;
                        pos += 2;
                        break;
                    case 207:
                        pos = readRecordHeader(data, pos, args);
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
                        args[10] = data[pos++] & 255;
                        // When the last byte is 1, the record's first header short becomes
                        // GameObject.startLineId and checkpointId.
                        if (args[10] == 1) {
                            GameObject.startLineId = args[1];
                            GameObject.checkpointId = args[1];
                        }
                        break;
                    case 209:
                        pos = readRecordHeader(data, pos, args);
                        args[4] = readShort(data, pos);
                        pos += 2;
                        args[5] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 210:
                        pos = readRecordHeader(data, pos, args);
                        args[4] = readShort(data, pos);
                        pos += 2;
                        args[5] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 225:
                        pos = readRecordHeader(data, pos, args);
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
                        pos = readRecordHeader(data, pos, args);
                        args[6] = data[pos++] & 255;
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        break;
                    // Only the header is decoded; the body of getRecordBodySize(232) bytes is skipped,
                    // so the player object gets args[4] onward as zeros.
                    case 232:
                        pos = readRecordHeader(data, pos, args);
                        pos += getRecordBodySize(232);
                        break;
                    case 233:
                        pos = readRecordHeader(data, pos, args);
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
                        args[15] = readShort(data, pos) * 1000;
                        pos += 2;
                        break;
                    case 234:
                        pos = readRecordHeader(data, pos, args);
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
                        pos = readRecordHeader(data, pos, args);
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
                        pos = readRecordHeader(data, pos, args);
                        args[4] = readShort(data, pos);
                        pos += 2;
                        break;
                    case 237:
                        pos = readRecordHeader(data, pos, args);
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
                        pos = readRecordHeader(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        args[6] = data[pos++] & 255;
                        break;
                    case 239:
                        pos = readRecordHeader(data, pos, args);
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
                        pos = readRecordHeader(data, pos, args);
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
                        // Like args[12], this field is scaled by 1000 on read.
                        args[11] = readShort(data, pos) * 1000;
                        pos += 2;
                        args[12] = readShort(data, pos) * 1000;
                        pos += 2;
                        args[13] = data[pos++] & 255;
                        args[14] = data[pos++] & 255;
                        break;
                    case 241:
                        pos = readRecordHeader(data, pos, args);
                        args[4] = data[pos++] & 255;
                        args[5] = data[pos++] & 255;
                        args[6] = data[pos++] & 255;
                        args[7] = readShort(data, pos);
                        pos += 2;
                        break;
                    default:
                        // Unknown opcodes are skipped as header plus getRecordBodySize bytes, but are
                        // still passed to create with all-zero args.
                        pos += 7 + getRecordBodySize(opcode);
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
        GameObject.resetAll(1);

        int layer1Width = Display2.layerWidth(1);
        int layer3Width = Display2.layerWidth(3);
        int layer1Height = Display2.layerHeight(1);
        int layer3Height = Display2.layerHeight(3);

        levelWidth = layer3Width < layer1Width ? layer3Width : layer1Width;
        levelHeight = layer3Height < layer1Height ? layer3Height : layer1Height;

        // Each load clears the save and key-request flags and sets fullRestart.
        hasIntroScript = false;
        countdownAfterScript = false;
        fullRestart = true;
        // hasIntroScript becomes true only outside bonus play, and only when slot 18 of the current
        // level's data is not -1.
        if (!skipIntroScript && levelTable[currentLevel][18] != -1) {
            hasIntroScript = true;
        }
        GameObject.slowMotion = false;
    }


    /**
     * Loads cells in this order: the selection's two category-17 cells, the stage's 8, 6 and 12
     * cells, then a random 21 cell. After GameObject.loadBikeSprites it loads the stage script and
     * scans it for per-record cells. Any exception stops the sequence part way, prints, and
     * returns.
     */
    private static void prepareLevel() {
        try {
            // Five columns per row, so selectedChapter = 2 with selectedLevel = 3 gives stage 13.
            int stageId = (selectedChapter * 5) + selectedLevel;
            if (currentLevel != 25) {
                loadLinkedCell(17, layer0Tiles[selectedChapter]);
                loadLinkedCell(17, layer1Tiles[selectedChapter]);
            } else {
                stageId = currentLevel;
                loadLinkedCell(17, 8);
                loadLinkedCell(17, 4);
            }

            // Eight cells per stage in this group, so stage 13 loads cell 104.
            loadLinkedCell(8, stageId << 3);
            loadLinkedCell(6, stageId);

            loadLinkedCell(12, stageId);

            GameObject.loadBikeSprites();

            // Pick a value in 0..4 that differs from the previous one
            int choice = GameUtil.randomRange(0, 4);
            if (lastChoice == choice) {
                // Wraps within 0..4, so a repeated 4 becomes 0. The cell loaded is then 1..5.
                choice = (choice + 1) % 5;
            }
            loadLinkedCell(21, choice + 1);
            lastChoice = choice;

            openResource("/45");
            // Loads entry stageId from the resource just selected, so openResource must come
            // first.
            currentScript = loadEntry(stageId);

            int p = 0;
            // Runs the same record layout as loadScript but decodes nothing. It only steps over
            // each record to find the cell it names.
            while (p < currentScript.length) {
                int opcode = currentScript[p++] & 255;
                // Skips the three header shorts, so p now points at the first byte after the
                // header.
                p += 6;

                if (opcode == 230) {
                    // Opcode 230 keeps its cell id in the second byte after the header, the one
                    // loadScript stores in args[4].
                    loadLinkedCell(1, currentScript[p + 1]);
                } else if (opcode == 203 || opcode == 204 || opcode == 207 || opcode == 202
                        || opcode == 233 ||
                        opcode == 205 || opcode == 235 || opcode == 237 || opcode == 238 ||
                        opcode == 239 || opcode == 240 || opcode == 241 || opcode == 201) {
                    // For these opcodes the first byte after the header is the cell id, the value
                    // loadScript puts in args[4].
                    loadLinkedCell(1, currentScript[p]);
                }

                if (opcode == 234) {
                    // Variable-length records are stepped over by the size read at the same offset
                    // loadScript uses (header start + 7).
                    p += getBlockSize(currentScript, p);
                } else {
                    p += getRecordBodySize(opcode);
                }
            }

            // Runs only after the whole script has been scanned, so every referenced cell is
            // loaded before the resources are released.
            releaseResource();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Reads the opcode byte and three shorts into out[0..3]; returns the offset after them.
    private static int readRecordHeader(byte[] src, int off, int[] out) {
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

    /*
     * Keeps the game's shared state in static fields: save progress, score popups, a sliding
     * notification, dialog paging and sound gating. Progress lives in levelScores, bikeUpgrades and
     * outfit. loadSave fills them once from a 4096-byte record, and save writes them back in the
     * same field order, so the two methods must change together. collectItem, addFlip and
     * addTimeBonus queue popups through addPopup; drawPopups advances them with updatePopups on every
     * draw, and their values are added to score as they leave. playSound filters each request by
     * screen, settings and repeat timing before handing it to GameAudioPlayer, and openDialog wraps a
     * dialog string that nextDialogPage then shows four lines at a time.
     */


	/**
	 * Maps ids 201..241 to fixed lengths and returns 0 for unlisted ids; getRecordArgCount below
	 * covers the same id set.
	 */
	private static int getRecordBodySize(int id) {
		switch (id) {
			case 201:
				return 12;
			case 202:
				return 12;
			case 203:
				return 10;
			case 204:
				return 14;
			case 205:
				return 17;
			case 207:
				return 11;
			case 209:
				return 4;
			case 210:
				return 4;
			case 225:
				return 10;
			case 228:
				return 42;
			case 230:
				return 3;
			case 232:
				return 3;
			case 233:
				return 18;
			case 234:
				return 10;
			case 235:
				return 14;
			case 236:
				return 2;
			case 237:
				return 10;
			case 238:
				return 3;
			case 239:
				return 10;
			case 240:
				return 17;
			case 241:
				return 5;
			default:
				return 0;
		}
	}


	private static int getRecordArgCount(int id) {
		switch (id) {
			case 201:
				return 7;
			case 202:
				return 7;
			case 203:
				return 6;
			case 204:
				return 8;
			case 205:
				return 10;
			case 207:
				return 7;
			case 209:
				return 2;
			case 210:
				return 2;
			case 225:
				return 6;
			case 228:
				return 22;
			case 230:
				return 3;
			case 232:
				return 3;
			case 233:
				return 12;
			case 234:
				return 7;
			case 235:
				return 8;
			case 236:
				return 1;
			case 237:
				return 6;
			case 238:
				return 3;
			case 239:
				return 6;
			case 240:
				return 11;
			case 241:
				return 4;
			default:
				return 0;
		}
	}


	/** Size in bytes of a block: a 9-byte header, an entry count, then typed entries. */
	private static int getBlockSize(byte[] data, int offset) {
		int size = 9;
		// The size starts at 9 for the header, and the entry count is the unsigned byte right
		// after it.
		int pos = offset + 9;
		int count = data[pos] & 0xff;
		pos++;
		size++;
		// Each entry adds one type byte plus getScriptArgSize of that type; for example, count 2 with
		// entry sizes 3 and 5 gives 9+1+(1+3)+(1+5)=20.
		for (int n = 0; n < count; n++) {
			int entryType = data[pos] & 0xff;
			pos++;
			size++;
			size += getScriptArgSize(entryType);
			pos += getScriptArgSize(entryType);
		}
		return size;
	}


	static int getLoadProgress() {
		return loadProgress;
	}


	static int getStackTop() {
		return stackTop;
	}


	static int getAudioValue(int unused, int first, int second) {
		return GameAudioPlayer.getValue(3, first, second);
	}


	private static void resetSave() {
		freshStart = true;
		controlScheme = 0;
		linkUnvisited = true;
		resetProgress();
	}


	private static void resetProgress() {
		// Writes -2 into every level, the value hasLevelScores treats as unplayed.
		for (int i = 0; i < levelScores.length; i++) {
			levelScores[i] = -2;
		}
		totalScore = 0;
		money = 0;
		for (int chapter = 0; chapter < 6; chapter++) {
			for (int stage = 0; stage < 5; stage++) {
				// Only chapter 0 starts with bit 0 set in its stage masks; the other chapters
				// start at 0.
				bikeUpgrades[chapter][stage][0] = (byte) (chapter == 0 ? 1 : 0);
				bikeUpgrades[chapter][stage][1] = 0;
			}
			// Stage 1 of every chapter is then set to -1, which has every bit set, so
			// isStageUnlocked returns true for it whatever bit is asked.
			bikeUpgrades[chapter][1][0] = -1;
		}
		selectedSet = 0;
		for (int item = 0; item < 5; item++) {
			// Every item starts with bit 0 of its mask set.
			outfit[item][0] = 1;
			outfit[item][1] = 0;
		}
		worldIndex = 0;
		lastLevel = -1;
		achievementFlags = 0;
		completedLevels = 0L;
		collectedFlags = 0;
		totalRetries = 0;
	}


	private static boolean hasLevelScores() {
		for (int i = 0; i < levelScores.length; i++) {
			if (levelScores[i] != -2) {
				return true;
			}
		}
		return false;
	}


	private static void loadSave() {
		// Loading happens at most once per run; later calls return at once.
		if (saveLoaded) {
			return;
		}
		saveLoaded = true;
		byte[] data;
		// Only a record of exactly 4096 bytes is read; a missing or wrongly sized record is
		// replaced by a blank one and the defaults are used.
		if ((data = loadRecord("Trail2D")) != null && data.length == 4096) {
			GameUtil.setBuffer(data);
			int version;
			// A blank record reads as version 0, so it resets to defaults without being rewritten.
			if ((version = GameUtil.readShort()) == 0) {
				GameUtil.setBuffer(null);
				resetSave();
				return;
			}
			// an unknown save version is wiped
			if (11 != version) {
				GameUtil.setBuffer(null);
				saveRecord("Trail2D", new byte[4096]);
				resetSave();
				return;
			}
			// totalScore is not stored; it is rebuilt from the positive level scores as they are
			// read.
			totalScore = 0;
			for (int i = 0; i < levelScores.length; i++) {
				levelScores[i] = (byte) GameUtil.readByte();
				if (levelScores[i] > 0) {
					totalScore += levelScores[i];
				}
			}
			money = GameUtil.readIntFromBuffer();
			for (int chapter = 0; chapter < 6; chapter++) {
				for (int stage = 0; stage < 5; stage++) {
					for (int k = 0; k < bikeUpgrades[chapter][stage].length; k++) {
						bikeUpgrades[chapter][stage][k] = (byte) GameUtil.readByte();
					}
				}
			}
			selectedSet = GameUtil.readByte();
			for (int item = 0; item < 5; item++) {
				for (int k = 0; k < outfit[item].length; k++) {
					outfit[item][k] = (byte) GameUtil.readByte();
				}
			}
			worldIndex = GameUtil.readByte();
			lastLevel = GameUtil.readByte();
			controlScheme = (byte) GameUtil.readByte();
			achievementFlags = GameUtil.readIntFromBuffer();
			// The high word comes first; masking both words with 0xffffffffL keeps a negative low
			// word from sign-extending over the high bits.
			completedLevels = (GameUtil.readIntFromBuffer() & 0xffffffffL) << 32 | GameUtil.readIntFromBuffer() & 0xffffffffL;
			collectedFlags = GameUtil.readIntFromBuffer();
			// the stored sound settings are skipped
			GameUtil.readByte();
			GameUtil.readByte();
			freshStart = GameUtil.readByte() != 0;
			totalRetries = GameUtil.readIntFromBuffer();
			linkUnvisited = GameUtil.readByte() != 0;
			return;
		}
		saveRecord("Trail2D", new byte[4096]);
		resetSave();
	}


	private static void writeSave() {
		save(false);
	}


	public static void save(boolean skip) {
		// With skip set to true nothing is written.
		if (skip) {
			return;
		}
		byte[] data;
		GameUtil.setBuffer(data = new byte[4096]);
		// The version 11 written here is the only version loadSave accepts, and the order of the
		// writes below mirrors the reads there exactly.
		GameUtil.writeShort((short) 11);
		for (int i = 0; i < levelScores.length; i++) {
			GameUtil.writeByte(levelScores[i]);
		}
		GameUtil.writeInt(money);
		for (int chapter = 0; chapter < 6; chapter++) {
			for (int stage = 0; stage < 5; stage++) {
				for (int k = 0; k < bikeUpgrades[chapter][stage].length; k++) {
					GameUtil.writeByte(bikeUpgrades[chapter][stage][k]);
				}
			}
		}
		GameUtil.writeByte((byte) selectedSet);
		for (int item = 0; item < 5; item++) {
			for (int k = 0; k < outfit[item].length; k++) {
				GameUtil.writeByte(outfit[item][k]);
			}
		}
		GameUtil.writeByte((byte) worldIndex);
		GameUtil.writeByte((byte) lastLevel);
		GameUtil.writeByte(controlScheme);
		GameUtil.writeInt(achievementFlags);
		GameUtil.writeInt((int) (completedLevels >>> 32));
		GameUtil.writeInt((int) completedLevels);
		GameUtil.writeInt(collectedFlags);
		// These two setting bytes are written, but loadSave reads past them without restoring
		// them.
		GameUtil.writeByte((byte) (effectsEnabled ? 1 : 0));
		GameUtil.writeByte((byte) (musicEnabled ? 1 : 0));
		GameUtil.writeByte((byte) (freshStart ? 1 : 0));
		GameUtil.writeInt(totalRetries);
		GameUtil.writeByte((byte) (linkUnvisited ? 1 : 0));
		saveRecord("Trail2D", data);
	}


	private static void setLevelScore(int score) {
		// Level 25 accepts only a score of 0, and only while tutorialFromHelp is false.
		if (currentLevel == 25) {
			if (tutorialFromHelp) {
				return;
			}
			if (score != 0) {
				return;
			}
		}
		// Only an improvement is stored; for example, old 3 and new 5 changes totalScore by -3
		// then +5, while old -2 and new 0 is stored and leaves the total unchanged.
		if (score <= levelScores[currentLevel]) {
			return;
		}
		if (levelScores[currentLevel] > 0) {
			totalScore -= levelScores[currentLevel];
		}
		if (score > 0) {
			totalScore += score;
		}
		// The score is narrowed to a byte, so it must lie within -128..127 to be stored as given.
		levelScores[currentLevel] = (byte) score;
		save(false);
	}


	private static boolean isChapterUnlocked(int chapter) {
		if (bikeUpgrades[chapter][0][0] != 0) {
			return true;
		}
		return false;
	}


	private static boolean isStageUnlocked(int chapter, int stage, int bit) {
		if ((bikeUpgrades[chapter][stage][0] & 1 << bit) != 0) {
			return true;
		}
		return false;
	}


	private static boolean isItemUnlocked(int item, int bit) {
		if ((outfit[item][0] & 1 << bit) != 0) {
			return true;
		}
		return false;
	}


	private static boolean hasAchievement(int bit) {
		if ((achievementFlags & 1 << bit) > 0) {
			return true;
		}
		return false;
	}


	public static void showNotification(String text) {
		notificationText = text;
		notificationTick = 0;
		notificationX = 0;
		// The slide target is 200 plus half the text width; a 100-pixel text gives 250.
		notificationTargetX = 200 + measureString(2, notificationText) / 2;
	}


	/** Slides the notification in for 4 ticks, holds it for 20 and slides it out for 4. */
	private static void updateNotification() {
		if (notificationText == null) {
			return;
		}
		int targetX = notificationTargetX;
		if (notificationTick <= 4) {
			// During ticks 0..4 the x position grows linearly; tick 2 with target 250 gives 125.
			notificationX = targetX * notificationTick / 4;
		} else if (notificationTick <= 24) {
			notificationX = targetX;
		} else if (notificationTick <= 28) {
			int outTick;
			// Ticks 25..28 give outTick values 1..4; tick 26 places it at 250*2/4=125, and at
			// outTick 4 the text is cleared.
			if ((outTick = notificationTick - 4 - 20) == 4) {
				notificationText = null;
				notificationTick = 0;
			}
			notificationX = targetX * (4 - outTick) / 4;
		} else {
			notificationText = null;
		}
		notificationTick++;
	}


	private static void drawNotification() {
		// The notification is drawn only on screens 27 and 39.
		if (screenId != 27 && screenId != 39) {
			return;
		}
		if (notificationText == null) {
			return;
		}
		setFontStyle(2, 0);
		drawTextAt(2, notificationText, notificationX, 84, 24);
	}


	private static boolean isMusicTrack(int soundId) {
		if (soundId != 0 && soundId != 1 && soundId != 2 && soundId != 3 && soundId != 4 && soundId != 5 && soundId != 6 && soundId != 7) {
			return false;
		}
		return true;
	}


	public static void playSound(int soundId) {
		// On screen 30 only sounds 10, 11 and 12 get through.
		if (screenId == 30 && soundId != 10 && soundId != 12 && soundId != 11) {
			return;
		}
		if (hidden) {
			return;
		}
		// Ids outside 0..34 are ignored.
		if (soundId >= 0 && soundId < 35) {
			// soundInfo packs the priority in bits 24..27 and a channel in bits 8..15.
			int priority = soundInfo[soundId] >> 24 & 0xf;
			int channel = soundInfo[soundId] >> 8 & 0xff;
			// Ids 0..7 count as music and depend on musicEnabled; every other id depends on
			// effectsEnabled.
			if (isMusicTrack(soundId) && !musicEnabled) {
				return;
			}
			if (!isMusicTrack(soundId) && !effectsEnabled) {
				return;
			}
			int looped = (soundInfo[soundId] & 0xf0) == 16 ? 1 : 0;
			if (!isMusicTrack(soundId)) {
				// the same effect is not restarted within 500 ms or while it still plays
				try {
					long now = System.currentTimeMillis();
					// A repeat of the last effect is dropped if it comes within 500 ms or while
					// channel 0 is still playing; an exception from this check is ignored and the
					// sound plays.
					if (lastSoundId == soundId && (now - lastSoundTime < 500L || GameAudioPlayer.isPlaying(0))) {
						return;
					}
				} catch (Exception e) {}
				if (8 == soundId && channel == -1) {
					stopMusicPlayer();
					GameAudioPlayer.stop(0);
					GameAudioPlayer.release();
				}
			}
			lastSoundId = soundId;
			lastSoundTime = System.currentTimeMillis();
			// Playback always goes to channel 0, with the priority taken from soundInfo.
			GameAudioPlayer.play(0, soundId, looped == 1 ? -1 : 1, 100, priority);
			return;
		}
	}


	private static void stopSound(int unused) {
		GameAudioPlayer.stop(0);
	}


	private static void stopMusicPlayer() {
		Player player;
		// The player is stopped only if it is in the STARTED state; an exception from stop is
		// swallowed.
		if ((player = GameAudioPlayer.getPlayer(0)) != null && player.getState() == Player.STARTED) {
			try {
				player.stop();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}


	public static void stopAllSounds() {
		GameAudioPlayer.stopAll();
	}


	public static boolean isJinglePlaying(int unused) {
		// The channel comes from soundInfo for sound 33, and the jingle counts as playing only if
		// that channel holds sound 33 and is playing; any exception gives false.
		int channel = soundInfo[33] >> 8 & 0xff;
		try {
			if (GameAudioPlayer.getSoundId(channel) != 33) {
				return false;
			}
			return GameAudioPlayer.isPlaying(channel);
		} catch (Exception e) {
			return false;
		}
	}


	private static void storeAlpha(SpriteFont image, int slot) {
		// The slot's alpha is reset to 255 even when the image has no frames and nothing is
		// copied.
		fontAlphas[slot] = 255;
		if (image.palette == null) {
			return;
		}
		savedAlphas[slot] = new byte[image.paletteCount][image.palette[0].length];
		for (int frame = 0; frame < image.paletteCount; frame++) {
			for (int p = 0; p < image.palette[0].length; p++) {
				savedAlphas[slot][frame][p] = (byte) (image.palette[frame][p] >>> 24);
			}
		}
	}


	/** Scales the stored alpha channel of sprite 58 by the given alpha (0..255). */
	private static void applyPopupAlpha(int unused, byte[][] alphas, int alpha) {
		if (alpha < 0) {
			alpha = 0;
		}
		if (alpha > 255) {
			alpha = 255;
		}
		SpriteFont image = sprites[58];
		// Scaling always starts from the saved alphas, never the current pixels, so repeated calls
		// do not compound; for example, a stored 200 at alpha 128 gives 200*128>>8=100.
		for (int frame = 0; frame < image.paletteCount; frame++) {
			int[] pixels = image.palette[frame];
			for (int p = 0; p < pixels.length; p++) {
				pixels[p] = pixels[p] & 0xffffff | (alphas[frame][p] & 0xff) * alpha >> 8 << 24;
			}
		}
	}


	/** Uses the low byte of the last frame as the alpha channel of all other frames. */
	private static void copyLastFrameAlpha(SpriteFont image) {
		int maskFrame = image.paletteCount - 1;
		// The mask frame itself is left unchanged, and it must have at least as many pixels as
		// each frame it masks.
		for (int frame = 0; frame < image.paletteCount - 1; frame++) {
			for (int p = 0; p < image.palette[frame].length; p++) {
				image.palette[frame][p] = image.palette[frame][p] & 0xffffff | (image.palette[maskFrame][p] & 0xff) << 24;
			}
		}
	}


	private static boolean isUpPressed() {
		// Each direction accepts either of two key codes; isSelectPressed also accepts key 18
		// besides the fire keys.
		if (!isKeyPressed(8) && !isKeyPressed(ACTION_UP)) {
			return false;
		}
		return true;
	}


	private static boolean isLeftPressed() {
		if (!isKeyPressed(10) && !isKeyPressed(ACTION_LEFT)) {
			return false;
		}
		return true;
	}


	private static boolean isFirePressed() {
		if (!isKeyPressed(11) && !isKeyPressed(ACTION_ENTER)) {
			return false;
		}
		return true;
	}


	private static boolean isRightPressed() {
		if (!isKeyPressed(12) && !isKeyPressed(ACTION_RIGHT)) {
			return false;
		}
		return true;
	}


	private static boolean isDownPressed() {
		if (!isKeyPressed(14) && !isKeyPressed(2)) {
			return false;
		}
		return true;
	}


	private static boolean isSelectPressed() {
		if (!isFirePressed() && !isKeyPressed(18)) {
			return false;
		}
		return true;
	}


	private static boolean isBackPressed() {
		return isKeyPressed(19);
	}


	/** Formats a score with a comma between each group of three digits. */
	private static String formatScore(int index) {
		StringBuffer buffer = new StringBuffer().append(statsValues[index]);
		// The first comma goes after length%3 digits, or after 3 when that is 0; each insert
		// lengthens the buffer, so the position steps by 4. For example, 1234567 becomes 1,234567
		// and then 1,234,567.
		int start = buffer.length() % 3;
		if (start == 0) {
			start = 3;
		}
		for (int pos = start; pos < buffer.length(); pos += 4) {
			buffer.insert(pos, ',');
		}
		return buffer.toString();
	}


	/** Adds a popup line, or raises the count of the last one when it shows the same text. */
	private static void addPopup(String text, byte type, int value, int count) {
		// Outside mode 3 the type becomes 0, so updatePopups adds nothing to score for it.
		if (gameMode != 3) {
			type = 0;
		}
		int last;
		if ((last = popupCount - 1) >= 0 && popupStates[last] != 2 && count > 0 && popupCounts[last] > 0 && popupTypes[last] == type && popupValues[last] == value
				&& popupTexts[last].equals(text)) {
			popupCounts[last]++;
			// A merged popup that is already holding restarts its 25-tick hold.
			if (popupStates[last] == 1) {
				popupTimers[last] = 25;
			}
			popupWidths[last] = measureString(1, new StringBuffer().append(text).append(popupCounts[last]).toString());
			return;
		}
		// When all 16 slots are full, updatePopups runs until a fading popup has been removed.
		while (popupCount == 16) {
			updatePopups();
		}
		popupTexts[popupCount] = text;
		popupCounts[popupCount] = count;
		popupStates[popupCount] = 0;
		popupTypes[popupCount] = type;
		popupTimers[popupCount] = 14;
		popupValues[popupCount] = value;
		popupX[popupCount] = 397;
		popupWidths[popupCount] = measureString(1, count <= 0 ? text : new StringBuffer().append(text).append(count).toString());
		popupY[popupCount] = 133;
		popupAlphas[popupCount] = 0;
		// If the previous popup is still entering, the new one waits for that popup's remaining
		// time as well; a remaining 10 gives a timer of 24.
		if (last >= 0 && popupStates[last] == 0) {
			popupTimers[popupCount] += popupTimers[last];
		}
		popupCount++;
	}


	/** Popups move in (state 0), stay (state 1) and fade out (state 2); leaving adds their value to the score. */
	private static void updatePopups() {
		if (popupCount == 0) {
			return;
		}
		for (int i = 0; i < popupCount; i++) {
			// Timers drop by 1 per update, by 2 with more than 3 popups and by 3 with more than 6,
			// so a crowded queue drains faster.
			popupTimers[i]--;
			if (popupCount > 3) {
				popupTimers[i]--;
			}
			if (popupCount > 6) {
				popupTimers[i]--;
			}
			int timer = popupTimers[i];
			switch (popupStates[i]) {
				case 0:
					if (timer <= 0) {
						popupStates[i] = 1;
						popupTimers[i] = 25;
						popupY[i] = 105;
						popupAlphas[i] = 255;
						// Only the newest popup keeps its 25-tick hold; an older one gets 0, and
						// the i-- makes the loop revisit it at once so it starts fading in the
						// same pass.
						if (i != popupCount - 1) {
							popupTimers[i] = 0;
						}
						if (popupTimers[i] <= 0) {
							i--;
						}
						break;
					}
					popupY[i] = GameUtil.lerp(timer, 14L, 105, 133);
					// A popup whose timer is still above 14 is waiting behind earlier ones and
					// stays invisible.
					if (timer <= 14) {
						popupAlphas[i] = 255;
						break;
					}
					popupAlphas[i] = 0;
					break;
				case 1:
					// A holding popup stays only while its timer runs and it is the newest; a
					// later popup pushes it into the fade.
					if (timer > 0 && i == popupCount - 1) {
						break;
					}
					popupStates[i] = 2;
					popupTimers[i] = 14;
					switch (popupTypes[i]) {
						case 1:
							// Type 1 adds value times count, or the bare value when count is not
							// positive; type 2 adds the value; other types add nothing.
							if (popupCounts[i] > 0) {
								score += popupValues[i] * popupCounts[i];
								continue;
							}
							score += popupValues[i];
							continue;
						case 2:
							score += popupValues[i];
							continue;
						default:
							continue;
					}
				case 2:
					if (timer <= 0) {
						// Removal shifts all parallel arrays down, and the i-- revisits the entry
						// now moved into this index.
						for (int k = 0; k < popupArrays.length; k++) {
							GameUtil.removeAt(i, popupCount, popupArrays[k]);
						}
						popupCount--;
						i--;
						break;
					}
					popupY[i] = GameUtil.lerp(timer, 14L, 78, 105);
					popupAlphas[i] = GameUtil.lerp(timer, 14L, 0, 255);
					break;
				default:
					break;
			}
		}
		// The accumulated popup score is capped at 9999.
		score = Math.min(9999, score);
	}


	private static void drawPopups() {
		// The unscaled alphas of sprite 58 are captured once, before applyPopupAlpha first
		// rewrites its pixels.
		if (popupFrameAlphas == null) {
			SpriteFont image = sprites[58];
			byte[][] alphas = new byte[image.paletteCount][image.palette[0].length];
			for (int frame = 0; frame < image.paletteCount; frame++) {
				for (int p = 0; p < image.palette[0].length; p++) {
					alphas[frame][p] = (byte) (image.palette[frame][p] >>> 24);
				}
			}
			popupFrameAlphas = alphas;
		}
		updatePopups();
		setFontStyle(1, 0);
		int alpha = 255;
		for (int i = 0; i < popupCount; i++) {
			if (popupAlphas[i] > 0) {
				// Alpha is reapplied only when it changes, because applyPopupAlpha rewrites every
				// pixel of the sprite.
				if (popupAlphas[i] != alpha) {
					alpha = popupAlphas[i];
					applyAlpha(1, alpha);
					applyPopupAlpha(58, popupFrameAlphas, alpha);
				}
				// The backing sprite starts at 462 minus the text width, so a wider text moves it
				// further left.
				drawWeightedFrameOf(58, 0, 0L, 462 - popupWidths[i], 0 + popupY[i], 0);
				setDefaultParam(0, String.valueOf(popupCounts[i]));
				drawTextAt(1, popupTexts[i], popupX[i], popupY[i], 10);
			}
		}
		// Text and sprite are restored to full alpha so later draws are not faded.
		applyAlpha(1, 255);
		applyPopupAlpha(58, popupFrameAlphas, 255);
	}


	public static void collectItem(int index, int points) {
		// Only the first collection of an index sets its flag and checks whether every bit below
		// bonusTable.length/2 is set; when all are, achievement 10 is unlocked.
		if ((collectedFlags & 1 << index) == 0) {
			collectedFlags |= 1 << index;
			int allCollected = 1;
			for (int k = 0; k < GameObject.bonusTable.length / 2; k++) {
				if ((collectedFlags & 1 << k) == 0) {
					allCollected = 0;
				}
			}
			if (allCollected != 0) {
				unlockAchievement(10);
			}
			save(true);
		}
		// Points are added on every call, repeats included.
		itemPoints += points;
		GameObject.showHud = true;
		addPopup(getString(index + 2078), (byte) 1, points, 1);
	}


	public static void addFlip(int rotation) {
		unlockAchievement(9);
		playSound(30);
		GameObject.addNitro(15);
		flipCount++;
		String text;
		// A rotation above 0 is counted in positiveFlips and any other in negativeFlips; either way
		// the popup is worth 100.
		if (rotation > 0) {
			positiveFlips++;
			text = getString(2086);
		} else {
			negativeFlips++;
			text = getString(2087);
		}
		GameObject.showHud = true;
		addPopup(text, (byte) 1, 100, 1);
	}


	public static void addTimeBonus(long time) {
		// bonusTime always grows, but the popup appears only in mode 3.
		bonusTime += time;
		if (gameMode == 3) {
			setDefaultParam(0, GameUtil.formatTimeMs(time));
			String text = substituteParams(getString(2064));
			timeBonusPending = false;
			// The popup value is whole seconds times 10, so 12500 ms gives 120; a count of 0 means
			// the popup never merges and shows its text alone.
			addPopup(text, (byte) 1, (int) (time / 1000L * 10L), 0);
		}
	}


	public static void openDialog(int id) {
		// The dialog text is wrapped to a width of 278 before the first page is taken.
		layoutText(0, getString(getDialogTextId(id)), 278);
		dialogLine = 0;
		nextDialogPage();
		dialogOpening = true;
		dialogOpenStep = 0;
		// In instant mode the page appears whole instead of being typed out.
		if (dialogInstant) {
			dialogOpening = false;
		}
		storyDialogId = id;
		dialogReopenPending = false;
	}


    /**
     * Opens the award notice over the current screen: -1 after a shop purchase added entries to
     * achievementList, otherwise the details of one entry (name 1116 + 2 * id). Popping returns to the
     * shop or the list, which lay their buttons out again on event 2.
     */
    private static void pushAward(int id) {
        awardId = id;
        pushScreen(20);
    }


    /**
     * Draws text textId wrapped to width in the box that starts at x; anchor 3 centres the lines
     * on x + width / 2 and the block on y. A $0 set by setDefaultParam just before is filled in.
     */
    private static void drawDialog(int font, int x, int y, int width, int textId, int anchor) {
        drawTextAtSlot(font << 4, getString(textId), x, y, width, 0, anchor, 1);
    }


    /** Draws ms as minutes, seconds and hundredths (01:23.45) in the text slot of a layout row. */
    private static void drawTime(long ms, short[] row) {
        drawStringCommand(GameUtil.formatTimeMs(ms), row);
    }


    /** Dialog ids are string ids already (table << 10 | entry). */
    private static int getDialogTextId(int id) {
        return id;
    }


    /**
     * Script command 103 and the sixth update of screen 42. Everything plays on channel 0; reset
     * closes it, so a later GameAudioPlayer.resume does not start the music again.
     */
    public static void stopMusic() {
        GameAudioPlayer.reset(0);
    }


	/** Fills the four dialog lines with the next non-empty text lines and returns their total length. */
	private static int nextDialogPage() {
		for (int i = 0; i < 4; i++) {
			dialogLines[i] = "";
			// Empty lines are skipped, so lines A, empty, B give the page A, B, empty, empty; past
			// the end the slots stay empty and dialogLine keeps counting.
			while (dialogLine < lineBufferCount && lineBuffer[dialogLine].length() == 0) {
				dialogLine++;
			}
			if (dialogLine < lineBufferCount) {
				dialogLines[i] = lineBuffer[dialogLine];
			}
			dialogLine++;
		}
		int length = 0;
		for (int i = 0; i < 4; i++) {
			length += dialogLines[i].length();
		}
		pageCharCount = length;
		// revealedChars is reset so that each new page starts typing from its beginning.
		revealedChars = 0;
		return length;
	}

    /*
     * Draws the game's screens and moves its camera, all through static state shared by every method.
     * loadAnimation parses data blocks into per-slot lists of short-array commands. drawAnimFrame
     * passes one stored command to runCommand, which switches on the command type to fill rectangles
     * and gradients, set clips, draw sprite frames and draw text; several types rewrite a copy in the
     * drawParams scratch buffer and call runCommand again. All text goes through drawTextAtSlot, which
     * works out the anchor point and font. updateDialog advances a revealed-character count each
     * tick, and drawDialogPage draws a given percentage of four text lines inside an opening band.
     */


    // Draws a horizontal band around centerY whose height grows with step (0..4).
    private static void drawBand(int step, int centerY, int height) {
        // Example: step 2, centerY 117, height 115 give bandHeight 57, top 117 - 28 = 89 and
        // bottom 146; step 4 gives the full height.
        int bandHeight = step * height / 4;
        int top = centerY - (bandHeight >> 1);
        int bottom = top + bandHeight;
        // Restricts the two background frames and the canvas fill to the band, so a smaller step
        // shows a thinner strip.
        setCurrentClip(0, top, 400, bottom - top);
        drawWeightedFrameOf(62, 2, 0L, 200, centerY, 0);
        drawWeightedFrameOf(75 + worldIndex, 2, frameCount, 0, bottom, 0);
        clipToScreen();
        // Each edge gets a coloured line with a black line drawn one pixel outside it.
        graphics.setColor(14671839);
        drawCurrentLine(0, top, 400, top);
        drawCurrentLine(0, bottom, 400, bottom);
        graphics.setColor(0);
        drawCurrentLine(0, top - 1, 400, top - 1);
        drawCurrentLine(0, bottom + 1, 400, bottom + 1);
    }


    private static void drawDialogPage(int percent, int x, int y) {
        // The flag is consumed once; if storyDialogId appears at an even index of tipTexts, the
        // dialog is opened again and nothing is drawn this frame.
        if (dialogReopenPending) {
            dialogReopenPending = false;
            int tip;
            for (tip = 0; tip < tipTexts.length; tip += 2) {
                if (tipTexts[tip] == storyDialogId) {
                    break;
                }
            }
            if (tip < tipTexts.length) {
                openDialog(storyDialogId);
                return;
            }
        }
        // During the opening steps only the growing band is drawn, never the text.
        if (dialogOpening) {
            drawBand(dialogOpenStep, 117, 115);

            return;
        }
        drawBand(4, 117, 115);
        if (screenId == 0x1b || screenId == 0x27) {
            y -= 25;
        }
        // Blinks: drawn on 5 of every 10 frames (frameCount % 10 from 5 to 9).
        if (frameCount % 10 > 4) {
            drawStyledText(1, 1034, 0, 170, 400, 60, 3, 0);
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
        // A percent of 0 shows the band with no text.
        if (percent == 0) {
            return;
        }
        // percent is the percentage of the four lines' characters shown so far
        int n = 4;
        int totalLen = 0;
        for (int line = 0; line < n; line++) {
            totalLen += dialogLines[line].length();
        }
        int fontHeight = fonts[0].getHeight();
        int lineSpacing = lineGap == -1 ? fonts[0].getHeight() : lineGap;
        // Example: four lines totalling 80 characters at percent 50 give maxLen 40, so lines are
        // drawn until 40 characters have been counted.
        int maxLen = percent * totalLen / 100;
        int used = 0;
        int y1 = y + 95 + margin;
        for (int i = 0; i < n; i++) {
            String curText = dialogLines[i];
            fonts[0].measureText(curText);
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
            int lineY = y1 + i * (fontHeight + lineSpacing);
            // Finds the index of the last '*' in the clipped text, or leaves -1 if there is none.
            int lastStar = -1;
            while (curText.indexOf("*", lastStar + 1) != -1) {
                lastStar = curText.indexOf("*", lastStar + 1);
            }
            // cut off markup that is not complete yet
            if (curText.endsWith("*") || curText.endsWith("*#") || curText.endsWith("*#[")
                    || ((curText.indexOf("*#[", lastStar) != -1) && (curText.indexOf("]", lastStar) == -1))) {
                curText = curText.substring(0, lastStar);
            }
            int len = curText.length();
            drawMarkedText(fonts[0], graphics, curText, 90, lineY, 20);
            // Counts the length after markup trimming, so a cut-off markup sequence does not count
            // as revealed; a line cut by the reveal is the last one drawn.
            used += len;
            if (used >= maxLen || textEnd > maxLen) {
                break;
            }
        }
        applyAlpha(0, 255);
    }


    private static void updateDialog() {
        // Keeps the previous value so a change of dialogOpen can be detected across updates.
        dialogInstant = dialogOpen;
        boolean confirmed = false;
        // With no text to show, the dialog is closed at once.
        if ((lineBufferCount == 0) || (pageCharCount <= 0)) {
            dialogOpen = false;
            return;
        }
        if (dialogOpening) {
            // The opening takes four updates; after that dialogOpenStep stays at 4 and input is read.
            if (++dialogOpenStep >= 4) {
                dialogOpenStep = 4;
                dialogOpening = false;
            }
            return;
        }
        // Confirm comes from ACTION_ENTER, from dialogCloseKey when one is set, or from trackHold(73)
        // while trackHold(36) is false.
        if (isKeyPressed(ACTION_ENTER) || (dialogCloseKey != -1
                && (isKeyPressed(dialogCloseKey) || isKeyHeld(dialogCloseKey)))
                || (!trackHold(36) && trackHold(73))) {
            confirmed = true;
        }
        if (confirmed) {
            playSound(11);
            // The first confirm only completes the reveal; a later confirm either closes the text
            // or loads the next lines.
            if (revealedChars < pageCharCount) {
                revealedChars = pageCharCount;
            } else if (dialogLine >= lineBufferCount) {
                // When dialogCloseKey is set, only that key closes the text; ACTION_ENTER alone does not.
                if (dialogCloseKey == -1) {
                    dialogOpen = false;
                    loading = false;
                } else if (isKeyPressed(dialogCloseKey) || isKeyHeld(dialogCloseKey)) {
                    dialogOpen = false;
                    loading = false;
                }
            } else {
                nextDialogPage();
            }
        }
        // Four characters appear per update; example: with pageCharCount 30, eight updates reach
        // 32, which is capped back to 30.
        revealedChars += 4;
        if (revealedChars > pageCharCount) {
            revealedChars = pageCharCount;
        }
    }


    private static void loadAnimation(int index, int slot) {
        Vector frames = new Vector(10);
        byte[] data = loadEntry(index);
        GameUtil.setBuffer(data);
        while (!GameUtil.isEndOfBuffer()) {
            // Record layout: four header shorts, a byte count, then count parameter shorts.
            for (int i = 0; i < 4; i++) {
                drawParams[i] = (short) GameUtil.readShort();
            }
            int count = GameUtil.readByte();
            for (int i = 0; i < count; i++) {
                drawParams[i + 4] = (short) GameUtil.readShort();
            }
            // Stores a copy of length count + 4, so drawParams must be at least that long for the
            // largest record.
            frames.addElement(GameUtil.resizeShorts(drawParams, count + 4));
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
        GameUtil.copyShortArray(animFrames[slot][frame], drawParams);
    }


    private static boolean drawAnimFrame(int slot, int frame) {
        short[] command = animFrames[slot][frame];
        // A frame whose first parameter (index 4) is zero is not drawn, and false is returned.
        if (command[4] == 0) {
            return false;
        }
        runCommand(command);
        return true;
    }


    // Executes one draw command: command[0] is the command type, command[2] and command[3] the position.
    private static void runCommand(short[] command) {
        int type = command[0];
        int x = command[2];
        int y = command[3];
        switch (type) {
            case 1:
                short w = command[5];
                short h = command[6];
                // Packs four shorts into one int with command[7] in the top byte; the outline path
                // uses setColor, which in MIDP uses only the low 24 bits.
                int color = command[7] << 24 | command[8] << 16 | command[9] << 8 | command[10];
                if (command[11] == 0) {
                    graphics.setColor(color);
                    drawRect(graphics, x, y, w, h);
                    return;
                } else {
                    fillClipped(graphics, x, y, w, h, color);
                    return;
                }
            case 2:
                // command[5] and command[6] give the clip width and height.
                setCurrentClip(x, y, command[5], command[6]);
                return;
            case 3:
                clipToScreen();
                return;
            case 4:
                // gradient made of stripes of width d
                short w2 = command[5];
                short h2 = command[6];
                short d = command[8];
                short startR = command[9];
                short startG = command[10];
                short startB = command[11];
                short startA = command[12];
                short endR = command[13];
                short endG = command[14];
                short endB = command[15];
                short endA = command[16];
                int rRange = endR - startR;
                int gRange = endG - startG;
                int bRange = endB - startB;
                int aRange = endA - startA;
                // command[7] picks the direction: 1 stacks stripes down y, 0 places them along x, and
                // other values draw nothing.
                switch (command[7]) {
                    case 1:
                        // Example: h2 41 and d 10 give 4 stripes at i = 0 to 3, each coloured
                        // start + range * i / 4, then a last 1-pixel strip in the end colour.
                        int segs = (h2 - 1) / d;
                        int maxBoundY = y + h2;
                        for (int i = 0; i < segs; i++) {
                            int red = startR + rRange * i / segs << 24;
                            int green = startG + gRange * i / segs << 16;
                            int blue = startB + bRange * i / segs;
                            int alpha = startA + aRange * i / segs;
                            // Packs the components as R << 24 | G << 16 | B << 8 | A, the same
                            // order used for the end colour.
                            fillClipped(graphics, x, y, w2, d, red | green | blue << 8 | alpha);
                            y += d;
                        }
                        fillClipped(graphics, x, y, w2, maxBoundY - y, endR << 24 | endG << 16 | endB << 8 | endA);
                        return;
                    case 0:
                        int segs2 = (w2 - 1) / d;
                        int maxBoundX = x + w2;
                        for (int i = 0; i < segs2; i++) {
                            int red = startR + rRange * i / segs2 << 24;
                            int green = startG + gRange * i / segs2 << 16;
                            int blue = startB + bRange * i / segs2;
                            int alpha = startA + aRange * i / segs2;
                            fillClipped(graphics, x, y, d, h2, red | green | blue << 8 | alpha);
                            x += d;
                        }
                        fillClipped(graphics, x, y, maxBoundX - x, h2, endR << 24 | endG << 16 | endB << 8 | endA);
                        return;
                    default:
                        return;
                }
            case 5:
                // A negative text id draws nothing.
                if (command[8] >= 0) {
                    drawStyledText(command[7], command[8], x, y, command[5], command[6], command[9], command[10]);
                    return;
                }
                return;
            case 6:
                // command[5] is the sprite index and command[7] goes to drawWeightedFrame; a negative
                // value in either skips the command.
                if (command[5] < 0 || command[7] < 0) {
                    return;
                }

                short spriteIndex = command[5];
                if (sprites == null || sprites[spriteIndex] == null) {
                    return;
                }

                long time = command[8];
                // A negative time value means the sprite follows the global paintFrameCount.
                if (time < 0L) {
                    time = paintFrameCount;
                }
                sprites[spriteIndex].setPalette(command[6]);

                drawWeightedFrameOf(spriteIndex, command[7], time, x, y, command[9]);
                return;
            case 9:
                drawTextAtSlot(command[7], GameUtil.formatNumber(money),
                        x, y, command[5], command[6], command[8], 0);
                return;
            case 10:
                drawTextAtSlot(command[7], GameUtil.formatNumber(totalScore),
                        x, y, command[5], command[6], command[8], 0);
                return;
            case 11:
                // Text ids start at 1066 and are offset by selectedSet, or by browsedSet on screen
                // 9.
                int textId = selectedSet + 1066;
                if (screenId == 9) {
                    textId = 1066 + browsedSet;
                }

                drawStyledText(command[7], textId, x, y, command[5], command[6], command[8], 0);
                return;
            case 12:
                if (screenId == 9) {
                    drawSpriteSet(x, y, browsedSet);
                } else {
                    drawSpriteSet(x, y, selectedSet);
                }
                return;
            case 13:
                // Works on a copy so the stored frame in animFrames stays unchanged; the copy is
                // redrawn as a type 6 sprite with index 75 + worldIndex.
                GameUtil.copyShortArray(command, drawParams);
                drawParams[0] = 6;
                drawParams[5] = (short) (75 + worldIndex);
                runCommand(drawParams);
                return;
            case 15:
                GameUtil.copyShortArray(command, drawParams);
                drawParams[0] = 6;
                // Same rewrite as type 13, with sprite index 81 + selectedChapter.
                drawParams[5] = (short) (81 + selectedChapter);
                runCommand(drawParams);
                return;
            case 16:
                GameUtil.copyShortArray(command, drawParams);
                drawParams[0] = 5;
                // Redrawn as type 5 text; example: difficulty 1 gives id 1043, difficulty 2 gives
                // 1044.
                drawParams[8] = (short) (1043 + levelMode - 1);
                runCommand(drawParams);
                return;
            case 17:
                GameUtil.copyShortArray(command, drawParams);
                drawParams[0] = 5;
                drawParams[8] = (short) (1029 + levelMode - 1);
                runCommand(drawParams);
                return;
            case 18:

                short textSlot = command[9];
                // Slot 0 uses rankLabel; every other slot indexes rankNames.
                String text = (textSlot == 0) ? rankLabel : rankNames[textSlot];
                drawTextAtSlot(command[7], text, x, y, command[5], command[6], command[8], 0);
                return;
            case 19:
                // blinking text: drawn as a type 5 command on half of the frames
                if ((paintFrameCount % 10) < 5) {
                    GameUtil.copyShortArray(command, drawParams);
                    drawParams[0] = 5;
                    runCommand(drawParams);
                }
                return;
            case 7:

                short width = command[5];
                short leftIcon = command[8];
                short rightIcon = command[10];
                short labelId = command[12];
                int labelY = y + command[6];
                // command[8] picks icon 69 for 6, 70 for 8 and 67 otherwise; a negative value clears
                // all three.
                if (leftIcon >= 0) {
                    if (leftIcon == 6) {
                        layoutElement(69, 0, 0, 36);
                    } else if (leftIcon == 8) {
                        layoutElement(70, 0, 0, 36);
                    } else {
                        layoutElement(67, 0, 0, 36);
                    }
                } else {
                    hideElement(67);
                    hideElement(69);
                    hideElement(70);
                }
                // command[10] picks icon 72 for 5, 71 for 9 and 68 otherwise; a negative value clears
                // all three.
                if (rightIcon >= 0) {
                    if (rightIcon == 5) {
                        layoutElement(72, 0, 0, 40);
                    } else if (rightIcon == 9) {
                        layoutElement(71, 0, 0, 40);
                    } else {
                        layoutElement(68, 0, 0, 40);
                    }
                } else {
                    hideElement(68);
                    hideElement(72);
                    hideElement(71);
                }
                if (labelId >= 0) {
                    // command[11] packs the font index in its high nibble and the style in its low
                    // nibble; the text, with id command[12], is anchored at the horizontal centre of
                    // the bar and at y + command[6].
                    int fontStyle = command[11];
                    int style = fontStyle & 0xf;
                    int font = fontStyle >> 4;
                    setFontStyle(font, style);
                    drawLocalizedText(font, labelId, x + width / 2, labelY, 0x21);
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
        // Style 1 becomes 16 (font 1, style 0) for ids 1034 and 1035, and 1 (font 0, style 1) for
        // any other id.
        if (style == 1) {
            if (textId == 1034 || textId == 1035) {
                actualStyle = 16;
            } else {
                actualStyle = 1;
            }
        }
        drawTextAtSlot(actualStyle, lookupString(textId), x, y, w, h, align, drawMode);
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
        int horizontal = align & 9;
        int vertical = align & 34;
        int anchorX = x;
        int anchorY = y;
        // Moves the anchor into the box; example: x 0, w 400 and HCENTER give anchorX 200.
        if (horizontal == 1) {
            anchorX += w / 2;
        } else if (horizontal == 8) {
            anchorX += w;
        }
        if (vertical == 2) {
            anchorY += h / 2;
        } else if (vertical == 32) {
            anchorY += h;
        }
        setFontStyle((style >> 4),
                style & 15);
        // Mode 0 draws a single line at the anchor; any other mode wraps the text to width w.
        if (drawMode == 0) {
            drawTextAt(style >> 4, text, anchorX, anchorY, align);
        } else {
            drawFontText(style >> 4, text, anchorX, anchorY, w, align);
        }
    }


    private static void drawStringCommand(String text, short[] command) {
        // Reads the same slots as a type 5 command: style at 7, box at 2, 3, 5 and 6, alignment at
        // 9 and mode at 10.
        drawTextAtSlot(command[7], text, command[2], command[3], command[5],
                command[6], command[9], command[10]);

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

        int shakeOffset;

        switch (cameraTarget[3]) {

            case 0:
                cameraX = cameraTarget[0];
                cameraY = cameraTarget[1];
                // Clearing the lead means following later starts without an old lead.
                cameraLeadX = 0;
                cameraLeadY = 0;
                break;

            case 1:
                // follow the player, looking ahead in the direction of movement
                if (player != null && !GameObject.levelDone && screenId != 41) {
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
                    dx = Math.abs(desiredVelX - cameraLeadX);
                    // Example: a target lead of 10240 from 0 gives a step of 3413, capped at 512
                    // and passed to GameUtil.approach; a gap below 768 gives a step under 256, and
                    // the velocity is left as it is.
                    stepX = dx / 3;
                    if (stepX > 512) {
                        stepX = 512;
                    }
                    if (stepX >= 256) {
                        cameraLeadX = GameUtil.approach(cameraLeadX, stepX, desiredVelX);
                    }
                    dy = Math.abs(desiredVelY - cameraLeadY);
                    stepY = dy / 5;
                    if (stepY > 512) {
                        stepY = 512;
                    }
                    if (stepY >= 256) {
                        cameraLeadY = GameUtil.approach(cameraLeadY, stepY, desiredVelY);
                    }
                    cameraX = (GameObject.rigCenterX >> 8) - 200 + (cameraLeadX >> 8);
                    cameraY = (GameObject.rigCenterY >> 8) - 150 + (cameraLeadY >> 8);
                    if (shakeFrames > 0) {
                        if (shaking) {
                            if (frameCount % 2 == 1) {
                                shakeOffset = shakeAmplitude;
                            } else {
                                shakeOffset = -shakeAmplitude;
                            }
                        } else {
                            // The decaying shake shrinks with the frames left and flips sign on
                            // odd counts; example: amplitude 5 and duration 10 give +5, -4, +4, -3
                            // and so on.
                            if (shakeDuration == 0) {
                                shakeOffset = shakeAmplitude;
                            } else {
                                shakeOffset = shakeAmplitude * shakeFrames / shakeDuration;
                            }

                            if ((shakeFrames & 1) != 0) {
                                shakeOffset = -shakeOffset;
                            }

                            shakeFrames--;
                        }

                        cameraY += shakeOffset;
                    }
                }
                break;
        }

        // Keeps the view inside the level; slots 20 to 23 of the level's data are the left, right,
        // top and bottom margins. Example: width 1000 with no margins allows cameraX 0 to 600.
        if (cameraX < levelTable[currentLevel][20]) {
            cameraX = levelTable[currentLevel][20];
        } else if (cameraX > levelWidth - 400 - levelTable[currentLevel][21]) {
            cameraX = levelWidth - 400 - levelTable[currentLevel][21];
        }
        if (cameraY < levelTable[currentLevel][22]) {
            cameraY = levelTable[currentLevel][22];
        } else if (cameraY > levelHeight - 240 - levelTable[currentLevel][23]) {
            cameraY = levelHeight - 240 - levelTable[currentLevel][23];
        }
        // Layers 1 and 3 both get the same offset, so they scroll together.
        Display2.setLayerPosition(1, cameraX, cameraY);
        Display2.setLayerPosition(3, cameraX, cameraY);
    }


    static void startShake(int power, int duration, boolean continuous) {
        // Always arms a 10-frame decaying shake of amplitude 5, which is consumed by
        // updateCamera's follow mode.
        shaking = false;
        shakeFrames = 10;
        shakeAmplitude = 5;
        shakeDuration = shakeFrames;
    }


    private static void openConfirm(int dialog, int textId) {
        // Opens the window with label 1027 as the default side.
        openConfirmWindow(dialog, textId, 1027);
    }


    private static void openConfirmWindow(int dialog, int textId, int label) {
        // Both sides start at the index of label within yesNoTexts.
        activeSide = defaultSide = GameUtil.indexOfShort(yesNoTexts, label);
        dialogId = dialog;
        dialogTextId = textId;
        // Sets bit 3 (8) in the second flag word of the current screen, then places icons 61 and 62 at
        // y 125.
        screenFlags[screenId][1] |= 8;
        layoutElement(61, 114, 125, 0);
        layoutElement(62, 243, 125, 0);
    }

    /*
     * A full-screen Canvas that draws menu buttons, hit-tests touch input against rectangles it lays
     * out itself, and saves state when hidden. drawButton maps a button id and its selected state to
     * one or two entries of animFrames and passes them to runCommand, or draws a frame from
     * sprites. layoutElement fills elementBounds, and isTouched, isClicked and trackHold test
     * against those bounds. The pointer callbacks store the rotated pointer position and an action
     * code in static fields that the hit tests read later. All of this state is static and shared by
     * every instance.
     */

  
  /**
   * Two ways to draw. Most ids set commands and sometimes extraCommands and run them in that
   * order. Ids 36 and 61 to 72 set a font and frame instead. An id that no case matches draws
   * nothing.
   */
  private static void drawButton(int buttonId, boolean selected)
  {
    short[] commands = null;
    short[] extraCommands = null;
    int runCommands = 0;
    int spriteIndex = -1;
    int frame = -1;
    int showPercent = 0;
    int labelIndex = -1;
    int labelStyle = -1;
    switch (buttonId)
    {
    case 0: 
      if (selected)
      {
        commands = animFrames[11][10];
        extraCommands = animFrames[11][12];
      }
      else
      {
        commands = animFrames[11][11];
        extraCommands = animFrames[11][13];
      }
      runCommands = 1;
      break;
    case 1: 
      if (selected)
      {
        commands = animFrames[11][14];
        extraCommands = animFrames[11][16];
      }
      else
      {
        commands = animFrames[11][15];
        extraCommands = animFrames[11][17];
      }
      runCommands = 1;
      showPercent = 1;
      break;
    case 2: 
      if (selected) {
        commands = animFrames[11][30];
      } else {
        commands = animFrames[11][31];
      }
      runCommands = 1;
      break;
    case 3: 
      if (selected) {
        commands = animFrames[11][28];
      } else {
        commands = animFrames[11][29];
      }
      runCommands = 1;
      break;
    case 4: 
      if (selected) {
        commands = animFrames[11][26];
      } else {
        commands = animFrames[11][27];
      }
      runCommands = 1;
      break;
    case 5: 
      if (selected)
      {
        commands = animFrames[11][18];
        extraCommands = animFrames[11][20];
      }
      else
      {
        commands = animFrames[11][19];
        extraCommands = animFrames[11][21];
      }
      runCommands = 1;
      break;
    case 6: 
      if (selected)
      {
        commands = animFrames[11][22];
        extraCommands = animFrames[11][24];
      }
      else
      {
        commands = animFrames[11][23];
        extraCommands = animFrames[11][25];
      }
      runCommands = 1;
      break;
    case 7: 
      if (selected) {
        commands = animFrames[11][32];
      } else {
        commands = animFrames[11][33];
      }
      runCommands = 1;
      break;
    case 8: 
      if (selected)
      {
        commands = animFrames[13][13];
        extraCommands = animFrames[13][15];
      }
      else
      {
        commands = animFrames[13][14];
        extraCommands = animFrames[13][16];
      }
      runCommands = 1;
      break;
    case 9: 
      if (selected)
      {
        commands = animFrames[13][17];
        extraCommands = animFrames[13][19];
      }
      else
      {
        commands = animFrames[13][18];
        extraCommands = animFrames[13][20];
      }
      runCommands = 1;
      break;
    case 10: 
      if (selected)
      {
        commands = animFrames[13][21];
        extraCommands = animFrames[13][22];
      }
      else
      {
        commands = animFrames[13][24];
        extraCommands = animFrames[13][23];
      }
      runCommands = 1;
      break;
    case 11: 
      if (selected)
      {
        commands = animFrames[13][25];
        extraCommands = animFrames[13][28];
      }
      else
      {
        commands = animFrames[13][26];
        extraCommands = animFrames[13][27];
      }
      runCommands = 1;
      break;
    case 12: 
      if (selected)
      {
        commands = animFrames[13][29];
        extraCommands = animFrames[13][31];
      }
      else
      {
        commands = animFrames[13][30];
        extraCommands = animFrames[13][32];
      }
      runCommands = 1;
      break;
    case 48: 
      if (selected)
      {
        commands = animFrames[ANIM_TOGGLE_TILES][5];
        extraCommands = animFrames[ANIM_TOGGLE_TILES][7];
      }
      else
      {
        commands = animFrames[ANIM_TOGGLE_TILES][6];
        extraCommands = animFrames[ANIM_TOGGLE_TILES][8];
      }
      runCommands = 1;
      break;
    case 49: 
      if (selected)
      {
        commands = animFrames[ANIM_TOGGLE_TILES][9];
        extraCommands = animFrames[ANIM_TOGGLE_TILES][12];
      }
      else
      {
        commands = animFrames[ANIM_TOGGLE_TILES][10];
        extraCommands = animFrames[ANIM_TOGGLE_TILES][11];
      }
      runCommands = 1;
      break;
    case 50: 
      if (selected)
      {
        commands = animFrames[ANIM_TOGGLE_TILES][13];
        extraCommands = animFrames[ANIM_TOGGLE_TILES][16];
      }
      else
      {
        commands = animFrames[ANIM_TOGGLE_TILES][14];
        extraCommands = animFrames[ANIM_TOGGLE_TILES][15];
      }
      runCommands = 1;
      break;
    case 51: 
      if (selected)
      {
        commands = animFrames[ANIM_TOGGLE_TILES][17];
        extraCommands = animFrames[ANIM_TOGGLE_TILES][19];
      }
      else
      {
        commands = animFrames[ANIM_TOGGLE_TILES][18];
        extraCommands = animFrames[ANIM_TOGGLE_TILES][20];
      }
      runCommands = 1;
      break;
    case 57: 
      if (selected) {
        commands = animFrames[20][52];
      } else {
        commands = animFrames[20][51];
      }
      runCommands = 1;
      break;
    case 58: 
      if (selected) {
        commands = animFrames[20][54];
      } else {
        commands = animFrames[20][53];
      }
      runCommands = 1;
      break;
    case 52: 
      if (selected)
      {
        commands = animFrames[4][2];
        extraCommands = animFrames[4][4];
      }
      else
      {
        commands = animFrames[4][3];
        extraCommands = animFrames[4][5];
      }
      runCommands = 1;
      break;
    case 53: 
      if (selected)
      {
        commands = animFrames[4][6];
        extraCommands = animFrames[4][9];
      }
      else
      {
        commands = animFrames[4][7];
        extraCommands = animFrames[4][8];
      }
      runCommands = 1;
      break;
    case 54: 
      if (selected)
      {
        commands = animFrames[4][10];
        extraCommands = animFrames[4][13];
      }
      else
      {
        commands = animFrames[4][11];
        extraCommands = animFrames[4][12];
      }
      runCommands = 1;
      break;
    case 59: 
      if (selected) {
        commands = animFrames[14][48];
      } else {
        commands = animFrames[14][47];
      }
      runCommands = 1;
      break;
    case 60: 
      if (selected) {
        commands = animFrames[14][50];
      } else {
        commands = animFrames[14][49];
      }
      runCommands = 1;
      break;
    case 55: 
      if (selected)
      {
        commands = animFrames[3][5];
        extraCommands = animFrames[3][11];
      }
      else
      {
        commands = animFrames[3][4];
        extraCommands = animFrames[3][10];
      }
      runCommands = 1;
      break;
    case 56: 
      if (selected)
      {
        commands = animFrames[3][7];
        extraCommands = animFrames[3][9];
      }
      else
      {
        commands = animFrames[3][6];
        extraCommands = animFrames[3][8];
      }
      runCommands = 1;
      break;
    case 13: 
      if (selected)
      {
        commands = animFrames[16][13];
        extraCommands = animFrames[16][15];
      }
      else
      {
        commands = animFrames[16][12];
        extraCommands = animFrames[16][14];
      }
      runCommands = 1;
      break;
    case 14: 
      if (selected)
      {
        commands = animFrames[16][17];
        extraCommands = animFrames[16][18];
      }
      else
      {
        commands = animFrames[16][16];
        extraCommands = animFrames[16][19];
      }
      runCommands = 1;
      break;
    case 30: 
      if (selected)
      {
        // With controlScheme nonzero, the scratch copy keeps set 29's other data but takes x and y
        // from set 32, matching the positionSource swap in layoutElement.
        loadFrameToTemp(5, 29);
        if (controlScheme != 0)
        {
          drawParams[2] = animFrames[5][32][2];
          drawParams[3] = animFrames[5][32][3];
        }
        commands = drawParams;
      }
      else if ((selectedItem == -1) || (selectedItem == buttonId))
      {
        loadFrameToTemp(5, 30);
        if (controlScheme != 0)
        {
          drawParams[2] = animFrames[5][34][2];
          drawParams[3] = animFrames[5][34][3];
        }
        commands = drawParams;
      }
      else
      {
        loadFrameToTemp(5, 31);
        if (controlScheme != 0)
        {
          drawParams[2] = animFrames[5][33][2];
          drawParams[3] = animFrames[5][33][3];
        }
        commands = drawParams;
      }
      runCommands = 1;
      break;
    case 31: 
      if (selected)
      {
        loadFrameToTemp(5, 32);
        if (controlScheme != 0)
        {
          drawParams[2] = animFrames[5][29][2];
          drawParams[3] = animFrames[5][29][3];
        }
        commands = drawParams;
      }
      else if ((selectedItem == -1) || (selectedItem == buttonId))
      {
        loadFrameToTemp(5, 33);
        if (controlScheme != 0)
        {
          drawParams[2] = animFrames[5][31][2];
          drawParams[3] = animFrames[5][31][3];
        }
        commands = drawParams;
      }
      else
      {
        loadFrameToTemp(5, 34);
        if (controlScheme != 0)
        {
          drawParams[2] = animFrames[5][30][2];
          drawParams[3] = animFrames[5][30][3];
        }
        commands = drawParams;
      }
      runCommands = 1;
      break;
    case 32: 
      if (selected)
      {
        commands = animFrames[5][41];
      }
      else if ((selectedItem == -1) || (selectedItem == buttonId))
      {
        commands = animFrames[5][42];
      }
      else
      {
        commands = animFrames[5][43];
      }
      runCommands = 1;
      break;
    case 33: 
      if (selected)
      {
        commands = animFrames[5][38];
      }
      else if ((selectedItem == -1) || (selectedItem == buttonId))
      {
        commands = animFrames[5][39];
      }
      else
      {
        commands = animFrames[5][40];
      }
      runCommands = 1;
      break;
    case 34: 
      if (selected)
      {
        commands = animFrames[5][35];
      }
      else if ((selectedItem == -1) || (selectedItem == buttonId))
      {
        commands = animFrames[5][36];
      }
      else
      {
        commands = animFrames[5][37];
      }
      runCommands = 1;
      break;
    case 36: 
      spriteIndex = 87;
      frame = 11;
      break;
    case 37: 
      if (selected)
      {
        commands = animFrames[2][12];
        extraCommands = animFrames[2][14];
      }
      else
      {
        commands = animFrames[2][13];
        extraCommands = animFrames[2][15];
      }
      runCommands = 1;
      break;
    case 38: 
      if (shortcutsEnabled)
      {
        if (selected)
        {
          commands = animFrames[2][16];
          extraCommands = animFrames[2][18];
        }
        else
        {
          commands = animFrames[2][17];
          extraCommands = animFrames[2][19];
          // Writes into the shared array in animFrames, so the value stays until this case runs
          // again.
          extraCommands[7] = 16;
        }
      }
      else
      {
        commands = animFrames[2][17];
        extraCommands = animFrames[2][19];
        extraCommands[7] = 17;
      }
      runCommands = 1;
      break;
    case 39: 
      if (shortcutsEnabled)
      {
        if (selected)
        {
          commands = animFrames[2][20];
          extraCommands = animFrames[2][22];
        }
        else
        {
          commands = animFrames[2][21];
          extraCommands = animFrames[2][23];
          extraCommands[7] = 16;
        }
      }
      else
      {
        commands = animFrames[2][21];
        extraCommands = animFrames[2][23];
        extraCommands[7] = 17;
      }
      runCommands = 1;
      break;
    case 40: 
      if (selected)
      {
        commands = animFrames[2][24];
        extraCommands = animFrames[2][26];
      }
      else
      {
        commands = animFrames[2][25];
        extraCommands = animFrames[2][27];
      }
      runCommands = 1;
      // Runs for both selected and unselected, so the value always follows gameMode whatever
      // the look.
      extraCommands[8] = ((short)(gameMode == 0 ? 2075 : 2074));
      break;
    case 41: 
      if (selected)
      {
        commands = animFrames[2][28];
        extraCommands = animFrames[2][30];
      }
      else
      {
        commands = animFrames[2][29];
        extraCommands = animFrames[2][31];
      }
      runCommands = 1;
      break;
    case 42: 
      if (selected) {
        commands = animFrames[2][32];
      } else {
        commands = animFrames[2][33];
      }
      runCommands = 1;
      break;
    case 43: 
      if (selected) {
        commands = animFrames[2][34];
      } else {
        commands = animFrames[2][35];
      }
      runCommands = 1;
      break;
    case 44: 
      if (selected) {
        commands = animFrames[2][36];
      } else {
        commands = animFrames[2][37];
      }
      runCommands = 1;
      break;
    case 61: 
      spriteIndex = 87;
      frame = 9;
      break;
    case 62: 
      spriteIndex = 87;
      frame = 29;
      break;
    case 63: 
      spriteIndex = 87;
      frame = 27;
      break;
    case 64: 
      spriteIndex = 87;
      frame = 25;
      break;
    case 65: 
      spriteIndex = 87;
      frame = 35;
      break;
    case 66: 
      spriteIndex = 87;
      frame = 33;
      break;
    case 67: 
      spriteIndex = 87;
      frame = 9;
      break;
    case 68: 
      spriteIndex = 87;
      frame = 5;
      break;
    case 69: 
      spriteIndex = 87;
      frame = 3;
      labelIndex = 6;
      if (selected == true) {
        labelStyle = 19;
      } else {
        labelStyle = 16;
      }
      break;
    case 70: 
      spriteIndex = 87;
      frame = 3;
      labelIndex = 8;
      if (selected == true) {
        labelStyle = 19;
      } else {
        labelStyle = 16;
      }
      break;
    case 71: 
      spriteIndex = 87;
      frame = 3;
      labelIndex = 9;
      if (selected == true) {
        labelStyle = 19;
      } else {
        labelStyle = 16;
      }
      break;
    case 72: 
      spriteIndex = 87;
      frame = 3;
      labelIndex = 5;
      if (selected == true) {
        labelStyle = 19;
      } else {
        labelStyle = 16;
      }
      break;
    default: 
      break;
    }
    // Ids that set runCommands ignore spriteIndex and frame, and the sprite path draws nothing when
    // sprites or the chosen font is null.
    if (runCommands != 0)
    {
      if (commands != null) {
        runCommand(commands);
      }
      if (extraCommands != null) {
        runCommand(extraCommands);
      }
    }
    else if ((frame > -1) && (spriteIndex > -1) && (sprites != null) && (sprites[spriteIndex] != null))
    {
      // The unselected frame directly precedes the selected one
      if (!selected) {
        frame--;
      }
      // Button 36 is drawn 15 pixels right of its layout x; for example, a selected 36 draws frame
      // 11 and an unselected 36 draws frame 10.
      if (buttonId == 36) {
        sprites[spriteIndex].paint(graphics, frame, 0, elementBounds[buttonId][0] + 15, elementBounds[buttonId][1], 0);
      } else {
        sprites[spriteIndex].paint(graphics, frame, 0, elementBounds[buttonId][0], elementBounds[buttonId][1], 0);
      }
      // Only ids 69 to 72 set a label, using style 19 when selected and 16 otherwise, over the
      // same rectangle used for touch.
      if ((labelIndex > -1) && (labelStyle > -1)) {
        drawStyledText(labelStyle, labelIndex, elementBounds[buttonId][0], elementBounds[buttonId][1], elementBounds[buttonId][2], elementBounds[buttonId][3], 3, 0);
      }
    }
    // Only button 1 sets this; for example, completionPercent 75 is drawn as "75%" with the command
    // data loaded from set 11, entry 34.
    if (showPercent != 0)
    {
      loadFrameToTemp(11, 34);
      drawStringCommand(new StringBuffer().append(completionPercent).append("%").toString(), drawParams);
    }
  }

  
  // Maps the pointer position into the rotated screen space
  private static void rotatePointer()
  {
    int oldY = pointerY;
    pointerY = (screenHeight - pointerX);
    pointerX = oldY;
  }

  
  protected final void pointerReleased(int x, int y)
  {
    touchReleased = true;
    pointerX = x;
    pointerY = y;
    // DeviceInfo gets the raw coordinates, because rotation happens after this call.
    DeviceInfo.onPointerReleased(pointerX, pointerY);
    rotatePointer();
    pointerAction = 2;
  }

  
  protected final void pointerPressed(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    DeviceInfo.onPointerPressed(pointerX, pointerY);
    rotatePointer();
    pointerAction = 1;
  }

  
  protected final void pointerDragged(int x, int y)
  {
    pointerX = x;
    pointerY = y;
    DeviceInfo.onPointerDragged(pointerX, pointerY);
    rotatePointer();
    pointerAction = 3;
  }

  
  /**
   * The rectangle test is strict, so edges don't count: an element at x 5 with width 44 accepts
   * pointer x from 6 to 48. A hit counts only when the last pointer action equals the action asked
   * for. Action codes outside 0 to 4 never match.
   */
  private static boolean isTouched(int action, int element)
  {
    if (!isVisible(element)) {
      return false;
    }
    int x = elementBounds[element][0];
    int y = elementBounds[element][1];
    int width = elementBounds[element][2];
    int height = elementBounds[element][3];
    boolean touched = false;
    if ((pointerX > x) && (pointerX < x + width) && (pointerY > y) && (pointerY < y + height)) {
      switch (action)
      {
      case 2: 
        touched = pointerAction == 2;
        break;
      case 3: 
        touched = pointerAction == 3;
        break;
      case 1: 
        touched = pointerAction == 1;
        break;
      case 4: 
        touched = pointerAction == 4;
        break;
      case 0: 
        touched = pointerAction == 0;
        break;
      default: 
        break;
      }
    }
    return touched;
  }

  
  /**
   * Passes origin 0,0, so only elements whose position layoutElement sets itself (30 to 36, 67 to
   * 73) get a fixed place; the others end up near the origin, offset by the anchor.
   */
  private static void layoutItem(int element, int anchor)
  {
    layoutElement(element, 0, 0, anchor);
  }

  
  private static void layoutElement(int element, int x, int y, int anchor)
  {
    // Bounds of a visible element are never recomputed; hideElement must clear the flag before a
    // new position or size takes effect.
    if (isVisible(element)) {
      return;
    }
    int width = 0;
    int height = 0;
    // Sizes come from the element id. Ids that no branch matches, such as 45 to 47, get a width
    // and height of 0 and so can never be hit.
    if ((GameUtil.inRange(element, 0, 7)) || (GameUtil.inRange(element, 37, 44)) || (element == 13) || (element == 14))
    {
      width = 195;
      height = 40;
      if ((element == 7) || (element == 2) || (element == 3) || (element == 4) || (element == 42) || (element == 43) || (element == 44))
      {
        width = 52;
        height = 52;
      }
      else if ((element == 37) || (element == 38) || (element == 39) || (element == 40) || (element == 41))
      {
        height = 30;
      }
    }
    else
    {
      if (GameUtil.inRange(element, 48, 56))
      {
        width = 195;
        if ((element == 55) || (element == 56)) {
          height = 40;
        } else {
          height = 30;
        }
      }
      else if (GameUtil.inRange(element, 57, 66))
      {
        width = 44;
        height = 44;
      }
      else if (GameUtil.inRange(element, 67, 72))
      {
        width = 44;
        height = 44;
        // Elements 67, 69 and 70 sit at the bottom-left point (5, 235), the rest of 68 to 72 at
        // the bottom-right point (395, 235). The anchor then pulls each one up and, when needed,
        // to the left.
        if ((element == 67) || (element == 69) || (element == 70))
        {
          x = 5;
          y = 235;
        }
        else
        {
          x = 395;
          y = 235;
        }
        if ((element == 69) || (element == 72) || (element == 70) || (element == 71)) {
          width = 195;
        }
      }
      else if (GameUtil.inRange(element, 8, 12))
      {
        width = 191;
        height = 40;
      }
      else if (GameUtil.inRange(element, 15, 24))
      {
        width = 60;
        height = 60;
      }
      else if (GameUtil.inRange(element, 25, 29))
      {
        width = 45;
        height = 45;
      }
      else if (GameUtil.inRange(element, 30, 35))
      {
        width = 60;
        height = 60;
        // Index of the command set whose position the element takes
        int positionSource = -1;
        switch (element)
        {
        case 30: 
          if (controlScheme != 0) {
            positionSource = 32;
          } else {
            positionSource = 29;
          }
          break;
        case 31: 
          if (controlScheme != 0) {
            positionSource = 29;
          } else {
            positionSource = 32;
          }
          break;
        case 32: 
          positionSource = 41;
          break;
        case 33: 
          positionSource = 38;
          break;
        case 34: 
          positionSource = 35;
          break;
        case 35: 
          x = 200;
          y = 62;
          width = 200;
          height = 125;
          break;
        default: 
          break;
        }
        if (positionSource != -1)
        {
          // Entries 2 and 3 of the command set become the touch position, so the hit rectangle
          // follows wherever the button is drawn.
          x = animFrames[5][positionSource][2];
          y = animFrames[5][positionSource][3];
        }
      }
      else if (element == 36)
      {
        x = 373;
        y = 27;
        width = 44;
        height = 44;
      }
      else if (element == 73)
      {
        x = 0;
        y = 0;
        width = 400;
        height = 240;
      }
    }
    // Anchor values follow the Graphics anchor flags
    if (anchor == 3)
    {
      x -= width / 2;
      y -= height / 2;
    }
    else if (anchor == 10)
    {
      x -= width;
      y -= height / 2;
    }
    else if (anchor == 24)
    {
      x -= width;
    }
    else if (anchor == 40)
    {
      x -= width;
      y -= height;
    }
    else if (anchor == 36)
    {
      y -= height;
    }
    // Also marks the element visible, which is what isTouched and isClicked require.
    setBounds(element, x, y, width, height);
  }

  
  private static void setBounds(int element, int x, int y, int width, int height)
  {
    elementBounds[element][0] = x;
    elementBounds[element][1] = y;
    elementBounds[element][2] = width;
    elementBounds[element][3] = height;
    elementBounds[element][4] = 1;
  }

  
  /**
   * Clears only the visible flag, so the old rectangle stays in place until layoutElement writes a
   * new one.
   */
  private static void hideElement(int element)
  {
    elementBounds[element][4] = 0;
  }

  
  private static boolean isVisible(int element)
  {
    return elementBounds[element][4] != 0;
  }

  
  public static boolean isClicked(int element)
  {
    // While a hold is being timed, no element counts as clicked.
    if (holdActive) {
      return false;
    }
    if (!isVisible(element)) {
      return false;
    }
    // Counts press, drag and action 4, but never release, so a click fires while the pointer is
    // down.
    boolean pointerDown = (pointerAction == 4) || (pointerAction == 1) || (pointerAction == 3);
    if (pointerDown) {
      return isTouched(pointerAction, element);
    }
    return false;
  }

  
  // Elements in the listed ranges fire at once; others fire after a short hold delay
  private static boolean trackHold(int element)
  {
    // Starts on a release inside the element. Listed ids return true at once; any other id starts
    // a hold instead. Later calls for the held element count ticks, and the call that finds
    // holdTicks above 2 ends the hold and returns true. Starting from 0, that is the fourth call
    // after the one that began the hold. Calls for other elements return false until then.
    if (!holdActive)
    {
      if ((isVisible(element)) && (isTouched(2, element)))
      {
        if (((element >= 73) && (element <= 91)) || ((element >= 25) && (element <= 29)) || ((element >= 30) && (element <= 35)) || ((element >= 45) && (element <= 47))) {
          return true;
        }
        holdActive = true;
        heldElement = element;
      }
    }
    else if (element == heldElement)
    {
      if (holdTicks > 2)
      {
        holdTicks = 0;
        holdActive = false;
        heldElement = -1;
        return true;
      }
      holdTicks += 1;
    }
    return false;
  }

  
  /**
   * Uses the integer helpers arc, cos and sin. It divides by whichever of cos or sin is
   * larger in magnitude, the denominator least likely to be near zero. The numerator is shifted
   * left by 8 first, so the result keeps 8 fractional bits.
   */
  public static int vectorLength(int x, int y)
  {
    int angle = arc(x, y);
    int cos = cos(angle);
    int sin = sin(angle);
    return Math.abs(cos) >= Math.abs(sin) ? (y << 8) / cos : (x << 8) / sin;
  }

  
  protected final void startGameLoop()
  {
    if (initState >= 0) {
      return;
    }
    // Resets the screen size and reallocates both buffers every time the guard lets it through,
    // discarding any earlier buffer contents.
    screenWidth = 400;
    screenHeight = 240;
    keyStates = new byte[keyCount];
    keyBuffer = new byte[keyCount];
    long now = System.currentTimeMillis();
    // An existing Random is reseeded rather than replaced, so every holder of the reference sees
    // the new sequence.
    if (random == null) {
      random = new Random(now);
    } else {
      random.setSeed(now);
    }
    initState = 0;
    // Display.callSerially queues this object's run method on the event thread, so nothing is
    // scheduled if display is still null.
    if (display != null) {
      display.callSerially(this);
    }
  }

  
  /**
   * MIDP calls this when the canvas leaves the screen. It marks the game paused, records the sound
   * of channel 0 and releases the audio. Any failure while reading leaves interruptedSound at -1 rather than
   * throwing out of the callback.
   */
  public final void hideNotify()
  {
    hidden = true;
    interruptedSound = -1;
    try
    {
      if (GameAudioPlayer.isPlaying(0)) {
        interruptedSound = GameAudioPlayer.getSoundId(0);
      }
    }
    catch (Exception exception)
    {
      interruptedSound = -1;
    }
    // flush runs only on the first hide while paused is false, but release runs on
    // every hide.
    if (!paused)
    {
      paused = true;
      GameAudioPlayer.flush();
    }
    GameAudioPlayer.release();
  }

    /*
     * Runs a MIDP canvas game. The platform calls paint on each repaint, which latches key input,
     * measures frame time and hands control to update, while run reschedules itself through
     * Display.callSerially to pace frames and shuts the MIDlet down once initState turns negative. Key
     * events write keyBuffer, and paint copies it into keyStates so that isKeyHeld and isKeyPressed
     * see one stable snapshot per frame. Math helpers use 8 fractional bits and a circle of angleSteps
     * units backed by sineTable and a lazily built arcTable. Packed resource files with an offset
     * header are opened by openStream, positioned by seekEntry and read by readEntry, and may span
     * numbered part files.
     */


    /**
     * Restarts every frame clock at the current time after a pause, so the first frame's delta
     * does not include the hidden period, and drops keys that were held across it.
     */
    public final void showNotify() {
        hidden = false;
        GameAudioPlayer.resume();
        if (paused) {
            long now = System.currentTimeMillis();
            currentTime = now;
            previousTime = now;
            this.lastFrameTime = now;
            paused = false;
            this.updateFullScreen();
            if (!rendering) {
                this.repaint();
            }
            clearKeyStates();
        }

        if (screenId != -1) {
            resumePending = true;
            // When isLocked reports true, the Yes/No selection goes back to defaultSide.
            if (isLocked()) {
                activeSide = defaultSide;
            }
        }

    }


    public final void sizeChanged(int width, int height) {
    }


    /**
     * Forces full-screen mode and makes this canvas current again if another displayable has taken
     * over.
     */
    private void updateFullScreen() {
        this.setFullScreenMode(true);
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }

    }


    protected static final void requestExit() {
        initState = -1;
    }


    /**
     * One tick of the loop on the event thread: it asks for a repaint, sleeps away the rest of
     * frameDelay and queues itself again; the platform serves the repaint before it runs the
     * queued tick.
     */
    public final void run() {
        try {
            rendering = false;
            if (initState >= 0) {
                if (!paused) {
                    this.repaint();
                    long now = System.currentTimeMillis();
                    // If the clock went backwards, clamping keeps now - lastFrameTime from going
                    // negative, so the full frameDelay is slept.
                    this.lastFrameTime = Math.min(this.lastFrameTime, now);
                    if (sleepOverride >= 0) {
                        if (sleepOverride == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(sleepOverride);
                        }
                    } else {
                        // lastFrameTime was stamped after the previous sleep, so the difference is
                        // roughly the paint time; a 30 ms paint sleeps 53 ms, and anything over 82
                        // ms still sleeps 1 ms.
                        Thread.sleep(Math.max(1L, frameDelay - (now - this.lastFrameTime)));
                    }

                    this.lastFrameTime = System.currentTimeMillis();
                } else {
                    this.lastFrameTime = Math.min(this.lastFrameTime, System.currentTimeMillis());
                    Thread.sleep(1L);
                }

                // Queuing the next tick keeps the loop alive; reaching the code below means the
                // game is ending.
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            initState = -1;
        }

        keyStates = null;
        keyBuffer = null;
        strings = null;
        System.gc();
        midlet.notifyDestroyed();
    }


    /**
     * The rendering flag prevents a nested frame if paint is re-entered while update is still
     * running.
     */
    public final void paint(Graphics g) {
        currentGraphics = g;
        if (!paused && !rendering) {
            rendering = true;

            // Positive buffer values count the frames a key is held, negative ones mark a release.
            for (int key = 0; key < keyCount; key++) {
                // Example: a press sets the buffer to 1, this frame snapshots 1 (pressed) and the
                // buffer becomes 2; later frames snapshot 2, 3… (held); a release snapshots a
                // negative value (not held) and the buffer returns to 0.
                keyStates[key] = keyBuffer[key];
                if (keyBuffer[key] != 0) {
                    if (keyBuffer[key] < 0) {
                        keyBuffer[key] = 0;
                    } else if (keyBuffer[key] < 126) {
                        keyBuffer[key]++;
                        // keys from index 18 on are released automatically after one frame
                        if (key >= 18) {
                            keyBuffer[key] = (byte) (-keyBuffer[key]);
                        }
                    }
                }
            }

            if (keyBlockTime > 0) {
                if (keyBlockTime != Integer.MAX_VALUE) {
                    keyBlockTime -= frameDelta;
                }
                clearKeyStates();
            }

            // A negative delta happens when the system clock moves back; capping at 1000 keeps a
            // long stall from advancing the game by more than one second.
            if ((frameDelta = (int) ((currentTime = System.currentTimeMillis()) - previousTime)) < 0) {
                frameDelta = 0;
            }

            if (frameDelta > 1000) {
                frameDelta = 1000;
            }

            previousTime = currentTime;
            totalTime += frameDelta;
            paintFrameCount++;

            try {
                // update draws through the static graphics field; any exception from it ends the
                // loop on the next run tick.
                bufferGraphics = g;
                graphics = g;
                this.update();
            } catch (Exception e) {
                initState = -1;
            }

            rendering = false;
            currentGraphics = null;
        }

    }


    /**
     * Repeat events while a key is already held are ignored, because only an idle or released slot
     * starts a new press; a release not yet seen by paint is reset first, so a quick re-press
     * still counts as a fresh press.
     */
    protected final void keyPressed(int keyCode) {
        byte key = keyIndex(keyCode);
        if (keyBuffer != null) {
            if (keyBuffer[key] <= 0) {
                if (keyBuffer[key] < 0) {
                    keyBuffer[key] = 0;
                }

                if (keyBuffer[key] < 126) {
                    keyBuffer[key]++;
                }

            }
        }
    }


    /**
     * Negating keeps the hold count's magnitude, so paint can still see the release in that
     * frame's snapshot.
     */
    protected final void keyReleased(int keyCode) {
        byte key = keyIndex(keyCode);
        if (keyBuffer != null && keyBuffer[key] > 0) {
            keyBuffer[key] = (byte) (-keyBuffer[key]);
        }

    }


    /**
     * keyMap is checked before secondaryKeyMap; unknown codes, or a missing keyMap, fall to slot
     * 0.
     */
    private static byte keyIndex(int keyCode) {
        Integer code = new Integer(keyCode);
        if (keyMap == null) {
            return 0;
        } else {
            Integer index = (Integer) keyMap.get(code);
            if (index != null) {
                return index.byteValue();
            } else {
                index = (Integer) secondaryKeyMap.get(code);
                return index != null ? index.byteValue() : 0;
            }
        }
    }


    private static void clearKeyStates() {
        if (keyStates != null && keyBuffer != null) {
            for (int key = 0; key < keyCount; ++key) {
                keyStates[key] = keyBuffer[key] = 0;
            }
        }

    }


    /**
     * True from the first frame after a press for as long as the key stays down.
     */
    public static boolean isKeyHeld(int key) {
        return keyStates[key] > 0;
    }


    /**
     * True only in the first frame after a press, when the snapshot count is exactly 1.
     */
    public static boolean isKeyPressed(int key) {
        return keyStates[key] == 1;
    }


    /**
     * Rounds an 8-bit fixed-point value to an integer with half rounded up: 384 (1.5) gives 2, and
     * -384 gives -1 through the arithmetic shift.
     */
    static final int roundFixed(int value) {
        return value + 128 >> 8;
    }


    /**
     * When max exceeds min, the result lies in [min, max): for 3 and 7, value % 4 is 0..3, giving
     * 3..6; equal bounds return max without using the generator.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int value = random.nextInt();
            if (value < 0) {
                value = -value;
            }

            return min + value % (max - min);
        }

        return max;
    }


    /**
     * Integer division truncates, so degrees that are not a multiple of 45 lose their fraction.
     */
    private static int degreesToAngle(final int degrees) {
        return (degrees * angleSteps) / 360;
    }


    /**
     * Uses cos a = sin(angle90 - a); arguments past angle90 reach sin as negative angles.
     */
    static final int cos(final int angle) {
        return sin(angle90 - angle);
    }


    /**
     * sineTable must hold angle90 + 1 first-quadrant entries; the other quadrants are mirrored
     * onto it. The loaded table runs from 256 at 0 down to 0 at angle90, so sin(0) and
     * cos(angle90) are 256: the callers take angle 0 as level (placeBike, drawRotated) and
     * vectorLength divides y by cos.
     */
    static int sin(int angle) {
        if (angle < 0) {
            angle = -angle;
        }

        // Masking wraps into one turn, so 300 becomes 44.
        angle &= angle360 - 1;
        if (angle <= angle90) {
            return sineTable[angle];
        } else if (angle < angle180) {
            angle = angle180 - angle;
            return -sineTable[angle];
        } else if (angle <= angle270) {
            angle -= angle180;
            return -sineTable[angle];
        } else {
            // For 200 this branch looks up sineTable[56].
            angle = angle360 - angle;
            return sineTable[angle];
        }

    }


    /**
     * Cotangent in 8-bit fixed point; where sine is zero it returns Integer.MAX_VALUE, so searches
     * treat that angle as larger than any value. With sin(0) at 256 it rises from 0 at angle 0 to
     * that value at angle90, the order searchAngle's bisection assumes.
     */
    private static int cot(int angle) {
        int sine = sin(angle);
        if (sine == 0) {
            return Integer.MAX_VALUE;
        } else {
            int cosine = cos(angle);
            return (cosine << 8) / sine;
        }
    }


    /**
     * Bisection narrows [low, high] to adjacent angles: low moves up while value exceeds
     * cot(middle), otherwise high moves down; the final check returns high once value reaches
     * cot(high).
     */
    private static int searchAngle(int low, int high, int value) {
        while (low + 1 < high) {
            int middle = low + high >> 1;
            if (value > cot(middle)) {
                low = middle;
            } else {
                high = middle;
            }
        }

        if (value >= cot(high)) {
            return high;
        }

        return low;
    }


    /**
     * Two-argument angle lookup in angle units; arcTable is filled on the first call and reused
     * afterwards.
     */
    private static int arc(int x, int y) {
        if (arcTable == null) {
            arcTable = new int[arcSteps + 1];

            for (int index = 0; index < arcSteps + 1; ++index) {
                int steps = arcSteps;
                int ratio = index;
                int divisor = steps;
                // Since steps and index are never negative and divisor equals arcSteps, only the
                // first branch runs: index 0 stores 0, and any other index stores searchAngle(0,
                // angle90, index).
                arcTable[index] = steps > 0
                        ? (ratio > 0
                        ? searchAngle(0, angle90, ratio * arcSteps / divisor)
                        : (ratio == 0 ? 0 : searchAngle(angle270, angle360, ratio * arcSteps / divisor)))
                        : (divisor == 0
                        ? (ratio > 0 ? angle90 : (ratio == 0 ? 0 : angle270))
                        : (ratio > 0
                        ? searchAngle(angle90, angle180, ratio * arcSteps / divisor)
                        : (ratio == 0 ? angle180 : searchAngle(angle180, angle270, ratio * arcSteps / divisor))));
            }
        }

        // Points on the y axis are answered directly; the origin yields 0.
        if (x == 0) {
            if (y > 0) {
                return angle90;
            } else {
                return y == 0 ? 0 : angle270;
            }
        } else if (x > 0) {
            // Dividing the smaller coordinate by the larger keeps the index within 0..arcSteps: x
            // = 10, y = 5 reads arcTable[128], while x = 5, y = 10 gives angle90 - arcTable[128].
            // Coordinates must stay under Integer.MAX_VALUE / 256 so the product fits an int.
            if (y >= 0) {
                return x >= y ? arcTable[y * arcSteps / x] : angle90 - arcTable[x * arcSteps / y];
            } else {
                int negY = -y;
                return x >= negY ? angle360 - arcTable[negY * arcSteps / x] : angle270 + arcTable[x * arcSteps / negY];
            }
        } else {
            int negX = -x;
            if (y >= 0) {
                return negX >= y ? angle180 - arcTable[y * arcSteps / negX] : angle90 + arcTable[negX * arcSteps / y];
            } else {
                int negY = -y;
                return negX >= negY ? angle180 + arcTable[negY * arcSteps / negX] : angle270 - arcTable[negX * arcSteps / negY];
            }
        }

    }


    /**
     * Boxes are {left, top, right, bottom} with inclusive edges, so touching boxes count:
     * {0,0,10,10} and {10,5,20,15} intersect.
     */
    static final boolean intersects(int[] first, int[] second) {
        if (first[2] < second[0]) {
            return false;
        } else if (first[0] > second[2]) {
            return false;
        } else if (first[3] < second[1]) {
            return false;
        } else {
            return first[1] <= second[3];
        }
    }


    /**
     * Fixed-point division rounded to nearest: it divides twice the scaled value, adds one and
     * halves. For 3 and 2, 1536 / 2 + 1 = 769, and 769 >> 1 = 384, which is 1.5. The long math
     * avoids overflow from the shift, and a zero divisor throws ArithmeticException.
     */
    private static int divideFixed(int value, int divisor) {
        return (int) (((long) value << 8 << 1) / divisor + 1L) >> 1;
    }


    static final int abs(int value) {
        return Math.abs(value);
    }


    /**
     * Reopens only when no stream exists or the name differs; resourceType 1 makes createStream
     * read from the classpath.
     */
    private static void openResource(String name) {
        if (resourceStream == null || name == null || name.compareTo(resourceName) != 0) {
            resourceType = 1;
            openStream(name, 0, null, 0);
        }

    }


    /**
     * Reuses the open stream when both name and part match; the same name with another part closes
     * only the stream and keeps the header offsets, while a different name discards both.
     */
    private static InputStream openStream(String name, final int part, final byte[] bytes, final int itemId) {
        requestedName = name;
        resourceBytes = null;
        resourceBytesOffset = 0;
        if (resourceStream != null) {
            if (name != null && name.compareTo(resourceName) == 0) {
                if (resourcePart == part) {
                    return resourceStream;
                }

                closeStream();
            } else {
                resetResource();
            }
        }

        if (resourceStream == null) {
            try {
                // Later parts are separate files named name.part, for example data.2.
                if (part > 0) {
                    name = new StringBuffer().append(name).append(".").append(part).toString();
                }
                final InputStream inputStream = createStream(name);
                resourcePart = part;
                markSupported = inputStream.markSupported();
                if (part == 0) {
                    // header: 16-bit entry count followed by 32-bit little-endian entry offsets
                    resourceName = name;
                    // The size of part 0 is later used by seekEntry as the length of every part.
                    partSize = inputStream.available();
                    int count = (inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8);
                    entryCount = (short) count;
                    inputStream.available();
                    resourceOffsets = new int[count];

                    for (int i = 0; i < count; ++i) {
                        resourceOffsets[i] = (inputStream.read() & 0xff)
                                + ((inputStream.read() & 0xff) << 8)
                                + ((inputStream.read() & 0xff) << 16)
                                + ((inputStream.read() & 0xff) << 24);
                    }

                    // streamPos takes the first entry offset, which matches the stream position
                    // when the header of 2 + 4 * count bytes ends where entry 0 begins.
                    streamPos = resourceOffsets[0];
                } else {
                    streamPos = 0;
                }

                resourceStream = inputStream;
            } catch (Throwable e) {
            }
        }

        return resourceStream;
    }


    /**
     * resourceName and resourceOffsets are kept, so another part of the same file can be opened
     * afterwards.
     */
    private static void closeStream() {
        try {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Throwable e) {
                }

                resourceStream = null;
                dataStream = null;
            }
        } catch (Throwable e) {
        }

    }


    private static void resetResource() {
        closeStream();
        resourceName = null;
        resourceOffsets = null;
    }


    /**
     * The length is the next offset minus this offset minus the type byte, so resourceOffsets
     * needs an entry + 1 element marking the end.
     */
    private static int seekEntry(int entry) {
        int offset = resourceOffsets[entry];
        int length = resourceOffsets[entry + 1] - offset - 1;
        int part = 0;

        try {
            // Offsets from one part's size on fall into later parts: with parts of 1000 bytes,
            // offset 2500 becomes part 2 at offset 500.
            while (offset >= partSize) {
                offset -= partSize;
                part++;
            }

            InputStream stream = openStream(resourceName, part, null, 0);
            stream.available();
            // Streams can only skip forward, so a target behind the current position reopens the
            // part from its start.
            if (streamPos > offset) {
                closeStream();
                stream = openStream(resourceName, part, null, 0);
            }

            // skip may pass fewer bytes than asked (a buffered stream stops at its buffer's end).
            for (long left = offset - streamPos; left > 0; left -= stream.skip(left)) {
            }
            // An entry's first byte is its type; the data follows it.
            byte type = (byte) stream.read();
            entryType = type;
            entryFlag = false;
            if (type >= 127) {
                entryType -= 127;
                entryFlag = true;
            }

            // The position is now just past the type byte; the length is returned even if reading
            // failed.
            streamPos = offset + 1;
        } catch (Throwable e) {
        }

        return length;
    }


    /**
     * Reads the whole entry into a new array, moving on to the next part file whenever the current
     * one runs out first.
     */
    private static byte[] readEntry(final String path, final int entry, final boolean flag) {
        byte[] data = null;
        openResource(path);

        try {
            int size = seekEntry(entry);
            InputStream stream = resourceStream;
            stream.available();
            int pos = 0;
            data = new byte[size];

            while (size > 0) {
                // A read may return fewer bytes than asked; only the end of the part (-1) moves on
                // to the next part, and a missing part returns the partly filled array.
                int read = readSafely(stream, data, pos, size);
                if (read != -1) {
                    pos += read;
                    streamPos += read;
                    size -= read;
                    continue;
                }

                // the entry continues in the next part file
                stream = openStream(path, resourcePart + 1, null, 0);
                stream.available();
            }
        } catch (Throwable e) {
        }

        return data;
    }


    /**
     * Turns an IOException into -1, so callers treat it like end of stream.
     */
    private static int readSafely(InputStream stream, byte[] buffer, int offset, int size) {
        try {
            return stream.read(buffer, offset, size);
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Type 3 reads resourceBytes from resourceBytesOffset, type 1 reads a classpath resource
     * through this class, and any other type yields null.
     */
    private static InputStream createStream(final String path) {
        InputStream stream = null;
        if (resourceType == 3) {
            stream = new ByteArrayInputStream(resourceBytes, resourceBytesOffset, resourceBytes.length - resourceBytesOffset);
        } else if (resourceType == 1) {
            stream = GameCanvas.class.getResourceAsStream(path);
        }

        return stream;
    }


    private static void releaseResource() {
        resetResource();
        if (resourceType == 3) {
            resourceBytes = null;
        }
        System.gc();
    }


    private static byte[] loadEntry(int entry) {
        return readEntry(resourceName, entry, false);
    }


    /**
     * Reads from dataStream rather than resourceStream; streamPos advances even when the read
     * fails or returns -1.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = dataStream.read();
        } catch (Exception e) {
        }
        streamPos++;
        return value;
    }


    /**
     * Loops until length bytes are read and reports length even if an exception cut the read
     * short.
     */
    private static int readBytes(byte[] buffer, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = dataStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        streamPos += length;
        return length;
    }


    private static Object loadObject(int entry) {
        return readObject(new ByteArrayInputStream(loadEntry(entry)));
    }


    /**
     * Format: a count byte, then for each string a length byte followed by that many UTF-8 bytes,
     * so each string is at most 255 bytes; loading happens once, until run clears strings at exit.
     */
    private static void loadStrings(String path) {
        if (strings == null) {
            // dataStream and streamPos, which readByte and readBytes advance, are saved and restored
            // so that a read already in progress is not disturbed.
            InputStream previousStream = dataStream;
            int previousPos = streamPos;
            dataStream = createStream(path);
            int count = readByte();
            strings = new byte[count][];
            for (int i = 0; i < count; i++) {
                int length = readByte();
                strings[i] = new byte[length];
                readBytes(strings[i], 0, length);
            }
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = previousStream;
            streamPos = previousPos;
        }
    }


    /**
     * loadStrings must have run first; an index past the end, or bytes that fail to decode, give
     * an empty string.
     */
    static String getListString(int index) {
        if (index >= strings.length) {
            return "";
        }
        try {
            return new String(strings[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }


    static final int getCanvasWidth() {
        return screenWidth;
    }


    static final int getCanvasHeight() {
        return screenHeight;
    }


    static final int getDeviceWidth() {
        return SpriteFont.canvasWidth;
    }


    static final void collectGarbage() {
        System.gc();
    }


    /**
     * Packs the components as 0xRRGGBB; each must stay within 0..255, or its bits spill into the
     * neighbouring channel.
     */
    private static void setColor(Graphics g, int red, int green, int blue) {
        g.setColor(red << 16 | green << 8 | blue);
    }


    static final void setCurrentClip(int x, int y, int width, int height) {
        setClip(graphics, x, y, width, height);
    }


    // Drawing is rotated by 90 degrees: logical x runs along the screen's y axis.
    static final int getClipX(Graphics g) {
        return g.getClipY();
    }


    /**
     * Inverts the rotation: with SpriteFont.canvasWidth 240, a screen clip at x 200 with width 40 is
     * logical y 0.
     */
    static final int getClipY(Graphics g) {
        return SpriteFont.canvasWidth - g.getClipX() - g.getClipWidth();
    }


    static final int getClipWidth(Graphics g) {
        return g.getClipHeight();
    }


    static final int getClipHeight(Graphics g) {
        return g.getClipWidth();
    }


    /**
     * Logical (x 10, y 20, w 50, h 30) with width 240 becomes screen x 190, y 10, width 30, height
     * 50.
     */
    static final void clipRect(Graphics g, int x, int y, int width, int height) {
        g.clipRect(SpriteFont.canvasWidth - y - height, x, height, width);
    }


    static final void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(SpriteFont.canvasWidth - y - height, x, height, width);
    }


    static final boolean hasGraphics(Graphics g) {
        return g != null;
    }


    private static void drawCurrentLine(int x1, int y1, int x2, int y2) {
        drawLine(graphics, x1, y1, x2, y2);
    }


    /**
     * The extra -1 maps logical y 0 onto the last screen column, width - 1, because a line covers
     * single pixels rather than a span.
     */
    static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(SpriteFont.canvasWidth - y1 - 1, x1, SpriteFont.canvasWidth - y2 - 1, x2);
    }


    private static void fillCurrentRect(int x, int y, int width, int height) {
        fillRect(graphics, x, y, width, height);
    }


    static final void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(SpriteFont.canvasWidth - y - height, x, height, width);
    }


    static final void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(screenHeight - y - height, x, height, width);
    }


    /**
     * Angles are in degrees as for Graphics; the start is shifted by -90 to follow the rotated
     * axes.
     */
    static final void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(SpriteFont.canvasWidth - y - height, x, height, width, startAngle - 90, arcAngle);
    }


    static final void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(SpriteFont.canvasWidth - y - height, x, height, width, startAngle - 90, arcAngle);
    }


    /**
     * Text is drawn unrotated, directly in screen coordinates, and failures are ignored.
     */
    private static void drawString(String str, int x, int y, int anchor) {
        int textAnchor = anchor;
        // VCENTER is not allowed for text, BASELINE is used instead
        if ((anchor & 2) != 0) {
            // Clearing bit 2 and setting 64 turns HCENTER|VCENTER (3) into HCENTER|BASELINE (65).
            textAnchor = anchor & -3 | 64;
        }

        try {
            graphics.drawString(str, x, y, textAnchor);
        } catch (Exception e) {
        }

    }


    /**
     * The rotated path draws the full image through drawRegion with transform 0; exceptions are
     * swallowed, so a null image or a bad anchor draws nothing.
     */
    static final void drawImage(Graphics g, Image image, int x, int y, int anchor, boolean rotated) {
        try {
            if (rotated) {
                drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor, true);
            } else {
                g.drawImage(image, x, y, anchor);
            }
        } catch (Exception e) {
        }

    }

    /*
     * Draws onto a screen turned a quarter turn: image regions, triangles and RGB buffers are given in
     * logical coordinates, and each (x, y) is mapped to the device point (SpriteFont.canvasWidth - y,
     * x). RGB drawing runs from drawRgb through drawRgbFlipped and drawRgbTransformed, which fix the
     * transform and position, into drawRgbClipped. The same class decodes packed little-endian data:
     * readObject builds nested primitive arrays, and string tables are read, turned into String arrays
     * and looked up by 10-bit packed ids. It also keeps settings in one-record RMS stores, caches a
     * solid tint tile, and blends pixels by additive and multiply rules. All of this state is static.
     */


   /**
    * Draws a region of an image with logical anchor and transform values turned to match the
    * rotated device. The last argument is not read.
    */
   static final void drawImageRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int flags, boolean ignored) {
      // map the anchor flags onto the rotated screen
      int anchor = 0;
      // Logical LEFT (4) becomes TOP (16), RIGHT (8) becomes BOTTOM (32), TOP (16) becomes RIGHT
      // (8), BOTTOM (32) becomes LEFT (4), and the two centre flags swap.
      if ((flags & 4) != 0) {
         anchor = 16;
      }

      if ((flags & 8) != 0) {
         anchor |= 32;
      }

      if ((flags & 16) != 0) {
         anchor |= 8;
      }

      if ((flags & 32) != 0) {
         anchor |= 4;
      }

      if ((flags & 1) != 0) {
         anchor |= 2;
      }

      if ((flags & 2) != 0) {
         anchor |= 1;
      }

      // map the transform onto its rotated counterpart
      if (transform == 0) {
         // Each Sprite transform moves one quarter turn on: NONE becomes ROT90, ROT90 becomes
         // ROT180, ROT180 becomes ROT270, ROT270 becomes NONE, and MIRROR becomes MIRROR_ROT90.
         // Other values pass through unchanged.
         transform = 5;
      } else if (transform == 5) {
         transform = 3;
      } else if (transform == 3) {
         transform = 6;
      } else if (transform == 6) {
         transform = 0;
      } else if (transform == 2) {
         transform = 7;
      }

      // With canvasWidth 240, logical (10, 30) lands at device (210, 10).
      int drawX = SpriteFont.canvasWidth - y;
      int drawY = x;
      if (srcX < 0) {
         width += srcX;
         srcX = 0;
      }
      // The source rectangle is cut to the image. For a 50-pixel-wide image, srcX 40 with width 20
      // gives width 10, and srcX -5 with width 20 gives srcX 0 and width 15. If nothing is left,
      // nothing is drawn.
      if (srcX + width >= image.getWidth()) {
         width += image.getWidth() - (srcX + width);
      }
      if (srcY < 0) {
         height += srcY;
         srcY = 0;
      }
      if (srcY + height >= image.getHeight()) {
         height += image.getHeight() - (srcY + height);
      }
      if (height > 0 && width > 0) {
         // Any exception from drawRegion is swallowed, so a bad region draws nothing and does not
         // throw.
         try {
            graphics.drawRegion(image, srcX, srcY, width, height, transform, drawX, drawY, anchor);
         } catch (Exception e) {
         }

      }
   }


   /**
    * Maps each vertex the same way as drawImageRegion, so a triangle can be given in logical
    * coordinates.
    */
   static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
      g.fillTriangle(SpriteFont.canvasWidth - y1, x1, SpriteFont.canvasWidth - y2, x2, SpriteFont.canvasWidth - y3, x3);
   }


   static final Image createRgbImage(int[] rgb, int width, int height, boolean processAlpha) {
      return Image.createRGBImage(rgb, width, height, processAlpha);
   }


   /**
    * Ends in drawRgbTransformed with rotate set and a zero transform, so only the quarter turn is
    * applied.
    */
   static final void drawRgb(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
      drawRgbFlipped(g, rgb, offset, scanLength, x, y, width, height, processAlpha, true, 0);
   }


   static final void drawRgbFlipped(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean flag, int transform) {
      drawRgbTransformed(g, rgb, offset, scanLength, x, y, width, height, processAlpha, flag, transform, -1, true);
   }


   /**
    * Adjusts the transform and position for the rotated screen, transforms the pixels through
    * SpriteFont.transformPixels when the transform is not zero, and hands the result to drawRgbClipped.
    */
   static final void drawRgbTransformed(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean flag, int transform, int reserved, boolean rotate) {
      if (rotate) {
         // turn the image a quarter to fit the rotated screen
         int rotatedHeight = height;
         // Bit 4 of the transform swaps the axes. If it is already set, the turn clears it and
         // flips bits 2 and 1. Otherwise it is simply set. Either way, the buffer gains a quarter
         // turn.
         if ((transform & 4) != 0) {
            rotatedHeight = width;
            int cleared = transform & ~4;
            int flipped;
            if ((cleared & 2) != 0) {
               flipped = cleared & ~2;
            } else {
               flipped = cleared | 2;
            }

            if ((flipped & 1) != 0) {
               transform = flipped & ~1;
            } else {
               transform = flipped | 1;
            }
         } else {
            transform |= 4;
         }

         int oldX = x;
         // The device x is measured from the right edge, less the drawn height. For canvasWidth
         // 240, y 20 and height 30, x becomes 190, and the old x becomes y.
         x = SpriteFont.canvasWidth - y - rotatedHeight;
         y = oldX;
      }

      if (transform != 0) {
         int savedWidth = 0;
         // When the axes swap, width and height trade places before the pixels are transformed,
         // and scanLength follows the new width. Afterwards height is set to the old width.
         if ((transform & 4) != 0) {
            savedWidth = width;
            width = height;
            height = scanLength;
            scanLength = width;
         }

         rgb = SpriteFont.transformPixels(rgb, width, height, transform);
         if ((transform & 4) != 0) {
            height = savedWidth;
         }
      }

      // bufferGraphics is clipped against the fixed screen size. Any other target is clipped against
      // the right and bottom edges of its current clip.
      if (g == bufferGraphics) {
         drawRgbClipped(g, screenHeight, screenWidth, rgb, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
         return;
      }
      drawRgbClipped(g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), rgb, scanLength, offset % scanLength, offset / scanLength, x, y, width, height, processAlpha);
   }


   /**
    * Draws a buffer at an absolute position. When drawing to bufferGraphics, it first trims the
    * rectangle to 0..maxX and 0..maxY and moves the start offset to match.
    */
   private static void drawRgbClipped(Graphics g, int maxX, int maxY, int[] rgb, int scanLength, int offsetX, int offsetY, int x, int y, int width, int height, boolean processAlpha) {
      int translateX = g.getTranslateX();
      int translateY = g.getTranslateY();
      // The translation is removed so that drawX and drawY are absolute. It is put back at the
      // end, so the caller's translation is left as it was.
      g.translate(-translateX, -translateY);
      int drawX = x + translateX;
      int drawY = y + translateY;
      int offset = offsetX + offsetY * scanLength;
      if (g == bufferGraphics) {
         // A rectangle wholly outside the bounds returns before drawRGB is called, with the
         // translation put back.
         if (drawX >= maxX || drawX + width <= 0 || drawY >= maxY || drawY + height <= 0) {
            g.translate(translateX, translateY);
            return;
         }

         // With drawX -5 and width 20, the offset skips 5 pixels, width becomes 15 and drawX
         // becomes 0. A negative drawY skips whole rows of scanLength.
         if (drawX <= 0) {
            offset -= drawX;
            width += drawX;
            drawX = 0;
         }

         if (drawX + width >= maxX) {
            width = maxX - drawX;
         }

         if (drawY + height >= maxY) {
            height = maxY - drawY;
         }

         if (drawY <= 0) {
            offset -= drawY * scanLength;
            height += drawY;
            drawY = 0;
         }
      }

      g.drawRGB(rgb, offset, scanLength, drawX, drawY, width, height, processAlpha);
      g.translate(translateX, translateY);
   }


   /**
    * Reads from the static graphics, which must not be null.
    */
   static final int getDisplayColor(int color) {
      return graphics.getDisplayColor(color);
   }


   public static final Image createImage(int width, int height) {
      return Image.createImage(width, height);
   }


   public static final Graphics getGraphics(Image image) {
      return image.getGraphics();
   }


   public static final void getRgb(Image image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
      image.getRGB(rgb, offset, scanLength, x, y, width, height);
   }


   /**
    * Little-endian: the bytes 0x34 and 0x12 give 0x1234.
    */
   static short readShort(byte[] data, int index) {
      return (short)(data[index++] & 255 | (data[index] & 255) << 8);
   }


   /**
    * Decodes one array from a stream. A header byte gives the element size in bits 4 and up, a
    * wide count flag in bit 3 and the kind in bits 0 to 2. Kinds 0 to 2 are byte, short and int
    * arrays. Higher kinds hold nested arrays, which are decoded by recursion.
    */
   private static Object readObject(InputStream in) {
      Object result = null;

      try {
         // header: element size in the high bits, wide count flag in bit 3, kind in the low bits
         int header = readUnsignedByte(in);
         // For example, header 0x1A gives element size 1, a 16-bit count and kind 2. That is an
         // int array filled from 16-bit values.
         int elementSize = header >> 4;
         int kind = header & 7;
         int count;
         if ((header & 8) != 0) {
            count = readUnsignedShort(in);
         } else {
            count = readUnsignedByte(in);
         }

         switch(kind) {
         case 0:
            byte[] bytes = new byte[count];

            for(int i = 0; i < count; ++i) {
               bytes[i] = (byte)readUnsignedByte(in);
            }

            result = bytes;
            break;
         case 1:
            short[] shorts = new short[count];
            // With element size 0, each value is one byte, sign-extended through the byte cast, so
            // 0xFF is read as -1.
            if (elementSize == 0) {
               for(int i = 0; i < count; ++i) {
                  shorts[i] = (byte)readUnsignedByte(in);
               }
            } else {
               for(int i = 0; i < count; ++i) {
                  shorts[i] = (short)readUnsignedShort(in);
               }
            }

            result = shorts;
            break;
         case 2:
            int[] ints = new int[count];
            if (elementSize == 0) {
               for(int i = 0; i < count; ++i) {
                  ints[i] = (byte)readUnsignedByte(in);
               }
            } else if (elementSize == 1) {
               for(int i = 0; i < count; ++i) {
                  ints[i] = (short)readUnsignedShort(in);
               }
            } else {
               for(int i = 0; i < count; ++i) {
                  ints[i] = readInt(in);
               }
            }

            result = ints;
            break;
         default:
            Object[] array;
            // kind & 3 picks the element type: 0 is byte, 1 is short, and 2 or 3 is int. Element
            // size 2 makes an array of one-dimensional arrays; any other size makes an array of
            // two-dimensional arrays.
            switch(kind & 3) {
            case 0:
               if (elementSize == 2) {
                  array = new byte[count][];
               } else {
                  array = new byte[count][][];
               }
               break;
            case 1:
               if (elementSize == 2) {
                  array = new short[count][];
               } else {
                  array = new short[count][][];
               }
               break;
            default:
               if (elementSize == 2) {
                  array = new int[count][];
               } else {
                  array = new int[count][][];
               }
            }

            for(int i = 0; i < count; ++i) {
               array[i] = readObject(in);
            }

            result = array;
         }
      } catch (Exception e) {
      }

      // Null when an exception is thrown before the result is assigned. A failure inside a nested
      // read leaves null in that slot.
      return result;
   }


   private static int readUnsignedByte(InputStream in) throws IOException {
      int value;
      // At end of stream, read returns -1, which is passed back uncounted. Callers mask it with &
      // 255 or cast it.
      if ((value = in.read()) >= 0) {
         ++bytesRead;
      }

      return value;
   }


   private static int readUnsignedShort(InputStream in) throws IOException {
      return readUnsignedByte(in) & 255 | (readUnsignedByte(in) & 255) << 8;
   }


   private static int readInt(InputStream in) throws IOException {
      return readUnsignedByte(in) & 255 | (readUnsignedByte(in) & 255) << 8 | (readUnsignedByte(in) & 255) << 16 | (readUnsignedByte(in) & 255) << 24;
   }


   /**
    * Fills buffer from position 0, so the offset argument is not used. It always returns length,
    * and any exception just ends the loop.
    */
   private static int readFully(InputStream in, byte[] buffer, int offset, int length) {
      int position = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int read = in.read(buffer, position, remaining);
            remaining -= read;
            position += read;
         }
      } catch (Exception e) {
      }

      bytesRead += length;
      return length;
   }


   /**
    * Frees whatever this id held before, allocates the 32 slots on first use, and reads the table
    * from the bytes that loadEntry returns for tableId. It then turns the table into
    * Strings before releaseResource is called.
    */
   private static void loadStringTable(String name, int tableId) {
      releaseTable(tableId);
      if (tableIndex == null) {
         tableIndex = new int[32];

         for(int i = 0; i < 32; ++i) {
            tableIndex[i] = -1;
         }

         tableBytes = new byte[32][];
         tableOffsets = new int[32][];
         tableSizes = new int[32];
         stringTables = new String[32][];
      }

      openResource(name);
      int table = readStringTable(new ByteArrayInputStream(loadEntry(tableId)));
      // The slot comes from the data's first byte, not from tableId, so two ids can share a slot.
      tableIndex[tableId] = table;
      finishTable(tableIndex[tableId]);
      releaseResource();
   }


   /**
    * Reads a slot byte, an entry count, end offsets for each entry and then the packed text. It
    * returns the slot, or 0 if the slot byte cannot be read.
    */
   private static int readStringTable(InputStream in) {
      int table = 0;

      try {
         table = readUnsignedByte(in);
         tableSizes[table] = readInt(in);
         // The count is capped at 1024 because a string id keeps only 10 bits for the entry.
         if (tableSizes[table] > 1024) {
            tableSizes[table] = 1024;
         }

         // Slot 0 of the offsets stays 0, so entry i covers offsets[i] up to offsets[i + 1].
         tableOffsets[table] = new int[tableSizes[table] + 1];

         for(int i = 1; i < tableSizes[table] + 1; ++i) {
            tableOffsets[table][i] = readInt(in);
         }

         // With count 2 and end offsets 3 and 7, entry 0 is bytes 0 to 2, entry 1 is bytes 3 to 6,
         // and 7 bytes are read.
         tableBytes[table] = new byte[tableOffsets[table][tableSizes[table]]];
         readFully(in, tableBytes[table], 0, tableBytes[table].length);
      } catch (Exception e) {
      }

      return table;
   }


   // the id holds the table in the bits above 10 and the entry in the low 10 bits
   private static String lookupString(int id) {
      // Id 2053 is 2 * 1024 + 5, which is table 2, entry 5.
      int table = id >> 10;
      int entry = id & 1023;
      if (stringTables != null && stringTables[table] != null) {
         return stringTables[table][entry];
      } else {
         try {
            int length;
            // An empty entry gives null rather than an empty String. A decoding failure also gives
            // null.
            if ((length = tableOffsets[table][entry + 1] - tableOffsets[table][entry]) == 0) {
               return null;
            } else {
               return new String(tableBytes[table], tableOffsets[table][entry], length, encoding);
            }
         } catch (Exception e) {
            return null;
         }
      }
   }


   /**
    * Decodes every entry once, keeps the Strings, then drops the raw bytes and offsets and asks
    * for garbage collection. A table with no entries is left as it is.
    */
   private static void finishTable(int table) {
      if (tableSizes[table] != 0) {
         String[] strings = new String[tableSizes[table]];

         for(int i = 0; i < tableSizes[table]; ++i) {
            // stringTables[table] is still null during this loop, so lookupString decodes from the
            // bytes. The array must be stored only after the loop.
            strings[i] = lookupString(i + (table << 10));
         }

         stringTables[table] = strings;
         tableOffsets[table] = null;
         tableBytes[table] = null;
         System.gc();
      }
   }


   /**
    * Does nothing if no table was ever loaded or the id holds none. Otherwise it empties the slot
    * and marks the id as free.
    */
   private static void releaseTable(int tableId) {
      if (tableIndex != null) {
         int table;
         if ((table = tableIndex[tableId]) == -1) {
            return;
         }

         if (stringTables[table] != null) {
            for(int i = 0; i < tableSizes[table]; ++i) {
               stringTables[table][i] = null;
            }

            stringTables[table] = null;
         }

         tableOffsets[table] = null;
         tableBytes[table] = null;
         tableSizes[table] = 0;
         tableIndex[tableId] = -1;
      }

   }


   /**
    * Adds thousands separators to values of 1000 or more; smaller and negative values are returned
    * as they are. The separator is chosen by locale, which is fixed at 0 here, so the separator is
    * a comma.
    */
   static String formatNumber(int value, int mode) {
      String space = " ";
      int locale = 0;
      if (value < 1000) {
         return "" + value;
      }

      String separator = "";
      switch(locale) {
      case 0:
      case 7:
      case 8:
      case 9:
         separator = ",";
         break;
      case 1:
      case 3:
      case 5:
         separator = ".";
         break;
      case 2:
      case 4:
      case 6:
      case 10:
         if (value >= 10000) {
            separator = space;
         }
         break;
      case 11:
      case 14:
         if (value >= 10000) {
            separator = ".";
         }
         break;
      case 12:
      case 13:
         separator = space;
         break;
      default:
         return "" + value;
      }

      String text = "";
      // For 1234567: group 567 and rest 1234 give "567", then ",567", then "234,567". After that
      // group is 1 and rest is 0, which gives "1,234,567".
      int group = value % 1000 < 0 ? -(value % 1000) : value % 1000;
      int rest = value / 1000;

      while(group != 0 || rest != 0) {
         if (group < 10) {
            text = "00" + (group < 0 ? -group : group) + text;
         } else if (group < 100) {
            text = "0" + (group < 0 ? -group : group) + text;
         } else {
            text = "" + (group < 0 ? -group : group) + text;
         }

         group = rest % 1000;
         rest /= 1000;
         // A group that is not the last one gets leading zeros above, so 1000 becomes "1,000". The
         // top group is prefixed without padding and then set to 0, which ends the loop.
         if (rest != 0) {
            text = separator + text;
         } else if (group != 0) {
            text = group + separator + text;
            group = 0;
         }
      }

      return text;
   }


   /**
    * Ids of 32 or more are never loaded and return false rather than indexing past the array.
    */
   private static boolean isTableLoaded(int tableId) {
      if (tableIndex == null) {
         return false;
      } else if (tableId >= 32) {
         return false;
      } else {
         return tableIndex[tableId] >= 0;
      }
   }


   private static void closeStore() {
      if (recordStore == null) {
         return;
      } else {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreException e) {
         }

         recordStore = null;
      }
   }


   private static void openStore(String name) throws RecordStoreException {
      recordStore = RecordStore.openRecordStore(name, true);
   }


   /**
    * Opens or creates the named store and returns record 1. It gives null when the store is empty
    * or a store error occurs.
    */
   private static byte[] loadRecord(String name) {
      byte[] data = null;

      try {
         openStore(name);
         if (recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
         }
      } catch (RecordStoreException e) {
         data = null;
      }

      closeStore();
      return data;
   }


   /**
    * Overwrites record 1 if the store has any record and adds the data otherwise. Store errors are
    * ignored, and the store is always closed.
    */
   private static void saveRecord(String name, byte[] data) {
      int length = data.length;

      try {
         openStore(name);
         if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, 0, length);
         } else {
            recordStore.addRecord(data, 0, length);
         }
      } catch (RecordStoreException e) {
      }

      closeStore();
   }


   /**
    * Keeps a 100x100 image of one colour for fillTiled. It is rebuilt only when the colour changes
    * or no image exists yet, so the first call with colour 0 still builds it.
    */
   public static void setTint(int color) {
      if (color != tintKey || tintImage == null) {
         tintKey = color;
         // If SpriteFont.pixelBuffer is used, it must hold at least 10000 ints.
         if ((tintBuffer = SpriteFont.pixelBuffer) == null) {
            tintBuffer = new int[10000];
         }

         // fill a 100x100 tile with the colour
         int i = 10000;
         while(i > 0) {
            --i;
            tintBuffer[i] = color;
         }

         tintImage = createRgbImage(tintBuffer, 100, 100, true);
      }
   }


   /**
    * Fills a logical rectangle by cutting it to the current clip and tiling tintImage across it.
    * setTint must have been called first. The clip is set to the cut area and restored afterwards.
    */
   public static void fillTiled(Graphics g, int x, int y, int width, int height) {
      // x runs along the device's y axis on the rotated screen
      int clipStartX = g.getClipY();
      int clipStartY = getClipY(g);
      int clipHeight = g.getClipHeight();
      int clipWidth = g.getClipWidth();
      int startX = x > clipStartX ? x : clipStartX;
      int startY = y > clipStartY ? y : clipStartY;
      // The cut span is the nearer far edge minus the start. If either span is zero or less,
      // nothing is drawn and the clip is left untouched.
      int spanX = (x + width < clipStartX + clipHeight ? x + width : clipStartX + clipHeight) - startX;
      int spanY = (y + height < clipStartY + clipWidth ? y + height : clipStartY + clipWidth) - startY;
      if (spanX > 0 && spanY > 0) {
         setClip(g, startX, startY, spanX, spanY);
         // The tiles are placed in device coordinates: the logical y span is measured back from
         // canvasWidth, and the logical x becomes device y.
         int tileStartX = SpriteFont.canvasWidth - startY - spanY;
         int tileStartY = startX;
         int tileEndX = spanY + tileStartX;
         int tileEndY = spanX + tileStartY;

         // Tiles step by 100, the tile size. Anchor 20 is TOP | LEFT, and the clip trims the last
         // tile, so a 250-pixel span draws three tiles.
         for(int tileX = tileStartX; tileX < tileEndX; tileX += 100) {
            for(int tileY = tileStartY; tileY < tileEndY; tileY += 100) {
               drawImage(g, tintImage, tileX, tileY, 20, false);
            }
         }

         setClip(g, clipStartX, clipStartY, clipHeight, clipWidth);
      }
   }


   /**
    * Splits the ARGB value, so 0x80FF0000 gives alpha 128 and colour 0xFF0000. It passes the four
    * edges, corner to corner, to drawGradientLine. The top edge starts at x + 1.
    */
   static void drawFrame(Graphics g, int x, int y, int width, int height, int argb) {
      int alpha = argb >>> 24;
      int color = argb & 16777215;
      drawGradientLine(g, x + 1, y, x + width, y, color, alpha, alpha);
      drawGradientLine(g, x, y, x, y + height, color, alpha, alpha);
      drawGradientLine(g, x + width, y + height, x + width, y, color, alpha, alpha);
      drawGradientLine(g, x + width + 1, y + height, x, y + height, color, alpha, alpha);
   }


   /**
    * Adds src pixels onto dst channel by channel, capping each channel at its maximum, and stamps
    * the given alpha on each result. dst is written in order from index 0, while src is read from
    * rows srcStride apart, moving columnStep per pixel.
    */
   private static final void blendAdd(int[] src, int srcRow, int srcOffset, int srcStride, int[] dst, int rowStart, int rowStep, int rowEnd, int columns, int columnStep, int alpha) {
      int dstIndex = 0;
      int alphaBits = (alpha & 255) << 24;

      // Rows stop only on exact equality, so rowStep must reach rowEnd exactly.
      for(int row = rowStart; row != rowEnd; row += rowStep) {
         int srcIndex = srcRow + srcOffset;

         // Runs columns + 1 times per row, so columns is the last column index, not a count.
         for(int column = columns; column >= 0; --column) {
            int srcPixel = src[srcIndex];
            int dstPixel = dst[dstIndex];
            // The channels are added while still in place and capped against their mask. Red 0xC0
            // plus 0x60 gives 0x120, which is capped to 0xFF.
            int red = (srcPixel & 16711680) + (dstPixel & 16711680);
            if (red > 16711680) {
               red = 16711680;
            }

            int green = (srcPixel & 65280) + (dstPixel & 65280);
            if (green > 65280) {
               green = 65280;
            }

            int blue = (srcPixel & 255) + (dstPixel & 255);
            if (blue > 255) {
               blue = 255;
            }

            dst[dstIndex] = alphaBits | red | green | blue;
            srcIndex += columnStep;
            ++dstIndex;
         }

         srcRow += srcStride;
      }

   }


   /**
    * Adds src * dst / 64 to each dst channel, capped at 255, with the same traversal and alpha
    * stamping as blendAdd.
    */
   private static final void blendMultiply(int[] src, int srcRow, int srcOffset, int srcStride, int[] dst, int rowStart, int rowStep, int rowEnd, int columns, int columnStep, int alpha) {
      int dstIndex = 0;
      int alphaBits = (alpha & 255) << 24;

      for(int row = rowStart; row != rowEnd; row += rowStep) {
         int srcIndex = srcRow + srcOffset;

         for(int column = columns; column >= 0; --column) {
            int srcPixel = src[srcIndex];
            int dstPixel = dst[dstIndex];
            int srcRed = srcPixel >> 16 & 255;
            int srcGreen = srcPixel >> 8 & 255;
            int srcBlue = srcPixel & 255;
            int dstRed = dstPixel >> 16 & 255;
            int dstGreen = dstPixel >> 8 & 255;
            int dstBlue = dstPixel & 255;
            int red;
            // With src 64 and dst 100, the result is 100 + 100 = 200. With src 0, dst is left
            // unchanged. With src 128 and dst 100, the result is 300, which is capped to 255.
            if ((red = (srcRed * dstRed >> 6) + dstRed) > 255) {
               red = 255;
            }

            int green;
            if ((green = (srcGreen * dstGreen >> 6) + dstGreen) > 255) {
               green = 255;
            }

            int blue;
            if ((blue = (srcBlue * dstBlue >> 6) + dstBlue) > 255) {
               blue = 255;
            }

            dst[dstIndex] = alphaBits | red << 16 | green << 8 | blue;
            srcIndex += columnStep;
            ++dstIndex;
         }

         srcRow += srcStride;
      }

   }

    /*
     * Software blitting and drawing helpers for an LCDUI canvas. blitImage crops a source image
     * against the current clip and copies its visible rows into place. It then walks a second pixel
     * buffer in a flipped or transposed order chosen by transform bits and blends it into the source
     * through blendAdd, blendMultiply or blendPixels. fillGradient paints a linear colour ramp as
     * one-pixel lines, and drawGradientLine draws an anti-aliased line whose alpha fades, both
     * stepping in 16.16 fixed point. blitImage leaves the size and alpha use of its last result in
     * static fields.
     */


	/**
	 * Returns buf unchanged when the cropped area is empty; otherwise it blends into src and
	 * returns src. So src must hold at least tw*th ints, and buf must be indexable with the row
	 * stride used below. Each blend bit (32, 64, 128) runs its own full pass over the same
	 * traversal, so several set bits apply add, then multiply, then overlay.
	 */
	static final int[] blitImage(Graphics g, int[] buf, int[] src,
	                             int x1, int y1, int w, int h,
	                             int transform, int blendMode, int alpha, int alphaMode, boolean dither) {
		int ox = 0, oy = 0;
		int tw = w, th = h;
		int clipY = g.getClipY();
		int clipStartY = getClipY(g);
		int clipHeight = g.getClipHeight();
		int clipWidth = g.getClipWidth();
		// clip x mirrored across the view width
		int clipX = SpriteFont.canvasWidth - clipStartY - clipWidth;
		// Bit 4 transposes; the dimensions swap here so the crop below works in on-screen width
		// and height.
		if ((transform & 4) != 0) {
			tw = th;
			th = w;
		}
		int vw = tw, vh = th;
		// CROP
		if (y1 + vh > clipHeight + clipY)
			vh = clipHeight + clipY - y1;
		if (x1 + vw > clipWidth + clipX)
			vw = clipWidth + clipX - x1;
		if (x1 < clipX) {
			ox = clipX - x1;
			vw -= ox;
			x1 += ox;
		}
		if (y1 < clipY) {
			oy = clipY - y1;
			vh -= oy;
			y1 += oy;
		}
		// A fully clipped or non-positive size returns before src is touched. The row spread after
		// this runs bottom-up because no row's destination index is below its source. Example: vw
		// 2, tw 4, ox 1 moves row 1 from 2 to 5 before row 0 goes from 0 to 1; top-down, row 0
		// would overwrite index 2 first.
		if (tw <= 0 || vw <= 0 || th <= 0 || vh <= 0)
			return buf;
		if (dither) {
		}
		// spread the packed visible rows out to their place in the full-size image
		if (vw != tw || vh != th)
			for (int y = vh - 1; y >= 0; --y)
				System.arraycopy(src, y * vw, src, ox + (y + oy) * tw, vw);
		// Transposed walk: buf is read with stride th, which here equals the original w, so each
		// output row runs down one buf column. The walk goes from the last row with colStep -th,
		// or from row 0 with +th when bit 2 is set. Bit 1 reverses which column comes first.
		if ((transform & 4) != 0) {
			int rowStart = 0, rowEnd = th, rowStep = 1;
			if ((transform & 1) != 0) {
				rowStart = th - 1;
				rowEnd = -1;
				rowStep = -1;
			}
			int lastCol = tw - 1;
			int colStep = -th;
			int colStart = (tw - 1) * th;
			if ((transform & 2) != 0) {
				colStep = th;
				colStart = 0;
			}
			int rowStride = rowStep;
			int rowOffset = rowStart;
			if ((blendMode & (1 << 5)) != 0)
				blendAdd(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha);
			if ((blendMode & (1 << 6)) != 0)
				blendMultiply(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha);
			if ((blendMode & (1 << 7)) != 0)
				blendPixels(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha, alphaMode);
		} else {
			// Untransposed walk: buf rows have stride w. Bit 2 walks the rows bottom-up and bit 1
			// walks each row right to left.
			int rowStart = 0, rowEnd = th, rowStep = 1;
			if ((transform & 2) != 0) {
				rowStart = th - 1;
				rowEnd = -1;
				rowStep = -1;
			}
			int lastCol = tw - 1;
			int colStep = 1;
			int colStart = 0;
			if ((transform & 1) != 0) {
				colStep = -1;
				colStart = tw - 1;
			}
			int rowStride = rowStep * w;
			int rowOffset = rowStart * w;
			if ((blendMode & (1 << 5)) != 0)
				blendAdd(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha);
			if ((blendMode & (1 << 6)) != 0)
				blendMultiply(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha);
			if ((blendMode & (1 << 7)) != 0)
				blendPixels(buf, rowOffset, colStart, rowStride, src, rowStart, rowStep, rowEnd, lastCol, colStep, alpha, alphaMode);
		}
		// An early return leaves these from the previous visible blit.
		lastWidth = tw;
		lastHeight = th;
		alphaUsed = alpha < 255;
		return src;
	}


	// overlay blend; alphaMode picks which of the two images is the base layer
	private static final void blendPixels(int[] src, int srcRow, int srcOffset, int srcStride, int[] dst, int rowStart, int rowStep, int rowEnd, int columns, int columnStep, int alpha, int alphaMode) {
		int dstIndex = 0;
		// Mode 0 takes the src pixel as base, since its channel picks the branch; any other mode
		// takes the dst pixel.
		if (alphaMode == 0) {
			for (int row = rowStart; row != rowEnd; row += rowStep) {
				int srcIndex = srcRow + srcOffset;
				for (int column = columns; column >= 0; --column, srcIndex += columnStep, ++dstIndex) {
					int layer = dst[dstIndex], base = src[srcIndex];
					int r1 = (layer >> 16) & 0xFF, g1 = (layer >> 8) & 0xFF, b1 = layer & 0xFF, r2 = (base >> 16) & 0xFF, g2 = (base >> 8) & 0xFF, b2 = base & 0xFF;
					r1 = r2 < 0x80 ? (r2 * r1) >> 7 : 0xFF - (((0xFF - r2) * (0xFF - r1)) >> 7);
					g1 = g2 < 0x80 ? (g2 * g1) >> 7 : 0xFF - (((0xFF - g2) * (0xFF - g1)) >> 7);
					b1 = b2 < 0x80 ? (b2 * b1) >> 7 : 0xFF - (((0xFF - b2) * (0xFF - b1)) >> 7);
					dst[dstIndex] = (alpha << 24) | (r1 << 16) | (g1 << 8) | b1;
				}
				srcRow += srcStride;
			}
			return;
		}
		for (int row = rowStart; row != rowEnd; row += rowStep) {
			int srcIndex = srcRow + srcOffset;
			for (int column = columns; column >= 0; --column, srcIndex += columnStep, ++dstIndex) {
				int layer = src[srcIndex], base = dst[dstIndex];
				int r1 = (layer >> 16) & 0xFF, g1 = (layer >> 8) & 0xFF, b1 = layer & 0xFF, r2 = (base >> 16) & 0xFF, g2 = (base >> 8) & 0xFF, b2 = base & 0xFF;
				r1 = r2 < 0x80 ? (r2 * r1) >> 7 : 0xFF - (((0xFF - r2) * (0xFF - r1)) >> 7);
				g1 = g2 < 0x80 ? (g2 * g1) >> 7 : 0xFF - (((0xFF - g2) * (0xFF - g1)) >> 7);
				b1 = b2 < 0x80 ? (b2 * b1) >> 7 : 0xFF - (((0xFF - b2) * (0xFF - b1)) >> 7);
				dst[dstIndex] = (alpha << 24) | (r1 << 16) | (g1 << 8) | b1;
			}
			srcRow += srcStride;
		}
	}


	/**
	 * Channels step by (difference << 16) / span, starting at c1 where drawing begins: right for
	 * LEFT, left for RIGHT, bottom for TOP, top for BOTTOM. Any other direction draws nothing.
	 * Example: red 0 to 255 over w 256 gives span 255, step 65536, one level per column. A w of 1
	 * for LEFT or RIGHT, or an h of 1 for TOP or BOTTOM, makes the span zero and the division
	 * throws ArithmeticException.
	 */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int c1, int c2, int direction) {
		int r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
		int r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
		int dr = r2 - r1, dg = g2 - g1, db = b2 - b1, x2 = x + w - 1, y2 = y + h - 1, dx = 0, dy = 0;
		r1 <<= 16;
		g1 <<= 16;
		b1 <<= 16;
		if (direction == Graphics.LEFT) {
			dx = x2 - x;
			dr = (dr << 16) / dx;
			dg = (dg << 16) / dx;
			db = (db << 16) / dx;
			for (int x3 = x2; x3 >= x; --x3) {
				setColor(g, r1 >> 16, g1 >> 16, b1 >> 16);
				drawLine(g, x3, y, x3, y2);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		} else if (direction == Graphics.RIGHT) {
			dx = x2 - x;
			dr = (dr << 16) / dx;
			dg = (dg << 16) / dx;
			db = (db << 16) / dx;
			for (int x3 = x; x3 <= x2; ++x3) {
				setColor(g, r1 >> 16, g1 >> 16, b1 >> 16);
				drawLine(g, x3, y, x3, y2);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		} else if (direction == Graphics.TOP) {
			dy = y2 - y;
			dr = (dr << 16) / dy;
			dg = (dg << 16) / dy;
			db = (db << 16) / dy;
			for (int y3 = y2; y3 >= y; --y3) {
				setColor(g, r1 >> 16, g1 >> 16, b1 >> 16);
				drawLine(g, x, y3, x2, y3);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		} else if (direction == Graphics.BOTTOM) {
			dy = y2 - y;
			dr = (dr << 16) / dy;
			dg = (dg << 16) / dy;
			db = (db << 16) / dy;
			for (int y3 = y; y3 <= y2; ++y3) {
				setColor(g, r1 >> 16, g1 >> 16, b1 >> 16);
				drawLine(g, x, y3, x2, y3);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		}
	}


	// anti-aliased line whose alpha fades from start to end
	private static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int color, int start, int end) {
		int w = x2 - x1;
		int h = y2 - y1;
		int swap;
		if ((w < 0 ? -w : w) > (h < 0 ? -h : h)) {
			if (x2 < x1) {
				swap = x1;
				x1 = x2;
				x2 = swap;
				swap = y1;
				y1 = y2;
				y2 = swap;
				swap = start;
				start = end;
				end = swap;
			}
			int dx = x2 - x1, dy = y2 - y1, slope = 0, alphaStep = 0;
			if (dx != 0) {
				slope = (dy << 16) / dx;
				alphaStep = ((end - start) << 16) / dx;
			}
			int[] buf = SpriteFont.pixelsOrShared(null);
			int from = x1 > g.getClipX() ? x1 : g.getClipX();
			int to = x2 < g.getClipX() + g.getClipWidth() ? x2 : g.getClipX() + g.getClipWidth();
			int skipped = from - x1;
			// The extra slope puts the minor position one step ahead of x1's own.
			int y = (y1 << 16) + slope + slope * skipped;
			int alpha = (start << 16) + alphaStep * skipped;
			int clipBottom = g.getClipY() + g.getClipHeight();
			int clipTop = g.getClipY();
			boolean drawn = false;
			for (int x = from; x < to; ++x) {
				int row;
				if ((row = y >> 16) >= clipTop && row < clipBottom) {
					drawn = true;
					int frac = y & 0xFFFF;
					// Coverage splits between row and row+1 by the fraction, is multiplied by the
					// 16.16 alpha, and only the top byte is kept. Example: frac 0x4000 with start
					// 255 gives alphas 190 and 63.
					buf[0] = ((0xFFFF - frac) >> 8) * alpha & ~0xFFFFFF | color;
					buf[1] = (frac >> 8) * alpha & ~0xFFFFFF | color;
					drawRgb(g, buf, 0, 1, x, row, 1, 2, true);
					y += slope;
					alpha += alphaStep;
					continue;
				}
				y += slope;
				alpha += alphaStep;
				// The minor coordinate only moves one way, so after a drawn pixel, the first one
				// outside the clip means no later one can return; the loop stops.
				if (drawn) break;
			}
		} else {
			if (y2 < y1) {
				swap = x1;
				x1 = x2;
				x2 = swap;
				swap = y1;
				y1 = y2;
				y2 = swap;
				swap = start;
				start = end;
				end = swap;
			}
			int dx = x2 - x1, dy = y2 - y1, slope = 0, alphaStep = 0;
			if (dy != 0) {
				slope = (dx << 16) / dy;
				alphaStep = ((end - start) << 16) / dy;
			}
			// This branch uses SpriteFont.pixelBuffer directly; the pair splits across col and col+1, hence
			// the 2 by 1 shape passed to drawRgb.
			int[] buf = SpriteFont.pixelBuffer;
			int from = y1 > g.getClipY() ? y1 : g.getClipY();
			int to = y2 < g.getClipY() + g.getClipHeight() ? y2 : g.getClipY() + g.getClipHeight();
			int skipped = from - y1;
			int x = (x1 << 16) + slope + slope * skipped;
			int alpha = (start << 16) + alphaStep * skipped;
			int clipRight = g.getClipX() + g.getClipWidth();
			int clipLeft = g.getClipX();
			boolean drawn = false;
			for (int y = from; y < to; ++y) {
				int col;
				if ((col = x >> 16) >= clipLeft && col < clipRight) {
					drawn = true;
					int frac = x & 0xFFFF;
					buf[0] = ((0xFFFF - frac) >> 8) * alpha & ~0xFFFFFF | color;
					buf[1] = (frac >> 8) * alpha & ~0xFFFFFF | color;
					drawRgb(g, buf, 0, 2, col, y, 2, 1, true);
					x += slope;
					alpha += alphaStep;
					continue;
				}
				x += slope;
				alpha += alphaStep;
				if (drawn) break;
			}
		}
	}

    /*
     * Renders images through a set of per-pixel effects whose state lives in static fields.
     * activeFlags holds one bit per effect slot and styles holds each slot's parameters; both
     * are set through enableFlag, disableFlag, resetStyle and setStyleValue before drawing. loadPixels
     * reads an image into an ARGB buffer, and renderEffect then picks the first active slot in a fixed
     * priority order. Slot 12 scales the pixels and draws them to the Graphics in horizontal strips
     * sized to the scratch buffer, returning null; most other slots rewrite alpha or color and return
     * the processed array. alphaUsed, lastWidth and lastHeight are written as side results of each
     * call and can be read afterwards.
     */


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
        int fadeStart = styles[9][1];
        int fadeWidth = styles[9][2];
        int blendColor = styles[9][3] & 16777215;
        int shift = styles[9][5];
        // With the default shift of 8 this is 255, the band's peak alpha.
        int maskValue = (1 << shift) - 1;
        int halfWidth = 0;
        // Centering moves the start left by x and by half the width. Param 1 = 100 at x = 20 with
        // width 40 gives fadeStart 60 and a band around column 80 of the source.
        if (styles[9][4] != 0) {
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
        drawRgbTransformed(g, argb, 0, scanlen, x, y, w, h, alpha, true, 0, -1, false);
    }


    /**
     * Resets one effect slot stored in styles to its default parameters.
     */
    private static void resetStyle(int slot) {
        // Slots 2, 3, 4, 7 and 14 have no defaults and keep whatever values they hold; the other
        // slots overwrite only the listed parameters.
        switch (slot) {
            case 0:
                styles[0][4] = 250;
                break;
            case 1:
                styles[1][3] = 250;
                break;
            case 2:
            case 3:
            case 4:
            case 7:
            default:
                break;
            case 5:
                styles[5][0] = 255;
                break;
            case 6:
                styles[6][0] = 255;
                break;
            case 8:
                // Override -1 and mode -1 mean "use the caller's flag" and "keep alpha" in
                // renderEffect, and level 0 gives full grayscale in tintPixels.
                styles[8][1] = -1;
                styles[8][0] = -1;
                styles[8][2] = 0;
                break;
            case 9:
                styles[9][1] = 0;
                styles[9][2] = 40;
                styles[9][3] = 16777215;
                styles[9][4] = 0;
                styles[9][5] = 8;
                // Param 0 = -1 leaves the trueColor choice to the caller's flag through
                // resolveFlag.
                styles[9][0] = -1;
                break;
            case 10:
                styles[10][0] = 172;
                styles[10][1] = 104;
                styles[10][2] = 2;
                styles[10][3] = (styles[10][4] = styles[10][5] = 0);
                styles[10][6] = 1 << 8;
                styles[10][7] = 2 << 8;
                styles[10][8] = 4;
                styles[10][9] = 4;
                styles[10][10] = 16;
                styles[10][11] = 112;
                styles[10][12] = 64;
                styles[10][13] = 72;
                styles[10][14] = 3;
                break;
            case 11:
                // Full alpha 255 with override -1, so fadePixels by default keeps RGB and sets
                // alpha to 255, or scales the existing alpha by 255/256 in keep-alpha mode.
                styles[11][1] = 255;
                styles[11][0] = -1;
                break;
            case 12:
                // Scale is 100 percent on every axis. Param 2 = -1 selects the plain copy path in
                // renderEffect, and param 0 = -1 leaves the alpha-mode choice to the caller's
                // flag.
                styles[12][1] = styles[12][3] = styles[12][4] = 100;
                styles[12][2] = styles[12][0] = -1;
                break;
            case 13:
                // -16777216 is 0xFF000000, opaque black, so by default fillPixels does not flag
                // blending.
                styles[13][0] = -16777216;
                break;
            case 14:
                break;
        }
    }


    /**
     * Sets the slot's bit in activeFlags; a slot inside mask 0x4FF clears the other bits of that
     * mask. Slots 0-4 are also recorded in lowFlags.
     */
    static final void enableFlag(int slot) {
        // 1279 is 0x4FF (slots 0-7 and 10) and -1280 is its complement. Enabling slot 5 therefore
        // sets bit 5 and clears the rest of that group, while slots 8, 9 and 11-14 stay set and do
        // not disturb each other.
        activeFlags |= 1 << slot;
        if ((1 << slot & 1279) != 0) {
            activeFlags &= -1280 | 1 << slot;
        }
        if ((1 << slot & 31) != 0) {
            // 31 covers slots 0-4.
            lowFlags |= 1 << slot;
        }
    }


    /**
     * Clears the slot's bit. Slot 0 is only cleared while styles[0][3] is 3;
     * otherwise styles[0][3] is raised to 2 when it is below 2.
     */
    static final void disableFlag(int slot) {
        // Slot 0 stays set until styles[0][3] reaches 3. The else branch only raises that
        // value to 2, so repeated calls never take it to 3 on their own.
        if (slot != 0 || styles[0][3] == 3) {
            activeFlags &= ~(1 << slot);
            if ((1 << slot & 31) != 0) {
                lowFlags &= ~(1 << slot);
            }
        } else if (styles[0][3] < 2) {
            styles[0][3] = 2;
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
     * Stores value at styles[fx][param].
     */
    static final void setStyleValue(int fx, int param, int value) {
        // There is no bounds check: an fx or param outside styles's rows throws
        // ArrayIndexOutOfBoundsException.
        styles[fx][param] = value;
    }


    /**
     * Returns the value stored at styles[fx][param].
     */
    static final int getStyleValue(int fx, int param) {
        return styles[fx][param];
    }


    /**
     * Returns the horizontal scale factor (percent) for slot 12.
     * Falls back to param 3 when param 1 == 100.
     */
    static final int getScaleX() {
        int scale;
        // A param 1 other than 100 overrides both axes, so 50 halves width and height whatever
        // params 3 and 4 hold. Only at 100 do the per-axis values apply.
        if ((scale = styles[12][1]) != 100) {
            return scale;
        }
        return styles[12][3];
    }


    /**
     * Returns the vertical scale factor (percent) for slot 12.
     * Falls back to param 4 when param 1 == 100.
     */
    static final int getScaleY() {
        int scale;
        if ((scale = styles[12][1]) != 100) {
            return scale;
        }
        return styles[12][4];
    }


    /**
     * Sets the scale percent for slot 12 parameters 1, 3 and 4 at once.
     */
    static final void setScale(int percent) {
        // Writing all three keeps getScaleX and getScaleY in agreement whichever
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
            boolean defaultFlag) {
        // The returned array may be this same buffer, since tintPixels at full level hands its src
        // back.
        int[] argb = SpriteFont.pixelsOrShared(null);
        getRgb(img, argb, 0, w, 0, 0, w, h);
        return renderEffect(g, argb, x, y, w, h, trans, alphaEnabled, defaultFlag);
    }


    /**
     * Applies the first active effect, checked in the order of slots 12, 11, 8, 9, 5, 6 and 13.
     *
     * trans : transform flags; bit 1 flips horizontally, bit 4 swaps width and height
     * alphaEnabled : enables alpha blending on the final draw
     * defaultFlag : default for the per-slot flag overrides
     * return : null for slot 12, which scales the pixels and draws them itself, and when no effect
     * is active; otherwise the processed pixel array
     */
    static final int[] renderEffect(Graphics g, int[] texture, int x, int y, int w, int h, int trans,
            boolean alphaEnabled, boolean defaultFlag) {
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
            boolean keepAlpha = resolveFlag(defaultFlag, styles[12][0]);
            int scaleX = getScaleX();
            int scaleY = getScaleY();
            int alphaLevel = styles[12][2];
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
            int scaledW = scaleX * w / 100;
            if (scaleX * w % 100 != 0) {
                scaledW++;
            }
            int scaledH = scaleY * h / 100;
            if (scaleY * h % 100 != 0) {
                scaledH++;
            }
            if (scaledW <= 0 || scaledH <= 0) {
                return null;
            }
            // This is the source step per output pixel in 8.8 fixed point: 31 columns over 16
            // gives 7936/16 = 496, about 1.94 source columns per output column.
            int ratioW = (w << 8) / scaledW;
            int ratioH = (h << 8) / scaledH;
            // SpriteFont.clipRight and SpriteFont.clipBottom act here as the right and bottom limits of the
            // drawable area.
            int limitRight = SpriteFont.clipRight;
            int limitBottom = SpriteFont.clipBottom;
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
            if (x + scaledW > limitRight) {
                if ((scaledW = limitRight - x) <= 0) {
                    return null;
                }
                endCellx = startCellx + scaledW;
            }
            if (y + scaledH > limitBottom && (scaledH = limitBottom - y) <= 0) {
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
            if (alphaLevel < 0) {
                // Plain copy, filled from the bottom row upwards
                int buffSize = buffH * scaledW;
                int srcXStart;
                int srcXStep;
                // Rows are written right to left into buf because buffP counts down. Without flip,
                // the source also steps leftward from endCellx-1, which keeps the image's order;
                // with flip it steps rightward from origW-endCellx, mirroring it.
                if ((trans & 1) != 0) {
                    srcXStart = (origW - endCellx) * ratioW;
                    srcXStep = ratioW;
                } else {
                    srcXStart = (endCellx - 1) * ratioW;
                    srcXStep = -ratioW;
                }
                // The first strip, drawn at the bottom, takes the leftover rows so the rest are
                // full. scaledH 25 with buffH 10 gives stripRows 5, drawn at y+20, then 10 rows at y+10
                // and 10 rows at y.
                int stripRows = scaledH - scaledH / buffH * buffH;
                if (stripRows == 0) {
                    stripRows = buffH;
                }
                int rowsLeft = stripRows;
                int buffP = stripRows * scaledW;
                int stripY = (scaledH - stripRows) + y;
                int outRow = scaledH;
                // srcYPos starts one row past the last visible row and is decremented before use, so
                // the first row read is source row ((scaledH+srcY-1)*ratioH) >> 8.
                int srcYPos = (scaledH + srcY) * ratioH;
                while (--outRow >= 0) {
                    srcYPos -= ratioH;
                    // The texture index is kept in 8.8 fixed point: the row offset is shifted up,
                    // the column step is added each pixel, and >> 8 recovers the array index.
                    int srcLo = ((srcYPos >> 8) * w << 8) + srcXStart;
                    int outColumn = endCellx;
                    while (--outColumn >= startCellx) {
                        buffP--;
                        buf[buffP] = texture[srcLo >> 8];
                        srcLo += srcXStep;
                    }
                    // When a strip is full it is drawn, and buffP is reset to the strip's end,
                    // ready for the next strip above.
                    if (--rowsLeft == 0) {
                        drawPixels(g, buf, 0, scaledW, x, stripY, scaledW, stripRows, alphaEnabled);
                        stripRows = buffH;
                        stripY -= buffH;
                        rowsLeft = buffH;
                        buffP = buffSize;
                    }
                }
            } else {
                int srcXStart;
                int srcXStep;
                // Rows are written left to right here; with flip, the source steps leftward from
                // the mirrored start column.
                if ((trans & 1) != 0) {
                    srcXStart = (origW - startCellx - 1) * ratioW;
                    srcXStep = -ratioW;
                } else {
                    srcXStart = startCellx * ratioW;
                    srcXStep = ratioW;
                }
                // Param 2 supplies the alpha byte. Which of the three pixel rules applies depends
                // on the slot 12 override and alphaEnabled.
                if (!keepAlpha && !alphaEnabled) {
                    // Every pixel gets alpha alphaLevel & 255 whatever its own alpha, so
                    // 0xFF00FF pixels are drawn too.
                    int alphaHi = (alphaLevel & 255) << 24;
                    int row = 0;
                    int srcRowPos = srcY * ratioH;
                    while (row < scaledH) {
                        int sy = (srcRowPos >> 8) * w;
                        int column = 0;
                        int srcX = srcXStart;
                        while (column < scaledW) {
                            buf[bufPos++] = alphaHi | texture[sy + (srcX >> 8)] & 16777215;
                            column++;
                            srcX += srcXStep;
                        }
                        // A full strip of buffH rows is drawn, and the buffer is refilled from
                        // index 0 for the rows below.
                        if (--curBuffH == 0) {
                            drawPixels(g, buf, 0, scaledW, x, py, scaledW, buffH, true);
                            py += buffH;
                            curBuffH = buffH;
                            bufPos = 0;
                        }
                        row++;
                        srcRowPos += ratioH;
                    }
                } else if (!keepAlpha && alphaEnabled) {
                    int alphaHi = (alphaLevel & 255) << 24;
                    int row = 0;
                    int srcRowPos = srcY * ratioH;
                    while (row < scaledH) {
                        int sy = (srcRowPos >> 8) * w;
                        int column = 0;
                        int srcX = srcXStart;
                        while (column < scaledW) {
                            int rgb;
                            // Exact magenta 0xFF00FF becomes transparent 0; all other pixels take
                            // the fixed alpha.
                            if ((rgb = (texture[sy + (srcX >> 8)] & 16777215)) != 16711935) {
                                buf[bufPos++] = alphaHi | rgb;
                            } else {
                                buf[bufPos++] = 0;
                            }
                            column++;
                            srcX += srcXStep;
                        }
                        if (--curBuffH == 0) {
                            drawPixels(g, buf, 0, scaledW, x, py, scaledW, buffH, true);
                            py += buffH;
                            curBuffH = buffH;
                            bufPos = 0;
                        }
                        row++;
                        srcRowPos += ratioH;
                    }
                } else {
                    int row = 0;
                    int srcRowPos = srcY * ratioH;
                    while (row < scaledH) {
                        int sy = (srcRowPos >> 8) * w;
                        int column = 0;
                        int srcX = srcXStart;
                        while (column < scaledW) {
                            int idx = sy + (srcX >> 8);
                            int a = texture[idx] >>> 24;
                            // Source alpha is scaled by param 2 over 256: alpha 255 at level 128
                            // gives 127.
                            int newAlpha = ((a * alphaLevel) >> 8) & 255;
                            newAlpha &= 255;
                            buf[bufPos++] = newAlpha << 24 | texture[idx] & 16777215;
                            column++;
                            srcX += srcXStep;
                        }
                        if (--curBuffH == 0) {
                            drawPixels(g, buf, 0, scaledW, x, py, scaledW, buffH, true);
                            py += buffH;
                            curBuffH = buffH;
                            bufPos = 0;
                        }
                        row++;
                        srcRowPos += ratioH;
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
            boolean keepAlpha = resolveFlag(defaultFlag, styles[11][0]);
            // alphaEnabled is passed as trueColor, so magenta keying happens only when blending
            // was asked for.
            return fadePixels(texture, buf, w * h, styles[11][1], alphaEnabled, keepAlpha);
        }
        if ((activeFlags & 256) != 0) {
            // Slot 8: Tint toward/from grayscale
            boolean keepAlpha = resolveFlag(defaultFlag, styles[8][0]);
            // Param 2 is passed as the level and param 1 as the mode; alphaEnabled again selects
            // magenta keying.
            return tintPixels(texture, buf, w * h, styles[8][2], styles[8][1], alphaEnabled, keepAlpha);
        }
        if ((activeFlags & 512) != 0) {
            // Slot 9: alpha band
            return applyEdgeFade(g, texture, buf, x, y, w, h, resolveFlag(defaultFlag, styles[9][0]));
        }
        // Slots 5 and 6 both hand blitImage the bits of slots 5-7 (activeFlags & 224) and their
        // own param 0.
        if ((activeFlags & 32) != 0) {
            // Slot 5
            return blitImage(g, texture, buf, x, y, w, h, trans, activeFlags & 224, styles[5][0], 0, true);
        }
        if ((activeFlags & 64) != 0) {
            // Slot 6
            return blitImage(g, texture, buf, x, y, w, h, trans, activeFlags & 224, styles[6][0], 0, true);
        }
        // Slot 13 applies only while slot 7 is off.
        if ((activeFlags & 128) == 0 && (activeFlags & 8192) != 0) {
            // Slot 13: Fill with single color
            return fillPixels(texture, buf, w * h, styles[13][0]);
        }
        // None of the checked slots is active, so no pixel array is produced.
        return null;
    }
}
