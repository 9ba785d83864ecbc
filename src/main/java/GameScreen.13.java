import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
extends GameCanvas
implements Runnable {

    private static int[] intTable;
    private static int tableOffset;
    private static int tableLength;
    private static int tableValue;
    private static byte[] plteChunkType = "PLTE".getBytes();
    private static byte[] iendChunkType = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[4905];
    private static int loadIndex;
    private static int loadCount;
    private static int loadTotal;
    private static int loadStep;
    private static int textOutlineColor;
    private static int pendingState = -1;
    private static int startTime;
    private static int currentTime;
    private static int frameTime;
    private static int frameDelta;
    private static int[] slotValues = new int[4];
    private static byte[] resourceData;
    private static byte[] saveData;
    private static String[] labels = new String[246];
    private static int loadedCount = 0;
    private static Graphics graphics;
    private static boolean started = false;
    private static boolean redrawNeeded;
    private static DataInputStream input;
    private static boolean inputOpen;
    public static boolean running;
    public static Thread thread;
    private static int frameCount;
    private static boolean busy;
    private static int loadedScoresCircuit;
    private static int[] scores;
    private static String[] menuOptions;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int scrollVelocity;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static int keyRepeat;
    private static short[] textLines = new short[200];
    private static short[] rowLayout = new short[250];
    private static int itemCount;
    private static int rowDataLength;
    private static int listTop;
    private static int listHeight;
    private static int lineCount;
    private static int listY;
    private static int selectedLine;
    private static int topItem;
    private static boolean layoutDirty;
    private static short[][] trackData;
    private static int swapTemp;
    private static short[] sineTable;
    private static int[] eventFlags;
    private static int playerDepth;
    private static int currentRacer;
    private static int gameMode;
    private static int introTimer;
    private static boolean hudHidden;
    private static int headerY;
    private static int listTopY;
    private static int listBottomY;
    private static int selectedCircuit;
    private static int listClipY;
    private static int raceTime;
    private static int messageState;
    private static String messageText;
    private static String messageSubText;
    private static int messageStartTime;
    private static int messageType;
    private static boolean pointerShown;
    private static boolean headerShown;
    private static int headerChangeTime;
    private static int hintIndex;
    private static int hintTime;
    private static int queueSize;
    private static int queueItemCount;
    private static int[] renderQueue;
    private static int[] queueData;
    private static int maxRate;
    private static int flagDepth;
    private static int markerDepth;
    private static short courseId;
    private static Actor[] actors;
    private static Sprite[] sprites;
    private static Actor[] props;
    private static Sprite[] effectSprites;
    private static Actor[] obstacles;
    private static Actor[] overlays;
    private static Matchup[] racers;

    private static void drawCircuitList(int circuit) {
        selectedCircuit = circuit;
        int circuitIndex = circuit;
        // Scores are reloaded only when the circuit changes; otherwise the cached table is reused.
        if (loadedScoresCircuit != circuitIndex) {
            loadScores(circuitIndex);
        }
        StringBuffer stringBuffer;
        (stringBuffer = new StringBuffer()).append('\u0019');
        stringBuffer.append("60:\n");
        stringBuffer.append('\u0013');
        stringBuffer.append("3:");
        for (int row = 0; row < 10; row++) {
            // the first circuits list times, the others plain points
            String score = circuitIndex < 5 ? formatTime(-scores[row]) : new StringBuffer().append("").append(scores[row]).toString();
            stringBuffer.append('\u0018');
            stringBuffer.append('\u0015');
            stringBuffer.append('\u0019');
            stringBuffer.append("52:");
            stringBuffer.append(score);
            stringBuffer.append('\u0014');
            stringBuffer.append('\u0019');
            stringBuffer.append(new StringBuffer().append("").append(row + 100).append(":").toString());
            stringBuffer.append('\u001a');
            stringBuffer.append('\u0019');
            stringBuffer.append(new StringBuffer().append("").append(row + 200).append(":").toString());
            stringBuffer.append(menuOptions[row]);
            stringBuffer.append('\u0018');
            stringBuffer.append('\n');
        }
        stringBuffer.append('\u0016');
        stringBuffer.append('\u0019');
        stringBuffer.append("60:\n");
        String text = stringBuffer.toString();
        layoutText(0, 32770, text, 2, listTopY, 124, listBottomY - listTopY, 0, 0, 0, true, false);
        scrollTo(-1, true);
        // The clip starts at the list top set by the layout above.
        listClipY = listTop;
    }

    private static void drawSelector() {
        int labelIndex = 77 + selectedCircuit;
        int y = headerY;
        int titleHeight = getFontHeight(40962);
        int lineHeight = getFontHeight(0) + getFontHeight(0) / 6;
        // The bar is centred vertically on the title line. lineHeight adds one sixth for spacing;
        // for example, a 12 px font gives 14.
        int barY = y + (titleHeight - lineHeight >> 1);
        graphics.setColor(76911);
        graphics.fillRect(0, barY, 128, lineHeight);
        drawText(40962, new StringBuffer().append("< ").append(labels[labelIndex]).append(" >").toString(), 64, headerY, 17);
        clipTo(0, listClipY, 128, listHeight);
        graphics.setColor(8639723);
        // rowLayout holds 3 shorts per row, with y at offset 1 and height at offset 2. Only even
        // rows get the band. scrollOffset carries 10 fraction bits.
        for (int row = 0; row < rowDataLength / 3; row++) {
            if ((row & 1) == 0) {
                graphics.fillRect(0, listY + rowLayout[row * 3 + 1] - (scrollOffset >> 10), 128, rowLayout[row * 3 + 2]);
            }
        }
        drawList(selectedLine, lineCount, listY, scrollOffset >> 10);
        clipTo(0, 0, 128, 149);
        // The up arrow shows when the list is scrolled or past its first item. The down arrow
        // shows while items remain below.
        drawArrows(topItem > 0 || scrollOffset > 0, topItem < itemCount - 1);
    }

    private static boolean isMessageActive() {
        if (messageState > 0) {
            return true;
        }
        return false;
    }

    private static void clearPointer() {
        pointerShown = false;
    }

    private static void setHeaderShown(boolean shown) {
        if (shown != headerShown) {
            headerShown = shown;
            // The timestamp changes only on a real toggle, so repeated calls do not restart the
            // header animation.
            headerChangeTime = currentTime;
        }
    }

    private static void drawHeader() {
        boolean shown = headerShown;
        int elapsed = currentTime - headerChangeTime;
        // Once the header has been hidden for more than 500 ms, nothing below is drawn, including
        // the race time and any active message.
        if (!shown && elapsed > 500) {
            return;
        }
        int x = 4;
        int nameWidth = textWidth(40962, racers[currentRacer].name);
        // Names too wide for the area left of x = 86 are right-aligned against it. For example, a
        // width of 90 gives x = -4.
        if (nameWidth + 4 > 86) {
            x = 86 - nameWidth;
        }
        int offset;
        if (shown) {
            offset = 0;
        } else {
            // While hiding, the name is shifted left by its full extent, so its right edge lands
            // at x = 0.
            offset = -x - nameWidth;
        }
        drawText(40962, racers[currentRacer].name, x + offset, 8 - (getFontHeight(32770) >> 1), 20);
        textWidth(0, labels[87]);
        textWidth(0, labels[87]);
        drawTextRight(formatTime(raceTime), 124, 8, false);
        if (isMessageActive()) {
            drawMessage();
        }
    }

    /**
     * When measureOnly is set, this returns the text width and draws nothing; when drawing, it
     * returns 0. Either way it changes the outline and current colour.
     */
    private static int drawTextRight(String text, int x, int y, boolean measureOnly) {
        textOutlineColor = 76911;
        graphics.setColor(16449530);
        if (!measureOnly) {
            drawText(1024, text, x, y - (getFontHeight(0) >> 1), 24);
            return 0;
        }
        return textWidth(0, text);
    }

    private static void drawStatusText(String text, String subText, int type) {
        // subText is not passed on, and force is false, so this never interrupts a running
        // message.
        showMessage(text, null, type, false);
    }

    private static void showMessage(String text, String subText, int type, boolean force) {
        // A new message replaces the current one only when none is active or when force is set.
        // Otherwise it is dropped, not queued.
        if (messageState == 0 || force) {
            messageState = 1;
            messageStartTime = currentTime;
            messageText = text;
            messageSubText = subText;
            messageType = type;
        }
    }

    private static void drawPointer(int x, int y, boolean hidden) {
        if (hudHidden) {
            return;
        }
        if (!pointerShown) {
            // pointerShown is set even when hidden is true, so a hidden call still counts as
            // shown.
            pointerShown = true;
        }
        if (hidden) {
            return;
        }
        drawMarker(x, y, 16739599, 0);
    }

    private static void drawMarker(int x, int y, int color, int style) {
        graphics.setColor(color);
        // This draws a 17 px filled disc with a black outline, then a white ring one pixel inside
        // it.
        graphics.fillArc(x - 8, y - 8, 17, 17, 0, 360);
        graphics.setColor(0);
        graphics.drawArc(x - 8, y - 8, 17, 17, 0, 360);
        graphics.setColor(16711422);
        graphics.drawArc(x - 7, y - 7, 16, 16, 0, 360);
    }

    private static void drawMessage() {
        int elapsed = currentTime - messageStartTime;
        // Type 5 stays centred and ends after 1100 ms, without sliding.
        if (messageType == 5) {
            if (elapsed > 1100) {
                messageState = 0;
            }
            if (messageText != null) {
                drawOutlinedText(32770, messageText, 64, 58, 33);
                return;
            }
        } else {
            // totalElapsed keeps the raw time, because elapsed is rewritten during the slide-out
            // phase below.
            int totalElapsed = currentTime - messageStartTime;
            if (elapsed > 2200) {
                messageState = 0;
                return;
            }
            // Non-5 messages have three phases: slide in over 0..250 ms (state 1), hold from 250
            // to 1950 ms (state 2), then slide out from 1950 to 2200 ms (state 3). The state only
            // advances while this method is called.
            if (elapsed >= 1950) {
                messageState = 3;
                // Slide-out runs the slide-in time backwards from 250 to 0. For example, at 2100
                // ms the time used is 100.
                if ((elapsed = 250 - (elapsed - 1950)) < 0) {
                    elapsed = 0;
                }
            } else if (elapsed > 250) {
                messageState = 2;
            }
            int leftX;
            int rightX;
            if (messageState == 2) {
                // Halving elapsed makes the hold drift reach its span of 975 exactly at 1950 ms,
                // where the slide-out begins.
                leftX = lerp(62, 66, elapsed >> 1, 975);
                rightX = lerp(66, 62, elapsed >> 1, 975);
            } else {
                leftX = lerp(-100, 62, elapsed, 250);
                rightX = lerp(228, 66, elapsed, 250);
            }
            if ((messageType & 0xffff) == 1) {
                // two positions packed as nibbles above the type
                int packed;
                // Example: messageType 0x210001 gives first = 1 and second = 2.
                int first = (packed = messageType >> 16) & 0xf;
                int second = packed >> 4 & 0xf;
                int lineHeight = getFontHeight(0) + getFontHeight(0) / 6;
                drawText(32770, labels[217], 64, 56 + (24 - lineHeight >> 1) - (getFontHeight(32770) >> 1), 17);
                // In state 3 the two positions are swapped, so each text leaves on the side
                // opposite to where it entered.
                drawPosition(first, messageState > 2 ? rightX : leftX, 56);
                drawPosition(second, messageState > 2 ? leftX : rightX, 80);
                return;
            }
            if (messageType == 2) {
                drawTimedText(messageText, 64, 74, totalElapsed, 1500);
                return;
            }
            if (messageType == 3) {
                drawTimedText(messageText, 64, 74, totalElapsed, 900);
                return;
            }
            if (messageType == 4) {
                // Type 4 is shown steadily for 450 ms, then blinks with a 100 ms period (visible
                // in the second half of each period), and disappears after 900 ms.
                if (totalElapsed <= 900 && (totalElapsed <= 450 || (totalElapsed - 450) % 100 >= 50)) {
                    drawOutlinedText(32770, messageText, 64, 58, 33);
                }
                return;
            }
            if (messageText != null) {
                drawText(32770, messageText, messageState > 2 ? rightX : leftX, 56, 33);
            }
            if (messageSubText != null) {
                drawText(32770, messageSubText, messageState > 2 ? leftX : rightX, 56, 17);
            }
        }
    }

    private static void showHint(int index, int unusedArg) {
        if (index != hintIndex) {
            hintIndex = index;
            hintTime = currentTime;
        }
        int current;
        // -1 means no hint. Hint labels start at index 218.
        if ((current = hintIndex) != -1) {
            drawText(32770, labels[current + 218], 64, 73, 33);
        }
    }

    private static void initRenderQueue() {
        renderQueue = new int[360];
        queueData = new int[1080];
        clearRenderQueue();
    }

    private static void queueImage(int kind, int x, int y, int flags, int depth) {
        int width = getImageWidth(251);
        int height = getImageHeight(251);
        int left = x - (width >> 1);
        int top = y - height;
        // Only items overlapping the 128x149 screen are queued; anything fully off screen is
        // dropped silently.
        if (left + width >= 0 && top + height >= 0 && left < 128 && top < 149) {
            // queueData has 3 ints per item, so at most 360 items fit; queueItemCount must stay
            // below that.
            int item = queueItemCount;
            queueItemCount++;
            // Word 0 packs the image id from bit 8 up and an anchor in the low byte. The first
            // pair keeps the low byte while setting the id, then the second pair replaces the low
            // byte with 0x21, which is Graphics.HCENTER | BOTTOM and matches the centred,
            // bottom-up cull rectangle above.
            queueData[item * 3] &= 0xff;
            queueData[item * 3] |= 251 << 8;
            queueData[item * 3] &= ~0xff;
            queueData[item * 3] |= 0x21;
            // Word 1 holds x in the low 16 bits and y in the high 16. drawQueuedItem reads x back
            // through a short cast, so both must fit in -32768..32767.
            queueData[item * 3 + 1] &= ~0xffff;
            queueData[item * 3 + 1] |= x & 0xffff;
            queueData[item * 3 + 1] &= 0xffff;
            queueData[item * 3 + 1] |= y << 16;
            queueData[item * 3 + 2] = depth;
            // entry kind 22 in the high half, item index in the low half
            renderQueue[queueSize] = 0x160000 | item;
            queueSize++;
            return;
        }
    }

    private static void clearRenderQueue() {
        queueSize = 0;
        queueItemCount = 0;
    }

    private static void freeRenderQueue() {
        renderQueue = null;
        queueData = null;
    }

    // heap sort of the render queue by depth
    private static int sortRenderQueue() {
        for (int node = (queueSize - 2) / 2; node >= 0; node--) {
            siftDown(node, queueSize - 1);
        }
        for (int last = queueSize - 1; last > 0; last--) {
            swapTemp = renderQueue[last];
            renderQueue[last] = renderQueue[0];
            renderQueue[0] = swapTemp;
            siftDown(0, last - 1);
        }
        return 0;
    }

    /**
     * end is inclusive, and the children of node n are 2n+1 and 2n+2. The larger-depth child is
     * swapped up until the parent is not smaller.
     */
    private static void siftDown(int start, int end) {
        int child;
        for (int node = start; (node << 1) + 1 <= end; node = child) {
            if ((child = (node << 1) + 1) + 1 <= end && getDepth(child) < getDepth(child + 1)) {
                child++;
            }
            if (getDepth(node) >= getDepth(child)) {
                return;
            }
            swapTemp = renderQueue[node];
            renderQueue[node] = renderQueue[child];
            renderQueue[child] = swapTemp;
        }
    }

    private static void drawQueuedItem(int index) {
        if (renderQueue[index] >> 16 == 22) {
            int item = renderQueue[index] & 0xffff;
            getDepth(index);
            drawImage(queueData[item * 3] >> 8, (short) queueData[item * 3 + 1], queueData[item * 3 + 1] >> 16, queueData[item * 3] & 0xff, 0);
        }
    }

    /**
     * Each entry holds its kind in the high 16 bits and an index into that kind's table in the low
     * 16. Unknown kinds get depth -1, and kinds 30 and 31 negate their source depth.
     */
    private static int getDepth(int index) {
        int depth = -1;
        switch (renderQueue[index] >> 16) {
            case 1:
                depth = 0;
                break;
            case 2:
                depth = props[renderQueue[index] & 0xffff].shadowDepth;
                break;
            case 3:
                {
                    // playerDepth is read right after projecting the player's position, so the
                    // projection must stay first.
                    projectPoint(getPlayerX(true), getPlayerY(true), getPlayerZ(true));
                    depth = playerDepth;
                    break;
                }
            case 4:
                depth = actors[renderQueue[index] & 0xffff].depth;
                break;
            case 5:
                depth = markerDepth;
                break;
            case 6:
                depth = flagDepth;
                break;
            case 10:
                depth = obstacles[renderQueue[index] & 0xffff].depth;
                break;
            case 22:
                depth = queueData[(renderQueue[index] & 0xffff) * 3 + 2];
                break;
            case 30:
                depth = -overlays[renderQueue[index] & 0xffff].depth;
                break;
            case 31:
                depth = -getEffectDepth(renderQueue[index] & 0xffff);
                break;
            case 33:
                depth = 0;
                break;
            case 34:
                // gameMode 2 gives 130000 * 2 = 260000, and every other mode gives 300000 * 3 =
                // 900000.
                depth = (gameMode != 2 ? 300000 : 130000) * ((gameMode != 2 ? 2 : 1) + 1);
                break;
            case 35:
                depth = -2147483647;
                break;
            default:
                break;
        }
        return depth;
    }

    private static void initTracker(RacerState state) {
        state.power = 750;
        state.progress = 0;
        state.active = false;
        state.charging = false;
        state.boosting = false;
        state.blocked = false;
        state.finished = false;
        // Both timestamps start 600 ms in the past rather than at the current time.
        state.lastPressTime = currentTime - 600;
        state.lastReleaseTime = currentTime - 600;
    }

    private static boolean hasFlag(int event) {
        // True when any of bits 0x100, 0x8 or 0x80 is set for the event.
        if ((eventFlags[event] & 0x100) == 0 && (eventFlags[event] & 8) == 0 && (eventFlags[event] & 0x80) == 0) {
            return false;
        }
        return true;
    }

    private static void advanceTracker(RacerState state) {
        if (state.active) {
            state.progress += 32;
        }
    }

    private static int getRate(Frame frame) {
        int rate;
        // 67108864 is 2^26. For example, weight 1000 and load 240 give 67108864 / 1024 = 65536,
        // capped at maxRate. weight + load / 10 must not be 0.
        if ((rate = 67108864 / (frame.weight + frame.load / 10)) > maxRate) {
            rate = maxRate;
        }
        return rate;
    }

    private static void updateIndicator(Frame drawer, boolean right) {
        if (gameMode == 2 && introTimer > 0) {
            return;
        }
        if (hudHidden) {
            return;
        }
        int value;
        int x;
        boolean mirrored;
        boolean broken;
        int wobbling;
        int shakeStart;
        boolean locked;
        boolean visible;
        boolean bonus;
        int sinceChange;
        boolean full;
        if (!right) {
            // Raw values are scaled by 140. A raw value of 935 or more reaches the 130816
            // threshold of isBeyondHalf.
            value = (drawer.leftLocked ? drawer.leftLockedValue : drawer.leftValue) * 140;
            x = 16;
            mirrored = false;
            broken = drawer.leftBroken;
            // Broken dials never shake. Their needle offset comes from 65536 - value instead.
            wobbling = !drawer.leftShaking && drawer.leftVisible || drawer.leftBroken ? 0 : 1;
            shakeStart = drawer.leftStartTime;
            locked = drawer.leftLocked;
            visible = drawer.leftVisible;
            bonus = drawer.leftBonus;
            sinceChange = currentTime - drawer.leftChangeTime;
            full = isBeyondHalf(value < 0 ? 0 : value);
        } else {
            value = (drawer.rightLocked ? drawer.rightLockedValue : drawer.rightValue) * 140;
            x = 112;
            mirrored = true;
            broken = drawer.rightBroken;
            wobbling = !drawer.rightShaking && drawer.rightVisible || drawer.rightBroken ? 0 : 1;
            shakeStart = drawer.rightStartTime;
            locked = drawer.rightLocked;
            visible = drawer.rightVisible;
            bonus = drawer.rightBonus;
            sinceChange = currentTime - drawer.rightChangeTime;
            full = isBeyondHalf(value < 0 ? 0 : value);
        }
        int offsetY = 0;
        int sinceStart = currentTime - shakeStart;
        if (!locked && broken && !full) {
            offsetY = -decayValue(5, 300, sinceChange, 100);
        }
        // A dial that is no longer visible lingers for 500 ms after its last change, or for 2000
        // ms when broken.
        if (!visible && (!full && !broken && sinceChange > 500 || full && !broken && sinceChange > 500 || broken && sinceChange > 2000)) {
            return;
        }
        int clamped = value < 0 ? 0 : value;
        int wobble = 0;
        if (broken) {
            wobble = 65536 - clamped;
        }
        if (wobbling != 0) {
            // The shake decays over 300 ms. The sine index advances 4 steps per ms and wraps at
            // 512, so one cycle lasts 128 ms.
            wobble = clampedLerp(1024, 0, sinceStart, 300) * (26 * sineTable[sinceStart << 2 & 0x1ff] >> 14) >> 2;
        }
        drawDial(x, offsetY + 86, clamped, mirrored, true, broken, locked, bonus, wobble);
    }

    private static int pickColor(int value, boolean broken, boolean bonus) {
        // Broken takes priority over bonus, and bonus over the value. Values below 65536 share the
        // broken colour.
        if (broken) {
            return 16713216;
        }
        if (bonus) {
            return 7536163;
        }
        if (value < 65536) {
            return 16713216;
        }
        return 16766976;
    }

    private static boolean isBeyondHalf(int value) {
        if (value >= 130816) {
            return true;
        }
        return false;
    }

    private static void drawDial(int x, int y, int value, boolean mirrored, boolean visible, boolean broken, boolean locked, boolean bonus, int wobble) {
        if (gameMode == 2 && introTimer > 0) {
            return;
        }
        if (hudHidden) {
            return;
        }
        int leftSide = !mirrored ? 1 : 0;
        // white (0xffffff) in the upper half
        long packedWhite = 72057589742960640L;
        if (mirrored) {
            // Mirroring reflects the value across the range, so the right dial sweeps the opposite
            // way.
            value = 130816 - value;
        }
        int base = value;
        int needle;
        if (mirrored) {
            needle = base - wobble;
        } else {
            needle = base + wobble;
        }
        // The needle is clamped only at the end its wobble pushes towards: 130816 for the left
        // dial and 0 for the right.
        if (!mirrored && needle >= 130816) {
            needle = 130816;
        } else if (mirrored && needle <= 0) {
            needle = 0;
        }
        int valueAngle = value + 65536;
        int needleAngle = needle + 65536;
        // Pass 0 draws the coloured face, the hub and a wider black needle. Pass 1 then draws a
        // narrower white needle on top of it, which leaves a black outline.
        for (int pass = 0; pass < 2; pass++) {
            int spread = (pass & 1) == 0 ? 1280 : 0;
            int sideGrow = (pass & 1) == 0 ? -1 : -3;
            int tipGrow = (pass & 1) == 0 ? 2 : 0;
            int x1 = x + (sampleSine(needleAngle - 5120 - spread) * (sideGrow + 17) >> 15);
            int y1 = y + (sampleCosine(needleAngle - 5120 - spread) * (sideGrow + 17) >> 15);
            int x2 = x + (sampleSine(needleAngle + 5120 + spread) * (sideGrow + 17) >> 15);
            int y2 = y + (sampleCosine(needleAngle + 5120 + spread) * (sideGrow + 17) >> 15);
            int tipX = x + (sampleSine(needleAngle) * (tipGrow + 25) >> 15);
            int tipY = y + (sampleCosine(needleAngle) * (tipGrow + 25) >> 15);
            int midX = (x1 + x2 >> 1) + tipX >> 1;
            int midY = (y1 + y2 >> 1) + tipY >> 1;
            if (pass == 0) {
                int horizontal = ((needleAngle + 16128) / 32768 & 3 & 1) == 0 ? 1 : 0;
                // Angles are offset by 65536, and 32768 units count as one quadrant.
                int quadrant = needleAngle >> 15 & 3;
                if (locked) {
                    graphics.setColor(16743936);
                } else if (!mirrored) {
                    graphics.setColor(pickColor(valueAngle - 65536, broken, bonus));
                } else {
                    graphics.setColor(pickColor(131072 - (valueAngle - 65536), broken, bonus));
                }
                // The face is filled one quadrant-shaped clip at a time, so only the sector the
                // needle has swept is coloured.
                if (leftSide != 0) {
                    if (quadrant == 3) {
                        clipTo(0, 0, x, y);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                    if (quadrant < 2) {
                        clipTo(0, 0, x, 149);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                    if (quadrant == 1) {
                        clipTo(x, y, 128, 149);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                } else {
                    if (quadrant == 0) {
                        clipTo(x, 0, 128, y);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                    if (quadrant > 1) {
                        clipTo(x, 0, 128 - x, 149);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                    if (quadrant == 2) {
                        clipTo(0, y, x, 149);
                        graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                    }
                }
                int clipX;
                int clipWidth;
                int clipY;
                int clipHeight;
                if (leftSide != 0) {
                    if (horizontal == 0) {
                        clipX = 0;
                        clipWidth = x;
                        clipY = 0;
                        clipHeight = midY;
                        if (tipX >= x) {
                            clipX = x;
                            clipWidth = 128;
                            clipY = midY;
                            clipHeight = 149;
                        }
                    } else {
                        clipX = midX;
                        clipWidth = quadrant == 2 ? x - midX : 128;
                        clipY = 0;
                        clipHeight = y;
                        if (tipY >= y) {
                            clipX = 0;
                            clipWidth = midX;
                            clipY = y;
                            clipHeight = 149;
                        }
                    }
                } else if (horizontal == 0) {
                    clipX = x;
                    clipWidth = 128;
                    clipY = 0;
                    clipHeight = midY;
                    if (tipX <= x) {
                        clipX = 0;
                        clipWidth = x;
                        clipY = midY;
                        clipHeight = 149;
                    }
                } else {
                    clipX = midX;
                    clipWidth = 128;
                    clipY = y;
                    clipHeight = 149;
                    if (tipY <= y) {
                        clipX = quadrant == 1 ? x : 0;
                        clipWidth = midX - clipX;
                        clipY = 0;
                        clipHeight = y;
                    }
                }
                clipTo(clipX, clipY, clipWidth, clipHeight);
                graphics.fillArc(x - 11, y - 11, 23, 23, 0, 360);
                // The clip must be reset to the full 128x149 screen before the hub is drawn.
                clipTo(0, 0, 128, 149);
                graphics.setColor(16777215);
                graphics.fillArc(x - 8, y - 8, 17, 17, 0, 360);
                graphics.setColor(0);
                graphics.drawArc(x - 8, y - 8, 17, 17, 0, 360);
                graphics.setColor(767275);
                graphics.fillArc(x - 5, y - 5, 11, 11, 0, 360);
            }
            graphics.setColor((pass & 1) == 0 ? 0 : (int) (packedWhite >> 32));
            fillTriangle(x1, y1, x2, y2, tipX, tipY);
        }
    }

}
