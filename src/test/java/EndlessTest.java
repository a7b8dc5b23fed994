import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: Play → Endless runs level lev0 in mode 256 with health starting at the target; hazards
 * take health, at 0 the run ends, and a key goes back to the main menu.
 */
public class EndlessTest {
    @Test
    public void endlessRunEndsWhenHealthIsGone() {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitForScreen(6, 21);
        Phone.choose(2);
        Phone.waitForScreen(7, 51);
        // 256 is the endless mode.
        assertEquals(256, Phone.levelInt("mode"));
        Phone.waitFor("the endless card", () -> Phone.flag("dialogDrawn"));
        assertEquals(Phone.string(142), Phone.card());
        int target = Phone.levelInt("targetHealth");
        assertTrue(target > 0);
        assertEquals(target, Phone.levelInt("health"));

        Phone.press(Phone.FIRE);
        // The first FIRE closes the card, and the second leaves the start pause.
        Phone.waitFor("the start pause", () -> !Phone.flag("dialogDrawn") && Phone.flag("startPhase"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the run", () -> Phone.flag("running"));
        // A one-element array lets the lambda keep the lowest health seen so far.
        int[] lowest = {target};
        Phone.playBadlyToZero("health 0", () -> {
            int health = Phone.levelInt("health");
            assertTrue("health never rises in endless", health <= lowest[0]);
            lowest[0] = health;
        });
        Phone.waitFor("the run's end", () -> Phone.flag("pendingResult"));
        assertEquals(0, Phone.levelInt("health"));

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(6, 20);
        // After the run the mode is 3 again, not 256.
        assertEquals(3, Phone.levelInt("mode"));
    }
}
