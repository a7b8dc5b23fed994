/*
 * Unlocks every level with the about code, plays the last level to its end and steps through the
 * tally. It checks the total against the level scores and the shown text. It then types a name by
 * multi-tap and finds the name and score in the table and in the stored record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 9: the final score after the last level, the name typed by multi-tap, the table saved. */
public class FinalScoreTest {

    @Test
    public void lastLevelLeadsToNameEntryAndTable() {
        Phone.start();
        Phone.toMainMenu();
        Phone.choose(4);
        Phone.waitForScreen(6, 24);
        // The same code as in AboutTest, so the last row of the level list can be chosen.
        Phone.typeKeys("8776");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(6, 20);
        Phone.toLevelList();
        Phone.choose(60);
        Phone.waitForScreen(7, 51);
        Phone.startRun();
        Phone.playUntil("the level's end", 1, 120000, () -> Phone.flag("pendingResult"));
        // The run must end with health at or above targetHealth before the tally is stepped
        // through.
        assertTrue(Phone.levelInt("health") >= Phone.levelInt("targetHealth"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The last FIRE is only pressed once the level's phase reaches 5.
        Phone.waitFor("the full tally", () -> ((Integer) Phone.get(Phone.level(), "phase")).intValue() == 5);
        Phone.press(Phone.FIRE);

        Phone.waitForScreen(6, 139);
        int total = ((Integer) Phone.get(Phone.game(), "score")).intValue();
        // Index 59 is the last of the level scores, added to the 1500000 that the code stored.
        assertEquals(1500000 + ((int[]) Phone.get(Phone.level(), "levelScores"))[59], total);
        Object[] rows = (Object[]) Phone.call(Phone.menu(), "getRows");
        // String 145 is shown in row 1 with XXX replaced by the total.
        assertEquals(Phone.string(145).replace("XXX", "" + total), Phone.get(Phone.call(rows[1], "getElement", 0), "text"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(140, 0);
        // The same key cycles its letters; a pause of 1.5 s ends the character.
        Phone.typeKeys("2");
        Phone.sleep(1700);
        Phone.typeKeys("22");
        Phone.sleep(1700);
        Phone.typeKeys("666");
        // Traced: one press of 2 gives A, two give B, and three presses of 6 give O, so the name
        // reads "ABO".
        assertEquals("ABO", Phone.get(Phone.get(Phone.game(), "textEntry"), "text").toString());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(6, 22);
        rows = (Object[]) Phone.call(Phone.menu(), "getRows");
        // In the table, row 10 holds the name in its second element and row 11 holds the score in
        // its first.
        assertEquals("ABO", Phone.get(Phone.call(rows[10], "getElement", 1), "text"));
        assertEquals("" + total, Phone.get(Phone.call(rows[11], "getElement", 0), "text"));
        // The index is above 0, so the new entry is not first in the record; it is followed
        // directly by the AAA entry of 1500000.
        assertTrue(Phone.record(4).indexOf("1600000;ABO;" + total + ";AAA;1500000;") > 0);
    }
}
