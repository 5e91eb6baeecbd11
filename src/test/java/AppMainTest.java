import org.junit.Test;

/** Start-up: the MIDlet opens the canvas, which runs the disclaimer, loading, language and sound screens. */
public class AppMainTest {

    @Test
    public void startsFromTheJadAndReachesTheTitle() throws Exception {
        // Runs the JAD as built, so start-up follows the same path as a normal launch.
        GameRunner game = GameRunner.start("target/football.jad");
        game.waitForState(0, 20000);
        // pressUntil repeats Fire, since a screen that is still loading can miss a single press.
        game.pressUntil(GameRunner.FIRE, 1, 5000);
        game.pressUntil(GameRunner.FIRE, 3, 5000);
        game.pressUntil(GameRunner.FIRE, 4, 5000);
    }
}
