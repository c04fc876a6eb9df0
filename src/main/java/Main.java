import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the Audio canvas and starts its game thread, which runs the menus and play
 * until the player quits.
 */
public final class Main extends MIDlet {

    /**
     * The running MIDlet, used to read resources; Audio sets it when the canvas is made.
     */
    public static Main app;

    private Audio canvas;

    protected void startApp() {
        // startApp runs again after a pause, when the canvas and its thread already exist.
        if (canvas == null) {
            canvas = new Audio(this);
            Display.getDisplay(this).setCurrent(canvas);
            // The thread runs the canvas's run method. Starting it only inside the null check
            // keeps a single game loop per MIDlet.
            Audio.gameThread = new Thread(canvas);
            Audio.gameThread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Stops the music player before the MIDlet goes away.
        SoundPlayer.stopPlayer();
    }

    /**
     * The music volume, 0 to 100; the music is sound 0 of SoundPlayer.
     */
    public static void setVolume(int volume) {
        SoundPlayer.setVolume(volume);
    }

    public static void vibrate(int millis) {
        // Needs app to be set, which Audio does when the canvas is made.
        Display.getDisplay(app).vibrate(millis);
    }
}
