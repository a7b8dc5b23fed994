import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game images side by side, each frame 0 of its image, centred vertically in the element. The
 * sizes come from GameCanvas.imageSizes, so the sprites are only made on the first paint.
 */
public final class BarItem extends MenuElement
{
	private int[] imageIndexes;
	private Sprite[] sprites;
	/** Total width of the images. */
	private int barWidth;

	public BarItem(int[] imageIndexes, int widthPercent)
	{
		this.imageIndexes = imageIndexes;
		this.widthPercent = widthPercent;
		for (int i = 0; i < imageIndexes.length; i++)
		{
			// imageSizes must be filled before the constructor runs; the bar width and height are
			// fixed here.
			barWidth += GameCanvas.imageSizes[imageIndexes[i]][0];
			height = Math.max(height, GameCanvas.imageSizes[imageIndexes[i]][1]);
		}
		width = barWidth;
	}

	/** The height stays that of the tallest image. */
	public void setSize(int width, int height)
	{
		this.width = width;
	}

	void paint(Graphics g, int x, int y, boolean enabled)
	{
		if (sprites == null)
		{
			sprites = new Sprite[imageIndexes.length];
			for (int i = 0; i < sprites.length; i++)
				sprites[i] = GameCanvas.createSprite(imageIndexes[i]);
		}

		// Alignment uses the total image width, so the images stay together as one block.
		int left = alignX(x, barWidth);
		for (int i = 0; i < sprites.length; i++)
		{
			sprites[i].setFrame(0);
			// Each image is centred on the tallest one: a 10-high image in a 16-high bar sits 3
			// pixels down.
			sprites[i].setPosition(left, y + (height - sprites[i].getHeight()) / 2);
			sprites[i].paint(g);
			left += sprites[i].getWidth();
		}
	}
}
