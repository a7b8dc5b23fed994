import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Wrapper around a Sprite that adds game-specific behavior:
 * hit state, lane and row offsets, frame animation,
 * an optional second sprite and collision rectangles.
 */
public final class LevelBlock
{
	private Sprite sprite;
	/** Optional second sprite drawn behind the main one. */
	private Sprite shadowSprite;

	private int type;
	/** Set when the player hits the item; setting it applies the hit frame sequence. */
	private boolean hit;
	private int row;
	private int lane;

	// Hit frame sequences, keyed by level theme for type 1, and the one of type 5
	private static final int[] HIT_FRAMES_THEME0 = {3, 4, 3};
	private static final int[] HIT_FRAMES_THEME1 = {3, 4, 3};
	private static final int[] HIT_FRAMES_THEME2 = {3, 4, 3};
	private static final int[] HIT_FRAMES_THEME3 = {3, 4, 3};
	private static final int[] HIT_FRAMES_THEME4 = {3, 4, 3};
	private static final int[] HIT_FRAMES_TYPE5 = {0};

	// Collision rectangle and position offsets per object type
	private static int[] collisionRect = {7, 10, 11, 14};
	/**
	 * These are indexed by type, so types must stay within 0..15.
	 */
	private static int[] offsetX = {
			0, 0, 4, 2, 4, 4, 5, 4, -1, -1, -1, 3, 0, 0, 0, 3
	};
	private static int[] offsetY = {
			0, 0, 9, 5, 9, 6, 7, 7, -1, -1, -1, 7, 14, 14, 14, 7
	};

	/**
	 * lane starts at 0.
	 */
	public LevelBlock(Sprite sprite, int type)
	{
		this.sprite = sprite;
		shadowSprite = null;

		this.type = type;
		this.hit = false;
		// Until setRow is called, follow places the sprite one imageSizes[75] height above y.
		this.row = -1;

		// Called last, because the frame sequence it picks depends on type.
		reset();
	}

	public final void paint(Graphics g)
	{
		// The shadow is drawn first so that the main sprite covers it.
		if (shadowSprite != null) shadowSprite.paint(g);
		sprite.paint(g);
	}

	public final int getType()
	{
		return type;
	}

	public final void setType(int type)
	{
		this.type = type;
	}

	public final boolean isHit()
	{
		return hit;
	}

	public final void setHit(boolean hit)
	{
		this.hit = hit;
		// setFrameSequence also resets the current frame to the start of the sequence, so every
		// setHit(true) restarts the hit animation.
		if (this.hit)
		{
			// Setting the flag only ever switches frames in; clearing the flag keeps the current
			// sequence. For type 1, a theme outside 0..4 leaves the frames unchanged.
			switch (type)
			{
			case 1:
				switch (LevelScreen.theme)
				{
				case 0:
					setFrames(HIT_FRAMES_THEME0);
					break;
				case 1:
					setFrames(HIT_FRAMES_THEME1);
					break;
				case 2:
					setFrames(HIT_FRAMES_THEME2);
					break;
				case 3:
					setFrames(HIT_FRAMES_THEME3);
					break;
				case 4:
					setFrames(HIT_FRAMES_THEME4);
					break;
				}
				break;

			case 5:
				setFrames(HIT_FRAMES_TYPE5);
				break;
			}
		}
	}

	public final void setRow(int row)
	{
		this.row = row;
	}

	public final int getRow()
	{
		return row;
	}

	public final int getLane()
	{
		return lane;
	}

	public final void setLane(int lane)
	{
		this.lane = lane;
	}

	public final int getX()
	{
		return sprite.getX();
	}

	public final int getY()
	{
		return sprite.getY();
	}

	public final int getHeight()
	{
		return sprite.getHeight();
	}

	public final int getWidth()
	{
		return sprite.getWidth();
	}

	/** Set absolute position, moving the shadow sprite if present. */
	public final void setPosition(int x, int y)
	{
		sprite.setPosition(x, y);
		if (shadowSprite != null)
		{
			switch (type)
			{
			case 5:
			case 6:
			case 7:
				// Only types 5-7 own a second sprite. It is moved back by the type offset so it
				// stays at the world position while the main sprite carries the offset.
				shadowSprite.setPosition(x - offsetX[type], y - offsetY[type]);
				break;
			}
		}
	}

	/** Set position with lane, row and type offsets applied. */
	public final void follow(int x, int y)
	{
		// The step is measured in imageSizes[75] units plus the type offset. With lane 1, a width
		// of 16 and type 2, x moves by 16 + 4 = 20.
		sprite.setPosition(
				x + lane * GameCanvas.imageSizes[75][0] + offsetX[type],
				y + row * GameCanvas.imageSizes[75][1] + offsetY[type]
		);

		if (shadowSprite != null)
		{
			switch (type)
			{
			case 5:
			case 6:
			case 7:
				shadowSprite.setPosition(
						sprite.getX() - offsetX[type],
						sprite.getY() - offsetY[type]
				);
				break;
			}
		}
	}

	/** Place at a world position and set up collision rectangles. */
	public final void setOrigin(int worldX, int worldY)
	{
		switch (type)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			sprite.setPosition(
					worldX + offsetX[type],
					worldY + offsetY[type]
			);
			break;

		// Each call creates a fresh second sprite from the current theme's images.
		case 5: // two sprites
			// A previous second sprite is dropped and replaced.
			shadowSprite = GameCanvas.createSprite(
					LevelScreen.themeSprites[LevelScreen.theme][4]
			);
			shadowSprite.setPosition(worldX, worldY);
			sprite.setPosition(
					worldX + offsetX[type],
					worldY + offsetY[type]
			);
			break;

		case 6:
		case 7:
			shadowSprite = GameCanvas.createSprite(
					LevelScreen.themeSprites[LevelScreen.theme][3]
			);
			shadowSprite.setPosition(worldX, worldY);
			sprite.setPosition(
					worldX + offsetX[type],
					worldY + offsetY[type]
			);
			break;
		}

		// The collision rectangle is relative to the sprite's top-left corner, so the type offset
		// is taken back out. For type 2 (offsetX 4, offsetY 9) this gives x = 7 - 4 = 3 and y = 10
		// - 9 = 1.
		setCollisionRect(
				worldX + collisionRect[0] - sprite.getX(),
				worldY + collisionRect[1] - sprite.getY(),
				collisionRect[2], collisionRect[3]
		);

		// These cases replace the rectangle set above. Here x becomes offsetX + 7 (7 for types
		// 12-14) and y is fixed at 5.
		if (type >= 12 && type <= 14)
		{
			setCollisionRect(
					sprite.getX() - worldX + collisionRect[0], 5,
					collisionRect[2], collisionRect[3]
			);
		}
		else if (type >= 8 && type <= 10)
		{
			setCollisionRect(
					sprite.getX() - worldX + collisionRect[0], 5,
					collisionRect[2], collisionRect[3]
			);
		}
		else if (type == 1)
		{
			// Type 1 collides only over the lower three quarters of its height.
			setCollisionRect(
					worldX + collisionRect[0] - sprite.getX(),
					sprite.getHeight() / 4,
					collisionRect[2], sprite.getHeight() * 3 / 4
			);
		}
	}

	/**
	 * Steps one entry through the current frame sequence and wraps at its end; type 1's default
	 * sequence repeats every 22 calls.
	 */
	public final void animate()
	{
		sprite.nextFrame();
	}

	private void setFrames(int[] frames)
	{
		sprite.setFrameSequence(frames);
	}

	public final void setVisible(boolean visible)
	{
		sprite.setVisible(visible);
	}

	/**
	 * Only the main sprite is tested; the second sprite never collides.
	 */
	public final boolean collidesWith(Sprite other, boolean pixelLevel)
	{
		return sprite.collidesWith(
				other, pixelLevel
		);
	}

	private void setCollisionRect(int x, int y, int w, int h)
	{
		sprite.defineCollisionRectangle(x, y, w, h);
	}

	/** Apply the default frame sequence for this object's type. */
	public final void reset()
	{
		// Types without a case keep the sprite's current sequence. For type 1, each frame is held
		// for three animate calls.
		switch (type)
		{
		case 0:
			break;

		case 1:
			sprite.setFrameSequence(new int[] {
					0, 0, 0,
					1, 1, 1,
					2, 2, 2,
					1, 1, 1,
					0, 0, 0,
					0, 0, 0,
					0, 0, 0,
					0
			});
			break;

		case 2:
			sprite.setFrameSequence(new int[] {0});
			break;

		case 4:
			sprite.setFrameSequence(new int[] {0});
			break;

		case 5:
			sprite.setFrameSequence(new int[] {0});
			break;

		case 6:
			sprite.setFrameSequence(new int[] {
					0, 0, 1, 1
			});
			break;

		case 7:
			sprite.setFrameSequence(new int[] {
					0, 0, 1, 1, 2, 2, 1, 1
			});
			break;

		case 11:
			sprite.setFrameSequence(new int[] {0});
			break;

		case 15:
			// In MIDP, a null sequence restores the sprite's default frame order.
			sprite.setFrameSequence(null);
			break;
		}
	}
}
