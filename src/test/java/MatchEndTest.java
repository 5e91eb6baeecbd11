import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Half time, match end and unlock notice: the clock is moved to the end of each half
 * (the game's own GameEngine.elapsedTicks), the break menu continues the match, a win whose time
 * runs out late in a stoppage ends in the stats and the post-match menu (which opens the goal list
 * and the stats again), then the "fastest goal unlocked" notice. A second match's win ends too
 * when its time runs out on the stoppage's restart frame.
 */
public class MatchEndTest {

    @Test
    public void halfTimeThenFullTimeLateInAStoppageThenUnlockThenFullTimeOnARestartFrame() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        // Item 74 starts locked, and the win below unlocks it.
        assertTrue(game.locked(74));
        // At 1-0, the clock reaches the limit after the 45th frame of the throw-in stoppage: the
        // match ends.
        throwInInTheSecondHalfAtOneNil(game);
        // Wait until the stoppage timer is at 30 or below, so that the clock change lands late in
        // the stoppage.
        while (game.getInt("GameEngine", "stateTimer") > 30) {
            Thread.sleep(10);
        }
        // Three ticks short of the limit.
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
        // Bit 1 of saveFlags is set after this win.
        assertEquals(2, game.getInt("GameCanvas", "saveFlags") & 2);
        assertFalse(game.locked(74));
        assertFalse(game.locked(78));
        // Fire is pressed until the main menu (state 4) returns.
        game.pressUntil(GameRunner.FIRE, 4, 10000);

        // Again, with the clock one tick short of the limit between the frame that counts the
        // stoppage down to 0 and its restart frame, which ticks the clock to the limit: the match
        // ends too.
        throwInInTheSecondHalfAtOneNil(game);
        // The check and the clock change run in one serial call, so no frame can pass between
        // them. The loop stops on the frame where stateTimer is 0 and nextState is still 3.
        while (!((Boolean) game.serially(() -> {
            if (game.getInt("GameEngine", "currentState") != 3) {
                throw new AssertionError("the stoppage ended before its restart frame");
            }
            if (game.getInt("GameEngine", "stateTimer") != 0 || game.getInt("GameEngine", "nextState") != 3) {
                return Boolean.FALSE;
            }
            game.set("GameEngine", "elapsedTicks", Integer.valueOf(game.getInt("GameEngine", "timeLimit") - 1));
            return Boolean.TRUE;
        })).booleanValue()) {
            Thread.sleep(1);
        }
        game.waitForEngineState(16, 15000, false);
        assertEquals(1, game.getInt("GameEngine", "phase"));
    }

    /**
     * Quick match from the main menu: the first half's time runs out, the break menu starts the
     * second half, the score is set to 1-0 and unit 15 (side 1) plays the ball out for a throw-in
     * (engine state 3).
     */
    private static void throwInInTheSecondHalfAtOneNil(GameRunner game) throws Exception {
        game.quickMatch();
        int half = game.getInt("GameEngine", "timeLimit");
        // Going past half plus bonusTicks ends the first half, including its added time.
        game.set("GameEngine", "elapsedTicks", Integer.valueOf(half + game.getInt("GameEngine", "bonusTicks")));
        game.waitForState(44, 15000);
        assertEquals(1, game.getInt("GameEngine", "phase"));
        assertEquals(283, game.getInt("GameCanvas", "spareValue"));
        game.choose(51);
        game.waitForState(60, 3000);
        game.waitForEngineState(2, 15000, true);
        // The second half's clock carries on from the first half's limit.
        assertTrue(game.getInt("GameEngine", "elapsedTicks") >= half);
        ((int[]) game.get("GameEngine", "scoreBoard"))[0] = 1;
        Object[] units = (Object[]) game.get("GameEngine", "unitSlots");
        game.playOverTouchline(units[15], 8000);
        game.waitForEngineState(3, 15000, false);
    }
}
