/*
 * Plays the free-kick challenge, checks the first kick's set-up, takes one kick, saves from the
 * pause menu, quits and resumes through Continue. The stage and attempt counts read after the kick
 * are zeroed before resuming, so only the saved record can bring them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Free-kick challenge and continue: the taker picked in the list stands at the ball, a kick
 * is taken (a goal shows the stage result, a miss counts an attempt), "save progress" writes fkcp,
 * and Continue in the challenges menu resumes the saved stage and attempts.
 */
public class FreeKickTest {

    @Test
    public void kickSaveAndContinue() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(73);
        game.waitForState(65, 3000);
        game.choose(37);
        game.waitForState(37, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(38, 3000);
        game.press(GameRunner.FIRE);
        // State 66 lists the takers; the two Downs move the cursor to the third row.
        game.waitForState(66, 3000);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitForState(10, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(60, 20000);
        assertEquals(3, game.getInt("GameCanvas", "gameType"));
        assertEquals(0, game.getInt("GameEngine", "drillIndex"));
        // A fresh challenge starts at stage 0 with its first attempt already counted.
        assertEquals(1, game.getInt("GameEngine", "attemptCount"));
        // The taker picked on the third row is the one side-0 unit at the ball.
        game.waitForEngineState(10, 20000, false);
        Object[] units = (Object[]) game.get("GameEngine", "unitSlots");
        assertSame(units[2], game.get("GameEngine", "freeKickTaker"));
        Field dead = units[2].getClass().getDeclaredField("inactive");
        // Units 0 to 10 are side 0; all of them except the chosen taker are set inactive.
        for (int i = 0; i < 11; i++) {
            assertEquals("unit " + i, i != 2, dead.getBoolean(units[i]));
        }
        Field x = units[2].getClass().getDeclaredField("posX");
        Field y = units[2].getClass().getDeclaredField("posY");
        double dx = x.getInt(units[2]) - game.getInt("Focus", "focusX");
        double dy = y.getInt(units[2]) - game.getInt("Focus", "focusY");
        // The taker must stand less than 1400 units from the ball, measured as a straight-line
        // distance.
        assertTrue(Math.sqrt(dx * dx + dy * dy) < 1400);
        // The left soft key starts the kick, and Fire is then pressed until engine state 12
        // appears.
        game.press(GameRunner.LEFT_SOFT);
        game.waitForEngineState(12, 20000, true);
        long end = System.currentTimeMillis() + 20000;
        // A goal shows the stage result (state 67); a miss returns the engine to its ready state
        // 10.
        while (game.state() != 67 && game.getInt("GameEngine", "currentState") != 10) {
            assertTrue("the kick never ended", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // After a goal, Fire leads back to play and stage 1 is loaded; after a miss, the attempt
        // count rises to 2 instead.
        if (game.state() == 67) {
            assertTrue(game.getInt("GameEngine", "scoreTotal") > 0);
            game.pressUntil(GameRunner.FIRE, 60, 10000);
            game.waitForEngineState(10, 10000, false);
            assertEquals(1, game.getInt("GameEngine", "drillIndex"));
        } else {
            assertEquals(2, game.getInt("GameEngine", "attemptCount"));
        }
        int stage = game.getInt("GameEngine", "drillIndex");
        int attempts = game.getInt("GameEngine", "attemptCount");

        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(59, 3000);
        game.choose(79);
        // Gives the save time to finish before its flag is read.
        Thread.sleep(1500);
        assertEquals(1, ((Number) game.get("GameCanvas", "extraFlags")).intValue());
        game.choose(55);
        game.waitForState(47, 3000);
        game.choose(11);
        game.waitForState(4, 5000);
        game.set("GameEngine", "drillIndex", Integer.valueOf(0));
        game.set("GameEngine", "attemptCount", Integer.valueOf(0));
        game.choose(73);
        game.waitForState(65, 3000);
        game.choose(37);
        // With progress saved, the challenge entry opens state 25 instead of 37, and item 26
        // resumes play.
        game.waitForState(25, 3000);
        game.choose(26);
        game.waitForState(60, 20000);
        assertEquals(3, game.getInt("GameCanvas", "gameType"));
        assertEquals(stage, game.getInt("GameEngine", "drillIndex"));
        assertEquals(attempts, game.getInt("GameEngine", "attemptCount"));
    }
}
