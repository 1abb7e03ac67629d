import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * A plain stand-in for a vendor's in-game portal, an outside service that is not part of this
 * game. The real portal added main-menu items 52 and 53 and ran screens 97 and 98. Here both items
 * stay hidden unless a test switches them on, runAction hands its text to MIDlet.platformRequest,
 * and quit ends the MIDlet. Hud is the portal screen itself.
 */
public final class DrawUtil {

    private static boolean debug;
    private static boolean optionB;
    private static MIDlet midlet;
    static int width = 240;
    static int height = 320;

    private DrawUtil() {
    }

    public static void init(MIDlet m, Canvas canvas, int w, int h) {
        midlet = m;
        width = w;
        height = h;
    }

    /**
     * For tests only: shows menu item 52 (debug) and 53 (optionB). The game reads the flags when
     * its canvas is built, so call this before the MIDlet starts.
     */
    public static void setEnabled(boolean debugOn, boolean optionBOn) {
        debug = debugOn;
        optionB = optionBOn;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean hasOptionB() {
        return optionB;
    }

    /**
     * Hands text (the portal's address) to the phone; n is not used.
     */
    public static void runAction(String text, int n) {
        if (midlet == null || text == null) {
            return;
        }
        try {
            midlet.platformRequest(text);
        } catch (Exception e) {
            // the phone cannot open it; the portal screen stays until back or select
        }
    }

    /** Ends the MIDlet the way the game's own exit does: its loop stops and calls notifyDestroyed. */
    public static void quit() {
        GameUtil.quitState = -1;
    }
}
