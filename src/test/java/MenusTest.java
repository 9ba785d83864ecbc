import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenusTest extends PhoneTest {
    @Test
    public void settingsAndANameSetInTheMenusAreKeptAfterExitAndRestart() throws Exception {
        phone.toMainMenu();
        phone.choose(1);                         // Settings
        assertEquals(4, phone.menu());
        phone.press(Phone.SELECT);               // vibration on
        // Options entry 0 becomes 1 with vibration on, and the restart checks that it was kept.
        assertEquals(1, phone.at("options", 0));
        phone.press(Phone.BACK);
        phone.choose(17);                        // Multiplayer
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);                // 3 players: their three name rows are listed
        // Two RIGHT presses make options entry 6 equal 2, shown as 3 players.
        assertEquals(2, phone.at("options", 6));
        assertEquals(36, phone.at("visibleItems", 3));
        assertEquals(32, phone.at("visibleItems", 4));
        phone.press(Phone.BACK);
        phone.choose(16);                        // Single player, then its name row
        assertEquals(9, phone.menu());
        phone.enterName('5', '5', '2');          // J K (same key within a second), A
        assertEquals("KA", phone.name(0));
        // Text 240 is text 149 followed by ": " and the name.
        assertEquals(phone.text(149) + ": KA", phone.text(240));
        phone.choose(20);                        // OK: the game types, two of them grey
        assertEquals(7, phone.menu());
        // The grey flag of item n sits at 551 + 4 * n + 2, e.g. 745 for item 48 and 749 for item
        // 49.
        assertEquals(1, phone.at("indexTable", 551 + 4 * 48 + 2));
        assertEquals(1, phone.at("indexTable", 551 + 4 * 49 + 2));
        phone.press(Phone.DOWN);                 // the grey ones are skipped
        assertEquals(47, phone.item());
        phone.press(Phone.BACK);
        phone.press(Phone.BACK);
        phone.choose(10);                        // Exit: the MIDlet ends
        // A null thread field marks the end of the MIDlet.
        phone.waitFor("the end of the MIDlet", () -> phone.get("thread") == null);

        // No wipe(), so the record stores, and with them the options and the name, carry over to
        // this start.
        phone = new Phone();
        assertEquals(1, phone.at("options", 0));
        assertEquals(2, phone.at("options", 6));
        assertEquals("KA", phone.name(0));
        phone.toMainMenu();
        phone.choose(17);                        // Multiplayer shows 3 players and their 3 name rows
        // After the restart, Multiplayer shows the kept player count through settingsCopy entry 6.
        assertEquals(2, phone.at("settingsCopy", 6));
        assertEquals(36, phone.at("visibleItems", 3));
        assertEquals(32, phone.at("visibleItems", 4));
        phone.choose(20);                        // OK: 3 humans, then all events starts the competition
        assertEquals(3, phone.i("playerCount"));
        assertEquals(11, phone.menu());
        phone.choose(18);
        phone.waitFor("the start command", () -> phone.is("gameStarted"));
    }

    @Test
    public void confirmingAnEmptyNameGivesTheDefaultNameWithItsNumber() throws Exception {
        phone.toMainMenu();
        phone.choose(17);
        phone.press(Phone.RIGHT);
        phone.choose(35);                        // player 2's name
        int band = phone.i("selectionY");
        phone.enterName();
        // Text 71 with %1 replaced by the player's number, 2 here.
        assertEquals(phone.text(71).replace("%1", "2"), phone.name(1));
        // selectionY is unchanged after the entry, so the highlight stays on player 2's row.
        assertEquals(band, phone.i("selectionY")); // the band stays on player 2's row
    }
}
