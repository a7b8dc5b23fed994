/*
 * Runs a three-lane scrolling level in which the player stays centred while the lane strip, floor
 * and items move around it. load picks the level data: a named entry of a packed resource for mode
 * 2, or random placement from per-type counts when mode has bit 4 or equals 256. It marks only the
 * images that level needs, then creates the sprites, blocks and obstacles. update is called once
 * per tick. It turns wall-clock time into scroll steps and drives timers, lane moves, collisions,
 * the end-of-level fall and the result phases. paint draws whatever state update left, and
 * onKeyPressed mostly sets flags or a pending move for the next update rather than acting at once.
 * load must run before update or paint, because both use the sprites it creates.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The fields are reset by load for each run; theme, screenHeight and visibleRows are static and
 * keep the value of the most recent load or layout.
 */
public final class LevelScreen {
	private int tickCounter;
	private boolean exitRequested;
	private int currentLevel;
	/**
	 * Either a plain value (2, 3 or 256) or a bit set in which bit 4 selects the multiplayer path
	 * and bit 8, 16 or 32 gives 2, 3 or 4 players.
	 */
	private int mode;
	private boolean paused = false;
	/**
	 * Length in ms of the sparkle effect; update splits it into four equal parts, one per frame,
	 * so 500 gives 125 ms per frame.
	 */
	private int effectDuration = 500;
	/**
	 * Image ids marked as needed for every mode except 3, which uses the empty list below.
	 */
	private static short[] commonSpriteIds = {2, 3, 20, 22, 18, 41, 29, 39, 77, 78, 76, 91, 95, 5, 6};
	private static short[] noSpriteIds = new short[0];
	/**
	 * One row per theme. Entries 0 to 6 are tile ids: 0 and 1 are left edges, 2 to 4 lane tiles, 5
	 * and 6 right edges. Counting from the end, the entry at length - 4 is the floor, entries from
	 * length - 3 are the base sprites, and length - 5 and length - 6 are decor. markSprites skips
	 * the -1 entries.
	 */
	public static final short[][] themeSprites = {
		{106, 106, 75, 74, 73, 101, 101, -1, 85, 35, 27, 17, 36},
		{105, 105, 72, 71, 70, 100, 100, -1, 81, 85, 34, 26, 16, 56},
		{104, 104, 69, 68, 67, 99, 99, -1, 33, 25, 15, 86},
		{103, 103, 66, 65, 64, 98, 98, -1, 89, 89, 32, 24, 14, -1},
		{102, 102, 63, 62, 61, 97, 97, -1, 94, 85, 31, 23, 13, 30}
	};
	/**
	 * Number of tile rows in the strip. load recomputes it as screen height over tile height plus
	 * two, so one extra row is always off screen when a row is recycled.
	 */
	private static int visibleRows = 6;
	public static short theme;
	/**
	 * 40% of the canvas height; the intro scroll stops once the floor top would reach this line.
	 */
	private int topLimit;
	private int playerOffsetY = 7;
	private int hintOffsetY = 9;
	/**
	 * Player collision rectangle as x, y, width and height inside its frame.
	 */
	private static int[] collisionBox = {13, 16, 16, 15};
	public static int screenHeight;
	/**
	 * Frame sequences for the player and effect sprites, as frame indexes into each sprite's own
	 * image.
	 */
	private static int[] idleFrames = {12, 13, 12};
	private static int[] hopUpFrames = {12, 13, 12};
	private static int[] fallFrames = {5, 6, 7, 8, 9, 10, 11};
	private static int[] spinFrames = {5, 6, 7, 8, 9, 10, 11};
	private static int[] collectFrames = {14, 14};
	private static int[] hitFrames = {15, 15};
	private static int[] puffFrames = {0, 1};
	private static int[] pitFrames = {1, 1};
	private static int[] landFrames = {2};
	private static int[] splashFrames = {4};
	private static int[] bounceFrames = {2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7};
	private static int[] dropFrames = {7};
	private static int[] resetFrames = {4, 5};
	private static int[] idleBounceFrames = {3};
	private static int[] wheelFrames = {4, 5, 6, 7};
	private static int[] hopFrames = {1, 2};
	private static int[] blankFrames = {0};
	/**
	 * -1 until the player lands in the pit; it then holds the index of the level to offer next.
	 */
	public int nextLevel;
	/**
	 * Twenty entries that alternate name and score, as built by initHighScores and stored in
	 * record slot 4.
	 */
	public String[] highScores;
	private String[] resultLines;
	public boolean timeUp;
	private boolean tutorialDrawn;
	/**
	 * Key code of the lane move that update applies on its next free tick; 998877 stands for none.
	 */
	private int pendingMove;
	private SeedRandom random;
	private boolean running;
	/**
	 * visibleRows rows of five tiles, stored at row * 5 + column, with the edges at columns 0 and
	 * 4.
	 */
	private Sprite[] stripSprites;
	/**
	 * Divides the fixed-point amount in scrollStep; load sets it to 36.
	 */
	private int stepDivisor;
	/**
	 * X of the lane area that puts the current lane under the centred player. It moves toward
	 * laneX[lane] during a lane change.
	 */
	private int baseX;
	/**
	 * Negative scroll distance, starting at -27. Practice dialogs 4 and 5 open once it passes -95
	 * and -200.
	 */
	private int scrollOffset;
	/**
	 * Count of tile rows moved from top to bottom. It starts at -1 so that the first recycle makes
	 * it 0.
	 */
	private int rowsScrolled;
	private String[] winnerLines;
	private String[] endLines;
	private String hintText;
	private String[] startLines;
	private String[] timeUpLines;
	/**
	 * Scroll rate. Each collected type 1 block adds 3, or 6 while boosted, and every damaging hit
	 * or bounce resets it to baseSpeed.
	 */
	private long speed;
	/**
	 * 0 tells update to record the clock and skip the tick, so a load or resume never produces one
	 * huge elapsed time.
	 */
	private long lastUpdate;
	private long now;
	private Sprite player;
	private Sprite fallSprite;
	private Sprite pitSprite;
	private Sprite pitEffect;
	private Sprite splashSprite;
	private boolean bobFlag;
	/**
	 * Player y that a bounce returns to; it is captured when the intro scroll ends.
	 */
	private int restY;
	private Sprite[] laneMarkers;
	private boolean markersActive;
	/**
	 * Lane marker cycle in ms, 150000 / speed, so a speed of 100 gives 1500 ms.
	 */
	private int markerPeriod;
	private int groundOffset;
	private int markerTimer;
	private boolean animReady;
	private int cellsPerRow;
	private int rowTotal;
	/**
	 * One entry per row. Bits 1, 2 and 4 mark lanes 0, 1 and 2 holding a type 1 block, and lane
	 * markers for the row behind the player show them.
	 */
	private int[] rowMasks;
	private int lane;
	private int previousLane;
	private int currentRow;
	/**
	 * Lane 1 centres the lane area on screen. Lane 0 shifts it one tile right and lane 2 one tile
	 * left, so that column 0 or column 2 ends up under the fixed player.
	 */
	private int[] laneX;
	private int moveTicks;
	private boolean moving;
	private int moveStep;
	public int health;
	public int score;
	/**
	 * Index of the last block hit, -1 before any; the combo test looks back from the new hit to
	 * this index.
	 */
	private int lastBlockIdx;
	private int lastObstacleIdx;
	private boolean lastWasObstacle;
	/**
	 * Scan windows for collisions. They cover the whole array until recycleRow narrows them to the
	 * five entries after a recycled item; the index may run past the array end and is taken modulo
	 * its length.
	 */
	private int blockScanStart;
	private int blockScanEnd;
	private int obstacleScanStart;
	private int obstacleScanEnd;
	private boolean reachedEnd;
	public boolean levelEnded;
	/**
	 * ms since levelEnded was set; once it passes endDelay the end text is built and pendingResult
	 * is raised.
	 */
	private int endTimer;
	/**
	 * Blocks hold cell types 1 to 4, 6, 7 and 15, and obstacles hold 5 and 8 to 14, both in the
	 * order their cells appear in the level.
	 */
	private LevelBlock[] blocks;
	private LevelBlock[] obstacles;
	/**
	 * Screen x of the three lane columns at layout time; buildBlocks places each item at the x of
	 * its column.
	 */
	private int[] columnX;
	private PlayerMotion motion;
	private Sprite[] baseSprites;
	/**
	 * Read from the level. In mode 2 reaching it wins the level and shows the full-health icon;
	 * the recycling modes start with health equal to it and only lose health.
	 */
	public int targetHealth;
	private int blockCount;
	private int floorMargin;
	private Sprite floor;
	private Sprite[] decor;
	private boolean startPhase;
	private boolean leaving;
	private boolean hitPhase;
	private int hitDuration;
	private int hitTimer;
	private boolean bouncing;
	private int bounceIdx = -1;
	private boolean bounceUp;
	/**
	 * Cell types laid out in rows of three, with 0 for an empty cell. Rows added beyond the stored
	 * ones stay empty in mode 2.
	 */
	private short[] cells;
	/**
	 * Starts at 2. A pit landing on level index unlockedLevels - 2 raises it, and getRating maps
	 * it to 1 to 5 in steps of twelve.
	 */
	private int unlockedLevels;
	private boolean pendingResult;
	private boolean showingResult;
	private Sprite burstSprite;
	private Sprite[] burstParts;
	private boolean introScroll;
	private long baseSpeed;
	/**
	 * Colours of the vertical background gradient, one band between each neighbouring pair.
	 */
	private int[] gradientColors;
	private int gradientHeight;
	/**
	 * Width of three lane tiles plus two edge tiles; the lane area is centred with it.
	 */
	private int laneWidthTotal;
	private int rowHeight;
	/**
	 * Best score per level, 60 entries, stored in record slot 7.
	 */
	public int[] levelScores;
	private int historyLength;
	private int totalScore;
	/**
	 * Sum of the best scores of the levels before the current one; the HUD shows it plus the
	 * running score.
	 */
	private int previousTotal;
	/**
	 * Besides timing, load uses it as the random seed, so each run lays out differently.
	 */
	public long lastInputTime;
	private Sprite sparkleSprite;
	private int sparkleTimer;
	private Sprite hudFrame;
	private Sprite healthIcon;
	private Sprite[] healthBar;
	private Sprite fullHealthIcon;
	/**
	 * Row of the last item hit, -1 before any. Items in that row or in an earlier row are skipped,
	 * so one row can hurt or pay only once.
	 */
	private int lastHitRow;
	private MenuStyle style;
	private boolean pitLanded = true;
	private boolean endReached;
	private boolean enteredPit;
	public boolean tutorial = true;
	private boolean dialogDrawn;
	private boolean dialogShown;
	private boolean practice;
	public boolean dialogOpen;
	/**
	 * Practice dialog step; update opens the matching dialog when it differs from lastDialogState.
	 */
	private int dialogState;
	private int lastDialogState;
	private Menu menu;
	private boolean dialogActive;
	private int dialogY;
	private Sprite[] hintArrows;
	/**
	 * Limits of the hint arrow motion. For arrow i, entry 2i is one bound and 2i + 1 the other,
	 * and the arrow reverses once it passes either.
	 */
	private int[] hintBounds;
	private boolean[] hintDirs;
	/**
	 * Number of cells of each type that randomizeCells places; load reads them for the recycling
	 * modes.
	 */
	private int cntOne;
	private int cntTwo;
	private int cntThree;
	private int cntFour;
	private int cntFive;
	private int cntSix;
	private int cntSeven;
	private int cntEight;
	private int cntEleven;
	private int cntTwelve;
	private int cntFifteen;
	/**
	 * Row that the next recycle targets. It starts at -1 and grows each time another row has
	 * passed the top.
	 */
	private int spawnRow;
	private boolean collapsing;
	private short playerCount;
	public short currentPlayer;
	/**
	 * Score of each player, kept across rounds and indexed by currentPlayer - 1.
	 */
	private int[] playerScores;
	private boolean shiftRight;
	/**
	 * Remaining time in ms; only mode 2 counts it down, and at the end each leftover second is
	 * worth 2 points.
	 */
	private long timeLeft;
	/**
	 * targetHealth + 11 once buildBlocks meets any item, and 0 otherwise; health is clamped to it
	 * after each hit.
	 */
	private int maxHealth;
	private boolean shieldActive;
	private int shieldTime;
	private int shieldTimer;
	private boolean doubleActive;
	private int doubleTime;
	private int doubleTimer;
	private int comboLength;
	private boolean comboFlag;
	private Sprite shieldSprite;
	private Sprite crashSprite;
	private Sprite scoreSprite;
	private int scoreTime;
	private int scoreTimer;
	private int boostTime;
	private int boostTimer;
	private boolean boosted;
	private Sprite comboSprite;
	private int comboTime;
	private int comboTimer;
	private boolean comboActive;
	private short collectedCount;
	private short type5Hits;
	private short type6Hits;
	private short type7Hits;
	private short fallCount;
	private short type11Count;
	private short type2Count;
	private short type3Count;
	private short type4Count;
	private short type15Count;
	/**
	 * Result screen phase: 1 waits a second, 2 converts time to score, and 5 settles the score and
	 * records the best.
	 */
	private int phaseTimer;
	private int phase;
	private boolean spareFlag;
	private int preStartDelay;
	private int menuTime;
	/**
	 * Pixels everything moves left on each slide tick; negative while sliding back in.
	 */
	private int slideStep;
	public boolean slideIn;
	public boolean slideOut;
	public boolean slideFinished;
	public boolean sliding;
	private int endDelay;
	private int decorType;
	private boolean[] neededSprites;
	private boolean collectAnim;
	private boolean levelWon;
	private int hudX;
	private int hudY;
	private boolean sideStepAnim;
	private int scrollDelta;
	private int baseLeft;
	/**
	 * Top of the base sprite group. Base sprites sit 74 pixels below it, and the pit sits 29 below
	 * it.
	 */
	private int groundLine;
	private boolean showX2;
	private boolean bonusLevel;
	private boolean exitSetup;
	private String[] titleLines;
	private String[] collectedLabelLines;
	private String[] timeLabelLines;
	private String[] scoreLabelLines;
	private String[] bestLabelLines;
	private String[] totalLabelLines;
	private int resultLineCount;
	/**
	 * Index ranges of blocks and obstacles that are drawn and animated. In the recycling modes
	 * first can exceed last, and update then walks the range with wrap-around.
	 */
	private int firstVisibleBlock;
	private int lastVisibleBlock;
	private int firstVisibleObstacle;
	private int lastVisibleObstacle;
	private int stepDistance;
	/**
	 * Sum and count of tick times, used to replace a stall of a second or more with the average
	 * tick. The sum starts at 80 so that early averages are never zero.
	 */
	private long tickSum;
	private long tickCount;
	/**
	 * Fractional scroll left over between ticks, in the same fixed-point units as scrollAmount.
	 */
	private long stepRemainder = 0L;

	/**
	 * Sets defaults for a fresh session: two unlocked levels, 60 zeroed level scores, default high
	 * scores and the screen layout.
	 */
	public LevelScreen() {
		unlockedLevels = 2;
		historyLength = 60;
		levelScores = new int[historyLength];
		totalScore = 0;
		currentPlayer = 0;
		lastInputTime = System.currentTimeMillis();
		nextLevel = -1;
		initHighScores();
		computeLayout();
	}

	/**
	 * Reads the canvas height again; it must run again whenever that height changes, because
	 * topLimit and the static screenHeight depend on it.
	 */
	public final void computeLayout() {
		topLimit = GameCanvas.screenHeight * 40 / 100;
		screenHeight = GameCanvas.screenHeight;
	}

	/**
	 * Type 2 returns the unlock count. Any type with bit 4 set maps that count to a rating, for
	 * example 30 gives 3 because it is above 24 but not above 36. Every other type returns 0.
	 */
	public final int getRating(int type) {
		if (type == 2) {
			return unlockedLevels;
		}
		if ((type & 4) > 0) {
			if (unlockedLevels > 48) {
				return 5;
			}
			if (unlockedLevels > 36) {
				return 4;
			}
			if (unlockedLevels > 24) {
				return 3;
			}
			if (unlockedLevels > 12) {
				return 2;
			}
			return 1;
		}
		return 0;
	}

	/**
	 * Type 2 gives 61 labels: a first entry followed by one numbered label for each of the 60
	 * stored levels. Type 1 gives only the first entry, and other types give null.
	 */
	public final String[] getLevelNames(int type) {
		if (type == 2) {
			String[] labels = new String[historyLength + 1];
			labels[0] = GameCanvas.strings[50];
			for (int i = 1; i < historyLength + 1; i++) {
				labels[i] = GameCanvas.strings[58] + " " + i;
			}
			return labels;
		}
		if (type == 1) {
			return new String[]{GameCanvas.strings[50]};
		}
		return null;
	}

	/**
	 * Checks run in priority order: mode 2 results, multiplayer results, the pre-start dialog,
	 * mode 256 results, the tutorial card, practice dialogs, time up, and only then play input.
	 * Each branch returns, so a key is used by one state only.
	 */
	public final void onKeyPressed(int key) {
		if (showingResult && mode == 2) {
			// In phase 5 keys 19, 21 or 53 leave the level. Any other key, or any key earlier,
			// jumps to phase 5 so that the next update settles the score at once.
			if (phase == 5 && (key == 19 || key == 21 || key == 53)) {
				completeLevel();
				// Index 59 is the last of the 60 stored levels, so completing it also reports the
				// game as won.
				if (currentLevel == 59) {
					levelWon = true;
					return;
				}
			} else {
				phase = 5;
			}
			return;
		}
		// Any key leaves the multiplayer results. currentPlayer goes back to 0 so that the next
		// load creates a new score table.
		if (showingResult && (mode & 4) > 0) {
			exitRequested = true;
			failLevel();
			currentPlayer = 0;
			GameCanvas.returnToMenu = true;
			return;
		}
		if (dialogDrawn) {
			// For each dialog, a finished menu closes on keys 19, 21, 53, 17 or 56. Before that,
			// keys 19, 21 and 53 are passed on as 17 and any other key goes to the menu as it is.
			if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
				dialogDrawn = false;
				dialogShown = true;
				tutorial = false;
				return;
			}
			if (key != 19 && key != 21 && key != 53) {
				menu.onKey(key);
				return;
			}
			menu.onKey(17);
			return;
		}
		if (showingResult && mode == 256) {
			exitRequested = true;
			return;
		}
		// The tutorial card is taken as open only after paint has drawn it, which keeps keys from
		// closing a card the player has not seen.
		if (tutorial && menu != null && tutorialDrawn) {
			if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
				tutorial = false;
				return;
			}
			if (key != 19 && key != 21 && key != 53) {
				menu.onKey(key);
				return;
			}
			menu.onKey(17);
			return;
		}
		// 998877 marks "no key pending"
		if (dialogOpen && key != 998877) {
			// Closing dialog 1 or 2 sets the next state, and update opens that dialog because
			// lastDialogState no longer matches. Dialogs 3 to 5 just close; 4 and 5 are opened
			// later by scroll distance.
			switch (dialogState) {
				case 1:
					if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
						dialogState = 2;
						dialogOpen = false;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						return;
					}
					menu.onKey(17);
					return;
				case 2:
					if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
						dialogState = 3;
						dialogOpen = false;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						return;
					}
					menu.onKey(17);
					return;
				case 3:
					if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
						// Practice keeps introScroll set when the floor arrives, so closing dialog
						// 3 is what ends the intro and lets play start.
						introScroll = false;
						dialogActive = false;
						dialogOpen = false;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						return;
					}
					menu.onKey(17);
					return;
				case 4:
					if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
						dialogActive = false;
						dialogOpen = false;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						return;
					}
					menu.onKey(17);
					return;
				case 5:
					if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
						dialogActive = false;
						dialogOpen = false;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						return;
					}
					menu.onKey(17);
					return;
				case 6:
					if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
						dialogActive = false;
						dialogOpen = false;
						// States 6 to 8 chain directly, so closing one opens the next on the
						// following update.
						dialogState = 7;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						return;
					}
					menu.onKey(17);
					return;
				case 7:
					if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
						dialogActive = false;
						dialogOpen = false;
						dialogState = 8;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						return;
					}
					menu.onKey(17);
					return;
				case 8:
					if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
						dialogActive = false;
						dialogOpen = false;
						dialogState = 9;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						return;
					}
					menu.onKey(17);
					return;
				case 9:
					if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
						dialogActive = false;
						dialogOpen = false;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						return;
					}
					menu.onKey(17);
					return;
				case 10:
					if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
						dialogActive = false;
						dialogOpen = false;
						// Dialog 10 is reached with three or more blocks collected, and closing it
						// completes the practice level.
						completeLevel();
						GameCanvas.selectedOption = 1;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						return;
					}
					menu.onKey(17);
					return;
				case 11:
					// Dialog 11 is reached when nothing was collected. Keys 19, 21, 53, 17 or 56
					// retry, and clearing practiceWelcome makes the retry start with dialog 2. Key
					// 20 returns to the menu.
					if (menu.isDone()) {
						if (key != 19 && key != 21 && key != 53 && key != 17 && key != 56) {
							if (key == 20) {
								exitRequested = true;
								GameCanvas.returnToMenu = true;
								return;
							}
							break;
						}
						dialogActive = false;
						dialogOpen = false;
						failLevel();
						GameCanvas.practiceWelcome = false;
						GameCanvas.selectedOption = 0;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						return;
					}
					menu.onKey(17);
					return;
				case 12:
					if (menu.isDone() && (key == 19 || key == 21 || key == 53 || key == 17 || key == 56)) {
						dialogActive = false;
						dialogOpen = false;
						completeLevel();
						GameCanvas.selectedOption = 1;
						return;
					}
					if (key != 19 && key != 21 && key != 53) {
						menu.onKey(key);
						break;
					}
					menu.onKey(17);
					return;
				default:
					break;
			}
			return;
		}
		// Once time is up any key leaves the level, and it will be offered again.
		if (timeUp) {
			lastInputTime = System.currentTimeMillis();
			GameCanvas.selectedOption = currentLevel + 1;
			failLevel();
			tutorial = false;
			return;
		}
		// No play input is taken during the hit animation, the intro scroll or a collapse.
		if (!hitPhase && !introScroll && !collapsing) {
			if (pendingResult) {
				// Practice is left out here; its end is handled by dialogs 10 to 12.
				if (mode == 2 && !practice) {
					if (health >= targetHealth) {
						showingResult = true;
						buildResultText();
					} else {
						lastInputTime = System.currentTimeMillis();
						failLevel();
						currentPlayer = 0;
					}
					pendingResult = false;
					return;
				}
				if ((mode & 4) > 0) {
					// currentPlayer equals playerCount only after the last player's round; earlier
					// rounds reload the same level for the next player.
					if (currentPlayer == playerCount) {
						showingResult = true;
						buildResultText();
						// Finds the first highest score, then counts the ties and lists the tied
						// players numbered from 1. For example scores {300, 500, 500} give winner
						// index 1, a tie of two, and winners {"2", "3"}.
						int winner = 0;
						int best = playerScores[0];
						for (int i = 0; i < playerScores.length; i++) {
							if (best < playerScores[i]) {
								best = playerScores[i];
								winner = i;
							}
						}
						int winnerCount = 0;
						for (int i = 0; i < playerScores.length; i++) {
							if (best == playerScores[i]) {
								winnerCount++;
							}
						}
						String[] winners = new String[winnerCount];
						int index = 0;
						for (int i = 0; i < playerScores.length; i++) {
							if (best == playerScores[i]) {
								winners[index] = "" + (i + 1);
								index++;
							}
						}
						hintText = null;
						// One template for each tie count from one to three, with replaceText
						// called once per winner number. Four or more tied players get a fixed
						// text.
						if (winnerCount == 1) {
							hintText = GameCanvas.strings[80];
							hintText = GameCanvas.replaceText(hintText, "X", "" + (winner + 1));
						} else if (winnerCount == 2) {
							hintText = GameCanvas.strings[144];
							hintText = GameCanvas.replaceText(hintText, "X", winners[0]);
							hintText = GameCanvas.replaceText(hintText, "X", winners[1]);
						} else if (winnerCount == 3) {
							hintText = GameCanvas.strings[153];
							hintText = GameCanvas.replaceText(hintText, "X", winners[0]);
							hintText = GameCanvas.replaceText(hintText, "X", winners[1]);
							hintText = GameCanvas.replaceText(hintText, "X", winners[2]);
						} else {
							hintText = GameCanvas.strings[154];
						}
						winnerLines = Menu.wrapText(hintText, GameCanvas.screenWidth, style);
						// hintText is reused for the winning score line, taken from the first
						// listed winner.
						hintText = GameCanvas.replaceText(GameCanvas.strings[145], "XXX",
								"" + playerScores[Integer.parseInt(winners[0]) - 1]);
					} else {
						load(mode, currentLevel);
					}
					pendingResult = false;
					return;
				}
				if (mode == 256) {
					pendingResult = false;
					lastInputTime = System.currentTimeMillis();
					levelWon = true;
					return;
				}
			}
			if (levelEnded) {
				return;
			}
			// Keys 15, 17, 21 and 50 start the run while startPhase is set. After that 21 is
			// ignored and the others queue the move to lane 1. Keys 16 and 51 queue the move
			// toward lane 2, and keys 18 and 49 the move toward lane 0.
			switch (key) {
				case 15:
				case 17:
				case 21:
				case 50:
					if (startPhase) {
						startPhase = false;
						leaving = true;
						// Starting sets leaving, and update keeps scrolling until the floor has
						// gone above the screen.
						player.setFrameSequence(new int[]{1, 2, 3, 4});
						animReady = true;
						return;
					}
					if (key == 21) {
						return;
					}
					// Moves are taken only after the run has started, since animReady is set only
					// here and cleared by load and at the pit landing.
					if (!animReady) {
						return;
					}
					pendingMove = key;
					return;
				case 16:
				case 51:
					if (!animReady) {
						return;
					}
					pendingMove = key;
					break;
				case 18:
				case 49:
					if (!animReady) {
						return;
					}
					pendingMove = key;
					return;
				default:
					break;
			}
			return;
		}
	}

	public final void paint(Graphics graphics) {
		if (showingResult) {
			// The background is drawn as vertical gradient bands. With 320 pixels and three
			// colours each band is 161 pixels, and the +1 closes rounding gaps.
			int bandHeight = gradientHeight / (gradientColors.length - 1) + 1;
			for (int i = 0; i < gradientColors.length - 1; i++) {
				GameCanvas.fillGradient(graphics, 0, i * bandHeight, GameCanvas.screenWidth, bandHeight + 1,
						gradientColors[i], gradientColors[i + 1], 10, 10, true);
			}
			if (mode == 2) {
				graphics.setColor(-16777216);
				int lineHeight = style.getHeight() + 2;
				// The title is drawn line by line at the top, with two pixels between lines.
				for (int i = 0; i < titleLines.length; i++) {
					style.drawString(graphics, titleLines[i].trim(), GameCanvas.centerX, 10 + i * lineHeight, 17);
				}
				int margin = GameCanvas.screenWidth / 40;
				// Centres the label block vertically using resultLineCount lines of font height.
				int top = (screenHeight - resultLineCount * style.getHeight()) / 2;
				int offset = 0;
				// Each label is wrapped and drawn left-aligned at the margin. Its value is
				// right-aligned on the label's last line, at offset - lineHeight.
				for (int i = 0; i < timeLabelLines.length; i++) {
					style.drawString(graphics, timeLabelLines[i].trim(), margin, top + offset, 20);
					offset += lineHeight;
				}
				style.drawString(graphics, formatTime(timeLeft), GameCanvas.screenWidth - margin, top + offset - lineHeight, 24);
				for (int i = 0; i < collectedLabelLines.length; i++) {
					style.drawString(graphics, collectedLabelLines[i].trim(), margin, top + offset, 20);
					offset += lineHeight;
				}
				style.drawString(graphics, resultLines[1], GameCanvas.screenWidth - margin, top + offset - lineHeight, 24);
				for (int i = 0; i < scoreLabelLines.length; i++) {
					style.drawString(graphics, scoreLabelLines[i].trim(), margin, top + offset, 20);
					offset += lineHeight;
				}
				style.drawString(graphics, "" + score, GameCanvas.screenWidth - margin, top + offset - lineHeight, 24);
				for (int i = 0; i < bestLabelLines.length; i++) {
					style.drawString(graphics, bestLabelLines[i].trim(), margin, top + offset, 20);
					offset += lineHeight;
				}
				style.drawString(graphics, "" + levelScores[currentLevel], GameCanvas.screenWidth - margin,
						top + offset - lineHeight, 24);
				// An empty line separates the total from the rows above it.
				int totalOffset = offset + lineHeight;
				for (int i = 0; i < totalLabelLines.length; i++) {
					style.drawString(graphics, totalLabelLines[i].trim(), margin, top + totalOffset, 20);
					totalOffset += lineHeight;
				}
				style.drawString(graphics, "" + totalScore, GameCanvas.screenWidth - margin, top + totalOffset - lineHeight, 24);
				GameCanvas.softKeys.setFrame(0);
				GameCanvas.softKeys.setVisible(true);
				GameCanvas.softKeys.setPosition(0, GameCanvas.screenHeight - GameCanvas.softKeys.getHeight());
				GameCanvas.softKeys.paint(graphics);
				return;
			}
			if ((mode & 4) > 0) {
				// Centres the winner lines plus one score line vertically.
				int top = (screenHeight - ((winnerLines.length + 1) * style.getHeight() + 1)) / 2;
				for (int i = 0; i < winnerLines.length; i++) {
					style.drawString(graphics, winnerLines[i], GameCanvas.centerX, top + i * style.getHeight(), 17);
				}
				style.drawString(graphics, hintText, GameCanvas.centerX, top + winnerLines.length * style.getHeight(), 17);
				GameCanvas.softKeys.setFrame(0);
				GameCanvas.softKeys.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight());
				GameCanvas.softKeys.paint(graphics);
				return;
			}
		}
		// The tutorial card covers the whole screen. It is skipped once exitSetup is set by
		// completeLevel or failLevel, so the card is not shown again while leaving.
		if (tutorial && !practice && mode == 2 && menu != null && !exitSetup) {
			tutorialDrawn = true;
			menu.setPosition(0, 0);
			// Cards with an icon row draw three gradient bands, split at the tops of menu rows 1
			// and 2, with a line at each split.
			if (bonusLevel) {
				int top = menu.top;
				int middle = menu.getRow(1).getY() + menu.top + 2 - 1;
				int bottom = menu.getRow(2).getY() + menu.top - 4 - menu.getBottomMargin() + 1;
				GameCanvas.fillGradient(graphics, 0, top, GameCanvas.screenWidth, middle - top, -8600287, -3542528, 10, 10, true);
				GameCanvas.fillGradient(graphics, 0, middle, GameCanvas.screenWidth, bottom - middle, -16746005, -15013123, 10, 10, true);
				GameCanvas.fillGradient(graphics, 0, bottom, GameCanvas.screenWidth, GameCanvas.screenHeight - bottom, -3542528,
						-10245877, 10, 10, true);
				graphics.setColor(17920);
				graphics.drawLine(0, middle, GameCanvas.screenWidth, middle);
				graphics.drawLine(0, bottom, GameCanvas.screenWidth, bottom);
			} else {
				GameCanvas.fillGradient(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, -3542528, -10245877, 10,
						10, true);
			}
			graphics.setColor(-16755968);
			graphics.drawRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			menu.paint(graphics);
			GameCanvas.softKeys.setFrame(0);
			GameCanvas.softKeys.setPosition(0, GameCanvas.screenHeight - GameCanvas.softKeys.getHeight());
			GameCanvas.softKeys.paint(graphics);
			return;
		}
		// Cleared so that onKeyPressed stops treating keys as card input.
		tutorialDrawn = false;
		int bandHeight = gradientHeight / (gradientColors.length - 1);
		for (int i = 0; i < gradientColors.length - 1; i++) {
			GameCanvas.fillGradient(graphics, 0, i * bandHeight, GameCanvas.screenWidth, bandHeight + 1, gradientColors[i],
					gradientColors[i + 1], 10, 10, true);
		}
		// Mode 3 has no strip or items, only the background.
		if (mode == 3) {
			return;
		}
		for (int i = 0; i < stripSprites.length; i++) {
			stripSprites[i].paint(graphics);
		}
		// Mode 2 draws only the visible index range. The recycling modes draw every item, because
		// their ranges can wrap.
		if (mode == 2) {
			for (int index = firstVisibleBlock; index <= lastVisibleBlock; index++) {
				if (blocks[index] != null) {
					blocks[index].paint(graphics);
				}
			}
			if (obstacles.length != 0) {
				for (int index = firstVisibleObstacle; index <= lastVisibleObstacle; index++) {
					obstacles[index].paint(graphics);
				}
			}
		} else {
			for (int i = 0; i < blocks.length; i++) {
				if (blocks[i] != null) {
					blocks[i].paint(graphics);
				}
			}
			if (obstacles.length != 0) {
				for (int i = 0; i < obstacles.length; i++) {
					obstacles[i].paint(graphics);
				}
			}
		}
		// Draw order sets layering: the base, level number, decor, floor, player and effects, then
		// lane markers and the HUD on top.
		for (int i = 0; i < baseSprites.length; i++) {
			baseSprites[i].paint(graphics);
		}
		if (mode == 2 && !practice && !paused) {
			graphics.setColor(-16777216);
			graphics.drawString("" + (currentLevel + 1), hudX, hudY, 17);
		}
		if (decor != null) {
			for (int i = 0; i < decor.length; i++) {
				decor[i].paint(graphics);
			}
		}
		floor.paint(graphics);
		player.paint(graphics);
		fallSprite.paint(graphics);
		pitSprite.paint(graphics);
		pitEffect.paint(graphics);
		splashSprite.paint(graphics);
		scoreSprite.paint(graphics);
		comboSprite.paint(graphics);
		if (crashSprite != null) {
			crashSprite.paint(graphics);
			burstSprite.paint(graphics);
			burstParts[0].paint(graphics);
			burstParts[1].paint(graphics);
		}
		if (shieldSprite != null) {
			shieldSprite.paint(graphics);
		}
		if (sparkleSprite != null) {
			sparkleSprite.paint(graphics);
		}
		for (int i = 0; i < laneMarkers.length; i++) {
			laneMarkers[i].paint(graphics);
		}
		hudFrame.paint(graphics);
		// In mode 2, reaching the target replaces the bar with the animated full-health icon.
		if (health >= targetHealth && (mode & 4) <= 0 && mode != 256) {
			fullHealthIcon.paint(graphics);
		} else {
			healthIcon.paint(graphics);
			for (int i = 0; i < healthBar.length; i++) {
				healthBar[i].paint(graphics);
			}
		}
		// showX2 blinks near the end of the double-score time, as set in update.
		if (showX2 && !paused && mode == 2) {
			style.drawString(graphics, "x2", (healthIcon.getWidth() - style.stringWidth("x2")) / 2,
					(healthIcon.getHeight() - style.getHeight()) / 2, 20);
		}
		if (dialogOpen && !paused) {
			menu.setPosition(0, dialogY);
			graphics.setColor(-3476992);
			graphics.fillRect(menu.getX(), menu.getY() - 2, menu.getWidth(), menu.getHeight() + 4);
			graphics.setColor(-16755968);
			graphics.drawRect(menu.getX(), menu.getY() - 2, menu.getWidth(), menu.getHeight() + 4);
			menu.paint(graphics);
			// Each practice dialog shows the hint arrows its text points at; state 11 also shows a
			// second soft key at the right, for the menu exit.
			switch (dialogState) {
				case 2:
					hintArrows[0].paint(graphics);
					GameCanvas.softKeys.setFrame(0);
					GameCanvas.softKeys.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight());
					GameCanvas.softKeys.paint(graphics);
					break;
				case 5:
					for (int i = 0; i < hintArrows.length; i++) {
						hintArrows[i].paint(graphics);
					}
					GameCanvas.softKeys.setFrame(0);
					GameCanvas.softKeys.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight());
					GameCanvas.softKeys.paint(graphics);
					break;
				case 6:
					for (int i = 0; i < 2; i++) {
						hintArrows[i].paint(graphics);
					}
					GameCanvas.softKeys.setFrame(0);
					GameCanvas.softKeys.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight());
					GameCanvas.softKeys.paint(graphics);
					break;
				case 7:
					hintArrows[0].paint(graphics);
					GameCanvas.softKeys.setFrame(0);
					GameCanvas.softKeys.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight());
					GameCanvas.softKeys.paint(graphics);
					break;
				case 8:
					hintArrows[0].paint(graphics);
					GameCanvas.softKeys.setFrame(3);
					GameCanvas.softKeys.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight());
					GameCanvas.softKeys.paint(graphics);
					break;
				case 11:
					GameCanvas.softKeys.setFrame(1);
					GameCanvas.softKeys.setPosition(GameCanvas.screenWidth - GameCanvas.softKeys.getWidth(),
							screenHeight - GameCanvas.softKeys.getHeight());
					GameCanvas.softKeys.paint(graphics);
					GameCanvas.softKeys.setFrame(0);
					GameCanvas.softKeys.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight());
					GameCanvas.softKeys.paint(graphics);
					break;
				default:
					GameCanvas.softKeys.setFrame(0);
					GameCanvas.softKeys.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight());
					GameCanvas.softKeys.paint(graphics);
					break;
			}
		}
		if (!paused) {
			if ((mode & 4) == 0 && mode != 256) {
				style.drawString(graphics, formatTime(timeLeft), GameCanvas.centerX + style.getCharWidth(), 4, 24);
				if (practice) {
					style.drawString(graphics, "" + score, GameCanvas.screenWidth - 2, 4, 24);
				} else {
					// Outside practice, the score shown includes the best scores of the earlier
					// levels.
					style.drawString(graphics, "" + (previousTotal + score), GameCanvas.screenWidth - 2, 4, 24);
				}
			}
			if ((mode & 4) > 0 || mode == 256) {
				style.drawString(graphics, "" + score, GameCanvas.screenWidth - 2, 4, 24);
			}
			if (timeUp) {
				for (int i = 0; i < timeUpLines.length; i++) {
					style.drawString(graphics, timeUpLines[i], GameCanvas.centerX,
							GameCanvas.centerY - GameCanvas.centerY / 2 + i * (style.getHeight() + 2), 17);
				}
			}
			if (pendingResult && mode == 2) {
				// A practice run with one or two blocks shows dialog 12 instead of the end text.
				if (practice && collectedCount > 0 && collectedCount < 3) {
					return;
				}
				for (int i = 0; i < endLines.length; i++) {
					style.drawString(graphics, endLines[i].trim(), GameCanvas.centerX,
							GameCanvas.centerY - GameCanvas.centerY / 2 + i * (style.getHeight() + 2), 17);
				}
				GameCanvas.softKeys.setFrame(0);
				GameCanvas.softKeys.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight());
				GameCanvas.softKeys.paint(graphics);
			}
			if (pendingResult && (mode & 4) > 0) {
				int top = GameCanvas.centerY - endLines.length * style.getHeight() / 2;
				for (int i = 0; i < endLines.length; i++) {
					style.drawString(graphics, endLines[i], GameCanvas.centerX, i * style.getHeight() + top, 17);
				}
				GameCanvas.softKeys.setFrame(0);
				GameCanvas.softKeys.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight());
				GameCanvas.softKeys.paint(graphics);
			}
			if (startPhase && !introScroll && mode == 2) {
				if (!practice) {
					style.drawString(graphics, GameCanvas.strings[63] + " " + (currentLevel + 1), GameCanvas.centerX,
							GameCanvas.centerY - style.getHeight(), 17);
				}
				for (int i = 0; i < startLines.length; i++) {
					style.drawString(graphics, startLines[i].trim(), GameCanvas.centerX,
							GameCanvas.centerY + (i + 1) * (style.getHeight() + 1), 17);
				}
			}
			// At the start of the recycling modes the dialog is shown first. After it, a
			// multiplayer round shows whose turn it is above the bottom health segment.
			if (startPhase && !introScroll && ((mode & 4) > 0 || mode == 256)) {
				if (dialogDrawn) {
					menu.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight() - menu.getHeight());
					graphics.setColor(-3476992);
					graphics.fillRect(menu.getX(), menu.getY() - 2, menu.getWidth(), menu.getHeight() + 4);
					graphics.setColor(-16755968);
					graphics.drawRect(menu.getX(), menu.getY() - 2, menu.getWidth(), menu.getHeight() + 4);
					menu.paint(graphics);
					GameCanvas.softKeys.setFrame(0);
					GameCanvas.softKeys.setPosition(0, screenHeight - GameCanvas.softKeys.getHeight());
					GameCanvas.softKeys.paint(graphics);
					return;
				}
				if ((mode & 4) > 0) {
					int barY = healthBar[healthBar.length - 1].getY();
					graphics.setColor(-3476992);
					graphics.fillRect(0, barY - 1, GameCanvas.screenWidth, style.getHeight() + 1);
					graphics.setColor(-16755968);
					graphics.drawRect(0, barY - 1, GameCanvas.screenWidth, style.getHeight() + 1);
					style.drawString(graphics, GameCanvas.replaceText(GameCanvas.strings[152], "X", "" + currentPlayer),
							GameCanvas.centerX, barY, 17);
				}
				style.drawString(graphics, GameCanvas.strings[54], GameCanvas.centerX, GameCanvas.centerY, 17);
			}
		}
	}

	/**
	 * Clearing lastUpdate makes the first tick after a pause change only read the clock. Pausing
	 * slides the scene out and resuming slides it back.
	 */
	public final void setPaused(boolean pause) {
		paused = pause;
		lastUpdate = 0L;
		slideOut = paused;
		slideIn = !paused;
	}

	/**
	 * Slot 1 holds the unlock count, 2 the vibration flag, 3 the total score, 4 the high scores, 6
	 * the name list and 7 the level scores. Any other slot writes an empty string. With reset, the
	 * default is restored before writing.
	 */
	public final void saveData(int slot, boolean reset) {
		switch (slot) {
			case 1:
				if (reset) {
					unlockedLevels = 2;
				}
				GameCanvas.saveRecord(String.valueOf(unlockedLevels), slot);
				return;
			case 2:
				if (GameCanvas.vibrationAvailable) {
					if (GameCanvas.vibrationEnabled) {
						GameCanvas.saveRecord(String.valueOf(1), slot);
						return;
					}
					GameCanvas.saveRecord(String.valueOf(0), slot);
					return;
				}
				GameCanvas.saveRecord(String.valueOf(0), slot);
				return;
			case 3:
				if (reset) {
					totalScore = 0;
				} else {
					// The total is recomputed from the level scores before it is saved.
					recomputeTotals();
				}
				GameCanvas.saveRecord(String.valueOf(totalScore), slot);
				return;
			case 4: {
				if (reset) {
					initHighScores();
				}
				String value = "";
				// Every field, the last one included, ends with ';', which loadData needs to find
				// field ends.
				for (int i = 0; i < highScores.length; i++) {
					value = value + highScores[i] + ";";
				}
				GameCanvas.saveRecord(value, slot);
				return;
			}
			case 6:
				if (reset) {
					GameCanvas.nameList = ";";
				}
				GameCanvas.saveRecord(GameCanvas.nameList, slot);
				return;
			case 7: {
				String value;
				if (reset) {
					value = "0;";
					for (int i = 1; i < levelScores.length; i++) {
						value = value + "0;";
					}
				} else {
					value = levelScores[0] + ";";
					for (int i = 1; i < levelScores.length; i++) {
						value = value + levelScores[i] + ";";
					}
				}
				GameCanvas.saveRecord(value, slot);
				recomputeTotals();
				return;
			}
			default:
				GameCanvas.saveRecord("", slot);
				return;
		}
	}

	/**
	 * With reset, defaults are set in memory and nothing is read. Otherwise each slot is parsed
	 * back into its field.
	 */
	public final void loadData(int slot, boolean reset) {
		if (reset) {
			switch (slot) {
				case 1:
					unlockedLevels = 2;
					nextLevel = -1;
					return;
				case 2:
					GameCanvas.vibrationEnabled = false;
					return;
				case 3:
					totalScore = 0;
					return;
				case 4:
					initHighScores();
					return;
				case 6:
					GameCanvas.nameList = ";";
					return;
				case 7:
					for (int i = 0; i < levelScores.length; i++) {
						levelScores[i] = 0;
					}
					recomputeTotals();
					return;
				default:
					return;
			}
		}
		switch (slot) {
			case 1:
				unlockedLevels = GameCanvas.loadRecordInt(slot);
				// 0 is read as no unlocks saved and becomes the default of 2.
				if (unlockedLevels == 0) {
					unlockedLevels = 2;
					return;
				}
				break;
			case 2:
				// The stored vibration flag is not read back; vibration always starts disabled.
				GameCanvas.vibrationEnabled = false;
				return;
			case 3:
				totalScore = GameCanvas.loadRecordInt(slot);
				return;
			case 4: {
				String value = GameCanvas.loadRecord(slot);
				int start = -1;
				// Each field must end with ';' and the record must hold at least as many fields as
				// the array, because a missing ';' makes indexOf return -1 and substring throw.
				for (int i = 0; i < highScores.length; i++) {
					int end = value.indexOf(";", start + 1);
					highScores[i] = value.substring(start + 1, end);
					start = end;
				}
				return;
			}
			case 6:
				if ((GameCanvas.nameList = GameCanvas.loadRecord(slot)) == null) {
					GameCanvas.nameList = ";";
				}
				break;
			case 7: {
				String value = GameCanvas.loadRecord(slot);
				int start = -1;
				for (int i = 0; i < levelScores.length; i++) {
					int end = value.indexOf(";", start + 1);
					// Fields are parsed as decimal ints, so a non-numeric field throws
					// NumberFormatException.
					levelScores[i] = Integer.parseInt(value.substring(start + 1, end));
					start = end;
				}
				recomputeTotals();
				return;
			}
			default:
				break;
		}
	}

	public final void update() {
		// tickCount is counted even while paused, so the stall average below never divides by
		// zero.
		tickCount += 1L;
		if (paused) {
			// The slide moves every scene sprite left by slideStep each tick. Sliding out uses 20
			// pixels, then 40 once the HUD frame is off screen, and ends when baseSprites[1] has
			// left the screen.
			if (slideOut || slideIn) {
				slideFinished = false;
				sliding = true;
				if (slideOut) {
					slideStep = 20;
					if (baseSprites[1].getX() + baseSprites[1].getWidth() < 0) {
						slideOut = false;
					} else if (hudFrame.getX() + hudFrame.getWidth() < 0) {
						slideStep = 40;
					}
				} else if (slideIn) {
					// Sliding in moves 20 pixels right. When that would carry the HUD frame past x
					// 0, the final step equals its negative x, so at -12 it moves by 12 and lands
					// on 0.
					slideStep = -20;
					if (hudFrame.getX() - slideStep > 0) {
						slideStep = hudFrame.getX();
						slideIn = false;
						slideFinished = true;
						sliding = false;
					}
				}
				player.setPosition(player.getX() - slideStep, player.getY());
				shiftStripX(slideStep);
				floor.setPosition(floor.getX() - slideStep, floor.getY());
				for (int i = 0; i < baseSprites.length; i++) {
					baseSprites[i].setPosition(baseSprites[i].getX() - slideStep, baseSprites[i].getY());
				}
				positionDecor();
				if (mode == 2) {
					for (int index = firstVisibleBlock; index <= lastVisibleBlock; index++) {
						if (blocks[index] != null) {
							blocks[index].setPosition(blocks[index].getX() - slideStep, blocks[index].getY());
						}
					}
					if (obstacles.length != 0) {
						for (int index = firstVisibleObstacle; index <= lastVisibleObstacle; index++) {
							obstacles[index].setPosition(obstacles[index].getX() - slideStep, obstacles[index].getY());
						}
					}
				} else {
					for (int i = 0; i < blocks.length; i++) {
						if (blocks[i] != null) {
							blocks[i].setPosition(blocks[i].getX() - slideStep, blocks[i].getY());
						}
					}
					for (int i = 0; i < obstacles.length; i++) {
						obstacles[i].setPosition(obstacles[i].getX() - slideStep, obstacles[i].getY());
					}
				}
				if (sparkleSprite != null) {
					sparkleSprite.setPosition(sparkleSprite.getX() - slideStep, sparkleSprite.getY());
				}
				if (shieldSprite != null) {
					shieldSprite.setPosition(shieldSprite.getX() - slideStep, shieldSprite.getY());
				}
				if (crashSprite != null) {
					crashSprite.setPosition(crashSprite.getX() - slideStep, crashSprite.getY());
					burstSprite.setPosition(burstSprite.getX() - slideStep, burstSprite.getY());
					for (int i = 0; i < burstParts.length; i++) {
						burstParts[i].setPosition(burstParts[i].getX() - slideStep, burstParts[i].getY());
					}
				}
				scoreSprite.setPosition(scoreSprite.getX() - slideStep, scoreSprite.getY());
				comboSprite.setPosition(comboSprite.getX() - slideStep, comboSprite.getY());
				scoreSprite.setPosition(scoreSprite.getX() - slideStep, scoreSprite.getY());
				for (int i = 0; i < laneMarkers.length; i++) {
					laneMarkers[i].setPosition(laneMarkers[i].getX() - slideStep, laneMarkers[i].getY());
				}
				healthIcon.setPosition(healthIcon.getX() - slideStep, healthIcon.getY());
				for (int i = 0; i < healthBar.length; i++) {
					healthBar[i].setPosition(healthBar[i].getX() - slideStep, healthBar[i].getY());
				}
				fullHealthIcon.setPosition(fullHealthIcon.getX() - slideStep, fullHealthIcon.getY());
				hudFrame.setPosition(hudFrame.getX() - slideStep, hudFrame.getY());
				if (fallSprite.isVisible()) {
					fallSprite.setPosition(fallSprite.getX() - slideStep, fallSprite.getY());
				}
				if (pitSprite.isVisible()) {
					pitSprite.setPosition(pitSprite.getX() - slideStep, pitSprite.getY());
					pitEffect.setPosition(pitEffect.getX() - slideStep, pitEffect.getY());
					splashSprite.setPosition(splashSprite.getX() - slideStep, splashSprite.getY());
				}
			}
			return;
		}
		now = System.currentTimeMillis();
		if (lastUpdate == 0L) {
			lastUpdate = now;
			return;
		}
		long elapsed = now - lastUpdate;
		// A gap of a second or more is replaced by the average tick, for example 80 ms just after
		// load, so the game does not jump ahead.
		if (elapsed >= 1000L) {
			// after a long stall use the average frame time
			elapsed = tickSum / tickCount;
		} else {
			tickSum += elapsed;
		}
		lastUpdate = now;
		if (showingResult && mode == 2) {
			if (phase == 1) {
				// Phase 1 waits one second before counting.
				phaseTimer += (int) elapsed;
				if (phaseTimer > 1000) {
					phase = 2;
					phaseTimer = 0;
				}
			}
			if (phase == 2) {
				int seconds = (int) (timeLeft / 1000L);
				if (seconds <= 0) {
					phaseTimer += (int) elapsed;
					if (phaseTimer > 1000) {
						phase = 5;
						phaseTimer = 0;
					}
				} else {
					// Every tick longer than 20 ms turns one second of leftover time into 2 points
					// until the time reaches zero.
					phaseTimer += (int) elapsed;
					if (phaseTimer > 20) {
						timeLeft -= 1000L;
						score += 2;
						phaseTimer = 0;
					}
				}
			}
			if (phase == 5) {
				// Phase 5 converts any leftover seconds at once, for example 12 seconds into 24
				// points. It then clears the time, so later ticks add nothing.
				int seconds = (int) (timeLeft / 1000L);
				timeLeft = 0L;
				score += seconds * 2;
				// A new best replaces the level score and moves the total by the difference. With
				// a stored 500, a new 800 and a total of 0, the total is first seeded with 500 and
				// then becomes 800.
				if (score > levelScores[currentLevel]) {
					if (totalScore == 0) {
						totalScore = levelScores[currentLevel];
					}
					totalScore = totalScore - levelScores[currentLevel] + score;
					levelScores[currentLevel] = score;
				}
			}
			return;
		}
		if (showingResult && ((mode & 4) > 0 || mode == 256)) {
			lastInputTime = System.currentTimeMillis();
		}
		tickCounter++;
		// Mode 3 only keeps time; nothing moves.
		if (mode == 3) {
			menuTime += (int) elapsed;
			return;
		}
		if (practice) {
			// Dialogs 4 and 5 open once enough of the practice level has scrolled by.
			if (scrollOffset <= -95 && dialogState == 3) {
				dialogState = 4;
			}
			if (scrollOffset <= -200 && dialogState == 4) {
				dialogState = 5;
			}
			// Arrows bob only while their dialog is the one already opened. One-pixel steps
			// reverse past either bound, giving a 5-pixel swing.
			if (dialogState == 2 && lastDialogState == 2 || dialogState == 7 && lastDialogState == 7
					|| dialogState == 8 && lastDialogState == 8) {
				hintArrows[0].setPosition(hintArrows[0].getX(), hintArrows[0].getY() + (hintDirs[0] ? -1 : 1));
				if (hintArrows[0].getY() > hintBounds[0] || hintArrows[0].getY() < hintBounds[1]) {
					hintDirs[0] = !hintDirs[0];
				}
			}
			if (dialogState == 5 && lastDialogState == 5) {
				for (int i = 0; i < hintArrows.length; i++) {
					// Dialog 5 arrows move sideways; the rest move vertically.
					hintArrows[i].setPosition(hintArrows[i].getX() + (hintDirs[i] ? -1 : 1), hintArrows[i].getY());
					if (hintArrows[i].getX() < hintBounds[i << 1] || hintArrows[i].getX() > hintBounds[(i << 1) + 1]) {
						hintDirs[i] = !hintDirs[i];
					}
				}
			}
			if (dialogState == 6 && lastDialogState == 6) {
				for (int i = 0; i < 2; i++) {
					hintArrows[i].setPosition(hintArrows[i].getX(), hintArrows[i].getY() + (hintDirs[i] ? -1 : 1));
					if (hintArrows[i].getY() > hintBounds[i << 1] || hintArrows[i].getY() < hintBounds[(i << 1) + 1]) {
						hintDirs[i] = !hintDirs[i];
					}
				}
			}
			if (pendingResult) {
				// At practice end, collecting nothing leads to dialog 11, and one or two blocks to
				// dialog 12.
				if (collectedCount == 0) {
					dialogState = 11;
				} else if (collectedCount > 0 && collectedCount < 3) {
					dialogState = 12;
				}
			}
			// A dialog opens once per state change: the text is set, it is placed, and further
			// play is stopped while dialogActive is set.
			if (lastDialogState != dialogState) {
				lastDialogState = dialogState;
				switch (dialogState) {
					case 1:
						dialogY = screenHeight - menu.getHeight() - GameCanvas.softKeys.getHeight() - 2;
						menu.setText(GameCanvas.strings[100], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						break;
					case 2:
						dialogY = screenHeight - menu.getHeight() - GameCanvas.softKeys.getHeight() - 2;
						menu.setText(GameCanvas.strings[101], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						hintArrows[0].setFrame(3);
						hintArrows[0].setVisible(true);
						hintArrows[0].setPosition(healthIcon.getX() + healthIcon.getWidth() / 2 - hintArrows[0].getWidth() / 2,
								healthIcon.getY() + healthIcon.getHeight() + 6);
						hintBounds = new int[]{healthIcon.getY() + healthIcon.getHeight() + 10,
								healthIcon.getY() + healthIcon.getHeight() + 5};
						hintDirs = new boolean[]{false};
						break;
					case 3:
						dialogY = screenHeight - menu.getHeight() - GameCanvas.softKeys.getHeight() - 2;
						menu.setText(GameCanvas.strings[102], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						break;
					case 4:
						dialogY = screenHeight - menu.getHeight() - GameCanvas.softKeys.getHeight() - 2;
						menu.setText(GameCanvas.strings[103], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						break;
					case 5:
						// Dialog 5 fits between the first block and the lane markers, so the
						// arrows can point at both.
						dialogY = blocks[0].getY() + blocks[0].getHeight();
						menu.setSize(menu.getWidth(), laneMarkers[0].getY() - (blocks[0].getY() + blocks[0].getHeight()) - 5);
						menu.setText(GameCanvas.strings[104], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						hintBounds = new int[]{blocks[0].getX() - hintArrows[0].getWidth() - 6,
								blocks[0].getX() - hintArrows[0].getWidth() - 3, blocks[0].getX() + blocks[0].getWidth() + 3,
								blocks[0].getX() + blocks[0].getWidth() + 6,
								laneMarkers[0].getX() - hintArrows[0].getWidth() - 6,
								laneMarkers[0].getX() - hintArrows[0].getWidth() - 3,
								laneMarkers[0].getX() + laneMarkers[0].getWidth() + 3,
								laneMarkers[0].getX() + laneMarkers[0].getWidth() + 6};
						hintDirs = new boolean[]{true, false, true, false};
						hintArrows[0].setPosition(hintBounds[1],
								blocks[0].getY() + blocks[0].getHeight() / 2 - hintArrows[0].getHeight() / 2);
						hintArrows[0].setFrame(0);
						hintArrows[1].setPosition(hintBounds[2],
								blocks[0].getY() + blocks[0].getHeight() / 2 - hintArrows[1].getHeight() / 2);
						hintArrows[1].setFrame(1);
						hintArrows[2].setPosition(hintBounds[5],
								laneMarkers[0].getY() + laneMarkers[0].getHeight() / 2 - hintArrows[2].getHeight() / 2);
						hintArrows[2].setFrame(0);
						hintArrows[3].setPosition(hintBounds[6],
								laneMarkers[0].getY() + laneMarkers[0].getHeight() / 2 - hintArrows[3].getHeight() / 2);
						hintArrows[3].setFrame(1);
						for (int i = 0; i < hintArrows.length; i++) {
							hintArrows[i].setVisible(true);
						}
						break;
					case 6:
						dialogY = screenHeight - menu.getHeight() - GameCanvas.softKeys.getHeight() - 2;
						menu.setText(GameCanvas.strings[105], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						hintArrows[0].setFrame(3);
						hintArrows[0].setVisible(true);
						hintArrows[0].setPosition(healthIcon.getX() + healthIcon.getWidth() / 2 - hintArrows[0].getWidth() / 2,
								healthIcon.getY() + healthIcon.getHeight() + 6);
						hintArrows[1].setFrame(3);
						hintArrows[1].setVisible(true);
						hintArrows[1].setPosition(GameCanvas.screenWidth - hintArrows[1].getWidth(), hudFrame.getHeight() + 1);
						hintBounds = new int[]{healthIcon.getY() + healthIcon.getHeight() + 10,
								healthIcon.getY() + healthIcon.getHeight() + 5, hudFrame.getHeight() + 5, hudFrame.getHeight()};
						hintDirs = new boolean[]{false, false};
						break;
					case 7:
						dialogY = screenHeight - menu.getHeight() - GameCanvas.softKeys.getHeight() - 2;
						menu.setText(GameCanvas.strings[106], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						hintArrows[0].setFrame(3);
						hintArrows[0].setVisible(true);
						hintArrows[0].setPosition(GameCanvas.centerX - 2 * style.getCharWidth(), hudFrame.getHeight());
						hintBounds = new int[]{hudFrame.getHeight() + 5, hudFrame.getHeight()};
						hintDirs = new boolean[]{true};
						break;
					case 8:
						dialogY = screenHeight - GameCanvas.softKeys.getHeight() - hintArrows[0].getHeight() - 10 - menu.getHeight() - 2;
						menu.setText(GameCanvas.strings[107], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						hintArrows[0].setFrame(2);
						hintArrows[0].setVisible(true);
						hintArrows[0].setPosition(GameCanvas.softKeys.getWidth() / 2 - hintArrows[0].getWidth() / 2,
								screenHeight - GameCanvas.softKeys.getHeight() - hintArrows[0].getHeight() - 9);
						hintBounds = new int[]{screenHeight - GameCanvas.softKeys.getHeight() - hintArrows[0].getHeight() - 5,
								screenHeight - GameCanvas.softKeys.getHeight() - hintArrows[0].getHeight() - 10};
						hintDirs = new boolean[]{true};
						break;
					case 9:
						dialogY = screenHeight - menu.getHeight() - GameCanvas.softKeys.getHeight() - 2;
						menu.setText(GameCanvas.strings[108], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						break;
					case 10:
						dialogY = GameCanvas.centerY;
						menu.setSize(menu.getWidth(), GameCanvas.centerY - GameCanvas.softKeys.getHeight() - 2);
						menu.setText(GameCanvas.strings[109], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						break;
					case 11:
						dialogY = GameCanvas.centerY;
						menu.setSize(menu.getWidth(), GameCanvas.centerY - GameCanvas.softKeys.getHeight() - 2);
						menu.setText(GameCanvas.strings[110], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						break;
					case 12:
						dialogY = GameCanvas.centerY;
						menu.setSize(menu.getWidth(), GameCanvas.centerY - GameCanvas.softKeys.getHeight());
						menu.setText(GameCanvas.strings[111], null, 1, GameCanvas.font, style, 20);
						dialogOpen = true;
						dialogActive = true;
						break;
					default:
						break;
				}
			}
			// While a practice dialog is active nothing else moves.
			if (dialogActive) {
				return;
			}
		}
		if (dialogDrawn) {
			return;
		}
		if (tutorial && mode == 2) {
			return;
		}
		if (dialogOpen) {
			return;
		}
		// The intro scroll raises the floor, player, base, strip and items at a fixed rate of 200
		// until the floor top would reach topLimit.
		if (introScroll) {
			stepDistance = scrollStep(200L, elapsed);
			if (floor.getY() - stepDistance <= topLimit) {
				// On the last step the distance becomes the overshoot past topLimit.
				stepDistance = topLimit - (floor.getY() - stepDistance);
				// A practice run opens with dialog 1. A retry chosen in dialog 11 clears
				// practiceWelcome and opens with dialog 2.
				if (mode == 2 && practice) {
					if (!GameCanvas.practiceWelcome) {
						dialogState = 2;
						GameCanvas.practiceWelcome = true;
					} else {
						dialogState = 1;
					}
				} else {
					introScroll = false;
				}
				restY = player.getY();
				// The recycling modes show the start dialog once, when the intro ends.
				if (startPhase && !introScroll && ((mode & 4) > 0 || mode == 256) && !dialogDrawn && !dialogShown) {
					dialogDrawn = true;
				}
			}
			floor.setPosition(floor.getX(), floor.getY() - stepDistance);
			positionDecor();
			player.setPosition(player.getX(), player.getY() - stepDistance);
			positionBase(baseX, groundLine - stepDistance);
			shiftStripY(stepDistance);
			int floorBottom = floor.getY() + floor.getHeight();
			for (int i = 0; i < blocks.length; i++) {
				if (blocks[i] != null) {
					blocks[i].follow(stripSprites[1].getX(), floorBottom);
				}
			}
			if (obstacles.length != 0) {
				for (int i = 0; i < obstacles.length; i++) {
					obstacles[i].follow(stripSprites[1].getX(), floorBottom);
				}
			}
			// Kept true so that the start prompt and the start key work once the intro ends.
			startPhase = true;
			return;
		}
		if (running && !levelEnded && !pendingResult) {
			if (mode == 2) {
				// Only mode 2 has a time limit. Running out stops the tick, and the player must
				// press a key to leave.
				timeLeft -= elapsed;
				if (timeLeft <= 0L) {
					timeLeft = 0L;
					timeUp = true;
					timeUpLines = Menu.wrapText(GameCanvas.strings[67], GameCanvas.screenWidth, style);
					for (int i = 0; i < timeUpLines.length; i++) {
						timeUpLines[i] = timeUpLines[i].trim();
					}
					return;
				}
			}
			if (shieldActive) {
				shieldTimer += (int) elapsed;
				if (shieldTimer > shieldTime) {
					shieldActive = false;
					shieldTimer = 0;
					shieldSprite.setVisible(false);
				} else if (shieldTimer > 7000 && shieldTimer < 7500 || shieldTimer > 8000 && shieldTimer < 8500
						|| shieldTimer > 9000 && shieldTimer < 9500) {
					shieldSprite.setVisible(false);
				} else {
					shieldSprite.setVisible(true);
				}
				shieldSprite.nextFrame();
				shieldSprite.setPosition(player.getX() + 2, player.getY() + 3);
			}
			if (doubleActive) {
				doubleTimer += (int) elapsed;
				if (doubleTimer > doubleTime) {
					doubleActive = false;
					doubleTimer = 0;
					showX2 = false;
				} else if (doubleTimer > 7000 && doubleTimer < 7500 || doubleTimer > 8000 && doubleTimer < 8500
						|| doubleTimer > 9000 && doubleTimer < 9500) {
					showX2 = false;
				} else {
					showX2 = true;
				}
			}
			if (boosted) {
				boostTimer += (int) elapsed;
				if (boostTimer > boostTime) {
					boosted = false;
					boostTimer = 0;
				}
			}
		}
		if (hitPhase) {
			// The hit animation starts by hiding the pickup effects.
			if (hitTimer == 0) {
				crashSprite.setVisible(false);
				if (sparkleSprite != null) {
					sparkleSprite.setVisible(false);
				}
				burstSprite.setVisible(false);
				for (int i = 0; i < burstParts.length; i++) {
					burstParts[i].setVisible(false);
				}
				comboSprite.setVisible(false);
				scoreSprite.setVisible(false);
			}
			hitTimer += (int) elapsed;
			// While the hit lasts the player does not scroll; only the crash effects and the
			// player frames advance.
			if (hitTimer <= hitDuration) {
				int slice = 0;
				while (slice < 15) {
					// hitDuration is split into 15 equal slices. With the 1500 ms set in
					// load each slice is 100 ms. The crash sprite advances only in the slice
					// that contains hitTimer. Slices 0 to 3 show the first burst part, slices 4 to
					// 7 the second, and from slice 8 on the burst sprite steps through its frames
					// and holds on the last one.
					if (hitTimer <= slice * (hitDuration / 15) || hitTimer >= (slice + 1) * (hitDuration / 15)) {
						crashSprite.setVisible(false);
						slice++;
						continue;
					}
					if (crashSprite != null) {
						crashSprite.nextFrame();
						crashSprite.setVisible(true);
						if (slice < 4) {
							burstParts[0].setVisible(true);
							burstParts[0].nextFrame();
							burstParts[0].setPosition(crashSprite.getX() + crashSprite.getWidth() - burstParts[0].getWidth(),
									crashSprite.getY());
						}
						if (slice >= 4 && slice < 8) {
							burstParts[0].setVisible(false);
							burstParts[1].setVisible(true);
							burstParts[1].setPosition(crashSprite.getX(),
									crashSprite.getY() + crashSprite.getHeight() - burstParts[1].getHeight());
							burstParts[1].nextFrame();
						}
						if (slice >= 8) {
							burstParts[1].setVisible(false);
							burstSprite.setVisible(true);
							burstSprite.setPosition(crashSprite.getX() - 5, crashSprite.getY() - 10);
							if (slice - 8 >= burstSprite.getFrameSequenceLength()) {
								burstSprite.setFrame(burstSprite.getFrameSequenceLength() - 1);
							} else {
								burstSprite.setFrame(slice - 8);
							}
						}
					}
					break;
				}
				player.nextFrame();
				fallSprite.nextFrame();
				return;
			}
			hitPhase = false;
			if (crashSprite != null) {
				crashSprite.setVisible(false);
				burstSprite.setVisible(false);
			}
			hitTimer = 0;
			// After the hit, the obstacle that caused it is flagged as hit and the block that
			// caused it has its flag cleared.
			if (lastWasObstacle) {
				obstacles[lastObstacleIdx].setHit(true);
			} else if (blocks != null) {
				blocks[lastBlockIdx].setHit(false);
			}
		}
		if (bouncing) {
			stepDistance = 0;
			int y = player.getY();
			// A bounce lifts the player 2 pixels per tick until more than 4 pixels above restY,
			// then drops back to restY. While rising it queues a push each tick: types 8 and 12
			// toward lane 0, 9 and 13 to lane 1, and 10 and 14 toward lane 2.
			if (bounceUp) {
				if (obstacles[bounceIdx].getType() != 8 && obstacles[bounceIdx].getType() != 12) {
					if (obstacles[bounceIdx].getType() != 9 && obstacles[bounceIdx].getType() != 13) {
						if (obstacles[bounceIdx].getType() == 10 || obstacles[bounceIdx].getType() == 14) {
							pendingMove = 51;
						}
					} else {
						pendingMove = 50;
					}
				} else {
					pendingMove = 49;
				}
				y -= 2;
				if (y < restY - 4) {
					bounceUp = false;
				}
			} else {
				y += 2;
			}
			if (y > restY) {
				y = restY;
				bouncing = false;
				bounceUp = true;
			}
			player.setPosition(player.getX(), y);
		}
		// Lane input is taken only between moves. pendingMove is always reset to the "no key"
		// value afterwards, so input received during a move is dropped, not queued.
		if (!moving) {
			switch (pendingMove) {
				case 15:
				case 17:
				case 50:
					// Coming from lane 0 the side-step plays mirrored, and from lane 2 it plays
					// unmirrored; from lane 1 no animation is set.
					previousLane = lane;
					if (lane == 0) {
						playSideStepMirrored();
					} else if (lane == 2) {
						playSideStep();
					}
					lane = 1;
					moving = true;
					pitEffect.setFrameSequence(hopFrames);
					moveTicks = 0;
					break;
				case 16:
				case 51:
					previousLane = lane;
					if (lane != 2) {
						playSideStepMirrored();
					}
					// A push past the edge lane is clamped, so it can end with lane unchanged.
					lane += 2;
					if (lane >= 3) {
						lane = 2;
					}
					moving = true;
					pitEffect.setFrameSequence(hopFrames);
					moveTicks = 0;
					break;
				case 18:
				case 49:
					previousLane = lane;
					if (lane != 0) {
						playSideStep();
					}
					lane -= 2;
					if (lane < 0) {
						lane = 0;
					}
					moving = true;
					pitEffect.setFrameSequence(hopFrames);
					moveTicks = 0;
					break;
				default:
					break;
			}
			pendingMove = 998877;
		}
		// Scrolling runs while the floor leaves the screen and keeps running afterwards, since
		// running stays set.
		if (leaving) {
			if (floor.getY() + floor.getHeight() < 0) {
				leaving = false;
			}
			running = true;
		}
		if (running) {
			int step = scrollStep(speed, elapsed);
			// A one-shot sequence falls back to resetFrames, unmirrored, once its last frame
			// shows.
			if ((moving || bouncing || leaving || collectAnim || sideStepAnim)
					&& player.getFrame() == player.getFrameSequenceLength() - 1) {
				player.setFrameSequence(resetFrames);
				player.setTransform(Sprite.TRANS_NONE);
				collectAnim = false;
				sideStepAnim = false;
			}
			player.nextFrame();
			fallSprite.nextFrame();
			pitSprite.nextFrame();
			pitEffect.nextFrame();
			splashSprite.nextFrame();
			if (!bouncing) {
				// The pit tracks 29 pixels below the ground line. When it comes within 5 pixels
				// below the screen the level ends: with the target health the player heads for the
				// pit, otherwise the player turns into the fall puff.
				if (mode == 2 && pitSprite.getY() < screenHeight + 5 && !endReached) {
					endReached = true;
					if (health >= targetHealth && !levelEnded) {
						enteredPit = true;
						pitSprite.setVisible(true);
						pitEffect.setVisible(true);
						pitSprite.setFrameSequence(blankFrames);
						pitSprite.setPosition(player.getX() - (pitSprite.getWidth() - player.getWidth()) / 2, groundLine + 29);
						pitEffect.setPosition(pitSprite.getX(), pitSprite.getY() + player.getHeight());
					} else {
						enteredPit = false;
						fallSprite.setFrameSequence(puffFrames);
						fallSprite.setVisible(true);
						player.setVisible(false);
						if (shieldSprite != null) {
							shieldSprite.setVisible(false);
						}
						fallSprite.setPosition(player.getX(), player.getY());
					}
				}
				// The recycling modes end when health runs out.
				if (((mode & 4) > 0 || mode == 256) && health <= 0 && !endReached) {
					endReached = true;
					enteredPit = false;
					fallSprite.setFrameSequence(puffFrames);
					fallSprite.setVisible(true);
					player.setVisible(false);
					if (shieldSprite != null) {
						shieldSprite.setVisible(false);
					}
					fallSprite.setPosition(player.getX(), player.getY());
				}
				if (!reachedEnd) {
					scrollOffset -= step;
					// Single-level modes stop scrolling once the base bottom, 74 pixels below the
					// ground line, would pass the screen bottom. The last step is cut to fit, and
					// tile rows already at or below the ground line are hidden.
					if ((mode & 4) == 0 && mode != 256 || collapsing) {
						if (groundLine + 74 - step < screenHeight) {
							reachedEnd = true;
							step = groundLine + 74 - screenHeight;
						}
						for (int i = 0; i < stripSprites.length; i += 5) {
							if (stripSprites[i].getY() >= groundLine) {
								for (int j = 0; j < 5; j++) {
									stripSprites[i + j].setVisible(false);
								}
							}
						}
					}
				} else {
					// After the scroll stops, the player keeps falling at twice the scroll step.
					int newY = player.getY() + step * 2;
					if (enteredPit) {
						if (newY + player.getHeight() > pitSprite.getY() + 19) {
							int landedNow = 0;
							// The first contact with the pit swaps to the pit frames and shows the
							// splash. landedNow keeps the next test from firing on the same tick.
							if (pitSprite.getFrameSequenceLength() == 1 && !levelEnded && !pitLanded) {
								pitSprite.setFrameSequence(pitFrames);
								splashSprite.setVisible(true);
								player.setVisible(false);
								splashSprite.setFrameSequence(null);
								splashSprite.setPosition(player.getX() + (player.getWidth() - splashSprite.getWidth()),
										player.getY() + (player.getHeight() - splashSprite.getHeight()));
								if (pitEffect.getFrameSequenceLength() != idleBounceFrames.length) {
									pitEffect.setFrameSequence(idleBounceFrames);
								}
								if (shieldSprite != null) {
									shieldSprite.setVisible(false);
								}
								newY = screenHeight - floorMargin - fallSprite.getHeight();
								landedNow = 1;
							}
							if (splashSprite.getFrameSequenceLength() == 5 && splashSprite.getFrame() == 0 && landedNow == 0) {
								pitSprite.setFrameSequence(landFrames);
								animReady = false;
								player.setVisible(false);
								splashSprite.setFrameSequence(splashFrames);
								pitEffect.setFrameSequence(wheelFrames);
								levelEnded = true;
							}
						}
						if (pitSprite.getFrameSequenceLength() == pitFrames.length && pitSprite.getFrame() == 1) {
							player.setVisible(false);
						}
					} else {
						// On a fall without the pit, the puff gives way to the bounce frames and
						// then holds the last drop frame on the floor.
						if (newY > groundLine + 74 - floorMargin - player.getHeight()) {
							if (fallSprite.getFrameSequenceLength() == 2) {
								fallSprite.setFrameSequence(bounceFrames);
								animReady = false;
							}
							if (fallSprite.getFrameSequenceLength() != 2
									&& fallSprite.getFrame() == fallSprite.getFrameSequenceLength() - 1) {
								fallSprite.setFrameSequence(dropFrames);
								newY = screenHeight - floorMargin - fallSprite.getHeight();
							}
						}
						fallSprite.setPosition(player.getX(), player.getY());
					}
					// Reaching the floor margin ends the level and stores a multiplayer player's
					// score.
					if (newY >= screenHeight - floorMargin - player.getHeight()) {
						levelEnded = true;
						collapsing = false;
						if ((mode & 4) > 0 && currentPlayer != 0) {
							playerScores[currentPlayer - 1] = score;
						}
						if (enteredPit && !pitLanded) {
							pitLanded = true;
							player.setFrameSequence(null);
							newY = screenHeight - floorMargin - player.getHeight();
							// A pit landing on the highest open level unlocks one more. For
							// example with 5 unlocked, level index 3 raises the count to 6 and
							// offers index 5.
							if (mode == 2 && currentLevel == unlockedLevels - 2 && !practice) {
								unlockedLevels++;
								nextLevel = unlockedLevels - 1;
							} else {
								nextLevel = currentLevel + 1;
							}
						} else if (enteredPit) {
							// After landing, the pit drifts 5 pixels right per tick while the
							// splash bobs 2 pixels. In practice with three or more blocks, leaving
							// the screen opens dialog 10.
							pitSprite.setPosition(pitSprite.getX() + 5, pitSprite.getY());
							pitEffect.setPosition(pitSprite.getX() + 5, pitEffect.getY());
							splashSprite.setPosition(splashSprite.getX() + 5, pitSprite.getY() - 19 + (bobFlag ? -2 : 2));
							bobFlag = !bobFlag;
							if (collectedCount >= 3 && pitSprite.getX() > GameCanvas.screenWidth) {
								dialogState = 10;
							}
						} else {
							newY = screenHeight - floorMargin - player.getHeight();
						}
						for (int i = 0; i < laneMarkers.length; i++) {
							laneMarkers[i].setVisible(false);
						}
					}
					player.setPosition(player.getX(), newY);
				}
			}
			if (!bouncing) {
				if (collapsing && levelEnded) {
					for (int i = 0; i < laneMarkers.length; i++) {
						laneMarkers[i].setVisible(false);
					}
				} else {
					// Distance from the scroll start to the player's feet, giving the row under
					// the player. For example scrollOffset -27, feet at 200 and groundOffset 80
					// give 147, which is row 4 with 30-pixel rows.
					int distance = -(scrollOffset - player.getY() - player.getHeight() + groundOffset);
					int row = distance / rowHeight;
					if (!reachedEnd && row != currentRow) {
						currentRow = row;
						markersActive = true;
						markerTimer = 0;
						// Markers show the lanes of the row just passed; at row 0 the previous row
						// wraps to the last mask.
						int previousRow = currentRow - 1;
						if (previousRow == -1) {
							previousRow = rowMasks.length - 1;
						}
						int mask = 0;
						if ((mode & 4) <= 0 && mode != 256) {
							// Single-level rows past the stored masks show no markers; the
							// recycling modes wrap modulo rowTotal.
							if (previousRow < rowMasks.length) {
								mask = rowMasks[previousRow];
							}
						} else {
							mask = rowMasks[previousRow % rowTotal];
						}
						for (int i = 0; i < laneMarkers.length; i++) {
							laneMarkers[i].setVisible(false);
						}
						if ((mask & 1) > 0) {
							laneMarkers[0].setVisible(true);
						}
						if ((mask & 2) > 0) {
							laneMarkers[1].setVisible(true);
						}
						if ((mask & 4) > 0) {
							laneMarkers[2].setVisible(true);
						}
					}
					if (markersActive) {
						// Markers step through frames 0, 1 and 2 in thirds of markerPeriod and
						// then hide. With a period of 1500 ms they change at 500 and 1000 ms. A
						// collected block sets the timer to the full period so that they hide at
						// once.
						markerTimer += (int) elapsed;
						if (markerTimer >= markerPeriod) {
							markerTimer = 0;
							for (int i = 0; i < laneMarkers.length; i++) {
								laneMarkers[i].setVisible(false);
							}
						} else if (markerTimer < markerPeriod / 3) {
							for (int i = 0; i < laneMarkers.length; i++) {
								laneMarkers[i].setFrame(0);
							}
						} else if (markerTimer < (markerPeriod << 1) / 3) {
							for (int i = 0; i < laneMarkers.length; i++) {
								laneMarkers[i].setFrame(1);
							}
						} else {
							for (int i = 0; i < laneMarkers.length; i++) {
								laneMarkers[i].setFrame(2);
							}
						}
					}
				}
			}
			if (moving) {
				moveTicks++;
				// On the first move tick a real lane change starts the motion at one ninth of this
				// tick's scroll amount. A push into the lane already held ends the move at once
				// and checks blocks.
				if (moveTicks == 1) {
					if (previousLane != lane) {
						motion.start(baseX, laneX[lane]);
						moveStep = scrollAmount(speed, elapsed) / 9;
					} else if (moving && pitSprite.getFrameSequenceLength() != landFrames.length) {
						moving = false;
						resetPit();
						pitEffect.setFrameSequence(idleBounceFrames);
						checkBlockCollisions();
					}
				}
				if (moveTicks == 0) {
					baseX = laneX[lane];
					if (moving) {
						moving = false;
						resetPit();
						pitEffect.setFrameSequence(idleBounceFrames);
						checkBlockCollisions();
					}
					moveTicks = 0;
				} else {
					// The world shifts by how far the motion advanced. Once the lane x is reached
					// or passed the move ends and block collisions are checked; blocks are tested
					// only when a move ends, while obstacles are tested every tick without a move.
					int position = motion.step(moveStep);
					int remaining;
					if (baseX >= laneX[lane]) {
						remaining = position - laneX[lane];
					} else {
						remaining = laneX[lane] - position;
					}
					if (remaining <= 0) {
						if (moving) {
							moving = false;
							pitEffect.setFrameSequence(idleBounceFrames);
							checkBlockCollisions();
						}
						moveTicks = 0;
					}
					scrollDelta = baseX - position;
					baseX = position;
					shiftStripX(scrollDelta);
					floor.setPosition(floor.getX() - scrollDelta, floor.getY());
					positionDecor();
					scoreSprite.setPosition(scoreSprite.getX() - scrollDelta, scoreSprite.getY());
					if (sparkleSprite != null) {
						sparkleSprite.setPosition(sparkleSprite.getX() - scrollDelta, sparkleSprite.getY());
					}
					for (int i = 0; i < laneMarkers.length; i++) {
						laneMarkers[i].setPosition(laneMarkers[i].getX() - scrollDelta, laneMarkers[i].getY());
					}
				}
			}
			if (!bouncing && !reachedEnd) {
				floor.setPosition(floor.getX(), floor.getY() - step);
				positionDecor();
			}
			// A tile row wholly above the screen moves down by visibleRows rows, for example 12
			// rows of 30 pixels is 360 pixels, so the strip never runs out.
			if (!bouncing && (!reachedEnd || leaving)) {
				for (int i = 0; i < stripSprites.length; i += 5) {
					if (stripSprites[i].getY() + stripSprites[i].getHeight() < 0) {
						// move the row that left the top to the bottom
						for (int j = 0; j < 5; j++) {
							stripSprites[i + j].setPosition(stripSprites[i + j].getX(),
									stripSprites[i + j].getY() + visibleRows * rowHeight);
						}
						rowsScrolled++;
						if (mode == 2) {
							// The visible block range runs from the first block at or after the
							// row that just left to the first block beyond the bottom of the
							// screen, or to the last block.
							for (int index = firstVisibleBlock; index < blocks.length; index++) {
								if (rowsScrolled <= blocks[index].getRow()) {
									firstVisibleBlock = index;
									break;
								}
							}
						} else {
							firstVisibleBlock = 0;
						}
						lastVisibleBlock = blocks.length - 1;
						if (mode == 2) {
							for (int j = firstVisibleBlock + 1; j < blocks.length; j++) {
								if (visibleRows + rowsScrolled < blocks[j].getRow()) {
									lastVisibleBlock = j;
									break;
								}
							}
						}
						if (mode == 2) {
							for (int index = firstVisibleObstacle; index < obstacles.length; index++) {
								if (rowsScrolled <= obstacles[index].getRow()) {
									firstVisibleObstacle = index;
									break;
								}
							}
						} else {
							firstVisibleObstacle = 0;
						}
						lastVisibleObstacle = obstacles.length - 1;
						if (mode == 2) {
							for (int j = firstVisibleObstacle + 1; j < obstacles.length; j++) {
								if (visibleRows + rowsScrolled < obstacles[j].getRow()) {
									lastVisibleObstacle = j;
									break;
								}
							}
						}
					}
				}
				positionBase(baseX, groundLine - step);
				updateHudPosition();
			}
			// Bounces and a finished scroll keep the strip still.
			if (bouncing || reachedEnd && !leaving) {
				step = 0;
			}
			if (reachedEnd) {
				step = 0;
			}
			shiftStripY(step);
			int floorBottom = floor.getY() + floor.getHeight();
			// A wrapped range is walked in two parts, from first to the end and from 0 to last.
			if (firstVisibleBlock <= lastVisibleBlock) {
				for (int index = firstVisibleBlock; index <= lastVisibleBlock; index++) {
					if (blocks[index] != null) {
						blocks[index].follow(stripSprites[1].getX(), floorBottom);
						blocks[index].animate();
					}
				}
			} else {
				for (int index = firstVisibleBlock; index < blocks.length; index++) {
					if (blocks[index] != null) {
						blocks[index].follow(stripSprites[1].getX(), floorBottom);
						blocks[index].animate();
					}
				}
				for (int i = 0; i <= lastVisibleBlock; i++) {
					if (blocks[i] != null) {
						blocks[i].follow(stripSprites[1].getX(), floorBottom);
						blocks[i].animate();
					}
				}
			}
			if (obstacles.length != 0) {
				if (firstVisibleObstacle <= lastVisibleObstacle) {
					for (int index = firstVisibleObstacle; index <= lastVisibleObstacle; index++) {
						obstacles[index].follow(stripSprites[1].getX(), floorBottom);
						obstacles[index].animate();
					}
				} else {
					for (int index = firstVisibleObstacle; index < obstacles.length; index++) {
						obstacles[index].follow(stripSprites[1].getX(), floorBottom);
						obstacles[index].animate();
					}
					for (int i = 0; i <= lastVisibleObstacle; i++) {
						obstacles[i].follow(stripSprites[1].getX(), floorBottom);
						obstacles[i].animate();
					}
				}
			}
			positionBase(baseX, groundLine);
			updateHudPosition();
			if (!moving) {
				int first = 0;
				int last = obstacles.length;
				// The scan runs from the first obstacle no more than three rows behind the player
				// to the first obstacle ahead of it. The player is forced visible for the scan and
				// restored after, because effects may have hidden it.
				if (!bouncing && !collapsing && !startPhase && !moving && obstacles.length != 0 && !endReached) {
					boolean visible = player.isVisible();
					player.setVisible(true);
					for (int i = obstacleScanStart; i < obstacleScanEnd; i++) {
						if (obstacles[i % obstacles.length].getRow() >= currentRow - 3) {
							first = i;
							break;
						}
						first = i;
					}
					for (int i = first + 1; i < obstacleScanEnd; i++) {
						if (obstacles[i % obstacles.length].getRow() > currentRow) {
							last = i;
							break;
						}
					}
					// Indexes can run past the array end in the recycling modes, so the scan wraps
					// modulo the length.
					int from = first % obstacles.length;
					int to = last % obstacles.length;
					// each loop stops at the first obstacle that was hit
					if (from < to) {
						for (int i = from; i < to && collideObstacle(i); i++) {
						}
					} else {
						for (int i = from; i < obstacles.length && collideObstacle(i); i++) {
						}
						for (int i = 0; i < to && collideObstacle(i); i++) {
						}
					}
					player.setVisible(visible);
				}
			}
			if (!levelEnded) {
				// Until the level ends the pit stays under the player, ready for the end check.
				pitSprite.setPosition(player.getX() - (pitSprite.getWidth() - player.getWidth()) / 2, groundLine + 29);
				pitEffect.setPosition(pitSprite.getX(), pitSprite.getY() + pitSprite.getHeight());
			}
			if (scoreSprite.isVisible()) {
				// The score pop-up rises with the scroll and hides after scoreTime, 800 ms.
				scoreSprite.setPosition(scoreSprite.getX(), scoreSprite.getY() - step);
				scoreTimer += (int) elapsed;
				if (scoreTimer < scoreTime) {
					scoreSprite.setFrame(0);
				} else {
					scoreSprite.setVisible(false);
				}
			}
			if (sparkleSprite != null && sparkleSprite.isVisible()) {
				sparkleSprite.setPosition(sparkleSprite.getX(), sparkleSprite.getY() - step);
				sparkleTimer += (int) elapsed;
				if (sparkleTimer < effectDuration / 4) {
					sparkleSprite.setFrame(0);
				} else if (sparkleTimer < effectDuration / 2) {
					sparkleSprite.setFrame(1);
				} else if (sparkleTimer < effectDuration * 3 / 4) {
					sparkleSprite.setFrame(2);
				} else if (sparkleTimer < effectDuration) {
					sparkleSprite.setFrame(3);
				} else {
					sparkleSprite.setVisible(false);
					sparkleTimer = 0;
				}
			}
			fullHealthIcon.nextFrame();
			if (comboActive) {
				// Like the sparkle, the combo effect shows frames 0 to 3 in quarters of comboTime,
				// 100 ms each for 400 ms.
				comboTimer += (int) elapsed;
				if (comboSprite.getFrameSequenceLength() >= 4) {
					if (comboTimer < comboTime / 4) {
						comboSprite.setFrame(0);
					} else if (comboTimer < comboTime / 2) {
						comboSprite.setFrame(1);
					} else if (comboTimer < comboTime * 3 / 4) {
						comboSprite.setFrame(2);
					} else if (comboTimer < comboTime) {
						comboSprite.setFrame(3);
					}
				}
				if (comboTimer >= comboTime) {
					comboActive = false;
					comboTimer = 0;
					comboSprite.setVisible(false);
				}
			}
		}
		// The recycling modes move a row from the top to the bottom once the row two rows beyond
		// spawnRow has passed above the screen. It goes to a random side, and its marker mask is
		// rotated to match.
		if (((mode & 4) > 0 || mode == 256)
				&& floor.getY() + floor.getHeight() + spawnRow * rowHeight + 2 * rowHeight < 0) {
			spawnRow++;
			if (random.nextInt(2) == 0) {
				shiftRight = true;
			} else {
				shiftRight = false;
			}
			int row = recycleRow(blocks, false);
			recycleRow(obstacles, true);
			if (row >= 0) {
				int mask = 0;
				// Moving right sends lane 0 to 2, 1 to 0 and 2 to 1, so the mask bits 1, 2 and 4
				// become 4, 1 and 2. For example mask 3 becomes 5. The other way sends 0 to 1, 1
				// to 2 and 2 to 0.
				if (shiftRight) {
					if ((rowMasks[row % rowTotal] & 1) > 0) {
						mask = 4;
					}
					if ((rowMasks[row % rowTotal] & 2) > 0) {
						mask |= 1;
					}
					if ((rowMasks[row % rowTotal] & 4) > 0) {
						mask |= 2;
					}
				} else {
					if ((rowMasks[row % rowTotal] & 1) > 0) {
						mask = 2;
					}
					if ((rowMasks[row % rowTotal] & 2) > 0) {
						mask |= 4;
					}
					if ((rowMasks[row % rowTotal] & 4) > 0) {
						mask |= 1;
					}
				}
				rowMasks[row % rowTotal] = mask;
			}
		}
		if (levelEnded) {
			endTimer += (int) elapsed;
			// The end text waits endDelay, 1000 ms, after the level ends.
			if (endTimer > endDelay) {
				pendingResult = true;
				if ((mode & 4) > 0) {
					endLines = Menu.wrapText(GameCanvas.replaceText(GameCanvas.strings[152], "X", "" + currentPlayer) + " "
							+ GameCanvas.strings[160] + " " + score, GameCanvas.screenWidth, style);
				} else if (mode == 2) {
					if (health >= targetHealth) {
						if (practice) {
							endLines = Menu.wrapText(GameCanvas.strings[41] + " " + GameCanvas.strings[158],
									GameCanvas.screenWidth, style);
						} else {
							endLines = Menu.wrapText(GameCanvas.strings[41] + " "
									+ GameCanvas.replaceText(GameCanvas.strings[93], "X", "" + (currentLevel + 1)),
									GameCanvas.screenWidth, style);
						}
					} else {
						endLines = Menu.wrapText(GameCanvas.strings[68], GameCanvas.screenWidth, style);
					}
					for (int i = 0; i < endLines.length; i++) {
						endLines[i].trim();
					}
				}
				levelEnded = false;
			}
		}
	}

	public final void load(int mode, int level) {
		try {
			this.mode = mode;
			// Seeding from the last input time gives each run a different random layout and tile
			// pattern.
			random = new SeedRandom(lastInputTime);
			tickCounter = 0;
			exitRequested = false;
			paused = false;
			stepDivisor = 36;
			floorMargin = 14;
			groundOffset = 80;
			tickSum = 80L;
			tickCount = 0L;
			startPhase = true;
			running = false;
			moving = false;
			moveStep = 0;
			health = 0;
			lastBlockIdx = -1;
			lastUpdate = 0L;
			reachedEnd = false;
			levelEnded = false;
			animReady = false;
			leaving = false;
			scrollOffset = -27;
			hitPhase = false;
			hitDuration = 1500;
			hitTimer = 0;
			bouncing = false;
			bounceUp = true;
			markersActive = false;
			currentRow = 0;
			maxHealth = 0;
			score = 0;
			shieldActive = false;
			shieldTime = 10000;
			shieldTimer = 0;
			doubleActive = false;
			doubleTimer = 0;
			doubleTime = 10000;
			timeUp = false;
			pendingResult = false;
			showingResult = false;
			collectedCount = 0;
			type5Hits = 0;
			type6Hits = 0;
			type7Hits = 0;
			fallCount = 0;
			type11Count = 0;
			type2Count = 0;
			type3Count = 0;
			type4Count = 0;
			type15Count = 0;
			phaseTimer = 0;
			phase = 1;
			comboLength = 0;
			comboFlag = false;
			scoreTime = 800;
			boostTime = 10000;
			scoreTimer = 0;
			lastObstacleIdx = -1;
			introScroll = true;
			spawnRow = -1;
			collapsing = false;
			shiftRight = true;
			sparkleTimer = 0;
			boostTimer = 0;
			boosted = false;
			comboTime = 400;
			comboTimer = 0;
			comboActive = false;
			restY = 0;
			lastHitRow = -1;
			spareFlag = false;
			preStartDelay = 4000;
			menuTime = 0;
			slideOut = false;
			slideIn = false;
			slideFinished = false;
			theme = -1;
			sliding = false;
			practice = false;
			dialogOpen = false;
			dialogState = 0;
			lastDialogState = 0;
			dialogActive = false;
			pitLanded = false;
			endReached = false;
			enteredPit = false;
			tickCounter = 0;
			endTimer = 0;
			endDelay = 1000;
			decorType = -1;
			dialogDrawn = false;
			dialogShown = false;
			sideStepAnim = false;
			levelWon = false;
			hudX = 0;
			hudY = 0;
			showX2 = false;
			bonusLevel = false;
			winnerLines = null;
			hintText = null;
			collectedLabelLines = null;
			timeLabelLines = null;
			scoreLabelLines = null;
			bestLabelLines = null;
			totalLabelLines = null;
			exitSetup = false;
			rowsScrolled = -1;
			bobFlag = true;
			// For example a 320-pixel screen with 30-pixel tiles gives 12 rows.
			visibleRows = screenHeight / GameCanvas.imageSizes[75][1] + 2;
			laneWidthTotal = 3 * GameCanvas.imageSizes[75][0] + 2 * GameCanvas.imageSizes[106][0];
			laneX = new int[3];
			// Lane 1 centres the lane area, and lanes 0 and 2 move it by one tile width either
			// way.
			laneX[1] = (GameCanvas.screenWidth - laneWidthTotal) / 2;
			laneX[0] = laneX[1] + GameCanvas.imageSizes[75][0];
			laneX[2] = laneX[1] - GameCanvas.imageSizes[75][0];
			baseX = laneX[1];
			gradientHeight = Math.max(screenHeight, GameCanvas.screenHeight);
			// Only the practice level, mode 2 level 0, leaves the practice welcome flag as it is.
			if (this.mode != 2 || currentLevel != 0) {
				GameCanvas.practiceWelcome = true;
			}
			// Multiplayer player count comes from mode bits 8, 16 and 32. currentPlayer counts the
			// player whose round it is from 1, and the score table is created only on the first
			// round.
			if ((this.mode & 4) > 0) {
				// The player-count bits are tested in order 8, 16, 32, and the first one set wins.
				if ((this.mode & 8) > 0) {
					playerCount = 2;
				} else if ((this.mode & 0x10) > 0) {
					playerCount = 3;
				} else if ((this.mode & 0x20) > 0) {
					playerCount = 4;
				}
				if (currentPlayer == 0) {
					currentPlayer = 1;
					playerScores = new int[playerCount];
				} else {
					currentPlayer++;
				}
			}
			// In multiplayer, sprites are kept across the rounds after the first (currentPlayer
			// > 1). Otherwise everything is dropped and the cached images are released before new
			// ones load.
			if ((this.mode & 4) <= 0 || currentPlayer <= 1) {
				player = null;
				fallSprite = null;
				pitSprite = null;
				pitEffect = null;
				laneMarkers = null;
				obstacles = null;
				hintArrows = null;
				burstParts = null;
				stripSprites = null;
				crashSprite = null;
				scoreSprite = null;
				baseSprites = null;
				healthIcon = null;
				shieldSprite = null;
				burstSprite = null;
				comboSprite = null;
				blocks = null;
				sparkleSprite = null;
				healthBar = null;
				fullHealthIcon = null;
				floor = null;
				hudFrame = null;
				menu = null;
				decor = null;
				menu = null;
				ResourceCache.release(GameCanvas.imageNames[50]);
				ResourceCache.release(GameCanvas.imageNames[49]);
				ResourceCache.release(GameCanvas.imageNames[48]);
				ResourceCache.release(GameCanvas.imageNames[47]);
				ResourceCache.release(GameCanvas.imageNames[46]);
				ResourceCache.release(GameCanvas.imageNames[45]);
				ResourceCache.release(GameCanvas.imageNames[44]);
				ResourceCache.release(GameCanvas.imageNames[43]);
				ResourceCache.release(GameCanvas.imageNames[53]);
				ResourceCache.release(GameCanvas.imageNames[52]);
				ResourceCache.release(GameCanvas.imageNames[51]);
				splashSprite = null;
				ResourceCache.releaseAll();
			}
			System.gc();
			Thread.yield();
			neededSprites = new boolean[GameCanvas.imageNames.length];
			currentLevel = level;
			// The tutorial flag must already be set when load is called. completeLevel sets it and
			// failLevel clears it, so a retry skips the card. Levels without a card clear it here.
			if (tutorial && this.mode == 2) {
				tutorial = true;
				switch (currentLevel) {
					case 2:
						GameCanvas.require(neededSprites, 47);
						break;
					case 6:
						GameCanvas.require(neededSprites, 44);
						break;
					case 10:
						GameCanvas.require(neededSprites, 48);
						break;
					case 13:
					case 25:
					case 37:
					case 49:
						break;
					case 14:
						GameCanvas.require(neededSprites, 52);
						break;
					case 18:
						GameCanvas.require(neededSprites, 43);
						break;
					case 22:
						GameCanvas.require(neededSprites, 53);
						break;
					case 26:
						GameCanvas.require(neededSprites, 49);
						break;
					case 30:
						GameCanvas.require(neededSprites, 51);
						break;
					case 34:
						GameCanvas.require(neededSprites, 45);
						break;
					case 38:
						GameCanvas.require(neededSprites, 46);
						break;
					default:
						tutorial = false;
						break;
				}
				if (tutorial && this.mode == 2) {
					menu = new Menu(GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.softKeys.getHeight() - 2);
					menu.setPosition(0, 0);
					GameCanvas.require(neededSprites, 50);
					GameCanvas.require(neededSprites, 106);
					GameCanvas.require(neededSprites, 101);
				}
			}
			// The recycling modes prepare the text of their start dialog here.
			if ((this.mode & 4) > 0 || this.mode == 256) {
				menu = new Menu(GameCanvas.screenWidth, GameCanvas.centerY);
				menu.setPosition(0, GameCanvas.centerY - GameCanvas.softKeys.getHeight());
				if ((this.mode & 4) > 0) {
					menu.setText(GameCanvas.strings[143], null, 1, GameCanvas.font, style, 20);
				} else if (this.mode == 256) {
					menu.setText(GameCanvas.strings[142], null, 1, GameCanvas.font, style, 20);
				}
			}
			try {
				int levelNumber = level;
				if (this.mode == 3) {
					markSprites(noSpriteIds);
				} else {
					markSprites(commonSpriteIds);
					String fileName = null;
					if (this.mode == 2) {
						// Level 0 is the practice run. Level n > 0 reads entry "level" + (n - 1)
						// and stores n - 1 as currentLevel, so currentLevel is a zero-based index
						// from here on.
						if (currentLevel == 0) {
							practice = true;
							fileName = "practice.lev";
						} else {
							practice = false;
							levelNumber--;
							currentLevel--;
							fileName = "level" + levelNumber + ".lev";
						}
					} else if ((this.mode & 4) > 0) {
						fileName = "lev" + levelNumber + ".lev";
					} else if (this.mode == 256) {
						fileName = "lev" + 0 + ".lev";
					}
					try {
						InputStream resourceAsStream = fileName.getClass().getResourceAsStream("/levels.raw");
						DataInputStream stream = new DataInputStream(resourceAsStream);
						// find the named entry, skipping the ones before it
						for (int entries = stream.readInt(); entries > 0; entries--) {
							String entryName = stream.readUTF();
							long entrySize = stream.readLong();
							if (fileName.compareTo(entryName) == 0) {
								break;
							}
							stream.skipBytes((int) entrySize);
						}
						// The header, read in order: a byte (the cell count is then fixed at 3),
						// then shorts for rows, speed, seconds, target health, obstacle count and
						// block count, then bytes for decor, a skipped byte, theme, and seven more
						// skipped bytes.
						cellsPerRow = stream.readByte();
						cellsPerRow = 3;
						rowTotal = stream.readShort();
						int storedRows = rowTotal;
						// Rows are added when more than six fit on screen. For example 12 visible
						// rows and 40 stored rows give 46, and the added rows stay empty in mode
						// 2.
						if (visibleRows > 6) {
							rowTotal += visibleRows - 6;
						}
						rowMasks = new int[rowTotal];
						speed = stream.readShort();
						baseSpeed = speed;
						// The level stores seconds, kept here in ms.
						timeLeft = stream.readShort() * 1000;
						targetHealth = stream.readShort();
						if ((this.mode & 4) > 0 || this.mode == 256) {
							health = targetHealth;
						}
						obstacles = new LevelBlock[stream.readShort()];
						obstacleScanStart = 0;
						obstacleScanEnd = obstacles.length;
						blocks = new LevelBlock[stream.readShort()];
						blockScanStart = 0;
						blockScanEnd = blocks.length;
						decorType = stream.readByte();
						stream.readByte();
						theme = stream.readByte();
						if (theme < themeSprites.length && theme >= 0) {
							markSprites(themeSprites[theme]);
						}
						stream.readByte();
						for (int i = 0; i < 6; i++) {
							stream.readByte();
						}
						cells = new short[cellsPerRow * rowTotal];
						if (this.mode == 2) {
							int cellTotal = cellsPerRow * storedRows;
							for (int i = 0; i < cellTotal; i++) {
								byte cell = stream.readByte();
								cells[i] = cell;
								// Each cell type marks the sprites it will need, so loadImages
								// loads only those.
								switch (cell) {
									case 1:
										if (theme == 0) {
											GameCanvas.require(neededSprites, 12);
											break;
										}
										if (theme == 1) {
											GameCanvas.require(neededSprites, 11);
											break;
										}
										if (theme == 2) {
											GameCanvas.require(neededSprites, 10);
											break;
										}
										if (theme == 3) {
											GameCanvas.require(neededSprites, 9);
											break;
										}
										if (theme == 4) {
											GameCanvas.require(neededSprites, 8);
										}
										break;
									case 2:
										GameCanvas.require(neededSprites, 93);
										GameCanvas.require(neededSprites, 19);
										break;
									case 3:
										GameCanvas.require(neededSprites, 83);
										GameCanvas.require(neededSprites, 21);
										break;
									case 4:
										GameCanvas.require(neededSprites, 92);
										GameCanvas.require(neededSprites, 19);
										break;
									case 5:
										GameCanvas.require(neededSprites, 84);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
										break;
									case 6:
										GameCanvas.require(neededSprites, 80);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
										break;
									case 7:
										GameCanvas.require(neededSprites, 40);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
										break;
									case 8:
									case 9:
									case 10:
										if (theme != 0 && theme != 2 && theme != 4) {
											if (theme == 1) {
												GameCanvas.require(neededSprites, 59);
												break;
											}
											if (theme == 3) {
												GameCanvas.require(neededSprites, 58);
											}
											break;
										}
										GameCanvas.require(neededSprites, 60);
										break;
									case 11:
										GameCanvas.require(neededSprites, 88);
										GameCanvas.require(neededSprites, 19);
										break;
									case 12:
									case 13:
									case 14:
										GameCanvas.require(neededSprites, 90);
										break;
									case 15:
										GameCanvas.require(neededSprites, 87);
										break;
									default:
										break;
								}
							}
						} else if ((this.mode & 4) > 0 || this.mode == 256) {
							// The per-type counts appear in the file in this order, which differs
							// from the order randomizeCells fills them.
							cntOne = stream.readByte();
							cntFive = stream.readByte();
							cntSix = stream.readByte();
							cntSeven = stream.readByte();
							cntTwelve = stream.readByte();
							cntEight = stream.readByte();
							cntEleven = stream.readByte();
							cntFour = stream.readByte();
							cntTwo = stream.readByte();
							cntFifteen = stream.readByte();
							cntThree = stream.readByte();
							randomizeCells();
							if (cntTwelve > 0) {
								GameCanvas.require(neededSprites, 90);
							}
							if (cntEleven > 0) {
								GameCanvas.require(neededSprites, 88);
							}
							if (cntFour > 0) {
								GameCanvas.require(neededSprites, 92);
								GameCanvas.require(neededSprites, 19);
							}
							if (cntTwo > 0) {
								GameCanvas.require(neededSprites, 93);
								GameCanvas.require(neededSprites, 19);
							}
							if (cntFifteen > 0) {
								GameCanvas.require(neededSprites, 87);
							}
							if (cntThree > 0) {
								GameCanvas.require(neededSprites, 83);
								GameCanvas.require(neededSprites, 21);
							}
							switch (theme) {
								case 0:
									if (cntOne > 0) {
										GameCanvas.require(neededSprites, 12);
									}
									if (cntFive > 0) {
										GameCanvas.require(neededSprites, 84);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntSix > 0) {
										GameCanvas.require(neededSprites, 80);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntSeven > 0) {
										GameCanvas.require(neededSprites, 40);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntEight > 0) {
										GameCanvas.require(neededSprites, 60);
									}
									break;
								case 1:
									if (cntOne > 0) {
										GameCanvas.require(neededSprites, 11);
									}
									if (cntFive > 0) {
										GameCanvas.require(neededSprites, 84);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntSix > 0) {
										GameCanvas.require(neededSprites, 80);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntSeven > 0) {
										GameCanvas.require(neededSprites, 40);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntEight > 0) {
										GameCanvas.require(neededSprites, 59);
									}
									break;
								case 2:
									if (cntOne > 0) {
										GameCanvas.require(neededSprites, 10);
									}
									if (cntFive > 0) {
										GameCanvas.require(neededSprites, 84);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntSix > 0) {
										GameCanvas.require(neededSprites, 80);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntSeven > 0) {
										GameCanvas.require(neededSprites, 40);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntEight > 0) {
										GameCanvas.require(neededSprites, 60);
									}
									break;
								case 3:
									if (cntOne > 0) {
										GameCanvas.require(neededSprites, 9);
									}
									if (cntFive > 0) {
										GameCanvas.require(neededSprites, 84);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntSix > 0) {
										GameCanvas.require(neededSprites, 80);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntSeven > 0) {
										GameCanvas.require(neededSprites, 40);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntEight > 0) {
										GameCanvas.require(neededSprites, 58);
									}
									break;
								case 4:
									if (cntOne > 0) {
										GameCanvas.require(neededSprites, 8);
									}
									if (cntFive > 0) {
										GameCanvas.require(neededSprites, 84);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntSix > 0) {
										GameCanvas.require(neededSprites, 80);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntSeven > 0) {
										GameCanvas.require(neededSprites, 40);
										GameCanvas.require(neededSprites, 7);
										GameCanvas.require(neededSprites, 42);
										GameCanvas.require(neededSprites, 82);
										GameCanvas.require(neededSprites, 79);
									}
									if (cntEight > 0) {
										GameCanvas.require(neededSprites, 60);
									}
									break;
								default:
									break;
							}
						}
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Only the marked images are loaded, which is why createSprites creates the optional
			// effect sprites only when their items are present.
			GameCanvas.loadImages(7, neededSprites);
			columnX = new int[3];
			for (int i = 0; i < columnX.length; i++) {
				columnX[i] = laneX[1] + GameCanvas.imageSizes[106][0] + i * GameCanvas.imageSizes[75][0];
			}
			// Order matters: createSprites needs theme, decorType and random, and buildBlocks
			// needs the floor, rowHeight and columnX it produces.
			createSprites();
			buildBlocks();
			motion = new PlayerMotion();
			lane = 1;
			previousLane = 1;
			moveTicks = 0;
			recomputeTotals();
			if (this.mode == 3) {
				return;
			}
			firstVisibleBlock = 0;
			lastVisibleBlock = blocks.length - 1;
			// Ranges start at the first item and end at the first item beyond the first screen.
			for (int i = 0; i < blocks.length; i++) {
				if (visibleRows < blocks[i].getRow()) {
					lastVisibleBlock = i;
					break;
				}
			}
			firstVisibleObstacle = 0;
			// If no obstacle lies beyond the first screen, the range ends at the last obstacle.
			lastVisibleObstacle = obstacles.length - 1;
			for (int i = 0; i < obstacles.length; i++) {
				if (visibleRows < obstacles[i].getRow()) {
					lastVisibleObstacle = i;
					break;
				}
			}
			style = new MenuStyle(5, GameCanvas.languageFontCode(), -1);
			startLines = Menu.wrapText(GameCanvas.strings[122], GameCanvas.screenWidth, style);
			int floorBottom = floor.getY() + floor.getHeight();
			layoutStrip(laneX[1], floorBottom);
			// Single-level modes put the base below the last row. The recycling modes start it
			// above the screen, since it appears only on a collapse.
			if ((this.mode & 4) <= 0 && this.mode != 256) {
				positionBase(laneX[1], floor.getY() + floor.getHeight() + rowTotal * rowHeight);
			} else {
				positionBase(laneX[1], -148);
			}
			updateHudPosition();
			pitSprite.setPosition(player.getX() - (pitSprite.getWidth() - player.getWidth()) / 2, groundLine + 29);
			pitEffect.setPosition(pitSprite.getX(), pitSprite.getY() + player.getHeight());
			if (this.mode != 3) {
				int edgeWidth = GameCanvas.imageSizes[106][0];
				// Each marker is centred under its lane column, at the bottom of the screen.
				int markerX = laneX[1] + edgeWidth + GameCanvas.imageSizes[75][0] / 2 - laneMarkers[0].getWidth() / 2;
				laneMarkers[0].setPosition(markerX, screenHeight - laneMarkers[0].getHeight());
				markerX = laneX[1] + edgeWidth + GameCanvas.imageSizes[75][0] + GameCanvas.imageSizes[75][0] / 2
						- laneMarkers[1].getWidth() / 2;
				laneMarkers[1].setPosition(markerX, screenHeight - laneMarkers[1].getHeight());
				markerX = laneX[1] + edgeWidth + 2 * GameCanvas.imageSizes[75][0] + GameCanvas.imageSizes[75][0] / 2
						- laneMarkers[2].getWidth() / 2;
				laneMarkers[2].setPosition(markerX, screenHeight - laneMarkers[2].getHeight());
				motion.start(laneX[1], laneX[1]);
				markerPeriod = 150000 / (int) speed;
				updateHealthBar();
				if (practice) {
					menu = new Menu(GameCanvas.screenWidth, GameCanvas.centerY - GameCanvas.softKeys.getHeight() - 2);
					hintArrows = new Sprite[4];
					for (int i = 0; i < hintArrows.length; i++) {
						hintArrows[i] = GameCanvas.createSprite(28);
						hintArrows[i].setVisible(false);
					}
				}
				if (tutorial && this.mode == 2) {
					// The card texts are indexed by the same level numbers that marked the card
					// icons above. Levels with an icon get four rows: title, icon bar, text and a
					// spacer. The rest get three rows, with the text inserted into a template.
					int titleId = 0;
					int textId = 0;
					int iconId = 0;
					bonusLevel = false;
					switch (currentLevel + 1) {
						case 2:
							titleId = 132;
							textId = 112;
							iconId = 47;
							bonusLevel = true;
							break;
						case 6:
							titleId = 133;
							textId = 113;
							iconId = 44;
							bonusLevel = true;
							break;
						case 10:
							titleId = 134;
							textId = 114;
							iconId = 48;
							bonusLevel = true;
							break;
						case 13:
							titleId = 39;
							textId = 148;
							iconId = 0;
							break;
						case 14:
							titleId = 135;
							textId = 115;
							iconId = 52;
							bonusLevel = true;
							break;
						case 18:
							titleId = 136;
							textId = 116;
							iconId = 43;
							bonusLevel = true;
							break;
						case 22:
							titleId = 137;
							textId = 117;
							iconId = 53;
							bonusLevel = true;
							break;
						case 25:
							titleId = 39;
							textId = 149;
							iconId = 0;
							break;
						case 26:
							titleId = 138;
							textId = 118;
							iconId = 49;
							bonusLevel = true;
							break;
						case 30:
							titleId = 139;
							textId = 119;
							iconId = 51;
							bonusLevel = true;
							break;
						case 34:
							titleId = 140;
							textId = 120;
							iconId = 45;
							bonusLevel = true;
							break;
						case 37:
							titleId = 39;
							textId = 150;
							iconId = 0;
							break;
						case 38:
							titleId = 141;
							textId = 121;
							iconId = 46;
							bonusLevel = true;
							break;
						case 49:
							titleId = 39;
							textId = 151;
							iconId = 0;
							break;
						default:
							break;
					}
					MenuRow[] rows;
					if (iconId != 0) {
						rows = new MenuRow[4];
						MenuElement[] titleItems = {new MenuItem(GameCanvas.strings[titleId], 1, GameCanvas.font, style, 100)};
						rows[0] = new MenuRow(menu.getContentWidth(), titleItems);
						titleItems[0].setAlignment(1);
						BarItem icons = new BarItem(new int[]{106, 50, iconId, 50, 101}, 100);
						MenuElement[] iconItems = {icons};
						rows[1] = new MenuRow(menu.getContentWidth(), iconItems);
						iconItems[0].setAlignment(1);
						MenuElement[] textItems = {new MenuItem(GameCanvas.strings[textId], 1, GameCanvas.font,
								GameCanvas.menuStyle, 100)};
						rows[2] = new MenuRow(menu.getContentWidth(), textItems);
						textItems[0].setAlignment(4);
						MenuElement[] spacerItems = {new MenuItem("", 2, GameCanvas.font, style, 100)};
						rows[3] = new MenuRow(menu.getContentWidth(), spacerItems);
						spacerItems[0].setAlignment(1);
					} else {
						rows = new MenuRow[3];
						MenuElement[] titleItems = {new MenuItem(GameCanvas.strings[titleId], 2, GameCanvas.font, style, 100)};
						rows[0] = new MenuRow(menu.getContentWidth(), titleItems);
						titleItems[0].setAlignment(1);
						String text = GameCanvas.replaceText(GameCanvas.strings[157], "XXX", GameCanvas.strings[textId]);
						MenuElement[] textItems = {new MenuItem(text, 1, GameCanvas.font, GameCanvas.menuStyle, 100)};
						rows[1] = new MenuRow(menu.getContentWidth(), textItems);
						textItems[0].setAlignment(4);
						MenuElement[] spacerItems = {new MenuItem("", 2, GameCanvas.font, style, 100)};
						rows[2] = new MenuRow(menu.getContentWidth(), spacerItems);
						spacerItems[0].setAlignment(1);
					}
					menu.setRows(rows, 3);
					return;
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final boolean isLevelWon() {
		return levelWon;
	}

	public final int getMode() {
		return mode;
	}

	public final int getTotalScore() {
		return totalScore;
	}

	public final boolean isExitRequested() {
		return exitRequested;
	}

	/**
	 * False while any overlay or end state holds input, such as time up, a pending or shown
	 * result, the tutorial, or a dialog.
	 */
	public final boolean isPlaying() {
		if (!timeUp && !pendingResult && !tutorial && !dialogOpen && !showingResult && !dialogDrawn) {
			return true;
		}
		return false;
	}

	/**
	 * 61 opens all 60 levels under the rule that a pit landing on index unlockedLevels - 2 opens
	 * the next one.
	 */
	public final void unlockAll(int level) {
		unlockedLevels = 61;
		saveData(1, false);
		nextLevel = 60;
	}

	/**
	 * Same windowed scan as for obstacles in update. It runs only when a lane move ends, and stops
	 * at the first block that scores.
	 */
	private void checkBlockCollisions() {
		if (!bouncing && !collapsing && !endReached) {
			boolean visible = player.isVisible();
			player.setVisible(true);
			int first = 0;
			for (int i = blockScanStart; i < blockScanEnd; i++) {
				if (blocks[i % blocks.length].getRow() >= currentRow - 3) {
					first = i;
					break;
				}
				first = i;
			}
			int last = blocks.length;
			for (int i = first + 1; i < blockScanEnd; i++) {
				if (blocks[i % blocks.length].getRow() > currentRow) {
					last = i;
					break;
				}
			}
			int from = first % blocks.length;
			int to = last % blocks.length;
			// each loop stops at the first block that was hit
			if (from < to) {
				for (int i = from; i < to && collideBlock(i); i++) {
				}
			} else {
				for (int i = from; i < blocks.length && collideBlock(i); i++) {
				}
				for (int i = 0; i < to && collideBlock(i); i++) {
				}
			}
			player.setVisible(visible);
			return;
		}
	}

	/**
	 * Returns true to keep scanning and false to stop. A block counts only in the player's lane,
	 * outside the last hit row, not yet flagged and overlapping. A match in an earlier row than
	 * the last hit is skipped, and one beyond the player's row stops the scan with no effect.
	 */
	private boolean collideBlock(int index) {
		if (blocks[index] == null) {
			return true;
		}
		if (lane == blocks[index].getLane() && blocks[index].getRow() != lastHitRow && !blocks[index].isHit()
				&& blocks[index].collidesWith(player, false)) {
			if (lastHitRow != -1 && blocks[index].getRow() < lastHitRow) {
				return true;
			}
			if (blocks[index].getRow() > currentRow) {
				return false;
			}
			switch (blocks[index].getType()) {
				case 1:
					blocks[index].setHit(true);
					// Double time doubles both gains, and the recycling modes gain score only,
					// never health.
					if (doubleActive) {
						if ((mode & 4) == 0 && mode != 256) {
							health += 20;
						}
						score += 200;
					} else {
						if ((mode & 4) == 0 && mode != 256) {
							health += 10;
						}
						score += 100;
					}
					collectedCount++;
					markerTimer = markerPeriod;
					// The combo continues only if no type 1 block was passed over between the last
					// hit item and this one. For example with the last hit at index 4, this one at
					// 7, and blocks 5 and 6 of other types, comboLength grows by one; otherwise it
					// restarts at 1.
					comboFlag = true;
					for (int i = index - 1; i > lastBlockIdx; i--) {
						if (blocks[i].getType() == 1) {
							comboFlag = false;
							break;
						}
					}
					if (comboFlag) {
						comboLength++;
						comboFlag = false;
					} else {
						comboFlag = true;
						comboLength = 1;
					}
					scoreSprite.setPosition(player.getX(), player.getY() + 20);
					scoreSprite.setVisible(true);
					comboSprite.setPosition(player.getX() + 25, player.getY() + 15);
					comboSprite.setVisible(true);
					comboActive = true;
					scoreTimer = 0;
					// For example speed 100 becomes 103, and the marker period drops from 1500 to
					// 1456 ms.
					if (!boosted) {
						speed += 3L;
					} else {
						speed += 6L;
					}
					markerPeriod = 150000 / (int) speed;
					// The first block collected in practice opens dialog 6.
					if (practice && collectedCount == 1) {
						dialogState = 6;
					}
					playCollect();
					break;
				case 2:
					if (doubleActive) {
						score += 400;
					} else {
						score += 200;
					}
					doubleActive = true;
					type2Count++;
					blocks[index].setVisible(false);
					sparkleSprite.setPosition(player.getX() + 7, player.getY() + 17);
					sparkleSprite.setVisible(true);
					sparkleSprite.setFrame(0);
					sparkleTimer = 0;
					playCollect();
					break;
				case 3:
					if (doubleActive) {
						score += 100;
					} else {
						score += 50;
					}
					shieldSprite.setVisible(true);
					shieldSprite.setPosition(player.getX() + 1, player.getY() + 3);
					shieldActive = true;
					shieldTimer = 0;
					type3Count++;
					blocks[index].setVisible(false);
					playCollect();
					break;
				case 4:
					if (doubleActive) {
						score += 100;
						if ((mode & 4) == 0 && mode != 256) {
							health += 100;
						}
					} else {
						score += 50;
						if ((mode & 4) == 0 && mode != 256) {
							health += 50;
						}
					}
					type4Count++;
					blocks[index].setVisible(false);
					sparkleSprite.setPosition(player.getX() + 7, player.getY() + 17);
					sparkleSprite.setVisible(true);
					sparkleSprite.setFrame(0);
					sparkleTimer = 0;
					playCollect();
					break;
				case 6:
					// With the shield on, these blocks do nothing at all: no damage, no speed
					// reset, no animation.
					if (!shieldActive) {
						health -= 6;
						GameCanvas.vibrate(1500);
						hitPhase = true;
						crashSprite.setVisible(true);
						crashSprite.setPosition(blocks[index].getX() - 1, blocks[index].getY() - 2);
						type6Hits++;
						speed = baseSpeed;
						playHit();
					}
					break;
				case 7:
					if (!shieldActive) {
						health -= 6;
						GameCanvas.vibrate(1500);
						hitPhase = true;
						crashSprite.setVisible(true);
						crashSprite.setPosition(blocks[index].getX() - 1, blocks[index].getY() - 2);
						type7Hits++;
						speed = baseSpeed;
						playHit();
					}
					break;
				case 15:
					score += 200;
					type15Count++;
					boostTimer = 0;
					boosted = true;
					blocks[index].setVisible(false);
					playCollect();
					break;
				default:
					break;
			}
			// Every hit, including the shielded ones, records the index and row and redraws the
			// bar. Health is clamped to maxHealth above, and reaching zero triggers collapse.
			lastBlockIdx = index;
			if (health > maxHealth) {
				health = maxHealth;
			}
			if (health <= 0) {
				health = 0;
				collapse();
			}
			updateHealthBar();
			lastWasObstacle = false;
			lastHitRow = blocks[index].getRow();
			return false;
		}
		return true;
	}

	/**
	 * Unlike collideBlock there is no lane test, so overlap alone decides, and an obstacle ahead
	 * of the player's row can still hit. The return value has the same meaning: true keeps
	 * scanning.
	 */
	private boolean collideObstacle(int index) {
		if (!obstacles[index].isHit() && obstacles[index].getRow() != lastHitRow && obstacles[index].collidesWith(player, false)) {
			if (lastHitRow != -1 && obstacles[index].getRow() < lastHitRow) {
				return true;
			}
			switch (obstacles[index].getType()) {
				case 5:
					if (!shieldActive) {
						health -= 8;
						GameCanvas.vibrate(1500);
						hitPhase = true;
						crashSprite.setVisible(true);
						crashSprite.setPosition(obstacles[index].getX() - 1, obstacles[index].getY() - 2);
						type5Hits++;
						speed = baseSpeed;
						playHit();
					}
					break;
				case 8:
				case 9:
				case 10:
					// Types 8 to 10 start a bounce that cannot hurt. The type picks which way the
					// player is pushed, through the pendingMove value set in the bounce step of
					// update.
					bouncing = true;
					bounceIdx = index;
					obstacles[index].setHit(true);
					fallCount++;
					speed = baseSpeed;
					GameCanvas.vibrate(300);
					// Type 8 always plays the mirrored fall and type 10 the normal one. Type 9
					// plays the normal fall only from lane 0.
					if (obstacles[index].getType() != 8) {
						if (obstacles[index].getType() == 10) {
							playFall();
							break;
						}
						if (lane == 0) {
							playFall();
							break;
						}
						playFallMirrored();
						break;
					}
					playFallMirrored();
					break;
				case 11:
					if (doubleActive) {
						score += 5000;
					} else {
						score += 2500;
					}
					type11Count++;
					obstacles[index].setVisible(false);
					sparkleSprite.setPosition(player.getX() + 7, player.getY() + 17);
					sparkleSprite.setVisible(true);
					sparkleSprite.setFrame(0);
					sparkleTimer = 0;
					playCollect();
					break;
				case 12:
				case 13:
				case 14:
					if (!shieldActive) {
						// Types 12 to 14 bounce like 8 to 10 but cost 10 health unless the shield
						// is on.
						health -= 10;
					}
					GameCanvas.vibrate(300);
					bouncing = true;
					bounceIdx = index;
					obstacles[index].setHit(true);
					fallCount++;
					speed = baseSpeed;
					if (obstacles[index].getType() != 12) {
						if (obstacles[index].getType() == 14) {
							playFall();
							break;
						}
						if (lane == 0) {
							playFall();
							break;
						}
					}
					playFallMirrored();
					break;
				default:
					break;
			}
			lastObstacleIdx = index;
			if (health <= 0) {
				health = 0;
				collapse();
			}
			if (health > maxHealth) {
				health = maxHealth;
			}
			updateHealthBar();
			lastWasObstacle = true;
			lastHitRow = obstacles[index].getRow();
			return false;
		}
		return true;
	}

	/**
	 * For example 125000 ms gives "2:05".
	 */
	private static String formatTime(long millis) {
		int minutes = (int) (millis / 60000L);
		int seconds = (int) (millis / 1000L) % 60;
		return minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
	}

	/**
	 * The strip moves opposite to dx. Zero is skipped because it moves nothing.
	 */
	private void shiftStripX(int dx) {
		if (dx == 0) {
			return;
		}
		for (int i = 0; i < stripSprites.length; i++) {
			stripSprites[i].setPosition(stripSprites[i].getX() - dx, stripSprites[i].getY());
		}
	}

	private void shiftStripY(int dy) {
		if (dy == 0) {
			return;
		}
		for (int i = 0; i < stripSprites.length; i++) {
			stripSprites[i].setPosition(stripSprites[i].getX(), stripSprites[i].getY() - dy);
		}
	}

	/**
	 * Tiles are placed side by side from x, with rows stacked rowHeight apart from y.
	 */
	private void layoutStrip(int x, int y) {
		for (int i = 0; i < stripSprites.length; i += 5) {
			int offset = 0;
			for (int j = 0; j < 5; j++) {
				stripSprites[i + j].setPosition(x + offset, y + i / 5 * rowHeight);
				offset += stripSprites[i + j].getWidth();
			}
		}
	}

	/**
	 * Walks the cells in order, creating blocks and obstacles in the same order as their counts. A
	 * separate lane counter assigns the n-th created item of each kind the lane of the n-th cell
	 * of that kind. Item y is the floor bottom plus its row times rowHeight.
	 */
	private void buildBlocks() {
		if (mode == 3) {
			return;
		}
		int blockIndex = 0;
		blockCount = 0;
		int blockLaneIndex = 0;
		int obstacleLaneIndex = 0;
		int obstacleIndex = 0;
		int floorBottom = floor.getY() + floor.getHeight();
		for (int cell = 0; cell < cells.length; cell++) {
			int isObstacle = 1;
			if (cells[cell] != 0) {
				switch (cells[cell]) {
					case 1: {
						isObstacle = 0;
						blockCount++;
						if (theme == 0) {
							blocks[blockIndex] = new LevelBlock(GameCanvas.createSprite(12), 1);
						} else if (theme == 1) {
							blocks[blockIndex] = new LevelBlock(GameCanvas.createSprite(11), 1);
						} else if (theme == 2) {
							blocks[blockIndex] = new LevelBlock(GameCanvas.createSprite(10), 1);
						} else if (theme == 3) {
							blocks[blockIndex] = new LevelBlock(GameCanvas.createSprite(9), 1);
						} else if (theme == 4) {
							blocks[blockIndex] = new LevelBlock(GameCanvas.createSprite(8), 1);
						}
						// Only type 1 blocks set lane marker bits.
						int column = cell % cellsPerRow;
						if (column == 0) {
							rowMasks[cell / cellsPerRow] = rowMasks[cell / cellsPerRow] | 1;
						} else if (column == 1) {
							rowMasks[cell / cellsPerRow] = rowMasks[cell / cellsPerRow] | 2;
						} else {
							rowMasks[cell / cellsPerRow] = rowMasks[cell / cellsPerRow] | 4;
						}
						int laneIndex = cell % cellsPerRow;
						blocks[blockIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						blocks[blockIndex].setRow(cell / 3);
						blockIndex++;
						break;
					}
					case 2: {
						isObstacle = 0;
						blocks[blockIndex] = new LevelBlock(GameCanvas.createSprite(93), 2);
						int laneIndex = cell % cellsPerRow;
						blocks[blockIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						blocks[blockIndex].setRow(cell / 3);
						blockIndex++;
						break;
					}
					case 3: {
						isObstacle = 0;
						blocks[blockIndex] = new LevelBlock(GameCanvas.createSprite(83), 3);
						int laneIndex = cell % cellsPerRow;
						blocks[blockIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						blocks[blockIndex].setRow(cell / 3);
						blockIndex++;
						break;
					}
					case 4: {
						isObstacle = 0;
						blocks[blockIndex] = new LevelBlock(GameCanvas.createSprite(92), 4);
						int laneIndex = cell % cellsPerRow;
						blocks[blockIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						blocks[blockIndex].setRow(cell / 3);
						blockIndex++;
						break;
					}
					case 5: {
						isObstacle = 1;
						obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(84), 5);
						int laneIndex = cell % cellsPerRow;
						obstacles[obstacleIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						obstacles[obstacleIndex].setRow(cell / 3);
						obstacleIndex++;
						break;
					}
					case 6: {
						isObstacle = 0;
						blocks[blockIndex] = new LevelBlock(GameCanvas.createSprite(80), 6);
						int laneIndex = cell % cellsPerRow;
						blocks[blockIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						blocks[blockIndex].setRow(cell / 3);
						blockIndex++;
						break;
					}
					case 7: {
						isObstacle = 0;
						blocks[blockIndex] = new LevelBlock(GameCanvas.createSprite(40), 7);
						int laneIndex = cell % cellsPerRow;
						blocks[blockIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						blocks[blockIndex].setRow(cell / 3);
						blockIndex++;
						break;
					}
					case 8: {
						isObstacle = 1;
						if (theme != 0 && theme != 2 && theme != 4) {
							if (theme == 1) {
								obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(59), 8);
							} else if (theme == 3) {
								obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(58), 8);
							}
						} else {
							obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(60), 8);
						}
						int laneIndex = cell % cellsPerRow;
						obstacles[obstacleIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						obstacles[obstacleIndex].setRow(cell / 3);
						obstacleIndex++;
						break;
					}
					case 9: {
						isObstacle = 1;
						if (theme != 0 && theme != 2 && theme != 4) {
							if (theme == 1) {
								obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(59), 9);
							} else if (theme == 3) {
								obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(58), 9);
							}
						} else {
							obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(60), 9);
						}
						int laneIndex = cell % cellsPerRow;
						obstacles[obstacleIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						obstacles[obstacleIndex].setRow(cell / 3);
						obstacleIndex++;
						break;
					}
					case 10: {
						isObstacle = 1;
						if (theme != 0 && theme != 2 && theme != 4) {
							if (theme == 1) {
								obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(59), 10);
							} else if (theme == 3) {
								obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(58), 10);
							}
						} else {
							obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(60), 10);
						}
						int laneIndex = cell % cellsPerRow;
						obstacles[obstacleIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						obstacles[obstacleIndex].setRow(cell / 3);
						obstacleIndex++;
						break;
					}
					case 11: {
						isObstacle = 1;
						obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(88), 11);
						int laneIndex = cell % cellsPerRow;
						obstacles[obstacleIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						obstacles[obstacleIndex].setRow(cell / 3);
						obstacleIndex++;
						break;
					}
					case 12: {
						isObstacle = 1;
						obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(90), 12);
						int laneIndex = cell % cellsPerRow;
						obstacles[obstacleIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						obstacles[obstacleIndex].setRow(cell / 3);
						obstacleIndex++;
						break;
					}
					case 13: {
						isObstacle = 1;
						obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(90), 13);
						int laneIndex = cell % cellsPerRow;
						obstacles[obstacleIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						obstacles[obstacleIndex].setRow(cell / 3);
						obstacleIndex++;
						break;
					}
					case 14: {
						isObstacle = 1;
						obstacles[obstacleIndex] = new LevelBlock(GameCanvas.createSprite(90), 14);
						int laneIndex = cell % cellsPerRow;
						obstacles[obstacleIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						obstacles[obstacleIndex].setRow(cell / 3);
						obstacleIndex++;
						break;
					}
					case 15: {
						isObstacle = 0;
						blocks[blockIndex] = new LevelBlock(GameCanvas.createSprite(87), 15);
						int laneIndex = cell % cellsPerRow;
						blocks[blockIndex].setOrigin(columnX[laneIndex], floorBottom + cell / cellsPerRow * rowHeight);
						blocks[blockIndex].setRow(cell / 3);
						blockIndex++;
						break;
					}
					default:
						break;
				}
				// maxHealth is set whenever an item is met, so a level with no items keeps it at
				// 0.
				maxHealth = targetHealth + 11;
				int column = cell % cellsPerRow;
				if (isObstacle != 0) {
					obstacles[obstacleLaneIndex].setLane(column);
					obstacleLaneIndex++;
				} else {
					blocks[blockLaneIndex].setLane(column);
					blockLaneIndex++;
				}
			}
		}
	}

	/**
	 * Counts the non-empty cells of a row, 0 to 3.
	 */
	private int countFilledCells(int row) {
		int count = 0;
		if (cells[row * 3] >= 1) {
			count++;
		}
		if (cells[row * 3 + 1] >= 1) {
			count++;
		}
		if (cells[row * 3 + 2] >= 1) {
			count++;
		}
		return count;
	}

	/**
	 * Places each count by picking random cells and retrying when a rule fails. Type 1 allows at
	 * most one per row, and the other types need an empty cell in a row with fewer than two items.
	 * Types 5, 6 and 7 each allow one per row, and 8 to 10 and 12 to 14 each allow one per group
	 * per row. The retries continue until every count is placed, so the counts must fit the cells
	 * under these rules.
	 */
	private void randomizeCells() {
		for (int i = 0; i < cntOne; i++) {
			int cell = random.nextInt(cells.length);
			int row = cell / 3;
			if (cells[cell] == 0) {
				if (cells[row * 3] != 1 && cells[row * 3 + 1] != 1 && cells[row * 3 + 2] != 1) {
					cells[cell] = 1;
				} else {
					i--;
				}
			} else {
				i--;
			}
		}
		for (int i = 0; i < cntFive; i++) {
			int cell = random.nextInt(cells.length);
			int row = cell / 3;
			if (cells[cell] == 0 && countFilledCells(cell / 3) < 2) {
				if (cells[row * 3] != 5 && cells[row * 3 + 1] != 5 && cells[row * 3 + 2] != 5) {
					cells[cell] = 5;
				} else {
					i--;
				}
			} else {
				i--;
			}
		}
		for (int i = 0; i < cntSix; i++) {
			int cell = random.nextInt(cells.length);
			int row = cell / 3;
			if (cells[cell] == 0 && countFilledCells(cell / 3) < 2) {
				if (cells[row * 3] != 6 && cells[row * 3 + 1] != 6 && cells[row * 3 + 2] != 6) {
					cells[cell] = 6;
				} else {
					i--;
				}
			} else {
				i--;
			}
		}
		for (int i = 0; i < cntSeven; i++) {
			int cell = random.nextInt(cells.length);
			int row = cell / 3;
			if (cells[cell] == 0 && countFilledCells(cell / 3) < 2) {
				if (cells[row * 3] != 7 && cells[row * 3 + 1] != 7 && cells[row * 3 + 2] != 7) {
					cells[cell] = 7;
				} else {
					i--;
				}
			} else {
				i--;
			}
		}
		for (int i = 0; i < cntTwelve; i++) {
			int cell = random.nextInt(cells.length);
			int row = cell / 3;
			if (cells[cell] == 0 && countFilledCells(cell / 3) < 2) {
				if (cells[row * 3] >= 12 && cells[row * 3] <= 14 || cells[row * 3 + 1] >= 12 && cells[row * 3 + 1] <= 14
						|| cells[row * 3 + 2] >= 12 && cells[row * 3 + 2] <= 14) {
					i--;
				} else if (cell % 3 == 0) {
					if (random.nextInt(2) == 0) {
						cells[cell] = 13;
					} else {
						cells[cell] = 14;
					}
				} else if (cell % 3 == 1) {
					if (random.nextInt(2) == 0) {
						cells[cell] = 12;
					} else {
						cells[cell] = 14;
					}
				} else if (random.nextInt(2) == 0) {
					cells[cell] = 12;
				} else {
					cells[cell] = 13;
				}
			} else {
				i--;
			}
		}
		for (int i = 0; i < cntEight; i++) {
			int cell = random.nextInt(cells.length);
			int row = cell / 3;
			if (cells[cell] == 0 && countFilledCells(cell / 3) < 2) {
				if (cells[row * 3] >= 8 && cells[row * 3] <= 10 || cells[row * 3 + 1] >= 8 && cells[row * 3 + 1] <= 10
						|| cells[row * 3 + 2] >= 8 && cells[row * 3 + 2] <= 10) {
					i--;
				} else if (cell % 3 == 0) {
					if (random.nextInt(2) == 0) {
						cells[cell] = 9;
					} else {
						cells[cell] = 10;
					}
				} else if (cell % 3 == 1) {
					if (random.nextInt(2) == 0) {
						cells[cell] = 8;
					} else {
						cells[cell] = 10;
					}
				} else if (random.nextInt(2) == 0) {
					cells[cell] = 8;
				} else {
					cells[cell] = 9;
				}
			} else {
				i--;
			}
		}
		for (int i = 0; i < cntEleven; i++) {
			int cell = random.nextInt(cells.length);
			if (cells[cell] == 0 && countFilledCells(cell / 3) < 2) {
				cells[cell] = 11;
			} else {
				i--;
			}
		}
		for (int i = 0; i < cntFour; i++) {
			int cell = random.nextInt(cells.length);
			if (cells[cell] == 0 && countFilledCells(cell / 3) < 2) {
				cells[cell] = 4;
			} else {
				i--;
			}
		}
		for (int i = 0; i < cntTwo; i++) {
			int cell = random.nextInt(cells.length);
			if (cells[cell] == 0 && countFilledCells(cell / 3) < 2) {
				cells[cell] = 2;
			} else {
				i--;
			}
		}
		for (int i = 0; i < cntFifteen; i++) {
			int cell = random.nextInt(cells.length);
			if (cells[cell] == 0 && countFilledCells(cell / 3) < 2) {
				cells[cell] = 15;
			} else {
				i--;
			}
		}
		for (int i = 0; i < cntThree; i++) {
			int cell = random.nextInt(cells.length);
			if (cells[cell] == 0 && countFilledCells(cell / 3) < 2) {
				cells[cell] = 3;
			} else {
				i--;
			}
		}
	}

	/**
	 * Only the recycling modes collapse. The base moves below the lowest tile row, items at or
	 * below the ground line are hidden, and update lets the player fall onto the base.
	 */
	private void collapse() {
		if ((mode & 4) > 0 || mode == 256) {
			collapsing = true;
			int lowestY = stripSprites[0].getY();
			for (int i = 1; i < stripSprites.length; i += 5) {
				if (lowestY < stripSprites[i].getY()) {
					lowestY = stripSprites[i].getY();
				}
			}
			positionBase(laneX[lane], lowestY + stripSprites[0].getHeight());
			updateHudPosition();
			for (int i = 0; i < blocks.length; i++) {
				if (blocks != null && blocks[i].getY() + 3 >= groundLine) {
					blocks[i].setVisible(false);
				}
			}
			for (int i = 0; i < obstacles.length; i++) {
				if (obstacles[i].getY() + 3 >= groundLine) {
					obstacles[i].setVisible(false);
				}
			}
		}
	}

	/**
	 * Moves every item whose row is spawnRow - 1 down by rowTotal rows, into a rotated lane, and
	 * returns that row number, or -1 if none matched. It also narrows the collision scan window to
	 * the five entries after the recycled item; the scan takes their indexes modulo the array length.
	 */
	private int recycleRow(LevelBlock[] row, boolean obstacleRow) {
		if (!collapsing && !levelEnded) {
			int recycledRow = -1;
			for (int i = 0; i < row.length; i++) {
				if (row[i].getRow() == spawnRow - 1) {
					recycledRow = row[i].getRow();
					if (obstacleRow) {
						obstacleScanStart = (i + 1) % obstacles.length;
						obstacleScanEnd = obstacleScanStart + 5;
					} else {
						blockScanStart = (i + 1) % blocks.length;
						blockScanEnd = blockScanStart + 5;
					}
					// The lane rotation changes bounce subtypes to keep the rule from
					// randomizeCells: for example a type 10 moved into lane 2 becomes 8, and a
					// type 8 moved into lane 0 becomes 9 or 10.
					if (shiftRight) {
						if (row[i].getLane() == 0) {
							row[i].setPosition(row[i].getX() + 2 * stripSprites[1].getWidth(), row[i].getY() + rowTotal * rowHeight);
							if (row[i].getType() == 10) {
								row[i].setType(8);
							}
							if (row[i].getType() == 14) {
								row[i].setType(12);
							}
							row[i].setLane(2);
							cells[spawnRow % rowTotal * 3 + 2] = (short) row[i].getType();
						} else if (row[i].getLane() == 1) {
							row[i].setPosition(row[i].getX() - stripSprites[1].getWidth(), row[i].getY() + rowTotal * rowHeight);
							if (row[i].getType() == 8) {
								row[i].setType(9);
							}
							if (row[i].getType() == 12) {
								row[i].setType(13);
							}
							row[i].setLane(0);
							cells[spawnRow % rowTotal * 3] = (short) row[i].getType();
						} else {
							row[i].setPosition(row[i].getX() - stripSprites[1].getWidth(), row[i].getY() + rowTotal * rowHeight);
							if (row[i].getType() == 9) {
								row[i].setType(10);
							}
							if (row[i].getType() == 13) {
								row[i].setType(14);
							}
							row[i].setLane(1);
							cells[spawnRow % rowTotal * 3 + 1] = (short) row[i].getType();
						}
					} else if (row[i].getLane() == 0) {
						row[i].setPosition(row[i].getX() + stripSprites[1].getWidth(), row[i].getY() + rowTotal * rowHeight);
						if (row[i].getType() == 9) {
							row[i].setType(8);
						}
						if (row[i].getType() == 13) {
							row[i].setType(12);
						}
						row[i].setLane(1);
						cells[spawnRow % rowTotal * 3 + 1] = (short) row[i].getType();
					} else if (row[i].getLane() == 1) {
						row[i].setPosition(row[i].getX() + stripSprites[1].getWidth(), row[i].getY() + rowTotal * rowHeight);
						if (row[i].getType() == 10) {
							row[i].setType(9);
						}
						if (row[i].getType() == 14) {
							row[i].setType(13);
						}
						row[i].setLane(2);
						cells[spawnRow % rowTotal * 3 + 2] = (short) row[i].getType();
					} else {
						row[i].setPosition(row[i].getX() - 2 * stripSprites[1].getWidth(), row[i].getY() + rowTotal * rowHeight);
						if (row[i].getType() == 8) {
							row[i].setType(10);
						}
						if (row[i].getType() == 12) {
							row[i].setType(14);
						}
						row[i].setLane(0);
						cells[spawnRow % rowTotal * 3] = (short) row[i].getType();
					}
					// Moving the item's row on by rowTotal makes it a future row for the range and
					// collision tests. Its hit flag is cleared so it can score again.
					row[i].setRow(row[i].getRow() + rowTotal);
					row[i].setVisible(true);
					row[i].setHit(false);
					row[i].reset();
				}
			}
			return recycledRow;
		}
		return -1;
	}

	/**
	 * Turns health into the fraction of target shown by the 12 segments, filled from the bottom
	 * up. For example 30 of 60 is 50%, which shows segments 6 to 11 and hides 0 to 5; a target of
	 * 0 shows none.
	 */
	private void updateHealthBar() {
		int percent = 0;
		if (targetHealth != 0) {
			percent = health * 100 / targetHealth;
		}
		if (percent > 100) {
			percent = 100;
		}
		int filled = percent * healthBar.length / 100;
		int lastHidden = healthBar.length - filled - 1;
		for (int i = healthBar.length - 1; i > lastHidden; i--) {
			healthBar[i].setVisible(true);
		}
		for (int i = lastHidden; i >= 0; i--) {
			healthBar[i].setVisible(false);
		}
		if (mode != 2 || health <= targetHealth) {
			healthIcon.setFrame(0);
		}
	}

	/**
	 * sideStepAnim and collectAnim let update reset the player to resetFrames once these sequences
	 * finish.
	 */
	private void playSideStep() {
		sideStepAnim = true;
		player.setFrameSequence(idleFrames);
	}

	private void playSideStepMirrored() {
		sideStepAnim = true;
		player.setFrameSequence(hopUpFrames);
		player.setTransform(Sprite.TRANS_MIRROR);
	}

	private void playFallMirrored() {
		player.setFrameSequence(fallFrames);
		player.setTransform(Sprite.TRANS_MIRROR);
	}

	private void playFall() {
		player.setFrameSequence(spinFrames);
	}

	private void playCollect() {
		collectAnim = true;
		player.setFrameSequence(collectFrames);
	}

	private void playHit() {
		collectAnim = true;
		player.setFrameSequence(hitFrames);
	}

	private void resetPit() {
		if (pitSprite.isVisible()) {
			pitSprite.setFrameSequence(blankFrames);
			pitEffect.setFrameSequence(idleBounceFrames);
		}
	}

	/**
	 * Negative ids, such as the -1 gaps in themeSprites, are skipped.
	 */
	private void markSprites(short[] ids) {
		for (int i = ids.length - 1; i >= 0; i--) {
			if (ids[i] >= 0) {
				GameCanvas.require(neededSprites, ids[i]);
			}
		}
	}

	/**
	 * Mode 3 only needs background colours. Otherwise this builds every scene sprite from the
	 * level's theme and decor type, and it must follow image loading.
	 */
	private void createSprites() {
		if (mode == 3) {
			gradientColors = new int[]{31211, 1764093, 13434879};
			return;
		}
		floor = GameCanvas.createSprite(themeSprites[theme][themeSprites[theme].length - 4]);
		if (theme == 3) {
			baseSprites = new Sprite[3];
		} else {
			baseSprites = new Sprite[4];
		}
		// baseSprites[0] and [1] use the same image, with [1] mirrored to form a symmetric pair.
		// Theme 3 has no image for a fourth sprite.
		baseSprites[0] = GameCanvas.createSprite(themeSprites[theme][themeSprites[theme].length - 3]);
		for (int i = 0; i < baseSprites.length - 1; i++) {
			baseSprites[i + 1] = GameCanvas.createSprite(themeSprites[theme][themeSprites[theme].length - 3 + i]);
		}
		baseSprites[1].setTransform(Sprite.TRANS_MIRROR);
		switch (decorType) {
			case 0:
				decor = new Sprite[1];
				decor[0] = GameCanvas.createSprite(themeSprites[theme][themeSprites[theme].length - 5]);
				break;
			case 1:
			case 3:
			case 4:
				decor = new Sprite[2];
				decor[0] = GameCanvas.createSprite(themeSprites[theme][themeSprites[theme].length - 6]);
				decor[1] = GameCanvas.createSprite(themeSprites[theme][themeSprites[theme].length - 5]);
				if (decorType != 4) {
					decor[1].setTransform(Sprite.TRANS_MIRROR);
				}
				break;
			default:
				break;
		}
		short[] tileIds = new short[7];
		System.arraycopy(themeSprites[theme], 0, tileIds, 0, tileIds.length);
		switch (theme) {
			case 0:
				gradientColors = new int[]{31211, 1764093, 13434879};
				break;
			case 1:
				gradientColors = new int[]{582, 18049, 46335};
				break;
			case 2:
				gradientColors = new int[]{9578383, 15347283, 16728576, 16776960};
				break;
			case 3:
				gradientColors = new int[]{31211, 1764093, 13434879};
				break;
			case 4:
				gradientColors = new int[]{31211, 1764093, 13434879};
				break;
			default:
				break;
		}
		stripSprites = new Sprite[visibleRows * 5];
		// each row: left edge, three lane tiles, right edge
		for (int i = 0; i < stripSprites.length; i += 5) {
			int edge = random.nextInt(2);
			stripSprites[i] = GameCanvas.createSprite(tileIds[edge]);
			for (int j = 1; j < 4; j++) {
				int tile = 2 + random.nextInt(3);
				stripSprites[i + j] = GameCanvas.createSprite(tileIds[tile]);
			}
			int rightEdge = 5 + random.nextInt(2);
			stripSprites[i + 4] = GameCanvas.createSprite(tileIds[rightEdge]);
		}
		rowHeight = stripSprites[0].getHeight();
		// The floor starts 160 pixels below topLimit, centred over the lane area, and the intro
		// scroll lifts it up to that line.
		floor.setPosition(baseX - (floor.getWidth() - laneWidthTotal) / 2, topLimit + 160);
		positionDecor();
		player = GameCanvas.createSprite(2);
		player.defineReferencePixel(player.getWidth() / 2, player.getHeight() / 2);
		player.setPosition(GameCanvas.centerX - player.getWidth() / 2, floor.getY() - player.getHeight() + playerOffsetY);
		player.defineCollisionRectangle(collisionBox[0], collisionBox[1], collisionBox[2], collisionBox[3]);
		fallSprite = GameCanvas.createSprite(3);
		fallSprite.setVisible(false);
		pitSprite = GameCanvas.createSprite(20);
		pitEffect = GameCanvas.createSprite(22);
		pitSprite.setVisible(false);
		pitEffect.setVisible(false);
		splashSprite = GameCanvas.createSprite(6);
		splashSprite.setVisible(false);
		player.setFrame(0);
		// Effect sprites exist only when matching items were marked, so callers check them for
		// null.
		if (neededSprites[93] || neededSprites[92] || neededSprites[88]) {
			sparkleSprite = GameCanvas.createSprite(19);
			sparkleSprite.setVisible(false);
		}
		if (neededSprites[83]) {
			shieldSprite = GameCanvas.createSprite(21);
			shieldSprite.setVisible(false);
		}
		if (neededSprites[80] || neededSprites[40] || neededSprites[84]) {
			crashSprite = GameCanvas.createSprite(7);
			crashSprite.setVisible(false);
			crashSprite.setFrameSequence(new int[]{0, 0, 0, 1, 1, 1, 2, 2, 1, 2, 0, 0, 1});
			burstSprite = GameCanvas.createSprite(42);
			burstSprite.setVisible(false);
			burstParts = new Sprite[2];
			burstParts[0] = GameCanvas.createSprite(82);
			burstParts[1] = GameCanvas.createSprite(79);
			burstParts[0].setVisible(false);
			burstParts[1].setVisible(false);
		}
		scoreSprite = GameCanvas.createSprite(18);
		scoreSprite.setVisible(false);
		comboSprite = GameCanvas.createSprite(41);
		comboSprite.setVisible(false);
		hudFrame = GameCanvas.createSprite(29);
		hudFrame.setPosition(0, 0);
		fullHealthIcon = GameCanvas.createSprite(39);
		fullHealthIcon.setFrameSequence(new int[]{0, 1, 2, 1});
		laneMarkers = new Sprite[3];
		laneMarkers[0] = GameCanvas.createSprite(77);
		laneMarkers[1] = GameCanvas.createSprite(78);
		laneMarkers[2] = GameCanvas.createSprite(76);
		for (int i = 0; i < laneMarkers.length; i++) {
			laneMarkers[i].setVisible(false);
		}
		healthIcon = GameCanvas.createSprite(91);
		healthIcon.setPosition(1, 1);
		fullHealthIcon.setPosition(healthIcon.getX(), hudFrame.getY());
		// The bar has one segment per frame, stacked one pixel apart, and updateHealthBar shows
		// them from the highest index up.
		healthBar = new Sprite[12];
		for (int i = 0; i < healthBar.length; i++) {
			healthBar[i] = GameCanvas.createSprite(95);
			healthBar[i].setPosition(healthIcon.getX() + 2, hudFrame.getY() + 3 + i);
			healthBar[i].setFrame(i);
			healthBar[i].setVisible(false);
		}
	}

	/**
	 * In mode 2, currentLevel + 1 equals the level argument load received, so + 2 selects the
	 * following level. The tutorial flag is set so that its card can show.
	 */
	private void completeLevel() {
		exitSetup = true;
		exitRequested = true;
		GameCanvas.returnToMenu = false;
		GameCanvas.practiceWelcome = true;
		GameCanvas.selectedOption = currentLevel + 2;
		tutorial = true;
	}

	/**
	 * Selects the same level again and clears the tutorial flag, so the retry skips the card.
	 */
	private void failLevel() {
		exitSetup = true;
		exitRequested = true;
		GameCanvas.returnToMenu = false;
		GameCanvas.practiceWelcome = true;
		GameCanvas.selectedOption = currentLevel + 1;
		tutorial = false;
	}

	/**
	 * Only single-level play, outside practice and level index 0, sums the earlier levels into
	 * previousTotal and all levels into totalScore.
	 */
	private void recomputeTotals() {
		if ((mode & 4) <= 0 && mode != 4) {
			previousTotal = 0;
			if (currentLevel != 0 && !practice) {
				for (int i = 0; i < currentLevel; i++) {
					previousTotal += levelScores[i];
				}
				totalScore = 0;
				for (int i = 0; i < levelScores.length; i++) {
					totalScore += levelScores[i];
				}
				return;
			}
			return;
		}
	}

	/**
	 * The level number is centred on baseSprites[2], hintOffsetY pixels below the ground line.
	 */
	private void updateHudPosition() {
		hudX = baseSprites[2].getX() + baseSprites[2].getWidth() / 2;
		hudY = groundLine + hintOffsetY;
	}

	/**
	 * Ten name and score pairs, with scores from 2,000,000 down in steps of 100,000 to 1,100,000.
	 */
	private void initHighScores() {
		highScores = new String[20];
		int i = 0;
		int points = 2000000;
		// alternating name / score pairs
		while (i < highScores.length) {
			highScores[i] = "AAA";
			highScores[i + 1] = "" + points;
			i += 2;
			points -= 100000;
		}
	}

	/**
	 * Wraps the title and labels, and counts their lines so that paint can centre the table. The
	 * labels get five sevenths of the screen width, and their values share the rest.
	 */
	private void buildResultText() {
		if (mode == 2) {
			resultLines = new String[4];
			if (practice) {
				resultLines[0] = GameCanvas.strings[158];
			} else {
				resultLines[0] = GameCanvas.replaceText(GameCanvas.strings[93], "X", "" + (currentLevel + 1));
			}
			resultLines[1] = "" + collectedCount;
			resultLines[2] = "" + (type5Hits + type6Hits + type7Hits + fallCount);
			resultLines[3] = "" + (type11Count + type2Count + type3Count + type4Count);
			int labelWidth = 5 * GameCanvas.screenWidth / 7;
			resultLineCount = 0;
			titleLines = Menu.wrapText(resultLines[0], GameCanvas.screenWidth - 5, style);
			resultLineCount += titleLines.length;
			timeLabelLines = Menu.wrapText(GameCanvas.strings[128], labelWidth, style);
			resultLineCount += timeLabelLines.length;
			collectedLabelLines = Menu.wrapText(GameCanvas.strings[127], labelWidth, style);
			resultLineCount += collectedLabelLines.length;
			scoreLabelLines = Menu.wrapText(GameCanvas.strings[124], labelWidth, style);
			resultLineCount += scoreLabelLines.length;
			bestLabelLines = Menu.wrapText(GameCanvas.strings[161], labelWidth, style);
			resultLineCount += bestLabelLines.length;
			totalLabelLines = Menu.wrapText(GameCanvas.strings[92], labelWidth, style);
			resultLineCount += totalLabelLines.length;
		}
	}

	/**
	 * Sets the ground line and places the base group. [0] and [1] sit side by side, centred on the
	 * lane area with their bottoms 74 pixels below the line; [2] is at the line, and [3], when
	 * present, is right of the first strip row.
	 */
	private void positionBase(int x, int line) {
		baseLeft = x - (2 * baseSprites[0].getWidth() - laneWidthTotal) / 2;
		this.groundLine = line;
		baseSprites[0].setPosition(baseLeft, this.groundLine + 74 - baseSprites[0].getHeight());
		baseSprites[1].setPosition(baseSprites[0].getX() + baseSprites[0].getWidth(),
				this.groundLine + 74 - baseSprites[0].getHeight());
		baseSprites[2].setPosition(x, this.groundLine);
		if (baseSprites.length > 3) {
			baseSprites[3].setPosition(stripSprites[0].getX() + laneWidthTotal + 3,
					this.groundLine + baseSprites[2].getHeight() - baseSprites[3].getHeight());
		}
	}

	/**
	 * Decor offsets are fractions of the floor width, and theme 2 has none. Themes 0, 1, 3 and 4
	 * require decor sprites, so a level's decor type must supply them, two each for themes 1, 3
	 * and 4.
	 */
	private void positionDecor() {
		switch (theme) {
			case 0:
				decor[0].setPosition(floor.getX() + floor.getWidth() / 40, floor.getY() - 2 * floor.getWidth() / 11);
				return;
			case 1:
				decor[0].setPosition(floor.getX() + floor.getWidth() / 40, floor.getY() - floor.getWidth() / 5);
				decor[1].setPosition(floor.getX() + floor.getWidth() - decor[1].getWidth() - floor.getWidth() / 40,
						floor.getY() - 2 * floor.getWidth() / 11);
				return;
			case 2:
				return;
			case 3:
				decor[0].setPosition(floor.getX() + floor.getWidth() / 40, floor.getY() - floor.getWidth() / 8);
				decor[1].setPosition(floor.getX() + floor.getWidth() - decor[1].getWidth() - floor.getWidth() / 40,
						floor.getY() - floor.getWidth() / 8);
				return;
			case 4:
				decor[0].setPosition(floor.getX() + floor.getWidth() / 8, floor.getY() - floor.getWidth() / 8);
				decor[1].setPosition(floor.getX() + floor.getWidth() - decor[1].getWidth() - 3 * floor.getWidth() / 40,
						floor.getY() - 2 * floor.getWidth() / 11);
				break;
			default:
				break;
		}
	}

	// fixed-point scroll step; the fraction is kept in stepRemainder
	private int scrollStep(long rate, long elapsed) {
		// The scaled amount is rate * elapsed * 1024 plus the carry, shifted down 17 bits. The
		// step is that over 36, and the carry keeps whatever was not used. For example rate 100
		// with 40 ms ticks gives 0 then 1 pixel, about 0.87 pixels per tick on average.
		int step = scrollAmount(rate, elapsed) / stepDivisor;
		stepRemainder = (rate << 10) * elapsed + stepRemainder - (step * stepDivisor << 17);
		return step;
	}

	/**
	 * Reads the carry without changing it, which lets lane moves size their step from the same
	 * amount.
	 */
	private int scrollAmount(long rate, long elapsed) {
		return (int) ((rate << 10) * elapsed + stepRemainder >> 17);
	}
}
