import java.util.Random;

import javax.microedition.lcdui.Canvas;

public final class GameUtil extends Canvas implements Runnable, Offsets {
    private static byte[] rawBytes;
    private static String[] labels;
    private Resource resource;
    private int[] values;
    private String[] lines;
    private static String currentText;
    private static int[] lookupTable;
    private static int[] cachedValues;
    private static int[] frameOffsets;
    private static int[] frameSizes;
    private static Resource sharedResource;
    private static int globalCounter;
    private static String statusText;
    private boolean enabled;
    private byte state;
    private boolean soundOn;
    private boolean vibrationOn;
    private boolean repaintNeeded;
    private byte subState;
    private StringBuffer textBuffer;
    private int[] counters;
    private static SpriteSet[] playerSprites;
    private static int[] bounds;
    private SpriteSet mainSprite;
    private SpriteSet altSprite;
    private int bonusTimer;
    private static byte endState;
    private long startTime;
    private static boolean[] unlocked;
    private static byte difficulty3;
    private Random random;
    private static int mapWidth;
    private static int mapHeight;
    private short tileSize;
    private byte activeIndex;
    private short[] playerX;
    private short[] playerY;
    private int[] flags2;
    /**
     * Indexed [dir][pose][k] for boxes, where [2] is width and [3] is height. Each [dir] slice is
     * also used directly as the probe list.
     */
    public static short[][][] collisionBoxes;
    /**
     * Needs at least 8 entries, because probes 0 to 7 are read directly after the collision loop.
     * It is reset at the start of every collision pass.
     */
    private boolean[] visited;
    private short cameraX;
    private short cameraY;
    private short worldWidth;
    private Actor[] actors;
    /**
     * The dodge check reads entries 0 to 5 of enemyX, enemyY and enemyFlags, so these arrays need
     * at least 6 entries.
     */
    private short[] enemyX;
    private short[] enemyY;
    private byte[] enemyFlags;
    private boolean paused2;
    private boolean hardMode;
    private boolean[] switchOn;
    private boolean[] leverOn;
    private static boolean scoreDirty;
    private byte alignment;
    private String message;
    private boolean ended;
    private boolean fullRedraw;
    /**
     * Shared by all type 1 units. Set when any of them sees the player in front, and cleared only
     * when a mode 1 or mode 2 attack finishes.
     */
    private static boolean attackReady;
    private int killCount;
    private static int gateCode;
    private static int emptyTile;
    private static int hazardCode;
    private static int hazardTile;
    private static int coinTileId;
    private static int ladderTile;
    private static int doorTile;
    private static int itemCode;

    /**
     * Runs one frame of behaviour for every actor. Physics and AI are chosen by getType().
     * Clearing flags 2 and 4 together is how an actor is removed.
     */
    private void updateActors() {
        if (actors != null) {
            // This early return also skips the end-of-loop message check for every actor.
            if (!fullRedraw && paused2 && difficulty3 == 5) {
                return;
            }
            for (int index = 0; index < actors.length; index++) {
                Actor actor;
                // Flag 2 is always required. Distance from the camera (240 across, 320 down) is
                // waived for type 7, in hardMode, or when difficulty3 is 5.
                if ((actor = actors[index]).hasFlag(2) && (actor.getX() > cameraX - 240 && actor.getX() < cameraX + 240 && actor.getY() > cameraY - 320
                        && actor.getY() < cameraY + 320 || actor.getType() == 7 || hardMode || difficulty3 == 5)) {
                    int[] hitBox = actor.getHitBox();
                    byte dir = actor.getDir();
                    byte pose = actor.getPose();
                    // collisionBoxes[dir] does two jobs here. Handed to setFrames, its rows are
                    // collision probes whose [0] and [1] are x and y offsets from the actor.
                    // Indexed by pose elsewhere, its [2] and [3] are read as box width and height.
                    // The probe roles follow from how each index is used below: 1, 6 and 7 are
                    // floor probes, 0, 4 and 5 ceiling probes, 3, 5 and 7 the positive-x side, and
                    // 2, 4 and 6 the negative-x side.
                    actor.setFrames(collisionBoxes[dir]);
                    short[][] points = actor.getFrames();
                    // Types 0, 1, 9, 13 and 28 use the walker branch at the end. Types 2, 10, 12,
                    // 14 and 30 use the projectile branch just before it.
                    if (actor.getType() != 0 && actor.getType() != 1 && actor.getType() != 9 && actor.getType() != 13 && actor.getType() != 28) {
                        if (actor.getType() != 2 && actor.getType() != 10 && actor.getType() != 12 && actor.getType() != 14 && actor.getType() != 30) {
                            if (actor.getType() == 3) {
                                if (switchOn[actor.getMode()]) {
                                    actor.setAnimation(2, true);
                                } else {
                                    actor.setAnimation(1, true);
                                }
                            } else if (actor.getType() == 15) {
                                if (leverOn[actor.getMode()]) {
                                    actor.setAnimation(4, true);
                                } else {
                                    actor.setAnimation(3, true);
                                }
                            } else if (actor.getType() == 4) {
                                // falling pickup: lands on solid tiles, blinks and expires
                                short[][] pts = points;
                                byte curPose = pose;
                                Actor unit = actor;
                                GameUtil game = this;
                                if (unit.hasFlag(8)) {
                                    // Gravity adds 2 per frame up to 10, so a unit falling from
                                    // rest reaches full speed after 5 frames (2, 4, 6, 8, 10).
                                    unit.setDy((short) (unit.getDy() + 2));
                                    if (unit.getDy() > 10) {
                                        unit.setDy((short) 10);
                                    }
                                    unit.setY((short) (unit.getY() + unit.getDy()));
                                }
                                // Flag 8 is set every frame and cleared only when a floor probe
                                // lands, so it stays set while airborne.
                                unit.setFlag(8);
                                for (int i = 0; i < game.visited.length; i++) {
                                    game.visited[i] = false;
                                }
                                for (int i = 0; i < pts.length; i++) {
                                    int tx = (unit.getX() + pts[i][0]) / game.tileSize;
                                    int ty = (unit.getY() + pts[i][1]) / game.tileSize;
                                    // Only floor probes 1, 6 and 7 can land the unit, and only
                                    // while dy is not negative. Tile 0 counts as ground here too.
                                    if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight && (game.matches(tx, ty, 0)
                                            || game.matches(tx, ty, emptyTile) || game.matches(tx, ty, coinTileId) || game.matches(tx, ty, ladderTile))
                                            && (i == 1 || i == 6 || i == 7) && unit.hasFlag(8) && unit.getDy() >= 0) {
                                        unit.setDy((short) 0);
                                        unit.clearFlag(8);
                                        // Snaps so the landing probe sits at the middle of its
                                        // tile. Example: tileSize 24, row 10, probe offset 20
                                        // gives y = 240 + 12 - 20 = 232, putting the probe at 252.
                                        unit.setY((short) (game.tileSize * ty + game.tileSize / 2 - pts[i][1]));
                                    }
                                }
                                // A mode 0 pickup counts its timer down. Below 24 it toggles
                                // facing each frame to blink, and at 0 it is removed.
                                if (unit.getMode() == 0) {
                                    unit.setPose((byte) 0, true);
                                    unit.setTimer((short) (unit.getTimer() - 1));
                                    if (unit.getTimer() < 24) {
                                        unit.setFacing(!unit.isFacing());
                                    }
                                    if (unit.getTimer() <= 0) {
                                        unit.clearFlag(4);
                                        unit.clearFlag(2);
                                    }
                                } else {
                                    // Any other mode plays pose 1 once, then calls selectItem(19)
                                    // and removes itself.
                                    unit.setPose((byte) 1, false);
                                    if (unit.isDone()) {
                                        game.selectItem(19);
                                        unit.clearFlag(4);
                                        unit.clearFlag(2);
                                    }
                                }
                            } else if (actor.getType() == 7) {
                                int selfIndex = index;
                                short[][] pts = points;
                                byte curPose = pose;
                                byte curDir = dir;
                                Actor unit = actor;
                                GameUtil game = this;
                                unit.setAnimation(1, true);
                                // Moves by dx as well as dy, but only while airborne from the
                                // previous frame.
                                if (unit.hasFlag(8)) {
                                    unit.setDy((short) (unit.getDy() + 2));
                                    if (unit.getDy() > 10) {
                                        unit.setDy((short) 10);
                                    }
                                    unit.setY((short) (unit.getY() + unit.getDy()));
                                    unit.setX((short) (unit.getX() + unit.getDx()));
                                }
                                unit.setFlag(8);
                                int remove = 0;
                                int explode = 0;
                                short shiftX = 0;
                                short shiftY = 0;
                                for (int i = 0; i < game.visited.length; i++) {
                                    game.visited[i] = false;
                                }
                                for (int i = 0; i < pts.length; i++) {
                                    int tx = (unit.getX() + pts[i][0]) / game.tileSize;
                                    int ty = (unit.getY() + pts[i][1]) / game.tileSize;
                                    if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
                                        if ((game.matches(tx, ty, 0) || game.matches(tx, ty, emptyTile) || game.matches(tx, ty, coinTileId)
                                                || game.matches(tx, ty, ladderTile)) && (i == 1 || i == 6 || i == 7) && unit.hasFlag(8)
                                                && unit.getDy() >= 0) {
                                            unit.setDy((short) 0);
                                            unit.clearFlag(8);
                                            // Snaps by half the pose's box height rather than by
                                            // the probe offset.
                                            unit.setY((short) (game.tileSize * ty + game.tileSize / 2 - collisionBoxes[curDir][curPose][3] / 2));
                                            remove = 1;
                                            explode = 1;
                                        }
                                        // Touching hazardTile, doorTile or itemCode makes the unit
                                        // explode. A landing does the same.
                                        if (game.matches(tx, ty, hazardTile) || game.matches(tx, ty, doorTile) || game.matches(tx, ty, itemCode)) {
                                            game.visited[i] = true;
                                            if ((i == 0 || i == 4 || i == 5) && unit.getLastY() > unit.getY()) {
                                                shiftY = (short) (game.tileSize * ty + game.tileSize - (unit.getY() - collisionBoxes[curDir][curPose][3] / 2));
                                            }
                                            if (i == 3 || i == 5 || i == 7) {
                                                shiftX = (short) (game.tileSize * tx - (unit.getX() + collisionBoxes[curDir][curPose][2] / 2) - 1);
                                            }
                                            if (i == 2 || i == 4 || i == 6) {
                                                shiftX = (short) (game.tileSize * tx + game.tileSize - (unit.getX() - collisionBoxes[curDir][curPose][2] / 2));
                                            }
                                            remove = 1;
                                            explode = 1;
                                        }
                                    }
                                }
                                // Shifts are applied after all probes are checked. For each axis,
                                // the last probe that set a shift wins.
                                unit.setX((short) (unit.getX() + shiftX));
                                unit.setY((short) (unit.getY() + shiftY));
                                // Stored after moving. Next frame, lastY > y means the unit moved
                                // up, which is the only case where a ceiling probe pushes down.
                                unit.setLastY(unit.getY());
                                for (int i = 0; i < game.actors.length; i++) {
                                    Actor other;
                                    // Touching any other live actor (flags 2 and 4), apart from
                                    // types 19, 3 and 15 and itself, explodes it. Only the first
                                    // such hit cues a sound.
                                    if ((other = game.actors[i]).getType() != 19 && other.getType() != 3 && other.getType() != 15 && other.hasFlag(2)
                                            && other.hasFlag(4) && i != selfIndex) {
                                        int[] box;
                                        int boxX = (box = other.getHitBox())[0];
                                        int boxY = box[1];
                                        int boxW = box[2];
                                        int boxH = box[3];
                                        if (unit.intersects(other.getX() + boxX, other.getY() + boxY, boxW, boxH)) {
                                            explode = 1;
                                            remove = 1;
                                            game.cueSound(other.getType());
                                            break;
                                        }
                                    }
                                }
                                if (explode != 0) {
                                    // move the blast off any wall tiles, towards the player's side
                                    int blastX = unit.getX();
                                    // Uses fixed 24 px cells, not tileSize, for the blast column.
                                    int col = unit.getX() / 24;
                                    int row = unit.getY() / 24;
                                    // When the player is to the right and the next cell is
                                    // hazardTile, the blast first steps into it. The loop then
                                    // walks 24 px at a time toward the player's side until it
                                    // leaves hazardTile cells. The loop stops at column 0 or
                                    // mapWidth - 1.
                                    if (game.playerX[game.activeIndex] > unit.getX() && col < mapWidth - 1 && game.matches(col + 1, row, hazardTile)) {
                                        col++;
                                        blastX = col * 24;
                                    }
                                    for (; col > 0 && col < mapWidth - 1 && game.matches(col, row, hazardTile); col = blastX / 24) {
                                        if (game.playerX[game.activeIndex] <= unit.getX()) {
                                            blastX -= 24;
                                        } else {
                                            blastX += 24;
                                        }
                                    }
                                    Actor blast;
                                    // spawnActor can return null. The sound item is still selected
                                    // either way.
                                    if ((blast = game.spawnActor((byte) 8, blastX, unit.getY(), 0, 0)) != null) {
                                        blast.startAnimation(0, false);
                                    }
                                    game.selectItem(17);
                                }
                                if (remove != 0) {
                                    unit.clearFlag(4);
                                    unit.clearFlag(2);
                                }
                            } else if (actor.getType() == 8) {
                                int selfIndex = index;
                                byte curPose = pose;
                                Actor unit = actor;
                                GameUtil game = this;
                                // damage in percent for each animation phase of the blast
                                byte[] damagePercent = {80, 80, 80, 100, 80, 80, 80, 0, 0, 0};
                                for (int i = 0; i < game.actors.length; i++) {
                                    Actor other;
                                    // Pickups (type 4) are never hit, and type 6 is spared only
                                    // when difficulty3 is 11.
                                    if ((other = game.actors[i]).getType() != 4 && (other.getType() != 6 || difficulty3 != 11) && other.hasFlag(2)
                                            && other.hasFlag(4) && i != selfIndex) {
                                        int[] box;
                                        int boxX = (box = other.getHitBox())[0];
                                        int boxY = box[1];
                                        int boxW = box[2];
                                        int boxH = box[3];
                                        if (unit.intersects(other.getX() + boxX, other.getY() + boxY, boxW, boxH)) {
                                            // Health is lowered on every frame of overlap. Flag
                                            // 524288 only keeps the hit reaction and sound from
                                            // repeating.
                                            other.setHealth((short) (other.getHealth() - 50 * damagePercent[unit.getPhase()] / 100));
                                            if (!other.hasFlag(524288)) {
                                                other.setFlag(1024);
                                                other.setHealthTimer((byte) 6);
                                                other.setFlag(524288);
                                                // The flash length comes from the blast's own health
                                                // timer plus 12.
                                                other.setFlashTimer((byte) (unit.getHealthTimer() + 12));
                                                if (!other.hasFlag(512)) {
                                                    other.setFlag(512);
                                                    other.setCount((byte) 6);
                                                }
                                                game.cueAttackSound(other.getType(), 3);
                                            }
                                        }
                                    }
                                }
                                // Pose 0 does not loop, so the blast removes itself when it ends.
                                unit.setPose((byte) 0, false);
                                if (unit.isDone()) {
                                    unit.clearFlag(4);
                                    unit.clearFlag(2);
                                }
                            } else if (actor.getType() == 5) {
                                byte curPose = pose;
                                byte curDir = dir;
                                int[] box = hitBox;
                                Actor unit = actor;
                                GameUtil game = this;
                                int turned = 0;
                                // Flag 32 is never cleared here. Once the player comes within 120,
                                // the sight point follows the player every frame. Before that, the
                                // unit steers toward the last stored sight point.
                                if (unit.hasFlag(32)) {
                                    unit.setSightX(game.playerX[game.activeIndex]);
                                    unit.setSightY(game.playerY[game.activeIndex]);
                                } else if (computeDistance(game.playerX[game.activeIndex], game.playerY[game.activeIndex], unit.getX(), unit.getY()) <= 120) {
                                    unit.setFlag(32);
                                }
                                // Inside a dead zone of half the box width plus 60 on either side
                                // of the sight x, the unit keeps drifting 3 px in its current
                                // direction.
                                if (unit.getX() >= unit.getSightX() - collisionBoxes[curDir][curPose][2] / 2 - 60
                                        && unit.getX() <= unit.getSightX() + collisionBoxes[curDir][curPose][2] / 2 + 60) {
                                    if (unit.hasFlag(16)) {
                                        unit.setX((short) (unit.getX() - 3));
                                    } else {
                                        unit.setX((short) (unit.getX() + 3));
                                    }
                                } else if (unit.getX() < unit.getSightX()) {
                                    // Turning plays pose 2 or 1 once. turned keeps the idle pose
                                    // from overriding the turn later in this frame.
                                    if (unit.hasFlag(16)) {
                                        turned = 1;
                                        curPose = unit.setPose((byte) 2, false);
                                    }
                                    unit.clearFlag(16);
                                    if (unit.getX() < unit.getSightX() - collisionBoxes[curDir][curPose][2] / 2 - 60) {
                                        unit.setX((short) (unit.getX() + 3));
                                    }
                                } else {
                                    if (!unit.hasFlag(16)) {
                                        turned = 1;
                                        curPose = unit.setPose((byte) 1, false);
                                    }
                                    unit.setFlag(16);
                                    if (unit.getX() > unit.getSightX() + collisionBoxes[curDir][curPose][2] / 2 + 60) {
                                        unit.setX((short) (unit.getX() - 3));
                                    }
                                }
                                // bob up and down between -11 and 11
                                if (unit.getSwing() == 0) {
                                    unit.setTimer((short) (unit.getTimer() + 1));
                                    if (unit.getTimer() >= 11) {
                                        unit.setSwing((byte) 1);
                                    }
                                } else {
                                    unit.setTimer((short) (unit.getTimer() - 1));
                                    if (unit.getTimer() <= -11) {
                                        unit.setSwing((byte) 0);
                                    }
                                }
                                // The bob offset is removed before easing and added back after.
                                // Nothing changes the timer in between, so bobBefore equals
                                // bobAfter and the easing works on the unbobbed height.
                                short bobBefore = (short) (collisionBoxes[curDir][curPose][3] * unit.getTimer() / 12);
                                unit.setY((short) (unit.getY() - bobBefore));
                                short bobAfter = (short) (collisionBoxes[curDir][curPose][3] * unit.getTimer() / 12);
                                // Target height is half the active player's sprite frame height
                                // plus half this box's height above the sight y.
                                int halfHeight = playerSprites[game.activeIndex].getFrameHeight(game.activeIndex == 0 ? (game.flags2[0] & 0x10) != 0 ? 11 : 25 : 22) / 2;
                                if (unit.getY() > unit.getSightY() - halfHeight - collisionBoxes[curDir][curPose][3] / 2) {
                                    // Eases 2 px per frame toward the target and snaps once within
                                    // 2 px, so it cannot jitter around it.
                                    unit.setY((short) (unit.getY() - 2));
                                } else if (unit.getY() < unit.getSightY() - halfHeight - collisionBoxes[curDir][curPose][3] / 2) {
                                    unit.setY((short) (unit.getY() + 2));
                                }
                                if (unit.getY() > unit.getSightY() - halfHeight - collisionBoxes[curDir][curPose][3] / 2 - 2
                                        && unit.getY() < unit.getSightY() - halfHeight - collisionBoxes[curDir][curPose][3] / 2 + 2) {
                                    unit.setY((short) (unit.getSightY() - halfHeight - collisionBoxes[curDir][curPose][3] / 2));
                                }
                                unit.setY((short) (unit.getY() + bobAfter));
                                if (turned == 0) {
                                    unit.setPose((byte) 0, true);
                                }
                                // Facing toggles each frame to blink while flag 1024 is set. The
                                // reset to 6 is followed by the decrement below, so it leaves 5.
                                if (unit.hasFlag(1024)) {
                                    unit.setFacing(!unit.isFacing());
                                    if (unit.getHealthTimer() == 0) {
                                        unit.clearFlag(1024);
                                        unit.clearFlag(524288);
                                        unit.setHealthTimer((byte) 6);
                                        unit.setFacing(true);
                                    }
                                    unit.setHealthTimer((byte) (unit.getHealthTimer() - 1));
                                }
                                if (unit.getHealth() <= 0) {
                                    Actor drop;
                                    // The drop spawns at the hitbox centre with timer 120 and
                                    // health 75.
                                    if ((drop = game.spawnActor((byte) 4, unit.getX() + box[0] + box[2] / 2, unit.getY(), 0, 0)) != null) {
                                        drop.setTimer((short) 120);
                                        drop.setHealth((short) 75);
                                    }
                                    game.killCount++;
                                    unit.clearFlag(4);
                                    unit.clearFlag(2);
                                    // Alignment bit 2 is never cleared here, so the first-kill
                                    // message, label 85, is shown only once.
                                    if ((game.alignment & 2) == 0) {
                                        game.alignment |= 2;
                                        endState = 1;
                                        game.message = getLabel(85);
                                        closeItem(findIndexByHAndType(11, 104));
                                        scoreDirty = true;
                                    }
                                }
                            } else if (actor.getType() == 11) {
                                updateActor(actor, hitBox, dir, pose, points);
                            } else if (actor.getType() == 19) {
                                actor.setAnimation(2, true);
                            } else if (actor.getType() == 16) {
                                actor.setAnimation(0, true);
                            } else if (actor.getType() != 17 && actor.getType() != 6) {
                                if (actor.getType() != 18 && actor.getType() != 29) {
                                    if (actor.getType() == 20) {
                                        advanceFrame(actor);
                                    } else if (actor.getType() == 21) {
                                        tick(actor);
                                    } else if (actor.getType() == 22) {
                                        updateActor(actor, dir);
                                    } else if (actor.getType() != 24 && actor.getType() != 23) {
                                        if (actor.getType() == 25) {
                                            updateHeroState(actor);
                                        } else if (actor.getType() == 27) {
                                            stepWalker(actor, hitBox, dir, pose, index);
                                        }
                                    } else {
                                        stepActor(actor, hitBox, dir, pose, points);
                                    }
                                } else {
                                    updateMovement(actor, dir, pose);
                                }
                            } else {
                                updateCamera(actor);
                            }
                        } else {
                            // projectile: flies until it leaves the world or hits a wall tile
                            byte curPose = pose;
                            byte curDir = dir;
                            Actor unit = actor;
                            GameUtil game = this;
                            // Leaving the world only clears the flags. The rest of this frame
                            // still moves and animates the projectile.
                            if (unit.getX() > game.worldWidth + collisionBoxes[curDir][curPose][2] / 2) {
                                unit.clearFlag(2);
                                unit.clearFlag(4);
                            } else if (unit.getX() < 0 - collisionBoxes[curDir][curPose][2] / 2) {
                                unit.clearFlag(2);
                                unit.clearFlag(4);
                            }
                            int nextX = unit.getX() + unit.getDx();
                            int nextY = unit.getY() + unit.getDy();
                            int col = nextX / 24;
                            int row = nextY / 24;
                            // Looks one step ahead in 24 px cells. Columns 0 and mapWidth - 1 and
                            // hazardTile cells remove the projectile instead of moving it.
                            if (col > 0 && col < mapWidth - 1 && !game.matches(col, row, hazardTile)) {
                                unit.setX((short) nextX);
                                unit.setY((short) nextY);
                            } else {
                                unit.clearFlag(2);
                                unit.clearFlag(4);
                            }
                            if (unit.getType() == 2) {
                                unit.setAnimation(6, true);
                            } else if (unit.getType() == 12) {
                                unit.setAnimation(7, false);
                            } else if (unit.getType() == 10) {
                                unit.setAnimation(7, true);
                            } else if (unit.getType() == 14) {
                                unit.setAnimation(7, true);
                            } else {
                                unit.setPose((byte) 0, true);
                            }
                        }
                    } else {
                        short[][] pts = points;
                        byte curPose = pose;
                        byte curDir = dir;
                        int[] box = hitBox;
                        Actor unit = actor;
                        GameUtil game = this;
                        if (unit.hasFlag(8)) {
                            unit.setDy((short) (unit.getDy() + 2));
                            if (unit.getDy() > 10) {
                                unit.setDy((short) 10);
                            }
                            unit.setY((short) (unit.getY() + unit.getDy()));
                        }
                        unit.setFlag(8);
                        int blocked = 0;
                        // swing stays -1 unless a gate is under floor probe 6 (swing 0) or probe 7
                        // (swing 1). It decides below which way a blocked walker may turn.
                        unit.setSwing((byte) -1);
                        // Clamps to the world using box[0] + box[2] on both sides and counts as
                        // blocked.
                        if (unit.getX() > game.worldWidth - (box[0] + box[2])) {
                            unit.setX((short) (game.worldWidth - (box[0] + box[2])));
                            blocked = 1;
                        } else if (unit.getX() < 0 + (box[0] + box[2])) {
                            unit.setX((short) (0 + (box[0] + box[2])));
                            blocked = 1;
                        }
                        short shiftX = 0;
                        short shiftY = 0;
                        for (int i = 0; i < game.visited.length; i++) {
                            game.visited[i] = false;
                        }
                        for (int i = 0; i < pts.length; i++) {
                            int tx = (unit.getX() + pts[i][0]) / game.tileSize;
                            int ty = (unit.getY() + pts[i][1]) / game.tileSize;
                            if (tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight) {
                                // Taken unless a floor probe is over ground, ground here also
                                // including hazardCode. In that case the unit lands at the else
                                // below, and only if falling.
                                if (!game.matches(tx, ty, 0) && !game.matches(tx, ty, emptyTile) && !game.matches(tx, ty, coinTileId)
                                        && !game.matches(tx, ty, ladderTile) && !game.matches(tx, ty, hazardCode) || i != 1 && i != 6 && i != 7) {
                                    if (!game.matches(tx, ty, hazardTile) && !game.matches(tx, ty, doorTile) && !game.matches(tx, ty, itemCode)) {
                                        if (game.matches(tx, ty, gateCode) && (i == 1 || i == 6 || i == 7)) {
                                            blocked = 1;
                                            if (i == 6) {
                                                unit.setSwing((byte) 0);
                                            } else if (i == 7) {
                                                unit.setSwing((byte) 1);
                                            }
                                        }
                                    } else {
                                        blocked = 1;
                                        game.visited[i] = true;
                                        if ((i == 0 || i == 4 || i == 5) && unit.getLastY() > unit.getY()) {
                                            // Pushes down so the ceiling probe sits at the bottom
                                            // edge of its tile, only when moving up.
                                            shiftY = (short) (game.tileSize * ty + game.tileSize - (unit.getY() + pts[i][1]));
                                        }
                                        if (i == 3 || i == 5 || i == 7) {
                                            // Pushes to one pixel before the tile's left edge.
                                            // Example: tileSize 24, tx 5, probe x 123 gives 120 -
                                            // 123 - 1 = -4, so the probe ends at 119.
                                            shiftX = (short) (game.tileSize * tx - (unit.getX() + pts[i][0]) - 1);
                                        }
                                        if (i == 2 || i == 4 || i == 6) {
                                            // Pushes to the tile's right edge. Example: probe x
                                            // 121 in column 5 gives 144 - 121 = 23.
                                            shiftX = (short) (game.tileSize * tx + game.tileSize - (unit.getX() + pts[i][0]));
                                        }
                                    }
                                } else if (unit.hasFlag(8) && unit.getDy() >= 0) {
                                    unit.setDy((short) 0);
                                    unit.clearFlag(8);
                                    unit.setY((short) (game.tileSize * ty + game.tileSize / 2 - pts[i][1]));
                                }
                            }
                        }
                        // A unit that landed this frame keeps its height even if a ceiling probe
                        // also hit.
                        if ((game.visited[0] || game.visited[4] || game.visited[5]) && shiftY != 0 && !unit.hasFlag(8)) {
                            shiftY = 0;
                        }
                        // Probes 0 and 1, 4 and 6, or 5 and 7 both hitting mean a wall down one
                        // side, so no vertical push.
                        if (game.visited[0] && game.visited[1] || game.visited[4] && game.visited[6] || game.visited[5] && game.visited[7]) {
                            shiftY = 0;
                        }
                        // Probes 2 and 3, 4 and 5, or 6 and 7 both hitting mean a ceiling or floor
                        // across, so no horizontal push.
                        if (game.visited[2] && game.visited[3] || game.visited[4] && game.visited[5] || game.visited[6] && game.visited[7]) {
                            shiftX = 0;
                        }
                        // Upward speed is dropped only on a ceiling hit with no wall pair present.
                        if ((game.visited[0] || game.visited[4] || game.visited[5]) && (!game.visited[4] || !game.visited[2])
                                && (!game.visited[5] || !game.visited[3]) && (!game.visited[2] || !game.visited[6])
                                && (!game.visited[3] || !game.visited[7]) && (!game.visited[4] || !game.visited[6])
                                && (!game.visited[5] || !game.visited[7]) && unit.getDy() < 0) {
                            unit.setDy((short) 0);
                        }
                        unit.setX((short) (unit.getX() + shiftX));
                        unit.setY((short) (unit.getY() + shiftY));
                        unit.setLastY(unit.getY());
                        // After the game ends, physics still runs but all walker AI stops.
                        if (!game.ended) {
                            if (unit.getType() == 28 && unit.hasFlag(4096)) {
                                if (unit.getSightY() <= 0) {
                                    // The decrement below still runs in the clearing frame, so
                                    // sightY ends at -1.
                                    unit.clearFlag(4096);
                                }
                                unit.setSightY((short) (unit.getSightY() - 1));
                                unit.setAnimation(2, false);
                            } else {
                                // Patrol runs only when grounded, active (flag 4) and not stunned
                                // (flag 512).
                                if (!unit.hasFlag(8) && unit.hasFlag(4) && !unit.hasFlag(512)) {
                                    if (unit.getMode() == 0) {
                                        if (blocked != 0) {
                                            int turned = 0;
                                            // swing 1 keeps a flag-16 unit from turning, and swing
                                            // 0 keeps an unflagged unit from turning. Types 9 and
                                            // 13 that do turn pause in mode 6 for 36 frames.
                                            if (unit.hasFlag(16) && unit.getSwing() != 1) {
                                                unit.clearFlag(16);
                                                turned = 1;
                                            } else if (!unit.hasFlag(16) && unit.getSwing() != 0) {
                                                unit.setFlag(16);
                                                turned = 1;
                                            }
                                            if (unit.getMode() != 6 && (unit.getType() == 9 || unit.getType() == 13) && turned != 0) {
                                                unit.setMode((byte) 6);
                                                unit.setTimer((short) 36);
                                            }
                                        }
                                        // Type 1 moves 4 px except in poses 10 and 12, and
                                        // refreshes its pose only on even bonusTimer values.
                                        if (unit.getType() == 1) {
                                            if (unit.getPose() != 10 && unit.getPose() != 12) {
                                                unit.setX((short) (unit.getX() + (unit.hasFlag(16) ? -4 : 4)));
                                            }
                                            if (game.bonusTimer % 2 == 0) {
                                                // keep the feet at the same height across the pose change
                                                int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                curPose = unit.setPose((byte) 0, true);
                                                unit.setFrames(collisionBoxes[curDir]);
                                                int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                            }
                                        } else if (!unit.hasFlag(262144)) {
                                            unit.setX((short) (unit.getX() + (unit.hasFlag(16) ? -3 : 3)));
                                            int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                            curPose = unit.setPose((byte) 0, true);
                                            unit.setFrames(collisionBoxes[curDir]);
                                            int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                            unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                        } else {
                                            int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                            curPose = unit.setPose((byte) 4, true);
                                            unit.setFrames(collisionBoxes[curDir]);
                                            int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                            unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                        }
                                    } else if (unit.getTimer() > 0 && unit.getMode() == 6) {
                                        int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                        curPose = unit.setPose((byte) 4, false);
                                        unit.setFrames(collisionBoxes[curDir]);
                                        int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                        unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                    } else if (unit.getTimer() == 0 && unit.getMode() == 6) {
                                        unit.setMode((byte) 0);
                                        if (unit.getHealth() > 0) {
                                            unit.setTimer((short) 24);
                                        }
                                    }
                                }
                                // Flag 262144 is cleared only after the walk step has read it, and
                                // the ranged branch below may set it again. The value set late in
                                // one frame is what stops walking in the next.
                                unit.clearFlag(262144);
                                // Stun lasts while count is positive. The decrement after clearing
                                // leaves count at -1.
                                if (unit.hasFlag(512)) {
                                    if (unit.getCount() <= 0) {
                                        unit.clearFlag(512);
                                    }
                                    unit.setCount((byte) (unit.getCount() - 1));
                                }
                                if (unit.hasFlag(1024)) {
                                    if (unit.getHealthTimer() == 0) {
                                        unit.clearFlag(1024);
                                        unit.setHealthTimer((byte) 6);
                                    }
                                    unit.setHealthTimer((byte) (unit.getHealthTimer() - 1));
                                    if (unit.getType() != 9 && unit.getType() != 13) {
                                        int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                        unit.setFrames(collisionBoxes[curDir]);
                                        int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                        unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                    }
                                }
                                // Blinks by toggling facing, then restores facing to true when the
                                // flash timer reaches 0.
                                if (unit.hasFlag(524288)) {
                                    unit.setFacing(!unit.isFacing());
                                    if (unit.getFlashTimer() == 0) {
                                        unit.clearFlag(524288);
                                        unit.setFacing(true);
                                    }
                                    unit.setFlashTimer((byte) (unit.getFlashTimer() - 1));
                                }
                                // Type 1 attacks only when the player is within 240 and its y lies
                                // inside this unit's box height.
                                if (unit.getType() == 1 && computeDistance(game.playerX[game.activeIndex], game.playerY[game.activeIndex], unit.getX(), unit.getY()) <= 240
                                        && game.playerY[game.activeIndex] > unit.getY() - collisionBoxes[curDir][curPose][3] / 2
                                        && game.playerY[game.activeIndex] < unit.getY() + collisionBoxes[curDir][curPose][3] / 2 && !unit.hasFlag(512)
                                        && unit.getHealth() > 0) {
                                    if (unit.getTimer() == 0 && blocked == 0) {
                                        if (game.playerX[game.activeIndex] + bounds[2] / 2 < unit.getX() && unit.hasFlag(16)
                                                || game.playerX[game.activeIndex] > unit.getX() && !unit.hasFlag(16)) {
                                            // attackReady is static, so every type 1 unit shares
                                            // it. Once one unit arms it, the next type 1 unit
                                            // checked proceeds even if the player is not in front
                                            // of it. Only a finished mode 1 or mode 2 attack
                                            // clears it.
                                            attackReady = true;
                                        }
                                        if (attackReady) {
                                            if (unit.getMode() == 0) {
                                                // Picks attack mode randomInt(2) + 1.
                                                unit.setMode((byte) (game.randomInt(2) + 1));
                                            } else if (unit.getMode() == 1) {
                                                int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setPose((byte) 3, false);
                                                unit.setFrames(collisionBoxes[curDir]);
                                                int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                                if (unit.isDone()) {
                                                    attackReady = false;
                                                    game.selectItem(23);
                                                    unit.setMode((byte) 0);
                                                    unit.setTimer((short) 24);
                                                    Actor shot;
                                                    // The shot starts 40 px ahead and 16 px below,
                                                    // moving 12 px per frame in the facing direction. It
                                                    // gets flag 16 only when moving toward negative x.
                                                    if ((shot = game.spawnActor((byte) 2, unit.getX() + (unit.hasFlag(16) ? -40 : 40),
                                                            unit.getY() + 16, unit.hasFlag(16) ? -12 : 12, 0)) != null
                                                            && unit.hasFlag(16)) {
                                                        shot.setFlag(16);
                                                    }
                                                }
                                            } else if (unit.getMode() == 2) {
                                                int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setPose((byte) 4, false);
                                                unit.setFrames(collisionBoxes[curDir]);
                                                int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                                if (unit.isDone()) {
                                                    attackReady = false;
                                                    unit.setMode((byte) 0);
                                                    unit.setTimer((short) 24);
                                                }
                                            }
                                        }
                                    } else if (blocked != 0 && unit.getHealth() > 0) {
                                        unit.setTimer((short) 24);
                                    }
                                } else if (unit.getType() != 9 && unit.getType() != 13
                                        || computeDistance(game.playerX[game.activeIndex], game.playerY[game.activeIndex], unit.getX(), unit.getY()) > 240
                                        || game.playerY[game.activeIndex] + bounds[3] / 2 <= unit.getY() - collisionBoxes[curDir][curPose][3] / 2
                                        || game.playerY[game.activeIndex] - bounds[3] / 2 >= unit.getY() + collisionBoxes[curDir][curPose][3] / 2
                                        || unit.getHealth() <= 0) {
                                    if (unit.getType() == 28 && game.playerY[game.activeIndex] > unit.getY() - collisionBoxes[curDir][curPose][3] / 2
                                            && game.playerY[game.activeIndex] < unit.getY() + collisionBoxes[curDir][curPose][3] / 2 && unit.getHealth() > 0) {
                                        // Type 28 swings (mode 1) once the horizontal gap is no
                                        // more than the two half-widths and it is idle with no
                                        // cooldown.
                                        if (computeDistance(unit.getX(), unit.getY(), game.playerX[game.activeIndex], unit.getY())
                                                <= collisionBoxes[curDir][curPose][2] / 2 + bounds[2] / 2 && unit.getMode() == 0 && unit.getTimer() == 0) {
                                            unit.setMode((byte) 1);
                                        }
                                        if (unit.getMode() == 1) {
                                            int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                            unit.setAnimation(4, false);
                                            unit.setFrames(collisionBoxes[curDir]);
                                            int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                            unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                            if (unit.isDone()) {
                                                unit.setMode((byte) 0);
                                                unit.setTimer((short) 12);
                                            }
                                        }
                                    } else if (unit.getTimer() == 0 && unit.getHealth() > 0 && unit.getMode() != 6) {
                                        unit.setMode((byte) 0);
                                        unit.setTimer((short) 24);
                                    }
                                } else {
                                    if (unit.getMode() == 6) {
                                        unit.setMode((byte) 0);
                                    }
                                    // For a flag-16 unit, the flag is set when the player's right
                                    // edge reaches x minus one full box width. For others, it is
                                    // set when the player's left edge is at or before x plus one
                                    // full box width.
                                    if (game.playerX[game.activeIndex] + bounds[2] / 2 >= unit.getX() - collisionBoxes[curDir][curPose][2] && unit.hasFlag(16)
                                            || game.playerX[game.activeIndex] - bounds[2] / 2 <= unit.getX() + collisionBoxes[curDir][curPose][2]
                                            && !unit.hasFlag(16)) {
                                        unit.setFlag(262144);
                                    } else {
                                        unit.clearFlag(262144);
                                    }
                                    if (unit.getTimer() == 0) {
                                        // The player must be fully past half the player's width on
                                        // the facing side, otherwise the unit turns (mode 1 branch
                                        // below).
                                        if (game.playerX[game.activeIndex] + bounds[2] / 2 < unit.getX() && unit.hasFlag(16)
                                                || game.playerX[game.activeIndex] - bounds[2] / 2 > unit.getX() && !unit.hasFlag(16)) {
                                            if (unit.getMode() == 0) {
                                                int roll;
                                                int nextMode;
                                                // Rolls below 5 pick mode 2, below 8 mode 3, and the
                                                // rest mode 1.
                                                if ((roll = game.randomInt(10)) < 5) {
                                                    nextMode = 2;
                                                } else if (roll < 8) {
                                                    nextMode = 3;
                                                } else {
                                                    nextMode = 1;
                                                }
                                                unit.setMode((byte) nextMode);
                                                int secondRoll;
                                                if (unit.getMode() == 3
                                                        && (secondRoll = game.randomInt(10)) > ((game.flags2[game.activeIndex] & 0x100) != 0 ? 8 : 4)) {
                                                    unit.setMode((byte) 4);
                                                }
                                                if (unit.getMode() == 2 && unit.getType() == 13) {
                                                    // Type 13 gets a random count of extra repeats of
                                                    // mode 2.
                                                    unit.setLivesLeft((byte) game.randomInt(3));
                                                }
                                            } else if (unit.getMode() == 1) {
                                                int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setPose((byte) 4, false);
                                                unit.setFrames(collisionBoxes[curDir]);
                                                int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                                unit.setMode((byte) 5);
                                                unit.setTimer((short) 12);
                                            } else if (unit.getMode() == 2) {
                                                int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setPose((byte) 1, false);
                                                unit.setFrames(collisionBoxes[curDir]);
                                                int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                                game.selectItem(28);
                                                if (unit.isDone()) {
                                                    // Type 13 repeats mode 2 after 6 frames while
                                                    // repeats remain. Otherwise it waits 24 frames.
                                                    if (unit.getType() == 13 && unit.getLivesLeft() > 0) {
                                                        unit.setLivesLeft((byte) (unit.getLivesLeft() - 1));
                                                        unit.setMode((byte) 2);
                                                        unit.setTimer((short) 6);
                                                    } else {
                                                        unit.setMode((byte) 0);
                                                        unit.setTimer((short) 24);
                                                    }
                                                } else if (unit.getPhase() == 1) {
                                                    // Type 9 fires type 10 and type 13 fires type 14,
                                                    // with offsets chosen per type. The 24-frame
                                                    // cooldown is set only if the spawn succeeded.
                                                    int offsetX = unit.getType() == 13 ? 25 : 44;
                                                    int offsetY = unit.getType() == 13 ? 22 : 20;
                                                    Actor shot;
                                                    if ((shot = game.spawnActor(unit.getType() == 9 ? (byte) 10 : (byte) 14,
                                                            unit.getX() + (unit.hasFlag(16) ? -offsetX : offsetX), unit.getY() - offsetY,
                                                            unit.hasFlag(16) ? -10 : 10, 0)) != null) {
                                                        if (unit.hasFlag(16)) {
                                                            shot.setFlag(16);
                                                        }
                                                        unit.setTimer((short) 24);
                                                    }
                                                }
                                            } else if (unit.getMode() == 3) {
                                                int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setPose((byte) 3, false);
                                                unit.setFrames(collisionBoxes[curDir]);
                                                int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                                game.selectItem(28);
                                                if (unit.isDone()) {
                                                    unit.setMode((byte) 5);
                                                    unit.setTimer((short) 6);
                                                } else if (unit.getPhase() == 2) {
                                                    int shotType = unit.getType() == 9 ? 10 : 14;
                                                    int offsetX = unit.getType() == 13 ? 20 : 35;
                                                    int offsetY = unit.getType() == 13 ? 6 : 3;
                                                    Actor shot;
                                                    if ((shot = game.spawnActor((byte) shotType, unit.getX() + (unit.hasFlag(16) ? -offsetX : offsetX),
                                                            unit.getY() - offsetY, unit.hasFlag(16) ? -12 : 12, 0)) != null) {
                                                        if (unit.hasFlag(16)) {
                                                            shot.setFlag(16);
                                                        }
                                                        unit.setTimer((short) 24);
                                                    }
                                                }
                                            } else if (unit.getMode() == 4) {
                                                int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setPose((byte) 2, false);
                                                unit.setFrames(collisionBoxes[curDir]);
                                                int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                                unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                                unit.setMode((byte) 5);
                                                unit.setTimer((short) 12);
                                            } else if (unit.getMode() == 5 && unit.getTimer() == 0) {
                                                unit.setMode((byte) 0);
                                                unit.setTimer((short) 0);
                                            }
                                        } else {
                                            // Turns to face the player. The next frame's mode 1
                                            // turns the pose and holds for 12 frames.
                                            unit.setMode((byte) 1);
                                            if (unit.hasFlag(16)) {
                                                if (game.playerX[game.activeIndex] > unit.getX()) {
                                                    unit.clearFlag(16);
                                                }
                                            } else if (game.playerX[game.activeIndex] <= unit.getX()) {
                                                unit.setFlag(16);
                                            }
                                        }
                                        // sometimes duck under an incoming player shot
                                        int dodge;
                                        // Rolls of 4 or more (not during a flash) check the first
                                        // 6 tracked shots. A live shot in front and within box
                                        // height makes the unit duck in mode 4.
                                        if ((dodge = game.randomInt(10) < 4 ? 0 : 1) != 0 && !unit.hasFlag(524288)) {
                                            for (int i = 0; i < 6; i++) {
                                                if ((game.enemyFlags[i] & 2) != 0 && (game.enemyX[i] < unit.getX() && unit.hasFlag(16)
                                                        || game.enemyX[i] > unit.getX() && !unit.hasFlag(16))
                                                        && game.enemyY[i] > unit.getY() - collisionBoxes[curDir][unit.getPose()][3] / 2
                                                        && game.enemyY[i] < unit.getY() + collisionBoxes[curDir][unit.getPose()][3] / 2) {
                                                    unit.setMode((byte) 4);
                                                    unit.setTimer((short) 12);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Flag 4 is cleared as soon as death starts, so other actors stop
                                // hitting it while pose 5 plays.
                                if (unit.getHealth() <= 0) {
                                    unit.clearFlag(1024);
                                    int footBefore = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                    unit.setPose((byte) 5, false);
                                    unit.setFrames(collisionBoxes[curDir]);
                                    int footAfter = unit.getY() + unit.getFrames()[1][1] - unit.getY();
                                    unit.setY((short) (unit.getY() - (footAfter - footBefore)));
                                    unit.clearFlag(4);
                                    if (unit.isDone()) {
                                        Actor drop;
                                        if ((drop = game.spawnActor((byte) 4, unit.getX() + box[0] + box[2] / 2, unit.getY(), 0, 0))
                                                != null) {
                                            drop.setTimer((short) 120);
                                            // Type 1 drops health 100 and the others drop 50, each
                                            // with a 120-frame timer.
                                            if (unit.getType() == 1) {
                                                drop.setHealth((short) 100);
                                            } else {
                                                drop.setHealth((short) 50);
                                            }
                                        }
                                        game.killCount++;
                                        unit.clearFlag(4);
                                        unit.clearFlag(2);
                                        if (unit.getType() == 28) {
                                            unit.die();
                                        }
                                        if ((game.alignment & 2) == 0) {
                                            game.alignment |= 2;
                                            endState = 1;
                                            game.message = getLabel(85);
                                            closeItem(findIndexByHAndType(11, 104));
                                            scoreDirty = true;
                                        }
                                    } else {
                                        // Holds facing true while dying so an earlier blink does
                                        // not freeze mid-toggle.
                                        unit.setFacing(true);
                                    }
                                }
                                // Any positive timer forces a living unit back to mode 0 unless it
                                // is in mode 5 or 6. Attack modes 1 to 4 therefore only last while
                                // the timer is 0, and setting the timer when a mode finishes
                                // starts a cooldown.
                                if (unit.getTimer() > 0) {
                                    unit.setTimer((short) (unit.getTimer() - 1));
                                    if (unit.getHealth() > 0 && unit.getMode() != 5 && unit.getMode() != 6) {
                                        unit.setMode((byte) 0);
                                    }
                                }
                            }
                        }
                    }
                }
                // Checked for every actor, updated or not. Alignment bit 0x80 makes label 127
                // appear only once: when a type 0 actor is first on screen, nothing is paused, and
                // the active player's flags2 has none of bits 0xd2.
                if ((alignment & 0x80) == 0 && isOnScreen(actor) && actor.getType() == 0 && !paused2 && (flags2[activeIndex] & 0xd2) == 0) {
                    alignment |= 0x80;
                    endState = 1;
                    message = getLabel(127);
                }
            }
        }
    }
}
