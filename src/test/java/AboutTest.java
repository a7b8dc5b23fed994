/*
 * Opens the about screen from the main menu and checks that its first row's text holds the
 * version. Then it types the unlock code and checks two stored records. It goes back and reads the
 * level menu's enabled array to see that every row is enabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: about shows the version; the code 8776 typed there unlocks every level. */
public class AboutTest {
    @Test
    public void aboutShowsVersionAndCodeUnlocksAll() {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(4);
        Phone.waitForScreen(6, 24);
        Object[] rows = (Object[]) Phone.call(Phone.menu(), "getRows");
        String first = (String) Phone.get(Phone.call(rows[0], "getElement", 0), "text");
        assertTrue(first, first.indexOf("1.36.5") >= 0);

        Phone.typeKeys("58776");
        assertEquals("61", Phone.record(1));
        assertTrue(Phone.record(7).startsWith("1500000;"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6, 20);
        Phone.toLevelList();
        // Menu.setRows sets all of these to true and only setEnabled clears one, so all true means
        // selectNext can reach every level row.
        boolean[] enabled = (boolean[]) Phone.get(Phone.menu(), "enabled");
        for (int i = 0; i < enabled.length; i++) {
            assertTrue("row " + i, enabled[i]);
        }
    }
}
