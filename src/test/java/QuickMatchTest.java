/*
 * Starts a quick match and reads fields by name to check several things: game type 0, different
 * first entries for both team slots, an empty score, a running clock, state 60 and the first-run
 * flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick match: two different random teams, the match loads, kicks off and the clock runs. */
public class QuickMatchTest {

    @Test
    public void quickMatchLoadsTwoTeamsAndPlays() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.quickMatch();
        assertEquals(0, game.getInt("GameCanvas", "gameType"));
        int[][] teams = (int[][]) game.get("GameCanvas", "teamSlots");
        // Only element 0 of each side's slot row is compared.
        assertNotEquals(teams[0][0], teams[1][0]);
        int[] score = (int[]) game.get("GameEngine", "scoreBoard");
        // Both sides' entries are summed, so any goal by either side fails the check.
        assertEquals(0, score[0] + score[1]);
        int ticks = game.getInt("GameEngine", "elapsedTicks");
        Thread.sleep(1000);
        assertTrue(game.getInt("GameEngine", "elapsedTicks") > ticks);
        assertEquals(60, game.state());
        assertEquals(1, ((Number) game.get("GameCanvas", "firstRunFlag")).intValue());
    }
}
