/*
 * Multi-tap text box with two views: a collapsed box showing resultText, and a full-width editing
 * panel. keyPressed makes a digit key cycle through its keyTable group at the cursor, and update
 * ends that sequence 1.5 s after the last press or repeats held cursor and delete keys word by
 * word. Every edit calls updateText, which rewraps the text, rebuilds the counter and the key
 * strip, then calls updateCursor. text, resultText and wrappedLines stay null until reset creates
 * them, and paint, keyPressed and updateCursor read them. Accepting from the popup menu copies the
 * text, cut to the box width, into resultText.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * Multi-tap text input component with language-specific
 * keypad character tables.
 */
public final class TextEntry
{
	/** Size of the collapsed box. */
	public int width;
	public int height;

	private int posX;
	private int posY;

	/** Whether entry mode is active and accepting input. */
	public boolean active;

	/** Character lookup table. Index 0 holds the space,
	 *  indices 1-9 map to phone-keypad-style groups; the last
	 *  character of each group is its digit. */
	private static StringBuffer[] keyTable = {
			new StringBuffer(" 0"),
			new StringBuffer(".,?!1"),
			new StringBuffer("abc2"),
			new StringBuffer("def3"),
			new StringBuffer("ghi4"),
			new StringBuffer("jkl5"),
			new StringBuffer("mno6"),
			new StringBuffer("pqrs7"),
			new StringBuffer("tuv8"),
			new StringBuffer("wxyz9")
	};

	/** Current entered text content. */
	public StringBuffer text;

	/**
	 * Index of the last entered character; -1 puts the cursor before the first one, so a new
	 * character is inserted at cursor + 1.
	 */
	private int cursor;
	/**
	 * Digit 0..9 of the key whose multi-tap sequence is open; -100 means no sequence is open.
	 */
	private int currentKey;
	/**
	 * 0 and 1 give upper case, 2 gives lower case, and any other value keeps the table's case;
	 * mode 0 turns into 2 when a sequence ends.
	 */
	private int caseMode;
	/**
	 * Key code of the latest press, or -1; update repeats codes 16, 18 and 20 word-wise while this
	 * is set.
	 */
	private int lastKey;
	/**
	 * Position inside the current key's group, wrapped modulo the group length.
	 */
	private int charIndex;
	/**
	 * 1 draws and measures with font, 2 with textRenderer; the constructor picks 2.
	 */
	private int fontMode;

	private Font font;
	private MenuStyle textRenderer;

	/** Rendering colors. */
	private int borderColor = 0xff4cb400;
	private int highlightColor = 0xffff0000;
	private int textColor = 0xff000000;
	private int backgroundColor = 0xff99ff00;

	private int maxLength;
	private int padding;
	private int boxHeight;
	private int lineWidth;
	private int lineHeight;
	private int charWidth;
	private int margin;

	private int viewWidth;
	private int viewHeight;
	private int scrollX;
	private int viewY;

	private long lastKeyTime;

	/**
	 * Set by each key press while the menu is closed, cleared by keyReleased; while still set
	 * after the timeout, update treats the key as held.
	 */
	private boolean keyTimerRunning;
	private boolean cursorVisible;
	/**
	 * Whether paint shows the strip of the current key's characters.
	 */
	private boolean keyPending;
	private boolean menuOpen;

	private long lastBlinkTime;

	private int cursorX;
	private int cursorY;
	/**
	 * First wrapped line shown; updateCursor scrolls it so the cursor line is the last visible
	 * one.
	 */
	private int firstLine;
	private int visibleLines;

	private String currentKeyChars;
	private String counterText;
	private String[] wrappedLines;

	public StringBuffer resultText;
	private Menu menu;

	/**
	 * x and y are the collapsed box's width and height, not a position; setPosition places the
	 * box.
	 */
	public TextEntry(int x, int y, int screenW, int screenH)
	{
		width = x;
		height = y;
		maxLength = 3;

		fontMode = 2;
		textRenderer = new MenuStyle(
				5,
				GameCanvas.languageFontCode(),
				0
		);

		lineHeight = textRenderer.getHeight();
		charWidth = textRenderer.getCharWidth();

		padding = 3;
		boxHeight = lineHeight + 2;
		// Inner line width: with charWidth 8 and maxLength 3, max(20, 24) + 6 = 30, capped at the
		// box width minus both paddings.
		lineWidth = Math.min(
				Math.max(20, charWidth * maxLength) + 2 * padding,
				x - 2 * padding
		);

		x = Math.max(lineWidth + 2 * padding, x);
		y = Math.max(boxHeight + 2 * padding, y);

		margin = 3;

		viewWidth = GameCanvas.screenWidth;
		// Four text lines plus one per full line of maxLength characters, for example with a width
		// of 176 and charWidth 8, 3 / 20 = 0, so four lines, capped at the screen height.
		viewHeight = Math.min(
				GameCanvas.screenHeight - margin,
				lineHeight * (4 + maxLength / ((viewWidth - 12) / charWidth))
		);
		scrollX = 0;
		// Centers the panel vertically in the screen above the margin; setPosition later replaces
		// this value.
		viewY = (GameCanvas.screenHeight - margin - viewHeight) >> 1;
		// Rows left below the two-line header, for example 2 when the panel is four lines tall.
		visibleLines = (viewHeight - 2 * lineHeight) / lineHeight;

		menu = new Menu(GameCanvas.screenWidth / 2, 40);
		menu.setOptions(
				new String[] {"Accept", "Cancel"},
				null,
				2,
				font,
				textRenderer,
				68
		);
	}

	/** Swap character table for the given language. */
	public static void setLanguage(int lang)
	{
		switch (lang)
		{
		case 11:
			keyTable = new StringBuffer[] {
					new StringBuffer(" 0"),
					new StringBuffer(".,?!1"),
					new StringBuffer("\u0410\u0411\u0412\u04132"),
					new StringBuffer("\u0414\u0415\u0416\u04173"),
					new StringBuffer("\u0418\u0419\u041A\u041B4"),
					new StringBuffer("\u041C\u041D\u041E\u041F5"),
					new StringBuffer("\u0420\u0421\u0422\u04236"),
					new StringBuffer("\u0424\u0425\u0426\u04277"),
					new StringBuffer("\u0428\u0429\u042A\u042B8"),
					new StringBuffer("\u042C\u042D\u042E\u042F9")
			};
			break;
		default:
			keyTable = new StringBuffer[] {
					new StringBuffer(" 0"),
					new StringBuffer(".,?!1"),
					new StringBuffer("abc2"),
					new StringBuffer("def3"),
					new StringBuffer("ghi4"),
					new StringBuffer("jkl5"),
					new StringBuffer("mno6"),
					new StringBuffer("pqrs7"),
					new StringBuffer("tuv8"),
					new StringBuffer("wxyz9")
			};
			break;
		}
	}

	public final void update()
	{
		if (active)
		{
			/*
			 * 1.5 s after the last key press: repeat the held key's
			 * word-wise action, or end the current multi-tap sequence.
			 */
			if ((lastKey >= 0 || currentKey >= 0)
					&& System.currentTimeMillis() - lastKeyTime > 1500L)
			{
				// Still held: the cursor and delete keys repeat every 1.5 s because each branch
				// resets lastKeyTime.
				if (keyTimerRunning)
				{
					switch (lastKey)
					{
					case 16:
						// Skip to next word
					{
						// Searching from cursor + 2 skips the space just after the cursor; for "ab
						// cd" with cursor 0 the space at 2 gives cursor 1, and the next repeat
						// moves it to the end, 4.
						int next;
						if ((next = text.toString().indexOf(' ', cursor + 2)) < 0)
							cursor = text.length() - 1;
						else
							cursor = next - 1;

						updateCursor();
						lastKeyTime = System.currentTimeMillis();
					}
					break;

					case 18:
						// Skip to previous word
						cursor = Math.max(-1,
								text.toString().lastIndexOf(' ', cursor - 1) - 1);

						updateCursor();
						lastKeyTime = System.currentTimeMillis();
						break;

					case 20:
						// Delete to previous word
					{
						// Deletes from the previous space through the cursor; for "ab cd" with
						// cursor 4 the range is 2..5, leaving "ab" with cursor 1.
						int prev = cursor;
						cursor = Math.max(-1,
								text.toString().lastIndexOf(' ', cursor - 1));

						text.delete(Math.max(0, cursor), Math.max(0, prev + 1));
						cursor = Math.max(-1, cursor - 1);

						updateText();
						lastKeyTime = System.currentTimeMillis();
					}
					break;

					default:
						// For a held digit key this calls keyReleased with the open key's code;
						// since the time has passed, it writes the group's last character, the
						// digit.
						if (currentKey >= 0)
							keyReleased(currentKey + '0');

						lastKey = -1;
						break;
					}
				}
				else
				{
					// Key already released: the sequence closes, so the next press of the same key
					// starts a new character instead of cycling.
					if (caseMode == 0)
						caseMode = 2;

					currentKey = -100;
					lastKey = -1;
				}

				keyPending = false;
			}

			// Cursor blink animation
			if (System.currentTimeMillis() - lastBlinkTime > 333L)
			{
				cursorVisible = !cursorVisible;
				lastBlinkTime = System.currentTimeMillis();
			}
		}
	}

	public final void paint(Graphics g)
	{
		if (!active)
		{
			// Collapsed view — bordered box with the entered text
			g.setColor(borderColor);
			g.drawRect(posX, posY, width, height);
			g.setColor(highlightColor);

			drawText(g, resultText.toString(),
					posX + padding, posY + (boxHeight - lineHeight) / 2,
					Graphics.LEFT | Graphics.TOP, fontMode);

			g.setColor(0xff000000);
			return;
		}

		// Expanded view — full text editing panel
		int saveClipX, saveClipY, saveClipW, saveClipH;
		int saveTransX, saveTransY;

		saveClipX = g.getClipX();
		saveClipY = g.getClipY();
		saveClipW = g.getClipWidth();
		saveClipH = g.getClipHeight();

		saveTransX = g.getTranslateX();
		saveTransY = g.getTranslateY();

		// Reset coordinate origin
		g.translate(-saveTransX, -saveTransY);
		g.setClip(0, viewY, viewWidth, viewHeight);

		// Background
		g.setColor(backgroundColor);
		g.fillRect(0, viewY, viewWidth, viewHeight);
		g.setColor(borderColor);
		g.drawRect(0, viewY, viewWidth - 1, viewHeight - 1);

		// Divider line below current character display
		g.drawLine(
				0, viewY + 3 * lineHeight / 2,
				viewWidth - 1, viewY + 3 * lineHeight / 2
		);

		if (keyPending)
		{
			String charDisplay = null;
			if (measureText(currentKeyChars.toCharArray(),
					0, currentKeyChars.length(), fontMode)
					> 2 * viewWidth / 5)
			{
				// A wide group is shown through a window of viewWidth / (3 * charWidth) characters
				// starting up to two before the selection; a group of 10 with a window of 7 and
				// charIndex 5 gives offset 3.
				int offset = Math.max(0,
						Math.min(charIndex - 2,
								currentKeyChars.length()
								- viewWidth / (3 * charWidth)));

				int len = Math.min(currentKeyChars.length() - offset,
						viewWidth / (3 * charWidth));
				charDisplay = currentKeyChars.substring(offset, len + offset);
			}
			else
			{
				charDisplay = currentKeyChars;
			}

			// Finds the selection by its first occurrence in the shown window.
			int selIdx = charDisplay.indexOf(currentKeyChars.charAt(charIndex));
			int selX = measureText(charDisplay.toCharArray(), 0, selIdx, fontMode);
			int selW = measureText(charDisplay.toCharArray(), selIdx, 1, fontMode);

			// Highlight current character
			g.setColor(borderColor);
			g.fillRect(selX + 6, viewY + lineHeight / 4, selW + 1, lineHeight);

			drawText(g, charDisplay, 6, viewY + lineHeight / 4,
					Graphics.LEFT | Graphics.TOP, fontMode);
		}

		// Character remaining counter
		drawText(g, counterText,
				viewWidth - 6, viewY + lineHeight / 4,
				Graphics.RIGHT | Graphics.TOP, fontMode);

		// Wrapped text display
		for (int i = firstLine; i < wrappedLines.length
				&& i < visibleLines; i++)
		{
			// Rows are one lineHeight apart, the first 7/4 lineHeight below the panel top,
			// matching cursorY in updateCursor.
			drawText(g, wrappedLines[i],
					6, viewY + (7 + 4 * (i - firstLine)) * lineHeight / 4,
					Graphics.LEFT | Graphics.TOP, fontMode);
		}

		// Text cursor
		if (cursorVisible)
		{
			g.setColor(0xff000000);
			g.drawLine(cursorX, cursorY + 1,
					cursorX, cursorY + lineHeight - 2);
		}

		// Full-screen clip for the popup menu and softkeys
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Popup menu
		if (menuOpen)
		{
			menu.setPosition(0, GameCanvas.screenHeight - margin - menu.getHeight());
			menu.paint(g);
		}

		// Softkey bar
		int rightSoft = menuOpen ? 1 : 2;
		GameCanvas.softKeys.setFrame(0);
		GameCanvas.softKeys.setPosition(
				0, GameCanvas.screenHeight - GameCanvas.softKeys.getHeight());
		GameCanvas.softKeys.paint(g);

		GameCanvas.softKeys.setFrame(rightSoft);
		GameCanvas.softKeys.setPosition(
				GameCanvas.screenWidth - GameCanvas.softKeys.getWidth(),
				GameCanvas.screenHeight - GameCanvas.softKeys.getHeight());
		GameCanvas.softKeys.paint(g);

		// Restore original transforms
		g.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
		g.translate(saveTransX, saveTransY);
	}

	public final void keyPressed(int key)
	{
		if (!menuOpen)
		{
			lastKey = key;
			keyPending = true;
			keyTimerRunning = true;
			lastKeyTime = System.currentTimeMillis();

			int idx;
			if ((idx = key - '0') >= 0 && idx <= 9)
			{
				// Repeating the same key cycles the character in place; with "abc2" the fourth
				// press gives '2' and the fifth wraps to 'a'.
				if (currentKey == idx)
				{
					charIndex++;
					charIndex %= keyTable[currentKey].length();

					if (cursor < 0) cursor = 0;
					text.setCharAt(cursor, getChar(currentKey, charIndex));
				}
				else
				{
					// Starting a different key while a sequence is open ends it, so caseMode 0
					// turns into lower case.
					if (caseMode == 0 && currentKey != -100)
						caseMode = 2;

					currentKey = idx;
					charIndex = 0;

					// With room, the character is inserted after the cursor; at maxLength it
					// overwrites the cursor's character, or the first one when the cursor is -1.
					if (text.length() < maxLength)
					{
						cursor++;
						text.insert(cursor, getChar(currentKey, charIndex));
					}
					else
					{
						if (cursor >= 0)
							text.setCharAt(cursor, getChar(currentKey, charIndex));
						else if (cursor == -1)
							text.setCharAt(0, getChar(currentKey, charIndex));
					}
				}

				updateText();
				return;
			}
			else if (key == '#')
			{
				// Insert space
				if (text.length() < maxLength)
				{
					cursor++;
					text.insert(cursor, " ");
				}
				else if (cursor >= 0)
				{
					text.setCharAt(cursor, ' ');
				}

				currentKey = -100;
				keyPending = false;

				// When the text is full and the cursor is -1, nothing changed, so nothing is
				// rebuilt.
				if (cursor >= 0) updateText();
				return;
			}
		}

		// Non-digit keys, and every key while the menu is open, end up here.
		switch (key)
		{
		case 16:
			cursor = Math.min(text.length() - 1, cursor + 1);
			updateCursor();
			break;

		case 18:
			cursor = Math.max(-1, cursor - 1);
			updateCursor();
			break;

		case 20:
			// Delete character
			if (cursor >= 0 && cursor < text.length())
			{
				text.deleteCharAt(cursor);
				cursor--;
				updateText();
			}
			break;

		// The first press opens the Accept/Cancel menu, and a later press acts on the selected
		// item.
		case 19:
		case 31:
			if (!menuOpen)
			{
				menuOpen = true;
			}
			else
			{
				switch (menu.getSelectedIndex())
				{
				case 0:
				{
					resultText.delete(0, resultText.length());

					char[] extract = text.toString().toCharArray();
					// Copies characters while the measured prefix still fits the collapsed box's
					// inner width, so resultText never overflows the box.
					for (int i = 0; i < text.length()
							&& measureText(extract, 0, i + 1, fontMode) <= lineWidth - 2 * padding; i++)
					{
						resultText.append(extract, i, 1);
					}

					menuOpen = false;
					active = false;
					currentKey = -100;
					keyPending = false;
					return;
				}

				case 1:
					menuOpen = false;
					active = false;
					currentKey = -100;
					keyPending = false;
					return;

				default:
					currentKey = -100;
					keyPending = false;
					return;
				}
			}
			break;

		case 15:
			if (menuOpen) menu.selectPrevious();
			break;

		case 17:
			if (menuOpen) menu.selectNext();
			break;
		}

		// Any key that reaches here closes the open multi-tap sequence.
		currentKey = -100;
		keyPending = false;
	}

	public final void keyReleased(int key)
	{
		int idx = key - '0';
		// A short press or a non-digit key only stops the hold timer; only a digit held past 1.5 s
		// writes the group's digit.
		if (!keyTimerRunning || System.currentTimeMillis() - lastKeyTime <= 1500L
				|| idx < 0 || idx > 9)
		{
			keyTimerRunning = false;
			lastKey = -1;
			return;
		}

		// The last character of each group is its digit, passed through the case mode.
		char c = getChar(currentKey, keyTable[currentKey].length() - 1);
		if (currentKey != idx || cursor < 0)
		{
			if (cursor >= 0)
			{
				if (text.length() < maxLength) cursor++;
				text.setCharAt(cursor, c);
			}
		}
		else
		{
			text.setCharAt(cursor, c);
		}

		currentKey = -100;
		keyPending = false;
		updateText();

		keyTimerRunning = false;
		lastKey = -1;
	}

	/** Get mapped character with case transformation. */
	private char getChar(int keyIndex, int position)
	{
		// The case is changed through a String because char case methods are not used here; for
		// example 'a' in mode 1 gives 'A'.
		char c = keyTable[keyIndex].charAt(position);
		switch (caseMode)
		{
		case 0:
		case 1:
			return String.valueOf(c).toUpperCase().charAt(0);
		case 2:
			return String.valueOf(c).toLowerCase().charAt(0);
		default:
			break;
		}

		return c;
	}

	/** Measure text width using the appropriate font renderer. */
	private int measureText(char[] chars, int offset, int length, int fontType)
	{
		switch (fontType)
		{
		case 1:
			return font.charsWidth(chars, offset, length);
		case 2:
			return textRenderer.rangeWidth(offset, offset + length);
		default:
			// Unknown font types measure as -1.
			return -1;
		}
	}

	/** Set absolute screen position of collapsed component. */
	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
		// The expanded panel also takes y as its top, replacing the centered value; the call to
		// updateCursor needs wrappedLines, so reset must run first.
		viewY = y;
		updateCursor();
	}

	/** Draw text using the appropriate font renderer. */
	private void drawText(Graphics g, String text, int x, int y, int anchor, int fontType)
	{
		if (fontType == 2)
		{
			textRenderer.drawString(g, text, x, y, anchor);
		}
		else
		{
			g.setColor(textColor);
			g.setFont(font);
			g.drawString(text, x, y + font.getHeight() - font.getBaselinePosition(), anchor);
		}
	}

	/** Rebuild the text display lines and counter after text change. */
	private void updateText()
	{
		// Shows the characters left, for example "1/3" after typing "ab".
		counterText = (maxLength - text.length()) + "/" + maxLength;

		wrappedLines = null;
		switch (fontMode)
		{
		case 1:
			wrappedLines = Menu.wrapText(
					text.toString(), viewWidth - 12, font
			);
			break;

		case 2:
			wrappedLines = Menu.wrapText(
					text.toString(), viewWidth - 12, textRenderer
			);
			break;
		}

		if (currentKey >= 0)
		{
			switch (caseMode)
			{
			case 0:
				// The key strip follows the case mode so it matches what getChar will enter.
				currentKeyChars = keyTable[currentKey].toString().toUpperCase();
				break;
			case 1:
				currentKeyChars = keyTable[currentKey].toString().toUpperCase();
				break;
			case 2:
				currentKeyChars = keyTable[currentKey].toString().toLowerCase();
				break;
			}
		}

		updateCursor();
	}

	/** Reposition the cursor to match current text position. */
	private void updateCursor()
	{
		int total = 0;
		cursorX = 0;
		cursorY = 0;
		int offset = 0;

		if (fontMode == 1 && font != null)
			offset = font.getHeight() - font.getBaselinePosition();

		for (int line = 0; line < wrappedLines.length; line++)
		{
			if (total + wrappedLines[line].length() > cursor)
			{
				int col = cursor - total;
				// If the cursor's column holds a line break, the cursor goes to the start of the
				// next line.
				if (col > 0 && wrappedLines[line].length() > col
						&& wrappedLines[line].charAt(col) == '\n')
				{
					cursorX = 6 + (fontMode == 2 ? 1 : 0);
					line++;
				}
				else
				{
					// x is the width of the characters up to and including the cursor's one, so a
					// cursor of -1 gives width 0 and x 6.
					cursorX = 6 + measureText(wrappedLines[line].toCharArray(),
							0, Math.min(col + 1, wrappedLines[line].length()), fontMode)
							+ (fontMode == 2 ? 1 : 0);
				}

				firstLine = Math.max(0, line - visibleLines + 1);
				// The shift binds looser than the minus, so this is (line - firstLine) * 4
				// quarter-lines, which places the cursor on the same rows that paint uses for the
				// lines.
				cursorY = viewY + (7 + (line - firstLine << 2)) * lineHeight / 4
						+ (boxHeight - lineHeight) / 2 + offset;

				break;
			}
			else
			{
				total += wrappedLines[line].length();
			}
		}
	}

	/** Clear all state and return to idle. */
	public final void reset()
	{
		menu.reset();

		currentKey = -100;
		// -1 marks that no character is selected in a group yet.
		charIndex = -1;

		text = new StringBuffer("");

		// New text starts in upper case.
		caseMode = 1;
		cursor = -1;
		keyTimerRunning = false;
		active = false;
		keyPending = false;

		counterText = maxLength + "/" + maxLength;

		resultText = new StringBuffer("");

		menuOpen = false;

		updateText();
	}
}
