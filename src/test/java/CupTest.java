import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Cup (national pool, 32 teams): 8 groups of 4 flip with Left/Right and wrap; after a 1-0 win
 * in the first group round each group has played two matches and is sorted on its own, and the
 * player's team has 3 points in group A. The knockout draw pairs group winners with runners-up,
 * and a knockout match lost ends the run.
 */
public class CupTest {

    @Test
    public void groupRoundKnockoutDrawAndLoss() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(3);
        game.waitForState(64, 3000);
        game.choose(23);
        game.waitForState(24, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(26, 3000);
        game.choose(29);
        game.waitForState(29, 3000);
        game.choose(31);
        game.waitForState(38, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(31, 5000);
        game.press(GameRunner.FIRE);
        game.waitForState(34, 5000);
        // The national pool has 32 teams, shown as 8 groups of 4.
        assertEquals(32, game.getInt("GameCanvas", "teamCount"));
        assertEquals(7, game.getInt("GameCanvas", "roundLimit"));
        game.press(GameRunner.RIGHT);
        // Right moves the view on by one group of 4. Left from group A wraps to the last group,
        // which starts at 28.
        assertEquals(4, game.getInt("GameCanvas", "scrollStart"));
        game.press(GameRunner.LEFT);
        game.press(GameRunner.LEFT);
        assertEquals(28, game.getInt("GameCanvas", "scrollStart"));
        int[] next = {35, 39, 40};
        for (int i = 0; i < next.length; i++) {
            game.press(GameRunner.FIRE);
            game.waitForState(next[i], 5000);
        }
        game.startMatch(18);
        assertEquals(7, game.getInt("GameCanvas", "gameType"));
        // A 1-0 win gives team 0, the player's team, three points.
        game.finishMatch(1, 0);
        game.choose(66);
        game.waitForState(50, 10000);
        game.press(GameRunner.FIRE);
        game.waitForState(35, 10000);

        short[] stats = (short[]) game.get("GameCanvas", "teamStats");
        byte[] order = (byte[]) game.get("GameCanvas", "standings");
        assertTrue(order[0] == 0 || order[1] == 0 || order[2] == 0 || order[3] == 0);
        assertEquals(3, stats[0]);
        for (int group = 0; group < 8; group++) {
            int played = 0;
            for (int i = group * 4; i < group * 4 + 4; i++) {
                // Each team has 8 shorts. Points come first, then wins, draws and losses, so
                // points = 3 * wins + draws.
                int s = order[i] << 3;
                played += stats[s + 1] + stats[s + 2] + stats[s + 3];
                assertEquals(3 * stats[s + 1] + stats[s + 2], stats[s]);
                if (i > group * 4) {
                    assertTrue(stats[order[i - 1] << 3] >= stats[s]);
                }
            }
            // Two matches in a group give 4 results, one for each team.
            assertEquals("group " + group, 4, played);
        }
        assertEquals(1, game.getInt("GameCanvas", "roundIndex"));

        // The knockout draw after the groups: group winners meet the next group's runners-up,
        // and a player's team outside the first two is out.
        for (int i = 0; i < 32; i++) {
            // With the identity order, standings slot i holds team i, so the draw below can be
            // checked by index.
            order[i] = (byte) i;
        }
        // Team 0 is placed third in group A and is out, so the call returns false and all 32
        // entries stay.
        order[0] = 2;
        order[2] = 0;
        assertEquals(Boolean.FALSE, game.call("GameCanvas", "keepGroupQualifiers"));
        assertEquals(32, game.getInt("GameCanvas", "teamCount"));
        order[0] = 0;
        order[2] = 2;
        // Read before the draw. There are 3 ints per team.
        int[] data = (int[]) game.get("GameCanvas", "teamEntries");
        // Round 3 means the groups are complete, so the next Fire makes the knockout draw.
        game.set("GameCanvas", "roundIndex", Integer.valueOf(3));
        game.press(GameRunner.FIRE);
        game.waitForState(34, 5000);
        game.press(GameRunner.FIRE);
        game.waitForState(32, 5000);
        assertEquals(16, game.getInt("GameCanvas", "teamCount"));
        int[] drawn = (int[]) game.get("GameCanvas", "teamEntries");
        // Read in pairs. Winner A (0) meets runner-up B (5), winner C (8) meets runner-up D (13),
        // and so on. After that, runner-up A (1) meets winner B (4).
        int[] slots = {0, 5, 8, 13, 16, 21, 24, 29, 1, 4, 9, 12, 17, 20, 25, 28};
        for (int i = 0; i < 16; i++) {
            assertEquals("draw " + i, data[3 * slots[i]], drawn[3 * i]);
        }
        assertEquals(0, ((int[]) game.get("GameCanvas", "flagsData"))[4]);

        // A knockout match lost ends the cup run.
        game.playMatchToResults(new int[] {27, 35, 39, 40}, 0, 1);
        game.waitForState(51, 10000);
        assertTrue(((Boolean) game.get("GameCanvas", "eliminated")).booleanValue());
    }
}
