import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene
{
    
    public int elapsed = 0; 
    
    private BattleScreen progress = null; 
    
    public byte resultCode;
    
    public boolean indexValid = false;

    public int pageIndex;

    public short[] pageOffsets;

    private short[] pageDurations;

    private short[] pageTimes;

    private byte[] pageCounts;

    private byte[] pageStyles;

    private byte[] pageModes;

    private short[] pageSpeeds;

    private boolean[] pageInstant;

    
    private TextPager messagePanel;
    
    private Actor[] slotActors;
    
    private Actor[] slotRows;
    
    private short[] tokenIds;
    
    private byte answerSlot;
    
    private byte slot;
    
    private Actor cursorActor;
    
    private short[][] hintX;
    
    private short[][] hintY;
    
    private Actor[] rowActors;
    
    private Actor[] cellActors;
    
    private byte selectedCell;
    
    private int pageTime;
    
    private char[] timerText;
    
    private int selectedIndex;
    
    private Actor headerActor;
    
    private Resource[] iconsA;
    
    private Resource[] iconsB;
    
    private short rowHeight;
    
    private short[] cellIds;
    
    private short originX;
    
    private short originY;
    
    private short labelWidth;
    
    private boolean loaded = false;

    private boolean finished = false;

    private byte loadedPage = 0;
    
    public final void resetWith(byte b)
    {
        slot = b;
        step = 0;
        highlightX = -1;
    }
    
    private byte stage = -1;
    
    private byte step = -1;

    private byte subStep = 0;

    
    public final int prepareStep()
    {
        System.gc();
        switch (step)
        {
        case 1:
            
            progress = GameMain.instance.battle;
            load();
            break;

        case 2:
            if (progress.isPreview)
            {
                pageIndex = 0;
            }
            else
            {
                if (!loaded)
                {
                    elapsed =GameMain.instance.campaignB ? (GameMain.instance.bonusMode ? (int) GameMain.instance.totalStat3 : (int) GameMain.instance.campaignBStat0): (GameMain.instance.bonusMode ? (int) GameMain.instance.totalStat0 : (int) GameMain.instance.campaignAStat0);
                }
                if (!indexValid)
                {
                    pageIndex = pageOffsets.length - 1;
                    for (int i = 0; i < pageOffsets.length; i++)
                    {
                        if (elapsed < pageOffsets[i])
                        {
                            pageIndex = i - 1;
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
            if (!loaded || loadedPage != pageCounts[pageIndex])
            {
                rowActors = new Actor[pageCounts[pageIndex]];
                for (int i = 0; i < rowActors.length; i++)
                {
                    rowActors[i] = new Actor((short) 6168);
                    rowActors[i].setAnimation(0, false, true);
                    rowActors[i].attach(0, new Actor((short) 6168));
                    rowActors[i].refresh();
                    rowActors[i].children[0].setAnimation(11, false, true);
                    rowActors[i].children[0].refresh();
                }
                rowHeight = rowActors[0].sprite.height;
                
                cellActors = new Actor[pageCounts[pageIndex]];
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
                baseX = slotActors[0].sprite.width;
                baseY = slotActors[0].sprite.height;
            }
            else
            {
                for (int i = 0; i < slotActors.length; i++)
                {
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
                    final Actor tmp = new Actor((short) 6169);
                    tmp.setAnimation(1 + i, false, true);
                    tmp.refresh();
                    slotActors[i].attach(0, tmp);
                }
            }
            break;
        case 6:
            if (!loaded)
            {
                slotRows = new Actor[4];
                for (int i = 0; i < 4; i++)
                {
                    final Actor tmp = new Actor((short) 6168);
                    tmp.setAnimation(0, false, true);
                    tmp.refresh();
                    tmp.attach(0, new Actor((short) 6168));
                    tmp.children[0].setAnimation(11, false, true);
                    tmp.children[0].refresh();
                    slotRows[i] = new Actor((short) 6168);
                    tmp.attach(1, slotRows[i]);
                    slotActors[i].attach(1, tmp);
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
                final int n = 0;
                timerText[n] = '0';
                final int n2 = 1;
                timerText[n2] = ':';
                final int n3 = 2;
                timerText[n3] = '0';
                final int n4 = 3;
                timerText[n4] = '0';
                labelWidth = (short) (5 + ((Font) GameMain.fonts[0].data).stringWidth(timerText, 0, timerText.length));
            }
            break;
        case 9:
            if (!loaded || loadedPage != pageCounts[pageIndex])
            {
                
                
                final int left = 5;
                final int right = 5;
                final int startX = left;
                final int width = GameCanvas.width - left - right;
                
                final int vGap = GameMain.instance.buttonHeight;
                final int startY = originY + vGap;

                final int topY = startY + 1;
                switch (pageCounts[pageIndex])
                {
                case 4:
                    for (int i = 0; i < 4; i++)
                    {
                        rowActors[i].x = startX + width * i / 4;
                        rowActors[i].y = topY;
                    }
                    break;
                case 5:
                    for (int i = 0; i < 5; i++)
                    {
                        rowActors[i].x = startX + width * i / 5;
                        rowActors[i].y = topY + (rowHeight >> 1) * (i % 2);
                    }
                    break;
                case 6:
                    for (int i = 0; i < 6; i++)
                    {
                        rowActors[i].x = startX + width * i / 6;
                        rowActors[i].y = topY + rowHeight - (rowHeight >> 1) * (i % 3);
                    }
                    break;
                }
            }
            break;
        case 10:
            if (!loaded || loadedPage != pageCounts[pageIndex])
            {
                final int sceneW = (GameMain.instance.battle.rightCharacter.span() + GameMain.instance.battle.scrollOffset >> 1);

                slotActors[0].x = sceneW - baseX >> 1;
                slotActors[1].x = slotActors[0].x + slotActors[0].sprite.width + (slotActors[0].sprite.width >> 1);
                slotActors[2].x = slotActors[0].x;
                slotActors[3].x = slotActors[1].x;
                
                int tileAreaBottom;
                if (rowActors[0].y > rowActors[1].y)
                {
                    tileAreaBottom = rowActors[0].y + rowHeight;
                }
                else
                {
                    tileAreaBottom = rowActors[1].y + rowHeight;
                }
                final int groupTop = tileAreaBottom;
                final int scene = GameCanvas.height - groupTop - GameMain.bottomHeight;
                slotActors[0].y = (scene >> 2) - (baseY >> 1) + groupTop;
                slotActors[1].y = slotActors[0].y;
                slotActors[2].y = slotActors[0].y + (scene >> 1);
                slotActors[3].y = slotActors[2].y;
            }
            break;
        case 11:
            if (!loaded || loadedPage != pageCounts[pageIndex])
            {
                hintX = new short[pageCounts[pageIndex]][6];
                hintY = new short[pageCounts[pageIndex]][6];
                final int logoX = GameMain.instance.battle.rightCharacter.span() + GameMain.instance.battle.scrollOffset;
                final int logoY = GameMain.instance.battle.rightCharacter.topOffset();
                final int topX = logoX + (GameMain.instance.battle.rightCharacter.sprite.width >> 1);
                final int topYbar = logoY + GameMain.instance.battle.rightCharacter.sprite.height * 3 / 4;
                for (int i = 0; i < hintX.length; i++)
                {
                    final short[] line = MathUtil.lineCells(topX, topYbar, rowActors[i].x, rowActors[i].y);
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
            
            selectedCell = (byte) MathUtil.randomInRange(0, pageCounts[pageIndex] - 1);
            
            cellIds = new short[pageCounts[pageIndex]];
            
            final int idx0 = MathUtil.randomInRange(0, 2);
            while (true)
                if (idx0 != MathUtil.randomInRange(0, 2))
                    break;
            int firstCount = 0;
            int secondCount = 0;
            
            switch (pageStyles[pageIndex])
            {
            case 0:
                firstCount = pageCounts[pageIndex] / 3 + (pageCounts[pageIndex] % 3 == 0 ? 0 : 1);
                secondCount = pageCounts[pageIndex] / 3;
                break;
            case 1:
                firstCount = pageCounts[pageIndex] / 2 + (pageCounts[pageIndex] % 2 == 0 ? 0 : 1);
                secondCount = pageCounts[pageIndex] / 4;
                break;
            case 2:
                firstCount = pageCounts[pageIndex] * 2 / 3 + (pageCounts[pageIndex] * 2 % 3 == 0 ? 0 : 1);
                secondCount = pageCounts[pageIndex] / 6;
                break;
            }
            
            final int[] colors = new int[pageCounts[pageIndex]];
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
                final int tmp = MathUtil.randomInRange(0, 2);
                cellIds[i] = (short) (1 + colors[i] * 3 + tmp);
            }
            cellIds[selectedCell] = (short) (1 + colors[selectedCell] * 3 + slot);
            break;
        case 13:
            if (!loaded)
            {
                iconsA = new Resource[2];
                iconsA[0] = ResourceLoader.load((short) 5161, 1);
                iconsA[1] = ResourceLoader.load(337318953, 1);
            }
            break;
        case 14:
            if (!loaded)
            {
                iconsB = new Resource[2];
                iconsB[0] = ResourceLoader.load((short) 5160, 1);
                iconsB[1] = ResourceLoader.load(337318952, 1);
            }
            break;
        
        case 15:
            answerSlot = (byte) MathUtil.randomInRange(0, 3);
            
            tokenIds = new short[4];
            for (int i = 0; i < tokenIds.length; i++)
            {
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
                if (same || tokenKind(tokenIds[i]) == slot)
                {
                    i--;
                }
            }
            tokenIds[answerSlot] = cellIds[selectedCell];
            break;
        }
        final int result = 100 * step++ / 14;
        if (step == 15)
        {
            loaded = true;
            finished = true;
            loadedPage = pageCounts[pageIndex];
            setStage((byte) -10);
        }
        return result;
    }
    
    private static byte tokenKind(short id)
    {
        return (byte) ((id - 1) % 3);
    }
    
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
            slotRows = null;
            tokenIds = null;
            if (iconsA != null)
            {
                for (int i = 0; i < 2; i++)
                {
                    iconsA[i] = ResourceLoader.release(iconsA[i].id);
                    iconsB[i] = ResourceLoader.release(iconsB[i].id);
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
            if (iconsA == null)
            {
                iconsA = new Resource[2];
                iconsA[0] = ResourceLoader.load((short) 5161, 1);
                iconsA[1] = ResourceLoader.load(337318953, 1);
            }
            break;
        case 6:
            if (iconsB == null)
            {
                iconsB = new Resource[2];
                iconsB[0] = ResourceLoader.load((short) 5160, 1);
                iconsB[1] = ResourceLoader.load(337318952, 1);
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
            if (iconsA != null)
            {
                for (int i = 0; i < 2; i++)
                {
                    iconsA[i] = ResourceLoader.release(iconsA[i].id);
                    iconsB[i] = ResourceLoader.release(iconsB[i].id);
                }
                iconsA = null;
                iconsB = null;
            }
            if (cursorActor != null)
            {
                cursorActor.release();
            }
            finished = false;
        }
    }
    
    private final void setStage(byte b)
    {
        stage = b;
        switch (stage)
        {
        case -90:
            messagePanel = new TextPager(GameMain.fonts[0], null, null, null, new char[][]
            { GameMain.getText(2406) }, 16, 0, GameCanvas.width - 32,
                    GameCanvas.height >> 1, true, (byte) 2, 0, true);
            this.messagePanel.y = GameCanvas.height - GameMain.bottomHeight - 7 - messagePanel.height;
            
            for (int i = 0; i < slotRows.length; i++)
            {
                slotRows[i].setAnimation(tokenIds[i], false, true);
                slotRows[i].refresh();
            }
            break;
        case -80:
            this.progress.leftSide = progress.noSide;
            this.progress.animating = true;
            break;
        case -60:
            cellActors[selectedCell].setAnimation(cellIds[selectedCell], false, true);
            cellActors[selectedCell].refresh();
            break;
        case -59:
            if (GameMain.instance.campaignB)
            {
                if (GameMain.instance.bonusMode)
                {
                    GameMain.instance.totalStat3 = (short) elapsed;
                }
                else
                {
                    GameMain.instance.campaignBStat0 = (short) elapsed;
                }
            }
            else
            {
                if (GameMain.instance.bonusMode)
                {
                    GameMain.instance.totalStat0 = (short) elapsed;
                }
                else
                {
                    GameMain.instance.campaignAStat0 = (short) elapsed;
                }
            }
            if(GameMain.saveAvailable)
            {
                GameMain.instance.save();               
                char[] p = GameMain.getText(848);
                GameMain.instance.progressBarY = GameMain.instance.battle.imageHeight + ((GameMain.bottomHeight - 3 - 1 - 1) >> 1);
                GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                GameMain.instance.progressTextY = GameMain.instance.battle.imageHeight + ((GameMain.bottomHeight - Draw.fontHeight()) >> 1);
                GameMain.instance.progressTextX = GameCanvas.width - Draw.stringWidth(p, 0, p.length) >> 1;                
                GameMain.instance.loadingText = p;
                GameMain.instance.progress = 50;
            }
            break;
        
        case -58:
            if (pageIndex == pageOffsets.length - 1)
            {
                // last page: go straight to the result without re-entering the stage setup
                stage = -59;
                GameMain.instance.progress = 100;
            }
            else if(GameMain.saveAvailable)
            {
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
            pageTime = 0;
            for (int i = 0; i < slotRows.length; i++)
            {
                slotRows[i].setAnimation(tokenIds[i], false, true);
                slotRows[i].refresh();
            }
            GameCanvas.lastKeyCode = 0;
            break;
        case -40:
            step = 0;
            break;
        case -30:
            pageTime = 0;
            step = 1;
            break;
        case -10:
            if (progress.leftSide != progress.noSide)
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
    
    public final boolean update()
    {
        pageTime += Timer.delta;
        switch (stage)
        {
        case -90:
            GameMain.instance.setCenterSoftkey(865L);
            // 8 is the fire game action
            if (GameCanvas.gameAction == 8)
            {
                if (messagePanel != null)
                {
                    messagePanel = null;
                }
                GameCanvas.lastKeyCode = 0;
                pageTime = 0;
                stage = -50;
            }
            break;
        case -80:
            if (!this.progress.animating)
            {
                setStage((byte) -10);
            }
            break;
        case -60:
            GameMain.instance.setCenterSoftkey(883L);
            if (highlightX == -1)
            {
                highlightX = ((Image) iconsA[0].data).getWidth() - 2 + GameMain.instance.buttonWidth;
            }
            else if (highlightX != 0)
            {
                highlightRest += 50 * Timer.delta;
                highlightX -= highlightRest / 1000;
                highlightRest %= 1000;
                if (highlightX < 0)
                {
                    highlightX = 0;
                }
            }
            if (GameCanvas.gameAction == 8)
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
            if (GameMain.instance.loadingText != null)
            {
                GameMain.instance.loadingText = null;
                GameMain.instance.progress = 100;
            }
            if (GameCanvas.gameAction == 8)
            {
                return true;
            }
            break;
        case -58:
            setStage((byte) -59);
            break;
        case -50:
        {
            int timeLeft = (pageTimes[pageIndex] - pageTime) / 1000;
            timerText[2] = (char) ('0' + timeLeft / 10);
            timerText[3] = (char) ('0' + timeLeft % 10);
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
                slotActors[selectedIndex].children[1].children[0].setPalette((short) 0);
                slotActors[selectedIndex].children[1].children[0].refresh();
                if (!progress.isPreview)
                {
                    if (selectedIndex == answerSlot)
                    {
                        elapsed += 20;
                    }
                    else if (GameMain.instance.battle.mode != 2)
                    {
                        elapsed += 5;
                    }
                }
                setStage((byte) -60);
            }
            if (pageTime >= pageTimes[pageIndex])
            {
                resultCode = 3;
                setStage((byte) -60);
            }
            break;
        }
        case -40:
            
            for (int i = 0; i < cellActors.length; i++)
            {
                cellActors[i].setAnimation(cellIds[i], false, true);
                cellActors[i].refresh();
            }
            cellActors[selectedCell].setAnimation(10, false, true);
            cellActors[selectedCell].refresh();
            rowActors[selectedCell].children[0].setPalette((short) 0);
            rowActors[selectedCell].children[0].refresh();
            if (step++ >= 1)
            {
                if (progress.isPreview)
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
            
            int timeLeft = (pageDurations[pageIndex] - pageTime) / 1000;
            timerText[2] = (char) ('0' + timeLeft / 10);
            timerText[3] = (char) ('0' + timeLeft % 10);
            
            if (pageModes[pageIndex] > 0)
            {
                final int speed = pageSpeeds[pageIndex] * pageModes[pageIndex] / pageCounts[pageIndex];
                final int step = pageTime / speed;
                final int baseIndex = step * pageModes[pageIndex];
                final int max = baseIndex + pageModes[pageIndex];
                for (int i = baseIndex; i < max && i < pageCounts[pageIndex]; i++)
                {
                    cellActors[i].setAnimation(cellIds[i], false, true);
                    cellActors[i].refresh();
                }
            }
            else if (pageInstant[pageIndex])
            {
                final int gap = pageDurations[pageIndex] / pageCounts[pageIndex];
                int i = pageTime / gap;
                if (i >= pageCounts[pageIndex])
                {
                    i = pageCounts[pageIndex] - 1;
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
            
            if (pageTime >= pageDurations[pageIndex])
            {
                setStage((byte) -40);
            }
            break;
        }
        case -20:
            setStage((byte) -30);
            break;
        case -10:
            GameMain.instance.setCenterSoftkey(883L);
            if (GameCanvas.gameAction == 8)
            {
                setStage((byte) -20);
                break;
            }
            blinkTicks++;
            if (blinkTicks >= 1)
            {
                blinkTicks = 0;
                blinkCol++;
                if (blinkCol >= 6)
                {
                    blinkCol = 0;
                    blinkRow++;
                    if (blinkRow >= pageCounts[pageIndex])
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
    private short baseX;
    private short baseY;
    private int highlightX = -1;
    private int highlightRest;
    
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
                        final int index = (i == selectedIndex ? 0 : 1);
                        final Resource[] icons = (i == answerSlot ? iconsB : iconsA);
                        final int headerX = slotActors[i].x + slotActors[i].sprite.width - highlightX;
                        final int headerY = slotActors[i].y + (slotActors[i].sprite.height >> 1);
                        
                        final int minY = slotActors[i].y + ((slotActors[i].sprite.height - ((Image) iconsA[0].data).getHeight()) >> 1);
                        final int maxW = ((Image) iconsB[0].data).getWidth() - 2;
                        int deltaX = (((Image) iconsB[0].data).getWidth() - ((Image) iconsA[0].data).getWidth()) >> 1;
                        GameMain.instance.drawButton(headerX, minY, maxW, 23);
                        int y = headerY;
                        if (icons == iconsB)
                        {
                            y -= (((Image) iconsB[0].data).getHeight() - ((Image) iconsA[0].data).getHeight());
                            deltaX = -highlightX;
                        }
                        Draw.drawImage(icons[index], headerX + 1 + deltaX, y + 0);
                    }
                }
            }
            else if (stage != -90)
            {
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
                    final int sx =messagePanel.x - GameMain.instance.textPad;
                    final int sy = messagePanel.y - GameMain.instance.lineHeight;
                    final int sw =  messagePanel.width + (GameMain.instance.textPad << 1);
                    final int sh =  messagePanel.height + (GameMain.instance.lineHeight << 1);
                    GameMain.instance.drawFrame(sx, sy, sw, sh, 0);
                    messagePanel.paint();
                }                
            }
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
            cursorActor.draw(hintX[blinkRow][blinkCol], hintY[blinkRow][blinkCol], false, false);
            for (int i = 0; i < blinkRow; i++)
            {
                rowActors[i].render(false);
            }
            
        }
         
    }
    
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
    
    public final void load()
    {
        if (pageOffsets != null)
        {
            return;
        }
        Resource r =ResourceLoader.load((short) 6151, 125);
        BinaryBuffer in = (BinaryBuffer) r.data;
        final int length = in.readByte();
        pageOffsets = new short[length];
        pageDurations = new short[length];
        pageTimes = new short[length];
        pageCounts = new byte[length];
        pageStyles = new byte[length];
        pageModes = new byte[length];
        pageSpeeds = new short[length];
        pageInstant = new boolean[length];
        for (int i = 0; i < length; i++)
        {
            pageOffsets[i] = in.readShort();
            pageDurations[i] = in.readShort();
            pageTimes[i] = in.readShort();
            byte b = in.readByte();
            pageCounts[i] = (byte) (((b >> 0) & 0x03) + 4);
            pageStyles[i] = (byte) ((b >> 2) & 0x03);
            pageInstant[i] = ((b >> 7) & 0x01) != 0;
            pageModes[i] = (byte) ((b >> 4) & 0x07);
            if (pageModes[i] > 0)
            {
                pageSpeeds[i] = in.readShort();
            }
        }
        ResourceLoader.release(r.id);
    }
}
