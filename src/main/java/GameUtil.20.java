import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Game canvas: draws the world and sprites and handles player input.
 */
public final class GameUtil extends Canvas implements Runnable, Offsets {

    private static byte[] dataBuffer;
    private static int mode;
    private static String[] labelTexts;
    private Sprite currentSprite;
    private String[] lines;
    private static int[] xOffsets;
    private static int[] yOffsets;
    private static int[] mapTileX;
    private static Sprite footerPanel;
    private static String statusText;
    private byte cheatCode[];
    private boolean running;
    private static ImageSet[] fonts2;
    private static Sprite[] actorStates;
    private ImageSet font;
    private long lastTick;
    private static boolean flags[];
    private Random random;

    /** Map width in tiles. */
    private static int mapWidth;
    private static int offsetX;
    private static int offsetY;
    private byte grid[][];
    private short soundCounter;

    /** Index of the active player (0 or 1). */
    private byte activeIndex;

    /** Player world X positions (pixels). */
    private short playerX[];
    /** Player world Y positions (pixels). */
    private short playerY[];
    private short savedPos[];
    /** Player state flags (bit 2 = facing, bit 8 = special pose). */
    private int flags2[];

    public static short[][][] collisionBoxes;
    private byte[][][] layers;
    private short[][] frameOffsets;
    private short cameraX;
    private short cameraY;
    private short worldHeight;

    /** Player health values. */
    private int health[];
    private int armorValue;

    private Actor[] actors;

    private short enemyX[];
    private short enemyY[];
    private short accelX[];
    private short accelY[];
    private short ballRadius[];
    private byte enemyFlags[];

    private boolean hardMode;
    private boolean attacked;

    public static int ACT_SPECIAL;
    private static int ACT_CONFIRM;

    private static int emptyTile;
    private static int coinTileId;
    private static int ladderTile;
    private static int enemyTileId;
    private static int blockerCode;

    private static Entity[] items;
    private static int itemCount2;
    private static byte[] scriptBytes;
    private static int scriptPos;

    private int animIndex;

    /** Hitboxes of the actor currently being examined. */
    private static short hitboxData[][];

    /** Fixed-point scale factor (256 = 1.0). */
    private static int scaleUnit = 256;

    /** A quarter turn in angle units. */
    private static int angleStep = 90 * screenAngle / 360;

    private static int indexOfItemByTimer(int var0) {
        // Returns the first item whose timer matches, or -1.
        for (int var1 = 0; var1 < itemCount2; var1++) {
            if ((items[var1]).timer == var0) {
                return var1;
            }
        }

        return -1;
    }

    private static int findIndexByStateAndType(int var0, int var1) {
        for (int var2 = 0; var2 < itemCount2; var2++) {
            if ((items[var2]).pendingState == var0 && (items[var2]).type == 104) {
                return var2;
            }
        }

        return -1;
    }

    private static void closeItem(int var0) {
        // Lets a -1 from the lookups be passed straight in.
        if (var0 == -1) {
            return;
        }
        items[var0].setSelected(2, false);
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

    private boolean isOnScreen(Actor var1) {
        hitboxData = var1.hitboxes;
        short var2 = var1.posX;
        short var3 = var1.posY;
        int var4 = var2 + hitboxData[4][0];
        int var5 = var3 + hitboxData[4][1];
        int var6 = var2 + hitboxData[5][0];
        int var7 = var3 + hitboxData[7][1];
        // Visible area is 240 by 320 around the camera; edges that only touch do not count.
        return var6 > this.cameraX - 120 && var7 > this.cameraY - 160 && var4 < this.cameraX + 120 && var5 < this.cameraY + 160;
    }

    private Actor findNearestTarget() {
        Actor var5 = null;
        int var1 = actors.length;

        // var3 is the best distance so far; strict < keeps the earlier actor on ties.
        for (int var2 = 0, var3 = 999999; var2 < var1; var2++) {
            // When facing bit 4 is set only actors at or left of the player count, otherwise only
            // those at or right.
            if (actors[var2].hasFlag(4)
                    && actors[var2].hasFlag(2)
                    && ((flags2[activeIndex] & 4) != 0
                        ? playerX[activeIndex] >= actors[var2].posX
                        : playerX[activeIndex] <= actors[var2].posX)) {
                byte var4;
                // Kinds 0, 1, 9, 13 and 28 use the horizontal window and a 48-pixel vertical band
                // below; of the other kinds only 5 is considered, and only when on screen.
                if (((var4 = actors[var2].kind) != 0
                        && var4 != 9
                        && var4 != 13
                        && var4 != 28
                        && var4 != 1)) {
                    if (var4 == 5 && this.isOnScreen(actors[var2])) {
                        int var6;
                        if ((var6 = this.computeDistance(actors[var2])) < var3) {
                            var3 = var6;
                            var5 = actors[var2];
                        }
                    }
                } else {
                    hitboxData = actors[var2].hitboxes;
                    short var9 = actors[var2].posX;
                    short var10 = actors[var2].posY;
                    int var7 = var9 + hitboxData[4][0];
                    int var8 = var9 + hitboxData[5][0];
                    int var11 = var10 + hitboxData[3][1];
                    // var8 is reused to hold the distance.
                    if ((var8 >= this.cameraX - 120 && var7 <= this.cameraX + 120 && Math.abs(playerY[activeIndex] - var11) <= 48) && (var8 = this.computeDistance(actors[var2])) < var3) {
                        var3 = var8;
                        var5 = actors[var2];
                    }
                }
            }
        }

        return var5;
    }

    private int computeDistance(Actor var1) {
        return distanceBetween(var1.posX, var1.posY, playerX[activeIndex], playerY[activeIndex]);
    }

    private void layoutSprite(int var1) {
        Actor var2 = this.findNearestTarget();
        if (!hardMode && var2 != null) {
            hitboxData = var2.hitboxes;

            int var3 = var2.posX + hitboxData[0][0];
            int var4 = var2.posY + hitboxData[3][1];
            int var5 = arcTan2(enemyX[var1] - var3, enemyY[var1] - var4);
            int[] var6 = new int[4];
            int[] var13;
            if ((flags2[activeIndex] & 0x100) == 0
                    && !attacked) {
                // An angle on the side the player is not facing forces the level frame 3.
                if ((flags2[activeIndex] & 4) != 0
                        && 128 - (var5 + 64) % 255 < 0) {
                    animIndex = 3;
                } else if ((flags2[activeIndex] & 4) == 0
                        && 128 - (var5 + 64) % 255 > 0) {
                    animIndex = 3;
                } else {
                    // Folds the angle into a frame step: (|128 - a| + 10) / 21, so a = 128 gives 0
                    // and a = 64 gives 3; values above 4 are clamped below.
                    animIndex = (Math.abs(128 - (var5 + 64) % 255) + 10) / 21;
                }

                if (animIndex > 4) {
                    animIndex = 4;
                }

                // Frame base is 29 for player 0 and 34 for player 1, five frames per step; player
                // 1 at step 2 uses frame 44.
                var13 = fonts2[activeIndex].getFrameBox((activeIndex == 0 ? 29 : 34) + animIndex * 5, var6, 0, 0);
            } else {
                animIndex = 3;
                if (this.attacked) {
                    var13 = fonts2[activeIndex].getFrameBox(activeIndex == 0 ? 18 : 17, var6, 0, 0);
                } else {
                    var13 = fonts2[activeIndex].getFrameBox(activeIndex == 0 ? 2 : 0, var6, 0, 0);
                }
            }

            // Holds the chosen animIndex, not a size.
            ballRadius[var1] = (short) animIndex;
            if (var13 != null) {
                if ((enemyFlags[var1] & 4) != 0) {
                    enemyX[var1] -= var13[0] - var13[2];
                    enemyY[var1] = (short) (offsetY + actorStates[activeIndex].anchorY + var13[1]);
                } else {
                    enemyX[var1] += var13[0] - var13[2];
                    enemyY[var1] = (short) (offsetY + actorStates[activeIndex].anchorY + var13[1]);
                }

                // At step 0 the X set by anchor replaces the relative shift made above.
                if (animIndex == 0 || animIndex == 6) {
                    if ((enemyFlags[var1] & 4) != 0) {
                        enemyX[var1] = (short) (offsetX + actorStates[activeIndex].anchorX - var13[0]);
                    } else {
                        enemyX[var1] = (short) (offsetX + actorStates[activeIndex].anchorX + var13[0]);
                    }
                }
            }

            // Launch angle per animIndex; steps 5 and 6 share 230.
            int var14 = 0;
            if (animIndex == 0) {
                var14 = 64;
            } else if (animIndex == 1) {
                var14 = 43;
            } else if (animIndex == 2) {
                var14 = 21;
            } else if (animIndex == 3) {
                var14 = 0;
            } else if (animIndex == 4) {
                var14 = 245;
            } else if (animIndex == 5) {
                var14 = 230;
            } else if (animIndex == 6) {
                var14 = 230;
            }

            // Multiplies by speed 15, adds half of scaleUnit and shifts by 8 to round; a sin value
            // of 256 gives (3840 + 128) >> 8 = 15.
            accelX[var1] = (short) ((sin(var14) * 15 + (scaleUnit >> 1)) >> 8);
            // Y uses the complementary angle, angleStep minus the X angle.
            accelY[var1] = (short) ((sin(angleStep - var14) * 15 + (scaleUnit >> 1)) >> 8);
            // X is negated when enemyFlags bit 4 is clear, the same sign rule as the fixed -15
            // below.
            if ((enemyFlags[var1] & 4) == 0) {
                accelX[var1] = (short)(-accelX[var1]);
            }
        } else {
            // With no target, or in hard mode, the shot flies straight at speed 15 with frame 3.
            if ((enemyFlags[var1] & 4) != 0) {
                accelX[var1] = 15;
            } else {
                accelX[var1] = -15;
            }

            accelY[var1] = 0;
            ballRadius[var1] = 3;
            animIndex = 3;
            if (!hardMode) {
                int[] var12 = new int[4];
                int[] var15;
                if ((this.flags2[this.activeIndex] & 0x100) == 0) {
                    if (this.attacked) {
                        var15 = fonts2[activeIndex].getFrameBox(activeIndex == 0 ? 18 : 17, var12, 0, 0);
                    } else {
                        var15 = fonts2[activeIndex].getFrameBox((activeIndex == 0 ? 29 : 34) + animIndex * 5, var12, 0, 0);
                    }
                } else {
                    var15 = fonts2[activeIndex].getFrameBox(activeIndex == 0 ? 2 : 0, var12, 0, 0);
                }

                if (var15 != null) {
                    if ((enemyFlags[var1] & 4) != 0) {
                        enemyX[var1] -= var15[0] - var15[2];
                        enemyY[var1] = (short) (offsetY + actorStates[activeIndex].anchorY + var15[1]);
                    } else {
                        enemyX[var1] += var15[0] - var15[2];
                        enemyY[var1] = (short) (offsetY + actorStates[activeIndex].anchorY + var15[1]);
                    }
                }
            }
        }
    }

    private static int indexOfValue(int var0, int var1) {
        ImageSet var4 = actorStates[var0].imageSet;
        int var6 = actorStates[var0].frame;
        int var3 = actorStates[var0].getFrameCount();
        // Returns the first position in the current frame sequence showing frame var1, or -1.
        for (int var2 = 0; var2 < var3; var2++) {
            if (var4.frameAt(var6, var2) == var1) {
                return var2;
            }
        }

        return -1;
    }

    /**
     * Applies damage when the height difference to the saved position exceeds 192.
     */
    private void adjustHeight(int var1, int var2, boolean var3) {
        this.selectItem(32);
        int var4;
        // Only the drop beyond 192 costs energy, at half rate; a 292 difference costs 50.
        if ((var4 = Math.abs(var2 - savedPos[1])) - 192 > 0) {
            this.adjustEnergy(-FixedPoint.toInt(FixedPoint.multiply(FixedPoint.fromInt(var4 - 192), FixedPoint.divide(FixedPoint.fromInt(5), FixedPoint.fromInt(10)))));
        }
    }

    // col and row are pixel coordinates
    private boolean isTileFree(int col, int row) {
        // Tiles are 24 pixels; division truncates toward zero, so -23 to 23 all fall in tile 0.
        int x = col / 24;
        int y = row / 24;
        // Columns outside the map count as blocked; the row is not range-checked here.
        if (x >= 0 && x <= mapWidth - 1) {
            // A tile is free only when it matches none of the five tile ids.
            return !this.matches(x, y, emptyTile) &&
                   !this.matches(x, y, coinTileId) &&
                   !this.matches(x, y, ladderTile) &&
                   !this.matches(x, y, enemyTileId) &&
                   !this.matches(x, y, blockerCode);
        }

        return false;
    }

    /**
     * Scans downward from the player in 24-pixel steps until a blocked tile is found.
     * Returns the grid-aligned Y of that row and the number of free rows passed.
     */
    private int[] findGroundY(int index, int var2) {
        int col = playerX[index];
        // The starting offset is halved when isDigitKey reports either action key.
        int delta = !isDigitKey(ACT_SPECIAL)
                        && !isDigitKey(ACT_CONFIRM)
                            ? var2
                            : var2 / 2;
        int var4 = playerY[index] + delta;
        int[] gridData = new int[2];

        int i = 0;
        for(; var4 < worldHeight; var4 += 24) {
            boolean var7;
            // Centre, +8 and -8 must all be free to keep going down.
            if ((var7 = this.isTileFree(col, var4)) && (var7 = this.isTileFree(col + 8, var4))) {
                var7 = this.isTileFree(col - 8, var4);
            }

            if (!var7) {
                break;
            }

            ++i;
        }

        // Snaps to the top of the row, so 100 becomes 96; when the loop reaches worldHeight this
        // row may lie past the world.
        gridData[0] = (var4 / 24) * 24;
        gridData[1] = i;
        return gridData;
    }

    private void adjustEnergy(int var1) {
        if (var1 < 0) {
            // armorValue records damage actually taken, capped at current health; health 30 hit by
            // -50 gives 30, while health itself goes to -20.
            armorValue = -var1;
            if (Math.abs(var1) > health[activeIndex]) {
                armorValue = health[activeIndex];
            }
        }

        health[activeIndex] += var1;
    }
}
