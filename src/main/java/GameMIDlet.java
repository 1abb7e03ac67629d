import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it builds the one GameUtil canvas and starts its loop.
 */
public final class GameMIDlet extends MIDlet {

    static GameMIDlet instance;

    private GameUtil game;

    protected void startApp() {
        instance = this;
        // startApp runs again after every resume, so the canvas is built once and then reused.
        if (game == null) {
            game = new GameUtil(this, Display.getDisplay(this));
        }
        // returns at once while the loop is already running
        game.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
