/*
 * Runs two menu screens of a canvas game: a shop where each of five slots per set has options that
 * can be previewed, bought and equipped, and a list screen of entries unlocked during play. Each
 * screen handler takes an event code. 0 sets the screen up, 1 and 3 hide its touch elements, 2
 * refreshes, 4 reads input and changes state, and 5 draws the screen's layout frames. The screens
 * share static state: cellBits holds the bought mask and equipped option per set and slot,
 * pageData holds the shop preview, and cellTypes with bits records the unlocked entries.
 * saveProgress persists changes, and buying every option in the shop unlocks entry 11 through
 * addOrder.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Every field and handler is static, so all screens read and write one shared copy of this state.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable
{
    //--------------------------------------------------------------------------
    // private static fields
    //--------------------------------------------------------------------------

    /** GameCanvas instance */
    private static GameCanvas instance;

    /** Sound ON */
    public static boolean soundOn;

    private static long lastTime;

    /** Current screen */
    static int screenId;

    private static int cursorX3;

    private static int cursorY2;

    private static int pendingScreen2;

    private static int focusIndex2;

    private static boolean dirty3;

    private static boolean exiting;

    private static boolean confirmPending;

    private static int bonus;

    private static boolean blinkOn;

    private static int ammoCount;

    /** Base stat values per set and stat */
    private static int[][] baseScores;

    /** Stat bonus per slot, option and stat */
    private static byte[][][] levelData;

    private static String label;

    /** Selected slot on the shop screen, -1 for none */
    private static int cursor;

    /** Icon frame per slot */
    private static short[] spriteOffsets;

    /** Name string id per slot */
    private static short[] itemIds;

    /** Option values per slot */
    private static short[][] options;

    /** Option previewed per slot */
    private static byte[] pageData;

    /** Shop screen state: 0 slot list, 1 option choice, 2 purchase prompt, 3 not enough money */
    private static int fadeStep;

    /** First visible slot row */
    private static int frameTick;

    /** Page of the full list */
    private static int pendingIndex;

    /** List entry picked by touch, -1 for none */
    private static int coinCount3;

    // ----------------- Lobby/Subscreen Page (Pagination)---------------------

    /** First displayed entry */
    private static int anchorX;

    /** Selected entry */
    private static int anchorY;

    // --------------------------- LOBBY/Subscreen -----------------------------
    /** Entry ids shown in the list */
    private static int[] cellTypes;

    /** Number of entries in the list */
    private static int itemCount;

    /** Whether the full list is shown */
    private static boolean hasList;

    /** Entries added since the list was last shown */
    private static int[] itemIds2;

    /** Number of entries in itemIds2 */
    private static int damageTaken;

    private static int[] offsets;

    private static byte[] byteBuffer;

    private static final int[] keyCodes;

    private static final String[] labels;

    static int selectedItem2;

    private static short[] heights;

    private static long deadlineMs;

    private static long deadline;

    /**
     * While this is 0, appendOrder returns before adding anything.
     */
    private static int difficulty;

    static int currentMap;

    public static int[] codes;

    /** Price per slot and option */
    private static int[][] primaryStyles;

    /** Money available in the shop */
    private static int itemIndex;

    /** Per set and slot: [0] mask of bought options, [1] equipped option */
    private static byte[][][] cellBits;

    /** Set being edited in the shop */
    private static int currentSet;

    /** Mask of entries added to the list */
    private static int bits;

    /** Layout frames per screen */
    private static short[][][] animFrames;

    /** Working copy of a frame, filled by loadFrameToTemp() */
    private static short[] drawParams;

    /**
     * In focus mode, a slot row is drawn highlighted only while this is true and focusedElement
     * names that slot's element.
     */
    private static boolean focusVisible;

    /**
     * When true, slot highlighting follows focusedElement instead of the touch selection, and the
     * shop keeps its selection instead of clearing it to -1.
     */
    private static boolean focusMode;

    /**
     * Holds a touch element id; the shop compares it with slot + 15, so 15 to 19 stand for slots 0
     * to 4.
     */
    private static int focusedElement;

    /**
     * The shop reduces this modulo 20 to make the option marker pulse.
     */
    private static int frameCounter;

    /**
     * Handles the shop screen. Event 4 runs a small state machine kept in fadeStep, covering the
     * slot list, option choice, purchase prompt and not-enough-money notice. Event 5 draws every
     * frame of layout 20 and adjusts the frames that depend on that state.
     */
    private static void updateShopScreen(int event)
    {
        if(event == 0)
        {
            cursor = 0;
            frameTick = 0;
            // The selection ends at -1, so showSelectedInfo below shows no name panel on entry.
            cursor = -1;
            fadeStep = 0;
            // Starts each slot's preview at its equipped option, so the stat bars first show no
            // change.
            for(int i = 0; i < 5; i++)
                pageData[i] = cellBits[currentSet][i][1];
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
            switch(fadeStep)
            {
            case 0:
                if(isUpPressed())
                {
                    // Up wraps from slot 0 to slot 4. frameTick scrolls up only when the selection
                    // moves above the first visible row.
                    if(--cursor < 0)
                        cursor = 4;
                    else
                    if(cursor < frameTick)
                        frameTick--;
                    playSound(11);
                } else
                if(isDownPressed())
                {
                    // Down past slot 4 wraps to slot 0 and resets the scroll. The view scrolls
                    // down once the selection is 5 or more rows below frameTick.
                    if(++cursor >= 5)
                    {
                        cursor = 0;
                        frameTick = 0;
                    } else
                    if(cursor - frameTick >= 5)
                        frameTick++;
                    playSound(11);
                } else
                if(isConfirmPressed() || trackHold(67))
                {
                    fadeStep = 1;
                    playSound(10);
                } else
                if(isKeyPressed(19) || trackHold(68))
                {
                    playSound(12);
                    setScreen(8);
                    for(int i = 0; i < 5; i++)
                        cellBits[currentSet][i][1] = pageData[i];
                    saveProgress(false);
                }
                break;
            case 1:
                if(isLeftPressed() || trackHold(57))
                {
                    // Left and right cycle the preview with wraparound. For example, with 3
                    // options, left from 0 gives 2 and right from 2 gives 0.
                    if(--pageData[cursor] < 0)
                        pageData[cursor] = (byte)(options[cursor].length - 1);
                    playSound(11);
                } else
                if(isRightPressed() || trackHold(58))
                {
                    if(++pageData[cursor] >= options[cursor].length)
                        pageData[cursor] = 0;
                    playSound(11);
                } else
                if(isUpPressed())
                {
                    // Moving to another slot drops the unconfirmed preview of the slot being left,
                    // restoring its equipped option.
                    pageData[cursor] = cellBits[currentSet][cursor][1];
                    if(--cursor < 0)
                        cursor = 4;
                    else
                    if(cursor < frameTick)
                        frameTick--;
                    playSound(11);
                } else
                if(isDownPressed())
                {
                    pageData[cursor] = cellBits[currentSet][cursor][1];
                    if(++cursor >= 5)
                    {
                        cursor = 0;
                        frameTick = 0;
                    } else
                    if(cursor - frameTick >= 5)
                        frameTick++;
                    playSound(11);
                } else
                if(isConfirmPressed() || trackHold(67))
                {
                    // An owned option is equipped at once and the shop returns to the slot list.
                    // The early return skips the confirm sound.
                    if(isOwned(currentSet, cursor, pageData[cursor]))
                    {
                        fadeStep = 0;
                        cellBits[currentSet][cursor][1] = pageData[cursor];
                        return;
                    }
                    // itemIndex is the money. If it is below the price, state 3 shows message 27.
                    // Otherwise state 2 puts the formatted price in parameter 0 and asks with
                    // message 29.
                    if(itemIndex < primaryStyles[cursor][pageData[cursor]])
                    {
                        fadeStep = 3;
                        showMessage(27);
                    } else
                    {
                        fadeStep = 2;
                        setDefaultParam(0, Util.formatNumber(primaryStyles[cursor][pageData[cursor]]));
                        showMessage(29);
                    }
                    playSound(10);
                } else
                if(isKeyPressed(19) || trackHold(68))
                {
                    fadeStep = 0;
                    // Cancelling the option choice restores the slot's equipped option.
                    pageData[cursor] = cellBits[currentSet][cursor][1];
                    playSound(12);
                }
                break;
            case 2:
                if(isKeyPressed(18) || trackHold(67))
                {
                    byte option = pageData[cursor];
                    // A purchase subtracts the price and sets the option's bit in the bought mask,
                    // so option 2 ORs in 4. It also equips the option, saves, and goes back to
                    // option choice.
                    itemIndex -= primaryStyles[cursor][option];
                    cellBits[currentSet][cursor][0] |= 1 << option;
                    cellBits[currentSet][cursor][1] = pageData[cursor];
                    saveProgress(false);
                    fadeStep = 1;
                    playSound(10);

                    // entry 11 is added once every option of every set is bought
                    boolean allBought = true;
                    checkSets:
                    for(int set = 0; set < 6; set++)
                    {
                        if(!hasBonus(set))
                        {
                            allBought = false;
                            break;
                        }
                        for(int slot = 0; slot < 5; slot++)
                        {
                            for(int opt = 0; opt < options[slot].length; opt++)
                            {
                                if((cellBits[set][slot][0] & 1 << opt) == 0)
                                {
                                    allBought = false;
                                    break checkSets;
                                }
                            }
                        }
                    }
                    if(allBought)
                    {
                        // itemCount is cleared first, so a count above 0 after addOrder means
                        // entry 11 was newly added. addOrder adds nothing when the entry is
                        // already present.
                        itemCount = 0;
                        addOrder(11);
                        if(itemCount > 0)
                        {
                            saveProgress(false);
                            pushItem(-1);
                        }
                    }
                } else
                if(isKeyPressed(19) || trackHold(68))
                {
                    fadeStep = 1;
                    playSound(12);
                }
                break;
            case 3:
                // Confirming the not-enough-money notice returns to option choice.
                if(isConfirmPressed() || trackHold(67))
                {
                    fadeStep = 1;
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
                fadeStep = 1;
                cursor = 0;
                showSelectedInfo();
                playSound(10);
            } else
            if(trackHold(16))
            {
                fadeStep = 1;
                cursor = 1;
                showSelectedInfo();
                playSound(10);
            } else
            if(trackHold(17))
            {
                fadeStep = 1;
                cursor = 2;
                showSelectedInfo();
                playSound(10);
            } else
            if(trackHold(18))
            {
                fadeStep = 1;
                cursor = 3;
                showSelectedInfo();
                playSound(10);
            } else
            if(trackHold(19))
            {
                fadeStep = 1;
                cursor = 4;
                showSelectedInfo();
                playSound(10);
            } else
            if(fadeStep == 0 && !focusMode)
            {
                cursor = -1;
            }
            // Only option choice shows the left and right arrows, placed at frames 52 and 54. Only
            // the slot list re-shows the slot areas, positioned from frames 24 to 28.
            if(fadeStep == 1)
            {
                showButton(57, animFrames[20][52][2], animFrames[20][52][3], 0);
                showButton(58, animFrames[20][54][2], animFrames[20][54][3], 0);
                for(int i = 15; i <= 19; i++)
                    hideElement(i);
            } else
            {
                hideElement(57);
                hideElement(58);
                if(fadeStep == 0)
                {
                    showButton(15, animFrames[20][24][2], animFrames[20][24][3], 3);
                    showButton(16, animFrames[20][25][2], animFrames[20][25][3], 3);
                    showButton(17, animFrames[20][26][2], animFrames[20][26][3], 3);
                    showButton(18, animFrames[20][27][2], animFrames[20][27][3], 3);
                    showButton(19, animFrames[20][28][2], animFrames[20][28][3], 3);
                }
            }
        }
        if(event == 5)
        {
            short[][] frames = animFrames[20];
            int length = frames.length;
            // Frames are drawn in index order, so later frames paint over earlier ones. Frames
            // that playAnimation handles skip the custom drawing below.
            for(int k = 0; k < length; k++)
            {
                if(playAnimation(20, k))
                    continue;
                // Stops drawing if something during the draw has switched to another screen.
                if(screenId != 10)
                    return;
                // Frame 3 gets entries 8 and 10 chosen by state. In option choice, entry 8 depends
                // on whether the previewed option is already owned.
                if(k == 3)
                {
                    loadFrameToTemp(20, k);
                    switch(fadeStep)
                    {
                    case 0:
                        drawParams[10] = 1025;
                        break;
                    case 1:
                        drawParams[8] = (short)(isOwned(currentSet, cursor, pageData[cursor]) ? 1024 : 4);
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
                    // Row frames map to slots through the scroll, slot = frameTick + k - 14. For
                    // example, frameTick 0 and k 16 give slot 2. Frames 14 to 18 draw highlighted
                    // rows and 19 to 23 draw plain ones.
                    int slot = frameTick + k - 14;
                    if(fadeStep == 0 && (focusMode || slot == cursor || isClicked(slot + 15)) && (!focusMode || focusedElement == slot + 15 && focusVisible))
                    {
                        loadFrameToTemp(20, k);
                        runCommand(drawParams);
                    }
                }
                if(k >= 19 && k <= 23)
                {
                    int slot = frameTick + k - 19;
                    if(fadeStep == 0 && (focusMode || slot != cursor && !isClicked(slot + 15)) && (!focusMode || slot + 15 != focusedElement))
                    {
                        loadFrameToTemp(20, k);
                        runCommand(drawParams);
                    }
                }
                if(k >= 24 && k <= 28)
                {
                    int slot = frameTick + k - 24;
                    loadFrameToTemp(20, k);
                    // Each slot has its own icon frame. Slots other than the selected one use the
                    // next frame along.
                    drawParams[7] = spriteOffsets[slot];
                    if(slot != cursor)
                        drawParams[7]++;
                    if(fadeStep == 0)
                        runCommand(drawParams);
                }
                if(k >= 29 && k <= 33)
                {
                    // A marker frame is drawn for each slot whose bought mask still has a clear
                    // bit among its options.
                    int slot = k - 29 + frameTick;
                    // marker for slots that still have options to buy
                    boolean hasUnbought = false;
                    for(int opt = 0; opt < options[slot].length; opt++)
                    {
                        if((cellBits[currentSet][slot][0] & 1 << opt) == 0)
                        {
                            hasUnbought = true;
                            break;
                        }
                    }
                    if(hasUnbought && fadeStep == 0)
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
                    // Frame 35 draws the selected slot's name string, taken from itemIds.
                    drawParams[8] = itemIds[cursor];
                    drawTempFrame(0);
                }
                if(k == 37 && fadeStep == 1)
                {
                    byte option = pageData[cursor];
                    loadFrameToTemp(20, k);
                    if(option > 0)
                    {
                        // Moves the marker from option 0's place to the previewed option's place
                        // by the offset between frame 39 and frame option + 39.
                        drawParams[2] += frames[option + 39][2] - animFrames[20][39][2];
                        drawParams[3] += frames[option + 39][3] - animFrames[20][39][3];
                    }
                    int phase = frameCounter % 20;
                    // phase rises 0 to 9, and the ramp value then falls 10 to 1. For example,
                    // counter 23 gives phase 3 and value 3, and counter 35 gives phase 15 and
                    // value 5. That value over 10 is passed to Util.interpolate with the range 128
                    // to 250.
                    drawParams[7] = (short)Util.interpolate(phase < 10 ? (long)phase : 20 - phase, 10L, 128, 250);
                    runCommand(drawParams);
                }
                // Frames 39 to 42 draw up to four option cells, only for options the selected slot
                // actually has.
                if(k >= 39 && k <= 42 && fadeStep == 1 && k - 39 < options[cursor].length)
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
                        if(option == cellBits[currentSet][cursor][1])
                            drawParams[7] = 2;
                        else
                        if(option == pageData[cursor])
                            drawParams[7] = 1;
                        else
                            drawParams[7] = 0;
                        // Entry 6 comes from set and option, for example set 2 and option 1 give 8
                        // + 1 + 1 = 10.
                        drawParams[6] = (short)((currentSet << 2) + option + 1);
                        runCommand(drawParams);
                    } else
                    {
                        loadFrameToTemp(20, k);
                        // Other slots draw the option's value from options. Entry 7 is 19 for the
                        // equipped option and 1 otherwise.
                        if(option == cellBits[currentSet][cursor][1])
                            drawParams[7] = 19;
                        else
                            drawParams[7] = 1;
                        drawParams[8] = options[cursor][option];
                        runCommand(drawParams);
                    }
                }
                // Prices are drawn only for options not yet owned, one frame per option from 43.
                if(k >= 43 && k <= 46 && fadeStep == 1 && k - 43 < options[cursor].length && !isOwned(currentSet, cursor, k - 43))
                {
                    int option = k - 43;
                    loadFrameToTemp(20, k);
                    if(option == cellBits[currentSet][cursor][1])
                        drawParams[7] = 3;
                    else
                        drawParams[7] = 1;
                    drawStringCommand(Util.formatNumber(primaryStyles[cursor][option]), drawParams);
                }
                if(k >= 47 && k <= 50 && fadeStep == 1 && k - 47 < options[cursor].length && !isOwned(currentSet, cursor, k - 47))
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
                    drawStatBar(8421504, 100, barX, barY, segmentWidth, barHeight);
                    // Both totals start from the set's base value. current adds each slot's
                    // equipped option bonus and preview adds each slot's previewed option bonus.
                    int current = baseScores[currentSet][stat];
                    int preview = current;
                    for(int slot = 0; slot < 5; slot++)
                    {
                        current += levelData[slot][cellBits[currentSet][slot][1]][stat];
                        preview += levelData[slot][pageData[slot]][stat];
                    }
                    // A gain draws the longer preview bar first and the current bar over it. A
                    // loss draws current first and preview over it, in a different colour, so the
                    // difference shows as the bar's exposed end.
                    if(preview > current)
                    {
                        drawStatBar(65280, preview, barX, barY, segmentWidth, barHeight);
                        drawStatBar(3444981, current, barX, barY, segmentWidth, barHeight);
                    } else
                    if(preview < current)
                    {
                        drawStatBar(16711680, current, barX, barY, segmentWidth, barHeight);
                        drawStatBar(3444981, preview, barX, barY, segmentWidth, barHeight);
                    } else
                    {
                        drawStatBar(3444981, current, barX, barY, segmentWidth, barHeight);
                    }
                }
            }
            // States 2 and 3 overlay the message box last, on top of the layout.
            if(fadeStep == 2 || fadeStep == 3)
                drawMessageBox();
        }
    }

    /**
     * Shows the selected slot's name in a text panel, and does nothing while no slot is selected.
     */
    private static void showSelectedInfo()
    {
        if(cursor != -1)
            showTextPanel(0, 3, 165, 122, 23, 3, 61, 2, getString2(itemIds[cursor]), 1, 0);
    }

    /**
     * A null argument fills the list with all 14 entries in order and switches to the full, paged
     * list. Any other argument only leaves full-list mode, keeping whatever cellTypes holds. Both
     * then open screen 11.
     */
    private static void resetOrder(int list[])
    {
        if(list == null)
        {
            for(int i = 0; i < 14; i++)
                cellTypes[i] = i;

            hasList = true;
            itemCount = 14;
        } else
        {
            hasList = false;
        }
        setScreen(11);
    }

    /**
     * Records entries newly unlocked during play. The count before addOrder marks where the new
     * entries start, since addOrder may append entry 13 as well as j. Those entries are copied to
     * the end of itemIds2. For example, count 5 growing to 7 copies 2 entries and advances
     * damageTaken by 2.
     */
    public static void appendOrder(int j)
    {
        if(difficulty == 0)
            return;
        int k = itemCount;
        if(!addOrder(j))
            return;

        System.arraycopy(cellTypes, k, itemIds2, damageTaken, itemCount - k);
        damageTaken += itemCount - k;
        saveProgress(true);
    }

    /**
     * Appends j to cellTypes and sets bit j in bits, or returns false without change when
     * checkBonusBit(j) already holds. Entry 13 is appended automatically once every other entry
     * from 0 to 12 checks present. The recursion goes only one level, because the call for 13
     * returns at once.
     */
    private static boolean addOrder(int j)
    {
        if(checkBonusBit(j))
        {
            return false;
        } else
        {
            cellTypes[itemCount++] = j;
            bits |= 1 << j;
            if(j == 13)
                return true;
            // entry 13 follows once all other entries are present
            for(int i = 0; i < 14; i++)
            {
                if(i != 13 && !checkBonusBit(i))
                    return true;
            }
            addOrder(13);
            return true;
        }
    }

    /**
     * Handles the list screen in one of two modes. In full-list mode all 14 entries are shown in 5
     * pages of 3, and the last page holds only entries 12 and 13. Otherwise a window of 3 moves
     * over the cellTypes entries, starting at anchorX.
     */
    private static void updateSubScreen(int event)
    {
        if(event == 0)
        {
            anchorX = 0;
            anchorY = 0;
            if(hasList)
                showSideButtons();
        }
        if(event == 1)
        {
            hideElement(63);
            hideElement(64);
            hideElement(71);
            hideElement(70);
            showHelpButtons();
        }
        int k;
        if(event == 2 && hasList)
            showSideButtons();
        if(event == 3)
        {
            hideElement(63);
            hideElement(64);
            hideElement(71);
            hideElement(70);
            showHelpButtons();
        }
        if(event == 4)
        {
            // An entry picked by a touch hold on the previous input call is acted on now, and the
            // pick is cleared.
            if(coinCount3 != -1)
            {
                pushItem(cellTypes[anchorY]);
                coinCount3 = -1;
                return;
            }
            if(isLeftPressed() || trackHold(63))
            {
                // In full-list mode left and right cycle the pages 0 to 4 with wraparound.
                if(hasList)
                {
                    playSound(11);
                    --pendingIndex;
                    if(pendingIndex < 0)
                        pendingIndex = 4;
                } else
                if(anchorX > 0)
                {
                    // The window scrolls one entry at a time. Past the start it wraps to the last
                    // full window, so 7 entries give anchorX 4, showing entries 4 to 6. With 3 or
                    // fewer entries it does not move.
                    anchorX--;
                    playSound(11);
                } else
                if(itemCount > 3)
                {
                    anchorX = itemCount - 3;
                    playSound(11);
                }
            } else
            if(isRightPressed() || trackHold(64))
            {
                if(hasList)
                {
                    playSound(11);
                    ++pendingIndex;
                    if(pendingIndex > 4)
                        pendingIndex = 0;
                } else
                if(anchorX + 3 < itemCount)
                {
                    anchorX++;
                    playSound(11);
                } else
                if(itemCount > 3)
                {
                    anchorX = 0;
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
                // Fire acts on anchorY, which changes only through touch holds and the reset on
                // entry.
                if(hasList)
                {
                    pushItem(cellTypes[anchorY]);
                    playSound(10);
                }
            } else
            if(isKeyPressed(18) || trackHold(67) || trackHold(70))
            {
                // Outside full-list mode, confirm calls pickNextCell rather than acting on an
                // entry.
                if(!hasList)
                {
                    pickNextCell();
                    playSound(10);
                } else
                {
                    pushItem(cellTypes[anchorY]);
                    playSound(10);
                }
            }
            if(hasList)
                if(trackHold(45))
                {
                    // A hold on row element 45, 46 or 47 picks entry page * 3 + row. For example,
                    // page 2 and element 46 give entry 7. Page 4 has no third row, so 47 is
                    // ignored there.
                    anchorY = pendingIndex * 3;
                    coinCount3 = 0;
                    playSound(10);
                } else
                if(trackHold(46))
                {
                    anchorY = pendingIndex * 3 + 1;
                    coinCount3 = 1;
                    playSound(10);
                } else
                if(trackHold(47) && pendingIndex < 4)
                {
                    anchorY = (pendingIndex * 3) + 2;
                    coinCount3 = 2;
                    playSound(10);
                }
            // The page arrows are shown only in full-list mode and only when more than 3 entries
            // exist. Outside full-list mode this step leaves their visibility as it is.
            if(hasList)
                if(itemCount > 3)
                {
                    showButton(63, animFrames[30][19][2], animFrames[30][19][3], 0);
                    showButton(64, animFrames[30][21][2], animFrames[30][21][3], 0);
                } else
                {
                    hideElement(64);
                    hideElement(63);
                }
        }
        if(event == 5)
        {
            int i;
            // Draws layout 30 frame by frame, stopping if the screen changes during drawing.
            for(k = 0; k < animFrames[30].length; k++)
            {
                if(playAnimation(30, k))
                    continue;
                if(screenId != 11)
                    return;
                // Frames 3 to 5 are the row backgrounds. In full-list mode a clicked row gets
                // entry 7 set to 192, and the row picked by a pending touch gets 0. Otherwise row
                // i of the window is drawn only while i is below itemCount.
                if(k >= 3 && k <= 5)
                {
                    if(hasList)
                    {
                        if(pendingIndex < 4 || k != 5)
                        {
                            loadFrameToTemp(30, k);
                            if(isClicked((45 + (k - 3))))
                                drawParams[7] = 192;
                            else
                            if(coinCount3 == k - 3)
                                drawParams[7] = 0;
                            runCommand(drawParams);
                        }
                    } else
                    {
                        i = (anchorX + k) - 3;
                        if(i < itemCount)
                        {
                            loadFrameToTemp(30, k);
                            if(hasList && i == anchorY)
                                drawParams[7] = 192;
                            runCommand(drawParams);
                        }
                    }
                }
                // Frames 6 to 9 are drawn for every row of the current page. Page 4 leaves out
                // frame 9, and outside full-list mode the frame is drawn while the computed index
                // is below itemCount.
                if(k >= 6 && k <= 9)
                    if(hasList)
                    {
                        if(pendingIndex < 4 || k != 9)
                            runCommand(animFrames[30][k]);
                    } else
                    {
                        i = ((anchorX + k) - 6) - 1;
                        if(i < itemCount)
                            runCommand(animFrames[30][k]);
                    }
                if(k >= 10 && k <= 12)
                    if(hasList)
                    {
                        if(pendingIndex < 4 || k != 12)
                        {
                            int i1 = hasList && isClicked(45 + (k - 10)) ? 1 : 0;
                            int j1 = (pendingIndex * 3) + (k - 10);
                            loadFrameToTemp(30, k);
                            int k1;
                            // The icon frame is one of 36 to 39. The choice depends on whether the
                            // entry checks present and whether its row is clicked, so entries not
                            // yet unlocked look different on the full list.
                            if(checkBonusBit(j1))
                                k1 = i1 == 0 ? 36 : 37;
                            else
                                k1 = i1 == 0 ? 38 : 39;
                            drawParams[7] = (short)k1;
                            runCommand(drawParams);
                        }
                    } else
                    {
                        i = (anchorX + k) - 10;
                        if(i < itemCount)
                        {
                            boolean flag = hasList && i == anchorY;
                            int l1 = cellTypes[i];
                            loadFrameToTemp(30, k);
                            int i2;
                            if(checkBonusBit(l1))
                                i2 = !flag ? 36 : 37;
                            else
                                i2 = !flag ? 38 : 39;
                            drawParams[7] = (short)i2;
                            runCommand(drawParams);
                        }
                    }
                if(k >= 13 && k <= 15)
                {
                    if(hasList)
                    {
                        if(pendingIndex < 4 || k != 15)
                        {
                            // Each entry's text id is 1116 plus twice the entry number, so entry 5
                            // gives 1126.
                            int j2 = 1116 + (((pendingIndex * 3) + (k - 13)) << 1);
                            drawStringCommand(getString2(j2), animFrames[30][k]);
                        }
                    } else
                    {
                        i = (anchorX + k) - 13;
                        if(i < itemCount)
                        {
                            int k2 = 1116 + (cellTypes[i] << 1);
                            drawStringCommand(getString2(k2), animFrames[30][k]);
                        }
                    }
                }
                // Frame 23 gets different entries 8 and 10 in each mode.
                if(k == 23)
                {
                    loadFrameToTemp(30, 23);
                    if(hasList)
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
    private static void showHelpButtons()
    {
        hideElement(45);
        hideElement(46);
        hideElement(47);
    }

    /**
     * Places the three row touch areas over row frames 3 to 5, using each frame's values at
     * indices 2, 3, 5 and 6.
     */
    private static void showSideButtons()
    {
        setBounds(45,animFrames[30][3][2],animFrames[30][3][3],animFrames[30][3][5],animFrames[30][3][6]);
        setBounds(46,animFrames[30][4][2],animFrames[30][4][3],animFrames[30][4][5],animFrames[30][4][6]);
        setBounds(47,animFrames[30][5][2],animFrames[30][5][3],animFrames[30][5][5],animFrames[30][5][6]);
    }
}
