import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends Canvas implements Runnable, Offsets {

	private static byte[] dataBuffer;
	private static int tickCounter;
	private static String[] labels;
	private int lastIndex;
	private int prevState;
	private Sprite currentMenu;
	private int[] menuParams;
	private String[] labels2;
	private static int scrollOffset;
	private static String appTitle;
	private static short[] wrappedLines;
	private static int[] heights;
	private static int[] xOffsets;
	private static int[] tileFlags;
	private static int frameStep;
	private static int holdFrames;
	private static int columnIndex;
	private static int elapsedTicks2;
	private static int fadeLevel;
	private static int itemCount3;
	private static int loadStep;
	private static int listStyle;
	private static Sprite footerPanel;
	private static int difficulty;
	private static int aimAngle;
	private static int gameScore;
	private static String statusText2;
	private boolean cheatsUnlocked;
	private byte[] cheatCode;
	private byte cheatPos;
	private boolean infiniteHealth;
	private boolean infiniteEnergy;
	private boolean infiniteLives;
	private byte difficulty2;
	private boolean infiniteGrenades;
	private static ImageSet[] fonts;
	private StringBuffer textBuffer;
	private int[] cursorPos;
	private byte[] candidateIndices;
	private ImageSet hud;
	private ImageSet cursorSprite;
	private ImageSet background;
	private ImageSet bulletSprite;
	private ImageSet font;
	private ImageSet footerFont;
	private static Sprite fontPainter;
	private ImageSet creatureSprite;
	private ImageSet levelSheet;
	private ImageSet levelPreviews;
	private ImageSet frameSprite;
	private byte isActive;
	private int stateTicks;
	private int frameTicks;
	private int elapsedTicks;
	private static byte screenState;
	private static byte endState;
	private static byte confirmState;
	private static byte nextScreen;
	private static byte subState;
	private Menu menu;
	private static byte soundIdA;
	private static byte soundIdB;
	private static String[] menuItems;
	private ListMenu clock;
	private int fadeAlpha;
	private boolean fadeIn;
	private long lastTick;
	private static byte[] rankIndices;
	private static byte[] rankValues;
	private byte stage;
	private boolean exitRequested;
	private static byte difficulty3;
	private static byte maxLevel;
	private static int mapWidth;
	private static int offsetX;
	private static int offsetY;
	private byte ammoCount2;
	private boolean hasSave;
	private byte activeIndex;
	private int[] flags2;
	private int[] bonusTimes;
	private byte reserveCount;
	private int lastKey;
	private int licenseTimer;
	private int frameCounter2;
	private boolean fullscreen;
	private String message;
	private boolean keyLeft;
	private boolean continueAvailable;
	private String firstOption;
	private String secondOption;
	private byte defaultSelection;
	private static boolean debugMode;
	private static boolean hasOptionB;
	static int layoutY;
	private byte cursorX;
	private byte cursorLimit;
	private byte attack;
	private byte alertOffset;
	private static byte defaultReturn;
	private static int ACT_LEFT;
	private static int ACT_RIGHT;
	public static int keyPrev;
	public static int ACT_SPECIAL;
	private static int ACT_UP;
	private static int keyBack;
	public static int keyStart;
	private int panelY;
	private int panelHeight;
	private int panelHeight2;
	private boolean landscapeShown;
	private static String levelTitle;
	private boolean startPending;
	private boolean inGameFlag;
	private static boolean blinkEnabled;
	private static boolean scrollUpAllowed;
	private static boolean bottomHintVisible;
	private boolean canContinue;
	private int fromIndex;
	private int menuScrollNext;
	private int animTimer;
	private boolean hardMode;
	private static Sprite leftPanel;
	private static Sprite rightPanel;
	private static Sprite buttonBar;
	private int menuPhase;
	private int bestScore;
	private int killCount;
	private static String labelA;
	private static String labelB;
	private static String killsLabel;
	private static String itemsLabel;
	private static String labelE;
	private static String labelF;
	private static boolean resultShown;
	public static Graphics screenGraphics = null;
	static int screenHeight = 320;
	static int tickDelta;
	private static InputStream resourceStream;
	private static boolean compressed;

	/**
	 * Runs one frame: updates the current screen state, then draws it
	 * to screenGraphics. Landscape orientation only shows a notice.
	 */
	private void updateAndRender() {
		// While the screen is wider than it is tall, no state update runs and only this notice is
		// drawn, so the game stays frozen until the handset is turned back. The return skips the
		// frame counters, the soft keys and flushScreen.
		if (((Displayable) this).getWidth() > ((Displayable) this).getHeight()) {
			landscapeShown = true;
			Sprite.resetTimers();
			Graphics screen = screenGraphics;
			Displayable displayable = this;
			screen.setColor(0);
			int width = displayable.getWidth();
			int height = displayable.getHeight();
			int clipHeight = height;
			int clipWidth = width;
			Graphics graphics = screen;
			Graphics graphics1 = screen;
			setClipRect(screen, 0, 0, clipWidth, clipHeight, true, screenHeight);
			screen.fillRect(0, 0, width, height);
			screen.setColor(16777215);
			int halfWidth = width >> 1;
			int halfHeight = height >> 1;
			screen.drawString("This game is not supported", halfWidth, halfHeight - 30, 17);
			screen.drawString("in landscape mode.", halfWidth, halfHeight - 10, 17);
			screen.drawString("Please turn your handset", halfWidth, halfHeight + 10, 17);
			screen.drawString("to portrait mode.", halfWidth, halfHeight + 30, 17);
			return;
		}
		// Runs once on the first portrait frame after the notice. It calls hideNotify then
		// showNotify so the usual pause and resume path runs before play continues.
		if (landscapeShown) {
			landscapeShown = false;
			hideNotify();
			showNotify();
		}
		GameUtil game = this;
		switch (screenState) {
			case 0:
				{
					GameUtil js = game;
					int changed = 0;
					// Splash fade. fadeAlpha moves 15 per frame, so the fade takes 17 frames in,
					// holds for 1000 ms, then takes 17 frames out. Assets load only once the
					// fade-out reaches 0.
					if (js.fadeIn) {
						js.fadeAlpha += 15;
						if (js.fadeAlpha >= 255) {
							js.fadeAlpha = 255;
							js.fadeIn = false;
							js.lastTick = System.currentTimeMillis();
						}
					} else {
						// This break only leaves the update switch. Counters and drawing still run
						// while the splash holds.
						if (System.currentTimeMillis() - js.lastTick < 1000L) {
							break;
						}
						js.fadeAlpha -= 15;
						if (js.fadeAlpha <= 0) {
							js.fadeAlpha = 0;
							js.fadeIn = true;
							changed = 1;
						}
					}
					if (changed != 0) {
						// Clearing hud stops the splash image from being drawn on later frames.
						js.hud = null;
						openResource("/7");
						js.font = loadModel(3, true, true);
						js.background = loadModel(7, true, true);
						(buttonBar = new Sprite(js.background, 0, 1)).setAnimation(0, -1);
						js.bulletSprite = loadModel(8, true, true);
						screenState = 0;
						js.setHudFrames((byte) -1, (byte) -1);
						js.footerFont = loadModel(4, true, true);
						js.menu = new Hero(240, 320);
						js.menu.init();
						js.menu.setStyle(1);
						js.clock = new ListMenu((byte) 1);
						js.clock.loadSkin();
						releaseStrings();
						System.gc();
						js.loadResources();
						int index = 0;
						// The string table is read from the "/EN" resource at index 0. A
						// compressed entry is first inflated into a byte array, because
						// readStringTable takes a stream.
						String locale = "/EN";
						int resIndex = 0;
						String locale2 = "/EN";
						clearStringCache();
						openResource(locale2);
						seekTo(resIndex);
						if (compressed) {
							byte[] bytes = decompressAt(resIndex);
							ByteArrayInputStream stream;
							readStringTable(stream = new ByteArrayInputStream(bytes));
						} else {
							readStringTable(resourceStream);
						}
						releaseStrings();
						setupFonts();
						ImageSet set = fonts[1];
						String text = getLabel(52);
						ImageSet set1 = set;
						set.prepareGlyphs(text, null);
						// Example: with a lineHeight of 12, layoutY is 120 + 6 + 5 = 131.
						layoutY = 120 + ImageSet.lineHeight / 2 + 5;
						js.secondOption = getLabel(24);
						js.firstOption = getLabel(2);
						nextScreen = 10;
						subState = 0;
						js.isActive = 0;
						js.defaultSelection = 1;
						// nextScreen and subState must be set before enterScreen(4). The
						// transition screen reads them to choose what to load and what to free.
						js.setScreen(1, 24, 2);
						js.enterScreen((byte) 4, false);
					}
					break;
				}
			case 1: {
				GameUtil js = game;
				if (isPrintableKey(ACT_UP)) {
					js.selectItem(10);
					nextScreen = 5;
					subState = 1;
					js.enterScreen((byte) 4, false);
				}
				break;
			}
			case 4: {
				GameUtil js = game;
				tickAnimation();
				// Transition screen. stage counts up to 17 and stops there. Stage 1 frees what the
				// screen being left (subState) held. Stages up to 16 run the loader for
				// nextScreen. Stage 17 does the one-time setup, then the move to 18 switches
				// screens.
				if (js.stage <= 16) {
					js.stage++;
				}
				if (js.stage == 1) {
					int run = 1;
					// These destinations keep the previous screen's assets, so the release step
					// and the gc are skipped.
					switch (nextScreen) {
						case 7:
						case 8:
						case 9:
						case 11:
						case 99:
							run = 0;
							break;
					}
					if (run != 0) {
						GameUtil game1 = js;
						switch (subState) {
							case 6:
								// Leaving the game screen keeps its memory when going to 13, or to
								// 12 while a save exists. Every other destination frees it.
								if (nextScreen == 13 || nextScreen == 12 && game1.hasSave) {
									break;
								}
								game1.releaseMemory();
								break;
							case 10:
								if (nextScreen == 5 || nextScreen == 12 || nextScreen == 17) {
									game1.releaseMemory();
								}
								break;
							case 12:
								game1.levelPreviews = null;
								game1.frameSprite = null;
								break;
							case 13:
								game1.releaseMemory();
								break;
							case 9:
							case 96:
								appTitle = null;
								wrappedLines = null;
								break;
							case 14:
								wrappedLines = null;
								appTitle = null;
								levelTitle = null;
								break;
						}
						System.gc();
					}
				}
				if (js.stage <= 16) {
					switch (nextScreen) {
						case 1:
							js.loadSpriteAssets();
							break;
						case 5:
							js.initBuffersAndAssets();
							break;
						case 6:
						case 7:
						case 10:
						case 11:
						case 13:
						case 15:
						case 16:
						case 96:
						case 97:
						case 98:
						case 99:
							js.skipLoadSteps();
							break;
						case 8:
							js.advanceLoadSteps();
							break;
						case 9:
							js.updateStages();
							break;
						case 12:
							js.loadLevelIfMissing();
							break;
						case 17:
							js.runStateMachine();
							break;
					}
				}
				// Unless exitRequested is set, stage jumps to 17 after a single loader call. When
				// it is set, stage climbs one step per frame and drives the progress bar.
				if (!js.exitRequested && js.stage < 17) {
					js.stage = 17;
				}
				if (js.stage == 17) {
					// advance is false only when screen 17 is waiting for ACT_UP. stage then stays
					// at 17 and this setup repeats every frame until the key comes.
					boolean advance = true;
					switch (nextScreen) {
						case 1:
							js.selectItem(0);
							js.setHudFrames((byte) -1, (byte) -1);
							break;
						case 5: {
							GameUtil js2 = js;
							soundIdA = -1;
							soundIdB = -1;
							menuItems = null;
							// The six fixed entries are labels 48, 49 or 46, 43, 44, 51 and 54.
							// Each optional count increment must use the same condition as the
							// matching fill below. Otherwise the array gets a null slot or an
							// index overflow.
							int menuCount = 6;
							if (debugMode) {
								++menuCount;
							}
							if (hasOptionB) {
								++menuCount;
							}
							if (js2.continueAvailable && maxLevel > 1) {
								++menuCount;
							}
							menuItems = new String[menuCount];
							byte menuIdx = 0;
							menuItems[menuIdx++] = getLabel(48);
							if (js2.continueAvailable) {
								menuItems[menuIdx++] = getLabel(49);
								soundIdB = 1;
							} else {
								menuItems[menuIdx++] = getLabel(46);
								soundIdA = 1;
							}
							if (js2.continueAvailable && maxLevel > 1) {
								menuItems[menuIdx++] = getLabel(47);
							}
							if (debugMode) {
								menuItems[menuIdx++] = getLabel(52);
							}
							if (hasOptionB) {
								menuItems[menuIdx++] = getLabel(53);
							}
							menuItems[menuIdx++] = getLabel(43);
							menuItems[menuIdx++] = getLabel(44);
							menuItems[menuIdx++] = getLabel(51);
							menuItems[menuIdx++] = getLabel(54);
							// The menu sits 35 px above the footer font frame, measured from the
							// 320 px screen bottom.
							int menuY = 320 - js2.font.getFrameSize(0) - 35;
							js2.menu.setItems(menuItems, 230, menuY - 17, 3, 0, 0, 2, 1, (byte) 2, true, false);
							if (!js2.continueAvailable && !js2.cheatsUnlocked) {
								Options.select(soundIdA);
							} else {
								Options.select(soundIdB);
							}
							js2.fullscreen = false;
							js2.menu.setSpacing(8);
							js2.menu.setWrap(false);
							js.selectItem(0);
							js.setHudFrames((byte) 0, (byte) -1);
							js.setPanelState(0);
							break;
						}
						case 6:
							js.selectItem(difficultyToIndex());
							js.setHudFrames((byte) -1, (byte) 3);
							break;
						case 7:
							js.setPanelState(3);
							js.setHudFrames((byte) 0, (byte) 2);
							break;
						case 8:
							if (subState == 5) {
								js.setPanelState(5);
							} else {
								js.setItemList(new int[]{
									70, 71, 72, 73, 74
								}, 120, 140, 3);
								listStyle = 6;
							}
							js.setSubtitle(getLabel(12));
							confirmState = 0;
							js.setHudFrames((byte) 0, (byte) 2);
							break;
						case 9:
							if (!js.canContinue) {
								js.setHudFrames((byte) -1, (byte) 2);
								break;
							}
							js.setHudFrames((byte) 1, (byte) -1);
							break;
						case 10: {
							int unused = 1;
							GameUtil js2 = js;
							js.defaultSelection = 1;
							js2.setSubtitle(js2.secondOption);
							String[] choices = {
								getLabel(123), getLabel(124)
							};
							js2.menu.setItems(choices, 120, 157, 2, 0, 0, 2, 1, (byte) 2, true, false);
							js2.menu.setY(320 - js2.font.getFrameSize(0) - js2.menu.getHeight() / 2 - 3);
							// The text box fills the space above the menu, less 64 px. If that
							// leaves fewer than 4 rows visible, it is resized to hold exactly 4
							// rows of font 1 with 2 px spacing, plus the box margins.
							int textH = 320 - js2.font.getFrameSize(0) - js2.menu.getHeight() - 44 - 20;
							int textY = 320 - js2.font.getFrameSize(0) - js2.menu.getHeight() - textH / 2;
							js2.clock.setText(js2.firstOption, 120, textY, 211, textH, 1, 2, true);
							if (js2.clock.getVisibleRows() < 4) {
								textH = js2.clock.marginTop + js2.clock.marginBottom + 4 * (getFontSize(1) + 2) - 20;
								textY = 320 - js2.font.getFrameSize(0) - js2.menu.getHeight() - textH / 2;
								js2.clock.setText(js2.firstOption, 120, textY, 211, textH, 1, 2, true);
							}
							if (js2.defaultSelection == -1) {
								Options.select((byte) 0);
							} else {
								Options.select(js2.defaultSelection);
							}
							js2.defaultSelection = -1;
							js.setHudFrames((byte) 0, (byte) -1);
							break;
						}
						case 11:
							js.setPanelState(2);
							js.setSubtitle(getLabel(16));
							js.setHudFrames((byte) 0, (byte) 2);
							break;
						case 12: {
							GameUtil js2 = js;
							blinkEnabled = false;
							if (!js2.hasSave) {
								// Levels 8, 10, 13 and 14 get the fullscreen subtitle and 1500
								// bonus time instead of 500. Without a save, fullscreen is
								// recomputed from the level here.
								if (!(difficulty3 == 8 || difficulty3 == 10 || difficulty3 == 13 || difficulty3 == 14)) {
									js2.fullscreen = false;
								} else {
									js2.fullscreen = true;
								}
							}
							if (js2.fullscreen) {
								js2.setSubtitle(getLabel(18));
							} else if (difficulty3 == 15) {
								js2.setSubtitle(getLabel(19));
							} else {
								// difficulty3 indexes rankIndices, rankValues and the label ranges
								// as difficulty3 - 1, so it must lie in 1..15. Level 15 has no
								// rank line.
								js2.setSubtitle(getLabel(17) + " " + rankIndices[difficulty3 - 1]);
							}
							appTitle = getLabel(91 + (difficulty3 - 1));
							if (difficulty3 == 15) {
								levelTitle = "";
							} else {
								levelTitle = getLabel(106 + (rankIndices[difficulty3 - 1] - 1)) + " " + rankValues[difficulty3 - 1];
							}
							js2.panelHeight2 = 208;
							js2.panelHeight = 100;
							js2.panelY = 164;
							ImageSet set = fonts[1];
							String text = appTitle;
							int maxWidth = js2.panelHeight2;
							String text2 = text;
							ImageSet set1 = set;
							wrappedLines = set.wrapText(text2, maxWidth, false);
							// Text starts just below the panel, at 164 + 100 = 264, and scrolls
							// upward from there.
							scrollOffset = js2.panelY + js2.panelHeight;
							if (difficulty3 == 8 || difficulty3 == 10 || difficulty3 == 13 || difficulty3 == 14) {
								js2.bonusTimes[0] = 1500;
								js2.bonusTimes[1] = 1500;
							} else {
								js2.bonusTimes[0] = 500;
								js2.bonusTimes[1] = 500;
							}
							// Only levels 2 to 14 autosave on entry, and only when no save exists
							// yet.
							if (difficulty3 > 1 && difficulty3 < 15 && !js2.hasSave) {
								js2.saveState((byte) 1);
							}
							js.selectItem(2);
							js.setHudFrames((byte) 1, (byte) -1);
							break;
						}
						case 13: {
							GameUtil js2 = js;
							js.setSubtitle(getLabel(20));
							js2.defaultSelection = 0;
							js2.setScreen(1, 20, 3);
							int unused = 0;
							gameScore = 0;
							js2.reserveCount = 5;
							js2.ammoCount2 = 3;
							js2.saveState((byte) 1);
							js.setHudFrames((byte) 0, (byte) -1);
							break;
						}
						case 14: {
							GameUtil js2 = js;
							js.setSubtitle(getLabel(30));
							leftPanel.setAnimation(0, -1);
							rightPanel.setAnimation(1, -1);
							Sprite leftRef = leftPanel;
							leftRef.x = 8;
							leftRef.y = 80;
							Sprite rightRef = rightPanel;
							rightRef.x = 232;
							rightRef.y = 80;
							difficulty3 = 1;
							levelTitle = getLabel(106 + (rankIndices[difficulty3 - 1] - 1)) + " " + rankValues[difficulty3 - 1];
							appTitle = getLabel(91 + (difficulty3 - 1));
							js2.hardMode = false;
							js2.panelHeight2 = 208;
							js2.panelHeight = 100;
							js2.panelY = 164;
							ImageSet set = fonts[1];
							String text = appTitle;
							int maxWidth = js2.panelHeight2;
							String text2 = text;
							ImageSet set1 = set;
							wrappedLines = set.wrapText(text2, maxWidth, false);
							scrollOffset = js2.panelY + js2.panelHeight;
							js2.startPending = true;
							js.setHudFrames((byte) 0, (byte) 2);
							break;
						}
						case 15: {
							js.menuPhase = 0;
							js.setHudFrames((byte) 1, (byte) -1);
							break;
						}
						case 16: {
							js.selectItem(1);
							GameUtil js2 = js;
							js.setSubtitle(getLabel(60));
							long ticks = js2.bestScore;
							// The cast binds before the division, so ticks is truncated to int
							// first. The result is ms rounded to seconds, rounding up only past a
							// remainder of 500. Example: 12501 gives 13, 12500 gives 12.
							int bestCount = (int) ticks / 1000;
							if (ticks % 1000L > 500L) {
								++bestCount;
							}
							js2.bestScore = bestCount;
							// Result labels are fetched once and cached in statics. Later visits
							// reuse them.
							if (labelF == null) {
								labelF = getLabel(63);
							}
							if (labelE == null) {
								labelE = getLabel(62);
							}
							if (itemsLabel == null) {
								itemsLabel = getLabel(61);
							}
							if (killsLabel == null) {
								killsLabel = getLabel(64);
							}
							if (labelA == null) {
								labelA = getLabel(65);
							}
							if (labelB == null) {
								labelB = getLabel(66);
							}
							if (difficulty3 == 8 || difficulty3 == 10 || difficulty3 == 13 || difficulty3 == 14) {
								js2.killCount = 1;
							}
							// maxLevel only ever grows here. It also bounds the level picker on
							// screen 14.
							advanceLevel();
							if (difficulty3 > maxLevel) {
								maxLevel = difficulty3;
							}
							js2.saveState((byte) 1);
							js.setHudFrames((byte) -1, (byte) -1);
							break;
						}
						case 17:
							if (!js.inGameFlag) {
								if (advance = isPrintableKey(ACT_UP)) {
									js.selectItem(10);
								}
								break;
							}
							js.inGameFlag = false;
							break;
						case 96: {
							GameUtil js2 = js;
							js.setSubtitle("");
							appTitle = getLabel(68);
							ImageSet set = fonts[1];
							String text = appTitle;
							ImageSet set1 = set;
							wrappedLines = set.wrapText(text, 220, false);
							scrollOffset = 160;
							js.setHudFrames((byte) 0, (byte) -1);
							break;
						}
						case 97:
							js.resetSelection();
							DrawUtil.runAction(getLabel(121), 0);
							js.setHudFrames((byte) -1, (byte) -1);
							break;
						case 98:
							js.resetSelection();
							DrawUtil.quit();
							js.setHudFrames((byte) -1, (byte) -1);
							break;
						case 99:
							js.showCheatMenu();
							js.setHudFrames((byte) 0, (byte) 2);
							break;
					}
					if (advance) {
						js.stage++;
						break;
					}
					break;
				}
				if (js.stage > 17) {
					screenState = nextScreen;
					js.stateTicks = 0;
					js.exitRequested = false;
				}
				break;
			}
			case 5:
				game.processKeys();
				{
					// Entering the full cheat key sequence toggles the hidden options.
					int key = readKey();
					// The cheat sequence advances on each matching key. Any other real key resets
					// it to 0, and that key is not counted as the start of a new attempt. -1 means
					// no key this frame, so the progress is kept.
					if (key == game.cheatCode[game.cheatPos]) {
						++game.cheatPos;
						if (game.cheatPos == game.cheatCode.length) {
							game.cheatPos = 0;
							GameUtil js = game;
							// A completed sequence toggles cheatsUnlocked rather than setting it,
							// so entering it again hides the options.
							js.cheatsUnlocked = !js.cheatsUnlocked;
						}
						break;
					}
					if (key != -1) {
						game.cheatPos = 0;
						break;
					}
					break;
				}
			case 6:
				game.updateGame();
				{
					GameUtil js = game;
					if (game.isMenuActive()) {
						js.currentMenu.update(tickDelta);
						// menuParams[0] picks the popup kind. prevState runs 0 (opening
						// animation), 2 (shown), 1 (closing animation), then -1 (closed).
						if (js.menuParams[0] == 0) {
							switch (js.prevState) {
								case 0:
									if (js.currentMenu.isAnimationDone()) {
										js.prevState = 2;
										js.currentMenu.setAnimation(18, 1);
									}
									break;
								case 1:
									if (js.currentMenu.isAnimationDone()) {
										js.prevState = -1;
										js.clearMenu();
									}
									break;
								case 2:
									// Kind 0 closes by itself once the menuParams[1] countdown,
									// reduced by tickDelta each frame, reaches zero.
									js.menuParams[1] -= tickDelta;
									if (js.menuParams[1] <= 0) {
										js.prevState = 1;
										js.currentMenu.setAnimation(32, 1);
									}
									break;
							}
							break;
						}
						if (js.menuParams[0] == 1) {
							boolean moveDone = false;
							switch (js.prevState) {
								case 0:
									if (js.currentMenu.isAnimationDone()) {
										js.prevState = 2;
										js.currentMenu.setAnimation(33, 1);
									}
									break;
								case 1:
									if (js.currentMenu.isAnimationDone()) {
										js.prevState = -1;
										endState = 0;
										js.clearMenu();
										resetFlags();
									}
									break;
								case 2:
									fontPainter.update(tickDelta);
									if (isPrintableKey(ACT_UP)) {
										// ACT_UP pages forward 3 entries at a time. On the last
										// page it closes the popup instead.
										if (js.cursorX < js.cursorLimit - 3) {
											js.cursorX += 3;
										} else {
											moveDone = true;
										}
									}
									if (isPrintableKey(18)) {
										moveDone = true;
										js.selectItem(13);
									}
									if (moveDone) {
										js.prevState = 1;
										js.currentMenu.setAnimation(35, 1);
									}
									break;
							}
							break;
						}
						if (js.menuParams[0] == 2) {
							switch (js.prevState) {
								case 0:
									if (js.currentMenu.isAnimationDone()) {
										js.prevState = 2;
									}
									break;
								case 1:
									if (js.currentMenu.isAnimationDone()) {
										js.prevState = -1;
										endState = 0;
										js.clearMenu();
										// Levels 4 and 5 follow this popup with an extra message
										// and a different soft key layout.
										if (difficulty3 == 4) {
											endState = 1;
											js.message = getLabel(110);
											js.setHudFrames((byte) 1, (byte) 3);
										} else if (difficulty3 == 5) {
											endState = 1;
											js.message = getLabel(114);
											js.setHudFrames((byte) 1, (byte) 3);
										}
										resultShown = true;
										resetFlags();
									}
									break;
								case 2: {
									fontPainter.update(tickDelta);
									// Scrolling is enabled only when there are more than 6 rows.
									// scrollOffset is capped at 60 at the top. Downward steps stop
									// once the remaining rows fit in 5 row heights.
									if (js.cursorLimit > 6) {
										int step = 1;
										int spacing = getFontSize(1);
										if (isDigitKey(keyPrev)) {
											step = -4;
										} else if (isDigitKey(ACT_SPECIAL)) {
											step = 4;
										}
										if (scrollOffset + js.cursorLimit * (spacing + js.attack) < 5 * (spacing + js.attack) && step > 0) {
											step = 0;
										}
										scrollOffset -= step;
										if (scrollOffset > 60) {
											scrollOffset = 60;
										}
									}
									if (isPrintableKey(18) || isPrintableKey(ACT_UP)) {
										if (isPrintableKey(18) || isPrintableKey(ACT_UP)) {
											js.selectItem(13);
										}
										js.prevState = 1;
										js.currentMenu.setAnimation(1, 1);
									}
									break;
								}
							}
						}
					}
					break;
				}
			case 7:
				game.processKeys();
				break;
			case 8: {
				GameUtil js = game;
				tickAnimation();
				if (confirmState == 0) {
					js.processKeys();
					if (isPrintableKey(19)) {
						confirmState = -1;
						js.selectItem(12);
						if (subState == 5) {
							js.changeState((byte) 5, false);
						} else if (subState == 11) {
							js.changeState((byte) 11, false);
						}
					}
					break;
				}
				if (confirmState == 1) {
					int lineH = fonts[1].getLineSpacing() + fonts[1].getCharHeight();
					int bottom;
					// The first entry of wrappedLines times the line height gives the text height.
					// Scrolling is allowed only when that exceeds the 175 px window starting at y
					// 92. Example: 20 lines of 12 px gives 240, offset 65, and a lowest
					// scrollOffset of 92 - 65 - 12 = 15. The top limit is 97.
					int offset = (bottom = wrappedLines[0] * lineH) - 175;
					scrollUpAllowed = true;
					bottomHintVisible = true;
					if (bottom > 175) {
						if (isDigitKey(ACT_SPECIAL)) {
							scrollOffset -= 3;
							if (scrollOffset < 92 - offset - lineH) {
								scrollOffset = 92 - offset - lineH;
							}
						} else if (isDigitKey(keyPrev)) {
							scrollOffset += 3;
							if (scrollOffset > 97) {
								scrollOffset = 97;
							}
						}
					} else {
						scrollUpAllowed = false;
						bottomHintVisible = false;
					}
					// The arrow hints are cleared at either scroll limit, so only a direction that
					// can still move stays marked.
					if (scrollOffset >= 97) {
						scrollUpAllowed = false;
					}
					if (scrollOffset <= 92 - offset - lineH) {
						bottomHintVisible = false;
					}
					if (isPrintableKey(19)) {
						js.selectItem(12);
						confirmState = 0;
						js.setHudFrames((byte) 0, (byte) 2);
					}
				}
				break;
			}
			case 9: {
				GameUtil js = game;
				GameUtil js2 = game;
				tickAnimation();
				int delta = 2;
				if (isDigitKey(ACT_SPECIAL)) {
					delta = 4;
				} else if (isDigitKey(keyPrev)) {
					delta = -4;
				} else if ((isPrintableKey(19) || isPrintableKey(keyBack)) && !js2.canContinue) {
					js2.selectItem(12);
					nextScreen = 5;
					subState = 9;
					js2.enterScreen((byte) 4, false);
					resetFlags();
				} else if (isPrintableKey(18) && js2.canContinue) {
					js2.selectItem(10);
					nextScreen = 96;
					subState = 9;
					js2.enterScreen((byte) 4, false);
					break;
				}
				if (wrappedLines != null) {
					scrollOffset -= delta;
					int hintH = wrappedLines[0] * (fonts[1].getLineSpacing() + fonts[1].getCharHeight());
					if (delta > 0) {
						// Auto-scroll wraps. Once the text has fully left the top of the window,
						// it restarts from the bottom edge at 267 (92 + 175). When canContinue is
						// set, the first full pass moves on to screen 96 instead.
						if (scrollOffset < 92 - hintH) {
							scrollOffset = 267;
							if (js2.canContinue) {
								nextScreen = 96;
								subState = 9;
								js2.enterScreen((byte) 4, false);
							}
						}
					} else {
						if (scrollOffset > 267) {
							scrollOffset = 92 - hintH;
						}
					}
				}
				break;
			}
			case 10:
				game.handleMenuInput();
				break;
			case 11: {
				GameUtil js = game;
				tickAnimation();
				js.processKeys();
				if (!(isPrintableKey(19) || isPrintableKey(keyBack))) {
					break;
				}
				// A pending change is saved once on leaving, then keyLeft is cleared so it is not
				// written again.
				if (js.keyLeft) {
					js.saveState((byte) 0);
					js.keyLeft = false;
				}
				js.setHudFrames((byte) -1, (byte) 3);
				if (js.isActive > 0) {
					js.selectItem(12);
					if (js.lastIndex == -1) {
						js.lastIndex = difficultyToIndex();
					}
					// When bit 8 of the active entry's flags is clear, the selection is forced to
					// 3, whatever lastIndex held.
					if ((js.flags2[js.activeIndex] & 8) == 0) {
						js.lastIndex = 3;
					}
					js.reapplySelection();
				}
				// Returns to the game screen directly, without the transition screen, so nothing
				// is freed or reloaded.
				screenState = 6;
				break;
			}
			case 12: {
				GameUtil js = game;
				tickAnimation();
				int delta = 1;
				if (isDigitKey(ACT_SPECIAL)) {
					delta = 4;
				} else if (isDigitKey(keyPrev)) {
					delta = -4;
				}
				if (wrappedLines != null) {
					scrollOffset -= delta;
					int hintH = wrappedLines[0] * (fonts[1].getLineSpacing() + fonts[1].getCharHeight());
					if (delta > 0) {
						// blinkEnabled becomes true only after the text has scrolled fully past
						// the panel once. Until then ACT_UP is ignored, while key 18 always skips.
						if (scrollOffset < js.panelY - hintH) {
							blinkEnabled = true;
							scrollOffset = js.panelY + js.panelHeight;
						}
					} else {
						if (scrollOffset > js.panelY + js.panelHeight) {
							scrollOffset = js.panelY + js.panelHeight;
						}
					}
					if (blinkEnabled && isPrintableKey(ACT_UP)) {
						js.selectItem(10);
						js.resetState();
					}
				}
				if (isPrintableKey(18)) {
					js.selectItem(13);
					js.resetState();
				}
				break;
			}
			case 13:
				game.handleMenuInput();
				break;
			case 14: {
				GameUtil js = game;
				int delta = 0;
				tickAnimation();
				leftPanel.update(tickDelta);
				rightPanel.update(tickDelta);
				if (isPrintableKey(18) || isPrintableKey(ACT_UP)) {
					js.selectItem(10);
					js.ammoCount2 = 3;
					js.reserveCount = 5;
					nextScreen = 17;
					subState = 14;
					js.enterScreen((byte) 4, true);
				} else if (isPrintableKey(19)) {
					js.selectItem(12);
					nextScreen = 5;
					subState = 14;
					js.enterScreen((byte) 4, false);
				}
				// oldStage records the level before the left and right keys. A difference triggers
				// the preview slide and a text rebuild below.
				byte oldStage = difficulty3;
				// Level changes are ignored while the preview slide runs. Choices wrap through
				// 1..maxLevel.
				if (!js.hardMode) {
					if (isPrintableKey(ACT_LEFT)) {
						--difficulty3;
						if (difficulty3 < 1) {
							difficulty3 = maxLevel;
						}
						js.selectItem(11);
					} else if (isPrintableKey(ACT_RIGHT)) {
						++difficulty3;
						if (difficulty3 > maxLevel) {
							difficulty3 = 1;
						}
						js.selectItem(11);
					}
				}
				if (js.hardMode) {
					int c1 = js.levelPreviews.getFrameSize(0);
					// The slide advances 10 px per frame until it passes the width of frame 0 of
					// levelPreviews.
					js.animTimer += 10;
					if (js.animTimer > c1) {
						js.hardMode = false;
					}
				}
				if (oldStage != difficulty3) {
					delta = 1;
					js.hardMode = true;
					js.animTimer = 0;
					// fromIndex and menuScrollNext are 0-based, one below the level numbers.
					js.fromIndex = oldStage - 1;
					js.menuScrollNext = difficulty3 - 1;
				}
				int scroll = 1;
				if (isDigitKey(ACT_SPECIAL)) {
					scroll = 4;
				} else if (isDigitKey(keyPrev)) {
					scroll = -4;
				}
				if (wrappedLines != null) {
					scrollOffset -= scroll;
					int hintH = wrappedLines[0] * (fonts[1].getLineSpacing() + fonts[1].getCharHeight());
					if (scroll > 0) {
						if (scrollOffset < js.panelY - hintH) {
							scrollOffset = js.panelY + js.panelHeight;
						}
					} else if (scroll < 0) {
						if (scrollOffset > js.panelY + js.panelHeight) {
							scrollOffset = js.panelY + js.panelHeight;
						}
					}
				}
				if (delta != 0) {
					String rankName = getLabel(106 + (rankIndices[difficulty3 - 1] - 1));
					levelTitle = rankName + " " + rankValues[difficulty3 - 1];
					appTitle = getLabel(91 + (difficulty3 - 1));
					js.panelHeight2 = 208;
					js.panelHeight = 100;
					js.panelY = 164;
					ImageSet set = fonts[1];
					String text = appTitle;
					int maxWidth = js.panelHeight2;
					String text2 = text;
					ImageSet set1 = set;
					wrappedLines = set.wrapText(text2, maxWidth, false);
					scrollOffset = js.panelY + js.panelHeight;
				}
				break;
			}
			case 15: {
				GameUtil js = game;
				switch (js.menuPhase) {
					case 0:
						scrollUpAllowed = true;
						bottomHintVisible = true;
						js.menuPhase = 1;
						appTitle = getLabel(128);
						ImageSet set = fonts[1];
						String text = appTitle;
						ImageSet set1 = set;
						wrappedLines = set.wrapText(text, 200, false);
						scrollOffset = 270;
						blinkEnabled = false;
						break;
					// Phase 1 scrolls 1 px per frame, or 2 px with the scroll keys held.
					// blinkEnabled is set after one full pass, from 270 to above 50 minus the text
					// height.
					case 1: {
						int scroll = 1;
						if (isDigitKey(ACT_SPECIAL)) {
							scroll = 2;
						} else if (isDigitKey(keyPrev)) {
							scroll = -2;
						}
						scrollOffset -= scroll;
						int hintH = wrappedLines[0] * (fonts[1].getLineSpacing() + fonts[1].getCharHeight());
						if (scrollOffset < 50 - hintH) {
							blinkEnabled = true;
							scrollOffset = 270;
						} else if (scrollOffset > 270) {
							scrollOffset = 270;
						}
						if (isPrintableKey(18) || blinkEnabled && isPrintableKey(ACT_UP)) {
							if (isPrintableKey(18)) {
								js.selectItem(13);
							} else if (isPrintableKey(ACT_UP)) {
								js.selectItem(10);
							}
							js.menuPhase = 2;
						}
						break;
					}
					case 2:
						// Commit happens in its own phase, so the save and the transition run
						// exactly once.
						js.startPending = false;
						js.continueAvailable = true;
						js.saveState((byte) 1);
						nextScreen = 17;
						subState = 5;
						blinkEnabled = false;
						wrappedLines = null;
						appTitle = null;
						js.enterScreen((byte) 4, true);
						break;
				}
				break;
			}
			case 16: {
				GameUtil js = game;
				tickAnimation();
				if (isPrintableKey(keyStart)) {
					js.resetSelection();
					js.selectItem(10);
					// After the last level, play does not continue. Screen 12 is shown instead.
					if (difficulty3 > 14) {
						nextScreen = 12;
						subState = 16;
						js.enterScreen((byte) 4, false);
						break;
					}
					nextScreen = 17;
					subState = 16;
					js.enterScreen((byte) 4, true);
				}
				break;
			}
			case 17: {
				GameUtil js = game;
				// Screen 17 never draws. It routes on the next frame, either to 12 or back into a
				// reset game, always via the transition screen.
				if (!js.startPending) {
					nextScreen = 12;
					subState = 17;
				} else {
					js.resetState();
					js.startPending = false;
				}
				js.enterScreen((byte) 4, false);
				break;
			}
			case 96: {
				GameUtil js = game;
				if (isPrintableKey(18) || isPrintableKey(ACT_UP)) {
					js.selectItem(10);
					js.canContinue = false;
					nextScreen = 97;
					subState = 5;
					js.enterScreen((byte) 4, false);
				}
				break;
			}
			case 97:
				game.handleGameEvent();
				break;
			case 98:
				game.handleGameEvent();
				break;
			case 99: {
				GameUtil js = game;
				if (game.menu != null) {
					js.menu.handleInput();
					js.menu.update(js.elapsedTicks);
				}
				if (js.menu != null && js.menu.isSelected()) {
					if (Options.getSelected() == 0) {
						js.infiniteHealth = !js.infiniteHealth;
						js.menu.setItem(new StringBuffer().append("INFINATE HEALTH: ").append(js.infiniteHealth ? "ON" : "OFF").toString(), 0);
					} else if (Options.getSelected() == 1) {
						js.infiniteEnergy = !js.infiniteEnergy;
						js.menu.setItem(new StringBuffer().append("INFINATE T-ENG: ").append(js.infiniteEnergy ? "ON" : "OFF").toString(), 1);
					} else if (Options.getSelected() == 2) {
						js.infiniteLives = !js.infiniteLives;
						js.menu.setItem(new StringBuffer().append("INFINATE LIVES: ").append(js.infiniteLives ? "ON" : "OFF").toString(), 2);
					} else if (Options.getSelected() == 3) {
						js.infiniteGrenades = !js.infiniteGrenades;
						js.menu.setItem(new StringBuffer().append("INFINATE GRENADES: ").append(js.infiniteGrenades ? "ON" : "OFF").toString(), 3);
					} else if (Options.getSelected() == 4) {
						// The start option begins play at the chosen level only when this menu was
						// reached from screen 7. From anywhere else it goes to the stats screen.
						if (subState != 7) {
							nextScreen = 16;
							subState = 6;
							js.enterScreen((byte) 4, false);
							break;
						} else {
							nextScreen = 17;
							subState = 5;
							difficulty3 = js.difficulty2;
							js.ammoCount2 = 3;
							js.reserveCount = 5;
							System.gc();
							js.enterScreen((byte) 4, true);
						}
					}
				}
				if (isPrintableKey(ACT_LEFT) && Options.getSelected() == 4) {
					js.difficulty2--;
					// The start level wraps within 1..14.
					if (js.difficulty2 < 1) {
						js.difficulty2 = 14;
					}
					js.menu.setItem(new StringBuffer().append("START ON LEVEL: ").append(js.difficulty2).toString(), 4);
				}
				if (isPrintableKey(ACT_RIGHT) && Options.getSelected() == 4) {
					js.difficulty2++;
					if (js.difficulty2 > 14) {
						js.difficulty2 = 1;
					}
					js.menu.setItem(new StringBuffer().append("START ON LEVEL: ").append(js.difficulty2).toString(), 4);
				}
				if (isPrintableKey(19) || isPrintableKey(keyBack)) {
					// When opened from the game (subState 6), back returns straight to it.
					// Otherwise back runs a transition to subState, and subState then becomes
					// defaultReturn.
					if (subState == 6) {
						screenState = subState;
						js.setHudFrames((byte) -1, (byte) 3);
					} else {
						nextScreen = subState;
						subState = defaultReturn;
						js.enterScreen((byte) 4, false);
						js.setHudFrames((byte) 0, (byte) 2);
						break;
					}
				}
				break;
			}
		}
		// Counters advance once per frame after the update, on every state.
		game.stateTicks++;
		game.frameTicks++;
		if (game.menu != null) {
			game.menu.animate();
		}
		game.resetTick();
		switch (screenState) {
			case 0: {
				Graphics screen = screenGraphics;
				GameUtil js = game;
				Graphics graphics = screen;
				Graphics graphics1 = screen;
				setClipRect(screen, 0, 0, 240, 320, true, screenHeight);
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				if (js.hud != null) {
					ImageSet splash = js.hud;
					Graphics graphics2 = screen;
					ImageSet set = splash;
					splash.drawFrame(graphics2, 0, 120, 160, 0, 0, 0);
				}
				// Once the fade-out reaches 0, the splash is covered with black until loading
				// switches screens.
				if (js.fadeAlpha <= 0) {
					screen.setColor(0);
					screen.fillRect(0, 0, 240, 320);
				}
				String text = fonts[1].fitText("Lost Planet\u00ae 2 \u00a9SAMPLE STUDIO INC. 2010 ALL RIGHTS RESERVED.", 210);
				ImageSet set = fonts[1];
				String text2 = text;
				ImageSet set1 = set;
				set.prepareGlyphs(text2, null);
				fonts[1].setPalette(0);
				ImageSet set2 = fonts[1];
				String text3 = text;
				Graphics graphics2 = screen;
				ImageSet set3 = set2;
				// Anchor 33 is BOTTOM|HCENTER, so the fitted line sits centred just above the
				// screen bottom.
				set2.drawText(graphics2, text3, 120, 310, 33, 0, text3.length());
				break;
			}
			case 1: {
				Graphics screen = screenGraphics;
				GameUtil js = game;
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				js.drawTitleBackground(screen, true, false);
				// Bit 512 of the clock flips every 512 ms, so the prompt blinks at about 1 Hz.
				if ((System.currentTimeMillis() & 512L) != 0L) {
					setFontMode(1, 0);
					drawFontText(screen, getLabel(131), 120, 280, 17, 1);
				}
				setFontMode(1, 0);
				drawFontText(screen, getLabel(160), 120, 315, 33, 1);
				break;
			}
			case 4: {
				Graphics screen = screenGraphics;
				GameUtil js = game;
				if (exitRequested) {
					screen.setColor(0);
					screen.fillRect(0, 0, 240, 320);
					screen.setColor(666162);
					screen.fillRect(0, 142, 240, 16);
					ImageSet background = js.background;
					Graphics graphics = screen;
					ImageSet set = background;
					background.drawFrame(graphics, 8, 0, 142, 0, 0, 0);
					ImageSet background2 = js.background;
					Graphics graphics2 = screen;
					ImageSet set2 = background2;
					background2.drawFrame(graphics2, 9, 0, 158, 0, 0, 0);
					js.drawSubtitle(screen);
					if (nextScreen == 17 && js.stage == 17 && !js.inGameFlag && (System.currentTimeMillis() & 512L) != 0L) {
						setFontMode(1, 0);
						drawFontText(screen, getLabel(131), 120, 280, 17, 1);
					}
					screen.setColor(10724259);
					screen.fillRect(0, 140, 240, 2);
					screen.fillRect(0, 158, 240, 2);
					// 15 px per stage, so stage 16 gives a 240 px bar, the full screen width.
					int barWidth = 15 * js.stage;
					screen.setColor(4227072);
					screen.fillRect(0, 142, barWidth, 16);
				}
				break;
			}
			case 5: {
				Graphics screen = screenGraphics;
				GameUtil js = game;
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				js.drawTitleBackground(screen, true, true);
				js.paintScrollList(screen);
				if (js.cheatsUnlocked) {
					screen.setColor(16711680);
					screen.fillRect(0, 0, 2, 2);
				}
				break;
			}
			case 6:
				drawScene(screenGraphics);
				paintMenu(screenGraphics);
				break;
			case 7: {
				Graphics screen = screenGraphics;
				GameUtil js = game;
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				js.drawTitleBackground(screen, true, true);
				js.paintScrollList(screen);
				break;
			}
			case 8:
				drawScene2(screenGraphics);
				break;
			case 9: {
				Graphics screen = screenGraphics;
				GameUtil js = game;
				Graphics graphics = screen;
				GameUtil js2 = js;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				ImageSet background = js2.background;
				Graphics graphics2 = graphics;
				ImageSet set = background;
				background.drawFrame(graphics2, 4, 0, 0, 0, 0, 0);
				js2.drawSubtitle(graphics);
				// The text window is 175 px tall from y 92, less twice attack. The gradient bands
				// then fade its top and bottom 30 px.
				int hintArea = 175 - (js2.attack << 1);
				int hintH = hintArea;
				Graphics graphics3 = graphics;
				Graphics graphics4 = graphics;
				// The clip keeps scrolled text inside the window. It must be reset to full screen
				// before drawing the bands and arrows.
				setClipRect(graphics, 0, 92, 240, hintH, true, screenHeight);
				if (wrappedLines != null) {
					ImageSet set1 = fonts[1];
					String title = appTitle;
					short[] glyphs = wrappedLines;
					int scroll = scrollOffset;
					short[] lines = glyphs;
					String text = title;
					Graphics graphics5 = graphics;
					ImageSet set2 = set1;
					set1.drawWrappedText(graphics5, text, lines, 120, scroll, 0, -1, 17, -1);
				}
				Graphics graphics6 = graphics;
				Graphics graphics7 = graphics;
				setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);
				fillGradientBands(0, 92, 240, 30, -16242640, 534576, 32);
				fillGradientBands(0, hintArea + 92 - 30, 240, 30, -16242640, 534576, 16);
				fillTriangle(graphics, 120, 92 - js2.alertOffset - (js2.attack << 1), 0, js2.alertOffset, 16771229);
				fillTriangle(graphics, 120, 267, 1, js2.alertOffset, 16771229);
				break;
			}
			case 10:
				drawMenuScreen();
				break;
			case 11: {
				Graphics screen = screenGraphics;
				GameUtil js = game;
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				ImageSet background = js.background;
				Graphics graphics = screen;
				ImageSet set = background;
				background.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
				js.drawSubtitle(screen);
				js.paintCompactList(screen);
				break;
			}
			case 12:
				drawTitleScreen(screenGraphics);
				break;
			case 13:
				drawLoading(screenGraphics);
				break;
			case 14:
				drawPauseScreen(screenGraphics);
				break;
			case 15:
				drawMessageBox(screenGraphics);
				break;
			case 16:
				drawStats(screenGraphics);
				break;
			case 96: {
				Graphics screen = screenGraphics;
				GameUtil js = game;
				tickAnimation();
				screen.setColor(0);
				screen.fillRect(0, 0, 240, 320);
				ImageSet background = js.background;
				Graphics graphics = screen;
				ImageSet set = background;
				background.drawFrame(graphics, 4, 0, 0, 0, 0, 0);
				js.drawSubtitle(screen);
				int hintArea = 175 - (js.attack << 1);
				Graphics graphics1 = screen;
				Graphics graphics2 = screen;
				setClipRect(screen, 0, 92, 240, hintArea, true, screenHeight);
				if (wrappedLines != null) {
					ImageSet set1 = fonts[1];
					String title = appTitle;
					short[] glyphs = wrappedLines;
					int scroll = scrollOffset;
					short[] lines = glyphs;
					String text = title;
					Graphics graphics3 = screen;
					ImageSet set2 = set1;
					set1.drawWrappedText(graphics3, text, lines, 120, scroll, 0, -1, 17, -1);
				}
				Graphics graphics4 = screen;
				Graphics graphics5 = screen;
				setClipRect(screen, 0, 0, 240, 320, true, screenHeight);
				break;
			}
			case 97:
				drawExitScreen(screenGraphics);
				break;
			case 98:
				drawExitScreen(screenGraphics);
				break;
			case 99:
				drawCheatMenu(screenGraphics);
				break;
		}
		// Soft keys are drawn on every screen except the splash.
		if (screenState != 0) {
			drawSoftKeys(screenGraphics);
		}
		flushScreen();
	}
}
