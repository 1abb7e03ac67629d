import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends Canvas implements Runnable, Offsets
{
    /**
     * Fixed 1024-byte scratch area shared by all the byte and bool readers and writers, and filled
     * by loadBuffer.
     */
    private static byte[] dataBuffer = new byte[1024];
    private static int bufferPos;
    private static int tickCounter;
    private static String[] labels;
    private int levelIndex;
    private int lastIndex;
    private int prevState;
    private Sprite currentMenu;
    private int[] menuParams;
    private String[] labels2;
    private static int scrollOffset;
    private static String appTitle;
    private static short[] hintShortTable;
    private static int[] xOffsets = new int[] {46, 48, 47, 52, 53, 43, 44, 51, 54};
    private static int[] yOffsets = new int[] {49, 48, 47, 52, 53, 43, 44, 51, 54};
    private static int[] optionIconsAlt = new int[] {36, 40, 159};
    private static int[] optionIconsHelp = new int[] {42, 57, 44, 36, 45, 54, 159};
    private static int[] tileFlags = new int[] {70, 71, 72, 73, 74};
    private static int[] heights;
    private static int loadStep;
    private static int fadeLevel;
    private static int itemCount3;
    private static int columnIndex;
    private static int elapsedTicks2;
    private static int frameStep;
    private static int holdFrames;
    private static int lastKey3;
    private static Sprite overlaySprite;
    private static Sprite panelSprite;
    private static int hudTimer;
    private static int aimAngle = 0;
    private static int counter = -1;
    private static int bodyKey = -1;
    private static int difficulty = 1;
    private static String statusText;
    private static String[] menuLabels;
    private static String infoText;
    private static String titleText;
    private boolean needsRepaint;
    private byte[] cheatCode;
    private byte cheatPos = 0;
    private boolean gameOver;
    private boolean soundOn;
    private boolean infiniteLives;
    private byte difficulty2;
    private boolean infiniteGrenades = false;
    private static int frameTicks = 0;
    private static int frameCounter = 0;
    private static ImageSet[] fonts = new ImageSet[2];
    private StringBuffer textBuffer;
    private int[] cursorPos;
    private byte[] fileBytes;
    private byte[] candidateIndices;
    public static ImageSet[] sprites;
    private static ImageSet[] fonts2 = new ImageSet[2];
    private static Sprite[] actorStates = new Sprite[2];
    private static int[] bounds = new int[4];
    private static ImageSet[] menuSprites;
    private static byte[] mapCodes;
    private ImageSet hud;
    private ImageSet backLayer;
    private ImageSet cursorSprite;
    private ImageSet background;
    private ImageSet bulletSprite;
    private ImageSet font;
    private ImageSet footerFont;
    private ImageSet backgroundSprite;
    private static Sprite rangeSprite;
    private ImageSet backSprite;
    private ImageSet cursorSprite3;
    private int[][] animSequences;
    private ImageSet creatureSprite;
    private ImageSet levelSheet;
    private ImageSet frameSprite;
    private byte isActive;
    private boolean active;
    private byte[] hudFrames;
    private String currentTitle;
    private int bonusTimer;
    private int stageTimer;
    private boolean doubleSpeed;
    private int elapsedTicks;
    private static byte screenState = 0;
    private static byte endState = -1;
    private static byte confirmState = -1;
    private static byte nextScreen = -1;
    private static byte subState = 0;
    private Hero menu;
    private static byte soundIdA = -1;
    private static byte soundIdB = -1;
    private static byte deathCount = -1;
    private static String[] menuItems = null;
    private ListMenu clock;
    private int fadeAlpha;
    private boolean fadeIn;
    private long lastTick;
    /**
     * rankIndices and rankValues are parallel 15-entry tables. Entry i pairs group rankIndices[i]
     * (1 to 3) with step rankValues[i] (1 to 5), so both must keep the same length and order.
     */
    private static byte[] rankIndices = new byte[] {
        (byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)2, (byte)2, (byte)2, (byte)2, (byte)2, 
        (byte)3, (byte)3, (byte)3, (byte)3, (byte)3, 
    };
    private static byte[] rankValues = new byte[] {
        (byte)1, (byte)2, (byte)3, (byte)4, (byte)5, (byte)1, (byte)2, (byte)3, (byte)4, (byte)5, 
        (byte)1, (byte)2, (byte)3, (byte)4, (byte)5, 
    };
    private static boolean[] flags = new boolean[] {
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, 
    };
    private byte stage;
    private boolean exitRequested;
    private static boolean introShown = false;
    private static byte difficulty3 = 1;
    private static byte maxLevel = 1;
    private Random random;
    private static int mapWidth;
    private static int mapHeight;
    private static int offsetX;
    private static int offsetY;
    private byte[][] grid;
    private byte[][] spawnTable;
    private byte[][] itemPoints;
    private byte[][] doorPoints;
    private byte cellX;
    private byte cellY;
    private short tileSize;
    private long elapsedTime;
    private byte difficulty4;
    private boolean hasSave;
    private boolean[] buttonHeld;
    private short[] buttonX;
    private short[] buttonY;
    private int[] buttonTimers;
    private byte defaultDir;
    private byte dirBackup;
    private byte[][] initialSpawns;
    private byte[][] savedPickups;
    private byte[][] initialItems;
    private short[] sinTable;
    private int combo;
    private byte activeIndex;
    private boolean twoPlayers;
    private short[] playerX;
    private short[] playerY;
    private short[] savedPos;
    private boolean[] playerAlive;
    private short[] bossX;
    private short[] healthPoints;
    private byte[] animState;
    private byte[] animDelay;
    private int[] flags2;
    public static short[][][] hitboxData = null;
    private short[] baseX;
    private short[] baseY;
    private byte[] actorFrames;
    private byte[] animTimer2;
    private byte[][][] frameData;
    private short[][] hitboxes;
    private byte[] animFrame2;
    private byte[] jumpHeight;
    private byte[] fallSpeed;
    private byte[] ammo;
    private byte[] friction;
    private byte[] attackTimer;
    private byte coinCount;
    private boolean[] visited;
    private short cameraX;
    private short cameraY;
    private short halfX;
    private short halfY;
    private short worldWidth;
    private short worldHeight;
    private int[] health;
    private int[] baseX2;
    private byte cameraMode;
    private byte maxLevel2;
    private int armorValue;
    private int[] bestTimes;
    private boolean loaded;
    private short[][][] boxOffsets;
    private Actor[] actors;
    private Actor[] actorsBackup;
    private static int actorCount = 0;
    private Entity[] bullets;
    private static int defaultReturn = 0;
    private Actor player;
    private Actor[] bulletSprites;
    private Actor[] bullets2;
    private Actor boss;
    private Actor boss2;
    private Actor[][] doorActors;
    private short bannerX;
    private short bannerY;
    private byte shots;
    private short[] enemyX;
    private short[] enemyY;
    private short[] accelX;
    private short[] accelY;
    private short[] ballRadius;
    private byte[] enemyFlags;
    private byte[] animIndex2;
    private byte[] animSet2;
    private byte[] probs;
    private byte ammoCount2;
    private int camStartX;
    private int frameCounter2Value;
    private int camTargetX;
    private int camTargetY;
    private boolean paused2;
    private byte camDirX;
    private byte camDirY;
    private int camStepX;
    private int camStepY;
    private boolean hardMode;
    private short[][][] gateData;
    private short bossFrame;
    private byte exitY;
    private byte[] exitXs;
    private byte exitCount;
    private short bonusX;
    private short bonusY;
    private short bonusScore;
    private short[] enemyCount;
    private boolean bossActive;
    private byte volume;
    private boolean chargeLocked;
    private byte energyDrain;
    private boolean[] blockedTiles;
    private boolean blockInput;
    private byte[] doorFlags;
    private byte bgmIndex;
    private boolean pendingSave;
    private boolean[] activated;
    private byte sfxIndex;
    private boolean dashReady;
    private short[] exitPosition;
    private short[][] blockers;
    private byte fontSize;
    private byte lineSpacing;
    private boolean debug;
    private static boolean scoreDirty = false;
    private static boolean bonusDirty = false;
    private byte alignment;
    private String message;
    private short goalX;
    private short goalY;
    private boolean finished;
    private short frameLimit;
    private boolean ended;
    private byte tickFlag;
    private byte shakeDir;
    private int lineOffset;
    private static String[] stateNames = new String[] {"LP2_SETTINGS", "LP2_SAVE_GAME"};
    private boolean keyLeft;
    private boolean cutsceneDone;
    private boolean keyUp;
    private boolean continueAvailable;
    private boolean keyFire;
    private String firstOption;
    private String secondOption;
    private byte defaultSelection;
    private static boolean debugMode = false;
    private static boolean hasOptionB = false;
    static Image checkImage = null;
    static int layoutY = 0;
    /**
     * Fixed-point 180/PI, roughly 57.3, which is the number of degrees in one radian.
     */
    private static int lineDistance = FixedMath.div(FixedMath.toFixed(180), FixedMath.PI);
    private byte cursorX;
    private byte cursorLimit;
    private byte attack;
    private byte alertOffset;
    private boolean attacked;
    private boolean fullRedraw;
    private int hudX;
    private int hudY;
    private static byte menuState = 0;
    private static String appVersion = null;
    private static int bonusCount = 0;
    private static int codeStart = 2563;
    private static int codeEnd = 3076;
    public static int keyPrev = 2049;
    public static int ACT_SPECIAL = 3586;
    private static int codeAlpha = 2821;
    private static int codeBeta = 264;
    /**
     * Static fields initialise in textual order, so codeAlpha must stay declared above codeGamma
     * and keyStart. Otherwise they would copy its default of 0.
     */
    private static int codeGamma = codeAlpha;
    private static int codeDelta = 13;
    private static int codeEpsilon = 9;
    private static int codeZeta = 7;
    private static int codeEta = 6;
    private static int codeTheta = 19;
    public static int keyStart = codeAlpha;
    private int pendingDelay;
    private int delayStep;
    private int delayLimit;
    private static long lastSpawnMs = 0L;
    private static int pendingDelayStatic = -1;
    private static int[] spawnTypes = new int[] {0, 1, 1, 8, 2, 3, 9, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 10, 4, 11, 11,
            12, 13, 14, 15, 16, 17, 17, 18, 11};
    private static int[][] enemyTypeMap = new int[][] {{0, 8, 3, 4, 2}, {0, 3, 8, 2, 5, 4}, {0, 2, 3, 4, 5, 8},
            {0, 3, 4, 5, 9, 2, 8, 10}, {0, 8, 2, 3, 4, 17}, {0, 8, 2, 3, 7}, {0, 8, 2, 7}, {6, 4},
            {0, 8, 2, 4, 1, 3, 17, 7}, {0, 8, 2, 6, 11, 4}, {0, 8, 2, 4, 18, 9, 7, 17, 3, 1},
            {0, 8, 2, 4, 18, 9, 7, 17, 3, 1}, {4, 6, 11}, {0, 8, 2, 4, 12, 13, 14, 15, 16}};
    private boolean shotFired;
    private int animFrame;
    private int attackFrame;
    private int animSet;
    private static String levelTitle;
    private boolean menuLocked;
    private boolean menuOpen;
    private static boolean cheatArmed = false;
    private static int spawnTimer = 0;
    private int currentPose;
    private static int bombX;
    private static int bombY;
    private static Sprite bombSprite;
    private boolean saveBlocked;
    private byte sceneIndex;
    private byte sceneNext;
    private static boolean exitOnBack = false;
    private static boolean exitOnFire = false;
    private static boolean exitOnStart = false;
    private boolean toggled;
    private int fromIndex;
    private int menuScrollNext;
    private int animTimer;
    private boolean touchInput;
    private static Sprite leftPanel;
    private static Sprite rightPanel;
    private static Sprite buttonBar;
    private int menuPhase;
    private int bestScore;
    private int killCount;
    private int itemCount;
    private int kills;
    private int savedScore;
    private int savedTime;
    private int savedKills;
    private static String labelA;
    private static String labelB;
    private static String killsLabel;
    private static String itemsLabel;
    private static String labelE;
    private static String labelF;
    private static int gateCode = -1;
    private static int airCode = 0;
    private static int emptyTile = 1;
    private static int hazardCode = 2;
    private static int hazardTile = 3;
    private static int keyTileId = 5;
    private static int startCode = 6;
    private static int coinTileId = 7;
    private static int ladderTile = 8;
    private static int enemyTileId = 9;
    private static int blockerCode = 10;
    private static int doorTileId = 11;
    private static int coinTile = 12;
    private static int playerCode = 99;
    private static int player2Code = 100;
    private static int doorTile = 20;
    private static int itemCode = 21;
    private static int doorCode = 22;
    private static int goalCode = 23;
    private static int exitCode = 30;
    private static int exitXCode = 31;
    private static int gemTileId = 32;
    private static int flagCode = 101;
    private static int flipCode = 102;
    private static int flipCode2 = 103;
    private static int startTileId = 50;
    private static int bonusTileId = 53;
    private static int flagTileId = 55;
    private static int turretTileId = 59;
    private static int bridgeTileId = 63;
    private static int switchTileId = 65;
    private static int boxTileId = 69;
    private static int trapTileId = 77;
    private static int exitTileId = 78;
    private static boolean cutsceneShown = false;
    private static Entity[] spawnedEntities = null;
    private static int itemCount2 = 0;
    private static ImageSet[] heroSprites = null;
    private static byte[] scriptBytes = null;
    private static int scriptPos = 0;
    private static ImageSet scriptSprite = null;
    private static boolean wasHeld = false;
    private int animIndex;
    private static short[][] hitboxTable = new short[8][2];
    private static Sprite hudSprite2 = null;
    private static Sprite sceneB = null;
    public static Graphics screenGraphics = null;
    private static Graphics bufferGraphics = null;
    private static Graphics paintGraphics = null;
    static boolean initialized;
    static int quitState;
    private static long nowMs;
    private static boolean repaintDone;
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static Display display;
    private static boolean firstRun;
    private static MIDlet midlet;
    /**
     * Milliseconds per frame. 1000 / 66 gives about 15 frames per second.
     */
    private static int frameDelay = 66;
    private long lastFrameMs;
    private static int lastKey = -1;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    private static boolean musicOn = true;
    static int cacheCount;
    private static long baseTime;
    private static int totalMs;
    private static int frameCount;
    static GameUtil instance;
    private static byte[] fontTable;
    private static byte[] fontTable2;
    private static int lastHitMs = -9999;
    private static int shakeTimer;
    private static Hashtable glyphCache;
    private static Hashtable imageCache;
    private static int defaultSize = 24;
    private static int scaleUnit = 256;
    private static Random rng;
    private static int[] cosTable;
    private static int[] arcTable;
    private static int trigScale = 256;
    /**
     * Angles use 256 steps per turn, so a quarter turn is 64, a half turn 128, three quarters 192
     * and a full turn 256. Multiplying before dividing matters, because 90/360 alone would
     * truncate to 0.
     */
    private static int angleStep = 90 * trigScale / 360;
    private static int halfTurn = 180 * trigScale / 360;
    private static int threeQuarterTurn = 270 * trigScale / 360;
    private static int fullTurn = 360 * trigScale / 360;
    private static int maxWidth = 804;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceMode;
    private static byte[] resourceBuffer;
    private static int resourceOffset;
    private static int bytesRead;
    private static short lastShort;
    private static int[] offsetTable;
    private static short segmentCount;
    private static short[] segmentStarts;
    private static int segmentIndex;
    private static int flagByte;
    private static boolean compressed;
    private static byte[] inputCache;
    private static byte[][] cacheData;
    private static byte[] inputData;
    private static int inputLength;
    private static long startMs;
    private static long lastMs2;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] shortTable;
    private static int bytesRead2 = 0;
    private static int stringCount;
    private static String encodingName = "UTF-8";
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static RecordStore recordStore;
    private static int recordCount;
    private static int[] tintTable;
    private static boolean effectsEnabled = true;
    static final boolean debugBuild = true;
    private static boolean stopRequested = false;
    static int effectMask = 0;
    static int[][] blendTable = (int[][])null;
    static boolean dirty;
    static int lastWidth;
    static int lastHeight;
    private static Image shadowImage = null;
    private static Graphics shadowGraphics = null;
    private static int pixelOffset = 0;
    private static int pixelStep = 0;

    static {
        // Unused color and step tables
        int[] shadeColors = {-10461088, -12566464, -13619152, -14671840, -15724528};
        int[] stepValues = {0, 21, 42, 64};
    }

    /**
     * Draws a filled, pixel-stepped triangle one strip at a time. Each strip is 2 pixels longer
     * than the one before and starts 1 pixel earlier, so the shape stays centred. Any dir other
     * than 0 to 3 draws nothing, and any exception from the Graphics calls is swallowed.
     */
    public static void fillTriangle(final Graphics graphics, final int x, final int y, final int dir, final int size, final int color) {
        try {
            graphics.setColor(color);
            int n = 1;
            int length = 3;
            if (dir == 0) {
                // Points up. With size 4 the rows are x+3 width 1, x+2 width 3, x+1 width 5 and x
                // width 7, so the apex sits at x+3. A size above 4 pushes the wider rows left of
                // x.
                for (int i = 0; i < size; ++i) {
                    graphics.fillRect(x + length, y + i, n, 1);
                    n += 2;
                    --length;
                }
            }
            else if (dir == 1) {
                // Same rows as dir 0, but filled from the bottom row upward, so the apex is at the
                // bottom (y+size-1).
                for (int j = size - 1; j >= 0; --j) {
                    graphics.fillRect(x + length, y + j, n, 1);
                    n += 2;
                    --length;
                }
            }
            else if (dir == 2) {
                // Vertical strips centred on y: column x spans y to y, column x+1 spans y-1 with
                // height 3, column x+2 spans y-2 with height 5.
                for (int k = 0; k < size; ++k) {
                    graphics.fillRect(x + k, y + length - 3, 1, n);
                    n += 2;
                    --length;
                }
            }
            else if (dir == 3) {
                // Mirror of dir 2. The single-pixel tip is at x+size and the strips widen toward
                // x+1. Column x itself is never drawn.
                for (int l = size; l > 0; --l) {
                    graphics.fillRect(x + l, y + length - 3, 1, n);
                    n += 2;
                    --length;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * writeBool, readBool, writeByte and readByte all share one cursor, bufferPos, over the fixed
     * 1024-byte dataBuffer. Values must be read back in exactly the order they were written.
     * Running past 1024 bytes throws ArrayIndexOutOfBoundsException.
     */
    private static void writeBool(final boolean value) {
        dataBuffer[bufferPos++] = (byte)(value ? 1 : 0);
    }

    private static boolean readBool() {
        // Only a stored 1 reads back as true. Any other byte reads as false.
        return dataBuffer[bufferPos++] == 1;
    }

    private static void writeByte(final int value) {
        dataBuffer[bufferPos++] = (byte)value;
    }

    private static byte readByte() {
        // Bytes are signed, so a value of 128 to 255 passed to writeByte comes back negative (200
        // reads back as -56). Mask with 0xFF if the unsigned value is needed.
        return dataBuffer[bufferPos++];
    }

    private static boolean loadBuffer(final String name) {
        byte[] data;
        if ((data = readRecord(name)) == null) {
            return false;
        }
        // Sets tickCounter to the number of bytes copied. bufferPos is not reset here, so the
        // caller must rewind it before reading. A record longer than the 1024-byte dataBuffer
        // makes arraycopy throw.
        System.arraycopy(data = readRecord(name), 0, dataBuffer, 0, tickCounter = data.length);
        return true;
    }

    public static ImageSet loadModel(final int id, final boolean prepare, final boolean cache) {
        final byte[] data;
        // An empty decompressed block means there is no model for this id, and the caller gets
        // null rather than an empty ImageSet.
        if ((data = decompress(id)).length == 0) {
            return null;
        }
        ImageSet set;
        (set = new ImageSet()).load(data, 0);
        for (int i = 0; i < set.frameCount; ++i) {
            if (prepare) {
                set.prepareFrame(i, 0, -1, -1);
            }
        }
        // Caching is only switched on when the frames were prepared as well. Passing cache without
        // prepare has no effect.
        if (prepare && cache) {
            set.setCached(true);
        }
        return set;
    }

    public static void drawText(final Graphics graphics, final String text, int x, final int y, final int width, final int anchor, final int font) {
        // Bit 0x1 centres the text inside width and bit 0x8 right-aligns it so it ends at x. If
        // both are set, centring wins. Measuring is skipped when neither bit is set.
        if ((anchor & 0x1) != 0x0 || (anchor & 0x8) != 0x0) {
            final int measured = textWidth(text, font);
            if ((anchor & 0x1) != 0x0) {
                // Integer halves. For example width 240 and text width 101 give x += 120 - 50 =
                // 70.
                x += width / 2 - measured / 2;
            }
            else if ((anchor & 0x8) != 0x0) {
                x -= measured;
            }
        }
        // The alignment has already been folded into x, so the font is always drawn with anchor 0.
        fonts[font].drawString(graphics, text, x, y, 0);
    }

    public static void drawFontText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int font) {
        // Unlike drawText, the anchor is passed straight to the font rather than applied here.
        fonts[font].drawString(graphics, text, x, y, anchor);
    }

    private static void drawBufferText(final Graphics graphics, final StringBuffer sb, final int x, final int y, final int width, final int anchor, final int font) {
        drawText(graphics, new String(sb), x, 0, 240, anchor, 1);
    }

    public static void drawCenteredText(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final int anchor, final int font) {
        final int fontHeight = getFontSize(font);
        // Vertical centring inside a box of the given height. An odd font height rounds down, so
        // it is nudged 1 pixel lower. For example height 20 and font height 11 give top = y + 4 +
        // 1.
        int top = y + (height - fontHeight) / 2;
        if (fontHeight % 2 > 0) {
            ++top;
        }
        drawText(graphics, text, x, top, width, anchor, font);
    }

    public static void drawWrappedText(final Graphics graphics, final String text, final int x, final int y, final int width, final int anchor, final int font, final int scroll, final int gap, final int unused) {
        final int measured;
        // Text that fits is drawn normally. Only text at least as wide as the box is clipped to
        // the column and drawn left-aligned with a 10-pixel inset.
        if ((measured = textWidth(text, font)) >= width) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            setClipRect(graphics, x, clipY, width, clipHeight, true, screenHeight);
            if (scroll > 0) {
                // Two copies one period apart make the text scroll seamlessly
                final int period = measured + gap;
                for (int i = 0; i < 2; ++i) {
                    drawText(graphics, text, x + 10 - scroll % period + i * period, y, width, 4, font);
                }
            }
            else {
                drawText(graphics, text, x + 10, y, width, 4, font);
            }
            // Restores the caller's clip so drawing after this call is not confined to the text
            // column.
            setClipRect(graphics, clipX, clipY, clipWidth, clipHeight, true, screenHeight);
        }
        else {
            drawText(graphics, text, x, y, width, anchor, font);
        }
    }

    /**
     * Relies on ImageSet.measure leaving its result in the static ImageSet.lastWidth, so this must
     * not interleave with another measure call. Any exception, such as an unloaded font slot,
     * yields width 0.
     */
    public static int textWidth(final String text, final int font) {
        try {
            final ImageSet set = fonts[font];
            set.measure(text, null);
            return ImageSet.lastWidth;
        }
        catch (Exception ex) {
            return 0;
        }
    }

    // Hyphenates words that run past the width limit
    private static String wrapText(String text, final int limit, final int font) {
        try {
            int lineStart = 0;
            for (int i = 0; i < text.length(); ++i) {
                if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {
                    // Only text up to a space or newline is measured, so a final word with no
                    // separator after it is never checked against the limit.
                    if (textWidth(text.substring(lineStart, i), font) >= limit) {
                        int cut;
                        // Finds the first prefix length at which the prefix plus "- " no longer
                        // fits. Stepping back one then gives the longest prefix that does fit.
                        for (cut = lineStart; textWidth(new StringBuffer().append(text.substring(lineStart, cut)).append("- ").toString(), font) < limit; ++cut) {}
                        --cut;
                        text = new StringBuffer().append(text.substring(0, cut)).append("- ").append(text.substring(cut)).toString();
                        // Rescans the same line after the insert. The inserted "- " ends in a
                        // space, so the fitting prefix closes the line and lineStart moves past
                        // it.
                        i = lineStart;
                    }
                    else {
                        lineStart = i + 1;
                    }
                }
            }
        }
        catch (Exception ex) {}
        return text;
    }
}
