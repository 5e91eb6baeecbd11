import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fastest-goal challenge: locked at first (the cursor skips it); once unlocked it runs against
 * the hardest AI table with the 10-minute timing, and running past 5400 ticks without a goal fails
 * to the result screen and the challenge-end menu.
 */
public class FastestGoalTest {

    @Test
    public void lockedThenPlayedUntilTimeRunsOut() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(73);
        game.waitForState(65, 3000);
        assertTrue(game.locked(74));
        // Two Downs land on 37, not 74, because the cursor skips the locked item.
        game.press(GameRunner.DOWN);
        game.press(GameRunner.DOWN);
        assertEquals(37, game.item());
        // What a saved unlock restores at start-up (cnf saveFlags bit 2).
        game.set("GameCanvas", "saveFlags", Integer.valueOf(2));
        game.call("ListScreen", "setLocked", Integer.valueOf(74), Boolean.FALSE);
        game.choose(74);
        game.waitForState(37, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(38, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(40, 3000);
        game.choose(18);
        game.waitForState(60, 20000);
        assertEquals(4, game.getInt("GameCanvas", "gameType"));
        // Hardest AI table. At 9 ticks per second, 5400 ticks is 600 s, which is the 10-minute
        // timing.
        assertEquals(3, game.getInt("GameEngine", "difficultyLevel"));
        assertEquals(9, game.getInt("GameEngine", "ticksPerSecond"));
        game.kickOff();
        assertTrue(game.getInt("GameEngine", "startTick") >= 0);
        // 5401 ticks past the start is one past the 5400-tick limit, with no goal scored.
        game.set("GameCanvas", "frameCounter", Integer.valueOf(game.getInt("GameEngine", "startTick") + 5401));
        game.waitForState(68, 10000);
        game.pressUntil(GameRunner.FIRE, 70, 10000);
    }
}
