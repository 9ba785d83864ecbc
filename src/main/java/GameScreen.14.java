import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  private static int[] crcTable;
  private static int crcValue;
  private static byte[] plteChunkType = "PLTE".getBytes();
  private static byte[] iendChunkType = "IEND".getBytes();
  private static byte[] idatChunkType = "IDAT".getBytes();
  private static boolean paletteChanged = false;
  private static byte[] chunkBuffer = new byte[4096];
  private static int chunkPosition;
  private static int chunkLength;
  private static byte[] imageBuffer = new byte[4905];
  private static int imageLength;
  private static int resourceCount;
  private static int currentResource = -1;
  private static int resourceOffset;
  private static int resourceSize;
  private static int defaultSeed;
  private static String[] strings = new String[246];
  private static Graphics graphics2;
  private static boolean streamOpen = false;
  private static DataOutputStream output;
  private static DataInputStream input;
  public static boolean isRunning;
  private static GameScreen instance;
  private static int frameCounter;
  private static int[] slotValues = new int[8];
  private static int keyState;
  private static int lastKeyState;
  private static short[] trackData = new short[1500];
  private static short[] segmentData = new short[250];
  private static short[] objectData = new short[200];
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int offsetX;
  private static int offsetY;
  private static String pendingText;
  private static int[] cellFlags;
  private static int[] cellFlags2;
  private static int[] flagTable;
  private static int time;
  private static int gameTick;
  private static int[] slotTypes;
  private static int activeSlot;
  private static int playerIndex2;
  private static int gameMode;
  private static int modeCounter;
  private static boolean ballActive;
  private static short[] speedTable;
  private static short[] paceTable;
  private static int bonusValue2;
  private static int commandCount2;
  private static int[] commandQueue;
  private static int maxValue;
  private static byte eventIndex;
  private static int elapsedRounds;
  private static int checkpointIndex;
  private static int cameraHeight;
  private static int cameraTilt;
  private static int cameraDepth;
  private static int phase;
  private static boolean introShown;
  private static boolean nearFinish;
  private static boolean onGround;
  private static int finishTick;
  private static boolean levelCleared;
  private static int[] finishTimes;
  private static short eventCursor;
  private static short eventCount;
  private static short[] eventTable;
  private static int pointX;
  private static int pointY;
  private static int pointZ;
  private static int colorA;
  private static int smoothDivisor;
  private static int colorB;
  private static int cullRight;
  private static int cullTop;
  private static int colorC;
  private static Actor[] hotspotsA;
  private static Frame[] carStates;
  private static Sprite[] backLayers;
  private static Sprite[] shadowSprites;
  private static Sprite[] carAIs;
  private static Matchup[] entries;
  private static int playerCount;
  private static int simulatedCount;
  private static int activeEnemyCount;

  // Advances the stored seed in setting slot 27 and returns the new value.
  private static int nextSeed() {
    int seed;
    // Zero in slot 27 means no seed is stored yet, so the first call stores defaultSeed rather
    // than mixing.
    if ((seed = getSetting(27)) == 0) {
      setSetting(27, defaultSeed);
    } else {
      // Addition binds tighter than XOR, so this is ((seed ^ seed>>16 ^ seed<<16) + 715517) ^
      // (seed + 715517). For example, seed 1 gives 781054 ^ 715518 = 65536.
      int next = (seed ^ seed >> 16 ^ seed << 16) + 715517 ^ seed + 715517;
      // A value that maps to itself would repeat on every later call, so it is nudged by one.
      if (seed == next) {
        next++;
      }
      setSetting(27, next);
    }
    saveSettings();
    return getSetting(27);
  }

  /**
   * Builds a meter with all 20 levels full (22) and power still unset.
   */
  private static RhythmMeter createMeter() {
    RhythmMeter meter;
    (meter = new RhythmMeter()).levels = new int[20];
    for (int k = 0; k < 20; k++) {
      meter.levels[k] = 22;
    }
    meter.lastPressTime = 0;
    return meter;
  }

  private static void resetMeter(RhythmMeter meter, long seed, boolean handicap) {
    // This is the 48-bit seed scrambling and masking of java.util.Random. The LCG step in
    // pressMeter uses the same constants.
    meter.seed = (seed ^ 0x5deece66dL) & 0xffffffffffffL;
    meter.lastSide = (int) (seed >> 4 & 1L);
    meter.expectedSide = (int) (seed >> 6 & 1L);
    for (int k = 0; k < 20; k++) {
      // The handicap raises every level by 7, and updateMeter subtracts those 7 again before
      // totalling.
      meter.levels[k] = 22 + (handicap ? 7 : 0);
    }
    // A negative power means the meter is idle. The first press sets it to 0.
    meter.power = -1;
    // While time is below this value, elapsed in drawMeter stays negative, so no miss cross is
    // drawn before the first press.
    meter.lastPressTime = 134217728;
    meter.lastHit = false;
    meter.streak = 0;
    meter.boostStart = -1;
    meter.boost = 0;
    meter.boostPending = false;
    meter.lastEvent = -1;
  }

  private static void pressMeter(RhythmMeter meter, int key, boolean feedback) {
    if (meter.power < 0) {
      meter.power = 0;
    }
    // Once a boost has started, side presses are ignored until resetMeter clears boostStart.
    if (meter.boostStart < 0) {
      if (key == 2) {
        meter.boostStart = time;
        meter.boostPending = true;
        return;
      }
      if (key == meter.expectedSide) {
        // after a repeated side the other one follows, otherwise the seed picks it
        if (meter.expectedSide == meter.lastSide) {
          meter.expectedSide = 1 - meter.expectedSide;
        } else {
          meter.lastSide = meter.expectedSide;
          meter.seed = meter.seed * 25214903917L + 11L & 0xffffffffffffL;
          meter.expectedSide = (int) (meter.seed >> 5 & 1L);
        }
        // On a correct press the levels shift one place toward the end, the last level is dropped
        // and an empty level enters at the front.
        for (int k = 19; k > 0; k--) {
          meter.levels[k] = meter.levels[k - 1];
        }
        meter.levels[0] = 0;
        meter.lastHit = true;
        meter.streak++;
      } else {
        // On a wrong press up to 60 units refill levels from the back, and no level goes above 22.
        // From all zeros, levels 19 and 18 become 22 and level 17 becomes 16.
        int penalty = 60;
        for (int k = 0; k < 20 && penalty > 0; k++) {
          int refill;
          if ((refill = 22 - meter.levels[19 - k]) > penalty) {
            refill = penalty;
          }
          penalty -= refill;
          meter.levels[19 - k] += refill;
        }
        meter.lastHit = false;
        meter.streak = 0;
        if (feedback && !ballActive) {
          if (slotTypes[activeSlot] == 0 || slotTypes[activeSlot] == 3) {
            Sprite voice = carAIs[playerIndex2];
            voice.amplitude = 40000;
            voice.duration = 550;
            voice.startTime = time;
          }
          vibrate(120);
        }
      }
      meter.lastPressTime = time;
    }
  }

  private static void updateMeter(RhythmMeter meter, boolean handicap) {
    // While a boost runs, boost rises by 1150 per call for 400 time units and then falls by 1150
    // per call, never below 0. The levels are left alone during this.
    if (meter.boostStart > 0) {
      int elapsed;
      if ((elapsed = time - meter.boostStart) < 400) {
        meter.boost += 1150;
        return;
      }
      if (elapsed >= 400) {
        meter.boost -= 1150;
        if (meter.boost < 0) {
          meter.boost = 0;
        }
      }
      return;
    }
    if (meter.power >= 0) {
      for (int k = 0; k < 20; k++) {
        // Only one level grows by one per call. Full levels at the front are rotated to the back,
        // and after 20 rotations an all-full meter is back in its original order.
        if (meter.levels[0] < 22) {
          meter.levels[0]++;
          k = 20;
        } else {
          int last = meter.levels[19];
          for (int m = 19; m > 0; m--) {
            meter.levels[m] = meter.levels[m - 1];
          }
          meter.levels[0] = last;
        }
      }
      int total = 0;
      int offset = handicap ? 7 : 0;
      for (int k = 0; k < 20; k++) {
        int level;
        if ((level = meter.levels[k] - offset) > 0) {
          total += level;
        }
      }
      // A total of 160 gives power 36000, and the full total of 440 gives 10000. The fuller the
      // meter, the lower the power.
      meter.power = 36000 - 26000 * (total - 160) / 280;
    }
  }

  private static void drainMeter(RhythmMeter meter) {
    // The loss is 630 per call, and the result is clamped at 0.
    meter.power -= 630;
    if (meter.power < 0) {
      meter.power = 0;
    }
  }

  private static void drawMeter(RhythmMeter meter, int x, int y) {
    if (gameMode == 2 && modeCounter > 0) {
      return;
    }
    if (ballActive) {
      return;
    }
    int elapsed = time - meter.lastPressTime;
    if (!meter.lastHit && elapsed > 0) {
      // red cross over the side that was not expected
      int crossX = 1 - meter.expectedSide == 0 ? 30 - (slotTypes[activeSlot] != 0 && slotTypes[activeSlot] != 3 ? 0 : 8) : 98;
      int crossY = y;
      graphics2.setColor(16711680);
      graphics2.drawLine(crossX - 5, crossY - 5, crossX + 5, crossY + 5);
      // Six lines draw each diagonal three pixels thick.
      graphics2.drawLine(crossX - 5 + 1, crossY - 5, crossX + 5, crossY + 5 - 1);
      graphics2.drawLine(crossX - 5, crossY - 5 + 1, crossX + 5 - 1, crossY + 5);
      graphics2.drawLine(crossX - 5, crossY + 5, crossX + 5, crossY - 5);
      graphics2.drawLine(crossX - 5, crossY + 5 - 1, crossX + 5 - 1, crossY - 5);
      graphics2.drawLine(crossX - 5 + 1, crossY + 5, crossX + 5, crossY - 5 + 1);
    }
    int leftSide = 1;
    int markX;
    if (meter.expectedSide == 0) {
      markX = 30 - (slotTypes[activeSlot] != 0 && slotTypes[activeSlot] != 3 ? 0 : 8);
    } else {
      markX = 98;
      leftSide = 0;
    }
    if (meter.lastHit && elapsed < 150) {
      // After a hit the marker slides up from 32 pixels below over 150 time units.
      y = interpolate(y + 32, y, elapsed >> 1, 75);
    }
    if (leftSide != 0) {
      drawMarker(markX, y, 1269934, 0);
      return;
    }
    drawMarker(markX, y, 767275, 0);
  }

  private static void clearBoost(RhythmMeter meter, boolean skip) {
    // boostPending is a one-shot flag. This call consumes it.
    if (meter.boostPending) {
      meter.boostPending = false;
      return;
    }
    if (skip) {
      return;
    }
  }

  private static void initGame() {
    loadStrings(3);
    loadGroup(4);
    loadGroup(6);
    clearCommands();
    // These arrays must exist before resetRace, which indexes all of them.
    finishTimes = new int[activeEnemyCount];
    hotspotsA = new Actor[activeEnemyCount];
    carStates = new Frame[activeEnemyCount];
    backLayers = new Sprite[activeEnemyCount];
    for (int i = 0; i < activeEnemyCount; i++) {
      hotspotsA[i] = new Actor();
      carStates[i] = new Frame();
      // The high bits hold the command kind (4, then 5 and 6 below), and the low bits hold the
      // opponent index.
      commandQueue[commandCount2] = 0x40000 | i;
      commandCount2++;
      backLayers[i] = new Sprite();
      backLayers[i].visible = false;
    }
    commandQueue[commandCount2] = 327680;
    commandCount2++;
    commandQueue[commandCount2] = 393216;
    commandCount2++;

    // This must be loaded before resetRace, which reads its length.
    eventTable = loadShorts(3, 0, 10, (short[]) null);

    checkpointIndex = time;
    eventIndex = 0;
    maxValue = 89478;
    onGround = false;

    cameraHeight = 18;
    cameraTilt = -4;
    cameraDepth = -1120;

    resetRace();
    simulateMatchups();
  }

  private static void resetRace() {
    pointX = 128;
    pointY = -256;
    pointZ = 512;
    colorA = 0;
    smoothDivisor = 10;
    colorB = 128;
    cullRight = -256;
    cullTop = 512;
    colorC = 0;
    checkpointIndex = time;
    phase = 1;

    elapsedRounds = 0;
    introShown = false;
    nearFinish = false;
    levelCleared = false;
    finishTick = -1;

    eventCursor = 0;
    eventCount = (short) eventTable.length;

    for (int index = 0; index < activeEnemyCount; index++) {
      resetTrack(hotspotsA[index]);
      hotspotsA[index].index = index;
      Frame carA = carStates[index];
      carA.energy = 804;
      carA.velocity = 0;
      carA.stamina = 750;
      carA.offset = 0;
      carA.drag = 0;
      carA.bounce = 0;
      carA.keyMask = 0;
      carA.acceleration = 0;
      carA.bonus = 0;
      carA.penalty = 0;
      carA.gear = 0;
      carA.velocity = 0;
      carA.wear = 0;
      carA.momentum = 0;
      carA.grip = 1000;
      carA.condition = 1000;
      carA.onBoost = false;
      carA.onStraight = false;
      carA.steady = false;
      carA.slowing = false;
      carA.fast = false;
      carA.landed = false;
      carA.awaitingUp = false;
      carA.awaitingRight = true;
      carA.airborne = false;
      carA.crashed = false;
      carA.recovered = false;
      carA.finished = false;
      carA.lastCurve = 0;
      carA.bestCurve = 0;
      // Starting lanes are spaced 370 apart by slot: slot 0 gives 44, and slot 6 gives -2176.
      hotspotsA[index].lane = -2176 + (6 - resolveSlotIndex(index, true)) * 370;

      setTrackState(hotspotsA[index], 0);
      clearSlot(index);

      startSound(backLayers[index], 0, paceTable, (hashInt(index * 83 * 31 + 19) % (60 * 10)) + 60 * 15, (byte) 0);
      backLayers[index].level = backLayers[index].level;
    }
    // Runs after every actor's position is reset, so the order reflects the new grid.
    heapSort();
    setCamera(hotspotsA[playerIndex2].distance, 128, -256, 512);
  }

  // Runs each computer opponent through the whole race ahead of time to get its finish time.
  private static void simulateMatchups() {
    for (int index = 0; index < simulatedCount; index++) {
      int matchup2 = playerCount + index;
      // Each rating must be at least 1, since twice the rating is used as a modulus. Higher
      // ratings give shorter delays. For example, rating 33 with a zero random part turns the base
      // 20 into 20 * 68 / 100 = 13.
      int[] m = entries[matchup2].ratings;
      int lastTime = time;
      Actor actorA = hotspotsA[matchup2];
      Frame carA = carStates[matchup2];
      // resetRace resets every actor, but the finishTimes of opponents already simulated are kept.
      resetRace();
      phase = 3;

      int finishCountdown = -1;
      int pressTurn = 1;
      int missed = 0;
      int nextCmd = 20;
      int timeLimit = 0;
      int delayMode = 1;
      int tapDelay = 20 * (100 - (32 * m[1] + nextPositiveRandom() % (2 * m[1])) / 33) / 100;
      int reaction = 100 * (100 - (32 * m[2] + nextPositiveRandom() % (2 * m[2])) / 33) / 100;
      int startDelay = 90 * (100 - (32 * m[0] + nextPositiveRandom() % (2 * m[0])) / 33) / 100;
      // Draws and discards one more value, which advances the shared random sequence.
      nextPositiveRandom();

      int currentTimeOffset = startDelay;
      // Each simulated step is worth 32 time units, so time starts in line with the preroll.
      time = startDelay << 5;

      actorA.state = 0;

      // preroll
      for (int step = 0; step < startDelay; step++) {
        updateSprite(matchup2);
      }

      while (actorA.distance < 163840) {
        // finishCountdown is -1 before the car is near the line. It is set to 15 past 152832, then
        // counts down with one-step waits. At 0 it triggers command 50, and then it stays at -2.
        if (finishCountdown >= 0) {
          delayMode = -1;
        }
        if (finishCountdown == 0) {
          nextCmd = 50;
          finishCountdown = -2;
        } else if (carA.awaitingRight && pressTurn != 0) {
          nextCmd = 20;
        } else if (carA.awaitingUp && pressTurn != 0) {
          nextCmd = 10;
        } else if (carA.awaitingRight && pressTurn == 0 && missed == 0) {
          nextCmd = 40;
          delayMode = -1;
        } else if (carA.awaitingRight && pressTurn == 0 && missed != 0) {
          nextCmd = 10;
        } else if (carA.awaitingUp && pressTurn == 0 && missed == 0) {
          nextCmd = 30;
          delayMode = -1;
        } else if (carA.awaitingUp && pressTurn == 0 && missed != 0) {
          nextCmd = 20;
        }

        int skip = nextCmd;
        int saleIndex = matchup2;
        if (skip == 10) {
          // Commands 10 and 30 move bit 2 between the two flag sets, and 20 and 40 do the same
          // with bit 32. Command 50 sets both bits and also bit 256.
          cellFlags2[saleIndex] &= ~2;
          cellFlags[saleIndex] |= 2;
        } else if (skip == 30) {
          cellFlags[saleIndex] &= ~2;
          cellFlags2[saleIndex] |= 2;
        } else if (skip == 20) {
          cellFlags2[saleIndex] &= ~32;
          cellFlags[saleIndex] |= 32;
        } else if (skip == 40) {
          cellFlags[saleIndex] &= ~32;
          cellFlags2[saleIndex] |= 32;
        } else if (skip == 50) {
          cellFlags2[saleIndex] |= 32;
          cellFlags2[saleIndex] |= 2;
          cellFlags[saleIndex] |= 256;
        }
        applyMask(saleIndex);

        missed = 0;
        pressTurn = pressTurn == 0 ? 1 : 0;

        if (delayMode > 0) {
          // computeSpeed must not return 0 here.
          timeLimit = currentTimeOffset + (2097152 / computeSpeed(carA) * 11 - reaction) / 11;
        } else if (delayMode < 0) {
          if (finishCountdown > 0) {
            finishCountdown--;
            timeLimit = currentTimeOffset + 1;
          } else {
            timeLimit = ((currentTimeOffset << 3) + tapDelay >> 3) + 1;
          }
          delayMode = 1;
        }

        while (currentTimeOffset < timeLimit && actorA.distance < 163840) {
          updateSpriteState(matchup2, false);
          if (actorA.distance > 152832 && actorA.distance < 163840 && finishCountdown == -1) {
            finishCountdown = 15;
            // The step is counted before breaking, so time and currentTimeOffset stay in step.
            currentTimeOffset++;
            time += 32;
            break;
          }
          currentTimeOffset++;
          time += 32;
        }
        // A press counts as missed when the key is still flagged but the car no longer waits for
        // it.
        if ((flagTable[matchup2] & 32) != 0 && !carA.awaitingRight || (flagTable[matchup2] & 2) != 0 && !carA.awaitingUp) {
          missed = 1;
        }
      }
      // Restoring the clock and resetting after the loop leave the real race untouched by the
      // simulation.
      time = lastTime;

      // The finish time is interpolated from the final step's overshoot past 163840.
      finishTimes[matchup2] = scaleStep(hotspotsA[matchup2].distance + 1, 163840, hotspotsA[matchup2].stepDistance + 1, currentTimeOffset - 1);
      logResult(matchup2, finishTimes[matchup2], formatTime(finishTimes[matchup2]));
    }
    resetRace();
  }

  private static void beginPhase() {
    phase++;
    checkpointIndex = time;

    if (phase == 2) {
      for (int i = 0; i < activeEnemyCount; i++) {
        if (hotspotsA[i].state == 0) {
          hotspotsA[i].state = (hotspotsA[i].state);
          if (gameMode == 11 || ballActive) {
            // The start value is spread per actor by hashing its index.
            playSound(backLayers[i], 0, speedTable, (hashInt(i * 83 * 31 + 19) % (60 * 10)) + 60 * 10, (byte) 1, 320);
          }
        }
      }
    }
  }

  private static void updateView() {
    for (int i3 = 0; i3 < activeEnemyCount; i3++) {
      // Saved before any update, so these hold the previous frame's positions.
      hotspotsA[i3].prevDistance = hotspotsA[i3].distance;
      hotspotsA[i3].prevLane = hotspotsA[i3].lane;
    }

    if (gameMode != 11 && !ballActive) {
      if (gameMode == 1) {
        for (int i3 = 0; i3 < activeEnemyCount; i3++) {
          updateSpriteState(i3, true);
        }
      } else if (gameMode != 13 && gameMode != 12 && (!isGameplayScreen() || ballActive)) {
        if (gameMode == 15) {
          if (hotspotsA[playerIndex2].state != 7) {
            hotspotsA[playerIndex2].distance = 100 * 4 * 32;
            hotspotsA[playerIndex2].state = 7;
            hotspotsA[playerIndex2].subState = 0;
            checkpointIndex = time;
          }
          updateSpriteState(playerIndex2, true);
        } else if (gameMode == 10) {
          for (int i3 = 0; i3 < activeEnemyCount; i3++) {
            updateSpriteState(i3, true);
          }
        }
      } else {
        handleRaceEvents();
      }
    } else {
      switch (phase) {
        case 1:
          // Phases 1 and 2 each last 1250 time units before the next begins.
          if (time - checkpointIndex > 1250) {
            beginPhase();
          }
          handleRaceEvents();
          break;

        case 2:
          if (time - checkpointIndex > 1250) {
            beginPhase();
          }
          clearSlot(playerIndex2);
          handleRaceEvents();
          break;

        case 3:
          elapsedRounds++;
          handleRaceEvents();
          if (hotspotsA[playerIndex2].distance > 114304 && !nearFinish) {
            nearFinish = true;
          }
          // When ballActive, the race does not advance past phase 3 here.
          if (!ballActive && hotspotsA[playerIndex2].distance >= 163840) {
            beginPhase();
          }
          break;

        default:
          break;
      }
    }

    // i8, i7 and i6 are the camera target, i5 the height and i4 the smoothing divisor. A smaller
    // divisor reaches the target faster.
    int i8 = 128;
    int i7 = -256;
    int i6 = 512;
    int i5 = 0;
    int i4 = 6;
    if ((gameMode == 11 || ballActive) && phase == 1) {
      if (time - checkpointIndex < 625) {
        i5 = interpolate(0, 256, time - checkpointIndex, 625);
      } else {
        i5 = 256;
      }
      i4 = 3;
    } else if ((gameMode == 11 || ballActive) && phase == 2) {
      if (time - checkpointIndex < 625) {
        i5 = interpolate(256, 420, time - checkpointIndex, 625);
      } else {
        i5 = 420;
      }
      i4 = 3;
    } else if (gameMode == 12 || gameMode == 13 || (ballActive && hotspotsA[playerIndex2].distance >= 163840)) {
      i5 = 0;
      i4 = 24;
    } else if (gameMode == 11 || ballActive) {
      int i2 = hotspotsA[playerIndex2].distance + 10240;
      int i3 = 370;
      if (i2 > 20480 && i2 < 194560 && phase == 3) {
        int cycle;
        // The camera cycles every 40960 units of distance. In the second half of each cycle it
        // swings aside and lane spacing narrows from 370 to 250.
        if ((cycle = i2 % 40960) > 20480 && (gameMode == 11 || ballActive)) {
          int step;
          if ((step = (cycle - 20480) / 55) < 256) {
            i8 = interpolate(128, -166, step, 256);
            i7 = interpolate(-256, -128, step, 256);
            i6 = interpolate(512, -2560, step, 256);
            i3 = interpolate(370, 250, step, 256);
          } else {
            i8 = -166;
            i7 = -128;
            i6 = -2560;
            i3 = 250;
          }
          if (cycle - 20480 < 10240) {
            i5 = interpolate(0, 96, cycle - 20480, 10240);
          } else {
            i5 = 96;
          }
        } else {
          int step;
          if ((step = cycle / 55) < 256) {
            i8 = interpolate(-166, 128, step, 256);
            i7 = interpolate(-128, -256, step, 256);
            i6 = interpolate(-2560, 512, step, 256);
            i3 = interpolate(250, 370, step, 256);
            i5 = 96 - interpolate(0, 96, step, 256);
          } else {
            i8 = 128;
            i7 = -256;
            i6 = 512;
            i5 = 0;
          }
        }
        for (int i10 = 0; i10 < activeEnemyCount; i10++) {
          int i11 = (6 - resolveSlotIndex(i10, true)) << 2;
          // This equals -2208 + (6 - slot) * i3. Slot 0 at spacing 370 gives 12.
          hotspotsA[i10].lane = hotspotsA[i10].lane = -2208 + (i11 * i3 >> 2);
        }
      } else if (i2 <= 20480) {
        // After this subtraction i2 is the player's distance. The height holds at 420 until 2048,
        // then drops.
        i2 -= 10240;
        i4 = 10;
        if (i2 >= 2048 && i2 < 7680) {
          i5 = 420 - interpolate(0, 420, i2 - 2048, 7680);
        } else if (i2 < 2048) {
          i5 = 420;
        }
      }
    } else { // main menu cam
      if (gameMode == 1) {
        i5 = interpolate(20 * 1024, 0, gameTick >> 5, 181);
        i4 = 22;
      } else if (gameMode == 15) {
        if (gameTick < 2400) {
          i8 = interpolate(128, -102, gameTick, 2400);
          i7 = interpolate(-256, -64, gameTick, 2400);
          i6 = interpolate(512, -2496, gameTick, 2400);
          i5 = 0;
          i4 = 14;
        } else {
          i8 = -102;
          i7 = -64;
          i6 = -2496;
          i5 = 0;
          i4 = 14;
        }
      }
    }

    if (hotspotsA[playerIndex2].distance > 152832 && hotspotsA[playerIndex2].distance < 163840) {
      int i13 = carStates[playerIndex2].momentum >> 6;
      colorA = colorA - 0;
    }
    setCameraTarget(i8, i7, i6, i5, i4);
    smoothCamera();
    if (gameMode == 12) {
      // In mode 12 the shown value is the player's finish time, not the elapsed count.
      bonusValue2 = finishTimes[playerIndex2];
      return;
    }
    if ((gameMode != 2 && gameMode <= 11) || ballActive) {
      // Each round is 32 time units, matching the simulation step.
      bonusValue2 = elapsedRounds << 5;
    }
  }

  /**
   * d must be at least 1, because smoothCamera divides by it. A value of 1 jumps straight to the
   * target.
   */
  private static void setCameraTarget(int targetX, int targetY, int targetZ, int targetHeight, int d) {
    pointX = targetX;
    pointY = targetY;
    pointZ = targetZ;
    colorA = targetHeight;
    smoothDivisor = d;
  }

  private static void smoothCamera() {
    // Each call moves 1/d of the way to the target, with truncation. With d 10, current 128 and
    // target -166, the result is (1152 - 166) / 10 = 98.
    colorB = (colorB * (smoothDivisor - 1) + pointX) / smoothDivisor;
    cullRight = (cullRight * (smoothDivisor - 1) + pointY) / smoothDivisor;
    cullTop = (cullTop * (smoothDivisor - 1) + pointZ) / smoothDivisor;
    colorC = (colorC * (smoothDivisor - 1) + colorA) / smoothDivisor;
  }

  private static void handleRaceEvents() {
    if (!ballActive) {
      updateSpriteState(playerIndex2, true);
    }

    // The split message at distance 81920 is shown once, and returning here keeps an event message
    // out of the same frame.
    if (!introShown && hotspotsA[playerIndex2].distance >= 80 * (4 * 256) && gameMode == 11) {
      queueMessage(strings[193], formatTime(elapsedRounds << 5), 0, true);
      introShown = true;
      return;
    }
    // Events fire in table order. The first three use type 5 and the rest use type 4, and each
    // string index must stay below 246.
    if (!isMessageActive() && gameMode == 11 && eventCursor < eventCount && eventIndex == eventTable[eventCursor]) {
      String msg = strings[194 + eventCursor];
      int type = eventCursor < 3 ? 5 : 4;
      queueMessage(msg, null, type, false);
      eventCursor++;
    }
  }
}
