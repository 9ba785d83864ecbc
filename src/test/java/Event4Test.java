import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

public class Event4Test extends PhoneTest {
    Object player(String array) throws Exception {
        return Array.get(phone.get(array), phone.i("currentPlayer"));
    }

    int state() throws Exception {
        // Only the low byte is the state; higher bits are dropped.
        return Phone.field(player("actorSlots"), "state") & 0xff;
    }

    /**
     * Single player, event 4: left/right pushes down the three sections; the first two end in a
     * kicker (the third in the finish). At the first the take-off is held to 9/10 of the gauge, at
     * the second to the full gauge: a crash, with its speed penalty. The run's time is the result
     * and tops table 4.
     */
    @Test
    public void aRunOverThreeKickersGivesTheTimeThatLandsInTheHighScores() throws Exception {
        phone.toMainMenu();
        phone.choose(16);
        phone.choose(20);
        phone.choose(47);
        phone.choose(30);
        phone.waitFor("the event", () -> phone.is("inGame"));
        assertEquals(4, phone.at("eventList", phone.i("eventIndex")));
        // The opponent's run is simulated at set-up, so there is a best time to race against.
        assertTrue(phone.at("playerScores", 1) > 0);
        // Intro (first time), ready, run.
        while (phone.i("gameMode") != 11) {
            phone.press(Phone.SELECT);
        }
        phone.waitFor("the start", () -> state() == 1 || state() == 6, 5000);
        int kickers = 0;
        boolean push = false;
        while (phone.i("gameMode") == 11) {
            int state = state();
            if (state == 3) {
                Object gauge = player("slotGauges");
                int limit = Phone.field(gauge, "limit");
                // Integer division: a limit of 1000 gives a hold of 900 at the first kicker and
                // the full 1000 at the second.
                int hold = kickers == 0 ? limit * 9 / 10 : limit;
                {
                    phone.down(Phone.SELECT);
                    // The hold also ends if state 3 is left, that is if the take-off has already
                    // come, so the wait never outlasts the kicker.
                    phone.waitFor("the gauge", () -> Phone.field(gauge, "level") >= hold || state() != 3, 3000);
                    phone.up(Phone.SELECT);
                }
                phone.waitFor("the air", () -> state() == 2, 3000);
                // The crash penalty shows in boost: 800 after the full-gauge take-off, 0 after the
                // 9/10 one.
                int penalty = Phone.field(player("actorSlots"), "boost");
                assertEquals("kicker " + kickers, kickers == 1 ? 800 : 0, penalty);
                kickers++;
                // The landing is awaited, so the next kicker starts a fresh count.
                phone.waitFor("the landing", () -> state() != 2, 5000);
            } else if (state == 1 || state == 6) {
                // Pushes alternate left and right in states 1 and 6.
                phone.tap((push = !push) ? Phone.LEFT : Phone.RIGHT);
            } else {
                Thread.sleep(20);
            }
        }
        assertEquals(2, kickers);
        assertEquals(12, phone.i("gameMode"));
        // Entry 0 of playerScores is this player's time; entry 1 is the opponent's.
        int time = phone.at("playerScores", 0);
        assertTrue(time > 0);
        assertEquals(time, phone.at("results", 0));
        assertEquals(time, phone.i("hudRaceTime"));
        phone.waitFor("the finish screen", () -> phone.i("gameMode") == 13, 5000);
        while (phone.i("gameMode") == 13) {
            phone.press(Phone.SELECT);
        }
        assertEquals(15, phone.i("gameMode"));
        assertEquals(4, phone.i("scoreLevel"));
        assertEquals(-time, phone.at("scoreTable", 0));
        for (int n = 0; n < 8 && phone.i("gameMode") != 24; n++) {
            phone.press(Phone.SELECT);
        }
        assertEquals(24, phone.i("gameMode"));
    }
}
