/*
 * Opens the high-score table from main menu row 1 and checks its twenty rows, two for each rank:
 * one holds the rank and the name, the next holds the score, from AAA at 2000000 down to 1100000.
 * The right soft key then returns to the main menu with row 1 still selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: the high-score table, ten names and scores, and back to the main menu on its row. */
public class HighScoreTest {
    private static Object text(Object[] rows, int row, int element) {
        return Phone.get(Phone.call(rows[row], "getElement", element), "text");
    }

    @Test
    public void tableShowsTenRankedEntries() {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.waitForScreen(6, 22);
        Object[] rows = (Object[]) Phone.call(Phone.menu(), "getRows");
        assertEquals(20, rows.length);
        assertEquals("1.", text(rows, 0, 0));
        assertEquals("AAA", text(rows, 0, 1));
        assertEquals("2000000", text(rows, 1, 0));
        assertEquals("10.", text(rows, 18, 0));
        assertEquals("1100000", text(rows, 19, 0));

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6, 20);
        assertEquals(1, ((Integer) Phone.call(Phone.menu(), "getSelectedIndex")).intValue());
    }
}
