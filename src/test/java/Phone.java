import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, presses the phone's keys and reads the
 * game's state. The game's classes live in the MIDlet class loader, so they are reached by name.
 */
public final class Phone {
    /**
     * Raw key codes given to keyPressed. Digits and # are passed as their characters, so '2' is
     * 50, the MIDP KEY_NUM2 code.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The MIDlet's class loader, set by start. Every game class and field lookup goes through it.
     */
    private static ClassLoader loader;

    private Phone() {
    }

    /** Starts Main; extra arguments (such as --propertiesjad) go before the MIDlet name. */
    public static void start(String... extra) {
        // Two fixed options, then the extras, then the MIDlet name. With no extras that gives
        // three arguments.
        String[] args = new String[extra.length + 3];
        args[0] = "--appclasspath";
        args[1] = "target/classes";
        System.arraycopy(extra, 0, args, 2, extra.length);
        args[args.length - 1] = "Main";
        // Cleared before a new start, so no lookup reaches the classes of a previous run.
        loader = null;
        Headless.main(args);
        // The game is ready once the current displayable is AppHost, whose loader is the MIDlet's.
        waitFor("the game canvas", () -> display() != null && display().getCurrent() != null
                && display().getCurrent().getClass().getName().equals("AppHost"));
        loader = display().getCurrent().getClass().getClassLoader();
    }

    static DisplayAccess display() {
        // Null until a MIDlet runs. The resulting exceptions count as not yet inside waitFor.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key. Most screens keep one key until the next tick, so each half
     * waits until the game has taken it, then leaves it a few ticks to act on it.
     */
    public static void press(int code) {
        display().keyPressed(code);
        // Releasing before the press is taken could let both halves land in the same tick.
        waitFor("the key press to be taken", () -> ((Integer) get("GameCanvas", "pressedKey")).intValue() == 998877);
        display().keyReleased(code);
        waitFor("the key release to be taken", () -> ((Integer) get("GameCanvas", "releasedKey")).intValue() == 998877);
        sleep(150);
    }

    public static void typeKeys(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // A char widens to its code, which for digits is the MIDP number key code: '8' is 56.
            press(digits.charAt(i));
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public interface Condition {
        /**
         * May throw. waitFor counts a throw as not yet, so conditions can read state that is still
         * null.
         */
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) {
        // Twenty seconds, polled every 50 ms.
        waitFor(what, 20000, condition);
    }

    public static void waitFor(String what, long ms, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            sleep(50);
        }
        // fail throws, so a caller never runs on past a timeout.
        fail("timed out waiting for " + what);
    }

    public static Class<?> gameClass(String name) {
        try {
            // Initialises the class on first use, running its static initialisers.
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Only fields the class itself declares are found. A field inherited from a superclass
        // throws.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of a game class. */
    public static Object get(String className, String name) {
        try {
            return field(gameClass(className), name).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(String className, String name, Object value) {
        try {
            field(gameClass(className), name).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of a game object. */
    public static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a method by name and argument count, on an object or, given a class name, statically. */
    public static Object call(Object target, String name, Object... args) {
        // A String target is taken as a class name, so a String object cannot be called on.
        // Matching is by name and argument count only, so two overloads of the same length are
        // ambiguous and callers must pick one by type themselves.
        Class<?> c = target instanceof String ? gameClass((String) target) : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Unwrapped, so the test sees the game's own exception.
                    throw new RuntimeException(e.getCause());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    public static Object game() {
        return get("AppHost", "game");
    }

    public static Object level() {
        return get(game(), "levelScreen");
    }

    public static Object menu() {
        return get("GameCanvas", "menu");
    }

    public static int screen() {
        return ((Integer) get("GameCanvas", "screenState")).intValue();
    }

    public static int menuId() {
        return ((Integer) get("GameCanvas", "menuId")).intValue();
    }

    public static String string(int index) {
        return ((String[]) get("GameCanvas", "strings"))[index];
    }

    /** The record store slot as the game wrote it. */
    public static String record(int slot) {
        // The boxed slot is unboxed by invoke to fit the int parameter.
        return (String) call("GameCanvas", "loadRecord", Integer.valueOf(slot));
    }

    public static void waitForScreen(int screen, int menu) {
        waitFor("screen " + screen + " menu " + menu, () -> screen() == screen && menuId() == menu);
    }

    /** First run: English, music off, past the logo and the splash to the main menu. */
    public static void toMainMenu() {
        // Screen 2, menu 0 is the language list. Fire takes English, which is selected first.
        waitForScreen(2, 0);
        press(FIRE);
        waitForScreen(3, 111);
        // Right soft answers the question on screen 3 with no music.
        press(RIGHT_SOFT);
        waitFor("the splash", () -> screen() == 5);
        press(FIRE);
        waitForScreen(6, 20);
    }

    private static int intCall(Object target, String name) {
        return ((Integer) call(target, name)).intValue();
    }

    /**
     * Plays as a player following the lane markers would: when a heart of the given type reaches
     * the player (two rows behind currentRow), the key of its lane is pressed; otherwise the
     * player steps out of a lane where a hazard comes. Returns when until holds.
     */
    public static void playUntil(String what, int type, long ms, Condition until) {
        waitFor(what, ms, () -> {
            Object level = level();
            // Items meet the player two rows behind currentRow.
            int row = ((Integer) get(level, "currentRow")).intValue() - 2;
            int lane = ((Integer) get(level, "lane")).intValue();
            boolean[] unsafe = new boolean[3];
            int target = -1;
            Object[][] all = {(Object[]) get(level, "blocks"), (Object[]) get(level, "obstacles")};
            for (int a = 0; a < 2; a++) {
                for (int i = 0; all[a] != null && i < all[a].length; i++) {
                    Object item = all[a][i];
                    if (item == null || ((Boolean) call(item, "isHit")).booleanValue()) {
                        continue;
                    }
                    int itemRow = intCall(item, "getRow");
                    int itemType = intCall(item, "getType");
                    // A heart of the given type in the player's row takes its lane. Obstacles and
                    // blocks of type 6 or 7, but never type 11, make a lane unsafe for this row
                    // and the next.
                    if (a == 0 && itemType == type && itemRow == row) {
                        target = intCall(item, "getLane");
                    } else if ((a == 1 || itemType == 6 || itemType == 7) && itemType != 11
                            && itemRow >= row && itemRow <= row + 1) {
                        unsafe[intCall(item, "getLane")] = true;
                    }
                }
            }
            // A heart's lane wins over dodging. The player only dodges when no heart is due and
            // the current lane is unsafe.
            if (target < 0 && unsafe[lane]) {
                // The middle lane first, then the left. The right lane is taken even if it is also
                // unsafe.
                target = !unsafe[1] ? 1 : !unsafe[0] ? 0 : 2;
            }
            if (target >= 0) {
                // Lane 0 is LEFT, lane 1 is UP and lane 2 is RIGHT.
                press(target == 0 ? LEFT : target == 1 ? UP : RIGHT);
            }
            return until.holds();
        });
    }

    /** The level's card text, its wrapped lines joined again. */
    public static String card() {
        StringBuilder text = new StringBuilder();
        for (Object row : (Object[]) call(get(level(), "menu"), "getRows")) {
            // Single spaces, since wrapping drops one space per break.
            text.append(text.length() > 0 ? " " : "").append(get(call(row, "getElement", 0), "text"));
        }
        return text.toString();
    }

    /**
     * Plays badly on purpose until health is 0: the key of a hazard's lane is pressed as it reaches
     * the player (two rows behind currentRow, as playUntil counts), so that it hits. A street
     * whose shield or gaps keep the player alive past a minute gets its health cut to 1, so that the
     * next hit ends the run. each runs on every poll.
     */
    public static void playBadlyToZero(String what, Runnable each) {
        long start = System.currentTimeMillis();
        waitFor(what, 120000, () -> {
            // The cut starts only after a minute and only lowers health above 1. The whole wait
            // allows two minutes.
            if (System.currentTimeMillis() - start > 60000 && levelInt("health") > 1) {
                System.out.println(what + ": no natural end within 60 s, health set to 1");
                set(level(), "health", 1);
            }
            Object level = level();
            int row = levelInt("currentRow") - 2;
            int target = -1;
            Object[][] all = {(Object[]) get(level, "blocks"), (Object[]) get(level, "obstacles")};
            for (int a = 0; a < 2; a++) {
                for (int i = 0; all[a] != null && i < all[a].length; i++) {
                    Object item = all[a][i];
                    if (item == null || ((Boolean) call(item, "isHit")).booleanValue()) {
                        continue;
                    }
                    int type = intCall(item, "getType");
                    int itemRow = intCall(item, "getRow");
                    // Blocks of type 6 or 7 hurt in this row only. Obstacles of type 5 or 12 to 14
                    // hurt in this row or the next.
                    boolean hurts = a == 0 ? type == 6 || type == 7 : type == 5 || type >= 12 && type <= 14;
                    if (hurts && itemRow >= row && itemRow <= row + a) {
                        target = intCall(item, "getLane");
                    }
                }
            }
            // No key is pressed while the player is still moving between lanes.
            if (target >= 0 && !flag("moving")) {
                press(target == 0 ? LEFT : target == 1 ? UP : RIGHT);
            }
            each.run();
            return levelInt("health") == 0;
        });
    }

    public static int levelInt(String name) {
        return ((Number) get(level(), name)).intValue();
    }

    /** From the main menu: Play, Adventure, to the level list. */
    public static void toLevelList() {
        choose(0);
        waitForScreen(6, 21);
        choose(0);
        waitForScreen(6, 30);
    }

    /** A boolean field of the level. */
    public static boolean flag(String name) {
        return ((Boolean) get(level(), name)).booleanValue();
    }

    /** Waits for the pause before a run and starts it with fire. */
    public static void startRun() {
        waitFor("the start pause", () -> flag("startPhase") && !flag("introScroll"));
        press(FIRE);
    }

    /** Moves the selection of the shown menu to a row and selects it. */
    public static void choose(int row) {
        int selected;
        // Each press moves the selection, so the loop ends only once row itself is selected.
        while ((selected = ((Integer) call(menu(), "getSelectedIndex")).intValue()) != row) {
            press(selected < row ? DOWN : UP);
        }
        press(FIRE);
    }
}
