/*
 * Static screen handlers that share one set of static fields, each called with a state code. State
 * 0 sets up on entry, 1 hides elements on exit, 4 reads input and advances per tick, and 5 draws.
 * Screens change only through setScreen. refreshScreen calls a handler's states itself before
 * jumping to screen 37, the screen whose drawing handleTransition overlays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static GameCanvas instance;
    /**
     * Indexed [group][row]. The handlers below read group 9 for the menu and group 8 for the
     * transition, using row fields such as 2, 3, 5, 6, 7, 8 and 9.
     */
    private static short[][][] animFrames;
    /**
     * Scratch row. After loadFrameToTemp, handlers adjust fields 3, 6 or 8 and pass it to
     * runCommand, so each change lasts only until the next load.
     */
    private static short[] drawParams;
    private static long[] longValues;
    private static String[] statsTitles;

    public static Graphics graphics = null;
    public static boolean soundOn;
    private static boolean loaded2;

    private static long lastTime;
    private static int ammoCount;
    private static int selectedItem2;
    private static int bombCount;
    private static int extraCount;
    private static int keyCount;
    private static int selectedItem3;
    /**
     * Kept in 0..statsTitles.length-1 by the wrapping in handleStats.
     */
    private static int statsIndex;
    private static int pendingScreen2;
    static int screenId;
    /**
     * Number of slots. Sprites 0..enemyCount-1 form the first set and enemyCount..2*enemyCount-1
     * the second.
     */
    private static int enemyCount;

    public static int[] codes;
    private static final int[] keyCodes;
    private static final Font smallFont;
    private static int nextScreen;

    private static boolean finished;
    private static boolean dirty2;
    private static boolean dirty3;
    private static int threshold;
    private static int bonus;
    private static byte[][][] levelData;
    /**
     * Set to 11 on entry. Input drops it to 10, which starts the countdown in the draw state. At 0
     * the update state switches screens.
     */
    private static int transitionTimer;
    private static int pendingScreen;
    private static String label;
    private static int cursor;
    private static boolean blinkOn;
    private static int baseScores[][];
    private static int[] offsets;
    static int itemCount;
    private static int[] cellTypes;
    private static int difficulty;

    private static void handleMainMenu(int state) {
        short[] frame;
        int pos;
        int index;
        if (state == 0) {
            layoutElement(73, 0, 0, 0);
            clearAnimStates();
            // The first set uses rows 10, 17, 24…, and the second loop uses rows 9, 16, 23…. With
            // enemyCount 2, sprites 0 and 1 take rows 10 and 17, and sprites 2 and 3 take rows 9
            // and 16.
            pos = 10;

            for (index = 0; index < enemyCount; ++index) {
                frame = animFrames[9][pos];
                // frame[7] is split into its high nibble and low four bits, so 0x35 passes 3 and
                // 5.
                initSprite(index, frame[2], frame[3], frame[5], frame[6], frame[9], frame[5] / 2, 0 + 2, getString2(frame[8]), frame[7] >> 4, frame[7] & 0xf);
                pos += 7;
            }

            pos = 9;

            for (index = enemyCount; index < enemyCount + enemyCount; ++index) {
                frame = animFrames[9][pos];
                initSprite(index, frame[2], frame[3], frame[5], frame[6], frame[9], frame[5] / 2, 0 + 2, getString2(frame[8]), frame[7] >> 4, frame[7] & 0xf);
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
                if (ammoCount > 0) {
                    if (hasAnyItemC() || trackHold(73)) {
                        playSound(10);
                        resetOrder(cellTypes);
                    }
                } else if (!isKeyPressed(18) && !trackHold(70)) {
                    if (isKeyPressed(19) || trackHold(71)) {
                        playSound(12);
                        setScreen(8);
                    }
                } else {
                    playSound(10);
                    pickNextCell();
                }
            }
        }

        if (state == 5) {
            short[][] frames = animFrames[9];
            index = 0;

            for (int count = frames.length; index < count; ++index) {
                short[] params;
                // Only rows for which playAnimation returns false are drawn by hand here.
                if (!playAnimation(9, index)) {
                    if (index == 1) {
                        loadFrameToTemp(9, index);
                        // Row 1 shows enemyCount as text. Field 8 is set to 124 only when there is
                        // more than one.
                        setDefaultParam(0, enemyCount + "");
                        if (enemyCount > 1) {
                            drawParams[8] = 124;
                        }

                        runCommand(drawParams);
                    }

                    if (index >= 4) {
                        // every 7 frames describe one enemy slot
                        pos = (index - 4) / 7;
                        // This return ends the whole draw, not just this row. With enemyCount 1,
                        // row 11 gives pos 1 and stops every later row.
                        if (pos >= enemyCount) {
                            return;
                        }

                        // Rows 10+7k refresh sprite k and rows 9+7k refresh sprite k+enemyCount,
                        // the same rows state 0 used. For example, row 9 gives pos 0 and refreshes
                        // sprite enemyCount.
                        if ((index - 10) % 7 == 0) {
                            updateSprite(pos);
                        } else if ((index - 9) % 7 == 0) {
                            updateSprite(pos + enemyCount);
                        } else {
                            loadFrameToTemp(9, index);
                            if (index != 4) {
                                params = drawParams;
                                params[3] += 0;
                            }

                            runCommand(drawParams);
                        }
                    }

                    // Rows 2 and 3 are alternatives, and ammoCount decides which one is drawn.
                    if (index == 2 && ammoCount == 0) {
                        params = frames[index];
                        runCommand(params);
                    }

                    if (index == 3 && ammoCount > 0) {
                        params = frames[index];
                        runCommand(params);
                    }
                }
            }

        }
    }

    private static void handleTransition(int state) {
        if (state == 0) {
            transitionTimer = 11;
            setCompleteFlag();
            playSound(nextScreen);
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
            if (transitionTimer > 10 && getStateCount() > 3 && (hasAnyItemC() || trackHold(73))) {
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
                    if (!playAnimation(8, index)) {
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
     * Does nothing when difficulty is 0. Otherwise it runs states 4 then 0 of pendingScreen's
     * handler and switches to screen 37, with finished held true for the whole sequence.
     */
    private static void refreshScreen() {
        if (difficulty != 0) {
            finished = true;
            pendingScreen = pendingScreen2;
            applyTransition();
            onScreenEvent(pendingScreen, 4);
            onScreenEvent(pendingScreen, 0);
            setScreen(37);
            applyTransition();
            finished = false;
        }
    }

    private static void handleStats(int state) {
        if (state == 0) {
            statsIndex = 0;
        }

        if (state == 4) {
            if (hasAnyItemB()) {
                --statsIndex;
                // The index wraps in both directions. With three titles, going back from 0 gives 2
                // and going forward from 2 gives 0.
                if (statsIndex < 0) {
                    statsIndex = statsTitles.length - 1;
                }
            } else if (hasAnyItemD()) {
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
            drawStringOnScreen(statsTitles.length + "-" + (statsIndex + 1), 80, 30, 20);
            drawStringOnScreen(statsTitles[statsIndex], 110, 30, 20);
            graphics.setColor(65280);
            // Page 1 prints raw longValues, while pages 0 and 2 go through formatNumber with
            // indices 0, 1, 7 and 8.
            switch (statsIndex) {
                case 0:
                    drawStringOnScreen("CUR:  " + formatNumber(0), 20, 50, 20);
                    drawStringOnScreen("MAX:  " + formatNumber(1), 20, 70, 20);
                    break;
                case 1:
                    drawStringOnScreen("AVG:  " + longValues[2], 20, 50, 20);
                    drawStringOnScreen("MAX:  " + longValues[3], 20, 70, 20);
                    drawStringOnScreen("MIN:  " + longValues[4], 20, 90, 20);
                    break;
                case 2:
                    drawStringOnScreen("LAST:  " + formatNumber(7) + " ms", 20, 50, 20);
                    drawStringOnScreen("MAX :  " + formatNumber(8) + " ms", 20, 70, 20);
            }

            drawStringOnScreen("BACK", 399, 239, 40);
            graphics.setColor(16777215);
            drawStringOnScreen("Resume:", 20, 160, 20);
            drawStringOnScreen("Press RSK", 80, 160, 20);
            drawStringOnScreen("Switch:", 20, 180, 20);
            drawStringOnScreen("Press LEFT/RIGHT", 80, 180, 20);
            drawStringOnScreen("Reset:", 20, 200, 20);
            drawStringOnScreen("Press 0", 80, 200, 20);
            System.gc();
        }
    }
}
