import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * J6 throw-in: when the other side plays the ball over either touchline, our thrower holds it
 * above his head outside the line until Fire, held as a user holds it, throws it into the pitch.
 */
public class ThrowInTest {

    private static void setInt(Object unit, String name, int value) throws Exception {
        Field f = unit.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(unit, value);
    }

    @Test
    public void throwInOnEitherTouchlineWaitsForFire() throws Exception {
        final GameRunner game = GameRunner.startToMainMenu();
        game.quickMatch();
        final Object[] units = (Object[]) game.get("GameEngine", "carSlots");
        for (final int y : new int[] {8000, -8000}) {
            // Unit 15 (side 1) plays the ball out over the touchline at y.
            game.serially(() -> {
                game.call("Focus", "setFocus", Integer.valueOf(0), Integer.valueOf(y), Integer.valueOf(36), Boolean.TRUE);
                setInt(units[15], "slotX", 0);
                setInt(units[15], "slotY", y / 20);
                setInt(units[15], "slotZ", 0);
                game.call("Focus", "kick", units[15], Boolean.FALSE);
                return null;
            });
            game.waitForEngineState(9, 15000, false);
            Thread.sleep(1000);
            Object thrower = game.get("Focus", "focusUnit");
            assertEquals(9, game.getInt("GameEngine", "currentState"));
            assertSame(game.get("GameEngine", "cameraCar"), thrower);
            assertTrue("ball at y " + game.getInt("Focus", "focusY"), Math.abs(game.getInt("Focus", "focusY")) > 8704);
            game.hold(GameRunner.FIRE, 300);
            game.waitForEngineState(2, 5000, false);
            assertNull(game.get("Focus", "focusUnit"));
            assertSame(thrower, game.get("GameEngine", "lastCar"));
            assertTrue(Math.abs(game.getInt("Focus", "focusY")) < 8704);
        }
    }
}
