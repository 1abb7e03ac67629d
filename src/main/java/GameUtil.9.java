import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen is 240x320 with the camera at its center: world x maps to 120 + x - cameraX. For example,
 * cameraX 500 puts x 530 at column 150.
 */
public final class GameUtil extends Canvas
  implements Runnable, Offsets {

    private static byte[] dataBuffer;
    private static int tickCounter;
    private static String[] labels;
    private Sprite currentMenu;
    private String[] labels2;
    private static String appTitle;
    private static int[] xOffsets;
    private static int[] tileFlags;
    private static int[] heights;
    private static Sprite bufferPainter;
    private static String statusText;
    private static String hintText;
    private static String statusText2;
    private StringBuffer textBuffer;
    private int[] cursorPos;
    private byte[] fileBytes;
    public static ImageSet[] sprites;
    private static ImageSet[] fonts2;
    private static Sprite[] actorStates;
    private ImageSet footerFont;
    private ImageSet backSprite;
    private ImageSet cursorSprite3;
    private int[][] animSequences;
    private ImageSet creatureSprite;
    private int bonusTimer;
    private static byte endState;
    private static byte difficulty3;
    private static byte maxLevel;
    private Random random;
    private static int offsetX;
    private static int offsetY;
    private byte[][] grid;
    private short tileSize;
    private long elapsedTime;
    private byte difficulty4;
    private byte activeIndex;
    private boolean twoPlayers;
    private short[] playerX;
    private short[] playerY;
    private boolean[] playerAlive;
    private int[] flags2;
    private byte[][][] frameData;
    private short[][] hitboxes;
    private byte[] animFrame2;
    private byte[] fallSpeed;
    private short cameraX;
    private short cameraY;
    private int[] health;
    private int[] baseX2;
    private int armorValue;
    private int[] bestTimes;
    private Actor[] actors;
    private Actor player;
    private Actor[] bulletSprites;
    private short[] enemyX;
    private short[] enemyY;
    private short[] ballRadius;
    private byte[] enemyFlags;
    private byte[] animIndex2;
    private byte[] animSet2;
    private byte[] deathTimer;
    private byte ammoCount2;
    private boolean paused2;
    private boolean hardMode;
    private short bossX;
    private short bonusScore;
    private byte volume;
    private boolean chargeLocked;
    private byte energyDrain;
    private boolean[] blockedTiles;
    private byte[] doorFlags;
    private boolean dashReady;
    private short[] exitPosition;
    private static boolean scoreDirty;
    private static boolean bonusDirty;
    private boolean ended;
    private static int lineDistance;
    private static int ACT_UP;
    private int animFrame;
    private int attackFrame;
    private int animSet;
    private static int bombX;
    private static int bombY;
    private static Sprite bombSprite;
    private static Entity[] items;
    private static int itemCount2;
    private static boolean hideBullets;
    private static short[][] hitboxData;
    private static Sprite cursorSprite2;
    public static Graphics screenGraphics = null;
    static int screenHeight = 320;
    static int drawLayer;
    private static int frameCount;

//--------------------------------------------------------------------
// Render scene

    private void drawScene(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        // Position the background layers
        Sprite.setLayerOrigin(1, this.cameraX - 120, this.cameraY - 160);
        Sprite.setLayerOrigin(2, this.cameraX - 120, this.cameraY - 160);

        // updateCamera runs between the layer setups, so layers 1 and 2 above take the camera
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
            for (int i = 0; i < itemCount2; i++) {
                // Type 107 items are drawn here only while inactive; active ones are drawn after
                // everything else further down. Type 104 is drawn only when hideBullets is true,
                // and is also skipped in pendingState 30 for player 1. When difficulty3 is 1 and
                // maxLevel is above 1, it is skipped in states 5, 11 and 14.
                if (items[i].isSelected()
                        && (items[i].type != 107 || !items[i].isActive())
                        && (this.activeIndex != 1 || items[i].type != 104
                                || items[i].pendingState != 30)
                        && (hideBullets || items[i].type != 104)
                        && (difficulty3 != 1
                                || maxLevel <= 1
                                || items[i].type != 104
                                || items[i].pendingState != 5
                                    && items[i].pendingState != 11
                                    && items[i].pendingState != 14)) {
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
                            // bonusScore. Example: bonusScore 400 and cameraY 300 give a clip
                            // height of 260.
                            int clipHeight = 160 + (bonusScore - cameraY);
                            setClipRect(graphics, 0, 0, 240, clipHeight, true, screenHeight);
                        }
                        byte spriteIndex = actor.spriteIndex;
                        int mirror = 0;
                        int spriteTransform = 0;
                        if (actor.hasFlag(16)) {
                            spriteTransform = 2;
                            mirror = 1;
                        }
                        actor.sprite.setTransform(spriteTransform);
                        if (actor.type == 3) {
                            // The lift grows with doorFlags. A value of 100 raises the frame 14
                            // pixels more than 0; 50 raises it 7 more. The constant -14 always
                            // applies.
                            sprites[spriteIndex].drawFrame(graphics,
                                    4,
                                    120 + (actor.x - cameraX) + 3,
                                    160 + (actor.y - cameraY) - doorFlags[actor.linkIndex] * 14 / 100 - 14,
                                    mirror, 0, 0);
                        }
                        // Vertical chain of segments
                        if (actor.type == 22) {
                            int length = sprites[spriteIndex].frameHeight(0);
                            int end = computeDistance(actor.x, actor.y, actor.x, bonusScore);
                            // Frame 0 must have a non-zero height. Segments 1 to end/length are
                            // drawn: a distance of 50 with length 16 gives segments 1 to 3.
                            int segmentsNumber = end / length + 1;
                            for (int segment = 1; segment < segmentsNumber; segment++) {
                                sprites[spriteIndex].drawFrame(graphics,
                                        0,
                                        120 + (actor.x - cameraX),
                                        160 + (actor.y - cameraY) + segment * length
                                            + sprites[spriteIndex].frameHeight(1),
                                        mirror, 0, 0);
                            }
                            actor.setFlag(1, true);
                        }
                        Sprite actorSprite = actor.sprite;
                        actorSprite.x = 120 + (actor.x - cameraX);
                        actorSprite.y = 160 + (actor.y - cameraY);
                        actor.sprite.paint();

                        if (isInRange(actor) && actor.hasFlag(2) && actor.visible) {
                            byte type = actor.type;
                            int hintX = 120 + actor.x - cameraX;
                            int hintY = 160 + actor.y - cameraY;
                            if (type == 3) {
                                if (!blockedTiles[actor.linkIndex]) {
                                    cursorSprite2.x = hintX;
                                    cursorSprite2.y = hintY;
                                    cursorSprite2.paintLayered(drawLayer);
                                    cursorSprite2.paint();
                                    setFontMode(1, 1);
                                    drawFontText(screenGraphics, getString2(134),
                                            hintX + 15, hintY - 25, 20, 1);
                                }
                            } else if (type == 16) {
                                setFontMode(1, 1);
                                drawFontText(screenGraphics, getString2(135),
                                        hintX + 1, hintY - 34, 17, 1);
                            }
                        }

                        if (actor.type == 21 && player != null) {
                            int frame = bonusTimer % 2 == 0 ? 0 : 1;
                            int width = sprites[spriteIndex].frameWidth(frame);
                            // Measured to a point 35 pixels to the side the player faces, which is
                            // -35 when flag 16 is set. The +1 in count covers the remainder, and
                            // the frame width must be non-zero.
                            int distance = computeDistance(actor.x, actor.y,
                                    player.x + (player.hasFlag(16) ? -35 : 35),
                                    actor.y);
                            int count = distance / width + 1;
                            if (actor.x > player.x) {
                                int clipX = 120 + (player.x - cameraX) + 48;
                                setClipRect(graphics, clipX, 0, distance, 320, true, screenHeight);
                            } else {
                                int clipX = 120 + (actor.x - cameraX) - 26;
                                setClipRect(graphics, clipX, 0, distance + width / 2,
                                        320, true, screenHeight);
                            }
                            for (int n = 0; n < count; n++) {
                                if (actor.x > player.x) {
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
                if (!paused2 && !ended && (target = findNearestTarget()) != null
                        && (flags2[activeIndex] & 0x100) == 0) {
                    int[] bounds = target.getBounds();
                    hitboxData = target.hitbox;
                    int targetX = target.x + hitboxData[0][0];
                    int targetY = target.y + hitboxData[3][1];
                    // Only targets on the side the player faces get a crosshair. With bit 4 set,
                    // facing must be 0 or more; otherwise it must be 0 or less. For example, angle
                    // 0 gives facing 64 and angle 100 gives -36. Type 0 targets also need an angle
                    // of 252 or less, or 130 or more.
                    int angle = arcTan2(playerX[activeIndex] - targetX, playerY[activeIndex] - targetY);
                    int facing = 128 - (angle + 64) % 255;
                    if ((flags2[activeIndex] & 4) != 0) {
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
        cursorPos[0] = 0;
        cursorPos[1] = 0;
        // Draw order. With two players, slot 0 holds the inactive player so the active one is
        // painted last, on top. With one player the loop runs once and always draws index 0,
        // whatever activeIndex is.
        fileBytes[0] = (byte) (twoPlayers ? (activeIndex == 0 ? 1 : 0) : 0);
        fileBytes[1] = (byte) (activeIndex == 0 ? 0 : 1);
        for (int i = 0; i < (twoPlayers ? 2 : 1); i++) {
            if (playerAlive[i]) {
                byte index = fileBytes[i];
                boolean mirrored = false;
                cursorPos[index] = 0;
                if ((flags2[index] & 4) != 0) {
                    cursorPos[index] = 2;
                    mirrored = true;
                }
                // Drawing writes game state here: a finished animation other than 4 sets bit
                // 16384, and nothing in this method clears it.
                if (actorStates[index].isAnimationDone()
                        && actorStates[index].currentAnimation != 4) {
                    flags2[index] |= 16384;
                }
                if (mirrored) {
                    actorStates[index].setTransform(2);
                } else {
                    actorStates[index].setTransform(0);
                }
                Sprite playerSprite = actorStates[index];
                playerSprite.x = 120 + (playerX[index] - cameraX);
                playerSprite.y = 160 + (playerY[index] - cameraY);
                // Shadow frame steps at heights below 3, 3 to 4, and 5 or more. Player 1's frames
                // sit one lower than player 0's.
                if (!hardMode) {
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
                    fonts2[index].drawFrame(screenGraphics,
                            shadowFrame,
                            shadowX + 120 - cameraX,
                            groundY + 160 - cameraY,
                            0, 0, 0);
                }
                // With bit 8192 set, the player is painted only on even bonusTimer values.
                if ((flags2[index] & 8192) == 0 || bonusTimer % 2 == 0) {
                    actorStates[index].paint();
                }
                if (fallSpeed[index] < 0 && !isHalted()) {
                    actorStates[index].paintLayered(drawLayer);
                }
            }
        }

        // Draw enemies
        boolean advanceFrame = false;
        if (!paused2 && !ended && !isHalted()) {
            this.animSet = activeIndex == 0 ? (hardMode ? 2 : 0) : 1;
        }
        if ((frameCount >> 3) % creatureSprite.animationLength(this.animSet) != animFrame) {
            animFrame = (frameCount >> 2) % creatureSprite.animationLength(this.animSet);
            advanceFrame = true;
        }
        // Six fixed enemy slots, so every enemy array needs at least six entries. Bit 2 marks a
        // drawn enemy and bit 8 a dying one.
        for (int i = 0; i < 6; i++) {
            if ((enemyFlags[i] & 2) != 0 && (enemyFlags[i] & 8) == 0) {
                if (!hardMode) {
                    int mirror = (enemyFlags[i] & 4) != 0 ? 1 : 0;
                    short radius = ballRadius[i];
                    if (!paused2 && !ended && !isHalted()) {
                        // attackFrame is shared by all enemies and only recomputed while play
                        // runs, so while paused or halted every enemy shows the last value.
                        // Example: player 0 with radius 2 gives frame 8.
                        this.attackFrame = (byte) ((activeIndex == 0 ? 6 : 12) + radius);
                    }
                    creatureSprite.drawFrame(graphics, this.attackFrame,
                            120 + (enemyX[i] - cameraX),
                            160 + (enemyY[i] - cameraY),
                            mirror, 0, 0);
                } else {
                    int frame = animSequences[animSet2[i]][animIndex2[i]];
                    creatureSprite.drawFrame(graphics, frame,
                            120 + (enemyX[i] - cameraX),
                            160 + (enemyY[i] - cameraY),
                            (enemyFlags[i] & 4) != 0 ? 1 : 0,
                            0, 0);
                }
            } else if ((enemyFlags[i] & 8) != 0) {
                int mirror = (enemyFlags[i] & 4) != 0 ? 1 : 0;
                creatureSprite.drawAnimFrame(graphics, this.animSet, deathTimer[i],
                        120 + (enemyX[i] - cameraX),
                        160 + (enemyY[i] - cameraY),
                        mirror, 0, 0);
                // deathTimer steps at most once per draw, and only when advanceFrame was set
                // above.
                if (advanceFrame) {
                    deathTimer[i]++;
                }
                // Uses == rather than >=, so deathTimer must start below the animation length or
                // bit 8 is never cleared. Once it is cleared, a slot without bit 2 is no longer
                // drawn.
                if (deathTimer[i] == creatureSprite.animationLength(this.animSet)) {
                    enemyFlags[i] &= ~8;
                }
            }
        }

        // Dotted line from the player towards exitPosition
        if ((flags2[activeIndex] & 32) != 0
                && animFrame2[activeIndex] == indexOfValue(activeIndex, 5)) {
            int startX = playerX[activeIndex] + ((flags2[activeIndex] & 4) != 0 ? -16 : 16);
            int startY;
            // The line is only drawn when the start point, 32 above and 16 ahead of the player,
            // lies below exitPosition on screen, since y grows downward.
            if ((startY = playerY[activeIndex] - 32) > exitPosition[1]) {
                int distance = computeDistance(startX, startY, exitPosition[0], exitPosition[1]);
                int dots = distance / creatureSprite.frameWidth(1);
                int dx = startX - exitPosition[0];
                int dy = startY - exitPosition[1];
                // A zero delta is replaced by -1 so the fixed-point division below never divides
                // by zero and the angle stays defined.
                if (dx == 0) {
                    dx = -1;
                }
                if (dy == 0) {
                    dy = -1;
                }
                int angle = FixedMath.atan(FixedMath.div(FixedMath.toFixed(dy), FixedMath.toFixed(dx)));
                int sign = FixedMath.toInt(FixedMath.mul(angle, lineDistance));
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
                    // cursorPos[0] is 2 when player 0 has bit 4 set, and then the dots and
                    // endpoint are drawn mirrored.
                    if (cursorPos[0] == 0) {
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
                if (cursorPos[0] == 0) {
                    creatureSprite.drawFrame(graphics, 0,
                            120 + (exitPosition[0] - cameraX),
                            160 + (exitPosition[1] - cameraY),
                            0, 0, 0);
                } else {
                    creatureSprite.drawFrame(graphics, 0,
                            120 + (exitPosition[0] - cameraX),
                            160 + (exitPosition[1] - cameraY),
                            1, 0, 0);
                }
            }
        }
        setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);

        // Items of type 107 are drawn above everything else
        int topOriginX = offsetX;
        int topOriginY = offsetY;
        if (items != null) {
            for (int i = 0; i < itemCount2; i++) {
                if (items[i].isSelected()
                        && items[i].type == 107
                        && items[i].isActive()) {
                    items[i].alignTo(topOriginX, topOriginY);
                    items[i].draw(topOriginX, topOriginY);
                }
            }
        }

        // Restored after the score and again after the boss bar, so font changes here do not leak
        // out.
        int savedFontMode = getFontMode(1);

        // Draw health bar
        if (health[activeIndex] > 100) {
            health[activeIndex] = 100;
        }
        cursorSprite3.drawFrame(graphics, 19, 0, 0, 0, 0, 0);
        // With baseX2 at 100 or less, frame 1 shows while bonusTimer % 12 is 0 to 6 and frame 0
        // otherwise.
        int lifeFrame = 0 + (baseX2[activeIndex] > 100 ? 0 : (bonusTimer % 12 > 6 ? 0 : 1));
        cursorSprite3.drawFrame(graphics, lifeFrame, 0, 0, 0, 0, 0);
        cursorSprite3.drawFrame(graphics, 4, 0, 0, 0, 0, 0);
        cursorSprite3.drawFrame(graphics, 5, 0, 0, 0, 0, 0);
        cursorSprite3.drawFrame(graphics, 22, 0, 0, 0, 0, 0);
        if (difficulty4 == 3) {
            cursorSprite3.drawFrame(graphics, 25, 0, 0, 0, 0, 0);
        } else if (difficulty4 == 2) {
            cursorSprite3.drawFrame(graphics, 24, 0, 0, 0, 0, 0);
        } else if (difficulty4 == 1) {
            cursorSprite3.drawFrame(graphics, 23, 0, 0, 0, 0, 0);
        }
        int barX = cursorSprite3.frameOffsetX(5, 0);
        int barY = cursorSprite3.frameOffsetY(5, 0);
        int barWidth = cursorSprite3.frameWidth(5);
        int barHeight = cursorSprite3.frameHeight(5);
        if (health[activeIndex] < 100) {
            int extraWidth;
            if (baseX2[activeIndex] > 0 && health[activeIndex] > 0) {
                // Frame 7 is cropped to the sum as a percentage, capped at the bar width. Example:
                // barWidth 80 and a sum of 80 give 64 pixels.
                extraWidth = barWidth * (health[activeIndex] + baseX2[activeIndex]
                        + bestTimes[activeIndex]) / 100;
                if (extraWidth > barWidth) {
                    extraWidth = barWidth;
                }
            } else {
                extraWidth = barWidth * (health[activeIndex] + armorValue) / 100;
            }
            if (extraWidth > 0) {
                setClipRect(graphics, barX, barY, extraWidth, barHeight, true, screenHeight);
                cursorSprite3.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
            }
        }
        int healthWidth;
        // Example: barWidth 80 at health 30 gives 24 pixels. Frame 6 is used at 50 or above, 8
        // from 40 to 49 and 7 below 40. Below 40, frame 5 replaces 7 on alternate 512 ms periods
        // when there is no armor or baseX2.
        if ((healthWidth = barWidth * health[activeIndex] / 100) > 0) {
            setClipRect(graphics, barX, barY, healthWidth, barHeight, true, screenHeight);
            int barFrame = 6;
            if (health[activeIndex] < 50) {
                barFrame = 8;
            }
            if (health[activeIndex] < 40) {
                barFrame = 7;
                if ((System.currentTimeMillis() & 512L) != 0L
                        && armorValue <= 0
                        && baseX2[activeIndex] <= 0) {
                    barFrame = 5;
                }
            }
            cursorSprite3.drawFrame(graphics, barFrame, 0, 0, 0, 0, 0);
        }
        setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);

        if (!hardMode && activeIndex == 0) {
            cursorSprite3.drawFrame(graphics, 20, 240, 0, 0, 0, 0);
            cursorSprite3.drawFrame(graphics,
                    2 + (ammoCount2 == 0 ? (bonusTimer % 12 > 6 ? 1 : 0) : 0),
                    240, 0, 0, 0, 0);
            graphics.setColor(16183799);
            setFontMode(1, 0);
            // Clears the buffer and pads to two digits, so 7 becomes "07".
            textBuffer.delete(0, 10);
            if (ammoCount2 < 10) {
                textBuffer.append('0');
            }
            textBuffer.append(ammoCount2);
            if (endState != 1) {
                drawBufferText(graphics, textBuffer, 210, 0, 240, 8, 1);
                bonusDirty = false;
            } else if (!bonusDirty || (System.currentTimeMillis() & 256L) != 0L) {
                drawBufferText(graphics, textBuffer, 210, 0, 240, 8, 1);
            }
        }
        if (bestTimes[activeIndex] > 0) {
            setFontMode(1, 1);
        } else {
            setFontMode(1, 0);
        }
        // Zero-padded to at least four digits: 7 becomes "0007" and 123 becomes "0123". Values of
        // 1000 or more get five digits.
        textBuffer.delete(0, 10);
        textBuffer.append('0');
        if (baseX2[activeIndex] < 100) {
            textBuffer.append('0');
        }
        if (baseX2[activeIndex] < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(baseX2[activeIndex]);
        if (endState != 1) {
            drawBufferText(graphics, textBuffer, 36, 0, 240, 4, 1);
            scoreDirty = false;
        } else if (!scoreDirty || (System.currentTimeMillis() & 256L) != 0L) {
            drawBufferText(graphics, textBuffer, 36, 0, 240, 4, 1);
        }
        setFontMode(1, savedFontMode);

        // Draw charge meter
        if ((flags2[activeIndex] & 16) != 0
                && (flags2[activeIndex] & 8) != 0
                && (energyDrain > 0 || volume < 100)) {
            backSprite.drawFrame(graphics,
                    4 + (chargeLocked && bonusTimer % 2 != 0 ? 1 : 0),
                    223, 15, 3, 0, 0);
            int meterWidth = 96 * volume / 100;
            // The color runs from (255,0,0) at volume 0 to (130,191,223) at 100; volume 50 gives
            // (192,96,112). The bar's right edge stays at x 211 and it grows leftward.
            graphics.setColor(
                    130 + 125 * (100 - volume) / 100,
                    191 + -191 * (100 - volume) / 100,
                    223 + -223 * (100 - volume) / 100);
            graphics.fillRect(211 - 96 * volume / 100, 9, meterWidth, 12);
            footerFont.drawFrame(graphics, 4, 115, 9, 0, 0, 0);
        }
        if (hardMode && player != null) {
            int extraHealth = 0;
            // With difficulty3 14, bulletSprites needs at least two entries, and each one's health
            // counts only while its flag 4 is set.
            if (difficulty3 == 14 && bulletSprites != null) {
                if (bulletSprites[0].hasFlag(4)) {
                    extraHealth += bulletSprites[0].health;
                }
                if (bulletSprites[1].hasFlag(4)) {
                    extraHealth += bulletSprites[1].health;
                }
            }
            int bossBarWidth;
            if (player.health <= 0) {
                bossBarWidth = 0;
            } else {
                // Health as a percentage of bossX, scaled to 90 pixels; bossX must be non-zero.
                // Example: health 150 with bossX 300 gives 50, so the width is 45. While health is
                // above 0 the bar is at least 2 pixels wide.
                bossBarWidth = 90 * ((player.health + extraHealth) * 1000 / bossX / 10) / 100;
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
                && !isDigitKey(ACT_UP)
                && (flags2[activeIndex] & 8) != 0) {
            // Tile to screen position. Example: bombX 5, tileSize 24 and offsetX 40 give x 92.
            int bombScreenX = bombX * tileSize - offsetX + 12;
            int bombScreenY = bombY * tileSize - offsetY - 70;
            Sprite sprite = bombSprite;
            sprite.x = bombScreenX;
            sprite.y = bombScreenY;
            bombSprite.paint();
        }
        // elapsedTime is set to a non-zero value so this end sequence runs once. difficulty3 1
        // selects string 139, and each higher level selects the next one.
        if (elapsedTime == 0L) {
            elapsedTime = 1000000L;
            endState = 1;
            int textIndex = 139 + difficulty3 - 1;
            String string = getString2(textIndex);
            String[] strings = wrapText(string, 208, 1, 200);
            initMenu(2, strings, 3, 50, 208, 20, -1, 1);
            selectItem(20);
        }
    }
}
