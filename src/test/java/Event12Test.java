/*
 * Plays events 1 and 2 from the main menu to their high-score tables through the emulated phone,
 * pressing keys on the canvas and reading its static fields by reflection. playEvent walks the
 * menus to the chosen event and presses select until the run (mode 11) begins. Each test then
 * plays its event with held keys and checks the result against the step counter. toMenus follows
 * the finished state back to the main menu, checking that the time sits in that event's high-score
 * table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Events 1 and 2 played from the main menu to their results and high-score tables. */
public class Event12Test extends PhoneTest {
    /**
     * Holds key for ms milliseconds, unlike Phone.press with its fixed 60 ms, then pauses 40 ms
     * before the next key.
     */
    void hold(int key, int ms) throws Exception {
        phone.down(key);
        Thread.sleep(ms);
        phone.up(key);
        Thread.sleep(40);
    }

    /**
     * Reads the int field name of one element of the canvas's static array; for example,
     * member("runners", 0, "x") is runner 0's position.
     */
    int member(String array, int index, String name) throws Exception {
        return Phone.field(java.lang.reflect.Array.get(phone.get(array), index), name);
    }

    /** Main menu -> Single player -> OK -> game type -> the event, then the intro and ready states to the run. */
    void playEvent(int item) throws Exception {
        phone.toMainMenu();
        phone.choose(16);
        phone.waitFor("single player", () -> phone.menu() == 9);
        phone.choose(20);
        phone.waitFor("game type", () -> phone.menu() == 7);
        phone.choose(47);
        phone.waitFor("event choice", () -> phone.menu() == 8);
        phone.choose(item);
        phone.waitFor("the intro", () -> phone.is("inGame") && phone.i("gameMode") == 2);
        // Select goes through the intro phases and the ready state, at most ten presses 150 ms
        // apart, and stops as soon as the run starts; the assert fails if ten presses were not
        // enough.
        for (int n = 0; n < 10 && phone.i("gameMode") != 11; n++) {
            phone.press(Phone.SELECT);
            Thread.sleep(150);
        }
        assertEquals(11, phone.i("gameMode"));
    }

    /** From the finished state through record, results and verdict back to the main menu. */
    void toMenus(int event, int result) throws Exception {
        phone.waitFor("the finished state", () -> phone.i("gameMode") == 13, 5000);
        Thread.sleep(200);
        phone.press(Phone.SELECT);
        // The press from the finished state leads to mode 15 (the new record) or straight to mode
        // 20 (the results table), and either is accepted.
        phone.waitFor("the results", () -> phone.i("gameMode") == 15 || phone.i("gameMode") == 20);
        assertEquals(event, phone.i("scoreLevel"));
        // The tables hold times negated, so a result of 12000 shows as -12000, and any of the
        // first ten rows may hold it.
        boolean listed = false;
        for (int n = 0; n < 10; n++) {
            listed |= phone.at("scoreTable", n) == -result;
        }
        assertTrue("the time is in the event's high-score table", listed);
        // Up to twelve presses, 250 ms apart, step through the remaining screens until the main
        // menu (0) is on top.
        for (int n = 0; n < 12 && phone.menu() != 0; n++) {
            phone.press(Phone.SELECT);
            Thread.sleep(250);
        }
        assertEquals(0, phone.menu());
    }

    @Test
    public void event1LegsChargedInTurnRunTheRaceAndTheDiveFinishesIt() throws Exception {
        playEvent(27);
        // Ready and set: nobody moves.
        assertTrue(phone.i("sprintPhase") < 3);
        phone.waitFor("the start", () -> phone.i("sprintPhase") == 3, 4000);
        assertEquals(0, member("runners", 0, "x"));
        int key = Phone.RIGHT;
        // Each leg held about 1 s (a full charge), the other in turn, until the finish zone.
        while (member("runners", 0, "x") <= 152832 && phone.i("gameMode") == 11) {
            phone.down(key);
            long end = System.currentTimeMillis() + 1050;
            while (System.currentTimeMillis() < end && member("runners", 0, "x") <= 152832) {
                Thread.sleep(10);
            }
            phone.up(key);
            Thread.sleep(40);
            key = key == Phone.RIGHT ? Phone.LEFT : Phone.RIGHT;
        }
        assertTrue("the strides built up power", member("strides", 0, "power") > 3000);
        // collectDrawables rebuilds the draw list each frame: the others, then player, dots, gauges.
        assertTrue(phone.i("renderCount") <= phone.i("competitorCount") + 2);
        // The dive: fire in the finish zone.
        hold(Phone.SELECT, 150);
        assertEquals(9, member("runners", 0, "state"));
        phone.waitFor("the finish", () -> phone.i("gameMode") == 12, 5000);
        int result = phone.at("results", 0);
        phone.waitFor("the time on the HUD", () -> phone.i("hudRaceTime") == result, 1000);
        // The result must equal sprintSteps times 32 within one step: 400 steps give 12800, so
        // results from 12768 to 12832 pass.
        assertTrue(Math.abs(result - (phone.i("sprintSteps") << 5)) <= 32);
        assertTrue("the computer runner has a time", phone.at("results", 1) > 0);
        toMenus(1, result);
    }

    @Test
    public void event2PushSteerAndDashDownTheCourse() throws Exception {
        playEvent(28);
        phone.waitFor("the go", () -> phone.i("trackStage") == 4, 4000);
        int x = member("bodyStates", 0, "x");
        // Bit 0x40 is already set at the go. The push-off sets 0x100, and the run is reached when
        // 0x20 is set while 0x100 is clear again.
        assertEquals(0x40, member("bodyStates", 0, "state") & 0x40);
        phone.press(Phone.SELECT);
        phone.waitFor("the push-off", () -> (member("bodyStates", 0, "state") & 0x100) != 0, 1000);
        phone.waitFor("the run", () -> (member("bodyStates", 0, "state") & 0x120) == 0x20, 2000);
        assertNotEquals(x, member("bodyStates", 0, "x"));
        // Steering near the end, where drifting off the course costs little.
        phone.waitFor("the last rows", () -> member("trackQuads", 0, "row") >= phone.i("segmentTotal") - 30, 45000);
        hold(Phone.LEFT, 150);
        // The right hold is checked only against this value, so the test proves the direction of
        // the turn, not its size.
        int steer = member("bodyStates", 0, "steer");
        assertTrue("left turns", steer > 0);
        hold(Phone.RIGHT, 150);
        assertTrue("right turns back", member("bodyStates", 0, "steer") < steer);
        phone.waitFor("the finish zone", () -> member("trackQuads", 0, "row") >= phone.i("segmentTotal") - 15, 5000);
        phone.press(Phone.SELECT);
        assertTrue("the dash", member("bodyStates", 0, "dashStart") > 0);
        phone.waitFor("the finish", () -> phone.i("gameMode") == 12, 10000);
        int result = phone.at("results", 0);
        phone.waitFor("the time on the HUD", () -> phone.i("hudRaceTime") == result, 1000);
        // This is the same one-step tolerance as event 1, here measured with the course's step
        // counter.
        assertTrue(Math.abs(result - (phone.i("trackRaceSteps") << 5)) <= 32);
        assertTrue("the computer skier has a time", phone.at("results", 1) > 0);
        toMenus(2, result);
    }
}
