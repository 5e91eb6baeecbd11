import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Help: game-mode topics open their page, the illustrated pages flip with Left/Right and wrap.
 * About: the three pages (info, credits, legal) are reached with Left/Right. The help texts and
 * training hints fit the screen's width in the game's font, and the team names their table and
 * fixture cells.
 */
public class HelpTest {

    @Test
    public void helpTopicsPagesAndAbout() throws Exception {
        final GameRunner game = GameRunner.startToMainMenu();
        // The help pages and training hints break at '|' into lines that fit the 176-px screen.
        final String[] texts = (String[]) game.get("GameCanvas", "stringTable");
        // Pairs of inclusive id bounds: 140 to 155, 173 to 191 and 300 to 316. Each line between
        // '|' breaks must measure at most 170 px.
        final int[] ids = {140, 155, 173, 191, 300, 316};
        game.serially(() -> {
            for (int r = 0; r < ids.length; r += 2) {
                for (int id = ids[r]; id <= ids[r + 1]; id++) {
                    for (String line : texts[id].split("\\|")) {
                        int width = ((Integer) game.call("GameCanvas", "stringWidth", line)).intValue();
                        assertTrue(id + ": " + line, width <= 170);
                    }
                }
            }
            // Team names fit the tables (centred at x 23, before the number columns at x 36) and
            // the fixtures (from x 44 to the score right-aligned at x 81, and mirrored).
            int score = ((Integer) game.call("GameCanvas", "stringWidth", "0")).intValue();
            for (int list = 0; list < 11; list++) {
                game.call("GameCanvas", "loadTeamList", Integer.valueOf(list));
                String[] teams = (String[]) game.get("GameCanvas", "teamNames");
                // Only the odd entries of teamNames are measured: t starts at 1 and steps by 2.
                for (int t = 1; t < teams.length; t += 2) {
                    int width = ((Integer) game.call("GameCanvas", "stringWidth", teams[t])).intValue();
                    // A name w px wide, centred at 23, ends at 23 - w/2 + w. For w 26 that is 10 +
                    // 26 = 36, which just fits. In the fixtures, 44 + w must stay strictly left of
                    // where the one-digit score starts, 81 - score.
                    assertTrue(teams[t], 23 - (width >> 1) + width <= 36 && 44 + width < 81 - score);
                }
            }
            // A letter above code 255, as a translation may hold, is measured as the text drawing
            // draws it, by its low byte.
            assertEquals(game.call("GameCanvas", "stringWidth", "A"), game.call("GameCanvas", "stringWidth", "\u0141"));
            return null;
        });
        game.choose(6);
        game.waitForState(13, 3000);
        game.choose(45);
        game.waitForState(14, 3000);
        // The help topic list holds 9 entries.
        assertEquals(9, game.getInt("GameCanvas", "menuCount"));
        game.press(GameRunner.FIRE);
        game.waitForState(17, 3000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(14, 3000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(13, 3000);
        game.choose(46);
        game.waitForState(16, 3000);
        // This topic list holds 17 entries, numbered 0 to 16.
        assertEquals(17, game.getInt("GameCanvas", "menuCount"));
        game.press(GameRunner.FIRE);
        game.waitForState(19, 3000);
        // Left from page 0 wraps to the last page, 16.
        game.press(GameRunner.LEFT);
        assertEquals(16, game.getInt("GameCanvas", "menuSelection"));
        // Right from 16 wraps to 0, and the second Right gives 1.
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.RIGHT);
        assertEquals(1, game.getInt("GameCanvas", "menuSelection"));
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(16, 3000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(13, 3000);
        game.choose(47);
        game.waitForState(15, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(18, 3000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(15, 3000);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(13, 3000);

        // The About pages start at 0.
        game.choose(8);
        game.waitForState(20, 3000);
        assertEquals(0, game.getInt("GameCanvas", "pageIndex"));
        // Left counts down and wraps, 0 to 2 and then 1. Right counts up, 1 to 2 and then wraps to
        // 0.
        game.press(GameRunner.LEFT);
        assertEquals(2, game.getInt("GameCanvas", "pageIndex"));
        game.press(GameRunner.LEFT);
        assertEquals(1, game.getInt("GameCanvas", "pageIndex"));
        game.press(GameRunner.RIGHT);
        assertEquals(2, game.getInt("GameCanvas", "pageIndex"));
        game.press(GameRunner.RIGHT);
        assertEquals(0, game.getInt("GameCanvas", "pageIndex"));
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(13, 3000);
    }
}
