import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Draws in a quick match (extra time on): a draw after regular time leads to extra time
 * (break label 281), its half time (283), then penalties (282) and the shoot-out kick state 15;
 * after the player's first kick (key 0) the shoot-out goes on with the other side's kick.
 * The clock is moved to each period's end through GameEngine.elapsedTicks.
 */
public class DrawRulesTest {

    @Test
    public void drawGoesToExtraTimeThenPenalties() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.quickMatch();
        // Second half, so running its clock out ends regular time.
        game.set("GameEngine", "phase", Integer.valueOf(1));
        int[] labels = {281, 283, 282};
        for (int i = 0; i < labels.length; i++) {
            if (i > 0) {
                // Fire is pressed through the restart until play is open again.
                game.waitForEngineState(2, 15000, true);
            }
            // Puts the clock at the period's end, added ticks included.
            game.set("GameEngine", "elapsedTicks",
                Integer.valueOf(game.getInt("GameEngine", "timeLimit") + game.getInt("GameEngine", "bonusTicks")));
            game.waitForState(44, 20000);
            assertEquals(i + 2, game.getInt("GameEngine", "phase"));
            // spareValue holds the label of the break screen.
            assertEquals(labels[i], game.getInt("GameCanvas", "spareValue"));
            game.choose(51);
            game.waitForState(60, 3000);
        }
        game.waitForEngineState(15, 5000, false);
        int[] score = (int[]) game.get("GameEngine", "scoreBoard");
        // score[4] and score[5] start at 5 kicks for each side. One kick by side 0 drops score[4]
        // to 4.
        assertEquals(5, score[4]);
        assertEquals(5, score[5]);
        long end = System.currentTimeMillis() + 10000;
        // The kick key is held only once the banner has gone.
        while (game.getInt("GameCanvas", "bannerTimer") != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // Holding key '0' for 600 ms takes the player's kick.
        game.hold('0', 600);
        while (game.getInt("GameEngine", "currentState") == 15 && System.currentTimeMillis() < end + 10000) {
            Thread.sleep(50);
        }
        // State 5 follows the kick. State 15 coming back means it is the other side's kick.
        while (game.getInt("GameEngine", "currentState") == 5 && System.currentTimeMillis() < end + 20000) {
            Thread.sleep(50);
        }
        assertEquals(4, score[4]);
        assertEquals("the shoot-out goes on", 15, game.getInt("GameEngine", "currentState"));
    }
}
