/*
 * Calls pauseApp and then startApp through the emulator's MIDlet bridge in the middle of a run, as
 * the host does for an interruption. After pauseApp the paused screen 8 shows, and scrollOffset
 * and timeLeft must stay fixed for a second; startApp on its own must not leave that screen. The
 * left soft key returns to the same run, which the identical cells array shows, and the street
 * then scrolls on while timeLeft falls again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 15: an interruption during play (the host calling pauseApp, then startApp when it is over)
 * shows the paused screen and stops the level; the left soft key resumes the same level where it
 * was.
 */
public class InterruptTest {

    @Test
    public void pauseAppThenStartAppStopsPlayAndLeftSoftResumes() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.toLevelList();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7, 51);
        Phone.startRun();
        // Waits until the street has scrolled past -40 so the run is under way and the offset
        // saved at the pause is not the starting one.
        Phone.waitFor("the run", () -> Phone.flag("running") && Phone.levelInt("scrollOffset") < -40);
        Object cells = Phone.get(Phone.level(), "cells");

        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Phone.waitFor("the paused screen", () -> Phone.screen() == 8);
        assertTrue(((Boolean) Phone.get("GameCanvas", "paused")).booleanValue());
        assertTrue(Phone.flag("paused"));
        String[] help = (String[]) Phone.get("GameCanvas", "helpLines");
        // The help lines are string 98 broken into lines, so joining them with spaces gives the
        // whole string back.
        assertEquals(Phone.string(98), String.join(" ", help));
        int offset = Phone.levelInt("scrollOffset");
        long timeLeft = ((Long) Phone.get(Phone.level(), "timeLeft")).longValue();
        Phone.sleep(1000);
        assertEquals(8, Phone.screen());
        assertEquals(offset, Phone.levelInt("scrollOffset"));
        assertEquals(timeLeft, ((Long) Phone.get(Phone.level(), "timeLeft")).longValue());

        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        // A short wait gives startApp time to act before the check that the paused screen is still
        // shown.
        Phone.sleep(200);
        assertEquals(8, Phone.screen());

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(7, 51);
        assertSame(cells, Phone.get(Phone.level(), "cells"));
        assertTrue(Phone.flag("running") && !Phone.flag("startPhase"));
        Phone.waitFor("the street scrolling on", () -> !Phone.flag("paused") && Phone.levelInt("scrollOffset") < offset);
        assertTrue(((Long) Phone.get(Phone.level(), "timeLeft")).longValue() < timeLeft);
    }
}
