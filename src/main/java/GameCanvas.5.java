/*
 * Runs two menu screens, an outfit shop and a level select, plus a small scrolling-text system
 * (tickers) that they draw with. Each screen is one static method driven by an event code: 0 sets
 * up state and touch buttons, 1 (and 3 for the shop) removes those buttons on leaving, 4 reads
 * input and advances state, and 5 draws. All state sits in static fields shared by both screens,
 * so init must run before update and draw rely on it. Drawing walks a screen's layout rows,
 * copying a row into the shared element array with loadElement, patching fields, then passing it
 * to drawElement. Tickers are configured once with setupTicker, then drawTicker is called every
 * frame to advance and paint them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
    private static GameCanvas instance;
    public static boolean active;
    private static int delayTicks;
    static int currentScreen;
    private static int nextScreen;
    private static boolean needsRepaint;
    public static int modeIndex;
    private static boolean keyLocked;
    private static boolean soundEnabled;
    private static int offsetX;
    private static int offsetY;
    private static int scrollStep;
    private static boolean loading;
    private static String statusText;
    private static byte[][][] mapData;
    private static int textColor;
    private static String messageText;
    private static int[] keyStates;
    private static int awardCount;
    private static int selectedSlot;
    private static int[] slotIcons;
    private static int[] slotLabels;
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
    private static int cursorX;
    private static int cursorY;
    /**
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
    static int levelGroup;
    static int[] parameters;
    private static int selectedLevel;
    private static int shownGroup;
    private static short[] levelIcons;
    private static long lastTime;
    /**
     * Per level: field 0 is the level type and field 7 the total score needed to unlock it. Levels
     * come five per group, so group g holds levels 5g to 5g+4.
     */
    private static int[][] levelInfo;
    public static int[] currentLevelInfo;
    private static int titleIndex;
    private static int levelType;
    static int stageIndex;
    public static int[] scores;
    public static Sprite[] sprites;
    private static int[][] optionPrices;
    /**
     * Per level: -2 marks a level with the not-yet-played marker, and a value above 0 is shown as
     * a result.
     */
    private static byte[] levelResults;
    private static int totalScore;
    private static int money;
    /**
     * Per slot: field 0 is a bit set of owned options (bit n set means option n is owned), field 1
     * the equipped option.
     */
    private static byte[][] outfit;
    /**
     * Indexed [screen][element][field]; fields 2 and 3 are the element's position, as the
     * addButton calls use them.
     */
    private static short[][][] layouts;
    /**
     * Scratch copy of one layout row, filled by loadElement and edited before drawElement so the
     * shared layout data is left unchanged.
     */
    private static short[] element;
    private static boolean pointerPressed;
    private static boolean pointerMode;
    private static int pointerTarget;
    public static Graphics graphics = null;
    private static int frameCount;

    // Outfit shop: 0 = init, 1 and 3 = leave, 4 = update, 5 = draw
    private static void shopScreen(int event) {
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
            cursorX = layouts[14][5][2];
            cursorY = layouts[14][5][3];
        }
        // Leaving removes every button this screen may have added: 67 and 68 (used alongside
        // select and back), the arrows 59 and 60 and the slot buttons 20 to 24.
        if (event == 1) {
            removeButton(67);
            removeButton(68);
            removeButton(59);
            removeButton(60);
            for (int button = 20; button <= 24; button++) {
                removeButton(button);
            }
        }
        if (event == 3) {
            removeButton(67);
            removeButton(68);
            removeButton(59);
            removeButton(60);
            for (int button = 20; button <= 24; button++) {
                removeButton(button);
            }
        }
        if (event == 4) {
            // With a slot selected, each update hands the current position, a step of 5 and that
            // slot's layout position to Utils.approach; with selectedSlot at -1 the preview stays
            // where it is.
            if (selectedSlot != -1) {
                cursorX = Utils.approach(cursorX, 5, layouts[14][5 + selectedSlot][2]);
                cursorY = Utils.approach(cursorY, 5, layouts[14][5 + selectedSlot][3]);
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
                    } else if (isSelectPressed() || isButtonClicked(67)) {
                        shopState = 1;
                        playSound(10);
                    } else if (isKeyPressed(19) || isButtonClicked(68)) {
                        // Back leaves the shop and commits every previewed choice as equipped,
                        // then saves.
                        playSound(12);
                        changeScreen(8);
                        for (int slot = 0; slot < 5; slot++) {
                            outfit[slot][1] = previewChoice[slot];
                        }
                        save(false);
                    }
                    break;
                case 1:
                    // choosing an option within the slot
                    if (isLeftPressed() || isButtonClicked(59)) {
                        // Option choices wrap both ways; with 3 options, left from 0 gives -1 and
                        // becomes 2, right from 2 gives 3 and becomes 0.
                        if (--previewChoice[selectedSlot] < 0) {
                            previewChoice[selectedSlot] = (byte) (slotOptions[selectedSlot].length - 1);
                        }
                        playSound(11);
                    } else if (isRightPressed() || isButtonClicked(60)) {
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
                    } else if (isSelectPressed() || isButtonClicked(67)) {
                        // An owned option is equipped at once and the method returns, so the
                        // touch-button handling below is skipped for this update.
                        if (isOwned(selectedSlot, previewChoice[selectedSlot])) {
                            shopState = 0;
                            outfit[selectedSlot][1] = previewChoice[selectedSlot];
                            return;
                        }
                        // An unowned option opens either the not-enough-money dialog or a purchase
                        // dialog whose text parameter 0 is the formatted price.
                        if (money < optionPrices[selectedSlot][previewChoice[selectedSlot]]) {
                            shopState = 3;
                            showDialog(27);
                        } else {
                            shopState = 2;
                            setTextParam(0, Utils.formatNumber(optionPrices[selectedSlot][previewChoice[selectedSlot]]));
                            showDialog(30);
                        }
                        playSound(10);
                    } else if (isKeyPressed(19) || isButtonClicked(68)) {
                        shopState = 0;
                        previewChoice[selectedSlot] = outfit[selectedSlot][1];
                        playSound(12);
                    }
                    break;
                case 2:
                    // confirming a purchase
                    if (isKeyPressed(18) || isButtonClicked(67)) {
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
                            // awardCount is zeroed before the check so a value above 0 afterwards
                            // means this check raised it; only then is the game saved again and
                            // the award shown.
                            awardCount = 0;
                            checkAchievement(12);
                            if (awardCount > 0) {
                                save(false);
                                notifyAward(-1);
                            }
                        }
                    } else if (isKeyPressed(19) || isButtonClicked(68)) {
                        shopState = 1;
                        playSound(12);
                    }
                    break;
                case 3:
                    // not enough money
                    if (isSelectPressed() || isButtonClicked(67)) {
                        shopState = 1;
                        playSound(12);
                    }
                    break;
                default:
                    break;
            }
            // Holding a slot button only highlights that slot; a click opens its option list. The
            // chain stops at the first match, so a held button takes priority over any click.
            if (isButtonDown(20)) {
                selectedSlot = 0;
            } else if (isButtonDown(21)) {
                selectedSlot = 1;
            } else if (isButtonDown(22)) {
                selectedSlot = 2;
            } else if (isButtonDown(23)) {
                selectedSlot = 3;
            } else if (isButtonDown(24)) {
                selectedSlot = 4;
            } else if (isButtonClicked(20)) {
                shopState = 1;
                selectedSlot = 0;
                playSound(10);
            } else if (isButtonClicked(21)) {
                shopState = 1;
                selectedSlot = 1;
                playSound(10);
            } else if (isButtonClicked(22)) {
                shopState = 1;
                selectedSlot = 2;
                playSound(10);
            } else if (isButtonClicked(23)) {
                shopState = 1;
                selectedSlot = 3;
                playSound(10);
            } else if (isButtonClicked(24)) {
                shopState = 1;
                selectedSlot = 4;
                playSound(10);
            } else if (shopState == 0 && !pointerMode) {
                selectedSlot = -1;
            }
            // The visible touch buttons follow the state: arrows 59 and 60 while choosing an
            // option, slot buttons 20 to 24 at layout rows 21 to 25 while choosing a slot, neither
            // during a dialog.
            if (shopState == 1) {
                addButton(59, layouts[14][48][2], layouts[14][48][3], 0);
                addButton(60, layouts[14][50][2], layouts[14][50][3], 0);
                for (int button = 20; button <= 24; button++) {
                    removeButton(button);
                }
            } else {
                removeButton(59);
                removeButton(60);
                if (shopState == 0) {
                    addButton(20, layouts[14][21][2], layouts[14][21][3], 3);
                    addButton(21, layouts[14][22][2], layouts[14][22][3], 3);
                    addButton(22, layouts[14][23][2], layouts[14][23][3], 3);
                    addButton(23, layouts[14][24][2], layouts[14][24][3], 3);
                    addButton(24, layouts[14][25][2], layouts[14][25][3], 3);
                }
            }
        }
        if (event == 5) {
            // Rows are drawn in layout order, so later rows paint over earlier ones; hidden rows
            // are skipped entirely.
            short[][] elements = layouts[14];
            int count = elements.length;
            for (int index = 0; index < count; index++) {
                if (!isElementHidden(14, index)) {
                    // If the current screen is no longer 12 the rest of the draw is abandoned
                    // mid-loop.
                    if (currentScreen != 12) {
                        return;
                    }
                    // Row 3 has fields 8 and 10 replaced per state before drawing; in state 1
                    // field 8 depends on whether the previewed option is already owned.
                    if (index == 3) {
                        loadElement(14, index);
                        switch (shopState) {
                            case 0:
                                element[10] = 1025;
                                break;
                            case 1:
                                element[8] = (short) (isOwned(selectedSlot, previewChoice[selectedSlot]) ? 1024 : 4);
                                element[10] = 1025;
                                break;
                            case 2:
                                element[8] = 1026;
                                element[10] = 1027;
                                break;
                            case 3:
                                element[8] = 0;
                                break;
                            default:
                                break;
                        }
                        drawElement(element);
                    }
                    if (index == 5) {
                        // character preview, drawn layer by layer
                        int x = cursorX;
                        int y = cursorY;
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
                        if (shopState == 0 && (pointerMode || slot == selectedSlot || isButtonDown(slot + 20)) && (!pointerMode || pointerTarget == slot + 20 && pointerPressed)) {
                            loadElement(14, index);
                            drawElement(element);
                        }
                    }
                    if (index >= 16 && index <= 20) {
                        int slot = slotScroll + index - 16;
                        if (shopState == 0 && (pointerMode || slot != selectedSlot && !isButtonDown(slot + 20)) && (!pointerMode || slot + 20 != pointerTarget)) {
                            loadElement(14, index);
                            drawElement(element);
                        }
                    }
                    if (index >= 21 && index <= 25) {
                        int slot = slotScroll + index - 21;
                        loadElement(14, index);
                        // The row icon comes from slotIcons, and the next icon id is used for
                        // every slot that is not selected.
                        element[7] = (short) slotIcons[slot];
                        if (slot != selectedSlot) {
                            element[7]++;
                        }
                        if (shopState == 0) {
                            drawElement(element);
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
                            drawElement(elements[index]);
                        }
                    }
                    // Rows 31 and 32 appear only while a slot is selected; row 32 shows that
                    // slot's label.
                    if (index == 31 && selectedSlot != -1) {
                        loadElement(14, index);
                        drawElement(element);
                    }
                    if (index == 32 && selectedSlot != -1) {
                        loadElement(14, index);
                        element[8] = (short) slotLabels[selectedSlot];
                        drawElement(element);
                    }
                    if (index == 34 && shopState == 1) {
                        byte choice = previewChoice[selectedSlot];
                        loadElement(14, index);
                        if (choice > 0) {
                            // The highlight is moved by the offset between the chosen option's row
                            // and the first option row 35; for choice 2 it shifts by row 37's
                            // position minus row 35's.
                            element[2] += elements[choice + 35][2] - layouts[14][35][2];
                            element[3] += elements[choice + 35][3] - layouts[14][35][3];
                        }
                        // pulsing highlight
                        int phase = frameCount % 20;
                        // phase runs 0 to 19; the value passed rises 0 to 10 and falls back to 1,
                        // giving a 20-frame cycle paired with the bounds 128 and 250.
                        element[7] = (short) Utils.interpolate(phase < 10 ? (long) phase : 20 - phase, 10L, 128, 250);
                        drawElement(element);
                    }
                    if (index >= 35 && index <= 38 && shopState == 1) {
                        int option = index - 35;
                        if (option < slotOptions[selectedSlot].length) {
                            loadElement(14, index);
                            // The equipped option's label gets field 7 set to 19, all others 1.
                            if (option == outfit[selectedSlot][1]) {
                                element[7] = 19;
                            } else {
                                element[7] = 1;
                            }
                            element[8] = (short) slotOptions[selectedSlot][option];
                            drawElement(element);
                        }
                    }
                    if (index >= 39 && index <= 42 && shopState == 1) {
                        int option = index - 39;
                        // Prices are drawn only for options not yet owned, and only for rows that
                        // exist for this slot's option count.
                        if (option < slotOptions[selectedSlot].length && !isOwned(selectedSlot, option)) {
                            loadElement(14, index);
                            if (option == outfit[selectedSlot][1]) {
                                element[7] = 3;
                            } else {
                                element[7] = 1;
                            }
                            drawElementValue(Utils.formatNumber(optionPrices[selectedSlot][option]), element);
                        }
                    }
                    if (index >= 43 && index <= 46 && shopState == 1) {
                        int option = index - 43;
                        if (option < slotOptions[selectedSlot].length && !isOwned(selectedSlot, option)) {
                            drawElement(elements[index]);
                        }
                    }
                }
            }
            // The dialog is drawn after all rows so it sits on top of the shop.
            if (shopState == 2 || shopState == 3) {
                drawDialog();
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
        tickerTextWidth[index] = textWidth(font, text);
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
        setFont(tickerFont[index], tickerColor[index]);
        int offset = tickerOffset[index];
        switch (tickerState[index]) {
            case 1:
                drawText(tickerFont[index], tickerText[index], tickerX[index], tickerY[index], tickerAnchor[index]);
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
                setClip(tickerX[index], 0, tickerWidth[index], 240);
                drawText(tickerFont[index], tickerText[index], tickerX[index], tickerY[index], tickerAnchor[index]);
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
                    setClip(tickerX[index], 0, tickerWidth[index], 240);
                    drawText(tickerFont[index], tickerText[index], tickerX[index] + offset, tickerY[index], 6);
                    int nextOffset;
                    // A second copy follows one text width plus gap behind the first and is drawn
                    // only if it starts inside the box, which gives a seamless loop.
                    if ((nextOffset = offset + (tickerTextWidth[index] + tickerGap[index])) < tickerWidth[index]) {
                        drawText(tickerFont[index], tickerText[index], tickerX[index] + nextOffset, tickerY[index], tickerAnchor[index]);
                    }
                    break;
                }
            default:
                break;
        }
        // The clip is reset for every state, so callers always get the full clip back.
        resetClip();
    }

    private static void setupGroupTicker() {
        // Ticker 0 shows the current group's name text, 1037 plus levelGroup, centered in its box.
        setupTicker(0, 161, 170, 74, 13, 3, 37, 2, getText(1037 + levelGroup), 1, 0);
    }

    // Level select: 0 = init, 1 = leave, 4 = update, 5 = draw
    private static void levelSelectScreen(int event) {
        if (event == 0) {
            // A negative group is treated as group 0.
            if (levelGroup < 0) {
                levelGroup = 0;
            }
            // Only when the group changes does the selection move, to the first of its five levels
            // whose required score is met; with none met it stays at 0.
            if (shownGroup != levelGroup) {
                shownGroup = levelGroup;
                selectedLevel = 0;
                int level = levelGroup * 5;
                int slot = 0;
                while (slot < 5) {
                    int required = levelInfo[level][7];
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
            int level = levelGroup * 5;
            int slot = 0;
            while (slot < 5) {
                int required = (currentLevelInfo = levelInfo[level])[7];
                levelType = currentLevelInfo[0];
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
            refreshLevelInfo();
            resetTickers();
            setupTicker(0, 23, 158, 69, 17, 3, 34, 2, getText(1037 + levelGroup), 1, 0);
            addButton(25, layouts[17][8][2], layouts[17][8][3], 0);
            addButton(26, layouts[17][9][2], layouts[17][9][3], 0);
            addButton(27, layouts[17][10][2], layouts[17][10][3], 0);
            addButton(28, layouts[17][11][2], layouts[17][11][3], 0);
            addButton(29, layouts[17][12][2], layouts[17][12][3], 0);
            setupLevelTickers();
        }
        if (event == 1) {
            removeButton(67);
            removeButton(68);
            for (int button = 25; button <= 29; button++) {
                removeButton(button);
            }
        }
        if (event == 4) {
            if (isUpPressed()) {
                if (--selectedLevel < 0) {
                    selectedLevel = 4;
                }
                refreshLevelInfo();
                playSound(11);
            } else if (isDownPressed()) {
                if (++selectedLevel == 5) {
                    selectedLevel = 0;
                }
                refreshLevelInfo();
                playSound(11);
            } else if (isSelectPressed() || isButtonClicked(67)) {
                // Select on a locked level does nothing and plays no sound.
                if (levelIcons[selectedLevel] == 27) {
                    return;
                }
                startLevel();
                playSound(10);
            } else if (isKeyPressed(19) || isButtonClicked(68)) {
                changeScreen(13);
                playSound(12);
            }
            // A tapped level button selects that level directly and also rebuilds tickers 1 and 2,
            // which the up and down keys do not.
            if (isButtonClicked(25)) {
                selectedLevel = 0;
                refreshLevelInfo();
                setupLevelTickers();
                playSound(58);
            } else if (isButtonClicked(26)) {
                selectedLevel = 1;
                refreshLevelInfo();
                setupLevelTickers();
                playSound(58);
            } else if (isButtonClicked(27)) {
                selectedLevel = 2;
                refreshLevelInfo();
                setupLevelTickers();
                playSound(58);
            } else if (isButtonClicked(28)) {
                selectedLevel = 3;
                refreshLevelInfo();
                setupLevelTickers();
                playSound(58);
            } else if (isButtonClicked(29)) {
                selectedLevel = 4;
                refreshLevelInfo();
                setupLevelTickers();
                playSound(58);
            }
        }
        if (event == 5) {
            // Whether the selected level is locked decides below which detail rows or which
            // requirement rows are drawn.
            boolean locked = levelIcons[selectedLevel] == 27;
            short[][] elements = layouts[17];
            int count = elements.length;
            for (int index = 0; index < count; index++) {
                if (index != 31 && !isElementHidden(17, index)) {
                    int slot;
                    // Rows 3 to 7 show a level row's normal look when it is selected or not
                    // pressed; rows 8 to 12 add the pressed highlight when pressed or selected.
                    if (index >= 3 && index <= 7 && ((slot = index - 3) == selectedLevel || !isButtonDown(slot + 25) && slot != selectedLevel)) {
                        loadElement(17, index);
                        drawElement(element);
                    }
                    if (index >= 8 && index <= 12) {
                        int button = index - 8;
                        if (isButtonDown(button + 25) || button == selectedLevel) {
                            loadElement(17, index);
                            drawElement(element);
                        }
                    }
                    if (index >= 13 && index <= 17) {
                        int icon = index - 13;
                        loadElement(17, index);
                        element[7] = levelIcons[icon];
                        drawElement(element);
                    }
                    if (index >= 18 && index <= 22) {
                        // marker for a level that is open but not played yet
                        int levelSlot = index - 18;
                        int level = levelGroup * 5 + levelSlot;
                        // The marker appears only for a level with result -2 that is also
                        // unlocked.
                        if (levelResults[level] == -2 && levelIcons[levelSlot] != 27) {
                            drawElement(elements[index]);
                        }
                    }
                    if (index >= 24 && index <= 28) {
                        int level = levelGroup * 5 + (index - 24);
                        byte result;
                        // A result above 0 is written into field 7 of rows 24 to 28 for the level
                        // in the same position.
                        if ((result = levelResults[level]) > 0) {
                            loadElement(17, index);
                            element[7] = (short) (result + 0);
                            drawElement(element);
                        }
                    }
                    // Row 32 is loaded and given 80 plus modeIndex in field 8, and the mode and
                    // title tickers are drawn at this point in the order.
                    if (index == 32) {
                        loadElement(17, index);
                        element[8] = (short) (80 + modeIndex);
                        drawTicker(1);
                        drawTicker(2);
                    }
                    // Rows 33 to 36 hold the details of an unlocked level; row 36 is replaced by
                    // the group name ticker.
                    if (index >= 33 && index <= 36 && !locked) {
                        if (index == 36) {
                            drawTicker(0);
                        } else {
                            drawElement(elements[index]);
                        }
                    }
                    if (index == 37 && locked) {
                        drawElement(elements[index]);
                    }
                    if (index == 38 && locked) {
                        setFont(1, 0);
                        // The required score of the selected level becomes text parameter 0 for
                        // the locked message.
                        setTextParam(0, new StringBuffer().append(currentLevelInfo[7]).append("").toString());
                        drawTextBox(1, 77, 78, 200, 223, 3);
                    }
                    if (index == 42) {
                        loadElement(17, index);
                        // For a locked level row 42 has field 8 set to -1 before it is drawn.
                        if (locked) {
                            element[8] = -1;
                        }
                        drawElement(element);
                    }
                }
            }
        }
    }

    private static void setupLevelTickers() {
        // Ticker 1 shows the mode text 80 plus modeIndex, and ticker 2 the title text for
        // titleIndex in the block starting at 1043, in font 2.
        setupTicker(1, 113, 139, 192, 24, 3, 96, 2, getText(80 + modeIndex), 1, 0);
        setupTicker(2, 125, 110, 168, 24, 3, 84, 2, getText(1043 + titleIndex - 1), 2, 0);
    }
}
