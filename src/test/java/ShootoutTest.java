import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Penalty shoot-out: after two team picks, kits and difficulty the shoot-out starts at the
 * first kick with 5 kicks a side; the player's kick (key 0) counts one kick taken and the
 * shoot-out goes on with the other side's kick.
 */
public class ShootoutTest {

    @Test
    public void firstKickCountsAndTheShootoutGoesOn() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(73);
        game.waitForState(65, 3000);
        game.choose(38);
        game.waitForState(37, 3000);
        // A team and kit pick for each side, in states 37 and 38, come before difficulty at 39.
        game.press(GameRunner.FIRE);
        game.waitForState(38, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(37, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(38, 3000);
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.FIRE);
        game.waitForState(39, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(10, 3000);
        game.press(GameRunner.FIRE);
        // Loading the match can take long, hence the 20 second wait.
        game.waitForState(60, 20000);
        assertEquals(5, game.getInt("GameCanvas", "gameType"));
        game.waitForEngineState(15, 5000, false);
        // scoreBoard[4] and [5] hold the kicks left to each side. The array is live, so later
        // asserts see the kick without reading it again.
        int[] score = (int[]) game.get("GameEngine", "scoreBoard");
        assertEquals(5, score[4]);
        assertEquals(5, score[5]);
        Thread.sleep(1500);
        // Holding key 0 takes the player's kick. Engine state 5 follows it, by which time one kick
        // is counted.
        game.hold('0', 600);
        game.waitForEngineState(5, 10000, false);
        assertEquals(4, score[4]);
        game.waitForEngineState(15, 10000, false);
        assertEquals(60, game.state());
        // The kickers go from the last slot down, round after round; in the eleventh round a side
        // whose first slot is off the pitch starts again from its last slot.
        final Object[] units = (Object[]) game.get("GameEngine", "unitSlots");
        Object kicker = game.serially(() -> {
            game.set("GameEngine", "ownSide", Integer.valueOf(1));
            // Round 10 is the eleventh round. With side 1's first slot, unit 11, off the pitch,
            // the pick starts again from its last slot, unit 21.
            game.set("GameEngine", "shootoutRound", Integer.valueOf(10));
            units[11].getClass().getDeclaredField("inactive").setBoolean(units[11], true);
            return game.call("GameEngine", "pickPenaltyTaker");
        });
        assertSame(units[21], kicker);
    }
}
