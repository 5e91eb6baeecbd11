import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Throw-in: when the other side plays the ball over either touchline, our thrower holds it
 * above his head outside the line until Fire, held as a user holds it, throws it into the pitch.
 */
public class ThrowInTest {

    @Test
    public void throwInOnEitherTouchlineWaitsForFire() throws Exception {
        final GameRunner game = GameRunner.startToMainMenu();
        game.quickMatch();
        final Object[] units = (Object[]) game.get("GameEngine", "unitSlots");
        // Both touchlines are tried, first at positive y and then at negative y.
        for (final int y : new int[] {8000, -8000}) {
            // Unit 15 (side 1) plays the ball out over the touchline at y.
            game.playOverTouchline(units[15], y);
            game.waitForEngineState(9, 15000, false);
            Thread.sleep(1000);
            Object thrower = game.get("Focus", "focusUnit");
            assertEquals(9, game.getInt("GameEngine", "currentState"));
            assertSame(game.get("GameEngine", "possessor"), thrower);
            // While held for the throw, the ball is beyond |y| 8704, outside the line. After the
            // throw it must be back inside.
            assertTrue("ball at y " + game.getInt("Focus", "focusY"), Math.abs(game.getInt("Focus", "focusY")) > 8704);
            // Fire is held 300 ms as a user holds it. A null focusUnit afterwards means the
            // thrower has let go of the ball.
            game.hold(GameRunner.FIRE, 300);
            game.waitForEngineState(2, 5000, false);
            assertNull(game.get("Focus", "focusUnit"));
            assertSame(thrower, game.get("GameEngine", "lastToucher"));
            assertTrue(Math.abs(game.getInt("Focus", "focusY")) < 8704);
        }
    }
}
