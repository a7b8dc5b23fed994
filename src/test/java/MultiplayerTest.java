/*
 * Goes from the main menu through Play, Multiplayer and the player count into a two-player game.
 * playRound waits for a player's card, checks mode 12 and full health, makes the two fire presses
 * that close the card and start the run, plays badly until health 0, and returns that round's
 * score. After both rounds playerScores must hold the two scores in order. The winner text must
 * match string 80 with the winner's number, or string 144 with both numbers on a tie, and a last
 * press returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 7: Play → Multiplayer → 2 players → the first location; each player's endless round ends
 * at health 0, a key passes the phone on, and after the last round the winner text names the best
 * of playerScores; a key then returns to the main menu.
 */
public class MultiplayerTest {
    private static String row(int i) {
        Object[] rows = (Object[]) Phone.call(Phone.menu(), "getRows");
        return (String) Phone.get(Phone.call(rows[i], "getElement", 0), "text");
    }

    /** One player's round: the card, the start, bad play until health 0, the round's end. */
    private static int playRound(int player) {
        // The wait needs dialogDrawn as well as the player number and screen, so the card has been
        // painted before it is read.
        Phone.waitFor("round " + player, () -> Phone.screen() == 7 && Phone.menuId() == 51
                && Phone.levelInt("currentPlayer") == player && Phone.flag("dialogDrawn"));
        assertEquals(12, Phone.levelInt("mode"));
        assertEquals(Phone.string(143), Phone.card());
        assertEquals(Phone.levelInt("targetHealth"), Phone.levelInt("health"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the start pause", () -> !Phone.flag("dialogDrawn") && Phone.flag("startPhase"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the run", () -> Phone.flag("running"));
        // An empty action is passed, so nothing extra runs while health is driven to 0.
        Phone.playBadlyToZero("health 0 in round " + player, () -> { });
        Phone.waitFor("the end of round " + player, () -> Phone.flag("pendingResult"));
        assertEquals(player, Phone.levelInt("currentPlayer"));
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
        // The player-count rows offer 2, 3 and 4; choosing row 0 gives two players.
        assertEquals("2", row(0));
        assertEquals("3", row(1));
        assertEquals("4", row(2));
        Phone.choose(0);
        Phone.waitForScreen(6, 137);
        boolean[] enabled = (boolean[]) Phone.get(Phone.menu(), "enabled");
        // In a fresh game only the first of the five locations is enabled.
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
        // On a tie the first two X marks of string 144 become 1 and 2; otherwise every X in string
        // 80 becomes the winner's number.
        String expected = first == second ? Phone.string(144).replaceFirst("X", "1").replaceFirst("X", "2")
                : Phone.string(80).replace("X", first > second ? "1" : "2");
        assertEquals(expected, String.join(" ", (String[]) Phone.get(Phone.level(), "winnerLines")));
        // The hint shows the better of the two scores in place of XXX.
        assertEquals(Phone.string(145).replace("XXX", "" + Math.max(first, second)), Phone.get(Phone.level(), "hintText"));

        Phone.press(Phone.FIRE);
        Phone.waitForScreen(6, 20);
    }
}
