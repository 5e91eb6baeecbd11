import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Half time, match end and unlock notice: the clock is moved to the end of each half
 * (the game's own GameEngine.elapsedTicks), the break menu continues the match, a win whose time
 * runs out late in a stoppage ends in the stats and the post-match menu (which opens the goal list
 * and the stats again), then the "fastest goal unlocked" notice.
 */
public class MatchEndTest {

    @Test
    public void halfTimeThenFullTimeLateInAStoppageThenUnlock() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        assertTrue(game.locked(74));
        game.quickMatch();
        int half = game.getInt("GameEngine", "timeLimit");
        game.set("GameEngine", "elapsedTicks", Integer.valueOf(half + game.getInt("GameEngine", "bonusTicks")));
        game.waitForState(44, 15000);
        assertEquals(1, game.getInt("GameEngine", "phase"));
        assertEquals(283, game.getInt("GameCanvas", "spareValue"));
        game.choose(51);
        game.waitForState(60, 3000);
        game.waitForEngineState(2, 15000, true);
        assertTrue(game.getInt("GameEngine", "elapsedTicks") >= half);
        // At 1-0, the clock reaches the limit after the 45th frame of a throw-in stoppage, which
        // unit 15 (side 1) makes by playing the ball out: the match ends.
        ((int[]) game.get("GameEngine", "scoreBoard"))[0] = 1;
        Object[] units = (Object[]) game.get("GameEngine", "unitSlots");
        game.playOverTouchline(units[15], 8000);
        game.waitForEngineState(3, 15000, false);
        while (game.getInt("GameEngine", "stateTimer") > 30) {
            Thread.sleep(10);
        }
        game.set("GameEngine", "elapsedTicks", Integer.valueOf(game.getInt("GameEngine", "timeLimit") - 3));
        game.waitForEngineState(16, 15000, false);
        assertEquals(1, game.getInt("GameEngine", "phase"));
        game.skipToPostMatchMenu();
        assertEquals(59, game.item());
        game.choose(58);
        game.waitForState(46, 3000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(48, 3000);
        game.choose(57);
        game.waitForState(45, 3000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(48, 3000);
        game.choose(21);
        game.waitForState(50, 5000);
        assertEquals(2, game.getInt("GameCanvas", "saveFlags") & 2);
        assertFalse(game.locked(74));
        assertFalse(game.locked(78));
        game.pressUntil(GameRunner.FIRE, 4, 10000);
    }
}
