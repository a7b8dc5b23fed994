import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: Play → Endless runs level lev0 in mode 256 with health starting at the target; hazards
 * take health, at 0 the run ends, and a key goes back to the main menu.
 */
public class EndlessTest {

    private static int num(Object item, String method) {
        return ((Integer) Phone.call(item, method)).intValue();
    }

    /** The level's card text, its wrapped lines joined again. */
    private static String card() {
        StringBuilder text = new StringBuilder();
        for (Object row : (Object[]) Phone.call(Phone.get(Phone.level(), "menu"), "getRows")) {
            text.append(text.length() > 0 ? " " : "").append(Phone.get(Phone.call(row, "getElement", 0), "text"));
        }
        return text.toString();
    }

    /**
     * Plays badly on purpose until health is 0: the key of a hazard's lane is pressed as it reaches
     * the player (two rows behind currentRow, as Phone.playUntil counts), so that it hits. A street
     * whose shield or gaps keep the player alive past a minute gets its health cut to 1, so that the
     * next hit ends the run. each runs on every poll.
     */
    private static void playBadlyToZero(String what, Runnable each) {
        long start = System.currentTimeMillis();
        Phone.waitFor(what, 120000, () -> {
            if (System.currentTimeMillis() - start > 60000 && Phone.levelInt("health") > 1) {
                System.out.println(what + ": no natural end within 60 s, health set to 1");
                Phone.set(Phone.level(), "health", 1);
            }
            Object level = Phone.level();
            int row = Phone.levelInt("currentRow") - 2;
            int target = -1;
            Object[][] all = {(Object[]) Phone.get(level, "blocks"), (Object[]) Phone.get(level, "obstacles")};
            for (int a = 0; a < 2; a++) {
                for (int i = 0; all[a] != null && i < all[a].length; i++) {
                    Object item = all[a][i];
                    if (item == null || ((Boolean) Phone.call(item, "isHit")).booleanValue()) {
                        continue;
                    }
                    int type = num(item, "getType");
                    int itemRow = num(item, "getRow");
                    boolean hurts = a == 0 ? type == 6 || type == 7 : type == 5 || type >= 12 && type <= 14;
                    if (hurts && itemRow >= row && itemRow <= row + a) {
                        target = num(item, "getLane");
                    }
                }
            }
            if (target >= 0 && !Phone.flag("moving")) {
                Phone.press(target == 0 ? Phone.LEFT : target == 1 ? Phone.UP : Phone.RIGHT);
            }
            each.run();
            return Phone.levelInt("health") == 0;
        });
    }

    @Test
    public void endlessRunEndsWhenHealthIsGone() {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitForScreen(6, 21);
        Phone.choose(2);
        Phone.waitForScreen(7, 51);
        assertEquals(256, Phone.levelInt("mode"));
        Phone.waitFor("the endless card", () -> Phone.flag("dialogDrawn"));
        assertEquals(Phone.string(142), card());
        int target = Phone.levelInt("targetHealth");
        assertTrue(target > 0);
        assertEquals(target, Phone.levelInt("health"));

        Phone.press(Phone.FIRE);
        Phone.waitFor("the start pause", () -> !Phone.flag("dialogDrawn") && Phone.flag("startPhase"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the run", () -> Phone.flag("running"));
        int[] lowest = {target};
        playBadlyToZero("health 0", () -> {
            int health = Phone.levelInt("health");
            assertTrue("health never rises in endless", health <= lowest[0]);
            lowest[0] = health;
        });
        Phone.waitFor("the run's end", () -> Phone.flag("pendingResult"));
        assertEquals(0, Phone.levelInt("health"));

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(6, 20);
        assertEquals(3, Phone.levelInt("mode"));
    }
}
