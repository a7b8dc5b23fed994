/*
 * Drives one options session through the headless phone and checks game state by reflection after
 * each step. The session unlocks progress from the about screen, toggles music, confirms a reset,
 * then switches language. Each step waits for its screen and menu ids before asserting, so later
 * checks see the state the previous step left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: reset progress after confirming, the music toggle label, the language change and its font. */
public class OptionsTest {
    /**
     * Reads row `row` of the shown menu as the text of its first element; row 1 is the music
     * label.
     */
    private static String rowText(int row) {
        Object[] rows = (Object[]) Phone.call(Phone.menu(), "getRows");
        return (String) Phone.get(Phone.call(rows[row], "getElement", 0), "text");
    }

    @Test
    public void optionsResetMusicAndLanguage() {
        Phone.start();
        Phone.toMainMenu();
        // Progress to reset: the about code unlocks every level.
        Phone.choose(4);
        Phone.waitForScreen(6, 24);
        Phone.typeKeys("8776");
        // The about code is written to record slot 1 at once.
        assertEquals("61", Phone.record(1));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6, 20);

        Phone.choose(2);
        Phone.waitForScreen(6, 33);
        // Music starts off on a first run, so the label is string 3, a space, then string 17;
        // choosing it turns musicOn true and swaps in string 16.
        assertEquals(Phone.string(3) + " " + Phone.string(17), rowText(1));
        Phone.choose(1);
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "musicOn"));
        assertEquals(Phone.string(3) + " " + Phone.string(16), rowText(1));

        Phone.choose(0);
        // Row 0 opens confirmation screen 3/112; LEFT_SOFT accepts it and returns to options menu
        // 33.
        Phone.waitForScreen(3, 112);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(6, 33);
        assertEquals("2", Phone.record(1));
        assertEquals(2, ((Integer) Phone.call(Phone.level(), "getRating", 2)).intValue());

        Phone.choose(2);
        Phone.waitForScreen(6, 36);
        Phone.choose(1);
        Phone.waitForScreen(6, 33);
        // The language list's row 1 stores "1" in record slot 0 and sets languageId to 1.
        assertEquals("1", Phone.record(0));
        assertEquals(1, ((Integer) Phone.get("GameCanvas", "languageId")).intValue());
        // The bitmap font follows the new language at once.
        assertEquals(Phone.call("GameCanvas", "languageFontCode"), Phone.get(Phone.get("GameCanvas", "menuStyle"), "languageFontImage"));
        assertEquals(Phone.string(14), Phone.get(Phone.call(Phone.call(Phone.menu(), "getTitle"), "getElement", 0), "text"));
    }
}
