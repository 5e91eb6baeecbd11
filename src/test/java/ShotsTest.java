import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Statistics: a strike that leaves play over the goal line the kicker's side attacks counts as
 * a shot, and one into that goal also as on target (counterTable rows 3/4 and 6/7). Passes and
 * strikes towards the own goal line are not shots. The ball is played with the game's own kick.
 */
public class ShotsTest {

    /** unit strikes the ball at (x, y) on the ground with velocity (vx, vy). */
    private static void strike(GameRunner game, Object unit, int x, int y, int vx, int vy) throws Exception {
        // Places the ball at the strike point, so each kick starts from a known spot.
        game.call("Focus", "setFocus", Integer.valueOf(x), Integer.valueOf(y), Integer.valueOf(36), Boolean.TRUE);
        game.kick(unit, vx, vy, true);
    }

    @Test
    public void strikesAtGoalCountAsShotsAndOnTarget() throws Exception {
        final GameRunner game = GameRunner.startToMainMenu();
        game.quickMatch();
        final Object[] units = (Object[]) game.get("GameEngine", "unitSlots");
        final int[] counters = (int[]) game.get("GameEngine", "counterTable");
        game.serially(() -> {
            // Unit 5 is on side 0, which attacks +x; unit 15 is on side 1, which attacks -x.
            strike(game, units[5], 9000, 0, 400, 0);
            assertEquals(1, counters[3]);
            assertEquals(1, counters[6]);
            // At y 3000 the strike misses the goal. It adds a shot but leaves the on-target count
            // at 1.
            strike(game, units[5], 9000, 3000, 400, 0);
            assertEquals(2, counters[3]);
            assertEquals(1, counters[6]);
            // A pass along y and a strike back over side 0's own goal line change neither counter.
            strike(game, units[5], 0, 0, 0, 200);
            strike(game, units[5], -9000, 0, -400, 0);
            assertEquals(2, counters[3]);
            assertEquals(1, counters[6]);
            // Side 1's counters sit one index higher: row 4 for shots and row 7 for on target.
            strike(game, units[15], -9000, 0, -400, 0);
            assertEquals(1, counters[4]);
            assertEquals(1, counters[7]);
            return null;
        });
    }
}
