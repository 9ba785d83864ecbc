import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int pngDataOffset;
    private static int pngDataLength;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[4905];
    private static int loadStep;
    private static int loadTarget;
    private static int pendingKey;
    private static int frameCounter;
    private static int tickTime;
    private static int lastTick;
    private static int tickDelta;
    private static boolean showDivePrompt;
    private static int menuIndex;
    private static Graphics graphics;
    private static boolean running;
    private static DataInputStream dataInput;
    private static boolean dataReady;
    private static GameApp app;
    private static int menuCount;
    private static Object lock = new Object();
    private static boolean repaintPending;
    private static int soundId;
    private static String statusText;
    private static byte[] resourceData;
    private static int waitTicks;
    private static short[] shapeData = new short[1500];
    private static short[] shapeIndex = new short[250];
    private static int viewWidth;
    private static int viewHeight;
    private static String recordName;
    private static byte[] recordData;
    private static short[][] shapeTables;
    private static int[] settings = new int[4];
    private static Random random;
    // Pairs of (screen row, colour) used to paint the background gradient
    private static int[] gradientStops;
    private static int gradientStopCount;
    private static int lineNormalX;
    private static int lineNormalY;
    private static int[] runnerKeys;
    private static int highlightRow;
    private static int screenX;
    private static int screenY;
    private static int projectedY;
    private static int cameraX;
    private static int elapsedMs;
    private static int playerIndex;
    private static int gameMode;
    private static int[] finishTimes;
    private static boolean spectatorMode;
    private static short[] runAnim;
    private static short[] startAnim;
    private static short[] standAnim;
    private static short[] runAltAnim;
    private static short[] winAnim;
    private static short[] lastPlaceAnim;
    private static short[] slowDownAnim;
    private static short[] diveAnim;
    private static short[] resultAnim;
    private static byte drawingRunner;
    private static int drawListCount;
    private static int[] drawList;
    private static byte perfectStreak;
    private static int timeReference;
    private static int raceStartMs;
    private static int speedDivisor;
    private static int markerDepth;
    private static int racePhase;
    private static boolean stepToggle;
    private static int finishZoneEnteredMs;
    private static boolean playerStarted;
    private static int[] resultTimes;
    private static int cameraHeight;
    private static int cameraDepth;
    private static int cameraScale;
    private static int cameraLead;
    private static Runner[] runners;
    private static Stride[] strides;
    private static Animation[] runnerAnims;
    private static AiProfile[] aiProfiles;
    private static int lineCapacity;
    private static int lineCount;
    private static int[] lines;
    private static int[] stageValues;
    private static int[] bonusStageValues;
    private static int stage;
    private static Runner[] rivalRunners;
    private static RunnerRecord[] rivalRecords;
    private static Animation[] rivalAnims;
    private static Runner[] replayRunners;
    private static Athlete[] athletes;
    private static int humanCount;
    private static int aiCount;
    private static int runnerCount;

    /**
     * Applies one update of stride input for a runner: charging and releasing each leg, the
     * finish-zone dive, and power decay. It does nothing before phase 3.
     */
    private static void updateStride(int runner) {
        if (racePhase < 3) {
            return;
        }
        boolean isAi = runner >= humanCount;
        // The finish zone is the 11008 units before the finish line at 163840.
        boolean inFinishZone = runners[runner].x > 152832 && runners[runner].x < 163840;
        Stride stride = strides[runner];
        if (runners[runner].state >= 0 && runners[runner].state < 5) {
            if (inFinishZone) {
                // Any of these keys in the finish zone starts a dive
                if ((runnerKeys[runner] & 0x100) != 0 || (runnerKeys[runner] & 8) != 0 || (runnerKeys[runner] & 0x80) != 0) {
                    stride.diveStart = elapsedMs;
                    stride.diveBoost = 0;
                }
            } else {
                if ((runnerKeys[runner] & 2) != 0) {
                    if (!stride.leftCharging && stride.leftReady && !stride.leftReleased) {
                        stride.leftCharging = true;
                        stride.leftReleased = false;
                        stride.leftRate = chargeRate(stride);
                        stride.leftCharge = 0;
                        stride.leftChargeFixed = 0;
                        if (runner == playerIndex && gameMode != 2 && !spectatorMode && gameMode == 11) {}
                    }
                } else if (stride.leftCharging) {
                    stride.leftCharging = false;
                    stride.leftReleased = true;
                    stride.leftReleaseTime = tickTime;
                    // Charge runs from 0 to 1023. 130816 / 140 is 934.4, so a release counts as
                    // perfect from a charge of 935 upward. Only the player's releases move
                    // perfectStreak.
                    if (stride.leftCharge * 140 >= 130816 && runner == playerIndex) {
                        stride.leftPerfect = true;
                        perfectStreak++;
                    } else if (runner == playerIndex) {
                        perfectStreak = 0;
                    }
                }
                if ((runnerKeys[runner] & 0x20) != 0) {
                    if (!stride.rightCharging && stride.rightReady && !stride.rightReleased) {
                        stride.rightCharging = true;
                        stride.rightReleased = false;
                        stride.rightRate = chargeRate(stride);
                        stride.rightCharge = 0;
                        stride.rightChargeFixed = 0;
                        if (runner == playerIndex && gameMode != 2 && !spectatorMode && gameMode == 11) {}
                    }
                } else if (stride.rightCharging) {
                    stride.rightCharging = false;
                    stride.rightReleased = true;
                    stride.rightReleaseTime = tickTime;
                    if (stride.rightCharge * 140 >= 130816 && runner == playerIndex) {
                        stride.rightPerfect = true;
                        perfectStreak++;
                    } else if (runner == playerIndex) {
                        perfectStreak = 0;
                    }
                }
            }
        }
        // For the first 400 ms after a dive starts, the boost grows by 240 per update. After that
        // it falls by 480 per update until it reaches zero, while power is held at 800 or more. A
        // dive starting at elapsedMs 0 is never seen, because 0 means no dive.
        if (stride.diveStart > 0) {
            int sinceDive;
            if ((sinceDive = elapsedMs - stride.diveStart) < 400) {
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
                // scaleValue returns for the released charge, unless that product overflows an
                // int. The clamp further down caps the result at 6000.
                stride.power += 1024 * scaleValue(550, stride.leftCharge, 10) >> 10;
                stride.leftShown = stride.leftCharge;
                stride.leftCharge = 0;
                stride.leftIdle = 0;
                if (stride.leftShown < 512 && runner == playerIndex && gameMode == 11) {}
            } else if (stride.rightReady) {
                stride.leftOvercharged = false;
                stride.leftReady = true;
                stride.leftPerfect = false;
                stride.rightReady = false;
                stride.leftReleased = false;
                stride.rightReleased = false;
                stride.power += 1024 * scaleValue(550, stride.rightCharge, 10) >> 10;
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
            runners[runner].stateTime = 0;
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
        Runner state = runners[runner];
        Stride stride = strides[runner];
        if (racePhase == 3) {
            state.frameCount++;
        }
        switch (state.state) {
            case 0:
                if (racePhase == 3) {
                    updateStride(runner);
                }
                // The runner stays at the start until the right leg has built up charge, or until
                // more than 10000 ms of phase 3 have passed.
                if (stride.rightCharge <= 0 && (racePhase != 3 || elapsedMs - raceStartMs <= 10000)) {
                    break;
                }
                if (runner == playerIndex) {
                    playerStarted = true;
                }
                state.speed = 288;
                state.state = 1;
                state.stateTime = 0;
                if (gameMode > 1) {
                    setAnimation(runnerAnims[runner], 0, startAnim, 1150, (byte) 0, 32);
                }
                break;
            case 1:
                state.speed += 18;
                if (state.stateTime >= 1100) {
                    state.state = 2;
                    state.stateTime = 0;
                    setAnimationFrom(runnerAnims[runner], 0, runAnim, 750, (byte) 0, 128, 65536);
                }
                break;
            case 2:
            case 10:
                // Any stride key restarts stateTime, so checkIdleStop only fires after more than
                // 2000 ms without one.
                if ((runnerKeys[runner] & 0x20) != 0 || (runnerKeys[runner] & 2) != 0) {
                    state.stateTime = 0;
                }
                // The run and alternate-run clips swap on 20480-wide stretches. The alternate clip
                // is used for x between 10240 and 30720, and every 40960 after that. For example,
                // x 15000 gives 25240 mod 40960, which is above 20480. These are the same
                // stretches where marker dots are drawn.
                if (!checkIdleStop(runner) && state.x + 10240 > 20480 && (state.x + 10240) % 40960 > 20480) {
                    state.state = 3;
                    state.stateTime = 0;
                    setAnimationFrom(runnerAnims[runner], 0, runAltAnim, animSpeedForSpeed(state.speed), (byte) 0, 160, runnerAnims[runner].time + 65536);
                }
                break;
            case 3:
                if ((runnerKeys[runner] & 0x20) != 0 || (runnerKeys[runner] & 2) != 0) {
                    state.stateTime = 0;
                }
                if (!checkIdleStop(runner) && (state.x + 10240 <= 20480 || (state.x + 10240) % 40960 <= 20480)) {
                    state.state = 2;
                    state.stateTime = 0;
                    setAnimationFrom(runnerAnims[runner], 0, runAnim, animSpeedForSpeed(state.speed), (byte) 0, 160, runnerAnims[runner].time + 65536);
                }
                break;
            case 4:
                if (gameMode != 2 && gameMode < 12) {
                    // In state 4, stride keys restart running only in mode 11. Other modes below
                    // 12, except mode 2, leave the clip unchanged.
                    if ((runnerKeys[runner] & 0x20) == 0 && (runnerKeys[runner] & 2) == 0 || gameMode != 11) {
                        break;
                    }
                    if (state.x + 10240 > 20480 && (state.x + 10240) % 40960 > 20480) {
                        state.state = 3;
                        state.stateTime = 0;
                        setAnimation(runnerAnims[runner], 0, runAltAnim, 750, (byte) 0, 192);
                        break;
                    }
                    state.state = 2;
                    state.stateTime = 0;
                    setAnimation(runnerAnims[runner], 0, runAnim, 750, (byte) 0, 192);
                    break;
                }
                if (runnerAnims[runner].frames != standAnim) {
                    setAnimationFrom(runnerAnims[runner], 0, standAnim, 1000, (byte) 1, 320, 0);
                }
                break;
            case 5:
                // Winners slow down for 1000 ms, then play the win clip, and after 3700 ms move to
                // state 8.
                if (state.stateTime < 1000 && runnerAnims[runner].frames != slowDownAnim) {
                    setAnimationFrom(runnerAnims[runner], 0, slowDownAnim, 1000, (byte) 1, 320, 0);
                    break;
                }
                if (state.stateTime > 1000 && runnerAnims[runner].frames != winAnim) {
                    setAnimation(runnerAnims[runner], 0, winAnim, 2900, (byte) 1, 320);
                    break;
                }
                if (state.stateTime >= 3700) {
                    state.state = 8;
                    state.stateTime = 0;
                }
                break;
            case 6:
                if (state.stateTime < 1000 && runnerAnims[runner].frames != slowDownAnim) {
                    setAnimationFrom(runnerAnims[runner], 0, slowDownAnim, 1000, (byte) 1, 320, 0);
                    break;
                }
                if (state.stateTime > 1000 && runnerAnims[runner].frames != lastPlaceAnim) {
                    setAnimation(runnerAnims[runner], 0, lastPlaceAnim, 1200, (byte) 1, 320);
                }
                break;
            case 7:
                if (runnerAnims[runner].frames != resultAnim) {
                    setAnimation(runnerAnims[runner], 0, resultAnim, 1200, (byte) 0, 320);
                }
                break;
            case 8:
                if (runnerAnims[runner].frames != slowDownAnim) {
                    setAnimationFrom(runnerAnims[runner], 0, slowDownAnim, 1600, (byte) 1, 576, 0);
                }
                break;
            case 9:
                if (runnerAnims[runner].frames != diveAnim) {
                    setAnimation(runnerAnims[runner], 0, diveAnim, 1300, (byte) 1, 256);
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
        // speedDivisor must be nonzero.
        runners[runner].x += runners[runner].speed / speedDivisor;
        if (runner == playerIndex && runners[runner].state >= 1 && runners[runner].state <= 3) {
            Runner player = runners[runner];
            if (player.state == 2 || player.state == 3) {
                int frame;
                // stepToggle is true only on an update showing frame 4 or 9 after one where it was
                // false, so it flips back and forth while one of those frames stays up.
                if ((frame = currentFrame(runnerAnims[playerIndex])) != 4 && frame != 9 || stepToggle) {
                    stepToggle = false;
                } else {
                    stepToggle = true;
                }
            }
        }
        if (runners[runner].x >= 163840) {
            int frame = currentFrame(runnerAnims[runner]);
            int lastFrame = runnerAnims[runner].frames.length - 1;
            int current;
            // Crossing the line sends running, standing or fully dived runners to state 10. A
            // runner still mid-dive keeps diving until its last frame.
            if ((current = runners[runner].state) == 2 || current == 3 || current == 4 || current == 9 && frame >= lastFrame) {
                runners[runner].state = 10;
            }
            if (!spectatorMode && runner == playerIndex && gameMode == 11) {
                resultTimes[playerIndex] = interpolateFinishTime(runners[playerIndex].x, 163840, runners[playerIndex].speed, timeReference);
                showTime(playerIndex, resultTimes[playerIndex], formatTime(resultTimes[playerIndex]));
                setGameMode(12);
            }
            if (runners[runner].state == 10) {
                int fastest = 0;
                int slowest = 0;
                // A finish time of 0 means not yet finished, so it is skipped when picking the
                // fastest. fastest starts at 0 and moves off that slot while its time is 0.
                for (int other = 1; other < runnerCount; other++) {
                    if (finishTimes[fastest] == 0) {
                        fastest = other;
                    }
                    if (finishTimes[other] < finishTimes[fastest] && finishTimes[other] != 0) {
                        fastest = other;
                    }
                    if (finishTimes[other] > finishTimes[slowest]) {
                        slowest = other;
                    }
                }
                // Last place is only given when the current player is the last human.
                if (playerIndex != humanCount - 1) {
                    slowest = -1;
                }
                if (fastest == runner) {
                    runners[runner].state = 5;
                } else if (slowest == runner) {
                    runners[runner].state = 6;
                } else {
                    runners[runner].state = 8;
                }
                runners[runner].stateTime = 0;
            }
        }
        if (animate) {
            if (state.state == 2 || state.state == 3) {
                int animSpeed = animSpeedForSpeed(state.speed);
                setAnimationSpeed(runnerAnims[runner], animSpeed);
            }
            advanceAnimation(runnerAnims[runner]);
        }
        if (racePhase >= 3) {
            state.stateTime += 32;
        }
    }

    private static boolean checkIdleStop(int runner) {
        if (racePhase != 3) {
            return false;
        }
        // More than 2000 ms without a stride key leaves the runner standing. This check applies
        // only in phase 3.
        if (runners[runner].stateTime > 2000) {
            runners[runner].state = 4;
            runners[runner].stateTime = 0;
            setAnimationFrom(runnerAnims[runner], 0, standAnim, 1000, (byte) 1, 320, 0);
            return true;
        }
        return false;
    }

    private static void drawRace() {
        highlightRow = -1;
        setCamera(runners[playerIndex].x + cameraLead, cameraHeight, cameraDepth, cameraScale);
        int stopIndex = 0;
        // Each stop takes two slots. With every optional stop present, 18 entries are used, so
        // gradientStops must hold at least that many. Stops whose projected row is 0 or above the
        // screen are left out.
        gradientStops[stopIndex++] = 0;
        gradientStops[stopIndex++] = 0;
        project(cameraX, 0, -11264);
        if (projectedY > 0) {
            gradientStops[stopIndex++] = projectedY;
            gradientStops[stopIndex++] = 4084341;
        }
        project(cameraX, 0, -8192);
        if (projectedY > 0) {
            gradientStops[stopIndex++] = projectedY;
            gradientStops[stopIndex++] = 13822203;
        }
        project(cameraX, 0, -2816);
        if (projectedY > 0) {
            gradientStops[stopIndex++] = projectedY;
            gradientStops[stopIndex++] = 13822203;
        }
        project(cameraX, 0, -2304);
        if (projectedY > 0) {
            gradientStops[stopIndex++] = projectedY;
            gradientStops[stopIndex++] = 13822203;
        }
        project(cameraX, 0, -2240);
        gradientStops[stopIndex++] = projectedY;
        gradientStops[stopIndex++] = 6723021;
        project(cameraX, 0, 0);
        gradientStops[stopIndex++] = projectedY;
        gradientStops[stopIndex++] = 15792639;
        project(cameraX, 0, 44);
        gradientStops[stopIndex++] = projectedY;
        gradientStops[stopIndex++] = 6723021;
        gradientStops[stopIndex++] = 9764864;
        gradientStops[stopIndex++] = 10801378;
        gradientStopCount = stopIndex >> 1;
        drawGradient();
        project(0, 0, -9472);
        graphics.setColor(341215);
        // Bands are 64 wide and offset by screenX mod 64, so they scroll with the camera.
        for (int bandX = screenX % 64 - 64; bandX < 192; bandX += 64) {
            drawBand(bandX, screenY - 8, 64, 8, 8440302, 3444415, 2);
        }
        graphics.setColor(6723021);
        int viewStart = cameraX - 2560;
        // Lines sit every 10240 units, and viewStart is rounded down to one of them. A negative
        // value rounds toward zero and is then clamped to 0. The loop only runs for step 0 and 40,
        // drawing two lines 10240 apart: cameraX 30000 gives lines at 20480 and 30720.
        int firstLine = viewStart - viewStart % 10240;
        int fromX = firstLine < 0 ? 0 : firstLine;
        for (int step = 0; step << 8 < 12800; step += 40) {
            int lineX = fromX + (step << 8);
            project(lineX, 0, -2240);
            int farX = screenX;
            int farY = screenY;
            project(lineX, 0, 0);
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
        drawList[drawListCount] = 0x40000 | playerIndex;
        drawListCount++;
        drawList[drawListCount] = 327680;
        drawListCount++;
        // In mode 2 the gauge entry is left out once the player has crossed the finish line.
        if (gameMode != 2 || runners[playerIndex].x < 163840) {
            drawList[drawListCount] = 393216;
            drawListCount++;
        }
        sortDrawList();
        for (int entry = 0; entry < drawListCount; entry++) {
            switch (drawList[entry] >> 16) {
                case 4:
                    {
                        int runner;
                        // Humans with a higher index than the player are not drawn unless in
                        // spectator mode.
                        if ((runner = drawList[entry] & 0xffff) > playerIndex && runner < humanCount && !spectatorMode) {
                            break;
                        }
                        Runner state = runners[runner];
                        project(state.x, state.y, state.z);
                        drawingRunner = (byte) runner;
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
                        if (cameraX < 30720) {
                            fromMarker = 10240;
                            toMarker = 30720;
                        } else if (cameraX < 71680) {
                            fromMarker = 51200;
                            toMarker = 71680;
                        } else if (cameraX < 112640) {
                            fromMarker = 92160;
                            toMarker = 112640;
                        } else if (cameraX < 153600) {
                            fromMarker = 133120;
                            toMarker = 153600;
                        }
                        graphics.setColor(7590199);
                        for (int marker = 0; marker < (toMarker - fromMarker) / 2560; marker++) {
                            project(fromMarker + marker * 2560, 0, markerDepth);
                            graphics.fillRect(screenX, screenY, 3, 2);
                        }
                        break;
                    }
                case 6:
                    // The gauge is hidden inside the finish zone.
                    if (racePhase == 3 && (runners[playerIndex].x <= 152832 || runners[playerIndex].x >= 163840)) {
                        Stride stride;
                        boolean leftReady = (stride = strides[playerIndex]).leftReady;
                        boolean rightReady = stride.rightReady;
                        // Each change in readiness records its time for the gauge drawing.
                        if (leftReady != stride.leftReadyShown) {
                            stride.leftReadyShown = leftReady;
                            stride.leftReadyTime = tickTime;
                        }
                        if (rightReady != stride.rightReadyShown) {
                            stride.rightReadyShown = rightReady;
                            stride.rightReadyTime = tickTime;
                        }
                        drawPowerGauge(stride, false);
                        drawPowerGauge(stride, true);
                    }
                    break;
                default:
                    drawListEntry(entry);
                    break;
            }
        }
        // A negative value means the zone has not been entered yet, so only the first entry time
        // is kept.
        if (runners[playerIndex].x > 152832 && runners[playerIndex].x < 163840 && finishZoneEnteredMs < 0) {
            finishZoneEnteredMs = elapsedMs;
        }
        if ((racePhase == 3 || gameMode == 2) && runners[playerIndex].x > 152832 && runners[playerIndex].x < 163840 && showDivePrompt) {
            drawDivePrompt(64, 85, strides[playerIndex].diveStart > 0);
        }
        // The countdown shows until the player starts, at most until 1250 ms into phase 3.
        if (!playerStarted && gameMode == 11 && (racePhase < 3 || racePhase == 3 && elapsedMs - raceStartMs < 1250)) {
            graphics.setColor(16449530);
            drawCountdown(racePhase - 1, 1250);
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
            resultTimes[runner] = dataInput.readInt();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void drawEdgeLine(int x1, int y1, int x2, int y2, boolean sameSide) {
        // The computed normal is left in lineNormalX/Y, negated when sameSide is false.
        computeLineNormal(x1, y1, x2, y2, 0);
        if (!sameSide) {
            lineNormalX = -lineNormalX;
            lineNormalY = -lineNormalY;
        }
        graphics.setColor(925527);
        graphics.drawLine(x1, y1, x2, y2);
    }

    private static void initAiProfiles() {
        for (int ai = 0; ai < aiCount; ai++) {
            // Stats are treated as percentages from 0 to 100, and AI slot i uses athlete
            // humanCount + i. With integer division, a stat of 50 gives errorRate 3, reactionTime
            // 500 and strength 400.
            aiProfiles[ai].errorRate = 7 * (100 - athletes[ai + humanCount].stats[8]) / 100;
            aiProfiles[ai].reactionTime = 1000 * (100 - athletes[ai + humanCount].stats[11]) / 100;
            aiProfiles[ai].strength = 800 * athletes[ai + humanCount].stats[10] / 100;
            aiProfiles[ai].counter = 0;
            aiProfiles[ai].step = 1;
        }
    }

    private static void addLine(int x1, int y1, int x2, int y2) {
        // Each line uses four slots, so lines needs 4 * lineCapacity entries. Lines past capacity
        // are dropped without notice.
        if (lineCount >= 0 && lineCount < lineCapacity) {
            lines[lineCount << 2] = x1;
            lines[(lineCount << 2) + 1] = y1;
            lines[(lineCount << 2) + 2] = x2;
            lines[(lineCount << 2) + 3] = y2;
            lineCount++;
        }
    }

    private static boolean isRivalQualified(int rival) {
        int drift;
        // drift >> 8 rounds toward negative infinity, so the accepted drift is -4096 to 4351
        // rather than a symmetric range. Spectator mode lowers the level needed by 5.
        if (rivalRecords[rival].level + (spectatorMode ? 5 : 0) >= stage - 1 - 14 && ((drift = rivalRunners[rival].drift >> 8) >= 0 ? drift : -drift) < 17) {
            return true;
        }
        return false;
    }

    private static int stageFirstValue(boolean bonus) {
        if (bonus) {
            // stage is 1-based with three values per stage, so stage 2 reads entries 3 to 5. Stage
            // 0 would index out of bounds.
            return bonusStageValues[(stage - 1) * 3];
        }
        return stageValues[(stage - 1) * 3];
    }

    private static int stageSecondValue(boolean bonus) {
        return bonusStageValues[(stage - 1) * 3 + 1];
    }

    private static int stageThirdValue(boolean bonus) {
        if (bonus) {
            return bonusStageValues[(stage - 1) * 3 + 2];
        }
        return stageValues[(stage - 1) * 3 + 2];
    }
}
