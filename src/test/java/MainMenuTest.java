/*
 * Reads menuSelection straight after each key press, then waits on canvas states for the opened
 * screen and the return to state 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Main menu navigation: the cursor moves and wraps, Select opens the item's screen, Back returns. */
public class MainMenuTest {

    @Test
    public void cursorMovesAndWrapsAndItemsOpenTheirScreens() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        assertEquals(0, game.getInt("GameCanvas", "menuSelection"));
        game.press(GameRunner.DOWN);
        assertEquals(1, game.getInt("GameCanvas", "menuSelection"));
        game.press(GameRunner.UP);
        game.press(GameRunner.UP);
        // From 1, two Ups pass 0 and wrap to 8, the last item; two more Ups reach 6, which Fire
        // opens as state 11.
        assertEquals(8, game.getInt("GameCanvas", "menuSelection"));
        game.press(GameRunner.UP);
        game.press(GameRunner.UP);
        game.press(GameRunner.FIRE);
        game.waitForState(11, 3000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(4, 3000);
    }
}
