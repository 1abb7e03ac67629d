import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameUtil extends Canvas implements Runnable, Offsets {
    private static byte[] dataBuffer;
    private int lastKey2;
    private int lastIndex;
    private int prevState;
    private Sprite currentMenu;
    private String[] labels2;
    private static String appTitle;
    private static int[] xOffsets;
    private static int[] tileFlags;
    private static int[] heights;
    private static int difficulty;
    private boolean paused;
    private byte[] cheatCode;
    private byte cheatPos;
    private boolean gameOver;
    private boolean soundOn;
    private boolean infiniteLives;
    private byte difficulty2;
    private boolean infiniteGrenades;
    private static ImageSet[] fonts;
    private StringBuffer textBuffer;
    private ImageSet hud;
    private int[][] animSequences;
    private byte isActive;
    private boolean active;
    private byte[] hudFrames;
    private String currentTitle;
    private int bonusTimer;
    private int stageTimer;
    private boolean doubleSpeed;
    private int elapsedTicks;
    private static byte screenState;
    private static byte nextScreen;
    private static byte subState;
    private ListMenu clock;
    private int fadeAlpha;
    private boolean fadeIn;
    private long lastTick;
    private byte stage;
    private boolean exitRequested;
    private Random random;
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
    private short[] ammoCount;
    private short[] healthPoints;
    private byte[] animState;
    private byte[] animDelay;
    private int[] flags2;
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
    private Entity[] bullets;
    private static int globalCounter;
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
    private byte[] deathTimer;
    private byte ammoCount2;
    private int camStartX;
    private int frameCounter2;
    private int camTargetX;
    private int camTargetY;
    private boolean paused2;
    private byte camDirX;
    private byte camDirY;
    private int camStepX;
    private int camStepY;
    private boolean hardMode;
    private short[][][] gateData;
    private short bossX;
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
    private byte alignment;
    private String message;
    private short goalX;
    private short goalY;
    private boolean finished;
    private short frameLimit;
    private boolean ended;
    private byte deathCount;
    private byte shakeDir;
    private int jumpTimer;
    private boolean keyLeft;
    private boolean cutsceneDone;
    private boolean keyUp;
    private boolean continueAvailable;
    private boolean keyFire;
    private String firstOption;
    private String secondOption;
    private byte defaultSelection;
    private static boolean debugMode;
    private static boolean hasOptionB;
    static Image checkImage;
    private byte cursorX;
    private byte cursorLimit;
    private byte attack;
    private byte alertOffset;
    private boolean attacked;
    private boolean fullRedraw;
    private static String appVersion;
    private static int pendingDelay;
    private boolean audioEnabled;
    private int animFrame;
    private int attackFrame;
    private int animSet;
    private boolean fullscreen;
    private boolean inGameFlag;
    private int currentPose;
    private boolean touchMode;
    private byte prevInput;
    private byte nextInput;
    private boolean canContinue;
    static boolean initialized;
    static int quitState;

    private static Display display;
    private static boolean firstRun;
    private static MIDlet midlet;

    private long lastFrameMs;
    private static long baseTime;

    static GameUtil instance;

    private static Hashtable keyMap;
    private static Hashtable buttonMap;
    private static int[] menuLayout;
    public GameUtil(final Object o, final Object o2) {
        super();
        quitState = -1;
        GameUtil.firstRun = true;
        GameUtil.instance = this;
        GameUtil.midlet = (MIDlet) o;
        GameUtil.display = (Display) o2;
        this.restoreDisplay();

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
        this.lastKey2 = -1;
        this.lastIndex = -1;
        this.prevState = -1;
        this.currentMenu = null;
        this.labels2 = null;
        this.paused = false;
        // Entries must be values produced by keyMap, not raw key codes; remapping keyMap changes
        // which keys enter this sequence. cheatPos tracks progress through it.
        this.cheatCode = new byte[]{16, 17, 7, 15, 13, 9, 17};
        this.cheatPos = 0;
        this.gameOver = false;
        this.soundOn = false;
        this.infiniteLives = false;
        this.difficulty2 = 0;
        this.infiniteGrenades = false;
        this.textBuffer = null;
        this.animSequences = null;
        this.isActive = 1;
        final byte[] steps = {0, 20, 40, 60, 80, 100};
        this.active = true;
        this.hudFrames = new byte[2];
        this.currentTitle = null;
        this.bonusTimer = 0;
        this.stageTimer = 0;
        this.doubleSpeed = true;
        this.clock = null;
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
        this.difficulty4 = 0;
        this.hasSave = false;
        this.buttonHeld = new boolean[]{false, false};
        this.buttonX = new short[2];
        this.buttonY = new short[2];
        this.buttonTimers = new int[2];
        this.defaultDir = 0;
        this.dirBackup = 0;
        this.initialSpawns = null;
        this.savedPickups = null;
        this.initialItems = null;
        this.sinTable = new short[360];
        this.combo = 0;
        this.activeIndex = 0;
        this.twoPlayers = false;
        this.playerX = new short[2];
        this.playerY = new short[2];
        this.savedPos = new short[2];
        this.playerAlive = new boolean[2];
        this.ammoCount = new short[]{0, 0};
        this.healthPoints = new short[]{0, 0};
        this.animState = new byte[]{0, 0};
        this.animDelay = new byte[]{10, 10};
        this.flags2 = new int[]{0, 0};
        this.baseX = new short[]{Offsets.offsetsA[0], Offsets.offsetsA[1]};
        this.baseY = new short[]{Offsets.offsetsB[0], Offsets.offsetsB[1]};
        this.actorFrames = new byte[]{0, 0};
        this.animTimer2 = new byte[]{0, 0};
        this.frameData = new byte[][][]{null, null};
        this.hitboxes = CollisionData.boxes;
        this.animFrame2 = new byte[]{0, 0};
        this.jumpHeight = new byte[]{0, 0};
        this.fallSpeed = new byte[]{-1, -1};
        final byte[] glass = {17, 14};
        final byte[] bodyCount = {12, 9};
        this.ammo = new byte[]{0, 0};
        this.friction = new byte[]{0, 0};
        this.attackTimer = new byte[]{0, 0};
        this.coinCount = 0;
        this.visited = new boolean[8];
        this.cameraX = 0;
        this.cameraY = 0;
        this.halfX = 0;
        this.halfY = 0;
        this.worldWidth = 0;
        this.worldHeight = 0;
        this.health = new int[]{100, 100};
        this.baseX2 = new int[]{999, 999};
        this.cameraMode = 1;
        this.maxLevel2 = 4;
        this.armorValue = 0;
        this.bestTimes = new int[]{0, 0};
        this.loaded = true;
        this.boxOffsets = new short[2][8][2];
        this.actors = null;
        this.actorsBackup = null;
        this.bullets = null;
        this.player = null;
        this.bulletSprites = null;
        this.bullets2 = null;
        this.boss = null;
        this.boss2 = null;
        this.doorActors = null;
        this.bannerX = 0;
        this.bannerY = 0;
        this.shots = 0;
        this.enemyX = null;
        this.enemyY = null;
        this.accelX = null;
        this.accelY = null;
        this.ballRadius = null;
        this.enemyFlags = null;
        this.animIndex2 = null;
        this.animSet2 = null;
        this.deathTimer = null;
        this.ammoCount2 = 0;
        this.camStartX = 0;
        this.frameCounter2 = 0;
        this.camTargetX = 0;
        this.camTargetY = 0;
        this.paused2 = false;
        this.camDirX = 0;
        this.camDirY = 0;
        this.camStepX = 0;
        this.camStepY = 0;
        final int[] remap = {0, 2, 1, 3};
        this.hardMode = false;
        this.gateData = null;
        this.bossX = 0;
        this.exitY = 0;
        this.exitXs = null;
        this.exitCount = 0;
        this.bonusX = 0;
        this.bonusY = 0;
        this.bonusScore = 0;
        this.enemyCount = new short[]{0, 0};
        this.bossActive = false;
        this.volume = 100;
        this.chargeLocked = false;
        this.energyDrain = 0;
        this.blockedTiles = null;
        this.blockInput = false;
        this.doorFlags = null;
        this.bgmIndex = 0;
        this.pendingSave = false;
        this.activated = null;
        this.sfxIndex = 0;
        this.dashReady = false;
        this.exitPosition = new short[]{0, 0};
        this.blockers = new short[0][];
        this.fontSize = 0;
        this.lineSpacing = 0;
        this.debug = false;
        this.alignment = 0;
        this.message = "";
        this.goalX = 0;
        this.goalY = 0;
        this.finished = false;
        this.frameLimit = 0;
        this.ended = false;
        this.deathCount = 0;
        this.shakeDir = 0;
        this.jumpTimer = 0;
        this.keyLeft = false;
        this.cutsceneDone = false;
        this.keyUp = false;
        this.continueAvailable = false;
        this.keyFire = false;
        this.firstOption = null;
        this.secondOption = null;
        this.defaultSelection = -1;
        this.cursorX = 0;
        this.cursorLimit = 0;
        this.attack = 2;
        this.alertOffset = 4;
        this.attacked = false;
        this.fullRedraw = false;
        this.audioEnabled = true;
        this.animFrame = -1;
        this.attackFrame = -1;
        this.animSet = 0;
        this.fullscreen = false;
        this.inGameFlag = false;
        this.currentPose = -1;
        this.touchMode = false;
        this.prevInput = -1;
        this.nextInput = -1;
        this.canContinue = false;
        // Key codes 50, 52, 54, 56 and 53 are bound here, in addition to their keyMap entries.
        this.bindKey(false, 50, 8);
        this.bindKey(false, 52, 10);
        this.bindKey(false, 54, 12);
        this.bindKey(false, 56, 14);
        this.bindKey(false, 53, 11);
        byte[] data;
        // Failure while reading "/1" is swallowed, and menuLayout then keeps whatever value it
        // had. The later resource loads are not guarded, so their exceptions leave the
        // constructor.
        try {
            this.openResource("/1");
            GameUtil.menuLayout = (int[]) this.readObject(0);
            this.readObject(1);
            // Each openResource is paired with releaseStream before the next resource is opened.
            // Reading after the release, or opening without it, mixes streams.
            this.releaseStream();
        } catch (final Exception e) {
        }
        this.openResource("/4");
        this.hud = this.loadModel(0, true, true);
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
        DrawUtil.init(GloftLPL2.instance, GameUtil.instance, 240, 320);
        // These flags are read after DrawUtil.init because they are queried from DrawUtil.
        GameUtil.debugMode = DrawUtil.isDebug();
        GameUtil.hasOptionB = DrawUtil.hasOptionB();
    }

    public final void onResume() {
        // Sprite.suspend runs only on the first call after a resume has cleared initialized.
        // Repeated calls do nothing here.
        if (!GameUtil.initialized) {
            GameUtil.initialized = true;
            Sprite.suspend();
        }
        // Screen 10 forces Options mode 1 and difficulty 1, and screen 13 forces difficulty 0. Any
        // other screen keeps its difficulty.
        if (GameUtil.screenState == 10) {
            Options.setMode((byte) 1);
            GameUtil.difficulty = 1;
        } else if (GameUtil.screenState == 13) {

            GameUtil.difficulty = 0;
        }
        // resetSelection clears lastIndex, so the value is saved and put back afterwards.
        final int n = this.lastIndex;
        this.resetSelection();
        this.lastIndex = n;
    }

    private void updateDelay() {
        // pendingDelay is a countdown reduced by drawLayer on each call. -1 means idle and nothing
        // runs. Any other value at or below zero runs the screen-specific step once and then parks
        // the countdown at -1.
        if (GameUtil.pendingDelay > 0) {
            GameUtil.pendingDelay -= GameUtil.drawLayer;
        } else {
            if (GameUtil.pendingDelay == -1) {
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
                    this.reapplySelection();
                    break;
                case 8:
                    // For screens 8 and 10 the selection is reapplied only in the listed
                    // subStates. Every other subState just ends the countdown.
                    if (GameUtil.subState == 5) {
                        this.reapplySelection();
                    }
                    break;
                case 10:
                    if (GameUtil.subState == 5 || GameUtil.subState == 7) {
                        this.reapplySelection();
                        break;
                    }
                    break;
            }
            GameUtil.pendingDelay = -1;
        }
    }

    public final void resumeGame() {
        // Timing is reset only when a suspend was recorded. baseTime, nowMs and lastFrameMs all
        // move to now, so the paused span is not counted as elapsed time.
        if (GameUtil.initialized) {
            final long currentTimeMillis = System.currentTimeMillis();
            nowMs = currentTimeMillis;
            baseTime = currentTimeMillis;
            this.lastFrameMs = GameUtil.baseTime;
            GameUtil.initialized = false;
            this.restoreDisplay();
            GameUtil.repaintDone = true;
            // No repaint is requested on the first run.
            if (!GameUtil.firstRun) {
                this.repaint();
            }
            GameUtil.resetFlags();
        }
        // The countdown restarts on every call, even when no suspend was recorded, so updateDelay
        // reapplies the selection once it runs out.
        GameUtil.pendingDelay = 2000;
    }

    private void enterScreen(byte b, boolean exitRequested) {
        this.setHudFrames((byte) -1, (byte) -1);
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
        this.resetSelection();
        final int n = 121;
        // String id 121 becomes the title shown for the exit request.
        final String string2 = this.getString2(121);
        final GameUtil gameUtil = this;
        gameUtil.currentTitle = string2;
    }

    private void releaseMemory() {
        // doubleSpeed is switched off before collecting garbage, and quitState goes back to its
        // initial -1.
        this.doubleSpeed = false;
        System.gc();
        GameUtil.quitState = -1;
    }

    private void resetTick() {
        this.elapsedTicks = 0;
    }

    public final void keyReleased(final int n) {
        final byte index = keyIndex(n);
        if (GameUtil.keyPending != null && GameUtil.keyPending[index] > 0) {
            final byte[] keyPending;
            // A positive pending count is negated rather than cleared, so the release is flagged
            // while the count's size is kept, e.g. 3 becomes -3. Counts of zero or below are left
            // as they are.
            final byte negated = (byte) (-(keyPending = GameUtil.keyPending)[index]);
            keyPending[index] = negated;
        }
        if ((this.flags2[this.activeIndex] & 0x10) != 0 && (this.flags2[this.activeIndex] & 0x2) != 0) {
            final int[] flags2 = this.flags2;
            final byte activeIndex = this.activeIndex;
            // -129 is ~0x80: the 0x80 bit is cleared and 0x40 is set for the active player, but
            // only while both 0x10 and 0x2 are set.
            flags2[activeIndex] &= -129;
            final int[] flags3 = this.flags2;
            final byte activeIndex2 = this.activeIndex;
            flags3[activeIndex2] |= 64;
        }
    }

    public static boolean isPrintableKey(final int n) {
        // n can hold two codes: the low byte and everything above it (n >> 8). For 0x0235 both
        // 0x35 and 0x02 are tested. When n is negative, n >> 8 is negative too, so only the low
        // byte is checked.
        final int n2 = n & 0xFF;
        final int n3;
        if ((n3 = n >> 8) > 0) {
            if (isOne(n2) || isOne(n3)) {
                return true;
            }
        } else if (isOne(n2)) {
            return true;
        }
        return false;
    }

    private static boolean isDigitKey(final int n) {
        // Same packing as isPrintableKey, tested with isPositive instead of isOne.
        final int n2 = n & 0xFF;
        final int n3;
        if ((n3 = n >> 8) > 0) {
            if (isPositive(n2) || isPositive(n3)) {
                return true;
            }
        } else if (isPositive(n2)) {
            return true;
        }
        return false;
    }

}
