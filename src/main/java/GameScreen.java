import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared. Images are rebuilt as in-memory PNG files from packed
 * palette-indexed pixels so that Image.createImage can decode them.
 */
public final class GameScreen extends GameCanvas implements Runnable {

   private static int[] crcTable;
   private static int crc;
   private static int pngLength;
   private static int pngSize;
   private static byte[] ihdrType = "IHDR".getBytes();
   private static byte[] plteType = "PLTE".getBytes();
   private static byte[] trnsType = "tRNS".getBytes();
   private static byte[] iendType = "IEND".getBytes();
   private static byte[] idatType = "IDAT".getBytes();
   private static short[][] palettes;
   private static boolean palettesLoaded = false;
   /**
    * Holds one chunk body; this caps a stored block at 4087 bytes plus its 5-byte header.
    */
   private static byte[] chunkData = new byte[4096];
   /**
    * Holds the raw pixels at its tail and the PNG built over them from the front, so both must fit
    * in 4905 bytes.
    */
   private static byte[] pngData = new byte[4905];
   private static int paletteId;
   private static boolean transposed;
   private static int imageWidth;
   private static int imageHeight;
   private static byte[] pixelCopy = new byte[4905];
   private static int pixelStart;
   /**
    * Sized together with imageTransforms; every index from indexTable, including variants, must
    * stay below 350.
    */
   private static Image[] images = new Image[350];
   private static int[] imageTransforms = new int[350];
   private static int pixelLength;
   /**
    * Font.getFont(face, style, size) with MIDP constants: 0, 0, 8 is system, plain, small; 64, 1,
    * 0 is proportional, bold, medium; 64, 1, 16 is proportional, bold, large.
    */
   private static Font smallFont = Font.getFont(0, 0, 8);
   private static Font boldFont = Font.getFont(64, 1, 0);
   private static Font largeBoldFont = Font.getFont(64, 1, 16);
   private static Font plainFont = Font.getFont(0, 0, 8);
   private static int outlineColor;
   private static int cachedFontId = -1;
   private static int cachedFontFrame = -1;
   private static Graphics cachedFontGraphics = null;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private static int frameCounter;
   private static int tickCount;
   private static int playTime;
   private static int frameDelta;
   private static boolean blinkOn;
   private static int lastBlinkTick;
   private static boolean timerPaused;
   private static int now;
   private static int prevTick;
   private static int historyCount;
   private static int averageInterval;
   private static int startTime;
   private static int[] tickHistory = new int[4];
   private static byte[] options;
   private static byte[] fontMetrics;
   private static short[] indexTable;
   private static int[] offsetTable;
   private static boolean dataLoaded;
   private static boolean loadingOverlay;
   private static boolean gamePaused;
   private static int loadingDots;
   private static DataInputStream resourceStream;
   private static Hashtable recordCache = null;
   private static String[] texts = new String[246];
   private static int[] keyQueue = new int[20];
   private static boolean[] keyHeld = new boolean[85];
   private static boolean[] keyQueuePressed = new boolean[20];
   private static int keyCount = 0;
   private static boolean repaintRequested;
   private static Graphics graphics;
   private static boolean paintArmed = false;
   private static boolean frameDrawn;
   private static ByteArrayOutputStream byteOut;
   private static DataOutputStream dataOut;
   private static ByteArrayInputStream byteIn;
   private static DataInputStream dataIn;
   private static boolean gameStarted;
   private static boolean inGame;
   private static boolean busyFrame;
   public static boolean paused;
   private static boolean renderNeeded;
   private static S midlet;
   public static Thread thread;
   private static GameScreen instance;
   private static int keyTime;
   private static Object keyLock = new Object();
   private static boolean menuDrawn;
   private static boolean menuExitRequested;
   private static boolean waitingForKey;
   private static boolean textViewActive;
   private static boolean keyAllowed;
   private static boolean screenStackActive;
   private static int activeCommand;
   private static String message;
   private static int[] menuStack = new int[8];
   private static int[] selectionStack = new int[8];
   private static int[] visibleItems = new int[10];
   private static int lastRepaintTick;
   private static int tileHeight;
   private static int menuDepth;
   private static int selectedIndex;
   private static int itemCount;
   private static int menuType;
   private static int titleId;
   private static int firstVisible;
   private static int visibleCount;
   private static int selectionY;
   private static byte[] settingsCopy;
   private static int pageIndex;
   private static String deviceId;
   private static int scoreLevel = -1;
   private static int[] scoreTable;
   private static String[] scoreNames;
   private static int scrollPosition;
   private static int scrollStart;
   private static int scrollSpan;
   private static int scrollStartTime;
   private static int scrollDistance;
   private static int scrollVelocity;
   private static int inertiaTime;
   private static boolean scrollMoved;
   private static int actionMask;
   private static int savedActionMask;
   private static int dialogWidth;
   private static String layoutString;
   private static short[] textCommands = new short[1500];
   private static short[] lineOffsets = new short[250];
   private static short[] imageCommands = new short[200];
   private static short[] boxCommands = new short[250];
   private static int textCommandCount;
   private static int imageCommandCount;
   private static int scrollLineCount;
   private static int boxCommandCount;
   private static int lineCount;
   private static int layoutHeight;
   private static int layoutTotalHeight;
   private static int layoutFontSet;
   private static int savedFontSet;
   private static int visibleLines;
   private static int pageCount;
   private static int lastScrollLine;
   private static int savedFontId;
   private static int savedWidth;
   private static int savedHeight;
   private static String savedText;
   private static boolean savedCentered;
   private static int savedBoxX;
   private static int savedBoxY;
   private static int savedBoxWidth;
   private static int savedBoxHeight;
   private static int savedTextX;
   private static int savedTextY;
   private static int boxX;
   private static int boxY;
   private static int boxWidth;
   private static int boxHeight;
   private static int textX;
   private static int textY;
   private static int maxLineWidth;
   private static int boxFont;
   private static int scrollLine;
   private static boolean layoutReady;
   private static String inputText;
   private static boolean inputActive;
   private static int inputMaxLength;
   private static int inputKey;
   private static int lastLetterTime;
   private static int inputLetterIndex;
   private static boolean backspaceHeld;
   private static byte[] keyLetterStart;
   private static byte[] keyLetters;
   private static boolean inputDone;
   private static short[][] spriteTables;
   private static int[] spriteWeights = new int[4];
   private static int[] shapeParams = new int[18];
   private static int cullSpriteId;
   private static short[] cullCells;
   private static short[] sortHeap;
   private static Random random;
   private static int[] gradientStops;
   private static int gradientStopCount;
   private static int swapTemp;
   private static short[] sineTable;
   private static int dirX;
   private static int dirY;
   private static String lastMessage;
   private static int[] keySetFlags;
   private static int[] keyClearFlags;
   private static int[] keyHeldFlags;
   private static int projDepth;
   private static int screenBaseY;
   private static int screenX;
   private static int screenY;
   private static int screenXFixed;
   private static int screenYFixed;
   private static int projCameraX;
   private static int projCameraY;
   private static int projCameraZ;
   private static int projTilt;
   private static boolean commandBusy;
   private static boolean commandDone;
   private static int commandDelay;
   private static int queuedCommand;
   private static int queuedArg;
   private static int queuedMode;
   private static int accumulatedTicks;
   private static int[] scoreBase;
   private static int eventClock;
   private static int stateTicks;
   private static int messageOffset;
   private static int challengeScore;
   private static int challengeRound;
   private static int[] eventList;
   private static int eventIndex;
   private static int currentPlayer;
   private static int humanPlayer;
   private static int gameMode;
   private static int randomSeed;
   private static int[] results;
   private static int[] ranking;
   private static String[] resultTexts;
   private static int[] eventPoints;
   private static int[] totalPoints;
   private static int[] competitorSeeds;
   private static int stateStartTime;
   private static int stateCounter;
   private static int messageTime;
   private static int messageId;
   private static int introPhase;
   private static int phaseStartTime;
   private static short[] challengeCurve;
   private static boolean demoMode;
   private static int speedScale;
   private static int speedScaleTarget;
   private static int speedScaleTime;
   private static int[] parValues;
   private static boolean showUnlockMessage;
   private static boolean showRecordMessage;
   private static int bonusState;
   private static int menuChoice;
   private static short[] sprintRunAnim;
   private static short[] sprintSetAnim;
   private static short[] sprintStartAnim;
   private static short[] sprintStandAnim;
   private static short[] sprintGridAnim;
   private static short[] sprintRunAltAnim;
   private static short[] sprintWinAnim;
   private static short[] sprintLastPlaceAnim;
   private static short[] sprintSlowDownAnim;
   private static short[] sprintDiveAnim;
   private static short[] sprintResultAnim;
   private static short[] trackIdleFrames;
   private static short[] trackTurnFrames;
   private static short[] trackCruiseFrames;
   private static short[] trackLeftFrames;
   private static short[] trackRightFrames;
   private static short[] trackStartFrames;
   private static short[] trackGoFrames;
   private static short[] trackBoostFrames;
   private static short[] trackCrashFrames;
   private static short[] trackSpinFrames;
   private static short[] trackStopFrames;
   private static short[] trackJumpFrames;
   private static short[] trackFinishFrames;
   private static short[] slopeWalkAnim;
   private static short[] slopeBoostAnim;
   private static short[] slopeSlowAnim;
   private static short[] slopeCrashAnim;
   private static short[] slopeIdleAnim;
   private static short[] slopeHitAnim;
   private static short[] slopeWinAnim;
   private static short[] slopeLoseAnim;
   private static short[] slopeFallAnim;
   private static short[] slopeDefaultAnim;
   private static short[] slopeSwerveAnim;
   private static short[] slopeWaveAnim;
   private static short[] slopeBumpAnim;
   private static short[] slopeFinalAnim;
   private static short[] courseResumeAnim;
   private static short[] courseStationEnterAnim;
   private static short[] courseStationTransitAnim;
   private static short[] courseStationWorkAnim;
   private static short[] courseRunAnim;
   private static short[] courseBoostAnim;
   private static short[] courseFinishAnim;
   private static short[] courseLastStartAnim;
   private static short[] courseLastLoopAnim;
   private static short[] courseIdleAnim;
   private static short[] courseWinStartAnim;
   private static short[] courseWinLoopAnim;
   private static short[] courseGridAnim;
   private static short[] coursePlaceStartAnim;
   private static short[] coursePlaceLoopAnim;
   private static short[] courseStationTickAnim;
   private static short[] slotIdsA;
   private static short[] slotIdsB;
   private static byte drawingRacer;
   private static int[] blendWeights;
   private static int[] particleData;
   private static int sessionFlags;
   private static int playMode;
   private static int lastHumanSlot;
   private static int editedPlayerSlot;
   private static boolean gameFinished;
   private static boolean resumeRequested;
   private static boolean titleBarVisible;
   private static boolean exitOpen;
   private static boolean pendingUnlock;
   private static boolean unlockShown;
   private static boolean extrasVisited;
   private static boolean tutorialPending;
   private static boolean titleBarRaised;
   private static int titleBarChangeTime;
   private static String previousTitle;
   private static String currentTitle;
   private static int titleChangeTime;
   private static boolean titleBlinking;
   private static int scoreHeaderY;
   private static int scoreListTop;
   private static int scoreListBottom;
   private static int selectedCircuit;
   private static int scoreListClipY;
   private static int hudRaceTime;
   private static int messageState;
   private static String messageText;
   private static String messageSubText;
   private static int messageStartTime;
   private static int messageType;
   private static boolean pointerShown;
   private static boolean headerShown;
   private static int headerChangeTime;
   private static int hintIndex;
   private static int hintTime;
   private static int renderCount;
   private static int renderItemCount;
   private static int[] renderQueue;
   private static int[] renderItemData;
   private static int maxChargeRate;
   private static byte perfectStreak;
   private static int sprintSteps;
   private static int sprintPhaseStart;
   private static int sprintSpeedDivisor;
   private static int flagDepth;
   private static int markerDepth;
   private static int sprintPhase;
   private static boolean splitShown;
   private static boolean nearFinish;
   private static boolean stepToggle;
   private static int finishZoneTime;
   private static boolean playerStarted;
   private static int[] sprintFinishTimes;
   private static short streakMsgCursor;
   private static short streakMsgCount;
   private static short[] streakMsgTable;
   private static int sprintCamTargetHeight;
   private static int sprintCamTargetDepth;
   private static int sprintCamTargetPitch;
   private static int sprintCamTargetLead;
   private static int sprintCamSmoothing;
   private static int sprintCamHeight;
   private static int sprintCamDepth;
   private static int sprintCamPitch;
   private static int sprintCamLead;
   private static Actor[] runners;
   private static Stride[] strides;
   private static Player[] runnerAnims;
   private static Point[] trackAiProfiles;
   private static int checkpointCapacity;
   private static int checkpointCount;
   private static int[] checkpoints;
   private static int trackCamX;
   private static int trackCamY;
   private static int trackCamZ;
   private static int trackCamShift;
   private static int trackSmoothX;
   private static int trackSmoothY;
   private static int trackSmoothZ;
   private static int trackFinishZoneTime;
   private static int trackRaceSteps;
   private static int trackStage;
   private static int trackStageTimer;
   private static int flyoverRow;
   private static int flyoverDirection;
   private static int[] trackResults;
   private static int trackFinishers;
   private static int[] trackLeftEdge;
   private static int[] trackRightEdge;
   private static int[] breakpoints;
   private static int segmentTotal;
   private static int trackOriginX;
   private static int trackOriginZ;
   private static Actor[] bodyStates;
   private static Buffer[] trackQuads;
   private static Player[] bodySprites;
   private static Player[] shadowSprites;
   private static int trackDirX;
   private static int trackDirZ;
   private static int pushTime;
   private static int[] corners;
   private static boolean finalStretch;
   private static int raceTicks;
   private static int raceStartClock;
   private static int[] racerFinishTimes;
   private static int carTotal;
   private static Actor[] racers;
   private static Timer[] racerMeters;
   private static Player[] racerSprites;
   private static int eventTimer;
   private static int playerScreenY;
   private static int cameraLookAhead;
   private static int lookAheadSmooth;
   private static boolean randomVariant;
   private static boolean raceStarted;
   private static int[] stationTimes;
   private static int[] shotResults;
   private static boolean[] targetFlags;
   private static int shotsTaken;
   private static int stationElapsed;
   private static int stationLeaveTime;
   private static int lastShotTime;
   private static int swayPhase;
   private static int penaltyMs;
   private static int lastShotDirection;
   private static int swayX;
   private static int swayY;
   private static int camTargetX;
   private static int camTargetZ;
   private static int camVelX;
   private static int camVelZ;
   private static int camX;
   private static int camZ;
   private static int startPhase;
   private static int startPhaseTime;
   private static int runTicks;
   private static int[] playerScores;
   private static int racerCount;
   private static int slotCount;
   private static Actor[] actorSlots;
   private static Timer[] slotMeters;
   private static Config[] slotGauges;
   private static Player[] slotSprites;
   private static int opponentIndex;
   private static int runTimeMs;
   private static boolean dirty;
   private static boolean cameraRotationZero;
   private static boolean racePaused;
   private static boolean raceFinished;
   private static boolean initializing;
   private static boolean playerAirborne;
   private static boolean simulating;
   private static boolean quitRequested;
   private static boolean finaleStarted;
   private static int appStateTime;
   private static int appState;
   private static int previousAppState;
   private static int finaleTimer;
   private static Record[] opponentTemplates;
   private static Entry[] profiles;
   private static int playerCount;
   private static int computerCount;
   private static int competitorCount;
   private static boolean firstPass;

    private static final int VIEWPORT_HEIGHT = 149;
    private static final int VIEWPORT_WIDTH = 128;
    /**
     * These are the cell sizes for layer culling, about half the viewport in each direction.
     */
    private static final int HALF_WIDTH = 64;
    private static final int HALF_HEIGHT = 75;
    private static final int CELL_MASK_WALK = 0x100;
    private static final int MODE_BOOST = -1;
    private static final int MODE_TIME_TRIAL = 2;
    /**
     * Segment length outside time trial; the finish lies three segments out, at 900000.
     */
    private static final int ROAD_OFFSET_BASE = 300000;
    private static final int DRAW_OFFSET = 9216;
    /**
     * Segment length in time trial, where the finish lies two segments out, at 260000.
     */
    private static final int ROAD_OFFSET_TRIAL = 130000;
    private static final int SPEED_SCALE = 600;


   // CRC-32 over the PNG chunk type and data
   private static void updateCrc(byte[] data, int length) {
      // The table is built on first use and shared by every later chunk.
      if (crcTable == null) {
         crcTable = new int[256];

         for(int entry = 0; entry < 256; ++entry) {
            int value = entry;

            for(int bit = 0; bit < 8; ++bit) {
               if ((value & 1) != 0) {
                  // The reflected CRC-32 polynomial 0xEDB88320, written as a signed int.
                  value = -306674912 ^ value >>> 1;
               } else {
                  value >>>= 1;
               }
            }

            crcTable[entry] = value;
         }
      }

      for(int index = 0; index < length; ++index) {
         crc = crcTable[(crc ^ data[index]) & 255] ^ crc >>> 8;
      }
   }

   private static void putChunkInt(int offset, int value) {
      // Big-endian, as PNG stores its integers.
      chunkData[offset] = (byte)(value >> 24);
      chunkData[offset + 1] = (byte)(value >>> 16);
      chunkData[offset + 2] = (byte)(value >>> 8);
      chunkData[offset + 3] = (byte)value;
   }

   private static void writeBytes(byte[] data, int length) {
      for(int index = 0; index < length; ++index) {
         pngData[pngLength++] = data[index];
      }
   }

   private static void writeInt(int value) {
      pngData[pngLength++] = (byte)(value >> 24);
      pngData[pngLength++] = (byte)(value >>> 16);
      pngData[pngLength++] = (byte)(value >>> 8);
      pngData[pngLength++] = (byte)value;
   }

   private static void writeChunk(byte[] type, int length) {
      // PNG's CRC starts at all ones and is inverted at the end. It covers the type and data only,
      // not the length field.
      crc = -1;
      writeInt(length);
      writeBytes(type, 4);
      writeBytes(chunkData, length);
      updateCrc(type, 4);
      updateCrc(chunkData, length);
      writeInt(~crc);
   }

   // Builds an indexed-colour PNG at the start of pngData from the raw pixels at offset,
   // using stored (uncompressed) deflate blocks; returns the offset after the pixels.
   private static int encodePng(int offset) {
      // The PNG is written from the front of pngData while the raw pixels are read from further on
      // in the same array. Each block is copied into chunkData before its chunk is written, so the
      // output may cover pixels already consumed but must stay behind the unread ones.
      pngLength = 0;
      // Fixed 8-byte PNG signature.
      writeBytes(new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
      // Transposed pixel data has its width and height swapped.
      int width = transposed ? imageHeight : imageWidth;
      int height = transposed ? imageWidth : imageHeight;
      int palette = paletteId;
      putChunkInt(0, width);
      putChunkInt(4, height);
      // IHDR: bit depth 8, colour type 3 (palette indexed), then compression, filter and interlace
      // methods all 0.
      chunkData[8] = 8;
      chunkData[9] = 3;
      chunkData[10] = 0;
      chunkData[11] = 0;
      chunkData[12] = 0;
      writeChunk(ihdrType, 13);

      // palette entries are stored as RGB565
      for(int color = 1; color < palettes[palette].length; ++color) {
         short rgb = palettes[palette][color];
         int red = rgb >> 11 & 31;
         // Widens 5 bits to 8 by repeating the high bits: 31 gives 248 + 7 = 255 and 0 gives 0;
         // green 63 gives 252 + 3 = 255.
         chunkData[color * 3] = (byte)((red << 3) + (red >> 2));
         int green = rgb >> 5 & 63;
         chunkData[color * 3 + 1] = (byte)((green << 2) + (green >> 4));
         int blue = rgb & 31;
         chunkData[color * 3 + 2] = (byte)((blue << 3) + (blue >> 2));
      }

      writeChunk(plteType, palettes[palette].length * 3 + 3);
      // tRNS takes its single alpha byte from chunkData[0], which still holds the top byte of the
      // width written for IHDR. That byte is 0 for any width below 2^24, so palette index 0 is
      // fully transparent.
      writeChunk(trnsType, 1);
      pixelLength = offset - pixelStart;
      // zlib header 0x78 0xDA: 0x78 * 256 + 0xDA = 30938 = 31 * 998, as the header check requires.
      // It goes in its own IDAT chunk, which is valid because decoders join the data of
      // consecutive IDAT chunks.
      chunkData[0] = 120;
      chunkData[1] = -38;
      writeChunk(idatType, 2);
      int adlerA = 1;
      int adlerB = 0;
      // Each row carries one filter byte ahead of its pixels, so the stream is (width + 1) *
      // height bytes; a 16x16 image gives 17 * 16 = 272.
      int remaining = (width + 1) * height;
      int position = 0;

      // A do-while, so even an empty image emits one final stored block and the zlib stream stays
      // complete.
      do {
         int blockLength = remaining;
         // A stored block holds at most 4087 bytes here, so with its 5-byte header it fits in
         // chunkData's 4096 bytes (4092 used).
         if (remaining > 4087) {
            blockLength = 4087;
         }

         remaining -= blockLength;

         for(int index = 0; index < blockLength; ++index) {
            int value = 0;
            // each row starts with a zero filter byte
            if (position % (width + 1) != 0) {
               value = pngData[offset];
               ++offset;
            }

            ++position;
            chunkData[index + 5] = (byte)value;
            // Java bytes are signed, but Adler-32 sums the unsigned value 0..255.
            if (value < 0) {
               value += 256;
            }

            int sumA = adlerA + value;
            int sumB = adlerB + sumA;
            // Reducing both sums modulo 65521 after every byte keeps them far below int overflow.
            adlerA = sumA % 65521;
            adlerB = sumB % 65521;
         }

         // Only the last block sets BFINAL; BTYPE stays 00 (stored), so the header byte is 1 or 0.
         if (remaining == 0) {
            chunkData[0] = 1;
         } else {
            chunkData[0] = 0;
         }

         // LEN and its one's complement NLEN are little-endian, unlike the big-endian PNG fields;
         // for 272 bytes they give 16, 1, 239, 254.
         chunkData[1] = (byte)blockLength;
         chunkData[2] = (byte)(blockLength >>> 8);
         chunkData[3] = (byte)(65535 - blockLength);
         chunkData[4] = (byte)(65535 - blockLength >>> 8);
         writeChunk(idatType, blockLength + 5);
      } while(remaining > 0);

      // The big-endian Adler-32 trailer closes the zlib stream after the last block.
      putChunkInt(0, (adlerB << 16) + adlerA);
      writeChunk(idatType, 4);
      writeChunk(iendType, 0);
      pngSize = pngLength;
      return offset;
   }

   private static Image createImage(byte[] data, int offset, int length) {
      return Image.createImage(data, 0, length);
   }

   /**
    * Writes pixelCopy into pngData at pixelStart mirrored, keeping the original width and height.
    */
   private static void flipPixels(boolean mirrorX, boolean mirrorY) {
      transposed = false;
      int step = 1;
      int rowStep = 0;
      int target = pixelStart + pixelLength;
      int source = pixelLength;
      // With both flags set, target starts at the last pixel and runs backwards through the whole
      // buffer with rowStep 0, giving a 180-degree turn.
      if (mirrorX) {
         step = -1;
         target += imageWidth - 1;
         if (!mirrorY) {
            // Writing backwards leaves target one before the row just written, so it skips two row
            // widths to reach the end of the next row. With width 4, row 0 writes 3, 2, 1, 0 and
            // ends at -1; adding 8 gives 7.
            rowStep = imageWidth << 1;
         }
      }

      if (mirrorY) {
         target += imageWidth * (imageHeight - 1);
         if (!mirrorX) {
            // After a forward row, target is at the start of the following row; subtracting two
            // widths moves it back to the start of the row above.
            rowStep = -imageWidth << 1;
         }
      }

      for(int row = 0; row < imageHeight; ++row) {
         for(int column = 0; column < imageWidth; ++column) {
            pngData[target] = pixelCopy[source];
            target += step;
            ++source;
         }

         target += rowStep;
      }

   }

   /**
    * Writes pixelCopy into pngData at pixelStart transposed, so output rows are imageHeight long;
    * the flags then mirror that result. Sets transposed so encodePng swaps the dimensions.
    */
   private static void transposePixels(boolean mirrorX, boolean mirrorY) {
      transposed = true;
      int step = imageHeight;
      // Each source row runs down one output column. With w = 3 and h = 2, row 0 lands at 0, 2, 4
      // and ends at 6; adding -6 + 1 gives 1 for row 1.
      int rowStep = -imageWidth * imageHeight + 1;
      int target = pixelStart + pixelLength;
      int source = pixelLength;
      if (mirrorX && mirrorY) {
         step = -imageHeight;
         rowStep = imageHeight * imageWidth - 1;
         target += imageWidth * imageHeight - 1;
      } else if (mirrorX) {
         // Mirrored in x: starts in the last output column and moves one column left per source
         // row.
         rowStep = -imageHeight * imageWidth - 1;
         target += imageHeight - 1;
      } else if (mirrorY) {
         // Mirrored in y: starts on the last output row and walks upward.
         rowStep = imageHeight * imageWidth + 1;
         step = -imageHeight;
         target += imageHeight * (imageWidth - 1);
      }

      for(int row = 0; row < imageHeight; ++row) {
         for(int column = 0; column < imageWidth; ++column) {
            pngData[target] = pixelCopy[source];
            target += step;
            ++source;
         }

         target += rowStep;
      }

   }

   // Index of the image of a group drawn with the given transform; 15 ends the transform list
   private static int findImage(int group, int transform) {
      // imageTransforms[i] holds the transform of image i + 1, so a match at index - 1 returns the
      // image after it. A code that is not listed stops the scan at the sentinel slot, which
      // returns the last variant.
      int index = indexTable[group + 48];
      if (transform != 0) {
         while(imageTransforms[index] != 15) {
            ++index;
            if (imageTransforms[index - 1] == transform) {
               break;
            }
         }
      }

      return index;
   }

   private static int getImageHeight(int group) {
      int index = findImage(group, 0);
      return images[index].getHeight();
   }

   private static int getImageWidth(int group) {
      int index = findImage(group, 0);
      return images[index].getWidth();
   }

   private static void loadImages(int group) {
      int index = indexTable[group + 39];
      int paletteCount;
      // Palettes load once for all groups. If reading fails, palettesLoaded stays false and the
      // next call tries again.
      if (!palettesLoaded) {
         try {
            openResource("p", 0L);
            // Counts are unsigned bytes, 0..255.
            if ((paletteCount = resourceStream.readByte()) < 0) {
               paletteCount += 256;
            }

            palettes = new short[paletteCount][];

            for(int palette = 0; palette < paletteCount; ++palette) {
               int colorCount;
               if ((colorCount = resourceStream.readByte()) < 0) {
                  colorCount += 256;
               }

               palettes[palette] = new short[colorCount];

               // Entry 0 is never read and stays 0; encodePng marks it transparent.
               for(int color = 1; color < colorCount; ++color) {
                  palettes[palette][color] = resourceStream.readShort();
               }
            }

            palettesLoaded = true;
         } catch (Exception e) {
         }
      }

      // A group counts as loaded when its first image exists.
      if (images[index] != null) {
         return;
      }

      try {
         openResource("g" + group, 0L);

         // readImage returns the index after the image and its variants, so this loop walks the
         // group's range from indexTable.
         for(; index < indexTable[39 + (group + 1)]; index = readImage(index)) {
            tickFrame(2, index);
         }

         closeResource();
      } catch (Exception e) {
      }

   }

   /**
    * Clearing the references lets the images be collected; the next loadImages reloads them
    * because the first slot is null again.
    */
   private static void unloadImages(int group) {
      int index = indexTable[group + 39];

      for(int end = indexTable[39 + (group + 1)]; index < end; ++index) {
         images[index] = null;
      }

   }

   // Reads one image and its transformed variants; returns the index after them
   private static int readImage(int index) {
      try {
         imageWidth = resourceStream.readUnsignedShort();
         imageHeight = resourceStream.readUnsignedShort();
         int rowLength;
         // Palette 255 stores four bytes per pixel in a row.
         if ((paletteId = resourceStream.readUnsignedByte()) == 255) {
            rowLength = imageWidth << 2;
         } else {
            rowLength = imageWidth;
         }

         int start;
         int size = rowLength * imageHeight;
         // Raw pixels go at the tail of pngData so encodePng can build the PNG from the front. A
         // 16x16 image at one byte per pixel starts at 4905 - 256 - 1 = 4648.
         readFully(start = 4905 - size - 1, size, pngData);
         transposed = false;
         int count = size;
         int from = start;
         pixelStart = start;

         // pixelCopy keeps the untouched pixels, because encoding overwrites pngData and every
         // variant is built from the original.
         for(int pixel = 0; pixel < count; ++pixel) {
            pixelCopy[pixel] = pngData[pixel + from];
         }

         encodePng(pixelStart);
         images[index] = createImage(pngData, 0, pngSize);
         int transformCount;
         // The low four bits of the flags byte give the variant count, 0 to 15.
         if ((transformCount = resourceStream.readByte() & 15) > 0) {
            int[] transforms = new int[transformCount];

            int variant;
            for(variant = 0; variant < transformCount; ++variant) {
               transforms[variant] = resourceStream.readByte();
            }

            for(variant = 0; variant < transformCount; ++variant) {
               int transform = transforms[variant];

               for(int pixel = 0; pixel < pixelLength; ++pixel) {
                  pngData[pixel + pixelStart] = pixelCopy[pixel];
               }

               switch(transform) {
               case 1:
                  transposePixels(true, false);
                  break;
               case 2:
                  flipPixels(true, true);
                  break;
               case 3:
                  transposePixels(false, true);
                  break;
               case 4:
                  flipPixels(true, false);
                  break;
               case 5:
                  flipPixels(false, true);
                  break;
               case 6:
                  transposePixels(false, false);
                  break;
               case 7:
                  transposePixels(true, true);
               }

               encodePng(pixelStart);
               images[index + 1] = createImage(pngData, 0, pngSize);
               // The transform of image index + 1 is stored at index; findImage relies on this
               // offset.
               imageTransforms[index] = transforms[variant];
               ++index;
            }

            // Sentinel after the last code; it is written only when variants exist.
            imageTransforms[index] = 15;
         }
      } catch (Exception e) {
      }

      // Also reached after an exception, so the loop in loadImages still advances.
      return index + 1;
   }

   private static void drawImage(int group, int x, int y, int anchor, int transform) {
      int width = getImageWidth(group);
      int height = getImageHeight(group);
      // Transforms 1, 3, 6 and 7 transpose the pixels in readImage, so the drawn size swaps width
      // and height before anchoring.
      if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
         int swap = width;
         width = height;
         height = swap;
      }

      int left = x - anchorOffsetX(anchor, width);
      int top = y - anchorOffsetY(anchor, height);
      int index = findImage(group, transform);
      // The position is already adjusted for the anchor, so 0 is passed, which MIDP treats as TOP
      // | LEFT.
      graphics.drawImage(images[index], left, top, 0);
   }

   private static int anchorOffsetX(int anchor, int width) {
      // Graphics.HCENTER (1) centres and RIGHT (8) shifts by the full width; a width of 17 centred
      // shifts by 8.
      if ((anchor & 1) != 0) {
         return width >> 1;
      } else {
         return (anchor & 8) != 0 ? width : 0;
      }
   }

   private static int anchorOffsetY(int anchor, int height) {
      // Graphics.VCENTER (2) centres and BOTTOM (32) shifts by the full height.
      if ((anchor & 2) != 0) {
         return height >> 1;
      } else {
         return (anchor & 32) != 0 ? height : 0;
      }
   }


    private static void drawString(int flags, String text, int x, int y, int anchor) {
        while (true) {
            if (text == null) {
                text = "";
            }
            if ((flags & 0x2000) != 0) {
                text = text.toUpperCase();
            }
            if ((flags & 0x4000) != 0) {
                text = text.toLowerCase();
            }
            // bitmap fonts and aliased fonts are positioned here and then drawn top-left
            if ((flags & 0x7f) >= 3 || (flags & 0x8000) != 0) {
                // The anchor offset is applied here, so the later bitmap or aliased draw gets a
                // top-left position.
                x -= anchorOffsetX(anchor, stringWidth(flags, text));
                y -= anchorOffsetY(anchor, fontHeight(flags));
            }
            if ((flags & 0x8000) == 0) {
                break;
            }
            // 0x8000 marks an alias that resolves to another font
            flags = selectFont(flags & ~0x8000, true);
            // 20 is TOP | LEFT, because the position is already top-left.
            anchor = 20;
        }
        int fontId = flags & 0x7f;
        // The cached font is reset every frame and whenever the target Graphics changes.
        if (cachedFontGraphics != graphics || cachedFontFrame != frameCounter || cachedFontId != fontId) {
            cachedFontGraphics = graphics;
            cachedFontFrame = frameCounter;
            cachedFontId = fontId;
            graphics.setFont(fontFor(fontId));
        }
        int color = graphics.getColor();
        graphics.setColor(outlineColor);
        // outline: draw the text shifted one pixel in each direction
        if ((flags & 0x400) != 0) {
            // The outline is drawn in outlineColor at four one-pixel offsets, then the colour is
            // restored for the main text.
            if ((flags & 0x7f) >= 3) {
                drawText(flags & 0x7f, text, x - 1, y);
            } else {
                graphics.drawString(text, x - 1, y, anchor);
            }
            if ((flags & 0x7f) >= 3) {
                drawText(flags & 0x7f, text, x, y - 1);
            } else {
                graphics.drawString(text, x, y - 1, anchor);
            }
            if ((flags & 0x7f) >= 3) {
                drawText(flags & 0x7f, text, x + 1, y);
            } else {
                graphics.drawString(text, x + 1, y, anchor);
            }
            if ((flags & 0x7f) >= 3) {
                drawText(flags & 0x7f, text, x, y + 1);
            } else {
                graphics.drawString(text, x, y + 1, anchor);
            }
        }
        graphics.setColor(color);
        if ((flags & 0x7f) >= 3) {
            drawText(flags & 0x7f, text, x, y);
            return;
        }
        graphics.drawString(text, x, y, anchor);
    }

    private static int stringWidth(int flags, String text) {
        while (true) {
            if ((flags & 0x2000) != 0) {
                text = text.toUpperCase();
            }
            if ((flags & 0x4000) != 0) {
                text = text.toLowerCase();
            }
            if ((flags & 0x8000) == 0) {
                break;
            }
            flags = selectFont(flags & ~0x8000, false);
        }
        if ((flags & 0x7f) >= 3) {
            int fontId = flags & 0x7f;
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                int glyph = indexOfChar(fontId, text.charAt(i));
                // fontMetrics[fontId - 3] is the start of that font's width entries, and one is
                // added before the glyph index. Heights are kept from index 4.
                width += fontMetrics[1 + (fontMetrics[0 + (fontId - 3)] + glyph)];
            }
            return width;
        }
        return fontFor(flags).stringWidth(text);
    }

    private static Font fontFor(int flags) {
        switch (flags & 0x7f) {
            case 0:
                return smallFont;
            case 1:
                return boldFont;
            case 2:
                return largeBoldFont;
            case 16:
                return plainFont;
            default:
                return null;
        }
    }

    private static int fontHeight(int flags) {
        while ((flags & 0x8000) != 0) {
            flags = selectFont(flags & ~0x8000, false);
        }
        int fontId;
        if ((fontId = flags & 0x7f) >= 3) {
            return fontMetrics[4 + (fontId - 3)];
        }
        switch (fontId) {
            case 0:
                return smallFont.getHeight();
            case 1:
                return boldFont.getHeight();
            case 2:
                return largeBoldFont.getHeight();
            case 16:
                return plainFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        // Swapping keeps the width non-negative. The span excludes x2, so equal ends draw nothing.
        if (x2 < x1) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        graphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // sort the corners by y
        if (y2 < y1) {
            int t = y2;
            y2 = y1;
            y1 = t;
            t = x2;
            x2 = x1;
            x1 = t;
        }
        if (y3 < y2) {
            int t = y3;
            y3 = y2;
            y2 = t;
            t = x3;
            x3 = x2;
            x2 = t;
        }
        if (y2 < y1) {
            int t = y2;
            y2 = y1;
            y1 = t;
            t = x2;
            x2 = x1;
            x1 = t;
        }
        // Triangles lying wholly above or below the viewport are skipped.
        if (y3 >= 0 && y1 <= VIEWPORT_HEIGHT) {
            int h12 = y2 - y1;
            int h13 = y3 - y1;
            int h23 = y3 - y2;
            int step12 = 0;
            int step13 = 0;
            int step23 = 0;
            // slopes in 8.8 fixed point
            if (h12 != 0) {
                // Fixed-point slope: x going from 10 to 20 over 5 rows gives 512, that is 2 pixels
                // per row.
                step12 = (x2 - x1 << 8) / h12;
            }
            if (h13 != 0) {
                step13 = (x3 - x1 << 8) / h13;
            }
            if (h23 != 0) {
                step23 = (x3 - x2 << 8) / h23;
            }
            int edge12 = 0;
            int edge13 = 0;
            for (int y = y1; y < y2; y++) {
                drawHLine(x1 + (edge12 >> 8), y, x1 + (edge13 >> 8));
                edge12 += step12;
                edge13 += step13;
            }
            int edge23 = 0;
            for (int y = y2; y < y3; y++) {
                // The lower half starts at x2 and keeps following the long edge from where the
                // upper loop stopped.
                drawHLine(x2 + (edge23 >> 8), y, x1 + (edge13 >> 8));
                edge23 += step23;
                edge13 += step13;
            }
            return;
        }
    }

    private static void resetTimer() {
        frameCounter = 0;
        historyCount = 0;
        frameDelta = 0;
        playTime = 0;
        timerPaused = false;
        // Time is counted from startTime, so the smoothed clock restarts from the current reading.
        tickCount = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            tickHistory[i] = 0;
        }
        blinkOn = true;
        lastBlinkTick = 0;
    }

    private static void updateTimer() {
        frameCounter++;
        prevTick = tickCount;
        int step = (now = (int) System.currentTimeMillis() - startTime) - prevTick;
        for (int i = 0; i < 3; i++) {
            tickHistory[i] = tickHistory[i + 1];
        }
        tickHistory[3] = now;
        if (historyCount < 4) {
            historyCount++;
        }
        if (historyCount > 1) {
            // tickHistory keeps the last four readings of now. The average spans historyCount - 1
            // intervals; readings 0, 30, 60, 90 give 30.
            averageInterval = (now - tickHistory[4 - historyCount]) / (historyCount - 1);
        } else {
            averageInterval = 0;
        }
        // advance by the average interval, then pull a quarter of the way towards the real time
        frameDelta = tickCount;
        tickCount += averageInterval;
        // The shift binds looser than the subtraction, so this adds a quarter of (now -
        // tickCount). For example, with tickCount 1000 and now 1040 it adds 10, giving 1010.
        tickCount += now - tickCount >> 2;
        frameDelta = tickCount - frameDelta;
        // A jump of more than a second between ticks gives a fixed 10 ms step instead of the jump,
        // so playTime never leaps.
        if (step < -1000 || step > 1000) {
            frameDelta = 10;
        }
        // The correction can pull tickCount below its old value; clamping keeps playTime from
        // going down.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame) {
            playTime += frameDelta;
        }
        // blinkOn flips at most once per tick, after more than 300 ms.
        if (tickCount - lastBlinkTick > 300) {
            blinkOn = !blinkOn;
            lastBlinkTick = tickCount;
        }
    }

    private static void saveOptions() {
        putCachedBytes("ropt", options);
    }

    private static void storeOptionInt(int slot, int value) {
        // The value is stored big-endian in options[27..30], the bytes readOptionInt reads back.
        options[27] = (byte) (value >> 24);
        options[28] = (byte) (value >> 16);
        options[29] = (byte) (value >> 8);
        options[30] = (byte) value;
    }

    private static int readOptionInt(int slot) {
        return (options[27] & 0xff) << 24 | (options[28] & 0xff) << 16 | (options[29] & 0xff) << 8 | options[30] & 0xff;
    }

    private static void tickFrame( int type, int msec ) {
        if( !dataLoaded )return;
        
        updateTimer();	
        
        // Repaints only when the clock went backwards or more than 250 ms have passed since the
        // last one, so loading does not repaint on every call.
        if( tickCount < lastRepaintTick || tickCount > lastRepaintTick + 250 ) {
        	waitForRepaint();
        	lastRepaintTick = tickCount;
        }
    }

    // force update all texts and objects
    private static void markDirty() {
        loadingOverlay = true;
        waitForRepaint();
    }

    // handle pause
    public final void hideNotify() {
        // Subtracting 25 turns the stored slot back into a key code, because keyPressed adds 25.
        if( waitingForKey && !screenStackActive )instance.keyPressed(indexTable[18] - 25);
        if( inGame )pauseGame();
        paused = true;
    }

    public final void showNotify() {
        resetKeys();
        renderNeeded = true;
        if( waitingForKey && !screenStackActive )instance.keyPressed(indexTable[18] - 25);
        paused = false;
    }

    private static byte[] loadRecord( String name ) {
        RecordStore r = null;
        byte [] data = null;
        try {
            r = RecordStore.openRecordStore( name,false);
            // Returns null if the store does not exist or cannot be read.
            data = r.getRecord(1);
        } catch(Exception e) { }
        try {if( r != null )r.closeRecordStore();} catch(Exception e) { }
        return data;
    }

    private static boolean saveRecord( String name,byte [] data ) {
        RecordStore r = null;
        boolean ret = true;
        try {
            r = RecordStore.openRecordStore(name,true );
            ByteArrayOutputStream b;
            b = new ByteArrayOutputStream();
            b.write(data, 0, data.length);
            data = b.toByteArray();
            // Only record 1 is used: it is added on the first save and overwritten after that.
            if( r.getNumRecords() == 0 )r.addRecord(data, 0, data.length);
            else r.setRecord(1,data, 0, data.length);
        } catch(Exception e) {     
        	ret=false;
         }
        try {
            if( r != null )r.closeRecordStore();
        } catch(Exception e) { }
        return ret;
    }

    private static void closeResource() {
        if( resourceStream != null ) {
            try {resourceStream.close();} catch(Exception e) { }
            resourceStream = null;
        }
    }

    private static void openResource( String name,long skip) {
        try {
            // Ticking here keeps the timer and screen moving during long loads.
            tickFrame(4,(int)skip);
            closeResource();
            DataInputStream o = new DataInputStream( instance.getClass().getResourceAsStream("/"+name));
            while( skip > 0 ) {
                // skip may skip fewer bytes than asked, so it is repeated until the whole offset
                // is consumed.
                skip -= o.skip(skip);// make sure all bytes are 'really' skipped
            }
            resourceStream = o;
        } catch(Exception e) { }
    }

    private static void readFully(int dstPos, int len, byte [] dst) throws IOException {
        // do not 'return' until all data are read
        int read;
        // read may return fewer bytes than asked, so it loops until len bytes are in place.
        for( ; len > 0;len -= read ) {
            read = resourceStream.read(dst,dstPos,len);
            dstPos += read;
       }
    }

    private static byte [] loadBytes(int id, int skip,int len,byte [] dst) {
        // On a read error the array is returned zero-filled or partly filled.
        byte[] b = new byte[len];
        try {
            openResource("b"+id,skip);
            readFully(0,len,b);
            closeResource();
        } catch(IOException e ){ }
        return b;
    }

    private static int [] loadInts(int id, int skip,int len,int [] dst) {
        int [] temp = new int [len>>2];
        byte [] b;
        b = loadBytes(id,skip,len,null);
        // len must be a multiple of 4; values are big-endian.
        for(int i = 0;i < len;i += 4) {
            temp[i>>2] = ((b[i]&0xFF)<<24) + ((b[i+1]&0xFF)<<16) + ((b[i+2]&0xFF)<<8) + (b[i+3]&0xFF);
        }
        return temp;
    }

    private static short [] loadShorts(int id, int skip,int len,short [] dst) {
        short [] temp = new short [len>>1];
        byte [] b;
        b = loadBytes(id,skip,len,null);
        // len must be even; values are big-endian.
        for(int i = 0;i < len;i += 2) {
            temp[i>>1] = (short) (((b[i]&0xFF)<<8) + (b[i+1]&0xFF) );
        }
        return temp;
    }

    private static void vibrate( int t ) {
        // options[0] != 0 enables vibration.
        if (options[0] != 0)S.display.vibrate(t);
    }

    private static byte[] getCachedBytes(String key ) {
        int length;
        if( recordCache == null ) {// init
            try {
                byte [] data = loadRecord("mrg_rms");
                recordCache = new Hashtable();
                DataInputStream d;
                d = new DataInputStream(new ByteArrayInputStream(data) );
                // Each entry is an int length, that many bytes, then a UTF key; 0x7fffffff ends
                // the list. If the store is missing or corrupt, the map stays empty or partial and
                // is not read again.
                while( (length = d.readInt()) != 0x7fffffff ) {
                    byte [] entry = new byte[ length ];
                    d.read(entry,0,entry.length);
                    recordCache.put(d.readUTF(),entry);
                }
            } catch(Exception e) { }
        }
        // Returns null for a key that was never stored.
        return (byte[] ) recordCache.get(key);
    }

    private static boolean putCachedBytes(String key,byte [] data ) {
        recordCache.put(key,data);
        saveRecordCache();
        return true;
    }

    private static void removeCachedBytes ( String key ) {
        recordCache.remove(key);
        saveRecordCache();
    }

    private static void clearStrings( int id ) {
        // Group id owns the strings from indexTable[33 + id] up to, but not including,
        // indexTable[34 + id].
        for( int i = indexTable[id+33]; i < indexTable[33+(id+1)]; i++ ) {
            texts[i] = null;
        }
    }

    private static void loadStrings(int id) {
    // load game strings from archive
        if( texts[ indexTable[id+33] ] != null )return;
        try {
            // offsetTable[id] is the byte offset of the group's strings in resource "l".
            openResource( "l", offsetTable[0+id] );
            for( int i = indexTable[id+33]; i < indexTable[33+(id+1)]; i++ ) {
                texts[ i ] = resourceStream.readUTF();
            }
            closeResource();
        } catch(Exception e) { }
    }

    private static String replacePlaceholder( String template,String value,int id ) {
        String placeholder = "%"+1;// find %1
        int i;
        // Only the first "%1" is replaced.
        if( (i = template.indexOf(placeholder)) == -1 )return template;
        return template.substring(0,i)+value+template.substring(i+placeholder.length(),template.length());
    }

    private static void resetKeys() {// clear all keys
        keyCount = 0;
        for( int i = 0; i < 85; i++ )keyHeld[i] = false;
    }

    public final void keyPressed(int n) {
        keyTime = (int)System.currentTimeMillis();
        synchronized( keyLock ) {keyLock.notifyAll();}
        // Key codes -25..59 map to slots 0..84; other codes are ignored, but waiters are still
        // woken above.
        if( n+25 >= 85 | n < -25 )return;
        repaintRequested = true;

        // When the queue reaches 19 entries, all pending events are dropped, so the index never
        // passes the 20 slots of keyQueue and keyQueuePressed.
        if( keyCount >= 19 )resetKeys();
        keyQueue[keyCount] = n+25;
        keyQueuePressed[keyCount] = true;// add as pressed
        keyCount++;
    }

    public final void keyReleased(int n) {
        if( n+25 >= 85 | n < -25 )return;
        repaintRequested = true;
        if( keyCount >= 19 ) resetKeys();
        keyQueue[keyCount] = n+25;
        keyQueuePressed[keyCount] = false;
        keyCount++;
    }


  /**
   * Same encoding as isKeyInGroup. A single code is looked up directly, and codes of 85 or more
   * always give false because keyHeld has only 85 entries.
   */
  private static boolean isAnyKeyDown(int group) {
    if (group < 65536) {
      if (group < 85)
        return keyHeld[group];
    } else {
      int i = 0;

      while (i < group >> 16) {
        short key;
        if ((key = indexTable[(group & 65535) + i]) < 85 && keyHeld[key]) {
          return true;
        }

        ++i;
      }
    }

    return false;
  }

  /**
   * Drains the queue filled by keyPressed/keyReleased. keyQueuePressed[index] true is a press and
   * false a release.
   */
  private static void handlePendingKeys() {
    for (int index = 0; index < keyCount; ++index) {
      int keyCode = keyQueue[index];
      if (keyQueuePressed[index]) {
        keyHeld[keyCode] = true;
        if (inputActive) {
          if (isKeyInGroup(keyCode, 20)) {
            inputKey = -1;
          } else {
            // Key codes 73 to 82 map to digits 0 to 9; for example, code 75 is digit 2.
            int offset = keyCode - 73;
            int digit = offset >= 0 && offset <= 9 ? offset : -1;
            if (digit != -1) {
              // Repeated presses of the same number key within a second cycle through its letters
              if (inputKey == digit && tickCount - lastLetterTime < 1000) {
                // The gap between neighbouring keyLetterStart entries is the number of letters on
                // that digit key. For example, entries 3 and 6 give three letters, taken from
                // keyLetters[3..5], and inputLetterIndex wraps back to 0 after the third.
                if (++inputLetterIndex == keyLetterStart[digit + 1] - keyLetterStart[digit]) {
                  inputLetterIndex = 0;
                }

                // Cycling replaces the letter just typed rather than appending a new one.
                if (inputText.length() > 0) {
                  inputText = inputText.substring(0, inputText.length() - 1);
                }

                inputText =
                    inputText + ((char) keyLetters[keyLetterStart[digit] + inputLetterIndex]);
              } else if (inputKey != digit || tickCount - lastLetterTime >= 1000) {
                inputLetterIndex = 0;
                // At inputMaxLength characters the last letter is overwritten instead of appended,
                // so the name does not grow past inputMaxLength once it has reached it.
                if (inputText.length() == inputMaxLength) {
                  inputText = inputText.substring(0, inputText.length() - 1);
                }

                inputText =
                    inputText + ((char) keyLetters[keyLetterStart[digit] + inputLetterIndex]);
              }

              // Each letter restarts the window that both the cycle check above and the cursor
              // blink in paint measure from.
              backspaceHeld = false;
              lastLetterTime = tickCount;
              inputKey = digit;
            } else if (isKeyInGroup(keyCode, 262162)) {
              inputDone = true;
            } else if (isKeyInGroup(keyCode, 4)) {
              // On an empty name the back key still records its state, but nothing is removed.
              if (inputText.length() > 0) {
                inputText = inputText.substring(0, inputText.length() - 1);
                inputLetterIndex = 0;
                blinkOn = true;
              }

              backspaceHeld = true;
              lastLetterTime = tickCount;
              inputKey = -1;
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
                scrollLines(4);
                handled = true;
              } else if (isKeyInGroup(keyCode, 131088)) {
                scrollLines(2);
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
            handleMenuKey(keyCode);
          } else {
            boolean backPressed = false;
            if (isKeyInGroup(keyCode, 4)) {
              backPressed = true;
            }

            if (backPressed) {
              // Back in game sets both entries to 2, then clears one of them depending on mode and
              // player setup, before the menu is reset.
              indexTable[757] = 2;
              indexTable[761] = 2;
              if (gameMode == 2) {
                indexTable[761] = 0;
              } else if (eventList[1] == -1 && playerCount == 1) {
                indexTable[757] = 0;
              }

              resetMenu();
              resetKeys();
            } else if (checkKeyAndBusy(keyCode)) {
              // The mode is captured before advanceState runs, so the switch below acts on the mode
              // the key was pressed in.
              int mode = gameMode;
              if (stateCounter > 2 && isKeyInGroup(keyCode, 262152)) {
                advanceState();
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

                  if (stateCounter > 2 && isKeyInGroup(keyCode, 262152)) {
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
                    // Direction and fire bits are ORed into keySetFlags for the current player.
                    int player = currentPlayer;
                    boolean pressedUp = isKeyInGroup(keyCode, 131076);
                    boolean pressedDown = isKeyInGroup(keyCode, 131078);
                    boolean pressedLeft = isKeyInGroup(keyCode, 131072);
                    boolean pressedRight = isKeyInGroup(keyCode, 131074);
                    boolean pressedFire = isKeyInGroup(keyCode, 131084);
                    if (pressedUp) {
                      keySetFlags[player] |= 2;
                    }

                    if (pressedDown) {
                      keySetFlags[player] |= 0x20;
                    }

                    if (pressedLeft) {
                      keySetFlags[player] |= 8;
                    }

                    if (pressedRight) {
                      keySetFlags[player] |= 0x80;
                    }

                    if (pressedFire) {
                      keySetFlags[player] |= 0x100;
                    }

                    switch (eventList[eventIndex]) {
                      case 0:
                      case 3:
                        {
                          if (racers[currentPlayer].state == 5) {
                            // A direction key is compared with the expected one at
                            // shotResults[shotsTaken * 2 + 1]. For example, shotsTaken 2 reads
                            // index 5. At shotsTaken 5 no input is taken.
                            if (shotsTaken != 5) {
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
                                lastShotDirection = direction;
                                recordMove(shotResults[(shotsTaken << 1) + 1] == direction);
                              }
                            }
                            continue;
                          }

                          if (racers[currentPlayer].state == 2) {
                            int carIndex = currentPlayer;
                            boolean up = isKeyInGroup(keyCode, 131076);
                            boolean down = isKeyInGroup(keyCode, 131078);
                            boolean fire = isKeyInGroup(keyCode, 131084)
                                || isKeyInGroup(keyCode, 131072)
                                || isKeyInGroup(keyCode, 131074);
                            // True when the car is within 5120 units (gameMode 2) or 10240 units
                            // before an end mark. When eventList[eventIndex] is 0 the mark is 26400
                            // or 79200; otherwise it is 41760 (2 * 13200 + 15360) in mode 2, else
                            // 151500 (40260 * 3 + 30720). Inside that window up/down are dropped
                            // and the meter's boostStart is set once; outside it fire is dropped.
                            if (racers[carIndex].x + (gameMode == 2 ? 5120 : 10240) >= (eventList[eventIndex] == 0
                                    ? (gameMode == 2 ? 80 : 240) * 330
                                    : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                                    : (gameMode == 2 ? 13200 : 40260) * 3 + 30720) && racers[carIndex].x
                                    < (eventList[eventIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330
                                    : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                                    : (gameMode == 2 ? 13200 : 40260) * 3 + 30720)) {
                              Timer meter;
                              if ((meter = racerMeters[carIndex]).boostStart < 0) {
                                meter.boostStart = eventClock;
                              }

                              down = false;
                              up = false;
                            } else {
                              fire = false;
                            }

                            // Pressing against the current direction while the meter's power is
                            // negative stops the car and stamps the penalty time. Vibration is
                            // skipped in demo mode, and the press does not step the car.
                            if (carIndex == currentPlayer && racerMeters[carIndex].power < 0
                                && (up && racerMeters[carIndex].expectedSide != 0
                                    || down && racerMeters[carIndex].expectedSide != 1)) {
                              racerMeters[carIndex].lastHit = false;
                              racerMeters[carIndex].lastPressTime = eventClock;
                              if (!demoMode) {
                                vibrate(120);
                              }
                              continue;
                            }

                            // In gameMode 2 these keys never step the car from here.
                            if (gameMode != 2) {
                              if (up) {
                                pressMeter(racerMeters[carIndex], 0, true);
                              }

                              if (down) {
                                pressMeter(racerMeters[carIndex], 1, true);
                              }

                              if (fire) {
                                pressMeter(racerMeters[carIndex], 2, true);
                              }

                              if (gameMode == 11 && carIndex == currentPlayer) {
                                clearBoost(racerMeters[carIndex], !up && !down);
                              }
                            }
                          }
                          continue;
                        }
                      case 2:
                        {
                          int input = -1;
                          // Only stage 4 accepts input. While flag 0x40 is set, input is forced to
                          // 4 whatever the key, and the time is recorded in pushTime. With no
                          // matching key, -1 is passed on.
                          if (trackStage == 4) {
                            if ((bodyStates[currentPlayer].state & 0x40) != 0) {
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

                            if ((bodyStates[currentPlayer].state & 0x40) != 0 && input == 4) {
                              pushTime = eventClock;
                            }

                            applyInput(currentPlayer, input, true);
                          }
                          continue;
                        }
                      case 4:
                        {
                          int slot = currentPlayer;
                          boolean up = isKeyInGroup(keyCode, 131076);
                          boolean down = isKeyInGroup(keyCode, 131078);
                          // Only states 1 and 6 take input, and the shake is applied only when up
                          // or down was pressed.
                          if (actorSlots[slot].state != 1 && actorSlots[slot].state != 6) {
                            continue;
                          }

                          if (up) {
                            pressMeter(slotMeters[slot], 0, true);
                          }

                          if (down) {
                            pressMeter(slotMeters[slot], 1, true);
                          }

                          if (!up && !down) {
                            continue;
                          }

                          handleImpact(actorSlots[slot], slotMeters[slot].streak);
                          if (gameMode == 11 && slot == currentPlayer) {
                            clearBoost(slotMeters[slot], false);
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
      } else if (keyHeld[keyCode]) {
        keyHeld[keyCode] = false;
        if (!inputActive && inGame) {
          if (isIdle()) {
            handleKeyRelease(keyCode);
          }
        }
      }
    }

    // Reached even when a key ends in continue, so the whole queue is always consumed.
    keyCount = 0;
  }

  // A group below 65536 is a single key code; otherwise the high half is the
  // number of entries and the low half their offset in indexTable.
  private static boolean isKeyInGroup(int keyCode, int group) {
    if (group < 65536) {
      if (keyCode == group) {
        return true;
      }
      return false;
    }

    // Worked example: 262162 is 4 << 16 | 18, which means four codes at indexTable[18..21], and
    // 131086 means two codes at indexTable[14..15].
    for (int i = 0; i < group >> 16; i++) {
      if (indexTable[(group & 0xffff) + i] == keyCode) {
        return true;
      }
    }

    return false;
  }

  /**
   * frameDrawn stays false until paint finishes the frame. paintArmed lets that paint call
   * actually draw.
   */
  private void requestRepaint() {
    frameDrawn = false;
    paintArmed = true;
    repaint();
    serviceRepaints();
  }

  /**
   * Does nothing while a frame is in progress. Otherwise it draws one loading or menu frame and
   * yields until paint sets frameDrawn again.
   */
  private static void waitForRepaint() {
    if (frameDrawn) {
      renderNeeded = false;
      busyFrame = true;
      instance.requestRepaint();

      do {
        try {
          Thread.yield();
        } catch (Exception e) {
        }
      } while (!frameDrawn);

      busyFrame = false;
    }
  }

  /**
   * Repaints that requestRepaint did not ask for return without drawing, but cachedFontId is
   * reset on every call.
   */
  public final void paint(Graphics g) {
    cachedFontId = -1;
    if (!paintArmed) {
      return;
    } else {
      paintArmed = false;
      graphics = g;
      if (busyFrame) {
        if (loadingOverlay) {
          // Loading box with one to three animated dots
          String text = texts[23];

          // Draws one to three dots, advancing one step per frame.
          for (int dot = 0; dot < 1 + loadingDots % 3; ++dot) {
            text = text + ".";
          }

          ++loadingDots;
          // Width is measured with three dots so the box keeps one size while the dots change. The
          // box is a quarter wider than that, so a width of 80 gives 100.
          int labelWidth = stringWidth(0, texts[23] + "...");
          int boxWidth = labelWidth + (labelWidth >> 2);

          int lineHeight = smallFont.getHeight();
          int top = 74 - (lineHeight >> 1) - lineHeight;
          graphics.setColor(0);
          // A black copy one pixel left and two down is drawn first, as a shadow behind the box.
          graphics.fillRect(
              64 - (boxWidth >> 1) - 1,
              top + 2,
              boxWidth,
              lineHeight << 1);
          graphics.setColor(19085);
          graphics.fillRect(64 - (boxWidth >> 1), top, boxWidth, lineHeight << 1);
          graphics.setColor(16449530);
          graphics.drawRect(64 - (boxWidth >> 1), top, boxWidth, lineHeight << 1);
          drawString(
              0,
              text,
              64 - (stringWidth(0, texts[23] + "...") >> 1),
              74,
              36);
          // The next busy frame draws the menu screen unless this flag is set again.
          loadingOverlay = false;
        } else {
          drawLoadingScreen();
        }
      } else if (inputActive) {
        clearScreen();
        String text = inputText;
        // Centered on the name without the cursor, so the text does not shift when the underscore
        // blinks.
        int halfWidth = stringWidth(40962, text) >> 1;
        renderNeeded = false;
        // Blinking cursor while no letter is pending
        if ((backspaceHeld || tickCount - lastLetterTime > 1000)
            && tickCount % 1000 < 500) {
          text = text + "_";
        }

        graphics.setColor(0);
        drawString(40962, text, 64 - halfWidth, selectionY + fontHeight(0), 36);
        drawSoftKeys(4, 27);
      } else if (!inGame) {
        clearScreen();
        paintMenu();
      } else {
        renderScene();
      }

      // waitForRepaint spins on this flag, so it must be set on every path that got past
      // paintArmed.
      frameDrawn = true;
    }
  }

  /**
   * Leaves instance and midlet unset; S uses GameScreen(S).
   */
  public GameScreen() {
    super(false);
  }

  public GameScreen(S owner) {
    super(false);
    midlet = owner;
    instance = this;
    setFullScreenMode(true);
    // The thread is only created here and is not started.
    thread = new Thread(this);
  }

  private static boolean openUrl(String url) {
    try {
      // A true result from platformRequest means the MIDlet must exit before the request is
      // carried out. The method returns true whenever no exception is thrown, and false otherwise.
      if (midlet.platformRequest(url)) {
        exitApp();
      }

      return true;
    } catch (Exception e) {
      return false;
    }
  }


	//menu input
	private static void handleMenuKey(int keys) {
		if (menuExitRequested) {
			return;
		}
		if (textViewActive) {
			if (isKeyInGroup(keys, 262162)) {
				runAction(12, 1);
			}
			if (isKeyInGroup(keys, 4)) {
				runAction(13, 1);
			}
			if (isKeyInGroup(keys, 131086) && --pageIndex < 0) {
				pageIndex = 0;
			}
			if (isKeyInGroup(keys, 131088) && ++pageIndex >= pageCount - 1) {
				pageIndex = pageCount - 1;
			}
			return;
		}
		if (waitingForKey) {
			if (keyAllowed && isKeyInGroup(keys, 327704)) {
				waitingForKey = false;
				setAppMode(1);
				resetMenu();
				markDirty();
			}
			return;
		}
		switch (menuType) {
			case 0:
				{
					int step = 0;
					if (isKeyInGroup(keys, 131086)) {
						step = -1;
					}
					if (isKeyInGroup(keys, 131088)) {
						step = 1;
					}
					// keep moving until an entry with state 0 is reached
					while (step != 0) {
						blinkOn = true;
						lastBlinkTick = tickCount;
						if ((selectedIndex += step) < 0) {
							selectedIndex = itemCount - 1;
						}
						if (selectedIndex >= itemCount) {
							selectedIndex = 0;
						}
						// Each menu item uses four shorts at 551 + item * 4: kind, setting index,
						// state, text id. State 0 is selectable, 1 is drawn greyed and skipped
						// here, and 2 is never listed.
						if (indexTable[551 + ((visibleItems[selectedIndex] << 2) + 2)] == 0) {
							step = 0;
						}
					}
					while (firstVisible > selectedIndex) {
						firstVisible--;
					}
					while (firstVisible + visibleCount <= selectedIndex) {
						firstVisible++;
					}
					updateCursor();
					int item = visibleItems[selectedIndex];
					// Only select or one of the two side keys triggers the item. Select takes
					// priority and gives mode 1; the others give mode 2 or 3.
					if (!isKeyInGroup(keys, 262162) && !isKeyInGroup(keys, 131101) && !isKeyInGroup(keys, 131103)) {
						break;
					}
					int mode = 1;
					if (!isKeyInGroup(keys, 262162)) {
						if (isKeyInGroup(keys, 131101)) {
							mode = 2;
						} else if (isKeyInGroup(keys, 131103)) {
							mode = 3;
						}
					}
					runAction(item, mode);
					break;
				}
			case 1:
			case 4:
				{
					int screen = screenStackActive ? menuStack[menuDepth] : 0;
					if (screen == 6) {
						if (isKeyInGroup(keys, 131088)) {
							if (scrollLine < scrollLineCount - 1) {
								scrollLines(2);
							}
						} else if (isKeyInGroup(keys, 131086)) {
							if (scrollLine > 0 || scrollPosition > 0) {
								scrollLines(4);
							}
						} else if (isKeyInGroup(keys, 4)) {
							popMenu();
						} else if (isKeyInGroup(keys, 262162)) {
							if (screen == 6) {
								openStoreLink();
							} else {
								exitApp();
							}
						}
						return;
					}
					if (menuType == 4) {
						// Offset 5 of a text menu's entry holds the follow-up menu, with -1 for
						// none. Popping first makes the follow-up replace the current screen
						// instead of stacking above it.
						short target = indexTable[379 + (indexTable[525 + menuStack[menuDepth]] + 5)];
						if (isKeyInGroup(keys, 262162)) {
							popMenu();
							if (target != -1) {
								pushMenu(target);
							}
						}
						return;
					}
					break;
				}
			case 2:
				if (menuDepth >= 0) {
					if (checkKeyAndBusy(keys)) {
						if (isKeyInGroup(keys, 3)) {
							handleSoftKey(1);
						}
						if (isKeyInGroup(keys, 4)) {
							handleSoftKey(2);
						}
						if ((screenStackActive ? menuStack[menuDepth] : 0) == 14) {
							int direction = 0;
							if (isKeyInGroup(keys, 131076)) {
								direction = -1;
							} else if (isKeyInGroup(keys, 131078)) {
								direction = 1;
							}
							// The option cursor wraps within 0..6.
							if (direction < 0) {
								if (--selectedCircuit < 0) {
									selectedCircuit = 6;
								}
							} else if (direction > 0 && ++selectedCircuit >= 7) {
								selectedCircuit = 0;
							}
							if (direction != 0) {
								drawCircuitList(selectedCircuit);
							}
						}
					}
				}
				if (isKeyInGroup(keys, 131086) || isKeyInGroup(keys, 131088)) {
					blinkOn = true;
					lastBlinkTick = tickCount;
				}
				return;
			default:
				break;
		}
		// Back at the root runs action 9 while a game is running and action 5 before one starts.
		// In a submenu it runs action 11.
		if (isKeyInGroup(keys, 4)) {
			if (menuDepth == 0) {
				if (gameStarted) {
					runAction(9, 1);
					return;
				}
				runAction(5, 1);
				return;
			}
			runAction(11, 1);
		}
	}

	//builds the menu on top of the stack
	private static void openMenu() {
		// indexTable[525 + menuId] is the offset of the menu's entry from 379. The entry holds type,
		// title and count, then item ids or content fields.
		int menuId = menuStack[menuDepth];
		short entry = indexTable[menuId + 525];
		menuType = indexTable[379 + entry];
		titleId = indexTable[379 + (entry + 1)];
		itemCount = 0;
		firstVisible = 0;
		setActionMask(0, false);
		int rowHeight = fontHeight(0);
		// Rows fit between the title band (9 + font height) and the soft-key band (148 - font
		// height). With a 13 px font: (148 - 13 - 22) / 13 = 8 rows.
		visibleCount = (148 - fontHeight(0) - (9 + fontHeight(0))) / rowHeight;
		while (firstVisible > selectedIndex) {
			firstVisible--;
		}
		// Scrolls the window just far enough that the restored selection is on screen.
		while (firstVisible + visibleCount <= selectedIndex) {
			firstVisible++;
		}
		markDirty();
		if (dataLoaded) {
			if (gameFinished) {
				gameFinished = false;
				messageOffset = 0;
				if (options[2] == 0 && bonusState == 0) {
					tutorialPending = true;
				}
			}
			// These indices follow the item layout. For example 561 is the state of item 2 (551 +
			// 2 * 4 + 2).
			indexTable[618] = 144;
			indexTable[621] = 0;
			int screenId = currentScreen();
			if (inGame || !gameStarted) {
				exitOpen = false;
			}
			if (!gameStarted) {
				setAppMode(1);
			} else {
				setAppMode(3);
			}
			if (screenId == 0) {
				indexTable[753] = 0;
				indexTable[581] = 0;
				indexTable[561] = 0;
			}
			if (screenId == 2) {
				indexTable[753] = 2;
				indexTable[581] = 2;
				short root = indexTable[526];
				int shownCount = 0;
				for (int k = 3; k < indexTable[379 + (root + 2)] + 3; k++) {
					short item;
					if ((item = indexTable[379 + (root + k)]) != -1 && indexTable[551 + ((item << 2) + 2)] != 2) {
						shownCount++;
					}
				}
				// If every root item is hidden, item 2 (state at 561) is hidden as well.
				if (shownCount == 0) {
					indexTable[561] = 2;
				}
			}
			if (screenId == 25) {
				boolean anyUsed = false;
				for (int slot = 0; slot < 6; slot++) {
					if (hasOwnScore(slot)) {
						anyUsed = true;
						break;
					}
				}
				if (!anyUsed) {
					indexTable[770] = 192;
					indexTable[769] = 1;
				} else {
					indexTable[770] = 184;
					indexTable[769] = 0;
				}
			}
			if (titleId > 0) {
				setTitleLabel(texts[titleId], true);
			} else {
				setTitleLabel(null, true);
			}
			setTitleBarRaised(true, true);
			setActionMask(0, true);
			if ((screenStackActive ? menuStack[menuDepth] : 0) == 14) {
				scoreListTop = (scoreHeaderY = 9 + fontHeight(0)) + fontHeight(32770) + 2;
				scoreListBottom = 148 - fontHeight(0) - 2;
				drawCircuitList(0);
				scoreLevel = -1;
			}
			switch (screenId) {
				case 0:
					if (options[2] == 0) {
						indexTable[613] = 2;
						setItemState(16, 3, 0);
						setItemState(17, 3, 0);
						break;
					}
					indexTable[613] = 0;
					setItemState(16, 3, 1);
					setItemState(17, 3, 1);
					break;
				case 2:
					finaleStarted = true;
					break;
				case 3:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
					setActionMask(-5, true);
					break;
				case 7:
					indexTable[749] = (short) (options[12] == 0 ? 1 : 0);
					indexTable[745] = (short) (options[13] == 0 ? 1 : 0);
					selectedIndex = options[3];
					break;
				default:
					break;
			}
			// options[14] is raised to 2 and saved before action 15 runs, so the unlock notice
			// appears once.
			if (options[2] != 0 && pendingUnlock && options[14] <= 1) {
				options[14] = 2;
				saveOptions();
				unlockShown = true;
				runAction(15, 1);
			}
			pendingUnlock = false;
			if (!extrasVisited && screenId == 10) {
				extrasVisited = true;
			}
			if (screenId == 9) {
				texts[240] = texts[149] + ": " + profiles[0].name.toUpperCase();
			}
		}
		if (menuType == 0) {
			int firstEnabled = -1;
			for (int k = 3; k < indexTable[379 + (entry + 2)] + 3; k++) {
				short item;
				// A list menu shows up to 10 items.
				if ((item = indexTable[379 + (entry + k)]) != -1 && indexTable[551 + ((item << 2) + 2)] != 2) {
					visibleItems[itemCount] = item;
					if (firstEnabled == -1 && indexTable[551 + ((item << 2) + 2)] == 0) {
						firstEnabled = itemCount;
					}
					itemCount++;
				}
			}
			// A restored selection that now points at a greyed item moves to the first selectable
			// one. It stays put if none exists.
			if (indexTable[551 + ((visibleItems[selectedIndex] << 2) + 2)] != 0 && firstEnabled > -1) {
				selectedIndex = firstEnabled;
			}
		} else if (menuType == 1 || menuType == 4) {
			String text = "";
			short contentType = indexTable[379 + (entry + 2)];
			short contentId = indexTable[379 + (entry + 3)];
			switch (contentType) {
				case 1:
					text = texts[contentId];
					if (menuId == 3) {
						text = text + "\n\n" + texts[116];
					}
					break;
				case 2:
					if (contentId < 256) {
						text = describeScores(contentId);
					}
					break;
				case 3:
					if (contentId < 256) {
						StringBuffer buffer = new StringBuffer();
						buffer.append('\u0019');
						buffer.append("60:\n");
						switch (contentId) {
							case 0:
								buffer.append(texts[135]);
								buffer.append(texts[136]);
								break;
							case 1:
								buffer.append(texts[96]);
								break;
							case 2:
								buffer.append(texts[97]);
								break;
							case 3:
								buffer.append(texts[98]);
								break;
							case 4:
								buffer.append(texts[99]);
								break;
							case 5:
								buffer.append(texts[100]);
								break;
							default:
								break;
						}
						buffer.append('\u0019');
						buffer.append("60:\n");
						text = buffer.toString();
					}
					break;
				default:
					break;
			}
			drawLabel(0, text, 4, 9 + fontHeight(0), 120, 148 - fontHeight(0) - (9 + fontHeight(0)), 0, 0, 12, false);
			setActionMask(-1, false);
			// A text menu counts as one item.
			itemCount++;
		}
		updateCursor();
	}

	private static void pushMenu(int menuId) {
		// Saves the selection of the level being left so popMenu can restore it. menuStack holds 8
		// levels.
		if (menuDepth >= 0) {
			selectionStack[menuDepth] = selectedIndex;
		}
		menuDepth++;
		menuStack[menuDepth] = menuId;
		selectedIndex = 0;
		openMenu();
		// The 42-setting snapshot is refreshed after the new menu opens. Option rows draw from
		// this copy.
		for (int k = 0; k < 42; k++) {
			settingsCopy[k] = options[k];
		}
	}

	private static void popMenu() {
		menuDepth--;
		selectedIndex = selectionStack[menuDepth];
		openMenu();
	}

	private static int indexOfItem(int menuId, int item) {
		short entry = indexTable[menuId + 525];
		for (int k = 0; k < indexTable[379 + (entry + 2)]; k++) {
			if (indexTable[379 + (entry + 3 + k)] == item) {
				return k;
			}
		}
		return -1;
	}

	private static String optionLabel(int item, int value) {
		if (item == 32) {
			switch (value) {
				case 0:
					return texts[162];
				case 1:
					return texts[163];
				case 2:
					return texts[92];
				default:
					break;
			}
		} else if (item == 33) {
			// Item 33 shows its value 1-based, so 0 displays as "1".
			return "" + (value + 1);
		}
		return "";
	}

	private static void addSetting(int index, int delta) {
		// A delta of 65536 means "add one".
		if (delta == 65536) {
			options[index]++;
		} else {
			options[index] += delta;
		}
		// The byte add wraps before clamping. 127 + 1 becomes -128 and is then clamped to 0.
		if (index == 41) {
			byte value;
			if ((value = options[41]) < 0) {
				value = 0;
			} else if (value > 2) {
				value = 2;
			}
			options[41] = value;
		} else if (index == 6) {
			byte value;
			if ((value = options[6]) < 0) {
				value = 0;
			} else if (value > 5) {
				value = 5;
			}
			options[6] = value;
		}
		// The snapshot is kept in step so the edited value shows at once.
		settingsCopy[index] = options[index];
	}

	private static void openStoreLink() {
		// The game exits only when openUrl reports success.
		if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
			exitApp();
		}
	}

	private static void updateCursor() {
		if (menuType == 0) {
			int rowHeight = fontHeight(0);
			selectionY = 9 + fontHeight(0) + (selectedIndex - firstVisible) * rowHeight;
			int listHeight;
			if ((listHeight = itemCount * rowHeight) < 148 - fontHeight(0) - (9 + fontHeight(0))) {
				// A list shorter than the area is centred vertically. 3 rows of 13 px: (113 - 39)
				// >> 1 = 37 px down.
				selectionY += 148 - fontHeight(0) - (9 + fontHeight(0)) - listHeight >> 1;
			}
		} else {
			selectionY = -1;
		}
		if (textViewActive) {
			selectionY = -1;
		}
	}

	//draws each arrow twice: a black shadow, then the colored arrow one pixel off
	private static void drawScrollArrows(boolean canScrollUp, boolean canScrollDown) {
		if (loadingOverlay) {
			return;
		}
		// This is (font height + 1) >> 1. A 13 px font gives size 7 and baseY 142.
		int size = VIEWPORT_HEIGHT - (148 - fontHeight(0)) >> 1;
		int baseY = VIEWPORT_HEIGHT - size;
		graphics.setColor(0);
		if (canScrollUp) {
			fillTriangle(64 - size, baseY - 1, 64, baseY - size - 1, size + 64, baseY - 1);
		}
		if (canScrollDown) {
			fillTriangle(64 - size, baseY + 1, 64, baseY + size + 1, size + 64, baseY + 1);
		}
		// The coloured pass is one pixel up and, through the 65 x offsets, one pixel right of the
		// shadow.
		baseY--;
		graphics.setColor(2457547);
		if (canScrollUp) {
			fillTriangle(65 - size, baseY - 1, 65, baseY - size - 1, size + 65, baseY - 1);
		}
		if (canScrollDown) {
			fillTriangle(65 - size, baseY + 1, 65, baseY + size + 1, size + 65, baseY + 1);
		}
	}

	private static void drawScrollBar(int first, int shown, int total) {
		graphics.setColor(9820398);
		int trackHeight;
		// The thumb height rounds up so a thin thumb never vanishes. Track
		// 108, first 2, shown 8, total 12: top 18, height 72.
		int thumbTop = (trackHeight = 148 - fontHeight(0) - (9 + fontHeight(0)) - 5) * first / total;
		int thumbHeight = trackHeight * shown / total + (trackHeight * shown % total == 0 ? 0 : 1);
		// A circle at each end plus the rectangle between them forms a rounded thumb.
		graphics.fillArc(122, 9 + fontHeight(0) + thumbTop, 5, 5, 0, 360);
		graphics.fillArc(122, 9 + fontHeight(0) + thumbTop + thumbHeight, 5, 5, 0, 360);
		graphics.fillRect(122, 9 + fontHeight(0) + thumbTop + 2, 5, thumbHeight);
	}

	private static void drawSoftKeys(int rightLabel, int leftLabel) {
		if (loadingOverlay) {
			return;
		}
		// Label id -1 draws nothing. Anchors 20 and 24 are TOP|LEFT and TOP|RIGHT.
		outlineColor = 0;
		graphics.setColor(2457547);
		if (leftLabel != -1) {
			drawString(0, texts[leftLabel], 2, 148 - fontHeight(0), 20);
		}
		if (rightLabel != -1) {
			drawString(0, texts[rightLabel], 126, 148 - fontHeight(0), 24);
		}
	}

	private static void paintMenu() {
		setClip(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
		if (textViewActive) {
			updateScroll();
			graphics.setColor(0);
			drawList(0, textX, textY, scrollPosition >> 10);
			drawScrollArrows(scrollLine > 0 || scrollPosition > 0, scrollLine < scrollLineCount - 1);
			drawSoftKeys(1, 2);
			return;
		}
		if (waitingForKey) {
			drawSoftKeys(114, -1);
			return;
		}
		menuDrawn = true;
		updateScroll();
		int rowY = 9 + fontHeight(0);
		int rightLabel = -1;
		int leftLabel;
		// Left soft key: 5 in a submenu, 8 with a game running, 7 before one starts.
		if (menuDepth > 0) {
			leftLabel = 5;
		} else if (gameStarted) {
			leftLabel = 8;
		} else {
			leftLabel = 7;
		}
		switch (menuType) {
			case 0:
				{
					int listHeight;
					if ((listHeight = itemCount * fontHeight(0)) < 148 - fontHeight(0) - (9 + fontHeight(0))) {
						rowY = 9 + fontHeight(0) + (148 - fontHeight(0) - (9 + fontHeight(0)) >> 1) - (listHeight >> 1);
					}
					for (int item = firstVisible; item < itemCount && item - firstVisible < visibleCount; item++) {
						int base = visibleItems[item] << 2;
						short kind = indexTable[base + 551];
						short settingIndex = indexTable[551 + (base + 1)];
						short state = indexTable[551 + (base + 2)];
						short textId = indexTable[551 + (base + 3)];
						String label = texts[textId];
						int color = 2457547;
						if (kind == 4) {
							String prefix = label + " : ";
							if (options[settingIndex] == 1) {
								label = prefix + texts[9];
							} else {
								label = prefix + texts[10];
							}
						}
						if (kind == 6) {
							label = label + " : " + optionLabel(visibleItems[item], settingsCopy[settingIndex]);
						}
						// A greyed item keeps its grey colour even when selected and sets no right
						// soft key.
						if (state == 1) {
							color = 13886965;
						} else if (item == selectedIndex) {
							color = 16777215;
							if (kind == 4) {
								rightLabel = 6;
							} else if (kind == 5) {
								rightLabel = options[settingIndex] != 0 ? 10 : 9;
							} else {
								rightLabel = 4;
							}
						}
						outlineColor = 17798;
						graphics.setColor(color);
						drawString(0, label, 64, rowY, 17);
						if ((kind == 5 || kind == 6) && item == selectedIndex) {
							// base >> 2 is the item id, and base >> 2 << 2 equals base. The width
							// gets 5 px of padding.
							int labelWidth = stringWidth(0,
									texts[indexTable[551 + ((base >> 2 << 2) + 3)]]
									+ (kind == 6 ? " : " + optionLabel(base >> 2, settingsCopy[settingIndex]) : ""))
									+ 1 + 2 + 2;
							if (!loadingOverlay) {
								// arrows on both sides of the selected option value
								int centerY = rowY + (fontHeight(0) >> 1);
								int half = fontHeight(0) >> 1;
								int halfWidth = labelWidth >> 1;
								int left = 64 - halfWidth;
								int right = halfWidth + 64;
								// The arrow size is forced odd.
								int arrowSize = (half & 1) != 0 ? half : half + 1;
								boolean clipped = false;
								if (left - arrowSize < 0) {
									left = arrowSize;
									clipped = true;
								}
								if (right + arrowSize >= VIEWPORT_WIDTH) {
									right = VIEWPORT_WIDTH - arrowSize;
									clipped = true;
								}
								// An arrow pushed inward by the screen edge is drawn only on
								// frames where the selection changed.
								if (!clipped || blinkOn) {
									graphics.setColor(2457547);
									fillTriangle(left - 1, centerY - half, left - arrowSize, centerY, left - 1, centerY + half);
									fillTriangle(right + 1, centerY - half, right + arrowSize, centerY, right + 1, centerY + half);
								}
							}
						}
						rowY += fontHeight(0);
					}
					if (itemCount > visibleCount) {
						drawScrollBar(firstVisible, visibleCount, itemCount);
					}
					drawSoftKeys(rightLabel, leftLabel);
					return;
				}
			case 1:
			case 4:
				graphics.setColor(2457547);
				drawList(0, 4, boxY, scrollPosition >> 10);
				if (scrollMoved) {
					// Scroll values are fixed point with 10 fraction bits. The total is the last
					// line's offset plus one view height.
					drawScrollBar(scrollPosition, 148 - fontHeight(0) - (9 + fontHeight(0)) << 10, (lineOffsets[scrollLineCount - 1] << 10) + (148 - fontHeight(0) - (9 + fontHeight(0)) << 10));
					scrollMoved = false;
				}
				drawScrollArrows(scrollLine > 0 || scrollPosition > 0, scrollLine < scrollLineCount - 1);
				if (menuType == 4) {
					drawSoftKeys(indexTable[379 + (indexTable[525 + menuStack[menuDepth]] + 4)], -1);
					return;
				}
				drawSoftKeys(-1, leftLabel);
				return;
			case 2:
				{
					int menuId = menuStack[menuDepth];
					if ((screenStackActive ? menuStack[menuDepth] : 0) == 14) {
						drawSelector();
					}
					int right = 4;
					int left = 5;
					if (currentScreen() == 0) {
						left = 7;
					}
					if (menuId == 14) {
						right = -1;
					}
					drawSoftKeys(right, left);
					break;
				}
			default:
				break;
		}
	}

	private static boolean saveUserId() {
		if (deviceId == null) {
			return false;
		}
		try {
			byteOut = new ByteArrayOutputStream();
			(dataOut = new DataOutputStream(byteOut)).writeUTF(deviceId);
			byte[] data = byteOut.toByteArray();
			// The stream fields are cleared after use. A null id or any exception returns false
			// without writing.
			byteOut = null;
			dataOut = null;
			putCachedBytes("p_uid_uid", data);
			return true;
		} catch (Exception e) {
			return false;
		}
	}


  private static boolean loadUserId() {
    byte[] data;
    // False when the entry is missing or cannot be read.
    if ((data = getCachedBytes("p_uid_uid")) != null) {
      try {
        byteIn = new ByteArrayInputStream(data);
        deviceId = (dataIn = new DataInputStream(byteIn)).readUTF();
        byteIn = null;
        dataIn = null;
        return true;
      } catch (Exception e) {
        return false;
      }
    } else {
      return false;
    }
  }

  private static int insertScore(int level, String name, int score, int flags, int ms, String replay) {

    // ensure scores are loaded
    if (scoreLevel != level || scoreTable == null) {
      loadScores(level);
    }

    // find insertion rank
    int rank = -1;
    for (int i = 0; i < 10; i++) {
      // Strictly greater, so an equal score ranks below the entries already there.
      if (score > scoreTable[i]) {
        // Walk downward so each row is copied before it is overwritten. Row 9 falls off the table.
        for (int j = 8; j >= i; j--) {
          for (int k = 0; k < 5; k++) {
            scoreTable[j + 1 + k * 10] = scoreTable[j + k * 10];
          }
          for (int k = 0; k < 2; k++) {
            scoreNames[j + 1 + k * 10] = scoreNames[j + k * 10];
          }
        }
        scoreTable[i] = score;
        scoreTable[i + 10] = i;
        scoreTable[i + 20] = flags;
        scoreTable[i + 30] = (int) (System.currentTimeMillis() / 1000L);
        scoreTable[i + 40] = 0;
        scoreNames[i] = name;
        scoreNames[i + 10] = "";
        rank = i;
        break;
      }
    }
    if (rank < 0) {
      return -1;
    }

    // fix up displayed ranks (flagged ties share the earlier rank)
    int currentRank = 1;
    int lastScore = -1;
    for (int i = 0; i < 10; i++) {
      if (scoreTable[i] == lastScore && scoreTable[i + 40] != 0) {
        scoreTable[i + 10] = currentRank;
      } else {
        scoreTable[i + 10] = currentRank = i + 1;
        lastScore = scoreTable[i];
      }
    }
    saveScores();
    return rank;
  }

  private static boolean loadScores(int level) {
    if (scoreTable == null) {
      scoreTable = new int[50];
      scoreNames = new String[20];
    }
    scoreLevel = level;

    byte[] data;
    if ((data = getCachedBytes("420" + scoreLevel)) != null) {
      try {
        byteIn = new ByteArrayInputStream(data);
        dataIn = new DataInputStream(byteIn);
        for (int i = 0; i < scoreTable.length; i++) {
          scoreTable[i] = dataIn.readInt();
        }
        for (int i = 0; i < scoreNames.length; i++) {
          scoreNames[i] = dataIn.readUTF();
        }
        byteIn = null;
        dataIn = null;
      } catch (Exception e) {
        resetScores(level);
        return false;
      }
      // True when the stored table was read. False means defaults were just written.
      return true;
    } else {
      resetScores(level);
      return false;
    }
  }

  private static boolean saveScores() {
    if (scoreLevel < 0) {
      return false;
    }

    boolean success = false;
    byte[] data;
    try {
      byteOut = new ByteArrayOutputStream();
      dataOut = new DataOutputStream(byteOut);
      // Must match loadScores order: 50 ints, then 20 UTF strings.
      for (int i = 0; i < scoreTable.length; i++) {
        dataOut.writeInt(scoreTable[i]);
      }
      for (int i = 0; i < scoreNames.length; i++) {
        dataOut.writeUTF(scoreNames[i]);
      }
      data = byteOut.toByteArray();
      byteOut = null;
      dataOut = null;
      success = putCachedBytes("420" + scoreLevel, data);
    } catch (Exception e) {
    }

    return success;
  }

  private static void resetScores(int level) {
    if (scoreTable == null) {
      scoreTable = new int[50];
      scoreNames = new String[20];
    }
    scoreLevel = level;
    for (int i = 0; i < 10; i++) {
      scoreTable[i + 10] = i + 1;
      // Level 5 defaults run 50000 down to 32000 in steps of 2000, and higher levels 200000 down
      // to 65000. Levels below 5 read scoreBase[level] and scoreBase[level + 5].
      scoreTable[i] = (level < 5 ? -(scoreBase[level] + i * scoreBase[level + 5])
              : (level == 5 ? 50000 - i * 2000 : 200000 - i * 15000));
      scoreTable[i + 20] = 0;
      scoreNames[i] = texts[28];
      scoreTable[i + 40] = 0;
      scoreTable[i + 30] = (int) (System.currentTimeMillis() / 1000L);
      scoreNames[i + 10] = "";
    }
    saveScores();
  }

  private static String describeScores(int level) {
    if (scoreLevel != level) {
      loadScores(level);
    }
    StringBuffer str = new StringBuffer();
    for (int i = 0; i < 10; i++) {
      str.append('\u0014');
      str.append(scoreTable[i + 10]);
      str.append(' ');
      str.append(scoreNames[i]);
      str.append('\u0015');
      str.append(scoreTable[i]);
    }
    return str.toString();
  }

  private static int hashString(String s) {
    int seed = 29917;
    int result = 0;

    for (int i = 0; i < s.length(); i++) {
      // "12" gives 2 after one char, then 2 * 29917 + 3 = 59837. An
      // empty string gives 0.
      result = result % 32768 * seed + (s.charAt(i) - 48) + 1;
      seed = seed * 32749 % 32768;
    }

    return result;
  }

  private static String encodeText(String s, int shift) {
    StringBuffer sb = new StringBuffer();
    String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()";

    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int idx = alphabet.indexOf(c);

      // fixed rotation within the alphabet
      c = (idx == -1) ?
              c :
              alphabet.charAt((idx + ((27 % (alphabet.length() - 1)) + 1)) % alphabet.length());
      sb.append(c);
    }

    return sb.toString();
  }

  private static boolean isScrolling() {
    // True while an eased scroll started by startScroll still runs.
    return scrollStartTime + scrollSpan > tickCount;
  }

  private static void startScroll(int span, int distance) {
    scrollStart = scrollPosition;
    scrollStartTime = tickCount;
    scrollDistance = distance;
    scrollSpan = span;
    scrollVelocity = 0;
  }

  private static void addScrollImpulse(int impulse) {
    scrollVelocity += impulse;
    // Clearing the target distance keeps the next updateScroll from pulling the camera back to it.
    scrollDistance = 0;
  }

  private static void clampScroll() {
    if (scrollPosition < 0) {
      scrollPosition = 0;
    } else if (scrollLineCount > 0) {
      // The camera stops at the top of the last scrollable line, in 10 bit fixed point. Offset 40
      // allows up to 40960.
      if (scrollPosition > lineOffsets[scrollLineCount - 1] << 10) {
        scrollPosition = lineOffsets[scrollLineCount - 1] << 10;
      }
    }
  }

  private static void updateScroll() {
    if (layoutString == null) {
      return;
    }

    if (scrollStartTime + scrollSpan > tickCount && scrollSpan != 0) {
      // eased movement over the scroll span
      int dt = tickCount - scrollStartTime - (scrollSpan >> 1);
      int distance = (dt < 0) ? -dt : dt;
      int temp = (scrollSpan >> 1) - distance;
      // Ease in and out over the span, with half = scrollSpan >> 1. For span 20: dt -10 gives
      // progress 0, dt -5 gives 2, dt 0 gives 10, so the camera covers half the distance at mid
      // span.
      temp = temp * temp / (scrollSpan >> 1);
      temp = (scrollSpan >> 1) - temp;
      if (dt < 0) {
        temp = -temp;
      }
      int progress = temp + (scrollSpan >> 1);
      scrollPosition = scrollStart + progress * scrollDistance / scrollSpan;
      scrollMoved = true;
      return;
    }

    if (scrollVelocity != 0) {
      // inertia, decays every 10 time units
      for (inertiaTime += frameDelta; inertiaTime > 10; inertiaTime -= 10) {
        scrollStart = scrollPosition += scrollVelocity;
        // Each 10 time units keeps 920/1024 of the speed, so 1024 becomes 920. Speeds within ±9
        // stop the inertia.
        scrollVelocity = (scrollVelocity * 920) >> 10;
        if ((scrollVelocity > -10) && (scrollVelocity < 10)) {
          scrollVelocity = 0;
        }
        clampScroll();
      }
      scrollMoved = true;
    } else {
      // With no inertia the camera lands exactly on scrollStart plus the target distance, which also
      // finishes an eased scroll.
      scrollPosition = scrollStart + scrollDistance;
    }

    clampScroll();

    for (int k = 0; k < scrollLineCount; k++) {
      // Finds the line whose band holds the camera top, in whole units.
      if (lineOffsets[k] <= (scrollPosition >> 10) && lineOffsets[k + 1] > (scrollPosition >> 10)) {
        scrollLine = k;
        return;
      }
    }
  }

  private static void setActionMask(int off, boolean fill) {
    if (fill) {
      savedActionMask = off;
    }
    actionMask = off;
  }

  // Breaks the text into word, image and box commands and records the line offsets.
  private static void layoutText(int fontSet, int font, String text, int width, int maxHeight,
                                 boolean saveLayout, boolean centered) {
    scrollLine = 0;
    lineCount = 0;
    scrollPosition = 0;
    startScroll(0, 0);
    int time = (int) System.currentTimeMillis();
    layoutReady = false;
    // Saving the parameters allows the layout to be rebuilt later.
    if (saveLayout) {
      savedFontSet = fontSet;
      savedFontId = font;
      savedWidth = width;
      savedHeight = maxHeight;
      savedText = text;
      savedCentered = centered;
    }
    layoutFontSet = fontSet;
    layoutString = null;
    layoutString = text;
    layoutHeight = maxHeight;
    textCommandCount = 0;
    scrollLineCount = 0;
    maxLineWidth = 0;

    // Room for 250 runs, 50 images, 83 boxes and 250 lines.
    int cmdPtr = 0;
    int pos = 0;
    int itemX = 0;
    int lineY = 0;
    // low 16 bits: font height, high 16 bits: space width
    int metrics;
    int fontHeight = (metrics = menuItemSize(fontSet, font)) & 0xFFFF;
    int fontPitch = (metrics >> 16) & 0xFFFF;
    int lineHeight = 0;
    // 0 left, 1 right, 2 center
    int align = centered ? 2 : 0;
    lineOffsets[0] = 0;
    int lineIndex = 1;
    int cursorX = 0;
    int lineRight = width;
    int imgPtr = 0;
    int floatLeft = 0;
    int floatRight = width;
    int floatBottom = -1;
    int imgVAlignPtr = 0;
    int imgAlignPtr = 0;
    int indent = 0;
    int tabWidth;
    // Tab stops are an eighth of the width, at least 1 to avoid dividing by zero. Width 240 moves
    // cursorX 45 to 60.
    if ((tabWidth = width / 8) == 0) {
      tabWidth = 1;
    }
    int wordWidth = 0;
    int textVAlignPtr = 0;
    int alignChanged = 0;
    int textAlignPtr = 0;
    int lineStart = 0;
    int lineEnd = 0;
    int newAlign = align;
    int len = text.length();
    boxCommandCount = 0;
    int boxOpen = 0;
    short boxLine = 0;
    short boxTop = 0;

    while (pos < len) {
      // During a long layout the screen is redrawn at most every 250 ms, unless a load is pending
      // and committed.
      if ((!gameStarted || !inGame && gameStarted) && (int) (System.currentTimeMillis() - time) > 250) {
        waitForRepaint();
        time = (int) System.currentTimeMillis();
      }

      char ch = text.charAt(pos);
      pos++;
      int lineBreak = 0;
      int hardBreak = 0;
      switch (ch) {
        case '\t':
          if (align == 1) {
            // A tab in right aligned text pulls the right edge to the previous stop. Width 240
            // with tabWidth 30 moves lineRight from 240 to 210.
            lineRight = width + (lineRight - width - tabWidth) / tabWidth * tabWidth;
            break;
          }
          cursorX = (cursorX + tabWidth) / tabWidth * tabWidth;
          break;
        case '\n':
          indent = 0;
          // A newline under a float pushes the next line below floatBottom.
          if (lineY < floatBottom - lineHeight) {
            lineY = floatBottom - lineHeight;
          }
          floatBottom = -1;
          lineBreak = 1;
          hardBreak = 1;
          break;
        case '\u0013':
        case '\u0019':
        case '\u001b':
        case '\u001c': {
          // tag with a numeric argument terminated by ':'
          int tagStart = pos - 1;
          int value = 0;
          // The argument is decimal digits ended by ':'.
          for (; text.charAt(pos) != ':'; pos++) {
            value = value * 10 + (text.charAt(pos) - 48);
          }
          pos++;
          if (ch != '\u0019' && ch != '\u001c') {
            if (ch == '\u001b') {
              // Stored as one short, -(value + 16384). Style changes use -(value + 1), so style
              // values must stay below 16383 to tell them apart. Value 3 gives -16387.
              textCommands[cmdPtr++] = (short) -(value + 1 + 16383);
              break;
            }
            // style change
            textCommands[cmdPtr++] = (short) -(value + 1);
            font = fontForStyle(value);
            int styleMetrics;
            fontPitch = (styleMetrics = menuItemSize(fontSet, value)) >> 16 & 0xFFFF;
            fontHeight = styleMetrics & 0xFFFF;
            if (cursorX == lineStart) {
              lineHeight = fontHeight;
            }
            break;
          }
          int imgSize;
          int imgWidth = (imgSize = itemSize(value)) >> 16 & 0xFFFF;
          int imgHeight = imgSize & 0xFFFF;
          if (ch == '\u0019') {
            // inline image
            itemX = cursorX;
            if ((cursorX += imgWidth) > lineRight && width - indent >= imgWidth) {
              // Rewinding to the tag makes it run again on the next line. An image wider than the
              // space after the indent is never wrapped and overflows instead.
              pos = tagStart;
              lineBreak = 1;
              cursorX -= imgWidth;
              break;
            }
            imageCommands[imgPtr++] = (short) value;
            imageCommands[imgPtr++] = (short) itemX;
            imageCommands[imgPtr++] = (short) lineY;
            imageCommands[imgPtr++] = (short) imgHeight;
            if (lineHeight < imgHeight) {
              lineHeight = imgHeight;
            }
            lineEnd = cursorX;
            if (pos == len) {
              lineBreak = 1;
            }
            break;
          }
          // floating image, only at the start of a line
          if (cursorX == 0) {
            switch (align) {
              case 0:
                itemX = 0;
                floatLeft = imgWidth;
                cursorX = imgWidth;
                break;
              case 1: {
                int right = width - imgWidth;
                itemX = right;
                floatRight = right;
                lineRight = right;
                break;
              }
              case 2:
                itemX = (width - imgWidth) / 2;
                lineHeight = imgHeight;
                lineBreak = 1;
                hardBreak = 1;
                // A centered float sits on its own lines. Extra offsets every fontHeight let
                // scrolling stop inside the image.
                for (int y = fontHeight; y < imgHeight; y += fontHeight) {
                  lineOffsets[lineIndex] = (short) (lineY + y);
                  lineIndex++;
                }
                break;
              default:
                break;
            }
            lineStart = cursorX;
            // The 2 units keep a gap below the float before text returns to full width.
            floatBottom = lineY + imgHeight + 2;
            imageCommands[imgPtr++] = (short) value;
            imageCommands[imgPtr++] = (short) itemX;
            imageCommands[imgPtr++] = (short) lineY;
            imageCommands[imgPtr++] = (short) imgHeight;
            // Moving both pointers past this image keeps it out of the horizontal shift and the
            // vertical centering of the text beside it.
            imgVAlignPtr = imgPtr;
            imgAlignPtr = imgPtr;
            break;
          }
          indent = 0;
          lineBreak = 1;
          hardBreak = 1;
          // A float can only start a line, so the line is ended and the tag is read again at the
          // next line start.
          pos = tagStart;
          break;
        }
        case '\u0014':
        case '\u0015':
        case '\u0016':
          alignChanged = 1;
          newAlign = ch - 20;
          if (centered && align == 1 && newAlign == 0 && cursorX > lineStart) {
            lineBreak = 1;
          }
          if (align == 2 && newAlign != 2 && cursorX > lineStart) {
            lineBreak = 1;
          }
          break;
        case '\u0018':
          // box start / end marker
          if (boxOpen != 0) {
            boxCommands[boxCommandCount++] = boxLine;
            boxCommands[boxCommandCount++] = boxTop;
            // A box is stored as first line, top and height down to the current line bottom plus
            // 2. A box never closed is dropped.
            boxCommands[boxCommandCount++] = (short) (lineY - boxTop + lineHeight + 2);
            boxOpen = 0;
            break;
          }
          boxLine = (short) (lineIndex - 1);
          boxTop = (short) lineY;
          boxOpen = 1;
          break;
        case '\u001a':
          // Wrapped lines start at this x until the next newline.
          indent = cursorX;
          break;
        case ' ':
          // Spaces at a line start are dropped and a run of spaces adds only one pitch.
          if (cursorX > lineStart) {
            cursorX += fontPitch;
          }
          for (; pos < len && text.charAt(pos) == ' '; pos++) {
          }
          break;
        default: {
          pos--;
          int wordStart = pos;
          int lastBreak = -1;
          int available = lineRight - cursorX;
          int breakAfter = 0;
          int lineSpace = floatRight - floatLeft - indent;
          // Separators are space, newline, tab, codes 19 to 28 and end of text. A run grows across
          // spaces while it fits, so one command can hold several words.
          for (; pos <= len; pos++) {
            int c;
            if ((c = pos == len ? -1 : (int) text.charAt(pos)) == 32 || c == 10 || c == 9
                    || c >= 19 && c <= 28 || c == -1) {
              int measured;
              if ((measured = textWidth(font, text.substring(wordStart, pos))) > available) {
                if (lastBreak >= 0) {
                  pos = lastBreak;
                  // Break after this run when the next word alone would fit on an empty line.
                  if (c == 32 && measured - wordWidth < lineSpace) {
                    breakAfter = 1;
                  }
                  break;
                }
                // A word that is too long for what is left, but fits an empty line, moves whole to
                // the next line.
                if (available < lineSpace && measured < lineSpace) {
                  pos = wordStart;
                  lineBreak = 1;
                  break;
                }
                // very long word: split it where it stops fitting
                pos = wordStart + 1;
                int partWidth;
                int fitWidth = partWidth = textWidth(font, text.substring(wordStart, pos));
                for (; partWidth < available; partWidth = textWidth(font, text.substring(wordStart, pos))) {
                  pos++;
                  fitWidth = partWidth;
                }
                wordWidth = fitWidth;
                if (wordStart == --pos) {
                  if (partWidth < lineSpace) {
                    lineBreak = 1;
                    break;
                  }
                  pos++;
                  wordWidth = textWidth(font, text.substring(wordStart, pos));
                }
                break;
              }
              lastBreak = pos;
              wordWidth = measured;
              if (c != 32) {
                for (; text.charAt(pos - 1) == ' '; pos--) {
                }
                wordWidth = pos > wordStart ? textWidth(font, text.substring(wordStart, pos)) : 0;
                break;
              }
            }
          }
          if (lineBreak == 0) {
            itemX = cursorX;
            lineEnd = cursorX += wordWidth;
            textCommands[cmdPtr++] = (short) wordStart;
            textCommands[cmdPtr++] = (short) (pos - wordStart);
            textCommands[cmdPtr++] = (short) itemX;
            textCommands[cmdPtr++] = (short) lineY;
            textCommands[cmdPtr++] = (short) wordWidth;
            textCommands[cmdPtr++] = (short) fontHeight;
            if (breakAfter != 0) {
              lineBreak = 1;
            }
            if (lineHeight < fontHeight) {
              lineHeight = fontHeight;
            }
          }
          break;
        }
      }
      if (pos == len) {
        lineBreak = 1;
      }
      if (alignChanged != 0 || lineBreak != 0) {
        if (maxLineWidth < cursorX) {
          maxLineWidth = cursorX;
        }
        if (align != 0) {
          // shift the finished run horizontally
          int shift = lineRight - lineEnd;
          if (align == 2) {
            // Right alignment shifts by the whole gap, center by half rounded up. lineRight 240
            // with lineEnd 180 gives 60 or 30.
            shift = (shift + 1) / 2;
          }
          // Word runs take 6 shorts and negative markers take 1, so the walk must step by the sign
          // of each entry.
          while (textAlignPtr < cmdPtr) {
            if (textCommands[textAlignPtr] >= 0) {
              textCommands[textAlignPtr + 2] += shift;
              textAlignPtr += 6;
              continue;
            }
            textAlignPtr++;
          }
          for (; imgAlignPtr < imgPtr; imgAlignPtr += 4) {
            imageCommands[imgAlignPtr + 1] += shift;
          }
          if (align == 1) {
            maxLineWidth = lineRight;
            cursorX = lineStart;
            lineRight = lineStart + shift;
          } else if (newAlign == 1) {
            cursorX = lineEnd;
          } else {
            cursorX = lineStart;
            lineRight -= lineEnd;
          }
        } else {
          textAlignPtr = cmdPtr;
          imgAlignPtr = imgPtr;
        }
        lineStart = cursorX;
        alignChanged = 0;
        align = newAlign;
      }
      if (lineBreak != 0) {
        // center items vertically within the line
        while (textVAlignPtr < cmdPtr) {
          if (textCommands[textVAlignPtr] >= 0) {
            // Centers each item in its line. A line of 20 with a font height of 14 moves the word
            // down 3.
            textCommands[textVAlignPtr + 3] += (lineHeight - textCommands[textVAlignPtr + 5]) / 2;
            textVAlignPtr += 6;
            continue;
          }
          textVAlignPtr++;
        }
        for (; imgVAlignPtr < imgPtr; imgVAlignPtr += 4) {
          imageCommands[imgVAlignPtr + 2] += (lineHeight - imageCommands[imgVAlignPtr + 3]) / 2;
        }
        lineY += lineHeight;
        lineHeight = fontHeight;
        // Below the float the full width comes back, otherwise lines stay beside it.
        if (lineY > floatBottom) {
          cursorX = indent;
          lineRight = width;
          floatLeft = 0;
          floatRight = width;
        } else {
          cursorX = indent > floatLeft ? indent : floatLeft;
          lineRight = floatRight;
        }
        lineStart = cursorX;
        lineEnd = cursorX;
        lineOffsets[lineIndex] = (short) lineY;
        lineIndex++;
      }
    }
    // Extra line offsets let a float that reaches past the text be scrolled fully into view.
    while (lineY <= floatBottom) {
      lineY += fontHeight;
      lineOffsets[lineIndex] = (short) lineY;
      lineIndex++;
    }
    layoutTotalHeight = lineY;
    textCommandCount = cmdPtr;
    imageCommandCount = imgPtr;
    lineCount = lineIndex;
    // last line that can be scrolled to the top while filling the height
    while (lineIndex > 1) {
      lineIndex--;
      if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > maxHeight) {
        lineIndex++;
        break;
      }
    }
    scrollLineCount = lineIndex;
    lastScrollLine = lineIndex - 1;
    layoutReady = true;
    loadingOverlay = false;
  }


    private static void drawList(int style, int x, int y, int scroll)
    {
        if(!layoutReady)
        return;
        int lastColor = graphics.getColor();
        int baseStyle = style;
        int pos = 0;
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipW = clipWidth;
        int savedClipH = clipHeight;
        int clipRight = savedClipX + savedClipW;
        int clipBottom = savedClipY + savedClipH;
        int top;
        // The clip covers the text rows of the box, plus one pixel above and below, within the
        // 0-128 screen width and the caller's clip.
        int bottom = (top = y - 1) + boxHeight - (textY - boxY << 1) + 2;
        int left = savedClipX < 0 ? 0 : savedClipX;
        int upper = top > savedClipY ? top : savedClipY;
        setClip(left, upper, (VIEWPORT_WIDTH < clipRight ? VIEWPORT_WIDTH : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - upper);
        // Text runs are six words each. Negative words are one-word switches: -1 keeps the base
        // style, -2 to -16383 select a mapped style, -16384 restores the colour and anything lower
        // sets black.
        while(pos < textCommandCount)
        {
            if(textCommands[pos] >= 0)
            {
                // text run: start, length, x, y, (unused), height
                runBlock:
                {
                    int rowY;
                    if((rowY = textCommands[pos + 3] - scroll) > -textCommands[pos + 5] && rowY <= layoutHeight)
                    {
                        int drawY = rowY + y;
                        int drawX = x + textCommands[pos + 2];
                        short start = textCommands[pos];
                        short length = textCommands[pos + 1];
                        int drawStyle = style;
                        int plainStyle;
                        if((plainStyle = style & ~0x8000) == 102)
                        {
                            // Style 102 stays hidden until stateTicks reaches 500, then
                            // it is drawn in style 0x8001.
                            if(stateTicks < 500)
                            break runBlock;
                            drawStyle = 0x8001;
                        }
                        String msg = layoutString.substring(start, start + length);
                        if(plainStyle != 100 && plainStyle != 101)
                        {
                            drawString(selectFont(drawStyle, true), msg, drawX, drawY, 20);
                        } else
                        {
                            int runWidth = textWidth(drawStyle, msg);
                            drawBanner(drawY + (fontHeight(0) + fontHeight(0) / 6), drawX, runWidth, false);
                            int fontStyle = drawStyle == 100 ? 0x8002 : 0x8001;
                            int labelX = drawX + runWidth / 2;
                            int labelY = drawY + ((fontHeight(0) + fontHeight(0) / 6 - fontHeight(fontStyle)) / 2 + 1);
                            drawString(selectFont(fontStyle, true), msg, labelX, labelY, 17);
                        }
                    } else
                    if(rowY >= 0)
                    break;
                }
                pos += 6;
                continue;
            }
            // negative entries switch the style or the colour
            int v;
            if((v = -textCommands[pos] - 1) < 16383)
            style = v == 0 ? baseStyle : fontForStyle(v);
            else
            {
                v -= 16383;
                graphics.setColor(v == 0 ? lastColor : 0);
            }
            pos++;
        }

        for(int i = 0; i < imageCommandCount; i += 4)
        {
            int rowY;
            if((rowY = imageCommands[i + 2] - scroll) >= -imageCommands[i + 3] && rowY < layoutHeight)
            {
                short kind = imageCommands[i];
                int drawY = rowY + y;
                int drawX = x + imageCommands[i + 1];
                int entry = kind;
                if(kind >= 10 && entry < 28)
                {
                    int rowX = drawX;
                    // Entries 10-27 form the ranking: entry%6 is the row and entry/6 picks the
                    // value shown. 0 shows results/10, 1 eventPoints and 2 totalPoints.
                    entry -= 10;
                    int racer = ranking[entry % 6];
                    int entryClipX = clipX;
                    int entryClipY = clipY;
                    int entryClipWidth = clipWidth;
                    int entryClipHeight = clipHeight;
                    if(playerCount == 1 && !profiles[racer].computer) {
                        graphics.setColor(19085);
                        graphics.fillRect(0, drawY, VIEWPORT_WIDTH, fontHeight(0x8002));
                    }
                    setClip(entryClipX, entryClipY, entryClipWidth, entryClipHeight);
                    rowX += 2;
                    boolean showRank = true;
                    if(entry % 6 > 0) {
                        int value = results[racer] / 10;
                        if(entry / 6 == 1)
                        value = eventPoints[racer];
                        if(entry / 6 == 2)
                        value = totalPoints[racer];
                        int previousRacer = ranking[entry % 6 - 1];
                        int previousValue = results[previousRacer] / 10;
                        if(entry / 6 == 1)
                        previousValue = eventPoints[previousRacer];
                        if(entry / 6 == 2)
                        previousValue = totalPoints[previousRacer];
                        // The row number is drawn only when the value differs from the previous
                        // row, so tied rows share the rank above. Row 0 always shows its number.
                        showRank = value != previousValue;
                    }
                    if(showRank) {
                        String rankText = "" + (entry % 6 + 1) + ". ";
                        drawString(0x8002, rankText, rowX, drawY, 20);
                        drawX = rowX + stringWidth(0x8002, rankText);
                    } else
                    drawX = rowX + stringWidth(0x8002, "8. ");
                    fontHeight(0x8002);
                    String name = profiles[racer].name.toUpperCase() + " ";
                    String valueText = "" + resultTexts[racer];
                    if(entry / 6 == 1)
                    valueText = "" + eventPoints[racer];
                    if(entry / 6 == 2)
                    valueText = "" + totalPoints[racer];
                    // The value is right-aligned at x=122, and the name gets what is left up to
                    // two pixels before it.
                    int nameRight = 120 - stringWidth(0x8002, valueText);
                    int nameWidth = nameRight - drawX;
                    int nameX = drawX;
                    int rowClipX = clipX;
                    int rowClipY = clipY;
                    int rowClipWidth = clipWidth;
                    int rowClipHeight = clipHeight;
                    setClip(drawX, rowClipY, nameWidth, rowClipHeight);
                    // names wider than the column sway back and forth
                    if(stringWidth(0x8002, name) > nameWidth) {
                        // The name swings by overflow times a 14-bit sine fraction around a
                        // midpoint. Example: a 60 px name in a 50 px column gives overflow 6, so
                        // the shift runs from 0 to -12. The phase moves one step every 16 ticks.
                        int overflow = stringWidth(0x8002, name) + 2 - nameWidth >> 1;
                        nameX += -(overflow + (sineTable[tickCount >> 4 & 0x1ff] * overflow >> 14));
                    }
                    drawString(0x8002, name, nameX, drawY, 20);
                    setClip(rowClipX, rowClipY, rowClipWidth, rowClipHeight);
                    drawString(0x8002, valueText, 122, drawY, 24);
                    setClip(clipX, entryClipY, clipWidth, entryClipHeight);
                }
                if(entry >= 100 && entry < 110)
                {
                    drawString(0x9002, "" + (entry - 99) + ".", drawX, drawY + fontHeight(0x9002), 36);
                }
                if(entry >= 200 && entry < 210)
                {
                    fontHeight(0x9002);
                    fontHeight(0x8001);
                }
            } else
            if(rowY >= 0)
            break;
        }

        setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        graphics.setColor(lastColor);
    }

    private static void drawLabel(int font, String text, int x, int y, int width, int height, int insetX, int insetY,
    int alignment, boolean saveLayout)
    {
        layoutText(0, font, text, x, y, width, height, insetX, insetY, alignment, saveLayout, true);
    }

    private static void layoutText(int mode, int font, String text, int x, int y, int width, int height, int insetX,
    int insetY, int alignment, boolean saveLayout, boolean measure) {
        if(measure) {
            int th = height - (insetY << 1);
            int tw = width - (insetX << 1);
            layoutText(-1, font, text, tw - 2, th, saveLayout, true);
            // The line count is at least 1 even when the font is taller than the area.
            if((visibleLines = th / fontHeight(font)) < 1) {
                visibleLines = 1;
            }
            pageCount = 1;
            for(int i = 1; i < lineCount; i++) {
                // This walks line offsets, starting a new page once a line lies a full view height
                // below the current page start. scrollLine is borrowed for this and reset to 0
                // below.
                if(lineOffsets[i] - lineOffsets[scrollLine] >= layoutHeight) {
                    scrollLine = i - 1;
                    pageCount++;
                }
            }
            lastScrollLine = scrollLineCount - 1;
        } else {
            layoutText(0, font, text, width - (insetX << 1), height - (insetY << 1), saveLayout, false);
        }
        boxX = x + insetX;
        boxY = y + insetY;
        boxWidth = width - (insetX << 1);
        boxHeight = height - (insetY << 1);
        textX = boxX;
        textY = boxY;
        int contentHeight;
        if((contentHeight = layoutTotalHeight) < boxHeight) {
            textY += boxHeight - contentHeight >> 1;
        }
        if(alignment != 0) {
            if(pageCount == 1) {
                int spare = height - (insetY << 1) - contentHeight;
                // Vertical bits 4+8 shrink the box around the content; 4 alone moves it to the
                // bottom and 8 alone to the top. This applies only to single-page text.
                if((alignment & 4) != 0 && (alignment & 8) != 0) {
                    boxY += spare >> 1;
                    boxHeight -= spare;
                } else if((alignment & 4) != 0) {
                    boxY = textY = boxY + boxHeight - contentHeight;
                    boxHeight = contentHeight;
                } else if((alignment & 8) != 0) {
                    textY = boxY;
                    boxHeight = contentHeight;
                }
            }
            int spareWidth = width - (insetX << 1) - maxLineWidth;
            // Horizontal bits work the same way. With width 100, insets 4 and lines 60 wide, bits
            // 1+2 give spare 32, so boxX moves by 16 and boxWidth is 60.
            if((alignment & 1) != 0 && (alignment & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if((alignment & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if((alignment & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        // The insets were taken off for the layout and are added back, so the box includes the
        // padding.
        boxX -= insetX;
        boxY -= insetY;
        boxWidth += insetX << 1;
        boxHeight += insetY << 1;
        boxFont = font;
        scrollLine = 0;
        if(saveLayout) {
            savedBoxX = boxX;
            savedBoxY = boxY;
            savedBoxWidth = boxWidth;
            savedBoxHeight = boxHeight;
            savedTextX = textX;
            savedTextY = textY;
        }
    }

    private static boolean scrollLines(int direction) {
        // The scroll position has 10 fractional bits. Going up from partway through a line first
        // snaps back to that line's start instead of moving a whole line.
        if(direction == 4 && (scrollPosition & 0x3ff) != 0 && !isScrolling()) {
            startScroll(250, -(scrollPosition - (lineOffsets[scrollLine] << 10)));
            return true;
        }
        // Direction 2 moves down and 4 moves up. False means the end was already reached and
        // nothing moves.
        if(direction == 2 && ++scrollLine > lastScrollLine) {
            scrollLine = lastScrollLine;
            return false;
        }
        if(direction == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        startScroll(250, (lineOffsets[scrollLine] << 10) - scrollPosition);
        return true;
    }

    private static String readTextInput(String prompt, String initial, int maxLength, int inputType) {
        backspaceHeld = false;
        inputMaxLength = 6;
        if(initial == null) {
            inputText = "";
        } else {
            inputText = initial;
        }
        inputLetterIndex = 0;
        inputActive = true;
        inputDone = false;
        inputKey = -1;
        lastLetterTime = tickCount;
        boolean savedInGame = inGame;
        inGame = false;
        resetKeys();
        renderNeeded = true;
        // This loop runs on the caller's thread and returns when input is finished or the thread
        // is cleared. While paused, it polls every 100 ms.
        while(!inputDone && thread != null) {
            while(paused) {
                try {
                    Thread.sleep(100L);
                } catch(Exception exception) { }
                if(thread == null) {
                    break;
                }
            }
            updateTimer();
            handlePendingKeys();
            if(thread == null) {
                break;
            }
            // The loop repeats until a frame has actually been drawn and no further repaint was
            // asked for in the meantime.
            do {
                instance.requestRepaint();
                repaintRequested = false;
                try {
                    Thread.yield();
                } catch(Exception exception1) { }
            } while(!frameDrawn || repaintRequested);
            renderNeeded = false;
        }
        inputActive = false;
        // The caller's input mode is restored. A null initial text is returned as "" if unchanged.
        inGame = savedInGame;
        return inputText;
    }

    private static void loadTable(int index, int count) {
        try {
            if(spriteTables == null) {
                spriteTables = new short[4][];
            }
            if(spriteTables[index] != null) {
                return;
            }
            // The slot is set before reading, so a failed read leaves it non-null and later calls
            // return early without loading again.
            spriteTables[index] = new short[count + 1];
            openResource((new StringBuffer()).append("k").append(index).toString(), 0L);
            for(int i = 0; i < count; i++) {
                spriteTables[index][i] = resourceStream.readShort();
            }
            closeResource();
        } catch(Exception exception) { }
    }

    private static short spriteWidth(int slot) {
        // The top bits choose the table and the low 13 bits choose the entry. For example, slot
        // 0x4005 reads record offset spriteTables[2][6], and fields lie 2, 3 and 4 words past that
        // offset.
        int tableIdx = slot >>> 13;
        return spriteTables[tableIdx][3 + spriteTables[tableIdx][(slot & 8191) + 1]];
    }

    private static short spriteHeight(int slot) {
        int tableIdx = slot >>> 13;
        return spriteTables[tableIdx][4 + spriteTables[tableIdx][(slot & 8191) + 1]];
    }

    private static short spriteAnchorY(int slot) {
        int tableIdx = slot >>> 13;
        return spriteTables[tableIdx][2 + spriteTables[tableIdx][(slot & 8191) + 1]];
    }

    // Builds a grid of 64x75 cells listing the objects that touch each cell:
    // the first pass counts, the second fills the index.
    private static void buildTileMap(int spriteId) {
        short table[] = spriteTables[2], cells[] = null;
        sortHeap = new short[1000];
        for(int pass = 0; pass < 2; pass++) {
            int i = table[1];
            short types = table[i++];
            i += 2;
            int cols = (table[i++] + HALF_WIDTH - 1) / HALF_WIDTH;
            int rows = (table[i++] + HALF_HEIGHT - 1) / HALF_HEIGHT;
            if(pass == 0) {
                cells = new short[cols * rows];
            } else {
                // Entries start after the cols*rows+1 offset words. Each slot k+1 holds cell k's
                // write cursor, and it ends at the start of cell k+1.
                int nextStart = cols * rows + 1;
                for(int j = 0; j < cols * rows; j++) {
                    short count = cells[j];
                    cells[j] = (short)nextStart;
                    nextStart += count;
                }

                short grid[] = new short[nextStart];
                grid[0] = cells[0];
                for(int j = 0; j < cols * rows; j++) {
                    grid[j + 1] = cells[j];
                }
                cells = grid;
            }
            while(true) {
                int j = i++;
                int header;
                // Bits 0-7 of the record word give the parameter count, and bits 8-13 give the
                // shape kind. A zero count ends the list.
                if((header = table[j] & 16383) == 0) {
                    break;
                }
                // With more than one type, a bit mask follows. Each set bit makes that parameter
                // take `types` words, of which only the first is read.
                int repeatMask = types > 1 ? table[i++] : 0;
                int paramCount = header & 255;
                for(int k = 0; k < paramCount; k++) {
                    shapeParams[k] = table[i];
                    i += (repeatMask & 1) == 0 ? 1 : types;
                    repeatMask >>= 1;
                }
                int x = shapeParams[0];
                int y = shapeParams[1];
                int w, h;
                switch(header >> 8) {
                case 0: // '\0'
                    // A frame of -1 means there is nothing to place. Transforms whose bit is set
                    // in 202 (1, 3, 6 or 7) swap width and height. The position given is the
                    // centre and is turned into the top-left corner.
                    if(shapeParams[2] != -1) {
                        w = getImageWidth(shapeParams[2] >> 3);
                        h = getImageHeight(shapeParams[2] >> 3);
                        if((1 << (shapeParams[2] & 7) & 202) != 0) {
                            int t = w;
                            w = h;
                            h = t;
                        }
                        x -= w >> 1;
                        y -= h >> 1;
                        break;
                    }
                    continue;

                case 1: // '\001'
                case 4: // '\004'
                    w = shapeParams[3];
                    h = shapeParams[4];
                    break;

                case 2: // '\002'
                    // Here the second pair is a corner rather than a size, so the rectangle is
                    // made positive whatever order the corners come in.
                    w = shapeParams[3] - x;
                    h = shapeParams[4] - y;
                    if(w < 0) {
                        x += w;
                        w = -w;
                    }
                    if(h < 0) {
                        y += h;
                        h = -h;
                    }
                    break;

                default:
                    x = 0;
                    y = 0;
                    w = cols << 6;
                    h = rows * HALF_HEIGHT;
                    break;
                }
                int rx = x + w, ry = y + h;
                // Objects that reach outside the map bounds in the header are left out of the
                // grid.
                if(x >= 0 && y >= 0 && rx <= table[table[1] + 3] && ry <= table[table[1] + 4]) {
                    int x1 = x / HALF_WIDTH, y1 = y / HALF_HEIGHT;
                    int x2 = (rx + HALF_WIDTH - 1) / HALF_WIDTH, y2 = (ry + HALF_HEIGHT - 1) / HALF_HEIGHT;
                    for(int yk = y1; yk < y2; yk++) {
                        // An object is listed only in every third row and column of its span, plus
                        // the last one. A single cell therefore does not list every object that
                        // overlaps it.
                        if((yk - y1) % 3 == 0 || yk == y2 - 1) {
                            for(int xk = x1; xk < x2; xk++) {
                                if((xk - x1) % 3 == 0 || xk == x2 - 1) {
                                    if(pass == 0) {
                                        cells[yk * cols + xk]++;
                                    } else {
                                        // The cursor sits one slot to the right, so after filling,
                                        // slot k+1 holds the end of cell k.
                                        cells[cells[yk * cols + xk + 1]++] = (short)j;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        cullSpriteId = 16385;
        cullCells = cells;
    }

    private static void drawScaled(int index, int object, int x, int y, int scale, int mode) {
        spriteWeights[0] = 0;
        spriteWeights[1] = 65536;
        drawSprite(index, spriteWeights, 1, x, y, 1024, 0);
    }


    private static void drawSprite(int index, int[] weights, int count, int baseX, int baseY, int scale, int mode) {
        int colorOffset = weights[0];
        short[] spriteData = spriteTables[index >>> 13];
        int pos;

        int originX;
        int originY;

        pos = spriteData[(index & 0x1FFF) + 1];

        short rowStride = spriteData[pos++];

        if (scale != 1024) {
            originX = baseX - anchorX(scale, spriteWidth(index));
            originY = baseY - anchorY(scale, spriteHeight(index));
        } else {
            originX = baseX - ((mode != 4) ? spriteData[pos] : spriteData[pos + 2] - spriteData[pos]);
            originY = baseY - spriteData[pos + 1];
        }

        if (originX >= VIEWPORT_WIDTH || originY >= VIEWPORT_HEIGHT) {
            return;
        }

        if (originX + spriteData[pos + 2] <= 0 || originY + spriteData[pos + 3] <= 0) {
            return;
        }

        short[] cells = null;
        int queued = 0;

        // collect the entries of the visible grid cells into a min-heap
        if (index + 1 == cullSpriteId) {
            cells = cullCells;

            // Ceiling division; for example, a width of 130 gives (130 + 63) / 64 = 3 cells.
            int cellsWide = (spriteData[pos + 2] + HALF_WIDTH - 1) / HALF_WIDTH;
            int cellsHigh = (spriteData[pos + 3] + HALF_HEIGHT - 1) / HALF_HEIGHT;

            // Three cells from the one under the viewport's top-left corner always reach past the
            // far edge: 3 * 64 = 192 >= 128 + 63 and 3 * 75 = 225 >= 149 + 74. Java division
            // truncates toward zero, and the bounds check drops negative cells.
            for (int cy = -originY / HALF_HEIGHT; cy < -originY / HALF_HEIGHT + 3; cy++) {
                for (int cx = -originX / HALF_WIDTH; cx < -originX / HALF_WIDTH + 3; cx++) {
                    if (cx < 0 || cy < 0 || cx >= cellsWide || cy >= cellsHigh) {
                        continue;
                    }

                    int cellIndex = cy * cellsWide + cx;

                    // cells starts with a cell index where cell k's entries run from cells[k] up
                    // to cells[k + 1], so the index needs one more slot than there are cells.
                    for (int entry = cells[cellIndex]; entry < cells[cellIndex + 1]; entry++) {
                        int pushed = queued++;
                        short sample = cells[entry];
                        int parent;
                        short candidate;

                        // Sift-up for a binary min-heap where the parent of i is (i - 1) >> 1.
                        // Entries are offsets into spriteData, so popping them in order draws ops
                        // in data order.
                        for (; pushed > 0 && (candidate = sortHeap[parent = pushed - 1 >> 1]) > sample; pushed = parent) {
                            sortHeap[pushed] = candidate;
                        }

                        sortHeap[pushed] = sample;
                    }
                }
            }

            // The sentinel marks the end of the heap, so sortHeap needs room for one slot more
            // than the number of queued entries.
            sortHeap[queued] = 32767;
        }

        pos += 4;

        for (; ; ) {
            if (cells != null) {
                if ((pos = sortHeap[0]) == 32767) {
                    break;
                }
                // Popping removes every heap entry equal to pos, so an offset listed in several
                // overlapping cells is drawn only once. Vacated leaves get 32767 rather than
                // shrinking queued, so they always sink below real offsets.
                for (; ; ) {
                    int parent = 0;

                    int left;

                    // The right child may sit at index queued; that slot holds the 32767 sentinel,
                    // so the comparison still picks the left child.
                    for (; (left = parent + parent + 1) < queued; parent = left) {
                        int descent = left + 1;
                        short value = sortHeap[left];

                        if (value > sortHeap[descent]) {
                            value = sortHeap[left = descent];
                        }

                        sortHeap[parent] = value;
                    }

                    sortHeap[parent] = 32767;

                    if (sortHeap[0] != pos) break;
                }
            }

            short op;

            if ((op = spriteData[pos++]) == 0) {
                break;
            }

            // With more than one keyframe row, each op carries a mask word. A set bit means that
            // argument is blended across rows rowStride apart, and a clear bit means it is read
            // once.
            int bitMask = (rowStride > 1) ? spriteData[pos++] : 0;

            int limit = op & 255;

            for (int bit = 0; bit < limit; bitMask >>= 1) {
                if ((bitMask & 1) == 0) {
                    // A plain argument goes into all three banks unchanged: 0..5 holds the blend,
                    // 6..11 the colorOffset row, and 12..17 the per-channel RGB565 blend. This
                    // caps an op at 6 arguments.
                    shapeParams[bit + 6] = shapeParams[bit] =
                            shapeParams[bit + 12] = spriteData[pos++];

                    bit++;
                } else {
                    int weighted = 0;
                    int red = 0;
                    int green = 0;
                    int blue = 0;

                    for (int t = 0; t < count; ++t) {
                        int value = spriteData[pos + weights[t << 1]];
                        // weights holds (row offset, weight) pairs after weights[0]. If the
                        // weights sum to 65536, the rounded >> 4 values sum to 4096, so the >> 12
                        // below gives a rounded weighted mean.
                        int w = (weights[(t << 1) + 1] + 8) >> 4;

                        weighted += value * w;
                        red += (value & 0xF800) * w;
                        green += (value & 0x7E0) * w;
                        blue += (value & 0x1F) * w;
                    }

                    shapeParams[bit] = weighted + 2048 >> 12;
                    shapeParams[bit + 6] = spriteData[pos + colorOffset];

                    // Each channel is masked on its own after rounding, so a carry from blue or
                    // green cannot spill into the next channel.
                    shapeParams[bit + 12] = ((red + 4194304 & 0xF800000) |
                            (green + 65536 & 0x7E0000) | (blue + 2048 & 0x1F000)) >> 12;

                    pos += rowStride;
                    bit++;
                }
            }

            // expand the RGB565 color to RGB888
            int packed = shapeParams[14];
            // Each channel's top bits are copied into its low bits; for example, 0xFFFF becomes
            // 0xFFFFFF and 0x0000 stays 0.
            graphics.setColor((packed & 0xF800) * 264 & 0xFF0000 | (packed & 0x7E0) * 65 >> 1 & 0xFF00
                    | (packed & 0x1F) * 33 >> 2 & 0xFF);

            if ((op & 0x4000) != 0x4000) {
                boolean flipped;
                int arg;

                flipped = (op & 0x8000) == 0x8000;
                arg = op & 0x3FFF;

                if (flipped) {
                    int anchor;

                    if (index == 0 || index == 1 || index == 5 || index == 3 || index == 4 || index == 7) {
                        anchor = spriteAnchorY(index);
                        // Only the low 24 bits of the offset from spriteAnchorY are kept,
                        // sign-extended by the << 8 >> 8 pair.
                        shapeParams[1] = anchor + (shapeParams[1] - anchor << 8 >> 8);
                        if (arg >> 8 == 0) {
                            int code;
                            // shapeParams[8] packs a frame id above a 3-bit transform code. -1 means
                            // nothing to draw, and -1 >> 3 is still -1.
                            int tileId = (code = shapeParams[8]) >> 3;
                            int tileFlags = code & 7;
                            if (tileId != -1) {
                                if ((eventList[eventIndex] == 0 || eventList[eventIndex] == 3) && tileId >= 58 && tileId <= 62) {
                                    byte slot = drawingRacer;
                                    if (slot >= 0 && slot < 6) {
                                        particleData[slot * 4 + 6] = particleData[slot * 4 + 4];
                                        particleData[slot * 4 + 7] = particleData[slot * 4 + 5];
                                        particleData[slot * 4 + 4] = shapeParams[0];
                                        particleData[slot * 4 + 5] = shapeParams[1];
                                    }
                                }
                                if (eventList[eventIndex] == 0 && tileId >= 7 && tileId <= 14) {
                                    shapeParams[8] = -1;
                                } else if (eventList[eventIndex] == 3 && tileId >= 7 && tileId <= 13) {
                                    shapeParams[8] = -1;
                                } else {
                                    shapeParams[8] = tileId << 3 | tileFlags;
                                }
                            } else {
                                shapeParams[8] = tileId << 3 | tileFlags;
                            }
                        }
                    }
                }

                int destX = shapeParams[0];
                int destY = shapeParams[1];

                // Mode 4 mirrors each primitive horizontally and then shifts it by spriteWidth, so
                // the mirrored sprite keeps its anchor.
                if (mode == 4) {
                    switch (arg >> 8) {
                        case 0:
                            if (shapeParams[8] == -1) {
                                // This skips straight to the next op in the outer loop.
                                continue;
                            }
                            int frameWidth = getImageWidth(shapeParams[8] >> 3);

                            if ((1 << (shapeParams[8] & 7) & 202) != 0) {
                                frameWidth = getImageHeight(shapeParams[8] >> 3);
                            }

                            destX = -destX - (frameWidth & 1);
                            // Toggles the transform code so the frame is drawn mirrored.
                            shapeParams[8] ^= ((shapeParams[8] - 1 & 2) == 0) ? 7 : 4;
                            break;
                        case 1:
                            // The rectangle's width is subtracted so the mirrored rectangle covers
                            // the same span.
                            destX = -destX - shapeParams[3];
                            break;
                        case 2:
                            destX = -destX;
                            shapeParams[3] = spriteWidth(index) - shapeParams[3];
                            break;
                        case 3:
                            destX = -destX;
                            break;
                    }

                    destX += spriteWidth(index);
                }

                destX += originX;
                destY += originY;

                switch (arg >> 8) {
                    case 0:
                        if (shapeParams[8] != -1) {
                            drawImage(shapeParams[8] >> 3, destX, destY, 3, shapeParams[8] & 7);
                        }
                        break;
                    case 1:
                        graphics.fillRect(destX, destY, shapeParams[3], shapeParams[4]);
                        break;
                    case 2:
                        graphics.drawLine(destX, destY, originX + shapeParams[3], originY + shapeParams[4]);
                        break;
                    case 3: {
                        byte slot = drawingRacer;
                        if (slot >= 0 && slot < 6) {
                            particleData[(slot << 2) + 2] = particleData[slot << 2];
                            particleData[(slot << 2) + 3] = particleData[(slot << 2) + 1];
                            particleData[slot << 2] = shapeParams[0];
                            particleData[(slot << 2) + 1] = shapeParams[1];
                        }
                        break;
                    }
                    case 4: {
                        int stepY = getImageHeight(shapeParams[2] >> 3);
                        int stepX = getImageWidth(shapeParams[2] >> 3);

                        // 202 has bits 1, 3, 6 and 7 set; for those transform codes the frame's
                        // width and height swap.
                        if ((1 << (shapeParams[2] & 7) & 202) != 0) {
                            int swap = stepX;
                            stepX = stepY;
                            stepY = swap;
                        }

                        int cx = destX;
                        int cy = destY;
                        int cxEnd = destX + shapeParams[3];
                        int cyEnd = destY + shapeParams[4];

                        // The clip is set to the intersection of the tile area and the current
                        // clip, so tiling never paints outside either; applyClip afterwards
                        // restores the clip.
                        if (cx < clipX) {
                            cx = clipX;
                        }
                        if (cy < clipY) {
                            cy = clipY;
                        }
                        if (cxEnd > clipWidth + clipX) {
                            cxEnd = clipWidth + clipX;
                        }
                        if (cyEnd > clipHeight + clipY) {
                            cyEnd = clipHeight + clipY;
                        }

                        graphics.setClip(cx, cy, cxEnd - cx, cyEnd - cy);
                        int endX = destX + shapeParams[3];
                        int endY = destY + shapeParams[4];
                        // Moves the start to the first tile at or before 0 while keeping the tile
                        // phase; for example, destX -70 with stepX 32 becomes -6.
                        if (destX < 0) {
                            destX -= destX / stepX * stepX;
                        }
                        if (destY < 0) {
                            destY -= destY / stepY * stepY;
                        }
                        if (endX > VIEWPORT_WIDTH) {
                            endX = VIEWPORT_WIDTH;
                        }
                        if (endY > VIEWPORT_HEIGHT) {
                            endY = VIEWPORT_HEIGHT;
                        }
                        for (int row = destY; row < endY; row += stepY) {
                            for (int col = destX; col < endX; col += stepX) {
                                drawImage(shapeParams[2] >> 3, col, row, 0, shapeParams[2] & 7);
                            }
                        }
                        applyClip();
                        break;
                    }
                }
            }
        }
    }

    private static int indexOfChar(int fontId, char ch) {
        // The font's characters run from fontMetrics[fontId] to fontMetrics[fontId + 1]. A
        // character that is not found maps to glyph 0.
        for (int i = 0; i < fontMetrics[3 + (fontId + 1 - 3)] - fontMetrics[3 + (fontId - 3)]; i++) {
            if (fontMetrics[4 + (fontMetrics[3 + (fontId - 3)] + i)] == ch) {
                return i;
            }
        }
        return 0;
    }

    private static void drawText(int fontId, String text, int x, int y) {
        int glyph;

        byte code;
        for (int i = 0; i < text.length(); x += fontMetrics[1 + (fontMetrics[0 + (fontId - 3)] + glyph)]) {
            glyph = indexOfChar(fontId, text.charAt(i++));

            // A code of 0 draws nothing, but the pen still advances by the glyph's width.
            if ((code = fontMetrics[78 + (fontMetrics[77 + (fontId - 3)] + glyph)]) > 0) {
                drawImage(code - 1, x + fontMetrics[2 + (fontMetrics[1 + (fontId - 3)] + glyph)],
                        y + fontMetrics[3 + (fontMetrics[2 + (fontId - 3)] + glyph)], 20, 0);
            }
        }
    }

    private static int hashInt(int seed) {
        int h = seed;
        h ^= h << 13;
        return (h * (h * h * 15731 + 789221) + 1376312589) & Integer.MAX_VALUE;
    }

    private static int nextPositiveRandom() {
        if (random == null) {
            random = new Random();
        }

        return random.nextInt() & Integer.MAX_VALUE;
    }

    /**
     * Catmull-Rom spline with t from 0 to 256: t = 0 returns p1 and t = 256 returns p2; the basis
     * weights are scaled by 65536.
     */
    private static int cubicInterpolate(int p0, int p1, int p2, int p3, int t) {
        return (p1 * ((t * 2 * t * t >> 8) - t * 3 * t + 65536)
                + ((p2 - p0) >> 1) * ((t * t * t >> 8) - t * 2 * t + (t << 8))
                + p2 * ((t * -2 * t * t >> 8) + t * 3 * t)
                + ((p3 - p1) >> 1) * ((t * t * t >> 8) - t * t)) >> 16;
    }

    private static void fillFramedRect(int x, int y, int w, int h, int fill, int border, int thickness) {
        graphics.setColor(fill);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(border);

        for (int i = 0; i < thickness; i++) {
            // MIDP drawRect covers w + 1 by h + 1 pixels, so the outer ring reaches one pixel past
            // the filled area on the right and bottom.
            graphics.drawRect(x + i, y + i, w - (i << 1), h - (i << 1));
        }
    }

    private static void drawColorBands() {
        int row = gradientStops[0] >> 16;
        int stopEnd = row << 16;

        int accumR = 0;
        int accumG = 0;
        int accumB = 0;
        int offsetY = stopEnd;
        int runColor = -1;
        int runStart = row;

        // entries come in pairs: a stop position in 16.16 fixed point and its color;
        // each screen row gets the coverage-weighted average of the stops it spans
        bands:
        for (int ci = 0; ci < gradientStopCount; ci++) {
            int stopStart = stopEnd;

            stopEnd = gradientStops[ci + ci];

            int stopColor = gradientStops[ci + ci + 1];
            int cr = (stopColor >> 16) & 255;
            int cg = (stopColor >> 8) & 255;
            int cb = stopColor & 255;

            while (true) {
                int coverage = 65536;

                // Coverage is the part of the current row [offsetY, offsetY + 1) inside the stop
                // span; for example, a span starting at 10.25 covers 49152 of row 10.
                if (stopStart > offsetY) {
                    coverage -= stopStart - offsetY;
                }

                if (stopEnd < offsetY + 65536) {
                    coverage -= offsetY + 65536 - stopEnd;
                }

                if (coverage != 65536) {
                    accumR += cr * coverage;
                    accumG += cg * coverage;
                    accumB += cb * coverage;
                }

                // A span ending inside the row moves on to the next stop and keeps the partial
                // sums for this row.
                if (stopEnd < offsetY + 65536) {
                    break;
                }

                // The sums are 16.16 weighted channels, and the shifts line each one up in RGB888
                // position.
                int rowColor = (coverage == 65536) ? stopColor
                        : ((accumB >> 16) + ((accumG >> 8) & 0xFF00) + (accumR & 0xFF0000));

                // Consecutive rows of the same color are merged into one fillRect.
                if (rowColor != runColor) {
                    if (runColor != -1) {
                        graphics.setColor(runColor);
                        graphics.fillRect(0, runStart, VIEWPORT_WIDTH, row - runStart);
                    }

                    runStart = row;
                    runColor = rowColor;
                }

                if (row >= VIEWPORT_HEIGHT) {
                    break bands;
                }

                row++;
                offsetY += 65536;
                accumB = 0;
                accumG = 0;
                accumR = 0;
            }
        }

        graphics.setColor(runColor);
        graphics.fillRect(0, runStart, VIEWPORT_WIDTH, row - runStart);
    }

    private static void fillGradientRows(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        if (y >= VIEWPORT_HEIGHT) {
            return;
        }

        if (y + height < 0) {
            return;
        }

        if (height < 0) {
            return;
        }

        // stepSize is rows per band in 8.8 fixed point; stepRows adds one so bands overlap instead
        // of leaving gaps. For example, height 100 with 8 steps gives 3200 (12.5 rows) and 13-row
        // fills.
        int stepSize = (height << 8) / steps;
        int stepRows = (stepSize >> 8) + 1;

        int r = fromColor >> 16 & 255;
        int g = fromColor >> 8 & 255;
        int b = fromColor & 255;

        int dr = ((toColor >> 16 & 255) - r << 8) / steps;
        int dg = ((toColor >> 8 & 255) - g << 8) / steps;
        int db = ((toColor & 255) - b << 8) / steps;

        int shiftedR = r << 8;
        int shiftedG = g << 8;
        int shiftedB = b << 8;

        // The bound is (y + height) << 8.
        for (int pos = y << 8; pos < y + height << 8; pos += stepSize) {
            if (pos >> 8 >= VIEWPORT_HEIGHT) {
                return;
            }

            graphics.setColor(
                    (shiftedR << 8) & 0xFF0000 |
                            shiftedG & 0xFF00 |
                            (shiftedB >> 8) & 0xFF);

            graphics.fillRect(0, pos >> 8, VIEWPORT_WIDTH, stepRows);

            shiftedR += dr;
            shiftedG += dg;
            shiftedB += db;
        }
    }

    private static int sampleSine(int angle) {
        // The angle uses 8 fractional bits over a 512-entry table, so a full turn is 131072 and
        // indexes wrap with & 0x1FF.
        int idx = (angle >> 8) & 0x1FF;

        int val1 = sineTable[idx + 0];
        int val2 = sineTable[(idx + 1) & 0x1FF];

        return val1 + ((angle & 0xFF) * (val2 - val1) >> 8);
    }

    private static int sampleCosine(int angle) {
        // Adding 128 entries, a quarter turn, turns the sine lookup into cosine.
        int idx = ((angle >> 8) + 128) & 0x1FF;

        int val1 = sineTable[idx + 0];
        int val2 = sineTable[(idx + 1) & 0x1FF];

        return val1 + ((angle & 0xFF) * (val2 - val1) >> 8);
    }

    private static int interpolate(int from, int to, int t, int span) {
        return (from * (span - t) + to * t) / span;
    }

    private static int blendPair(int v1, int v2, int w1, int w2) {
        return (v1 * w1 >> 8) + (v2 * w2 >> 8);
    }

    private static int weightedSquare(int w, int x, int s) {
        // Blends x * x and x by weight w out of 1 << s; for example, s = 8 with w = 128 and x =
        // 128 gives 32 + 64 = 96.
        return (w * (x * x >> s) >> s) + (((1 << s) - w) * x >> s);
    }

    private static int clampedLerp(int a, int b, int t, int span) {
        if (t <= 0) {
            return a;
        }

        if (t >= span) {
            return b;
        }

        return (a * (span - t) + b * t) / span;
    }

    private static int decayValue(int base, int factor, int power, int spare) {
        int whole = power / 100;
        int frac = power % 100;

        int value = base;

        // factor is 10-bit fixed point (1024 means 1.0), applied once for each whole 100 in power.
        for (int i = 0; i < whole; i++) {
            value = factor * value >> 10;
        }

        int scale = 100;

        if (frac <= 0) {
            return 0;
        }

        if (frac >= scale) {
            return 0;
        }

        return value * frac * (256 - (frac << 8) / scale) / scale >> 6;
    }


    /**
     * Each shift divides n by 4 so the 16-bit search stays in range, at the cost of low bits; for
     * example, 1000000 shifts 3 times to 15625, whose root 125 << 3 gives 1000. Negative n returns
     * 0.
     */
    private static int integerSqrt(int n) {
        int result = 0;
        int shift = 0;

        while (n >= 32768) {
            n >>= 2;
            shift++;
        }

        for (int bit = 15; bit >= 0; bit--) {
            int candidate = result | (1 << bit);

            if (candidate * candidate <= n) {
                result |= candidate;
            }
        }

        return result << shift;
    }

    private static int absDiff(int a, int b) {
        int max = a > b ? a : b;
        int min = a < b ? a : b;
        return max - min;
    }

    /**
     * Gives the segment's perpendicular as a 16.16 unit vector. shift reduces magnitude before
     * squaring to avoid overflow.
     */
    private static void computeDirection(int x0, int y0, int x1, int y1, int shift) {
        dirX = y1 - y0;
        dirY = -(x1 - x0);

        int dx = dirX >> shift;
        int dy = dirY >> shift;

        int len = integerSqrt(dx * dx + dy * dy);

        dirX = (dirX << 16 - shift) / len;
        dirY = (dirY << 16 - shift) / len;
    }

    /**
     * The ratio approximation yields 512 steps per turn in the same units as sineTable. A negative
     * result is wrapped by one full turn, 512 << 8.
     */
    private static int atan2Fixed(int x, int y) {
        int quotient;

        if (x == 0) {
            quotient = (y > 0) ? 256 : 0;
        } else if (x < 0) {
            quotient = 511 - (
                    y < 0
                            ? (x << 7) / (x + y)
                            : (x - y - y << 7) / (x - y)
            );
        } else {
            quotient = (y < 0)
                    ? (x << 7) / (x - y)
                    : (x + y + y << 7) / (x + y);
        }

        int angle = quotient << 8;

        if (angle < 0) {
            angle += 131072;
        }

        return angle << 8;
    }

    /**
     * Even-odd test over 4 vertices stored with stride 3, x at +0 and y at +2. The last vertex
     * starts the closing edge, and long math keeps the products from overflowing.
     */
    private static boolean insidePolygon(int[] poly, int spare, int px, int py) {
        boolean inside = false;

        int prevX = poly[9];
        int prevY = poly[11];

        for (int k = 0; k < 4; k++) {
            int curX = poly[k * 3];
            int curY = poly[k * 3 + 2];
            int loX;
            int loY;
            int hiX;
            int hiY;

            if (curX > prevX) {
                loX = prevX;
                hiX = curX;
                loY = prevY;
                hiY = curY;
            } else {
                loX = curX;
                hiX = prevX;
                loY = curY;
                hiY = prevY;
            }

            boolean afterCur = curX < px;
            boolean atOrBeforePrev = px <= prevX;

            boolean crosses = afterCur == atOrBeforePrev;

            if (crosses && ((long) (py - loY) * (hiX - loX) >> 8) < ((long) (hiY - loY) * (px - loX) >> 8)) {
                inside = !inside;
            }

            prevX = curX;
            prevY = curY;
        }

        return inside;
    }

    /**
     * Minutes are not padded; for example, 75230 ms gives "1:15.23".
     */
    private static String formatTime(int ms) {
        String str = "" + ms / 1000 / 60 + ":";

        int secs = ms / 1000;

        str = str + (secs % 60 < 10 ? "0" : "") + secs % 60 + ".";

        int hundredths = ms / 10 % 100;

        return str + (hundredths < 10 ? "0" : "") + hundredths;
    }

    private static int scaleStep(int current, int origin, int length, int steps) {
        steps--;

        if (length == 0) {
            length = 1;
        }

        // Returns (steps - 1) * 32 plus progress scaled to 32; for example, steps 3 at 50 of 100
        // gives 64 + 16 = 80. A length of 0 is treated as 1.
        return (steps << 5) + ((0 * (length - (current - origin)) + 1024 * (current - origin)) / length << 5 >> 10);
    }

    /**
     * Three straight segments: 0..105 falls from 128 + width / 2 to 73, the next 1290 to 55, and
     * the last 105 to -9. Outside 0..1500 a fixed width-based value is returned.
     */
    private static int slideInX(int t, int duration, int width) {
        if (t < 0 || t > 1500) {
            return (-width >> 1) - 128;
        }

        if (t < 105) {
            return interpolate(128 + (width >> 1), 73, t, 105);
        }

        t -= 105;

        if (t < 1290) {
            return interpolate(73, 55, t, 1290);
        }

        return interpolate(55, -9, t - 1290, 105);
    }


   private static void showMessage(int font, String text, int x, int y, int width, int height, int flagA, int flagB, int style) {
      int left = fixedToPixel(x);
      int right = left + fixedToPixel(width);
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

      setActionMask(-5, true);
      int top = fixedToPixel(y);
      int bottom = top + fixedToPixel(height);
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

      drawLabel(font, text, left, top, right - left, bottom - top, 0, 0, style, true);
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
      boolean horizontal = (value & Integer.MIN_VALUE) == 0;
      int fractional = value & '\uffff';
      if ((fractional & '\u8000') != 0) {
         fractional |= -65536;
      }

      if ((integerPart & 16384) != 0) {
         integerPart |= -32768;
      }

      // Top bit clear scales by 1/8 (80 << 7 >> 10 = 10); top bit set scales by 149/1024 (80 * 149
      // >> 10 = 11).
      return horizontal ? (integerPart << 7 >> 10) + fractional : (integerPart * 149 >> 10) + fractional;
   }

   private static void clearSlot(int slot) {
      keyClearFlags[slot] = 0;
      keySetFlags[slot] = 0;
      keyHeldFlags[slot] = 0;
   }

   private static void clearSlotPair(int slot) {
      keyClearFlags[slot] = 0;
      keySetFlags[slot] = 0;
   }

   private static void clearAllSlots() {
      for(int i = 0; i < 7; ++i) {
         keyClearFlags[i] = 0;
         keySetFlags[i] = 0;
         keyHeldFlags[i] = 0;
      }

   }

   private static void applyMask(int slot) {
      keyHeldFlags[slot] |= keySetFlags[slot];
      // Set bits are applied before clear bits, so a bit present in both masks ends up cleared.
      keyHeldFlags[slot] &= ~keyClearFlags[slot];
   }

   private static void resetProjection() {
      projDepth = 0;
      screenBaseY = 0;
      projCameraZ = 0;
      projCameraY = 0;
      projCameraX = 0;
      screenY = 0;
      screenX = 0;
      screenYFixed = 0;
      screenXFixed = 0;
   }

   private static void setCamera(int cameraX, int cy, int cz, int tilt) {
      projCameraX = cameraX;
      projCameraY = cy + 1408;
      projCameraZ = cz + 2304;
      projTilt = tilt + 6144;
   }

   // Perspective projection of a world point into 16.16 screen coordinates.
   private static void projectPointLarge(int wx, int wy, int wz) {
      int x1 = wx - (projCameraX + 128);
      int y1 = wy - projCameraY;
      int z1 = wz - projCameraZ;
      // Products are widened to long so the rotation cannot overflow int before the shift.
      int x2 = (int)(((long)sampleCosine(-projTilt) * y1 + (long)sampleSine(-projTilt) * z1) >> 14);
      int y2 = (int)(((long)(-sampleSine(-projTilt)) * y1 + (long)sampleCosine(-projTilt) * z1) >> 14);
      // A point at or behind the viewer is pinned to the screen edge: 8388607 >> 16 = 127 and
      // 9764863 >> 16 = 148.
      if (y2 >= 0) {
         screenXFixed = x1 < 0 ? 0 : 8388607;
         screenX = screenXFixed >> 16;
         screenYFixed = 9764863;
         screenY = screenYFixed >> 16;
      } else {
         // 12320768 is 188 << 16, so the focal scale of 188 pixels comes out already in 16.16; -y2
         // is positive here, so the division never sees zero.
         screenXFixed = (64 << 16) + (int)(12320768L * x1 / (-y2));
         screenYFixed = (screenBaseY + 74 << 16) - (int)(12320768L * x2 / (-y2));
         screenX = screenXFixed >> 16;
         screenY = screenYFixed >> 16;
      }
   }

   // Same projection at ground level, computed with less precision and widened back to 16.16.
   private static void projectPointSmall(int wx, int wy, int wz) {
      int x1 = wx - (projCameraX + 128);
      int y1 = 0 - projCameraY;
      int z1 = wz - projCameraZ;
      int x2 = (int)(((long)sampleCosine(-projTilt) * y1 + (long)sampleSine(-projTilt) * z1) >> 14);
      int y2 = (int)(((long)(-sampleSine(-projTilt)) * y1 + (long)sampleCosine(-projTilt) * z1) >> 14);
      if (y2 >= 0) {
         screenXFixed = x1 < 0 ? 0 : 8388607;
         screenX = screenXFixed >> 16;
         screenYFixed = 9764863;
         screenY = screenYFixed >> 16;
      } else {
         // 770048 is 188 << 12, giving 12 fractional bits; the shifts by 4 below bring the result
         // to 16.16 with the low 4 bits always zero.
         screenXFixed = (64 << 12) + (int)(770048L * x1 / (-y2));
         screenYFixed = (screenBaseY + 74 << 12) - (int)(770048L * x2 / (-y2));
         screenX = screenXFixed >> 12;
         screenY = screenYFixed >> 12;
         screenXFixed <<= 4;
         screenYFixed <<= 4;
      }
   }

   private static boolean isOnScreen(int wx, int wy, int wz) {
      int x1 = wx - projCameraX;
      int y1 = wy - projCameraY;
      int z1 = wz - projCameraZ;
      // Linear mapping with no perspective divide; 6160384 is 188 << 15, so the result is 17.15
      // fixed point.
      screenX = x1 - z1;
      screenY = y1 + (x1 + z1 >> 1);
      screenXFixed = (64 << 15) + (int)(6160384L * screenX / 117760L);
      screenYFixed = (screenBaseY + 74 << 15) - (int)(6160384L * screenY / 117760L);
      screenX = screenXFixed >> 15;
      screenY = screenYFixed >> 15;
      // Bounds are inclusive, so x = 128 and y = 149 still count as on screen; the projected
      // position is left in screenX and screenY either way.
      return screenY <= VIEWPORT_HEIGHT && screenY >= 0 && screenX <= VIEWPORT_WIDTH && screenX >= 0;
   }

   /**
    * Same mapping as isOnScreen in whole pixels; an x offset of 117760 with no z offset gives 64 +
    * 188 = 252.
    */
   private static int screenXOf(int wx, int wz) {
      return 64 + (int)(188L * (wx - projCameraX - (wz - projCameraZ)) / 117760L);
   }

   private static int screenYOf(int wx, int wy, int wz) {
      int x1 = wx - projCameraX;
      int y1 = wy - projCameraY;
      int z1 = wz - projCameraZ;
      y1 += x1 + z1 >> 1;
      return 74 + screenBaseY - (int)(188L * y1 / 117760L);
   }

   private static void ensureMinDelay() {
      // This only ever raises the delay, to at least 250 in mode 0 or 300 otherwise.
      if (commandDelay < (queuedMode == 0 ? 250 : 300)) {
         commandDelay = queuedMode == 0 ? 250 : 300;
      }

   }

   private static void queueCommand(int cmd) {
      queueCommandWithMode(cmd, 0, 0);
   }

   private static void queueCommandWithMode(int cmd, int arg, int mode) {
      // Only one command can be pending; while one is waiting, a new request is dropped and just
      // pushes the delay back.
      if (commandBusy && !commandDone) {
         ensureMinDelay();
      } else {
         commandBusy = true;
         commandDone = false;
         commandDelay = 0;
         queuedCommand = cmd;
         queuedArg = arg;
         queuedMode = mode;
      }

   }

   private static void processQueuedCommand() {
      if (commandBusy) {
         commandDelay = queuedMode == 0 ? 250 : 300;
         int command = queuedCommand;
         int pendingArg = queuedArg;
         // commandDone is set before the switch, so each queued command runs at most once.
         if (!commandDone) {
            commandDone = true;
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
               setState(pendingArg);
               break;
            case 5:
               if ((sessionFlags & 1) != 0) {
                  if ((sessionFlags & 4) != 0) {
                     computerCount = 5;
                  } else if ((sessionFlags & 8) != 0) {
                     computerCount = 1;
                  }

                  // -193 is ~192: bits 64 and 128 are cleared and exactly one of them is set
                  // again.
                  sessionFlags &= -193;
                  sessionFlags |= options[3] == 0 ? 64 : 128;
               } else if ((sessionFlags & 2) != 0) {
                  if ((sessionFlags & 32) != 0) {
                     computerCount = 6 - playerCount;
                  } else if ((sessionFlags & 16) != 0) {
                     computerCount = 0;
                  }
               }

               // If no sub-flag matched, computerCount keeps its previous value.
               competitorCount = playerCount + computerCount;
               eventIndex = 0;
               menuExitRequested = true;
               break;
            case 6:
               markFinished();
               break;
            case 7:
               ++currentPlayer;
               writeCurrentSlot();
               saveOptions();
               setState(3);
               break;
            case 8:
               clearTables();
               ++eventIndex;
               initLevel(true);
               setState(1);
               break;
            default:
               break;
            }
         }

         // A command queued by the one just run (a menu item's start, 4 or 5) stays pending.
         if (commandDone) {
            commandBusy = false;
         }
      }
   }

   private static boolean checkKeyAndBusy(int key) {
      // A key matching group 262152 pushes the delay back even when the call returns false.
      if (isKeyInGroup(key, 262152)) {
         ensureMinDelay();
      }

      return !commandBusy || commandDone;
   }

   private static boolean isIdle() {
      return !commandBusy || commandDone;
   }

   private static void handleKey(int command) {
      int slot;
      // Points, and in event 3 all 28 station times, are cleared before any simulation below runs.
      if (command == 45) {
         for(slot = 0; slot < competitorCount; ++slot) {
            totalPoints[slot] = 0;
            eventPoints[slot] = 0;
         }

         if (eventList[eventIndex] == 3) {
            for(slot = 0; slot < 28; ++slot) {
               stationTimes[slot] = 0;
            }
         }
      }

      if ((command == 45 || command == 41) && gameMode == 26) {
         prepareStage();
         switch(eventList[eventIndex]) {
         case 0:
         case 3:
            simulateCourseRace();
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

      if (command == 46) {
         markFinished();
      }

      if (command == 40 || command == 45) {
         queueCommandWithMode(4, 10, 0);
      }

      if (command == 41) {
         queueCommandWithMode(4, 2, 0);
      }

   }

   private static void drawLoadingScreen() {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
      String title = texts[23];
      String dots = "";

      // Draws 0 to 3 dots, cycling every 256 ticks; tickCount 768 gives 3.
      for(int i = 0; i < (tickCount >> 8 & 3); ++i) {
         dots = new StringBuffer().append(dots).append(".").toString();
      }

      int titleFont = dataLoaded ? 32771 : 0;
      int textW = textWidth(titleFont, title);
      graphics.setColor(0);
      // Anchors 17 and 20 equal Graphics HCENTER|TOP and LEFT|TOP, so the dots start at the
      // title's right edge.
      drawString(titleFont, title, 64, 74, 17);
      drawString(titleFont, dots, 64 + (textW >> 1), 74, 20);
      int labelFont = dataLoaded ? 40961 : -1;
      int lineY = 74 + fontHeight(titleFont) * 3 / 2;
      int idx;
      // Event types 0..4 map to texts 64..68; any other value draws nothing.
      if (labelFont != -1 && gameStarted && eventList != null && (idx = eventList[eventIndex]) >= 0 && idx < 5) {
         drawString(labelFont, texts[idx + 64], 64, lineY, 17);
         fontHeight(labelFont);
      }

      drawSoftKeys(-1, -1);
   }

   /**
    * Entries 0..9 hold values and entries 20..29 their flags; returns the first value whose flag
    * has bit 1 << 20 set.
    */
   private static int getOwnScore(int event) {
      int i;
      if (scoreLevel != event) {
         loadScores(event);
      }

      for(i = 0; i < 10; ++i) {
         if ((scoreTable[i + 20] & 1048576) != 0) {
            return scoreTable[i];
         }
      }

      // 0 is also what a flagged entry holding 0 returns; hasOwnScore tells the two apart.
      return 0;
   }

   private static boolean hasOwnScore(int event) {
      int i;
      if (scoreLevel != event) {
         loadScores(event);
      }

      for(i = 0; i < 10; ++i) {
         if ((scoreTable[i + 20] & 1048576) != 0) {
            return true;
         }
      }

      return false;
   }

   private static void setSpeedScaleTarget(int scale) {
      if (scale != speedScaleTarget) {
         // A positive scale takes effect now; otherwise the deadline moves 500 ticks ahead and the
         // speed scale drops to 0.
         if (scale > 0) {
            speedScaleTarget = scale;
            speedScaleTime = tickCount;
         } else {
            speedScaleTarget = scale;
            speedScaleTime = tickCount + 500;
            setSpeedScale(0);
         }
      }

   }

   private static void setSpeedScale(int scale) {
      if (speedScale != scale) {
         int delta = scale - speedScale;
         speedScale = scale;
         if (delta < 0) {
            // Arithmetic shift floors, so a delta of -100 adds -3200 >> 10 = -4.
            accumulatedTicks += delta * 32 >> 10;
         } else {
            accumulatedTicks = 32;
            speedScaleTime -= 500;
         }
      }

   }

   private static void releaseResources() {
      clearTables();
      competitorSeeds = null;
      eventList = null;
      results = null;
      ranking = null;

      for(int i = 0; i < competitorCount; ++i) {
         resultTexts[i] = null;
      }

      resultTexts = null;
      eventPoints = null;
      totalPoints = null;
      parValues = null;
      // challengeCurve is only released in play mode 2.
      if (playMode == 2) {
         challengeCurve = null;
      }

   }

   private static void fillCompetitorSeeds() {
      // Only the first entry calls nextSeed; every later entry copies it, so all entries share
      // one value.
      for(int i = 0; i < competitorCount; ++i) {
         if (i > 0) {
            competitorSeeds[i] = competitorSeeds[i - 1];
         } else {
            competitorSeeds[i] = nextSeed();
         }
      }

   }

   private static void prepareStage() {
      fillCompetitorSeeds();
      // Both indexes are reset before writeCurrentSlot so the saved slot starts from zero.
      currentPlayer = 0;
      humanPlayer = 0;
      writeCurrentSlot();
      switch(eventList[eventIndex]) {
      case 0:
      case 3:
         resetCars();
         break;
      case 1:
         resetRace();
         break;
      case 2:
         resetTrackRace();
         break;
      case 4:
         pickNextRacer();
         break;
      default:
         break;
      }

   }


	/**
	 * Loads the per-mode tables, entry stats and state for eventList[eventIndex]. When freshStart
	 * is true the competitor seeds are refilled first and the saved slots are rewritten at the end.
	 */
	private static void initLevel(boolean freshStart) {
		// -1 marks no state yet, so the next setState counts as a change.
		gameMode = -1;
		if (freshStart) {
			fillCompetitorSeeds();
		}
		int mode = eventList[eventIndex];
		blendWeights = new int[8];
		slotIdsA = new short[6];
		slotIdsB = new short[6];
		// -1 marks a slot with no id.
		for (int j = 0; j < 6; j++) {   slotIdsA[j] = -1;   slotIdsB[j] = -1;   }
		switch (mode) {
		case 0: // '\0'
		case 3: // '\003'
			courseResumeAnim = loadShorts(1,   0, 26, null);
			courseStationEnterAnim  = loadShorts(1,  26, 10, null);
			courseStationTransitAnim = loadShorts(1,  36,  4, null);
			courseStationWorkAnim  = loadShorts(1,  40,  2, null);
			courseRunAnim  = loadShorts(1,  42, 16, null);
			courseBoostAnim = loadShorts(1,  58, 28, null);
			courseFinishAnim  = loadShorts(1,  86,  8, null);
			courseLastStartAnim    = loadShorts(1,  94, 10, null);
			courseLastLoopAnim = loadShorts(1, 104,  4, null);
			courseIdleAnim     = loadShorts(1, 108,  4, null);
			courseWinStartAnim    = loadShorts(1, 112, 26, null);
			courseWinLoopAnim = loadShorts(1, 138, 22, null);
			courseGridAnim   = loadShorts(1, 160, 86, null);
			coursePlaceStartAnim     = loadShorts(1, 246,  4, null);
			coursePlaceLoopAnim  = loadShorts(1, 250,  4, null);
			courseStationTickAnim      = loadShorts(1, 254, 12, null);
			break;

		case 1: // '\001'
			sprintRunAnim = loadShorts(3,  10, 22, null);
			sprintSetAnim = loadShorts(3,  32,  8, null);
			sprintStartAnim    = loadShorts(3,  40, 40, null);
			sprintStandAnim    = loadShorts(3,  80,  2, null);
			sprintGridAnim      = loadShorts(3,  82,  4, null);
			sprintRunAltAnim    = loadShorts(3,  86, 22, null);
			sprintLastPlaceAnim     = loadShorts(3, 144,  6, null);
			sprintWinAnim     = loadShorts(3, 108, 36, null);
			sprintSlowDownAnim    = loadShorts(3, 168,  2, null);
			sprintDiveAnim     = loadShorts(3, 170, 24, null);
			sprintResultAnim    = loadShorts(3, 150, 18, null);
			break;

		case 2: // '\002'
			trackIdleFrames  = loadShorts(4,   0, 34, null);
			trackTurnFrames  = loadShorts(4,  34, 34, null);
			trackCruiseFrames = loadShorts(4,  68, 38, null);
			trackLeftFrames   = loadShorts(4, 106, 34, null);
			trackRightFrames  = loadShorts(4, 140, 34, null);
			trackStartFrames = loadShorts(4, 174,  6, null);
			trackGoFrames     = loadShorts(4, 180,  4, null);
			trackBoostFrames  = loadShorts(4, 184, 14, null);
			trackCrashFrames  = loadShorts(4, 198, 58, null);
			trackSpinFrames   = loadShorts(4, 256, 22, null);
			trackStopFrames   = loadShorts(4, 278, 12, null);
			trackJumpFrames   = loadShorts(4, 290, 10, null);
			trackFinishFrames = loadShorts(4, 300,  4, null);
			break;

		case 4: // '\004'
			slopeWalkAnim  = loadShorts(2,   0, 18, null);
			slopeBoostAnim = loadShorts(2, 140,  6, null);
			slopeSlowAnim  = loadShorts(2,  18, 24, null);
			slopeCrashAnim = loadShorts(2,  42, 38, null);
			slopeIdleAnim  = loadShorts(2,  80, 22, null);
			slopeHitAnim   = loadShorts(2, 102, 10, null);
			slopeWinAnim   = loadShorts(2, 112,  8, null);
			slopeLoseAnim  = loadShorts(2, 120, 20, null);
			slopeFallAnim  = loadShorts(2, 146, 10, null);
			slopeDefaultAnim = loadShorts(2,156,  4, null);
			slopeSwerveAnim  = loadShorts(2,160,  6, null);
			slopeWaveAnim    = loadShorts(2,166, 22, null);
			slopeBumpAnim    = loadShorts(2,188, 16, null);
			slopeFinalAnim   = loadShorts(2,204, 22, null);
			break;

		default:
			break;
		}
		// Clears every competitor's result.
		for (int j = 0; j < competitorCount; j++) {
			results[j] = 0;
		}

		opponentTemplates = new Record[10];
		for (int spec = 0; spec < 10; spec++) {
			opponentTemplates[spec] = new Record();
			// Spec s reads the triple at offsetTable[151 + (s + 3) * 3], e.g. spec 0 uses entries
			// 160..162. A record is [label index, kind, variant, 19 values], so it needs at least
			// 22 ints.
			int specData[] = loadInts(
				offsetTable[151 + (spec + 3) * 3],
				offsetTable[151 + ((spec + 3) * 3 + 1)],
				offsetTable[151 + ((spec + 3) * 3 + 2)],
				null
			);
			opponentTemplates[spec].name   = texts[specData[0]];
			opponentTemplates[spec].countryId    = (byte)specData[1];
			opponentTemplates[spec].avatarId = (byte)specData[2];
			opponentTemplates[spec].stats  = new int[19];
			for (int v = 0; v < 19; v++) {
				opponentTemplates[spec].stats[v] = specData[v + 3];
			}

		}

		firstPass = true;
		// In race type 2 only entry 1 takes part, and its stats are generated from a seeded
		// shuffle instead of taken from the specs.
		if (playMode != 2) {
			for (int slot = 0; slot < computerCount; slot++) {
				profiles[playerCount + slot].computer = true;
				boolean useSecondSet = (sessionFlags & 0x40) == 0;
				int specIndex;
				if ((sessionFlags & 4) == 0 && (sessionFlags & 2) == 0) {
					// Rotates the five specs by the mode number, e.g. mode 3, slot 4 gives 2, or 7
					// when bit 0x40 is clear.
					specIndex = (eventList[eventIndex] + slot) % 5;
					if (useSecondSet) {
						specIndex += 5;
					}
				} else {
					// Here the slot picks its spec directly.
					specIndex = slot + (useSecondSet ? 5 : 0);
				}
				applyTemplate(profiles[playerCount + slot], opponentTemplates[specIndex]);
			}

		} else {
			int pairTable[] = loadInts(0, 1234, 256, null);
			int statRanges[] = loadInts(0, 1070, 164, null);
			int order[] = new int[32];
			for (int n = 0; n < 32; n++) {
				order[n] = n;
			}

			// Works on a copy, so randomSeed itself is unchanged and the same seed gives the same
			// order.
			int seed = randomSeed;
			// The copy in pool is what lets each draw read values that the writes into order
			// would otherwise have overwritten.
			int length = order.length;
			int pool[] = new int[length];
			for (int n = 0; n < length; n++) {
				pool[n] = order[n];
			}
			// Shuffle by drawing from the pool without replacement
			for (int n = 0; n < length; n++) {
				seed ^= seed << 16 ^ seed >> 16;
				seed += 782233;
				int absSeed;
				if (seed < 0) {
					absSeed = -seed;
				} else {
					absSeed = seed;
				}
				// pick falls in [0, length - n), so each draw takes one of the values still left.
				// Shifting the tail down removes that value, and all 32 indices appear exactly
				// once.
				int pick = absSeed % (length - n);
				order[n] = pool[pick];
				for (int m = pick; m < length - 1; m++) {
					pool[m] = pool[m + 1];
				}

			}

			// The generated opponent always occupies entry 1.
			computerCount = 1;
			profiles[1].computer = true;
			profiles[1].name = null;
			// challengeRound - 1 indexes order. The name comes from texts 32..63, and pairTable
			// holds (kind, variant) pairs at 2k and 2k + 1.
			profiles[1].name = texts[32 + order[challengeRound - 1]];
			profiles[1].countryId        = (byte)pairTable[order[challengeRound - 1] << 1];
			// The stored variant is the table value plus 2.
			profiles[1].avatarId     = (byte)(pairTable[(order[challengeRound - 1] << 1) + 1] + 2);
			int level = challengeRound;
			int pos;
			// challengeCurve holds (key, percent) pairs sorted by key
			for (pos = 0; challengeCurve[pos] < level; pos += 2) {
				;
			}
			int percent;
			// If level is at or below the first key there is no lower neighbour, so the first
			// percent is used as is.
			if (pos <= 0) {
				percent = challengeCurve[1];
			} else {
				short lowKey = challengeCurve[pos - 2];
				short highKey = challengeCurve[pos];
				// The neighbouring percents are blended by level's distance into the key gap. For
				// keys 1 and 5 with percents 20 and 60, level 3 passes (20, 60, 2, 4).
				percent = interpolate(
					challengeCurve[pos - 1],
					challengeCurve[pos + 1],
					level - lowKey,
					highKey - lowKey
				);
			}
			for (int v = 0; v < 19; v++) {
				// Each of the 19 values is taken between a low bound at v + 3 and a high bound 19
				// entries later, with weight out of 100.
				profiles[1].stats[v] = interpolate(
					statRanges[v + 3],
					statRanges[v + 3 + 19],
					percent,
					100
				);
			}

		}
		// The specs are only needed while this method runs, so they are released here.
		if (firstPass) {
			for (int spec = 0; spec < 10; spec++) {
				if (opponentTemplates[spec].name != null) {
					opponentTemplates[spec].name = null;
				}
				opponentTemplates[spec].stats = null;
				opponentTemplates[spec] = null;
			}

			opponentTemplates = null;
			firstPass   = false;
		}
		// Scores for the mode are loaded before the mode-specific setup below runs.
		loadScores(eventList[eventIndex]);
		resetProjection();
		hudRaceTime = 0;
		messageState  = 0;
		messageStartTime = -1;
		messageText = "";
		messageSubText  = "";
		messageType = 0;
		headerShown    = false;
		headerChangeTime  = 0;
		hintIndex   = 0;
		hintTime = 0;
		clearPointer();
		switch (eventList[eventIndex]) {
		case 0: // '\0'
		case 3: // '\003'
			initRace();
			break;

		case 1: // '\001'
			initGame();
			break;

		case 2: // '\002'
			corners = new int[8];
			loadImages(5);
			// -1 in trackResults means no result yet for that competitor.
			trackResults = new int[competitorCount];
			checkpointCapacity = 0;
			checkpointCount = -1;
			trackAiProfiles = new Point[computerCount];
			for (int n = 0; n < computerCount; n++) {
				trackAiProfiles[n] = new Point();
			}
			initAiProfiles();
			initRenderQueue();
			bodySprites = new Player[competitorCount];
			shadowSprites = new Player[competitorCount];
			bodyStates = new Actor[competitorCount];
			trackQuads = new Buffer[competitorCount];
			for (int n = 0; n < competitorCount; n++) {
				bodyStates[n] = new Actor();
				trackQuads[n] = new Buffer();
				trackQuads[n].quad = new int[12];
				bodySprites[n] = new Player();
				bodySprites[n].active = false;
				shadowSprites[n] = new Player();
				shadowSprites[n].active = false;
			}

			for (int n = 0; n < competitorCount; n++) {
				trackResults[n] = -1;
			}

			// The track is built before the tile map, and both come before the race is reset and
			// simulated.
			buildTrack();
			buildTileMap(16384);
			resetTrackRace();
			simulateRace();
			// The projection is reset again after simulateRace so the chase camera starts from a
			// cleared view.
			resetProjection();
			flyoverRow = 0x28;
			flyoverDirection = -1;
			updateChaseCamera(true);
			break;

		case 4: // '\004'
			initEvent4();
			break;

		default:
			break;
		}
		// Old saved slots are removed before the non-player slots, playerCount up to
		// competitorCount - 1, are written again.
		if (freshStart) {
			deleteSavedSlots();
			for (int slot = playerCount; slot < competitorCount; slot++) {
				saveCompetitorRecord(slot);
			}

		}
		// Global and active state are saved on every call, whatever the value of freshStart.
		saveGlobalState();
		saveActiveState();
		runTimeMs = 0;
	}

	/**
	 * Releases what initLevel loaded for the current mode. It must run while eventList[eventIndex]
	 * still names that mode.
	 */
	private static void clearTables() {
		int mode = eventList[eventIndex];
		blendWeights = null;
		slotIdsA = null;
		slotIdsB = null;
		switch (mode) {
		case 0: // '\0'
		case 3: // '\003'
			courseResumeAnim = null;
			courseStationEnterAnim  = null;
			courseStationTransitAnim = null;
			courseStationWorkAnim   = null;
			courseRunAnim   = null;
			courseBoostAnim  = null;
			courseFinishAnim   = null;
			courseLastStartAnim   = null;
			courseLastLoopAnim  = null;
			courseIdleAnim      = null;
			courseWinStartAnim     = null;
			courseWinLoopAnim  = null;
			courseGridAnim    = null;
			coursePlaceStartAnim    = null;
			coursePlaceLoopAnim = null;
			courseStationTickAnim     = null;
			break;

		case 1: // '\001'
			sprintRunAnim  = null;
			sprintSetAnim  = null;
			sprintStartAnim     = null;
			sprintStandAnim        = null;
			sprintGridAnim       = null;
			sprintRunAltAnim      = null;
			sprintLastPlaceAnim       = null;
			sprintWinAnim       = null;
			sprintSlowDownAnim       = null;
			sprintDiveAnim       = null;
			sprintResultAnim      = null;
			break;

		case 2: // '\002'
			trackIdleFrames   = null;
			trackTurnFrames   = null;
			trackCruiseFrames = null;
			trackLeftFrames  = null;
			trackRightFrames = null;
			trackStartFrames = null;
			trackGoFrames   = null;
			trackBoostFrames = null;
			trackCrashFrames = null;
			trackSpinFrames   = null;
			trackStopFrames  = null;
			trackJumpFrames  = null;
			trackFinishFrames = null;
			break;

		case 4: // '\004'
			slopeWalkAnim    = null;
			slopeBoostAnim   = null;
			slopeSlowAnim    = null;
			slopeCrashAnim   = null;
			slopeIdleAnim    = null;
			slopeHitAnim     = null;
			slopeWinAnim     = null;
			slopeLoseAnim    = null;
			slopeFallAnim    = null;
			slopeDefaultAnim = null;
			slopeSwerveAnim  = null;
			slopeWaveAnim    = null;
			slopeBumpAnim    = null;
			slopeFinalAnim   = null;
			break;

		default:
			break;
		}
		switch (eventList[eventIndex]) {
		case 0: // '\0'
		case 3: // '\003'
			unloadImages(1);
			unloadImages(6);
			freeRenderQueue();
			// Per-car references are dropped before the arrays that hold them are released.
			for (int n = 0; n < carTotal; n++) {
				racerMeters[n].levels = null;
				racers[n] = null;
				racerSprites[n]  = null;
			}
			racers = (Actor[])null;
			racerMeters = (Timer[])null;
			racerSprites  = (Player[])null;
			racerFinishTimes  = null;
			// Mode 3 also owns the station and shot data, so only that mode frees it.
			if (eventList[eventIndex] == 3) {
				unloadImages(2);
				stationTimes        = null;
				shotResults      = null;
				targetFlags = (boolean[])null;
			}
			break;

		case 1: // '\001'
			clearStrings(3);
			unloadImages(4);
			unloadImages(6);
			for (int n = 0; n < competitorCount; n++) {
				runners[n] = null;
				strides[n]      = null;
				runnerAnims[n] = null;
			}

			runners    = (Actor[])null;
			strides       = (Stride[])null;
			runnerAnims  = (Player[])null;
			sprintFinishTimes      = null;
			streakMsgTable        = null;
			freeRenderQueue();
			break;

		case 2: // '\002'
			corners   = null;
			unloadImages(5);
			for (int n = 0; n < competitorCount; n++) {
				bodyStates[n]         = null;
				trackQuads[n].quad = null;
				trackQuads[n]    = null;
				bodySprites[n]   = null;
				shadowSprites[n] = null;
			}

			bodySprites   = (Player[])null;
			shadowSprites = (Player[])null;
			bodyStates      = (Actor[])null;
			trackQuads         = (Buffer[])null;
			// The chained assignment nulls all four int arrays at once.
			trackLeftEdge       = (trackRightEdge = breakpoints = trackResults = null);
			freeRenderQueue();
			for (int n = 0; n < computerCount; n++) {
				trackAiProfiles[n] = null;
			}

			trackAiProfiles        = (Point[])null;
			checkpoints = null;
			cullCells       = null;
			sortHeap        = null;
			break;

		case 4: // '\004'
			unloadImages(3);
			unloadImages(5);
			// Only sprite table 3 belongs to mode 4; the other tables are kept.
			spriteTables[3] = null;
			freeRenderQueue();
			for (int n = 0; n < slotCount; n++) {
				actorSlots[n] = null;
				slotMeters[n].levels = null;
				slotGauges[n] = null;
				slotSprites[n]    = null;
			}

			slotSprites     = (Player[])null;
			slotMeters = (Timer[])null;
			playerScores  = null;
			actorSlots    = (Actor[])null;
			slotGauges = (Config[])null;
			break;

		default:
			break;
		}
	}


    /**
     * The event-specific exit work below runs only when the state actually changes. The common
     * tail runs on every call, so re-entering the same state still resets its counters and
     * rewrites the save.
     */
    private static void setState(int newState) {
        pointerShown = false;
        if (gameMode != newState) {
            switch (eventList[eventIndex]) {
                case 0:
                case 3:
                    {
                        if (gameMode == 2) {
                            gameMode = newState;
                            if (newState == 10) {
                                resetCars();
                            }
                        }
                        // The variant is rerolled, set with a one-in-three chance, only when
                        // leaving state 26 or entering state 1.
                        if (gameMode != 26 && newState != 1) {
                            break;
                        }
                        randomVariant = nextPositiveRandom() % 3 == 0;
                        break;
                    }
                case 1:
                    {
                        if (newState == 10) {
                            setCameraTarget(128, -256, 512, 0, 20);
                            smoothCamera();
                            sprintPhaseStart = eventClock;
                            break;
                        }
                        if (newState == 1) {
                            sprintCamTargetLead = 20480;
                            sprintCamLead = 20480;
                            sprintCamTargetHeight = 128;
                            sprintCamHeight = 128;
                            sprintCamTargetDepth = -256;
                            sprintCamDepth = -256;
                            sprintCamTargetPitch = 512;
                            sprintCamPitch = 512;
                            sprintPhaseStart = eventClock;
                            break;
                        }
                        if (newState == 11) {
                            sprintPhaseStart = eventClock;
                        }
                        break;
                    }
                case 2:
                    {
                        if (newState == 11) {
                            trackStageTimer = 0;
                        }
                        break;
                    }
                case 4:
                    {
                        if (gameMode == 2) {
                            pickNextRacer();
                        }
                        // Entering 10 or 3 restarts the cheer animation on every competitor
                        // sprite, and 10 also aims at the current swimmer.
                        if (newState == 10 || newState == 3) {
                            if (newState == 10) {
                                setOrigin(actorSlots[currentPlayer].x, actorSlots[currentPlayer].z);
                            }
                            for (int p = 0; p < competitorCount; p++) {
                                startAnimation(slotSprites[p], 3, slopeBoostAnim, 0, (byte) 1);
                            }
                        }
                        if (newState == 11 || newState == 2) {
                            setRaceState(0);
                        }
                        if (newState == 15) {
                            startAnimation(slotSprites[currentPlayer], 3, slopeFinalAnim, 1500, (byte) 0);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        gameMode = newState;
        stateTicks = 0;
        stateStartTime = tickCount;
        stateCounter = 0;
        // The state stored for resuming: a running attempt resumes at its start,
        // a finished one at the next player or at the results
        int savedState;
        if ((savedState = gameMode) == 11) {
            savedState = 10;
        }
        if (savedState == 13 || savedState == 12 || savedState == 15) {
            if (currentPlayer >= playerCount - 1) {
                savedState = 20;
            } else {
                savedState = 3;
            }
        }
        // Example: state 13 saves 3 when the current player is 0 or 1 of 3 humans, and saves 20
        // for player 2.
        options[32] = (byte) savedState;
        writeCurrentSlot();
        saveOptions();
        setActionMask(0, true);
        leaveDemoMode(false);
        switch (gameMode) {
            case 1:
            case 3:
                if (gameMode != 3) {
                    currentPlayer = 0;
                    humanPlayer = 0;
                    writeCurrentSlot();
                    saveOptions();
                } else {
                    switch (eventList[eventIndex]) {
                        case 0:
                        case 3:
                            resetCars();
                            break;
                        case 1:
                            resetRace();
                            break;
                        case 2:
                            resetTrackRace();
                            break;
                        case 4:
                            pickNextRacer();
                            break;
                        default:
                            break;
                    }
                }
                setSpeedScaleTarget(1024);
                // Bytes from 36 on hold one seen-flag per event type. While the flag is zero, the
                // intro state 2 is entered first and sets it, so the intro shows once per event
                // type. The nested setState runs the whole tail again, save write included.
                // eventClock is cleared on both sides of it.
                if (options[36 + eventList[eventIndex]] == 0) {
                    eventClock = 0;
                    switch (eventList[eventIndex]) {
                        case 0:
                        case 3:
                            resetCars();
                            break;
                        case 1:
                            resetRace();
                            break;
                        case 2:
                            resetTrackRace();
                            break;
                        case 4:
                            pickNextRacer();
                            break;
                        default:
                            break;
                    }
                    setState(2);
                    eventClock = 0;
                    return;
                }
                break;
            case 2:
                setTitleLabel(texts[64 + eventList[eventIndex]], true);
                options[36 + eventList[eventIndex]] = 1;
                setSpeedScaleTarget(0);
                setSpeedScale(0);
                introPhase = -1;
                phaseStartTime = 0;
                // phase is forced to -1 first so the guard below always passes and phase 0 gets a
                // fresh start time.
                if (introPhase != 0) {
                    introPhase = 0;
                    phaseStartTime = tickCount;
                }
                return;
            case 10:
                setSpeedScaleTarget(1024);
                if (messageTime > 0) {
                    clearMessage();
                }
                switch (eventList[eventIndex]) {
                    case 0:
                    case 3:
                        resetCars();
                        break;
                    case 1:
                        resetRace();
                        break;
                    case 2:
                        resetTrackRace();
                        break;
                    case 4:
                        pickNextRacer();
                        break;
                    default:
                        break;
                }
                if (playMode == 0 && eventList[1] == -1 || playMode == 2) {
                    showMessage(null, null, 1048577, false);
                    return;
                }
                break;
            case 11:
                hintIndex = -1;
                messageState = 0;
                return;
            case 12:
                saveCompetitorRecord(currentPlayer);
                return;
            case 13:
                return;
            case 15:
                return;
            case 20:
                sortRanking(false);
                showScoreTable(0);
                setActionMask(-5, true);
                return;
            case 21:
                sortRanking(false);
                showScoreTable(6);
                setActionMask(-5, true);
                return;
            case 22:
                for (int p = 0; p < competitorCount; p++) {
                    // Event points are added into the totals only here. State 26 zeroes the totals
                    // again.
                    totalPoints[p] += eventPoints[p];
                }
                // In playMode 2 the human's event points add to the running total. Finishing the
                // event at index 4 with nobody scoring strictly higher adds a 10000 bonus; ties do
                // not count as beaten.
                if (playMode == 2) {
                    challengeScore += eventPoints[humanPlayer];
                    bonusState = -1;
                    if (bonusState != 0) {
                        bonusState = 0;
                    }
                    int beaten = 0;
                    for (int p = 0; p < competitorCount; p++) {
                        if (eventPoints[p] > eventPoints[humanPlayer]) {
                            beaten = 1;
                            break;
                        }
                    }
                    if (beaten == 0 && eventIndex == 4) {
                        challengeScore += 10000;
                    }
                } else {
                    sortRanking(true);
                    showScoreTable(12);
                }
                setActionMask(-5, true);
                return;
            case 24:
                {
                    // The totals now hold the last event's points: a resumed verdict reads them.
                    saveGlobalState();
                    // Player 0 keeps the win unless someone beats it. In a single-event game this
                    // is judged on result, where lower is better; otherwise on total points. Ties
                    // do not take the win away.
                    int won = 1;
                    for (int p = 0; p < competitorCount; p++) {
                        if (eventList[1] == -1) {
                            saveIdleState();
                            if (results[p] < results[0]) {
                                won = 0;
                                break;
                            }
                        } else if (totalPoints[p] > totalPoints[0]) {
                            won = 0;
                            break;
                        }
                    }
                    showUnlockMessage = false;
                    showRecordMessage = false;
                    String message;
                    if (won != 0) {
                        int eventSlot = (sessionFlags & 4) != 0 ? 5 : eventList[eventIndex];
                        // The first-win flag sits at byte 15 + slot in one mode and 21 + slot
                        // otherwise. Slot 0 to 4 is the event type and 5 is used when bit 4 of
                        // sessionFlags is set. firstWin is read before the flag is written, so only
                        // the first win shows the unlock.
                        int unlockIndex = ((sessionFlags & 0x40) != 0 ? 15 : 21) + eventSlot;
                        int firstWin = options[unlockIndex] == 0 ? 1 : 0;
                        options[unlockIndex] = 1;
                        saveOptions();
                        if ((1 & firstWin) != 0) {
                            message = texts[207];
                            if ((sessionFlags & 4) != 0) {
                                if ((sessionFlags & 0x40) != 0) {
                                    options[13] = 1;
                                } else if ((sessionFlags & 0x80) != 0) {
                                    options[12] = 1;
                                }
                                saveOptions();
                                showUnlockMessage = true;
                                pendingUnlock = true;
                            }
                        } else {
                            currentPlayer = 0;
                            message = texts[207];
                        }
                    } else {
                        String template;
                        if ((sessionFlags & 4) != 0) {
                            template = texts[209];
                        } else {
                            template = texts[208];
                        }
                        message = replacePlaceholder(template, profiles[1].name, 1);
                    }
                    showMessage(32769, message, 8388608, Integer.MIN_VALUE, 50331648, -2080374784, 0, 0, 15);
                    setActionMask(-5, true);
                    return;
                }
            case 26:
                for (int p = 0; p < competitorCount; p++) {
                    totalPoints[p] = 0;
                }
                break;
            default:
                break;
        }
    }

    private static void enterClosingPhase() {
        // The guard keeps phaseStartTime from restarting when the closing phase is already
        // running.
        if (2 != introPhase) {
            introPhase = 2;
            phaseStartTime = tickCount;
        }
        setActionMask(0, true);
    }

    private static void advanceState() {
        switch (gameMode) {
            case 2:
                // Each call moves the intro on one phase. Phase 0 shows the event text for 3500,
                // phase 1 closes it, and phase 2 moves to state 10.
                if (introPhase == 1) {
                    if (messageTime > 0) {
                        clearMessage();
                    }
                    enterClosingPhase();
                    return;
                }
                if (introPhase == 2) {
                    messageTime = 0;
                    setSpeedScaleTarget(1024);
                    messageOffset = 0;
                    queueCommandWithMode(4, 10, 0);
                    return;
                }
                if (introPhase == 0) {
                    if (1 != introPhase) {
                        introPhase = 1;
                        phaseStartTime = tickCount;
                    }
                    int eventType = eventList[eventIndex];
                    messageTime = 3500;
                    messageId = eventType;
                    showMessage(32770, texts[96 + messageId], 0, 0, 67108864, -2080374784, 0, 0, 15);
                    return;
                }
                return;
            case 10:
                setState(11);
                return;
            case 13:
                {
                    int eventType = eventList[eventIndex];
                    int result = results[currentPlayer];
                    // High scores are compared as negated results so that a lower result ranks
                    // higher. A score takes the first slot it strictly beats, so a tie never
                    // displaces an entry, and rank -1 means it misses all 10 slots.
                    int score = -result;
                    if (scoreLevel != eventType || scoreTable == null) {
                        loadScores(eventType);
                    }
                    int slot = 0;
                    int rank;
                    while (true) {
                        if (slot >= 10) {
                            rank = -1;
                            break;
                        }
                        if (score > scoreTable[slot]) {
                            rank = slot;
                            break;
                        }
                        slot++;
                    }
                    int isRecord = rank == 0 ? 1 : 0;
                    int scoreEventType = eventList[eventIndex];
                    String name = profiles[currentPlayer].name;
                    byte country = profiles[currentPlayer].countryId;
                    byte avatar = profiles[currentPlayer].avatarId;
                    int playerResult = results[currentPlayer];
                    // The packed value sets bit 20, puts the country id from bit 10 up and the
                    // avatar id in bits 0 to 9.
                    insertScore(scoreEventType, name, -playerResult, 0x100000 | country << 10 | avatar, 0, null);
                    // Only a new top score goes through state 15. Otherwise control falls to the
                    // player hand-off after the switch.
                    if (isRecord != 0) {
                        queueCommandWithMode(4, 15, 0);
                        return;
                    }
                    break;
                }
            case 15:
                break;
            case 20:
                if (eventList[1] == -1 && playMode == 0) {
                    queueCommandWithMode(4, 24, 1);
                    return;
                }
                queueCommandWithMode(4, 21, 1);
                return;
            case 21:
                queueCommandWithMode(4, 22, 2);
                return;
            case 22:
                {
                    int continueGame = 1;
                    if (playMode == 2) {
                        // In playMode 2 the run ends as soon as any competitor outscores the human
                        // in this event, and the running total goes to board 6.
                        for (int p = 0; p < competitorCount; p++) {
                            if (eventPoints[p] > eventPoints[humanPlayer]) {
                                insertScore(6, profiles[humanPlayer].name, challengeScore, 0x100000 | profiles[humanPlayer].countryId << 10 | profiles[humanPlayer].avatarId, 0, null);
                                continueGame = 0;
                                saveIdleState();
                                queueCommand(6);
                                break;
                            }
                        }
                    }
                    if (continueGame != 0) {
                        // A -1 entry ends the list early.
                        if (eventIndex == 4 || eventList[eventIndex + 1] == -1) {
                            if (playMode == 2) {
                                // playMode 2 builds fresh rounds until 32 have been played. After
                                // that the total is submitted and the run ends.
                                if (challengeRound < 32) {
                                    clearTables();
                                    eventList = null;
                                    eventList = buildEventList(0, true, false);
                                    eventIndex = 0;
                                    challengeRound++;
                                    queueCommandWithMode(4, 1, 0);
                                    initLevel(true);
                                    return;
                                }
                                insertScore(6, profiles[humanPlayer].name, challengeScore, 0x100000 | profiles[humanPlayer].countryId << 10 | profiles[humanPlayer].avatarId, 0, null);
                                saveIdleState();
                                queueCommand(6);
                                return;
                            }
                            if (playMode == 1) {
                                if (eventList[1] == -1) {
                                    queueCommandWithMode(4, 26, 1);
                                    return;
                                }
                                if (eventIndex == 4) {
                                    // Series totals are submitted only after the event at index 4,
                                    // one entry per human player.
                                    for (int p = 0; p < playerCount; p++) {
                                        insertScore(5, profiles[p].name, totalPoints[p], 0x100000 | profiles[p].countryId << 10 | profiles[p].avatarId, 0, null);
                                    }
                                }
                                saveIdleState();
                                queueCommand(6);
                                return;
                            }
                            queueCommandWithMode(4, 24, 1);
                            return;
                        }
                        queueCommand(8);
                    }
                    return;
                }
            case 24:
                if (showRecordMessage) {
                    setTitleLabel(texts[86], true);
                    showRecordMessage = false;
                    stateStartTime = tickCount;
                    showMessage(32769, texts[85], 8388608, Integer.MIN_VALUE, 50331648, -2080374784, 0, 0, 15);
                    setActionMask(-5, true);
                    return;
                }
                if (showUnlockMessage) {
                    showUnlockMessage = false;
                    stateStartTime = tickCount;
                    showMessage(32769, new StringBuffer().append("").append((sessionFlags & 0x40) != 0 ? texts[210] : texts[211]).toString(),
                            8388608, Integer.MIN_VALUE, 50331648, -2080374784, 0, 0, 15);
                    setActionMask(-5, true);
                    return;
                }
                if ((sessionFlags & 4) == 0) {
                    int beaten = 0;
                    for (int p = 0; p < competitorCount; p++) {
                        if (eventPoints[p] > eventPoints[humanPlayer]) {
                            beaten = 1;
                            break;
                        }
                    }
                    if (beaten != 0) {
                        queueCommandWithMode(4, 26, 1);
                        return;
                    }
                } else {
                    saveIdleState();
                }
                queueCommand(6);
                return;
            case 26:
                return;
            default:
                return;
        }
        // Reached after states 13 and 15. Each remaining human gets a turn through menu 7, and the
        // last one leads to the results in state 20.
        if (currentPlayer < playerCount - 1) {
            queueCommand(7);
            return;
        }
        queueCommandWithMode(4, 20, 0);
    }

    private static void handleKeyRelease(int keys) {
        switch (gameMode) {
            case 11:
                {
                    int player = currentPlayer;
                    // Released keys are OR-ed into the player's clear flags: left 2, up 8, right
                    // 0x20, down 0x80, fire 0x100.
                    boolean releasedLeft = isKeyInGroup(keys, 131076);
                    boolean releasedRight = isKeyInGroup(keys, 131078);
                    boolean releasedUp = isKeyInGroup(keys, 131072);
                    boolean releasedDown = isKeyInGroup(keys, 131074);
                    boolean releasedFire = isKeyInGroup(keys, 131084);
                    if (releasedLeft) {
                        keyClearFlags[player] |= 2;
                    }
                    if (releasedRight) {
                        keyClearFlags[player] |= 0x20;
                    }
                    if (releasedUp) {
                        keyClearFlags[player] |= 8;
                    }
                    if (releasedDown) {
                        keyClearFlags[player] |= 0x80;
                    }
                    if (releasedFire) {
                        keyClearFlags[player] |= 0x100;
                    }
                    switch (eventList[eventIndex]) {
                        case 0:
                        case 3:
                            return;
                        case 2:
                            {
                                if (trackStage == 4) {
                                    int side = -1;
                                    if (isKeyInGroup(keys, 131076)) {
                                        side = 5;
                                    }
                                    // When both sides are active the later check wins, so only bit
                                    // 4 is cleared.
                                    if (isKeyInGroup(keys, 131078)) {
                                        side = 6;
                                    }
                                    int thrower = currentPlayer;
                                    if (side == 5) {
                                        bodyStates[thrower].state &= ~2;
                                        return;
                                    }
                                    if (side == 6) {
                                        bodyStates[thrower].state &= ~4;
                                    }
                                }
                                return;
                            }
                        default:
                            return;
                    }
                }
            default:
                break;
        }
    }

    private static void setResult(int player, int value, String text) {
        results[player] = value;
        resultTexts[player] = text;
        int eventType = eventList[eventIndex];
        int par = parValues[eventType];
        int slope = 0;
        switch (eventType) {
            case 0:
                slope = -8;
                break;
            case 1:
                slope = -10;
                break;
            case 2:
                slope = -7;
                break;
            case 3:
                slope = -5;
                break;
            case 4:
                slope = -8;
                break;
            default:
                break;
        }
        // 10000 points at the par value; linear below it, falling off hyperbolically above it
        int score;
        // Both branches fall by slope/16 per unit at par, so the curve joins smoothly there.
        // Example with slope -8 and par 1000: zeroPoint is -19000, a result of 840 gives 10000 +
        // 80 = 10080, and 2000 gives 200000000 / 21000 = 9523. The largest product, 10000 * 32000
        // for slope -5, still fits in an int.
        if (value > par) {
            int zeroPoint = (slope * par + 160000) / slope;
            score = 10000 * (par - zeroPoint) / (value - zeroPoint);
        } else {
            score = (slope * (value - par) >> 4) + 10000;
        }
        eventPoints[player] = score;
    }

    private static void sortRanking(boolean byTotal) {
        for (int index = 0; index < competitorCount; index++) {
            ranking[index] = index;
        }
        // Insertion sort, ascending by result or descending by total points
        for (int index = 1; index < competitorCount; index++) {
            int pos = 0;
            while (pos < index) {
                // Comparing with >= steps past equal values, so ties keep their original order.
                // ranking is reset to 0..n-1 on every call.
                int valueA = results[ranking[index]];
                int valueB = results[ranking[pos]];
                if (byTotal) {
                    valueA = -totalPoints[ranking[index]];
                    valueB = -totalPoints[ranking[pos]];
                }
                if (valueA >= valueB) {
                    pos++;
                    continue;
                }
                int moved = ranking[index];
                for (int shift = index; shift > pos; shift--) {
                    ranking[shift] = ranking[shift - 1];
                }
                ranking[pos] = moved;
                break;
            }
        }
    }

    private static void showScoreTable(int textOffset) {
        StringBuffer buffer = new StringBuffer();
        for (int p = 0; p < competitorCount; p++) {
            // Each line is the control character 0x19 followed by the number p + 10 + textOffset.
            // For example, with offset 6 the lines carry 16, 17 and so on.
            buffer.append('\u0019');
            buffer.append(p + 10 + textOffset);
            buffer.append(":\n");
        }
        buffer.append("\n");
        showMessage(32770, buffer.toString(), 2097152, 28, 62914560, 121, 0, 0, 12);
    }

    private static void clearMessage() {
        messageTime = 0;
        setSpeedScaleTarget(1024);
        messageOffset = 0;
    }

    private static void drawBackgroundTiles(int level) {
        // Nothing is drawn below level 512. Otherwise 16-pixel tiles in 8 columns and 10 rows
        // cover 128 by 160 pixels.
        if (level < 512) {
            return;
        }
        for (int y = 0; y < VIEWPORT_HEIGHT; y += 16) {
            for (int x = 0; x < VIEWPORT_WIDTH; x += 16) {
                drawImage(252, x, y, 20, 0);
            }
        }
    }

    private static void leaveDemoMode(boolean immediate) {
        if (demoMode) {
            demoMode = false;
        }
    }


    /**
     * Draws one frame in order: world view, brightness and fade, gameMode text, status bar, menu
     * layer, then menu rows. Later calls paint over earlier ones, so this order sets what ends up
     * on top.
     */
    private static void renderScene() {
        switch (eventList[eventIndex]) {
            case 0:
            case 3:
                drawBoard();
                break;
            case 1:
                drawRace();
                break;
            case 2:
                drawScene();
                break;
            case 4:
                {
                    int viewer = currentPlayer;
                    if (gameMode == 1) {
                        projCameraX = 0;
                        projCameraZ = 0;
                        projCameraY = groundHeight(projCameraZ);
                    } else {
                        if (viewer != currentPlayer && viewer != -1) {
                            projCameraX = actorSlots[viewer].x;
                            projCameraZ = actorSlots[viewer].z;
                        } else {
                            projCameraX = camX;
                            projCameraZ = camZ;
                        }
                        // Camera height is weighted two thirds toward the viewer and one third
                        // toward the ground, so terrain 30 and y 60 give (30 + 120) / 3 = 50.
                        projCameraY = (groundHeight(projCameraZ) + 2 * actorSlots[viewer].y) / 3;
                    }
                    applyCamera();
                    drawBackground();
                    buildRenderList();
                    drawEvent4Queue();
                    drawHud();
                    break;
                }
            default:
                break;
        }
        switch (gameMode) {
            case 1:
            case 3:
            case 21:
            case 22:
            case 24:
            case 26:
                drawBackgroundTiles(1024);
                break;
            case 2:
                if (introPhase == 0) {
                    drawBackgroundTiles(1024);
                    break;
                }
                if (introPhase == 1) {
                    // introPhase 1 fades brightness from 1024 to 0 over 500 ticks after
                    // phaseStartTime, and introPhase 2 runs it back up.
                    drawBackgroundTiles(interpolate(1024, 0, tickCount - phaseStartTime, 500));
                    break;
                }
                if (introPhase == 2) {
                    drawBackgroundTiles(interpolate(0, 1024, tickCount - phaseStartTime, 500));
                }
                break;
            case 20:
                // Fades in over 500 ticks from stateStartTime; 250 ticks give 512.
                drawBackgroundTiles((tickCount - stateStartTime << 10) / 500);
                break;
            default:
                break;
        }
        // The title label is skipped only for gameMode 2 with introPhase 0.
        if (gameMode != 2 || introPhase != 0) {
            drawTitleLabel();
        }
        graphics.setColor(0);
        switch (gameMode) {
            case 1:
            case 3:
                {
                    setTitleLabel(texts[64 + eventList[eventIndex]], true);
                    int lowerY = 74 + fontHeight(32770) * 5 / 4 + 1;
                    int menuY = 101 - fontHeight(32769);
                    // When the menu rows would start above the line under the player label, the
                    // time line is left out. With both fonts 12 pixels high, lowerY is 90 and
                    // menuY is 89.
                    if (menuY < lowerY) {
                        if (playerCount > 1) {
                            // Anchor 33 is Graphics.BOTTOM | HCENTER, 17 is TOP | HCENTER, 20 is
                            // TOP | LEFT and 36 is BOTTOM | LEFT.
                            drawString(32770, texts[70], 64, 41, 33);
                            drawPlayerBanner(currentPlayer, 64, 41 + fontHeight(32770) * 5 / 4);
                        }
                    } else {
                        drawString(32770, texts[69], 64, 41, 33);
                        // The first call passes true and only its returned width is used. The
                        // second call is placed half that width right of x 64.
                        int width = drawTextRight(formatTime(-scoreTable[0]), 0, 0, true);
                        drawTextRight(formatTime(-scoreTable[0]), 64 + (width >> 1), 41 + (fontHeight(0) >> 1), false);
                        if (playerCount > 1) {
                            drawString(32770, texts[70], 64, 73, 33);
                            drawPlayerBanner(currentPlayer, 64, 74 + fontHeight(32770) * 5 / 4);
                        }
                    }
                    drawSoftKeys(4, 87);
                    break;
                }
            case 2:
                {
                    if (introPhase == 1) {
                        setTitleLabel(texts[213], true);
                    } else {
                        setTitleLabel("", true);
                    }
                    titleBlinking = true;
                    if (messageTime > 0) {
                        drawMessageWindow(1024, boxX, boxY, boxWidth, boxHeight);
                        drawScrollArrows(scrollLine > 0 || scrollPosition > 0, scrollLine < scrollLineCount - 1);
                    }
                    int kind = introPhase;
                    if (kind == 0 || kind == 2) {
                        String text = kind == 0 ? texts[213] : texts[216];
                        int width = textWidth(40962, text);
                        drawString(40962, text, slideInX(tickCount - phaseStartTime - 200, 1500, width), 74, 33);
                    }
                    if (kind == 0) {
                        int mode = eventList[eventIndex];
                        int y = 74 - fontHeight(40962);
                        drawString(40962, texts[mode + 64], 64, y, 33);
                    }
                    if (messageTime > 0) {
                        drawSoftKeys(25, 87);
                        break;
                    }
                    drawSoftKeys(-1, 87);
                    break;
                }
            case 10:
                if ((playMode != 0 || eventList[1] != -1) && playMode != 2) {
                    drawPlayerBanner(currentPlayer, 64, 37);
                }
                if (blinkOn && !isMessageActive()) {
                    drawString(32770, texts[199], 64, 56, 33);
                    drawPointer(64, 64, false);
                }
                drawSoftKeys(88, 87);
                break;
            case 13:
                {
                    setTitleLabel(texts[64 + eventList[eventIndex]], true);
                    int width = textWidth(32770, texts[200]);
                    drawBanner(56, 64 - (width >> 1) - (width >> 2), width + (width >> 1), true);
                    drawString(32770, texts[200], 64, 56, 33);
                    drawSoftKeys(89, 87);
                    break;
                }
            case 15:
                {
                    drawString(32770, texts[201], 64, 28, 17);
                    int y = 28 + fontHeight(32770);
                    int width = drawTextRight(formatTime(-scoreTable[0]), 0, 0, true);
                    drawTextRight(formatTime(-scoreTable[0]), 64 + (width >> 1), y + (fontHeight(0) >> 1), false);
                    drawSoftKeys(89, 87);
                    break;
                }
            case 20:
                setTitleLabel(texts[202], true);
                // scrollPosition keeps 10 fractional bits and the list gets whole rows, so 3072
                // passes 3.
                drawList(boxFont, textX, textY, scrollPosition >> 10);
                drawSoftKeys(89, 87);
                break;
            case 21:
                setTitleLabel(texts[203], true);
                drawList(boxFont, textX, textY, scrollPosition >> 10);
                drawSoftKeys(89, 87);
                break;
            case 22:
                if (playMode == 2) {
                    int beaten = 0;
                    for (int i = 0; i < competitorCount; i++) {
                        // Any competitor with more eventPoints than humanPlayer selects texts[31];
                        // otherwise texts[30] is used.
                        if (eventPoints[i] > eventPoints[humanPlayer]) {
                            beaten = 1;
                            break;
                        }
                    }
                    setTitleLabel(beaten != 0 ? texts[31] : texts[30], true);
                } else {
                    // With no next event, texts[205] is shown.
                    setTitleLabel(eventIndex != 4 && eventList[eventIndex + 1] != -1 ? texts[204] : texts[205], true);
                }
                if (playMode != 2) {
                    drawList(boxFont, textX, textY, scrollPosition >> 10);
                } else {
                    drawLevelSummary();
                }
                drawSoftKeys(89, 87);
                break;
            case 24:
                setTitleLabel(texts[202], true);
                drawMessageWindow(1024, boxX, boxY, boxWidth, boxHeight);
                drawList(boxFont, textX, textY, scrollPosition >> 10);
                drawSoftKeys(89, 87);
                break;
            case 26:
                setTitleLabel(texts[64 + eventList[eventIndex]], true);
                drawSoftKeys(4, 87);
                break;
            default:
                break;
        }
        // Modes 11 and 12 draw the status bar with true and end with soft key -1 instead of their
        // own keys.
        if (gameMode != 11 && gameMode != 12) {
            setHeaderShown(false);
        } else {
            setHeaderShown(true);
        }
        drawHeader();
        switch (gameMode) {
            case 1:
            case 3:
                {
                    int rowHeight = fontHeight(0) + 2;
                    graphics.setColor(17798);
                    // Rows are font height plus 2 apart. The bar ends at the selected row's
                    // bottom-anchored text and is 2 pixels shorter than the row pitch.
                    graphics.fillRect(0, 101 - rowHeight + 2 + menuChoice * rowHeight, VIEWPORT_WIDTH, rowHeight - 2);
                    // The selected row is drawn in white (0xFFFFFF).
                    graphics.setColor(menuChoice == 0 ? 16777215 : 2457547);
                    drawString(0, texts[212], 42, 101, 36);
                    int y = rowHeight + 101;
                    graphics.setColor(menuChoice == 1 ? 16777215 : 2457547);
                    drawString(0, texts[213], 42, y, 36);
                    break;
                }
            case 26:
                {
                    int rowHeight = fontHeight(0) + 2;
                    graphics.setColor(17798);
                    graphics.fillRect(0, 74 - rowHeight + 2 + menuChoice * rowHeight, VIEWPORT_WIDTH, rowHeight - 2);
                    graphics.setColor(menuChoice == 0 ? 16777215 : 2457547);
                    drawString(0, texts[214], 42, 74, 36);
                    int y = rowHeight + 74;
                    graphics.setColor(menuChoice == 1 ? 16777215 : 2457547);
                    drawString(0, texts[213], 42, y, 36);
                    int y2 = y + rowHeight;
                    graphics.setColor(menuChoice == 2 ? 16777215 : 2457547);
                    drawString(0, texts[215], 42, y2, 36);
                    break;
                }
            default:
                break;
        }
        if (gameMode != 11 && gameMode != 12) {
            if (gameMode == 10 && isMessageActive()) {
                drawMessage();
            }
            return;
        }
        drawSoftKeys(-1, 87);
    }

    private static int resolveSlot(int i) {
        return resolveSlotIndex(i, true);
    }

    /**
     * Maps a participant index to a screen slot. amongPlayers true counts against playerCount,
     * false against competitorCount. Mode 2 always uses slot 2 and mode 15 always uses slot 0.
     */
    private static int resolveSlotIndex(int index, boolean amongPlayers) {
        int slot;
        if (gameMode == 2)
            slot = 2;
        else if (gameMode == 15)
            slot = 0;
        else {
            int count = amongPlayers ? playerCount : competitorCount;
            switch (count) {
                case 1:
                    slot = 2;
                    break;
                case 2:
                    if (playerCount == 2)
                        slot = 3 - (index << 1);
                    else
                        slot = 1 + (index << 1);
                    break;
                case 3:
                    // Three entries: index 0 gives 4 - 0 = 4, index 1 gives 4 - 2 = 2, and index 2
                    // gives 4 - 4 = 0.
                    slot = 4 - ((index > 0 ? 1 : 0) << index);
                    break;
                default:
                    // Indices at or past count give -1. Players are reversed: with count 4 and
                    // three players, indices 0, 1, 2 and 3 go to slots 2, 1, 0 and 3.
                    if (index >= count)
                        return -1;
                    if (index < playerCount)
                        slot = playerCount - 1 - index;
                    else
                        slot = index;
                    break;
            }
        }
        
        return slot;
    }

    private static void drawLevelSummary() {
        int beaten = 0;
        int finalStage = eventIndex == 4 ? 1 : 0;
        for (int i = 0; i < competitorCount; i++) {
            if (eventPoints[i] > eventPoints[humanPlayer]) {
                beaten = 1;
                break;
            }
        }
        String verdictText = beaten != 0 ? texts[230] : texts[231];
        String scoreLabel = beaten != 0 ? texts[232] : texts[229];
    
        String line = replacePlaceholder(texts[233], "" + challengeRound, 1);
        
        int width = textWidth(32770, line);
        int x = 64 - width / 2;
        int y = 29;
        drawBanner(y + fontHeight(32770), x, width, false);
        drawString(32770, line, x, y, 20);
        
        
        y += fontHeight(32770) + 3;
        y += 4;
        
        // On event index 4 with no higher eventPoints, texts[234] and a fixed "10000" replace
        // verdictText.
        if (finalStage != 0 && beaten == 0) {
            drawString(32770, texts[234], 64, y, 17);
            
            y = y + fontHeight(32770) + 1;
            drawString(32770, "10000", 64, y, 17);
            y = y + fontHeight(32770) + 2;
        } else {
            drawString(32770, verdictText, 64, y, 17);
            y = y + fontHeight(32770) + 1;
        }
        
        drawString(32770, scoreLabel, 64, y, 17);
        
        y = y + fontHeight(32770);
        line = "" + challengeScore;
        
        x = 64 + (drawTextRight(line, 0, 0, true) >> 1);
        drawTextRight(line, x, y + (fontHeight(0) >> 1), false);
    }

    private static boolean isResultsScreen() {
        return gameMode == 20 || gameMode == 21 || gameMode == 22 || gameMode == 24 || gameMode == 26;
    }

    private static void saveActiveState() {
        options[2] = 1;
        // Byte 33 encodes sessionFlags: 0 when bit 0x40 is set, even if 0x80 is too; 1 when only
        // 0x80 is set; 2 when neither is.
        options[33] = (sessionFlags & 0x40) != 0 ? (byte) 0 : (sessionFlags & 0x80) != 0 ? (byte) 1 : (byte) 2;
        options[34] = (byte) eventList[eventIndex];
        options[35] = (byte) challengeRound;
        saveOptions();
    }

    private static void saveIdleState() {
        // Byte 2 set to 0 marks no active state. All other bytes keep their values.
        options[2] = 0;
        saveOptions();
    }

    private static void writeCurrentSlot() {
        // The stored index is raised by one only in modes 12, 13 and 15 when currentPlayer is not
        // the last player; in demo mode humanPlayer is stored instead of currentPlayer.
        if (gameMode != 13 && gameMode != 12 && gameMode != 15 || currentPlayer >= playerCount - 1)
            options[31] = (byte) (demoMode ? humanPlayer : currentPlayer);
        else
            options[31] = (byte) ((demoMode ? humanPlayer : currentPlayer) + 1);
        
    }

    private static void saveCompetitorRecord(int index) {
        try {
            // Record "rcs<index>" holds a counter int, two ints, then a tail that depends on the
            // current mode. loadCompetitorRecord reads in the same order, so both must change together.
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(results[index]);
        
            // challengeScore and eventPoints are stored only for the current player in playMode 2.
            // Other records write zeros, so every record keeps the same length before the tail.
            if (index == currentPlayer && playMode == 2) {
                dataOut.writeInt(challengeScore);
                dataOut.writeInt(eventPoints[currentPlayer]);
            } else {
                dataOut.writeInt(0);
                dataOut.writeInt(0);
            }
        
            switch (eventList[eventIndex]) {
                case 0:
                case 3:
                    writeCourseResult(index);
                    break;
                case 1:
                    try {
                        dataOut.writeInt(sprintFinishTimes[index]);
                    } catch (Exception exception) {
                    }
                
                    break;
                case 2:
                    try {
                        dataOut.writeInt(trackResults[index]);
                    
                    } catch (Exception exception) {
                    }
                
                    break;
                case 4:
                    try {
                        dataOut.writeInt(playerScores[index]);
                    
                    } catch (Exception exception) {
                    }
                
                    break;
                default:

                     break;
            }
        
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            putCachedBytes("rcs" + index, data);
        } catch (Exception _ex) {
        }
    }

    private static void deleteSavedSlots() {
        // Six records, rcs0 to rcs5, are removed. Each removal has its own catch, so one failure
        // does not stop the rest.
        for (int i = 0; i < 6; i++) {
            try {
                removeCachedBytes("rcs" + i);
            } catch (Exception _ex) {
            }
        }
    }

    private static boolean loadCompetitorRecord(int index) {
        byte[] data = getCachedBytes("rcs" + index);
        if (data != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                boolean result = false;

                results[index] = dataIn.readInt();
                setResult(index, results[index], formatTime(results[index]));
                // Mirrors saveCompetitorRecord. For other records the two placeholder ints are read and
                // dropped to reach the mode tail.
                if (index == currentPlayer && playMode == 2) {
                    challengeScore = dataIn.readInt();
                    eventPoints[currentPlayer] = dataIn.readInt();
                } else {
                    dataIn.readInt();
                    dataIn.readInt();
                }
                switch (eventList[eventIndex]) {
                    case 0:
                    case 3:
                        result = readCourseResult(index);
                        break;
                    case 1:
                        result = readResultTime(index);
                        break;
                    case 2:
                        result = readTrackResult(index);
                        break;
                    case 4:
                        result = readScore(index);
                        break;
                    default:
                        break;
                }
                byteIn = null;
                dataIn = null;
                return result;
            } catch (Exception _ex) {
            }
        }
        return false;
    
    }

    private static void saveGlobalState() {
        try {
            // Record "evs" holds ints sessionFlags and playMode; bytes playerCount, computerCount
            // and competitorCount; one byte per eventList entry; two ints per results entry; then
            // byte eventIndex, int challengeScore, byte challengeRound and int randomSeed.
            // restoreGlobalState reads in exactly this order.
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(sessionFlags);
            dataOut.writeInt(playMode);
            // writeByte keeps only the low 8 bits and readByte sign-extends, so these values must
            // stay in -128..127. -1 entries in eventList survive the round trip.
            dataOut.writeByte(playerCount);
            dataOut.writeByte(computerCount);
            dataOut.writeByte(competitorCount);
            // The number of mode bytes and entity pairs follows the array lengths at save time.
            // Restore loops over the lengths at load time, so the two must match.
            for (int i = 0; i < eventList.length; i++)
                dataOut.writeByte(eventList[i]);
        
            for (int i = 0; i < results.length; i++) {
                dataOut.writeInt(totalPoints[i]);
                dataOut.writeInt(competitorSeeds[i]);
            }
        
            dataOut.writeByte(eventIndex);
            dataOut.writeInt(challengeScore);
            dataOut.writeByte(challengeRound);
            dataOut.writeInt(randomSeed);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            putCachedBytes("evs", data);
        } catch (Exception _ex) {
        }
    }

    private static boolean restoreGlobalFlags() {
        // Reads only the five header fields of "evs" and leaves the rest unread. The result is
        // false whether or not they were read.
        byte[] data = getCachedBytes("evs");
        if (data != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                sessionFlags = dataIn.readInt();
                playMode = dataIn.readInt();
                playerCount = dataIn.readByte();
                computerCount = dataIn.readByte();
                competitorCount = dataIn.readByte();
            } catch (Exception _ex) {
            }
        }
        return false;
    
    }

    private static boolean restoreGlobalState() {
        byte[] data = getCachedBytes("evs");
        if (data != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                sessionFlags = dataIn.readInt();
                playMode = dataIn.readInt();
                playerCount = dataIn.readByte();
                computerCount = dataIn.readByte();
                competitorCount = dataIn.readByte();
                // eventList gets five entries when absent.
                if (eventList == null)
                    eventList = new int[5];
            
                for (int i = 0; i < eventList.length; i++)
                    eventList[i] = dataIn.readByte();
            
                for (int i = 0; i < results.length; i++) {
                    totalPoints[i] = dataIn.readInt();
                    competitorSeeds[i] = dataIn.readInt();
                }
            
                eventIndex = dataIn.readByte();
                challengeScore = dataIn.readInt();
                challengeRound = dataIn.readByte();
                randomSeed = dataIn.readInt();
                byteIn = null;
                dataIn = null;
                // Only a complete read returns true.
                return true;
            } catch (Exception _ex) {
            }
        }
        return false;
    
    }

    // Maps a position onto the animation's frames according to its wrap mode.
    private static int wrapPosition(Player sprite, int position) {
        int length = sprite.frames.length;
        int loopStart = sprite.loopStart;
        switch (sprite.wrapMode) {
            case 0:
                if (loopStart != 0 && position >= length) {
                    position -= length;
                    // Past the end of a looped animation, the overshoot wraps into the loop span
                    // [loopStart, length). For length 100 and loopStart 20, position 130 becomes
                    // 30 % 80 + 20 = 50.
                    position = ((position >= 0) ? position % (length - loopStart) : (position % (length - loopStart) + (length - loopStart)) % (length - loopStart)) + loopStart;
                } else if (loopStart != 0 && position < 0) {
                    // A looped animation clamps negative positions to the first frame instead of
                    // wrapping.
                    return 0;
                }
                // Without a loop start the whole animation repeats. The added length keeps negative
                // positions in range, so -1 becomes 99 for length 100.
                if (loopStart == 0)
                    position = (position >= 0) ? (position % length) : ((position % length + length) % length);
            
                return position;
            case 1:
                if (position < 0)
                    return 0;
                if (position > length - 1)
                    return length - 1;
                return position;
            case 2:
                if (position < 0)
                    return 0;
                if (position >= length) {
                    position -= length;
                    // Past the end, the overshoot is taken modulo twice the loop span. For length
                    // 100 and loopStart 20, position 130 gives 30, which is under the span of 80
                    // and lands on 50.
                    position = ((position >= 0) ? (position % (length - loopStart << 1)) : (position % (length - loopStart << 1) + (length - loopStart << 1)) % (length - loopStart << 1));
                    if (position >= length - loopStart)
                        position = (length - loopStart << 1) - 1 - position;
                    position += loopStart;
                }
                return position;
            case 3:
                // Mode 3 reads backwards and clamps. Position 0 gives length - 1, and positions at
                // or beyond length give 0.
                if (length - position - 1 < 0)
                    return 0;
                if (length - position - 1 > length - 1)
                    return length - 1;
                return length - position - 1;
            // Mode 4 returns the position unchecked, so it can lie outside the frames.
            case 4:
                return position;
            // Mode 5 and unknown modes always give the first frame.
            case 5:
                return 0;
        }
        return 0;
    }

    private static boolean isFinished(Player sprite) {
        // Only the clamping modes 1 and 3 can finish; other modes never report finished.
        if (sprite.wrapMode != 1 && sprite.wrapMode != 3)
            return false;
        if (getPlaybackIndex(sprite) >= sprite.frames.length - 1)
            return true;
        return false;
    }

    private static int getPlaybackIndex(Player sprite) {
        // Sprite positions are 16.16 fixed point. The upper 16 bits pick the frame and the lower
        // 16 bits are the fraction toward the next one.
        return wrapPosition(sprite, sprite.position >> 16);
    }

    private static int indexAt(Player sprite, int position) {
        return wrapPosition(sprite, position >> 16);
    }

    private static int getCurrentIndex(Player sprite) {
        return wrapPosition(sprite, sprite.position >> 16);
    }

    private static void advanceAnimation(Player sprite) {
        // currentFrame is taken before the step, so it holds the index of the position this call
        // started from.
        sprite.currentFrame = wrapPosition(sprite, sprite.position >> 16);
        // The fade frames are dropped once more than fadeLength has passed since fadeStart.
        if (sprite.fadeFrames != null && eventClock - sprite.fadeStart > sprite.fadeLength)
            sprite.fadeFrames = null;
        sprite.position += sprite.step;
        if (sprite.wobbleAmplitude != 0) {
            sprite.position = sprite.position;
            // wobbleAmplitude is cleared once wobbleDuration has passed since wobbleStart.
            if (eventClock - sprite.wobbleStart >= sprite.wobbleDuration)
                sprite.wobbleAmplitude = 0;
        
        }
    }

    // While fade frames are set, blends them out against the sprite's own frames over fadeLength.
    private static void drawAnimation(Player sprite, int x, int y) {
        int position = sprite.position;
        int index = indexAt(sprite, position);
        int nextIndex = indexAt(sprite, position + 65536);
        int fraction = position & 0xffff;
        if (sprite.fadeFrames != null) {
            int elapsed = eventClock - sprite.fadeStart;
            if (elapsed < 0)
                elapsed = 0;
            // blend grows from 0 to 255 as elapsed goes from 0 to fadeLength. With duration
            // 100 and 50 frames elapsed it is 128; the result is then clamped to 0..255.
            int blend = (elapsed << 8) / sprite.fadeLength;
            if (blend < 0)
                blend = 0;
            else if (blend > 255)
                blend = 255;
        
            // Four (value, weight) pairs, with values in even slots and weights in odd ones. The
            // sprite's own two frames get blend times the interpolation weights and the fade
            // frames get 255 - blend, so the fade frames vanish as blend rises. With blend 128 and
            // fraction 16384, weights[1] = 24575 and weights[3] = 8192. A new array is made on each
            // call, while the plain path reuses spriteWeights.
            int[] weights = new int[8];
            weights[0] = sprite.frames[index];
            weights[2] = sprite.frames[nextIndex];
            weights[1] = blend * (65535 - fraction) >> 8;
            weights[3] = blend * fraction >> 8;
            weights[4] = sprite.fadeFrames[sprite.fadeIndex];
            weights[6] = sprite.fadeFrames[sprite.fadeNextIndex];
            weights[5] = (255 - blend) * (65535 - sprite.fadeFraction) >> 8;
            weights[7] = (255 - blend) * sprite.fadeFraction >> 8;
            drawSprite(sprite.sheetId, weights, 4, x, y, 1024, 0);
        } else {
            // Indices are clamped here because wrap mode 4 can return positions outside the
            // frames.
            if (index < 0)
                index = 0;
            else if (index > sprite.frames.length - 1)
                index = sprite.frames.length - 1;
        
            if (nextIndex < 0)
                nextIndex = 0;
            else if (nextIndex > sprite.frames.length - 1)
                nextIndex = sprite.frames.length - 1;

            // The nearer frame goes into the first pair. With fraction below half, index leads
            // with weight 65536 - fraction; otherwise nextIndex leads with weight fraction. The
            // weights always sum to 65536, so fraction 16384 gives 49152 and 16384.
            spriteWeights[0] = fraction < 32768 ? sprite.frames[index] : sprite.frames[nextIndex];
            spriteWeights[1] = fraction < 32768 ? 65536 - fraction : fraction;
            spriteWeights[2] = fraction < 32768 ? sprite.frames[nextIndex] : sprite.frames[index];
            spriteWeights[3] = fraction < 32768 ? fraction : 65536 - fraction;
            drawSprite(sprite.sheetId, spriteWeights, 2, x, y, 1024, 0);
        }
    }


    /** Starts an animation from its first frame. */
    private static void startAnimation(Player sprite, int sheetId, short[] frames, int duration, byte wrapMode) {
        sprite.active = true;
        sprite.sheetId = sheetId;
        sprite.loopStart = 0;
        sprite.frames = frames;
        // Step is a fixed-point rate derived from frame count over duration, e.g. 256 frames
        // over duration 64 gives 32 * (256 << 16) / 64 = 8,388,608. A duration of 0 or less gives
        // step 0 instead of dividing by zero.
        sprite.step = duration > 0 ? 32 * (sprite.frames.length << 16) / duration : 0;
        sprite.wobbleAmplitude = 0;
        sprite.wrapMode = wrapMode;
        sprite.position = 0;
        sprite.fadeFrames = null;
    }

    /** Sets the step so the animation plays over duration. */
    private static void setPlaybackLength(Player sprite, int duration) {
        sprite.step = duration > 0 ? 32 * (sprite.frames.length << 16) / duration : 0;
    }

    private static void switchAnimation(Player sprite, int sheetId, short[] frames, int duration, byte wrapMode, int fadeLength) {
        switchAnimation(sprite, sheetId, frames, duration, wrapMode, fadeLength, 0);
    }

    /** Replaces the frames of a running animation, keeping the old ones for a cross-fade when asked. */
    private static void switchAnimation(Player sprite, int sheetId, short[] frames, int duration, byte wrapMode, int fadeLength, int startPos) {
        // Only an animation already running on the same sheet is swapped in place. Any other
        // sheet restarts it from the first frame through startAnimation.
        if (sprite.active && sprite.sheetId == sheetId) {
            if (fadeLength > 0) {
                sprite.fadeFrames = sprite.frames;
                // Keeps the fractional low 16 bits of the old position so the faded-out frames
                // carry on from the same point between frames.
                sprite.fadeFraction = sprite.position & 0xffff;
                sprite.fadeIndex = getPlaybackIndex(sprite);
                // The old animation's next frame index, passed through wrapPosition.
                sprite.fadeNextIndex = wrapPosition(sprite, (sprite.position >> 16) + 1);
            } else {
                sprite.fadeFrames = null;
            }
            sprite.loopStart = 0;
            sprite.frames = frames;
            sprite.step = duration > 0 ? 32 * (sprite.frames.length << 16) / duration : 0;
            sprite.wrapMode = wrapMode;
            // A startPos of -1 keeps the current position, so the new frames continue where the
            // old ones were.
            if (startPos != -1) {
                sprite.position = startPos;
            }
            sprite.fadeStart = eventClock;
            // fadeStart keeps the eventClock of the switch and fadeLength how long the fade lasts.
            sprite.fadeLength = fadeLength;
            return;
        }
        startAnimation(sprite, sheetId, frames, duration, wrapMode);
    }

    /** Draws a framed window, scaled by scale/1024 around its centre, and the scene clipped inside it. */
    private static void drawMessageWindow(int scale, int x, int y, int width, int height) {
        // The frame is 2 pixels larger than the content on every side.
        int left = x - 2;
        int top = y - 2;
        int frameWidth = width + 4;
        int frameHeight = height + 4;
        if (scale != 1024) {
            int centerX = left + (frameWidth >> 1);
            int centerY = top + (frameHeight >> 1);
            int offsetX = left - centerX;
            int offsetY = top - centerY;
            // Offsets from the centre are scaled in 1/1024 units. For x=10, width=20 and scale
            // 512: left 8 and width 24 give centre 20, and the result is left 14, width 12.
            int scaledX = offsetX * scale >> 10;
            int scaledY = offsetY * scale >> 10;
            left = scaledX + centerX;
            top = scaledY + centerY;
            frameWidth = frameWidth * scale >> 10;
            frameHeight = frameHeight * scale >> 10;
        }
        // A width of 0 or less becomes 1, and left moves by the same amount. The same applies to
        // the height below.
        if (frameWidth < 2) {
            left -= 1 - frameWidth;
            frameWidth += 1 - frameWidth;
        }
        if (frameHeight < 2) {
            top -= 1 - frameHeight;
            frameHeight += 1 - frameHeight;
        }
        fillFramedRect(left, top, frameWidth, frameHeight - 1, 16777215, 2457547, 1);
        setClip(left, top, frameWidth, frameHeight);
        drawList(boxFont, textX, textY, scrollPosition >> 10);
        // Restores the full 128x149 clip so later drawing is not confined to the window.
        setClip(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
    }

    private static void drawPlayerBanner(int playerIndex, int x, int y) {
        int font = 40962;
        int width = stringWidth(font, profiles[playerIndex].name);
        int left = x - (width >> 1);
        // The background is wider than the name by width/8, starting width/16 to the left of the
        // text start.
        drawBanner(y, x - (width >> 1) - (width >> 4), width + (width >> 3), false);
        drawString(font, profiles[playerIndex].name, left + 4, y, 36);
    }

    /** Shows a centred message for the given duration; it blinks during the second half. */
    private static void drawBlinkingMessage(String text, int x, int y, int elapsed, int duration) {
        if (elapsed > duration) {
            return;
        }
        // Blinking starts at half the duration and shows for 50 of every 100 time units. With
        // duration 1000 the text is steady up to 500, then hidden from 500 to 549, shown from 550
        // to 599, and so on.
        if (elapsed > duration * 2 / 4 && (elapsed - duration * 2 / 4) % 100 < 50) {
            return;
        }
        drawString(32770, text, 64, 74 - fontHeight(32770) / 2, 17);
    }

    private static void drawMultilineText(int font, String text, int x, int y, int anchor) {
        int length = text.length();
        int lineHeight = fontHeight(font);
        int lineStart = 0;
        int line = 0;
        // The scan stops before the last character, so a trailing newline does not start a new
        // line and stays in the last segment.
        for (int pos = 0; pos < length - 1; pos++) {
            if (text.charAt(pos) == '\n') {
                // A newline at position 0 draws nothing but still moves later lines down one line
                // height.
                if (pos > 0) {
                    drawString(font, text.substring(lineStart, pos), x, y + lineHeight * line, 33);
                }
                lineStart = pos + 1;
                line++;
            }
        }
        // Text without a newline is drawn once at y.
        if (line == 0) {
            drawString(font, text, x, y, 33);
            return;
        }
        drawString(font, text.substring(lineStart, length), x, y + lineHeight * line, 33);
    }

    private static void resetActor(Actor actor) {
        actor.z = 0;
        actor.y = 0;
        actor.x = 0;
        actor.prevZ = 0;
        actor.prevX = 0;
        actor.velZ = 0;
        actor.velY = 0;
        actor.velX = 0;
        actor.dirZ = 0;
        actor.dirX = 0;
        actor.speed = 0;
        actor.precisePosition = 0L;
        actor.phaseTime = 0;
        actor.holdTime = 0;
        actor.layerBlend = 0;
        actor.animPosition = 0;
        actor.steer = 0;
        actor.lastSteer = -1;
        actor.dashStart = 0;
        actor.state = 0;
        actor.tickCount = 0;
        actor.stateTick = 0;
        actor.boost = 0;
        actor.screenDepth = 0;
        actor.targetSpeed = 0;
    }

    /** Sets the state kept in the low byte and remembers when it changed. */
    private static void setActorState(Actor actor, int state) {
        // A repeated state is ignored, so stateTick is not reset and getStateTime keeps counting.
        // The state must fit in 0..255; larger values would spill into the higher bits kept in
        // actor.state.
        if ((actor.state & 0xff) != state) {
            actor.state &= ~0xff;
            actor.state |= state;
            actor.stateTick = eventClock;
        }
    }

    private static int getStateTime(Actor actor) {
        return eventClock - actor.stateTick;
    }

    private static void refreshScreen(int screen) {
        if (screen == 6) {
            byte lastSlot;
            lastHumanSlot = lastSlot = options[6];
            for (int slot = 0; slot < 6; slot++) {
                // Slot entries up to lastSlot get 0 and later ones get 2.
                indexTable[551 + ((slot + 34 << 2) + 2)] = (short) (slot <= lastSlot ? 0 : 2);
                texts[slot + 240] = profiles[slot].name.toUpperCase();
            }
            // When the last slot is 5, options[41] is forced to 2.
            if (lastSlot == 5) {
                options[41] = 2;
                indexTable[681] = 1;
            } else {
                indexTable[681] = 0;
            }
            int current = currentScreen();
            // The screen is closed and reopened to rebuild it with the new values. The selection
            // is put back afterwards, with its band, so the cursor stays on the same item.
            int savedSelection = selectedIndex;
            popMenu();
            pushMenu(current);
            selectedIndex = savedSelection;
            updateCursor();
        }
    }

    /** Lists the event numbers 0..4, either all of them or only those whose bit is set in the mask. */
    private static int[] buildEventList(int mask, boolean all, boolean unused) {
        // Unused entries stay -1. Mask bits above 4 are ignored.
        int[] events = new int[5];
        for (int i = 0; i < 5; i++) {
            events[i] = all ? i : -1;
        }
        if (!all) {
            // Selected events are packed to the front in ascending order, e.g. mask 0b10110 gives
            // {1, 2, 4, -1, -1}. A mask of 0 leaves all entries at -1.
            int count = 0;
            for (int event = 0; event < 5; event++) {
                if ((mask & 1 << event) != 0) {
                    events[count++] = event;
                }
            }
        }
        return events;
    }

    private static void handleCommand(int command) {
        switch (command) {
            case 10:
                menuExitRequested = true;
                exitApp();
                return;
            case 15:
                {
                    resumeRequested = true;
                    restoreGlobalFlags();
                    queueCommand(5);
                    return;
                }
            case 16:
                playMode = 0;
                editedPlayerSlot = 0;
                playerCount = 1;
                options[2] = 0;
                pushMenu(9);
                return;
            case 17:
                editedPlayerSlot = -1;
                playMode = 1;
                options[2] = 0;
                pushMenu(10);
                // The name rows and the human count follow the stored player count (options[6]).
                refreshScreen(6);
                return;
            case 18:
                eventList = buildEventList(0, true, false);
                sessionFlags |= 2;
                sessionFlags |= 4;
                queueCommand(5);
                return;
            case 19:
                pushMenu(12);
                return;
            case 20:
                {
                    if (currentScreen() == 10) {
                        playerCount = 1 + lastHumanSlot;
                        // All slots after the last human slot get the same computer flag.
                        boolean computer = options[41] != 2;
                        for (int slot = playerCount; slot < 6; slot++) {
                            profiles[slot].computer = computer;
                        }
                        saveProfiles();
                        sessionFlags &= ~0x30;
                        sessionFlags |= computer ? 32 : 16;
                        // Bits 64 and 128 are cleared first so exactly one of them ends up set.
                        sessionFlags &= ~0xc0;
                        sessionFlags |= options[41] == 1 ? 128 : 64;
                        pushMenu(11);
                        return;
                    }
                    if (currentScreen() == 9) {
                        saveProfiles();
                        pushMenu(7);
                        return;
                    }
                    int mask = 0;
                    for (int event = 0; event < 5; event++) {
                        if (options[event + 7] != 0) {
                            mask |= 1 << event;
                        }
                    }
                    // With no event ticked the command does nothing and the menu stays open.
                    if (mask < 1) {
                        return;
                    }
                    eventList = buildEventList(mask, false, false);
                    sessionFlags |= 2;
                    sessionFlags |= 8;
                    queueCommand(5);
                    return;
                }
            case 47:
                options[3] = 0;
                pushMenu(8);
                return;
            case 48:
                options[3] = 1;
                pushMenu(8);
                return;
            case 49:
                playMode = 2;
                editedPlayerSlot = 0;
                playerCount = 1;
                computerCount = 1;
                challengeScore = 0;
                challengeRound = 1;
                eventList = buildEventList(0, true, false);
                sessionFlags |= 4;
                options[3] = 2;
                queueCommand(5);
                return;
            case 50:
                removeCachedBytes("evs");
                deleteSavedSlots();
                removeCachedBytes("plrs");
                options[2] = 0;
                createDefaultProfiles();
                // Clears entries 3..26 and 31..41. Entries 0..1 and 27..30 keep their values, and
                // entry 2 was already set to 0 above.
                for (int i = 0; i < 42; i++) {
                    if (i > 2 && (i < 27 || i > 30)) {
                        options[i] = 0;
                    }
                }
                saveOptions();
                pushMenu(24);
                return;
            case 51:
                {
                    prepareStage();
                    // Scores are reset only when event 3 is next.
                    if (eventList[eventIndex] == 3) {
                        for (int i = 0; i < stationTimes.length; i++) {
                            stationTimes[i] = 0;
                        }
                    }
                    switch (eventList[eventIndex]) {
                        case 0:
                        case 3:
                            simulateCourseRace();
                            break;
                        case 1:
                            simulateMatchups();
                            break;
                        case 2:
                            simulateRace();
                            break;
                        case 4:
                            simulateRemainingRacers();
                            break;
                        default:
                            break;
                    }
                    // The old records are cleared before one is saved per competitor.
                    deleteSavedSlots();
                    for (int i = 0; i < competitorCount; i++) {
                        saveCompetitorRecord(i);
                    }
                    saveGlobalState();
                    queueCommandWithMode(4, 10, 0);
                    runAction(9, 1);
                    return;
                }
            case 52:
                {
                    messageTime = 0;
                    setSpeedScaleTarget(1024);
                    messageOffset = 0;
                    queueCommandWithMode(4, 10, 0);
                    runAction(9, 1);
                    return;
                }
            case 53:
                pushMenu(25);
                return;
            case 54:
                {
                    StringBuffer buffer = new StringBuffer();
                    int separatorNeeded = 0;
                    for (int event = 0; event < 6; event++) {
                        if (hasOwnScore(event)) {
                            // "_" goes only between entries, never before the first.
                            if (separatorNeeded != 0) {
                                buffer.append("_");
                            }
                            buffer.append("s");
                            buffer.append(event);
                            buffer.append(getOwnScore(event));
                            separatorNeeded = 1;
                        }
                    }
                    String scoreList = buffer.toString();
                    String url;
                    if (scoreList != null) {
                        StringBuffer prefixBuffer = new StringBuffer().append("i");
                        if (deviceId == null) {
                            loadUserId();
                        }
                        // A missing stored id is generated once from the last 9 digits of the
                        // clock and the last 6 of tickCount, then saved so later requests reuse
                        // it.
                        if (deviceId == null) {
                            deviceId = new StringBuffer().append("").append((int) System.currentTimeMillis()).toString();
                            deviceId = deviceId.substring(deviceId.length() - 9 < 0 ? 0 : deviceId.length() - 9);
                            String timeText = new StringBuffer().append("").append(tickCount).toString();
                            deviceId = new StringBuffer().append("").append(deviceId)
                                    .append(timeText.substring(timeText.length() - 6 < 0 ? 0 : timeText.length() - 6)).toString();
                            if (deviceId.length() > 15) {
                                deviceId = deviceId.substring(0, 14);
                            }
                            saveUserId();
                        }
                        String prefix = prefixBuffer.append(deviceId).append("_o").append("3").append("_").toString();
                        // The checksum covers the prefix and the score list and is sent after
                        // "_z".
                        int check = hashString(new StringBuffer().append(prefix).append(scoreList).toString());
                        String request = new StringBuffer().append(prefix).append(scoreList).append("_z").append(check).toString();
                        url = new StringBuffer().append("http://portal.example/?request=")
                                .append(encodeText(request, 27)).toString();
                    } else {
                        url = null;
                    }
                    if (url != null) {
                        openUrl(url);
                    }
                    exitApp();
                    return;
                }
            case 55:
                {
                    openUrl("http://portal.example/?mb=1&cid=3");
                    exitApp();
                    return;
                }
            default:
                // Commands 34..39 map to player slots 0..5.
                if (command >= 34 && command <= 39) {
                    editedPlayerSlot = command - 34;
                    String name;
                    // An empty name is replaced by the default name, texts[71] with the player's number.
                    if ((name = readTextInput("", profiles[editedPlayerSlot].name, -1, 6)).equals("")) {
                        name = replacePlaceholder(texts[71], "" + (editedPlayerSlot + 1), 1);
                    }
                    profiles[editedPlayerSlot].name = name;
                    refreshScreen(6);
                    saveProfiles();
                    return;
                }
                // Commands 26..31 map to events 0..5.
                if (command >= 26 && command <= 31) {
                    int event = command - 26;
                    // options[3] decides whether the choice is stored in entry 4 or entry 5.
                    if (options[3] == 0) {
                        options[4] = (byte) event;
                    } else {
                        options[5] = (byte) event;
                    }
                    sessionFlags |= 1;
                    boolean allEvents = false;
                    // Event 5 means every event. Bit 5 of the mask is then ignored because
                    // buildEventList lists all five.
                    if (event == 5) {
                        allEvents = true;
                        sessionFlags |= 4;
                    } else {
                        sessionFlags |= 8;
                    }
                    eventList = buildEventList(1 << event, allEvents, false);
                    queueCommand(5);
                }
                return;
        }
    }

    private static void handleSoftKey(int key) {
        if (key == 2) {
            // At the bottom of the stack on screen 22, back leaves the menus: to mode 5 before a
            // game has started, otherwise to mode 9.
            if (currentScreen() == 22 && menuDepth == 0) {
                if (!gameStarted) {
                    runAction(5, 1);
                    return;
                }
                runAction(9, 1);
                return;
            }
            popMenu();
        }
    }

    private static void clearScreen() {
        menuDrawn = false;
        // Screen 14 gets its own background and no header bar.
        if (currentScreen() == 14) {
            graphics.setColor(12773621);
            graphics.fillRect(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
            drawTitleLabel();
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
        // An overlay covers the whole screen, so neither the header nor the soft keys are drawn.
        if (unlockShown) {
            return;
        }
        if (menuType == 0 && !waitingForKey) {
            graphics.setColor(17798);
            graphics.fillRect(0, selectionY, VIEWPORT_WIDTH, selectionY + fontHeight(0) - selectionY);
        }
        drawTitleLabel();
    }

    /** Draws a slanted label background whose text baseline sits near y. */
    private static void drawBanner(int y, int x, int width, boolean highlighted) {
        // The background reaches font height / 8 below y and is that much taller above. With font
        // height 16: baseline y+2, height 20, slant 6.
        int baseline = y + fontHeight(32769) / 8;
        int height = (fontHeight(32769) / 8 << 1) + fontHeight(32769);
        int slant = height / 3;
        int left = x - slant;
        int fullWidth = width + (slant << 1);
        graphics.setColor(highlighted ? 76911 : 16777215);
        graphics.fillRect(left, baseline - height, fullWidth, height);
        // The slanted ends stick out a further slant pixels past the box on each side.
        fillTriangle(left - slant, baseline - height, left, baseline - height, left, baseline);
        fillTriangle(left + fullWidth, baseline - height, left + fullWidth + slant, baseline, left + fullWidth, baseline);
        graphics.setColor(19085);
        graphics.fillRect(left - slant, baseline - height - 1, slant + fullWidth, 2);
        graphics.fillRect(left, baseline, slant + fullWidth, 2);
        graphics.drawLine(left - slant, baseline - height, left, baseline);
        graphics.drawLine(left - slant - 1, baseline - height, left - 1, baseline);
        graphics.drawLine(left + fullWidth, baseline - height, left + fullWidth + slant, baseline);
        graphics.drawLine(left + fullWidth + 1, baseline - height, left + fullWidth + slant + 1, baseline);
    }

    private static int currentScreen() {
        // Reports screen 0 while the stack is inactive.
        if (screenStackActive) {
            return menuStack[menuDepth];
        }
        return 0;
    }

    private static int fontForStyle(int style) {
        switch (style) {
            case 1:
                return 32769;
            case 2:
                return 32770;
            case 3:
                return 40962;
            case 4:
                return 32868;
            case 5:
                return 32771;
            case 6:
                return 40963;
            case 7:
                return 32869;
            case 8:
                return 32870;
            case 9:
                return 40961;
            default:
                return 32768;
        }
    }

    /** Returns the size of a menu item, width in the high half and height in the low half. */
    private static int itemSize(int item) {
        // Sizes are packed as width << 16 | height. For example 65537 is 1x1, 196609 is 3x1 and
        // 131077 is 2x5. Unknown items give 0.
        if (item >= 10 && item < 28) {
            return 0x780000 | fontHeight(32771) + 1;
        }
        if (item == 60) {
            return 65537;
        }
        if (item == 52) {
            return 196609;
        }
        if (item >= 100 && item < 110) {
            return stringWidth(40962, "10.") << 16 | fontHeight(40962);
        }
        if (item >= 200 && item < 210) {
            return stringWidth(40962, " ") << 16 | fontHeight(40962);
        }
        if (item >= 110 && item <= 115) {
            return 131077;
        }
        return 0;
    }

    private static int menuItemSize(int item, int style) {
        int font;
        // The 0x8000 bit is stripped before comparing. Styles 100 and 101 are sized as one line
        // plus a sixth.
        if ((font = fontForStyle(style) & ~0x8000) != 100 && font != 101) {
            if (font == 102) {
                font = 32769;
            }
            int selected = selectFont(font, false);
            return stringWidth(selected, " ") << 16 | fontHeight(selected);
        }
        int baseFont = font == 100 ? 32770 : 32769;
        return stringWidth(baseFont, " ") << 16 | fontHeight(0) + fontHeight(0) / 6;
    }

    private static int textWidth(int font, String text) {
        int style;
        // Styles 100 and 101 add padding of twice a third of the padded line height and are never
        // narrower than 64. With line height 12 that is (12 + 2) / 3 << 1 = 8.
        if ((style = font & ~0x8000) != 100 && style != 101) {
            if (style == 102) {
                style = 32769;
            }
            return stringWidth(selectFont(style, false), text);
        }
        int width;
        if ((width = stringWidth(selectFont(style == 100 ? 32770 : 32769, false), text)
                + ((fontHeight(0) + fontHeight(0) / 6) / 3 << 1)) < 64) {
            width = 64;
        }
        return width;
    }

    private static int selectFont(int font, boolean applyColor) {
        // Bit 0x2000 survives the mapping. Bits 0x8000 and 0x2000 are removed before the switch.
        int flagged = (font & 0x2000) != 0 ? 1 : 0;
        int result;
        // Font 2 maps to 1024 and fonts 1, 3 and 4 map to 0. Any other value passes through
        // unchanged.
        switch (result = font & ~0xa000) {
            case 1:
                result = 0;
                if (applyColor) {
                    graphics.setColor(19085);
                }
                break;
            case 2:
                result = 1024;
                if (applyColor) {
                    graphics.setColor(16449530);
                    outlineColor = 76911;
                }
                break;
            case 3:
                result = 0;
                if (applyColor) {
                    graphics.setColor(19085);
                }
                break;
            case 4:
                result = 0;
                if (applyColor) {
                    graphics.setColor(16449530);
                }
                break;
            default:
                break;
        }
        if (flagged != 0) {
            result |= 0x2000;
        }
        return result;
    }

    private static void drawTitleLabel() {
        if (!titleBarVisible) {
            return;
        }
        int offset;
        if (titleBarRaised) {
            offset = 24;
        } else {
            offset = -4;
        }
        // While blinking, labels are hidden whenever tickCount % 700 is 200 or less.
        if ((!waitingForKey || activeCommand != 53) && (!titleBlinking || tickCount % 700 > 200)) {
            int base = offset - 28 + 4;
            int elapsed = tickCount - titleChangeTime;
            int labelY = (3 * fontHeight(40962) >> 1) + base;
            String leftLabel = previousTitle;
            String rightLabel = currentTitle;
            // In game, the current label moves to the left and the right side shows texts[128], or
            // texts[183] for command 53.
            if (waitingForKey) {
                leftLabel = rightLabel;
                rightLabel = texts[128];
                if (waitingForKey && activeCommand == 53) {
                    rightLabel = texts[183];
                }
            }
            // The previous label is drawn only within 250 time units of a change.
            if (leftLabel != null && elapsed < 250) {
                drawString(40962, leftLabel, stringWidth(40962, leftLabel) + 128, labelY, 40);
            }
            if (rightLabel != null) {
                stringWidth(40962, rightLabel);
                drawString(40962, rightLabel, 124, labelY, 40);
            }
        }
    }

    private static void setTitleLabel(String label, boolean animate) {
        // A null on either side always counts as a change.
        if (currentTitle == null || label == null || !label.equals(currentTitle)) {
            titleBlinking = false;
            previousTitle = currentTitle;
            currentTitle = label;
            titleChangeTime = tickCount;
            if (!animate) {
                // Moving the change time 1000 back makes the 250 limit in drawTitleLabel already
                // exceeded, so the previous label is not shown.
                titleChangeTime -= 1000;
            }
        }
    }

    private static void setTitleBarRaised(boolean raised, boolean animate) {
        if (raised != titleBarRaised) {
            titleBarRaised = raised;
            titleBarChangeTime = tickCount;
            if (!animate) {
                // Puts the change 250 time units in the past so it counts as finished at once.
                titleBarChangeTime -= 250;
            }
        }
    }


    private static void drawCircuitList(int circuit) {
        selectedCircuit = circuit;
        int circuitIndex = circuit;
        // Scores are reloaded only when the circuit changes; otherwise the cached table is reused.
        if (scoreLevel != circuitIndex) {
            loadScores(circuitIndex);
        }
        StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append('\u0019');
        stringBuffer.append("60:\n");
        stringBuffer.append('\u0013');
        stringBuffer.append("3:");
        for (int row = 0; row < 10; row++) {
            // the first circuits list times, the others plain points
            String score = circuitIndex < 5 ? formatTime(-scoreTable[row]) : new StringBuffer().append("").append(scoreTable[row]).toString();
            stringBuffer.append('\u0018');
            stringBuffer.append('\u0015');
            stringBuffer.append('\u0019');
            stringBuffer.append("52:");
            stringBuffer.append(score);
            stringBuffer.append('\u0014');
            stringBuffer.append('\u0019');
            stringBuffer.append(new StringBuffer().append("").append(row + 100).append(":").toString());
            stringBuffer.append('\u001a');
            stringBuffer.append('\u0019');
            stringBuffer.append(new StringBuffer().append("").append(row + 200).append(":").toString());
            stringBuffer.append(scoreNames[row]);
            stringBuffer.append('\u0018');
            stringBuffer.append('\n');
        }
        stringBuffer.append('\u0016');
        stringBuffer.append('\u0019');
        stringBuffer.append("60:\n");
        String text = stringBuffer.toString();
        layoutText(0, 32770, text, 2, scoreListTop, 124, scoreListBottom - scoreListTop, 0, 0, 0, true, false);
        setActionMask(-1, true);
        // The clip starts at the list top set by the layout above.
        scoreListClipY = boxY;
    }

    private static void drawSelector() {
        int labelIndex = 77 + selectedCircuit;
        int titleHeight = fontHeight(40962);
        int lineHeight = fontHeight(0) + fontHeight(0) / 6;
        // The bar is centred vertically on the title line. lineHeight adds one sixth for spacing;
        // for example, a 12 px font gives 14.
        int barY = scoreHeaderY + (titleHeight - lineHeight >> 1);
        graphics.setColor(76911);
        graphics.fillRect(0, barY, VIEWPORT_WIDTH, lineHeight);
        drawString(40962, new StringBuffer().append("< ").append(texts[labelIndex]).append(" >").toString(), 64, scoreHeaderY, 17);
        setClip(0, scoreListClipY, VIEWPORT_WIDTH, boxHeight);
        graphics.setColor(8639723);
        // boxCommands holds 3 shorts per row, with y at offset 1 and height at offset 2. Only even
        // rows get the band. scrollPosition carries 10 fraction bits.
        for (int row = 0; row < boxCommandCount / 3; row++) {
            if ((row & 1) == 0) {
                graphics.fillRect(0, textY + boxCommands[row * 3 + 1] - (scrollPosition >> 10), VIEWPORT_WIDTH, boxCommands[row * 3 + 2]);
            }
        }
        drawList(boxFont, textX, textY, scrollPosition >> 10);
        setClip(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
        // The up arrow shows when the list is scrolled or past its first item. The down arrow
        // shows while items remain below.
        drawScrollArrows(scrollLine > 0 || scrollPosition > 0, scrollLine < scrollLineCount - 1);
    }

    private static boolean isMessageActive() {
        if (messageState > 0) {
            return true;
        }
        return false;
    }

    private static void clearPointer() {
        pointerShown = false;
    }

    private static void setHeaderShown(boolean shown) {
        if (shown != headerShown) {
            headerShown = shown;
            // The timestamp changes only on a real toggle, so repeated calls do not restart the
            // header animation.
            headerChangeTime = tickCount;
        }
    }

    private static void drawHeader() {
        boolean shown = headerShown;
        int elapsed = tickCount - headerChangeTime;
        // Once the header has been hidden for more than 500 ms, nothing below is drawn, including
        // the race time and any active message.
        if (!shown && elapsed > 500) {
            return;
        }
        int x = 4;
        int nameWidth = textWidth(40962, profiles[currentPlayer].name);
        // Names too wide for the area left of x = 86 are right-aligned against it. For example, a
        // width of 90 gives x = -4.
        if (nameWidth + 4 > 86) {
            x = 86 - nameWidth;
        }
        int offset;
        if (shown) {
            offset = 0;
        } else {
            // While hiding, the name is shifted left by its full extent, so its right edge lands
            // at x = 0.
            offset = -x - nameWidth;
        }
        drawString(40962, profiles[currentPlayer].name, x + offset, 8 - (fontHeight(32770) >> 1), 20);
        textWidth(0, texts[87]);
        textWidth(0, texts[87]);
        drawTextRight(formatTime(hudRaceTime), 124, 8, false);
        if (isMessageActive()) {
            drawMessage();
        }
    }

    /**
     * When measureOnly is set, this returns the text width and draws nothing; when drawing, it
     * returns 0. Either way it changes the outline and current colour.
     */
    private static int drawTextRight(String text, int x, int y, boolean measureOnly) {
        outlineColor = 76911;
        graphics.setColor(16449530);
        if (!measureOnly) {
            drawString(1024, text, x, y - (fontHeight(0) >> 1), 24);
            return 0;
        }
        return textWidth(0, text);
    }

    private static void drawStatusText(String text, String subText, int type) {
        // subText is not passed on, and force is false, so this never interrupts a running
        // message.
        showMessage(text, null, type, false);
    }

    private static void showMessage(String text, String subText, int type, boolean force) {
        // A new message replaces the current one only when none is active or when force is set.
        // Otherwise it is dropped, not queued.
        if (messageState == 0 || force) {
            messageState = 1;
            messageStartTime = tickCount;
            messageText = text;
            messageSubText = subText;
            messageType = type;
        }
    }

    private static void drawPointer(int x, int y, boolean hidden) {
        if (demoMode) {
            return;
        }
        if (!pointerShown) {
            // pointerShown is set even when hidden is true, so a hidden call still counts as
            // shown.
            pointerShown = true;
        }
        if (hidden) {
            return;
        }
        drawMarker(x, y, 16739599, 0);
    }

    private static void drawMarker(int x, int y, int color, int style) {
        graphics.setColor(color);
        // This draws a 17 px filled disc with a black outline, then a white ring one pixel inside
        // it.
        graphics.fillArc(x - 8, y - 8, 17, 17, 0, 360);
        graphics.setColor(0);
        graphics.drawArc(x - 8, y - 8, 17, 17, 0, 360);
        graphics.setColor(16711422);
        graphics.drawArc(x - 7, y - 7, 16, 16, 0, 360);
    }

    private static void drawMessage() {
        int elapsed = tickCount - messageStartTime;
        // Type 5 stays centred and ends after 1100 ms, without sliding.
        if (messageType == 5) {
            if (elapsed > 1100) {
                messageState = 0;
            }
            if (messageText != null) {
                drawMultilineText(32770, messageText, 64, 58, 33);
                return;
            }
        } else {
            // totalElapsed keeps the raw time, because elapsed is rewritten during the slide-out
            // phase below.
            int totalElapsed = tickCount - messageStartTime;
            if (elapsed > 2200) {
                messageState = 0;
                return;
            }
            // Non-5 messages have three phases: slide in over 0..250 ms (state 1), hold from 250
            // to 1950 ms (state 2), then slide out from 1950 to 2200 ms (state 3). The state only
            // advances while this method is called.
            if (elapsed >= 1950) {
                messageState = 3;
                // Slide-out runs the slide-in time backwards from 250 to 0. For example, at 2100
                // ms the time used is 100.
                if ((elapsed = 250 - (elapsed - 1950)) < 0) {
                    elapsed = 0;
                }
            } else if (elapsed > 250) {
                messageState = 2;
            }
            int leftX;
            int rightX;
            if (messageState == 2) {
                // Halving elapsed makes the hold drift reach its span of 975 exactly at 1950 ms,
                // where the slide-out begins.
                leftX = interpolate(62, 66, elapsed >> 1, 975);
                rightX = interpolate(66, 62, elapsed >> 1, 975);
            } else {
                leftX = interpolate(-100, 62, elapsed, 250);
                rightX = interpolate(228, 66, elapsed, 250);
            }
            if ((messageType & 0xffff) == 1) {
                // two positions packed as nibbles above the type
                int packed;
                // Example: messageType 0x210001 gives first = 1 and second = 2.
                int first = (packed = messageType >> 16) & 0xf;
                int second = packed >> 4 & 0xf;
                int lineHeight = fontHeight(0) + fontHeight(0) / 6;
                drawString(32770, texts[217], 64, 56 + (24 - lineHeight >> 1) - (fontHeight(32770) >> 1), 17);
                // In state 3 the two positions are swapped, so each text leaves on the side
                // opposite to where it entered.
                drawPlayerBanner(first, messageState > 2 ? rightX : leftX, 56);
                drawPlayerBanner(second, messageState > 2 ? leftX : rightX, 80);
                return;
            }
            if (messageType == 2) {
                drawBlinkingMessage(messageText, 64, 74, totalElapsed, 1500);
                return;
            }
            if (messageType == 3) {
                drawBlinkingMessage(messageText, 64, 74, totalElapsed, 900);
                return;
            }
            if (messageType == 4) {
                // Type 4 is shown steadily for 450 ms, then blinks with a 100 ms period (visible
                // in the second half of each period), and disappears after 900 ms.
                if (totalElapsed <= 900 && (totalElapsed <= 450 || (totalElapsed - 450) % 100 >= 50)) {
                    drawMultilineText(32770, messageText, 64, 58, 33);
                }
                return;
            }
            if (messageText != null) {
                drawString(32770, messageText, messageState > 2 ? rightX : leftX, 56, 33);
            }
            if (messageSubText != null) {
                drawString(32770, messageSubText, messageState > 2 ? leftX : rightX, 56, 17);
            }
        }
    }

    private static void showHint(int index, int unusedArg) {
        if (index != hintIndex) {
            hintIndex = index;
            hintTime = tickCount;
        }
        int current;
        // -1 means no hint. Hint labels start at index 218.
        if ((current = hintIndex) != -1) {
            drawString(32770, texts[current + 218], 64, 73, 33);
        }
    }

    private static void initRenderQueue() {
        renderQueue = new int[360];
        renderItemData = new int[1080];
        clearRenderQueue();
    }

    private static void queueImage(int kind, int x, int y, int flags, int depth) {
        int width = getImageWidth(251);
        int height = getImageHeight(251);
        int left = x - (width >> 1);
        int top = y - height;
        // Only items overlapping the 128x149 screen are queued; anything fully off screen is
        // dropped silently.
        if (left + width >= 0 && top + height >= 0 && left < VIEWPORT_WIDTH && top < VIEWPORT_HEIGHT) {
            // renderItemData has 3 ints per item, so at most 360 items fit.
            int item = renderItemCount;
            renderItemCount++;
            // Word 0 packs the image id from bit 8 up and an anchor in the low byte. The first
            // pair keeps the low byte while setting the id, then the second pair replaces the low
            // byte with 0x21, which is Graphics.HCENTER | BOTTOM and matches the centred,
            // bottom-up cull rectangle above.
            renderItemData[item * 3] &= 0xff;
            renderItemData[item * 3] |= 251 << 8;
            renderItemData[item * 3] &= ~0xff;
            renderItemData[item * 3] |= 0x21;
            // Word 1 holds x in the low 16 bits and y in the high 16. drawQueuedItem reads x back
            // through a short cast, so both must fit in -32768..32767.
            renderItemData[item * 3 + 1] &= ~0xffff;
            renderItemData[item * 3 + 1] |= x & 0xffff;
            renderItemData[item * 3 + 1] &= 0xffff;
            renderItemData[item * 3 + 1] |= y << 16;
            renderItemData[item * 3 + 2] = depth;
            // entry kind 22 in the high half, item index in the low half
            renderQueue[renderCount] = 0x160000 | item;
            renderCount++;
            return;
        }
    }

    private static void clearRenderQueue() {
        renderCount = 0;
        renderItemCount = 0;
    }

    private static void freeRenderQueue() {
        renderQueue = null;
        renderItemData = null;
    }

    // heap sort of the render queue by depth
    private static int sortRenderQueue() {
        for (int node = (renderCount - 2) / 2; node >= 0; node--) {
            siftDown(node, renderCount - 1);
        }
        for (int last = renderCount - 1; last > 0; last--) {
            swapTemp = renderQueue[last];
            renderQueue[last] = renderQueue[0];
            renderQueue[0] = swapTemp;
            siftDown(0, last - 1);
        }
        return 0;
    }

    /**
     * end is inclusive, and the children of node n are 2n+1 and 2n+2. The larger-depth child is
     * swapped up until the parent is not smaller.
     */
    private static void siftDown(int start, int end) {
        int child;
        for (int node = start; (node << 1) + 1 <= end; node = child) {
            if ((child = (node << 1) + 1) + 1 <= end && getDepth(child) < getDepth(child + 1)) {
                child++;
            }
            if (getDepth(node) >= getDepth(child)) {
                return;
            }
            swapTemp = renderQueue[node];
            renderQueue[node] = renderQueue[child];
            renderQueue[child] = swapTemp;
        }
    }

    private static void drawQueuedItem(int index) {
        if (renderQueue[index] >> 16 == 22) {
            int item = renderQueue[index] & 0xffff;
            getDepth(index);
            drawImage(renderItemData[item * 3] >> 8, (short) renderItemData[item * 3 + 1], renderItemData[item * 3 + 1] >> 16, renderItemData[item * 3] & 0xff, 0);
        }
    }

    /**
     * Each entry holds its kind in the high 16 bits and an index into that kind's table in the low
     * 16. Unknown kinds get depth -1, and kinds 30 and 31 negate their source depth.
     */
    private static int getDepth(int index) {
        int depth = -1;
        switch (renderQueue[index] >> 16) {
            case 1:
                depth = 0;
                break;
            case 2:
                depth = bodyStates[renderQueue[index] & 0xffff].screenDepth;
                break;
            case 3:
                {
                    // The depth is the screenY that isOnScreen has just computed, so the
                    // projection must stay first.
                    isOnScreen(finishLineX(true), finishLineY(true), finishLineZ(true));
                    depth = screenY;
                    break;
                }
            case 4:
                depth = runners[renderQueue[index] & 0xffff].z;
                break;
            case 5:
                depth = markerDepth;
                break;
            case 6:
                depth = flagDepth;
                break;
            case 10:
                depth = racers[renderQueue[index] & 0xffff].z;
                break;
            case 22:
                depth = renderItemData[(renderQueue[index] & 0xffff) * 3 + 2];
                break;
            case 30:
                depth = -actorSlots[renderQueue[index] & 0xffff].z;
                break;
            case 31:
                depth = -segmentZ(renderQueue[index] & 0xffff);
                break;
            case 33:
                depth = 0;
                break;
            case 34:
                // gameMode 2 gives 130000 * 2 = 260000, and every other mode gives 300000 * 3 =
                // 900000.
                depth = (gameMode != 2 ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != 2 ? 2 : 1) + 1);
                break;
            case 35:
                depth = -2147483647;
                break;
            default:
                break;
        }
        return depth;
    }

    private static void initTracker(Config state) {
        state.limit = 750;
        state.level = 0;
        state.charging = false;
        state.visible = false;
        state.holding = false;
        state.released = false;
        state.overheated = false;
        // Both timestamps start 600 ms in the past rather than at the current time.
        state.changedAt = tickCount - 600;
        state.releaseTick = tickCount - 600;
    }

    private static boolean hasFlag(int slot) {
        // True when any of bits 0x100, 0x8 or 0x80 is set for the slot.
        if ((keyHeldFlags[slot] & 0x100) == 0 && (keyHeldFlags[slot] & 8) == 0 && (keyHeldFlags[slot] & 0x80) == 0) {
            return false;
        }
        return true;
    }

    private static void advanceTracker(Config state) {
        if (state.charging) {
            state.level += 32;
        }
    }

    private static int getRate(Stride stride) {
        int rate;
        // 67108864 is 2^26. For example, weight 1000 and load 240 give 67108864 / 1024 = 65536,
        // capped at maxChargeRate.
        if ((rate = 67108864 / (stride.weight + stride.load / 10)) > maxChargeRate) {
            rate = maxChargeRate;
        }
        return rate;
    }

    private static void updateIndicator(Stride stride, boolean right) {
        if (gameMode == 2 && messageTime > 0) {
            return;
        }
        if (demoMode) {
            return;
        }
        int value;
        int x;
        boolean mirrored;
        boolean broken;
        int wobbling;
        int shakeStart;
        boolean locked;
        boolean visible;
        boolean bonus;
        int sinceChange;
        boolean full;
        if (!right) {
            // Raw values are scaled by 140. A raw value of 935 or more reaches the 130816
            // threshold of isFullCharge.
            value = (stride.leftCharging ? stride.leftCharge : stride.leftShown) * 140;
            x = 16;
            mirrored = false;
            broken = stride.leftOvercharged;
            // Broken dials never shake. Their needle offset comes from 65536 - value instead.
            wobbling = !stride.leftReleased && stride.leftReadyShown || stride.leftOvercharged ? 0 : 1;
            shakeStart = stride.leftReleaseTime;
            locked = stride.leftCharging;
            visible = stride.leftReadyShown;
            bonus = stride.leftPerfect;
            sinceChange = tickCount - stride.leftReadyTime;
            full = isFullCharge(value < 0 ? 0 : value);
        } else {
            value = (stride.rightCharging ? stride.rightCharge : stride.rightShown) * 140;
            x = 112;
            mirrored = true;
            broken = stride.rightOvercharged;
            wobbling = !stride.rightReleased && stride.rightReadyShown || stride.rightOvercharged ? 0 : 1;
            shakeStart = stride.rightReleaseTime;
            locked = stride.rightCharging;
            visible = stride.rightReadyShown;
            bonus = stride.rightPerfect;
            sinceChange = tickCount - stride.rightReadyTime;
            full = isFullCharge(value < 0 ? 0 : value);
        }
        int offsetY = 0;
        int sinceStart = tickCount - shakeStart;
        if (!locked && broken && !full) {
            offsetY = -decayValue(5, 300, sinceChange, 100);
        }
        // A dial that is no longer visible lingers for 500 ms after its last change, or for 2000
        // ms when broken.
        if (!visible && (!full && !broken && sinceChange > 500 || full && !broken && sinceChange > 500 || broken && sinceChange > 2000)) {
            return;
        }
        int clamped = value < 0 ? 0 : value;
        int wobble = 0;
        if (broken) {
            wobble = 65536 - clamped;
        }
        if (wobbling != 0) {
            // The shake decays over 300 ms. The sine index advances 4 steps per ms and wraps at
            // 512, so one cycle lasts 128 ms.
            wobble = clampedLerp(1024, 0, sinceStart, 300) * (26 * sineTable[sinceStart << 2 & 0x1ff] >> 14) >> 2;
        }
        drawDial(x, offsetY + 86, clamped, mirrored, true, broken, locked, bonus, wobble);
    }

    private static int pickColor(int value, boolean broken, boolean bonus) {
        // Broken takes priority over bonus, and bonus over the value. Values below 65536 share the
        // broken colour.
        if (broken) {
            return 16713216;
        }
        if (bonus) {
            return 7536163;
        }
        if (value < 65536) {
            return 16713216;
        }
        return 16766976;
    }

    private static boolean isFullCharge(int value) {
        if (value >= 130816) {
            return true;
        }
        return false;
    }

    private static void drawDial(int x, int y, int value, boolean mirrored, boolean visible, boolean broken, boolean locked, boolean bonus, int wobble) {
        if (gameMode == 2 && messageTime > 0) {
            return;
        }
        if (demoMode) {
            return;
        }
        int leftSide = !mirrored ? 1 : 0;
        // white (0xffffff) in the upper half
        long packedWhite = 72057589742960640L;
        if (mirrored) {
            // Mirroring reflects the value across the range, so the right dial sweeps the opposite
            // way.
            value = 130816 - value;
        }
        int base = value;
        int needle;
        if (mirrored) {
            needle = base - wobble;
        } else {
            needle = base + wobble;
        }
        // The needle is clamped only at the end its wobble pushes towards: 130816 for the left
        // dial and 0 for the right.
        if (!mirrored && needle >= 130816) {
            needle = 130816;
        } else if (mirrored && needle <= 0) {
            needle = 0;
        }
        int valueAngle = value + 65536;
        int needleAngle = needle + 65536;
        // Pass 0 draws the coloured face, the hub and a wider black needle. Pass 1 then draws a
        // narrower white needle on top of it, which leaves a black outline.
        for (int pass = 0; pass < 2; pass++) {
            int spread = (pass & 1) == 0 ? 1280 : 0;
            int sideGrow = (pass & 1) == 0 ? -1 : -3;
            int tipGrow = (pass & 1) == 0 ? 2 : 0;
            int x1 = x + (sampleSine(needleAngle - 5120 - spread) * (sideGrow + 17) >> 15);
            int y1 = y + (sampleCosine(needleAngle - 5120 - spread) * (sideGrow + 17) >> 15);
            int x2 = x + (sampleSine(needleAngle + 5120 + spread) * (sideGrow + 17) >> 15);
            int y2 = y + (sampleCosine(needleAngle + 5120 + spread) * (sideGrow + 17) >> 15);
            int tipX = x + (sampleSine(needleAngle) * (tipGrow + 25) >> 15);
            int tipY = y + (sampleCosine(needleAngle) * (tipGrow + 25) >> 15);
            int midX = (x1 + x2 >> 1) + tipX >> 1;
            int midY = (y1 + y2 >> 1) + tipY >> 1;
            if (pass == 0) {
                int horizontal = ((needleAngle + 16128) / 32768 & 3 & 1) == 0 ? 1 : 0;
                // Angles are offset by 65536, and 32768 units count as one quadrant.
                int quadrant = needleAngle >> 15 & 3;
                if (locked) {
                    graphics.setColor(16743936);
                } else if (!mirrored) {
                    graphics.setColor(pickColor(valueAngle - 65536, broken, bonus));
                } else {
                    graphics.setColor(pickColor(131072 - (valueAngle - 65536), broken, bonus));
                }
                // The face is filled one quadrant-shaped clip at a time, so only the sector the
                // needle has swept is coloured.
                if (leftSide != 0) {
                    if (quadrant == 3) {
                        setClip(0, 0, x, y);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                    if (quadrant < 2) {
                        setClip(0, 0, x, VIEWPORT_HEIGHT);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                    if (quadrant == 1) {
                        setClip(x, y, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                } else {
                    if (quadrant == 0) {
                        setClip(x, 0, VIEWPORT_WIDTH, y);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                    if (quadrant > 1) {
                        setClip(x, 0, VIEWPORT_WIDTH - x, VIEWPORT_HEIGHT);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                    if (quadrant == 2) {
                        setClip(0, y, x, VIEWPORT_HEIGHT);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                }
                int clipX;
                int clipWidth;
                int clipY;
                int clipHeight;
                if (leftSide != 0) {
                    if (horizontal == 0) {
                        clipX = 0;
                        clipWidth = x;
                        clipY = 0;
                        clipHeight = midY;
                        if (tipX >= x) {
                            clipX = x;
                            clipWidth = VIEWPORT_WIDTH;
                            clipY = midY;
                            clipHeight = VIEWPORT_HEIGHT;
                        }
                    } else {
                        clipX = midX;
                        clipWidth = quadrant == 2 ? x - midX : VIEWPORT_WIDTH;
                        clipY = 0;
                        clipHeight = y;
                        if (tipY >= y) {
                            clipX = 0;
                            clipWidth = midX;
                            clipY = y;
                            clipHeight = VIEWPORT_HEIGHT;
                        }
                    }
                } else if (horizontal == 0) {
                    clipX = x;
                    clipWidth = VIEWPORT_WIDTH;
                    clipY = 0;
                    clipHeight = midY;
                    if (tipX <= x) {
                        clipX = 0;
                        clipWidth = x;
                        clipY = midY;
                        clipHeight = VIEWPORT_HEIGHT;
                    }
                } else {
                    clipX = midX;
                    clipWidth = VIEWPORT_WIDTH;
                    clipY = y;
                    clipHeight = VIEWPORT_HEIGHT;
                    if (tipY <= y) {
                        clipX = quadrant == 1 ? x : 0;
                        clipWidth = midX - clipX;
                        clipY = 0;
                        clipHeight = y;
                    }
                }
                setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                // The clip must be reset to the full 128x149 screen before the hub is drawn.
                setClip(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
                graphics.setColor(16777215);
                graphics.fillArc(x - 8, y - 8, 17, 17, 0, 360);
                graphics.setColor(0);
                graphics.drawArc(x - 8, y - 8, 17, 17, 0, 360);
                graphics.setColor(767275);
                graphics.fillArc(x - 5, y - 5, 11, 11, 0, 360);
            }
            graphics.setColor((pass & 1) == 0 ? 0 : (int) (packedWhite >> 32));
            fillTriangle(x1, y1, x2, y2, tipX, tipY);
        }
    }


  // Advances the stored seed in setting slot 27 and returns the new value.
  private static int nextSeed() {
    int seed;
    // Zero in slot 27 means no seed is stored yet, so the first call stores startTime rather
    // than mixing.
    if ((seed = readOptionInt(27)) == 0) {
      storeOptionInt(27, startTime);
    } else {
      // This is ((seed ^ seed>>16 ^ seed<<16) + 715517) ^ (seed + 715517). For example, seed 1
      // gives 781054 ^ 715518 = 65536.
      int next = (seed ^ seed >> 16 ^ seed << 16) + 715517 ^ seed + 715517;
      // A value that maps to itself would repeat on every later call, so it is nudged by one.
      if (seed == next) {
        next++;
      }
      storeOptionInt(27, next);
    }
    saveOptions();
    return readOptionInt(27);
  }

  /**
   * Builds a meter with all 20 levels full (22) and power still unset.
   */
  private static Timer createMeter() {
    Timer meter;
    (meter = new Timer()).levels = new int[20];
    for (int k = 0; k < 20; k++) {
      meter.levels[k] = 22;
    }
    meter.lastPressTime = 0;
    return meter;
  }

  private static void resetMeter(Timer meter, long seed, boolean handicap) {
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

  private static void pressMeter(Timer meter, int key, boolean feedback) {
    if (meter.power < 0) {
      meter.power = 0;
    }
    // Once a boost has started, side presses are ignored until resetMeter clears boostStart.
    if (meter.boostStart < 0) {
      if (key == 2) {
        meter.boostStart = eventClock;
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
        if (feedback && !demoMode) {
          if (eventList[eventIndex] == 0 || eventList[eventIndex] == 3) {
            Player sprite = racerSprites[currentPlayer];
            sprite.wobbleAmplitude = 40000;
            sprite.wobbleDuration = 550;
            sprite.wobbleStart = eventClock;
          }
          vibrate(120);
        }
      }
      meter.lastPressTime = eventClock;
    }
  }

  private static void updateMeter(Timer meter, boolean handicap) {
    // While a boost runs, boost rises by 1150 per call for 400 time units and then falls by 1150
    // per call, never below 0. The levels are left alone during this.
    if (meter.boostStart > 0) {
      int elapsed;
      if ((elapsed = eventClock - meter.boostStart) < 400) {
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

  private static void drainMeter(Timer meter) {
    // The loss is 630 per call, and the result is clamped at 0.
    meter.power -= 630;
    if (meter.power < 0) {
      meter.power = 0;
    }
  }

  private static void drawMeter(Timer meter, int x, int y) {
    if (gameMode == 2 && messageTime > 0) {
      return;
    }
    if (demoMode) {
      return;
    }
    int elapsed = eventClock - meter.lastPressTime;
    if (!meter.lastHit && elapsed > 0) {
      // red cross over the side that was not expected
      int crossX = 1 - meter.expectedSide == 0 ? 30 - (eventList[eventIndex] != 0 && eventList[eventIndex] != 3 ? 0 : 8) : 98;
      int crossY = y;
      graphics.setColor(16711680);
      graphics.drawLine(crossX - 5, crossY - 5, crossX + 5, crossY + 5);
      // Six lines draw each diagonal three pixels thick.
      graphics.drawLine(crossX - 5 + 1, crossY - 5, crossX + 5, crossY + 5 - 1);
      graphics.drawLine(crossX - 5, crossY - 5 + 1, crossX + 5 - 1, crossY + 5);
      graphics.drawLine(crossX - 5, crossY + 5, crossX + 5, crossY - 5);
      graphics.drawLine(crossX - 5, crossY + 5 - 1, crossX + 5 - 1, crossY - 5);
      graphics.drawLine(crossX - 5 + 1, crossY + 5, crossX + 5, crossY - 5 + 1);
    }
    int leftSide = 1;
    int markX;
    if (meter.expectedSide == 0) {
      markX = 30 - (eventList[eventIndex] != 0 && eventList[eventIndex] != 3 ? 0 : 8);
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

  private static void clearBoost(Timer meter, boolean skip) {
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
    loadImages(4);
    loadImages(6);
    initRenderQueue();
    // These arrays must exist before resetRace, which indexes all of them.
    sprintFinishTimes = new int[competitorCount];
    runners = new Actor[competitorCount];
    strides = new Stride[competitorCount];
    runnerAnims = new Player[competitorCount];
    for (int i = 0; i < competitorCount; i++) {
      runners[i] = new Actor();
      strides[i] = new Stride();
      // The high bits hold the command kind (4, then 5 and 6 below), and the low bits hold the
      // opponent index.
      renderQueue[renderCount] = 0x40000 | i;
      renderCount++;
      runnerAnims[i] = new Player();
      runnerAnims[i].active = false;
    }
    renderQueue[renderCount] = 327680;
    renderCount++;
    renderQueue[renderCount] = 393216;
    renderCount++;

    // This must be loaded before resetRace, which reads its length.
    streakMsgTable = loadShorts(3, 0, 10, null);

    sprintPhaseStart = eventClock;
    perfectStreak = 0;
    maxChargeRate = 89478;
    stepToggle = false;

    sprintSpeedDivisor = 18;
    flagDepth = -4;
    markerDepth = -1120;

    resetRace();
    simulateMatchups();
  }

  private static void resetRace() {
    sprintCamTargetHeight = 128;
    sprintCamTargetDepth = -256;
    sprintCamTargetPitch = 512;
    sprintCamTargetLead = 0;
    sprintCamSmoothing = 10;
    sprintCamHeight = 128;
    sprintCamDepth = -256;
    sprintCamPitch = 512;
    sprintCamLead = 0;
    sprintPhaseStart = eventClock;
    sprintPhase = 1;

    sprintSteps = 0;
    splitShown = false;
    nearFinish = false;
    playerStarted = false;
    finishZoneTime = -1;

    streakMsgCursor = 0;
    streakMsgCount = (short) streakMsgTable.length;

    for (int index = 0; index < competitorCount; index++) {
      resetActor(runners[index]);
      runners[index].slot = index;
      Stride stride = strides[index];
      stride.power = 804;
      stride.diveStart = 0;
      stride.resetLevel = 750;
      stride.leftCharge = 0;
      stride.rightCharge = 0;
      stride.leftChargeFixed = 0;
      stride.rightChargeFixed = 0;
      stride.leftShown = 0;
      stride.rightShown = 0;
      stride.leftIdle = 0;
      stride.rightIdle = 0;
      stride.diveStart = 0;
      stride.leftReleaseTime = 0;
      stride.diveBoost = 0;
      stride.weight = 1000;
      stride.load = 1000;
      stride.leftCharging = false;
      stride.rightCharging = false;
      stride.leftReleased = false;
      stride.rightReleased = false;
      stride.leftPerfect = false;
      stride.rightPerfect = false;
      stride.leftReady = false;
      stride.rightReady = true;
      stride.leftOvercharged = false;
      stride.rightOvercharged = false;
      stride.leftReadyShown = false;
      stride.rightReadyShown = false;
      stride.leftReadyTime = 0;
      stride.rightReadyTime = 0;
      // Starting lanes are spaced 370 apart by slot: slot 0 gives 44, and slot 6 gives -2176.
      runners[index].z = -2176 + (6 - resolveSlotIndex(index, true)) * 370;

      setActorState(runners[index], 0);
      clearSlot(index);

      startAnimation(runnerAnims[index], 0, sprintGridAnim, (hashInt(index * 83 * 31 + 19) % (60 * 10)) + 60 * 15, (byte) 0);
      runnerAnims[index].position = runnerAnims[index].position;
    }
    // Runs after every actor's position is reset, so the order reflects the new grid.
    sortRenderQueue();
    setCamera(runners[currentPlayer].x, 128, -256, 512);
  }

  // Runs each computer opponent through the whole race ahead of time to get its finish time.
  private static void simulateMatchups() {
    for (int index = 0; index < computerCount; index++) {
      int runner = playerCount + index;
      // Higher ratings give shorter delays. For example, rating 33 with a zero random part turns
      // the base 20 into 20 * 68 / 100 = 13.
      int[] stats = profiles[runner].stats;
      int savedClock = eventClock;
      Actor actor = runners[runner];
      Stride stride = strides[runner];
      // resetRace resets every actor, but the sprintFinishTimes of opponents already simulated
      // are kept.
      resetRace();
      sprintPhase = 3;

      int finishCountdown = -1;
      int pressTurn = 1;
      int missed = 0;
      int nextCmd = 20;
      int timeLimit = 0;
      int delayMode = 1;
      int tapDelay = 20 * (100 - (32 * stats[1] + nextPositiveRandom() % (2 * stats[1])) / 33) / 100;
      int reaction = 100 * (100 - (32 * stats[2] + nextPositiveRandom() % (2 * stats[2])) / 33) / 100;
      int startDelay = 90 * (100 - (32 * stats[0] + nextPositiveRandom() % (2 * stats[0])) / 33) / 100;
      // Draws and discards one more value, which advances the shared random sequence.
      nextPositiveRandom();

      int currentTimeOffset = startDelay;
      // Each simulated step is worth 32 time units, so time starts in line with the preroll.
      eventClock = startDelay << 5;

      actor.state = 0;

      // preroll
      for (int step = 0; step < startDelay; step++) {
        updateStride(runner);
      }

      while (actor.x < 163840) {
        // finishCountdown is -1 before the car is near the line. It is set to 15 past 152832, then
        // counts down with one-step waits. At 0 it triggers command 50, and then it stays at -2.
        if (finishCountdown >= 0) {
          delayMode = -1;
        }
        if (finishCountdown == 0) {
          nextCmd = 50;
          finishCountdown = -2;
        } else if (stride.rightReady && pressTurn != 0) {
          nextCmd = 20;
        } else if (stride.leftReady && pressTurn != 0) {
          nextCmd = 10;
        } else if (stride.rightReady && pressTurn == 0 && missed == 0) {
          nextCmd = 40;
          delayMode = -1;
        } else if (stride.rightReady && pressTurn == 0 && missed != 0) {
          nextCmd = 10;
        } else if (stride.leftReady && pressTurn == 0 && missed == 0) {
          nextCmd = 30;
          delayMode = -1;
        } else if (stride.leftReady && pressTurn == 0 && missed != 0) {
          nextCmd = 20;
        }

        int command = nextCmd;
        if (command == 10) {
          // Commands 10 and 30 move bit 2 between the two flag sets, and 20 and 40 do the same
          // with bit 32. Command 50 sets both bits and also bit 256.
          keyClearFlags[runner] &= ~2;
          keySetFlags[runner] |= 2;
        } else if (command == 30) {
          keySetFlags[runner] &= ~2;
          keyClearFlags[runner] |= 2;
        } else if (command == 20) {
          keyClearFlags[runner] &= ~32;
          keySetFlags[runner] |= 32;
        } else if (command == 40) {
          keySetFlags[runner] &= ~32;
          keyClearFlags[runner] |= 32;
        } else if (command == 50) {
          keyClearFlags[runner] |= 32;
          keyClearFlags[runner] |= 2;
          keySetFlags[runner] |= 256;
        }
        applyMask(runner);

        missed = 0;
        pressTurn = pressTurn == 0 ? 1 : 0;

        if (delayMode > 0) {
          timeLimit = currentTimeOffset + (2097152 / getRate(stride) * 11 - reaction) / 11;
        } else if (delayMode < 0) {
          if (finishCountdown > 0) {
            finishCountdown--;
            timeLimit = currentTimeOffset + 1;
          } else {
            timeLimit = ((currentTimeOffset << 3) + tapDelay >> 3) + 1;
          }
          delayMode = 1;
        }

        while (currentTimeOffset < timeLimit && actor.x < 163840) {
          updateRunner(runner, false);
          if (actor.x > 152832 && actor.x < 163840 && finishCountdown == -1) {
            finishCountdown = 15;
            // The step is counted before breaking, so time and currentTimeOffset stay in step.
            currentTimeOffset++;
            eventClock += 32;
            break;
          }
          currentTimeOffset++;
          eventClock += 32;
        }
        // A press counts as missed when the key is still flagged but the car no longer waits for
        // it.
        if ((keyHeldFlags[runner] & 32) != 0 && !stride.rightReady || (keyHeldFlags[runner] & 2) != 0 && !stride.leftReady) {
          missed = 1;
        }
      }
      // Restoring the clock and resetting after the loop leave the real race untouched by the
      // simulation.
      eventClock = savedClock;

      // The finish time is interpolated from the final step's overshoot past 163840.
      sprintFinishTimes[runner] = scaleStep(runners[runner].x + 1, 163840, runners[runner].speed + 1, currentTimeOffset - 1);
      setResult(runner, sprintFinishTimes[runner], formatTime(sprintFinishTimes[runner]));
    }
    resetRace();
  }

  private static void beginPhase() {
    sprintPhase++;
    sprintPhaseStart = eventClock;

    if (sprintPhase == 2) {
      for (int i = 0; i < competitorCount; i++) {
        if (runners[i].state == 0) {
          runners[i].state = (runners[i].state);
          if (gameMode == 11 || demoMode) {
            // The start value is spread per actor by hashing its index.
            switchAnimation(runnerAnims[i], 0, sprintSetAnim, (hashInt(i * 83 * 31 + 19) % (60 * 10)) + 60 * 10, (byte) 1, 320);
          }
        }
      }
    }
  }

  private static void updateView() {
    for (int i = 0; i < competitorCount; i++) {
      // Saved before any update, so these hold the previous frame's positions.
      runners[i].prevX = runners[i].x;
      runners[i].prevZ = runners[i].z;
    }

    if (gameMode != 11 && !demoMode) {
      if (gameMode == 1) {
        for (int i = 0; i < competitorCount; i++) {
          updateRunner(i, true);
        }
      } else if (gameMode != 13 && gameMode != 12 && (!isResultsScreen() || demoMode)) {
        if (gameMode == 15) {
          if (runners[currentPlayer].state != 7) {
            runners[currentPlayer].x = 100 * 4 * 32;
            runners[currentPlayer].state = 7;
            runners[currentPlayer].phaseTime = 0;
            sprintPhaseStart = eventClock;
          }
          updateRunner(currentPlayer, true);
        } else if (gameMode == 10) {
          for (int i = 0; i < competitorCount; i++) {
            updateRunner(i, true);
          }
        }
      } else {
        handleRaceEvents();
      }
    } else {
      switch (sprintPhase) {
        case 1:
          // Phases 1 and 2 each last 1250 time units before the next begins.
          if (eventClock - sprintPhaseStart > 1250) {
            beginPhase();
          }
          handleRaceEvents();
          break;

        case 2:
          if (eventClock - sprintPhaseStart > 1250) {
            beginPhase();
          }
          clearSlot(currentPlayer);
          handleRaceEvents();
          break;

        case 3:
          sprintSteps++;
          handleRaceEvents();
          if (runners[currentPlayer].x > 114304 && !nearFinish) {
            nearFinish = true;
          }
          // In demo mode, the race does not advance past phase 3 here.
          if (!demoMode && runners[currentPlayer].x >= 163840) {
            beginPhase();
          }
          break;

        default:
          break;
      }
    }

    // targetHeight, targetDepth and targetPitch place the camera, targetLead shifts it ahead of
    // the player, and smoothing is the divisor. A smaller divisor reaches the target faster.
    int targetHeight = 128;
    int targetDepth = -256;
    int targetPitch = 512;
    int targetLead = 0;
    int smoothing = 6;
    if ((gameMode == 11 || demoMode) && sprintPhase == 1) {
      if (eventClock - sprintPhaseStart < 625) {
        targetLead = interpolate(0, 256, eventClock - sprintPhaseStart, 625);
      } else {
        targetLead = 256;
      }
      smoothing = 3;
    } else if ((gameMode == 11 || demoMode) && sprintPhase == 2) {
      if (eventClock - sprintPhaseStart < 625) {
        targetLead = interpolate(256, 420, eventClock - sprintPhaseStart, 625);
      } else {
        targetLead = 420;
      }
      smoothing = 3;
    } else if (gameMode == 12 || gameMode == 13 || (demoMode && runners[currentPlayer].x >= 163840)) {
      targetLead = 0;
      smoothing = 24;
    } else if (gameMode == 11 || demoMode) {
      int shiftedX = runners[currentPlayer].x + 10240;
      int laneSpacing = 370;
      if (shiftedX > 20480 && shiftedX < 194560 && sprintPhase == 3) {
        int cycle;
        // The camera cycles every 40960 units of distance. In the second half of each cycle it
        // swings aside and lane spacing narrows from 370 to 250.
        if ((cycle = shiftedX % 40960) > 20480 && (gameMode == 11 || demoMode)) {
          int step;
          if ((step = (cycle - 20480) / 55) < 256) {
            targetHeight = interpolate(128, -166, step, 256);
            targetDepth = interpolate(-256, -128, step, 256);
            targetPitch = interpolate(512, -2560, step, 256);
            laneSpacing = interpolate(370, 250, step, 256);
          } else {
            targetHeight = -166;
            targetDepth = -128;
            targetPitch = -2560;
            laneSpacing = 250;
          }
          if (cycle - 20480 < 10240) {
            targetLead = interpolate(0, 96, cycle - 20480, 10240);
          } else {
            targetLead = 96;
          }
        } else {
          int step;
          if ((step = cycle / 55) < 256) {
            targetHeight = interpolate(-166, 128, step, 256);
            targetDepth = interpolate(-128, -256, step, 256);
            targetPitch = interpolate(-2560, 512, step, 256);
            laneSpacing = interpolate(250, 370, step, 256);
            targetLead = 96 - interpolate(0, 96, step, 256);
          } else {
            targetHeight = 128;
            targetDepth = -256;
            targetPitch = 512;
            targetLead = 0;
          }
        }
        for (int runner = 0; runner < competitorCount; runner++) {
          int laneOffset = (6 - resolveSlotIndex(runner, true)) << 2;
          // This equals -2208 + (6 - slot) * laneSpacing. Slot 0 at spacing 370 gives 12.
          runners[runner].z = runners[runner].z = -2208 + (laneOffset * laneSpacing >> 2);
        }
      } else if (shiftedX <= 20480) {
        // After this subtraction shiftedX is the player's distance. The lead holds at 420 until
        // 2048, then drops.
        shiftedX -= 10240;
        smoothing = 10;
        if (shiftedX >= 2048 && shiftedX < 7680) {
          targetLead = 420 - interpolate(0, 420, shiftedX - 2048, 7680);
        } else if (shiftedX < 2048) {
          targetLead = 420;
        }
      }
    } else { // main menu cam
      if (gameMode == 1) {
        targetLead = interpolate(20 * 1024, 0, stateTicks >> 5, 181);
        smoothing = 22;
      } else if (gameMode == 15) {
        if (stateTicks < 2400) {
          targetHeight = interpolate(128, -102, stateTicks, 2400);
          targetDepth = interpolate(-256, -64, stateTicks, 2400);
          targetPitch = interpolate(512, -2496, stateTicks, 2400);
          targetLead = 0;
          smoothing = 14;
        } else {
          targetHeight = -102;
          targetDepth = -64;
          targetPitch = -2496;
          targetLead = 0;
          smoothing = 14;
        }
      }
    }

    if (runners[currentPlayer].x > 152832 && runners[currentPlayer].x < 163840) {
      sprintCamTargetLead = sprintCamTargetLead - 0;
    }
    setCameraTarget(targetHeight, targetDepth, targetPitch, targetLead, smoothing);
    smoothCamera();
    if (gameMode == 12) {
      // In mode 12 the shown value is the player's finish time, not the elapsed count.
      hudRaceTime = sprintFinishTimes[currentPlayer];
      return;
    }
    if ((gameMode != 2 && gameMode <= 11) || demoMode) {
      // Each round is 32 time units, matching the simulation step.
      hudRaceTime = sprintSteps << 5;
    }
  }

  /**
   * A smoothing of 1 jumps straight to the target.
   */
  private static void setCameraTarget(int height, int depth, int pitch, int lead, int smoothing) {
    sprintCamTargetHeight = height;
    sprintCamTargetDepth = depth;
    sprintCamTargetPitch = pitch;
    sprintCamTargetLead = lead;
    sprintCamSmoothing = smoothing;
  }

  private static void smoothCamera() {
    // Each call moves 1/sprintCamSmoothing of the way to the target, with truncation. With a
    // smoothing of 10, current 128 and target -166, the result is (1152 - 166) / 10 = 98.
    sprintCamHeight = (sprintCamHeight * (sprintCamSmoothing - 1) + sprintCamTargetHeight) / sprintCamSmoothing;
    sprintCamDepth = (sprintCamDepth * (sprintCamSmoothing - 1) + sprintCamTargetDepth) / sprintCamSmoothing;
    sprintCamPitch = (sprintCamPitch * (sprintCamSmoothing - 1) + sprintCamTargetPitch) / sprintCamSmoothing;
    sprintCamLead = (sprintCamLead * (sprintCamSmoothing - 1) + sprintCamTargetLead) / sprintCamSmoothing;
  }

  private static void handleRaceEvents() {
    if (!demoMode) {
      updateRunner(currentPlayer, true);
    }

    // The split message at distance 81920 is shown once, and returning here keeps an event message
    // out of the same frame.
    if (!splitShown && runners[currentPlayer].x >= 80 * (4 * 256) && gameMode == 11) {
      showMessage(texts[193], formatTime(sprintSteps << 5), 0, true);
      splitShown = true;
      return;
    }
    // Events fire in table order. The first three use type 5 and the rest use type 4.
    if (!isMessageActive() && gameMode == 11 && streakMsgCursor < streakMsgCount && perfectStreak == streakMsgTable[streakMsgCursor]) {
      String msg = texts[194 + streakMsgCursor];
      int type = streakMsgCursor < 3 ? 5 : 4;
      showMessage(msg, null, type, false);
      streakMsgCursor++;
    }
  }


    /**
     * Applies one update of stride input for a runner: charging and releasing each leg, the
     * finish-zone dive, and power decay. It does nothing before phase 3.
     */
    private static void updateStride(int runner) {
        if (sprintPhase < 3) {
            return;
        }
        boolean isAi = runner >= playerCount;
        // The finish zone is the 11008 units before the finish line at 163840.
        boolean inFinishZone = runners[runner].x > 152832 && runners[runner].x < 163840;
        Stride stride = strides[runner];
        if (runners[runner].state >= 0 && runners[runner].state < 5) {
            if (inFinishZone) {
                // Any of these keys in the finish zone starts a dive
                if ((keyHeldFlags[runner] & 0x100) != 0 || (keyHeldFlags[runner] & 8) != 0 || (keyHeldFlags[runner] & 0x80) != 0) {
                    stride.diveStart = eventClock;
                    stride.diveBoost = 0;
                }
            } else {
                if ((keyHeldFlags[runner] & 2) != 0) {
                    if (!stride.leftCharging && stride.leftReady && !stride.leftReleased) {
                        stride.leftCharging = true;
                        stride.leftReleased = false;
                        stride.leftRate = getRate(stride);
                        stride.leftCharge = 0;
                        stride.leftChargeFixed = 0;
                        if (runner == currentPlayer && gameMode != 2 && !demoMode && gameMode == 11) {}
                    }
                } else if (stride.leftCharging) {
                    stride.leftCharging = false;
                    stride.leftReleased = true;
                    stride.leftReleaseTime = tickCount;
                    // Charge runs from 0 to 1023. 130816 / 140 is 934.4, so a release counts as
                    // perfect from a charge of 935 upward. Only the player's releases move
                    // perfectStreak.
                    if (stride.leftCharge * 140 >= 130816 && runner == currentPlayer) {
                        stride.leftPerfect = true;
                        perfectStreak++;
                    } else if (runner == currentPlayer) {
                        perfectStreak = 0;
                    }
                }
                if ((keyHeldFlags[runner] & 0x20) != 0) {
                    if (!stride.rightCharging && stride.rightReady && !stride.rightReleased) {
                        stride.rightCharging = true;
                        stride.rightReleased = false;
                        stride.rightRate = getRate(stride);
                        stride.rightCharge = 0;
                        stride.rightChargeFixed = 0;
                        if (runner == currentPlayer && gameMode != 2 && !demoMode && gameMode == 11) {}
                    }
                } else if (stride.rightCharging) {
                    stride.rightCharging = false;
                    stride.rightReleased = true;
                    stride.rightReleaseTime = tickCount;
                    if (stride.rightCharge * 140 >= 130816 && runner == currentPlayer) {
                        stride.rightPerfect = true;
                        perfectStreak++;
                    } else if (runner == currentPlayer) {
                        perfectStreak = 0;
                    }
                }
            }
        }
        // For the first 400 ms after a dive starts, the boost grows by 240 per update. After that
        // it falls by 480 per update until it reaches zero, while power is held at 800 or more. A
        // dive started at eventClock 0 is never seen, because 0 means no dive.
        if (stride.diveStart > 0) {
            int sinceDive;
            if ((sinceDive = eventClock - stride.diveStart) < 400) {
                stride.diveBoost += 240;
            } else if (sinceDive >= 400) {
                stride.diveBoost -= 480;
                if (stride.power < 800) {
                    stride.power = 800;
                }
                if (stride.diveBoost < 0) {
                    stride.diveBoost = 0;
                }
            }
        }
        if (stride.leftCharging && !stride.leftReleased) {
            // Charge is kept in 16.16 fixed point: each update adds 32 times the rate, and the
            // integer part is the value shifted right by 16. Reaching 1024 counts as overcharging,
            // which forces the leg released at resetLevel and breaks the streak.
            stride.leftChargeFixed += 32 * stride.leftRate;
            stride.leftCharge = stride.leftChargeFixed >> 16;
            if (stride.leftCharge >= 1024) {
                stride.leftCharge = stride.resetLevel;
                stride.leftReleased = true;
                stride.leftCharging = false;
                stride.leftOvercharged = true;
                perfectStreak = 0;
            }
            stride.leftShown = stride.leftCharge;
        }
        if (stride.rightCharging && !stride.rightReleased) {
            stride.rightChargeFixed += 32 * stride.rightRate;
            stride.rightCharge = stride.rightChargeFixed >> 16;
            if (stride.rightCharge >= 1024) {
                stride.rightCharge = stride.resetLevel;
                stride.rightReleased = true;
                stride.rightCharging = false;
                stride.rightOvercharged = true;
                perfectStreak = 0;
            }
            stride.rightShown = stride.rightCharge;
        }
        // The legs must alternate. Only the ready side can be charged and released, and consuming
        // its charge hands readiness to the other side. The released flags are cleared here, so
        // each release adds power once.
        if (stride.leftReleased || stride.rightReleased) {
            if (stride.leftReady) {
                stride.rightOvercharged = false;
                stride.rightReady = true;
                stride.rightPerfect = false;
                stride.leftReady = false;
                stride.leftReleased = false;
                stride.rightReleased = false;
                // The multiply by 1024 and the shift by 10 cancel, so power grows by exactly what
                // weightedSquare returns for the released charge. The clamp further down caps the
                // result at 6000.
                stride.power += 1024 * weightedSquare(550, stride.leftCharge, 10) >> 10;
                stride.leftShown = stride.leftCharge;
                stride.leftCharge = 0;
                stride.leftIdle = 0;
                if (stride.leftShown < 512 && runner == currentPlayer && gameMode == 11) {}
            } else if (stride.rightReady) {
                stride.leftOvercharged = false;
                stride.leftReady = true;
                stride.leftPerfect = false;
                stride.rightReady = false;
                stride.leftReleased = false;
                stride.rightReleased = false;
                stride.power += 1024 * weightedSquare(550, stride.rightCharge, 10) >> 10;
                stride.rightShown = stride.rightCharge;
                stride.rightCharge = 0;
                stride.rightIdle = 0;
            }
        }
        // Idle time counts from the last step of the side that is not ready. Each update adds 32,
        // so 200 ms is just over six updates.
        int idleTime = 0;
        if (!stride.rightReady) {
            stride.rightIdle += 32;
            idleTime = stride.rightIdle;
        } else if (!stride.leftReady) {
            stride.leftIdle += 32;
            idleTime = stride.leftIdle;
        }
        // Power drains by 24 per update in three cases: while a ready leg holds charge, after 200
        // ms without a step, and on every update for AI runners. It is then clamped to 800..6000.
        if (idleTime > 200 || isAi || stride.rightReady && stride.rightCharge > 0 || stride.leftReady && stride.leftCharge > 0) {
            stride.power -= 24;
        }
        stride.power = stride.power < 800 ? 800 : stride.power > 6000 ? 6000 : stride.power;
        // Moving to state 9 also ends the key handling above, which runs only for states 0 to 4.
        // That way diveStart is captured once and is not reset while a dive key stays held.
        if (strides[runner].diveStart > 0 && runners[runner].state < 5) {
            runners[runner].state = 9;
            runners[runner].phaseTime = 0;
        }
    }

    /**
     * Linear map from speed to animation speed: 800 gives 750 and 6000 gives 1443. Dive boost can
     * push speed past 6000, which gives higher values.
     */
    private static int animSpeedForSpeed(int speed) {
        return 750 + (speed - 800) * 800 / 6000;
    }

    /**
     * Advances one runner by one update: state machine, stride power, position and finish
     * placement. When animate is false the animation clock is not advanced.
     */
    private static void updateRunner(int runner, boolean animate) {
        Actor actor = runners[runner];
        Stride stride = strides[runner];
        if (sprintPhase == 3) {
            actor.tickCount++;
        }
        switch (actor.state) {
            case 0:
                if (sprintPhase == 3) {
                    updateStride(runner);
                }
                // The runner stays at the start until the right leg has built up charge, or until
                // more than 10000 ms of phase 3 have passed.
                if (stride.rightCharge <= 0 && (sprintPhase != 3 || eventClock - sprintPhaseStart <= 10000)) {
                    break;
                }
                if (runner == currentPlayer) {
                    playerStarted = true;
                }
                actor.speed = 288;
                actor.state = 1;
                actor.phaseTime = 0;
                if (gameMode > 1) {
                    switchAnimation(runnerAnims[runner], 0, sprintStartAnim, 1150, (byte) 0, 32);
                }
                break;
            case 1:
                actor.speed += 18;
                if (actor.phaseTime >= 1100) {
                    actor.state = 2;
                    actor.phaseTime = 0;
                    switchAnimation(runnerAnims[runner], 0, sprintRunAnim, 750, (byte) 0, 128, 65536);
                }
                break;
            case 2:
            case 10:
                // Any stride key restarts phaseTime, so checkIdleStop only fires after more than
                // 2000 ms without one.
                if ((keyHeldFlags[runner] & 0x20) != 0 || (keyHeldFlags[runner] & 2) != 0) {
                    actor.phaseTime = 0;
                }
                // The run and alternate-run clips swap on 20480-wide stretches. The alternate clip
                // is used for x between 10240 and 30720, and every 40960 after that. For example,
                // x 15000 gives 25240 mod 40960, which is above 20480. These are the same
                // stretches where marker dots are drawn.
                if (!checkIdleStop(runner) && actor.x + 10240 > 20480 && (actor.x + 10240) % 40960 > 20480) {
                    actor.state = 3;
                    actor.phaseTime = 0;
                    switchAnimation(runnerAnims[runner], 0, sprintRunAltAnim, animSpeedForSpeed(actor.speed), (byte) 0, 160, runnerAnims[runner].position + 65536);
                }
                break;
            case 3:
                if ((keyHeldFlags[runner] & 0x20) != 0 || (keyHeldFlags[runner] & 2) != 0) {
                    actor.phaseTime = 0;
                }
                if (!checkIdleStop(runner) && (actor.x + 10240 <= 20480 || (actor.x + 10240) % 40960 <= 20480)) {
                    actor.state = 2;
                    actor.phaseTime = 0;
                    switchAnimation(runnerAnims[runner], 0, sprintRunAnim, animSpeedForSpeed(actor.speed), (byte) 0, 160, runnerAnims[runner].position + 65536);
                }
                break;
            case 4:
                if (gameMode != 2 && gameMode < 12) {
                    // In state 4, stride keys restart running only in mode 11. Other modes below
                    // 12, except mode 2, leave the clip unchanged.
                    if ((keyHeldFlags[runner] & 0x20) == 0 && (keyHeldFlags[runner] & 2) == 0 || gameMode != 11) {
                        break;
                    }
                    if (actor.x + 10240 > 20480 && (actor.x + 10240) % 40960 > 20480) {
                        actor.state = 3;
                        actor.phaseTime = 0;
                        switchAnimation(runnerAnims[runner], 0, sprintRunAltAnim, 750, (byte) 0, 192);
                        break;
                    }
                    actor.state = 2;
                    actor.phaseTime = 0;
                    switchAnimation(runnerAnims[runner], 0, sprintRunAnim, 750, (byte) 0, 192);
                    break;
                }
                if (runnerAnims[runner].frames != sprintStandAnim) {
                    switchAnimation(runnerAnims[runner], 0, sprintStandAnim, 1000, (byte) 1, 320, 0);
                }
                break;
            case 5:
                // Winners slow down for 1000 ms, then play the win clip, and after 3700 ms move to
                // state 8.
                if (actor.phaseTime < 1000 && runnerAnims[runner].frames != sprintSlowDownAnim) {
                    switchAnimation(runnerAnims[runner], 0, sprintSlowDownAnim, 1000, (byte) 1, 320, 0);
                    break;
                }
                if (actor.phaseTime > 1000 && runnerAnims[runner].frames != sprintWinAnim) {
                    switchAnimation(runnerAnims[runner], 0, sprintWinAnim, 2900, (byte) 1, 320);
                    break;
                }
                if (actor.phaseTime >= 3700) {
                    actor.state = 8;
                    actor.phaseTime = 0;
                }
                break;
            case 6:
                if (actor.phaseTime < 1000 && runnerAnims[runner].frames != sprintSlowDownAnim) {
                    switchAnimation(runnerAnims[runner], 0, sprintSlowDownAnim, 1000, (byte) 1, 320, 0);
                    break;
                }
                if (actor.phaseTime > 1000 && runnerAnims[runner].frames != sprintLastPlaceAnim) {
                    switchAnimation(runnerAnims[runner], 0, sprintLastPlaceAnim, 1200, (byte) 1, 320);
                }
                break;
            case 7:
                if (runnerAnims[runner].frames != sprintResultAnim) {
                    switchAnimation(runnerAnims[runner], 0, sprintResultAnim, 1200, (byte) 0, 320);
                }
                break;
            case 8:
                if (runnerAnims[runner].frames != sprintSlowDownAnim) {
                    switchAnimation(runnerAnims[runner], 0, sprintSlowDownAnim, 1600, (byte) 1, 576, 0);
                }
                break;
            case 9:
                if (runnerAnims[runner].frames != sprintDiveAnim) {
                    switchAnimation(runnerAnims[runner], 0, sprintDiveAnim, 1300, (byte) 1, 256);
                }
                break;
            default:
                break;
        }
        updateStride(runner);
        // Once a runner has left the start, its speed is always stride power plus dive boost.
        if (runners[runner].state > 0) {
            runners[runner].speed = strides[runner].power + strides[runner].diveBoost;
        }
        runners[runner].x += runners[runner].speed / sprintSpeedDivisor;
        if (runner == currentPlayer && runners[runner].state >= 1 && runners[runner].state <= 3) {
            Actor player = runners[runner];
            if (player.state == 2 || player.state == 3) {
                int frame;
                // stepToggle is true only on an update showing frame 4 or 9 after one where it was
                // false, so it flips back and forth while one of those frames stays up.
                if ((frame = getPlaybackIndex(runnerAnims[currentPlayer])) != 4 && frame != 9 || stepToggle) {
                    stepToggle = false;
                } else {
                    stepToggle = true;
                }
            }
        }
        if (runners[runner].x >= 163840) {
            int frame = getPlaybackIndex(runnerAnims[runner]);
            int lastFrame = runnerAnims[runner].frames.length - 1;
            int current;
            // Crossing the line sends running, standing or fully dived runners to state 10. A
            // runner still mid-dive keeps diving until its last frame.
            if ((current = runners[runner].state) == 2 || current == 3 || current == 4 || current == 9 && frame >= lastFrame) {
                runners[runner].state = 10;
            }
            if (!demoMode && runner == currentPlayer && gameMode == 11) {
                sprintFinishTimes[currentPlayer] = scaleStep(runners[currentPlayer].x, 163840, runners[currentPlayer].speed, sprintSteps);
                setResult(currentPlayer, sprintFinishTimes[currentPlayer], formatTime(sprintFinishTimes[currentPlayer]));
                setState(12);
            }
            if (runners[runner].state == 10) {
                int fastest = 0;
                int slowest = 0;
                // A finish time of 0 means not yet finished, so it is skipped when picking the
                // fastest. fastest starts at 0 and moves off that slot while its time is 0.
                for (int other = 1; other < competitorCount; other++) {
                    if (results[fastest] == 0) {
                        fastest = other;
                    }
                    if (results[other] < results[fastest] && results[other] != 0) {
                        fastest = other;
                    }
                    if (results[other] > results[slowest]) {
                        slowest = other;
                    }
                }
                // Last place is only given when the current player is the last human.
                if (currentPlayer != playerCount - 1) {
                    slowest = -1;
                }
                if (fastest == runner) {
                    runners[runner].state = 5;
                } else if (slowest == runner) {
                    runners[runner].state = 6;
                } else {
                    runners[runner].state = 8;
                }
                runners[runner].phaseTime = 0;
            }
        }
        if (animate) {
            if (actor.state == 2 || actor.state == 3) {
                setPlaybackLength(runnerAnims[runner], animSpeedForSpeed(actor.speed));
            }
            advanceAnimation(runnerAnims[runner]);
        }
        if (sprintPhase >= 3) {
            actor.phaseTime += 32;
        }
    }

    private static boolean checkIdleStop(int runner) {
        if (sprintPhase != 3) {
            return false;
        }
        // More than 2000 ms without a stride key leaves the runner standing. This check applies
        // only in phase 3.
        if (runners[runner].phaseTime > 2000) {
            runners[runner].state = 4;
            runners[runner].phaseTime = 0;
            switchAnimation(runnerAnims[runner], 0, sprintStandAnim, 1000, (byte) 1, 320, 0);
            return true;
        }
        return false;
    }

    private static void drawRace() {
        screenBaseY = -1;
        setCamera(runners[currentPlayer].x + sprintCamLead, sprintCamHeight, sprintCamDepth, sprintCamPitch);
        int stopIndex = 0;
        // Each stop takes two slots, and with every optional stop present 18 entries are used.
        // Stops whose projected row is 0 or above the screen are left out.
        gradientStops[stopIndex++] = 0;
        gradientStops[stopIndex++] = 0;
        projectPointLarge(projCameraX, 0, -11264);
        if (screenYFixed > 0) {
            gradientStops[stopIndex++] = screenYFixed;
            gradientStops[stopIndex++] = 4084341;
        }
        projectPointLarge(projCameraX, 0, -8192);
        if (screenYFixed > 0) {
            gradientStops[stopIndex++] = screenYFixed;
            gradientStops[stopIndex++] = 13822203;
        }
        projectPointLarge(projCameraX, 0, -2816);
        if (screenYFixed > 0) {
            gradientStops[stopIndex++] = screenYFixed;
            gradientStops[stopIndex++] = 13822203;
        }
        projectPointLarge(projCameraX, 0, -2304);
        if (screenYFixed > 0) {
            gradientStops[stopIndex++] = screenYFixed;
            gradientStops[stopIndex++] = 13822203;
        }
        projectPointLarge(projCameraX, 0, -2240);
        gradientStops[stopIndex++] = screenYFixed;
        gradientStops[stopIndex++] = 6723021;
        projectPointLarge(projCameraX, 0, 0);
        gradientStops[stopIndex++] = screenYFixed;
        gradientStops[stopIndex++] = 15792639;
        projectPointLarge(projCameraX, 0, 44);
        gradientStops[stopIndex++] = screenYFixed;
        gradientStops[stopIndex++] = 6723021;
        gradientStops[stopIndex++] = 9764864;
        gradientStops[stopIndex++] = 10801378;
        gradientStopCount = stopIndex >> 1;
        drawColorBands();
        projectPointLarge(0, 0, -9472);
        graphics.setColor(341215);
        // Bands are 64 wide and offset by screenX mod 64, so they scroll with the camera.
        for (int bandX = screenX % 64 - 64; bandX < 192; bandX += 64) {
            fillFramedRect(bandX, screenY - 8, 64, 8, 8440302, 3444415, 2);
        }
        graphics.setColor(6723021);
        int viewStart = projCameraX - 2560;
        // Lines sit every 10240 units, and viewStart is rounded down to one of them. A negative
        // value rounds toward zero and is then clamped to 0. The loop only runs for step 0 and 40,
        // drawing two lines 10240 apart: cameraX 30000 gives lines at 20480 and 30720.
        int firstLine = viewStart - viewStart % 10240;
        int fromX = firstLine < 0 ? 0 : firstLine;
        for (int step = 0; step << 8 < 12800; step += 40) {
            int lineX = fromX + (step << 8);
            projectPointLarge(lineX, 0, -2240);
            int farX = screenX;
            int farY = screenY;
            projectPointLarge(lineX, 0, 0);
            int nearX = screenX;
            int nearY = screenY;
            // The start line is drawn 13 pixels to the right.
            int shift = lineX == 0 ? 13 : 0;
            graphics.drawLine(nearX + shift, nearY, farX + shift, farY);
            // Start, half-way and finish lines are drawn thicker
            if (lineX == 0 || lineX == 81920 || lineX == 163840) {
                // This draws one extra line, making these lines two pixels wide.
                for (int extra = 1; extra < 2; extra++) {
                    graphics.drawLine(nearX + extra + shift, nearY, farX + extra + shift, farY);
                }
            }
        }
        for (int sign = 0; sign < 3; sign++) {
            drawTrackSign(sign * 81920 + 1280, 0, -2432);
        }
        collectDrawables();
        // Draw list entries keep their kind in the upper 16 bits
        renderQueue[renderCount] = 0x40000 | currentPlayer;
        renderCount++;
        renderQueue[renderCount] = 327680;
        renderCount++;
        // In mode 2 the gauge entry is left out once the player has crossed the finish line.
        if (gameMode != 2 || runners[currentPlayer].x < 163840) {
            renderQueue[renderCount] = 393216;
            renderCount++;
        }
        sortRenderQueue();
        for (int entry = 0; entry < renderCount; entry++) {
            switch (renderQueue[entry] >> 16) {
                case 4:
                    {
                        int runner;
                        // Humans with a higher index than the player are not drawn unless in
                        // spectator mode.
                        if ((runner = renderQueue[entry] & 0xffff) > currentPlayer && runner < playerCount && !demoMode) {
                            break;
                        }
                        Actor actor = runners[runner];
                        projectPointLarge(actor.x, actor.y, actor.z);
                        drawingRacer = (byte) runner;
                        drawAnimation(runnerAnims[runner], screenX, screenY);
                        break;
                    }
                case 5:
                    {
                        int fromMarker = 0;
                        int toMarker = 0;
                        // Marker dots cover one 20480-wide stretch chosen by camera position,
                        // giving 8 dots 2560 apart. Past 153600 both ends stay 0 and no dots are
                        // drawn.
                        if (projCameraX < 30720) {
                            fromMarker = 10240;
                            toMarker = 30720;
                        } else if (projCameraX < 71680) {
                            fromMarker = 51200;
                            toMarker = 71680;
                        } else if (projCameraX < 112640) {
                            fromMarker = 92160;
                            toMarker = 112640;
                        } else if (projCameraX < 153600) {
                            fromMarker = 133120;
                            toMarker = 153600;
                        }
                        graphics.setColor(7590199);
                        for (int marker = 0; marker < (toMarker - fromMarker) / 2560; marker++) {
                            projectPointLarge(fromMarker + marker * 2560, 0, markerDepth);
                            graphics.fillRect(screenX, screenY, 3, 2);
                        }
                        break;
                    }
                case 6:
                    // The gauge is hidden inside the finish zone.
                    if (sprintPhase == 3 && (runners[currentPlayer].x <= 152832 || runners[currentPlayer].x >= 163840)) {
                        Stride stride;
                        boolean leftReady = (stride = strides[currentPlayer]).leftReady;
                        boolean rightReady = stride.rightReady;
                        // Each change in readiness records its time for the gauge drawing.
                        if (leftReady != stride.leftReadyShown) {
                            stride.leftReadyShown = leftReady;
                            stride.leftReadyTime = tickCount;
                        }
                        if (rightReady != stride.rightReadyShown) {
                            stride.rightReadyShown = rightReady;
                            stride.rightReadyTime = tickCount;
                        }
                        updateIndicator(stride, false);
                        updateIndicator(stride, true);
                    }
                    break;
                default:
                    drawQueuedItem(entry);
                    break;
            }
        }
        // A negative value means the zone has not been entered yet, so only the first entry time
        // is kept.
        if (runners[currentPlayer].x > 152832 && runners[currentPlayer].x < 163840 && finishZoneTime < 0) {
            finishZoneTime = eventClock;
        }
        if ((sprintPhase == 3 || gameMode == 2) && runners[currentPlayer].x > 152832 && runners[currentPlayer].x < 163840 && blinkOn) {
            drawPointer(64, 85, strides[currentPlayer].diveStart > 0);
        }
        // The countdown shows until the player starts, at most until 1250 ms into phase 3.
        if (!playerStarted && gameMode == 11 && (sprintPhase < 3 || sprintPhase == 3 && eventClock - sprintPhaseStart < 1250)) {
            graphics.setColor(16449530);
            showHint(sprintPhase - 1, 1250);
        }
        // These signs are drawn after the draw list, so they appear over runners and gauges.
        for (int sign = 0; sign < 3; sign++) {
            if (sign == 0) {
                drawTrackSign(sign * 81920 + 490, 0, 326);
            } else {
                drawTrackSign(sign * 81920 + 290, 0, 326);
            }
        }
    }

    private static boolean readResultTime(int runner) {
        try {
            // On any read failure the old time is kept and false is returned.
            sprintFinishTimes[runner] = dataIn.readInt();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void drawEdgeLine(int x1, int y1, int x2, int y2, boolean sameSide) {
        // The computed normal is left in dirX/dirY, negated when sameSide is false.
        computeDirection(x1, y1, x2, y2, 0);
        if (!sameSide) {
            dirX = -dirX;
            dirY = -dirY;
        }
        graphics.setColor(925527);
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void initAiProfiles() {
        for (int ai = 0; ai < computerCount; ai++) {
            // Stats are treated as percentages from 0 to 100, and AI slot i uses athlete
            // playerCount + i. With integer division, a stat of 50 gives decisionInterval 3,
            // finishInterval 500 and steerRate 400.
            trackAiProfiles[ai].decisionInterval = 7 * (100 - profiles[ai + playerCount].stats[8]) / 100;
            trackAiProfiles[ai].finishInterval = 1000 * (100 - profiles[ai + playerCount].stats[11]) / 100;
            trackAiProfiles[ai].steerRate = 800 * profiles[ai + playerCount].stats[10] / 100;
            trackAiProfiles[ai].checkpoint = 0;
            trackAiProfiles[ai].step = 1;
        }
    }

    private static void addCheckpoint(int x1, int y1, int x2, int y2) {
        // Each checkpoint uses four slots of checkpoints. Checkpoints past checkpointCapacity are
        // dropped.
        if (checkpointCount >= 0 && checkpointCount < checkpointCapacity) {
            checkpoints[checkpointCount << 2] = x1;
            checkpoints[(checkpointCount << 2) + 1] = y1;
            checkpoints[(checkpointCount << 2) + 2] = x2;
            checkpoints[(checkpointCount << 2) + 3] = y2;
            checkpointCount++;
        }
    }

    private static boolean isInFinishZone(int rival) {
        int drift;
        // drift >> 8 rounds toward negative infinity, so the accepted drift is -4096 to 4351
        // rather than a symmetric range. Spectator mode lowers the level needed by 5.
        if (trackQuads[rival].row + (demoMode ? 5 : 0) >= segmentTotal - 1 - 14 && ((drift = bodyStates[rival].steer >> 8) >= 0 ? drift : -drift) < 17) {
            return true;
        }
        return false;
    }

    private static int finishLineX(boolean bonus) {
        if (bonus) {
            // Three values per segment; this reads the last segment.
            return trackRightEdge[(segmentTotal - 1) * 3];
        }
        return trackLeftEdge[(segmentTotal - 1) * 3];
    }

    private static int finishLineY(boolean bonus) {
        return trackRightEdge[(segmentTotal - 1) * 3 + 1];
    }

    private static int finishLineZ(boolean bonus) {
        if (bonus) {
            return trackRightEdge[(segmentTotal - 1) * 3 + 2];
        }
        return trackLeftEdge[(segmentTotal - 1) * 3 + 2];
    }


    /**
     * Runs every computer car offline through the whole race, one 32-tick step at a time, to fill
     * trackResults with finish results. The race is reset before and after, so the live race
     * still starts from the grid.
     */
    private static void simulateRace() {
        resetTrackRace();
        initAiProfiles();
        for (int i = playerCount; i < competitorCount; i++) {
            int idx = i;
            int origTime = eventClock;
            Actor actor = bodyStates[idx];
            // updateCar only drives cars while stage is 4, so the simulation forces it.
            trackStage = 4;
            actor.state = 64;
            actor.phaseTime = 0;
            // Each car's start is delayed by its decisionInterval: steps = 2 + 2 *
            // decisionInterval, so decisionInterval 3 gives 8 steps and eventClock 256.
            int steps = 2 + (trackAiProfiles[idx - playerCount].decisionInterval << 1);
            eventClock = steps << 5;
            applyInput(idx, 4, true);
            updateCar(idx, false);
            // Runs until the car finishes (0x80).
            while ((actor.state & 0x80) == 0) {
                int slot = idx - playerCount;
                Actor a2 = bodyStates[idx];
                Point profile = trackAiProfiles[slot];
                // Advance to the next checkpoint.
                for (boolean adv = true; adv; ) {
                    adv = false;
                    int si = profile.checkpoint << 2;
                    int dx = (absDiff(a2.x, checkpoints[si]) >> 8);
                    int dz = (absDiff(a2.z, checkpoints[si + 2]) >> 8);
                    int dist = dx * dx + dz * dz;
                    boolean pastRow = trackQuads[idx].row >= checkpoints[si + 3];
                    // 65280 is 255 * 256, compared against the squared distance.
                    if (dist < 65280 || pastRow) {
                        adv = true;
                        profile.checkpoint++;
                        if (profile.checkpoint >= checkpointCount) {
                            profile.checkpoint = checkpointCount - 1;
                            adv = false;
                        }
                    }
                }
                int action = -1;
                boolean nearP = isInFinishZone(idx);
                // A new steering choice is made only after tickCount reaches decisionInterval, or
                // finishInterval / 32 when near the player; otherwise action stays -1.
                if ((!nearP && a2.tickCount >= profile.decisionInterval) || (nearP && a2.tickCount >= profile.finishInterval / 32)) {
                    a2.tickCount = 0;
                    if (nearP && (a2.state & 0x4000) == 0) {
                        action = 4;
                    } else {
                        int si2 = profile.checkpoint << 2;
                        int dx2 = (a2.x - checkpoints[si2]);
                        int dz2 = (a2.z - checkpoints[si2 + 2]);
                        int angle = atan2Fixed(dz2, dx2);
                        int targetAngle = (angle >> 8) + 0x8000;
                        if ((a2.state & 0x10) == 0) {
                        }
                        // Steer toward the checkpoint with a dead band of 384 either side of
                        // targetAngle: above it gives 2, below it gives 1, inside it gives 3.
                        int heading = a2.steer + 0x14000;
                        if (heading > targetAngle + 384) action = 2;
                        else if (heading < targetAngle - 384) action = 1;
                        else action = 3;
                    }
                }
                applyInput(idx, action, true);
                updateCar(idx, false);
                steps++;
                eventClock += 32;
            }
            // steps was already incremented after the finishing update, so the finishing step is
            // steps - 1.
            trackResults[idx] = computeFinishTime(idx, steps - 1);
            // Restore the clock so the simulation leaves the real time unchanged.
            eventClock = origTime;
            setResult(i, trackResults[i], formatTime(trackResults[i]));
        }
        // The simulation moved every simulated car; reset puts them all back on the grid.
        resetTrackRace();
    }

    private static int gridSlotX(int seg) {
        // Grid slot position at the fraction (seg + 1) / 7 between element 0 of trackLeftEdge and
        // element 0 of trackRightEdge, so slots 0 to 5 stay strictly between the two.
        return interpolate(trackLeftEdge[0], trackRightEdge[0], seg + 1, 7);
    }

    /**
     * Same as gridSlotX but on element 2, the z of each edge point.
     */
    private static int gridSlotZ(int seg) {
        return interpolate(trackLeftEdge[2], trackRightEdge[2], seg + 1, 7);
    }

    private static void resetTrackRace() {
        trackFinishers = 0;
        trackRaceSteps = 0;
        trackStage = 2;
        // -1 means the lap start is not yet recorded; updatePlayer fills it once.
        trackFinishZoneTime = -1;
        trackStageTimer = 0;
        for (int i = 0; i < competitorCount; i++) {
            resetActor(bodyStates[i]);
            bodyStates[i].state = 64;
            int slot = resolveSlotIndex(i, false);
            bodyStates[i].x = gridSlotX(slot);
            bodyStates[i].z = gridSlotZ(slot);
            startAnimation(bodySprites[i], 1, trackStartFrames, 1200, (byte) 1);
            bodySprites[i].position = bodySprites[i].position;
            startAnimation(shadowSprites[i], 1, trackTurnFrames, 0, (byte) 1);
            // Keeps the body and shadow animations in the same phase.
            bodySprites[i].position = shadowSprites[i].position;
            trackQuads[i].offTrackTicks = 0;
            trackQuads[i].row = 0;
            for (int j = 0; j < 4; j++) trackQuads[i].quad[j] = 0;
            copyQuadPoints(trackQuads[i], trackLeftEdge, trackRightEdge);
        }
        // The camera snaps to the player so it does not glide in from its previous position.
        trackSmoothX = bodyStates[currentPlayer].x;
        trackSmoothY = bodyStates[currentPlayer].y;
        trackSmoothZ = bodyStates[currentPlayer].z;
        trackCamX = bodyStates[currentPlayer].x;
        trackCamY = bodyStates[currentPlayer].y;
        trackCamZ = bodyStates[currentPlayer].z;
        trackCamShift = 0;
    }

    private static void advanceStage() {
        trackStage++;
        trackStageTimer = 0;
    }

    private static void updatePlayer() {
        int pi = currentPlayer;
        bodyStates[pi].prevX = bodyStates[pi].x;
        bodyStates[pi].prevZ = bodyStates[pi].z;

        if (isInFinishZone(pi) && trackFinishZoneTime < 0) {
            trackFinishZoneTime = eventClock;
        }

        if (gameMode == 11 || demoMode) {
            switch (trackStage) {
                case 2:
                    if (bodySprites[pi].frames != trackStartFrames) {
                        switchAnimation(bodySprites[pi], 1, trackStartFrames, 1200, (byte) 1, 400);
                    }
                    advanceAnimation(bodySprites[pi]);
                    // Countdown stage: the camera tilts from 0 to -9 over the first 781 ticks. The
                    // stage ends once trackStageTimer passes 1250, which at 32 ticks per call is
                    // the 41st call.
                    if (trackStageTimer < 781) {
                        trackCamShift = -clampedLerp(0, 9, trackStageTimer, 781);
                    }
                    if (trackStageTimer > 1250) {
                        trackCamShift = -9;
                        advanceStage();
                    }
                    if (gameMode == 11) {
                    }
                    break;
                case 3:
                    if (bodySprites[pi].frames != trackGoFrames) {
                        switchAnimation(bodySprites[pi], 1, trackGoFrames, 1200, (byte) 1, 400);
                    }
                    advanceAnimation(bodySprites[pi]);
                    if (trackStageTimer < 781) {
                        // The second countdown stage continues the tilt from -9 to -18.
                        trackCamShift = -clampedLerp(9, 18, trackStageTimer, 781);
                    }
                    if (trackStageTimer >= 1250) {
                        advanceStage();
                    }
                    if (gameMode == 11) {
                    }
                    break;
                case 4: // The race itself.
                    trackRaceSteps++;
                    updateCar(pi, true);

                    if ((bodyStates[pi].state & 0x80) != 0) {
                        if (!demoMode) {
                            trackResults[pi] = computeFinishTime(pi, trackRaceSteps);
                            for (int i = 0; i < competitorCount; i++) {
                                setResult(i, trackResults[i], formatTime(trackResults[i]));
                            }
                            setState(12);
                        }
                        // minI ends on the smallest nonzero lifetime, since a zero at minI is
                        // always replaced; maxI ends on the largest. The finishing player gets
                        // 0x1000 for the smallest, or 0x2000 for the largest only when it is the
                        // last player slot. updateCar turns these into the crash and spin
                        // animations.
                        int minI = 0;
                        int maxI = 0;
                        for (int j = 1; j < competitorCount; j++) {
                            if (results[minI] == 0) minI = j;
                            if (results[j] < results[minI] && results[j] != 0) minI = j;
                            if (results[j] > results[maxI]) maxI = j;
                        }
                        if (pi != playerCount - 1) maxI = -1;
                        if (minI == pi) bodyStates[pi].state |= 0x1000;
                        else if (maxI == pi) bodyStates[pi].state |= 0x2000;
                    }
                    break;
            }
            updateCamera();
        } else if (gameMode == 1) {
            updateChaseCamera(false);
        } else if (gameMode == 10) {
            updateCamera();
        } else if (gameMode == 12 || gameMode == 13 || (isResultsScreen() && !demoMode)) {
            updateCar(pi, true);
            updateCamera();
        } else if (gameMode == 15) {
            trackCamShift = 32;
            if (bodySprites[pi].frames != trackStopFrames) {
                switchAnimation(bodySprites[pi], 7, trackStopFrames, 1100, (byte) 0, 0);
                bodyStates[pi].phaseTime = 10000;
            }
            advanceAnimation(bodySprites[pi]);
        }

        if (gameMode == 11 && (bodyStates[pi].state & 0x10) != 0 && !demoMode) {
            vibrate(120);
        }

        // One call is 32 ticks, the same step simulateRace uses.
        trackStageTimer += 32;
        if (gameMode == 12) {
            hudRaceTime = trackResults[pi];
        } else if (gameMode == 2 || gameMode > 11) {
        } else {
            // Frames to ticks: 100 frames give 3200.
            hudRaceTime = trackRaceSteps << 5;
        }
    }

    /**
     * Finds where the last step crossed the finish line. (dy, dx) is the line's normal, so dot /
     * len is the crossed fraction of the step in 256ths; that fraction, the speed and steps go to
     * scaleStep.
     */
    private static int computeFinishTime(int idx, int steps) {
        Actor a = bodyStates[idx];
        int px = a.x, pz = a.z;
        int pvx = a.velX, pvz = a.velZ;
        int x1 = finishLineX(false), y1 = finishLineZ(false);
        int x2 = finishLineX(true), y2 = finishLineZ(true);
        int dy = y2 - y1;
        int dx = x1 - x2;
        int dot = ((x1 - px) * dy + (y1 - pz) * dx);
        int len = (pvx * dy + pvz * dx) >> 8;
        dot /= len;
        return scaleStep(0, dot, integerSqrt(pvx * pvx + pvz * pvz), steps);
    }

    /**
     * Keeps a row index within 0 to segmentTotal - 2.
     */
    private static int clampSegment(int s) {
        if (s < 0) return 0;
        if (s > segmentTotal - 2) return segmentTotal - 2;
        return s;
    }

    private static void sampleTrack(int s) {
        computeDirection(
                trackLeftEdge[s * 3], trackLeftEdge[s * 3 + 2],
                trackRightEdge[s * 3], trackRightEdge[s * 3 + 2], 8);
        // dirX and dirY are overwritten by each computeDirection call, so copy them out at once.
        trackDirX = dirX;
        trackDirZ = dirY;
    }

    private static void updateCamera() {
        Actor pb = bodyStates[currentPlayer];
        if (gameMode == 12 || gameMode == 13) {
            trackCamShift = interpolate(trackCamShift, 32, 1, 18);
            trackSmoothX = pb.x;
            trackSmoothY = pb.y;
            trackSmoothZ = pb.z;
        } else if (gameMode == 10) {
            int slot = resolveSlotIndex(currentPlayer, false);
            int sx = gridSlotX(slot);
            int sz = gridSlotZ(slot);
            int sy = trackLeftEdge[1] + 12288;
            trackSmoothX = sx;
            trackSmoothY = sy;
            trackSmoothZ = sz;
        } else {
            // Averages the cross-track direction over three rows, 4 ahead of the player's level
            // and 2 either side, to damp kinks.
            int segi = clampSegment(trackQuads[currentPlayer].row + 4);
            int segp = clampSegment(segi - 2);
            int segn = clampSegment(segi + 2);
            sampleTrack(segi);
            int curX = trackDirX, curZ = trackDirZ;
            sampleTrack(segp);
            int prevX = trackDirX, prevZ = trackDirZ;
            sampleTrack(segn);
            int nextX = trackDirX, nextZ = trackDirZ;
            int dx = (curX + prevX + nextX) / 3;
            int dz = (curZ + prevZ + nextZ) / 3;
            int speedLen = integerSqrt((pb.velX >> 8) * (pb.velX >> 8) + (pb.velZ >> 8) * (pb.velZ >> 8));
            // Guards the divisions below when the car is standing still.
            if (speedLen < 1) speedLen = 1;
            int ivx = pb.velX / speedLen;
            int ivz = pb.velZ / speedLen;
            int spd = pb.speed;
            // The side offset grows with speed from 93 at 0 to 750 at 6800, then is scaled by
            // 554/512, so 750 becomes 811.
            int sideOffset = clampedLerp(93, 750, spd, 6800);
            sideOffset = sideOffset * 554 >> 9;
            int sy = pb.y;
            int sx = pb.x + (ivx * 250 >> 10) + ((dx * sideOffset) >> 10);
            int sz = pb.z + (ivz * 250 >> 10) + ((dz * sideOffset) >> 10);
            // Move 20% toward the target (25% on y) each call; for example, 0 toward 1000 gives
            // 200. The cam values below smooth again, so the camera trails twice.
            trackSmoothX = (trackSmoothX * 8 + sx * 2) / 10;
            trackSmoothY = (trackSmoothY * 6 + sy * 2) / 8;
            trackSmoothZ = (trackSmoothZ * 8 + sz * 2) / 10;
        }
        trackCamX = (trackCamX * 8 + trackSmoothX * 2) / 10;
        trackCamY = (trackCamY * 6 + trackSmoothY * 2) / 8;
        trackCamZ = (trackCamZ * 8 + trackSmoothZ * 2) / 10;
    }

    private static void updateChaseCamera(boolean reset) {
        // The spline reads rows flyoverRow - 1 to flyoverRow + 2; outside that range fall back to
        // sitting above the player.
        if ((flyoverRow + 2) * 3 >= segmentTotal || flyoverRow < 2) {
            trackSmoothX = bodyStates[currentPlayer].x;
            trackSmoothY = bodyStates[currentPlayer].y + 8192;
            trackSmoothZ = bodyStates[currentPlayer].z;
            trackCamX = trackSmoothX;
            trackCamZ = trackSmoothZ;
            trackCamY = trackSmoothY;
            return;
        }
        // t runs from 0 to 255 over 200 ticks and is reversed when flyoverDirection is negative.
        int t = interpolate(0, 255, trackStageTimer, 200);
        if (flyoverDirection < 0) t = 255 - t;
        // Track centre points, halved and with the 8 low bits dropped so the cubic works on small
        // values; the result is shifted back up by 8.
        int p0x = (trackLeftEdge[(flyoverRow - 1) * 3] + trackRightEdge[(flyoverRow - 1) * 3]) >> 1 >> 8;
        int p0z = (trackLeftEdge[(flyoverRow - 1) * 3 + 2] + trackRightEdge[(flyoverRow - 1) * 3 + 2]) >> 1 >> 8;
        int p1x = (trackLeftEdge[flyoverRow * 3] + trackRightEdge[flyoverRow * 3]) >> 1 >> 8;
        int p1z = (trackLeftEdge[flyoverRow * 3 + 2] + trackRightEdge[flyoverRow * 3 + 2]) >> 1 >> 8;
        int p2x = (trackLeftEdge[(flyoverRow + 1) * 3] + trackRightEdge[(flyoverRow + 1) * 3]) >> 1 >> 8;
        int p2z = (trackLeftEdge[(flyoverRow + 1) * 3 + 2] + trackRightEdge[(flyoverRow + 1) * 3 + 2]) >> 1 >> 8;
        int p3x = (trackLeftEdge[(flyoverRow + 2) * 3] + trackRightEdge[(flyoverRow + 2) * 3]) >> 1 >> 8;
        int p3z = (trackLeftEdge[(flyoverRow + 2) * 3 + 2] + trackRightEdge[(flyoverRow + 2) * 3 + 2]) >> 1 >> 8;
        int ix = cubicInterpolate(p0x, p1x, p2x, p3x, t) << 8;
        int iz = cubicInterpolate(p0z, p1z, p2z, p3z, t) << 8;
        if (reset) {
            trackSmoothX = ix;
            trackSmoothZ = iz;
        } else {
            trackSmoothX = interpolate(trackSmoothX, ix, 2, 6);
            trackSmoothZ = interpolate(trackSmoothZ, iz, 2, 6);
        }
        // Every 168 ticks step one row back along the track.
        if (trackStageTimer >= 168) {
            flyoverRow--;
            trackStageTimer = 0;
        }
        trackCamX = trackSmoothX;
        trackCamZ = trackSmoothZ;
        trackCamY = trackSmoothY;
    }

    private static void updateCar(int idx, boolean anim) {
        Actor actor = bodyStates[idx];
        // A car still in 0x40 without 0x20 gets input 4 once trackStageTimer passes 10000.
        if ((actor.state & 0x40) != 0 && (actor.state & 0x20) == 0 && trackStageTimer > 10000) {
            applyInput(idx, 4, true);
        }

        if (trackStage == 4) {
            if ((actor.state & 0x4000) != 0) {
                updateBody(idx, false, false);
                updateBodyFrame(idx);
                if ((actor.state & 0x80) != 0) actor.state &= ~0x4000;
            } else if ((actor.state & 0x20) != 0) {
                if ((actor.state & 0x100) != 0) {
                    if (actor.phaseTime > 800) {
                        actor.state &= ~0x100;
                        actor.state |= 0x20;
                        actor.phaseTime = 0;
                        actor.boost = 0;
                        bodySprites[idx].position = 0x80000;
                        shadowSprites[idx].position = 0x80000;
                    }
                    updateBody(idx, false, false);
                } else {
                    // 0x200 has hysteresis: set above 4200, cleared below 2900, unchanged in
                    // between.
                    if (actor.speed > 4200) {
                        if ((actor.state & 0x200) == 0) {
                            actor.state |= 0x200;
                            if (gameMode == 11 && idx == currentPlayer) {
                            }
                        }
                    } else if (actor.speed < 2900 && (actor.state & 0x200) != 0) {
                        actor.state &= ~0x200;
                    }
                    updateBody(idx, false, false);
                }
            } else if ((actor.state & 0x80) != 0) {
                updateBody(idx, true, true);
            }
        }

        if (anim) {
            int i = idx;
            Actor a = bodyStates[i];
            boolean animateBody = false;
            boolean animateShadow = false;

            if ((a.state & 0x100) != 0) {
                if (bodySprites[i].frames != trackBoostFrames) {
                    switchAnimation(bodySprites[i], 1, trackBoostFrames, 800, (byte) 1, 100);
                }
                animateBody = true;
            } else if ((a.state & 0x4000) != 0) {
                if (bodySprites[i].frames != trackJumpFrames) {
                    switchAnimation(bodySprites[i], 1, trackJumpFrames, 0, (byte) 1, 128, a.animPosition >> 2);
                }
                animateBody = true;
            } else if ((a.state & 0x20) != 0) {
                if ((a.state & 0x02) != 0 && (a.state & 0x04) == 0 && bodySprites[i].frames != trackLeftFrames) {
                    // While one steering bit is held, hold drains here by 64 before the turn
                    // animation starts; with neither or both bits set, it drains by 32.
                    a.holdTime -= 64;
                    if (a.holdTime <= 0) {
                        switchAnimation(bodySprites[i], 1, trackLeftFrames, 0, (byte) 1, 350, a.animPosition);
                        a.holdTime = 0;
                    }
                } else if ((a.state & 0x04) != 0 && (a.state & 0x02) == 0 && bodySprites[i].frames != trackRightFrames) {
                    a.holdTime -= 64;
                    if (a.holdTime <= 0) {
                        switchAnimation(bodySprites[i], 1, trackRightFrames, 0, (byte) 1, 350, a.animPosition);
                        a.holdTime = 0;
                    }
                } else if (((a.state & 0x02) == 0 || (a.state & 0x04) != 0)
                        && ((a.state & 0x04) == 0 || (a.state & 0x02) != 0)) {
                    a.holdTime -= 32;
                    if (a.holdTime < 0) {
                        a.holdTime = 0;
                        if (bodySprites[i].frames != trackIdleFrames) {
                            switchAnimation(bodySprites[i], 1, trackIdleFrames, 0, (byte) 1, 350, a.animPosition);
                        }
                    }
                }
                // Shade from speed: 3400 gives 384, clamped to 256; 1700 gives 160. It then fades
                // to 0 as hold nears 350, and fades in over the first 350 ticks of timer.
                int bm = 1700 * (a.speed * a.speed / 3400) / 3400;
                int sm = 1700 * a.speed / 1700;
                int level = (256 * (bm + sm)) / 3400;
                a.layerBlend = level < 0 ? 0 : (level > 256 ? 256 : level);
                a.layerBlend = clampedLerp(a.layerBlend, 0, a.holdTime, 350);
                a.layerBlend = clampedLerp(0, a.layerBlend, a.phaseTime, 350);
                animateBody = true;
                animateShadow = true;
                updateBodyFrame(i);
            } else if ((a.state & 0x80) != 0) {
                // Finish animation by timer: idle below 128, cruise until 1356, then the result
                // animation. From 4556 the finish animation plays and 0x1000 and 0x2000 are
                // cleared.
                if (a.phaseTime < 128) {
                    if (bodySprites[i].frames != trackIdleFrames) {
                        switchAnimation(bodySprites[i], 1, trackIdleFrames, 1000, (byte) 1, 128, a.animPosition);
                    }
                } else if (a.phaseTime >= 128 && a.phaseTime < 1356) {
                    if (bodySprites[i].frames != trackCruiseFrames) {
                        switchAnimation(bodySprites[i], 1, trackCruiseFrames, 1100, (byte) 1, 256);
                    }
                } else if (a.phaseTime > 1356) {
                    if ((a.state & 0x1000) != 0 && bodySprites[i].frames != trackCrashFrames && a.phaseTime < 4556) {
                        switchAnimation(bodySprites[i], 7, trackCrashFrames, 3200, (byte) 1, 256);
                    } else if ((a.state & 0x2000) != 0 && bodySprites[i].frames != trackSpinFrames) {
                        switchAnimation(bodySprites[i], 7, trackSpinFrames, 1800, (byte) 1, 256);
                    } else if ((a.state & 0x1000) == 0 && (a.state & 0x2000) == 0
                            && bodySprites[i].frames != trackCruiseFrames && a.phaseTime < 4556) {
                        switchAnimation(bodySprites[i], 7, trackCruiseFrames, 0, (byte) 1, 256, (trackCruiseFrames.length - 2) << 16);
                    } else if ((a.state & 0x2000) == 0 && a.phaseTime >= 4556 && bodySprites[i].frames != trackFinishFrames) {
                        switchAnimation(bodySprites[i], 7, trackFinishFrames, 1300, (byte) 0, 256, 0);
                        a.state &= ~0x1000;
                        a.state &= ~0x2000;
                    }
                }
                animateBody = true;
            }

            if (animateBody) {
                advanceAnimation(bodySprites[i]);
                if (animateShadow) advanceAnimation(shadowSprites[i]);
            }
        }

        // hold rises 32 per call while exactly one of 0x02 and 0x04 is set, capped at 350; timer
        // always advances 32.
        if ((actor.state & 0x02) != 0 && (actor.state & 0x04) == 0
                || (actor.state & 0x04) != 0 && (actor.state & 0x02) == 0) {
            actor.holdTime += 32;
        }
        if (actor.holdTime > 350) actor.holdTime = 350;
        actor.phaseTime += 32;
    }


    /**
     * Advances one body by a tick: steering, speed and boost, movement, then segment tracking and
     * off-track recovery. skipSteer leaves steer untouched. skipTrack stops after movement and
     * clears 0x10 and 0x400.
     */
    private static void updateBody(int bodyIndex, boolean skipSteer, boolean skipTrack) {
        Actor body = bodyStates[bodyIndex];
        body.tickCount++;

        if (!skipSteer) {
            int steerRate;
            // Indices at or above playerCount take their steer rate from cars, so cars needs an
            // entry for each such body.
            if (bodyIndex >= playerCount) {
                steerRate = trackAiProfiles[bodyIndex - playerCount].steerRate;
            } else {
                steerRate = 1100;
            }
            if ((body.state & 0x400) != 0) {
                steerRate = 1000;
            }
            if ((body.state & 0x02) != 0 && (body.state & 0x04) == 0) {
                body.steer += steerRate;
            }
            if ((body.state & 0x04) != 0 && (body.state & 0x02) == 0) {
                body.steer -= steerRate;
            }
            // Steer stays within [-32768, 32768], so steer >> 8 used below is at most 128 in size.
            body.steer = body.steer < -32768 ? -32768 : (body.steer > 32768 ? 32768 : body.steer);
            // With 0x80 set, both turn flags are dropped and steer decays by 1/22 per tick, e.g.
            // 22000 becomes 21000.
            if ((body.state & 0x80) != 0) {
                body.state = (body.state & ~0x02);
                body.state = (body.state & ~0x04);
                body.steer = (body.steer * 21) / 22;
            }
        }

        if ((bodyStates[bodyIndex].state & 0x08) == 0) {
            body = bodyStates[bodyIndex];
            if ((body.state & 0x100) != 0) {
                if (body.phaseTime <= 300) {
                    body.boost += 80;
                } else {
                    body.boost -= 80;
                    if (body.boost < 0) {
                        body.boost = 0;
                    }
                }
            }
            // The same 81920 offset is added in updateBodyFrame and drawBodies and removed in
            // steerFromDirection; change them together.
            int angle = body.steer + 81920;
            int headingX = sampleSine(angle) >> 6;
            int headingZ = sampleCosine(angle) >> 6;
            // The last two arguments form a ratio that shrinks as speed grows: 170/171 at speed 0
            // and 170/1171 at speed 1000.
            body.dirX = interpolate(body.dirX, headingX, 170, 170 + body.speed + 1);
            body.dirZ = interpolate(body.dirZ, headingZ, 170, 170 + body.speed + 1);
            int alignment = blendPair(body.dirX, body.dirZ, headingX, headingZ);
            // Boost from 0x4000 rises by 240 per tick for 300 ticks after dashStart, then falls by
            // 240 per tick down to 0.
            if ((body.state & 0x4000) != 0 && (body.state & 0x80) == 0) {
                if (eventClock - body.dashStart < 300) {
                    body.boost += 240;
                } else {
                    body.boost -= 240;
                    if (body.boost < 0) {
                        body.boost = 0;
                    }
                }
            } else if ((body.state & 0x80) != 0) {
                // Speed decays only when positive, or when below 2000 after age passes 1000. The
                // local player's speed decays more slowly (34/35 against 31/32).
                if (body.speed > 0 || (body.phaseTime > 1000 && body.speed < 2000)) {
                    if (bodyIndex != currentPlayer) {
                        body.speed = (body.speed * 31) / 32;
                    } else {
                        body.speed = (body.speed * 34) / 35;
                    }
                }
                if (body.speed < 0) {
                    body.speed = 0;
                }
                if (body.boost != 0) {
                    body.boost = 0;
                }
            } else if ((body.state & 0x10) != 0 && (body.state & 0x4000) == 0) {
                body.speed -= 70;
                // Off track, speed drops 70 per tick but never below 880; a speed already under
                // 880 is raised to 880.
                if (body.speed < 880) {
                    body.speed = 880;
                }
            } else {
                body.speed += alignment >> 2;
                int maxSpeed = weightedSquare(40, alignment, 8) * 3400 >> 8;
                maxSpeed += 3400;
                int absSteer = body.steer >> 8 < 0 ? -(body.steer >> 8) : body.steer >> 8;
                // The cap falls with the square of steer. With maxSpeed 3400, absSteer 0 gives
                // 3400, 64 gives 2763 and 128 gives 850, a quarter.
                int speedCap = maxSpeed - ((maxSpeed - (maxSpeed >> 2)) * ((absSteer * absSteer) >> 7) >> 7);
                if (body.speed > speedCap) {
                    body.speed = speedCap;
                }
            }
        }

        body = bodyStates[bodyIndex];
        // A vy of 0 means resting on the surface, so gravity (103 per tick) acts only after a hop
        // or fall has set vy.
        if (body.velY != 0) {
            body.velY -= 103;
        }
        body.velX = ((body.speed + body.boost) * body.dirX) >> 8;
        body.velZ = ((body.speed + body.boost) * body.dirZ) >> 8;
        body.x += body.velX;
        body.y += body.velY;
        body.z += body.velZ;

        body.screenDepth = screenYOf(body.x, body.y, body.z);

        if (skipTrack) {
            if ((bodyStates[bodyIndex].state & 0x10) != 0) {
                bodyStates[bodyIndex].state = bodyStates[bodyIndex].state & ~0x10;
            }
            if ((bodyStates[bodyIndex].state & 0x400) != 0) {
                bodyStates[bodyIndex].state = bodyStates[bodyIndex].state & ~0x400;
            }
            return;
        }

        if ((bodyStates[bodyIndex].state & 0x80) != 0) {
            return;
        }

        int posX = body.x;
        int posZ = body.z;
        Buffer trackQuad = trackQuads[bodyIndex];

        int px = posX >> 8;
        int pz = posZ >> 8;
        int ax = trackQuad.quad[9] >> 8;
        int az = trackQuad.quad[11] >> 8;
        int bx = trackQuad.quad[6] >> 8;
        int bz = trackQuad.quad[8] >> 8;
        // cx, cz is twice the midpoint of quad corners 2 and 3, and (dirX, dirY) is perpendicular
        // to the edge between them.
        int cx = ax + bx;
        int cz = az + bz;
        px -= cx >> 1;
        pz -= cz >> 1;
        dirX = az - bz;
        dirY = -(ax - bx);
        int newSegment = trackQuad.row;
        int sign = blendPair(dirX, dirY, px, pz);
        // A negative side means the body has crossed that edge, so the row advances by at
        // most one per tick.
        if (sign < 0) {
            newSegment++;
        }
        // Passing the second-last segment ends the run. Flags are replaced by 0x80 alone, age
        // restarts and the row is held at segmentTotal - 2.
        if (newSegment > segmentTotal - 2 && (body.state & 0x80) == 0) {
            body.state = 0;
            body.phaseTime = 0;
            trackFinishers++;
            body.state = (body.state | 0x80);
            newSegment = segmentTotal - 2;
        }
        // The quad is copied again only when the segment really changes, and never once 0x80 is
        // set.
        if (newSegment != trackQuads[bodyIndex].row && (body.state & 0x80) == 0) {
            trackQuads[bodyIndex].row = newSegment;
            copyQuadPoints(trackQuads[bodyIndex], trackLeftEdge, trackRightEdge);
        }
        // Being above the surface with no vertical speed starts a fall (vy -1 when off track) or a
        // hop (vy 1100). 0x08 marks the body as airborne.
        if (body.y > trackQuads[bodyIndex].quad[7] && body.velY == 0 && (body.state & 8) == 0) {
            body.state = (body.state | 8);
            if ((body.state & 0x10) != 0) {
                body.velY = -1;
            } else {
                body.velY = 1100;
            }
            if (bodyIndex == currentPlayer) {
            }
        } else if (body.y <= trackQuads[bodyIndex].quad[7]) {
            // Landing sets 0x800 and clears 0x08; the body is then put exactly on the surface
            // height.
            if ((body.state & 8) != 0) {
                body.state = (body.state | 0x800);
                body.state = (body.state & ~0x08);
            }
            body.y = trackQuads[bodyIndex].quad[7];
            body.velY = 0;
        }
        if ((body.state & 8) == 0 && (body.state & 0x80) == 0) {
            boolean inTrack = insidePolygon(trackQuads[bodyIndex].quad, 4, posX, posZ);
            if (!inTrack) {
                // A body must be outside the quad on three ground ticks in a row before 0x10 is
                // set. One tick inside resets the count.
                if (trackQuads[bodyIndex].offTrackTicks < 2) {
                    trackQuads[bodyIndex].offTrackTicks++;
                } else {
                    body.state = (body.state | 0x10);
                }
            } else {
                trackQuads[bodyIndex].offTrackTicks = 0;
                body.state = (body.state & ~0x10);
            }
        }
        // Recovery below runs only while off track after that count has been reached.
        if ((body.state & 0x10) == 0 || trackQuads[bodyIndex].offTrackTicks < 2) {
            return;
        }

        px = body.x >> 8;
        pz = body.z >> 8;
        int bestDist = 0;
        int bestIndex = 0;
        for (int i = 0; i < 4; i++) {
            cx = trackQuad.quad[i * 3] >> 8;
            cz = trackQuad.quad[i * 3 + 2] >> 8;
            int dx = absDiff(px, cx);
            int dz = absDiff(pz, cz);
            int d = dx * dx + dz * dz;
            // i == 0 seeds bestDist, so bestIndex is always set and the first corner wins ties.
            if (d < bestDist || i == 0) {
                bestDist = d;
                bestIndex = i;
            }
        }
        int dist = integerSqrt(bestDist) << 8;
        // 17920 is 70 << 8. Within 70 coarse units of the nearest corner the body is left alone
        // and 0x400 is dropped.
        if (dist <= 17920) {
            body.state = (body.state & ~0x400);
            return;
        }
        int absVx = body.velX < 0 ? -body.velX : body.velX;
        int absVz = body.velZ < 0 ? -body.velZ : body.velZ;
        // 0x400 is set when the product of the absolute velocities, shifted down by 16, exceeds
        // offTrackTicks. Without 0x400, speed loses a quarter this tick.
        if (trackQuads[bodyIndex].offTrackTicks < (absVx * absVz) >> 16) {
            body.state = (body.state | 0x400);
        }
        if ((body.state & 0x400) == 0) {
            body.speed -= body.speed >> 2;
        }

        int ai = 0;
        int aj = 3;
        // If corner 1 or 2 is nearest, the edge from corner 1 to corner 2 is used; otherwise the
        // edge from corner 3 to corner 0. computeDirection leaves its result in dirX and dirY.
        if (bestIndex == 1 || bestIndex == 2) {
            ai = 2;
            aj = 1;
        }
        computeDirection(trackQuad.quad[aj * 3], trackQuad.quad[aj * 3 + 2], trackQuad.quad[ai * 3], trackQuad.quad[ai * 3 + 2], 8);
        int dx = dirX;
        int dz = dirY;
        sampleTrack(trackQuad.row);
        // Each term is halved before adding, so the sum cannot overflow. The result is a quarter
        // of the combined direction.
        int nx = (dx >> 1) + (trackDirX >> 1) >> 1;
        int nz = (dz >> 1) + (trackDirZ >> 1) >> 1;
        body.steer = steerFromDirection(nx, nz);
        // After realignment steer is held to ±25600, tighter than the ±32768 used while steering.
        body.steer = body.steer < -25600 ? -25600 : (body.steer > 25600 ? 25600 : body.steer);
    }

    /**
     * Turns a direction into a steer value by removing the 81920 offset and a further 32768.
     * Results below -65536 are wrapped up by 131072.
     */
    private static int steerFromDirection(int dx, int dz) {
        int steer;
        steer = (atan2Fixed(dz, dx) >> 8) - 81920 - 32768;
        if (steer < -65536) {
            steer += 131072;
        }
        return steer;
    }

    /**
     * lastSteer holds the steer last used, so the frame position is recomputed only when steer
     * changes. A change in flags or age alone does not update it.
     */
    private static void updateBodyFrame(int bodyIndex) {
        if (bodyStates[bodyIndex].lastSteer == bodyStates[bodyIndex].steer) {
            return;
        }
        bodyStates[bodyIndex].lastSteer = bodyStates[bodyIndex].steer;
        int angle = bodyStates[bodyIndex].steer + 81920;
        if ((bodyStates[bodyIndex].state & 0x20) != 0 && bodyStates[bodyIndex].phaseTime > 800) {
            if (bodyStates[bodyIndex].steer > 1) {
                angle += interpolate(100, 5000,
                        bodyStates[bodyIndex].steer, 32768);
            }
            if (bodyStates[bodyIndex].steer < -1) {
                angle -= interpolate(100, 5000,
                        -bodyStates[bodyIndex].steer, 32768);
            }
        }
        // Worked values: steer 0 gives angle 81920 and i = 8224, about half of 16384. Steer 32768
        // gives 64, and steer -32768 gives 16384.
        int i = (16384 - (angle - 49152 << 6) / 257);
        int j = (trackIdleFrames.length - 1 << 14);
        // The product is taken as a long because j is the table length minus one times 2^14. The
        // result is a 16.16 frame position: steer 0 gives about (length - 1) / 2, and steer -32768
        // gives the last frame.
        bodyStates[bodyIndex].animPosition = (int) ((long) j * i >> 14) << 2;
        // Both sprite layers get the same position so drawBodies blends matching frames.
        bodySprites[bodyIndex].position = bodyStates[bodyIndex].animPosition;
        shadowSprites[bodyIndex].position = bodyStates[bodyIndex].animPosition;
    }

    /**
     * Maps an action to flags: 1 sets 0x02, 2 sets 0x04, 3 clears both, and 4 sets 0x20 and turns
     * a pending 0x40 into 0x100.
     */
    private static void applyInput(int bodyIndex, int action, boolean pressed) {
        boolean nearPlayer = isInFinishZone(bodyIndex);
        boolean turnLocked = false;
        boolean isLocalPlayer = bodyIndex == currentPlayer && !demoMode;
        // The local player ignores turn input while 0x40, 0x100 or 0x4000 is set.
        if (isLocalPlayer && ((bodyStates[bodyIndex].state & 0x40) != 0 || (bodyStates[bodyIndex].state & 0x100) != 0)) {
            turnLocked = true;
        }
        if (isLocalPlayer && (bodyStates[bodyIndex].state & 0x4000) != 0) {
            turnLocked = true;
        }

        if (action == 1) {
            if (!turnLocked) {
                bodyStates[bodyIndex].state = bodyStates[bodyIndex].state | 2;
                // timer restarts only when this direction is the only one held.
                if ((bodyStates[bodyIndex].state & 2) != 0
                        && (bodyStates[bodyIndex].state & 4) == 0) {
                    bodyStates[bodyIndex].holdTime = 0;
                }
            }
            // Bodies other than players, and every body in gameMode 2, never hold both directions
            // at once.
            if (bodyIndex >= playerCount || gameMode == 2) {
                bodyStates[bodyIndex].state = (bodyStates[bodyIndex].state & ~4);
            }
        } else if (action == 2) {
            if (!turnLocked) {
                bodyStates[bodyIndex].state = bodyStates[bodyIndex].state | 4;
                if ((bodyStates[bodyIndex].state & 4) != 0
                        && (bodyStates[bodyIndex].state & 2) == 0) {
                    bodyStates[bodyIndex].holdTime = 0;
                }
            }
            if (bodyIndex >= playerCount || gameMode == 2) {
                bodyStates[bodyIndex].state = (bodyStates[bodyIndex].state & ~2);
            }
        } else if (action == 4) {
            bodyStates[bodyIndex].state = bodyStates[bodyIndex].state | 0x20;
            if ((bodyStates[bodyIndex].state & 0x40) != 0) {
                bodyStates[bodyIndex].state = (bodyStates[bodyIndex].state & ~0x40);
                bodyStates[bodyIndex].state = bodyStates[bodyIndex].state | 0x100;
                // Resetting age makes the 0x100 boost in updateBody rise for the next 300 ticks.
                bodyStates[bodyIndex].phaseTime = 0;

                if (isLocalPlayer) {
                    resetKeys();
                }
            }
        } else if (action == 3) {
            bodyStates[bodyIndex].state = (bodyStates[bodyIndex].state & ~4);
            bodyStates[bodyIndex].state = (bodyStates[bodyIndex].state & ~2);
        }
        // A boost starts only when 0x4000 is not already set. The local player cannot start one
        // while off track.
        if (nearPlayer && action == 4 && (bodyStates[bodyIndex].state & 0x4000) == 0
                && ((bodyStates[bodyIndex].state & 0x10) == 0 || !isLocalPlayer)) {
            bodyStates[bodyIndex].state = bodyStates[bodyIndex].state | 0x4000;
            bodyStates[bodyIndex].dashStart = eventClock;
            bodyStates[bodyIndex].boost = 0;
        }
    }

    /**
     * Sorts the queue, then runs each command. The high 16 bits choose the kind, and for kind 2
     * the low 16 bits hold the body index.
     */
    private static void drawBodies() {
        sortRenderQueue();
        for (int commandIndex = 0; commandIndex < renderCount; commandIndex++) {
            switch (renderQueue[commandIndex] >> 16) {
                case 3: {
                    int leftX = finishLineX(false);
                    int rightX = finishLineX(true);
                    int leftZ = finishLineZ(false);
                    int rightZ = finishLineZ(true);
                    int midX = leftX + rightX >> 1;
                    int lineY = finishLineY(true);
                    int midZ = leftZ + rightZ >> 1;
                    isOnScreen(midX, lineY, midZ);
                    drawScaled(16385, 0, screenX, screenY, 1024, 0);
                    break;
                }
                case 2: {
                    int bodyIndex = renderQueue[commandIndex] & 0xFFFF;
                    Actor body = bodyStates[bodyIndex];
                    int ax = body.x;
                    int ay = body.y;
                    int az = body.z;
                    // Off track, the body is drawn 400 higher and 400 lower on alternate frames.
                    if ((body.state & 0x10) != 0) {
                        if (trackRaceSteps % 2 == 0) {
                            ay += 400;
                        } else {
                            ay -= 400;
                        }
                    }
                    isOnScreen(ax, ay, az);
                    int steer = body.steer;
                    // After finishing, the steer used for drawing sweeps from 0 to 32768 over 800
                    // ticks, starting at age 128. The stored steer is not changed.
                    if ((body.state & 0x80) != 0 && body.phaseTime >= 128) {
                        steer = clampedLerp(0, 32768, body.phaseTime - 128, 800);
                    }
                    int angle = steer + 81920;
                    int zOffset = az - 512;
                    int yOffset = ay;
                    int xOffset = ax - 512;
                    int steerMag = (angle - 81920 < 0 ? -(angle - 81920) : angle - 81920) >> 8;
                    int size = clampedLerp(4096, 6144, steerMag, 128);
                    int depth = clampedLerp(24576, 17408, steerMag, 128);
                    int cornerIndex = 0;
                    int cosY = sampleCosine(-angle);
                    int sinY = sampleSine(-angle);
                    // The step equals the full width, so each loop runs exactly twice. Four
                    // corners fill corners[0..7] in the order (-x,-z), (-x,+z), (+x,-z), (+x,+z).
                    for (int x = -(size >> 1); x <= size >> 1; x += size) {
                        for (int z = -(depth >> 1); z <= depth >> 1; z += depth) {
                            corners[cornerIndex << 1] = ((x * cosY) >> 14) - ((z * sinY) >> 14) + xOffset;
                            corners[(cornerIndex << 1) + 1] = ((x * sinY) >> 14) + ((z * cosY) >> 14) + zOffset;
                            cornerIndex++;
                        }
                    }
                    // q = 0 uses corners 0, 1, 2 and q = 2 uses corners 1, 2, 3, so the two
                    // triangles cover the rectangle.
                    for (int q = 0; q <= 2; q += 2) {
                        graphics.setColor(0xFF9E00);
                        fillTriangle(
                                screenXOf(corners[0 + q], corners[1 + q]),
                                screenYOf(corners[0 + q], yOffset, corners[1 + q]),
                                screenXOf(corners[2 + q], corners[3 + q]),
                                screenYOf(corners[2 + q], yOffset, corners[3 + q]),
                                screenXOf(corners[4 + q], corners[5 + q]),
                                screenYOf(corners[4 + q], yOffset, corners[5 + q]));
                    }
                    if (
                            (body.state & 0x20) != 0
                                    && (body.state & 0x4000) == 0
                                    && (gameMode == 11 || demoMode || gameMode == 2)
                    ) {
                        Player sprA = bodySprites[bodyIndex];
                        Player sprB = shadowSprites[bodyIndex];
                        int blend = body.layerBlend;
                        int cx = screenX;
                        int cy = screenY;
                        int frac = (sprA.position & 0xFFFF) >> 8;
                        short frameA0 = sprA.frames[getCurrentIndex(sprA)];
                        short frameA1 = sprA.frames[wrapPosition(sprA, (sprA.position >> 16) + 1)];
                        short frameB0 = sprB.frames[getCurrentIndex(sprB)];
                        short frameB1 = sprB.frames[wrapPosition(sprB, (sprB.position >> 16) + 1)];
                        // Four frames, each paired with its weight; the heaviest pair is moved to the front.
                        blendWeights[0] = frameA0;
                        // The weights are bilinear in frac and blend; when both lie in 0..256
                        // they add up to 65536.
                        blendWeights[1] = (256 - frac) * (256 - blend);
                        blendWeights[2] = frameA1;
                        blendWeights[3] = frac * (256 - blend);
                        blendWeights[4] = frameB0;
                        blendWeights[5] = (256 - frac) * blend;
                        blendWeights[6] = frameB1;
                        blendWeights[7] = frac * blend;
                        // Only the first pair ends up the heaviest; the other three stay unsorted.
                        for (int n = 1; n < 4; n++) {
                            if (blendWeights[1] < blendWeights[(n << 1) + 1]) {
                                swapTemp = blendWeights[0];
                                blendWeights[0] = blendWeights[n << 1];
                                blendWeights[n << 1] = swapTemp;
                                swapTemp = blendWeights[1];
                                blendWeights[1] = blendWeights[(n << 1) + 1];
                                blendWeights[(n << 1) + 1] = swapTemp;
                            }
                        }
                        drawSprite(sprA.sheetId, blendWeights, 4, cx, cy, 1024, 0);
                    } else {
                        drawAnimation(bodySprites[bodyIndex], screenX, screenY);
                    }
                    break;
                }
                default: {
                    drawQueuedItem(commandIndex);
                    break;
                }
                case 1: {
                    break;
                }
            }
        }
    }

    /**
     * Draws the background, track edges, marks, start posts, bodies and overlays in that order,
     * each painting over the one before.
     */
    private static void drawScene() {
        screenBaseY = trackCamShift;
        projCameraX = trackCamX;
        projCameraY = trackCamY;
        projCameraZ = trackCamZ;
        graphics.setColor(0xF3F6FA);
        graphics.fillRect(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);

        isOnScreen(trackOriginX, 0, trackOriginZ);
        drawScaled(16384, 0, screenX, screenY, 1024, 0);

        // Only segments from 9 behind to 13 ahead of the player are drawn, clamped to the track.
        int minSeg = trackQuads[currentPlayer].row - 9;
        if (minSeg < 0) {
            minSeg = 0;
        }
        int maxSeg = trackQuads[currentPlayer].row + 13;
        if (maxSeg > segmentTotal) {
            maxSeg = segmentTotal;
        }
        if (gameMode == 1) {
            minSeg = flyoverRow - 9 - 3;
            if (minSeg < 0) {
                minSeg = 0;
            }
            maxSeg = flyoverRow + 13 + 5 > segmentTotal ? segmentTotal : flyoverRow + 13 + 5;
        }

        int[] leftPoints = trackLeftEdge;
        int[] rightPoints = trackRightEdge;
        // Each step joins point i to point i + 1, so the loop stops at maxSeg - 1. Each point
        // takes three ints.
        for (int i = minSeg; i < maxSeg - 1; i++) {
            int iA = i * 3;
            int iB = (i + 1) * 3;
            isOnScreen(leftPoints[iA + 0], leftPoints[iA + 1], leftPoints[iA + 2]);
            int ax0 = screenX;
            int ay0 = screenY;
            isOnScreen(leftPoints[iB + 0], leftPoints[iB + 1], leftPoints[iB + 2]);
            int bx0 = screenX;
            int by0 = screenY;
            isOnScreen(rightPoints[iA + 0], rightPoints[iA + 1], rightPoints[iA + 2]);
            int ax1 = screenX;
            int ay1 = screenY;
            isOnScreen(rightPoints[iB + 0], rightPoints[iB + 1], rightPoints[iB + 2]);
            drawEdgeLine(ax0, ay0, bx0, by0, false);
            drawEdgeLine(ax1, ay1, screenX, screenY, true);
            // A cross line is drawn at every fourth segment.
            if (i % 4 == 0) {
                graphics.setColor(0xCCCEFA);
                graphics.drawLine(ax0, ay0, ax1, ay1);
            }
        }

        int[] marks = breakpoints;
        for (int i = 0; i < marks.length; i++) {
            int gi = marks[i];
            if (gi >= minSeg && gi <= maxSeg) {
                // Mark gi refers to point gi - 1. The clamp keeps gi 0, or a mark past the end,
                // reading three valid ints.
                int idx = (gi - 1) * 3;
                int limit = rightPoints.length - 3;
                idx = idx < 0 ? 0 : (idx > limit ? limit : idx);
                isOnScreen(leftPoints[idx + 0], leftPoints[idx + 1], leftPoints[idx + 2]);
                int ax = screenX;
                int ay = screenY;
                isOnScreen(rightPoints[idx + 0], rightPoints[idx + 1], rightPoints[idx + 2]);
                int bx = screenX;
                int by = screenY;
                graphics.setColor(0xC1D7ED);
                // Two triangles fill a band 19 pixels tall below the line between the two edge
                // points.
                fillTriangle(ax, ay, bx, by, bx, by + 19);
                fillTriangle(ax, ay, bx, by + 19, ax, ay + 19);
            }
        }

        // Start posts appear only near the beginning: six posts spaced 1/7 to 6/7 across point 1
        // of the two edges, offset ±2624 in x and z on each side.
        if (trackQuads[currentPlayer].row < 22) {
            graphics.setColor(0x969696);
            for (int i = 0; i < 6; i++) {
                int p = interpolate(trackLeftEdge[3], trackRightEdge[3], i + 1, 7);
                int q = interpolate(trackLeftEdge[5], trackRightEdge[5], i + 1, 7);
                isOnScreen(p + 2624, trackRightEdge[4], q - 2624);
                drawBlendedStrip(screenX - 1, screenY - 28, 2, 28, 0x222222, 0xDDDDDD);
                isOnScreen(p - 2624, trackRightEdge[4], q + 2624);
                drawBlendedStrip(screenX - 1, screenY - 28, 2, 28, 0x222222, 0xDDDDDD);
            }
        }

        clearRenderQueue();
        // The kind-3 command is queued only when the visible range reaches the last two segments.
        if (maxSeg > segmentTotal - 2) {
            renderQueue[renderCount] = 3 << 16;
            renderCount++;
        }
        // Only the local player's body is queued here.
        renderQueue[renderCount] = (2 << 16) | currentPlayer;
        renderCount++;
        drawBodies();
        graphics.setColor(0x1FDF1F);
        if (
                (trackStage == 4
                        || (isInFinishZone(currentPlayer) && (gameMode == 11 || gameMode == 2)))
                && blinkOn
        ) {
            boolean markerActive;
            if (isInFinishZone(currentPlayer) && (bodyStates[currentPlayer].state & 0x10) == 0) {
                markerActive = bodyStates[currentPlayer].dashStart > 0
                        || (bodyStates[currentPlayer].state & 0x80) != 0;
            } else {
                markerActive = (bodyStates[currentPlayer].state & 0x40) == 0;
            }
            if (gameMode != 2) {
                drawPointer(64, 74, markerActive);
            }
        }
        if (gameMode == 11) {
            graphics.setColor(0xFAFFFA);
            if (trackStage < 4 || (trackStage == 4 && trackStageTimer < 1250)) {
                if ((bodyStates[currentPlayer].state & 4) == 0) {
                    showHint(trackStage - 2, 1250);
                }
            }
        }
    }


    /**
     * Paints two one-pixel columns, each 28 pixels tall; w and h are not read. The first column is
     * pure c1 and the second mixes 171/256 of c1 with 85/256 of c2.
     */
    private static void drawBlendedStrip(int x, int y, int w, int h, int c1, int c2) {
        int weight = 0;
        for (int column = x; column < x + 2; column++) {
            // Red and blue are blended together under the 0xFF00FF mask and green alone under
            // 0xFF00, so a weight of up to 256 cannot carry into the next channel. The final >> 8
            // undoes the weight, e.g. red 0xFF at weight 171 gives 0xAA55 >> 8 = 0xAA.
            graphics.setColor(((((c1 & 0xFF00FF) * (256 - weight) + (c2 & 0xFF00FF) * weight) & 0xFF00FF00) | (((c1 & 0xFF00) * (256 - weight) + (c2 & 0xFF00) * weight) & 0xFF0000)) >> 8);
            graphics.fillRect(column, y, 1, 28);
            weight += 85;
        }

    }

    private static void buildTrack() {
        int[] angles = loadInts(4, 1444, 84, null);
        int[] angleSteps = loadInts(4, 304, 1120, null);
        segmentTotal = angleSteps.length + 1;
        trackLeftEdge = new int[segmentTotal * 3];
        trackRightEdge = new int[trackLeftEdge.length];
        checkpointCount = 0;
        // This reads as ((segmentTotal / 8 + 1) << 2) + 3, e.g. 281 segments give 36 * 4 + 3 = 147
        // slots.
        checkpointCapacity = (segmentTotal / 8 + 1 << 2) + 3;
        checkpoints = new int[checkpointCapacity];
        breakpoints = loadInts(4, 1424, 20, null);
        for (int curve = 0; curve < angles.length; curve++) {
            // This parses as (320 + h) << 8, so a loaded 0 becomes 81920.
            angles[curve] = 320 + angles[curve] << 8;
        }
        int lastDrop = 0;
        int lastRise = 0;
        int quarterTurn = 32768;
        int breakpointIndex = 0;
        int angleIndex = 10 + angleSteps[0];
        trackOriginX = 4160000;
        int x = trackOriginX;
        int y = 0;
        trackOriginZ = 4160000;
        int z = trackOriginZ;
        for (int segment = 0; segment < segmentTotal; segment++) {
            // Only the next breakpoint is compared, so breakpoints must be ascending. Each match
            // lowers y by 3840, and -1 stops all further checks once the list is used up.
            if (breakpointIndex >= 0 && breakpoints.length > 0 && segment == breakpoints[breakpointIndex]) {
                y -= 3840;
                breakpointIndex++;
                if (breakpointIndex >= breakpoints.length) {
                    breakpointIndex = -1;
                }
            }
            x += 16640 * sampleSine(angles[angleIndex]) >> 14;
            z += 16640 * sampleCosine(angles[angleIndex]) >> 14;
            int rawIndex;
            // The next curve index is the current one plus the per-segment delta, clamped to
            // 0..angles.length-1. angleSteps has segmentTotal-1 entries, so the last two segments
            // use a delta of 0 to avoid reading past its end.
            int nextAngleIndex = (rawIndex = angleIndex + (segment >= segmentTotal - 2 ? 0 : angleSteps[segment + 1])) < 0 ? 0 : (rawIndex > angles.length - 1 ? angles.length - 1 : rawIndex);
            if (nextAngleIndex > angleIndex) {
                lastRise++;
                lastDrop = 0;
            } else {
                if (nextAngleIndex < angleIndex) {
                    lastDrop++;
                    lastRise = 0;
                } else {
                    lastDrop = 0;
                    lastRise = 0;
                }
            }
            int midAngle = angles[angleIndex] + angles[nextAngleIndex] >> 1;
            angleIndex = nextAngleIndex;
            int edgeAngle;
            // Both edges sit 32640 units from the centreline, turned +32768 and -32768 from the
            // mean of the old and new angles.
            trackLeftEdge[segment * 3] = x + (32640 * sampleSine(edgeAngle = midAngle + quarterTurn) >> 14);
            trackLeftEdge[segment * 3 + 2] = z + (32640 * sampleCosine(edgeAngle) >> 14);
            trackLeftEdge[segment * 3 + 1] = y;
            trackRightEdge[segment * 3] = x + (32640 * sampleSine(edgeAngle = midAngle - quarterTurn) >> 14);
            trackRightEdge[segment * 3 + 2] = z + (32640 * sampleCosine(edgeAngle) >> 14);
            trackRightEdge[segment * 3 + 1] = y;
            // One particle every 8th segment from segment 8 on. The inset, out of 20, starts at 10
            // and moves by the length of the current run of rising or falling angles.
            if (segment % 8 == 0 && segment > 2) {
                int inset = lastDrop > 0 ? 10 + lastDrop : (lastRise > 0 ? 10 - lastRise : 10);
                if (segment == 40) {
                    inset >>= 3;
                }
                if (segment == 88) {
                    inset >>= 2;
                }
                if (segment == 96) {
                    inset >>= 2;
                }
                if (segment == 104) {
                    inset >>= 1;
                }
                int particleX = interpolate(trackLeftEdge[segment * 3], trackRightEdge[segment * 3], inset, 20);
                int particleZ = interpolate(trackLeftEdge[segment * 3 + 2], trackRightEdge[segment * 3 + 2], inset, 20);
                addCheckpoint(particleX, trackRightEdge[segment * 3 + 1], particleZ, segment);
            }
        }
        // The final particle is two steps past the last centre point, since >> 13 doubles the step
        // used in the loop.
        addCheckpoint(
                x + (16640 * sampleSine(angles[angleIndex]) >> 13),
                y,
                z + (16640 * sampleCosine(angles[angleIndex]) >> 13),
                segmentTotal);
    }

    private static int copyQuadPoints(Buffer trackQuad, int[] leftPoints, int[] rightPoints) {
        // Quads need segment index+2, so the last two segments yield nothing and return 0. The
        // corners are stored left i, right i, right i+2, left i+2, which walks around the quad.
        if ((trackQuad.row + 2) * 3 < leftPoints.length) {
            trackQuad.quad[0] = leftPoints[trackQuad.row * 3];
            trackQuad.quad[1] = leftPoints[trackQuad.row * 3 + 1];
            trackQuad.quad[2] = leftPoints[trackQuad.row * 3 + 2];
            trackQuad.quad[3] = rightPoints[trackQuad.row * 3];
            trackQuad.quad[4] = rightPoints[trackQuad.row * 3 + 1];
            trackQuad.quad[5] = rightPoints[trackQuad.row * 3 + 2];
            trackQuad.quad[6] = rightPoints[(trackQuad.row + 2) * 3];
            trackQuad.quad[7] = rightPoints[(trackQuad.row + 2) * 3 + 1];
            trackQuad.quad[8] = rightPoints[(trackQuad.row + 2) * 3 + 2];
            trackQuad.quad[9] = leftPoints[(trackQuad.row + 2) * 3];
            trackQuad.quad[10] = leftPoints[(trackQuad.row + 2) * 3 + 1];
            trackQuad.quad[11] = leftPoints[(trackQuad.row + 2) * 3 + 2];
            return 1;
        }
        return 0;
    }

    private static boolean readTrackResult(int index) {
        try {
            trackResults[index] = dataIn.readInt();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void initRace() {
        loadImages(1);
        loadImages(6);
        if (eventList[eventIndex] == 3) {
            gradientStopCount = 7;
            gradientStops[1] = 0xe1ecf6;
            gradientStops[3] = 0xe1ecf6;
            gradientStops[5] = 0x98c5f5;
            gradientStops[7] = 0xf3f6fa;
            gradientStops[9] = 0x98c5f5;
            gradientStops[11] = 0xe1ecf6;
        } else {
            gradientStopCount = 15;
            gradientStops[1] = 0xe1ecf6;
            gradientStops[3] = 0xe1ecf6;
            gradientStops[5] = 0x98c5f5;
            gradientStops[7] = 0xf3f6fa;
            gradientStops[9] = 0x98c5f5;
            gradientStops[11] = 0xe1ecf6;
            gradientStops[13] = 0x98c5f5;
            gradientStops[15] = 0xf3f6fa;
            gradientStops[17] = 0x98c5f5;
            gradientStops[19] = 0xe1ecf6;
        }
        raceStarted = false;
        cameraLookAhead = 0;
        lookAheadSmooth = 0;
        carTotal = 6;
        racers = new Actor[carTotal];
        racerMeters = new Timer[carTotal];
        racerSprites = new Player[carTotal];
        for (int car = 0; car < carTotal; car++) {
            racers[car] = new Actor();
            racerMeters[car] = createMeter();
            resetMeter(racerMeters[car], competitorSeeds[car % competitorCount], car < playerCount);
            racerSprites[car] = new Player();
            racerSprites[car].active = false;
        }
        racerFinishTimes = new int[carTotal];
        for (int car = 0; car < carTotal; car++) {
            racerFinishTimes[car] = 0;
        }
        if (eventList[eventIndex] == 3) {
            loadImages(2);
            // Four lap slots per car: 6 cars use 24 of the 28.
            stationTimes = new int[28];
            shotResults = new int[10];
            targetFlags = new boolean[120];
            for (int lap = 0; lap < 28; lap++) {
                stationTimes[lap] = 0;
            }
            for (int cp = 0; cp < targetFlags.length; cp++) {
                targetFlags[cp] = false;
            }
        }
        initRenderQueue();
        // The first reset prepares the cars for the offline simulation. The second puts actors and
        // random states back at the start, because the simulation advances them.
        resetCars();
        simulateCourseRace();
        resetCars();
    }

    private static void resetCars() {
        for (int car = 0; car < carTotal; car++) {
            resetMeter(racerMeters[car
                    ], competitorSeeds[car % competitorCount], car < playerCount);
            resetActor(racers[car]);
            racers[car].z = laneZFor(car, true);
            setActorState(racers[car], 0);
            if (eventList[eventIndex] == 3) {
                // Slots 1 and 3 are restored from slots 0 and 2, which keep the per-side values
                // written by simulateCourseRace.
                stationTimes[(car << 2) + 1] = stationTimes[car << 2];
                stationTimes[(car << 2) + 3] = stationTimes[(car << 2) + 2];
            }
            startAnimation(racerSprites[car], 5, courseGridAnim, 10000, (byte) 0);
            // % 16777215 limits the colour to 0..0xFFFFFE.
            racerSprites[car].position = nextPositiveRandom() % 16777215;
            racerSprites[car].position = racerSprites[car].position;
        }
        raceStartClock = stateTicks;
        raceTicks = 0;
        finalStretch = false;
        if (eventList[eventIndex] == 3) {
            resetRound();
            // Only odd flags are cleared, so the even flags set by simulateCourseRace survive the
            // reset.
            for (int cp = 0; cp < targetFlags.length; cp += 2) {
                targetFlags[cp + 1] = false;
            }
        }
        updateCourseCamera();
        updateCourseCamera();
        // lookAheadSmooth starts from the angle left by the camera updates, so updateLookAhead's
        // smoothing does not jump on its first frame.
        lookAheadSmooth = cameraLookAhead;
        cameraLookAhead = 0;
    }

    private static void simulateCourseRace() {
        for (int slot = playerCount; slot < competitorCount; slot++) {
            int[] params = profiles[slot].stats;
            int idx = slot;
            int savedElapsed = eventClock;
            // Each value is jittered to (32p + r) / 33 with r below 2p, roughly p +/- 3%, e.g. p =
            // 50 gives 48..51.
            int startSkill = (32 * params[4] + nextPositiveRandom() % (2 * params[4])) / 33;
            // The discarded draw keeps the rest of the random sequence in step.
            nextPositiveRandom();
            int cadence = (32 * params[6] + nextPositiveRandom() % (2 * params[6])) / 33;
            int brakeChance = (32 * params[7] + nextPositiveRandom() % (2 * params[7])) / 33;
            int hitChance = (32 * params[16] + nextPositiveRandom() % (2 * params[16])) / 33;
            int baseDist = params[18];
            int steps = 101 - startSkill;
            eventClock = steps * 32;
            setActorState(racers[idx], 2);
            if (eventList[eventIndex] == 3) {
                if (gameMode == 2) {
                    stationTimes[(idx << 2) + 1] = 380;
                    stationTimes[idx << 2] = 380;
                    stationTimes[(idx << 2) + 3] = 380;
                    stationTimes[(idx << 2) + 2] = 380;
                    int flat = flatIndex(idx, 0, 0);
                    targetFlags[flat + 8] = true;
                    targetFlags[flat + 6] = true;
                    targetFlags[flat + 4] = true;
                    targetFlags[flat] = true;
                    targetFlags[flat + 2] = false;
                } else {
                    for (int side = 0; side < 2; side++) {
                        int total = baseDist;
                        int penalized = 0;
                        for (int k = 0; k < 5; k++) {
                            total += nextPositiveRandom() % params[17];
                            boolean hit;
                            // Only the first failed roll on a side adds the 5000 penalty.
                            if (!(hit = nextPositiveRandom() % 100 < hitChance) && penalized == 0) {
                                total += 5000;
                                penalized = 1;
                            }
                            int row = 5 - resolveSlotIndex(idx, false);
                            targetFlags[flatIndex(row, side, k)] = hit;
                        }
                        int ticks = total / 32;
                        stationTimes[(idx << 2) + (side << 1) + 1] = ticks;
                        stationTimes[(idx << 2) + (side << 1)] = ticks;
                    }
                }
            }
            // Course length: mode 0 gives 26400 or 79200. Otherwise it is 41760 when gameMode is
            // 2, else 151500. The same expression is repeated in updateLookAhead.
            int finish = eventList[eventIndex] == 0
                          ? (gameMode == 2 ? 80 : 240) * 330
                          : (gameMode == 2
                             ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                             : (gameMode == 2 ? 13200 : 40260) * 3 + 30720);
            // The simulation runs until 5120 or 10240 short of the finish, then finishes with the
            // braking logic below.
            while (racers[idx].x < finish - (gameMode == 2 ? 5120 : 10240)) {
                if (racers[idx].state == 2) {
                    pressMeter(racerMeters[idx], racerMeters[idx].expectedSide, idx == currentPlayer);
                }
                int stop = steps + 4 + (100 - cadence) / 5;
                for (; steps < stop; eventClock += 32) {
                    updateRacer(idx, false);
                    steps++;
                }
            }
            // An early brake starts 4600 plus up to 3072 units before the finish, and the margin
            // shrinks as brakeChance rises.
            int earlyBrake = nextPositiveRandom() % 100 < brakeChance ? 1 : 0;
            int brakePoint = finish;
            if (earlyBrake != 0) {
                brakePoint -= 4600;
                brakePoint -= (100 - brakeChance) * 3072 / 100;
            }
            for (; racers[idx].x < brakePoint; eventClock += 32) {
                updateRacer(idx, false);
                steps++;
            }
            if (earlyBrake != 0) {
                pressMeter(racerMeters[idx], 2, false);
                for (; racers[idx].x < finish; eventClock += 32) {
                    updateRacer(idx, false);
                    steps++;
                }
            }
            // The simulation advanced the shared tick counter, so the saved value is put back
            // before the live race.
            eventClock = savedElapsed;
            racerFinishTimes[slot] = scaleStep(racers[idx].x, finish, racers[idx].speed >> 8, steps);
            // Re-seeding makes the live race draw the same random sequence as before the
            // simulation.
            resetMeter(racerMeters[slot], competitorSeeds[slot % competitorCount], slot < playerCount);
            setResult(slot, racerFinishTimes[slot], formatTime(racerFinishTimes[slot]));
        }

    }

    private static int laneZFor(int index, boolean bySlot) {
        if (gameMode == 2 && index == carTotal - 1) {
            index = 0;
        }
        if (bySlot) {
            index = 5 - resolveSlotIndex(index, true);
        }
        // Slots are 499 apart, ending at 256 for index 5, e.g. index 0 gives -2239.
        return (index - 5) * 499 + 256;
    }

    private static void updateLookAhead() {
        // A heading of 36000 maps to -32 and 18000 maps to -16. The << 10 keeps precision through
        // the division.
        cameraLookAhead = (racerMeters[currentPlayer].power << 10) / 36000 * -32 >> 10;
        if (racers[currentPlayer].x < 1024) {
            // Over the first 1024 units the angle blends linearly from 128 * (state, plus 1 in
            // mode 11) / 3 to the heading-based value.
            cameraLookAhead = (((0 * (3 - (racers[currentPlayer].state + (gameMode == 11 ? 1 : 0))) + 128 * (racers[currentPlayer].state + (gameMode == 11 ? 1 : 0))) / 3) * (1024 - racers[currentPlayer].x) + cameraLookAhead * racers[currentPlayer].x) / 1024;
        }
        int finishLine = eventList[eventIndex] == 0
                          ? (gameMode == 2 ? 80 : 240) * 330
                          : (gameMode == 2
                             ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                             : (gameMode == 2 ? 13200 : 40260) * 3 + 30720);
        if (racers[currentPlayer].x >= finishLine) {
            cameraLookAhead -= 32;
        } else if (racers[currentPlayer].x + (gameMode == 2 ? 5120 : 10240) >=
                (eventList[eventIndex] == 0
                 ? (gameMode == 2 ? 80 : 240) * 330 :
                 (gameMode == 2
                  ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                  : (gameMode == 2 ? 13200 : 40260) * 3 + 30720))
                    && racers[currentPlayer].x <
                    (eventList[eventIndex] == 0
                     ? (gameMode == 2 ? 80 : 240) * 330
                     : (gameMode == 2
                        ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                        : (gameMode == 2 ? 13200 : 40260) * 3 + 30720))) {
            cameraLookAhead += 32;
        }
        cameraLookAhead += 128;
        int smoothing = 64;
        if (racers[currentPlayer].state < 2) {
            smoothing = 128;
        }
        // This is an exponential filter: 64/1024 of the new value per call, or 128/1024 while
        // state is below 2. Both fields end up equal.
        cameraLookAhead = lookAheadSmooth = (lookAheadSmooth * (1024 - smoothing) + cameraLookAhead * smoothing) / 1024;
    }

    private static void updateCourseCamera() {
        // An arithmetic shift, so a negative offset lifts by a rounded-down negative amount.
        int lift = racerMeters[currentPlayer].boost >> 6;
        int camHeight;
        int camDepth;
        int camTilt;
        if (eventList[eventIndex] == 0) {
            camHeight = 1024;
            camDepth = 1024;
            camTilt = 2560;
            setCamera(racers[currentPlayer].x + cameraLookAhead - lift, 1024, 1024, 2560);
            // After the first eighth of the course, camHeight fades from 1024 to 0 and camTilt from
            // 2560 to -3840 over the next four eighths. For example, 26400 gives a start of 3300
            // and a span of 13200.
            if (racers[currentPlayer].x > (gameMode == 2 ? 80 : 240) * 330 >> 3) {
                int progress = racers[currentPlayer].x - ((gameMode == 2 ? 80 : 240) * 330 >> 3);
                int span = (gameMode == 2 ? 80 : 240) * 330 >> 3 << 2;
                if (progress > span) {
                    progress = span;
                }
                camHeight = (1024 * (span - progress) + progress * 0) / span;
                camTilt = (2560 * (span - progress) + progress * -3840) / span;
            }
        } else {
            camHeight = 768;
            camDepth = 1792;
            camTilt = -1280;
            setCamera(racers[currentPlayer].x + cameraLookAhead - lift, 768, 1792, -1280);
            for (int side = 0; side < 2; side++) {
                int base;
                int dist;
                // dist is the absolute distance from the player to a point set by the side and the
                // player's slot, spaced 2560 per slot. Within 10240 the camera leans toward -256
                // and -5120.
                if ((dist = (base = side == 0
                          ? (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280 : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280)
                          : (gameMode == 2
                             ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                             : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)) + (5 - resolveSlotIndex(currentPlayer, true)) * 2560 - racers[currentPlayer].x < 0
                     ? -(base + (5 - resolveSlotIndex(currentPlayer, true)) * 2560 - racers[currentPlayer].x)
                     : (base + (5 - resolveSlotIndex(currentPlayer, true)) * 2560 - racers[currentPlayer].x)) < 10240) {
                    camHeight = interpolate(camHeight, -256, 10240 - dist, 10240);
                    camTilt = interpolate(camTilt, -5120, 10240 - dist, 10240);
                }
            }
        }
        if (eventList[eventIndex] == 0) {
            screenBaseY = -1;
        } else {
            screenBaseY = 10;
        }
        // This last call uses the adjusted values and sets the camera for the frame.
        setCamera(racers[currentPlayer].x + cameraLookAhead - lift, camHeight, camDepth, camTilt);
    }


    /**
     * Advances one racer by a tick. State 2 is on track, 3 to 7 are the station sequence used only
     * on race type 3, 8 is finished and slowing, and 9 to 11 are end poses. When animate is true it
     * also drives that racer's animation and voice.
     */
    private static void updateRacer(int index, boolean animate) {
        Actor actor;
        if ((actor = racers[index]).state == 8) {
            drainMeter(racerMeters[index]);
            // once stopped, pick the pose from the finish times: fastest, slowest or other
            if (racerMeters[index].power <= 0) {
                int min = 0;
                int max = 0;
                // Zero means no time yet, so min moves to the smallest nonzero time. If every time
                // is zero it ends on the last index. With fewer than two results, min and max both
                // stay 0.
                for (int i = 1; i < competitorCount; ++i) {
                    if (results[min] == 0) {
                        min = i;
                    }
                    if (results[i] < results[min] && results[i] != 0) {
                        min = i;
                    }
                    if (results[i] > results[max]) {
                        max = i;
                    }
                }
                boolean allFinished = true;
                for (int j = 0; j < competitorCount; ++j) {
                    if (results[j] == 0) {
                        allFinished = false;
                        break;
                    }
                }
                // The slowest pose is given only when the player is in the last racer slot and
                // every racer has a time. Otherwise max is -1, which matches no index.
                if (currentPlayer != playerCount - 1 || !allFinished) {
                    max = -1;
                }
                if (min == index) {
                    setActorState(actor, 9);
                } else if (max == index) {
                    setActorState(actor, 10);
                } else {
                    setActorState(actor, 11);
                }
            }
        } else if (actor.state == 2 && (racerMeters[index].boostStart > 0 || racers[index].x + (gameMode == 2 ? 5120 : 10240) < (eventList[eventIndex] == 0
                ? (gameMode == 2 ? 80 : 240) * 330
                : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : (gameMode == 2 ? 13200 : 40260) * 3 + 30720) || racers[index].x
                >= (eventList[eventIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330
                : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : (gameMode == 2 ? 13200 : 40260) * 3 + 30720))) {
            // Reached only while boosting, while more than 5120 (mode 2) or 10240 before the
            // finish, or once past it. Inside that last stretch without a boost, the velocity is
            // left unchanged.
            updateMeter(racerMeters[index], index < playerCount);
        }
        if (actor.state == 2 || actor.state == 8) {
            if (racerMeters[index].power >= 0) {
                // precisePosition carries 8 fractional bits, and speed scales velocity by 330/256.
                // With velocity 256 and no boost, speed is 330, so position gains 1 per tick and
                // 74/256 carries over.
                actor.speed = (racerMeters[index].power + racerMeters[index].boost) * 330 >> 8;
                actor.precisePosition += actor.speed;
                actor.x = (int) (actor.precisePosition >> 8);
            } else if (actor.state == 2 && raceTicks << 5 > 10000) {
                racerMeters[index].power = 0;
            }
        }
        if (actor.state == 2) {
            // Race type 0 ends at 26400 in mode 2 and 79200 otherwise. Other types end at 41760 in
            // mode 2 and 151500 otherwise. The same formula is repeated in the guard above and in
            // nearFinish below.
            final int finishLine = eventList[eventIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330
                    : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : (gameMode == 2 ? 13200 : 40260) * 3 + 30720;
            final int lapLength = eventList[eventIndex] == 0 ? 52800 : 39600;
            if (finishLine - racers[index].x < lapLength && index == currentPlayer && !finalStretch) {
                finalStretch = true;
            }
            if (racers[index].x >= finishLine) {
                setActorState(actor, 8);
                racerMeters[index].boost = 0;
                if (index == currentPlayer && !demoMode) {
                    racerFinishTimes[currentPlayer] = scaleStep(racers[index].x, finishLine, racers[index].speed >> 8, raceTicks);
                    if (!demoMode) {
                        if (gameMode != 2) {
                            setResult(currentPlayer, racerFinishTimes[currentPlayer], formatTime(racerFinishTimes[currentPlayer]));
                            setState(12);
                        } else {
                            enterClosingPhase();
                        }
                    }
                }
            }
        }
        if (eventList[eventIndex] == 3) {
            // Shifts both stations by 2560 for each lane step, so each lane reaches them at a
            // different position.
            final int laneShift = 2560 * (5 - resolveSlot(index));
            // which of the two stations along the track the racer is at
            final int station = actor.x < (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                    : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) - 3840 ? 0 : 1;
            switch (actor.state) {
                case 2: {
                    // Entry starts 3840 before a station, the same span case 3 uses for the
                    // approach frames and the drop in height.
                    if (actor.x >= laneShift + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) - 3840 && actor.x < laneShift + (gameMode == 2
                            ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280 : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) || actor.x
                            >= laneShift + (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) - 3840 && actor.x < laneShift + (gameMode == 2
                            ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)) {
                        setActorState(actor, 3);
                        switchAnimation(racerSprites[index], 5, courseStationEnterAnim, 0, (byte) 4, 0);
                        break;
                    }
                    break;
                }
                case 3: {
                    final int sx = actor.x;
                    final int sa = station == 0
                            ? laneShift + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) - 3840
                            : laneShift + (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) - 3840;
                    // The frame range is given with 16 fractional bits and spread over the
                    // 3840-unit approach.
                    racerSprites[index].position = interpolate(0, racerSprites[index].frames.length - 1 << 16, sx - sa, 3840);
                    // Inside the station sequence, position advances by the raw velocity, without
                    // the 330/256 scale used on track.
                    actor.precisePosition += racerMeters[index].power;
                    actor.x = (int) (actor.precisePosition >> 8);
                    final int ex = actor.x;
                    final int ea = station == 0
                            ? laneShift + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) - 3840
                            : laneShift + (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) - 3840;
                    actor.z = interpolate(laneZFor(index, true), -2560, ex - ea, 3840);
                    if (actor.x < laneShift + (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) && (actor.x < laneShift + (gameMode == 2
                            ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280 : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280)
                            || actor.x >= laneShift + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) + 3840)) {
                        break;
                    }
                    // Velocity is zeroed, so the racer holds still through states 4 to 6. Nothing
                    // moves it again until updateMeter runs in state 7.
                    setActorState(actor, 4);
                    racerMeters[index].power = 0;
                    switchAnimation(racerSprites[index], 5, courseStationTransitAnim, 1500, (byte) 1, 192);
                    break;
                }
                case 4: {
                    if (getStateTime(actor) >= 1500) {
                        setActorState(actor, 5);
                        eventTimer = 100;
                        switchAnimation(racerSprites[index], 5, courseStationWorkAnim, 0, (byte) 1, 192);
                        break;
                    }
                    break;
                }
                case 5: {
                    if (index == currentPlayer && !demoMode) {
                        if (gameMode != 2 && !demoMode) {
                            // stationTimes holds four ints per racer, two per station. The
                            // first of each pair is counted up here for the player and read as the
                            // total for other racers. The second is the countdown for other
                            // racers.
                            ++stationTimes[(index << 2) + (station << 1)];
                        }
                        if (tickRound(true)) {
                            if (gameMode != 2 && !demoMode) {
                                if (penaltyMs == 0) {
                                    drawStatusText(texts[239], null, 2);
                                }
                                // Each 32 of penaltyMs, rounded up, adds one tick, 32 score and
                                // one count. 64 gives 2 ticks and 64 score; 40 also gives 2 and
                                // leaves penaltyMs at -24.
                                while (penaltyMs > 0) {
                                    ++raceTicks;
                                    eventClock += 32;
                                    ++stationTimes[(index << 2) + (station << 1)];
                                    penaltyMs -= 32;
                                }
                            }
                            setActorState(actor, 6);
                            switchAnimation(racerSprites[index], 5, courseStationTransitAnim, 1500, (byte) 3, 192);
                            if (index == currentPlayer) {}
                        }
                        break;
                    }
                    final int stationTotal = stationTimes[(index << 2) + (station << 1)];
                    final int progress = stationTimes[(index << 2) + (station << 1) + 1] + stationTotal / 10;
                    final int prevProgress = stationTimes[(index << 2) + (station << 1) + 1] + stationTotal / 10 - 1;
                    // Fires each time the countdown-derived value crosses a fifth of the total: it
                    // copies a station flag one slot on and plays courseStationTickAnim. A total of
                    // 0 is skipped to avoid dividing by zero.
                    if (stationTotal != 0 && progress * 5 / stationTotal != prevProgress * 5 / stationTotal) {
                        final int laneIdx = 5 - resolveSlotIndex(index, animate);
                        final int flagIndex = flatIndex(laneIdx, station, prevProgress * 5 / stationTotal);
                        targetFlags[flagIndex + 1] = targetFlags[flagIndex];
                        switchAnimation(racerSprites[index], 5, courseStationTickAnim, 500, (byte) 1, 192);
                    }
                    // Decremented after the check and left when it drops below 0, so a countdown
                    // of n keeps the racer here n + 1 ticks.
                    if (--stationTimes[(index << 2) + (station << 1) + 1] < 0) {
                        setActorState(actor, 6);
                        switchAnimation(racerSprites[index], 5, courseStationTransitAnim, 1500, (byte) 3, 192);
                        break;
                    }
                    break;
                }
                case 6: {
                    if (getStateTime(actor) >= 1500) {
                        setActorState(actor, 7);
                        switchAnimation(racerSprites[index], 5, courseResumeAnim, 1600, (byte) 0, 192);
                        // All 20 input entries are refilled before the racer resumes, so no
                        // earlier input carries into state 7.
                        for (int j = 0; j < 20; ++j) {
                            racerMeters[index].levels[j] = 17;
                        }
                        break;
                    }
                    break;
                }
                case 7: {
                    if (!demoMode && gameMode != 2 && index == currentPlayer) {
                        tickRound(false);
                    }
                    updateMeter(racerMeters[index], index < playerCount);
                    actor.precisePosition += racerMeters[index].power;
                    actor.x = (int) (actor.precisePosition >> 8);
                    final int nx2 = actor.x;
                    final int nxa = station == 0
                            ? laneShift + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280)
                            : laneShift + (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360);
                    // Height climbs back from -2560 to resting over the first 1920 units past the
                    // station start.
                    actor.z = interpolate(-2560, laneZFor(index, true), nx2 - nxa, 1920);
                    if (actor.x >= laneShift + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) + 1920 && actor.x < (gameMode == 2
                            ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) || actor.x >= laneShift + (gameMode == 2
                            ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) + 1920) {
                        setActorState(actor, 2);
                        actor.z = laneZFor(index, true);
                        if (!demoMode && gameMode != 2 && index == currentPlayer) {
                            // Only the live player outside mode 2 triggers resetRound on leaving a
                            // station.
                            resetRound();
                            break;
                        }
                        break;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (animate) {
            // At velocity 10000 gain is 1350, and at 46000 it is 1600. The courseRunAnim switch
            // below receives this value before the negative-velocity and nearFinish adjustments.
            int gain = 1350 + (racerMeters[index].power - 10000) * 250 / 36000;
            boolean clipStarted = false;
            final boolean nearFinish = racers[index].x + ((gameMode == 2) ? 10240 : 20480) >= (eventList[eventIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330
                    : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : (gameMode == 2 ? 13200 : 40260) * 3 + 30720);
            if (racers[index].state == 8) {
                if (racerSprites[index].frames != courseFinishAnim) {
                    switchAnimation(racerSprites[index], 5, courseFinishAnim, 1000, (byte) 1, 192);
                    clipStarted = true;
                }
            } else if (racers[index].state == 9) {
                if (racerSprites[index].frames != courseWinStartAnim && racerSprites[index].frames != courseWinLoopAnim) {
                    switchAnimation(racerSprites[index], 5, courseWinStartAnim, 2000, (byte) 1, 192);
                    clipStarted = true;
                }
                else if (racerSprites[index].frames != courseWinLoopAnim && getPlaybackIndex(racerSprites[index]) >= racerSprites[index].frames.length - 1) {
                    switchAnimation(racerSprites[index], 5, courseWinLoopAnim, 2000, (byte) 0, 192);
                    clipStarted = true;
                }
            }
            else if (racers[index].state == 10) {
                if (racerSprites[index].frames != courseLastStartAnim && racerSprites[index].frames != courseLastLoopAnim) {
                    switchAnimation(racerSprites[index], 5, courseLastStartAnim, 750, (byte) 1, 192);
                    clipStarted = true;
                }
                else if (racerSprites[index].frames != courseLastLoopAnim && getPlaybackIndex(racerSprites[index]) >= racerSprites[index].frames.length - 1) {
                    switchAnimation(racerSprites[index], 5, courseLastLoopAnim, 500, (byte) 0, 192);
                    clipStarted = true;
                }
            }
            else if (racers[index].state == 11) {
                if (racerSprites[index].frames != coursePlaceStartAnim && racerSprites[index].frames != coursePlaceLoopAnim) {
                    switchAnimation(racerSprites[index], 5, coursePlaceStartAnim, 500, (byte) 1, 192);
                    clipStarted = true;
                }
                else if (racerSprites[index].frames == coursePlaceStartAnim && getPlaybackIndex(racerSprites[index]) >= racerSprites[index].frames.length - 1) {
                    switchAnimation(racerSprites[index], 5, coursePlaceLoopAnim, 500, (byte) 0, 192);
                    clipStarted = true;
                }
            }
            else if (racers[index].state == 12) {
                if (racerSprites[index].frames != courseIdleAnim) {
                    startAnimation(racerSprites[index], 5, courseIdleAnim, 500, (byte) 0);
                    clipStarted = true;
                }
            }
            else if (nearFinish) {
                if (racerMeters[index].boostStart > 0 && racerMeters[index].boost > 0) {
                    if (racerSprites[index].frames != courseBoostAnim) {
                        switchAnimation(racerSprites[index], 5, courseBoostAnim, 1200, (byte) 1, 192);
                        clipStarted = true;
                    }
                }
                else if (racerSprites[index].frames != courseRunAnim && (racerSprites[index].frames != courseBoostAnim || getPlaybackIndex(racerSprites[index]) >= racerSprites[index].frames.length - 1)) {
                    switchAnimation(racerSprites[index], 5, courseRunAnim, gain, (byte) 0, 192);
                    clipStarted = true;
                }
            }
            if (racerMeters[index].power < 0) {
                gain = 0;
            }
            if (nearFinish) {
                gain >>= 1;
            }
            // The rate is changed only on ticks where no clip was started, and only for the resume
            // and run clips.
            if (!clipStarted) {
                if (racerSprites[index].frames == courseResumeAnim || racerSprites[index].frames == courseRunAnim) {
                    setPlaybackLength(racerSprites[index], gain);
                }
            }
            advanceAnimation(racerSprites[index]);
        }
    }

    private static void drawRacer(final int n) {
        // projectPointLarge writes screenX and screenY, so it must run before they are read.
        // The player's Y is kept for later use.
        projectPointLarge(racers[n].x, racers[n].y, racers[n].z);
        if (n == currentPlayer) {
            playerScreenY = screenY;
        }
        drawingRacer = (byte) n;
        drawAnimation(racerSprites[n], screenX, screenY);
    }


    private static void drawBoard() {
        updateCourseCamera();
        Actor actor = racers[currentPlayer];
        // The board is skipped once the panel is fully in: state 5 after its first 1000 ms, unless
        // demoMode.
        if (demoMode || actor.state != 5 || stationElapsed < 1000) {
            // length of the track in world units
            int boardSize = eventList[eventIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330
                    : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                    : (gameMode == 2 ? 13200 : 40260) * 3 + 30720;
            // boardSize is 79200 (26400 in mode 2) when the mode entry is 0, otherwise 151500
            // (41760 in mode 2).
            projectPointLarge(0, 0, -17920);
            int fy = screenY;
            fillGradientRows(0, fy - 143, VIEWPORT_WIDTH, 143, 5551337, 10869751, 16);
            // Above the 143-pixel gradient, the rest of the sky gets the gradient's first color.
            if (fy - 143 > 0) { graphics.setColor(5551337); graphics.fillRect(0, 0, VIEWPORT_WIDTH, fy - 143); }
            projectPointLarge(256000, 0, -35840);
            // Java's % keeps the sign, so the first tile starts between -60 and 0 and the row
            // covers the left edge.
            screenX = -30 + screenX % 30;
            while (screenX < VIEWPORT_WIDTH) { drawImage(250, screenX, screenY, 36, 0); screenX += 30; }
            int ci = 0;
            // Only even entries are written: indices 0..18 when the mode entry is 0, otherwise
            // 0..10.
            projectPointLarge(0, 0, -35840); gradientStops[0] = screenYFixed; ci += 2;
            if (eventList[eventIndex] == 0) {
                projectPointLarge(0, 0, -11520); gradientStops[2] = screenYFixed; ci += 2;
                projectPointLarge(0, 0, -11456); gradientStops[4] = screenYFixed; ci += 2;
                projectPointLarge(0, 0, -9472);  gradientStops[6] = screenYFixed; ci += 2;
                projectPointLarge(0, 0, -9408);  gradientStops[8] = screenYFixed; ci += 2;
            }
            projectPointLarge(0, 0, -2560);  gradientStops[ci] = screenYFixed; ci += 2;
            projectPointLarge(0, 0, -2496);  gradientStops[ci] = screenYFixed; ci += 2;
            projectPointLarge(0, 0, 512);    gradientStops[ci] = screenYFixed; ci += 2;
            projectPointLarge(0, 0, 576);    gradientStops[ci] = screenYFixed; ci += 2;
            projectPointLarge(0, 0, 2560);   gradientStops[ci] = screenYFixed;
            drawColorBands();
            if (eventList[eventIndex] == 3) {
                for (int bi = 0; bi < (gameMode == 2 ? 1 : 2); bi++) {
                    // Blocks are one segment apart plus a 15360 gap (6 * 2560), the same gaps that
                    // make up boardSize. Outside mode 2, block 1 starts at 95880.
                    int blockX = (bi + 1) * (gameMode == 2 ? 13200 : 40260) + bi * 2560 * 6;
                    for (int si = 0; si < 7; si++) {
                        int signX = blockX + 1280;
                        if (si < 6) {
                            projectPointLarge(signX, 0, -20480); drawImage(16, screenX, screenY, 33, 0);
                            int px = screenX - 5 + 1;
                            for (int pi = 0; pi < 5; pi++) {
                                // Pips run right to left, so checkpoint 4 is drawn first.
                                if (targetFlags[flatIndex(si, bi, 4 - pi) + 1]) drawImage(23, px, screenY - 8 + 1, 17, 0);
                                px += 2;
                            }
                        }
                        blockX += 2560;
                    }
                }
                if (gameMode != 2) {
                    clearRenderQueue(); sortRenderQueue();
                    for (int qi = 0; qi < renderCount; qi++) drawQueuedItem(qi);
                }
            }
            graphics.setColor(10012149);
            for (int i = 0; i < 2; i++) {
                int edgeX = i == 0 ? 0 : boardSize;
                projectPointLarge(edgeX, 0, -2496); int cx1 = screenX, cy1 = screenY;
                projectPointLarge(edgeX, 0, 512);
                if (i == 0) { screenX += 25; cx1 += 25; }
                for (int l = 1; l < 4; l++) graphics.drawLine(screenX + l, screenY, cx1 + l, cy1);
            }
            for (int i = 2; i < 5; i++) {
                // The midpoint of two adjacent lanes.
                int laneZ = laneZFor(i, false) + laneZFor(i - 1, false) >> 1;
                boolean even = (i & 1) == 0;
                // Even lanes dash over the first eighth of the board, odd lanes over the last
                // 10240 units (5120 in mode 2). Dashes are 23 px apart, inset 11 px at each end.
                int startX = even ? 0 : boardSize - (gameMode == 2 ? 5120 : 10240);
                int endX = even ? boardSize >> 3 : boardSize;
                projectPointLarge(startX, 0, laneZ); int cx1 = screenX;
                projectPointLarge(endX, 0, laneZ); int cx2 = screenX;
                if (even) { cx1 += 25; cx2 += 25; }
                if (cx2 >= 0 && cx1 <= VIEWPORT_WIDTH) {
                    for (int x = cx1 + 11; x < cx2 - 11 + 1; x += 23) drawImage(251, x, screenY, 20, 0);
                }
            }
            if (gameMode != 2) {
                // The player goes into the queue as id 10 in the upper 16 bits, so it is drawn in
                // queue order among the other entries.
                clearRenderQueue(); renderQueue[renderCount] = 0xA0000 | currentPlayer; renderCount++;
                sortRenderQueue();
                for (int qi = 0; qi < renderCount; qi++) {
                    int eid = renderQueue[qi] >> 16, idx = renderQueue[qi] & 0xFFFF;
                    if (eid == 10) drawRacer(idx); else drawQueuedItem(qi);
                }
            } else drawRacer(currentPlayer);
            projectPointLarge(256 * 3, 0, 1024);
            if (actor.state == 2 && (gameMode < 12 || demoMode)) {
                // Both bounds equal boardSize, so the touch marker replaces the racer marker only
                // within 10240 units (5120 in mode 2) of the end.
                if (racers[currentPlayer].x + (gameMode == 2 ? 5120 : 10240) >= (eventList[eventIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330 : (gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : 3 * (gameMode == 2 ? 13200 : 40260) + 30720))
                        && racers[currentPlayer].x < (eventList[eventIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330 : (gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : 3 * (gameMode == 2 ? 13200 : 40260) + 30720))) {
                    if ((gameMode != 2 || messageTime <= 0) && blinkOn) drawPointer(256 >> 2, 340 >> 2, racerMeters[currentPlayer].boostStart >= 0);
                } else {
                    int ax = spriteHeight(5);
                    drawMeter(racerMeters[currentPlayer], 64, playerScreenY - (ax >> 2));
                }
            }
            if ((actor.state < 2 || stateTicks < 3750) && gameMode == 11 && racerMeters[currentPlayer].power < 0) showHint(actor.state, 1250);
        }
        // Panel offset goes 165 -> 0 over 1000 ms on entering state 5 and 0 -> 165 over 1000 ms
        // from stationLeaveTime in state 6.
        if (!demoMode && (actor.state == 5 || actor.state == 6)) {
            int panelY = 0;
            if (actor.state == 5 && stationElapsed < 1000) panelY = interpolate(165, 0, stationElapsed, 1000);
            else if (actor.state == 6) panelY = interpolate(0, 165, stateTicks - stationLeaveTime, 1000);
            drawPanel(panelY);
        }
    }
    /**
     * Writes racerFinishTimes, and in mode 3 also four lap times and the slot's 20 checkpoint
     * flags. readCourseResult must read them back in exactly this order. Write errors are
     * swallowed.
     */
    private static void writeCourseResult(int index) {
        try {
            dataOut.writeInt(racerFinishTimes[index]);
            if (eventList[eventIndex] == 3) {
                int idx = 5 - resolveSlotIndex(index, index < playerCount);
                for (int i = 0; i < 4; i++) dataOut.writeInt(stationTimes[(index << 2) + i]);
                // idx*20 is flatIndex(idx, 0, 0), so this covers both halves of that slot's flags.
                for (int i = 0; i < 20; i++) dataOut.writeBoolean(targetFlags[((idx << 1) * 5 << 1) + i]);
            }
        } catch (Exception e) {}
    }
    private static boolean readCourseResult(int index) {
        try {
            // If a later read fails, this value stays overwritten even though false is returned.
            racerFinishTimes[index] = dataIn.readInt();
            if (eventList[eventIndex] == 3) {
                int idx = 5 - resolveSlotIndex(index, index < playerCount);
                for (int i = 0; i < 4; i++) stationTimes[(index << 2) + i] = dataIn.readInt();
                for (int i = 0; i < 20; i++) targetFlags[((idx << 1) * 5 << 1) + i] = dataIn.readBoolean();
            }
        } catch (Exception e) { return false; }
        return true;
    }
    private static void resetRound() {
        stationElapsed = 0; lastShotTime = -1750;
        if (!demoMode) for (int i = 0; i < shotResults.length; i += 2) {
            shotResults[i] = 0; int l;
            // pick a direction that differs from the previous one
            l = 1 + nextPositiveRandom() % 4; while (i > 0 && l == shotResults[i - 1]) l = 1 + nextPositiveRandom() % 4;
            // Directions are 1..4. drawCell turns them into frames 26..29.
            shotResults[i + 1] = l;
        }
        shotsTaken = 0; swayPhase = 0; penaltyMs = 0; lastShotDirection = -1;
    }
    /**
     * Flattens to 20*i + 10*j + 2*k: each slot owns 20 flags, split into two halves of five pairs.
     * For example, (1, 1, 2) gives 20 + 10 + 4 = 34.
     */
    private static int flatIndex(int i, int j, int k) { return ((i << 1) * 5 << 1) + ((j * 5) << 1) + (k << 1); }
    private static void recordMove(boolean hit) {
        // Debounce: a move within 500 ms of the previous one is ignored. lastShotTime starts at
        // -1750, so the first move of a round always counts.
        if (shotsTaken >= 0 && (stationElapsed - lastShotTime) < 500) return;
        int sign = hit ? 1 : -1;
        // Positive means hit and negative means miss. Zero is read as "not yet taken" by drawCell
        // and drawPanel.
        shotResults[shotsTaken << 1] = sign * stateTicks;
        // This tests x > (length >> 1). Outside mode 2 the length is 151500, so the
        // second half starts past 75750.
        int turnHalf = racers[currentPlayer].x > (gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : 3 * (gameMode == 2 ? 13200 : 40260) + 30720) >> 1 ? 1 : 0;
        int idx = flatIndex(5 - resolveSlotIndex(currentPlayer, true), turnHalf, 4 - shotsTaken);
        // drawBoard reads the +1 flag of each pair.
        targetFlags[idx + 1] = hit;
        targetFlags[idx] = hit;
        shotsTaken++;
        lastShotTime = stationElapsed;
        if (!hit) {
            // Each miss adds a 5000 ms penalty, shown by drawPanel as "+5" per miss.
            penaltyMs += 5000;
            if (!demoMode) { vibrate(200); return; }
        } else if (!demoMode) vibrate(120);
    }
    private static boolean tickRound(boolean atStation) {
        // Each call advances the round by a fixed 32 ms.
        stationElapsed += 32;
        if (atStation) stationLeaveTime = stateTicks;
        int ebb = stationElapsed - lastShotTime;
        // The boost falls linearly from 8192 right after a move to 0 at 1750 ms. At 875 ms it adds
        // 4096.
        if (ebb < 1750) swayPhase += (8192 * (1750 - ebb) + ebb * 0) / 1750;
        // On timeout, every checkpoint not yet taken costs 5000 ms. With two taken, that adds
        // 15000.
        if (getStateTime(racers[currentPlayer]) > 30000) { penaltyMs += (5 - shotsTaken) * 5000; return true; }
        // After the fifth checkpoint the round runs 1000 ms more so the last animation can finish.
        if (shotsTaken == 5 && stationElapsed - lastShotTime >= 1000) return true;
        return false;
    }
    private static void drawPanel(int panelY) {
        if (panelY > 0) for (int x = 0; x < VIEWPORT_WIDTH; x += 16) drawImage(30, x, panelY, 36, 0);
        // 149 is the panel height, so at offset 149 only the top strip and markers are drawn.
        if (panelY < VIEWPORT_HEIGHT) {
            setClip(0, panelY, VIEWPORT_WIDTH, VIEWPORT_HEIGHT); graphics.setColor(9954047); graphics.fillRect(0, panelY, VIEWPORT_WIDTH, VIEWPORT_HEIGHT - panelY);
            int px = 0, py = 0, pw = 0, ph = 0;
            // Drawn back to front. m == 12 first paints the backdrop and sets the window that
            // drawCell clips to.
            for (int m = 12; m >= 0; m--) {
                if (m == 12) {
                    projectFrame(0); drawScaled(8193, 0, 64 + (swayX >> 2), 74 + (swayY >> 2), 1024, 0); drawScaled(8194, 0, 64 + (swayX >> 1), 74 + (swayY >> 1), 1024, 0);
                    projectFrame(0); graphics.setColor(16777215); graphics.fillRect(64 + swayX - 46, 74 + swayY - 8, 92, 16);
                    px = 64 + swayX - 46; py = 74 + swayY - 16; pw = 92; ph = 32;
                }
                projectFrame(m); int wx = swayX, wy = swayY;
                drawCell(wx, wy, m < 9, false, px, py, pw, ph);
                if (m == 0) drawCell(wx, wy, false, true, px, py, pw, ph);
            }
            projectFrame(2); int wx = 64 + swayX, wy = 74 + swayY;
            // Blacks out the panel around a 120-pixel square centred on face 2.
            graphics.setColor(0); graphics.fillRect(0, panelY, VIEWPORT_WIDTH, wy - 60); graphics.fillRect(0, panelY + wy + 60, VIEWPORT_WIDTH, VIEWPORT_HEIGHT - (wy + 60));
            graphics.fillRect(0, panelY + wy - 60, wx - 60, 120); graphics.fillRect(wx + 60, panelY + wy - 60, VIEWPORT_WIDTH - (wx + 60), 120);
            for (int i = 0; i < 4; i++) {
                int anchor = 40, transform = 0;
                switch (i) { case 1: anchor = 36; transform = 4; break; case 2: anchor = 20; transform = 2; break; case 3: anchor = 24; transform = 5; break; default: break; }
                drawImage(15, wx, wy + panelY, anchor, transform);
            }
        }
        setClip(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
        if (racers[currentPlayer].state == 5) { drawMarker(64, 134, 0); drawMarker(4, 74, 1); drawMarker(64, 14, 3); drawMarker(124, 74, 2); }
        if (penaltyMs > 0) {
            int lx = VIEWPORT_WIDTH, dt = stationElapsed - lastShotTime;
            // (shotsTaken - 1) << 1 is the last recorded move. After a miss the label slides in
            // 31 px from the right over 250 ms. dt is tested first: with no move yet (a timeout with
            // no shot) lastShotTime is still -1750, so dt >= 1750 and index -2 is never read.
            if (dt < 250 && shotResults[shotsTaken - 1 << 1] < 0) lx = VIEWPORT_WIDTH + (250 - dt) * 31 / 250;
            int penaltySeconds = penaltyMs / 1000;
            drawTextRight(new StringBuffer().append("+").append(penaltySeconds).toString(), lx - 7, 23, false);
        }
    }
    private static void drawMarker(int lx, int ly, int axis) {
        // lx -= lx - 8 sets lx to 8: markers are clamped to [8,120] by [8,141].
        if (lx < 8) lx -= lx - 8; if (lx > 120) lx -= lx - 120;
        if (ly < 8) ly -= ly - 8; if (ly > 141) ly -= ly - 141;
        // lastShotDirection holds axis + 1, and -1 means none. The matching marker is pushed
        // outward, away from the panel centre.
        if (lastShotDirection == axis + 1) {
            int interp = decayValue(34, 500, stationElapsed - lastShotTime, 100);
            switch (lastShotDirection) {
                case 1: ly += interp; break; case 2: lx -= interp; break;
                case 3: lx += interp; break; case 4: ly -= interp; break;
                default: break;
            }
        }
        drawMarker(lx, ly, 1269934, 0);
        drawImage(axis + 253, lx, ly, 3, 0);
    }
    private static void projectFrame(int face) {
        // Faces lag by (face & 3) * 96 ms, so face 5 trails by 96 ms.
        int t = stationElapsed - ((face & 3) << 5) * 3;
        int hX = 64, hY = 48;
        // During the first 3000 ms the swing eases from 256 by 512 down to 64 by 48.
        if (t < 3000) { hX = (256 * (3000 - t) + t * 64) / 3000; hY = (512 * (3000 - t) + t * 48) / 3000; }
        int dt;
        // A move widens the swing to 128 by 400 within 250 ms, then it returns to 64 by 48 over
        // 1500 ms.
        if ((dt = t - lastShotTime) < 250) { hX = (hX * (250 - dt) + dt * 128) / 250; hY = (hY * (250 - dt) + dt * 400) / 250; }
        else if (dt < 1750) { dt -= 250; hX = (128 * (1500 - dt) + dt * 64) / 1500; hY = (400 * (1500 - dt) + dt * 48) / 1500; }
        int wobbleX = sampleSine((eventClock + dt >> 1) + (hX << 4) << 2) << 1;
        int wobbleY = sampleSine((eventClock + dt >> 1) + (hY << 4) << 2) << 1;
        // The long cast keeps the product with hX from overflowing before >> 17.
        swayX = (int) (((long) sampleSine(65536 + swayPhase + (t << 9 >> 3) + sampleSine((t << 9 >> 4) + wobbleX)) << 7 >> 9) * hX >> 17);
        swayY = (int) (((long) sampleCosine(65536 + swayPhase + (t << 9 >> 3) + sampleCosine((t << 9 >> 4) + wobbleY)) << 7 >> 9) * hY >> 17);
    }
    private static void drawCell(int relX, int relY, boolean front, boolean back, int windowX, int windowY, int windowWidth, int windowHeight) {
        if (back && !front) {
            drawImage(17 + (back ? 1 : 0), relX + 64, relY + 74, 3, 0);
            drawImage(21 + (back ? 1 : 0), relX + 64, relY + 74 + 16, 17, 0);
            for (int k = 0; k < 32; k += 16) {
                drawImage(19 + (back ? 1 : 0), relX + 64 - 44, relY + 74 + 16 + k, 20, 0);
                drawImage(19 + (back ? 1 : 0), relX + 64 + 44, relY + 74 + 16 + k, 24, 0);
            }
        }
        // The caller's clip band is restored at the end as a full-width band.
        int oy = clipY, oh = clipHeight;
        // Nothing is drawn when the window lies wholly above the current clip. Otherwise its top
        // is trimmed to it.
        if (windowY + windowHeight < clipY) return;
        if (windowY < clipY) { windowHeight -= clipY - windowY; windowY += clipY - windowY; }
        setClip(windowX, windowY, windowWidth, windowHeight);
        for (int k = 0; k < 5; k++) {
            int ex = relX + 64 - 28 + k * 14, ey = relY + 74;
            int shot;
            if ((shot = shotResults[k << 1]) <= 0) {
                if (front) {
                    if (shot == 0 && k == shotsTaken) drawImage(26 + shotResults[(k << 1) + 1] - 1, ex, ey, 3, 0);
                    else drawImage(24, ex, ey, 3, 0);
                } else if (shot != 0 && back) {
                    // Hashing the stored time gives a scatter direction (0..511) and length
                    // (256..383) that stay the same every frame.
                    int angle = hashInt(shot + k * 37) >> 1 & 511, length = 256 + (hashInt(shot + k * 71) >> 1 & 127);
                    // (angle + 128) & 511 is a quarter turn on the 512-entry table, giving the
                    // cosine.
                    int dx = (sineTable[angle] >> 6) * 13 * length >> 17, dy = (sineTable[angle + 128 & 511] >> 6) * 13 * length >> 17;
                    // The clip is lifted so a scattered piece can leave the window.
                    setClip(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT); drawImage(31, ex + dx, ey + dy, 3, 0); setClip(windowX, windowY, windowWidth, windowHeight);
                }
            } else if (!front && back) drawImage(25, ex, ey - 7, 17, 0);
        }
        setClip(0, oy, VIEWPORT_WIDTH, oh);
    }
    private static void toScreen(int x, int y, int z) {
        int xx = x - projCameraX, yy = y - projCameraY;
        int zz = z - projCameraZ;
        // Depth is halved and added to height, giving an oblique view.
        screenX = xx; screenY = yy + (zz >> 1);
        // The scale maps 117760 world units to 188 pixels. The long math keeps 188 * x from
        // overflowing.
        screenX = 64 + (int) (188L * screenX / 117760L);
        screenY = 74 + screenBaseY - (int) (188L * screenY / 117760L);
        screenXFixed = screenX << 16; screenYFixed = screenY << 16;
        if (screenY <= VIEWPORT_HEIGHT && screenY >= 0 && screenX <= VIEWPORT_WIDTH && screenX >= 0) {}
    }
    private static void initEvent4() {
        loadImages(3); loadImages(5); loadTable(3, 85);
        // The extra slot after the competitors is index competitorCount, and the arrays hold
        // competitorCount plus one.
        racerCount = competitorCount;
        slotCount = competitorCount + 1;
        racePaused = false; raceFinished = false; dirty = false;
        prepareRace();
        playerScores = new int[slotCount];
        actorSlots = new Actor[slotCount];
        slotMeters = new Timer[slotCount];
        slotGauges = new Config[slotCount];
        slotSprites = new Player[slotCount];
        for (int i = 0; i < slotCount; i++) {
            slotSprites[i] = new Player(); slotSprites[i].active = false;
            actorSlots[i] = new Actor(); slotMeters[i] = createMeter(); slotGauges[i] = new Config();
        }
        initializing = true;
        runTimeMs = 0; runTicks = 0;
        initRenderQueue(); simulateRemainingRacers();
        for (int i = 0; i < slotCount; i++) initSlot(i);
        cameraRotationZero = false; pickNextRacer(); setOrigin(actorSlots[currentPlayer].x, actorSlots[currentPlayer].z);
        initializing = false;
    }
    private static void setupSlot(Actor actor, Timer meter, Config gauge) {
        resetActor(actor); actor.z = 0; actor.y = 0;
        // The extra slot wraps to competitorSeeds[0]; with 3 competitors, slot 3 uses index 0.
        resetMeter(meter, competitorSeeds[actor.slot % competitorCount], actor.slot < playerCount);
        initTracker(gauge); actor.state = 255;
        setRacerState(actor, meter, gauge, 0); clearSlotPair(actor.slot);
    }
    /**
     * The camera starts at rest: both speeds are zero and the base equals the position.
     */
    private static void setOrigin(int x, int y) {
        camX = x; camZ = y; camVelZ = 0; camVelX = 0;
        camTargetX = x; camTargetZ = y;
    }
    private static void initSlot(int index) {
        actorSlots[index].slot = index; resetActor(actorSlots[index]); setupSlot(actorSlots[index], slotMeters[index], slotGauges[index]);
        clearSlotPair(index); setRacerState(actorSlots[index], slotMeters[index], slotGauges[index], 0);
        startAnimation(slotSprites[index], 3, slopeBoostAnim, 0, (byte) 1); runTimeMs = 0;
        resetMeter(slotMeters[index], competitorSeeds[index % competitorCount], index < playerCount);
    }


    private static void pickNextRacer() {
        if (!demoMode) {
            opponentIndex = -1;
            int bestTime = Integer.MAX_VALUE;
            for (int slot = 0; slot < racerCount; ++slot) {
                // Only slots outside currentPlayer..playerCount-1 are candidates; the strict
                // comparison keeps the first slot on ties, and -1 means none was eligible.
                if ((slot < currentPlayer || slot >= playerCount) && playerScores[slot] < bestTime) {
                    bestTime = playerScores[slot];
                    opponentIndex = slot;
                }
            }
        } else {
            int bestTime = Integer.MAX_VALUE;
            opponentIndex = -1;
            for (int slot = 0; slot < playerCount; ++slot) {
                if (slot != currentPlayer && bestTime > results[slot]) {
                    bestTime = results[slot];
                    opponentIndex = slot;
                }
            }
            // The enemy range is searched too when the player is a human slot, or when no other
            // human slot was found.
            if (currentPlayer < playerCount || opponentIndex == -1) {
                for (int slot = playerCount; slot < competitorCount; ++slot) {
                    if (slot != currentPlayer && bestTime > results[slot]) {
                        bestTime = results[slot];
                        opponentIndex = slot;
                    }
                }
            }
        }
        // The player starts at lateral -16800 and the others at +16800. Outside boost mode with
        // demoMode set, the loop below places every slot, the player included, at +16800.
        if (!demoMode || gameMode == MODE_BOOST) {
            setupSlot(actorSlots[currentPlayer], slotMeters[currentPlayer], slotGauges[currentPlayer]);
            actorSlots[currentPlayer].x = -16800;
        }
        for (int index = 0; index < racerCount; ++index) {
            if (demoMode && gameMode != MODE_BOOST || index < currentPlayer || index >= playerCount) {
                setupSlot(actorSlots[index], slotMeters[index], slotGauges[index]);
                actorSlots[index].slot = index;
                actorSlots[index].x = 16800;
            }
        }
        runTicks = 0;
        playerAirborne = false;
    }

    private static void simulateRemainingRacers() {
        for (int slot = playerCount; slot < racerCount; ++slot) {
            int[] ratings = profiles[slot].stats;
            // Each roll stays close to its rating: for a non-negative draw and rating 50 the
            // result is (1600 + 0..99) / 33, so 48 to 51.
            int rollA = (32 * ratings[12] + nextPositiveRandom() % (2 * ratings[12])) / 33;
            int rollB = (32 * ratings[13] + nextPositiveRandom() % (2 * ratings[13])) / 33;
            int rollC = (32 * ratings[14] + nextPositiveRandom() % (2 * ratings[14])) / 33;
            int rollD = (32 * ratings[15] + nextPositiveRandom() % (2 * ratings[15])) / 33;
            // The frame counter starts at 101 minus rollA, capped so it is never below 1; rollA
            // 100 starts it at 1, rollA 20 at 81. A low rollA therefore adds up to 100 frames to
            // the simulated time.
            int level = 101 - (rollA < 100 ? rollA : 100);
            initSlot(slot);
            setRacerState(actorSlots[slot], slotMeters[slot], slotGauges[slot], 6);
            runTicks = 0;
            // simulating stays true only while this slot's race is simulated offline and is cleared
            // before the score is stored.
            simulating = true;
            while (actorSlots[slot].state != 4 && actorSlots[slot].state != 7) {
                int boosting;
                int stepping;
                // Boosting only in state 3 while level is below rollD percent of the limit.
                // Stepping only when not boosting and in state 6 or 1.
                if ((stepping = (boosting = actorSlots[slot].state == 3 && slotGauges[slot].level < rollD * slotGauges[slot].limit / 100 ? 1 : 0) == 0 && (actorSlots[slot].state == 6 || actorSlots[slot].state == 1) ? 1 : 0) != 0) {
                    pressMeter(slotMeters[slot], slotMeters[slot].expectedSide, false);
                    handleImpact(actorSlots[slot], slotMeters[slot].streak);
                }
                // progress comes from rollB, rollC and the distance covered out of the whole
                // track, which is 900000, or 260000 in time trial.
                int progress = clampedLerp(rollB, rollC, -actorSlots[slot].z, (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1));
                int endLevel;
                if (boosting != 0) {
                    endLevel = level + 4;
                } else {
                    // A burst is 4 frames when boosting, otherwise 4 + (100 - progress) / 5, so
                    // progress 50 gives 14 frames and progress 100 gives 4.
                    endLevel = level + 4 + (100 - progress) / 5;
                }
                for (; level < endLevel && actorSlots[slot].state != 4 && actorSlots[slot].state != 7; ++level) {
                    if (boosting != 0) {
                        // CELL_MASK_WALK is set in exactly one of the two flag words per frame.
                        keyClearFlags[slot] &= ~CELL_MASK_WALK;
                        keySetFlags[slot] |= CELL_MASK_WALK;
                    } else {
                        keyClearFlags[slot] |= CELL_MASK_WALK;
                        keySetFlags[slot] &= ~CELL_MASK_WALK;
                    }
                    applyMask(slot);
                    // Passing true keeps updateRacer from writing the mode-11 player score during
                    // the simulated run.
                    updateRacer(actorSlots[slot], slotMeters[slot], slotGauges[slot], slot, true);
                    ++runTicks;
                }
            }
            simulating = false;
            // level has run one past the last simulated frame, hence level - 1 as the frame count.
            int finalScore = scaleStep(-actorSlots[slot].z, (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1), -actorSlots[slot].speed, level - 1);
            runTicks = 0;
            initSlot(slot);
            playerScores[slot] = finalScore;
            setResult(slot, playerScores[slot], formatTime(playerScores[slot]));
        }
    }

    private static void setRaceState(int phase) {
        startPhase = phase;
        startPhaseTime = tickCount;
        // Phase 2 starts the race: every racer goes to state 6 except human slots past the player,
        // and those join too when demoMode is set.
        if (phase == 2) {
            runTimeMs = 0;
            setRacerState(actorSlots[currentPlayer], slotMeters[currentPlayer], slotGauges[currentPlayer], 6);
            for (int index = 0; index < racerCount; ++index) {
                if (index < currentPlayer || index >= playerCount || demoMode) {
                    setRacerState(actorSlots[index], slotMeters[index], slotGauges[index], 6);
                }
            }
            return;
        }
        if (phase == 1) {
            for (int index = 0; index < racerCount; ++index) {
                switchAnimation(slotSprites[index], 3, slopeDefaultAnim, 1000, (byte) 1, 100);
            }
            return;
        }
        for (int index = 0; index < racerCount; ++index) {
            switchAnimation(slotSprites[index], 3, slopeDefaultAnim, 0, (byte) 5, 100);
        }
    }

    private static int toPixels(int value) {
        // Scales by 600/1024; for example, 1024 becomes 600.
        return value * SPEED_SCALE >> 10;
    }

    private static int groundHeight(int distance) {
        if (distance > 0) {
            return 0;
        }
        if (distance < -((gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1))) {
            // Past the finish the height stays at the finish value, 600 * -900000 >> 10 = -527344
            // outside time trial.
            return SPEED_SCALE * -((gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1)) >> 10;
        }
        int result = distance * SPEED_SCALE >> 10;
        // wrapped is the next segment boundary past -distance; the bump is applied only if that
        // boundary lies before the finish.
        int wrapped = -distance + ((gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) - -distance % (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL));
        if (-distance % (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) > (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) - 22528 && wrapped < (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1)) {
            int offset = -distance % (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) - (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) + 22528;
            // Within the last 22528 units before a boundary, two terms clamped to 0..1024 are
            // added and scaled by 14688/1024, so the bump adds at most 29376.
            result += ((interpolate(0, 2048, offset - 11264, 11264) < 0 ? 0 : interpolate(0, 2048, offset - 11264, 11264) > 1024 ? 1024 : interpolate(0, 2048, offset - 11264, 11264)) + (interpolate(0, -1024, offset, 11264) < 0 ? 0 : interpolate(0, -1024, offset, 11264) > 1024 ? 1024 : interpolate(0, -1024, offset, 11264))) * 14688 >> 10;
        }
        return result;
    }

    private static void setRacerState(Actor actor, Timer meter, Config gauge, int state) {
        int oldState = actor.state;
        if (state == 1 && oldState != 2) {
            switchAnimation(slotSprites[actor.slot], 3, slopeBumpAnim, 1000, (byte) 0, 100);
        }
        if (oldState != state && state == 4) {
            actor.speed = actor.targetSpeed;
            actor.crashSpeed = actor.speed;
            if (slotSprites[actor.slot].frames != slopeFallAnim) {
                switchAnimation(slotSprites[actor.slot], 3, slopeFallAnim, 0, (byte) 0, 1500);
            }
            slotSprites[actor.slot].loopStart = 3;
        }
        if (state == 3) {
            initTracker(gauge);
            // The limit is set once on entering state 3 from the current speed; the interpolation
            // runs from 650 at speed -660 toward 640 over a further 540 of speed.
            gauge.limit = interpolate(650, 640, -actor.speed - 660, 540);
            if (hasFlag(actor.slot)) {
                // A press already held on entry is marked holding, so updateRacerFlags ignores it
                // until it is released and pressed again.
                gauge.holding = true;
            }
        }
        if (state == 2) {
            // Above 85 percent of the limit the racer gains up to 3 steps, or 6 at or past the
            // limit. Below it the racer loses up to 8 steps, and loses more the lower the level.
            int threshold = 85 * gauge.limit / 100;
            int delta;
            if (gauge.level > threshold) {
                delta = clampedLerp(0, 3, gauge.level - threshold, gauge.limit - threshold);
                if (gauge.level >= gauge.limit) {
                    delta = 6;
                }
            } else {
                delta = -clampedLerp(8, 0, gauge.level, threshold);
            }
            int steps = delta;
            if (delta > 0) {
                while (steps > 0) {
                    pressMeter(meter, meter.expectedSide, false);
                    updateMeter(meter, false);
                    --steps;
                }
            } else {
                while (steps < 0) {
                    pressMeter(meter, 1 - meter.expectedSide, false);
                    updateMeter(meter, false);
                    ++steps;
                }
            }
            meter.lastPressTime -= 500;
            actor.speed = actor.targetSpeed = -clampedLerp(660, 1200, meter.power - 10000, 26000);
            if (gauge.level >= gauge.limit) {
                switchAnimation(slotSprites[actor.slot], 4, slopeCrashAnim, 1400, (byte) 1, 100);
                // This penalty is taken off speed each tick and decays by 25 per tick, so 800
                // lasts about 32 ticks.
                actor.boost = 800;
                if (actor.slot == currentPlayer) {
                }
            } else if (gauge.level > 50 * gauge.limit / 100 + 1) {
                switchAnimation(slotSprites[actor.slot], 4, slopeSlowAnim, 1250, (byte) 1, 100);
                if (actor.slot == currentPlayer) {
                }
            } else {
                switchAnimation(slotSprites[actor.slot], 4, slopeIdleAnim, 900, (byte) 1, 100);
            }
        }
        if (state == 1 && oldState == 2) {
            switchAnimation(slotSprites[actor.slot], 3, slopeBoostAnim, 100, (byte) 1, 0, 65536);
            switchAnimation(slotSprites[actor.slot], 3, slopeWalkAnim, 0, (byte) 0, 100);
            if (gauge.level > gauge.limit) {
                // On landing the level is capped at the limit.
                gauge.level = gauge.limit;
            }
        }
        setActorState(actor, state);
    }

    private static boolean isNearCheckpoint(Actor actor, int margin) {
        int limit = gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL;
        int laps = gameMode != MODE_TIME_TRIAL ? 2 : 1;
        if (-actor.z > limit * laps) {
            return false;
        }
        // True within margin units before any segment boundary, never past the last one, so there
        // is no checkpoint before the finish; with margin 45056 and length 300000 that means a
        // remainder above 254944.
        if (-actor.z % (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) > (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) - margin) {
            return true;
        }
        return false;
    }

    private static void updateRacerFlags(Actor actor, Config gauge, int index) {
        if (!gauge.holding && hasFlag(index)) {
            // Activation needs a fresh press and happens once per state entry: released blocks it
            // again until the state machine resets it.
            if (!gauge.released && !gauge.charging) {
                gauge.charging = true;
                if (index == currentPlayer) {
                }
            }
        } else if (!gauge.holding && gauge.charging) {
            gauge.released = true;
            gauge.charging = false;
            gauge.releaseTick = tickCount;
        }
    }

    private static int computeOffset(int distance) {
        // Example with length 300000: distance -350000 is in segment 1, so the result is -300000 -
        // 16384 + 9216 = -307168. In segment 0 it is -9216.
        int laps = -distance / (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL);
        int base = 0 - laps * (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL);
        if (laps == 0) {
            return base - 18432 + DRAW_OFFSET;
        }
        return base - 16384 + DRAW_OFFSET;
    }

    private static void updateAnimation(Actor actor) {
        switch (actor.state) {
            case 0:
                if (gameMode != 10 && gameMode != 1) {
                    break;
                }
                if (isFinished(slotSprites[actor.slot]) && slotSprites[actor.slot].frames == slopeWaveAnim) {
                    switchAnimation(slotSprites[actor.slot], 3, slopeBoostAnim, 0, (byte) 1, 200);
                }
                if (nextPositiveRandom() % 200 < 1 && (isFinished(slotSprites[actor.slot]) || slotSprites[actor.slot].frames != slopeWaveAnim)) {
                    switchAnimation(slotSprites[actor.slot], 3, slopeWaveAnim, 1500, (byte) 1, 200);
                    return;
                }
                break;
            case 1:
            case 5: {
                if (actor.z < -18432 && slotSprites[actor.slot].frames == slopeBumpAnim) {
                    switchAnimation(slotSprites[actor.slot], 3, slopeWalkAnim, 0, (byte) 0, 1000);
                }
                if (slotSprites[actor.slot].frames == slopeHitAnim && isFinished(slotSprites[actor.slot])) {
                    switchAnimation(slotSprites[actor.slot], 3, slopeBoostAnim, 100, (byte) 1, 0, 65536);
                    switchAnimation(slotSprites[actor.slot], 3, slopeWalkAnim, 0, (byte) 0, 1000);
                }
                if (slotSprites[actor.slot].frames == slopeWalkAnim) {
                    int length = slopeWalkAnim.length;
                    int pos = actor.z;
                    if (actor.x < 0) {
                        actor.animPosition = interpolate(length << 7, 0, -pos + computeOffset(pos) >> 4, 690) << 8;
                    } else {
                        actor.animPosition = interpolate(0, length << 7, -pos + computeOffset(pos) >> 4, 690) << 8;
                    }
                    slotSprites[actor.slot].position = actor.animPosition;
                }
                break;
            }
            case 3:
                return;
            case 4:
            case 7: {
                Player sprite;
                if ((sprite = slotSprites[actor.slot]).frames == slopeFallAnim) {
                    if (getPlaybackIndex(sprite) < 3) {
                        sprite.position -= actor.speed << 3;
                    } else {
                        sprite.position -= actor.speed << 5;
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    private static int interpolatedZ(Actor actor) {
        int step = speedScale > 0 ? 32768 / speedScale : 0;
        // With speedScale 64, step is 512 and the result lies between distance and
        // distance + speed.
        int offset = (stateTicks + step) % step;
        return interpolate(actor.z, actor.z + actor.speed, offset, step);
    }

    private static void updateRacer(Actor actor, Timer meter, Config gauge, int index, boolean simulated) {
        ++actor.tickCount;
        actor.speed = actor.targetSpeed - actor.boost;
        // speed uses the penalty before it is reduced.
        if (actor.boost > 0) {
            actor.boost -= 25;
        } else {
            actor.boost = 0;
        }
        // Passing the finish, three segments out or two in time trial, forces state 4 once.
        if ((actor.z < -((gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1)) ? 1 : 0) != 0 && (actor.state & 0xFF) != 4 && (actor.state & 0xFF) != 7) {
            setRacerState(actor, meter, gauge, 4);
        }
        switch (actor.state & 0xFF) {
            case 1: {
                if (playerAirborne && actor.slot == currentPlayer) {
                    playerAirborne = false;
                }
                moveAndCheckEdge(actor, actor.speed);
                // The approach runs in stages: within 90112 of a boundary state 1 becomes 5,
                // within 45056 state 5 becomes 3, and leaving the 22528 window from 3 or 5
                // launches into state 2.
                boolean nearCheckpoint = isNearCheckpoint(actor, 90112);
                updateMeter(meter, actor.slot < playerCount);
                actor.targetSpeed = -clampedLerp(660, 1200, meter.power - 10000, 26000);
                if (nearCheckpoint) {
                    setRacerState(actor, meter, gauge, 5);
                    break;
                }
                actor.y = groundHeight(actor.z);
                break;
            }
            case 2: {
                if (!playerAirborne && actor.slot == currentPlayer) {
                    playerAirborne = true;
                }
                moveAndCheckEdge(actor, actor.speed);
                // Gravity of 160 per tick; the racer lands in state 1 once its height reaches the
                // ground height for its distance.
                actor.velY -= 160;
                actor.y += actor.velY;
                if (actor.y <= groundHeight(actor.z)) {
                    actor.y = groundHeight(actor.z);
                    setRacerState(actor, meter, gauge, 1);
                }
                // Input counts only in the first 55 ticks after actor.stateTick; after that the
                // tracker runs with activation forced off.
                if (eventClock - actor.stateTick <= 55) {
                    updateRacerFlags(actor, gauge, index);
                }
                advanceTracker(gauge);
                gauge.charging = false;
                gauge.released = true;
                break;
            }
            case 3:
            case 5: {
                boolean moved;
                if (moved = moveAndCheckEdge(actor, actor.speed)) {
                    setRacerState(actor, meter, gauge, 2);
                    // Launch speed is twice the forward speed; a level under half the limit, or
                    // overheating, cancels the impulse.
                    actor.velY = -actor.speed << 1;
                    if (gauge.level < gauge.limit >> 1 || gauge.overheated) {
                        meter.streak = 0;
                    }
                } else {
                    actor.y = groundHeight(actor.z);
                }
                if (slotSprites[actor.slot].frames != slopeSwerveAnim && slotSprites[actor.slot].frames != slopeBoostAnim && isNearCheckpoint(actor, 76586)) {
                    switchAnimation(slotSprites[actor.slot], 3, slopeBoostAnim, 0, (byte) 1, 250);
                }
                if (isNearCheckpoint(actor, 45056) && slotSprites[actor.slot].step == 0) {
                    switchAnimation(slotSprites[actor.slot], 3, slopeBoostAnim, 1000, (byte) 1, 250);
                }
                if ((actor.state & 0xFF) == 3) {
                    if (!hasFlag(index)) {
                        gauge.holding = false;
                    }
                    if (hasFlag(index) && actor.slot == currentPlayer) {
                        playerAirborne = true;
                    }
                    updateRacerFlags(actor, gauge, index);
                    advanceTracker(gauge);
                    // Going more than 55 past the limit overheats: the level drops to half the
                    // limit and any activation ends. Only the local player feels the vibration,
                    // and never while demoMode is set.
                    if (gauge.level > gauge.limit + 55) {
                        gauge.overheated = true;
                        gauge.overheatTick = tickCount;
                        gauge.charging = false;
                        gauge.released = true;
                        gauge.level = 50 * gauge.limit / 100;
                        if (!demoMode && index == currentPlayer) {
                            vibrate(120);
                        }
                    }
                    break;
                }
                if (isNearCheckpoint(actor, 45056)) {
                    setRacerState(actor, meter, gauge, 3);
                }
                break;
            }
            case 4:
            case 7:
                if (getStateTime(actor) > 350) {
                    if (actor.targetSpeed < 0) {
                        // After 350 of state age the target speed decays toward zero, for example
                        // -1000 becomes -970, and is never left positive.
                        actor.targetSpeed = 990 * actor.targetSpeed / 1000 + 20;
                    }
                    if (actor.targetSpeed > 0) {
                        actor.targetSpeed = 0;
                    }
                    int dz = actor.speed;
                    int dx = -actor.crashSpeed + actor.speed >> 3;
                    int dist = integerSqrt(dz * dz + dx * dx);
                    int pushZ = actor.speed * dz / dist << 1;
                    int pushX = actor.speed * dx / dist;
                    moveAndCheckEdge(actor, -pushZ);
                    actor.x += pushX;
                } else {
                    moveAndCheckEdge(actor, actor.speed << 1);
                }
                // Only for the local player in mode 11, outside an offline simulation, the score
                // is taken from the live frame count in runTicks.
                if (!demoMode && !simulated && gameMode == 11 && actor.slot == currentPlayer) {
                    playerScores[actor.slot] = scaleStep(-actorSlots[actor.slot].z, (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1), -actorSlots[actor.slot].speed, runTicks);
                    for (int index2 = 0; index2 < racerCount; ++index2) {
                        setResult(index2, playerScores[index2], formatTime(playerScores[index2]));
                    }
                    setState(12);
                }
                if (actor.state == 4 && actor.speed > -128) {
                    int rank;
                    // Mode 11 ranks by interpolated position, where a smaller value is further
                    // ahead. Other modes rank by stored score, where lower is better. Ties do not
                    // push the rank down.
                    if (gameMode == 11) {
                        int count = 1;
                        for (int slot = 0; slot < racerCount; ++slot) {
                            if (actor.slot != slot && (slot <= currentPlayer || slot >= playerCount) && interpolatedZ(actorSlots[slot]) < interpolatedZ(actor)) {
                                ++count;
                            }
                        }
                        rank = count;
                    } else {
                        int count = 1;
                        for (int slot = 0; slot < racerCount; ++slot) {
                            if ((slot <= currentPlayer || slot >= playerCount) && playerScores[slot] < playerScores[actor.slot]) {
                                ++count;
                            }
                        }
                        rank = count;
                    }
                    if (rank > 1) {
                        switchAnimation(slotSprites[actor.slot], 3, slopeLoseAnim, 2000, (byte) 0, 250);
                        slotSprites[actor.slot].loopStart = 8;
                    } else {
                        switchAnimation(slotSprites[actor.slot], 3, slopeWinAnim, 800, (byte) 2, 250);
                        slotSprites[actor.slot].loopStart = 2;
                    }
                    // Moving to state 7 makes this block run once, since it needs state 4.
                    setRacerState(actor, meter, gauge, 7);
                }
                break;
            case 6:
                if (getStateTime(actor) > 10000) {
                    setRacerState(actor, slotMeters[actor.slot], slotGauges[actor.slot], 1);
                }
                break;
            default:
                break;
        }
        actor.velX = actor.x - actor.prevX;
        actor.velZ = actor.z - actor.prevZ;
    }

    private static boolean isInLowerBand(int distance) {
        // Windows exist only up to the last segment boundary, not before the finish.
        if (-distance > (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * (gameMode != MODE_TIME_TRIAL ? 2 : 1)) {
            return false;
        }
        if (-distance % (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) > (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) - 22528) {
            return true;
        }
        return false;
    }

    // Moves the actor along the track and reports whether it left the lower band.
    private static boolean moveAndCheckEdge(Actor actor, int delta) {
        // True only on the move that exits the window, so it fires once per boundary.
        boolean crossed = isInLowerBand(actor.z) && !isInLowerBand(actor.z + delta);
        actor.z += delta;
        return crossed;
    }


    /**
     * Advances one tick: saves previous positions, steps the player and any opponent, then springs
     * the camera towards a target taken from the player's position and the mode.
     */
    private static void tickEvent4() {
        // Previous positions are copied before any athlete moves, so prevX/prevZ always hold the
        // position from the start of this tick.
        for (int n = 0; n < racerCount; n++) {
            actorSlots[n].prevX = actorSlots[n].x;
            actorSlots[n].prevZ = actorSlots[n].z;
        }
        Actor athlete = actorSlots[currentPlayer];
        Config gauge = slotGauges[currentPlayer];
        // Events are raised only in live play; replays and mode 2 never raise them.
        if (!demoMode && gameMode != 2) {
            if (athlete.state == 2 && gauge.level >= gauge.limit) {
                raiseEvent(256);
            }
            if (athlete.state != 2 || athlete.state == 2 && getPlaybackIndex(slotSprites[currentPlayer]) >= 13) {
                raiseEvent(1024);
            }
        }
        advanceAnimation(slotSprites[currentPlayer]);
        updateAnimation(actorSlots[currentPlayer]);
        // -1 means there is no opponent, and then only the player is updated.
        if (opponentIndex != -1) {
            advanceAnimation(slotSprites[opponentIndex]);
            updateAnimation(actorSlots[opponentIndex]);
        }
        if (demoMode || gameMode == 11 || gameMode == 12 || gameMode == 13 || gameMode == 2) {
            // Phases 0 and 1 each last 1250 units of tickCount, counted from startPhaseTime;
            // only phase 2 steps athletes here.
            switch (startPhase) {
                case 0:
                    if (tickCount - startPhaseTime >= 1250) {
                        setRaceState(1);
                    }
                    break;
                case 1:
                    if (tickCount - startPhaseTime >= 1250) {
                        setRaceState(2);
                    }
                    break;
                case 2:
                    runTicks++;
                    if (demoMode || gameMode == 11 || gameMode == 2) {
                        runTimeMs += 32;
                    }
                    // Outside replays only the player is stepped; in a replay the opponent is
                    // stepped first, then the player.
                    if (!demoMode) {
                        updateRacer(actorSlots[currentPlayer], slotMeters[currentPlayer], slotGauges[currentPlayer], currentPlayer, false);
                        break;
                    }
                    if (opponentIndex != -1) {
                        updateRacer(actorSlots[opponentIndex], slotMeters[opponentIndex], slotGauges[opponentIndex], opponentIndex, false);
                    }
                    updateRacer(actorSlots[currentPlayer], slotMeters[currentPlayer], slotGauges[currentPlayer], currentPlayer, false);
                    break;
                default:
                    break;
            }
        }
        if (gameMode == 11 && startPhase == 2) {
            hudRaceTime = runTimeMs;
        } else if (actorSlots[currentPlayer].state != 4 && actorSlots[currentPlayer].state != 7) {
            hudRaceTime = 0;
        } else {
            hudRaceTime = playerScores[currentPlayer];
        }
        int forwardSpeed = -actorSlots[currentPlayer].speed;
        camTargetX = actorSlots[currentPlayer].x;
        int zOffset = interpolate(-32768, -16384, forwardSpeed - 660, 540);
        if (gameMode == 10) {
            zOffset = 0;
        }
        // Phases 0 and 1 replace the speed-based offset, and the check below overrides both.
        if (startPhase == 0) {
            zOffset = 0;
        } else if (startPhase == 1) {
            zOffset = -8192;
        }
        // With stiffness 10 a gap of 1024 adds 10 to the velocity per tick; with 4 it adds only 4.
        int stiffness = 10;
        if (gameMode == 15 || gameMode == 12 || gameMode == 13 || demoMode && (actorSlots[currentPlayer].state == 4 || actorSlots[currentPlayer].state == 7)) {
            stiffness = 4;
            zOffset = 49152;
        }
        camTargetZ = actorSlots[currentPlayer].z + zOffset;
        int deltaX = camTargetX - camX;
        int deltaZ = camTargetZ - camZ;
        // spring towards the target, then damp the velocity
        camVelX += stiffness * deltaX >> 10;
        camVelZ += stiffness * deltaZ >> 10;
        camX += camVelX;
        camZ += camVelZ;
        // Keeps 800/1024, about 78 percent, of the velocity each tick. The shift floors negative
        // values, so a velocity of -1 stays -1 rather than reaching 0.
        camVelX = 800 * camVelX >> 10;
        camVelZ = 800 * camVelZ >> 10;
    }

    private static void handleImpact(Actor athlete, int streak) {
        if (streak > 0 && athlete.state == 6) {
            setRacerState(athlete, slotMeters[athlete.slot], slotGauges[athlete.slot], 1);
        }
    }

    /**
     * Fills the 128x149 sky, then draws one ground band per track segment: two segments of 300000
     * units, or one of 130000 in mode 2.
     */
    private static void drawBackground() {
        graphics.setColor(15988474);
        graphics.fillRect(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
        projectPointLarge(0, groundHeight(0), 0);
        drawScaled(24579, 0, screenX, screenY, 1024, 0);
        drawScaled(24580, 0, screenX, screenY, 1024, 0);
        for (int segment = 0; segment < (gameMode != MODE_TIME_TRIAL ? 2 : 1); segment++) {
            // Segment 0 ends at z -300000 and segment 1 at -600000, or at -130000 in mode 2.
            int z = 0 - (segment + 1) * (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL);
            projectPointLarge(0, groundHeight(z), z);
            graphics.setColor(12179175);
            graphics.fillRect(0, screenY - 12, VIEWPORT_WIDTH, 12);
            fillGradientRows(0, screenY - 60, VIEWPORT_WIDTH, 48, 15988474, 12179175, 12);
            drawScaled(24578, 0, screenX, screenY, 1024, 0);
        }
    }

    /**
     * Appends to renderQueue from renderCount without resetting it, so the caller must clear
     * renderCount first. Marker images are drawn at once here, not through the list.
     */
    private static void buildRenderList() {
        // each entry holds its kind in the high 16 bits and an index in the low 16 bits
        renderQueue[renderCount] = 0x1e0000 | currentPlayer;
        renderCount++;
        // Reduces to the segment count: (300000*3)/300000 - 1 = 2, or (130000*2)/130000 - 1 = 1,
        // so the loop makes one pass past the last real segment.
        int lastSegment = (0 - -((gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1))) / (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) - 1;
        for (int segment = 0; segment <= lastSegment; segment++) {
            int segmentStart = 0 - (segment + 1) * (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL);
            // That extra final pass adds no segment entry and no side markers, only centre
            // markers.
            if (segment < lastSegment) {
                renderQueue[renderCount] = 0x1f0000 | segment;
                renderCount++;
                for (int marker = 4; marker < 9; marker += 2) {
                    int z = segmentStart + 704 + marker * 5461;
                    int spread = interpolate(4096, 0, marker, 8);
                    projectPointLarge(-36864 - spread, groundHeight(z), z);
                    queueImage(251, screenX, screenY, 33, -z);
                    projectPointLarge(spread + 36864, groundHeight(z), z);
                    queueImage(251, screenX, screenY, 33, -z);
                }
            }
            // Centre markers on every second step of 5461: markers 0 to 52 for 300000-unit
            // segments (299296/5461 = 54), 0 to 22 for 130000.
            for (int marker = 0; marker < ((gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) - 704) / 5461; marker += 2) {
                int z = segmentStart + 704 + marker * 5461;
                projectPointLarge(0, groundHeight(z), z);
                queueImage(251, screenX, screenY, 33, -z);
            }
        }
        // Kinds 33, 34 and 35. renderScene draws nothing for 33 and 34 and draws the far-end
        // sprite for 35.
        renderQueue[renderCount] = 2162688;
        renderCount++;
        renderQueue[renderCount] = 2228224;
        renderCount++;
        renderQueue[renderCount] = 2293760;
        renderCount++;
    }

    private static int segmentZ(int segment) {
        return 0 - (segment + 1) * (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL);
    }

    /**
     * Draws renderQueue in order, with the kind taken from the high 16 bits. Other kinds go to
     * drawQueuedItem with the list position, not the low-bit index. Always returns 0.
     */
    private static int drawEvent4Queue() {
        sortRenderQueue();
        for (int n = 0; n < renderCount; n++) {
            int kind = renderQueue[n] >> 16;
            int index = renderQueue[n] & 0xffff;
            if (kind == 30) {
                Actor athlete = actorSlots[index];
                int trackLength = (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * (gameMode != MODE_TIME_TRIAL ? 2 : 1);
                int clipBottom = -1;
                // Clipping is considered only once the athlete is more than half a segment in and
                // not past the track end.
                if (athlete.z < -((gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) >> 1) && -athlete.z <= trackLength) {
                    projectPointLarge(0, groundHeight(athlete.z), athlete.z);
                    int athleteScreenY = screenY;
                    // Integer division truncates towards zero: z -450000 with 300000-unit segments
                    // gives -1 - 1 = -2, so the edge projected is at -600000.
                    int segment = athlete.z / (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) - 1;
                    projectPointLarge(0, groundHeight(segment * (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL)), segment * (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL));
                    int edgeY = screenY - 6;
                    if (athleteScreenY - spriteHeight(3) + spriteAnchorY(3) > edgeY) {
                        clipBottom = edgeY;
                    }
                }
                projectPointLarge(athlete.x, athlete.y, athlete.z);
                drawingRacer = (byte) athlete.slot;
                // The clip is applied only inside the 149-pixel height, but is reset to full
                // screen whenever clipBottom was set.
                if (clipBottom >= 0 && clipBottom < VIEWPORT_HEIGHT) {
                    setClip(0, 0, VIEWPORT_WIDTH, clipBottom);
                }
                drawAnimation(slotSprites[athlete.slot], screenX, screenY);
                if (clipBottom >= 0) {
                    setClip(0, 0, VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
                }
            } else if (kind == 31) {
                projectPointLarge(0, groundHeight(segmentZ(index)), segmentZ(index));
                graphics.setColor(38720);
                graphics.fillRect(screenX - 64, screenY - 24, 128, 24);
            } else if (kind != 34) {
                if (kind == 35) {
                    projectPointLarge(0, groundHeight(-((gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1))),
                            -((gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1)));
                    drawScaled(24577, 0, screenX, screenY, 1024, 0);
                } else if (kind != 33) {
                    drawQueuedItem(n);
                }
            }
        }
        return 0;
    }

    /**
     * Draws the athlete prompt, gauge warnings, the gauge and the phase timer for the current
     * player.
     */
    private static void drawHud() {
        int index = currentPlayer;
        boolean gaugeVisible = false;
        int athleteState;
        if ((athleteState = actorSlots[index].state) != 1 && athleteState != 6) {
            if (athleteState != 3 && athleteState != 2) {
                if (athleteState == 5 && gameMode != 2 && !demoMode) {
                    drawString(40962, texts[221], 64, 74, 33);
                }
            } else {
                gaugeVisible = true;
                if (athleteState == 2 && getStateTime(actorSlots[index]) > 250) {
                    gaugeVisible = false;
                }
            }
        } else {
            drawMeter(slotMeters[index], 64, 74);
        }
        // slotGauges[index].visible still holds last frame's value, so this fires only on the frame
        // the gauge goes from shown to hidden; it is updated below.
        if (slotGauges[index].visible && !gaugeVisible) {
            // A full gauge gives texts[239] at priority 2; at least three quarters gives
            // texts[238] at priority 3.
            if (slotGauges[index].level >= slotGauges[index].limit) {
                showMessage(texts[239], null, 2, false);
            } else if (slotGauges[index].level >= 3 * slotGauges[index].limit / 4) {
                showMessage(texts[238], null, 3, false);
            }
        }
        Config gauge = slotGauges[index];
        // changedAt records when visibility last flipped, and the slide and hide timing below
        // count from it.
        if (gaugeVisible != gauge.visible) {
            gauge.visible = gaugeVisible;
            gauge.changedAt = tickCount;
        }
        Config drawn = slotGauges[index];
        // No gauge is drawn in replays, or in mode 2 once replay frames exist.
        if ((gameMode != 2 || messageTime <= 0) && !demoMode) {
            int elapsed = tickCount - drawn.changedAt;
            int y;
            if (drawn.visible) {
                y = 99;
            } else {
                y = 165;
            }
            int slide = 0;
            // Overflow covers values from limit to limit + 54.
            boolean overflow = drawn.level >= drawn.limit && drawn.level < drawn.limit + 55;
            if (!drawn.charging && drawn.released && !overflow) {
                slide = -decayValue(5, 300, elapsed, 100);
            }
            // A hidden gauge is still drawn for 1000 units after hiding, or 1500 while in
            // overflow.
            if (drawn.visible || (overflow || elapsed <= 1000) && (!overflow || elapsed <= 1500)) {
                // Negative values count as empty. A value of limit/2 gives fill 65408.
                int fill = 130816 * (drawn.level < 0 ? 0 : drawn.level) / drawn.limit;
                int wobble = 0;
                if (drawn.overheated) {
                    // A released gauge wobbles by the unfilled part of 65536.
                    wobble = 65536 - fill;
                } else if (drawn.released) {
                    int chargeTime = tickCount - drawn.releaseTick;
                    // The sineTable index advances 4 per unit of charge time and wraps within
                    // 0..511.
                    wobble = interpolate(1024, 0, chargeTime, 300) * (26 * sineTable[chargeTime << 2 & 0x1ff] >> 14) >> 2;
                }
                drawDial(64, y + slide, fill, false, true, drawn.overheated, !drawn.released, overflow, wobble);
            }
        }
        // The phase timer shows in modes 11 to 13 until phase 2 has run for 1250 units, and never
        // while the athlete is in state 1.
        if ((gameMode == 11 || gameMode == 12 || gameMode == 13) && (startPhase != 2 || tickCount - startPhaseTime < 1250) && actorSlots[currentPlayer].state != 1) {
            showHint(startPhase, 1250);
        }
    }

    /**
     * Any read error, including end of data, returns false and leaves the score unchanged.
     */
    private static boolean readScore(int index) {
        try {
            playerScores[index] = dataIn.readInt();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * previousAppState changes only on a real transition, so setting the current state again keeps
     * it.
     */
    private static void setAppMode(int newState) {
        if (newState != appState) {
            previousAppState = appState;
            appState = newState;
        }
    }

    /**
     * Entry arrays are sized from competitorCount before loadCompetitorRecord fills them, and
     * options[31] and [32] are read only after restoreGlobalState.
     */
    private static void startCompetition() {
        tutorialPending = false;
        appStateTime = 0;
        loadStrings(4);
        loadImages(7);
        loadTable(0, 22519);
        loadTable(1, 193);
        loadTable(2, 75);
        loadInts(5, 0, 924, null);
        loadBytes(5, 924, 12, null);
        particleData = new int[48];
        keySetFlags = new int[7];
        keyClearFlags = new int[7];
        keyHeldFlags = new int[7];
        boolean resume = resumeRequested;
        competitorSeeds = new int[competitorCount];
        results = new int[competitorCount];
        ranking = new int[competitorCount];
        resultTexts = new String[competitorCount];
        eventPoints = new int[competitorCount];
        totalPoints = new int[competitorCount];
        for (int n = 0; n < competitorCount; n++) {
            resultTexts[n] = new String();
            results[n] = 0;
            totalPoints[n] = 0;
            eventPoints[n] = 0;
        }
        parValues = loadInts(0, 62, 40, null);
        setupTrack(false);
        if (playMode == 2) {
            challengeCurve = loadShorts(0, 1490, 20, null);
        }
        speedScale = 1024;
        messageTime = 0;
        eventClock = 0;
        challengeScore = 0;
        eventIndex = 0;
        currentPlayer = 0;
        humanPlayer = 0;
        randomSeed = nextPositiveRandom() ^ tickCount;
        if (resume) {
            restoreGlobalState();
            humanPlayer = currentPlayer = options[31];
        }
        // Athletes are built from scratch only for a new game. A resumed game takes its round from
        // options[32] and skips startRound.
        initLevel(!resume);
        initModels();
        if (resume) {
            for (int n = 0; n < competitorCount; n++) {
                loadCompetitorRecord(n);
            }
            sortRanking(true);
        }
        if (!resume) {
            setState(1);
        } else {
            setState(options[32]);
        }
        if (!resume) {
            startRound();
        }
        // Cleared for both new and resumed games.
        options[14] = 0;
        resetKeys();
        menuChoice = 0;
        quitRequested = false;
        if (!inGame && gameStarted) {
            commandDone = false;
        }
    }

    private static void markFinished() {
        gameFinished = true;
        quitRequested = true;
    }

    /**
     * Kit and skin are always copied, with skin stored as the template index plus 2 (index 0
     * becomes 2). Name and the 19 attributes are copied only for computer profiles.
     */
    private static void applyTemplate(Entry profile, Record template) {
        profile.countryId = template.countryId;
        profile.avatarId = (byte) (template.avatarId + 2);
        if (profile.computer) {
            profile.name = null;
            profile.name = template.name;
            for (int n = 0; n < 19; n++) {
                profile.stats[n] = template.stats[n];
            }
        }
    }

    /**
     * Six profiles numbered 1 to 6 through texts[71], with skins 0 to 5, kits 4 to 9, and none
     * computer-controlled.
     */
    private static void createDefaultProfiles() {
        for (int n = 0; n < 6; n++) {
            profiles[n].name = null;
            profiles[n].name = replacePlaceholder(texts[71], new StringBuffer().append("").append(n + 1).toString(), 1);
            profiles[n].computer = false;
            profiles[n].avatarId = (byte) n;
            profiles[n].countryId = (byte) (n + 4);
        }
    }

    /**
     * The "plrs" record holds six entries of UTF name, kit byte and skin byte, the layout
     * loadProfiles reads. Any error, such as a null name passed to writeUTF, skips the write, so
     * no partial record is stored.
     */
    private static void saveProfiles() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int n = 0; n < 6; n++) {
                dataOut.writeUTF(profiles[n].name);
                dataOut.writeByte(profiles[n].countryId);
                dataOut.writeByte(profiles[n].avatarId);
            }
            byte[] record = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            putCachedBytes("plrs", record);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * A missing record falls back to default profiles. A read error stops at that profile: earlier
     * ones keep the loaded values, later ones keep their previous values.
     */
    private static void loadProfiles() {
        byte[] record;
        if ((record = getCachedBytes("plrs")) != null) {
            try {
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);
                for (int n = 0; n < 6; n++) {
                    profiles[n].name = null;
                    profiles[n].name = dataIn.readUTF();
                    profiles[n].countryId = dataIn.readByte();
                    profiles[n].avatarId = dataIn.readByte();
                }
                byteIn = null;
                dataIn = null;
            } catch (Exception ex) {
                return;
            }
        } else {
            createDefaultProfiles();
        }
    }

    /**
     * Loads the shared tables, then runs one frame per pass: clock,
     * queued keys, the queued command, competition start and end, the event steps, repaint.
     * release() ends it by clearing thread.
     */
    public void run() {
        startTime = (int) System.currentTimeMillis();
        resetTimer();
        indexTable = loadShorts(6, 0, 1550, null);
        offsetTable = loadInts(5, 0, 924, null);
        keyLetterStart = loadBytes(5, 924, 12, null);
        sineTable = loadShorts(6, 1550, 1024, null);
        fontMetrics = loadBytes(6, 2574, 79, null);
        keyLetters = loadBytes(6, 2653, 36, null);
        scoreBase = loadInts(0, 62, 40, null);
        if ((options = getCachedBytes("ropt")) == null) {
            options = new byte[42];
        }
        settingsCopy = new byte[42];
        gradientStops = new int[30];
        profiles = new Entry[6];
        for (int n = 0; n < 6; n++) {
            profiles[n] = new Entry();
            profiles[n].stats = new int[19];
        }
        loadStrings(0);
        loadStrings(5);
        loadProfiles();
        loadImages(0);
        resetKeys();
        dataLoaded = true;
        titleBarVisible = true;
        keyAllowed = true;
        waitingForKey = true;
        boolean resync = false;
        while (thread != null) {
            if (paused) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                resync = true;
                continue;
            }
            if (resync) {
                resync = false;
                resetTimer();
                // The phone hid the program during play: Back opens the pause menu.
                if (gamePaused) {
                    gamePaused = false;
                    if (inGame) {
                        keyPressed(-21);
                    }
                }
            }
            int frameStart = (int) System.currentTimeMillis();
            updateTimer();
            handlePendingKeys();
            processQueuedCommand();
            if (thread == null) {
                break;
            }
            if (menuExitRequested) {
                menuExitRequested = false;
                screenStackActive = false;
                gameStarted = true;
                startCompetition();
                resumeRequested = false;
                inGame = true;
                resetKeys();
            }
            if (quitRequested) {
                quitRequested = false;
                releaseResources();
                gameStarted = false;
                sessionFlags = 0;
                // The competition is over: Continue no longer offers it (quit from the retry menu).
                saveIdleState();
                // The computers filled the slots after the humans: the stored names come back.
                loadProfiles();
                resetMenu();
            }
            if (inGame) {
                // Frames in the state, counted also while the scene stands still (state 2 sets
                // speed 0 until its message closes): the confirm key needs more than 2.
                stateCounter++;
                // The intro's instructions (state 2) stay up 3500 ms, then close as the key closes
                // them: the scene, still behind them, runs the event's short course.
                if (messageTime > 0 && (messageTime -= frameDelta) <= 0) {
                    clearMessage();
                }
                if (speedScale != speedScaleTarget && tickCount >= speedScaleTime) {
                    setSpeedScale(speedScaleTarget);
                }
                accumulatedTicks += frameDelta * speedScale >> 10;
                for (int n = 0; accumulatedTicks >= 32 && n < 4 && inGame; n++) {
                    accumulatedTicks -= 32;
                    gameTick();
                }
                if (accumulatedTicks > 32) {
                    accumulatedTicks = 32;
                }
            }
            requestRepaint();
            int rest = 32 - ((int) System.currentTimeMillis() - frameStart);
            synchronized (keyLock) {
                try {
                    keyLock.wait(rest < 1 ? 1 : rest);
                } catch (Exception e) {
                }
            }
        }
    }

    /** One 32 ms step of the running event. */
    private static void gameTick() {
        eventClock += 32;
        stateTicks += 32;
        applyMask(currentPlayer);
        clearSlotPair(currentPlayer);
        switch (eventList[eventIndex]) {
            case 0:
            case 3:
                {
                    Actor racer = racers[currentPlayer];
                    // The countdown: ready, set, go, 1250 ms apart.
                    if ((gameMode == 11 || gameMode == 2) && racer.state < 2 && stateTicks >= 1250 * (racer.state + 1)) {
                        setActorState(racer, racer.state + 1);
                    }
                    if (racer.state >= 2 && racer.state < 8) {
                        raceTicks++;
                    }
                    updateRacer(currentPlayer, true);
                    updateLookAhead();
                    // As events 1 and 2 do: the finish time in state 12, the running time up to
                    // state 11, and after 12 the time stays as shown.
                    if (gameMode == 12) {
                        hudRaceTime = racerFinishTimes[currentPlayer];
                    } else if (gameMode != 2 && gameMode <= 11) {
                        hudRaceTime = raceTicks << 5;
                    }
                    break;
                }
            case 1:
                updateView();
                break;
            case 2:
                updatePlayer();
                break;
            case 4:
                tickEvent4();
                break;
            default:
                break;
        }
        // Finished: the results follow after a short wait.
        if (gameMode == 12 && stateTicks >= 2500) {
            setState(13);
        }
    }

    /** Ends the loop and writes the record cache back to the record store once more. */
    public static void release() {
        thread = null;
        saveRecordCache();
    }

    /**
     * Writes recordCache to the record store in the layout getCachedBytes reads: {int length,
     * bytes, UTF key}*, 0x7fffffff. Every put and remove writes it, so nothing is lost when the
     * host ends without destroyApp.
     */
    private static void saveRecordCache() {
        if (recordCache == null) {
            return;
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            for (Enumeration keys = recordCache.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                byte[] data = (byte[]) recordCache.get(key);
                out.writeInt(data.length);
                out.write(data, 0, data.length);
                out.writeUTF(key);
            }
            out.writeInt(0x7fffffff);
            saveRecord("mrg_rms", buffer.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Leaves the program; S.destroyApp calls release(). */
    private static void exitApp() {
        if (thread != null) {
            midlet.destroyApp(true);
        }
    }

    /** Runs on the phone's thread, so it only marks the pause; the loop opens the pause menu. */
    private static void pauseGame() {
        gamePaused = true;
    }

    /** Enters the menus at their root: the main menu, or the pause menu while a game runs. */
    private static void resetMenu() {
        inGame = false;
        screenStackActive = true;
        menuDepth = -1;
        pushMenu(gameStarted ? 2 : 0);
    }

    /**
     * Menu actions (mode 1 select, 2 left, 3 right). Ids 5, 9, 11, 12, 13 and the unlock's 15
     * are actions of their own; any other id is a menu item, handled by its kind at 551 + 4 * item.
     */
    private static void runAction(int item, int mode) {
        switch (item) {
            case 5:
                // Back at the root before a game: the title prompt again.
                screenStackActive = false;
                waitingForKey = true;
                return;
            case 9:
                // Back to the running game.
                inGame = true;
                screenStackActive = false;
                resetKeys();
                clearAllSlots();
                return;
            case 11:
                popMenu();
                return;
            case 12:
            case 13:
                textViewActive = false;
                tutorialPending = false;
                return;
            case 15:
                // Fired once by openMenu after an unlock, which the round's own texts tell;
                // chosen in the menu, item 15 is Continue.
                if (unlockShown) {
                    unlockShown = false;
                    return;
                }
                break;
            default:
                break;
        }
        short field = indexTable[551 + (item << 2) + 1];
        switch (indexTable[551 + (item << 2)]) {
            case 0:
                if (mode == 1) {
                    queueCommandWithMode(2, item, 0);
                }
                return;
            case 1:
                if (mode == 1) {
                    pushMenu(field);
                }
                return;
            case 4:
            case 5:
                options[field] = (byte) (options[field] == 0 ? 1 : 0);
                break;
            case 6:
                addSetting(field, mode == 2 ? -1 : 65536);
                break;
            default:
                return;
        }
        settingsCopy[field] = options[field];
        saveOptions();
        refreshScreen(field);
    }

    /** Items 16 and 17 look the same with or without a saved game. */
    private static void setItemState(int item, int attribute, int value) {
    }

    /** A menu action needs nothing more once its command has run. */
    private static void finishAction() {
    }

    // Origin offset of a sprite drawn at scale / 1024: the middle of its width or height.
    private static int anchorX(int scale, int width) {
        return width * scale >> 11;
    }

    private static int anchorY(int scale, int height) {
        return height * scale >> 11;
    }

    /** Event 4's camera: the fixed tilt, and the draw queue emptied for this frame's list. */
    private static void applyCamera() {
        setCamera(projCameraX, projCameraY, projCameraZ, 0);
        clearRenderQueue();
    }

    /** Rebuilds event 1's draw list with every runner but the player, who is added after. */
    private static void collectDrawables() {
        clearRenderQueue();
        for (int i = 0; i < competitorCount; i++) {
            if (i != currentPlayer) {
                renderQueue[renderCount] = 0x40000 | i;
                renderCount++;
            }
        }
    }

    /** A sign on the track (start, half-way, finish), standing on the ground at x, z. */
    private static void drawTrackSign(int x, int y, int z) {
        projectPointSmall(x, y, z);
        drawImage(32, screenX, screenY, 33, 0);
    }

    // Event 4 needs nothing before its per-slot arrays exist.
    private static void prepareRace() {
    }

    private static void raiseEvent(int bit) {
    }

    // A competition needs nothing more at these three points than what startCompetition does.
    private static void setupTrack(boolean resume) {
    }

    private static void initModels() {
    }

    private static void startRound() {
    }
}
