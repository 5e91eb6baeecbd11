/*
 * Sets up a friendly through its settings, team and kit screens to the pre-match menu (state 40),
 * changes the lineup and formation there, then kicks off and checks that the match keeps the
 * chosen stadium, formation and lineup. The arrays read from GameCanvas are the live ones, so key
 * presses show up in them at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * Friendly and lineup/formation: the settings, both team picks and the kits lead to the
 * pre-match menu; a lineup swap and a formation pick there are what the match starts with.
 */
public class FriendlyTest {

    @Test
    public void friendlySetupLineupFormationAndKickOff() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(2);
        game.waitForState(24, 3000);
        int[] flags = (int[]) game.get("GameCanvas", "flagsData");
        int extraTime = flags[4];
        int stadium = flags[5];
        // Two Downs then Right change the extra-time setting (flagsData[4]); Down then Right
        // changes the stadium (flagsData[5]).
        game.press(GameRunner.DOWN);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.RIGHT);
        assertNotEquals(extraTime, flags[4]);
        assertNotEquals(stadium, flags[5]);
        stadium = flags[5];
        game.press(GameRunner.FIRE);
        game.waitForState(37, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(38, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(37, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(38, 3000);
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.FIRE);
        game.waitForState(39, 3000);
        int[][] teams = (int[][]) game.get("GameCanvas", "teamSlots");
        // The two sides must be different teams.
        assertNotEquals(teams[0][0], teams[1][0]);
        game.press(GameRunner.FIRE);
        game.waitForState(40, 3000);

        game.choose(19);
        game.waitForState(41, 3000);
        Object[] players = (Object[]) game.get("GameCanvas", "players");
        Object first = players[0];
        Object second = players[1];
        // Fire marks row 0, Down moves to row 1, and Fire swaps the two players in place.
        game.press(GameRunner.FIRE);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        assertSame(second, players[0]);
        assertSame(first, players[1]);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(40, 3000);
        game.choose(20);
        game.waitForState(42, 3000);
        int before = teams[0][2];
        game.press(GameRunner.DOWN);
        int formation = teams[0][2];
        assertNotEquals(before, formation);
        // The formation sits in bits 2 to 5 of the word and is one less than the cursor row, so
        // row 2 stores 1.
        assertEquals(game.getInt("GameCanvas", "menuSelection") - 1, formation >> 2 & 0xF);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(40, 3000);

        game.choose(18);
        game.waitForState(53, 3000);
        // Item 71 answers No to the first-run prompt.
        game.choose(71);
        game.waitForState(60, 20000);
        assertEquals(1, game.getInt("GameCanvas", "gameType"));
        assertEquals(stadium, flags[5]);
        assertEquals(formation, ((int[][]) game.get("GameCanvas", "teamSlots"))[0][2]);
        assertSame(second, ((Object[]) game.get("GameCanvas", "players"))[0]);
    }
}
