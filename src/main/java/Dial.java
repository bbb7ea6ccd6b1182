/*
 * Runs a dial minigame in which a spinning needle must be stopped in a target quarter of the dial.
 * advance() is called repeatedly to load level data, icons and text, then starts the round. After
 * that, isFinished() runs once per frame: it moves through the stages, turns the needle and
 * scores, and paint() draws whichever stage is current. The round reads from and writes to shared
 * state on GameMain.instance and on the BattleScreen it picks up in its first loading step. It
 * saves its running points into one of four stat slots chosen by the campaign and bonus flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Third minigame: stop the needle of a four-sector dial (labels 1..4) in the
 * target sector. Keys 1..4 or FIRE stop it. Same protocol as BattleScene and
 * LevelScreen; level table 6153, sin table 6150 (scale 16384).
 */
public final class Dial
{
    private static final byte STAGE_MOVE = -80;     // wait for the page to scroll to the partner
    private static final byte STAGE_SHOW = -10;     // needle turns, clock runs
    private static final byte STAGE_RESULT = -60;   // result icons; FIRE or 1.5 s
    private static final byte STAGE_LOAD = -58;
    private static final byte STAGE_PREPARE = -59;  // store, save; FIRE ends the round

    /**
     * A quarter turn is 90000, so angle / 90000 gives the sector 0..3 clockwise from the top; for
     * example, 135000 gives sector 1.
     */
    private static final int FULL_TURN = 360000;    // needle angle in millidegrees, 0 = up, clockwise
    private static final int RESULT_MS = 1500;

    public boolean useStartLevel;
    public int startLevel;
    public int points;
    public int lane;

    /**
     * These four arrays run in parallel with one entry per level, and thresholds[i] is the score
     * needed to reach level i.
     */
    public short[] thresholds;
    private short[] timeLimits;
    private short[] turnTimes;
    private byte[] flags;

    int level;
    int target;
    /**
     * Stays -1 until the needle is stopped or time runs out, so no sector is highlighted as
     * stopped.
     */
    int stopped = -1;
    int angle;
    private int turnMs;
    private int elapsed;
    private byte stage = -1;
    private byte step;
    private byte resumeStep;
    private boolean loaded;
    private BattleScreen battle;

    private Resource[] otherIcons;
    private Resource[] targetIcons;
    private char[][] labels;
    private char[] clockText;
    private int clockWidth;
    private int centerX, centerY, radius;

    public Dial()
    {
    }

    public final void init()
    {
        // The sine table is loaded on every call, but the level table below is read only once per
        // instance.
        MathUtil.loadSinTable((short) 6150);
        if (thresholds != null)
            return;
        // The record layout is a byte count, then per level a short threshold, a short time limit
        // in ms, a short turn time in ms and a flags byte (bit 1 reverses the needle, bit 2 moves
        // the target).
        Resource r = ResourceLoader.load(6153, 125);
        BinaryBuffer in = (BinaryBuffer) r.data;
        int n = in.readByte();
        thresholds = new short[n];
        timeLimits = new short[n];
        turnTimes = new short[n];
        flags = new byte[n];
        for (int i = 0; i < n; i++)
        {
            thresholds[i] = in.readShort();
            timeLimits[i] = in.readShort();
            turnTimes[i] = in.readShort();
            flags[i] = in.readByte();
        }
        ResourceLoader.release(r.id);
    }

    public final int advance()
    {
        System.gc();
        switch (step)
        {
        case 1:
            battle = GameMain.instance.battle;
            init();
            break;
        case 2:
            // Points come from the save only on the first load; after a resume, loaded is true and
            // the in-round points are kept.
            if (!battle.isTutorial && !loaded)
                points = readSlot();
            if (battle.isTutorial)
                level = 0;
            else if (useStartLevel)
                level = startLevel;
            else
                for (level = 0; level + 1 < thresholds.length && points >= thresholds[level + 1]; level++)
                    ;
            // These clamps matter for startLevel, which is not checked against the table.
            if (level >= thresholds.length)
                level = thresholds.length - 1;
            if (level < 0)
                level = 0;
            useStartLevel = false;
            break;
        case 3:
            loadIcons();
            break;
        case 4:
            labels = new char[4][];
            for (int i = 0; i < 4; i++)
                labels[i] = new char[] { (char) ('1' + i) };
            clockText = new char[] { '0', ':', '0', '0' };
            clockWidth = ((Font) GameMain.fonts[0].data).stringWidth(clockText, 0, 4) + 5;
            break;
        case 5:
            target = MathUtil.randomInRange(0, 3);
            // The mode is clamped to 0..2 to index difficultySpeeds, which scales the turn time in
            // percent; for example, 4000 ms at 80 gives 3200 ms per turn.
            int mode = battle.mode < 0 ? 0 : battle.mode > 2 ? 2 : battle.mode;
            turnMs = turnTimes[level] * BattleScreen.difficultySpeeds[mode] / 100;
            break;
        }
        // Successive calls return 0, 20 ... 100 and then 120 on the seventh call, which also
        // starts the round, so a value above 100 means done.
        int n = step++ * 100 / 5;
        if (step > 6)
        {
            step = 0;
            loaded = true;
            setStage(STAGE_SHOW);
        }
        return n;
    }

    public final boolean isFinished()
    {
        // Counts on every call in every stage; setStage zeroes it only on entering SHOW and
        // RESULT.
        elapsed += Timer.delta;
        switch (stage)
        {
        case STAGE_MOVE:
            if (!battle.animating)
                setStage(STAGE_SHOW);
            break;
        case STAGE_SHOW:
        {
            // Gives the remaining whole seconds as two digits for the clock; for example, a 12000
            // ms limit after 3500 ms shows 0:08.
            int t = (timeLimits[level] - elapsed) / 1000;
            if (t < 0)
                t = 0;
            clockText[2] = (char) ('0' + t / 10);
            clockText[3] = (char) ('0' + t % 10);
            turn(Timer.delta);
            int key = GameCanvas.lastKeyCode;
            // Clearing the key means one press is handled only once.
            GameCanvas.lastKeyCode = 0;
            if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM4 || GameCanvas.gameAction == Canvas.FIRE)
                score(angle / 90000);
            else if (elapsed >= timeLimits[level])
                score(-1);
            break;
        }
        case STAGE_RESULT:
            GameMain.instance.setCenterSoftkey(883L);
            if (GameCanvas.gameAction == Canvas.FIRE || elapsed >= RESULT_MS)
            {
                if (battle.isTutorial)
                {
                    // In the tutorial the stage is assigned directly, so the PREPARE setup with
                    // writeSlot and save never runs.
                    stage = STAGE_PREPARE;
                    GameMain.instance.progress = 100;
                }
                else
                    setStage(STAGE_LOAD);
            }
            break;
        case STAGE_LOAD:
            setStage(STAGE_PREPARE);
            break;
        case STAGE_PREPARE:
            GameMain.instance.setCenterSoftkey(865L);
            if (GameMain.instance.loadingText != null)
            {
                GameMain.instance.loadingText = null;
                GameMain.instance.progress = 100;
            }
            // This is the only stage that can end the round, and only when FIRE is pressed.
            return GameCanvas.gameAction == Canvas.FIRE;
        }
        return false;
    }

    /** Moves the needle; a moving target jumps to another sector at every full turn. */
    private final void turn(int ms)
    {
        // Caps one step at a second's worth of turning, so a long pause does not fling the needle.
        if (ms > 1000)
            ms = 1000;
        // The division happens first and truncates; for example, turnMs 3200 gives 112 per ms, so
        // a 16 ms frame moves the needle 1792.
        int d = FULL_TURN / turnMs * ms;
        angle += (flags[level] & 1) != 0 ? -d : d;
        if (angle >= FULL_TURN || angle < 0)
        {
            angle = angle < 0 ? angle + FULL_TURN : angle - FULL_TURN;
            if ((flags[level] & 2) != 0)
                target = (target + MathUtil.randomInRange(1, 3)) & 3;
        }
    }

    /** Sector -1 = time out. Same lanes as LevelScreen: 1 = +20, 2 = +10, 0 = +5, 3 = none. */
    private final void score(int sector)
    {
        stopped = sector;
        int gained = 0;
        if (sector < 0)
            lane = 3;
        else if (sector == target)
        {
            lane = 1;
            gained = 20;
        }
        else if (((sector - target) & 1) != 0)
        {
            lane = 2;
            gained = 10;
        }
        else
        {
            lane = 0;
            gained = battle.mode != 2 ? 5 : 0;
        }
        if (!battle.isTutorial)
            points += gained;
        setStage(STAGE_RESULT);
    }

    private final void setStage(byte s)
    {
        stage = s;
        switch (s)
        {
        case STAGE_MOVE:
            battle.speakingSide = battle.sideRight;
            battle.animating = true;
            break;
        case STAGE_SHOW:
            // SHOW sends the round to MOVE until the right side is speaking; MOVE sets that side,
            // so the next SHOW once the animation ends proceeds.
            if (battle.speakingSide != battle.sideRight)
            {
                setStage(STAGE_MOVE);
                return;
            }
            // Resets the input, layout, clock and needle for each new round.
            GameCanvas.lastKeyCode = 0;
            GameMain.instance.setCenterSoftkey(0L);
            layout();
            elapsed = 0;
            angle = 0;
            stopped = -1;
            break;
        case STAGE_RESULT:
            elapsed = 0;
            break;
        case STAGE_LOAD:
            if (level != thresholds.length - 1 && lane != 3)
            {
                if (GameMain.saveAvailable)
                    showBar(840, 0);
                return;
            }
            // Last level or time out: nothing to save.
            stage = STAGE_PREPARE;
            GameMain.instance.progress = 100;
            break;
        case STAGE_PREPARE:
            // Stores into the same slot that readSlot reads, truncating points to a short.
            writeSlot();
            if (GameMain.saveAvailable)
            {
                GameMain.instance.save();
                showBar(848, 50);
            }
            break;
        }
    }

    private final int readSlot()
    {
        GameMain m = GameMain.instance;
        return m.campaignB ? (m.bonusMode ? m.bonusBStat2 : m.campaignBStat2) : (m.bonusMode ? m.bonusAStat2 : m.campaignAStat2);
    }

    private final void writeSlot()
    {
        GameMain m = GameMain.instance;
        if (m.campaignB)
        {
            if (m.bonusMode)
                m.bonusBStat2 = (short) points;
            else
                m.campaignBStat2 = (short) points;
        }
        else if (m.bonusMode)
            m.bonusAStat2 = (short) points;
        else
            m.campaignAStat2 = (short) points;
    }

    private final void showBar(int textId, int progress)
    {
        GameMain m = GameMain.instance;
        char[] s = GameMain.getText(textId);
        Draw.font = (Font) GameMain.fonts[0].data;
        // Vertically centres the bar and its text in the bottom area below the battle image.
        m.progressBarY = battle.imageHeight + ((GameMain.bottomHeight - 3 - 1 - 1) >> 1);
        m.progressBarWidth = GameCanvas.width - 10;
        m.progressTextY = battle.imageHeight + ((GameMain.bottomHeight - Draw.fontHeight()) >> 1);
        m.progressTextX = (GameCanvas.width - Draw.stringWidth(s, 0, s.length)) >> 1;
        m.loadingText = s;
        m.progress = progress;
    }

    /** The dial fills the space between the two characters, under the clock box. */
    private final void layout()
    {
        // The character edges are shifted by the battle scroll so the dial sits in the screen gap
        // between them.
        int left = battle.leftCharacter.rightEdge() + battle.scrollOffset;
        int right = battle.rightCharacter.leftEdge() + battle.scrollOffset;
        if (right - left < 40)
        {
            left = 0;
            right = GameCanvas.width;
        }
        int top = 2 + GameMain.instance.buttonHeight;
        int bottom = GameCanvas.height - GameMain.bottomHeight;
        // For example, a gap from 60 to 180 and a height from 20 to 200 give centre (120, 110) and
        // a radius of min(120, 180) / 2 − 4 = 56.
        radius = Math.max(12, (Math.min(right - left, bottom - top) >> 1) - 4);
        centerX = (left + right) >> 1;
        centerY = (top + bottom) >> 1;
    }

    public final void paint(Graphics g)
    {
        if (stage == STAGE_SHOW)
        {
            drawDial(g, false);
            Draw.font = (Font) GameMain.fonts[0].data;
            GameMain.instance.drawButton(0, 2, clockWidth, 0);
            GameMain.drawText(clockText, 0, 4, 5, 2 + GameMain.instance.textOffsetY);
        }
        else if (stage == STAGE_RESULT || stage == STAGE_LOAD || stage == STAGE_PREPARE)
        {
            drawDial(g, true);
            if (GameMain.instance.loadingText != null)
            {
                Draw.font = (Font) GameMain.fonts[0].data;
                GameMain.instance.drawLoadingBar();
            }
        }
    }

    private final void drawDial(Graphics g, boolean result)
    {
        int r = radius;
        g.setColor(0);
        g.fillArc(centerX - r - 2, centerY - r - 2, 2 * r + 4, 2 * r + 4, 0, 360);
        for (int k = 0; k < 4; k++)
        {
            // The target colour takes priority over the stopped colour, and the other sectors
            // alternate between two blues.
            g.setColor(k == target ? 0xE8B830 : k == stopped ? 0x7088C8 : (k & 1) == 0 ? 0x4060A0 : 0x30487C);
            // fillArc counts degrees counter-clockwise from three o'clock, so sector 0 covers the
            // upper right and each later k moves a quarter clockwise, matching the needle's
            // sectors.
            g.fillArc(centerX - r, centerY - r, 2 * r, 2 * r, -90 * k, 90);
        }
        g.setColor(0);
        g.drawLine(centerX, centerY - r, centerX, centerY + r);
        g.drawLine(centerX - r, centerY, centerX + r, centerY);

        for (int k = 0; k < 4; k++)
        {
            // Places each label or icon at 60% of the radius on the sector's 45° midline, with y
            // subtracted because the screen y axis points down.
            int x = centerX + r * 6 / 10 * MathUtil.sin(k * 90 + 45) / 16384;
            int y = centerY - r * 6 / 10 * MathUtil.cos(k * 90 + 45) / 16384;
            if (result && otherIcons != null)
            {
                // Index 0 marks the sector where the needle stopped, and the target sector uses
                // its own icon pair.
                Resource icon = (k == target ? targetIcons : otherIcons)[k == stopped ? 0 : 1];
                Image im = (Image) icon.data;
                Draw.drawImage(icon, x - (im.getWidth() >> 1), y - (im.getHeight() >> 1));
            }
            else
            {
                Draw.font = (Font) GameMain.fonts[2].data;
                Draw.shadowFont = (Font) GameMain.fonts[1].data;
                GameMain.drawText(labels[k], 0, 1, x - (Draw.stringWidth(labels[k], 0, 1) >> 1), y - (Draw.fontHeight() >> 1));
            }
        }

        int a = angle / 1000;
        int tipX = centerX + (r - 3) * MathUtil.sin(a) / 16384;
        int tipY = centerY - (r - 3) * MathUtil.cos(a) / 16384;
        g.setColor(0xFFFFFF);
        g.drawLine(centerX, centerY, tipX, tipY);
        // The two offset lines make the needle a few pixels thick.
        g.drawLine(centerX + 1, centerY, tipX + 1, tipY);
        g.drawLine(centerX, centerY + 1, tipX, tipY + 1);
        g.setColor(0xA02020);
        g.fillArc(centerX - 4, centerY - 4, 8, 8, 0, 360);
    }

    private final void loadIcons()
    {
        // Loading only when the field is null avoids taking a second cache use on each call.
        if (otherIcons == null)
            otherIcons = new Resource[] { ResourceLoader.load(5161, 1), ResourceLoader.load(337318953, 1) };
        if (targetIcons == null)
            targetIcons = new Resource[] { ResourceLoader.load(5160, 1), ResourceLoader.load(337318952, 1) };
    }

    public final void unload()
    {
        // Resetting loaded makes the next advance() read the points from the save again, while the
        // level table stays cached.
        dispose();
        labels = null;
        clockText = null;
        step = 0;
        stage = -1;
        loaded = false;
    }

    /** Pause: frees the icons, keeps the round. */
    public final void dispose()
    {
        // Each release gives back the one cache use taken by loadIcons.
        for (int i = 0; i < 2; i++)
        {
            if (otherIcons != null)
                ResourceLoader.release(otherIcons[i].id);
            if (targetIcons != null)
                ResourceLoader.release(targetIcons[i].id);
        }
        otherIcons = null;
        targetIcons = null;
    }

    /** Resume: reloads the icons; > 100 when done. */
    public final int reloadStep()
    {
        // Successive calls return 0, 100 and then 200 before resetting, and the icons are reloaded
        // in the second call.
        if (resumeStep == 1)
            loadIcons();
        int n = resumeStep++ * 100;
        if (resumeStep > 2)
            resumeStep = 0;
        return n;
    }
}
