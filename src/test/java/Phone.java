import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MIDlet S in MicroEmulator's headless host, as the phone does, presses its keys and reads
 * the canvas's state. Record stores are files under target/home, kept between starts until wipe().
 */
public class Phone {
    /**
     * Raw codes passed to keyPressed; digit keys are passed as their character codes, such as '2'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -21, RIGHT_SOFT = -22;
    static final File HOME = new File("target/home");

    private static MIDlet last;
    final MIDlet midlet;
    final Class<?> screen;

    static void wipe() {
        delete(new File(HOME, ".microemulator"));
    }

    private static void delete(File f) {
        // listFiles gives null for a plain or missing file, so the recursion ends there.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        // Children go first because a directory must be empty before File.delete removes it.
        f.delete();
    }

    Phone() throws Exception {
        // Set before the host starts, so the file record stores go under target/home.
        System.setProperty("user.home", HOME.getAbsolutePath());
        Headless.main(new String[] {"--rms", "file", "S"});
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        // The host may still name the MIDlet of the last start for a moment.
        for (int n = 0; n < 200 && (current == null || current == last); n++) {
            Thread.sleep(20);
            current = MIDletBridge.getCurrentMIDlet();
        }
        midlet = last = current;
        // GameScreen is loaded through the MIDlet's class loader, so the statics read here are the
        // running program's.
        screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
        waitFor("the title prompt", () -> is("waitingForKey") || menu() == 0);
        // The host's show notice can come late; at the prompt it presses OK itself (showNotify).
        Thread.sleep(300);
    }

    Object get(String name) throws Exception {
        Field f = screen.getDeclaredField(name);
        f.setAccessible(true);
        // A null target means the field is static.
        return f.get(null);
    }

    void set(String name, Object value) throws Exception {
        Field f = screen.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) throws Exception {
        return (Boolean) get(name);
    }

    int at(String name, int index) throws Exception {
        return ((Number) Array.get(get(name), index)).intValue();
    }

    String text(int index) throws Exception {
        return (String) Array.get(get("texts"), index);
    }

    /** The menu on top of the stack, or -1 outside the menus. */
    int menu() throws Exception {
        // Gives -1 while the game is up or the screen stack is inactive.
        return is("screenStackActive") && !is("inGame") ? at("menuStack", i("menuDepth")) : -1;
    }

    /** The item under the highlight. */
    int item() throws Exception {
        return at("visibleItems", i("selectedIndex"));
    }

    Object canvas() throws Exception {
        return get("instance");
    }

    void press(int key) throws Exception {
        down(key);
        // Held for 60 ms, then 100 ms after the release, so the game thread sees both the press
        // and the release.
        Thread.sleep(60);
        up(key);
        Thread.sleep(100);
    }

    /** Moves the highlight of the open list menu to item, then selects it. */
    void choose(int item) throws Exception {
        // At most 12 DOWN presses, then it fails with the item and the menu named.
        for (int n = 0; n < 12 && item() != item; n++) {
            press(DOWN);
        }
        if (item() != item) {
            throw new AssertionError("item " + item + " not in menu " + menu());
        }
        press(SELECT);
    }

    /** A field of an object the canvas holds (an Actor, a Timer...). */
    static int field(Object holder, String name) throws Exception {
        Field f = holder.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(holder)).intValue();
    }

    /** Presses key and keeps it held until up(key). */
    void down(int key) throws Exception {
        screen.getMethod("keyPressed", int.class).invoke(canvas(), key);
    }

    /** Releases a key held by down(key). */
    void up(int key) throws Exception {
        screen.getMethod("keyReleased", int.class).invoke(canvas(), key);
    }

    /** A quick press and release, returning once the game thread has taken both from the queue. */
    void tap(int key) throws Exception {
        down(key);
        up(key);
        // keyCount falls to 0 once the game thread has drained its key queue.
        waitFor("the key to be taken", () -> i("keyCount") == 0, 2000);
    }

    Object call(String name) throws Exception {
        Method m = screen.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(canvas());
    }

    interface Check {
        boolean ok() throws Exception;
    }

    void waitFor(String what, Check check) throws Exception {
        waitFor(what, check, 10000);
    }

    void waitFor(String what, Check check, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The check runs before the deadline test, so a condition that is already true returns at
        // once.
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The title prompt, then the main menu. */
    void toMainMenu() throws Exception {
        // At the title prompt, one SELECT opens the main menu.
        if (menu() != 0) {
            press(SELECT);
        }
        waitFor("the main menu", () -> menu() == 0);
    }

    /** A player's name as the profiles hold it. */
    String name(int player) throws Exception {
        Object profile = Array.get(get("profiles"), player);
        Field f = profile.getClass().getDeclaredField("name");
        f.setAccessible(true);
        return (String) f.get(profile);
    }

    /** Types a name on the phone keys: each of the 6 Back presses deletes a letter, F2 confirms. */
    void enterName(int... keys) throws Exception {
        press(SELECT);
        waitFor("the name entry", () -> is("inputActive"));
        // Six BACK presses clear a name of up to six letters before the new one is typed.
        for (int n = 0; n < 6; n++) {
            press(BACK);
        }
        for (int key : keys) {
            press(key);
        }
        press(RIGHT_SOFT);
        waitFor("the end of the name entry", () -> !is("inputActive"));
    }

    /** Closes the program as the phone does. */
    void close() throws Exception {
        // destroyApp is called only while the game thread is still running.
        if (midlet.getClass().getMethod("destroyApp", boolean.class) != null && get("thread") != null) {
            midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
        }
        Thread.sleep(200);
    }
}
