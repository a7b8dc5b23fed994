import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A line of text in the MIDP font with a progress bar under it, as one block placed at (x, y) by
 * its alignment (HCENTER and VCENTER centre it there; otherwise (x, y) is its top left). The bar
 * is as wide as the label, or as the text until setSize gives a width.
 */
public final class TextLabel
{
	private static final int BAR_HEIGHT = 6;
	/** Space between the text and the bar. */
	private static final int GAP = 3;

	/** Kept; it changes nothing. */
	public int style;

	private int x;
	private int y;
	private int width;
	private int height;
	private int alignment;
	private String text;
	private int percent;
	/** The two last constructor values, kept; they change nothing. */
	private int textMode;
	private int barMode;

	public TextLabel(int x, int y, String text, int textMode, int barMode)
	{
		this.x = x;
		this.y = y;
		this.text = text;
		this.textMode = textMode;
		this.barMode = barMode;
		// The bar starts as wide as this first text; later texts from setProgress never change the
		// width, and only setSize does.
		width = GameCanvas.font.stringWidth(text);
	}

	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
	}

	/** The width is the bar's; the height is kept and changes nothing. */
	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** Percent is the filled part of the bar (more than 100 fills it); a null text keeps the text. */
	public void setProgress(int percent, String text)
	{
		// Only the top is capped, so the fill never runs past the frame.
		this.percent = Math.min(percent, 100);
		if (text != null)
			this.text = text;
	}

	public void paint(Graphics g)
	{
		Font font = GameCanvas.font;
		int blockHeight = font.getHeight() + GAP + BAR_HEIGHT;
		int left = x;
		int blockTop = y;
		if ((alignment & Graphics.HCENTER) != 0)
			left -= width / 2;
		if ((alignment & Graphics.VCENTER) != 0)
			blockTop -= blockHeight / 2;

		g.setFont(font);
		g.setColor(0x000000);
		// The text is centred on the bar rather than on x, so a text wider than the bar overhangs
		// both ends.
		g.drawString(text, left + width / 2, blockTop, Graphics.HCENTER | Graphics.TOP);

		int barTop = blockTop + font.getHeight() + GAP;
		g.setColor(0x4cb400);
		// Worked: width 80 at 45 percent fills 36 px, and integer division drops any fraction.
		g.fillRect(left, barTop, width * percent / 100, BAR_HEIGHT);
		g.setColor(0x000000);
		// drawRect covers one pixel more than its width and height, so the minus one makes the
		// frame match the fill.
		g.drawRect(left, barTop, width - 1, BAR_HEIGHT - 1);
	}
}
