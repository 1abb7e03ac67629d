import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil extends Canvas implements Runnable, Offsets {
    private static byte[] dataBuffer;
    private static String[] wrapLines;
    private int currentTrack;
    private int lastTrack;
    private int dialogState;
    private Sprite dialogFrame;
    private int[] dialogParams;
    private String[] dialogLines;
    private static int dialogScroll;
    private static int[] mainMenuItems;
    private static int[] savedGameMenuItems;
    private static int[] pauseMenuItems;
    private static int[] optionMenuItems;
    private static int[] extraMenuItems;
    private static int[] menuItems;
    private static int menuId;
    private static int menuScroll;
    private static int menuCount;
    private static int menuSelection;
    private static int menuX;
    private static int menuY;
    private static int menuAnchor;
    private static int menuVisibleRows;
    private static Sprite arrowUp;
    private static Sprite arrowDown;
    private static int menuFont;
    private static String cachedString;
    private boolean extendedOptions;
    private static SpriteSheet[] fonts;
    private SpriteSheet hudSheet;
    private SpriteSheet menuCursor;
    private SpriteSheet listCursor;
    private SpriteSheet dialogSheet;
    private static Sprite promptArrow;
    private SpriteSheet iconSheet;
    private int[][] tableData;
    private byte soundEnabled;
    private static byte pendingState;
    private static byte pendingSubState;
    private static byte currentLevel;
    private Actor[] actors;
    private Prop[] props;
    private int frameCount;
    private boolean hasSaveGame;
    private static boolean firstExtraItemEnabled;
    private static boolean secondExtraItemEnabled;
    static Image extraItemIcon;
    private byte dialogFirstLine;
    private byte dialogLineCount;
    private byte lineSpacing;
    private byte scrollArrowSize;
    private static SpriteSheet messageSheet;
    static int screenHeight = 320;
    private static InputStream resourceStream;
    private static int languageIndex;
    private static byte[][] resourceTable;

    public static String[] wrapText(String text, int maxWidth, int font, int maxLines) {
        String[] result = null;
        String prepared = prepareText(text, maxWidth, font);
        try {
            if (prepared == null || prepared.equals("")) {
                return null;
            }
            int lastBreak = 0;
            int lineStart = 0;
            int lineCount = 0;
            // wrapLines is a shared static buffer; only the first lineCount entries are copied
            // into the result, so callers never see leftovers from an earlier call.
            wrapLines = new String[maxLines];
            for (int pos = 0; pos < prepared.length(); pos++) {
                if (prepared.charAt(pos) == ' ' || prepared.charAt(pos) == '\n') {
                    if (prepared.charAt(pos) == '\n') {
                        // A newline closes the current line, but if that line is already too wide
                        // it is first cut at the last separator, which can give two lines here.
                        if (textWidth(prepared.substring(lineStart, pos), font) >= maxWidth) {
                            wrapLines[lineCount++] = prepared.substring(lineStart, lastBreak);
                            lineStart = lastBreak + 1;
                        }
                        wrapLines[lineCount++] = prepared.substring(lineStart, pos);
                        lineStart = pos + 1;
                    } else if (textWidth(prepared.substring(lineStart, pos), font) >= maxWidth) {
                        wrapLines[lineCount++] = prepared.substring(lineStart, lastBreak);
                        lineStart = lastBreak + 1;
                    }
                    // lastBreak is updated only after the width test, so a line that got too wide
                    // is cut at the previous space or newline and the word that overflowed starts
                    // the next line.
                    lastBreak = pos;
                }
            }
            // The final segment gets the same width test before it is emitted, so the last line
            // can also be split in two.
            if (textWidth(prepared.substring(lineStart, prepared.length() - 1), font) >= maxWidth) {
                wrapLines[lineCount++] = prepared.substring(lineStart, lastBreak);
                lineStart = lastBreak + 1;
            }
            wrapLines[lineCount++] = prepared.substring(lineStart);
            // A colour code "\1".."\4" still open at the end of a line is repeated at the start of the next one; "\0" closes it
            boolean colourOpen = false;
            int colourPos = -1;
            for (int line = 0; line < lineCount; line++) {
                for (int pos = 0; pos < wrapLines[line].length(); pos++) {
                    if (wrapLines[line].charAt(pos) == '\\' && wrapLines[line].charAt(pos + 1) == '1'
                            || wrapLines[line].charAt(pos) == '\\' && wrapLines[line].charAt(pos + 1) == '2'
                            || wrapLines[line].charAt(pos) == '\\' && wrapLines[line].charAt(pos + 1) == '3'
                            || wrapLines[line].charAt(pos) == '\\' && wrapLines[line].charAt(pos + 1) == '4') {
                        colourOpen = true;
                        colourPos = pos;
                    }
                    if (wrapLines[line].charAt(pos) == '\\' && wrapLines[line].charAt(pos + 1) == '0') {
                        colourOpen = false;
                    }
                }
                if (colourOpen) {
                    wrapLines[line + 1] = new StringBuffer().append("\\").append(wrapLines[line].charAt(colourPos + 1))
                            .append(wrapLines[line + 1]).toString();
                }
            }
            result = new String[lineCount];
            System.arraycopy(wrapLines, 0, result, 0, result.length);
        } catch (Exception e) {}
        return result;
    }

    public static int getFontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static void setFontPalette(int font, int palette) {
        fonts[font].setPalette(palette);
    }

    public static int getFontPalette(int font) {
        return fonts[font].getPalette();
    }

    static String getTextString(int id) {
        return getText(id);
    }

    // Sound ids below 10 are music tracks
    private static boolean isMusic(int id) {
        if (id < 10) {
            return true;
        }
        return false;
    }

    private void loadResources() {
        String tablePath = "/0";
        // The resource table is read only once. Its layout is an int count, then for each entry an
        // int size followed by that many bytes.
        if (resourceTable == null) {
            // readInt and readBytes read from resourceStream, so the stream is swapped for the
            // table file and the previous stream is put back afterwards.
            InputStream previousStream = resourceStream;
            resourceStream = openResource(tablePath);
            int count;
            resourceTable = new byte[count = readInt()][];
            for (int index = 0; index < count; index++) {
                int size = readInt();
                resourceTable[index] = new byte[size];
                readBytes(resourceTable[index], 0, size);
            }
            try {
                resourceStream.close();
            } catch (Exception e) {}
            resourceStream = previousStream;
        }
        loadTextResource("/3");
        try {
            Sprite.initSounds(36);
            for (int index = 0; index < 36; index++) {
                byte[] data;
                // Empty entries get no sound. Any failure while loading sounds is swallowed so
                // that finishLoading still runs.
                if ((data = getResourceBytes(index)).length != 0) {
                    String languageName = getLanguageName(languageIndex);
                    Sprite.loadSound(data, getSoundType(languageName, true), index, true);
                }
            }
        } catch (Exception e) {}
        finishLoading();
    }

    private void playSound(int id) {
        int loops = 1;
        // Ids 0, 1 and 2 are started with a loop count of 0; every other id gets 1.
        if (id == 0 || id == 2 || id == 1) {
            loops = 0;
        }
        // Nothing plays while sound is off, and ids below 0 or above 29 are ignored.
        if (soundEnabled != 0 && id >= 0) {
            if (id <= 29) {
                if (isMusic(id)) {
                    if (isSoundPlaying(0)) {
                        // Asking again for the track that is already playing does nothing, so the
                        // music does not restart from the beginning.
                        if (Sprite.getPlayingSound(0) == id) {
                            return;
                        }
                        Sprite.stopSound(0);
                    }
                    Sprite.playSound(0, id, loops, 100, 0);
                    currentTrack = id;
                    lastTrack = id;
                    return;
                }
                // Effects do not interrupt playing music
                if (!(isSoundPlaying(0) ? isMusic(Sprite.getPlayingSound(0)) : false)) {
                    Sprite.playSound(0, id, loops, 100, 0);
                }
            }
            return;
        }
    }

    private void stopMusic() {
        lastTrack = -1;
        currentTrack = -1;
        Sprite.stopSound(0);
    }

    private static void stopSounds() {
        Sprite.stopSound(0);
    }

    /**
     * The channel argument is not used and channel 0 is always queried. A failed query counts as
     * playing, so callers treat the channel as busy rather than free.
     */
    private static boolean isSoundPlaying(int channel) {
        boolean playing;
        try {
            playing = Sprite.isPlaying(0);
        } catch (Exception e) {
            playing = true;
        }
        return playing;
    }

    private void resumeMusic() {
        if (soundEnabled == 0) {
            return;
        }
        if (currentTrack != -1) {
            playSound(currentTrack);
            return;
        }
        if (lastTrack != -1) {
            playSound(lastTrack);
        }
    }

    /**
     * Every track returned here is below 10, so playSound always treats it as music.
     */
    private static int getLevelMusic() {
        int track;
        switch (currentLevel) {
            case 1:
            case 5:
            case 11:
                track = 4;
                break;
            case 2:
            case 6:
            case 12:
                track = 5;
                break;
            case 3:
            case 7:
                track = 6;
                break;
            case 8:
            case 10:
            case 13:
                track = 7;
                break;
            case 14:
                track = 8;
                break;
            default:
                track = 9;
                break;
        }
        return track;
    }

    private void checkStageUnlock() {
        int stage = getStageId();
        int unlockId = 0;
        switch (stage) {
            case 1:
            case 8:
                unlockId = 21;
                break;
            case 2:
            case 14:
                unlockId = 32;
                break;
            case 3:
            case 10:
                unlockId = 23;
                break;
            case 4:
            case 12:
                unlockId = 24;
                break;
            case 5:
            case 11:
            case 18:
                unlockId = 25;
                break;
            case 19:
                unlockId = 26;
                break;
            default:
                break;
        }
        // A stage with no entry in the switch passes id 0. On success the state after state 4 is
        // stored in pendingState and pendingSubState.
        if (Hud.unlock(unlockId)) {
            pendingState = 5;
            pendingSubState = 97;
            setState((byte) 4, false);
        }
    }

    private static void drawOverlay(Graphics graphics) {
        Hud.draw(graphics);
    }

    /**
     * x and style are not used; the bubble is always centred at x 120, 160 px wide, in font 1,
     * with up to 200 lines.
     */
    private void showMessage(String text, int x, int y, int style) {
        playSound(20);
        openDialog(1, wrapText(text, 160, 1, 200), 120, y, 160, 17, -1, 1);
    }

    /**
     * dialogParams layout: 0 type, 1 option, 2 x, 3 y, 4 width, 5 modal flag (1 means modal), 6
     * anchor.
     */
    private void openDialog(int type, String[] lines, int x, int y, int width, int anchor, int option, int modal) {
        dialogLines = lines;
        dialogLineCount = (byte) dialogLines.length;
        dialogFirstLine = 0;
        switch (type) {
            case 0:
                dialogFrame = new Sprite(messageSheet, x, y);
                dialogFrame.setAnimation(19, 1);
                break;
            case 1:
                dialogFrame = new Sprite(messageSheet, x, y);
                dialogFrame.setAnimation(34, 1);
                promptArrow.setAnimation(2, -1);
                promptArrow.x = x + 87;
                promptArrow.y = y + 16;
                break;
            case 2:
                dialogFrame = new Sprite(dialogSheet, x, y);
                dialogFrame.setAnimation(0, 1);
                promptArrow.setAnimation(2, -1);
                promptArrow.x = x + 200;
                promptArrow.y = y + 143;
                // dialogScroll is static and only set when there are more than 6 lines; a shorter
                // dialog keeps whatever value was there.
                if (dialogLineCount > 6) {
                    dialogScroll = 60;
                }
                break;
            default:
                break;
        }
        // Text is drawn only once dialogState reaches 2, so a newly opened dialog shows its frame
        // alone at first.
        dialogState = 0;
        dialogParams = new int[7];
        dialogParams[0] = type;
        dialogParams[2] = x;
        dialogParams[3] = y;
        dialogParams[4] = width;
        dialogParams[6] = anchor;
        dialogParams[1] = option;
        dialogParams[5] = modal;
    }

    private void closeDialog() {
        dialogParams = null;
        dialogFrame = null;
    }

    private boolean isDialogOpen() {
        if (dialogParams != null) {
            return true;
        }
        return false;
    }

    private boolean isDialogModal() {
        if (dialogParams != null && dialogParams[5] == 1) {
            return true;
        }
        return false;
    }

    private void drawDialog(Graphics graphics) {
        if (!isDialogOpen()) {
            return;
        }
        switch (dialogParams[0]) {
            case 0:
                {
                    String line = dialogLines[0];
                    int x = dialogParams[2];
                    int y = dialogParams[3];
                    dialogFrame.render();
                    if (dialogState == 2) {
                        // Type 0 shows only the first line, trimmed to 110 px.
                        String fitted = fonts[1].fitText(line, 110);
                        fonts[1].setText(fitted, null);
                        fonts[1].setPalette(0);
                        fonts[1].drawSubstring(graphics, fitted, x, y, dialogParams[6], 0, fitted.length());
                    }
                    return;
                }
            case 1:
                {
                    int x = dialogParams[2];
                    int y = dialogParams[3];
                    // A bubble in the lower half of the 320 px screen is drawn with the other
                    // orientation.
                    if (dialogParams[3] > 160) {
                        dialogFrame.setOrientation(1);
                    } else {
                        dialogFrame.setOrientation(0);
                    }
                    dialogFrame.render();
                    if (dialogState == 2) {
                        // Centres a block of 3 rows on y. With charHeight 10 each row is 15 px, so
                        // top = y - (45 >> 1) = y - 22.
                        int top = y - (3 * (SpriteSheet.charHeight + 5) >> 1);
                        fonts[1].setPalette(0);
                        for (int line = dialogFirstLine; line < dialogLineCount; line++) {
                            // At most 3 rows, starting at dialogFirstLine, are shown.
                            if (line - dialogFirstLine < 3) {
                                fonts[1].drawString(graphics, dialogLines[line], x,
                                        top + (line - dialogFirstLine) * (SpriteSheet.charHeight + 5), dialogParams[6]);
                            }
                        }
                        // Bit 0x200 of the clock flips every 512 ms, so the prompt arrow blinks at
                        // that rate.
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            promptArrow.render();
                        }
                    }
                    return;
                }
            case 2:
                {
                    String title = getText(138);
                    int x = dialogParams[2];
                    int y = dialogParams[3];
                    dialogFrame.render();
                    if (dialogState == 2) {
                        int savedPalette = getFontPalette(1);
                        int textX = x + 16;
                        int textY = y + 42;
                        int lineHeight = getFontHeight(1);
                        setFontPalette(1, 1);
                        drawText(graphics, title, x + 15, y + 12, 20, 1);
                        setFontPalette(1, 0);
                        int textHeight = 6 * (lineHeight + lineSpacing);
                        // With more than 6 lines, every line is drawn shifted by dialogScroll
                        // inside a 6-row clip window, then the full 240x320 clip is restored
                        // before the arrows go above and below it.
                        if (dialogLineCount > 6) {
                            int listTop = textY;
                            clipArea(graphics, 0, textY, 240, textHeight, true, screenHeight);
                            for (int line = dialogFirstLine; line < dialogLineCount; line++) {
                                drawText(graphics, dialogLines[line], textX, textY + dialogScroll, dialogParams[6], 1);
                                textY += lineHeight + lineSpacing;
                            }
                            clipArea(graphics, 0, 0, 240, 320, true, screenHeight);
                            drawArrow(graphics, 120, listTop - scrollArrowSize - lineSpacing, 0, scrollArrowSize, 16771229);
                            drawArrow(graphics, 120, listTop + textHeight + lineSpacing, 1, scrollArrowSize, 16771229);
                        } else {
                            for (int line = dialogFirstLine; line < dialogLineCount; line++) {
                                drawText(graphics, dialogLines[line], textX, textY, dialogParams[6], 1);
                                textY += lineHeight + lineSpacing;
                            }
                        }
                        // Restores the palette the font had before this dialog, since the title
                        // and body changed it.
                        setFontPalette(1, savedPalette);
                        if ((System.currentTimeMillis() & 0x200L) != 0L) {
                            promptArrow.render();
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private void openMenu(int menu) {
        menuId = menu;
        switch (menu) {
            case 0:
                if (!hasSaveGame) {
                    setMenuItems(mainMenuItems, 230, 176, 10);
                } else {
                    setMenuItems(savedGameMenuItems, 230, 176, 10);
                }
                // Item 47 is disabled when there is no save game, or when extendedOptions is set.
                if (!hasSaveGame || extendedOptions) {
                    disableMenuItem(47, true);
                }
                arrowUp.setAnimation(0, -1);
                arrowDown.setAnimation(1, -1);
                if (!firstExtraItemEnabled) {
                    disableMenuItem(52, true);
                }
                if (!secondExtraItemEnabled) {
                    disableMenuItem(53, true);
                }
                menuVisibleRows = 4;
                return;
            case 2:
                setMenuItems(optionMenuItems, 120, 130, 3);
                menuVisibleRows = 6;
                if (!extendedOptions) {
                    disableMenuItem(159, true);
                    return;
                }
                break;
            case 3:
                setMenuItems(pauseMenuItems, 230, 176, 10);
                if (!extendedOptions) {
                    disableMenuItem(159, true);
                }
                arrowUp.setAnimation(0, -1);
                arrowDown.setAnimation(1, -1);
                menuVisibleRows = 4;
                if (!hasSaveGame) {
                    disableMenuItem(40, false);
                    return;
                }
                break;
            case 4:
                // Menu 4 does not set menuVisibleRows and keeps the previous value.
                setMenuItems(new int[]{30}, 230, 176, 3);
                break;
            case 5:
                setMenuItems(extraMenuItems, 230, 176, 10);
                menuVisibleRows = 4;
                return;
            // Any other id only records menuId and leaves the current items as they were.
            default:
                break;
        }
    }

    private void setMenuItems(int[] items, int x, int y, int anchor) {
        // The items are copied, so setting the disabled bit in menuItems never changes the static
        // source arrays. menuVisibleRows is not reset here; callers set it afterwards.
        menuItems = new int[menuCount = items.length];
        for (int index = 0; index < menuCount; index++) {
            menuItems[index] = items[index];
        }
        menuScroll = 0;
        menuSelection = 0;
        menuX = x;
        menuY = y;
        menuAnchor = anchor;
        clearInput();
        menuFont = 1;
    }

    private void drawMenu(Graphics graphics) {
        int y = menuY;
        int first = menuScroll;
        // With fewer items than visible rows, all of them are drawn; otherwise a window of
        // menuVisibleRows starting at menuScroll.
        int last = menuCount < menuVisibleRows ? menuCount : menuScroll + menuVisibleRows;
        int cursorHeight = 0;
        if (this.menuCursor != null) {
            cursorHeight = this.menuCursor.getFrameHeight(3);
        }
        // Scroll arrows appear only when the items do not all fit. The down arrow sits below the
        // last visible row, at 28 px per row.
        if (menuCount > menuVisibleRows) {
            if (arrowUp != null) {
                arrowUp.x = 190;
                arrowUp.y = menuY - (cursorHeight >> 1) - 7;
                arrowUp.render();
            }
            if (arrowDown != null) {
                arrowDown.x = 190;
                arrowDown.y = menuY + 28 * (last - first) - (cursorHeight >> 1) + 7 - 1;
                arrowDown.render();
            }
        }
        int markerX = 0;
        // The selection marker's x depends on the selected row's place in the window; rows past
        // the fourth get x 0.
        switch (menuSelection - first) {
            case 0:
                markerX = 115;
                break;
            case 1:
                markerX = 112;
                break;
            case 2:
                markerX = 114;
                break;
            case 3:
                markerX = 120;
                break;
            default:
                break;
        }
        for (int index = first; index < last; index++) {
            // The high bit of an entry marks a disabled item
            int itemId = menuItems[index] & 0xfffffff;
            int disabled = (menuItems[index] & 0x80000000) == Integer.MIN_VALUE ? 1 : 0;
            String label = getText(itemId);
            // Item 36 gets text 35 or 34 appended depending on soundEnabled; item 30 shows text 58
            // followed by the current level number.
            if (itemId == 36) {
                String withState;
                if (soundEnabled == 0) {
                    StringBuffer buffer = new StringBuffer().append(label).append(" ");
                    withState = buffer.append(getText(35)).toString();
                } else {
                    StringBuffer buffer = new StringBuffer().append(label).append(" ");
                    withState = buffer.append(getText(34)).toString();
                }
                label = withState;
            } else if (itemId == 30) {
                StringBuffer buffer = new StringBuffer();
                label = buffer.append(getText(58)).append(" ").append(currentLevel).toString();
            }
            int palette = 0;
            // Palette 3 for the selection wins over palette 4 for a disabled item.
            if (index == menuSelection) {
                palette = 3;
                if (this.menuCursor != null) {
                    this.menuCursor.drawFrame(graphics, 3, 240, y, 0, 0, 0);
                    this.menuCursor.drawFrame(graphics, 4, markerX, y, 0, 0, 0);
                }
            } else if (disabled != 0) {
                palette = 4;
            }
            // Items 52 and 53 always use palette 5, whether selected or disabled.
            if (itemId == 52 || itemId == 53) {
                palette = 5;
                if (itemId == 52) {
                    // With anchor 10 (RIGHT | VCENTER) the label ends at menuX, so the icon goes 5
                    // px left of where the label starts.
                    Hud.drawImage(graphics, extraItemIcon, menuX - textWidth(label, menuFont) - 5, y, 10);
                }
            }
            fonts[menuFont].setPalette(palette);
            fonts[menuFont].drawString(graphics, label, menuX, y, menuAnchor);
            y += 28;
        }
        fonts[menuFont].setPalette(0);
    }

    /**
     * Same item rules as drawMenu, but with 22 px rows, fixed arrow positions and no special
     * palette for items 52 and 53.
     */
    private void drawListMenu(Graphics graphics) {
        int y = menuY;
        int first = menuScroll;
        int cursorHeight = 0;
        if (listCursor != null) {
            cursorHeight = listCursor.getFrameHeight(3);
        }
        if (menuCount > menuVisibleRows) {
            if (arrowUp != null) {
                arrowUp.x = 120;
                arrowUp.y = 118 - (cursorHeight >> 1) - 7;
                arrowUp.render();
            }
            if (arrowDown != null) {
                arrowDown.x = 120;
                arrowDown.y = 250 - (cursorHeight >> 1) + 10;
                arrowDown.render();
            }
        }
        int last = menuCount < menuVisibleRows ? menuCount : menuScroll + menuVisibleRows;
        for (int index = first; index < last; index++) {
            int itemId = menuItems[index] & 0xfffffff;
            int disabled = (menuItems[index] & 0x80000000) == Integer.MIN_VALUE ? 1 : 0;
            String label = getText(itemId);
            if (itemId == 36) {
                String withState;
                if (soundEnabled == 0) {
                    StringBuffer buffer = new StringBuffer().append(label).append(" ");
                    withState = buffer.append(getText(35)).toString();
                } else {
                    StringBuffer buffer = new StringBuffer().append(label).append(" ");
                    withState = buffer.append(getText(34)).toString();
                }
                label = withState;
            } else if (itemId == 30) {
                StringBuffer buffer = new StringBuffer();
                label = buffer.append(getText(58)).append(" ").append(currentLevel).toString();
            }
            int palette = 0;
            if (index == menuSelection) {
                palette = 3;
                if (this.listCursor != null) {
                    this.listCursor.drawFrame(graphics, 4, 120, y, 0, 0, 0);
                }
            } else if (disabled != 0) {
                palette = 4;
            }
            fonts[menuFont].setPalette(palette);
            fonts[menuFont].drawString(graphics, label, menuX, y, menuAnchor);
            y += 22;
        }
        fonts[menuFont].setPalette(0);
    }
}
