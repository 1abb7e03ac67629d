/**
 * A placed object with a world position, a type code and an optional symbol and animation; drawing
 * and hit tests work relative to a caller-supplied origin.
 */
public final class Entity {

    Sprite sprite;
    int switchOnId;
    int switchOffId;
    int id;
    private int flags;
    int textId;
    int posX;
    int posY;
    int state;
    int type;
    int activeState;
    int drawOffsetX;
    int drawOffsetY;

    public Entity(ImageSet images, final int type, int x, int y) {
	textId = -1;
	switchOnId = 1;
	switchOffId = -1;
	id = 0;
	drawOffsetX = 0;
	drawOffsetY = 0;
	hitBox = new int[4];
	posX = x;
	posY = y;
	this.type = type;
	sprite = new Sprite(images, x, y);
	sprite.setAnimation(0, -1);
	state = 0;
    }

    int[] hitBox;

    /**
     * Only types 102, 104 and 107 move their animation; for other types the sprite stays where it
     * was.
     */
    public final void alignTo(int originX, int originY) {
	switch (type) {
	case 102:
	case 104:
	case 107:
	    sprite.x = posX - originX;
	    sprite.y = posY - originY;
	    break;
	}
    }

    /**
     * The symbol is skipped when textId is -1 or 255 and for type 105; only types 102, 104 and 107
     * draw their animation.
     */
    public final void draw(int originX, int originY) {
	if (textId != -1 && textId != 255 && type != 105) {
	    GameUtil.setFontMode(1, 0);
	    GameUtil.drawFontText(GameUtil.screenGraphics, GameUtil.getTextString(textId), posX - originX + drawOffsetX, posY
		    - originY + drawOffsetY, 1, 1);
	}
	switch (type) {
	case 102:
	    sprite.render();
	    break;

	case 103:
	case 106:
	default:
	    break;

	case 104:
	case 107:
	    sprite.render();
	    break;
	}
    }

    public final int getType() {
	return type;
    }

    public final int getSwitchOnId() {
	return switchOnId;
    }

    public final int getSwitchOffId() {
	return switchOffId;
    }

    public final boolean isEnabled() {
	return (flags & 2) != 0;
    }

    /**
     * Bit 2 of flags holds the enabled state; setId is not read.
     */
    final void setEnabled(int setId, boolean enabled) {
	if (enabled) {
	    flags |= 2;
	} else {
	    // -3 is every bit except 2, so this clears only the enabled bit.
	    flags &= -3;
	}
    }

    /**
     * variant is not read; the animation always restarts with -1 as its second argument.
     */
    public final void setState(int state, int variant) {
	this.state = state;
	sprite.setAnimation(state, -1);
    }

    public final boolean isActive() {
	return activeState == 1;
    }

    /**
     * True when the point shifted by hitBox[0..1] lies inside the given rectangle widened left and
     * up by hitBox[2..3]; all edges count as inside.
     */
    public final boolean overlaps(int rectX, int rectY, int width,
	    int height) {
	if (posX + hitBox[0] <= rectX + width && posY + hitBox[1] <= rectY + height && posX + hitBox[0] >= rectX - hitBox[2] && posY
		+ hitBox[1] >= rectY - hitBox[3]) {
	    return true;
	}
	return false;
    }

    /**
     * This constructor creates no Sprite, so sprite stays null and calling alignTo or draw on
     * types 102, 104 or 107 would throw.
     */
    public Entity(int type, int x, int y) {
	switchOnId = 1;
	switchOffId = -1;
	id = 0;
	textId = -1;
	state = -1;
	activeState = 0;
	drawOffsetX = 0;
	drawOffsetY = 0;
	hitBox = new int[4];
	posX = x;
	posY = y;
	this.type = type;
    }
}
