/*
 * Plays the first unlocked level to its end and checks the result sequence, where each fire press
 * moves it on: the collected score, a time bonus that adds to it while timeLeft runs down to zero,
 * and the total stored in levelScores[0]. The next press opens level 2, and record slots 1 and 7
 * then hold the unlock and the score. A run with no hearts taken ends below targetHealth, and the
 * press after it reloads the same level instead of moving on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: the result tally, the next level unlocked and saved; a failed level is retried. */
public class FinishLevelTest {
    @Test
    public void wonLevelUnlocksNextAndFailedLevelIsRetried() {
        Phone.start();
        Phone.toMainMenu();
        Phone.toLevelList();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7, 51);
        Phone.startRun();
        // The win checks below hold only if health reached targetHealth by the time pendingResult
        // is set.
        Phone.playUntil("the level's end", 1, 90000, () -> Phone.flag("pendingResult"));
        int target = Phone.levelInt("targetHealth");
        assertTrue(Phone.levelInt("health") >= target);
        int collected = Phone.levelInt("score");

        Phone.press(Phone.FIRE);
        assertTrue(Phone.flag("showingResult"));
        Phone.waitFor("the time bonus", () -> Phone.levelInt("score") > collected);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the full tally", () -> ((Long) Phone.get(Phone.level(), "timeLeft")).longValue() == 0L);
        int total = Phone.levelInt("score");
        assertEquals(total, ((int[]) Phone.get(Phone.level(), "levelScores"))[0]);
        Phone.press(Phone.FIRE);

        // Level 2 follows with its tutorial card; level 3 is unlocked and saved.
        Phone.waitFor("level 2", () -> Phone.screen() == 7 && Phone.levelInt("currentLevel") == 1);
        assertEquals("3", Phone.record(1));
        // Slot 7 stores the level scores each followed by a semicolon, so level 1's total comes
        // first.
        assertTrue(Phone.record(7).startsWith(total + ";"));
        Phone.waitFor("the tutorial card", () -> Phone.flag("tutorialDrawn"));
        Phone.press(Phone.FIRE);
        assertTrue(!Phone.flag("tutorial"));

        // No hearts taken: the level fails and is loaded again.
        Phone.startRun();
        Phone.waitFor("the level's end", 90000, () -> Phone.flag("pendingResult"));
        assertTrue(Phone.levelInt("health") < Phone.levelInt("targetHealth"));
        // The retry is detected by a new cells array taking this one's place, compared by
        // identity.
        Object before = Phone.get(Phone.level(), "cells");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the retry", () -> Phone.get(Phone.level(), "cells") != before && Phone.screen() == 7);
        assertEquals(1, Phone.levelInt("currentLevel"));
        assertEquals("3", Phone.record(1));
    }
}
