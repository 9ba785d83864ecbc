/*
 * Checks the first screen: a key at the prompt, if one is shown, opens main menu 0, DOWN moves the
 * highlight off its first item and UP brings it back, with the title bar visible.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends PhoneTest {
    @Test
    public void aKeyAtThePromptOpensTheMainMenuAndKeysMoveItsHighlight() throws Exception {
        if (phone.is("waitingForKey")) {
            assertEquals(-1, phone.menu());
            phone.press(Phone.SELECT);
        }
        phone.waitFor("the main menu", () -> phone.menu() == 0);
        assertEquals(0, phone.i("menuType"));
        int first = phone.item();
        phone.press(Phone.DOWN);
        assertNotEquals(first, phone.item());
        phone.press(Phone.UP);
        assertEquals(first, phone.item());
        assertTrue(phone.is("titleBarVisible"));
    }
}
