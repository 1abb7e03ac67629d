import javax.microedition.lcdui.Canvas;

public final class GameUtil extends Canvas implements Runnable, Offsets {

    private static byte[] rawData;
    private static String[] labels;
    private Sprite hud;
    private String[] labels2;
    private static String messageText;
    private static int[] xOffsets;
    private static int[] yOffsets;
    private static int[] tileFlags;
    private static int[] heights;

    private static String statusText;
    private static String statusText2;

    private boolean paused;
    private boolean gameOver;
    private boolean soundOn;
    private boolean infiniteLives;

    private static Sprite[] actorStates;
    private static int[] bounds;
    private Panel panel;
    private Panel otherPanel;

    private int bonusTimer;
    private long lastTick;
    private static byte difficulty3;
    private static int mapWidth;       // level width in tiles
    private static int mapHeight;      // level height in tiles

    private short tileSize;        // pixel size of one tile
    private byte activeIndex;     // index of the active hero
    private short[] playerX;         // per-hero X position (pixels)
    private short[] playerY;         // per-hero Y position (pixels)
    private short worldWidth;     // total world width in pixels
    private Actor[] actors;
    private Prop[] props;
    private Actor actor;

    private short[][][] gateData;
    private static int wheelCounter;
    private static int gateCode;
    private static int emptyTile;
    private static int blockerCode;
    private static int doorTileId;
    private static int coinTile;
    static int drawLayer;

    /**
     * frame is overwritten by each changeState call, so later collisionBoxes lookups read the new
     * frame.
     */
    private void updateActor(Actor creature, int[] frameBox, byte pose, byte frame, short[][] pointTable) {
        int[] hitBox = creature.getSizes();
        // Gravity applies only while flag 8 is set and flag 256 is clear. Flag 256 freezes
        // vertical motion: velY is kept but posY does not change. velY grows by 4 per tick up to
        // 12, e.g. 0, 4, 8, 12, 12.
        if (creature.hasFlag(8)
                && !creature.hasFlag(256)) {
            creature.velY += 4;
            if (creature.velY > 12) {
                creature.velY = 12;
            }
            creature.posY += creature.velY;
        }
        // Flag 8 is set every tick and cleared again only when a ground probe below finds footing,
        // so a creature with nothing underneath starts falling on the next tick.
        creature.addFlag(8);
        creature.pathState = -1;
        if (creature.posX > worldWidth - hitBox[2] - hitBox[0]) {
            creature.posX = (short) (worldWidth - hitBox[2] - hitBox[0]);
        } else if (creature.posX < 0 + (hitBox[0] + hitBox[2])) {
            creature.posX = (short) (0 + (hitBox[0] + hitBox[2]));
        }
        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }
        creature.setBox(collisionBoxes[pose]);
        // probe the tiles under each collision point
        for (int n = 0; n < pointTable.length; n++) {
            // Integer division truncates toward zero, so a point between -tileSize and 0 lands in
            // cell 0 and still passes the bounds check.
            int cellX = (creature.posX + pointTable[n][0]) / tileSize;
            int cellY = (creature.posY + pointTable[n][1]) / tileSize;

            if (cellX >= 0 && cellX < mapWidth
                    && cellY >= 0 && cellY < mapHeight) {

                // Only probe points 1, 6 and 7 give footing, on any of these five tile codes.
                if (((matches(cellX, cellY, 0)
                        || matches(cellX, cellY, emptyTile)
                        || matches(cellX, cellY, blockerCode)
                        || matches(cellX, cellY, doorTileId))
                        || matches(cellX, cellY, coinTile))
                        && (n == 1 || n == 6 || n == 7)) {

                    if (creature.hasFlag(8)) {
                        // Landing happens only while falling or still; a rising creature passes up
                        // through these tiles.
                        if (creature.velY >= 0) {

                            creature.velY = 0;
                            creature.removeFlag(8);
                            // Snaps posY + hitBox[1] + hitBox[3] to the middle of the tile row.
                            // For example, tileSize 16, cellY 10 and hitBox[1] + hitBox[3] = 30
                            // give posY 160 + 8 - 30 = 138.
                            creature.posY = (short) (cellY * tileSize + tileSize / 2 - hitBox[1] - hitBox[3]);

                            // targetIndex becomes the first gate whose row (its Y divided by
                            // tileSize) is this row and whose column list holds cellX. It is -1
                            // when no gate matches.
                            byte targetIndex = -1;
                            iter:
                            for (int k = 0; k < gateData.length; k++) {
                                if (cellY == gateData[k][1][1] / tileSize) {
                                    for (int y = 0; y < gateData[k][0].length; y++) {
                                        if (cellX == gateData[k][0][y]) {
                                            targetIndex = (byte) k;
                                            break iter;
                                        }
                                    }
                                }
                            }
                            creature.targetIndex = targetIndex;


                        }
                    }
                } else if (matches(cellX, cellY, gateCode)
                        && (n == 1 || n == 6 || n == 7)) {
                    // A gate tile under point 6 or 7 sets pathState to 0 or 1. Under point 1 it
                    // leaves pathState at -1.
                    if (n == 6) {
                        creature.pathState = 0;
                    } else if (n == 7) {
                        creature.pathState = 1;
                    }
                }
            }

        }


        // toggle flips on even bonusTimer ticks. When jumpCounter reaches 0 the flag is dropped
        // with toggle true, and the decrement still runs, leaving jumpCounter at -1.
        if (creature.hasFlag(524288)) {
            if (bonusTimer % 2 == 0) {
                creature.toggle = !creature.toggle;
            }
            if (creature.jumpCounter == 0) {
                creature.removeFlag(524288);
                creature.toggle = true;
            }
            creature.jumpCounter--;
        }
        // Flag 16 mirrors spawn offsets and speeds to the left. It is not changed while flag 128
        // or 256 is set, when dead, or during an attack.
        if (creature.posX < playerX[activeIndex]
                && !creature.hasFlag(128)
                && !creature.hasFlag(256) && creature.health > 0 && creature.attackPhase == 0) {
            creature.removeFlag(16);
        } else if (!creature.hasFlag(128) && !creature.hasFlag(256)
                && creature.health > 0 && creature.attackPhase == 0) {
            creature.addFlag(16);
        }
        // Both points share creature.posY, so this is horizontal distance only. With hitBox[2] =
        // 30 the threshold is 180 px.
        if ((computeDistance(creature.posX, creature.posY, playerX[activeIndex], creature.posY) > 240 - 2 * hitBox[2])
                && creature.attackPhase == 0 && creature.health > 0) {
            if (!creature.hasFlag(8) && !creature.hasFlag(128) && !creature.hasFlag(256)) {
                if (creature.posX > playerX[activeIndex]) {
                    creature.posX -= 4;
                } else {
                    creature.posX += 4;
                }
                // keep the box bottom in place across the animation change
                int hitY1 = creature.hitBox[1][1] + creature.posY - creature.posY;
                frame = creature.changeState((byte) 0, true);
                creature.setBox(collisionBoxes[pose]);
                int hitY2 = creature.hitBox[1][1] + creature.posY - creature.posY;
                creature.posY = (short) (creature.posY - (hitY2 - hitY1));
            }
            // Fires only when the hero's Y is strictly inside the creature's vertical span, the
            // hero is more than 120 px away, and bonusTimer is a multiple of 20.
            if (playerY[activeIndex] < (creature.posY + hitBox[1] + hitBox[3])
                    && playerY[activeIndex] > (creature.posY + hitBox[1])
                    && computeDistance(creature.posX, creature.posY,
                            playerX[activeIndex], creature.posY) > 120
                    && bonusTimer % 20 == 0) {
                boolean flip = creature.hasFlag(16);
                Actor bomb = spawnActor((byte) 12, creature.posX + (flip ? -55 : 55),
                        creature.posY - 40, flip ? -11 : 11, 0);
                // spawnActor may return null, so the facing flag is copied only to a spawned
                // actor.
                if (flip && bomb != null) {
                    bomb.addFlag(16);
                }
                selectItem(28);
            }
        } else if (creature.health > 0) {
            // Flag 128 starts a seek toward a gate from nearestRivalIndex, falling back to
            // rivalBesideIndex. A -1 from both cancels it. This is skipped while bit 2 of the
            // hero's flags2 is set.
            if ((playerY[activeIndex] + bounds[3] / 2 < creature.posY + frameBox[1] + frameBox[3] - tileSize)
                    && creature.attackPhase == 0
                    && (flags2[activeIndex] & 2) == 0) {
                if (!creature.hasFlag(128) && !creature.hasFlag(8)) {
                    creature.addFlag(128);
                    byte index = nearestRivalIndex(creature.posX, creature.posY,
                            creature.targetIndex);
                    if (index == -1) {
                        index = rivalBesideIndex(creature.targetIndex);
                    }
                    if (index == -1) {
                        creature.removeFlag(128);
                    } else {
                        creature.goalIndex = index;
                    }
                }
            } else if ((playerY[activeIndex] + bounds[3] / 2 > creature.posY + frameBox[1] + frameBox[3] + tileSize)
                    && creature.attackPhase == 0
                    && (flags2[activeIndex] & 2) == 0) {
                if (!creature.hasFlag(128) && !creature.hasFlag(8)) {
                    creature.addFlag(128);
                    byte index = nearestRivalIndex(creature.posX, creature.posY,
                            creature.targetIndex);
                    if (index == -1) {
                        index = rivalBesideIndex(creature.targetIndex);
                    }
                    if (index == -1) {
                        creature.removeFlag(128);
                    } else {
                        creature.goalIndex = index;
                    }
                }
            } else if (!creature.hasFlag(8)) {
                if (creature.cooldown == 0) {
                    if (creature.attackPhase == 0) {
                        // range is 3 by default, 2 when difficulty3 is 10, and 1 when difficulty3
                        // is 8 or wheelCounter is past 2000.
                        int range = 3;
                        if (difficulty3 == 8) {
                            range = 1;
                        } else if (difficulty3 == 10) {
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

                        creature.attackPhase = action;
                        // Flag 4096 is a one-shot latch: each spawn block below clears it after
                        // firing, so those projectiles appear once per attack.
                        creature.addFlag(2048);
                        creature.addFlag(4096);

                    } else if (creature.attackPhase == 1) {
                        // wheelCounter grows by drawLayer every tick spent in phase 1. Past 2000
                        // it forces phase 1 with cooldown 1, until it passes 3000 and resets to 0.
                        wheelCounter += drawLayer;
                        int hitY1 = creature.hitBox[1][1] + creature.posY - creature.posY;
                        frame = creature.changeState((byte) 1, false);
                        creature.setBox(collisionBoxes[pose]);
                        int hitY2 = creature.hitBox[1][1] + creature.posY - creature.posY;
                        creature.posY = (short) (creature.posY - (hitY2 - hitY1));

                        // The shot fires and the phase ends only once creature.hero.isReady() is
                        // true; until then state 1 is reapplied each tick.
                        if (creature.hero.isReady()) {
                            boolean flip = creature.hasFlag(16);
                            Actor arrow = spawnActor((byte) 12, creature.posX + (flip ? -35 : 35),
                                    creature.posY - 58, flip ? -11 : 11, 0);
                            if (flip && arrow != null) {
                                arrow.addFlag(16);
                            }

                            creature.attackPhase = 0;
                            if (wheelCounter > 2000) {
                                creature.cooldown = 1;
                                if (wheelCounter > 3000) {
                                    wheelCounter = 0;
                                }
                            } else {
                                creature.cooldown = 20;
                            }
                            selectItem(28);
                        }
                    } else if (creature.attackPhase == 2) {
                        // While flag 2048 holds, state 6 is set and one type-20 actor spawns.
                        // After flag 2048 is cleared, a type-30 shot fires and the attack ends
                        // with cooldown 20.
                        if (creature.hasFlag(2048)) {
                            int hitY1 = creature.hitBox[1][1] + creature.posY - creature.posY;
                            frame = creature.changeState((byte) 6, true);
                            creature.setBox(collisionBoxes[pose]);
                            int hitY2 = creature.hitBox[1][1] + creature.posY - creature.posY;
                            creature.posY = (short) (creature.posY - (hitY2 - hitY1));

                            if (creature.hasFlag(4096)) {
                                boolean flip = creature.hasFlag(16);
                                spawnActor((byte) 20, creature.posX + (flip ? -35 : 35),
                                        creature.posY - 58, 0, 0);
                                creature.removeFlag(4096);
                            }
                        } else {
                            boolean flip = creature.hasFlag(16);
                            Actor blt = spawnActor((byte) 30, creature.posX + (flip ? -35 : 35),
                                    creature.posY - 58, flip ? -11 : 11, 0);
                            if (flip && blt != null) {
                                blt.addFlag(16);
                            }

                            creature.attackPhase = 0;
                            creature.cooldown = 20;
                            selectItem(23);
                        }
                    } else if (creature.attackPhase == 3) {
                        if (creature.hasFlag(2048)) {
                            int hitY1 = creature.hitBox[1][1] + creature.posY - creature.posY;
                            frame = creature.changeState((byte) 6, true);
                            creature.setBox(collisionBoxes[pose]);
                            int hitY2 = creature.hitBox[1][1] + creature.posY - creature.posY;
                            creature.posY = (short) (creature.posY - (hitY2 - hitY1));
                            if (creature.hasFlag(4096)) {
                                boolean flip = creature.hasFlag(16);
                                // Only the X offsets follow flag 16; the speeds (-5,-5), (5,-5)
                                // and (0,5) stay the same either way.
                                spawnActor((byte) 20, creature.posX + (flip ? -30 : 30), creature.posY - 63, -5, -5);
                                spawnActor((byte) 20, creature.posX + (flip ? -40 : 40), creature.posY - 63, 5, -5);
                                spawnActor((byte) 20, creature.posX + (flip ? -35 : 35), creature.posY - 53, 0, 5);
                                creature.removeFlag(4096);
                            }

                        } else if (creature.hasFlag(8192)) {
                            int hitY1 = creature.hitBox[1][1] + creature.posY - creature.posY;
                            frame = creature.changeState((byte) 6, true);
                            creature.setBox(collisionBoxes[pose]);
                            int hitY2 = creature.hitBox[1][1] + creature.posY - creature.posY;
                            creature.posY = (short) (creature.posY - (hitY2 - hitY1));

                            if (creature.hasFlag(4096)) {
                                boolean flip = creature.hasFlag(16);
                                Actor blt = spawnActor((byte) 21, creature.posX + (flip ? -35 : 35),
                                        creature.posY - 58, flip ? -11 : 11, 0);
                                if (flip && blt != null) {
                                    blt.addFlag(16);
                                }
                                if (blt != null) {
                                    blt.cooldown = 60;
                                }

                                creature.removeFlag(4096);
                                selectItem(23);
                            }
                        } else {
                            creature.attackPhase = 0;
                            // Phase 3 ends with cooldown 24.
                            creature.cooldown = 120 / 5;
                        }
                    }
                } else {
                    creature.changeState((byte) 4, true);
                }
            }
        }

        if (creature.hasFlag(128) && creature.attackPhase == 0
                && creature.health > 0) {
            // The gate span is the gate's centre X plus or minus half of tileSize times its column
            // count. For example, centre 200 with 4 columns at tileSize 16 spans 168..232.
            int boxWidth = gateData[creature.goalIndex][1][0]
                    - tileSize * (gateData[creature.goalIndex][0].length) / 2;
            int rightWidth = gateData[creature.goalIndex][1][0]
                    + tileSize * (gateData[creature.goalIndex][0].length) / 2;
            // frame holds the value returned by the latest changeState, so the width lookups use
            // the current frame.
            if (creature.posX - collisionBoxes[pose][frame][2] / 2 < boxWidth) {

                if (!creature.hasFlag(8)) {
                    int hitY1 = creature.hitBox[1][1] + creature.posY - creature.posY;
                    frame = creature.changeState((byte) 0, true);
                    creature.setBox(collisionBoxes[pose]);
                    int hitY2 = creature.hitBox[1][1] + creature.posY - creature.posY;
                    creature.posY = (short) (creature.posY - (hitY2 - hitY1));
                } else {
                    int hitY1 = creature.hitBox[1][1] + creature.posY - creature.posY;
                    frame = creature.changeState((byte) 3, true);
                    creature.setBox(collisionBoxes[pose]);
                    int hitY2 = creature.hitBox[1][1] + creature.posY - creature.posY;
                    creature.posY = (short) (creature.posY - (hitY2 - hitY1));
                }
                // Outside the span the creature turns toward it and steps 4 px, with state 0 on
                // the ground and state 3 in the air.
                creature.removeFlag(16);
                creature.posX += 4;
            } else if (creature.posX + collisionBoxes[pose][frame][2] / 2 > rightWidth) {
                if (!creature.hasFlag(8)) {
                    int hitY1 = creature.hitBox[1][1] + creature.posY - creature.posY;
                    frame = creature.changeState((byte) 0, true);
                    creature.setBox(collisionBoxes[pose]);
                    int hitY2 = creature.hitBox[1][1] + creature.posY - creature.posY;
                    creature.posY = (short) (creature.posY - (hitY2 - hitY1));
                } else {
                    int hitY1 = creature.hitBox[1][1] + creature.posY - creature.posY;
                    frame = creature.changeState((byte) 3, true);
                    creature.setBox(collisionBoxes[pose]);
                    int hitY2 = creature.hitBox[1][1] + creature.posY - creature.posY;
                    creature.posY = (short) (creature.posY - (hitY2 - hitY1));
                }
                creature.addFlag(16);
                creature.posX -= 4;
            }
            // Once falling in the air, flag 256 stops gravity so the creature hangs. When its box
            // is horizontally inside the span, state 2 is set and the flag is cleared.
            if (creature.hasFlag(8)) {
                if (creature.velY >= 0
                        && !creature.hasFlag(256)) {
                    creature.addFlag(256);
                }

                if (creature.posX - collisionBoxes[pose][frame][2] / 2 >= boxWidth
                        && creature.posX + collisionBoxes[pose][frame][2] / 2 <= rightWidth) {
                    int hitY1 = creature.hitBox[1][1] + creature.posY - creature.posY;
                    frame = creature.changeState((byte) 2, true);
                    creature.setBox(collisionBoxes[pose]);
                    int hitY2 = creature.hitBox[1][1] + creature.posY - creature.posY;
                    creature.posY = (short) (creature.posY - (hitY2 - hitY1));

                    creature.removeFlag(256);
                }
            }
            if (creature.posX - collisionBoxes[pose][frame][2] / 2 >= boxWidth
                    && creature.posX + collisionBoxes[pose][frame][2] / 2 <= rightWidth) {
                // Below the gate's Y, the first pass sets facingLeft, records targetIndex and
                // jumps with velY -32. If a later pass finds facingLeft still set and targetIndex
                // unchanged, the seek is dropped.
                if (creature.posY > gateData[creature.goalIndex][1][1]) {
                    if (creature.facingLeft
                            && creature.targetIndex == creature.lastTarget) {
                        creature.facingLeft = false;
                        creature.removeFlag(128);
                    } else {
                        creature.facingLeft = true;
                        creature.lastTarget = creature.targetIndex;
                        if (!creature.hasFlag(8)
                                && creature.targetIndex != creature.goalIndex) {
                            creature.velY = -32;
                        }
                    }
                } else if (!creature.hasFlag(8)
                        && creature.targetIndex != creature.goalIndex) {
                    // Above the gate and standing, the creature moves half a tile down on each
                    // such tick.
                    creature.posY += tileSize / 2;
                }
            }
            if (creature.targetIndex == creature.goalIndex) {
                creature.removeFlag(128);
                creature.removeFlag(256);
            }
        }
        // Once dead, seeking stops. On the ground, state 5 is set and pathState becomes -2.
        if (creature.health <= 0) {
            creature.removeFlag(256);
            creature.removeFlag(128);
            if (!creature.hasFlag(8) || creature.pathState == -2) {
                int hitY1 = creature.hitBox[1][1] + creature.posY - creature.posY;
                creature.changeState((byte) 5, false);
                creature.setBox(collisionBoxes[pose]);
                int hitY2 = creature.hitBox[1][1] + creature.posY - creature.posY;
                creature.posY = (short) (creature.posY - (hitY2 - hitY1));
                creature.pathState = -2;
            }
            if (creature.hero.isReady()) {
                // attackPhase -1 marks that the death countdown has begun, so the 60-tick cooldown
                // is set only once.
                if (creature.attackPhase != -1) {
                    creature.cooldown = 60;
                    creature.attackPhase = -1;
                }
                // On even bonusTimer ticks of the countdown, a type-8 actor spawns at a random
                // offset of up to half the box width and height, in either direction.
                if (creature.cooldown > 0 && bonusTimer % 2 == 0) {
                    int dx = randomInt(collisionBoxes[pose][creature.boxId][2] / 2) * (randomInt(2) == 0 ? 1 : -1);
                    int dy = randomInt(collisionBoxes[pose][creature.boxId][3] / 2) * (randomInt(2) == 0 ? 1 : -1);
                    Actor har = spawnActor((byte) 8, creature.posX + dx, creature.posY + dy, 0, 0);
                    har.setPose(0, false);
                    selectItem(17);
                }
                if (creature.cooldown == 0) {
                    creature.removeFlag(4);
                    creature.removeFlag(2);
                }
            }
        }
        // cooldown drops by one per call and stops at 0.
        if (creature.cooldown > 0) {
            creature.cooldown--;
        }
    }

    /**
     * Indexed [pose][frame][...]; entries 2 and 3 are halved against posX and spawn offsets.
     */
    public static short[][][] collisionBoxes;
    /**
     * Cleared at the start of every updateActor call.
     */
    private boolean[] visited;
    private int[] flags2;
}
