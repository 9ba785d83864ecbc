/*
 * Drives single events and whole series through the Phone harness by keys, and checks the game's
 * fields by name at set points. Each test wipes the record store and builds its own Phone. The
 * shared stop closes whichever Phone the field holds last, so a test that reopens the game must
 * assign the field again. playUntil confirms screens with SELECT until gameMode reaches an asked
 * state. It hands each running event (state 11) to run, which picks keys per event from the
 * current player's entries in per-player array fields, read through the mine helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.After;
import org.junit.Test;

public class Series2Test {
    Phone phone;

    @After
    public void stop() throws Exception {
        phone.close();
    }

    Object mine(String array) throws Exception {
        // Indexes the named array field by currentPlayer through reflection, which reads primitive
        // and object arrays alike and gives the entry of whoever is playing now.
        return Array.get(phone.get(array), phone.i("currentPlayer"));
    }

    int mine(String array, String field) throws Exception {
        return Phone.field(mine(array), field);
    }

    /** Plays the running event (state 11) by keys to its finish, as Event0/12/3/4Test do. */
    void run() throws Exception {
        // The event kind is read once from eventList at eventIndex, and the loop keeps using it
        // for as long as gameMode stays 11.
        int event = phone.at("eventList", phone.i("eventIndex"));
        // Maps a shotResults value to a direction key: 1 to DOWN, 2 to LEFT, 3 to RIGHT, 4 to UP,
        // with slot 0 as a placeholder so values index directly.
        int[] keyFor = {0, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.UP};
        // Flipped before each tap in the alternating branches, so taps go LEFT, RIGHT, LEFT and so
        // on.
        boolean side = false;
        int key = Phone.RIGHT;
        // Set once the event-2 dash has been pressed, so it is not pressed a second time.
        boolean dash = false;
        while (phone.i("gameMode") == 11) {
            if (event == 0 || event == 3) {
                // Only the low byte of the state is compared, and & 0xff turns a negative byte
                // into 0 to 255.
                int state = mine("racers", "state") & 0xff;
                if (state == 5) {
                    // In state 5 the first shot waits until stationElapsed reaches 1000 ms.
                    phone.waitFor("the sight", () -> phone.i("stationElapsed") >= 1000);
                    for (int shot = 0; shot < 5; shot++) {
                        // Keeps at least 500 ms from lastShotTime between shots.
                        phone.waitFor("the next target", () -> phone.i("stationElapsed") - phone.i("lastShotTime") >= 500);
                        // shotResults holds pairs, with shot n's direction at index 2n+1; for
                        // example, shot 2 reads index 5.
                        phone.press(keyFor[phone.at("shotResults", shot * 2 + 1)]);
                    }
                    phone.waitFor("leaving the stop", () -> (mine("racers", "state") & 0xff) != 5, 5000);
                } else if (state == 2 || state == 7) {
                    // In event 0 a racer whose x plus 10240 reaches 240*330 (79200) gets SELECT
                    // instead of a stride.
                    if (event == 0 && mine("racers", "x") + 10240 >= 240 * 330) {
                        phone.tap(Phone.SELECT);
                    } else if (event == 0) {
                        // Otherwise it strides on the side racerMeters asks for: expectedSide 0
                        // gives LEFT, any other value RIGHT.
                        phone.tap(mine("racerMeters", "expectedSide") == 0 ? Phone.LEFT : Phone.RIGHT);
                    } else {
                        // Event 3 ignores the asked side and alternates, with 40 ms between taps.
                        phone.tap((side = !side) ? Phone.LEFT : Phone.RIGHT);
                        Thread.sleep(40);
                    }
                } else {
                    Thread.sleep(20);
                }
            } else if (event == 1) {
                if (phone.i("sprintPhase") < 3) {
                    Thread.sleep(20);
                } else if (mine("runners", "x") > 152832) {
                    phone.down(Phone.SELECT);
                    Thread.sleep(150);
                    phone.up(Phone.SELECT);
                    phone.waitFor("the finish", () -> phone.i("gameMode") != 11, 5000);
                } else {
                    // Holds one side key for up to 1050 ms or until x passes the threshold,
                    // releases it, then switches to the other side for the next hold.
                    phone.down(key);
                    long end = System.currentTimeMillis() + 1050;
                    while (System.currentTimeMillis() < end && mine("runners", "x") <= 152832) {
                        Thread.sleep(10);
                    }
                    phone.up(key);
                    Thread.sleep(40);
                    key = key == Phone.RIGHT ? Phone.LEFT : Phone.RIGHT;
                }
            } else if (event == 2) {
                // In trackStage 4, any body state with bit 0x40 set gets a SELECT press.
                if (phone.i("trackStage") == 4 && (mine("bodyStates", "state") & 0x40) != 0) {
                    phone.press(Phone.SELECT);
                } else if (!dash && phone.i("trackStage") == 4 && mine("trackQuads", "row") >= phone.i("segmentTotal") - 15) {
                    phone.press(Phone.SELECT);
                    dash = true;
                } else {
                    Thread.sleep(50);
                }
            } else {
                // Events other than 0 to 3 are played through actorSlots.
                int state = mine("actorSlots", "state") & 0xff;
                if (state == 3) {
                    Object gauge = mine("slotGauges");
                    // Holds SELECT until level reaches nine tenths of limit, or the slot leaves
                    // state 3, within 3 s; the division is on integers, so a limit of 51 gives 45.
                    int hold = Phone.field(gauge, "limit") * 9 / 10;
                    phone.down(Phone.SELECT);
                    phone.waitFor("the gauge", () -> Phone.field(gauge, "level") >= hold || (mine("actorSlots", "state") & 0xff) != 3, 3000);
                    phone.up(Phone.SELECT);
                    // Then waits for the slot to leave state 3, so the next pass does not hold
                    // again.
                    phone.waitFor("the air", () -> (mine("actorSlots", "state") & 0xff) != 3, 3000);
                } else if (state == 1 || state == 6) {
                    phone.tap((side = !side) ? Phone.LEFT : Phone.RIGHT);
                } else {
                    Thread.sleep(20);
                }
            }
        }
    }

    /** Confirms until the state is one of states; plays the runs on the way. */
    void playUntil(int... states) throws Exception {
        // Gives up after 90 s; leaving inGame also ends the loop, and both cases reach the
        // AssertionError that names the state.
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end) {
            int state = phone.i("gameMode");
            // Targets are checked first, so a state that is already reached returns at once.
            for (int s : states) {
                if (state == s) {
                    return;
                }
            }
            if (!phone.is("inGame")) {
                break;
            } else if (state == 11) {
                run();
            } else if (state == 12) {
                Thread.sleep(50);
            } else {
                // Waits until stateCounter passes 2 or the state moves on, so that SELECT lands in
                // a state that takes keys.
                phone.waitFor("the state to take keys", () -> phone.i("stateCounter") > 2 || phone.i("gameMode") != state);
                phone.press(Phone.SELECT);
            }
        }
        throw new AssertionError("stuck in state " + phone.i("gameMode"));
    }

    /** Main menu -> Single player -> OK -> game type (item) -> event choice (item). */
    void single(int type, int event) throws Exception {
        phone.choose(16);
        phone.choose(20);
        phone.waitFor("the game types", () -> phone.menu() == 7);
        phone.choose(type);
        // A negative event skips the event choice, as the challenge test does with -1.
        if (event >= 0) {
            phone.waitFor("the event choice", () -> phone.menu() == 8);
            phone.choose(event);
        }
        phone.waitFor("the event", () -> phone.is("inGame"));
    }

    @Test
    public void aSlowRunInASingleEventLosesToTheComputersAndItsRetryMenuRetriesTheEvent() throws Exception {
        Phone.wipe();
        phone = new Phone();
        phone.toMainMenu();
        single(47, 26);
        playUntil(11);
        // A stride on the asked side every second only (every 0.4 s still wins).
        while (phone.i("gameMode") == 11) {
            if ((mine("racers", "state") & 0xff) == 2) {
                phone.tap(mine("racerMeters", "expectedSide") == 0 ? Phone.LEFT : Phone.RIGHT);
            }
            Thread.sleep(1000);
        }
        // After the slow run the retry menu (state 26) shows 0 points for player 0 with menuChoice
        // 0, and SELECT there restarts at state 10 with eventIndex 0.
        playUntil(26);
        assertEquals(0, phone.at("totalPoints", 0));
        assertEquals(0, phone.i("menuChoice"));
        phone.waitFor("the state to take keys", () -> phone.i("stateCounter") > 2);
        phone.press(Phone.SELECT);
        phone.waitFor("the retried event", () -> phone.i("gameMode") == 10);
        assertEquals(0, phone.i("eventIndex"));
        assertTrue(phone.is("inGame"));
    }

    @Test
    public void hotSeatWithoutComputersHandsTheEventToTheSecondHuman() throws Exception {
        Phone.wipe();
        phone = new Phone();
        phone.toMainMenu();
        phone.choose(17);
        phone.waitFor("the players menu", () -> phone.menu() == 10);
        // Moves the highlight to item 33 and raises it with RIGHT until options[6] is 1.
        while (phone.item() != 33) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.RIGHT);
        phone.waitFor("two players", () -> phone.at("options", 6) == 1);
        phone.waitFor("the players menu", () -> phone.menu() == 10);
        phone.choose(20);                        // OK with computers, then Back to drop them
        phone.waitFor("the multiplayer events", () -> phone.menu() == 11);
        phone.press(Phone.BACK);
        phone.waitFor("the players menu", () -> phone.menu() == 10);
        // Item 32 is raised twice with RIGHT to set options[41] to 2, after which competitorCount
        // comes out as 2.
        while (phone.item() != 32) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(2, phone.at("options", 41));
        phone.choose(20);
        phone.waitFor("the multiplayer events", () -> phone.menu() == 11);
        phone.choose(19);
        phone.waitFor("the ticked events", () -> phone.menu() == 12);
        phone.choose(21);
        phone.choose(20);
        phone.waitFor("the event", () -> phone.is("inGame"));
        assertEquals(2, phone.i("competitorCount"));
        assertEquals(16, phone.i("sessionFlags") & 16);

        // By state 3 the first human has played: currentPlayer is 1, results[0] is set and
        // results[1] is still 0.
        playUntil(3);
        assertEquals(1, phone.i("currentPlayer"));
        int first = phone.at("results", 0);
        assertTrue(first > 0);
        assertEquals(0, phone.at("results", 1));
        playUntil(26);
        assertTrue(phone.at("results", 1) > 0);
        // The second turn fills results[1] and leaves the first result unchanged.
        assertEquals(first, phone.at("results", 0));
    }

    @Test
    public void theChallengeScoresTheHumansPointsAgainstTheGeneratedOpponent() throws Exception {
        Phone.wipe();
        phone = new Phone();
        phone.toMainMenu();
        // Precondition the code grants by winning a type-1 series (setState(24) sets options[12]).
        ((byte[]) phone.get("options"))[12] = 1;
        single(49, -1);
        assertEquals(2, phone.i("competitorCount"));
        assertEquals(1, phone.i("challengeRound"));
        playUntil(22);
        // At the standings the challenge score equals player 0's eventPoints.
        assertEquals(phone.at("eventPoints", 0), phone.i("challengeScore"));
        playUntil(1, 2);
        assertEquals(1, phone.i("eventIndex"));
    }

    @Test
    public void backAtTheVerdictOfAWonSeriesOpensThePauseMenuAndAResumedVerdictKeepsTheTotals() throws Exception {
        Phone.wipe();
        phone = new Phone();
        phone.toMainMenu();
        single(47, 31);
        // Four rounds of standings and the next event, then the verdict, state 24.
        for (int e = 0; e < 4; e++) {
            playUntil(22);
            playUntil(1, 2);
        }
        playUntil(24);
        assertTrue(phone.is("pendingUnlock"));
        int total = phone.at("totalPoints", 0);
        // BACK at the verdict opens the pause menu (menu 2) without showing the unlock and without
        // changing totalPoints.
        phone.press(Phone.BACK);
        phone.waitFor("the pause menu", () -> phone.menu() == 2);
        assertFalse(phone.is("unlockShown"));
        assertEquals(total, phone.at("totalPoints", 0));

        // Closed there and continued: the verdict again, on the same totals.
        phone.close();
        phone = new Phone();
        phone.toMainMenu();
        // Item 15 (Continue) brings the saved game back straight into state 24.
        phone.choose(15);
        phone.waitFor("the verdict", () -> phone.is("inGame") && phone.i("gameMode") == 24);
        assertEquals(total, phone.at("totalPoints", 0));
    }
}
