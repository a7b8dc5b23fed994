import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** TextEntry rules on the game's name entry (screen 140, after a final score above the table). */
public class TextEntryRulesTest {
    private static Object entry;

    @BeforeClass
    public static void toNameEntry() {
        Phone.start();
        Phone.toMainMenu();
        Object game = Phone.game();
        // A score above the table makes the final score lead on to name entry.
        Phone.set(game, "score", 3000000);
        // The game's own queued transition to the final score (menu 139), set before the flag.
        Phone.set(game, "pendingScreen", 6);
        Phone.set(game, "pendingMenu", 139);
        Phone.set(game, "pendingOption", 1);
        Phone.set(game, "pendingThreaded", false);
        Phone.set(game, "transitionPending", true);
        Phone.waitForScreen(6, 139);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(140, 0);
        entry = Phone.get(game, "textEntry");
    }

    @Before
    public void clearEntry() {
        Phone.call(entry, "reset");
        // active is set after reset, so every test types into an empty, active entry.
        Phone.set(entry, "active", true);
    }

    private static String text() {
        return Phone.get(entry, "text").toString();
    }

    private static void waitForSequenceEnd() {
        // currentKey -100 means no multi-tap sequence is open, so the next key starts a new
        // character.
        Phone.waitFor("the multi-tap timeout", 5000, () -> ((Integer) Phone.get(entry, "currentKey")).intValue() == -100);
    }

    @Test
    public void sameKeyCyclesItsGroupAndNewKeyStartsACharacter() {
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            Phone.press('2');
            seen.append(text()).append(',');
        }
        // The digit is the last member of its group. The cycle then starts again at A.
        assertEquals("A,B,C,2,A,", seen.toString()); // the game's name entry is all capitals
        Phone.press('3');
        // A different key closes the open character at once, without waiting for the timeout.
        assertEquals("AD", text());
        waitForSequenceEnd();
        // After the timeout, the same key starts a new character instead of cycling.
        Phone.press('3');
        assertEquals("ADD", text());

        // Case mode 0: only the first letter is a capital.
        Phone.call(entry, "reset");
        Phone.set(entry, "active", true);
        Phone.set(entry, "caseMode", 0);
        Phone.press('2');
        Phone.press('2');
        Phone.press('3');
        // Two presses of 2 give B, a capital as the first letter. Then 3 gives a small d.
        assertEquals("Bd", text());
        waitForSequenceEnd();
        Phone.press('3');
        assertEquals("Bdd", text());
    }

    @Test
    public void holdingRightWithNoSpaceAheadLeavesTheCaretAtTheEnd() {
        Phone.press('2');
        waitForSequenceEnd();
        // Held for 1.5 s, right skips to the next word, or to the end when no space follows.
        Phone.display().keyPressed(Phone.RIGHT);
        long pressed = System.currentTimeMillis();
        // lastKeyTime passing a second after the press shows the hold was taken.
        Phone.waitFor("the word step", 5000, () -> ((Long) Phone.get(entry, "lastKeyTime")).longValue() > pressed + 1000);
        Phone.display().keyReleased(Phone.RIGHT);
        Phone.press('3');
        // With no space ahead, the caret stays at the end, so 3 appends.
        assertEquals("AD", text());
    }

    @Test
    public void spaceLengthLimitAndDelete() {
        Phone.press('2');
        Phone.press('#');
        Phone.press('3');
        assertEquals("A D", text());
        // Three characters is the limit: a new key then replaces the last character instead of
        // adding one.
        Phone.press('4');
        assertEquals("A G", text());
        Phone.press('5');
        assertEquals("A J", text());
        // RIGHT_SOFT deletes the last character, spaces included.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("A ", text());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("A", text());
        Phone.press('6');
        assertEquals("AM", text());
        // Deleting never leaves the name entry.
        assertEquals(140, Phone.screen());
    }
}
