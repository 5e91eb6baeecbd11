import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Card rules (GameLogic state 4): a booking (incident 0x800) marks the player, a second booking
 * or a straight red (0x1000) sends him off, and a side left with fewer than 7 players loses 0-3.
 * The incidents are raised in open play through GameEngine.incidentUnit and gameFlags, the fields
 * the foul check itself sets.
 */
public class CardsTest {

    private static Field field(Object unit, String name) throws Exception {
        Field f = unit.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Waits for open play, sets the flag and unit that the foul check reads, then waits for card
     * state 4 to start and end. Fails if state 4 lasts over 15 s.
     */
    private static void incident(GameRunner game, Object unit, int flag) throws Exception {
        game.waitForEngineState(2, 20000, true);
        // The OR keeps any flags the engine has already set.
        game.set("GameEngine", "gameFlags", Integer.valueOf(game.getInt("GameEngine", "gameFlags") | flag));
        game.set("GameEngine", "incidentUnit", unit);
        game.waitForEngineState(4, 10000, false);
        long end = System.currentTimeMillis() + 15000;
        while (game.getInt("GameEngine", "currentState") == 4) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void bookingsSendOffsAndTooFewPlayers() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.quickMatch();
        Object[] units = (Object[]) game.get("GameEngine", "unitSlots");
        Object player = units[16];
        incident(game, player, 0x800);
        // Bit 8 of cardFlags marks the first booking, and the player stays on.
        assertEquals(8, ((Number) field(player, "cardFlags").get(player)).intValue() & 8);
        assertFalse(field(player, "inactive").getBoolean(player));
        incident(game, player, 0x800);
        assertTrue(field(player, "inactive").getBoolean(player));
        Object other = units[17];
        incident(game, other, 0x1000);
        assertTrue(field(other, "inactive").getBoolean(other));
        // No 0-3 yet: a red card on its own only removes the player.
        assertEquals(0, ((int[]) game.get("GameEngine", "scoreBoard"))[1]);
        // With 16 and 17 sent off and 18 and 19 out, the red card for 20 is side 1's fifth player
        // out, which leaves it under 7.
        for (int i = 18; i < 20; i++) {
            field(units[i], "inactive").setBoolean(units[i], true);
        }
        incident(game, units[20], 0x1000);
        int[] score = (int[]) game.get("GameEngine", "scoreBoard");
        assertEquals(3, score[0]);
        assertEquals(0, score[1]);
        // Engine state 16 is the end sequence, so the forfeit ends the match.
        game.waitForEngineState(16, 5000, false);
    }
}
