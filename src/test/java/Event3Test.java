import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

public class Event3Test extends PhoneTest {
    int state() throws Exception {
        // Only the low byte is the state; the bits above it are dropped before comparing.
        return Phone.field(Array.get(phone.get("racers"), phone.i("currentPlayer")), "state") & 0xff;
    }

    /**
     * Single player, event 3: left/right strides round the course; at each shooting stop the keys
     * answer the shown directions (1 down, 2 left, 3 right, 4 up) once the sight is up. One miss
     * at the first stop costs 5 s there and in that lap time; the run's time is the result and
     * tops table 3.
     */
    @Test
    public void aRunWithOneMissAtTheShootingStopsGivesTheTimeThatLandsInTheHighScores() throws Exception {
        // Index 0 is unused, so a direction 1 to 4 indexes its key directly.
        int[] keyFor = {0, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.UP};
        phone.toMainMenu();
        phone.choose(16);
        phone.choose(20);
        phone.choose(47);
        phone.choose(29);
        phone.waitFor("the event", () -> phone.is("inGame"));
        assertEquals(3, phone.at("eventList", phone.i("eventIndex")));
        while (phone.i("gameMode") != 11) {
            phone.press(Phone.SELECT);
        }
        int stops = 0;
        boolean stride = false;
        while (phone.i("gameMode") == 11) {
            int state = state();
            if (state == 5) {
                // The sight is up once stationElapsed reaches 1000.
                phone.waitFor("the sight", () -> phone.i("stationElapsed") >= 1000);
                for (int shot = 0; shot < 5; shot++) {
                    // Each shot waits until 500 ms have passed since the last one.
                    phone.waitFor("the next target", () -> phone.i("stationElapsed") - phone.i("lastShotTime") >= 500);
                    // The odd entry of each pair in shotResults holds the direction wanted for
                    // that shot.
                    int wanted = phone.at("shotResults", shot * 2 + 1);
                    boolean miss = stops == 0 && shot == 2;
                    // wanted % 4 + 1 always differs from wanted: 1→2, 2→3, 3→4, 4→1.
                    phone.press(keyFor[miss ? wanted % 4 + 1 : wanted]);
                    assertEquals(shot + 1, phone.i("shotsTaken"));
                }
                // Only the first stop has its miss, so only it carries the 5000 ms penalty.
                assertEquals(stops == 0 ? 5000 : 0, phone.i("penaltyMs"));
                int ticks = phone.i("raceTicks");
                phone.waitFor("leaving the stop", () -> state() == 6, 5000);
                int spent = phone.i("raceTicks") - ticks;
                // 5000 / 32 = 156 ticks; the penalised stop must take longer than that and the
                // clean one less.
                assertTrue("ticks " + spent, stops == 0 ? spent > 5000 / 32 : spent < 5000 / 32);
                stops++;
            } else if (state == 2 || state == 7) {
                // Left and right alternate on each tap while the racer is in state 2 or 7.
                phone.tap((stride = !stride) ? Phone.LEFT : Phone.RIGHT);
                Thread.sleep(40);
            } else {
                Thread.sleep(20);
            }
        }
        assertEquals(2, stops);
        // Lap times: the player's time at each stop, the first with the 5 s.
        assertTrue(phone.at("stationTimes", 0) > phone.at("stationTimes", 2) + 100);
        assertEquals(12, phone.i("gameMode"));
        int time = phone.at("racerFinishTimes", 0);
        assertTrue(time > 5000);
        assertEquals(time, phone.at("results", 0));
        assertEquals(time, phone.i("hudRaceTime"));
        phone.waitFor("the finish screen", () -> phone.i("gameMode") == 13, 5000);
        while (phone.i("gameMode") == 13) {
            phone.press(Phone.SELECT);
        }
        assertEquals(15, phone.i("gameMode"));
        assertEquals(3, phone.i("scoreLevel"));
        assertEquals(-time, phone.at("scoreTable", 0));
        for (int n = 0; n < 8 && phone.i("gameMode") != 24; n++) {
            phone.press(Phone.SELECT);
        }
        assertEquals(24, phone.i("gameMode"));
    }
}
