import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it opens the game canvas and plays the sounds. Sound id n is the resource
 * /s{n}.wav; one player is kept per id. Sound plays only while the sound setting (flag slot 2) is
 * 0, and a failure to play is swallowed.
 */
public class AppMain extends MIDlet {

    public static AppMain appInstance;

    public static Display display;

    private static GameCanvas canvas;

    /**
     * One cached player per sound id, so ids run from 0 to 13.
     */
    private static final javax.microedition.media.Player[] players = new javax.microedition.media.Player[14];

    /** The id of the sound last started, -1 if none. */
    private static int currentId = -1;

    /** The id of the last sound started as a loop, -1 if the last one did not loop. */
    private static int loopId = -1;

    protected void startApp() {
        // startApp runs again after every pause; only the first call builds the canvas.
        if (appInstance == null) {
            appInstance = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            // The canvas's showNotify asks for serviceRepaints, which needs a current screen.
            display.setCurrent(new Form(""));
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
        stopMusic();
    }

    protected void destroyApp(boolean unconditional) {
        stopMusic();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }

    /** Plays a sound once. */
    public static void playSound(int id) {
        playSound(id, false);
    }

    /** Stops the sound that plays and starts sound id, looping it if asked. */
    public static void playSound(int id, boolean loop) {
        // When muted this returns before stopMusic, so a sound that is already playing keeps
        // playing.
        if (GameCanvas.flagsData[2] != 0) {
            return;
        }
        stopMusic();
        // loopId is set before the attempt, so startMusic retries a loop even if starting it
        // failed.
        loopId = loop ? id : -1;
        try {
            if (players[id] == null) {
                InputStream in = appInstance.getClass().getResourceAsStream("/s" + id + ".wav");
                if (in == null) {
                    return;
                }
                players[id] = Manager.createPlayer(in, "audio/x-wav");
                players[id].realize();
                players[id].prefetch();
            }
            // A loop count of -1 repeats forever.
            players[id].setLoopCount(loop ? -1 : 1);
            // Rewinds a cached player that has played before.
            players[id].setMediaTime(0);
            players[id].start();
            currentId = id;
        } catch (Exception e) {
        }
    }

    /** Stops the sound that plays. */
    public static void stopMusic() {
        if (currentId >= 0 && players[currentId] != null) {
            try {
                players[currentId].stop();
            } catch (Exception e) {
            }
        }
        // Cleared even when stop throws, so the same player is never stopped twice.
        currentId = -1;
    }

    /** Starts again the last sound that was started as a loop. */
    public static void startMusic() {
        if (loopId >= 0) {
            playSound(loopId, true);
        }
    }

    /** The id of the sound last started, -1 if none. */
    public static int getCurrentSoundId() {
        return currentId;
    }
}
