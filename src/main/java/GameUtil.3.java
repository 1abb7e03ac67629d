import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends Canvas implements Runnable, Offsets {
    private static int tickCounter;
    private int lastIndex;
    private Sprite currentMenu;
    private String[] labels2;
    private static int[] flags;
    // menu item ids; the high bit marks an item that is skipped
    private static int[] heights;
    private static int menuType;
    private static int visibleItems;
    private static int itemCount3;
    private static int columnIndex;
    private static int pageSize;
    private static Sprite bufferPainter;
    private static Sprite footerPanel;
    private static int hudTimer;
    private static int aimAngle;
    private static int titleKey;
    private static int bodyKey;
    private static int difficulty;
    private static String statusText;
    private static String[] bodyLines;
    private static String hintText;
    private static String statusText2;
    private byte cheatPos;
    private static ImageSet[] fonts;
    private ImageSet background;
    private ImageSet bulletSprite;
    private ImageSet cursorSprite3;
    private ImageSet creatureSprite;
    private byte isActive;
    private String currentTitle;
    private static byte screenState;
    private static byte endState;
    private static byte confirmState;
    private static byte nextScreen;
    private static byte subState;
    private Hero menu;
    private static byte messageDelay;
    private static byte difficulty3;
    private static byte maxLevel;
    private byte difficulty4;
    private byte selectedSlot;
    private int[] flags2;
    private byte activeIndex;
    private boolean paused2;
    private byte alignment;
    private boolean messagePending;
    private boolean continueAvailable;
    private boolean keyFire;
    private String firstOption;
    private String secondOption;
    private byte defaultSelection;
    private static byte defaultReturn;
    private static int ACT_LEFT;
    private static int ACT_RIGHT;
    public static int keyPrev;
    public static int keyNext;
    private static int ACT_UP;
    private static int keyBack;
    private boolean fullscreen;
    private boolean inGameFlag;
    public static Graphics screenGraphics = null;
    static int drawLayer;

    /**
     * Handles one frame of menu input: prev/next move the cursor with wrap-around, confirm runs
     * the action for the highlighted item id, and back leaves according to menuType.
     */
    private void processKeys() {
        if (bufferPainter != null) bufferPainter.render(drawLayer);
        if (footerPanel != null) footerPanel.render(drawLayer);

        // Moving back from the first item wraps to the last one.
        if (isPrintableKey(keyPrev)) {
            int key0 = columnIndex;
            // Keeps stepping past items whose high bit is set, so at least one unmarked item must
            // be in the list or the loop never ends.
            do {
                if (columnIndex > 0) {
                    columnIndex--;
                    // visibleItems is the index of the first row shown; it scrolls up once the
                    // cursor passes above it.
                    if (columnIndex < visibleItems && visibleItems > 0) visibleItems--;
                } else {
                    // When wrapping to the end, the window shows the last page: with 8 items and a
                    // page of 5 it starts at 3 and the cursor is on 7.
                    visibleItems = itemCount3 > pageSize ? itemCount3 - pageSize : 0;
                    columnIndex = itemCount3 - 1;
                }
            } while ((heights[columnIndex] & 0x80000000) == Integer.MIN_VALUE);
            // Only fires when the cursor really moved; with one selectable item the loop lands
            // back where it started.
            if (key0 != columnIndex) selectItem(11);
            return;

        } else if (isPrintableKey(keyNext)) {
            int key1 = columnIndex;
            do {
                if (columnIndex < (itemCount3 - 1)) {
                    columnIndex++;
                    // The last visible row is pageSize + visibleItems - 1: with page 5 and offset
                    // 2 rows 2 to 6 show, so stepping onto 7 scrolls the offset to 3.
                    if (columnIndex > (pageSize + visibleItems - 1)) {
                        visibleItems++;
                    }
                } else {
                    // Wrapping from the last item to the first resets the scroll to the top.
                    visibleItems = 0;
                    columnIndex = 0;
                }
            } while ((heights[columnIndex] & 0x80000000) == Integer.MIN_VALUE);
            if (key1 != columnIndex) selectItem(11);
            return;
        } else if (isPrintableKey(18) || isPrintableKey(ACT_UP)) {
            // Item 36 is left out here because its own branch calls selectItem after it knows the
            // new isActive value.
            if (heights[columnIndex] != 36) selectItem(10);
            switch(heights[columnIndex]) {
                case 30:
                    nextScreen = 17;
                    subState = 14;
                    difficulty4 = 3;
                    activeIndex = 5;
                    System.gc();
                    enterScreen((byte)4, true);
                    break;
                case 36:
                    // Toggles between 0 and 3; the dialog for subState 0 stores the same two
                    // values.
                    isActive = (byte) (isActive == 0 ? 3 : 0);
                    // Builds the message from string 36 followed by string 34 when now on, or
                    // string 35 when now off.
                    menu.showMessage(new StringBuffer().append(
                                    getString(36)).append(" ").append(isActive > 0
                                ? getString(34) : getString(35)).toString(),
                        messageDelay);
                    // Marks the toggle as unsaved; case 42 writes slot 0 once and clears this
                    // again.
                    messagePending = true;
                    if (isActive > 0) {
                        if (screenState == 7) selectItem(0);
                        else selectItem(10);
                    } else resetSelection();
                    break;
                case 40:
                    firstOption = getString(1);
                    secondOption = getString(11);
                    nextScreen = 10;
                    subState = 7;
                    defaultSelection = 1;
                    // Mode 1 is the two-option dialog; it returns to state 7 through
                    // processDialogKeys.
                    setScreen(1, 11, 1);
                    enterScreen((byte)4, false);
                    break;
                case 42:
                    if (messagePending) {
                        saveState((byte) 0);
                        messagePending = false;
                    }
                    screenState = 6;
                    setHudFrames((byte)-1, (byte)3);
                    if (isActive > 0) {
                        selectItem(10);
                        // -1 means lastIndex was never set, so it is derived from the difficulty
                        // first.
                        if (lastIndex == -1)
                            lastIndex = difficultyToIndex();
                        // Without bit 8 in the selected slot's flags, lastIndex is forced to 3
                        // whatever it was before.
                        if ((flags2[selectedSlot] & 8) == 0) {
                            lastIndex = 3;
                        }
                        reapplySelection();
                    }
                    break;
                case 43:
                    nextScreen = 7;
                    subState = 5;
                    enterScreen((byte)4, false);
                    break;
                case 44:
                    if (screenState != 11) {
                        nextScreen = 8;
                        subState = 5;
                    } else {
                        nextScreen = 8;
                        subState = 11;
                    }
                    enterScreen((byte)4, false);
                    break;
                case 45:
                    firstOption = getString(4);
                    secondOption = getString(8);
                    defaultSelection = 1;
                    setScreen(1, 8, 4);
                    changeState((byte)10, false);
                    break;
                case 46:
                    inGameFlag = true;
                    fullscreen = true;
                    difficulty3 = 1;
                    maxLevel = 1;
                    difficulty4 = 3;
                    activeIndex = 5;
                    alignment = 0;
                    continueAvailable = true;
                    // continueAvailable is set before the save, so slot 1 stores it as true.
                    saveState((byte) 1);
                    nextScreen = 17;
                    subState = 5;
                    enterScreen((byte)4, true);
                    break;
                case 47:
                    loadState((byte)1);
                    paused2 = false;
                    nextScreen = 14;
                    subState = 5;
                    enterScreen((byte)4, false);
                    break;
                case 48:
                    // With a game to continue the player must confirm first; that dialog's first
                    // option repeats the reset below, so both must be kept in step.
                    if (continueAvailable) {
                        secondOption = getString(10);
                        firstOption = getString(5);
                        nextScreen = 10;
                        subState = 5;
                        defaultSelection = 1;
                        setScreen(1, 10, 5);
                        enterScreen((byte)4, false);
                        break;
                    }
                    inGameFlag = true;
                    difficulty3 = 1;
                    maxLevel = 1;
                    difficulty4 = 3;
                    activeIndex = 5;
                    alignment = 0;
                    keyFire = false;
                    saveState((byte)1);
                    nextScreen = 15;
                    subState = 5;
                    enterScreen((byte) 4, false);
                    break;
                case 49:
                    fullscreen = true;
                    difficulty3 = maxLevel;
                    difficulty4 = 3;
                    activeIndex = 5;
                    nextScreen = 17;
                    subState = 5;
                    enterScreen((byte) 4, true);
                    break;
                case 51:
                    nextScreen = 9;
                    subState = 5;
                    enterScreen((byte) 4, false);
                    break;
                case 52:
                    resetSelection();
                    nextScreen = 97;
                    subState = 5;
                    enterScreen((byte)4, false);
                    break;
                case 53:
                    resetSelection();
                    nextScreen = 98;
                    subState = 5;
                    enterScreen((byte)4, false);
                    break;
                case 54:
                    firstOption = getString(0);
                    secondOption = getString(9);
                    defaultSelection = 1;
                    setScreen(1, 9, 0);
                    changeState((byte)10, false);
                    break;
                case 57:
                    firstOption = getString(6);
                    secondOption = getString(29);
                    nextScreen = 10;
                    subState = 11;
                    defaultSelection = 1;
                    setScreen(1, 29, 6);
                    enterScreen((byte)4, false);
                    break;
                case 70:
                    setScreenIndex(80);
                    break;
                case 71:
                    setScreenIndex(82);
                    break;
                case 72:
                    setScreenIndex(77);
                    break;
                case 73:
                    setScreenIndex(78);
                    break;
                case 74:
                    setScreenIndex(79);
                    break;
                case 159:
                    // From screen state 11 the state changes directly instead of going through
                    // enterScreen.
                    if (screenState == 11) changeState((byte)99, false);
                    else {
                        nextScreen = 99;
                        subState = 7;
                        enterScreen((byte)4, false);
                    }
                    break;
                default:
                    break;
            }
            // Runs after every confirm, including ids that match no case.
            resetFlags();
            return;
        } else if ((isPrintableKey(19)) || (isPrintableKey(keyBack))) {
            // menuType decides where back leads; any other type ignores the key.
            switch (menuType) {
                case 3:
                    selectItem(12);
                    changeState((byte)5, false);
                    return;
                case 4:
                    selectItem(12);
                    nextScreen = 5;
                    subState = 14;
                    enterScreen((byte)4, false);
                    break;
                case 5:
                    selectItem(12);
                    if (subState == 5) changeState((byte)5, false);
                    else {
                        if (subState == 11) changeState((byte)11, false);
                    }
                    // Cleared only on this path; cases 3 and 4 leave confirmState as it is.
                    confirmState = -1;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the first item equal to id with the high bit so navigation skips it; with flag set the
     * item is removed instead and later items shift down by one.
     */
    private static void dropItem(int id, boolean flag) {
        boolean bool = false;
        for (int i = 0; i < itemCount3; i++) {
            if (heights[i] == id) {
                // A marked item no longer equals its id, so dropping the same id twice has no
                // effect unless a second copy is in the list.
                heights[i] |= 0x80000000;

                if (flag) bool = true;
                // The cursor and scroll offset are not changed here when the count shrinks.
                if (bool) {
                    for (int z = i; z < itemCount3 - 1; z++) {
                        heights[z] = heights[z + 1];
                    }
                    itemCount3--;
                }
               // Only the first match is handled.
               return;
            }
        }
    }

    /**
     * Sets up a dialog: mode 0 shows text only, mode 1 adds two options chosen with left and
     * right.
     */
    private void setScreen(int mode, int titleId, int bodyId) {
        aimAngle = mode;
        titleKey = titleId;
        bodyKey = bodyId;
        difficulty = defaultSelection;
        // -1 means no preselected option; fall back to the second one
        if (difficulty == -1) {
            difficulty = 1;
        }
        statusText = getString(titleKey);
        // Wraps the body string to a width of 176 pixels for the dialog.
        bodyLines = wrapText(getString(bodyKey), 176, 1, 100);
        // Strings 32 and 33 are the left and right option labels drawn in paintDialog.
        hintText = getString(32);
        statusText2 = getString(33);
        currentTitle = statusText;
    }

    /**
     * Dialog input; difficulty holds the highlighted option (0 left, 1 right) and subState picks
     * what each option does.
     */
    private void processDialogKeys() {
        pollInput();
        if (aimAngle == 1) {
            // Either key swaps the choice, since there are only two options.
            if (isPrintableKey(ACT_LEFT) || isPrintableKey(ACT_RIGHT)) {
                if (difficulty == 1) {
                    difficulty = 0;
                } else {
                    difficulty = 1;
                }
                selectItem(11);
                return;
            }
            if (isPrintableKey(18) || isPrintableKey(ACT_UP)) {
                switch (difficulty) {
                    case 0:
                        switch (subState) {
                            case 0:
                                nextScreen = 1;
                                subState = 0;
                                enterScreen((byte) 4, true);
                                isActive = 3;
                                saveState((byte) 0);
                                break;
                            case 5:
                                // subState 5 serves more than one dialog, so firstOption tells
                                // which one opened it.
                                if (firstOption.equals(getString(5))) {
                                    inGameFlag = true;
                                    difficulty3 = 1;
                                    maxLevel = 1;
                                    difficulty4 = 3;
                                    activeIndex = 5;
                                    alignment = 0;
                                    keyFire = false;
                                    saveState((byte) 1);
                                    nextScreen = 15;
                                    subState = 5;
                                    enterScreen((byte) 4, false);
                                    break;
                                }
                                handleConfirm();
                                break;
                            case 6:
                                nextScreen = 17;
                                subState = 13;
                                enterScreen((byte) 4, true);
                                break;
                            case 7:
                                saveState((byte) 0);
                                // Progress is reset and written to slot 1 after slot 0 is saved,
                                // then a text-only screen with body 67 follows.
                                maxLevel = -1;
                                difficulty3 = -1;
                                keyFire = false;
                                continueAvailable = false;
                                saveState((byte) 1);
                                setScreen(0, 11, 67);
                                break;
                            case 11:
                                if (firstOption.equals(getString(6))) {
                                    endState = -1;
                                    prepareLevel();
                                    difficulty4 = 3;
                                    activeIndex = 5;
                                    nextScreen = 17;
                                    subState = 10;
                                    // alignment resets only when both level values are still 1.
                                    if (difficulty3 == 1 && maxLevel == 1) {
                                        alignment = 0;
                                    }
                                    enterScreen((byte) 4, true);
                                    break;
                                }
                                if (firstOption.equals(getString(4))) {
                                    changeState((byte) 5, true);
                                    break;
                                }
                                handleConfirm();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (subState) {
                            case 0:
                                nextScreen = 1;
                                subState = 0;
                                enterScreen((byte) 4, true);
                                isActive = 0;
                                saveState((byte) 0);
                                break;
                            case 6:
                                System.gc();
                                nextScreen = 5;
                                subState = 13;
                                enterScreen((byte) 4, false);
                                break;
                            case 11:
                                nextScreen = 11;
                                // Returns to screen 11 with the substate kept in defaultReturn.
                                subState = defaultReturn;
                                enterScreen((byte) 4, false);
                                break;
                            default:
                                changeState(subState, false);
                                break;
                        }
                        break;
                    default:
                        break;
                }
                selectItem(10);
                return;
            }
            // Back is swallowed in a two-option dialog: no action and no selectItem.
            if (isPrintableKey(19) || isPrintableKey(keyBack)) {
                return;
            }
        } else if (isPrintableKey(18)) {
            switch (subState) {
                case 7:
                    changeState(subState, false);
                    break;
                default:
                    break;
            }
            selectItem(10);
        }
    }

    /**
     * Draws the dialog over the full 240 by 320 screen, cleared to black first.
     */
    private void paintDialog() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        background.draw(screenGraphics, 6, 0, 0, 0, 0, 0);
        drawSubtitle(screenGraphics);
        switch (aimAngle) {
            case 0:
                // Text-only body lines start at y 170 and step by font height plus spacing.
                int d0 = fonts[1].getHeight() + fonts[1].getSpacing(), y0 = 170;
                fonts[1].setTextMode(0);
                for (int i0 = 0; i0 < bodyLines.length; i0++) {
                    fonts[1].drawString(screenGraphics, bodyLines[i0], 120, y0, 3);
                    y0 += d0;
                }
                break;
            case 1:
                // body text is centred vertically around y = 145
                int d1 = getFontSize(1), y1 = 145 - ((bodyLines.length * d1) >> 1);
                fonts[1].setTextMode(0);
                for (int i1 = 0; i1 < bodyLines.length; i1++) {
                    fonts[1].drawString(screenGraphics, bodyLines[i1], 120, y1, 3);
                    y1 += d1;
                }
                fonts[1].setTextMode(0);
                // The bullet sits at the edge of the chosen side (frame 2 at x 0, frame 3 at x
                // 240), and the chosen label is drawn in text mode 3 while the other uses mode 0.
                if (difficulty == 0) {
                    bulletSprite.draw(screenGraphics, 2, 0, 195, 0, 0, 0);
                    fonts[1].drawString(screenGraphics, statusText2, 220, 195, 10);
                    fonts[1].setTextMode(3);
                    fonts[1].drawString(screenGraphics, hintText, 20, 195, 6);
                } else if (difficulty == 1) {
                    bulletSprite.draw(screenGraphics, 3, 240, 195, 0, 0, 0);
                    fonts[1].drawString(screenGraphics, hintText, 20, 195, 6);
                    fonts[1].setTextMode(3);
                    fonts[1].drawString(screenGraphics, statusText2, 220, 195, 10);
                }
                break;
            default:
                break;
        }
        // Restores text mode 0 so later drawing with this font starts from the default.
        fonts[1].setTextMode(0);
    }
}
