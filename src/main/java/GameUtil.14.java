import javax.microedition.lcdui.Canvas;

public final class GameUtil extends Canvas implements Runnable, Offsets {
	private static String hintText;
	private String[] labels2;

	private short[] playerY;
	private short[] playerX;

	private static int[] tileFlags;

	private ImageSet hud;
	private int bonusTimer;

	public static short collisionBoxes[][][];

	private long lastTick;

	private static int emptyTile;
	private int killCount;

	private byte difficulty2;
	private static byte difficulty3;
	private static int ladderTile;

	private Actor bulletSprites[];
	private Actor doorActors[][];

	private static Sprite actorStates[];

	private static int hazardTile;

	private static int mapWidth;
	private boolean paused;

	private byte activeIndex;

	private boolean visited[];

	private byte candidateIndices[];

	private Actor[] actors;
	private Actor player;

	private short accelX[];
	private short accelY[];

	private short cameraX;
	private short cameraY;
	private short worldHeight;

	private byte deathTimer[];
	private byte enemyFlags[];

	private short enemyX[];
	private short enemyY[];

	private short[][][] gateData;
	private static int coinTileId;

	private int animSequences[][];

	private byte animIndex2[];

	private byte animSet2[];

	private static int frameTicks;

	private short tileSize;

	private short hitboxes[][];
	private static int heights[];

	private short bonusScore;

	private static byte endState;

	private static int mapHeight;

	private String message;

	private ImageSet imageSet;



	private void stepActor(Actor actor, int[] offsets, byte kind,
			byte variant, short[][] probes) {
		if (actor.timer <= 0) {
			if (actor.type != 23
					&& !(actor.type == 24 && actor.hasFlag(0x80))) {
				if (actor.type == 24 && actor.facingLeft) {
					actor.facingLeft = false;
					actor.addFlag(0x100000);
					actor.timer = 300;

					// The split-off child carries 0x80, so it takes the falling path below instead
					// of splitting again, and it keeps the parent's facing flag 16.
					Actor child = spawnActor((byte) 24, actor.x,
							actor.y, 0, 0);
					child.timer = 0;
					child.addFlag(0x80);
					child.addFlag(0x1000);

					if (actor.hasFlag(16)) {
						child.addFlag(16);
					}
				}
				return;
			}

			// Facing flips on every even bonusTimer tick while dying.
			if (bonusTimer % 2 == 0) {
				actor.facingLeft = !actor.facingLeft;
			}

			actor.setAnimation(3, false);

			// falling: gravity with the speed capped at 15
			if (actor.hasFlag(8)) {
				actor.velocityY += 4;
				if (actor.velocityY > 15) {
					actor.velocityY = 15;
				}
				actor.y = (short) (actor.y + actor.velocityY);
			}

			// Assumed airborne again each tick until a probe finds floor, so an actor that walks
			// off a ledge starts falling.
			actor.addFlag(8);

			int i;
			for (i = 0; i < visited.length; i++)
				visited[i] = false;

			for (i = 0; i < probes.length; i++) {
				int tileX = (int) ((actor.x + probes[i][0]) / tileSize);
				int tileY = (int) ((actor.y + probes[i][1]) / tileSize);

				boolean contact = tileX >= 0 && tileX < mapWidth
						&& tileY >= 0 && tileY < mapHeight
						&& (matches(tileX, tileY, 0)
								|| matches(tileX, tileY, emptyTile)
								|| matches(tileX, tileY, coinTileId) || matches(
									tileX, tileY, ladderTile))
						&& (i == 1 || i == 6 || i == 7);

				if (!contact || !actor.hasFlag(8)) {
					continue;
				}

				// Floor contact is ignored while the actor's bottom edge (y plus half its box
				// height) is at or above bonusScore minus one tile.
				if (actor.y + collisionBoxes[kind][variant][3] / 2 <= bonusScore
						- tileSize) {
					continue;
				}

				if (actor.velocityY >= 0) {
					actor.velocityY = 0;
					actor.removeFlag(8);

					// Snaps the bottom edge onto the tile's vertical centre: with tileSize 24,
					// tileY 5 and box height 20, y = 120 + 12 - 10 = 122.
					actor.y = (short) (tileY * tileSize
							+ tileSize / 2 - collisionBoxes[kind][variant][3]
							/ 2);
					// A spawned child arrives with 0x1000, so its first landing gives it a 36-tick
					// cooldown before the vanish check can remove it.
					if (actor.hasFlag(0x1000)) {
						actor.cooldown = 36;
						actor.removeFlag(0x1000);
					}

				}
			}

			// vanish once landed with no cooldown left, or after dropping below the world
			if ((!actor.hasFlag(8) && actor.cooldown == 0)
					|| actor.y - collisionBoxes[kind][variant][3] / 2 > worldHeight) {

				Actor deadActor = null;
				if ((deadActor = spawnActor((byte) 4, actor.x
						+ offsets[0] + offsets[2] / 2, actor.y, 0, 0)) != null) {
					deadActor.cooldown = 120;
					deadActor.timer = 150;
				}
				killCount++;
				actor.removeFlag(4);
				actor.removeFlag(2);
				actor.release();
			}

			if (actor.cooldown > 0) {
				actor.cooldown = (short) (actor.cooldown - 1);
			}

			actor.removeFlag(1024);
			return;
		}

		// Hit reaction started in updateEnemies: shots ticks down with one state per tick, then
		// 1024 and the hit-immunity flag 524288 are cleared together.
		if (actor.hasFlag(1024)) {
			if (actor.shots > 0) {
				actor.shots = (byte) (actor.shots - 1);
				if (actor.phase == 0) {
					actor.setState((byte) 1, true);
				} else {
					actor.setState((byte) 2, true);
				}
			} else {
				actor.removeFlag(1024);
				actor.removeFlag(524288);
				if (actor.phase == 0) {
					actor.setState((byte) 3, true);
				} else {
					actor.setState((byte) 5, true);
				}
			}
		}
	}

	private void updateHeroState(Actor actor) {
		if (bulletSprites[0].hasFlag(4) || bulletSprites[1].hasFlag(4)) {
			if (!actor.hasFlag(1024)) {
				return;
			}
			if (actor.shots > 0) {
				actor.shots = (byte) (actor.shots - 1);
				actor.setState((byte) 2, true);
				return;
			}
			actor.removeFlag(1024);
			actor.removeFlag(524288);
			actor.setAnimation(4, false);
			return;
		}

		if (!player.hasFlag(0x10000)) {
			actor.setAnimation(4, false);
			return;
		}

		actor.setAnimation(3, false);
		if (!actor.hasFlag(1024)) {
			return;
		}

		if (actor.shots > 0) {
			actor.shots = (byte) (actor.shots - 1);
			actor.setState((byte) 2, true);
		} else {
			actor.removeFlag(1024);
			actor.removeFlag(524288);
			actor.setAnimation(3, false);
		}
	}

	private void stepWalker(Actor actor, int[] offsets, byte kind,
			byte variant, int type) {
		if (actor.timer > 0) {
			if (actor.hasFlag(1024)) {
				if (actor.shots > 0) {
					actor.shots = (byte) (actor.shots - 1);
					actor.setState((byte) 7, true);
				} else {
					actor.removeFlag(1024);
					actor.removeFlag(524288);
					actor.setState((byte) 6, true);
				}
			} else {
				actor.setState((byte) 6, true);
			}

			// uses the first free slot: spawns only while on screen, then waits again
			if (actor.cooldown == 0) {
				for (int j = 0; j < 5; j++) {
					// A slot is reused only once its previous door actor no longer has flag 2.
					if (doorActors[actor.slot][j] != null
							&& doorActors[actor.slot][j].hasFlag(2)) {
						continue;
					}
					// The visible window is 120 pixels either side of cameraX and 160 above and
					// below cameraY.
					if (actor.x + collisionBoxes[kind][variant][2] / 2 > cameraX - 120
							&& actor.x - collisionBoxes[kind][variant][2] / 2 < cameraX
									+ 120
							&& actor.y + collisionBoxes[kind][variant][3] / 2 > cameraY - 160
							&& actor.y - collisionBoxes[kind][variant][3] / 2 < cameraY
									+ 160) {
						Actor doorActor;
						if ((doorActor = spawnActorFromIndex(type, (byte) 28,
								actor.x, actor.y, 0, 0)) != null) {
							if (playerX[activeIndex] < actor.x) {
								doorActor.addFlag(16);
							}
							doorActor.setState((byte) 2, false);
							doorActors[actor.slot][j] = doorActor;
							doorActor.addFlag(0x1000);
							doorActor.subType = 2;
							System.gc();
						}
					}

					// The cooldown is reset even when nothing was spawned, so only one slot is
					// tried per cooldown; randomInt(4) returning 2 gives 84 ticks.
					actor.cooldown = (short) (12 * (5 + randomInt(4)));
					break;
				}
			}

			if (actor.cooldown > 0) {
				actor.cooldown = (short) (actor.cooldown - 1);
			}
		} else if (!actor.hasFlag(64)) {
			// The first tick at zero timer only marks the walker dying; with cooldown 0 it is
			// removed on the next tick.
			actor.addFlag(64);
			actor.cooldown = 0;
			return;
		} else if (actor.cooldown > 0) {
			actor.facingLeft = !actor.facingLeft;
			actor.cooldown = (short) (actor.cooldown - 1);
			return;
		} else {
			killCount++;
			actor.removeFlag(4);
			actor.removeFlag(2);
			Actor deadActor;
			if ((deadActor = spawnActor((byte) 4, actor.x
					+ offsets[0] + offsets[2] / 2, actor.y, 0, 0)) != null) {
				deadActor.cooldown = 120;
				deadActor.timer = 100;
			}
			// At difficulty3 5, any type 27 actor still alive ends the game with endState 1 and a
			// count message.
			if (difficulty3 == 5) {
				int rabbits = 0;
				for (int j = 0; j < actors.length; j++)
					if (actors[j].hasFlag(4) && actors[j].hasFlag(2)
							&& (actors[j]).type == 27)
						rabbits++;

				if (rabbits > 0) {
					endState = 1;
					message = (new StringBuffer()).append(getString2(116))
							.append(" ").append(rabbits).toString();
					setHudFrames((byte) 1, (byte) 3);
				}
			}
		}
	}

	private byte nearestRivalIndex(int x, int y, int exclude) {
		int count = 0;

		// Below the player, searches for the rows above exclude and takes the nearest one;
		// otherwise it takes the nearest row below. Ties on the row are broken by distance to (x,
		// y). Returns -1 when no row qualifies. candidateIndices must hold gateData.length - 1
		// entries.
		if (y > playerY[activeIndex]) {
			for (int i = 0; i < gateData.length; i++) {
				if (i == exclude
						|| gateData[i][1][1] >= gateData[exclude][1][1])
					continue;

				if (count == 0
						|| gateData[i][1][1] > gateData[candidateIndices[0]][1][1]) {
					candidateIndices[0] = (byte) i;
					count = 1;
				} else if (gateData[i][1][1] == gateData[candidateIndices[0]][1][1]) {
					candidateIndices[count++] = (byte) i;
				}
			}

			if (count > 1) {
				int best = 0;
				for (int k = 0; k < count; k++) {
					if (computeDistance(x, y,
							gateData[candidateIndices[k]][1][0],
							gateData[candidateIndices[k]][1][1]) < computeDistance(
							x, y,
							gateData[candidateIndices[best]][1][0],
							gateData[candidateIndices[best]][1][1])) {
						best = k;
					}
				}

				candidateIndices[0] = candidateIndices[best];
			}
		} else {
			for (int i = 0; i < gateData.length; i++) {
				if (i == exclude
						|| gateData[i][1][1] <= gateData[exclude][1][1])
					continue;

				if (count == 0
						|| gateData[i][1][1] < gateData[candidateIndices[0]][1][1]) {
					candidateIndices[0] = (byte) i;
					count = 1;
				} else if (gateData[i][1][1] == gateData[candidateIndices[0]][1][1]) {
					candidateIndices[count++] = (byte) i;
				}
			}

			if (count > 1) {
				int best = 0;
				for (int k = 0; k < count; k++)
					if (computeDistance(x, y,
							gateData[candidateIndices[k]][1][0],
							gateData[candidateIndices[k]][1][1]) < computeDistance(
							x, y,
							gateData[candidateIndices[best]][1][0],
							gateData[candidateIndices[best]][1][1])) {
						best = k;
					}

				candidateIndices[0] = candidateIndices[best];
			}
		}

		if (count == 0) {
			return -1;
		}

		return candidateIndices[0];
	}

	private byte rivalBesideIndex(int exclude) {
		for (int i = 0; i < gateData.length; i++) {
			// Accepts only rows within one tile of exclude's row: for row 10, that is rows 9, 10
			// and 11.
			if (i == exclude
					|| gateData[i][1][1] / tileSize <= gateData[exclude][1][1]
							/ tileSize - 2
					|| gateData[i][1][1] / tileSize >= gateData[exclude][1][1]
							/ tileSize + 2) {
				continue;
			}

			// Returns the first entry that lies on the same side of exclude as the player.
			if (gateData[i][1][0] < gateData[exclude][1][0]
					&& playerX[activeIndex] < gateData[exclude][1][0]) {
				return (byte) i;
			} else if (gateData[i][1][0] >= gateData[exclude][1][0]
					&& playerX[activeIndex] >= gateData[exclude][1][0]) {
				return (byte) i;
			}
		}

		return -1;
	}

	private void updateEnemies() {
		for (int i = 0; i < 6; i++) {
			// Frames advance on even bonusTimer ticks only, but a projectile at -1 steps to frame
			// 0 at once. The index is then clamped to the last frame, and movement happens only
			// there.
			if (bonusTimer % 2 == 0) {
				animIndex2[i] = (byte) (animIndex2[i] + 1);
			} else if (animIndex2[i] == -1) {
				animIndex2[i] = (byte) (animIndex2[i] + 1);
			}

			if (animIndex2[i] > animSequences[animSet2[i]].length - 1) {
				animIndex2[i] = (byte) (animSequences[animSet2[i]].length - 1);
			}

			if ((enemyFlags[i] & 2) != 0
					&& animIndex2[i] == animSequences[animSet2[i]].length - 1) {
				enemyX[i] = (short) (enemyX[i] - accelX[i]);
				enemyY[i] = (short) (enemyY[i] - accelY[i]);

				// stops when leaving the view or on a hazard tile
				if (enemyX[i]
						- (imageSet.getWidth(animSequences[animSet2[i]][animIndex2[i]]) >> 1) >= cameraX - 120
						&& enemyX[i]
								- (imageSet
										.getWidth(animSequences[animSet2[i]][animIndex2[i]]) >> 1) <= cameraX + 120) {
					if (enemyY[i]
							- (imageSet.getHeight(animSequences[animSet2[i]][animIndex2[i]]) >> 1) >= cameraY - 160
							&& enemyY[i]
									- (imageSet
											.getHeight(animSequences[animSet2[i]][animIndex2[i]]) >> 1) <= cameraY + 160) {
						// Uses a fixed 24-pixel tile here, not tileSize.
						int tileX = (int) (enemyX[i] / 24);
						int tileY = (int) (enemyY[i] / 24);

						if (tileX > mapWidth - 1) {
							tileX = mapWidth - 1;
						}

						if (matches(tileX, tileY, hazardTile)) {
							// Clearing bit 2 stops the projectile; bit 8 with deathTimer 0 marks
							// it as hit.
							enemyFlags[i] = (byte) (enemyFlags[i] & 0xFFFFFFFD);
							enemyFlags[i] = (byte) (enemyFlags[i] | 8);
							deathTimer[i] = 0;
						}
					} else {
						enemyFlags[i] = (byte) (enemyFlags[i] & 0xFFFFFFFD);
					}
				} else {
					enemyFlags[i] = (byte) (enemyFlags[i] & 0xFFFFFFFD);
				}

				for (int j = 0; j < actors.length; j++) {
					Actor actor = actors[j];
					if (actor.hasFlag(4) && actor.hasFlag(2)
							&& actor.type != 2
							&& actor.type != 3
							&& actor.type != 4
							&& actor.type != 22
							&& actor.type != 18
							&& actor.type != 29
							&& actor.type != 16
							&& actor.type != 17
							&& actor.type != 6
							&& actor.type != 15
							&& !actor.hasFlag(524288)
							&& actor
									.overlaps(
											enemyX[i]
													- (imageSet
															.getWidth(animSequences[animSet2[i]][animIndex2[i]]) >> 1),
											enemyY[i]
													- (imageSet
															.getHeight(animSequences[animSet2[i]][animIndex2[i]]) >> 1),
											imageSet.getWidth(animSequences[animSet2[i]][animIndex2[i]]),
											imageSet.getHeight(animSequences[animSet2[i]][animIndex2[i]]))) {
						enemyFlags[i] = (byte) (enemyFlags[i] & 0xFFFFFFFD);
						enemyFlags[i] = (byte) (enemyFlags[i] | 8);
						deathTimer[i] = 0;
						// Types 24 and 25 take no direct damage. A left-facing 24 loses 30, and
						// otherwise the hit passes to the player, but only while no bullet sprite
						// is active and the player has 0x10000.
						if (actor.type != 25
								&& actor.type != 24) {
							short damage = 0;
							if (actor.type == 23) {
								damage = 30;
							} else if (activeIndex == 0) {
								damage = 20;
							} else {
								damage = 35;
							}

							actor.timer -= damage;
							// step cycles 0, 1, 2 to vary the hurt sound.
							actor.step = (actor.step + 1) % 3;

							if (actor.timer > 0) {
								cueAttackSound(actor.type, actor.step);
							} else {
								cueSound(actor.type);
							}
						} else if (actor.type == 24 && actor.facingLeft) {
							actor.timer -= 30;
							actor.step = (actor.step + 1) % 3;
							if (actor.timer > 0) {
								cueAttackSound(actor.type, actor.step);
							}
						} else if (!bulletSprites[0].hasFlag(4)
								&& !bulletSprites[1].hasFlag(4)
								&& player.hasFlag(0x10000)) {
							player.timer -= 30;
							player.step = (player.step + 1) % 3;
							if (player.timer > 0) {
								cueAttackSound(player.type, player.step);
							}
						}

						if (actor.hasFlag(524288)) {
							continue;
						}

						// Types 1 and 28 turn so that flag 16 is set when the player is to their
						// left; at an equal x the flag is left unchanged.
						if (actor.type == 1 || actor.type == 28) {
							if (actor.x < playerX[activeIndex]
									&& actor.hasFlag(16)) {
								actor.removeFlag(16);
							} else if (actor.x > playerX[activeIndex]
									&& !actor.hasFlag(16)) {
								actor.addFlag(16);
							}
						}

						// Starts the hit reaction; 524288 keeps this actor out of projectile hits
						// until the reaction ends.
						actor.addFlag(1024);
						actor.shots = 2;
						actor.addFlag(524288);
						actor.lastType = actor.shots;
					}
				}
			}
		}
	}
}
