/*
 * Wraps text into lines, frames them in a 211-pixel-wide panel of skin tiles and shows one page at
 * a time. loadSkin must run before setText, which divides by the skin's tile sizes and fills the
 * layout fields that paint reads. handleInput pages through the lines, and tick advances the
 * counter behind the blinking scroll arrows.
 */
import javax.microedition.lcdui.Graphics;

public final class ListMenu extends BaseScreen {

    // true: rows are centred vertically; false: rows start at textY
    private boolean centerRows;

    /**
     * Static, so each constructor call resets it for every instance.
     */
    private static int backgroundColor;
    private int arrowColor;
    private int centerX;
    private int centerY;
    private int panelWidth;
    private int panelHeight;
    private boolean needsLayout;
    private int textX;
    private int textY;
    private int textWidth;
    private int rowAreaHeight;
    private int visibleRows;
    private int margin;
    private int arrowHeight;
    private int lineHeight;
    private int lineSpacing;
    private int columnCount;
    private int rowCount;
    private byte scrollIndex;
    private String lines[];
    private int lineCount;

    public ListMenu() {
	centerRows = true;
	backgroundColor = 1186594;
	arrowColor = 0xfee39a;
	centerX = 0;
	centerY = 0;
	panelWidth = 0;
	panelHeight = 0;
	needsLayout = false;
	textX = 0;
	textY = 0;
	textWidth = 0;
	rowAreaHeight = 0;
	visibleRows = 0;
	margin = 0;
	arrowHeight = 0;
	lineHeight = 0;
	lineSpacing = 2;
	columnCount = 0;
	rowCount = 0;
	scrollIndex = 0;
	lines = null;
	lineCount = 0;
    }

    /**
     * Unlike the no-argument constructor, passes 1 to the superclass and presets font, line
     * height, margin and arrow size.
     */
    public ListMenu(byte dummy) {
	super(1);
	centerRows = true;
	backgroundColor = 1186594;
	arrowColor = 0xfee39a;
	centerX = 0;
	centerY = 0;
	panelWidth = 0;
	panelHeight = 0;
	needsLayout = false;
	textX = 0;
	textY = 0;
	textWidth = 0;
	rowAreaHeight = 0;
	visibleRows = 0;
	margin = 0;
	arrowHeight = 0;
	lineHeight = 0;
	lineSpacing = 2;
	columnCount = 0;
	rowCount = 0;
	scrollIndex = 0;
	lines = null;
	lineCount = 0;
	font = 1;
	lineHeight = GameUtil.getFontHeight(font);
	margin = 7;
	arrowHeight = 4;
    }

    /**
     * Only text, y and height are used; height is the panel height, and the width is fixed at 211
     * around x 120.
     */
    public final void setText(String text, int x, int y, int gapBelow,
	    int height, int par, int width, boolean flush) {
	needsLayout = false;
	font = 1;
	lineHeight = GameUtil.getFontHeight(font);
	lineSpacing = 2;
	// Inner text width; with 8-pixel side tiles and margin 7 this is 211 - 16 - 7 - 6 = 182.
	textWidth = 211 - (leftTileWidth + rightTileWidth) - margin - 6;
	rowAreaHeight = height
		- (topTileHeight + bottomTileHeight);
	lines = GameUtil.wrapText(text, textWidth, font, 200);
	lineCount = lines.length;
	centerX = 120;
	centerY = y;
	panelWidth = 211;
	panelHeight = height;
	// 211 / 2 is 105 in integer division, so with an 8-pixel left tile textX is 120 - 105 + 14 =
	// 29.
	textX = (centerX - 211 / 2 + (leftTileWidth + 6));
	// One extra tile covers the remainder: 211 / 16 + 1 = 14 tiles span 224 pixels and paint clips
	// the overflow.
	columnCount = panelWidth
		/ topTileWidth + 1;
	rowCount = panelHeight
		/ leftTileHeight + 1;
	scrollIndex = 0;
	// Whole rows that fit; with rowAreaHeight 90 and a 12-pixel font, 90 / 14 = 6.
	visibleRows = (byte) (rowAreaHeight / (GameUtil.getFontHeight(font) + lineSpacing));
	// Centres those rows in the row area: 90 - 6 * 14 leaves 6 pixels, so textY is centerY - 45 +
	// 3.
	textY = (centerY - rowAreaHeight / 2
		+ (rowAreaHeight - visibleRows
			* (GameUtil.getFontHeight(font) + lineSpacing)) / 2);
	centerRows = true;
    }

    public final void tick() {
	frameCount += 1;
    }

    private int topTileWidth;
    public int topTileHeight;
    private int bottomTileWidth;
    public int bottomTileHeight;
    private int leftTileWidth;
    private int leftTileHeight;
    private int rightTileWidth;
    private int rightTileHeight;
    private int cornerWidth;
    private int cornerHeight;
    private ImageSet skin;

    /**
     * Frames 4 to 7 are the top, bottom, left and right edges as paint places them; frame 0 sizes
     * the corner clip.
     */
    public final void loadSkin() {
	skin = GameUtil.loadModel(1, true, true);
	topTileWidth = skin.frameWidth(4);
	topTileHeight = skin.getFrameHeight(4);
	bottomTileWidth = skin.frameWidth(5);
	bottomTileHeight = skin.getFrameHeight(5);
	leftTileWidth = skin.frameWidth(6);
	leftTileHeight = skin.getFrameHeight(6);
	rightTileWidth = skin.frameWidth(7);
	rightTileHeight = skin.getFrameHeight(7);
	cornerWidth = skin.frameWidth(0);
	cornerHeight = skin.getFrameHeight(0);
    }

    public final void paint(Graphics g2d) {
	// The background starts 2 pixels inside the edge tiles and is 4 pixels larger, so it reaches 2
	// pixels under each tile.
	g2d.setColor(backgroundColor);
	g2d.fillRect(centerX - panelWidth / 2
		+ leftTileWidth - 2, centerY - panelHeight / 2
		+ topTileHeight - 2, panelWidth
		- leftTileWidth - rightTileWidth + 4,
		panelHeight - topTileHeight
			- bottomTileHeight + 4);
	// Narrowing the clip by half a corner on each side keeps the horizontal edge tiles from
	// drawing past the corner areas.
	GameUtil.setClipRect(g2d, centerX - panelWidth / 2
		+ cornerWidth / 2, centerY - panelHeight / 2,
		panelWidth - cornerWidth,
		panelHeight, true, GameUtil.screenHeight);
	for (int n = 0; n < columnCount; n++) {
	    skin.drawFrame(g2d, 4, centerX - panelWidth
		    / 2 + n * topTileWidth, centerY
		    - panelHeight / 2, 0, 0, 0);
	    skin.drawFrame(g2d, 5, centerX - panelWidth
		    / 2 + n * bottomTileWidth, centerY
		    + panelHeight / 2, 0, 0, 0);
	}

	GameUtil.setClipRect(g2d, centerX - panelWidth / 2,
		centerY - panelHeight / 2 + cornerHeight / 2,
		panelWidth,
		panelHeight - cornerHeight, true, GameUtil.screenHeight);
	for (int n = 0; n < rowCount; n++) {
	    skin.drawFrame(g2d, 6, centerX - panelWidth
		    / 2, centerY - panelHeight / 2
		    + n * leftTileHeight, 0, 0, 0);
	    skin.drawFrame(g2d, 7, centerX + panelWidth
		    / 2, centerY - panelHeight / 2
		    + n * rightTileHeight, 0, 0, 0);
	}

	GameUtil.setClipRect(g2d, 0, 0, 240, 320, true, GameUtil.screenHeight);
	skin.drawFrame(g2d, 0, centerX - panelWidth
		/ 2 + leftTileWidth, centerY
		- panelHeight / 2 + topTileHeight, 0, 0,
		0);
	skin.drawFrame(g2d, 1, centerX + panelWidth
		/ 2 - rightTileWidth, centerY
		- panelHeight / 2 + topTileHeight, 0, 0,
		0);
	skin.drawFrame(g2d, 2, centerX + panelWidth
		/ 2 - rightTileWidth, centerY
		+ panelHeight / 2 - bottomTileHeight,
		0, 0, 0);
	skin.drawFrame(g2d, 3, centerX - panelWidth
		/ 2 + leftTileWidth, centerY
		+ panelHeight / 2 - bottomTileHeight,
		0, 0, 0);

	int oldPalette = GameUtil.getFontPalette(font);
	GameUtil.setFontMode(font, 0);
	// Lines on this page, the lesser of visibleRows and the lines left: 10 lines, scrollIndex 6
	// and 6 rows give 4.
	int pageLineCount = 0;
	for (int j = scrollIndex; j < lineCount
		&& pageLineCount < visibleRows; j++) {
	    pageLineCount++;
	}
	// Centres the page on centerY: 4 rows of 14 pixels start at centerY - 28, so a short last page
	// is centred too.
	int y = centerY
		- pageLineCount * (lineHeight + lineSpacing) / 2;
	int row = 0;
	try {
	    for (int n = scrollIndex; n < lineCount
		    && row < visibleRows; row++, n++) {
		if (centerRows) {
		    GameUtil.drawText(g2d, lines[n], textX,
			    y + (lineHeight + lineSpacing) * row,
			    textWidth, 1, font);
		} else {
		    GameUtil.drawText(g2d, lines[n], textX, textY
			    + (lineHeight + lineSpacing) * row, textWidth,
			    4, font);
		}
	    }

	} catch (Exception e) {
	}
	// scroll arrows blink
	if (frameCount % 10 != 0) {
	    // Arrows are placed from textY and the right end of the text area in both modes; the up
	    // arrow shows once scrolled past the first line.
	    if (scrollIndex > 0) {
		GameUtil.fillTriangle(g2d, textX + textWidth - 4,
			textY + 1, 0, arrowHeight,
			arrowColor);
	    }
	    if (lineCount > visibleRows) {
		// The down arrow shows while another page remains; with 10 lines and 6 rows it shows at
		// index 0 but not at 6.
		if (scrollIndex < lineCount - visibleRows) {
		    GameUtil.fillTriangle(g2d, textX + textWidth - 4,
			    textY
				    + (visibleRows
					    * (GameUtil.getFontHeight(font) + lineSpacing) - lineSpacing)
				    - arrowHeight - 1,
			    1, arrowHeight, arrowColor);
		}
	    }
	}
	GameUtil.setFontMode(font, oldPalette);
	GameUtil.setClipRect(g2d, 0, 0, 240, 320, true, GameUtil.screenHeight);
    }

    /**
     * keyMask is not read. Previous moves back a page, clamped at 0; next advances a page only
     * while lines lie past it, so 10 lines with 6 rows give index 0, then 6, then stop.
     */
    public final void handleInput(int keyMask) {
	if (GameUtil.isPrintableKey(GameUtil.keyPrev)) {
	    scrollIndex = (byte) (scrollIndex - visibleRows);
	    if (scrollIndex < 0) {
		scrollIndex = 0;
	    }
	}
	if (GameUtil.isPrintableKey(GameUtil.keyNext)) {
	    if (scrollIndex < lineCount
		    - visibleRows) {
		scrollIndex = (byte) (scrollIndex + visibleRows);
	    }
	}
    }

    public final int getVisibleRows() {
	return visibleRows;
    }

}
