import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏屏幕Canvas - 处理所有游戏逻辑和渲染
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int frameCounter;
    private static int bodyCount;
    private static byte[] pngEndTag = "IEND".getBytes();
    private static byte[] pngDataTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int chunkLength;
    private static byte[] imageBuffer = new byte[4905];
    private static int imageLength;
    private static byte[] resourceData;
    private static boolean resourcesLoaded;
    private static int[] scratchValues = new int[20];
    private static ByteArrayInputStream byteInput;
    private static DataInputStream dataInput;
    public static boolean isRunning;
    private static GameScreen instance;
    private static boolean paused;
    private static boolean repaintPending;
    private static boolean soundEnabled;
    private static String statusText;
    private static int[] keyStates = new int[8];
    private static int screenWidth;
    private static int screenHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int clipX;
    private static int clipY;
    private static byte[] levelData;
    private static int dirX;
    private static int dirY;
    private static int elapsedTicks;
    private static int playerIndex2;
    private static int gameMode;
    private static int[] entityLifetimes;
    private static short[] baseFrames;
    private static boolean ballActive;
    private static short[] idleFrames3;
    private static short[] turnFrames2;
    private static short[] cruiseFrames;
    private static short[] leftFrames;
    private static short[] rightFrames;
    private static short[] startFrames2;
    private static short[] goFrames;
    private static short[] boostFrames;
    private static short[] crashFrames;
    private static short[] spinFrames;
    private static short[] stopFrames;
    private static short[] jumpFrames;
    private static short[] finishFrames;
    private static int bonusValue2;
    private static Sprite[] extraSprites;
    private static BodyOverlay[] cars;
    private static int curveIndex;
    private static int[] controlPoints;
    private static int camX2;
    private static int camY2;
    private static int camZ;
    private static int camAngle2;
    private static int smoothX;
    private static int smoothY;
    private static int smoothZ;
    private static int lapStartTime;
    private static int frameCount;
    private static int stage;
    private static int stageTimer;
    private static int focusIndex;
    private static int turnDirection;
    private static int[] counterValues;
    private static int crashCount;
    private static int[] leftEdgeX;
    private static int[] leftEdgeY;
    private static int segmentTotal;
    private static Actor[] bodyStates;
    private static Effect[] effects;
    private static Sprite[] bodyLayerA;
    private static Sprite[] shadowSprites;
    private static int projectedX;
    private static int projectedY;
    private static Actor[] actorArray;
    private static int playerCount;
    private static int activeEnemyCount;

    /**
     * Runs every computer car offline through the whole race, one 32-tick step at a time, to fill
     * counterValues with finish results. The race is reset before and after, so the live race
     * still starts from the grid.
     */
    private static void simulateRace() {
        resetRace2();
        initParticles();
        for (int i = playerCount; i < activeEnemyCount; i++) {
            int idx = i;
            int origTime = elapsedTicks;
            Actor actor = bodyStates[idx];
            // updateCar only drives cars while stage is 4, so the simulation forces it.
            stage = 4;
            actor.flags = 64;
            actor.timer = 0;
            // Each car's start is delayed by its threshold: steps = 2 + 2 * threshold, so
            // threshold 3 gives 8 steps and elapsedTicks 256.
            int steps = 2 + (cars[idx - playerCount].threshold << 1);
            elapsedTicks = steps << 5;
            applyInput(idx, 4, true);
            updateCar(idx, false);
            // The loop runs until the car's 0x80 flag is set; nothing else bounds it.
            while ((actor.flags & 0x80) == 0) {
                int slot = idx - playerCount;
                Actor a2 = bodyStates[idx];
                BodyOverlay b = cars[slot];
                // 前进到下一个检查点
                for (boolean adv = true; adv; ) {
                    adv = false;
                    int si = b.segment << 2;
                    int dx = (absDiff(a2.x, controlPoints[si]) >> 8);
                    int dz = (absDiff(a2.z, controlPoints[si + 2]) >> 8);
                    int dist = dx * dx + dz * dz;
                    boolean threshold = effects[idx].level >= controlPoints[si + 3];
                    // 65280 is 255 * 256, compared against the squared distance.
                    if (dist < 65280 || threshold) {
                        adv = true;
                        b.segment++;
                        if (b.segment >= curveIndex) {
                            b.segment = curveIndex - 1;
                            adv = false;
                        }
                    }
                }
                int action = -1;
                boolean nearP = isNearPlayer(idx);
                // A new steering choice is made only after idleCounter reaches threshold, or limit
                // / 32 when near the player; otherwise action stays -1.
                if ((!nearP && a2.idleCounter >= b.threshold) || (nearP && a2.idleCounter >= b.limit / 32)) {
                    a2.idleCounter = 0;
                    if (nearP && (a2.flags & 0x4000) == 0) {
                        action = 4;
                    } else {
                        int si2 = b.segment << 2;
                        int dx2 = (a2.x - controlPoints[si2]);
                        int dz2 = (a2.z - controlPoints[si2 + 2]);
                        int angle = atan2Fixed(dz2, dx2);
                        int rel = (angle >> 8) + 0x8000;
                        if ((a2.flags & 0x10) == 0) {
                        }
                        // Steer toward the checkpoint with a dead band of 384 either side of rel:
                        // above it gives 2, below it gives 1, inside it gives 3.
                        int target = a2.target + 0x14000;
                        if (target > rel + 384) action = 2;
                        else if (target < rel - 384) action = 1;
                        else action = 3;
                    }
                }
                applyInput(idx, action, true);
                updateCar(idx, false);
                steps++;
                elapsedTicks += 32;
            }
            // steps was already incremented after the finishing update, so the finishing step is
            // steps - 1.
            counterValues[idx] = computeRank(idx, steps - 1);
            // Restore the clock so the simulation leaves the real time unchanged.
            elapsedTicks = origTime;
            setRankLabel(i, counterValues[i], formatTime(counterValues[i]));
        }
        // The simulation moved every simulated car; reset puts them all back on the grid.
        resetRace2();
    }

    private static int leftEdgeAt(int seg) {
        // Grid slot position at the fraction (seg + 1) / 7 between element 0 of leftEdgeX and
        // element 0 of leftEdgeY, so slots 0 to 5 stay strictly between the two.
        return interpolate(leftEdgeX[0], leftEdgeY[0], seg + 1, 7);
    }

    /**
     * Same as leftEdgeAt but on element 2, the z of each edge point.
     */
    private static int rightEdgeAt(int seg) {
        return interpolate(leftEdgeX[2], leftEdgeY[2], seg + 1, 7);
    }

    private static void resetRace2() {
        crashCount = 0;
        frameCount = 0;
        stage = 2;
        // -1 means the lap start is not yet recorded; updatePlayer fills it once.
        lapStartTime = -1;
        stageTimer = 0;
        for (int i = 0; i < activeEnemyCount; i++) {
            resetTrack(bodyStates[i]);
            bodyStates[i].flags = 64;
            int slot = resolveSlotIndex(i, false);
            bodyStates[i].x = leftEdgeAt(slot);
            bodyStates[i].z = rightEdgeAt(slot);
            startSound(bodyLayerA[i], 1, startFrames2, 1200, (byte) 1);
            bodyLayerA[i].phase = bodyLayerA[i].phase;
            startSound(shadowSprites[i], 1, turnFrames2, 0, (byte) 1);
            // Keeps the body and shadow animations in the same phase.
            bodyLayerA[i].phase = shadowSprites[i].phase;
            Effect e = effects[i];
            effects[i].tick = 0;
            e.level = 0;
            for (int j = 0; j < 4; j++) effects[i].slots[j] = 0;
            copyQuadPoints(effects[i], leftEdgeX, leftEdgeY);
        }
        // The camera snaps to the player so it does not glide in from its previous position.
        smoothX = bodyStates[playerIndex2].x;
        smoothY = bodyStates[playerIndex2].y;
        smoothZ = bodyStates[playerIndex2].z;
        camX2 = bodyStates[playerIndex2].x;
        camY2 = bodyStates[playerIndex2].y;
        camZ = bodyStates[playerIndex2].z;
        camAngle2 = 0;
    }

    private static void advanceStage() {
        stage++;
        stageTimer = 0;
    }

    private static void updatePlayer() {
        int pi = playerIndex2;
        bodyStates[pi].prevX = bodyStates[pi].x;
        bodyStates[pi].prevZ = bodyStates[pi].z;

        if (isNearPlayer(pi) && lapStartTime < 0) {
            lapStartTime = elapsedTicks;
        }

        if (gameMode == 11 || ballActive) {
            switch (stage) {
                case 2:
                    if (bodyLayerA[pi].animId != startFrames2) {
                        playSound(bodyLayerA[pi], 1, startFrames2, 1200, (byte) 1, 400);
                    }
                    advanceVoice(bodyLayerA[pi]);
                    // Countdown stage: the camera tilts from 0 to -9 over the first 781 ticks. The
                    // stage ends once stageTimer passes 1250, which at 32 ticks per call is the
                    // 41st call.
                    if (stageTimer < 781) {
                        camAngle2 = -clampedLerp(0, 9, stageTimer, 781);
                    }
                    if (stageTimer > 1250) {
                        camAngle2 = -9;
                        advanceStage();
                    }
                    if (gameMode == 11) {
                    }
                    break;
                case 3:
                    if (bodyLayerA[pi].animId != goFrames) {
                        playSound(bodyLayerA[pi], 1, goFrames, 1200, (byte) 1, 400);
                    }
                    advanceVoice(bodyLayerA[pi]);
                    if (stageTimer < 781) {
                        // The second countdown stage continues the tilt from -9 to -18.
                        camAngle2 = -clampedLerp(9, 18, stageTimer, 781);
                    }
                    if (stageTimer >= 1250) {
                        advanceStage();
                    }
                    if (gameMode == 11) {
                    }
                    break;
                case 4: // 正式比赛
                    frameCount++;
                    updateCar(pi, true);

                    if ((bodyStates[pi].flags & 0x80) != 0) {
                        if (!ballActive) {
                            counterValues[pi] = computeRank(pi, frameCount);
                            for (int i = 0; i < activeEnemyCount; i++) {
                                setRankLabel(i, counterValues[i], formatTime(counterValues[i]));
                            }
                            setMode(12);
                        }
                        // minI ends on the smallest nonzero lifetime, since a zero at minI is
                        // always replaced; maxI ends on the largest. The finishing player gets
                        // 0x1000 for the smallest, or 0x2000 for the largest only when it is the
                        // last player slot. updateCar turns these into the crash and spin
                        // animations.
                        int minI = 0;
                        int maxI = 0;
                        for (int j = 1; j < activeEnemyCount; j++) {
                            if (entityLifetimes[minI] == 0) minI = j;
                            if (entityLifetimes[j] < entityLifetimes[minI] && entityLifetimes[j] != 0) minI = j;
                            if (entityLifetimes[j] > entityLifetimes[maxI]) maxI = j;
                        }
                        if (pi != playerCount - 1) maxI = -1;
                        if (minI == pi) bodyStates[pi].flags |= 0x1000;
                        else if (maxI == pi) bodyStates[pi].flags |= 0x2000;
                    }
                    break;
            }
            updateCamera();
        } else if (gameMode == 1) {
            updateChaseCamera(false);
        } else if (gameMode == 10) {
            updateCamera();
        } else if (gameMode == 12 || gameMode == 13 || (isGameplayScreen() && !ballActive)) {
            updateCar(pi, true);
            updateCamera();
        } else if (gameMode == 15) {
            camAngle2 = 32;
            if (bodyLayerA[pi].animId != stopFrames) {
                playSound(bodyLayerA[pi], 7, stopFrames, 1100, (byte) 0, 0);
                bodyStates[pi].timer = 10000;
            }
            advanceVoice(bodyLayerA[pi]);
        }

        if (gameMode == 11 && (bodyStates[pi].flags & 0x10) != 0 && !ballActive) {
            vibrate(120);
        }

        // One call is 32 ticks, the same step simulateRace uses.
        stageTimer += 32;
        if (gameMode == 12) {
            bonusValue2 = counterValues[pi];
        } else if (gameMode == 2 || gameMode > 11) {
        } else {
            // Frames to ticks: 100 frames give 3200.
            bonusValue2 = frameCount << 5;
        }
    }

    /**
     * Finds where the last step crossed the finish line. (dy, dx) is the line's normal, so dot /
     * len is the crossed fraction of the step in 256ths; that fraction, the speed and prev go to
     * scaleStep.
     */
    private static int computeRank(int idx, int prev) {
        Actor a = bodyStates[idx];
        int px = a.x, pz = a.z;
        int pvx = a.velX, pvz = a.velZ;
        int x1 = laneStartX(false), y1 = laneEndX(false);
        int x2 = laneStartX(true), y2 = laneEndX(true);
        int dy = y2 - y1;
        int dx = x1 - x2;
        int dot = ((x1 - px) * dy + (y1 - pz) * dx);
        int len = (pvx * dy + pvz * dx) >> 8;
        dot /= len;
        return scaleStep(0, dot, integerSqrt(pvx * pvx + pvz * pvz), prev);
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
                leftEdgeX[s * 3], leftEdgeX[s * 3 + 2],
                leftEdgeY[s * 3], leftEdgeY[s * 3 + 2], 8);
        // dirX and dirY are overwritten by each computeDirection call, so copy them out at once.
        projectedX = dirX;
        projectedY = dirY;
    }

    private static void updateCamera() {
        Actor pb = bodyStates[playerIndex2];
        if (gameMode == 12 || gameMode == 13) {
            camAngle2 = interpolate(camAngle2, 32, 1, 18);
            smoothX = pb.x;
            smoothY = pb.y;
            smoothZ = pb.z;
        } else if (gameMode == 10) {
            int slot = resolveSlotIndex(playerIndex2, false);
            int sx = leftEdgeAt(slot);
            int sz = rightEdgeAt(slot);
            int sy = leftEdgeX[1] + 12288;
            smoothX = sx;
            smoothY = sy;
            smoothZ = sz;
        } else {
            // Averages the cross-track direction over three rows, 4 ahead of the player's level
            // and 2 either side, to damp kinks.
            int segi = clampSegment(effects[playerIndex2].level + 4);
            int segp = clampSegment(segi - 2);
            int segn = clampSegment(segi + 2);
            sampleTrack(segi);
            int curX2 = projectedX, curY2 = projectedY;
            sampleTrack(segp);
            int prevX2 = projectedX, prevY2 = projectedY;
            sampleTrack(segn);
            int nextX2 = projectedX, nextY2 = projectedY;
            int dx = (curX2 + prevX2 + nextX2) / 3;
            int dz = (curY2 + prevY2 + nextY2) / 3;
            int il = integerSqrt((pb.velX >> 8) * (pb.velX >> 8) + (pb.velZ >> 8) * (pb.velZ >> 8));
            // Guards the divisions below when the car is standing still.
            if (il < 1) il = 1;
            int ivx = pb.velX / il;
            int ivz = pb.velZ / il;
            int spd = pb.speed;
            // The side offset grows with speed from 93 at 0 to 750 at 6800, then is scaled by
            // 554/512, so 750 becomes 811.
            int tx = clampedLerp(93, 750, spd, 6800);
            tx = tx * 554 >> 9;
            int sy = pb.y;
            int sx = pb.x + (ivx * 250 >> 10) + ((dx * tx) >> 10);
            int sz = pb.z + (ivz * 250 >> 10) + ((dz * tx) >> 10);
            // Move 20% toward the target (25% on y) each call; for example, 0 toward 1000 gives
            // 200. The cam values below smooth again, so the camera trails twice.
            smoothX = (smoothX * 8 + sx * 2) / 10;
            smoothY = (smoothY * 6 + sy * 2) / 8;
            smoothZ = (smoothZ * 8 + sz * 2) / 10;
        }
        camX2 = (camX2 * 8 + smoothX * 2) / 10;
        camY2 = (camY2 * 6 + smoothY * 2) / 8;
        camZ = (camZ * 8 + smoothZ * 2) / 10;
    }

    private static void updateChaseCamera(boolean reset) {
        // The spline reads rows focusIndex - 1 to focusIndex + 2; outside that range fall back to
        // sitting above the player.
        if ((focusIndex + 2) * 3 >= segmentTotal || focusIndex < 2) {
            smoothX = bodyStates[playerIndex2].x;
            smoothY = bodyStates[playerIndex2].y + 8192;
            smoothZ = bodyStates[playerIndex2].z;
            camX2 = smoothX;
            camZ = smoothZ;
            camY2 = smoothY;
            return;
        }
        // t runs from 0 to 255 over 200 ticks and is reversed when turnDirection is negative.
        int t = interpolate(0, 255, stageTimer, 200);
        if (turnDirection < 0) t = 255 - t;
        // Track centre points, halved and with the 8 low bits dropped so the cubic works on small
        // values; the result is shifted back up by 8.
        int p0x = (leftEdgeX[(focusIndex - 1) * 3] + leftEdgeY[(focusIndex - 1) * 3]) >> 1 >> 8;
        int p0z = (leftEdgeX[(focusIndex - 1) * 3 + 2] + leftEdgeY[(focusIndex - 1) * 3 + 2]) >> 1 >> 8;
        int p1x = (leftEdgeX[focusIndex * 3] + leftEdgeY[focusIndex * 3]) >> 1 >> 8;
        int p1z = (leftEdgeX[focusIndex * 3 + 2] + leftEdgeY[focusIndex * 3 + 2]) >> 1 >> 8;
        int p2x = (leftEdgeX[(focusIndex + 1) * 3] + leftEdgeY[(focusIndex + 1) * 3]) >> 1 >> 8;
        int p2z = (leftEdgeX[(focusIndex + 1) * 3 + 2] + leftEdgeY[(focusIndex + 1) * 3 + 2]) >> 1 >> 8;
        int p3x = (leftEdgeX[(focusIndex + 2) * 3] + leftEdgeY[(focusIndex + 2) * 3]) >> 1 >> 8;
        int p3z = (leftEdgeX[(focusIndex + 2) * 3 + 2] + leftEdgeY[(focusIndex + 2) * 3 + 2]) >> 1 >> 8;
        int ix = cubicInterpolate(p0x, p1x, p2x, p3x, t) << 8;
        int iz = cubicInterpolate(p0z, p1z, p2z, p3z, t) << 8;
        if (reset) {
            smoothX = ix;
            smoothZ = iz;
        } else {
            smoothX = interpolate(smoothX, ix, 2, 6);
            smoothZ = interpolate(smoothZ, iz, 2, 6);
        }
        // Every 168 ticks step one row back along the track.
        if (stageTimer >= 168) {
            focusIndex--;
            stageTimer = 0;
        }
        camX2 = smoothX;
        camZ = smoothZ;
        camY2 = smoothY;
    }

    private static void updateCar(int idx, boolean anim) {
        Actor actor = bodyStates[idx];
        // A car still in 0x40 without 0x20 gets input 4 once stageTimer passes 10000.
        if ((actor.flags & 0x40) != 0 && (actor.flags & 0x20) == 0 && stageTimer > 10000) {
            applyInput(idx, 4, true);
        }

        if (stage == 4) {
            if ((actor.flags & 0x4000) != 0) {
                updateBody(idx, false, false);
                updateBodyLength(idx);
                if ((actor.flags & 0x80) != 0) actor.flags &= ~0x4000;
            } else if ((actor.flags & 0x20) != 0) {
                if ((actor.flags & 0x100) != 0) {
                    if (actor.timer > 800) {
                        actor.flags &= ~0x100;
                        actor.flags |= 0x20;
                        actor.timer = 0;
                        actor.aux = 0;
                        bodyLayerA[idx].phase = 0x80000;
                        shadowSprites[idx].phase = 0x80000;
                    }
                    updateBody(idx, false, false);
                } else {
                    // 0x200 has hysteresis: set above 4200, cleared below 2900, unchanged in
                    // between.
                    if (actor.speed > 4200) {
                        if ((actor.flags & 0x200) == 0) {
                            actor.flags |= 0x200;
                            if (gameMode == 11 && idx == playerIndex2) {
                            }
                        }
                    } else if (actor.speed < 2900 && (actor.flags & 0x200) != 0) {
                        actor.flags &= ~0x200;
                    }
                    updateBody(idx, false, false);
                }
            } else if ((actor.flags & 0x80) != 0) {
                updateBody(idx, true, true);
            }
        }

        if (anim) {
            int i = idx;
            Actor a = bodyStates[i];
            boolean needsRender = false;
            boolean wasAirborne = false;

            if ((a.flags & 0x100) != 0) {
                if (bodyLayerA[i].animId != boostFrames) {
                    playSound(bodyLayerA[i], 1, boostFrames, 800, (byte) 1, 100);
                }
                needsRender = true;
            } else if ((a.flags & 0x4000) != 0) {
                if (bodyLayerA[i].animId != jumpFrames) {
                    queueSound(bodyLayerA[i], 1, jumpFrames, 0, (byte) 1, 128, a.tier >> 2);
                }
                needsRender = true;
            } else if ((a.flags & 0x20) != 0) {
                if ((a.flags & 0x02) != 0 && (a.flags & 0x04) == 0 && bodyLayerA[i].animId != leftFrames) {
                    // While one steering bit is held, hold drains here by 64 before the turn
                    // animation starts; with neither or both bits set, it drains by 32.
                    a.hold -= 64;
                    if (a.hold <= 0) {
                        queueSound(bodyLayerA[i], 1, leftFrames, 0, (byte) 1, 350, a.tier);
                        a.hold = 0;
                    }
                } else if ((a.flags & 0x04) != 0 && (a.flags & 0x02) == 0 && bodyLayerA[i].animId != rightFrames) {
                    a.hold -= 64;
                    if (a.hold <= 0) {
                        queueSound(bodyLayerA[i], 1, rightFrames, 0, (byte) 1, 350, a.tier);
                        a.hold = 0;
                    }
                } else if (((a.flags & 0x02) == 0 || (a.flags & 0x04) != 0)
                        && ((a.flags & 0x04) == 0 || (a.flags & 0x02) != 0)) {
                    a.hold -= 32;
                    if (a.hold < 0) {
                        a.hold = 0;
                        if (bodyLayerA[i].animId != idleFrames3) {
                            queueSound(bodyLayerA[i], 1, idleFrames3, 0, (byte) 1, 350, a.tier);
                        }
                    }
                }
                // Shade from speed: 3400 gives 384, clamped to 256; 1700 gives 160. It then fades
                // to 0 as hold nears 350, and fades in over the first 350 ticks of timer.
                int bm = 1700 * (a.speed * a.speed / 3400) / 3400;
                int sm = 1700 * a.speed / 1700;
                int level = (256 * (bm + sm)) / 3400;
                a.shade = level < 0 ? 0 : (level > 256 ? 256 : level);
                a.shade = clampedLerp(a.shade, 0, a.hold, 350);
                a.shade = clampedLerp(0, a.shade, a.timer, 350);
                needsRender = true;
                wasAirborne = true;
                updateBodyLength(i);
            } else if ((a.flags & 0x80) != 0) {
                // Finish animation by timer: idle below 128, cruise until 1356, then the result
                // animation. From 4556 the finish animation plays and 0x1000 and 0x2000 are
                // cleared.
                if (a.timer < 128) {
                    if (bodyLayerA[i].animId != idleFrames3) {
                        queueSound(bodyLayerA[i], 1, idleFrames3, 1000, (byte) 1, 128, a.tier);
                    }
                } else if (a.timer >= 128 && a.timer < 1356) {
                    if (bodyLayerA[i].animId != cruiseFrames) {
                        playSound(bodyLayerA[i], 1, cruiseFrames, 1100, (byte) 1, 256);
                    }
                } else if (a.timer > 1356) {
                    if ((a.flags & 0x1000) != 0 && bodyLayerA[i].animId != crashFrames && a.timer < 4556) {
                        playSound(bodyLayerA[i], 7, crashFrames, 3200, (byte) 1, 256);
                    } else if ((a.flags & 0x2000) != 0 && bodyLayerA[i].animId != spinFrames) {
                        playSound(bodyLayerA[i], 7, spinFrames, 1800, (byte) 1, 256);
                    } else if ((a.flags & 0x1000) == 0 && (a.flags & 0x2000) == 0
                            && bodyLayerA[i].animId != cruiseFrames && a.timer < 4556) {
                        queueSound(bodyLayerA[i], 7, cruiseFrames, 0, (byte) 1, 256, (cruiseFrames.length - 2) << 16);
                    } else if ((a.flags & 0x2000) == 0 && a.timer >= 4556 && bodyLayerA[i].animId != finishFrames) {
                        queueSound(bodyLayerA[i], 7, finishFrames, 1300, (byte) 0, 256, 0);
                        a.flags &= ~0x1000;
                        a.flags &= ~0x2000;
                    }
                }
                needsRender = true;
            }

            if (needsRender) {
                advanceVoice(bodyLayerA[i]);
                if (wasAirborne) advanceVoice(shadowSprites[i]);
            }
        }

        // hold rises 32 per call while exactly one of 0x02 and 0x04 is set, capped at 350; timer
        // always advances 32.
        if ((actor.flags & 0x02) != 0 && (actor.flags & 0x04) == 0
                || (actor.flags & 0x04) != 0 && (actor.flags & 0x02) == 0) {
            actor.hold += 32;
        }
        if (actor.hold > 350) actor.hold = 350;
        actor.timer += 32;
    }
}
