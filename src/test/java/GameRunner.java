import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game from the built JAD in MicroEmulator's Headless launcher, as the README does,
 * and drives it with the phone's key codes. One game per test JVM.
 */
final class GameRunner {

    /**
     * Key codes go straight to keyPressed. The game reads these negative codes as the arrows, fire
     * and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private final Object midlet;

    /**
     * The game's classes are looked up through the MIDlet's own loader, so reflection sees the
     * statics the running game uses.
     */
    private final ClassLoader loader;

    private GameRunner(Object midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet from a JAD (target/football.jad for the game as built). */
    static GameRunner start(String jad) throws Exception {
        // The loop below waits until the MIDlet is current, for up to 20 s.
        Headless.main(new String[] {jad});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return new GameRunner(MIDletBridge.getCurrentMIDlet());
    }

    /** A static field of one of the game's classes, as the running game sees it. */
    Object get(String className, String fieldName) throws Exception {
        Field field = loader.loadClass(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        // The target is null, so only static fields can be read this way.
        return field.get(null);
    }

    int getInt(String className, String fieldName) throws Exception {
        // Throws ClassCastException for any field that is not an int, such as a byte.
        return ((Integer) get(className, fieldName)).intValue();
    }

    /** Starts the game as built and answers the start-up screens: first language, sound on, title. */
    static GameRunner startToMainMenu() throws Exception {
        return start("target/football.jad").toMainMenu();
    }

    /** Answers the start-up screens of a started game: first language, sound on, title. */
    GameRunner toMainMenu() throws Exception {
        // Fire takes the default at each start-up screen. The last step repeats Fire until the
        // main menu, state 4.
        waitForState(0, 20000);
        press(FIRE);
        waitForState(1, 5000);
        press(FIRE);
        waitForState(3, 5000);
        pressUntil(FIRE, 4, 5000);
        return this;
    }

    /** Has the MIDlet told the emulator that it is done? */
    boolean destroyed() {
        return MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null;
    }

    int state() throws Exception {
        return ((Integer) get("GameCanvas", "stateCurrent")).intValue();
    }

    /** Waits until the game is in the state, failing after the timeout, and lets it settle. */
    void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + state + " but the game is in state " + state());
            }
            Thread.sleep(10);
        }
        // A state's first frames may load for a while; a key pressed and released inside one
        // frame is not seen.
        Thread.sleep(300);
    }

    /**
     * Starts the game from a JAD of its own: a copy of target/football.jad plus the given property
     * lines (e.g. "ms-demoMode: 2"), written into target/ beside the jar.
     */
    static GameRunner startWith(String name, String... lines) throws Exception {
        // Lines are appended as they are, each ended by '\n'. The copied JAD must end in a line
        // break, or the first new line runs into its last line.
        StringBuffer jad = new StringBuffer(new String(java.nio.file.Files.readAllBytes(
            java.nio.file.Paths.get("target/football.jad")), "UTF-8"));
        for (int i = 0; i < lines.length; i++) {
            jad.append(lines[i]).append('\n');
        }
        // Each name gets its own file, so tests with different names do not overwrite each other's
        // JAD.
        java.nio.file.Files.write(java.nio.file.Paths.get("target/" + name + ".jad"), jad.toString().getBytes("UTF-8"));
        return start("target/" + name + ".jad");
    }

    /** Sets a static field of one of the game's classes. */
    void set(String className, String fieldName, Object value) throws Exception {
        Field field = loader.loadClass(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        // value must be boxed to the field's type, for example Integer for int, and Field.set
        // unboxes it.
        field.set(null, value);
    }

    /** An int field of one of the game's objects, such as a unit. */
    static int unitInt(Object unit, String fieldName) throws Exception {
        Field field = unit.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.getInt(unit);
    }

    /** Sets an int field of one of the game's objects, such as a unit. */
    static void setUnitInt(Object unit, String fieldName, int value) throws Exception {
        Field field = unit.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.setInt(unit, value);
    }

    /** unit plays the ball with the game's own kick at velocity (vx, vy) along the ground. */
    void kick(Object unit, int vx, int vy, boolean strike) throws Exception {
        setUnitInt(unit, "kickX", vx);
        setUnitInt(unit, "kickY", vy);
        setUnitInt(unit, "kickZ", 0);
        call("Focus", "kick", unit, Boolean.valueOf(strike));
    }

    /** On the game's thread, the ball is put at (0, y) and unit plays it over the touchline at y. */
    void playOverTouchline(final Object unit, final int y) throws Exception {
        // Placing and kicking in one serial call keeps a game tick from moving the ball between
        // the two.
        serially(() -> {
            call("Focus", "setFocus", Integer.valueOf(0), Integer.valueOf(y), Integer.valueOf(36), Boolean.TRUE);
            // y / 20 kicks outwards from the centre line. y 8000 gives vy 400, and a negative y
            // gives a negative vy.
            kick(unit, 0, y / 20, false);
            return null;
        });
    }

    /** Calls a static method of one of the game's classes with int, boolean or String arguments. */
    Object call(String className, String methodName, Object... args) throws Exception {
        // Takes the first method with that name and argument count, so overloads of equal arity
        // are not told apart. Method.invoke unboxes Integer and Boolean.
        for (java.lang.reflect.Method m : loader.loadClass(className).getDeclaredMethods()) {
            if (m.getName().equals(methodName) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // With a null target only static methods work. An exception thrown inside arrives
                // wrapped in InvocationTargetException.
                return m.invoke(null, args);
            }
        }
        throw new AssertionError("no method " + className + "." + methodName);
    }

    /** The menu item (stateTable index) under the cursor. */
    int item() throws Exception {
        short[] rows = (short[]) get("GameCanvas", "currentMenuData");
        int row = getInt("GameCanvas", "menuSelection");
        // Returns -1 when no menu is up or the cursor is past its rows.
        return rows == null || row >= rows.length ? -1 : rows[row];
    }

    /** Is the menu item locked (bit 0x8000 of its action word)? */
    boolean locked(int item) throws Exception {
        // Each item has 3 shorts, and the third is its action word.
        return (((short[]) get("GameCanvas", "stateTable"))[item * 3 + 2] & 0x8000) != 0;
    }

    /** Moves the cursor down to the menu item and selects it. */
    void choose(int item) throws Exception {
        // The item must be reachable within 20 steps of the cursor, counting Down presses and
        // waits.
        for (int n = 0; n < 20; n++) {
            int current = item();
            if (current == item) {
                press(FIRE);
                return;
            } else if (current == -1) {
                // No menu yet, so wait rather than press into a screen that is still loading.
                Thread.sleep(300);
            } else {
                press(DOWN);
            }
        }
        throw new AssertionError("menu item " + item + " cannot be reached in state " + state());
    }

    /** Waits until GameEngine.currentState is the state, pressing Fire every 300 ms if asked. */
    void waitForEngineState(int state, long millis, boolean fire) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (getInt("GameEngine", "currentState") != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected engine state " + state + " but it is "
                    + getInt("GameEngine", "currentState") + " (game state " + state() + ")");
            }
            if (fire) {
                // Fire is pressed while waiting, for states that wait on a key.
                press(FIRE);
            }
            Thread.sleep(150);
        }
    }

    /** From state 60: skips the stadium intro and takes the kick-off, so play is open (engine state 2). */
    void kickOff() throws Exception {
        Thread.sleep(800);
        press(LEFT_SOFT);
        // Engine state 1 is the kick-off. Fire is then pressed until open play, state 2.
        waitForEngineState(1, 15000, false);
        waitForEngineState(2, 15000, true);
    }

    /** Quick match from the main menu, answering No to the first-run prompt, up to open play. */
    void quickMatch() throws Exception {
        startMatch(1);
    }

    /**
     * Selects the menu item that starts a match, answers No to the first-run prompt while the game
     * has not had an answer (GameCanvas.firstRunFlag 0), and kicks off.
     */
    void startMatch(int item) throws Exception {
        // Read before choose because the answer changes the flag. The field is a Byte, so getInt
        // cannot read it.
        boolean prompt = ((Byte) get("GameCanvas", "firstRunFlag")).byteValue() == 0;
        choose(item);
        if (prompt) {
            waitForState(53, 3000);
            choose(71);
        }
        waitForState(60, 20000);
        kickOff();
    }

    /**
     * From open play: the score is set to goals (side 0) against (side 1), the clock is moved to
     * the end of the second half, the end sequence is skipped and the game waits in the
     * post-match menu (state 48).
     */
    void finishMatch(int goals, int against) throws Exception {
        ((int[]) get("GameEngine", "scoreBoard"))[0] = goals;
        ((int[]) get("GameEngine", "scoreBoard"))[1] = against;
        set("GameEngine", "phase", Integer.valueOf(1));
        set("GameEngine", "elapsedTicks",
            Integer.valueOf(getInt("GameEngine", "timeLimit") + getInt("GameEngine", "bonusTicks")));
        // With the clock past the second half's end, the engine runs its end sequence, 16.
        waitForEngineState(16, 15000, false);
        skipToPostMatchMenu();
    }

    /**
     * From a competition's table: presses Fire through the menus (their states in order), plays the
     * match from item 18 to goals against, and opens the results from the post-match menu.
     */
    void playMatchToResults(int[] menus, int goals, int against) throws Exception {
        for (int i = 0; i < menus.length; i++) {
            press(FIRE);
            waitForState(menus[i], 5000);
        }
        startMatch(18);
        finishMatch(goals, against);
        // Item 66 in the post-match menu opens the results.
        choose(66);
    }

    /** From the end sequence (engine state 16): skips to the stats, then to the post-match menu (48). */
    void skipToPostMatchMenu() throws Exception {
        // The left soft key skips the end sequence and is repeated until the stats, state 45.
        pressUntil(LEFT_SOFT, 45, 15000);
        // Lets the stats' first frames pass, so that Fire is seen.
        waitForState(45, 3000);
        press(FIRE);
        waitForState(48, 3000);
    }

    /**
     * Runs the code on the game's own thread between two frames, so no tick of the game comes in
     * between its steps, and returns its result or throws its exception.
     */
    Object serially(final java.util.concurrent.Callable<?> code) throws Exception {
        // result[0] holds the value and result[1] anything thrown. The latch makes both visible to
        // this thread.
        final Object[] result = new Object[2];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = code.call();
                } catch (Throwable t) {
                    result[1] = t;
                }
                done.countDown();
            }
        });
        // Fails after 5 s if the game's thread never runs the code.
        if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS)) {
            throw new AssertionError("the game's thread did not run the code");
        }
        // Exceptions are rethrown as they are. Anything else thrown is an Error.
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        } else if (result[1] != null) {
            throw (Error) result[1];
        }
        return result[0];
    }

    /** Presses the key every 300 ms until the game is in the state, failing after the timeout. */
    void pressUntil(int key, int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + state + " but the game is in state " + state());
            }
            // There is no sleep here because each press already takes about 300 ms, which paces
            // the loop.
            press(key);
        }
    }

    /** Presses and releases a key, holding it for a few frames. */
    void press(int key) throws Exception {
        // 150 ms down plus 150 ms after release makes 300 ms per press.
        hold(key, 150);
    }

    /** Holds a key down for the given time. */
    void hold(int key, long millis) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        // The pause after release lets two presses in a row count as two.
        Thread.sleep(150);
    }
}
