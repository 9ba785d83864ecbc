import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static final int VIEWPORT_HEIGHT = 149;
    private static final int VIEWPORT_WIDTH = 128;
    /**
     * These are the cell sizes for layer culling, about half the viewport in each direction.
     */
    private static final int HALF_WIDTH = 64;
    private static final int HALF_HEIGHT = 75;
    private static int[] palette;
    private static int frameCounter;
    private static int bodyCount;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] chunkDataTag = "IDAT".getBytes();
    private static int bestTime2;
    private static int angleIndex;
    private static int clipX2;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int clearLevelCells;
    private static byte[] paletteData;
    private static byte[] dataBlock;
    private static boolean initDone;
    private static int[] heightSamples = new int[20];
    private static boolean[] flags2 = new boolean[20];
    private static Graphics graphics2;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    public static boolean isRunning;
    private static GameMidlet midlet;
    private static String hintText;
    private static String hudText;
    private static short[][] tileGrid;

    /**
     * Three banks of 6 arguments for the current sprite op.
     */
    private static int[] argBuffer = new int[18];
    private static int activeLayer;
    private static short[] layerCells;
    private static short[] sortQueue;
    private static Random random;

    private static int[] carColors;
    private static int colorCount;

    private static short[] sineTable;

    private static int dirX;
    private static int dirY;
    private static int[] modeTable;
    private static int modeIndex;
    private static byte activeSpriteIndex;
    private static int[] keyMap;

    private static void drawSprite(int index, int[] weights, int count, int baseX, int baseY, int scale, int mode) {
        int colorOffset = weights[0];
        short[] spriteData = tileGrid[index >>> 13];
        int pos;

        int originX;
        int originY;

        pos = spriteData[(index & 0x1FFF) + 1];

        short rowStride = spriteData[pos++];

        if (scale != 1024) {
            originX = baseX - anchorX(scale, readSlotA(index));
            originY = baseY - anchorY(scale, readSlotB(index));
        } else {
            originX = baseX - ((mode != 4) ? spriteData[pos] : spriteData[pos + 2] - spriteData[pos]);
            originY = baseY - spriteData[pos + 1];
        }

        if (originX >= VIEWPORT_WIDTH || originY >= VIEWPORT_HEIGHT) {
            return;
        }

        if (originX + spriteData[pos + 2] <= 0 || originY + spriteData[pos + 3] <= 0) {
            return;
        }

        short[] cells = null;
        int queued = 0;

        // collect the entries of the visible grid cells into a min-heap
        if (index + 1 == activeLayer) {
            cells = layerCells;

            // Ceiling division; for example, a width of 130 gives (130 + 63) / 64 = 3 cells.
            int cellsWide = (spriteData[pos + 2] + HALF_WIDTH - 1) / HALF_WIDTH;
            int cellsHigh = (spriteData[pos + 3] + HALF_HEIGHT - 1) / HALF_HEIGHT;

            // Three cells from the one under the viewport's top-left corner always reach past the
            // far edge: 3 * 64 = 192 >= 128 + 63 and 3 * 75 = 225 >= 149 + 74. Java division
            // truncates toward zero, and the bounds check drops negative cells.
            for (int cy = -originY / HALF_HEIGHT; cy < -originY / HALF_HEIGHT + 3; cy++) {
                for (int cx = -originX / HALF_WIDTH; cx < -originX / HALF_WIDTH + 3; cx++) {
                    if (cx < 0 || cy < 0 || cx >= cellsWide || cy >= cellsHigh) {
                        continue;
                    }

                    int cellIndex = cy * cellsWide + cx;

                    // cells starts with a cell index where cell k's entries run from cells[k] up
                    // to cells[k + 1], so the index needs one more slot than there are cells.
                    for (int entry = cells[cellIndex]; entry < cells[cellIndex + 1]; entry++) {
                        int pushed = queued++;
                        short sample = cells[entry];
                        int parent;
                        short candidate;

                        // Sift-up for a binary min-heap where the parent of i is (i - 1) >> 1.
                        // Entries are offsets into spriteData, so popping them in order draws ops
                        // in data order.
                        for (; pushed > 0 && (candidate = sortQueue[parent = pushed - 1 >> 1]) > sample; pushed = parent) {
                            sortQueue[pushed] = candidate;
                        }

                        sortQueue[pushed] = sample;
                    }
                }
            }

            // The sentinel marks the end of the heap, so sortQueue needs room for one slot more
            // than the number of queued entries.
            sortQueue[queued] = 32767;
        }

        pos += 4;

        for (; ; ) {
            if (cells != null) {
                if ((pos = sortQueue[0]) == 32767) {
                    break;
                }
                // Popping removes every heap entry equal to pos, so an offset listed in several
                // overlapping cells is drawn only once. Vacated leaves get 32767 rather than
                // shrinking queued, so they always sink below real offsets.
                for (; ; ) {
                    int parent = 0;

                    int left;

                    // The right child may sit at index queued; that slot holds the 32767 sentinel,
                    // so the comparison still picks the left child.
                    for (; (left = parent + parent + 1) < queued; parent = left) {
                        int descent = left + 1;
                        short value = sortQueue[left];

                        if (value > sortQueue[descent]) {
                            value = sortQueue[left = descent];
                        }

                        sortQueue[parent] = value;
                    }

                    sortQueue[parent] = 32767;

                    if (sortQueue[0] != pos) break;
                }
            }

            short op;

            if ((op = spriteData[pos++]) == 0) {
                break;
            }

            // With more than one keyframe row, each op carries a mask word. A set bit means that
            // argument is blended across rows rowStride apart, and a clear bit means it is read
            // once.
            short extra = (rowStride > 1) ? spriteData[pos++] : 0;

            int limit = op & 255;
            int bitMask = extra;

            for (int bit = 0; bit < limit; bitMask >>= 1) {
                if ((bitMask & 1) == 0) {
                    // A plain argument goes into all three banks unchanged: 0..5 holds the blend,
                    // 6..11 the colorOffset row, and 12..17 the per-channel RGB565 blend. This
                    // caps an op at 6 arguments.
                    argBuffer[bit + 6] = argBuffer[bit] =
                            argBuffer[bit + 12] = spriteData[pos++];

                    bit++;
                } else {
                    int weighted = 0;
                    int red = 0;
                    int green = 0;
                    int blue = 0;

                    for (int t = 0; t < count; ++t) {
                        int value = spriteData[pos + weights[t << 1]];
                        // weights holds (row offset, weight) pairs after weights[0]. If the
                        // weights sum to 65536, the rounded >> 4 values sum to 4096, so the >> 12
                        // below gives a rounded weighted mean.
                        int w = (weights[(t << 1) + 1] + 8) >> 4;

                        weighted += value * w;
                        red += (value & 0xF800) * w;
                        green += (value & 0x7E0) * w;
                        blue += (value & 0x1F) * w;
                    }

                    argBuffer[bit] = weighted + 2048 >> 12;
                    argBuffer[bit + 6] = spriteData[pos + colorOffset];

                    // Each channel is masked on its own after rounding, so a carry from blue or
                    // green cannot spill into the next channel.
                    argBuffer[bit + 12] = ((red + 4194304 & 0xF800000) |
                            (green + 65536 & 0x7E0000) | (blue + 2048 & 0x1F000)) >> 12;

                    pos += rowStride;
                    bit++;
                }
            }

            // expand the RGB565 color to RGB888
            int packed = argBuffer[14];
            // Each channel's top bits are copied into its low bits; for example, 0xFFFF becomes
            // 0xFFFFFF and 0x0000 stays 0.
            graphics2.setColor((packed & 0xF800) * 264 & 0xFF0000 | (packed & 0x7E0) * 65 >> 1 & 0xFF00
                    | (packed & 0x1F) * 33 >> 2 & 0xFF);

            if ((op & 0x4000) != 0x4000) {
                boolean flipped;
                int arg;

                flipped = (op & 0x8000) == 0x8000;
                arg = op & 0x3FFF;

                if (flipped) {
                    int kind = index;
                    int hud;

                    if (kind == 0 || kind == 1 || kind == 5 || kind == 3 || kind == 4 || kind == 7) {
                        hud = readSlotC(kind);
                        // Only the low 24 bits of the offset from readSlotC are kept,
                        // sign-extended by the << 8 >> 8 pair.
                        argBuffer[1] = hud + (argBuffer[1] - hud << 8 >> 8);
                        if (arg >> 8 == 0) {
                            int code;
                            // argBuffer[8] packs a frame id above a 3-bit transform code. -1 means
                            // nothing to draw, and -1 >> 3 is still -1.
                            int tileId = (code = argBuffer[8]) >> 3;
                            int tileFlags = code & 7;
                            if (tileId != -1) {
                                int px;
                                int py;

                                if ((modeTable[modeIndex] == 0 || modeTable[modeIndex] == 3) && tileId >= 58 && tileId <= 62) {
                                    byte slot = activeSpriteIndex;
                                    if (slot >= 0 && slot < 6) {
                                        px = argBuffer[0];
                                        py = argBuffer[1];
                                        keyMap[slot * 4 + 6] = keyMap[slot * 4 + 4];
                                        keyMap[slot * 4 + 7] = keyMap[slot * 4 + 5];
                                        keyMap[slot * 4 + 4] = px;
                                        keyMap[slot * 4 + 5] = py;
                                    }
                                }
                                if (modeTable[modeIndex] == 0 && tileId >= 7 && tileId <= 14) {
                                    argBuffer[8] = -1;
                                } else if (modeTable[modeIndex] == 3 && tileId >= 7 && tileId <= 13) {
                                    argBuffer[8] = -1;
                                } else {
                                    argBuffer[8] = tileId << 3 | tileFlags;
                                }
                            } else {
                                argBuffer[8] = tileId << 3 | tileFlags;
                            }
                        }
                    }
                }

                int destX = argBuffer[0];
                int destY = argBuffer[1];

                // Mode 4 mirrors each primitive horizontally and then shifts it by readSlotA, so
                // the mirrored sprite keeps its anchor.
                if (mode == 4) {
                    switch (arg >> 8) {
                        case 0:
                            if (argBuffer[8] == -1) {
                                // This skips straight to the next op in the outer loop.
                                continue;
                            }
                            int parity = getFrameWidth(argBuffer[8] >> 3);

                            if ((1 << (argBuffer[8] & 7) & 202) != 0) {
                                parity = getFrameHeight(argBuffer[8] >> 3);
                            }

                            destX = -destX - (parity & 1);
                            // Toggles the transform code so the frame is drawn mirrored.
                            argBuffer[8] ^= ((argBuffer[8] - 1 & 2) == 0) ? 7 : 4;
                            break;
                        case 1:
                            // The rectangle's width is subtracted so the mirrored rectangle covers
                            // the same span.
                            destX = -destX - argBuffer[3];
                            break;
                        case 2:
                            destX = -destX;
                            argBuffer[3] = -argBuffer[3];
                            break;
                        case 3:
                            destX = -destX;
                            break;
                    }

                    destX += readSlotA(index);
                }

                destX += originX;
                destY += originY;

                switch (arg >> 8) {
                    case 0:
                        if (argBuffer[8] != -1) {
                            drawFrame(argBuffer[8] >> 3, destX, destY, 3, argBuffer[8] & 7);
                        }
                        break;
                    case 1:
                        graphics2.fillRect(destX, destY, argBuffer[3], argBuffer[4]);
                        break;
                    case 2:
                        graphics2.drawLine(destX, destY, originX + argBuffer[3], originY + argBuffer[4]);
                        break;
                    case 3: {
                        byte slot = activeSpriteIndex;
                        if (slot >= 0 && slot < 6) {
                            keyMap[(slot << 2) + 2] = keyMap[slot << 2];
                            keyMap[(slot << 2) + 3] = keyMap[(slot << 2) + 1];
                            keyMap[slot << 2] = argBuffer[0];
                            keyMap[(slot << 2) + 1] = argBuffer[1];
                        }
                        break;
                    }
                    case 4: {
                        int stepY = getFrameHeight(argBuffer[2] >> 3);
                        int stepX = getFrameWidth(argBuffer[2] >> 3);

                        // 202 has bits 1, 3, 6 and 7 set; for those transform codes the frame's
                        // width and height swap.
                        if ((1 << (argBuffer[2] & 7) & 202) != 0) {
                            int swap = stepX;
                            stepX = stepY;
                            stepY = swap;
                        }

                        int width = argBuffer[3];
                        int height = argBuffer[4];

                        int cx = destX;
                        int cy = destY;
                        int cxEnd = destX + width;
                        int cyEnd = destY + height;

                        // The clip is set to the intersection of the tile area and the current
                        // clip, so tiling never paints outside either; applyClip afterwards
                        // restores the clip.
                        if (cx < clipX2) {
                            cx = clipX2;
                        }
                        if (cy < clipY) {
                            cy = clipY;
                        }
                        if (cxEnd > clipWidth + clipX2) {
                            cxEnd = clipWidth + clipX2;
                        }
                        if (cyEnd > clipHeight + clipY) {
                            cyEnd = clipHeight + clipY;
                        }

                        graphics2.setClip(cx, cy, cxEnd - cx, cyEnd - cy);
                        int endX = destX + argBuffer[3];
                        int endY = destY + argBuffer[4];
                        // Moves the start to the first tile at or before 0 while keeping the tile
                        // phase; for example, destX -70 with stepX 32 becomes -6.
                        if (destX < 0) {
                            destX -= destX / stepX * stepX;
                        }
                        if (destY < 0) {
                            destY -= destY / stepY * stepY;
                        }
                        if (endX > 128) {
                            endX = 128;
                        }
                        if (endY > 149) {
                            endY = 149;
                        }
                        for (int row = destY; row < endY; row += stepY) {
                            for (int col = destX; col < endX; col += stepX) {
                                drawFrame(argBuffer[2] >> 3, col, row, 0, argBuffer[2] & 7);
                            }
                        }
                        applyClip();
                        break;
                    }
                }
            }
        }
    }

    private static int indexOfChar(int index, char ch) {
        // The font's characters run from dataBlock[index] to dataBlock[index + 1]. A character
        // that is not found maps to glyph 0.
        for (int i = 0; i < dataBlock[3 + (index + 1 - 3)] - dataBlock[3 + (index - 3)]; i++) {
            if (dataBlock[4 + (dataBlock[3 + (index - 3)] + i)] == ch) {
                return i;
            }
        }
        return 0;
    }

    private static void drawText(int index, String text, int x, int y) {
        int glyph;

        byte code;
        for (int i = 0; i < text.length(); x += dataBlock[1 + (dataBlock[0 + (index - 3)] + glyph)]) {
            glyph = indexOfChar(index, text.charAt(i++));

            // A code of 0 draws nothing, but the pen still advances by the glyph's width.
            if ((code = dataBlock[78 + (dataBlock[77 + (index - 3)] + glyph)]) > 0) {
                drawFrame(code - 1, x + dataBlock[2 + (dataBlock[1 + (index - 3)] + glyph)],
                        y + dataBlock[3 + (dataBlock[2 + (index - 3)] + glyph)], 20, 0);
            }
        }
    }

    private static int hashInt(int seed) {
        int h = seed;
        h ^= h << 13;
        return (h * (h * h * 15731 + 789221) + 1376312589) & Integer.MAX_VALUE;
    }

    private static int nextPositiveRandom() {
        if (random == null) {
            random = new Random();
        }

        return random.nextInt() & Integer.MAX_VALUE;
    }

    /**
     * Catmull-Rom spline with t from 0 to 256: t = 0 returns p1 and t = 256 returns p2; the basis
     * weights are scaled by 65536.
     */
    private static int cubicInterpolate(int p0, int p1, int p2, int p3, int t) {
        return (p1 * ((t * 2 * t * t >> 8) - t * 3 * t + 65536)
                + ((p2 - p0) >> 1) * ((t * t * t >> 8) - t * 2 * t + (t << 8))
                + p2 * ((t * -2 * t * t >> 8) + t * 3 * t)
                + ((p3 - p1) >> 1) * ((t * t * t >> 8) - t * t)) >> 16;
    }

    private static void fillFramedRect(int x, int y, int w, int h, int fill, int border, int thickness) {
        graphics2.setColor(fill);
        graphics2.fillRect(x, y, w, h);
        graphics2.setColor(border);

        for (int i = 0; i < thickness; i++) {
            // MIDP drawRect covers w + 1 by h + 1 pixels, so the outer ring reaches one pixel past
            // the filled area on the right and bottom.
            graphics2.drawRect(x + i, y + i, w - (i << 1), h - (i << 1));
        }
    }

    private static void drawColorBands() {
        int row = carColors[0] >> 16;
        int prevY = row << 16;

        int accumR = 0;
        int accumG = 0;
        int accumB = 0;
        int offsetY = prevY;
        int runColor = -1;
        int runStart = row;

        // entries come in pairs: a stop position in 16.16 fixed point and its color;
        // each screen row gets the coverage-weighted average of the stops it spans
        bands:
        for (int ci = 0; ci < colorCount; ci++) {
            int spanY = prevY;

            prevY = carColors[ci + ci];

            int color1 = carColors[ci + ci + 1];
            int cr = (color1 >> 16) & 255;
            int cg = (color1 >> 8) & 255;
            int cb = color1 & 255;

            while (true) {
                int coverage = 65536;

                // Coverage is the part of the current row [offsetY, offsetY + 1) inside the stop
                // span; for example, a span starting at 10.25 covers 49152 of row 10.
                if (spanY > offsetY) {
                    coverage -= spanY - offsetY;
                }

                if (prevY < offsetY + 65536) {
                    coverage -= offsetY + 65536 - prevY;
                }

                if (coverage != 65536) {
                    accumR += cr * coverage;
                    accumG += cg * coverage;
                    accumB += cb * coverage;
                }

                // A span ending inside the row moves on to the next stop and keeps the partial
                // sums for this row.
                if (prevY < offsetY + 65536) {
                    break;
                }

                // The sums are 16.16 weighted channels, and the shifts line each one up in RGB888
                // position.
                int color2 = (coverage == 65536) ? color1
                        : ((accumB >> 16) + ((accumG >> 8) & 0xFF00) + (accumR & 0xFF0000));

                // Consecutive rows of the same color are merged into one fillRect.
                if (color2 != runColor) {
                    if (runColor != -1) {
                        graphics2.setColor(runColor);
                        graphics2.fillRect(0, runStart, VIEWPORT_WIDTH, row - runStart);
                    }

                    runStart = row;
                    runColor = color2;
                }

                if (row >= VIEWPORT_HEIGHT) {
                    break bands;
                }

                row++;
                offsetY += 65536;
                accumB = 0;
                accumG = 0;
                accumR = 0;
            }
        }

        graphics2.setColor(runColor);
        graphics2.fillRect(0, runStart, VIEWPORT_WIDTH, row - runStart);
    }

    private static void fillGradientRows(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        if (y >= VIEWPORT_HEIGHT) {
            return;
        }

        if (y + height < 0) {
            return;
        }

        if (height < 0) {
            return;
        }

        // stepSize is rows per band in 8.8 fixed point; stepRows adds one so bands overlap instead
        // of leaving gaps. For example, height 100 with 8 steps gives 3200 (12.5 rows) and 13-row
        // fills. steps must not be 0.
        int stepSize = (height << 8) / steps;
        int stepRows = (stepSize >> 8) + 1;

        int r = fromColor >> 16 & 255;
        int g = fromColor >> 8 & 255;
        int b = fromColor & 255;

        int dr = ((toColor >> 16 & 255) - r << 8) / steps;
        int dg = ((toColor >> 8 & 255) - g << 8) / steps;
        int db = ((toColor & 255) - b << 8) / steps;

        int shiftedR = r << 8;
        int shiftedG = g << 8;
        int shiftedB = b << 8;

        // + binds tighter than <<, so the bound is (y + height) << 8.
        for (int pos = y << 8; pos < y + height << 8; pos += stepSize) {
            if (pos >> 8 >= VIEWPORT_HEIGHT) {
                return;
            }

            graphics2.setColor(
                    (shiftedR << 8) & 0xFF0000 |
                            shiftedG & 0xFF00 |
                            (shiftedB >> 8) & 0xFF);

            graphics2.fillRect(0, pos >> 8, VIEWPORT_WIDTH, stepRows);

            shiftedR += dr;
            shiftedG += dg;
            shiftedB += db;
        }
    }

    private static int sampleSine(int angle) {
        // The angle uses 8 fractional bits over a 512-entry table, so a full turn is 131072 and
        // indexes wrap with & 0x1FF.
        int idx = (angle >> 8) & 0x1FF;

        int val1 = sineTable[idx + 0];
        int val2 = sineTable[(idx + 1) & 0x1FF];

        return val1 + ((angle & 0xFF) * (val2 - val1) >> 8);
    }

    private static int sampleCosine(int angle) {
        // Adding 128 entries, a quarter turn, turns the sine lookup into cosine.
        int idx = ((angle >> 8) + 128) & 0x1FF;

        int val1 = sineTable[idx + 0];
        int val2 = sineTable[(idx + 1) & 0x1FF];

        return val1 + ((angle & 0xFF) * (val2 - val1) >> 8);
    }

    private static int interpolate(int from, int to, int t, int span) {
        return (from * (span - t) + to * t) / span;
    }

    private static int blendPair(int v1, int v2, int w1, int w2) {
        return (v1 * w1 >> 8) + (v2 * w2 >> 8);
    }

    private static int weightedSquare(int w, int x, int s) {
        // Blends x * x and x by weight w out of 1 << s; for example, s = 8 with w = 128 and x =
        // 128 gives 32 + 64 = 96.
        return (w * (x * x >> s) >> s) + (((1 << s) - w) * x >> s);
    }

    private static int clampedLerp(int a, int b, int t, int span) {
        if (t <= 0) {
            return a;
        }

        if (t >= span) {
            return b;
        }

        return (a * (span - t) + b * t) / span;
    }

    private static int decayValue(int base, int factor, int power, int spare) {
        int whole = power / 100;
        int frac = power % 100;

        int value = base;

        // factor is 10-bit fixed point (1024 means 1.0), applied once for each whole 100 in power.
        for (int i = 0; i < whole; i++) {
            value = factor * value >> 10;
        }

        int scale = 100;
        int f = frac;
        int v2 = value;

        if (f <= 0) {
            return 0;
        }

        if (f >= scale) {
            return 0;
        }

        return v2 * f * (256 - (f << 8) / scale) / scale >> 6;
    }


    /**
     * Each shift divides n by 4 so the 16-bit search stays in range, at the cost of low bits; for
     * example, 1000000 shifts 3 times to 15625, whose root 125 << 3 gives 1000. Negative n returns
     * 0.
     */
    private static int integerSqrt(int n) {
        int result = 0;
        int shift = 0;

        while (n >= 32768) {
            n >>= 2;
            shift++;
        }

        for (int bit = 15; bit >= 0; bit--) {
            int candidate = result | (1 << bit);

            if (candidate * candidate <= n) {
                result |= candidate;
            }
        }

        return result << shift;
    }

    private static int absDiff(int a, int b) {
        int max = a > b ? a : b;
        int min = a < b ? a : b;
        return max - min;
    }

    /**
     * Gives the segment's perpendicular as a 16.16 unit vector. shift reduces magnitude before
     * squaring to avoid overflow. Coincident points make len 0 and the division throws
     * ArithmeticException.
     */
    private static void computeDirection(int x0, int y0, int x1, int y1, int shift) {
        dirX = y1 - y0;
        dirY = -(x1 - x0);

        int dx = dirX >> shift;
        int dy = dirY >> shift;

        int len = integerSqrt(dx * dx + dy * dy);

        dirX = (dirX << 16 - shift) / len;
        dirY = (dirY << 16 - shift) / len;
    }

    /**
     * The ratio approximation yields 512 steps per turn in the same units as sineTable. A negative
     * result is wrapped by one full turn, 512 << 8.
     */
    private static int atan2Fixed(int x, int y) {
        int yv = y;
        int xv = x;

        int quotient;

        if (xv == 0) {
            quotient = (yv > 0) ? 256 : 0;
        } else if (xv < 0) {
            quotient = 511 - (
                    yv < 0
                            ? (xv << 7) / (xv + yv)
                            : (xv - yv - yv << 7) / (xv - yv)
            );
        } else {
            quotient = (yv < 0)
                    ? (xv << 7) / (xv - yv)
                    : (xv + yv + yv << 7) / (xv + yv);
        }

        int angle = quotient << 8;

        if (angle < 0) {
            angle += 131072;
        }

        return angle << 8;
    }

    /**
     * Even-odd test over 4 vertices stored with stride 3, x at +0 and y at +2. The last vertex
     * starts the closing edge, and long math keeps the products from overflowing.
     */
    private static boolean insidePolygon(int[] poly, int px, int py, int spare) {
        boolean inside = false;

        int prevX = poly[9];
        int prevY = poly[11];

        for (int k = 0; k < 4; k++) {
            int curX = poly[k * 3];
            int curY = poly[k * 3 + 2];
            int loX;
            int loY;
            int hiX;
            int hiY;

            if (curX > prevX) {
                loX = prevX;
                hiX = curX;
                loY = prevY;
                hiY = curY;
            } else {
                loX = curX;
                hiX = prevX;
                loY = curY;
                hiY = prevY;
            }

            boolean aboveA = curX < px;
            boolean aboveB = px <= prevX;

            boolean crosses = aboveA == aboveB;

            if (crosses && ((long) (py - loY) * (hiX - loX) >> 8) < ((long) (hiY - loY) * (px - loX) >> 8)) {
                inside = !inside;
            }

            prevX = curX;
            prevY = curY;
        }

        return inside;
    }

    /**
     * Minutes are not padded; for example, 75230 ms gives "1:15.23".
     */
    private static String formatTime(int ms) {
        String str = "" + ms / 1000 / 60 + ":";

        int secs = ms / 1000;

        str = str + (secs % 60 < 10 ? "0" : "") + secs % 60 + ".";

        int hundredths = ms / 10 % 100;

        return str + (hundredths < 10 ? "0" : "") + hundredths;
    }

    private static int scaleStep(int current, int origin, int length, int steps) {
        steps--;

        if (length == 0) {
            length = 1;
        }

        // Returns (steps - 1) * 32 plus progress scaled to 32; for example, steps 3 at 50 of 100
        // gives 64 + 16 = 80. A length of 0 is treated as 1.
        return (steps << 5) + ((0 * (length - (current - origin)) + 1024 * (current - origin)) / length << 5 >> 10);
    }

    /**
     * Three straight segments: 0..105 falls from 128 + level / 2 to 73, the next 1290 to 55, and
     * the last 105 to -9. Outside 0..1500 a fixed level-based value is returned.
     */
    private static int envelopeValue(int t, int spare, int level) {
        if (t < 0 || t > 1500) {
            return (-level >> 1) - 128;
        }

        if (t < 105) {
            return interpolate(128 + (level >> 1), 73, t, 105);
        }

        t -= 105;

        if (t < 1290) {
            return interpolate(73, 55, t, 1290);
        }

        return interpolate(55, -9, t - 1290, 105);
    }
}
