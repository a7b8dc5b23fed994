import javax.microedition.lcdui.Graphics;

/**
 * One element of a MenuRow. The row gives it widthPercent of its width; the alignment (a Graphics
 * anchor: HCENTER, LEFT or RIGHT) places the content inside that width.
 */
public abstract class MenuElement
{
	int widthPercent;
	int width;
	int height;
	int alignment = Graphics.LEFT;

	public void setAlignment(int alignment)
	{
		this.alignment = alignment;
	}

	/** Elements without a text ignore it. */
	public void setText(String text)
	{
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getHeight()
	{
		return height;
	}

	/** x of the content start for a content of the given width, from the alignment. */
	final int alignX(int x, int contentWidth)
	{
		// HCENTER is tested first, so an anchor with both bits centres. Content wider than the
		// element starts left of x when centred.
		if ((alignment & Graphics.HCENTER) != 0)
			return x + (width - contentWidth) / 2;
		if ((alignment & Graphics.RIGHT) != 0)
			return x + width - contentWidth;
		return x;
	}

	/** Draws the element in its box at (x, y); a disabled element is drawn in grey. */
	abstract void paint(Graphics g, int x, int y, boolean enabled);
}
