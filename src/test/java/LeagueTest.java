/*
 * Drives the league through GameRunner, waiting for each canvas state number before the next key,
 * then reads GameCanvas fields to check the table. The stats are one short array with eight slots
 * per team, read at t << 3. After the checks the test returns to the main menu, zeroes teamStats
 * in memory and reopens the league, so the values compared at the end can come only from the saved
 * round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * League with standings and continue: a 2-0 win in round 1 gives 3 points; every team
 * has played once, points are 3 per win and 1 per draw, goals balance, the table is sorted; the
 * round is saved (lg) and Continue restores it.
 */
public class LeagueTest {

    @Test
    public void firstRoundUpdatesAndSavesTheTable() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(3);
        game.waitForState(64, 3000);
        game.choose(22);
        game.waitForState(24, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(26, 3000);
        game.choose(27);
        game.waitForState(38, 3000);
        // Each Fire moves on one screen, from 38 through 31, 33, 35 and 39 to 40, before
        // startMatch.
        int[] next = {31, 33, 35, 39, 40};
        for (int i = 0; i < next.length; i++) {
            game.press(GameRunner.FIRE);
            game.waitForState(next[i], 5000);
        }
        assertEquals(32, game.getInt("GameCanvas", "teamCount"));
        assertEquals(0, game.getInt("GameCanvas", "roundIndex"));
        game.startMatch(18);
        assertEquals(6, game.getInt("GameCanvas", "gameType"));
        game.finishMatch(2, 0);
        game.choose(66);
        game.waitForState(50, 10000);
        game.press(GameRunner.FIRE);
        game.waitForState(35, 10000);

        // Team 0's slots after the 2-0 win: 0 points 3, 1 wins 1, 4 goals for 2, 6 difference 2;
        // slot 2 holds draws and slot 3 the rest of the matches played.
        short[] stats = (short[]) game.get("GameCanvas", "teamStats");
        assertEquals(3, stats[0]);
        assertEquals(1, stats[1]);
        assertEquals(2, stats[4]);
        assertEquals(2, stats[6]);
        int goalsFor = 0;
        int goalsAgainst = 0;
        for (int t = 0; t < 32; t++) {
            int s = t << 3;
            // After one match exactly one of win, draw or loss is set, so their sum is 1.
            assertEquals("team " + t, 1, stats[s + 1] + stats[s + 2] + stats[s + 3]);
            assertEquals("team " + t, 3 * stats[s + 1] + stats[s + 2], stats[s]);
            assertEquals("team " + t, stats[s + 4] - stats[s + 5], stats[s + 6]);
            goalsFor += stats[s + 4];
            goalsAgainst += stats[s + 5];
        }
        // Each goal scored is conceded by another team, so the totals over all 32 teams must
        // match.
        assertEquals(goalsFor, goalsAgainst);
        byte[] order = (byte[]) game.get("GameCanvas", "standings");
        // standings holds team indices; only points are compared, so teams level on points may
        // stand in either order.
        for (int i = 1; i < 32; i++) {
            assertTrue(stats[order[i - 1] << 3] >= stats[order[i] << 3]);
        }
        assertEquals(1, game.getInt("GameCanvas", "roundIndex"));
        assertEquals(1, ((Number) game.get("GameCanvas", "progressFlags")).intValue() & 1);

        game.press(GameRunner.FIRE);
        game.waitForState(33, 5000);
        game.press(GameRunner.FIRE);
        game.waitForState(27, 5000);
        game.choose(36);
        game.waitForState(28, 5000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(27, 5000);
        game.choose(35);
        game.waitForState(35, 5000);
        game.press(GameRunner.FIRE);
        game.waitForState(39, 5000);
        game.press(GameRunner.FIRE);
        game.waitForState(40, 5000);
        game.choose(21);
        game.waitForState(4, 5000);
        // Zeroing the stats in memory makes the later comparison prove they were read back from
        // the saved round.
        game.set("GameCanvas", "teamStats", new short[stats.length]);
        game.choose(3);
        game.waitForState(64, 3000);
        game.choose(22);
        game.waitForState(25, 3000);
        game.choose(26);
        game.waitForState(33, 5000);
        short[] loaded = (short[]) game.get("GameCanvas", "teamStats");
        // Slot 7 of each team is left out of the comparison.
        for (int i = 0; i < 32 * 8; i++) {
            if (i % 8 != 7) {
                assertEquals("stat " + i, stats[i], loaded[i]);
            }
        }
    }
}
