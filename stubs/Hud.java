import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen of the vendor's portal, part of the DrawUtil stand-in (an outside service, not part
 * of this game): a black screen with one line of text, closed by the back or select key.
 */
public final class Hud {

    // key ids the game passes to unlock: the portal's own codes for its keys
    private static final int KEY_SELECT = 25;
    private static final int KEY_BACK = 26;

    private Hud() {
    }

    /**
     * True when the key id closes the portal: select (FIRE, '5', left soft key) or back (right
     * soft key). 0 means no key.
     */
    public static boolean unlock(int id) {
        return id == KEY_SELECT || id == KEY_BACK;
    }

    public static void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, DrawUtil.width, DrawUtil.height);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString("Portal not available", DrawUtil.width / 2, DrawUtil.height / 2,
                Graphics.HCENTER | Graphics.BASELINE);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }
}
