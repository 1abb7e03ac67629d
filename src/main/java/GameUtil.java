import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameUtil extends Canvas implements Runnable, Offsets
{
    /**
     * Fixed 1024-byte scratch area shared by all the byte and bool readers and writers, and filled
     * by loadBuffer.
     */
    private static byte[] dataBuffer = new byte[1024];
    private static int bufferPos;
    private static int recordLength;
    private static String[] wrapLines;
    private int currentTrack;
    private int lastTrack;
    private int dialogPhase;
    private Sprite dialogFrame;
    private int[] dialogParams;
    private String[] dialogLines;
    private static int scrollOffset;
    private static String pageText;
    private static short[] wrappedLines;
    private static int[] mainMenuIds = new int[] {46, 48, 47, 52, 53, 43, 44, 51, 54};
    private static int[] mainMenuContinueIds = new int[] {49, 48, 47, 52, 53, 43, 44, 51, 54};
    private static int[] optionsMenuIds = new int[] {36, 40, 159};
    private static int[] pauseMenuIds = new int[] {42, 57, 44, 36, 45, 54, 159};
    private static int[] helpMenuIds = new int[] {70, 71, 72, 73, 74};
    private static int[] menuItemIds;
    private static int currentMenuId;
    private static int menuScroll;
    private static int menuItemCount;
    private static int menuCursor;
    private static int menuX;
    private static int menuY;
    private static int menuAnchor;
    private static int menuVisibleRows;
    private static Sprite arrowUp;
    private static Sprite arrowDown;
    private static int menuFont;
    private static int dialogMode = 0;
    private static int titleKey = -1;
    private static int bodyKey = -1;
    private static int dialogChoice = 1;
    private static String dialogTitle;
    private static String[] bodyLines;
    private static String leftOptionLabel;
    private static String rightOptionLabel;
    private boolean extendedOptions;
    private byte[] cheatCode;
    private byte cheatPos = 0;
    private boolean infiniteHealth;
    private boolean infiniteEnergy;
    private boolean infiniteLives;
    private byte cheatStartLevel;
    private boolean infiniteGrenades = false;
    private static int soundStep = 0;
    private static int frameCounter = 0;
    private static ImageSet[] fonts = new ImageSet[2];
    private StringBuffer textBuffer;
    private int[] playerMirror;
    private byte[] drawOrder;
    private byte[] candidateIndices;
    public static ImageSet[] sprites;
    private static ImageSet[] playerSheets = new ImageSet[2];
    private static Sprite[] playerSprites = new Sprite[2];
    private static int[] bounds = new int[4];
    private static ImageSet[] menuSprites;
    private static byte[] mapCodes;
    private ImageSet splashImage;
    private ImageSet backLayer;
    private ImageSet cursorSprite;
    private ImageSet background;
    private ImageSet bulletSprite;
    private ImageSet font;
    private ImageSet footerFont;
    private ImageSet backgroundSprite;
    private static Sprite promptArrow;
    private ImageSet backSprite;
    private ImageSet hudSheet;
    private int[][] animSequences;
    private ImageSet creatureSprite;
    private ImageSet levelSheet;
    private ImageSet frameSprite;
    private byte soundSetting;
    private boolean active;
    private byte[] hudFrames;
    private String currentTitle;
    private int updateTicks;
    private int stageTimer;
    private boolean doubleSpeed;
    private int elapsedTicks;
    private static byte screenState = 0;
    private static byte endState = -1;
    private static byte confirmState = -1;
    private static byte nextScreen = -1;
    private static byte subState = 0;
    private Menu menu;
    private static byte newGameSelection = -1;
    private static byte continueSelection = -1;
    private static byte messageDelay = -1;
    private static String[] menuItems = null;
    private ListMenu textBox;
    private int fadeAlpha;
    private boolean fadeIn;
    private long lastTick;
    /**
     * rankIndices and rankValues are parallel 15-entry tables. Entry i pairs group rankIndices[i]
     * (1 to 3) with step rankValues[i] (1 to 5), so both must keep the same length and order.
     */
    private static byte[] rankIndices = new byte[] {
        1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 
        3, 3, 3, 3, 3, 
    };
    private static byte[] rankValues = new byte[] {
        1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 
        1, 2, 3, 4, 5, 
    };
    private static boolean[] skippedLevels = new boolean[] {
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, 
    };
    private byte stage;
    private boolean exitRequested;
    private static boolean introShown = false;
    private static byte currentLevel = 1;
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
    private byte livesLeft;
    private boolean hasSave;
    private boolean[] startFacingLeft;
    private short[] savedPlayerX;
    private short[] savedPlayerY;
    private int[] savedEnergy;
    private byte savedActiveIndex;
    private byte savedGrenades;
    private byte[][] initialSpawns;
    private byte[][] savedPickups;
    private byte[][] initialItems;
    private short[] savedActors;
    private int savedActorCount;
    private byte activeIndex;
    private boolean twoPlayers;
    private short[] playerX;
    private short[] playerY;
    private short[] savedPos;
    private boolean[] playerAlive;
    private short[] prevPlayerX;
    private short[] prevPlayerY;
    private byte[] animState;
    private byte[] fallVelocity;
    private int[] playerFlags;
    public static short[][][] collisionBoxes = null;
    private short[] baseX;
    private short[] baseY;
    private byte[] actorFrames;
    private byte[] animTimer2;
    private byte[][][] frameData;
    private short[][] hitboxes;
    private byte[] poseFrame;
    private byte[] lastPose;
    private byte[] heldFrame;
    private byte[] ammo;
    private byte[] knockbackTimer;
    private byte[] invulnerableTimer;
    private byte dyingTimer;
    private boolean[] probeHits;
    private short cameraX;
    private short cameraY;
    private short halfX;
    private short halfY;
    private short worldWidth;
    private short worldHeight;
    private int[] health;
    private int[] energyReserve;
    private byte energyDecay;
    private byte regenRate;
    private int recentDamage;
    private int[] pendingEnergy;
    private boolean loaded;
    private short[][][] boxOffsets;
    private Actor[] actors;
    private Actor[] updatedActors;
    private static int updatedActorCount = 0;
    private Entity[] nearbyItems;
    private static int nearbyItemCount = 0;
    private Actor bossActor;
    private Actor[] bossClaws;
    private Actor[] bossPods;
    private Actor boss;
    private Actor boss2;
    private Actor[][] doorActors;
    private short bannerX;
    private short bannerY;
    private byte shotCooldown;
    private short[] shotX;
    private short[] shotY;
    private short[] shotStepX;
    private short[] shotStepY;
    private short[] ballRadius;
    private byte[] shotFlags;
    private byte[] shotAnimIndex;
    private byte[] shotAnimSet;
    private byte[] shotImpactFrame;
    private byte grenadeCount;
    private int camPanX;
    private int camPanY;
    private int camTargetX;
    private int camTargetY;
    private boolean cameraPanning;
    private byte camDirX;
    private byte camDirY;
    private int camStepX;
    private int camStepY;
    private boolean bossLevel;
    private short[][][] gateData;
    private short bossMaxHealth;
    private byte exitY;
    private byte[] exitXs;
    private byte bossRestRow;
    private short bossColumnX;
    private short bossAttackY;
    private short bossRestY;
    private short[] bossHealthBaseline;
    private boolean hovering;
    private byte hoverFuel;
    private boolean chargeLocked;
    private byte energyDrain;
    private boolean[] doorOpened;
    private boolean touchingDoor;
    private byte[] doorProgress;
    private byte doorIndex;
    private boolean touchingSwitch;
    private boolean[] activated;
    private byte switchIndex;
    private boolean dashReady;
    private short[] dashTarget;
    private short[][] dashAnchors;
    private byte dashStepX;
    private byte dashStepY;
    private boolean useBlockerAnchors;
    private static boolean scoreBlinking = false;
    private static boolean ammoBlinking = false;
    private byte messagesShown;
    private String message;
    private short goalX;
    private short goalY;
    private boolean cameraHeld;
    private short endingWalkX;
    private boolean ended;
    private byte scriptStep;
    private byte scriptWait;
    private int jumpTimer;
    private static String[] stateNames = new String[] {"LP2_SETTINGS", "LP2_SAVE_GAME"};
    private boolean settingsUnsaved;
    private boolean cutsceneDone;
    private boolean keyUp;
    private boolean continueAvailable;
    private boolean gameCompleted;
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
    private static int degreesPerRadian = FixedMath.div(FixedMath.toFixed(180), FixedMath.PI);
    private byte dialogFirstLine;
    private byte dialogLineCount;
    private byte padding;
    private byte arrowSize;
    private boolean movedThisFrame;
    private boolean fullRedraw;
    private int hudX;
    private int hudY;
    private static byte savedSubState = 0;
    private static String appVersion = null;
    private static int bonusCount = 0;
    private static int ACT_LEFT = 2563;
    private static int ACT_RIGHT = 3076;
    public static int keyPrev = 2049;
    public static int keyNext = 3586;
    private static int ACT_SELECT = 2821;
    private static int ACT_JUMP = 264;
    /**
     * Static fields initialise in textual order, so ACT_SELECT must stay declared above
     * ACT_SELECT_HELD and keyStart. Otherwise they would copy its default of 0.
     */
    private static int ACT_SELECT_HELD = ACT_SELECT;
    private static int ACT_AMMO_SHOT = 13;
    private static int ACT_JUMP_RIGHT = 9;
    private static int ACT_JUMP_LEFT = 7;
    private static int ACT_SHOOT = 6;
    private static int keyBack = 19;
    public static int keyStart = ACT_SELECT;
    private int panelY;
    private int panelHeight;
    private int textPanelWidth;
    private static long lastSpawnMs = 0L;
    private static int resumeDelay = -1;
    private static int[] spawnTypes = new int[] {0, 1, 1, 8, 2, 3, 9, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 10, 4, 11, 11,
            12, 13, 14, 15, 16, 17, 17, 18, 11};
    // Sheet 4 (the hero's grenade and the crate) is needed on every level: a thrown grenade reads
    // its collision boxes.
    private static int[][] enemyTypeMap = new int[][] {{0, 8, 3, 4, 2}, {0, 3, 8, 2, 5, 4}, {0, 2, 3, 4, 5, 8},
            {0, 3, 4, 5, 9, 2, 8, 10}, {0, 8, 2, 3, 4, 17}, {0, 8, 2, 3, 7, 4}, {0, 8, 2, 7, 4}, {6, 4},
            {0, 8, 2, 4, 1, 3, 17, 7}, {0, 8, 2, 6, 11, 4}, {0, 8, 2, 4, 18, 9, 7, 17, 3, 1},
            {0, 8, 2, 4, 18, 9, 7, 17, 3, 1}, {4, 6, 11}, {0, 8, 2, 4, 12, 13, 14, 15, 16}};
    private boolean landscapeShown;
    private int animFrame;
    private int attackFrame;
    private int animSet;
    private static String levelTitle;
    private boolean startPending;
    private boolean inGameFlag;
    private static boolean attackReady = false;
    private static int wheelCounter = 0;
    private int currentPose;
    private static int dashTileX;
    private static int dashTileY;
    private static Sprite dashPromptSprite;
    private boolean animUnchanged;
    private byte lastAnimation;
    private byte currentAnimation;
    private static boolean blinkEnabled = false;
    private static boolean scrollUpAllowed = false;
    private static boolean bottomHintVisible = false;
    private boolean canContinue;
    private int fromIndex;
    private int toIndex;
    private int animTimer;
    private boolean previewSliding;
    private static Sprite leftPanel;
    private static Sprite rightPanel;
    private static Sprite buttonBar;
    private int menuPhase;
    private int levelTime;
    private int killCount;
    private int itemCount;
    private int kills;
    private int savedItemCount;
    private int savedKillCount;
    private int savedKills;
    private static String minutesLabel;
    private static String secondsLabel;
    private static String timeLabel;
    private static String killCountLabel;
    private static String itemCountLabel;
    private static String killsStatLabel;
    private static int emptyCode = -1;
    private static int airCode = 0;
    private static int solidTile = 1;
    private static int hazardCode = 2;
    private static int wallTile = 3;
    private static int keyTileId = 5;
    private static int startCode = 6;
    private static int dashSpotTile = 7;
    private static int ladderTile = 8;
    private static int blockerDashSpotTile = 9;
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
    private static int bossTileId = 32;
    private static int player2ActiveCode = 101;
    private static int flipCode = 102;
    private static int player2FlipCode = 103;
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
    private static Entity[] items = null;
    private static int entityCount = 0;
    private static ImageSet[] heroSprites = null;
    private static byte[] scriptBytes = null;
    private static int scriptPos = 0;
    private static ImageSet defaultFont = null;
    private static boolean showMarkers = false;
    private int aimIndex;
    private static short[][] hitboxTable = new short[8][2];
    private static Sprite hintSprite = null;
    private static Sprite unusedSprite = null;
    public static Graphics screenGraphics = null;
    private static Graphics offscreenGraphics = null;
    private static Graphics paintGraphics = null;
    static boolean suspended;
    static int quitState;
    private static long nowMs;
    private static boolean justResumed;
    static int screenWidth = 240;
    static int screenHeight = 320;
    private static Display display;
    private static boolean paintBusy;
    private static MIDlet midlet;
    /**
     * Milliseconds per frame. 1000 / 66 gives about 15 frames per second.
     */
    private static int frameDelay = 66;
    private long lastFrameMs;
    private static int fixedSleepMs = -1;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    private static boolean musicOn = true;
    static int frameDeltaMs;
    private static long baseTime;
    private static int totalMs;
    private static int frameCount;
    static GameUtil instance;
    private static byte[] keyHoldFrames;
    private static byte[] keyPending;
    private static int lastHitMs = -9999;
    private static int shakeTimer;
    private static Hashtable keyMap;
    private static Hashtable buttonMap;
    private static int keyCount = 24;
    private static int scaleUnit = 256;
    private static Random rng;
    private static int[] cosineTable;
    private static int[] arcTable;
    private static int trigScale = 256;
    /**
     * Angles use 256 steps per turn, so a quarter turn is 64, a half turn 128, three quarters 192
     * and a full turn 256. Multiplying before dividing matters, because 90/360 alone would
     * truncate to 0.
     */
    private static int quarterTurn = 90 * trigScale / 360;
    private static int halfTurn = 180 * trigScale / 360;
    private static int threeQuarterTurn = 270 * trigScale / 360;
    private static int fullTurn = 360 * trigScale / 360;
    private static int maxWidth = 804;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceMode;
    private static byte[] resourceBytes;
    private static int resourceOffset;
    private static int bytesRead;
    private static short entryCount;
    private static int[] offsetTable;
    private static short segmentCount;
    private static short[] segmentStarts;
    private static int segmentIndex;
    private static int flagByte;
    private static boolean compressed;
    private static byte[] skipBuffer;
    private static byte[][] cacheData;
    private static byte[] inputData;
    private static int inputLength;
    private static long rangeWidth;
    private static long rangeCode;
    private static byte[] outputBuffer;
    private static int inputPos;
    private static short[] rangeProbs;
    private static int objectBytesRead = 0;
    private static int stringCount;
    private static String encodingName = "UTF-8";
    private static byte[] stringData;
    private static int[] stringOffsets;
    private static String[] stringCache;
    private static RecordStore recordStore;
    private static int tintColor;
    private static int[] tintTable;
    private static boolean effectsEnabled = true;
    static final boolean debugBuild = true;
    private static boolean stopRequested = false;
    static int effectMask = 0;
    static int[][] blendTable = null;
    static boolean dirty;
    static int lastWidth;
    static int lastHeight;
    private static Image shadowImage = null;
    private static Graphics shadowGraphics = null;
    private static int cachedMask = 0;
    private static int pixelStep = 0;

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
        // Sets recordLength to the number of bytes copied. bufferPos is not reset here, so the
        // caller must rewind it before reading. A record longer than the 1024-byte dataBuffer
        // makes arraycopy throw.
        System.arraycopy(data = readRecord(name), 0, dataBuffer, 0, recordLength = data.length);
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
        drawText(graphics, new String(sb), x, y, width, anchor, font);
    }

    public static void drawCenteredText(final Graphics graphics, final String text, final int x, final int y, final int width, final int height, final int anchor, final int font) {
        final int fontHeight = getFontHeight(font);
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
            set.prepareGlyphs(text, null);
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


    public static String[] wrapText(String text, int widthLimit, int font, int maxLines) {
        String[] result = null;
        String prepared = wrapText(text, widthLimit, font);
        try {
            if (prepared == null || prepared.equals("")) {
                return null;
            }
            int lastBreak = 0;
            int lineStart = 0;
            int lineCount = 0;
            // wrapLines is a shared static buffer; only the first lineCount entries are copied
            // into the result, so callers never see leftovers from an earlier call.
            wrapLines = new String[maxLines];
            for (int pos = 0; pos < prepared.length(); pos++) {
                if (prepared.charAt(pos) == ' ' || prepared.charAt(pos) == '\n') {
                    if (prepared.charAt(pos) == '\n') {
                        // A newline closes the current line, but if that line is already too wide
                        // it is first cut at the last separator, which can give two lines here.
                        if (textWidth(prepared.substring(lineStart, pos), font) >= widthLimit) {
                            wrapLines[lineCount++] = prepared.substring(lineStart, lastBreak);
                            lineStart = lastBreak + 1;
                        }
                        wrapLines[lineCount++] = prepared.substring(lineStart, pos);
                        lineStart = pos + 1;
                    } else if (textWidth(prepared.substring(lineStart, pos), font) >= widthLimit) {
                        wrapLines[lineCount++] = prepared.substring(lineStart, lastBreak);
                        lineStart = lastBreak + 1;
                    }
                    // lastBreak is updated only after the width test, so a line that got too wide
                    // is cut at the previous space or newline and the word that overflowed starts
                    // the next line.
                    lastBreak = pos;
                }
            }
            // The final segment gets the same width test before it is emitted, so the last line
            // can also be split in two.
            if (textWidth(prepared.substring(lineStart, prepared.length() - 1), font) >= widthLimit) {
                wrapLines[lineCount++] = prepared.substring(lineStart, lastBreak);
                lineStart = lastBreak + 1;
            }
            wrapLines[lineCount++] = prepared.substring(lineStart);
            // A colour code "\1".."\4" still open at the end of a line is repeated at the start of the next one; "\0" closes it
            boolean colourOpen = false;
            int colourPos = -1;
            for (int line = 0; line < lineCount; line++) {
                for (int pos = 0; pos < wrapLines[line].length(); pos++) {
                    if (wrapLines[line].charAt(pos) == '\\' && wrapLines[line].charAt(pos + 1) == '1'
                            || wrapLines[line].charAt(pos) == '\\' && wrapLines[line].charAt(pos + 1) == '2'
                            || wrapLines[line].charAt(pos) == '\\' && wrapLines[line].charAt(pos + 1) == '3'
                            || wrapLines[line].charAt(pos) == '\\' && wrapLines[line].charAt(pos + 1) == '4') {
                        colourOpen = true;
                        colourPos = pos;
                    }
                    if (wrapLines[line].charAt(pos) == '\\' && wrapLines[line].charAt(pos + 1) == '0') {
                        colourOpen = false;
                    }
                }
                if (colourOpen) {
                    wrapLines[line + 1] = new StringBuffer().append("\\").append(wrapLines[line].charAt(colourPos + 1))
                            .append(wrapLines[line + 1]).toString();
                }
            }
            result = new String[lineCount];
            System.arraycopy(wrapLines, 0, result, 0, result.length);
        } catch (Exception e) {}
        return result;
    }


    public static int getFontHeight(int font) {
        return fonts[font].getCharHeight();
    }


    public static void setFontMode(int font, int palette) {
        fonts[font].setPalette(palette);
    }


    public static int getFontPalette(int font) {
        return fonts[font].getPalette();
    }


    static String getTextString(int id) {
        return getLabel(id);
    }


    // Sound ids below 10 are music tracks
    private static boolean isMusic(int id) {
        if (id < 10) {
            return true;
        }
        return false;
    }


    private void loadResources() {
        String tablePath = "/0";
        // The resource table is read only once. Its layout is an int count, then for each entry an
        // int size followed by that many bytes.
        if (cacheData == null) {
            // readInt and readBytes read from resourceStream, so the stream is swapped for the
            // table file and the previous stream is put back afterwards.
            InputStream previousStream = resourceStream;
            resourceStream = openStream(tablePath);
            int count;
            cacheData = new byte[count = readInt()][];
            for (int index = 0; index < count; index++) {
                int size = readInt();
                cacheData[index] = new byte[size];
                readFully(cacheData[index], 0, size);
            }
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = previousStream;
        }
        openResource("/3");
        try {
            Sprite.initSounds(36);
            for (int index = 0; index < 36; index++) {
                byte[] data;
                // Empty entries get no sound. Any failure while loading sounds is swallowed so
                // that finishLoading still runs.
                if ((data = decompress(index)).length != 0) {
                    String soundType = getString(resourceMode);
                    Sprite.loadSound(data, addString(soundType, true), index, true);
                }
            }
        } catch (Exception e) {}
        releaseStream();
    }


    private void playSound(int id) {
        int loops = 1;
        // Ids 0, 1 and 2 are started with a loop count of 0; every other id gets 1.
        if (id == 0 || id == 2 || id == 1) {
            loops = 0;
        }
        // Nothing plays while sound is off, and ids below 0 or above 29 are ignored.
        if (soundSetting != 0 && id >= 0) {
            if (id <= 29) {
                if (isMusic(id)) {
                    if (isSoundPlaying(0)) {
                        // Asking again for the track that is already playing does nothing, so the
                        // music does not restart from the beginning.
                        if (Sprite.getPlayingSound(0) == id) {
                            return;
                        }
                        Sprite.stopSound(0);
                    }
                    Sprite.playSound(0, id, loops, 100, 0);
                    currentTrack = id;
                    lastTrack = id;
                    return;
                }
                // Effects do not interrupt playing music
                if (!(isSoundPlaying(0) ? isMusic(Sprite.getPlayingSound(0)) : false)) {
                    Sprite.playSound(0, id, loops, 100, 0);
                }
            }
            return;
        }
    }


    private void stopMusic() {
        lastTrack = -1;
        currentTrack = -1;
        Sprite.stopSound(0);
    }


    private static void stopSounds() {
        Sprite.stopSound(0);
    }


    /**
     * The channel argument is not used and channel 0 is always queried. A failed query counts as
     * playing, so callers treat the channel as busy rather than free.
     */
    private static boolean isSoundPlaying(int channel) {
        boolean playing;
        try {
            playing = Sprite.isPlaying(0);
        } catch (Exception e) {
            playing = true;
        }
        return playing;
    }


    private void resumeMusic() {
        if (soundSetting == 0) {
            return;
        }
        if (currentTrack != -1) {
            playSound(currentTrack);
            return;
        }
        if (lastTrack != -1) {
            playSound(lastTrack);
        }
    }


    /**
     * Every track returned here is below 10, so playSound always treats it as music.
     */
    private static int getLevelMusic() {
        int track;
        switch (currentLevel) {
            case 1:
            case 5:
            case 11:
                track = 4;
                break;
            case 2:
            case 6:
            case 12:
                track = 5;
                break;
            case 3:
            case 7:
                track = 6;
                break;
            case 8:
            case 10:
            case 13:
                track = 7;
                break;
            case 14:
                track = 8;
                break;
            default:
                track = 9;
                break;
        }
        return track;
    }


    private void updatePortal() {
        int stageId = findPressedKey();
        int unlockId = 0;
        switch (stageId) {
            case 1:
            case 8:
                unlockId = 21;
                break;
            case 2:
            case 14:
                unlockId = 32;
                break;
            case 3:
            case 10:
                unlockId = 23;
                break;
            case 4:
            case 12:
                unlockId = 24;
                break;
            case 5:
            case 11:
            case 18:
                unlockId = 25;
                break;
            case 19:
                unlockId = 26;
                break;
            default:
                break;
        }
        // A stage with no entry in the switch passes id 0. On success the state after state 4 is
        // stored in nextScreen and subState.
        if (Hud.unlock(unlockId)) {
            nextScreen = 5;
            subState = 97;
            enterScreen((byte) 4, false);
        }
    }


    private static void drawPortal(Graphics graphics) {
        Hud.draw(graphics);
    }


    /**
     * x and style are not used; the bubble is always centred at x 120, 160 px wide, in font 1,
     * with up to 200 lines.
     */
    private void showTextDialog(String text, int x, int y, int style) {
        playSound(20);
        openDialog(1, wrapText(text, 160, 1, 200), 120, y, 160, 17, -1, 1);
    }


    /**
     * dialogParams layout: 0 type, 1 option, 2 x, 3 y, 4 width, 5 modal flag (1 means modal), 6
     * anchor.
     */
    private void openDialog(int type, String[] lines, int x, int y, int width, int anchor, int option, int modal) {
        dialogLines = lines;
        dialogLineCount = (byte) dialogLines.length;
        dialogFirstLine = 0;
        switch (type) {
            case 0:
                dialogFrame = new Sprite(defaultFont, x, y);
                dialogFrame.setAnimation(19, 1);
                break;
            case 1:
                dialogFrame = new Sprite(defaultFont, x, y);
                dialogFrame.setAnimation(34, 1);
                promptArrow.setAnimation(2, -1);
                promptArrow.x = x + 87;
                promptArrow.y = y + 16;
                break;
            case 2:
                dialogFrame = new Sprite(backgroundSprite, x, y);
                dialogFrame.setAnimation(0, 1);
                promptArrow.setAnimation(2, -1);
                promptArrow.x = x + 200;
                promptArrow.y = y + 143;
                // dialogScroll is static and only set when there are more than 6 lines; a shorter
                // dialog keeps whatever value was there.
                if (dialogLineCount > 6) {
                    scrollOffset = 60;
                }
                break;
            default:
                break;
        }
        // Text is drawn only once dialogPhase reaches 2, so a newly opened dialog shows its frame
        // alone at first.
        dialogPhase = 0;
        dialogParams = new int[7];
        dialogParams[0] = type;
        dialogParams[2] = x;
        dialogParams[3] = y;
        dialogParams[4] = width;
        dialogParams[6] = anchor;
        dialogParams[1] = option;
        dialogParams[5] = modal;
    }


    private void closeDialog() {
        dialogParams = null;
        dialogFrame = null;
    }


    private boolean isDialogOpen() {
        if (dialogParams != null) {
            return true;
        }
        return false;
    }


    private boolean isDialogModal() {
        if (dialogParams != null && dialogParams[5] == 1) {
            return true;
        }
        return false;
    }


    private void drawDialog(Graphics graphics) {
        if (!isDialogOpen()) {
            return;
        }
        switch (dialogParams[0]) {
            case 0:
                {
                    String line = dialogLines[0];
                    int x = dialogParams[2];
                    int y = dialogParams[3];
                    dialogFrame.render();
                    if (dialogPhase == 2) {
                        // Type 0 shows only the first line, trimmed to 110 px.
                        String fitted = fonts[1].fitText(line, 110);
                        fonts[1].prepareGlyphs(fitted, null);
                        fonts[1].setPalette(0);
                        fonts[1].drawSubstring(graphics, fitted, x, y, dialogParams[6], 0, fitted.length());
                    }
                    return;
                }
            case 1:
                {
                    int x = dialogParams[2];
                    int y = dialogParams[3];
                    // A bubble in the lower half of the 320 px screen is drawn with the other
                    // orientation.
                    if (dialogParams[3] > 160) {
                        dialogFrame.setTransform(1);
                    } else {
                        dialogFrame.setTransform(0);
                    }
                    dialogFrame.render();
                    if (dialogPhase == 2) {
                        // Centres a block of 3 rows on y. With charHeight 10 each row is 15 px, so
                        // top = y - (45 >> 1) = y - 22.
                        int top = y - (3 * (ImageSet.charHeight + 5) >> 1);
                        fonts[1].setPalette(0);
                        for (int line = dialogFirstLine; line < dialogLineCount; line++) {
                            // At most 3 rows, starting at dialogFirstLine, are shown.
                            if (line - dialogFirstLine < 3) {
                                fonts[1].drawString(graphics, dialogLines[line], x,
                                        top + (line - dialogFirstLine) * (ImageSet.charHeight + 5), dialogParams[6]);
                            }
                        }
                        // Bit 0x200 of the clock flips every 512 ms, so the prompt arrow blinks at
                        // that rate.
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            promptArrow.render();
                        }
                    }
                    return;
                }
            case 2:
                {
                    String title = getLabel(138);
                    int x = dialogParams[2];
                    int y = dialogParams[3];
                    dialogFrame.render();
                    if (dialogPhase == 2) {
                        int savedPalette = getFontPalette(1);
                        int textX = x + 16;
                        int textY = y + 42;
                        int lineHeight = getFontHeight(1);
                        setFontMode(1, 1);
                        drawFontText(graphics, title, x + 15, y + 12, 20, 1);
                        setFontMode(1, 0);
                        int textHeight = 6 * (lineHeight + padding);
                        // With more than 6 lines, every line is drawn shifted by dialogScroll
                        // inside a 6-row clip window, then the full 240x320 clip is restored
                        // before the arrows go above and below it.
                        if (dialogLineCount > 6) {
                            int listTop = textY;
                            setClipRect(graphics, 0, textY, 240, textHeight, true, screenHeight);
                            for (int line = dialogFirstLine; line < dialogLineCount; line++) {
                                drawFontText(graphics, dialogLines[line], textX, textY + scrollOffset, dialogParams[6], 1);
                                textY += lineHeight + padding;
                            }
                            setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);
                            fillTriangle(graphics, 120, listTop - arrowSize - padding, 0, arrowSize, 16771229);
                            fillTriangle(graphics, 120, listTop + textHeight + padding, 1, arrowSize, 16771229);
                        } else {
                            for (int line = dialogFirstLine; line < dialogLineCount; line++) {
                                drawFontText(graphics, dialogLines[line], textX, textY, dialogParams[6], 1);
                                textY += lineHeight + padding;
                            }
                        }
                        // Restores the palette the font had before this dialog, since the title
                        // and body changed it.
                        setFontMode(1, savedPalette);
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            promptArrow.render();
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }


    private void openMenu(int menuId) {
        currentMenuId = menuId;
        switch (menuId) {
            case 0:
                if (!continueAvailable) {
                    setMenuItems(mainMenuIds, 230, 176, 10);
                } else {
                    setMenuItems(mainMenuContinueIds, 230, 176, 10);
                }
                // Item 47 is disabled when there is no save game, or when extendedOptions is set.
                if (!continueAvailable || extendedOptions) {
                    disableMenuItem(47, true);
                }
                arrowUp.setAnimation(0, -1);
                arrowDown.setAnimation(1, -1);
                if (!debugMode) {
                    disableMenuItem(52, true);
                }
                if (!hasOptionB) {
                    disableMenuItem(53, true);
                }
                menuVisibleRows = 4;
                return;
            case 2:
                setMenuItems(pauseMenuIds, 120, 130, 3);
                menuVisibleRows = 6;
                if (!extendedOptions) {
                    disableMenuItem(159, true);
                    return;
                }
                break;
            case 3:
                setMenuItems(optionsMenuIds, 230, 176, 10);
                if (!extendedOptions) {
                    disableMenuItem(159, true);
                }
                arrowUp.setAnimation(0, -1);
                arrowDown.setAnimation(1, -1);
                menuVisibleRows = 4;
                if (!continueAvailable) {
                    disableMenuItem(40, false);
                    return;
                }
                break;
            case 4:
                // Menu 4 does not set menuVisibleRows and keeps the previous value.
                setMenuItems(new int[]{30}, 230, 176, 3);
                break;
            case 5:
                setMenuItems(helpMenuIds, 230, 176, 10);
                menuVisibleRows = 4;
                return;
            // Any other id only records currentMenuId and leaves the current items as they were.
            default:
                break;
        }
    }


    private void setMenuItems(int[] itemIds, int x, int y, int anchor) {
        // The items are copied, so setting the disabled bit in menuItems never changes the static
        // source arrays. menuVisibleRows is not reset here; callers set it afterwards.
        menuItemIds = new int[menuItemCount = itemIds.length];
        for (int index = 0; index < menuItemCount; index++) {
            menuItemIds[index] = itemIds[index];
        }
        menuScroll = 0;
        menuCursor = 0;
        menuX = x;
        menuY = y;
        menuAnchor = anchor;
        resetFlags();
        menuFont = 1;
    }


    private void paintScrollList(Graphics graphics) {
        int y = menuY;
        int first = menuScroll;
        // With fewer items than visible rows, all of them are drawn; otherwise a window of
        // menuVisibleRows starting at menuScroll.
        int last = menuItemCount < menuVisibleRows ? menuItemCount : menuScroll + menuVisibleRows;
        int cursorHeight = 0;
        if (this.cursorSprite != null) {
            cursorHeight = this.cursorSprite.getFrameHeight(3);
        }
        // Scroll arrows appear only when the items do not all fit. The down arrow sits below the
        // last visible row, at 28 px per row.
        if (menuItemCount > menuVisibleRows) {
            if (arrowUp != null) {
                arrowUp.x = 190;
                arrowUp.y = menuY - (cursorHeight >> 1) - 7;
                arrowUp.render();
            }
            if (arrowDown != null) {
                arrowDown.x = 190;
                arrowDown.y = menuY + 28 * (last - first) - (cursorHeight >> 1) + 7 - 1;
                arrowDown.render();
            }
        }
        int markerX = 0;
        // The selection marker's x depends on the selected row's place in the window; rows past
        // the fourth get x 0.
        switch (menuCursor - first) {
            case 0:
                markerX = 115;
                break;
            case 1:
                markerX = 112;
                break;
            case 2:
                markerX = 114;
                break;
            case 3:
                markerX = 120;
                break;
            default:
                break;
        }
        for (int index = first; index < last; index++) {
            // The high bit of an entry marks a disabled item
            int itemId = menuItemIds[index] & 0xfffffff;
            int disabled = (menuItemIds[index] & 0x80000000) == Integer.MIN_VALUE ? 1 : 0;
            String label = getLabel(itemId);
            // Item 36 gets text 35 or 34 appended depending on soundSetting; item 30 shows text 58
            // followed by the current level number.
            if (itemId == 36) {
                String withState;
                if (soundSetting == 0) {
                    StringBuffer buffer = new StringBuffer().append(label).append(" ");
                    withState = buffer.append(getLabel(35)).toString();
                } else {
                    StringBuffer buffer = new StringBuffer().append(label).append(" ");
                    withState = buffer.append(getLabel(34)).toString();
                }
                label = withState;
            } else if (itemId == 30) {
                StringBuffer buffer = new StringBuffer();
                label = buffer.append(getLabel(58)).append(" ").append(currentLevel).toString();
            }
            int palette = 0;
            // Palette 3 for the selection wins over palette 4 for a disabled item.
            if (index == menuCursor) {
                palette = 3;
                if (this.cursorSprite != null) {
                    this.cursorSprite.drawFrame(graphics, 3, 240, y, 0, 0, 0);
                    this.cursorSprite.drawFrame(graphics, 4, markerX, y, 0, 0, 0);
                }
            } else if (disabled != 0) {
                palette = 4;
            }
            // Items 52 and 53 always use palette 5, whether selected or disabled.
            if (itemId == 52 || itemId == 53) {
                palette = 5;
                if (itemId == 52) {
                    // With anchor 10 (RIGHT | VCENTER) the label ends at menuX, so the icon goes 5
                    // px left of where the label starts.
                    Hud.drawImage(graphics, checkImage, menuX - textWidth(label, menuFont) - 5, y, 10);
                }
            }
            fonts[menuFont].setPalette(palette);
            fonts[menuFont].drawString(graphics, label, menuX, y, menuAnchor);
            y += 28;
        }
        fonts[menuFont].setPalette(0);
    }


    /**
     * Same item rules as drawMenu, but with 22 px rows, fixed arrow positions and no special
     * palette for items 52 and 53.
     */
    private void paintCompactList(Graphics graphics) {
        int y = menuY;
        int first = menuScroll;
        int cursorHeight = 0;
        if (bulletSprite != null) {
            cursorHeight = bulletSprite.getFrameHeight(3);
        }
        if (menuItemCount > menuVisibleRows) {
            if (arrowUp != null) {
                arrowUp.x = 120;
                arrowUp.y = 118 - (cursorHeight >> 1) - 7;
                arrowUp.render();
            }
            if (arrowDown != null) {
                arrowDown.x = 120;
                arrowDown.y = 250 - (cursorHeight >> 1) + 10;
                arrowDown.render();
            }
        }
        int last = menuItemCount < menuVisibleRows ? menuItemCount : menuScroll + menuVisibleRows;
        for (int index = first; index < last; index++) {
            int itemId = menuItemIds[index] & 0xfffffff;
            int disabled = (menuItemIds[index] & 0x80000000) == Integer.MIN_VALUE ? 1 : 0;
            String label = getLabel(itemId);
            if (itemId == 36) {
                String withState;
                if (soundSetting == 0) {
                    StringBuffer buffer = new StringBuffer().append(label).append(" ");
                    withState = buffer.append(getLabel(35)).toString();
                } else {
                    StringBuffer buffer = new StringBuffer().append(label).append(" ");
                    withState = buffer.append(getLabel(34)).toString();
                }
                label = withState;
            } else if (itemId == 30) {
                StringBuffer buffer = new StringBuffer();
                label = buffer.append(getLabel(58)).append(" ").append(currentLevel).toString();
            }
            int palette = 0;
            if (index == menuCursor) {
                palette = 3;
                if (this.bulletSprite != null) {
                    this.bulletSprite.drawFrame(graphics, 4, 120, y, 0, 0, 0);
                }
            } else if (disabled != 0) {
                palette = 4;
            }
            fonts[menuFont].setPalette(palette);
            fonts[menuFont].drawString(graphics, label, menuX, y, menuAnchor);
            y += 22;
        }
        fonts[menuFont].setPalette(0);
    }


    /**
     * Handles one frame of menu input: prev/next move the cursor with wrap-around, confirm runs
     * the action for the highlighted item id, and back leaves according to currentMenuId.
     */
    private void processKeys() {
        if (arrowUp != null) arrowUp.update(frameDeltaMs);
        if (arrowDown != null) arrowDown.update(frameDeltaMs);

        // Moving back from the first item wraps to the last one.
        if (isPrintableKey(keyPrev)) {
            int previousColumn = menuCursor;
            // Keeps stepping past items whose high bit is set, so at least one unmarked item must
            // be in the list or the loop never ends.
            do {
                if (menuCursor > 0) {
                    menuCursor--;
                    // visibleItems is the index of the first row shown; it scrolls up once the
                    // cursor passes above it.
                    if (menuCursor < menuScroll && menuScroll > 0) menuScroll--;
                } else {
                    // When wrapping to the end, the window shows the last page: with 8 items and a
                    // page of 5 it starts at 3 and the cursor is on 7.
                    menuScroll = menuItemCount > menuVisibleRows ? menuItemCount - menuVisibleRows : 0;
                    menuCursor = menuItemCount - 1;
                }
            } while ((menuItemIds[menuCursor] & 0x80000000) == Integer.MIN_VALUE);
            // Only fires when the cursor really moved; with one selectable item the loop lands
            // back where it started.
            if (previousColumn != menuCursor) playSound(11);
            return;

        } else if (isPrintableKey(keyNext)) {
            int previousColumn = menuCursor;
            do {
                if (menuCursor < (menuItemCount - 1)) {
                    menuCursor++;
                    // The last visible row is pageSize + visibleItems - 1: with page 5 and offset
                    // 2 rows 2 to 6 show, so stepping onto 7 scrolls the offset to 3.
                    if (menuCursor > (menuVisibleRows + menuScroll - 1)) {
                        menuScroll++;
                    }
                } else {
                    // Wrapping from the last item to the first resets the scroll to the top.
                    menuScroll = 0;
                    menuCursor = 0;
                }
            } while ((menuItemIds[menuCursor] & 0x80000000) == Integer.MIN_VALUE);
            if (previousColumn != menuCursor) playSound(11);
            return;
        } else if (isPrintableKey(18) || isPrintableKey(ACT_SELECT)) {
            // Item 36 is left out here because its own branch calls playSound after it knows the
            // new soundSetting value.
            if (menuItemIds[menuCursor] != 36) playSound(10);
            switch(menuItemIds[menuCursor]) {
                case 30:
                    nextScreen = 17;
                    subState = 14;
                    livesLeft = 3;
                    grenadeCount = 5;
                    System.gc();
                    enterScreen((byte)4, true);
                    break;
                case 36:
                    // Toggles between 0 and 3; the dialog for subState 0 stores the same two
                    // values.
                    soundSetting = (byte) (soundSetting == 0 ? 3 : 0);
                    // Builds the message from string 36 followed by string 34 when now on, or
                    // string 35 when now off.
                    menu.showMessage(new StringBuffer().append(
                                    getLabel(36)).append(" ").append(soundSetting > 0
                                ? getLabel(34) : getLabel(35)).toString(),
                        messageDelay);
                    // Marks the toggle as unsaved; case 42 writes slot 0 once and clears this
                    // again.
                    settingsUnsaved = true;
                    if (soundSetting > 0) {
                        if (screenState == 7) playSound(0);
                        else playSound(10);
                    } else stopMusic();
                    break;
                case 40:
                    firstOption = getLabel(1);
                    secondOption = getLabel(11);
                    nextScreen = 10;
                    subState = 7;
                    defaultSelection = 1;
                    // Mode 1 is the two-option dialog; it returns to state 7 through
                    // processDialogKeys.
                    setupDialogScreen(1, 11, 1);
                    enterScreen((byte)4, false);
                    break;
                case 42:
                    if (settingsUnsaved) {
                        saveState((byte) 0);
                        settingsUnsaved = false;
                    }
                    screenState = 6;
                    setSoftKeys((byte)-1, (byte)3);
                    if (soundSetting > 0) {
                        playSound(10);
                        // -1 means lastTrack was never set, so it is derived from the level
                        // first.
                        if (lastTrack == -1)
                            lastTrack = getLevelMusic();
                        // Without bit 8 in the selected slot's flags, lastTrack is forced to 3
                        // whatever it was before.
                        if ((playerFlags[activeIndex] & 8) == 0) {
                            lastTrack = 3;
                        }
                        resumeMusic();
                    }
                    break;
                case 43:
                    nextScreen = 7;
                    subState = 5;
                    enterScreen((byte)4, false);
                    break;
                case 44:
                    if (screenState != 11) {
                        nextScreen = 8;
                        subState = 5;
                    } else {
                        nextScreen = 8;
                        subState = 11;
                    }
                    enterScreen((byte)4, false);
                    break;
                case 45:
                    firstOption = getLabel(4);
                    secondOption = getLabel(8);
                    defaultSelection = 1;
                    setupDialogScreen(1, 8, 4);
                    changeState((byte)10, false);
                    break;
                case 46:
                    inGameFlag = true;
                    startPending = true;
                    currentLevel = 1;
                    maxLevel = 1;
                    livesLeft = 3;
                    grenadeCount = 5;
                    messagesShown = 0;
                    continueAvailable = true;
                    // continueAvailable is set before the save, so slot 1 stores it as true.
                    saveState((byte) 1);
                    nextScreen = 17;
                    subState = 5;
                    enterScreen((byte)4, true);
                    break;
                case 47:
                    loadState((byte)1);
                    cameraPanning = false;
                    nextScreen = 14;
                    subState = 5;
                    enterScreen((byte)4, false);
                    break;
                case 48:
                    // With a game to continue the player must confirm first; that dialog's first
                    // option repeats the reset below, so both must be kept in step.
                    if (continueAvailable) {
                        secondOption = getLabel(10);
                        firstOption = getLabel(5);
                        nextScreen = 10;
                        subState = 5;
                        defaultSelection = 1;
                        setupDialogScreen(1, 10, 5);
                        enterScreen((byte)4, false);
                        break;
                    }
                    inGameFlag = true;
                    currentLevel = 1;
                    maxLevel = 1;
                    livesLeft = 3;
                    grenadeCount = 5;
                    messagesShown = 0;
                    gameCompleted = false;
                    saveState((byte)1);
                    nextScreen = 15;
                    subState = 5;
                    enterScreen((byte) 4, false);
                    break;
                case 49:
                    startPending = true;
                    currentLevel = maxLevel;
                    livesLeft = 3;
                    grenadeCount = 5;
                    nextScreen = 17;
                    subState = 5;
                    enterScreen((byte) 4, true);
                    break;
                case 51:
                    nextScreen = 9;
                    subState = 5;
                    enterScreen((byte) 4, false);
                    break;
                case 52:
                    stopMusic();
                    nextScreen = 97;
                    subState = 5;
                    enterScreen((byte)4, false);
                    break;
                case 53:
                    stopMusic();
                    nextScreen = 98;
                    subState = 5;
                    enterScreen((byte)4, false);
                    break;
                case 54:
                    firstOption = getLabel(0);
                    secondOption = getLabel(9);
                    defaultSelection = 1;
                    setupDialogScreen(1, 9, 0);
                    changeState((byte)10, false);
                    break;
                case 57:
                    firstOption = getLabel(6);
                    secondOption = getLabel(29);
                    nextScreen = 10;
                    subState = 11;
                    defaultSelection = 1;
                    setupDialogScreen(1, 29, 6);
                    enterScreen((byte)4, false);
                    break;
                case 70:
                    showHelpPage(80);
                    break;
                case 71:
                    showHelpPage(82);
                    break;
                case 72:
                    showHelpPage(77);
                    break;
                case 73:
                    showHelpPage(78);
                    break;
                case 74:
                    showHelpPage(79);
                    break;
                case 159:
                    // From screen state 11 the state changes directly instead of going through
                    // enterScreen.
                    if (screenState == 11) changeState((byte)99, false);
                    else {
                        nextScreen = 99;
                        subState = 7;
                        enterScreen((byte)4, false);
                    }
                    break;
                default:
                    break;
            }
            // Runs after every confirm, including ids that match no case.
            resetFlags();
            return;
        } else if ((isPrintableKey(19)) || (isPrintableKey(keyBack))) {
            // currentMenuId decides where back leads; any other type ignores the key.
            switch (currentMenuId) {
                case 3:
                    playSound(12);
                    changeState((byte)5, false);
                    return;
                case 4:
                    playSound(12);
                    nextScreen = 5;
                    subState = 14;
                    enterScreen((byte)4, false);
                    break;
                case 5:
                    playSound(12);
                    if (subState == 5) changeState((byte)5, false);
                    else {
                        if (subState == 11) changeState((byte)11, false);
                    }
                    // Cleared only on this path; cases 3 and 4 leave confirmState as it is.
                    confirmState = -1;
                    return;
                default:
                    break;
            }
        }
    }


    /**
     * Marks the first item equal to id with the high bit so navigation skips it; with remove set
     * the item is removed instead and later items shift down by one.
     */
    private static void disableMenuItem(int id, boolean remove) {
        for (int i = 0; i < menuItemCount; i++) {
            if (menuItemIds[i] == id) {
                // A marked item no longer equals its id, so dropping the same id twice has no
                // effect unless a second copy is in the list.
                menuItemIds[i] |= 0x80000000;

                // The cursor and scroll offset are not changed here when the count shrinks.
                if (remove) {
                    for (int z = i; z < menuItemCount - 1; z++) {
                        menuItemIds[z] = menuItemIds[z + 1];
                    }
                    menuItemCount--;
                }
               // Only the first match is handled.
               return;
            }
        }
    }


    /**
     * Sets up a dialog: mode 0 shows text only, mode 1 adds two options chosen with left and
     * right.
     */
    private void setupDialogScreen(int mode, int titleId, int bodyId) {
        dialogMode = mode;
        titleKey = titleId;
        bodyKey = bodyId;
        dialogChoice = defaultSelection;
        // -1 means no preselected option; fall back to the second one
        if (dialogChoice == -1) {
            dialogChoice = 1;
        }
        dialogTitle = getLabel(titleKey);
        // Wraps the body string to a width of 176 pixels for the dialog.
        bodyLines = wrapText(getLabel(bodyKey), 176, 1, 100);
        // Strings 32 and 33 are the left and right option labels drawn in paintDialog.
        leftOptionLabel = getLabel(32);
        rightOptionLabel = getLabel(33);
        currentTitle = dialogTitle;
    }


    /**
     * Dialog input; dialogChoice holds the highlighted option (0 left, 1 right) and subState picks
     * what each option does.
     */
    private void processDialogKeys() {
        updateButtonBar();
        if (dialogMode == 1) {
            // Either key swaps the choice, since there are only two options.
            if (isPrintableKey(ACT_LEFT) || isPrintableKey(ACT_RIGHT)) {
                if (dialogChoice == 1) {
                    dialogChoice = 0;
                } else {
                    dialogChoice = 1;
                }
                playSound(11);
                return;
            }
            if (isPrintableKey(18) || isPrintableKey(ACT_SELECT)) {
                switch (dialogChoice) {
                    case 0:
                        switch (subState) {
                            case 0:
                                nextScreen = 1;
                                subState = 0;
                                enterScreen((byte) 4, true);
                                soundSetting = 3;
                                saveState((byte) 0);
                                break;
                            case 5:
                                // subState 5 serves more than one dialog, so firstOption tells
                                // which one opened it.
                                if (firstOption.equals(getLabel(5))) {
                                    inGameFlag = true;
                                    currentLevel = 1;
                                    maxLevel = 1;
                                    livesLeft = 3;
                                    grenadeCount = 5;
                                    messagesShown = 0;
                                    gameCompleted = false;
                                    saveState((byte) 1);
                                    nextScreen = 15;
                                    subState = 5;
                                    enterScreen((byte) 4, false);
                                    break;
                                }
                                quitGame();
                                break;
                            case 6:
                                nextScreen = 17;
                                subState = 13;
                                enterScreen((byte) 4, true);
                                break;
                            case 7:
                                saveState((byte) 0);
                                // Progress is reset and written to slot 1 after slot 0 is saved,
                                // then a text-only screen with body 67 follows.
                                maxLevel = -1;
                                currentLevel = -1;
                                gameCompleted = false;
                                continueAvailable = false;
                                saveState((byte) 1);
                                setupDialogScreen(0, 11, 67);
                                break;
                            case 11:
                                if (firstOption.equals(getLabel(6))) {
                                    endState = -1;
                                    closeDialog();
                                    livesLeft = 3;
                                    grenadeCount = 5;
                                    nextScreen = 17;
                                    subState = 10;
                                    // messagesShown resets only when both level values are still 1.
                                    if (currentLevel == 1 && maxLevel == 1) {
                                        messagesShown = 0;
                                    }
                                    enterScreen((byte) 4, true);
                                    break;
                                }
                                if (firstOption.equals(getLabel(4))) {
                                    changeState((byte) 5, true);
                                    break;
                                }
                                quitGame();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (subState) {
                            case 0:
                                nextScreen = 1;
                                subState = 0;
                                enterScreen((byte) 4, true);
                                soundSetting = 0;
                                saveState((byte) 0);
                                break;
                            case 6:
                                System.gc();
                                nextScreen = 5;
                                subState = 13;
                                enterScreen((byte) 4, false);
                                break;
                            case 11:
                                nextScreen = 11;
                                // Returns to screen 11 with the substate kept in savedSubState.
                                subState = savedSubState;
                                enterScreen((byte) 4, false);
                                break;
                            default:
                                changeState(subState, false);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                playSound(10);
                return;
            }
            // Back is swallowed in a two-option dialog: no action and no playSound.
            if (isPrintableKey(19) || isPrintableKey(keyBack)) {
                return;
            }
        } else if (isPrintableKey(18)) {
            switch (subState) {
                case 7:
                    changeState(subState, false);
                    break;
                default:
                    break;
            }
            playSound(10);
        }
    }


    /**
     * Draws the dialog over the full 240 by 320 screen, cleared to black first.
     */
    private void paintDialog() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        background.drawFrame(screenGraphics, 6, 0, 0, 0, 0, 0);
        drawSubtitle(screenGraphics);
        switch (dialogMode) {
            case 0:
                // Text-only body lines start at y 170 and step by font height plus spacing.
                int lineStep = fonts[1].getCharHeight() + fonts[1].getLineSpacing(), lineY = 170;
                fonts[1].setPalette(0);
                for (int line = 0; line < bodyLines.length; line++) {
                    fonts[1].drawString(screenGraphics, bodyLines[line], 120, lineY, 3);
                    lineY += lineStep;
                }
                break;
            case 1:
                // body text is centred vertically around y = 145
                int lineHeight = getFontHeight(1), rowY = 145 - ((bodyLines.length * lineHeight) >> 1);
                fonts[1].setPalette(0);
                for (int line = 0; line < bodyLines.length; line++) {
                    fonts[1].drawString(screenGraphics, bodyLines[line], 120, rowY, 3);
                    rowY += lineHeight;
                }
                fonts[1].setPalette(0);
                // The bullet sits at the edge of the chosen side (frame 2 at x 0, frame 3 at x
                // 240), and the chosen label is drawn in text mode 3 while the other uses mode 0.
                if (dialogChoice == 0) {
                    bulletSprite.drawFrame(screenGraphics, 2, 0, 195, 0, 0, 0);
                    fonts[1].drawString(screenGraphics, rightOptionLabel, 220, 195, 10);
                    fonts[1].setPalette(3);
                    fonts[1].drawString(screenGraphics, leftOptionLabel, 20, 195, 6);
                } else if (dialogChoice == 1) {
                    bulletSprite.drawFrame(screenGraphics, 3, 240, 195, 0, 0, 0);
                    fonts[1].drawString(screenGraphics, leftOptionLabel, 20, 195, 6);
                    fonts[1].setPalette(3);
                    fonts[1].drawString(screenGraphics, rightOptionLabel, 220, 195, 10);
                }
                break;
            default:
                break;
        }
        // Restores text mode 0 so later drawing with this font starts from the default.
        fonts[1].setPalette(0);
    }

    public GameUtil(final Object midletObject, final Object displayObject) {
        super();
        quitState = -1;
        GameUtil.paintBusy = true;
        GameUtil.instance = this;
        GameUtil.midlet = (MIDlet) midletObject;
        GameUtil.display = (Display) displayObject;
        this.enableFullScreen();

        GameUtil.buttonMap = new Hashtable();
        GameUtil.keyMap = new Hashtable();
        // Key codes for '0'..'9' (48..57), '#' (35), '*' (42) and two negative codes map to
        // internal key indices. Entries in cheatCode refer to these indices, so both tables must
        // change together.
        GameUtil.keyMap.put(new Integer(48), new Integer(6));
        GameUtil.keyMap.put(new Integer(49), new Integer(7));
        GameUtil.keyMap.put(new Integer(50), new Integer(1));
        GameUtil.keyMap.put(new Integer(51), new Integer(9));
        GameUtil.keyMap.put(new Integer(52), new Integer(3));
        GameUtil.keyMap.put(new Integer(53), new Integer(5));
        GameUtil.keyMap.put(new Integer(54), new Integer(4));
        GameUtil.keyMap.put(new Integer(55), new Integer(13));
        GameUtil.keyMap.put(new Integer(56), new Integer(2));
        GameUtil.keyMap.put(new Integer(57), new Integer(15));
        GameUtil.keyMap.put(new Integer(35), new Integer(17));
        GameUtil.keyMap.put(new Integer(42), new Integer(16));
        GameUtil.keyMap.put(new Integer(-6), new Integer(18));
        GameUtil.keyMap.put(new Integer(-7), new Integer(19));
        // Negative game-action codes get their own table, kept apart from keyMap.
        GameUtil.buttonMap.put(new Integer(-5), new Integer(5));
        GameUtil.buttonMap.put(new Integer(-1), new Integer(1));
        GameUtil.buttonMap.put(new Integer(-2), new Integer(2));
        GameUtil.buttonMap.put(new Integer(-3), new Integer(3));
        GameUtil.buttonMap.put(new Integer(-4), new Integer(4));
        // lastFrameMs starts equal to baseTime so the first frame measures a zero interval.
        GameUtil.baseTime = System.currentTimeMillis();
        this.lastFrameMs = GameUtil.baseTime;
        this.currentTrack = -1;
        this.lastTrack = -1;
        this.dialogPhase = -1;
        this.dialogFrame = null;
        this.dialogLines = null;
        this.extendedOptions = false;
        // Entries must be values produced by keyMap, not raw key codes; remapping keyMap changes
        // which keys enter this sequence. cheatPos tracks progress through it.
        this.cheatCode = new byte[]{16, 17, 7, 15, 13, 9, 17};
        this.cheatPos = 0;
        this.infiniteHealth = false;
        this.infiniteEnergy = false;
        this.infiniteLives = false;
        this.cheatStartLevel = 0;
        this.infiniteGrenades = false;
        this.textBuffer = null;
        this.animSequences = null;
        this.soundSetting = 1;
        this.active = true;
        this.hudFrames = new byte[2];
        this.currentTitle = null;
        this.updateTicks = 0;
        this.stageTimer = 0;
        this.doubleSpeed = true;
        this.textBox = null;
        this.fadeAlpha = 0;
        this.fadeIn = true;
        this.lastTick = 0L;
        this.stage = 0;
        this.exitRequested = false;
        this.random = new Random(System.currentTimeMillis());
        this.grid = null;
        this.spawnTable = null;
        this.itemPoints = null;
        this.doorPoints = null;
        this.cellX = 0;
        this.cellY = 0;
        this.tileSize = 24;
        this.elapsedTime = 0L;
        this.livesLeft = 0;
        this.hasSave = false;
        this.startFacingLeft = new boolean[]{false, false};
        this.savedPlayerX = new short[2];
        this.savedPlayerY = new short[2];
        this.savedEnergy = new int[2];
        this.savedActiveIndex = 0;
        this.savedGrenades = 0;
        this.initialSpawns = null;
        this.savedPickups = null;
        this.initialItems = null;
        this.savedActors = new short[360];
        this.savedActorCount = 0;
        this.activeIndex = 0;
        this.twoPlayers = false;
        this.playerX = new short[2];
        this.playerY = new short[2];
        this.savedPos = new short[2];
        this.playerAlive = new boolean[2];
        this.prevPlayerX = new short[]{0, 0};
        this.prevPlayerY = new short[]{0, 0};
        this.animState = new byte[]{0, 0};
        this.fallVelocity = new byte[]{10, 10};
        this.playerFlags = new int[]{0, 0};
        this.baseX = new short[]{Offsets.offsetsA[0], Offsets.offsetsA[1]};
        this.baseY = new short[]{Offsets.offsetsB[0], Offsets.offsetsB[1]};
        this.actorFrames = new byte[]{0, 0};
        this.animTimer2 = new byte[]{0, 0};
        this.frameData = new byte[][][]{null, null};
        this.hitboxes = CollisionData.dashSteps;
        this.poseFrame = new byte[]{0, 0};
        this.lastPose = new byte[]{0, 0};
        this.heldFrame = new byte[]{-1, -1};
        this.ammo = new byte[]{0, 0};
        this.knockbackTimer = new byte[]{0, 0};
        this.invulnerableTimer = new byte[]{0, 0};
        this.dyingTimer = 0;
        this.probeHits = new boolean[8];
        this.cameraX = 0;
        this.cameraY = 0;
        this.halfX = 0;
        this.halfY = 0;
        this.worldWidth = 0;
        this.worldHeight = 0;
        this.health = new int[]{100, 100};
        this.energyReserve = new int[]{999, 999};
        this.energyDecay = 1;
        this.regenRate = 4;
        this.recentDamage = 0;
        this.pendingEnergy = new int[]{0, 0};
        this.loaded = true;
        this.boxOffsets = new short[2][8][2];
        this.actors = null;
        this.updatedActors = null;
        this.nearbyItems = null;
        this.bossActor = null;
        this.bossClaws = null;
        this.bossPods = null;
        this.boss = null;
        this.boss2 = null;
        this.doorActors = null;
        this.bannerX = 0;
        this.bannerY = 0;
        this.shotCooldown = 0;
        this.shotX = null;
        this.shotY = null;
        this.shotStepX = null;
        this.shotStepY = null;
        this.ballRadius = null;
        this.shotFlags = null;
        this.shotAnimIndex = null;
        this.shotAnimSet = null;
        this.shotImpactFrame = null;
        this.grenadeCount = 0;
        this.camPanX = 0;
        this.camPanY = 0;
        this.camTargetX = 0;
        this.camTargetY = 0;
        this.cameraPanning = false;
        this.camDirX = 0;
        this.camDirY = 0;
        this.camStepX = 0;
        this.camStepY = 0;
        this.bossLevel = false;
        this.gateData = null;
        this.bossMaxHealth = 0;
        this.exitY = 0;
        this.exitXs = null;
        this.bossRestRow = 0;
        this.bossColumnX = 0;
        this.bossAttackY = 0;
        this.bossRestY = 0;
        this.bossHealthBaseline = new short[]{0, 0};
        this.hovering = false;
        this.hoverFuel = 100;
        this.chargeLocked = false;
        this.energyDrain = 0;
        this.doorOpened = null;
        this.touchingDoor = false;
        this.doorProgress = null;
        this.doorIndex = 0;
        this.touchingSwitch = false;
        this.activated = null;
        this.switchIndex = 0;
        this.dashReady = false;
        this.dashTarget = new short[]{0, 0};
        this.dashAnchors = new short[0][];
        this.dashStepX = 0;
        this.dashStepY = 0;
        this.useBlockerAnchors = false;
        this.messagesShown = 0;
        this.message = "";
        this.goalX = 0;
        this.goalY = 0;
        this.cameraHeld = false;
        this.endingWalkX = 0;
        this.ended = false;
        this.scriptStep = 0;
        this.scriptWait = 0;
        this.jumpTimer = 0;
        this.settingsUnsaved = false;
        this.cutsceneDone = false;
        this.keyUp = false;
        this.continueAvailable = false;
        this.gameCompleted = false;
        this.firstOption = null;
        this.secondOption = null;
        this.defaultSelection = -1;
        this.dialogFirstLine = 0;
        this.dialogLineCount = 0;
        this.padding = 2;
        this.arrowSize = 4;
        this.movedThisFrame = false;
        this.fullRedraw = false;
        this.landscapeShown = true;
        this.animFrame = -1;
        this.attackFrame = -1;
        this.animSet = 0;
        this.startPending = false;
        this.inGameFlag = false;
        this.currentPose = -1;
        this.animUnchanged = false;
        this.lastAnimation = -1;
        this.currentAnimation = -1;
        this.canContinue = false;
        // Key codes 50, 52, 54, 56 and 53 are bound here, in addition to their keyMap entries.
        this.bindKey(false, 50, 8);
        this.bindKey(false, 52, 10);
        this.bindKey(false, 54, 12);
        this.bindKey(false, 56, 14);
        this.bindKey(false, 53, 11);
        byte[] data;
        // Failure while reading "/1" is swallowed, and cosineTable then keeps whatever value it
        // had. The later resource loads are not guarded, so their exceptions leave the
        // constructor.
        try {
            this.openResource("/1");
            GameUtil.cosineTable = (int[]) this.readObject(0);
            this.readObject(1);
            // Each openResource is paired with releaseStream before the next resource is opened.
            // Reading after the release, or opening without it, mixes streams.
            this.releaseStream();
        } catch (final Exception e) {
        }
        this.openResource("/4");
        this.splashImage = this.loadModel(0, true, true);
        // Entry 1 of "/4" is decompressed and decoded as a complete image file. The whole byte
        // array is passed, starting at offset 0.
        GameUtil.checkImage = Image.createImage(data = this.decompress(1), 0, data.length);
        this.releaseStream();
        // GameUtil.fonts must be an allocated array with at least two slots by the time the font
        // loads below run.
        this.loadState((byte) 0);
        this.openResource("/2");
        GameUtil.fonts[0] = this.loadModel(0, false, false);
        GameUtil.fonts[1] = this.loadModel(1, false, false);
        final short[] fontMap = (short[]) this.readObject(2);
        // Both fonts share one character map, so the two font models must index glyphs in the same
        // order.
        GameUtil.fonts[0].setCharMap(fontMap);
        GameUtil.fonts[1].setCharMap(fontMap);
        this.releaseStream();
        // Only the version is kept. The name lookup's result is discarded.
        GameUtil.appVersion = GameUtil.midlet.getAppProperty("MIDlet-Version");
        GameUtil.midlet.getAppProperty("MIDlet-Name");
        DrawUtil.init(GameMIDlet.instance, GameUtil.instance, 240, 320);
        // These flags are read after DrawUtil.init because they are queried from DrawUtil.
        GameUtil.debugMode = DrawUtil.isDebug();
        GameUtil.hasOptionB = DrawUtil.hasOptionB();
    }


    public final void pauseGame() {
        // Sprite.suspend runs only on the first call after a resume has cleared suspended.
        // Repeated calls do nothing here.
        if (!GameUtil.suspended) {
            GameUtil.suspended = true;
            Sprite.suspend();
        }
        // Screen 10 forces Options mode 1 and dialogChoice 1, and screen 13 forces dialogChoice 0.
        // Any other screen keeps its dialogChoice.
        if (GameUtil.screenState == 10) {
            Menu.select(1);
            GameUtil.dialogChoice = 1;
        } else if (GameUtil.screenState == 13) {

            GameUtil.dialogChoice = 0;
        }
        // stopMusic clears lastTrack, so the value is saved and put back afterwards.
        final int savedIndex = this.lastTrack;
        this.stopMusic();
        this.lastTrack = savedIndex;
    }


    private void updateDelay() {
        // resumeDelay is a countdown reduced by frameDeltaMs on each call. -1 means idle and
        // nothing runs. Any other value at or below zero runs the screen-specific step once and
        // then parks the countdown at -1.
        if (GameUtil.resumeDelay > 0) {
            GameUtil.resumeDelay -= GameUtil.frameDeltaMs;
        } else {
            if (GameUtil.resumeDelay == -1) {
                return;
            }

            switch (GameUtil.nextScreen) {
                case 1:
                case 5:
                case 7:
                case 9:
                case 12:
                case 14:
                case 15:
                case 16:
                // '`' is the char constant 96 and is compared as a plain number against
                // nextScreen.
                case '`':
                    this.resumeMusic();
                    break;
                case 8:
                    // For screens 8 and 10 the selection is reapplied only in the listed
                    // subStates. Every other subState just ends the countdown.
                    if (GameUtil.subState == 5) {
                        this.resumeMusic();
                    }
                    break;
                case 10:
                    if (GameUtil.subState == 5 || GameUtil.subState == 7) {
                        this.resumeMusic();
                        break;
                    }
                    break;
            }
            GameUtil.resumeDelay = -1;
        }
    }


    public final void resumeGame() {
        // Timing is reset only when a suspend was recorded. baseTime, nowMs and lastFrameMs all
        // move to now, so the paused span is not counted as elapsed time.
        if (GameUtil.suspended) {
            final long currentTimeMillis = System.currentTimeMillis();
            nowMs = currentTimeMillis;
            baseTime = currentTimeMillis;
            this.lastFrameMs = GameUtil.baseTime;
            GameUtil.suspended = false;
            // Only full screen: the phone is showing this canvas already, and setCurrent(this)
            // here would make MicroEmulator hide it again, which suspends the game for good.
            this.setFullScreenMode(true);
            GameUtil.justResumed = true;
            // No repaint is requested on the first run.
            if (!GameUtil.paintBusy) {
                this.repaint();
            }
            GameUtil.resetFlags();
        }
        // The countdown restarts on every call, even when no suspend was recorded, so updateDelay
        // reapplies the selection once it runs out.
        GameUtil.resumeDelay = 2000;
    }


    private void enterScreen(byte targetState, boolean exitRequested) {
        this.setSoftKeys((byte) -1, (byte) -1);
        this.elapsedTicks = 0;
        this.stage = 0;
        // Any screen entered this way goes to screenState 4 with the tick and stage counters
        // cleared.
        GameUtil.screenState = 4;
        this.exitRequested = exitRequested;
        // Without exitRequested, the selection and title stay as they were.
        if (!exitRequested) {
            return;
        }
        this.stopMusic();
        // String id 121 becomes the title shown for the exit request.
        this.currentTitle = this.getLabel(121);
    }


    private void quitGame() {
        // doubleSpeed is switched off before collecting garbage, and quitState goes back to its
        // initial -1.
        this.doubleSpeed = false;
        System.gc();
        GameUtil.quitState = -1;
    }


    private void resetTick() {
        this.elapsedTicks = 0;
    }


    public final void keyReleased(final int keyCode) {
        final byte index = keyIndex(keyCode);
        if (GameUtil.keyPending != null && GameUtil.keyPending[index] > 0) {
            // A positive pending count is negated rather than cleared, so the release is flagged
            // while the count's size is kept, e.g. 3 becomes -3. Counts of zero or below are left
            // as they are.
            final byte negated = (byte) (-GameUtil.keyPending[index]);
            GameUtil.keyPending[index] = negated;
        }
        if ((this.playerFlags[this.activeIndex] & 0x10) != 0 && (this.playerFlags[this.activeIndex] & 0x2) != 0) {
            // -129 is ~0x80: the 0x80 bit is cleared and 0x40 is set for the active player, but
            // only while both 0x10 and 0x2 are set.
            this.playerFlags[this.activeIndex] &= -129;
            this.playerFlags[this.activeIndex] |= 64;
        }
    }


    public static boolean isPrintableKey(final int packedKeys) {
        // packedKeys can hold two codes: the low byte and everything above it (packedKeys >> 8).
        // For 0x0235 both 0x35 and 0x02 are tested. When packedKeys is negative, packedKeys >> 8
        // is negative too, so only the low byte is checked.
        final int lowKey = packedKeys & 0xFF;
        final int highKey;
        if ((highKey = packedKeys >> 8) > 0) {
            if (isJustPressed(lowKey) || isJustPressed(highKey)) {
                return true;
            }
        } else if (isJustPressed(lowKey)) {
            return true;
        }
        return false;
    }


    private static boolean isKeyHeld(final int packedKeys) {
        // Same packing as isPrintableKey, tested with isHeld instead of isJustPressed.
        final int lowKey = packedKeys & 0xFF;
        final int highKey;
        if ((highKey = packedKeys >> 8) > 0) {
            if (isHeld(lowKey) || isHeld(highKey)) {
                return true;
            }
        } else if (isHeld(lowKey)) {
            return true;
        }
        return false;
    }


    /**
     * Decodes mapCodes row by row into grid and records spawn points, blockers and markers. Each
     * cell lands in at most one category because every match ends with continue. The lists grow by
     * one element per hit, so they keep the order the cells were scanned in.
     */
    private void parseMap() {
        try {
            int cellCount = mapWidth * mapHeight;
            playerAlive[0] = false;
            playerAlive[1] = false;
            for(int index = 0; index < cellCount; index++) {
                int code = mapCodes[index] & 0xff;
                // Row-major layout: with mapWidth 10, index 13 is x 3, y 1.
                int x = index % mapWidth;
                int y = index / mapWidth;
                if(code == 255)
                    code = -1;
                grid[x][y] = (byte)code;
                if(hasTileAt(x, y, playerCode)) {
                    playerX[0] = (short)(x * tileSize);
                    playerY[0] = (short)(y * tileSize);
                    prevPlayerX[0] = playerX[0];
                    prevPlayerY[0] = playerY[0];
                    cameraX = playerX[0];
                    cameraY = playerY[0];
                    playerAlive[0] = true;
                    continue;
                }
                if(hasTileAt(x, y, player2Code)) {
                    twoPlayers = true;
                    playerX[1] = (short)(x * tileSize);
                    playerY[1] = (short)(y * tileSize);
                    prevPlayerX[1] = playerX[1];
                    prevPlayerY[1] = playerY[1];
                    playerAlive[1] = true;
                    cameraX = playerX[1];
                    cameraY = playerY[1];
                    continue;
                }
                if(hasTileAt(x, y, startCode)) {
                    cellX = (byte)x;
                    cellY = (byte)y;
                    continue;
                }
                if(hasTileAt(x, y, ladderTile) || hasTileAt(x, y, blockerCode)) {
                    short[][] grown = new short[dashAnchors.length + 1][];
                    System.arraycopy(dashAnchors, 0, grown, 0, dashAnchors.length);
                    // This is the tile centre in pixels: with tileSize 16, cell (3, 1) gives (56,
                    // 24).
                    grown[grown.length - 1] = new short[] {
                        (short)(x * tileSize + tileSize / 2), (short)(y * tileSize + tileSize / 2)
                    };
                    // blocker cells are stored with negated coordinates
                    if(hasTileAt(x, y, blockerCode)) {
                        // The sign tells blocker cells from ladder cells in the shared list. A
                        // blocker centred at (56, 24) is stored as (-56, -24).
                        short value = grown[grown.length - 1][0];
                        grown[grown.length - 1][0] = (short)-value;
                        value = grown[grown.length - 1][1];
                        grown[grown.length - 1][1] = (short)-value;
                    }
                    dashAnchors = grown;
                    continue;
                }
                if(hasTileAt(x, y, doorTile)) {
                    byte[][] grown = new byte[spawnTable.length + 1][2];
                    System.arraycopy(spawnTable, 0, grown, 0, spawnTable.length);
                    grown[grown.length - 1][0] = (byte)x;
                    grown[grown.length - 1][1] = (byte)y;
                    spawnTable = grown;
                    continue;
                }
                if(hasTileAt(x, y, itemCode)) {
                    byte[][] grown = new byte[itemPoints.length + 1][2];
                    System.arraycopy(itemPoints, 0, grown, 0, itemPoints.length);
                    grown[grown.length - 1][0] = (byte)x;
                    grown[grown.length - 1][1] = (byte)y;
                    itemPoints = grown;
                    continue;
                }
                if(hasTileAt(x, y, doorCode)) {
                    byte[][] grown = new byte[doorPoints.length + 1][2];
                    System.arraycopy(doorPoints, 0, grown, 0, doorPoints.length);
                    grown[grown.length - 1][0] = (byte)x;
                    grown[grown.length - 1][1] = (byte)y;
                    doorPoints = grown;
                    continue;
                }
                if(hasTileAt(x, y, goalCode)) {
                    goalX = (short)(x * tileSize + tileSize / 2);
                    goalY = (short)(y * tileSize + tileSize / 2);
                    continue;
                }
                if(hasTileAt(x, y, exitCode)) {
                    exitY = (byte)y;
                    continue;
                }
                if(hasTileAt(x, y, exitXCode)) {
                    // Every exitXCode cell appends its column, but bossRestRow is overwritten each
                    // time, so it follows the row of the last one scanned.
                    bossRestRow = (byte)(y + 1);
                    byte[] grown = new byte[exitXs.length + 1];
                    System.arraycopy(exitXs, 0, grown, 0, exitXs.length);
                    grown[grown.length - 1] = (byte)x;
                    exitXs = grown;
                    continue;
                }
                if(hasTileAt(x, y, player2ActiveCode))
                    activeIndex = 1;
                else
                if(hasTileAt(x, y, flipCode))
                    startFacingLeft[0] = true;
                else
                if(hasTileAt(x, y, player2FlipCode))
                    startFacingLeft[1] = true;
            }

            // mapCodes is dropped after decoding, so a second call fails inside the try and does
            // nothing useful until mapCodes is loaded again.
            mapCodes = null;
            // In bossLevel only player one's base is overridden to 200. Player two always takes the
            // table value.
            baseX = new short[] {
                bossLevel ? 200 : Offsets.offsetsA[0], Offsets.offsetsA[1]
            };
            baseY = new short[] {
                bossLevel ? 200 : Offsets.offsetsB[0], Offsets.offsetsB[1]
            };
            frameData = new byte[][][] {
                null, null
            };
            // The models below are read while this resource is open. releaseStream closes it only
            // after both players are loaded.
            openResource("/11");
            playerSheets = new ImageSet[2];
            playerSprites = new Sprite[2];
            playerSheets[0] = loadModel(bossLevel ? 2 : 1, true, true);
            playerSprites[0] = new Sprite(playerSheets[0], 0, 0);
            // For each animation sequence, caches one currentFrameId value per frame so later code
            // need not seek the sprite.
            byte[][] frames = new byte[playerSprites[0].imageSet.animationCount()][];
            for(int sequence = 0; sequence < frames.length; sequence++) {
                playerSprites[0].setAnimation(sequence, -1);
                frames[sequence] = new byte[(byte)playerSprites[0].getFrameCount()];
                for(int frame = 0; frame < frames[sequence].length; frame++) {
                    playerSprites[0].seek(frame);
                    frames[sequence][frame] = (byte)playerSprites[0].currentFrameId();
                }

            }

            // The sprite is left on sequence 12 once the cache is filled.
            playerSprites[0].setAnimation(12, -1);
            frameData[0] = frames;
            if(twoPlayers) {
                playerSheets[1] = loadModel(0, true, true);
                playerSprites[1] = new Sprite(playerSheets[1], 0, 0);
                byte[][] frames2 = new byte[playerSprites[1].imageSet.animationCount()][];
                for(int sequence = 0; sequence < frames2.length; sequence++) {
                    playerSprites[1].setAnimation(sequence, -1);
                    frames2[sequence] = new byte[(byte)playerSprites[1].getFrameCount()];
                    for(int frame = 0; frame < frames2[sequence].length; frame++) {
                        playerSprites[1].seek(frame);
                        frames2[sequence][frame] = (byte)playerSprites[1].currentFrameId();
                    }

                }

                playerSprites[1].setAnimation(12, -1);
                frameData[1] = frames2;
            }
            releaseStream();
            // Uses the last door cell in scan order, the lowest row and then the rightmost column.
            // The second actor is placed 7 tiles to its left.
            if(spawnTable.length > 0) {
                if(currentLevel == 4) {
                    spawnActor((byte)17, spawnTable[spawnTable.length - 1][0] * tileSize, spawnTable[spawnTable.length - 1][1] * tileSize, 0, 0);
                    spawnActor((byte)17, (spawnTable[spawnTable.length - 1][0] - 7) * tileSize, spawnTable[spawnTable.length - 1][1] * tileSize, 0, 0);
                } else
                if(currentLevel == 11 || currentLevel == 12)
                    spawnActor((byte)6, spawnTable[spawnTable.length - 1][0] * tileSize, spawnTable[spawnTable.length - 1][1] * tileSize - 32, 0, 0);
            }
            // Uses the last item cell in scan order.
            if(itemPoints.length > 0)
                if(currentLevel == 4) {
                    spawnActor((byte)18, itemPoints[itemPoints.length - 1][0] * tileSize, itemPoints[itemPoints.length - 1][1] * tileSize + tileSize / 2, 0, 0).health = 500;
                } else
                if(currentLevel == 11 || currentLevel == 12) {
                    Actor actor;
                    if((actor = spawnActor((byte)29, (itemPoints[itemPoints.length - 1][0] - 8) * tileSize + tileSize / 2, (itemPoints[itemPoints.length - 1][1] + 1) * tileSize + tileSize / 2, 0, 0)) != null)
                        actor.addFlag(16);
                    spawnActor((byte)29, itemPoints[itemPoints.length - 1][0] * tileSize - tileSize / 2, (itemPoints[itemPoints.length - 1][1] + 1) * tileSize + tileSize / 2, 0, 0);
                }
            // Gate groups are built in row-major order. A emptyCode cell opens a new group only
            // when the current last group already has columns. Each solidTile cell appends its x
            // to the last group, opening the first group itself if none exists. Consecutive
            // solidTile cells join one group even across rows.
            if(bossLevel) {
                for(int y = 0; y < grid[0].length; y++) {
                    for(int x = 0; x < grid.length; x++)
                        if(hasTileAt(x, y, emptyCode)) {
                            if(gateData.length > 0 && gateData[gateData.length - 1][0].length > 0) {
                                short[][][] grown = new short[gateData.length + 1][][];
                                System.arraycopy(gateData, 0, grown, 0, gateData.length);
                                grown[grown.length - 1] = new short[2][];
                                grown[grown.length - 1][0] = new short[0];
                                gateData = grown;
                            }
                        } else
                        if(hasTileAt(x, y, solidTile)) {
                            if(gateData.length == 0) {
                                gateData = new short[1][2][];
                                gateData[gateData.length - 1][0] = new short[0];
                            }
                            short[] columns = new short[gateData[gateData.length - 1][0].length + 1];
                            System.arraycopy(gateData[gateData.length - 1][0], 0, columns, 0, gateData[gateData.length - 1][0].length);
                            columns[columns.length - 1] = (short)x;
                            gateData[gateData.length - 1][0] = columns;
                            gateData[gateData.length - 1][1] = new short[2];
                            // The centre is recomputed after every append. With tileSize 16 and
                            // columns 4, 5, 6 it is (6 - 3/2) * 16 + 8 = 88, the middle of column
                            // 5. The y is the row of the last cell added.
                            gateData[gateData.length - 1][1][0] = (short)((x - gateData[gateData.length - 1][0].length / 2) * tileSize + tileSize / 2);
                            gateData[gateData.length - 1][1][1] = (short)(y * tileSize + tileSize / 2);
                        }

                }

            }
            // drop each player down onto the first solid cell below the start position
            for(int playerIndex = 0; playerIndex < (twoPlayers ? 2 : 1); playerIndex++) {
                short row;
                // If no solid cell lies at or below the start, groundRow stays at the start row.
                short groundRow = row = (short)(playerY[playerIndex] / tileSize);
                short column = (short)(playerX[playerIndex] / tileSize);
                for(; row < grid[0].length; row++)
                    if(hasTileAt(column, row, solidTile) || hasTileAt(column, row, dashSpotTile) || hasTileAt(column, row, ladderTile) || hasTileAt(column, row, blockerDashSpotTile) || hasTileAt(column, row, blockerCode) || hasTileAt(column, row, hazardCode) || hasTileAt(column, row, doorTileId) || hasTileAt(column, row, coinTile)) {
                        groundRow = row;
                        break;
                    }

                // computeHitBoxes works on activeIndex, so activeIndex is switched to this player
                // and then restored. This keeps the value a player2ActiveCode cell may have set.
                byte savedIndex = activeIndex;
                activeIndex = (byte)playerIndex;
                if(bossLevel)
                    actorFrames[0] = 11;
                computeHitBoxes();
                activeIndex = savedIndex;
                // Puts the bottom of the hit box one pixel above the centre of the ground tile.
                short footY = (short)(groundRow * tileSize + tileSize / 2 - boxOffsets[playerIndex][1][1]);
                playerY[playerIndex] = (short)(footY - 1);
            }

            if(twoPlayers && activeIndex == 1) {
                // The camera leads 48 pixels ahead of the tracked player, toward the side given by
                // that player's startFacingLeft flag.
                camTargetX = (short)(playerX[1] + (startFacingLeft[1] ? -48 : 48));
                camTargetY = playerY[1];
            } else {
                camTargetX = (short)(playerX[0] + (startFacingLeft[0] ? -48 : 48));
                camTargetY = playerY[0];
            }
            if(bossLevel) {
                cameraX = (short)(playerX[0] + (startFacingLeft[0] ? -48 : 48));
                cameraY = playerY[0];
            }
            // Position fields are in thousandths of a pixel, and the camera covers the gap in 36
            // equal steps. Target 100 against position 64000 gives (100000 - 64000) / 36 = 1000
            // per step. Only the magnitude is kept.
            camStepX = (camTargetX * 1000 - camPanX) / 36;
            camStepY = (camTargetY * 1000 - camPanY) / 36;
            if(camStepX < 0)
                camStepX = -camStepX;
            if(camStepY < 0)
                camStepY = -camStepY;
            return;
        } catch(Exception e) {
            // On any exception, parsing stops and every field keeps whatever was set before the
            // failure.
            new StringBuffer().append("Error reading map codes: ").append(e);
            return;
        }
    }


    /**
     * Runs stages from the current value up to 16, one per pass; only stage 1 does work. When
     * exitRequested is set, the loop breaks before stage is incremented, so the next call repeats
     * the same stage.
     */
    private void prepareAboutText() {
        for(; stage <= 16; stage++) {
            switch(stage) {

            case 1: {
                currentTitle = getLabel(14);
                pageText = getLabel(69);
                // replace each "%sN" in the title with the N-th argument
                String[] args = {
                    appVersion
                };
                String template = pageText;
                String result = "";
                String formatted;
                // Expands "%s" followed by one digit into that argument; "Ver %s0" becomes "Ver "
                // followed by appVersion. args holds one entry, so only digit 0 is valid. A "%"
                // that is last or not followed by "s" and a digit is copied literally.
                if(template.indexOf('%') < 0) {
                    formatted = template;
                } else {
                    int start = 0;
                    int pos = 0;
                    do {
                        if((pos = template.indexOf('%', pos)) >= 0 && pos != template.length() - 1) {
                            if(template.charAt(pos + 1) == 's') {
                                int argIndex = -1;
                                if(pos + 2 < template.length())
                                    argIndex = template.charAt(pos + 2) - '0';
                                if(argIndex >= 0 && argIndex <= 9) {
                                    String head = new StringBuffer().append(result).append(template.substring(start, pos)).toString();
                                    result = new StringBuffer().append(head).append(args[argIndex]).toString();
                                    // Skips the three characters of the placeholder and starts the
                                    // next literal run after it.
                                    pos = start = pos + 3;
                                } else {
                                    pos++;
                                }
                            } else {
                                pos++;
                            }
                        } else {
                            // No further "%", or "%" is the final character, so the remaining text
                            // is appended and the loop ends.
                            result = new StringBuffer().append(result).append(template.substring(start)).toString();
                            pos = -1;
                        }
                    } while(pos >= 0);
                    formatted = result;
                }
                pageText = formatted;
                wrappedLines = fonts[1].wrapText(pageText, 220, false);
                scrollOffset = 267;
                break;
            }
            default:
                break;
            }
            if(exitRequested)
                break;
        }

    }


    private void loadLevel() {
        // Stages run in fixed order, one per pass, from the current stage through 16. Stage 5 has
        // no case, so that pass only collects garbage. Later stages read what earlier ones build:
        // the three menuSprites layers (4, 6, 7) feed the map layers in 9, and the empty door and
        // switch arrays from 8 are grown in 10.
        while (this.stage <= 16) {
            switch (this.stage) {
                case 1:
                    this.backLayer = null;
                    this.rightPanel = null;
                    this.leftPanel = null;
                    arrowUp = null;
                    arrowDown = null;
                    this.cursorSprite = null;
                    // Levels 8, 10, 13 and 14 are the boss levels. Stage 14 repeats this same test
                    // for the timer values.
                    if (currentLevel == 8 || currentLevel == 10 || currentLevel == 13 || currentLevel == 14) {
                        this.bossLevel = true;
                    } else {
                        this.bossLevel = false;
                    }
                    System.gc();
                    this.loaded = true;


                    this.bossActor = null;
                    // Stage 13 has not yet cleared bit 0x10 at this point, so this reads the value
                    // left from the previous level. Stage 14 sets actorFrames[0] again.
                    this.actorFrames[0] = (byte) ((this.playerFlags[0] & 0x10) != 0 ? 11 : 25);


                    this.actorFrames[1] = 22;
                    this.animTimer2[0] = this.animTimer2[1] = 0;
                    this.twoPlayers = false;

                    this.cameraHeld = false;
                    this.ended = false;
                    this.scriptStep = 0;

                    this.startFacingLeft[0] = false;
                    this.startFacingLeft[1] = false;
                    this.fullRedraw = true;

                    this.activeIndex = 0;

                    this.frameData = null;
                    if (items != null) {
                        items = null;
                    }
                    entityCount = 0;
                    // This is the capacity for placed entities. The 201st entity throws
                    // inside stage 10, and that stops placement of every later cell.
                    items = new Entity[200];
                    closeDialog();
                    this.savedActorCount = 0;

                    openResource("/9");
                    this.creatureSprite = loadModel(0, true, true);
                    releaseStream();
                    // Boss levels get three entries in the first sequence (3, 4, 5). Otherwise
                    // there is a single entry, 9. Row 1 always exists, so stage 12 can write
                    // [1][0].
                    this.animSequences = (this.bossLevel ? new int[2][3] : new int[2][1]);
                    this.animSequences[0][0] = this.bossLevel ? 3 : 9;
                    if (this.bossLevel) {
                        this.animSequences[0][1] = 4;
                        this.animSequences[0][2] = 5;
                    }
                    break;
                case 2:
                    try {
                        openResource("/10");
                        this.collisionBoxes = new short[(sprites = new ImageSet[19]).length][][];
                        for (int spriteIndex = 0; spriteIndex < 19; spriteIndex++) {
                            // currentLevel is 1-based here, so level 1 uses row 0. Only sprites
                            // listed for the level are loaded. The others, and their collision
                            // boxes, stay null, so an actor whose sprite is not listed cannot be
                            // placed or grounded.
                            int[] levelSheets = GameUtil.enemyTypeMap[currentLevel - 1];
                            boolean isListed = false;
                            for (int i = 0; i < levelSheets.length; i++) {
                                if (levelSheets[i] == spriteIndex) {
                                    isListed = true;
                                    break;
                                }
                            }
                            if (isListed) {
                                GameUtil.sprites[spriteIndex] = loadModel(spriteIndex, true, true);
                                this.collisionBoxes[spriteIndex] = new short[GameUtil.sprites[spriteIndex].getFrameCount()][4];
                                for (int i = 0; i < this.collisionBoxes[spriteIndex].length; i++) {
                                    int[] rect = new int[4];
                                    // A frame with no collision rectangle falls back to its full
                                    // frame bounds. The four values are x, y, width and height,
                                    // narrowed to short.
                                    if (GameUtil.sprites[spriteIndex].getCollisionRectCount(i) == 0) {
                                        rect[0] = GameUtil.sprites[spriteIndex].getFrameX(i);
                                        rect[1] = GameUtil.sprites[spriteIndex].getFrameY(i);
                                        rect[2] = GameUtil.sprites[spriteIndex].frameWidth(i);
                                        rect[3] = GameUtil.sprites[spriteIndex].getFrameHeight(i);
                                    } else {
                                        GameUtil.sprites[spriteIndex].getCollisionRect(i, 0, rect, 0);
                                    }
                                    this.collisionBoxes[spriteIndex][i][0] = (short) rect[0];
                                    this.collisionBoxes[spriteIndex][i][1] = (short) rect[1];
                                    this.collisionBoxes[spriteIndex][i][2] = (short) rect[2];
                                    this.collisionBoxes[spriteIndex][i][3] = (short) rect[3];
                                }
                            }
                        }
                        // Any exception ends the scan, leaves the remaining sprites null, and the
                        // loader still moves on to stage 3.
                        break;
                    } catch (Exception e) {
                        new StringBuffer().append("error reading enemy data: ").append(e);
                        break;
                    }
                case 3:
                    openResource("/5");
                    this.backSprite = loadModel(0, true, true);
                    this.hudSheet = loadModel(1, true, true);
                    if (defaultFont == null) {
                        // The font set is loaded once and kept across levels. The sprites built
                        // from it below are recreated on every load.
                        defaultFont = loadModel(2, true, true);
                    }
                    dashPromptSprite = new Sprite(defaultFont, 0, 0);
                    dashPromptSprite.setAnimation(11, -1);
                    hintSprite = new Sprite(defaultFont, 0, 0);
                    hintSprite.setAnimation(25, -1);
                    unusedSprite = new Sprite(defaultFont, 0, 0);
                    unusedSprite.setAnimation(24, -1);
                    promptArrow = new Sprite(this.backgroundSprite, 0, 0);
                    releaseStream();
                    openResource("/6");
                    heroSprites = new ImageSet[4];
                    for (int i = 0; i < 4; i++) {
                        heroSprites[i] = loadModel(i + 0, true, true);
                    }
                    releaseStream();
                    break;
                case 4:
                    String tilesetPath = "/12";
                    // Levels below 6 use "/12", levels 6 to 10 use "/13", and levels above 10 use
                    // "/14".
                    if (currentLevel >= 6) {
                        tilesetPath = "/13";
                    }
                    if (currentLevel > 10) {
                        tilesetPath = "/14";
                    }
                    // This stream stays open across stages 4 to 7, and stages 6 and 7 load entries
                    // 1 and 2 from it. Because of that, stages 4, 6 and 7 must keep their order,
                    // and no other stage may open a resource in between.
                    openResource(tilesetPath);
                    menuSprites = new ImageSet[3];
                    menuSprites[0] = loadModel(0, true, true);
                    break;
                case 6:
                    menuSprites[1] = loadModel(1, true, true);
                    break;
                case 7:
                    menuSprites[2] = loadModel(2, true, true);
                    releaseStream();
                    Sprite.initViewport(240, 320, 24, 24);
                    break;
                case 8:
                    // All 120 actor slots are filled with fresh objects, so the grounding loop in
                    // stage 12 can read every slot without null checks.
                    actors = new Actor[120];
                    updatedActors = new Actor[120];
                    updatedActorCount = 0;
                    this.nearbyItems = new Entity[20];
                    nearbyItemCount = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i] = new Actor();
                    }
                    this.shotX = new short[6];
                    this.shotY = new short[6];
                    this.shotStepX = new short[6];
                    this.shotStepY = new short[6];
                    this.ballRadius = new short[6];
                    this.shotImpactFrame = new byte[6];
                    this.shotFlags = new byte[6];
                    this.shotAnimIndex = new byte[6];
                    this.shotAnimSet = new byte[6];
                    bossActor = null;
                    this.doorActors = null;
                    // These arrays start empty so that stage 10 can grow them by one for each
                    // door, switch and group cell.
                    this.doorProgress = new byte[0];
                    this.doorOpened = new boolean[0];
                    this.activated = new boolean[0];
                    break;
                case 9:
                    String filename = "/15";
                    int firstLevelFile = Integer.parseInt(filename.substring(1));
                    // The level file is numbered from 15 upward by the 1-based level. Level 1
                    // opens "/15" and level 3 opens "/17".
                    openResource("/" + (firstLevelFile + currentLevel - 1));
                    // each of the three layers takes three consecutive chunks of the level file
                    for (int layer = 0; layer < 3; layer++) {
                        int firstIndex = 0 + layer * 3;
                        int secondIndex = 1 + layer * 3;
                        int thirdIndex = 2 + layer * 3;
                        Sprite.loadLayer(layer, decompress(firstIndex), decompress(secondIndex), decompress(thirdIndex), menuSprites[layer], 0, 16, 1, 1);
                    }
                    // Chunk 9, after the nine layer chunks, holds one code per map cell. Its size
                    // must be at least mapWidth * mapHeight, because stage 10 reads that many
                    // entries.
                    mapCodes = decompress(9);
                    // The map size is taken from layer 1 only, so the cell codes and the grid
                    // match that layer's dimensions.
                    mapWidth = Sprite.layerInfo[1][2];
                    mapHeight = Sprite.layerInfo[1][3];
                    scriptBytes = decompress(10);
                    releaseStream();
                    break;
                case 10:
                    try {
                        int numTiles = mapWidth * mapHeight;
                        for (int cell = 0; cell < numTiles; cell++) {
                            int actorType;


                            int code = mapCodes[cell] & 0xff;
                            actorType = -1;
                            if (code == keyTileId) {
                                actorType = 16;
                            } else if (code == startTileId) {
                                actorType = 0;
                            } else if (code == boxTileId) {
                                actorType = 19;
                            } else if (code == bonusTileId) {
                                actorType = 3;
                            } else if (code == turretTileId) {
                                actorType = 9;
                            } else if (code == bridgeTileId) {
                                actorType = 13;
                            } else if (code == flagTileId) {
                                actorType = 5;
                            } else if (code == switchTileId) {
                                actorType = 15;
                            } else if (code == trapTileId) {
                                actorType = 27;
                            } else if (code == exitTileId) {
                                actorType = 28;
                            } else if (code == bossTileId) {
                                actorType = 22;
                            } else if (code == dashSpotTile || code == blockerDashSpotTile) {
                                actorType = 69;
                            }
                            if (actorType != -1) {
                                // The cell index is row-major. With mapWidth 50, index 123 is
                                // column 23, row 2, placed at (23 * tileSize, 2 * tileSize). Pixel
                                // values above 32767 wrap when cast to short.
                                short x = (short) (cell % mapWidth);
                                short y = (short) (cell / mapWidth);
                                short pixelX = (short) (x * this.tileSize);
                                short pixelY = (short) (y * this.tileSize);
                                // Both dash spot codes become mark entities rather than
                                // actors. They are shifted 12 pixels right of the cell origin.
                                if (actorType == 69) {
                                    items[entityCount] = new Entity(defaultFont, 104, pixelX + 12, pixelY);
                                    items[entityCount].setState(30, -1);
                                    items[entityCount].setEnabled(2, true);
                                    entityCount++;
                                } else {
                                    if (actorType == 22) {
                                        // Both helper groups must exist before the main actor
                                        // below, because its combined total reads bossClaws[0]
                                        // and [1]. A second boss cell replaces both arrays.
                                        this.bossPods = new Actor[6];
                                        for (int i = 0; i < this.bossPods.length; i++) {
                                            this.bossPods[i] = spawnActor((byte) 24, 0, 0, 0, 0);
                                            this.bossPods[i].health = 300;
                                            this.bossPods[i].addFlag(4096);
                                            this.bossPods[i].setFlagBit(3, false);
                                        }
                                        this.bossClaws = new Actor[2];
                                        for (int i = 0; i < this.bossClaws.length; i++) {
                                            this.bossClaws[i] = spawnActor((byte) 23, 0, 0, 0, 0);
                                            this.bossClaws[i].health = 500;
                                            this.bossClaws[i].addFlag(4096);
                                            this.bossClaws[i].setFlagBit(3, false);
                                        }
                                    }
                                    Actor actor = spawnActor((byte) actorType, pixelX, pixelY, 0, 0);
                                    // A failed spawn leaves the cell loop, so no cell after this
                                    // one is placed.
                                    if (actor == null) {
                                        break;
                                    }
                                    if (actorType == 11) {
                                        short bossHealth = (short) (currentLevel == 8 ? 500 : currentLevel == 10 ? 750 : 1000);
                                        actor.health = bossHealth;
                                        bossMaxHealth = actor.health;
                                        this.bossActor = actor;
                                        this.bannerX = this.bossActor.x;
                                        this.bannerY = this.bossActor.y;
                                    } else if (actorType == 3) {
                                        // The arrays grow by one per cell without copying. Old
                                        // entries are lost, which is harmless only because stage
                                        // 14 resets them all. The third such cell gets linkIndex
                                        // 2. Past 127 cells, the byte cast wraps.
                                        this.doorProgress = new byte[this.doorProgress.length + 1];
                                        this.doorOpened = new boolean[this.doorOpened.length + 1];
                                        actor.state = (byte) (this.doorOpened.length - 1);
                                    } else if (actorType == 15) {
                                        this.activated = new boolean[this.activated.length + 1];
                                        actor.state = (byte) (this.activated.length - 1);
                                    } else if (actorType == 22) {
                                        actor.health = 600;
                                        this.bossActor = actor;
                                        this.bossActor.addFlag(16384);
                                        // This is the combined health pool: 600 + 500 + 500 =
                                        // 1600.
                                        this.bossMaxHealth = (short) ((actor.health + this.bossClaws[0].health) + this.bossClaws[1].health);
                                        this.boss = spawnActor((byte) 25, 0, 0, 0, 0);
                                        this.boss.setFlagBit(4, false);
                                        this.boss2 = spawnActor((byte) 26, 0, 0, 0, 0);
                                        this.boss2.visible = false;
                                    } else if (actorType == 27) {
                                        actor.health = 350;
                                        actor.cooldown = 84;
                                        if (this.doorActors == null) {
                                            this.doorActors = new Actor[0][];
                                        }
                                        // Unlike the flag arrays, existing groups are copied. Each
                                        // new group has room for 5 actors, and groupIndex is the
                                        // new last slot.
                                        Actor[][] grown = new Actor[this.doorActors.length + 1][];
                                        System.arraycopy(this.doorActors, 0, grown, 0, this.doorActors.length);
                                        grown[grown.length - 1] = new Actor[5];
                                        this.doorActors = grown;
                                        actor.spawnGroup = (byte) (this.doorActors.length - 1);
                                    } else if (actorType == 5) {
                                        actor.sightX = actor.x;
                                        actor.sightY = actor.y;
                                    } else if (actorType == 1) {
                                        actor.health = 600;
                                    } else if (actorType == 28) {
                                        if (currentLevel > 10) {
                                            actor.health = 150;
                                        }
                                    } else if (actorType == 13) {
                                        // Level 10 matches neither range and keeps the spawn
                                        // default. The same holds for the other level-based health
                                        // values below.
                                        if (currentLevel > 5 && currentLevel < 10) {
                                            actor.health = 150;
                                        } else if (currentLevel > 10) {
                                            actor.health = 200;
                                        }
                                    } else if (actorType == 0) {
                                        if (currentLevel > 5 && currentLevel < 10) {
                                            actor.health = 120;
                                        } else if (currentLevel > 10) {
                                            actor.health = 150;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    } catch (Exception e) {
                        new StringBuffer().append("Error adding enemies: ").append(e);
                        break;
                    }
                case 11:
                    this.worldWidth = (short) (mapWidth * this.tileSize);
                    this.worldHeight = (short) (mapHeight * this.tileSize);
                    this.dashAnchors = new short[0][];
                    this.grid = new byte[mapWidth][mapHeight];
                    this.gateData = null;
                    this.exitXs = null;
                    // The tables start empty so that parseMap and runScript can grow them. stage
                    // 15 snapshots them, so both must run before that stage.
                    this.spawnTable = new byte[0][];
                    this.itemPoints = new byte[0][];
                    this.doorPoints = new byte[0][];
                    // gateData and exitXs exist only on boss levels. On other levels they are
                    // null, so readers must check bossLevel first.
                    if (this.bossLevel) {
                        this.gateData = new short[0][][];
                        this.exitXs = new byte[0];
                    }
                    parseMap();
                    runScript();
                    break;
                case 12:
                    if (this.twoPlayers) {
                        this.animSequences[1][0] = 2;
                    }
                    // drop grounded actors onto the first solid tile below them
                    for (int i = 0; i < this.actors.length; i++) {
                        // Pickups and the listed types keep their placed height. Only actors with
                        // property 2 are dropped.
                        if (this.actors[i].type != 5 && this.actors[i].type != 16 && this.actors[i].type != 15 && this.actors[i].type != 19 && this.actors[i].type != 6 && this.actors[i].hasFlagBit(2)) {
                            short groundY;
                            short y = groundY = (short) (this.actors[i].y / this.tileSize);
                            short x = (short) (this.actors[i].x / this.tileSize);
                            // The search goes down from the actor's own row. If no listed code is
                            // found, groundY stays at the starting row.
                            for (; y < mapHeight; y++) {
                                if (hasTileAt(x, y, solidTile) || hasTileAt(x, y, dashSpotTile) || hasTileAt(x, y, ladderTile) || hasTileAt(x, y, blockerCode) || hasTileAt(x, y, hazardCode) || hasTileAt(x, y, doorTileId) || hasTileAt(x, y, coinTile)) {
                                    groundY = y;
                                    break;
                                }
                            }
                            // This centers the sprite's first frame on the ground row's center.
                            // With tileSize 24, groundY 10 and a frame height of 32, that gives
                            // 240 - 16 + 12 = 236. Types 18 and 29 sit half a tile lower, at 248.
                            short groundedY = (short) (groundY * this.tileSize - sprites[this.actors[i].spriteId].getFrameHeight(0) / 2 + this.tileSize / 2);
                            this.actors[i].y = groundedY;
                            if (this.actors[i].type == 18 || this.actors[i].type == 29) {
                                this.actors[i].y = (short) (groundedY + this.tileSize / 2);
                            }
                        }
                    }
                    // The start values are kept in thousandths, while the targets are whole units.
                    // A start of 5000 against a target of 3 gives -1. Equal values give 1.
                    if (this.camPanX / 1000 > this.camTargetX) {
                        this.camDirX = -1;
                    } else {
                        this.camDirX = 1;
                    }
                    if (this.camPanY / 1000 > this.camTargetY) {
                        this.camDirY = -1;
                    } else {
                        this.camDirY = 1;
                    }
                    if ((this.playerFlags[this.activeIndex] & 4) == 0 && this.playerX[this.activeIndex] > this.cameraX - 48) {
                        if (this.playerX[this.activeIndex] > this.cameraX - 48 + ((this.playerFlags[this.activeIndex] & 0x20) != 0 ? this.dashStepX : 7)) {
                            this.cameraX += (this.playerFlags[this.activeIndex] & 0x20) != 0 ? 7 + this.dashStepX : 7 * (this.doubleSpeed ? 2 : 1);
                        } else {
                            this.cameraX = (short) (this.playerX[this.activeIndex] + 48);
                        }
                    } else if ((this.playerFlags[this.activeIndex] & 4) == 0) {
                        this.cameraX = (short) (this.playerX[this.activeIndex] + 48);
                    } else if ((this.playerFlags[this.activeIndex] & 4) != 0 && this.playerX[this.activeIndex] < this.cameraX + 48) {
                        if (this.playerX[this.activeIndex] < this.cameraX + 48 - ((this.playerFlags[this.activeIndex] & 0x20) != 0 ? this.dashStepX : 7)) {
                            this.cameraX -= (this.playerFlags[this.activeIndex] & 0x20) != 0 ? 7 + this.dashStepX : 7 * (this.doubleSpeed ? 2 : 1);
                        } else {
                            this.cameraX = (short) (this.playerX[this.activeIndex] - 48);
                        }
                    } else if ((this.playerFlags[this.activeIndex] & 4) != 0) {
                        this.cameraX = (short) (this.playerX[this.activeIndex] - 48);
                    }
                    if (this.playerY[this.activeIndex] > this.cameraY + 9) {
                        this.cameraY = (short) (this.playerY[this.activeIndex] - 9);
                    } else if (this.playerY[this.activeIndex] < this.cameraY - 9) {
                        this.cameraY = (short) (this.playerY[this.activeIndex] + 9);
                    }
                    // The camera leads the player by 48 pixels. It sits left of the player when
                    // the button flag is held and right of the player otherwise.
                    if (this.startFacingLeft[this.activeIndex]) {
                        this.cameraX = (short) (this.playerX[this.activeIndex] - 48);
                    } else {
                        this.cameraX = (short) (this.playerX[this.activeIndex] + 48);
                    }
                    this.cameraY = this.playerY[this.activeIndex];
                    // The camera is kept 120 pixels from the horizontal edges and 160 from the
                    // vertical edges, which is half of the 240 by 320 passed to initViewport. A
                    // 960-wide world allows 120 to 840. In a world narrower than 240, the lower
                    // bound wins.
                    if (this.cameraX < 120) {
                        this.cameraX = 120;
                    } else if (this.cameraX > this.worldWidth - 120) {
                        this.cameraX = (short) (this.worldWidth - 120);
                    }
                    if (this.cameraY < 160) {
                        this.cameraY = 160;
                    } else if (this.cameraY > this.worldHeight - 160) {
                        this.cameraY = (short) (this.worldHeight - 160);
                    }
                    this.halfX = (short) (this.cameraX / 2);
                    this.halfY = (short) (this.cameraY / 2);
                    break;
                case 13:
                    System.gc();

                    if (this.startFacingLeft[0]) {
                        // Bit 4 mirrors the held button, and bit 8 is always set. The masks below
                        // clear single bits: -3 clears 2, -17 clears 16, -33 clears 32, and so on.
                        // Player 0 loses bit 16 here, but stage 14 sets it again on boss levels.
                        this.playerFlags[0] |= 4;
                    } else {
                        this.playerFlags[0] &= -5;
                    }

                    this.playerFlags[0] |= 8;

                    this.playerFlags[0] &= -3;
                    this.playerFlags[0] &= -17;

                    this.playerFlags[0] &= -65;

                    this.playerFlags[0] &= -129;
                    this.playerFlags[0] &= -1025;
                    this.playerFlags[0] &= -2049;
                    this.playerFlags[0] &= -8193;
                    this.playerFlags[0] &= -4097;
                    this.playerFlags[0] &= -513;
                    this.playerFlags[0] &= -33;
                    // Player 1 also gets bit 2 set. Bits 16, 32 and 512 are left as they were.
                    if (this.startFacingLeft[1]) {
                        this.playerFlags[1] |= 4;
                    } else {
                        this.playerFlags[1] &= -5;
                    }

                    this.playerFlags[1] |= 8;
                    this.playerFlags[1] |= 2;


                    this.playerFlags[1] &= -65;

                    this.playerFlags[1] &= -129;
                    this.playerFlags[1] &= -1025;
                    this.playerFlags[1] &= -2049;
                    this.playerFlags[1] &= -8193;
                    this.playerFlags[1] &= -4097;
                    break;
                case 14:
                    if (currentLevel == 8 || currentLevel == 10 || currentLevel == 13 || currentLevel == 14) {
                        // Boss levels start both energy reserves at 1500 and others at 500. Stage
                        // 15 copies these values as the restart values.
                        this.energyReserve[0] = 1500;
                        this.energyReserve[1] = 1500;
                    } else {
                        this.energyReserve[0] = 500;
                        this.energyReserve[1] = 500;
                    }
                    this.energyDecay = 1;
                    this.health[0] = 100;
                    this.health[1] = 100;
                    this.actorFrames[0] = (byte) (this.bossLevel ? 11 : 25);


                    if (currentLevel == 5) {
                        playerSprites[1].setAnimation(11, -1);
                    }

                    this.ammo[0] = 0;
                    this.ammo[1] = 0;
                    this.knockbackTimer[0] = 0;
                    this.knockbackTimer[1] = 0;
                    this.invulnerableTimer[0] = 0;
                    this.invulnerableTimer[1] = 0;
                    this.heldFrame[0] = -1;
                    this.heldFrame[1] = -1;
                    computeHitBoxes();
                    this.dyingTimer = 0;
                    this.shotCooldown = 0;
                    if (currentLevel == 4) {
                        this.grenadeCount = 0;
                    }
                    if (this.bossLevel) {
                        this.playerFlags[0] |= 16;

                    }
                    this.hoverFuel = 100;
                    this.hovering = false;
                    this.chargeLocked = false;
                    // Bit 16 is set at this point only on boss levels, because stage 13 cleared it
                    // and the lines above set it again. So the 200 override applies only to hard
                    // levels.
                    this.baseX = new short[]{(this.playerFlags[0] & 0x10) != 0 ? 200 : Offsets.offsetsA[0], Offsets.offsetsA[1]};
                    this.baseY = new short[]{(this.playerFlags[0] & 0x10) != 0 ? 200 : Offsets.offsetsB[0], Offsets.offsetsB[1]};
                    // The door and switch flags allocated in stage 10 start cleared, so every door
                    // flag starts at 0.
                    for (int i = 0; i < this.doorOpened.length; i++) {
                        this.doorOpened[i] = false;
                    }
                    for (int i = 0; i < this.activated.length; i++) {
                        this.activated[i] = false;
                    }
                    for (int i = 0; i < this.doorOpened.length; i++) {
                        if (!this.doorOpened[i]) {
                            this.doorProgress[i] = 0;
                        } else {
                            this.doorProgress[i] = 100;
                        }
                    }
                    this.cutsceneDone = false;
                    this.keyUp = false;
                    break;
                case 15:
                    // This saves the start state: positions, timers, and the active player index.
                    this.savedPlayerX[0] = this.playerX[0];
                    this.savedPlayerX[1] = this.playerX[1];
                    this.savedPlayerY[0] = this.playerY[0];
                    this.savedPlayerY[1] = this.playerY[1];
                    this.savedEnergy[0] = this.energyReserve[0];
                    this.savedEnergy[1] = this.energyReserve[1];
                    this.savedGrenades = this.grenadeCount;
                    this.savedActiveIndex = this.activeIndex;
                    // Only the first two bytes of each table row are kept. They are copied element
                    // by element, so later edits to the live tables do not change this snapshot.
                    this.initialSpawns = new byte[this.spawnTable.length][2];
                    this.savedPickups = new byte[this.itemPoints.length][2];
                    this.initialItems = new byte[this.doorPoints.length][2];
                    for (int i = 0; i < this.spawnTable.length; i++) {
                        this.initialSpawns[i][0] = this.spawnTable[i][0];
                        this.initialSpawns[i][1] = this.spawnTable[i][1];
                    }
                    for (int i = 0; i < this.itemPoints.length; i++) {
                        this.savedPickups[i][0] = this.itemPoints[i][0];
                        this.savedPickups[i][1] = this.itemPoints[i][1];
                    }
                    for (int i = 0; i < this.doorPoints.length; i++) {
                        this.initialItems[i][0] = this.doorPoints[i][0];
                        this.initialItems[i][1] = this.doorPoints[i][1];
                    }
                    break;
                case 16:
                    // This must run after every actor has been spawned and grounded.
                    sortActors();
                    saveRespawnList();
                    break;
            }
            System.gc();
            // The stage is advanced only after this check, so after an exit request the stage
            // keeps its value and a later call repeats the stage that just ran.
            if (this.exitRequested) {
                break;
            }
            this.stage = (byte) (this.stage + 1);
        }
    }

    /**
     * Moves stage past 16 so the loading loops treat every step as done. While exitRequested is
     * set, stage is left unchanged.
     */
    private void advanceLoadSteps() {
        while (stage <= 16 && !exitRequested) {
            stage++;
        }
    }

    // Runs the remaining loading steps one by one until done or an exit is requested.
    private void loadSpriteAssets() {
        // stage is the next step to run, and a value above 16 means loading is finished. Each call
        // resumes where the previous one stopped.
        while (stage <= 16) {
            switch (stage) {
                case 1:
                    // The "/7" stream stays open through step 3, so steps 1 to 3 all read models
                    // from it.
                    openResource("/7");
                    backLayer = loadModel(0, true, true);
                    backgroundSprite = loadModel(5, true, true);
                    break;
                case 2:
                    if (cursorSprite == null) {
                        cursorSprite = loadModel(6, true, true);
                    }
                    break;
                case 3:
                    if (background == null) {
                        background = loadModel(7, true, true);
                    }
                    if (bulletSprite == null) {
                        bulletSprite = loadModel(8, true, true);
                    }
                    // These sprites need cursorSprite and bulletSprite from steps 2 and 3, so they
                    // are built only after both are loaded.
                    arrowUp = new Sprite(cursorSprite, 0, 0);
                    arrowDown = new Sprite(cursorSprite, 0, 0);
                    leftPanel = new Sprite(bulletSprite, 0, 0);
                    rightPanel = new Sprite(bulletSprite, 0, 0);
                    // falls through to release the resource
                case 6:
                    // Step 6 closes the "/8" stream opened in step 4, and step 3 reaches here to
                    // close "/7".
                    releaseStream();
                    break;
                case 4:
                    openResource("/8");
                    if (levelSheet == null) {
                        levelSheet = loadModel(0, true, true);
                    }
                    break;
                case 5:
                    if (frameSprite == null) {
                        frameSprite = loadModel(1, true, true);
                    }
                    break;
                default:
                    break;
            }
            // Stopping before the increment makes the interrupted step run again on the next call.
            // The null checks keep a repeated step from loading a model twice.
            if (exitRequested) {
                break;
            }
            stage++;
        }
    }

    private void initBuffersAndAssets() {
        while (stage <= 16) {
            switch (stage) {
                case 2:
                    // Buffers that are already allocated are kept, so repeated runs reuse them.
                    if (textBuffer == null) {
                        textBuffer = new StringBuffer(10);
                    }
                    if (playerMirror == null) {
                        playerMirror = new int[2];
                    }
                    if (drawOrder == null) {
                        drawOrder = new byte[2];
                    }
                    if (candidateIndices == null) {
                        candidateIndices = new byte[50];
                    }
                    break;
                case 3:
                    // The resource is opened only when something from it is missing, and the
                    // sprites are then rebuilt from the current images.
                    if (backLayer == null || cursorSprite == null || background == null || bulletSprite == null) {
                        openResource("/7");
                        if (backLayer == null) {
                            backLayer = loadModel(0, true, true);
                        }
                        if (cursorSprite == null) {
                            cursorSprite = loadModel(6, true, true);
                        }
                        if (background == null) {
                            background = loadModel(7, true, true);
                        }
                        if (bulletSprite == null) {
                            bulletSprite = loadModel(8, true, true);
                        }
                        arrowUp = new Sprite(cursorSprite, 0, 0);
                        arrowDown = new Sprite(cursorSprite, 0, 0);
                        leftPanel = new Sprite(bulletSprite, 0, 0);
                        rightPanel = new Sprite(bulletSprite, 0, 0);
                        releaseStream();
                    }
                    break;
                case 4:
                    if (levelSheet == null || frameSprite == null) {
                        openResource("/8");
                        if (levelSheet == null) {
                            levelSheet = loadModel(0, true, true);
                        }
                        if (frameSprite == null) {
                            frameSprite = loadModel(1, true, true);
                        }
                        releaseStream();
                    }
                    break;
                case 5:
                    // By this step both resources have been closed.
                    loadState((byte) 1);
                    break;
                default:
                    break;
            }
            if (exitRequested) {
                break;
            }
            stage++;
        }
    }

    /**
     * Same effect as advanceLoadSteps.
     */
    private void skipLoadSteps() {
        while (stage <= 16 && !exitRequested) {
            stage++;
        }
    }

    private void loadLevelSheetIfMissing() {
        while (stage <= 16) {
            switch (stage) {
                case 1:
                    // Only step 1 does work, and only while currentLevel is below 16. Other steps
                    // just advance, so if stage starts above 1 nothing is loaded.
                    if (currentLevel < 16) {
                        if (levelSheet == null || frameSprite == null) {
                            openResource("/8");
                            if (levelSheet == null) {
                                levelSheet = loadModel(0, true, true);
                            }
                            if (frameSprite == null) {
                                frameSprite = loadModel(1, true, true);
                            }
                            releaseStream();
                        }
                    }
                    break;
                default:
                    break;
            }
            if (exitRequested) {
                break;
            }
            stage++;
        }
    }


	/**
	 * Runs one frame: updates the current screen state, then draws it
	 * to screenGraphics. Landscape orientation only shows a notice.
	 */
	private void updateAndRender() {
		// While the screen is wider than it is tall, no state update runs and only this notice is
		// drawn, so the game stays frozen until the handset is turned back. The return skips the
		// frame counters, the soft keys and flushScreen.
		if (getWidth() > getHeight()) {
			landscapeShown = true;
			Sprite.resetTimers();
			Graphics screen = screenGraphics;
			screen.setColor(0);
			int width = getWidth();
			int height = getHeight();
			setClipRect(screen, 0, 0, width, height, true, screenHeight);
			screen.fillRect(0, 0, width, height);
			screen.setColor(16777215);
			int halfWidth = width >> 1;
			int halfHeight = height >> 1;
			screen.drawString("This game is not supported", halfWidth, halfHeight - 30, 17);
			screen.drawString("in landscape mode.", halfWidth, halfHeight - 10, 17);
			screen.drawString("Please turn your handset", halfWidth, halfHeight + 10, 17);
			screen.drawString("to portrait mode.", halfWidth, halfHeight + 30, 17);
			return;
		}
		// Runs once on the first portrait frame after the notice. It calls hideNotify then
		// showNotify so the usual pause and resume path runs before play continues.
		if (landscapeShown) {
			landscapeShown = false;
			hideNotify();
			showNotify();
		}
		switch (screenState) {
			case 0:
				{
					int changed = 0;
					// Splash fade. fadeAlpha moves 15 per frame, so the fade takes 17 frames in,
					// holds for 1000 ms, then takes 17 frames out. Assets load only once the
					// fade-out reaches 0.
					if (fadeIn) {
						fadeAlpha += 15;
						if (fadeAlpha >= 255) {
							fadeAlpha = 255;
							fadeIn = false;
							lastTick = System.currentTimeMillis();
						}
					} else {
						// This break only leaves the update switch. Counters and drawing still run
						// while the splash holds.
						if (System.currentTimeMillis() - lastTick < 1000L) {
							break;
						}
						fadeAlpha -= 15;
						if (fadeAlpha <= 0) {
							fadeAlpha = 0;
							fadeIn = true;
							changed = 1;
						}
					}
					if (changed != 0) {
						// Clearing splashImage stops the splash image from being drawn on later
						// frames.
						splashImage = null;
						openResource("/7");
						font = loadModel(3, true, true);
						background = loadModel(7, true, true);
						(buttonBar = new Sprite(background, 0, 1)).setAnimation(0, -1);
						bulletSprite = loadModel(8, true, true);
						screenState = 0;
						setSoftKeys((byte) -1, (byte) -1);
						footerFont = loadModel(4, true, true);
						menu = new Menu(240, 320);
						menu.init();
						menu.setStyle(1);
						textBox = new ListMenu((byte) 1);
						textBox.loadSkin();
						releaseStrings();
						System.gc();
						loadResources();
						// The string table is read from the "/EN" resource at index 0. A
						// compressed entry is first inflated into a byte array, because
						// readStringTable takes a stream.
						int resIndex = 0;
						String locale = "/EN";
						clearStringCache();
						openResource(locale);
						seekTo(resIndex);
						if (compressed) {
							byte[] bytes = decompressAt(resIndex);
							readStringTable(new ByteArrayInputStream(bytes));
						} else {
							readStringTable(resourceStream);
						}
						releaseStrings();
						setupFonts();
						fonts[1].prepareGlyphs(getLabel(52), null);
						// Example: with a lastHeight of 12, layoutY is 120 + 6 + 5 = 131.
						layoutY = 120 + ImageSet.lastHeight / 2 + 5;
						secondOption = getLabel(24);
						firstOption = getLabel(2);
						nextScreen = 10;
						subState = 0;
						soundSetting = 0;
						defaultSelection = 1;
						// nextScreen and subState must be set before enterScreen(4). The
						// transition screen reads them to choose what to load and what to free.
						setupDialogScreen(1, 24, 2);
						enterScreen((byte) 4, false);
					}
					break;
				}
			case 1: {
				if (isPrintableKey(ACT_SELECT)) {
					playSound(10);
					nextScreen = 5;
					subState = 1;
					enterScreen((byte) 4, false);
				}
				break;
			}
			case 4: {
				updateButtonBar();
				// Transition screen. stage counts up to 17 and stops there. Stage 1 frees what the
				// screen being left (subState) held. Stages up to 16 run the loader for
				// nextScreen. Stage 17 does the one-time setup, then the move to 18 switches
				// screens.
				if (stage <= 16) {
					stage++;
				}
				if (stage == 1) {
					int run = 1;
					// These destinations keep the previous screen's assets, so the release step
					// and the gc are skipped.
					switch (nextScreen) {
						case 7:
						case 8:
						case 9:
						case 11:
						case 99:
							run = 0;
							break;
					}
					if (run != 0) {
						switch (subState) {
							case 6:
								// Leaving the game screen keeps its memory when going to 13, or to
								// 12 while a save exists. Every other destination frees it.
								if (nextScreen == 13 || nextScreen == 12 && hasSave) {
									break;
								}
								releaseResources();
								break;
							case 10:
								if (nextScreen == 5 || nextScreen == 12 || nextScreen == 17) {
									releaseResources();
								}
								break;
							case 12:
								levelSheet = null;
								frameSprite = null;
								break;
							case 13:
								releaseResources();
								break;
							case 9:
							case 96:
								pageText = null;
								wrappedLines = null;
								break;
							case 14:
								wrappedLines = null;
								pageText = null;
								levelTitle = null;
								break;
						}
						System.gc();
					}
				}
				if (stage <= 16) {
					switch (nextScreen) {
						case 1:
							loadSpriteAssets();
							break;
						case 5:
							initBuffersAndAssets();
							break;
						case 6:
						case 7:
						case 10:
						case 11:
						case 13:
						case 15:
						case 16:
						case 96:
						case 97:
						case 98:
						case 99:
							skipLoadSteps();
							break;
						case 8:
							advanceLoadSteps();
							break;
						case 9:
							prepareAboutText();
							break;
						case 12:
							loadLevelSheetIfMissing();
							break;
						case 17:
							loadLevel();
							break;
					}
				}
				// Unless exitRequested is set, stage jumps to 17 after a single loader call. When
				// it is set, stage climbs one step per frame and drives the progress bar.
				if (!exitRequested && stage < 17) {
					stage = 17;
				}
				if (stage == 17) {
					// advance is false only when screen 17 is waiting for ACT_SELECT. stage then
					// stays at 17 and this setup repeats every frame until the key comes.
					boolean advance = true;
					switch (nextScreen) {
						case 1:
							playSound(0);
							setSoftKeys((byte) -1, (byte) -1);
							break;
						case 5: {
							newGameSelection = -1;
							continueSelection = -1;
							menuItems = null;
							// The six fixed entries are labels 48, 49 or 46, 43, 44, 51 and 54.
							// Each optional count increment must use the same condition as the
							// matching fill below. Otherwise the array gets a null slot or an
							// index overflow.
							int menuCount = 6;
							if (debugMode) {
								++menuCount;
							}
							if (hasOptionB) {
								++menuCount;
							}
							if (continueAvailable && maxLevel > 1) {
								++menuCount;
							}
							menuItems = new String[menuCount];
							byte menuIdx = 0;
							menuItems[menuIdx++] = getLabel(48);
							if (continueAvailable) {
								menuItems[menuIdx++] = getLabel(49);
								continueSelection = 1;
							} else {
								menuItems[menuIdx++] = getLabel(46);
								newGameSelection = 1;
							}
							if (continueAvailable && maxLevel > 1) {
								menuItems[menuIdx++] = getLabel(47);
							}
							if (debugMode) {
								menuItems[menuIdx++] = getLabel(52);
							}
							if (hasOptionB) {
								menuItems[menuIdx++] = getLabel(53);
							}
							menuItems[menuIdx++] = getLabel(43);
							menuItems[menuIdx++] = getLabel(44);
							menuItems[menuIdx++] = getLabel(51);
							menuItems[menuIdx++] = getLabel(54);
							// The menu sits 35 px above the footer font frame, measured from the
							// 320 px screen bottom.
							int menuY = 320 - font.getFrameHeight(0) - 35;
							menu.setItems(menuItems, 230, menuY - 17, 3, 0, 0, 2, 1, (byte) 2, true, false);
							if (!continueAvailable && !extendedOptions) {
								Menu.select(newGameSelection);
							} else {
								Menu.select(continueSelection);
							}
							bossLevel = false;
							menu.setSpacing(8);
							menu.setWrap(false);
							playSound(0);
							setSoftKeys((byte) 0, (byte) -1);
							openMenu(0);
							break;
						}
						case 6:
							playSound(getLevelMusic());
							setSoftKeys((byte) -1, (byte) 3);
							break;
						case 7:
							openMenu(3);
							setSoftKeys((byte) 0, (byte) 2);
							break;
						case 8:
							if (subState == 5) {
								openMenu(5);
							} else {
								setMenuItems(new int[]{
									70, 71, 72, 73, 74
								}, 120, 140, 3);
								menuVisibleRows = 6;
							}
							setSubtitle(getLabel(12));
							confirmState = 0;
							setSoftKeys((byte) 0, (byte) 2);
							break;
						case 9:
							if (!canContinue) {
								setSoftKeys((byte) -1, (byte) 2);
								break;
							}
							setSoftKeys((byte) 1, (byte) -1);
							break;
						case 10: {
							defaultSelection = 1;
							setSubtitle(secondOption);
							String[] choices = {
								getLabel(123), getLabel(124)
							};
							menu.setItems(choices, 120, 157, 2, 0, 0, 2, 1, (byte) 2, true, false);
							menu.setY(320 - font.getFrameHeight(0) - menu.getHeight() / 2 - 3);
							// The text box fills the space above the menu, less 64 px. If that
							// leaves fewer than 4 rows visible, it is resized to hold exactly 4
							// rows of font 1 with 2 px spacing, plus the box margins.
							int textH = 320 - font.getFrameHeight(0) - menu.getHeight() - 44 - 20;
							int textY = 320 - font.getFrameHeight(0) - menu.getHeight() - textH / 2;
							textBox.setText(firstOption, 120, textY, 211, textH, 1, 2, true);
							if (textBox.getVisibleRows() < 4) {
								textH = textBox.topTileHeight + textBox.bottomTileHeight + 4 * (getFontHeight(1) + 2) - 20;
								textY = 320 - font.getFrameHeight(0) - menu.getHeight() - textH / 2;
								textBox.setText(firstOption, 120, textY, 211, textH, 1, 2, true);
							}
							if (defaultSelection == -1) {
								Menu.select(0);
							} else {
								Menu.select(defaultSelection);
							}
							defaultSelection = -1;
							setSoftKeys((byte) 0, (byte) -1);
							break;
						}
						case 11:
							openMenu(2);
							setSubtitle(getLabel(16));
							setSoftKeys((byte) 0, (byte) 2);
							break;
						case 12: {
							blinkEnabled = false;
							if (!hasSave) {
								// Levels 8, 10, 13 and 14 get the boss-level subtitle and 1500
								// energy instead of 500. Without a save, bossLevel is
								// recomputed from the level here.
								if (!(currentLevel == 8 || currentLevel == 10 || currentLevel == 13 || currentLevel == 14)) {
									bossLevel = false;
								} else {
									bossLevel = true;
								}
							}
							if (bossLevel) {
								setSubtitle(getLabel(18));
							} else if (currentLevel == 15) {
								setSubtitle(getLabel(19));
							} else {
								// currentLevel indexes rankIndices, rankValues and the label ranges
								// as currentLevel - 1, so it must lie in 1..15. Level 15 has no
								// rank line.
								setSubtitle(getLabel(17) + " " + rankIndices[currentLevel - 1]);
							}
							pageText = getLabel(91 + (currentLevel - 1));
							if (currentLevel == 15) {
								levelTitle = "";
							} else {
								levelTitle = getLabel(106 + (rankIndices[currentLevel - 1] - 1)) + " " + rankValues[currentLevel - 1];
							}
							textPanelWidth = 208;
							panelHeight = 100;
							panelY = 164;
							wrappedLines = fonts[1].wrapText(pageText, textPanelWidth, false);
							// Text starts just below the panel, at 164 + 100 = 264, and scrolls
							// upward from there.
							scrollOffset = panelY + panelHeight;
							if (currentLevel == 8 || currentLevel == 10 || currentLevel == 13 || currentLevel == 14) {
								energyReserve[0] = 1500;
								energyReserve[1] = 1500;
							} else {
								energyReserve[0] = 500;
								energyReserve[1] = 500;
							}
							// Only levels 2 to 14 autosave on entry, and only when no save exists
							// yet.
							if (currentLevel > 1 && currentLevel < 15 && !hasSave) {
								saveState((byte) 1);
							}
							playSound(2);
							setSoftKeys((byte) 1, (byte) -1);
							break;
						}
						case 13: {
							setSubtitle(getLabel(20));
							defaultSelection = 0;
							setupDialogScreen(1, 20, 3);
							dialogChoice = 0;
							grenadeCount = 5;
							livesLeft = 3;
							saveState((byte) 1);
							setSoftKeys((byte) 0, (byte) -1);
							break;
						}
						case 14: {
							setSubtitle(getLabel(30));
							leftPanel.setAnimation(0, -1);
							rightPanel.setAnimation(1, -1);
							leftPanel.x = 8;
							leftPanel.y = 80;
							rightPanel.x = 232;
							rightPanel.y = 80;
							currentLevel = 1;
							levelTitle = getLabel(106 + (rankIndices[currentLevel - 1] - 1)) + " " + rankValues[currentLevel - 1];
							pageText = getLabel(91 + (currentLevel - 1));
							previewSliding = false;
							textPanelWidth = 208;
							panelHeight = 100;
							panelY = 164;
							wrappedLines = fonts[1].wrapText(pageText, textPanelWidth, false);
							scrollOffset = panelY + panelHeight;
							startPending = true;
							setSoftKeys((byte) 0, (byte) 2);
							break;
						}
						case 15: {
							menuPhase = 0;
							setSoftKeys((byte) 1, (byte) -1);
							break;
						}
						case 16: {
							playSound(1);
							setSubtitle(getLabel(60));
							long ticks = levelTime;
							// The cast binds before the division, so ticks is truncated to int
							// first. The result is ms rounded to seconds, rounding up only past a
							// remainder of 500. Example: 12501 gives 13, 12500 gives 12.
							int bestSeconds = (int) ticks / 1000;
							if (ticks % 1000L > 500L) {
								++bestSeconds;
							}
							levelTime = bestSeconds;
							// Result labels are fetched once and cached in statics. Later visits
							// reuse them.
							if (killsStatLabel == null) {
								killsStatLabel = getLabel(63);
							}
							if (itemCountLabel == null) {
								itemCountLabel = getLabel(62);
							}
							if (killCountLabel == null) {
								killCountLabel = getLabel(61);
							}
							if (timeLabel == null) {
								timeLabel = getLabel(64);
							}
							if (minutesLabel == null) {
								minutesLabel = getLabel(65);
							}
							if (secondsLabel == null) {
								secondsLabel = getLabel(66);
							}
							if (currentLevel == 8 || currentLevel == 10 || currentLevel == 13 || currentLevel == 14) {
								killCount = 1;
							}
							// maxLevel only ever grows here. It also bounds the level picker on
							// screen 14.
							advanceLevel();
							if (currentLevel > maxLevel) {
								maxLevel = currentLevel;
							}
							saveState((byte) 1);
							setSoftKeys((byte) -1, (byte) -1);
							break;
						}
						case 17:
							if (!inGameFlag) {
								if (advance = isPrintableKey(ACT_SELECT)) {
									playSound(10);
								}
								break;
							}
							inGameFlag = false;
							break;
						case 96: {
							setSubtitle("");
							pageText = getLabel(68);
							wrappedLines = fonts[1].wrapText(pageText, 220, false);
							scrollOffset = 160;
							setSoftKeys((byte) 0, (byte) -1);
							break;
						}
						case 97:
							stopMusic();
							DrawUtil.runAction(getLabel(121), 0);
							setSoftKeys((byte) -1, (byte) -1);
							break;
						case 98:
							stopMusic();
							DrawUtil.quit();
							setSoftKeys((byte) -1, (byte) -1);
							break;
						case 99:
							showCheatMenu();
							setSoftKeys((byte) 0, (byte) 2);
							break;
					}
					if (advance) {
						stage++;
						break;
					}
					break;
				}
				if (stage > 17) {
					screenState = nextScreen;
					updateTicks = 0;
					exitRequested = false;
				}
				break;
			}
			case 5:
				processKeys();
				{
					// Entering the full cheat key sequence toggles the hidden options.
					int key = findReleasedKey();
					// The cheat sequence advances on each matching key. Any other real key resets
					// it to 0, and that key is not counted as the start of a new attempt. -1 means
					// no key this frame, so the progress is kept.
					if (key == cheatCode[cheatPos]) {
						++cheatPos;
						if (cheatPos == cheatCode.length) {
							cheatPos = 0;
							// A completed sequence toggles cheatsUnlocked rather than setting it,
							// so entering it again hides the options.
							extendedOptions = !extendedOptions;
						}
						break;
					}
					if (key != -1) {
						cheatPos = 0;
						break;
					}
					break;
				}
			case 6:
				updateGame();
				{
					if (isDialogOpen()) {
						dialogFrame.update(frameDeltaMs);
						// menuParams[0] picks the popup kind. dialogPhase runs 0 (opening
						// animation), 2 (shown), 1 (closing animation), then -1 (closed).
						if (dialogParams[0] == 0) {
							switch (dialogPhase) {
								case 0:
									if (dialogFrame.isAnimationDone()) {
										dialogPhase = 2;
										dialogFrame.setAnimation(18, 1);
									}
									break;
								case 1:
									if (dialogFrame.isAnimationDone()) {
										dialogPhase = -1;
										closeDialog();
									}
									break;
								case 2:
									// Kind 0 closes by itself once the menuParams[1] countdown,
									// reduced by tickDelta each frame, reaches zero.
									dialogParams[1] -= frameDeltaMs;
									if (dialogParams[1] <= 0) {
										dialogPhase = 1;
										dialogFrame.setAnimation(32, 1);
									}
									break;
							}
							break;
						}
						if (dialogParams[0] == 1) {
							boolean closePopup = false;
							switch (dialogPhase) {
								case 0:
									if (dialogFrame.isAnimationDone()) {
										dialogPhase = 2;
										dialogFrame.setAnimation(33, 1);
									}
									break;
								case 1:
									if (dialogFrame.isAnimationDone()) {
										dialogPhase = -1;
										endState = 0;
										closeDialog();
										resetFlags();
									}
									break;
								case 2:
									promptArrow.update(frameDeltaMs);
									if (isPrintableKey(ACT_SELECT)) {
										// ACT_SELECT pages forward 3 entries at a time. On the last
										// page it closes the popup instead.
										if (dialogFirstLine < dialogLineCount - 3) {
											dialogFirstLine += 3;
										} else {
											closePopup = true;
										}
									}
									if (isPrintableKey(18)) {
										closePopup = true;
										playSound(13);
									}
									if (closePopup) {
										dialogPhase = 1;
										dialogFrame.setAnimation(35, 1);
									}
									break;
							}
							break;
						}
						if (dialogParams[0] == 2) {
							switch (dialogPhase) {
								case 0:
									if (dialogFrame.isAnimationDone()) {
										dialogPhase = 2;
									}
									break;
								case 1:
									if (dialogFrame.isAnimationDone()) {
										dialogPhase = -1;
										endState = 0;
										closeDialog();
										// Levels 4 and 5 follow this popup with an extra message
										// and a different soft key layout.
										if (currentLevel == 4) {
											endState = 1;
											message = getLabel(110);
											setSoftKeys((byte) 1, (byte) 3);
										} else if (currentLevel == 5) {
											endState = 1;
											message = getLabel(114);
											setSoftKeys((byte) 1, (byte) 3);
										}
										cutsceneShown = true;
										resetFlags();
									}
									break;
								case 2: {
									promptArrow.update(frameDeltaMs);
									// Scrolling is enabled only when there are more than 6 rows.
									// scrollOffset is capped at 60 at the top. Downward steps stop
									// once the remaining rows fit in 5 row heights.
									if (dialogLineCount > 6) {
										int step = 1;
										int spacing = getFontHeight(1);
										if (isKeyHeld(keyPrev)) {
											step = -4;
										} else if (isKeyHeld(keyNext)) {
											step = 4;
										}
										if (scrollOffset + dialogLineCount * (spacing + padding) < 5 * (spacing + padding) && step > 0) {
											step = 0;
										}
										scrollOffset -= step;
										if (scrollOffset > 60) {
											scrollOffset = 60;
										}
									}
									if (isPrintableKey(18) || isPrintableKey(ACT_SELECT)) {
										if (isPrintableKey(18) || isPrintableKey(ACT_SELECT)) {
											playSound(13);
										}
										dialogPhase = 1;
										dialogFrame.setAnimation(1, 1);
									}
									break;
								}
							}
						}
					}
					break;
				}
			case 7:
				processKeys();
				break;
			case 8: {
				updateButtonBar();
				if (confirmState == 0) {
					processKeys();
					if (isPrintableKey(19)) {
						confirmState = -1;
						playSound(12);
						if (subState == 5) {
							changeState((byte) 5, false);
						} else if (subState == 11) {
							changeState((byte) 11, false);
						}
					}
					break;
				}
				if (confirmState == 1) {
					int lineH = fonts[1].getLineSpacing() + fonts[1].getCharHeight();
					int textHeight;
					// The first entry of wrappedLines times the line height gives the text height.
					// Scrolling is allowed only when that exceeds the 175 px window starting at y
					// 92. Example: 20 lines of 12 px gives 240, offset 65, and a lowest
					// scrollOffset of 92 - 65 - 12 = 15. The top limit is 97.
					int offset = (textHeight = wrappedLines[0] * lineH) - 175;
					scrollUpAllowed = true;
					bottomHintVisible = true;
					if (textHeight > 175) {
						if (isKeyHeld(keyNext)) {
							scrollOffset -= 3;
							if (scrollOffset < 92 - offset - lineH) {
								scrollOffset = 92 - offset - lineH;
							}
						} else if (isKeyHeld(keyPrev)) {
							scrollOffset += 3;
							if (scrollOffset > 97) {
								scrollOffset = 97;
							}
						}
					} else {
						scrollUpAllowed = false;
						bottomHintVisible = false;
					}
					// The arrow hints are cleared at either scroll limit, so only a direction that
					// can still move stays marked.
					if (scrollOffset >= 97) {
						scrollUpAllowed = false;
					}
					if (scrollOffset <= 92 - offset - lineH) {
						bottomHintVisible = false;
					}
					if (isPrintableKey(19)) {
						playSound(12);
						confirmState = 0;
						setSoftKeys((byte) 0, (byte) 2);
					}
				}
				break;
			}
			case 9: {
				updateButtonBar();
				int delta = 2;
				if (isKeyHeld(keyNext)) {
					delta = 4;
				} else if (isKeyHeld(keyPrev)) {
					delta = -4;
				} else if ((isPrintableKey(19) || isPrintableKey(keyBack)) && !canContinue) {
					playSound(12);
					nextScreen = 5;
					subState = 9;
					enterScreen((byte) 4, false);
					resetFlags();
				} else if (isPrintableKey(18) && canContinue) {
					playSound(10);
					nextScreen = 96;
					subState = 9;
					enterScreen((byte) 4, false);
					break;
				}
				if (wrappedLines != null) {
					scrollOffset -= delta;
					int textHeight = wrappedLines[0] * (fonts[1].getLineSpacing() + fonts[1].getCharHeight());
					if (delta > 0) {
						// Auto-scroll wraps. Once the text has fully left the top of the window,
						// it restarts from the bottom edge at 267 (92 + 175). When canContinue is
						// set, the first full pass moves on to screen 96 instead.
						if (scrollOffset < 92 - textHeight) {
							scrollOffset = 267;
							if (canContinue) {
								nextScreen = 96;
								subState = 9;
								enterScreen((byte) 4, false);
							}
						}
					} else {
						if (scrollOffset > 267) {
							scrollOffset = 92 - textHeight;
						}
					}
				}
				break;
			}
			case 10:
				processDialogKeys();
				break;
			case 11: {
				updateButtonBar();
				processKeys();
				if (!(isPrintableKey(19) || isPrintableKey(keyBack))) {
					break;
				}
				// A pending change is saved once on leaving, then settingsUnsaved is cleared so it
				// is not written again.
				if (settingsUnsaved) {
					saveState((byte) 0);
					settingsUnsaved = false;
				}
				setSoftKeys((byte) -1, (byte) 3);
				if (soundSetting > 0) {
					playSound(12);
					if (lastTrack == -1) {
						lastTrack = getLevelMusic();
					}
					// When bit 8 of the active entry's flags is clear, the selection is forced to
					// 3, whatever lastTrack held.
					if ((playerFlags[activeIndex] & 8) == 0) {
						lastTrack = 3;
					}
					resumeMusic();
				}
				// Returns to the game screen directly, without the transition screen, so nothing
				// is freed or reloaded.
				screenState = 6;
				break;
			}
			case 12: {
				updateButtonBar();
				int delta = 1;
				if (isKeyHeld(keyNext)) {
					delta = 4;
				} else if (isKeyHeld(keyPrev)) {
					delta = -4;
				}
				if (wrappedLines != null) {
					scrollOffset -= delta;
					int textHeight = wrappedLines[0] * (fonts[1].getLineSpacing() + fonts[1].getCharHeight());
					if (delta > 0) {
						// blinkEnabled becomes true only after the text has scrolled fully past
						// the panel once. Until then ACT_SELECT is ignored, while key 18 always
						// skips.
						if (scrollOffset < panelY - textHeight) {
							blinkEnabled = true;
							scrollOffset = panelY + panelHeight;
						}
					} else {
						if (scrollOffset > panelY + panelHeight) {
							scrollOffset = panelY + panelHeight;
						}
					}
					if (blinkEnabled && isPrintableKey(ACT_SELECT)) {
						playSound(10);
						resetState();
					}
				}
				if (isPrintableKey(18)) {
					playSound(13);
					resetState();
				}
				break;
			}
			case 13:
				processDialogKeys();
				break;
			case 14: {
				int levelChanged = 0;
				updateButtonBar();
				leftPanel.update(frameDeltaMs);
				rightPanel.update(frameDeltaMs);
				if (isPrintableKey(18) || isPrintableKey(ACT_SELECT)) {
					playSound(10);
					livesLeft = 3;
					grenadeCount = 5;
					nextScreen = 17;
					subState = 14;
					enterScreen((byte) 4, true);
				} else if (isPrintableKey(19)) {
					playSound(12);
					nextScreen = 5;
					subState = 14;
					enterScreen((byte) 4, false);
				}
				// oldLevel records the level before the left and right keys. A difference triggers
				// the preview slide and a text rebuild below.
				byte oldLevel = currentLevel;
				// Level changes are ignored while the preview slide runs. Choices wrap through
				// 1..maxLevel.
				if (!previewSliding) {
					if (isPrintableKey(ACT_LEFT)) {
						--currentLevel;
						if (currentLevel < 1) {
							currentLevel = maxLevel;
						}
						playSound(11);
					} else if (isPrintableKey(ACT_RIGHT)) {
						++currentLevel;
						if (currentLevel > maxLevel) {
							currentLevel = 1;
						}
						playSound(11);
					}
				}
				if (previewSliding) {
					int previewHeight = levelSheet.getFrameHeight(0);
					// The slide advances 10 px per frame until it passes the width of frame 0 of
					// levelPreviews.
					animTimer += 10;
					if (animTimer > previewHeight) {
						previewSliding = false;
					}
				}
				if (oldLevel != currentLevel) {
					levelChanged = 1;
					previewSliding = true;
					animTimer = 0;
					// fromIndex and toIndex are 0-based, one below the level numbers.
					fromIndex = oldLevel - 1;
					toIndex = currentLevel - 1;
				}
				int scroll = 1;
				if (isKeyHeld(keyNext)) {
					scroll = 4;
				} else if (isKeyHeld(keyPrev)) {
					scroll = -4;
				}
				if (wrappedLines != null) {
					scrollOffset -= scroll;
					int textHeight = wrappedLines[0] * (fonts[1].getLineSpacing() + fonts[1].getCharHeight());
					if (scroll > 0) {
						if (scrollOffset < panelY - textHeight) {
							scrollOffset = panelY + panelHeight;
						}
					} else if (scroll < 0) {
						if (scrollOffset > panelY + panelHeight) {
							scrollOffset = panelY + panelHeight;
						}
					}
				}
				if (levelChanged != 0) {
					String rankName = getLabel(106 + (rankIndices[currentLevel - 1] - 1));
					levelTitle = rankName + " " + rankValues[currentLevel - 1];
					pageText = getLabel(91 + (currentLevel - 1));
					textPanelWidth = 208;
					panelHeight = 100;
					panelY = 164;
					wrappedLines = fonts[1].wrapText(pageText, textPanelWidth, false);
					scrollOffset = panelY + panelHeight;
				}
				break;
			}
			case 15: {
				switch (menuPhase) {
					case 0:
						scrollUpAllowed = true;
						bottomHintVisible = true;
						menuPhase = 1;
						pageText = getLabel(128);
						wrappedLines = fonts[1].wrapText(pageText, 200, false);
						scrollOffset = 270;
						blinkEnabled = false;
						break;
					// Phase 1 scrolls 1 px per frame, or 2 px with the scroll keys held.
					// blinkEnabled is set after one full pass, from 270 to above 50 minus the text
					// height.
					case 1: {
						int scroll = 1;
						if (isKeyHeld(keyNext)) {
							scroll = 2;
						} else if (isKeyHeld(keyPrev)) {
							scroll = -2;
						}
						scrollOffset -= scroll;
						int textHeight = wrappedLines[0] * (fonts[1].getLineSpacing() + fonts[1].getCharHeight());
						if (scrollOffset < 50 - textHeight) {
							blinkEnabled = true;
							scrollOffset = 270;
						} else if (scrollOffset > 270) {
							scrollOffset = 270;
						}
						if (isPrintableKey(18) || blinkEnabled && isPrintableKey(ACT_SELECT)) {
							if (isPrintableKey(18)) {
								playSound(13);
							} else if (isPrintableKey(ACT_SELECT)) {
								playSound(10);
							}
							menuPhase = 2;
						}
						break;
					}
					case 2:
						// Commit happens in its own phase, so the save and the transition run
						// exactly once.
						startPending = false;
						continueAvailable = true;
						saveState((byte) 1);
						nextScreen = 17;
						subState = 5;
						blinkEnabled = false;
						wrappedLines = null;
						pageText = null;
						enterScreen((byte) 4, true);
						break;
				}
				break;
			}
			case 16: {
				updateButtonBar();
				if (isPrintableKey(keyStart)) {
					stopMusic();
					playSound(10);
					// After the last level, play does not continue. Screen 12 is shown instead.
					if (currentLevel > 14) {
						nextScreen = 12;
						subState = 16;
						enterScreen((byte) 4, false);
						break;
					}
					nextScreen = 17;
					subState = 16;
					enterScreen((byte) 4, true);
				}
				break;
			}
			case 17: {
				// Screen 17 never draws. It routes on the next frame, either to 12 or back into a
				// reset game, always via the transition screen.
				if (!startPending) {
					nextScreen = 12;
					subState = 17;
				} else {
					resetState();
					startPending = false;
				}
				enterScreen((byte) 4, false);
				break;
			}
			case 96: {
				if (isPrintableKey(18) || isPrintableKey(ACT_SELECT)) {
					playSound(10);
					canContinue = false;
					nextScreen = 97;
					subState = 5;
					enterScreen((byte) 4, false);
				}
				break;
			}
			case 97:
				updatePortal();
				break;
			case 98:
				updatePortal();
				break;
			case 99: {
				if (menu != null) {
					menu.handleInput();
					menu.update(elapsedTicks);
				}
				if (menu != null && menu.isConfirmed()) {
					if (Menu.getSelected() == 0) {
						infiniteHealth = !infiniteHealth;
						menu.setItem(new StringBuffer().append("INFINATE HEALTH: ").append(infiniteHealth ? "ON" : "OFF").toString(), 0);
					} else if (Menu.getSelected() == 1) {
						infiniteEnergy = !infiniteEnergy;
						menu.setItem(new StringBuffer().append("INFINATE T-ENG: ").append(infiniteEnergy ? "ON" : "OFF").toString(), 1);
					} else if (Menu.getSelected() == 2) {
						infiniteLives = !infiniteLives;
						menu.setItem(new StringBuffer().append("INFINATE LIVES: ").append(infiniteLives ? "ON" : "OFF").toString(), 2);
					} else if (Menu.getSelected() == 3) {
						infiniteGrenades = !infiniteGrenades;
						menu.setItem(new StringBuffer().append("INFINATE GRENADES: ").append(infiniteGrenades ? "ON" : "OFF").toString(), 3);
					} else if (Menu.getSelected() == 4) {
						// The start option begins play at the chosen level only when this menu was
						// reached from screen 7. From anywhere else it goes to the stats screen.
						if (subState != 7) {
							nextScreen = 16;
							subState = 6;
							enterScreen((byte) 4, false);
							break;
						} else {
							nextScreen = 17;
							subState = 5;
							currentLevel = cheatStartLevel;
							livesLeft = 3;
							grenadeCount = 5;
							System.gc();
							enterScreen((byte) 4, true);
						}
					}
				}
				if (isPrintableKey(ACT_LEFT) && Menu.getSelected() == 4) {
					cheatStartLevel--;
					// The start level wraps within 1..14.
					if (cheatStartLevel < 1) {
						cheatStartLevel = 14;
					}
					menu.setItem(new StringBuffer().append("START ON LEVEL: ").append(cheatStartLevel).toString(), 4);
				}
				if (isPrintableKey(ACT_RIGHT) && Menu.getSelected() == 4) {
					cheatStartLevel++;
					if (cheatStartLevel > 14) {
						cheatStartLevel = 1;
					}
					menu.setItem(new StringBuffer().append("START ON LEVEL: ").append(cheatStartLevel).toString(), 4);
				}
				if (isPrintableKey(19) || isPrintableKey(keyBack)) {
					// When opened from the game (subState 6), back returns straight to it.
					// Otherwise back runs a transition to subState, and subState then becomes
					// savedSubState.
					if (subState == 6) {
						screenState = subState;
						setSoftKeys((byte) -1, (byte) 3);
					} else {
						nextScreen = subState;
						subState = savedSubState;
						enterScreen((byte) 4, false);
						setSoftKeys((byte) 0, (byte) 2);
						break;
					}
				}
				break;
			}
		}
		// Counters advance once per frame after the update, on every state.
		updateTicks++;
		stageTimer++;
		if (menu != null) {
			menu.animate();
		}
		resetTick();
		switch (screenState) {
			case 0: {
				Graphics screen = screenGraphics;
				setClipRect(screen, 0, 0, 240, 320, true, screenHeight);
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				if (splashImage != null) {
					splashImage.drawFrame(screen, 0, 120, 160, 0, 0, 0);
				}
				// Once the fade-out reaches 0, the splash is covered with black until loading
				// switches screens.
				if (fadeAlpha <= 0) {
					screen.setColor(0);
					screen.fillRect(0, 0, 240, 320);
				}
				String text = fonts[1].fitText("Lost Planet\u00ae 2 \u00a9SAMPLE STUDIO INC. 2010 ALL RIGHTS RESERVED.", 210);
				fonts[1].prepareGlyphs(text, null);
				fonts[1].setPalette(0);
				// Anchor 33 is BOTTOM|HCENTER, so the fitted line sits centred just above the
				// screen bottom.
				fonts[1].drawSubstring(screen, text, 120, 310, 33, 0, text.length());
				break;
			}
			case 1: {
				Graphics screen = screenGraphics;
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				drawTitleBackground(screen, true, false);
				// Bit 512 of the clock flips every 512 ms, so the prompt blinks at about 1 Hz.
				if ((System.currentTimeMillis() & 512L) != 0L) {
					setFontMode(1, 0);
					drawFontText(screen, getLabel(131), 120, 280, 17, 1);
				}
				setFontMode(1, 0);
				drawFontText(screen, getLabel(160), 120, 315, 33, 1);
				break;
			}
			case 4: {
				Graphics screen = screenGraphics;
				if (exitRequested) {
					screen.setColor(0);
					screen.fillRect(0, 0, 240, 320);
					screen.setColor(666162);
					screen.fillRect(0, 142, 240, 16);
					background.drawFrame(screen, 8, 0, 142, 0, 0, 0);
					background.drawFrame(screen, 9, 0, 158, 0, 0, 0);
					drawSubtitle(screen);
					if (nextScreen == 17 && stage == 17 && !inGameFlag && (System.currentTimeMillis() & 512L) != 0L) {
						setFontMode(1, 0);
						drawFontText(screen, getLabel(131), 120, 280, 17, 1);
					}
					screen.setColor(10724259);
					screen.fillRect(0, 140, 240, 2);
					screen.fillRect(0, 158, 240, 2);
					// 15 px per stage, so stage 16 gives a 240 px bar, the full screen width.
					int barWidth = 15 * stage;
					screen.setColor(4227072);
					screen.fillRect(0, 142, barWidth, 16);
				}
				break;
			}
			case 5: {
				Graphics screen = screenGraphics;
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				drawTitleBackground(screen, true, true);
				paintScrollList(screen);
				if (extendedOptions) {
					screen.setColor(16711680);
					screen.fillRect(0, 0, 2, 2);
				}
				break;
			}
			case 6:
				drawScene(screenGraphics);
				drawDialog(screenGraphics);
				break;
			case 7: {
				Graphics screen = screenGraphics;
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				drawTitleBackground(screen, true, true);
				paintScrollList(screen);
				break;
			}
			case 8:
				drawHelpScreen(screenGraphics);
				break;
			case 9: {
				Graphics screen = screenGraphics;
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				background.drawFrame(screen, 4, 0, 0, 0, 0, 0);
				drawSubtitle(screen);
				// The text window is 175 px tall from y 92, less twice attack. The gradient bands
				// then fade its top and bottom 30 px.
				int windowHeight = 175 - (padding << 1);
				// The clip keeps scrolled text inside the window. It must be reset to full screen
				// before drawing the bands and arrows.
				setClipRect(screen, 0, 92, 240, windowHeight, true, screenHeight);
				if (wrappedLines != null) {
					fonts[1].drawLabel(screen, pageText, wrappedLines, 120, scrollOffset, 0, -1, 17, -1);
				}
				setClipRect(screen, 0, 0, 240, 320, true, screenHeight);
				fillGradientBands(0, 92, 240, 30, -16242640, 534576, 32);
				fillGradientBands(0, windowHeight + 92 - 30, 240, 30, -16242640, 534576, 16);
				fillTriangle(screen, 120, 92 - arrowSize - (padding << 1), 0, arrowSize, 16771229);
				fillTriangle(screen, 120, 267, 1, arrowSize, 16771229);
				break;
			}
			case 10:
				paintDialog();
				break;
			case 11: {
				Graphics screen = screenGraphics;
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				background.drawFrame(screen, 7, 0, 0, 0, 0, 0);
				drawSubtitle(screen);
				paintCompactList(screen);
				break;
			}
			case 12:
				drawLevelBriefing(screenGraphics);
				break;
			case 13:
				drawGameOverScreen(screenGraphics);
				break;
			case 14:
				drawLevelSelect(screenGraphics);
				break;
			case 15:
				drawStoryIntro(screenGraphics);
				break;
			case 16:
				drawStats(screenGraphics);
				break;
			case 96: {
				Graphics screen = screenGraphics;
				updateButtonBar();
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				background.drawFrame(screen, 4, 0, 0, 0, 0, 0);
				drawSubtitle(screen);
				int windowHeight = 175 - (padding << 1);
				setClipRect(screen, 0, 92, 240, windowHeight, true, screenHeight);
				if (wrappedLines != null) {
					fonts[1].drawLabel(screen, pageText, wrappedLines, 120, scrollOffset, 0, -1, 17, -1);
				}
				setClipRect(screen, 0, 0, 240, 320, true, screenHeight);
				break;
			}
			case 97:
				drawPortal(screenGraphics);
				break;
			case 98:
				drawPortal(screenGraphics);
				break;
			case 99:
				drawCheatMenu(screenGraphics);
				break;
		}
		// Soft keys are drawn on every screen except the splash.
		if (screenState != 0) {
			drawSoftKeys(screenGraphics);
		}
		updateDelay();
	}


//--------------------------------------------------------------------
// Render scene

    private void drawScene(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        // Position the background layers
        Sprite.setLayerOrigin(1, this.cameraX - 120, this.cameraY - 160);
        Sprite.setLayerOrigin(2, this.cameraX - 120, this.cameraY - 160);

        // keepBesideBoss runs between the layer setups, so layers 1 and 2 above take the camera
        // position from before this call and layer 0 below takes the updated one. Moving this call
        // changes which layers lag by one frame.
        this.updateCamera();

        Sprite.setLayerOrigin(0, this.cameraX - 120, this.cameraY - 160);
        Sprite.paintLayer(graphics, 0, 0, 0);
        Sprite.paintLayer(graphics, 0, 0, 1);
        Sprite.paintLayer(graphics, 0, 0, 2);

        // Draw items
        int originX = offsetX;
        int originY = offsetY;
        if (items != null) {
            for (int i = 0; i < entityCount; i++) {
                // Type 107 items are drawn here only while inactive; active ones are drawn after
                // everything else further down. Type 104 is drawn only when showMarkers is true,
                // and is also skipped in state 30 for player 1. When currentLevel is 1 and
                // maxLevel is above 1, it is skipped in states 5, 11 and 14.
                if (items[i].isEnabled()
                        && (items[i].type != 107 || !items[i].isActive())
                        && (this.activeIndex != 1 || items[i].type != 104
                                || items[i].state != 30)
                        && (showMarkers || items[i].type != 104)
                        && (currentLevel != 1
                                || maxLevel <= 1
                                || items[i].type != 104
                                || items[i].state != 5
                                    && items[i].state != 11
                                    && items[i].state != 14)) {
                    items[i].alignTo(originX, originY);
                    items[i].draw(originX, originY);
                }
            }
        }

        // Draw actors
        drawActors: {
            if (this.actors != null) {
                for (int i = 0; i < this.actors.length; i++) {
                    Actor actor = this.actors[i];
                    if (actor.hasFlag(2) && actor.visible) {
                        if (actor.type == 22 || actor.type == 23
                                || actor.type == 24 || actor.type == 25) {
                            // Chain-type actors are clipped to the screen rows above world y
                            // bossRestY. Example: bossRestY 400 and cameraY 300 give a clip
                            // height of 260.
                            int clipHeight = 160 + (bossRestY - cameraY);
                            setClipRect(graphics, 0, 0, 240, clipHeight, true, screenHeight);
                        }
                        byte spriteIndex = actor.spriteId;
                        int mirror = 0;
                        int spriteTransform = 0;
                        if (actor.hasFlag(16)) {
                            spriteTransform = 2;
                            mirror = 1;
                        }
                        actor.sprite.setTransform(spriteTransform);
                        if (actor.type == 3) {
                            // The lift grows with doorProgress. A value of 100 raises the frame 14
                            // pixels more than 0; 50 raises it 7 more. The constant -14 always
                            // applies.
                            sprites[spriteIndex].drawFrame(graphics,
                                    4,
                                    120 + (actor.x - cameraX) + 3,
                                    160 + (actor.y - cameraY) - doorProgress[actor.state] * 14 / 100 - 14,
                                    mirror, 0, 0);
                        }
                        // Vertical chain of segments
                        if (actor.type == 22) {
                            int length = sprites[spriteIndex].getFrameHeight(0);
                            int end = computeDistance(actor.x, actor.y, actor.x, bossRestY);
                            // Frame 0 must have a non-zero height. Segments 1 to end/length are
                            // drawn: a distance of 50 with length 16 gives segments 1 to 3.
                            int segmentsNumber = end / length + 1;
                            for (int segment = 1; segment < segmentsNumber; segment++) {
                                sprites[spriteIndex].drawFrame(graphics,
                                        0,
                                        120 + (actor.x - cameraX),
                                        160 + (actor.y - cameraY) + segment * length
                                            + sprites[spriteIndex].getFrameHeight(1),
                                        mirror, 0, 0);
                            }
                            actor.setFlagBit(1, true);
                        }
                        actor.sprite.x = 120 + (actor.x - cameraX);
                        actor.sprite.y = 160 + (actor.y - cameraY);
                        actor.sprite.render();

                        if (isOnScreen(actor) && actor.hasFlag(2) && actor.visible) {
                            byte type = actor.type;
                            int hintX = 120 + actor.x - cameraX;
                            int hintY = 160 + actor.y - cameraY;
                            if (type == 3) {
                                if (!doorOpened[actor.state]) {
                                    hintSprite.x = hintX;
                                    hintSprite.y = hintY;
                                    hintSprite.update(frameDeltaMs);
                                    hintSprite.render();
                                    setFontMode(1, 1);
                                    drawFontText(screenGraphics, getLabel(134),
                                            hintX + 15, hintY - 25, 20, 1);
                                }
                            } else if (type == 16) {
                                setFontMode(1, 1);
                                drawFontText(screenGraphics, getLabel(135),
                                        hintX + 1, hintY - 34, 17, 1);
                            }
                        }

                        if (actor.type == 21 && bossActor != null) {
                            int frame = updateTicks % 2 == 0 ? 0 : 1;
                            int width = sprites[spriteIndex].frameWidth(frame);
                            // Measured to a point 35 pixels to the side the player faces, which is
                            // -35 when flag 16 is set. The +1 in count covers the remainder, and
                            // the frame width must be non-zero.
                            int distance = computeDistance(actor.x, actor.y,
                                    bossActor.x + (bossActor.hasFlag(16) ? -35 : 35),
                                    actor.y);
                            int count = distance / width + 1;
                            if (actor.x > bossActor.x) {
                                int clipX = 120 + (bossActor.x - cameraX) + 48;
                                setClipRect(graphics, clipX, 0, distance, 320, true, screenHeight);
                            } else {
                                int clipX = 120 + (actor.x - cameraX) - 26;
                                setClipRect(graphics, clipX, 0, distance + width / 2,
                                        320, true, screenHeight);
                            }
                            for (int n = 0; n < count; n++) {
                                if (actor.x > bossActor.x) {
                                    sprites[spriteIndex].drawFrame(graphics, frame,
                                            120 + (actor.x - cameraX) - n * width - width / 2,
                                            160 + (actor.y - cameraY) + 2,
                                            mirror, 0, 0);
                                } else {
                                    sprites[spriteIndex].drawFrame(graphics, frame,
                                            120 + (actor.x - cameraX) + n * width + width / 2,
                                            160 + (actor.y - cameraY) + 2,
                                            mirror, 0, 0);
                                }
                            }
                        }
                        // Clip is restored after every visible actor so the clips for types 21 to
                        // 25 never leak into the next actor.
                        setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);
                    }
                }

                // Dessine le curseur de la crosshire
                Actor target;
                // The crosshair is only drawn when not paused or ended, a target exists and bit
                // 0x100 of the active player's flags is clear. Every break below leaves the
                // labeled block, and since nothing follows the crosshair in it, only the crosshair
                // is skipped.
                if (!cameraPanning && !ended && (target = findNearestTarget()) != null
                        && (playerFlags[activeIndex] & 0x100) == 0) {
                    int[] bounds = target.getHitBox();
                    hitboxTable = target.probes;
                    int targetX = target.x + hitboxTable[0][0];
                    int targetY = target.y + hitboxTable[3][1];
                    // Only targets on the side the player faces get a crosshair. With bit 4 set,
                    // facing must be 0 or more; otherwise it must be 0 or less. For example, angle
                    // 0 gives facing 64 and angle 100 gives -36. Type 0 targets also need an angle
                    // of 252 or less, or 130 or more.
                    int angle = arcTan2(playerX[activeIndex] - targetX, playerY[activeIndex] - targetY);
                    int facing = 128 - (angle + 64) % 256;
                    if ((playerFlags[activeIndex] & 4) != 0) {
                        if (facing < 0) {
                            break drawActors;
                        }
                        if (target.type == 0 && angle > 252) {
                            break drawActors;
                        }
                    } else {
                        if (facing > 0) {
                            break drawActors;
                        }
                        if (target.type == 0 && angle < 130) {
                            break drawActors;
                        }
                    }
                    // Advances every 8 frames; animation 9 must have a non-zero length.
                    int frame = (frameCount >> 3) % creatureSprite.animationLength(9);
                    creatureSprite.drawAnimFrame(graphics, 9, frame,
                            120 + (target.x + bounds[0] + (bounds[2] >> 1) - cameraX),
                            160 + (target.y + bounds[1] + (bounds[3] >> 1) - cameraY),
                            0, 0, 0);
                }
            }
        }

        // Draw players
        playerMirror[0] = 0;
        playerMirror[1] = 0;
        // Draw order. With two players, slot 0 holds the inactive player so the active one is
        // painted last, on top. With one player the loop runs once and always draws index 0,
        // whatever activeIndex is.
        drawOrder[0] = (byte) (twoPlayers ? (activeIndex == 0 ? 1 : 0) : 0);
        drawOrder[1] = (byte) (activeIndex == 0 ? 0 : 1);
        for (int i = 0; i < (twoPlayers ? 2 : 1); i++) {
            if (playerAlive[drawOrder[i]]) {
                byte index = drawOrder[i];
                boolean mirrored = false;
                playerMirror[index] = 0;
                if ((playerFlags[index] & 4) != 0) {
                    playerMirror[index] = 2;
                    mirrored = true;
                }
                // Drawing writes game state here: a finished animation other than 4 sets bit
                // 16384, and nothing in this method clears it.
                if (playerSprites[index].isAnimationDone()
                        && playerSprites[index].animation != 4) {
                    playerFlags[index] |= 16384;
                }
                if (mirrored) {
                    playerSprites[index].setTransform(2);
                } else {
                    playerSprites[index].setTransform(0);
                }
                playerSprites[index].x = 120 + (playerX[index] - cameraX);
                playerSprites[index].y = 160 + (playerY[index] - cameraY);
                // Shadow frame steps at heights below 3, 3 to 4, and 5 or more. Player 1's frames
                // sit one lower than player 0's.
                if (!bossLevel) {
                    short shadowX = playerX[index];
                    int[] ground = findGroundY(index, 32);
                    int groundY = ground[0];
                    int height = ground[1];
                    int shadowFrame;
                    if (index == 0) {
                        if (height < 3) {
                            shadowFrame = 70;
                        } else if (height < 5) {
                            shadowFrame = 71;
                        } else {
                            shadowFrame = 72;
                        }
                    } else if (height < 3) {
                        shadowFrame = 69;
                    } else if (height < 5) {
                        shadowFrame = 70;
                    } else {
                        shadowFrame = 71;
                    }
                    playerSheets[index].drawFrame(screenGraphics,
                            shadowFrame,
                            shadowX + 120 - cameraX,
                            groundY + 160 - cameraY,
                            0, 0, 0);
                }
                // With bit 8192 set, the player is painted only on even updateTicks values.
                if ((playerFlags[index] & 8192) == 0 || updateTicks % 2 == 0) {
                    playerSprites[index].render();
                }
                if (heldFrame[index] < 0 && !isDialogModal()) {
                    playerSprites[index].update(frameDeltaMs);
                }
            }
        }

        // Draw the hero's shots
        boolean advanceFrame = false;
        if (!cameraPanning && !ended && !isDialogModal()) {
            this.animSet = activeIndex == 0 ? (bossLevel ? 2 : 0) : 1;
        }
        if ((frameCount >> 3) % creatureSprite.animationLength(this.animSet) != animFrame) {
            animFrame = (frameCount >> 3) % creatureSprite.animationLength(this.animSet);
            advanceFrame = true;
        }
        // Six fixed shot slots, so every shot array needs at least six entries. Bit 2 marks a
        // drawn shot and bit 8 a dying one.
        for (int i = 0; i < 6; i++) {
            if ((shotFlags[i] & 2) != 0 && (shotFlags[i] & 8) == 0) {
                if (!bossLevel) {
                    int mirror = (shotFlags[i] & 4) != 0 ? 1 : 0;
                    short radius = ballRadius[i];
                    if (!cameraPanning && !ended && !isDialogModal()) {
                        // attackFrame is shared by all shots and only recomputed while play
                        // runs, so while paused or halted every shot shows the last value.
                        // Example: player 0 with radius 2 gives frame 8.
                        this.attackFrame = (byte) ((activeIndex == 0 ? 6 : 12) + radius);
                    }
                    creatureSprite.drawFrame(graphics, this.attackFrame,
                            120 + (shotX[i] - cameraX),
                            160 + (shotY[i] - cameraY),
                            mirror, 0, 0);
                } else {
                    int frame = animSequences[shotAnimSet[i]][shotAnimIndex[i]];
                    creatureSprite.drawFrame(graphics, frame,
                            120 + (shotX[i] - cameraX),
                            160 + (shotY[i] - cameraY),
                            (shotFlags[i] & 4) != 0 ? 1 : 0,
                            0, 0);
                }
            } else if ((shotFlags[i] & 8) != 0) {
                int mirror = (shotFlags[i] & 4) != 0 ? 1 : 0;
                creatureSprite.drawAnimFrame(graphics, this.animSet, shotImpactFrame[i],
                        120 + (shotX[i] - cameraX),
                        160 + (shotY[i] - cameraY),
                        mirror, 0, 0);
                // shotImpactFrame steps at most once per draw, and only when updateBossBeam was set
                // above.
                if (advanceFrame) {
                    shotImpactFrame[i]++;
                }
                // Uses == rather than >=, so shotImpactFrame must start below the animation length
                // or bit 8 is never cleared. Once it is cleared, a slot without bit 2 is no longer
                // drawn.
                if (shotImpactFrame[i] == creatureSprite.animationLength(this.animSet)) {
                    shotFlags[i] &= ~8;
                }
            }
        }

        // Dotted line from the player towards dashTarget
        if ((playerFlags[activeIndex] & 32) != 0
                && poseFrame[activeIndex] == findFrame(activeIndex, 5)) {
            int startX = playerX[activeIndex] + ((playerFlags[activeIndex] & 4) != 0 ? -16 : 16);
            int startY;
            // The line is only drawn when the start point, 32 above and 16 ahead of the player,
            // lies below dashTarget on screen, since y grows downward.
            if ((startY = playerY[activeIndex] - 32) > dashTarget[1]) {
                int distance = computeDistance(startX, startY, dashTarget[0], dashTarget[1]);
                int dots = distance / creatureSprite.frameWidth(1);
                int dx = startX - dashTarget[0];
                int dy = startY - dashTarget[1];
                // A zero delta is replaced by -1 so the fixed-point division below never divides
                // by zero and the angle stays defined.
                if (dx == 0) {
                    dx = -1;
                }
                if (dy == 0) {
                    dy = -1;
                }
                int angle = FixedMath.atan(FixedMath.div(FixedMath.toFixed(dy), FixedMath.toFixed(dx)));
                int sign = FixedMath.toInt(FixedMath.mul(angle, degreesPerRadian));
                graphics.setColor(16777215);
                if (sign > 0) {
                    FixedMath.mul(angle, FixedMath.toFixed(-1));
                }
                // The loop runs only when dots is at least 1, so the division by dots never sees
                // zero. Example: distance 100 with 5 dots puts dots 20, 40, 60, 80 and 100 pixels
                // along the angle, negated when sign is positive.
                for (int n = 1; n <= dots; n++) {
                    int step = FixedMath.mul(
                            FixedMath.div(FixedMath.toFixed(distance), FixedMath.toFixed(dots)),
                            FixedMath.toFixed(n * (sign > 0 ? -1 : 1)));
                    int stepY = FixedMath.mul(FixedMath.sin(angle), step);
                    int stepX = FixedMath.mul(FixedMath.cos(angle), step);
                    int dotX = startX + FixedMath.toInt(stepX);
                    int dotY = startY + FixedMath.toInt(stepY);
                    // playerMirror[0] is 2 when player 0 has bit 4 set, and then the dots and
                    // endpoint are drawn mirrored.
                    if (playerMirror[0] == 0) {
                        creatureSprite.drawFrame(graphics, 1,
                                120 + (dotX - cameraX),
                                160 + (dotY - cameraY),
                                0, 0, 0);
                    } else {
                        creatureSprite.drawFrame(graphics, 1,
                                120 + (dotX - cameraX),
                                160 + (dotY - cameraY),
                                1, 0, 0);
                    }
                }
                if (playerMirror[0] == 0) {
                    creatureSprite.drawFrame(graphics, 0,
                            120 + (dashTarget[0] - cameraX),
                            160 + (dashTarget[1] - cameraY),
                            0, 0, 0);
                } else {
                    creatureSprite.drawFrame(graphics, 0,
                            120 + (dashTarget[0] - cameraX),
                            160 + (dashTarget[1] - cameraY),
                            1, 0, 0);
                }
            }
        }
        setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);

        // Items of type 107 are drawn above everything else
        int topOriginX = offsetX;
        int topOriginY = offsetY;
        if (items != null) {
            for (int i = 0; i < entityCount; i++) {
                if (items[i].isEnabled()
                        && items[i].type == 107
                        && items[i].isActive()) {
                    items[i].alignTo(topOriginX, topOriginY);
                    items[i].draw(topOriginX, topOriginY);
                }
            }
        }

        // Restored after the score and again after the boss bar, so font changes here do not leak
        // out.
        int savedFontMode = getFontPalette(1);

        // Draw health bar
        if (health[activeIndex] > 100) {
            health[activeIndex] = 100;
        }
        hudSheet.drawFrame(graphics, 19, 0, 0, 0, 0, 0);
        // With energyReserve at 100 or less, frame 1 shows while updateTicks % 12 is 0 to 6 and
        // frame 0 otherwise.
        int lifeFrame = 0 + (energyReserve[activeIndex] > 100 ? 0 : (updateTicks % 12 > 6 ? 0 : 1));
        hudSheet.drawFrame(graphics, lifeFrame, 0, 0, 0, 0, 0);
        hudSheet.drawFrame(graphics, 4, 0, 0, 0, 0, 0);
        hudSheet.drawFrame(graphics, 5, 0, 0, 0, 0, 0);
        hudSheet.drawFrame(graphics, 22, 0, 0, 0, 0, 0);
        if (livesLeft == 3) {
            hudSheet.drawFrame(graphics, 25, 0, 0, 0, 0, 0);
        } else if (livesLeft == 2) {
            hudSheet.drawFrame(graphics, 24, 0, 0, 0, 0, 0);
        } else if (livesLeft == 1) {
            hudSheet.drawFrame(graphics, 23, 0, 0, 0, 0, 0);
        }
        int barX = hudSheet.getFrameX(5, 0);
        int barY = hudSheet.getFrameY(5, 0);
        int barWidth = hudSheet.frameWidth(5);
        int barHeight = hudSheet.getFrameHeight(5);
        if (health[activeIndex] < 100) {
            int extraWidth;
            if (energyReserve[activeIndex] > 0 && health[activeIndex] > 0) {
                // Frame 7 is cropped to the sum as a percentage, capped at the bar width. Example:
                // barWidth 80 and a sum of 80 give 64 pixels.
                extraWidth = barWidth * (health[activeIndex] + energyReserve[activeIndex]
                        + pendingEnergy[activeIndex]) / 100;
                if (extraWidth > barWidth) {
                    extraWidth = barWidth;
                }
            } else {
                extraWidth = barWidth * (health[activeIndex] + recentDamage) / 100;
            }
            if (extraWidth > 0) {
                setClipRect(graphics, barX, barY, extraWidth, barHeight, true, screenHeight);
                hudSheet.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
            }
        }
        int healthWidth;
        // Example: barWidth 80 at health 30 gives 24 pixels. Frame 6 is used at 50 or above, 8
        // from 40 to 49 and 7 below 40. Below 40, frame 5 replaces 7 on alternate 512 ms periods
        // when there is no armor or energyReserve.
        if ((healthWidth = barWidth * health[activeIndex] / 100) > 0) {
            setClipRect(graphics, barX, barY, healthWidth, barHeight, true, screenHeight);
            int barFrame = 6;
            if (health[activeIndex] < 50) {
                barFrame = 8;
            }
            if (health[activeIndex] < 40) {
                barFrame = 7;
                if ((System.currentTimeMillis() & 512L) != 0L
                        && recentDamage <= 0
                        && energyReserve[activeIndex] <= 0) {
                    barFrame = 5;
                }
            }
            hudSheet.drawFrame(graphics, barFrame, 0, 0, 0, 0, 0);
        }
        setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);

        if (!bossLevel && activeIndex == 0) {
            hudSheet.drawFrame(graphics, 20, 240, 0, 0, 0, 0);
            hudSheet.drawFrame(graphics,
                    2 + (grenadeCount == 0 ? (updateTicks % 12 > 6 ? 1 : 0) : 0),
                    240, 0, 0, 0, 0);
            graphics.setColor(16183799);
            setFontMode(1, 0);
            // Clears the buffer and pads to two digits, so 7 becomes "07".
            textBuffer.delete(0, 10);
            if (grenadeCount < 10) {
                textBuffer.append('0');
            }
            textBuffer.append(grenadeCount);
            if (endState != 1) {
                drawBufferText(graphics, textBuffer, 210, 0, 240, 8, 1);
                ammoBlinking = false;
            } else if (!ammoBlinking || (System.currentTimeMillis() & 256L) != 0L) {
                drawBufferText(graphics, textBuffer, 210, 0, 240, 8, 1);
            }
        }
        if (pendingEnergy[activeIndex] > 0) {
            setFontMode(1, 1);
        } else {
            setFontMode(1, 0);
        }
        // Zero-padded to at least four digits: 7 becomes "0007" and 123 becomes "0123". Values of
        // 1000 or more get five digits.
        textBuffer.delete(0, 10);
        textBuffer.append('0');
        if (energyReserve[activeIndex] < 100) {
            textBuffer.append('0');
        }
        if (energyReserve[activeIndex] < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(energyReserve[activeIndex]);
        if (endState != 1) {
            drawBufferText(graphics, textBuffer, 36, 0, 240, 4, 1);
            scoreBlinking = false;
        } else if (!scoreBlinking || (System.currentTimeMillis() & 256L) != 0L) {
            drawBufferText(graphics, textBuffer, 36, 0, 240, 4, 1);
        }
        setFontMode(1, savedFontMode);

        // Draw charge meter
        if ((playerFlags[activeIndex] & 16) != 0
                && (playerFlags[activeIndex] & 8) != 0
                && (energyDrain > 0 || hoverFuel < 100)) {
            backSprite.drawFrame(graphics,
                    4 + (chargeLocked && updateTicks % 2 != 0 ? 1 : 0),
                    223, 15, 3, 0, 0);
            int meterWidth = 96 * hoverFuel / 100;
            // The color runs from (255,0,0) at hoverFuel 0 to (130,191,223) at 100; hoverFuel 50
            // gives (192,96,112). The bar's right edge stays at x 211 and it grows leftward.
            graphics.setColor(
                    130 + 125 * (100 - hoverFuel) / 100,
                    191 + -191 * (100 - hoverFuel) / 100,
                    223 + -223 * (100 - hoverFuel) / 100);
            graphics.fillRect(211 - 96 * hoverFuel / 100, 9, meterWidth, 12);
            footerFont.drawFrame(graphics, 4, 115, 9, 0, 0, 0);
        }
        if (bossLevel && bossActor != null) {
            int extraHealth = 0;
            // With currentLevel 14, bossClaws needs at least two entries, and each one's health
            // counts only while its flag 4 is set.
            if (currentLevel == 14 && bossClaws != null) {
                if (bossClaws[0].hasFlag(4)) {
                    extraHealth += bossClaws[0].health;
                }
                if (bossClaws[1].hasFlag(4)) {
                    extraHealth += bossClaws[1].health;
                }
            }
            int bossBarWidth;
            if (bossActor.health <= 0) {
                bossBarWidth = 0;
            } else {
                // Health as a percentage of bossMaxHealth, scaled to 90 pixels; bossMaxHealth must
                // be non-zero. Example: health 150 with bossMaxHealth 300 gives 50, so the width is
                // 45. While health is above 0 the bar is at least 2 pixels wide.
                bossBarWidth = 90 * ((bossActor.health + extraHealth) * 1000 / bossMaxHealth / 10) / 100;
                if (bossBarWidth == 0) {
                    bossBarWidth = 2;
                }
            }
            graphics.setColor(15902502);
            graphics.fillRect(75, 294, bossBarWidth, 12);
            footerFont.drawFrame(graphics, 3, 72, 294, 0, 0, 0);
        }
        setFontMode(1, savedFontMode);

        if (activeIndex == 0 && dashReady && endState != 1
                && !isKeyHeld(ACT_SELECT)
                && (playerFlags[activeIndex] & 8) != 0) {
            // Tile to screen position. Example: dashTileX 5, tileSize 24 and offsetX 40 give x 92.
            int bombScreenX = dashTileX * tileSize - offsetX + 12;
            int bombScreenY = dashTileY * tileSize - offsetY - 70;
            dashPromptSprite.x = bombScreenX;
            dashPromptSprite.y = bombScreenY;
            dashPromptSprite.render();
        }
        // elapsedTime is set to a non-zero value so this end sequence runs once. currentLevel 1
        // selects string 139, and each higher level selects the next one.
        if (elapsedTime == 0L) {
            elapsedTime = 1000000L;
            endState = 1;
            int textIndex = 139 + currentLevel - 1;
            String levelText = getLabel(textIndex);
            String[] lines = wrapText(levelText, 208, 1, 200);
            openDialog(2, lines, 3, 50, 208, 20, -1, 1);
            playSound(20);
        }
    }


    private void drawSoftKeys(Graphics graphics) {

        if (screenState == 4) {
            return;
        }

        // A negative frame index leaves that corner empty.
        if (hudFrames[0] >= 0) {
            hudX = 2;
            // Both corners sit 2 pixels above the bottom edge. The right one ends 2 pixels short
            // of the right edge.
            hudY = 318 - font.getFrameHeight(hudFrames[0]);
            font.drawFrame(graphics, hudFrames[0], hudX, hudY, 0, 0, 0);
        }
        if (hudFrames[1] >= 0) {
            hudX = 238 - font.frameWidth(hudFrames[1]);
            hudY = 318 - font.getFrameHeight(hudFrames[1]);

            if (screenState == 6) {
                font.drawFrame(graphics, hudFrames[1], hudX, hudY, 0, 0, 0);
            }
            else {
                font.drawFrame(graphics, hudFrames[1], hudX, hudY, 0, 0, 0);
            }
        }
    }


    private void drawLevelBriefing(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        background.drawFrame(graphics, 3, 0, 0, 0, 0, 0);
        // The level picture frame is currentLevel - 1, and values of 14 or more fall back to frame
        // 0.
        int pictureFrame = currentLevel - 1;
        if (pictureFrame >= 14) {
            pictureFrame = 0;
        }
        if (levelSheet != null) {
            levelSheet.drawFrame(graphics, pictureFrame, 240 >> 1, 37, 0, 0, 0);
        }
        drawSubtitle(graphics);
        setFontMode(1, 3);
        drawFontText(graphics, levelTitle, 240 >> 1, 127, 17, 1);

        // The shift binds after the subtraction, so the panel is centred: a textPanelWidth of 200
        // gives x = 20. The height leaves out padding at both the top and the bottom.
        setClipRect(graphics, 240 - textPanelWidth >> 1, panelY, textPanelWidth, panelHeight - (padding << 1), true, screenHeight);
        if (wrappedLines != null) {
            fonts[1].drawLabel(graphics, pageText, wrappedLines, 16, scrollOffset, 0, -1, 20, -1);
        }
        setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);
        fillGradientBands(0, panelY, 240, 20, -16242640, 534576, 32);
        fillGradientBands(0, panelY + panelHeight - (padding << 1) - 20, 240, 20, -16242640, 534576, 16);
        fillTriangle(graphics, 240 >> 1, (panelY - arrowSize) - (padding << 1), 0, arrowSize, 16771229);
        fillTriangle(graphics, 240 >> 1, panelY + panelHeight, 1, arrowSize, 16771229);

        // Bit 512 of the millisecond clock flips every 512 ms, so the prompt shows for half of
        // each 1024 ms cycle.
        if (blinkEnabled && (System.currentTimeMillis() & 512) != 0) {
            setFontMode(1, 0);
            drawFontText(graphics, getLabel(131), 240 / 2, 320 - 18, 17, 1);
        }
        setFontMode(1, 0);

    }


    private static void updateButtonBar() {
        buttonBar.update(frameDeltaMs);
    }


    private void drawSubtitle(Graphics graphics) {
        background.drawFrame(graphics, 0, 0, 1, 0, 0, 0);
        buttonBar.render();
        int leftShift = 0;
        // these titles are drawn a little further to the left
        if (currentTitle.equals(getLabel(11)) || currentTitle.equals(getLabel(19)) || currentTitle.equals(getLabel(60))) {
            leftShift = 5;
        }
        drawFontText(graphics, currentTitle, 40 - leftShift, 22, 6, 0);
    }


    private void drawLevelSelect(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        background.drawFrame(graphics, 3, 0, 0, 0, 0, 0);

        if (!previewSliding) {
            levelSheet.drawFrame(graphics, currentLevel - 1, 240 >> 1, 37, 0, 0, 0);
        } else {
            // the old and new level pictures slide past each other, with the frame at the seam
            int mainFrameH = levelSheet.getFrameHeight(0);
            // The old picture fills the rows below the seam at 37 + animTimer, and the new one
            // fills the animTimer rows above it. The frame is drawn last so it covers the seam.
            setClipRect(graphics, 0, 37 + animTimer, 240, mainFrameH - animTimer, true, screenHeight);
            levelSheet.drawFrame(graphics, fromIndex, 240 >> 1, 37, 0, 0, 0);
            setClipRect(graphics, 0, 37, 240, animTimer, true, screenHeight);
            levelSheet.drawFrame(graphics, toIndex, 240 >> 1, 37, 0, 0, 0);
            setClipRect(graphics, 0, 37, 240, mainFrameH, true, screenHeight);
            frameSprite.drawFrame(graphics, 0, 240 >> 1, 37 + animTimer, 0, 0, 0);
            // The full-screen clip has to come back before the panel is drawn, or later drawing
            // would stay inside the picture area.
            setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);
        }
        int startX = 240 - textPanelWidth >> 1;
        int startY = panelY;
        // panelWidth holds the panel width and clipHeight holds the panel height less padding at
        // both ends.
        int panelWidth = textPanelWidth;
        int clipHeight = panelHeight - (padding << 1);
        setClipRect(graphics, startX, startY, panelWidth, clipHeight, true, screenHeight);

        if (wrappedLines != null) {
            fonts[1].drawLabel(graphics, pageText, wrappedLines, 16, scrollOffset, 0, -1, 20, -1);
        }

        setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);
        fillGradientBands(0, panelY, 240, 20, -16242640, 534576, 32);
        fillGradientBands(0, panelY + panelHeight - (padding << 1) - 20, 240, 20, -16242640, 534576, 16);
        fillTriangle(graphics, 240 >> 1, (panelY - arrowSize) - (padding << 1), 0, arrowSize, 16771229);
        fillTriangle(graphics, 240 >> 1, panelY + panelHeight, 1, arrowSize, 16771229);

        drawSubtitle(graphics);

        // The side panels only animate when there is more than one level to pick.
        if (maxLevel > 1) {
            leftPanel.render();
            rightPanel.render();
        }

        setFontMode(1, 3);

        drawFontText(graphics, levelTitle, 240 >> 1, 127, 17, 1);

    }


    private void drawStoryIntro(Graphics graphics) {

        // Only phase 1 draws anything. Every other phase leaves the screen untouched.
        switch (menuPhase) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                int clipHeight = 220 - (padding << 1);
                setClipRect(graphics, 0, 50, 240, clipHeight, true, screenHeight);
                if (wrappedLines != null) {
                    fonts[1].drawLabel(graphics, pageText, wrappedLines, 240 >> 1, scrollOffset, 0, -1, 17, -1);
                }
                setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);
                fillGradientBands(0, 50, 240, 30, -16777216, 0, 32);
                fillGradientBands(0, 270 - (padding << 1) - 30, 240, 30, -16777216, 0, 16);
                // The arrows appear only in the directions the text can still scroll.
                if (scrollUpAllowed) {
                    fillTriangle(graphics, 240 >> 1, (50 - arrowSize) - (padding << 1), 0, arrowSize, 16771229);
                }
                if (bottomHintVisible) {
                    fillTriangle(graphics, 240 >> 1, 270, 1, arrowSize, 16771229);
                }
                if (blinkEnabled && (System.currentTimeMillis() & 512) != 0) {
                    setFontMode(1, 0);
                    drawFontText(graphics, getLabel(131), 240 / 2, 320 - 40, 17, 1);
                }
                break;
            default:
                break;
        }

    }


    private void drawStats(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        background.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
        drawSubtitle(graphics);

        // currentLevel must be at least 2 here. A rankIndices entry of 1 selects string 106.
        int rankLabel = 106 + (rankIndices[currentLevel - 2] - 1);
        String text = new StringBuffer().append(getLabel(rankLabel)).append(" ").append(rankValues[currentLevel - 2]).toString();

        setFontMode(1, 1);
        // The rank line is centred by moving it left by half its width.
        drawFontText(graphics, text, 240 / 2 - (textWidth(text, 1) >> 1), 80, 20, 1);
        setFontMode(1, 0);
        // levelTime counts seconds. At 125 it is shown as 2 minutes and 5 seconds, and below 60 it
        // is shown in seconds only.
        if (levelTime >= 60) {
            String minutesPart = new StringBuffer().append("").append(new StringBuffer().append("").append(new StringBuffer().append("").append(levelTime / 60).append(" ").toString()).append(minutesLabel).toString()).append("  ").toString();
            text = new StringBuffer().append(minutesPart).append(levelTime % 60).append(" ").append(secondsLabel).toString();
        } else {
            String secondsPart = new StringBuffer().append("").append(levelTime).append(" ").toString();
            text = new StringBuffer().append(secondsPart).append(secondsLabel).toString();
        }
        String killCountText = new StringBuffer().append("").append(killCount).toString();
        String timeText = new StringBuffer().append("").append(text).toString();
        String itemCountText = new StringBuffer().append("").append(itemCount).toString();
        String killsText = new StringBuffer().append("").append(kills).toString();
        drawFontText(graphics, timeLabel, 16, 130, 20, 1);
        drawFontText(graphics, timeText, 240 - 16, 130, 24, 1);
        drawFontText(graphics, killCountLabel, 16, 160, 20, 1);
        drawFontText(graphics, killCountText, 240 - 16, 160, 24, 1);
        drawFontText(graphics, itemCountLabel, 16, 190, 20, 1);
        drawFontText(graphics, itemCountText, 240 - 16, 190, 24, 1);
        drawFontText(graphics, killsStatLabel, 16, 220, 20, 1);
        drawFontText(graphics, killsText, 240 - 16, 220, 24, 1);
        // Unlike the other screens, this prompt blinks even when blinkEnabled is off.
        if ((System.currentTimeMillis() & 512) != 0) {
            setFontMode(1, 0);
            drawFontText(graphics, getLabel(131), 240 / 2, 320 - 40, 17, 1);
        }
    }


    private void setSubtitle(String title) {
        currentTitle = title;
    }


    private void showCheatMenu() {
        // The start level is reset to 1 each time this menu is built, so the label starts at 1.
        cheatStartLevel = 1;
        setSubtitle("CHEAT MODE");

        String[] cheatItems;

        // Mode 11 offers SKIP LEVEL in place of choosing the start level.
        if (subState == 11) {
            cheatItems = new String[]{new StringBuffer().append("INFINATE HEALTH: ").append(infiniteHealth ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE T-ENG: ").append(infiniteEnergy ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE LIVES: ").append(infiniteLives ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE GRENADES: ").append(infiniteGrenades ? "ON" : "OFF").toString(), "SKIP LEVEL"};
        } else {
            cheatItems = new String[]{new StringBuffer().append("INFINATE HEALTH: ").append(infiniteHealth ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE T-ENG: ").append(infiniteEnergy ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE LIVES: ").append(infiniteLives ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE GRENADES: ").append(infiniteGrenades ? "ON" : "OFF").toString(), new StringBuffer().append("START ON LEVEL: ").append(cheatStartLevel).toString()};
        }

        // shrink the spacing until the menu fits on screen
        byte spacing = 5;
        while (true) {
            menu.setItems(cheatItems, 240 / 2, 182, spacing, 0, 0, 2, 0x01, (byte) 2, true, true);
            // The spacing goes 5, 3, then 1. At 1 the loop stops even if the menu is still taller
            // than 276.
            if (spacing == 1 || menu.getHeight() <= 276) {
                break;
            }
            spacing -= 2;
        }
        Menu.select(0);
    }


    private void setSoftKeys(byte left, byte right) {
        hudFrames[0] = left;
        hudFrames[1] = right;
    }


    private void snapshotState() {

        savedPlayerX[0] = playerX[0];
        savedPlayerX[1] = playerX[1];
        savedPlayerY[0] = playerY[0];
        savedPlayerY[1] = playerY[1];
        // Each saved energy is the reserve plus the energy still pending, not either one alone.
        savedEnergy[0] = energyReserve[0] + pendingEnergy[0];
        savedEnergy[1] = energyReserve[1] + pendingEnergy[1];
        savedGrenades = grenadeCount;
        savedActiveIndex = activeIndex;

        // The tables are copied into new arrays, so later changes to the live tables leave the
        // snapshot alone. Only the first two bytes of each row are kept.
        initialSpawns = new byte[spawnTable.length][2];
        savedPickups = new byte[itemPoints.length][2];
        initialItems = new byte[doorPoints.length][2];

        for (int i = 0; i < spawnTable.length; i++) {
            initialSpawns[i][0] = spawnTable[i][0];
            initialSpawns[i][1] = spawnTable[i][1];
        }
        for (int i = 0; i < itemPoints.length; i++) {
            savedPickups[i][0] = itemPoints[i][0];
            savedPickups[i][1] = itemPoints[i][1];
        }
        for (int i = 0; i < doorPoints.length; i++) {
            initialItems[i][0] = doorPoints[i][0];
            initialItems[i][1] = doorPoints[i][1];
        }

        saveRespawnList();
        if (!introShown) {
            playSound(22);
        }
        openDialog(0, new String[]{getLabel(136)}, 240 / 2, 80, -1, 3, 2000, 0);
    }


    private static int computeDistance(int fromX, int fromY, int toX, int toY) {
        try {
            // Mode 6 is in force only for this calculation. The finally block restores mode 12
            // even when a call throws.
            FixedMath.setPrecision(6);
            return FixedMath.toInt(FixedMath.sqrt(FixedMath.add(FixedMath.mul(FixedMath.toFixed(toX - fromX), FixedMath.toFixed(toX - fromX)), FixedMath.mul(FixedMath.toFixed(toY - fromY), FixedMath.toFixed(toY - fromY)))));
        } finally {
            FixedMath.setPrecision(12);
        }
    }


    // Positions are kept scaled by 1000; the pan takes 36 steps.
    private void startCameraPan(int startX, int startY, int targetX, int targetY) {
        if (startX < 240 / 2) {
            startX = 240 / 2;
        } else if (startX > worldWidth - (240 / 2)) {
            startX = (short) (worldWidth - (240 / 2));
        }
        if (startY < 320 / 2) {
            startY = 320 / 2;
        } else if (startY > worldHeight - (320 / 2)) {
            startY = (short) (worldHeight - (320 / 2));
        }
        // The start is clamped so the camera centre stays at least half a screen (120 across, 160
        // down) inside the world. With worldWidth 600, startX = 50 becomes 120 and startX = 550
        // becomes 480.
        camPanX = startX * 1000;
        camPanY = startY * 1000;
        cameraPanning = true;
        // Targets are cut to 16 bits before clamping, so a targetX or targetY outside the short
        // range wraps first.
        camTargetX = (short) targetX;
        camTargetY = (short) targetY;
        if (camTargetX < 240 / 2) {
            camTargetX = 240 / 2;
        } else if (camTargetX > worldWidth - (240 / 2)) {
            camTargetX = (short) (worldWidth - (240 / 2));
        }
        if (camTargetY < 320 / 2) {
            camTargetY = 320 / 2;
        } else if (camTargetY > worldHeight - (320 / 2)) {
            camTargetY = (short) (worldHeight - (320 / 2));
        }
        // camPanX is scaled by 1000 and camTargetX is not, so the start is divided back to
        // pixels before comparing. The direction is kept apart because both steps are made
        // positive below.
        if (camPanX / 1000 > camTargetX) {
            camDirX = -1;
        } else {
            camDirX = 1;
        }
        if (camPanY / 1000 > camTargetY) {
            camDirY = -1;
        } else {
            camDirY = 1;
        }
        // The step is a positive magnitude scaled by 1000. Panning from 120 to 480 gives (480000 -
        // 120000) / 36 = 10000, which is 10 pixels per step.
        camStepX = ((camTargetX * 1000) - camPanX) / 36;
        camStepY = ((camTargetY * 1000) - camPanY) / 36;
        if (camStepX < 0) {
            camStepX = -camStepX;
        }
        if (camStepY < 0) {
            camStepY = -camStepY;
        }
    }


    // Gathers the leading active actors, moving certain kinds ahead of the others.
    private void sortActors() {
        Actor[] actorArr = new Actor[0];
        // The scan stops at the first actor without flag 2 and never reaches the last slot. Only
        // that leading run is reordered.
        for (int i = 0; i < actors.length - 1 && actors[i].hasFlag(2); i++) {
            Actor[] tempActors = new Actor[actorArr.length + 1];
            System.arraycopy(actorArr, 0, tempActors, 0, actorArr.length);
            tempActors[tempActors.length - 1] = actors[i];
            actorArr = tempActors;
            for (int j = actorArr.length - 1; j > 0; j--) {
                byte type = actorArr[j].type;
                byte prevType = actorArr[j - 1].type;
                // A new actor moves ahead while its kind is 3, 6, 15, 16, 17, 18, 29 or 27, and
                // the one before it is not one of those kinds except 27. Kind 27 can pass other
                // actors but never stops one, and actors of the listed kinds keep their order
                // among themselves.
                if (!(type == 3 || type == 6 || type == 15 || type == 16 || type == 17 || type == 18 || type == 29 || type == 27) || (prevType == 3 || prevType == 6 || prevType == 15 || prevType == 16 || prevType == 17 || prevType == 18 || prevType == 29)) {
                    break;
                }
                Actor tempActor = actorArr[j];
                actorArr[j] = actorArr[j - 1];
                actorArr[j - 1] = tempActor;
            }
        }
        // Only the first actorArr.length slots are rewritten. The slots after the run stay as they
        // were.
        for (int i = 0; i < actorArr.length; i++) {
            actors[i] = actorArr[i];
        }
        System.gc();
    }


    private Actor spawnActorWithFlag(byte type, int x, int y, int vx, int vy, int property) {
        // The actor always starts at rest. The property argument is the number of a flag that is
        // switched on.
        Actor actor = spawnActor(type, x, y, 0, 0);
        actor.setFlagBit(property, true);
        return actor;
    }


    private Actor spawnActor(byte type, int x, int y, int vx, int vy) {
        for (int i = 0; i < actors.length; i++) {
            // The two bullet sprites are skipped only when both are set. The first slot without
            // flag 2 is reused, and null comes back when every slot is taken.
            if ((bossClaws == null || bossClaws[0] == null || bossClaws[1] == null || !(actors[i] == bossClaws[0] || actors[i] == bossClaws[1])) && !actors[i].hasFlag(2)) {
                actors[i].reset();
                actors[i].x = (short) x;
                actors[i].y = (short) y;
                actors[i].addFlag(2);
                actors[i].addFlag(4);
                actors[i].velX = (short) vx;
                actors[i].velY = (short) vy;
                actors[i].type = type;
                // The actor keeps kind 30, but its starting state comes from the actorFrames entry
                // for 21.
                if (type == 30) {
                    type = 21;
                }
                actors[i].setSheet((byte) spawnTypes[type]);
                return actors[i];
            }
        }
        return null;
    }


    private Actor spawnActorFromIndex(int index, byte type, int x, int y, int vx, int vy) {
        // The search starts at index and does not skip the bullet sprites. The vertical velocity
        // is always 0.
        for (int i = index; i < actors.length; i++) {
            if (!actors[i].hasFlag(2)) {
                actors[i].reset();
                actors[i].x = (short) x;
                actors[i].y = (short) y;
                actors[i].addFlag(2);
                actors[i].addFlag(4);
                actors[i].velX = (short) vx;
                actors[i].velY = 0;
                actors[i].type = type;
                if (type == 30) {
                    type = 21;
                }
                actors[i].setSheet((byte) spawnTypes[type]);
                return actors[i];
            }
        }
        return null;
    }


    /**
     * Runs one frame of behaviour for every actor. Physics and AI are chosen by getType().
     * Clearing flags 2 and 4 together is how an actor is removed.
     */
    private void updateActors() {
        if (actors != null) {
            // This early return also skips the end-of-loop message check for every actor.
            if (!fullRedraw && cameraPanning && currentLevel == 5) {
                return;
            }
            for (int index = 0; index < actors.length; index++) {
                Actor actor;
                // Flag 2 is always required. Distance from the camera (240 across, 320 down) is
                // waived for type 7, in bossLevel, or when currentLevel is 5.
                if ((actor = actors[index]).hasFlag(2) && (actor.getX() > cameraX - 240 && actor.getX() < cameraX + 240 && actor.getY() > cameraY - 320
                        && actor.getY() < cameraY + 320 || actor.getType() == 7 || bossLevel || currentLevel == 5)) {
                    int[] hitBox = actor.getHitBox();
                    byte spriteId = actor.getSpriteId();
                    byte pose = actor.getPose();
                    // collisionBoxes[spriteId] does two jobs here. Handed to setProbes, its rows
                    // are collision probes whose [0] and [1] are x and y offsets from the actor.
                    // Indexed by pose elsewhere, its [2] and [3] are read as box width and height.
                    // The probe roles follow from how each index is used below: 1, 6 and 7 are
                    // floor probes, 0, 4 and 5 ceiling probes, 3, 5 and 7 the positive-x side, and
                    // 2, 4 and 6 the negative-x side.
                    actor.setProbes(collisionBoxes[spriteId]);
                    short[][] points = actor.getProbes();
                    // Types 0, 1, 9, 13 and 28 use the walker branch at the end. Types 2, 10, 12,
                    // 14 and 30 use the projectile branch just before it.
                    if (actor.getType() != 0 && actor.getType() != 1 && actor.getType() != 9 && actor.getType() != 13 && actor.getType() != 28) {
                        if (actor.getType() != 2 && actor.getType() != 10 && actor.getType() != 12 && actor.getType() != 14 && actor.getType() != 30) {
                            if (actor.getType() == 3) {
                                if (doorOpened[actor.getMode()]) {
                                    actor.setPose(2, true);
                                } else {
                                    actor.setPose(1, true);
                                }
                            } else if (actor.getType() == 15) {
                                if (activated[actor.getMode()]) {
                                    actor.setPose(4, true);
                                } else {
                                    actor.setPose(3, true);
                                }
                            } else if (actor.getType() == 4) {
                                // falling pickup: lands on solid tiles, blinks and expires
                                if (actor.hasFlag(8)) {
                                    // Gravity adds 2 per frame up to 10, so a unit falling from
                                    // rest reaches full speed after 5 frames (2, 4, 6, 8, 10).
                                    actor.setDy((short) (actor.getDy() + 2));
                                    if (actor.getDy() > 10) {
                                        actor.setDy((short) 10);
                                    }
                                    actor.setY((short) (actor.getY() + actor.getDy()));
                                }
                                // Flag 8 is set every frame and cleared only when a floor probe
                                // lands, so it stays set while airborne.
                                actor.addFlag(8);
                                for (int i = 0; i < probeHits.length; i++) {
                                    probeHits[i] = false;
                                }
                                for (int i = 0; i < points.length; i++) {
                                    int tx = (actor.getX() + points[i][0]) / tileSize;
                                    int ty = (actor.getY() + points[i][1]) / tileSize;
                                    // Only floor probes 1, 6 and 7 can land the unit, and only
                                    // while dy is not negative. Tile 0 counts as ground here too.
                                    if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight && (hasTileAt(tx, ty, 0)
                                            || hasTileAt(tx, ty, solidTile) || hasTileAt(tx, ty, dashSpotTile) || hasTileAt(tx, ty, ladderTile))
                                            && (i == 1 || i == 6 || i == 7) && actor.hasFlag(8) && actor.getDy() >= 0) {
                                        actor.setDy((short) 0);
                                        actor.clearFlag(8);
                                        // Snaps so the landing probe sits at the middle of its
                                        // tile. Example: tileSize 24, row 10, probe offset 20
                                        // gives y = 240 + 12 - 20 = 232, putting the probe at 252.
                                        actor.setY((short) (tileSize * ty + tileSize / 2 - points[i][1]));
                                    }
                                }
                                // A mode 0 pickup counts its timer down. Below 24 it toggles
                                // facing each frame to blink, and at 0 it is removed.
                                if (actor.getMode() == 0) {
                                    actor.setPose(0, true);
                                    actor.setTimer((short) (actor.getTimer() - 1));
                                    if (actor.getTimer() < 24) {
                                        actor.setVisible(!actor.isVisible());
                                    }
                                    if (actor.getTimer() <= 0) {
                                        actor.clearFlag(4);
                                        actor.clearFlag(2);
                                    }
                                } else {
                                    // Any other mode plays pose 1 once, then calls playSound(19)
                                    // and removes itself.
                                    actor.setPose(1, false);
                                    if (actor.isDone()) {
                                        playSound(19);
                                        actor.clearFlag(4);
                                        actor.clearFlag(2);
                                    }
                                }
                            } else if (actor.getType() == 7) {
                                actor.setPose(1, true);
                                // Moves by dx as well as dy, but only while airborne from the
                                // previous frame.
                                if (actor.hasFlag(8)) {
                                    actor.setDy((short) (actor.getDy() + 2));
                                    if (actor.getDy() > 10) {
                                        actor.setDy((short) 10);
                                    }
                                    actor.setY((short) (actor.getY() + actor.getDy()));
                                    actor.setX((short) (actor.getX() + actor.getDx()));
                                }
                                actor.addFlag(8);
                                int remove = 0;
                                int explode = 0;
                                short shiftX = 0;
                                short shiftY = 0;
                                for (int i = 0; i < probeHits.length; i++) {
                                    probeHits[i] = false;
                                }
                                for (int i = 0; i < points.length; i++) {
                                    int tx = (actor.getX() + points[i][0]) / tileSize;
                                    int ty = (actor.getY() + points[i][1]) / tileSize;
                                    if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
                                        if ((hasTileAt(tx, ty, 0) || hasTileAt(tx, ty, solidTile) || hasTileAt(tx, ty, dashSpotTile)
                                                || hasTileAt(tx, ty, ladderTile)) && (i == 1 || i == 6 || i == 7) && actor.hasFlag(8)
                                                && actor.getDy() >= 0) {
                                            actor.setDy((short) 0);
                                            actor.clearFlag(8);
                                            // Snaps by half the pose's box height rather than by
                                            // the probe offset.
                                            actor.setY((short) (tileSize * ty + tileSize / 2 - collisionBoxes[spriteId][pose][3] / 2));
                                            remove = 1;
                                            explode = 1;
                                        }
                                        // Touching wallTile, doorTile or itemCode makes the unit
                                        // explode. A landing does the same.
                                        if (hasTileAt(tx, ty, wallTile) || hasTileAt(tx, ty, doorTile) || hasTileAt(tx, ty, itemCode)) {
                                            probeHits[i] = true;
                                            if ((i == 0 || i == 4 || i == 5) && actor.getLastY() > actor.getY()) {
                                                shiftY = (short) (tileSize * ty + tileSize - (actor.getY() - collisionBoxes[spriteId][pose][3] / 2));
                                            }
                                            if (i == 3 || i == 5 || i == 7) {
                                                shiftX = (short) (tileSize * tx - (actor.getX() + collisionBoxes[spriteId][pose][2] / 2) - 1);
                                            }
                                            if (i == 2 || i == 4 || i == 6) {
                                                shiftX = (short) (tileSize * tx + tileSize - (actor.getX() - collisionBoxes[spriteId][pose][2] / 2));
                                            }
                                            remove = 1;
                                            explode = 1;
                                        }
                                    }
                                }
                                // Shifts are applied after all probes are checked. For each axis,
                                // the last probe that set a shift wins.
                                actor.setX((short) (actor.getX() + shiftX));
                                actor.setY((short) (actor.getY() + shiftY));
                                // Stored after moving. Next frame, lastY > y means the unit moved
                                // up, which is the only case where a ceiling probe pushes down.
                                actor.setLastY(actor.getY());
                                for (int i = 0; i < actors.length; i++) {
                                    Actor other;
                                    // Touching any other live actor (flags 2 and 4), apart from
                                    // types 19, 3 and 15 and itself, explodes it. Only the first
                                    // such hit cues a sound.
                                    if ((other = actors[i]).getType() != 19 && other.getType() != 3 && other.getType() != 15 && other.hasFlag(2)
                                            && other.hasFlag(4) && i != index) {
                                        int[] box;
                                        int boxX = (box = other.getHitBox())[0];
                                        int boxY = box[1];
                                        int boxW = box[2];
                                        int boxH = box[3];
                                        if (actor.intersects(other.getX() + boxX, other.getY() + boxY, boxW, boxH)) {
                                            explode = 1;
                                            remove = 1;
                                            cueSound(other.getType());
                                            break;
                                        }
                                    }
                                }
                                if (explode != 0) {
                                    // move the blast off any wall tiles, towards the player's side
                                    int blastX = actor.getX();
                                    // Uses fixed 24 px cells, not tileSize, for the blast column.
                                    int col = actor.getX() / 24;
                                    int row = actor.getY() / 24;
                                    // When the player is to the right and the next cell is
                                    // wallTile, the blast first steps into it. The loop then
                                    // walks 24 px at a time toward the player's side until it
                                    // leaves wallTile cells. The loop stops at column 0 or
                                    // mapWidth - 1.
                                    if (playerX[activeIndex] > actor.getX() && col < mapWidth - 1 && hasTileAt(col + 1, row, wallTile)) {
                                        col++;
                                        blastX = col * 24;
                                    }
                                    for (; col > 0 && col < mapWidth - 1 && hasTileAt(col, row, wallTile); col = blastX / 24) {
                                        if (playerX[activeIndex] <= actor.getX()) {
                                            blastX -= 24;
                                        } else {
                                            blastX += 24;
                                        }
                                    }
                                    Actor blast;
                                    // spawnActor can return null. The sound item is still selected
                                    // either way.
                                    if ((blast = spawnActor((byte) 8, blastX, actor.getY(), 0, 0)) != null) {
                                        blast.setPose(0, false);
                                    }
                                    playSound(17);
                                }
                                if (remove != 0) {
                                    actor.clearFlag(4);
                                    actor.clearFlag(2);
                                }
                            } else if (actor.getType() == 8) {
                                // damage in percent for each animation phase of the blast
                                byte[] damagePercent = {80, 80, 80, 100, 80, 80, 80, 0, 0, 0};
                                for (int i = 0; i < actors.length; i++) {
                                    Actor other;
                                    // Pickups (type 4) are never hit, and type 6 is spared only
                                    // when currentLevel is 11.
                                    if ((other = actors[i]).getType() != 4 && (other.getType() != 6 || currentLevel != 11) && other.hasFlag(2)
                                            && other.hasFlag(4) && i != index) {
                                        int[] box;
                                        int boxX = (box = other.getHitBox())[0];
                                        int boxY = box[1];
                                        int boxW = box[2];
                                        int boxH = box[3];
                                        if (actor.intersects(other.getX() + boxX, other.getY() + boxY, boxW, boxH)) {
                                            // Health is lowered on every frame of overlap. Flag
                                            // 524288 only keeps the hit reaction and sound from
                                            // repeating.
                                            other.setHealth((short) (other.getHealth() - 50 * damagePercent[actor.getPhase()] / 100));
                                            if (!other.hasFlag(524288)) {
                                                other.addFlag(1024);
                                                other.setHitFlashTimer((byte) 6);
                                                other.addFlag(524288);
                                                // The flash length comes from the blast's own health
                                                // timer plus 12.
                                                other.setBlinkTimer((byte) (actor.getHitFlashTimer() + 12));
                                                if (!other.hasFlag(512)) {
                                                    other.addFlag(512);
                                                    other.setStunTimer((byte) 6);
                                                }
                                                cueAttackSound(other.getType(), 3);
                                            }
                                        }
                                    }
                                }
                                // Pose 0 does not loop, so the blast removes itself when it ends.
                                actor.setPose(0, false);
                                if (actor.isDone()) {
                                    actor.clearFlag(4);
                                    actor.clearFlag(2);
                                }
                            } else if (actor.getType() == 5) {
                                int turned = 0;
                                // Flag 32 is never cleared here. Once the player comes within 120,
                                // the sight point follows the player every frame. Before that, the
                                // unit steers toward the last stored sight point.
                                if (actor.hasFlag(32)) {
                                    actor.setSightX(playerX[activeIndex]);
                                    actor.setSightY(playerY[activeIndex]);
                                } else if (computeDistance(playerX[activeIndex], playerY[activeIndex], actor.getX(), actor.getY()) <= 120) {
                                    actor.addFlag(32);
                                }
                                // Inside a dead zone of half the box width plus 60 on either side
                                // of the sight x, the unit keeps drifting 3 px in its current
                                // direction.
                                if (actor.getX() >= actor.getSightX() - collisionBoxes[spriteId][pose][2] / 2 - 60
                                        && actor.getX() <= actor.getSightX() + collisionBoxes[spriteId][pose][2] / 2 + 60) {
                                    if (actor.hasFlag(16)) {
                                        actor.setX((short) (actor.getX() - 3));
                                    } else {
                                        actor.setX((short) (actor.getX() + 3));
                                    }
                                } else if (actor.getX() < actor.getSightX()) {
                                    // Turning plays pose 2 or 1 once. turned keeps the idle pose
                                    // from overriding the turn later in this frame.
                                    if (actor.hasFlag(16)) {
                                        turned = 1;
                                        pose = actor.setPose(2, false);
                                    }
                                    actor.clearFlag(16);
                                    if (actor.getX() < actor.getSightX() - collisionBoxes[spriteId][pose][2] / 2 - 60) {
                                        actor.setX((short) (actor.getX() + 3));
                                    }
                                } else {
                                    if (!actor.hasFlag(16)) {
                                        turned = 1;
                                        pose = actor.setPose(1, false);
                                    }
                                    actor.addFlag(16);
                                    if (actor.getX() > actor.getSightX() + collisionBoxes[spriteId][pose][2] / 2 + 60) {
                                        actor.setX((short) (actor.getX() - 3));
                                    }
                                }
                                // bob up and down between -11 and 11
                                if (actor.getSwing() == 0) {
                                    actor.setTimer((short) (actor.getTimer() + 1));
                                    if (actor.getTimer() >= 11) {
                                        actor.setSwing((byte) 1);
                                    }
                                } else {
                                    actor.setTimer((short) (actor.getTimer() - 1));
                                    if (actor.getTimer() <= -11) {
                                        actor.setSwing((byte) 0);
                                    }
                                }
                                // The bob offset is removed before easing and added back after.
                                // Nothing changes the timer in between, so bobBefore equals
                                // bobAfter and the easing works on the unbobbed height.
                                short bobBefore = (short) (collisionBoxes[spriteId][pose][3] * actor.getTimer() / 12);
                                actor.setY((short) (actor.getY() - bobBefore));
                                short bobAfter = (short) (collisionBoxes[spriteId][pose][3] * actor.getTimer() / 12);
                                // Target height is half the active player's sprite frame height
                                // plus half this box's height above the sight y.
                                int halfHeight = playerSheets[activeIndex].getFrameHeight(activeIndex == 0 ? (playerFlags[0] & 0x10) != 0 ? 11 : 25 : 22) / 2;
                                if (actor.getY() > actor.getSightY() - halfHeight - collisionBoxes[spriteId][pose][3] / 2) {
                                    // Eases 2 px per frame toward the target and snaps once within
                                    // 2 px, so it cannot jitter around it.
                                    actor.setY((short) (actor.getY() - 2));
                                } else if (actor.getY() < actor.getSightY() - halfHeight - collisionBoxes[spriteId][pose][3] / 2) {
                                    actor.setY((short) (actor.getY() + 2));
                                }
                                if (actor.getY() > actor.getSightY() - halfHeight - collisionBoxes[spriteId][pose][3] / 2 - 2
                                        && actor.getY() < actor.getSightY() - halfHeight - collisionBoxes[spriteId][pose][3] / 2 + 2) {
                                    actor.setY((short) (actor.getSightY() - halfHeight - collisionBoxes[spriteId][pose][3] / 2));
                                }
                                actor.setY((short) (actor.getY() + bobAfter));
                                if (turned == 0) {
                                    actor.setPose(0, true);
                                }
                                // Facing toggles each frame to blink while flag 1024 is set. The
                                // reset to 6 is followed by the decrement below, so it leaves 5.
                                if (actor.hasFlag(1024)) {
                                    actor.setVisible(!actor.isVisible());
                                    if (actor.getHitFlashTimer() == 0) {
                                        actor.clearFlag(1024);
                                        actor.clearFlag(524288);
                                        actor.setHitFlashTimer((byte) 6);
                                        actor.setVisible(true);
                                    }
                                    actor.setHitFlashTimer((byte) (actor.getHitFlashTimer() - 1));
                                }
                                if (actor.getHealth() <= 0) {
                                    Actor drop;
                                    // The drop spawns at the hitbox centre with timer 120 and
                                    // health 75.
                                    if ((drop = spawnActor((byte) 4, actor.getX() + hitBox[0] + hitBox[2] / 2, actor.getY(), 0, 0)) != null) {
                                        drop.setTimer((short) 120);
                                        drop.setHealth((short) 75);
                                    }
                                    killCount++;
                                    actor.clearFlag(4);
                                    actor.clearFlag(2);
                                    // Alignment bit 2 is never cleared here, so the first-kill
                                    // message, label 85, is shown only once.
                                    if ((messagesShown & 2) == 0) {
                                        messagesShown |= 2;
                                        endState = 1;
                                        message = getLabel(85);
                                        switchItemOff(indexOfSignByState(11, 104));
                                        scoreBlinking = true;
                                    }
                                }
                            } else if (actor.getType() == 11) {
                                updateBoss(actor, hitBox, spriteId, pose, points);
                            } else if (actor.getType() == 19) {
                                actor.setPose(2, true);
                            } else if (actor.getType() == 16) {
                                actor.setPose(0, true);
                            } else if (actor.getType() != 17 && actor.getType() != 6) {
                                if (actor.getType() != 18 && actor.getType() != 29) {
                                    if (actor.getType() == 20) {
                                        keepBesideBoss(actor);
                                    } else if (actor.getType() == 21) {
                                        updateBossBeam(actor);
                                    } else if (actor.getType() == 22) {
                                        updateFinalBoss(actor, spriteId);
                                    } else if (actor.getType() != 24 && actor.getType() != 23) {
                                        if (actor.getType() == 25) {
                                            updateBossWeakPoint(actor);
                                        } else if (actor.getType() == 27) {
                                            updateTarget(actor, hitBox, spriteId, pose, index);
                                        }
                                    } else {
                                        stepActor(actor, hitBox, spriteId, pose, points);
                                    }
                                } else {
                                    updateDestructible(actor, spriteId, pose);
                                }
                            } else {
                                tick(actor);
                            }
                        } else {
                            // projectile: flies until it leaves the world or hits a wall tile
                            // Leaving the world only clears the flags. The rest of this frame
                            // still moves and animates the projectile.
                            if (actor.getX() > worldWidth + collisionBoxes[spriteId][pose][2] / 2) {
                                actor.clearFlag(2);
                                actor.clearFlag(4);
                            } else if (actor.getX() < 0 - collisionBoxes[spriteId][pose][2] / 2) {
                                actor.clearFlag(2);
                                actor.clearFlag(4);
                            }
                            int nextX = actor.getX() + actor.getDx();
                            int nextY = actor.getY() + actor.getDy();
                            int col = nextX / 24;
                            int row = nextY / 24;
                            // Looks one step ahead in 24 px cells. Columns 0 and mapWidth - 1 and
                            // wallTile cells remove the projectile instead of moving it.
                            if (col > 0 && col < mapWidth - 1 && !hasTileAt(col, row, wallTile)) {
                                actor.setX((short) nextX);
                                actor.setY((short) nextY);
                            } else {
                                actor.clearFlag(2);
                                actor.clearFlag(4);
                            }
                            if (actor.getType() == 2) {
                                actor.setPose(6, true);
                            } else if (actor.getType() == 12) {
                                actor.setPose(7, false);
                            } else if (actor.getType() == 10) {
                                actor.setPose(7, true);
                            } else if (actor.getType() == 14) {
                                actor.setPose(7, true);
                            } else {
                                actor.setPose(0, true);
                            }
                        }
                    } else {
                        if (actor.hasFlag(8)) {
                            actor.setDy((short) (actor.getDy() + 2));
                            if (actor.getDy() > 10) {
                                actor.setDy((short) 10);
                            }
                            actor.setY((short) (actor.getY() + actor.getDy()));
                        }
                        actor.addFlag(8);
                        int blocked = 0;
                        // swing stays -1 unless a gate is under floor probe 6 (swing 0) or probe 7
                        // (swing 1). It decides below which way a blocked walker may turn.
                        actor.setSwing((byte) -1);
                        // Clamps to the world using box[0] + box[2] on both sides and counts as
                        // blocked.
                        if (actor.getX() > worldWidth - (hitBox[0] + hitBox[2])) {
                            actor.setX((short) (worldWidth - (hitBox[0] + hitBox[2])));
                            blocked = 1;
                        } else if (actor.getX() < 0 + (hitBox[0] + hitBox[2])) {
                            actor.setX((short) (0 + (hitBox[0] + hitBox[2])));
                            blocked = 1;
                        }
                        short shiftX = 0;
                        short shiftY = 0;
                        for (int i = 0; i < probeHits.length; i++) {
                            probeHits[i] = false;
                        }
                        for (int i = 0; i < points.length; i++) {
                            int tx = (actor.getX() + points[i][0]) / tileSize;
                            int ty = (actor.getY() + points[i][1]) / tileSize;
                            if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
                                // Taken unless a floor probe is over ground, ground here also
                                // including hazardCode. In that case the unit lands at the else
                                // below, and only if falling.
                                if (!hasTileAt(tx, ty, 0) && !hasTileAt(tx, ty, solidTile) && !hasTileAt(tx, ty, dashSpotTile)
                                        && !hasTileAt(tx, ty, ladderTile) && !hasTileAt(tx, ty, hazardCode) || i != 1 && i != 6 && i != 7) {
                                    if (!hasTileAt(tx, ty, wallTile) && !hasTileAt(tx, ty, doorTile) && !hasTileAt(tx, ty, itemCode)) {
                                        if (hasTileAt(tx, ty, emptyCode) && (i == 1 || i == 6 || i == 7)) {
                                            blocked = 1;
                                            if (i == 6) {
                                                actor.setSwing((byte) 0);
                                            } else if (i == 7) {
                                                actor.setSwing((byte) 1);
                                            }
                                        }
                                    } else {
                                        blocked = 1;
                                        probeHits[i] = true;
                                        if ((i == 0 || i == 4 || i == 5) && actor.getLastY() > actor.getY()) {
                                            // Pushes down so the ceiling probe sits at the bottom
                                            // edge of its tile, only when moving up.
                                            shiftY = (short) (tileSize * ty + tileSize - (actor.getY() + points[i][1]));
                                        }
                                        if (i == 3 || i == 5 || i == 7) {
                                            // Pushes to one pixel before the tile's left edge.
                                            // Example: tileSize 24, tx 5, probe x 123 gives 120 -
                                            // 123 - 1 = -4, so the probe ends at 119.
                                            shiftX = (short) (tileSize * tx - (actor.getX() + points[i][0]) - 1);
                                        }
                                        if (i == 2 || i == 4 || i == 6) {
                                            // Pushes to the tile's right edge. Example: probe x
                                            // 121 in column 5 gives 144 - 121 = 23.
                                            shiftX = (short) (tileSize * tx + tileSize - (actor.getX() + points[i][0]));
                                        }
                                    }
                                } else if (actor.hasFlag(8) && actor.getDy() >= 0) {
                                    actor.setDy((short) 0);
                                    actor.clearFlag(8);
                                    actor.setY((short) (tileSize * ty + tileSize / 2 - points[i][1]));
                                }
                            }
                        }
                        // A unit that landed this frame keeps its height even if a ceiling probe
                        // also hit.
                        if ((probeHits[0] || probeHits[4] || probeHits[5]) && shiftY != 0 && !actor.hasFlag(8)) {
                            shiftY = 0;
                        }
                        // Probes 0 and 1, 4 and 6, or 5 and 7 both hitting mean a wall down one
                        // side, so no vertical push.
                        if (probeHits[0] && probeHits[1] || probeHits[4] && probeHits[6] || probeHits[5] && probeHits[7]) {
                            shiftY = 0;
                        }
                        // Probes 2 and 3, 4 and 5, or 6 and 7 both hitting mean a ceiling or floor
                        // across, so no horizontal push.
                        if (probeHits[2] && probeHits[3] || probeHits[4] && probeHits[5] || probeHits[6] && probeHits[7]) {
                            shiftX = 0;
                        }
                        // Upward speed is dropped only on a ceiling hit with no wall pair present.
                        if ((probeHits[0] || probeHits[4] || probeHits[5]) && (!probeHits[4] || !probeHits[2])
                                && (!probeHits[5] || !probeHits[3]) && (!probeHits[2] || !probeHits[6])
                                && (!probeHits[3] || !probeHits[7]) && (!probeHits[4] || !probeHits[6])
                                && (!probeHits[5] || !probeHits[7]) && actor.getDy() < 0) {
                            actor.setDy((short) 0);
                        }
                        actor.setX((short) (actor.getX() + shiftX));
                        actor.setY((short) (actor.getY() + shiftY));
                        actor.setLastY(actor.getY());
                        // After the game ends, physics still runs but all walker AI stops.
                        if (!ended) {
                            if (actor.getType() == 28 && actor.hasFlag(4096)) {
                                if (actor.getSightY() <= 0) {
                                    // The decrement below still runs in the clearing frame, so
                                    // sightY ends at -1.
                                    actor.clearFlag(4096);
                                }
                                actor.setSightY((short) (actor.getSightY() - 1));
                                actor.setPose(2, false);
                            } else {
                                // Patrol runs only when grounded, active (flag 4) and not stunned
                                // (flag 512).
                                if (!actor.hasFlag(8) && actor.hasFlag(4) && !actor.hasFlag(512)) {
                                    if (actor.getMode() == 0) {
                                        if (blocked != 0) {
                                            int turned = 0;
                                            // swing 1 keeps a flag-16 unit from turning, and swing
                                            // 0 keeps an unflagged unit from turning. Types 9 and
                                            // 13 that do turn pause in mode 6 for 36 frames.
                                            if (actor.hasFlag(16) && actor.getSwing() != 1) {
                                                actor.clearFlag(16);
                                                turned = 1;
                                            } else if (!actor.hasFlag(16) && actor.getSwing() != 0) {
                                                actor.addFlag(16);
                                                turned = 1;
                                            }
                                            if (actor.getMode() != 6 && (actor.getType() == 9 || actor.getType() == 13) && turned != 0) {
                                                actor.setMode((byte) 6);
                                                actor.setTimer((short) 36);
                                            }
                                        }
                                        // Type 1 moves 4 px except in poses 10 and 12, and
                                        // refreshes its pose only on even updateTicks values.
                                        if (actor.getType() == 1) {
                                            if (actor.getPose() != 10 && actor.getPose() != 12) {
                                                actor.setX((short) (actor.getX() + (actor.hasFlag(16) ? -4 : 4)));
                                            }
                                            if (updateTicks % 2 == 0) {
                                                // keep the feet at the same height across the pose
                                                // change
                                                int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                pose = actor.setPose(0, true);
                                                actor.setProbes(collisionBoxes[spriteId]);
                                                int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                            }
                                        } else if (!actor.hasFlag(262144)) {
                                            actor.setX((short) (actor.getX() + (actor.hasFlag(16) ? -3 : 3)));
                                            int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                            pose = actor.setPose(0, true);
                                            actor.setProbes(collisionBoxes[spriteId]);
                                            int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                            actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                        } else {
                                            int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                            pose = actor.setPose(4, true);
                                            actor.setProbes(collisionBoxes[spriteId]);
                                            int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                            actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                        }
                                    } else if (actor.getTimer() > 0 && actor.getMode() == 6) {
                                        int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                        pose = actor.setPose(4, false);
                                        actor.setProbes(collisionBoxes[spriteId]);
                                        int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                        actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                    } else if (actor.getTimer() == 0 && actor.getMode() == 6) {
                                        actor.setMode((byte) 0);
                                        if (actor.getHealth() > 0) {
                                            actor.setTimer((short) 24);
                                        }
                                    }
                                }
                                // Flag 262144 is cleared only after the walk step has read it, and
                                // the ranged branch below may set it again. The value set late in
                                // one frame is what stops walking in the next.
                                actor.clearFlag(262144);
                                // Stun lasts while count is positive. The decrement after clearing
                                // leaves count at -1.
                                if (actor.hasFlag(512)) {
                                    if (actor.getStunTimer() <= 0) {
                                        actor.clearFlag(512);
                                    }
                                    actor.setStunTimer((byte) (actor.getStunTimer() - 1));
                                }
                                if (actor.hasFlag(1024)) {
                                    if (actor.getHitFlashTimer() == 0) {
                                        actor.clearFlag(1024);
                                        actor.setHitFlashTimer((byte) 6);
                                    }
                                    actor.setHitFlashTimer((byte) (actor.getHitFlashTimer() - 1));
                                    if (actor.getType() != 9 && actor.getType() != 13) {
                                        int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                        actor.setProbes(collisionBoxes[spriteId]);
                                        int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                        actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                    }
                                }
                                // Blinks by toggling facing, then restores facing to true when the
                                // flash timer reaches 0.
                                if (actor.hasFlag(524288)) {
                                    actor.setVisible(!actor.isVisible());
                                    if (actor.getBlinkTimer() == 0) {
                                        actor.clearFlag(524288);
                                        actor.setVisible(true);
                                    }
                                    actor.setBlinkTimer((byte) (actor.getBlinkTimer() - 1));
                                }
                                // Type 1 attacks only when the player is within 240 and its y lies
                                // inside this unit's box height.
                                if (actor.getType() == 1 && computeDistance(playerX[activeIndex], playerY[activeIndex], actor.getX(), actor.getY()) <= 240
                                        && playerY[activeIndex] > actor.getY() - collisionBoxes[spriteId][pose][3] / 2
                                        && playerY[activeIndex] < actor.getY() + collisionBoxes[spriteId][pose][3] / 2 && !actor.hasFlag(512)
                                        && actor.getHealth() > 0) {
                                    if (actor.getTimer() == 0 && blocked == 0) {
                                        if (playerX[activeIndex] + bounds[2] / 2 < actor.getX() && actor.hasFlag(16)
                                                || playerX[activeIndex] > actor.getX() && !actor.hasFlag(16)) {
                                            // attackReady is static, so every type 1 unit shares
                                            // it. Once one unit arms it, the next type 1 unit
                                            // checked proceeds even if the player is not in front
                                            // of it. Only a finished mode 1 or mode 2 attack
                                            // clears it.
                                            attackReady = true;
                                        }
                                        if (attackReady) {
                                            if (actor.getMode() == 0) {
                                                // Picks attack mode randomInt(2) + 1.
                                                actor.setMode((byte) (randomInt(2) + 1));
                                            } else if (actor.getMode() == 1) {
                                                int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setPose(3, false);
                                                actor.setProbes(collisionBoxes[spriteId]);
                                                int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                                if (actor.isDone()) {
                                                    attackReady = false;
                                                    playSound(23);
                                                    actor.setMode((byte) 0);
                                                    actor.setTimer((short) 24);
                                                    Actor shot;
                                                    // The shot starts 40 px ahead and 16 px below,
                                                    // moving 12 px per frame in the facing
                                                    // direction. It gets flag 16 only when moving
                                                    // toward negative x.
                                                    if ((shot = spawnActor((byte) 2, actor.getX() + (actor.hasFlag(16) ? -40 : 40),
                                                            actor.getY() + 16, actor.hasFlag(16) ? -12 : 12, 0)) != null
                                                            && actor.hasFlag(16)) {
                                                        shot.addFlag(16);
                                                    }
                                                }
                                            } else if (actor.getMode() == 2) {
                                                int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setPose(4, false);
                                                actor.setProbes(collisionBoxes[spriteId]);
                                                int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                                if (actor.isDone()) {
                                                    attackReady = false;
                                                    actor.setMode((byte) 0);
                                                    actor.setTimer((short) 24);
                                                }
                                            }
                                        }
                                    } else if (blocked != 0 && actor.getHealth() > 0) {
                                        actor.setTimer((short) 24);
                                    }
                                } else if (actor.getType() != 9 && actor.getType() != 13
                                        || computeDistance(playerX[activeIndex], playerY[activeIndex], actor.getX(), actor.getY()) > 240
                                        || playerY[activeIndex] + bounds[3] / 2 <= actor.getY() - collisionBoxes[spriteId][pose][3] / 2
                                        || playerY[activeIndex] - bounds[3] / 2 >= actor.getY() + collisionBoxes[spriteId][pose][3] / 2
                                        || actor.getHealth() <= 0) {
                                    if (actor.getType() == 28 && playerY[activeIndex] > actor.getY() - collisionBoxes[spriteId][pose][3] / 2
                                            && playerY[activeIndex] < actor.getY() + collisionBoxes[spriteId][pose][3] / 2 && actor.getHealth() > 0) {
                                        // Type 28 swings (mode 1) once the horizontal gap is no
                                        // more than the two half-widths and it is idle with no
                                        // cooldown.
                                        if (computeDistance(actor.getX(), actor.getY(), playerX[activeIndex], actor.getY())
                                                <= collisionBoxes[spriteId][pose][2] / 2 + bounds[2] / 2 && actor.getMode() == 0 && actor.getTimer() == 0) {
                                            actor.setMode((byte) 1);
                                        }
                                        if (actor.getMode() == 1) {
                                            int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                            actor.setPose(4, false);
                                            actor.setProbes(collisionBoxes[spriteId]);
                                            int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                            actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                            if (actor.isDone()) {
                                                actor.setMode((byte) 0);
                                                actor.setTimer((short) 12);
                                            }
                                        }
                                    } else if (actor.getTimer() == 0 && actor.getHealth() > 0 && actor.getMode() != 6) {
                                        actor.setMode((byte) 0);
                                        actor.setTimer((short) 24);
                                    }
                                } else {
                                    if (actor.getMode() == 6) {
                                        actor.setMode((byte) 0);
                                    }
                                    // For a flag-16 unit, the flag is set when the player's right
                                    // edge reaches x minus one full box width. For others, it is
                                    // set when the player's left edge is at or before x plus one
                                    // full box width.
                                    if (playerX[activeIndex] + bounds[2] / 2 >= actor.getX() - collisionBoxes[spriteId][pose][2] && actor.hasFlag(16)
                                            || playerX[activeIndex] - bounds[2] / 2 <= actor.getX() + collisionBoxes[spriteId][pose][2]
                                            && !actor.hasFlag(16)) {
                                        actor.addFlag(262144);
                                    } else {
                                        actor.clearFlag(262144);
                                    }
                                    if (actor.getTimer() == 0) {
                                        // The player must be fully past half the player's width on
                                        // the facing side, otherwise the unit turns (mode 1 branch
                                        // below).
                                        if (playerX[activeIndex] + bounds[2] / 2 < actor.getX() && actor.hasFlag(16)
                                                || playerX[activeIndex] - bounds[2] / 2 > actor.getX() && !actor.hasFlag(16)) {
                                            if (actor.getMode() == 0) {
                                                int roll;
                                                int nextMode;
                                                // Rolls below 5 pick mode 2, below 8 mode 3, and the
                                                // rest mode 1.
                                                if ((roll = randomInt(10)) < 5) {
                                                    nextMode = 2;
                                                } else if (roll < 8) {
                                                    nextMode = 3;
                                                } else {
                                                    nextMode = 1;
                                                }
                                                actor.setMode((byte) nextMode);
                                                if (actor.getMode() == 3
                                                        && randomInt(10) > ((playerFlags[activeIndex] & 0x100) != 0 ? 8 : 4)) {
                                                    actor.setMode((byte) 4);
                                                }
                                                if (actor.getMode() == 2 && actor.getType() == 13) {
                                                    // Type 13 gets a random count of extra repeats
                                                    // of mode 2.
                                                    actor.setAttacksLeft((byte) randomInt(3));
                                                }
                                            } else if (actor.getMode() == 1) {
                                                int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setPose(4, false);
                                                actor.setProbes(collisionBoxes[spriteId]);
                                                int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                                actor.setMode((byte) 5);
                                                actor.setTimer((short) 12);
                                            } else if (actor.getMode() == 2) {
                                                int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setPose(1, false);
                                                actor.setProbes(collisionBoxes[spriteId]);
                                                int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                                playSound(28);
                                                if (actor.isDone()) {
                                                    // Type 13 repeats mode 2 after 6 frames while
                                                    // repeats remain. Otherwise it waits 24 frames.
                                                    if (actor.getType() == 13 && actor.getAttacksLeft() > 0) {
                                                        actor.setAttacksLeft((byte) (actor.getAttacksLeft() - 1));
                                                        actor.setMode((byte) 2);
                                                        actor.setTimer((short) 6);
                                                    } else {
                                                        actor.setMode((byte) 0);
                                                        actor.setTimer((short) 24);
                                                    }
                                                } else if (actor.getPhase() == 1) {
                                                    // Type 9 fires type 10 and type 13 fires type 14,
                                                    // with offsets chosen per type. The 24-frame
                                                    // cooldown is set only if the spawn succeeded.
                                                    int offsetX = actor.getType() == 13 ? 25 : 44;
                                                    int offsetY = actor.getType() == 13 ? 22 : 20;
                                                    Actor shot;
                                                    if ((shot = spawnActor(actor.getType() == 9 ? (byte) 10 : (byte) 14,
                                                            actor.getX() + (actor.hasFlag(16) ? -offsetX : offsetX), actor.getY() - offsetY,
                                                            actor.hasFlag(16) ? -10 : 10, 0)) != null) {
                                                        if (actor.hasFlag(16)) {
                                                            shot.addFlag(16);
                                                        }
                                                        actor.setTimer((short) 24);
                                                    }
                                                }
                                            } else if (actor.getMode() == 3) {
                                                int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setPose(3, false);
                                                actor.setProbes(collisionBoxes[spriteId]);
                                                int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                                playSound(28);
                                                if (actor.isDone()) {
                                                    actor.setMode((byte) 5);
                                                    actor.setTimer((short) 6);
                                                } else if (actor.getPhase() == 2) {
                                                    int shotType = actor.getType() == 9 ? 10 : 14;
                                                    int offsetX = actor.getType() == 13 ? 20 : 35;
                                                    int offsetY = actor.getType() == 13 ? 6 : 3;
                                                    Actor shot;
                                                    if ((shot = spawnActor((byte) shotType, actor.getX() + (actor.hasFlag(16) ? -offsetX : offsetX),
                                                            actor.getY() - offsetY, actor.hasFlag(16) ? -12 : 12, 0)) != null) {
                                                        if (actor.hasFlag(16)) {
                                                            shot.addFlag(16);
                                                        }
                                                        actor.setTimer((short) 24);
                                                    }
                                                }
                                            } else if (actor.getMode() == 4) {
                                                int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setPose(2, false);
                                                actor.setProbes(collisionBoxes[spriteId]);
                                                int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                                actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                                actor.setMode((byte) 5);
                                                actor.setTimer((short) 12);
                                            } else if (actor.getMode() == 5 && actor.getTimer() == 0) {
                                                actor.setMode((byte) 0);
                                                actor.setTimer((short) 0);
                                            }
                                        } else {
                                            // Turns to face the player. The next frame's mode 1
                                            // turns the pose and holds for 12 frames.
                                            actor.setMode((byte) 1);
                                            if (actor.hasFlag(16)) {
                                                if (playerX[activeIndex] > actor.getX()) {
                                                    actor.clearFlag(16);
                                                }
                                            } else if (playerX[activeIndex] <= actor.getX()) {
                                                actor.addFlag(16);
                                            }
                                        }
                                        // sometimes duck under an incoming player shot
                                        // Rolls of 4 or more (not during a flash) check the first
                                        // 6 tracked shots. A live shot in front and within box
                                        // height makes the unit duck in mode 4.
                                        if ((randomInt(10) < 4 ? 0 : 1) != 0 && !actor.hasFlag(524288)) {
                                            for (int i = 0; i < 6; i++) {
                                                if ((shotFlags[i] & 2) != 0 && (shotX[i] < actor.getX() && actor.hasFlag(16)
                                                        || shotX[i] > actor.getX() && !actor.hasFlag(16))
                                                        && shotY[i] > actor.getY() - collisionBoxes[spriteId][actor.getPose()][3] / 2
                                                        && shotY[i] < actor.getY() + collisionBoxes[spriteId][actor.getPose()][3] / 2) {
                                                    actor.setMode((byte) 4);
                                                    actor.setTimer((short) 0);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Flag 4 is cleared as soon as death starts, so other actors stop
                                // hitting it while pose 5 plays.
                                if (actor.getHealth() <= 0) {
                                    actor.clearFlag(1024);
                                    int footBefore = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                    actor.setPose(5, false);
                                    actor.setProbes(collisionBoxes[spriteId]);
                                    int footAfter = actor.getY() + actor.getProbes()[1][1] - actor.getY();
                                    actor.setY((short) (actor.getY() - (footAfter - footBefore)));
                                    actor.clearFlag(4);
                                    if (actor.isDone()) {
                                        Actor drop;
                                        if ((drop = spawnActor((byte) 4, actor.getX() + hitBox[0] + hitBox[2] / 2, actor.getY(), 0, 0))
                                                != null) {
                                            drop.setTimer((short) 120);
                                            // Type 1 drops health 100 and the others drop 50, each
                                            // with a 120-frame timer.
                                            if (actor.getType() == 1) {
                                                drop.setHealth((short) 100);
                                            } else {
                                                drop.setHealth((short) 50);
                                            }
                                        }
                                        killCount++;
                                        actor.clearFlag(4);
                                        actor.clearFlag(2);
                                        if (actor.getType() == 28) {
                                            actor.release();
                                        }
                                        if ((messagesShown & 2) == 0) {
                                            messagesShown |= 2;
                                            endState = 1;
                                            message = getLabel(85);
                                            switchItemOff(indexOfSignByState(11, 104));
                                            scoreBlinking = true;
                                        }
                                    } else {
                                        // Holds facing true while dying so an earlier blink does
                                        // not freeze mid-toggle.
                                        actor.setVisible(true);
                                    }
                                }
                                // Any positive timer forces a living unit back to mode 0 unless it
                                // is in mode 5 or 6. Attack modes 1 to 4 therefore only last while
                                // the timer is 0, and setting the timer when a mode finishes
                                // starts a cooldown.
                                if (actor.getTimer() > 0) {
                                    actor.setTimer((short) (actor.getTimer() - 1));
                                    if (actor.getHealth() > 0 && actor.getMode() != 5 && actor.getMode() != 6) {
                                        actor.setMode((byte) 0);
                                    }
                                }
                            }
                        }
                    }
                }
                // Checked for every actor, updated or not. Alignment bit 0x80 makes label 127
                // appear only once: when a type 0 actor is first on screen, nothing is paused, and
                // the active player's playerFlags has none of bits 0xd2.
                if ((messagesShown & 0x80) == 0 && isOnScreen(actor) && actor.getType() == 0 && !cameraPanning && (playerFlags[activeIndex] & 0xd2) == 0) {
                    messagesShown |= 0x80;
                    endState = 1;
                    message = getLabel(127);
                }
            }
        }
    }


    /**
     * pose is overwritten by each changeState call, so later collisionBoxes lookups read the new
     * pose.
     */
    private void updateBoss(Actor creature, int[] frameBox, byte spriteId, byte pose, short[][] pointTable) {
        int[] hitBox = creature.getHitBox();
        // Gravity applies only while flag 8 is set and flag 256 is clear. Flag 256 freezes
        // vertical motion: velY is kept but posY does not change. velY grows by 4 per tick up to
        // 12, e.g. 0, 4, 8, 12, 12.
        if (creature.hasFlag(8)
                && !creature.hasFlag(256)) {
            creature.velY += 4;
            if (creature.velY > 12) {
                creature.velY = 12;
            }
            creature.y += creature.velY;
        }
        // Flag 8 is set every tick and cleared again only when a ground probe below finds footing,
        // so a creature with nothing underneath starts falling on the next tick.
        creature.addFlag(8);
        creature.swing = -1;
        if (creature.x > worldWidth - hitBox[2] - hitBox[0]) {
            creature.x = (short) (worldWidth - hitBox[2] - hitBox[0]);
        } else if (creature.x < 0 + (hitBox[0] + hitBox[2])) {
            creature.x = (short) (0 + (hitBox[0] + hitBox[2]));
        }
        for (int i = 0; i < probeHits.length; i++) {
            probeHits[i] = false;
        }
        creature.setProbes(collisionBoxes[spriteId]);
        // probe the tiles under each collision point
        for (int n = 0; n < pointTable.length; n++) {
            // Integer division truncates toward zero, so a point between -tileSize and 0 lands in
            // cell 0 and still passes the bounds check.
            int cellX = (creature.x + pointTable[n][0]) / tileSize;
            int cellY = (creature.y + pointTable[n][1]) / tileSize;

            if (cellX >= 0 && cellX < mapWidth
                    && cellY >= 0 && cellY < mapHeight) {

                // Only probe points 1, 6 and 7 give footing, on any of these five tile codes.
                if (((hasTileAt(cellX, cellY, 0)
                        || hasTileAt(cellX, cellY, solidTile)
                        || hasTileAt(cellX, cellY, blockerCode)
                        || hasTileAt(cellX, cellY, doorTileId))
                        || hasTileAt(cellX, cellY, coinTile))
                        && (n == 1 || n == 6 || n == 7)) {

                    if (creature.hasFlag(8)) {
                        // Landing happens only while falling or still; a rising creature passes up
                        // through these tiles.
                        if (creature.velY >= 0) {

                            creature.velY = 0;
                            creature.clearFlag(8);
                            // Snaps posY + hitBox[1] + hitBox[3] to the middle of the tile row.
                            // For example, tileSize 16, cellY 10 and hitBox[1] + hitBox[3] = 30
                            // give posY 160 + 8 - 30 = 138.
                            creature.y = (short) (cellY * tileSize + tileSize / 2 - hitBox[1] - hitBox[3]);

                            // targetIndex becomes the first gate whose row (its Y divided by
                            // tileSize) is this row and whose column list holds cellX. It is -1
                            // when no gate matches.
                            byte targetIndex = -1;
                            iter:
                            for (int k = 0; k < gateData.length; k++) {
                                if (cellY == gateData[k][1][1] / tileSize) {
                                    for (int j = 0; j < gateData[k][0].length; j++) {
                                        if (cellX == gateData[k][0][j]) {
                                            targetIndex = (byte) k;
                                            break iter;
                                        }
                                    }
                                }
                            }
                            creature.currentGate = targetIndex;


                        }
                    }
                } else if (hasTileAt(cellX, cellY, emptyCode)
                        && (n == 1 || n == 6 || n == 7)) {
                    // A gate tile under point 6 or 7 sets swing to 0 or 1. Under point 1 it
                    // leaves swing at -1.
                    if (n == 6) {
                        creature.swing = 0;
                    } else if (n == 7) {
                        creature.swing = 1;
                    }
                }
            }

        }


        // toggle flips on even updateTicks ticks. When blinkTimer reaches 0 the flag is dropped
        // with toggle true, and the decrement still runs, leaving blinkTimer at -1.
        if (creature.hasFlag(524288)) {
            if (updateTicks % 2 == 0) {
                creature.visible = !creature.visible;
            }
            if (creature.blinkTimer == 0) {
                creature.clearFlag(524288);
                creature.visible = true;
            }
            creature.blinkTimer--;
        }
        // Flag 16 mirrors spawn offsets and speeds to the left. It is not changed while flag 128
        // or 256 is set, when dead, or during an attack.
        if (creature.x < playerX[activeIndex]
                && !creature.hasFlag(128)
                && !creature.hasFlag(256) && creature.health > 0 && creature.state == 0) {
            creature.clearFlag(16);
        } else if (!creature.hasFlag(128) && !creature.hasFlag(256)
                && creature.health > 0 && creature.state == 0) {
            creature.addFlag(16);
        }
        // Both points share creature.posY, so this is horizontal distance only. With hitBox[2] =
        // 30 the threshold is 180 px.
        if ((computeDistance(creature.x, creature.y, playerX[activeIndex], creature.y) > 240 - 2 * hitBox[2])
                && creature.state == 0 && creature.health > 0) {
            if (!creature.hasFlag(8) && !creature.hasFlag(128) && !creature.hasFlag(256)) {
                if (creature.x > playerX[activeIndex]) {
                    creature.x -= 4;
                } else {
                    creature.x += 4;
                }
                // keep the box bottom in place across the animation change
                int footBefore = creature.probes[1][1] + creature.y - creature.y;
                pose = creature.setPose(0, true);
                creature.setProbes(collisionBoxes[spriteId]);
                int footAfter = creature.probes[1][1] + creature.y - creature.y;
                creature.y = (short) (creature.y - (footAfter - footBefore));
            }
            // Fires only when the hero's Y is strictly inside the creature's vertical span, the
            // hero is more than 120 px away, and updateTicks is a multiple of 20.
            if (playerY[activeIndex] < (creature.y + hitBox[1] + hitBox[3])
                    && playerY[activeIndex] > (creature.y + hitBox[1])
                    && computeDistance(creature.x, creature.y,
                            playerX[activeIndex], creature.y) > 120
                    && updateTicks % 20 == 0) {
                boolean flip = creature.hasFlag(16);
                Actor bomb = spawnActor((byte) 12, creature.x + (flip ? -55 : 55),
                        creature.y - 40, flip ? -11 : 11, 0);
                // spawnActor may return null, so the facing flag is copied only to a spawned
                // actor.
                if (flip && bomb != null) {
                    bomb.addFlag(16);
                }
                playSound(28);
            }
        } else if (creature.health > 0) {
            // Flag 128 starts a seek toward a gate from nearestGateIndex, falling back to
            // gateBesideIndex. A -1 from both cancels it. This is skipped while bit 2 of the
            // hero's playerFlags is set.
            if ((playerY[activeIndex] + bounds[3] / 2 < creature.y + frameBox[1] + frameBox[3] - tileSize)
                    && creature.state == 0
                    && (playerFlags[activeIndex] & 2) == 0) {
                if (!creature.hasFlag(128) && !creature.hasFlag(8)) {
                    creature.addFlag(128);
                    byte index = nearestGateIndex(creature.x, creature.y,
                            creature.currentGate);
                    if (index == -1) {
                        index = gateBesideIndex(creature.currentGate);
                    }
                    if (index == -1) {
                        creature.clearFlag(128);
                    } else {
                        creature.goalGate = index;
                    }
                }
            } else if ((playerY[activeIndex] + bounds[3] / 2 > creature.y + frameBox[1] + frameBox[3] + tileSize)
                    && creature.state == 0
                    && (playerFlags[activeIndex] & 2) == 0) {
                if (!creature.hasFlag(128) && !creature.hasFlag(8)) {
                    creature.addFlag(128);
                    byte index = nearestGateIndex(creature.x, creature.y,
                            creature.currentGate);
                    if (index == -1) {
                        index = gateBesideIndex(creature.currentGate);
                    }
                    if (index == -1) {
                        creature.clearFlag(128);
                    } else {
                        creature.goalGate = index;
                    }
                }
            } else if (!creature.hasFlag(8)) {
                if (creature.cooldown == 0) {
                    if (creature.state == 0) {
                        // range is 3 by default, 2 when currentLevel is 10, and 1 when currentLevel
                        // is 8 or wheelCounter is past 2000.
                        int range = 3;
                        if (currentLevel == 8) {
                            range = 1;
                        } else if (currentLevel == 10) {
                            range = 2;
                        }

                        if (wheelCounter > 2000) {
                            range = 1;
                        }

                        byte action = (byte) (randomInt(range) + 1);
                        // Phase 2 is kept only when the second roll is 75 or more; otherwise it
                        // becomes phase 1.
                        if (action == 2 && randomInt(100) < 75) {
                            action = 1;
                        }

                        creature.state = action;
                        // Flag 4096 is a one-shot latch: each spawn block below clears it after
                        // firing, so those projectiles appear once per attack.
                        creature.addFlag(2048);
                        creature.addFlag(4096);

                    } else if (creature.state == 1) {
                        // wheelCounter grows by frameDeltaMs every tick spent in phase 1. Past 2000
                        // it forces phase 1 with cooldown 1, until it passes 3000 and resets to 0.
                        wheelCounter += frameDeltaMs;
                        int footBefore = creature.probes[1][1] + creature.y - creature.y;
                        pose = creature.setPose(1, false);
                        creature.setProbes(collisionBoxes[spriteId]);
                        int footAfter = creature.probes[1][1] + creature.y - creature.y;
                        creature.y = (short) (creature.y - (footAfter - footBefore));

                        // The shot fires and the phase ends only once creature.hero.isReady() is
                        // true; until then state 1 is reapplied each tick.
                        if (creature.sprite.isAnimationDone()) {
                            boolean flip = creature.hasFlag(16);
                            Actor arrow = spawnActor((byte) 12, creature.x + (flip ? -35 : 35),
                                    creature.y - 58, flip ? -11 : 11, 0);
                            if (flip && arrow != null) {
                                arrow.addFlag(16);
                            }

                            creature.state = 0;
                            if (wheelCounter > 2000) {
                                creature.cooldown = 1;
                                if (wheelCounter > 3000) {
                                    wheelCounter = 0;
                                }
                            } else {
                                creature.cooldown = 20;
                            }
                            playSound(28);
                        }
                    } else if (creature.state == 2) {
                        // While flag 2048 holds, state 6 is set and one type-20 actor spawns.
                        // After flag 2048 is cleared, a type-30 shot fires and the attack ends
                        // with cooldown 20.
                        if (creature.hasFlag(2048)) {
                            int footBefore = creature.probes[1][1] + creature.y - creature.y;
                            pose = creature.setPose(6, true);
                            creature.setProbes(collisionBoxes[spriteId]);
                            int footAfter = creature.probes[1][1] + creature.y - creature.y;
                            creature.y = (short) (creature.y - (footAfter - footBefore));

                            if (creature.hasFlag(4096)) {
                                boolean flip = creature.hasFlag(16);
                                spawnActor((byte) 20, creature.x + (flip ? -35 : 35),
                                        creature.y - 58, 0, 0);
                                creature.clearFlag(4096);
                            }
                        } else {
                            boolean flip = creature.hasFlag(16);
                            Actor shot = spawnActor((byte) 30, creature.x + (flip ? -35 : 35),
                                    creature.y - 58, flip ? -11 : 11, 0);
                            if (flip && shot != null) {
                                shot.addFlag(16);
                            }

                            creature.state = 0;
                            creature.cooldown = 20;
                            playSound(23);
                        }
                    } else if (creature.state == 3) {
                        if (creature.hasFlag(2048)) {
                            int footBefore = creature.probes[1][1] + creature.y - creature.y;
                            pose = creature.setPose(6, true);
                            creature.setProbes(collisionBoxes[spriteId]);
                            int footAfter = creature.probes[1][1] + creature.y - creature.y;
                            creature.y = (short) (creature.y - (footAfter - footBefore));
                            if (creature.hasFlag(4096)) {
                                boolean flip = creature.hasFlag(16);
                                // Only the X offsets follow flag 16; the speeds (-5,-5), (5,-5)
                                // and (0,5) stay the same either way.
                                spawnActor((byte) 20, creature.x + (flip ? -30 : 30), creature.y - 63, -5, -5);
                                spawnActor((byte) 20, creature.x + (flip ? -40 : 40), creature.y - 63, 5, -5);
                                spawnActor((byte) 20, creature.x + (flip ? -35 : 35), creature.y - 53, 0, 5);
                                creature.clearFlag(4096);
                            }

                        } else if (creature.hasFlag(8192)) {
                            int footBefore = creature.probes[1][1] + creature.y - creature.y;
                            pose = creature.setPose(6, true);
                            creature.setProbes(collisionBoxes[spriteId]);
                            int footAfter = creature.probes[1][1] + creature.y - creature.y;
                            creature.y = (short) (creature.y - (footAfter - footBefore));

                            if (creature.hasFlag(4096)) {
                                boolean flip = creature.hasFlag(16);
                                Actor shot = spawnActor((byte) 21, creature.x + (flip ? -35 : 35),
                                        creature.y - 58, flip ? -11 : 11, 0);
                                if (flip && shot != null) {
                                    shot.addFlag(16);
                                }
                                if (shot != null) {
                                    shot.cooldown = 60;
                                }

                                creature.clearFlag(4096);
                                playSound(23);
                            }
                        } else {
                            creature.state = 0;
                            // Phase 3 ends with cooldown 24.
                            creature.cooldown = 120 / 5;
                        }
                    }
                } else {
                    creature.setPose(4, true);
                }
            }
        }

        if (creature.hasFlag(128) && creature.state == 0
                && creature.health > 0) {
            // The gate span is the gate's centre X plus or minus half of tileSize times its column
            // count. For example, centre 200 with 4 columns at tileSize 16 spans 168..232.
            int spanLeft = gateData[creature.goalGate][1][0]
                    - tileSize * (gateData[creature.goalGate][0].length) / 2;
            int spanRight = gateData[creature.goalGate][1][0]
                    + tileSize * (gateData[creature.goalGate][0].length) / 2;
            // pose holds the value returned by the latest changeState, so the width lookups use
            // the current pose.
            if (creature.x - collisionBoxes[spriteId][pose][2] / 2 < spanLeft) {

                if (!creature.hasFlag(8)) {
                    int footBefore = creature.probes[1][1] + creature.y - creature.y;
                    pose = creature.setPose(0, true);
                    creature.setProbes(collisionBoxes[spriteId]);
                    int footAfter = creature.probes[1][1] + creature.y - creature.y;
                    creature.y = (short) (creature.y - (footAfter - footBefore));
                } else {
                    int footBefore = creature.probes[1][1] + creature.y - creature.y;
                    pose = creature.setPose(3, true);
                    creature.setProbes(collisionBoxes[spriteId]);
                    int footAfter = creature.probes[1][1] + creature.y - creature.y;
                    creature.y = (short) (creature.y - (footAfter - footBefore));
                }
                // Outside the span the creature turns toward it and steps 4 px, with state 0 on
                // the ground and state 3 in the air.
                creature.clearFlag(16);
                creature.x += 4;
            } else if (creature.x + collisionBoxes[spriteId][pose][2] / 2 > spanRight) {
                if (!creature.hasFlag(8)) {
                    int footBefore = creature.probes[1][1] + creature.y - creature.y;
                    pose = creature.setPose(0, true);
                    creature.setProbes(collisionBoxes[spriteId]);
                    int footAfter = creature.probes[1][1] + creature.y - creature.y;
                    creature.y = (short) (creature.y - (footAfter - footBefore));
                } else {
                    int footBefore = creature.probes[1][1] + creature.y - creature.y;
                    pose = creature.setPose(3, true);
                    creature.setProbes(collisionBoxes[spriteId]);
                    int footAfter = creature.probes[1][1] + creature.y - creature.y;
                    creature.y = (short) (creature.y - (footAfter - footBefore));
                }
                creature.addFlag(16);
                creature.x -= 4;
            }
            // Once falling in the air, flag 256 stops gravity so the creature hangs. When its box
            // is horizontally inside the span, state 2 is set and the flag is cleared.
            if (creature.hasFlag(8)) {
                if (creature.velY >= 0
                        && !creature.hasFlag(256)) {
                    creature.addFlag(256);
                }

                if (creature.x - collisionBoxes[spriteId][pose][2] / 2 >= spanLeft
                        && creature.x + collisionBoxes[spriteId][pose][2] / 2 <= spanRight) {
                    int footBefore = creature.probes[1][1] + creature.y - creature.y;
                    pose = creature.setPose(2, true);
                    creature.setProbes(collisionBoxes[spriteId]);
                    int footAfter = creature.probes[1][1] + creature.y - creature.y;
                    creature.y = (short) (creature.y - (footAfter - footBefore));

                    creature.clearFlag(256);
                }
            }
            if (creature.x - collisionBoxes[spriteId][pose][2] / 2 >= spanLeft
                    && creature.x + collisionBoxes[spriteId][pose][2] / 2 <= spanRight) {
                // Below the gate's Y, the first pass sets seekTried, records currentGate and
                // jumps with velY -32. If a later pass finds seekTried still set and currentGate
                // unchanged, the seek is dropped.
                if (creature.y > gateData[creature.goalGate][1][1]) {
                    if (creature.seekTried
                            && creature.currentGate == creature.lastSeekGate) {
                        creature.seekTried = false;
                        creature.clearFlag(128);
                    } else {
                        creature.seekTried = true;
                        creature.lastSeekGate = creature.currentGate;
                        if (!creature.hasFlag(8)
                                && creature.currentGate != creature.goalGate) {
                            creature.velY = -32;
                        }
                    }
                } else if (!creature.hasFlag(8)
                        && creature.currentGate != creature.goalGate) {
                    // Above the gate and standing, the creature moves half a tile down on each
                    // such tick.
                    creature.y += tileSize / 2;
                }
            }
            if (creature.currentGate == creature.goalGate) {
                creature.clearFlag(128);
                creature.clearFlag(256);
            }
        }
        // Once dead, seeking stops. On the ground, state 5 is set and swing becomes -2.
        if (creature.health <= 0) {
            creature.clearFlag(256);
            creature.clearFlag(128);
            if (!creature.hasFlag(8) || creature.swing == -2) {
                int footBefore = creature.probes[1][1] + creature.y - creature.y;
                creature.setPose(5, false);
                creature.setProbes(collisionBoxes[spriteId]);
                int footAfter = creature.probes[1][1] + creature.y - creature.y;
                creature.y = (short) (creature.y - (footAfter - footBefore));
                creature.swing = -2;
            }
            if (creature.sprite.isAnimationDone()) {
                // attackPhase -1 marks that the death countdown has begun, so the 60-tick cooldown
                // is set only once.
                if (creature.state != -1) {
                    creature.cooldown = 60;
                    creature.state = -1;
                }
                // On even updateTicks ticks of the countdown, a type-8 actor spawns at a random
                // offset of up to half the box width and height, in either direction.
                if (creature.cooldown > 0 && updateTicks % 2 == 0) {
                    int dx = randomInt(collisionBoxes[spriteId][creature.frame][2] / 2) * (randomInt(2) == 0 ? 1 : -1);
                    int dy = randomInt(collisionBoxes[spriteId][creature.frame][3] / 2) * (randomInt(2) == 0 ? 1 : -1);
                    Actor blast = spawnActor((byte) 8, creature.x + dx, creature.y + dy, 0, 0);
                    blast.setPose(0, false);
                    playSound(17);
                }
                if (creature.cooldown == 0) {
                    creature.clearFlag(4);
                    creature.clearFlag(2);
                }
            }
        }
        // cooldown drops by one per call and stops at 0.
        if (creature.cooldown > 0) {
            creature.cooldown--;
        }
    }


    // counts the timer down; once it runs out the actor is cleared and, in mode 12, the camera pans
    // back to the active unit
    private void tick(Actor actor) {
        if (actor.hasFlag(1024))
            actor.setPose(1, true);
        else
            actor.setPose(0, false);
        if (actor.state != 1 || !actor.hasFlag(1024))
            return;
        // While cameraPanning is set the timer holds and the actor is never cleared, though its
        // mode is still refreshed above.
        if (actor.hitFlashTimer > 0 && !cameraPanning) {
            actor.hitFlashTimer--;
            return;
        }
        if (!cameraPanning) {
            actor.clearFlag(1024);
            actor.clearFlag(4);
            actor.clearFlag(2);
            if (currentLevel == 12) {
                cameraHeld = false;
                // The pan target sits 48 units to one side of the active unit: -48 when playerFlags
                // bit 4 is set, +48 otherwise.
                startCameraPan(actor.x, actor.y, playerX[activeIndex] + ((playerFlags[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex]);
            }
        }
    }


    // swaps in the collision box while keeping the bottom edge in place, and runs the one-time trigger for modes 4 and 12
    private void updateDestructible(Actor actor, byte boxIndex, byte pose) {
        if (actor.health > 0)
            actor.setPose(1, true);
        // Mode 11 never swaps the box or counts down the cooldown.
        if (actor.health <= 0 && !cameraPanning && currentLevel != 11) {
            actor.clearFlag(1024);
            actor.clearFlag(524288);
            actor.visible = true;
            int bottomBefore = actor.y + actor.probes[1][1] - actor.y;
            actor.setPose(0, false);
            actor.setProbes(collisionBoxes[boxIndex]);
            int bottomAfter = actor.y + actor.probes[1][1] - actor.y;
            // The y terms cancel, so bottomBefore and bottomAfter are the bottom offset before and
            // after the box swap; an offset going from 20 to 32 moves y up by 12.
            actor.y -= bottomAfter - bottomBefore;
            // Bit 64 marks the trigger as done, so each branch below runs at most once per actor.
            if (actor.sprite.isAnimationDone() && !actor.hasFlag(64)) {
                if (currentLevel == 4) {
                    endState = 1;
                    message = getLabel(113);
                    setSoftKeys((byte) 1, (byte) 3);
                    actor.addFlag(64);
                    spawnActorWithFlag((byte) 16, cellX * tileSize + (tileSize / 2), cellY * tileSize + (tileSize / 2), 0, 0, 0);
                    startCameraPan(cameraX, cameraY, cellX * tileSize + (tileSize / 2), cellY * tileSize + (tileSize / 2));
                    switchHero();
                    switchItemOff(indexOfSignByState(8, 104));
                    playerSprites[0].setAnimation(12, 1);
                    // Gate cells are written before door cells, so a cell listed in both ends up
                    // as solidTile.
                    for (int i = 0; i < itemPoints.length; i++)
                        grid[itemPoints[i][0]][itemPoints[i][1]] = (byte) emptyCode;
                    for (int j = 0; j < doorPoints.length; j++)
                        grid[doorPoints[j][0]][doorPoints[j][1]] = (byte) solidTile;
                    snapshotState();
                } else if (currentLevel == 12 && actor.cooldown <= 0) {
                    actor.addFlag(64);
                    startCameraPan(goalX, goalY, playerX[activeIndex] + ((playerFlags[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex]);
                    for (int j = 0; j < itemPoints.length; j++)
                        grid[itemPoints[j][0]][itemPoints[j][1]] = (byte) emptyCode;
                    for (int k = 0; k < doorPoints.length; k++)
                        grid[doorPoints[k][0]][doorPoints[k][1]] = (byte) solidTile;
                    cameraHeld = false;
                }
            }
            if (actor.cooldown > 0)
                actor.cooldown--;
        }
        // Flagged flips every frame while bit 1024 is set; the frame that clears the bit leaves it
        // true.
        if (actor.hasFlag(1024) && currentLevel == 4) {
            actor.visible = !actor.visible;
            if (actor.hitFlashTimer <= 0) {
                actor.clearFlag(1024);
                actor.clearFlag(524288);
                actor.visible = true;
            }
            // This still runs on the clearing frame, so timer can go below zero.
            actor.hitFlashTimer--;
        }
    }


    // keeps the actor placed beside the player; it is removed once the player leaves states 2 and 3
    private void keepBesideBoss(Actor actor) {
        actor.setPose(1, false);
        if (actor.sprite.isAnimationDone()) {
            actor.clearFlag(4);
            actor.clearFlag(2);
            if (bossActor != null) {
                bossActor.clearFlag(2048);
                bossActor.addFlag(4096);
                bossActor.addFlag(8192);
            }
        }
        if (bossActor != null) {
            // The 55 + dx horizontal offset is mirrored when the player has bit 16.
            actor.x = (short) (bossActor.x + (bossActor.hasFlag(16) ? -(55 + actor.velX) : 55 + actor.velX));
            actor.y = (short) (bossActor.y - 58 + actor.velY);
            if (bossActor.state != 2 && bossActor.state != 3) {
                actor.clearFlag(4);
                actor.clearFlag(2);
            }
        }
    }


    // moves by dx/dy until the cooldown runs out, then removes the actor
    private void updateBossBeam(Actor actor) {
        actor.setPose(0, true);
        actor.x += actor.velX;
        actor.y += actor.velY;
        if (actor.cooldown > 0) {
            if (bossActor.health <= 0) {
                actor.clearFlag(4);
                actor.clearFlag(2);
            }
            actor.cooldown--;
            return;
        }
        if (bossActor != null)
            bossActor.clearFlag(8192);
        actor.clearFlag(4);
        actor.clearFlag(2);
    }




	private void stepActor(Actor actor, int[] hitBox, byte spriteId,
			byte pose, short[][] probes) {
		if (actor.health <= 0) {
			if (actor.type != 23
					&& !(actor.type == 24 && actor.hasFlag(0x80))) {
				if (actor.type == 24 && actor.visible) {
					actor.visible = false;
					actor.addFlag(0x100000);
					actor.health = 300;

					// The split-off child carries 0x80, so it takes the falling path below instead
					// of splitting again, and it keeps the parent's facing flag 16. With every slot
					// taken, no child is split off.
					Actor child = spawnActor((byte) 24, actor.x,
							actor.y, 0, 0);
					if (child == null) {
						return;
					}
					child.health = 0;
					child.addFlag(0x80);
					child.addFlag(0x1000);

					if (actor.hasFlag(16)) {
						child.addFlag(16);
					}
				}
				return;
			}

			// Facing flips on every even updateTicks tick while dying.
			if (updateTicks % 2 == 0) {
				actor.visible = !actor.visible;
			}

			actor.setPose(3, false);

			// falling: gravity with the speed capped at 15
			if (actor.hasFlag(8)) {
				actor.velY += 4;
				if (actor.velY > 15) {
					actor.velY = 15;
				}
				actor.y = (short) (actor.y + actor.velY);
			}

			// Assumed airborne again each tick until a probe finds floor, so an actor that walks
			// off a ledge starts falling.
			actor.addFlag(8);

			int i;
			for (i = 0; i < probeHits.length; i++)
				probeHits[i] = false;

			for (i = 0; i < probes.length; i++) {
				int tileX = (actor.x + probes[i][0]) / tileSize;
				int tileY = (actor.y + probes[i][1]) / tileSize;

				boolean contact = tileX >= 0 && tileX < mapWidth
						&& tileY >= 0 && tileY < mapHeight
						&& (hasTileAt(tileX, tileY, 0)
								|| hasTileAt(tileX, tileY, solidTile)
								|| hasTileAt(tileX, tileY, dashSpotTile) || hasTileAt(
									tileX, tileY, ladderTile))
						&& (i == 1 || i == 6 || i == 7);

				if (!contact || !actor.hasFlag(8)) {
					continue;
				}

				// Floor contact is ignored while the actor's bottom edge (y plus half its box
				// height) is at or above bossRestY minus one tile.
				if (actor.y + collisionBoxes[spriteId][pose][3] / 2 <= bossRestY
						- tileSize) {
					continue;
				}

				if (actor.velY >= 0) {
					actor.velY = 0;
					actor.clearFlag(8);

					// Snaps the bottom edge onto the tile's vertical centre: with tileSize 24,
					// tileY 5 and box height 20, y = 120 + 12 - 10 = 122.
					actor.y = (short) (tileY * tileSize
							+ tileSize / 2 - collisionBoxes[spriteId][pose][3]
							/ 2);
					// A spawned child arrives with 0x1000, so its first landing gives it a 36-tick
					// cooldown before the vanish check can remove it.
					if (actor.hasFlag(0x1000)) {
						actor.cooldown = 36;
						actor.clearFlag(0x1000);
					}

				}
			}

			// vanish once landed with no cooldown left, or after dropping below the world
			if ((!actor.hasFlag(8) && actor.cooldown == 0)
					|| actor.y - collisionBoxes[spriteId][pose][3] / 2 > worldHeight) {

				Actor drop = null;
				if ((drop = spawnActor((byte) 4, actor.x
						+ hitBox[0] + hitBox[2] / 2, actor.y, 0, 0)) != null) {
					drop.cooldown = 120;
					drop.health = 150;
				}
				killCount++;
				actor.clearFlag(4);
				actor.clearFlag(2);
				actor.release();
			}

			if (actor.cooldown > 0) {
				actor.cooldown = (short) (actor.cooldown - 1);
			}

			actor.clearFlag(1024);
			return;
		}

		// Hit reaction started in updateShots: hitFlashTimer ticks down with one state per tick,
		// then 1024 and the hit-immunity flag 524288 are cleared together.
		if (actor.hasFlag(1024)) {
			if (actor.hitFlashTimer > 0) {
				actor.hitFlashTimer = (byte) (actor.hitFlashTimer - 1);
				if (actor.swing == 0) {
					actor.setPose(1, true);
				} else {
					actor.setPose(2, true);
				}
			} else {
				actor.clearFlag(1024);
				actor.clearFlag(524288);
				if (actor.swing == 0) {
					actor.setPose(3, true);
				} else {
					actor.setPose(5, true);
				}
			}
		}
	}


	private void updateBossWeakPoint(Actor actor) {
		if (bossClaws[0].hasFlag(4) || bossClaws[1].hasFlag(4)) {
			if (!actor.hasFlag(1024)) {
				return;
			}
			if (actor.hitFlashTimer > 0) {
				actor.hitFlashTimer = (byte) (actor.hitFlashTimer - 1);
				actor.setPose(2, true);
				return;
			}
			actor.clearFlag(1024);
			actor.clearFlag(524288);
			actor.setPose(4, false);
			return;
		}

		if (!bossActor.hasFlag(0x10000)) {
			actor.setPose(4, false);
			return;
		}

		actor.setPose(3, false);
		if (!actor.hasFlag(1024)) {
			return;
		}

		if (actor.hitFlashTimer > 0) {
			actor.hitFlashTimer = (byte) (actor.hitFlashTimer - 1);
			actor.setPose(2, true);
		} else {
			actor.clearFlag(1024);
			actor.clearFlag(524288);
			actor.setPose(3, false);
		}
	}


	private void updateTarget(Actor actor, int[] hitBox, byte spriteId,
			byte pose, int actorIndex) {
		if (actor.health > 0) {
			if (actor.hasFlag(1024)) {
				if (actor.hitFlashTimer > 0) {
					actor.hitFlashTimer = (byte) (actor.hitFlashTimer - 1);
					actor.setPose(7, true);
				} else {
					actor.clearFlag(1024);
					actor.clearFlag(524288);
					actor.setPose(6, true);
				}
			} else {
				actor.setPose(6, true);
			}

			// uses the first free slot: spawns only while on screen, then waits again
			if (actor.cooldown == 0) {
				for (int j = 0; j < 5; j++) {
					// A slot is reused only once its previous door actor no longer has flag 2.
					if (doorActors[actor.spawnGroup][j] != null
							&& doorActors[actor.spawnGroup][j].hasFlag(2)) {
						continue;
					}
					// The visible window is 120 pixels either side of cameraX and 160 above and
					// below cameraY.
					if (actor.x + collisionBoxes[spriteId][pose][2] / 2 > cameraX - 120
							&& actor.x - collisionBoxes[spriteId][pose][2] / 2 < cameraX
									+ 120
							&& actor.y + collisionBoxes[spriteId][pose][3] / 2 > cameraY - 160
							&& actor.y - collisionBoxes[spriteId][pose][3] / 2 < cameraY
									+ 160) {
						Actor doorActor;
						if ((doorActor = spawnActorFromIndex(actorIndex, (byte) 28,
								actor.x, actor.y, 0, 0)) != null) {
							if (playerX[activeIndex] < actor.x) {
								doorActor.addFlag(16);
							}
							doorActor.setPose(2, false);
							doorActors[actor.spawnGroup][j] = doorActor;
							doorActor.addFlag(0x1000);
							doorActor.sightY = 2;
							System.gc();
						}
					}

					// The cooldown is reset even when nothing was spawned, so only one slot is
					// tried per cooldown; randomInt(4) returning 2 gives 84 ticks.
					actor.cooldown = (short) (12 * (5 + randomInt(4)));
					break;
				}
			}

			if (actor.cooldown > 0) {
				actor.cooldown = (short) (actor.cooldown - 1);
			}
		} else if (!actor.hasFlag(64)) {
			// The first tick at zero timer only marks the walker dying; with cooldown 0 it is
			// removed on the next tick.
			actor.addFlag(64);
			actor.cooldown = 0;
			return;
		} else if (actor.cooldown > 0) {
			actor.visible = !actor.visible;
			actor.cooldown = (short) (actor.cooldown - 1);
			return;
		} else {
			killCount++;
			actor.clearFlag(4);
			actor.clearFlag(2);
			Actor drop;
			if ((drop = spawnActor((byte) 4, actor.x
					+ hitBox[0] + hitBox[2] / 2, actor.y, 0, 0)) != null) {
				drop.cooldown = 120;
				drop.health = 100;
			}
			// At currentLevel 5, any type 27 actor still alive ends the game with endState 1 and a
			// count message.
			if (currentLevel == 5) {
				int rabbits = 0;
				for (int j = 0; j < actors.length; j++)
					if (actors[j].hasFlag(4) && actors[j].hasFlag(2)
							&& (actors[j]).type == 27)
						rabbits++;

				if (rabbits > 0) {
					endState = 1;
					message = (new StringBuffer()).append(getLabel(116))
							.append(" ").append(rabbits).toString();
					setSoftKeys((byte) 1, (byte) 3);
				}
			}
		}
	}


	private byte nearestGateIndex(int x, int y, int exclude) {
		int count = 0;

		// Below the player, searches for the rows above exclude and takes the nearest one;
		// otherwise it takes the nearest row below. Ties on the row are broken by distance to (x,
		// y). Returns -1 when no row qualifies. candidateIndices must hold gateData.length - 1
		// entries.
		if (y > playerY[activeIndex]) {
			for (int i = 0; i < gateData.length; i++) {
				if (i == exclude
						|| gateData[i][1][1] >= gateData[exclude][1][1])
					continue;

				if (count == 0
						|| gateData[i][1][1] > gateData[candidateIndices[0]][1][1]) {
					candidateIndices[0] = (byte) i;
					count = 1;
				} else if (gateData[i][1][1] == gateData[candidateIndices[0]][1][1]) {
					candidateIndices[count++] = (byte) i;
				}
			}

			if (count > 1) {
				int best = 0;
				for (int k = 0; k < count; k++) {
					if (computeDistance(x, y,
							gateData[candidateIndices[k]][1][0],
							gateData[candidateIndices[k]][1][1]) < computeDistance(
							x, y,
							gateData[candidateIndices[best]][1][0],
							gateData[candidateIndices[best]][1][1])) {
						best = k;
					}
				}

				candidateIndices[0] = candidateIndices[best];
			}
		} else {
			for (int i = 0; i < gateData.length; i++) {
				if (i == exclude
						|| gateData[i][1][1] <= gateData[exclude][1][1])
					continue;

				if (count == 0
						|| gateData[i][1][1] < gateData[candidateIndices[0]][1][1]) {
					candidateIndices[0] = (byte) i;
					count = 1;
				} else if (gateData[i][1][1] == gateData[candidateIndices[0]][1][1]) {
					candidateIndices[count++] = (byte) i;
				}
			}

			if (count > 1) {
				int best = 0;
				for (int k = 0; k < count; k++)
					if (computeDistance(x, y,
							gateData[candidateIndices[k]][1][0],
							gateData[candidateIndices[k]][1][1]) < computeDistance(
							x, y,
							gateData[candidateIndices[best]][1][0],
							gateData[candidateIndices[best]][1][1])) {
						best = k;
					}

				candidateIndices[0] = candidateIndices[best];
			}
		}

		if (count == 0) {
			return -1;
		}

		return candidateIndices[0];
	}


	private byte gateBesideIndex(int exclude) {
		for (int i = 0; i < gateData.length; i++) {
			// Accepts only rows within one tile of exclude's row: for row 10, that is rows 9, 10
			// and 11.
			if (i == exclude
					|| gateData[i][1][1] / tileSize <= gateData[exclude][1][1]
							/ tileSize - 2
					|| gateData[i][1][1] / tileSize >= gateData[exclude][1][1]
							/ tileSize + 2) {
				continue;
			}

			// Returns the first entry that lies on the same side of exclude as the player.
			if (gateData[i][1][0] < gateData[exclude][1][0]
					&& playerX[activeIndex] < gateData[exclude][1][0]) {
				return (byte) i;
			} else if (gateData[i][1][0] >= gateData[exclude][1][0]
					&& playerX[activeIndex] >= gateData[exclude][1][0]) {
				return (byte) i;
			}
		}

		return -1;
	}


	private void updateShots() {
		for (int i = 0; i < 6; i++) {
			// Frames advance on even updateTicks ticks only, but a projectile at -1 steps to frame
			// 0 at once. The index is then clamped to the last frame, and movement happens only
			// there.
			if (updateTicks % 2 == 0) {
				shotAnimIndex[i] = (byte) (shotAnimIndex[i] + 1);
			} else if (shotAnimIndex[i] == -1) {
				shotAnimIndex[i] = (byte) (shotAnimIndex[i] + 1);
			}

			if (shotAnimIndex[i] > animSequences[shotAnimSet[i]].length - 1) {
				shotAnimIndex[i] = (byte) (animSequences[shotAnimSet[i]].length - 1);
			}

			if ((shotFlags[i] & 2) != 0
					&& shotAnimIndex[i] == animSequences[shotAnimSet[i]].length - 1) {
				shotX[i] = (short) (shotX[i] - shotStepX[i]);
				shotY[i] = (short) (shotY[i] - shotStepY[i]);

				// stops when leaving the view or on a hazard tile
				if (shotX[i]
						- (creatureSprite.frameWidth(animSequences[shotAnimSet[i]][shotAnimIndex[i]]) >> 1) >= cameraX - 120
						&& shotX[i]
								- (creatureSprite
										.frameWidth(animSequences[shotAnimSet[i]][shotAnimIndex[i]]) >> 1) <= cameraX + 120) {
					if (shotY[i]
							- (creatureSprite.getFrameHeight(animSequences[shotAnimSet[i]][shotAnimIndex[i]]) >> 1) >= cameraY - 160
							&& shotY[i]
									- (creatureSprite
											.getFrameHeight(animSequences[shotAnimSet[i]][shotAnimIndex[i]]) >> 1) <= cameraY + 160) {
						// Uses a fixed 24-pixel tile here, not tileSize.
						int tileX = shotX[i] / 24;
						int tileY = shotY[i] / 24;

						if (tileX > mapWidth - 1) {
							tileX = mapWidth - 1;
						}

						if (hasTileAt(tileX, tileY, wallTile)) {
							// Clearing bit 2 stops the projectile; bit 8 with shotImpactFrame 0
							// marks it as hit.
							shotFlags[i] = (byte) (shotFlags[i] & 0xFFFFFFFD);
							shotFlags[i] = (byte) (shotFlags[i] | 8);
							shotImpactFrame[i] = 0;
						}
					} else {
						shotFlags[i] = (byte) (shotFlags[i] & 0xFFFFFFFD);
					}
				} else {
					shotFlags[i] = (byte) (shotFlags[i] & 0xFFFFFFFD);
				}

				for (int j = 0; j < actors.length && (shotFlags[i] & 2) != 0; j++) {
					Actor actor = actors[j];
					if (actor.hasFlag(4) && actor.hasFlag(2)
							&& actor.type != 2
							&& actor.type != 3
							&& actor.type != 4
							&& actor.type != 22
							&& actor.type != 18
							&& actor.type != 29
							&& actor.type != 16
							&& actor.type != 17
							&& actor.type != 6
							&& actor.type != 15
							&& !actor.hasFlag(524288)
							&& actor
									.intersects(
											shotX[i]
													- (creatureSprite
															.frameWidth(animSequences[shotAnimSet[i]][shotAnimIndex[i]]) >> 1),
											shotY[i]
													- (creatureSprite
															.getFrameHeight(animSequences[shotAnimSet[i]][shotAnimIndex[i]]) >> 1),
											creatureSprite.frameWidth(animSequences[shotAnimSet[i]][shotAnimIndex[i]]),
											creatureSprite.getFrameHeight(animSequences[shotAnimSet[i]][shotAnimIndex[i]]))) {
						shotFlags[i] = (byte) (shotFlags[i] & 0xFFFFFFFD);
						shotFlags[i] = (byte) (shotFlags[i] | 8);
						shotImpactFrame[i] = 0;
						// Types 24 and 25 take no direct damage. A left-facing 24 loses 30, and
						// otherwise the hit passes to the player, but only while no bullet sprite
						// is active and the player has 0x10000.
						if (actor.type != 25
								&& actor.type != 24) {
							short damage = 0;
							if (actor.type == 23) {
								damage = 30;
							} else if (activeIndex == 0) {
								damage = 20;
							} else {
								damage = 35;
							}

							actor.health -= damage;
							// step cycles 0, 1, 2 to vary the hurt sound.
							actor.hurtSoundStep = (actor.hurtSoundStep + 1) % 3;

							if (actor.health > 0) {
								cueAttackSound(actor.type, actor.hurtSoundStep);
							} else {
								cueSound(actor.type);
							}
						} else if (actor.type == 24 && actor.visible) {
							actor.health -= 30;
							actor.hurtSoundStep = (actor.hurtSoundStep + 1) % 3;
							if (actor.health > 0) {
								cueAttackSound(actor.type, actor.hurtSoundStep);
							}
						} else if (!bossClaws[0].hasFlag(4)
								&& !bossClaws[1].hasFlag(4)
								&& bossActor.hasFlag(0x10000)) {
							bossActor.health -= 30;
							bossActor.hurtSoundStep = (bossActor.hurtSoundStep + 1) % 3;
							if (bossActor.health > 0) {
								cueAttackSound(bossActor.type, bossActor.hurtSoundStep);
							}
						}

						if (actor.hasFlag(524288)) {
							continue;
						}

						// Types 1 and 28 turn so that flag 16 is set when the player is to their
						// left; at an equal x the flag is left unchanged.
						if (actor.type == 1 || actor.type == 28) {
							if (actor.x < playerX[activeIndex]
									&& actor.hasFlag(16)) {
								actor.clearFlag(16);
							} else if (actor.x > playerX[activeIndex]
									&& !actor.hasFlag(16)) {
								actor.addFlag(16);
							}
						}

						// Starts the hit reaction; 524288 keeps this actor out of projectile hits
						// until the reaction ends.
						actor.addFlag(1024);
						actor.hitFlashTimer = 2;
						actor.addFlag(524288);
						actor.blinkTimer = actor.hitFlashTimer;
					}
				}
			}
		}
	}

	
	// Builds the eight collision points of the active actor from its current frame bounds
	private void computeHitBoxes() {
		int[] box = new int[4];
		int value;
		// With no sprite, the box stays all zeros, so only the points 8 pixels left and right of
		// center spread apart.
		if (playerSprites[activeIndex] != null) {
			value = playerSprites[activeIndex].imageSet.frameAt(playerSprites[activeIndex].animation, 0);
			if(playerSprites[activeIndex].imageSet.getCollisionRectCount(value) == 0) {
				box[0] = playerSprites[activeIndex].imageSet.getFrameX(value);
				box[1] = playerSprites[activeIndex].imageSet.getFrameY(value);
				box[2] = playerSprites[activeIndex].imageSet.frameWidth(value);
				box[3] = playerSprites[activeIndex].imageSet.getFrameHeight(value);
			}else {
				playerSprites[activeIndex].imageSet.getCollisionRect(value, 0, box, 0);
			}
		}
		bounds = box;
		value = 0;
		if(bossLevel && playerSheets[activeIndex] != null) {
			// On boss levels, frames under 55 pixels tall shift every point down by a quarter of
			// their height, e.g. height 40 gives 10; taller frames give no shift.
			value = playerSheets[activeIndex].getFrameHeight(actorFrames[activeIndex]) < 55 ? playerSheets[activeIndex].getFrameHeight(actorFrames[activeIndex]) * 25 / 100 : 0;
		}
		byte point = 0;
		// Points go center top, center bottom, left, right, then top and bottom each 8 pixels
		// either side of center.
		boxOffsets[activeIndex][point][0] = 0;
		boxOffsets[activeIndex][point++][1] = (short) (-(bounds[3] / 2) + value);
		boxOffsets[activeIndex][point][0] = 0;
		boxOffsets[activeIndex][point++][1] = (short) (bounds[3] / 2 + value);
		boxOffsets[activeIndex][point][0] = (short) -(bounds[2] / 2);
		boxOffsets[activeIndex][point++][1] = (short) value;
		boxOffsets[activeIndex][point][0] = (short) (bounds[2] / 2);
		boxOffsets[activeIndex][point++][1] = (short) value;
		boxOffsets[activeIndex][point][0] = -8;
		boxOffsets[activeIndex][point++][1] = (short) (-(bounds[3] / 2) + value);
		boxOffsets[activeIndex][point][0] = 8;
		boxOffsets[activeIndex][point++][1] = (short) (-(bounds[3] / 2) + value);
		boxOffsets[activeIndex][point][0] = -8;
		boxOffsets[activeIndex][point++][1] = (short) (bounds[3] / 2 + value);
		boxOffsets[activeIndex][point][0] = 8;
		boxOffsets[activeIndex][point++][1] = (short) (bounds[3] / 2 + value);
	}


	private void setPose(final int nextPose, final boolean isLoop) {
		// Off boss levels, pose 1 becomes 13 plus aimIndex; lastPose records the requested
		// pose, not the replacement.
		byte appliedPose = (byte) ((nextPose == 1 && !bossLevel) ? 13 + aimIndex : nextPose);
		if (currentPose != appliedPose) {
			// currentPose updates even when flag bit 0x8 is clear and the sprite animation is left
			// unchanged.
			if ((playerFlags[activeIndex] & 0x8) != 0x0) {
				playerSprites[activeIndex].setAnimation(appliedPose, isLoop ? -1 : 1);
			}
			currentPose = appliedPose;
		}
		if (lastPose[activeIndex] != nextPose) {
			poseFrame[activeIndex] = -1;
		}
		poseFrame[activeIndex] = (byte) playerSprites[activeIndex].frame;
		// Looping poses wrap an overrun frame to 0; others hold the last frame.
		if (isLoop && poseFrame[activeIndex] >= playerSprites[activeIndex].getFrameCount()) {
			poseFrame[activeIndex] = 0;
		} else if (poseFrame[activeIndex] >= playerSprites[activeIndex].getFrameCount()) {
			poseFrame[activeIndex] = (byte) (playerSprites[activeIndex].getFrameCount() - 1);
		}
		if (heldFrame[activeIndex] >= 0) {
			poseFrame[activeIndex] = heldFrame[activeIndex];
		}
		actorFrames[activeIndex] = (byte) playerSprites[activeIndex].currentFrameId();
		lastPose[activeIndex] = (byte) nextPose;
	}
	
	
	private void setPoseKeepingFrame(final int nextPose, final boolean isLoop, final boolean mirrorCollision) {
		int frame = playerSprites[activeIndex].frame;	
		setPose(nextPose, true);
		playerSprites[activeIndex].seek(frame);
		playerSprites[activeIndex].update(frameDeltaMs);
	}

	
	private void updateCamera() {
        // cameraX 300 gives offsetX 180.
        offsetX = cameraX - 120;
        offsetY = cameraY - 160;
    }


    /**
     * Flags in playerFlags[activeIndex]: 2 is airborne, 4 faces left, 8 is alive and 0x10 is tested
     * as a grounded state. The remaining bits each hold one move until its animation or timer ends.
     * Several blocks may run in the same frame, and a later setPose call overrides an earlier one.
     */
    private void updateGame ()
    {
        if (justResumed)
        {
            stopMusic ();
            nextScreen = 11;
            subState = 6;
            enterScreen ((byte) 4, false);
        }
        // No return follows this block, so the rest of the frame still runs after the screen
        // change is requested.
        if (isPrintableKey (19) || isPrintableKey (keyBack))
        {
            stopMusic ();
            nextScreen = 11;
            subState = 6;
            enterScreen ((byte) 4, false);
        }

        levelTime += frameDeltaMs;

        // collect the active actors that are updated this frame
        updatedActorCount = 0;
        // updatedActors must hold at least as many entries as there are actors with flag 2 set, or
        // the index below runs past its end.
        for (int i = 0; i < actors.length; i++)
        {
            Actor actor;
            if ( (actor = actors[i]) == null)
                continue;
            if (actor.hasFlag (2) )
            {
                byte actorType = actor.getType();
                // These types stay in the update list even off screen. The types in the else
                // branch are switched off by clearing flags 2 and 4 once they leave the view.
                if (isOnScreen (actor) || actorType == 11 || actorType == 12 || actorType == 7 || actorType == 8 || actorType == 17)
                    updatedActors[updatedActorCount++] = actor;
                else if (actorType == 2 ||
                         actorType == 10 ||
                         actorType == 12 ||
                         actorType == 14 ||
                         actorType == 30
                        )
                {
                    actor.clearFlag (2);
                    actor.clearFlag (4);
                }
            }
        }

        // nearbyItems is rebuilt each frame and sized like items, so the count can never exceed
        // items.length.
        nearbyItemCount = 0;
        for (int i = 0; i < items.length; i++)
        {
            // only entities near the camera are kept
            if (items[i] != null && items[i].isEnabled() )
            {
                int hitBox[] = items[i].hitBox;
                // The window is 120 px each side of cameraX and 160 px each side of cameraY,
                // widened by the hit box. For example, with cameraX 200 and hitBox[0] 10, posX
                // must be above 70. hitBox[2] widens both the top and the bottom edge.
                if (items[i].posX > cameraX - 120 - hitBox[0] && items[i].posX < cameraX + 120 + hitBox[1] &&
                        items[i].posY > cameraY - 160 - hitBox[2] && items[i].posY < cameraY + 160 + hitBox[2])
                    nearbyItems[nearbyItemCount++] = items[i];
            }
        }

        computeHitBoxes();

        // animUnchanged is false only on the frame the animation changes. The hitbox-driven
        // movement in the 0x20 block is skipped on that frame.
        currentAnimation = (byte) playerSprites[activeIndex].getFrameId();
        if (currentAnimation != lastAnimation)
        {
            animUnchanged = false;
            lastAnimation = currentAnimation;
        }
        else
            animUnchanged = true;

        movedThisFrame = false;

        // elapsedTime becomes non-zero here, so the level intro text is shown at most once. For
        // currentLevel 8 the label index is 139 + 8 - 1 = 146.
        if (bossLevel && elapsedTime == 0)
        {
            if (currentLevel == 8 || currentLevel == 10 || currentLevel == 13 || currentLevel == 14)
            {
                elapsedTime += frameDeltaMs;
                endState = 1;
                openDialog (2, wrapText (getLabel (139 + currentLevel - 1), 208, 1, 200), 3, 50, 208, 20, -1, 1);
                playSound (20);
            }
        }

        // While a dialog is open the method returns early, so hero physics, timers and the scripts
        // below are frozen.
        if (endState == 1)
        {
            // The box goes to y 80 when the player is below y 160, and to y 240 otherwise.
            if (!isDialogOpen() )
            {
                // keep the text box away from the player
                if (playerY[activeIndex] > 160)
                    showTextDialog (message, 120, 80, 160);
                else
                    showTextDialog (message, 120, 240, 160);
            }
            if (isPrintableKey (19) || isPrintableKey (keyBack) )
            {
                stopMusic();
                changeState ((byte) 11, false);
            }
            if ( (dialogParams != null && dialogParams[5] == 0) )
                setSoftKeys ((byte) - 1, (byte) 3);
            else
                setSoftKeys ( (byte) 1, (byte) 3);
            return;
        }

        setSoftKeys ((byte) - 1, (byte) 3);

        updateHero();
        if (hoverFuel <= 0)
        {
            hovering = false;
            chargeLocked = true;
        }

        // Gravity applies only while airborne and not on the landing frame frameData[..][4][2].
        // While hovering is set, hoverFuel drains by 2 per frame instead of the hero falling.
        if ( (playerFlags[activeIndex] & 2) != 0 &&
                actorFrames[activeIndex] != frameData[activeIndex][4][2])
        {
            if (hovering)
            {
                hoverFuel -= 2;
                if (hoverFuel < 0)
                    hoverFuel = 0;
            }
            else if ( (playerFlags[activeIndex] & 0x20) == 0 ||
                      (playerFlags[activeIndex] & 0x10) != 0)
            {
                // falling
                if (jumpTimer == -1)
                {
                    // From 0 the speed runs 5, 10, 15, 19 … 59, 63 and is then clamped to 60, or
                    // to 30 on boss levels. It keeps its value while jumpTimer is not -1.
                    if (fallVelocity[activeIndex] < 12)
                        fallVelocity[activeIndex] += 5;
                    else if (fallVelocity[activeIndex] < (bossLevel ? 30 : 60) )
                        fallVelocity[activeIndex] += 4;
                    else
                        fallVelocity[activeIndex] = (byte) (bossLevel ? 30 : 60);
                }
                playerY[activeIndex] += fallVelocity[activeIndex];
            }
        }

        // move towards the target position
        if ( (playerFlags[activeIndex] & 0x20) != 0)
        {
            // This is the dash started further down. dashStepX and dashStepY hold the per-frame x
            // and y steps, and dashTarget holds the target.
            int moveStep = 16 * ( (playerFlags[activeIndex] & 4) != 0 ? -1 : 1);
            int limit = findFrame (activeIndex, 5);

            // heldFrame -1 means the start frame is not captured yet, and -2 means the
            // step-by-step approach is over.
            if (heldFrame[activeIndex] != -2)
            {
                if (playerX[activeIndex] + moveStep > dashTarget[0] - dashStepX &&
                        playerX[activeIndex] + moveStep < dashTarget[0] + dashStepX)
                {
                    // Within one x step of the target the hero snaps so that x plus moveStep lands
                    // exactly on it.
                    playerX[activeIndex] = (short) (dashTarget[0] - moveStep);
                }

                if (playerX[activeIndex] + moveStep < dashTarget[0] &&
                        actorFrames[activeIndex] != 4)
                    playerX[activeIndex] += dashStepX;
                else if (playerX[activeIndex] + moveStep > dashTarget[0] &&
                         actorFrames[activeIndex] != 4)
                    playerX[activeIndex] -= dashStepX;

                if (playerY[activeIndex] - 32 > dashTarget[1] &&
                        poseFrame[activeIndex] <= limit + 1 &&
                        actorFrames[activeIndex] != 4)
                    playerY[activeIndex] -= dashStepY;
            }
            else if (poseFrame[activeIndex] > limit - 1 && !animUnchanged)
            {
                // poseFrame is at least limit here, so the hitboxes index starts at 0.
                playerX[activeIndex] += (short) (hitboxes[poseFrame[activeIndex] - limit][0] *
                                                 ( (playerFlags[activeIndex] & 4) != 0 ? -1 : 1));
                playerY[activeIndex] -= hitboxes[poseFrame[activeIndex] - limit][1];
            }

            setPose (5, false);
            if (heldFrame[activeIndex] == -1 && actorFrames[activeIndex] == 5)
                heldFrame[activeIndex] = poseFrame[activeIndex];

            // The flag is dropped on the last frame of pose 5, which ends the dash.
            if (poseFrame[activeIndex] == frameData[activeIndex][5].length - 1)
                playerFlags[activeIndex] &= ~0x20;
        }

        if ( (playerFlags[activeIndex] & 0x40) != 0)
        {
            // Target frame: 13 or 12 for hero 0, depending on bossLevel, and 11 for the other
            // hero.
            int target = findFrame (activeIndex, activeIndex == 0 ? (bossLevel ? 13 : 12) : 11);
            setPose (2, false);

            if ( (playerFlags[activeIndex] & 0x10) == 0)
            {
                if (heldFrame[activeIndex] == -1)
                {
                    if (playerSprites[activeIndex].frame == target)
                        heldFrame[activeIndex] = poseFrame[activeIndex];
                }
            }
            else if (heldFrame[activeIndex] == -1)
                heldFrame[activeIndex] = 0;
        }

        if ( (playerFlags[activeIndex] & 0x80) != 0)
        {
            int frame = activeIndex == 0 ? (bossLevel ? 21 : 12) : 11;
            if ( (playerFlags[activeIndex] & 0x10) == 0)
            {
                setPose (3, false);
                if (heldFrame[activeIndex] == -1)
                {
                    if (actorFrames[activeIndex] == frame)
                    {
                        heldFrame[activeIndex] = poseFrame[activeIndex];
                    }
                }
                else if (fallVelocity[activeIndex] > 0 && (actorFrames[activeIndex] == frame))
                {
                    heldFrame[activeIndex]++;
                }

                if (poseFrame[activeIndex] == frameData[activeIndex][3].length - 1)
                {
                    if (isKeyHeld (ACT_LEFT) || isKeyHeld (ACT_RIGHT) )
                        actorFrames[activeIndex] = (byte) (activeIndex == 0 ? 23 : 22);
                }

                // The slide ends only after landing once heldFrame has been set to -2.
                if ( (playerFlags[activeIndex] & 2) != 0 && heldFrame[activeIndex] == -2)
                {
                    playerFlags[activeIndex] &= ~0x80;
                    applyFallDamage (playerX[activeIndex], playerY[activeIndex], false);
                }
            }
            else
            {
                setPose (3, false);
                if (heldFrame[activeIndex] == -1)
                    heldFrame[activeIndex] = (byte) frame;
            }
        }

        if ( (playerFlags[activeIndex] & 0x100) != 0)
        {
            // While touchingDoor is set, or touchingSwitch is set with hero 1 active, the hold pose
            // is replaced by pose 12.
            if (! (touchingDoor || (touchingSwitch && activeIndex == 1) ) )
            {
                if (isKeyHeld (ACT_SELECT) || isKeyHeld (ACT_SHOOT) )
                    setPose (7, true);
                else
                    setPose (6, true);
            }
            else
            {
                resetFlags();
                setPose (12, true);
            }
        }

        // shooting
        if ( (playerFlags[activeIndex] & 0x200) != 0)
        {
            // The shot is spawned only when the firing animation has finished, 40 px ahead and 31
            // px up, at speed 18 in the facing direction.
            setPose (8, false);
            if (playerSprites[activeIndex].isAnimationDone() )
            {
                playerFlags[activeIndex] &= ~0x200;

                Actor actor = spawnActorFromIndex (60, (byte) 7, playerX[activeIndex] + ( (playerFlags[activeIndex]
                                                   & 4) != 0 ? -40 : 40), playerY[activeIndex] - 31, (playerFlags[activeIndex]
                                                               & 4) != 0 ? -18 : 18, 0);
                // Ammo is spent even when no actor could be spawned.
                grenadeCount--;
                if (actor != null && (playerFlags[activeIndex] & 4) != 0)
                    actor.addFlag (16);
            }
        }

        if ( (playerFlags[activeIndex] & 0x400) != 0)
        {
            if ( (playerFlags[activeIndex] & 0x10) == 0)
            {
                int framePosition = findFrame (activeIndex, activeIndex == 0 ? (bossLevel ? 0 : 17) : 16);
                if (heldFrame[activeIndex] == -1 && playerSprites[activeIndex].getFrameId() == (activeIndex == 0 ? (bossLevel ? 0 : 17) : 16) )
                    heldFrame[activeIndex] = (byte) framePosition;

                setPose (9, false);

                if (poseFrame[activeIndex] == frameData[activeIndex][9].length - 1)
                {
                    playerFlags[activeIndex] &= ~0x400;
                    applyFallDamage (playerX[activeIndex], playerY[activeIndex], false);
                }
            }
        }

        if ( (playerFlags[activeIndex] & 0x800) != 0)
        {
            setPose (10, false);
            // The timer is tested before it is decremented, so a start value of n keeps the flag
            // for n + 1 frames. For example, 3 gives 4 frames.
            if (knockbackTimer[activeIndex] <= 0)
            {
                playerFlags[activeIndex] &= ~0x800;
                actorFrames[activeIndex] = (byte) (activeIndex == 0 ? ( (playerFlags[activeIndex] & 0x10) != 0 ? 11 : 25) : 22);
            }
            knockbackTimer[activeIndex]--;
        }

        if ( (playerFlags[activeIndex] & 0x2000) != 0)
        {
            if (invulnerableTimer[activeIndex] <= 0)
                playerFlags[activeIndex] &= ~0x2000;
            invulnerableTimer[activeIndex]--;
        }

        if ( (playerFlags[activeIndex] & 0x1000) != 0)
        {
            setPose (11, true);
            // ammo is set to 12 on a key press, so this pose lasts 13 frames.
            if (ammo[activeIndex] <= 0)
            {
                playerFlags[activeIndex] &= ~0x1000;
                actorFrames[activeIndex] = (byte) (activeIndex == 0 ? 25 : 22);
            }
            ammo[activeIndex]--;
        }

        if ( (playerFlags[activeIndex] & 0x4000) != 0)
        {
            playerFlags[activeIndex] &= ~0x4000;
            if (playerSprites[activeIndex].animation != 12)
            {
                setPose (12, true);
                currentPose = -1;
            }
        }

        if (shotCooldown > 0)
            shotCooldown--;
        // val sets the shotCooldown values that allow pose 1: val - 1, val or 1 for hero 0, and 4
        // or 5 for hero 1.
        int val = bossLevel ? 10 : 3;
        if (bossLevel && currentLevel == 14)
            val = 3;
        if ( (shotCooldown == (activeIndex == 0 ? val - 1 : 4) || shotCooldown == (activeIndex == 0 ? val : 5) || (shotCooldown == 1 && activeIndex == 0) ) &&
                !isKeyHeld (ACT_LEFT) && !isKeyHeld (ACT_RIGHT) &&
                (playerFlags[activeIndex] & 0x100) == 0 &&
                (isKeyHeld (ACT_SELECT_HELD) || isKeyHeld (ACT_AMMO_SHOT) || isKeyHeld (ACT_SELECT) ) &&
                ( (playerFlags[activeIndex] & 0x10) == 0 || (playerFlags[activeIndex] & 2) == 0) &&
                (playerFlags[activeIndex] & 0x200) == 0)
            setPose (1, true);

        if ( (playerFlags[activeIndex] & 0x10) != 0)
        {
            // Recharges by 1 per frame. Above 20 the charge lock is released, and reaching 100
            // starts a 12-frame energyDrain countdown.
            if (hoverFuel < 100 && !hovering)
            {
                hoverFuel++;
                if (hoverFuel > 20)
                    chargeLocked = false;
                if (hoverFuel >= 100)
                {
                    hoverFuel = 100;
                    energyDrain = 12;
                }
            }
        }

        if (energyDrain > 0)
            energyDrain--;

        // keep the player inside the world
        if (playerX[activeIndex] > worldWidth - boxOffsets[activeIndex][3][0])
            playerX[activeIndex] = (short) (worldWidth - boxOffsets[activeIndex][3][0]);
        else if (playerX[activeIndex] < 0 - boxOffsets[activeIndex][2][0])
            playerX[activeIndex] = (short) (0 - boxOffsets[activeIndex][2][0]);

        // bounds[3] is counted twice, so the hero must be two box heights below the world before
        // the fall counts as a death.
        if (playerY[activeIndex] - 2 * bounds[3] > worldHeight)
        {
            if ( (playerFlags[activeIndex] & 8) != 0)
            {
                stopMusic ();
                playSound (3);
            }
            playerFlags[activeIndex] &= ~8;
            playerFlags[activeIndex] &= ~2;
        }
        else if (actorFrames[activeIndex] == frameData[activeIndex][4][2])
            playerFlags[activeIndex] &= ~2;
        else
            playerFlags[activeIndex] |= 2;

        // dashReady is cleared before the three update calls and read after them at the dash key
        // check. Contacts come after the physics step: the post and switch contacts skip an
        // airborne hero (bit 2), which is set above and cleared only by a landing in updatePhysics.
        dashReady = false;
        updatePhysics();
        handleCollisions();
        updateProjectiles();

        // Dead and on the ground. dyingTimer starts at 12 and picks the death frame after each
        // decrement: 11 to 9 use frame 0, 8 to 7 frame 1, and 6 to 0 frame 2.
        if ( (playerFlags[activeIndex] & 8) == 0 && (playerFlags[activeIndex] & 2) == 0)
        {
            playerFlags[activeIndex] &= ~0x800;
            health[activeIndex] = 0;
            if (dyingTimer > 0)
            {
                dyingTimer--;
                if (dyingTimer > 8)
                    actorFrames[activeIndex] = frameData[activeIndex][4][0];
                else if (dyingTimer > 6)
                    actorFrames[activeIndex] = frameData[activeIndex][4][1];
                else
                    actorFrames[activeIndex] = frameData[activeIndex][4][2];
            }
            else if (! ended && recentDamage <= 0)
            {
                // After 3000 time units a life is taken. Below zero lives the game goes to screen
                // 13, otherwise it restarts via screen 12 with hasSave set.
                frameCounter += frameDeltaMs;
                if (frameCounter >= 3000)
                {
                    frameCounter = 0;
                    livesLeft--;
                    if (livesLeft < 0)
                    {
                        nextScreen = 13;
                        subState = 6;
                        enterScreen ((byte) 4, false);
                    }
                    else
                    {
                        hasSave = true;
                        nextScreen = 12;
                        subState = 6;
                        enterScreen ((byte) 4, false);
                    }
                }
            }
        }

        if (!cameraPanning && loaded && energyReserve[activeIndex] <= 0 && !ended && currentLevel > 10 && updateTicks % 2 == 0)
            adjustEnergy (-energyDecay);

        // Except on boss levels, death waits while any of flags 0x20, 0x40, 0x80, 0x400 or 0x800 is
        // set (mask 0xce0).
        if (health[activeIndex] > 100)
        {
            health[activeIndex] = 100;
        }
        else if (health[activeIndex] <= 0 && (bossLevel || (playerFlags[activeIndex] & 0xce0) == 0))
        {
            if ( (playerFlags[activeIndex] & 8) != 0)
            {
                dyingTimer = 12;
                setPose (4, false);
                if (ended && currentLevel == 12)
                    playSound (16);
                else
                {
                    stopMusic ();
                    playSound (3);
                }
                if (bossLevel)
                    hoverFuel = 0;
            }
            playerFlags[activeIndex] &= ~8;
            health[activeIndex] = 0;
        }
        // Regeneration moves at most regenRate from energyReserve per frame. energyReserve may go
        // negative here and is clamped further down.
        if (health[activeIndex] < 100 && health[activeIndex] > 0)
        {
            if (energyReserve[activeIndex] >= regenRate)
                adjustEnergy (regenRate);
            else
                adjustEnergy (energyReserve[activeIndex]);
            energyReserve[activeIndex] -= regenRate;
        }

        if (recentDamage > 0)
        {
            recentDamage -= regenRate;
            if (recentDamage < 0)
                recentDamage = 0;
        }

        if (updateTicks % 2 == 0 && !cameraPanning && loaded && health[activeIndex] > 0)
            energyReserve[activeIndex] -= energyDecay;
        // pendingEnergy is moved into energyReserve 10 per frame. A value of 200 takes 20 frames.
        if (pendingEnergy[activeIndex] > 0)
        {
            energyReserve[activeIndex] += 10;
            pendingEnergy[activeIndex] -= 10;
        }

        // energyReserve always ends the frame in the range 0 to 9999.
        if (energyReserve[activeIndex] < 0)
            energyReserve[activeIndex] = 0;
        else if (energyReserve[activeIndex] > 9999)
            energyReserve[activeIndex] = 9999;

        if (isPrintableKey (18) && ! ended)
        {
            if (touchingDoor)
            {
                // doorProgress is a byte. Capping at 100 keeps the peak at 125, so it never wraps.
                doorProgress[doorIndex] += 25;
                if (doorProgress[doorIndex] > 100)
                    doorProgress[doorIndex] = 100;
                playerFlags[activeIndex] |= 0x1000;
                ammo[activeIndex] = 12;
                resetFlags();
            }

            if (touchingSwitch && activeIndex == 1)
            {
                playSound (24);
                setSoftKeys ((byte) - 1, (byte) 3);
                activated[switchIndex] = true;
                setPose (11, true);

                if (currentLevel == 4)
                {
                    playerFlags[0] &= ~4;
                    endState = 1;
                    message = getLabel (111);
                    setSoftKeys ( (byte) 1, (byte) 3);
                    // spawnTable rows are grid index pairs, and every listed cell is set to
                    // emptyCode.
                    for (int j = 0; j < spawnTable.length; j++)
                        grid[spawnTable[j][0]][spawnTable[j][1]] = (byte) emptyCode;
                    for (int j = 0; j < actors.length; j++)
                    {
                        if (actors[j].hasFlag (2) && actors[j].getType() == 17)
                        {
                            actors[j].addFlag (1024);
                            actors[j].setHitFlashTimer ( (byte) 4);
                            actors[j].setMode ( (byte) 1);
                        }
                    }

                    if ( (playerFlags[activeIndex] & 2) == 0)
                    {
                        if (currentLevel == 4)
                            startCameraPan (playerX[activeIndex] + ( (playerFlags[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex],
                                            itemPoints[0][0] * tileSize, itemPoints[0][1] * tileSize);
                        switchHero();
                    }

                    // introShown is true only for this one snapshotState call.
                    introShown = true;
                    snapshotState();
                    introShown = false;
                }
                else if (currentLevel == 12)
                {
                    // If the door cell matches doorCode, the type 29 actors are stopped.
                    // Otherwise, gates close and type 6 actors are released.
                    if (hasTileAt (doorPoints[0][0], doorPoints[0][1], doorCode))
                    {
                        boolean done = false;
                        for (int k = 0; k < actors.length; k++)
                        {
                            if (actors[k].hasFlag (2) && actors[k].getType() == 29)
                            {
                                actors[k].setHealth ( (short) 0);
                                actors[k].setTimer ( (short) 12);
                                // every matching actor but the first gets flag 64
                                if (! done)
                                    done = true;
                                else
                                    actors[k].addFlag (64);
                            }
                        }
                        startCameraPan (cameraX, cameraY, goalX, goalY);
                        cameraHeld = true;
                    }
                    else
                    {
                        for (int j = 0; j < spawnTable.length; j++)
                            grid[spawnTable[j][0]][spawnTable[j][1]] = (byte) emptyCode;
                        for (int j = 0; j < actors.length; j++)
                        {
                            if (actors[j].hasFlag (2) && actors[j].getType() == 6)
                            {
                                actors[j].addFlag (1024);
                                actors[j].setHitFlashTimer ( (byte) 24);
                                actors[j].setMode ( (byte) 1);
                                startCameraPan (playerX[activeIndex] + ( (playerFlags[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex],
                                                actors[j].getX(), actors[j].getY() );
                            }
                        }
                        cameraHeld = true;
                    }
                }
            }
        }

        if (dashReady && isPrintableKey (ACT_SELECT) && ! ended)
        {
            if (touchingDoor)
            {
                doorProgress[doorIndex] += 25;
                if (doorProgress[doorIndex] > 100)
                    doorProgress[doorIndex] = 100;
                playerFlags[activeIndex] |= 0x1000;
                ammo[activeIndex] = 12;
            }

            // A dash starts only for hero 0 while alive and with no other move flag set.
            if (dashReady && (playerFlags[activeIndex] & 0x40) == 0 &&
                    (playerFlags[activeIndex] & 0x400) == 0 &&
                    (playerFlags[activeIndex] & 0x200) == 0 &&
                    (playerFlags[activeIndex] & 0x80) == 0 &&
                    (playerFlags[activeIndex] & 0x100) == 0 &&
                    (playerFlags[activeIndex] & 8) != 0 &&
                    (playerFlags[activeIndex] & 0x20) == 0 &&
                    activeIndex == 0)
            {
                int step;

                // pick the nearest blocker as target
                dashTarget[0] = dashAnchors[0][0];
                // dashAnchors[0] is the initial target whatever its sign.
                dashTarget[1] = dashAnchors[0][1];
                int dist;
                if (useBlockerAnchors)
                {
                    // negative entries are compared with their sign flipped
                    dist = computeDistance (playerX[activeIndex], playerY[activeIndex], dashAnchors[0][0], dashAnchors[0][1]);
                    // Each negative pair is flipped back after the test, so dashAnchors is
                    // unchanged when the loop ends.
                    for (int j = 0; j < dashAnchors.length; j++)
                    {
                        if (dashAnchors[j][0] < 0)
                        {
                            dashAnchors[j][0] = (short) -dashAnchors[j][0];
                            dashAnchors[j][1] = (short) -dashAnchors[j][1];

                            if (computeDistance (playerX[activeIndex], playerY[activeIndex], dashAnchors[j][0], dashAnchors[j][1]) <
                                    dist)
                            {
                                dashTarget[0] = dashAnchors[j][0];
                                dashTarget[1] = dashAnchors[j][1];
                                dist = computeDistance (playerX[activeIndex], playerY[activeIndex], dashAnchors[j][0], dashAnchors[j][1]);
                            }

                            dashAnchors[j][0] = (short) -dashAnchors[j][0];
                            dashAnchors[j][1] = (short) -dashAnchors[j][1];
                        }
                    }
                }
                else
                {
                    // Only entries with non-negative x are candidates here.
                    dist = computeDistance (playerX[activeIndex], playerY[activeIndex], dashAnchors[0][0], dashAnchors[0][1]);
                    for (int j = 0; j < dashAnchors.length; j++)
                    {
                        if (dashAnchors[j][0] >= 0 && computeDistance (playerX[activeIndex], playerY[activeIndex], dashAnchors[j][0], dashAnchors[j][1]) < dist)
                        {
                            dashTarget[0] = dashAnchors[j][0];
                            dashTarget[1] = dashAnchors[j][1];
                            dist = computeDistance (playerX[activeIndex], playerY[activeIndex], dashAnchors[j][0], dashAnchors[j][1]);
                        }
                    }
                }

                // dist is the vertical gap and horizontalGap the horizontal gap, both measured from
                // a point 16 px ahead and 32 px up.
                step = 16 * (playerX[activeIndex] > dashTarget[0] ? -1 : 1);
                dist = computeDistance (playerX[activeIndex] + step, playerY[activeIndex] - 32, playerX[activeIndex] + step, dashTarget[1]);
                int horizontalGap = computeDistance (playerX[activeIndex] + step, playerY[activeIndex] - 32, dashTarget[0], playerY[activeIndex] - 32);

                // Precision is set to 4 only for this calculation and must be back at 12 before
                // any other FixedMath use.
                FixedMath.setPrecision (4);
                // The x step is 8 times horizontalGap / dist, given that the y step is 8. For
                // example, horizontalGap 64 and dist 32 give 200 << 3 = 1600, and 1600 / 100 = 16.
                // A target level with the aiming point (dist 0) takes the largest step.
                dashStepX = dist == 0 ? (byte) 127 : (byte) ( (FixedMath.toInt (FixedMath.mul (FixedMath.div (FixedMath.toFixed (horizontalGap), FixedMath.toFixed (dist) ), FixedMath.toFixed (100) ) ) << 3) / 100);
                dashStepY = 8;
                // An x step of 0 would never reach the target.
                if (dashStepX == 0)
                    dashStepX = 1;
                FixedMath.setPrecision (12);

                if (playerX[activeIndex] <= dashTarget[0])
                    playerFlags[activeIndex] &= ~4;
                else
                    playerFlags[activeIndex] |= 4;

                playerFlags[activeIndex] |= 0x20;
                heldFrame[activeIndex] = -1;
                poseFrame[activeIndex] = 0;
                setPose (5, false);
                playSound (23);
            }
        }

        // useBlockerAnchors is cleared every frame, so it affects only the frame it was set in.
        useBlockerAnchors = false;

        // counter % 4 >= 2 switches the HUD frame every two counter steps.
        if (touchingDoor && endState != 1)
        {
            if (updateTicks % 4 >= 2)
                setSoftKeys ( (byte) - 1, (byte) 3);
            else
                setSoftKeys ( (byte) 5, (byte) 3);

            if (doorProgress[doorIndex] == 100)
            {
                setSoftKeys ( (byte) - 1, (byte) 3);
                doorOpened[doorIndex] = true;
                pendingEnergy[activeIndex] = 200;
                snapshotState ();
            }
        }

        if (touchingSwitch && endState != 1 && activeIndex == 1)
        {
            if (updateTicks % 4 >= 2)
                setSoftKeys ( (byte) - 1, (byte) 3);
            else
                setSoftKeys ( (byte) 7, (byte) 3);
        }

        // A tile that is not blocked loses 2 per frame down to 0, so presses must outpace this
        // decay to reach 100.
        for (int j = 0; j < doorOpened.length; j++)
        {
            if (! doorOpened[j])
                doorProgress[j] -= 2;
            if (doorProgress[j] < 0)
                doorProgress[j] = 0;
        }

        if (dashReady && endState != 1)
            dashPromptSprite.update (frameDeltaMs);

        // The position after all movement, stored for the next frame.
        prevPlayerX[activeIndex] = playerX[activeIndex];
        prevPlayerY[activeIndex] = playerY[activeIndex];

        if (currentLevel == 5)
        {
            // Once no active type 27 actor remains, a type 16 actor appears in the centre of cell
            // (cellX, cellY). For example, cell 3 with tileSize 16 gives 56. Because bossActor is
            // then set, this happens only once.
            boolean trigger = true;
            for (int k = 0; k < actors.length; k++)
            {
                if (actors[k].hasFlag (2) && actors[k].getType() == 27)
                {
                    trigger = false;
                    break;
                }
            }
            if (trigger && bossActor == null)
            {
                bossActor = spawnActorWithFlag ( (byte) 16, cellX * tileSize + tileSize / 2, cellY * tileSize + tileSize / 2, 0, 0, 0);
                startCameraPan (playerX[activeIndex] + ( (playerFlags[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex],
                                cellX * tileSize + tileSize / 2, cellY * tileSize + tileSize / 2);
                actorFrames[1] = 21;
                snapshotState ();
            }

            if (bossActor == null)
                actorFrames[1] = 23;
            else
                actorFrames[1] = 21;
        }

        // On boss levels bossActor must already be set. Once its flag 4 is cleared the game moves
        // to screen 16.
        if (bossLevel && ! bossActor.hasFlag (4) )
        {
            stopMusic();
            nextScreen = 16;
            subState = 6;
            enterScreen ( (byte) 4, false);
        }

        // ending sequence
        if (ended)
        {
            // The hero walks 7 px per frame and snaps to endingWalkX within 7 px.
            if (playerX[activeIndex] < endingWalkX)
            {
                playerFlags[activeIndex] &= ~4;
                playerX[activeIndex] += 7;
                if (playerX[activeIndex] > endingWalkX - 7 && playerX[activeIndex] < endingWalkX + 7)
                    playerX[activeIndex] = endingWalkX;
                // All other state flags are replaced, so the hero ends up alive, on the ground and
                // facing right.
                playerFlags[activeIndex] = 8;
                setPose (0, true);
            }
            else
            {
                // Steps that start a dialog set endState 1, and the next step waits for endState
                // to leave 1.
                if (scriptStep < 5)
                    setPose (11, true);
                switch (scriptStep)
                {
                    case 0:
                        cameraHeld = true;
                        scriptWait = 24;
                        scriptStep++;
                        boss2 = null;
                        break;
                    case 1:
                        // scriptWait 24 is checked before it is decremented, so this step advances
                        // on the 25th frame.
                        if (scriptWait <= 0)
                        {
                            endState = 1;
                            message = getLabel (117);
                            scriptStep++;
                        }
                        scriptWait--;
                        break;
                    case 2:
                        if (endState != 1)
                        {
                            actorFrames[activeIndex] = 23;
                            startCameraPan (cameraX, cameraY, playerX[0], playerY[0]);
                            scriptStep++;
                        }
                        break;
                    case 3:
                        if (! cameraPanning)
                        {
                            endState = 1;
                            message = getLabel (118);
                            scriptStep++;
                        }
                        break;
                    case 4:
                        if (endState != 1)
                        {
                            cameraHeld = false;
                            startCameraPan (cameraX, cameraY, playerX[1] + 48, playerY[1]);
                            bossActor = spawnActorWithFlag ( (byte) 13, playerX[1] + 120, playerY[1], 0, 0, 4);
                            bossActor.addFlag (16);
                            scriptStep++;
                        }
                        break;
                    case 5:
                        if (! cameraPanning)
                        {
                            if (health[1] > 0)
                            {
                                bossActor.addFlag (16);
                                // fix position after collision box changes
                                int yBefore = bossActor.getY() + bossActor.getProbes() [1] [1] - bossActor.getY();
                                bossActor.setPose (1, false);
                                bossActor.setProbes (collisionBoxes[bossActor.getSpriteId()]);
                                int yAfter = bossActor.getY() + bossActor.getProbes() [1] [1] - bossActor.getY();
                                // bossActor.getY() cancels out, so both values are box [1][1].
                                // Shifting by the difference keeps that edge level when the
                                // animation and boxes change.
                                bossActor.setY ( (short) (bossActor.getY() - (yAfter - yBefore) ) );

                                // At most one type 14 actor exists at a time. It is launched 25 px
                                // ahead and 22 px up.
                                if (bossActor.getPhase() == 0 && boss2 == null)
                                {
                                    boss2 = spawnActor ( (byte) 14, bossActor.getX() + (bossActor.hasFlag (16) ? -25 : 25), bossActor.getY() - 22, (bossActor.hasFlag (16) ? -10 : 10), 0);
                                    if (boss2 != null)
                                        if (bossActor.hasFlag (16) )
                                            boss2.addFlag (16);
                                }
                            }
                            else
                            {
                                bossActor.clearFlag (16);
                                bossActor.setX ( (short) (bossActor.getX() + 3));
                                bossActor.setPose (0, true);
                            }

                            // The actor is removed once its box centre reaches the right edge of
                            // the world.
                            if (bossActor.getX() + collisionBoxes[bossActor.getSpriteId() ] [bossActor.getPose() ] [2] / 2 >= worldWidth)
                            {
                                cameraHeld = true;
                                startCameraPan (cameraX, cameraY, playerX[0], playerY[0]);
                                bossActor.clearFlag (4);
                                bossActor.clearFlag (2);
                                bossActor = null;
                                scriptStep++;
                            }

                            if (boss2 != null && boss2.hasFlag (2) )
                                boss2.setX ( (short) (boss2.getX() - 10));
                        }
                        break;
                    case 6:
                        if (! cameraPanning)
                        {
                            endState = 1;
                            message = getLabel (119);
                            scriptStep++;
                        }
                        break;
                    case 7:
                        if (endState != 1)
                        {
                            startCameraPan (cameraX, cameraY, playerX[1], playerY[1]);
                            scriptWait = 24;
                            scriptStep++;
                        }
                        break;
                    case 8:
                        if (! cameraPanning)
                        {
                            if (scriptWait <= 0)
                                scriptStep++;
                            scriptWait--;
                        }
                        break;
                    case 9:
                        stopMusic();
                        nextScreen = 16;
                        subState = 6;
                        enterScreen ( (byte) 4, false);
                        break;
                    default:
                        break;
                }
            }
        }

        // cheats
        if (infiniteHealth)
            health[activeIndex] = 100;
        // The cheats run after all updates so their values override whatever this frame computed.
        if (infiniteEnergy)
            energyReserve[activeIndex] = 9999;
        if (infiniteLives)
            livesLeft = 3;
        if (infiniteGrenades)
            grenadeCount = 1;

        // items must be non-null up to entityCount.
        for (int j = 0; j < entityCount; j++)
        {
            Entity entity;
            if ( (entity = items[j]).isEnabled() )
            {

                switch (entity.type)
                {
                    default:
                        break;
                    case 102:
                    case 104:
                    case 107:
                        entity.sprite.update (frameDeltaMs);
                        break;
                }
                switch (entity.getType() )
                {
                    default:
                        break;
                    case 103:
                        // The test box is centred on the hero.
                        if (entity.overlaps (playerX[activeIndex] - bounds[2] / 2, playerY[activeIndex] - bounds[3] / 2, bounds[2], bounds[3] ) )
                        {
                            int switchOnIndex;
                            // getSwitchOnId holds the item to switch on, and getSwitchOffId the
                            // item to switch off. A value of 0 or an item that is not found does
                            // nothing.
                            if (entity.getSwitchOnId() > 0 && (switchOnIndex = indexOfItemById (entity.getSwitchOnId() ) ) != -1)
                            {
                                switch (items[switchOnIndex].getType() )
                                {
                                    case 103:
                                    case 104:
                                        items[switchOnIndex].setEnabled (2, true);
                                        break;
                                    // message
                                    case 105:
                                        endState = 1;
                                        // For type 105 the item's image field is used as the label
                                        // index of the message.
                                        message = getLabel (items[switchOnIndex].textId);
                                        setSoftKeys ( (byte) 1, (byte) 3);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            int switchOffIndex;
                            if (entity.getSwitchOffId() > 0 && (switchOffIndex = indexOfItemById (entity.getSwitchOffId() ) ) != -1)
                            {
                                switch (items[switchOffIndex].getType() )
                                {
                                    case 103:
                                    case 104:
                                        items[switchOffIndex].setEnabled (2, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The trigger clears its own selection, so it fires only once.
                            entity.setEnabled (2, false);
                        }
                        break;
                    // save point
                    case 106:
                        // Unlike type 103, this box starts at the hero position instead of being
                        // centred on it.
                        if (entity.overlaps (playerX[activeIndex], playerY[activeIndex], bounds[2], bounds[3]) )
                        {
                            snapshotState ();
                            endState = 1;
                            message = "Game saved";
                            entity.setEnabled (2, false);
                        }
                        break;
                }
            }
        }
    }


	private void updatePhysics() {
		short dx = 0;
		short dy = 0;

		// reset all probeHits flags
		for (int i = 0; i < probeHits.length; i++) {
			probeHits[i] = false;
		}

		// process collision for each hitbox of the active actor
		for (int k = 0; k < boxOffsets[activeIndex].length; k++) {
			// compute which tile cell the hitbox occupies + target cell
			int col = (playerX[activeIndex] + boxOffsets[activeIndex][k][0]) / tileSize;
			int row = (playerY[activeIndex] + boxOffsets[activeIndex][k][1]) / tileSize;
			// prevPlayerY is read here as the actor's Y from before this step (line 170 compares
			// it with playerY). The row it gives lets a fall be swept row by row.
			int prevRow = (prevPlayerY[activeIndex] + boxOffsets[activeIndex][k][1]) / tileSize;

			// check if the cell is within level bounds
			if (col < 0 || col >= mapWidth ||
				row < 0 || row >= mapHeight) {
				// Cells outside the map are skipped, so the map edge never blocks or pushes the
				// actor.
				continue;
			}

			// find a row to block on

			int floorTileIds[] =
			{
				solidTile,
				0,
				dashSpotTile,
				ladderTile,
				blockerDashSpotTile,
				blockerCode,
				doorTileId,
				coinTile
			};

			int blockedRow = -1;

// Tile ids are tried in list order, so an earlier id found on any scanned row wins over a later id
// on a nearer row.
outer_1:	for (int i = 0; i < floorTileIds.length; i++) {
				// When moving down past the old row, every row is checked. For example, prevRow 3
				// and row 5 check rows 3, 4 and 5, so a thin floor is not skipped in one frame.
				if (row > prevRow && prevRow >= 0) {
					// scan every row between the two positions
					for (int scanRow = prevRow; scanRow <= row; scanRow++) {
						if (hasTileAt(col, scanRow, floorTileIds[i])) {
							blockedRow = scanRow;
							break outer_1;
						}
					}
				}
				else if (hasTileAt(col, row, floorTileIds[i])) {
					blockedRow = row;
					break outer_1;
				}
			}

			// Only hitboxes 1, 6 and 7 can land the actor on the row found above.
			if (blockedRow != -1 && (k == 1 || k == 6 || k == 7)) {
				if ((playerFlags[this.activeIndex] & 0x2) != 0 && this.fallVelocity[this.activeIndex] >= 0 && (playerFlags[this.activeIndex] & 0x20) == 0) {
					if ((playerFlags[this.activeIndex] & 0x40) == 0 && (playerFlags[this.activeIndex] & 0x80) == 0) {
						playerFlags[this.activeIndex] &= ~0x2;
					}
					if ((playerFlags[this.activeIndex] & 0x40) != 0 || (playerFlags[this.activeIndex] & 0x80) != 0) {
						if (this.fallVelocity[this.activeIndex] > 0) {
							playerFlags[this.activeIndex] &= ~0x2;
							this.heldFrame[this.activeIndex] = -2;
						}
						// Bits 0x40 and 0x80 are cleared only once the matching animation
						// (frameData 2 or 3) sits on its last frame.
						if (this.poseFrame[this.activeIndex] == this.frameData[this.activeIndex][2].length - 1 && (playerFlags[this.activeIndex] & 0x40) != 0
								|| this.poseFrame[this.activeIndex] == this.frameData[this.activeIndex][3].length - 1 && (playerFlags[this.activeIndex] & 0x80) != 0) {
							if ((playerFlags[this.activeIndex] & 0x10) != 0) {
								if (this.heldFrame[this.activeIndex] == -2) {
									playerFlags[this.activeIndex] &= ~0x40;
									playerFlags[this.activeIndex] &= ~0x80;
									playSound(32);
								}
							} else {
								playerFlags[this.activeIndex] &= ~0x40;
								playerFlags[this.activeIndex] &= ~0x80;
								applyFallDamage(this.playerX[this.activeIndex], this.playerY[this.activeIndex], false);
							}
						}
					}
					if ((playerFlags[this.activeIndex] & 0x400) != 0) {
						this.heldFrame[this.activeIndex] = -2;
					}
					if (blockedRow == -1) {
						this.playerY[this.activeIndex] = (short)(this.tileSize * row + this.tileSize / 2 - this.bounds[3] / 2);
					} else {
						// This snaps the actor to the landing row. For example, tileSize 16, row 5
						// and bounds[3] 20 give 80 + 8 - 10 = 78.
						this.playerY[this.activeIndex] = (short)(this.tileSize * blockedRow + this.tileSize / 2 - this.bounds[3] / 2);
					}
				}
			} else if (hasTileAt(col, row, wallTile) || hasTileAt(col, row, doorTile) || hasTileAt(col, row, itemCode)) {
				// probeHits records only which hitboxes touched a solid tile in this call. The pair
				// checks after the loop depend on it.
				this.probeHits[k] = true;
				if ((k == 0 || k == 4 || k == 5 )&& this.prevPlayerY[this.activeIndex] > this.playerY[this.activeIndex]) {
					// Used only while rising (old Y greater than new). It pushes the top down
					// below the tile: row 3, tileSize 16, playerY 60 and bounds[3] 20 give 64 - 50
					// = 14.
					dy = (short)(this.tileSize * row + this.tileSize - (this.playerY[this.activeIndex] - this.bounds[3] / 2));
				}
				if (k == 3 || k == 5 || k == 7) {
					// This aligns box 3 with the tile's left edge. Box 2 below aligns with the
					// right edge. Boxes 7 and 6 then shift a further 8 px.
					dx = (short)(this.tileSize * col - (this.playerX[this.activeIndex] + this.boxOffsets[this.activeIndex][3][0]));
				}
				if (k == 2 || k == 4 || k == 6) {
					dx = (short)(this.tileSize * col + this.tileSize - (this.playerX[this.activeIndex] + this.boxOffsets[this.activeIndex][2][0]));
				}
				if (k == 7) {
					dx += 8;
				}
				if (k == 6) {
					dx -= 8;
				}
			}

			if ((hasTileAt(col, row, dashSpotTile) || hasTileAt(col, row, blockerDashSpotTile)) && (k == 1 || k == 6 || k == 7)) {
				if (this.activeIndex == 0 && isKeyHeld(ACT_SELECT_HELD) && !isPrintableKey(ACT_SELECT)) {
					resetFlags();
				}
				dashTileX = col;
				dashTileY = row;
				if (hasTileAt(col, row, blockerDashSpotTile)) {
					this.useBlockerAnchors = true;
				}
				if (this.activeIndex == 0) {
					// Bit 8 of messagesShown makes this message appear only the first time the
					// player lands here.
					if ((this.messagesShown & 8) == 0) {
						this.messagesShown |= 8;
						endState = 1;
						this.message = getLabel(87);
					}
					this.dashReady = true;
				}
				if ((playerFlags[this.activeIndex] & 0x2) != 0 && this.fallVelocity[this.activeIndex] >= 0 && (playerFlags[this.activeIndex] & 0x20) == 0) {
					if ((playerFlags[this.activeIndex] & 0x40) == 0 && (playerFlags[this.activeIndex] & 0x80) == 0) {
						playerFlags[this.activeIndex] &= ~0x2;
					}
					if ((playerFlags[this.activeIndex] & 0x40) != 0 || (playerFlags[this.activeIndex] & 0x80) != 0) {
						if (this.fallVelocity[this.activeIndex] > 0) {
							playerFlags[this.activeIndex] &= ~0x2;
							this.heldFrame[this.activeIndex] = -2;
						}
						if (this.poseFrame[this.activeIndex] == this.frameData[this.activeIndex][2].length - 1 && (playerFlags[this.activeIndex] & 0x40) != 0
								|| this.poseFrame[this.activeIndex] == this.frameData[this.activeIndex][3].length - 1 && (playerFlags[this.activeIndex] & 0x80) != 0
								|| (playerFlags[this.activeIndex] & 0x10) != 0) {
							playerFlags[this.activeIndex] &= ~0x40;
							playerFlags[this.activeIndex] &= ~0x80;
							applyFallDamage(this.playerX[this.activeIndex], this.playerY[this.activeIndex], false);
						}
					}
					if ((playerFlags[this.activeIndex] & 0x400) != 0) {
						this.heldFrame[this.activeIndex] = -2;
					}
					this.playerY[this.activeIndex] = (short)(this.tileSize * row + this.tileSize / 2 - this.bounds[3] / 2);
				}
			}
			// This applies only in the 0x20 state and only once the actor is below the top edge of
			// the row.
			if ((hasTileAt(col, row, ladderTile) || hasTileAt(col, row, blockerCode)) && (playerFlags[this.activeIndex] & 0x20) != 0 && this.playerY[this.activeIndex] > row * this.tileSize) {
				dashTileX = col;
				dashTileY = row;
				if (this.heldFrame[this.activeIndex] != -2) {
					int dir = (playerFlags[this.activeIndex] & 0x4) != 0 ? -1 : 1;
					// The actor is placed 16 px from dashTarget[0], on the side opposite to
					// facing.
					this.playerX[this.activeIndex] = (short)(this.dashTarget[0] - 16 * dir);
				}
				this.heldFrame[this.activeIndex] = -2;
				// Bit 0x20 stays set until animation 5 reaches its last frame.
				if (this.poseFrame[this.activeIndex] == this.frameData[this.activeIndex][5].length - 1) {
					playerFlags[this.activeIndex] &= ~0x20;
				}
				if ((playerFlags[this.activeIndex] & 0x2) != 0 && this.fallVelocity[this.activeIndex] >= 0 && (playerFlags[this.activeIndex] & 0x20) == 0) {
					if ((playerFlags[this.activeIndex] & 0x40) == 0 && (playerFlags[this.activeIndex] & 0x80) == 0) {
						playerFlags[this.activeIndex] &= ~0x2;
					}
					if ((playerFlags[this.activeIndex] & 0x40) != 0 || (playerFlags[this.activeIndex] & 0x80) != 0) {
						if (this.fallVelocity[this.activeIndex] > 0) {
							playerFlags[this.activeIndex] &= ~0x2;
							this.heldFrame[this.activeIndex] = -2;
						}
						if (this.poseFrame[this.activeIndex] == this.frameData[this.activeIndex][2].length - 1 && (playerFlags[this.activeIndex] & 0x40) != 0
								|| this.poseFrame[this.activeIndex] == this.frameData[this.activeIndex][3].length - 1 && (playerFlags[this.activeIndex] & 0x80) != 0
								|| (playerFlags[this.activeIndex] & 0x10) != 0) {
							playerFlags[this.activeIndex] &= ~0x40;
							playerFlags[this.activeIndex] &= ~0x80;
							playSound(32);
						}
					}
					if ((playerFlags[this.activeIndex] & 0x400) != 0) {
						this.heldFrame[this.activeIndex] = -2;
					}
					this.playerY[this.activeIndex] = (short)(this.tileSize * row + this.tileSize / 2 - this.bounds[3] / 2);
				}
			}
		}

		// A head hit while not in state 0x2 cancels the vertical push.
		if ((this.probeHits[0] || this.probeHits[4] || this.probeHits[5]) && dy != 0 && (playerFlags[this.activeIndex] & 0x2) == 0) {
			dy = 0;
		}
		// Opposing boxes that are both blocked cancel each other's push, so the actor is not
		// shoved through a gap narrower than itself.
		if (this.probeHits[0] && this.probeHits[1] || this.probeHits[4] && this.probeHits[6] || this.probeHits[5] && this.probeHits[7]) {
			dy = 0;
		}
		if (this.probeHits[2] && this.probeHits[3] || this.probeHits[4] && this.probeHits[5] || this.probeHits[6] && this.probeHits[7]) {
			dx = 0;
		}
		// A head hit while rising stops upward speed, except when only corner pairs touched.
		if ((this.probeHits[0] || this.probeHits[4] || this.probeHits[5]) && (!this.probeHits[4] || !this.probeHits[2]) && (!this.probeHits[5] || !this.probeHits[3]) && (!this.probeHits[2] || !this.probeHits[6]) && (!this.probeHits[3] || !this.probeHits[7]) && (!this.probeHits[4] || !this.probeHits[6]) && (!this.probeHits[5] || !this.probeHits[7]) && this.fallVelocity[this.activeIndex] < 0) {
			this.fallVelocity[this.activeIndex] = 0;
		}

		this.playerX[this.activeIndex] += dx;
		this.playerY[this.activeIndex] += dy;
		// State 0x2 with no other state bit set switches to 0x400. savedPos keeps the position
		// where that began.
		if ((playerFlags[this.activeIndex] & 0x2) != 0 && (playerFlags[this.activeIndex] & 0x40) == 0 && (playerFlags[this.activeIndex] & 0x80) == 0 && (playerFlags[this.activeIndex] & 0x400) == 0 && (playerFlags[this.activeIndex] & 0x100) == 0 && (playerFlags[this.activeIndex] & 0x20) == 0 && (playerFlags[this.activeIndex] & 0x10) == 0 && (playerFlags[this.activeIndex] & 0x800) == 0 && (playerFlags[this.activeIndex] & 0x200) == 0) {
			playerFlags[this.activeIndex] |= 0x400;
			this.heldFrame[this.activeIndex] = -1;
			this.poseFrame[this.activeIndex] = -1;
			this.fallVelocity[this.activeIndex] = 0;
			this.savedPos[0] = this.playerX[this.activeIndex];
			this.savedPos[1] = this.playerY[this.activeIndex];
		}
		if ((playerFlags[this.activeIndex] & 0x10) != 0 && (playerFlags[this.activeIndex] & 0x2) != 0 && this.heldFrame[this.activeIndex] == -2) {
			this.heldFrame[this.activeIndex] = -1;
		}
		short pastCameraX = this.cameraX;
		short pastCameraY = this.cameraY;
		if (!this.cameraHeld) {
			int cameraSpeed = 7;
			if (isKeyHeld(ACT_JUMP_RIGHT) || isKeyHeld(ACT_JUMP_LEFT)) {
				cameraSpeed = 10;
			}
			// The camera leads the actor by 48 px in the facing direction, where bit 0x4 means
			// facing left. It closes the gap at 7 px a step, 10 with a move key held, or double
			// that with doubleSpeed. It jumps straight to the target when it is within one step.
			if ((playerFlags[this.activeIndex] & 0x4) == 0 && this.playerX[this.activeIndex] > this.cameraX - 48) {
				if (this.playerX[this.activeIndex] > this.cameraX - 48 + ((playerFlags[this.activeIndex] & 0x20) != 0 ? this.dashStepX : (byte) cameraSpeed)) {
					this.cameraX += (playerFlags[this.activeIndex] & 0x20) != 0 ? cameraSpeed + this.dashStepX : cameraSpeed * (this.doubleSpeed ? 2 : 1);
				} else {
					this.cameraX = (short)(this.playerX[this.activeIndex] + 48);
				}
			} else if ((playerFlags[this.activeIndex] & 0x4) == 0) {
				this.cameraX = (short)(this.playerX[this.activeIndex] + 48);
			} else if ((playerFlags[this.activeIndex] & 0x4) != 0 && this.playerX[this.activeIndex] < this.cameraX + 48) {
				if (this.playerX[this.activeIndex] < this.cameraX + 48 - ((playerFlags[this.activeIndex] & 0x20) != 0 ? this.dashStepX : (byte) cameraSpeed)) {
					this.cameraX -= (playerFlags[this.activeIndex] & 0x20) != 0 ? cameraSpeed + this.dashStepX : cameraSpeed * (this.doubleSpeed ? 2 : 1);
				} else {
					this.cameraX = (short)(this.playerX[this.activeIndex] - 48);
				}
			} else if ((playerFlags[this.activeIndex] & 0x4) != 0) {
				this.cameraX = (short)(this.playerX[this.activeIndex] - 48);
			}
			// This is a vertical dead zone of ±9 px around the camera.
			if (this.playerY[this.activeIndex] > this.cameraY + 9) {
				this.cameraY = (short)(this.playerY[this.activeIndex] - 9);
			} else if (this.playerY[this.activeIndex] < this.cameraY - 9) {
				this.cameraY = (short)(this.playerY[this.activeIndex] + 9);
			}
		}
		// While the boss-level type 22 actor is dead, the camera centres on it. An active pan below
		// still overrides this.
		if (this.bossLevel && this.bossActor != null && this.bossActor.type == 22 && this.bossActor.health <= 0 && !this.cameraPanning) {
			this.cameraX = this.bossActor.x;
			this.cameraY = this.bossActor.y;
		}
		// scripted camera pan, positions kept in thousandths
		if (this.cameraPanning) {
			// camPanX and camPanY hold the pan's x and y.
			this.camPanX += this.camStepX * this.camDirX;
			this.camPanY += this.camStepY * this.camDirY;
			if (this.camDirX < 0) {
				// An overshoot is snapped to exactly target × 1000, so the division equals the
				// target. For example, target 200, step 3500 and dir -1 take 202000 to 198500, and
				// 198 ≤ 200 gives 200000.
				if (this.camPanX / 1000 <= this.camTargetX) {
					this.camPanX = this.camTargetX * 1000;
				}
			} else if (this.camPanX / 1000 >= this.camTargetX) {
				this.camPanX = this.camTargetX * 1000;
			}
			if (this.camDirY < 0) {
				if (this.camPanY / 1000 <= this.camTargetY) {
					this.camPanY = this.camTargetY * 1000;
				}
			} else if (this.camPanY / 1000 >= this.camTargetY) {
				this.camPanY = this.camTargetY * 1000;
			}
			if (this.camPanX / 1000 == this.camTargetX && this.camPanY / 1000 == this.camTargetY) {
				// For currentLevel 4 or 5, arriving at the target starts a second pan back to the
				// actor's lead point.
				if ((this.currentLevel == 4 || this.currentLevel == 5) && this.camTargetX != this.playerX[this.activeIndex] + ((playerFlags[this.activeIndex] & 0x4) != 0 ? -48 : 48) && this.camTargetY != this.playerY[this.activeIndex]) {
					this.startCameraPan(this.camTargetX, this.camTargetY, this.playerX[this.activeIndex] + ((playerFlags[this.activeIndex] & 0x4) != 0 ? -48 : 48), this.playerY[this.activeIndex]);
					if (this.currentLevel == 5) {
						endState = 1;
						this.message = getLabel(115);
						this.setSoftKeys((byte)1, (byte)3);
						this.cameraPanning = false;
					}
					try {
						Thread.sleep(1000L);
					} catch (Exception ex) {
						new StringBuffer().append("Thread sleep error: ").append(ex);
					}
				} else {
					this.cameraPanning = false;
				}
				if (this.fullRedraw) {
					this.fullRedraw = false;
				}
			}
			this.cameraX = (short)(this.camPanX / 1000);
			this.cameraY = (short)(this.camPanY / 1000);
		}
		// The camera centre is kept 120 and 160 px from the world edges, half of the 240 by 320
		// sizes tested below.
		if (this.cameraX < 120) {
			this.cameraX = 120;
		} else if (this.cameraX > this.worldWidth - 120) {
			this.cameraX = (short)(this.worldWidth - 120);
		}
		if (this.cameraY < 160) {
			this.cameraY = 160;
		} else if (this.cameraY > this.worldHeight - 160) {
			this.cameraY = (short)(this.worldHeight - 160);
		}
		// A world smaller than those sizes gets a fixed centre. This overrides the clamp above,
		// whose upper bound would fall below its lower one.
		if (this.worldWidth < 240) {
			this.cameraX = 120;
		}
		if (this.worldHeight < 320) {
			this.cameraY = 160;
		}
		// halfX and halfY follow at half the camera motion. Integer division truncates, so a 7 px
		// move adds 3.
		this.halfX += (this.cameraX - pastCameraX) / 2;
		this.halfY += (this.cameraY - pastCameraY) / 2;
		// Hitboxes are rebuilt only after position and camera are final for this step.
		this.computeHitBoxes();
		this.updateActors();
		this.updateShots();
	}



    private void handleCollisions()
    {

        // Both flags are rebuilt on every call, so they only reflect contacts found in this pass.
        touchingDoor = false;
        touchingSwitch = false;

        // The condition is tested on each pass, so the scan stops as soon as bit 0x8 of the active
        // character is cleared.
        for(int i = 0; i < actors.length && (playerFlags[activeIndex] & 0x8) != 0; i++)
        {
            Actor actor = actors[i];

            // On boss levels, contacts stop being handled once the player actor's energy runs out.
            if(bossLevel && bossActor!=null && bossActor.health <= 0)
                break;

            // Only actors with both flags 4 and 2 take part in contacts.
            if(!actor.hasFlag(4) || !actor.hasFlag(2))
                continue;

            if(actor.type == 21 || actor.type == 22)
            {
                if(actor.type != 21 || bossActor == null) {
                    if (actor.type == 22) {
                        int x = playerX[activeIndex] - bounds[2] / 2;
                        int y = playerY[activeIndex] + bounds[3] / 2;
                        int w = bounds[2];
                        int h = bounds[3];
                        int boxX = actor.x - collisionBoxes[actor.spriteId][1][2] / 2;
                        int boxY = actor.y + collisionBoxes[actor.spriteId][1][3] / 2;
                        int boxWidth = collisionBoxes[actor.spriteId][1][2];
                        // Box height is the distance from the actor's point down to the bossRestY
                        // height, so a different bossRestY changes the hit area.
                        int boxHeight = computeDistance(actor.x, actor.y + bounds[3] / 2, actor.x, bossRestY);
                        if (x >= boxX - w && x < boxX + boxWidth && y >= boxY - h && y < boxY + boxHeight && ((playerFlags[activeIndex] & 0x800) == 0) && ((playerFlags[activeIndex] & 0x2000) == 0)) {
                            if ((playerFlags[activeIndex] & 0x20) == 0) {
                                if ((playerFlags[activeIndex] & 0x10) == 0) {
                                    playerFlags[activeIndex] &= ~0x40;
                                    playerFlags[activeIndex] &= ~0x80;
                                } else if (playerX[activeIndex] < bossActor.x)
                                    playerFlags[activeIndex] &= ~4;
                                else
                                    playerFlags[activeIndex] |= 4;
                                playerFlags[activeIndex] &= ~0x400;
                                playerFlags[activeIndex] &= ~0x200;
                                playerFlags[activeIndex] &= ~0x100;
                                playerFlags[activeIndex] &= ~0x1000;
                                heldFrame[activeIndex] = -1;
                                playerFlags[activeIndex] |= 0x800;
                                playerFlags[activeIndex] |= 0x2000;
                                knockbackTimer[activeIndex] = 6;
                                invulnerableTimer[activeIndex] = (byte) (knockbackTimer[activeIndex] + 6);
                                if (playerX[activeIndex] < actor.x)
                                    playerX[activeIndex] -= (playerSheets[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                                else
                                    playerX[activeIndex] += (playerSheets[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                                playSound(15);
                            }
                            if (!cameraPanning && loaded) {
                                adjustEnergy(-50);
                            }
                        }
                    }
                    continue;
                }
                int x = playerX[activeIndex] - (bounds[2] / 2);
                int y = playerY[activeIndex] - bounds[3];
                int w = bounds[2];
                int h = bounds[3];
                // The box reaches from the actor toward a point 35 pixels on the side set by the
                // player's flag 16, so its length follows the player's position and facing.
                int boxX = bossActor.hasFlag(16)?(actor.x - collisionBoxes[actor.spriteId][actor.frame][2] / 2):(bossActor.x + 35);
                int boxY = actor.y - collisionBoxes[actor.spriteId][actor.frame][3] / 2;
                int boxWidth = computeDistance(actor.x, actor.y, bossActor.hasFlag(16)?(bossActor.x - 35):(bossActor.x + 35), actor.y);
                int boxHeight = collisionBoxes[actor.spriteId][0][3];

                if(x >= boxX - w && x < boxX + boxWidth && y >= boxY - h && y < boxY + boxHeight)
                {
                    if((playerFlags[activeIndex]&0x800)==0 && (playerFlags[activeIndex]&0x2000)==0) {
                        if ((playerFlags[activeIndex] & 0x20) == 0) {
                            if ((playerFlags[activeIndex] & 0x10) == 0) {
                                playerFlags[activeIndex] &= ~0x40;
                                playerFlags[activeIndex] &= ~0x80;
                            } else if (playerX[activeIndex] < bossActor.x)
                                playerFlags[activeIndex] &= ~4;
                            else
                                playerFlags[activeIndex] |= 4;
                            playerFlags[activeIndex] &= ~0x400;
                            playerFlags[activeIndex] &= ~0x200;
                            playerFlags[activeIndex] &= ~0x100;
                            playerFlags[activeIndex] &= ~0x1000;
                            heldFrame[activeIndex] = -1;
                            playerFlags[activeIndex] |= 0x800;
                            knockbackTimer[activeIndex] = 6;
                            if (playerX[activeIndex] < bossActor.x)
                                playerX[activeIndex] -= (playerSheets[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                            else
                                playerX[activeIndex] += (playerSheets[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                            playSound(15);
                        }
                    }
                    if (!cameraPanning && loaded) {
                        // Damage is applied on every pass inside the box, even while knockback
                        // bits 0x800 or 0x2000 are already set; only the knockback is skipped.
                        adjustEnergy(-(2 + regenRate));
                    }
                }
                continue;
            }

            // Width reduces to boxOffsets[3][0] - boxOffsets[2][0] and height to boxOffsets[1][1]
            // - boxOffsets[0][1], because the playerX terms cancel; the box corner is at (playerX
            // + [2][0], playerY + [0][1]).
            if(!actor.intersects(playerX[activeIndex] + boxOffsets[activeIndex][2][0], playerY[activeIndex] + boxOffsets[activeIndex][0][1],
                    playerX[activeIndex] + boxOffsets[activeIndex][3][0] - (playerX[activeIndex] + boxOffsets[activeIndex][2][0]),
                    playerX[activeIndex] + boxOffsets[activeIndex][1][1] - (playerX[activeIndex] + boxOffsets[activeIndex][0][1])))
                continue;

            switch(actor.type)
            {
            default:
                break;

            case 8: // '\b'
            {
                // Pushes the player away from the actor, only onto passable tiles
                byte phasePercent[] = {
                        20, 40, 80, 100, 60, 30, 30, 10, 0, 0, 0, 0
                };

                if (!cameraPanning && loaded)
                    adjustEnergy(-(30 * phasePercent[actor.getPhase()] / 100));

                // Push distance is half the frame width scaled by the same table, e.g. width 40 at
                // animFrame 2 (80) gives 40 / 2 * 80 / 100 = 16 pixels; damage above is 30 * 80 /
                // 100 = 24.
                int pushDistance = collisionBoxes[actor.spriteId][actor.frame][2] / 2 * phasePercent[actor.getPhase()] / 100;
                // Tiles are 24 pixels wide, so dividing by 24 gives the tile row and column; the
                // push is applied only if the target column is inside the map and walkable.
                int row = playerY[activeIndex] / 24;

                if(playerX[activeIndex] <= actor.x) {
                    int column = (playerX[activeIndex] - pushDistance) / 24;
                    if(column > 0 && hasTileAt(column, row, emptyCode))
                        playerX[activeIndex] -= pushDistance;
                    break;
                }
                int column = (playerX[activeIndex] + pushDistance) / 24;
                if(column < mapWidth - 1 && hasTileAt(column, row, emptyCode))
                    playerX[activeIndex] += pushDistance;
                break;
            }

            case 0: // '\0'
            case 1: // '\001'
            case 5: // '\005'
            case 9: // '\t'
            case 11: // '\013'
            case 13: // '\r'
            case 23:
            case 24:
            case 28: // '\034'

                // Contact damage is skipped for a dead character, during knockback (0x800, 0x2000)
                // or while bit 0x20 is set.
                if(health[activeIndex] <= 0)
                    break;
                if((playerFlags[activeIndex] & 0x800) != 0)
                    break;
                if((playerFlags[activeIndex] & 0x20) != 0)
                    break;
                if((playerFlags[activeIndex] & 0x2000) != 0)
                    break;
                // Types 23 and 24 hurt only after being triggered and while their own energy is
                // above zero.
                if((actor.type == 24 || actor.type == 23) && (!actor.visible || actor.health <= 0))
                    break;

                if((playerFlags[activeIndex] & 0x10) == 0) {
                    playerFlags[activeIndex] &= ~0x40;
                    playerFlags[activeIndex] &= ~0x80;
                }

                playerFlags[activeIndex] &= ~0x400;
                playerFlags[activeIndex] &= ~0x200;
                playerFlags[activeIndex] &= ~0x100;
                playerFlags[activeIndex] &= ~0x1000;

                heldFrame[activeIndex] = -1;
                playerFlags[activeIndex]  |= 0x800;
                playerFlags[activeIndex]  |= 0x2000;
                knockbackTimer[activeIndex] = 6;
                // Sets invulnerableTimer to 6 + 20 = 26; the other contact paths use 6 + 6 = 12.
                invulnerableTimer[activeIndex] = (byte)(knockbackTimer[activeIndex] + 20);
                if(playerX[activeIndex] < actor.x)
                    playerX[activeIndex] -= 2;
                else
                    playerX[activeIndex] += 2;

                if(!cameraPanning && loaded) {
                    // Type 1 in state 2 deals 30 only when the player is on the side given by the
                    // actor's flag 16; otherwise it falls through to 15.
                    if (actor.type == 1 && actor.state == 2 && (((actor.hasFlag(16) == false && (actor.x < playerX[activeIndex]))) || (actor.hasFlag(16) == true && actor.x > playerX[activeIndex])))
                        adjustEnergy(-30);
                    else if(actor.type == 11)
                        adjustEnergy(-30);
                    else if(actor.type == 23)
                        adjustEnergy(-49);
                    else if(actor.type == 24)
                        adjustEnergy(-49);
                    else
                        adjustEnergy(-15);
                }
                // Flag 512 keeps stunTimer from being restarted while it is already set, and dead
                // actors never get it.
                if(!actor.hasFlag(512) && actor.health > 0)
                {
                    actor.addFlag(512);
                    actor.stunTimer = 6;
                }
                if(activeIndex == 0)
                    playSound(15);
                else
                if(activeIndex == 1)
                    playSound(16);
                break;

            case 2: // '\002'
            case 10: // '\n'
            case 12: // '\f'
            case 14: // '\016'
            case 30:
                // Already in knockback: this contact drains half of the current health instead,
                // and the actor is spent by clearing flag 2.
                if((playerFlags[activeIndex] & 0x800) != 0 || (playerFlags[activeIndex] & 0x2000) != 0)
                {
                    if(!cameraPanning && loaded)
                        adjustEnergy(-(health[activeIndex] / 2));
                    actor.clearFlag(2);
                    break;
                }
                if((playerFlags[activeIndex] & 0x20) == 0)
                {
                    if((playerFlags[activeIndex] & 0x10) == 0)
                    {
                        playerFlags[activeIndex] &= ~0x40;
                        playerFlags[activeIndex] &= ~0x80;
                    }
                    playerFlags[activeIndex] &= ~0x400;
                    playerFlags[activeIndex] &= ~0x200;
                    playerFlags[activeIndex] &= ~0x100;
                    playerFlags[activeIndex] &= ~0x1000;
                    heldFrame[activeIndex] = -1;
                    playerFlags[activeIndex] |= 0x800;
                    playerFlags[activeIndex] |= 0x2000;
                    knockbackTimer[activeIndex] = 6;
                    invulnerableTimer[activeIndex] = (byte)(knockbackTimer[activeIndex] + 6);
                    // On boss levels the character gets the knockback state without being pushed
                    // sideways.
                    if(!bossLevel) {
                        if (playerX[activeIndex] < actor.x)
                            playerX[activeIndex] -= (playerSheets[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                        else
                            playerX[activeIndex] += (playerSheets[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                    }
                }
                // When ended is set, health drops to zero and the knockback bits are cleared so
                // the knockback does not continue.
                if(ended)
                {
                    health[activeIndex] = 0;
                    playerFlags[activeIndex] &= ~0x800;
                    playerFlags[activeIndex] &= ~0x2000;
                } else
                if(!cameraPanning && loaded) {
                    if (actor.type == 30)
                        adjustEnergy(-75);
                    else
                    if (actor.type == 12)
                        adjustEnergy(-50);
                    else
                        adjustEnergy(-45);
                    if(activeIndex == 0)
                        playSound(15);
                    else
                    if(activeIndex == 1)
                        playSound(16);
                }
                // Clearing flag 2 makes the actor fail the check above on later passes, so each
                // one hits only once.
                actor.clearFlag(2);
                break;

            case 3: // '\003'
                // A blocked entry or any of bits 2, 0x40 or 0x80 skips the contact, so touchingDoor
                // stays false.
                if(doorOpened[actor.state] || (playerFlags[activeIndex] & 2) != 0 || (playerFlags[activeIndex] & 0x40) != 0 || (playerFlags[activeIndex] & 0x80) != 0)
                    break;
                touchingDoor = true;
                doorIndex = actor.state;
                // Alignment bit 4 makes message 86 appear only on the first contact; later
                // contacts only set touchingDoor and doorIndex.
                if((messagesShown & 4) == 0)
                {
                    messagesShown |= 4;
                    endState = 1;
                    message = getLabel(86);
                    setSoftKeys((byte)1, (byte)3);
                }
                break;

            case 4: // '\004'
                // State 1 marks the pickup as taken, so its energy is added to pendingEnergy and
                // itemCount grows only once.
                if(actor.state != 1)
                {
                    actor.state = 1;
                    actor.visible = true;
                    pendingEnergy[activeIndex] += actor.health;
                    itemCount++;
                }
                break;

            case 15: // '\017'
                if(activated[actor.state] || (playerFlags[activeIndex] & 2) != 0 || ended)
                    break;
                touchingSwitch = true;
                switchIndex = actor.state;
                // Message 90 is shown once and only for character index 1, but touchingSwitch is
                // set for either.
                if((messagesShown & 0x40) == 0 && activeIndex == 1)
                {
                    messagesShown |= 0x40;
                    endState = 1;
                    message = getLabel(90);
                    setSoftKeys((byte)1, (byte)3);
                }
                break;

            case 19: // '\023'
                if(activeIndex != 0)
                    break;
                actor.clearFlag(2);
                kills++;
                grenadeCount++;
                boolean playPickupSound = true;
                // grenadeCount is raised first, so with currentLevel 4 message 112 appears only
                // while the count is below 2, that is on the first pickup.
                if(currentLevel == 4)
                {
                    if(grenadeCount < 2)
                    {
                        endState = 1;
                        message = getLabel(112);
                        setSoftKeys((byte)1, (byte)3);
                        playPickupSound = false;
                    }
                } else
                if((messagesShown & 0x10) == 0)
                {
                    messagesShown |= 0x10;
                    endState = 1;
                    message = getLabel(88);
                    setSoftKeys((byte)1, (byte)3);
                    ammoBlinking = true;
                    playPickupSound = false;
                }
                // The sound or item 18 is chosen only when no message was raised on this pickup.
                if(playPickupSound)
                    playSound(18);
                break;

            case 16: // '\020'
                // The first contact only shows message 89; later contacts do the actions below.
                if((messagesShown & 0x20) == 0)
                {
                    messagesShown |= 0x20;
                    endState = 1;
                    message = getLabel(89);
                    setSoftKeys((byte)1, (byte)3);
                } else
                if(currentLevel == 12 && !ended)
                {
                    playerFlags[activeIndex] &= ~0x40;
                    playerFlags[activeIndex] &= ~0x80;
                    heldFrame[activeIndex] = -1;
                    computeHitBoxes();
                    int ground[] = findGroundY(activeIndex, boxOffsets[activeIndex][6][1]);
                    // Snaps the feet to the ground row plus 12, e.g. ground 240 and offset 30
                    // gives 222.
                    playerY[activeIndex] = (short)((ground[0] - boxOffsets[activeIndex][6][1]) + 12);
                    ended = true;
                    // Remember the nearest type-15 actor
                    int nearestDistance = worldWidth;
                    // Only type-15 actors closer than worldWidth count; if none is closer,
                    // endingWalkX keeps its old value.
                    for(int j = 0; j < actors.length; j++)
                        if(actors[j].type == 15)
                        {
                            int distance = computeDistance(playerX[activeIndex], playerY[activeIndex], actors[j].x, actors[j].y);
                            if(distance < nearestDistance)
                            {
                                endingWalkX = actors[j].x;
                                nearestDistance = computeDistance(playerX[activeIndex], playerY[activeIndex], actors[j].x, actors[j].y);
                            }
                        }

                    actor.clearFlag(2);
                    break;
                } else
                {
                    stopMusic();
                    nextScreen = 16;
                    subState = 6;
                    enterScreen((byte)4, false);
                    return;
                }
                break;
            }
        }

    }


    private void showHelpPage(int j) {
        confirmState = 1;
        pageText = getLabel(j);
        // Title text is wrapped with fonts[1] to a width of 210 pixels before the HUD frames are
        // set.
        wrappedLines = fonts[1].wrapText(pageText, 210, false);
        scrollOffset = 97;
        scrollUpAllowed = false;
        bottomHintVisible = false;
        setSoftKeys((byte)-1, (byte)2);
    }


    private void resetState()
    {
        canContinue = false;
        pageText = null;
        wrappedLines = null;
        // Kept at this value when resuming a save; a fresh start sets it to 0 below.
        elapsedTime = 1000000L;
        if(!hasSave)
        {
            itemCount = 0;
            killCount = 0;
            kills = 0;
            savedItemCount = 0;
            savedKillCount = 0;
            savedKills = 0;
            levelTime = 0;
            elapsedTime = 0L;
        } else
        {
            itemCount = savedItemCount;
            killCount = savedKillCount;
            kills = savedKills;
        }
        currentPose = -1;
        frameCounter = 0;
        endState = -1;
        closeDialog();
        animState[0] = 0;
        animState[1] = 0;
        fallVelocity[0] = 10;
        fallVelocity[1] = 10;
        // True for any level up to 14; a level past 14 falls through to the restart at level 1
        // below.
        if(currentLevel - 1 < 14)
        {
            if(currentLevel == 14)
                bossRestY = 0;
            if(hasSave)
            {
                // For player 0 each negative mask clears one bit: -5 is ~0x4, -65 is ~0x40, -129
                // is ~0x80, and so on to -33, which is ~0x20. Bit 0x4 follows the held button, and
                // 0x8 and 0x4000 are set.
                playerFlags[0] &= ~0x10;
                if(startFacingLeft[0])
                    playerFlags[0] |= 4;
                else
                    playerFlags[0] &= -5;
                playerFlags[0] |= 8;
                playerFlags[0] &= -65;
                playerFlags[0] &= -129;
                playerFlags[0] &= -1025;
                playerFlags[0] &= -2049;
                playerFlags[0] &= -8193;
                playerFlags[0] &= -4097;
                playerFlags[0] &= -513;
                playerFlags[0] &= -33;
                playerFlags[0] |= 0x4000;
                playerFlags[1] &= -17;
                if(startFacingLeft[1])
                    playerFlags[1] |= 4;
                else
                    playerFlags[1] &= -5;
                playerFlags[1] |= 8;
                playerFlags[1] &= -65;
                playerFlags[1] &= -129;
                playerFlags[1] &= -1025;
                playerFlags[1] &= -2049;
                playerFlags[1] &= -8193;
                playerFlags[1] &= -4097;
                playerFlags[1] |= 0x4000;
                health[0] = 100;
                health[1] = 100;
                if(playerSprites[0] != null)
                    playerSprites[0].setAnimation(12, -1);
                if(twoPlayers)
                    playerSprites[1].setAnimation(12, -1);
                actorFrames[0] = (byte)(bossLevel ? 11 : 25);
                if(currentLevel == 5)
                    playerSprites[1].setAnimation(11, -1);
                computeHitBoxes();
                dyingTimer = 0;
                shotCooldown = 0;
                // Bit 0x10 was cleared at the top of this block and is set again here only in hard
                // mode, so this must stay after the clearing.
                if(bossLevel)
                    playerFlags[0] |= 0x10;
                hoverFuel = 100;
                hovering = false;
                chargeLocked = false;
                poseFrame[0] = 0;
                poseFrame[1] = 0;
                lastPose[0] = -1;
                lastPose[1] = -1;
                heldFrame[0] = -1;
                heldFrame[1] = -1;
                ammo[0] = 0;
                ammo[1] = 0;
                knockbackTimer[0] = 0;
                knockbackTimer[1] = 0;
                invulnerableTimer[0] = 0;
                invulnerableTimer[1] = 0;
                activeIndex = savedActiveIndex;
                playerX[0] = savedPlayerX[0];
                playerX[1] = savedPlayerX[1];
                playerY[0] = savedPlayerY[0];
                playerY[1] = savedPlayerY[1];
                // Only the active player's prevPlayerX and prevPlayerY slots are seeded, from that
                // player's restored position.
                prevPlayerX[activeIndex] = playerX[activeIndex];
                prevPlayerY[activeIndex] = playerY[activeIndex];
                // Camera is offset 48 in x and 9 in y from the active player; a player at x 100
                // puts cameraX at 148.
                cameraX = (short)(playerX[activeIndex] + 48);
                cameraY = (short)(playerY[activeIndex] + 9);
                energyReserve[0] = savedEnergy[0];
                energyReserve[1] = savedEnergy[1];
                grenadeCount = savedGrenades;
                // Restore spawn, pickup and door points from the copies taken at level load; each
                // source table must be at least as long as its target.
                int i = 0;
                for(; i < spawnTable.length; i++)
                {
                    spawnTable[i][0] = initialSpawns[i][0];
                    spawnTable[i][1] = initialSpawns[i][1];
                }
                i = 0;
                for(; i < itemPoints.length; i++)
                {
                    itemPoints[i][0] = savedPickups[i][0];
                    itemPoints[i][1] = savedPickups[i][1];
                }
                i = 0;
                for(; i < doorPoints.length; i++)
                {
                    doorPoints[i][0] = initialItems[i][0];
                    doorPoints[i][1] = initialItems[i][1];
                }
                // Clear flag 2 on every actor of a kind saveRespawnList records, then respawn one
                // actor per saved (kind, x, y) triple; savedActorCount is the triple count.
                if(savedActorCount > 0)
                {
                    int l = 0;
                    for(; l < actors.length; l++)
                    {
                        if(isRespawnType(actors[l].type))
                            actors[l].clearFlag(2);
                    }
                    // respawn the actors stored by saveRespawnList()
                    l = 0;
                    for(; l < savedActorCount; l++)
                    {
                        Actor actor = spawnActorWithFlag((byte)savedActors[l * 3], savedActors[l * 3 + 1], savedActors[l * 3 + 2], 0, 0, 0);
                        short kind;
                        // Point values here mirror those runScript assigns for the same kinds and
                        // levels.
                        if((kind = savedActors[l * 3]) == 27)
                        {
                            actor.health = 350;
                            continue;
                        }
                        if(kind == 1)
                        {
                            actor.health = 600;
                        } else
                        if(kind == 28)
                        {
                            if(currentLevel > 10)
                            {
                                actor.health = 150;
                            }
                        } else
                        if(kind == 13)
                        {
                            if(currentLevel > 5 && currentLevel < 10)
                            {
                                actor.health = 150;
                            } else
                            if(currentLevel > 10)
                            {
                                actor.health = 200;
                            }
                        } else
                        if(kind == 0)
                        {
                            if(currentLevel > 5 && currentLevel < 10)
                            {
                                actor.health = 120;
                            } else
                            if(currentLevel > 10)
                            {
                                actor.health = 150;
                            }
                        }
                    }
                }
                i = 0;
                for(; i < actors.length; i++)
                {
                    byte type;
                    // These kinds lose flags 2 and 4; every actor loses 524288, 1024 and 512.
                    if((type = actors[i].type) == 2 || type == 4 || type == 7 || type == 8 || type == 10 || type == 12 || type == 14 || type == 30 || type == 21)
                    {
                        actors[i].clearFlag(2);
                        actors[i].clearFlag(4);
                    }
                    actors[i].clearFlag(524288);
                    actors[i].clearFlag(1024);
                    actors[i].clearFlag(512);
                }
                if(bossLevel)
                {
                    if(currentLevel == 14)
                    {
                        bossActor.addFlag(16384);
                        bossActor.clearFlag(32768);
                        bossActor.clearFlag(65536);
                        bossActor.clearFlag(131072);
                        bossActor.state = 0;
                        bossActor.cooldown = 24;
                        // Start height is bossRestY plus half the player's box height plus half
                        // the first bullet sprite's box height; bossRestY was zeroed above on
                        // level 14, so boxes 40 and 20 high give 0 + 20 + 10 = 30.
                        short startY = (short)(bossRestY + collisionBoxes[bossActor.spriteId][1][3] / 2 + collisionBoxes[bossClaws[0].spriteId][0][3] / 2);
                        bossActor.y = startY;
                        bossActor.health = 600;
                        if(bossClaws != null)
                        {
                            if(bossClaws[0] != null && bossClaws[0].hasFlag(4))
                            {
                                bossClaws[0].clearFlag(2);
                                bossClaws[0].clearFlag(4);
                            }
                            if(bossClaws[1] != null && bossClaws[1].hasFlag(4))
                                bossClaws[1].clearFlag(2);
                            bossClaws[1].clearFlag(4);
                        }
                        // Replaced with two fresh kind 23 actors worth 500 points each.
                        bossClaws = new Actor[2];
                        i = 0;
                        for(; i < bossClaws.length; i++)
                        {
                            bossClaws[i] = spawnActor((byte)23, 0, 0, 0, 0);
                            bossClaws[i].health = 500;
                            bossClaws[i].addFlag(4096);
                            bossClaws[i].setFlagBit(3, false);
                        }
                        // Boss total is the sum of the three parts' points: 600 + 500 + 500 =
                        // 1600, which the other boss-level branch later gives back to the player.
                        bossMaxHealth = (short)(bossActor.health + bossClaws[0].health + bossClaws[1].health);
                        boss2.visible = false;
                    } else
                    {
                        // The box index is kept in a local across reset() and applied again with
                        // setType.
                        byte savedSpriteId = bossActor.spriteId;
                        bossActor.reset();
                        bossActor.type = 11;
                        bossActor.setSheet(savedSpriteId);
                        bossActor.health = bossMaxHealth;
                        bossActor.addFlag(4);
                        bossActor.addFlag(2);
                        bossActor.x = bannerX;
                        bossActor.y = bannerY;
                    }
                }
                // hasSave is cleared so the saved snapshot is resumed only once.
                screenState = 6;
                subState = 12;
                hasSave = false;
                playSound(getLevelMusic());
                resumeMusic();
                return;
            }
            // Without a save, go to screen 6: nextScreen holds the target and enterScreen is
            // called with 4.
            nextScreen = 6;
            subState = 12;
            enterScreen((byte)4, false);
            return;
        }
        if(debugMode)
            canContinue = true;
        else
            canContinue = false;
        // Past the last level: restart at level 1, set maxLevel to 14, store progress and go to
        // screen 9.
        currentLevel = 1;
        maxLevel = 14;
        continueAvailable = true;
        gameCompleted = true;
        saveState((byte)1);
        nextScreen = 9;
        subState = 12;
        enterScreen((byte)4, false);
    }


    private void saveState(byte mode)
    {
        // Rewind the shared write buffer; only the bytes written below, up to bufferPos, are
        // copied out and stored.
        bufferPos = 0;
        switch(mode)
        {
        case 0:
            writeByte(soundSetting);
            writeBool(active);
            break;

        case 1:
            int level;
            // The stored level is the higher of the current and max levels, capped at 14, so a
            // current level of 15 is saved as 14.
            if((level = Math.max(currentLevel, maxLevel)) > 14)
                level = 14;
            // Write order must match the read order in loadState: level, grenadeCount, livesLeft,
            // messagesShown, gameCompleted, continueAvailable.
            writeByte(level);
            writeByte(grenadeCount);
            writeByte(livesLeft);
            writeByte(messagesShown);
            writeBool(gameCompleted);
            writeBool(continueAvailable);
            break;
        }
        String name = stateNames[mode];
        byte record[] = new byte[bufferPos];
        System.arraycopy(dataBuffer, 0, record, 0, bufferPos);
        writeRecord(name, record, 0, record.length);
    }


    private void loadState(byte mode)
    {
        bufferPos = 0;
        switch(mode)
        {
        case 0:
            if(loadBuffer(stateNames[mode]))
            {
                soundSetting = readByte();
                active = readBool();
            }
            return;

        case 1:
            if(loadBuffer(stateNames[mode]))
            {
                // Fields are read in the order saveState writes them; the first three bytes are
                // held in locals and assigned only after all reads.
                byte level = readByte();
                byte grenades = readByte();
                byte lives = readByte();
                messagesShown = readByte();
                gameCompleted = readBool();
                continueAvailable = readBool();
                currentLevel = level;
                // maxLevel never exceeds 14 even if the record holds a larger level, while
                // currentLevel takes the value as read.
                maxLevel = (byte)Math.min(level, 14);
                livesLeft = lives;
                grenadeCount = grenades;
            } else
            {
                // With no stored record only continueAvailable is cleared; the other fields keep
                // their current values.
                continueAvailable = false;
            }
            return;
        }
    }


    /**
     * Called with actor kinds; these are the kinds saveRespawnList saves and resetState respawns.
     */
    private static boolean isRespawnType(byte kind)
    {
        if(kind == 0 || kind == 5 || kind == 9 || kind == 13 || kind == 1 || kind == 27 || kind == 19 || kind == 28)
            return true;
        else
            return false;
    }


    private void saveRespawnList()
    {
        // Each walkable actor with flag 2 set is stored as a (kind, x, y) triple in savedActors, so
        // savedActors needs three entries per such actor.
        int count = actors.length;
        savedActorCount = 0;
        for(int i = 0; i < count; i++)
            if(!isRespawnType(actors[i].type) || !actors[i].hasFlag(2))
                continue;
            else
            {
                savedActors[savedActorCount * 3] = actors[i].type;
                savedActors[savedActorCount * 3 + 1] = actors[i].x;
                savedActors[savedActorCount * 3 + 2] = actors[i].y;
                savedActorCount++;
            }

        // Snapshot the counters so resetState can restore them when resuming.
        savedItemCount = itemCount;
        savedKillCount = killCount;
        savedKills = kills;
    }


    private int randomInt(int bound)
    {
        // For a nonzero bound the result is 0 to |bound| - 1, since the remainder's magnitude is
        // below |bound|; a bound of 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % bound);
    }


    private void releaseResources()
    {
        // Drops references so images and actors can be garbage collected; all of these must be
        // loaded again before the next use.
        playerSheets = null;
        playerSprites = null;
        sprites = null;
        creatureSprite = null;
        backSprite = null;
        hudSheet = null;
        actors = null;
        updatedActors = null;
        items = null;
        nearbyItems = null;
        bossActor = null;
        bossClaws = null;
        bossPods = null;
        boss = null;
        boss2 = null;
        heroSprites = null;
        Sprite.setEnabled(0, false);
        Sprite.setEnabled(1, false);
        Sprite.setEnabled(2, false);
        menuSprites = null;
        grid = null;
        dashPromptSprite = null;
        hintSprite = null;
        unusedSprite = null;
        promptArrow = null;
        defaultFont = null;
    }


    private void changeState(byte newState, boolean restart)
    {
        // Entering the current state does nothing. Otherwise the old subState goes to
        // savedSubState, the current screen becomes subState, and enterScreen(4) runs with the
        // target in nextScreen.
        if(newState == screenState)
        {
            return;
        } else
        {
            savedSubState = subState;
            nextScreen = newState;
            subState = screenState;
            enterScreen((byte)4, restart);
            return;
        }
    }


    private static void advanceLevel()
    {
        // Always steps at least one level, then skips every level whose skippedLevels entry
        // (level - 1) is set, stopping at 14; from 3 with skippedLevels[3] and skippedLevels[4] set
        // it ends at 6. Starting at 14 gives 15, which sends resetState to its fresh-start branch.
        for(currentLevel++; currentLevel < 14 && skippedLevels[currentLevel - 1];)
            currentLevel++;

    }


    /**
     * grid is indexed as [x][y].
     */
    private boolean hasTileAt(int x, int y, int value)
    {
        if(grid[x][y] == value)
            return true;
        else
            return false;
    }


    private void runScript()
    {
        scriptPos = 0;
        int length = scriptBytes.length;
        // Each record starts with a one-byte opcode; unknown opcodes read nothing more, so they
        // act as single-byte records.
        while(scriptPos < length) 
        {
            switch(readUnsignedByte())
            {
                case 102:
                {
                    int x = readUnsignedShort();
                    int y = readUnsignedShort();
                    int kind = readUnsignedByte();
                    int arg = readUnsignedByte();
                    readUnsignedShort();
                    readUnsignedShort();
                    Actor actor;
                    // When spawning returns null the record's bytes are still consumed and nothing
                    // else is set up.
                    if((actor = spawnActorWithFlag((byte)kind, x, y, 0, 0, arg)) != null)
                        if(kind == 11)
                        {
                            // Points are 500 on level 8, 750 on level 10 and 1000 otherwise; this
                            // actor becomes the player and its start position is kept for
                            // restoring.
                            actor.health = (short)(currentLevel == 8 ? 500 : currentLevel == 10 ? 750 : 1000);
                            bossMaxHealth = actor.health;
                            bossActor = actor;
                            bannerX = bossActor.x;
                            bannerY = bossActor.y;
                        } else if(kind == 4)
                        {
                            actor.cooldown = 120;
                            actor.health = 75;
                        } else
                        if(kind == 3)
                        {
                            // Each door adds one slot to doorProgress and doorOpened; the arrays
                            // are reallocated, so earlier entries go back to 0 and false, and the
                            // actor's blockedIndex is the new last slot.
                            doorProgress = new byte[doorProgress.length + 1];
                            doorOpened = new boolean[doorOpened.length + 1];
                            actor.state = (byte)(doorOpened.length - 1);
                        } else
                        if(kind == 15)
                        {
                            activated = new boolean[activated.length + 1];
                            actor.state = (byte)(activated.length - 1);
                        } else
                        if(kind == 27)
                        {
                            actor.health = 350;
                            actor.cooldown = 84;
                            if(doorActors == null)
                                doorActors = new Actor[0][];
                            // Append a five-slot row to doorActors, copying the earlier rows, and
                            // store its index in the actor.
                            Actor newDoorActors[][] = new Actor[doorActors.length + 1][];
                            System.arraycopy(doorActors, 0, newDoorActors, 0, doorActors.length);
                            newDoorActors[newDoorActors.length - 1] = new Actor[5];
                            doorActors = newDoorActors;
                            actor.spawnGroup = (byte)(newDoorActors.length - 1);
                        } else
                        if(kind == 5)
                        {
                            actor.sightX = actor.x;
                            actor.sightY = actor.y;
                        } else
                        if(kind == 1)
                        {
                            actor.health = 600;
                        } else
                        if(kind == 28)
                        {
                            if(currentLevel > 10)
                            {
                                actor.health = 150;
                            }
                        } else
                        if(kind == 13)
                        {
                            // Level 10 and levels up to 5 keep the default points; 6 to 9 give 150
                            // and above 10 give 200.
                            if(currentLevel > 5 && currentLevel < 10)
                            {
                                actor.health = 150;
                            } else
                            if(currentLevel > 10)
                            {
                                actor.health = 200;
                            }
                        } else if(kind == 0)
                            if(currentLevel > 5 && currentLevel < 10)
                            {
                                actor.health = 120;
                            } else
                            if(currentLevel > 10)
                            {
                                actor.health = 150;
                            }
                    break;
                }
                case 103:
                {
                    int timer = readUnsignedShort();
                    int x = readUnsignedShort();
                    int y = readUnsignedShort();
                    int height = readUnsignedShort();
                    int width = readUnsignedShort();
                    int kind = readUnsignedByte();
                    int frame = readUnsignedShort();
                    int index = readUnsignedShort();
                    // items is filled from entityCount, which is not reset here, so records append
                    // after existing entries and items must have room.
                    items[entityCount] = new Entity(103, x, y);
                    Entity entity = items[entityCount];
                    // Box is {0, 0, height, width} relative to the entity.
                    entity.hitBox = new int[4];
                    entity.hitBox[0] = 0;
                    entity.hitBox[1] = 0;
                    entity.hitBox[2] = height;
                    entity.hitBox[3] = width;
                    items[entityCount].setEnabled(2, kind == 1);
                    items[entityCount].switchOnId = frame;
                    items[entityCount].switchOffId = index;
                    items[entityCount].id = timer;
                    entityCount++;
                    break;
                }
                default:
                {
                    break;
                }
                case 105:
                {
                    int timer = readUnsignedShort();
                    int imageIdx = readUnsignedByte();
                    items[entityCount] = new Entity(105, 0, 0);
                    items[entityCount].id = timer;
                    items[entityCount].textId = imageIdx;
                    entityCount++;
                    break;
                }
                case 107:
                {
                    int x = readUnsignedShort();
                    int y = readUnsignedShort();
                    int kind = readUnsignedByte();
                    int state = readUnsignedByte();
                    readUnsignedByte();
                    int activeState = readUnsignedByte();
                    items[entityCount] = new Entity(heroSprites[kind], 107, x, y);
                    items[entityCount].setState(state, -1);
                    items[entityCount].activeState = activeState;
                    items[entityCount].setEnabled(2, true);
                    entityCount++;
                    break;
                }
                case 106:
                {
                    // Save point (item type 106, handled in updateGame): x u16, y u16, w u16,
                    // h u16; it is taken when the hero's centre is within x - hero width to x + w
                    // and y - hero height to y + h.
                    items[entityCount] = new Entity(106, readUnsignedShort(), readUnsignedShort());
                    items[entityCount].hitBox[2] = readUnsignedShort();
                    items[entityCount].hitBox[3] = readUnsignedShort();
                    items[entityCount].setEnabled(2, true);
                    entityCount++;
                    break;
                }
                case 104:
                {
                    int timer = readUnsignedShort();
                    int x = readUnsignedShort();
                    int y = readUnsignedShort();
                    readUnsignedByte();
                    int state = readUnsignedByte();
                    int selected = readUnsignedByte();
                    int imageIndex = readUnsignedByte();
                    // Offsets are signed: a stored byte of 200 becomes -56.
                    byte drawX = (byte)readUnsignedByte();
                    byte drawY = (byte)readUnsignedByte();
                    items[entityCount] = new Entity(defaultFont, 104, x, y);
                    items[entityCount].setState(state, -1);
                    items[entityCount].setEnabled(2, selected == 1);
                    items[entityCount].id = timer;
                    // 255 means no image
                    if(imageIndex != 255)
                    {
                        // Image indexes in the script are offset by 132.
                        items[entityCount].textId = imageIndex + 132;
                    }
                    items[entityCount].drawOffsetX = drawX;
                    items[entityCount].drawOffsetY = drawY;
                    entityCount++;
                    break;
                }
            }
        }
        // The script is released after one pass, so it must be loaded again before another run.
        // Nothing else sets showMarkers, and drawScene draws type-104 items (the signs and the
        // grapple-spot marks) only while it is true, so it is set here once they are all placed.
        scriptBytes = null;
        showMarkers = true;
    }


    private static int indexOfItemById(int timer) {
        // Returns the first item whose timer matches, or -1.
        for (int i = 0; i < entityCount; i++) {
            if ((items[i]).id == timer) {
                return i;
            }
        }

        return -1;
    }


    private static int indexOfSignByState(int state, int type) {
        for (int i = 0; i < entityCount; i++) {
            if ((items[i]).state == state && (items[i]).type == 104) {
                return i;
            }
        }

        return -1;
    }


    private static void switchItemOff(int index) {
        // Lets a -1 from the lookups be passed straight in.
        if (index == -1) {
            return;
        }
        items[index].setEnabled(2, false);
    }


    private static int readUnsignedByte() {
        // Masks to 0..255 so bytes above 127 are not read as negative; advances scriptPos by 1.
        return scriptBytes[scriptPos++] &0xff;
    }


    private static int readUnsignedShort() {
        // Reads two bytes little-endian, low byte first, and advances scriptPos by 2; bytes 0x34
        // then 0x12 give 0x1234.
        return (scriptBytes[scriptPos++] & 0xff) + ((scriptBytes[scriptPos++] & 0xff) << 8);
    }


    private boolean isOnScreen(Actor actor) {
        hitboxTable = actor.probes;
        short x = actor.x;
        short y = actor.y;
        int left = x + hitboxTable[4][0];
        int top = y + hitboxTable[4][1];
        int right = x + hitboxTable[5][0];
        int bottom = y + hitboxTable[7][1];
        // Visible area is 240 by 320 around the camera; edges that only touch do not count.
        return right > this.cameraX - 120 && bottom > this.cameraY - 160 && left < this.cameraX + 120 && top < this.cameraY + 160;
    }


    private Actor findNearestTarget() {
        Actor nearest = null;
        int count = actors.length;

        // bestDistance is the best distance so far; strict < keeps the earlier actor on ties.
        for (int i = 0, bestDistance = 999999; i < count; i++) {
            // When facing bit 4 is set only actors at or left of the player count, otherwise only
            // those at or right.
            if (actors[i].hasFlag(4)
                    && actors[i].hasFlag(2)
                    && ((playerFlags[activeIndex] & 4) != 0
                        ? playerX[activeIndex] >= actors[i].x
                        : playerX[activeIndex] <= actors[i].x)) {
                byte type;
                // Kinds 0, 1, 9, 13 and 28 use the horizontal window and a 48-pixel vertical band
                // below; of the other kinds only 5 is considered, and only when on screen.
                if (((type = actors[i].type) != 0
                        && type != 9
                        && type != 13
                        && type != 28
                        && type != 1)) {
                    if (type == 5 && this.isOnScreen(actors[i])) {
                        int distance;
                        if ((distance = this.computeDistance(actors[i])) < bestDistance) {
                            bestDistance = distance;
                            nearest = actors[i];
                        }
                    }
                } else {
                    hitboxTable = actors[i].probes;
                    short x = actors[i].x;
                    short y = actors[i].y;
                    int left = x + hitboxTable[4][0];
                    int right = x + hitboxTable[5][0];
                    int centreY = y + hitboxTable[3][1];
                    // right is reused to hold the distance.
                    if ((right >= this.cameraX - 120 && left <= this.cameraX + 120 && Math.abs(playerY[activeIndex] - centreY) <= 48) && (right = this.computeDistance(actors[i])) < bestDistance) {
                        bestDistance = right;
                        nearest = actors[i];
                    }
                }
            }
        }

        return nearest;
    }


    private int computeDistance(Actor actor) {
        return computeDistance(actor.x, actor.y, playerX[activeIndex], playerY[activeIndex]);
    }


    private void aimShot(int slot) {
        Actor target = this.findNearestTarget();
        if (!bossLevel && target != null) {
            hitboxTable = target.probes;

            int targetX = target.x + hitboxTable[0][0];
            int targetY = target.y + hitboxTable[3][1];
            int angle = arcTan2(shotX[slot] - targetX, shotY[slot] - targetY);
            int[] rect = new int[4];
            int[] frameRect;
            if ((playerFlags[activeIndex] & 0x100) == 0
                    && !movedThisFrame) {
                // An angle on the side the player is not facing forces the level frame 3.
                if ((playerFlags[activeIndex] & 4) != 0
                        && 128 - (angle + 64) % 256 < 0) {
                    aimIndex = 3;
                } else if ((playerFlags[activeIndex] & 4) == 0
                        && 128 - (angle + 64) % 256 > 0) {
                    aimIndex = 3;
                } else {
                    // Folds the angle into a frame step: (|128 - a| + 10) / 21, so a = 128 gives 0
                    // and a = 64 gives 3; values above 4 are clamped below.
                    aimIndex = (Math.abs(128 - (angle + 64) % 256) + 10) / 21;
                }

                if (aimIndex > 4) {
                    aimIndex = 4;
                }

                // Frame base is 29 for player 0 and 34 for player 1, five frames per step; player
                // 1 at step 2 uses frame 44.
                frameRect = playerSheets[activeIndex].getFrameBox((activeIndex == 0 ? 29 : 34) + aimIndex * 5, rect, 0, 0);
            } else {
                aimIndex = 3;
                if (this.movedThisFrame) {
                    frameRect = playerSheets[activeIndex].getFrameBox(activeIndex == 0 ? 18 : 17, rect, 0, 0);
                } else {
                    frameRect = playerSheets[activeIndex].getFrameBox(activeIndex == 0 ? 2 : 0, rect, 0, 0);
                }
            }

            // Holds the chosen aimIndex, not a size.
            ballRadius[slot] = (short) aimIndex;
            if (frameRect != null) {
                if ((shotFlags[slot] & 4) != 0) {
                    shotX[slot] -= frameRect[0] - frameRect[2];
                    shotY[slot] = (short) (offsetY + playerSprites[activeIndex].y + frameRect[1]);
                } else {
                    shotX[slot] += frameRect[0] - frameRect[2];
                    shotY[slot] = (short) (offsetY + playerSprites[activeIndex].y + frameRect[1]);
                }

                // At step 0 the X set by anchor replaces the relative shift made above.
                if (aimIndex == 0 || aimIndex == 6) {
                    if ((shotFlags[slot] & 4) != 0) {
                        shotX[slot] = (short) (offsetX + playerSprites[activeIndex].x - frameRect[0]);
                    } else {
                        shotX[slot] = (short) (offsetX + playerSprites[activeIndex].x + frameRect[0]);
                    }
                }
            }

            // Launch angle per aimIndex; steps 5 and 6 share 230.
            int launchAngle = 0;
            if (aimIndex == 0) {
                launchAngle = 64;
            } else if (aimIndex == 1) {
                launchAngle = 43;
            } else if (aimIndex == 2) {
                launchAngle = 21;
            } else if (aimIndex == 3) {
                launchAngle = 0;
            } else if (aimIndex == 4) {
                launchAngle = 245;
            } else if (aimIndex == 5) {
                launchAngle = 230;
            } else if (aimIndex == 6) {
                launchAngle = 230;
            }

            // Multiplies by speed 15, adds half of scaleUnit and shifts by 8 to round; a cos value
            // of 256 gives (3840 + 128) >> 8 = 15.
            shotStepX[slot] = (short) ((cos(launchAngle) * 15 + (scaleUnit >> 1)) >> 8);
            // Y uses the complementary angle, quarterTurn minus the X angle.
            shotStepY[slot] = (short) ((cos(quarterTurn - launchAngle) * 15 + (scaleUnit >> 1)) >> 8);
            // X is negated when shotFlags bit 4 is clear, the same sign rule as the fixed -15
            // below.
            if ((shotFlags[slot] & 4) == 0) {
                shotStepX[slot] = (short)(-shotStepX[slot]);
            }
        } else {
            // With no target, or on boss levels, the shot flies straight at speed 15 with frame 3.
            if ((shotFlags[slot] & 4) != 0) {
                shotStepX[slot] = 15;
            } else {
                shotStepX[slot] = -15;
            }

            shotStepY[slot] = 0;
            ballRadius[slot] = 3;
            aimIndex = 3;
            if (!bossLevel) {
                int[] rect = new int[4];
                int[] frameRect;
                if ((this.playerFlags[this.activeIndex] & 0x100) == 0) {
                    if (this.movedThisFrame) {
                        frameRect = playerSheets[activeIndex].getFrameBox(activeIndex == 0 ? 18 : 17, rect, 0, 0);
                    } else {
                        frameRect = playerSheets[activeIndex].getFrameBox((activeIndex == 0 ? 29 : 34) + aimIndex * 5, rect, 0, 0);
                    }
                } else {
                    frameRect = playerSheets[activeIndex].getFrameBox(activeIndex == 0 ? 2 : 0, rect, 0, 0);
                }

                if (frameRect != null) {
                    if ((shotFlags[slot] & 4) != 0) {
                        shotX[slot] -= frameRect[0] - frameRect[2];
                        shotY[slot] = (short) (offsetY + playerSprites[activeIndex].y + frameRect[1]);
                    } else {
                        shotX[slot] += frameRect[0] - frameRect[2];
                        shotY[slot] = (short) (offsetY + playerSprites[activeIndex].y + frameRect[1]);
                    }
                }
            }
        }
    }


    private static int findFrame(int index, int frame) {
        ImageSet imageSet = playerSprites[index].imageSet;
        int animation = playerSprites[index].animation;
        int length = playerSprites[index].getFrameCount();
        // Returns the first position in the current frame sequence showing the given frame, or -1.
        for (int position = 0; position < length; position++) {
            if (imageSet.frameAt(animation, position) == frame) {
                return position;
            }
        }

        return -1;
    }


    /**
     * Applies damage when the height difference to the saved position exceeds 192.
     */
    private void applyFallDamage(int x, int y, boolean unusedFlag) {
        this.playSound(32);
        int drop;
        // Only the drop beyond 192 costs energy, at half rate; a 292 difference costs 50.
        if ((drop = Math.abs(y - savedPos[1])) - 192 > 0) {
            this.adjustEnergy(-FixedMath.toInt(FixedMath.mul(FixedMath.toFixed(drop - 192), FixedMath.div(FixedMath.toFixed(5), FixedMath.toFixed(10)))));
        }
    }


    // pixelX and pixelY are pixel coordinates
    private boolean isTileFree(int pixelX, int pixelY) {
        // Tiles are 24 pixels; division truncates toward zero, so -23 to 23 all fall in tile 0.
        int column = pixelX / 24;
        int row = pixelY / 24;
        // Columns outside the map count as blocked; the row is not range-checked here.
        if (column >= 0 && column <= mapWidth - 1) {
            // A tile is free only when it matches none of the five tile ids.
            return !this.hasTileAt(column, row, solidTile) &&
                   !this.hasTileAt(column, row, dashSpotTile) &&
                   !this.hasTileAt(column, row, ladderTile) &&
                   !this.hasTileAt(column, row, blockerDashSpotTile) &&
                   !this.hasTileAt(column, row, blockerCode);
        }

        return false;
    }


    /**
     * Scans downward from the player in 24-pixel steps until a blocked tile is found.
     * Returns the grid-aligned Y of that row and the number of free rows passed.
     */
    private int[] findGroundY(int index, int offset) {
        int x = playerX[index];
        // The starting offset is halved when isKeyHeld reports either action key.
        int delta = !isKeyHeld(keyNext)
                        && !isKeyHeld(ACT_SHOOT)
                            ? offset
                            : offset / 2;
        int y = playerY[index] + delta;
        int[] gridData = new int[2];

        int i = 0;
        for(; y < worldHeight; y += 24) {
            boolean free;
            // Centre, +8 and -8 must all be free to keep going down.
            if ((free = this.isTileFree(x, y)) && (free = this.isTileFree(x + 8, y))) {
                free = this.isTileFree(x - 8, y);
            }

            if (!free) {
                break;
            }

            ++i;
        }

        // Snaps to the top of the row, so 100 becomes 96; when the loop reaches worldHeight this
        // row may lie past the world.
        gridData[0] = (y / 24) * 24;
        gridData[1] = i;
        return gridData;
    }


    private void adjustEnergy(int amount) {
        if (amount < 0) {
            // recentDamage records damage actually taken, capped at current health; health 30 hit
            // by -50 gives 30, while health itself goes to -20.
            recentDamage = -amount;
            if (Math.abs(amount) > health[activeIndex]) {
                recentDamage = health[activeIndex];
            }
        }

        health[activeIndex] += amount;
    }


	private void updateHero() {

		// A dead actor gets jumpTimer -1 before the early return, so no jump counting carries
		// over.
		if (health[activeIndex] <= 0)
			jumpTimer = -1;
		if (cameraPanning || ended || health[activeIndex] <= 0)
			return;

		if (isKeyHeld(keyNext) && (playerFlags[activeIndex] & (512 | 1024 | 2048 | 32)) == 0) {
			if ((playerFlags[activeIndex] & (128 | 64 | 16 | 2)) == 0) {
				playerFlags[activeIndex] |= 256;
				playerFlags[activeIndex] &= ~4096;
			}

		} else if (!isKeyHeld(ACT_SHOOT)) {
			playerFlags[activeIndex] &= ~256;
		}

		if (isKeyHeld(ACT_LEFT) && (playerFlags[activeIndex] & (512 | 2048 | 32)) == 0
				&& (playerFlags[activeIndex] & 8) == 8) {
			if ((playerFlags[activeIndex] & 256) == 0) {
				int speedBonus = 0;
				if ((playerFlags[activeIndex] & 16) == 16 && (playerFlags[activeIndex] & 2) == 2) {
					playerFlags[activeIndex] &= ~64;
					playerFlags[activeIndex] |= 128;
					speedBonus = 4;
				}

				// The step is 7 px per frame. When bit 64 or bit 1024 is set it drops to 3, or to
				// 7 when the 16-and-2 case above also added 4.
				playerX[activeIndex] -= ((playerFlags[activeIndex] & 64) == 0 && (playerFlags[activeIndex] & 1024) == 0) ? 7
						: (3 + speedBonus);
				if ((playerFlags[activeIndex] & (128 | 64 | 1024)) == 0) {
					if (!bossLevel) {
						if (!isKeyHeld(ACT_SELECT)) {
							if (currentPose == 21) {
								setPoseKeepingFrame(0, true, true);
							} else
								setPose(0, true);
						} else {
							if (currentPose == 0) {
								setPoseKeepingFrame(21, true, true);
							} else
								setPose(21, true);
						}

					} else
						setPose(0, true);
				}

				movedThisFrame = true;
			}

			playerFlags[activeIndex] &= ~4096;
			// Moving left sets bit 4 and moving right clears it. Shot direction and offsets below
			// read this bit.
			playerFlags[activeIndex] |= 4;

		} else if (isKeyHeld(ACT_RIGHT) && (playerFlags[activeIndex] & (512 | 2048 | 32)) == 0
				&& (playerFlags[activeIndex] & 8) == 8) {
			if ((playerFlags[activeIndex] & 256) == 0) {
				int speedBonus = 0;
				if ((playerFlags[activeIndex] & 16) == 16 && (playerFlags[activeIndex] & 2) == 2) {
					playerFlags[activeIndex] &= ~64;
					playerFlags[activeIndex] |= 128;

					speedBonus = 4;

				}

				playerX[activeIndex] += ((playerFlags[activeIndex] & 64) == 0 && (playerFlags[activeIndex] & 1024) == 0) ? 7
						: (3 + speedBonus);

				if ((playerFlags[activeIndex] & (128 | 64 | 1024)) == 0) {
					if (!bossLevel) {
						if (!isKeyHeld(ACT_SELECT)) {

							if (currentPose == 21) {
								setPoseKeepingFrame(0, true, true);
							} else
								setPose(0, true);
						} else {
							if (currentPose == 0) {
								setPoseKeepingFrame(21, true, true);
							} else
								setPose(21, true);

						}

					} else
						setPose(0, true);
				}

				movedThisFrame = true;
			}

			playerFlags[activeIndex] &= ~4;
			playerFlags[activeIndex] &= ~4096;

		}

		if (!dashReady
				&& (isKeyHeld(ACT_SELECT) || isKeyHeld(ACT_SELECT_HELD))
				&& ((playerFlags[activeIndex] & 224) == 0
						|| ((playerFlags[activeIndex] & 16) == 16
								&& ((playerFlags[activeIndex] & 192) == 0 || (playerFlags[activeIndex] & 2) == 2)))
				&& (playerFlags[activeIndex] & 3584) == 0 && shotCooldown == 0) {

			playSound(14);

			// Takes the first of the 6 slots with neither bit 2 nor bit 8 set. If every slot is
			// busy, nothing is spawned and shotCooldown stays 0.
			for (int slot = 0; slot < 6; slot++) {

				if ((shotFlags[slot] & 10) == 0) {

					shotFlags[slot] |= 2;

					int offset;

					if ((playerFlags[activeIndex] & 4) == 4) {

						shotFlags[slot] |= 4;

						// For actor 0 the offset is 60 when bit 16 is set and 17 otherwise; for
						// actor 1 it is 5. The sign is negated when bit 4 is set, for example -60.
						offset = -((activeIndex == 0) ? (((playerFlags[activeIndex] & 16) == 16) ? 60 : 17) : 5);

					} else {

						shotFlags[slot] &= ~4;

						offset = (activeIndex == 0) ? (((playerFlags[activeIndex] & 16) == 16) ? 60 : 17) : 5;

					}

					if ((playerFlags[activeIndex] & 256) == 256)
						shotX[slot] = (short) (playerX[activeIndex] + (short) offset);
					else
						shotX[slot] = playerX[activeIndex];
					// The spawn height above the actor is 0 or 4 with bit 256 set, and 18 or 22
					// without it, for actor 0 or actor 1.
					shotY[slot] = (short) (playerY[activeIndex]
							- (((playerFlags[activeIndex] & 256) == 256)
									? ((activeIndex == 0) ? 0 : 4)
									: ((activeIndex == 0) ? 18 : 22)));

					// On boss levels the position is overwritten with a fixed offset chosen by
					// movement state. The horizontal offset is negated when bit 4 is set.
					if (bossLevel) {
						int dx;
						int dy;
						if ((playerFlags[activeIndex] & 64) == 64 || (playerFlags[activeIndex] & 128) == 128) {
							dx = ((playerFlags[activeIndex] & 4) == 4) ? (-50) : (50);
							dy = 12;
						} else if (isKeyHeld(ACT_LEFT) || isKeyHeld(ACT_RIGHT)) {
							dx = ((playerFlags[activeIndex] & 4) == 4) ? (-66) : 66;
							dy = 3;
						} else {
							dx = ((playerFlags[activeIndex] & 4) == 4) ? (-60) : 60;
							dy = 22;
						}

						shotX[slot] = (short) (playerX[activeIndex] + dx);
						shotY[slot] = (short) (playerY[activeIndex] - dy);

					}

					aimShot(slot);

					shotAnimIndex[slot] = -1;

					shotAnimSet[slot] = activeIndex;

					// shotCooldown delays the next spawn, because spawning requires
					// shotCooldown == 0. It is 3 for actor 0 and 6 for actor 1, and 10 on boss
					// levels other than 14.
					shotCooldown = (byte) ((activeIndex == 0) ? 3 : 6);

					playerFlags[activeIndex] &= ~4096;
					if (bossLevel && currentLevel != 14) {
						shotCooldown = 10;
					}

					break;
				}

			}

		}

		if ((isPrintableKey(ACT_JUMP_LEFT) || isPrintableKey(ACT_JUMP_RIGHT))
				&& (playerFlags[activeIndex] & 3872) == 0) {

			if ((playerFlags[activeIndex] & 194) == 0) {
				jumpTimer = 0;
				if (!bossLevel) {
					fallVelocity[activeIndex] = -14;
				} else {
					fallVelocity[activeIndex] = -20;
				}

				playerFlags[activeIndex] |= 2;
				playerFlags[activeIndex] |= 128;

				heldFrame[activeIndex] = -1;

				poseFrame[activeIndex] = 0;

				playerFlags[activeIndex] &= ~4096;

				savedPos[0] = playerX[activeIndex];
				savedPos[1] = playerY[activeIndex];

				if ((playerFlags[activeIndex] & 16) == 0) {

					playSound(21);

				} else {

					playSound(35);
					if (isPrintableKey(ACT_JUMP_LEFT)) {
						playerFlags[activeIndex] |= 4;
					} else if (isPrintableKey(ACT_JUMP_RIGHT)) {
						playerFlags[activeIndex] &= ~4;
					}

				}

			} else

			if ((playerFlags[activeIndex] & 2) == 2 && (playerFlags[activeIndex] & 16) == 16) {
				boolean facingPressed = false;
				if ((isPrintableKey(ACT_JUMP_LEFT) && (playerFlags[activeIndex] & 4) == 4)
						|| (isPrintableKey(ACT_JUMP_RIGHT) && (playerFlags[activeIndex] & 4) == 0))
					facingPressed = true;
				if (facingPressed) {
					if (!hovering) {
						// Setting hovering needs hoverFuel above 0 and chargeLocked false, while
						// clearing it needs neither. A heldFrame of -2 is reset to -1 either way.
						if (hoverFuel > 0 && !chargeLocked) {
							hovering = true;
							fallVelocity[activeIndex] = -1;
						}
						if (heldFrame[activeIndex] == -2)
							heldFrame[activeIndex] = -1;

					} else
						hovering = false;
				}
			}

		}

		if (isKeyHeld(ACT_JUMP_LEFT)
				&& (playerFlags[activeIndex] & 8) == 8 && (playerFlags[activeIndex] & 2) == 2
				&& (playerFlags[activeIndex] & (512 | 2048 | 32)) == 0) {
			if ((playerFlags[activeIndex] & 256) == 0) {

				if ((playerFlags[activeIndex] & 16) == 16) {
					playerFlags[activeIndex] &= ~64;
					playerFlags[activeIndex] |= 128;
				}
				int step = isKeyHeld(ACT_LEFT) ? 3 : 10;

				if (isKeyHeld(ACT_LEFT)) {
					if (!hovering) {
						playerX[activeIndex] -= step;
					}

				} else if (!hovering) {
					playerX[activeIndex] -= step;
				} else if (!isKeyHeld(ACT_RIGHT)) {
					playerFlags[activeIndex] &= ~128;
					playerFlags[activeIndex] |= 64;
				}

				movedThisFrame = true;
			}
			if (!hovering)
				playerFlags[activeIndex] |= 4;
			playerFlags[activeIndex] &= ~4096;

		}

		if (isKeyHeld(ACT_JUMP_RIGHT) && (playerFlags[activeIndex] & 8) == 8
				&& (playerFlags[activeIndex] & 2) == 2 && (playerFlags[activeIndex] & (512 | 2048 | 32)) == 0) {

			if ((playerFlags[activeIndex] & 256) == 0) {

				if ((playerFlags[activeIndex] & 16) == 16) {

					playerFlags[activeIndex] &= ~64;
					playerFlags[activeIndex] |= 128;

				}
				int step = isKeyHeld(ACT_RIGHT) ? 3 : 10;

				if (isKeyHeld(ACT_RIGHT)) {
					if (!hovering) {
						playerX[activeIndex] += step;
					}

				} else if (!hovering) {
					playerX[activeIndex] += step;
				} else if (!isKeyHeld(ACT_LEFT)) {

					playerFlags[activeIndex] &= ~128;
					playerFlags[activeIndex] |= 64;

				}

				movedThisFrame = true;
			}
			if (!hovering)
				playerFlags[activeIndex] &= ~4;

			playerFlags[activeIndex] &= ~4096;

		}

		// Only actor 0 can use this, and only with bit 2 and all bits in 4080 clear.
		if (isKeyHeld(ACT_AMMO_SHOT) && (playerFlags[activeIndex] & 4080) == 0 && (playerFlags[activeIndex] & 2) == 0
				&& activeIndex == 0) {

			long now = System.currentTimeMillis();
			// At most one use every 1.5 seconds.
			if (grenadeCount > 0 && (now - lastSpawnMs) >= 1500) {
				lastSpawnMs = now;
				poseFrame[activeIndex] = 0;
				playerFlags[activeIndex] &= ~4096;
				playerFlags[activeIndex] |= 512;
			}

		}

		if (isPrintableKey(ACT_JUMP) && (playerFlags[activeIndex] & 3872) == 0) {
			if ((playerFlags[activeIndex] & 194) == 0) {

				jumpTimer = 0;

				if (!bossLevel) {
					fallVelocity[activeIndex] = -14;
				} else {
					fallVelocity[activeIndex] = -20;
				}

				playerFlags[activeIndex] |= 2;

				if (isKeyHeld(ACT_LEFT) || isKeyHeld(ACT_RIGHT)) {

					playerFlags[activeIndex] |= 128;
				} else {
					playerFlags[activeIndex] |= 64;
				}
				heldFrame[activeIndex] = -1;

				poseFrame[activeIndex] = 0;

				playerFlags[activeIndex] &= ~4096;

				savedPos[0] = playerX[activeIndex];
				savedPos[1] = playerY[activeIndex];

				if ((playerFlags[activeIndex] & 16) == 0) {

					playSound(21);

				} else {

					playSound(35);

				}

			} else if ((playerFlags[activeIndex] & 2) == 2 && (playerFlags[activeIndex] & 16) == 16) {

				if (!hovering) {
					if (hoverFuel > 0 && !chargeLocked) {
						hovering = true;

						fallVelocity[activeIndex] = -1;
					}
					if (heldFrame[activeIndex] == -2)
						heldFrame[activeIndex] = -1;

				} else
					hovering = false;
			}

		}

		if (isPrintableKey(keyNext) && (playerFlags[activeIndex] & 2) == 2 && (playerFlags[activeIndex] & 16) == 16
				&& hovering) {

			hovering = false;
		}

		// jumpTimer counts frames while a jump key is held. From the fifth frame on it stays at
		// -1, and releasing every jump key also resets it to -1.
		if (isKeyHeld(ACT_JUMP_LEFT) || isKeyHeld(ACT_JUMP_RIGHT) || isKeyHeld(ACT_JUMP)) {
			if (jumpTimer != -1) {
				jumpTimer++;

				if (jumpTimer >= 5)
					jumpTimer = -1;
			}

		} else {
			jumpTimer = -1;
		}

		if (!touchingDoor && !(touchingSwitch && activeIndex == 1) && isKeyHeld(ACT_SHOOT)
				&& (playerFlags[activeIndex] & 3616) == 0) {

			if ((playerFlags[activeIndex] & 210) == 0) {

				playerFlags[activeIndex] &= ~4096;
				playerFlags[activeIndex] |= 256;

				if (shotCooldown == 0) {

					playSound(14);

					for (int slot = 0; slot < 6; slot++) {

						if ((shotFlags[slot] & 10) == 0) {

							shotFlags[slot] |= 2;

							int offset;

							if ((playerFlags[activeIndex] & 4) == 4) {

								shotFlags[slot] |= 4;

								offset = -((activeIndex == 0) ? (((playerFlags[activeIndex] & 16) == 16) ? 60 : 17) : 5);

							} else {

								shotFlags[slot] &= ~4;

								offset = (activeIndex == 0) ? (((playerFlags[activeIndex] & 16) == 16) ? 60 : 17) : 5;

							}

							shotX[slot] = (short) (playerX[activeIndex] + (short) offset);
							shotY[slot] = (short) (playerY[activeIndex]
									- (((playerFlags[activeIndex] & 256) == 256)
											? ((activeIndex == 0) ? 0 : 4)
											: ((activeIndex == 0) ? 18 : 22)));

							aimShot(slot);

							shotAnimIndex[slot] = -1;

							shotAnimSet[slot] = activeIndex;

							shotCooldown = (byte) ((activeIndex == 0) ? 3 : 6);

							break;

						}

					}

				}
			}

		} else if (!isKeyHeld(keyNext)) {
			playerFlags[activeIndex] &= ~256;
		}

		// When the actor is idle this frame (no movement, ACT_SELECT not held, bit 8 set, no bits
		// of 8162 set), both actors' frames and timers are reset and bit 16384 is set.
		if (endState != 1 && !movedThisFrame && !isKeyHeld(ACT_SELECT) && (playerFlags[activeIndex] & 8) == 8
				&& (playerFlags[activeIndex] & 8162) == 0) {

			actorFrames[0] = (byte) (((playerFlags[0] & 16) == 16) ? 11 : 25);

			actorFrames[1] = 22;
			animTimer2[0] = 0;
			animTimer2[1] = 0;

			playerFlags[activeIndex] |= 16384;
		}

	}


	private void cueSound(int type) {
		switch (type) {
		case 0:
		case 1:
		case 22:
		case 28:
			playSound(25);

			break;
		case 5:
			playSound(26);

			break;

		case 9:
		case 13:
			playSound(27);

			break;

		case 27:
			playSound(29);

			break;
		default:
			break;
		}
	}


	private void cueAttackSound(int type, int step) {
		// Plays only when step is a multiple of 3, for example 0, 3 or 6. Negative multiples
		// also pass, because -3 % 3 == 0.
		if (step % 3 != 0) {
			return;
		}
		cue:
		{
			switch (type) {
			case 0:
			case 1:
			case 22:
			case 23:
			case 24:
			case 28: {
				playSound(34);

				break cue;
			}
			case 5: {
				playSound(33);

				break cue;
			}
			case 9:
			case 11:
			case 13: {
				playSound(30);

				break cue;
			}
			case 27: {
				playSound(31);
				break cue;

			}

			default: {
				break cue;
			}

			}

		}
	}


	private void switchHero() {
		// Hit boxes are computed first because findGroundY and the snap below read boxOffsets.
		computeHitBoxes();
		int[] ground = findGroundY(activeIndex, boxOffsets[activeIndex][6][1]);

		// Places the actor on the found ground: ground y minus box row 6 height plus 12.
		playerY[activeIndex] = (short) (ground[0] - boxOffsets[activeIndex][6][1] + 12);

		playerFlags[activeIndex] &= ~2048;

		playerFlags[activeIndex] &= ~8192;

		// Turns alternate between actors 0 and 1.
		activeIndex++;

		if (activeIndex > 1)
			activeIndex = 0;

		resetFlags();
	}


	private void drawTitleBackground(Graphics g, boolean unusedFlag, boolean drawCursor) {

		if (backLayer != null)

		{

			backLayer.drawFrame(g, 0, 0, 0, 0, 0, 0);

		}

		if (drawCursor)

			if (cursorSprite != null)

				cursorSprite.drawFrame(g, 0, 240, 320, 0, 0, 0);

	}


	private void drawHelpScreen(Graphics g) {

		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		if (confirmState == 0) {

			int frame = 7;

			if (subState == 5) {
				drawTitleBackground(g, true, true);
				paintScrollList(g);

				return;
			} else {

				background.drawFrame(g, frame, 0, 0, 0, 0, 0);
				drawSubtitle(g);

				paintCompactList(g);

				return;
			}
		}

		if (confirmState == 1) {
			background.drawFrame(g, 4, 0, 0, 0, 0, 0);

			drawSubtitle(g);

			// The list area shrinks by 2 px per attack step. For example, attack 10 gives 175 - 20
			// = 155.
			int clipHeight = 175 - (padding << 1);

			setClipRect(g, 0, 80 + 12, 240, clipHeight, true, screenHeight);

			if (wrappedLines != null) {
				fonts[1].drawLabel(g, pageText, wrappedLines, 15, scrollOffset, 0, -1, 20, -1);

			}

			// The clip is restored to the full screen before the triangles, which lie outside the
			// list area.
			setClipRect(g, 0, 0, 240, 320, true, screenHeight);
			if (scrollUpAllowed) {
				fillTriangle(g, 120, 80 + 12 - arrowSize - (padding << 1), 0, arrowSize, 16771229);

			}
			if (bottomHintVisible) {

				fillTriangle(g, 120, 267, //
						1,
						arrowSize, 16771229);
			}

		}

	}


	private void drawCheatMenu(Graphics g) {

		g.setColor(0);

		g.fillRect(0, 0, 240, 320);
		if (menu != null) {

			menu.paint(g);
		}

	}


	private void drawGameOverScreen(Graphics g) {

		g.setColor(0);

		g.fillRect(0, 0, 240, 320);
		paintDialog();
	}


	protected final void startThread() {

		// Only starts when quitState is negative. A value of 0 or more means a loop is already
		// running, and setting it to 0 below marks this one as running.
		if (quitState >= 0)
			return;
		screenWidth = 240;
		screenHeight = 320;

		// Both key arrays are sized by keyCount, the same bound paint() loops over.
		keyHoldFrames = new byte[keyCount];
		keyPending = new byte[keyCount];

		long seed = System.currentTimeMillis();

		if (rng == null) {
			rng = new Random(seed);
		} else {
			rng.setSeed(seed);
		}

		quitState = 0;
		new Thread(this).start();
	}


	public final void hideNotify() {

		pauseGame();
	}


	public final void showNotify() {

		resumeGame();
	}


	public final void sizeChanged(int w, int h) {

		screenWidth = w;

		screenHeight = h;

	}


	private void enableFullScreen() {
		setFullScreenMode(true);
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}


	public final void run() {

		try {
			enableFullScreen();

			paintBusy = false;

			while (quitState >= 0) {

				if (suspended) {

					// Taking the minimum keeps lastFrameMs from lying in the future if the clock
					// steps backwards.
					lastFrameMs = Math.min(lastFrameMs, System.currentTimeMillis());

					Thread.sleep(1);

				} else {
					repaint();
					serviceRepaints();

					justResumed = false;

					long now = System.currentTimeMillis();

					lastFrameMs = Math.min(lastFrameMs, now);

					if (fixedSleepMs >= 0) {

						if (fixedSleepMs == 0) {
							Thread.yield();
						} else {
							Thread.sleep(fixedSleepMs);
						}

					} else {

						// Sleeps for the rest of the frame budget, but at least 1 ms. For example,
						// with frameDelay 66 and 20 ms already spent, it sleeps 46 ms. A
						// non-negative fixedSleepMs replaces this with a fixed sleep, or a yield
						// when it is 0.
						Thread.sleep(Math.max(1, frameDelay - (now - lastFrameMs)));

					}

					lastFrameMs = System.currentTimeMillis();

				}

			}

		} catch (Exception exception) {

			// Any exception sets quitState to -1, which ends the loop. Cleanup and notifyDestroyed
			// run after either kind of exit.
			quitState = -1;
		}

		keyHoldFrames = null;
		keyPending = null;
		cacheData = null;

		System.gc();

		midlet.notifyDestroyed();

	}


	public final void paint(Graphics g) {
		paintGraphics = g;

		// paintBusy blocks re-entry while a frame is being processed, and suspended skips frame
		// work entirely. Both are cleared or checked by run().
		if (suspended || paintBusy) {
			return;
		}

		paintBusy = true;

		// Each frame copies the key counters into keyHoldFrames, then advances them. A negative
		// counter marks a release and is cleared. A held key counts up and stops at 126, so the
		// byte never wraps past 127. Indices 18 and above are negated right after counting, so they
		// read as held for one frame only and clear on the next frame, even while still pressed.
		for (int i = 0; i < keyCount; i++) {

			keyHoldFrames[i] = keyPending[i];

			if (keyPending[i] != 0)

			{

				if (keyPending[i] < 0) {

					keyPending[i] = 0;

				} else if (keyPending[i] < 126) {

					keyPending[i]++;
					if (i >= 18)
						keyPending[i] = (byte) (-keyPending[i]);

				}

			}

		}

		if (shakeTimer > 0) {

			// shakeTimer counts down by the previous frame's elapsed milliseconds, because
			// frameDeltaMs is recomputed below. Integer.MAX_VALUE never counts down, and resetFlags
			// runs on every frame while the timer is positive.
			if (shakeTimer != Integer.MAX_VALUE)
				shakeTimer -= frameDeltaMs;

			resetFlags();

		}

		// Time since the previous frame, clamped to 0..1000 ms.
		frameDeltaMs = (int) ((nowMs = System.currentTimeMillis()) - baseTime);

		if (frameDeltaMs < 0)
			frameDeltaMs = 0;

		if (frameDeltaMs > 1000)
			frameDeltaMs = 1000;

		baseTime = nowMs;

		totalMs += frameDeltaMs;

		frameCount++;

		try {

			// When effects are on and cachedMask is nonzero, updateAndRender runs with both
			// graphics references null.
			if (effectsEnabled && cachedMask != 0) {

				offscreenGraphics = null;

				screenGraphics = null;
			} else {
				offscreenGraphics = g;

				screenGraphics = g;
			}

			updateAndRender();

		} catch (Exception e) {

			quitState = -1;
		}

		paintBusy = false;
		paintGraphics = null;

	}


	protected final void keyPressed(int keyCode) {

		// The index is looked up before the null check. Codes missing from both maps fall to index
		// 0.
		byte index = keyIndex(keyCode);
		if (keyPending == null)
			return;
		// A key that is already held is ignored, so hardware auto-repeat does not restart its
		// count. A negative, just released counter is first reset to 0, so the press starts again
		// at 1.
		if (keyPending[index] > 0)
			return;

		if (keyPending[index] < 0) {

			keyPending[index] = 0;

		}

		if (keyPending[index] < 126) {

			keyPending[index]++;
		}

	}


	private static void bindKey(boolean unusedFlag, int keyCode, int index) {
		// Any existing entry for this key code is replaced, so each code maps to exactly one
		// index.
		Integer key = new Integer(keyCode);
		Integer existing;
		if ((existing = (Integer) keyMap.get(key)) != null) {
			keyMap.remove(key);
		}
		keyMap.put(key, new Integer(index));
	}


	/**
	 * keyMap takes priority over buttonMap. While keyMap is null, every code maps to 0 and
	 * buttonMap is never consulted. byteValue keeps only the low 8 bits of the mapped value.
	 */
	private static byte keyIndex(int keyCode) {

		Integer key = new Integer(keyCode);

		if (keyMap == null)
			return 0;

		Integer mapped;

		if ((mapped = (Integer) (keyMap.get(key))) != null) {

			return mapped.byteValue();
		}

		Integer button;

		if ((button = (Integer) (buttonMap.get(key))) != null) {

			return button.byteValue();
		}

		return 0;

	}


    public static void resetFlags() {
        // This does nothing until both arrays exist. Each must hold keyCount entries.
        if (keyHoldFrames != null && keyPending != null) {
            for (int i = 0; i < keyCount; i++) {
                keyHoldFrames[i] = 0;
                keyPending[i] = 0;
            }
        }
    }


    private static boolean isHeld(int index) {
        if (keyHoldFrames[index] > 0) {
            return true;
        }
        return false;
    }


    /**
     * This scans downward and returns the highest negative index, or -1.
     */
    private static int findReleasedKey() {
        int count = keyCount;
        while (--count >= 0) {
            if (keyHoldFrames[count] < 0) {
                return count;
            }
        }
        return -1;
    }


    private static boolean isJustPressed(int index) {
        if (keyHoldFrames[index] == 1) {
            return true;
        }
        return false;
    }


    private static int cos(int angle) {
        if (angle < 0) {
            angle = -angle;
        }
        int idx;
        // The mask folds the angle into one turn, which works only while fullTurn is a power of
        // two. cosineTable must hold quarterTurn + 1 entries, since every branch maps into 0 to
        // quarterTurn.
        if ((idx = angle & fullTurn - 1) <= quarterTurn) {
            return cosineTable[idx];
        }
        if (idx < halfTurn) {
            int k = halfTurn - idx;
            return -cosineTable[k];
        }
        if (idx <= threeQuarterTurn) {
            int k = idx - halfTurn;
            return -cosineTable[k];
        }
        int k = fullTurn - idx;
        return cosineTable[k];
    }


    private static int tan(int angle) {
        int cosine;
        // This returns cos(quarterTurn - angle) / cos(angle) in 8.8 fixed point. A zero denominator
        // gives Integer.MAX_VALUE.
        if ((cosine = cos(angle)) == 0) {
            return Integer.MAX_VALUE;
        }
        int sine;
        return ((sine = cos(quarterTurn - angle)) << 8) / cosine;
    }


    private static int binarySearchAngle(int low, int high, int value) {
        while (low + 1 < high) {
            int mid = low + high >> 1;
            if (value > tan(mid)) {
                low = mid;
                continue;
            }
            high = mid;
        }
        // The loop narrows low and high to adjacent angles. high wins when value reaches
        // tan(high).
        if (value >= tan(high)) {
            return high;
        }
        return low;
    }


    private static int arcTan2(int x, int y) {
        if (arcTable == null) {
            // The table is built on first use with scaleUnit + 1 entries. Since the divisor is
            // scaleUnit, entry i is the angle found for ratio i.
            arcTable = new int[scaleUnit + 1];
            for (int i = 0; i < scaleUnit + 1; i++) {
                arcTable[i] = scaleUnit > 0
                        ? i > 0 ? binarySearchAngle(0, quarterTurn, i * scaleUnit / scaleUnit) : i == 0 ? 0 : binarySearchAngle(threeQuarterTurn, fullTurn, i * scaleUnit / scaleUnit)
                        : scaleUnit == 0 ? (i > 0 ? quarterTurn : (i == 0 ? 0 : threeQuarterTurn)) : (i > 0 ? binarySearchAngle(quarterTurn, halfTurn, i * scaleUnit / scaleUnit) : (i == 0 ? halfTurn : binarySearchAngle(halfTurn, threeQuarterTurn, i * scaleUnit / scaleUnit)));
            }
        }
        // (0, 0) returns 0.
        if (x == 0) {
            if (y > 0) {
                return quarterTurn;
            }
            if (y == 0) {
                return 0;
            }
            return threeQuarterTurn;
        }
        // Each octant divides the smaller coordinate by the larger, so the index stays within 0 to
        // scaleUnit. For example, x 100 and y 50 give 50 * 256 / 100 = 128. Coordinates need |v| *
        // scaleUnit to fit in an int.
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    int index = y * scaleUnit / x;
                    return arcTable[index];
                }
                int index = x * scaleUnit / y;
                return quarterTurn - arcTable[index];
            }
            int absY = -y;
            if (x >= absY) {
                int index = absY * scaleUnit / x;
                return fullTurn - arcTable[index];
            }
            int index = x * scaleUnit / absY;
            return threeQuarterTurn + arcTable[index];
        }
        int absX = -x;
        if (y >= 0) {
            if (absX >= y) {
                int index = y * scaleUnit / absX;
                return halfTurn - arcTable[index];
            }
            int index = absX * scaleUnit / y;
            return quarterTurn + arcTable[index];
        }
        int absY = -y;
        if (absX >= absY) {
            int index = absY * scaleUnit / absX;
            return halfTurn + arcTable[index];
        }
        int index = absX * scaleUnit / absY;
        return threeQuarterTurn - arcTable[index];
    }


    private static int divFixed(int value, int divisor) {
        // The value is shifted one bit further so adding 1 and halving rounds to nearest. For
        // example, 3 and 2 give (1536 / 2 + 1) >> 1 = 384, which is 1.5 in 8.8. A zero divisor
        // throws.
        return (int) (((long) value << 8 << 1) / divisor + 1L) >> 1;
    }


    // Reads the entry at the given index; compressed entries are unpacked with an LZMA-style range decoder.
    private static byte[] decompress(int offset) {
        // The archive stream is forward-only. Entries are read in place, so a compressed payload
        // is taken whole into memory before decoding. On any exception the result stays null and
        // bytesRead is not advanced.
        int size = seekTo(offset);
        byte[] result = null;
        if (compressed) {
            try {
                // One spare byte is set to 0xFF below. A renormalisation that reads past the
                // payload then gets a defined value instead of going out of bounds.
                byte[] buf = new byte[size + 1];
                readFully(resourceStream, buf, 0, size);
                int outSize = 0;
                // Bytes 5 to 8 hold the unpacked size, little-endian. Only these four are read;
                // bytes 1 to 4 and 9 to 12 are skipped by starting the decoder at 13.
                for (int i = 0; i < 4; i++) {
                    outSize += (buf[i + 5] & 255) << (i << 3);
                }
                int props;
                // Byte 0 packs three parameters as lc*45 + lp*9 + pb, in this code's naming. For
                // example, 93 gives lc 2, lp 0 and pb 3, so numProbs = 1846 + (768 << 3) = 7990.
                int lc = (props = buf[0] & 255) / 45;
                int rem;
                int lp = (rem = props % 45) / 9;
                int pb = rem % 9;
                int numProbs = 1846 + (768 << pb + lp);
                outputBuffer = new byte[outSize];
                rangeProbs = new short[numProbs];
                int initCount = 1846 + (768 << pb + lp);
                int state = 0;
                int afterMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int lcMask = (1 << lc) - 1;
                int lpMask = (1 << lp) - 1;
                if (numProbs << 1 >= initCount << 1) {
                    for (int k = 0; k < initCount; k++) {
                        // 1024 is half of the 11-bit probability scale, so every context starts at
                        // even odds.
                        rangeProbs[k] = 1024;
                    }
                    inputData = buf;
                    inputLength = buf.length;
                    inputPos = 13;
                    rangeCode = 0L;
                    rangeWidth = 4294967295L;
                    buf[inputLength - 1] = -1;
                    // The range code is primed with five bytes, matching the five-byte shift
                    // register the decoder works on.
                    for (int k = 0; k < 5; k++) {
                        rangeCode = rangeCode << 8 | (inputData[inputPos++] & 255);
                    }
                    while (outPos < outSize) {
                        int literalPos = outPos & lcMask;
                        if (decodeBit(0 + (state << 4) + literalPos) == 0) {
                            // The literal context mixes the output position (masked by lp) with
                            // the top pb bits of the previous byte. Each context owns 768
                            // probabilities.
                            int probBase = 1846 + 768 * (((outPos & lpMask) << pb) + ((prevByte & 255) >> 8 - pb));
                            // The state update after a literal follows the transition rule: below
                            // 4 resets to 0, below 10 drops by 3, and otherwise drops by 6.
                            if (state < 4) {
                                state = 0;
                            } else if (state < 10) {
                                state -= 3;
                            } else {
                                state -= 6;
                            }
                            // A literal right after a match is decoded against the byte at
                            // distance rep0. Once a decoded bit differs from that byte, the rest
                            // falls back to the plain bit tree.
                            if (afterMatch != 0) {
                                byte matchByte = outputBuffer[outPos - rep0];
                                int sym = 1;
                                do {
                                    int bit = matchByte >> 7 & 1;
                                    matchByte <<= 1;
                                    int bitValue = decodeBit(probBase + (bit + 1 << 8) + sym);
                                    sym = sym << 1 | bitValue;
                                    if (bit != bitValue) {
                                        for (; sym < 256; sym = sym << 1 | decodeBit(probBase + sym)) {
                                        }
                                        break;
                                    }
                                } while (sym < 256);
                                prevByte = sym & 255;
                                afterMatch = 0;
                            } else {
                                int sym = 1;
                                while ((sym = sym << 1 | decodeBit(probBase + sym)) < 256) {
                                }
                                prevByte = sym & 255;
                            }
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                        afterMatch = 1;
                        int len;
                        if (decodeBit(state + 192) == 1) {
                            if (decodeBit(state + 204) == 0) {
                                if (decodeBit(240 + (state << 4) + literalPos) == 0) {
                                    state = state < 7 ? 9 : 11;
                                    prevByte = outputBuffer[outPos - rep0] & 255;
                                    outputBuffer[outPos++] = (byte) prevByte;
                                    continue;
                                }
                            } else {
                                int distance;
                                if (decodeBit(state + 216) == 0) {
                                    distance = rep1;
                                } else {
                                    if (decodeBit(state + 228) == 0) {
                                        distance = rep2;
                                    } else {
                                        distance = rep3;
                                        rep3 = rep2;
                                    }
                                    rep2 = rep1;
                                }
                                rep1 = rep0;
                                rep0 = distance;
                            }
                            len = decodeDistance(1332, literalPos);
                            state = state < 7 ? 8 : 11;
                        } else {
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            state = state < 7 ? 7 : 10;
                            len = decodeDistance(818, literalPos);
                            // A distance slot below 4 is the distance itself. Slots 4 to 13 add
                            // reverse-coded low bits. Larger slots add (bitCount - 4) direct bits
                            // plus 4 reverse-coded bits at 802. For example, slot 9 gives bitCount
                            // 3 and distBase 24, so the distance is 24 to 31 before the increment.
                            if ((rep0 = decodeBits(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                                int bitCount = (rep0 >> 1) - 1;
                                int distBase = (2 | rep0 & 1) << bitCount;
                                if (rep0 < 14) {
                                    rep0 = distBase + decodeReverseBits(distBase + 688 - rep0 - 1, bitCount);
                                } else {
                                    int extra = bitCount - 4;
                                    long width = rangeWidth;
                                    long code = rangeCode;
                                    int bits = 0;
                                    for (int bitIndex = extra; bitIndex > 0; bitIndex--) {
                                        width >>= 1;
                                        bits <<= 1;
                                        if (code >= width) {
                                            code -= width;
                                            bits |= 1;
                                        }
                                        if (width < 16777216L) {
                                            width <<= 8;
                                            code = code << 8 | (inputData[inputPos++] & 255);
                                        }
                                    }
                                    rangeWidth = width;
                                    rangeCode = code;
                                    rep0 = distBase + (bits << 4) + decodeReverseBits(802, 4);
                                }
                            }
                            // Distances are coded minus one, so a decoded 0 copies the previous
                            // byte.
                            rep0++;
                        }
                        // Lengths are coded minus two. The copy also stops at outSize, so a long
                        // match cannot write past the output buffer.
                        len += 2;
                        do {
                            prevByte = outputBuffer[outPos - rep0] & 255;
                            outputBuffer[outPos++] = (byte) prevByte;
                        } while (--len > 0 && outPos < outSize);
                    }
                }
                rangeProbs = null;
                inputData = null;
                System.gc();
                bytesRead += size;
                result = outputBuffer;
                outputBuffer = null;
            } catch (Exception ignored) {
            }
        } else {
            readFully(result = new byte[size], 0, result.length);
        }
        return result;
    }


    private static void loadOffsetTable() {
        int count;
        // The last segment is bounded by entryCount, the overall entry count. count + 1
        // little-endian 4-byte offsets are read, so the final entry also has an end.
        if (segmentIndex == segmentCount - 1) {
            count = entryCount - segmentStarts[segmentIndex];
        } else {
            count = segmentStarts[segmentIndex + 1] - segmentStarts[segmentIndex];
        }
        offsetTable = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            offsetTable[i] = readResourceByte() & 255 | (readResourceByte() & 255) << 8 | ((readResourceByte() & 255) << 16 | (readResourceByte() & 255) << 24);
        }
    }


    private static void openResource(String name) {
        resourceMode = 1;
        // The header is reloaded only when the name changes. The same name keeps the current
        // stream and position.
        if (resourceName == null || name == null || name.compareTo(resourceName) != 0) {
            releaseStream();
            resourceName = name;
            resourceBytes = null;
            resourceOffset = 0;
            resourceStream = openStream(resourceName);
            // Header layout: entryCount, segmentCount, then segmentCount segment starts, all
            // 16-bit little-endian.
            entryCount = (short) readShort();
            segmentStarts = new short[segmentCount = (short) readShort()];
            for (int i = 0; i < segmentCount; i++) {
                segmentStarts[i] = (short) readShort();
            }
            segmentIndex = 0;
            loadOffsetTable();
        }
    }


    private static InputStream openStream(String name) {
        InputStream stream = null;
        // Mode 3 serves resourceBytes from resourceOffset. Mode 1 loads a jar resource, which
        // yields null if it is absent. Any other mode returns null.
        if (resourceMode == 3) {
            stream = new ByteArrayInputStream(resourceBytes, resourceOffset, resourceBytes.length - resourceOffset);
        } else if (resourceMode != 2 && resourceMode == 1) {
            stream = "".getClass().getResourceAsStream(name);
        }
        return stream;
    }


    private static void releaseStream() {
        closeStream();
        if (resourceMode == 3) {
            resourceBytes = null;
        }
        System.gc();
    }


    private static final void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ignored) {
            }
            resourceStream = null;
        }
        bytesRead = 0;
    }


    // Positions the stream at the given entry and returns its payload length.
    private static int seekTo(int offset) {
        // This picks the last segment whose first entry index is not above offset.
        int segment;
        for (segment = segmentCount - 1; segment >= 0 && segmentStarts[segment] > offset; segment--) {
        }
        if (segmentIndex != segment) {
            segmentIndex = segment;
            releaseStream();
            // Segment 0 is reopened through openResource so its header is reread. Clearing
            // resourceName first forces the reload. Segments above 0 live in resources named
            // name.index.
            if (segmentIndex == 0) {
                String name = resourceName;
                resourceName = null;
                openResource(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(resourceName).append('.').append(segmentIndex).toString());
                loadOffsetTable();
            }
        } else if (resourceStream == null) {
            if (segmentIndex == 0) {
                String name = resourceName;
                resourceName = null;
                openResource(name);
            } else {
                resourceStream = openStream(new StringBuffer().append(resourceName).append('.').append(segmentIndex).toString());
            }
        }
        // Offsets count from the start of the segment stream, header included, because every
        // header read advances bytesRead. Entry rel spans offsetTable[rel] to offsetTable[rel +
        // 1].
        int rel = offset - segmentStarts[segmentIndex];
        int length = offsetTable[rel + 1] - offsetTable[rel];
        int skip = offsetTable[rel];
        if (bytesRead != skip) {
            // A backward seek reopens the stream and skips forward from byte 0.
            if (bytesRead > skip) {
                closeStream();
                if (segmentIndex == 0) {
                    resourceStream = openStream(resourceName);
                } else {
                    resourceStream = openStream(new StringBuffer().append(resourceName).append('.').append(segmentIndex).toString());
                }
            } else {
                skip -= bytesRead;
            }
            skipBytes(skip);
        }
        compressed = false;
        // The first payload byte is a flag: 127 or more marks compressed data, and flagByte keeps
        // the remainder. The returned length excludes this byte. An empty entry reads no flag and
        // is never compressed.
        if (length > 0) {
            int flag = readResourceByte() & 255;
            flagByte = flag;
            if (flag >= 127) {
                flagByte -= 127;
                compressed = true;
            }
            length--;
        }
        return length;
    }


    private static byte[] decompressAt(int offset) {
        return decompress(offset);
    }


    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        // In mode 3 the stream supports skip, so bytesRead is advanced directly. Otherwise bytes
        // are read into a 256-byte scratch buffer, which keeps bytesRead in step through
        // readFully.
        if (resourceMode == 3) {
            bytesRead += count;
            try {
                for (; count > 0; count = (int) (count - resourceStream.skip(count))) {
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }


    /**
     * Exceptions yield 0. End of stream yields -1, which callers mask to 255. Either way one byte
     * is counted.
     */
    private static int readResourceByte() {
        int value = 0;
        try {
            value = resourceStream.read();
        } catch (Exception ignored) {
        }
        bytesRead++;
        return value;
    }


    private static int readShort() {
        return readResourceByte() & 255 | (readResourceByte() & 255) << 8;
    }


    private static int readFully(byte[] buf, int offset, int length) {
        int pos = 0;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = resourceStream.read(buf, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception ignored) {
        }
        // bytesRead grows by the requested length, whatever the loop achieved.
        bytesRead += length;
        return length;
    }


    private static Object readObject(int id) {
        seekTo(id);
        // Only the bytes counted by readCountedByte during this parse are added to bytesRead.
        // Compressed entries are parsed from memory instead and leave the stream position
        // unchanged.
        objectBytesRead = 0;
        if (compressed) {
            byte[] data = decompress(id);
            return readObjectFrom(new ByteArrayInputStream(data));
        }
        Object result = readObjectFrom(resourceStream);
        bytesRead += objectBytesRead;
        return result;
    }


    static String getString(int index) {
        // Indices past the end, or bytes that fail UTF-8 decoding, yield "".
        if (index >= cacheData.length) {
            return "";
        }
        try {
            return new String(cacheData[index], "UTF-8");
        } catch (Exception ignored) {
            return "";
        }
    }


    private static int addString(String s, boolean unusedFlag) {
        // A string already present returns its existing index, so duplicates are never added.
        for (int i = 0; i < cacheData.length; i++) {
            if (getString(i).compareTo(s) == 0) {
                return i;
            }
        }
        int length;
        byte[][] grown = new byte[(length = cacheData.length) + 1][];
        for (int i = 0; i < length; i++) {
            grown[i] = cacheData[i];
        }
        try {
            grown[length] = s.getBytes("UTF-8");
        } catch (Exception ignored) {
        }
        cacheData = grown;
        return length;
    }


    private static int decodeBit(int index) {
        // Probabilities are 11-bit, out of 2048. Each decoded bit moves its probability 1/32 of
        // the way toward that bit. The range is refilled one byte at a time once its width drops
        // below 2^24.
        long bound = (rangeWidth >> 11) * rangeProbs[index];
        if (rangeCode < bound) {
            rangeWidth = bound;
            rangeProbs[index] += 2048 - rangeProbs[index] >> 5;
            if (rangeWidth < 16777216L) {
                rangeCode = rangeCode << 8 | (inputData[inputPos++] & 255);
                rangeWidth <<= 8;
            }
            return 0;
        }
        rangeWidth -= bound;
        rangeCode -= bound;
        rangeProbs[index] -= rangeProbs[index] >> 5;
        if (rangeWidth < 16777216L) {
            rangeCode = rangeCode << 8 | (inputData[inputPos++] & 255);
            rangeWidth <<= 8;
        }
        return 1;
    }


    private static int decodeBits(int base, int count) {
        int value = 1;
        for (int i = count; i > 0; i--) {
            // value starts at 1 so its leading bit marks the tree depth. For count 3 it ends at 8
            // to 15, and subtracting 1 << count yields 0 to 7.
            value = (value << 1) + decodeBit(base + value);
        }
        return value - (1 << count);
    }


    private static int decodeDistance(int base, int slot) {
        // Two choice bits select one of three bands: 0 to 7 and 8 to 15 use a 3-bit tree per slot,
        // and 16 to 271 use one shared 8-bit tree.
        if (decodeBit(base) == 0) {
            return decodeBits(base + 2 + (slot << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBits(base + 130 + (slot << 3), 3);
        }
        return 16 + decodeBits(base + 258, 8);
    }


    /**
     * Bits arrive least-significant first, but the tree index still walks from the root.
     */
    private static int decodeReverseBits(int base, int count) {
        int value = 1;
        int result = 0;
        for (int i = 0; i < count; i++) {
            int bit = decodeBit(base + value);
            value = (value << 1) + bit;
            result |= bit << i;
        }
        return result;
    }


    static final void clipRect(Graphics graphics, int x, int y, int w, int h, boolean unusedFlag, int unusedValue) {
        graphics.clipRect(x, y, w, h);
    }


    static final void setClipRect(Graphics graphics, int x, int y, int w, int h, boolean unusedFlag, int unusedValue) {
        graphics.setClip(x, y, w, h);
    }


    static final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }


    static final void fillRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }


    static final void drawRect(Graphics graphics, int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }


    static final void drawTransformedRGB(Graphics graphics, int[] pixels, int offset, int scan, int x, int y, int w, int h, boolean processAlpha, boolean unusedFlag, int transform, int unusedValue, boolean unusedFlag2) {
        if (transform != 0) {
            // Transform bit 4 transposes the pixels, so width, height and scan swap.
            if ((transform & 4) != 0) {
                int swap = w;
                w = h;
                h = swap;
                scan = w;
            }
            pixels = ImageSet.transformPixels(pixels, w, h, transform);
        }
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        // drawRGB runs with zero translation at the same screen position, and the old translation
        // is restored afterward.
        graphics.translate(-translateX, -translateY);
        graphics.drawRGB(pixels, offset, scan, x + translateX, y + translateY, w, h, processAlpha);
        graphics.translate(translateX, translateY);
    }


    public static final void getImageRGB(Image image, int[] rgb, int offset, int scan, int x, int y, int w, int h) {
        image.getRGB(rgb, offset, scan, x, y, w, h);
    }


    static short readLittleEndianShort(byte[] data, int pos) {
        // Low byte first: 0x34 then 0x12 gives 0x1234.
        return (short) (data[pos++] & 255 | (data[pos] & 255) << 8);
    }


    // Reads a typed, possibly nested array: header low bits give the element type, high bits the width.
    private static Object readObjectFrom(InputStream stream) {
        Object result = null;
        try {
            int kind;
            int header;
            // Header bits: 0 to 2 give the type, bit 3 selects a 16-bit count over an 8-bit one,
            // and the upper bits give the element width (0 byte, 1 short, otherwise int). Narrow
            // values are sign-extended.
            kind = (header = readCountedByte(stream)) >> 4;
            int type = header & 7;
            int count;
            if ((header & 8) != 0) {
                count = readUnsignedShort(stream);
            } else {
                count = readCountedByte(stream);
            }
            switch (type) {
                case 0: {
                    byte[] bytes = new byte[count];
                    for (int i = 0; i < count; i++) {
                        bytes[i] = (byte) readCountedByte(stream);
                    }
                    result = bytes;
                    break;
                }
                case 1: {
                    short[] shorts = new short[count];
                    if (kind == 0) {
                        for (int i = 0; i < count; i++) {
                            shorts[i] = (byte) readCountedByte(stream);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            shorts[i] = (short) readUnsignedShort(stream);
                        }
                    }
                    result = shorts;
                    break;
                }
                case 2: {
                    int[] ints = new int[count];
                    if (kind == 0) {
                        for (int i = 0; i < count; i++) {
                            ints[i] = (byte) readCountedByte(stream);
                        }
                    } else if (kind == 1) {
                        for (int i = 0; i < count; i++) {
                            ints[i] = (short) readUnsignedShort(stream);
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            ints[i] = readInt(stream);
                        }
                    }
                    result = ints;
                    break;
                }
                // Types 3 and up are arrays of arrays. type & 3 picks byte, short or int (3 counts
                // as int), and kind 2 gives two dimensions, otherwise three. Each child is a full
                // recursive record.
                default: {
                    Object[] array;
                    switch (type & 3) {
                        case 0: {
                            if (kind == 2) {
                                array = new byte[count][];
                            } else {
                                array = new byte[count][][];
                            }
                            break;
                        }
                        case 1: {
                            if (kind == 2) {
                                array = new short[count][];
                            } else {
                                array = new short[count][][];
                            }
                            break;
                        }
                        default: {
                            if (kind == 2) {
                                array = new int[count][];
                            } else {
                                array = new int[count][][];
                            }
                            break;
                        }
                    }
                    for (int j = 0; j < count; j++) {
                        array[j] = readObjectFrom(stream);
                    }
                    result = array;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }


    private static int readCountedByte(InputStream stream) throws IOException {
        int read;
        // End of stream returns -1 and is not counted.
        if ((read = stream.read()) >= 0) {
            objectBytesRead++;
        }
        return read;
    }


	// Clips a (possibly rotated / mirrored) pixel block against the clip rectangle of g
	// and blends it into dest; returns src if something was blended, else dest.
    static final int[] blitClipped(Graphics g, int[] dest, int[] src, int dx, int dy, int dw, int dh, int trans, boolean additive, boolean multiply, boolean fetchPixels)
	{
		int srcX = 0;
		int srcY = 0;
		int srcWidth = dw;
		int srcHeight = dh;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Trans bit 4 swaps the block's axes, so the clip test uses the rotated width and height.
		if ((trans & 4) != 0)
		{
			srcWidth = dh;
			srcHeight = dw;
		}
		int w = srcWidth;
		int h = srcHeight;
		if (dy + h > clipY + clipHeight)
		{
			h = (clipY + clipHeight) - dy;
		}
		if (dx + w > clipX + clipWidth)
		{
			w = (clipX + clipWidth) - dx;
		}
		if (dx < clipX)
		{
			srcX = clipX - dx;
			w -= srcX;
			dx = 0;
		}
		if (dy < clipY)
		{
			srcY = clipY - dy;
			h -= srcY;
			dy = 0;
		}

		if (srcWidth <= 0 || w <= 0) return dest;
		if (srcHeight <= 0 || h <= 0) return dest;

		if (fetchPixels)
		{
			if (effectsEnabled)
			{
				getImageRGB(null, src, 0, w, dx, dy, w, h);
			}
		}
		// spread the clipped rows back to their positions in the full-size block
		if (w != srcWidth || h != srcHeight)
		{
			// Runs bottom-up because each packed row of width w moves to an equal or higher index
			// at stride srcWidth, so copying top-down would overwrite rows not yet moved.
			for (int y = h - 1; y >= 0; y--)
			{
				System.arraycopy(src, y * w, src, srcX + (srcY + y) * srcWidth, w);
			}
		}
		if ((trans & 4) != 0)
		{
			int srcStartX = 0;
			int srcEndX = srcHeight;
			int srcDeltaX = 1;
			if ((trans & 1) != 0)
			{
				srcStartX = srcHeight - 1;
				srcEndX = -1;
				srcDeltaX = -1;
			}
			int srcStartY = srcWidth - 1;
			int srcDeltaY = -srcHeight;
			int srcEndY = (srcWidth - 1) * srcHeight;
			if ((trans & 2) != 0)
			{
				srcDeltaY = srcHeight;
				srcEndY = 0;
			}
			if (additive)
			{
				blendAdditive(dest, srcStartX, srcEndY, srcDeltaX, src, srcStartX, srcDeltaX, srcEndX, srcStartY, srcDeltaY);
			}
			if (multiply)
			{
				blendMultiply(dest, srcStartX, srcEndY, srcDeltaX, src, srcStartX, srcDeltaX, srcEndX, srcStartY, srcDeltaY);
			}
		}
		else
		{
			int srcStartX = 0;
			int srcEndX = srcHeight;
			int srcDeltaX = 1;
			if ((trans & 2) != 0)
			{
				srcStartX = srcHeight - 1;
				srcEndX = -1;
				srcDeltaX = -1;
			}
			int srcStartY = srcWidth - 1;
			int srcDeltaY = 1;
			int srcEndY = 0;
			if ((trans & 1) != 0)
			{
				srcDeltaY = -1;
				srcEndY = srcWidth - 1;
			}
			int rowStep = srcDeltaX * dw;
			int rowStart = srcStartX * dw;
			if (additive)
			{
				blendAdditive(dest, rowStart, srcEndY, rowStep, src, srcStartX, srcDeltaX, srcEndX, srcStartY, srcDeltaY);
			}
			if (multiply)
			{
				blendMultiply(dest, rowStart, srcEndY, rowStep, src, srcStartX, srcDeltaX, srcEndX, srcStartY, srcDeltaY);
			}
		}
		lastWidth = srcWidth;
		lastHeight = srcHeight;
		dirty = false;
		return src;
}


	public static void fillGradientRect(int x, int y, int w, int h, int color1, int color2, int direction)
	{
		int r1 = (color1 >> 16) & 0xff;
		int g1 = (color1 >> 8) & 0xff;
		int b1 = color1 & 0xff;
		int r2 = (color2 >> 16) & 0xff;
		int g2 = (color2 >> 8) & 0xff;
		int b2 = color2 & 0xff;
		int r = r2 - r1;
		int g = g2 - g1;
		int b = b2 - b1;
		
		int dr;
		// w and h become inclusive end coordinates; e.g. x=10, w=11 gives 20, so 11 lines are
		// drawn.
		w += x - 1;
		h += y - 1;

		// Colours are kept in 16.16 fixed point; with red going 255 to 0 over 11 lines, each step
		// adds (-255<<16)/10, about -25.5.
		r1 <<= 16;
		g1 <<= 16;
		b1 <<= 16;

		// Direction 4 starts color1 at the right edge, 8 at the left, 16 at the bottom, 32 at the
		// top.
		if (direction == 4)
		{
			dr = (r <<= 16) / (w - x);
			int dg = (g <<= 16) / (w - x);
			int db = (b <<= 16) / (w - x);
			for (int n = w; n >= x; n--)
			{
				screenGraphics.setColor(0xff000000 | (r1 >> 16 << 16) | (g1 >> 16 << 8) | b1 >> 16);
				drawLine(screenGraphics, n, y, n, h);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		}
		else if (direction == 8)
		{
			dr = (r <<= 16) / (w - x);
			int dg = (g <<= 16) / (w - x);
			int db = (b <<= 16) / (w - x);
			for (int n = x; n <= w; n++)
			{
				screenGraphics.setColor(0xff000000 | (r1 >> 16 << 16) | (g1 >> 16 << 8) | b1 >> 16);
				drawLine(screenGraphics, n, y, n, h);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		}
		else if (direction == 16)
		{
			dr = (r <<= 16) / (h - y);
			int dg = (g <<= 16) / (h - y);
			int db = (b <<= 16) / (h - y);
			for (int n = h; n >= y; n--)
			{
				screenGraphics.setColor(0xff000000 | (r1 >> 16 << 16) | (g1 >> 16 << 8) | b1 >> 16);
				drawLine(screenGraphics, x, n, w, n);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		}
		else if (direction == 32)
		{
			dr = (r <<= 16) / (h - y);
			int dg = (g <<= 16) / (h - y);
			int db = (b <<= 16) / (h - y);
			for (int n = y; n <= h; n++)
			{
				screenGraphics.setColor(0xff000000 | (r1 >> 16 << 16) | (g1 >> 16 << 8) | b1 >> 16);
				drawLine(screenGraphics, x, n, w, n);
				r1 += dr;
				g1 += dg;
				b1 += db;
			}
		}
	}


	// Fills an ARGB gradient into the shared pixel buffer and draws it in bands
	private static void fillGradientBands(int x, int y, int w, int h, int color1, int color2, int direction)
	{
		int steps = 240;
		int extent = h;
		
		// Horizontal gradients use one step per column across the 240-wide band; vertical ones use
		// one step per row, with each chunk row holding the same colour.
		if (direction == 16 || direction == 32)
		{
			steps = h;
			extent = 240;
		}

		// Swapping the colours makes directions 4 and 16 run opposite to 8 and 32, since the
		// buffer is always filled from index 0.
		if (direction == 4 || direction == 16)
		{
			int i = color1;
			color1 = color2;
			color2 = i;
		}

		int[] chunk = ImageSet.getPixelBuffer(null);
		// n is the number of rows (or columns) per chunk, limited so steps times n fits the shared
		// buffer.
		int n = (extent < chunk.length / steps) ? extent : chunk.length / steps;

		int a1 = color1 >>> 24;
		int r1 = (color1 >> 16) & 0xff;
		int g1 = (color1 >> 8) & 0xff;
		int b1 = color1 & 0xff;
		int a2 = color2 >>> 24;
		int r2 = (color2 >> 16) & 0xff;
		int g2 = (color2 >> 8) & 0xff;
		int b2 = color2 & 0xff;

		// Dividing by steps - 1 makes the last band reach color2.
		steps -= 1;
		int da = ((a2 - a1) << 16) / steps;
		int dr = ((r2 - r1) << 16) / steps;
		int dg = ((g2 - g1) << 16) / steps;
		int db = ((b2 - b1) << 16) / steps;
		steps += 1;

		int iA = a1 << 16;
		int iR = r1 << 16;
		int iG = g1 << 16;
		int iB = b1 << 16;

		int pos = 0, stride, bandAdvance;
		if (direction == 4 || direction == 8)
		{
			stride = 240;
			// The chunk is filled column by column: after n writes at stride 240, pos has advanced
			// n*240, so bandAdvance moves back to the top of the next column.
			bandAdvance = -(n * 240) + 1;
		}
		else
		{
			stride = 1;
			bandAdvance = 0;
		}

		for (int j = 0; j < steps; j++)
		{
			int remaining = n;
			while (--remaining >= 0)
			{
				chunk[pos] = color1;
				pos += stride;
			}

			iA += da;
			iR += dr;
			iG += dg;
			iB += db;
			// This repacks the integer parts of the 16.16 channels into ARGB; the first band keeps
			// the unchanged color1.
			color1 = (iA << 8) & 0xff000000 | iR & 0xff0000 | (iG >> 8) & 0xff00 | (iB >> 16) & 0xff;
			pos += bandAdvance;
		}

		if (direction == 4 || direction == 8)
		{
			while (extent > 0)
			{
				int bandSize = (n < extent) ? n : extent;
				drawTransformedRGB(screenGraphics, chunk, 0, 240, 0, y, 240, bandSize, true, true, 0, -1, true);
				y += n;
				extent -= n;
			}
		}
		else if (direction == 16 || direction == 32)
		{
			while (extent > 0) {
				int bandSize = (n < extent) ? n : extent;
				drawTransformedRGB(screenGraphics, chunk, 0, n, x, y, bandSize, h, true, true, 0, -1, true);
				x += n;
				extent -= n;
			}
		}
	}


	// Anti-aliased line: each step draws two pixels whose alpha is split by the sub-pixel position
	private static void drawGradientLine(Graphics g, int x1, int y1, int x2, int y2, int argbLow, int alpha1, int alpha2)
	{
		if (Math.abs(x2 - x1) > Math.abs(y2 - y1))
		{
			if (x2 < x1)
			{
				int i = x1;x1 = x2;x2 = i;
				i = y1;y1 = y2;y2 = i;
				i = alpha1;alpha1 = alpha2;alpha2 = i;
			}
			int dx = (x2 - x1);
			int dy = (y2 - y1);
			int slope = (dx != 0) ? ((dy << 16) / dx) : 0;

			// The slope is 16.16, and the fractional part (fraction) splits coverage between the
			// pixel pair.
			int fixedY = (y1 << 16) + slope;
			int alphaStep = (dx != 0) ? (((alpha2 - alpha1) << 16) / dx) : 0;
			int[] buffer = ImageSet.getPixelBuffer(null);
			int alpha = alpha1 << 16;

			// The endpoint x2 itself is not drawn.
			for (int x = x1; x < x2; x++)
			{
				int row = fixedY >> 16;
				int fraction = fixedY & 65535;
				fixedY += slope;
				// A weight of 0..255 times the 16.16 alpha leaves the new alpha byte in the top
				// bits, e.g. 255 * (255<<16) gives 254. argbLow is expected to leave the top byte
				// clear.
				buffer[0] = (((65535 - fraction) >> 8) * alpha & 0xff000000) | argbLow;
				buffer[1] = ((fraction >> 8) * alpha & 0xff000000) | argbLow;

				drawTransformedRGB(g, buffer, 0, 1, x, row, 1, 2, true, true, 0, -1, true);

				alpha += alphaStep;
			}

		}
		else
		{
			if (y2 < y1)
			{
				int j = x1;x1 = x2;x2 = j;
				j = y1;y1 = y2;y2 = j;
				j = alpha1;alpha1 = alpha2;alpha2 = j;
			}
			int dx = (x2 - x1);
			int dy = (y2 - y1);
			int slope = (dy != 0) ? ((dx << 16) / dy) : 0;

			int fixedX = (x1 << 16) + slope;
			int alphaStep = (dy != 0) ? (((alpha2 - alpha1) << 16) / dy) : 0;
			int alpha = alpha1 << 16;
			int[] buffer = ImageSet.smallBuffer;

			for (int y = y1; y < y2; y++)
			{
				int column = fixedX >> 16;
				int fraction = fixedX & 65535;
				fixedX += slope;
				buffer[0] = (((65535 - fraction) >> 8) * alpha & 0xff000000) | argbLow;
				buffer[1] = ((fraction >> 8) * alpha & 0xff000000) | argbLow;

				drawTransformedRGB(g, buffer, 0, 2, column, y, 2, 1, true, true, 0, -1, true);

				alpha += alphaStep;
			}

		}

	}


	// ---- little-endian readers ----
	private static int readUnsignedShort(InputStream in) throws IOException {
		// Low byte first: bytes 0x34 then 0x12 give 0x1234.
		return (readCountedByte(in) & 255) | (readCountedByte(in) & 255) << 8;
	}


	private static int readInt(InputStream in) throws IOException {
		// Little-endian, so bytes 01 00 00 80 give 0x80000001; a top byte of 0x80 or more makes
		// the result negative.
		return (readCountedByte(in) & 255) | (readCountedByte(in) & 255) << 8
			 | (readCountedByte(in) & 255) << 16 | (readCountedByte(in) & 255) << 24;
	}


	// ---- blocking read ----
	// Fills the buffer from index 0; off is not applied.
	private static int readFully(InputStream in, byte[] b, int off, int len) {
		int totalRead = 0, remaining = len;
		try {
			while (remaining > 0) {
				int read = in.read(b, totalRead, remaining);
				totalRead += read;
				remaining -= read;
			}
		} catch (Exception e) {}
		bytesRead += len;
		return len;
	}


	// ---- string table ----
	private static int readStringTable(InputStream in) {
		try {
			stringCount = readInt(in);
			// Entry 0 stays 0, so string i spans stringOffsets[i] up to stringOffsets[i + 1], and
			// the last entry is the total byte length.
			stringOffsets = new int[stringCount + 1];
			for (int i = 1; i < stringCount + 1; i++)
				stringOffsets[i] = readInt(in);
			stringData = new byte[stringOffsets[stringCount]];
			readFully(in, stringData, 0, stringData.length);
		} catch (Exception e) {}
		// Reports 4 bytes for the count, 4 per stored offset, plus the text; 3 strings of 10 bytes
		// in all give 4 * 4 + 10 = 26.
		return 4 * (stringCount + 1) + stringData.length;
	}


	private static String getLabel(int i) {
		// Once the cache exists the offsets and bytes are no longer consulted.
		if (stringCache != null) return stringCache[i];
		try {
			int len = stringOffsets[i + 1] - stringOffsets[i];
			// A zero-length entry yields null, not an empty string.
			return len == 0 ? null
				: new String(stringData, stringOffsets[i], len, encodingName);
		} catch (Exception e) { return null; }
	}


	private static void releaseStrings() {
		// All strings are decoded before the byte data is dropped; after this only the cache can
		// serve lookups.
		String[] strings = new String[stringCount];
		for (int i = 0; i < stringCount; i++) strings[i] = getLabel(i);
		stringCache = strings;
		stringOffsets = null;
		stringData = null;
		System.gc();
	}


	private static void clearStringCache() {
		if (stringCache != null) {
			for (int i = 0; i < stringCount; i++) stringCache[i] = null;
			stringCache = null;
		}
		stringCount = 0;
		stringData = null;
		stringOffsets = null;
	}


	// ---- record store helpers ----
	private static void closeRecordStore() {
		if (recordStore == null) return;
		try { recordStore.closeRecordStore(); } catch (RecordStoreException e) {}
		recordStore = null;
	}


	private static void openRecordStore(String name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(name, true);
	}


	private static byte[] readRecord(String name) {
		byte[] data = null;
		try {
			// Only record ID 1 is used, and the store is created if it does not exist.
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0)
				data = recordStore.getRecord(1);
		} catch (RecordStoreException e) {
			new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
		}
		// Closed on every path, so each call opens the store afresh.
		closeRecordStore();
		return data;
	}


	// Writes from index 0 of buf; offset is not applied.
	private static void writeRecord(String name, byte[] buf, int offset, int len) {
		try {
			openRecordStore(name);
			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, buf, 0, len);
			else
				recordStore.addRecord(buf, 0, len);
		} catch (RecordStoreException e) {}
		closeRecordStore();
	}


	// ---- tint / overlay ----
	public static void fillTintTable(int color) {
		// Refilling is skipped when the colour is unchanged; the 256 entries make one 16x16 tile.
		if (color == tintColor && tintTable != null) return;
		tintColor = color;
		if (tintTable == null) tintTable = new int[256];
		int i = 256;
		while (i > 0) tintTable[--i] = color;
	}


	public static void drawTintedClip(Graphics g, int x, int y, int w, int h) {
		int cx = g.getClipX(), cy = g.getClipY();
		int cw = g.getClipWidth(), ch = g.getClipHeight();
		// Intersects the rectangle with the current clip; with clip 0,0,240,320 and x = -10, w =
		// 30 this gives visX 0 and visW 20.
		int visX = x > cx ? x : cx;
		int visY = y > cy ? y : cy;
		int visW = (x + w < cx + cw ? x + w : cx + cw) - visX;
		int visH = (y + h < cy + ch ? y + h : cy + ch) - visY;
		if (visW <= 0 || visH <= 0) return;

		setClipRect(g, visX, visY, visW, visH, true, screenHeight);
		// Under 256 pixels the table covers the whole area in one call; larger areas are drawn in
		// 16x16 tiles, and the clip set above trims tiles that run past the right or bottom edge.
		if (visW * visH < 256) {
			drawTransformedRGB(g, tintTable, 0, visW, visX, visY, visW, visH, true, true, 0, -1, true);
		} else {
			int endX = visX + visW;
			int endY = visY + visH;
			for (int tx = visX; tx < endX; tx += 16)
				for (int ty = visY; ty < endY; ty += 16)
					drawTransformedRGB(g, tintTable, 0, 16, tx, ty, 16, 16, true, true, 0, -1, true);
		}
		// Restores the caller's clip.
		setClipRect(g, cx, cy, cw, ch, true, screenHeight);
	}


	static void drawRectBorder(Graphics g, int x, int y, int w, int h, int color) {
		// The top byte is used as the alpha at both ends of each line, so the border has an even
		// alpha.
		int alpha = color >>> 24, rgb = color & 0xffffff;
		drawGradientLine(g, x + 1, y,     x + w, y,     rgb, alpha, alpha);
		drawGradientLine(g, x,     y,     x,     y + h, rgb, alpha, alpha);
		drawGradientLine(g, x + w, y + h, x + w, y,     rgb, alpha, alpha);
		drawGradientLine(g, x + w + 1, y + h, x,     y + h, rgb, alpha, alpha);
	}


	/** Additive colour blend (saturating) */
	private static final void blendAdditive(int[] src, int srcRow, int srcCol, int rowStride,
			int[] dst, int rowStart, int rowStep, int rowEnd, int lastCol, int colStep) {
		int dstIdx = 0;
		for (int row = rowStart; row != rowEnd; row += rowStep) {
			int srcIdx = srcRow + srcCol;
			// dst is written in order from 0 whatever the row direction, while src advances by
			// colStep, so mirrored reads use a negative step.
			for (int col = lastCol; col >= 0; col--) {
				int s = src[srcIdx], d = dst[dstIdx];
				// Channels are added in place and capped at their own mask; red 0xC00000 +
				// 0x800000 = 0x1400000 is capped to 0xff0000. The result is always opaque.
				int r = (s & 0xff0000) + (d & 0xff0000); if (r > 0xff0000) r = 0xff0000;
				int g = (s & 0x00ff00) + (d & 0x00ff00); if (g > 0xff00) g = 0xff00;
				int b = (s & 0x0000ff) + (d & 0x0000ff); if (b > 0xff) b = 0xff;
				dst[dstIdx] = 0xff000000 | r | g | b;
				srcIdx += colStep; dstIdx++;
			}
			srcRow += rowStride;
		}
	}


	/** Multiply-add colour blend (saturating) */
	private static final void blendMultiply(int[] src, int srcRow, int srcCol, int rowStride,
			int[] dst, int rowStart, int rowStep, int rowEnd, int lastCol, int colStep) {
		int dstIdx = 0;
		for (int row = rowStart; row != rowEnd; row += rowStep) {
			int srcIdx = srcRow + srcCol;
			for (int col = lastCol; col >= 0; col--) {
				int s = src[srcIdx], d = dst[dstIdx];
				int sR = (s >> 16) & 0xff, sG = (s >> 8) & 0xff, sB = s & 0xff;
				int dR = (d >> 16) & 0xff, dG = (d >> 8) & 0xff, dB = d & 0xff;
				// r = dR + sR * dR / 64: sR 0 leaves the destination as is, sR 64 doubles it, and
				// dR 100 with sR 128 gives 300, capped at 255.
				int r = (sR * dR >> 6) + dR; if (r > 255) r = 255;
				int g = (sG * dG >> 6) + dG; if (g > 255) g = 255;
				int b = (sB * dB >> 6) + dB; if (b > 255) b = 255;
				dst[dstIdx] = 0xff000000 | (r << 16) | (g << 8) | b;
				srcIdx += colStep; dstIdx++;
			}
			srcRow += rowStride;
		}
	}


	/** Copies the red channel into green and blue, keeping alpha and red */
	final static int toGray(int color) {
		// Only red is kept, so 0x80123456 becomes 0x80121212.
		int gray = ((color >> 16 & 0xff) & 0xff) & 0xff;
		return (color & 0xffff0000) | (gray << 8) | gray;
	}


	/**
	 * Blits an ARGB buffer via drawTransformedRGB; offset is not used.
	 */
	private static final void drawPixelEffect(Graphics g, int[] pixels, int offset, int scanLength,
			int x, int y, int width, int height, boolean useAlpha) {
		drawTransformedRGB(g, pixels, 0, scanLength, x, y, width, height, useAlpha, true, 0, -1, true);
	}


	static final void setEffectFlag(int flag, boolean unusedFlag) {
		effectMask |= 1 << flag;
		// While effects are disabled, setting any bit in 0x27f clears all of those bits, including
		// the one just set.
		if (!effectsEnabled && (1 << flag & 0x27f) != 0) effectMask &= ~0x27f;
		// Flags 0 to 4 are also remembered in cachedMask.
		if ((1 << flag & 0x1f) != 0) cachedMask |= 1 << flag;
	}


	static final int[] applyEffects(Graphics g, int[] pixels, int x, int y,
			int w, int h, int flags, boolean skipRotate, boolean multiply) {
		dirty = skipRotate;
		lastWidth = w; lastHeight = h;

		// Flag value 4 swaps width and height before the transform, so everything below works on
		// the turned size recorded in lastWidth and lastHeight.
		if ((effectMask & 0x1d80) != 0) {
			if ((flags & 4) != 0) { lastWidth = h; lastHeight = w; w = lastWidth; h = lastHeight; }
			pixels = ImageSet.transformPixels(pixels, w, h, flags);
		}
		int[] work = ImageSet.obtainBuffer(pixels, w, h);

		if ((effectMask & 0x800) != 0) {
			int mode;
			boolean blend = (mode = ((int[]) null)[0]) == 1 ? false : mode == 2 ? true : multiply;
			if (((int[]) null)[1] == 100 && ((int[]) null)[2] == -1) return pixels;
			int alphaLevel = ((int[]) null)[1], grayLevel = ((int[]) null)[2];
			int total = pixels.length, idx = 0;
			int newW = w * alphaLevel / 100 + 1, newH = h * alphaLevel / 100 + 1;
			if (newW > 0) {
				// batch is how many scaled rows fit in work; a batch is flushed each time it
				// fills.
				int batch = work.length / newW, rowsLeft = batch, runY = y;
				int dxSrc = divFixed(w << 8, newW << 8), dySrc = divFixed(h << 8, newH << 8);
				if (grayLevel < 0) {
					// rows are filled from the end of the buffer and flushed tile by tile, bottom-up
					int dstW = batch * newW;
					// The bottom tile holds the leftover rows and is drawn first; with newH 21 and
					// batch 8 it has 5 rows at y + 16.
					int srcOffAcc = (newW - 1) * dxSrc, tileH = newH - newH / batch * batch;
					if (tileH == 0) tileH = batch;
					int reset = tileH, tileStart = tileH * newW, tileY = y + newH - tileH;
					int sy = newH, syAcc = newH * dySrc;
					while (--sy >= 0) {
						int ty = (((syAcc -= dySrc) >> 8) * w << 8) + srcOffAcc;
						int sx = newW;
						while (--sx >= 0) {
							tileStart--;
							work[tileStart] = pixels[ty >> 8];
							ty -= dxSrc;
						}
						if (--tileH == 0) {
							drawPixelEffect(g, work, 0, newW, x, tileY, newW, reset, skipRotate);
							reset = batch; tileY -= batch; tileH = batch; tileStart = dstW;
						}
					}
				} else {
					if (!blend && !skipRotate) {
						int alphaBits = grayLevel << 24;
						for (int sy = 0, row0 = 0; sy < newH; sy++, row0 += dySrc) {
							int srcRow = (row0 >> 8) * w;
							for (int sx = 0, acc = 0; sx < newW; sx++, acc += dxSrc) {
								// acc is the source column in 8.8 fixed point; >> 8 takes the
								// whole part.
								int si = srcRow + (acc >> 8);
								// Indexes past the source become transparent.
								if (si < total) work[idx++] = alphaBits | pixels[si] & 0xffffff;
								else work[idx++] = 0;
							}
							if (--rowsLeft == 0) {
								drawPixelEffect(g, work, 0, newW, x, runY, newW, batch, true);
								runY += batch; rowsLeft = batch; idx = 0;
							}
						}
					} else if (!blend && skipRotate) {
						int alphaBits = grayLevel << 24;
						for (int sy = 0, row0 = 0; sy < newH; sy++, row0 += dySrc) {
							int srcRow = (row0 >> 8) * w;
							for (int sx = 0, acc = 0; sx < newW; sx++, acc += dxSrc) {
								int si = srcRow + (acc >> 8);
								if (si < total) {
									int rgb;
									// Pixels whose RGB is 0xff00ff become fully transparent.
									if ((rgb = pixels[si] & 0xffffff) != 0xff00ff) work[idx++] = alphaBits | rgb;
									else work[idx++] = 0;
								} else work[idx++] = 0;
							}
							if (--rowsLeft == 0) {
								drawPixelEffect(g, work, 0, newW, x, runY, newW, batch, true);
								runY += batch; rowsLeft = batch; idx = 0;
							}
						}
					} else {
						for (int sy = 0, rowDelta = 0; sy < newH; sy++, rowDelta += dySrc) {
							int srcRow = (rowDelta >> 8) * w;
							for (int sx = 0, dx = 0; sx < newW; sx++, dx += dxSrc) {
								int si = srcRow + (dx >> 8);
								if (si < total) {
									// Source alpha is scaled by the level over 256.
									int currentAlpha = ((pixels[si] >>> 24) * grayLevel >> 8 & 255) << 24;
									work[idx++] = currentAlpha | pixels[si] & 0xffffff;
								} else work[idx++] = 0;
							}
							if (--rowsLeft == 0) {
								drawPixelEffect(g, work, 0, newW, x, runY, newW, batch, true);
								runY += batch; rowsLeft = batch; idx = 0;
							}
						}
					}
					// Flushes the last, partly filled batch.
					if (rowsLeft != batch)
						drawPixelEffect(g, work, 0, newW, x, runY, newW, batch - rowsLeft, true);
				}
			}
			return null;

		} else if ((effectMask & 0x400) != 0) {
			int mode;
			boolean blend = (mode = ((int[]) null)[0]) == 1 ? false : mode == 2 ? true : multiply;
			int alpha = ((int[]) null)[1];
			int total = w * h, alphaVal = 255;
			// Clamps the alpha to 0 to 255.
			if (alpha < 0) alphaVal = 0; else if (alpha > 255) alphaVal = 255; else alphaVal = alpha;
			alphaVal &= 255;
			if (blend) {
				while (total > 0) {
					total--;
					int srcAlpha = pixels[total] >>> 24;
					int scaled = srcAlpha * alphaVal >> 8 & 255;
					int alphaBits = scaled << 24;
					work[total] = pixels[total] & 0xffffff | alphaBits;
				}
			} else if (skipRotate) {
				alphaVal = alphaVal << 24;
				while (total > 0) {
					total--;
					if ((pixels[total] & 0xffffff) != 0xff00ff)
						work[total] = pixels[total] & 0xffffff | alphaVal;
					else work[total] = 0;
				}
			} else {
				alphaVal = alphaVal << 24;
				while (total > 0) {
					total--;
					work[total] = pixels[total] & 0xffffff | alphaVal;
				}
			}
			dirty = true;
			return work;

		} else if ((effectMask & 0x80) != 0) {
			int mode;
			boolean invert = (mode = ((int[]) null)[0]) == 1 ? false : mode == 2 ? true : multiply;
			int bright = ((int[]) null)[2];
			int saturation = ((int[]) null)[1];
			int total = w * h;
			if (saturation < 0) {
				if (bright <= 0) {
					while (total != 0) {
						total--;
						// Gray is taken from the red channel only.
						int p = pixels[total], r = p >> 16 & 255 & 255;
						work[total] = p & 0xffff0000 | (r << 8) | r;
					}
				} else if (bright < 255) {
					while (total != 0) {
						total--;
						int p = pixels[total], r = p >> 16 & 255 & 255;
						work[total] = p & 0xffff0000;
						// Moves green and blue from the red value toward their own by bright /
						// 256; r 200, g 100, bright 128 gives 150.
						work[total] |= (r + (((p >> 8 & 255 & 255) - r) * bright >> 8) & 255) << 8;
						work[total] |= r + (((p & 255) - r) * bright >> 8) & 255;
					}
				} else work = pixels;
			} else {
				dirty = true;
				if (invert) {
					while (total != 0) {
						total--;
						int p = pixels[total], r = p >> 16 & 255 & 255;
						int a = pixels[total] >>> 24, scaled = a * saturation >> 8 & 255;
						work[total] = scaled << 24 | r << 16 | r << 8 | r;
					}
				} else if (skipRotate) {
					bright = saturation << 24;
					while (total != 0) {
						total--;
						int p = pixels[total];
						if ((p & 0xffffff) != 0xff00ff) {
							int r = p >> 16 & 255 & 255;
							work[total] = r << 16 | r << 8 | r | bright;
						} else work[total] = 0;
					}
				} else {
					bright = saturation << 24;
					while (total != 0) {
						total--;
						int p = pixels[total], r = p >> 16 & 255 & 255;
						work[total] = r << 16 | r << 8 | r | bright;
					}
				}
			}
			return work;

		} else if ((effectMask & 0x100) != 0) {
			int mode;
			boolean active = (mode = ((int[]) null)[0]) == 1 ? false : mode == 2 ? true : multiply;
			int offsetX = ((int[]) null)[1], glowDist = ((int[]) null)[2],
				 borderColor = ((int[]) null)[3] & 0xffffff, step = ((int[]) null)[5],
				 mask = (1 << step) - 1, col = 0;
			// Makes the band start relative to x and centres it on the given position.
			if (((int[]) null)[4] != 0) offsetX = (offsetX - x) - (glowDist >> 1);
			// the source is drawn first; the returned buffer holds the glow band
			drawPixelEffect(g, pixels, 0, w, x, y, w, h, true);
			if (!active) {
				for (int r = 0; r < h; r++) {
					for (int c = 0; c < w; c++) {
						int alpha = 0;
						if (c > offsetX && c < offsetX + glowDist && (pixels[col] & 0xff000000) != 0) {
							// Alpha falls linearly from mask at the band centre to 0 at its edges;
							// with step 8 and glowDist 20, distance 0 gives 255 and distance 10
							// gives 0.
							alpha = mask - (((c - (offsetX + (glowDist >> 1)) < 0 ?
								-(c - (offsetX + (glowDist >> 1)))
								: c - (offsetX + (glowDist >> 1))) << step) - 1) / (glowDist >> 1);
						}
						work[col] = ((alpha & 255) << 24) | borderColor;
						col++;
					}
				}
			} else {
				for (int r = 0; r < h; r++) {
					for (int c = 0; c < w; c++) {
						int alpha = 0;
						if (c > offsetX && c < offsetX + glowDist && (pixels[col] & 0xff000000) != 0) {
							alpha = mask - ((c - (offsetX + (glowDist >> 1)) < 0 ?
								-(c - (offsetX + (glowDist >> 1)))
								: c - (offsetX + (glowDist >> 1))) << step) / (glowDist >> 1);
						}
						work[col] = (((pixels[col] >>> 24) * alpha >> 8 & 255) << 24) | borderColor;
						col++;
					}
				}
			}
			dirty = true;
			return work;

		} else if ((effectMask & 0x20) != 0) {
			// Bits 0x20 and 0x40 take the same call, with both flags passed through.
			return blitClipped(g, pixels, work, x, y, w, h, flags,
				(effectMask & 0x20) != 0, (effectMask & 0x40) != 0, true);
		} else if ((effectMask & 0x40) != 0) {
			return blitClipped(g, pixels, work, x, y, w, h, flags,
				(effectMask & 0x20) != 0, (effectMask & 0x40) != 0, true);
		}
		// No effect bit set, so nothing is drawn here and null is returned.
		return null;
	}


    private void updateFinalBoss(Actor actor, byte spriteId) {
        if (actor.hasFlag(16384) && actor.health > 0) {
            // Flag 131072 skips this wait and halves later delays: 12 instead of 24 frames, and 3
            // instead of 6.
            if (actor.state == 0 && (actor.cooldown <= 0 || actor.hasFlag(131072))) {
                actor.state = 1;
            }
            if (actor.state == 1) {
                byte nearestIndex = 0;
                for (int i = 0; i < exitXs.length; i++) {
                    // Both points share the player's y, so only the horizontal gap decides. The
                    // strict comparison keeps the first of equally near columns.
                    if (computeDistance(playerX[activeIndex], playerY[activeIndex], exitXs[i] * tileSize + tileSize / 2, playerY[activeIndex]) < computeDistance(playerX[activeIndex], playerY[activeIndex], exitXs[nearestIndex] * tileSize + tileSize / 2, playerY[activeIndex])) {
                        nearestIndex = (byte) i;
                    }
                }
                // This is the tile centre: column 3 with tileSize 16 gives 3*16+8 = 56.
                bossColumnX = (short) (exitXs[nearestIndex] * tileSize + tileSize / 2);
                bossRestY = (short) (bossRestRow * tileSize + tileSize / 2);
                actor.x = bossColumnX;
                // This is the same rest height that state 4 returns to and that the death sequence
                // sinks toward.
                actor.y = (short) (bossRestY + collisionBoxes[spriteId][1][3] / 2 + collisionBoxes[bossClaws[0].spriteId][0][3] / 2);
                actor.state = 2;
                if (actor.hasFlag(131072)) {
                    actor.cooldown = 12;
                } else {
                    actor.cooldown = 24;
                }
                boss2.setPose(0, false);
                boss2.visible = true;
                // Alternating frames place boss2 5 pixels either side of bossColumnX, a two-frame
                // shake.
                boss2.x = (short) (bossColumnX + (updateTicks % 2 == 0 ? 5 : -5));
                boss2.y = bossRestY;
            } else if (actor.state == 2) {
                boss2.x = (short) (bossColumnX + (updateTicks % 2 == 0 ? 5 : -5));
                if (actor.cooldown <= 0) {
                    actor.state = 3;
                    boss2.setPose(1, false);
                }
            } else if (actor.state == 3) {
                actor.clearFlag(16384);
                actor.addFlag(32768);
                actor.state = 0;
                if (actor.hasFlag(131072)) {
                    bossAttackY = playerY[activeIndex];
                } else {
                    bossAttackY = (short) (exitY * tileSize + tileSize / 2);
                }
                playSound(29);
            }
        } else if (actor.hasFlag(32768) && actor.health > 0) {
            if (actor.state == 0) {
                actor.setPose(1, false);
                // Clamping to bossAttackY makes the equality below reachable even when a 20-pixel
                // step overshoots.
                if (actor.y > bossAttackY) {
                    actor.y = (short) (actor.y - 20);
                } else if (actor.y <= bossAttackY) {
                    actor.y = bossAttackY;
                }
                if (actor.y == bossAttackY) {
                    actor.state = 1;
                }
                bossClaws[0].setPose(5, false);
                bossClaws[1].setPose(5, false);
            } else if (actor.state == 1) {
                actor.cooldown = 24;
                actor.clearFlag(32768);
                actor.addFlag(65536);
                actor.state = 0;
                actor.swing = 0;
                if (bossClaws[0].hasFlag(4) || bossClaws[1].hasFlag(4)) {
                    // Health is recorded here as the baseline for the attack phase. Only
                    // bossHealthBaseline[0] is filled when neither bossClaws entry has flag 4.
                    bossHealthBaseline[0] = bossClaws[0].health;
                    bossHealthBaseline[1] = bossClaws[1].health;
                } else {
                    bossHealthBaseline[0] = bossActor.health;
                }
                if (actor.hasFlag(131072)) {
                    actor.state = 4;
                }
            }
        } else if (actor.hasFlag(65536) && actor.health > 0) {
            // A drop of more than 100 (200 in state 1) since the baseline sets flag 131072 once,
            // with three hits, and sends the actor to state 4. For example, a baseline of 500 and
            // health of 390 is a drop of 110, which triggers it outside state 1.
            int healthMargin = actor.state == 1 ? 200 : 100;
            if (bossClaws[0].hasFlag(4) || bossClaws[1].hasFlag(4)) {
                if (bossClaws[0].health < bossHealthBaseline[0] - healthMargin) {
                    if (!actor.hasFlag(131072)) {
                        actor.addFlag(131072);
                        actor.attacksLeft = 3;
                        actor.state = 4;
                    }
                } else if (bossClaws[1].health < bossHealthBaseline[1] - healthMargin) {
                    if (!actor.hasFlag(131072)) {
                        actor.addFlag(131072);
                        actor.attacksLeft = 3;
                        actor.state = 4;
                    }
                }
            } else if (bossActor.health < bossHealthBaseline[0] - healthMargin) {
                if (!actor.hasFlag(131072)) {
                    actor.addFlag(131072);
                    actor.attacksLeft = 3;
                    actor.state = 4;
                }
            }
            if (actor.state == 0) {
                if (actor.swing == 0) {
                    actor.y = (short) (actor.y + 20);
                    // Clamping at both ends lets the equality checks below reverse direction
                    // exactly at bossAttackY and at bossAttackY plus the box height.
                    if (actor.y >= bossAttackY + collisionBoxes[spriteId][1][3]) {
                        actor.y = (short) (bossAttackY + collisionBoxes[spriteId][1][3]);
                    }
                    bossClaws[0].setPose(3, false);
                    bossClaws[1].setPose(3, false);
                } else {
                    actor.y = (short) (actor.y - 20);
                    if (actor.y <= bossAttackY) {
                        actor.y = bossAttackY;
                    }
                    bossClaws[0].setPose(5, false);
                    bossClaws[1].setPose(5, false);
                }
                if (actor.y == bossAttackY) {
                    actor.swing = 0;
                } else if (actor.y == bossAttackY + collisionBoxes[spriteId][1][3]) {
                    actor.swing = 1;
                }
                if (actor.cooldown <= 0) {
                    int choice = randomInt(4) + 1;
                    // Draw values 1 and 2 both select state 1.
                    if (choice <= 2) {
                        choice = 1;
                    }
                    actor.state = (byte) choice;
                    if (actor.state == 1) {
                        actor.cooldown = 36;
                    } else if (actor.state == 2) {
                        actor.cooldown = 12;
                    } else {
                        actor.cooldown = 24;
                    }
                }
            } else if (actor.state == 1) {
                int bullet0LeftX = actor.x - (collisionBoxes[bossPods[0].spriteId][0][2] >> 1);
                int bullet1LeftX = actor.x + (collisionBoxes[bossPods[1].spriteId][0][2] >> 1);
                // The thresholds 30, 24 and 18 stagger the three pairs six frames apart. Because
                // the timer starts at 36, nothing moves for the first six frames.
                if (actor.cooldown < 30) {
                    bossPods[0].x = (short) (bossPods[0].x - 10);
                    bossPods[3].x = (short) (bossPods[3].x + 10);
                    // Each bossPods entry starts half its width from actor.x, so this equality
                    // holds only on its first 10-pixel step, and sound 23 plays once per pair. For
                    // actor.x 100 and width 20 the edge is 90, and the first step gives 80.
                    if (bossPods[0].x == bullet0LeftX - 10 || bossPods[3].x == bullet1LeftX + 10) {
                        playSound(23);
                    }
                }
                if (actor.cooldown < 24) {
                    bossPods[1].x = (short) (bossPods[1].x + 10);
                    bossPods[4].x = (short) (bossPods[4].x - 10);
                    if (bossPods[4].x == bullet0LeftX - 10 || bossPods[1].x == bullet1LeftX + 10) {
                        playSound(23);
                    }
                }
                if (actor.cooldown < 18) {
                    bossPods[2].x = (short) (bossPods[2].x - 10);
                    bossPods[5].x = (short) (bossPods[5].x + 10);
                    if (bossPods[2].x == bullet0LeftX - 10 || bossPods[5].x == bullet1LeftX + 10) {
                        playSound(23);
                    }
                }
                if (actor.cooldown <= 0) {
                    actor.state = 4;
                }
            } else if (actor.state == 2) {
                actor.addFlag(131072);
                actor.attacksLeft = 6;
                if (actor.cooldown <= 0) {
                    actor.state = 4;
                }
            } else if (actor.state == 3) {
                if (actor.cooldown <= 0) {
                    actor.state = 4;
                }
            } else if (actor.state == 4) {
                if (actor.y < bossRestY + collisionBoxes[spriteId][1][3] / 2 + collisionBoxes[bossClaws[0].spriteId][0][3] / 2) {
                    actor.y = (short) (actor.y + 20);
                } else {
                    boss2.setPose(0, false);
                    if (actor.hasFlag(131072)) {
                        actor.cooldown = 3;
                    } else {
                        actor.cooldown = 6;
                    }
                    actor.state = 5;
                }
            } else if (actor.state == 5 && actor.cooldown <= 0) {
                // The timer becomes a multiple of 12. If randomInt(5) yields 0 to 4, that is 24 to
                // 72 frames.
                actor.cooldown = (short) (12 * (randomInt(5) + 2));
                actor.clearFlag(65536);
                actor.addFlag(16384);
                actor.state = 0;
                boss2.visible = false;
                for (int i = 0; i < bossPods.length; i++) {
                    bossPods[i].visible = true;
                    bossPods[i].clearFlag(1048576);
                }
                if (actor.hasFlag(131072)) {
                    // Each full attack cycle under flag 131072 uses one hit, and the flag clears
                    // when hits reach zero.
                    actor.attacksLeft--;
                    if (actor.attacksLeft == 0) {
                        actor.clearFlag(131072);
                    }
                }
            }
        }
        if (actor.health <= 0) {
            loaded = false;
            // On the first frame at zero health, state -1 records that the sound and pan have
            // fired, so they fire only once.
            if (actor.state >= 0) {
                cueSound(actor.type);
                startCameraPan(cameraX, cameraY, actor.x, actor.y);
                actor.state = -1;
            } else if (actor.y < bossRestY + collisionBoxes[spriteId][1][3] / 2 + collisionBoxes[bossClaws[0].spriteId][0][3] / 2 && !cameraPanning) {
                actor.state = -1;
                // x stays within one pixel of bossColumnX, while y moves down by 1 or 3 each frame
                // until it reaches the rest height.
                actor.x = (short) (bossColumnX + (randomInt(10) * randomInt(2) == 0 ? 1 : -1));
                actor.y = (short) (actor.y + 2);
                actor.y = (short) (actor.y + (randomInt(5) * randomInt(2) == 0 ? 1 : -1));
                if (updateTicks % 2 == 0) {
                    actor.visible = !actor.visible;
                    boss.visible = !boss.visible;
                    for (int i = 0; i < bossPods.length; i++) {
                        if (bossPods[i].hasFlag(2) && bossPods[i].hasFlag(4)) {
                            bossPods[i].visible = !bossPods[i].visible;
                        }
                    }
                }
                boss.addFlag(1024);
                boss.hitFlashTimer = 12;
                // Steps through the interval table and plays sound 17 each time an interval
                // elapses.
                int[] intervals = Timings.intervals;
                // The index wraps before use, so the shared static counters never read past the
                // table.
                if (soundStep >= intervals.length) {
                    soundStep = 0;
                }
                if ((frameCounter += frameDeltaMs) > intervals[soundStep]) {
                    soundStep++;
                    frameCounter = 0;
                    playSound(17);
                }
            } else {
                if (actor.state == -1) {
                    actor.state = -2;
                    // Setting state -2 makes this pan run once. It targets 48 pixels beside the
                    // player, on the negative side when flag 4 is set in playerFlags.
                    startCameraPan(cameraX, cameraY, playerX[activeIndex] + ((playerFlags[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex]);
                }
                if (!cameraPanning) {
                    actor.clearFlag(2);
                    actor.clearFlag(4);
                }
            }
        }
        for (int i = 0; i < bossClaws.length; i++) {
            if (bossClaws[i].hasFlag(2) && bossClaws[i].hasFlag(4) && bossClaws[i].health > 0) {
                // Even-indexed entries sit 15 pixels left and clear flag 16; odd ones sit 15
                // pixels right and set it.
                bossClaws[i].x = (short) (actor.x + (i % 2 == 0 ? -15 : 15));
                if (i % 2 == 0) {
                    bossClaws[i].clearFlag(16);
                } else {
                    bossClaws[i].addFlag(16);
                }
                bossClaws[i].y = (short) (actor.y + 7 - collisionBoxes[bossClaws[i].spriteId][bossClaws[i].frame][3] / 2);
            }
        }
        for (int i = 0; i < bossPods.length; i++) {
            if (bossPods[i].hasFlag(2) && bossPods[i].hasFlag(4)) {
                // Rows come from i % 3 and sides from i % 2. So pairs 0/3, 1/4 and 2/5 share a row
                // on opposite sides, which is why each pair moves in opposite directions in state
                // 1.
                bossPods[i].y = (short) (actor.y + collisionBoxes[spriteId][1][3] / 2 + collisionBoxes[spriteId][0][3] / 2 + i % 3 * collisionBoxes[spriteId][0][3]);
                // While flag 65536 is set, or in state 1, x is left alone so that the bossPods
                // entries slid outward in state 1 keep their places. They snap back beside the
                // actor once the phase ends.
                if (!actor.hasFlag(65536) && actor.state != 1) {
                    bossPods[i].x = (short) (actor.x + (short) (collisionBoxes[bossPods[i].spriteId][0][2] / 2 * (i % 2 == 0 ? -1 : 1)));
                }
                if (i % 2 == 0) {
                    bossPods[i].clearFlag(16);
                } else {
                    bossPods[i].addFlag(16);
                }
            }
        }
        if (boss.hasFlag(2) && boss.hasFlag(4)) {
            boss.x = actor.x;
            boss.y = (short) (actor.y + collisionBoxes[spriteId][1][3] / 2);
        }
        // Timers count frames and are reduced only here, after the state logic, so a timer set
        // earlier in this call already loses one.
        if (actor.cooldown > 0) {
            actor.cooldown = (short) (actor.cooldown - 1);
        }
    }

    /**
     * The fonts are loaded unprepared; once the text is in, their glyph images are built for every
     * palette the screens use (0 to 5).
     */
    private static void setupFonts() {
        for (int font = 0; font < fonts.length; font++) {
            for (int palette = 0; palette < 6; palette++) {
                fonts[font].prepareFrame(0, palette, -1, -1);
            }
        }
    }

    /**
     * This returns the highest key index pressed this frame, or -1.
     */
    private static int findPressedKey() {
        int count = keyCount;
        while (--count >= 0) {
            if (isJustPressed(count)) {
                return count;
            }
        }
        return -1;
    }

    /**
     * Shots, grenades and the other moving actors already advance in updatePhysics, so this pass
     * has nothing left to move.
     */
    private void updateProjectiles() {
    }

    private static int readInt() {
        return readShort() & 0xFFFF | readShort() << 16;
    }
}
