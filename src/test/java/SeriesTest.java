/*
 * Plays an all-events series and a hot-seat single event by keys, then checks points, progress and
 * the saved game through Phone's named fields. The local playUntil loops for up to 40 s and
 * returns once gameMode is one of the given states. Each test wipes the store and builds its own
 * Phone, and stop closes the one held at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SeriesTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        phone.close();
    }

    /** Confirms (SELECT) until the state is one of the given ones; in a run, strides left/right. */
    void playUntil(int... states) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        for (int k = 0; System.currentTimeMillis() < end; k++) {
            int state = phone.i("gameMode");
            for (int s : states) {
                if (state == s) {
                    return;
                }
            }
            // In state 11 the even passes press LEFT and the odd passes RIGHT, which gives
            // alternating strides; every other state gets SELECT.
            phone.press(state == 11 ? ((k & 1) == 0 ? Phone.LEFT : Phone.RIGHT) : Phone.SELECT);
        }
        throw new AssertionError("stuck in state " + phone.i("gameMode"));
    }

    @Test
    public void anAllEventsSeriesScoresTheFirstEventGoesOnToTheNextAndResumesAfterARestart() throws Exception {
        Phone.wipe();
        phone = new Phone();
        phone.toMainMenu();
        phone.choose(16);
        phone.waitFor("the single-player menu", () -> phone.menu() == 9);
        phone.choose(20);
        phone.waitFor("the game types", () -> phone.menu() == 7);
        phone.choose(47);
        phone.waitFor("the event choice", () -> phone.menu() == 8);
        phone.choose(31);
        phone.waitFor("the first event", () -> phone.is("inGame") && phone.i("gameMode") == 2);
        // An all-events series fields 6 competitors, sets bit 4 of sessionFlags and writes
        // options[2] as 1.
        assertEquals(6, phone.i("competitorCount"));
        assertEquals(4, phone.i("sessionFlags") & 4);
        assertEquals(1, phone.at("options", 2));

        // Event 0 played by keys: intro, ready, run, finish, results, second table, standings.
        playUntil(22);
        assertEquals(0, phone.i("eventIndex"));
        int sum = 0;
        for (int p = 0; p < 6; p++) {
            sum += phone.at("totalPoints", p);
        }
        // Checks both that some points went to someone and that player 0 scored.
        assertTrue("points were shared out", sum > 0 && phone.at("totalPoints", 0) > 0);

        // Standings confirmed: the next event of the series, its intro first.
        playUntil(2);
        assertEquals(1, phone.i("eventIndex"));
        playUntil(11);
        // Kept to compare with the totals after the restart.
        int points = phone.at("totalPoints", 0);

        // Closed during the run; started again, Continue resumes event 1 at ready.
        phone.close();
        phone = new Phone();
        phone.toMainMenu();
        // After a restart the main menu opens with Continue (item 15) highlighted, so a bare
        // SELECT resumes at state 10.
        assertEquals(15, phone.item());
        phone.press(Phone.SELECT);
        phone.waitFor("the resumed game", () -> phone.is("inGame") && phone.i("gameMode") == 10);
        assertEquals(1, phone.i("eventIndex"));
        assertEquals(points, phone.at("totalPoints", 0));
    }

    @Test
    public void aHotSeatSingleEventEndsInTheRetryMenuWhoseQuitEndsTheSavedGame() throws Exception {
        Phone.wipe();
        phone = new Phone();
        phone.toMainMenu();
        phone.choose(17);
        phone.waitFor("the players menu", () -> phone.menu() == 10);
        phone.choose(20);
        phone.waitFor("the multiplayer events", () -> phone.menu() == 11);
        phone.choose(19);
        phone.waitFor("the ticked events", () -> phone.menu() == 12);
        phone.choose(21);
        phone.choose(20);
        phone.waitFor("the event", () -> phone.is("inGame"));
        assertEquals(6, phone.i("competitorCount"));

        playUntil(26);
        assertEquals(0, phone.at("totalPoints", 0));
        // Two DOWN presses move the retry menu to entry 2, whose SELECT clears options[2] and
        // takes Continue off the main menu.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(2, phone.i("menuChoice"));
        phone.press(Phone.SELECT);
        phone.waitFor("the main menu", () -> phone.menu() == 0);
        assertEquals(0, phone.at("options", 2));
        for (int n = 0; n < phone.i("itemCount"); n++) {
            assertTrue("Continue is not offered", phone.at("visibleItems", n) != 15);
        }
    }
}
