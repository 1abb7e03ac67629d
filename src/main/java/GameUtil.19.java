import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameUtil extends Canvas implements Runnable, Offsets
{

    private static byte[] dataBuffer;

    private static int bufferPos;

    private static int tickCounter;

    private static String[] labels;

    private Sprite currentMenu;

    private String[] labels2;

    private static String appTitle;

    private static short[] hintGlyphs;

    private static int[] xOffsets;

    private static int[] tileFlags;

    private static int[] heights;

    private static Sprite bufferPainter;

    private static Sprite footerPanel;

    private static String statusText;

    private static String statusText2;

    private boolean paused;

    private byte[] cheatCode;

    private boolean soundOn;

    private static int frameCounter;

    private int[] cursorPos;

    public static ImageSet[] sprites;

    private static ImageSet[] fonts2;

    private static Sprite[] actorStates;

    private static ImageSet[] menuSprites;

    private static Sprite fontPainter;

    private ImageSet backSprite;

    private ImageSet cursorSprite3;

    private ImageSet creatureSprite;

    private byte isActive;

    private boolean active;

    private int stageTimer;

    private static byte screenState;

    private static byte endState;

    private static byte nextScreen;

    private static byte subState;

    private ListMenu clock;

    private long lastTick;

    private static boolean[] flags;

    private static byte difficulty3;

    private static byte maxLevel;

    private Random random;

    private static int mapWidth;

    private static int mapHeight;

    private static int offsetX;

    private static int offsetY;

    private byte[][] grid;

    private byte[][] spawnTable;

    private byte[][] itemPoints;

    private byte[][] doorPoints;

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

    private short[] ammoCount;

    private short[] healthPoints;

    private byte[] animState;

    private byte[] animDelay;

    private int[] flags2;

    public static short[][][] collisionBoxes;

    private byte[] actorFrames;

    private short[][] hitboxes;

    private byte[] animFrame2;

    private byte[] jumpHeight;

    private byte[] fallSpeed;

    private byte[] ammo;

    private byte[] friction;

    private byte[] attackTimer;

    private byte coinCount;

    private short cameraX;

    private short cameraY;

    private int[] health;

    private int[] baseX2;

    private Actor[] actors;

    private Actor[] actorsBackup;

    private Entity[] bullets;

    private Actor player;

    private Actor[] bulletSprites;

    private Actor[] bullets2;

    private Actor boss;

    private Actor boss2;

    private Actor[][] doorActors;

    private short bannerX;

    private short bannerY;

    private byte shots;

    private byte ammoCount2;

    private boolean hardMode;

    private short bossX;

    private short bonusScore;

    private boolean bossActive;

    private byte volume;

    private boolean chargeLocked;

    private boolean[] blockedTiles;

    private byte[] doorFlags;

    private boolean[] activated;

    private byte alignment;

    private static String[] stateNames;

    private boolean continueAvailable;

    private boolean keyFire;

    private static boolean debugMode;

    private static byte defaultReturn;

    private int currentPose;

    private static Sprite bombSprite;

    private boolean canContinue;

    private int bestScore;

    private int killCount;

    private int itemCount;

    private int kills;

    private int savedScore;

    private int savedTime;

    private int savedKills;

    private static Entity[] items;

    private static int itemCount2;

    private static ImageSet[] heroSprites;

    private static byte[] scriptBytes;

    private static int scriptPos;

    private static ImageSet defaultFont;

    private static boolean hideBullets;

    private static Sprite cursorSprite2;

    private static Sprite sceneB;

    private void resetState()
    {
        canContinue = false;
        appTitle = null;
        hintGlyphs = null;
        // Kept at this value when resuming a save; a fresh start sets it to 0 below.
        elapsedTime = 1000000L;
        if(!hasSave)
        {
            itemCount = 0;
            killCount = 0;
            kills = 0;
            savedScore = 0;
            savedTime = 0;
            savedKills = 0;
            bestScore = 0;
            elapsedTime = 0L;
        } else
        {
            itemCount = savedScore;
            killCount = savedTime;
            kills = savedKills;
        }
        currentPose = -1;
        frameCounter = 0;
        endState = -1;
        clearMenu();
        animState[0] = 0;
        animState[1] = 0;
        animDelay[0] = (byte)10;
        animDelay[1] = (byte)10;
        // True for any level up to 14; a level past 14 falls through to the restart at level 1
        // below.
        if(difficulty3 - 1 < 14)
        {
            if(difficulty3 == 14)
                bonusScore = 0;
            if(hasSave)
            {
                // For player 0 each negative mask clears one bit: -5 is ~0x4, -65 is ~0x40, -129
                // is ~0x80, and so on to -33, which is ~0x20. Bit 0x4 follows the held button, and
                // 0x8 and 0x4000 are set.
                flags2[0] &= ~0x10;
                if(buttonHeld[0])
                    flags2[0] |= 4;
                else
                    flags2[0] &= -5;
                flags2[0] |= 8;
                flags2[0] &= -65;
                flags2[0] &= -129;
                flags2[0] &= -1025;
                flags2[0] &= -2049;
                flags2[0] &= -8193;
                flags2[0] &= -4097;
                flags2[0] &= -513;
                flags2[0] &= -33;
                flags2[0] |= 0x4000;
                flags2[1] &= -17;
                if(buttonHeld[1])
                    flags2[1] |= 4;
                else
                    flags2[1] &= -5;
                flags2[1] |= 8;
                flags2[1] &= -65;
                flags2[1] &= -129;
                flags2[1] &= -1025;
                flags2[1] &= -2049;
                flags2[1] &= -8193;
                flags2[1] &= -4097;
                flags2[1] |= 0x4000;
                health[0] = (int)100;
                health[1] = (int)100;
                if(actorStates[0] != null)
                    actorStates[0].setAnimation(12, -1);
                if(twoPlayers)
                    actorStates[1].setAnimation(12, -1);
                actorFrames[0] = (byte)(hardMode ? 11 : 25);
                if(difficulty3 == 5)
                    actorStates[1].setAnimation(11, -1);
                computeHitBoxes();
                coinCount = (byte)0;
                shots = (byte)0;
                // Bit 0x10 was cleared at the top of this block and is set again here only in hard
                // mode, so this must stay after the clearing.
                if(hardMode)
                    flags2[0] |= 0x10;
                volume = (byte)100;
                bossActive = false;
                chargeLocked = false;
                animFrame2[0] = (byte)0;
                animFrame2[1] = (byte)0;
                jumpHeight[0] = (byte)-1;
                jumpHeight[1] = (byte)-1;
                fallSpeed[0] = (byte)-1;
                fallSpeed[1] = (byte)-1;
                ammo[0] = (byte)0;
                ammo[1] = (byte)0;
                friction[0] = (byte)0;
                friction[1] = (byte)0;
                attackTimer[0] = (byte)0;
                attackTimer[1] = (byte)0;
                activeIndex = defaultDir;
                playerX[0] = buttonX[0];
                playerX[1] = buttonX[1];
                playerY[0] = buttonY[0];
                playerY[1] = buttonY[1];
                // Only the active player's ammoCount and healthPoints slots are seeded, from that
                // player's restored position.
                ammoCount[activeIndex] = (short)playerX[activeIndex];
                healthPoints[activeIndex] = (short)playerY[activeIndex];
                // Camera is offset 48 in x and 9 in y from the active player; a player at x 100
                // puts cameraX at 148.
                cameraX = (short)(playerX[activeIndex] + 48);
                cameraY = (short)(playerY[activeIndex] + 9);
                baseX2[0] = buttonTimers[0];
                baseX2[1] = buttonTimers[1];
                ammoCount2 = dirBackup;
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
                GameUtil gameutil = this;
                // Clear flag 2 on every actor of a kind collectVisible records, then respawn one
                // actor per saved (kind, x, y) triple; combo is the triple count.
                if(combo > 0)
                {
                    int l = 0;
                    for(; l < gameutil.actors.length; l++)
                    {
                        if(isWalkable(gameutil.actors[l].kind))
                            gameutil.actors[l].removeFlag(2);
                    }
                    // respawn the actors stored by collectVisible()
                    l = 0;
                    for(; l < gameutil.combo; l++)
                    {
                        Actor actor = gameutil.spawnActorAlpha((byte)gameutil.sinTable[l * 3], gameutil.sinTable[l * 3 + 1], gameutil.sinTable[l * 3 + 2], 0, 0, 0);
                        short kind;
                        // Point values here mirror those runScript assigns for the same kinds and
                        // levels.
                        if((kind = gameutil.sinTable[l * 3]) == 27)
                        {
                            actor.points = (short)350;
                            continue;
                        }
                        if(kind == 1)
                        {
                            actor.points = (short)600;
                        } else
                        if(kind == 28)
                        {
                            if(difficulty3 > 10)
                            {
                                actor.points = (short)150;
                            }
                        } else
                        if(kind == 13)
                        {
                            if(difficulty3 > 5 && difficulty3 < 10)
                            {
                                actor.points = (short)150;
                            } else
                            if(difficulty3 > 10)
                            {
                                actor.points = (short)200;
                            }
                        } else
                        if(kind == 0)
                        {
                            if(difficulty3 > 5 && difficulty3 < 10)
                            {
                                actor.points = (short)120;
                            } else
                            if(difficulty3 > 10)
                            {
                                actor.points = (short)150;
                            }
                        }
                    }
                }
                i = 0;
                for(; i < actors.length; i++)
                {
                    byte type;
                    // These kinds lose flags 2 and 4; every actor loses 524288, 1024 and 512.
                    if((type = actors[i].kind) == 2 || type == 4 || type == 7 || type == 8 || type == 10 || type == 12 || type == 14 || type == 30 || type == 21)
                    {
                        actors[i].removeFlag(2);
                        actors[i].removeFlag(4);
                    }
                    actors[i].removeFlag(524288);
                    actors[i].removeFlag(1024);
                    actors[i].removeFlag(512);
                }
                if(hardMode)
                {
                    if(difficulty3 == 14)
                    {
                        player.addFlag(16384);
                        player.removeFlag(32768);
                        player.removeFlag(65536);
                        player.removeFlag(131072);
                        player.blockedIndex = (byte)0;
                        player.width = (short)24;
                        // Start height is bonusScore plus half the player's box height plus half
                        // the first bullet sprite's box height; bonusScore was zeroed above on
                        // level 14, so boxes 40 and 20 high give 0 + 20 + 10 = 30.
                        short startY = (short)(bonusScore + collisionBoxes[player.boxIndex][1][3] / 2 + collisionBoxes[bulletSprites[0].boxIndex][0][3] / 2);
                        player.y = startY;
                        player.points = (short)600;
                        if(bulletSprites != null)
                        {
                            if(bulletSprites[0] != null && bulletSprites[0].hasFlag(4))
                            {
                                bulletSprites[0].removeFlag(2);
                                bulletSprites[0].removeFlag(4);
                            }
                            if(bulletSprites[1] != null && bulletSprites[1].hasFlag(4))
                                bulletSprites[1].removeFlag(2);
                            bulletSprites[1].removeFlag(4);
                        }
                        // Replaced with two fresh kind 23 actors worth 500 points each.
                        bulletSprites = new Actor[2];
                        i = 0;
                        for(; i < bulletSprites.length; i++)
                        {
                            bulletSprites[i] = spawnActor((byte)23, 0, 0, 0, 0);
                            bulletSprites[i].points = (short)500;
                            bulletSprites[i].addFlag(4096);
                            bulletSprites[i].setFlagState(3, false);
                        }
                        // Boss total is the sum of the three parts' points: 600 + 500 + 500 =
                        // 1600, which the other hard-mode branch later gives back to the player.
                        bossX = (short)(player.points + bulletSprites[0].points + bulletSprites[1].points);
                        boss2.visible = false;
                    } else
                    {
                        // The box index is kept in a local across reset() and applied again with
                        // setType.
                        byte byte1 = player.boxIndex;
                        player.reset();
                        player.kind = (byte)11;
                        player.setType(byte1);
                        player.points = bossX;
                        player.addFlag(4);
                        player.addFlag(2);
                        player.x = bannerX;
                        player.y = bannerY;
                    }
                }
                // hasSave is cleared so the saved snapshot is resumed only once.
                screenState = 6;
                subState = 12;
                hasSave = false;
                selectItem(difficultyToIndex());
                reapplySelection();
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
        difficulty3 = 1;
        maxLevel = 14;
        continueAvailable = true;
        keyFire = true;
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
            writeByte((int)isActive);
            writeBool(active);
            break;

        case 1:
            int max;
            // The stored level is the higher of the current and max levels, capped at 14, so a
            // current level of 15 is saved as 14.
            if((max = Math.max(difficulty3, maxLevel)) > 14)
                max = 14;
            // Write order must match the read order in loadState: level, ammoCount2, difficulty4,
            // alignment, keyFire, continueAvailable.
            writeByte(max);
            writeByte((int)ammoCount2);
            writeByte((int)difficulty4);
            writeByte((int)alignment);
            writeBool(keyFire);
            writeBool(continueAvailable);
            break;
        }
        String name = stateNames[mode];
        byte abyte0[] = new byte[bufferPos];
        System.arraycopy(dataBuffer, 0, abyte0, 0, bufferPos);
        writeRecord(name, abyte0, 0, abyte0.length);
    }

    private void loadState(byte mode)
    {
        bufferPos = 0;
        switch(mode)
        {
        case 0:
            if(loadBuffer(stateNames[mode]))
            {
                isActive = readByte();
                active = readBool();
            }
            return;

        case 1:
            if(loadBuffer(stateNames[mode]))
            {
                // Fields are read in the order saveState writes them; the first three bytes are
                // held in locals and assigned only after all reads.
                byte byte0 = readByte();
                byte byte1 = readByte();
                byte byte2 = readByte();
                alignment = readByte();
                keyFire = readBool();
                continueAvailable = readBool();
                difficulty3 = byte0;
                // maxLevel never exceeds 14 even if the record holds a larger level, while
                // difficulty3 takes the value as read.
                maxLevel = (byte)Math.min(byte0, 14);
                difficulty4 = byte2;
                ammoCount2 = byte1;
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
     * Called with actor kinds; these are the kinds collectVisible saves and resetState respawns.
     */
    private static boolean isWalkable(byte tile)
    {
        if(tile == 0 || tile == 5 || tile == 9 || tile == 13 || tile == 1 || tile == 27 || tile == 19 || tile == 28)
            return true;
        else
            return false;
    }

    private void collectVisible()
    {
        // Each walkable actor with flag 2 set is stored as a (kind, x, y) triple in sinTable, so
        // sinTable needs three entries per such actor.
        int l = actors.length;
        combo = 0;
        for(int i = 0; i < l; i++)
            if(!isWalkable(actors[i].kind) || !actors[i].hasFlag(2))
                continue;
            else
            {
                sinTable[combo * 3] = (short)actors[i].kind;
                sinTable[combo * 3 + 1] = actors[i].x;
                sinTable[combo * 3 + 2] = actors[i].y;
                combo++;
            }

        // Snapshot the counters so resetState can restore them when resuming.
        savedScore = itemCount;
        savedTime = killCount;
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
        fonts2 = null;
        actorStates = null;
        sprites = null;
        creatureSprite = null;
        backSprite = null;
        cursorSprite3 = null;
        actors = null;
        actorsBackup = null;
        items = null;
        bullets = null;
        player = null;
        bulletSprites = null;
        bullets2 = null;
        boss = null;
        boss2 = null;
        heroSprites = null;
        Sprite.setEnabled(0, false);
        Sprite.setEnabled(1, false);
        Sprite.setEnabled(2, false);
        menuSprites = null;
        grid = null;
        bombSprite = null;
        cursorSprite2 = null;
        sceneB = null;
        fontPainter = null;
        defaultFont = null;
    }

    private void changeState(byte newState, boolean restart)
    {
        // Entering the current state does nothing. Otherwise the old subState goes to
        // defaultReturn, the current screen becomes subState, and enterScreen(4) runs with the
        // target in nextScreen.
        if(newState == screenState)
        {
            return;
        } else
        {
            defaultReturn = subState;
            nextScreen = newState;
            subState = screenState;
            enterScreen((byte)4, restart);
            return;
        }
    }

    private static void advanceLevel()
    {
        // Always steps at least one level, then skips every level whose flags entry (level - 1) is
        // set, stopping at 14; from 3 with flags[3] and flags[4] set it ends at 6. Starting at 14
        // gives 15, which sends resetState to its fresh-start branch.
        for(difficulty3++; difficulty3 < 14 && flags[difficulty3 - 1];)
            difficulty3++;

    }

    /**
     * grid is indexed as [x][y].
     */
    private boolean matches(int x, int y, int value)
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
                    GameUtil game = this;
                    int x = readUnsignedShort();
                    int y = readUnsignedShort();
                    int kind = readUnsignedByte();
                    int arg = readUnsignedByte();
                    readUnsignedShort();
                    readUnsignedShort();
                    Actor actor;
                    // When spawning returns null the record's bytes are still consumed and nothing
                    // else is set up.
                    if((actor = game.spawnActorAlpha((byte)kind, x, y, 0, 0, arg)) != null)
                        if(kind == 11)
                        {
                            // Points are 500 on level 8, 750 on level 10 and 1000 otherwise; this
                            // actor becomes the player and its start position is kept for
                            // restoring.
                            actor.points = (short)(difficulty3 == 8 ? 500 : difficulty3 == 10 ? 750 : 1000);
                            game.bossX = actor.points;
                            game.player = actor;
                            game.bannerX = game.player.x;
                            game.bannerY = game.player.y;
                        } else if(kind == 4)
                        {
                            actor.width = (short)120;
                            actor.points = (short)75;
                        } else
                        if(kind == 3)
                        {
                            // Each door adds one slot to doorFlags and blockedTiles; the arrays
                            // are reallocated, so earlier entries go back to 0 and false, and the
                            // actor's blockedIndex is the new last slot.
                            game.doorFlags = new byte[game.doorFlags.length + 1];
                            game.blockedTiles = new boolean[game.blockedTiles.length + 1];
                            actor.blockedIndex = (byte)(game.blockedTiles.length - 1);
                        } else
                        if(kind == 15)
                        {
                            game.activated = new boolean[game.activated.length + 1];
                            actor.blockedIndex = (byte)(game.activated.length - 1);
                        } else
                        if(kind == 27)
                        {
                            actor.points = (short)350;
                            actor.width = (short)84;
                            if(game.doorActors == null)
                                game.doorActors = new Actor[0][];
                            // Append a five-slot row to doorActors, copying the earlier rows, and
                            // store its index in the actor.
                            Actor aactor3[][] = new Actor[game.doorActors.length + 1][];
                            System.arraycopy(game.doorActors, 0, aactor3, 0, game.doorActors.length);
                            aactor3[aactor3.length - 1] = new Actor[5];
                            game.doorActors = aactor3;
                            actor.doorIndex = (byte)(aactor3.length - 1);
                        } else
                        if(kind == 5)
                        {
                            actor.prevX = actor.x;
                            actor.prevY = actor.y;
                        } else
                        if(kind == 1)
                        {
                            actor.points = (short)600;
                        } else
                        if(kind == 28)
                        {
                            if(difficulty3 > 10)
                            {
                                actor.points = (short)150;
                            }
                        } else
                        if(kind == 13)
                        {
                            // Level 10 and levels up to 5 keep the default points; 6 to 9 give 150
                            // and above 10 give 200.
                            if(difficulty3 > 5 && difficulty3 < 10)
                            {
                                actor.points = (short)150;
                            } else
                            if(difficulty3 > 10)
                            {
                                actor.points = (short)200;
                            }
                        } else if(kind == 0)
                            if(difficulty3 > 5 && difficulty3 < 10)
                            {
                                actor.points = (short)120;
                            } else
                            if(difficulty3 > 10)
                            {
                                actor.points = (short)150;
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
                    // items is filled from itemCount2, which is not reset here, so records append
                    // after existing entries and items must have room.
                    items[itemCount2] = new Entity(103, x, y);
                    Entity entity = items[itemCount2];
                    // Box is {0, 0, height, width} relative to the entity.
                    entity.hitBox = new int[4];
                    entity.hitBox[0] = 0;
                    entity.hitBox[1] = 0;
                    entity.hitBox[2] = height;
                    entity.hitBox[3] = width;
                    items[itemCount2].setSelected(2, kind == 1);
                    items[itemCount2].frame = frame;
                    items[itemCount2].index = index;
                    items[itemCount2].timer = timer;
                    itemCount2++;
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
                    items[itemCount2] = new Entity(105, 0, 0);
                    items[itemCount2].timer = timer;
                    items[itemCount2].image = imageIdx;
                    itemCount2++;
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
                    items[itemCount2] = new Entity(heroSprites[kind], 107, x, y);
                    items[itemCount2].setState(state, -1);
                    items[itemCount2].activeState = activeState;
                    items[itemCount2].setSelected(2, true);
                    itemCount2++;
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
                    items[itemCount2] = new Entity(defaultFont, 104, x, y);
                    items[itemCount2].setState(state, -1);
                    items[itemCount2].setSelected(2, selected == 1);
                    items[itemCount2].timer = timer;
                    // 255 means no image
                    if(imageIndex != 255)
                    {
                        // Image indexes in the script are offset by 132.
                        items[itemCount2].image = imageIndex + 132;
                    }
                    items[itemCount2].drawOffsetX = drawX;
                    items[itemCount2].drawOffsetY = drawY;
                    itemCount2++;
                    break;
                }
            }
        }
        // The script is released after one pass, so it must be loaded again before another run.
        scriptBytes = null;
        hideBullets = false;
    }
}
