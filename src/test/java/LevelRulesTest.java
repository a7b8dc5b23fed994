/*
 * Loads the first level, waits for the start pause that follows the intro scroll, and sets
 * GameCanvas.paused so the level neither updates nor paints. It then calls LevelScreen and
 * LevelBlock members directly by reflection. The shared block is the first entry of the level's
 * blocks, and tests change its type, lane, row and position without restoring them. Collision
 * rectangles are read from Sprite's private fields, and two tests build their own LevelScreen
 * instances, one of them on a screen resized to 1000 px tall.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/** LevelBlock and LevelScreen rules: collision rectangles, lane/row placement, scroll carry, side step. */
public class LevelRulesTest {
    private static Object block;

    @BeforeClass
    public static void startLevel() {
        Phone.start();
        Phone.toMainMenu();
        Phone.toLevelList();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(7, 51);
        Phone.waitFor("the start pause", () -> Phone.flag("startPhase")
                && !Phone.flag("introScroll"));
        // Frozen: screen 7 neither updates nor paints the level while paused.
        Phone.set("GameCanvas", "paused", true);
        block = ((Object[]) Phone.get(Phone.level(), "blocks"))[0];
    }

    /**
     * Reads one of Sprite's private int fields by name, since the MIDP Sprite API sets a collision
     * rectangle but has no getter for it.
     */
    private static int collField(Sprite s, String name) throws Exception {
        Field f = Sprite.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(s);
    }

    /** The sprite position and its collision rectangle after setOrigin(100, 50) as the given type. */
    private static int[] placed(int type) throws Exception {
        // The type is set before the origin because the sprite's offset from the origin depends on
        // the type: type 2 puts it at (104, 59), type 12 at (100, 64).
        Phone.call(block, "setType", type);
        Phone.call(block, "setOrigin", 100, 50);
        Sprite s = (Sprite) Phone.get(block, "sprite");
        return new int[] {s.getX(), s.getY(), collField(s, "collX"), collField(s, "collY"),
            collField(s, "collWidth"), collField(s, "collHeight")};
    }

    private static boolean hits(Sprite probe, int x, int y) {
        probe.setPosition(x, y);
        return ((Boolean) Phone.call(block, "collidesWith", probe, false)).booleanValue();
    }

    @Test
    public void collisionRectanglePerType() throws Exception {
        int h = ((Sprite) Phone.get(block, "sprite")).getHeight();
        // Type 1 leaves the sprite on the origin and collides over its lower three quarters from x
        // offset 7, 11 px wide; the other types move the sprite and share an 11 by 14 rectangle.
        assertArrayEquals(new int[] {100, 50, 7, h / 4, 11, h * 3 / 4}, placed(1));
        assertArrayEquals(new int[] {104, 59, 3, 1, 11, 14}, placed(2));
        assertArrayEquals(new int[] {103, 57, 4, 3, 11, 14}, placed(15));
        assertArrayEquals(new int[] {99, 49, 6, 5, 11, 14}, placed(8));
        assertArrayEquals(new int[] {99, 49, 6, 5, 11, 14}, placed(10));
        assertArrayEquals(new int[] {100, 64, 7, 5, 11, 14}, placed(12));
        assertArrayEquals(new int[] {100, 64, 7, 5, 11, 14}, placed(14));

        // Type 1 collides only below its top quarter, from x 107 to 117.
        placed(1);
        // With the rectangle (7, h/4, 11, 3h/4) at (100, 50), hits span rows 50 + h/4 to this
        // bottom row and columns 107 to 117.
        int bottom = 50 + h / 4 + h * 3 / 4 - 1;
        // Made visible first, since Sprite collision checks ignore hidden sprites.
        Phone.call(block, "setVisible", true);
        // A 1 by 1 probe turns each call into a test of a single pixel.
        Sprite probe = new Sprite(Image.createImage(1, 1));
        // One pixel above the rectangle's top misses, and the top row itself hits.
        assertFalse(hits(probe, 110, 50 + h / 4 - 1));
        assertTrue(hits(probe, 110, 50 + h / 4));
        assertTrue(hits(probe, 117, bottom));
        // One row below the bottom, one column right of 117 and one column left of 107 all miss.
        assertFalse(hits(probe, 117, bottom + 1));
        assertFalse(hits(probe, 118, bottom));
        assertFalse(hits(probe, 106, bottom));
    }

    @Test
    public void followStepsByLaneAndRowPlusTheTypeOffset() {
        // The width and height in imageSizes[75] act as one lane step and one row step in the
        // expected positions.
        int[] unit = ((int[][]) Phone.get("GameCanvas", "imageSizes"))[75];
        Phone.call(block, "setLane", 2);
        Phone.call(block, "setRow", 3);
        Phone.call(block, "setType", 2);
        Phone.call(block, "follow", 10, 20);
        // Lane 2, row 3 and type 2 followed from (10, 20): x is 10 plus two lane widths plus 4,
        // and y is 20 plus three row heights plus 9; 4 and 9 are type 2's offsets, as in
        // placed(2).
        assertEquals(10 + 2 * unit[0] + 4, ((Integer) Phone.call(block, "getX")).intValue());
        assertEquals(20 + 3 * unit[1] + 9, ((Integer) Phone.call(block, "getY")).intValue());
        Phone.call(block, "setLane", 0);
        Phone.call(block, "setRow", -1);
        Phone.call(block, "setType", 1);
        Phone.call(block, "follow", 10, 20);
        // Type 1 adds no offset, and row -1 puts the block one row step above the follow point.
        assertEquals(10, ((Integer) Phone.call(block, "getX")).intValue());
        assertEquals(20 - unit[1], ((Integer) Phone.call(block, "getY")).intValue());
    }

    @Test
    public void scrollStepsCarryTheirFractionWithoutDrift() {
        Object level = Phone.level();
        long divisor = ((Integer) Phone.get(level, "stepDivisor")).longValue();
        long units = (150L << 10) * 1000L; // 20 steps of 50 ms at rate 150
        // Expected result for 1000 ms at rate 150: the whole steps in units divided by divisor <<
        // 17, with rest left as the remainder.
        long exact = units / (divisor << 17);
        long rest = units - exact * (divisor << 17);

        Phone.set(level, "stepRemainder", 0L);
        int sum = 0;
        // Twenty 50 ms steps must add up to exactly the single 1000 ms result, which holds only if
        // each call carries its remainder into the next.
        for (int i = 0; i < 20; i++) {
            sum += ((Integer) Phone.call(level, "scrollStep", 150L, 50L)).intValue();
        }
        assertEquals(exact, sum);
        assertEquals(rest, Phone.get(level, "stepRemainder"));

        Phone.set(level, "stepRemainder", 0L);
        assertEquals(exact, ((Integer) Phone.call(level, "scrollStep", 150L, 1000L)).longValue());
        assertEquals(rest, Phone.get(level, "stepRemainder"));

        // scrollAmount counts the carry but does not consume it.
        Object amount = Phone.call(level, "scrollAmount", 150L, 50L);
        assertEquals(amount, Phone.call(level, "scrollAmount", 150L, 50L));
        // The expected value is ((150 << 10) * 50 + rest) >> 17, with the carry added before the
        // shift.
        assertEquals((int) (((150L << 10) * 50L + rest) >> 17), ((Integer) amount).intValue());
        assertEquals(rest, Phone.get(level, "stepRemainder"));
    }

    private static int row(Object[] items, int i) {
        return ((Integer) Phone.call(items[i], "getRow")).intValue();
    }

    @Test
    public void levelWhoseItemsAllLieOnTheFirstScreenDrawsAfterALongerOne() throws Exception {
        // On a screen 1000 px tall the first screen's rows hold every item of practice.
        Object host = Phone.display().getCurrent();
        // Width, height and LevelScreen.visibleRows are saved so the finally block can restore
        // them for the other tests in this game.
        int width = (Integer) Phone.get("GameCanvas", "screenWidth");
        int height = (Integer) Phone.get("GameCanvas", "screenHeight");
        Object rows = Phone.get("LevelScreen", "visibleRows");
        Phone.call(host, "sizeChanged", width, 1000);
        try {
            Object level = Phone.gameClass("LevelScreen").newInstance();
            // The same instance is loaded with 60 first and then with 0, the order the test's name
            // describes.
            Phone.call(level, "load", 2, 60);
            Phone.call(level, "load", 2, 0);
            Object[] obstacles = (Object[]) Phone.get(level, "obstacles");
            // The last obstacle's row is within visibleRows, so every item lies on the first
            // screen; the check then is that paint ends without an exception.
            assertTrue(row(obstacles, obstacles.length - 1) <= (Integer) Phone.get("LevelScreen", "visibleRows"));
            Phone.call(level, "paint", Image.createImage(width, 1000).getGraphics());
        } finally {
            Phone.call(host, "sizeChanged", width, height);
            Phone.set("LevelScreen", "visibleRows", rows);
        }
    }

    @Test
    public void endlessScanWindowRunsOnPastTheEndOfTheItems() throws Exception {
        Object level = Phone.gameClass("LevelScreen").newInstance();
        Phone.call(level, "load", 256, 0);
        Object[] blocks = (Object[]) Phone.get(level, "blocks");
        // The last block of its row near the end of the array: its five followers wrap to 0.
        int i = blocks.length - 2;
        // Walks back from the second-to-last block to the last index whose row differs from the
        // row of the block after it.
        while (row(blocks, i) == row(blocks, i + 1)) {
            i--;
        }
        // The five blocks after i must reach past the end of the array for the wrap to be tested.
        assertTrue(i >= blocks.length - 6);
        // With spawnRow one past block i's row, recycleRow scans from i + 1 to i + 6; that end
        // lies past blocks.length and is not cut at the array's end.
        Phone.set(level, "spawnRow", row(blocks, i) + 1);
        Phone.call(level, "recycleRow", blocks, false);
        assertEquals(i + 1, Phone.get(level, "blockScanStart"));
        assertEquals(i + 6, Phone.get(level, "blockScanEnd"));
    }

    private static int step(Object motion, int delta) {
        return ((Integer) Phone.call(motion, "step", delta)).intValue();
    }

    @Test
    public void sideStepMovesTowardTheTargetAndStopsOnIt() {
        Object motion = Phone.get(Phone.level(), "motion");
        // step returns the new position: from 10 toward 50, steps of 0 and 15 give 10 and 25, a
        // step of 100 stops at 50, and later steps stay there; from 50 toward 10 it moves the same
        // way downward.
        Phone.call(motion, "start", 10, 50);
        assertEquals(10, step(motion, 0));
        assertEquals(25, step(motion, 15));
        assertEquals(50, step(motion, 100));
        assertEquals(50, step(motion, 7));
        Phone.call(motion, "start", 50, 10);
        assertEquals(50, step(motion, 0));
        assertEquals(40, step(motion, 10));
        assertEquals(10, step(motion, 100));
    }
}
