/*
 * Plays keyframed scripts that move the camera and level objects, and runs the per-phase handlers
 * of the script, loading, menu and pause screens, all on static state that every method shares.
 * loadScripts splits a packed byte block into per-script tracks, resetScripts rewinds them, and
 * startScript sets a script's frame counter to zero so that the next phase-4 call of runPhase
 * plays it one frame per call. Each track reads one key frame at a time, runs its commands and
 * eases its camera or object towards the key frame's point. When every track is done, the script
 * either chains into a queued script or hands control to another screen. Judging by what each case
 * does, phase 0 enters a screen, phase 1 leaves it, phase 4 updates and phase 5 paints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so only one script playback and one screen state exist at a time,
 * whichever instance is used.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable {
   private static GameCanvas instance;
   public static boolean soundOn;
   private static boolean loaded2;
   static int screenId;
   private static int[] cellCounts2;
   private static boolean dirty2;
   public static int currentLevel;
   private static short[] sceneIds;
   private static short[] shortTable;
   private static String nameString;
   private static int maxIndex;
   private static int bombCount;
   private static int keyCount;
   private static int lastKey2;
   private static int pendingCount;
   private static int fadeState;
   private static int cursorX;
   private static int coinCount;
   private static int coinCount2;
   private static int cursor;
   private static int frameTick;
   private static int[] cellTypes;
   private static int itemCount;
   private static int damageTaken;
   private static int coinCount4;
   private static final int[] keyCodes;
   private static int bonusCount;
   private static short[] opcodeSizes;
   private static long elapsedMillis;
   private static int levelNumber;
   private static int[][] levelData2;
   private static int gameMode;
   private static int nextScreen;
   public static boolean debugMode;
   private static byte[] byteRegisters;
   public static int lastValue;
   public static int clearedFlags;
   private static int[] registers;
   public static final int[] colorTable;
   private static boolean hasSave;
   private static boolean hasKeyRequest;
   /**
    * Counts phase-4 updates in which some script track still had key frames left; phase 5 skips
    * painting while it equals 1 and no action is pending.
    */
   private static int idleTicks;
   private static boolean actionPending;
   public static int activeItem;
   /**
    * Position of the black bars painted at the top and bottom of the script screen; each paint
    * lowers it by one down to 0, where the bars sit fully off screen.
    */
   private static int hideTicks;
   private static boolean hasNewInput;
   private static boolean finalLevel;
   /**
    * One byte array per track of each script, copied by loadScripts from the source, with two
    * trailer bytes added that hold the offset of the track's first key frame.
    */
   private static byte[][][] scriptBytes;
   /**
    * Scene id of each script, searched by findScriptIndex; its length is the script count.
    */
   private static short[] indexShorts;
   /**
    * Per-script frame counter: -1 means idle, 0 and up is the frame the next update plays, and -2
    * means the script has finished but was not rewound.
    */
   private static short[] cellWidths;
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
   private static int activeScript;
   private static boolean busy;
   private static boolean hasScriptResume;
   private static boolean scriptRunning;
   private static int dx;
   private static int dy;
   private static int maxSprites;
   /**
    * Objects currently taken over by script tracks, paired index by index with spriteIds, which
    * holds the track number that claimed each one; at most maxSprites entries.
    */
   private static GameObject[] activeSprites;
   private static int[] spriteIds;
   private static int spriteCount;
   private static long lastTimeMark;
   private static long nowMillis;
   private static int frameTicks;
   private static boolean inMenu;
   public static Sprite[] sprites;
   private static int[] exprValues;
   static GameObject player;
   private static int levelWidth;
   private static int levelHeight;
   private static int lineCharCount;
   private static int doneCount;
   private static boolean prevActionPending;
   private static int[] cameraTarget;
   public static int cameraX;
   public static int cameraY;
   public static Graphics graphics = null;
   private static int screenWidth = 400;
   private static int screenHeight = 240;

   /**
    * Phase 0 resets the input and bar counters, phase 4 steps every running script one frame and
    * then updates objects, and phase 5 paints the scene, the HUD and, on screen 39, the message
    * and the letterbox bars.
    */
   private static void runPhase(int phase) {
      switch(phase) {
      case 0:
         actionPending = false;
         idleTicks = 0;
         hideTicks = 0;
         hasNewInput = false;
         prevActionPending = false;
         setCompleteFlag();
         // A pending final-level flag is consumed once here, playing the sound stored in
         // nextScreen.
         if(finalLevel) {
            finalLevel = false;
            playSound(nextScreen);
         }
         break;
      case 4:
         // While a level started by command 105 or 114 is pending, no script is stepped; only
         // element 73 is laid out and progress is updated.
         if(actionPending) {
            layoutElement(73, 0, 0, 0);
            updateProgress();
            return;
         }

         hideElement(73);
         dx = 0;
         dy = 0;
         // Holding key 19 during a resumable script sets forceExit, which stops a finished script
         // from chaining into the queued one; key states are cleared so the same press is not read
         // again.
         if(hasScriptResume && isKeyHeld(19)) {
            forceExit = true;
            clearKeyStates();
         }

         // stays true while every track of the running scripts has reached its end
         boolean offset = true;

         for(int script = 0; script < indexShorts.length; ++script) {
            // Only scripts with a counter of 0 or more are played; because of the post-increment,
            // frame is the frame being played and the counter already points at the next one.
            if(cellWidths[script] >= 0) {
               offset = true;
               byte[][] tracks = scriptBytes[script];
               short frame = cellWidths[script]++;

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
                        target = GameObject.findByLevelId((data[2] & 255) + ((data[3] & 255) << 8));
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
                           target.addFlags(4096);
                           for(int k = 0; k < spriteCount; ++k) {
                              if(activeSprites[k] == target) {
                                 break tracked;
                              }
                           }

                           if(spriteCount < maxSprites) {
                              spriteIds[spriteCount] = track;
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
                                 // activeScript is -2, in which case the queue is emptied.
                                 if(activeScript != -2) {
                                    activeScript = findScriptIndex(sceneId);
                                    break;
                                 }
                                 activeScript = -1;
                                 break;
                              }
                              case 102: {
                                 int soundIndex = data[p] & 255;
                                 if(soundIndex >= 0) {
                                    playSound(colorTable[soundIndex]);
                                 }
                                 break;
                              }
                              case 103:
                                 GameApp.triggerEvent();
                                 break;
                              case 105: {
                                 // Commands 105 and 114 start a level by number and mark an action
                                 // as pending, which stops script stepping; 114 also takes the
                                 // active item from the given register, while 105 clears it to -1.
                                 int level = (data[p++] & 255) + ((data[p] & 255) << 8);
                                 actionPending = true;
                                 startLevel(level);
                                 activeItem = -1;
                                 break;
                              }
                              case 106:
                                 target.onFlagSet((short)((data[p] & 255) + ((data[p + 1] & 255) << 8)));
                                 break;
                              case 107: {
                                 int value = data[p++] & 255;
                                 int flags = (data[p++] & 255) + ((data[p] & 255) << 8);
                                 // A flags value of 2141 is mapped to -1, so clearedFlags keeps
                                 // its old value; lastValue is set in every case.
                                 if(flags == 2141) {
                                    flags = -1;
                                 }

                                 if(flags >= 0) {
                                    clearedFlags = flags;
                                 }

                                 lastValue = value;
                                 break;
                              }
                              case 108:
                                 clearSelection();
                                 break;
                              case 110:
                                 gameMode = data[p] & 255;
                                 break;
                              case 111: {
                                 int value = data[p++] & 255;
                                 int index = data[p] & 255;
                                 byteRegisters[index] = (byte)value;
                                 break;
                              }
                              case 114: {
                                 int register = data[p++] & 255;
                                 int level = (data[p++] & 255) + ((data[p] & 255) << 8);
                                 actionPending = true;
                                 startLevel(level);
                                 activeItem = registers[register];
                                 break;
                              }
                              case 115: {
                                 short pointX = (short)((data[p++] & 255) + ((data[p] & 255) << 8));
                                 // The signed 16-bit value is shifted left by 8 before it is
                                 // passed on, so 3 becomes 768.
                                 GameObject.setPointX(pointX << 8);
                                 break;
                              }
                              case 116: {
                                 short pointY = (short)((data[p++] & 255) + ((data[p] & 255) << 8));
                                 GameObject.setPointY(pointY << 8);
                                 break;
                              }
                              case 117: {
                                 int x = (data[p++] & 255) + ((data[p++] & 255) << 8);
                                 int y = (data[p++] & 255) + ((data[p++] & 255) << 8);
                                 int angle = (data[p++] & 255) + ((data[p] & 255) << 8);
                                 player.placeWithAngle(x * 100 / 100, y * 100 / 100, angle);
                                 break;
                              }
                              case 122:
                                 GameObject.unlockInput();
                                 break;
                              case 123:
                                 GameObject.lockInput();
                                 break;
                              case 125:
                                 hasKeyRequest = true;
                                 break;
                              case 126:
                                 elapsedMillis = 0L;
                                 break;
                              case 129:
                                 debugMode = true;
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
                                 target.moveTo(x, y);
                                 target.computeBounds();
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
                                 if(spriteIds[k] == anchorTrack) {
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

                                 target.setFrameA(frameIndex);
                                 target.computeBounds();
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
                                 target.addFlags((data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24));
                              }

                              pos += 4;
                              break;
                           case 24:
                           case 44:
                              if(keyFrame <= frame) {
                                 target.removeFlags((data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24));
                              }

                              pos += 4;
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
                        offset = false;
                     }

                     // move camera or object a step towards the key frame's target
                     if(endFrame >= 0) {
                        // The remaining distance is split over the frames left up to the key
                        // frame, so the point is reached exactly there: moving the camera from x 0
                        // to 100 with frame 0 and key frame 4 steps 100/5, 80/4, 60/3, 40/2, 20/1,
                        // which is 20 each time.
                        if(kind == 1) {
                           dx = (targetX - cameraX) / (endFrame - frame + 1);
                           cameraX += dx;
                           dy = (targetY - cameraY) / (endFrame - frame + 1);
                           cameraY += dy;
                           setTargetWithMode(cameraX, cameraY, 0, 0);
                        } else if(target != null) {
                           target.moveTo(target.posX + (targetX - target.posX) / (endFrame - frame + 1), target.posY + (targetY - target.posY) / (endFrame - frame + 1));
                           target.computeBounds();
                        }
                     }
                  }
               }

               // When every track is finished, the script is marked -2 and each claimed object
               // loses flag 4096; the loop takes the track of the last entry, removes the first
               // entry with that track and shifts later entries down, until the list is empty.
               if(offset) {
                  cellWidths[script] = -2;

                  while(spriteCount > 0) {
                     int lastId = spriteIds[spriteCount - 1];

                     for(int k = 0; k < spriteCount; ++k) {
                        if(spriteIds[k] == lastId) {
                           activeSprites[k].removeFlags(4096);

                           for(int m = k; m < spriteCount; ++m) {
                              if(m == maxSprites - 1) {
                                 activeSprites[m] = null;
                                 spriteIds[m] = 0;
                                 break;
                              }

                              activeSprites[m] = activeSprites[m + 1];
                              spriteIds[m] = spriteIds[m + 1];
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
                     cellWidths[script] = -1;
                     byte[][] rewind = scriptBytes[script];

                     for(int k = 0; k < rewind.length; ++k) {
                        byte[] bytes = rewind[k];
                        scriptOffsets[script][k] = (bytes[bytes.length - 2] & 255) + (bytes[bytes.length - 1] << 8 & 255);
                     }
                  }

                  // A queued script is started only when no forced exit was requested, and the
                  // finished script's tracks are then rewound so it can be played again.
                  if(activeScript >= 0 && !forceExit) {
                     startScript(activeScript, true, true);
                     byte[][] rewind = scriptBytes[script];

                     for(int k = 0; k < rewind.length; ++k) {
                        byte[] bytes = rewind[k];
                        scriptOffsets[script][k] = (bytes[bytes.length - 2] & 255) + (bytes[bytes.length - 1] << 8 & 255);
                     }
                  }
               }
            }
         }

         // Once all scripts are done and no level action is pending, control passes to screen 27,
         // or to screen 31 when both a save and a key request exist; cameraTarget[3] is set to 1
         // on that switch.
         if(offset && !actionPending) {
            if(27 != screenId) {
               setScreen(27);

               if(hasSave && hasKeyRequest) {
                  setScreen(31);
               }

               cameraTarget[3] = 1;
            }

            hasSave = false;
         }

         if(!offset) {
            ++idleTicks;
         }

         GameObject.updateAll();
         updateMessage();
         break;
      case 5:
         // Painting is skipped when idleTicks is exactly 1 and no action is pending.
         if(idleTicks == 1 && !actionPending) {
            return;
         }

         setClipArea(0, 0, screenWidth, screenHeight);
         GameObject.drawAll();
         drawHud();
         if(screenId != 39) {
            return;
         }

         drawMessage();
         // The bar shows doneCount as a percentage of lineCharCount, so 30 of 120 gives 25; a
         // count of zero skips it and so avoids a division by zero.
         if((actionPending || prevActionPending) && lineCharCount > 0) {
            drawMenu(doneCount * 100 / lineCharCount, 0, 0);
         }

         graphics.setColor(0);
         // The bars slide out as hideTicks falls: at 8 they cover y 0 to 30 and 210 to 240, at 4
         // the top bar spans -15 to 15, and at 0 both lie fully off screen.
         fillRectOnScreen(0, 0 - (8 - hideTicks) * 30 / 8, 400, 30);
         fillRectOnScreen(0, 210 + (8 - hideTicks) * 30 / 8, 400, 30);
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
         int pos = 0;
         ++pos;
         short scriptCount = (short)source[0];
         scriptBytes = new byte[scriptCount][][];
         indexShorts = new short[scriptCount];
         scriptOffsets = new int[scriptCount][];

         for(int script = 0; script < scriptCount; ++script) {
            indexShorts[script] = (short)((source[pos] & 255) + ((source[pos + 1] & 255) << 8));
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
                     // The walk must use the same argument sizes that runPhase uses, or the next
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
                           pos += 2;
                           pos += 2;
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
         cellWidths = new short[scriptCount];
         resetScripts();
      }
   }

   /**
    * Puts every script back to idle, empties the chain queue and rewinds every track to its first
    * key frame; with no scripts loaded, only the flags are reset.
    */
   private static void resetScripts() {
      loaded = false;
      activeScript = -1;
      if(cellWidths != null) {
         for(int script = 0; script < cellWidths.length; ++script) {
            cellWidths[script] = -1;
         }
      }

      if(indexShorts != null) {
         for(int script = 0; script < indexShorts.length; ++script) {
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
         hasScriptResume = resumable;
         scriptRunning = true;
         cellWidths[script] = 0;
         if(activeScript >= 0 && script != activeScript) {
            activeScript = -2;
         }

         setScreen(39);
         applyTransition();
      }
   }

   /**
    * Linear search that returns the first script with the given scene id, or -1.
    */
   public static int findScriptIndex(int sceneId) {
      for(int script = 0; script < indexShorts.length; ++script) {
         if(indexShorts[script] == sceneId) {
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
      if(cellWidths != null) {
         for(int script = 0; script < cellWidths.length; ++script) {
            if(cellWidths[script] >= 0) {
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
   private static void runLoadPhase(int phase) {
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
            if(lastTimeMark > 0L && nowMillis - lastTimeMark >= 3000L) {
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
         if(lastTimeMark <= 0L) {
            lastTimeMark = System.currentTimeMillis();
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
   private static void runMenuPhase(int phase) {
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
         if(trackHold(73)) {
            openNextScreen();
         }
         break;
      case 5:
         GameObject.drawAll();
         drawBlinkingItem(41, 2070);
         break;
      default:
         break;
      }

   }

   /**
    * A level number of 999 or more leads to the result screen; any lower number leaves the menu
    * state and moves to screen 42.
    */
   private static void openNextScreen() {
      if(levelNumber >= 999) {
         beginResult(false);
      } else {
         inMenu = false;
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
    * Counts updates from entry. When inMenu is set, every update prepares the level and either
    * starts the script whose scene id is entry 18 of the current level's data or moves to screen
    * 31, and an event fires on the sixth update; otherwise the save flag is dropped and screen 27
    * follows.
    */
   private static void runPausePhase(int phase) {
      switch(phase) {
      case 0:
         frameTicks = 0;
         break;
      case 4:
         ++frameTicks;
         if(inMenu) {
            if(6 == frameTicks) {
               GameApp.triggerEvent();
            }

            prepareLevel(true);
            if(hasSave) {
               // findScriptIndex returns -1 for an unknown scene id, and startScript ignores that
               // value.
               startScript(findScriptIndex(levelData2[currentLevel][18]), false, true);
            } else {
               setScreen(31);
            }

            refreshScreen();
         } else {
            hasSave = false;
            prepareLevel(false);
            setScreen(27);
         }
         break;
      default:
         break;
      }

   }
}
