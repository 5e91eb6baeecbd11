import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Offside: a team-mate who stood beyond the second-last defender when the ball was played and
 * then takes it stops play with OFFSIDE, is counted in the statistics, and the other side gets the
 * free kick. A team-mate behind the line plays on. The ball is played with the game's own kick.
 */
public class OffsideTest {

    @Test
    public void passBeyondTheSecondLastDefenderIsOffside() throws Exception {
        final GameRunner game = GameRunner.startToMainMenu();
        game.quickMatch();
        final Object[] units = (Object[]) game.get("GameEngine", "unitSlots");
        // Side 1 (units 11 to 21) stands in a line up to x 9000 with one unit behind it at 12800;
        // side 0 attacks +x. Unit 9 of side 0 is beyond that line, unit 8 behind it.
        game.serially(() -> {
            // Unit 11 is the one behind the line. Units 12 to 21 get x 9000 down to 0, so the
            // second-last defender is at 9000.
            GameRunner.setUnitInt(units[11], "posX", 12800);
            for (int i = 12; i < 22; i++) {
                GameRunner.setUnitInt(units[i], "posX", 1000 * (21 - i));
            }
            // 11500 is beyond 9000 but short of 12800.
            GameRunner.setUnitInt(units[9], "posX", 11500);
            GameRunner.setUnitInt(units[8], "posX", -3000);
            return null;
        });
        // Give the engine a few ticks to set offsideFlags from the new positions.
        Thread.sleep(300);
        game.serially(() -> {
            assertEquals(1, GameRunner.unitInt(units[9], "offsideFlags") & 1);
            // The pass from 5 to unit 8, who is behind the line, plays on. The next pass, from 5
            // to 9, is offside.
            game.kick(units[5], 0, 0, true);
            game.kick(units[8], 0, 0, true);
            assertNull(game.get("GameEngine", "offsideUnit"));
            game.kick(units[5], 0, 0, true);
            game.kick(units[9], 0, 0, true);
            assertSame(units[9], game.get("GameEngine", "offsideUnit"));
            return null;
        });
        game.waitForEngineState(3, 5000, false);
        assertEquals(0x100, game.getInt("GameEngine", "gameFlags") & 0x100);
        int[] counters = (int[]) game.get("GameEngine", "counterTable");
        // Counter 15 counts the offside for side 0 only, and counter 16 stays 0.
        assertEquals(1, counters[15]);
        assertEquals(0, counters[16]);
        game.waitForEngineState(10, 15000, false);
        // The free kick goes to side 1.
        assertEquals(1, game.getInt("GameEngine", "ownSide"));
    }
}
