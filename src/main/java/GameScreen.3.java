import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] palette;
  private static int frameCounter;
  private static byte[] iendChunk = "IEND".getBytes();
  private static byte[] chunkDataTag = "IDAT".getBytes();
  private static byte[] readBuffer = new byte[4096];
  private static byte[] tileBuffer = new byte[4905];
  private static int chunkLength;
  private static byte[] scratchBuffer = new byte[4905];
  private static Font smallFont = Font.getFont(0, 0, 8);
  private static int tick;
  private static int selectedIndex = -1;
  private static int lastKey = -1;
  private static Graphics graphics = null;
  private static int clipX2;
  private static int clipY;
  private static int scrollOffset;
  private static int tickCount;
  private static int subState;
  private static boolean blinkOn;
  private static int blinkTime;
  private static short[] dataShorts;
  private static int[] dataOffsets;
  private static boolean layoutDirty;
  private static int currentPanel;
  private static String[] labels = new String[246];
  private static int[] hintList = new int[20];
  private static boolean[] keyList = new boolean[85];
  private static boolean[] keyMap = new boolean[20];
  private static int keyCount = 0;
  private static Graphics graphics2;
  private static boolean dialogOpen = false;
  private static boolean canDraw;
  private static boolean inGame;
  private static boolean busy2;
  private static boolean needsRedraw;
  private static GameMidlet midlet;
  public static Thread gameThread;
  private static GameScreen instance;
  private static int[] activeKeys = new int[8];
  private static int currentOffset;
  private static int layoutOffset;
  private static int mapDepth;
  private static int camera;
  private static int actionMask;
  private static short[] cosTable = new short[125 * 2];
  private static String levelName;
  private static boolean active;
  private static int cameraX;
  private static int actionState;
  private static int lastLetterTime;
  private static int colSlot;
  private static boolean backspaceHeld;
  private static byte[] chunkBuffer;
  private static byte[] headerBuffer;
  private static boolean confirmPressed;
  private static int[] cellFlags;
  private static int elapsedTicks;
  private static int[] modeTable;
  private static int modeIndex;
  private static int playerIndex2;
  private static int gameMode;
  private static int inputLock;
  private static boolean ballActive;
  private static int menuChoice;
  private static short eventCount;
  private static int stage;
  private static Actor[] bodyStates;
  private static int targetIndex;
  private static Actor[] actorArray;
  private static LcgState[] carCameras;
  private static int[] bestLapTimes;
  private static int activeSlot;
  private static int dragDirection;
  private static Actor[] actorSlots;
  private static LcgState[] actorSprites;
  private static int playerCount;

  /**
   * Same encoding as isKeyInGroup. A single code is looked up directly, and codes of 85 or more
   * always give false because keyList has only 85 entries.
   */
  private static boolean isAnyKeyDown(int keyCode) {
    if (keyCode < 65536) {
      if (keyCode < 85)
        return keyList[keyCode];
    } else {
      int i = 0;

      while (i < keyCode >> 16) {
        short key;
        if ((key = dataShorts[(keyCode & 65535) + i]) < 85 && keyList[key]) {
          return true;
        }

        ++i;
      }
    }

    return false;
  }

  /**
   * Drains the queue built in hintList/keyMap. keyMap[index] true is a press and false a release.
   * Every queued code must be below 85, or indexing keyList throws.
   */
  private static void handlePendingKeys() {
    for (int index = 0; index < keyCount; ++index) {
      int keyCode = hintList[index];
      if (keyMap[index]) {
        keyList[keyCode] = true;
        if (active) {
          if (isKeyInGroup(keyCode, 20)) {
            actionState = -1;
          } else {
            // Key codes 73 to 82 map to digits 0 to 9; for example, code 75 is digit 2.
            int offset = keyCode - 73;
            int digit = offset >= 0 && offset <= 9 ? offset : -1;
            if (digit != -1) {
              // Repeated presses of the same number key within a second cycle through its letters
              if (actionState == digit && tickCount - lastLetterTime < 1000) {
                // The gap between neighbouring chunkBuffer entries is the number of letters on
                // that digit key. For example, entries 3 and 6 give three letters, taken from
                // headerBuffer[3..5], and colSlot wraps back to 0 after the third.
                if (++colSlot == chunkBuffer[digit + 1] - chunkBuffer[digit]) {
                  colSlot = 0;
                }

                // Cycling replaces the letter just typed rather than appending a new one.
                if (levelName.length() > 0) {
                  levelName = levelName.substring(0, levelName.length() - 1);
                }

                levelName =
                    levelName + ((char) headerBuffer[chunkBuffer[digit] + colSlot]);
              } else if (actionState != digit || tickCount - lastLetterTime >= 1000) {
                colSlot = 0;
                // At cameraX characters the last letter is overwritten instead of appended, so the
                // name does not grow past cameraX once it has reached it.
                if (levelName.length() == cameraX) {
                  levelName = levelName.substring(0, levelName.length() - 1);
                }

                levelName =
                    levelName + ((char) headerBuffer[chunkBuffer[digit] + colSlot]);
              }

              // Each letter restarts the window that both the cycle check above and the cursor
              // blink in paint measure from.
              backspaceHeld = false;
              lastLetterTime = tickCount;
              actionState = digit;
            } else if (isKeyInGroup(keyCode, 262162)) {
              confirmPressed = true;
            } else if (isKeyInGroup(keyCode, 4)) {
              // On an empty name the back key still records its state, but nothing is removed.
              if (levelName.length() > 0) {
                levelName = levelName.substring(0, levelName.length() - 1);
                colSlot = 0;
                blinkOn = true;
              }

              backspaceHeld = true;
              lastLetterTime = tickCount;
              actionState = -1;
            }
          }
        } else {
          if (actionMask != 0) {
            if (actionMask == 0) {
              continue;
            }

            boolean handled;
            // Bit 1 of actionMask turns on the two navigation groups. A key consumed there skips
            // all game handling.
            if ((actionMask & 1) == 1) {
              if (isKeyInGroup(keyCode, 131086)) {
                handleNavigation(4);
                handled = true;
              } else if (isKeyInGroup(keyCode, 131088)) {
                handleNavigation(2);
                handled = true;
              } else {
                handled = false;
              }
            } else {
              handled = false;
            }

            if (handled) {
              continue;
            }
          }

          if (!inGame) {
            handleGameKey(keyCode);
          } else {
            boolean backPressed = false;
            if (isKeyInGroup(keyCode, 4)) {
              backPressed = true;
            }

            if (backPressed) {
              // Back in game sets both entries to 2, then clears one of them depending on mode and
              // player setup, before the menu is reset.
              dataShorts[757] = 2;
              dataShorts[761] = 2;
              if (gameMode == 2) {
                dataShorts[761] = 0;
              } else if (modeTable[1] == -1 && playerCount == 1) {
                dataShorts[757] = 0;
              }

              resetMenu();
              resetKeys();
            } else if (checkKeyAndBusy(keyCode)) {
              // The mode is captured before handleBack runs, so the switch below acts on the mode
              // the key was pressed in.
              int mode = gameMode;
              if (inputLock > 2 && isKeyInGroup(keyCode, 262152)) {
                handleBack();
              }

              switch (mode) {
                case 1:
                case 3:
                case 26:
                  if (isKeyInGroup(keyCode, 131072)) {
                    menuChoice--;
                  }

                  if (isKeyInGroup(keyCode, 131074)) {
                    menuChoice++;
                  }

                  // Java's % keeps the sign of the dividend, so negatives need the +n step. For
                  // example, -1 % 3 is -1 and (-1 + 3) % 3 is 2, so moving up from the first entry
                  // lands on the last.
                  if (mode == 26) {
                    menuChoice = menuChoice >= 0 ? menuChoice % 3 : (menuChoice % 3 + 3) % 3;
                  } else {
                    menuChoice = menuChoice >= 0 ? menuChoice % 2 : (menuChoice % 2 + 2) % 2;
                  }

                  if (inputLock > 2 && isKeyInGroup(keyCode, 262152)) {
                    int command;
                    if (mode == 26) {
                      switch (menuChoice) {
                        case 0:
                          command = 45;
                          break;
                        case 1:
                          command = 41;
                          break;
                        default:
                          command = 46;
                          break;
                      }
                    } else {
                      switch (menuChoice) {
                        case 0:
                          command = 40;
                          break;
                        default:
                          command = 41;
                          break;
                      }
                    }

                    handleKey(command);
                  }
                  break;
                case 11:
                  {
                    // Direction and fire bits are only ORed into cellFlags here; nothing in this
                    // method clears them.
                    int player = playerIndex2;
                    boolean pressedUp = isKeyInGroup(keyCode, 131076);
                    boolean pressedDown = isKeyInGroup(keyCode, 131078);
                    boolean pressedLeft = isKeyInGroup(keyCode, 131072);
                    boolean pressedRight = isKeyInGroup(keyCode, 131074);
                    boolean pressedFire = isKeyInGroup(keyCode, 131084);
                    if (pressedUp) {
                      cellFlags[player] |= 2;
                    }

                    if (pressedDown) {
                      cellFlags[player] |= 0x20;
                    }

                    if (pressedLeft) {
                      cellFlags[player] |= 8;
                    }

                    if (pressedRight) {
                      cellFlags[player] |= 0x80;
                    }

                    if (pressedFire) {
                      cellFlags[player] |= 0x100;
                    }

                    switch (modeTable[modeIndex]) {
                      case 0:
                      case 3:
                        {
                          if (actorArray[playerIndex2].state == 5) {
                            // A direction key is compared with the expected one at
                            // bestLapTimes[activeSlot * 2 + 1]. For example, activeSlot 2 reads
                            // index 5. Slot 5 takes no input.
                            if (activeSlot != 5) {
                              int direction = 0;
                              if (isKeyInGroup(keyCode, 131072)) {
                                direction = 4;
                              } else if (isKeyInGroup(keyCode, 131074)) {
                                direction = 1;
                              } else if (isKeyInGroup(keyCode, 131076)) {
                                direction = 2;
                              } else if (isKeyInGroup(keyCode, 131078)) {
                                direction = 3;
                              }

                              if (direction != 0) {
                                dragDirection = direction;
                                recordMove(bestLapTimes[(activeSlot << 1) + 1] == direction);
                              }
                            }
                            continue;
                          }

                          if (actorArray[playerIndex2].state == 2) {
                            int carIndex = playerIndex2;
                            boolean up = isKeyInGroup(keyCode, 131076);
                            boolean down = isKeyInGroup(keyCode, 131078);
                            boolean fire = isKeyInGroup(keyCode, 131084)
                                || isKeyInGroup(keyCode, 131072)
                                || isKeyInGroup(keyCode, 131074);
                            // True when the car is within 5120 units (gameMode 2) or 10240 units
                            // before an end mark. When modeTable[modeIndex] is 0 the mark is 26400
                            // or 79200; otherwise it is 41760 (2 * 13200 + 15360) in mode 2, else
                            // 151500 (40260 * 3 + 30720). Inside that window up/down are dropped
                            // and startTime is set once; outside it fire is dropped.
                            if (actorArray[carIndex].position + (gameMode == 2 ? 5120 : 10240) >= (modeTable[modeIndex] == 0
                                    ? (gameMode == 2 ? 80 : 240) * 330
                                    : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                                    : (gameMode == 2 ? 13200 : 40260) * 3 + 30720) && actorArray[carIndex].position
                                    < (modeTable[modeIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330
                                    : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                                    : (gameMode == 2 ? 13200 : 40260) * 3 + 30720)) {
                              LcgState car;
                              if ((car = carCameras[carIndex]).startTime < 0) {
                                car.startTime = elapsedTicks;
                              }

                              down = false;
                              up = false;
                            } else {
                              fire = false;
                            }

                            // Pressing against the current direction while timer is negative stops
                            // the car and stamps the penalty time. Vibration is skipped while
                            // ballActive is set, and the press does not step the car.
                            if (carIndex == playerIndex2 && carCameras[carIndex].timer < 0
                                && (up && carCameras[carIndex].direction != 0
                                    || down && carCameras[carIndex].direction != 1)) {
                              carCameras[carIndex].moving = false;
                              carCameras[carIndex].penaltyTime = elapsedTicks;
                              if (!ballActive) {
                                vibrate(120);
                              }
                              continue;
                            }

                            // In gameMode 2 these keys never step the car from here.
                            if (gameMode != 2) {
                              if (up) {
                                stepEntity(carCameras[carIndex], 0, true);
                              }

                              if (down) {
                                stepEntity(carCameras[carIndex], 1, true);
                              }

                              if (fire) {
                                stepEntity(carCameras[carIndex], 2, true);
                              }

                              if (gameMode == 11 && carIndex == playerIndex2) {
                                consumeFlag(carCameras[carIndex], !up && !down);
                              }
                            }
                          }
                          continue;
                        }
                      case 2:
                        {
                          int input = -1;
                          // Only stage 4 accepts input. While flag 0x40 is set, input is forced to
                          // 4 whatever the key, and the time is recorded in targetIndex. With no
                          // matching key, -1 is passed on.
                          if (stage == 4) {
                            if ((bodyStates[playerIndex2].state & 0x40) != 0) {
                              input = 4;
                            } else if (isKeyInGroup(keyCode, 131076)) {
                              input = 1;
                            } else if (isKeyInGroup(keyCode, 131078)) {
                              input = 2;
                            } else if (isKeyInGroup(keyCode, 131084)
                                || isKeyInGroup(keyCode, 131074)
                                || isKeyInGroup(keyCode, 131072)) {
                              input = 4;
                            }

                            if ((bodyStates[playerIndex2].state & 0x40) != 0 && input == 4) {
                              targetIndex = elapsedTicks;
                            }

                            applyInput(playerIndex2, input, true);
                          }
                          continue;
                        }
                      case 4:
                        {
                          int slot = playerIndex2;
                          boolean up = isKeyInGroup(keyCode, 131076);
                          boolean down = isKeyInGroup(keyCode, 131078);
                          // Only states 1 and 6 take input, and the shake is applied only when up
                          // or down was pressed.
                          if (actorSlots[slot].state != 1 && actorSlots[slot].state != 6) {
                            continue;
                          }

                          if (up) {
                            stepEntity(actorSprites[slot], 0, true);
                          }

                          if (down) {
                            stepEntity(actorSprites[slot], 1, true);
                          }

                          if (!up && !down) {
                            continue;
                          }

                          advanceShake(actorSlots[slot], actorSprites[slot].power);
                          if (gameMode == 11 && slot == playerIndex2) {
                            consumeFlag(actorSprites[slot], false);
                          }
                          continue;
                        }
                      default:
                        continue;
                    }
                  }
                default:
                  break;
              }
            }
          }
        }
      } else if (keyList[keyCode]) {
        keyList[keyCode] = false;
        if (!active && inGame) {
          if (close()) {
            releaseKey(keyCode);
          }
        }
      }
    }

    // Reached even when a key ends in continue, so the whole queue is always consumed.
    keyCount = 0;
  }

  // A group below 65536 is a single key code; otherwise the high half is the
  // number of entries and the low half their offset in dataShorts.
  private static boolean isKeyInGroup(int keyCode, int group) {
    if (group < 65536) {
      if (keyCode == group) {
        return true;
      }
      return false;
    }

    // Worked example: 262162 is 4 << 16 | 18, which means four codes at dataShorts[18..21], and
    // 131086 means two codes at dataShorts[14..15].
    for (int i = 0; i < group >> 16; i++) {
      if (dataShorts[(group & 0xffff) + i] == keyCode) {
        return true;
      }
    }

    return false;
  }

  /**
   * canDraw stays false until paint finishes the frame. dialogOpen lets that paint call actually
   * draw.
   */
  private void requestRepaint() {
    canDraw = false;
    dialogOpen = true;
    repaint();
    serviceRepaints();
  }

  /**
   * Does nothing while a frame is in progress. Otherwise it draws one loading or menu frame and
   * yields until paint sets canDraw again.
   */
  private static void waitForRepaint() {
    if (canDraw) {
      needsRedraw = false;
      busy2 = true;
      instance.requestRepaint();

      do {
        try {
          Thread.yield();
        } catch (Exception e) {
        }
      } while (!canDraw);

      busy2 = false;
    }
  }

  /**
   * Repaints that requestRepaint did not ask for return without drawing, but selectedIndex is
   * reset on every call.
   */
  public final void paint(Graphics g) {
    selectedIndex = -1;
    if (!dialogOpen) {
      return;
    } else {
      dialogOpen = false;
      graphics2 = g;
      if (busy2) {
        if (layoutDirty) {
          // Loading box with one to three animated dots
          String text = labels[23];

          // Draws one to three dots, advancing one step per frame.
          for (int dot = 0; dot < 1 + currentPanel % 3; ++dot) {
            text = text + ".";
          }

          ++currentPanel;
          // Width is measured with three dots so the box keeps one size while the dots change. The
          // box is a quarter wider than that, so a width of 80 gives 100.
          int labelWidth = textWidth(0, labels[23] + "...");
          int boxWidth = labelWidth + (labelWidth >> 2);

          int lineHeight = smallFont.getHeight();
          int top = 74 - (lineHeight >> 1) - lineHeight;
          graphics2.setColor(0);
          // A black copy one pixel left and two down is drawn first, as a shadow behind the box.
          graphics2.fillRect(
              64 - (boxWidth >> 1) - 1,
              top + 2,
              boxWidth,
              lineHeight << 1);
          graphics2.setColor(19085);
          graphics2.fillRect(64 - (boxWidth >> 1), top, boxWidth, lineHeight << 1);
          graphics2.setColor(16449530);
          graphics2.drawRect(64 - (boxWidth >> 1), top, boxWidth, lineHeight << 1);
          drawText(
              0,
              text,
              64 - (textWidth(0, labels[23] + "...") >> 1),
              74,
              36);
          // The next busy frame draws the menu screen unless this flag is set again.
          layoutDirty = false;
        } else {
          drawMenuScreen();
        }
      } else if (active) {
        paintBackground();
        String text = levelName;
        // Centered on the name without the cursor, so the text does not shift when the underscore
        // blinks.
        int halfWidth = textWidth(40962, text) >> 1;
        needsRedraw = false;
        // Blinking cursor while no letter is pending
        if ((backspaceHeld || tickCount - lastLetterTime > 1000)
            && tickCount % 1000 < 500) {
          text = text + "_";
        }

        graphics2.setColor(0);
        drawText(40962, text, 64 - halfWidth, mapDepth + getFontHeight(0), 36);
        drawFooter(4, 27);
      } else if (!inGame) {
        drawTitleScreen();
      } else {
        drawScreen();
      }

      // waitForRepaint spins on this flag, so it must be set on every path that got past
      // dialogOpen.
      canDraw = true;
    }
  }

  /**
   * Sets neither instance nor midlet, which the static drawing and URL code rely on.
   */
  public GameScreen() {
    super(false);
  }

  public GameScreen(GameMidlet owner) {
    super(false);
    midlet = owner;
    instance = this;
    setFullScreenMode(true);
    // The thread is only created here and is not started.
    gameThread = new Thread(this);
  }

  private static boolean openUrl(String url) {
    try {
      // A true result from platformRequest means the MIDlet must exit before the request is
      // carried out. The method returns true whenever no exception is thrown, and false otherwise.
      if (midlet.platformRequest(url)) {
        quitGame();
      }

      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
