import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game from the built JAD in MicroEmulator's Headless launcher, as the README does,
 * and drives it with the phone's key codes. One game per test JVM.
 */
final class GameRunner {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private final Object midlet;

    private final ClassLoader loader;

    private GameRunner(Object midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet from a JAD (target/football.jad for the game as built). */
    static GameRunner start(String jad) throws Exception {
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
        return field.get(null);
    }

    int getInt(String className, String fieldName) throws Exception {
        return ((Integer) get(className, fieldName)).intValue();
    }

    /** Starts the game as built and answers the start-up screens: first language, sound on, title. */
    static GameRunner startToMainMenu() throws Exception {
        GameRunner game = start("target/football.jad");
        game.waitForState(0, 20000);
        game.press(FIRE);
        game.waitForState(1, 5000);
        game.press(FIRE);
        game.waitForState(3, 5000);
        game.press(FIRE);
        game.waitForState(4, 5000);
        return game;
    }

    /** Has the MIDlet told the emulator that it is done? */
    boolean destroyed() {
        return MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) midlet) == null;
    }

    int state() throws Exception {
        return ((Integer) get("GameCanvas", "stateCurrent")).intValue();
    }

    /** Waits until the game is in the state, failing after the timeout. */
    void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected state " + state + " but the game is in state " + state());
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, holding it for a few frames. */
    void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(150);
        display.keyReleased(key);
        Thread.sleep(150);
    }
}
