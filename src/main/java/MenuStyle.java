import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A monospace bitmap font drawn from the game's font images. The font image holds one cell per
 * character code 32..126 (frame = code - 32). A character that the current language maps with
 * GameCanvas.getKeyIndex is drawn from the language image at that frame instead, and any other
 * character is drawn as '?'.
 */
public final class MenuStyle
{
	private int fontImage;
	private int languageFontImage;
	/** Kept from the constructor; it changes nothing. */
	private int flags;

	private int charWidth;
	private int height;

	/** Made on the first draw. */
	private Sprite fontSprite;
	private Sprite languageSprite;

	public MenuStyle(int fontImage, int languageFontImage, int flags)
	{
		this.fontImage = fontImage;
		this.languageFontImage = languageFontImage;
		this.flags = flags;
		// All characters, language ones included, use the cell size of the font image.
		charWidth = GameCanvas.imageSizes[fontImage][0];
		height = GameCanvas.imageSizes[fontImage][1];
	}

	public final int getHeight()
	{
		return height;
	}

	public final int getCharWidth()
	{
		return charWidth;
	}

	public final int stringWidth(String text)
	{
		return text.length() * charWidth;
	}

	/** Width of the characters from start up to end; every character is one cell wide. */
	public final int rangeWidth(int start, int end)
	{
		return (end - start) * charWidth;
	}

	/**
	 * Anchors as in Graphics.drawString: HCENTER or RIGHT move x, BOTTOM or BASELINE put y at the
	 * bottom of the cells and VCENTER in their middle; otherwise x is the left and y the top.
	 */
	public final void drawString(Graphics g, String text, int x, int y, int anchor)
	{
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(text) / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(text);

		// BASELINE is treated like BOTTOM; the cells carry no separate baseline.
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			y -= height;
		else if ((anchor & Graphics.VCENTER) != 0)
			y -= height / 2;

		if (fontSprite == null)
			fontSprite = GameCanvas.createSprite(fontImage);

		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			Sprite sprite = fontSprite;
			int frame;
			// The language mapping is checked first, so it overrides printable ASCII as well.
			int keyIndex = GameCanvas.getKeyIndex(c);
			if (keyIndex >= 0)
			{
				if (languageSprite == null)
					languageSprite = GameCanvas.createSprite(languageFontImage);
				sprite = languageSprite;
				frame = keyIndex;
			}
			else if (c >= 32 && c <= 126)
			{
				frame = c - 32;
			}
			else
			{
				// Any unmapped code outside 32..126 is drawn from frame 31, the '?' cell.
				frame = '?' - 32;
			}

			sprite.setFrame(frame);
			sprite.setPosition(x + i * charWidth, y);
			sprite.paint(g);
		}
	}
}
