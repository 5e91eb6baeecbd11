/*
 * Changes options on screen 11 and checks flagsData, then reads the cnf record back through
 * loadRecord, where both values sit in two-bit fields of byte 6. It then sets the progress fields
 * directly, unlocks item 74 and runs the reset (item 44, then item 11 on screen 56) to see every
 * one of them cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Options: match length and difficulty change with Left/Right and are stored in cnf on leaving.
 * Reset: clears the unlocks and the saved competitions and challenge, drops difficulty level 4
 * and locks the fastest-goal items again.
 */
public class OptionsTest {

    @Test
    public void optionsAreSavedAndResetClearsUnlocks() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(5);
        game.waitForState(11, 3000);
        int[] flags = (int[]) game.get("GameCanvas", "flagsData");
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.RIGHT);
        assertEquals(2, flags[0]);
        assertEquals(1, flags[1]);
        game.press(GameRunner.RIGHT_SOFT);
        game.waitForState(4, 3000);
        byte[] cnf = (byte[]) game.call("GameCanvas", "loadRecord", "cnf");
        // Match length sits in bits 4 and 5 of byte 6, difficulty in bits 2 and 3.
        assertEquals(2, cnf[6] >> 4 & 3);
        assertEquals(1, cnf[6] >> 2 & 3);

        game.set("GameCanvas", "saveFlags", Integer.valueOf(3));
        game.set("GameCanvas", "progressFlags", Byte.valueOf((byte) 7));
        game.set("GameCanvas", "extraFlags", Byte.valueOf((byte) 1));
        // Difficulty index 3 is the level the reset drops, so after the reset it must read 0.
        flags[1] = 3;
        // Unlocking 74 first makes the later locked(74) check prove the reset locks it again.
        game.call("ListScreen", "setLocked", Integer.valueOf(74), Boolean.FALSE);
        game.choose(5);
        game.waitForState(11, 3000);
        game.choose(44);
        game.waitForState(56, 3000);
        game.choose(11);
        game.waitForState(11, 5000);
        assertEquals(0, game.getInt("GameCanvas", "saveFlags"));
        assertEquals(0, ((Number) game.get("GameCanvas", "progressFlags")).intValue());
        assertEquals(0, ((Number) game.get("GameCanvas", "extraFlags")).intValue());
        assertEquals(0, flags[1]);
        assertTrue(game.locked(74));
        assertTrue(game.locked(78));
    }
}
