import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelBuffer;
    private static int pixelBufferWidth;
    private static int pixelBufferHeight;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] workBuffer = new byte[4096];
    private static byte[] decodeBufferIn = new byte[4905];
    private static byte[] decodeBufferOut = new byte[4905];
    private static Image[] images = new Image[350];
    private static Font boldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static int textShadowColor;
    private static int startTime;
    private static int pauseTime;
    private static int elapsedTime;
    private static int currentTime;
    private static int frameDelay;
    private static int keyStates;
    private static int keyPressed;
    private static byte[] gameData;
    private static short[] menuData;
    private static boolean dataLoaded;
    private static int menuCursor;
    private static String[] texts = new String[246];
    private static boolean[] keyFlags = new boolean[85];
    private static Graphics graphics;
    private static boolean gameStarted;
    private static boolean paused;
    private static boolean soundEnabled;
    private static Object lock = new Object();
    private static boolean repaintPending;
    private static boolean exitRequested;
    private static boolean inGame;
    private static boolean screenStackActive;
    private static int activeCommand;
    private static int[] screenStack = new int[8];
    private static int[] menuHistory = new int[10];
    private static int screenStackTop;
    private static int selectedIndex;
    private static int titleOffset;
    private static int menuTop;
    private static int headerY;
    private static String deviceId;
    private static int menuItemCount;
    private static String[] menuItems;
    private static int zoom;
    private static int animFrame;
    private static int eventTimer;
    private static int eventCount;
    private static int roundIndex;
    private static int cameraX;
    private static int cameraY;
    private static int sceneMode;
    private static int transitionTime;
    private static int transitionFrom;
    private static int transitionTo;
    private static short[] soundData;
    private static Random random;
    private static int tick;
    private static int raceTime;
    private static int currentHeat;
    private static int heatCount;
    private static int[] eventOrder;
    private static int eventIndex;
    private static int attemptCount;
    private static byte playMode;
    private static int sessionFlags;
    private static int competitionType;
    private static int lastPlayerSlot;
    private static int currentPlayer;
    private static boolean resumeRequested;
    private static boolean softKeysVisible;
    private static boolean fullScreenOverlay;
    private static boolean softKeysRaised;
    private static int softKeysChangeTime;
    private static String previousLabel;
    private static String currentLabel;
    private static int labelChangeTime;
    private static boolean labelBlinking;
    private static int[] eventScores;
    private static Player[] players;
    private static int firstComputerPlayer;
    private static int currentRound;
    private static int competitorCount;

    /** Starts a sample on the channel from its beginning. */
    private static void startSound(Sprite sprite, int soundId, short[] samples, int frameCount, byte loops) {
        sprite.active = true;
        sprite.id = soundId;
        sprite.index = 0;
        sprite.samples = samples;
        // Step is a fixed-point rate derived from sample count over frameCount, e.g. 256 samples
        // over 64 frames gives 32 * (256 << 16) / 64 = 8,388,608. A frameCount of 0 or less gives
        // step 0 instead of dividing by zero.
        sprite.step = frameCount > 0 ? 32 * (sprite.samples.length << 16) / frameCount : 0;
        sprite.position = 0;
        sprite.mode = loops;
        sprite.pos = 0;
        sprite.prevSamples = null;
    }

    /** Stores the base playback rate used by pitch automation. */
    private static void setPlaybackLength(Sprite sprite, int frameCount) {
        sprite.step = frameCount > 0 ? 32 * (sprite.samples.length << 16) / frameCount : 0;
    }

    private static void switchSound(Sprite sprite, int soundId, short[] samples, int frameCount, byte loops, int fadeLength) {
        switchSound(sprite, soundId, samples, frameCount, loops, fadeLength, 0);
    }

    /** Replaces the sample of a running sound, keeping the old one for a cross-fade when asked. */
    private static void switchSound(Sprite sprite, int soundId, short[] samples, int frameCount, byte loops, int fadeLength, int startPos) {
        // Only a sound already running under the same id is swapped in place. Any other id
        // restarts the channel from the beginning through startSound.
        if (sprite.active && sprite.id == soundId) {
            if (fadeLength > 0) {
                sprite.prevSamples = sprite.samples;
                // Keeps the fractional low 16 bits of the old position so the faded-out sample
                // carries on from the same sub-sample point.
                sprite.prevPos = sprite.pos & 0xffff;
                sprite.prevIndex = getPlaybackIndex(sprite);
                // The old sample's next whole sample index, passed through wrapPosition.
                sprite.prevLen = wrapPosition(sprite, (sprite.pos >> 16) + 1);
            } else {
                sprite.prevSamples = null;
            }
            sprite.index = 0;
            sprite.samples = samples;
            sprite.step = frameCount > 0 ? 32 * (sprite.samples.length << 16) / frameCount : 0;
            sprite.mode = loops;
            // A startPos of -1 keeps the current position, so the new sample continues where the
            // old one was.
            if (startPos != -1) {
                sprite.pos = startPos;
            }
            sprite.startTick = tick;
            // The fade length is stored in loopCount together with startTick, the tick at which
            // the switch happened.
            sprite.loopCount = fadeLength;
            return;
        }
        startSound(sprite, soundId, samples, frameCount, loops);
    }

    /** Draws a framed window, scaled by scale/1024 around its centre, and the scene clipped inside it. */
    private static void drawSceneWindow(int scale, int x, int y, int width, int height) {
        // The frame is 2 pixels larger than the content on every side.
        int left = x - 2;
        int top = y - 2;
        int frameWidth = width + 4;
        int frameHeight = height + 4;
        if (scale != 1024) {
            int centerX = left + (frameWidth >> 1);
            int centerY = top + (frameHeight >> 1);
            int offsetX = left - centerX;
            int offsetY = top - centerY;
            // Offsets from the centre are scaled in 1/1024 units. For x=10, width=20 and scale
            // 512: left 8 and width 24 give centre 20, and the result is left 14, width 12.
            int scaledX = offsetX * scale >> 10;
            int scaledY = offsetY * scale >> 10;
            left = scaledX + centerX;
            top = scaledY + centerY;
            frameWidth = frameWidth * scale >> 10;
            frameHeight = frameHeight * scale >> 10;
        }
        // A width of 0 or less becomes 1, and left moves by the same amount. The same applies to
        // the height below.
        if (frameWidth < 2) {
            left -= 1 - frameWidth;
            frameWidth += 1 - frameWidth;
        }
        if (frameHeight < 2) {
            top -= 1 - frameHeight;
            frameHeight += 1 - frameHeight;
        }
        drawFrame(left, top, frameWidth, frameHeight - 1, 16777215, 2457547, 1);
        setClip(left, top, frameWidth, frameHeight);
        drawScene(sceneMode, cameraX, cameraY, zoom >> 10);
        // Restores the full 128x149 clip so later drawing is not confined to the window.
        setClip(0, 0, 128, 149);
    }

    private static void drawPlayerBanner(int playerIndex, int x, int y) {
        int font = 40962;
        int width = stringWidth(font, players[playerIndex].name);
        int left = x - (width >> 1);
        // The background is wider than the name by width/8, starting width/16 to the left of the
        // text start.
        drawBanner(y, x - (width >> 1) - (width >> 4), width + (width >> 3), false);
        drawText(font, players[playerIndex].name, left + 4, y, 36);
    }

    /** Shows a centred message for the given duration; it blinks during the second half. */
    private static void drawBlinkingMessage(String text, int x, int y, int elapsed, int duration) {
        if (elapsed > duration) {
            return;
        }
        // Blinking starts at half the duration and shows for 50 of every 100 time units. With
        // duration 1000 the text is steady up to 500, then hidden from 500 to 549, shown from 550
        // to 599, and so on.
        if (elapsed > duration * 2 / 4 && (elapsed - duration * 2 / 4) % 100 < 50) {
            return;
        }
        drawText(32770, text, 64, 74 - fontHeight(32770) / 2, 17);
    }

    private static void drawMultilineText(int font, String text, int x, int y, int anchor) {
        int length = text.length();
        int lineHeight = fontHeight(font);
        int lineStart = 0;
        int line = 0;
        // The scan stops before the last character, so a trailing newline does not start a new
        // line and stays in the last segment.
        for (int pos = 0; pos < length - 1; pos++) {
            if (text.charAt(pos) == '\n') {
                // A newline at position 0 draws nothing but still moves later lines down one line
                // height.
                if (pos > 0) {
                    drawText(font, text.substring(lineStart, pos), x, y + lineHeight * line, 33);
                }
                lineStart = pos + 1;
                line++;
            }
        }
        // Text without a newline is drawn once at y.
        if (line == 0) {
            drawText(font, text, x, y, 33);
            return;
        }
        drawText(font, text.substring(lineStart, length), x, y + lineHeight * line, 33);
    }

    private static void resetActor(Actor actor) {
        actor.pz = 0;
        actor.py = 0;
        actor.px = 0;
        actor.vy = 0;
        actor.vx = 0;
        actor.oz = 0;
        actor.oy = 0;
        actor.ox = 0;
        actor.ty = 0;
        actor.tx = 0;
        actor.speed = 0;
        actor.timeStamp = 0L;
        actor.frameTimer = 0;
        actor.animTimer = 0;
        actor.anim = 0;
        actor.frame = 0;
        actor.target = 0;
        actor.linkedIndex = -1;
        actor.flags = 0;
        actor.state = 0;
        actor.counter = 0;
        actor.stateTick = 0;
        actor.extra = 0;
        actor.x = 0;
        actor.y = 0;
    }

    /** Sets the state kept in the low byte and remembers when it changed. */
    private static void setActorState(Actor actor, int state) {
        // A repeated state is ignored, so stateTick is not reset and getStateTime keeps counting.
        // The state must fit in 0..255; larger values would spill into the higher bits kept in
        // actor.state.
        if ((actor.state & 0xff) != state) {
            actor.state &= ~0xff;
            actor.state |= state;
            actor.stateTick = tick;
        }
    }

    private static int getStateTime(Actor actor) {
        return tick - actor.stateTick;
    }

    private static void refreshScreen(int screen) {
        if (screen == 6) {
            byte lastSlot;
            lastPlayerSlot = lastSlot = gameData[6];
            for (int slot = 0; slot < 6; slot++) {
                // Slot entries up to lastSlot get 0 and later ones get 2.
                menuData[551 + ((slot + 34 << 2) + 2)] = (short) (slot <= lastSlot ? 0 : 2);
                texts[slot + 240] = players[slot].name.toUpperCase();
            }
            // When the last slot is 5, gameData[41] is forced to 2.
            if (lastSlot == 5) {
                gameData[41] = 2;
                menuData[681] = 1;
            } else {
                menuData[681] = 0;
            }
            int current = currentScreen();
            // The screen is closed and reopened to rebuild it with the new values. The selection
            // is put back afterwards so the cursor stays on the same item.
            int savedSelection = selectedIndex;
            popScreen();
            openScreen(current);
            selectedIndex = savedSelection;
        }
    }

    /** Lists the event numbers 0..4, either all of them or only those whose bit is set in the mask. */
    private static int[] buildEventList(int mask, boolean all, boolean unused) {
        // Unused entries stay -1. Mask bits above 4 are ignored.
        int[] events = new int[5];
        for (int i = 0; i < 5; i++) {
            events[i] = all ? i : -1;
        }
        if (!all) {
            // Selected events are packed to the front in ascending order, e.g. mask 0b10110 gives
            // {1, 2, 4, -1, -1}. A mask of 0 leaves all entries at -1.
            int count = 0;
            for (int event = 0; event < 5; event++) {
                if ((mask & 1 << event) != 0) {
                    events[count++] = event;
                }
            }
        }
        return events;
    }

    private static void handleCommand(int command) {
        switch (command) {
            case 10:
                exitRequested = true;
                shutdown();
                return;
            case 15:
                {
                    resumeRequested = true;
                    restoreSavedGame();
                    changeState(5);
                    return;
                }
            case 16:
                competitionType = 0;
                currentPlayer = 0;
                firstComputerPlayer = 1;
                gameData[2] = 0;
                openScreen(9);
                return;
            case 17:
                currentPlayer = -1;
                competitionType = 1;
                gameData[2] = 0;
                openScreen(10);
                return;
            case 18:
                eventOrder = buildEventList(0, true, false);
                sessionFlags |= 2;
                sessionFlags |= 4;
                changeState(5);
                return;
            case 19:
                openScreen(12);
                return;
            case 20:
                {
                    if (currentScreen() == 10) {
                        firstComputerPlayer = 1 + lastPlayerSlot;
                        // All slots after the last human slot get the same computer flag.
                        boolean computer = gameData[41] != 2;
                        for (int slot = firstComputerPlayer; slot < 6; slot++) {
                            players[slot].computerControlled = computer;
                        }
                        savePlayers();
                        sessionFlags |= computer ? 32 : 16;
                        // Bits 64 and 128 are cleared first so exactly one of them ends up set.
                        sessionFlags &= ~0xc0;
                        sessionFlags |= gameData[41] == 1 ? 128 : 64;
                        openScreen(11);
                        return;
                    }
                    if (currentScreen() == 9) {
                        savePlayers();
                        openScreen(7);
                        return;
                    }
                    int mask = 0;
                    for (int event = 0; event < 5; event++) {
                        if (gameData[event + 7] != 0) {
                            mask |= 1 << event;
                        }
                    }
                    // With no event ticked the command does nothing and the menu stays open.
                    if (mask < 1) {
                        return;
                    }
                    eventOrder = buildEventList(mask, false, false);
                    sessionFlags |= 2;
                    sessionFlags |= 8;
                    changeState(5);
                    return;
                }
            case 47:
                gameData[3] = 0;
                openScreen(8);
                return;
            case 48:
                gameData[3] = 1;
                openScreen(8);
                return;
            case 49:
                competitionType = 2;
                currentPlayer = 0;
                firstComputerPlayer = 1;
                currentRound = 1;
                currentHeat = 0;
                heatCount = 1;
                eventOrder = buildEventList(0, true, false);
                sessionFlags |= 4;
                gameData[3] = 2;
                changeState(5);
                return;
            case 50:
                deleteRecord("evs");
                deleteRecord("rcs");
                deleteRecord("plrs");
                gameData[2] = 0;
                resetProgress();
                // Clears entries 3..26 and 31..41. Entries 0..1 and 27..30 keep their values, and
                // entry 2 was already set to 0 above.
                for (int i = 0; i < 42; i++) {
                    if (i > 2 && (i < 27 || i > 30)) {
                        gameData[i] = 0;
                    }
                }
                saveSettings();
                openScreen(24);
                return;
            case 51:
                {
                    prepareEvent();
                    // Scores are reset only when event 3 is next.
                    if (eventOrder[eventIndex] == 3) {
                        for (int i = 0; i < eventScores.length; i++) {
                            eventScores[i] = 0;
                        }
                    }
                    switch (eventOrder[eventIndex]) {
                        case 0:
                        case 3:
                            setupRaceEvent();
                            break;
                        case 1:
                            setupThrowEvent();
                            break;
                        case 2:
                            setupJumpEvent();
                            break;
                        case 4:
                            setupSpecialEvent();
                            break;
                        default:
                            break;
                    }
                    // setupCompetitors runs before the per-competitor setup, which uses
                    // competitorCount.
                    setupCompetitors();
                    for (int i = 0; i < competitorCount; i++) {
                        setupCompetitor(i);
                    }
                    startEvent();
                    setGameState(4, 10, 0);
                    switchMode(9, 1);
                    return;
                }
            case 52:
                {
                    attemptCount = 0;
                    resetRace(1024);
                    raceTime = 0;
                    setGameState(4, 10, 0);
                    switchMode(9, 1);
                    return;
                }
            case 53:
                openScreen(25);
                return;
            case 54:
                {
                    StringBuffer buffer = new StringBuffer();
                    int separatorNeeded = 0;
                    for (int event = 0; event < 6; event++) {
                        if (hasScore(event)) {
                            // "_" goes only between entries, never before the first.
                            if (separatorNeeded != 0) {
                                buffer.append("_");
                            }
                            buffer.append("s");
                            buffer.append(event);
                            buffer.append(getScore(event));
                            separatorNeeded = 1;
                        }
                    }
                    String scoreList = buffer.toString();
                    String url;
                    if (scoreList != null) {
                        StringBuffer prefixBuffer = new StringBuffer().append("i");
                        if (deviceId == null) {
                            loadDeviceId();
                        }
                        // A missing stored id is generated once from the last 9 digits of the
                        // clock and the last 6 of currentTime, then saved so later requests reuse
                        // it.
                        if (deviceId == null) {
                            deviceId = new StringBuffer().append("").append((int) System.currentTimeMillis()).toString();
                            deviceId = deviceId.substring(deviceId.length() - 9 < 0 ? 0 : deviceId.length() - 9);
                            String timeText = new StringBuffer().append("").append(currentTime).toString();
                            deviceId = new StringBuffer().append("").append(deviceId)
                                    .append(timeText.substring(timeText.length() - 6 < 0 ? 0 : timeText.length() - 6)).toString();
                            if (deviceId.length() > 15) {
                                deviceId = deviceId.substring(0, 14);
                            }
                            saveDeviceId();
                        }
                        String prefix = prefixBuffer.append(deviceId).append("_o").append("3").append("_").toString();
                        // The checksum covers the prefix and the score list and is sent after
                        // "_z".
                        int check = checksum(new StringBuffer().append(prefix).append(scoreList).toString());
                        String request = new StringBuffer().append(prefix).append(scoreList).append("_z").append(check).toString();
                        url = new StringBuffer().append("http://portal.example/?request=")
                                .append(encodeRequest(request, 27)).toString();
                    } else {
                        url = null;
                    }
                    if (url != null) {
                        openUrl(url);
                    }
                    exitApp();
                    return;
                }
            case 55:
                {
                    openUrl("http://portal.example/?mb=1&cid=3");
                    exitApp();
                    return;
                }
            default:
                // Commands 34..39 map to player slots 0..5.
                if (command >= 34 && command <= 39) {
                    currentPlayer = command - 34;
                    String name;
                    // An empty name is replaced by the text from fillPlaceholder(texts[71], ...).
                    if ((name = editText("", players[currentPlayer].name, -1, 6)).equals("")) {
                        name = fillPlaceholder(texts[71], "", 1);
                    }
                    players[currentPlayer].name = name;
                    refreshScreen(6);
                    savePlayers();
                    return;
                }
                // Commands 26..31 map to events 0..5.
                if (command >= 26 && command <= 31) {
                    int event = command - 26;
                    // gameData[3] decides whether the choice is stored in entry 4 or entry 5.
                    if (gameData[3] == 0) {
                        gameData[4] = (byte) event;
                    } else {
                        gameData[5] = (byte) event;
                    }
                    sessionFlags |= 1;
                    boolean allEvents = false;
                    // Event 5 means every event. Bit 5 of the mask is then ignored because
                    // buildEventList lists all five.
                    if (event == 5) {
                        allEvents = true;
                        sessionFlags |= 4;
                    } else {
                        sessionFlags |= 8;
                    }
                    eventOrder = buildEventList(1 << event, allEvents, false);
                    changeState(5);
                }
                return;
        }
    }

    private static void handleSoftKey(int key) {
        if (key == 2) {
            // At the bottom of the stack on screen 22, back leaves the menus: to mode 5 before a
            // game has started, otherwise to mode 9.
            if (currentScreen() == 22 && screenStackTop == 0) {
                if (!gameStarted) {
                    switchMode(5, 1);
                    return;
                }
                switchMode(9, 1);
                return;
            }
            popScreen();
        }
    }

    private static void clearScreen() {
        repaintPending = false;
        // Screen 14 gets its own background and no header bar.
        if (currentScreen() == 14) {
            graphics.setColor(12773621);
            graphics.fillRect(0, 0, 128, 149);
            drawSoftKeys();
            return;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 128, 149);
        // An overlay covers the whole screen, so neither the header nor the soft keys are drawn.
        if (fullScreenOverlay) {
            return;
        }
        if (titleOffset == 0 && !inGame) {
            graphics.setColor(17798);
            graphics.fillRect(0, headerY, 128, headerY + fontHeight(0) - headerY);
        }
        drawSoftKeys();
    }

    /** Draws a slanted label background whose text baseline sits near y. */
    private static void drawBanner(int y, int x, int width, boolean highlighted) {
        // The background reaches font height / 8 below y and is that much taller above. With font
        // height 16: baseline y+2, height 20, slant 6.
        int baseline = y + fontHeight(32769) / 8;
        int height = (fontHeight(32769) / 8 << 1) + fontHeight(32769);
        int slant = height / 3;
        int left = x - slant;
        int fullWidth = width + (slant << 1);
        graphics.setColor(highlighted ? 76911 : 16777215);
        graphics.fillRect(left, baseline - height, fullWidth, height);
        // The slanted ends stick out a further slant pixels past the box on each side.
        fillTriangle(left - slant, baseline - height, left, baseline - height, left, baseline);
        fillTriangle(left + fullWidth, baseline - height, left + fullWidth + slant, baseline, left + fullWidth, baseline);
        graphics.setColor(19085);
        graphics.fillRect(left - slant, baseline - height - 1, slant + fullWidth, 2);
        graphics.fillRect(left, baseline, slant + fullWidth, 2);
        graphics.drawLine(left - slant, baseline - height, left, baseline);
        graphics.drawLine(left - slant - 1, baseline - height, left - 1, baseline);
        graphics.drawLine(left + fullWidth, baseline - height, left + fullWidth + slant, baseline);
        graphics.drawLine(left + fullWidth + 1, baseline - height, left + fullWidth + slant + 1, baseline);
    }

    private static int currentScreen() {
        // Reports screen 0 while the stack is inactive.
        if (screenStackActive) {
            return screenStack[screenStackTop];
        }
        return 0;
    }

    private static int fontForStyle(int style) {
        switch (style) {
            case 1:
                return 32769;
            case 2:
                return 32770;
            case 3:
                return 40962;
            case 4:
                return 32868;
            case 5:
                return 32771;
            case 6:
                return 40963;
            case 7:
                return 32869;
            case 8:
                return 32870;
            case 9:
                return 40961;
            default:
                return 32768;
        }
    }

    /** Returns the size of a menu item, width in the high half and height in the low half. */
    private static int itemSize(int item) {
        // Sizes are packed as width << 16 | height. For example 65537 is 1x1, 196609 is 3x1 and
        // 131077 is 2x5. Unknown items give 0.
        if (item >= 10 && item < 28) {
            return 0x780000 | fontHeight(32771) + 1;
        }
        if (item == 60) {
            return 65537;
        }
        if (item == 52) {
            return 196609;
        }
        if (item >= 100 && item < 110) {
            return stringWidth(40962, "10.") << 16 | fontHeight(40962);
        }
        if (item >= 200 && item < 210) {
            return stringWidth(40962, " ") << 16 | fontHeight(40962);
        }
        if (item >= 110 && item <= 115) {
            return 131077;
        }
        return 0;
    }

    private static int menuItemSize(int item, int style) {
        int font;
        // The 0x8000 bit is stripped before comparing. Styles 100 and 101 are sized as one line
        // plus a sixth.
        if ((font = fontForStyle(style) & ~0x8000) != 100 && font != 101) {
            if (font == 102) {
                font = 32769;
            }
            int selected = selectFont(font, false);
            return stringWidth(selected, " ") << 16 | fontHeight(selected);
        }
        int baseFont = font == 100 ? 32770 : 32769;
        return stringWidth(baseFont, " ") << 16 | fontHeight(0) + fontHeight(0) / 6;
    }

    private static int textWidth(int font, String text) {
        int style;
        // Styles 100 and 101 add padding of twice a third of the padded line height and are never
        // narrower than 64. With line height 12 that is (12 + 2) / 3 << 1 = 8.
        if ((style = font & ~0x8000) != 100 && style != 101) {
            if (style == 102) {
                style = 32769;
            }
            return stringWidth(selectFont(style, false), text);
        }
        int width;
        if ((width = stringWidth(selectFont(style == 100 ? 32770 : 32769, false), text)
                + ((fontHeight(0) + fontHeight(0) / 6) / 3 << 1)) < 64) {
            width = 64;
        }
        return width;
    }

    private static int selectFont(int font, boolean applyColor) {
        // Bit 0x2000 survives the mapping. Bits 0x8000 and 0x2000 are removed before the switch.
        int flagged = (font & 0x2000) != 0 ? 1 : 0;
        int result;
        // Font 2 maps to 1024 and fonts 1, 3 and 4 map to 0. Any other value passes through
        // unchanged.
        switch (result = font & ~0xa000) {
            case 1:
                result = 0;
                if (applyColor) {
                    graphics.setColor(19085);
                }
                break;
            case 2:
                result = 1024;
                if (applyColor) {
                    graphics.setColor(16449530);
                    textShadowColor = 76911;
                }
                break;
            case 3:
                result = 0;
                if (applyColor) {
                    graphics.setColor(19085);
                }
                break;
            case 4:
                result = 0;
                if (applyColor) {
                    graphics.setColor(16449530);
                }
                break;
            default:
                break;
        }
        if (flagged != 0) {
            result |= 0x2000;
        }
        return result;
    }

    private static void drawSoftKeys() {
        if (!softKeysVisible) {
            return;
        }
        int offset;
        if (softKeysRaised) {
            offset = 24;
        } else {
            offset = -4;
        }
        // While blinking, labels are hidden whenever currentTime % 700 is 200 or less.
        if ((!inGame || activeCommand != 53) && (!labelBlinking || currentTime % 700 > 200)) {
            int base = offset - 28 + 4;
            int elapsed = currentTime - labelChangeTime;
            int labelY = (3 * fontHeight(40962) >> 1) + base;
            String leftLabel = previousLabel;
            String rightLabel = currentLabel;
            // In game, the current label moves to the left and the right side shows texts[128], or
            // texts[183] for command 53.
            if (inGame) {
                leftLabel = rightLabel;
                rightLabel = texts[128];
                if (inGame && activeCommand == 53) {
                    rightLabel = texts[183];
                }
            }
            // The previous label is drawn only within 250 time units of a change.
            if (leftLabel != null && elapsed < 250) {
                drawText(40962, leftLabel, stringWidth(40962, leftLabel) + 128, labelY, 40);
            }
            if (rightLabel != null) {
                stringWidth(40962, rightLabel);
                drawText(40962, rightLabel, 124, labelY, 40);
            }
        }
    }

    private static void setSoftKeyLabel(String label, boolean animate) {
        // A null on either side always counts as a change.
        if (currentLabel == null || label == null || !label.equals(currentLabel)) {
            labelBlinking = false;
            previousLabel = currentLabel;
            currentLabel = label;
            labelChangeTime = currentTime;
            if (!animate) {
                // Moving the change time 1000 back makes the 250 limit in drawSoftKeys already
                // exceeded, so the previous label is not shown.
                labelChangeTime -= 1000;
            }
        }
    }

    private static void setSoftKeysRaised(boolean raised, boolean animate) {
        if (raised != softKeysRaised) {
            softKeysRaised = raised;
            softKeysChangeTime = currentTime;
            if (!animate) {
                // Puts the change 250 time units in the past so it counts as finished at once.
                softKeysChangeTime -= 250;
            }
        }
    }
}
