import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All fields and methods shown are static, so one shared state serves every caller.
 * byteOut/dataOut and byteIn/dataIn are scratch streams reused by each save and restore.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crcValue;
    private static int chunkLength;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] chunkDataTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] pngBuffer = new byte[4905];
    private static Image[] countryFlags = new Image[350];
    private static int loadProgress;
    private static int tickCount;
    private static boolean hintVisible;
    private static int viewWidth;
    private static int viewHeight;
    private static byte[] paletteData;
    private static boolean optionsChanged;
    private static String[] labels = new String[246];
    private static boolean running;
    private static Graphics graphics2;
    private static boolean dialogOpen = false;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean keysLocked;
    public static boolean paused;
    private static GameScreen instance;
    private static Object lock = new Object();
    private static boolean repaintPending;
    private static String statusText;
    private static int[] buttonStates = new int[8];
    private static int gameState;
    private static int bestScore;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuLength;
    private static int keyState;
    private static byte[] recordBuffer;
    private static int recordLength;
    private static String titleText;
    private static int loadingStep;
    private static int[] itemData;
    private static int scrollOffset;
    private static int fadeTarget;
    private static int cursorY;
    private static int columnIndex;
    private static int columnCount;
    private static int pageCount;
    private static int cellSize;
    private static int contentHeight;
    private static int frameX;
    private static int frameY;
    private static int frameWidth;
    private static int frameHeight;
    private static int listY;
    private static int listHeight;
    private static int clipX;
    private static int listStyle;
    private static int pageIndex;
    private static byte[] tileData;
    private static int[] colorSlots = new int[4];
    private static short[] sampleData;
    private static int[] nodeList;
    private static int cameraX2;
    private static int camOffsetY;
    private static int camOffsetZ;
    private static int[] itemSlots;
    private static int frameCounter;
    private static int attemptCount;
    private static int fontStyle;
    private static int[] modeList;
    private static int modeIndex;
    private static int playerIndex2;
    private static int bestIndex;
    private static int gameMode;
    private static int randomSeed;
    private static int[] counterValues;
    private static int[] entityVelX;
    private static int[] entityLifetimes;
    private static int[] entityState;
    private static int savedTick;
    private static int entryCount;
    private static int pendingKind;
    private static int lastPowerTick;
    private static boolean ballActive;
    private static int menuSelection;
    private static int flags3;
    private static int difficulty;
    private static boolean clipActive;
    private static int[] finishTimes;
    private static int[] modeTwoScores;
    private static int camX;
    private static int camY;
    private static int[] playerScores;
    private static Player[] players;
    private static Sprite[] sprites;
    private static int playerCount;
    private static int endIndex;
    private static int activeEnemyCount;

    /**
     * Draws one frame in order: world view, brightness and fade, gameMode text, status bar, menu
     * layer, then menu rows. Later calls paint over earlier ones, so this order sets what ends up
     * on top.
     */
    private static void renderScene() {
        switch (modeList[modeIndex]) {
            case 0:
            case 3:
                drawRaceView();
                break;
            case 1:
                drawTimeTrialView();
                break;
            case 2:
                drawArcadeView();
                break;
            case 4:
                {
                    int viewer = playerIndex2;
                    if (gameMode == 1) {
                        cameraX2 = 0;
                        camOffsetZ = 0;
                        camOffsetY = terrainHeight(camOffsetY);
                    } else {
                        if (viewer != playerIndex2 && viewer != -1) {
                            cameraX2 = players[viewer].x;
                            camOffsetZ = players[viewer].z;
                        } else {
                            cameraX2 = camX;
                            camOffsetZ = camY;
                        }
                        // Camera height is weighted two thirds toward the viewer and one third
                        // toward the ground, so terrain 30 and y 60 give (30 + 120) / 3 = 50.
                        camOffsetY = (terrainHeight(camOffsetZ) + 2 * players[viewer].y) / 3;
                    }
                    applyCamera();
                    drawSky();
                    drawGround();
                    drawActors();
                    drawForeground();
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
                setBrightness(1024);
                break;
            case 2:
                if (pendingKind == 0) {
                    setBrightness(1024);
                    break;
                }
                if (pendingKind == 1) {
                    // Kind 1 fades brightness from 1024 to 0 over 500 ticks after lastPowerTick,
                    // and kind 2 runs it back up.
                    setBrightness(interpolate(1024, 0, tickCount - lastPowerTick, 500));
                    break;
                }
                if (pendingKind == 2) {
                    setBrightness(interpolate(0, 1024, tickCount - lastPowerTick, 500));
                }
                break;
            case 20:
                // Subtraction binds tighter than the shift, making this (tickCount - savedTick) *
                // 1024 / 500. 250 ticks give 512.
                setBrightness((tickCount - savedTick << 10) / 500);
                break;
            default:
                break;
        }
        // The fade layer is skipped only for gameMode 2 with pendingKind 0.
        if (gameMode != 2 || pendingKind != 0) {
            drawFade();
        }
        graphics2.setColor(0);
        switch (gameMode) {
            case 1:
            case 3:
                {
                    drawTitle(labels[64 + modeList[modeIndex]], true);
                    int lowerY = 74 + getFontHeight(32770) * 5 / 4 + 1;
                    int menuY = 101 - getFontHeight(32769);
                    // When the menu rows would start above the line under the player label, the
                    // time line is left out. With both fonts 12 pixels high, lowerY is 90 and
                    // menuY is 89.
                    if (menuY < lowerY) {
                        if (playerCount > 1) {
                            // Anchor 33 is Graphics.BOTTOM | HCENTER, 17 is TOP | HCENTER, 20 is
                            // TOP | LEFT and 36 is BOTTOM | LEFT.
                            drawText(32770, labels[70], 64, 41, 33);
                            drawPlayerLabel(playerIndex2, 64, 41 + getFontHeight(32770) * 5 / 4);
                        }
                    } else {
                        drawText(32770, labels[69], 64, 41, 33);
                        // The first call passes true and only its returned width is used. The
                        // second call is placed half that width right of x 64.
                        int width = drawDigits(formatTime(-itemData[0]), 0, 0, true);
                        drawDigits(formatTime(-itemData[0]), 64 + (width >> 1), 41 + (getFontHeight(0) >> 1), false);
                        if (playerCount > 1) {
                            drawText(32770, labels[70], 64, 73, 33);
                            drawPlayerLabel(playerIndex2, 64, 74 + getFontHeight(32770) * 5 / 4);
                        }
                    }
                    drawSoftKeys(4, 87);
                    break;
                }
            case 2:
                {
                    if (pendingKind == 1) {
                        drawTitle(labels[213], true);
                    } else {
                        drawTitle("", true);
                    }
                    clipActive = true;
                    if (entryCount > 0) {
                        drawFrame(1024, frameX, frameY, frameWidth, frameHeight);
                        drawScrollArrows(pageIndex > 0 || scrollOffset > 0, pageIndex < pageCount - 1);
                    }
                    int kind = pendingKind;
                    if (kind == 0 || kind == 2) {
                        String text = kind == 0 ? labels[213] : labels[216];
                        int width = textWidth(40962, text);
                        drawText(40962, text, slideX(tickCount - lastPowerTick - 200, 1500, width), 74, 33);
                    }
                    if (kind == 0) {
                        int mode = modeList[modeIndex];
                        int y = 74 - getFontHeight(40962);
                        drawText(40962, labels[mode + 64], 64, y, 33);
                    }
                    if (entryCount > 0) {
                        drawSoftKeys(25, 87);
                        break;
                    }
                    drawSoftKeys(-1, 87);
                    break;
                }
            case 10:
                if ((difficulty != 0 || modeList[1] != -1) && difficulty != 2) {
                    drawPlayerLabel(playerIndex2, 64, 37);
                }
                if (hintVisible && !isMessageActive()) {
                    drawText(32770, labels[199], 64, 56, 33);
                    drawSpinner(64, 64, false);
                }
                drawSoftKeys(88, 87);
                break;
            case 13:
                {
                    drawTitle(labels[64 + modeList[modeIndex]], true);
                    int width = textWidth(32770, labels[200]);
                    drawBanner(56, 64 - (width >> 1) - (width >> 2), width + (width >> 1), true);
                    drawText(32770, labels[200], 64, 56, 33);
                    drawSoftKeys(89, 87);
                    break;
                }
            case 15:
                {
                    drawText(32770, labels[201], 64, 28, 17);
                    int y = 28 + getFontHeight(32770);
                    int width = drawDigits(formatTime(-itemData[0]), 0, 0, true);
                    drawDigits(formatTime(-itemData[0]), 64 + (width >> 1), y + (getFontHeight(0) >> 1), false);
                    drawSoftKeys(89, 87);
                    break;
                }
            case 20:
                drawTitle(labels[202], true);
                // scrollOffset keeps 10 fractional bits and the list gets whole rows, so 3072
                // passes 3.
                drawScrollList(listStyle, listY, listHeight, scrollOffset >> 10);
                drawSoftKeys(89, 87);
                break;
            case 21:
                drawTitle(labels[203], true);
                drawScrollList(listStyle, listY, listHeight, scrollOffset >> 10);
                drawSoftKeys(89, 87);
                break;
            case 22:
                if (difficulty == 2) {
                    int beaten = 0;
                    for (int i = 0; i < activeEnemyCount; i++) {
                        // Any entity with a higher velX than bestIndex's selects labels[31];
                        // otherwise labels[30] is used.
                        if (entityVelX[i] > entityVelX[bestIndex]) {
                            beaten = 1;
                            break;
                        }
                    }
                    drawTitle(beaten != 0 ? labels[31] : labels[30], true);
                } else {
                    // modeIndex != 4 is tested first so modeList[modeIndex + 1] stays within a
                    // five-entry list. A -1 there means no next mode and selects labels[205].
                    drawTitle(modeIndex != 4 && modeList[modeIndex + 1] != -1 ? labels[204] : labels[205], true);
                }
                if (difficulty != 2) {
                    drawScrollList(listStyle, listY, listHeight, scrollOffset >> 10);
                } else {
                    drawLevelSummary();
                }
                drawSoftKeys(89, 87);
                break;
            case 24:
                drawTitle(labels[202], true);
                drawFrame(1024, frameX, frameY, frameWidth, frameHeight);
                drawScrollList(listStyle, listY, listHeight, scrollOffset >> 10);
                drawSoftKeys(89, 87);
                break;
            case 26:
                drawTitle(labels[64 + modeList[modeIndex]], true);
                drawSoftKeys(4, 87);
                break;
            default:
                break;
        }
        // Modes 11 and 12 draw the status bar with true and end with soft key -1 instead of their
        // own keys.
        if (gameMode != 11 && gameMode != 12) {
            drawStatusBar(false);
        } else {
            drawStatusBar(true);
        }
        drawMenuLayer();
        switch (gameMode) {
            case 1:
            case 3:
                {
                    int rowHeight = getFontHeight(0) + 2;
                    graphics2.setColor(17798);
                    // Rows are font height plus 2 apart. The bar ends at the selected row's
                    // bottom-anchored text and is 2 pixels shorter than the row pitch.
                    graphics2.fillRect(0, 101 - rowHeight + 2 + menuSelection * rowHeight, 128, rowHeight - 2);
                    // The selected row is drawn in white (0xFFFFFF).
                    graphics2.setColor(menuSelection == 0 ? 16777215 : 2457547);
                    drawText(0, labels[212], 42, 101, 36);
                    int y = rowHeight + 101;
                    graphics2.setColor(menuSelection == 1 ? 16777215 : 2457547);
                    drawText(0, labels[213], 42, y, 36);
                    break;
                }
            case 26:
                {
                    int rowHeight = getFontHeight(0) + 2;
                    graphics2.setColor(17798);
                    graphics2.fillRect(0, 74 - rowHeight + 2 + menuSelection * rowHeight, 128, rowHeight - 2);
                    graphics2.setColor(menuSelection == 0 ? 16777215 : 2457547);
                    drawText(0, labels[214], 42, 74, 36);
                    int y = rowHeight + 74;
                    graphics2.setColor(menuSelection == 1 ? 16777215 : 2457547);
                    drawText(0, labels[213], 42, y, 36);
                    int y2 = y + rowHeight;
                    graphics2.setColor(menuSelection == 2 ? 16777215 : 2457547);
                    drawText(0, labels[215], 42, y2, 36);
                    break;
                }
            default:
                break;
        }
        if (gameMode != 11 && gameMode != 12) {
            if (gameMode == 10 && isMessageActive()) {
                drawWaitIndicator();
            }
            return;
        }
        drawSoftKeys(-1, 87);
    }

    private static int resolveSlot(int i) {
        return resolveSlotIndex(i, true);
    }

    /**
     * Maps a participant index to a screen slot. flag true counts against playerCount, false
     * against activeEnemyCount. Mode 2 always uses slot 2 and mode 15 always uses slot 0.
     */
    private static int resolveSlotIndex(int index, boolean flag) {
        int slot;
        if (gameMode == 2)
            slot = 2;
        else if (gameMode == 15)
            slot = 0;
        else {
            int count = flag ? playerCount : activeEnemyCount;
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
        int finalStage = modeIndex == 4 ? 1 : 0;
        for (int i = 0; i < activeEnemyCount; i++) {
            if (entityVelX[i] > entityVelX[bestIndex]) {
                beaten = 1;
                break;
            }
        }
        String msgID2 = beaten != 0 ? labels[230] : labels[231];
        String msgID3 = beaten != 0 ? labels[232] : labels[229];
    
        String elapsedTime = replacePlaceholder(labels[233], "" + fontStyle, 1);
        int points = attemptCount;
        
        int width = textWidth(32770, elapsedTime);
        int x = 64 - width / 2;
        int y = 29;
        drawBanner(y + getFontHeight(32770), x, width, false);
        drawText(32770, elapsedTime, x, y, 20);
        
        
        y += getFontHeight(32770) + 3;
        y += 4;
        
        // On stage index 4 with no higher velX, labels[234] and a fixed "10000" replace msgID2.
        if (finalStage != 0 && beaten == 0) {
            drawText(32770, labels[234], 64, y, 17);
            
            y = y + getFontHeight(32770) + 1;
            drawText(32770, "10000", 64, y, 17);
            y = y + getFontHeight(32770) + 2;
        } else {
            drawText(32770, msgID2, 64, y, 17);
            y = y + getFontHeight(32770) + 1;
        }
        
        drawText(32770, msgID3, 64, y, 17);
        
        y = y + getFontHeight(32770);
        elapsedTime = "" + points;
        
        x = 64 + (drawDigits(elapsedTime, 0, 0, true) >> 1);
        drawDigits(elapsedTime, x, y + (getFontHeight(0) >> 1), false);
    }

    private static boolean isGameplayScreen() {
        return gameMode == 20 || gameMode == 21 || gameMode == 22 || gameMode == 24 || gameMode == 26;
    }

    private static void saveActiveState() {
        paletteData[2] = 1;
        // Byte 33 encodes flags3: 0 when bit 0x40 is set, even if 0x80 is too; 1 when only 0x80 is
        // set; 2 when neither is.
        paletteData[33] = (flags3 & 0x40) != 0 ? (byte) 0 : (flags3 & 0x80) != 0 ? (byte) 1 : (byte) 2;
        paletteData[34] = (byte) modeList[modeIndex];
        paletteData[35] = (byte) fontStyle;
        loadOptions();
    }

    private static void saveIdleState() {
        // Byte 2 set to 0 marks no active state. All other bytes keep their values.
        paletteData[2] = 0;
        loadOptions();
    }

    private static void writeCurrentSlot() {
        // && binds tighter than ||. The stored index is raised by one only in modes 12, 13 and 15
        // when playerIndex2 is not the last player, and ballActive stores bestIndex instead of
        // playerIndex2.
        if (gameMode != 13 && gameMode != 12 && gameMode != 15 || playerIndex2 >= playerCount - 1)
            paletteData[31] = (byte) (ballActive ? bestIndex : playerIndex2);
        else
            paletteData[31] = (byte) ((ballActive ? bestIndex : playerIndex2) + 1);
        
    }

    private static void saveSlot2(int index) {
        try {
            // Record "rcs<index>" holds a counter int, two ints, then a tail that depends on the
            // current mode. loadSlot reads in the same order, so both must change together.
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(counterValues[index]);
        
            // Attempt count and velX are stored only for the current player at difficulty 2. Other
            // records write zeros, so every record keeps the same length before the tail.
            if (index == playerIndex2 && difficulty == 2) {
                dataOut.writeInt(attemptCount);
                dataOut.writeInt(entityVelX[playerIndex2]);
            } else {
                dataOut.writeInt(0);
                dataOut.writeInt(0);
            }
        
            switch (modeList[modeIndex]) {
                case 0:
                case 3:
                    saveSlot(index);
                    break;
                case 1:
                    // Each tail write has its own catch, so a failure there still stores the
                    // fields written before it.
                    try {
                        dataOut.writeInt(finishTimes[index]);
                    } catch (Exception exception) {
                    }
                
                    break;
                case 2:
                    try {
                        dataOut.writeInt(modeTwoScores[index]);
                    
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
        
            // An exception before this point skips putCachedBytes, so nothing is stored for this
            // call.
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

    private static boolean loadSlot(int index) {
        byte[] data = getCachedBytes("rcs" + index);
        if (data != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                boolean result = false;

                counterValues[index] = dataIn.readInt();
                // applyRecord runs before the rest is read, so its effects remain even if a later
                // read throws.
                applyRecord(index, counterValues[index], formatTime(counterValues[index]));
                // Mirrors saveSlot2. For other records the two placeholder ints are read and
                // dropped to reach the mode tail.
                if (index == playerIndex2 && difficulty == 2) {
                    attemptCount = dataIn.readInt();
                    entityVelX[playerIndex2] = dataIn.readInt();
                } else {
                    dataIn.readInt();
                    dataIn.readInt();
                }
                switch (modeList[modeIndex]) {
                    case 0:
                    case 3:
                        result = loadSlot2(index);
                        break;
                    case 1:
                        result = readStreamInt(index);
                        break;
                    case 2:
                        result = readIntInto(index);
                        break;
                    case 4:
                        result = readPlayerScore(index);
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
            // Record "evs" holds ints flags3 and difficulty; bytes playerCount, endIndex and
            // activeEnemyCount; one byte per modeList entry; two ints per counterValues entry;
            // then byte modeIndex, int attemptCount, byte fontStyle and int randomSeed.
            // restoreGlobalState reads in exactly this order.
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(flags3);
            dataOut.writeInt(difficulty);
            // writeByte keeps only the low 8 bits and readByte sign-extends, so these values must
            // stay in -128..127. -1 entries in modeList survive the round trip.
            dataOut.writeByte(playerCount);
            dataOut.writeByte(endIndex);
            dataOut.writeByte(activeEnemyCount);
            // The number of mode bytes and entity pairs follows the array lengths at save time.
            // Restore loops over the lengths at load time, so the two must match.
            for (int i = 0; i < modeList.length; i++)
                dataOut.writeByte(modeList[i]);
        
            for (int i = 0; i < counterValues.length; i++) {
                dataOut.writeInt(entityLifetimes[i]);
                dataOut.writeInt(entityState[i]);
            }
        
            dataOut.writeByte(modeIndex);
            dataOut.writeInt(attemptCount);
            dataOut.writeByte(fontStyle);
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
                flags3 = dataIn.readInt();
                difficulty = dataIn.readInt();
                playerCount = dataIn.readByte();
                endIndex = dataIn.readByte();
                activeEnemyCount = dataIn.readByte();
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
                flags3 = dataIn.readInt();
                difficulty = dataIn.readInt();
                playerCount = dataIn.readByte();
                endIndex = dataIn.readByte();
                activeEnemyCount = dataIn.readByte();
                // modeList gets five entries when absent, and the saved record must then hold
                // exactly five mode bytes for the reads after it to line up.
                if (modeList == null)
                    modeList = new int[5];
            
                for (int i = 0; i < modeList.length; i++)
                    modeList[i] = dataIn.readByte();
            
                // counterValues, entityLifetimes and entityState must already exist with the
                // lengths used when saving.
                for (int i = 0; i < counterValues.length; i++) {
                    entityLifetimes[i] = dataIn.readInt();
                    entityState[i] = dataIn.readInt();
                }
            
                modeIndex = dataIn.readByte();
                attemptCount = dataIn.readInt();
                fontStyle = dataIn.readByte();
                randomSeed = dataIn.readInt();
                byteIn = null;
                dataIn = null;
                // Only a complete read returns true. After a failure part-way, the fields read so
                // far keep their new values.
                return true;
            } catch (Exception _ex) {
            }
        }
        return false;
    
    }

    // Maps a sample position onto the sprite's samples according to its wrap mode.
    private static int wrapPosition(Sprite sprite, int position) {
        int length = sprite.samples.length;
        int loopStart = sprite.loopStart;
        switch (sprite.wrapMode) {
            case 0:
                if (loopStart != 0 && position >= length) {
                    position -= length;
                    // Past the end of a looped sample, the overshoot wraps into the loop span
                    // [loopStart, length). For length 100 and loopStart 20, position 130 becomes
                    // 30 % 80 + 20 = 50.
                    position = ((position >= 0) ? position % (length - loopStart) : (position % (length - loopStart) + (length - loopStart)) % (length - loopStart)) + loopStart;
                } else if (loopStart != 0 && position < 0) {
                    // A looped sample clamps negative positions to the first sample instead of
                    // wrapping.
                    return 0;
                }
                // Without a loop start the whole sample repeats. The added length keeps negative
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
                        position = length - loopStart - position;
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
            // Mode 4 returns the position unchecked, so it can lie outside the samples.
            case 4:
                return position;
            // Mode 5 and unknown modes always give the first sample.
            case 5:
                return 0;
        }
        return 0;
    }

    private static boolean isFinished(Sprite sprite) {
        // Only the clamping modes 1 and 3 can finish; other modes never report finished.
        if (sprite.wrapMode != 1 && sprite.wrapMode != 3)
            return false;
        if (getPlaybackIndex(sprite) >= sprite.samples.length - 1)
            return true;
        return false;
    }

    private static int getPlaybackIndex(Sprite sprite) {
        // Sprite positions are 16.16 fixed point. The upper 16 bits pick the sample and the lower
        // 16 bits are the fraction toward the next one.
        return wrapPosition(sprite, sprite.position >> 16);
    }

    private static int indexAt(Sprite sprite, int position) {
        return wrapPosition(sprite, position >> 16);
    }

    private static int getCurrentIndex(Sprite sprite) {
        return wrapPosition(sprite, sprite.position >> 16);
    }

    private static void advanceVoice(Sprite sprite) {
        // currentValue is taken before the step, so it holds the index of the position this call
        // started from.
        sprite.currentValue = wrapPosition(sprite, sprite.position >> 16);
        // The overlay is dropped once more than overlayDuration frames have passed since
        // overlayBase.
        if (sprite.overlaySamples != null && frameCounter - sprite.overlayBase > sprite.overlayDuration)
            sprite.overlaySamples = null;
        sprite.position += sprite.step;
        if (sprite.overlayActive != 0) {
            sprite.position = sprite.position;
            // overlayActive is cleared after overlayLength frames counted from overlayStart.
            if (frameCounter - sprite.overlayStart >= sprite.overlayLength)
                sprite.overlayActive = 0;
        
        }
    }

    // While overlay samples are set, blends them out against the sprite's own samples over the overlay duration.
    private static void mixVoice(Sprite sprite, int x, int y) {
        int position = sprite.position;
        int index = indexAt(sprite, position);
        int nextIndex = indexAt(sprite, position + 65536);
        int fraction = position & 0xffff;
        if (sprite.overlaySamples != null) {
            int elapsed = frameCounter - sprite.overlayBase;
            if (elapsed < 0)
                elapsed = 0;
            // blend grows from 0 to 255 as elapsed goes from 0 to overlayDuration. With duration
            // 100 and 50 frames elapsed it is 128; the result is then clamped to 0..255.
            int blend = (elapsed << 8) / sprite.overlayDuration;
            if (blend < 0)
                blend = 0;
            else if (blend > 255)
                blend = 255;
        
            // Four (value, weight) pairs, with values in even slots and weights in odd ones. The
            // sprite's own two samples get blend times the interpolation weights and the overlay's
            // two get 255 - blend, so the overlay fades as blend rises. With blend 128 and
            // fraction 16384, is[1] = 24575 and is[3] = 8192. A new array is made on each call,
            // while the plain path reuses colorSlots.
            int[] is = new int[8];
            is[0] = sprite.samples[index];
            is[2] = sprite.samples[nextIndex];
            is[1] = blend * (65535 - fraction) >> 8;
            is[3] = blend * fraction >> 8;
            is[4] = sprite.overlaySamples[sprite.overlayIndex1];
            is[6] = sprite.overlaySamples[sprite.overlayIndex2];
            is[5] = (255 - blend) * (65535 - sprite.overlayMix) >> 8;
            is[7] = (255 - blend) * sprite.overlayMix >> 8;
            drawSprite(sprite.sourceId, is, 4, x, y, 1024, 0);
        } else {
            // Indices are clamped here because wrap mode 4 can return positions outside the
            // samples.
            if (index < 0)
                index = 0;
            else if (index > sprite.samples.length - 1)
                index = sprite.samples.length - 1;
        
            if (nextIndex < 0)
                nextIndex = 0;
            else if (nextIndex > sprite.samples.length - 1)
                nextIndex = sprite.samples.length - 1;

            // The nearer sample goes into the first pair. With fraction below half, index leads
            // with weight 65536 - fraction; otherwise nextIndex leads with weight fraction. The
            // weights always sum to 65536, so fraction 16384 gives 49152 and 16384.
            colorSlots[0] = fraction < 32768 ? sprite.samples[index] : sprite.samples[nextIndex];
            colorSlots[1] = fraction < 32768 ? 65536 - fraction : fraction;
            colorSlots[2] = fraction < 32768 ? sprite.samples[nextIndex] : sprite.samples[index];
            colorSlots[3] = fraction < 32768 ? fraction : 65536 - fraction;
            drawSprite(sprite.sourceId, colorSlots, 2, x, y, 1024, 0);
        }
    }
}
