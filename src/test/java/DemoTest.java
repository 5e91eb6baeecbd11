import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Demo mode (ms-demoMode 2 with ms-demoUrl): the menu starts with "Buy", quick match,
 * competitions' entries, training and challenges are locked, Friendly first shows the demo
 * notice, and "Buy" opens the URL and ends the MIDlet.
 */
public class DemoTest {

    @Test
    public void demoLocksTheFullGameAndBuyLeaves() throws Exception {
        // A JAD of its own carries the demo properties and sits beside the game's jar.
        GameRunner game = GameRunner.startWith("demo", "ms-demoMode: 2", "ms-demoUrl: http://localhost/buy").toMainMenu();
        assertTrue(((Boolean) game.get("GameCanvas", "demoMode")).booleanValue());
        short[] rows = (short[]) game.get("GameCanvas", "currentMenuData");
        // Item 0, "Buy", heads the demo menu.
        assertEquals(0, rows[0]);
        assertEquals(10, rows.length);
        int[] lockedItems = {1, 22, 23, 24, 4, 37, 38, 74, 76, 77, 78, 44};
        for (int i = 0; i < lockedItems.length; i++) {
            assertTrue("item " + lockedItems[i], game.locked(lockedItems[i]));
        }
        assertFalse(game.locked(2));
        game.choose(2);
        // State 75 is the demo notice that Friendly shows before its settings (24).
        game.waitForState(75, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(24, 3000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(4, 3000);
        game.choose(0);
        game.waitForState(62, 3000);
        // Gives the emulator time to end the MIDlet after the URL is opened.
        Thread.sleep(300);
        assertTrue(game.destroyed());
    }
}
