/*
 * Opens the level list of a fresh game, where only rows 0 and 1 of the 61 are enabled and the
 * selection starts on row 1 and cannot move down to a disabled row. It starts row 1 and checks a
 * lane change each way from the middle lane 1. It then plays until a heart raises health from 0 to
 * 10 and the score to 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: the level list enables only unlocked rows; an unlocked row starts a level whose keys move
 * the player between lanes and whose items change score and health.
 */
public class LevelModeTest {
    @Test
    public void unlockedLevelPlaysWithLanesAndItems() {
        Phone.start();
        Phone.toMainMenu();
        Phone.toLevelList();
        Object menu = Phone.menu();
        boolean[] enabled = (boolean[]) Phone.get(menu, "enabled");
        assertEquals(61, enabled.length);
        assertTrue(enabled[0] && enabled[1]);
        assertFalse(enabled[2] || enabled[60]);
        assertEquals(1, ((Integer) Phone.call(menu, "getSelectedIndex")).intValue());
        // Row 2 is disabled, so DOWN leaves the selection on row 1.
        Phone.press(Phone.DOWN);
        assertEquals(1, ((Integer) Phone.call(menu, "getSelectedIndex")).intValue());

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7, 51);
        Phone.startRun();
        Phone.waitFor("the run", () -> Phone.flag("running"));
        assertEquals(1, Phone.levelInt("lane"));
        Phone.press(Phone.RIGHT);
        // The next key is pressed only once moving is false, so the move to lane 0 starts from a
        // lane that has settled.
        Phone.waitFor("lane 2", () -> Phone.levelInt("lane") == 2 && !Phone.flag("moving"));
        Phone.press(Phone.LEFT);
        Phone.waitFor("lane 0", () -> Phone.levelInt("lane") == 0 && !Phone.flag("moving"));

        Phone.playUntil("a heart collected", 1, 30000, () -> Phone.levelInt("health") > 0);
        assertEquals(10, Phone.levelInt("health"));
        assertEquals(100, Phone.levelInt("score"));
    }
}
