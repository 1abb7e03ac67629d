import javax.microedition.lcdui.Graphics;

/**
 * A vertical list of text items drawn in one of GameUtil's bitmap fonts, with the selected item
 * highlighted (font palette 3). It reads the game's keys itself: UP/'2' and DOWN/'8' move the
 * selection, FIRE/'5' or the left soft key confirms it. The selection is static, so the game reads
 * it as Menu.getSelected() and presets it with Menu.select(int). Used for the cheat menu.
 */
public final class Menu {

    // font palettes, as the game's own menus use them
    private static final int PALETTE_NORMAL = 0;
    private static final int PALETTE_SELECTED = 3;
    // key index of the left soft key
    private static final int KEY_LEFT_SOFT = 18;
    // lifetime of a toast, in frames, when showMessage is given no positive delay
    private static final int DEFAULT_MESSAGE_FRAMES = 30;

    /**
     * Static, so every Menu shares one selection, and it survives setItems and init.
     */
    private static int selected;

    private final int screenWidth;
    private final int screenHeight;
    private int font;
    private String[] items;
    private int x;
    private int y;
    private int gap;
    private int vAnchor;
    private int hAnchor;
    private boolean wrap;
    private int pendingMove;
    private boolean pendingConfirm;
    private boolean confirmed;
    private String message;
    private int messageFrames;

    public Menu(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        init();
    }

    /**
     * Empties the menu and clears its input and message; the font goes back to font 1.
     */
    public void init() {
        font = 1;
        items = null;
        gap = 0;
        vAnchor = 0;
        hAnchor = Graphics.HCENTER;
        wrap = true;
        pendingMove = 0;
        pendingConfirm = false;
        confirmed = false;
        message = null;
        messageFrames = 0;
    }

    /**
     * Picks the bitmap font (GameUtil.fonts index) the items are drawn in.
     */
    public void setStyle(int font) {
        this.font = font;
    }

    /**
     * Lays out new items. (x, y) is placed by hAnchor (Graphics.LEFT, HCENTER or RIGHT) and vAnchor
     * (Graphics.TOP, VCENTER or BOTTOM; 0 means TOP) of the whole block; gap is the space between
     * rows in pixels; wrap lets the selection wrap around the ends. The callers always pass 0, 0,
     * (byte) 2 and true/false for unused1, unused2, unused3 and unused4: their meaning is not known
     * and the menu ignores them.
     */
    public void setItems(String[] items, int x, int y, int gap, int unused1, int unused2,
            int vAnchor, int hAnchor, byte unused3, boolean wrap, boolean unused4) {
        this.items = items;
        this.x = x;
        this.y = y;
        this.gap = gap;
        this.vAnchor = vAnchor;
        // Only the horizontal bits are kept, so they combine cleanly with the TOP that paint adds.
        this.hAnchor = hAnchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        this.wrap = wrap;
        pendingMove = 0;
        pendingConfirm = false;
        confirmed = false;
        message = null;
        messageFrames = 0;
    }

    /**
     * Height in pixels of all rows with the gaps between them.
     */
    public int getHeight() {
        if (items == null || items.length == 0) {
            return 0;
        }
        // Example: 4 items in a 12-pixel font with gap 3 give 57.
        return items.length * GameUtil.getFontHeight(font) + (items.length - 1) * gap;
    }

    /**
     * Sets the space between rows in pixels.
     */
    public void setSpacing(int gap) {
        this.gap = gap;
    }

    /**
     * Whether moving past the first or last item wraps to the other end.
     */
    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setY(int y) {
        this.y = y;
    }

    /**
     * Replaces the text of one item.
     */
    public void setItem(String text, int index) {
        if (items != null && index >= 0 && index < items.length) {
            items[index] = text;
        }
    }

    public static int getSelected() {
        return selected;
    }

    /**
     * Selects an item; a value outside the items is put right on the next move.
     */
    public static void select(int index) {
        selected = index;
    }

    /**
     * Reads this frame's key presses; update applies them.
     */
    public void handleInput() {
        pendingMove = 0;
        // keyPrev wins when both keys are pressed in the same frame.
        if (GameUtil.isPrintableKey(GameUtil.keyPrev)) {
            pendingMove = -1;
        } else if (GameUtil.isPrintableKey(GameUtil.keyNext)) {
            pendingMove = 1;
        }
        pendingConfirm = GameUtil.isPrintableKey(GameUtil.keyStart)
                || GameUtil.isPrintableKey(KEY_LEFT_SOFT);
    }

    /**
     * Applies the keys read by handleInput: moves the selection, or marks it confirmed. The menu's
     * timing is counted in frames by animate, so elapsedMs is not needed here.
     */
    public void update(int elapsedMs) {
        int count = items == null ? 0 : items.length;
        // A selection outside the items, from select or from a shorter list, goes to 0 before the
        // move is applied.
        if (count > 0 && (selected < 0 || selected >= count)) {
            selected = 0;
        }
        if (count > 0 && pendingMove != 0) {
            int next = selected + pendingMove;
            // Without wrap the selection stops at the ends.
            if (next < 0) {
                next = wrap ? count - 1 : 0;
            } else if (next >= count) {
                next = wrap ? 0 : count - 1;
            }
            selected = next;
        }
        // A confirm on a frame that also moved is dropped, so the confirmed item is the one that
        // was highlighted.
        confirmed = count > 0 && pendingConfirm && pendingMove == 0;
        pendingMove = 0;
        pendingConfirm = false;
    }

    /**
     * True on the frame the selected item was confirmed.
     */
    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Ends the frame: the confirmation is used up and the message counts down.
     */
    public void animate() {
        confirmed = false;
        // Counts down only while positive. The message is cleared by the animate that brings the
        // count to 0.
        if (messageFrames > 0 && --messageFrames == 0) {
            message = null;
        }
    }

    public void paint(Graphics g) {
        // The font palette is shared GameUtil state, so it is saved here and restored after
        // drawing.
        int oldPalette = GameUtil.getFontPalette(font);
        if (items != null && items.length > 0) {
            int rowHeight = GameUtil.getFontHeight(font) + gap;
            int top = y;
            if ((vAnchor & Graphics.VCENTER) != 0) {
                // getHeight counts null items too, so the block keeps its full size.
                top = y - getHeight() / 2;
            } else if ((vAnchor & Graphics.BOTTOM) != 0) {
                top = y - getHeight();
            }
            for (int i = 0; i < items.length; i++) {
                // A null item leaves its row blank, and later rows do not move up.
                if (items[i] == null) {
                    continue;
                }
                GameUtil.setFontMode(font, i == selected ? PALETTE_SELECTED : PALETTE_NORMAL);
                GameUtil.drawFontText(g, items[i], x, top + i * rowHeight, hAnchor | Graphics.TOP, font);
            }
        }
        if (message != null) {
            int fontHeight = GameUtil.getFontHeight(font);
            // This gives 6 pixels of padding on each side and 4 above and below, with the box
            // bottom 48 pixels above the screen bottom. Example: font height 10 and text 60 wide
            // give a 72 by 18 box at screenHeight - 66.
            int w = GameUtil.textWidth(message, font) + 12;
            int h = fontHeight + 8;
            int boxX = (screenWidth - w) / 2;
            int boxY = screenHeight - 48 - h;
            g.setColor(0);
            g.fillRect(boxX, boxY, w, h);
            g.setColor(0xFFFFFF);
            // MIDP drawRect covers width + 1 pixels, so w - 1 keeps the border on the filled box.
            g.drawRect(boxX, boxY, w - 1, h - 1);
            GameUtil.setFontMode(font, PALETTE_NORMAL);
            GameUtil.drawFontText(g, message, screenWidth / 2, boxY + 4, Graphics.HCENTER | Graphics.TOP, font);
        }
        GameUtil.setFontMode(font, oldPalette);
    }

    /**
     * Shows text in a box near the bottom of the screen for delay frames (30 when delay is not
     * positive); a new layout clears it.
     */
    public void showMessage(String text, int delay) {
        message = text;
        messageFrames = delay > 0 ? delay : DEFAULT_MESSAGE_FRAMES;
    }
}
