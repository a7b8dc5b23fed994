import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 5: practice with its dialogs, then a level with a tutorial card. */
public class PracticeTest {

    @Test
    public void practiceDialogsThenTutorialCard() {
        Phone.start();
        Phone.toMainMenu();
        Phone.toLevelList();
        Phone.choose(0);
        Phone.waitForScreen(7, 51);
        // Row 0 of the level list is the practice.
        assertTrue(Phone.flag("practice"));

        // Each dialog is read and closed with fire; the run starts when none is open.
        final List<Integer> seen = new ArrayList<Integer>();
        // Hearts of type 1 are collected. The dialog handling below runs on every poll inside
        // playUntil.
        Phone.playUntil("practice to end", 1, 120000, () -> {
            if (Phone.flag("dialogOpen")) {
                Integer state = (Integer) Phone.get(Phone.level(), "dialogState");
                if (!seen.contains(state)) {
                    seen.add(state);
                }
                Phone.press(Phone.FIRE);
            } else if (Phone.flag("startPhase") && !Phone.flag("introScroll")) {
                Phone.press(Phone.FIRE);
            }
            // Practice is over once the level reads 0 and the practice flag is cleared.
            return Phone.levelInt("currentLevel") == 0 && !Phone.flag("practice");
        });
        assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10)));

        // Level 2 opens with the card of the item it brings: a title, the images and a text.
        Phone.waitFor("level 1 to run", () -> Phone.flag("startPhase") && !Phone.flag("introScroll"));
        // Makes row 2 of the level list selectable, which a fresh list otherwise skips.
        Phone.call(Phone.level(), "unlockAll", 61);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(7, 52);
        // Row 3 of the pause menu leads to the main menu.
        Phone.choose(3);
        Phone.waitForScreen(6, 20);
        Phone.toLevelList();
        Phone.choose(2);
        Phone.waitForScreen(7, 51);
        Phone.waitFor("the tutorial card", () -> Phone.flag("tutorialDrawn"));
        Object menu = Phone.get(Phone.level(), "menu");
        Object[] rows = (Object[]) Phone.call(menu, "getRows");
        assertEquals(Phone.string(132), Phone.get(Phone.call(rows[0], "getElement", 0), "text"));
        // Row 1 holds the item images rather than text.
        assertEquals("BarItem", Phone.call(rows[1], "getElement", 0).getClass().getName());
        Phone.press(Phone.FIRE);
        Phone.waitFor("the card to close", () -> !Phone.flag("tutorial"));
    }
}
