import javax.microedition.lcdui.Canvas;

public final class GameUtil extends Canvas implements Runnable, Offsets {
    private String[] labels2;
    private static int[] heights;
    private static int itemCount3;
    private static int columnIndex;
    private static int elapsedTicks2;
    private static int frameStep;
    private static int holdFrames;
    private static Sprite bufferPainter;
    private static Sprite footerPanel;
    private StringBuffer textBuffer;
    private int[] cursorPos;
    private byte[] fileBytes;
    private byte[] candidateIndices;
    private ImageSet backLayer;
    private ImageSet cursorSprite;
    private ImageSet background;
    private ImageSet bulletSprite;
    private ImageSet backgroundSprite;
    private ImageSet levelSheet;
    private ImageSet frameSprite;
    private byte stage;
    private boolean exitRequested;
    private static byte difficulty3;
    private int frameCounter2;
    private static Sprite leftPanel;
    private static Sprite rightPanel;
    /**
     * Moves stage past 16 so the loading loops treat every step as done. While exitRequested is
     * set, stage is left unchanged.
     */
    private void advanceLoadSteps() {
        while (stage <= 16 && !exitRequested) {
            stage++;
        }
    }
    // Runs the remaining loading steps one by one until done or an exit is requested.
    private void loadSpriteAssets() {
        // stage is the next step to run, and a value above 16 means loading is finished. Each call
        // resumes where the previous one stopped.
        while (stage <= 16) {
            switch (stage) {
                case 1:
                    // The "/7" stream stays open through step 3, so steps 1 to 3 all read models
                    // from it.
                    openResource("/7");
                    backLayer = loadModel(0, true, true);
                    backgroundSprite = loadModel(5, true, true);
                    break;
                case 2:
                    if (cursorSprite == null) {
                        cursorSprite = loadModel(6, true, true);
                    }
                    break;
                case 3:
                    if (background == null) {
                        background = loadModel(7, true, true);
                    }
                    if (bulletSprite == null) {
                        bulletSprite = loadModel(8, true, true);
                    }
                    // These sprites need cursorSprite and bulletSprite from steps 2 and 3, so they
                    // are built only after both are loaded.
                    bufferPainter = new Sprite(cursorSprite, 0, 0);
                    footerPanel = new Sprite(cursorSprite, 0, 0);
                    leftPanel = new Sprite(bulletSprite, 0, 0);
                    rightPanel = new Sprite(bulletSprite, 0, 0);
                    // falls through to release the resource
                case 6:
                    // Step 6 closes the "/8" stream opened in step 4, and step 3 reaches here to
                    // close "/7".
                    releaseStream();
                    break;
                case 4:
                    openResource("/8");
                    if (levelSheet == null) {
                        levelSheet = loadModel(0, true, true);
                    }
                    break;
                case 5:
                    if (frameSprite == null) {
                        frameSprite = loadModel(1, true, true);
                    }
                    break;
                default:
                    break;
            }
            // Stopping before the increment makes the interrupted step run again on the next call.
            // The null checks keep a repeated step from loading a model twice.
            if (exitRequested) {
                break;
            }
            stage++;
        }
    }
    private void initBuffersAndAssets() {
        while (stage <= 16) {
            switch (stage) {
                case 2:
                    // Buffers that are already allocated are kept, so repeated runs reuse them.
                    if (textBuffer == null) {
                        textBuffer = new StringBuffer(10);
                    }
                    if (cursorPos == null) {
                        cursorPos = new int[2];
                    }
                    if (fileBytes == null) {
                        fileBytes = new byte[2];
                    }
                    if (candidateIndices == null) {
                        candidateIndices = new byte[50];
                    }
                    break;
                case 3:
                    // The resource is opened only when something from it is missing, and the
                    // sprites are then rebuilt from the current images.
                    if (backLayer == null || cursorSprite == null || background == null || bulletSprite == null) {
                        openResource("/7");
                        if (backLayer == null) {
                            backLayer = loadModel(0, true, true);
                        }
                        if (cursorSprite == null) {
                            cursorSprite = loadModel(6, true, true);
                        }
                        if (background == null) {
                            background = loadModel(7, true, true);
                        }
                        if (bulletSprite == null) {
                            bulletSprite = loadModel(8, true, true);
                        }
                        bufferPainter = new Sprite(cursorSprite, 0, 0);
                        footerPanel = new Sprite(cursorSprite, 0, 0);
                        leftPanel = new Sprite(bulletSprite, 0, 0);
                        rightPanel = new Sprite(bulletSprite, 0, 0);
                        releaseStream();
                    }
                    break;
                case 4:
                    if (levelSheet == null || frameSprite == null) {
                        openResource("/8");
                        if (levelSheet == null) {
                            levelSheet = loadModel(0, true, true);
                        }
                        if (frameSprite == null) {
                            frameSprite = loadModel(1, true, true);
                        }
                        releaseStream();
                    }
                    break;
                case 5:
                    // By this step both resources have been closed.
                    loadState((byte) 1);
                    break;
                default:
                    break;
            }
            if (exitRequested) {
                break;
            }
            stage++;
        }
    }
    /**
     * Same effect as advanceLoadSteps.
     */
    private void skipLoadSteps() {
        while (stage <= 16 && !exitRequested) {
            stage++;
        }
    }
    private void loadLevelIfMissing() {
        while (stage <= 16) {
            switch (stage) {
                case 1:
                    // Only step 1 does work, and only while difficulty3 is below 16. Other steps
                    // just advance, so if stage starts above 1 nothing is loaded.
                    if (difficulty3 < 16) {
                        if (levelSheet == null || frameSprite == null) {
                            openResource("/8");
                            if (levelSheet == null) {
                                levelSheet = loadModel(0, true, true);
                            }
                            if (frameSprite == null) {
                                frameSprite = loadModel(1, true, true);
                            }
                            releaseStream();
                        }
                    }
                    break;
                default:
                    break;
            }
            if (exitRequested) {
                break;
            }
            stage++;
        }
    }

}
