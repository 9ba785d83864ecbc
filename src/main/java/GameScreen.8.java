import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] intValues;
   private static byte[] iendChunk = "IEND".getBytes();
   private static byte[] chunkDataTag = "IDAT".getBytes();
   private static byte[] readBuffer = new byte[4096];
   private static int chunkLength;
   private static Graphics graphics = null;
   private static int clipX2;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int frameStart;
   private static int tickCount;
   private static int elapsedAccum;
   private static int selectedIndex2;
   private static int readPos;
   private static int writePos;
   private static int writeLimit;
   private static int[] clipRect = new int[4];
   private static byte[] paletteData;
   private static boolean gameReady;
   private static int currentPanel;
   private static String[] labels = new String[246];
   private static int keyCount = 0;
   private static Graphics graphics2;
   private static boolean canDraw;
   private static boolean hasResults;
   public static Thread gameThread;
   private static int loopState;
   private static boolean exitRequested;
   private static int checkpointIndex;
   private static int[] activeKeys = new int[8];
   private static int frameCounter;
   private static int frameDelay;
   private static int savedSlot;
   private static int cachedLevel;
   private static int[] itemData;
   private static short[] pointsX = new short[250];
   private static short[] pointsY = new short[250];
   private static int commandCount;
   private static int animStep;
   private static int animFrame;
   private static int animPhase;
   private static String statusText2;
   private static int exitCode;
   private static int raceStage;
   private static int actionIndex;
   private static int cursorCol;
   private static int cursorRow;
   private static short[] frameOffsets;
   private static String lastMessage;
   private static int[] cellFlags;
   private static int[] cellFlags2;
   private static int[] flagTable;
   private static int cameraDirty;
   private static int cameraBaseY;
   private static int screenX;
   private static int screenY;
   private static int drawXFixed;
   private static int drawYFixed;
   private static int mapWidth;
   private static int cameraOffsetY;
   private static int cameraY;
   private static int mapDepth;
   private static boolean busy;
   private static boolean finished;
   private static int queueDelay;
   private static int queuedCommand;
   private static int queuedArg;
   private static int queuedMode;
   private static int accumulatedTicks;
   private static int[] modeTable;
   private static int modeIndex;
   private static int playerIndex2;
   private static int bestIndex;
   private static int gameMode;
   private static int[] ammoTable;
   private static int[] ammoCounts;
   private static String[] entityNames;
   private static int[] entityVelX;
   private static int[] entityVelY;
   private static int[] entityState;
   private static short[] frameData;
   private static int lastScroll;
   private static int baseRow;
   private static int scrollDeadline;
   private static int[] baseValues;
   private static int flags3;
   private static int difficulty;
   private static int[] lapTimes;
   private static int playerCount;
   private static int endIndex;
   private static int activeEnemyCount;

   private static void showMessage(int mode, String text, int x0, int y0, int x1, int y1, int flagA, int flagB, int style) {
      int left = fixedToPixel(x0);
      int right = left + fixedToPixel(x1);
      if (left < 4) {
         left = 4;
      }

      if (right > 124) {
         right = 124;
      }

      // The span is capped at 192 pixels around its centre.
      if (right - left > 192) {
         int cx = left + right >> 1;
         left = cx - 96;
         right = cx + 96;
      }

      setOffset(-5, true);
      int top = fixedToPixel(y0);
      int bottom = top + fixedToPixel(y1);
      if (top < 4) {
         top = 4;
      }

      if (bottom > 133) {
         bottom = 133;
      }

      if (bottom - top > 192) {
         int cy = top + bottom >> 1;
         top = cy - 96;
         bottom = cy + 96;
      }

      drawLabel(mode, text, left, top, right - left, bottom - top, 0, 0, style, true);
      if (lastMessage != null) {
         lastMessage = null;
      }

      // The text is copied into a new string rather than kept as the same reference.
      lastMessage = new StringBuffer().append("").append(text).toString();
   }

   // Converts a packed coordinate to pixels; the top bit selects the horizontal or vertical scale.
   private static int fixedToPixel(int value) {
      // Bits 16..30 hold a 15-bit signed whole part, sign-extended from bit 14 below; bits 0..15
      // hold a signed offset that is added after scaling.
      int integerPart = value >> 16 & '\u7fff';
      boolean positive = (value & Integer.MIN_VALUE) == 0;
      int fractional = value & '\uffff';
      if ((fractional & '\u8000') != 0) {
         fractional |= -65536;
      }

      if ((integerPart & 16384) != 0) {
         integerPart |= -32768;
      }

      // Top bit clear scales by 1/8 (80 << 7 >> 10 = 10); top bit set scales by 149/1024 (80 * 149
      // >> 10 = 11).
      return positive ? (integerPart << 7 >> 10) + fractional : (integerPart * 149 >> 10) + fractional;
   }

   private static void clearSlot(int slot) {
      int[] cells = cellFlags;
      cellFlags2[slot] = 0;
      cells[slot] = 0;
      flagTable[slot] = 0;
   }

   private static void clearSlotPair(int slot) {
      int[] cells = cellFlags;
      cellFlags2[slot] = 0;
      cells[slot] = 0;
   }

   private static void clearAllSlots() {
      for(int i = 0; i < 7; ++i) {
         int[] cells = cellFlags;
         cellFlags2[i] = 0;
         cells[i] = 0;
         flagTable[i] = 0;
      }

   }

   private static void applyMask(int slot) {
      flagTable[slot] |= cellFlags[slot];
      // Set bits are applied before clear bits, so a bit present in both masks ends up cleared.
      flagTable[slot] &= ~cellFlags2[slot];
   }

   private static void resetProjection() {
      cameraDirty = 0;
      cameraBaseY = 0;
      cameraY = 0;
      cameraOffsetY = 0;
      mapWidth = 0;
      screenY = 0;
      screenX = 0;
      drawYFixed = 0;
      drawXFixed = 0;
   }

   private static void setCamera(int cameraX, int cy, int cz, int ca) {
      mapWidth = cameraX;
      cameraOffsetY = cy + 1408;
      cameraY = cz + 2304;
      mapDepth = ca + 6144;
   }

   // Perspective projection of a world point into 16.16 screen coordinates.
   private static void projectPointLarge(int wx, int wy, int wz) {
      int x1 = wx - (mapWidth + 128);
      int y1 = wy - cameraOffsetY;
      int z1 = wz - cameraY;
      // Products are widened to long so the rotation cannot overflow int before the shift.
      int x2 = (int)(((long)sampleCosine(-mapDepth) * (long)y1 + (long)sampleSine(-mapDepth) * (long)z1) >> 14);
      int y2 = (int)(((long)(-sampleSine(-mapDepth)) * (long)y1 + (long)sampleCosine(-mapDepth) * (long)z1) >> 14);
      // A point at or behind the viewer is pinned to the screen edge: 8388607 >> 16 = 127 and
      // 9764863 >> 16 = 148.
      if (y2 >= 0) {
         drawXFixed = x1 < 0 ? 0 : 8388607;
         screenX = drawXFixed >> 16;
         drawYFixed = 9764863;
         screenY = drawYFixed >> 16;
      } else {
         // 12320768 is 188 << 16, so the focal scale of 188 pixels comes out already in 16.16; -y2
         // is positive here, so the division never sees zero.
         drawXFixed = (64 << 16) + (int)(12320768L * (long)x1 / (long)(-y2));
         drawYFixed = (cameraBaseY + 74 << 16) - (int)(12320768L * (long)x2 / (long)(-y2));
         screenX = drawXFixed >> 16;
         screenY = drawYFixed >> 16;
      }
   }

   // Same projection at ground level, computed with less precision and widened back to 16.16.
   private static void projectPointSmall(int wx, int wy, int wz) {
      int x1 = wx - (mapWidth + 128);
      int y1 = 0 - cameraOffsetY;
      int z1 = wz - cameraY;
      int x2 = (int)(((long)sampleCosine(-mapDepth) * (long)y1 + (long)sampleSine(-mapDepth) * (long)z1) >> 14);
      int y2 = (int)(((long)(-sampleSine(-mapDepth)) * (long)y1 + (long)sampleCosine(-mapDepth) * (long)z1) >> 14);
      if (y2 >= 0) {
         drawXFixed = x1 < 0 ? 0 : 8388607;
         screenX = drawXFixed >> 16;
         drawYFixed = 9764863;
         screenY = drawYFixed >> 16;
      } else {
         // 770048 is 188 << 12, giving 12 fractional bits; the shifts by 4 below bring the result
         // to 16.16 with the low 4 bits always zero.
         drawXFixed = (64 << 12) + (int)(770048L * (long)x1 / (long)(-y2));
         drawYFixed = (cameraBaseY + 74 << 12) - (int)(770048L * (long)x2 / (long)(-y2));
         screenX = drawXFixed >> 12;
         screenY = drawYFixed >> 12;
         drawXFixed <<= 4;
         drawYFixed <<= 4;
      }
   }

   private static boolean isOnScreen(int wx, int wy, int wz) {
      int x1 = wx - mapWidth;
      int y1 = wy - cameraOffsetY;
      int z1 = wz - cameraY;
      // Linear mapping with no perspective divide; 6160384 is 188 << 15, so the result is 17.15
      // fixed point.
      screenX = x1 - z1;
      screenY = y1 + (x1 + z1 >> 1);
      drawXFixed = (64 << 15) + (int)(6160384L * (long)screenX / 117760L);
      drawYFixed = (cameraBaseY + 74 << 15) - (int)(6160384L * (long)screenY / 117760L);
      screenX = drawXFixed >> 15;
      screenY = drawYFixed >> 15;
      // Bounds are inclusive, so x = 128 and y = 149 still count as on screen; the projected
      // position is left in screenX and screenY either way.
      return screenY <= 149 && screenY >= 0 && screenX <= 128 && screenX >= 0;
   }

   /**
    * Same mapping as isOnScreen in whole pixels; an x offset of 117760 with no z offset gives 64 +
    * 188 = 252.
    */
   private static int computeDepthX(int wx, int wz) {
      return 64 + (int)(188L * (long)(wx - mapWidth - (wz - cameraY)) / 117760L);
   }

   private static int computeDepthY(int wx, int wy, int wz) {
      int x1 = wx - mapWidth;
      int y1 = wy - cameraOffsetY;
      int z1 = wz - cameraY;
      y1 += x1 + z1 >> 1;
      return 74 + cameraBaseY - (int)(188L * (long)y1 / 117760L);
   }

   private static void ensureMinDelay() {
      // This only ever raises the delay, to at least 250 in mode 0 or 300 otherwise.
      if (queueDelay < (queuedMode == 0 ? 250 : 300)) {
         queueDelay = queuedMode == 0 ? 250 : 300;
      }

   }

   private static void queueCommand(int cmd) {
      queueCommandWithMode(cmd, 0, 0);
   }

   private static void queueCommandWithMode(int cmd, int arg, int mode) {
      // Only one command can be pending; while one is waiting, a new request is dropped and just
      // pushes the delay back.
      if (busy && !finished) {
         ensureMinDelay();
      } else {
         int modeValue = mode;
         int argValue = arg;
         int cmdValue = cmd;
         busy = true;
         finished = false;
         queueDelay = 0;
         queuedCommand = cmdValue;
         queuedArg = argValue;
         queuedMode = modeValue;
      }

   }

   private static void processQueuedCommand() {
      if (busy) {
         queueDelay = queuedMode == 0 ? 250 : 300;
         int pendingCommand = queuedCommand;
         int pendingArg = queuedArg;
         int command = pendingCommand;
         // finished is set before the switch, so each queued command runs at most once.
         if (!finished) {
            finished = true;
            switch(command) {
            case 1:
               handleKey(pendingArg);
               break;
            case 2:
               handleCommand(pendingArg);
               finishAction();
               break;
            case 3:
               finishAction();
               break;
            case 4:
               setGameMode(pendingArg);
               break;
            case 5:
               if ((flags3 & 1) != 0) {
                  if ((flags3 & 4) != 0) {
                     endIndex = 5;
                  } else if ((flags3 & 8) != 0) {
                     endIndex = 1;
                  }

                  // -193 is ~192: bits 64 and 128 are cleared and exactly one of them is set
                  // again.
                  flags3 &= -193;
                  flags3 |= paletteData[3] == 0 ? 64 : 128;
               } else if ((flags3 & 2) != 0) {
                  if ((flags3 & 32) != 0) {
                     endIndex = 6 - playerCount;
                  } else if ((flags3 & 16) != 0) {
                     endIndex = 0;
                  }
               }

               // If no sub-flag matched, endIndex keeps its previous value.
               activeEnemyCount = playerCount + endIndex;
               modeIndex = 0;
               exitRequested = true;
               break;
            case 6:
               requestRestart();
               break;
            case 7:
               ++playerIndex2;
               writeCurrentSlot();
               loadOptions();
               setGameMode(3);
               break;
            case 8:
               clearEntities();
               ++modeIndex;
               applyState(true);
               setGameMode(1);
               break;
            default:
               break;
            }
         }

         busy = false;
      }
   }

   private static boolean checkKeyAndBusy(int key) {
      // A key matching group 262152 pushes the delay back even when the call returns false.
      if (isKeyInGroup(key, 262152)) {
         ensureMinDelay();
      }

      return !busy || finished;
   }

   private static boolean isIdle() {
      return !busy || finished;
   }

   private static void handleKey(int key) {
      int slot;
      // Velocities, and in mode 3 all 28 lap times, are cleared before any simulation below runs.
      if (key == 45) {
         for(slot = 0; slot < activeEnemyCount; ++slot) {
            int[] velX = entityVelX;
            entityVelY[slot] = 0;
            velX[slot] = 0;
         }

         if (modeTable[modeIndex] == 3) {
            for(slot = 0; slot < 28; ++slot) {
               lapTimes[slot] = 0;
            }
         }
      }

      if ((key == 45 || key == 41) && gameMode == 26) {
         prepareStage();
         switch(modeTable[modeIndex]) {
         case 0:
         case 3:
            simulateRace2();
            break;
         case 1:
            simulateMatchups();
            break;
         case 2:
            simulateRace();
            break;
         case 4:
            simulateRemainingRacers();
         }

         saveGlobalState();
      }

      if (key == 46) {
         requestRestart();
      }

      if (key == 40 || key == 45) {
         queueCommandWithMode(4, 10, 0);
      }

      if (key == 41) {
         queueCommandWithMode(4, 2, 0);
      }

   }

   private static void drawMenuScreen() {
      graphics2.setColor(16777215);
      graphics2.fillRect(0, 0, 128, 149);
      String title = labels[23];
      String dots = "";

      // Draws 0 to 3 dots, cycling every 256 ticks; tickCount 768 gives 3.
      for(int i = 0; i < (tickCount >> 8 & 3); ++i) {
         dots = new StringBuffer().append(dots).append(".").toString();
      }

      int color = gameReady ? 32771 : 0;
      int textW = textWidth(color, title);
      graphics2.setColor(0);
      // Anchors 17 and 20 equal Graphics HCENTER|TOP and LEFT|TOP, so the dots start at the
      // title's right edge.
      drawText(color, title, 64, 74, 17);
      drawText(color, dots, 64 + (textW >> 1), 74, 20);
      int hl = gameReady ? 40961 : -1;
      int lineY = 74 + getFontHeight(color) * 3 / 2;
      int idx;
      // Mode values 0..4 map to labels 64..68; any other value draws nothing.
      if (hl != -1 && hasResults && modeTable != null && (idx = modeTable[modeIndex]) >= 0 && idx < 5) {
         drawText(hl, labels[idx + 64], 64, lineY, 17);
         getFontHeight(hl);
      }

      setPending(-1, -1);
   }

   /**
    * Entries 0..9 hold values and entries 20..29 their flags; returns the first value whose flag
    * has bit 1 << 20 set.
    */
   private static int getSelectedItem(int level) {
      int i;
      if (cachedLevel != level) {
         loadScores(level);
      }

      for(i = 0; i < 10; ++i) {
         if ((itemData[i + 20] & 1048576) != 0) {
            return itemData[i];
         }
      }

      // 0 is also what a flagged entry holding 0 returns; hasSelectedItem tells the two apart.
      return 0;
   }

   private static boolean hasSelectedItem(int level) {
      int i;
      if (cachedLevel != level) {
         loadScores(level);
      }

      for(i = 0; i < 10; ++i) {
         if ((itemData[i + 20] & 1048576) != 0) {
            return true;
         }
      }

      return false;
   }

   private static void setScrollTarget(int newBase) {
      if (newBase != baseRow) {
         // A positive base takes effect now; otherwise the deadline moves 500 ticks ahead and the
         // scroll resets to 0.
         if (newBase > 0) {
            baseRow = newBase;
            scrollDeadline = tickCount;
         } else {
            baseRow = newBase;
            scrollDeadline = tickCount + 500;
            setScrollPosition(0);
         }
      }

   }

   private static void setScrollPosition(int pos) {
      if (lastScroll != pos) {
         int delta = pos - lastScroll;
         lastScroll = pos;
         if (delta < 0) {
            // Arithmetic shift floors, so a delta of -100 adds -3200 >> 10 = -4.
            accumulatedTicks += delta * 32 >> 10;
         } else {
            accumulatedTicks = 32;
            scrollDeadline -= 500;
         }
      }

   }

   private static void releaseResources() {
      clearEntities();
      entityState = null;
      modeTable = null;
      ammoTable = null;
      ammoCounts = null;

      // This loop relies on activeEnemyCount still matching the names array, so it has to run
      // before that count changes.
      for(int i = 0; i < activeEnemyCount; ++i) {
         entityNames[i] = null;
      }

      entityNames = null;
      entityVelX = null;
      entityVelY = null;
      baseValues = null;
      // frameData is only released at difficulty 2.
      if (difficulty == 2) {
         frameData = null;
      }

   }

   private static void fillGridZ() {
      // Only the first entry calls refreshKey; every later entry copies it, so all entries share
      // one value.
      for(int i = 0; i < activeEnemyCount; ++i) {
         if (i > 0) {
            entityState[i] = entityState[i - 1];
         } else {
            entityState[i] = refreshKey();
         }
      }

   }

   private static void prepareStage() {
      fillGridZ();
      // Both indexes are reset before writeCurrentSlot so the saved slot starts from zero.
      playerIndex2 = 0;
      bestIndex = 0;
      writeCurrentSlot();
      switch(modeTable[modeIndex]) {
      case 0:
      case 3:
         resetCars();
         break;
      case 1:
         resetRace();
         break;
      case 2:
         resetRace2();
         break;
      case 4:
         pickNextRacer();
         break;
      default:
         break;
      }

   }
}
