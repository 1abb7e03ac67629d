import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameUtil extends Canvas implements Runnable, Offsets {
	private static int mode;
	private String[] textLines;
	private static int scrollOffset;
	private static String appTitle;
	private static short[] hintGlyphs;
	private static int[] tableData;
	private static int counter;
	private static String statusText;
	private static String[] menuItems;
	private static String titleText;
	private byte stageIndex;
	private byte stageStep;
	private static int loadStep;
	private static Sprite[] fonts;
	private Sprite backLayer;
	private Sprite cursorSprite;
	private Sprite background;
	private static byte endState;
	private static byte confirmState;
	private static byte subState;
	private Menu menu;
	private static byte levelIndex;
	private byte activeIndex;
	private short[] playerX;
	private short[] playerY;
	private short[] savedPos;
	private byte[] animDelay;
	private int[] flags2;
	private byte[] actorFrames;
	private byte[] animTimer2;
	private byte[][][] frameData;
	private byte[] animFrame2;
	private byte[] fallSpeed;
	private int[] health;
	private int timerValue;
	private short[][][] boxOffsets;
	private static int originX;
	private static int originY;
	private byte shots;
	private short[] enemyX;
	private short[] enemyY;
	private byte[] enemyFlags;
	private byte[] enemyTargets;
	private byte[] animSet2;
	private byte ammoCount2;
	private boolean paused2;
	private boolean hardMode;
	private boolean bossActive;
	private byte volume;
	private boolean chargeLocked;
	private boolean blockInput;
	private boolean pendingSave;
	private boolean dashReady;
	private boolean ended;
	private int jumpTimer;
	private byte attack;
	private byte alertOffset;
	private boolean attacked;
	private static int ACT_LEFT;
	private static int ACT_RIGHT;
	public static int ACT_SPECIAL;
	private static int ACT_UP;
	private static int ACT_FIRE;
	private static int ACT_DOWN;
	private static int ACT_START;
	private static int ACT_MOVE_B;
	private static int ACT_MOVE_A;
	private static int ACT_CONFIRM;
	private static long lastSpawnMs;
	private int currentPose;
	private static boolean scrollUpAllowed;
	private static boolean bottomHintVisible;
	public static Graphics screenGraphics = null;
	private static Graphics offscreenGraphics = null;
	private static Graphics paintGraphics = null;
	static boolean initialized;
	static int quitState;
	private static long nowMs;
	private static boolean repaintDone;
	static int screenWidth = 240;
	static int screenHeight = 320;
	private static Display display;
	private static boolean firstRun;
	private static MIDlet midlet;
	private static int frameDelay = 66;
	private long lastFrameMs;
	private static int lastKey = -1;
	static int drawLayer;
	private static long baseTime;
	private static int totalMs;
	private static int frameCount;
	private static byte[] prevKeys;
	private static byte[] keyPending;
	private static int shakeTimer;
	private static Hashtable keyMap;
	private static Hashtable buttonMap;
	private static int keyCount = 24;
	private static Random rng;
	private static byte[][] cacheData;
	private static boolean effectsEnabled = true;
	private static int cachedMask;

	private void updateHero() {

		// A dead actor gets jumpTimer -1 before the early return, so no jump counting carries
		// over.
		if (health[activeIndex] <= 0)
			jumpTimer = -1;
		if (paused2 || ended || health[activeIndex] <= 0)
			return;

		if (isDigitKey(ACT_SPECIAL) && (flags2[activeIndex] & (512 | 1024 | 2048 | 32)) == 0) {
			if ((flags2[activeIndex] & (128 | 64 | 16 | 2)) == 0) {
				flags2[activeIndex] |= 256;
				flags2[activeIndex] &= ~4096;
			}

		} else if (!isDigitKey(ACT_CONFIRM)) {
			flags2[activeIndex] &= ~256;
		}

		if (isDigitKey(ACT_LEFT) && (flags2[activeIndex] & (512 | 2048 | 32)) == 0
				&& (flags2[activeIndex] & 8) == 8) {
			if ((flags2[activeIndex] & 256) == 0) {
				int speedBonus = 0;
				if ((flags2[activeIndex] & 16) == 16 && (flags2[activeIndex] & 2) == 2) {
					flags2[activeIndex] &= ~64;
					flags2[activeIndex] |= 128;
					speedBonus = 4;
				}

				// The step is 7 px per frame. When bit 64 or bit 1024 is set it drops to 3, or to
				// 7 when the 16-and-2 case above also added 4.
				playerX[activeIndex] -= ((flags2[activeIndex] & 64) == 0 && (flags2[activeIndex] & 1024) == 0) ? 7
						: (3 + speedBonus);
				if ((flags2[activeIndex] & (128 | 64 | 1024)) == 0) {
					if (!hardMode) {
						if (!isDigitKey(ACT_UP)) {
							if (currentPose == 21) {
								setPoseKeepingFrame(0, true, true);
							} else
								setPose(0, true);
						} else {
							if (currentPose == 0) {
								setPoseKeepingFrame(21, true, true);
							} else
								setPose(21, true);
						}

					} else
						setPose(0, true);
				}

				attacked = true;
			}

			flags2[activeIndex] &= ~4096;
			// Moving left sets bit 4 and moving right clears it. Shot direction and offsets below
			// read this bit.
			flags2[activeIndex] |= 4;

		} else if (isDigitKey(ACT_RIGHT) && (flags2[activeIndex] & (512 | 2048 | 32)) == 0
				&& (flags2[activeIndex] & 8) == 8) {
			if ((flags2[activeIndex] & 256) == 0) {
				int speedBonus = 0;
				if ((flags2[activeIndex] & 16) == 16 && (flags2[activeIndex] & 2) == 2) {
					flags2[activeIndex] &= ~64;
					flags2[activeIndex] |= 128;

					speedBonus = 4;

				}

				playerX[activeIndex] += ((flags2[activeIndex] & 64) == 0 && (flags2[activeIndex] & 1024) == 0) ? 7
						: (3 + speedBonus);

				if ((flags2[activeIndex] & (128 | 64 | 1024)) == 0) {
					if (!hardMode) {
						if (!isDigitKey(ACT_UP)) {

							if (currentPose == 21) {
								setPoseKeepingFrame(0, true, true);
							} else
								setPose(0, true);
						} else {
							if (currentPose == 0) {
								setPoseKeepingFrame(21, true, true);
							} else
								setPose(21, true);

						}

					} else
						setPose(0, true);
				}

				attacked = true;
			}

			flags2[activeIndex] &= ~4;
			flags2[activeIndex] &= ~4096;

		}

		if (!dashReady
				&& (isDigitKey(ACT_UP) || isDigitKey(ACT_DOWN))
				&& ((flags2[activeIndex] & 224) == 0
						|| ((flags2[activeIndex] & 16) == 16
								&& ((flags2[activeIndex] & 192) == 0 || (flags2[activeIndex] & 2) == 2)))
				&& (flags2[activeIndex] & 3584) == 0 && shots == 0) {

			selectItem(14);

			// Takes the first of the 6 slots with neither bit 2 nor bit 8 set. If every slot is
			// busy, nothing is spawned and shots stays 0.
			for (int slot = 0; slot < 6; slot++) {

				if ((enemyFlags[slot] & 10) == 0) {

					enemyFlags[slot] |= 2;

					int offset;

					if ((flags2[activeIndex] & 4) == 4) {

						enemyFlags[slot] |= 4;

						// For actor 0 the offset is 60 when bit 16 is set and 17 otherwise; for
						// actor 1 it is 5. The sign is negated when bit 4 is set, for example -60.
						offset = -((activeIndex == 0) ? (((flags2[activeIndex] & 16) == 16) ? 60 : 17) : 5);

					} else {

						enemyFlags[slot] &= ~4;

						offset = (activeIndex == 0) ? (((flags2[activeIndex] & 16) == 16) ? 60 : 17) : 5;

					}

					short shotOffset = (short) offset;

					if ((flags2[activeIndex] & 256) == 256)
						enemyX[slot] = (short) (playerX[activeIndex] + shotOffset);
					else
						enemyX[slot] = playerX[activeIndex];
					// The spawn height above the actor is 0 or 4 with bit 256 set, and 18 or 22
					// without it, for actor 0 or actor 1.
					enemyY[slot] = (short) (playerY[activeIndex]
							- (((flags2[activeIndex] & 256) == 256)
									? ((activeIndex == 0) ? 0 : 4)
									: ((activeIndex == 0) ? 18 : 22)));

					// In hard mode the position is overwritten with a fixed offset chosen by
					// movement state. The horizontal offset is negated when bit 4 is set.
					if (hardMode) {
						int dx;
						int dy;
						if ((flags2[activeIndex] & 64) == 64 || (flags2[activeIndex] & 128) == 128) {
							dx = ((flags2[activeIndex] & 4) == 4) ? (-50) : (50);
							dy = 12;
						} else if (isDigitKey(ACT_LEFT) || isDigitKey(ACT_RIGHT)) {
							dx = ((flags2[activeIndex] & 4) == 4) ? (-66) : 66;
							dy = 3;
						} else {
							dx = ((flags2[activeIndex] & 4) == 4) ? (-60) : 60;
							dy = 22;
						}

						enemyX[slot] = (short) (playerX[activeIndex] + dx);
						enemyY[slot] = (short) (playerY[activeIndex] - dy);

					}

					layoutSprite(slot);

					enemyTargets[slot] = -1;

					animSet2[slot] = activeIndex;

					// shots delays the next spawn, because spawning requires shots == 0. It is 3
					// for actor 0 and 6 for actor 1, and 10 in hard mode on any level except 14.
					shots = (byte) ((activeIndex == 0) ? 3 : 6);

					flags2[activeIndex] &= ~4096;
					if (hardMode && levelIndex != 14) {
						shots = 10;
					}

					break;
				}

			}

		}

		if ((isPrintableKey(ACT_MOVE_A) || isPrintableKey(ACT_MOVE_B))
				&& (flags2[activeIndex] & 3872) == 0) {

			if ((flags2[activeIndex] & 194) == 0) {
				jumpTimer = 0;
				if (!hardMode) {
					animDelay[activeIndex] = -14;
				} else {
					animDelay[activeIndex] = -20;
				}

				flags2[activeIndex] |= 2;
				flags2[activeIndex] |= 128;

				fallSpeed[activeIndex] = -1;

				animFrame2[activeIndex] = 0;

				flags2[activeIndex] &= ~4096;

				savedPos[0] = playerX[activeIndex];
				savedPos[1] = playerY[activeIndex];

				if ((flags2[activeIndex] & 16) == 0) {

					selectItem(21);

				} else {

					selectItem(35);
					if (isPrintableKey(ACT_MOVE_A)) {
						flags2[activeIndex] |= 4;
					} else if (isPrintableKey(ACT_MOVE_B)) {
						flags2[activeIndex] &= ~4;
					}

				}

			} else

			if ((flags2[activeIndex] & 2) == 2 && (flags2[activeIndex] & 16) == 16) {
				boolean facingPressed = false;
				if ((isPrintableKey(ACT_MOVE_A) && (flags2[activeIndex] & 4) == 4)
						|| (isPrintableKey(ACT_MOVE_B) && (flags2[activeIndex] & 4) == 0))
					facingPressed = true;
				if (facingPressed) {
					if (!bossActive) {
						// Setting bossActive needs volume above 0 and chargeLocked false, while
						// clearing it needs neither. A fallSpeed of -2 is reset to -1 either way.
						if (volume > 0 && !chargeLocked) {
							bossActive = true;
							animDelay[activeIndex] = -1;
						}
						if (fallSpeed[activeIndex] == -2)
							fallSpeed[activeIndex] = -1;

					} else
						bossActive = false;
				}
			}

		}

		if (isDigitKey(ACT_MOVE_A)
				&& (flags2[activeIndex] & 8) == 8 && (flags2[activeIndex] & 2) == 2
				&& (flags2[activeIndex] & (512 | 2048 | 32)) == 0) {
			if ((flags2[activeIndex] & 256) == 0) {

				if ((flags2[activeIndex] & 16) == 16) {
					flags2[activeIndex] &= ~64;
					flags2[activeIndex] |= 128;
				}
				int step = isDigitKey(ACT_LEFT) ? 3 : 10;

				if (isDigitKey(ACT_LEFT)) {
					if (!bossActive) {
						playerX[activeIndex] -= step;
					}

				} else if (!bossActive) {
					playerX[activeIndex] -= step;
				} else if (!isDigitKey(ACT_RIGHT)) {
					flags2[activeIndex] &= ~128;
					flags2[activeIndex] |= 64;
				}

				attacked = true;
			}
			if (!bossActive)
				flags2[activeIndex] |= 4;
			flags2[activeIndex] &= ~4096;

		}

		if (isDigitKey(ACT_MOVE_B) && (flags2[activeIndex] & 8) == 8
				&& (flags2[activeIndex] & 2) == 2 && (flags2[activeIndex] & (512 | 2048 | 32)) == 0) {

			if ((flags2[activeIndex] & 256) == 0) {

				if ((flags2[activeIndex] & 16) == 16) {

					flags2[activeIndex] &= ~64;
					flags2[activeIndex] |= 128;

				}
				int step = isDigitKey(ACT_RIGHT) ? 3 : 10;

				if (isDigitKey(ACT_RIGHT)) {
					if (!bossActive) {
						playerX[activeIndex] += step;
					}

				} else if (!bossActive) {
					playerX[activeIndex] += step;
				} else if (!isDigitKey(ACT_LEFT)) {

					flags2[activeIndex] &= ~128;
					flags2[activeIndex] |= 64;

				}

				attacked = true;
			}
			if (!bossActive)
				flags2[activeIndex] &= ~4;

			flags2[activeIndex] &= ~4096;

		}

		// Only actor 0 can use this, and only with bit 2 and all bits in 4080 clear.
		if (isDigitKey(ACT_START) && (flags2[activeIndex] & 4080) == 0 && (flags2[activeIndex] & 2) == 0
				&& activeIndex == 0) {

			long l = System.currentTimeMillis();
			// At most one use every 1.5 seconds.
			if (ammoCount2 > 0 && (l - lastSpawnMs) >= 1500) {
				lastSpawnMs = l;
				animFrame2[activeIndex] = 0;
				flags2[activeIndex] &= ~4096;
				flags2[activeIndex] |= 512;
			}

		}

		if (isPrintableKey(ACT_FIRE) && (flags2[activeIndex] & 3872) == 0) {
			if ((flags2[activeIndex] & 194) == 0) {

				jumpTimer = 0;

				if (!hardMode) {
					animDelay[activeIndex] = -14;
				} else {
					animDelay[activeIndex] = -20;
				}

				flags2[activeIndex] |= 2;

				if (isDigitKey(ACT_LEFT) || isDigitKey(ACT_RIGHT)) {

					flags2[activeIndex] |= 128;
				} else {
					flags2[activeIndex] |= 64;
				}
				fallSpeed[activeIndex] = -1;

				animFrame2[activeIndex] = 0;

				flags2[activeIndex] &= ~4096;

				savedPos[0] = playerX[activeIndex];
				savedPos[1] = playerY[activeIndex];

				if ((flags2[activeIndex] & 16) == 0) {

					selectItem(21);

				} else {

					selectItem(35);

				}

			} else if ((flags2[activeIndex] & 2) == 2 && (flags2[activeIndex] & 16) == 16) {

				if (!bossActive) {
					if (volume > 0 && !chargeLocked) {
						bossActive = true;

						animDelay[activeIndex] = -1;
					}
					if (fallSpeed[activeIndex] == -2)
						fallSpeed[activeIndex] = -1;

				} else
					bossActive = false;
			}

		}

		if (isPrintableKey(ACT_SPECIAL) && (flags2[activeIndex] & 2) == 2 && (flags2[activeIndex] & 16) == 16
				&& bossActive) {

			bossActive = false;
		}

		// jumpTimer counts frames while a jump key is held. From the fifth frame on it stays at
		// -1, and releasing every jump key also resets it to -1.
		if (isDigitKey(ACT_MOVE_A) || isDigitKey(ACT_MOVE_B) || isDigitKey(ACT_FIRE)) {
			if (jumpTimer != -1) {
				jumpTimer++;

				if (jumpTimer >= 5)
					jumpTimer = -1;
			}

		} else {
			jumpTimer = -1;
		}

		if (!blockInput && !(pendingSave && activeIndex == 1) && isDigitKey(ACT_CONFIRM)
				&& (flags2[activeIndex] & 3616) == 0) {

			if ((flags2[activeIndex] & 210) == 0) {

				flags2[activeIndex] &= ~4096;
				flags2[activeIndex] |= 256;

				if (shots == 0) {

					selectItem(14);

					for (int slot = 0; slot < 6; slot++) {

						if ((enemyFlags[slot] & 10) == 0) {

							enemyFlags[slot] |= 2;

							int offset;

							if ((flags2[activeIndex] & 4) == 4) {

								enemyFlags[slot] |= 4;

								offset = -((activeIndex == 0) ? (((flags2[activeIndex] & 16) == 16) ? 60 : 17) : 5);

							} else {

								enemyFlags[slot] &= ~4;

								offset = (activeIndex == 0) ? (((flags2[activeIndex] & 16) == 16) ? 60 : 17) : 5;

							}

							enemyX[slot] = (short) (playerX[activeIndex] + (short) offset);
							enemyY[slot] = (short) (playerY[activeIndex]
									- (((flags2[activeIndex] & 256) == 256)
											? ((activeIndex == 0) ? 0 : 4)
											: ((activeIndex == 0) ? 18 : 22)));

							layoutSprite(slot);

							enemyTargets[slot] = -1;

							animSet2[slot] = activeIndex;

							shots = (byte) ((activeIndex == 0) ? 3 : 6);

							break;

						}

					}

				}
			}

		} else if (!isDigitKey(ACT_SPECIAL)) {
			flags2[activeIndex] &= ~256;
		}

		// When the actor is idle this frame (no movement, ACT_UP not held, bit 8 set, no bits of
		// 8162 set), both actors' frames and timers are reset and bit 16384 is set.
		if (endState != 1 && !attacked && !isDigitKey(ACT_UP) && (flags2[activeIndex] & 8) == 8
				&& (flags2[activeIndex] & 8162) == 0) {

			actorFrames[0] = (byte) (((flags2[0] & 16) == 16) ? 11 : 25);

			actorFrames[1] = 22;
			animTimer2[0] = 0;
			animTimer2[1] = 0;

			flags2[activeIndex] |= 16384;
		}

	}

	private void cueSound(int type) {
		switch (type) {
		case 0:
		case 1:
		case 22:
		case 28:
			selectItem(25);

			break;
		case 5:
			selectItem(26);

			break;

		case 9:
		case 13:
			selectItem(27);

			break;

		case 27:
			selectItem(29);

			break;
		default:
			break;
		}
	}

	private void cueAttackSound(int type, int statea) {
		// Plays only when statea is a multiple of 3, for example 0, 3 or 6. Negative multiples
		// also pass, because -3 % 3 == 0.
		if (statea % 3 != (0)) {
			return;
		}
		null3: //
		{
			switch (type) {
			case 0:
			case 1:
			case 22:
			case 23:
			case 24:
			case 28: {
				selectItem(34);

				break null3;
			}
			case 5: {
				selectItem(30 + 3);

				break null3;
			}
			case 9:
			case 11:
			case 13: {
				selectItem(30);

				break null3;
			}
			case 27: {
				selectItem(31);
				break null3;

			}

			default: {
				break null3;
			}

			}

		}
	}

	private void advanceTurn() {
		// Hit boxes are computed first because findGroundY and the snap below read boxOffsets.
		computeHitBoxes();
		int[] ground = findGroundY(activeIndex, boxOffsets[activeIndex][6][1]);

		// Places the actor on the found ground: ground y minus box row 6 height plus 12.
		playerY[activeIndex] = (short) (ground[0] - boxOffsets[activeIndex][6][1] + 12);

		flags2[activeIndex] &= ~2048;

		flags2[activeIndex] &= ~8192;

		// Turns alternate between actors 0 and 1.
		activeIndex++;

		if (activeIndex > 1)
			activeIndex = 0;

		resetFlags();
	}

	private void drawOverlays(Graphics g, boolean boolean9, boolean boolean10) {

		if (backLayer != null)

		{

			backLayer.draw(g, 0, 0, 0, 0, 0, 0);

		}

		if (boolean10)

			if (cursorSprite != null)

				cursorSprite.draw(g, 0, 240, 320, 0, 0, 0);

	}

	private void drawScene2(Graphics g6) {

		g6.setColor(0);
		g6.fillRect(0, 0, 240, 320);

		if (confirmState == 0) {

			int frame = 7;

			if (subState == 5) {
				drawOverlays(g6, true, true);
				paintScrollList(g6);

				return;
			} else {

				background.draw(g6, frame, 0, 0, 0, 0, 0);
				drawSubtitle(g6);

				paintCompactList(g6);

				return;
			}
		}

		if (confirmState == 1) {
			background.draw(g6, 4, 0, 0, 0, 0, 0);

			drawSubtitle(g6);

			// The list area shrinks by 2 px per attack step. For example, attack 10 gives 175 - 20
			// = 155.
			int clipHeight = 175 - (attack << 1);

			setClipRect(g6, 0, 80 + 12, 240, clipHeight, true, screenHeight);

			if (hintGlyphs != null) {
				fonts[1].drawLabel(g6, appTitle, hintGlyphs, 15, scrollOffset, 0, -1, 20, -1);

			}

			// The clip is restored to the full screen before the triangles, which lie outside the
			// list area.
			setClipRect(g6, 0, 0, 240, 320, true, screenHeight);
			if (scrollUpAllowed) {
				fillTriangle(g6, 120, 80 + 12 - alertOffset - (attack << 1), 0, alertOffset, 16771229);

			}
			if (bottomHintVisible) {

				fillTriangle(g6, 120, 267, //
						1,
						alertOffset, 16771229);
			}

		}

	}

	private void drawMenu(Graphics g) {

		g.setColor(0);

		g.fillRect(0, 0, 240, 320);
		if (menu != null) {

			menu.paint(g);
		}

	}

	private void drawLoading(Graphics g) {

		g.setColor(0);

		g.fillRect(0, 0, 240, 320);
		paintScreen();
	}

	protected final void startThread() {

		// Only starts when quitState is negative. A value of 0 or more means a loop is already
		// running, and setting it to 0 below marks this one as running.
		if (quitState >= 0)
			return;
		screenWidth = 240;
		screenHeight = 320;

		// Both key arrays are sized by keyCount, the same bound paint() loops over.
		prevKeys = new byte[keyCount];
		keyPending = new byte[keyCount];

		long l = System.currentTimeMillis();

		if (rng == null) {
			rng = new Random(l);
		} else {
			rng.setSeed(l);
		}

		quitState = 0;
		new Thread(this).start();
	}

	public final void hideNotify() {

		onResume();
	}

	public final void showNotify() {

		resumeGame();
	}

	public final void sizeChanged(int w, int h) {

		screenWidth = w;

		screenHeight = h;

	}

	private void enableFullScreen() {
		setFullScreenMode(true);
		if (display != null && display.getCurrent() != this) {
			display.setCurrent(this);
		}
	}

	public final void run() {

		try {
			enableFullScreen();

			firstRun = false;

			while (quitState >= 0) {

				if (initialized) {

					// Taking the minimum keeps lastFrameMs from lying in the future if the clock
					// steps backwards.
					lastFrameMs = Math.min(lastFrameMs, System.currentTimeMillis());

					Thread.sleep(1);

				} else {
					repaint();
					serviceRepaints();

					repaintDone = false;

					long l2 = System.currentTimeMillis();

					lastFrameMs = Math.min(lastFrameMs, l2);

					if (lastKey >= 0) {

						if (lastKey == 0) {
							Thread.yield();
						} else {
							Thread.sleep(lastKey);
						}

					} else {

						// Sleeps for the rest of the frame budget, but at least 1 ms. For example,
						// with frameDelay 66 and 20 ms already spent, it sleeps 46 ms. A
						// non-negative lastKey replaces this with a fixed sleep, or a yield when
						// it is 0.
						Thread.sleep(Math.max(1, frameDelay - (l2 - lastFrameMs)));

					}

					lastFrameMs = System.currentTimeMillis();

				}

			}

		} catch (Exception exception) {

			// Any exception sets quitState to -1, which ends the loop. Cleanup and notifyDestroyed
			// run after either kind of exit.
			quitState = -1;
		}

		prevKeys = null;
		keyPending = null;
		cacheData = null;

		System.gc();

		midlet.notifyDestroyed();

	}

	public final void paint(Graphics g) {
		paintGraphics = g;

		// firstRun blocks re-entry while a frame is being processed, and initialized skips frame
		// work entirely. Both are cleared or checked by run().
		if (initialized || firstRun) {
			return;
		}

		firstRun = true;

		// Each frame copies the key counters into prevKeys, then advances them. A negative counter
		// marks a release and is cleared. A held key counts up and stops at 126, so the byte never
		// wraps past 127. Indices 18 and above are negated right after counting, so they read as
		// held for one frame only and clear on the next frame, even while still pressed.
		for (int i = 0; i < keyCount; i++) {

			prevKeys[i] = keyPending[i];

			if (keyPending[i] != 0)

			{

				if (keyPending[i] < 0) {

					keyPending[i] = 0;

				} else if (keyPending[i] < 126) {

					keyPending[i]++;
					if (i >= 18)
						keyPending[i] = (byte) (-keyPending[i]);

				}

			}

		}

		if (shakeTimer > 0) {

			// shakeTimer counts down by the previous frame's elapsed milliseconds, because
			// drawLayer is recomputed below. Integer.MAX_VALUE never counts down, and resetFlags
			// runs on every frame while the timer is positive.
			if (shakeTimer != Integer.MAX_VALUE)
				shakeTimer -= drawLayer;

			resetFlags();

		}

		// Time since the previous frame, clamped to 0..1000 ms.
		drawLayer = (int) ((nowMs = System.currentTimeMillis()) - baseTime);

		if (drawLayer < 0)
			drawLayer = 0;

		if (drawLayer > 1000)
			drawLayer = 1000;

		baseTime = nowMs;

		totalMs += drawLayer;

		frameCount++;

		try {

			// When effects are on and cachedMask is nonzero, updateAndRender runs with both
			// graphics references null.
			if (effectsEnabled && cachedMask != 0) {

				offscreenGraphics = null;

				screenGraphics = null;
			} else {
				offscreenGraphics = g;

				screenGraphics = g;
			}

			updateAndRender();

		} catch (Exception e) {

			quitState = -1;
		}

		firstRun = false;
		paintGraphics = null;

	}

	protected final void keyPressed(int keyCode) {

		// The index is looked up before the null check. Codes missing from both maps fall to index
		// 0.
		byte b = keyIndex(keyCode);
		if (keyPending == null)
			return;
		// A key that is already held is ignored, so hardware auto-repeat does not restart its
		// count. A negative, just released counter is first reset to 0, so the press starts again
		// at 1.
		if (keyPending[b] > 0)
			return;

		if (keyPending[b] < 0) {

			keyPending[b] = 0;

		}

		if (keyPending[b] < 126) {

			keyPending[b]++;
		}

	}

	private static void mapKey(boolean boolean9, int keyCode, int b) {
		// Any existing entry for this key code is replaced, so each code maps to exactly one
		// index.
		Integer hash = new Integer(keyCode);
		Integer existing;
		if ((existing = (Integer) keyMap.get(hash)) != null) {
			keyMap.remove(hash);
		}
		keyMap.put(hash, new Integer(b));
	}

	/**
	 * keyMap takes priority over buttonMap. While keyMap is null, every code maps to 0 and
	 * buttonMap is never consulted. byteValue keeps only the low 8 bits of the mapped value.
	 */
	private static byte keyIndex(int keyCode) {

		Integer hash = new Integer(keyCode);

		if (keyMap == null)
			return 0;

		Integer mapped;

		if ((mapped = (Integer) (keyMap.get(hash))) != null) {

			return mapped.byteValue();
		}

		Integer button;

		if ((button = (Integer) (buttonMap.get(hash))) != null) {

			return button.byteValue();
		}

		return 0;

	}

}
