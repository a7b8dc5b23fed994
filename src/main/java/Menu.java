import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of a title row and rows below it, drawn over whatever is behind it. It holds one of
 * three kinds of content: selectable options (setOptions), a wrapped text shown page by page
 * (setText), or rows made by the caller (setRows). Rows that do not fit are scrolled: the
 * selected option stays in view, a text moves a page at a time, other rows a row at a time.
 */
public final class Menu
{
	/** Space left and right of the rows. */
	private static final int PAD_X = 4;
	/** Space above the title. */
	private static final int PAD_TOP = 2;
	/** Space under each row. */
	private static final int ROW_GAP = 2;
	/**
	 * 24-bit RGB for the selected row's bar.
	 */
	private static final int HIGHLIGHT_COLOR = 0xffe066;

	private int x;
	private int y;
	private int width;
	private int height;
	/** Screen y where the rows start: below the title, and below rowSpacing when there is one. */
	public int top;
	/** Space between the title and the first row. */
	private int rowSpacing;
	/** Kept from setMode; it changes nothing. */
	private int mode;
	/** Kept from setRows; rows are always centred in the box. */
	private int rowAnchor;

	private MenuRow title;
	private MenuRow[] rows = new MenuRow[0];
	private boolean[] enabled = new boolean[0];
	private boolean selectable;
	/** True for a setText page. */
	private boolean paged;
	private int selected;
	/** First row in view. */
	private int first;

	public Menu(int width, int height)
	{
		this.width = width;
		this.height = height;
		// The title is never null; an empty row stands in for none.
		title = new MenuRow(getContentWidth(), new MenuElement[0]);
	}

	/**
	 * Breaks text into lines no wider than width: at '\n', else at the last space that fits (the
	 * space is dropped); a word longer than the width is cut.
	 */
	public static String[] wrapText(String text, int width, Font font)
	{
		return wrap(text, width, font, null);
	}

	public static String[] wrapText(String text, int width, MenuStyle style)
	{
		return wrap(text, width, null, style);
	}

	private static String[] wrap(String text, int width, Font font, MenuStyle style)
	{
		Vector lines = new Vector();
		int length = text.length();
		int start = 0;
		do
		{
			int lineEnd = text.indexOf('\n', start);
			if (lineEnd < 0)
				lineEnd = length;

			// Take the characters that fit, remembering the last space among them.
			int end = start;
			int space = -1;
			// Measures from start through the next character, so a line stops before the first
			// character that would overflow.
			while (end < lineEnd && measure(text, start, end + 1, font, style) <= width)
			{
				if (text.charAt(end) == ' ')
					space = end;
				end++;
			}

			// Either the rest up to the newline fits, and start skips the '\n', or the character
			// that did not fit is a space, which is dropped.
			if (end == lineEnd || text.charAt(end) == ' ')
			{
				lines.addElement(text.substring(start, end));
				start = end + 1;
			}
			else if (space > start)
			{
				lines.addElement(text.substring(start, space));
				start = space + 1;
			}
			else
			{
				// A word wider than the line: cut it, keeping at least one character.
				if (end == start)
					end++;
				lines.addElement(text.substring(start, end));
				// The cut character is not dropped; it starts the next line.
				start = end;
			}
		}
		while (start < length);

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static int measure(String text, int start, int end, Font font, MenuStyle style)
	{
		if (font != null)
			return font.substringWidth(text, start, end - start);
		// With no font the style is used, so one of the two must be non-null.
		return style.rangeWidth(start, end);
	}

	/** Selectable rows, one per option; a null option is an empty row. The title is centred. */
	public void setOptions(String[] options, String title, int fontMode, Font font, MenuStyle style, int anchor)
	{
		setTitle(title, fontMode, font, style, Graphics.HCENTER);
		MenuRow[] optionRows = new MenuRow[options.length];
		for (int i = 0; i < options.length; i++)
		{
			MenuItem item = new MenuItem(options[i] == null ? "" : options[i], fontMode, font, style, 100);
			item.setAlignment(anchor);
			optionRows[i] = new MenuRow(getContentWidth(), new MenuElement[] {item});
		}
		setRows(optionRows, anchor);
		selectable = true;
	}

	/** The text wrapped to the content width, one row per line, shown a page at a time. */
	public void setText(String text, String title, int fontMode, Font font, MenuStyle style, int anchor)
	{
		setTitle(title, fontMode, font, style, Graphics.HCENTER);
		// fontMode 2 wraps by the bitmap style, any other mode by the Font.
		String[] lines = fontMode == 2
				? wrapText(text, getContentWidth(), style)
				: wrapText(text, getContentWidth(), font);
		MenuRow[] lineRows = new MenuRow[lines.length];
		for (int i = 0; i < lines.length; i++)
		{
			MenuItem item = new MenuItem(lines[i], fontMode, font, style, 100);
			item.setAlignment(anchor);
			lineRows[i] = new MenuRow(getContentWidth(), new MenuElement[] {item});
		}
		setRows(lineRows, anchor);
		paged = true;
	}

	/** A null or empty title leaves an empty title row of height 0. */
	public void setTitle(String title, int fontMode, Font font, MenuStyle style, int anchor)
	{
		if (title == null || title.length() == 0)
		{
			setHeader(null);
			return;
		}
		MenuItem item = new MenuItem(title, fontMode, font, style, 100);
		item.setAlignment(anchor);
		setHeader(new MenuRow(getContentWidth(), new MenuElement[] {item}));
	}

	/** null leaves an empty title row. */
	public void setHeader(MenuRow header)
	{
		title = header != null ? header : new MenuRow(getContentWidth(), new MenuElement[0]);
		layout();
	}

	public MenuRow getTitle()
	{
		return title;
	}

	/** Rows that are not selectable; the view goes back to the first row. */
	public void setRows(MenuRow[] rows, int anchor)
	{
		this.rows = rows;
		rowAnchor = anchor;
		enabled = new boolean[rows.length];
		for (int i = 0; i < rows.length; i++)
			enabled[i] = true;
		selectable = false;
		paged = false;
		selected = 0;
		first = 0;
		layout();
	}

	public MenuRow[] getRows()
	{
		return rows;
	}

	public MenuRow getRow(int index)
	{
		return rows[index];
	}

	/** A disabled row is drawn grey and skipped by selectNext and selectPrevious. */
	public void setEnabled(int row, boolean enabled)
	{
		this.enabled[row] = enabled;
	}

	public void setSelectable(boolean selectable)
	{
		this.selectable = selectable;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		layout();
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
		layout();
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/** Width for the rows: the box less the side padding. */
	public int getContentWidth()
	{
		return width - 2 * PAD_X;
	}

	public void setRowSpacing(int rowSpacing)
	{
		this.rowSpacing = rowSpacing;
		layout();
	}

	public int getRowSpacing()
	{
		return rowSpacing;
	}

	/** Space left under each row. */
	public int getBottomMargin()
	{
		return ROW_GAP;
	}

	/** 15 or '2' goes up, 17 or '8' down: by a page, a selection or a row, after the content. */
	public void onKey(int key)
	{
		// Row heights can change after the last layout, for example through a MenuItem setText.
		layout();
		// 50 and 56 are the codes of '2' and '8'.
		if (key == 15 || key == 50)
		{
			if (paged)
				previousPage();
			else if (selectable)
				selectPrevious();
			else if (first > 0)
				first--;
		}
		else if (key == 17 || key == 56)
		{
			if (paged)
			{
				if (!isDone())
					first += visibleCount();
			}
			else if (selectable)
			{
				selectNext();
			}
			else if (rows.length > 0 && !fits(rows.length - 1))
			{
				first++;
			}
		}
	}

	public void selectPrevious()
	{
		for (int i = selected - 1; i >= 0; i--)
		{
			if (enabled[i])
			{
				setSelectedIndex(i);
				return;
			}
		}
	}

	public void selectNext()
	{
		for (int i = selected + 1; i < rows.length; i++)
		{
			if (enabled[i])
			{
				setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * A text page is done once its last line is in view, or is the first line shown when the box
	 * is lower than a line; any other content is always done.
	 */
	public boolean isDone()
	{
		layout();
		// The first test also covers an empty menu, where it avoids fits(-1), and a box too low
		// for the last line, where fits would never be true.
		return !paged || first >= rows.length - 1 || fits(rows.length - 1);
	}

	public int getSelectedIndex()
	{
		return selected;
	}

	/** In a selectable menu the view scrolls to keep the selected row in it. */
	public void setSelectedIndex(int index)
	{
		selected = index;
		// A non-selectable menu only records the index; the view stays.
		if (!selectable)
			return;
		layout();
		if (selected < first)
			first = selected;
		// Stops at first == selected even when that row is taller than the box.
		while (first < selected && !fits(selected))
			first++;
	}

	/** The label of the selected option. */
	public String getSelectedText()
	{
		// Expects element 0 to be a MenuItem, as setOptions builds; other rows throw
		// ClassCastException.
		return ((MenuItem) rows[selected].getElement(0)).text;
	}

	/** Back to the first row, selected. */
	public void reset()
	{
		selected = 0;
		first = 0;
	}

	/**
	 * Draws the title, then the rows in view, clipped to the box. The selected row of a selectable
	 * menu gets a bar behind it.
	 */
	public void paint(Graphics g)
	{
		layout();
		title.paint(g, x + (width - title.width) / 2, title.y, true);

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Starts one pixel above top so the bar drawn at rowY - 1 is not cut. clipRect intersects
		// with the current clip, which is restored afterwards.
		g.clipRect(x, top - 1, width, y + height - top + 1);
		// Only whole rows are drawn, but always the first one, cut if it is taller than the box.
		for (int i = first; i < rows.length && (i == first || fits(i)); i++)
		{
			// Row y values are offsets from row 0, so the first row in view is moved to top.
			int rowY = top + rows[i].y - rows[first].y;
			if (selectable && i == selected)
			{
				g.setColor(HIGHLIGHT_COLOR);
				g.fillRect(x + 1, rowY - 1, width - 2, rows[i].getHeight() + 2);
			}
			rows[i].paint(g, x + (width - rows[i].width) / 2, rowY, enabled[i]);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/** Places the title at the box top, top below it, and each row's y from the first row. */
	private void layout()
	{
		title.y = y + PAD_TOP;
		int titleHeight = title.getHeight();
		// rowSpacing is added only when the title has a height.
		top = title.y + titleHeight + (titleHeight > 0 ? rowSpacing : 0);
		int offset = 0;
		for (int i = 0; i < rows.length; i++)
		{
			rows[i].y = offset;
			// ROW_GAP follows every row, the last included: rows 10 high get y 0, 12 and 24.
			offset += rows[i].getHeight() + ROW_GAP;
		}
	}

	private int areaHeight()
	{
		return y + height - top;
	}

	/** Whether row i ends inside the box when the view starts at first. */
	private boolean fits(int i)
	{
		// Depends on the y values set by layout.
		return rows[i].y + rows[i].getHeight() - rows[first].y <= areaHeight();
	}

	/** Rows wholly in view from first, at least one. */
	private int visibleCount()
	{
		// At least one, so that paging always moves forward.
		int count = 1;
		while (first + count < rows.length && fits(first + count))
			count++;
		return count;
	}

	/** Moves the view back so that the rows before first fill it. */
	private void previousPage()
	{
		if (first == 0)
			return;
		int last = first - 1;
		int start = last;
		// Steps back while the rows from start - 1 through last still fit in the box.
		while (start > 0 && rows[last].y + rows[last].getHeight() - rows[start - 1].y <= areaHeight())
			start--;
		first = start;
	}
}
