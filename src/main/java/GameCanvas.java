import javax.microedition.lcdui.Canvas;

public final class GameCanvas
        extends Canvas
        implements Runnable, GameConstants {

    private static byte[] byteTable;
    private DataPack dataPack;
    private String[] texts;
    private static int[] valueTable;
    private static int[] offsetTable;
    private static int[] sizeTable;
    private static int[] indexTable;
    private static DataPack sharedDataPack;
    private static String currentText;
    private static String pendingText;
    private boolean initialized;
    private boolean running;
    private boolean repaintNeeded;
    private static int soundStep;
    private static int soundTimer;
    public static Element[] elements;
    private int frameCount;
    private short tileSize;
    private byte activeIndex;
    private short[] playerX;
    private short[] playerY;
    private int[] flags2;
    public static short[][][] collisionBoxes;
    private short[][] mapData;
    private short cameraX;
    private short cameraY;
    private boolean paused2;
    private Actor player;
    private Actor[] bulletSprites;
    private Actor[] bullets2;
    private Actor boss;
    private Actor boss2;
    private boolean frozen;
    private byte exitRow;
    private byte[] exitXs;
    private byte exitCount;
    private short bonusX;
    private short bonusY;
    private short bonusScore;
    private short[] enemyCount;
    static int frameDelta;

    private void updateActor(Actor actor, byte type) {
        if (actor.hasFlag(16384) && actor.health > 0) {
            // Flag 131072 skips this wait and halves later delays: 12 instead of 24 frames, and 3
            // instead of 6.
            if (actor.state == 0 && (actor.timer <= 0 || actor.hasFlag(131072))) {
                actor.state = (byte) 1;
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
                bonusX = (short) (exitXs[nearestIndex] * tileSize + tileSize / 2);
                bonusScore = (short) (exitCount * tileSize + tileSize / 2);
                actor.x = bonusX;
                // This is the same rest height that state 4 returns to and that the death sequence
                // sinks toward.
                actor.y = (short) (bonusScore + collisionBoxes[type][1][3] / 2 + collisionBoxes[bulletSprites[0].spriteType][0][3] / 2);
                actor.state = (byte) 2;
                if (actor.hasFlag(131072)) {
                    actor.timer = (short) 12;
                } else {
                    actor.timer = (short) 24;
                }
                boss2.setPose(0, false);
                boss2.flipped = true;
                // Alternating frames place boss2 5 pixels either side of bonusX, a two-frame
                // shake.
                boss2.x = (short) (bonusX + (frameCount % 2 == 0 ? 5 : -5));
                boss2.y = bonusScore;
            } else if (actor.state == 2) {
                boss2.x = (short) (bonusX + (frameCount % 2 == 0 ? 5 : -5));
                if (actor.timer <= 0) {
                    actor.state = (byte) 3;
                    boss2.setPose(1, false);
                }
            } else if (actor.state == 3) {
                actor.clearFlag(16384);
                actor.setFlag(32768);
                actor.state = (byte) 0;
                if (actor.hasFlag(131072)) {
                    bonusY = playerY[activeIndex];
                } else {
                    bonusY = (short) (exitRow * tileSize + tileSize / 2);
                }
                selectItem(29);
            }
        } else if (actor.hasFlag(32768) && actor.health > 0) {
            if (actor.state == 0) {
                actor.setPose(1, false);
                // Clamping to bonusY makes the equality below reachable even when a 20-pixel step
                // overshoots.
                if (actor.y > bonusY) {
                    actor.y = (short) (actor.y - 20);
                } else if (actor.y <= bonusY) {
                    actor.y = bonusY;
                }
                if (actor.y == bonusY) {
                    actor.state = (byte) 1;
                }
                bulletSprites[0].setPose(5, false);
                bulletSprites[1].setPose(5, false);
            } else if (actor.state == 1) {
                actor.timer = (short) 24;
                actor.clearFlag(32768);
                actor.setFlag(65536);
                actor.state = (byte) 0;
                actor.direction = (byte) 0;
                if (bulletSprites[0].hasFlag(4) || bulletSprites[1].hasFlag(4)) {
                    // Health is recorded here as the baseline for the attack phase. Only
                    // enemyCount[0] is filled when neither bulletSprites entry has flag 4.
                    enemyCount[0] = bulletSprites[0].health;
                    enemyCount[1] = bulletSprites[1].health;
                } else {
                    enemyCount[0] = player.health;
                }
                if (actor.hasFlag(131072)) {
                    actor.state = (byte) 4;
                }
            }
        } else if (actor.hasFlag(65536) && actor.health > 0) {
            // A drop of more than 100 (200 in state 1) since the baseline sets flag 131072 once,
            // with three hits, and sends the actor to state 4. For example, a baseline of 500 and
            // health of 390 is a drop of 110, which triggers it outside state 1.
            int healthMargin = actor.state == 1 ? 200 : 100;
            if (bulletSprites[0].hasFlag(4) || bulletSprites[1].hasFlag(4)) {
                if (bulletSprites[0].health < enemyCount[0] - healthMargin) {
                    if (!actor.hasFlag(131072)) {
                        actor.setFlag(131072);
                        actor.hits = (byte) 3;
                        actor.state = (byte) 4;
                    }
                } else if (bulletSprites[1].health < enemyCount[1] - healthMargin) {
                    if (!actor.hasFlag(131072)) {
                        actor.setFlag(131072);
                        actor.hits = (byte) 3;
                        actor.state = (byte) 4;
                    }
                }
            } else if (player.health < enemyCount[0] - healthMargin) {
                if (!actor.hasFlag(131072)) {
                    actor.setFlag(131072);
                    actor.hits = (byte) 3;
                    actor.state = (byte) 4;
                }
            }
            if (actor.state == 0) {
                if (actor.direction == 0) {
                    actor.y = (short) (actor.y + 20);
                    // Clamping at both ends lets the equality checks below reverse direction
                    // exactly at bonusY and at bonusY plus the box height.
                    if (actor.y >= bonusY + collisionBoxes[type][1][3]) {
                        actor.y = (short) (bonusY + collisionBoxes[type][1][3]);
                    }
                    bulletSprites[0].setPose(3, false);
                    bulletSprites[1].setPose(3, false);
                } else {
                    actor.y = (short) (actor.y - 20);
                    if (actor.y <= bonusY) {
                        actor.y = bonusY;
                    }
                    bulletSprites[0].setPose(5, false);
                    bulletSprites[1].setPose(5, false);
                }
                if (actor.y == bonusY) {
                    actor.direction = (byte) 0;
                } else if (actor.y == bonusY + collisionBoxes[type][1][3]) {
                    actor.direction = (byte) 1;
                }
                if (actor.timer <= 0) {
                    int choice = randomInt(4) + 1;
                    // Draw values 1 and 2 both select state 1.
                    if (choice <= 2) {
                        choice = 1;
                    }
                    actor.state = (byte) choice;
                    if (actor.state == 1) {
                        actor.timer = (short) 36;
                    } else if (actor.state == 2) {
                        actor.timer = (short) 12;
                    } else {
                        actor.timer = (short) 24;
                    }
                }
            } else if (actor.state == 1) {
                int bullet0LeftX = actor.x - (collisionBoxes[bullets2[0].spriteType][0][2] >> 1);
                int bullet1LeftX = actor.x + (collisionBoxes[bullets2[1].spriteType][0][2] >> 1);
                // The thresholds 30, 24 and 18 stagger the three pairs six frames apart. Because
                // the timer starts at 36, nothing moves for the first six frames.
                if (actor.timer < 30) {
                    bullets2[0].x = (short) (bullets2[0].x - 10);
                    bullets2[3].x = (short) (bullets2[3].x + 10);
                    // Each bullets2 entry starts half its width from actor.x, so this equality
                    // holds only on its first 10-pixel step, and sound 23 plays once per pair. For
                    // actor.x 100 and width 20 the edge is 90, and the first step gives 80.
                    if (bullets2[0].x == bullet0LeftX - 10 || bullets2[3].x == bullet1LeftX + 10) {
                        selectItem(23);
                    }
                }
                if (actor.timer < 24) {
                    bullets2[1].x = (short) (bullets2[1].x + 10);
                    bullets2[4].x = (short) (bullets2[4].x - 10);
                    if (bullets2[4].x == bullet0LeftX - 10 || bullets2[1].x == bullet1LeftX + 10) {
                        selectItem(23);
                    }
                }
                if (actor.timer < 18) {
                    bullets2[2].x = (short) (bullets2[2].x - 10);
                    bullets2[5].x = (short) (bullets2[5].x + 10);
                    if (bullets2[2].x == bullet0LeftX - 10 || bullets2[5].x == bullet1LeftX + 10) {
                        selectItem(23);
                    }
                }
                if (actor.timer <= 0) {
                    actor.state = (byte) 4;
                }
            } else if (actor.state == 2) {
                actor.setFlag(131072);
                actor.hits = (byte) 6;
                if (actor.timer <= 0) {
                    actor.state = (byte) 4;
                }
            } else if (actor.state == 3) {
                if (actor.timer <= 0) {
                    actor.state = (byte) 4;
                }
            } else if (actor.state == 4) {
                if (actor.y < bonusScore + collisionBoxes[type][1][3] / 2 + collisionBoxes[bulletSprites[0].spriteType][0][3] / 2) {
                    actor.y = (short) (actor.y + 20);
                } else {
                    boss2.setPose(0, false);
                    if (actor.hasFlag(131072)) {
                        actor.timer = (short) 3;
                    } else {
                        actor.timer = (short) 6;
                    }
                    actor.state = (byte) 5;
                }
            } else if (actor.state == 5 && actor.timer <= 0) {
                // The timer becomes a multiple of 12. If randomInt(5) yields 0 to 4, that is 24 to
                // 72 frames.
                actor.timer = (short) (12 * (randomInt(5) + 2));
                actor.clearFlag(65536);
                actor.setFlag(16384);
                actor.state = (byte) 0;
                boss2.flipped = false;
                for (int i = 0; i < bullets2.length; i++) {
                    bullets2[i].flipped = true;
                    bullets2[i].clearFlag(1048576);
                }
                if (actor.hasFlag(131072)) {
                    // Each full attack cycle under flag 131072 uses one hit, and the flag clears
                    // when hits reach zero.
                    actor.hits--;
                    if (actor.hits == 0) {
                        actor.clearFlag(131072);
                    }
                }
            }
        }
        if (actor.health <= 0) {
            paused2 = false;
            // On the first frame at zero health, state -1 records that the sound and pan have
            // fired, so they fire only once.
            if (actor.state >= 0) {
                cueSound(actor.sound);
                startCameraPan(cameraX, cameraY, actor.x, actor.y);
                actor.state = (byte) -1;
            } else if (actor.y < bonusScore + collisionBoxes[type][1][3] / 2 + collisionBoxes[bulletSprites[0].spriteType][0][3] / 2 && !frozen) {
                actor.state = (byte) -1;
                // x stays within one pixel of bonusX, while y moves down by 1 or 3 each frame
                // until it reaches the rest height.
                actor.x = (short) (bonusX + (randomInt(10) * randomInt(2) == 0 ? 1 : -1));
                actor.y = (short) (actor.y + 2);
                actor.y = (short) (actor.y + (randomInt(5) * randomInt(2) == 0 ? 1 : -1));
                if (frameCount % 2 == 0) {
                    actor.flipped = !actor.flipped;
                    boss.flipped = !boss.flipped;
                    for (int i = 0; i < bullets2.length; i++) {
                        if (bullets2[i].hasFlag(2) && bullets2[i].hasFlag(4)) {
                            bullets2[i].flipped = !bullets2[i].flipped;
                        }
                    }
                }
                boss.setFlag(1024);
                boss.effectTimer = (byte) 12;
                // Steps through the interval table and plays sound 17 each time an interval elapses.
                int[] intervals = Timings.intervals;
                // The index wraps before use, so the shared static counters never read past the
                // table.
                if (soundStep >= intervals.length) {
                    soundStep = 0;
                }
                if ((soundTimer += frameDelta) > intervals[soundStep]) {
                    soundStep++;
                    soundTimer = 0;
                    selectItem(17);
                }
            } else {
                if (actor.state == -1) {
                    actor.state = (byte) -2;
                    // Setting state -2 makes this pan run once. It targets 48 pixels beside the
                    // player, on the negative side when flag 4 is set in flags2.
                    startCameraPan(cameraX, cameraY, playerX[activeIndex] + ((flags2[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex]);
                }
                if (!frozen) {
                    actor.clearFlag(2);
                    actor.clearFlag(4);
                }
            }
        }
        for (int i = 0; i < bulletSprites.length; i++) {
            if (bulletSprites[i].hasFlag(2) && bulletSprites[i].hasFlag(4) && bulletSprites[i].health > 0) {
                // Even-indexed entries sit 15 pixels left and clear flag 16; odd ones sit 15
                // pixels right and set it.
                bulletSprites[i].x = (short) (actor.x + (i % 2 == 0 ? -15 : 15));
                if (i % 2 == 0) {
                    bulletSprites[i].clearFlag(16);
                } else {
                    bulletSprites[i].setFlag(16);
                }
                bulletSprites[i].y = (short) (actor.y + 7 - collisionBoxes[bulletSprites[i].spriteType][bulletSprites[i].spriteIndex][3] / 2);
            }
        }
        for (int i = 0; i < bullets2.length; i++) {
            if (bullets2[i].hasFlag(2) && bullets2[i].hasFlag(4)) {
                // Rows come from i % 3 and sides from i % 2. So pairs 0/3, 1/4 and 2/5 share a row
                // on opposite sides, which is why each pair moves in opposite directions in state
                // 1.
                bullets2[i].y = (short) (actor.y + collisionBoxes[type][1][3] / 2 + collisionBoxes[type][0][3] / 2 + i % 3 * collisionBoxes[type][0][3]);
                // While flag 65536 is set, or in state 1, x is left alone so that the bullets2
                // entries slid outward in state 1 keep their places. They snap back beside the
                // actor once the phase ends.
                if (!actor.hasFlag(65536) && actor.state != 1) {
                    bullets2[i].x = (short) (actor.x + (short) (collisionBoxes[bullets2[i].spriteType][0][2] / 2 * (i % 2 == 0 ? -1 : 1)));
                }
                if (i % 2 == 0) {
                    bullets2[i].clearFlag(16);
                } else {
                    bullets2[i].setFlag(16);
                }
            }
        }
        if (boss.hasFlag(2) && boss.hasFlag(4)) {
            boss.x = actor.x;
            boss.y = (short) (actor.y + collisionBoxes[type][1][3] / 2);
        }
        // Timers count frames and are reduced only here, after the state logic, so a timer set
        // earlier in this call already loses one.
        if (actor.timer > 0) {
            actor.timer = (short) (actor.timer - 1);
        }
    }
}
