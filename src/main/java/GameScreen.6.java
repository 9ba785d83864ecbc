import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int menuEntryYs[], menuSelectedIndex, menuScrollOffset;
    private static byte endChunk[] = "IEND".getBytes(), dataChunk[] = "IDAT".getBytes();
    private static byte takeImg[] = new byte[4905], matrix_in[] = new byte[4905];
    private static int bufPos;
    private static int mapSelMenu = -1, menuState = -1;
    private static int clipX, clipY, clipWidth, clipHeight;
    private static int tick;
    private static boolean menuLocked;
    private static int[] raceBuf;
    private static DataInputStream dis;
    private static boolean mapUseFlags[] = new boolean[20];
    private static boolean repaintRequested;
    private static Graphics sg;
    private static boolean frameDrawn;
    private static ByteArrayOutputStream yesBuf;
    private static boolean normalInput;
    private static boolean canThrow;
    public static boolean paused;
    private static boolean renderNeeded;
    public static Thread thr;
    private static GameScreen screen;
    private static int scrollPosition;
    private static String textBuffer;
    private static short inpBuf[] = new short[1500];
    private static short inpBuf2[] = new short[250];
    private static short listEntries[] = new short[200];
    private static int inpBufPos, listEntryCount, scrollLineCount, lineOffsetCount, viewHeight, textHeight;
    private static int visibleLines, pageCount, maxScrollLine;
    private static int savedBoxX, savedBoxY, savedBoxWidth, savedBoxHeight, savedTextX, savedTextY;
    private static int boxX, boxY, boxWidth, boxHeight, textX, textY;
    private static int maxLineWidth, boxFont, scrollLine;
    private static boolean textVisible;
    private static String inputText;
    private static boolean inputActive;
    private static int inputMode, inputKey, inputStartTick, inputCursor;
    private static boolean inputEdited;
    private static boolean inputDone;
    private static short dataTables[][];
    private static int transformBuf[] = new int[4], token[] = new int[18];
    private static int currentListXOff;
    private static short tileData[], tileDefectives[], sineTable[];
    private static int changedByUserTimeOut;
    private static int[] map_des_record, map_des_tankpos;
    private static String[] map_des_bestrecord;
    private static int[] map_des_speed_x, map_des_speed_y;
    private static sample samples[];
    private static int raceMode;
    private static int map_des_players;

    private static void drawList(int style, int x, int y, int scroll)
    {
        if(!textVisible)
        return;
        int lastColor = sg.getColor();
        int baseStyle = style;
        int pos = 0;
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipW = clipWidth;
        int savedClipH = clipHeight;
        int clipRight = savedClipX + savedClipW;
        int clipBottom = savedClipY + savedClipH;
        int top;
        // The clip covers the text rows of the box, plus one pixel above and below, within the
        // 0-128 screen width and the caller's clip.
        int bottom = (top = y - 1) + boxHeight - (textY - boxY << 1) + 2;
        int left = savedClipX < 0 ? 0 : savedClipX;
        int upper = top > savedClipY ? top : savedClipY;
        setClipRect(left, upper, (128 < clipRight ? 128 : clipRight) - left, (bottom < clipBottom ? bottom : clipBottom) - upper);
        // Text runs are six words each. Negative words are one-word switches: -1 keeps the base
        // style, -2 to -16383 select a mapped style, -16384 restores the colour and anything lower
        // sets black.
        while(pos < inpBufPos)
        {
            if(inpBuf[pos] >= 0)
            {
                // text run: start, length, x, y, (unused), height
                runBlock:
                {
                    int rowY;
                    if((rowY = inpBuf[pos + 3] - scroll) > -inpBuf[pos + 5] && rowY <= viewHeight)
                    {
                        int drawY = rowY + y;
                        int drawX = x + inpBuf[pos + 2];
                        short start = inpBuf[pos];
                        short length = inpBuf[pos + 1];
                        int drawStyle = style;
                        int plainStyle;
                        if((plainStyle = style & ~0x8000) == 102)
                        {
                            // Style 102 stays hidden until changedByUserTimeOut reaches 500, then
                            // it is drawn in style 0x8001.
                            if(changedByUserTimeOut < 500)
                            break runBlock;
                            drawStyle = 0x8001;
                        }
                        String msg = textBuffer.substring(start, start + length);
                        if(plainStyle != 100 && plainStyle != 101)
                        {
                            drawText(applyFontStyle(drawStyle, true), msg, drawX, drawY, 20);
                        } else
                        {
                            int ww = measureText(drawStyle, msg);
                            drawCallout(drawY + (getFontHeight(0) + getFontHeight(0) / 6), drawX, ww, false);
                            int fontStyle = drawStyle == 100 ? 0x8002 : 0x8001;
                            int labelX = drawX + ww / 2;
                            int labelY = drawY + ((getFontHeight(0) + getFontHeight(0) / 6 - getFontHeight(fontStyle)) / 2 + 1);
                            drawText(applyFontStyle(fontStyle, true), msg, labelX, labelY, 17);
                        }
                    } else
                    if(rowY >= 0)
                    break;
                }
                pos += 6;
                continue;
            }
            // negative entries switch the style or the colour
            int v;
            if((v = -inpBuf[pos] - 1) < 16383)
            style = v == 0 ? baseStyle : mapKeyToCode(v);
            else
            {
                v -= 16383;
                sg.setColor(v == 0 ? lastColor : 0);
            }
            pos++;
        }

        for(int i = 0; i < listEntryCount; i += 4)
        {
            int yyPos;
            if((yyPos = listEntries[i + 2] - scroll) >= -listEntries[i + 3] && yyPos < viewHeight)
            {
                int entryX = x + listEntries[i + 1];
                short kind = listEntries[i];
                int hhh = yyPos + y;
                int sstx = entryX;
                int entry = kind;
                if(kind >= 10 && entry < 28)
                {
                    int wok = sstx;
                    // Entries 10-27 form the ranking: entry%6 is the row and entry/6 picks the
                    // value shown. 0 shows record/10, 1 shows speed_x and 2 shows speed_y.
                    entry -= 10;
                    int tPos = map_des_tankpos[entry % 6];
                    int x1 = clipX;
                    int y1 = clipY;
                    int w1 = clipWidth;
                    int h1 = clipHeight;
                    if(raceMode == 1 && !samples[tPos].alive) {
                        sg.setColor(19085);
                        sg.fillRect(0, hhh, 128, getFontHeight(0x8002));
                    }
                    setClipRect(x1, y1, w1, h1);
                    wok += 2;
                    String str = "";
                    boolean f = true;
                    if(entry > 0) {
                        int kk = map_des_record[tPos] / 10;
                        if(entry / 6 == 1)
                        kk = map_des_speed_x[tPos];
                        if(entry / 6 == 2)
                        kk = map_des_speed_y[tPos];
                        int p1 = map_des_tankpos[(entry - 1) % map_des_players];
                        int kk1 = map_des_record[p1] / 10;
                        if(entry / 6 == 1)
                        kk1 = map_des_speed_x[p1];
                        if(entry / 6 == 2)
                        kk1 = map_des_speed_y[p1];
                        // The row number is drawn only when the value differs from the previous
                        // row, so tied rows share the rank above. Row 0 always shows its number.
                        f = kk != kk1;
                    }
                    if(f) {
                        String kk = str + "" + (entry % 6 + 1) + ". ";
                        drawText(0x8002, kk, wok, hhh, 20);
                        sstx = wok + textWidth(0x8002, kk);
                    } else
                    sstx = wok + textWidth(0x8002, "8.");
                    getFontHeight(0x8002);
                    String name = samples[tPos].name.toUpperCase() + " ";
                    String info1 = "" + map_des_bestrecord[tPos];
                    if(entry / 6 == 1)
                    info1 = "" + map_des_speed_x[tPos];
                    if(entry / 6 == 2)
                    info1 = "" + map_des_speed_y[tPos];
                    // The value is right-aligned at x=122, and the name gets what is left up to
                    // two pixels before it.
                    int hj = 120 - textWidth(0x8002, info1);
                    int nameWidth = hj - sstx;
                    int nameX = sstx;
                    int x2 = clipX;
                    int y2 = clipY;
                    int w2 = clipWidth;
                    int h2 = clipHeight;
                    setClipRect(sstx, y2, nameWidth, h2);
                    // names wider than the column sway back and forth
                    if(textWidth(0x8002, name) > nameWidth) {
                        // The name swings by overflow times a 14-bit sine fraction around a
                        // midpoint. Example: a 60 px name in a 50 px column gives overflow 6, so
                        // the shift runs from 0 to -12. The phase moves one step every 16 ticks.
                        int overflow = textWidth(0x8002, name) + 2 - nameWidth >> 1;
                        nameX += -(overflow + (sineTable[tick >> 4 & 0x1ff] * overflow >> 14));
                    }
                    drawText(0x8002, name, nameX, hhh, 20);
                    setClipRect(x2, y2, w2, h2);
                    drawText(0x8002, info1, 122, hhh, 24);
                    setClipRect(clipX, y1, clipWidth, h1);
                }
                if(entry >= 100 && entry < 110)
                {
                    int hk = hhh + getFontHeight(0x9002);
                    drawText(0x9002, "" + (entry - 99) + ".", sstx, hk, 36);
                }
                if(entry >= 200 && entry < 210)
                {
                    getFontHeight(0x9002);
                    getFontHeight(0x8001);
                }
            } else
            if(yyPos >= 0)
            break;
        }

        setClipRect(savedClipX, savedClipY, savedClipW, savedClipH);
        sg.setColor(lastColor);
    }

    private static void drawLabel(int font, String text, int x, int y, int width, int height, int insetX, int insetY,
    int alignment, boolean applyClip)
    {
        layoutText(0, font, text, x, y, width, height, insetX, insetY, alignment, applyClip, true);
    }

    private static void layoutText(int mode, int font, String text, int x, int y, int width, int height, int insetX,
    int insetY, int alignment, boolean applyClip, boolean measure) {
        if(measure) {
            int th = height - (insetY << 1);
            int tw = width - (insetX << 1);
            wrapText(-1, font, text, tw - 2, th, applyClip, true);
            // The line count is at least 1 even when the font is taller than the area.
            if((visibleLines = th / getFontHeight(font)) < 1) {
                visibleLines = 1;
            }
            pageCount = 1;
            for(int i = 1; i < lineOffsetCount; i++) {
                // This walks line offsets, starting a new page once a line lies a full view height
                // below the current page start. scrollLine is borrowed for this and reset to 0
                // below.
                if(inpBuf2[i] - inpBuf2[scrollLine] >= viewHeight) {
                    scrollLine = i - 1;
                    pageCount++;
                }
            }
            maxScrollLine = scrollLineCount - 1;
        } else {
            wrapText(0, font, text, width - (insetX << 1), height - (insetY << 1), applyClip, false);
        }
        boxX = x + insetX;
        boxY = y + insetY;
        boxWidth = width - (insetX << 1);
        boxHeight = height - (insetY << 1);
        textX = boxX;
        textY = boxY;
        int contentHeight;
        if((contentHeight = textHeight) < boxHeight) {
            textY += boxHeight - contentHeight >> 1;
        }
        if(alignment != 0) {
            if(pageCount == 1) {
                int spare = height - (insetY << 1) - contentHeight;
                // Vertical bits 4+8 shrink the box around the content; 4 alone moves it to the
                // bottom and 8 alone to the top. This applies only to single-page text.
                if((alignment & 4) != 0 && (alignment & 8) != 0) {
                    boxY += spare >> 1;
                    boxHeight -= spare;
                } else if((alignment & 4) != 0) {
                    boxY = textY = boxY + boxHeight - contentHeight;
                    boxHeight = contentHeight;
                } else if((alignment & 8) != 0) {
                    textY = boxY;
                    boxHeight = contentHeight;
                }
            }
            int spareWidth = width - (insetX << 1) - maxLineWidth;
            // Horizontal bits work the same way. With width 100, insets 4 and lines 60 wide, bits
            // 1+2 give spare 32, so boxX moves by 16 and boxWidth is 60.
            if((alignment & 1) != 0 && (alignment & 2) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth;
            } else if((alignment & 1) != 0) {
                boxX += spareWidth >> 1;
                boxWidth -= spareWidth >> 1;
            } else if((alignment & 2) != 0) {
                boxWidth -= spareWidth >> 1;
            }
        }
        // The insets were taken off for the layout and are added back, so the box includes the
        // padding.
        boxX -= insetX;
        boxY -= insetY;
        boxWidth += insetX << 1;
        boxHeight += insetY << 1;
        boxFont = font;
        scrollLine = 0;
        if(applyClip) {
            savedBoxX = boxX;
            savedBoxY = boxY;
            savedBoxWidth = boxWidth;
            savedBoxHeight = boxHeight;
            savedTextX = textX;
            savedTextY = textY;
        }
    }

    private static boolean scrollLines(int direction) {
        // The scroll position has 10 fractional bits. Going up from partway through a line first
        // snaps back to that line's start instead of moving a whole line.
        if(direction == 4 && (scrollPosition & 0x3ff) != 0 && !isScrolling()) {
            startScroll(250, -(scrollPosition - (inpBuf2[scrollLine] << 10)));
            return true;
        }
        // Direction 2 moves down and 4 moves up. False means the end was already reached and
        // nothing moves.
        if(direction == 2 && ++scrollLine > maxScrollLine) {
            scrollLine = maxScrollLine;
            return false;
        }
        if(direction == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        startScroll(250, (inpBuf2[scrollLine] << 10) - scrollPosition);
        return true;
    }

    private static String readTextInput(String prompt, String initial, int maxLength, int inputType) {
        inputEdited = false;
        inputMode = 6;
        if(initial == null) {
            inputText = "";
        } else {
            inputText = initial;
        }
        inputCursor = 0;
        inputActive = true;
        inputDone = false;
        inputKey = -1;
        inputStartTick = tick;
        boolean savedNormalInput = normalInput;
        normalInput = false;
        resetInput();
        renderNeeded = true;
        // This loop runs on the caller's thread and returns when input is finished or the thread
        // is cleared. While paused, it polls every 100 ms.
        while(!inputDone && thr != null) {
            while(paused) {
                try {
                    Thread.sleep(100L);
                } catch(Exception exception) { }
                if(thr == null) {
                    break;
                }
            }
            updateTimer();
            checkKeys();
            if(thr == null) {
                break;
            }
            // The loop repeats until a frame has actually been drawn and no further repaint was
            // asked for in the meantime.
            do {
                screen.requestRepaint();
                repaintRequested = false;
                try {
                    Thread.yield();
                } catch(Exception exception1) { }
            } while(!frameDrawn || repaintRequested);
            renderNeeded = false;
        }
        inputActive = false;
        // The caller's input mode is restored. A null initial text is returned as "" if unchanged.
        normalInput = savedNormalInput;
        return inputText;
    }

    private static void loadTable(int index, int count) {
        try {
            if(dataTables == null) {
                dataTables = new short[4][];
            }
            if(dataTables[index] != null) {
                return;
            }
            // The slot is set before reading, so a failed read leaves it non-null and later calls
            // return early without loading again.
            dataTables[index] = new short[count + 1];
            openResource((new StringBuffer()).append("k").append(index).toString(), 0L);
            for(int i = 0; i < count; i++) {
                dataTables[index][i] = dis.readShort();
            }
            closeResourceStream();
        } catch(Exception exception) { }
    }

    private static short readSlotA(int slot) {
        // The top bits choose the table and the low 13 bits choose the entry. For example, slot
        // 0x4005 reads record offset dataTables[2][6], and fields lie 2, 3 and 4 words past that
        // offset.
        int tableIdx = slot >>> 13;
        return dataTables[tableIdx][3 + dataTables[tableIdx][(slot & 8191) + 1]];
    }

    private static short readSlotB(int slot) {
        int tableIdx = slot >>> 13;
        return dataTables[tableIdx][4 + dataTables[tableIdx][(slot & 8191) + 1]];
    }

    private static short readSlotC(int slot) {
        int tableIdx = slot >>> 13;
        return dataTables[tableIdx][2 + dataTables[tableIdx][(slot & 8191) + 1]];
    }

    // Builds a grid of 64x75 cells listing the objects that touch each cell:
    // the first pass counts, the second fills the index.
    private static void buildTileMap(int tileSize) {
        short table[] = dataTables[2], cells[] = null;
        tileDefectives = new short[1000];
        for(int tp = 0; tp < 2; tp++) {
            int i = table[1];
            short types = table[i++];
            i += 2;
            int cols = (table[i++] + 64 - 1) / 64;
            int rows = (table[i++] + 75 - 1) / 75;
            if(tp == 0) {
                cells = new short[cols * rows];
            } else {
                // Entries start after the cols*rows+1 offset words. Each slot k+1 holds cell k's
                // write cursor, and it ends at the start of cell k+1.
                int foundX = cols * rows + 1;
                for(int j = 0; j < cols * rows; j++) {
                    short count = cells[j];
                    cells[j] = (short)foundX;
                    foundX += count;
                }

                short c[] = new short[foundX];
                c[0] = cells[0];
                for(int j = 0; j < cols * rows; j++) {
                    c[j + 1] = cells[j];
                }
                cells = c;
            }
            while(true) {
                int j = i++;
                int chunkRefs;
                // Bits 0-7 of the record word give the parameter count, and bits 8-13 give the
                // shape kind. A zero count ends the list.
                if((chunkRefs = table[j] & 16383) == 0) {
                    break;
                }
                // With more than one type, a bit mask follows. Each set bit makes that parameter
                // take `types` words, of which only the first is read. The token array holds at
                // most 18 parameters.
                int iftz = types > 1 ? (int)table[i++] : 0;
                int np = chunkRefs & 255;
                for(int k = 0; k < np; k++) {
                    token[k] = table[i];
                    i += (iftz & 1) == 0 ? 1 : types;
                    iftz >>= 1;
                }
                int x = token[0];
                int y = token[1];
                int w, h;
                switch(chunkRefs >> 8) {
                case 0: // '\0'
                    // A frame of -1 means there is nothing to place. Transforms whose bit is set
                    // in 202 (1, 3, 6 or 7) swap width and height. The position given is the
                    // centre and is turned into the top-left corner.
                    if(token[2] != -1) {
                        w = getFrameWidth(token[2] >> 3);
                        h = getFrameHeight(token[2] >> 3);
                        if((1 << (token[2] & 7) & 202) != 0) {
                            int t = w;
                            w = h;
                            h = t;
                        }
                        x -= w >> 1;
                        y -= h >> 1;
                        break;
                    }
                    continue;

                case 1: // '\001'
                case 4: // '\004'
                    w = token[3];
                    h = token[4];
                    break;

                case 2: // '\002'
                    // Here the second pair is a corner rather than a size, so the rectangle is
                    // made positive whatever order the corners come in.
                    w = token[3] - x;
                    h = token[4] - y;
                    if(w < 0) {
                        x += w;
                        w = -w;
                    }
                    if(h < 0) {
                        y += h;
                        h = -h;
                    }
                    break;

                default:
                    x = 0;
                    y = 0;
                    w = cols << 6;
                    h = rows * 75;
                    break;
                }
                int rx = x + w, ry = y + h;
                // Objects that reach outside the map bounds in the header are left out of the
                // grid.
                if(x >= 0 && y >= 0 && rx <= table[table[1] + 3] && ry <= table[table[1] + 4]) {
                    int x1 = x / 64, y1 = y / 75;
                    int x2 = (rx + 64 - 1) / 64, y2 = (ry + 75 - 1) / 75;
                    for(int yk = y1; yk < y2; yk++) {
                        // An object is listed only in every third row and column of its span, plus
                        // the last one. A single cell therefore does not list every object that
                        // overlaps it.
                        if((yk - y1) % 3 == 0 || yk == y2 - 1) {
                            for(int xk = x1; xk < x2; xk++) {
                                if((xk - x1) % 3 == 0 || xk == x2 - 1) {
                                    if(tp == 0) {
                                        cells[yk * cols + xk]++;
                                    } else {
                                        // The cursor sits one slot to the right, so after filling,
                                        // slot k+1 holds the end of cell k. Record offsets are
                                        // stored as short, so they must stay below 32768.
                                        cells[cells[yk * cols + xk + 1]++] = (short)j;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        currentListXOff = 16385;
        tileData = cells;
    }

    private static void drawScaled(int index, int object, int x, int y, int width, int height) {
        transformBuf[0] = 0;
        transformBuf[1] = 65536;
        drawSprite(index, transformBuf, 1, x, y, 1024, 0);
    }
}
