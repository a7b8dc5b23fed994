/*
 * Starts the phone four times, each with a fresh descriptor holding one volume and one vibration
 * value. Each time it reads GameCanvas's static volume and vibrationAvailable, then ends the
 * MIDlet. It waits for the end so that the next start does not meet the previous AppHost.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;

/** Job 16: Sound-Volume-Percentage is clamped to 10–90 (a bad value gives 50); Vibration on/off. */
public class DescriptorTest {
    /**
     * The two properties go one per line, in the descriptor's "Name: value" form.
     */
    private static void startWith(String volume, String vibration) throws IOException {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("Sound-Volume-Percentage: " + volume + "\nVibration: " + vibration + "\n");
        writer.close();
        Phone.start("--propertiesjad", jad.getPath());
    }

    private static void check(String volume, String vibration, int expectedVolume, boolean vibrate)
            throws IOException {
        startWith(volume, vibration);
        assertEquals(expectedVolume, ((Integer) Phone.get("GameCanvas", "volume")).intValue());
        assertEquals(Boolean.valueOf(vibrate), Phone.get("GameCanvas", "vibrationAvailable"));
        Phone.call(Phone.get("Main", "main"), "exitMidlet");
        // Once exitMidlet has run, the current displayable is no longer AppHost.
        Phone.waitFor("the MIDlet to end", () -> !"AppHost".equals(Phone.display().getCurrent().getClass().getName()));
    }

    @Test
    public void volumeIsClampedAndVibrationRead() throws IOException {
        // Traced: 5 is raised to 10, 95 is lowered to 90, "loud" is not a number and gives 50, and
        // 40 stays. "on" and "On" give true; "OFF" and "no" give false.
        check("5", "on", 10, true);
        check("95", "OFF", 90, false);
        check("loud", "On", 50, true);
        check("40", "no", 40, false);
    }
}
