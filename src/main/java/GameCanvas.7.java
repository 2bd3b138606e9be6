/*
 * Runs the game's screens as a state machine of static handlers, each taking a phase number: 0
 * sets up labels, buttons and sound, 1 activates touch buttons, 4 reads keys and taps and changes
 * state, and 5 draws. The menu handler also uses phase 2 to re-place its buttons and phase 3 to
 * activate them again. The handlers shown cover the pause menu, the pre-race countdown, the retry
 * and message panels that share layout 7, and the results screen, and they exchange data through
 * the class's static fields rather than through arguments. Race setup copies levelParams and
 * upgradeBonus into Race before the countdown starts, and the results screen turns raceTime,
 * crashCount and the other race counters into scoreParts and the saved totals. After the results,
 * selectNextLevel searches the 25 levels, five per world, for the next one to offer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static GameCanvas gc;
    public static boolean fullScreen;
    private static boolean running;
    private static boolean paused;
    private static long lastTime;
    private static boolean repaintPending;
    static int state;
    private static boolean stateChanged;
    public static int levelIndex;
    private static int stateTimer;
    private static int frameCount;
    private static boolean keyRepeat;
    private static String statusText;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static int dragX;
    private static int dragY;
    private static int releaseX;
    private static int releaseY;
    private static int pointerState;
    /**
     * Per-mille bonuses applied in setupRace: index 0 to acceleration, 1 to top speed and 2 to
     * grip, so a value of 100 adds a tenth.
     */
    private static int[] upgradeBonus;
    private static String versionText;
    private static short[][] textLines;
    private static int[] unlockQueue;
    private static int unlockCount;
    private static int unlockIndex;
    private static int[] keyMap;
    private static final int[] KEY_CODES;
    static int worldIndex;
    private static int levelInWorld;
    private static int selectedWorld;
    private static short[] scoreDigits;
    private static long raceTime;
    private static long raceClock;
    private static int crashCount;
    private static long timeBonusMillis;
    static int pickups;
    static int tricks;
    private static int distanceScore;
    private static int flips;
    /**
     * Rows indexed by level 0 to 24; column 7 is compared with totalStars in isLevelPlayable.
     */
    private static int[][] levelData;
    /**
     * Parameters of the loaded level: setupRace reads entries 9, 10 and 14, and resultsState reads
     * entries 1 and 3 as times in seconds for level types 1 and 2.
     */
    public static int[] levelParams;
    private static int gameMode;
    private static int levelType;
    public static boolean countdownActive;
    private static int baseAcceleration;
    public static boolean levelLoaded;
    private static short[] menuItems;
    private static boolean[] menuItemEnabled;
    private static boolean menuDirty;
    private static boolean menuReload;
    private static int menuSelection;
    private static boolean quickExit;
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
    private static String playerName;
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
    private static int pendingAwards;
    private static boolean countdownPaused;
    private static boolean restarting;
    public static int[] textColors;
    private static int boxTextId;
    private static int boxFont;
    private static int boxColor;
    /**
     * -1 draws the box through drawTextBox; any other value draws the pre-split boxTextLines.
     */
    private static int boxScroll;
    private static int boxLineHeight;
    private static int boxLines;
    private static String[] boxTextLines;
    private static int boxLineCount;
    private static int boxTextOffset;
    private static SpriteFont[] fonts;
    public static SpriteFont[] sprites;
    static Race race;
    /**
     * Per-level status bytes; a level counts as playable only when its entry is -2 and enough
     * stars have been collected.
     */
    private static byte[] levelStatus;
    private static int totalStars;
    private static int totalScore;
    /**
     * Indexed by screen, then element, then field; fields 2 and 3 are passed to placeButton as
     * positions, and field 8 holds a text id.
     */
    private static short[][][] layouts;
    /**
     * Scratch copy filled by copyElement, so an element can be drawn with an offset without
     * changing the layout.
     */
    private static short[] tempElement;
    private static int confirmAction;
    private static int confirmText;
    public static Graphics graphics = null;
    private static int screenWidth = 400;
    private static int screenHeight = 240;
    /**
     * Added to countdownTimer every frame; the countdown needs 1000 of it for each step.
     */
    static int frameDelta;

    private static void mainMenuState(int phase) {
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
            boolean fromGame = getPreviousState() == 27;
            menuItemEnabled[MathUtil.indexOf(menuItems, 2072)] = fromGame;
            menuItemEnabled[MathUtil.indexOf(menuItems, 2073)] = fromGame;
            menuItemEnabled[MathUtil.indexOf(menuItems, 1053)] = gameMode != 0;
            if (Display2.getState(0) != 10) {
                Display2.stop(0);
            }
            if (Display2.getState(0) != 10) {
                Display2.stop(0);
            }
            // The selection restarts at the first entry every time the menu is entered.
            menuSelection = 0;
            String title = getText(gameMode == 0 ? 1036 : 1037 + worldIndex);
            clearLabels();
            StringBuffer buffer = new StringBuffer();
            // Label 0 joins text 2077, a colon and the player name; label 1 shows text 1036 in
            // gameMode 0, and otherwise 1037 plus worldIndex.
            setLabel(0, 107, 11, 185, 21, 6, 92, 2, buffer.append(getText(2077)).append(": ").append(playerName).toString(), 1, 0);
            setLabel(1, 50, 109, 68, 17, 3, 34, 2, title, 1, 0);
            setLabel(2, 227, 97, 104, 20, 3, 52, -2, getText(layouts[2][18][8]), 1, 3);
            setLabel(3, 227, 97, 104, 20, 3, 52, -2, getText(layouts[2][19][8]), 1, 0);
            placeButton(37, layouts[2][12][2], layouts[2][12][3], 0);
            // Buttons 38 and 39 act only while shortcutsEnabled is set, which mirrors whether the
            // previous state was 27.
            if (fromGame) {
                shortcutsEnabled = true;
            } else {
                shortcutsEnabled = false;
            }
            placeButton(38, layouts[2][16][2], layouts[2][16][3], 0);
            placeButton(39, layouts[2][20][2], layouts[2][20][3], 0);
            placeButton(40, layouts[2][24][2], layouts[2][24][3], 0);
            placeButton(42, layouts[2][32][2], layouts[2][32][3], 0);
            placeButton(43, layouts[2][34][2], layouts[2][34][3], 0);
            placeButton(41, layouts[2][28][2], layouts[2][28][3], 0);
            placeButton(44, layouts[2][36][2], layouts[2][36][3], 0);
        }
        if (phase == 1) {
            // Activates the eight menu buttons 37 to 44, plus buttons 67 and 68, which phase 4
            // reads as confirm and back.
            for (int button = 37; button <= 44; button++) {
                activateButton(button);
            }
            activateButton(67);
            activateButton(68);
        }
        if (phase == 2) {
            placeButton(37, layouts[2][12][2], layouts[2][12][3], 0);
            placeButton(38, layouts[2][16][2], layouts[2][16][3], 0);
            placeButton(39, layouts[2][20][2], layouts[2][20][3], 0);
            placeButton(40, layouts[2][24][2], layouts[2][24][3], 0);
            placeButton(42, layouts[2][32][2], layouts[2][32][3], 0);
            placeButton(43, layouts[2][34][2], layouts[2][34][3], 0);
            placeButton(41, layouts[2][28][2], layouts[2][28][3], 0);
            placeButton(44, layouts[2][36][2], layouts[2][36][3], 0);
        }
        if (phase == 3) {
            for (int button = 37; button <= 44; button++) {
                activateButton(button);
            }
            activateButton(67);
            activateButton(68);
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
            } else if (!isKeyPressed(19) && !isButtonTapped(68)) {
                if (isFirePressed() && menuItemEnabled[menuSelection] || isButtonTapped(67)) {
                    // Every entry except 1053, 1062 and 2071 sets confirmAction and confirmText
                    // and pushes state 25, instead of acting at once.
                    switch (menuItems[menuSelection]) {
                        case 1053:
                            pushState(23);
                            break;
                        case 1062:
                            pushState(21);
                            break;
                        case 1063:
                            confirmAction = 9;
                            confirmText = 1059;
                            pushState(25);
                            break;
                        case 2071:
                            goBack();
                            break;
                        case 2072:
                            confirmAction = 8;
                            confirmText = 2135;
                            pushState(25);
                            break;
                        case 2073:
                            confirmAction = 4;
                            confirmText = 2131;
                            pushState(25);
                            break;
                        case 2074:
                            confirmAction = 5;
                            confirmText = 2132;
                            pushState(25);
                            break;
                        case 2075:
                            confirmAction = 7;
                            confirmText = 2134;
                            pushState(25);
                            break;
                        case 2076:
                            confirmAction = 6;
                            confirmText = 2133;
                            pushState(25);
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
                goBack();
                playSound(12);
            }
            // Taps on 38 and 39 are ignored unless shortcutsEnabled is set; button 40 picks action
            // 7 or 5 from gameMode, matching the text of the toggled entry.
            if (isButtonTapped(37)) {
                playSound(10);
                goBack();
            } else if (isButtonTapped(38) && shortcutsEnabled) {
                playSound(10);
                confirmAction = 8;
                confirmText = 2135;
                pushState(25);
            } else if (isButtonTapped(39) && shortcutsEnabled) {
                playSound(10);
                confirmAction = 4;
                confirmText = 2131;
                pushState(25);
            } else if (isButtonTapped(40)) {
                if (gameMode == 0) {
                    playSound(10);
                    confirmAction = 7;
                    confirmText = 2134;
                    pushState(25);
                } else {
                    playSound(10);
                    confirmAction = 5;
                    confirmText = 2132;
                    pushState(25);
                }
            } else if (isButtonTapped(41)) {
                playSound(10);
                confirmAction = 6;
                confirmText = 2133;
                pushState(25);
            } else if (isButtonTapped(42)) {
                playSound(10);
                confirmAction = 1;
                confirmText = 1059;
                pushState(25);
            } else if (isButtonTapped(43)) {
                playSound(10);
                pushState(23);
            } else if (isButtonTapped(44)) {
                playSound(10);
                pushState(21);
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
                redrawMenu();
            }
            short[][] elements = layouts[2];
            int length = elements.length;
            for (int i = 0; i < length; i++) {
                // Elements 3 and 5 of layout 2 are drawn directly, and elements 4 and 6 become
                // slots 0 and 1; this happens only while state is 30.
                if (!isElementHidden(2, i) && state == 30) {
                    switch (i) {
                        case 3:
                        case 5:
                            drawElement(elements[i]);
                            break;
                        case 4:
                            drawSlot(0);
                            break;
                        case 6:
                            drawSlot(1);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static void restartLevel() {
        restarting = true;
        setState(42);
    }

    /**
     * Phase 0 configures the race and loads the level, phase 4 steps a one-second countdown driven
     * by frameDelta, and phase 5 draws the race with a sliding digit sprite on top. A second after
     * the fourth step it enters state 27 with raceClock cleared.
     */
    private static void countdownState(int phase) {
        if (phase == 0) {
            setupRace();
            freeMemory();
            Display2.stop(0);
            Display2.stop(0);
            Thread.yield();
            prepareLevel();
            countdownTimer = 0;
            countdownStep = -1;
            levelLoaded = false;
            race.setMode(2);
        }
        if (phase == 1) {
            countdownActive = true;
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
                        Display2.stop(0);
                        Display2.stop(0);
                        Display2.flush();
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
                        Display2.stop(0);
                        Display2.stop(0);
                        freeMemory();
                        Display2.flush();
                        playSound(16);
                        countdownDigit = 1;
                        countdownTimer = 0;
                        Thread.yield();
                    }
                    break;
                case 1:
                    if (countdownElapsed(1000L)) {
                        countdownStep = 2;
                        Display2.stop(0);
                        Display2.stop(0);
                        freeMemory();
                        Display2.flush();
                        playSound(16);
                        countdownDigit = 0;
                        countdownTimer = 0;
                        Thread.yield();
                    }
                    break;
                case 2:
                    if (countdownElapsed(1000L)) {
                        countdownStep = 3;
                        Display2.stop(0);
                        Display2.stop(0);
                        freeMemory();
                        Display2.flush();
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
                        Display2.stop(0);
                        Display2.stop(0);
                        freeMemory();
                        Display2.flush();
                        // One second after the final signal, state 27 begins and raceClock starts
                        // from zero.
                        setState(27);
                        raceClock = 0L;
                        Thread.yield();
                    }
                    break;
                default:
                    break;
            }
        }
        if (phase == 5) {
            setClip(0, 0, screenWidth, screenHeight);
            Race.draw();
            // The race is always drawn, but the digit only in state 31.
            if (state != 31) {
                return;
            }
            // The digit slides from x -54 to 200 during the first 100 of each step, rests at 200,
            // and after 500 moves from 200 toward 450 over the next 100.
            int x = 200;
            if (countdownTimer < 100) {
                x = MathUtil.interpolate(countdownTimer, 100L, -54, 200);
            } else if (countdownTimer > 500) {
                x = MathUtil.interpolate(countdownTimer - 500, 100L, 200, 450);
            } else if (countdownTimer > 600) {
                return;
            }
            drawSprite(80, countdownDigit, 0L, x, 95, 0);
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
     * Copies level parameters into Race as values shifted left by 8, then applies the per-mille
     * upgrade bonuses; baseAcceleration keeps the boosted acceleration for later use.
     */
    private static void setupRace() {
        Race.running = false;
        resetVehicle();
        Race.speed = levelParams[9] << 8;
        // This parses as (levelParams[10] * 10) << 8, so a value of 12 becomes 120 * 256 = 30720.
        Race.maxSpeed = levelParams[10] * 10 << 8;
        Race.grip = 33280;
        // Shift binds more loosely than addition, so this is ((levelParams[14] + 20) << 8) / 20: a
        // value of 40 gives 15360 / 20 = 768, and a bonus of 100 then adds 768 * 100 / 1000 = 76,
        // for 844.
        Race.acceleration = (levelParams[14] + 20 << 8) / 20;
        Race.acceleration += Race.acceleration * upgradeBonus[0] / 1000;
        Race.maxSpeed += Race.maxSpeed * upgradeBonus[1] / 1000;
        Race.grip += Race.grip * upgradeBonus[2] / 1000;
        baseAcceleration = Race.acceleration;
    }

    /**
     * Shows a randomly chosen text between 2059 and 2064 on the shared panel. In phase 4, key 18
     * or button 69 restarts the level, and key 19 or button 72 leaves to state 5 when quickExit is
     * set, or otherwise calls abortRace and goes to state 8.
     */
    private static void retryState(int phase) {
        if (phase == 0) {
            Display2.reset();
            playSound(7);
            showText(randomBetween(2059, 2064));
            clearLabels();
            setLabel(0, 29, 114, 72, 16, 3, 36, 2, getText(1037 + worldIndex), 1, 0);
            // Field 8 of element 2 in layout 7 is a text id that both panel screens set;
            // messageState puts 1064 in the same place.
            layouts[7][2][8] = 1065;
        }
        if (phase == 1) {
            activateButton(67);
            activateButton(68);
            activateButton(69);
            activateButton(72);
        }
        if (phase == 4) {
            updateScroll();
            if (isKeyPressed(18) || isButtonTapped(69)) {
                playSound(10);
                restartLevel();
                return;
            }
            if (isKeyPressed(19) || isButtonTapped(72)) {
                playSound(12);
                if (quickExit) {
                    switchState(5);
                    return;
                }
                // abortRace runs before the switch, and only on the path to state 8.
                abortRace();
                switchState(8);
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
        boolean ready = transitionTicks() >= 10;
        short[][] elements = layouts[7];
        int length = elements.length;
        for (int i = 0; i < length; i++) {
            if (!isElementHidden(7, i)) {
                if (i >= 3 && i <= 7) {
                    if (ready) {
                        drawElement(elements[i]);
                    } else {
                        // slide the panel in from the right
                        copyElement(7, i);
                        // The offset is (10 - ticks) * 400 / 10: 400 at tick 0, 200 at tick 5 and
                        // 40 at tick 9, before the ready branch draws the element in place.
                        tempElement[2] += (10 - transitionTicks()) * 400 / 10;
                        drawElement(tempElement);
                    }
                }
                if (i == 8 && ready) {
                    if (boxScroll == -1) {
                        drawTextBox((boxFont << 4) + boxColor, boxTextId, 131, 69, 180, 75, 3, 1);
                    } else {
                        beginText(boxFont, boxColor);
                        // The clip covers boxLines lines starting at y 69, so scrolled lines
                        // outside the box are cut off; anchor 17 is HCENTER | TOP, which centres
                        // each line at x 221.
                        setClip(0, 69, 400, boxLineHeight * boxLines);
                        int y = 69 + boxTextOffset;
                        int line = 0;
                        while (line < boxLineCount) {
                            drawString(boxFont, boxTextLines[line], 221, y, 17);
                            line++;
                            y += boxLineHeight;
                        }
                        endText();
                    }
                }
                if (i == 10) {
                    for (int slot = 0; slot < 8; slot++) {
                        drawSlot(slot);
                    }
                }
                // Element 12 shows while the level is loading, and element 13 replaces it once
                // levelLoaded is set and more than 20 ticks have passed.
                if (i == 12 && !levelLoaded) {
                    drawElement(elements[i]);
                }
                if (i == 13 && levelLoaded && transitionTicks() > 20) {
                    drawElement(elements[i]);
                }
            }
        }
    }

    /**
     * Fits as many whole lines as the 180-wide, 75-pixel-tall box can hold: a font 14 high with
     * leading 2 gives 16, and 75 / 16 = 4 lines.
     */
    private static void showText(int textId) {
        int lineHeight = fonts[0].getHeight() + fonts[0].getLeading();
        setupTextBox(0, 1, textId, 180, lineHeight, 75 / lineHeight);
    }

    /**
     * Shows the level-specific text 2105 plus levelIndex on the shared panel. After 20 transition
     * ticks, any key or button 73 either shows the queued pendingMessage once or, when none is
     * queued, switches to state 35.
     */
    private static void messageState(int phase) {
        if (phase == 0) {
            Display2.reset();
            playSound(6);
            showText(2105 + levelIndex);
            clearLabels();
            setLabel(0, 29, 114, 72, 16, 3, 36, 2, getText(1037 + worldIndex), 1, 0);
            layouts[7][2][8] = 1064;
            placeButton(73, 0, 0, 0);
        }
        if (phase == 1) {
            activateButton(73);
        }
        if (phase == 4) {
            updateScroll();
            if (transitionTicks() > 20 && isAnyKeyPressed() || transitionTicks() > 20 && isButtonTapped(73)) {
                playSound(10);
                if (pendingMessage < 0) {
                    switchState(35);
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
            if (levelType == 1 || levelType == 2) {
                fastTime = levelParams[1] * 1000L;
                slowTime = levelParams[3] * 1000L;
            }
            // The time score is 2000 at or below the fast time, 200 at or beyond the slow time,
            // and interpolated in between; with the defaults, a 180000 ms race sits 120000 ms into
            // the 240000 ms span.
            if (raceTime <= fastTime) {
                scoreParts[0] = 2000;
            } else if (raceTime >= slowTime) {
                scoreParts[0] = 200;
            } else {
                scoreParts[0] = MathUtil.interpolate(raceTime - fastTime, slowTime - fastTime, 2000, 200);
            }
            // The time bonus rounds to the nearest second at 10 points each: 12499 ms gives 120
            // and 12500 ms gives 130.
            scoreParts[1] = (int) ((timeBonusMillis + 500L) / 1000L * 10L);
            scoreParts[2] = distanceScore;
            scoreParts[3] = 20 * flips;
            scoreParts[4] = 10 * pickups;
            scoreParts[5] = 20 * tricks;
            // Each crash costs 100, so the sum can go negative before the clamp below.
            scoreParts[6] = -100 * crashCount;
            scoreParts[7] = 0;
            for (int part = 0; part < 7; part++) {
                scoreParts[7] += scoreParts[part];
            }
            scoreParts[7] = Math.max(0, scoreParts[7]);
            for (int part = 0; part < 8; part++) {
                shownScoreParts[part] = 0;
            }
            // save with the new total, then show the old one while counting up
            int previousScore = totalScore;
            // The total is capped at 999999. It is added back for display either when the player
            // skips or when the last part finishes counting, never both, because both paths move
            // to donePhase.
            totalScore = Math.min(999999, totalScore + scoreParts[7]);
            saveProgress(false);
            totalScore = previousScore;
            placeButton(73, 0, 0, 0);
            playSound(0);
        }
        if (phase == 1) {
            activateButton(73);
            // The continue and back buttons are activated only when no awards or unlocks remain to
            // be shown.
            if (pendingAwards <= 0 && unlockCount <= 0) {
                activateButton(67);
                activateButton(68);
                activateButton(70);
                activateButton(71);
            }
        }
        if (phase == 4) {
            resultTicks++;
            if (resultPhase != donePhase) {
                // Skipping copies every part to the display, reveals all eight and adds the total
                // at once.
                if (isAnyKeyPressed() || isButtonTapped(73)) {
                    playSound(26);
                    resultPhase = donePhase;
                    revealedParts = 8;
                    for (int part = 0; part < 8; part++) {
                        shownScoreParts[part] = scoreParts[part];
                    }
                    totalScore = Math.min(999999, totalScore + scoreParts[7]);
                }
            } else if (pendingAwards <= 0 && unlockCount <= 0) {
                if (!isKeyPressed(18) && !isButtonTapped(70)) {
                    if (isKeyPressed(19) || isButtonTapped(71)) {
                        playSound(12);
                        setState(8);
                    }
                } else {
                    playSound(10);
                    selectNextLevel();
                }
            } else if (isAnyKeyPressed() || isButtonTapped(73)) {
                playSound(10);
                if (pendingAwards > 0) {
                    setState(36);
                } else {
                    showUnlocks(unlockQueue);
                }
            }
        }
        if (phase == 5) {
            short[][] elements = layouts[1];
            int length = elements.length;
            for (int i = 0; i < length; i++) {
                if (!isElementHidden(1, i)) {
                    if (i == 5 && starCount > 0) {
                        // Stars are centred on x 200 with 24-pixel spacing, so three stars sit at
                        // x 176, 200 and 224.
                        int x = 200 - (starCount - 1) * 24 / 2;
                        if (resultPhase > 0) {
                            int star = 0;
                            while (star < starCount) {
                                drawSprite(63, 0, 0L, x, 70, 0);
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
                                starSprite.draw(graphics, 0, 0, x, 70, 0);
                                star++;
                                x += 24;
                            }
                        }
                    }
                    if (i == 8 && starCount <= 0) {
                        drawElement(elements[i]);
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
                        // MathUtil.approach, and drawing stops there for this frame, so the parts
                        // finish strictly in order.
                        if (resultPhase == countingPhase) {
                            if (scoreParts[part] == shownScoreParts[part]) {
                                settled = true;
                            } else {
                                settled = false;
                                shownScoreParts[part] = MathUtil.approach(shownScoreParts[part], 50, scoreParts[part]);
                            }
                        }
                        copyElement(1, i);
                        drawNumber(MathUtil.packNumber(shownScoreParts[part], 1146), elements[i]);
                        if (resultPhase == countingPhase) {
                            if (!settled) {
                                return;
                            }
                            // When the newest revealed part settles, revealedParts grows by one;
                            // when the total settles, the code plays sound 26, enters donePhase
                            // and adds part 7 to totalScore.
                            if (part == revealedParts - 1) {
                                if (i == 24) {
                                    playSound(26);
                                    resultPhase = donePhase;
                                    resultTicks = 0;
                                    totalScore = Math.min(999999, totalScore + scoreParts[part]);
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
                    if (i == 28 && resultPhase == donePhase && pendingAwards == 0 && unlockCount == 0) {
                        drawElement(elements[i]);
                    }
                    if (i == 29 && (resultPhase != donePhase || pendingAwards > 0 || unlockCount > 0)) {
                        drawElement(elements[i]);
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
        int firstLevel = worldIndex * 5;
        int lastLevel = firstLevel + 5 - 1;
        for (int level = levelIndex + 1; level <= lastLevel && next < 0; level++) {
            if (isLevelPlayable(level)) {
                next = level;
            }
        }
        for (int level = firstLevel; level < levelIndex && next < 0; level++) {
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
            selectedWorld = worldIndex = next / 5;
            levelInWorld = next % 5;
        }
        setState(14);
    }

    /**
     * Needs status -2 and a totalStars count at least equal to the level's requirement in column 7
     * of levelData; the level must be between 0 and 24.
     */
    private static boolean isLevelPlayable(int level) {
        if (levelStatus[level] == -2 && totalStars >= levelData[level][7]) {
            return true;
        }
        return false;
    }
}
