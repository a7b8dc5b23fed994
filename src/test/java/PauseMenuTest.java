import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: LEFT_SOFT during play opens the pause menu; its rows toggle the music with the label
 * changing in place, continue the same level, restart it freshly loaded, and go to the main menu.
 */
public class PauseMenuTest {
    private static String text(Object row) {
        return (String) Phone.get(((Object[]) Phone.call(row, "getElements"))[0], "text");
    }

    private static String row(int i) {
        return text(((Object[]) Phone.call(Phone.menu(), "getRows"))[i]);
    }

    private static boolean musicOn() {
        return ((Boolean) Phone.get("GameCanvas", "musicOn")).booleanValue();
    }

    private static void startRun() {
        Phone.startRun();
        Phone.waitFor("the run", () -> Phone.flag("running") && !Phone.flag("paused"));
    }

    /** Opens the pause menu and waits, as a user reading it would, until the scene has slid out. */
    private static void openPause() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(7, 52);
        assertTrue(Phone.flag("paused"));
        Phone.waitFor("the scene slid out", () -> !Phone.flag("slideOut"));
    }

    /** Moves the cursor to a row with up and down, then presses fire. */
    private static void pick(int target) {
        // With four rows, three moves always suffice. The bound stops a selection that never moves
        // from looping forever, and the assert then reports it.
        for (int i = 0; i < 4 && (Integer) Phone.call(Phone.menu(), "getSelectedIndex") != target; i++) {
            Phone.press((Integer) Phone.call(Phone.menu(), "getSelectedIndex") < target ? Phone.DOWN : Phone.UP);
        }
        assertEquals(target, ((Integer) Phone.call(Phone.menu(), "getSelectedIndex")).intValue());
        Phone.press(Phone.FIRE);
    }

    @Test
    public void pauseMenuTogglesMusicContinuesRestartsAndLeaves() {
        Phone.start();
        Phone.toMainMenu();
        Phone.toLevelList();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7, 51);
        startRun();

        openPause();
        String off = Phone.string(3) + " " + Phone.string(17);
        String on = Phone.string(3) + " " + Phone.string(16);
        assertEquals(Phone.string(15), text(Phone.call(Phone.menu(), "getTitle")));
        assertEquals(Phone.string(10), row(0));
        assertEquals(Phone.string(11), row(1));
        assertEquals(off, row(2));
        assertEquals(Phone.string(12), row(3));

        // Music (off since the first run's question): the label changes in place, the menu stays.
        pick(2);
        // The label is read back from the shown row, so it must change there and not only in
        // musicOn.
        Phone.waitFor("music on", () -> musicOn() && on.equals(row(2)));
        // The cursor stays on row 2, so fire toggles the music back off, as the first run set it.
        Phone.press(Phone.FIRE);
        Phone.waitFor("music off", () -> !musicOn() && off.equals(row(2)));
        // Still the pause menu, not a return to play.
        assertEquals(52, Phone.menuId());

        // Continue: the same level runs on from where it was.
        Object cells = Phone.get(Phone.level(), "cells");
        pick(0);
        Phone.waitForScreen(7, 51);
        Phone.waitFor("the run again", () -> Phone.flag("running") && !Phone.flag("paused"));
        assertSame(cells, Phone.get(Phone.level(), "cells"));
        int offset = Phone.levelInt("scrollOffset");
        // Only a falling scrollOffset shows the run really moving again, beyond the flags.
        Phone.waitFor("the street scrolling", () -> Phone.levelInt("scrollOffset") < offset);

        // Restart: the level is loaded afresh and waits at its start.
        openPause();
        pick(1);
        // A different cells array marks the reload. Waiting for the screen and menu alone could
        // pass before it happens.
        Phone.waitFor("the reloaded level", () -> Phone.screen() == 7 && Phone.menuId() == 51
                && Phone.get(Phone.level(), "cells") != cells);
        assertNotSame(cells, Phone.get(Phone.level(), "cells"));
        // Restart puts the level index and the score back to 0.
        assertEquals(0, Phone.levelInt("currentLevel"));
        assertEquals(0, Phone.levelInt("score"));
        startRun();

        // Main menu.
        openPause();
        pick(3);
        Phone.waitForScreen(6, 20);
        // The main menu's title is the same string as the pause row that leads to it.
        assertEquals(Phone.string(12), text(Phone.call(Phone.menu(), "getTitle")));
    }
}
