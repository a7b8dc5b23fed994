import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu rules: wrapping, selection over disabled rows, text pages. */
public class MenuRulesTest {
    /**
     * One game serves the whole class, so the tests share its state: each one first returns to the
     * main menu and undoes what it changes.
     */
    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.toMainMenu();
    }

    /** Back to the main menu through the game's own queued transition. */
    private static void toMainMenu() {
        Object game = Phone.game();
        // The target fields are set first and transitionPending last, so the game never takes the
        // flag with stale targets. Screen 6, menu 20 is the main menu.
        Phone.set(game, "pendingScreen", 6);
        Phone.set(game, "pendingMenu", 20);
        Phone.set(game, "pendingOption", 1);
        Phone.set(game, "pendingThreaded", false);
        Phone.set(game, "transitionPending", true);
        Phone.waitForScreen(6, 20);
    }

    private static int selected() {
        return ((Integer) Phone.call(Phone.menu(), "getSelectedIndex")).intValue();
    }

    private static boolean done(Object menu) {
        return ((Boolean) Phone.call(menu, "isDone")).booleanValue();
    }

    /** Whether row i ends inside the menu's row area when the view starts at row first. */
    private static boolean inView(Object menu, int first, int i) {
        Object[] rows = (Object[]) Phone.call(menu, "getRows");
        // The height of the row area below the menu's top offset. For example, getY 10, getHeight
        // 100 and top 20 give 90.
        int area = (Integer) Phone.call(menu, "getY") + (Integer) Phone.call(menu, "getHeight") - (Integer) Phone.get(menu, "top");
        int end = (Integer) Phone.get(rows[i], "y") + (Integer) Phone.call(rows[i], "getHeight");
        // Measured from row first's y. A row at y 80 with height 12 ends at 92, which is outside a
        // 90 area when first starts at 0.
        return end - (Integer) Phone.get(rows[first], "y") <= area;
    }

    /** Menu.wrapText with a Font or with the game's MenuStyle (Phone.call cannot tell them apart). */
    private static String[] wrap(String text, int width, Object fontOrStyle) throws Exception {
        Class<?> type = fontOrStyle instanceof Font ? Font.class : Phone.gameClass("MenuStyle");
        // Both overloads take three parameters, so the parameter type picks one. invoke gets null
        // because wrapText is static.
        Method m = Phone.gameClass("Menu").getMethod("wrapText", String.class, int.class, type);
        return (String[]) m.invoke(null, text, width, fontOrStyle);
    }

    @Test
    public void wrapTextFitsTheWidthBreaksAtNewlinesAndCutsLongWords() throws Exception {
        Object style = Phone.get("GameCanvas", "menuStyle");
        int cell = (Integer) Phone.call(style, "getCharWidth");
        // Five character cells wide. "ab cd" fits exactly, the nine-letter word is cut after five,
        // and the blank line between the two newlines stays as "".
        String[] lines = wrap("ab cd efghijklm\n\nxy", 5 * cell, style);
        assertArrayEquals(new String[] {"ab cd", "efghi", "jklm", "", "xy"}, lines);

        // A help text in the game's font: every line fits and only the break spaces are gone.
        Font font = (Font) Phone.get("GameCanvas", "font");
        String text = Phone.string(129);
        lines = wrap(text, 120, font);
        assertTrue(lines.length > 2);
        for (String line : lines) {
            assertTrue(line, font.stringWidth(line) <= 120);
        }
        // Each break drops exactly one space, so this equality needs string 129 to hold single
        // spaces and no newline.
        assertEquals(text, String.join(" ", lines));
    }

    @Test
    public void selectionSkipsDisabledRowsAndStopsAtTheEnds() {
        toMainMenu();
        Phone.toLevelList();
        // Row 1 is selected first and no row after it starts enabled. Down from 1 and up from 0
        // both stay put, so nothing wraps.
        assertEquals(1, selected());
        Phone.press(Phone.DOWN);
        assertEquals(1, selected());
        Phone.press(Phone.UP);
        assertEquals(0, selected());
        Phone.press(Phone.UP);
        assertEquals(0, selected());

        Object menu = Phone.menu();
        // With row 5 enabled, two downs from 0 reach 5 past the disabled rows 2 to 4, and up goes
        // straight back to 1.
        Phone.call(menu, "setEnabled", 5, true);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(5, selected());
        Phone.press(Phone.DOWN);
        assertEquals(5, selected());
        Phone.press(Phone.UP);
        assertEquals(1, selected());
        // Restores the row for the later tests on the same game.
        Phone.call(menu, "setEnabled", 5, false);
    }

    @Test
    public void textIsDoneOnlyWhenItsLastPageShows() {
        toMainMenu();
        Phone.choose(3);
        Phone.waitForScreen(6, 23);
        Phone.choose(1);
        Phone.waitForScreen(6, 125);
        Phone.choose(0);
        Phone.waitForScreen(6, 25);
        // The game's own help texts as one page text, longer than the box.
        Object menu = Phone.menu();
        // Three help texts joined by newlines, so the pages hold both forced breaks and wrapped
        // lines.
        String text = Phone.string(129) + "\n" + Phone.string(130) + "\n" + Phone.string(131);
        Phone.call(menu, "setText", text, Phone.string(47), 1, Phone.get("GameCanvas", "font"),
                Phone.get("GameCanvas", "menuStyle"), 68);
        int last = ((Object[]) Phone.call(menu, "getRows")).length - 1;
        // The text must need more than one page, or the loop below proves nothing.
        assertFalse(inView(menu, 0, last));
        int first = 0;
        while (!inView(menu, first, last)) {
            assertFalse(done(menu));
            Phone.press(Phone.DOWN);
            // first is the index of the top row shown.
            int next = (Integer) Phone.get(menu, "first");
            // The next page starts at the first row the last page did not show.
            assertTrue(inView(menu, first, next - 1));
            assertFalse(inView(menu, first, next));
            first = next;
        }
        assertTrue(done(menu));
        Phone.press(Phone.DOWN);
        // Once the menu is done, down no longer turns the page.
        assertEquals(first, ((Integer) Phone.get(menu, "first")).intValue());
    }
}
