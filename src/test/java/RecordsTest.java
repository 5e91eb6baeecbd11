import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Records and extras: the trophy cabinet pages wrap, the free-kick table starts with the
 * default scores, and a new score goes into its rank (the worst entry drops) and is stored in fkc;
 * a fastest-goal time goes into the fgc table, where lower is better.
 */
public class RecordsTest {

    @Test
    public void trophyPagesAndFreeKickRecords() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(43);
        game.waitForState(55, 3000);
        // On a fresh start, item 78 of the extras menu is locked.
        assertTrue(game.locked(78));
        game.choose(76);
        game.waitForState(74, 3000);
        game.press(GameRunner.RIGHT);
        assertEquals(1, game.getInt("GameCanvas", "pageIndex"));
        // From page 1, two steps left wrap to page 7, so the cabinet has eight pages, 0 to 7.
        game.press(GameRunner.LEFT);
        game.press(GameRunner.LEFT);
        assertEquals(7, game.getInt("GameCanvas", "pageIndex"));
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(55, 3000);
        game.choose(77);
        game.waitForState(71, 3000);
        int[] table = (int[]) game.get("GameCanvas", "recordTable");
        // Each record is three ints: slot 0 is the rank (0 to 4) and slot 2 the score.
        int[] scores = {21499, 15420, 13602, 10513, 8250};
        for (int i = 0; i < 5; i++) {
            assertEquals(i, table[3 * i]);
            assertEquals(scores[i], table[3 * i + 2]);
        }
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(55, 3000);

        // A total of 15000 sorts between 15420 and 13602, so it takes third place and 8250 drops
        // off the end.
        game.set("GameCanvas", "gameType", Integer.valueOf(3));
        game.set("GameEngine", "scoreSum", Integer.valueOf(15000));
        ((int[][]) game.get("GameCanvas", "teamSlots"))[0] = new int[] {777, 0, 0, 0, 0};
        game.call("GameStateDisplay", "saveRanking");
        assertEquals(2, game.getInt("GameCanvas", "slotCount"));
        // FALSE reloads the free-kick table into recordTable; TRUE reloads the fastest-goal one.
        game.call("GameCanvas", "loadRecordData", Boolean.FALSE);
        int[] saved = (int[]) game.get("GameCanvas", "recordTable");
        assertArrayEquals(new int[] {21499, 15420, 15000, 13602, 10513},
            new int[] {saved[2], saved[5], saved[8], saved[11], saved[14]});
        // The new third entry holds 5 in its first field and the team 777 from teamSlots[0][0] in
        // its second.
        assertEquals(5, saved[6]);
        assertEquals(777, saved[7]);

        // Fastest-goal times: lower is better, stored in fgc.
        game.set("GameCanvas", "gameType", Integer.valueOf(4));
        // 500 ticks sorts between 398 and 572, because lower times rank higher.
        game.set("GameEngine", "challengeTicks", Integer.valueOf(500));
        game.call("GameStateDisplay", "saveRanking");
        assertEquals(2, game.getInt("GameCanvas", "slotCount"));
        game.call("GameCanvas", "loadRecordData", Boolean.TRUE);
        saved = (int[]) game.get("GameCanvas", "recordTable");
        assertArrayEquals(new int[] {220, 398, 500, 572, 830},
            new int[] {saved[2], saved[5], saved[8], saved[11], saved[14]});
    }
}
