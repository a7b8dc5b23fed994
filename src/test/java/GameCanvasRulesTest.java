/*
 * Starts the game once, then calls GameCanvas and LevelScreen members by reflection through Phone
 * to check rules without playing. The rules covered are high-score insertion, the string form of
 * record slots 4 and 7, getRating, menu parent lookup and replaceText. All tests share one running
 * game, so the tables and unlockedLevels they change stay changed for the tests that follow, and
 * the rating test sets unlockedLevels back to 2 when it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas rules: the high-score table, the record slots, ratings, menu parents, placeholders. */
public class GameCanvasRulesTest {
    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.toMainMenu();
    }

    private static String[] table() {
        return (String[]) Phone.get(Phone.level(), "highScores");
    }

    /**
     * Sets the entered name and the game's score, then lets insertScore place them in the table.
     */
    private static void insert(String name, int score) {
        Phone.set("GameCanvas", "enteredName", name);
        Phone.set(Phone.game(), "score", score);
        Phone.call(Phone.game(), "insertScore");
    }

    /**
     * Builds the record form, with each value followed by a semicolon; an empty array gives an
     * empty string.
     */
    private static String joined(String[] values) {
        StringBuilder b = new StringBuilder();
        for (String v : values) {
            b.append(v).append(';');
        }
        return b.toString();
    }

    private static int rating(int unlocked, int type) {
        Phone.set(Phone.level(), "unlockedLevels", unlocked);
        return ((Integer) Phone.call(Phone.level(), "getRating", type)).intValue();
    }

    private static int menuInt(String method, int id) {
        return ((Integer) Phone.call(Phone.game(), method, id)).intValue();
    }

    @Test
    public void insertScoreKeepsTheTableDescendingAndSavesIt() {
        Phone.call(Phone.level(), "loadData", 4, true); // 2,000,000 down to 1,100,000
        insert("TOP", 2500000);
        // An equal score goes in ahead of the existing equal entry, and each insert drops the last
        // row: first 1,100,000, then 1,200,000.
        insert("EQ", 1500000);
        String[] expected = {"TOP", "2500000", "AAA", "2000000", "AAA", "1900000", "AAA", "1800000",
            "AAA", "1700000", "AAA", "1600000", "EQ", "1500000", "AAA", "1500000", "AAA", "1400000",
            "AAA", "1300000"};
        assertArrayEquals(expected, table());
        assertEquals(joined(expected), Phone.record(4));

        // Equal to the lowest or below it: no change, nothing saved.
        Phone.call(Phone.level(), "saveData", 4, true);
        Phone.call(Phone.level(), "loadData", 4, false);
        String saved = Phone.record(4);
        insert("LOW", 1100000);
        insert("LOW", 7);
        assertEquals(saved, joined(table()));
        assertEquals(saved, Phone.record(4));
    }

    @Test
    public void scoreTableAndLevelScoresRoundTripThroughTheRecordStore() {
        Object level = Phone.level();
        String[] names = new String[20];
        // Ten name and score pairs, with the scores 1000, 950, down to 550 at the odd indexes.
        for (int i = 0; i < 20; i += 2) {
            names[i] = "N" + i;
            names[i + 1] = String.valueOf(1000 - i * 50);
        }
        // A clone is stored so the later comparison with names cannot pass just because both refer
        // to one array.
        Phone.set(level, "highScores", names.clone());
        Phone.call(level, "saveData", 4, false);
        assertEquals(joined(names), Phone.record(4));
        // Loading with true first replaces the table, so the load with false must bring it back
        // from the saved record.
        Phone.call(level, "loadData", 4, true);
        Phone.call(level, "loadData", 4, false);
        assertArrayEquals(names, table());

        int[] scores = (int[]) Phone.get(level, "levelScores");
        assertEquals(60, scores.length);
        StringBuilder slot7 = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            scores[i] = i * 1001;
            slot7.append(i * 1001).append(';');
        }
        Phone.call(level, "saveData", 7, false);
        assertEquals(slot7.toString(), Phone.record(7));
        // loadData(7, true) clears the array in place, so the scores reference taken earlier reads
        // 0; loadData(7, false) then refills it from the record.
        Phone.call(level, "loadData", 7, true);
        assertEquals(0, scores[59]);
        Phone.call(level, "loadData", 7, false);
        assertEquals(59 * 1001, scores[59]);
        assertEquals(1001, scores[1]);
        // Saves and loads slot 7 with true as the last step, so the test's own values are not left
        // behind for later tests.
        Phone.call(level, "saveData", 7, true);
        Phone.call(level, "loadData", 7, true);
    }

    @Test
    public void ratingFollowsUnlockedLevelsInStepsOfTwelve() {
        // Type 2 returns unlockedLevels itself. Type 4 rises by one for every twelve levels: 12
        // gives 1, 13 gives 2, 30 gives 3 and 48 gives 4. Type 5 at 49 gives 5, and type 1 gives
        // 0.
        assertEquals(13, rating(13, 2));
        assertEquals(1, rating(12, 4));
        assertEquals(2, rating(13, 4));
        assertEquals(3, rating(30, 4));
        assertEquals(4, rating(48, 4));
        assertEquals(5, rating(49, 5));
        assertEquals(0, rating(49, 1));
        // Puts unlockedLevels back to 2 for the other tests that share this game.
        Phone.set(Phone.level(), "unlockedLevels", 2);
    }

    @Test
    public void menuParentsGiveTheRowToReturnTo() {
        // Menu 36's parent is menu 33, where it sits on row 2; a menu without a parent, such as
        // the main menu 20, gives -1 and row 0.
        assertEquals(33, menuInt("getParentMenu", 36));
        assertEquals(2, menuInt("findOptionIndex", 36));
        assertEquals(5, menuInt("findOptionIndex", 34));
        assertEquals(1, menuInt("findOptionIndex", 124));
        assertEquals(-1, menuInt("getParentMenu", 20));
        assertEquals(0, menuInt("findOptionIndex", 20));
    }

    @Test
    public void replaceTextReplacesOnlyTheFirstPlaceholder() {
        // Only the first occurrence of the mark is replaced, so "X of X" keeps its second X, and
        // text without the mark comes back unchanged.
        assertEquals("Score: 42", Phone.call("GameCanvas", "replaceText", Phone.string(145), "XXX", "42"));
        assertEquals("7 of X", Phone.call("GameCanvas", "replaceText", "X of X", "X", "7"));
        assertEquals("no mark", Phone.call("GameCanvas", "replaceText", "no mark", "XXX", "7"));
    }
}
