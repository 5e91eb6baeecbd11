import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * First-run prompt: Yes starts training first; its pause menu then starts the real quick match
 * from 0:00 and takes the prompt away, as No does.
 */
public class FirstRunPromptTest {

    @Test
    public void trainingFirstThenTheRealMatch() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(1);
        game.waitForState(53, 3000);
        // Item 72, Yes, starts training (gameType 2) with upsellFlag set.
        game.choose(72);
        game.waitForState(60, 20000);
        assertEquals(2, game.getInt("GameCanvas", "gameType"));
        assertTrue(((Boolean) game.get("GameCanvas", "upsellFlag")).booleanValue());
        game.kickOff();
        // The training clock stands still; a moved one shows that the real match resets it.
        game.set("GameEngine", "elapsedTicks", Integer.valueOf(500));
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(59, 3000);
        // Item 54 in the pause menu starts the real quick match.
        game.choose(54);
        game.waitForState(60, 5000);
        game.waitForEngineState(0, 5000, false);
        assertEquals(0, game.getInt("GameCanvas", "gameType"));
        // firstRunFlag 1 records the answer, so startMatch no longer expects the prompt.
        assertEquals(1, ((Number) game.get("GameCanvas", "firstRunFlag")).intValue());
        // The real match starts as a loaded one: first half, clock at 0.
        assertEquals(0, game.getInt("GameEngine", "phase"));
        assertEquals(0, game.getInt("GameEngine", "elapsedTicks"));
        // The prompt is gone from QUICK MATCH and KICK OFF; REGION TEAMS still opens the categories.
        short[] items = (short[]) game.get("GameCanvas", "stateTable");
        // Bits 4 to 10 of an item's action word give the state it opens. That state is now 5, no
        // longer the prompt's 53.
        assertEquals(5, items[1 * 3 + 2] >> 4 & 0x7F);
        assertEquals(5, items[18 * 3 + 2] >> 4 & 0x7F);
        assertEquals(37, items[28 * 3 + 2] >> 4 & 0x7F);
    }
}
