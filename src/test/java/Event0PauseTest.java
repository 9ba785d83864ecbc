import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Event 0 hidden by the phone during the run: the clock stops, the pause menu opens, and its items work. */
public class Event0PauseTest extends PhoneTest {
    /**
     * The phone hides the program (S.pauseApp, which calls hideNotify), waits, and shows the
     * canvas again (showNotify). Not S.startApp: MicroEmulator's setCurrent of the canvas that is
     * already current sends a late hideNotify after the showNotify.
     */
    void hideAndShow() throws Exception {
        // The hide goes through pauseApp, and the canvas comes back through showNotify, as on the
        // phone.
        phone.midlet.getClass().getMethod("pauseApp").invoke(phone.midlet);
        Thread.sleep(300);
        // Read after 300 ms so the hide has taken hold; after the show both values must be
        // unchanged.
        int ticks = phone.i("raceTicks");
        int clock = phone.i("eventClock");
        // These 700 ms are hidden time, which neither raceTicks nor eventClock may count.
        Thread.sleep(700);
        phone.screen.getMethod("showNotify").invoke(phone.canvas());
        phone.waitFor("the pause menu", () -> phone.menu() == 2);
        assertEquals(ticks, phone.i("raceTicks"));
        assertEquals(clock, phone.i("eventClock"));
        // Another 300 ms with the pause menu open shows that the menu itself does not advance
        // raceTicks.
        Thread.sleep(300);
        assertEquals(ticks, phone.i("raceTicks"));
    }

    @Test
    public void hidingTheRunStopsItsClockAndOpensThePauseMenuWhoseItemsWork() throws Exception {
        Event0Test.startEvent0(phone);
        // Back in the intro: the pause menu offers Retry (52), which goes to ready.
        phone.press(Phone.BACK);
        phone.waitFor("the pause menu", () -> phone.menu() == 2);
        phone.choose(52);
        phone.waitFor("ready", () -> phone.is("inGame") && phone.i("gameMode") == 10);
        Event0Test.go(phone);
        // Fifteen strides put the racer past x = 0 before the hide.
        for (int n = 0; n < 15; n++) {
            Event0Test.stride(phone);
        }
        hideAndShow();
        int x = Phone.field(Event0Test.racer(phone), "x");
        int ticks = phone.i("raceTicks");
        assertTrue(x > 0);

        // Resume: the same run goes on from where it stopped.
        phone.choose(9);
        phone.waitFor("the run", () -> phone.is("inGame") && phone.i("gameMode") == 11);
        for (int n = 0; n < 5; n++) {
            Event0Test.stride(phone);
        }
        // Both position and ticks must pass their values from before the hide, so the resumed run
        // is the same one.
        assertTrue(Phone.field(Event0Test.racer(phone), "x") > x);
        assertTrue(phone.i("raceTicks") > ticks);

        // Restart event (51): ready again, at the start line with a clear clock.
        hideAndShow();
        phone.choose(51);
        phone.waitFor("ready", () -> phone.is("inGame") && phone.i("gameMode") == 10);
        assertEquals(0, Phone.field(Event0Test.racer(phone), "x"));
        assertEquals(0, phone.i("raceTicks"));
        // The restart clears x and raceTicks but leaves results entry 1 above zero.
        assertTrue(phone.at("results", 1) > 0);
        Event0Test.go(phone);
        Event0Test.stride(phone);
        // One stride must move the racer within 2 s, so keys work again after the restart.
        phone.waitFor("a stride", () -> Phone.field(Event0Test.racer(phone), "x") > 0, 2000);
    }
}

