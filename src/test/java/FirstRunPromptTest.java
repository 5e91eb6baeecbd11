import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11 first-run prompt: Yes starts training first; its pause menu then starts the real quick match. */
public class FirstRunPromptTest {

    @Test
    public void trainingFirstThenTheRealMatch() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(1);
        game.waitForState(53, 3000);
        game.choose(72);
        game.waitForState(60, 20000);
        assertEquals(2, game.getInt("GameCanvas", "gameType"));
        assertTrue(((Boolean) game.get("GameCanvas", "upsellFlag")).booleanValue());
        game.kickOff();
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(59, 3000);
        game.choose(54);
        game.waitForState(60, 5000);
        game.waitForEngineState(0, 5000, false);
        assertEquals(0, game.getInt("GameCanvas", "gameType"));
        assertEquals(1, ((Number) game.get("GameCanvas", "firstRunFlag")).intValue());
    }
}
