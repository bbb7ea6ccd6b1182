import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScreen
{

    private static final short THRESHOLD_INDEX_RESOURCE = 6152;

    private static final byte THRESHOLD_BINARY_INDEX = 125;

    private static final short CELL_TILE_RESOURCE = 6161;

    private static final int HIGHLIGHT_TILE_RESOURCE = 403445777;

    private static final int MARKER_ALT_TILE_RESOURCE = 403445776;

    private static final short MARKER_TILE_RESOURCE = 6160;

    private static final short GRID_TILE_RESOURCE = 6162;

    private static final int GRID_ALT_TILE_RESOURCE = 403380242;

    private static final short CARRIER_RESOURCE = 5161;

    private static final short CARRIER_HIGHLIGHT_RESOURCE = 5160;

    private static final int LABEL_CARRIER_RESOURCE = 337318953;

    private static final int LABEL_CARRIER_HIGHLIGHT_RESOURCE = 337318952;

    /** The chosen path is traced step by step. */
    private static final byte EDIT_STAGE_TRACE = -20;

    /** Waiting for keys 1..4 while the clock runs. */
    private static final byte EDIT_STAGE_SHOW = -10;

    /** Hint dialog shown at the first crossing of the tutorial run. */
    private static final byte EDIT_STAGE_PREVIEW = -90;

    private static final byte EDIT_STAGE_SOLVING = -60;

    private static final byte EDIT_STAGE_PREPARE = -59;

    private static final byte EDIT_STAGE_LOAD = -58;

    private static final byte EDIT_STAGE_MOVE = -80;

    public int scrollX = 0;

    public boolean keepIndex = false;

    public int levelIndex;

    public short[] thresholds;

    private short[] timeLimits;

    private byte[] waveCounts;

    private byte[] cellWidths;

    private byte[] cellHeights;

    private byte[] rowOffsets;

    private byte[] colOffsets;

    private byte[] spacings;

    private byte cellWidth;

    private byte markerHeight;

    private byte cellHeight;

    private byte markerWidth;

    private Resource[] pieceImages;

    private Resource[] selectedImages;

    public char[][] labels;

    private short trayX;

    private short trayY;

    private char[] clockText;

    private int elapsedTime;

    private short panelX;

    private short panelY;

    private short clockX;

    private byte step;

    private boolean loaded;

    private BattleScreen player = null;

    private Resource floorImage;

    private Resource highlightImage;

    private Resource emptyImage;

    private short gridX;

    private short gridEndX;

    private byte[][] goalCells;

    private byte selected;

    private byte[][] grid;

    private short gridY;

    private int countdown = -1;
    private int countdownRest;

    private int startOffset = -1;

    private Resource floorAltImage;

    private Resource markerImage;

    private Resource markerAltImage;

    private byte[][][] routes;

    private byte[][][] pieceRoutes;

    private short gridEndY;

    private byte placed;

    private byte[][] path;

    private byte pathStep;

    private boolean messageShown = false;

    private byte[][] startCells;

    private byte stage;

    private boolean pendingUnload;

    private byte exitIndex;

    private byte[] pendingCell;

    private byte targetIndex;

    public TextPager dialog;

    public byte lane;

    public final int loadStep()
    {
        System.gc();
        switch (step)
        {

        case 1:
            player = GameMain.instance.battle;
            loadLevelData();
            break;

        // Pick the level from the stored scroll progress.
        case 2:
            if (player.isPreview)
            {
                levelIndex = 0;
                break;
            }
            if (!pendingUnload)
            {
                scrollX = GameMain.instance.campaignB ? (GameMain.instance.bonusMode ? (int) GameMain.instance.totalStat4 : (int) GameMain.instance.campaignBStat1)
                        : (GameMain.instance.bonusMode ? (int) GameMain.instance.totalStat1 : (int) GameMain.instance.campaignAStat1);
            }
            if (!keepIndex)
            {
                levelIndex = thresholds.length - 1;
                for (int i = 0; i < thresholds.length; i++)
                {
                    if (scrollX < thresholds[i])
                    {
                        // Stage threshold not reached yet.
                        levelIndex = i - 1;
                        break;
                    }
                }
            }
            keepIndex = false;
            break;

        case 3:
            if (!pendingUnload)
            {
                emptyImage = ResourceLoader.load(CELL_TILE_RESOURCE, 1);
                cellWidth = (byte) ((Image) emptyImage.data).getWidth();
                cellHeight = (byte) ((Image) emptyImage.data).getHeight();
            }
            break;

        case 4:
            if (!pendingUnload)
            {
                highlightImage = ResourceLoader.load(HIGHLIGHT_TILE_RESOURCE, 1);
            }
            break;

        case 5:
            if (!pendingUnload)
            {
                markerAltImage = ResourceLoader.load(MARKER_ALT_TILE_RESOURCE, 1);
            }
            break;

        case 6:
            if (!pendingUnload)
            {
                markerImage = ResourceLoader.load(MARKER_TILE_RESOURCE, 1);
                markerWidth = (byte) ((Image) markerImage.data).getWidth();
                markerHeight = (byte) ((Image) markerImage.data).getHeight();
            }
            break;

        case 7:
            if (!pendingUnload)
            {
                floorImage = ResourceLoader.load(GRID_TILE_RESOURCE, 1);
            }
            break;

        case 8:
            if (!pendingUnload)
            {
                floorAltImage = ResourceLoader.load(GRID_ALT_TILE_RESOURCE, 1);
            }
            break;

        case 9:
            if (!pendingUnload)
            {
                labels = new char[4][1];
                for (int i = 0; i < 4; i++)
                {
                    labels[i][0] = (char) ('1' + i);
                }
            }
            break;

        // Top panel and timer digits.
        case 10:
            if (!pendingUnload)
            {
                panelX = 0;
                panelY = (short) 2;
                clockText = new char[4];
                clockText[0] = '0';
                clockText[1] = ':';
                clockText[2] = '0';
                clockText[3] = '0';
                clockX = (short) (((Font) GameMain.fonts[0].data).stringWidth(clockText, 0, clockText.length) + 5);
            }
            break;

        // Logic grid of 5 px cells between the two characters.
        case 11:
            if (!pendingUnload)
            {
                gridX = (short) (player.leftCharacter.width() + player.scrollOffset + (cellWidth >> 1));
                gridEndX = (short) (player.rightCharacter.span() + player.scrollOffset);
                gridY = (short) (panelY + GameMain.instance.buttonHeight);
                gridEndY = (short) (GameCanvas.height - markerWidth - GameMain.bottomHeight);
                int columns = (gridEndX - gridX) / 5;
                grid = new byte[(gridEndY - gridY) / 5][columns];
            }
            break;

        // Start and goal cells.
        case 12:
            if (!pendingUnload)
            {
                startCells = new byte[4][2];
                goalCells = new byte[4][2];

                byte startY = (byte) ((player.leftCharacter.topOffset() - gridY) / 5);
                byte endY = (byte) ((player.leftCharacter.bottomOffset() - gridY - player.leftCharacter.sprite.rowPitch / 3) / 5);

                int spacing = (endY - startY) / 5;
                spacing++;
                int y = spacing + startY;
                for (int i = 0; i < 4; i++)
                {
                    startCells[i][0] = 0;
                    startCells[i][1] = (byte) y;
                    y += spacing;

                    goalCells[i][0] = (byte) (grid[0].length - 1);
                }

                if (GameMain.instance.campaignB)
                {
                    // Fixed Y levels based on the right character.
                    goalCells[0][1] = (byte) ((player.rightCharacter.bottomOffset() - 150 - gridY) / 5);
                    goalCells[1][1] = (byte) ((player.rightCharacter.bottomOffset() - 95 - gridY) / 5);
                    goalCells[2][1] = (byte) ((player.rightCharacter.bottomOffset() - 42 - gridY) / 5);
                }
                else
                {
                    // Fixed Y levels based on the right character.
                    goalCells[0][1] = (byte) ((player.rightCharacter.bottomOffset() - 150 - gridY) / 5);
                    goalCells[1][1] = (byte) ((player.rightCharacter.bottomOffset() - 82 - gridY) / 5);
                    goalCells[2][1] = (byte) ((player.rightCharacter.bottomOffset() - 40 - gridY) / 5);
                }
                goalCells[3][1] = (byte) ((player.rightCharacter.bottomOffset() - 0 - gridY) / 5);

                if (goalCells[0][1] < 0)
                    goalCells[0][1] = 0;
                if (goalCells[3][1] >= grid.length)
                    goalCells[3][1] = (byte) (grid.length - 1);
            }
            break;

        // Four fixed routes; the grid is regenerated until all of them fit.
        case 13:
            if (!pendingUnload)
            {
                routes = new byte[4][][];
            }

            for (int i;;)
            {
                randomizeGrid();

                i = 1;

                // Route order: bottom lane first, top lane last.
                for (int k = 0; k < 4 && i == 1; k++)
                {

                    int kk = 0;
                    switch (k)
                    {
                    case 0:
                        kk = 3;
                        break;
                    case 1:
                        kk = 2;
                        break;
                    case 2:
                        kk = 1;
                        break;
                    case 3:
                        kk = 0;
                        break;
                    }

                    markNeighborsExcept(kk);

                    routes[kk] = findPath(startCells[kk][0], startCells[kk][1], goalCells[kk][0], goalCells[kk][1], grid);

                    if (routes[kk] == null)
                    {
                        i = 0;
                        break;
                    }
                    else
                    {
                        for (int j = 0; j < routes[kk].length; j++)
                        {
                            byte c = routes[kk][j][0];
                            byte r = routes[kk][j][1];
                            // Route cells are -1.
                            grid[r][c] = -1;
                            // Their free neighbours become -2 so later routes
                            // keep their distance.
                            if (c - 1 >= 0)
                            {
                                if (grid[r][c - 1] != -1)
                                {
                                    grid[r][c - 1] = -2;
                                }
                            }
                            if (c + 1 < grid[0].length)
                            {
                                if (grid[r][c + 1] != -1)
                                {
                                    grid[r][c + 1] = -2;
                                }
                            }
                            if (r - 1 >= 0)
                            {
                                if (grid[r - 1][c] != -1)
                                {
                                    grid[r - 1][c] = -2;
                                }
                            }
                            if (r + 1 < grid.length)
                            {
                                if (grid[r + 1][c] != -1)
                                {
                                    grid[r + 1][c] = -2;
                                }
                            }
                        }
                        // Block the free neighbours of the start and goal
                        // cells.
                        if (startCells[kk][0] - 1 >= 0)
                        {
                            if (grid[startCells[kk][1]][startCells[kk][0] - 1] >= 0)
                                grid[startCells[kk][1]][startCells[kk][0] - 1] = -2;
                        }
                        if (startCells[kk][0] + 1 < grid[0].length)
                        {
                            if (grid[startCells[kk][1]][startCells[kk][0] + 1] >= 0)
                                grid[startCells[kk][1]][startCells[kk][0] + 1] = -2;
                        }
                        if (startCells[kk][1] - 1 >= 0)
                        {
                            if (grid[startCells[kk][1] - 1][startCells[kk][0]] >= 0)
                                grid[startCells[kk][1] - 1][startCells[kk][0]] = -2;
                        }
                        if (startCells[kk][1] + 1 < grid.length)
                        {
                            if (grid[startCells[kk][1] + 1][startCells[kk][0]] >= 0)
                                grid[startCells[kk][1] + 1][startCells[kk][0]] = -2;
                        }

                        if (goalCells[kk][0] - 1 >= 0)
                        {
                            if (grid[goalCells[kk][1]][goalCells[kk][0] - 1] >= 0)
                                grid[goalCells[kk][1]][goalCells[kk][0] - 1] = -2;
                        }
                        if (goalCells[kk][0] + 1 < grid[0].length)
                        {
                            if (grid[goalCells[kk][1]][goalCells[kk][0] + 1] >= 0)
                                grid[goalCells[kk][1]][goalCells[kk][0] + 1] = -2;
                        }
                        if (goalCells[kk][1] - 1 >= 0)
                        {
                            if (grid[goalCells[kk][1] - 1][goalCells[kk][0]] >= 0)
                                grid[goalCells[kk][1] - 1][goalCells[kk][0]] = -2;
                        }
                        if (goalCells[kk][1] + 1 < grid.length)
                        {
                            if (grid[goalCells[kk][1] + 1][goalCells[kk][0]] >= 0)
                                grid[goalCells[kk][1] + 1][goalCells[kk][0]] = -2;
                        }
                    }

                    clearNeighborsExcept(kk);
                }
                if (i == 1)
                    break;
            }
            break;

        // Start and goal cells belong to the routes.
        case 14:
            for (int i = 0; i < 4; i++)
            {
                grid[startCells[i][1]][startCells[i][0]] = -1;
                grid[goalCells[i][1]][goalCells[i][0]] = -1;
            }
            break;

        // Normal carriers.
        case 15:
            if (!pendingUnload)
            {
                pieceImages = new Resource[2];
                pieceImages[0] = ResourceLoader.load(CARRIER_RESOURCE, 1);
                pieceImages[1] = ResourceLoader.load(LABEL_CARRIER_RESOURCE, 1);
            }
            break;

        case 16:
            if (!pendingUnload)
            {
                // Highlighted carriers.
                selectedImages = new Resource[2];
                selectedImages[0] = ResourceLoader.load(CARRIER_HIGHLIGHT_RESOURCE, 1);
                selectedImages[1] = ResourceLoader.load(LABEL_CARRIER_HIGHLIGHT_RESOURCE, 1);
            }
            break;

        // Random vertical bridges between neighbouring routes.
        case 17:
            if (!pendingUnload || pieceRoutes.length != waveCounts[levelIndex])
            {
                pieceRoutes = new byte[waveCounts[levelIndex]][][];
            }

            placed = 0;
            for (int i = 0; i < waveCounts[levelIndex]; i++)
            {
                byte generateCount = 0;
                boolean failed = false;
                for (;;)
                {
                    if (generateCount++ >= 20)
                    {
                        // Too many attempts; leave the remaining bridges empty.
                        failed = true;
                        break;
                    }
                    boolean placedCurrent = false;
                    byte line = placed;
                    int coin = 1;

                    if (placed >= 4)
                    {
                        line = (byte) MathUtil.randomInRange(0, 3);
                        coin = MathUtil.randomInRange(0, 1);
                    }
                    // The outer routes can only connect inwards.
                    int dir = line >= 3 ? -1 : line <= 0 ? 1 : coin == 0 ? -1 : 1;

                    short x = (short) MathUtil.randomInRange(startCells[line][0] + 1, goalCells[line][0] - 1);

                    short line0a = findRouteCell(line, x, dir < 0);
                    short line0b = findRouteCell((byte) (line + dir), x, dir > 0);

                    if (line0a >= 0 && line0b >= 0)
                    {
                        int top;
                        short bottom;
                        if (line0a < line0b)
                        {
                            top = line0a + 1;
                            bottom = line0b;
                        }
                        else
                        {
                            top = line0b + 1;
                            bottom = line0a;
                        }
                        boolean collide = false;
                        for (int by = top; by < bottom; by++)
                        {
                            // The bridge and its side columns must not touch a
                            // route, another bridge or a reserved cell.
                            if (grid[by][x] == -3 || grid[by][x] == -1 || grid[by][x] == -4
                                    || grid[by][x + 1] == -3 || grid[by][x + 1] == -1 || grid[by][x + 1] == -4
                                    || grid[by][x - 1] == -3 || grid[by][x - 1] == -1 || grid[by][x - 1] == -4)
                            {
                                collide = true;
                                break;
                            }
                        }
                        // Cells just beyond both ends.
                        if (top - 2 >= 0)
                        {
                            if (grid[top - 2][x] == -3 || grid[top - 2][x] == -1 || grid[top - 2][x] == -4)
                            {
                                collide = true;
                            }
                        }
                        if (bottom + 1 < grid.length)
                        {
                            if (grid[bottom + 1][x] == -3 || grid[bottom + 1][x] == -1 || grid[bottom + 1][x] == -4)
                            {
                                collide = true;
                            }
                        }
                        if (!collide)
                        {
                            placedCurrent = true;
                            placed++;
                            if (pieceRoutes[i] == null || pieceRoutes[i].length != (bottom - top))
                            {
                                pieceRoutes[i] = new byte[(bottom - top)][2];
                            }
                            for (int k = top, j = 0; k < bottom; k++, j++)
                            {
                                pieceRoutes[i][j][0] = (byte) x;
                                pieceRoutes[i][j][1] = (byte) k;
                                grid[k][x] = -3;
                            }
                        }
                    }

                    if (placedCurrent)
                    {
                        break;
                    }
                    else
                    {
                        continue;
                    }
                }
                if (failed)
                {
                    for (int j = i; j < waveCounts[levelIndex]; j++)
                    {
                        pieceRoutes[j] = new byte[0][];
                    }
                    break;
                }
            }
            break;
        }

        int n = step++ * 100 / 16;
        if (step > 17)
        {
            pendingUnload = true;
            loaded = true;
            step = 0;
            setStage(EDIT_STAGE_SHOW);

            countdown = (-1);
        }

        return n;
    }

    public final void unloadLevel()
    {
        if (pendingUnload)
        {
            clockText = null;

            if (emptyImage != null)
            {
                ResourceLoader.release(emptyImage.id);
                emptyImage = null;
            }
            if (highlightImage != null)
            {
                ResourceLoader.release(highlightImage.id);
                highlightImage = null;
            }
            if (markerImage != null)
            {
                ResourceLoader.release(markerImage.id);
                markerImage = null;
            }
            if (markerAltImage != null)
            {
                ResourceLoader.release(markerAltImage.id);
                markerAltImage = null;
            }
            if (floorImage != null)
            {
                ResourceLoader.release(floorImage.id);
                floorImage = null;
            }
            if (floorAltImage != null)
            {
                ResourceLoader.release(floorAltImage.id);
                floorAltImage = null;
            }
            if (pieceImages != null)
            {
                for (int i = 0; i < 2; i++)
                {
                    pieceImages[i] = ResourceLoader.release(pieceImages[i].id);
                    selectedImages[i] = ResourceLoader.release(selectedImages[i].id);
                }
            }

            grid = null;

            startCells = null;
            goalCells = null;
            routes = null;
            pieceRoutes = null;
            path = null;
            labels = null;

            pendingUnload = false;
            loaded = false;
        }
    }

    public final int preloadStep()
    {
        System.gc();

        switch (step)
        {
        case 1:
            if (emptyImage == null)
                emptyImage = ResourceLoader.load(CELL_TILE_RESOURCE, 1);
            break;
        case 2:
            if (highlightImage == null)
            {
                highlightImage = ResourceLoader.load(HIGHLIGHT_TILE_RESOURCE, 1);
            }
            break;
        case 3:
            if (markerAltImage == null)
            {
                markerAltImage = ResourceLoader.load(MARKER_ALT_TILE_RESOURCE, 1);
            }
            break;
        case 4:
            if (markerImage == null)
                markerImage = ResourceLoader.load(MARKER_TILE_RESOURCE, 1);
            break;
        case 5:
            if (floorImage == null)
                floorImage = ResourceLoader.load(GRID_TILE_RESOURCE, 1);
            break;
        case 6:
            if (floorAltImage == null)
                floorAltImage = ResourceLoader.load(GRID_ALT_TILE_RESOURCE, 1);
            break;
        case 7:
            if (pieceImages == null)
            {
                pieceImages = new Resource[2];
                pieceImages[0] = ResourceLoader.load(CARRIER_RESOURCE, 1);
                pieceImages[1] = ResourceLoader.load(LABEL_CARRIER_RESOURCE, 1);
            }
            break;
        case 8:
            if (selectedImages == null)
            {
                selectedImages = new Resource[2];
                // Highlighted carrier images.
                selectedImages[0] = ResourceLoader.load(CARRIER_HIGHLIGHT_RESOURCE, 1);
                selectedImages[1] = ResourceLoader.load(LABEL_CARRIER_HIGHLIGHT_RESOURCE, 1);
            }
            break;
        }

        int n = step++ * 100 / 7;
        if (step > 8)
        {
            loaded = true;
            step = 0;
        }

        return n;
    }

    public final void unloadPreloaded()
    {
        if (loaded)
        {
            if (emptyImage != null)
            {
                ResourceLoader.release(emptyImage.id);
                emptyImage = null;
            }
            if (highlightImage != null)
            {
                ResourceLoader.release(highlightImage.id);
                highlightImage = null;
            }
            if (markerImage != null)
            {
                ResourceLoader.release(markerImage.id);
                markerImage = null;
            }
            if (markerAltImage != null)
            {
                ResourceLoader.release(markerAltImage.id);
                markerAltImage = null;
            }
            if (floorImage != null)
            {
                ResourceLoader.release(floorImage.id);
                floorImage = null;
            }
            if (floorAltImage != null)
            {
                ResourceLoader.release(floorAltImage.id);
                floorAltImage = null;
            }
            for (int i = 0; i < 2; i++)
            {
                pieceImages[i] = ResourceLoader.release(pieceImages[i].id);
                selectedImages[i] = ResourceLoader.release(selectedImages[i].id);
            }
            pieceImages = null;
            selectedImages = null;

            loaded = false;
        }
    }

    private final void setStage(byte st)
    {
        stage = st;
        switch (stage)
        {

        case EDIT_STAGE_PREVIEW:
        {
            messageShown = true;
            char[][] lines = new char[1][];
            lines[0] = GameMain.getText(2386);
            dialog = new TextPager(GameMain.fonts[0], null, null, null, lines, 16, 14, GameCanvas.width - 32, GameCanvas.height >> 1, true, (byte) 2, 0, true);
            // Move the dialog off the row of the first crossing.
            int n = ((pendingCell[1] * 5) + gridY - (cellHeight >> 1) + 2);
            if (n >= dialog.y && n <= dialog.y + dialog.height)
            {
                if (n > dialog.height)
                {
                    dialog.y = n - dialog.height >> 1;
                }
                else if (GameCanvas.height - GameMain.bottomHeight - n > dialog.height)
                {
                    dialog.y = n + ((GameCanvas.height - GameMain.bottomHeight - n - dialog.height) >> 1);
                }
            }

            pendingCell = null;
            return;
        }

        case EDIT_STAGE_MOVE:
            player.leftSide = player.noSide;
            player.animating = (true);
            return;

        case EDIT_STAGE_PREPARE:
            // Store the progress of the current layout.
            if (GameMain.instance.campaignB)
            {
                if (GameMain.instance.bonusMode)
                {
                    GameMain.instance.totalStat4 = (short) scrollX;
                }
                else
                {
                    GameMain.instance.campaignBStat1 = (short) scrollX;
                }
            }
            else
            {
                if (GameMain.instance.bonusMode)
                {
                    GameMain.instance.totalStat1 = (short) scrollX;
                }
                else
                {
                    GameMain.instance.campaignAStat1 = (short) scrollX;
                }
            }
            if (GameMain.saveAvailable)
            {
                GameMain.instance.save();

                char[] s = GameMain.getText(848);
                GameMain.instance.progressBarY = player.imageHeight + ((GameMain.bottomHeight - 3 - 1 - 1) >> 1);
                GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                GameMain.instance.progressTextY = player.imageHeight + ((GameMain.bottomHeight - Draw.fontHeight()) >> 1);
                GameMain.instance.progressTextX = (GameCanvas.width - Draw.stringWidth(s, 0, s.length)) >> 1;
                GameMain.instance.loadingText = s;
                GameMain.instance.progress = (50);
            }
            return;

        case EDIT_STAGE_LOAD:
            if (levelIndex != thresholds.length - 1 && lane != 3)
            {
                if (GameMain.saveAvailable)
                {
                    char[] s = GameMain.getText(840);
                    GameMain.instance.progressBarY = player.imageHeight + ((GameMain.bottomHeight - 3 - 1 - 1) >> 1);
                    GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                    GameMain.instance.progressTextY = player.imageHeight + ((GameMain.bottomHeight - Draw.fontHeight()) >> 1);
                    GameMain.instance.progressTextX = (GameCanvas.width - Draw.stringWidth(s, 0, s.length)) >> 1;
                    GameMain.instance.loadingText = s;
                    GameMain.instance.progress = (0);
                }
                return;
            }
            // Last level or no route reached: go straight to the result.
            stage = EDIT_STAGE_PREPARE;
            GameMain.instance.progress = (100);
            return;

        case EDIT_STAGE_TRACE:
            pathStep = 0;
            buildPath();

            targetIndex = -1;
            for (int i = 0; i < startCells.length && targetIndex == -1; i++)
            {
                if (routeIndexOf(i) == 1)
                {
                    targetIndex = (byte) i;
                }
            }
            // Decide the destination based on the finishing cell.
            if (path[path.length - 1][0] == goalCells[0][0] && path[path.length - 1][1] == goalCells[0][1])
            {
                exitIndex = (0);
                lane = (0);
            }
            else if (path[path.length - 1][0] == goalCells[3][0] && path[path.length - 1][1] == goalCells[3][1])
            {
                exitIndex = (3);
                lane = (0);
            }
            else if (path[path.length - 1][0] == goalCells[1][0] && path[path.length - 1][1] == goalCells[1][1])
            {
                exitIndex = (1);
                lane = (1);
            }
            else if (path[path.length - 1][0] == goalCells[2][0] && path[path.length - 1][1] == goalCells[2][1])
            {
                exitIndex = (2);
                lane = (2);
            }
            else
            {
                // No usable destination was found.
                lane = (3);
            }
            return;

        case EDIT_STAGE_SHOW:
            GameCanvas.lastKeyCode = 0;
            if (player.leftSide != player.noSide)
            {
                setStage(EDIT_STAGE_MOVE);
                return;
            }
            messageShown = false;
            pathStep = 0;
            elapsedTime = 0;
            return;

        default:
            return;
        }
    }

    public final boolean update()
    {
        boolean doneEdit = (false);

        elapsedTime += Timer.delta;

        switch (stage)
        {

        case EDIT_STAGE_PREVIEW:
            GameMain.instance.setCenterSoftkey(865L);
            if (GameCanvas.gameAction == 8)
            {
                if (dialog != null)
                    dialog = null;
                stage = EDIT_STAGE_TRACE;
            }
            break;

        case EDIT_STAGE_MOVE:
            if (!player.animating)
                setStage(EDIT_STAGE_SHOW);
            break;

        case EDIT_STAGE_SOLVING:
            GameMain.instance.setCenterSoftkey(883L);
            // Carriers slide in; set up the distance on the first frame.
            if (countdown == -1)
            {
                startOffset = (player.leftCharacter.width() + player.scrollOffset - (GameMain.instance.buttonWidth << 1));
                countdown = (startOffset + cellWidth + GameMain.instance.buttonWidth);
            }
            else if (countdown != 0)
            {
                countdownRest += (100 / 2) * Timer.delta;
                int delta = countdownRest / 1000;
                countdownRest %= 1000;
                if (startOffset > 0)
                    delta <<= 1;
                countdown -= delta;
                if (countdown < 0)
                    countdown = (0);
            }
            // The player may skip the animation.
            if (GameCanvas.gameAction == 8)
            {
                countdown = (0);
            }

            if (countdown == 0)
            {
                if (player.isPreview)
                {
                    stage = EDIT_STAGE_PREPARE;
                    GameMain.instance.progress = (100);
                }
                else
                {
                    setStage(EDIT_STAGE_LOAD);
                }
            }
            break;

        case EDIT_STAGE_PREPARE:
            GameMain.instance.setCenterSoftkey(865L);
            if (GameMain.instance.loadingText != null)
            {
                GameMain.instance.loadingText = null;
                GameMain.instance.progress = (100);
            }
            if (GameCanvas.gameAction == 8)
            {
                doneEdit = (true);
            }
            break;

        case EDIT_STAGE_LOAD:
            setStage(EDIT_STAGE_PREPARE);
            break;

        case EDIT_STAGE_TRACE:
            if (++pathStep < path.length && player.isPreview && !messageShown && pendingCell != null && path[pathStep][0] == pendingCell[0] && path[pathStep][1] == pendingCell[1])
            {
                setStage(EDIT_STAGE_PREVIEW);
            }
            if (pathStep >= path.length + 10)
            {
                if (!player.isPreview)
                {
                    switch (lane)
                    {
                    case 0:
                        if (player.mode != 2)
                            scrollX += 5;
                        break;
                    case 1:
                        scrollX += 20;
                        break;
                    case 2:
                        scrollX += 10;
                        break;
                    case 3:
                        scrollX += 0;
                        break;
                    }
                }
                setStage(EDIT_STAGE_SOLVING);
            }
            break;

        case EDIT_STAGE_SHOW:
            // Update clock
            int tt = ((timeLimits[levelIndex] - elapsedTime) / 1000);
            clockText[3 - 1] = (char) ('0' + (tt / 10));
            clockText[4 - 1] = (char) ('0' + (tt % 10));

            // Keys 1..4 choose the start.
            switch (GameCanvas.lastKeyCode)
            {
            case 49:
                selected = 0;
                setStage(EDIT_STAGE_TRACE);
                break;
            case 50:
                selected = 1;
                setStage(EDIT_STAGE_TRACE);
                break;
            case 51:
                selected = 2;
                setStage(EDIT_STAGE_TRACE);
                break;
            case 52:
                selected = 3;
                setStage(EDIT_STAGE_TRACE);
                break;
            }
            GameCanvas.lastKeyCode = 0;

            if (elapsedTime >= timeLimits[levelIndex])
            {
                lane = (3);
                selected = (-1);
                targetIndex = -1;
                for (int i = 0; i < startCells.length && targetIndex == -1; i++)
                {
                    if (routeIndexOf(i) == 1)
                        targetIndex = (byte) i;
                }
                setStage(EDIT_STAGE_SOLVING);
            }
            break;
        }

        return doneEdit;
    }

    public final void paint(Graphics g)
    {
        switch (stage)
        {
        case EDIT_STAGE_PREVIEW:
        case EDIT_STAGE_SOLVING:
        case EDIT_STAGE_PREPARE:
        case EDIT_STAGE_LOAD:
        case EDIT_STAGE_TRACE:
            drawLevel(pathStep);
            if (GameMain.instance.loadingText != null)
            {
                GameMain.instance.drawLoadingBar();
            }
            if ((stage == EDIT_STAGE_SOLVING || stage == EDIT_STAGE_PREPARE || stage == EDIT_STAGE_LOAD) && countdown != -1)
            {
                // Carriers slide in from the left; the one reaching the middle
                // goal uses the highlighted set.
                for (int i = 0; i < startCells.length; i++)
                {
                    int idx = (i == selected) ? 0 : 1;
                    Resource[] set = i == targetIndex ? selectedImages : pieceImages;
                    int slideX = startOffset - countdown;
                    int barY = ((startCells[i][1] * 5) + gridY - (cellHeight >> 1)) + 2 + ((cellHeight - GameMain.instance.buttonHeight) >> 1);
                    byte barWidth = cellWidth;
                    int imageWidth = ((Image) pieceImages[idx].data).getWidth();
                    int imageHeight = ((Image) pieceImages[idx].data).getHeight();
                    int imageX = slideX + ((startOffset <= 0 ? barWidth - imageWidth + GameMain.instance.buttonWidth : barWidth - imageWidth) >> 1);
                    int imageY = ((startCells[i][1] * 5) + gridY - (cellHeight >> 1)) + 2 + ((cellHeight - imageHeight) >> 1);
                    GameMain.instance.drawButton(slideX, barY, barWidth, (0x17));
                    if (set == selectedImages)
                    {
                        imageY -= ((Image) selectedImages[0].data).getHeight() - ((Image) pieceImages[0].data).getHeight();
                    }
                    Draw.drawImage(set[idx], imageX, imageY + 0);
                }
            }

            if (stage == EDIT_STAGE_PREVIEW && dialog != null)
            {
                int x = dialog.x - GameMain.instance.textPad;
                int y = dialog.y - (GameMain.instance.lineHeight);
                int w = dialog.width + ((GameMain.instance.textPad) << 1);
                int h = dialog.height + ((GameMain.instance.lineHeight) << 1);
                GameMain.instance.drawFrame(x, y, w, h, 0);
                dialog.paint();
            }
            break;
        case EDIT_STAGE_SHOW:
            drawLevel((byte) (-1));
            drawClock();
            return;
        }
    }

    private final void randomizeGrid()
    {
        // Free cells get cost 0; two random blocks get a higher cost.
        for (int i = 0; i < grid.length; i++)
        {
            for (int j = 0; j < grid[0].length; j++)
            {
                grid[i][j] = 0;
            }
        }

        int painted = 0;
        int count = 2;
        while (painted < count)
        {
            int width = MathUtil.randomInRange(1, 4);
            int height = MathUtil.randomInRange(2, 8);
            int x = MathUtil.randomInRange(0, grid[0].length);
            int y = MathUtil.randomInRange(0, grid.length);
            for (int i = x; i < x + width && i < grid[0].length; i++)
            {
                byte color = (byte) (50 + MathUtil.randomInRange(-10, 10));
                for (int j = y; j < y + height && j < grid.length; j++)
                {
                    grid[j][i] = color;
                }
            }
            painted++;
        }

    }

    /** Lowest (findMin) or highest row of the route in column x, or -1. */
    private final short findRouteCell(byte lane, short x, boolean findMin)
    {
        short tmp = (findMin) ? (Short.MAX_VALUE) : (Short.MIN_VALUE);
        for (int i = 0; i < routes[lane].length; i++)
        {
            if (routes[lane][i][0] >= x)
            {
                if (routes[lane][i][0] <= x)
                {
                    if (findMin)
                        tmp = (routes[lane][i][1] < tmp) ? routes[lane][i][1] : tmp;
                    else
                        tmp = (routes[lane][i][1] > tmp) ? routes[lane][i][1] : tmp;
                }
                else
                {
                    // Routes run left to right; later cells lie further right.
                    break;
                }
            }
        }
        return (tmp == Short.MAX_VALUE || tmp == Short.MIN_VALUE) ? ((short) (-1)) : tmp;
    }

    /** Follows the grid from a start cell and returns the goal group it reaches, or -1. */
    private final byte routeIndexOf(int index)
    {
        byte[] last = new byte[3];
        byte lastX;
        byte lastY;
        boolean end = false;
        last[0] = startCells[index][0];
        last[1] = startCells[index][1];
        lastX = ((byte) (last[0]));
        lastY = ((byte) (last[1]));
        while (!end)
        {
            byte x = last[0];
            byte y = last[1];
            end = stepPath(last, lastX, lastY);
            lastX = x;
            lastY = y;
        }
        if (last[0] == goalCells[0][0] && last[1] == goalCells[0][1])
        {
            return (0);
        }
        else if (last[0] == goalCells[3][0] && last[1] == goalCells[3][1])
        {
            return (0);
        }
        else if (last[0] == goalCells[1][0] && last[1] == goalCells[1][1])
        {
            return (1);
        }
        else if (last[0] == goalCells[2][0] && last[1] == goalCells[2][1])
        {
            return (2);
        }
        return (-1);
    }

    private final void buildPath()
    {
        byte[] last = new byte[3];
        byte lastX;
        byte lastY;
        byte len = 1;
        boolean end = false;
        last[0] = startCells[selected][0];
        last[1] = startCells[selected][1];
        lastX = ((byte) (last[0]));
        lastY = ((byte) (last[1]));
        // First pass counts the cells.
        while (!end)
        {
            len++;
            byte x = last[0];
            byte y = last[1];
            end = stepPath(last, lastX, lastY);
            lastX = x;
            lastY = y;
        }

        path = new byte[len][3];

        last[0] = startCells[selected][0];
        last[1] = startCells[selected][1];
        lastX = ((byte) (last[0]));
        lastY = ((byte) (last[1]));

        path[0][0] = last[0];
        path[0][1] = last[1];
        path[0][2] = 0;
        for (int i = 1; i < len; i++)
        {
            byte x = last[0];
            byte y = last[1];
            stepPath(last, lastX, lastY);

            path[i][0] = last[0];
            path[i][1] = last[1];
            path[i][2] = last[2];
            lastX = x;
            lastY = y;
        }
    }

    /** Moves one cell along the path, preferring bridges (-3) over routes (-1). */
    private final boolean stepPath(byte[] last, byte lastX, byte lastY)
    {
        boolean end = false;
        boolean newTile = false;
        byte x = last[0];
        byte y = last[1];
        if (lastX != x + 1 && x + 1 < grid[0].length && grid[y][x + 1] == -3)
        {
            newTile = true;
            x++;
        }
        else if (lastX != x - 1 && x - 1 >= 0 && grid[y][x - 1] == -3)
        {
            newTile = true;
            x--;
        }
        else if (lastY != y - 1 && y - 1 >= 0 && grid[y - 1][x] == -3)
        {
            newTile = true;
            y--;
        }
        else if (lastY != y + 1 && y + 1 < grid.length && grid[y + 1][x] == -3)
        {
            newTile = true;
            y++;
        }
        else if (lastX != x + 1 && x + 1 < grid[0].length && grid[y][x + 1] == -1)
        {
            x++;
        }
        else if (lastX != x - 1 && x - 1 >= 0 && grid[y][x - 1] == -1)
        {
            x--;
        }
        else if (lastY != y - 1 && y - 1 >= 0 && grid[y - 1][x] == -1)
        {
            y--;
        }
        else if (lastY != y + 1 && y + 1 < grid.length && grid[y + 1][x] == -1)
        {
            y++;
        }
        else
        {
            end = true;
        }

        // Remember the first bridge cell for the tutorial hint.
        if (player.isPreview && !messageShown && newTile)
        {
            if (pendingCell == null)
            {
                pendingCell = new byte[2];
                pendingCell[0] = x;
                pendingCell[1] = y;
            }
        }

        // Check whether the cell kind changed.
        last[2] = (grid[y][x] != grid[last[1]][last[0]]) ? (byte) 1 : (byte) 0;

        last[0] = x;
        last[1] = y;

        for (int i = 0; i < 4; i++)
        {
            if (goalCells[i][0] == x && goalCells[i][1] == y)
            {
                end = true;
            }
        }
        return end;
    }

    private final void drawLevel(byte pathStep)
    {
        for (int i = 0; i < startCells.length; i++)
        {
            int startX = ((startCells[i][0] * 5) + gridX - cellWidth);
            int startY = ((startCells[i][1] * 5) + gridY - (cellHeight >> 1) + 2);
            Draw.drawImage(pathStep > 0 && selected == i ? highlightImage : emptyImage, startX, startY);

            Draw.font = (Font) GameMain.fonts[2].data;
            Draw.shadowFont = (Font) GameMain.fonts[1].data;
            int w = Draw.stringWidth(labels[i], 0, labels[i].length);
            GameMain.drawText(labels[i], 0, labels[i].length, startX + ((cellWidth + 1 - w) >> 1), startY + ((cellHeight + 1 - Draw.fontHeight()) >> 1));

            // Goal marker; the bottom one is drawn rotated.
            int goalX = ((goalCells[i][0] * 5) + gridX + ((markerWidth) >> 1));
            int goalY = ((goalCells[i][1] * 5) + gridY - ((markerHeight) >> 1) + 2);
            Resource image;
            if (pathStep > 0 && pathStep >= path.length && exitIndex == i)
            {
                // Completed path: the reached goal is highlighted.
                if (i == 3)
                {
                    Draw.drawRegion(markerAltImage, 0, 0, markerWidth, markerHeight, (i == 3 ? 4 : 0), goalX - markerWidth, goalY + (((markerHeight) >> 1) + 2));
                    continue;
                }
                image = markerAltImage;
            }
            else
            {
                if (i == 3)
                {
                    Draw.drawRegion(markerImage, 0, 0, markerWidth, markerHeight, (i == 3 ? 4 : 0), goalX - markerWidth, goalY + (((markerHeight) >> 1) + 2));
                    continue;
                }
                image = markerImage;
            }
            Draw.drawImage(image, goalX, goalY);
        }
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < routes[i].length; j++)
            {
                drawTile(routes[i][j][0], routes[i][j][1], j == 0, (i != 3) ? (j == (routes[i].length - 1)) : false, false, i == 3 ? (j == (routes[i].length - 1)) : false, false);
            }
        }
        for (int i = 0; i < pieceRoutes.length; i++)
        {
            for (int j = 0; j < pieceRoutes[i].length; j++)
            {
                drawTile(pieceRoutes[i][j][0], pieceRoutes[i][j][1], false, false, false, false, false);
            }
        }

        for (int i = 0; path != null && i < path.length && i < pathStep; i++)
        {
            drawTile(path[i][0], path[i][1], i == 0, (exitIndex != 3) ? (i == path.length - 1) : false, false, exitIndex == 3 ? (i == path.length - 1) : false, true);
        }
    }

    /**
     * Draws one 5x5 path cell. The frame is picked from the neighbouring route
     * and bridge cells; the link flags force a connection on that side.
     */
    private final void drawTile(int x, int y, boolean linkLeft, boolean linkRight, boolean linkUp, boolean linkDown, boolean light)
    {
        int imageX = (x * 5) + gridX;
        int imageY = (y * 5) + gridY;
        int index;

        boolean up = y - 1 >= 0 && (grid[y - 1][x] == -1 || grid[y - 1][x] == -3) || linkUp;
        boolean down = y + 1 < grid.length && (grid[y + 1][x] == -1 || grid[y + 1][x] == -3) || linkDown;
        boolean left = x - 1 >= 0 && (grid[y][x - 1] == -1 || grid[y][x - 1] == -3) || linkLeft;
        boolean right = x + 1 < grid[0].length && (grid[y][x + 1] == -1 || grid[y][x + 1] == -3) || linkRight;

        // Horizontal offset of the frame in the tile strip.
        index = -1;
        if (up)
        {
            if (down)
            {
                index = (5);
            }
            else if (left)
            {
                if (right)
                {
                    index = (35);
                }
                else
                {
                    index = (25);
                }
            }
            else if (right)
            {
                index = (20);
            }
        }
        else if (down)
        {
            if (left)
            {
                if (right)
                {
                    index = (30);
                }
                else
                {
                    index = (15);
                }
            }
            else if (right)
            {
                index = (10);
            }
        }
        else if (left)
        {
            if (right)
            {
                index = (0);
            }
        }

        Draw.drawRegion(light ? floorAltImage : floorImage, index, 0, 5, 5, (0), imageX, imageY);
    }

    private final void drawClock()
    {
        Draw.font = (Font) GameMain.fonts[0].data;
        GameMain.instance.drawButton(panelX, panelY, (clockX), 0);
        GameMain.drawText(clockText, 0, clockText.length, panelX + 5, panelY + GameMain.instance.textOffsetY);
    }

    public final void loadLevelData()
    {
        // Already loaded.
        if (timeLimits != null)
            return;
        Resource indexRes = ResourceLoader.load(THRESHOLD_INDEX_RESOURCE, THRESHOLD_BINARY_INDEX);
        BinaryBuffer buffer = (BinaryBuffer) indexRes.data;

        byte count = buffer.readByte();
        thresholds = new short[count];
        timeLimits = new short[count];
        waveCounts = new byte[count];
        cellWidths = new byte[count];
        cellHeights = new byte[count];
        rowOffsets = new byte[count];
        colOffsets = new byte[count];
        spacings = new byte[count];

        for (int i = 0; i < count; i++)
        {
            thresholds[i] = buffer.readShort();
            timeLimits[i] = buffer.readShort();
            // Each remaining byte stores two 4-bit values.
            byte t = buffer.readByte();
            waveCounts[i] = (byte) ((t) & 0xF);
            cellWidths[i] = (byte) ((t >> 4) & 0xF);
            t = buffer.readByte();
            cellHeights[i] = (byte) ((t) & 0xF);
            rowOffsets[i] = (byte) ((t >> 4) & 0xF);
            t = buffer.readByte();
            colOffsets[i] = (byte) ((t) & 0xF);
            spacings[i] = (byte) ((t >> 4) & 0xF);
        }

        ResourceLoader.release(indexRes.id);
    }

    /**
     * A* search over orthogonal neighbours. Negative cells are walls, other
     * values are the step cost. Returns the cells from start to goal, or null.
     */
    private byte[][] findPath(int startX, int startY, int goalX, int goalY, byte[][] map)
    {
        int width = map[0].length;
        int height = map.length;
        // Binary min-heap of open node ids, 1-based.
        int[] heap = new int[width * height + 2];
        // 9 = on the open list, 10 = closed.
        int[][] listState = new int[width + 1][height + 1];
        int[] openX = new int[width * height + 2];
        int[] openY = new int[width * height + 2];
        int[][] parentX = new int[width + 1][height + 1];
        int[][] parentY = new int[width + 1][height + 1];
        int[] f = new int[width * height + 2];
        int[][] g = new int[width + 1][height + 1];
        int[] h = new int[width * height + 2];
        byte[][] path = null;
        int pathLen = 0;
        int lastId = 0;
        int openCount = 1;
        heap[1] = 1;
        openX[1] = startX;
        openY[1] = startY;
        g[startX][startY] = 0;
        boolean found;
        while (true)
        {
            if (openCount == 0)
            {
                found = false;
                break;
            }
            // Take the best node and close it.
            int pathX = openX[heap[1]];
            int pathY = openY[heap[1]];
            listState[pathX][pathY] = 10;
            openCount--;
            heap[1] = heap[openCount + 1];
            // Sift the new root down.
            int j = 1;
            while (true)
            {
                int i = j;
                if (2 * i + 1 <= openCount)
                {
                    if (f[heap[i]] >= f[heap[2 * i]])
                    {
                        j = 2 * i;
                    }
                    if (f[heap[j]] >= f[heap[2 * i + 1]])
                    {
                        j = 2 * i + 1;
                    }
                }
                else if (2 * i <= openCount && f[heap[i]] >= f[heap[2 * i]])
                {
                    j = 2 * i;
                }
                if (i == j)
                {
                    break;
                }
                int a = heap[i];
                heap[i] = heap[j];
                heap[j] = a;
            }
            for (int tileY = pathY - 1; tileY <= pathY + 1; tileY++)
            {
                for (int tileX = pathX - 1; tileX <= pathX + 1; tileX++)
                {
                    if (tileX != -1 && tileY != -1 && tileX != width && tileY != height)
                    {
                        // Diagonal neighbours are skipped.
                        boolean orthogonal = true;
                        if (tileX == pathX - 1 ? tileY == pathY - 1 || tileY == pathY + 1
                                : tileX == pathX + 1 && (tileY == pathY - 1 || tileY == pathY + 1))
                        {
                            orthogonal = false;
                        }
                        if (orthogonal && listState[tileX][tileY] != 10)
                        {
                            boolean passable = true;
                            byte bx = (byte) tileX;
                            byte by = (byte) tileY;
                            if (tileX == pathX - 1 ? map[by][bx + 1] < 0
                                    : tileX == pathX + 1 ? map[by][bx - 1] < 0
                                    : tileY == pathY - 1 ? map[by + 1][bx] < 0 : tileY == pathY + 1 && map[by - 1][bx] < 0)
                            {
                                passable = false;
                            }
                            if (passable)
                            {
                                if (listState[tileX][tileY] != 9)
                                {
                                    // Add it to the open list.
                                    lastId++;
                                    int m = openCount + 1;
                                    heap[m] = lastId;
                                    openX[lastId] = tileX;
                                    openY[lastId] = tileY;
                                    byte cost = map[tileY][tileX];
                                    g[tileX][tileY] = g[pathX][pathY] + cost;
                                    int dx = tileX - goalX;
                                    int dy = tileY - goalY;
                                    if (dx < 0)
                                        dx = -dx;
                                    if (dy < 0)
                                        dy = -dy;
                                    h[heap[m]] = 10 * (dx + dy);
                                    f[heap[m]] = g[tileX][tileY] + h[heap[m]];
                                    parentX[tileX][tileY] = pathX;
                                    parentY[tileX][tileY] = pathY;
                                    for (; m != 1 && f[heap[m]] <= f[heap[m / 2]]; m /= 2)
                                    {
                                        int a = heap[m / 2];
                                        heap[m / 2] = heap[m];
                                        heap[m] = a;
                                    }
                                    openCount++;
                                    listState[tileX][tileY] = 9;
                                }
                                else
                                {
                                    // Already open: keep the cheaper parent.
                                    byte cost = map[tileY][tileX];
                                    int newG = g[pathX][pathY] + cost;
                                    if (newG < g[tileX][tileY])
                                    {
                                        parentX[tileX][tileY] = pathX;
                                        parentY[tileX][tileY] = pathY;
                                        g[tileX][tileY] = newG;
                                        for (int k = 1; k <= openCount; k++)
                                        {
                                            if (openX[heap[k]] == tileX && openY[heap[k]] == tileY)
                                            {
                                                f[heap[k]] = g[tileX][tileY] + h[heap[k]];
                                                int m = k;
                                                while (m != 1 && f[heap[m]] < f[heap[m / 2]])
                                                {
                                                    int a = heap[m / 2];
                                                    heap[m / 2] = heap[m];
                                                    heap[m] = a;
                                                    m = m / 2;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (listState[goalX][goalY] == 9)
            {
                found = true;
                break;
            }
        }
        if (found)
        {
            // Count the cells by walking the parents back to the start.
            int x = goalX;
            int y = goalY;
            do
            {
                int px = parentX[x][y];
                y = parentY[x][y];
                x = px;
                pathLen++;
            }
            while (x != startX || y != startY);
            pathLen++;

            path = new byte[pathLen][2];
            int cx = goalX;
            int cy = goalY;
            int k = pathLen;
            int px;
            do
            {
                k--;
                path[k][0] = (byte) cx;
                path[k][1] = (byte) cy;
                px = parentX[cx][cy];
                cy = parentY[cx][cy];
                cx = px;
            }
            while (px != startX || cy != startY);

            path[0][0] = (byte) startX;
            path[0][1] = (byte) startY;
        }
        return path;
    }

    private final void markNeighborsExcept(int id)
    {
        // Reserve the 3x3 area around every start and goal except the one
        // being solved.
        for (int k = 0; k < 4; k++)
        {
            if (k == id)
                continue;
            // Start points.
            markBlocked(startCells[k][1] - 1, startCells[k][0] - 1);
            markBlocked(startCells[k][1] - 1, startCells[k][0]);
            markBlocked(startCells[k][1] - 1, startCells[k][0] + 1);
            markBlocked(startCells[k][1], startCells[k][0] - 1);
            markBlocked(startCells[k][1], startCells[k][0] + 1);
            markBlocked(startCells[k][1] + 1, startCells[k][0] - 1);
            markBlocked(startCells[k][1] + 1, startCells[k][0]);
            markBlocked(startCells[k][1] + 1, startCells[k][0] + 1);
            // End points.
            markBlocked(goalCells[k][1] - 1, goalCells[k][0] - 1);
            markBlocked(goalCells[k][1] - 1, goalCells[k][0]);
            markBlocked(goalCells[k][1] - 1, goalCells[k][0] + 1);
            markBlocked(goalCells[k][1], goalCells[k][0] - 1);
            markBlocked(goalCells[k][1], goalCells[k][0] + 1);
            markBlocked(goalCells[k][1] + 1, goalCells[k][0] - 1);
            markBlocked(goalCells[k][1] + 1, goalCells[k][0]);
            markBlocked(goalCells[k][1] + 1, goalCells[k][0] + 1);
        }
    }

    private final void clearNeighborsExcept(int id)
    {
        // Remove the temporary marks around every other start and goal.
        for (int k = 0; k < 4; k++)
        {
            if (k == id)
                continue;
            // Start points.
            unmarkBlocked(startCells[k][1] - 1, startCells[k][0] - 1);
            unmarkBlocked(startCells[k][1] - 1, startCells[k][0]);
            unmarkBlocked(startCells[k][1] - 1, startCells[k][0] + 1);
            unmarkBlocked(startCells[k][1], startCells[k][0] - 1);
            unmarkBlocked(startCells[k][1], startCells[k][0] + 1);
            unmarkBlocked(startCells[k][1] + 1, startCells[k][0] - 1);
            unmarkBlocked(startCells[k][1] + 1, startCells[k][0]);
            unmarkBlocked(startCells[k][1] + 1, startCells[k][0] + 1);
            // End points.
            unmarkBlocked(goalCells[k][1] - 1, goalCells[k][0] - 1);
            unmarkBlocked(goalCells[k][1] - 1, goalCells[k][0]);
            unmarkBlocked(goalCells[k][1] - 1, goalCells[k][0] + 1);
            unmarkBlocked(goalCells[k][1], goalCells[k][0] - 1);
            unmarkBlocked(goalCells[k][1], goalCells[k][0] + 1);
            unmarkBlocked(goalCells[k][1] + 1, goalCells[k][0] - 1);
            unmarkBlocked(goalCells[k][1] + 1, goalCells[k][0]);
            unmarkBlocked(goalCells[k][1] + 1, goalCells[k][0] + 1);
        }
    }

    private final void markBlocked(int y, int x)
    {
        int h = grid.length;
        int w = grid[0].length;
        if (y >= 0 && y < h && x >= 0 && x < w && grid[y][x] == 0)
        {
            grid[y][x] = -4;
        }
    }

    private final void unmarkBlocked(int y, int x)
    {
        int h = grid.length;
        int w = grid[0].length;
        if (y >= 0 && y < h && x >= 0 && x < w && grid[y][x] == -4)
        {
            grid[y][x] = 0;
        }
    }
}
