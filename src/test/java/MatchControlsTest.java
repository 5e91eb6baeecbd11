import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J6 in-match controls: the direction keys run the controlled player that way on screen (world
 * +x right, turned round when the pitch is mirrored, and +y up).
 */
public class MatchControlsTest {

    /** Holds the key and tells whether the controlled player then runs along (dx, dy) on screen. */
    private static boolean runs(GameRunner game, int key, int dx, int dy) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(600);
        Object unit = game.get("GameEngine", "playerCar");
        int sign = ((Boolean) game.get("GameEngine", "mirrored")).booleanValue() ? -1 : 1;
        int vx = sign * GameRunner.unitInt(unit, "velX");
        int vy = GameRunner.unitInt(unit, "velY");
        display.keyReleased(key);
        Thread.sleep(200);
        return vx * dx + vy * dy > 40 && Math.abs(vx * dy - vy * dx) < Math.abs(vx * dx + vy * dy);
    }

    @Test
    public void directionKeysRunTheControlledPlayer() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.quickMatch();
        boolean right = false;
        boolean down = false;
        for (int i = 0; i < 3 && !(right && down); i++) {
            right = right || runs(game, GameRunner.RIGHT, 1, 0);
            down = down || runs(game, GameRunner.DOWN, 0, -1);
        }
        assertTrue("Right runs right", right);
        assertTrue("Down runs down", down);
    }
}
