import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Two-division league: 16 teams and 15 rounds, starting in the lower division. At season end
 * (GameCanvas.startNextSeason) two promoted teams trade places with the bench division; when the
 * player's team is promoted the whole rest of the division is traded instead and the player moves
 * up. The last two of the top division are relegated, with the season-end screen telling the
 * player's team so. Each new season starts with a clean table. Winning the top division on
 * difficulty 3 gives the trophy bit, difficulty 4 and the end menu without "next season" (the
 * trophy notice).
 */
public class TwoDivisionTest {

    @Test
    public void promotionAndRelegationTradeTeamsWithTheOtherDivision() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(3);
        game.waitForState(64, 3000);
        game.choose(24);
        game.waitForState(24, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(26, 3000);
        game.choose(27);
        game.waitForState(38, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(31, 5000);
        game.press(GameRunner.FIRE);
        game.waitForState(33, 5000);
        assertEquals(8, game.getInt("GameCanvas", "gameType"));
        assertEquals(16, game.getInt("GameCanvas", "teamCount"));
        assertEquals(15, game.getInt("GameCanvas", "roundLimit"));
        assertFalse(((Boolean) game.get("GameCanvas", "topDivision")).booleanValue());

        // teamEntries holds three ints per team with the team first. otherDivision holds one int
        // per team.
        int[] teams = (int[]) game.get("GameCanvas", "teamEntries");
        int[] bench = ((int[]) game.get("GameCanvas", "otherDivision")).clone();
        int[] before = teams.clone();
        byte[] order = (byte[]) game.get("GameCanvas", "standings");
        // Position i holds team (i + 5) % 16. Teams 5 and 6 finish top and swap with the bench,
        // and the player's team 0 ends 11th.
        for (int i = 0; i < 16; i++) {
            order[i] = (byte) ((i + 5) % 16);
        }
        // roundIndex 15 equals roundLimit, so the season is over.
        game.set("GameCanvas", "roundIndex", Integer.valueOf(15));
        game.call("GameCanvas", "startNextSeason");
        for (int i = 0; i < 16; i++) {
            int expected = i == 5 || i == 6 ? bench[i] : before[3 * i];
            assertEquals("team " + i, expected, teams[3 * i]);
        }
        assertFalse(((Boolean) game.get("GameCanvas", "topDivision")).booleanValue());
        assertEquals(0, game.getInt("GameCanvas", "roundIndex"));
        // The new table is clean: 16 teams of 8 shorts each, 128 in all.
        assertEquals(128, ((short[]) game.get("GameCanvas", "teamStats")).length);

        bench = ((int[]) game.get("GameCanvas", "otherDivision")).clone();
        before = teams.clone();
        // The player's team 0 comes second behind team 3. Both go up, so every other team is
        // traded with the bench and only entries 0 and 3 stay.
        order[0] = 3;
        order[1] = 0;
        game.call("GameCanvas", "startNextSeason");
        for (int i = 0; i < 16; i++) {
            int expected = i == 0 || i == 3 ? before[3 * i] : bench[i];
            assertEquals("team " + i, expected, teams[3 * i]);
        }
        assertTrue(((Boolean) game.get("GameCanvas", "topDivision")).booleanValue());

        // The last round of a top-division season, lost by the player's team that ends it last:
        // the season-end screen tells of relegation and the next season is in division 2.
        game.set("GameCanvas", "roundIndex", Integer.valueOf(14));
        short[] points = (short[]) game.get("GameCanvas", "teamStats");
        for (int j = 0; j < 16; j++) {
            // Each team's first stat is j * 10, which leaves team 0 with the fewest. Losing 0-1
            // keeps it last, at standings[15].
            points[j << 3] = (short) (j * 10);
        }
        int[] next = {35, 39, 40};
        game.playMatchToResults(next, 0, 1);
        game.waitForState(49, 10000);
        assertEquals(0, ((byte[]) game.get("GameCanvas", "standings"))[15]);
        assertTrue(((Boolean) game.get("GameCanvas", "divisionChange")).booleanValue());
        // Fire steps through the season-end screens, up to six presses, stopping as soon as state
        // 51 appears.
        for (int i = 0; i < 6 && game.state() != 51; i++) {
            game.press(GameRunner.FIRE);
            Thread.sleep(700);
        }
        game.waitForState(51, 10000);
        game.choose(63);
        game.waitForState(33, 10000);
        assertFalse(((Boolean) game.get("GameCanvas", "topDivision")).booleanValue());
        // Promotes the player's team again, so the next season is in the top division once more.
        order[0] = 3;
        order[1] = 0;
        game.call("GameCanvas", "startNextSeason");

        // The last round of a top-division season, on difficulty 3, won by the player's team that
        // leads the table: title trophy, difficulty 4 and the end-of-season menu.
        ((int[]) game.get("GameCanvas", "flagsData"))[1] = 2;
        game.set("GameCanvas", "roundIndex", Integer.valueOf(14));
        ((short[]) game.get("GameCanvas", "teamStats"))[0] = 100;
        game.playMatchToResults(next, 1, 0);
        game.waitForState(49, 10000);
        // After the title saveFlags is 3, trophyFlags holds bit 64 and bit 4 of progressFlags is
        // clear.
        assertEquals(3, game.getInt("GameCanvas", "saveFlags"));
        assertEquals(64, ((Number) game.get("GameCanvas", "trophyFlags")).intValue());
        assertEquals(0, ((Number) game.get("GameCanvas", "progressFlags")).intValue() & 4);
        for (int i = 0; i < 4 && game.state() == 49; i++) {
            game.press(GameRunner.FIRE);
            Thread.sleep(700);
        }
        game.waitForState(51, 10000);
        // The title ends the run: final standings first and no "next season".
        assertEquals(64, ((short[]) game.get("GameCanvas", "currentMenuData"))[0]);
    }
}
