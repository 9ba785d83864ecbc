import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The intro (state 2) of event 0: its instructions close by themselves and the short course runs. */
public class IntroDemoTest extends PhoneTest {
    @Test
    public void theInstructionsCloseAfterTheirTimeAndTheDemoRunsToItsEnd() throws Exception {
        Event0Test.startEvent0(phone);
        Event0Test.confirm(phone);
        // The instructions are up: the scene stands still behind them.
        assertEquals(1, phone.i("introPhase"));
        assertTrue(phone.i("messageTime") > 0);
        Thread.sleep(1000);
        // stateTicks stays 0 while the instructions are shown.
        assertEquals(0, phone.i("stateTicks"));
        // After 3500 ms they close without a key, and the scene runs: ready, set, go.
        phone.waitFor("the instructions to close", () -> phone.i("messageTime") <= 0, 4000);
        assertEquals(1, phone.i("introPhase"));
        // After the close the scene runs at a speedScale of 1024.
        assertEquals(1024, phone.i("speedScale"));
        phone.waitFor("go", () -> Phone.field(Event0Test.racer(phone), "state") == 2, 4000);
        // The racer runs the short course (26400), and its finish closes the intro.
        phone.waitFor("the demo's end", () -> phone.i("introPhase") == 2, 40000);
        // 80 * 330 = 26400, the short course of the demo.
        assertTrue(Phone.field(Event0Test.racer(phone), "x") >= 80 * 330);
        assertEquals(2, phone.i("gameMode"));
        Event0Test.confirm(phone);
        phone.waitFor("ready", () -> phone.i("gameMode") == 10);
    }
}
