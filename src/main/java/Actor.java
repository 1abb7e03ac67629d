/**
 * A pooled world object: enemies, pickups, doors, levers, projectiles and the boss parts.
 * GameUtil fills its 120 slots with new Actor() once and reuses a slot whose flag 2 is clear
 * (reset, then setSheet with the sprite sheet). An actor plays one animation of its sheet and
 * holds the per-type AI values; GameUtil's updateActors dispatches on type.
 *
 * Flags (masks): 2 slot in use, 4 active/hittable, 8 airborne, 16 facing left (mirrored),
 * 32 has seen the player, 64 trigger done, 128/256 seek/hang, 512 stunned, 1024 hit flash,
 * 2048/4096/8192 attack latches, 16384..131072 boss phases, 262144 near the player,
 * 524288 blinking (not hittable), 0x100000 split. Clearing 2 and 4 removes the actor.
 */
public final class Actor {

    /** Health of an actor that no caller gives a health value. */
    private static final short DEFAULT_HEALTH = 100;
    /** Longest time one setPose call advances the animation, in ms. */
    private static final int MAX_STEP_MS = 200;

    short x;
    short y;
    short velX;
    short velY;
    /** Actor type: which AI runs (GameUtil.updateActors). */
    byte type;
    /** Sheet index in GameUtil.sprites and GameUtil.collisionBoxes. */
    byte spriteId;
    /** Animation player of the sheet; null when the sheet is not loaded. */
    Sprite sprite;
    /** The 8 collision probes (x, y offsets from the actor), see setProbes. */
    short[][] probes = new short[8][2];
    /** Frame id shown now (index into GameUtil.collisionBoxes[spriteId]). */
    byte frame;
    /** AI state; for doors, levers and switches the index of their link. */
    byte state;
    /** General countdown: cooldown between attacks, pickup lifetime, spawn delay. */
    short cooldown;
    short health;
    /** Visible: the actor is drawn only while this is true (blinking toggles it). */
    boolean visible;
    /** Hit-flash countdown while flag 1024 is set. */
    byte hitFlashTimer;
    /** Blink countdown while flag 524288 is set. */
    byte blinkTimer;
    /** Stun countdown while flag 512 is set. */
    byte stunTimer;
    /** Attack repeats left. */
    byte attacksLeft;
    /** Swing: -1, 0 or 1 (gate under probe 6 or 7), or the 0/1 bob direction. */
    byte swing;
    /** Sight point the actor steers to (its spawn point at first); for type 28 sightY is a countdown. */
    short sightX;
    short sightY;
    /** Row in GameUtil.doorActors of the actors this one spawns. */
    byte spawnGroup;
    /** Type 11: gate row it stands on, gate row it seeks, last row a seek started from. */
    byte currentGate;
    byte goalGate;
    byte lastSeekGate;
    /** Type 11: a seek jump was already tried from this row. */
    boolean seekTried;
    /** Hurt sound variant, 0..2. */
    int hurtSoundStep;

    private int flags;
    private short lastY;
    // animation set by setPose, -1 before the first one
    private int anim;
    private long lastTick;
    private final int[] box = new int[4];

    public Actor() {
        reset();
    }

    /** Clears the slot for reuse, including the sheet and the sprite. */
    void reset() {
        x = y = velX = velY = 0;
        type = 0;
        flags = 0;
        spriteId = 0;
        sprite = null;
        frame = 0;
        // -1 makes the next setPose restart the animation whatever pose it asks for.
        anim = -1;
        clearProbes();
        state = 0;
        cooldown = 0;
        health = DEFAULT_HEALTH;
        visible = true;
        hitFlashTimer = blinkTimer = stunTimer = attacksLeft = swing = 0;
        sightX = sightY = lastY = 0;
        spawnGroup = currentGate = goalGate = lastSeekGate = 0;
        seekTried = false;
        hurtSoundStep = 0;
    }

    /** Sets the sprite sheet; a sheet the level did not load gives a sprite that draws nothing. */
    void setSheet(byte sheet) {
        spriteId = sheet;
        sprite = new Sprite(GameUtil.sprites[sheet], x, y);
        anim = -1;
        frame = currentFrameId();
        // Probes stay zero until setProbes is called for the new sheet.
        clearProbes();
    }

    /** Drops the sprite of a removed actor; the sheet index stays. */
    void release() {
        sprite = null;
        anim = -1;
    }

    // ---- flags ----

    boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    void addFlag(int mask) {
        flags |= mask;
    }

    void clearFlag(int mask) {
        flags &= ~mask;
    }

    /** Switches flag number bit (mask 1 << bit) on or off. */
    void setFlagBit(int bit, boolean on) {
        if (on) {
            // Java masks shift counts to 5 bits, so bit 32 acts as bit 0, and bit 31 is the sign
            // bit.
            flags |= 1 << bit;
        } else {
            flags &= ~(1 << bit);
        }
    }

    boolean hasFlagBit(int bit) {
        return (flags & (1 << bit)) != 0;
    }

    // ---- animation ----

    /**
     * Plays animation pose (looping, or once) and returns the frame id shown now. The animation
     * restarts only when pose changes; otherwise it advances by the time since the last call.
     */
    byte setPose(int pose, boolean loop) {
        if (sprite != null) {
            long now = System.currentTimeMillis();
            if (pose != anim) {
                // A new pose restarts the sprite: -1 for looping, 1 for playing once.
                sprite.setAnimation(pose, loop ? -1 : 1);
                anim = pose;
            } else if (now > lastTick) {
                sprite.update(now - lastTick > MAX_STEP_MS ? MAX_STEP_MS : (int) (now - lastTick));
            }
            // Stamped on every call, a restart included, so the next step counts from here.
            lastTick = now;
            frame = currentFrameId();
        }
        return frame;
    }

    /** Frame id shown now. */
    byte getPose() {
        return frame;
    }

    /** Position within the current animation. */
    int getPhase() {
        if (sprite == null) {
            return 0;
        }
        // Clamped to the last frame in case the position runs past it; a negative position becomes
        // 0.
        int pos = Math.min(sprite.frame, sprite.getFrameCount() - 1);
        return pos < 0 ? 0 : pos;
    }

    /** True once a play-once animation has ended (or there is nothing to play). */
    boolean isDone() {
        return sprite == null || sprite.isAnimationDone();
    }

    private byte currentFrameId() {
        int id = sprite == null ? 0 : sprite.currentFrameId();
        // A negative id becomes 0, the first frame.
        return (byte) (id < 0 ? 0 : id);
    }

    // ---- collision ----

    /**
     * {x, y, w, h} of the current frame's collision box, relative to (x, y). The array is this
     * actor's own and is refilled by the next call.
     */
    int[] getHitBox() {
        short[] b = hitBoxRow();
        for (int i = 0; i < 4; i++) {
            // All zeros when the sheet or frame has no box.
            box[i] = b == null ? 0 : b[i];
        }
        return box;
    }

    /** True if the hit box overlaps the rectangle (rx, ry, rw, rh). */
    boolean intersects(int rx, int ry, int rw, int rh) {
        short[] b = hitBoxRow();
        if (b == null) {
            return false;
        }
        int left = x + b[0];
        int top = y + b[1];
        // Strict comparisons: boxes that only share an edge do not intersect, so left 0, width 10
        // against rx 10 gives false.
        return left < rx + rw && rx < left + b[2] && top < ry + rh && ry < top + b[3];
    }

    // row of GameUtil.collisionBoxes for the current sheet and frame, or null
    private short[] hitBoxRow() {
        short[][][] all = GameUtil.collisionBoxes;
        // A sheet index outside collisionBoxes gives no box.
        return all != null && spriteId >= 0 && spriteId < all.length ? frameBox(all[spriteId]) : null;
    }

    /**
     * Builds the 8 probes from the current frame's box in sheetBoxes (the sheet's
     * collisionBoxes): 0 top centre, 1 bottom centre, 2 left, 3 right, 4/5 top -8/+8,
     * 6/7 bottom -8/+8.
     */
    void setProbes(short[][] sheetBoxes) {
        short[] b = frameBox(sheetBoxes);
        int w = b == null ? 0 : b[2];
        int h = b == null ? 0 : b[3];
        // Probes use only the box's width and height, centred on (x, y). A 20 x 32 box gives probe
        // 0 at (0, -16), probe 3 at (10, 0) and probe 6 at (-8, 16); h = 33 also gives ±16.
        setProbe(0, 0, -(h / 2));
        setProbe(1, 0, h / 2);
        setProbe(2, -(w / 2), 0);
        setProbe(3, w / 2, 0);
        setProbe(4, -8, -(h / 2));
        setProbe(5, 8, -(h / 2));
        setProbe(6, -8, h / 2);
        setProbe(7, 8, h / 2);
    }

    short[][] getProbes() {
        return probes;
    }

    private short[] frameBox(short[][] sheetBoxes) {
        return sheetBoxes != null && frame >= 0 && frame < sheetBoxes.length ? sheetBoxes[frame] : null;
    }

    private void setProbe(int i, int px, int py) {
        probes[i][0] = (short) px;
        probes[i][1] = (short) py;
    }

    private void clearProbes() {
        for (int i = 0; i < probes.length; i++) {
            setProbe(i, 0, 0);
        }
    }

    // ---- accessors used with call syntax ----

    short getX() {
        return x;
    }

    void setX(short x) {
        this.x = x;
    }

    short getY() {
        return y;
    }

    void setY(short y) {
        this.y = y;
    }

    short getDx() {
        return velX;
    }

    short getDy() {
        return velY;
    }

    void setDy(short dy) {
        velY = dy;
    }

    byte getType() {
        return type;
    }

    byte getSpriteId() {
        return spriteId;
    }

    byte getMode() {
        return state;
    }

    void setMode(byte mode) {
        state = mode;
    }

    short getTimer() {
        return cooldown;
    }

    void setTimer(short timer) {
        cooldown = timer;
    }

    short getHealth() {
        return health;
    }

    void setHealth(short health) {
        this.health = health;
    }

    boolean isVisible() {
        return visible;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    byte getHitFlashTimer() {
        return hitFlashTimer;
    }

    void setHitFlashTimer(byte t) {
        hitFlashTimer = t;
    }

    byte getBlinkTimer() {
        return blinkTimer;
    }

    void setBlinkTimer(byte t) {
        blinkTimer = t;
    }

    byte getStunTimer() {
        return stunTimer;
    }

    void setStunTimer(byte t) {
        stunTimer = t;
    }

    byte getAttacksLeft() {
        return attacksLeft;
    }

    void setAttacksLeft(byte n) {
        attacksLeft = n;
    }

    byte getSwing() {
        return swing;
    }

    void setSwing(byte swing) {
        this.swing = swing;
    }

    short getSightX() {
        return sightX;
    }

    void setSightX(short sx) {
        sightX = sx;
    }

    short getSightY() {
        return sightY;
    }

    void setSightY(short sy) {
        sightY = sy;
    }

    short getLastY() {
        return lastY;
    }

    void setLastY(short ly) {
        lastY = ly;
    }
}
