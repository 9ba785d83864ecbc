import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

/** Single player, event 0 (the six-lane course of alternating strides), from the menus to its results. */
public class Event0Test extends PhoneTest {
    /**
     * 240 * 330 = 79200; stride() fires instead of striding once x + 10240 reaches it, that is
     * from x = 68960.
     */
    static final int COURSE = 240 * 330;

    /** Main menu -> Single player -> OK -> game type -> event 0: the intro (state 2) opens. */
    static void startEvent0(Phone phone) throws Exception {
        phone.toMainMenu();
        chooseEvent0(phone);
        phone.waitFor("the intro", () -> phone.is("inGame") && phone.i("gameMode") == 2);
    }

    static void chooseEvent0(Phone phone) throws Exception {
        phone.choose(16);
        phone.choose(20);
        phone.choose(47);
        phone.choose(26);
    }

    /** The confirm key, once the state takes it (after its first 3 frames). */
    static void confirm(Phone phone) throws Exception {
        phone.waitFor("the state to take keys", () -> phone.i("stateCounter") > 2);
        phone.press(Phone.SELECT);
    }

    static Object racer(Phone phone) throws Exception {
        // Indexed by currentPlayer, so these helpers follow whichever player is running.
        return Array.get(phone.get("racers"), phone.i("currentPlayer"));
    }

    /** Confirm in state 10, then the countdown: ready, set, go. */
    static void go(Phone phone) throws Exception {
        confirm(phone);
        phone.waitFor("the run", () -> phone.i("gameMode") == 11);
        // The run opens at racer state 0, and go is state 2 within 4 s.
        assertEquals(0, Phone.field(racer(phone), "state"));
        phone.waitFor("go", () -> Phone.field(racer(phone), "state") == 2, 4000);
    }

    /** Strides on the side the marker asks for (LEFT 0, RIGHT 1); fire (SELECT) in the last stretch. */
    static void stride(Phone phone) throws Exception {
        // The marker is read before the key, so the tap answers the side asked for now.
        Object meter = Array.get(phone.get("racerMeters"), phone.i("currentPlayer"));
        if (Phone.field(racer(phone), "x") + 10240 >= COURSE) {
            phone.tap(Phone.SELECT);
        } else {
            phone.tap(Phone.field(meter, "expectedSide") == 0 ? Phone.LEFT : Phone.RIGHT);
        }
    }

    @Test
    public void event0PlaysFromTheMenusToItsResultsAndItsTimeStaysInTheTable() throws Exception {
        // Player 2's name, typed in the multiplayer menu before the event.
        phone.toMainMenu();
        // Player 2's name is set first, so the end of the test can check that the event did not
        // overwrite it.
        phone.choose(17);
        phone.press(Phone.RIGHT);
        phone.choose(35);
        phone.enterName('2', '3');               // A D
        phone.press(Phone.BACK);
        startEvent0(phone);
        // The intro: event name, then its instructions, then the demo closes; confirm goes on.
        assertEquals(0, phone.i("introPhase"));
        confirm(phone);
        assertTrue(phone.i("messageTime") > 0);
        confirm(phone);
        assertEquals(2, phone.i("introPhase"));
        confirm(phone);
        phone.waitFor("ready", () -> phone.i("gameMode") == 10);
        go(phone);
        while (phone.i("gameMode") == 11) {
            stride(phone);
        }
        assertEquals(12, phone.i("gameMode"));
        int time = phone.at("results", 0);
        // A loose bound on the result; the HUD check below pins the exact value.
        assertTrue("time " + time, time > 2000 && time < 40000);
        // The HUD can lag the result by a frame or more, hence the wait of up to 1 s.
        phone.waitFor("the HUD to show the time", () -> phone.i("hudRaceTime") == time, 1000);
        phone.waitFor("finished", () -> phone.i("gameMode") == 13, 4000);
        confirm(phone);
        phone.waitFor("the new record", () -> phone.i("gameMode") == 15);
        assertEquals(time, phone.i("hudRaceTime"));
        confirm(phone);
        phone.waitFor("the results table", () -> phone.i("gameMode") == 20);
        confirm(phone);
        phone.waitFor("the verdict", () -> phone.i("gameMode") == 24);
        confirm(phone);
        phone.waitFor("the main menu", () -> phone.menu() == 0);

        // The computers of the event no longer stand in the humans' profiles: the multiplayer
        // menu lists player 2's typed name again.
        phone.choose(17);
        assertEquals("AD", phone.text(241));
        phone.press(Phone.BACK);

        // Restarted, the high-score browser shows event 0's table with the time on top.
        phone.close();
        phone = new Phone();
        phone.toMainMenu();
        phone.choose(2);
        phone.choose(7);
        phone.waitFor("the browser", () -> phone.menu() == 14);
        assertEquals(0, phone.i("selectedCircuit"));
        // The score table holds the time negated, so the top entry is -time.
        assertEquals(-time, phone.at("scoreTable", 0));

        // Its intro seen, event 0 now opens on its start menu (state 1), whose first entry goes to ready.
        phone.press(Phone.BACK);
        phone.press(Phone.BACK);
        phone.waitFor("the main menu", () -> phone.menu() == 0);
        chooseEvent0(phone);
        phone.waitFor("the start menu", () -> phone.is("inGame") && phone.i("gameMode") == 1);
        confirm(phone);
        phone.waitFor("ready", () -> phone.i("gameMode") == 10);
    }
}
