import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static and shared; racer data lives in parallel arrays (actors, racerStates,
 * sprites, finishTimes) indexed by racer number.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] decodeTable;
    private static int decodeBits;
    private static int decodeBitCount;
    private static int decodeOffset;
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] workBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[4905];
    private static byte[] imageBufferSpare = new byte[4905];
    private static int cachedImageId = -1;
    private static int frameCounter;
    private static int screenState;
    private static String[] texts = new String[246];
    private static DataInputStream resourceStream;
    private static boolean paused;
    public static boolean running;
    private static GameScreen instance;
    private static Object lock = new Object();
    private static String statusText;
    private static int menuSelection;
    private static int menuScroll;
    private static Random random;
    private static int projectedX;
    private static int projectedY;
    private static int score;
    private static int[] raceTypes;
    private static int raceIndex;
    private static int playerIndex;
    private static int gameMode;
    private static int[] finishTimes;
    private static boolean demoMode;
    private static short[] animResume;
    private static short[] animEnter;
    private static short[] animTransit;
    private static short[] animWork;
    private static short[] animRun;
    private static short[] animBoost;
    private static short[] animFinish;
    private static short[] animLastStart;
    private static short[] animLastLoop;
    private static short[] animIdle;
    private static short[] animWinStart;
    private static short[] animWinLoop;
    private static short[] animPlaceStart;
    private static short[] animPlaceLoop;
    private static short[] animTick;
    private static byte lastDrawnRacer;
    private static short soundId;
    private static Effect[] effects;
    private static boolean finalStretch;
    private static int raceTicks;
    private static int[] resultTimes;
    private static Actor[] actors;
    private static LcgState[] racerStates;
    private static Sprite[] sprites;
    private static int eventTimer;
    private static int playerScreenY;
    private static int[] stationCounters;
    private static boolean[] stationFlags;
    private static int pendingBonus;
    private static int racerCount;
    private static int resultCount;

    /**
     * Advances one racer by a tick. State 2 is on track, 3 to 7 are the station sequence used only
     * on race type 3, 8 is finished and slowing, and 9 to 11 are end poses. When send is true it
     * also drives that racer's animation and voice.
     */
    private static void updateRacer(int index, boolean send) {
        Actor actor;
        if ((actor = actors[index]).state == 8) {
            slowDown(racerStates[index]);
            // once stopped, pick the pose from the finish times: fastest, slowest or other
            if (racerStates[index].velocity <= 0) {
                int min = 0;
                int max = 0;
                // Zero means no time yet, so min moves to the smallest nonzero time. If every time
                // is zero it ends on the last index. With fewer than two results, min and max both
                // stay 0.
                for (int i = 1; i < resultCount; ++i) {
                    if (finishTimes[min] == 0) {
                        min = i;
                    }
                    if (finishTimes[i] < finishTimes[min] && finishTimes[i] != 0) {
                        min = i;
                    }
                    if (finishTimes[i] > finishTimes[max]) {
                        max = i;
                    }
                }
                boolean allFinished = true;
                for (int j = 0; j < resultCount; ++j) {
                    if (finishTimes[j] == 0) {
                        allFinished = false;
                        break;
                    }
                }
                // The slowest pose is given only when the player is in the last racer slot and
                // every racer has a time. Otherwise max is -1, which matches no index.
                if (playerIndex != racerCount - 1 || !allFinished) {
                    max = -1;
                }
                if (min == index) {
                    setTrackState(actor, 9);
                } else if (max == index) {
                    setTrackState(actor, 10);
                } else {
                    setTrackState(actor, 11);
                }
            }
        } else if (actor.state == 2 && (racerStates[index].boostTimer > 0 || actors[index].position + (gameMode == 2 ? 5120 : 10240) < (raceTypes[raceIndex] == 0
                ? (gameMode == 2 ? 80 : 240) * 330
                : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : (gameMode == 2 ? 13200 : 40260) * 3 + 30720) || actors[index].position
                >= (raceTypes[raceIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330
                : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : (gameMode == 2 ? 13200 : 40260) * 3 + 30720))) {
            // Reached only while boosting, while more than 5120 (mode 2) or 10240 before the
            // finish, or once past it. Inside that last stretch without a boost, the velocity is
            // left unchanged.
            updateLevel(racerStates[index], index < racerCount);
        }
        if (actor.state == 2 || actor.state == 8) {
            if (racerStates[index].velocity >= 0) {
                // precisePosition carries 8 fractional bits, and speed scales velocity by 330/256.
                // With velocity 256 and no boost, speed is 330, so position gains 1 per tick and
                // 74/256 carries over.
                actor.speed = (racerStates[index].velocity + racerStates[index].boost) * 330 >> 8;
                actor.precisePosition += (long) actor.speed;
                actor.position = (int) (actor.precisePosition >> 8);
            } else if (actor.state == 2 && raceTicks << 5 > 10000) {
                racerStates[index].velocity = 0;
            }
        }
        if (actor.state == 2) {
            // Race type 0 ends at 26400 in mode 2 and 79200 otherwise. Other types end at 41760 in
            // mode 2 and 151500 otherwise. The same formula is repeated in the guard above and in
            // nearFinish below.
            final int finishLine = raceTypes[raceIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330
                    : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : (gameMode == 2 ? 13200 : 40260) * 3 + 30720;
            final int lapLength = raceTypes[raceIndex] == 0 ? 52800 : 39600;
            if (finishLine - actors[index].position < lapLength && index == playerIndex && !finalStretch) {
                finalStretch = true;
            }
            if (actors[index].position >= finishLine) {
                setTrackState(actor, 8);
                racerStates[index].boost = 0;
                if (index == playerIndex && !demoMode) {
                    resultTimes[playerIndex] = computeFinishTime(actors[index].position, finishLine, actors[index].speed >> 8, raceTicks);
                    if (!demoMode) {
                        if (gameMode != 2) {
                            showResult(playerIndex, resultTimes[playerIndex], formatTime(resultTimes[playerIndex]));
                            setScreen(12);
                        } else {
                            endRace();
                        }
                    }
                }
            }
        }
        if (raceTypes[raceIndex] == 3) {
            // Shifts both stations by 2560 for each lane step, so each lane reaches them at a
            // different position.
            final int roadY = 2560 * (5 - laneOf(index));
            // which of the two stations along the track the racer is at
            final int segment = actor.position < (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                    : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) - 3840 ? 0 : 1;
            switch (actor.state) {
                case 2: {
                    // Entry starts 3840 before a station, the same span case 3 uses for the
                    // approach frames and the drop in height.
                    if (actor.position >= roadY + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) - 3840 && actor.position < roadY + (gameMode == 2
                            ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280 : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) || actor.position
                            >= roadY + (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) - 3840 && actor.position < roadY + (gameMode == 2
                            ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)) {
                        setTrackState(actor, 3);
                        playSound(sprites[index], 5, animEnter, 0, (byte) 4, 0);
                        break;
                    }
                    break;
                }
                case 3: {
                    final int sx = actor.position;
                    final int sa = segment == 0
                            ? roadY + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) - 3840
                            : roadY + (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) - 3840;
                    // The frame range is given with 16 fractional bits and spread over the
                    // 3840-unit approach.
                    sprites[index].frame = interpolate(0, sprites[index].frames.length - 1 << 16, sx - sa, 3840);
                    // Inside the station sequence, position advances by the raw velocity, without
                    // the 330/256 scale used on track.
                    actor.precisePosition += (long) racerStates[index].velocity;
                    actor.position = (int) (actor.precisePosition >> 8);
                    final int ex = actor.position;
                    final int ea = segment == 0
                            ? roadY + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) - 3840
                            : roadY + (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) - 3840;
                    actor.height = interpolate(restingHeight(index, true), -2560, ex - ea, 3840);
                    if (actor.position < roadY + (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) && (actor.position < roadY + (gameMode == 2
                            ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280 : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280)
                            || actor.position >= roadY + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) + 3840)) {
                        break;
                    }
                    // Velocity is zeroed, so the racer holds still through states 4 to 6. Nothing
                    // moves it again until updateLevel runs in state 7.
                    setTrackState(actor, 4);
                    racerStates[index].velocity = 0;
                    playSound(sprites[index], 5, animTransit, 1500, (byte) 1, 192);
                    break;
                }
                case 4: {
                    if (getStateAge(actor) >= 1500) {
                        setTrackState(actor, 5);
                        eventTimer = 100;
                        playSound(sprites[index], 5, animWork, 0, (byte) 1, 192);
                        break;
                    }
                    break;
                }
                case 5: {
                    if (index == playerIndex && !demoMode) {
                        if (gameMode != 2 && !demoMode) {
                            // stationCounters holds four ints per racer, two per segment. The
                            // first of each pair is counted up here for the player and read as the
                            // total for other racers. The second is the countdown for other
                            // racers.
                            ++stationCounters[(index << 2) + (segment << 1)];
                        }
                        if (pollAction(true)) {
                            if (gameMode != 2 && !demoMode) {
                                if (pendingBonus == 0) {
                                    showMessage(texts[239], null, 2);
                                }
                                // Each 32 of pendingBonus, rounded up, adds one tick, 32 score and
                                // one count. 64 gives 2 ticks and 64 score; 40 also gives 2 and
                                // leaves pendingBonus at -24.
                                while (pendingBonus > 0) {
                                    ++raceTicks;
                                    score += 32;
                                    ++stationCounters[(index << 2) + (segment << 1)];
                                    pendingBonus -= 32;
                                }
                            }
                            setTrackState(actor, 6);
                            playSound(sprites[index], 5, animTransit, 1500, (byte) 3, 192);
                            if (index == playerIndex) {}
                        }
                        break;
                    }
                    final int lapsRemaining = stationCounters[(index << 2) + (segment << 1)];
                    final int checkpoint = stationCounters[(index << 2) + (segment << 1) + 1] + lapsRemaining / 10;
                    final int prevCheckpoint = stationCounters[(index << 2) + (segment << 1) + 1] + lapsRemaining / 10 - 1;
                    // Fires each time the countdown-derived value crosses a fifth of the total: it
                    // copies a station flag one slot on and plays animTick. A total of 0 is
                    // skipped to avoid dividing by zero.
                    if (lapsRemaining != 0 && checkpoint * 5 / lapsRemaining != prevCheckpoint * 5 / lapsRemaining) {
                        final int laneIdx = 5 - laneSlot(index, send);
                        final int flatIndex = stationIndex(laneIdx, segment, prevCheckpoint * 5 / lapsRemaining);
                        stationFlags[flatIndex + 1] = stationFlags[flatIndex];
                        playSound(sprites[index], 5, animTick, 500, (byte) 1, 192);
                    }
                    // Decremented after the check and left when it drops below 0, so a countdown
                    // of n keeps the racer here n + 1 ticks.
                    if (--stationCounters[(index << 2) + (segment << 1) + 1] < 0) {
                        setTrackState(actor, 6);
                        playSound(sprites[index], 5, animTransit, 1500, (byte) 3, 192);
                        break;
                    }
                    break;
                }
                case 6: {
                    if (getStateAge(actor) >= 1500) {
                        setTrackState(actor, 7);
                        playSound(sprites[index], 5, animResume, 1600, (byte) 0, 192);
                        // All 20 input entries are refilled before the racer resumes, so no
                        // earlier input carries into state 7.
                        for (int j = 0; j < 20; ++j) {
                            racerStates[index].inputs[j] = 17;
                        }
                        break;
                    }
                    break;
                }
                case 7: {
                    if (!demoMode && gameMode != 2 && index == playerIndex) {
                        pollAction(false);
                    }
                    updateLevel(racerStates[index], index < racerCount);
                    actor.precisePosition += (long) racerStates[index].velocity;
                    actor.position = (int) (actor.precisePosition >> 8);
                    final int nx2 = actor.position;
                    final int nxa = segment == 0
                            ? roadY + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280)
                            : roadY + (gameMode == 2 ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360);
                    // Height climbs back from -2560 to resting over the first 1920 units past the
                    // station start.
                    actor.height = interpolate(-2560, restingHeight(index, true), nx2 - nxa, 1920);
                    if (actor.position >= roadY + (gameMode == 2 ? (gameMode == 2 ? 13200 : 40260) + 2560 - 1280
                            : (gameMode == 2 ? 13200 : 40260) + 2560 - 1280) + 1920 && actor.position < (gameMode == 2
                            ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) || actor.position >= roadY + (gameMode == 2
                            ? 30 * (((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360)
                            : ((gameMode == 2 ? 13200 : 40260) << 1) + 2560 - 1280 + 15360) + 1920) {
                        setTrackState(actor, 2);
                        actor.height = restingHeight(index, true);
                        if (!demoMode && gameMode != 2 && index == playerIndex) {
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
        if (send) {
            // At velocity 10000 gain is 1350, and at 46000 it is 1600. playSound for animRun below
            // receives this value before the negative-velocity and nearFinish adjustments.
            int gain = 1350 + (racerStates[index].velocity - 10000) * 250 / 36000;
            boolean importantAction = false;
            final boolean nearFinish = actors[index].position + ((gameMode == 2) ? 10240 : 20480) >= (raceTypes[raceIndex] == 0 ? (gameMode == 2 ? 80 : 240) * 330
                    : gameMode == 2 ? 2 * (gameMode == 2 ? 13200 : 40260) + 15360 : (gameMode == 2 ? 13200 : 40260) * 3 + 30720);
            if (actors[index].state == 8) {
                if (sprites[index].frames != animFinish) {
                    playSound(sprites[index], 5, animFinish, 1000, (byte) 1, 192);
                    importantAction = true;
                }
            } else if (actors[index].state == 9) {
                if (sprites[index].frames != animWinStart && sprites[index].frames != animWinLoop) {
                    playSound(sprites[index], 5, animWinStart, 2000, (byte) 1, 192);
                    importantAction = true;
                }
                else if (sprites[index].frames != animWinLoop && getPlaybackIndex(sprites[index]) >= sprites[index].frames.length - 1) {
                    playSound(sprites[index], 5, animWinLoop, 2000, (byte) 0, 192);
                    importantAction = true;
                }
            }
            else if (actors[index].state == 10) {
                if (sprites[index].frames != animLastStart && sprites[index].frames != animLastLoop) {
                    playSound(sprites[index], 5, animLastStart, 750, (byte) 1, 192);
                    importantAction = true;
                }
                else if (sprites[index].frames != animLastLoop && getPlaybackIndex(sprites[index]) >= sprites[index].frames.length - 1) {
                    playSound(sprites[index], 5, animLastLoop, 500, (byte) 0, 192);
                    importantAction = true;
                }
            }
            else if (actors[index].state == 11) {
                if (sprites[index].frames != animPlaceStart && sprites[index].frames != animPlaceLoop) {
                    playSound(sprites[index], 5, animPlaceStart, 500, (byte) 1, 192);
                    importantAction = true;
                }
                else if (sprites[index].frames == animPlaceStart && getPlaybackIndex(sprites[index]) >= sprites[index].frames.length - 1) {
                    playSound(sprites[index], 5, animPlaceLoop, 500, (byte) 0, 192);
                    importantAction = true;
                }
            }
            else if (actors[index].state == 12) {
                if (sprites[index].frames != animIdle) {
                    startSound(sprites[index], 5, animIdle, 500, (byte) 0);
                    importantAction = true;
                }
            }
            else if (nearFinish) {
                if (racerStates[index].boostTimer > 0 && racerStates[index].boost > 0) {
                    if (sprites[index].frames != animBoost) {
                        playSound(sprites[index], 5, animBoost, 1200, (byte) 1, 192);
                        importantAction = true;
                    }
                }
                else if (sprites[index].frames != animRun && (sprites[index].frames != animBoost || getPlaybackIndex(sprites[index]) >= sprites[index].frames.length - 1)) {
                    playSound(sprites[index], 5, animRun, gain, (byte) 0, 192);
                    importantAction = true;
                }
            }
            if (racerStates[index].velocity < 0) {
                gain = 0;
            }
            if (nearFinish) {
                gain >>= 1;
            }
            // The rate is changed only on ticks where no clip was started, and only for the resume
            // and run clips.
            if (!importantAction) {
                if (sprites[index].frames == animResume || sprites[index].frames == animRun) {
                    setSoundRate(sprites[index], gain);
                }
            }
            advanceVoice(sprites[index]);
        }
    }

    private static void drawRacer(final int n) {
        // projectPointLarge writes projectedX and projectedY, so it must run before they are read.
        // The player's Y is kept for later use.
        projectPointLarge(actors[n].position, actors[n].sideOffset, actors[n].height);
        if (n == playerIndex) {
            playerScreenY = projectedY;
        }
        lastDrawnRacer = (byte) n;
        mixVoice(sprites[n], projectedX, projectedY);
    }
}
