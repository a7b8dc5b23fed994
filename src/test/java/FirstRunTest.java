/*
 * Deletes the emulator's home folder so the record store starts empty, then runs the first-start
 * setup: a language is chosen and stored in record 0, and music is on after the sound question. It
 * then exits from the main menu and starts again with the same file-backed store. It polls until
 * screen 3 to show that the language list (screen 2) is not shown again and that the saved
 * language is loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/**
 * Job 2: pick a language, answer the sound question, pass logo and splash, reach the main menu;
 * a second start skips the language list.
 */
public class FirstRunTest {
    /**
     * Removes a folder tree depth first; listFiles returns null for a plain file or a missing
     * path, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Test
    public void setupIsAskedOnceAndRemembered() {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Phone.start("--rms", "file");
        Phone.waitForScreen(2, 0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(3, 111);
        assertEquals("1", Phone.record(0));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the logo", () -> Phone.screen() == 4);
        Phone.waitFor("the splash", () -> Phone.screen() == 5);
        assertEquals(Boolean.TRUE, Phone.get("GameCanvas", "musicOn"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(6, 20);
        assertEquals(Phone.string(12), Phone.get(Phone.call(Phone.call(Phone.menu(), "getTitle"), "getElement", 0), "text"));

        // Exit, then start again: the saved language skips the list.
        Phone.choose(5);
        Phone.waitForScreen(3, 113);
        Phone.press(Phone.LEFT_SOFT);
        // The MIDlet has ended once the current displayable is no longer of class AppHost.
        Phone.waitFor("the MIDlet to end", () -> !"AppHost".equals(Phone.display().getCurrent().getClass().getName()));
        Phone.start("--rms", "file");
        boolean languageList = false;
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s and records whether screen 2 showed at any poll before screen 3 was
        // reached.
        while (Phone.screen() != 3 && System.currentTimeMillis() < end) {
            languageList |= Phone.screen() == 2;
            Phone.sleep(20);
        }
        assertFalse(languageList);
        Phone.waitForScreen(3, 111);
        assertEquals(1, ((Integer) Phone.get("GameCanvas", "languageId")).intValue());
    }
}
