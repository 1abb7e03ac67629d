import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends Canvas implements Runnable, Offsets {
    private int[] stateValues;
    private String[] textLines;
    private static int scrollOffset;
    private static String appTitle;
    private static short[] hintGlyphs;
    private static int[] primaryTable;
    private static int[] secondaryTable;
    private static int counter;
    private static int tickCount;
    private static int stepCount;
    private static int limitValue;
    private static String cachedText;
    private boolean infiniteHealth;
    private boolean infiniteEnergy;
    private boolean infiniteLives;
    private byte startLevel;
    private boolean infiniteGrenades;
    private static ImageSet[] fonts;
    private StringBuffer textBuffer;
    public static ImageSet[] sprites;
    private ImageSet background;
    private ImageSet font;
    private ImageSet cursorSprite3;
    private ImageSet creatureSprite;
    private ImageSet levelSheet;
    private ImageSet frameSprite;
    private byte[] hudFrames;
    private String currentTitle;
    private static byte screenState;
    private static byte gameMode;
    private Hero menu;
    private static byte[] rankIndices;
    private static byte[] rankValues;
    private static boolean introShown;
    private static byte difficulty;
    private static byte maxLevel;
    private static int resourceCount;
    private byte[][] spawnTable;
    private byte[][] itemPoints;
    private byte[][] doorPoints;
    private short[] buttonX;
    private short[] buttonY;
    private int[] buttonTimers;
    private byte switchIndex2;
    private byte lastAmmo;
    private byte[][] initialSpawns;
    private byte[][] savedPickups;
    private byte[][] initialItems;
    private byte activeIndex;
    private short[] playerX;
    private short[] playerY;
    private short worldWidth;
    private short worldHeight;
    private int[] baseX2;
    private int[] bestTimes;
    private Actor[] actors;
    private Actor[] bulletSprites;
    private byte ammoCount;
    private int camStartX;
    private int camStartY;
    private int camTargetX;
    private int camTargetY;
    private boolean camPanning;
    private byte camDirX;
    private byte camDirY;
    private int camStepX;
    private int camStepY;
    private byte padding;
    private byte alertOffset;
    private int hudX;
    private int hudY;
    private int panelY;
    private int panelHeight;
    private int panelWidth;
    private static int[] actorFrames;
    private static String levelTitle;
    private static boolean blinkEnabled;
    private static boolean scrollUpAllowed;
    private static boolean bottomHintVisible;
    private int menuScrollFrom;
    private int menuScrollTo;
    private int animTimer;
    private boolean cursorMoving;
    private static Sprite leftPanel;
    private static Sprite rightPanel;
    private static Sprite buttonBar;
    private int menuPhase;
    private int bestScore;
    private int killCount;
    private int itemCount;
    private int kills;
    private static String minutesLabel;
    private static String secondsLabel;
    private static String timeLabel;
    private static String killCountLabel;
    private static String itemCountLabel;
    private static String killsLabel;
    static int screenHeight = 320;
    static int drawLayer;

    private void drawHud(Graphics graphics) {

        if (screenState == 4) {
            return;
        }

        // A negative frame index leaves that corner empty.
        if (hudFrames[0] >= 0) {
            hudX = 2;
            // Both corners sit 2 pixels above the bottom edge. The right one ends 2 pixels short
            // of the right edge.
            hudY = 318 - font.frameHeight(hudFrames[0]);
            font.drawFrame(graphics, hudFrames[0], hudX, hudY, 0, 0, 0);
        }
        if (hudFrames[1] >= 0) {
            hudX = 238 - font.frameWidth(hudFrames[1]);
            hudY = 318 - font.frameHeight(hudFrames[1]);

            if (screenState == 6) {
                font.drawFrame(graphics, hudFrames[1], hudX, hudY, 0, 0, 0);
            }
            else {
                font.drawFrame(graphics, hudFrames[1], hudX, hudY, 0, 0, 0);
            }
        }
    }

    private void drawTitleScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        background.drawFrame(graphics, 3, 0, 0, 0, 0, 0);
        // The level picture frame is difficulty - 1, and values of 14 or more fall back to frame
        // 0.
        int currentFrame1 = difficulty - 1;
        if (currentFrame1 >= 14) {
            currentFrame1 = 0;
        }
        if (levelSheet != null) {
            levelSheet.drawFrame(graphics, currentFrame1, 240 >> 1, 37, 0, 0, 0);
        }
        drawSubtitle(graphics);
        setFontMode(1, 3);
        drawFontText(graphics, levelTitle, 240 >> 1, 127, 17, 1);

        // The shift binds after the subtraction, so the panel is centred: a panelWidth of 200
        // gives x = 20. The height leaves out padding at both the top and the bottom.
        setClipRect(graphics, 240 - panelWidth >> 1, panelY, panelWidth, panelHeight - (padding << 1), true, screenHeight);
        if (hintGlyphs != null) {
            fonts[1].drawLabel(graphics, appTitle, hintGlyphs, 16, scrollOffset, 0, -1, 20, -1);
        }
        setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);
        fillGradientBands(0, panelY, 240, 20, -16242640, 534576, 32);
        fillGradientBands(0, panelY + panelHeight - (padding << 1) - 20, 240, 20, -16242640, 534576, 16);
        fillTriangle(graphics, 240 >> 1, (panelY - alertOffset) - (padding << 1), 0, alertOffset, 16771229);
        fillTriangle(graphics, 240 >> 1, panelY + panelHeight, 1, alertOffset, 16771229);

        // Bit 512 of the millisecond clock flips every 512 ms, so the prompt shows for half of
        // each 1024 ms cycle.
        if (blinkEnabled && (System.currentTimeMillis() & 512) != 0) {
            setFontMode(1, 0);
            drawFontText(graphics, getString2(131), 240 / 2, 320 - 18, 17, 1);
        }
        setFontMode(1, 0);

    }

    private static void applyMenuSelection() {
        buttonBar.setIndex(drawLayer);
    }

    private void drawSubtitle(Graphics graphics) {
        background.drawFrame(graphics, 0, 0, 1, 0, 0, 0);
        buttonBar.update();
        int startX = 0;
        // these titles are drawn a little further to the left
        if (currentTitle.equals(getString2(11)) || currentTitle.equals(getString2(19)) || currentTitle.equals(getString2(60))) {
            startX = 5;
        }
        drawFontText(graphics, currentTitle, 40 - startX, 22, 6, 0);
    }

    private void drawPauseScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        background.drawFrame(graphics, 3, 0, 0, 0, 0, 0);

        if (!cursorMoving) {
            levelSheet.drawFrame(graphics, difficulty - 1, 240 >> 1, 37, 0, 0, 0);
        } else {
            // the old and new level pictures slide past each other, with the frame at the seam
            int mainFrameH = levelSheet.frameHeight(0);
            // The old picture fills the rows below the seam at 37 + animTimer, and the new one
            // fills the animTimer rows above it. The frame is drawn last so it covers the seam.
            setClipRect(graphics, 0, 37 + animTimer, 240, mainFrameH - animTimer, true, screenHeight);
            levelSheet.drawFrame(graphics, menuScrollFrom, 240 >> 1, 37, 0, 0, 0);
            setClipRect(graphics, 0, 37, 240, animTimer, true, screenHeight);
            levelSheet.drawFrame(graphics, menuScrollTo, 240 >> 1, 37, 0, 0, 0);
            setClipRect(graphics, 0, 37, 240, mainFrameH, true, screenHeight);
            frameSprite.drawFrame(graphics, 0, 240 >> 1, 37 + animTimer, 0, 0, 0);
            // The full-screen clip has to come back before the panel is drawn, or later drawing
            // would stay inside the picture area.
            setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);
        }
        int startX = 240 - panelWidth >> 1;
        int startY = panelY;
        // currentHeight holds the panel width and endX holds the panel height less padding at both
        // ends.
        int currentHeight = panelWidth;
        int endX = panelHeight - (padding << 1);
        setClipRect(graphics, startX, startY, currentHeight, endX, true, screenHeight);

        if (hintGlyphs != null) {
            fonts[1].drawLabel(graphics, appTitle, hintGlyphs, 16, scrollOffset, 0, -1, 20, -1);
        }

        setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);
        fillGradientBands(0, panelY, 240, 20, -16242640, 534576, 32);
        fillGradientBands(0, panelY + panelHeight - (padding << 1) - 20, 240, 20, -16242640, 534576, 16);
        fillTriangle(graphics, 240 >> 1, (panelY - alertOffset) - (padding << 1), 0, alertOffset, 16771229);
        fillTriangle(graphics, 240 >> 1, panelY + panelHeight, 1, alertOffset, 16771229);

        drawSubtitle(graphics);

        // The side panels only animate when there is more than one level to pick.
        if (maxLevel > 1) {
            leftPanel.update();
            rightPanel.update();
        }

        setFontMode(1, 3);

        drawFontText(graphics, levelTitle, 240 >> 1, 127, 17, 1);

    }

    private void drawMessageBox(Graphics graphics) {

        // Only phase 1 draws anything. Every other phase leaves the screen untouched.
        switch (menuPhase) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                int currentHeight = 220 - (padding << 1);
                setClipRect(graphics, 0, 50, 240, currentHeight, true, screenHeight);
                if (hintGlyphs != null) {
                    fonts[1].drawLabel(graphics, appTitle, hintGlyphs, 240 >> 1, scrollOffset, 0, -1, 17, -1);
                }
                setClipRect(graphics, 0, 0, 240, 320, true, screenHeight);
                fillGradientBands(0, 50, 240, 30, -16777216, 0, 32);
                fillGradientBands(0, 270 - (padding << 1) - 30, 240, 30, -16777216, 0, 16);
                // The arrows appear only in the directions the text can still scroll.
                if (scrollUpAllowed) {
                    fillTriangle(graphics, 240 >> 1, (50 - alertOffset) - (padding << 1), 0, alertOffset, 16771229);
                }
                if (bottomHintVisible) {
                    fillTriangle(graphics, 240 >> 1, 270, 1, alertOffset, 16771229);
                }
                if (blinkEnabled && (System.currentTimeMillis() & 512) != 0) {
                    setFontMode(1, 0);
                    drawFontText(graphics, getString2(131), 240 / 2, 320 - 40, 17, 1);
                }
                break;
            default:
                break;
        }

    }

    private void drawStats(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        background.drawFrame(graphics, 7, 0, 0, 0, 0, 0);
        drawSubtitle(graphics);

        // difficulty must be at least 2 here. A rankIndices entry of 1 selects string 106.
        int startX = 106 + (rankIndices[difficulty - 2] - 1);
        String item = new StringBuffer().append(getString2(startX)).append(" ").append(rankValues[difficulty - 2]).toString();

        setFontMode(1, 1);
        // The rank line is centred by moving it left by half its width.
        drawFontText(graphics, item, 240 / 2 - (textWidth(item, 1) >> 1), 80, 20, 1);
        setFontMode(1, 0);
        // bestScore counts seconds. At 125 it is shown as 2 minutes and 5 seconds, and below 60 it
        // is shown in seconds only.
        if (bestScore >= 60) {
            String normalItem = new StringBuffer().append("").append(new StringBuffer().append("").append(new StringBuffer().append("").append(bestScore / 60).append(" ").toString()).append(minutesLabel).toString()).append("  ").toString();
            item = new StringBuffer().append(normalItem).append(bestScore % 60).append(" ").append(secondsLabel).toString();
        } else {
            String normalItem = new StringBuffer().append("").append(bestScore).append(" ").toString();
            item = new StringBuffer().append(normalItem).append(secondsLabel).toString();
        }
        String normalItem = new StringBuffer().append("").append(killCount).toString();
        String normalItem2 = new StringBuffer().append("").append(item).toString();
        String normalItem3 = new StringBuffer().append("").append(itemCount).toString();
        String normalItem4 = new StringBuffer().append("").append(kills).toString();
        drawFontText(graphics, timeLabel, 16, 130, 20, 1);
        drawFontText(graphics, normalItem2, 240 - 16, 130, 24, 1);
        drawFontText(graphics, killCountLabel, 16, 160, 20, 1);
        drawFontText(graphics, normalItem, 240 - 16, 160, 24, 1);
        drawFontText(graphics, itemCountLabel, 16, 190, 20, 1);
        drawFontText(graphics, normalItem3, 240 - 16, 190, 24, 1);
        drawFontText(graphics, killsLabel, 16, 220, 20, 1);
        drawFontText(graphics, normalItem4, 240 - 16, 220, 24, 1);
        // Unlike the other screens, this prompt blinks even when blinkEnabled is off.
        if ((System.currentTimeMillis() & 512) != 0) {
            setFontMode(1, 0);
            drawFontText(graphics, getString2(131), 240 / 2, 320 - 40, 17, 1);
        }
    }

    private void setSubtitle(String title) {
        currentTitle = title;
    }

    private void showCheatMenu() {
        // The start level is reset to 1 each time this menu is built, so the label starts at 1.
        startLevel = 1;
        setSubtitle("CHEAT MODE");

        String[] menuItems;

        // Mode 11 offers SKIP LEVEL in place of choosing the start level.
        if (gameMode == 11) {
            menuItems = new String[]{new StringBuffer().append("INFINATE HEALTH: ").append(infiniteHealth ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE T-ENG: ").append(infiniteEnergy ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE LIVES: ").append(infiniteLives ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE GRENADES: ").append(infiniteGrenades ? "ON" : "OFF").toString(), "SKIP LEVEL"};
        } else {
            menuItems = new String[]{new StringBuffer().append("INFINATE HEALTH: ").append(infiniteHealth ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE T-ENG: ").append(infiniteEnergy ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE LIVES: ").append(infiniteLives ? "ON" : "OFF").toString(), new StringBuffer().append("INFINATE GRENADES: ").append(infiniteGrenades ? "ON" : "OFF").toString(), new StringBuffer().append("START ON LEVEL: ").append(startLevel).toString()};
        }

        // shrink the spacing until the menu fits on screen
        byte i = 5;
        while (true) {
            menu.show(menuItems, 240 / 2, 182, i, 0, 0, 2, 0x01, (byte) 2, true, true);
            // The spacing goes 5, 3, then 1. At 1 the loop stops even if the menu is still taller
            // than 276.
            if (i == 1 || menu.getHeight() <= 276) {
                break;
            }
            i -= 2;
        }
        Options.apply((byte) 0);
    }

    private void setHudFrames(byte left, byte right) {
        hudFrames[0] = left;
        hudFrames[1] = right;
    }

    private void snapshotState() {

        buttonX[0] = playerX[0];
        buttonX[1] = playerX[1];
        buttonY[0] = playerY[0];
        buttonY[1] = playerY[1];
        // Each saved timer is the sum of the two per-button values, not either one alone.
        buttonTimers[0] = baseX2[0] + bestTimes[0];
        buttonTimers[1] = baseX2[1] + bestTimes[1];
        lastAmmo = ammoCount;
        switchIndex2 = activeIndex;

        // The tables are copied into new arrays, so later changes to the live tables leave the
        // snapshot alone. Only the first two bytes of each row are kept.
        initialSpawns = new byte[spawnTable.length][2];
        savedPickups = new byte[itemPoints.length][2];
        initialItems = new byte[doorPoints.length][2];

        for (int i = 0; i < spawnTable.length; i++) {
            initialSpawns[i][0] = spawnTable[i][0];
            initialSpawns[i][1] = spawnTable[i][1];
        }
        for (int i = 0; i < itemPoints.length; i++) {
            savedPickups[i][0] = itemPoints[i][0];
            savedPickups[i][1] = itemPoints[i][1];
        }
        for (int i = 0; i < doorPoints.length; i++) {
            initialItems[i][0] = doorPoints[i][0];
            initialItems[i][1] = doorPoints[i][1];
        }

        collectVisible();
        if (!introShown) {
            selectItem(22);
        }
        initMenu(0, new String[]{getString2(136)}, 240 / 2, 80, -1, 3, 2000, 0);
    }

    private static int computeDistance(int dx, int dy, int tx, int ty) {
        try {
            // Mode 6 is in force only for this calculation. The finally block restores mode 12
            // even when a call throws.
            FixMath.enterMode(6);
            return FixMath.toInt(FixMath.sqrt(FixMath.add(FixMath.multiply(FixMath.toFixed(tx - dx), FixMath.toFixed(tx - dx)), FixMath.multiply(FixMath.toFixed(ty - dy), FixMath.toFixed(ty - dy)))));
        } finally {
            FixMath.enterMode(12);
        }
    }

    // Positions are kept scaled by 1000; the pan takes 36 steps.
    private void startCameraPan(int x, int y, int x2, int y2) {
        if (x < 240 / 2) {
            x = 240 / 2;
        } else if (x > worldWidth - (240 / 2)) {
            x = (short) (worldWidth - (240 / 2));
        }
        if (y < 320 / 2) {
            y = 320 / 2;
        } else if (y > worldHeight - (320 / 2)) {
            y = (short) (worldHeight - (320 / 2));
        }
        // The start is clamped so the camera centre stays at least half a screen (120 across, 160
        // down) inside the world. With worldWidth 600, x = 50 becomes 120 and x = 550 becomes 480.
        camStartX = x * 1000;
        camStartY = y * 1000;
        camPanning = true;
        // Targets are cut to 16 bits before clamping, so an x2 or y2 outside the short range wraps
        // first.
        camTargetX = (short) x2;
        camTargetY = (short) y2;
        if (camTargetX < 240 / 2) {
            camTargetX = 240 / 2;
        } else if (camTargetX > worldWidth - (240 / 2)) {
            camTargetX = (short) (worldWidth - (240 / 2));
        }
        if (camTargetY < 320 / 2) {
            camTargetY = 320 / 2;
        } else if (camTargetY > worldHeight - (320 / 2)) {
            camTargetY = (short) (worldHeight - (320 / 2));
        }
        // camStartX is scaled by 1000 and camTargetX is not, so the start is divided back to
        // pixels before comparing. The direction is kept apart because both steps are made
        // positive below.
        if (camStartX / 1000 > camTargetX) {
            camDirX = -1;
        } else {
            camDirX = 1;
        }
        if (camStartY / 1000 > camTargetY) {
            camDirY = -1;
        } else {
            camDirY = 1;
        }
        // The step is a positive magnitude scaled by 1000. Panning from 120 to 480 gives (480000 -
        // 120000) / 36 = 10000, which is 10 pixels per step.
        camStepX = ((camTargetX * 1000) - camStartX) / 36;
        camStepY = ((camTargetY * 1000) - camStartY) / 36;
        if (camStepX < 0) {
            camStepX = -camStepX;
        }
        if (camStepY < 0) {
            camStepY = -camStepY;
        }
    }

    // Gathers the leading active actors, moving certain kinds ahead of the others.
    private void sortActors() {
        Actor[] actorArr = new Actor[0];
        // The scan stops at the first actor without flag 2 and never reaches the last slot. Only
        // that leading run is reordered.
        for (int i = 0; i < actors.length - 1 && actors[i].hasFlag(2); i++) {
            Actor[] tempActors = new Actor[actorArr.length + 1];
            System.arraycopy(actorArr, 0, tempActors, 0, actorArr.length);
            tempActors[tempActors.length - 1] = actors[i];
            actorArr = tempActors;
            for (int j = actorArr.length - 1; j > 0; j--) {
                Actor a1 = actorArr[j];
                byte b1 = a1.kind;
                Actor a2 = actorArr[j - 1];
                byte b2 = a2.kind;
                // A new actor moves ahead while its kind is 3, 6, 15, 16, 17, 18, 29 or 27, and
                // the one before it is not one of those kinds except 27. Kind 27 can pass other
                // actors but never stops one, and actors of the listed kinds keep their order
                // among themselves.
                if (!(b1 == 3 || b1 == 6 || b1 == 15 || b1 == 16 || b1 == 17 || b1 == 18 || b1 == 29 || b1 == 27) || (b2 == 3 || b2 == 6 || b2 == 15 || b2 == 16 || b2 == 17 || b2 == 18 || b2 == 29)) {
                    break;
                }
                Actor tempActor = actorArr[j];
                actorArr[j] = actorArr[j - 1];
                actorArr[j - 1] = tempActor;
            }
        }
        // Only the first actorArr.length slots are rewritten. The slots after the run stay as they
        // were.
        for (int i = 0; i < actorArr.length; i++) {
            actors[i] = actorArr[i];
        }
        System.gc();
    }

    private Actor spawnActorAlpha(byte type, int dx, int dy, int vx, int vy, int alpha) {
        // The actor always starts at rest. The alpha argument is the number of a flag that is
        // switched on.
        Actor a = spawnActor(type, dx, dy, 0, 0);
        a.setFlag(alpha, true);
        return a;
    }

    private Actor spawnActor(byte type, int dx, int dy, int vx, int vy) {
        for (int i = 0; i < actors.length; i++) {
            // The two bullet sprites are skipped only when both are set. The first slot without
            // flag 2 is reused, and null comes back when every slot is taken.
            if ((bulletSprites == null || bulletSprites[0] == null || bulletSprites[1] == null || !(actors[i] == bulletSprites[0] || actors[i] == bulletSprites[1])) && !actors[i].hasFlag(2)) {
                Actor a = actors[i];
                a.reset();
                actors[i].posX = (short) dx;
                actors[i].posY = (short) dy;
                actors[i].addFlag(2);
                actors[i].addFlag(4);
                actors[i].velX = (short) vx;
                actors[i].velY = (short) vy;
                actors[i].kind = type;
                // The actor keeps kind 30, but its starting state comes from the actorFrames entry
                // for 21.
                if (type == 30) {
                    type = 21;
                }
                actors[i].setState((byte) actorFrames[type]);
                return actors[i];
            }
        }
        return null;
    }

    private Actor spawnActorFromIndex(int index, byte type, int dx, int dy, int vx, int vy) {
        // The search starts at index and does not skip the bullet sprites. The vertical velocity
        // is always 0.
        for (int i = index; i < actors.length; i++) {
            if (!actors[i].hasFlag(2)) {
                Actor a = actors[i];
                a.reset();
                actors[i].posX = (short) dx;
                actors[i].posY = (short) dy;
                actors[i].addFlag(2);
                actors[i].addFlag(4);
                actors[i].velX = (short) vx;
                actors[i].velY = (short) 0;
                actors[i].kind = type;
                if (type == 30) {
                    type = 21;
                }
                actors[i].setState((byte) actorFrames[type]);
                return actors[i];
            }
        }
        return null;
    }
}
