import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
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
    private static int[] sharedInts;
    private static int pendingCount;
    private static int bodyCount;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] chunkDataTag = "IDAT".getBytes();
    private static int chunkLength;
    private static byte[] scratchBuffer = new byte[4905];
    private static int tick;
    private static int selectedIndex = -1;
    private static int clipWidth;
    private static int tickCount;
    private static int selectedIndex2;
    private static byte[] dataBlock;
    private static DataOutputStream dataOut;
    private static DataInputStream dataIn;
    public static boolean isRunning;
    private static Object lock = new Object();
    private static boolean appPropsChecked;
    private static int bestScore;
    private static int colCount;
    private static boolean finished3;
    private static boolean levelLoaded;
    private static int actionIndex;
    private static int cursorCol;
    private static short[] sineTable;
    private static int[] cellFlags;
    private static int[] cellFlags2;
    private static int[] flagTable;
    private static int elapsedTicks;
    private static int accumulatedTicks;
    private static int playerIndex2;
    private static int gameMode;
    private static int[] entityLifetimes;
    private static boolean ballActive;
    private static int lastScroll;
    // Animation frame-index sequences.
    private static short[] walkAnim;
    private static short[] boostAnim;
    private static short[] slowAnim;
    private static short[] crashAnim;
    private static short[] idleAnim;
    private static short[] hitAnim;
    private static short[] winAnim;
    private static short[] loseAnim;
    private static short[] fallAnim;
    private static short[] defaultAnim;
    private static short[] swerveAnim;
    private static short[] waveAnim;
    private static short[] bumpAnim;
    private static byte activeSpriteIndex;
    private static byte comboCount2;
    private static short eventCount;
    private static LcgState[] carCameras;
    private static int phaseIndex;
    private static int phaseStart;
    private static int sceneIndex;
    private static int[] playerScores;
    private static int racerCount;
    private static Actor[] actorSlots;
    private static LcgState[] actorSprites;
    private static RacerState[] actorStats;
    private static Sprite[] sprites;
    private static int nextIndex2;
    private static int bonusAccum;
    private static boolean playerAirborne;
    private static boolean hasWon;
    private static Matchup[] entries;
    private static int playerCount;
    private static int activeEnemyCount;

    private static void pickNextRacer() {
        if (!ballActive) {
            nextIndex2 = -1;
            int bestTime = Integer.MAX_VALUE;
            for (int slot = 0; slot < racerCount; ++slot) {
                // Only slots outside playerIndex2..playerCount-1 are candidates; the strict
                // comparison keeps the first slot on ties, and -1 means none was eligible.
                if ((slot < playerIndex2 || slot >= playerCount) && playerScores[slot] < bestTime) {
                    bestTime = playerScores[slot];
                    nextIndex2 = slot;
                }
            }
        } else {
            int bestTime = Integer.MAX_VALUE;
            nextIndex2 = -1;
            for (int slot = 0; slot < playerCount; ++slot) {
                if (slot != playerIndex2 && bestTime > entityLifetimes[slot]) {
                    bestTime = entityLifetimes[slot];
                    nextIndex2 = slot;
                }
            }
            // The enemy range is searched too when the player is a human slot, or when no other
            // human slot was found.
            if (playerIndex2 < playerCount || nextIndex2 == -1) {
                for (int slot = playerCount; slot < activeEnemyCount; ++slot) {
                    if (slot != playerIndex2 && bestTime > entityLifetimes[slot]) {
                        bestTime = entityLifetimes[slot];
                        nextIndex2 = slot;
                    }
                }
            }
        }
        // The player starts at lateral -16800 and the others at +16800. Outside boost mode with
        // ballActive set, the loop below places every slot, the player included, at +16800.
        if (!ballActive || gameMode == MODE_BOOST) {
            setupSlot(actorSlots[playerIndex2], actorSprites[playerIndex2], actorStats[playerIndex2]);
            actorSlots[playerIndex2].lateral = -16800;
        }
        for (int index = 0; index < racerCount; ++index) {
            if (ballActive && gameMode != MODE_BOOST || index < playerIndex2 || index >= playerCount) {
                setupSlot(actorSlots[index], actorSprites[index], actorStats[index]);
                actorSlots[index].slot = index;
                actorSlots[index].lateral = 16800;
            }
        }
        sceneIndex = 0;
        playerAirborne = false;
    }

    private static void simulateRemainingRacers() {
        for (int slot = playerCount; slot < racerCount; ++slot) {
            int[] scores = playerScores;
            int index = slot;
            int[] ratings = entries[slot].ratings;
            int racer = slot;
            // Each roll stays close to its rating: for a non-negative draw and rating 50 the
            // result is (1600 + 0..99) / 33, so 48 to 51. A rating of zero or less makes the
            // modulo divide by zero, so ratings 12 to 15 must be positive.
            int rollA = (32 * ratings[12] + nextPositiveRandom() % (2 * ratings[12])) / 33;
            int rollB = (32 * ratings[13] + nextPositiveRandom() % (2 * ratings[13])) / 33;
            int rollC = (32 * ratings[14] + nextPositiveRandom() % (2 * ratings[14])) / 33;
            int rollD = (32 * ratings[15] + nextPositiveRandom() % (2 * ratings[15])) / 33;
            // The frame counter starts at 101 minus rollA, capped so it is never below 1; rollA
            // 100 starts it at 1, rollA 20 at 81. A low rollA therefore adds up to 100 frames to
            // the simulated time.
            int level = 101 - (rollA < 100 ? rollA : 100);
            initSlot(racer);
            setRacerState(actorSlots[racer], actorSprites[racer], actorStats[racer], 6);
            sceneIndex = 0;
            // hasWon stays true only while this slot's race is simulated offline and is cleared
            // before the score is stored.
            hasWon = true;
            while (actorSlots[racer].state != 4 && actorSlots[racer].state != 7) {
                int boosting;
                int stepping;
                // Boosting only in state 3 while level is below rollD percent of the limit.
                // Stepping only when not boosting and in state 6 or 1.
                if ((stepping = (boosting = actorSlots[racer].state == 3 && actorStats[racer].level < rollD * actorStats[racer].limit / 100 ? 1 : 0) == 0 && (actorSlots[racer].state == 6 || actorSlots[racer].state == 1) ? 1 : 0) != 0) {
                    stepEntity(actorSprites[racer], actorSprites[racer].direction, false);
                    advanceShake(actorSlots[racer], actorSprites[racer].impulse);
                }
                // progress comes from rollB, rollC and the distance covered out of the whole
                // track, which is 900000, or 260000 in time trial.
                int progress = clampedLerp(rollB, rollC, -actorSlots[racer].distance, (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1));
                int endLevel;
                if (boosting != 0) {
                    endLevel = level + 4;
                } else {
                    // A burst is 4 frames when boosting, otherwise 4 + (100 - progress) / 5, so
                    // progress 50 gives 14 frames and progress 100 gives 4.
                    endLevel = level + 4 + (100 - progress) / 5;
                }
                for (; level < endLevel && actorSlots[racer].state != 4 && actorSlots[racer].state != 7; ++level) {
                    if (boosting != 0) {
                        // Bit 0x100 is set in exactly one of the two flag words per frame;
                        // 0xFFFFFEFF below clears the same bit.
                        cellFlags2[racer] &= ~CELL_MASK_WALK;
                        cellFlags[racer] |= CELL_MASK_WALK;
                    } else {
                        cellFlags2[racer] |= CELL_MASK_WALK;
                        cellFlags[racer] &= 0xFFFFFEFF;
                    }
                    applyMask(racer);
                    // Passing true keeps updateRacer from writing the mode-11 player score during
                    // the simulated run.
                    updateRacer(actorSlots[racer], actorSprites[racer], actorStats[racer], racer, true);
                    ++sceneIndex;
                }
            }
            hasWon = false;
            // level has run one past the last simulated frame, hence level - 1 as the frame count.
            int finalScore = scaleStep(-actorSlots[racer].distance, (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1), -actorSlots[racer].speed, level - 1);
            sceneIndex = 0;
            initSlot(racer);
            scores[index] = finalScore;
            setRacerLabel(slot, playerScores[slot], formatTime(playerScores[slot]));
        }
    }

    private static void setRaceState(int phase) {
        phaseIndex = phase;
        phaseStart = tickCount;
        // Phase 2 starts the race: every racer goes to state 6 except human slots past the player,
        // and those join too when ballActive is set.
        if (phase == 2) {
            bonusAccum = 0;
            setRacerState(actorSlots[playerIndex2], actorSprites[playerIndex2], actorStats[playerIndex2], 6);
            for (int index = 0; index < racerCount; ++index) {
                if (index < playerIndex2 || index >= playerCount || ballActive) {
                    setRacerState(actorSlots[index], actorSprites[index], actorStats[index], 6);
                }
            }
            return;
        }
        if (phase == 1) {
            for (int index = 0; index < racerCount; ++index) {
                playSound(sprites[index], 3, defaultAnim, 1000, (byte) 1, 100);
            }
            return;
        }
        for (int index = 0; index < racerCount; ++index) {
            playSound(sprites[index], 3, defaultAnim, 0, (byte) 5, 100);
        }
    }

    private static int toPixels(int value) {
        // Scales by 600/1024; for example, 1024 becomes 600.
        return value * SPEED_SCALE >> 10;
    }

    private static int clampDistance(int distance) {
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

    private static void setRacerState(Actor actor, LcgState lcg, RacerState stats, int state) {
        int oldState = actor.state;
        if (state == 1 && oldState != 2) {
            playSound(sprites[actor.slot], 3, bumpAnim, 1000, (byte) 0, 100);
        }
        if (oldState != state && state == 4) {
            actor.speed = actor.targetSpeed;
            actor.crashSpeed = actor.speed;
            if (sprites[actor.slot].animation != fallAnim) {
                playSound(sprites[actor.slot], 3, fallAnim, 0, (byte) 0, 1500);
            }
            Sprite sprite = sprites[actor.slot];
            int mode = 3;
            Sprite sprite1 = sprite;
            sprite.mode = mode;
        }
        if (state == 3) {
            initTracker(stats);
            // The limit is set once on entering state 3 from the current speed; the interpolation
            // runs from 650 at speed -660 toward 640 over a further 540 of speed.
            stats.limit = interpolate(650, 640, -actor.speed - 660, 540);
            if (hasFlag(actor.slot)) {
                // A press already held on entry is marked holding, so updateRacerFlags ignores it
                // until it is released and pressed again.
                stats.holding = true;
            }
        }
        if (state == 2) {
            // Above 85 percent of the limit the racer gains up to 3 steps, or 6 at or past the
            // limit. Below it the racer loses up to 8 steps, and loses more the lower the level.
            int threshold = 85 * stats.limit / 100;
            int delta;
            if (stats.level > threshold) {
                delta = clampedLerp(0, 3, stats.level - threshold, stats.limit - threshold);
                if (stats.level >= stats.limit) {
                    delta = 6;
                }
            } else {
                delta = -clampedLerp(8, 0, stats.level, threshold);
            }
            LcgState lcg1 = lcg;
            int steps = delta;
            if (delta > 0) {
                while (steps > 0) {
                    stepEntity(lcg1, lcg1.direction, false);
                    updateLevel(lcg1, false);
                    --steps;
                }
            } else {
                while (steps < 0) {
                    stepEntity(lcg1, 1 - lcg1.direction, false);
                    updateLevel(lcg1, false);
                    ++steps;
                }
            }
            lcg1.energy -= 500;
            actor.speed = actor.targetSpeed = -clampedLerp(660, 1200, lcg.rpm - 10000, 26000);
            if (stats.level >= stats.limit) {
                playSound(sprites[actor.slot], 4, crashAnim, 1400, (byte) 1, 100);
                int bonus = 800;
                Actor actor1 = actor;
                // This penalty is taken off speed each tick and decays by 25 per tick, so 800
                // lasts about 32 ticks.
                actor.speedPenalty = 800;
                if (actor.slot == playerIndex2) {
                }
            } else if (stats.level > 50 * stats.limit / 100 + 1) {
                playSound(sprites[actor.slot], 4, slowAnim, 1250, (byte) 1, 100);
                if (actor.slot == playerIndex2) {
                }
            } else {
                playSound(sprites[actor.slot], 4, idleAnim, 900, (byte) 1, 100);
            }
        }
        if (state == 1 && oldState == 2) {
            queueSound(sprites[actor.slot], 3, boostAnim, 100, (byte) 1, 0, 65536);
            playSound(sprites[actor.slot], 3, walkAnim, 0, (byte) 0, 100);
            if (stats.level > stats.limit) {
                // On landing the level is capped at the limit.
                stats.level = stats.limit;
            }
        }
        setTrackState(actor, state);
    }

    private static boolean isNearCheckpoint(Actor actor, int margin) {
        int limit = gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL;
        int laps = gameMode != MODE_TIME_TRIAL ? 2 : 1;
        if (-actor.distance > limit * laps) {
            return false;
        }
        // True within margin units before any segment boundary, never past the last one, so there
        // is no checkpoint before the finish; with margin 45056 and length 300000 that means a
        // remainder above 254944.
        if (-actor.distance % (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) > (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) - margin) {
            return true;
        }
        return false;
    }

    private static void updateRacerFlags(Actor actor, RacerState stats, int index) {
        int index1 = index;
        RacerState stats1 = stats;
        if (!stats.holding && hasFlag(index1)) {
            // Activation needs a fresh press and happens once per state entry: released blocks it
            // again until the state machine resets it.
            if (!stats1.released && !stats1.active) {
                stats1.active = true;
                if (index1 == playerIndex2) {
                }
            }
        } else if (!stats1.holding && stats1.active) {
            stats1.released = true;
            stats1.active = false;
            stats1.releaseTick = tickCount;
        }
    }

    private static int computeOffset(int distance) {
        int negated;
        // Example with length 300000: distance -350000 is in segment 1, so the result is -300000 -
        // 16384 + 9216 = -307168. In segment 0 it is -9216.
        int laps = (negated = -distance) / (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL);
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
                if (isFinished(sprites[actor.slot]) && sprites[actor.slot].animation == waveAnim) {
                    playSound(sprites[actor.slot], 3, boostAnim, 0, (byte) 1, 200);
                }
                if (nextPositiveRandom() % 200 < 1 && (isFinished(sprites[actor.slot]) || sprites[actor.slot].animation != waveAnim)) {
                    playSound(sprites[actor.slot], 3, waveAnim, 1500, (byte) 1, 200);
                    return;
                }
                break;
            case 1:
            case 5: {
                Sprite sprite;
                if (actor.distance < -18432 && (sprite = sprites[actor.slot]).animation == bumpAnim) {
                    playSound(sprites[actor.slot], 3, walkAnim, 0, (byte) 0, 1000);
                }
                Sprite sprite1;
                if ((sprite1 = sprites[actor.slot]).animation == hitAnim && isFinished(sprites[actor.slot])) {
                    queueSound(sprites[actor.slot], 3, boostAnim, 100, (byte) 1, 0, 65536);
                    playSound(sprites[actor.slot], 3, walkAnim, 0, (byte) 0, 1000);
                }
                Sprite sprite2;
                short[] anim;
                if ((anim = (sprite2 = sprites[actor.slot]).animation) == walkAnim) {
                    int length = walkAnim.length;
                    int pos = actor.distance;
                    if (actor.lateral < 0) {
                        actor.animPosition = interpolate(length << 7, 0, -pos + computeOffset(pos) >> 4, 690) << 8;
                    } else {
                        actor.animPosition = interpolate(0, length << 7, -pos + computeOffset(pos) >> 4, 690) << 8;
                    }
                    sprites[actor.slot].frame = actor.animPosition;
                }
                break;
            }
            case 3:
                return;
            case 4:
            case 7: {
                Sprite sprite;
                if ((sprite = sprites[actor.slot]).animation == fallAnim) {
                    if (getPlaybackIndex(sprite) < 3) {
                        sprite.frame -= actor.speed << 3;
                    } else {
                        sprite.frame -= actor.speed << 5;
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    private static int computeRank(Actor actor) {
        int step = lastScroll > 0 ? 32768 / lastScroll : 0;
        // lastScroll must be positive; with zero, step is 0 and the modulo divides by zero. With
        // lastScroll 64, step is 512 and the result lies between distance and distance + speed.
        int offset = (accumulatedTicks + step) % step;
        return interpolate(actor.distance, actor.distance + actor.speed, offset, step);
    }

    private static void updateRacer(Actor actor, LcgState lcg, RacerState stats, int index, boolean flag) {
        ++actor.ticks;
        actor.speed = actor.targetSpeed - actor.speedPenalty;
        // speed uses the penalty before it is reduced.
        if (actor.speedPenalty > 0) {
            actor.speedPenalty -= 25;
        } else {
            actor.speedPenalty = 0;
        }
        Actor actor1 = actor;
        // Passing the finish, three segments out or two in time trial, forces state 4 once.
        if ((actor.distance < -((gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1)) ? 1 : 0) != 0 && (actor.state & 0xFF) != 4 && (actor.state & 0xFF) != 7) {
            setRacerState(actor, lcg, stats, 4);
        }
        switch (actor.state & 0xFF) {
            case 1: {
                if (playerAirborne && actor.slot == playerIndex2) {
                    playerAirborne = false;
                }
                moveAndCheckEdge(actor, actor.speed);
                // The approach runs in stages: within 90112 of a boundary state 1 becomes 5,
                // within 45056 state 5 becomes 3, and leaving the 22528 window from 3 or 5
                // launches into state 2.
                boolean nearCheckpoint = isNearCheckpoint(actor, 90112);
                updateLevel(lcg, actor.slot < playerCount);
                actor.targetSpeed = -clampedLerp(660, 1200, lcg.rpm - 10000, 26000);
                if (nearCheckpoint) {
                    setRacerState(actor, lcg, stats, 5);
                    break;
                }
                actor.height = clampDistance(actor.distance);
                break;
            }
            case 2: {
                if (!playerAirborne && actor.slot == playerIndex2) {
                    playerAirborne = true;
                }
                moveAndCheckEdge(actor, actor.speed);
                RacerState stats1 = stats;
                LcgState lcg1 = lcg;
                Actor actor2 = actor;
                // Gravity of 160 per tick; the racer lands in state 1 once its height reaches the
                // ground height for its distance.
                actor.verticalSpeed -= 160;
                actor2.height += actor2.verticalSpeed;
                if (actor2.height <= clampDistance(actor2.distance)) {
                    actor2.height = clampDistance(actor2.distance);
                    setRacerState(actor2, lcg1, stats1, 1);
                }
                // Input counts only in the first 55 ticks after markTick; after that the tracker
                // runs with activation forced off.
                if (elapsedTicks - actor.markTick <= 55) {
                    updateRacerFlags(actor, stats, index);
                }
                advanceTracker(stats);
                stats.active = false;
                stats.released = true;
                break;
            }
            case 3:
            case 5: {
                boolean moved;
                if (moved = moveAndCheckEdge(actor, actor.speed)) {
                    RacerState stats1 = stats;
                    LcgState lcg1 = lcg;
                    Actor actor2 = actor;
                    setRacerState(actor, lcg1, stats1, 2);
                    // Launch speed is twice the forward speed; a level under half the limit, or
                    // overheating, cancels the impulse.
                    actor2.verticalSpeed = -actor2.speed << 1;
                    if (stats1.level < stats1.limit >> 1 || stats1.overheated) {
                        lcg1.impulse = 0;
                    }
                } else {
                    actor.height = clampDistance(actor.distance);
                }
                if (sprites[actor.slot].animation != swerveAnim && sprites[actor.slot].animation != boostAnim && isNearCheckpoint(actor, 76586)) {
                    playSound(sprites[actor.slot], 3, boostAnim, 0, (byte) 1, 250);
                }
                if (isNearCheckpoint(actor, 45056) && sprites[actor.slot].delay == 0) {
                    playSound(sprites[actor.slot], 3, boostAnim, 1000, (byte) 1, 250);
                }
                if ((actor.state & 0xFF) == 3) {
                    if (!hasFlag(index)) {
                        stats.holding = false;
                    }
                    if (hasFlag(index) && actor.slot == playerIndex2) {
                        playerAirborne = true;
                    }
                    updateRacerFlags(actor, stats, index);
                    advanceTracker(stats);
                    // Going more than 55 past the limit overheats: the level drops to half the
                    // limit and any activation ends. Only the local player feels the vibration,
                    // and never while ballActive is set.
                    if (stats.level > stats.limit + 55) {
                        int one = 1;
                        RacerState stats1 = stats;
                        stats.overheated = true;
                        stats1.overheatTick = tickCount;
                        stats.active = false;
                        stats.released = true;
                        stats.level = 50 * stats.limit / 100;
                        if (!ballActive && index == playerIndex2) {
                            vibrate(120);
                        }
                    }
                    break;
                }
                Actor actor2 = actor;
                boolean nearCheckpoint;
                if (nearCheckpoint = isNearCheckpoint(actor, 45056)) {
                    setRacerState(actor, lcg, stats, 3);
                }
                break;
            }
            case 4:
            case 7:
                if (getStateAge(actor) > 350) {
                    if (actor.targetSpeed < 0) {
                        // After 350 of state age the target speed decays toward zero, for example
                        // -1000 becomes -970, and is never left positive.
                        actor.targetSpeed = 990 * actor.targetSpeed / 1000 + 20;
                    }
                    if (actor.targetSpeed > 0) {
                        actor.targetSpeed = 0;
                    }
                    int g1 = actor.speed;
                    int dy = -actor.crashSpeed + actor.speed >> 3;
                    int dist = integerSqrt(g1 * g1 + dy * dy);
                    int pushX = actor.speed * g1 / dist << 1;
                    int pushY = actor.speed * dy / dist;
                    moveAndCheckEdge(actor, -pushX);
                    actor.lateral += pushY;
                } else {
                    moveAndCheckEdge(actor, actor.speed << 1);
                }
                // Only for the local player in mode 11, outside an offline simulation, the score
                // is taken from the live frame count in sceneIndex.
                if (!ballActive && !flag && gameMode == 11 && actor.slot == playerIndex2) {
                    playerScores[actor.slot] = scaleStep(-actorSlots[actor.slot].distance, (gameMode != MODE_TIME_TRIAL ? ROAD_OFFSET_BASE : ROAD_OFFSET_TRIAL) * ((gameMode != MODE_TIME_TRIAL ? 2 : 1) + 1), -actorSlots[actor.slot].speed, sceneIndex);
                    for (int index2 = 0; index2 < racerCount; ++index2) {
                        setRacerLabel(index2, playerScores[index2], formatTime(playerScores[index2]));
                    }
                    setBonusPhase(12);
                }
                if (actor.state == 4 && actor.speed > -128) {
                    Actor actor2 = actor;
                    int rank;
                    // Mode 11 ranks by interpolated position, where a smaller value is further
                    // ahead. Other modes rank by stored score, where lower is better. Ties do not
                    // push the rank down.
                    if (gameMode == 11) {
                        int count = 1;
                        for (int slot = 0; slot < racerCount; ++slot) {
                            if (actor2.slot != slot && (slot <= playerIndex2 || slot >= playerCount) && computeRank(actorSlots[slot]) < computeRank(actor2)) {
                                ++count;
                            }
                        }
                        rank = count;
                    } else {
                        int count = 1;
                        for (int slot = 0; slot < racerCount; ++slot) {
                            if ((slot <= playerIndex2 || slot >= playerCount) && playerScores[slot] < playerScores[actor2.slot]) {
                                ++count;
                            }
                        }
                        rank = count;
                    }
                    if (rank > 1) {
                        playSound(sprites[actor.slot], 3, loseAnim, 2000, (byte) 0, 250);
                        Sprite sprite = sprites[actor.slot];
                        int mode = 8;
                        Sprite sprite1 = sprite;
                        sprite.mode = mode;
                    } else {
                        playSound(sprites[actor.slot], 3, winAnim, 800, (byte) 2, 250);
                        Sprite sprite = sprites[actor.slot];
                        int mode = 2;
                        Sprite sprite1 = sprite;
                        sprite.mode = mode;
                    }
                    // Moving to state 7 makes this block run once, since it needs state 4.
                    setRacerState(actor, lcg, stats, 7);
                }
                break;
            case 6:
                if (getStateAge(actor) > 10000) {
                    setRacerState(actor, actorSprites[actor.slot], actorStats[actor.slot], 1);
                }
                break;
            default:
                break;
        }
        actor.lateralDelta = actor.lateral - actor.prevLateral;
        actor.distanceDelta = actor.distance - actor.prevDistance;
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
        boolean crossed = isInLowerBand(actor.distance) && !isInLowerBand(actor.distance + delta);
        actor.distance += delta;
        return crossed;
    }
}
