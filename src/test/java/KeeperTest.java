import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Keeper: a keeper who smothers a ball at his feet (the smother Autopilot starts) holds it in
 * state 35, play waits in engine state 8, and he then kicks or throws it out: the computer's
 * keeper by himself, ours when Fire is pressed.
 */
public class KeeperTest {

    @Test
    public void smotheredBallIsHeldThenDistributed() throws Exception {
        final GameRunner game = GameRunner.startToMainMenu();
        game.quickMatch();
        final Object[] units = (Object[]) game.get("GameEngine", "unitSlots");
        // Units 11 and 0 are the keepers of side 1 (the computer's) and side 0 (ours).
        for (final int k : new int[] {11, 0}) {
            game.serially(() -> {
                int x = GameRunner.unitInt(units[k], "posX");
                // The point given to setFocus lies 350 from the keeper toward x 0, at his own y.
                game.call("Focus", "setFocus", Integer.valueOf(x < 0 ? x + 350 : x - 350),
                    Integer.valueOf(GameRunner.unitInt(units[k], "posY")), Integer.valueOf(36), Boolean.TRUE);
                // Action 13 on the keeper starts the smother that puts him in state 35.
                game.call("ActorUpdater", "setAction", Integer.valueOf(38), Integer.valueOf(13), Integer.valueOf(38), units[k]);
                return null;
            });
            game.waitForEngineState(8, 5000, false);
            assertEquals(35, GameRunner.unitInt(units[k], "state"));
            assertSame(units[k], game.get("Focus", "focusUnit"));
            // The last argument is true only for unit 0, our keeper, who distributes only on Fire.
            game.waitForEngineState(2, 15000, k == 0);
            // focusUnit may clear after the engine returns to state 2, so poll it for up to 5 s in
            // 50 ms steps.
            long end = System.currentTimeMillis() + 5000;
            while (game.get("Focus", "focusUnit") != null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertSame(units[k], game.get("GameEngine", "lastToucher"));
            assertEquals(null, game.get("Focus", "focusUnit"));
        }
        // An opponent sliding in (action 20) beside the keeper as he smothers is brought down
        // (action 14); a unit merely near him is pushed aside (action 10).
        int[] actions = (int[]) game.serially(() -> {
            int x = GameRunner.unitInt(units[11], "posX");
            int y = GameRunner.unitInt(units[11], "posY");
            game.call("Focus", "setFocus", Integer.valueOf(x < 0 ? x + 350 : x - 350), Integer.valueOf(y), Integer.valueOf(36), Boolean.TRUE);
            // Units 3 and 4 stand 200 from the keeper toward x 0, one 100 above him and the other
            // 100 below.
            for (int i = 3; i <= 4; i++) {
                GameRunner.setUnitInt(units[i], "posX", x < 0 ? x + 200 : x - 200);
                GameRunner.setUnitInt(units[i], "posY", y + (i == 3 ? 100 : -100));
            }
            game.call("ActorUpdater", "setAction", Integer.valueOf(38), Integer.valueOf(20), Integer.valueOf(38), units[3]);
            // The unit enters state 38 on its next tick, as the slide goes on.
            GameRunner.setUnitInt(units[3], "state", 38);
            game.call("ActorUpdater", "setAction", Integer.valueOf(38), Integer.valueOf(13), Integer.valueOf(38), units[11]);
            // The actions are read inside the same serial call, before later ticks can change
            // them.
            return new int[] {GameRunner.unitInt(units[3], "action"), GameRunner.unitInt(units[4], "action")};
        });
        assertEquals(14, actions[0]);
        assertEquals(10, actions[1]);
    }
}
