/*
 * Runs a set of numbered screens through one dispatcher: onScreenEvent takes a screen id and an
 * event code and runs that screen's enter, leave, show-again, hide, update or draw step. The
 * screens share static state: cursors and scroll offsets, option flags, level and score tables,
 * and the animFrames layout table, whose entries hold element positions at indexes 2 and 3 and
 * draw commands for runCommand. A screen's update step moves to another screen with setScreen or
 * pushScreen. Its enter step places touch elements with layoutElement, and its leave and hide
 * steps remove them with hideElement. Draw steps walk a frame group with playAnimation and copy
 * some entries into drawParams to patch in values that change at run time. Many later screens hand
 * every event to one helper each.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all screens read and write one shared set of values whichever instance
 * calls in.
 */
final public class GameCanvas extends Canvas implements GameListener, Runnable {

	private static GameCanvas instance;
	public static boolean soundOn;
	private static int keyStates;
	private static boolean replayMenuSound;
	private static int keyPressedMask;
	private static boolean active;
	private static long lastTime;
	private static long deadlineMs;
	private static boolean isPaused;
	private static boolean exitRequested;
	/**
	 * Id of the screen that is current; the draw steps of screens 4 and 9 compare against it, so
	 * parts of their groups are drawn only while that screen is current.
	 */
	static int screenId;
	private static int pendingScreen;
	private static int previousScreen;
	private static int transitionStep;
	private static boolean screenChanged;
	private static int[][] levelFlags;
	private static int screenTimer;
	private static boolean repaintAll;
	private static boolean overlayVisible;
	public static int currentLevel;
	private static boolean loadStarted;
	private static boolean busy2;
	/**
	 * Set as 172 minus the width of the difficulty label, then added to entry 6's x so that label
	 * ends at the same point whatever its length.
	 */
	private static int titleOffsetX;
	/**
	 * Starts at 3 on the loading screen and only grows, because each draw takes the larger of it
	 * and the newly computed width.
	 */
	private static int progressBarWidth;
	private static short[] sceneIds;
	/**
	 * Index into sceneIds; menuScroll is the first of the four visible rows, and the update step
	 * keeps cursor - menuScroll between 0 and 3.
	 */
	private static int cursor;
	private static int menuScroll;
	/**
	 * Sum of the positive flags2 values over 25 levels, scaled by 100/75; a sum of 30 gives 40.
	 */
	private static int completionPercent;
	/**
	 * Set when the loading screen is left and when screen 2 moves on; the main menu's enter step
	 * clears it and plays sound 0 once.
	 */
	private static boolean blinkOn;
	private static boolean hasItems;
	private static int optionCursor;
	private static short[] optionItems;
	private static int modeCursor;
	private static short[] shortTable;
	private static String message;
	private static short[] shortBuffer;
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
	private static int creditsState;
	private static int creditLineHeight;
	private static int creditLineSpacing;
	private static boolean fullRedraw;
	/**
	 * Same four-row window scheme as cursor and menuScroll, applied over auxShorts.
	 */
	private static int storyCursor;
	private static int storyScroll;
	private static short[] auxShorts;
	private static int[][] baseScores;
	private static byte[][][] levelData;
	/**
	 * Slot being browsed, 0 to 5; rowBits holds the slot that was committed.
	 */
	private static int selectedSlot;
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
	private static int popupX;
	private static int popupY;
	private static String statusText;
	private static int popupWidth;
	private static byte[] saveBuffer;
	private static int popupHeight;
	private static int popupTimer;
	private static int hintIndex;
	private static int hintTimer;
	private static int tutorialStep;
	private static int[] tempInts;
	private static int tutorialTimer;
	private static int[] keyMap;
	private static int[][] layoutTable;
	private static byte[] elementFlags;
	private static final int[] softKeyCodes;
	private static final int[] numKeyCodes;
	private static final int[] gameActionCodes;
	private static final String[] resourceNames;
	static int selectedItem2;
	/**
	 * Per-chapter unlock threshold, filled once as the minimum of levelData2 column 7 over the
	 * chapter's five levels, starting from 999.
	 */
	private static int[] bestScores;
	private static int[] avgScores;
	private static short[] textOffsets;
	private static long elapsedTime;
	private static long elapsedMillis;
	private static int[][] levelData2;
	public static int[] timeLimits;
	private static int difficulty;
	private static int gameMode;
	private static byte[] byteBuffer;
	private static boolean bossSpawned;
	static int currentMap;
	public static final int[] codes;
	private static boolean hasSave;
	public static boolean gameContinue;
	public static int currentChapter;
	public static int[] scoreTable;
	public static boolean isFirstRun;
	private static SpriteFont[] fonts;
	public static SpriteFont[] sprites;
	private static int[] loadAction;
	private static boolean finished2;
	/**
	 * Set to -2 when loading starts; the draw step treats any negative value as 0.
	 */
	private static int loadProgress;
	/**
	 * Denominator for the progress bar: width = progress * 400 / timeDivisor, so progress 50 of
	 * 200 gives 100 pixels.
	 */
	private static int timeDivisor;
	static Actor player;
	/**
	 * Price of each slot, compared with itemIndex and subtracted from it on purchase.
	 */
	private static int[] slotCosts;
	private static byte[] flags2;
	private static int totalScore;
	private static int itemIndex;
	/**
	 * Per slot, five rows of [flag, choice]; the choice indexes levelData to add that row's stat
	 * bonus.
	 */
	private static byte[][][] cellBits;
	private static int rowBits;
	private static int bonusOffset;
	private static boolean dirty;
	private static boolean flagW;
	private static boolean flagX;
	private static String[] itemNames;
	private static String[] labels3;
	private static short[][][] animFrames;
	/**
	 * Scratch command: loadFrameToTemp fills it from an animFrames entry, a screen patches single
	 * elements, and runCommand draws it, so the stored entry is never changed.
	 */
	private static short[] drawParams;
	public static Graphics graphics = null;
	/**
	 * Added to scrollTime on every update; the scroll formula divides by 1000, so it is read as
	 * milliseconds.
	 */
	static int frameDelta;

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
				finished2 = false;
				progressBarWidth = 3;
				loadProgress = -2;
				// Action 5 is the level load that later calls startLevel; action 4 only waits for
				// loading to finish and then goes to screen loadAction[3].
				if (loadAction[0] == 5) {
					itemNames = new String[4];
					labels3 = new String[4];
					switch (gameMode) {
					case 0:
					case 1:
					case 2:
						// Modes 0 to 2 show the same time text in both arrays, with timeLimits[1]
						// to [4] placed at indexes 3 down to 0.
						labels3[3] = itemNames[3] = MathUtil.formatTime(timeLimits[1] * 1000L);
						labels3[2] = itemNames[2] = MathUtil.formatTime(timeLimits[2] * 1000L);
						labels3[1] = itemNames[1] = MathUtil.formatTime(timeLimits[3] * 1000L);
						labels3[0] = itemNames[0] = MathUtil.formatTime(timeLimits[4] * 1000L);
						break;
					case 3: {
						// Mode 3 formats plain values and builds each itemNames entry by putting
						// the value into template 1078 as parameter 0; index 0 stays unset.
						labels3[3] = MathUtil.formatValue(timeLimits[1]);
						labels3[2] = MathUtil.formatValue(timeLimits[2]);
						labels3[1] = MathUtil.formatValue(timeLimits[3]);
						String s1 = getText(1078);
						for (int i = 3; i >= 1; i--) {
							setDefaultParam(0, labels3[i]);
							itemNames[i] = substituteParams(s1);
						}
						isFirstRun = false;
						break;
					}
					default:
						break;
					}
					// title frame
					animFrames[10][3][8] = (short) (gameMode == 0 ? 1036 : 1037 + selectedItem2);
					// A label 60 pixels wide gives an offset of 112.
					titleOffsetX = 172 - measureText(1, 1043 + difficulty - 1);
				}
				restartMusic(0);
				if (!busy2) {
					try {
						// Any failure here is swallowed, so the loading screen goes on even when
						// this record cannot be processed.
						processCellRecord(157 + bonusOffset);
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
				blinkOn = true;
			}
			if (event == 4) {
				// Until finished2 is set, each update loads one more chunk; after a failure memory
				// is collected and the next update tries again.
				if (finished2) {
					if (loadAction[0] == 4) {
						setScreen(loadAction[3]);
					}
					if (loadAction[0] == 5) {
						// Starts the level, then either resumes a saved run with physics and the
						// script named in levelData2 column 18 or moves to loadAction[3]. The
						// camera then follows the player when column 15 is 0, or is placed at
						// columns 16 and 17, and camera mode 1 is set either way.
						startLevel(true);
						if (hasSave) {
							initPhysics();
							startScript(findScriptIndex(levelData2[currentLevel][18]), false, true);
						} else {
							setScreen(loadAction[3]);
						}
						refreshScreen();
						if (levelData2[currentLevel][15] == 0) {
							setCameraTarget(player.posX, player.posY);
							updateCamera();
							setCameraMode(1);
							return;
						}
						setCameraPosition(levelData2[currentLevel][16], levelData2[currentLevel][17]);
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
				if (loadAction[0] == 5) {
					short[][] frames = animFrames[10];
					int length = frames.length;
					for (int i = 0; i < length; i++) {
						if (!playAnimation(10, i)) {
							if (i == 6) {
								loadFrameToTemp(10, i);
								drawParams[2] += titleOffsetX;
								runCommand(drawParams);
							}
							// Entries 9 to 17 are drawn only when difficulty is not 0.
							if (i >= 9 && i <= 17 && difficulty != 0) {
								runCommand(frames[i]);
							}
							if (i == 18) {
								loadFrameToTemp(10, i);
								// With progress 50 and timeDivisor 200 the width is 100; Math.max
								// keeps the bar from shrinking if progress is lower than an
								// earlier frame.
								drawParams[5] = (short) Math.max(progress * 400 / timeDivisor, progressBarWidth);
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
						if (!playAnimation(10, i) && i == 18) {
							loadFrameToTemp(10, i);
							drawParams[5] = (short) Math.max(progress * 400 / timeDivisor, progressBarWidth);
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
				openUiWindow(0, 126, 1026);
			}
			if (event == 4) {
				boolean checkKey = false;
				// Element 67 turns both flagX and flagW on and element 68 turns both off; either
				// choice then moves on to screen 2.
				if (trackHold(67)) {
					flagX = true;
					flagW = true;
					checkKey = true;
				} else if (trackHold(68)) {
					flagX = false;
					flagW = false;
					checkKey = true;
				}
				if (checkKey) {
					setScreen(2);
				}
			}
			if (event == 5) {
				int length = animFrames[0].length;
				for (int i = 0; i < length; i++) {
					playAnimation(0, i);
				}
			}
			return;
		}
		case 2: {
			if (event == 0) {
				showElement(73, 0);
				playSound(0);
			}
			if (event == 1) {
				hideElement(73);
			}
			// Any C input or holding element 73 opens the main menu, and blinkOn makes that menu
			// play sound 0 as it opens.
			if (event == 4 && (hasAnyItemC() || trackHold(73))) {
				blinkOn = true;
				setScreen(3);
			}
			if (event == 5) {
				int length = animFrames[21].length;
				for (int i = 0; i < length; i++) {
					playAnimation(21, i);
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
				if (sceneIds == null) {
					sceneIds = new short[8];
					int count = 0;
					sceneIds[count++] = 10;
					sceneIds[count++] = 11;
					sceneIds[count++] = 1062;
					if (DeviceInfo.isLinkEnabled()) {
						sceneIds[count++] = 12;
					}
					if (DeviceInfo.isShortcutEnabled()) {
						sceneIds[count++] = 129;
					}
					sceneIds[count++] = 1053;
					sceneIds[count++] = 1054;
					sceneIds[count++] = 13;
					sceneIds = MathUtil.truncate(sceneIds, count);
				}
				cursor = 0;
				menuScroll = 0;
				completionPercent = 0;
				for (int i = 0; i < 25; i++) {
					if (flags2[i] > 0) {
						completionPercent += flags2[i];
					}
				}
				// flags2 holds at most 75 points over 25 levels, so the sum becomes a percentage.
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
				if (blinkOn) {
					blinkOn = false;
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
				if (replayMenuSound) {
					playSound(0);
				}
				if (hasAnyItemA()) {
					// Moving up from the first entry wraps to the last and scrolls so the last
					// four rows show; with eight entries the cursor becomes 7 and the scroll 4.
					if (--cursor < 0) {
						cursor = sceneIds.length - 1;
						if (sceneIds.length > 4) {
							menuScroll = sceneIds.length - 4;
						}
					} else if (menuScroll > cursor) {
						menuScroll--;
					}
					playSound(11);
				} else if (hasAnyItemE()) {
					// Moving down past the end wraps to the first entry and resets the scroll;
					// otherwise the window scrolls once the cursor reaches its fifth row.
					if (++cursor >= sceneIds.length) {
						cursor = 0;
						menuScroll = 0;
					} else if (cursor - menuScroll >= 4) {
						menuScroll++;
					}
					playSound(11);
				} else if (hasAnyItemF()) {
					playSound(10);
					// Dispatch uses the entry's id and not its position, because the optional
					// entries change positions.
					switch (sceneIds[cursor]) {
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
						resumeAudio();
						Display2.release();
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
					resumeAudio();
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
					// Entry 36 is added only while dirty is set and the link entry exists; screen
					// 7 clears dirty when it opens.
					if (!playAnimation(11, i) && dirty && DeviceInfo.isLinkEnabled()) {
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
				optionItems = new short[8];
				int count = 0;
				optionItems[count++] = 1047;
				optionItems[count++] = 1049;
				optionItems[count++] = 1055;
				optionItems[count++] = 1058;
				if (isHelpAvailable()) {
					optionItems[count++] = 1057;
				}
				optionItems = MathUtil.truncate(optionItems, count);
				optionCursor = 0;
				applyToggleIcons(optionItems);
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
				if (hasAnyItemF()) {
					// Each toggle is matched by both of its ids. Turning a flag off restarts music
					// 0, and each change is stored with saveTrail.
					switch (optionItems[optionCursor]) {
					case 1047:
					case 1048:
						flagX = !flagX;
						if (!flagX) {
							restartMusic(0);
						}
						applyToggleIcons(optionItems);
						saveTrail();
						break;
					case 1049:
					case 1050:
						flagW = !flagW;
						if (!flagW) {
							restartMusic(0);
						}
						applyToggleIcons(optionItems);
						saveTrail();
						if (flagW) {
							boolean savedFlagX = flagX;
							flagX = true;
							flagX = savedFlagX;
						}
						// This branch returns, so it skips the confirm sound and the touch checks
						// below.
						return;
					case 1055:
					case 1056:
						hasItems = !hasItems;
						if (hasItems) {
							vibrate2(400);
						}
						applyToggleIcons(optionItems);
						saveTrail();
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
				} else if (!hasItemG() && !trackHold(68)) {
					if (hasAnyItemA()) {
						playSound(11);
						if (--optionCursor < 0) {
							optionCursor = optionItems.length - 1;
						}
					} else if (hasAnyItemE()) {
						playSound(11);
						if (++optionCursor >= optionItems.length) {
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
					short[] anim5 = animFrames[19][7];
					short[] anim6 = animFrames[19][8];
					if (flagX) {
						anim5[8] = 1048;
						anim6[8] = 1048;
						flagX = false;
					} else {
						anim5[8] = 1047;
						anim6[8] = 1047;
						flagX = true;
						playSound(10);
					}
				} else if (trackHold(49)) {
					short[] anim5 = animFrames[19][12];
					short[] anim6 = animFrames[19][11];
					if (flagW) {
						anim5[8] = 1050;
						anim6[8] = 1050;
						flagW = false;
						restartMusic(0);
					} else {
						anim5[8] = 1049;
						anim6[8] = 1049;
						flagW = true;
						playSound(10);
						playSound(0);
					}
					saveTrail();
				} else if (trackHold(50)) {
					playSound(10);
					short[] anim5 = animFrames[19][16];
					short[] anim6 = animFrames[19][15];
					if (hasItems) {
						anim5[8] = 1056;
						anim6[8] = 1056;
						hasItems = false;
					} else {
						anim5[8] = 1055;
						anim6[8] = 1055;
						hasItems = true;
						vibrate2(400);
					}
					saveTrail();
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
					if (!playAnimation(19, i) && screenId == 4 && i == 3) {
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
				if (!hasAnyItemA() && !hasAnyItemE()) {
					if (hasAnyItemF()) {
						playSound(10);
						switch (shortTable[modeCursor]) {
						case 1060:
							setScreen(17);
							break;
						case 1061:
							selectedItem2 = 0;
							bossSpawned = true;
							// The key path resets selectedItem2 and calls enterLevel(25); the
							// touch path below reaches level 25 through loadLevel,
							// setCellLevel(-1) and initLevelState and leaves selectedItem2 as it
							// is.
							enterLevel(25);
							break;
						default:
							break;
						}
					} else if (hasItemG() || trackHold(68)) {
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
					bossSpawned = true;
					playSound(10);
					loadLevel(25);
					setCellLevel(-1);
					initLevelState();
				}
			}
			if (event == 5) {
				int length = animFrames[16].length;
				for (int i = 0; i < length; i++) {
					playAnimation(16, i);
				}
			}
			return;
		}
		case 6: {
			// scrolling text screen
			if (event == 0) {
				// The app version from the MIDlet's properties goes into text 125 as parameter 0.
				setDefaultParam(0, ((MIDlet) GloftMOTR.midlet).getAppProperty("MIDlet-Version"));
				message = substituteParams(getText(125));
				setFontStyle(1, 0);
				// The point x is raised by 4 before wrapping and is then read back as the spacing
				// between lines.
				fonts[1].setPointX(fonts[1].getPointX() + 4);
				// Element 0 of the returned array is used below as the total number of wrapped
				// lines.
				shortBuffer = fonts[1].wrapText(message, 401, Integer.MAX_VALUE);
				creditLineHeight = fonts[1].getLineHeight();
				creditLineSpacing = fonts[1].getPointX();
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
				showElement(73, 0);
			}
			if (event == 1) {
				message = null;
				shortBuffer = null;
				fonts[1].releaseWrap();
				hideElement(67);
				hideElement(68);
				hideElement(73);
			}
			if (event == 4) {
				if (hasItemG() || trackHold(68)) {
					setScreen(3);
					playSound(12);
					break;
				}
				scrollSpeed = -20;
				// Holding key 8 or 1 gives -10, holding 14 or 2 or touching element 73 without 68
				// gives -60, and otherwise -20. On each change scrollStartY and scrollTime are
				// reset together so the new speed continues from the current scrollY.
				if ((isKeyHeld(8) || isKeyHeld(1)) && scrollSpeed != -10) {
					scrollSpeed = -10;
					scrollStartY = scrollY;
					scrollTime = 0;
				}
				if (!isKeyHeld(14) && !isKeyHeld(2) && (isElementHeld(68) || !isElementHeld(73))) {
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
				if (46 - scrollY >= 40 && firstLine + visibleLines < shortBuffer[0]) {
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
				if (firstLine + visibleLines >= shortBuffer[0]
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
					setClipRegion(graphics, 0, 0, 400, 240);
				} else {
					setClipRegion(graphics, 0, 46, 400, 193);
				}
				playAnimation(12, 0);
				fonts[1].drawWrapped(graphics, message, shortBuffer, 200, scrollY, firstLine, visibleLines, 17);
				setClipRegion(graphics, 0, 0, 400, 240);
				if (fullRedraw) {
					for (int j = 0; j < length; j++) {
						if (j != 0) {
							playAnimation(12, j);
						}
					}
					fullRedraw = false;
				}
			}
			return;
		}
		case 7: {
			if (event == 0) {
				resumeAudio();
				// Clearing dirty here and saving it stops the main menu from drawing entry 36
				// again.
				DeviceInfo.open(getString2(1033), 0);
				if (dirty) {
					dirty = false;
					saveTrail();
				}
			}
			if (event == 1) {
				playSound(0);
			}
			if (event == 4) {
				// Directional and confirm inputs become codes for DeviceInfo.handleKey, 0 when
				// nothing is pressed; a true result returns to the main menu.
				int confirm = 0;
				if (hasAnyItemA()) {
					confirm = 21;
				} else if (hasAnyItemE()) {
					confirm = 32;
				} else if (hasAnyItemB()) {
					confirm = 23;
				} else if (hasAnyItemD()) {
					confirm = 24;
				} else if (!hasAnyItemC() && !isKeyPressed(18)) {
					if (isKeyPressed(19)) {
						confirm = 26;
					}
				} else {
					confirm = 25;
				}
				if (DeviceInfo.handleKey(confirm)) {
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
				storyScroll = 0;
				// The cursor starts on entry 18; at index 5 the scroll becomes 2, so rows 2 to 5
				// show with it on the bottom row.
				if ((storyCursor = MathUtil.indexOf(auxShorts, 18)) >= 4) {
					storyScroll = storyCursor - 3;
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
				if (hasAnyItemA()) {
					if (--storyCursor < 0) {
						storyCursor = auxShorts.length - 1;
						if (auxShorts.length > 4) {
							storyScroll = auxShorts.length - 4;
						}
					} else if (storyScroll > storyCursor) {
						storyScroll--;
					}
					playSound(11);
				} else if (hasAnyItemE()) {
					if (++storyCursor >= auxShorts.length) {
						storyCursor = 0;
						storyScroll = 0;
					} else if (storyCursor - storyScroll >= 4) {
						storyScroll++;
					}
					playSound(11);
				} else if (hasAnyItemF()) {
					playSound(10);
					// As on the main menu, dispatch uses the entry id, and touch elements 8 to 12
					// go to the same targets as entries 14 to 18.
					switch (auxShorts[storyCursor]) {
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
						resetOrder((int[]) null);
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
					resetOrder((int[]) null);
				} else if (trackHold(12)) {
					playSound(10);
					setScreen(15);
				}
			}
			if (event == 5) {
				int length = animFrames[13].length;
				for (int i = 0; i < length; i++) {
					playAnimation(13, i);
				}
			}
			return;
		}
		case 9: {
			if (event == 0) {
				// Browsing starts at the committed slot with its sprite set at rest.
				slideX = 207;
				selectedSlot = rowBits;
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
				slideX = MathUtil.approach(slideX, 20, 207);
				switch (dialogState) {
				case 0:
					if (hasAnyItemB() || trackHold(65)) {
						// Moving left sets slideX to 207 - 251 = -44, so the new slot starts one
						// slot width to the left while the previous one, drawn at slideX + 251,
						// sits at rest; MathUtil.approach then moves it back toward 207 over later
						// updates.
						slideX = 207;
						if (--selectedSlot < 0) {
							selectedSlot = 5;
						}
						slideX -= 251;
						playSound(11);
					} else if (hasAnyItemD() || trackHold(66)) {
						slideX = 207;
						if (++selectedSlot >= 6) {
							selectedSlot = 0;
						}
						slideX += 251;
						playSound(11);
					} else if (hasAnyItemF() || trackHold(67)) {
						playSound(10);
						// An owned slot is committed, saved and closed; an unowned one opens the
						// not-enough-coins message or the confirmation with its price as parameter
						// 0.
						if (hasBonus(selectedSlot)) {
							rowBits = selectedSlot;
							setScreen(8);
							saveTrail();
						} else if (itemIndex < slotCosts[selectedSlot]) {
							// not enough coins
							dialogState = 2;
							setLabel(27);
						} else {
							// ask for confirmation
							dialogState = 1;
							setDefaultParam(0, MathUtil.formatCoins(slotCosts[selectedSlot]));
							setLabel(28);
						}
					} else if (isKeyPressed(19) || trackHold(68)) {
						playSound(12);
						setScreen(8);
					}
					break;
				case 1: {
					if (!isKeyPressed(18) && !trackHold(67)) {
						if (!hasItemG() && !trackHold(68)) {
							break;
						}
						dialogState = 0;
						playSound(12);
						break;
					}
					// Buying deducts the price, resets all five rows to flag 1 with choice 0, sets
					// row 1's flag to -1, then commits the slot and saves.
					int currentIndex = selectedSlot;
					itemIndex -= slotCosts[currentIndex];
					for (int i = 0; i < 5; i++) {
						cellBits[currentIndex][i][0] = 1;
						cellBits[currentIndex][i][1] = 0;
					}
					cellBits[currentIndex][1][0] = -1;
					rowBits = selectedSlot;
					saveTrail();
					dialogState = 0;
					playSound(10);
					break;
				}
				case 2:
					if (!hasAnyItemF() && !trackHold(67)) {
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
					if (!playAnimation(15, i)) {
						// Entries 12 to 17 are markers for slots 0 to 5; their state is 0 or 1 for
						// unowned and 2 or 3 for owned, with the higher value for the browsed
						// slot.
						if (i >= 12 && i <= 17) {
							int eleId = i - 12;
							loadFrameToTemp(15, i);
							int state;
							if (hasBonus(eleId)) {
								state = eleId == selectedSlot ? 3 : 2;
							} else {
								state = eleId == selectedSlot ? 1 : 0;
							}
							drawParams[7] = (short) state;
							runCommand(drawParams);
						}
						if (i == 18) {
							// The neighbouring slot's set is drawn one slot width away while
							// slideX is off rest, so both sets show during the slide.
							drawSpriteSet(slideX, 224, selectedSlot);
							if (slideX < 207) {
								drawSpriteSet(slideX + 251, 224, (selectedSlot + 1) % 6);
							} else if (slideX > 207) {
								drawSpriteSet(slideX - 251, 224, (selectedSlot + 6 - 1) % 6);
							}
						}
						if (i == 7 && !hasBonus(selectedSlot)) {
							runCommand(frames[i]);
						}
						if (i == 34 && !hasBonus(selectedSlot)) {
							setDefaultParam(0, MathUtil.formatCoins(slotCosts[selectedSlot]));
							runCommand(frames[i]);
						}
						if (i >= 27 && i <= 30) {
							// stat bars: current choice against the browsed one
							int stat = i - 27;
							short w4 = frames[i][2];
							short w5 = frames[i][3];
							short w6 = frames[i][5];
							short w7 = frames[i][6];
							// Segment width comes from entry element 5; a width of 104 gives 20.
							int w8 = (w6 - 4) / 5;
							drawBar(0x808080, 100, w4, w5, w8, w7);
							// The committed slot's stat is its base score plus the bonus from each
							// row's chosen levelData entry; the browsed slot adds bonuses only if
							// owned. A gain draws green under blue, a loss red under blue, and
							// equal values blue only.
							int current = baseScores[rowBits][stat];
							for (int l14 = 0; l14 < 5; l14++) {
								current += levelData[l14][cellBits[rowBits][l14][1]][stat];
							}
							int preview = baseScores[selectedSlot][stat];
							if (hasBonus(selectedSlot)) {
								for (int l14 = 0; l14 < 5; l14++) {
									preview += levelData[l14][cellBits[selectedSlot][l14][1]][stat];
								}
							}
							if (preview > current) {
								drawBar(0x00FF00, preview, w4, w5, w8, w7);
								drawBar(0x3490F5, current, w4, w5, w8, w7);
							} else if (preview < current) {
								drawBar(0xFF0000, current, w4, w5, w8, w7);
								drawBar(0x3490F5, preview, w4, w5, w8, w7);
							} else {
								drawBar(0x3490F5, current, w4, w5, w8, w7);
							}
						}
						if (i == 32 && screenId == 9) {
							loadFrameToTemp(15, i);
							switch (dialogState) {
							case 0:
								// The two text slots in entry 32 change with the dialog state;
								// state 2 sets element 8 to 0.
								drawParams[8] = (short) (hasBonus(selectedSlot) ? 1024 : 4);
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
			runPause(event);
			return;
		case 11:
			runEnd(event);
			return;
		case 12:
			runMorePlay(event);
			return;
		case 13: {
			if (event == 0) {
				int ll = 0;
				if (bestScores == null) {
					bestScores = new int[5];
					// Chapter b3 covers levels 5*b3 to 5*b3+4, the same grouping used by the
					// average loop below.
					for (int b3 = 0; b3 < 5; b3++) {
						bestScores[b3] = 999;
						for (int l3 = 0; l3 < 5; l3++) {
							bestScores[b3] = Math.min(bestScores[b3], levelData2[ll][7]);
							ll++;
						}
					}
				}
				if (avgScores == null) {
					avgScores = new int[5];
				}
				int level = 0;
				for (int b3 = 0; b3 < 5; b3++) {
					avgScores[b3] = 0;
					for (int l3 = 0; l3 < 5; l3++) {
						if (flags2[level] > 0) {
							avgScores[b3] += flags2[level];
						}
						level++;
					}
					// Five levels hold at most 15 points, so a sum of 9 gives 60.
					avgScores[b3] = avgScores[b3] * 100 / 15;
				}
				// A negative selection is replaced by the first chapter whose threshold totalScore
				// meets, or 0 if none.
				if (selectedItem2 < 0) {
					selectedItem2 = 0;
					for (int b3 = 0; b3 < bestScores.length; b3++) {
						if (totalScore >= bestScores[b3]) {
							selectedItem2 = b3;
							break;
						}
					}
				}
				clearAnimStates();
				initChapterSprite();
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
				// D moves the selection down and B moves it up, each with wraparound over the
				// chapters.
				if (hasAnyItemD() || trackHold(66)) {
					if (--selectedItem2 < 0) {
						selectedItem2 = bestScores.length - 1;
					}
					initChapterSprite();
					playSound(11);
				} else if (hasAnyItemB() || trackHold(65)) {
					if (++selectedItem2 >= bestScores.length) {
						selectedItem2 = 0;
					}
					initChapterSprite();
					playSound(11);
				} else if (hasAnyItemF() || trackHold(67)) {
					// locked chapters cannot be entered
					if (totalScore < bestScores[selectedItem2]) {
						return;
					}
					setScreen(14);
					playSound(10);
				} else if (hasItemG() || trackHold(68)) {
					setScreen(8);
					playSound(12);
				}
			}
			if (event == 5) {
				short[][] frames = animFrames[18];
				int length = frames.length;
				for (int i = 0; i < length; i++) {
					if (!playAnimation(18, i)) {
						if (i >= 4 && i <= 8) {
							int band;
							// Unselected chapters use state 30 when locked and 32 when open; the
							// selected one is drawn last, at entry 8, with 31 or 33 so it is on
							// top.
							if ((band = i - 4) != selectedItem2) {
								loadFrameToTemp(18, i);
								if (totalScore < bestScores[band]) {
									drawParams[7] = 30;
								} else {
									drawParams[7] = 32;
								}
								runCommand(drawParams);
							}
							if (i == 8) {
								loadFrameToTemp(18, 4 + selectedItem2);
								if (totalScore < bestScores[selectedItem2]) {
									drawParams[7] = 31;
								} else {
									drawParams[7] = 33;
								}
								runCommand(drawParams);
							}
						}
						if (i == 11) {
							updateSprite(0);
						}
						if (i == 12) {
							setFontStyle(1, 0);
							// A locked chapter shows its threshold in a dialog; an open one shows
							// its average percentage through entry 12.
							if (totalScore < bestScores[selectedItem2]) {
								setDefaultParam(0, new StringBuffer().append(bestScores[selectedItem2]).append("").toString());
								drawDialog(1, 77, 78, 204, 222, 3);
							} else {
								setDefaultParam(0, new StringBuffer().append(avgScores[selectedItem2]).append("").toString());
								runCommand(frames[i]);
							}
						}
						if (i == 13) {
							loadFrameToTemp(18, i);
							if (totalScore < bestScores[selectedItem2]) {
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
			updateScreenB(event);
			return;
		case 15:
			runGameRule(event);
			return;
		case 16:
			runSubOptionsScreen(event);
			return;
		case 17:
			runTop10(event);
			return;
		case 18:
			runScreenF(event);
			return;
		case 19:
			runScreenG(event);
			return;
		case 20:
			runItemScreen(event);
			return;
		case 21:
			runMenuScreen(event);
			return;
		case 22:
			runShopScreen(event);
			return;
		case 23:
			runPagedScreen(event);
			return;
		case 24:
			runVariantChoice(event);
			return;
		case 25:
			runLoadScreen(event);
			return;
		case 26: {
			if (event == 0) {
				Graphics saved = graphics;
				graphics = null;
				if (screenId == 26) {
					renderGameScene();
				}
				((Graphics) null).drawImage(null, 0, 0, 0);
				fillClipped(null, 0, 0, 400, 240, -553648128);
				((Graphics) null).drawImage(null, 0, 0, 0);
				graphics = saved;
				levelFlags[screenId][1] |= 1;
			}
			// Event 7 is used only by this screen, to hide the overlay.
			if (event == 7) {
				overlayVisible = false;
			}
			return;
		}
		case 27:
			renderState(event);
			return;
		case 28: {
			if (event == 0) {
				playSound(17);
				vibrate2(100);
				// Restarts the count read back by getElapsedFrames below.
				resetTimer();
				showElement(73, 0);
			}
			if (event == 1) {
				hideElement(73);
			}
			if (event == 2) {
				showElement(73, 0);
			}
			if (event == 3) {
				hideElement(73);
			}
			if (event == 4) {
				Actor.updateAll();
				// The splash ends after 80 frames, or after at least 4 frames when key 5 or
				// element 73 is pressed, so input at the very start cannot end it at once.
				if (getElapsedFrames() > 80 || getElapsedFrames() >= 4 && (isKeyPressed(5) || trackHold(73))) {
					finishSplash();
					break;
				}
			}
			if (event == 5) {
				fillBackground(0, 0, getScreenWidth(), getScreenHeight());
				Actor.paintAll();
				drawHint(28, 2068);
			}
			return;
		}
		// Screens 27 and 29 to 43 are handled by their own helpers; case 43 ends with break, which
		// like return leaves the method.
		case 29:
			runPhaseD(event);
			return;
		case 30:
			runPhaseE(event);
			return;
		case 31:
			runPhaseF(event);
			return;
		case 33:
			runPhaseG(event);
			return;
		case 34:
			runPhaseH(event);
			return;
		case 35:
			runPhaseI(event);
			return;
		case 36:
			runPhaseJ(event);
			return;
		case 37:
			runPhaseK(event);
			return;
		case 38:
			runPhaseL(event);
			return;
		case 39:
			runPhaseM(event);
			return;
		case 40:
			runPhaseN(event);
			return;
		case 41:
			runPhaseO(event);
			return;
		case 42:
			runPhaseP(event);
			return;
		case 43:
			runPhaseQ(event);
			break;
		default:
			break;
		}
	}
}
