import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Main game canvas. updateGame below runs one frame of play: actor and item culling, the active
 * hero's state flags, dash targeting, energy, the level scripts and the ending sequence.
 */
public final class GameUtil extends Canvas implements Runnable, Offsets
{
    private static byte[] dataBuffer;
    private static int gameMode;
    private static String[] labels;
    private Sprite currentMenu;
    private int[] menuParams;
    private String[] labels2;
    private static int[] xOffsets;
    private static int[] yOffsets;
    private static int[] heights;
    private static int[] tileFlags;
    private static int selectedOption;
    private static String statusText2;
    private byte inputMode;

    // cheats
    private boolean gameOver;
    private boolean soundOn;
    private boolean infiniteLives;
    private boolean infiniteGrenades;

    private static int frameCounter;
    private StringBuffer textBuffer;
    public static ImageSet[] sprites;
    private static Sprite[] actorStates;
    private static int[] bounds;
    private int counter;
    private int fadeAlpha;
    private int glowTimer;
    private static byte endState;
    private static byte nextScreen;
    private static byte subState;
    private int jumpTimer2;
    private long lastTick;
    private static boolean introShown;
    private static byte difficulty3;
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
    private byte activeIndex;
    private short[] playerX;
    private short[] playerY;
    private short[] ammoCount;
    private short[] healthPoints;
    private byte[] animDelay;
    private int[] flags2;
    public static short[][][] collisionBoxes;
    private byte[] actorFrames;
    private byte[][][] frameData;
    private short[][] hitboxes;
    private byte[] animFrame2;
    private byte[] fallSpeed;
    private byte[] ammo;
    private byte[] friction;
    private byte[] attackTimer;
    private byte coinCount;
    private short cameraX;
    private short cameraY;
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
    private static int visibleActorCount;
    private Entity[] bullets;
    private static int bulletCount;
    private Actor player;
    private Actor boss2;
    private byte shots;
    private byte ammoCount2;
    private boolean paused2;
    private boolean hardMode;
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
    private String message;
    private short goalX;
    private short goalY;
    private boolean finished;
    private short frameLimit;
    private boolean ended;
    private byte scriptStep;
    private byte shakeDir;
    private int jumpTimer;
    private boolean attacked;
    private static int ACT_LEFT;
    private static int ACT_RIGHT;
    private static int ACT_UP;
    private static int ACT_DOWN;
    private static int ACT_START;
    private static int ACT_CONFIRM;
    private static int keyBack;
    private int currentPose;
    private static Sprite bombSprite;
    private boolean touchMode;
    private byte prevInput;
    private byte nextInput;
    private int playTime;
    private static int gateCode;
    private static int doorCode;
    private static Entity[] items;
    private static int itemCount2;
    private static boolean repaintDone;
    /**
     * Added to playTime, elapsedTime and frameCounter and passed to the sprite advance calls, so
     * it is the time step of one frame.
     */
    static int drawLayer;

    /**
     * Flags in flags2[activeIndex]: 2 is airborne, 4 faces left, 8 is alive and 0x10 is tested as
     * a grounded state. The remaining bits each hold one move until its animation or timer ends.
     * Several blocks may run in the same frame, and a later setPose call overrides an earlier one.
     */
    private void updateGame ()
    {
        if (repaintDone)
        {
            resetSelection ();
            nextScreen = 11;
            subState = 6;
            enterScreen ((byte) 4, false);
        }
        // No return follows this block, so the rest of the frame still runs after the screen
        // change is requested.
        if (isPrintableKey (19) || isPrintableKey (keyBack))
        {
            resetHandler ();
            nextScreen = 11;
            subState = 6;
            enterScreen ((byte) 4, false);
        }

        playTime += drawLayer;

        // collect the active actors that are updated this frame
        visibleActorCount = 0;
        // actorsBackup must hold at least as many entries as there are actors with flag 2 set, or
        // the index below runs past its end.
        for (int i = 0; i < actors.length; i++)
        {
            Actor actor;
            if ( (actor = actors[i]) == null)
                continue;
            if (actor.hasFlag (2) )
            {
                byte frameId = actor.getType();
                // These types stay in the update list even off screen. The types in the else
                // branch are switched off by clearing flags 2 and 4 once they leave the view.
                if (isOnScreen (actor) || frameId == 11 || frameId == 12 || frameId == 7 || frameId == 8 || frameId == 17)
                    actorsBackup[visibleActorCount++] = actor;
                else if (frameId == 2 ||
                         frameId == 10 ||
                         frameId == 12 ||
                         frameId == 14 ||
                         frameId == 30
                        )
                {
                    actor.clearFlag (2);
                    actor.clearFlag (4);
                }
            }
        }

        // bullets is rebuilt each frame and sized like items, so the count can never exceed
        // items.length.
        bulletCount = 0;
        for (int i = 0; i < items.length; i++)
        {
            // only entities near the camera are kept
            if (items[i] != null && items[i].isSelected() )
            {
                Entity entity;
                int hitBox[] = (entity = items[i]).hitBox;
                // The window is 120 px each side of cameraX and 160 px each side of cameraY,
                // widened by the hit box. For example, with cameraX 200 and hitBox[0] 10, posX
                // must be above 70. hitBox[2] widens both the top and the bottom edge.
                if (items[i].posX > cameraX - 120 - hitBox[0] && items[i].posX < cameraX + 120 + hitBox[1] &&
                        items[i].posY > cameraY - 160 - hitBox[2] && items[i].posY < cameraY + 160 + hitBox[2])
                    bullets[bulletCount++] = items[i];
            }
        }

        computeHitBoxes();

        // touchMode is false only on the frame the animation changes. The hitbox-driven movement
        // in the 0x20 block is skipped on that frame.
        nextInput = (byte) actorStates[activeIndex].getAnimation();
        if (nextInput != prevInput)
        {
            touchMode = false;
            prevInput = nextInput;
        }
        else
            touchMode = true;

        attacked = false;

        // elapsedTime becomes non-zero here, so the level intro text is shown at most once. For
        // difficulty3 8 the label index is 139 + 8 - 1 = 146.
        if (hardMode && elapsedTime == 0)
        {
            if (difficulty3 == 8 || difficulty3 == 10 || difficulty3 == 13 || difficulty3 == 14)
            {
                elapsedTime += (long) drawLayer;
                endState = 1;
                initMenu (2, wrapText (getLabel (139 + difficulty3 - 1), 208, 1, 200), 3, 50, 208, 20, -1, 1);
                selectItem (20);
            }
        }

        // While a dialog is open the method returns early, so hero physics, timers and the scripts
        // below are frozen.
        if (endState == 1)
        {
            // The box goes to y 80 when the player is below y 160, and to y 240 otherwise.
            if (!isMenuActive() )
            {
                // keep the text box away from the player
                if (playerY[activeIndex] > 160)
                    showTextDialog (message, 120, 80, 160);
                else
                    showTextDialog (message, 120, 240, 160);
            }
            if (isPrintableKey (19) || isPrintableKey (keyBack) )
            {
                resetHandler();
                switchScreen ((byte) 11, false);
            }
            if ( (menuParams != null && menuParams[5] == 0) )
                setHudFrames ((byte) - 1, (byte) 3);
            else
                setHudFrames ( (byte) 1, (byte) 3);
            return;
        }

        setHudFrames ((byte) - 1, (byte) 3);

        updateHero();
        if (volume <= 0)
        {
            bossActive = false;
            chargeLocked = true;
        }

        // Gravity applies only while airborne and not on the landing frame frameData[..][4][2].
        // While bossActive is set, volume drains by 2 per frame instead of the hero falling.
        if ( (flags2[activeIndex] & 2) != 0 &&
                actorFrames[activeIndex] != frameData[activeIndex][4][2])
        {
            if (bossActive)
            {
                volume -= 2;
                if (volume < 0)
                    volume = 0;
            }
            else if ( (flags2[activeIndex] & 0x20) == 0 ||
                      (flags2[activeIndex] & 0x10) != 0)
            {
                // falling
                if (jumpTimer == -1)
                {
                    // From 0 the speed runs 5, 10, 15, 19 … 59, 63 and is then clamped to 60, or
                    // to 30 in hard mode. It keeps its value while jumpTimer is not -1.
                    if (animDelay[activeIndex] < 12)
                        animDelay[activeIndex] += 5;
                    else if (animDelay[activeIndex] < (hardMode ? 30 : 60) )
                        animDelay[activeIndex] += 4;
                    else
                        animDelay[activeIndex] = (byte) (hardMode ? 30 : 60);
                }
                playerY[activeIndex] += animDelay[activeIndex];
            }
        }

        // move towards the target position
        if ( (flags2[activeIndex] & 0x20) != 0)
        {
            // This is the dash started further down. fontSize and lineSpacing hold the per-frame x
            // and y steps, and exitPosition holds the target.
            int moveStep = 16 * ( (flags2[activeIndex] & 4) != 0 ? -1 : 1);
            int limit = findFrame (activeIndex, 5);

            // fallSpeed -1 means the start frame is not captured yet, and -2 means the
            // step-by-step approach is over.
            if (fallSpeed[activeIndex] != -2)
            {
                if (playerX[activeIndex] + moveStep > exitPosition[0] - fontSize &&
                        playerX[activeIndex] + moveStep < exitPosition[0] + fontSize)
                {
                    // Within one x step of the target the hero snaps so that x plus moveStep lands
                    // exactly on it.
                    playerX[activeIndex] = (short) (exitPosition[0] - moveStep);
                }

                if (playerX[activeIndex] + moveStep < exitPosition[0] &&
                        actorFrames[activeIndex] != 4)
                    playerX[activeIndex] += fontSize;
                else if (playerX[activeIndex] + moveStep > exitPosition[0] &&
                         actorFrames[activeIndex] != 4)
                    playerX[activeIndex] -= fontSize;

                if (playerY[activeIndex] - 32 > exitPosition[1] &&
                        animFrame2[activeIndex] <= limit + 1 &&
                        actorFrames[activeIndex] != 4)
                    playerY[activeIndex] -= lineSpacing;
            }
            else if (animFrame2[activeIndex] > limit - 1 && !touchMode)
            {
                // animFrame2 is at least limit here, so the hitboxes index starts at 0.
                playerX[activeIndex] += (short) (hitboxes[animFrame2[activeIndex] - limit][0] *
                                                 ( (flags2[activeIndex] & 4) != 0 ? -1 : 1));
                playerY[activeIndex] -= hitboxes[animFrame2[activeIndex] - limit][1];
            }

            setPose (5, false);
            if (fallSpeed[activeIndex] == -1 && actorFrames[activeIndex] == 5)
                fallSpeed[activeIndex] = animFrame2[activeIndex];

            // The flag is dropped on the last frame of pose 5, which ends the dash.
            if (animFrame2[activeIndex] == frameData[activeIndex][5].length - 1)
                flags2[activeIndex] &= ~0x20;
        }

        if ( (flags2[activeIndex] & 0x40) != 0)
        {
            // Target frame: 13 or 12 for hero 0, depending on hard mode, and 11 for the other
            // hero.
            int target = findFrame (activeIndex, activeIndex == 0 ? (hardMode ? 13 : 12) : 11);
            setPose (2, false);

            if ( (flags2[activeIndex] & 0x10) == 0)
            {
                if (fallSpeed[activeIndex] == -1)
                {
                    Sprite sprite = actorStates[activeIndex];
                    if (sprite.frame == target)
                        fallSpeed[activeIndex] = animFrame2[activeIndex];
                }
            }
            else if (fallSpeed[activeIndex] == -1)
                fallSpeed[activeIndex] = 0;
        }

        if ( (flags2[activeIndex] & 0x80) != 0)
        {
            int frame = activeIndex == 0 ? (hardMode ? 21 : 12) : 11;
            if ( (flags2[activeIndex] & 0x10) == 0)
            {
                setPose (3, false);
                if (fallSpeed[activeIndex] == -1)
                {
                    if (actorFrames[activeIndex] == frame)
                    {
                        fallSpeed[activeIndex] = animFrame2[activeIndex];
                    }
                }
                else if (animDelay[activeIndex] > 0 && (actorFrames[activeIndex] == frame))
                {
                    fallSpeed[activeIndex]++;
                }

                if (animFrame2[activeIndex] == frameData[activeIndex][3].length - 1)
                {
                    if (isDigitKey (ACT_LEFT) || isDigitKey (ACT_RIGHT) )
                        actorFrames[activeIndex] = (byte) (activeIndex == 0 ? 23 : 22);
                }

                // The slide ends only after landing once fallSpeed has been set to -2.
                if ( (flags2[activeIndex] & 2) != 0 && fallSpeed[activeIndex] == -2)
                {
                    flags2[activeIndex] &= ~0x80;
                    adjustHeight (playerX[activeIndex], playerY[activeIndex], false);
                }
            }
            else
            {
                setPose (3, false);
                if (fallSpeed[activeIndex] == -1)
                    fallSpeed[activeIndex] = (byte) frame;
            }
        }

        if ( (flags2[activeIndex] & 0x100) != 0)
        {
            // While blockInput is set, or pendingSave is set with hero 1 active, the hold pose is
            // replaced by pose 12.
            if (! (blockInput || (pendingSave && activeIndex == 1) ) )
            {
                if (isDigitKey (ACT_UP) || isDigitKey (ACT_CONFIRM) )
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
        if ( (flags2[activeIndex] & 0x200) != 0)
        {
            // The shot is spawned only when the firing animation has finished, 40 px ahead and 31
            // px up, at speed 18 in the facing direction.
            setPose (8, false);
            if (actorStates[activeIndex].isFinished() )
            {
                flags2[activeIndex] &= ~0x200;

                Actor actor = spawnActorFromIndex (60, (byte) 7, playerX[activeIndex] + ( (flags2[activeIndex]
                                                   & 4) != 0 ? -40 : 40), playerY[activeIndex] - 31, (flags2[activeIndex]
                                                               & 4) != 0 ? -18 : 18, 0);
                // Ammo is spent even when no actor could be spawned.
                ammoCount2--;
                if (actor != null && (flags2[activeIndex] & 4) != 0)
                    actor.setFlag (16);
            }
        }

        if ( (flags2[activeIndex] & 0x400) != 0)
        {
            if ( (flags2[activeIndex] & 0x10) == 0)
            {
                int dist = findFrame (activeIndex, activeIndex == 0 ? (hardMode ? 0 : 17) : 16);
                if (fallSpeed[activeIndex] == -1 && actorStates[activeIndex].getAnimation() == (activeIndex == 0 ? (hardMode ? 0 : 17) : 16) )
                    fallSpeed[activeIndex] = (byte) dist;

                setPose (9, false);

                if (animFrame2[activeIndex] == frameData[activeIndex][9].length - 1)
                {
                    flags2[activeIndex] &= ~0x400;
                    adjustHeight (playerX[activeIndex], playerY[activeIndex], false);
                }
            }
        }

        if ( (flags2[activeIndex] & 0x800) != 0)
        {
            setPose (10, false);
            // The timer is tested before it is decremented, so a start value of n keeps the flag
            // for n + 1 frames. For example, 3 gives 4 frames.
            if (friction[activeIndex] <= 0)
            {
                flags2[activeIndex] &= ~0x800;
                actorFrames[activeIndex] = (byte) (activeIndex == 0 ? ( (flags2[activeIndex] & 0x10) != 0 ? 11 : 25) : 22);
            }
            friction[activeIndex]--;
        }

        if ( (flags2[activeIndex] & 0x2000) != 0)
        {
            if (attackTimer[activeIndex] <= 0)
                flags2[activeIndex] &= ~0x2000;
            attackTimer[activeIndex]--;
        }

        if ( (flags2[activeIndex] & 0x1000) != 0)
        {
            setPose (11, true);
            // ammo is set to 12 on a key press, so this pose lasts 13 frames.
            if (ammo[activeIndex] <= 0)
            {
                flags2[activeIndex] &= ~0x1000;
                actorFrames[activeIndex] = (byte) (activeIndex == 0 ? 25 : 22);
            }
            ammo[activeIndex]--;
        }

        if ( (flags2[activeIndex] & 0x4000) != 0)
        {
            flags2[activeIndex] &= ~0x4000;
            Sprite state;
            if ( (state = actorStates[activeIndex]).pose != 12)
            {
                setPose (12, true);
                currentPose = -1;
            }
        }

        if (shots > 0)
            shots--;
        // val sets the shots values that allow pose 1: val - 1, val or 1 for hero 0, and 4 or 5
        // for hero 1.
        int val = hardMode ? 10 : 3;
        if (hardMode && difficulty3 == 14)
            val = 3;
        if ( (shots == (activeIndex == 0 ? val - 1 : 4) || shots == (activeIndex == 0 ? val : 5) || (shots == 1 && activeIndex == 0) ) &&
                !isDigitKey (ACT_LEFT) && !isDigitKey (ACT_RIGHT) &&
                (flags2[activeIndex] & 0x100) == 0 &&
                (isDigitKey (ACT_DOWN) || isDigitKey (ACT_START) || isDigitKey (ACT_UP) ) &&
                ( (flags2[activeIndex] & 0x10) == 0 || (flags2[activeIndex] & 2) == 0) &&
                (flags2[activeIndex] & 0x200) == 0)
            setPose (1, true);

        if ( (flags2[activeIndex] & 0x10) != 0)
        {
            // Recharges by 1 per frame. Above 20 the charge lock is released, and reaching 100
            // starts a 12-frame energyDrain countdown.
            if (volume < 100 && !bossActive)
            {
                volume++;
                if (volume > 20)
                    chargeLocked = false;
                if (volume >= 100)
                {
                    volume = 100;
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
            if ( (flags2[activeIndex] & 8) != 0)
            {
                resetSelection ();
                selectItem (3);
            }
            flags2[activeIndex] &= ~8;
            flags2[activeIndex] &= ~2;
        }
        else if (actorFrames[activeIndex] == frameData[activeIndex][4][2])
            flags2[activeIndex] &= ~2;
        else
            flags2[activeIndex] |= 2;

        // dashReady is cleared before the three update calls and read after them at the dash key
        // check.
        dashReady = false;
        updateCollisions();
        updatePhysics();
        updateProjectiles();

        // Dead and on the ground. coinCount starts at 12 and picks the death frame after each
        // decrement: 11 to 9 use frame 0, 8 to 7 frame 1, and 6 to 0 frame 2.
        if ( (flags2[activeIndex] & 8) == 0 && (flags2[activeIndex] & 2) == 0)
        {
            flags2[activeIndex] &= ~0x800;
            health[activeIndex] = 0;
            if (coinCount > 0)
            {
                coinCount--;
                if (coinCount > 8)
                    actorFrames[activeIndex] = frameData[activeIndex][4][0];
                else if (coinCount > 6)
                    actorFrames[activeIndex] = frameData[activeIndex][4][1];
                else
                    actorFrames[activeIndex] = frameData[activeIndex][4][2];
            }
            else if (! ended && armorValue <= 0)
            {
                // After 3000 time units a life is taken. Below zero lives the game goes to screen
                // 13, otherwise it restarts via screen 12 with hasSave set.
                frameCounter += drawLayer;
                if (frameCounter >= 3000)
                {
                    frameCounter = 0;
                    difficulty4--;
                    if (difficulty4 < 0)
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

        if (!paused2 && loaded && baseX2[activeIndex] <= 0 && !ended && difficulty3 > 10 && counter % 2 == 0)
            adjustEnergy (-cameraMode);

        // Unless in hard mode, death waits while any of flags 0x20, 0x40, 0x80, 0x400 or 0x800 is
        // set (mask 0xce0).
        if (health[activeIndex] > 100)
        {
            health[activeIndex] = 100;
        }
        else if (health[activeIndex] <= 0 && (hardMode || (flags2[activeIndex] & 0xce0) == 0))
        {
            if ( (flags2[activeIndex] & 8) != 0)
            {
                coinCount = 12;
                setPose (4, false);
                if (ended && difficulty3 == 12)
                    selectItem (16);
                else
                {
                    resetSelection ();
                    selectItem (3);
                }
                if (hardMode)
                    volume = 0;
            }
            flags2[activeIndex] &= ~8;
            health[activeIndex] = 0;
        }
        // Regeneration moves at most maxLevel2 from baseX2 per frame. baseX2 may go negative here
        // and is clamped further down.
        if (health[activeIndex] < 100 && health[activeIndex] > 0)
        {
            if (baseX2[activeIndex] >= maxLevel2)
                adjustEnergy (maxLevel2);
            else
                adjustEnergy (baseX2[activeIndex]);
            baseX2[activeIndex] -= maxLevel2;
        }

        if (armorValue > 0)
        {
            armorValue -= maxLevel2;
            if (armorValue < 0)
                armorValue = 0;
        }

        if (counter % 2 == 0 && !paused2 && loaded && health[activeIndex] > 0)
            baseX2[activeIndex] -= cameraMode;
        // bestTimes is moved into baseX2 10 per frame. A value of 200 takes 20 frames.
        if (bestTimes[activeIndex] > 0)
        {
            baseX2[activeIndex] += 10;
            bestTimes[activeIndex] -= 10;
        }

        // baseX2 always ends the frame in the range 0 to 9999.
        if (baseX2[activeIndex] < 0)
            baseX2[activeIndex] = 0;
        else if (baseX2[activeIndex] > 9999)
            baseX2[activeIndex] = 9999;

        if (isPrintableKey (18) && ! ended)
        {
            if (blockInput)
            {
                // doorFlags is a byte. Capping at 100 keeps the peak at 125, so it never wraps.
                doorFlags[bgmIndex] += 25;
                if (doorFlags[bgmIndex] > 100)
                    doorFlags[bgmIndex] = 100;
                flags2[activeIndex] |= 0x1000;
                ammo[activeIndex] = 12;
                resetFlags();
            }

            if (pendingSave && activeIndex == 1)
            {
                selectItem (24);
                setHudFrames ((byte) - 1, (byte) 3);
                activated[sfxIndex] = true;
                setPose (11, true);

                if (difficulty3 == 4)
                {
                    flags2[0] &= ~4;
                    endState = 1;
                    message = getLabel (111);
                    setHudFrames ( (byte) 1, (byte) 3);
                    // spawnTable rows are grid index pairs, and every listed cell is set to
                    // gateCode.
                    for (int j = 0; j < spawnTable.length; j++)
                        grid[spawnTable[j][0]][spawnTable[j][1]] = (byte) gateCode;
                    for (int j = 0; j < actors.length; j++)
                    {
                        if (actors[j].hasFlag (2) && actors[j].getType() == 17)
                        {
                            actors[j].setFlag (1024);
                            actors[j].setAction ( (byte) 4);
                            actors[j].setPhase ( (byte) 1);
                        }
                    }

                    if ( (flags2[activeIndex] & 2) == 0)
                    {
                        if (difficulty3 == 4)
                            startCameraPan (playerX[activeIndex] + ( (flags2[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex],
                                            itemPoints[0][0] * tileSize, itemPoints[0][1] * tileSize);
                        advanceTurn();
                    }

                    // introShown is true only for this one snapshotState call.
                    introShown = true;
                    snapshotState();
                    introShown = false;
                }
                else if (difficulty3 == 12)
                {
                    // If the door cell matches doorCode, the type 29 actors are stopped.
                    // Otherwise, gates close and type 6 actors are released.
                    if (matches (doorPoints[0][0], doorPoints[0][1], doorCode))
                    {
                        boolean done = false;
                        for (int k = 0; k < actors.length; k++)
                        {
                            if (actors[k].hasFlag (2) && actors[k].getType() == 29)
                            {
                                actors[k].setVelocity ( (short) 0);
                                actors[k].setTimer ( (short) 12);
                                // every matching actor but the first gets flag 64
                                if (! done)
                                    done = true;
                                else
                                    actors[k].setFlag (64);
                            }
                        }
                        startCameraPan (cameraX, cameraY, goalX, goalY);
                        finished = true;
                    }
                    else
                    {
                        for (int j = 0; j < spawnTable.length; j++)
                            grid[spawnTable[j][0]][spawnTable[j][1]] = (byte) gateCode;
                        for (int j = 0; j < actors.length; j++)
                        {
                            if (actors[j].hasFlag (2) && actors[j].getType() == 6)
                            {
                                actors[j].setFlag (1024);
                                actors[j].setAction ( (byte) 24);
                                actors[j].setPhase ( (byte) 1);
                                startCameraPan (playerX[activeIndex] + ( (flags2[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex],
                                                actors[j].getX(), actors[j].getY() );
                            }
                        }
                        finished = true;
                    }
                }
            }
        }

        if (dashReady && isPrintableKey (ACT_UP) && ! ended)
        {
            if (blockInput)
            {
                doorFlags[bgmIndex] += 25;
                if (doorFlags[bgmIndex] > 100)
                    doorFlags[bgmIndex] = 100;
                flags2[activeIndex] |= 0x1000;
                ammo[activeIndex] = 12;
            }

            // A dash starts only for hero 0 while alive and with no other move flag set.
            if (dashReady && (flags2[activeIndex] & 0x40) == 0 &&
                    (flags2[activeIndex] & 0x400) == 0 &&
                    (flags2[activeIndex] & 0x200) == 0 &&
                    (flags2[activeIndex] & 0x80) == 0 &&
                    (flags2[activeIndex] & 0x100) == 0 &&
                    (flags2[activeIndex] & 8) != 0 &&
                    (flags2[activeIndex] & 0x20) == 0 &&
                    activeIndex == 0)
            {
                int step;

                // pick the nearest blocker as target
                exitPosition[0] = blockers[0][0];
                // blockers[0] is the initial target whatever its sign.
                exitPosition[1] = blockers[0][1];
                int dist;
                if (debug)
                {
                    // negative entries are compared with their sign flipped
                    dist = computeDistance (playerX[activeIndex], playerY[activeIndex], blockers[0][0], blockers[0][1]);
                    // Each negative pair is flipped back after the test, so blockers is unchanged
                    // when the loop ends.
                    for (int j = 0; j < blockers.length; j++)
                    {
                        if (blockers[j][0] < 0)
                        {
                            blockers[j][0] = (short) -blockers[j][0];
                            blockers[j][1] = (short) -blockers[j][1];

                            if (computeDistance (playerX[activeIndex], playerY[activeIndex], blockers[j][0], blockers[j][1]) <
                                    dist)
                            {
                                exitPosition[0] = blockers[j][0];
                                exitPosition[1] = blockers[j][1];
                                dist = computeDistance (playerX[activeIndex], playerY[activeIndex], blockers[j][0], blockers[j][1]);
                            }

                            blockers[j][0] = (short) -blockers[j][0];
                            blockers[j][1] = (short) -blockers[j][1];
                        }
                    }
                }
                else
                {
                    // Only entries with non-negative x are candidates here.
                    dist = computeDistance (playerX[activeIndex], playerY[activeIndex], blockers[0][0], blockers[0][1]);
                    for (int j = 0; j < blockers.length; j++)
                    {
                        if (blockers[j][0] >= 0 && computeDistance (playerX[activeIndex], playerY[activeIndex], blockers[j][0], blockers[j][1]) < dist)
                        {
                            exitPosition[0] = blockers[j][0];
                            exitPosition[1] = blockers[j][1];
                            dist = computeDistance (playerX[activeIndex], playerY[activeIndex], blockers[j][0], blockers[j][1]);
                        }
                    }
                }

                // dist is the vertical gap and dist2 the horizontal gap, both measured from a
                // point 16 px ahead and 32 px up.
                step = 16 * (playerX[activeIndex] > exitPosition[0] ? -1 : 1);
                dist = computeDistance (playerX[activeIndex] + step, playerY[activeIndex] - 32, playerX[activeIndex] + step, exitPosition[1]);
                int dist2 = computeDistance (playerX[activeIndex] + step, playerY[activeIndex] - 32, exitPosition[0], playerY[activeIndex] - 32);

                // Precision is set to 4 only for this calculation and must be back at 12 before
                // any other FixedMath use.
                FixedMath.setPrecision (4);
                int angle;
                // The x step is 8 times dist2 / dist, given that the y step is 8. For example,
                // dist2 64 and dist 32 give 200 << 3 = 1600, and 1600 / 100 = 16.
                fontSize = (byte) ( (FixedMath.toInt (angle = FixedMath.mul (FixedMath.div (FixedMath.toFixed (dist2), FixedMath.toFixed (dist) ), FixedMath.toFixed (100) ) ) << 3) / 100);
                lineSpacing = (byte) 8;
                // An x step of 0 would never reach the target.
                if (fontSize == 0)
                    fontSize = 1;
                FixedMath.setPrecision (12);

                if (playerX[activeIndex] <= exitPosition[0])
                    flags2[activeIndex] &= ~4;
                else
                    flags2[activeIndex] |= 4;

                flags2[activeIndex] |= 0x20;
                fallSpeed[activeIndex] = -1;
                animFrame2[activeIndex] = 0;
                setPose (5, false);
                selectItem (23);
            }
        }

        // debug is cleared every frame, so it affects only the frame it was set in.
        debug = false;

        // counter % 4 >= 2 switches the HUD frame every two counter steps.
        if (blockInput && endState != 1)
        {
            if (counter % 4 >= 2)
                setHudFrames ( (byte) - 1, (byte) 3);
            else
                setHudFrames ( (byte) 5, (byte) 3);

            if (doorFlags[bgmIndex] == 100)
            {
                setHudFrames ( (byte) - 1, (byte) 3);
                blockedTiles[bgmIndex] = true;
                bestTimes[activeIndex] = 200;
                snapshotState ();
            }
        }

        if (pendingSave && endState != 1 && activeIndex == 1)
        {
            if (counter % 4 >= 2)
                setHudFrames ( (byte) - 1, (byte) 3);
            else
                setHudFrames ( (byte) 7, (byte) 3);
        }

        // A tile that is not blocked loses 2 per frame down to 0, so presses must outpace this
        // decay to reach 100.
        for (int j = 0; j < blockedTiles.length; j++)
        {
            if (! blockedTiles[j])
                doorFlags[j] -= 2;
            if (doorFlags[j] < 0)
                doorFlags[j] = 0;
        }

        if (dashReady && endState != 1)
            bombSprite.advance (drawLayer);

        // The position after all movement, stored for the next frame.
        ammoCount[activeIndex] = playerX[activeIndex];
        healthPoints[activeIndex] = playerY[activeIndex];

        if (difficulty3 == 5)
        {
            // Once no active type 27 actor remains, a type 16 actor appears in the centre of cell
            // (cellX, cellY). For example, cell 3 with tileSize 16 gives 56. Because player is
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
            if (trigger && player == null)
            {
                player = spawnActorAlpha ( (byte) 16, cellX * tileSize + tileSize / 2, cellY * tileSize + tileSize / 2, 0, 0, 0);
                startCameraPan (playerX[activeIndex] + ( (flags2[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex],
                                cellX * tileSize + tileSize / 2, cellY * tileSize + tileSize / 2);
                actorFrames[1] = 21;
                snapshotState ();
            }

            if (player == null)
                actorFrames[1] = 23;
            else
                actorFrames[1] = 21;
        }

        // In hard mode player must already be set. Once its flag 4 is cleared the game moves to
        // screen 16.
        if (hardMode && ! player.hasFlag (4) )
        {
            resetSelection();
            nextScreen = 16;
            subState = 6;
            enterScreen ( (byte) 4, false);
        }

        // ending sequence
        if (ended)
        {
            // The hero walks 7 px per frame and snaps to frameLimit within 7 px.
            if (playerX[activeIndex] < frameLimit)
            {
                flags2[activeIndex] &= ~4;
                playerX[activeIndex] += 7;
                if (playerX[activeIndex] > frameLimit - 7 && playerX[activeIndex] < frameLimit + 7)
                    playerX[activeIndex] = frameLimit;
                // All other state flags are replaced, so the hero ends up alive, on the ground and
                // facing right.
                flags2[activeIndex] = 8;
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
                        finished = true;
                        shakeDir = 24;
                        scriptStep++;
                        boss2 = null;
                        break;
                    case 1:
                        // shakeDir 24 is checked before it is decremented, so this step advances
                        // on the 25th frame.
                        if (shakeDir <= 0)
                        {
                            endState = 1;
                            message = getLabel (117);
                            scriptStep++;
                        }
                        shakeDir--;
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
                        if (! paused2)
                        {
                            endState = 1;
                            message = getLabel (118);
                            scriptStep++;
                        }
                        break;
                    case 4:
                        if (endState != 1)
                        {
                            finished = false;
                            startCameraPan (cameraX, cameraY, playerX[1] + 48, playerY[1]);
                            player = spawnActorAlpha ( (byte) 13, playerX[1] + 120, playerY[1], 0, 0, 4);
                            player.setFlag (16);
                            scriptStep++;
                        }
                        break;
                    case 5:
                        if (! paused2)
                        {
                            if (health[1] > 0)
                            {
                                player.setFlag (16);
                                // fix position after collision box changes
                                int yBefore = player.getY() + player.getBoxes() [1] [1] - player.getY();
                                player.setAnimation ( (byte) 1, false);
                                player.setBoxes (collisionBoxes[player.getSpriteId()]);
                                int yAfter = player.getY() + player.getBoxes() [1] [1] - player.getY();
                                // player.getY() cancels out, so both values are box [1][1].
                                // Shifting by the difference keeps that edge level when the
                                // animation and boxes change.
                                player.setY ( (short) (player.getY() - (yAfter - yBefore) ) );

                                // At most one type 14 actor exists at a time. It is launched 25 px
                                // ahead and 22 px up.
                                if (player.getTick() == 0 && boss2 == null)
                                {
                                    boss2 = spawnActor ( (byte) 14, player.getX() + (player.hasFlag (16) ? -25 : 25), player.getY() - 22, (player.hasFlag (16) ? -10 : 10), 0);
                                    if (boss2 != null)
                                        if (player.hasFlag (16) )
                                            boss2.setFlag (16);
                                }
                            }
                            else
                            {
                                player.clearFlag (16);
                                player.setX ( (short) (player.getX() + 3));
                                player.setAnimation ( (byte) 0, true);
                            }

                            // The actor is removed once its box centre reaches the right edge of
                            // the world.
                            if (player.getX() + collisionBoxes[player.getSpriteId() ] [player.getFrame() ] [2] / 2 >= worldWidth)
                            {
                                finished = true;
                                startCameraPan (cameraX, cameraY, playerX[0], playerY[0]);
                                player.clearFlag (4);
                                player.clearFlag (2);
                                player = null;
                                scriptStep++;
                            }

                            if (boss2 != null && boss2.hasFlag (2) )
                                boss2.setX ( (short) (boss2.getX() - 10));
                        }
                        break;
                    case 6:
                        if (! paused2)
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
                            shakeDir = 24;
                            scriptStep++;
                        }
                        break;
                    case 8:
                        if (! paused2)
                        {
                            if (shakeDir <= 0)
                                scriptStep++;
                            shakeDir--;
                        }
                        break;
                    case 9:
                        resetSelection();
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
        if (gameOver)
            health[activeIndex] = 100;
        // The cheats run after all updates so their values override whatever this frame computed.
        if (soundOn)
            baseX2[activeIndex] = 9999;
        if (infiniteLives)
            difficulty4 = 3;
        if (infiniteGrenades)
            ammoCount2 = 1;

        // items must be non-null up to itemCount2.
        for (int j = 0; j < itemCount2; j++)
        {
            Entity entity;
            if ( (entity = items[j]).isSelected() )
            {
                Entity entity2 = entity;

                switch (entity.type)
                {
                    default:
                        break;
                    case 102:
                    case 104:
                    case 107:
                        entity2.animation.advance (drawLayer);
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
                            int itemIdx;
                            // getFrame holds the item to switch on, and getIndex the item to
                            // switch off. A value of 0 or an item that is not found does nothing.
                            if (entity.getFrame() > 0 && (itemIdx = indexOfItemF (entity.getFrame() ) ) != -1)
                            {
                                switch (items[itemIdx].getType() )
                                {
                                    case 103:
                                    case 104:
                                        items[itemIdx].setSelected (2, true);
                                        break;
                                    // message
                                    case 105:
                                        endState = 1;
                                        Entity target;
                                        // For type 105 the item's image field is used as the label
                                        // index of the message.
                                        message = getLabel ( (target = items[itemIdx]).image);
                                        setHudFrames ( (byte) 1, (byte) 3);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            int itemIdx2;
                            if (entity.getIndex() > 0 && (itemIdx2 = indexOfItemF (entity.getIndex() ) ) != -1)
                            {
                                switch (items[itemIdx2].getType() )
                                {
                                    case 103:
                                    case 104:
                                        items[itemIdx2].setSelected (2, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The trigger clears its own selection, so it fires only once.
                            entity.setSelected (2, false);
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
                            entity.setSelected (2, false);
                        }
                        break;
                }
            }
        }
    }
}
