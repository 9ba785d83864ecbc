import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose whole state lives in static fields, so every method works on one shared game.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crcValue;
    private static int pngOffset;
    private static int pngLength;
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[4905];
    private static int pngSize;
    private static int paletteOffset;
    private static byte[] pngWorkBuffer = new byte[4905];
    private static int frameCount;
    private static int currentPack = -1;
    private static int currentTime;
    private static int lastTime;
    private static int frameDelta;
    private static byte[] saveData;
    private static String[] texts = new String[246];
    private static boolean[] unlocked = new boolean[20];
    private static boolean paused;
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean soundSupported;
    private static boolean soundOn;
    private static int keyState;
    private static Object lock = new Object();
    private static String statusText;
    private static int keyCode;
    private static int keyRepeat;
    private static int keyHeld;
    private static boolean running;
    private static String appName;
    private static String appVersion;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean clipActive;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int fadeLevel;
    private static int fadeTarget;
    private static short[] cosTable;
    private static short[] sinTable;
    private static int[] roundScores;
    private static int[] roundDistances;
    private static int[] roundPoints;
    private static int screenX;
    private static int screenY;
    private static boolean musicPlaying;
    private static int[] windTable;
    private static int attempt;
    private static int round;
    private static int jumpCount;
    private static int playerIndex;
    private static int startPlayerIndex;
    private static int gameMode;
    private static int randomState;
    private static int[] entryScores;
    private static int[] entryDistances;
    private static String[] entryNames;
    private static int[] entryPoints;
    private static int[] entryRanks;
    private static int[] entryIds;
    private static int replayFrames;
    private static short[] replayData;
    private static boolean replayMode;
    private static int speedScale;
    private static int[] hillData;
    private static int menuIndex;
    private static byte drawingAthlete;
    private static int[] particleData;
    private static int detailLevel;
    private static boolean finished;
    private static boolean resumeSaved;
    private static boolean highScoreShown;
    private static int cameraOffset;
    private static int renderCount;
    private static int[] renderList;
    private static short selectedItem;
    private static Model[] sceneryModels;
    private static int targetX;
    private static int targetZ;
    private static int velocityX;
    private static int velocityZ;
    private static int cameraX;
    private static int cameraZ;
    private static int cameraPhase;
    private static int phaseStartTime;
    private static int cameraTicks;
    private static int[] athleteScores;
    private static int athleteCount;
    private static Athlete[] athletes;
    private static Control[] controls;
    private static Gauge[] gauges;
    private static Model[] athleteModels;
    private static int opponentIndex;
    private static int cameraDrift;
    private static boolean exitRequested;
    private static int stateTime;
    private static int state;
    private static int previousState;
    private static Profile[] profiles;
    private static int entryCount;

    /**
     * Advances one tick: saves previous positions, steps the player and any opponent, then springs
     * the camera towards a target taken from the player's position and the mode.
     */
    private static void updateCamera() {
        // Previous positions are copied before any athlete moves, so prevX/prevZ always hold the
        // position from the start of this tick.
        for (int n = 0; n < athleteCount; n++) {
            athletes[n].prevX = athletes[n].x;
            athletes[n].prevZ = athletes[n].z;
        }
        Athlete athlete = athletes[playerIndex];
        Gauge gauge = gauges[playerIndex];
        // Events are raised only in live play; replays and mode 2 never raise them.
        if (!replayMode && gameMode != 2) {
            if (athlete.state == 2 && gauge.value >= gauge.max) {
                raiseEvent(256);
            }
            if (athlete.state != 2 || athlete.state == 2 && getModelFrame(athleteModels[playerIndex]) >= 13) {
                raiseEvent(1024);
            }
        }
        updateModel(athleteModels[playerIndex]);
        updateAthlete(athletes[playerIndex]);
        // -1 means there is no opponent, and then only the player is updated.
        if (opponentIndex != -1) {
            updateModel(athleteModels[opponentIndex]);
            updateAthlete(athletes[opponentIndex]);
        }
        if (replayMode || gameMode == 11 || gameMode == 12 || gameMode == 13 || gameMode == 2) {
            // Phases 0 and 1 each last 1250 units of currentTime, counted from phaseStartTime;
            // only phase 2 steps athletes here.
            switch (cameraPhase) {
                case 0:
                    if (currentTime - phaseStartTime >= 1250) {
                        setCameraPhase(1);
                    }
                    break;
                case 1:
                    if (currentTime - phaseStartTime >= 1250) {
                        setCameraPhase(2);
                    }
                    break;
                case 2:
                    cameraTicks++;
                    if (replayMode || gameMode == 11 || gameMode == 2) {
                        cameraDrift += 32;
                    }
                    // Outside replays only the player is stepped; in a replay the opponent is
                    // stepped first, then the player.
                    if (!replayMode) {
                        stepAthlete(athletes[playerIndex], controls[playerIndex], gauges[playerIndex], playerIndex, false);
                        break;
                    }
                    if (opponentIndex != -1) {
                        stepAthlete(athletes[opponentIndex], controls[opponentIndex], gauges[opponentIndex], opponentIndex, false);
                    }
                    stepAthlete(athletes[playerIndex], controls[playerIndex], gauges[playerIndex], playerIndex, false);
                    break;
                default:
                    break;
            }
        }
        if (gameMode == 11 && cameraPhase == 2) {
            cameraOffset = cameraDrift;
        } else if (athletes[playerIndex].state != 4 && athletes[playerIndex].state != 7) {
            cameraOffset = 0;
        } else {
            cameraOffset = athleteScores[playerIndex];
        }
        int negHeight = -athletes[playerIndex].height;
        targetX = athletes[playerIndex].x;
        int zOffset = interpolate(-32768, -16384, negHeight - 660, 540);
        if (gameMode == 10) {
            zOffset = 0;
        }
        // Phases 0 and 1 replace the height-based offset, and the check below overrides both.
        if (cameraPhase == 0) {
            zOffset = 0;
        } else if (cameraPhase == 1) {
            zOffset = -8192;
        }
        // With stiffness 10 a gap of 1024 adds 10 to the velocity per tick; with 4 it adds only 4.
        int stiffness = 10;
        if (gameMode == 15 || gameMode == 12 || gameMode == 13 || replayMode && (athletes[playerIndex].state == 4 || athletes[playerIndex].state == 7)) {
            stiffness = 4;
            zOffset = 49152;
        }
        targetZ = athletes[playerIndex].z + zOffset;
        int deltaX = targetX - cameraX;
        int deltaZ = targetZ - cameraZ;
        // spring towards the target, then damp the velocity
        velocityX += stiffness * deltaX >> 10;
        velocityZ += stiffness * deltaZ >> 10;
        cameraX += velocityX;
        cameraZ += velocityZ;
        // Keeps 800/1024, about 78 percent, of the velocity each tick. The shift floors negative
        // values, so a velocity of -1 stays -1 rather than reaching 0.
        velocityX = 800 * velocityX >> 10;
        velocityZ = 800 * velocityZ >> 10;
    }

    private static void handleImpact(Athlete athlete, int force) {
        if (force > 0 && athlete.state == 6) {
            triggerAction(athlete, controls[athlete.index], gauges[athlete.index], 1);
        }
    }

    /**
     * Fills the 128x149 sky, then draws one ground band per track segment: two segments of 300000
     * units, or one of 130000 in mode 2.
     */
    private static void drawBackground() {
        graphics.setColor(15988474);
        graphics.fillRect(0, 0, 128, 149);
        project(0, groundHeight(0), 0);
        drawSprite(24579, 0, screenX, screenY, 1024, 0);
        drawSprite(24580, 0, screenX, screenY, 1024, 0);
        for (int segment = 0; segment < (gameMode != 2 ? 2 : 1); segment++) {
            // Segment 0 ends at z -300000 and segment 1 at -600000, or at -130000 in mode 2.
            int z = 0 - (segment + 1) * (gameMode != 2 ? 300000 : 130000);
            project(0, groundHeight(z), z);
            graphics.setColor(12179175);
            graphics.fillRect(0, screenY - 12, 128, 12);
            fillGradient(0, screenY - 60, 128, 48, 15988474, 12179175, 12);
            drawSprite(24578, 0, screenX, screenY, 1024, 0);
        }
    }

    /**
     * Appends to renderList from renderCount without resetting it, so the caller must clear
     * renderCount first. Marker images are drawn at once here, not through the list.
     */
    private static void buildRenderList() {
        // each entry holds its kind in the high 16 bits and an index in the low 16 bits
        renderList[renderCount] = 0x1e0000 | playerIndex;
        renderCount++;
        // Reduces to the segment count: (300000*3)/300000 - 1 = 2, or (130000*2)/130000 - 1 = 1,
        // so the loop makes one pass past the last real segment.
        int lastSegment = (0 - -((gameMode != 2 ? 300000 : 130000) * ((gameMode != 2 ? 2 : 1) + 1))) / (gameMode != 2 ? 300000 : 130000) - 1;
        for (int segment = 0; segment <= lastSegment; segment++) {
            int segmentStart = 0 - (segment + 1) * (gameMode != 2 ? 300000 : 130000);
            // That extra final pass adds no segment entry and no side markers, only centre
            // markers.
            if (segment < lastSegment) {
                renderList[renderCount] = 0x1f0000 | segment;
                renderCount++;
                for (int marker = 4; marker < 9; marker += 2) {
                    int z = segmentStart + 704 + marker * 5461;
                    int spread = interpolate(4096, 0, marker, 8);
                    project(-36864 - spread, groundHeight(z), z);
                    drawDepthImage(251, screenX, screenY, 33, -z);
                    project(spread + 36864, groundHeight(z), z);
                    drawDepthImage(251, screenX, screenY, 33, -z);
                }
            }
            // Centre markers on every second step of 5461: markers 0 to 52 for 300000-unit
            // segments (299296/5461 = 54), 0 to 22 for 130000.
            for (int marker = 0; marker < ((gameMode != 2 ? 300000 : 130000) - 704) / 5461; marker += 2) {
                int z = segmentStart + 704 + marker * 5461;
                project(0, groundHeight(z), z);
                drawDepthImage(251, screenX, screenY, 33, -z);
            }
        }
        // Kinds 33, 34 and 35. renderScene draws nothing for 33 and 34 and draws the far-end
        // sprite for 35.
        renderList[renderCount] = 2162688;
        renderCount++;
        renderList[renderCount] = 2228224;
        renderCount++;
        renderList[renderCount] = 2293760;
        renderCount++;
    }

    private static int segmentZ(int segment) {
        return 0 - (segment + 1) * (gameMode != 2 ? 300000 : 130000);
    }

    /**
     * Draws renderList in order, with the kind taken from the high 16 bits. Other kinds go to
     * renderEntry with the list position, not the low-bit index. Always returns 0.
     */
    private static int renderScene() {
        beginRender();
        for (int n = 0; n < renderCount; n++) {
            int kind = renderList[n] >> 16;
            int index = renderList[n] & 0xffff;
            if (kind == 30) {
                Athlete athlete = athletes[index];
                int trackLength = (gameMode != 2 ? 300000 : 130000) * (gameMode != 2 ? 2 : 1);
                int clipBottom = -1;
                // Clipping is considered only once the athlete is more than half a segment in and
                // not past the track end.
                if (athlete.z < -((gameMode != 2 ? 300000 : 130000) >> 1) && -athlete.z <= trackLength) {
                    project(0, groundHeight(athlete.z), athlete.z);
                    int athleteScreenY = screenY;
                    // Integer division truncates towards zero: z -450000 with 300000-unit segments
                    // gives -1 - 1 = -2, so the edge projected is at -600000.
                    int segment = athlete.z / (gameMode != 2 ? 300000 : 130000) - 1;
                    project(0, groundHeight(segment * (gameMode != 2 ? 300000 : 130000)), segment * (gameMode != 2 ? 300000 : 130000));
                    int edgeY = screenY - 6;
                    if (athleteScreenY - spriteHeight(3) + spriteOffsetY(3) > edgeY) {
                        clipBottom = edgeY;
                    }
                }
                project(athlete.x, athlete.y, athlete.z);
                drawingAthlete = (byte) athlete.index;
                // The clip is applied only inside the 149-pixel height, but is reset to full
                // screen whenever clipBottom was set.
                if (clipBottom >= 0 && clipBottom < 149) {
                    setClip(0, 0, 128, clipBottom);
                }
                drawModel(athleteModels[athlete.index], screenX, screenY);
                if (clipBottom >= 0) {
                    setClip(0, 0, 128, 149);
                }
            } else if (kind == 31) {
                project(0, groundHeight(segmentZ(index)), segmentZ(index));
                graphics.setColor(38720);
                graphics.fillRect(screenX - 64, screenY - 24, 128, 24);
            } else if (kind != 34) {
                if (kind == 35) {
                    project(0, groundHeight(-((gameMode != 2 ? 300000 : 130000) * ((gameMode != 2 ? 2 : 1) + 1))),
                            -((gameMode != 2 ? 300000 : 130000) * ((gameMode != 2 ? 2 : 1) + 1)));
                    drawSprite(24577, 0, screenX, screenY, 1024, 0);
                } else if (kind != 33) {
                    renderEntry(n);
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
        int index = playerIndex;
        boolean gaugeVisible = false;
        int athleteState;
        if ((athleteState = athletes[index].state) != 1 && athleteState != 6) {
            if (athleteState != 3 && athleteState != 2) {
                if (athleteState == 5 && gameMode != 2 && !replayMode) {
                    drawLabel(40962, texts[221], 64, 74, 33);
                }
            } else {
                gaugeVisible = true;
                if (athleteState == 2 && getAthleteTimer(athletes[index]) > 250) {
                    gaugeVisible = false;
                }
            }
        } else {
            drawControl(controls[index], 64, 74);
        }
        // gauges[index].visible still holds last frame's value, so this fires only on the frame
        // the gauge goes from shown to hidden; it is updated below.
        if (gauges[index].visible && !gaugeVisible) {
            // A full gauge gives texts[239] at priority 2; at least three quarters gives
            // texts[238] at priority 3.
            if (gauges[index].value >= gauges[index].max) {
                String message = texts[239];
                int priority = 2;
                Object target = null;
                String text = message;
                showMessage(message, null, priority, false);
            } else if (gauges[index].value >= 3 * gauges[index].max / 4) {
                String message = texts[238];
                int priority = 3;
                Object target = null;
                String text = message;
                showMessage(message, null, priority, false);
            }
        }
        Gauge gauge = gauges[index];
        boolean visible = gaugeVisible;
        Gauge changed = gauge;
        // changedAt records when visibility last flipped, and the slide and hide timing below
        // count from it.
        if (visible != changed.visible) {
            changed.visible = visible;
            changed.changedAt = currentTime;
        }
        Gauge shown = gauges[index];
        int gaugeY = 99;
        int gaugeX = 64;
        Gauge drawn = shown;
        // No gauge is drawn in replays, or in mode 2 once replay frames exist.
        if ((gameMode != 2 || replayFrames <= 0) && !replayMode) {
            int elapsed = currentTime - drawn.changedAt;
            int y;
            if (drawn.visible) {
                y = 99;
            } else {
                y = 165;
            }
            int slide = 0;
            boolean locked = drawn.locked;
            boolean charging = drawn.charging;
            // Overflow covers values from max to max + 54.
            boolean overflow = drawn.value >= drawn.max && drawn.value < drawn.max + 55;
            boolean visibleNow = drawn.visible;
            if (!locked && charging && !overflow) {
                slide = -slideOffset(5, 300, elapsed, 100);
            }
            // A hidden gauge is still drawn for 1000 units after hiding, or 1500 while in
            // overflow.
            if (visibleNow || (overflow || elapsed <= 1000) && (!overflow || elapsed <= 1500)) {
                // Negative values count as empty, and max must be nonzero. A value of max/2 gives
                // fill 65408.
                int fill = 130816 * (drawn.value < 0 ? 0 : drawn.value) / drawn.max;
                int wobble = 0;
                if (drawn.released) {
                    int full = 65536;
                    // A released gauge wobbles by the unfilled part of 65536.
                    wobble = 65536 - fill;
                } else if (drawn.charging) {
                    int chargeTime = currentTime - drawn.chargeStart;
                    // The sinTable index advances 4 per unit of charge time and wraps within
                    // 0..511.
                    wobble = interpolate(1024, 0, chargeTime, 300) * (26 * sinTable[chargeTime << 2 & 0x1ff] >> 14) >> 2;
                }
                drawGauge(64, y + slide, fill, false, true, drawn.released, !drawn.charging, overflow, wobble);
            }
        }
        // The phase timer shows in modes 11 to 13 until phase 2 has run for 1250 units, and never
        // while the athlete is in state 1.
        if ((gameMode == 11 || gameMode == 12 || gameMode == 13) && (cameraPhase != 2 || currentTime - phaseStartTime < 1250) && athletes[playerIndex].state != 1) {
            drawPhaseTimer(cameraPhase, 1250);
        }
    }

    /**
     * Any read error, including end of data, returns false and leaves the score unchanged.
     */
    private static boolean readScore(int index) {
        try {
            athleteScores[index] = dataIn.readInt();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * previousState changes only on a real transition, so setting the current state again keeps
     * it.
     */
    private static void setState(int newState) {
        if (newState != state) {
            previousState = state;
            state = newState;
        }
    }

    /**
     * Entry arrays are sized from entryCount before restoreEntry fills them, and saveData[31] and
     * [32] are read only after loadSavedGame.
     */
    private static void initGame() {
        highScoreShown = false;
        stateTime = 0;
        loadPack(4);
        prepareAssets(7);
        loadBlock(0, 22519);
        loadBlock(1, 193);
        loadBlock(2, 75);
        readInts(5, 0, 924, (int[]) null);
        readBytes(5, 924, 12, (byte[]) null);
        particleData = new int[48];
        roundScores = new int[7];
        roundDistances = new int[7];
        roundPoints = new int[7];
        boolean resume = resumeSaved;
        entryIds = new int[entryCount];
        entryScores = new int[entryCount];
        entryDistances = new int[entryCount];
        entryNames = new String[entryCount];
        entryPoints = new int[entryCount];
        entryRanks = new int[entryCount];
        for (int n = 0; n < entryCount; n++) {
            entryNames[n] = new String();
            int[] points = entryPoints;
            int[] ranks = entryRanks;
            entryScores[n] = 0;
            ranks[n] = 0;
            points[n] = 0;
        }
        hillData = readInts(0, 62, 40, (int[]) null);
        setupTrack(false);
        if (detailLevel == 2) {
            replayData = readShorts(0, 1490, 20, (short[]) null);
        }
        speedScale = 1024;
        replayFrames = 0;
        attempt = 0;
        round = 0;
        jumpCount = 0;
        playerIndex = 0;
        startPlayerIndex = 0;
        randomState = nextRandom() ^ currentTime;
        if (resume) {
            loadSavedGame();
            startPlayerIndex = playerIndex = saveData[31];
        }
        // Athletes are built from scratch only for a new game. A resumed game takes its round from
        // saveData[32] and skips startRound.
        initAthletes(!resume);
        initModels();
        if (resume) {
            for (int n = 0; n < entryCount; n++) {
                restoreEntry(n);
            }
            refreshStandings(true);
        }
        if (!resume) {
            setRound(1);
        } else {
            setRound(saveData[32]);
        }
        if (!resume) {
            startRound();
        }
        // Cleared for both new and resumed games.
        saveData[14] = 0;
        resetInput();
        menuIndex = 0;
        exitRequested = false;
        if (!soundOn && soundSupported) {
            musicPlaying = false;
        }
    }

    private static void markFinished() {
        finished = true;
        exitRequested = true;
    }

    /**
     * Kit and skin are always copied, with skin stored as the template index plus 2 (index 0
     * becomes 2). Name and the 19 attributes are copied only for custom profiles.
     */
    private static void applyTemplate(Profile profile, ProfileTemplate template) {
        profile.kit = template.kit;
        profile.skin = (byte) (template.skinIndex + 2);
        if (profile.custom) {
            profile.name = null;
            profile.name = template.name;
            for (int n = 0; n < 19; n++) {
                profile.attributes[n] = template.attributes[n];
            }
        }
    }

    /**
     * Six profiles numbered 1 to 6 through texts[71], with skins 0 to 5, kits 4 to 9, and none
     * custom.
     */
    private static void createDefaultProfiles() {
        for (int n = 0; n < 6; n++) {
            profiles[n].name = null;
            profiles[n].name = formatText(texts[71], new StringBuffer().append("").append(n + 1).toString(), 1);
            profiles[n].custom = false;
            profiles[n].skin = (byte) n;
            profiles[n].kit = (byte) (n + 4);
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
                dataOut.writeByte(profiles[n].kit);
                dataOut.writeByte(profiles[n].skin);
            }
            byte[] record = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("plrs", record);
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
        if ((record = readRecord("plrs")) != null) {
            try {
                byteIn = new ByteArrayInputStream(record);
                dataIn = new DataInputStream(byteIn);
                for (int n = 0; n < 6; n++) {
                    profiles[n].name = null;
                    profiles[n].name = dataIn.readUTF();
                    profiles[n].kit = dataIn.readByte();
                    profiles[n].skin = dataIn.readByte();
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
}
