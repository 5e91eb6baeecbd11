/*
 * Picks a team through the menus and raises the opponents setting by two from its current value.
 * After kickoff it counts the active units in the other side's slots to see that setting on the
 * pitch. Then it sets the clock one tick short of time-up and checks that play and painting go on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Training: one team picked, the opponents setting decides how many opponents play, and no time
 * limit ends the match.
 */
public class TrainingTest {

    @Test
    public void trainingShowsTheChosenNumberOfOpponentsAndPlaysOnPastItsTimeLimit() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(4);
        game.waitForState(37, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(38, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(10, 3000);
        int[] flags = (int[]) game.get("GameCanvas", "flagsData");
        // Entry 8 of the flags array is the opponents setting, and its current value is the
        // baseline.
        int opponents = flags[8];
        game.press(GameRunner.DOWN);
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.RIGHT);
        // The two Right presses add exactly two to the baseline.
        assertEquals(opponents + 2, flags[8]);
        game.choose(13);
        game.waitForState(60, 20000);
        assertEquals(2, game.getInt("GameCanvas", "gameType"));
        game.kickOff();
        Object[] units = (Object[]) game.get("GameEngine", "unitSlots");
        Field dead = units[11].getClass().getDeclaredField("inactive");
        int playing = 0;
        // Slots 11 to 21 belong to the other side; each unit whose inactive flag is false counts
        // as playing.
        for (int i = 11; i < 22; i++) {
            playing += dead.getBoolean(units[i]) ? 0 : 1;
        }
        assertEquals(opponents + 2, playing);
        // One tick short of time-up, training plays on: no time-up stoppage, frames still painted.
        game.set("GameEngine", "elapsedTicks",
            Integer.valueOf(game.getInt("GameEngine", "timeLimit") + game.getInt("GameEngine", "bonusTicks") - 1));
        // More than ten new frames over three seconds shows that painting continued.
        int frames = game.getInt("GameCanvas", "frameCounter");
        Thread.sleep(3000);
        assertEquals(60, game.state());
        assertEquals(0, game.getInt("GameEngine", "gameFlags") & 0x2000);
        assertTrue(game.getInt("GameCanvas", "frameCounter") > frames + 10);
    }
}
