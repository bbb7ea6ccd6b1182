/*
 * Runs a memory mini-game inside a battle: a row of cells is shown for a while, one cell is then
 * marked, and the player picks one of four slot tokens with keys 1 to 4, earning points and a
 * resultCode for the caller. After resetWith, prepareStep is called repeatedly to build the level
 * table, actors, layout and round data one piece per call while reporting percent progress. The
 * call that finishes the build enters the stage machine, where setStage does one-time setup per
 * stage, update advances timers and input each frame, and render draws what the current stage
 * needs. advanceSubStep hides and reloads pieces stepwise, and dispose or unload release what was
 * built.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in fields shared by prepareStep, setStage, update and render; the field step
 * serves both as the build counter and as a small counter inside stages -40 and -30.
 */
public final class BattleScene
{
    
    /**
     * Seeded in build step 2 from the stored stat chosen by campaignB and bonusMode on the first
     * build only. It rises by 20 for the answer slot or by 5 for another slot (not in battle mode
     * 2), and is written back as a short in stage -59.
     */
    public int points = 0; 
    
    /**
     * Taken from GameMain in build step 1; setStage and update read its speaking side, animating
     * flag and isTutorial.
     */
    private BattleScreen battle = null; 
    
    /**
     * Set in stage -50 from the kind of the chosen token, not from whether it was the answer slot:
     * kind 0 gives 1, kind 1 gives 0, kind 2 gives 2, and running out of time gives 3.
     */
    public byte resultCode;
    
    /**
     * When set before build step 2, the level already stored in level is kept instead of being
     * derived from points; step 2 clears it, so it applies to a single build.
     */
    public boolean indexValid = false;

    /**
     * Index into every per-level table below; chosen in build step 2 (0 in the tutorial).
     */
    public int level;

    /**
     * Points needed for each level, scanned in order by build step 2.
     */
    public short[] thresholds;

    /**
     * Time the cells stay on show in stage -30, in Timer.delta units; the timer display divides by
     * 1000 to get seconds.
     */
    private short[] showTimes;

    /**
     * Time allowed for answering in stage -50, in the same units as showTimes.
     */
    private short[] answerTimes;

    /**
     * Cells, and so rows, per level, decoded from two bits plus 4, giving 4 to 7.
     */
    private byte[] cellCounts;

    /**
     * Chooses how many cells fall into groups 0 and 1 in build step 12.
     */
    private byte[] mixStyles;

    /**
     * Cells revealed per batch in stage -30; 0 turns batch reveal off.
     */
    private byte[] revealBatches;

    /**
     * Read only when the level's batch size is above 0; otherwise it stays 0.
     */
    private short[] revealTimes;

    /**
     * Consulted only when revealBatches for the level is 0.
     */
    private boolean[] revealOneByOne;

    
    /**
     * Tutorial text shown in stage -90 and dropped when FIRE is pressed.
     */
    private TextPager messagePanel;
    
    /**
     * Four answer slots in a 2x2 grid; child 0 is the key label, child 1 a tile whose child 0 is a
     * frame and child 1 the token.
     */
    private Actor[] slotActors;
    
    /**
     * Token actors inside the slot tiles, kept here so their animation can be set without walking
     * the child tree.
     */
    private Actor[] slotTokens;
    
    /**
     * Token ids shown on the slots; after build step 15 only the answerSlot entry has kind
     * answerKind.
     */
    private short[] tokenIds;
    
    private byte answerSlot;
    
    /**
     * Kind 0 to 2 set by resetWith; forced onto the selected cell and kept off every other token.
     */
    private byte answerKind;
    
    /**
     * Traces the hint points in stage -10, with its animation frame equal to blinkCol.
     */
    private Actor cursorActor;
    
    /**
     * Six sampled points per row on a line from the right character toward that row, filled in
     * build step 11.
     */
    private short[][] hintX;
    
    private short[][] hintY;
    
    /**
     * One per cell; child 0 is a frame whose palette 0 marks the selected row, child 1 is the cell
     * actor.
     */
    private Actor[] rowActors;
    
    /**
     * Animation 0 shows a hidden face, cellIds[i] the real face, and 10 the marked cell.
     */
    private Actor[] cellActors;
    
    private byte selectedCell;
    
    /**
     * Sum of Timer.delta since it was last zeroed in stage -30, -50, or on leaving -90.
     */
    private int stageTime;
    
    /**
     * Fixed "0:" prefix; update rewrites only the last two characters, so the display covers 0 to
     * 99 seconds.
     */
    private char[] timerText;
    
    /**
     * -1 until a key 1 to 4 is pressed in stage -50; reset in build step 12.
     */
    private int selectedIndex;
    
    /**
     * Created in build step 2 and hidden or released by advanceSubStep, dispose and unload.
     */
    private Actor headerActor;
    
    /**
     * Index 0 is drawn on the chosen slot and index 1 on the others, for slots that are not the
     * answer.
     */
    private Resource[] wrongIcons;
    
    private Resource[] answerIcons;
    
    private short rowHeight;
    
    /**
     * Each id is 1 + group * 3 + kind, so ids run 1 to 9 and tokenKind recovers the kind.
     */
    private short[] cellIds;
    
    /**
     * Top-left of the timer label; step 9 places the rows just below it.
     */
    private short originX;
    
    private short originY;
    
    /**
     * Width of the "0:00" text plus 5 pixels of padding.
     */
    private short labelWidth;
    
    /**
     * Set once a build completes, so later builds reuse actors and icons; cleared only by unload.
     */
    private boolean loaded = false;

    /**
     * Gates dispose; set when a build or the advanceSubStep sequence completes.
     */
    private boolean finished = false;

    /**
     * Cell count of the last completed build; a different count forces rows, layout and hint paths
     * to be rebuilt.
     */
    private byte loadedCount = 0;
    
    /**
     * Starts a new round: step 0 restarts the prepareStep sequence and highlightX -1 makes the
     * result marks slide in again.
     */
    public final void resetWith(byte kind)
    {
        answerKind = kind;
        step = 0;
        highlightX = -1;
    }
    
    /**
     * Current stage code; -1 matches no case, so update and render do nothing until a build
     * completes.
     */
    private byte stage = -1;
    
    private byte step = -1;

    private byte subStep = 0;

    
    /**
     * Handles one build piece per call, keyed by step, and returns 100 * step / 14 for the step
     * just handled, so steps 0 to 14 report 0 to 100 (step 7 gives 50). Step 0 has no case and
     * only advances. Handling step 14 marks the scene loaded and enters stage -10; case 15 runs
     * only if the method is called again after that, and that call returns 107.
     */
    public final int prepareStep()
    {
        System.gc();
        switch (step)
        {
        case 1:
            
            // Later steps and setStage rely on this reference, so step 1 must run before any of
            // them.
            battle = GameMain.instance.battle;
            load();
            break;

        case 2:
            if (battle.isTutorial)
            {
                level = 0;
            }
            else
            {
                if (!loaded)
                {
                    // Seeding only when nothing is loaded yet keeps points earned in earlier
                    // rounds across rebuilds.
                    points =GameMain.instance.campaignB ? (GameMain.instance.bonusMode ? GameMain.instance.bonusBStat0 : GameMain.instance.campaignBStat0): (GameMain.instance.bonusMode ? GameMain.instance.bonusAStat0 : GameMain.instance.campaignAStat0);
                }
                if (!indexValid)
                {
                    // Level ends as the last index whose threshold is not above points: with
                    // thresholds 0, 100, 250 and 120 points, index 2 is the first where points
                    // fall short, so level becomes 1; points at or above every threshold keep the
                    // last level.
                    level = thresholds.length - 1;
                    for (int i = 0; i < thresholds.length; i++)
                    {
                        if (points < thresholds[i])
                        {
                            level = i - 1;
                            break;
                        }
                    }
                }
                indexValid = false;
            }
            
            if (!loaded)
            {
                headerActor = new Actor((short) 6168);
                headerActor.setAnimation(11, false, true);
                headerActor.setPalette((short)0);
                headerActor.refresh();
            }
            
            
            break;
        case 3:
            // Rows are rebuilt on the first build or when the new level has a different cell
            // count; otherwise the existing rows are reset for reuse.
            if (!loaded || loadedCount != cellCounts[level])
            {
                rowActors = new Actor[cellCounts[level]];
                for (int i = 0; i < rowActors.length; i++)
                {
                    rowActors[i] = new Actor((short) 6168);
                    rowActors[i].setAnimation(0, false, true);
                    rowActors[i].attach(0, new Actor((short) 6168));
                    rowActors[i].refresh();
                    rowActors[i].children[0].setAnimation(11, false, true);
                    rowActors[i].children[0].refresh();
                }
                // All rows share the height of the first row's sprite, which the layout steps rely
                // on.
                rowHeight = rowActors[0].sprite.height;
                
                cellActors = new Actor[cellCounts[level]];
                for (int i = 0; i < cellActors.length; i++)
                {
                    cellActors[i] = new Actor((short) 6168);
                    rowActors[i].attach(1, cellActors[i]);
                }
            }
            else
            {
                for (int i = 0; i < cellActors.length; i++)
                {
                    // Reused rows go back to hidden faces and lose the frame palette set when the
                    // row was marked in stage -40.
                    cellActors[i].setAnimation(0, false, true);
                    cellActors[i].refresh();
                    rowActors[i].children[0].setPalette((short) -1);
                    rowActors[i].children[0].refresh();
                }
            }
            break;
        case 4:
            if (!loaded)
            {
                slotActors = new Actor[4];
                for (int i = 0; i < slotActors.length; i++)
                {
                    slotActors[i] = new Actor((short) 6169);
                    slotActors[i].setAnimation(0, false, true);
                    slotActors[i].refresh();
                }
                // Slot size comes from the first slot's sprite and is used to centre the grid in
                // step 10.
                slotWidth = slotActors[0].sprite.width;
                slotHeight = slotActors[0].sprite.height;
            }
            else
            {
                for (int i = 0; i < slotActors.length; i++)
                {
                    // Clears the palette applied to the chosen slot's tile frame in the previous
                    // round.
                    slotActors[i].children[1].children[0].setPalette((short) -1);
                    slotActors[i].children[1].children[0].refresh();
                }
            }
            break;
        case 5:
            if (!loaded)
            {
                for (int i = 0; i < 4; i++)
                {
                    final Actor keyLabel = new Actor((short) 6169);
                    // Labels use animations 1 to 4, matching the keys '1' to '4' that update maps
                    // to slots 0 to 3.
                    keyLabel.setAnimation(1 + i, false, true);
                    keyLabel.refresh();
                    slotActors[i].attach(0, keyLabel);
                }
            }
            break;
        case 6:
            if (!loaded)
            {
                slotTokens = new Actor[4];
                for (int i = 0; i < 4; i++)
                {
                    // Each tile repeats the row structure: animation 0, a frame child with
                    // animation 11, and a token actor as child 1.
                    final Actor tile = new Actor((short) 6168);
                    tile.setAnimation(0, false, true);
                    tile.refresh();
                    tile.attach(0, new Actor((short) 6168));
                    tile.children[0].setAnimation(11, false, true);
                    tile.children[0].refresh();
                    slotTokens[i] = new Actor((short) 6168);
                    tile.attach(1, slotTokens[i]);
                    slotActors[i].attach(1, tile);
                }
            }
            break;
        case 7:
            if (!loaded)
            {
                cursorActor = new Actor((short) 6167);
                cursorActor.setAnimation(0, false, true);
                cursorActor.refresh();
            }
            break;
        case 8:
            if (!loaded)
            {
                originX = 0;
                originY = 2;
                timerText = new char[4];
                timerText[0] = '0';
                timerText[1] = ':';
                timerText[2] = '0';
                timerText[3] = '0';
                // The label is sized for the widest text it will hold, since only digits change
                // later.
                labelWidth = (short) (5 + ((Font) GameMain.fonts[0].data).stringWidth(timerText, 0, timerText.length));
            }
            break;
        case 9:
            if (!loaded || loadedCount != cellCounts[level])
            {
                
                
                // Rows share the screen width minus 5-pixel margins on each side and start one
                // pixel below the timer label.
                final int left = 5;
                final int right = 5;
                final int startX = left;
                final int width = GameCanvas.width - left - right;
                
                final int clockHeight = GameMain.instance.buttonHeight;
                final int startY = originY + clockHeight;

                final int topY = startY + 1;
                switch (cellCounts[level])
                {
                case 4:
                    for (int i = 0; i < 4; i++)
                    {
                        // Four rows sit on one line; with a 230-pixel width they land at x 5, 62,
                        // 120 and 177.
                        rowActors[i].x = startX + width * i / 4;
                        rowActors[i].y = topY;
                    }
                    break;
                case 5:
                    for (int i = 0; i < 5; i++)
                    {
                        rowActors[i].x = startX + width * i / 5;
                        // Odd-numbered rows drop by half a row height, giving a zigzag.
                        rowActors[i].y = topY + (rowHeight >> 1) * (i % 2);
                    }
                    break;
                case 6:
                    for (int i = 0; i < 6; i++)
                    {
                        rowActors[i].x = startX + width * i / 6;
                        // Rows cycle through three heights: i % 3 of 0 is lowest at topY +
                        // rowHeight, 1 half a row higher, 2 at topY.
                        rowActors[i].y = topY + rowHeight - (rowHeight >> 1) * (i % 3);
                    }
                    break;
                }
            }
            break;
        case 10:
            if (!loaded || loadedCount != cellCounts[level])
            {
                // Addition binds tighter than the shift, so this is half of the character's left
                // edge plus the scroll offset.
                final int sceneW = (GameMain.instance.battle.rightCharacter.leftEdge() + GameMain.instance.battle.scrollOffset >> 1);

                // Again the subtraction happens before the shift, centring the left column within
                // that half-width area.
                slotActors[0].x = sceneW - slotWidth >> 1;
                // The right column starts one and a half slot widths after the left one; the lower
                // row copies both x values.
                slotActors[1].x = slotActors[0].x + slotActors[0].sprite.width + (slotActors[0].sprite.width >> 1);
                slotActors[2].x = slotActors[0].x;
                slotActors[3].x = slotActors[1].x;
                
                int tileAreaBottom;
                // Whichever of the first two rows lies lower sets the top of the slot area; under
                // the step 9 layouts that is also the lowest row overall.
                if (rowActors[0].y > rowActors[1].y)
                {
                    tileAreaBottom = rowActors[0].y + rowHeight;
                }
                else
                {
                    tileAreaBottom = rowActors[1].y + rowHeight;
                }
                final int groupTop = tileAreaBottom;
                final int areaHeight = GameCanvas.height - groupTop - GameMain.bottomHeight;
                // The first slot row is centred on the first quarter of the space between the rows
                // and the bottom bar, the second row half that space further down.
                slotActors[0].y = (areaHeight >> 2) - (slotHeight >> 1) + groupTop;
                slotActors[1].y = slotActors[0].y;
                slotActors[2].y = slotActors[0].y + (areaHeight >> 1);
                slotActors[3].y = slotActors[2].y;
            }
            break;
        case 11:
            if (!loaded || loadedCount != cellCounts[level])
            {
                hintX = new short[cellCounts[level]][6];
                hintY = new short[cellCounts[level]][6];
                final int characterX = GameMain.instance.battle.rightCharacter.leftEdge() + GameMain.instance.battle.scrollOffset;
                final int characterY = GameMain.instance.battle.rightCharacter.topEdge();
                final int fromX = characterX + (GameMain.instance.battle.rightCharacter.sprite.width >> 1);
                // Lines start at the character's horizontal centre, three quarters of the way down
                // its sprite.
                final int fromY = characterY + GameMain.instance.battle.rightCharacter.sprite.height * 3 / 4;
                for (int i = 0; i < hintX.length; i++)
                {
                    // The returned array holds x, y pairs, so even indices are x values.
                    final short[] line = MathUtil.lineCells(fromX, fromY, rowActors[i].x, rowActors[i].y);
                    // Spacing is made even so every sample lands on an x entry, and the sixth
                    // sample at 5 * len never passes the last pair: 42 entries give len 8 and
                    // samples at 0 to 40; 48 entries give 9, trimmed to 8.
                    int len = (line.length - 2) / 5;
                    if (len % 2 != 0)
                    {
                        len--;
                    }
                    for (int j = 0; j < 6; j++)
                    {
                        hintX[i][j] = line[j * len];
                        hintY[i][j] = line[j * len + 1];
                    }
                }
            }
            break;
        case 12:
            selectedIndex = -1;
            
            // One cell is chosen at random to be marked after the reveal.
            selectedCell = (byte) MathUtil.randomInRange(0, cellCounts[level] - 1);
            
            cellIds = new short[cellCounts[level]];
            
            final int idx0 = MathUtil.randomInRange(0, 2);
            while (true)
                if (idx0 != MathUtil.randomInRange(0, 2))
                    break;
            int firstCount = 0;
            int secondCount = 0;
            
            // Group sizes for n cells: style 0 gives ceil(n/3) and floor(n/3), style 1 ceil(n/2)
            // and floor(n/4), style 2 ceil(2n/3) and floor(n/6), with the rest in group 2. For n =
            // 5 that is 2, 1, 2 / 3, 1, 1 / 4, 0, 1. Any other style leaves both counts 0, putting
            // every cell in group 2.
            switch (mixStyles[level])
            {
            case 0:
                firstCount = cellCounts[level] / 3 + (cellCounts[level] % 3 == 0 ? 0 : 1);
                secondCount = cellCounts[level] / 3;
                break;
            case 1:
                firstCount = cellCounts[level] / 2 + (cellCounts[level] % 2 == 0 ? 0 : 1);
                secondCount = cellCounts[level] / 4;
                break;
            case 2:
                firstCount = cellCounts[level] * 2 / 3 + (cellCounts[level] * 2 % 3 == 0 ? 0 : 1);
                secondCount = cellCounts[level] / 6;
                break;
            }
            
            final int[] colors = new int[cellCounts[level]];
            for (int i = 0; i < colors.length; i++)
            {
                if (i < firstCount)
                {
                    colors[i] = 0;
                }
                else if (i < firstCount + secondCount)
                {
                    colors[i] = 1;
                }
                else
                {
                    colors[i] = 2;
                }
            }
            
            // Twenty random swaps mix the groups; a swap may pick the same index twice and change
            // nothing.
            for (int i = 0; i < 20; i++)
            {
                final int idx2 = MathUtil.randomInRange(0, colors.length - 1);
                final int idx3 = MathUtil.randomInRange(0, colors.length - 1);
                final int tmp = colors[idx2];
                colors[idx2] = colors[idx3];
                colors[idx3] = tmp;
            }
            
            for (int i = 0; i < cellIds.length; i++)
            {
                final int kind = MathUtil.randomInRange(0, 2);
                cellIds[i] = (short) (1 + colors[i] * 3 + kind);
            }
            // Only the selected cell is forced to answerKind; other cells may also have it by
            // chance.
            cellIds[selectedCell] = (short) (1 + colors[selectedCell] * 3 + answerKind);
            break;
        case 13:
            if (!loaded)
            {
                wrongIcons = new Resource[2];
                wrongIcons[0] = ResourceLoader.load(5161, 1);
                wrongIcons[1] = ResourceLoader.load(337318953, 1);
            }
            break;
        case 14:
            if (!loaded)
            {
                answerIcons = new Resource[2];
                answerIcons[0] = ResourceLoader.load(5160, 1);
                answerIcons[1] = ResourceLoader.load(337318952, 1);
            }
            break;
        
        case 15:
            // Any of the four slots may hold the answer.
            answerSlot = (byte) MathUtil.randomInRange(0, 3);
            
            tokenIds = new short[4];
            for (int i = 0; i < tokenIds.length; i++)
            {
                // Redraws with i-- until the id is new and not of answerKind; six of the nine ids
                // qualify, so four distinct ones can always be found.
                tokenIds[i] = (short) MathUtil.randomInRange(1, 9);
                boolean same = false;
                for (int j = 0; j < i; j++)
                {
                    if (tokenIds[j] == tokenIds[i])
                    {
                        same = true;
                        break;
                    }
                }
                if (same || tokenKind(tokenIds[i]) == answerKind)
                {
                    i--;
                }
            }
            // The answer slot shows exactly the marked cell's id, the one token of answerKind.
            tokenIds[answerSlot] = cellIds[selectedCell];
            break;
        }
        final int result = 100 * step++ / 14;
        // The build is complete once step 14 has been handled; loaded and loadedCount then let
        // later builds skip unchanged pieces.
        if (step == 15)
        {
            loaded = true;
            finished = true;
            loadedCount = cellCounts[level];
            setStage((byte) -10);
        }
        return result;
    }
    
    /**
     * Kind of a cell or token id: id 6 gives (6 - 1) % 3 = 2.
     */
    private static byte tokenKind(short id)
    {
        return (byte) ((id - 1) % 3);
    }
    
    /**
     * Does nothing unless a build completed; otherwise releases actors and icons and clears
     * references so the next build starts from scratch.
     */
    public final void unload()
    {
        if (loaded)
        {
            timerText = null;
            if (rowActors != null)
            {
                for (int i = 0; i < rowActors.length; i++)
                {
                    rowActors[i] = rowActors[i].release();
                }
            }
            rowActors = null;
            cellActors = null;
            cellIds = null;
            
            if (slotActors != null)
            {
                for (int i = 0; i < slotActors.length; i++)
                {
                    slotActors[i] = slotActors[i].release();
                }
            }
            slotActors = null;
            slotTokens = null;
            tokenIds = null;
            // answerIcons are released in the same loop, so both arrays have to be loaded
            // together.
            if (wrongIcons != null)
            {
                for (int i = 0; i < 2; i++)
                {
                    wrongIcons[i] = ResourceLoader.release(wrongIcons[i].id);
                    answerIcons[i] = ResourceLoader.release(answerIcons[i].id);
                }
            }
            headerActor = headerActor.release();
            if (cursorActor != null)
            {
                cursorActor.release();
            }
            cursorActor = null;
            hintX = null;
            hintY = null;
            finished = false;
            loaded = false;
        }
    }
    
    /**
     * Runs one teardown piece per call: sub-steps 1 to 4 hide the header, rows, slots and cursor,
     * and 5 and 6 reload the icon arrays if dropped. It returns 100 * subStep / 5, running from 0
     * to 120 over seven calls, then sets finished and starts over at 0.
     */
    public final int advanceSubStep()
    {
        System.gc();
        switch (subStep)
        {
        case 1:
            headerActor.setVisible(false);
            headerActor.refresh();
            break;
        case 2:
            if (rowActors != null)
            {
                // Rows and slots are hidden from the last index down.
                for (int i = rowActors.length - 1; i >= 0; i--)
                {
                    rowActors[i].setVisible(false);
                    rowActors[i].refresh();
                }
            }
            break;
        case 3:
            if (slotActors != null)
            {
                for (int i = slotActors.length - 1; i >= 0; i--)
                {
                    slotActors[i].setVisible(false);
                    slotActors[i].refresh();
                }
            }
            break;
        case 4:
            if (cursorActor != null)
            {
                cursorActor.setVisible(false);
                cursorActor.refresh();
            }
            break;
        case 5:
            if (wrongIcons == null)
            {
                wrongIcons = new Resource[2];
                wrongIcons[0] = ResourceLoader.load(5161, 1);
                wrongIcons[1] = ResourceLoader.load(337318953, 1);
            }
            break;
        case 6:
            if (answerIcons == null)
            {
                answerIcons = new Resource[2];
                answerIcons[0] = ResourceLoader.load(5160, 1);
                answerIcons[1] = ResourceLoader.load(337318952, 1);
            }
            break;
        }
        final int result = 100 * subStep++ / 5;
        if (subStep > 6)
        {
            finished = true;
            subStep = 0;
        }
        return result;
    }
    
    /**
     * Releases actors and icons only after a finished build or teardown, then clears finished so a
     * second call does nothing; row, slot and cursor references are kept.
     */
    public final void dispose()
    {
        if (finished)
        {
            if (headerActor != null)
            {
                headerActor.release();
            }
            if (rowActors != null)
            {
                for (int i = rowActors.length - 1; i >= 0; i--)
                {
                    rowActors[i].release();
                }
            }
            if (slotActors != null)
            {
                for (int i = slotActors.length - 1; i >= 0; i--)
                {
                    slotActors[i].release();
                }
            }
            if (wrongIcons != null)
            {
                for (int i = 0; i < 2; i++)
                {
                    wrongIcons[i] = ResourceLoader.release(wrongIcons[i].id);
                    answerIcons[i] = ResourceLoader.release(answerIcons[i].id);
                }
                wrongIcons = null;
                answerIcons = null;
            }
            if (cursorActor != null)
            {
                cursorActor.release();
            }
            finished = false;
        }
    }
    
    /**
     * Stores the new stage and does its one-time setup; some cases chain into another stage right
     * away.
     */
    private final void setStage(byte b)
    {
        stage = b;
        switch (stage)
        {
        case -90:
            // Stage -90 is the tutorial pause before answering, with a text panel above the bottom
            // bar and tokens already shown.
            messagePanel = new TextPager(GameMain.fonts[0], null, null, null, new char[][]
            { GameMain.getText(2406) }, 16, 0, GameCanvas.width - 32,
                    GameCanvas.height >> 1, true, (byte) 2, 0, true);
            this.messagePanel.y = GameCanvas.height - GameMain.bottomHeight - 7 - messagePanel.height;
            
            // Tokens get their animations here, so the direct switch to -50 in update needs no
            // further setup.
            for (int i = 0; i < slotTokens.length; i++)
            {
                slotTokens[i].setAnimation(tokenIds[i], false, true);
                slotTokens[i].refresh();
            }
            break;
        case -80:
            // Stage -80 hands speech to the right side and waits in update until the battle stops
            // animating.
            this.battle.speakingSide = battle.sideRight;
            this.battle.animating = true;
            break;
        case -60:
            // Stage -60 reveals the marked cell's real face.
            cellActors[selectedCell].setAnimation(cellIds[selectedCell], false, true);
            cellActors[selectedCell].refresh();
            break;
        case -59:
            // Stage -59 stores points back into the same stat they were read from in build step 2.
            if (GameMain.instance.campaignB)
            {
                if (GameMain.instance.bonusMode)
                {
                    GameMain.instance.bonusBStat0 = (short) points;
                }
                else
                {
                    GameMain.instance.campaignBStat0 = (short) points;
                }
            }
            else
            {
                if (GameMain.instance.bonusMode)
                {
                    GameMain.instance.bonusAStat0 = (short) points;
                }
                else
                {
                    GameMain.instance.campaignAStat0 = (short) points;
                }
            }
            if(GameMain.saveAvailable)
            {
                GameMain.instance.save();               
                char[] p = GameMain.getText(848);
                // The loading bar sits centred in the bottom bar below the battle image.
                GameMain.instance.progressBarY = GameMain.instance.battle.imageHeight + ((GameMain.bottomHeight - 3 - 1 - 1) >> 1);
                GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                GameMain.instance.progressTextY = GameMain.instance.battle.imageHeight + ((GameMain.bottomHeight - Draw.fontHeight()) >> 1);
                // The shift applies to the difference, centring the text horizontally.
                GameMain.instance.progressTextX = GameCanvas.width - Draw.stringWidth(p, 0, p.length) >> 1;                
                GameMain.instance.loadingText = p;
                GameMain.instance.progress = 50;
            }
            break;
        
        case -58:
            if (level == thresholds.length - 1)
            {
                // last level: go straight to the result without re-entering the stage setup
                stage = -59;
                GameMain.instance.progress = 100;
            }
            else if(GameMain.saveAvailable)
            {
                // Before saving, stage -58 shows the text for id 840 with progress 0 for the one
                // frame until update moves to -59.
                char[] p = GameMain.getText(840);
                GameMain.instance.progressBarY = GameMain.instance.battle.imageHeight + ((GameMain.bottomHeight - 3 - 1 - 1) >> 1);
                GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                GameMain.instance.progressTextY = GameMain.instance.battle.imageHeight + ((GameMain.bottomHeight - Draw.fontHeight()) >> 1);
                GameMain.instance.progressTextX = GameCanvas.width - Draw.stringWidth(p, 0, p.length) >> 1;                
                GameMain.instance.loadingText = p;
                GameMain.instance.progress = 0;
            }
            break;
        case -50:
            // Answer timing starts from zero, and a key pressed earlier is cleared so it cannot
            // count as an answer.
            stageTime = 0;
            for (int i = 0; i < slotTokens.length; i++)
            {
                slotTokens[i].setAnimation(tokenIds[i], false, true);
                slotTokens[i].refresh();
            }
            GameCanvas.lastKeyCode = 0;
            break;
        case -40:
            // Step 0 makes update's -40 case last two frames before moving on.
            step = 0;
            break;
        case -30:
            stageTime = 0;
            // Step 1 lets the all-at-once reveal mode in update run exactly once.
            step = 1;
            break;
        case -10:
            // Stage -10 traces hint paths; if the right side is not speaking, stage -80 runs first
            // and returns here, when the blink counters are reset.
            if (battle.speakingSide != battle.sideRight)
            {
                setStage((byte) -80);
            }
            else
            {
                blinkTicks = 0;
                blinkRow = 0;
                blinkCol = 0;
            }
            break;
        }
    }
    
    /**
     * Advances the current stage by one frame; returns true only in stage -59 when FIRE is
     * pressed, telling the caller the mini-game is over.
     */
    public final boolean update()
    {
        stageTime += Timer.delta;
        switch (stage)
        {
        case -90:
            GameMain.instance.setCenterSoftkey(865L);
            if (GameCanvas.gameAction == Canvas.FIRE)
            {
                if (messagePanel != null)
                {
                    messagePanel = null;
                }
                GameCanvas.lastKeyCode = 0;
                stageTime = 0;
                // Assigned directly because setStage(-90) already set the tokens; zeroing
                // stageTime and clearing the key match what setStage(-50) would do.
                stage = -50;
            }
            break;
        case -80:
            if (!this.battle.animating)
            {
                setStage((byte) -10);
            }
            break;
        case -60:
            GameMain.instance.setCenterSoftkey(883L);
            if (highlightX == -1)
            {
                // The slide starts one icon width minus 2 plus a button width left of the slot's
                // right edge and moves toward 0.
                highlightX = ((Image) wrongIcons[0].data).getWidth() - 2 + GameMain.instance.buttonWidth;
            }
            else if (highlightX != 0)
            {
                // Moves 50 pixels per second, carrying the remainder: a 33-unit delta adds 1650,
                // moves 1 pixel and keeps 650.
                highlightRest += 50 * Timer.delta;
                highlightX -= highlightRest / 1000;
                highlightRest %= 1000;
                if (highlightX < 0)
                {
                    highlightX = 0;
                }
            }
            // FIRE skips the slide; reaching 0 either way moves on to stage -58.
            if (GameCanvas.gameAction == Canvas.FIRE)
            {
                highlightX = 0;
            }
            if (highlightX == 0)
            {
                setStage((byte) -58);
            }
            break;
        case -59:
            GameMain.instance.setCenterSoftkey(865L);
            // On the first frame the loading text is cleared and the bar set to full.
            if (GameMain.instance.loadingText != null)
            {
                GameMain.instance.loadingText = null;
                GameMain.instance.progress = 100;
            }
            if (GameCanvas.gameAction == Canvas.FIRE)
            {
                return true;
            }
            break;
        case -58:
            // Stage -58 lasts one frame before the save in stage -59.
            setStage((byte) -59);
            break;
        case -50:
        {
            // Integer division truncates toward zero, so a frame that overshoots the limit by less
            // than a second still shows 00.
            int timeLeft = (answerTimes[level] - stageTime) / 1000;
            timerText[2] = (char) ('0' + timeLeft / 10);
            timerText[3] = (char) ('0' + timeLeft % 10);
            // Keys '1' to '4' map to slots 0 to 3; any other key leaves selectedIndex unchanged.
            switch (GameCanvas.lastKeyCode)
            {
            case '1':
                selectedIndex = 0;
                break;
            case '2':
                selectedIndex = 1;
                break;
            case '3':
                selectedIndex = 2;
                break;
            case '4':
                selectedIndex = 3;
                break;
            }
            GameCanvas.lastKeyCode = 0;
            if (selectedIndex != -1)
            {                
                switch (tokenKind(tokenIds[selectedIndex]))
                {
                case 0:
                    this.resultCode = 1;
                    break;
                case 1:
                    this.resultCode = 0;
                    break;
                case 2:
                    this.resultCode = 2;
                    break;
                }
                // Palette 0 marks the chosen slot's tile frame until the next build resets it.
                slotActors[selectedIndex].children[1].children[0].setPalette((short) 0);
                slotActors[selectedIndex].children[1].children[0].refresh();
                if (!battle.isTutorial)
                {
                    // Points change only outside the tutorial.
                    if (selectedIndex == answerSlot)
                    {
                        points += 20;
                    }
                    else if (GameMain.instance.battle.mode != 2)
                    {
                        points += 5;
                    }
                }
                setStage((byte) -60);
            }
            // Checked after a selection in the same frame, so a late pick still ends with
            // resultCode 3.
            if (stageTime >= answerTimes[level])
            {
                resultCode = 3;
                setStage((byte) -60);
            }
            break;
        }
        case -40:
            
            // Every cell shows its face, then the marked cell switches to animation 10 and its row
            // frame is highlighted.
            for (int i = 0; i < cellActors.length; i++)
            {
                cellActors[i].setAnimation(cellIds[i], false, true);
                cellActors[i].refresh();
            }
            cellActors[selectedCell].setAnimation(10, false, true);
            cellActors[selectedCell].refresh();
            rowActors[selectedCell].children[0].setPalette((short) 0);
            rowActors[selectedCell].children[0].refresh();
            // step is 0 on the first frame and 1 on the second, so the move to -90 or -50 happens
            // on the second frame.
            if (step++ >= 1)
            {
                if (battle.isTutorial)
                {
                    setStage((byte) -90);
                }
                else
                {
                    setStage((byte) -50);
                }
            }
            
            break;
        case -30:
        {
            
            // Remaining show time as seconds for the label.
            int timeLeft = (showTimes[level] - stageTime) / 1000;
            timerText[2] = (char) ('0' + timeLeft / 10);
            timerText[3] = (char) ('0' + timeLeft % 10);
            
            if (revealBatches[level] > 0)
            {
                // Batch mode: speed is the time per batch, and batches already passed stay
                // revealed. With a reveal time of 3000, batches of 2 and 6 cells, speed is 1000,
                // so at 1500 cells 2 and 3 appear.
                final int speed = revealTimes[level] * revealBatches[level] / cellCounts[level];
                // This local shadows the field step.
                final int step = stageTime / speed;
                final int baseIndex = step * revealBatches[level];
                final int max = baseIndex + revealBatches[level];
                for (int i = baseIndex; i < max && i < cellCounts[level]; i++)
                {
                    cellActors[i].setAnimation(cellIds[i], false, true);
                    cellActors[i].refresh();
                }
            }
            else if (revealOneByOne[level])
            {
                // One-by-one mode shows only the current cell and hides the one before it; the
                // index is clamped so the last cell stays visible until the stage ends.
                final int gap = showTimes[level] / cellCounts[level];
                int i = stageTime / gap;
                if (i >= cellCounts[level])
                {
                    i = cellCounts[level] - 1;
                }
                if (i >= 1)
                {
                    cellActors[i - 1].setAnimation(0, false, true);
                    cellActors[i - 1].refresh();
                }
                cellActors[i].setAnimation(cellIds[i], false, true);
                cellActors[i].refresh();
            }
            else
            {
                // Otherwise all faces appear on the first frame; step goes from 1 to 50 so this
                // runs once.
                switch (step)
                {
                case 1:
                    for (int i = 0; i < cellActors.length; i++)
                    {
                        cellActors[i].setAnimation(cellIds[i], false, true);
                        cellActors[i].refresh();
                    }
                    step = 50;
                    break;
                }
            }
            
            // When show time runs out the faces stay until stage -40 marks one.
            if (stageTime >= showTimes[level])
            {
                setStage((byte) -40);
            }
            break;
        }
        case -20:
            // Stage -20 lasts one frame, showing only the rows.
            setStage((byte) -30);
            break;
        case -10:
            GameMain.instance.setCenterSoftkey(883L);
            // FIRE skips the rest of the hint tracing.
            if (GameCanvas.gameAction == Canvas.FIRE)
            {
                setStage((byte) -20);
                break;
            }
            blinkTicks++;
            // blinkTicks is 0 before the increment, so the cursor advances every frame: six points
            // per row, 36 frames for 6 rows.
            if (blinkTicks >= 1)
            {
                blinkTicks = 0;
                blinkCol++;
                if (blinkCol >= 6)
                {
                    blinkCol = 0;
                    blinkRow++;
                    // After the last row the reveal phase starts.
                    if (blinkRow >= cellCounts[level])
                    {
                        setStage((byte) -20);
                    }
                }
                cursorActor.setAnimation(blinkCol, false, true);
                cursorActor.refresh();
            }
            break;
        }
        return false;
    }
    private byte blinkTicks;
    private byte blinkRow;
    private byte blinkCol;
    private short slotWidth;
    private short slotHeight;
    /**
     * -1 means the result-mark slide has not started; render draws no marks until update sets a
     * start offset.
     */
    private int highlightX = -1;
    /**
     * Sub-pixel remainder of the slide, in thousandths of a pixel.
     */
    private int highlightRest;
    
    /**
     * Draws the current stage; stages -90, -60, -59, -58 and -50 share the rows and slots, and
     * only the result stages draw marks over the slots.
     */
    public final void render(Graphics g)
    {
        
        switch (stage)
        {
        case -90:
        case -60:
        case -59:
        case -58:
        case -50:
            if (stage == -60 || stage == -58 || stage == -59)
            {
                if (highlightX != -1)
                {
                    for (int i = 0; i < slotActors.length; i++)
                    {
                        // Icon 0 marks the chosen slot, icon 1 the others; the answer slot uses
                        // answerIcons and every other slot wrongIcons.
                        final int index = (i == selectedIndex ? 0 : 1);
                        final Resource[] icons = (i == answerSlot ? answerIcons : wrongIcons);
                        // Marks slide in from the slot's right edge as highlightX shrinks.
                        final int markX = slotActors[i].x + slotActors[i].sprite.width - highlightX;
                        final int markY = slotActors[i].y + (slotActors[i].sprite.height >> 1);
                        
                        // Buttons are vertically centred on the slot using the wrong icon's
                        // height.
                        final int buttonY = slotActors[i].y + ((slotActors[i].sprite.height - ((Image) wrongIcons[0].data).getHeight()) >> 1);
                        final int buttonW = ((Image) answerIcons[0].data).getWidth() - 2;
                        // The narrower wrong icon is centred within the answer icon's width; for
                        // the answer slot it is replaced by -highlightX.
                        int deltaX = (((Image) answerIcons[0].data).getWidth() - ((Image) wrongIcons[0].data).getWidth()) >> 1;
                        GameMain.instance.drawButton(markX, buttonY, buttonW, 23);
                        int y = markY;
                        if (icons == answerIcons)
                        {
                            // Answer icons are raised by the height difference between the two
                            // icon sets.
                            y -= (((Image) answerIcons[0].data).getHeight() - ((Image) wrongIcons[0].data).getHeight());
                            deltaX = -highlightX;
                        }
                        Draw.drawImage(icons[index], markX + 1 + deltaX, y + 0);
                    }
                }
            }
            else if (stage != -90)
            {
                // The timer appears in stage -50 but not in the tutorial pause.
                drawStatus();
            }
            drawRows();
            for (int i = 0; i < slotActors.length; i++)
            {
                slotActors[i].render(false);
            }
            if (stage == -90)
            {                
                if (messagePanel != null)
                {
                    // The frame extends the panel by textPad on each side and one line height
                    // above and below.
                    final int sx =messagePanel.x - GameMain.instance.textPad;
                    final int sy = messagePanel.y - GameMain.instance.lineHeight;
                    final int sw =  messagePanel.width + (GameMain.instance.textPad << 1);
                    final int sh =  messagePanel.height + (GameMain.instance.lineHeight << 1);
                    GameMain.instance.drawFrame(sx, sy, sw, sh, 0);
                    messagePanel.paint();
                }                
            }
            // Shows the save progress set in stages -58 and -59.
            if(GameMain.instance.loadingText != null)
                {
                    GameMain.instance.drawLoadingBar();
                }
            break;
        case -40:
        case -30:
            drawRows();
            drawStatus();
            break;
        case -20:
            drawRows();
            break;
        case -10:
            // The cursor sits on the current hint point, and only rows whose path has been traced
            // are drawn.
            cursorActor.draw(hintX[blinkRow][blinkCol], hintY[blinkRow][blinkCol], false, false);
            for (int i = 0; i < blinkRow; i++)
            {
                rowActors[i].render(false);
            }
            
        }
         
    }
    
    /**
     * Draws the timer label with the first font over a button background at the status origin.
     */
    private final void drawStatus()
    {
        Draw.font = (Font) GameMain.fonts[0].data;
        GameMain.instance.drawButton(originX, originY, labelWidth, 0);
        GameMain.drawText(timerText, 0, timerText.length, originX + 5, originY + GameMain.instance.textOffsetY);
    }
    
    private final void drawRows()
    {
        for (int i = 0; i < rowActors.length; i++)
        {
            rowActors[i].render(false);
        }
    }
    
    /**
     * Reads the per-level table once; a non-null thresholds array means it is already loaded.
     */
    public final void load()
    {
        if (thresholds != null)
        {
            return;
        }
        Resource r =ResourceLoader.load(6151, 125);
        BinaryBuffer in = (BinaryBuffer) r.data;
        // The table is a count byte followed by one record per level: threshold, show time and
        // answer time as shorts, a packed byte, then a reveal time short only when the batch size
        // is above 0.
        final int length = in.readByte();
        thresholds = new short[length];
        showTimes = new short[length];
        answerTimes = new short[length];
        cellCounts = new byte[length];
        mixStyles = new byte[length];
        revealBatches = new byte[length];
        revealTimes = new short[length];
        revealOneByOne = new boolean[length];
        for (int i = 0; i < length; i++)
        {
            thresholds[i] = in.readShort();
            showTimes[i] = in.readShort();
            answerTimes[i] = in.readShort();
            byte b = in.readByte();
            // The packed byte holds cell count minus 4 in bits 0 to 1, mix style in bits 2 to 3,
            // batch size in bits 4 to 6 and the one-by-one flag in bit 7. For example 0x96 gives 6
            // cells, style 1, batches of 1 and the flag set; the mask after the shift keeps sign
            // extension out of the flag.
            cellCounts[i] = (byte) (((b >> 0) & 0x03) + 4);
            mixStyles[i] = (byte) ((b >> 2) & 0x03);
            revealOneByOne[i] = ((b >> 7) & 0x01) != 0;
            revealBatches[i] = (byte) ((b >> 4) & 0x07);
            if (revealBatches[i] > 0)
            {
                revealTimes[i] = in.readShort();
            }
        }
        // The resource is released once its data has been copied into the arrays.
        ResourceLoader.release(r.id);
    }
}
