/**
 * A placed object with a world position, a type code and an optional symbol and animation; drawing
 * and hit tests work relative to a caller-supplied origin.
 */
public final class Entity {

    Sprite animation;
    int frame;
    int index;
    int timer;
    private int flags;
    int image;
    int posX;
    int posY;
    int pendingState;
    int type;
    int activeState;
    int drawOffsetX;
    int drawOffsetY;

    public Entity(ImageSet images, final int type, int x, int y) {
	image = -1;
	frame = 1;
	index = -1;
	timer = 0;
	drawOffsetX = 0;
	drawOffsetY = 0;
	hitBox = new int[4];
	posX = x;
	posY = y;
	this.type = type;
	animation = new Sprite(images, x, y);
	animation.setAnimation(0, -1);
	pendingState = 0;
    }

    int[] hitBox;

    /**
     * Only types 102, 104 and 107 move their animation; for other types the sprite stays where it
     * was.
     */
    public final void alignTo(int startX, int startY) {
	switch (type) {
	case 102:
	case 104:
	case 107:
	    animation.x = posX - startX;
	    animation.y = posY - startY;
	    break;
	}
    }

    /**
     * The symbol is skipped when image is -1 or 255 and for type 105; only types 102, 104 and 107
     * draw their animation.
     */
    public final void draw(int playerX, int playerY) {
	if (image != -1 && image != 255 && type != 105) {
	    GameUtil.setFontMode(1, 0);
	    GameUtil.drawFontText(GameUtil.screenGraphics, GameUtil.getTextString(image), posX - playerX + drawOffsetX, posY
		    - playerY + drawOffsetY, 1, 1);
	}
	switch (type) {
	case 102:
	    animation.render();
	    break;

	case 103:
	case 106:
	default:
	    break;

	case 104:
	case 107:
	    animation.render();
	    break;
	}
    }

    public final int getType() {
	return type;
    }

    public final int getFrame() {
	return frame;
    }

    public final int getIndex() {
	return index;
    }

    public final boolean isSelected() {
	return (flags & 2) != 0;
    }

    /**
     * Bit 2 of flags holds the selection; setId is not read.
     */
    final void setSelected(int setId, boolean flag) {
	if (flag) {
	    flags |= 2;
	} else {
	    // -3 is every bit except 2, so this clears only the selection bit.
	    flags &= -3;
	}
    }

    /**
     * variant is not read; the animation always restarts with -1 as its second argument.
     */
    public final void setState(int state, int variant) {
	pendingState = state;
	animation.setAnimation(state, -1);
    }

    public final boolean isActive() {
	return activeState == 1;
    }

    /**
     * True when the point shifted by hitBox[0..1] lies inside the given rectangle widened left and
     * up by hitBox[2..3]; all edges count as inside.
     */
    public final boolean overlaps(int entityX, int entityY, int width,
	    int height) {
	if (posX + hitBox[0] <= entityX + width && posY + hitBox[1] <= entityY + height && posX + hitBox[0] >= entityX - hitBox[2] && posY
		+ hitBox[1] >= entityY - hitBox[3]) {
	    return true;
	}
	return false;
    }

    /**
     * This constructor creates no Sprite, so animation stays null and calling alignTo or draw on
     * types 102, 104 or 107 would throw.
     */
    public Entity(int type, int x, int y) {
	frame = 1;
	index = -1;
	timer = 0;
	image = -1;
	pendingState = -1;
	activeState = 0;
	drawOffsetX = 0;
	drawOffsetY = 0;
	hitBox = new int[4];
	posX = x;
	posY = y;
	this.type = type;
    }
}
