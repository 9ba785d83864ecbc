import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] paletteChunkType = "PLTE".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int chunkLength;
    private static byte[] scratchBuffer = new byte[4905];
    private static int gameState;
    private static int tick;
    private static int stateTimer;
    private static int selectedIndex = -1;
    private static int pressedKey = -1;
    private static int clipY;
    private static int clipHeight;
    private static boolean blinkOn;
    private static int keyStates;
    private static int keysPressed;
    private static byte[] resourceData;
    private static boolean[] optionFlags = new boolean[20];
    private static Graphics graphics;
    private static DataOutputStream dataOut;
    private static DataInputStream dataIn;
    public static boolean isRunning;
    private static GameScreen instance;
    private static int menuState;
    private static int menuIndex;
    private static int menuCount;
    private static int scrollOffset;
    private static int pauseTimer;
    private static int pausedState;
    private static int loadProgress;
    private static int loadStep;
    private static short[] cellDescriptors = new short[200];
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    private static int dragX;
    private static int dragY;
    private static int[] carColors;
    private static short[] sineTable;
    private static int[] lineOffsets;
    private static int cameraBaseY;
    private static int screenX;
    private static int screenY;
    private static int drawXFixed;
    private static int drawYFixed;
    private static int camOffsetX;
    private static int camOffsetY;
    private static int camOffsetZ;
    private static int lastKey;
    private static int clickDelay;
    private static int[] modeTable;
    private static int modeIndex;
    private static int playerIndex2;
    private static int gameMode;
    private static int[] rankByArea;
    private static int comboCount3;
    private static boolean ballActive;
    private static short[] mapData2;
    private static byte imageIndex;
    private static int commandCount2;
    private static int[] commandQueue;
    private static Shape[] shapes;
    private static Particle[] particles;
    private static Sprite[] effectSprites;
    private static int[] carPlaces;
    private static Actor[] actorArray;
    private static LcgState[] carCameras;
    private static Sprite[] markerSprites;
    private static int markerBaseY;
    private static int[] lapTimes;
    private static int[] bestLapTimes;
    private static boolean[] checkpointFlags;
    private static int checkpointHit;
    private static int elapsedTime;
    private static int startTravel;
    private static int lastMoveTime;
    private static int waveOffset;
    private static int checkpointPressTime;
    private static int dragAxis;
    private static int projectedX2;
    private static int projectedY2;
    private static int baseX;
    private static int baseY3;
    private static int camSpeedX;
    private static int camSpeedY;
    private static int camX;
    private static int camY;
    private static int gameOverTimer;
    private static int[] leaderboard;
    private static int activeSlot;
    private static int playerActionCount;
    private static Actor[] actorSlots;
    private static LcgState[] actorSprites;
    private static RacerState[] actorStats;
    private static Sprite[] sprites;
    private static int aggressiveCount;
    private static boolean dirty;
    private static boolean cameraRotationZero;
    private static boolean paused;
    private static boolean raceFinished;
    private static boolean initializing;
    private static int playerCount;
    private static int activeEnemyCount;

    private static void drawBoard() {
        updateCamera2();
        Actor actor = actorArray[playerIndex2];
        // The board is skipped once the panel is fully in: state 5 after its first 1000 ms, unless
        // ballActive.
        if (ballActive || actor.state != 5 || elapsedTime < 1000) {
            // length of the track in world units
            int boardSize = modeTable[modeIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330
                    : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                    : (gameMode == 2 ? 13200 : 40260) * 3 + 30720;
            // boardSize is 79200 (26400 in mode 2) when the mode entry is 0, otherwise 151500
            // (41760 in mode 2).
            projectPointLarge(0, 0, -17920);
            int fy = screenY;
            fillGradient(0, fy - 143, 128, 143, 5551337, 10869751, 16);
            // Above the 143-pixel gradient, the rest of the sky gets the gradient's first color.
            if (fy - 143 > 0) { graphics.setColor(5551337); graphics.fillRect(0, 0, 128, fy - 143); }
            projectPointLarge(256000, 0, -35840);
            // Java's % keeps the sign, so the first tile starts between -60 and 0 and the row
            // covers the left edge.
            screenX = -30 + screenX % 30;
            while (screenX < 128) { drawFrame(250, screenX, screenY, 36, 0); screenX += 30; }
            int ci = 0;
            // Only even entries are written: indices 0..18 when the mode entry is 0, otherwise
            // 0..10.
            projectPointLarge(0, 0, -35840); carColors[0] = drawYFixed; ci += 2;
            if (modeTable[modeIndex] == 0) {
                projectPointLarge(0, 0, -11520); carColors[2] = drawYFixed; ci += 2;
                projectPointLarge(0, 0, -11456); carColors[4] = drawYFixed; ci += 2;
                projectPointLarge(0, 0, -9472);  carColors[6] = drawYFixed; ci += 2;
                projectPointLarge(0, 0, -9408);  carColors[8] = drawYFixed; ci += 2;
            }
            projectPointLarge(0, 0, -2560);  carColors[ci] = drawYFixed; ci += 2;
            projectPointLarge(0, 0, -2496);  carColors[ci] = drawYFixed; ci += 2;
            projectPointLarge(0, 0, 512);    carColors[ci] = drawYFixed; ci += 2;
            projectPointLarge(0, 0, 576);    carColors[ci] = drawYFixed; ci += 2;
            projectPointLarge(0, 0, 2560);   carColors[ci] = drawYFixed;
            initHeaps();
            if (modeTable[modeIndex] == 3) {
                for (int bi = 0; bi < (gameMode == 2 ? 1 : 2); bi++) {
                    // Blocks are one segment apart plus a 15360 gap (6 * 2560), the same gaps that
                    // make up boardSize. Outside mode 2, block 1 starts at 95880.
                    int yy = (bi + 1) * (gameMode == 2 ? 13200 : 40260) + bi * 2560 * 6;
                    for (int si = 0; si < 7; si++) {
                        int xx = yy + 1280;
                        if (si < 6) {
                            projectPointLarge(xx, 0, -20480); drawFrame(16, screenX, screenY, 33, 0);
                            int px = screenX - 5 + 1;
                            for (int pi = 0; pi < 5; pi++) {
                                // Pips run right to left, so checkpoint 4 is drawn first.
                                if (checkpointFlags[flatIndex(si, bi, 4 - pi) + 1]) drawFrame(23, px, screenY - 8 + 1, 17, 0);
                                px += 2;
                            }
                        }
                        yy += 2560;
                    }
                }
                if (gameMode != 2) {
                    resetHeaps(); heapSort();
                    for (int ci2 = 0; ci2 < commandCount2; ci2++) fireEvent(ci2);
                }
            }
            graphics.setColor(10012149);
            for (int i = 0; i < 2; i++) {
                int x2 = i == 0 ? 0 : boardSize;
                projectPointLarge(x2, 0, -2496); int cx1 = screenX, cy1 = screenY;
                projectPointLarge(x2, 0, 512);
                if (i == 0) { screenX += 25; cx1 += 25; }
                for (int l = 1; l < 4; l++) graphics.drawLine(screenX + l, screenY, cx1 + l, cy1);
            }
            for (int i = 2; i < 5; i++) {
                // + binds before >>, so this is the midpoint of two adjacent lane angles.
                int laneZ = calcCarAngle(i, false) + calcCarAngle(i - 1, false) >> 1;
                boolean even = (i & 1) == 0;
                // Even lanes dash over the first eighth of the board, odd lanes over the last
                // 10240 units (5120 in mode 2). Dashes are 23 px apart, inset 11 px at each end.
                int startX = even ? 0 : boardSize - (gameMode == 2 ? 5120 : 10240);
                int endX = even ? boardSize >> 3 : boardSize;
                projectPointLarge(startX, 0, laneZ); int cx1 = screenX;
                projectPointLarge(endX, 0, laneZ); int cx2 = screenX;
                if (even) { cx1 += 25; cx2 += 25; }
                if (cx2 >= 0 && cx1 <= 128) {
                    for (int x = cx1 + 11; x < cx2 - 11 + 1; x += 23) drawFrame(251, x, screenY, 20, 0);
                }
            }
            if (gameMode != 2) {
                // The player goes into the queue as id 10 in the upper 16 bits, so it is drawn in
                // queue order among the other entries.
                resetHeaps(); commandQueue[commandCount2] = 0xA0000 | playerIndex2; commandCount2++;
                heapSort();
                for (int ci2 = 0; ci2 < commandCount2; ci2++) {
                    int eid = commandQueue[ci2] >> 16, idx = commandQueue[ci2] & 0xFFFF;
                    if (eid == 10) prepareEntity(idx); else fireEvent(ci2);
                }
            } else prepareEntity(playerIndex2);
            projectPointLarge(256 * 3, 0, 1024);
            if (actor.state == 2 && (gameMode < 12 || ballActive)) {
                // Both bounds equal boardSize, so the touch marker replaces the racer marker only
                // within 10240 units (5120 in mode 2) of the end.
                if (actorArray[playerIndex2].posX + (gameMode == 2 ? 5120 : 10240) >= (modeTable[modeIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330 : (gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : 3 * (gameMode == 2 ? 13200 : 40260) + 30720))
                        && actorArray[playerIndex2].posX < (modeTable[modeIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330 : (gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : 3 * (gameMode == 2 ? 13200 : 40260) + 30720))) {
                    if ((gameMode != 2 || comboCount3 <= 0) && blinkOn) drawTouchMarker(256 >> 2, 340 >> 2, carCameras[playerIndex2].steering >= 0);
                } else {
                    int ax = readSlotB(5);
                    drawRacerMarker(carCameras[playerIndex2], 64, markerBaseY - (ax >> 2));
                }
            }
            if ((actor.state < 2 || clickDelay < 3750) && gameMode == 11 && carCameras[playerIndex2].throttle < 0) updatePendingIndex(actor.state, 1250);
        }
        // Panel offset goes 165 -> 0 over 1000 ms on entering state 5 and 0 -> 165 over 1000 ms
        // from startTravel in state 6.
        if (!ballActive && (actor.state == 5 || actor.state == 6)) {
            int acc = 0;
            if (actor.state == 5 && elapsedTime < 1000) acc = interpolate(165, 0, elapsedTime, 1000);
            else if (actor.state == 6) acc = interpolate(0, 165, clickDelay - startTravel, 1000);
            drawPanel(acc);
        }
    }
    /**
     * Writes carPlaces, and in mode 3 also four lap times and the slot's 20 checkpoint flags.
     * loadSlot2 must read them back in exactly this order. Write errors are swallowed.
     */
    private static void saveSlot(int index) {
        try {
            dataOut.writeInt(carPlaces[index]);
            if (modeTable[modeIndex] == 3) {
                int idx = 5 - resolveSlotIndex(index, true);
                for (int i = 0; i < 4; i++) dataOut.writeInt(lapTimes[(index << 2) + i]);
                // idx*20 is flatIndex(idx, 0, 0), so this covers both halves of that slot's flags.
                for (int i = 0; i < 20; i++) dataOut.writeBoolean(checkpointFlags[((idx << 1) * 5 << 1) + i]);
            }
        } catch (Exception e) {}
    }
    private static boolean loadSlot2(int index) {
        try {
            // If a later read fails, this value stays overwritten even though false is returned.
            carPlaces[index] = dataIn.readInt();
            if (modeTable[modeIndex] == 3) {
                int idx = 5 - resolveSlotIndex(index, true);
                for (int i = 0; i < 4; i++) lapTimes[(index << 2) + i] = dataIn.readInt();
                for (int i = 0; i < 20; i++) checkpointFlags[((idx << 1) * 5 << 1) + i] = dataIn.readBoolean();
            }
        } catch (Exception e) { return false; }
        return true;
    }
    private static void resetRound() {
        elapsedTime = 0; lastMoveTime = -1750;
        if (!ballActive) for (int i = 0; i < bestLapTimes.length; i += 2) {
            bestLapTimes[i] = 0; int l;
            // pick a direction that differs from the previous one
            l = 1 + nextPositiveRandom() % 4; while (i > 0 && l == bestLapTimes[i - 1]) l = 1 + nextPositiveRandom() % 4;
            // Directions are 1..4. drawCell turns them into frames 26..29.
            bestLapTimes[i + 1] = l;
        }
        checkpointHit = 0; waveOffset = 0; checkpointPressTime = 0; dragAxis = -1;
    }
    /**
     * Flattens to 20*i + 10*j + 2*k: each slot owns 20 flags, split into two halves of five pairs.
     * For example, (1, 1, 2) gives 20 + 10 + 4 = 34.
     */
    private static int flatIndex(int i, int j, int k) { return ((i << 1) * 5 << 1) + ((j * 5) << 1) + (k << 1); }
    private static void recordMove(boolean hit) {
        // Debounce: a move within 500 ms of the previous one is ignored. lastMoveTime starts at
        // -1750, so the first move of a round always counts.
        if (checkpointHit >= 0 && (elapsedTime - lastMoveTime) < 500) return;
        int sign = hit ? 1 : -1;
        // Positive means hit and negative means miss. Zero is read as "not yet taken" by drawCell
        // and drawPanel.
        bestLapTimes[checkpointHit << 1] = sign * clickDelay;
        // Precedence makes this posX > (length >> 1). Outside mode 2 the length is 151500, so the
        // second half starts past 75750.
        int turnHalf = actorArray[playerIndex2].posX > (gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : 3 * (gameMode == 2 ? 13200 : 40260) + 30720) >> 1 ? 1 : 0;
        int idx = flatIndex(5 - resolveSlotIndex(playerIndex2, true), turnHalf, 4 - checkpointHit);
        // drawBoard reads the +1 flag of each pair.
        checkpointFlags[idx + 1] = hit;
        checkpointFlags[idx] = hit;
        checkpointHit++;
        lastMoveTime = elapsedTime;
        if (!hit) {
            // Each miss adds a 5000 ms penalty, shown by drawPanel as "+5" per miss.
            checkpointPressTime += 5000;
            if (!ballActive) { vibrate(200); return; }
        } else if (!ballActive) vibrate(120);
    }
    private static boolean tickRound(boolean flag) {
        // Each call advances the round by a fixed 32 ms.
        elapsedTime += 32;
        if (flag) startTravel = clickDelay;
        int ebb = elapsedTime - lastMoveTime;
        // The boost falls linearly from 8192 right after a move to 0 at 1750 ms. At 875 ms it adds
        // 4096.
        if (ebb < 1750) waveOffset += (8192 * (1750 - ebb) + ebb * 0) / 1750;
        // On timeout, every checkpoint not yet taken costs 5000 ms. With two taken, that adds
        // 15000.
        if (getStateAge(actorArray[playerIndex2]) > 30000) { checkpointPressTime += (5 - checkpointHit) * 5000; return true; }
        // After the fifth checkpoint the round runs 1000 ms more so the last animation can finish.
        if (checkpointHit == 5 && elapsedTime - lastMoveTime >= 1000) return true;
        return false;
    }
    private static void drawPanel(int prefixEnd) {
        if (prefixEnd > 0) for (int x = 0; x < 128; x += 16) drawFrame(30, x, prefixEnd, 36, 0);
        // 149 is the panel height, so at offset 149 only the top strip and markers are drawn.
        if (prefixEnd < 149) {
            setClipRect(0, prefixEnd, 128, 149); graphics.setColor(9954047); graphics.fillRect(0, prefixEnd, 128, 149 - prefixEnd);
            int px = 0, py = 0, pw = 0, ph = 0;
            // Drawn back to front. m == 12 first paints the backdrop and sets the window that
            // drawCell clips to.
            for (int m = 12; m >= 0; m--) {
                if (m == 12) {
                    projectFrame(0); drawScaled(8193, 0, 64 + (projectedX2 >> 2), 74 + (projectedY2 >> 2), 1024, 0); drawScaled(8194, 0, 64 + (projectedX2 >> 1), 74 + (projectedY2 >> 1), 1024, 0);
                    projectFrame(0); graphics.setColor(16777215); graphics.fillRect(64 + projectedX2 - 46, 74 + projectedY2 - 8, 92, 16);
                    px = 64 + projectedX2 - 46; py = 74 + projectedY2 - 16; pw = 92; ph = 32;
                }
                projectFrame(m); int wx = projectedX2, wy = projectedY2;
                drawCell(wx, wy, m < 9, false, px, py, pw, ph);
                if (m == 0) drawCell(wx, wy, false, true, px, py, pw, ph);
            }
            projectFrame(2); int wx = 64 + projectedX2, wy = 74 + projectedY2;
            // Blacks out the panel around a 120-pixel square centred on face 2.
            graphics.setColor(0); graphics.fillRect(0, prefixEnd, 128, wy - 60); graphics.fillRect(0, prefixEnd + wy + 60, 128, 149 - (wy + 60));
            graphics.fillRect(0, prefixEnd + wy - 60, wx - 60, 120); graphics.fillRect(wx + 60, prefixEnd + wy - 60, 128 - (wx + 60), 120);
            for (int i = 0; i < 4; i++) {
                int sc = 40, faceA = 0;
                switch (i) { case 1: sc = 36; faceA = 4; break; case 2: sc = 20; faceA = 2; break; case 3: sc = 24; faceA = 5; break; default: break; }
                drawFrame(15, wx, wy + prefixEnd, sc, faceA);
            }
        }
        setClipRect(0, 0, 128, 149);
        if (actorArray[playerIndex2].state == 5) { drawMarker(64, 134, 0); drawMarker(4, 74, 1); drawMarker(64, 14, 3); drawMarker(124, 74, 2); }
        if (checkpointPressTime > 0) {
            int lx = 128, dt = elapsedTime - lastMoveTime;
            // (checkpointHit - 1) << 1 is the last recorded move. After a miss the label slides in
            // 31 px from the right over 250 ms.
            if (bestLapTimes[checkpointHit - 1 << 1] < 0 && dt < 250) lx = 128 + (250 - dt) * 31 / 250;
            int lapNo = checkpointPressTime / 1000;
            drawLabel(new StringBuffer().append("+").append(lapNo).toString(), lx - 7, 23, false);
        }
    }
    private static void drawMarker(int lx, int ly, int axis) {
        // lx -= lx - 8 sets lx to 8: markers are clamped to [8,120] by [8,141].
        if (lx < 8) lx -= lx - 8; if (lx > 120) lx -= lx - 120;
        if (ly < 8) ly -= ly - 8; if (ly > 141) ly -= ly - 141;
        // dragAxis holds axis + 1, and -1 means none. The matching marker is pushed outward, away
        // from the panel centre.
        if (dragAxis == axis + 1) {
            int interp = decayValue(34, 500, elapsedTime - lastMoveTime, 100);
            switch (dragAxis) {
                case 1: ly += interp; break; case 2: lx -= interp; break;
                case 3: lx += interp; break; case 4: ly -= interp; break;
                default: break;
            }
        }
        drawCircleButton(lx, ly, 1269934, 0);
        drawFrame(axis + 253, lx, ly, 3, 0);
    }
    private static void projectFrame(int face) {
        // Faces lag by (face & 3) * 96 ms, so face 5 trails by 96 ms.
        int t = elapsedTime - ((face & 3) << 5) * 3;
        int hX = 64, hY = 48;
        // During the first 3000 ms the swing eases from 256 by 512 down to 64 by 48.
        if (t < 3000) { hX = (256 * (3000 - t) + t * 64) / 3000; hY = (512 * (3000 - t) + t * 48) / 3000; }
        int dt;
        // A move widens the swing to 128 by 400 within 250 ms, then it returns to 64 by 48 over
        // 1500 ms.
        if ((dt = t - lastMoveTime) < 250) { hX = (hX * (250 - dt) + dt * 128) / 250; hY = (hY * (250 - dt) + dt * 400) / 250; }
        else if (dt < 1750) { dt -= 250; hX = (128 * (1500 - dt) + dt * 64) / 1500; hY = (400 * (1500 - dt) + dt * 48) / 1500; }
        int wobbleX = sampleSine((lastKey + dt >> 1) + (hX << 4) << 2) << 1;
        int wobbleY = sampleSine((lastKey + dt >> 1) + (hY << 4) << 2) << 1;
        // The long cast keeps the product with hX from overflowing before >> 17.
        projectedX2 = (int) (((long) sampleSine(65536 + waveOffset + (t << 9 >> 3) + sampleSine((t << 9 >> 4) + wobbleX)) << 7 >> 9) * hX >> 17);
        projectedY2 = (int) (((long) sampleCosine(65536 + waveOffset + (t << 9 >> 3) + sampleCosine((t << 9 >> 4) + wobbleY)) << 7 >> 9) * hY >> 17);
    }
    private static void drawCell(int relX, int relY, boolean front, boolean back, int clipX, int clipY2, int clipW, int clipH) {
        if (back && !front) {
            drawFrame(17 + (back ? 1 : 0), relX + 64, relY + 74, 3, 0);
            drawFrame(21 + (back ? 1 : 0), relX + 64, relY + 74 + 16, 17, 0);
            for (int k = 0; k < 32; k += 16) {
                drawFrame(19 + (back ? 1 : 0), relX + 64 - 44, relY + 74 + 16 + k, 20, 0);
                drawFrame(19 + (back ? 1 : 0), relX + 64 + 44, relY + 74 + 16 + k, 24, 0);
            }
        }
        // The caller's clip band is restored at the end as a full-width band.
        int oy = clipY, oh = clipHeight;
        // Nothing is drawn when the window lies wholly above the current clip. Otherwise its top
        // is trimmed to it.
        if (clipY2 + clipH < clipY) return;
        if (clipY2 < clipY) { clipH -= clipY - clipY2; clipY2 += clipY - clipY2; }
        setClipRect(clipX, clipY2, clipW, clipH);
        for (int k = 0; k < 5; k++) {
            int ex = relX + 64 - 28 + k * 14, ey = relY + 74;
            int sd;
            if ((sd = bestLapTimes[k << 1]) <= 0) {
                if (front) {
                    if (sd == 0 && k == checkpointHit) drawFrame(26 + bestLapTimes[(k << 1) + 1] - 1, ex, ey, 3, 0);
                    else drawFrame(24, ex, ey, 3, 0);
                } else if (sd != 0 && back) {
                    // Hashing the stored time gives a scatter direction (0..511) and length
                    // (256..383) that stay the same every frame.
                    int ff = hashInt(sd + k * 37) >> 1 & 511, ss = 256 + (hashInt(sd + k * 71) >> 1 & 127);
                    // + binds before &, so (ff + 128) & 511 is a quarter turn on the 512-entry
                    // table, giving the cosine.
                    int dx2 = (sineTable[ff] >> 6) * 13 * ss >> 17, dy2 = (sineTable[ff + 128 & 511] >> 6) * 13 * ss >> 17;
                    // The clip is lifted so a scattered piece can leave the window.
                    setClipRect(0, 0, 128, 149); drawFrame(31, ex + dx2, ey + dy2, 3, 0); setClipRect(clipX, clipY2, clipW, clipH);
                }
            } else if (!front && back) drawFrame(25, ex, ey - 7, 17, 0);
        }
        setClipRect(0, oy, 128, oh);
    }
    private static void toScreen(int x, int y, int z) {
        int xx = x - camOffsetX, yy = y - camOffsetY;
        int zz = z - camOffsetZ;
        // Depth is halved and added to height, giving an oblique view.
        screenX = xx; screenY = yy + (zz >> 1);
        // The scale maps 117760 world units to 188 pixels. The long math keeps 188 * x from
        // overflowing.
        screenX = 64 + (int) (188L * screenX / 117760L);
        screenY = 74 + cameraBaseY - (int) (188L * screenY / 117760L);
        drawXFixed = screenX << 16; drawYFixed = screenY << 16;
        if (screenY <= 149 && screenY >= 0 && screenX <= 128 && screenX >= 0) {}
    }
    private static void initGame3() {
        loadGroup(3); loadGroup(5); loadTable(3, 85);
        // The extra slot after the enemies is index activeEnemyCount, and the arrays hold enemies
        // plus one.
        activeSlot = activeEnemyCount;
        playerActionCount = activeEnemyCount + 1;
        paused = false; raceFinished = false; dirty = false;
        prepareRace();
        leaderboard = new int[playerActionCount];
        actorSlots = new Actor[playerActionCount];
        actorSprites = new LcgState[playerActionCount];
        actorStats = new RacerState[playerActionCount];
        sprites = new Sprite[playerActionCount];
        for (int i = 0; i < playerActionCount; i++) {
            sprites[i] = new Sprite(); sprites[i].enabled = false;
            actorSlots[i] = new Actor(); actorSprites[i] = newLcgState(); actorStats[i] = new RacerState();
        }
        initializing = true;
        aggressiveCount = 0; gameOverTimer = 0;
        resetScene(); buildLayout();
        for (int i = 0; i < playerActionCount; i++) initSlot(i);
        cameraRotationZero = false; pickNextRacer(); setOrigin(actorSlots[playerIndex2].posX, actorSlots[playerIndex2].posZ);
        initializing = false;
    }
    private static void setupSlot(Actor actor, LcgState lcg, RacerState tracker) {
        resetTrack(actor); actor.posZ = 0; actor.posY = 0;
        // activeEnemyCount must be non-zero. The extra slot wraps to rankByArea[0]; with 3
        // enemies, slot 3 uses index 0.
        seedLcg(lcg, (long) rankByArea[actor.slot % activeEnemyCount], actor.slot < playerCount);
        initTracker(tracker); actor.state = 255;
        setRacerState(actor, lcg, tracker, 0); clearSlotPair(actor.slot);
    }
    /**
     * The camera starts at rest: both speeds are zero and the base equals the position.
     */
    private static void setOrigin(int x, int y) {
        camX = x; camY = y; camSpeedY = 0; camSpeedX = 0;
        baseX = x; baseY3 = y;
    }
    private static void initSlot(int index) {
        actorSlots[index].slot = index; resetTrack(actorSlots[index]); setupSlot(actorSlots[index], actorSprites[index], actorStats[index]);
        clearSlotPair(index); setRacerState(actorSlots[index], actorSprites[index], actorStats[index], 0);
        startSound(sprites[index], 3, mapData2, 0, (byte) 1); aggressiveCount = 0;
        seedLcg(actorSprites[index], (long) rankByArea[index % activeEnemyCount], index < playerCount);
    }
}
