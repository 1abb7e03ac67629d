import javax.microedition.lcdui.Canvas;

public final class GameUtil extends Canvas implements Runnable, Offsets {

	private static byte dataBuffer[];
	private static int xOffsets[];
	private static int tileOffsets[];
	private static int heights[];
	private static int difficulty;
	private static String hintText;
	private static String statusText2;
	private byte cheatPos;
	private static int frameTicks;
	private static int frameCounter;
	public static ImageSet sprites[];
	private static int bounds[];
	private boolean doubleSpeed;
	private int elapsedTicks;
	private static byte endState;
	private long lastTick;
	private static byte difficulty3;
	private static int mapWidth;
	private static int mapHeight;
	private short tileSize;
	private byte activeIndex;
	private short playerX[];
	private short playerY[];
	private short savedPos[];
	private short healthPoints[];
	private byte fallSpeed[];
	private int flags2[];
	private byte frameData[][][];
	private byte timer1[];
	private byte velocity[];
	private boolean visited[];
	private short cameraX;
	private short cameraY;
	private short halfX;
	private short halfY;
	private short worldWidth;
	private short worldHeight;
	private short actBoxes[][][];
	private Actor player;
	private int camStartX;
	private int frameCounter2;
	private int camTargetX;
	private int camTargetY;
	private boolean paused2;
	private byte camDirX;
	private byte camDirY;
	private int camStepX;
	private int camStepY;
	private boolean hardMode;
	private boolean dashReady;
	private short exitPosition[];
	private byte fontSize;
	private boolean debug;
	private byte textPosition;
	private String message;
	private boolean finished;
	private boolean fullRedraw;
	private static int ACT_UP;
	private static int ACT_DOWN;
	private static int ACT_MOVE_B;
	private static int ACT_MOVE_A;
	private static int bombX;
	private static int bombY;
	private static int emptyTile;
	private static int hazardTile;
	private static int coinTileId;
	private static int ladderTile;
	private static int enemyTileId;
	private static int blockerCode;
	private static int doorTileId;
	private static int coinTile;
	private static int doorTile;
	private static int itemCode;

	private void updatePhysics() {
		short dx = 0;
		short dy = 0;

		// reset all visited flags
		for (int i = 0; i < visited.length; i++) {
			visited[i] = false;
		}

		// process collision for each hitbox of the active actor
		for (int k = 0; k < actBoxes[activeIndex].length; k++) {
			// compute which tile cell the hitbox occupies + target cell
			int col = (playerX[activeIndex] + actBoxes[activeIndex][k][0]) / tileSize;
			int row = (playerY[activeIndex] + actBoxes[activeIndex][k][1]) / tileSize;
			// healthPoints is read here as the actor's Y from before this step (line 170 compares
			// it with playerY). The row it gives lets a fall be swept row by row.
			int prevRow = (healthPoints[activeIndex] + actBoxes[activeIndex][k][1]) / tileSize;

			// check if the cell is within level bounds
			if (col < 0 || col >= mapWidth ||
				row < 0 || row >= mapHeight) {
				// Cells outside the map are skipped, so the map edge never blocks or pushes the
				// actor.
				continue;
			}

			// find a row to block on

			int tile_ids[] =
			{
				emptyTile,
				0,
				coinTileId,
				ladderTile,
				enemyTileId,
				blockerCode,
				doorTileId,
				coinTile
			};

			int blockedRow = -1;

// Tile ids are tried in list order, so an earlier id found on any scanned row wins over a later id
// on a nearer row.
outer_1:	for (int i = 0; i < tile_ids.length; i++) {
				// When moving down past the old row, every row is checked. For example, prevRow 3
				// and row 5 check rows 3, 4 and 5, so a thin floor is not skipped in one frame.
				if (row > prevRow && prevRow >= 0) {
					// scan every row between the two positions
					for (int k1 = prevRow; k1 <= row; k1++) {
						if (hasTileAt(col, k1, tile_ids[i])) {
							blockedRow = k1;
							break outer_1;
						}
					}
				}
				else if (hasTileAt(col, row, tile_ids[i])) {
					blockedRow = row;
					break outer_1;
				}
			}

			// Only hitboxes 1, 6 and 7 can land the actor on the row found above.
			if (blockedRow != -1 && (k == 1 || k == 6 || k == 7)) {
				if ((flags2[this.activeIndex] & 0x2) != 0 && this.fallSpeed[this.activeIndex] >= 0 && (flags2[this.activeIndex] & 0x20) == 0) {
					if ((flags2[this.activeIndex] & 0x40) == 0 && (flags2[this.activeIndex] & 0x80) == 0) {
						flags2[this.activeIndex] &= ~0x2;
					}
					if ((flags2[this.activeIndex] & 0x40) != 0 || (flags2[this.activeIndex] & 0x80) != 0) {
						if (this.fallSpeed[this.activeIndex] > 0) {
							flags2[this.activeIndex] &= ~0x2;
							this.velocity[this.activeIndex] = -2;
						}
						// Bits 0x40 and 0x80 are cleared only once the matching animation
						// (frameData 2 or 3) sits on its last frame.
						if (this.timer1[this.activeIndex] == this.frameData[this.activeIndex][2].length - 1 && (flags2[this.activeIndex] & 0x40) != 0
								|| this.timer1[this.activeIndex] == this.frameData[this.activeIndex][3].length - 1 && (flags2[this.activeIndex] & 0x80) != 0) {
							if ((flags2[this.activeIndex] & 0x10) != 0) {
								if (this.velocity[this.activeIndex] == -2) {
									flags2[this.activeIndex] &= ~0x40;
									flags2[this.activeIndex] &= ~0x80;
									handleEvent(32);
								}
							} else {
								flags2[this.activeIndex] &= ~0x40;
								flags2[this.activeIndex] &= ~0x80;
								lookDirection(this.playerX[this.activeIndex], this.playerY[this.activeIndex], false);
							}
						}
					}
					if ((flags2[this.activeIndex] & 0x400) != 0) {
						this.velocity[this.activeIndex] = -2;
					}
					if (blockedRow == -1) {
						this.playerY[this.activeIndex] = (short)(this.tileSize * row + this.tileSize / 2 - this.bounds[3] / 2);
					} else {
						// This snaps the actor to the landing row. For example, tileSize 16, row 5
						// and bounds[3] 20 give 80 + 8 - 10 = 78.
						this.playerY[this.activeIndex] = (short)(this.tileSize * blockedRow + this.tileSize / 2 - this.bounds[3] / 2);
					}
				}
			} else if (hasTileAt(col, row, hazardTile) || hasTileAt(col, row, doorTile) || hasTileAt(col, row, itemCode)) {
				// visited records only which hitboxes touched a solid tile in this call. The pair
				// checks after the loop depend on it.
				this.visited[k] = true;
				if ((k == 0 || k == 4 || k == 5 )&& this.healthPoints[this.activeIndex] > this.playerY[this.activeIndex]) {
					// Used only while rising (old Y greater than new). It pushes the top down
					// below the tile: row 3, tileSize 16, playerY 60 and bounds[3] 20 give 64 - 50
					// = 14.
					dy = (short)(this.tileSize * row + this.tileSize - (this.playerY[this.activeIndex] - this.bounds[3] / 2));
				}
				if (k == 3 || k == 5 || k == 7) {
					// This aligns box 3 with the tile's left edge. Box 2 below aligns with the
					// right edge. Boxes 7 and 6 then shift a further 8 px.
					dx = (short)(this.tileSize * col - (this.playerX[this.activeIndex] + this.actBoxes[this.activeIndex][3][0]));
				}
				if (k == 2 || k == 4 || k == 6) {
					dx = (short)(this.tileSize * col + this.tileSize - (this.playerX[this.activeIndex] + this.actBoxes[this.activeIndex][2][0]));
				}
				if (k == 7) {
					dx += 8;
				}
				if (k == 6) {
					dx -= 8;
				}
			}

			if ((hasTileAt(col, row, coinTileId) || hasTileAt(col, row, enemyTileId)) && (k == 1 || k == 6 || k == 7)) {
				if (this.activeIndex == 0 && isDigitKey(ACT_DOWN) && !isPrintableKey(ACT_UP)) {
					resetFlags();
				}
				bombX = col;
				bombY = row;
				if (hasTileAt(col, row, enemyTileId)) {
					this.debug = true;
				}
				if (this.activeIndex == 0) {
					// Bit 8 of textPosition makes this message appear only the first time the
					// player lands here.
					if ((this.textPosition & 8) == 0) {
						this.textPosition |= 8;
						endState = 1;
						this.message = getString2(87);
					}
					this.dashReady = true;
				}
				if ((flags2[this.activeIndex] & 0x2) != 0 && this.fallSpeed[this.activeIndex] >= 0 && (flags2[this.activeIndex] & 0x20) == 0) {
					if ((flags2[this.activeIndex] & 0x40) == 0 && (flags2[this.activeIndex] & 0x80) == 0) {
						flags2[this.activeIndex] &= ~0x2;
					}
					if ((flags2[this.activeIndex] & 0x40) != 0 || (flags2[this.activeIndex] & 0x80) != 0) {
						if (this.fallSpeed[this.activeIndex] > 0) {
							flags2[this.activeIndex] &= ~0x2;
							this.velocity[this.activeIndex] = -2;
						}
						if (this.timer1[this.activeIndex] == this.frameData[this.activeIndex][2].length - 1 && (flags2[this.activeIndex] & 0x40) != 0
								|| this.timer1[this.activeIndex] == this.frameData[this.activeIndex][3].length - 1 && (flags2[this.activeIndex] & 0x80) != 0
								|| (flags2[this.activeIndex] & 0x10) != 0) {
							flags2[this.activeIndex] &= ~0x40;
							flags2[this.activeIndex] &= ~0x80;
							lookDirection(this.playerX[this.activeIndex], this.playerY[this.activeIndex], false);
						}
					}
					if ((flags2[this.activeIndex] & 0x400) != 0) {
						this.velocity[this.activeIndex] = -2;
					}
					this.playerY[this.activeIndex] = (short)(this.tileSize * row + this.tileSize / 2 - this.bounds[3] / 2);
				}
			}
			// This applies only in the 0x20 state and only once the actor is below the top edge of
			// the row.
			if ((hasTileAt(col, row, ladderTile) || hasTileAt(col, row, blockerCode)) && (flags2[this.activeIndex] & 0x20) != 0 && this.playerY[this.activeIndex] > row * this.tileSize) {
				bombX = col;
				bombY = row;
				if (this.velocity[this.activeIndex] != -2) {
					int dir = (flags2[this.activeIndex] & 0x4) != 0 ? -1 : 1;
					// The actor is placed 16 px from exitPosition[0], on the side opposite to
					// facing.
					this.playerX[this.activeIndex] = (short)(this.exitPosition[0] - 16 * dir);
				}
				this.velocity[this.activeIndex] = -2;
				// Bit 0x20 stays set until animation 5 reaches its last frame.
				if (this.timer1[this.activeIndex] == this.frameData[this.activeIndex][5].length - 1) {
					flags2[this.activeIndex] &= ~0x20;
				}
				if ((flags2[this.activeIndex] & 0x2) != 0 && this.fallSpeed[this.activeIndex] >= 0 && (flags2[this.activeIndex] & 0x20) == 0) {
					if ((flags2[this.activeIndex] & 0x40) == 0 && (flags2[this.activeIndex] & 0x80) == 0) {
						flags2[this.activeIndex] &= ~0x2;
					}
					if ((flags2[this.activeIndex] & 0x40) != 0 || (flags2[this.activeIndex] & 0x80) != 0) {
						if (this.fallSpeed[this.activeIndex] > 0) {
							flags2[this.activeIndex] &= ~0x2;
							this.velocity[this.activeIndex] = -2;
						}
						if (this.timer1[this.activeIndex] == this.frameData[this.activeIndex][2].length - 1 && (flags2[this.activeIndex] & 0x40) != 0
								|| this.timer1[this.activeIndex] == this.frameData[this.activeIndex][3].length - 1 && (flags2[this.activeIndex] & 0x80) != 0
								|| (flags2[this.activeIndex] & 0x10) != 0) {
							flags2[this.activeIndex] &= ~0x40;
							flags2[this.activeIndex] &= ~0x80;
							handleEvent(32);
						}
					}
					if ((flags2[this.activeIndex] & 0x400) != 0) {
						this.velocity[this.activeIndex] = -2;
					}
					this.playerY[this.activeIndex] = (short)(this.tileSize * row + this.tileSize / 2 - this.bounds[3] / 2);
				}
			}
		}

		// A head hit while not in state 0x2 cancels the vertical push.
		if ((this.visited[0] || this.visited[4] || this.visited[5]) && dy != 0 && (flags2[this.activeIndex] & 0x2) == 0) {
			dy = 0;
		}
		// Opposing boxes that are both blocked cancel each other's push, so the actor is not
		// shoved through a gap narrower than itself.
		if (this.visited[0] && this.visited[1] || this.visited[4] && this.visited[6] || this.visited[5] && this.visited[7]) {
			dy = 0;
		}
		if (this.visited[2] && this.visited[3] || this.visited[4] && this.visited[5] || this.visited[6] && this.visited[7]) {
			dx = 0;
		}
		// A head hit while rising stops upward speed, except when only corner pairs touched.
		if ((this.visited[0] || this.visited[4] || this.visited[5]) && (!this.visited[4] || !this.visited[2]) && (!this.visited[5] || !this.visited[3]) && (!this.visited[2] || !this.visited[6]) && (!this.visited[3] || !this.visited[7]) && (!this.visited[4] || !this.visited[6]) && (!this.visited[5] || !this.visited[7]) && this.fallSpeed[this.activeIndex] < 0) {
			this.fallSpeed[this.activeIndex] = 0;
		}

		this.playerX[this.activeIndex] += dx;
		this.playerY[this.activeIndex] += dy;
		// State 0x2 with no other state bit set switches to 0x400. savedPos keeps the position
		// where that began.
		if ((flags2[this.activeIndex] & 0x2) != 0 && (flags2[this.activeIndex] & 0x40) == 0 && (flags2[this.activeIndex] & 0x80) == 0 && (flags2[this.activeIndex] & 0x400) == 0 && (flags2[this.activeIndex] & 0x100) == 0 && (flags2[this.activeIndex] & 0x20) == 0 && (flags2[this.activeIndex] & 0x10) == 0 && (flags2[this.activeIndex] & 0x800) == 0 && (flags2[this.activeIndex] & 0x200) == 0) {
			flags2[this.activeIndex] |= 0x400;
			this.velocity[this.activeIndex] = -1;
			this.timer1[this.activeIndex] = -1;
			this.fallSpeed[this.activeIndex] = 0;
			this.savedPos[0] = this.playerX[this.activeIndex];
			this.savedPos[1] = this.playerY[this.activeIndex];
		}
		if ((flags2[this.activeIndex] & 0x10) != 0 && (flags2[this.activeIndex] & 0x2) != 0 && this.velocity[this.activeIndex] == -2) {
			this.velocity[this.activeIndex] = -1;
		}
		short pastCameraX = this.cameraX;
		short pastCameraY = this.cameraY;
		if (!this.finished) {
			int CAM_HORIZ_SPEED = 7;
			if (isDigitKey(ACT_MOVE_B) || isDigitKey(ACT_MOVE_A)) {
				CAM_HORIZ_SPEED = 10;
			}
			// The camera leads the actor by 48 px in the facing direction, where bit 0x4 means
			// facing left. It closes the gap at 7 px a step, 10 with a move key held, or double
			// that with doubleSpeed. It jumps straight to the target when it is within one step.
			if ((flags2[this.activeIndex] & 0x4) == 0 && this.playerX[this.activeIndex] > this.cameraX - 48) {
				if (this.playerX[this.activeIndex] > this.cameraX - 48 + ((flags2[this.activeIndex] & 0x20) != 0 ? this.fontSize : (byte) CAM_HORIZ_SPEED)) {
					this.cameraX += (flags2[this.activeIndex] & 0x20) != 0 ? CAM_HORIZ_SPEED + this.fontSize : CAM_HORIZ_SPEED * (this.doubleSpeed ? 2 : 1);
				} else {
					this.cameraX = (short)(this.playerX[this.activeIndex] + 48);
				}
			} else if ((flags2[this.activeIndex] & 0x4) == 0) {
				this.cameraX = (short)(this.playerX[this.activeIndex] + 48);
			} else if ((flags2[this.activeIndex] & 0x4) != 0 && this.playerX[this.activeIndex] < this.cameraX + 48) {
				if (this.playerX[this.activeIndex] < this.cameraX + 48 - ((flags2[this.activeIndex] & 0x20) != 0 ? this.fontSize : (byte) CAM_HORIZ_SPEED)) {
					this.cameraX -= (flags2[this.activeIndex] & 0x20) != 0 ? CAM_HORIZ_SPEED + this.fontSize : CAM_HORIZ_SPEED * (this.doubleSpeed ? 2 : 1);
				} else {
					this.cameraX = (short)(this.playerX[this.activeIndex] - 48);
				}
			} else if ((flags2[this.activeIndex] & 0x4) != 0) {
				this.cameraX = (short)(this.playerX[this.activeIndex] - 48);
			}
			// This is a vertical dead zone of ±9 px around the camera.
			if (this.playerY[this.activeIndex] > this.cameraY + 9) {
				this.cameraY = (short)(this.playerY[this.activeIndex] - 9);
			} else if (this.playerY[this.activeIndex] < this.cameraY - 9) {
				this.cameraY = (short)(this.playerY[this.activeIndex] + 9);
			}
		}
		// While the hard-mode type 22 actor is dead, the camera centres on it. An active pan below
		// still overrides this.
		if (this.hardMode && this.player != null && this.player.type == 22 && this.player.hp <= 0 && !this.paused2) {
			this.cameraX = this.player.x;
			this.cameraY = this.player.y;
		}
		// scripted camera pan, positions kept in thousandths
		if (this.paused2) {
			// camStartX and frameCounter2 hold the pan's x and y.
			this.camStartX += this.camStepX * this.camDirX;
			this.frameCounter2 += this.camStepY * this.camDirY;
			if (this.camDirX < 0) {
				// An overshoot is snapped to exactly target × 1000, so the division equals the
				// target. For example, target 200, step 3500 and dir -1 take 202000 to 198500, and
				// 198 ≤ 200 gives 200000.
				if (this.camStartX / 1000 <= this.camTargetX) {
					this.camStartX = this.camTargetX * 1000;
				}
			} else if (this.camStartX / 1000 >= this.camTargetX) {
				this.camStartX = this.camTargetX * 1000;
			}
			if (this.camDirY < 0) {
				if (this.frameCounter2 / 1000 <= this.camTargetY) {
					this.frameCounter2 = this.camTargetY * 1000;
				}
			} else if (this.frameCounter2 / 1000 >= this.camTargetY) {
				this.frameCounter2 = this.camTargetY * 1000;
			}
			if (this.camStartX / 1000 == this.camTargetX && this.frameCounter2 / 1000 == this.camTargetY) {
				// For difficulty3 4 or 5, arriving at the target starts a second pan back to the
				// actor's lead point.
				if ((this.difficulty3 == (byte)4 || this.difficulty3 == (byte)5) && this.camTargetX != this.playerX[this.activeIndex] + ((flags2[this.activeIndex] & 0x4) != 0 ? -48 : 48) && this.camTargetY != this.playerY[this.activeIndex]) {
					this.startCameraPan(this.camTargetX, this.camTargetY, this.playerX[this.activeIndex] + ((flags2[this.activeIndex] & 0x4) != 0 ? -48 : 48), this.playerY[this.activeIndex]);
					if (this.difficulty3 == (byte)5) {
						endState = 1;
						this.message = getString2(115);
						this.setHudFrames((byte)1, (byte)3);
						this.paused2 = false;
					}
					try {
						Thread.sleep(1000L);
					} catch (Exception ex) {
						new StringBuffer().append("Thread sleep error: ").append(ex);
					}
				} else {
					this.paused2 = false;
				}
				if (this.fullRedraw) {
					this.fullRedraw = false;
				}
			}
			this.cameraX = (short)(this.camStartX / 1000);
			this.cameraY = (short)(this.frameCounter2 / 1000);
		}
		// The camera centre is kept 120 and 160 px from the world edges, half of the 240 by 320
		// sizes tested below.
		if (this.cameraX < 120) {
			this.cameraX = 120;
		} else if (this.cameraX > this.worldWidth - 120) {
			this.cameraX = (short)(this.worldWidth - 120);
		}
		if (this.cameraY < 160) {
			this.cameraY = 160;
		} else if (this.cameraY > this.worldHeight - 160) {
			this.cameraY = (short)(this.worldHeight - 160);
		}
		// A world smaller than those sizes gets a fixed centre. This overrides the clamp above,
		// whose upper bound would fall below its lower one.
		if (this.worldWidth < 240) {
			this.cameraX = 120;
		}
		if (this.worldHeight < 320) {
			this.cameraY = 160;
		}
		// halfX and halfY follow at half the camera motion. Integer division truncates, so a 7 px
		// move adds 3.
		this.halfX += (this.cameraX - pastCameraX) / 2;
		this.halfY += (this.cameraY - pastCameraY) / 2;
		// Hitboxes are rebuilt only after position and camera are final for this step.
		this.computeHitBoxes();
		this.updateActors();
		this.updateEnemies();
	}

}
