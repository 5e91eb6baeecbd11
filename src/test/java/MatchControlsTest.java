import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * In-match controls: the direction keys run the controlled player that way on screen (world
 * +x right, turned round when the pitch is mirrored, and +y up), and Fire held without the ball
 * sends him to meet the opponent on the ball.
 */
public class MatchControlsTest {

    /** Holds the key and tells whether the controlled player then runs along (dx, dy) on screen. */
    private static boolean runs(GameRunner game, int key, int dx, int dy) throws Exception {
        org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(1000);
        Object unit = game.get("GameEngine", "controlledUnit");
        // On a mirrored pitch, world x runs opposite to screen x, so vx is flipped to screen
        // terms.
        int sign = ((Boolean) game.get("GameEngine", "mirrored")).booleanValue() ? -1 : 1;
        int vx = sign * GameRunner.unitInt(unit, "velX");
        int vy = GameRunner.unitInt(unit, "velY");
        display.keyReleased(key);
        // Give the player time to stop reacting to the released key before the next key is tried.
        Thread.sleep(200);
        // Passes when the speed along (dx, dy) is above 40 and exceeds the sideways speed, so the
        // run is within 45 degrees of that direction. For (60, 0) against (1, 0): along is 60 and
        // sideways is 0.
        return vx * dx + vy * dy > 40 && Math.abs(vx * dy - vy * dx) < Math.abs(vx * dx + vy * dy);
    }

    @Test
    public void directionKeysRunTheControlledPlayer() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.quickMatch();
        boolean right = false;
        boolean down = false;
        // Each direction gets up to three tries and counts once any of them passes.
        for (int i = 0; i < 3 && !(right && down); i++) {
            right = right || runs(game, GameRunner.RIGHT, 1, 0);
            // Down on screen is world -y, because +y is up.
            down = down || runs(game, GameRunner.DOWN, 0, -1);
        }
        assertTrue("Right runs right", right);
        assertTrue("Down runs down", down);

        // Fire held without the ball: the controlled player heads for the point where he meets the
        // opponent on the ball, who runs at (60, 60) from 2000 ahead; at speed 111 that is after
        // about 60 ticks, at (5594, 3594) from him.
        final Object us = game.get("GameEngine", "controlledUnit");
        final Object them = ((Object[]) game.get("GameEngine", "unitSlots"))[15];
        int[] aim = (int[]) game.serially(() -> {
            game.call("Focus", "setFocus", Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(36), Boolean.TRUE);
            // Row 0 is for us: at the origin, at rest. Row 1 is for them: at (2000, 0), moving
            // (60, 60).
            int[][] fields = {{0, 0, 1, 1, 0, 0}, {2000, 0, 0, 0, 60, 60}};
            String[] names = {"posX", "posY", "state", "nextState", "velX", "velY"};
            for (int i = 0; i < names.length; i++) {
                GameRunner.setUnitInt(us, names[i], fields[0][i]);
                GameRunner.setUnitInt(them, names[i], fields[1][i]);
            }
            GameRunner.setUnitInt(them, "dx", 0);
            GameRunner.setUnitInt(them, "dy", 0);
            GameRunner.setUnitInt(them, "flagsMask", 2);
            game.set("GameEngine", "possessor", them);
            game.set("GameEngine", "lastToucher", null);
            ((int[]) game.get("GameCanvas", "inputHistory"))[0] = 0x10;
            ((int[]) game.get("GameCanvas", "inputHistory"))[4] = 0;
            // advanceState is called once by reflection, so the target comes from exactly this
            // set-up.
            java.lang.reflect.Method advance = us.getClass().getDeclaredMethod("advanceState");
            advance.invoke(us);
            return new int[] {GameRunner.unitInt(us, "targetX"), GameRunner.unitInt(us, "targetY")};
        });
        double angle = Math.toDegrees(Math.atan2(aim[1], aim[0]));
        // Only the direction is checked, to within 1 degree of atan2(3594, 5594), about 32.7
        // degrees.
        assertTrue("aim " + aim[0] + ", " + aim[1], Math.abs(angle - Math.toDegrees(Math.atan2(3594, 5594))) < 1);
    }
}
