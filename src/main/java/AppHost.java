import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The Canvas that Main shows. It owns the one GameCanvas, hands it the screen size, translates the
 * phone's key codes to the game's key numbers and runs the game loop on its own thread.
 */
public final class AppHost extends Canvas implements Runnable
{
	/** Set by screen 9 (Exit → Yes); the loop then ends the MIDlet. */
	public static boolean exitRequested = false;
	static GameCanvas game;

	/**
	 * Defaults for phones other than Motorola; configure replaces both when the platform name
	 * starts with "Motorola".
	 */
	private int leftSoftKey = -6;
	private int rightSoftKey = -7;

	public AppHost()
	{
		// Full screen is set before the canvas is first shown: MicroEmulator keeps drawing at the
		// normal canvas's offset when the mode changes later.
		setFullScreenMode(true);
		// The game must exist before setScreen, which calls game.layout.
		game = new GameCanvas(this);
		setScreen(getWidth(), getHeight());
		new Thread(this).start();
	}

	/** Called once on entering screen 1: hands the full-screen size on for play. */
	public final void prepare()
	{
		setScreen(getWidth(), getHeight());
	}

	/** Sets the soft-key codes of the phone that the platform names. */
	public final void configure(String platform, boolean unusedA, boolean unusedB)
	{
		if (platform != null && platform.startsWith("Motorola"))
		{
			leftSoftKey = -21;
			rightSoftKey = -22;
		}
	}

	/** A second pause (startApp on a resume) is not handed on: it would save screen 8 itself. */
	public final void pauseGame()
	{
		if (!GameCanvas.paused)
			game.pauseGame(8);
	}

	/** The game loop: one update and one repaint a tick of 50 ms. */
	public final void run()
	{
		while (!exitRequested)
		{
			long start = System.currentTimeMillis();
			GameCanvas.lastTickTime = start;
			game.update();
			repaint();
			serviceRepaints();
			// A tick that overruns gives a negative rest; at least 1 ms is still slept so other
			// threads get a turn. A 70 ms tick gives rest -20 and sleeps 1 ms.
			long rest = 50 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(Math.max(1, rest));
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		// Runs on the loop thread once exitRequested is seen, not on the event thread.
		Main.main.exitMidlet();
	}

	protected final void paint(Graphics g)
	{
		game.paint(g);
	}

	protected final void sizeChanged(int w, int h)
	{
		setScreen(w, h);
	}

	private void setScreen(int w, int h)
	{
		GameCanvas.screenWidth = w;
		GameCanvas.screenHeight = h;
		GameCanvas.centerX = w / 2;
		GameCanvas.centerY = h / 2;
		game.layout();
	}

	protected final void keyPressed(int keyCode)
	{
		game.keyPressed(toGameKey(keyCode));
	}

	protected final void keyReleased(int keyCode)
	{
		game.keyReleased(toGameKey(keyCode));
	}

	protected final void keyRepeated(int keyCode)
	{
		// A held key is handed on as a pending key, not as another press.
		game.setPendingKey(toGameKey(keyCode));
	}

	/** Digits, '*' and '#' pass as their character codes; other keys not listed pass unchanged. */
	private int toGameKey(int keyCode)
	{
		// Soft keys are checked first, so they never reach getGameAction.
		if (keyCode == leftSoftKey)
			return 19;
		if (keyCode == rightSoftKey)
			return 20;
		// Digits come before getGameAction, which on many phones maps '2', '4', '6', '8' and '5'
		// to directions and fire. Menu.onKey accepts '2' and '8' by their codes.
		if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#')
			return keyCode;
		switch (getGameAction(keyCode))
		{
		case UP:
			return 15;
		case RIGHT:
			return 16;
		case DOWN:
			return 17;
		case LEFT:
			return 18;
		case FIRE:
			return 21;
		default:
			return keyCode;
		}
	}
}
