import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable 
{
    private static int[] crcTable;
    private static int crc;
    private static int adler;
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static short[][] shortTables;
    private static boolean pngReady = false;
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] pngData = new byte[4905];
    private static int pngSize;
    private static boolean paletteDirty;
    private static int paletteOffset;
    private static int paletteLength;
    private static byte[] pngData2 = new byte[4905];
    private static Image[] images = new Image[350];
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static Font fontBold = Font.getFont(64, 1, 0);
    private static Font fontBoldLarge = Font.getFont(64, 1, 16);
    private static Font fontSmall2 = Font.getFont(0, 0, 8);
    // colour used for the text outline
    private static int outlineColor;
    // font last set on 'graphics' (avoids redundant setFont calls)
    private static int cachedFontId = -1;
    private static int cachedFontFrame = -1;
    private static Graphics graphics = null;
    private static int clipX2, clipY, clipWidth, clipHeight;
    private static int frameCounter;
    private static int tickCount;
    private static int playTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTick;
    private static boolean timerPaused;
    private static int now;
    private static int prevTick;
    private static int historyCount;
    private static int averageInterval;
    private static int startTime;
    private static int[] tickHistory = new int[4];
    private static byte[] options;
    private static byte[] fontMetrics;
    private static short[] indexTable;
    private static int[] offsetTable;
    private static boolean frameTick;
    private static boolean needsFlush;
    private static DataInputStream resourceStream;
    private static Hashtable keyAllHash = null;
    private static String[] strings = new String[246];
    private static int [] eqInt = new int[20];
    private static boolean [] eqBoolean = new boolean[85];
    private static boolean eqBool2[] = new boolean[20];
    private static int keyCount = 0;
    private static boolean firstRun;
    private static Graphics screenGraphics;
    private static boolean isRunning;
    public static boolean isHidden;
    private static boolean wasShown;
    private static GameScreen instance;
    private static int keyTime;
    private static Object keyLock = new Object();
    private static boolean autoPause;
    private static boolean inMenu;
    private static int endTick;

    private static void drawString(int flags, String text, int x, int y, int anchor) {
        while (true) {
            if (text == null) {
                text = "";
            }
            if ((flags & 0x2000) != 0) {
                text = text.toUpperCase();
            }
            if ((flags & 0x4000) != 0) {
                text = text.toLowerCase();
            }
            // bitmap fonts and aliased fonts are positioned here and then drawn top-left
            if ((flags & 0x7f) >= 3 || (flags & 0x8000) != 0) {
                // The anchor offset is applied here, so the later bitmap or aliased draw gets a
                // top-left position.
                x -= anchorOffsetX(anchor, stringWidth(flags, text));
                y -= anchorOffsetY(anchor, fontHeight(flags));
            }
            if ((flags & 0x8000) == 0) {
                break;
            }
            // 0x8000 marks an alias that resolves to another font
            flags = resolveFont(flags & ~0x8000, true);
            // 20 is TOP | LEFT, because the position is already top-left.
            anchor = 20;
        }
        int fontId = flags & 0x7f;
        // The cached font is reset every frame and whenever the target Graphics changes.
        if (graphics != screenGraphics || cachedFontFrame != frameCounter || cachedFontId != fontId) {
            graphics = screenGraphics;
            cachedFontFrame = frameCounter;
            cachedFontId = fontId;
            screenGraphics.setFont(fontFor(fontId));
        }
        int color = screenGraphics.getColor();
        screenGraphics.setColor(outlineColor);
        // outline: draw the text shifted one pixel in each direction
        if ((flags & 0x400) != 0) {
            // The outline is drawn in outlineColor at four one-pixel offsets, then the colour is
            // restored for the main text.
            if ((flags & 0x7f) >= 3) {
                drawBitmapString(flags & 0x7f, text, x - 1, y);
            } else {
                screenGraphics.drawString(text, x - 1, y, anchor);
            }
            if ((flags & 0x7f) >= 3) {
                drawBitmapString(flags & 0x7f, text, x, y - 1);
            } else {
                screenGraphics.drawString(text, x, y - 1, anchor);
            }
            if ((flags & 0x7f) >= 3) {
                drawBitmapString(flags & 0x7f, text, x + 1, y);
            } else {
                screenGraphics.drawString(text, x + 1, y, anchor);
            }
            if ((flags & 0x7f) >= 3) {
                drawBitmapString(flags & 0x7f, text, x, y + 1);
            } else {
                screenGraphics.drawString(text, x, y + 1, anchor);
            }
        }
        screenGraphics.setColor(color);
        if ((flags & 0x7f) >= 3) {
            drawBitmapString(flags & 0x7f, text, x, y);
            return;
        }
        screenGraphics.drawString(text, x, y, anchor);
    }

    private static int stringWidth(int flags, String text) {
        while (true) {
            if ((flags & 0x2000) != 0) {
                text = text.toUpperCase();
            }
            if ((flags & 0x4000) != 0) {
                text = text.toLowerCase();
            }
            if ((flags & 0x8000) == 0) {
                break;
            }
            flags = resolveFont(flags & ~0x8000, false);
        }
        if ((flags & 0x7f) >= 3) {
            int fontId = flags & 0x7f;
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                int glyph = glyphIndex(fontId, text.charAt(i));
                // fontMetrics[fontId - 3] is the start of that font's width entries, and one is
                // added before the glyph index. Heights are kept from index 4.
                width += fontMetrics[1 + (fontMetrics[0 + (fontId - 3)] + glyph)];
            }
            return width;
        }
        return fontFor(flags).stringWidth(text);
    }

    private static Font fontFor(int flags) {
        switch (flags & 0x7f) {
            case 0:
                return fontSmall;
            case 1:
                return fontBold;
            case 2:
                return fontBoldLarge;
            case 16:
                return fontSmall2;
            default:
                return null;
        }
    }

    private static int fontHeight(int flags) {
        while ((flags & 0x8000) != 0) {
            flags = resolveFont(flags & ~0x8000, false);
        }
        int fontId;
        if ((fontId = flags & 0x7f) >= 3) {
            return fontMetrics[4 + (fontId - 3)];
        }
        switch (fontId) {
            case 0:
                return fontSmall.getHeight();
            case 1:
                return fontBold.getHeight();
            case 2:
                return fontBoldLarge.getHeight();
            case 16:
                return fontSmall2.getHeight();
            default:
                return -1;
        }
    }

    private static void setClip(int x, int y, int width, int height) {
        clipX2 = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    private static void applyClip() {
        screenGraphics.setClip(clipX2, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        // Swapping keeps the width non-negative. The span excludes x2, so equal ends draw nothing.
        if (x2 < x1) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        screenGraphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // sort the corners by y
        if (y2 < y1) {
            int t = y2;
            y2 = y1;
            y1 = t;
            t = x2;
            x2 = x1;
            x1 = t;
        }
        if (y3 < y2) {
            int t = y3;
            y3 = y2;
            y2 = t;
            t = x3;
            x3 = x2;
            x2 = t;
        }
        if (y2 < y1) {
            int t = y2;
            y2 = y1;
            y1 = t;
            t = x2;
            x2 = x1;
            x1 = t;
        }
        // Triangles lying wholly above row 0 or below row 149 are skipped.
        if (y3 >= 0 && y1 <= 149) {
            int h12 = y2 - y1;
            int h13 = y3 - y1;
            int h23 = y3 - y2;
            int step12 = 0;
            int step13 = 0;
            int step23 = 0;
            // slopes in 8.8 fixed point
            if (h12 != 0) {
                // Fixed-point slope: x going from 10 to 20 over 5 rows gives 512, that is 2 pixels
                // per row.
                step12 = (x2 - x1 << 8) / h12;
            }
            if (h13 != 0) {
                step13 = (x3 - x1 << 8) / h13;
            }
            if (h23 != 0) {
                step23 = (x3 - x2 << 8) / h23;
            }
            int edge12 = 0;
            int edge13 = 0;
            for (int y = y1; y < y2; y++) {
                drawHLine(x1 + (edge12 >> 8), y, x1 + (edge13 >> 8));
                edge12 += step12;
                edge13 += step13;
            }
            int edge23 = 0;
            for (int y = y2; y < y3; y++) {
                // The lower half starts at x2 and keeps following the long edge from where the
                // upper loop stopped.
                drawHLine(x2 + (edge23 >> 8), y, x1 + (edge13 >> 8));
                edge23 += step23;
                edge13 += step13;
            }
            return;
        }
    }

    private static void resetTimer() {
        frameCounter = 0;
        historyCount = 0;
        frameDelta = 0;
        playTime = 0;
        timerPaused = false;
        // Time is counted from startTime, so the smoothed clock restarts from the current reading.
        tickCount = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            tickHistory[i] = 0;
        }
        blinkOn = true;
        lastBlinkTick = 0;
    }

    private static void updateTimer() {
        frameCounter++;
        prevTick = tickCount;
        int step = (now = (int) System.currentTimeMillis() - startTime) - prevTick;
        for (int i = 0; i < 3; i++) {
            tickHistory[i] = tickHistory[i + 1];
        }
        tickHistory[3] = now;
        if (historyCount < 4) {
            historyCount++;
        }
        if (historyCount > 1) {
            // tickHistory keeps the last four readings of now. The average spans historyCount - 1
            // intervals; readings 0, 30, 60, 90 give 30.
            averageInterval = (now - tickHistory[4 - historyCount]) / (historyCount - 1);
        } else {
            averageInterval = 0;
        }
        // advance by the average interval, then pull a quarter of the way towards the real time
        frameDelta = tickCount;
        tickCount += averageInterval;
        // The shift binds looser than the subtraction, so this adds a quarter of (now -
        // tickCount). For example, with tickCount 1000 and now 1040 it adds 10, giving 1010.
        tickCount += now - tickCount >> 2;
        frameDelta = tickCount - frameDelta;
        // A jump of more than a second between ticks gives a fixed 10 ms step instead of the jump,
        // so playTime never leaps.
        if (step < -1000 || step > 1000) {
            frameDelta = 10;
        }
        // The correction can pull tickCount below its old value; clamping keeps playTime from
        // going down.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (isRunning) {
            playTime += frameDelta;
        }
        // blinkOn flips at most once per tick, after more than 300 ms.
        if (tickCount - lastBlinkTick > 300) {
            blinkOn = !blinkOn;
            lastBlinkTick = tickCount;
        }
    }

    private static void saveOptions() {
        getCachedBytes("ropt", options);
    }

    private static void storeOptionInt(int slot, int value) {
        // The value is stored big-endian in options[27..30], the bytes readOptionInt reads back.
        options[27] = (byte) (value >> 24);
        options[28] = (byte) (value >> 16);
        options[29] = (byte) (value >> 8);
        options[30] = (byte) value;
    }

    private static int readOptionInt(int slot) {
        return (options[27] & 0xff) << 24 | (options[28] & 0xff) << 16 | (options[29] & 0xff) << 8 | options[30] & 0xff;
    }

    private static void tickFrame( int type, int msec ) {
        if( !frameTick )return;
        
        updateTimer();	
        
        // Repaints only when the clock went backwards or more than 250 ms have passed since the
        // last one, so loading does not repaint on every call.
        if( tickCount < endTick || tickCount > endTick + 250 ) {
        	waitForRepaint();
        	endTick = tickCount;
        }
    }

    // force update all texts and objects
    private static void markDirty() {
        needsFlush = true;
        waitForRepaint();
    }

    // handle pause
    public final void hideNotify() {
        // Subtracting 25 turns the stored slot back into a key code, because keyPressed adds 25.
        if( autoPause && !inMenu )instance.keyPressed(indexTable[18] - 25);
        if( isRunning )pauseGame();
        isHidden = true;
    }

    public final void showNotify() {
        resetKeys();
        wasShown = true;
        if( autoPause && !inMenu )instance.keyPressed(indexTable[18] - 25);
        isHidden = false;
    }

    private static byte[] loadResource( String name ) {
        RecordStore r = null;
        byte [] data = null;
        try {
            r = RecordStore.openRecordStore( name,false);
            // Returns null if the store does not exist or cannot be read.
            data = r.getRecord(1);
        } catch(Exception e) { }
        try {if( r != null )r.closeRecordStore();} catch(Exception e) { }
        return data;
    }

    private static boolean saveResource( String name,byte [] data ) {
        RecordStore r = null;
        boolean ret = true;
        try {
            r = RecordStore.openRecordStore(name,true );
            ByteArrayOutputStream b;
            b = new ByteArrayOutputStream();
            b.write(data, 0, data.length);
            data = b.toByteArray();
            // Only record 1 is used: it is added on the first save and overwritten after that.
            if( r.getNumRecords() == 0 )r.addRecord(data, 0, data.length);
            else r.setRecord(1,data, 0, data.length);
        } catch(Exception e) {     
        	ret=false;
         }
        try {
            if( r != null )r.closeRecordStore();
        } catch(Exception e) { }
        return ret;
    }

    private static void closeResource() {
        if( resourceStream != null ) {
            try {resourceStream.close();} catch(Exception e) { }
            resourceStream = null;
        }
    }

    private static void openResource( String name,long skip) {
        try {
            // Ticking here keeps the timer and screen moving during long loads.
            tickFrame(4,(int)skip);
            closeResource();
            DataInputStream o = new DataInputStream( instance.getClass().getResourceAsStream("/"+name));
            while( skip > 0 ) {
                // skip may skip fewer bytes than asked, so it is repeated until the whole offset
                // is consumed.
                skip -= o.skip(skip);// make sure all bytes are 'really' skipped
            }
            resourceStream = o;
        } catch(Exception e) { }
    }

    private static void readFully(int dstPos, int len, byte [] dst) throws IOException {
        // do not 'return' until all data are read
        int read;
        // read may return fewer bytes than asked, so it loops until len bytes are in place.
        for( ; len > 0;len -= read ) {
            read = resourceStream.read(dst,dstPos,len);
            dstPos += read;
       }
    }

    private static byte [] loadImage(int id, int skip,int len,byte [] dst) {
        // On a read error the array is returned zero-filled or partly filled.
        byte[] b = new byte[len];
        try {
            openResource("b"+id,(long)skip);
            readFully(0,len,b);
            closeResource();
        } catch(IOException e ){ }
        return b;
    }

    private static int [] loadInts(int id, int skip,int len,int [] dst) {
        int [] temp = new int [len>>2];
        byte [] b;
        b = loadImage(id,skip,len,null);
        // len must be a multiple of 4; values are big-endian.
        for(int i = 0;i < len;i += 4) {
            temp[i>>2] = ((b[i]&0xFF)<<24) + ((b[i+1]&0xFF)<<16) + ((b[i+2]&0xFF)<<8) + (b[i+3]&0xFF);
        }
        return temp;
    }

    private static short [] loadShorts(int id, int skip,int len,short [] dst) {
        short [] temp = new short [len>>1];
        byte [] b;
        b = loadImage(id,skip,len,null);
        // len must be even; values are big-endian.
        for(int i = 0;i < len;i += 2) {
            temp[i>>1] = (short) (((b[i]&0xFF)<<8) + (b[i+1]&0xFF) );
        }
        return temp;
    }

    private static void vibrate( int t ) {
        // options[0] != 0 enables vibration.
        if (options[0] != 0)GameMidlet.display.vibrate(t);
    }

    private static byte[] getCachedBytes(String key ) {
        int i;
        if( keyAllHash == null ) {// init
            try {
                byte [] data = loadResource("mrg_rms");
                keyAllHash = new Hashtable();
                DataInputStream d;
                d = new DataInputStream(new ByteArrayInputStream(data) );
                // Each entry is an int length, that many bytes, then a UTF key; 0x7fffffff ends
                // the list. If the store is missing or corrupt, the map stays empty or partial and
                // is not read again.
                while( (i = d.readInt()) != 0x7fffffff ) {
                    byte [] temp = new byte[ i ];
                    d.read(temp,0,temp.length);
                    String temp_key = d.readUTF();
                    keyAllHash.put(temp_key,temp);
                }
            } catch(Exception e) { }
        }
        // Returns null for a key that was never stored.
        return (byte[] ) keyAllHash.get(key);
    }

    private static boolean getCachedBytes(String key,byte [] data ) {
        keyAllHash.put(key,data);
        return true;
    }

    private static void removeCachedBytes ( String key ) {
        keyAllHash.remove(key);
    }

    private static void clearStrings( int id ) {
        // Group id owns the strings from indexTable[33 + id] up to, but not including,
        // indexTable[34 + id].
        for( int i = indexTable[id+33]; i < indexTable[33+(id+1)]; i++ ) {
            strings[i] = null;
        }
    }

    private static void loadStrings(int id) {
    // load game strings from archive
        if( strings[ indexTable[id+33] ] != null )return;
        try {
            // offsetTable[id] is the byte offset of the group's strings in resource "l".
            openResource( "l", (long)offsetTable[0+id] );
            for( int i = indexTable[id+33]; i < indexTable[33+(id+1)]; i++ ) {
                strings[ i ] = resourceStream.readUTF();
            }
            closeResource();
        } catch(Exception e) { }
    }

    private static String replacePlaceholder( String s,String d,int id ) {
        String temp = "%"+1;// find %1
        int i;
        // Only the first "%1" is replaced.
        if( (i = s.indexOf(temp)) == -1 )return s;
        String last = s.substring(0,i)+d+s.substring(i+temp.length(),s.length());
        return last;
    }

    private static void resetKeys() {// clear all keys
        keyCount = 0;
        for( int i = 0; i < 85; i++ )eqBoolean[i] = false;
    }

    public final void keyPressed(int n) {
        keyTime = (int)System.currentTimeMillis();
        synchronized( keyLock ) {keyLock.notifyAll();}
        // Key codes -25..59 map to slots 0..84; other codes are ignored, but waiters are still
        // woken above.
        if( n+25 >= 85 | n < -25 )return;
        firstRun = true;

        // When the queue reaches 19 entries, all pending events are dropped, so the index never
        // passes the 20 slots of eqInt and eqBool2.
        if( keyCount >= 19 )resetKeys();
        eqInt[keyCount] = n+25;
        eqBool2[keyCount] = true;// add as pressed
        keyCount++;
    }

    public final void keyReleased(int n) {
        if( n+25 >= 85 | n < -25 )return;
        firstRun = true;
        if( keyCount >= 19 ) resetKeys();
        eqInt[keyCount] = n+25;
        eqBool2[keyCount] = false;
        keyCount++;
    }
}
