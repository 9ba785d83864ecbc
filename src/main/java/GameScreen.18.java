import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int leftEdgeX[]; // x, y, z per track segment
    private static int segmentTotal;
    private static int breakpoints[];
    private static int curveCount;
    private static int curveIndex;
    private static int controlPoints[];


    private static int entityState[];
    private static int carColors[];
    private static int colorCount;
    private static Actor actorArray[];
    private static int carTotal;
    private static Sprite carAIs[];
    private static LcgState carCameras[];
    private static int steerAngle;
    private static int steerSmooth;
    private static int channelStart;
    private static int activeEnemyCount;
    private static Matchup entries[];
    private static int lastComboTick;
    private static int coinsCollected;
    private static boolean finished2;
    private static int carPlaces[];
    private static boolean raceStarted;
    private static int lapTimes[];
    private static int bestLapTimes[];
    private static boolean checkpointFlags[];
    private static byte[] paletteData;
    private static int[] palette;
    private static Graphics graphics2;


    private static int cameraY2;
    private static int cameraX3;
    private static int cameraBaseY;
    private static int cameraPosX;


    private static int cameraPosZ;


    private static int modeIndex;
    private static int gameMode;

    private static int playerIndex2;


    private static int exitCode;




    private static int angleIndex;
    private static byte[] frameIndex = "IHDR".getBytes(); // PNG IHDR chunk type
    private static int tick;


    private static int selectedIndex = -1;
    private static int lastKey = -1;
    private static byte[] paletteChunkType = "PLTE".getBytes(); // PNG PLTE chunk type


    private static int clickDelay;

    private static int clipHeight;
    private static String levelName;


    public static boolean isRunning;



    private static byte[] iendChunk = "IEND".getBytes(); // PNG IEND chunk type


    private static int[] counterValues;

    private static byte[] chunkDataTag = "IDAT".getBytes(); // PNG IDAT chunk type
    private static short[][] fontTable;


    private static int rowStride;
    private static int playerIndex;


    private static byte[] readBuffer = new byte[4096];

    private static int[] modeTable;
    private static int[] leftEdgeY2; // x, y, z per track segment, opposite edge
    private static DataOutputStream dataOut;
    private static DataInputStream dataIn;
    private static short[] curveTable = new short[250];
    private static byte[] scratchBuffer = new byte[4905];
    private static byte[] headerBuffer;
    private static int segmentCount;
    private static int interrupt;
    private static short[] bigSliceTable;
    private static int paused;
    private static int optionSelected;
    private static GameScreen instance;
    private static Body bodies[];
    private static int elapsedTicks;

    /**
     * Paints two one-pixel columns, each 28 pixels tall; w and h are not read. The first column is
     * pure c1 and the second mixes 171/256 of c1 with 85/256 of c2.
     */
    private static void drawBlendedStrip(int x, int y, int w, int h, int c1, int c2) {
        int variableColor = 0;
        for (int xIter = x; xIter < x + 2; xIter++) {
            // Red and blue are blended together under the 0xFF00FF mask and green alone under
            // 0xFF00, so a weight of up to 256 cannot carry into the next channel. The final >> 8
            // undoes the weight, e.g. red 0xFF at weight 171 gives 0xAA55 >> 8 = 0xAA.
            graphics2.setColor(((((c1 & 0xFF00FF) * (256 - variableColor) + (c2 & 0xFF00FF) * variableColor) & 0xFF00FF00) | (((c1 & 0xFF00) * (256 - variableColor) + (c2 & 0xFF00) * variableColor) & 0xFF0000)) >> 8);
            graphics2.fillRect(xIter, y, 1, 28);
            variableColor += 85;
        }

    }

    private static void buildTrack() {
        int[] heights = loadIntArray(4, 1444, 84, null);
        int[] array2 = loadIntArray(4, 304, 1120, null);
        segmentTotal = array2.length + 1;
        leftEdgeX = new int[segmentTotal * 3];
        leftEdgeY2 = new int[leftEdgeX.length];
        curveIndex = 0;
        // This reads as ((segmentTotal / 8 + 1) << 2) + 3, e.g. 281 segments give 36 * 4 + 3 = 147
        // slots.
        curveCount = (segmentTotal / 8 + 1 << 2) + 3;
        controlPoints = new int[curveCount];
        breakpoints = loadIntArray(4, 1424, 20, null);
        for (int curve = 0; curve < heights.length; curve++) {
            // This parses as (320 + h) << 8, so a loaded 0 becomes 81920.
            heights[curve] = 320 + heights[curve] << 8;
        }
        int lastDrop = 0;
        int lastRise = 0;
        int segmentLength = 32768;
        int breakpointIndex = 0;
        int curveX2 = 10 + array2[0];
        cameraPosX = 4160000;
        int x = cameraPosX;
        int y = 0;
        cameraPosZ = 4160000;
        int z = cameraPosZ;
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
            x += 16640 * sampleSine(heights[curveX2]) >> 14;
            z += 16640 * sampleCosine(heights[curveX2]) >> 14;
            int curveX3;
            // The next curve index is the current one plus the per-segment delta, clamped to
            // 0..heights.length-1. array2 has segmentTotal-1 entries, so the last two segments use
            // a delta of 0 to avoid reading past its end.
            int segmentTmp = (curveX3 = curveX2 + (segment >= segmentTotal - 2 ? 0 : array2[segment + 1])) < 0 ? 0 : (curveX3 > heights.length - 1 ? heights.length - 1 : curveX3);
            if (segmentTmp > curveX2) {
                lastRise++;
                lastDrop = 0;
            } else {
                if (segmentTmp < curveX2) {
                    lastDrop++;
                    lastRise = 0;
                } else {
                    lastDrop = 0;
                    lastRise = 0;
                }
            }
            int midAngle = heights[curveX2] + heights[segmentTmp] >> 1;
            curveX2 = segmentTmp;
            int edgeAngle;
            // Both edges sit 32640 units from the centreline, turned +32768 and -32768 from the
            // mean of the old and new angles.
            leftEdgeX[segment * 3] = x + (32640 * sampleSine(edgeAngle = midAngle + segmentLength) >> 14);
            leftEdgeX[segment * 3 + 2] = z + (32640 * sampleCosine(edgeAngle) >> 14);
            leftEdgeX[segment * 3 + 1] = y;
            leftEdgeY2[segment * 3] = x + (32640 * sampleSine(edgeAngle = midAngle - segmentLength) >> 14);
            leftEdgeY2[segment * 3 + 2] = z + (32640 * sampleCosine(edgeAngle) >> 14);
            leftEdgeY2[segment * 3 + 1] = y;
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
                int particleX = interpolate(leftEdgeX[segment * 3], leftEdgeY2[segment * 3], inset, 20);
                int particleZ = interpolate(leftEdgeX[segment * 3 + 2], leftEdgeY2[segment * 3 + 2], inset, 20);
                addParticle(particleX, leftEdgeY2[segment * 3 + 1], particleZ, segment);
            }
        }
        // The final particle is two steps past the last centre point, since >> 13 doubles the step
        // used in the loop.
        addParticle(
                x + (16640 * sampleSine(heights[curveX2]) >> 13),
                y,
                z + (16640 * sampleCosine(heights[curveX2]) >> 13),
                segmentTotal);
    }

    private static int copyQuadPoints(Effect effect, int[] leftPoints, int[] rightPoints) {
        // Quads need segment index+2, so the last two segments yield nothing and return 0. The
        // corners are stored left i, right i, right i+2, left i+2, which walks around the quad.
        if ((effect.index + 2) * 3 < leftPoints.length) {
            effect.values[0] = leftPoints[effect.index * 3];
            effect.values[1] = leftPoints[effect.index * 3 + 1];
            effect.values[2] = leftPoints[effect.index * 3 + 2];
            effect.values[3] = rightPoints[effect.index * 3];
            effect.values[4] = rightPoints[effect.index * 3 + 1];
            effect.values[5] = rightPoints[effect.index * 3 + 2];
            effect.values[6] = rightPoints[(effect.index + 2) * 3];
            effect.values[7] = rightPoints[(effect.index + 2) * 3 + 1];
            effect.values[8] = rightPoints[(effect.index + 2) * 3 + 2];
            effect.values[9] = leftPoints[(effect.index + 2) * 3];
            effect.values[10] = leftPoints[(effect.index + 2) * 3 + 1];
            effect.values[11] = leftPoints[(effect.index + 2) * 3 + 2];
            return 1;
        }
        return 0;
    }

    private static boolean readIntInto(int index) {
        try {
            counterValues[index] = dataIn.readInt();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void initRace() {
        loadGroup(1);
        loadGroup(6);
        if (modeTable[modeIndex] == 3) {
            colorCount = 7;
            carColors[1] = 0xe1ecf6;
            carColors[3] = 0xe1ecf6;
            carColors[5] = 0x98c5f5;
            carColors[7] = 0xf3f6fa;
            carColors[9] = 0x98c5f5;
            carColors[11] = 0xe1ecf6;
        } else {
            colorCount = 15;
            carColors[1] = 0xe1ecf6;
            carColors[3] = 0xe1ecf6;
            carColors[5] = 0x98c5f5;
            carColors[7] = 0xf3f6fa;
            carColors[9] = 0x98c5f5;
            carColors[11] = 0xe1ecf6;
            carColors[13] = 0x98c5f5;
            carColors[15] = 0xf3f6fa;
            carColors[17] = 0x98c5f5;
            carColors[19] = 0xe1ecf6;
        }
        raceStarted = false;
        steerAngle = 0;
        steerSmooth = 0;
        carTotal = 6;
        actorArray = new Actor[carTotal];
        carCameras = new LcgState[carTotal];
        carAIs = new Sprite[carTotal];
        for (int car = 0; car < carTotal; car++) {
            actorArray[car] = new Actor();
            carCameras[car] = newLcgState();
            // activeEnemyCount must be nonzero here and in resetCars.
            seedLcg(carCameras[car], entityState[car % activeEnemyCount], car < channelStart);
            carAIs[car] = new Sprite();
            carAIs[car].active = false;
        }
        carPlaces = new int[carTotal];
        for (int car = 0; car < carTotal; car++) {
            carPlaces[car] = 0;
        }
        if (modeTable[modeIndex] == 3) {
            loadGroup(2);
            // Four lap slots per car: 6 cars use 24 of the 28.
            lapTimes = new int[28];
            bestLapTimes = new int[10];
            checkpointFlags = new boolean[120];
            for (int lap = 0; lap < 28; lap++) {
                lapTimes[lap] = 0;
            }
            for (int cp = 0; cp < checkpointFlags.length; cp++) {
                checkpointFlags[cp] = false;
            }
        }
        initHeaps();
        // The first reset prepares the cars for the offline simulation. The second puts actors and
        // random states back at the start, because the simulation advances them.
        resetCars();
        simulateRace2();
        resetCars();
    }

    private static void resetCars() {
        for (int car = 0; car < carTotal; car++) {
            seedLcg(carCameras[car
                    ], entityState[car % activeEnemyCount], car < channelStart);
            resetTrack(actorArray[car]);
            actorArray[car].angle = calcCarAngle(car, true);
            setTrackState(actorArray[car], 0);
            if (modeTable[modeIndex] == 3) {
                // Slots 1 and 3 are restored from slots 0 and 2, which keep the per-side values
                // written by simulateRace2.
                lapTimes[(car << 2) + 1] = lapTimes[car << 2];
                lapTimes[(car << 2) + 3] = lapTimes[(car << 2) + 2];
            }
            startSound(carAIs[car], 5, bigSliceTable, 10000, (byte) 0);
            // % 16777215 limits the colour to 0..0xFFFFFE.
            carAIs[car].color = nextPositiveRandom() % 16777215;
            carAIs[car].color = carAIs[car].color;
        }
        lastComboTick = clickDelay;
        coinsCollected = 0;
        finished2 = false;
        if (modeTable[modeIndex] == 3) {
            resetRound();
            // Only odd flags are cleared, so the even flags set by simulateRace2 survive the
            // reset.
            for (int cp = 0; cp < checkpointFlags.length; cp += 2) {
                checkpointFlags[cp + 1] = false;
            }
        }
        updateCamera2();
        updateCamera2();
        // steerSmooth starts from the angle left by the camera updates, so updateSteering's
        // smoothing does not jump on its first frame.
        steerSmooth = steerAngle;
        steerAngle = 0;
    }

    private static void simulateRace2() {
        for (int slot = channelStart; slot < activeEnemyCount; slot++) {
            int[] params = entries[slot].params;
            int idx = slot;
            int savedElapsed = elapsedTicks;
            // Each value is jittered to (32p + r) / 33 with r below 2p, roughly p +/- 3%, e.g. p =
            // 50 gives 48..51. A parameter of 0 throws on the modulo.
            int speedA = (32 * params[4] + nextPositiveRandom() % (2 * params[4])) / 33;
            // The discarded draw keeps the rest of the random sequence in step.
            nextPositiveRandom();
            int speedB = (32 * params[6] + nextPositiveRandom() % (2 * params[6])) / 33;
            int chanceB = (32 * params[7] + nextPositiveRandom() % (2 * params[7])) / 33;
            int chanceC = (32 * params[16] + nextPositiveRandom() % (2 * params[16])) / 33;
            int baseDist = params[18];
            int gap = 101 - speedA;
            elapsedTicks = gap * 32;
            setTrackState(actorArray[idx], 2);
            if (modeTable[modeIndex] == 3) {
                if (gameMode == 2) {
                    int[] lapsA = lapTimes;
                    lapTimes[(idx << 2) + 1] = 380;
                    lapsA[idx << 2] = 380;
                    int[] lapsB = lapTimes;
                    lapTimes[(idx << 2) + 3] = 380;
                    lapsB[(idx << 2) + 2] = 380;
                    int flat = flatIndex(idx, 0, 0);
                    boolean flagsA[] = checkpointFlags;
                    boolean flagsB[] = checkpointFlags;
                    boolean flagsC[] = checkpointFlags;
                    checkpointFlags[flat + 8] = true;
                    flagsC[flat + 6] = true;
                    flagsB[flat + 4] = true;
                    flagsA[flat] = true;
                    checkpointFlags[flat + 2] = false;
                } else {
                    for (int side = 0; side < 2; side++) {
                        int total = baseDist;
                        int stepCount = 0;
                        for (int k = 0; k < 5; k++) {
                            total += nextPositiveRandom() % params[17];
                            boolean flag;
                            // Only the first failed roll on a side adds the 5000 penalty.
                            if (!(flag = nextPositiveRandom() % 100 < chanceC) && stepCount == 0) {
                                total += 5000;
                                stepCount = 1;
                            }
                            int row = 5 - resolveSlotIndex(idx, false);
                            checkpointFlags[flatIndex(row, side, k)] = flag;
                        }
                        int half = total / 32;
                        int[] lapsX = lapTimes;
                        lapTimes[(idx << 2) + (side << 1) + 1] = half;
                        lapsX[(idx << 2) + (side << 1)] = half;
                    }
                }
            }
            // Course length: mode 0 gives 26400 or 79200. Otherwise it is 41760 when gameMode is
            // 2, else 151500. The same expression is repeated in updateSteering.
            int finish = modeTable[modeIndex] == 0
                          ? (gameMode == 2 ? 80 : 240) * 330
                          : (gameMode == 2
                             ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                             : (gameMode == 2 ? 13200 : 40260) * 3 + 30720);
            // The simulation runs until 5120 or 10240 short of the finish, then finishes with the
            // braking logic below.
            while (actorArray[idx].position < finish - (gameMode == 2 ? 5120 : 10240)) {
                if (actorArray[idx].state == 2) {
                    stepEntity(carCameras[idx], carCameras[idx].step, idx == playerIndex2);
                }
                int stop = gap + 4 + (100 - speedB) / 5;
                for (; gap < stop; elapsedTicks += 32) {
                    updateEntity(idx, false);
                    gap++;
                }
            }
            // An early brake starts 4600 plus up to 3072 units before the finish, and the margin
            // shrinks as chanceB rises.
            int earlyBrake = nextPositiveRandom() % 100 < chanceB ? 1 : 0;
            int brakePoint = finish;
            if (earlyBrake != 0) {
                brakePoint -= 4600;
                brakePoint -= (100 - chanceB) * 3072 / 100;
            }
            for (; actorArray[idx].position < brakePoint; elapsedTicks += 32) {
                updateEntity(idx, false);
                gap++;
            }
            if (earlyBrake != 0) {
                stepEntity(carCameras[idx], 2, false);
                for (; actorArray[idx].position < finish; elapsedTicks += 32) {
                    updateEntity(idx, false);
                    gap++;
                }
            }
            // The simulation advanced the shared tick counter, so the saved value is put back
            // before the live race.
            elapsedTicks = savedElapsed;
            int place = scaleStep(actorArray[idx].position, finish, actorArray[idx].speed >> 8, gap);
            carPlaces[slot] = place;
            // Re-seeding makes the live race draw the same random sequence as before the
            // simulation.
            seedLcg(carCameras[slot], entityState[slot % activeEnemyCount], slot < channelStart);
            showCarLabel(slot, carPlaces[slot], formatTime(carPlaces[slot]));
        }

    }

    private static int calcCarAngle(int index, boolean flag) {
        if (gameMode == 2 && index == carTotal - 1) {
            index = 0;
        }
        if (flag) {
            int original = index;
            index = 5 - resolveSlotIndex(index, true);
        }
        // Slots are 499 apart, ending at 256 for index 5, e.g. index 0 gives -2239.
        return (index - 5) * 499 + 256;
    }

    private static void updateSteering() {
        // A heading of 36000 maps to -32 and 18000 maps to -16. The << 10 keeps precision through
        // the division.
        steerAngle = (carCameras[playerIndex2].heading << 10) / 36000 * -32 >> 10;
        if (actorArray[playerIndex2].position < 1024) {
            int blend;
            // Over the first 1024 units the angle blends linearly from 128 * (state, plus 1 in
            // mode 11) / 3 to the heading-based value. The 0 * term adds nothing.
            steerAngle = ((blend = (0 * (3 - (actorArray[playerIndex2].state + (gameMode == 11 ? 1 : 0))) + 128 * (actorArray[playerIndex2].state + (gameMode == 11 ? 1 : 0))) / 3) * (1024 - actorArray[playerIndex2].position) + steerAngle * actorArray[playerIndex2].position) / 1024;
        }
        int finishLine = modeTable[modeIndex] == 0
                          ? (gameMode == 2 ? 80 : 240) * 330
                          : (gameMode == 2
                             ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                             : (gameMode == 2 ? 13200 : 40260) * 3 + 30720);
        if (actorArray[playerIndex2].position >= finishLine) {
            steerAngle -= 32;
        } else if (actorArray[playerIndex2].position + (gameMode == 2 ? 5120 : 10240) >=
                (modeTable[modeIndex] == 0
                 ? (gameMode == 2 ? 80 : 240) * 330 :
                 (gameMode == 2
                  ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                  : (gameMode == 2 ? 13200 : 40260) * 3 + 30720))
                    && actorArray[playerIndex2].position <
                    (modeTable[modeIndex] == 0
                     ? (gameMode == 2 ? 80 : 240) * 330
                     : (gameMode == 2
                        ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360
                        : (gameMode == 2 ? 13200 : 40260) * 3 + 30720))) {
            steerAngle += 32;
        }
        steerAngle += 128;
        int smoothing = 64;
        if (actorArray[playerIndex2].state < 2) {
            smoothing = 128;
        }
        // This is an exponential filter: 64/1024 of the new value per call, or 128/1024 while
        // state is below 2. Both fields end up equal.
        steerAngle = steerSmooth = (steerSmooth * (1024 - smoothing) + steerAngle * smoothing) / 1024;
    }

    private static void updateCamera2() {
        // An arithmetic shift, so a negative offset lifts by a rounded-down negative amount.
        int lift = carCameras[playerIndex2].offset >> 6;
        int camA;
        int camB;
        int camC;
        if (modeTable[modeIndex] == 0) {
            camA = 1024;
            camB = 1024;
            camC = 2560;
            setCamera(actorArray[playerIndex2].position + steerAngle - lift, 1024, 1024, 2560);
            // After the first eighth of the course, camA fades from 1024 to 0 and camC from 2560
            // to -3840 over the next four eighths. For example, 26400 gives a start of 3300 and a
            // span of 13200.
            if (actorArray[playerIndex2].position > (gameMode == 2 ? 80 : 240) * 330 >> 3) {
                int progress = actorArray[playerIndex2].position - ((gameMode == 2 ? 80 : 240) * 330 >> 3);
                int span = (gameMode == 2 ? 80 : 240) * 330 >> 3 << 2;
                if (progress > span) {
                    progress = span;
                }
                camA = (1024 * (span - progress) + progress * 0) / span;
                camC = (2560 * (span - progress) + progress * -3840) / span;
            }
        } else {
            camA = 768;
            camB = 1792;
            camC = -1280;
            setCamera(actorArray[playerIndex2].position + steerAngle - lift, 768, 1792, -1280);
            for (int side = 0; side < 2; side++) {
                int base;
                int slot1;
                int slot2;
                int slot3;
                int dist;
                // dist is the absolute distance from the player to a point set by the side and the
                // player's slot, spaced 2560 per slot. Within 10240 the camera leans toward -256
                // and -5120.
                if ((dist = (base = side == 0
                          ? (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280 : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280)
                          : (gameMode == 2
                             ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                             : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)) + (5 - resolveSlotIndex(slot1 = playerIndex2, true)) * 2560 - actorArray[playerIndex2].position < 0
                     ? -(base + (5 - resolveSlotIndex(slot2 = playerIndex2, true)) * 2560 - actorArray[playerIndex2].position)
                     : (base + (5 - resolveSlotIndex(slot3 = playerIndex2, true)) * 2560 - actorArray[playerIndex2].position)) < 10240) {
                    camA = interpolate(camA, -256, 10240 - dist, 10240);
                    camC = interpolate(camC, -5120, 10240 - dist, 10240);
                }
            }
        }
        if (modeTable[modeIndex] == 0) {
            cameraBaseY = -1;
        } else {
            cameraBaseY = 10;
        }
        // This last call uses the adjusted values and sets the camera for the frame.
        setCamera(actorArray[playerIndex2].position + steerAngle - lift, camA, camB, camC);
    }

}
