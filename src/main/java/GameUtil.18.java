import javax.microedition.lcdui.Canvas;

public final class GameUtil extends Canvas implements Runnable, Offsets {

    private static int setDecorate;

    private static String appTitle;
    private static short[] hintGlyphs;

    private static int[] tileFlags;

    private static int[] heights;
    private static String hintText;

    private static int frameCounter;

    private static ImageSet[] fonts;
    private static ImageSet[] characterSprites;

    private static int[] bounds;

    private static byte endState;
    private static byte confirmState;

    private static byte nextScreen;
    private static byte subState;

    private int fadeAlpha;
    private long lastTick;
    private static byte difficulty3;

    private static int mapWidth;

    private byte activeIndex;
    private short[] playerX;

    private short[] playerY;

    private int[] flags2;

    public static short collisionBoxes[][][];

    private byte[][][] frameData;

    private short[][] hitboxes;
    private byte[] fallSpeed;
    private byte[] friction;

    private byte[] attackTimer;

    private short worldWidth;

    private int[] health;

    private byte maxLevel2;
    private int[] bestTimes;

    private boolean loaded;

    private short[][][] boxOffsets;
    private Actor[] actors;

    private Actor player;

    private byte ammoCount2;

    private boolean paused2;

    private boolean hardMode;

    private short bonusScore;
    private boolean[] blockedTiles;

    private boolean blockInput;
    private byte bgmIndex;
    private boolean pendingSave;
    private boolean[] activated;
    private byte sfxIndex;
    private static boolean bonusDirty;
    private byte alignment;
    private String message;

    private short frameLimit;

    private boolean ended;
    private static boolean scrollUpAllowed;
    private static boolean bottomHintVisible;
    private int itemCount;
    private int kills;
    private static int gateCode;


    private void handleCollisions()
    {

        // Both flags are rebuilt on every call, so they only reflect contacts found in this pass.
        blockInput = false;
        pendingSave = false;

        // The condition is tested on each pass, so the scan stops as soon as bit 0x8 of the active
        // character is cleared.
        for(int i = 0; i < actors.length && (flags2[activeIndex] & 0x8) != 0; i++)
        {
            Actor actor = actors[i];

            // In hard mode, contacts stop being handled once the player actor's energy runs out.
            if(hardMode && player!=null && player.energy <= 0)
                break;

            // Only actors with both flags 4 and 2 take part in contacts.
            if(!actor.hasFlag(4) || !actor.hasFlag(2))
                continue;

            if(actor.type == 21 || actor.type == 22)
            {
                if(actor.type != 21 || player == null) {
                    if (actor.type == 22) {
                        int x = playerX[activeIndex] - bounds[2] / 2;
                        int y = playerY[activeIndex] + bounds[3] / 2;
                        int w = bounds[2];
                        int h = bounds[3];
                        int a = actor.x - collisionBoxes[actor.spriteId][1][2] / 2;
                        int b = actor.y + collisionBoxes[actor.spriteId][1][3] / 2;
                        int c = collisionBoxes[actor.spriteId][1][2];
                        // Box height is the distance from the actor's point down to the bonusScore
                        // height, so a different bonusScore changes the hit area.
                        int d = computeDistance(actor.x, actor.y + bounds[3] / 2, actor.x, bonusScore);
                        if (x >= a - w && x < a + c && y >= b - h && y < b + d && ((flags2[activeIndex] & 0x800) == 0) && ((flags2[activeIndex] & 0x2000) == 0)) {
                            if ((flags2[activeIndex] & 0x20) == 0) {
                                if ((flags2[activeIndex] & 0x10) == 0) {
                                    flags2[activeIndex] &= ~0x40;
                                    flags2[activeIndex] &= ~0x80;
                                } else if (playerX[activeIndex] < player.x)
                                    flags2[activeIndex] &= ~4;
                                else
                                    flags2[activeIndex] |= 4;
                                flags2[activeIndex] &= ~0x400;
                                flags2[activeIndex] &= ~0x200;
                                flags2[activeIndex] &= ~0x100;
                                flags2[activeIndex] &= ~0x1000;
                                fallSpeed[activeIndex] = -1;
                                flags2[activeIndex] |= 0x800;
                                flags2[activeIndex] |= 0x2000;
                                friction[activeIndex] = 6;
                                attackTimer[activeIndex] = (byte) (friction[activeIndex] + 6);
                                if (playerX[activeIndex] < actor.x)
                                    playerX[activeIndex] -= (characterSprites[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                                else
                                    playerX[activeIndex] += (characterSprites[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                                selectItem(15);
                            }
                            if (!paused2 && loaded) {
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
                int a = player.hasFlag(16)?(actor.x - collisionBoxes[actor.spriteId][actor.frame][2] / 2):(player.x + 35);
                int b = actor.y - collisionBoxes[actor.spriteId][actor.frame][3] / 2;
                int c = computeDistance(actor.x, actor.y, player.hasFlag(16)?(player.x - 35):(player.x + 35), actor.y);
                int d = collisionBoxes[actor.spriteId][0][3];

                if(x >= a - w && x < a + c && y >= b - h && y < b + d)
                {
                    if((flags2[activeIndex]&0x800)==0 && (flags2[activeIndex]&0x2000)==0) {
                        if ((flags2[activeIndex] & 0x20) == 0) {
                            if ((flags2[activeIndex] & 0x10) == 0) {
                                flags2[activeIndex] &= ~0x40;
                                flags2[activeIndex] &= ~0x80;
                            } else if (playerX[activeIndex] < player.x)
                                flags2[activeIndex] &= ~4;
                            else
                                flags2[activeIndex] |= 4;
                            flags2[activeIndex] &= ~0x400;
                            flags2[activeIndex] &= ~0x200;
                            flags2[activeIndex] &= ~0x100;
                            flags2[activeIndex] &= ~0x1000;
                            fallSpeed[activeIndex] = -1;
                            flags2[activeIndex] |= 0x800;
                            friction[activeIndex] = 6;
                            if (playerX[activeIndex] < player.x)
                                playerX[activeIndex] -= (characterSprites[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                            else
                                playerX[activeIndex] += (characterSprites[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                            selectItem(15);
                        }
                    }
                    if (!paused2 && loaded) {
                        // Damage is applied on every pass inside the box, even while knockback
                        // bits 0x800 or 0x2000 are already set; only the knockback is skipped.
                        adjustEnergy(-(2 + maxLevel2));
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
                byte diffic[] = {
                        20, 40, 80, 100, 60, 30, 30, 10, 0, 0, 0, 0
                };

                if (!paused2 && loaded)
                    adjustEnergy(-(30 * diffic[actor.animFrame()] / 100));

                // Push distance is half the frame width scaled by the same table, e.g. width 40 at
                // animFrame 2 (80) gives 40 / 2 * 80 / 100 = 16 pixels; damage above is 30 * 80 /
                // 100 = 24.
                int w = collisionBoxes[actor.spriteId][actor.frame][2] / 2 * diffic[actor.animFrame()] / 100;
                // Tiles are 24 pixels wide, so dividing by 24 gives the tile row and column; the
                // push is applied only if the target column is inside the map and walkable.
                int y = playerY[activeIndex] / 24;

                if(playerX[activeIndex] <= actor.x) {
                    int x = (playerX[activeIndex] - w) / 24;
                    if(x > 0 && isWalkable(x, y, gateCode))
                        playerX[activeIndex] -= w;
                    break;
                }
                int x = (playerX[activeIndex] + w) / 24;
                if(x < mapWidth - 1 && isWalkable(x, y, gateCode))
                    playerX[activeIndex] += w;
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
                if((flags2[activeIndex] & 0x800) != 0)
                    break;
                if((flags2[activeIndex] & 0x20) != 0)
                    break;
                if((flags2[activeIndex] & 0x2000) != 0)
                    break;
                // Types 23 and 24 hurt only after being triggered and while their own energy is
                // above zero.
                if((actor.type == 24 || actor.type == 23) && (!actor.triggered || actor.energy <= 0))
                    break;

                if((flags2[activeIndex] & 0x10) == 0) {
                    flags2[activeIndex] &= ~0x40;
                    flags2[activeIndex] &= ~0x80;
                }

                flags2[activeIndex] &= ~0x400;
                flags2[activeIndex] &= ~0x200;
                flags2[activeIndex] &= ~0x100;
                flags2[activeIndex] &= ~0x1000;

                fallSpeed[activeIndex] = -1;
                flags2[activeIndex]  |= 0x800;
                flags2[activeIndex]  |= 0x2000;
                friction[activeIndex] = 6;
                // Sets attackTimer to 6 + 20 = 26; the other contact paths use 6 + 6 = 12.
                attackTimer[activeIndex] = (byte)(friction[activeIndex] + 20);
                if(playerX[activeIndex] < actor.x)
                    playerX[activeIndex] -= 2;
                else
                    playerX[activeIndex] += 2;

                if(!paused2 && loaded) {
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
                // Flag 512 keeps hitTimer from being restarted while it is already set, and dead
                // actors never get it.
                if(!actor.hasFlag(512) && actor.energy > 0)
                {
                    actor.setFlag(512);
                    actor.hitTimer = 6;
                }
                if(activeIndex == 0)
                    selectItem(15);
                else
                if(activeIndex == 1)
                    selectItem(16);
                break;

            case 2: // '\002'
            case 10: // '\n'
            case 12: // '\f'
            case 14: // '\016'
            case 30:
                // Already in knockback: this contact drains half of the current health instead,
                // and the actor is spent by clearing flag 2.
                if((flags2[activeIndex] & 0x800) != 0 || (flags2[activeIndex] & 0x2000) != 0)
                {
                    if(!paused2 && loaded)
                        adjustEnergy(-(health[activeIndex] / 2));
                    actor.clearFlag(2);
                    break;
                }
                if((flags2[activeIndex] & 0x20) == 0)
                {
                    if((flags2[activeIndex] & 0x10) == 0)
                    {
                        flags2[activeIndex] &= ~0x40;
                        flags2[activeIndex] &= ~0x80;
                    }
                    flags2[activeIndex] &= ~0x400;
                    flags2[activeIndex] &= ~0x200;
                    flags2[activeIndex] &= ~0x100;
                    flags2[activeIndex] &= ~0x1000;
                    fallSpeed[activeIndex] = -1;
                    flags2[activeIndex] |= 0x800;
                    flags2[activeIndex] |= 0x2000;
                    friction[activeIndex] = 6;
                    attackTimer[activeIndex] = (byte)(friction[activeIndex] + 6);
                    // In hard mode the character gets the knockback state without being pushed
                    // sideways.
                    if(!hardMode) {
                        if (playerX[activeIndex] < actor.x)
                            playerX[activeIndex] -= (characterSprites[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                        else
                            playerX[activeIndex] += (characterSprites[activeIndex].frameWidth(frameData[activeIndex][10][0]) / 4);
                    }
                }
                // When ended is set, health drops to zero and the knockback bits are cleared so
                // the knockback does not continue.
                if(ended)
                {
                    health[activeIndex] = 0;
                    flags2[activeIndex] &= ~0x800;
                    flags2[activeIndex] &= ~0x2000;
                } else
                if(!paused2 && loaded) {
                    if (actor.type == 30)
                        adjustEnergy(-75);
                    else
                    if (actor.type == 12)
                        adjustEnergy(-50);
                    else
                        adjustEnergy(-45);
                    if(activeIndex == 0)
                        selectItem(15);
                    else
                    if(activeIndex == 1)
                        selectItem(16);
                }
                // Clearing flag 2 makes the actor fail the check above on later passes, so each
                // one hits only once.
                actor.clearFlag(2);
                break;

            case 3: // '\003'
                // A blocked entry or any of bits 2, 0x40 or 0x80 skips the contact, so blockInput
                // stays false.
                if(blockedTiles[actor.state] || (flags2[activeIndex] & 2) != 0 || (flags2[activeIndex] & 0x40) != 0 || (flags2[activeIndex] & 0x80) != 0)
                    break;
                blockInput = true;
                bgmIndex = actor.state;
                // Alignment bit 4 makes message 86 appear only on the first contact; later
                // contacts only set blockInput and bgmIndex.
                if((alignment & 4) == 0)
                {
                    alignment |= 4;
                    endState = 1;
                    message = getString2(86);
                    setHudFrames((byte)1, (byte)3);
                }
                break;

            case 4: // '\004'
                // State 1 marks the pickup as taken, so its energy is added to bestTimes and
                // itemCount grows only once.
                if(actor.state != 1)
                {
                    actor.state = 1;
                    actor.triggered = true;
                    bestTimes[activeIndex] += actor.energy;
                    itemCount++;
                }
                break;

            case 15: // '\017'
                if(activated[actor.state] || (flags2[activeIndex] & 2) != 0 || ended)
                    break;
                pendingSave = true;
                sfxIndex = actor.state;
                // Message 90 is shown once and only for character index 1, but pendingSave is set
                // for either.
                if((alignment & 0x40) == 0 && activeIndex == 1)
                {
                    alignment |= 0x40;
                    endState = 1;
                    message = getString2(90);
                    setHudFrames((byte)1, (byte)3);
                }
                break;

            case 19: // '\023'
                if(activeIndex != 0)
                    break;
                actor.clearFlag(2);
                kills++;
                ammoCount2++;
                boolean flag = true;
                // ammoCount2 is raised first, so with difficulty3 4 message 112 appears only while
                // the count is below 2, that is on the first pickup.
                if(difficulty3 == 4)
                {
                    if(ammoCount2 < 2)
                    {
                        endState = 1;
                        message = getString2(112);
                        setHudFrames((byte)1, (byte)3);
                        flag = false;
                    }
                } else
                if((alignment & 0x10) == 0)
                {
                    alignment |= 0x10;
                    endState = 1;
                    message = getString2(88);
                    setHudFrames((byte)1, (byte)3);
                    bonusDirty = true;
                    flag = false;
                }
                // The sound or item 18 is chosen only when no message was raised on this pickup.
                if(flag)
                    selectItem(18);
                break;

            case 16: // '\020'
                // The first contact only shows message 89; later contacts do the actions below.
                if((alignment & 0x20) == 0)
                {
                    alignment |= 0x20;
                    endState = 1;
                    message = getString2(89);
                    setHudFrames((byte)1, (byte)3);
                } else
                if(difficulty3 == 12 && !ended)
                {
                    flags2[activeIndex] &= ~0x40;
                    flags2[activeIndex] &= ~0x80;
                    fallSpeed[activeIndex] = -1;
                    computeHitBoxes();
                    int ground[] = findGroundY(activeIndex, boxOffsets[activeIndex][6][1]);
                    // Snaps the feet to the ground row plus 12, e.g. ground 240 and offset 30
                    // gives 222.
                    playerY[activeIndex] = (short)((ground[0] - boxOffsets[activeIndex][6][1]) + 12);
                    ended = true;
                    // Remember the nearest type-15 actor
                    int x = worldWidth;
                    // Only type-15 actors closer than worldWidth count; if none is closer,
                    // frameLimit keeps its old value.
                    for(int j = 0; j < actors.length; j++)
                        if(actors[j].type == 15)
                        {
                            int y = computeDistance(playerX[activeIndex], playerY[activeIndex], actors[j].x, actors[j].y);
                            if(y < x)
                            {
                                frameLimit = actors[j].x;
                                x = computeDistance(playerX[activeIndex], playerY[activeIndex], actors[j].x, actors[j].y);
                            }
                        }

                    actor.clearFlag(2);
                    break;
                } else
                {
                    resetSelection();
                    nextScreen = 16;
                    subState = 6;
                    enterScreen((byte)4, false);
                    return;
                }
                break;
            }
        }

    }

    private void setupTitle(int j) {
        confirmState = 1;
        appTitle = getString2(j);
        // Title text is wrapped with fonts[1] to a width of 210 pixels before the HUD frames are
        // set.
        hintGlyphs = fonts[1].wrapText(appTitle, 210, false);
        setDecorate = 97;
        scrollUpAllowed = false;
        bottomHintVisible = false;
        setHudFrames((byte)-1, (byte)2);
    }

}
