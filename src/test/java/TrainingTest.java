import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** Training: one team picked, the opponents setting decides how many opponents play. */
public class TrainingTest {

    @Test
    public void trainingShowsTheChosenNumberOfOpponents() throws Exception {
        GameRunner game = GameRunner.startToMainMenu();
        game.choose(4);
        game.waitForState(37, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(38, 3000);
        game.press(GameRunner.FIRE);
        game.waitForState(10, 3000);
        int[] flags = (int[]) game.get("GameCanvas", "flagsData");
        int opponents = flags[8];
        game.press(GameRunner.DOWN);
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.RIGHT);
        assertEquals(opponents + 2, flags[8]);
        game.choose(13);
        game.waitForState(60, 20000);
        assertEquals(2, game.getInt("GameCanvas", "gameType"));
        game.kickOff();
        Object[] units = (Object[]) game.get("GameEngine", "unitSlots");
        Field dead = units[11].getClass().getDeclaredField("inactive");
        int playing = 0;
        for (int i = 11; i < 22; i++) {
            playing += dead.getBoolean(units[i]) ? 0 : 1;
        }
        assertEquals(opponents + 2, playing);
    }
}
