import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one animation of an ImageSet at a screen position and draws it on
 * GameUtil.screenGraphics. The static part holds two small engines that the game reaches through
 * this class: the tile layers of a level (drawn from ImageSet tile sets) and the sound clips
 * (MMAPI players; any failure there only leaves the game silent).
 */
public class Sprite {

    ImageSet imageSet;
    int x;
    int y;
    /** Current animation. */
    int animation;
    /** Position within the current animation. */
    int frame;
    // plays left, -1 forever
    private int loops;
    private int elapsed;
    private boolean done;
    // ImageSet draw flags
    private int flags;

    public Sprite(ImageSet set, int x, int y) {
        imageSet = set;
        this.x = x;
        this.y = y;
        // Animation 0, played forever.
        setAnimation(0, -1);
    }

    /** Starts animation anim from its first frame, played loops times (-1: forever). */
    public void setAnimation(int anim, int loops) {
        animation = anim;
        this.loops = loops;
        frame = 0;
        elapsed = 0;
        done = false;
    }

    /**
     * Frame id shown now (like currentFrameId). Both callers compare it with frame ids: the fall
     * pose holds on frame 17, and the grapple swing takes one CollisionData step each time it
     * changes.
     */
    public int getFrameId() {
        return currentFrameId();
    }

    /** Number of frames of the current animation. */
    public int getFrameCount() {
        return imageSet == null ? 0 : imageSet.animationLength(animation);
    }

    /** Moves to position pos of the current animation. */
    public void seek(int pos) {
        // For an empty animation this gives 0.
        frame = Math.max(0, Math.min(pos, getFrameCount() - 1));
        elapsed = 0;
        done = false;
    }

    /** Frame id shown now, or -1. */
    public int currentFrameId() {
        return imageSet == null ? -1 : imageSet.frameAt(animation, frame);
    }

    /** True once an animation with a finite play count has shown its last frame to the end. */
    public boolean isAnimationDone() {
        // An empty animation counts as done.
        return done || getFrameCount() == 0;
    }

    /** MIDP Sprite transform: 0 none, 2 mirror, 1 vertical flip, 3 both. */
    public void setTransform(int t) {
        // MIDP TRANS_MIRROR (2) becomes flag bit 0, and TRANS_MIRROR_ROT180 (1) becomes flag bit
        // 1. Other transform bits are dropped.
        flags = ((t & 2) != 0 ? 1 : 0) | ((t & 1) != 0 ? 2 : 0);
    }

    /** Advances the animation by dt milliseconds. */
    public void update(int dt) {
        int n = getFrameCount();
        if (done || n == 0) {
            return;
        }
        // frame is package-visible, so it can lie past the end of the current animation.
        if (frame >= n) {
            frame = n - 1;
        }
        elapsed += dt;
        int d;
        // frameDuration is at least 1, so this loop ends. A large dt can step over several frames
        // in one call.
        while (elapsed >= (d = imageSet.frameDuration(animation, frame))) {
            elapsed -= d;
            if (frame + 1 < n) {
                frame++;
            } else if (loops < 0) {
                frame = 0;
            } else if (loops > 1) {
                loops--;
                frame = 0;
            } else {
                // The last frame stays on screen.
                done = true;
                elapsed = 0;
                return;
            }
        }
    }

    /** Draws the current frame at (x, y) on GameUtil.screenGraphics. */
    public void render() {
        Graphics g = GameUtil.screenGraphics;
        int n = getFrameCount();
        if (g != null && n > 0) {
            // Clamped because frame may lie past the end of a shorter animation.
            imageSet.drawFrame(g, imageSet.frameAt(animation, Math.min(frame, n - 1)), x, y, flags, 0, 0);
        }
    }

    // ---- tile layers ----

    /** Per layer: origin x, origin y (world pixels at the viewport's top-left), width, height (cells). */
    static int[][] layerInfo = new int[3][4];
    private static byte[][] layerCells = new byte[3][];
    private static byte[][] layerFlags = new byte[3][];
    private static ImageSet[] layerTiles = new ImageSet[3];
    private static boolean[] layerEnabled = new boolean[3];
    private static int viewWidth = 240;
    private static int viewHeight = 320;
    private static int tileWidth = 24;
    private static int tileHeight = 24;

    static void initViewport(int w, int h, int tileW, int tileH) {
        viewWidth = w;
        viewHeight = h;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * Loads a layer from its three level-file chunks (size, tile per cell, flags per cell) and
     * enables it. p, q, r and s are not used.
     */
    static void loadLayer(int layer, byte[] size, byte[] cells, byte[] cellFlags, ImageSet tiles,
            int p, int q, int r, int s) {
        int[] info = layerInfo[layer];
        info[0] = 0;
        info[1] = 0;
        // Width and height are little-endian 16-bit values. A chunk shorter than 4 bytes gives an
        // empty layer.
        info[2] = size != null && size.length >= 4 ? size[0] & 0xFF | (size[1] & 0xFF) << 8 : 0;
        info[3] = size != null && size.length >= 4 ? size[2] & 0xFF | (size[3] & 0xFF) << 8 : 0;
        // Too few cells for the stated size also empties the layer, so paintLayer never indexes
        // past cells. The layer is still enabled.
        if (cells == null || cells.length < info[2] * info[3]) {
            info[2] = 0;
            info[3] = 0;
        }
        layerCells[layer] = cells;
        layerFlags[layer] = cellFlags;
        layerTiles[layer] = tiles;
        layerEnabled[layer] = true;
    }

    static void setLayerOrigin(int layer, int x, int y) {
        layerInfo[layer][0] = x;
        layerInfo[layer][1] = y;
    }

    static void setEnabled(int layer, boolean enabled) {
        layerEnabled[layer] = enabled;
    }

    private static int floorDiv(int a, int b) {
        // Rounds toward negative infinity for b > 0. floorDiv(-1, 24) is -1 and floorDiv(-25, 24)
        // is -2, so a layer scrolled left of 0 still starts at the right column.
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /** Draws the visible cells of a layer into the viewport whose top-left is at (sx, sy). */
    static void paintLayer(Graphics g, int sx, int sy, int layer) {
        ImageSet tiles = layerTiles[layer];
        byte[] cells = layerCells[layer];
        if (!layerEnabled[layer] || tiles == null || cells == null) {
            return;
        }
        byte[] cellFlags = layerFlags[layer];
        int[] info = layerInfo[layer];
        int w = info[2];
        // The visible cells come from the layer origin; sx and sy only move the result on screen.
        int firstCol = Math.max(0, floorDiv(info[0], tileWidth));
        int firstRow = Math.max(0, floorDiv(info[1], tileHeight));
        int lastCol = Math.min(w - 1, floorDiv(info[0] + viewWidth - 1, tileWidth));
        int lastRow = Math.min(info[3] - 1, floorDiv(info[1] + viewHeight - 1, tileHeight));
        // The caller's clip is saved, narrowed to the viewport, then put back.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(sx, sy, viewWidth, viewHeight);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstCol; c <= lastCol; c++) {
                int i = r * w + c;
                int tile = cells[i] & 0xFF;
                // Tile 0xFF is an empty cell.
                if (tile != 0xFF) {
                    // Only bit 0 of a cell's flags is used. A missing or short flags chunk means
                    // no mirroring.
                    int mirror = cellFlags != null && i < cellFlags.length ? cellFlags[i] & 1 : 0;
                    // A mirrored tile turns about its right edge, so it stays in its cell.
                    tiles.drawFrame(g, tile, sx + c * tileWidth - info[0] + mirror * tileWidth,
                            sy + r * tileHeight - info[1], mirror, 0, 0);
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // ---- sound ----

    private static final int CHANNELS = 4;
    private static byte[][] soundData = new byte[0][];
    private static String[] soundTypes = new String[0];
    private static Player[] soundPlayers = new Player[0];
    private static boolean[] soundFailed = new boolean[0];
    private static Player[] channelPlayer = new Player[CHANNELS];
    private static int[] channelSound = { -1, -1, -1, -1 };

    static void initSounds(int count) {
        // Channels may hold the players about to be closed, so they are stopped first.
        suspend();
        for (int i = 0; i < soundPlayers.length; i++) {
            if (soundPlayers[i] != null) {
                try {
                    soundPlayers[i].close();
                } catch (Throwable t) {
                }
            }
        }
        soundData = new byte[count][];
        soundTypes = new String[count];
        soundPlayers = new Player[count];
        soundFailed = new boolean[count];
    }

    /**
     * Registers clip id. type indexes GameUtil's string table, where the MIME type is. With
     * prefetch the player is made now, otherwise on first play.
     */
    static void loadSound(byte[] data, int type, int id, boolean prefetch) {
        // Ids outside the count given to initSounds are ignored.
        if (id < 0 || id >= soundData.length) {
            return;
        }
        soundData[id] = data;
        soundTypes[id] = GameUtil.getString(type);
        if (prefetch) {
            player(id);
        }
    }

    // The player of clip id, made on first use; null when it cannot be made.
    private static Player player(int id) {
        // A clip whose player failed once is not tried again until initSounds.
        if (soundPlayers[id] == null && !soundFailed[id] && soundData[id] != null) {
            try {
                Player p = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), soundTypes[id]);
                p.realize();
                p.prefetch();
                soundPlayers[id] = p;
            } catch (Throwable t) {
                soundFailed[id] = true;
            }
        }
        return soundPlayers[id];
    }

    /** Plays clip id on a channel, loops times (0: forever), volume 0..100; x is not used. */
    static void playSound(int channel, int id, int loops, int volume, int x) {
        if (channel < 0 || channel >= CHANNELS || id < 0 || id >= soundData.length) {
            return;
        }
        // The channel is stopped even when the clip cannot play.
        stopSound(channel);
        Player p = player(id);
        if (p == null) {
            return;
        }
        try {
            // MMAPI rejects a loop count of 0, and -1 there means forever.
            p.setLoopCount(loops == 0 ? -1 : loops);
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
            // Each clip keeps one player that is reused, so every play rewinds to the start.
            p.setMediaTime(0);
            p.start();
            channelPlayer[channel] = p;
            channelSound[channel] = id;
        } catch (Throwable t) {
        }
    }

    static void stopSound(int channel) {
        if (channel < 0 || channel >= CHANNELS || channelPlayer[channel] == null) {
            return;
        }
        try {
            channelPlayer[channel].stop();
        } catch (Throwable t) {
        }
        channelPlayer[channel] = null;
        channelSound[channel] = -1;
    }

    static boolean isPlaying(int channel) {
        if (channel < 0 || channel >= CHANNELS || channelPlayer[channel] == null) {
            return false;
        }
        try {
            // A clip that reached its end is no longer STARTED, so this turns false even though
            // the channel still holds its player.
            return channelPlayer[channel].getState() == Player.STARTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Id of the clip playing on the channel, or -1. */
    static int getPlayingSound(int channel) {
        return isPlaying(channel) ? channelSound[channel] : -1;
    }

    /** Stops every channel (the game is hidden). */
    static void suspend() {
        for (int c = 0; c < CHANNELS; c++) {
            stopSound(c);
        }
    }

    /**
     * Called on every frame while the game is frozen. Nothing here runs on its own clock
     * (animations advance by the time callers pass to update), so there is nothing to reset.
     */
    static void resetTimers() {
    }
}
