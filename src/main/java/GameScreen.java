import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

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
   private static int currentScreen;
   private static int nextScreen = -1;
   private static int previousScreen = -1;
   private static Graphics bufferGraphics = null;
   private static int screenWidth;
   private static int screenHeight;
   private static int centerX;
   private static int centerY;
   private static int viewX;
   private static int viewY;
   private static int viewWidth;
   private static int viewHeight;
   private static boolean redrawNeeded;
   private static int frameCount;
   private static boolean soundEnabled;
   private static int keyState;
   private static int keyRepeat;
   private static int menuIndex;
   private static int menuCount;
   private static int menuOffset;
   private static int[] menuValues = new int[4];
   private static byte[] levelData;
   private static byte[] mapData;
   private static short[] indexTable;
   private static int[] scores;
   private static boolean vibrationEnabled;
   private static boolean musicEnabled;
   private static boolean gamePaused;
   private static int soundId;
   private static DataInputStream resourceStream;
   private static Hashtable resourceCache = null;
   private static String[] texts = new String[246];
   private static int[] counters = new int[20];
   private static boolean[] unlocked = new boolean[85];
   private static boolean[] achievements = new boolean[20];
   private static int loadProgress = 0;
   private static boolean loading;
   private static Graphics graphics;
   private static boolean initialized = false;
   private static boolean saveExists;
   private static ByteArrayOutputStream saveBytes;
   private static DataOutputStream saveOutput;
   private static ByteArrayInputStream loadBytes;
   private static DataInputStream loadInput;
   private static boolean hidden;
   private static boolean interrupted;
   private static boolean keyLocked;
   public static boolean running;
   private static boolean exitRequested;
   private static GameMidlet midlet;
   public static Thread thread;
   private static GameScreen instance;
   private static int sleepTime;
   private static Object lock = new Object();
   private static boolean leftPressed;
   private static boolean rightPressed;
   private static boolean upPressed;
   private static boolean downPressed;
   private static boolean firePressed;
   private static boolean softKeyPressed;
   private static int lastKey;
   private static String message;
   private static int[] layerX = new int[8];
   private static int[] layerY = new int[8];
   private static int[] timers = new int[10];
   private static int tileWidth;
   private static int tileHeight;
   private static int mapWidth;
   private static int mapHeight;
   private static int cameraX;
   private static int cameraY;
   private static int cameraTargetX;
   private static int cameraTargetY;
   private static int scrollX;
   private static int scrollY;
   private static byte[] tileMap;
   private static int tileCount;
   private static String title;
   private static int textLineCount;
   private static int[] textLineStarts;
   private static String[] textLines;
   private static int textX;
   private static int textY;
   private static int textWidth;
   private static int textHeight;
   private static int textScroll;
   private static int textSpeed;
   private static int textTimer;
   private static boolean textDone;
   private static int dialogX;
   private static int dialogY;
   private static int dialogWidth;
   private static String dialogText;
   private static short[] mapTiles = new short[1500];
   private static short[] objectTypes = new short[250];
   private static short[] objectData = new short[200];
   private static short[] objectPositions = new short[250];
   private static int levelNumber;
   private static int levelWidth;
   private static int levelHeight;
   private static int levelStartX;
   private static int levelStartY;
   private static int levelEndX;
   private static int levelEndY;
   private static int levelTime;
   private static int levelTimer;
   private static int levelScore;
   private static int levelBonus;
   private static int levelObjects;
   private static int levelEnemies;
   private static int levelItems;
   private static int levelState;
   private static String levelName;
   private static boolean levelComplete;
   private static int playerX;
   private static int playerY;
   private static int playerSpeedX;
   private static int playerSpeedY;
   private static int playerDirection;
   private static int playerFrame;
   private static int playerState;
   private static int playerTimer;
   private static int playerLives;
   private static int playerHealth;
   private static int playerScore;
   private static int playerAmmo;
   private static int playerPower;
   private static int playerWidth;
   private static int playerHeight;
   private static boolean playerOnGround;
   private static String playerName;
   private static boolean playerDead;
   private static int targetX;
   private static int targetY;
   private static int targetTimer;
   private static int targetState;
   private static boolean targetVisible;
   private static byte[] recordData;
   private static byte[] recordBackup;
   private static boolean recordChanged;
   private static short[][] animations;
   private static int[] softKeys = new int[4];
   private static int[] keyCodes = new int[18];
   private static int keyCount;
   private static short[] animationFrames;
   private static short[] animationDelays;
   private static Random random;
   private static int[] randomTable;
   private static int randomIndex;
   private static int randomSeed;
   private static short[] spriteFrames;
   private static int spriteFrame;
   private static int spriteTimer;
   private static String statusText;
   private static int[] explosionX;
   private static int[] explosionY;
   private static int[] explosionTimer;
   private static int explosionCount;
   private static int explosionType;
   private static int shakeTimer;
   private static int shakeX;
   private static int shakeY;
   private static int flashTimer;
   private static int flashColor;
   private static int fadeLevel;
   private static int fadeSpeed;
   private static int fadeTarget;
   private static boolean fadingIn;
   private static boolean fadingOut;
   private static int hudX;
   private static int hudY;
   private static int hudWidth;
   private static int hudHeight;
   private static int hudTimer;
   private static int[] hudValues;
   private static int bonusX;
   private static int bonusY;
   private static int bonusValue;
   private static int bonusTimer;
   private static int bonusType;
   private static int[] bonusList;
   private static int comboCount;
   private static int comboTimer;
   private static int comboMultiplier;
   private static int comboScore;
   private static int comboBest;
   private static int[] highScores;
   private static int[] highScoreLevels;
   private static String[] highScoreNames;
   private static int[] menuItems;
   private static int[] menuStates;
   private static int[] menuIcons;
   private static int menuX;
   private static int menuY;
   private static int menuWidth;
   private static int menuHeight;
   private static int menuScroll;
   private static int menuVisibleCount;
   private static short[] menuLayout;
   private static boolean menuOpen;
   private static int cursorX;
   private static int cursorY;
   private static int cursorTimer;
   private static int[] cursorPositions;
   private static boolean cursorVisible;
   private static boolean cursorMoved;
   private static int selectionStart;
   private static int selectionEnd;
   private static short[] enemyXTable;
   private static short[] enemyYTable;
   private static short[] enemyTypeTable;
   private static short[] enemyStateTable;
   private static short[] enemyTimerTable;
   private static short[] enemyFrameTable;
   private static short[] enemySpeedTable;
   private static short[] enemyDirectionTable;
   private static short[] itemXTable;
   private static short[] itemYTable;
   private static short[] itemTypeTable;
   private static short[] itemStateTable;
   private static short[] itemTimerTable;
   private static short[] itemFrameTable;
   private static short[] itemSpeedTable;
   private static short[] itemDirectionTable;
   private static short[] shotXTable;
   private static short[] shotYTable;
   private static short[] shotTypeTable;
   private static short[] shotStateTable;
   private static short[] shotTimerTable;
   private static short[] shotFrameTable;
   private static short[] shotSpeedTable;
   private static short[] shotDirectionTable;
   private static short[] platformXTable;
   private static short[] platformYTable;
   private static short[] platformTypeTable;
   private static short[] platformStateTable;
   private static short[] platformTimerTable;
   private static short[] platformFrameTable;
   private static short[] platformSpeedTable;
   private static short[] platformDirectionTable;
   private static short[] doorXTable;
   private static short[] doorYTable;
   private static short[] doorTypeTable;
   private static short[] doorStateTable;
   private static short[] doorTimerTable;
   private static short[] doorFrameTable;
   private static short[] doorSpeedTable;
   private static short[] doorDirectionTable;
   private static short[] trapXTable;
   private static short[] trapYTable;
   private static short[] trapTypeTable;
   private static short[] trapStateTable;
   private static short[] trapTimerTable;
   private static short[] trapFrameTable;
   private static short[] trapSpeedTable;
   private static short[] trapDirectionTable;
   private static short[] npcXTable;
   private static short[] npcYTable;
   private static short[] npcTypeTable;
   private static short[] npcStateTable;
   private static short[] npcTimerTable;
   private static short[] npcFrameTable;
   private static short[] npcSpeedTable;
   private static short[] npcDirectionTable;
   private static byte difficulty;
   private static int[] waypointX;
   private static int[] waypointY;
   private static int waypointCount;
   private static int waypointIndex;
   private static int pathTimer;
   private static int pathLength;
   private static boolean bossActive;
   private static boolean bossDefeated;
   private static boolean keyCollected;
   private static boolean exitOpen;
   private static boolean alarmOn;
   private static boolean lightsOn;
   private static boolean bonusStage;
   private static boolean timeUp;
   private static boolean gameOver;
   private static int gameOverTimer;
   private static String scoreText;
   private static String timeText;
   private static int scoreDisplay;
   private static boolean newHighScore;
   private static int totalScore;
   private static int totalTime;
   private static int totalKills;
   private static int totalItems;
   private static int totalDeaths;
   private static int bestTime;
   private static int bestScore;
   private static String leftSoftKeyText;
   private static String rightSoftKeyText;
   private static int leftSoftKey;
   private static int rightSoftKey;
   private static boolean confirmPending;
   private static boolean confirmResult;
   private static int confirmId;
   private static int confirmX;
   private static int confirmY;
   private static int confirmWidth;
   private static int confirmHeight;
   private static int[] starX;
   private static int[] starY;
   private static int starCount;
   private static byte weather;
   private static int weatherTimer;
   private static int windX;
   private static int windY;
   private static int windTimer;
   private static int dayTime;
   private static int dayLength;
   private static boolean raining;
   private static boolean snowing;
   private static boolean night;
   private static int lightLevel;
   private static boolean lightChanged;
   private static int[] colors;
   private static short spawnType;
   private static short spawnCount;
   private static short[] spawnTable;
   private static int spawnTimer;
   private static int spawnX;
   private static int spawnY;
   private static int spawnDelay;
   private static int spawnIndex;
   private static int wave;
   private static int waveTimer;
   private static int waveSize;
   private static int waveMax;
   private static Actor[] actors;
   private static Bullet[] bullets;
   private static Effect[] effects;
   private static Enemy[] enemies;
   private static int actorCount;
   private static int bulletCount;
   private static int[] actorOrder;
   private static int enemyCount;
   private static int activeEnemies;
   private static int killCount;
   private static int hitCount;
   private static int shotCount;
   private static int shotTimer;
   private static int reloadTimer;
   private static int weapon;
   private static int weaponLevel;
   private static int ammoCount;
   private static int fireDelay;
   private static int invincibleTimer;
   private static int respawnTimer;
   private static int[] enemyOrder;
   private static int sortCount;
   private static int[] drawOrder;
   private static int[] drawDepth;
   private static int[] drawType;
   private static int drawCount;
   private static int drawIndex;
   private static int drawLayer;
   private static Actor[] backgroundActors;
   private static Pickup[] pickups;
   private static Effect[] backgroundEffects;
   private static Effect[] foregroundEffects;
   private static int pickupCount;
   private static int pickupTimer;
   private static int pickupType;
   private static int[] pickupOrder;
   private static boolean magnetActive;
   private static int magnetTimer;
   private static int magnetRange;
   private static int[] collected;
   private static int collectedCount;
   private static Actor[] sceneryActors;
   private static Platform[] platforms;
   private static Effect[] sceneryEffects;
   private static int platformCount;
   private static int platformTimer;
   private static int liftY;
   private static int liftSpeed;
   private static boolean liftMoving;
   private static boolean liftStopped;
   private static int[] platformX;
   private static int[] platformY;
   private static boolean[] platformActive;
   private static int bossX;
   private static int bossY;
   private static int bossSpeedX;
   private static int bossSpeedY;
   private static int bossHealth;
   private static int bossState;
   private static int bossTimer;
   private static int bossFrame;
   private static int bossPhase;
   private static int bossAttack;
   private static int bossAttackTimer;
   private static int bossHitTimer;
   private static int bossWidth;
   private static int bossHeight;
   private static int arenaLeft;
   private static int arenaRight;
   private static int arenaTop;
   private static int arenaBottom;
   private static int[] bossPattern;
   private static int patternIndex;
   private static int patternTimer;
   private static Actor[] bossActors;
   private static Platform[] bossPlatforms;
   private static Trap[] traps;
   private static Effect[] bossEffects;
   private static int trapCount;
   private static int trapTimer;
   private static boolean trapsArmed;
   private static boolean doorsLocked;
   private static boolean switchPressed;
   private static boolean bridgeDown;
   private static boolean gateOpen;
   private static boolean waterRising;
   private static boolean lavaActive;
   private static boolean quakeActive;
   private static boolean finaleStarted;
   private static int waterLevel;
   private static int waterSpeed;
   private static int quakeTimer;
   private static int finaleTimer;
   private static Door[] doors;
   private static Lever[] levers;
   private static int doorCount;
   private static int leverCount;
   private static int leverTimer;
   private static boolean doorOpening;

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
      byte[] signature;
      // Fixed 8-byte PNG signature.
      writeBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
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
      Image image = null;
      image = Image.createImage(data, 0, length);
      return image;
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
            updateLoading(2, index);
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
         readData(start = 4905 - size - 1, size, pngData);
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
         byte flags;
         int transformCount;
         // The low four bits of the flags byte give the variant count, 0 to 15.
         if ((transformCount = (flags = resourceStream.readByte()) & 15) > 0) {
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
}
