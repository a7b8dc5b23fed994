/*
 * MIDlet entry point: startApp copies the optional MIDlet-Version, Sound-Volume-Percentage and
 * Vibration properties into static fields. On the first start it builds the AppHost and shows it.
 * On later starts it shows that same host and pauses its game. The instance, display and host stay
 * in static fields for other classes.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public static String version = "1.36.5";
	private boolean started = false;
	public static Display display;
	public static Main main;
	public static AppHost host;

	public void startApp() {
		String mVers;
		if ((mVers = getAppProperty("MIDlet-Version")) != null)
			version = mVers;
		String vol;
		if ((vol = getAppProperty("Sound-Volume-Percentage")) != null) {
			try {
				int volInt;
				// Volume is clamped to 10..90, so 5 becomes 10 and 95 becomes 90. A non-numeric
				// value lands in the catch and sets 50.
				if ((volInt = Integer.parseInt(vol.toLowerCase())) <= 10)
					volInt = 10;
				else if (volInt >= 90)
					volInt = 90;
				GameCanvas.volume = volInt;
			} catch (Exception e) {
				GameCanvas.volume = 50;
				e.printStackTrace();
			}
		}
		String vibr;
		// Both flags become true only when the value is "on" in any letter case; any other value
		// turns both off.
		if ((vibr = getAppProperty("Vibration")) != null)
			GameCanvas.vibrationEnabled = GameCanvas.vibrationAvailable = vibr
					.toLowerCase().compareTo("on") == 0;
		if (!started) {
			main = this;
			display = Display.getDisplay(this);
			try {
				host = new AppHost();
				started = true;
			} catch (Exception e) {
			}
			display.setCurrent(host);
		} else {
			display.setCurrent(host);
			host.pauseGame();
		}
	}

	public void pauseApp() {
		host.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void exitMidlet() {
		GameCanvas.paused = true;
		destroyApp(true);
	}
}
