import javax.microedition.lcdui.Canvas;

public final class GameUtil extends Canvas implements Runnable, Offsets {

    private static byte[] dataBuffer;
    private String[] labels2;
    private static int scrollOffset;
    private static String appTitle;
    private static short[] hintGlyphs;
    private static int[] tileFlags;
    private static int[] heights;
    private static int frameCounter;
    private static String cachedText;
    private static int loadStep;
    private static ImageSet[] fonts;
    private static ImageSet[] fonts2;
    private static Sprite[] actorStates;
    private static byte[] mapCodes;
    private String currentTitle;
    private long lastTime;
    private byte stage;
    private boolean exitRequested;
    private static byte difficulty3;
    private static int mapWidth;
    private static int mapHeight;
    private byte[][] grid;
    private byte[][] displays;
    private byte[][] activePlayers;
    private byte[][] deathTime;
    private byte cellX;
    private byte cellY;
    private short tileSize;
    private boolean[] buttonHeld;
    private byte activeIndex;
    private boolean twoPlayers;
    private short[] playerX;
    private short[] playerY;
    private boolean[] playerAlive;
    private short[] ammoCount;
    private short[] healthPoints;
    private short[] baseX;
    private short[] baseY;
    private byte[] actorFrames;
    private byte[][][] frameData;
    private short cameraX;
    private short cameraY;
    private short[][][] boxOffsets;
    private int frameCounter2;
    private int camPosY;
    private int camTargetX;
    private int camTargetY;
    private int camStepX;
    private int camStepY;
    private boolean hardMode;
    private short[][][] gateData;
    private byte exitY;
    private byte[] exitXs;
    private byte exitCount;
    private short[][] blockers;
    private short goalX;
    private short goalY;
    private static String appVersion;
    private static int gateCode;
    private static int emptyTile;
    private static int hazardCode;
    private static int startCode;
    private static int coinTileId;
    private static int ladderTile;
    private static int enemyTileId;
    private static int blockerCode;
    private static int doorTileId;
    private static int coinTile;
    private static int playerCode;
    private static int player2Code;
    private static int doorTile;
    private static int itemCode;
    private static int doorCode;
    private static int goalCode;
    private static int exitCode;
    private static int exitXCode;
    private static int flagCode;
    private static int flipCode;
    private static int flipCode2;

    /**
     * Decodes mapCodes row by row into grid and records spawn points, blockers and markers. Each
     * cell lands in at most one category because every match ends with continue. The lists grow by
     * one element per hit, so they keep the order the cells were scanned in.
     */
    private void parseMap() {
        try {
            int cellCount = mapWidth * mapHeight;
            playerAlive[0] = false;
            playerAlive[1] = false;
            for(int index = 0; index < cellCount; index++) {
                int code = mapCodes[index] & 0xff;
                // Row-major layout: with mapWidth 10, index 13 is x 3, y 1.
                int x = index % mapWidth;
                int y = index / mapWidth;
                if(code == 255)
                    code = -1;
                grid[x][y] = (byte)code;
                if(matches(x, y, playerCode)) {
                    playerX[0] = (short)(x * tileSize);
                    playerY[0] = (short)(y * tileSize);
                    ammoCount[0] = playerX[0];
                    healthPoints[0] = playerY[0];
                    cameraX = playerX[0];
                    cameraY = playerX[0];
                    playerAlive[0] = true;
                    continue;
                }
                if(matches(x, y, player2Code)) {
                    twoPlayers = true;
                    playerX[1] = (short)(x * tileSize);
                    playerY[1] = (short)(y * tileSize);
                    ammoCount[1] = playerX[1];
                    healthPoints[1] = playerY[1];
                    playerAlive[1] = true;
                    cameraX = playerX[1];
                    cameraY = playerX[1];
                    continue;
                }
                if(matches(x, y, startCode)) {
                    cellX = (byte)x;
                    cellY = (byte)y;
                    continue;
                }
                if(matches(x, y, ladderTile) || matches(x, y, blockerCode)) {
                    short[][] grown = new short[blockers.length + 1][];
                    System.arraycopy(blockers, 0, grown, 0, blockers.length);
                    // This is the tile centre in pixels: with tileSize 16, cell (3, 1) gives (56,
                    // 24).
                    grown[grown.length - 1] = new short[] {
                        (short)(x * tileSize + tileSize / 2), (short)(y * tileSize + tileSize / 2)
                    };
                    // blocker cells are stored with negated coordinates
                    if(matches(x, y, blockerCode)) {
                        // The sign tells blocker cells from ladder cells in the shared list. A
                        // blocker centred at (56, 24) is stored as (-56, -24).
                        short value = grown[grown.length - 1][0];
                        grown[grown.length - 1][0] = (short)-value;
                        value = grown[grown.length - 1][1];
                        grown[grown.length - 1][1] = (short)-value;
                    }
                    blockers = grown;
                    continue;
                }
                if(matches(x, y, doorTile)) {
                    byte[][] grown = new byte[displays.length + 1][2];
                    System.arraycopy(displays, 0, grown, 0, displays.length);
                    grown[grown.length - 1][0] = (byte)x;
                    grown[grown.length - 1][1] = (byte)y;
                    displays = grown;
                    continue;
                }
                if(matches(x, y, itemCode)) {
                    byte[][] grown = new byte[activePlayers.length + 1][2];
                    System.arraycopy(activePlayers, 0, grown, 0, activePlayers.length);
                    grown[grown.length - 1][0] = (byte)x;
                    grown[grown.length - 1][1] = (byte)y;
                    activePlayers = grown;
                    continue;
                }
                if(matches(x, y, doorCode)) {
                    byte[][] grown = new byte[deathTime.length + 1][2];
                    System.arraycopy(deathTime, 0, grown, 0, deathTime.length);
                    grown[grown.length - 1][0] = (byte)x;
                    grown[grown.length - 1][1] = (byte)y;
                    deathTime = grown;
                    continue;
                }
                if(matches(x, y, goalCode)) {
                    goalX = (short)(x * tileSize + tileSize / 2);
                    goalY = (short)(y * tileSize + tileSize / 2);
                    continue;
                }
                if(matches(x, y, exitCode)) {
                    exitY = (byte)y;
                    continue;
                }
                if(matches(x, y, exitXCode)) {
                    // Every exitXCode cell appends its column, but exitCount is overwritten each
                    // time, so it follows the row of the last one scanned.
                    exitCount = (byte)(y + 1);
                    byte[] grown = new byte[exitXs.length + 1];
                    System.arraycopy(exitXs, 0, grown, 0, exitXs.length);
                    grown[grown.length - 1] = (byte)x;
                    exitXs = grown;
                    continue;
                }
                if(matches(x, y, flagCode))
                    activeIndex = 1;
                else
                if(matches(x, y, flipCode))
                    buttonHeld[0] = true;
                else
                if(matches(x, y, flipCode2))
                    buttonHeld[1] = true;
            }

            // mapCodes is dropped after decoding, so a second call fails inside the try and does
            // nothing useful until mapCodes is loaded again.
            mapCodes = null;
            // In hardMode only player one's base is overridden to 200. Player two always takes the
            // table value.
            baseX = new short[] {
                hardMode ? (short)200 : Offsets.offsetsA[0], Offsets.offsetsA[1]
            };
            baseY = new short[] {
                hardMode ? (short)200 : Offsets.offsetsB[0], Offsets.offsetsB[1]
            };
            frameData = new byte[][][] {
                null, null
            };
            // The models below are read while this resource is open. releaseStream closes it only
            // after both players are loaded.
            openResource("/11");
            fonts2 = new ImageSet[2];
            actorStates = new Sprite[2];
            fonts2[0] = loadModel(hardMode ? 2 : 1, true, true);
            actorStates[0] = new Sprite(fonts2[0], 0, 0);
            Sprite sprite;
            // For each animation sequence, caches one readPixel value per frame so later code need
            // not seek the sprite.
            byte[][] frames = new byte[(sprite = actorStates[0]).imageSet.count()][];
            for(int sequence = 0; sequence < frames.length; sequence++) {
                actorStates[0].setSequence(sequence, -1);
                frames[sequence] = new byte[(byte)actorStates[0].frameLength()];
                for(int frame = 0; frame < frames[sequence].length; frame++) {
                    actorStates[0].seek(frame);
                    frames[sequence][frame] = (byte)actorStates[0].readPixel();
                }

            }

            // The sprite is left on sequence 12 once the cache is filled.
            actorStates[0].setSequence(12, -1);
            frameData[0] = frames;
            if(twoPlayers) {
                fonts2[1] = loadModel(0, true, true);
                actorStates[1] = new Sprite(fonts2[1], 0, 0);
                Sprite sprite1;
                byte[][] frames2 = new byte[(sprite1 = actorStates[1]).imageSet.count()][];
                for(int sequence = 0; sequence < frames2.length; sequence++) {
                    actorStates[1].setSequence(sequence, -1);
                    frames2[sequence] = new byte[(byte)actorStates[1].frameLength()];
                    for(int frame = 0; frame < frames2[sequence].length; frame++) {
                        actorStates[1].seek(frame);
                        frames2[sequence][frame] = (byte)actorStates[1].readPixel();
                    }

                }

                actorStates[1].setSequence(12, -1);
                frameData[1] = frames2;
            }
            releaseStream();
            // Uses the last door cell in scan order, the lowest row and then the rightmost column.
            // The second actor is placed 7 tiles to its left.
            if(displays.length > 0) {
                if(difficulty3 == 4) {
                    spawnActor((byte)17, displays[displays.length - 1][0] * tileSize, displays[displays.length - 1][1] * tileSize, 0, 0);
                    spawnActor((byte)17, (displays[displays.length - 1][0] - 7) * tileSize, displays[displays.length - 1][1] * tileSize, 0, 0);
                } else
                if(difficulty3 == 11 || difficulty3 == 12)
                    spawnActor((byte)6, displays[displays.length - 1][0] * tileSize, displays[displays.length - 1][1] * tileSize - 32, 0, 0);
            }
            // Uses the last item cell in scan order.
            if(activePlayers.length > 0)
                if(difficulty3 == 4) {
                    Actor actor;
                    (actor = spawnActor((byte)18, activePlayers[activePlayers.length - 1][0] * tileSize, activePlayers[activePlayers.length - 1][1] * tileSize + tileSize / 2, 0, 0)).score = 500;
                } else
                if(difficulty3 == 11 || difficulty3 == 12) {
                    Actor actor1;
                    if((actor1 = spawnActor((byte)29, (activePlayers[activePlayers.length - 1][0] - 8) * tileSize + tileSize / 2, (activePlayers[activePlayers.length - 1][1] + 1) * tileSize + tileSize / 2, 0, 0)) != null)
                        actor1.setState(16);
                    spawnActor((byte)29, activePlayers[activePlayers.length - 1][0] * tileSize - tileSize / 2, (activePlayers[activePlayers.length - 1][1] + 1) * tileSize + tileSize / 2, 0, 0);
                }
            // Gate groups are built in row-major order. A gateCode cell opens a new group only
            // when the current last group already has columns. Each emptyTile cell appends its x
            // to the last group, opening the first group itself if none exists. Consecutive
            // emptyTile cells join one group even across rows.
            if(hardMode) {
                for(int y = 0; y < grid[0].length; y++) {
                    for(int x = 0; x < grid.length; x++)
                        if(matches(x, y, gateCode)) {
                            if(gateData.length > 0 && gateData[gateData.length - 1][0].length > 0) {
                                short[][][] grown = new short[gateData.length + 1][][];
                                System.arraycopy(gateData, 0, grown, 0, gateData.length);
                                grown[grown.length - 1] = new short[2][];
                                grown[grown.length - 1][0] = new short[0];
                                gateData = grown;
                            }
                        } else
                        if(matches(x, y, emptyTile)) {
                            if(gateData.length == 0) {
                                gateData = new short[1][2][];
                                gateData[gateData.length - 1][0] = new short[0];
                            }
                            short[] columns = new short[gateData[gateData.length - 1][0].length + 1];
                            System.arraycopy(gateData[gateData.length - 1][0], 0, columns, 0, gateData[gateData.length - 1][0].length);
                            columns[columns.length - 1] = (short)x;
                            gateData[gateData.length - 1][0] = columns;
                            gateData[gateData.length - 1][1] = new short[2];
                            // The centre is recomputed after every append. With tileSize 16 and
                            // columns 4, 5, 6 it is (6 - 3/2) * 16 + 8 = 88, the middle of column
                            // 5. The y is the row of the last cell added.
                            gateData[gateData.length - 1][1][0] = (short)((x - gateData[gateData.length - 1][0].length / 2) * tileSize + tileSize / 2);
                            gateData[gateData.length - 1][1][1] = (short)(y * tileSize + tileSize / 2);
                        }

                }

            }
            // drop each player down onto the first solid cell below the start position
            for(int player = 0; player < (twoPlayers ? 2 : 1); player++) {
                short row;
                // If no solid cell lies at or below the start, groundRow stays at the start row.
                short groundRow = row = (short)(playerY[player] / tileSize);
                short column = (short)(playerX[player] / tileSize);
                for(; row < grid[0].length; row++)
                    if(matches(column, row, emptyTile) || matches(column, row, coinTileId) || matches(column, row, ladderTile) || matches(column, row, enemyTileId) || matches(column, row, blockerCode) || matches(column, row, hazardCode) || matches(column, row, doorTileId) || matches(column, row, coinTile)) {
                        groundRow = row;
                        break;
                    }

                // computeHitBoxes works on activeIndex, so activeIndex is switched to this player
                // and then restored. This keeps the value a flagCode cell may have set.
                byte savedIndex = activeIndex;
                activeIndex = (byte)player;
                if(hardMode)
                    actorFrames[0] = 11;
                computeHitBoxes();
                activeIndex = savedIndex;
                // Puts the bottom of the hit box one pixel above the centre of the ground tile.
                short footY = (short)(groundRow * tileSize + tileSize / 2 - boxOffsets[player][1][1]);
                playerY[player] = (short)(footY - 1);
            }

            if(twoPlayers && activeIndex == 1) {
                // The camera leads 48 pixels ahead of the tracked player, toward the side given by
                // that player's buttonHeld flag.
                camTargetX = (short)(playerX[1] + (buttonHeld[1] ? -48 : 48));
                camTargetY = playerY[1];
            } else {
                camTargetX = (short)(playerX[0] + (buttonHeld[0] ? -48 : 48));
                camTargetY = playerY[0];
            }
            if(hardMode) {
                cameraX = (short)(playerX[0] + (buttonHeld[0] ? -48 : 48));
                cameraY = playerY[0];
            }
            // Position fields are in thousandths of a pixel, and the camera covers the gap in 36
            // equal steps. Target 100 against position 64000 gives (100000 - 64000) / 36 = 1000
            // per step. Only the magnitude is kept.
            camStepX = (camTargetX * 1000 - frameCounter2) / 36;
            camStepY = (camTargetY * 1000 - camPosY) / 36;
            if(camStepX < 0)
                camStepX = -camStepX;
            if(camStepY < 0)
                camStepY = -camStepY;
            return;
        } catch(Exception e) {
            // On any exception, parsing stops and every field keeps whatever was set before the
            // failure.
            new StringBuffer().append("Error reading map codes: ").append(e);
            return;
        }
    }

    /**
     * Runs stages from the current value up to 16, one per pass; only stage 1 does work. When
     * exitRequested is set, the loop breaks before stage is incremented, so the next call repeats
     * the same stage.
     */
    private void updateStages() {
        for(; stage <= 16; stage++) {
            switch(stage) {

            case 1: {
                currentTitle = getString2(14);
                appTitle = getString2(69);
                // replace each "%sN" in the title with the N-th argument
                String[] args = {
                    appVersion
                };
                String template = appTitle;
                String result = "";
                String formatted;
                // Expands "%s" followed by one digit into that argument; "Ver %s0" becomes "Ver "
                // followed by appVersion. args holds one entry, so only digit 0 is valid. A "%"
                // that is last or not followed by "s" and a digit is copied literally.
                if(template.indexOf('%') < 0) {
                    formatted = template;
                } else {
                    int start = 0;
                    int pos = 0;
                    do {
                        if((pos = template.indexOf('%', pos)) >= 0 && pos != template.length() - 1) {
                            if(template.charAt(pos + 1) == 's') {
                                int argIndex = -1;
                                if(pos + 2 < template.length())
                                    argIndex = template.charAt(pos + 2) - '0';
                                if(argIndex >= 0 && argIndex <= 9) {
                                    String head = new StringBuffer().append(result).append(template.substring(start, pos)).toString();
                                    result = new StringBuffer().append(head).append(args[argIndex]).toString();
                                    // Skips the three characters of the placeholder and starts the
                                    // next literal run after it.
                                    pos = start = pos + 3;
                                } else {
                                    pos++;
                                }
                            } else {
                                pos++;
                            }
                        } else {
                            // No further "%", or "%" is the final character, so the remaining text
                            // is appended and the loop ends.
                            result = new StringBuffer().append(result).append(template.substring(start)).toString();
                            pos = -1;
                        }
                    } while(pos >= 0);
                    formatted = result;
                }
                appTitle = formatted;
                hintGlyphs = fonts[1].load(appTitle, 220, false);
                scrollOffset = 267;
                break;
            }
            default:
                break;
            }
            if(exitRequested)
                break;
        }

    }

}
