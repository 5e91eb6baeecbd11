/*
 * Opens the exit confirm screen (state 23) from the main menu twice: Fire on its first row returns
 * to state 4, and Down then Fire reaches state 62 with the MIDlet gone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit: the confirm screen's No goes back to the menu; Yes ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.press(GameRunner.UP);
        game.press(GameRunner.FIRE);
        game.waitForState(23, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(4, 3000);
        game.press(GameRunner.UP);
        game.press(GameRunner.FIRE);
        game.waitForState(23, 3000);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitForState(62, 3000);
        // Gives the MIDlet time to tell the emulator it is done.
        Thread.sleep(300);
        assertTrue(game.destroyed());
        assertEquals(62, game.state());
    }
}
