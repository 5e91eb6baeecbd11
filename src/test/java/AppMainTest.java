import org.junit.Test;

/** Start-up: the MIDlet opens the canvas, which runs the disclaimer, loading, language and sound screens. */
public class AppMainTest {

    @Test
    public void startsFromTheJadAndReachesTheTitle() throws Exception {
        GameRunner game = GameRunner.start("target/football.jad");
        game.waitForState(0, 20000);
        game.press(GameRunner.FIRE);
        game.waitForState(1, 5000);
        game.press(GameRunner.FIRE);
        game.waitForState(3, 5000);
        game.press(GameRunner.FIRE);
        game.waitForState(4, 5000);
    }
}
