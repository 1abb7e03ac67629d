import javax.microedition.lcdui.Canvas;

public final class GameUtil extends Canvas implements Runnable, Offsets {

    private String[] labels2;
    private static int[] tileFlags;
    private static int[] heights;
    private static int counter;
    private static String hintText;
    public static ImageSet[] sprites;
    private static Sprite[] actorStates;
    private static byte endState;
    private static boolean[] flags;
    private static byte difficulty3;
    private byte[][] grid;
    private byte[][] itemPoints;
    private byte[][] doorPoints;
    private byte cellX;
    private byte cellY;
    private short tileSize;
    private byte activeIndex;
    private short[] playerX;
    private short[] playerY;
    private int[] flags2;
    public static short[][][] collisionBoxes;
    private short[][] hitboxes;
    private short cameraX;
    private short cameraY;
    private static int actorCount;
    private Actor player;
    private boolean paused2;
    private String message;
    private short goalX;
    private short goalY;
    private boolean finished;
    private static int gateCode;
    private static int emptyTile;

    // counts the timer down; once it runs out the actor is cleared and, in mode 12, the camera pans back to the active unit
    private void tick(Actor actor) {
        if (actor.hasBits(1024))
            actor.setMode((byte) 1, true);
        else
            actor.setMode((byte) 0, false);
        if (actor.kind != 1 || !actor.hasBits(1024))
            return;
        // While paused2 is set the timer holds and the actor is never cleared, though its mode is
        // still refreshed above.
        if (actor.timer > 0 && !paused2) {
            actor.timer--;
            return;
        }
        if (!paused2) {
            actor.clearBits(1024);
            actor.clearBits(4);
            actor.clearBits(2);
            if (difficulty3 == 12) {
                finished = false;
                // The pan target sits 48 units to one side of the active unit: -48 when flags2 bit
                // 4 is set, +48 otherwise.
                startCameraPan(actor.x, actor.y, playerX[activeIndex] + ((flags2[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex]);
            }
        }
    }

    // swaps in the collision box while keeping the bottom edge in place, and runs the one-time trigger for modes 4 and 12
    private void updateMovement(Actor actor, byte boxIndex, byte variant) {
        if (actor.delay > 0)
            actor.setMode((byte) 1, true);
        // Mode 11 never swaps the box or counts down the cooldown.
        if (actor.delay <= 0 && !paused2 && difficulty3 != 11) {
            actor.clearBits(1024);
            actor.clearBits(524288);
            actor.flagged = true;
            int v1 = actor.y + actor.offsets[1][1] - actor.y;
            actor.setMode((byte) 0, false);
            actor.setBox(collisionBoxes[boxIndex]);
            int v2 = actor.y + actor.offsets[1][1] - actor.y;
            // The y terms cancel, so v1 and v2 are the bottom offset before and after the box
            // swap; an offset going from 20 to 32 moves y up by 12.
            actor.y -= v2 - v1;
            // Bit 64 marks the trigger as done, so each branch below runs at most once per actor.
            if (actor.world.isLoaded() && !actor.hasBits(64)) {
                if (difficulty3 == 4) {
                    endState = 1;
                    message = getString2(113);
                    setHudFrames((byte) 1, (byte) 3);
                    actor.setBits(64);
                    spawnActorAlpha((byte) 16, cellX * tileSize + (tileSize / 2), cellY * tileSize + (tileSize / 2), 0, 0, 0);
                    startCameraPan(cameraX, cameraY, cellX * tileSize + (tileSize / 2), cellY * tileSize + (tileSize / 2));
                    advanceTurn();
                    closeItem(findIndexByHAndType(8, 104));
                    actorStates[0].setFrames(12, 1);
                    // Gate cells are written before door cells, so a cell listed in both ends up
                    // as emptyTile.
                    for (int i = 0; i < itemPoints.length; i++)
                        grid[itemPoints[i][0]][itemPoints[i][1]] = (byte) gateCode;
                    for (int j = 0; j < doorPoints.length; j++)
                        grid[doorPoints[j][0]][doorPoints[j][1]] = (byte) emptyTile;
                    snapshotState();
                } else if (difficulty3 == 12 && actor.cooldown <= 0) {
                    actor.setBits(64);
                    startCameraPan(goalX, goalY, playerX[activeIndex] + ((flags2[activeIndex] & 4) != 0 ? -48 : 48), playerY[activeIndex]);
                    for (int j = 0; j < itemPoints.length; j++)
                        grid[itemPoints[j][0]][itemPoints[j][1]] = (byte) gateCode;
                    for (int k = 0; k < doorPoints.length; k++)
                        grid[doorPoints[k][0]][doorPoints[k][1]] = (byte) emptyTile;
                    finished = false;
                }
            }
            if (actor.cooldown > 0)
                actor.cooldown--;
        }
        // Flagged flips every frame while bit 1024 is set; the frame that clears the bit leaves it
        // true.
        if (actor.hasBits(1024) && difficulty3 == 4) {
            actor.flagged = !actor.flagged;
            if (actor.timer <= 0) {
                actor.clearBits(1024);
                actor.clearBits(524288);
                actor.flagged = true;
            }
            // This still runs on the clearing frame, so timer can go below zero.
            actor.timer--;
        }
    }

    // keeps the actor placed beside the player; it is removed once the player leaves states 2 and 3
    private void updateCamera(Actor actor) {
        actor.setMode((byte) 1, false);
        if (actor.world.isLoaded()) {
            actor.clearBits(4);
            actor.clearBits(2);
            if (player != null) {
                player.clearBits(2048);
                player.setBits(4096);
                player.setBits(8192);
            }
        }
        if (player != null) {
            // The 55 + dx horizontal offset is mirrored when the player has bit 16.
            actor.x = (short) (player.x + (player.hasBits(16) ? -(55 + actor.dx) : 55 + actor.dx));
            actor.y = (short) (player.y - 58 + actor.dy);
            if (player.kind != 2 && player.kind != 3) {
                actor.clearBits(4);
                actor.clearBits(2);
            }
        }
    }

    // moves by dx/dy until the cooldown runs out, then removes the actor
    private void advanceFrame(Actor actor) {
        actor.setMode((byte) 0, true);
        actor.x += actor.dx;
        actor.y += actor.dy;
        if (actor.cooldown > 0) {
            if (player.delay <= 0) {
                actor.clearBits(4);
                actor.clearBits(2);
            }
            actor.cooldown--;
            return;
        }
        if (player != null)
            player.clearBits(8192);
        actor.clearBits(4);
        actor.clearBits(2);
    }

}
