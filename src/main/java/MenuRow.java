import javax.microedition.lcdui.Graphics;

/**
 * A row of a Menu: its elements side by side, each given its widthPercent of the row width. The
 * row is as high as its highest element. The Menu sets y: the screen y for the title row, and the
 * offset from the menu's content top for the other rows.
 */
public final class MenuRow
{
	int width;
	int y;
	private MenuElement[] elements;

	public MenuRow(int width, MenuElement[] elements)
	{
		this.width = width;
		this.elements = elements;
		// With a row width of 101 and 33 percent, an element gets 34 pixels, not 33.
		for (int i = 0; i < elements.length; i++)
		{
			// Rounded up, so that a column sized from a text width still holds that text.
			elements[i].setSize((width * elements[i].widthPercent + 99) / 100, elements[i].getHeight());
		}
	}

	public MenuElement getElement(int index)
	{
		return elements[index];
	}

	public MenuElement[] getElements()
	{
		return elements;
	}

	public int getY()
	{
		return y;
	}

	public int getHeight()
	{
		// A row without elements is 0 high.
		int height = 0;
		for (int i = 0; i < elements.length; i++)
			height = Math.max(height, elements[i].getHeight());
		return height;
	}

	/** Draws the elements left to right from (x, y), each centred vertically in the row. */
	void paint(Graphics g, int x, int y, boolean enabled)
	{
		int height = getHeight();
		for (int i = 0; i < elements.length; i++)
		{
			elements[i].paint(g, x, y + (height - elements[i].getHeight()) / 2, enabled);
			// x moves by each element's width, so percentages that add up to more than 100 run
			// past the row.
			x += elements[i].width;
		}
	}
}
