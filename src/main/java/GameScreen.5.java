import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

  private static int[] palette;
  private static int currentColor;

  // PNG end chunk tag
  private static byte[] iendChunk = "IEND".getBytes();
  private static byte[] readBuffer = new byte[4096];
  private static byte[] imageBuffer = new byte[4905];

  private static Font font = Font.getFont(64, 1, 16);

  private static int gameState;
  private static int nextGameState = -1;
  private static int columnIndex;
  private static int frameDelta;
  private static boolean screenDirty;
  private static int selectedIndex;
  private static boolean keyLocked;
  private static int keyState;

  private static int[] touchButtonCodes = new int[4];

  private static boolean isLevelDone;
  private static String[] languageStrings = new String[246];
  private static boolean[] optionFlags = new boolean[85];

  private static ByteArrayOutputStream baos;
  private static DataOutputStream dos;
  private static ByteArrayInputStream bais;
  private static DataInputStream dis;

  private static boolean needLoad;
  private static boolean commited;
  private static boolean needsHiScoreSave;
  private static boolean needsSync;
  private static int[] recentValues = new int[10];
  private static String p_uid;

  // High score table currently loaded
  private static int scoreLevel;
  // 10 entries each: score, rank, steps, timestamp, tie flag
  private static int[] scores;
  // 10 entries each: name, extra text
  private static String[] times;

  // Scroll state; positions are fixed point with 10 fraction bits
  private static int camera;
  private static int cursorY;
  private static int scrollSpan;
  private static int pauseIndex;
  private static int scrollDistance;
  private static int columnCount;
  private static int inertiaTime;
  private static boolean scrollMoved;

  private static int currentOffset;
  private static int eventIndex;

  // Laid out text
  private static String layoutString;
  // 6 shorts per word: start, length, x, y, width, font height; negative entries are style changes
  private static short[] textCommands = new short[1500];
  // y offset of each line
  private static short[] lineOffsets = new short[250];
  // 4 shorts per image: id, x, y, height
  private static short[] imageCommands = new short[200];
  // 3 shorts per box: first line, top, height
  private static short[] boxCommands = new short[250];
  private static int textCommandCount;
  private static int imageCommandCount;
  private static int scrollLineCount;
  private static int boxCommandCount;
  private static int lineCount;
  private static int layoutHeight;
  private static int layoutTotalHeight;
  private static int layoutFontSet;
  private static int savedFontSet;
  private static int lastScrollLine;
  private static int savedFontId;
  private static int savedWidth;
  private static int savedHeight;
  private static String savedText;
  private static boolean savedCentered;
  private static int maxLineWidth;
  private static int currentLine;
  private static boolean layoutReady;

  // Default score base and step per level
  private static int[] scoreBase;

  private static boolean loadUserId() {
    byte[] data;
    // False when the entry is missing or cannot be read.
    if ((data = getCachedBytes("p_uid_uid")) != null) {
      try {
        bais = new ByteArrayInputStream(data);
        p_uid = (dis = new DataInputStream(bais)).readUTF();
        bais = null;
        dis = null;
        return true;
      } catch (Exception e) {
        return false;
      }
    } else {
      return false;
    }
  }

  private static int insertScore(int level, String name, int score, int steps, int ms, String replay) {

    // ensure scores are loaded
    if (scoreLevel != level || scores == null) {
      loadScores(level);
    }

    // find insertion rank
    int rank = -1;
    for (int i = 0; i < 10; i++) {
      // Strictly greater, so an equal score ranks below the entries already there.
      if (score > scores[i]) {
        // Walk downward so each row is copied before it is overwritten. Row 9 falls off the table.
        for (int j = 8; j >= i; j--) {
          for (int k = 0; k < 5; k++) {
            scores[j + 1 + k * 10] = scores[j + k * 10];
          }
          for (int k = 0; k < 2; k++) {
            times[j + 1 + k * 10] = times[j + k * 10];
          }
        }
        scores[i] = score;
        scores[i + 10] = i;
        scores[i + 20] = steps;
        scores[i + 30] = (int) (System.currentTimeMillis() / 1000L);
        scores[i + 40] = 0;
        times[i] = name;
        times[i + 10] = "";
        rank = i;
        break;
      }
    }
    if (rank < 0) {
      return -1;
    }

    // fix up displayed ranks (flagged ties share the earlier rank)
    int currentRank = 1;
    int lastScore = -1;
    for (int i = 0; i < 10; i++) {
      if (scores[i] == lastScore && scores[i + 40] != 0) {
        scores[i + 10] = currentRank;
      } else {
        scores[i + 10] = currentRank = i + 1;
        lastScore = scores[i];
      }
    }
    saveScores();
    return rank;
  }

  private static boolean loadScores(int level) {
    if (scores == null) {
      scores = new int[50];
      times = new String[20];
    }
    scoreLevel = level;

    byte[] data;
    if ((data = getCachedBytes("420" + scoreLevel)) != null) {
      try {
        bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);
        for (int i = 0; i < scores.length; i++) {
          scores[i] = dis.readInt();
        }
        for (int i = 0; i < times.length; i++) {
          times[i] = dis.readUTF();
        }
        bais = null;
        dis = null;
      } catch (Exception e) {
      }
      // True whenever stored bytes exist. False means defaults were just written.
      return true;
    } else {
      resetScores(level);
      return false;
    }
  }

  private static boolean saveScores() {
    if (scoreLevel < 0) {
      return false;
    }

    boolean success = false;
    byte[] data;
    try {
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      // Must match loadScores order: 50 ints, then 20 UTF strings.
      for (int i = 0; i < scores.length; i++) {
        dos.writeInt(scores[i]);
      }
      for (int i = 0; i < times.length; i++) {
        dos.writeUTF(times[i]);
      }
      data = baos.toByteArray();
      baos = null;
      dos = null;
      success = putCachedBytes("420" + scoreLevel, data);
    } catch (Exception e) {
    }

    return success;
  }

  private static void resetScores(int level) {
    if (scores == null) {
      scores = new int[50];
      times = new String[20];
    }
    scoreLevel = level;
    for (int i = 0; i < 10; i++) {
      scores[i + 10] = i + 1;
      // Level 5 defaults run 50000 down to 32000 in steps of 2000, and higher levels 200000 down
      // to 65000. Levels below 5 read scoreBase[level] and scoreBase[level + 5].
      scores[i] = (level < 5 ? -(scoreBase[level] + i * scoreBase[level + 5])
              : (level == 5 ? 50000 - i * 2000 : 200000 - i * 15000));
      scores[i + 20] = 0;
      times[i] = languageStrings[28];
      scores[i + 40] = 0;
      scores[i + 30] = (int) (System.currentTimeMillis() / 1000L);
      times[i + 10] = "";
    }
    saveScores();
  }

  private static String describeScores(int level) {
    if (scoreLevel != level) {
      loadScores(level);
    }
    StringBuffer str = new StringBuffer();
    for (int i = 0; i < 10; i++) {
      str.append('\u0014');
      str.append(scores[i + 10]);
      str.append(' ');
      str.append(times[i]);
      str.append('\u0015');
      str.append(scores[i]);
    }
    return str.toString();
  }

  private static int hashString(String s) {
    int seed = 29917;
    int result = 0;

    for (int i = 0; i < s.length(); i++) {
      // Int overflow wraps silently. "12" gives 2 after one char, then 2 * 29917 + 3 = 59837. An
      // empty string gives 0.
      result = result % 32768 * seed + (s.charAt(i) - 48) + 1;
      seed = seed * 32749 % 32768;
    }

    return result;
  }

  private static String encodeText(String s, int l) {
    StringBuffer sb = new StringBuffer();
    String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()";

    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      int idx = alphabet.indexOf(c);

      // fixed rotation within the alphabet
      c = (idx == -1) ?
              c :
              alphabet.charAt((idx + ((27 % (alphabet.length() - 1)) + 1)) % alphabet.length());
      sb.append(c);
    }

    String result = sb.toString();
    return result;
  }

  private static boolean isScrolling() {
    // True while an eased scroll started by startScroll still runs.
    return pauseIndex + scrollSpan > columnIndex;
  }

  private static void startScroll(int h, int ty) {
    cursorY = camera;
    pauseIndex = columnIndex;
    scrollDistance = ty;
    scrollSpan = h;
    columnCount = 0;
  }

  private static void addScrollImpulse(int impulse) {
    columnCount += impulse;
    // Clearing the target distance keeps the next updateScroll from pulling the camera back to it.
    scrollDistance = 0;
  }

  private static void clampScroll() {
    if (camera < 0) {
      camera = 0;
    } else if (scrollLineCount > 0) {
      // The camera stops at the top of the last scrollable line, in 10 bit fixed point. Offset 40
      // allows up to 40960.
      if (camera > lineOffsets[scrollLineCount - 1] << 10) {
        camera = lineOffsets[scrollLineCount - 1] << 10;
      }
    }
  }

  private static void updateScroll() {
    if (layoutString == null) {
      return;
    }

    if (pauseIndex + scrollSpan > columnIndex && scrollSpan != 0) {
      // eased movement over the scroll span
      int dt = columnIndex - pauseIndex - (scrollSpan >> 1);
      int distance = (dt < 0) ? -dt : dt;
      int temp = (scrollSpan >> 1) - distance;
      // Ease in and out over the span, with half = scrollSpan >> 1. For span 20: dt -10 gives
      // progress 0, dt -5 gives 2, dt 0 gives 10, so the camera covers half the distance at mid
      // span.
      temp = temp * temp / (scrollSpan >> 1);
      temp = (scrollSpan >> 1) - temp;
      if (dt < 0) {
        temp = -temp;
      }
      int progress = temp + (scrollSpan >> 1);
      camera = cursorY + progress * scrollDistance / scrollSpan;
      scrollMoved = true;
      return;
    }

    if (columnCount != 0) {
      // inertia, decays every 10 time units
      for (inertiaTime += frameDelta; inertiaTime > 10; inertiaTime -= 10) {
        cursorY = camera += columnCount;
        // Each 10 time units keeps 920/1024 of the speed, so 1024 becomes 920. Speeds within ±9
        // stop the inertia.
        columnCount = (columnCount * 920) >> 10;
        if ((columnCount > -10) && (columnCount < 10)) {
          columnCount = 0;
        }
        clampScroll();
      }
      scrollMoved = true;
    } else {
      // With no inertia the camera lands exactly on cursorY plus the target distance, which also
      // finishes an eased scroll.
      camera = cursorY + scrollDistance;
    }

    clampScroll();

    for (int k = 0; k < scrollLineCount; k++) {
      // Finds the line whose band holds the camera top, in whole units.
      if (lineOffsets[k] <= (camera >> 10) && lineOffsets[k + 1] > (camera >> 10)) {
        currentLine = k;
        return;
      }
    }
  }

  private static void setOffset(int off, boolean fill) {
    if (fill) {
      eventIndex = off;
    }
    currentOffset = off;
  }

  // Breaks the text into word, image and box commands and records the line offsets.
  private static void layoutText(int chars, int size, String text, int width, int maxHeight,
                                 boolean plain, boolean bAlignCenter) {
    currentLine = 0;
    lineCount = 0;
    camera = 0;
    startScroll(0, 0);
    int time = (int) System.currentTimeMillis();
    layoutReady = false;
    // Saving the parameters allows the plain layout to be rebuilt later.
    if (plain) {
      savedFontSet = chars;
      savedFontId = size;
      savedWidth = width;
      savedHeight = maxHeight;
      savedText = text;
      savedCentered = bAlignCenter;
    }
    layoutFontSet = chars;
    layoutString = null;
    layoutString = text;
    layoutHeight = maxHeight;
    textCommandCount = 0;
    scrollLineCount = 0;
    maxLineWidth = 0;

    // No bounds checks. More than 250 runs, 50 images, 83 boxes or 250 lines throws.
    int cmdPtr = 0;
    int pos = 0;
    int itemX = 0;
    int lineY = 0;
    // low 16 bits: font height, high 16 bits: space width
    int metrics;
    int fontHeight = (metrics = fontMetrics(chars, size)) & 0xFFFF;
    int fontPitch = (metrics >> 16) & 0xFFFF;
    int lineHeight = 0;
    // 0 left, 1 right, 2 center
    int align = bAlignCenter ? 2 : 0;
    lineOffsets[0] = 0;
    int lineIndex = 1;
    int cursorX = 0;
    int lineRight = width;
    int imgPtr = 0;
    int floatLeft = 0;
    int floatRight = width;
    int floatBottom = -1;
    int imgVAlignPtr = 0;
    int imgAlignPtr = 0;
    int indent = 0;
    int tabWidth;
    // Tab stops are an eighth of the width, at least 1 to avoid dividing by zero. Width 240 moves
    // cursorX 45 to 60.
    if ((tabWidth = width / 8) == 0) {
      tabWidth = 1;
    }
    int wordWidth = 0;
    int textVAlignPtr = 0;
    int alignChanged = 0;
    int textAlignPtr = 0;
    int lineStart = 0;
    int lineEnd = 0;
    int newAlign = align;
    int len = text.length();
    boxCommandCount = 0;
    int boxOpen = 0;
    short boxLine = 0;
    short boxTop = 0;

    while (pos < len) {
      // During a long layout the screen is redrawn at most every 250 ms, unless a load is pending
      // and committed.
      if ((!needLoad || !commited && needLoad) && (int) (System.currentTimeMillis() - time) > 250) {
        refreshScreen();
        time = (int) System.currentTimeMillis();
      }

      char ch = text.charAt(pos);
      pos++;
      int lineBreak = 0;
      int hardBreak = 0;
      switch (ch) {
        case '\t':
          if (align == 1) {
            // A tab in right aligned text pulls the right edge to the previous stop. Width 240
            // with tabWidth 30 moves lineRight from 240 to 210.
            lineRight = width + (lineRight - width - tabWidth) / tabWidth * tabWidth;
            break;
          }
          cursorX = (cursorX + tabWidth) / tabWidth * tabWidth;
          break;
        case '\n':
          indent = 0;
          // A newline under a float pushes the next line below floatBottom.
          if (lineY < floatBottom - lineHeight) {
            lineY = floatBottom - lineHeight;
          }
          floatBottom = -1;
          lineBreak = 1;
          hardBreak = 1;
          break;
        case '\u0013':
        case '\u0019':
        case '\u001b':
        case '\u001c': {
          // tag with a numeric argument terminated by ':'
          int tagStart = pos - 1;
          int value = 0;
          // The argument is decimal digits ended by ':'. Without the ':' charAt runs past the end
          // and throws.
          for (; text.charAt(pos) != ':'; pos++) {
            value = value * 10 + (text.charAt(pos) - 48);
          }
          pos++;
          if (ch != '\u0019' && ch != '\u001c') {
            if (ch == '\u001b') {
              // Stored as one short, -(value + 16384). Style changes use -(value + 1), so style
              // values must stay below 16383 to tell them apart. Value 3 gives -16387.
              textCommands[cmdPtr++] = (short) -(value + 1 + 16383);
              break;
            }
            // style change
            textCommands[cmdPtr++] = (short) -(value + 1);
            size = fontForStyle(value);
            int styleMetrics;
            fontPitch = (styleMetrics = fontMetrics(chars, value)) >> 16 & 0xFFFF;
            fontHeight = styleMetrics & 0xFFFF;
            if (cursorX == lineStart) {
              lineHeight = fontHeight;
            }
            break;
          }
          int imgSize;
          int imgWidth = (imgSize = imageSize(value)) >> 16 & 0xFFFF;
          int imgHeight = imgSize & 0xFFFF;
          if (ch == '\u0019') {
            // inline image
            itemX = cursorX;
            if ((cursorX += imgWidth) > lineRight && width - indent >= imgWidth) {
              // Rewinding to the tag makes it run again on the next line. An image wider than the
              // space after the indent is never wrapped and overflows instead.
              pos = tagStart;
              lineBreak = 1;
              cursorX -= imgWidth;
              break;
            }
            imageCommands[imgPtr++] = (short) value;
            imageCommands[imgPtr++] = (short) itemX;
            imageCommands[imgPtr++] = (short) lineY;
            imageCommands[imgPtr++] = (short) imgHeight;
            if (lineHeight < imgHeight) {
              lineHeight = imgHeight;
            }
            lineEnd = cursorX;
            if (pos == len) {
              lineBreak = 1;
            }
            break;
          }
          // floating image, only at the start of a line
          if (cursorX == 0) {
            switch (align) {
              case 0:
                itemX = 0;
                floatLeft = imgWidth;
                cursorX = imgWidth;
                break;
              case 1: {
                int right = width - imgWidth;
                itemX = right;
                floatRight = right;
                lineRight = right;
                break;
              }
              case 2:
                itemX = (width - imgWidth) / 2;
                lineHeight = imgHeight;
                lineBreak = 1;
                hardBreak = 1;
                // A centered float sits on its own lines. Extra offsets every fontHeight let
                // scrolling stop inside the image.
                for (int y = fontHeight; y < imgHeight; y += fontHeight) {
                  lineOffsets[lineIndex] = (short) (lineY + y);
                  lineIndex++;
                }
                break;
              default:
                break;
            }
            lineStart = cursorX;
            // The 2 units keep a gap below the float before text returns to full width.
            floatBottom = lineY + imgHeight + 2;
            imageCommands[imgPtr++] = (short) value;
            imageCommands[imgPtr++] = (short) itemX;
            imageCommands[imgPtr++] = (short) lineY;
            imageCommands[imgPtr++] = (short) imgHeight;
            // Moving both pointers past this image keeps it out of the horizontal shift and the
            // vertical centering of the text beside it.
            imgVAlignPtr = imgPtr;
            imgAlignPtr = imgPtr;
            break;
          }
          indent = 0;
          lineBreak = 1;
          hardBreak = 1;
          // A float can only start a line, so the line is ended and the tag is read again at the
          // next line start.
          pos = tagStart;
          break;
        }
        case '\u0014':
        case '\u0015':
        case '\u0016':
          alignChanged = 1;
          newAlign = ch - 20;
          if (bAlignCenter && align == 1 && newAlign == 0 && cursorX > lineStart) {
            lineBreak = 1;
          }
          if (align == 2 && newAlign != 2 && cursorX > lineStart) {
            lineBreak = 1;
          }
          break;
        case '\u0018':
          // box start / end marker
          if (boxOpen != 0) {
            boxCommands[boxCommandCount++] = boxLine;
            boxCommands[boxCommandCount++] = boxTop;
            // A box is stored as first line, top and height down to the current line bottom plus
            // 2. A box never closed is dropped.
            boxCommands[boxCommandCount++] = (short) (lineY - boxTop + lineHeight + 2);
            boxOpen = 0;
            break;
          }
          boxLine = (short) (lineIndex - 1);
          boxTop = (short) lineY;
          boxOpen = 1;
          break;
        case '\u001a':
          // Wrapped lines start at this x until the next newline.
          indent = cursorX;
          break;
        case ' ':
          // Spaces at a line start are dropped and a run of spaces adds only one pitch.
          if (cursorX > lineStart) {
            cursorX += fontPitch;
          }
          for (; pos < len && text.charAt(pos) == ' '; pos++) {
          }
          break;
        default: {
          pos--;
          int wordStart = pos;
          int lastBreak = -1;
          int available = lineRight - cursorX;
          int breakAfter = 0;
          int lineSpace = floatRight - floatLeft - indent;
          // Separators are space, newline, tab, codes 19 to 28 and end of text. A run grows across
          // spaces while it fits, so one command can hold several words.
          for (; pos <= len; pos++) {
            int c;
            if ((c = pos == len ? -1 : (int) text.charAt(pos)) == 32 || c == 10 || c == 9
                    || c >= 19 && c <= 28 || c == -1) {
              int measured;
              if ((measured = measureText(size, text.substring(wordStart, pos))) > available) {
                if (lastBreak >= 0) {
                  pos = lastBreak;
                  // Break after this run when the next word alone would fit on an empty line.
                  if (c == 32 && measured - wordWidth < lineSpace) {
                    breakAfter = 1;
                  }
                  break;
                }
                // A word that is too long for what is left, but fits an empty line, moves whole to
                // the next line.
                if (available < lineSpace && measured < lineSpace) {
                  pos = wordStart;
                  lineBreak = 1;
                  break;
                }
                // very long word: split it where it stops fitting
                pos = wordStart + 1;
                int partWidth;
                int fitWidth = partWidth = measureText(size, text.substring(wordStart, pos));
                for (; partWidth < available; partWidth = measureText(size, text.substring(wordStart, pos))) {
                  pos++;
                  fitWidth = partWidth;
                }
                wordWidth = fitWidth;
                if (wordStart == --pos) {
                  if (partWidth < lineSpace) {
                    lineBreak = 1;
                    break;
                  }
                  pos++;
                  wordWidth = measureText(size, text.substring(wordStart, pos));
                }
                break;
              }
              lastBreak = pos;
              wordWidth = measured;
              if (c != 32) {
                for (; text.charAt(pos - 1) == ' '; pos--) {
                }
                wordWidth = pos > wordStart ? measureText(size, text.substring(wordStart, pos)) : 0;
                break;
              }
            }
          }
          if (lineBreak == 0) {
            itemX = cursorX;
            lineEnd = cursorX += wordWidth;
            textCommands[cmdPtr++] = (short) wordStart;
            textCommands[cmdPtr++] = (short) (pos - wordStart);
            textCommands[cmdPtr++] = (short) itemX;
            textCommands[cmdPtr++] = (short) lineY;
            textCommands[cmdPtr++] = (short) wordWidth;
            textCommands[cmdPtr++] = (short) fontHeight;
            if (breakAfter != 0) {
              lineBreak = 1;
            }
            if (lineHeight < fontHeight) {
              lineHeight = fontHeight;
            }
          }
          break;
        }
      }
      if (pos == len) {
        lineBreak = 1;
      }
      if (alignChanged != 0 || lineBreak != 0) {
        if (maxLineWidth < cursorX) {
          maxLineWidth = cursorX;
        }
        if (align != 0) {
          // shift the finished run horizontally
          int shift = lineRight - lineEnd;
          if (align == 2) {
            // Right alignment shifts by the whole gap, center by half rounded up. lineRight 240
            // with lineEnd 180 gives 60 or 30.
            shift = (shift + 1) / 2;
          }
          // Word runs take 6 shorts and negative markers take 1, so the walk must step by the sign
          // of each entry.
          while (textAlignPtr < cmdPtr) {
            if (textCommands[textAlignPtr] >= 0) {
              textCommands[textAlignPtr + 2] += shift;
              textAlignPtr += 6;
              continue;
            }
            textAlignPtr++;
          }
          for (; imgAlignPtr < imgPtr; imgAlignPtr += 4) {
            imageCommands[imgAlignPtr + 1] += shift;
          }
          if (align == 1) {
            maxLineWidth = lineRight;
            cursorX = lineStart;
            lineRight = lineStart + shift;
          } else if (newAlign == 1) {
            cursorX = lineEnd;
          } else {
            cursorX = lineStart;
            lineRight -= lineEnd;
          }
        } else {
          textAlignPtr = cmdPtr;
          imgAlignPtr = imgPtr;
        }
        lineStart = cursorX;
        alignChanged = 0;
        align = newAlign;
      }
      if (lineBreak != 0) {
        // center items vertically within the line
        while (textVAlignPtr < cmdPtr) {
          if (textCommands[textVAlignPtr] >= 0) {
            // Centers each item in its line. A line of 20 with a font height of 14 moves the word
            // down 3.
            textCommands[textVAlignPtr + 3] += (lineHeight - textCommands[textVAlignPtr + 5]) / 2;
            textVAlignPtr += 6;
            continue;
          }
          textVAlignPtr++;
        }
        for (; imgVAlignPtr < imgPtr; imgVAlignPtr += 4) {
          imageCommands[imgVAlignPtr + 2] += (lineHeight - imageCommands[imgVAlignPtr + 3]) / 2;
        }
        lineY += lineHeight;
        lineHeight = fontHeight;
        // Below the float the full width comes back, otherwise lines stay beside it.
        if (lineY > floatBottom) {
          cursorX = indent;
          lineRight = width;
          floatLeft = 0;
          floatRight = width;
        } else {
          cursorX = indent > floatLeft ? indent : floatLeft;
          lineRight = floatRight;
        }
        lineStart = cursorX;
        lineEnd = cursorX;
        lineOffsets[lineIndex] = (short) lineY;
        lineIndex++;
      }
    }
    // Extra line offsets let a float that reaches past the text be scrolled fully into view.
    while (lineY <= floatBottom) {
      lineY += fontHeight;
      lineOffsets[lineIndex] = (short) lineY;
      lineIndex++;
    }
    layoutTotalHeight = lineY;
    textCommandCount = cmdPtr;
    imageCommandCount = imgPtr;
    lineCount = lineIndex;
    // last line that can be scrolled to the top while filling the height
    while (lineIndex > 1) {
      lineIndex--;
      if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > maxHeight) {
        lineIndex++;
        break;
      }
    }
    scrollLineCount = lineIndex;
    lastScrollLine = lineIndex - 1;
    layoutReady = true;
    isLevelDone = false;
  }
}
