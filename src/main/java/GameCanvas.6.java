/*
 * Runs the in-level loop and the result screen of a driving game on a 400 by 240 canvas, with
 * every piece of state held in static fields. renderState is called with a state number: 0 sets up
 * the level, 4 advances timers, objects and the goal check once per frame, and 5 draws the
 * background, the tutorial overlay, the HUD, messages, the ticker and notices in that order.
 * finishLevel turns elapsed time or score into stars, records newly unlocked entries in
 * layouts[9], saves, and switches to screen 29. updateResultScreen then plays the slide-in result
 * sequence from the levelCleared flag. Drawing goes through the shared drawParams scratch row,
 * which loadLayout fills and callers patch before drawElement.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Apart from instance, all state is static, so every method here reads and writes one shared set
 * of timers, scores and layout tables.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static GameCanvas instance;
    public static boolean initialized;
    public static int frameCount;
    private static int animTick;
    private static boolean needsRepaint;
    private static long lastTime;
    private static boolean isPaused;
    static int screenId;
    private static boolean started;
    private static short[] bankList;
    private static String statusText;
    private static short[] notifyList;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTarget;
    private static byte[][][] frameData;
    private static int loadStep;
    private static String dialogTitle;
    private static int dialogType;
    private static int[] paramValues;
    private static int resultStep;
    private static int[] pendingNotices;
    private static int pendingNoticeCount;
    private static int[] layoutIds;
    private static byte[] unlockFlags;
    private static int menuIndex;
    private static int menuCount;
    private static final int[] palette;
    static int worldIndex;
    private static final Font font;
    /**
     * Milliseconds summed from frameDelta while timerRunning is set; compared against
     * rankThresholds multiplied by 1000.
     */
    private static long elapsedTime;
    private static long tickCount;
    private static int playCount;
    private static long timeLimit;
    /**
     * In modes 1 and 2 this is recomputed each update as timeLimit minus elapsedTime and may go
     * negative.
     */
    private static long timeRemaining;
    static int pickupCount;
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
     * One row per unlockable entry, 25 rows in five tiers of five; column 0 is the entry kind (1
     * to 3) and column 7 the star total that unlocks it.
     */
    private static int[][] unlockTable;
    /**
     * Only indices 1 to 3 are read; index 1 is the strictest. In modes 1 and 2 they are seconds,
     * in mode 3 score points.
     */
    public static int[] rankThresholds;
    private static int stageMode;
    /**
     * Modes 1 and 2 are timed and mode 3 is scored; mode 0 draws no rank and no speed gauge.
     */
    private static int mode;
    /**
     * Counts down once per drawn HUD frame; element 17 shows only in its last 20 frames.
     */
    private static int flashTimer;
    public static boolean timerRunning;
    /**
     * Follows GameObject.speed by 1 per HUD frame; the bar is full at 166.
     */
    public static int gaugeValue;
    private static short gaugeFrame;
    /**
     * Current needle angle, eased each frame toward needleTarget, which stays within
     * needleMin..needleMax.
     */
    private static int needleAngle;
    private static int needleTarget;
    private static int needleMin;
    private static int needleMax;
    private static int needleRange;
    private static int speedRange;
    private static String rankLabel;
    private static String tickerText;
    /**
     * Left edge of the scrolling ticker text; it starts at 399 and moves 2 pixels left per drawn
     * frame.
     */
    private static int tickerX;
    private static int tickerWidth;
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
    private static int carX;
    private static int slideSpeed;
    private static boolean cgiPlayed;
    private static int unlockMessageId;
    private static int unlockedTier;
    private static int starsEarned;
    private static int unlockCount;
    private static boolean hudHidden;
    private static boolean hudOverride;
    public static boolean loading;
    private static GameObject[] objects;
    public static int[] itemIds;
    public static Animation[] animations;
    static GameObject player;
    /**
     * Five entries per world, indexed from worldIndex * 5; finishLevel counts only positive
     * values.
     */
    private static byte[] starRecords;
    private static int totalStars;
    public static byte tutorialVariant;
    /**
     * -1 means no override; any other value replaces the computed stars for one finishLevel call
     * and is then reset.
     */
    private static int forcedStars;
    private static String[] rankNames;
    private static int loadTotal;
    private static int loadDone;
    private static short[][][] layouts;
    /**
     * Scratch row filled by loadLayout, then patched (position at index 2, style at 7, frame at 8)
     * before drawElement.
     */
    private static short[] drawParams;
    private static int selectedElement;
    public static Graphics graphics = null;
    private static int screenWidth = 400;
    private static int screenHeight = 240;
    /**
     * Milliseconds for this frame, added to elapsedTime and used to predict the remaining time
     * after this frame.
     */
    static int frameDelta;

    /**
     * State 0 sets up the level, 1 and 3 hide elements 30 to 35, 4 is per-frame logic and 5 is
     * drawing; several checks can run for one value.
     */
    private static void renderState(int state) {
        if (state == 0) {
            initLevel();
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
            // While animTick is negative, elements 30 to 35 are laid out again with mode 3, before
            // and after GameObject.onResume.
            if (animTick < 0) {
                for (int i = 30; i < 36; i++) {
                    layoutElement(i, 0, 0, 3);
                }
            }

            GameObject.onResume();
            // While loading, only element 73 and the progress bar advance; the return skips
            // timers, object updates and the goal check for this frame.
            if (loading) {
                layoutElement(73, 0, 0, 0);
                for (int i = 30; i < 36; i++) {
                    hideElement(i);
                }
                updateProgress();
                return;
            }
            if (animTick < 0) {
                for (int i = 30; i < 36; i++) {
                    layoutElement(i, 0, 0, 3);
                }
            }

            tickCount += 1L;
            boolean finished;
            // Stopping the timer also zeroes elapsedTime on every frame, so it restarts from 0
            // when turned back on.
            if (!timerRunning) {
                elapsedTime = 0L;
                finished = false;
            } else {
                elapsedTime += (long) frameDelta;
                switch (mode) {
                    case 1:
                        timeRemaining = timeLimit - elapsedTime;
                        if (timeRemaining <= 0L) {
                            // In mode 1, running out of time only changes the screen; mode 2 below
                            // ends the level as failed through finishLevel.
                            setScreen(43);
                            finished = true;
                            break;
                        }
                        finished = false;
                        break;
                    case 2:
                        timeRemaining = timeLimit - elapsedTime;
                        if (timeRemaining <= 0L) {
                            finishLevel(false);
                            finished = true;
                            break;
                        }
                        // Warn once per remaining minute, then once more at 30 seconds
                        long nextRemaining = timeRemaining - frameDelta;
                        // A warning fires when this frame crosses a minute boundary. Example:
                        // timeRemaining 120010 and frameDelta 50 give nextRemaining 119960;
                        // 120010/60000 = 2 is greater than 1, so the warning shows (1 + 1) * 60000
                        // = 120000 ms.
                        if (timeRemaining >= 60000L) {
                            long nextMinutes = nextRemaining / 60000L;
                            if (timeRemaining / 60000L > nextMinutes) {
                                playSound(30);
                                showMessage(new StringBuffer().append(getString(2066))
                                        .append(" ")
                                        .append(MathUtil.formatTime((nextMinutes + 1L) * 60000L))
                                        .toString());
                            }
                        } else if (timeRemaining >= 30000L && nextRemaining < 30000L) {
                            // Fires only on the frame that drops below 30 s: 30020 with frameDelta
                            // 50 gives 29970, and the next frame starts below 30000.
                            playSound(30);
                            showMessage(new StringBuffer().append(getString(2066))
                                    .append(" ")
                                    .append(MathUtil.formatTime(30000L))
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
                    selectedElement = i;
                    anyVisible = true;
                }
            }
            if (!anyVisible) {
                selectedElement = -1;
            }
            GameObject.updateAll();
            updateEffects();
            // Reaching the goal switches to screen 28 only while GameObject.finishEnabled is set;
            // otherwise play goes on.
            if (GameObject.isGoalReached() && GameObject.finishEnabled) {
                setScreen(28);
            }
        }

        if (state == 5) {
            GameObject.beginDraw();
            // Drawing order sets layering: background first, then tutorial, HUD, message,
            // progress, ticker and notices on top.
            setClip(0, 0, screenWidth, screenHeight);
            GameObject.drawBackground();
            if (screenId == 27) {
                // clearSelection sets tutorialStep to -1, so once the player is slow on step 0 the
                // whole overlay stops for later frames.
                if (tutorialStep == 0 && GameObject.speed < 30) {
                    clearSelection();
                } else {
                    if (hintTextId != -1) {
                        drawDialogFrame(4, 50, 50);
                        drawTextBox(0, getString(hintTextId), 90, 50, 290, 6);
                    }
                    int playerX = player.screenX;
                    int playerY = player.screenY;
                    // Animation 87 frame is tutorialStep + 36 and sits on the player; step 3 is
                    // drawn at the origin instead.
                    if (tutorialStep >= 0 && tutorialStep != 16) {
                        if (tutorialVariant == 0) {
                            if (tutorialStep == 3) {
                                drawAnimation(87, tutorialStep + 36, (long) frameCount, 0, 0, 0);
                            } else {
                                drawAnimation(87, tutorialStep + 36, (long) frameCount, playerX, playerY, 0);
                            }
                        } else if (tutorialStep != 1 && tutorialStep != 4) {
                            if (tutorialStep == 2) {
                                drawAnimation(87, 43, (long) frameCount, playerX, playerY, 0);
                            } else if (tutorialStep == 3) {
                                drawAnimation(87, tutorialStep + 36, (long) frameCount, 0, 0, 0);
                            } else {
                                drawAnimation(87, tutorialStep + 36, (long) frameCount, playerX, playerY, 0);
                            }
                        } else {
                            drawAnimation(87, 42, (long) frameCount, playerX, playerY, 0);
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

            drawMessage();
            // Percentage from the load counters, skipped when loadTotal is 0 to avoid dividing by
            // zero; 3 of 12 gives 25.
            if (loading && loadTotal > 0) {
                drawProgress(loadDone * 100 / loadTotal, 0, 0);
            }
            if (screenId == 27) {
                // Scrolling ticker: drop the text once it has left the screen, then show the next queued notice
                if (tickerText != null && (tickerX -= 2) < -1 - tickerWidth) {
                    tickerText = null;
                }
                // A new ticker starts only when none is showing; it takes pendingNotices[0], uses
                // string 1116 + 2 * id as parameter 0 (notice 3 gives 1122), and removes that
                // notice from the queue.
                if (tickerText == null && pendingNoticeCount > 0) {
                    setParam(0, getString(1116 + (pendingNotices[0] << 1)));
                    tickerText = substituteParams(getString(1144));
                    tickerX = 399;
                    tickerWidth = stringWidth(1, tickerText);
                    MathUtil.removeAt(0, pendingNoticeCount, pendingNotices);
                    pendingNoticeCount--;
                }
                if (tickerText != null) {
                    drawElement(layouts[5][27]);
                    setFontStyle(1, 0);
                    drawTextAt(1, tickerText, tickerX, 59, 6);
                }
            }

            // Notices are hidden while an overlay is shown, so they do not draw over it.
            if (screenId == 27 && !isOverlayShown()) {
                drawNotices();
            }
        }
    }

    /**
     * Draws the mode-specific time or score panel, the rank badge, the flash, the speed gauge with
     * needle, and the pickup counter; rank 3 is the best.
     */
    private static void drawHud() {
        if (timeLabelX == Integer.MIN_VALUE) {
            timeLabelX = 69 - stringWidth(1, MathUtil.formatTime(0L));
            stringWidth(1, MathUtil.formatTime(0L));
            stringWidth(1, MathUtil.formatNumber(9999));
        }
        // hudHidden hides the whole HUD unless hudOverride is set; the width computation above
        // still runs first.
        if (hudHidden && !hudOverride) {
            return;
        }
        if (screenId != 27 && screenId != 39) {
            return;
        }
        short[][] hud = layouts[5];
        int rank = 0;
        rankLabel = null;
        switch (mode) {
            case 1:
                if (isHudVisible(2)) {
                    loadLayout(5, 9);
                    drawElement(drawParams);
                    drawTime(elapsedTime, hud[10]);
                }
                // Mode 1 rank comes from elapsed time. With thresholds 40, 60 and 90 s, 55000 ms
                // fails 40000 but passes 60000, giving rank 2; at 90 s or more no badge is drawn.
                if (elapsedTime < rankThresholds[1] * 1000L) {
                    rank = 3;
                    rankLabel = rankNames[3];
                } else if (elapsedTime < rankThresholds[2] * 1000L) {
                    rank = 2;
                    rankLabel = rankNames[2];
                } else if (elapsedTime < rankThresholds[3] * 1000L) {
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
                    loadLayout(5, 11);
                    drawElement(drawParams);
                    drawTime(elapsedTime, hud[12]);
                    if (elapsedTime < rankThresholds[1] * 1000L) {
                        rank = 3;
                        rankLabel = rankNames[3];
                        break;
                    }
                    if (elapsedTime < rankThresholds[2] * 1000L) {
                        rank = 2;
                        rankLabel = rankNames[2];
                    } else if (elapsedTime < rankThresholds[3] * 1000L) {
                        rank = 1;
                        rankLabel = rankNames[1];
                    } else {
                        rank = 0;
                        rankLabel = MathUtil.formatCountdown(Math.max(0L, timeRemaining));
                    }
                }
                break;
            case 3:
                if (isHudVisible(3)) {
                    // Count the shown score up to the real one, then blink it a few times
                    if (displayedScore < score) {
                        // When the count-up lands on the score, 4 blinks start; during each
                        // 4-frame blink cycle the number uses style 19 for frames 2 and 3.
                        if ((displayedScore = MathUtil.approach(displayedScore, 10, score)) == score) {
                            blinkCount = 4;
                            blinkTimer = 0;
                        }
                    } else if (blinkCount > 0 && ++blinkTimer >= 4) {
                        blinkCount--;
                        blinkTimer = 0;
                    }
                    loadLayout(5, 13);
                    drawElement(drawParams);
                    loadLayout(5, 14);
                    String scoreText = MathUtil.formatNumber(displayedScore);
                    if (blinkCount > 0 && blinkTimer >= 2) {
                        drawParams[7] = 19;
                    }
                    drawNumber(scoreText, drawParams);
                    // Mode 3 score rank: below rankThresholds[3] still gives rank 1, at least
                    // rankThresholds[2] gives 3, anything between gives 2.
                    if (score < rankThresholds[3]) {
                        rank = 1;
                        rankLabel = rankNames[1];
                    } else {
                        if (score >= rankThresholds[2]) {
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
            // Writes rank + 6 into the layout table itself, so the value stays in layouts[5] until
            // the next rank is set.
            hud[15][7] = (short) (rank + 6);
            stringWidth(1, rankLabel);
            loadLayout(5, 15);
            drawElement(drawParams);
            // Mode 3 draws fixed element 16; other modes draw rankLabel using position and style
            // from row 16.
            if (mode == 3) {
                drawElement(hud[16]);
            } else {
                loadLayout(5, 16);
                drawStyledText(drawParams[7], rankLabel, drawParams[2], drawParams[3], drawParams[5], drawParams[6], drawParams[8]);
            }
        }
        if (flashTimer > 0 && --flashTimer < 20) {
            drawElement(hud[17]);
        }
        // The gauge shows in any mode but 0, always when stageMode is nonzero and otherwise only
        // while flag 5 is visible.
        if (mode != 0 && (stageMode != 0 || isHudVisible(5))) {
            // Speed gauge with its bar and needle
            gaugeValue = MathUtil.approach(gaugeValue, 1, GameObject.speed);
            drawElement(layouts[5][23]);
            loadLayout(5, 25);
            drawParams[7] = 12;
            drawElement(drawParams);
            // The bar is 46 pixels tall at gaugeValue 166 and grows upward from y 50 through the
            // clip; 83 gives 23 pixels. Below 30 both bar and frame switch to other styles.
            int fill = 46 * gaugeValue / 166;
            if (fill > 0) {
                setClip(28, 50 - fill, 35, fill);
                drawParams[7] = 13;
                if (gaugeValue < 30) {
                    drawParams[7] = 14;
                }
                drawElement(drawParams);
            }
            restoreClip();
            drawParams[7] = 10;
            drawElement(drawParams);
            if (gaugeValue < 30) {
                drawParams[7] = 11;
                drawElement(drawParams);
            }
            // At full gauge, gaugeFrame steps through animation 54 sequence 16 and wraps at its
            // frame count; any lower value rewinds it.
            if (gaugeValue == 166) {
                drawParams[7] = 16;
                drawParams[8] = gaugeFrame++;
                drawElement(drawParams);
                if (gaugeFrame >= getFrameCount(animations[54], 16)) {
                    gaugeFrame = 0;
                }
            } else {
                gaugeFrame = 0;
            }
            // Target angle is needleMin + needleRange * speed / speedRange, clamped to the needle
            // limits. Example: min 0, range 180, speedRange 100, speed 50 gives 90; from 0 the
            // step is 18, never less than MathUtil.minStep.
            int speed = vectorLength(GameObject.getSpeedX(), GameObject.getSpeedY());
            int offset = needleRange * speed / speedRange;
            if ((needleTarget = needleMin + offset) < needleMin) {
                needleTarget = needleMin;
            }
            if (needleTarget >= needleMax) {
                needleTarget = needleMax;
            }
            int step = Math.abs((needleTarget - needleAngle) / 5);
            if (step < MathUtil.minStep) {
                step = MathUtil.minStep;
            }
            needleAngle = MathUtil.approach(needleAngle, step, needleTarget);
            int cos = cosine(needleAngle);
            int sin = sine(needleAngle);
            // Needle of length 22 from pivot (15, 19); sine is subtracted because screen y grows
            // downward.
            int needleX = MathUtil.fixedToInt(cos * 22) + 15;
            int needleY = -MathUtil.fixedToInt(sin * 22) + 19;
            graphics.setColor(16777215);
            drawLine(15, 19, needleX, needleY);
        }
        if (isHudVisible(1)) {
            drawElement(hud[4]);
            drawElement(hud[5]);
            // Pickup count padded to 3 digits.
            drawNumber(MathUtil.padNumber(pickupCount, 3), hud[6]);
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
     * With both set to -1, renderState draws neither the tutorial arrow nor the hint box.
     */
    public static void clearSelection() {
        tutorialStep = -1;
        hintTextId = -1;
    }

    /**
     * Always draws with font 1 and anchor 3, 2 pixels right and down from the given point.
     */
    private static void drawCenteredLabel(int fontId, int textId, int centerX, int y, int anchor) {
        String text = getString(textId);
        setFontStyle(1, 0);
        int halfWidth = stringWidth(1, text) / 2;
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

    private static void drawPressPrompt(int promptScreen, int frame) {
        loadLayout(5, 21);
        drawParams[8] = (short) frame;
        drawElement(drawParams);
        // The prompt blinks (four frames of eight) only while the current screen is promptScreen;
        // the frame element is always drawn.
        if (frameCount % 8 < 4 && screenId == promptScreen) {
            setFontStyle(1, 2);
            drawLabel(1, 1035, 200, 120, 3);
        }
    }

    /**
     * State 0 sets up, 1 hides the continue element, 4 slides parts in and waits for input, 5
     * draws; levelCleared from finishLevel decides the outcome.
     */
    private static void updateResultScreen(int state) {
        if (state == 0) {
            Input.reset();
            if (levelCleared) {
                playSound(6);
                if (getStateCount() == 4) {
                    playSound(32);
                }
            } else {
                playSound(7);
            }
            GameObject.boostTimer = 0;
            GameObject.resetTimers();
            // A failed level goes straight to screen 33 without the slide-in sequence.
            if (!levelCleared) {
                setScreen(33);
                clearDirty();
                return;
            }
            GameObject.hudGauge.setValue(20, -1);
            short titleId = (short) (levelCleared ? 1064 : 1065);
            short[][] result = layouts[6];
            result[4][8] = titleId;
            result[5][8] = titleId;
            // The title starts half its width plus 205 pixels right of its place and moves 20
            // pixels toward it each frame.
            resultOffsetX = 205 + measureString(result[4][7] >> 4, titleId) / 2;
            titleX = -110;
            carX = -225;
            layoutElement(73, 0, 0, 0);
        }

        if (state == 1) {
            hideElement(73);
        }

        if (state == 4) {
            if (levelCleared && getStateCount() == 4) {
                playSound(32);
            }
            resultOffsetX = MathUtil.approach(resultOffsetX, 20, 0);
            // Title and car slide right by slideSpeed per frame, from -110 to 578 and from -225 to
            // 463.
            titleX = (short) MathUtil.approach(titleX, slideSpeed, 578);
            carX = MathUtil.approach(carX, slideSpeed, 463);
            // Input is ignored for the first 20 ticks; then key 5 or a touch on element 73
            // continues.
            if (getStateCount() >= 20 && (isKeyPressed(5) || getStateCount() >= 20 && isElementTouched(73))) {
                playSound(10);
                // When stageMode is 0 a CGI game starts, 5 if cgiPlayed is set and 8 if not;
                // otherwise the screen depends on whether the level was cleared.
                if (stageMode == 0) {
                    if (cgiPlayed) {
                        startCGIGame(5);
                    } else {
                        startCGIGame(8);
                    }
                } else {
                    setScreen(levelCleared ? 34 : 33);
                }
                GameObject.inputLocked = false;
            }
            // Selection is cleared on every frame before the objects update, so no selection
            // survives on this screen.
            GameObject.selectTicks = 0;
            GameObject.selectedIndex = -1;
            GameObject.updateAll();
        }

        if (state == 5) {
            setClip(0, 0, screenWidth, screenHeight);
            GameObject.drawBackground();
            GameObject.boostTimer = 0;
            GameObject.selectTicks = 0;
            GameObject.selectedIndex = -1;
            short[][] result = layouts[6];
            int length = result.length;
            for (int i = 0; i < length; i++) {
                // Rows that playAnimation handles are skipped; the rest get the special drawing
                // below.
                if (!playAnimation(6, i)) {
                    if (i == 2 || i == 3) {
                        if (getStateCount() >= 10) {
                            drawElement(result[i]);
                        } else {
                            // Fade in during the first ticks
                            loadLayout(6, i);
                            // Index 7 ramps as tick * 255 / 10, so tick 4 gives 102, until tick 10
                            // draws the stored row.
                            drawParams[7] = (short) (getStateCount() * 255 / 10);
                            drawElement(drawParams);
                        }
                    }
                    if (i == 4) {
                        loadLayout(6, i);
                        drawParams[2] += resultOffsetX;
                        drawElement(drawParams);
                    }
                    if (i == 8 && levelCleared) {
                        loadLayout(6, i);
                        drawParams[2] = titleX;
                        drawElement(drawParams);
                    }
                    if (i == 9 && levelCleared) {
                        // useAltDraw is turned on only for the car draw at y 196 and turned off
                        // right after.
                        GameObject.useAltDraw = true;
                        player.drawCar(carX, 196, true);
                        GameObject.useAltDraw = false;
                    }
                    // The continue element appears at tick 20, when input starts being accepted.
                    if (i == 10 && getStateCount() >= 20) {
                        drawElement(result[i]);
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
            // With stageMode 0 no rating is done: zero stars are added, nothing is saved, and the
            // result screen follows.
            if (stageMode == 0) {
                addStars(0);
                setScreen(29);
                return;
            }
            starsEarned = 0;
            switch (mode) {
                case 1:
                case 2:
                    // Time modes allow a tie: with rankThresholds[1] of 40, exactly 40000 ms still
                    // earns 3 stars.
                    if (elapsedTime <= rankThresholds[1] * 1000L) {
                        starsEarned = 3;
                        break;
                    }
                    if (elapsedTime <= rankThresholds[2] * 1000L) {
                        starsEarned = 2;
                        break;
                    }
                    if (elapsedTime <= rankThresholds[3] * 1000L) {
                        starsEarned = 1;
                    }
                    break;
                case 3:
                    // Score mode: at least rankThresholds[1] earns 3, and so on down to
                    // rankThresholds[3] for 1; below that 0.
                    if (score >= rankThresholds[1]) {
                        starsEarned = 3;
                        break;
                    }
                    if (score >= rankThresholds[2]) {
                        starsEarned = 2;
                        break;
                    }
                    if (score >= rankThresholds[3]) {
                        starsEarned = 1;
                    }
                    break;
                default:
                    break;
            }
            if (forcedStars != -1) {
                starsEarned = forcedStars;
            }
            forcedStars = -1;
            // The total from before the award separates entries already unlocked from those the
            // new stars unlock.
            int oldStars = totalStars;
            unlockCount = 0;
            addStars(starsEarned);
            unlockMessageId = -1;
            unlockedTier = -1;
            if (oldStars < totalStars) {
                // List every entry unlocked by the new stars, five tiers of five
                short[][] unlocks = layouts[9];
                // Each new unlock fills a 7-row block of layouts[9] from row 4. Entry 7 of kind 2
                // sets style 21 at row + 2, tier text 1038 at row + 4, 1044 at row + 5 and 87 at
                // row + 6.
                int row = 4;
                int entry = 0;
                for (int tier = 0; tier < 5; tier++) {
                    int tierState = 0;
                    for (int i = 0; i < 5; i++, entry++) {
                        int[] unlock = unlockTable[entry];
                        int required = unlock[7];
                        // An already unlocked entry sets tierState to 1 and keeps it there; the
                        // tier stays at 2 only if entries unlock in it now and none were unlocked
                        // before.
                        if (required <= oldStars) {
                            tierState = 1;
                        } else if (required > oldStars && required <= totalStars) {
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
                            unlockCount++;
                            row += 7;
                        }
                    }
                    // If several tiers open at once, the last one wins; its message id is 2100
                    // plus the tier.
                    if (tierState == 2) {
                        unlockedTier = tier;
                        unlockMessageId = tier + 2101 - 1;
                    }
                }
            }
            resultStep = 0;
            if (playCount == 0) {
                isAchieved(0);
            }
            // Sums the five records for this world; 15 needs 3 stars on each.
            int worldStars = 0;
            for (int i = 0, index = worldIndex * 5; i < 5; i++, index++) {
                if (starRecords[index] > 0) {
                    worldStars += starRecords[index];
                }
            }
            if (worldStars == 15) {
                boolean allDone = isAchieved(4 + worldIndex);
                if (allDone) {
                    for (int i = 4; i <= 8; i++) {
                        if (!isUnlocked(i)) {
                            allDone = false;
                            break;
                        }
                    }
                }
                // Message 2130 replaces any tier message when the world is full and isAchieved(4 +
                // worldIndex) and isUnlocked(4) to isUnlocked(8) all return true.
                if (allDone) {
                    unlockMessageId = 2130;
                }
            }
            saveGame(false);
        }
        // Failed levels reach the result screen directly, skipping stars, unlocks and saving.
        setScreen(29);
    }
}
