/*
 * Walks the help branch of the main menu, choosing rows to go in and pressing the right soft key
 * to go back, and reads each page's text and image elements by reflection. The first elements of
 * the controls page and the first help page must be prefixes of their full strings. The help page
 * is paged down until isDone reports true. The item list must have ten rows, and the second item
 * page shows a BarItem built from five image indexes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the controls page, the help pages and the item pages with their images. */
public class HelpTest {
    /**
     * First element of the given row of the current menu.
     */
    private static Object element(int row) {
        Object[] rows = (Object[]) Phone.call(Phone.menu(), "getRows");
        return Phone.call(rows[row], "getElement", 0);
    }

    private static boolean done() {
        return ((Boolean) Phone.call(Phone.menu(), "isDone")).booleanValue();
    }

    @Test
    public void controlsHelpPagesAndItems() {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(3);
        Phone.waitForScreen(6, 23);
        Phone.choose(0);
        Phone.waitForScreen(6, 27);
        assertTrue(Phone.string(103).startsWith((String) Phone.get(element(0), "text")));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6, 23);

        Phone.choose(1);
        Phone.waitForScreen(6, 125);
        Phone.choose(0);
        Phone.waitForScreen(6, 25);
        assertTrue(Phone.string(129).startsWith((String) Phone.get(element(0), "text")));
        // Stops after ten presses, so a page that never reports done fails the assertion instead
        // of looping forever.
        for (int i = 0; i < 10 && !done(); i++) {
            Phone.press(Phone.DOWN);
        }
        assertTrue(done());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6, 125);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6, 23);

        Phone.choose(2);
        Phone.waitForScreen(6, 126);
        assertEquals(10, ((Object[]) Phone.call(Phone.menu(), "getRows")).length);
        Phone.choose(1);
        Phone.waitForScreen(6, 128);
        assertEquals(Phone.string(133), Phone.get(element(0), "text"));
        assertEquals("BarItem", element(1).getClass().getName());
        assertArrayEquals(new int[] {106, 50, 44, 50, 101}, (int[]) Phone.get(element(1), "imageIndexes"));
        assertEquals(Phone.string(113), Phone.get(element(2), "text"));
    }
}
