/*
 * Runs a quick match through GameRunner and pauses it. It then opens a submenu and returns to the
 * pause state before resuming, reading engine fields by name to check the clock.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause menu: right soft stops the match clock, in-match options open and Resume goes back to play. */
public class PauseMenuTest {

    @Test
    public void pauseStopsTheClockAndResumeGoesOn() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.quickMatch();
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(59, 3000);
        // The tick count is read only once the pause state is reached, so it is a frozen baseline.
        int ticks = game.getInt("GameEngine", "elapsedTicks");
        game.choose(5);
        game.waitForState(11, 3000);
        assertEquals(2, ((short[]) game.get("GameCanvas", "currentMenuData")).length);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(59, 3000);
        // Going back and forth through the submenu must not move the clock.
        assertEquals(ticks, game.getInt("GameEngine", "elapsedTicks"));
        game.choose(51);
        game.waitForState(60, 3000);
        // One second of play gives the clock time to pass the saved count.
        Thread.sleep(1000);
        assertTrue(game.getInt("GameEngine", "elapsedTicks") > ticks);
    }
}
