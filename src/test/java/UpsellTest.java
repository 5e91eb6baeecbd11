import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Upsell: with ms-upSell 1 the URL is dropped, so the extra main-menu item shows the info
 * screen; with ms-upSell 2 it opens the URL and ends the MIDlet (the demo test covers that path).
 */
public class UpsellTest {

    @Test
    public void upsellItemShowsItsInfoScreen() throws Exception {
        GameRunner game = GameRunner.startWith("upsell", "ms-upSell: 1", "ms-upSellUrl: http://localhost/buy").toMainMenu();
        // ms-upSell 1 sets upsell mode without demo mode, even with a URL given.
        assertTrue(((Boolean) game.get("GameCanvas", "upsellMode")).booleanValue());
        assertFalse(((Boolean) game.get("GameCanvas", "demoMode")).booleanValue());
        short[] rows = (short[]) game.get("GameCanvas", "currentMenuData");
        // The third main-menu row is item 7, the upsell entry, and it is not locked.
        assertEquals(7, rows[2]);
        assertFalse(game.locked(1));
        game.choose(7);
        game.waitForState(22, 3000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(4, 3000);
        // Right soft leaves the info screen for state 4, and the MIDlet keeps running, unlike with
        // ms-upSell 2.
        assertFalse(game.destroyed());
    }
}
