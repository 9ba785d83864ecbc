import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// The game's main canvas.
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int pngOffset;
    private static int pngLength;
    private static byte[] pngEndTag = "IEND".getBytes();
    private static byte[] ioBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[4905];
    private static int imageLength;
    private static int chunkLength;
    private static boolean blinkOn;
    private static byte[] paletteChunk;
    private static byte[] alphaChunk;
    private static boolean optionEnabled;
    private static boolean extraOptionEnabled;
    private static int[] slotValues = new int[20];
    private static Graphics gameGraphics;
    public static boolean isRunning;
    private static Host host;
    public static Thread gameThread;
    private static int state;
    private static int previousState;
    private static int selection;
    private static int selectionCount;
    private static int listOffset;
    private static int listLength;
    private static byte[] levelData;
    private static short[][] tileGrid;
    private static int swapTemp;
    private static int dirX;
    private static int dirY;
    private static int viewAngle;
    private static int screenX;
    private static int screenY;
    private static int viewX;
    private static int viewY;
    private static int viewZ;
    private static int elapsedTicks;
    private static int playerIndex2;
    private static int gameMode;
    private static String[] textLines;
    private static boolean ballActive;
    private static short[] auxTable;
    private static short[] frameTable;
    private static int[] blendBuffer;
    private static int commandCount2;
    private static int[] commandQueue;
    private static Sprite[] sprites;
    private static BodyOverlay[] cars;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int cameraAngle;
    private static int frameCount;
    private static int stage;
    private static int stageTimer;
    private static int focusIndex;
    private static int crashCount;
    private static int[] leftEdgeX;
    private static int[] leftEdgeY;
    private static int[] breakpoints;
    private static int segmentTotal;
    private static int cameraPosX;
    private static int cameraPosZ;
    private static Actor[] bodyStates;
    private static Effect[] effects;
    private static Sprite[] bodyLayerA;
    private static Sprite[] shadowSprites;
    private static int projectedX;
    private static int projectedY;
    private static int[] corners;
    private static Actor[] actorArray;
    private static int playerCount;

    /**
     * Advances one body by a tick: steering, speed and boost, movement, then segment tracking and
     * off-track recovery. skipSteer leaves steer untouched. skipTrack stops after movement and
     * clears 0x10 and 0x400.
     */
    private static void updateBody(int bodyIndex, boolean skipSteer, boolean skipTrack) {
        Actor body = bodyStates[bodyIndex];
        body.updateCount++;

        if (!skipSteer) {
            int steerRate;
            // Indices at or above playerCount take their steer rate from cars, so cars needs an
            // entry for each such body.
            if (bodyIndex >= playerCount) {
                steerRate = cars[bodyIndex - playerCount].baseSpeed;
            } else {
                steerRate = 1100;
            }
            if ((body.flags & 0x400) != 0) {
                steerRate = 1000;
            }
            if ((body.flags & 0x02) != 0 && (body.flags & 0x04) == 0) {
                body.steer += steerRate;
            }
            if ((body.flags & 0x04) != 0 && (body.flags & 0x02) == 0) {
                body.steer -= steerRate;
            }
            // Steer stays within [-32768, 32768], so steer >> 8 used below is at most 128 in size.
            body.steer = body.steer < -32768 ? -32768 : (body.steer > 32768 ? 32768 : body.steer);
            // With 0x80 set, both turn flags are dropped and steer decays by 1/22 per tick, e.g.
            // 22000 becomes 21000.
            if ((body.flags & 0x80) != 0) {
                body.flags = (body.flags & ~0x02);
                body.flags = (body.flags & ~0x04);
                body.steer = (body.steer * 21) / 22;
            }
        }

        if ((bodyStates[bodyIndex].flags & 0x08) == 0) {
            body = bodyStates[bodyIndex];
            if ((body.flags & 0x100) != 0) {
                if (body.age <= 300) {
                    body.boost += 80;
                } else {
                    body.boost -= 80;
                    if (body.boost < 0) {
                        body.boost = 0;
                    }
                }
            }
            // The same 81920 offset is added in updateBodyLength and drawBodies and removed in
            // sampleSlope; change them together.
            int angle = body.steer + 81920;
            int cosT = sampleSine(angle) >> 6;
            int sinT = sampleCosine(angle) >> 6;
            // The last two arguments form a ratio that shrinks as speed grows: 170/171 at speed 0
            // and 170/1171 at speed 1000.
            body.cosDir = interpolate(body.cosDir, cosT, 170, 170 + body.speed + 1);
            body.sinDir = interpolate(body.sinDir, sinT, 170, 170 + body.speed + 1);
            int steerMag = blendPair(body.cosDir, body.sinDir, cosT, sinT);
            // Boost from 0x4000 rises by 240 per tick for 300 ticks after startTime, then falls by
            // 240 per tick down to 0.
            if ((body.flags & 0x4000) != 0 && (body.flags & 0x80) == 0) {
                if (elapsedTicks - body.startTime < 300) {
                    body.boost += 240;
                } else {
                    body.boost -= 240;
                    if (body.boost < 0) {
                        body.boost = 0;
                    }
                }
            } else if ((body.flags & 0x80) != 0) {
                // Speed decays only when positive, or when below 2000 after age passes 1000. The
                // local player's speed decays more slowly (34/35 against 31/32).
                if (body.speed > 0 || (body.age > 1000 && body.speed < 2000)) {
                    if (bodyIndex != playerIndex2) {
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
            } else if ((body.flags & 0x10) != 0 && (body.flags & 0x4000) == 0) {
                body.speed -= 70;
                // Off track, speed drops 70 per tick but never below 880; a speed already under
                // 880 is raised to 880.
                if (body.speed < 880) {
                    body.speed = 880;
                }
            } else {
                body.speed += steerMag >> 2;
                int maxSpeed = weightedSquare(40, steerMag, 8) * 3400 >> 8;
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
        if (body.vy != 0) {
            body.vy -= 103;
        }
        body.velX = ((body.speed + body.boost) * body.cosDir) >> 8;
        body.velZ = ((body.speed + body.boost) * body.sinDir) >> 8;
        body.posX += body.velX;
        body.posY += body.vy;
        body.posZ += body.velZ;

        body.height = computeDepthY(body.posX, body.posY, body.posZ);

        if (skipTrack) {
            if ((bodyStates[bodyIndex].flags & 0x10) != 0) {
                bodyStates[bodyIndex].flags = bodyStates[bodyIndex].flags & ~0x10;
            }
            if ((bodyStates[bodyIndex].flags & 0x400) != 0) {
                bodyStates[bodyIndex].flags = bodyStates[bodyIndex].flags & ~0x400;
            }
            return;
        }

        if ((bodyStates[bodyIndex].flags & 0x80) != 0) {
            return;
        }

        int posX = body.posX;
        int posZ = body.posZ;
        Effect effect = effects[bodyIndex];

        int px = posX >> 8;
        int pz = posZ >> 8;
        int ax = effect.coords[9] >> 8;
        int az = effect.coords[11] >> 8;
        int bx = effect.coords[6] >> 8;
        int bz = effect.coords[8] >> 8;
        // cx, cz is twice the midpoint of quad corners 2 and 3, and (dirX, dirY) is perpendicular
        // to the edge between them.
        int cx = ax + bx;
        int cz = az + bz;
        px -= cx >> 1;
        pz -= cz >> 1;
        dirX = az - bz;
        dirY = -(ax - bx);
        int newSegment = effect.segmentIndex;
        int sign = blendPair(dirX, dirY, px, pz);
        // A negative side means the body has crossed that edge, so segmentIndex advances by at
        // most one per tick.
        if (sign < 0) {
            newSegment++;
        }
        // Passing the second-last segment ends the run. Flags are replaced by 0x80 alone, age
        // restarts and segmentIndex is held at segmentTotal - 2.
        if (newSegment > segmentTotal - 2 && (body.flags & 0x80) == 0) {
            body.flags = 0;
            body.age = 0;
            crashCount++;
            body.flags = (body.flags | 0x80);
            newSegment = segmentTotal - 2;
        }
        // The quad is copied again only when the segment really changes, and never once 0x80 is
        // set.
        if (newSegment != effects[bodyIndex].segmentIndex && (body.flags & 0x80) == 0) {
            effects[bodyIndex].segmentIndex = newSegment;
            copyQuadPoints(effects[bodyIndex], leftEdgeX, leftEdgeY);
        }
        // Being above the surface with no vertical speed starts a fall (vy -1 when off track) or a
        // hop (vy 1100). 0x08 marks the body as airborne.
        if (body.posY > effects[bodyIndex].coords[7] && body.vy == 0 && (body.flags & 8) == 0) {
            body.flags = (body.flags | 8);
            if ((body.flags & 0x10) != 0) {
                body.vy = -1;
            } else {
                body.vy = 1100;
            }
            if (bodyIndex == playerIndex2) {
            }
        } else if (body.posY <= effects[bodyIndex].coords[7]) {
            // Landing sets 0x800 and clears 0x08; the body is then put exactly on the surface
            // height.
            if ((body.flags & 8) != 0) {
                body.flags = (body.flags | 0x800);
                body.flags = (body.flags & ~0x08);
            }
            body.posY = effects[bodyIndex].coords[7];
            body.vy = 0;
        }
        if ((body.flags & 8) == 0 && (body.flags & 0x80) == 0) {
            boolean inTrack = insidePolygon(effects[bodyIndex].coords, 4, posX, posZ);
            if (!inTrack) {
                // A body must be outside the quad on three ground ticks in a row before 0x10 is
                // set. One tick inside resets the count.
                if (effects[bodyIndex].stuckCount < 2) {
                    effects[bodyIndex].stuckCount++;
                } else {
                    body.flags = (body.flags | 0x10);
                }
            } else {
                effects[bodyIndex].stuckCount = 0;
                body.flags = (body.flags & ~0x10);
            }
        }
        // Recovery below runs only while off track after that count has been reached.
        if ((body.flags & 0x10) == 0 || effects[bodyIndex].stuckCount < 2) {
            return;
        }

        px = body.posX >> 8;
        pz = body.posZ >> 8;
        int bestDist = 0;
        int bestIndex = 0;
        for (int i = 0; i < 4; i++) {
            cx = effect.coords[i * 3] >> 8;
            cz = effect.coords[i * 3 + 2] >> 8;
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
            body.flags = (body.flags & ~0x400);
            return;
        }
        int absVx = body.velX < 0 ? -body.velX : body.velX;
        int absVz = body.velZ < 0 ? -body.velZ : body.velZ;
        // 0x400 is set when the product of the absolute velocities, shifted down by 16, exceeds
        // stuckCount. Without 0x400, speed loses a quarter this tick.
        if (effects[bodyIndex].stuckCount < (absVx * absVz) >> 16) {
            body.flags = (body.flags | 0x400);
        }
        if ((body.flags & 0x400) == 0) {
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
        computeDirection(effect.coords[aj * 3], effect.coords[aj * 3 + 2], effect.coords[ai * 3], effect.coords[ai * 3 + 2], 8);
        int dx = dirX;
        int dz = dirY;
        sampleTrack(effect.segmentIndex);
        // Each term is halved before adding, so the sum cannot overflow. The result is a quarter
        // of the combined direction.
        int nx = (dx >> 1) + (projectedX >> 1) >> 1;
        int nz = (dz >> 1) + (projectedY >> 1) >> 1;
        body.steer = sampleSlope(nx, nz);
        // After realignment steer is held to ±25600, tighter than the ±32768 used while steering.
        body.steer = body.steer < -25600 ? -25600 : (body.steer > 25600 ? 25600 : body.steer);
    }

    /**
     * Turns a direction into a steer value by removing the 81920 offset and a further 32768.
     * Results below -65536 are wrapped up by 131072.
     */
    private static int sampleSlope(int dx, int dz) {
        int i;
        i = (atan2Fixed(dz, dx) >> 8) - 81920 - 32768;
        if (i < -65536) {
            i += 131072;
        }
        return i;
    }

    /**
     * lane holds the steer last used, so the frame position is recomputed only when steer changes.
     * A change in flags or age alone does not update it.
     */
    private static void updateBodyLength(int bodyIndex) {
        if (bodyStates[bodyIndex].lane == bodyStates[bodyIndex].steer) {
            return;
        }
        bodyStates[bodyIndex].lane = bodyStates[bodyIndex].steer;
        int angle = bodyStates[bodyIndex].steer + 81920;
        if ((bodyStates[bodyIndex].flags & 0x20) != 0 && bodyStates[bodyIndex].age > 800) {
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
        int j = (frameTable.length - 1 << 14);
        // The product is taken as a long because j is the table length minus one times 2^14. The
        // result is a 16.16 frame position: steer 0 gives about (length - 1) / 2, and steer -32768
        // gives the last frame.
        bodyStates[bodyIndex].bodyLength = (int) ((long) j * i >> 14) << 2;
        // Both sprite layers get the same position so drawBodies blends matching frames.
        bodyLayerA[bodyIndex].position = bodyStates[bodyIndex].bodyLength;
        shadowSprites[bodyIndex].position = bodyStates[bodyIndex].bodyLength;
    }

    /**
     * Maps an action to flags: 1 sets 0x02, 2 sets 0x04, 3 clears both, and 4 sets 0x20 and turns
     * a pending 0x40 into 0x100.
     */
    private static void applyInput(int bodyIndex, int action, boolean pressed) {
        boolean nearPlayer = isNearPlayer(bodyIndex);
        boolean boosted = false;
        boolean startBoost;
        boolean isLocalPlayer = bodyIndex == playerIndex2 && !ballActive;
        // The local player ignores turn input while 0x40, 0x100 or 0x4000 is set.
        if (isLocalPlayer && ((bodyStates[bodyIndex].flags & 0x40) != 0 || (bodyStates[bodyIndex].flags & 0x100) != 0)) {
            boosted = true;
        }
        if (isLocalPlayer && (bodyStates[bodyIndex].flags & 0x4000) != 0) {
            boosted = true;
        }

        if (action == 1) {
            if (!boosted) {
                bodyStates[bodyIndex].flags = bodyStates[bodyIndex].flags | 2;
                // timer restarts only when this direction is the only one held.
                if ((bodyStates[bodyIndex].flags & 2) != 0
                        && (bodyStates[bodyIndex].flags & 4) == 0) {
                    bodyStates[bodyIndex].timer = 0;
                }
            }
            // Bodies other than players, and every body in gameMode 2, never hold both directions
            // at once.
            if (bodyIndex >= playerCount || gameMode == 2) {
                bodyStates[bodyIndex].flags = (bodyStates[bodyIndex].flags & ~4);
            }
        } else if (action == 2) {
            if (!boosted) {
                bodyStates[bodyIndex].flags = bodyStates[bodyIndex].flags | 4;
                if ((bodyStates[bodyIndex].flags & 4) != 0
                        && (bodyStates[bodyIndex].flags & 2) == 0) {
                    bodyStates[bodyIndex].timer = 0;
                }
            }
            if (bodyIndex >= playerCount || gameMode == 2) {
                bodyStates[bodyIndex].flags = (bodyStates[bodyIndex].flags & ~2);
            }
        } else if (action == 4) {
            bodyStates[bodyIndex].flags = bodyStates[bodyIndex].flags | 0x20;
            if ((bodyStates[bodyIndex].flags & 0x40) != 0) {
                bodyStates[bodyIndex].flags = (bodyStates[bodyIndex].flags & ~0x40);
                bodyStates[bodyIndex].flags = bodyStates[bodyIndex].flags | 0x100;
                // Resetting age makes the 0x100 boost in updateBody rise for the next 300 ticks.
                bodyStates[bodyIndex].age = 0;

                if (isLocalPlayer) {
                    resetKeys();
                }
            }
        } else if (action == 3) {
            bodyStates[bodyIndex].flags = (bodyStates[bodyIndex].flags & ~4);
            bodyStates[bodyIndex].flags = (bodyStates[bodyIndex].flags & ~2);
        }
        startBoost = nearPlayer && action == 4;
        // A boost starts only when 0x4000 is not already set. The local player cannot start one
        // while off track.
        if (startBoost && (bodyStates[bodyIndex].flags & 0x4000) == 0
                && ((bodyStates[bodyIndex].flags & 0x10) == 0 || !isLocalPlayer)) {
            bodyStates[bodyIndex].flags = bodyStates[bodyIndex].flags | 0x4000;
            bodyStates[bodyIndex].startTime = elapsedTicks;
            bodyStates[bodyIndex].boost = 0;
        }
    }

    /**
     * Sorts the queue, then runs each command. The high 16 bits choose the kind, and for kind 2
     * the low 16 bits hold the body index.
     */
    private static void drawBodies() {
        heapSort();
        for (int commandIndex = 0; commandIndex < commandCount2; commandIndex++) {
            switch (commandQueue[commandIndex] >> 16) {
                case 3: {
                    int i1 = laneStartX(false);
                    int i2 = laneStartX(true);
                    int j1 = laneEndX(false);
                    int j2 = laneEndX(true);
                    int k = i1 + i2 >> 1;
                    int w = laneWidth(true);
                    int l = j1 + j2 >> 1;
                    isOnScreen(k, w, l);
                    drawScaled(16385, 0, screenX, screenY, 1024, 0);
                    break;
                }
                case 2: {
                    int bodyIndex = commandQueue[commandIndex] & 0xFFFF;
                    Actor body = bodyStates[bodyIndex];
                    int ax = body.posX;
                    int ay = body.posY;
                    int az = body.posZ;
                    // Off track, the body is drawn 400 higher and 400 lower on alternate frames.
                    if ((body.flags & 0x10) != 0) {
                        if (frameCount % 2 == 0) {
                            ay += 400;
                        } else {
                            ay -= 400;
                        }
                    }
                    isOnScreen(ax, ay, az);
                    int steer = body.steer;
                    // After finishing, the steer used for drawing sweeps from 0 to 32768 over 800
                    // ticks, starting at age 128. The stored steer is not changed.
                    if ((body.flags & 0x80) != 0 && body.age >= 128) {
                        int factor = body.age - 128;
                        steer = clampedLerp(0, 32768, factor, 800);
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
                        gameGraphics.setColor(0xFF9E00);
                        fillTriangle(
                                computeDepthX(corners[0 + q], corners[1 + q]),
                                computeDepthY(corners[0 + q], yOffset, corners[1 + q]),
                                computeDepthX(corners[2 + q], corners[3 + q]),
                                computeDepthY(corners[2 + q], yOffset, corners[3 + q]),
                                computeDepthX(corners[4 + q], corners[5 + q]),
                                computeDepthY(corners[4 + q], yOffset, corners[5 + q]));
                    }
                    if (
                            (body.flags & 0x20) != 0
                                    && (body.flags & 0x4000) == 0
                                    && (gameMode == 11 || ballActive || gameMode == 2)
                    ) {
                        Sprite sprA = bodyLayerA[bodyIndex];
                        Sprite sprB = shadowSprites[bodyIndex];
                        int dy = body.trackBlend;
                        int cx = screenX;
                        int cy = screenY;
                        int frac = (sprA.position & 0xFFFF) >> 8;
                        short frameA0 = sprA.frameMap[currentFrameSlot(sprA)];
                        short frameA1 = sprA.frameMap[frameSlot(sprA, (sprA.position >> 16) + 1)];
                        short frameB0 = sprB.frameMap[currentFrameSlot(sprB)];
                        short frameB1 = sprB.frameMap[frameSlot(sprB, (sprB.position >> 16) + 1)];
                        // Four frames, each paired with its weight; the heaviest pair is moved to the front.
                        blendBuffer[0] = frameA0;
                        // The weights are bilinear in frac and trackBlend; when both lie in 0..256
                        // they add up to 65536.
                        blendBuffer[1] = (256 - frac) * (256 - dy);
                        blendBuffer[2] = frameA1;
                        blendBuffer[3] = frac * (256 - dy);
                        blendBuffer[4] = frameB0;
                        blendBuffer[5] = (256 - frac) * dy;
                        blendBuffer[6] = frameB1;
                        blendBuffer[7] = frac * dy;
                        // Only the first pair ends up the heaviest; the other three stay unsorted.
                        for (int n = 1; n < 4; n++) {
                            if (blendBuffer[1] < blendBuffer[(n << 1) + 1]) {
                                swapTemp = blendBuffer[0];
                                blendBuffer[0] = blendBuffer[n << 1];
                                blendBuffer[n << 1] = swapTemp;
                                swapTemp = blendBuffer[1];
                                blendBuffer[1] = blendBuffer[(n << 1) + 1];
                                blendBuffer[(n << 1) + 1] = swapTemp;
                            }
                        }
                        drawSprite(sprA.sheet, blendBuffer, 4, cx, cy, 1024, 0);
                    } else {
                        mixVoice(bodyLayerA[bodyIndex], screenX, screenY);
                    }
                    break;
                }
                default: {
                    fireEvent(commandIndex);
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
        viewAngle = cameraAngle;
        viewX = cameraX;
        viewY = cameraY;
        viewZ = cameraZ;
        gameGraphics.setColor(0xF3F6FA);
        gameGraphics.fillRect(0, 0, 128, 149);

        isOnScreen(cameraPosX, 0, cameraPosZ);
        drawScaled(16384, 0, screenX, screenY, 1024, 0);

        // Only segments from 9 behind to 13 ahead of the player are drawn, clamped to the track.
        int minSeg = effects[playerIndex2].segmentIndex - 9;
        if (minSeg < 0) {
            minSeg = 0;
        }
        int maxSeg = effects[playerIndex2].segmentIndex + 13;
        if (maxSeg > segmentTotal) {
            maxSeg = segmentTotal;
        }
        if (gameMode == 1) {
            minSeg = focusIndex - 9 - 3;
            if (minSeg < 0) {
                minSeg = 0;
            }
            maxSeg = focusIndex + 13 + 5 > segmentTotal ? segmentTotal : focusIndex + 9 + 5;
        }

        int[] leftPoints = leftEdgeX;
        int[] rightPoints = leftEdgeY;
        int maxSegL = maxSeg;
        int minSegL = minSeg;
        // Each step joins point i to point i + 1, so the loop stops at maxSeg - 1. Each point
        // takes three ints.
        for (int i = minSegL; i < maxSegL - 1; i++) {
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
            drawSegment(ax0, ay0, bx0, by0, false);
            drawSegment(ax1, ay1, screenX, screenY, true);
            // A cross line is drawn at every fourth segment.
            if (i % 4 == 0) {
                gameGraphics.setColor(0xCCCEFA);
                gameGraphics.drawLine(ax0, ay0, ax1, ay1);
            }
        }

        leftPoints = leftEdgeX;
        rightPoints = leftEdgeY;
        int[] marks = breakpoints;
        maxSegL = maxSeg;
        minSegL = minSeg;
        for (int i = 0; i < marks.length; i++) {
            int gi = marks[i];
            if (gi >= minSegL && gi <= maxSegL) {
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
                int x0 = ax;
                int y0 = ay;
                int x1 = bx;
                int y1 = by;
                gameGraphics.setColor(0xC1D7ED);
                // Two triangles fill a band 19 pixels tall below the line between the two edge
                // points.
                fillTriangle(x0, y0, x1, y1, x1, y1 + 19);
                fillTriangle(x0, y0, x1, y1 + 19, x0, y0 + 19);
            }
        }

        // Start posts appear only near the beginning: six posts spaced 1/7 to 6/7 across point 1
        // of the two edges, offset ±2624 in x and z on each side.
        if (effects[playerIndex2].segmentIndex < 22) {
            gameGraphics.setColor(0x969696);
            for (int i = 0; i < 6; i++) {
                int p = interpolate(leftEdgeX[3], leftEdgeY[3], i + 1, 7);
                int q = interpolate(leftEdgeX[5], leftEdgeY[5], i + 1, 7);
                isOnScreen(p + 2624, leftEdgeY[4], q - 2624);
                int zx = screenX;
                int zy = screenY;
                drawBlendedStrip(zx - 1, zy - 28, 2, 28, 0x222222, 0xDDDDDD);
                isOnScreen(p - 2624, leftEdgeY[4], q + 2624);
                zx = screenX;
                zy = screenY;
                drawBlendedStrip(zx - 1, zy - 28, 2, 28, 0x222222, 0xDDDDDD);
            }
        }

        resetHeaps();
        int maxSegCap = maxSeg;
        // The kind-3 command is queued only when the visible range reaches the last two segments.
        if (maxSegCap > segmentTotal - 2) {
            commandQueue[commandCount2] = 3 << 16;
            commandCount2++;
        }
        // Only the local player's body is queued here.
        commandQueue[commandCount2] = (2 << 16) | playerIndex2;
        commandCount2++;
        drawBodies();
        gameGraphics.setColor(0x1FDF1F);
        if (
                (stage == 4
                        || (isNearPlayer(playerIndex2) && (gameMode == 11 || gameMode == 2)))
                && blinkOn
        ) {
            boolean markerActive;
            if (isNearPlayer(playerIndex2) && (bodyStates[playerIndex2].flags & 0x10) == 0) {
                markerActive = bodyStates[playerIndex2].startTime > 0
                        || (bodyStates[playerIndex2].flags & 0x80) != 0;
            } else {
                markerActive = (bodyStates[playerIndex2].flags & 0x40) == 0;
            }
            if (gameMode != 2) {
                drawTouchMarker(64, 74, markerActive);
            }
        }
        if (gameMode == 11) {
            gameGraphics.setColor(0xFAFFFA);
            if (stage < 4 || (stage == 4 && stageTimer < 1250)) {
                if ((bodyStates[playerIndex2].flags & 4) == 0) {
                    updatePendingIndex(stage - 2, 1250);
                }
            }
        }
    }
}
