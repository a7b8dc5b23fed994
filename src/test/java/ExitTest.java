/*
 * Opens the exit question and answers No with the right soft key. It checks that the menu returns
 * with the Exit row still selected, then asks again and answers Yes with the left soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 14: exit asks first; No goes back to the menu, Yes ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAfterConfirming() {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(5);
        Phone.waitForScreen(3, 113);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6, 20);
        assertEquals(5, ((Integer) Phone.call(Phone.menu(), "getSelectedIndex")).intValue());
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3, 113);
        Phone.press(Phone.LEFT_SOFT);
        // After exitMidlet the display may be gone or hold something other than AppHost, so either
        // counts as ended.
        Phone.waitFor("the MIDlet to end", () -> Phone.display() == null
                || !"AppHost".equals(Phone.display().getCurrent().getClass().getName()));
        assertEquals(Boolean.TRUE, Phone.get("AppHost", "exitRequested"));
    }
}
