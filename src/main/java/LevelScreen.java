/*
 * Runs a timed route-picking minigame between the two battle characters. A coarse grid of 5-pixel
 * cells is laid out between them, and four routes that keep apart from each other are carved from
 * start cells on the left to goal cells on the right by an A* search over a randomly weighted
 * grid. Vertical bridges are then added between neighbouring routes. The player picks a start with
 * keys 1 to 4 before the clock from the level table runs out; a walker follows that route, turns
 * onto every bridge it meets, and the goal it ends on decides the points added. Setup is spread
 * over repeated loadStep calls and play over per-frame update and paint calls driven by the stage
 * byte, all sharing the grid array, whose negative codes mark routes, margins, bridges and
 * temporary blocks. Points are read from and written back to one of four GameMain counters, chosen
 * by the campaign and bonus flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Expected call order: loadStep until it enters STAGE_SHOW (which sets pendingUnload and loaded),
 * then update and paint each frame until update returns true, then unloadLevel. Calling loadStep
 * again without unloadLevel keeps the images, grid size and start/goal cells, and only redoes the
 * level pick, the routes and the bridges.
 */
public final class LevelScreen
{

    /**
     * Id of the binary level table parsed by loadLevelData; that resource is released again right
     * after it is read.
     */
    private static final short THRESHOLD_INDEX_RESOURCE = 6152;

    /**
     * Resource type passed only with THRESHOLD_INDEX_RESOURCE; every image in this class is loaded
     * with type 1 instead.
     */
    private static final byte BINARY_RESOURCE_TYPE = 125;

    /**
     * Start tile drawn behind each number label; its pixel size becomes cellWidth and cellHeight,
     * which place start tiles, carriers, the hint dialog and the grid's left edge.
     */
    private static final short CELL_TILE_RESOURCE = 6161;

    /**
     * Start tile used for the chosen start once tracing has begun, that is while pathStep is above
     * 0.
     */
    private static final int HIGHLIGHT_TILE_RESOURCE = 403445777;

    /**
     * Goal marker used for the goal at exitIndex once the trace has revealed every path cell.
     */
    private static final int MARKER_ALT_TILE_RESOURCE = 403445776;

    /**
     * Normal goal marker; its size becomes markerWidth and markerHeight.
     */
    private static final short MARKER_TILE_RESOURCE = 6160;

    /**
     * Strip of 5x5 frames for route and bridge cells; drawTile picks a frame by its horizontal
     * offset in the strip.
     */
    private static final short GRID_TILE_RESOURCE = 6162;

    /**
     * Same frame layout as GRID_TILE_RESOURCE, used for the cells the trace has already lit.
     */
    private static final int GRID_ALT_TILE_RESOURCE = 403380242;

    /**
     * Carrier image for the chosen start (pieceImages[0]).
     */
    private static final short CARRIER_RESOURCE = 5161;

    /**
     * Carrier for the chosen start when that start is also the one whose route ends on goal 1
     * (targetImages[0]).
     */
    private static final short CARRIER_HIGHLIGHT_RESOURCE = 5160;

    /**
     * Carrier image for every start except the chosen one (pieceImages[1]).
     */
    private static final int LABEL_CARRIER_RESOURCE = 337318953;

    /**
     * Highlighted carrier for the goal-1 start when it is not the chosen start (targetImages[1]).
     */
    private static final int LABEL_CARRIER_HIGHLIGHT_RESOURCE = 337318952;

    /** The chosen path is traced step by step. */
    private static final byte STAGE_TRACE = -20;

    /** Waiting for keys 1..4 while the clock runs. */
    private static final byte STAGE_SHOW = -10;

    /** Hint dialog shown at the first crossing of the tutorial run. */
    private static final byte STAGE_PREVIEW = -90;

    /**
     * Carriers slide in from the left; when countdown reaches 0, update moves to STAGE_LOAD, or
     * straight to STAGE_PREPARE in the tutorial.
     */
    private static final byte STAGE_SOLVING = -60;

    /**
     * Result stage: entering it through setStage stores points in GameMain and saves; update then
     * returns true on FIRE.
     */
    private static final byte STAGE_PREPARE = -59;

    /**
     * Shows a loading text until the next update switches to STAGE_PREPARE; for the last level or
     * lane 3, setStage turns it into STAGE_PREPARE at once.
     */
    private static final byte STAGE_LOAD = -58;

    /**
     * Waits for the battle animation that setStage started, then goes back to STAGE_SHOW.
     */
    private static final byte STAGE_MOVE = -80;

    /**
     * Running score. It is read from a GameMain counter on the first load, raised after each
     * trace, and stored back as a short in STAGE_PREPARE.
     */
    public int points = 0;

    /**
     * When true, the next level pick keeps levelIndex as the caller set it; loadStep resets it to
     * false after that one use, except in the tutorial branch.
     */
    public boolean keepIndex = false;

    /**
     * Row of the level table in use; it indexes timeLimits and bridgeCounts, and equality with
     * thresholds.length - 1 marks the last level.
     */
    public int levelIndex;

    /**
     * Point totals per level; the pick in loadStep takes the level just before the first threshold
     * that is above the current points.
     */
    public short[] thresholds;

    /**
     * Time allowed per level, in the same units as Timer.delta; the clock divides the remaining
     * time by 1000 to show seconds.
     */
    private short[] timeLimits;

    /**
     * Bridges to place per level; since it comes from a 4-bit field, it is 0 to 15.
     */
    private byte[] bridgeCounts;

    private byte[] cellWidths;

    private byte[] cellHeights;

    private byte[] rowOffsets;

    private byte[] colOffsets;

    private byte[] spacings;

    /**
     * Pixel width of the start tile, also used as the carrier bar width and, halved, as the gap
     * between the left character and grid column 0.
     */
    private byte cellWidth;

    private byte markerHeight;

    private byte cellHeight;

    /**
     * Besides the marker layout, markerWidth is the margin left between the grid's bottom and the
     * bottom bar.
     */
    private byte markerWidth;

    /**
     * Index 0 is the chosen start's carrier and index 1 the other starts'; paint also takes the
     * carrier sizes from this pair when it draws from targetImages.
     */
    private Resource[] pieceImages;

    /**
     * Highlighted counterparts of pieceImages, same index meaning.
     */
    private Resource[] targetImages;

    /**
     * One-character labels '1' to '4' drawn on the start tiles; they match key codes 49 to 52
     * handled in update.
     */
    public char[][] labels;

    private short trayX;

    private short trayY;

    /**
     * Four characters in the form 0:SS; update rewrites only the two digits after the colon.
     */
    private char[] clockText;

    /**
     * Sum of Timer.delta over every update call, whatever the stage; entering STAGE_SHOW resets it
     * to 0.
     */
    private int elapsedTime;

    private short panelX;

    private short panelY;

    /**
     * Width of the clock panel: the font-0 width of "0:00" plus 5 pixels, so the panel leaves 5
     * pixels left of the text.
     */
    private short clockWidth;

    /**
     * Current case number of loadStep or preloadStep. Both methods share it, start from 0, where a
     * call does no work, and reset it to 0 when they finish, so the two must not run interleaved.
     */
    private byte step;

    /**
     * Set when loadStep or preloadStep finishes; unloadPreloaded acts only while it is true.
     */
    private boolean loaded;

    /**
     * Taken from GameMain in the first load step; supplies character edges, scroll offset,
     * tutorial flag, mode and turn handling.
     */
    private BattleScreen battle = null;

    private Resource floorImage;

    private Resource highlightImage;

    private Resource emptyImage;

    /**
     * Screen x of grid column 0; a cell in column c is drawn at gridX + 5 * c.
     */
    private short gridX;

    private short gridEndX;

    /**
     * Four [column, row] goal cells, all in the last grid column; rows run from goal 0 at the top
     * to goal 3 at the bottom.
     */
    private byte[][] goalCells;

    /**
     * Start chosen with keys 1 to 4, stored as 0 to 3, or -1 after a timeout.
     */
    private byte selected;

    /**
     * Cell codes indexed [row][column]: 0 free, positive values are extra step cost from
     * randomizeGrid, -1 route, -2 margin next to a route, -3 bridge, -4 temporary block around
     * another route's start or goal. Walking and tile drawing only follow -1 and -3.
     */
    private byte[][] grid;

    private short gridY;

    /**
     * Pixels the carriers still have to slide. -1 means the slide has not started, and paint draws
     * no carriers while it is -1.
     */
    private int countdown = -1;
    /**
     * Fraction of a pixel not yet moved, in thousandths of a pixel, carried from frame to frame.
     */
    private int countdownRest;

    /**
     * Final x of the carriers; a positive value doubles the slide speed.
     */
    private int startOffset = -1;

    private Resource floorAltImage;

    private Resource markerImage;

    private Resource markerAltImage;

    /**
     * routes[i] is the list of [column, row] cells from findPath, from start i to goal i with the
     * start first.
     */
    private byte[][][] routes;

    /**
     * Each entry is a vertical run of [column, row] cells joining two neighbouring routes; bridges
     * that could not be placed are empty arrays.
     */
    private byte[][][] bridges;

    private short gridEndY;

    /**
     * Bridges placed in the current load; while it is below 4 it also picks which lane the next
     * bridge starts from.
     */
    private byte placed;

    /**
     * Cells of the trace from the chosen start as [column, row, 1 if the cell code differs from
     * the previous cell's code, else 0].
     */
    private byte[][] path;

    /**
     * Path cells revealed so far; update raises it by one per frame in STAGE_TRACE and keeps
     * counting 10 frames past the end.
     */
    private byte pathStep;

    /**
     * Set once the tutorial hint has been shown, which stops stepPath from recording further
     * crossings; STAGE_SHOW clears it.
     */
    private boolean messageShown = false;

    /**
     * Four [column, row] start cells, all in column 0; rows run top to bottom with index.
     */
    private byte[][] startCells;

    private byte stage;

    /**
     * True from the end of loadStep until unloadLevel. While it is set, a new loadStep skips
     * reloading images and layout and only rebuilds the level pick, routes and bridges.
     */
    private boolean pendingUnload;

    /**
     * Goal index 0 to 3 where the last trace ended. drawLevel swaps that marker and links the
     * final path cell downward when it is 3; it keeps its old value when no goal was reached.
     */
    private byte exitIndex;

    /**
     * First bridge cell met by a walk in a tutorial round. It triggers and positions the hint
     * dialog and is cleared once the dialog is built.
     */
    private byte[] pendingCell;

    /**
     * Start whose walk ends on goal 1, the 20-point goal, as found by routeIndexOf; its carrier
     * uses targetImages. -1 if no start reaches it.
     */
    private byte targetIndex;

    /**
     * Hint text box for the tutorial, built in setStage and dropped when FIRE closes it.
     */
    public TextPager dialog;

    /**
     * Scoring outcome: 0 for goals 0 and 3, 1 for goal 1, 2 for goal 2, 3 for no goal or a
     * timeout. Lane 3 also makes setStage(STAGE_LOAD) skip storing the points.
     */
    public byte lane;

    /**
     * Runs one setup case per call and returns (step before the call) * 100 / 16, so the call that
     * runs case 16 reports 100. The first call only advances step from 0 to 1. After case 17 it
     * resets step, sets the loaded flags, resets countdown to -1 and enters STAGE_SHOW.
     */
    public final int loadStep()
    {
        System.gc();
        switch (step)
        {

        case 1:
            // loadLevelData returns at once once timeLimits exists, so the table is parsed only
            // once per instance.
            battle = GameMain.instance.battle;
            loadLevelData();
            break;

        // Pick the level from the stored points.
        case 2:
            if (battle.isTutorial)
            {
                levelIndex = 0;
                break;
            }
            if (!pendingUnload)
            {
                // On the first load the points come from the counter chosen by campaignB and
                // bonusMode. On a reload the in-memory points, which already include the last
                // round, are kept.
                points = GameMain.instance.campaignB ? (GameMain.instance.bonusMode ? GameMain.instance.bonusBStat1 : GameMain.instance.campaignBStat1)
                        : (GameMain.instance.bonusMode ? GameMain.instance.bonusAStat1 : GameMain.instance.campaignAStat1);
            }
            if (!keepIndex)
            {
                // Example with thresholds {0, 50, 120}: points 70 first fall below 120 at index 2
                // and give level 1; points 200 fall below none and keep the last level, 2.
                levelIndex = thresholds.length - 1;
                for (int i = 0; i < thresholds.length; i++)
                {
                    if (points < thresholds[i])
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
                // Width and height are stored in bytes, so tile sizes above 127 pixels would not
                // fit.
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
                    // Labels are built by offsetting from '1', giving '1', '2', '3' and '4' for i
                    // = 0 to 3.
                    labels[i][0] = (char) ('1' + i);
                }
            }
            break;

        // Top panel and timer digits.
        case 10:
            if (!pendingUnload)
            {
                panelX = 0;
                panelY = 2;
                clockText = new char[4];
                clockText[0] = '0';
                clockText[1] = ':';
                clockText[2] = '0';
                clockText[3] = '0';
                // The panel is sized to the fixed "0:00" text, so later digits are drawn in a box
                // of the same width.
                clockWidth = (short) (((Font) GameMain.fonts[0].data).stringWidth(clockText, 0, clockText.length) + 5);
            }
            break;

        // Logic grid of 5 px cells between the two characters.
        case 11:
            if (!pendingUnload)
            {
                // The grid runs from half a start tile right of the left character to the right
                // character's left edge, and from below the top panel to markerWidth above the
                // bottom bar. Example: gridX 40 and gridEndX 200 give (200 - 40) / 5 = 32 columns;
                // leftover pixels under 5 are dropped.
                gridX = (short) (battle.leftCharacter.rightEdge() + battle.scrollOffset + (cellWidth >> 1));
                gridEndX = (short) (battle.rightCharacter.leftEdge() + battle.scrollOffset);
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

                // Start rows are spread over the left character's height. Example: startY 4 and
                // endY 29 give spacing 25 / 5 + 1 = 6, and the starts land on rows 10, 16, 22 and
                // 28.
                byte startY = (byte) ((battle.leftCharacter.topEdge() - gridY) / 5);
                byte endY = (byte) ((battle.leftCharacter.bottomEdge() - gridY - battle.leftCharacter.sprite.rowPitch / 3) / 5);

                int spacing = (endY - startY) / 5;
                spacing++;
                int y = spacing + startY;
                for (int i = 0; i < 4; i++)
                {
                    startCells[i][0] = 0;
                    startCells[i][1] = (byte) y;
                    y += spacing;

                    // Every goal sits in the last column, so each route has to cross the full grid
                    // width.
                    goalCells[i][0] = (byte) (grid[0].length - 1);
                }

                // Example: with bottomEdge - gridY = 200 in campaign B, the goal rows are 150 /
                // 5... more precisely (200 - 150) / 5 = 10, (200 - 95) / 5 = 21, (200 - 42) / 5 =
                // 31 and 200 / 5 = 40.
                if (GameMain.instance.campaignB)
                {
                    // Fixed Y levels based on the right character.
                    goalCells[0][1] = (byte) ((battle.rightCharacter.bottomEdge() - 150 - gridY) / 5);
                    goalCells[1][1] = (byte) ((battle.rightCharacter.bottomEdge() - 95 - gridY) / 5);
                    goalCells[2][1] = (byte) ((battle.rightCharacter.bottomEdge() - 42 - gridY) / 5);
                }
                else
                {
                    // Fixed Y levels based on the right character.
                    goalCells[0][1] = (byte) ((battle.rightCharacter.bottomEdge() - 150 - gridY) / 5);
                    goalCells[1][1] = (byte) ((battle.rightCharacter.bottomEdge() - 82 - gridY) / 5);
                    goalCells[2][1] = (byte) ((battle.rightCharacter.bottomEdge() - 40 - gridY) / 5);
                }
                goalCells[3][1] = (byte) ((battle.rightCharacter.bottomEdge() - 0 - gridY) / 5);

                // Only the outer goals are clamped into the grid; goal 3 is pulled up to the last
                // row if the character's bottom lies below the grid.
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

            for (int allFound;;)
            {
                // Every attempt starts from a fresh random grid, which also clears the marks of
                // routes found in a failed attempt. The loop has no attempt limit and ends only
                // when all four routes are found.
                randomizeGrid();

                allFound = 1;

                // Route order: bottom lane first, top lane last.
                for (int k = 0; k < 4 && allFound == 1; k++)
                {

                    int route = 0;
                    switch (k)
                    {
                    case 0:
                        route = 3;
                        break;
                    case 1:
                        route = 2;
                        break;
                    case 2:
                        route = 1;
                        break;
                    case 3:
                        route = 0;
                        break;
                    }

                    // Blocks the cells around the other starts and goals, so this route cannot
                    // pass right next to them. If the search fails, the break skips
                    // clearNeighborsExcept; the next randomizeGrid resets those cells anyway.
                    markNeighborsExcept(route);

                    // findPath returns the cells from start to goal with the start first, which
                    // later route and bridge code relies on.
                    routes[route] = findPath(startCells[route][0], startCells[route][1], goalCells[route][0], goalCells[route][1], grid);

                    if (routes[route] == null)
                    {
                        allFound = 0;
                        break;
                    }
                    else
                    {
                        for (int j = 0; j < routes[route].length; j++)
                        {
                            byte c = routes[route][j][0];
                            byte r = routes[route][j][1];
                            // Route cells are -1.
                            grid[r][c] = -1;
                            // Their free neighbours become -2 so later routes
                            // keep their distance.
                            if (c - 1 >= 0)
                            {
                                // A -1 cell is never turned into a margin, so one route's margin
                                // cannot erase another route's cells. Cost cells and -4 blocks
                                // next to the route do become -2.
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
                        if (startCells[route][0] - 1 >= 0)
                        {
                            if (grid[startCells[route][1]][startCells[route][0] - 1] >= 0)
                                grid[startCells[route][1]][startCells[route][0] - 1] = -2;
                        }
                        if (startCells[route][0] + 1 < grid[0].length)
                        {
                            if (grid[startCells[route][1]][startCells[route][0] + 1] >= 0)
                                grid[startCells[route][1]][startCells[route][0] + 1] = -2;
                        }
                        if (startCells[route][1] - 1 >= 0)
                        {
                            if (grid[startCells[route][1] - 1][startCells[route][0]] >= 0)
                                grid[startCells[route][1] - 1][startCells[route][0]] = -2;
                        }
                        if (startCells[route][1] + 1 < grid.length)
                        {
                            if (grid[startCells[route][1] + 1][startCells[route][0]] >= 0)
                                grid[startCells[route][1] + 1][startCells[route][0]] = -2;
                        }

                        if (goalCells[route][0] - 1 >= 0)
                        {
                            if (grid[goalCells[route][1]][goalCells[route][0] - 1] >= 0)
                                grid[goalCells[route][1]][goalCells[route][0] - 1] = -2;
                        }
                        if (goalCells[route][0] + 1 < grid[0].length)
                        {
                            if (grid[goalCells[route][1]][goalCells[route][0] + 1] >= 0)
                                grid[goalCells[route][1]][goalCells[route][0] + 1] = -2;
                        }
                        if (goalCells[route][1] - 1 >= 0)
                        {
                            if (grid[goalCells[route][1] - 1][goalCells[route][0]] >= 0)
                                grid[goalCells[route][1] - 1][goalCells[route][0]] = -2;
                        }
                        if (goalCells[route][1] + 1 < grid.length)
                        {
                            if (grid[goalCells[route][1] + 1][goalCells[route][0]] >= 0)
                                grid[goalCells[route][1] + 1][goalCells[route][0]] = -2;
                        }
                    }

                    // Lifts the -4 blocks that markNeighborsExcept set for this route; margins
                    // written over them stay -2.
                    clearNeighborsExcept(route);
                }
                if (allFound == 1)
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
                targetImages = new Resource[2];
                targetImages[0] = ResourceLoader.load(CARRIER_HIGHLIGHT_RESOURCE, 1);
                targetImages[1] = ResourceLoader.load(LABEL_CARRIER_HIGHLIGHT_RESOURCE, 1);
            }
            break;

        // Random vertical bridges between neighbouring routes.
        case 17:
            // On a reload with the same bridge count the outer array is kept, and each bridge
            // array below is reused when its length matches.
            if (!pendingUnload || bridges.length != bridgeCounts[levelIndex])
            {
                bridges = new byte[bridgeCounts[levelIndex]][][];
            }

            placed = 0;
            for (int i = 0; i < bridgeCounts[levelIndex]; i++)
            {
                // Each bridge gets at most 20 random placement attempts.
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
                    // Until four bridges exist, the n-th placed bridge starts on lane n and coin 1
                    // sends it to the lane below; lane 3 always goes up. This gives the pairs 0-1,
                    // 1-2, 2-3 and 3-2. Later bridges pick both lane and direction at random.
                    byte line = placed;
                    int coin = 1;

                    if (placed >= 4)
                    {
                        line = (byte) MathUtil.randomInRange(0, 3);
                        coin = MathUtil.randomInRange(0, 1);
                    }
                    // The outer routes can only connect inwards.
                    int dir = line >= 3 ? -1 : line <= 0 ? 1 : coin == 0 ? -1 : 1;

                    // The column stays at least one cell inside the start and goal columns, so the
                    // side checks at x - 1 and x + 1 stay inside the grid.
                    short x = (short) MathUtil.randomInRange(startCells[line][0] + 1, goalCells[line][0] - 1);

                    // When dir is negative the other lane lies above, at lower rows. The code
                    // takes this lane's topmost cell and the other lane's bottommost cell in
                    // column x, so the bridge fills exactly the gap between them. Either lookup
                    // gives -1 when that route has no cell in column x, and the attempt is spent.
                    short fromRow = findRouteCell(line, x, dir < 0);
                    short toRow = findRouteCell((byte) (line + dir), x, dir > 0);

                    if (fromRow >= 0 && toRow >= 0)
                    {
                        int top;
                        short bottom;
                        // The bridge covers the rows strictly between the two route cells.
                        // Example: route cells in rows 10 and 16 give top 11 and bottom 16, so
                        // bridge rows 11 to 15 and length 5.
                        if (fromRow < toRow)
                        {
                            top = fromRow + 1;
                            bottom = toRow;
                        }
                        else
                        {
                            top = toRow + 1;
                            bottom = fromRow;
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
                            if (bridges[i] == null || bridges[i].length != (bottom - top))
                            {
                                bridges[i] = new byte[(bottom - top)][2];
                            }
                            for (int k = top, j = 0; k < bottom; k++, j++)
                            {
                                bridges[i][j][0] = (byte) x;
                                bridges[i][j][1] = (byte) k;
                                // Marking the new cells -3 makes later bridges keep at least one
                                // column away from this one, through the side checks above.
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
                    // Once a bridge runs out of attempts, it and every later bridge become empty
                    // arrays. The array length still equals the bridge count, and drawing finds no
                    // cells in them; placing stops for this load.
                    for (int j = i; j < bridgeCounts[levelIndex]; j++)
                    {
                        bridges[j] = new byte[0][];
                    }
                    break;
                }
            }
            break;
        }

        // The percentage uses the step value from before the increment; the finished state is
        // entered only after case 17 has run.
        int progress = step++ * 100 / 16;
        if (step > 17)
        {
            pendingUnload = true;
            loaded = true;
            step = 0;
            setStage(STAGE_SHOW);

            countdown = (-1);
        }

        return progress;
    }

    /**
     * Releases everything loadStep built, and only after a completed load. The level table stays
     * in memory, so loadLevelData will not read it again; the carrier arrays keep whatever
     * ResourceLoader.release returns.
     */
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
                    targetImages[i] = ResourceLoader.release(targetImages[i].id);
                }
            }

            grid = null;

            startCells = null;
            goalCells = null;
            routes = null;
            bridges = null;
            path = null;
            labels = null;

            pendingUnload = false;
            loaded = false;
        }
    }

    /**
     * Loads the images one per call, skipping any already present. It returns (step before the
     * call) * 100 / 7 and sets loaded after case 8. Unlike loadStep it does not set cellWidth,
     * cellHeight, markerWidth or markerHeight.
     */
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
            if (targetImages == null)
            {
                targetImages = new Resource[2];
                // Highlighted carrier images.
                targetImages[0] = ResourceLoader.load(CARRIER_HIGHLIGHT_RESOURCE, 1);
                targetImages[1] = ResourceLoader.load(LABEL_CARRIER_HIGHLIGHT_RESOURCE, 1);
            }
            break;
        }

        int progress = step++ * 100 / 7;
        if (step > 8)
        {
            loaded = true;
            step = 0;
        }

        return progress;
    }

    /**
     * Releases the images that preloadStep loads and nulls both carrier arrays, only while loaded
     * is set. It leaves the grid, routes and level table as they are.
     */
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
                targetImages[i] = ResourceLoader.release(targetImages[i].id);
            }
            pieceImages = null;
            targetImages = null;

            loaded = false;
        }
    }

    /**
     * Sets the stage and runs its entry actions. Some cases replace the stage again: STAGE_SHOW
     * becomes STAGE_MOVE, and STAGE_LOAD becomes STAGE_PREPARE. Code that assigns stage directly
     * skips these actions.
     */
    private final void setStage(byte st)
    {
        stage = st;
        switch (stage)
        {

        case STAGE_PREVIEW:
        {
            messageShown = true;
            char[][] lines = new char[1][];
            lines[0] = GameMain.getText(2386);
            dialog = new TextPager(GameMain.fonts[0], null, null, null, lines, 16, 14, GameCanvas.width - 32, GameCanvas.height >> 1, true, (byte) 2, 0, true);
            // Move the dialog off the row of the first crossing.
            int crossingY = ((pendingCell[1] * 5) + gridY - (cellHeight >> 1) + 2);
            // The dialog moves only when the crossing row lies inside its vertical span. It is
            // centred in the space above the crossing if it fits there, otherwise in the space
            // below when that space is larger.
            if (crossingY >= dialog.y && crossingY <= dialog.y + dialog.height)
            {
                if (crossingY > dialog.height)
                {
                    // Subtraction binds tighter than the shift, so this is (crossingY - height) >>
                    // 1. Example: crossingY 200 and height 80 give y = 60, so the dialog spans
                    // rows 60 to 140, above the crossing.
                    dialog.y = crossingY - dialog.height >> 1;
                }
                else if (GameCanvas.height - GameMain.bottomHeight - crossingY > dialog.height)
                {
                    dialog.y = crossingY + ((GameCanvas.height - GameMain.bottomHeight - crossingY - dialog.height) >> 1);
                }
            }

            // Clearing pendingCell keeps update from matching the crossing again when tracing
            // resumes.
            pendingCell = null;
            return;
        }

        case STAGE_MOVE:
            // Gives the turn to the right character and starts its animation; update waits until
            // battle.animating is false.
            battle.speakingSide = battle.sideRight;
            battle.animating = (true);
            return;

        case STAGE_PREPARE:
            // Store the progress of the current layout.
            if (GameMain.instance.campaignB)
            {
                if (GameMain.instance.bonusMode)
                {
                    // These are the same four counters that loadStep reads from; the short cast
                    // keeps only the low 16 bits of points.
                    GameMain.instance.bonusBStat1 = (short) points;
                }
                else
                {
                    GameMain.instance.campaignBStat1 = (short) points;
                }
            }
            else
            {
                if (GameMain.instance.bonusMode)
                {
                    GameMain.instance.bonusAStat1 = (short) points;
                }
                else
                {
                    GameMain.instance.campaignAStat1 = (short) points;
                }
            }
            if (GameMain.saveAvailable)
            {
                // Saving happens only when a save is available. After the save, a loading bar with
                // text 848 is set at 50%, and the next update clears it.
                GameMain.instance.save();

                char[] s = GameMain.getText(848);
                GameMain.instance.progressBarY = battle.imageHeight + ((GameMain.bottomHeight - 3 - 1 - 1) >> 1);
                GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                GameMain.instance.progressTextY = battle.imageHeight + ((GameMain.bottomHeight - Draw.fontHeight()) >> 1);
                GameMain.instance.progressTextX = (GameCanvas.width - Draw.stringWidth(s, 0, s.length)) >> 1;
                GameMain.instance.loadingText = s;
                GameMain.instance.progress = (50);
            }
            return;

        case STAGE_LOAD:
            // Not the last level and a goal reached: show text 840 and wait for update to enter
            // STAGE_PREPARE. Otherwise the direct assignment below skips the STAGE_PREPARE entry
            // actions, so on that path the points are neither stored nor saved.
            if (levelIndex != thresholds.length - 1 && lane != 3)
            {
                if (GameMain.saveAvailable)
                {
                    char[] s = GameMain.getText(840);
                    GameMain.instance.progressBarY = battle.imageHeight + ((GameMain.bottomHeight - 3 - 1 - 1) >> 1);
                    GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                    GameMain.instance.progressTextY = battle.imageHeight + ((GameMain.bottomHeight - Draw.fontHeight()) >> 1);
                    GameMain.instance.progressTextX = (GameCanvas.width - Draw.stringWidth(s, 0, s.length)) >> 1;
                    GameMain.instance.loadingText = s;
                    GameMain.instance.progress = (0);
                }
                return;
            }
            // Last level or no route reached: go straight to the result.
            stage = STAGE_PREPARE;
            GameMain.instance.progress = (100);
            return;

        case STAGE_TRACE:
            // Restarts the reveal from the first cell. buildPath walks from the chosen start and,
            // in a tutorial round, records its first bridge cell.
            pathStep = 0;
            buildPath();

            // Walks every start with routeIndexOf to find the first one that ends on goal 1; its
            // carrier is highlighted later.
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
                // Goals 0 and 3 both score as lane 0; exitIndex still tells them apart for
                // drawing.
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

        case STAGE_SHOW:
            // Clears any key pressed earlier, so it cannot pick a start for this round.
            GameCanvas.lastKeyCode = 0;
            // The round starts only on the right character's turn. Otherwise STAGE_MOVE hands over
            // the turn and comes back here once the animation ends.
            if (battle.speakingSide != battle.sideRight)
            {
                setStage(STAGE_MOVE);
                return;
            }
            messageShown = false;
            // Resets the trace counter and the clock for the new round.
            pathStep = 0;
            elapsedTime = 0;
            return;

        default:
            return;
        }
    }

    /**
     * Advances the current stage by one frame. It returns true only in STAGE_PREPARE when FIRE is
     * pressed, which ends the screen.
     */
    public final boolean update()
    {
        boolean done = (false);

        elapsedTime += Timer.delta;

        switch (stage)
        {

        case STAGE_PREVIEW:
            GameMain.instance.setCenterSoftkey(865L);
            // The direct assignment returns to tracing without setStage, so the path is not
            // rebuilt and pathStep continues from the crossing.
            if (GameCanvas.gameAction == Canvas.FIRE)
            {
                if (dialog != null)
                    dialog = null;
                stage = STAGE_TRACE;
            }
            break;

        case STAGE_MOVE:
            if (!battle.animating)
                setStage(STAGE_SHOW);
            break;

        case STAGE_SOLVING:
            GameMain.instance.setCenterSoftkey(883L);
            // Carriers slide in; set up the distance on the first frame.
            if (countdown == -1)
            {
                // On the first frame the carriers start at x = startOffset - countdown =
                // -(cellWidth + buttonWidth), just left of the screen, and they end at
                // startOffset.
                startOffset = (battle.leftCharacter.rightEdge() + battle.scrollOffset - (GameMain.instance.buttonWidth << 1));
                countdown = (startOffset + cellWidth + GameMain.instance.buttonWidth);
            }
            else if (countdown != 0)
            {
                // Moves 50 pixels per 1000 units of Timer.delta and keeps the remainder. Example:
                // a 30-unit frame adds 1500, moves 1 pixel and keeps 500; a positive startOffset
                // doubles the 1 to 2.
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
            if (GameCanvas.gameAction == Canvas.FIRE)
            {
                countdown = (0);
            }

            if (countdown == 0)
            {
                // Tutorial rounds assign STAGE_PREPARE directly, skipping the loading text, the
                // storing of points and the save.
                if (battle.isTutorial)
                {
                    stage = STAGE_PREPARE;
                    GameMain.instance.progress = (100);
                }
                else
                {
                    setStage(STAGE_LOAD);
                }
            }
            break;

        case STAGE_PREPARE:
            GameMain.instance.setCenterSoftkey(865L);
            // The first frame in this stage removes the loading text set on entry and fills the
            // bar.
            if (GameMain.instance.loadingText != null)
            {
                GameMain.instance.loadingText = null;
                GameMain.instance.progress = (100);
            }
            if (GameCanvas.gameAction == Canvas.FIRE)
            {
                done = (true);
            }
            break;

        case STAGE_LOAD:
            setStage(STAGE_PREPARE);
            break;

        case STAGE_TRACE:
            // pathStep is raised before the test, so one more cell is revealed each frame. In a
            // tutorial round the hint opens when the newly revealed cell is the recorded bridge
            // crossing.
            if (++pathStep < path.length && battle.isTutorial && !messageShown && pendingCell != null && path[pathStep][0] == pendingCell[0] && path[pathStep][1] == pendingCell[1])
            {
                setStage(STAGE_PREVIEW);
            }
            // The trace stays on screen for 10 frames after the last cell is revealed before the
            // score is applied.
            if (pathStep >= path.length + 10)
            {
                if (!battle.isTutorial)
                {
                    switch (lane)
                    {
                    // Lane 0 (goals 0 and 3) is worth 5 except in battle mode 2; goal 1 gives 20
                    // and goal 2 gives 10.
                    case 0:
                        if (battle.mode != 2)
                            points += 5;
                        break;
                    case 1:
                        points += 20;
                        break;
                    case 2:
                        points += 10;
                        break;
                    case 3:
                        points += 0;
                        break;
                    }
                }
                setStage(STAGE_SOLVING);
            }
            break;

        case STAGE_SHOW:
            // Update clock
            int seconds = ((timeLimits[levelIndex] - elapsedTime) / 1000);
            clockText[3 - 1] = (char) ('0' + (seconds / 10));
            clockText[4 - 1] = (char) ('0' + (seconds % 10));

            // Keys 1..4 choose the start.
            switch (GameCanvas.lastKeyCode)
            {
            // Key codes 49 to 52 are the characters '1' to '4'. setStage runs at once, building
            // the path and choosing the lane.
            case 49:
                selected = 0;
                setStage(STAGE_TRACE);
                break;
            case 50:
                selected = 1;
                setStage(STAGE_TRACE);
                break;
            case 51:
                selected = 2;
                setStage(STAGE_TRACE);
                break;
            case 52:
                selected = 3;
                setStage(STAGE_TRACE);
                break;
            }
            GameCanvas.lastKeyCode = 0;

            // On timeout nothing is traced: lane 3 scores nothing, selected -1 puts every carrier
            // on the non-chosen image, and targetIndex is still found so the goal-1 start is
            // highlighted.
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
                setStage(STAGE_SOLVING);
            }
            break;
        }

        return done;
    }

    /**
     * STAGE_SHOW draws the unlit board and the clock. The later stages draw the board with
     * pathStep cells lit, the loading bar while text is set, the carriers once the slide has
     * started, and the hint dialog in STAGE_PREVIEW. STAGE_MOVE draws nothing here.
     */
    public final void paint(Graphics g)
    {
        switch (stage)
        {
        case STAGE_PREVIEW:
        case STAGE_SOLVING:
        case STAGE_PREPARE:
        case STAGE_LOAD:
        case STAGE_TRACE:
            drawLevel(pathStep);
            if (GameMain.instance.loadingText != null)
            {
                GameMain.instance.drawLoadingBar();
            }
            if ((stage == STAGE_SOLVING || stage == STAGE_PREPARE || stage == STAGE_LOAD) && countdown != -1)
            {
                // Carriers slide in from the left; the one reaching the middle
                // goal uses the highlighted set.
                for (int i = 0; i < startCells.length; i++)
                {
                    // idx selects the chosen or non-chosen image; set switches to the highlighted
                    // pair for the goal-1 start.
                    int idx = (i == selected) ? 0 : 1;
                    Resource[] set = i == targetIndex ? targetImages : pieceImages;
                    // slideX grows from -(cellWidth + buttonWidth) to startOffset as countdown
                    // falls to 0.
                    int slideX = startOffset - countdown;
                    // Rows convert to pixels with the same row * 5 + gridY - cellHeight / 2 + 2
                    // used for the start tiles; the bar is then centred in the tile height.
                    int barY = ((startCells[i][1] * 5) + gridY - (cellHeight >> 1)) + 2 + ((cellHeight - GameMain.instance.buttonHeight) >> 1);
                    byte barWidth = cellWidth;
                    // Sizes come from pieceImages even for highlighted carriers. The lift below
                    // raises those by the height difference of the index-0 images, so their bottom
                    // edge lands where a normal carrier's would.
                    int imageWidth = ((Image) pieceImages[idx].data).getWidth();
                    int imageHeight = ((Image) pieceImages[idx].data).getHeight();
                    int imageX = slideX + ((startOffset <= 0 ? barWidth - imageWidth + GameMain.instance.buttonWidth : barWidth - imageWidth) >> 1);
                    int imageY = ((startCells[i][1] * 5) + gridY - (cellHeight >> 1)) + 2 + ((cellHeight - imageHeight) >> 1);
                    GameMain.instance.drawButton(slideX, barY, barWidth, (0x17));
                    if (set == targetImages)
                    {
                        imageY -= ((Image) targetImages[0].data).getHeight() - ((Image) pieceImages[0].data).getHeight();
                    }
                    Draw.drawImage(set[idx], imageX, imageY + 0);
                }
            }

            if (stage == STAGE_PREVIEW && dialog != null)
            {
                // The frame extends the dialog by textPad on the left and right and by one
                // lineHeight above and below.
                int x = dialog.x - GameMain.instance.textPad;
                int y = dialog.y - (GameMain.instance.lineHeight);
                int w = dialog.width + ((GameMain.instance.textPad) << 1);
                int h = dialog.height + ((GameMain.instance.lineHeight) << 1);
                GameMain.instance.drawFrame(x, y, w, h, 0);
                dialog.paint();
            }
            break;
        case STAGE_SHOW:
            // -1 makes every pathStep > 0 test fail, so no start or goal is highlighted and no
            // path cell is lit.
            drawLevel((byte) (-1));
            drawClock();
            return;
        }
    }

    /**
     * Resets every cell to 0, then paints two rectangles of positive cost, clipped at the grid
     * edge. Each column of a rectangle gets its own cost of 50 plus randomInRange(-10, 10). These
     * costs are the only random input to findPath, so they alone vary the route shapes between
     * attempts.
     */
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
                byte cost = (byte) (50 + MathUtil.randomInRange(-10, 10));
                for (int j = y; j < y + height && j < grid.length; j++)
                {
                    grid[j][i] = cost;
                }
            }
            painted++;
        }

    }

    /** Lowest (findMin) or highest row of the route in column x, or -1. */
    private final short findRouteCell(byte lane, short x, boolean findMin)
    {
        // The sentinel is the extreme opposite to the search, so any real row replaces it. The
        // scan skips cells left of x and stops at the first cell right of x, so only the first run
        // of cells in column x is examined.
        short row = (findMin) ? (Short.MAX_VALUE) : (Short.MIN_VALUE);
        for (int i = 0; i < routes[lane].length; i++)
        {
            if (routes[lane][i][0] >= x)
            {
                if (routes[lane][i][0] <= x)
                {
                    if (findMin)
                        row = (routes[lane][i][1] < row) ? routes[lane][i][1] : row;
                    else
                        row = (routes[lane][i][1] > row) ? routes[lane][i][1] : row;
                }
                else
                {
                    // Routes run left to right; later cells lie further right.
                    break;
                }
            }
        }
        // A route with no cell in column x leaves the sentinel in place, and the result is -1.
        return (row == Short.MAX_VALUE || row == Short.MIN_VALUE) ? (-1) : row;
    }

    /** Follows the grid from a start cell and returns the goal group it reaches, or -1. */
    private final byte routeIndexOf(int index)
    {
        // last holds the walker's [column, row, changed]; lastX and lastY trail one cell behind,
        // so stepPath never steps back. In a tutorial round this walk can also set pendingCell
        // through stepPath.
        byte[] last = new byte[3];
        byte lastX;
        byte lastY;
        boolean end = false;
        last[0] = startCells[index][0];
        last[1] = startCells[index][1];
        lastX = last[0];
        lastY = last[1];
        while (!end)
        {
            byte x = last[0];
            byte y = last[1];
            end = stepPath(last, lastX, lastY);
            lastX = x;
            lastY = y;
        }
        // Goals 0 and 3 both map to 0, matching their shared lane-0 score.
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

    /**
     * Walks from startCells[selected] twice: the first pass only counts the steps so the array can
     * be sized exactly, and the second repeats the same walk and records each cell. len starts at
     * 1 for the start and adds one per stepPath call, including the call that ends the walk.
     * Example: a walk that reaches a goal on its third move gives len 4.
     */
    private final void buildPath()
    {
        byte[] last = new byte[3];
        byte lastX;
        byte lastY;
        byte len = 1;
        boolean end = false;
        last[0] = startCells[selected][0];
        last[1] = startCells[selected][1];
        lastX = last[0];
        lastY = last[1];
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
        lastX = last[0];
        lastY = last[1];

        // The start cell has no predecessor, so its change flag is 0.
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
        // Each candidate is skipped when it is where the walker came from. Bridges are tried first
        // in the order right, left, up, down, then route cells in the same order. So a walker on a
        // route turns onto any bridge touching it, and at the far end of a bridge it steps onto
        // the other route.
        boolean end = false;
        boolean onBridge = false;
        byte x = last[0];
        byte y = last[1];
        if (lastX != x + 1 && x + 1 < grid[0].length && grid[y][x + 1] == -3)
        {
            onBridge = true;
            x++;
        }
        else if (lastX != x - 1 && x - 1 >= 0 && grid[y][x - 1] == -3)
        {
            onBridge = true;
            x--;
        }
        else if (lastY != y - 1 && y - 1 >= 0 && grid[y - 1][x] == -3)
        {
            onBridge = true;
            y--;
        }
        else if (lastY != y + 1 && y + 1 < grid.length && grid[y + 1][x] == -3)
        {
            onBridge = true;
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
            // No untried neighbour is left: the walk ends where it is, and a path built by
            // buildPath repeats this cell as its last entry.
            end = true;
        }

        // Remember the first bridge cell for the tutorial hint.
        if (battle.isTutorial && !messageShown && onBridge)
        {
            // Only the first bridge cell is kept; later walks do not overwrite it until
            // setStage(STAGE_PREVIEW) clears it.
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

        // Arriving on any goal cell ends the walk, even a goal that belongs to another lane.
        for (int i = 0; i < 4; i++)
        {
            if (goalCells[i][0] == x && goalCells[i][1] == y)
            {
                end = true;
            }
        }
        return end;
    }

    /**
     * With pathStep -1 the bare board is drawn. Positive values light the chosen start and the
     * first pathStep path cells, and once pathStep reaches path.length the marker at exitIndex
     * switches to the alternate image. A route's first cell is linked left toward its start tile
     * and its last cell right, except route 3, whose last cell links down toward its marker.
     */
    private final void drawLevel(byte pathStep)
    {
        for (int i = 0; i < startCells.length; i++)
        {
            // Start tiles end at gridX, the left edge of column 0. The +2 is the middle of a
            // 5-pixel cell, so each tile is centred on its start row.
            int startX = ((startCells[i][0] * 5) + gridX - cellWidth);
            int startY = ((startCells[i][1] * 5) + gridY - (cellHeight >> 1) + 2);
            Draw.drawImage(pathStep > 0 && selected == i ? highlightImage : emptyImage, startX, startY);

            // Labels use font 2 with font 1 as the shadow and are centred in the start tile.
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
                    // Goal 3's marker goes through drawRegion with transform 4 and is placed below
                    // and left of the goal cell, matching the downward link of route 3's last
                    // cell.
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
        for (int i = 0; i < bridges.length; i++)
        {
            for (int j = 0; j < bridges[i].length; j++)
            {
                drawTile(bridges[i][j][0], bridges[i][j][1], false, false, false, false, false);
            }
        }

        // Lit path cells are drawn over the route tiles with the alternate strip, so the lit part
        // grows by one cell per frame.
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
        // The tile origin is the cell's top-left pixel. A side counts as connected when the
        // neighbour there is -1 or -3, or when its link flag is set.
        int imageX = (x * 5) + gridX;
        int imageY = (y * 5) + gridY;
        int frameX;

        boolean up = y - 1 >= 0 && (grid[y - 1][x] == -1 || grid[y - 1][x] == -3) || linkUp;
        boolean down = y + 1 < grid.length && (grid[y + 1][x] == -1 || grid[y + 1][x] == -3) || linkDown;
        boolean left = x - 1 >= 0 && (grid[y][x - 1] == -1 || grid[y][x - 1] == -3) || linkLeft;
        boolean right = x + 1 < grid[0].length && (grid[y][x + 1] == -1 || grid[y][x + 1] == -3) || linkRight;

        // Horizontal offset of the frame in the tile strip.
        frameX = -1;
        // Frame offsets in the strip: 0 left-right, 5 up-down (chosen whenever both are set,
        // whatever left and right are), 10 down-right, 15 down-left, 20 up-right, 25 up-left, 30
        // down-left-right, 35 up-left-right.
        if (up)
        {
            if (down)
            {
                frameX = (5);
            }
            else if (left)
            {
                if (right)
                {
                    frameX = (35);
                }
                else
                {
                    frameX = (25);
                }
            }
            else if (right)
            {
                frameX = (20);
            }
        }
        else if (down)
        {
            if (left)
            {
                if (right)
                {
                    frameX = (30);
                }
                else
                {
                    frameX = (15);
                }
            }
            else if (right)
            {
                frameX = (10);
            }
        }
        else if (left)
        {
            if (right)
            {
                frameX = (0);
            }
        }

        Draw.drawRegion(light ? floorAltImage : floorImage, frameX, 0, 5, 5, (0), imageX, imageY);
    }

    private final void drawClock()
    {
        // Draws the panel at clockWidth and the text 5 pixels in from its left edge, in font 0,
        // the font clockWidth was measured with.
        Draw.font = (Font) GameMain.fonts[0].data;
        GameMain.instance.drawButton(panelX, panelY, (clockWidth), 0);
        GameMain.drawText(clockText, 0, clockText.length, panelX + 5, panelY + GameMain.instance.textOffsetY);
    }

    /**
     * Parses the level table: a count byte, then for each level a threshold short, a time-limit
     * short and three bytes, each split into a low and a high 4-bit field. Masking with 0xF after
     * the shift keeps every field in 0 to 15 even when the byte is negative; for example byte 0x35
     * gives a low field of 5 and a high field of 3.
     */
    public final void loadLevelData()
    {
        // Already loaded.
        if (timeLimits != null)
            return;
        Resource indexRes = ResourceLoader.load(THRESHOLD_INDEX_RESOURCE, BINARY_RESOURCE_TYPE);
        BinaryBuffer buffer = (BinaryBuffer) indexRes.data;

        byte count = buffer.readByte();
        thresholds = new short[count];
        timeLimits = new short[count];
        bridgeCounts = new byte[count];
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
            bridgeCounts[i] = (byte) ((t) & 0xF);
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
        // Node ids (1 for the start, then 2, 3 and so on in the order cells are opened) index
        // heap, openX, openY, f and h. The per-cell arrays listState, parentX, parentY and g are
        // indexed [x][y], the reverse of map[y][x], and have one spare row and column.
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
        // The start is node 1 with g = 0 and f = 0, the only entry of the heap.
        int openCount = 1;
        heap[1] = 1;
        openX[1] = startX;
        openY[1] = startY;
        g[startX][startY] = 0;
        boolean found;
        while (true)
        {
            // An empty open list means the goal cannot be reached, and the method returns null.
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
            // The last heap entry replaces the root and sinks while a child's f is no greater than
            // its own, so ties also swap.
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
                int swap = heap[i];
                heap[i] = heap[j];
                heap[j] = swap;
            }
            // Scans the 3x3 block around the node. The bounds test drops cells outside the map,
            // the diagonal test keeps the four orthogonal neighbours, and the centre is skipped
            // because it is already closed.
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
                            // In each direction the index arithmetic lands back on the node being
                            // expanded, so a negative current cell refuses all of its neighbours.
                            // A negative neighbour can still be opened but never expanded, so
                            // every cell of a returned path except the goal is non-negative.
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
                                    // Step cost is the neighbour's map value: 0 on free cells and
                                    // about 50 inside a randomizeGrid block. h is 10 per Manhattan
                                    // cell to the goal. Example: a free neighbour 7 columns and 3
                                    // rows from the goal gets h = 100 and f = g + 100.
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
                                    // Sift up while the parent's f is not smaller than the new
                                    // node's.
                                    for (; m != 1 && f[heap[m]] <= f[heap[m / 2]]; m /= 2)
                                    {
                                        int swap = heap[m / 2];
                                        heap[m / 2] = heap[m];
                                        heap[m] = swap;
                                    }
                                    openCount++;
                                    listState[tileX][tileY] = 9;
                                }
                                else
                                {
                                    // Already open: keep the cheaper parent.
                                    byte cost = map[tileY][tileX];
                                    int newG = g[pathX][pathY] + cost;
                                    // Only a strictly cheaper g re-parents the cell. The heap
                                    // entry is found by a linear scan and sifted up with its new
                                    // f.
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
                                                    int swap = heap[m / 2];
                                                    heap[m / 2] = heap[m];
                                                    heap[m] = swap;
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
            // The search stops as soon as the goal is put on the open list, before it is taken
            // from the heap.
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
            // Adds the start cell itself. Example: a goal right next to the start takes one parent
            // step and gives a 2-cell path.
            pathLen++;

            path = new byte[pathLen][2];
            // Fills the array from its end, so path[0] is the start and the last entry is the
            // goal.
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

    /**
     * Marks the eight cells around each start and goal of the other three routes; positions
     * outside the grid are ignored by markBlocked.
     */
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

    /**
     * Undoes markNeighborsExcept for the same id. Cells that the route just found turned into -2
     * margins stay -2.
     */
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

    /**
     * Only cells that are exactly 0 become -4, so cost cells, routes, margins and bridges keep
     * their codes. unmarkBlocked turns only -4 back into 0, which restores exactly these marks
     * unless another step overwrote them in between.
     */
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
