import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 7: Play → Multiplayer → 2 players → the first location; each player's endless round ends
 * at health 0, a key passes the phone on, and after the last round the winner text names the best
 * of playerScores; a key then returns to the main menu.
 */
public class MultiplayerTest {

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

    private static String row(int i) {
        Object[] rows = (Object[]) Phone.call(Phone.menu(), "getRows");
        return (String) Phone.get(Phone.call(rows[i], "getElement", 0), "text");
    }

    /** One player's round: the card, the start, bad play until health 0, the round's end. */
    private static int playRound(int player) {
        Phone.waitFor("round " + player, () -> Phone.screen() == 7 && Phone.menuId() == 51
                && Phone.levelInt("bonusSlot") == player && Phone.flag("dialogDrawn"));
        assertEquals(12, Phone.levelInt("mode"));
        assertEquals(Phone.string(143), card());
        assertEquals(Phone.levelInt("targetHealth"), Phone.levelInt("health"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the start pause", () -> !Phone.flag("dialogDrawn") && Phone.flag("startPhase"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the run", () -> Phone.flag("running"));
        playBadlyToZero("health 0 in round " + player, () -> { });
        Phone.waitFor("the end of round " + player, () -> Phone.flag("pendingResult"));
        assertEquals(player, Phone.levelInt("bonusSlot"));
        return Phone.levelInt("score");
    }

    @Test
    public void twoPlayersTakeTurnsAndTheBestWins() {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitForScreen(6, 21);
        Phone.choose(1);
        Phone.waitForScreen(6, 31);
        assertEquals("2", row(0));
        assertEquals("3", row(1));
        assertEquals("4", row(2));
        Phone.choose(0);
        Phone.waitForScreen(6, 137);
        boolean[] enabled = (boolean[]) Phone.get(Phone.menu(), "enabled");
        assertArrayEquals(new boolean[] {true, false, false, false, false}, enabled);
        assertEquals(1, ((Integer) Phone.call(Phone.level(), "getRating", 4)).intValue());
        for (int i = 0; i < 5; i++) {
            assertEquals(Phone.string(147 + i), row(i));
        }
        Phone.press(Phone.FIRE);

        int first = playRound(1);
        Phone.press(Phone.FIRE);
        int second = playRound(2);
        assertArrayEquals(new int[] {first, second}, (int[]) Phone.get(Phone.level(), "playerScores"));

        Phone.press(Phone.FIRE);
        Phone.waitFor("the winner", () -> Phone.flag("showingResult"));
        String expected = first == second ? Phone.string(144).replaceFirst("X", "1").replaceFirst("X", "2")
                : Phone.string(80).replace("X", first > second ? "1" : "2");
        assertEquals(expected, String.join(" ", (String[]) Phone.get(Phone.level(), "winnerLines")));
        assertEquals(Phone.string(145).replace("XXX", "" + Math.max(first, second)), Phone.get(Phone.level(), "hintText"));

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(6, 20);
    }
}
