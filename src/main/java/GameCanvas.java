/*
 * Runs a stack-based screen system one frame at a time. update advances the frame clock, sends
 * numbered events to the current screen through onScreenEvent, answers a two-button dialog, steps
 * two animation channels and redraws buttons. Screen changes are only recorded by setScreen,
 * pushScreen and requestPop, and applyTransition carries them out once no enter or exit transition
 * is running. Each screen's levelFlags row holds a frame counter in slot 0 and bits in slot 1 (0x1
 * enter, 0x2 exit, 0x4 complete, 0x8 locked). After the screen work, keypad presses are matched
 * against cheatCodes and an FPS readout may be drawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
	private static GameCanvas instance;
	public static boolean enabledFlag;
	public static int frameCount;
	/**
	 * Runs from 0 up to 2000 and then drops back to exactly 0 rather than carrying the excess, so
	 * 1990 plus a frameDelta of 20 gives 0, not 10.
	 */
	private static long elapsedTicks;
	private static int animTick;
	private static boolean skipPressed;
	private static int skipSound;
	private static boolean holdFlag;
	private static long framesPerSecond;
	private static long fpsFrameTicks;
	private static long lastTime;
	private static boolean active;
	private static boolean showFps;
	// -1 = pas d'écran
	static int screenId;
	/**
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
	 * Indexed by screenId: slot 0 counts frames since the screen was entered, and slot 1 holds the
	 * transition, complete and locked bits.
	 */
	private static int[][] levelFlags;
	private static int transitionTicks;
	private static boolean enterTransition;
	private static boolean exitTransition;
	/**
	 * Sixteen timers, each accumulating frameDelta in slot 1 on every frame that slot 0 is
	 * positive.
	 */
	private static int[][] timers;
	private static boolean readyFlag;
	private static int levelIndex;
	private static short[] shortData;
	private static int keyValue;
	private static int queueValue;
	private static int zoneValue;
	private static int auxValue;
	private static int[] intTable;
	private static int elementValue;
	private static int[] indexTable;
	private static byte[] byteData;
	private static final int[] constTable;
	static int selectedIndex;
	private static int[] bestScores;
	private static int modeValue;
	private static short[] shortTable;
	private static long startTime;
	private static long lastTick;
	public static int[] timeLimits;
	public static int publicValue;
	private static boolean bossSpawned;
	static int sharedValue;
	private static String textValue;
	public static int[] publicTable;
	private static int totalScore;
	private static int itemIndex;
	private static int bonusOffset;
	private static boolean soundSetting;
	private static boolean soundChoice;
	private static String[] cheatCodes;
	private static int choiceIndex;
	static boolean toggled;
	/**
	 * Rolling buffer of keypad characters, capped at twelve, that is matched against cheatCodes.
	 */
	private static StringBuffer textBuffer;
	private static String matchedText;
	private static int[] cameraTarget;
	private static int dialogId;
	private static short[] dialogButtons;
	private static int activeSide;
	private static int prevMode;
	private static int nextMode;
	private static boolean blinkOn;
	private static boolean focusHighlight;
	private static int focusIndex;
	public static Graphics graphics = null;
	static boolean suppressSkipSound;
	private static int initState;
	private static int lastFrameKey = -1;
	static int frameDelta;
	private static byte[] keyState;
	private static int bufferSize = 24;
	/**
	 * Row 0 uses slot 1 as its limit, 2 as its value, 3 as its state and 4 as its speed; row 1
	 * shifts these down one slot and adds a countdown in slot 5.
	 */
	private static int[][] animationData;
	private static int animationActive;
	private static int animationTime;

	private void update() {
		lastFrameKey = 40;
		// A mode of 2 survives exactly one update: the first frame prevMode still holds the older
		// value, and on the next frame prevMode equals 2 and the mode is reset to 0.
		switch (nextMode) {
			case 1:
				if (!focusHighlight) {
					nextMode = 4;
				}
				break;
			case 2:
				if (prevMode == 2) {
					nextMode = 0;
				}
				break;
			default:
				break;
		}
		prevMode = nextMode;
		elapsedTicks += frameDelta;
		if (elapsedTicks > 2000L) {
			elapsedTicks = 0L;
		}
		frameCount++;
		if (screenId >= 0) {
			animTick--;
			if (!isComplete()) {
				// Until the screen is complete, a skip request only plays its sound and is then
				// discarded.
				if (!suppressSkipSound && skipPressed && skipSound >= -1) {
					playSound(skipSound);
				}
				skipPressed = false;
			}
			if (isComplete() && !enterTransition && !exitTransition && animTick <= 0) {
				if (enterTransition || exitTransition) {
					skipPressed = false;
				}
				// Key 18, a skip request or touching element 36 pushes screen 30 and applies it at
				// once; the early return skips the cheat and FPS handling for this frame. Screen
				// 26 ignores this and just drops the skip request.
				if (isKeyPressed(18) || skipPressed || trackHold(36)) {
					if (screenId != 26) {
						clearKeyStates();
						Display2.reset(0);
						if (!skipPressed) {
							playSound(10);
						}
						pushScreen(30);
						skipPressed = false;
						applyTransition();
						return;
					}
					skipPressed = false;
				}
			}
			// During an enter or exit transition the screen gets event 6 or 7 each frame, and
			// transitionTicks advances only if the handler did not clear the transition flag.
			if (enterTransition) {
				onScreenEvent(screenId, 6);
				if (enterTransition) {
					advanceState();
				}
			} else if (exitTransition) {
				onScreenEvent(screenId, 7);
				if (exitTransition) {
					advanceState();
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
								soundChoice = false;
								soundSetting = false;
								setScreen(2);
								break;
							case 3:
								resetPanel();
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
								soundChoice = true;
								soundSetting = true;
								setScreen(2);
								break;
							case 1:
								resetPanel();
								initState = -1;
								break;
							case 2:
								boolean isSpecial = bonusOffset != 0;
								clearTrail();
								saveProgress(false);
								if (isSpecial) {
									try {
										processCellRecord(157 + bonusOffset);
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
								startPlay();
								Display2.resume();
								break;
							case 5:
								showStatus(8);
								break;
							case 6:
								resetPanel();
								showStatus(3);
								break;
							case 7:
								if (bossSpawned) {
									showStatus(5);
								} else {
									resetPanel();
									showStatus(8);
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
						if (dialogButtons[activeSide] == 1027) {
							switch (dialogId) {
								case 0:
									soundChoice = false;
									soundSetting = false;
									setScreen(2);
									break;
								case 3:
									resetPanel();
									setScreen(13);
									break;
								default:
									requestPop();
									break;
							}
						} else {
							switch (dialogId) {
								case 0:
									soundChoice = true;
									soundSetting = true;
									setScreen(2);
									break;
								case 1:
									saveProgress(false);
									initState = -1;
									break;
								case 2:
									boolean isSpecial = bonusOffset != 0;
									clearTrail();
									saveProgress(false);
									if (isSpecial) {
										try {
											processCellRecord(157 + bonusOffset);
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
									startPlay();
									Display2.resume();
									break;
								case 5:
									showStatus(8);
									break;
								case 6:
									resetPanel();
									showStatus(3);
									break;
								case 7:
									if (bossSpawned) {
										showStatus(5);
									} else {
										resetPanel();
										showStatus(8);
									}
									break;
								case 8:
									openNextScreen();
									break;
								case 9:
									resetPanel();
									saveProgress(false);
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
				levelFlags[screenId][0]++;
				for (int i = 0; i < 16; i++) {
					if (timers[i][0] > 0) {
						timers[i][1] += frameDelta;
					}
				}
			}
			int delta = frameDelta;

			// Row 0 rises by speed times delta until it reaches its limit (state 0 to 1) or falls
			// to 0 (state 2 to 3, which also clears flag 0). With value 90, limit 100, speed 3 and
			// delta 5, 90 plus 15 clamps to 100 and the state becomes 1.
			if (isFlagSet(0)) {
				int flag0Value = animationData[0][2];
				if (animationData[0][3] == 0) {
					if (flag0Value < animationData[0][1]) {
						int i = flag0Value + animationData[0][4] * delta;

						if (i >= animationData[0][1]) {
							i = animationData[0][1];
							animationData[0][3] = 1;
						}

						animationData[0][2] = i;
					}
				} else if (animationData[0][3] == 2 && flag0Value > 0) {
					int i = flag0Value - animationData[0][4] * delta;
					if (i <= 0) {
						i = 0;
						animationData[0][3] = 3;
						disableFlag(0);
					}
					animationData[0][2] = i;
				}
			}

			if (isFlagSet(1)) {
				// A positive countdown is decremented each frame while animationActive is set; a
				// negative one keeps it set without ever reaching zero.
				if (animationData[1][5] != 0) {
					if (animationData[1][5] > 0) {
						animationData[1][5]--;
					}
					animationActive = 1;
				}

				int flag1Value = animationData[1][1];
				// Row 1 clears its flag when it reaches its limit as well as when it falls back to
				// 0, unlike row 0.
				if (animationData[1][2] == 0) {
					if (flag1Value < animationData[1][0]) {
						int i = flag1Value + animationData[1][3] * delta;

						if (i >= animationData[1][0]) {
							i = animationData[1][0];
							animationData[1][2] = 1;
							disableFlag(1);
						}

						animationData[1][1] = i;
					}
				} else if (animationData[1][2] == 2 && flag1Value > 0) {
					int i = flag1Value - animationData[1][3] * delta;
					if (i <= 0) {
						i = 0;
						animationData[1][2] = 3;
						disableFlag(1);
					}
					animationData[1][1] = i;
				}
			}

			animationTime += delta;
			onScreenEvent(screenId, 5);
			// Element 36 is shown under the same conditions that let it trigger the push to screen
			// 30 above.
			if (!isComplete() || animTick > 0) {
				hideElement(36);
			} else {
				layoutElement(36, 0, 0, 3);
			}
			if (!enterTransition && !exitTransition) {
				// A focused element blinks by alternating its pressed and normal drawing each
				// frame; the others are redrawn only on a click or release.
				for (int i5 = 0; i5 < 100; i5++) {
					if (focusHighlight && focusIndex == i5) {
						// the focused element blinks
						if (blinkOn) {
							drawButton(i5, true);
							blinkOn = false;
						} else {
							blinkOn = true;
							drawButton(i5, false);
						}
					} else {
						if (isClicked(i5)) {
							drawButton(i5, true);
						} else if (isReleased(i5)) {
							drawButton(i5, false);
						}
					}
				}
			}
			applyTransition();
		}
		String[] codes = cheatCodes;
		matchedText = null;
		int keyIndex;
		// Scans keyState from the highest slot down; keyIndex is the highest slot equal to 1, or
		// -1 when none is. The block below is skipped only when that slot is 0, and with -1 it
		// still runs, relying on the press checks.
		int slot = bufferSize;
		while (true) {
			if (--slot < 0) {
				keyIndex = -1;
				break;
			}
			if (keyState[slot] == 1) {
				keyIndex = slot;
				break;
			}
		}
		// typed keys are matched against the cheat codes, '_' matches any key
		int cheatIndex = -1;
		if (keyIndex != 0) {
			boolean appended = true;
			if (isKeyPressed(16) || trackHold(86)) {
				textBuffer.append('*');
			} else if (isKeyPressed(17) || trackHold(87)) {
				textBuffer.append('#');
			} else if (isKeyPressed(6) || trackHold(76)) {
				textBuffer.append('0');
			} else if (isKeyPressed(7) || trackHold(77)) {
				textBuffer.append('1');
			} else if (isUpPressed() || trackHold(78)) {
				textBuffer.append('2');
			} else if (isKeyPressed(9) || trackHold(79)) {
				textBuffer.append('3');
			} else if (isLeftPressed() || trackHold(80)) {
				textBuffer.append('4');
			} else if (isFirePressed() || trackHold(81)) {
				textBuffer.append('5');
			} else if (isRightPressed() || trackHold(82)) {
				textBuffer.append('6');
			} else if (isKeyPressed(13) || trackHold(83)) {
				textBuffer.append('7');
			} else if (isDownPressed() || trackHold(84)) {
				textBuffer.append('8');
			} else if (isKeyPressed(15) || trackHold(85)) {
				textBuffer.append('9');
			} else {
				appended = false;
			}
			if (appended) {
				// Dropping the oldest character keeps the buffer at twelve, so a code longer than
				// twelve can never match.
				if (textBuffer.length() > 12) {
					textBuffer.deleteCharAt(0);
				}
				int bufferLength = textBuffer.length();
				search:
				for (int c = 0; c < codes.length; ++c) {
					int codeLength;
					if ((codeLength = codes[c].length()) <= bufferLength) {
						int pos = 1;
						while (true) {
							if (pos > codeLength) {
								textBuffer.delete(0, bufferLength - codeLength);
								matchedText = textBuffer.toString();
								textBuffer.setLength(0);
								cheatIndex = c;
								break search;
							}
							char expected;
							if ((expected = codes[c].charAt(codeLength - pos)) != '_'
									&& textBuffer.charAt(bufferLength - pos) != expected) {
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
					// 7 of timeLimits is cleared before the screen gets event 0 again.
					if (screenId == 13) {
						if (bestScores[selectedIndex] > totalScore) {
							bestScores[selectedIndex] = -1;
						}
					} else if (screenId == 14 && timeLimits[7] > totalScore) {
						timeLimits[7] = -1;
						onScreenEvent(14, 0);
					}
				} else if (cheatIndex == 4) {
					itemIndex = 999999;
				}
				if (screenId == 27) {
					switch (cheatIndex) {
						case 0:
							// The last typed character picks the result: '0' to '3' set
							// choiceIndex and call beginResult(true), '4' calls
							// beginResult(false), and any other character does nothing.
							switch (matchedText.charAt(matchedText.length() - 1)) {
								case '0':
									choiceIndex = 0;
									beginResult(true);
									break;
								case '1':
									choiceIndex = 1;
									beginResult(true);
									break;
								case '2':
									choiceIndex = 2;
									beginResult(true);
									break;
								case '3':
									choiceIndex = 3;
									beginResult(true);
									break;
								case '4':
									beginResult(false);
									break;
							}
							break;
						case 2:
							toggled = !toggled;
							cameraTarget[3] = 1;
							break;
					}
				}
			}
		}
		if (showFps) {
			// -1 marks an unset start time; the frame count is copied to framesPerSecond and
			// restarted each time more than a second has passed.
			if (lastTime == -1L) {
				lastTime = System.currentTimeMillis();
			}
			++fpsFrameTicks;
			if (System.currentTimeMillis() - lastTime > 1000L) {
				framesPerSecond = fpsFrameTicks;
				fpsFrameTicks = 0L;
				lastTime = System.currentTimeMillis();
				active = false;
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
		return loadString(id);
	}

	private static void advanceState() {
		++transitionTicks;
	}

	private static void setCompleteFlag() {
		levelFlags[screenId][1] |= 0x4;
	}

	/**
	 * Returns the number of frames the current screen has run since applyTransition last entered
	 * it.
	 */
	private static int getStateCount() {
		return levelFlags[screenId][0];
	}

	private static boolean isComplete() {
		// With no current screen both flag checks report false instead of indexing levelFlags with
		// -1.
		if (screenId < 0) {
			return false;
		} else
			return (levelFlags[screenId][1] & 0x4) == 0x4;
	}

	private static boolean isLocked() {
		if (screenId < 0) {
			return false;
		} else
			return (levelFlags[screenId][1] & 0x8) == 0x8;
	}

	private static void updateExitState() {
		if (screenId < 0) {
			return;
		}
		// Reads the exit bit when a change is requested, so a screen with that bit runs its exit
		// frames before applyTransition acts.
		exitTransition = screenId >= 0 && (levelFlags[screenId][1] & 0x2) == 0x2;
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
		focusHighlight = false;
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
			levelFlags[screenId][0] = 0;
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
			levelFlags[screenId][0] = 0;
		}
		if (transitionType == 2) {
			exitScreen();
		}
		if (screenId >= 0) {
			// The new screen's enter bit is read only after the change, so its enter frames start
			// on the next update.
			enterTransition = screenId >= 0 && (levelFlags[screenId][1] & 0x1) == 0x1;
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
		focusHighlight = false;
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
		focusHighlight = false;
		transitionType = 2;
		transitionPending = true;
		updateExitState();
	}

	private static void exitScreen() {
		int _screenId;
		onScreenEvent(_screenId = screenId, 3);
		onScreenEvent(_screenId, 1);
		// The resumed screen receives only event 2, not event 0, and stackDepth must be above 0 or
		// slot 0 would be read as a screen.
		onScreenEvent(screenId = screenStack[stackDepth], 2);
		--stackDepth;
	}

}
