import javax.microedition.lcdui.Canvas;

/**
 * This is a Canvas that also runs as a Runnable. The loader below fills most of these fields in
 * stages.
 */
public final class GameUtil extends Canvas implements Runnable, Offsets {

    private static byte[] dataBuffer;
    private long lastTick;
    private static int tickCounter;
    private byte stage;
    private boolean exitRequested;
    private Sprite currentMenu;
    private String[] labels2;
    private static int scrollOffset;
    private static int[] xOffsets;
    private static int[] tileFlags;
    private static int[] heights;
    private static int fadeLevel;
    private static Sprite bufferPainter;
    private static Sprite footerPanel;
    private static int bodyKey;
    private static String statusText;
    private static String statusText2;
    private boolean soundOn;
    private static int frameCounter;

    private int[] cursorPos;

    public static ImageSet[] sprites;
    private static Sprite[] actorStates;
    private static ImageSet[] menuSprites;
    private static byte[] mapCodes;
    private ImageSet backLayer;
    private ImageSet cursorSprite;
    private ImageSet backgroundSprite;
    private static Sprite fontPainter;
    private ImageSet backSprite;
    private ImageSet cursorSprite3;
    private int[][] animSequences;
    private ImageSet creatureSprite;

    private boolean doubleSpeed;

    private static byte difficulty3;
    private static int mapWidth;
    private static int mapHeight;
    private byte[][] grid;
    private byte[][] spawnTable;
    private byte[][] itemPoints;
    private byte[][] doorPoints;
    private short tileSize;
    private boolean[] buttonHeld;
    private short[] buttonX;
    private short[] buttonY;
    private int[] buttonTimers;
    private byte defaultDir;
    private byte dirBackup;
    private byte[][] initialSpawns;
    private byte[][] savedPickups;
    private byte[][] initialItems;
    private int combo;

    private byte activeIndex;
    private boolean twoPlayers;
    private short[] playerX;
    private short[] playerY;
    private int[] flags2;
    /**
     * Indexed by sprite, then frame, then one of x, y, width or height. The entry is null for
     * sprites the current level does not use.
     */
    public static short[][][] collisionBoxes;

    private short[] baseX;
    private short[] baseY;

    private byte[] actorFrames;
    private byte[] animTimer2;
    private byte[][][] frameData;
    private short[][] hitboxes;
    private byte[] fallSpeed;
    private byte[] ammo;
    private byte[] friction;
    private byte[] attackTimer;
    private byte coinCount;

    private short cameraX;
    private short cameraY;
    private short halfX;
    private short halfY;
    private short worldWidth;
    private short worldHeight;
    private int[] health;
    private int[] baseX2;
    private byte cameraMode;
    private boolean loaded;
    private Actor[] actors;
    private Actor[] actorsBackup;
    private static int actorCount;
    private Entity[] bullets;
    private static int bulletCount;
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
    private byte camDirX;
    private byte camDirY;
    private boolean hardMode;

    private short[][][] gateData;

    private short bossX;
    private byte[] exitXs;
    private boolean bossActive;
    private byte volume;
    private boolean chargeLocked;
    private boolean[] blockedTiles;
    private byte[] doorFlags;
    private boolean[] activated;

    private short[][] blockers;

    private byte fontSize;
    private boolean finished;
    private boolean ended;

    private byte deathCount;

    private boolean cutsceneDone;
    private boolean keyUp;
    private boolean fullRedraw;

    private static int[][] enemyTypeMap;

    private static Sprite bombSprite;
    private static Sprite leftPanel;
    private static Sprite rightPanel;
    private static int emptyTile;
    private static int hazardCode;
    private static int keyTileId;
    private static int coinTileId;
    private static int ladderTile;
    private static int enemyTileId;
    private static int blockerCode;
    private static int doorTileId;
    private static int coinTile;
    private static int gemTileId;
    private static int startTileId;
    private static int bonusTileId;
    private static int flagTileId;
    private static int turretTileId;
    private static int bridgeTileId;
    private static int switchTileId;
    private static int boxTileId;
    private static int trapTileId;
    private static int exitTileId;
    /**
     * Pickups placed from the map. itemCount2 is the next free slot.
     */
    private static Entity[] items;
    private static int itemCount2;

    private static ImageSet[] heroSprites;

    private static byte[] scriptBytes;

    private static ImageSet defaultFont;

    private static Sprite cursorSprite2;
    private static Sprite sceneB;

    private void runStateMachine() {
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
                    bufferPainter = null;
                    footerPanel = null;
                    this.cursorSprite = null;
                    // Levels 8, 10, 13 and 14 are the hard levels. Stage 14 repeats this same test
                    // for the timer values.
                    if (difficulty3 == 8 || difficulty3 == 10 || difficulty3 == 13 || difficulty3 == 14) {
                        this.hardMode = true;
                    } else {
                        this.hardMode = false;
                    }
                    System.gc();
                    this.loaded = true;


                    this.player = null;
                    // Stage 13 has not yet cleared bit 0x10 at this point, so this reads the value
                    // left from the previous level. Stage 14 sets actorFrames[0] again.
                    this.actorFrames[0] = (byte) ((this.flags2[0] & 0x10) != 0 ? 11 : 25);


                    this.actorFrames[1] = 22;
                    this.animTimer2[0] = this.animTimer2[1] = 0;
                    this.twoPlayers = false;

                    this.finished = false;
                    this.ended = false;
                    this.deathCount = 0;

                    this.buttonHeld[0] = false;
                    this.buttonHeld[1] = false;
                    this.fullRedraw = true;

                    this.activeIndex = 0;

                    this.frameData = null;
                    if (items != null) {
                        items = null;
                    }
                    itemCount2 = 0;
                    // This is the capacity for coin and enemy pickups. The 201st pickup throws
                    // inside stage 10, and that stops placement of every later cell.
                    items = new Entity[200];
                    clearMenu();
                    this.combo = 0;

                    openResource("/9");
                    this.creatureSprite = loadModel(0, true, true);
                    releaseStream();
                    // Hard mode gets three entries in the first sequence (3, 4, 5). Otherwise
                    // there is a single entry, 9. Row 1 always exists, so stage 12 can write
                    // [1][0].
                    this.animSequences = (this.hardMode ? new int[2][3] : new int[2][1]);
                    this.animSequences[0][0] = this.hardMode ? 3 : 9;
                    if (this.hardMode) {
                        this.animSequences[0][1] = 4;
                        this.animSequences[0][2] = 5;
                    }
                    break;
                case 2:
                    try {
                        openResource("/10");
                        this.collisionBoxes = new short[(sprites = new ImageSet[19]).length][][];
                        for (int spriteIndex = 0; spriteIndex < 19; spriteIndex++) {
                            int id = spriteIndex;
                            // difficulty3 is 1-based here, so level 1 uses row 0. Only sprites
                            // listed for the level are loaded. The others, and their collision
                            // boxes, stay null, so an actor whose sprite is not listed cannot be
                            // placed or grounded.
                            int[] enemies = GameUtil.enemyTypeMap[difficulty3 - 1];
                            boolean isEnemy = false;
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i] == id) {
                                    isEnemy = true;
                                    break;
                                }
                            }
                            if (isEnemy) {
                                GameUtil.sprites[spriteIndex] = loadModel(spriteIndex, true, true);
                                this.collisionBoxes[spriteIndex] = new short[GameUtil.sprites[spriteIndex].getFrameCount()][4];
                                for (int i = 0; i < this.collisionBoxes[spriteIndex].length; i++) {
                                    int[] hb = new int[4];
                                    // A frame with no collision rectangle falls back to its full
                                    // frame bounds. The four values are x, y, width and height,
                                    // narrowed to short.
                                    if (GameUtil.sprites[spriteIndex].getCollisionRectCount(i) == 0) {
                                        hb[0] = GameUtil.sprites[spriteIndex].getFrameX(i);
                                        hb[1] = GameUtil.sprites[spriteIndex].getFrameY(i);
                                        hb[2] = GameUtil.sprites[spriteIndex].getFrameWidth(i);
                                        hb[3] = GameUtil.sprites[spriteIndex].getFrameHeight(i);
                                    } else {
                                        GameUtil.sprites[spriteIndex].getCollisionRect(i, 0, hb, 0);
                                    }
                                    this.collisionBoxes[spriteIndex][i][0] = (short) hb[0];
                                    this.collisionBoxes[spriteIndex][i][1] = (short) hb[1];
                                    this.collisionBoxes[spriteIndex][i][2] = (short) hb[2];
                                    this.collisionBoxes[spriteIndex][i][3] = (short) hb[3];
                                }
                            }
                        }
                        // Any exception ends the scan, leaves the remaining sprites null, and the
                        // loader still moves on to stage 3.
                        break;
                    } catch (Exception ioexception) {
                        new StringBuffer().append("error reading enemy data: ").append(ioexception);
                        break;
                    }
                case 3:
                    openResource("/5");
                    this.backSprite = loadModel(0, true, true);
                    this.cursorSprite3 = loadModel(1, true, true);
                    if (defaultFont == null) {
                        // The font set is loaded once and kept across levels. The sprites built
                        // from it below are recreated on every load.
                        defaultFont = loadModel(2, true, true);
                    }
                    bombSprite = new Sprite(defaultFont, 0, 0);
                    bombSprite.setAnimation(11, -1);
                    cursorSprite2 = new Sprite(defaultFont, 0, 0);
                    cursorSprite2.setAnimation(25, -1);
                    sceneB = new Sprite(defaultFont, 0, 0);
                    sceneB.setAnimation(24, -1);
                    fontPainter = new Sprite(this.backgroundSprite, 0, 0);
                    releaseStream();
                    openResource("/6");
                    heroSprites = new ImageSet[4];
                    for (int i = 0; i < 4; i++) {
                        heroSprites[i] = loadModel(i + 0, true, true);
                    }
                    releaseStream();
                    break;
                case 4:
                    String menu_scene = "/12";
                    // Levels below 6 use "/12", levels 6 to 10 use "/13", and levels above 10 use
                    // "/14".
                    if (difficulty3 >= 6) {
                        menu_scene = "/13";
                    }
                    if (difficulty3 > 10) {
                        menu_scene = "/14";
                    }
                    // This stream stays open across stages 4 to 7, and stages 6 and 7 load entries
                    // 1 and 2 from it. Because of that, stages 4, 6 and 7 must keep their order,
                    // and no other stage may open a resource in between.
                    openResource(menu_scene);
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
                    actorsBackup = new Actor[120];
                    actorCount = 0;
                    this.bullets = new Entity[20];
                    bulletCount = 0;
                    for (int i = 0; i < actors.length; i++) {
                        actors[i] = new Actor();
                    }
                    this.enemyX = new short[6];
                    this.enemyY = new short[6];
                    this.accelX = new short[6];
                    this.accelY = new short[6];
                    this.ballRadius = new short[6];
                    this.deathTimer = new byte[6];
                    this.enemyFlags = new byte[6];
                    this.animIndex2 = new byte[6];
                    this.animSet2 = new byte[6];
                    player = null;
                    this.doorActors = null;
                    // These arrays start empty so that stage 10 can grow them by one for each
                    // door, switch and group cell.
                    this.doorFlags = new byte[0];
                    this.blockedTiles = new boolean[0];
                    this.activated = new boolean[0];
                    break;
                case 9:
                    String filename = "/15";
                    int slot_index = Integer.parseInt(filename.substring(1));
                    // The level file is numbered from 15 upward by the 1-based level. Level 1
                    // opens "/15" and level 3 opens "/17".
                    openResource("/" + (slot_index + difficulty3 - 1));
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
                        for (int to = 0; to < numTiles; to++) {
                            int tile;


                            int tile_id = mapCodes[to] & 0xff;
                            tile = -1;
                            if (tile_id == keyTileId) {
                                tile = 16;
                            } else if (tile_id == startTileId) {
                                tile = 0;
                            } else if (tile_id == boxTileId) {
                                tile = 19;
                            } else if (tile_id == bonusTileId) {
                                tile = 3;
                            } else if (tile_id == turretTileId) {
                                tile = 9;
                            } else if (tile_id == bridgeTileId) {
                                tile = 13;
                            } else if (tile_id == flagTileId) {
                                tile = 5;
                            } else if (tile_id == switchTileId) {
                                tile = 15;
                            } else if (tile_id == trapTileId) {
                                tile = 27;
                            } else if (tile_id == exitTileId) {
                                tile = 28;
                            } else if (tile_id == gemTileId) {
                                tile = 22;
                            } else if (tile_id == coinTileId || tile_id == enemyTileId) {
                                tile = 69;
                            }
                            if (tile != -1) {
                                // The cell index is row-major. With mapWidth 50, index 123 is
                                // column 23, row 2, placed at (23 * tileSize, 2 * tileSize). Pixel
                                // values above 32767 wrap when cast to short.
                                short x = (short) (to % mapWidth);
                                short y = (short) (to / mapWidth);
                                short new_x = (short) (x * this.tileSize);
                                short new_y = (short) (y * this.tileSize);
                                // Coin and enemy codes both become pickup entities rather than
                                // actors. They are shifted 12 pixels right of the cell origin.
                                if (tile == 69) {
                                    items[itemCount2] = new Entity(defaultFont, 104, new_x + 12, new_y);
                                    items[itemCount2].setState(30, -1);
                                    items[itemCount2].setSelected(2, true);
                                    itemCount2++;
                                } else {
                                    if (tile == 22) {
                                        // Both helper groups must exist before the main actor
                                        // below, because its combined total reads bulletSprites[0]
                                        // and [1]. A second gem cell replaces both arrays.
                                        this.bullets2 = new Actor[6];
                                        for (int i = 0; i < this.bullets2.length; i++) {
                                            this.bullets2[i] = spawnActor((byte) 24, 0, 0, 0, 0);
                                            this.bullets2[i].hp = 300;
                                            this.bullets2[i].addFlag(4096);
                                            this.bullets2[i].setProperty(3, false);
                                        }
                                        this.bulletSprites = new Actor[2];
                                        for (int i = 0; i < this.bulletSprites.length; i++) {
                                            this.bulletSprites[i] = spawnActor((byte) 23, 0, 0, 0, 0);
                                            this.bulletSprites[i].hp = 500;
                                            this.bulletSprites[i].addFlag(4096);
                                            this.bulletSprites[i].setProperty(3, false);
                                        }
                                    }
                                    Actor actor = spawnActor((byte) tile, new_x, new_y, 0, 0);
                                    // A failed spawn leaves the cell loop, so no cell after this
                                    // one is placed.
                                    if (actor == null) {
                                        break;
                                    }
                                    if (tile == 11) {
                                        short a_point = (short) (difficulty3 == 8 ? 500 : difficulty3 == 10 ? 750 : 1000);
                                        actor.hp = a_point;
                                        bossX = actor.hp;
                                        this.player = actor;
                                        this.bannerX = this.player.x;
                                        this.bannerY = this.player.y;
                                    } else if (tile == 3) {
                                        // The arrays grow by one per cell without copying. Old
                                        // entries are lost, which is harmless only because stage
                                        // 14 resets them all. The third such cell gets linkIndex
                                        // 2. Past 127 cells, the byte cast wraps.
                                        this.doorFlags = new byte[this.doorFlags.length + 1];
                                        this.blockedTiles = new boolean[this.blockedTiles.length + 1];
                                        actor.linkIndex = (byte) (this.blockedTiles.length - 1);
                                    } else if (tile == 15) {
                                        this.activated = new boolean[this.activated.length + 1];
                                        actor.linkIndex = (byte) (this.activated.length - 1);
                                    } else if (tile == 22) {
                                        actor.hp = 600;
                                        this.player = actor;
                                        this.player.addFlag(16384);
                                        // This is the combined health pool: 600 + 500 + 500 =
                                        // 1600.
                                        this.bossX = (short) ((actor.hp + this.bulletSprites[0].hp) + this.bulletSprites[1].hp);
                                        this.boss = spawnActor((byte) 25, 0, 0, 0, 0);
                                        this.boss.setProperty(4, false);
                                        this.boss2 = spawnActor((byte) 26, 0, 0, 0, 0);
                                        this.boss2.active = false;
                                    } else if (tile == 27) {
                                        actor.hp = 350;
                                        actor.range = 84;
                                        int new_size = 1;
                                        if (this.doorActors == null) {
                                            this.doorActors = new Actor[0][];
                                        }
                                        // Unlike the flag arrays, existing groups are copied. Each
                                        // new group has room for 5 actors, and groupIndex is the
                                        // new last slot.
                                        Actor[][] temp = new Actor[this.doorActors.length + new_size][];
                                        System.arraycopy(this.doorActors, 0, temp, 0, this.doorActors.length);
                                        temp[temp.length - 1] = new Actor[5];
                                        this.doorActors = temp;
                                        actor.groupIndex = (byte) (this.doorActors.length - 1);
                                    } else if (tile == 5) {
                                        actor.homeX = actor.x;
                                        actor.homeY = actor.y;
                                    } else if (tile == 1) {
                                        actor.hp = 600;
                                    } else if (tile == 28) {
                                        if (difficulty3 > 10) {
                                            actor.hp = 150;
                                        }
                                    } else if (tile == 13) {
                                        // Level 10 matches neither range and keeps the spawn
                                        // default. The same holds for the other level-based health
                                        // values below.
                                        if (difficulty3 > 5 && difficulty3 < 10) {
                                            actor.hp = 150;
                                        } else if (difficulty3 > 10) {
                                            actor.hp = 200;
                                        }
                                    } else if (tile == 0) {
                                        if (difficulty3 > 5 && difficulty3 < 10) {
                                            actor.hp = 120;
                                        } else if (difficulty3 > 10) {
                                            actor.hp = 150;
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
                    this.blockers = new short[0][];
                    this.grid = new byte[mapWidth][mapHeight];
                    this.gateData = null;
                    this.exitXs = null;
                    // The tables start empty so that parseMap and runScript can grow them. stage
                    // 15 snapshots them, so both must run before that stage.
                    this.spawnTable = new byte[0][];
                    this.itemPoints = new byte[0][];
                    this.doorPoints = new byte[0][];
                    // gateData and exitXs exist only in hard mode. Outside it they are null, so
                    // readers must check hardMode first.
                    if (this.hardMode) {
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
                        if (this.actors[i].type != 5 && this.actors[i].type != 16 && this.actors[i].type != 15 && this.actors[i].type != 19 && this.actors[i].type != 6 && this.actors[i].hasProperty(2)) {
                            short groundY;
                            short y = groundY = (short) (this.actors[i].y / this.tileSize);
                            short x = (short) (this.actors[i].x / this.tileSize);
                            // The search goes down from the actor's own row. If no listed code is
                            // found, groundY stays at the starting row.
                            for (; y < mapHeight; y++) {
                                if (matches(x, y, emptyTile) || matches(x, y, coinTileId) || matches(x, y, ladderTile) || matches(x, y, blockerCode) || matches(x, y, hazardCode) || matches(x, y, doorTileId) || matches(x, y, coinTile)) {
                                    groundY = y;
                                    break;
                                }
                            }
                            // This centers the sprite's first frame on the ground row's center.
                            // With tileSize 24, groundY 10 and a frame height of 32, that gives
                            // 240 - 16 + 12 = 236. Types 18 and 29 sit half a tile lower, at 248.
                            short lockTile = (short) (groundY * this.tileSize - sprites[this.actors[i].spriteIndex].getFrameHeight(0) / 2 + this.tileSize / 2);
                            this.actors[i].y = lockTile;
                            if (this.actors[i].type == 18 || this.actors[i].type == 29) {
                                this.actors[i].y = (short) (lockTile + this.tileSize / 2);
                            }
                        }
                    }
                    // The start values are kept in thousandths, while the targets are whole units.
                    // A start of 5000 against a target of 3 gives -1. Equal values give 1.
                    if (this.camStartX / 1000 > this.camTargetX) {
                        this.camDirX = -1;
                    } else {
                        this.camDirX = 1;
                    }
                    if (this.frameCounter2 / 1000 > this.camTargetY) {
                        this.camDirY = -1;
                    } else {
                        this.camDirY = 1;
                    }
                    if ((this.flags2[this.activeIndex] & 4) == 0 && this.playerX[this.activeIndex] > this.cameraX - 48) {
                        if (this.playerX[this.activeIndex] > this.cameraX - 48 + ((this.flags2[this.activeIndex] & 0x20) != 0 ? this.fontSize : (byte) 7)) {
                            this.cameraX += (this.flags2[this.activeIndex] & 0x20) != 0 ? 7 + this.fontSize : 7 * (this.doubleSpeed ? 2 : 1);
                        } else {
                            this.cameraX = (short) (this.playerX[this.activeIndex] + 48);
                        }
                    } else if ((this.flags2[this.activeIndex] & 4) == 0) {
                        this.cameraX = (short) (this.playerX[this.activeIndex] + 48);
                    } else if ((this.flags2[this.activeIndex] & 4) != 0 && this.playerX[this.activeIndex] < this.cameraX + 48) {
                        if (this.playerX[this.activeIndex] < this.cameraX + 48 - ((this.flags2[this.activeIndex] & 0x20) != 0 ? this.fontSize : (byte) 7)) {
                            this.cameraX -= (this.flags2[this.activeIndex] & 0x20) != 0 ? 7 + this.fontSize : 7 * (this.doubleSpeed ? 2 : 1);
                        } else {
                            this.cameraX = (short) (this.playerX[this.activeIndex] - 48);
                        }
                    } else if ((this.flags2[this.activeIndex] & 4) != 0) {
                        this.cameraX = (short) (this.playerX[this.activeIndex] - 48);
                    }
                    if (this.playerY[this.activeIndex] > this.cameraY + 9) {
                        this.cameraY = (short) (this.playerY[this.activeIndex] - 9);
                    } else if (this.playerY[this.activeIndex] < this.cameraY - 9) {
                        this.cameraY = (short) (this.playerY[this.activeIndex] + 9);
                    }
                    // The camera leads the player by 48 pixels. It sits left of the player when
                    // the button flag is held and right of the player otherwise.
                    if (this.buttonHeld[this.activeIndex]) {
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

                    if (this.buttonHeld[0]) {
                        // Bit 4 mirrors the held button, and bit 8 is always set. The masks below
                        // clear single bits: -3 clears 2, -17 clears 16, -33 clears 32, and so on.
                        // Player 0 loses bit 16 here, but stage 14 sets it again in hard mode.
                        this.flags2[0] |= 4;
                    } else {
                        this.flags2[0] &= -5;
                    }

                    this.flags2[0] |= 8;

                    this.flags2[0] &= -3;
                    this.flags2[0] &= -17;

                    this.flags2[0] &= -65;

                    this.flags2[0] &= -129;
                    this.flags2[0] &= -1025;
                    this.flags2[0] &= -2049;
                    this.flags2[0] &= -8193;
                    this.flags2[0] &= -4097;
                    this.flags2[0] &= -513;
                    this.flags2[0] &= -33;
                    // Player 1 also gets bit 2 set. Bits 16, 32 and 512 are left as they were.
                    if (this.buttonHeld[1]) {
                        this.flags2[1] |= 4;
                    } else {
                        this.flags2[1] &= -5;
                    }

                    this.flags2[1] |= 8;
                    this.flags2[1] |= 2;


                    this.flags2[1] &= -65;

                    this.flags2[1] &= -129;
                    this.flags2[1] &= -1025;
                    this.flags2[1] &= -2049;
                    this.flags2[1] &= -8193;
                    this.flags2[1] &= -4097;
                    break;
                case 14:
                    if (difficulty3 == 8 || difficulty3 == 10 || difficulty3 == 13 || difficulty3 == 14) {
                        // Hard levels start both timers at 1500 and others at 500. Stage 15 copies
                        // these values as the restart values.
                        this.baseX2[0] = 1500;
                        this.baseX2[1] = 1500;
                    } else {
                        this.baseX2[0] = 500;
                        this.baseX2[1] = 500;
                    }
                    this.cameraMode = 1;
                    this.health[0] = 100;
                    this.health[1] = 100;
                    this.actorFrames[0] = (byte) (this.hardMode ? 11 : 25);


                    if (difficulty3 == 5) {
                        actorStates[1].setAnimation(11, -1);
                    }

                    this.ammo[0] = 0;
                    this.ammo[1] = 0;
                    this.friction[0] = 0;
                    this.friction[1] = 0;
                    this.attackTimer[0] = 0;
                    this.attackTimer[1] = 0;
                    this.fallSpeed[0] = -1;
                    this.fallSpeed[1] = -1;
                    computeHitBoxes();
                    this.coinCount = 0;
                    this.shots = 0;
                    if (difficulty3 == 4) {
                        this.ammoCount2 = 0;
                    }
                    if (this.hardMode) {
                        this.flags2[0] |= 16;

                    }
                    this.volume = 100;
                    this.bossActive = false;
                    this.chargeLocked = false;
                    // Bit 16 is set at this point only in hard mode, because stage 13 cleared it
                    // and the lines above set it again. So the 200 override applies only to hard
                    // levels.
                    this.baseX = new short[]{(this.flags2[0] & 0x10) != 0 ? (short) 200 : Offsets.offsetsA[0], Offsets.offsetsA[1]};
                    this.baseY = new short[]{(this.flags2[0] & 0x10) != 0 ? (short) 200 : Offsets.offsetsB[0], Offsets.offsetsB[1]};
                    // The door and switch flags allocated in stage 10 start cleared, so every door
                    // flag starts at 0.
                    for (int i = 0; i < this.blockedTiles.length; i++) {
                        this.blockedTiles[i] = false;
                    }
                    for (int i = 0; i < this.activated.length; i++) {
                        this.activated[i] = false;
                    }
                    for (int i = 0; i < this.blockedTiles.length; i++) {
                        if (!this.blockedTiles[i]) {
                            this.doorFlags[i] = 0;
                        } else {
                            this.doorFlags[i] = 100;
                        }
                    }
                    this.cutsceneDone = false;
                    this.keyUp = false;
                    break;
                case 15:
                    // This saves the start state: positions, timers, and the active player index.
                    this.buttonX[0] = this.playerX[0];
                    this.buttonX[1] = this.playerX[1];
                    this.buttonY[0] = this.playerY[0];
                    this.buttonY[1] = this.playerY[1];
                    this.buttonTimers[0] = this.baseX2[0];
                    this.buttonTimers[1] = this.baseX2[1];
                    this.dirBackup = this.ammoCount2;
                    this.defaultDir = this.activeIndex;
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
                    collectVisible();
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

}
