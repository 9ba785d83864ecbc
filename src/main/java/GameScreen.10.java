import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runs the event sequence as a state machine held entirely in static fields. A lower result ranks
 * higher throughout, and progress is written to saveData on every state change.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pngPixels;
    private static int pngWidth;
    private static int pngHeight;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] pngDataChunk = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[4096];
    private static int loadedImageId = -1;
    private static Graphics screenGraphics = null;
    private static int frameCount;
    private static int time;
    private static int lastFrameTime;
    private static int frameDelta;
    private static int keysDown;
    private static int keysPressed;
    private static int keysReleased;
    private static int lastKeys;
    private static int[] clipBounds = new int[4];
    private static byte[] saveData;
    private static String[] texts = new String[246];
    private static DataOutputStream saveStream;
    private static int menuItem;
    private static int menuTop;
    private static int menuSize;
    private static int menuScroll;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int highScoreEvent;
    private static int[] highScores;
    private static int trackLength;
    private static int cameraSpeed;
    private static int jumpHeight;
    private static int raceDistance;
    private static int lapCount;
    private static int[] inputFlags;
    private static int eventClock;
    private static int stateTicks;
    private static int messageOffset;
    private static int totalScore;
    private static int roundCount;
    private static int[] eventList;
    private static int eventIndex;
    private static int currentPlayer;
    private static int humanPlayer;
    private static int state;
    private static int[] results;
    private static int[] ranking;
    private static String[] resultTexts;
    private static int[] points;
    private static int[] totalPoints;
    private static int stateStartTime;
    private static int stateCounter;
    private static int messageTime;
    private static int messageId;
    private static int phase;
    private static int phaseStartTime;
    private static boolean overlayVisible;
    private static int[] parValues;
    private static boolean showUnlockMessage;
    private static boolean showRecordMessage;
    private static int bonusState;
    private static short[] cheerAnimation;
    private static short[] finishAnimation;
    private static int modeFlags;
    private static int playMode;
    private static boolean newUnlock;
    private static int holdTicks;
    private static boolean attemptStarted;
    private static int heldKey;
    private static int phaseStartClock;
    private static int cameraX;
    private static int cameraY;
    private static int cameraZ;
    private static int cameraZoom;
    private static int cameraValue;
    private static int targetZoom;
    private static int throwPhase;
    private static int attemptTimer;
    private static Actor[] throwers;
    private static boolean randomVariant;
    private static Actor[] swimmers;
    private static Sprite[] athleteSprites;
    private static Matchup[] players;
    private static int humanCount;
    private static int competitorCount;

    /**
     * The event-specific exit work below runs only when the state actually changes. The common
     * tail runs on every call, so re-entering the same state still resets its counters and
     * rewrites the save.
     */
    private static void setState(int newState) {
        attemptStarted = false;
        if (state != newState) {
            switch (eventList[eventIndex]) {
                case 0:
                case 3:
                    {
                        int next = newState;
                        if (state == 2) {
                            state = next;
                            if (next == 10) {
                                resetRaceEvent();
                            }
                        }
                        // The variant is rerolled, set with a one-in-three chance, only when
                        // leaving state 26 or entering state 1.
                        if (state != 26 && next != 1) {
                            break;
                        }
                        randomVariant = nextRandom() % 3 == 0;
                        break;
                    }
                case 1:
                    {
                        int next = newState;
                        if (newState == 10) {
                            setCamera(128, -256, 512, 0, 20);
                            updateCamera();
                            phaseStartClock = eventClock;
                            break;
                        }
                        if (next == 1) {
                            cameraZoom = 20480;
                            targetZoom = 20480;
                            cameraX = 128;
                            cameraValue = 128;
                            cameraY = -256;
                            cameraValue = -256;
                            cameraZ = 512;
                            cameraValue = 512;
                            phaseStartClock = eventClock;
                            break;
                        }
                        if (next == 11) {
                            phaseStartClock = eventClock;
                        }
                        break;
                    }
                case 2:
                    {
                        int next = newState;
                        if (newState == 11) {
                            attemptTimer = 0;
                        }
                        break;
                    }
                case 4:
                    {
                        int next = newState;
                        if (state == 2) {
                            resetPoolEvent();
                        }
                        // Entering 10 or 3 restarts the cheer animation on every competitor
                        // sprite, and 10 also aims at the current swimmer.
                        if (next == 10 || next == 3) {
                            if (next == 10) {
                                setTarget(swimmers[currentPlayer].x, swimmers[currentPlayer].y);
                            }
                            for (int p = 0; p < competitorCount; p++) {
                                playAnimation(athleteSprites[p], 3, cheerAnimation, 0, (byte) 1);
                            }
                        }
                        if (next == 11 || next == 2) {
                            resetPoolState(0);
                        }
                        if (next == 15) {
                            playAnimation(athleteSprites[currentPlayer], 3, finishAnimation, 1500, (byte) 0);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        state = newState;
        stateTicks = 0;
        stateStartTime = time;
        stateCounter = 0;
        // The state stored for resuming: a running attempt resumes at its start,
        // a finished one at the next player or at the results
        int savedState;
        if ((savedState = state) == 11) {
            savedState = 10;
        }
        if (savedState == 13 || savedState == 12 || savedState == 15) {
            if (currentPlayer >= humanCount - 1) {
                savedState = 20;
            } else {
                savedState = 3;
            }
        }
        // Example: state 13 saves 3 when the current player is 0 or 1 of 3 humans, and saves 20
        // for player 2.
        saveData[32] = (byte) savedState;
        prepareSave();
        writeSaveData();
        setSoftKey(0, true);
        hideOverlay(false);
        switch (state) {
            case 1:
            case 3:
                if (state != 3) {
                    currentPlayer = 0;
                    humanPlayer = 0;
                    prepareSave();
                    writeSaveData();
                } else {
                    switch (eventList[eventIndex]) {
                        case 0:
                        case 3:
                            resetRaceEvent();
                            break;
                        case 1:
                            resetCameraEvent();
                            break;
                        case 2:
                            resetFieldEvent();
                            break;
                        case 4:
                            resetPoolEvent();
                            break;
                        default:
                            break;
                    }
                }
                setFade(1024);
                // Bytes from 36 on hold one seen-flag per event type. While the flag is zero, the
                // intro state 2 is entered first and sets it, so the intro shows once per event
                // type. The nested setState runs the whole tail again, save write included.
                // eventClock is cleared on both sides of it.
                if (saveData[36 + eventList[eventIndex]] == 0) {
                    eventClock = 0;
                    switch (eventList[eventIndex]) {
                        case 0:
                        case 3:
                            resetRaceEvent();
                            break;
                        case 1:
                            resetCameraEvent();
                            break;
                        case 2:
                            resetFieldEvent();
                            break;
                        case 4:
                            resetPoolEvent();
                            break;
                        default:
                            break;
                    }
                    setState(2);
                    eventClock = 0;
                    return;
                }
                break;
            case 2:
                showBanner(texts[64 + eventList[eventIndex]], true);
                saveData[36 + eventList[eventIndex]] = 1;
                setFade(0);
                setScroll(0);
                phase = -1;
                phaseStartTime = 0;
                // phase is forced to -1 first so the guard below always passes and phase 0 gets a
                // fresh start time.
                if (phase != 0) {
                    phase = 0;
                    phaseStartTime = time;
                }
                return;
            case 10:
                setFade(1024);
                if (messageTime > 0) {
                    clearMessage();
                }
                switch (eventList[eventIndex]) {
                    case 0:
                    case 3:
                        resetRaceEvent();
                        break;
                    case 1:
                        resetCameraEvent();
                        break;
                    case 2:
                        resetFieldEvent();
                        break;
                    case 4:
                        resetPoolEvent();
                        break;
                    default:
                        break;
                }
                if (playMode == 0 && eventList[1] == -1 || playMode == 2) {
                    int screenId = 1048577;
                    Object first = null;
                    Object second = null;
                    openScreen(null, null, screenId, false);
                    return;
                }
                break;
            case 11:
                heldKey = -1;
                holdTicks = 0;
                return;
            case 12:
                prepareAttempt(currentPlayer);
                return;
            case 13:
                return;
            case 15:
                return;
            case 20:
                sortRanking(false);
                showScoreTable(0);
                setSoftKey(-5, true);
                return;
            case 21:
                sortRanking(false);
                showScoreTable(6);
                setSoftKey(-5, true);
                return;
            case 22:
                for (int p = 0; p < competitorCount; p++) {
                    // Event points are added into the totals only here. State 26 zeroes the totals
                    // again.
                    totalPoints[p] += points[p];
                }
                // In playMode 2 the human's event points add to the running total. Finishing the
                // event at index 4 with nobody scoring strictly higher adds a 10000 bonus; ties do
                // not count as beaten.
                if (playMode == 2) {
                    totalScore += points[humanPlayer];
                    bonusState = -1;
                    if (bonusState != 0) {
                        bonusState = 0;
                    }
                    int beaten = 0;
                    for (int p = 0; p < competitorCount; p++) {
                        if (points[p] > points[humanPlayer]) {
                            beaten = 1;
                            break;
                        }
                    }
                    if (beaten == 0 && eventIndex == 4) {
                        totalScore += 10000;
                    }
                } else {
                    sortRanking(true);
                    showScoreTable(12);
                }
                setSoftKey(-5, true);
                return;
            case 24:
                {
                    // Player 0 keeps the win unless someone beats it. In a single-event game this
                    // is judged on result, where lower is better; otherwise on total points. Ties
                    // do not take the win away.
                    int won = 1;
                    for (int p = 0; p < competitorCount; p++) {
                        if (eventList[1] == -1) {
                            flushResults();
                            if (results[p] < results[0]) {
                                won = 0;
                                break;
                            }
                        } else if (totalPoints[p] > totalPoints[0]) {
                            won = 0;
                            break;
                        }
                    }
                    showUnlockMessage = false;
                    showRecordMessage = false;
                    String message;
                    if (won != 0) {
                        int eventSlot = (modeFlags & 4) != 0 ? 5 : eventList[eventIndex];
                        // The first-win flag sits at byte 15 + slot in one mode and 21 + slot
                        // otherwise. Slot 0 to 4 is the event type and 5 is used when bit 4 of
                        // modeFlags is set. firstWin is read before the flag is written, so only
                        // the first win shows the unlock.
                        int unlockIndex = ((modeFlags & 0x40) != 0 ? 15 : 21) + eventSlot;
                        int firstWin = saveData[unlockIndex] == 0 ? 1 : 0;
                        saveData[unlockIndex] = 1;
                        writeSaveData();
                        if ((1 & firstWin) != 0) {
                            message = texts[207];
                            if ((modeFlags & 4) != 0) {
                                if ((modeFlags & 0x40) != 0) {
                                    saveData[13] = 1;
                                } else if ((modeFlags & 0x80) != 0) {
                                    saveData[12] = 1;
                                }
                                writeSaveData();
                                showUnlockMessage = true;
                                newUnlock = true;
                            }
                        } else {
                            currentPlayer = 0;
                            message = texts[207];
                        }
                    } else {
                        String template;
                        if ((modeFlags & 4) != 0) {
                            template = texts[209];
                        } else {
                            template = texts[208];
                        }
                        message = insertText(template, players[1].name, 1);
                    }
                    showMessageBox(32769, message, 8388608, Integer.MIN_VALUE, 50331648, -2080374784, 0, 0, 15);
                    setSoftKey(-5, true);
                    return;
                }
            case 26:
                for (int p = 0; p < competitorCount; p++) {
                    totalPoints[p] = 0;
                }
                break;
            default:
                break;
        }
    }

    private static void enterClosingPhase() {
        // The guard keeps phaseStartTime from restarting when the closing phase is already
        // running.
        if (2 != phase) {
            phase = 2;
            phaseStartTime = time;
        }
        setSoftKey(0, true);
    }

    private static void advanceState() {
        switch (state) {
            case 2:
                // Each call moves the intro on one phase. Phase 0 shows the event text for 3500,
                // phase 1 closes it, and phase 2 moves to state 10.
                if (phase == 1) {
                    if (messageTime > 0) {
                        clearMessage();
                    }
                    enterClosingPhase();
                    return;
                }
                if (phase == 2) {
                    messageTime = 0;
                    setFade(1024);
                    messageOffset = 0;
                    int nextState = 10;
                    int effect = 4;
                    transitionTo(4, nextState, 0);
                    return;
                }
                if (phase == 0) {
                    if (1 != phase) {
                        phase = 1;
                        phaseStartTime = time;
                    }
                    int eventType = eventList[eventIndex];
                    messageTime = 3500;
                    messageId = eventType;
                    showMessageBox(32770, texts[96 + messageId], 0, 0, 67108864, -2080374784, 0, 0, 15);
                    return;
                }
                return;
            case 10:
                setState(11);
                return;
            case 13:
                {
                    int eventType = eventList[eventIndex];
                    int result = results[currentPlayer];
                    int eventCopy = eventType;
                    // High scores are compared as negated results so that a lower result ranks
                    // higher. A score takes the first slot it strictly beats, so a tie never
                    // displaces an entry, and rank -1 means it misses all 10 slots.
                    int score = -result;
                    int scoreEvent = eventType;
                    if (highScoreEvent != scoreEvent || highScores == null) {
                        loadHighScores(scoreEvent);
                    }
                    int slot = 0;
                    int rank;
                    while (true) {
                        if (slot >= 10) {
                            rank = -1;
                            break;
                        }
                        if (score > highScores[slot]) {
                            rank = slot;
                            break;
                        }
                        slot++;
                    }
                    int isRecord = rank == 0 ? 1 : 0;
                    int scoreEventType = eventList[eventIndex];
                    String name = players[currentPlayer].name;
                    byte country = players[currentPlayer].countryId;
                    byte avatar = players[currentPlayer].avatarId;
                    int playerResult = results[currentPlayer];
                    byte avatarCopy = avatar;
                    byte countryCopy = country;
                    String playerName = name;
                    int eventTypeCopy = scoreEventType;
                    // The packed value sets bit 20, puts the country id from bit 10 up and the
                    // avatar id in bits 0 to 9.
                    submitScore(scoreEventType, playerName, -playerResult, 0x100000 | countryCopy << 10 | avatarCopy, 0, null);
                    // Only a new top score goes through state 15. Otherwise control falls to the
                    // player hand-off after the switch.
                    if (isRecord != 0) {
                        int nextState = 15;
                        int effect = 4;
                        transitionTo(4, nextState, 0);
                        return;
                    }
                    break;
                }
            case 15:
                break;
            case 20:
                if (eventList[1] == -1 && playMode == 0) {
                    transitionTo(4, 24, 1);
                    return;
                }
                transitionTo(4, 21, 1);
                return;
            case 21:
                transitionTo(4, 22, 2);
                return;
            case 22:
                {
                    int continueGame = 1;
                    if (playMode == 2) {
                        // In playMode 2 the run ends as soon as any competitor outscores the human
                        // in this event, and the running total goes to board 6.
                        for (int p = 0; p < competitorCount; p++) {
                            if (points[p] > points[humanPlayer]) {
                                submitScore(6, players[humanPlayer].name, totalScore, 0x100000 | players[humanPlayer].countryId << 10 | players[humanPlayer].avatarId, 0, null);
                                continueGame = 0;
                                flushResults();
                                openMenu(6);
                                break;
                            }
                        }
                    }
                    if (continueGame != 0) {
                        // The index check is evaluated first, so eventList[eventIndex + 1] is not
                        // read when eventIndex is 4. A -1 entry ends the list early.
                        if (eventIndex == 4 || eventList[eventIndex + 1] == -1) {
                            if (playMode == 2) {
                                // playMode 2 builds fresh rounds until 32 have been played. After
                                // that the total is submitted and the run ends.
                                if (roundCount < 32) {
                                    resetRound();
                                    eventList = null;
                                    eventList = createEventList(0, true, false);
                                    eventIndex = 0;
                                    roundCount++;
                                    int nextState = 1;
                                    int effect = 4;
                                    transitionTo(4, nextState, 0);
                                    startRound(true);
                                    return;
                                }
                                submitScore(6, players[humanPlayer].name, totalScore, 0x100000 | players[humanPlayer].countryId << 10 | players[humanPlayer].avatarId, 0, null);
                                flushResults();
                                openMenu(6);
                                return;
                            }
                            if (playMode == 1) {
                                if (eventList[1] == -1) {
                                    transitionTo(4, 26, 1);
                                    return;
                                }
                                if (eventIndex == 4) {
                                    // Series totals are submitted only after the event at index 4,
                                    // one entry per human player.
                                    for (int p = 0; p < humanCount; p++) {
                                        submitScore(5, players[p].name, totalPoints[p], 0x100000 | players[p].countryId << 10 | players[p].avatarId, 0, null);
                                    }
                                }
                                flushResults();
                                openMenu(6);
                                return;
                            }
                            transitionTo(4, 24, 1);
                            return;
                        }
                        openMenu(8);
                    }
                    return;
                }
            case 24:
                if (showRecordMessage) {
                    showBanner(texts[86], true);
                    showRecordMessage = false;
                    stateStartTime = time;
                    showMessageBox(32769, texts[85], 8388608, Integer.MIN_VALUE, 50331648, -2080374784, 0, 0, 15);
                    setSoftKey(-5, true);
                    return;
                }
                if (showUnlockMessage) {
                    showUnlockMessage = false;
                    stateStartTime = time;
                    showMessageBox(32769, new StringBuffer().append("").append((modeFlags & 0x40) != 0 ? texts[210] : texts[211]).toString(),
                            8388608, Integer.MIN_VALUE, 50331648, -2080374784, 0, 0, 15);
                    setSoftKey(-5, true);
                    return;
                }
                if ((modeFlags & 4) == 0) {
                    int beaten = 0;
                    for (int p = 0; p < competitorCount; p++) {
                        if (points[p] > points[humanPlayer]) {
                            beaten = 1;
                            break;
                        }
                    }
                    if (beaten != 0) {
                        transitionTo(4, 26, 1);
                        return;
                    }
                } else {
                    flushResults();
                }
                openMenu(6);
                return;
            case 26:
                return;
            default:
                return;
        }
        // Reached after states 13 and 15. Each remaining human gets a turn through menu 7, and the
        // last one leads to the results in state 20.
        if (currentPlayer < humanCount - 1) {
            openMenu(7);
            return;
        }
        int nextState = 20;
        int effect = 4;
        transitionTo(4, nextState, 0);
    }

    private static void handleInput(int keys) {
        switch (state) {
            case 11:
                {
                    int player = currentPlayer;
                    int inputKeys = keys;
                    int target = player;
                    // Active keys are OR-ed into the player's input flags: left 2, up 8, right
                    // 0x20, down 0x80, fire 0x100. Nothing in this method clears them.
                    boolean leftPressed = isKeyActive(inputKeys, 131076);
                    boolean rightPressed = isKeyActive(inputKeys, 131078);
                    boolean upPressed = isKeyActive(inputKeys, 131072);
                    boolean downPressed = isKeyActive(inputKeys, 131074);
                    boolean firePressed = isKeyActive(inputKeys, 131084);
                    if (leftPressed) {
                        inputFlags[target] |= 2;
                    }
                    if (rightPressed) {
                        inputFlags[target] |= 0x20;
                    }
                    if (upPressed) {
                        inputFlags[target] |= 8;
                    }
                    if (downPressed) {
                        inputFlags[target] |= 0x80;
                    }
                    if (firePressed) {
                        inputFlags[target] |= 0x100;
                    }
                    switch (eventList[eventIndex]) {
                        case 0:
                        case 3:
                            return;
                        case 2:
                            {
                                int eventKeys = keys;
                                if (throwPhase == 4) {
                                    int side = -1;
                                    if (isKeyActive(eventKeys, 131076)) {
                                        side = 5;
                                    }
                                    // When both sides are active the later check wins, so only bit
                                    // 4 is cleared.
                                    if (isKeyActive(eventKeys, 131078)) {
                                        side = 6;
                                    }
                                    int thrower = currentPlayer;
                                    int enabled = 1;
                                    int releasedSide = side;
                                    int throwerIndex = thrower;
                                    if (releasedSide == 5) {
                                        throwers[throwerIndex].flags &= ~2;
                                        return;
                                    }
                                    if (releasedSide == 6) {
                                        throwers[throwerIndex].flags &= ~4;
                                    }
                                }
                                return;
                            }
                        default:
                            return;
                    }
                }
            default:
                break;
        }
    }

    private static void setResult(int player, int value, String text) {
        results[player] = value;
        resultTexts[player] = text;
        int[] pointTable = points;
        int eventType = eventList[eventIndex];
        int resultValue = value;
        int par = parValues[eventType];
        int type = eventType;
        int measured = resultValue;
        int slope = 0;
        switch (type) {
            case 0:
                slope = -8;
                break;
            case 1:
                slope = -10;
                break;
            case 2:
                slope = -7;
                break;
            case 3:
                slope = -5;
                break;
            case 4:
                slope = -8;
                break;
            default:
                break;
        }
        // 10000 points at the par value; linear below it, falling off hyperbolically above it
        int score;
        // Both branches fall by slope/16 per unit at par, so the curve joins smoothly there.
        // Example with slope -8 and par 1000: zeroPoint is -19000, a result of 840 gives 10000 +
        // 80 = 10080, and 2000 gives 200000000 / 21000 = 9523. The largest product, 10000 * 32000
        // for slope -5, still fits in an int.
        if (measured > par) {
            int zeroPoint = (slope * par + 160000) / slope;
            int scaled;
            score = (scaled = 10000 * (par - zeroPoint)) / (measured - zeroPoint);
        } else {
            score = (slope * (measured - par) >> 4) + 10000;
        }
        pointTable[player] = score;
    }

    private static void sortRanking(boolean byTotal) {
        for (int index = 0; index < competitorCount; index++) {
            ranking[index] = index;
        }
        // Insertion sort, ascending by result or descending by total points
        for (int index = 1; index < competitorCount; index++) {
            int pos = 0;
            while (pos < index) {
                // Comparing with >= steps past equal values, so ties keep their original order.
                // ranking is reset to 0..n-1 on every call.
                int valueA = results[ranking[index]];
                int valueB = results[ranking[pos]];
                if (byTotal) {
                    valueA = -totalPoints[ranking[index]];
                    valueB = -totalPoints[ranking[pos]];
                }
                if (valueA >= valueB) {
                    pos++;
                    continue;
                }
                int moved = ranking[index];
                for (int shift = index; shift > pos; shift--) {
                    ranking[shift] = ranking[shift - 1];
                }
                ranking[pos] = moved;
                break;
            }
        }
    }

    private static void showScoreTable(int textOffset) {
        StringBuffer buffer = new StringBuffer();
        for (int p = 0; p < competitorCount; p++) {
            // Each line is the control character 0x19 followed by the number p + 10 + textOffset.
            // For example, with offset 6 the lines carry 16, 17 and so on.
            buffer.append('\u0019');
            buffer.append(p + 10 + textOffset);
            buffer.append(":\n");
        }
        buffer.append("\n");
        showMessageBox(32770, buffer.toString(), 2097152, 28, 62914560, 121, 0, 0, 12);
    }

    private static void clearMessage() {
        messageTime = 0;
        setFade(1024);
        messageOffset = 0;
    }

    private static void drawBackgroundTiles(int level) {
        // Nothing is drawn below level 512. Otherwise 16-pixel tiles in 8 columns and 10 rows
        // cover 128 by 160 pixels.
        if (level < 512) {
            return;
        }
        for (int y = 0; y < 149; y += 16) {
            for (int x = 0; x < 128; x += 16) {
                drawSprite(252, x, y, 20, 0);
            }
        }
    }

    private static void hideOverlay(boolean immediate) {
        if (overlayVisible) {
            overlayVisible = false;
        }
    }
}
