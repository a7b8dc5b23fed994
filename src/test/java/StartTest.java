/*
 * Checks the first-run startup order: a loading bar on screen 0, then the language list on screen
 * 2. The list has five rows with English selected, and DOWN moves to Deutsch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the loading bar, then on a first run the language list. */
public class StartTest {
    @Test
    public void firstRunShowsLoadingBarThenLanguageList() {
        Phone.start();
        // Screen 0 must be seen before screen 2 is awaited, which fixes their order.
        Phone.waitFor("the loading bar", () -> Phone.screen() == 0);
        Phone.waitForScreen(2, 0);
        Object menu = Phone.menu();
        assertEquals(5, ((Object[]) Phone.call(menu, "getRows")).length);
        assertEquals("English", Phone.call(menu, "getSelectedText"));
        Phone.press(Phone.DOWN);
        assertEquals("Deutsch", Phone.call(menu, "getSelectedText"));
        assertTrue(Phone.string(19).length() > 0);
    }
}
