import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text element. fontMode 1 draws it with the MIDP Font in color, 2 with the bitmap MenuStyle.
 * A text wider than the element wraps onto several lines, and the height follows the lines.
 */
public final class MenuItem extends MenuElement
{
	/** Text color for fontMode 1 (0xff000000 black); grey is used while the row is disabled. */
	public int color = 0xff000000;

	String text;
	private int fontMode;
	private Font font;
	private MenuStyle style;
	private String[] lines;

	public MenuItem(String text, int fontMode, Font font, MenuStyle style, int widthPercent)
	{
		this.fontMode = fontMode;
		this.font = font;
		this.style = style;
		this.widthPercent = widthPercent;
		// No width yet: the text is broken only at '\n' until the row sets the size.
		width = Integer.MAX_VALUE;
		setText(text);
	}

	public void setText(String text)
	{
		this.text = text;
		wrap();
	}

	/** The height is taken from the wrapped lines, not from the argument. */
	public void setSize(int width, int height)
	{
		// wrap replaces the height with that of the new lines.
		this.width = width;
		wrap();
	}

	private void wrap()
	{
		if (fontMode == 2)
		{
			lines = Menu.wrapText(text, width, style);
			// Three lines of a style 8 high give a height of 24.
			height = lines.length * style.getHeight();
		}
		else
		{
			lines = Menu.wrapText(text, width, font);
			height = lines.length * font.getHeight();
		}
	}

	void paint(Graphics g, int x, int y, boolean enabled)
	{
		for (int i = 0; i < lines.length; i++)
		{
			if (fontMode == 2)
			{
				// The bitmap style takes no color, so enabled makes no difference on this path.
				style.drawString(g, lines[i], alignX(x, style.stringWidth(lines[i])),
						y + i * style.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g.setFont(font);
				g.setColor(enabled ? color : 0x808080);
				g.drawString(lines[i], alignX(x, font.stringWidth(lines[i])),
						y + i * font.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
