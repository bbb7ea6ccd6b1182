/*
 * Runs a scripted scene between two characters. The caller calls update() repeatedly to load it,
 * one state per call: the page image and both characters are composed, the text boxes are laid
 * out, and the last state enters the script through start(). Each frame the caller then calls
 * isDone(), which reads keys, walks script steps through enterStep, runStep and findStep, and
 * drives the battleScene, levelScreen and dial mini-games, while paint() draws from the same
 * fields. restart() followed by repeated advance() reuses the loaded page for another mode.
 * releaseForPause() and reloadStep() free and reload the running mini-game, and dispose() releases
 * everything.
 */
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are shared by the loader, the per-frame logic and paint. The layout fields written by
 * update or advance must be set before isDone or paint run, and scriptFlags must exist before
 * restart clears it.
 */
public final class BattleScreen {

    /**
     * Index of the next loading state for update and advance; restart sets it back to 0 so advance
     * can replay its own sequence.
     */
    private int state = 0;
    /**
     * Progress returned by update and advance: twice or eight times the state just run, or 100
     * once the states are exhausted, which also stops state from growing.
     */
    private int result = 0;

    // Tutorial: fixed opponent and a single scripted branch
    public boolean isTutorial = false;
    /**
     * In the tutorial, selects which operand of the root's first step start() enters.
     */
    public byte tutorialId = 0;

    /**
     * A world of -1 given to the constructor marks the tutorial and is replaced by 0; other values
     * index the campaign tables and floorImageIds.
     */
    public int world;
    /**
     * Selects the root entry in start() and the top display: 0 has no bar, 1 shows the pip bar
     * driven by counters[1], and 2 shows the duel track.
     */
    public int mode;
    public int level;
    /**
     * Packed part selection for the partner character, read three bits at a time in the loading
     * states; it becomes rightPattern.
     */
    public int partnerStyle;
    public int scriptId;
    public boolean campaignA = false;

    /**
     * Outputs of isDone: finished is set when the script runs out, when a type 1 step runs or when
     * a cheat applies; won is then settled according to mode.
     */
    public boolean finished = false;
    public boolean won = false;

    // Script data and its step index table
    private Resource script;
    /**
     * The 26 shorts read from the head of the script. Together with stepBase, the buffer offset
     * just past them, every ScriptOp.create call uses this pair to reach a step by index.
     */
    private short[] stepTable;
    private int stepBase;

    /**
     * Step 0 of the script; its first, second and third fields give the entry steps for modes 0, 1
     * and 2.
     */
    private ScriptOp rootStep;
    // Page image the characters are drawn onto
    private Resource pageImage;

    /**
     * Stack of Vectors of menu options. pushChoices adds to and reads the top one, removeChoice
     * deletes the picked option, and an empty top is popped to fall back to the menu beneath.
     */
    private Stack stepStack;
    /**
     * The step whose type drives isDone and paint; null means the script has no step to run.
     */
    private ScriptOp activeStep;
    /**
     * Most recent text or choice step seen by runStep; isDone re-enters it when activeStep becomes
     * null, so the last line stays on screen as the scene ends.
     */
    private ScriptOp lastStep;
    /**
     * Option picked in the last menu, removed from its menu when a type 9 step runs.
     */
    private ScriptOp chosenStep;
    /**
     * Options of the menu now shown, in the same order as their choiceViews pagers and tabs.
     */
    private ScriptOp[] stepChoices;
    /**
     * Caller saved by a type 12 step; runStep resumes it once the called branch offers no next
     * step. Only one level is held, so a nested type 12 overwrites it.
     */
    private ScriptOp pendingStep;

    /**
     * Store of 128 script flags. A type 3 step with value 0 sets one, and findStep filters type 3
     * steps with value 1 against them.
     */
    public byte[] scriptFlags;

    /**
     * Script counters written by type 2 steps; counters[1] is clamped to 0..5 and feeds the mode 1
     * bar and its win test.
     */
    public int[] counters = new int[4];

    // Text view currently shown
    private TextPager textView;

    /**
     * messageView lays out spoken text. choiceViews holds one pager per menu option, so a menu can
     * show at most four options. choiceIndex is the highlighted one and wraps at both ends.
     */
    private TextPager messageView;
    private TextPager[] choiceViews;
    private int choiceIndex = 0;

    /**
     * Left character. Layers 0, 1, 2 and 4 are painted into pageImage during loading and then
     * removed, while layers 3, 5 and 6 stay attached so that layers 3 and 5 can be swapped for
     * expressions.
     */
    public Actor leftCharacter;
    /**
     * Packed selection: bits 0-2 give the palette of layers 0 and 4, bits 3-5 layer 1, bits 6-8
     * its palette, bits 9-11 layers 2 and 6, bits 12-14 their palette, bits 15-17 layer 3, bits
     * 18-20 its palette, bits 21-23 layer 4, bits 24-26 layer 5 and bits 27-29 its palette; bit 30
     * forces entry 8 for layers 2 and 6.
     */
    private int leftPattern;
    private short leftSkin;
    /**
     * Indexed [layer][0] for layer ids and [layer][1] for palette ids, each by a 3-bit field of
     * leftPattern.
     */
    private short[][][] leftTable;

    /**
     * Right counterpart of the left character fields; this character is placed at the page's right
     * edge and is mirrored.
     */
    public Actor rightCharacter;
    private int rightPattern;
    private short rightSkin;
    private short[][][] rightTable;

    /**
     * Side that spoke last: 0 after left-side text or a menu, the step's own value after type 6, 1
     * after a mini-game, and 2 at start. A text step scrolls the page only when its speaker
     * differs from this value.
     */
    private int turnOwner = 2;
    /**
     * Set by type 7 steps and cleared when FIRE passes their last page; while it is set, the box
     * shows extraIcon instead of the hand icon.
     */
    private boolean awaitingInput = false;
    /**
     * True while a menu is shown; paintBanner then draws the option tabs and uses the menu frame
     * style.
     */
    private boolean choosing = false;

    /**
     * Width of tabFrame0, used as the border on each side of every text box; text padding is this
     * width plus 4, on both sides.
     */
    private int bannerWidth;
    /**
     * Height of six text lines plus padding. Text boxes never shrink below it, and menu boxes
     * never shrink below it less one tab row.
     */
    private int minBoxHeight;
    /**
     * Space from topY down to 4 pixels above the page bottom, rounded down to whole lines, with
     * padding added back.
     */
    private int textHeight;
    /**
     * Height for option text from bottomY to the page bottom, rounded down to whole lines.
     */
    private int choiceHeight;

    /**
     * Box x and width beside each character, in page coordinates; clampScroll and finishScroll
     * copy the speaker's pair into originX and boxWidth.
     */
    private int leftBoxX = 0;
    private int leftBoxWidth = 0;
    private int rightBoxX = 0;
    private int rightBoxWidth = 0;
    /**
     * topY is the top of the text box; bottomY, one tab row lower, is the top of the menu box.
     */
    private int topY = 0;
    private int bottomY = 0;
    private int boxWidth = 0;
    private int boxHeight = 0;
    /**
     * Current box position; originY is topY for text and bottomY for menus.
     */
    private int originX = 0;
    private int originY = 0;

    /**
     * Size of the composed page image, read in loading state 4.
     */
    public int imageWidth;
    public int imageHeight;

    /**
     * Label for the progress bar, fetched once and kept across restarts.
     */
    private char[] loadingLabel = null;

    /**
     * +1 when the left character speaks and -1 for the right one; scrollStep uses it as the scroll
     * direction.
     */
    public int speakingSide = 1;
    public int sideLeft = 1;
    public int sideRight = -1;

    /**
     * True while the page scrolls toward a new speaker; the text and the box stay hidden until it
     * stops.
     */
    public boolean animating = false;
    /**
     * Horizontal page offset. It ranges from scrollMin (GameCanvas.width - imageWidth, negative
     * when the page is wider than the screen) for the right speaker up to scrollMax 0 for the left
     * speaker.
     */
    public int scrollOffset = 0;
    /**
     * Sub-pixel remainder of scrolling, in thousandths of a pixel.
     */
    private int scrollRest;

    private int scrollMin;
    private int scrollMax;

    /**
     * Half period of the blink of the arrows and corner brackets: eight frame delays.
     */
    private static final int blinkPeriod = GameCanvas.frameDelay << 3;
    private int blinkTimer;
    private boolean blinkOn = false;

    /**
     * Wait before isDone calls start() again while no step is active; timeLeft counts down from it
     * by Timer.delta.
     */
    private static int maxTimeValue = 750;
    private int timeLeft = maxTimeValue;

    /**
     * Half period of the pip pulse shown after counters[1] changes to 3 or less; holdTimer limits
     * the pulse to 2500 delta units.
     */
    private static final int pulsePeriodBase = GameCanvas.frameDelay << 2;
    private int holdTimer;
    private int pulseTimer;
    private boolean pulseOn = false;

    /**
     * A barTarget of -1 hides the extra bar. Otherwise barX slides down to barTarget at 25 pixels
     * per 1000 delta units, barRest keeps the remainder, and the bar is drawn at barRight - barX.
     */
    private int barTarget = -1;
    private int barX;
    private int barRest;
    /**
     * Track geometry for modes 1 and 2; trackBottom is the highest point at which the text box may
     * start.
     */
    private int trackX;
    private int trackY;
    private int trackBottom;
    private int trackWidth;
    private int barY;
    private int barRight;
    private int barMaxX;

    /**
     * Five colours drawn as nested bands over the duel track: band i starts i pixels lower and is
     * 2i pixels shorter than the 10-pixel track.
     */
    private static final int[] gradientColors = {
        16777215, 0, 16777215, 7646154, 538969
    };

    /**
     * Small copies of both characters moved along the duel track; leftFigure is mirrored, like
     * rightCharacter.
     */
    private Actor leftFigure;
    private Actor rightFigure;
    /**
     * Actor 6166, placed at random spots within startX..endX and endY..startY once the left figure
     * reaches targetX.
     */
    private Actor bannerCharacter;

    private int startX;
    private int endX;
    private int startY;
    private int endY;
    // Duel character positions are 16.16 fixed point
    private int initialX;
    /**
     * targetX puts the left figure's right edge, and targetRightX the right figure's left edge, at
     * the track centre. deltaX and deltaRightX are the full distances each figure travels, and
     * both are positive.
     */
    private int targetX;
    private int deltaX;
    private int initialRightX;
    private int deltaRightX;
    private int targetRightX;

    /**
     * Per-round destinations in 16.16; -1 means they are not yet computed for the current phase 3.
     */
    private int animX = -1;
    private int animRightX = -1;
    /**
     * For type 13, phase 0 starts loading, 1 continues it, 2 plays and 3 animates the result; for
     * types 14-17, phase 0 loads and phase 1 plays. subPhase picks battleScene, levelScreen or
     * dial, and subStep counts the rounds within it.
     */
    private byte phase;
    private byte subPhase;
    private byte subStep;
    /**
     * Added to GameMain's rollOffset to give fightLevel, the level at which each type 13 game is
     * loaded.
     */
    private byte fightBaseLevel = 3;
    private byte fightLevel = -1;
    public static final byte[] difficultySpeeds = { 100, 90, 80 };

    /**
     * Mode 0 starts this at 40, and types 14-17 subtract the points each game earns; mode 0 is won
     * at 0 or below. Type 13 instead replaces it with rollBudget and compares pointsGained against
     * it.
     */
    private int pointsGoal;
    private int pointsGained;
    /**
     * Score of the running game at the moment its loading finished, so that only points earned in
     * this game count.
     */
    private int pointsBefore;

    private BattleScene battleScene;
    private LevelScreen levelScreen;
    private Dial dial;

    /**
     * Campaign stats copied during loading; a lost scene writes them back.
     */
    private short savedStat0;
    private short savedStat1;
    private short savedStat2;

    /**
     * Pairs added to the layer 3 and layer 5 base ids to change the expression, indexed by a
     * step's value or count. Example: index 5 adds 4 to layer 3 and 5 to layer 5; an index above 5
     * is out of range.
     */
    public static final int[][] stepOffsets = {
        {
            0, 0
        }, {
            1, 1
        }, {
            4, 4
        }, {
            2, 2
        }, {
            3, 3
        }, {
            4, 5
        }
    };

    /**
     * Indexed by world in loading state 2; with a single entry, only world 0 has a floor image.
     */
    public static final int[] floorImageIds = {
        8193
    };

    public static final int[] worldNameIds = {
        1195, 1204, 1208, 1216
    };

    public static final int[] difficultyNameIds = {
        1222, 1226, 1236
    };

    /**
     * Picks the partner pattern and script from the campaign tables, or fixed values for the
     * tutorial, and assigns a skin, pattern and table to each side. Campaign A puts skin 1122 on
     * the left and 110 on the right, and campaign B the reverse. Nothing is loaded until update
     * runs.
     */
    public BattleScreen(int worldIndex, int startMode, int levelIndex, boolean campaignA) {
        world = worldIndex;
        mode = startMode;
        this.campaignA = campaignA;

        if (world == -1) {
            world = 0;
            level = 0;
            isTutorial = true;
            // The tutorial uses fixed packed patterns and script 8192 instead of the tables.
            partnerStyle = campaignA ? 2117856 : 17192192;
            scriptId = 8192;
        } else {
            level = levelIndex;
            partnerStyle = (campaignA ? Constants.partnerStylesA : Constants.partnerStylesB)[world][level];
            scriptId = (campaignA ? Constants.scriptIdsA : Constants.scriptIdsB)[world][level];
        }

        if (campaignA) {
            leftSkin = 1122;
            // Bonus mode swaps the player's pattern for its bonus variant.
            leftPattern = !GameMain.instance.bonusMode ? Constants.bodyStyle : Constants.bonusBodyStyle;
            leftTable = Constants.actorTablesB;
            rightPattern = partnerStyle;
            rightSkin = 110;
            rightTable = Constants.actorTablesA;
        } else {
            leftSkin = 110;
            leftPattern = !GameMain.instance.bonusMode ? Constants.headStyle : Constants.bonusHeadStyle;
            leftTable = Constants.actorTablesA;
            rightPattern = partnerStyle;
            rightSkin = 1122;
            rightTable = Constants.actorTablesB;
        }
    }

    /**
     * Runs one loading state per call and returns state * 2, so states 0 to 20 report 0 to 40. The
     * call after state 20 reaches default and returns 100, which the caller treats as done, and
     * later calls keep returning 100.
     */
    public final int update() {
        System.gc();

        // Saved because several states redirect drawing into the page image; it is restored before
        // returning.
        Graphics g = Draw.graphics();

        switch (state) {
            case 0:
            case 20:
                break;

            case 1:
                pageImage = GameMain.loadSystemResource(1);
                break;

            case 2:
                // The floor is painted onto the bottom of the page image and released at once, so
                // only the composite stays loaded.
                Resource floorImg = ResourceLoader.load(floorImageIds[world], 1);
                ResourceLoader.collect();
                System.gc();
                Draw.setGraphics(((Image) pageImage.data).getGraphics());
                Draw.drawImage(floorImg, 0, GameCanvas.height - ((Image) floorImg.data).getHeight());
                ResourceLoader.release(floorImg.id);
                break;

            case 3:
                script = ResourceLoader.load(scriptId, 11);
                // Reads the 26-entry header in order, which leaves the buffer just past it; that
                // position becomes stepBase.
                stepTable = new short[26];
                for (int i = 0; i < 26; i++) {
                    stepTable[i] = ((BinaryBuffer) script.data).readShort();
                }
                stepBase = ((BinaryBuffer) script.data).getOffset();
                rootStep = ScriptOp.create(script, stepTable, stepBase, 0);
                break;

            case 4:
                imageWidth = ((Image) pageImage.data).getWidth();
                imageHeight = ((Image) pageImage.data).getHeight();
                // Negative when the page is wider than the screen, so scrolling to it shows the
                // page's right end.
                scrollMin = GameCanvas.width - imageWidth;
                scrollMax = 0;
                if (loadingLabel == null) {
                    loadingLabel = GameMain.getText(856);
                }
                // Places the progress bar and label in the bottom strip below the page. Shifts
                // bind more loosely than minus, so the label x is (screen width - label width) /
                // 2; for example (176 - 60) >> 1 = 58.
                GameMain.instance.progressBarY = imageHeight + (GameMain.bottomHeight - 3 - 1 - 1 >> 1);
                GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                GameMain.instance.progressTextY = imageHeight + (GameMain.bottomHeight - Draw.fontHeight() >> 1);
                GameMain.instance.progressTextX = GameCanvas.width - Draw.stringWidth(loadingLabel, 0, loadingLabel.length) >> 1;
                GameMain.instance.loadingText = loadingLabel;
                leftCharacter = new Actor(leftSkin);
                leftCharacter.enabled = true;
                break;

            case 5:
                // Parts added in states 5 to 7 are rendered permanently into the page image and
                // then detached; states 8 to 10 keep theirs attached so they can still change.
                leftCharacter.x = 0;
                // Stands the character with its bottom edge on the page bottom.
                leftCharacter.y = ((Image) pageImage.data).getHeight() - leftCharacter.bottomEdge();
                leftCharacter.setAnimation(leftSkin == 1122 ? 1 : 82, false, true);
                leftCharacter.attach(0, new Actor(leftSkin));
                leftCharacter.setLayer(0, 0, false);
                leftCharacter.children[0].setPalette((short) (byte) leftTable[0][1][leftPattern >> 0 & 7]);
                leftCharacter.attach(4, new Actor(leftSkin));
                leftCharacter.setLayer(4, leftTable[4][0][leftPattern >> 21 & 7], false);
                // Layer 4 takes the layer 0 palette from bits 0-2 rather than a palette from its
                // own row of leftTable.
                leftCharacter.children[4].setPalette((short) (byte) leftTable[0][1][leftPattern >> 0 & 7]);
                leftCharacter.refresh();
                Draw.setGraphics(((Image) pageImage.data).getGraphics());
                leftCharacter.render(false);
                leftCharacter.detach(0);
                leftCharacter.detach(4);
                break;

            case 6:
                leftCharacter.attach(1, new Actor(leftSkin));
                leftCharacter.setLayer(1, leftTable[1][0][leftPattern >> 3 & 7], false);
                // In the tutorial, the side wearing partnerStyle gets a fixed palette, 28 or 36
                // depending on skin, instead of the table entry.
                if (isTutorial && leftPattern == partnerStyle) {
                    leftCharacter.children[1].setPalette(leftSkin == 1122 ? (short) 28 : (short) 36);
                } else {
                    leftCharacter.children[1].setPalette((short) (byte) leftTable[1][1][leftPattern >> 6 & 7]);
                }
                leftCharacter.refresh();
                Draw.setGraphics(((Image) pageImage.data).getGraphics());
                leftCharacter.render(false);
                leftCharacter.detach(1);
                break;

            case 7:
                leftCharacter.attach(2, new Actor(leftSkin));
                // If bit 30 is set, entry 8 is chosen; otherwise bits 9-11 pick one of entries
                // 0-7.
                int partIdx = (leftPattern >> 30 & 1) == 0 ? (leftPattern >> 9 & 7) : 8;
                leftCharacter.setLayer(2, leftTable[2][0][partIdx], false);
                leftCharacter.children[2].setPalette((short) (byte) leftTable[2][1][leftPattern >> 12 & 7]);
                leftCharacter.refresh();
                Draw.setGraphics(((Image) pageImage.data).getGraphics());
                leftCharacter.render(false);
                leftCharacter.detach(2);
                break;

            case 8:
                leftCharacter.attach(3, new Actor(leftSkin));
                leftCharacter.setLayer(3, leftTable[3][0][leftPattern >> 15 & 7], false);
                leftCharacter.children[3].setPalette((short) (byte) leftTable[3][1][leftPattern >> 18 & 7]);
                leftCharacter.refresh();
                break;

            case 9:
                leftCharacter.attach(5, new Actor(leftSkin));
                leftCharacter.setLayer(5, leftTable[5][0][leftPattern >> 24 & 7], false);
                leftCharacter.children[5].setPalette((short) (byte) leftTable[5][1][leftPattern >> 27 & 7]);
                leftCharacter.refresh();
                break;

            case 10:
                leftCharacter.attach(6, new Actor(leftSkin));
                partIdx = (leftPattern >> 30 & 1) == 0 ? (leftPattern >> 9 & 7) : 8;
                leftCharacter.setLayer(6, leftTable[6][0][partIdx], false);
                leftCharacter.children[6].setPalette((short) (byte) leftTable[6][1][leftPattern >> 12 & 7]);
                leftCharacter.refresh();
                // Builds the small track figure from the same pattern and skin.
                leftFigure = GameMain.buildActor(null, leftPattern, leftSkin == 110, false);
                leftFigure.mirrored = true;
                break;

            case 11:
                rightCharacter = new Actor(rightSkin);
                rightCharacter.enabled = true;
                break;

            case 12:
                rightCharacter.mirrored = true;
                // Placed at the page's right edge and mirrored, opposite the left character at x
                // 0.
                rightCharacter.x = ((Image) pageImage.data).getWidth();
                rightCharacter.y = ((Image) pageImage.data).getHeight() - rightCharacter.bottomEdge();
                rightCharacter.setAnimation(rightSkin == 1122 ? 1 : 82, false, true);
                rightCharacter.attach(0, new Actor(rightSkin));
                rightCharacter.setLayer(0, 0, false);
                rightCharacter.children[0].setPalette((short) (byte) rightTable[0][1][rightPattern >> 0 & 7]);
                rightCharacter.attach(4, new Actor(rightSkin));
                rightCharacter.setLayer(4, rightTable[4][0][rightPattern >> 21 & 7], false);
                rightCharacter.children[4].setPalette((short) (byte) rightTable[0][1][rightPattern >> 0 & 7]);
                rightCharacter.refresh();
                Draw.setGraphics(((Image) pageImage.data).getGraphics());
                rightCharacter.render(false);
                rightCharacter.detach(0);
                rightCharacter.detach(4);
                break;

            case 13:
                rightCharacter.attach(1, new Actor(rightSkin));
                rightCharacter.setLayer(1, rightTable[1][0][rightPattern >> 3 & 7], false);
                if (isTutorial && rightPattern == partnerStyle) {
                    rightCharacter.children[1].setPalette(rightSkin == 1122 ? (short) 28 : (short) 36);
                } else {
                    rightCharacter.children[1].setPalette((short) (byte) rightTable[1][1][rightPattern >> 6 & 7]);
                }
                rightCharacter.refresh();
                Draw.setGraphics(((Image) pageImage.data).getGraphics());
                rightCharacter.render(false);
                rightCharacter.detach(1);
                break;

            case 14:
                rightCharacter.attach(2, new Actor(rightSkin));
                int partIdx2 = (rightPattern >> 30 & 1) == 0 ? (rightPattern >> 9 & 7) : 8;
                rightCharacter.setLayer(2, rightTable[2][0][partIdx2], false);
                rightCharacter.children[2].setPalette((short) (byte) rightTable[2][1][rightPattern >> 12 & 7]);
                rightCharacter.refresh();
                Draw.setGraphics(((Image) pageImage.data).getGraphics());
                rightCharacter.render(false);
                rightCharacter.detach(2);
                break;

            case 15:
                rightCharacter.attach(3, new Actor(rightSkin));
                rightCharacter.setLayer(3, rightTable[3][0][rightPattern >> 15 & 7], false);
                rightCharacter.children[3].setPalette((short) (byte) rightTable[3][1][rightPattern >> 18 & 7]);
                rightCharacter.refresh();
                break;

            case 16:
                rightCharacter.attach(5, new Actor(rightSkin));
                rightCharacter.setLayer(5, rightTable[5][0][rightPattern >> 24 & 7], false);
                rightCharacter.children[5].setPalette((short) (byte) rightTable[5][1][rightPattern >> 27 & 7]);
                rightCharacter.refresh();
                break;

            case 17:
                rightCharacter.attach(6, new Actor(rightSkin));
                partIdx2 = (rightPattern >> 30 & 1) == 0 ? (rightPattern >> 9 & 7) : 8;
                rightCharacter.setLayer(6, rightTable[6][0][partIdx2], false);
                rightCharacter.children[6].setPalette((short) (byte) rightTable[6][1][rightPattern >> 12 & 7]);
                rightCharacter.refresh();
                // Unlike leftFigure, this figure is not mirrored.
                rightFigure = GameMain.buildActor(null, rightPattern, rightSkin == 110, false);
                break;

            case 18:
                // Flag store for the 128 script flags; the first blink period starts here too.
                scriptFlags = Timer.createFlags(128);
                blinkTimer = blinkPeriod;
                break;

            case 19:
                if (mode == 1) {
                    // In mode 1 the track is three pip widths placed right after barCapA. barX
                    // starts at track width plus cap width, so the extra bar is drawn at barRight
                    // - barX = 0.
                    trackX = ((Image) GameMain.instance.barCapA.data).getWidth();
                    trackY = 3;
                    trackWidth = ((Image) GameMain.instance.pipEmpty.data).getWidth() * 3;
                    barY = trackY + (((Image) GameMain.instance.barCapA.data).getHeight() - ((Image) GameMain.instance.pipEmpty.data).getHeight() >> 1);
                    barRight = trackX + trackWidth;
                    barMaxX = ((Image) GameMain.instance.pipEmpty.data).getWidth() * 2 + ((Image) GameMain.instance.barCapA.data).getWidth();
                    barX = trackWidth + ((Image) GameMain.instance.barCapA.data).getWidth();
                    trackBottom = trackY + ((Image) GameMain.instance.barCapA.data).getHeight() + 2;
                } else if (mode == 2) {
                    // animationEnded starts true so that the first roaming update places the
                    // actor.
                    bannerCharacter = new Actor((short) 6166);
                    bannerCharacter.animationEnded = true;
                    trackX = 10;
                    trackWidth = GameCanvas.width - 20;
                    // Height of the shorter figure; the 10-pixel track is centred on it. For
                    // example, height 30 gives trackY = 3 + 10 = 13 and trackBottom 36.
                    short charHeight = (leftFigure.sprite.height < rightFigure.sprite.height ? leftFigure : rightFigure).sprite.height;
                    trackY = 3 + (charHeight - 10 >> 1);
                    trackBottom = 6 + charHeight;
                    // The shift applies after the sum, giving 16.16; for example, a track centre
                    // of 88 and a right edge of 12 give 76 << 16.
                    targetX = trackX + (trackWidth >> 1) - leftFigure.rightEdge() << 16;
                    targetRightX = trackX + (trackWidth >> 1) - rightFigure.leftEdge() << 16;
                    startX = trackX + (trackWidth >> 1) - leftFigure.sprite.halfWidth + bannerCharacter.rightEdge();
                    endX = trackX + (trackWidth >> 1) + rightFigure.sprite.halfWidth - bannerCharacter.rightEdge();
                    endY = 3 - bannerCharacter.topEdge();
                    startY = 3 + charHeight - bannerCharacter.bottomEdge();
                    // The figures start at the track ends, each half a trackEnd width in from its
                    // end.
                    leftFigure.x = trackX + (((Image) GameMain.instance.trackEnd.data).getWidth() >> 1) << 16;
                    leftFigure.y = 3 + (charHeight >> 1) - (leftFigure.bottomEdge() + leftFigure.topEdge() >> 1);
                    rightFigure.x = trackX + trackWidth - (((Image) GameMain.instance.trackEnd.data).getWidth() >> 1) << 16;
                    rightFigure.y = 3 + (charHeight >> 1) - (rightFigure.bottomEdge() + rightFigure.topEdge() >> 1);
                    bannerCharacter.x = startX;
                    bannerCharacter.y = endY;
                    initialX = leftFigure.x;
                    initialRightX = rightFigure.x;
                    deltaX = targetX - leftFigure.x;
                    deltaRightX = rightFigure.x - targetRightX;
                }
                // The box width starts at 115 and is narrowed so that the box plus 4 pixels fits
                // beside the character: a right edge of 70 on a 176-pixel screen gives 176 - 70 -
                // 4 = 102.
                rightBoxWidth = 115;
                leftBoxWidth = 115;
                if (leftBoxWidth + leftCharacter.rightEdge() + 4 > GameCanvas.width) {
                    leftBoxWidth = GameCanvas.width - leftCharacter.rightEdge() - 4;
                }
                leftBoxX = leftCharacter.rightEdge() + 2;
                // The box top goes 30 pixels above the character's head, but not above the bar
                // area: 2 in mode 0, trackBottom otherwise.
                originY = leftCharacter.topEdge() - 30;
                int barTopY = mode == 0 ? 2 : trackBottom;
                if (originY < barTopY) {
                    originY = barTopY;
                }
                topY = originY;
                bottomY = topY + ((Image) GameMain.instance.tab1Left.data).getHeight() - 3;
                textHeight = boxHeight = imageHeight - 4 - topY;
                if (rightBoxWidth + 4 + (imageWidth - rightCharacter.leftEdge()) > GameCanvas.width) {
                    rightBoxWidth = GameCanvas.width - 4 - (imageWidth - rightCharacter.leftEdge());
                }
                rightBoxX = rightCharacter.leftEdge() - 2 - rightBoxWidth;
                // Single-space text lets the pagers be built before any step text exists.
                char[][] dummyText = new char[1][1];
                dummyText[0][0] = 32;
                bannerWidth = ((Image) GameMain.instance.tabFrame0.data).getWidth();
                int padding = bannerWidth + 4 << 1;
                // Rounds the height down to whole lines, then adds padding of bannerWidth + 4 on
                // both sides.
                int lines = TextPager.linesPerPage((Font) GameMain.fonts[2].data, textHeight - padding, 1);
                textHeight = TextPager.totalHeight((Font) GameMain.fonts[2].data, lines, 1) + padding;
                // The width uses the narrower box so the pager fits on either side; showText
                // resizes it for each speaker.
                messageView = new TextPager(GameMain.fonts[2], null, null, null, dummyText, 0, topY + bannerWidth + 4, (rightBoxWidth < leftBoxWidth ? rightBoxWidth : leftBoxWidth) - (bannerWidth << 1), textHeight, true, (byte) 0, 1, true);
                minBoxHeight = TextPager.totalHeight((Font) GameMain.fonts[2].data, 6, 1) + padding;
                textView = new TextPager(GameMain.fonts[2], null, null, null, dummyText, 0, topY + bannerWidth, (rightBoxWidth < leftBoxWidth ? rightBoxWidth : leftBoxWidth) - (bannerWidth << 1), textHeight, true, (byte) 0, 1, true);
                dummyText = new char[1][1];
                dummyText[0][0] = 32;
                padding = bannerWidth + 4 << 1;
                choiceHeight = imageHeight - bottomY;
                lines = TextPager.linesPerPage((Font) GameMain.fonts[2].data, choiceHeight - padding, 1);
                choiceHeight = TextPager.totalHeight((Font) GameMain.fonts[2].data, lines, 1);
                // Four pagers are built, so a menu may hold at most four options.
                choiceViews = new TextPager[4];
                for (int ci = 0; ci < choiceViews.length; ci++) {
                    choiceViews[ci] = new TextPager(GameMain.fonts[2], null, null, null, dummyText, 0, bottomY + bannerWidth + 4, (rightBoxWidth < leftBoxWidth ? rightBoxWidth : leftBoxWidth) - (bannerWidth << 1), choiceHeight, true, (byte) 0, 1, true);
                }
                battleScene = GameMain.instance.battleScene;
                levelScreen = GameMain.instance.levelScreen;
                dial = GameMain.instance.dial;
                // Saves the campaign stats so that a loss can restore them; bonus mode skips both
                // the save and the restore.
                if (!GameMain.instance.bonusMode) {
                    if (GameMain.instance.campaignB) {
                        savedStat0 = GameMain.instance.campaignBStat0;
                        savedStat1 = GameMain.instance.campaignBStat1;
                        savedStat2 = GameMain.instance.campaignBStat2;
                    } else {
                        savedStat0 = GameMain.instance.campaignAStat0;
                        savedStat1 = GameMain.instance.campaignAStat1;
                        savedStat2 = GameMain.instance.campaignAStat2;
                    }
                }
                // The tutorial marks the side wearing partnerStyle with an extra layer 7.
                if (isTutorial) {
                    Actor target = rightPattern == partnerStyle ? rightCharacter : leftCharacter;
                    target.attach(7, new Actor(rightSkin));
                    target.setLayer(7, campaignA ? 83 : 84, false);
                    target.refresh();
                }
                break;

            default:
                result = 100;
                break;
        }

        Draw.setGraphics(g);
        // Once result is 100, state stops advancing.
        if (result != 100) {
            result = state << 1;
            ++state;
        }
        return result;
    }

    /**
     * Enters the script from the root step: the tutorial takes operand tutorialId of the root's
     * first step, mode 0 takes the first step with a goal of 40 points, mode 1 the second and mode
     * 2 the third. The page snaps to the left speaker, and turnOwner 2 matches no speaker, so the
     * first text step starts in the scrolling state; that scroll ends at the next scrollStep
     * because scrollOffset is already at scrollMax. If findStep rejects the entry, isDone tries
     * again through timeLeft.
     */
    public final void start() {
        stepStack = new Stack();
        short nextStep = 0;
        if (isTutorial) {
            activeStep = findStep(rootStep.first);
            nextStep = activeStep.operands[tutorialId];
        } else if (mode == 0) {
            nextStep = rootStep.first;
            pointsGoal = 40;
        } else if (mode == 1) {
            nextStep = rootStep.second;
        } else {
            nextStep = rootStep.third;
        }
        turnOwner = 2;
        speakingSide = sideLeft;
        finishScroll();
        activeStep = findStep(nextStep);
        enterStep();
    }

    /**
     * Resets per-play state for another run in newMode and sets state to 0 so advance() can
     * rebuild. A full update must have run first, because scriptFlags and the track figures are
     * used here.
     */
    public final void restart(int newMode) {
        boolean sameMode = mode == newMode;
        mode = newMode;
        state = 0;
        result = 0;
        finished = false;
        won = false;
        awaitingInput = false;
        choosing = false;
        choiceIndex = 0;

        for (int i = counters.length - 1; i >= 0; --i) {
            counters[i] = 0;
        }
        for (int i = scriptFlags.length - 1; i >= 0; --i) {
            scriptFlags[i] = 0;
        }

        // Layout only needs refreshing here when the mode stays the same
        if (!sameMode) {
            return;
        }
        // Puts the mode 1 bar back at its start and hides the extra bar.
        if (mode == 1) {
            trackX = ((Image) GameMain.instance.barCapA.data).getWidth();
            trackY = 3;
            trackWidth = ((Image) GameMain.instance.pipEmpty.data).getWidth() * 3;
            barY = trackY + (((Image) GameMain.instance.barCapA.data).getHeight() - ((Image) GameMain.instance.pipEmpty.data).getHeight() >> 1);
            barRight = trackX + trackWidth;
            barMaxX = ((Image) GameMain.instance.pipEmpty.data).getWidth() * 2 + ((Image) GameMain.instance.barCapA.data).getWidth();
            barX = trackWidth + ((Image) GameMain.instance.barCapA.data).getWidth();
            barTarget = -1;
        } else if (mode == 2) {
            // Moves both figures back to the track ends and recomputes their targets and travel
            // distances, starting again from zero points.
            pointsGained = 0;
            animX = -1;
            animRightX = -1;
            leftFigure.x = 0;
            rightFigure.x = 0;
            targetX = trackX + (trackWidth >> 1) - leftFigure.rightEdge() << 16;
            targetRightX = trackX + (trackWidth >> 1) - rightFigure.leftEdge() << 16;
            leftFigure.x = trackX + (((Image) GameMain.instance.trackEnd.data).getWidth() >> 1) << 16;
            rightFigure.x = trackX + trackWidth - (((Image) GameMain.instance.trackEnd.data).getWidth() >> 1) << 16;
            bannerCharacter.x = startX;
            bannerCharacter.y = endY;
            initialX = leftFigure.x;
            initialRightX = rightFigure.x;
            deltaX = targetX - leftFigure.x;
            deltaRightX = rightFigure.x - targetRightX;
        }
    }

    /**
     * Rebuilds after restart, one state per call, returning state * 8 (0 to 72) and then 100 after
     * state 9, which calls start(). Unlike update, it keeps the page image and both characters and
     * rebuilds only the text pagers, the track figures and the roaming actor.
     */
    public final int advance() {
        System.gc();
        switch (state) {
            case 0:
                // The pagers are dropped here and rebuilt in states 7 and 8.
                textView = null;
                messageView = null;
                choiceViews = null;
                break;

            case 1:
                // The figures are released only when a bannerCharacter exists, which follows a
                // mode 2 run; otherwise the existing figures are kept.
                if (bannerCharacter != null) {
                    bannerCharacter.release();
                    bannerCharacter = null;
                    leftFigure.release();
                    leftFigure = null;
                    rightFigure.release();
                    rightFigure = null;
                }
                break;
            case 2:
                // Rebuilt only if state 1 released it.
                if (leftFigure == null) {
                    leftFigure = GameMain.buildActor(null, leftPattern, leftSkin == 110, false);
                    leftFigure.mirrored = true;
                }
                break;
            case 3:
                if (rightFigure == null) {
                    rightFigure = GameMain.buildActor(null, rightPattern, rightSkin == 110, false);
                }
                break;
            case 4:
                if (mode == 2) {
                    bannerCharacter = new Actor((short) 6166);
                    bannerCharacter.animationEnded = true;
                }
                break;

            case 5:
                if (mode == 1) {
                    trackX = ((Image) GameMain.instance.barCapA.data).getWidth();
                    trackY = 3;
                    trackWidth = ((Image) GameMain.instance.pipEmpty.data).getWidth() * 3;
                    barY = trackY + (((Image) GameMain.instance.barCapA.data).getHeight() - ((Image) GameMain.instance.pipEmpty.data).getHeight() >> 1);
                    barRight = trackX + trackWidth;
                    barMaxX = ((Image) GameMain.instance.pipEmpty.data).getWidth() * 2 + ((Image) GameMain.instance.barCapA.data).getWidth();
                    barX = trackWidth + ((Image) GameMain.instance.barCapA.data).getWidth();
                    trackBottom = trackY + ((Image) GameMain.instance.barCapA.data).getHeight() + 2;
                } else if (mode == 2) {
                    // Same duel layout as update state 19, starting again from zero points.
                    pointsGained = 0;
                    animX = -1;
                    animRightX = -1;
                    trackX = 10;
                    trackWidth = GameCanvas.width - 20;
                    leftFigure.x = 0;
                    rightFigure.x = 0;
                    short charHeight = (leftFigure.sprite.height < rightFigure.sprite.height ? leftFigure : rightFigure).sprite.height;
                    trackY = 3 + (charHeight - 10 >> 1);
                    trackBottom = 6 + charHeight;
                    targetX = trackX + (trackWidth >> 1) - leftFigure.rightEdge() << 16;
                    targetRightX = trackX + (trackWidth >> 1) - rightFigure.leftEdge() << 16;
                    startX = trackX + (trackWidth >> 1) - leftFigure.sprite.halfWidth + bannerCharacter.rightEdge();
                    endX = trackX + (trackWidth >> 1) + rightFigure.sprite.halfWidth - bannerCharacter.rightEdge();
                    endY = 3 - bannerCharacter.topEdge();
                    startY = 3 + charHeight - bannerCharacter.bottomEdge();
                    leftFigure.x = trackX + (((Image) GameMain.instance.trackEnd.data).getWidth() >> 1) << 16;
                    leftFigure.y = 3 + (charHeight >> 1) - (leftFigure.bottomEdge() + leftFigure.topEdge() >> 1);
                    rightFigure.x = trackX + trackWidth - (((Image) GameMain.instance.trackEnd.data).getWidth() >> 1) << 16;
                    rightFigure.y = 3 + (charHeight >> 1) - (rightFigure.bottomEdge() + rightFigure.topEdge() >> 1);
                    bannerCharacter.x = startX;
                    bannerCharacter.y = endY;
                    initialX = leftFigure.x;
                    initialRightX = rightFigure.x;
                    deltaX = targetX - leftFigure.x;
                    deltaRightX = rightFigure.x - targetRightX;
                }
                break;

            // Same box layout as update state 19.
            case 6:
                rightBoxWidth = 115;
                leftBoxWidth = 115;
                if (leftBoxWidth + leftCharacter.rightEdge() + 4 > GameCanvas.width) {
                    leftBoxWidth = GameCanvas.width - leftCharacter.rightEdge() - 4;
                }
                leftBoxX = leftCharacter.rightEdge() + 2;
                originY = leftCharacter.topEdge() - 30;
                int barTopY = mode == 0 ? 2 : trackBottom;
                if (originY < barTopY) {
                    originY = barTopY;
                }
                topY = originY;
                bottomY = topY + ((Image) GameMain.instance.tab1Left.data).getHeight() - 3;
                textHeight = boxHeight = imageHeight - 4 - topY;
                if (rightBoxWidth + 4 + (imageWidth - rightCharacter.leftEdge()) > GameCanvas.width) {
                    rightBoxWidth = GameCanvas.width - 4 - (imageWidth - rightCharacter.leftEdge());
                }
                rightBoxX = rightCharacter.leftEdge() - 2 - rightBoxWidth;
                break;

            case 7:
                char[][] dummyText = new char[1][1];
                dummyText[0][0] = 32;
                bannerWidth = ((Image) GameMain.instance.tabFrame0.data).getWidth();
                int padding = bannerWidth + 4 << 1;
                int lines = TextPager.linesPerPage((Font) GameMain.fonts[2].data, textHeight - padding, 1);
                textHeight = TextPager.totalHeight((Font) GameMain.fonts[2].data, lines, 1) + padding;
                messageView = new TextPager(GameMain.fonts[2], null, null, null, dummyText, 0, topY + bannerWidth + 4, (rightBoxWidth < leftBoxWidth ? rightBoxWidth : leftBoxWidth) - (bannerWidth << 1), textHeight, true, (byte) 0, 1, true);
                minBoxHeight = TextPager.totalHeight((Font) GameMain.fonts[2].data, 6, 1) + padding;
                textView = new TextPager(GameMain.fonts[2], null, null, null, dummyText, 0, topY + bannerWidth, (rightBoxWidth < leftBoxWidth ? rightBoxWidth : leftBoxWidth) - (bannerWidth << 1), textHeight, true, (byte) 0, 1, true);
                break;

            case 8:
                dummyText = new char[1][1];
                dummyText[0][0] = 32;
                padding = bannerWidth + 4 << 1;
                choiceHeight = imageHeight - bottomY;
                lines = TextPager.linesPerPage((Font) GameMain.fonts[2].data, choiceHeight - padding, 1);
                choiceHeight = TextPager.totalHeight((Font) GameMain.fonts[2].data, lines, 1);
                choiceViews = new TextPager[4];
                for (int ci = 0; ci < choiceViews.length; ci++) {
                    choiceViews[ci] = new TextPager(GameMain.fonts[2], null, null, null, dummyText, 0, bottomY + bannerWidth + 4, (rightBoxWidth < leftBoxWidth ? rightBoxWidth : leftBoxWidth) - (bannerWidth << 1), choiceHeight, true, (byte) 0, 1, true);
                }
                break;

            case 9:
                // Saves the campaign stats again, then enters the script.
                if (!GameMain.instance.bonusMode) {
                    if (GameMain.instance.campaignB) {
                        savedStat0 = GameMain.instance.campaignBStat0;
                        savedStat1 = GameMain.instance.campaignBStat1;
                        savedStat2 = GameMain.instance.campaignBStat2;
                    } else {
                        savedStat0 = GameMain.instance.campaignAStat0;
                        savedStat1 = GameMain.instance.campaignAStat1;
                        savedStat2 = GameMain.instance.campaignAStat2;
                    }
                }
                start();
                break;

            default:
                result = 100;
                break;
        }

        if (result != 100) {
            result = state << 3;
            ++state;
        }
        return result;
    }

    /**
     * Releases the three mini-games, the actors, the page and the script, storing each release
     * result back in its field. Every field is dereferenced, so this needs a completed load.
     */
    public final void dispose() {
        battleScene.unload();
        levelScreen.unloadLevel();
        dial.unload();
        if (mode == 2) {
            bannerCharacter = bannerCharacter.release();
        }
        rightFigure = rightFigure.release();
        rightCharacter = rightCharacter.release();
        leftFigure = leftFigure.release();
        leftCharacter = leftCharacter.release();
        pageImage = ResourceLoader.release(pageImage.id);
        script = ResourceLoader.release(script.id);
        System.gc();
    }

    /**
     * Per-frame logic: handles the key for the active step type, steps the mini-games, ticks the
     * blink and bar timers, then settles finished and won. Returns finished; a lost non-bonus
     * scene also restores the saved campaign stats.
     */
    public final boolean isDone() {
        boolean choiceMoved = false;
        boolean consumedKey = false;

        // With no active step, this waits out timeLeft or a FIRE press, then restarts the script.
        if (activeStep == null) {
            timeLeft -= Timer.delta;
            if (timeLeft <= 0 || GameCanvas.gameAction == Canvas.FIRE) {
                start();
            }
        } else {
            switch (activeStep.type) {
                case 6:
                case 7:
                    // Scene text
                    GameMain.instance.setCenterSoftkey(865);
                    consumedKey = false;
                    switch (GameCanvas.gameAction) {
                        case Canvas.UP:
                            textView.scrollUp();
                            break;
                        case Canvas.DOWN:
                            textView.stepForward();
                            break;
                        case Canvas.FIRE:
                            // FIRE during a scroll ends the scroll and shows the text at once
                            // instead of paging.
                            if (animating) {
                                consumedKey = true;
                                finishScroll();
                                break;
                            }
                            // pageDown returning false means the last page was already shown, so
                            // the script moves on.
                            if (!textView.pageDown()) {
                                awaitingInput = false;
                                runStep(activeStep);
                            }
                            break;
                        default: {
                          // With no key, scrolling continues; on the frame it stops, the text box
                          // is laid out.
                          if (animating) {
                            scrollStep();
                            if (!animating) {
                              consumedKey = true;
                            }
                          }
                          break;
                        }
                    }
                    if (consumedKey) {
                        showText();
                    }
                    break;

                case 8:
                    // Menu (Choice)
                    GameMain.instance.setCenterSoftkey(874);
                    consumedKey = false;
                    choiceMoved = false;
                    switch (GameCanvas.gameAction) {
                        case Canvas.UP:
                            textView.scrollUp();
                            break;
                        case Canvas.LEFT:
                            if (!animating) {
                                // The option being left returns to its first row when it is shown
                                // again.
                                choiceViews[choiceIndex].rowOffset = 0;
                                // Wraps around: with three options, LEFT from 0 goes to 2.
                                --choiceIndex;
                                if (choiceIndex < 0) {
                                    choiceIndex = stepChoices.length - 1;
                                }
                                choiceMoved = true;
                            }
                            break;
                        case Canvas.RIGHT:
                            if (!animating) {
                                choiceViews[choiceIndex].rowOffset = 0;
                                ++choiceIndex;
                                if (choiceIndex > stepChoices.length - 1) {
                                    choiceIndex = 0;
                                }
                                choiceMoved = true;
                            }
                            break;
                        case Canvas.DOWN:
                            textView.stepForward();
                            break;
                        case Canvas.FIRE:
                            if (animating) {
                                consumedKey = true;
                                finishScroll();
                                break;
                            }
                            // On the last page, FIRE takes the highlighted option as both the
                            // active and the chosen step and follows its operands.
                            if (!textView.pageDown()) {
                                activeStep = chosenStep = stepChoices[choiceIndex];
                                choosing = false;
                                choiceIndex = 0;
                                runStep(activeStep);
                            }
                            break;
                        default: {
                            if (animating) {
                                scrollStep();
                                if (!animating) {
                                    consumedKey = true;
                                }
                            }
                            break;
                        }
                    }
                    if (consumedKey) {
                        showChoices();
                    } else if (choiceMoved) {
                        // Moving the highlight shows that option's text and sets the expression
                        // from its value.
                        textView = choiceViews[choiceIndex];
                        ScriptOp choice = stepChoices[choiceIndex];
                        Actor charActor = speakingSide == 1 ? leftCharacter : rightCharacter;
                        short[][][] charPattern = speakingSide == 1 ? leftTable : rightTable;
                        int charInt = speakingSide == 1 ? leftPattern : rightPattern;
                        charActor.setLayer(3, charPattern[3][0][charInt >> 15 & 7] + stepOffsets[choice.value][0], false);
                        charActor.setLayer(5, charPattern[5][0][charInt >> 24 & 7] + stepOffsets[choice.value][1], false);
                        charActor.refresh();
                    }
                    break;

                case 13:
                    GameMain.instance.setCenterSoftkey(0);
                    GameMain.instance.setRightSoftkey(4294972448L);
                    // Fight start
                    if (phase == 0) {
                        // Phase 0: on the first round of a subPhase the other two games are
                        // unloaded, then loading of the current one begins at fightLevel.
                        switch (subPhase) {
                            case 0:
                                if (subStep == 0) {
                                    levelScreen.unloadLevel();
                                    dial.unload();
                                }
                                battleScene.indexValid = true;
                                battleScene.level = fightLevel;
                                // battleScene is reset with a random value from 0 to 2 each round.
                                battleScene.resetWith((byte) MathUtil.randomInRange(0, 2));
                                GameMain.instance.progress = battleScene.prepareStep();
                                break;
                            case 1:
                                if (subStep == 0) {
                                    battleScene.unload();
                                    dial.unload();
                                }
                                levelScreen.keepIndex = true;
                                levelScreen.levelIndex = fightLevel;
                                GameMain.instance.progress = levelScreen.loadStep();
                                break;
                            case 2:
                                if (subStep == 0) {
                                    battleScene.unload();
                                    levelScreen.unloadLevel();
                                }
                                dial.useStartLevel = true;
                                dial.startLevel = fightLevel;
                                GameMain.instance.progress = dial.advance();
                                break;
                        }

                        // The loading bar is positioned for the frames of phase 1.
                        GameMain.instance.progressBarY = imageHeight + (GameMain.bottomHeight - 3 - 1 - 1 >> 1);
                        GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                        GameMain.instance.progressTextY = imageHeight + (GameMain.bottomHeight - Draw.fontHeight() >> 1);
                        GameMain.instance.progressTextX = GameCanvas.width - Draw.stringWidth(loadingLabel, 0, loadingLabel.length) >> 1;
                        GameMain.instance.loadingText = loadingLabel;
                        phase = 1;
                    } else if (phase == 1) {
                        switch (subPhase) {
                            case 0:
                                GameMain.instance.progress = battleScene.prepareStep();
                                break;
                            case 1:
                                GameMain.instance.progress = levelScreen.loadStep();
                                break;
                            case 2:
                                GameMain.instance.progress = dial.advance();
                                break;
                        }

                        // Progress above 100 ends loading; the game's score at this point is the
                        // baseline for the round.
                        if (GameMain.instance.progress > 100) {
                            switch (subPhase) {
                                case 0:
                                    pointsBefore = battleScene.points;
                                    break;
                                case 1:
                                    pointsBefore = levelScreen.points;
                                    break;
                                case 2:
                                    pointsBefore = dial.points;
                                    break;
                            }

                            GameMain.instance.loadingText = null;
                            GameMain.instance.progress = 100;
                            phase = 2;
                        }
                    } else if (phase == 3) {
                        // Each figure's target is its share of the distance, pointsGained /
                        // pointsGoal, clamped at the centre. Example: initialX 20 << 16, deltaX 56
                        // << 16 and 10 of 40 points give (20 + 14) << 16.
                        if (animX == -1) {
                            animX = initialX + deltaX * pointsGained / pointsGoal;
                            animRightX = initialRightX - deltaRightX * pointsGained / pointsGoal;
                            if (animX > targetX) {
                                animX = targetX;
                            }
                            if (animRightX < targetRightX) {
                                animRightX = targetRightX;
                            }
                        }

                        // Speed is 10 pixels per 1000 delta units in 16.16: a delta of 50 gives
                        // (500 << 16) / 1000 = 32768, half a pixel.
                        int deltaTime = (Timer.delta * 10 << 16) / 1000;
                        // When the right figure arrives, bannerCharacter jumps to a random spot
                        // and replays its animation.
                        if (rightFigure.x > animRightX) {
                            rightFigure.x -= deltaTime;
                            if (rightFigure.x < animRightX) {
                                rightFigure.x = animRightX;
                                bannerCharacter.x = MathUtil.randomInRange(startX, endX);
                                bannerCharacter.y = MathUtil.randomInRange(endY, startY);
                                bannerCharacter.setAnimation(0, false, true);
                            }
                        }

                        if (leftFigure.x < animX) {
                            leftFigure.x += deltaTime;
                            if (leftFigure.x > animX) {
                                leftFigure.x = animX;
                            }
                        }

                        // Proceeds on FIRE, or when both figures have arrived. When the right
                        // figure's target is the centre, it also waits for bannerCharacter's
                        // animation to end.
                        if (GameCanvas.gameAction == Canvas.FIRE || !(leftFigure.x < animX || rightFigure.x > animRightX || (animRightX > targetRightX || !bannerCharacter.animationEnded) && animRightX == targetRightX)) {
                            // Rounds go 0,0 then 1,1 then 2,2: subPhases 0 and 1 move on after two
                            // rounds, and subPhase 2 ends the fight at its second round.
                            ++subStep;
                            if (subStep == 2 && subPhase != 2) {
                                subStep = 0;
                                ++subPhase;
                            }

                            // The fight ends after the last round or as soon as the goal is met;
                            // operand 0 is taken on a win and operand 1 on a loss.
                            if (subPhase == 2 && subStep == 2 || pointsGained >= pointsGoal) {
                                won = pointsGained >= pointsGoal;
                                turnOwner = 1;
                                activeStep = findStep(activeStep.operands[won ? 0 : 1]);
                                enterStep();
                            } else {
                                // For another round, the figures snap to this round's targets, the
                                // targets are cleared, and isDone runs again so loading starts in
                                // this frame.
                                phase = 0;
                                leftFigure.x = animX;
                                rightFigure.x = animRightX;
                                animRightX = animX = -1;
                                isDone();
                            }

                            // Saves after every completed round.
                            GameMain.instance.save();
                        }
                    } else {
                        // Phase 2 plays the current game while finishing any scroll still in
                        // progress.
                        boolean gameDone = false;
                        int pointsAfter = 0;
                        switch (subPhase) {
                            case 0:
                                if (animating) {
                                    scrollStep();
                                }
                                if (gameDone = battleScene.update()) {
                                    pointsAfter = battleScene.points;
                                }
                                break;
                            case 1:
                                if (animating) {
                                    scrollStep();
                                }
                                if (gameDone = levelScreen.update()) {
                                    pointsAfter = levelScreen.points;
                                }
                                break;
                            case 2:
                                if (animating) {
                                    scrollStep();
                                }
                                if (gameDone = dial.isFinished()) {
                                    pointsAfter = dial.points;
                                }
                                break;
                        }

                        if (gameDone) {
                            GameMain.instance.setCenterSoftkey(865);
                            GameMain.instance.setRightSoftkey(0);
                            phase = 3;
                            // Only the net score of this round counts toward pointsGained.
                            pointsGained += pointsAfter - pointsBefore;
                        }

                        if (leftFigure.x >= targetX) {
                            bannerCharacter.refresh();
                        }
                    }
                    break;

                // Type 14: phase 0 unloads the other games and loads battleScene, one step per
                // frame; phase 1 plays it, subtracts its points from pointsGoal and branches on
                // its result code.
                case 14:
                    GameMain.instance.setCenterSoftkey(0);
                    switch (phase) {
                        case 0:
                            levelScreen.unloadLevel();
                            dial.unload();
                            GameMain.instance.progress = battleScene.prepareStep();
                            if (GameMain.instance.progress > 100) {
                                GameMain.instance.progress = 100;
                                GameMain.instance.loadingText = null;
                                phase = 1;
                                pointsBefore = battleScene.points;
                            }
                            break;
                        case 1:
                            if (animating) {
                                scrollStep();
                            } else if (battleScene.update()) {
                                pointsGoal -= battleScene.points - pointsBefore;
                                turnOwner = 1;
                                activeStep = findStep(activeStep.operands[battleScene.resultCode]);
                                enterStep();
                            }
                            break;
                    }
                    break;

                // Type 15 works the same way with levelScreen and branches on its lane.
                case 15:
                    GameMain.instance.setCenterSoftkey(0);
                    switch (phase) {
                        case 0:
                            battleScene.unload();
                            dial.unload();
                            GameMain.instance.progress = levelScreen.loadStep();
                            if (GameMain.instance.progress > 100) {
                                GameMain.instance.progress = 100;
                                GameMain.instance.loadingText = null;
                                phase = 1;
                                pointsBefore = levelScreen.points;
                            }
                            break;
                        case 1:
                            if (animating) {
                                scrollStep();
                            } else if (levelScreen.update()) {
                                pointsGoal -= levelScreen.points - pointsBefore;
                                turnOwner = 1;
                                activeStep = findStep(activeStep.operands[levelScreen.lane]);
                                enterStep();
                            }
                            break;
                    }
                    break;

                // Types 16 and 17 work the same way with dial; unlike types 14 and 15, the dial is
                // polled even while the page is still scrolling.
                case 16:
                case 17:
                    GameMain.instance.setCenterSoftkey(0);
                    switch (phase) {
                        case 0:
                            battleScene.unload();
                            levelScreen.unloadLevel();
                            GameMain.instance.progress = dial.advance();
                            if (GameMain.instance.progress > 100) {
                                GameMain.instance.progress = 100;
                                GameMain.instance.loadingText = null;
                                phase = 1;
                                pointsBefore = dial.points;
                            }
                            break;
                        case 1:
                            if (animating) {
                                scrollStep();
                            }
                            if (dial.isFinished()) {
                                pointsGoal -= dial.points - pointsBefore;
                                turnOwner = 1;
                                activeStep = findStep(activeStep.operands[dial.lane]);
                                enterStep();
                            }
                            break;
                    }
                    break;
            }

            // When the script has run out, the last text or menu is re-entered so it stays
            // visible, and the scene ends.
            if (activeStep == null) {
                activeStep = lastStep;
                enterStep();
                finished = true;
            }

            // blinkOn toggles every blinkPeriod.
            blinkTimer -= Timer.delta;
            if (blinkTimer <= 0) {
                blinkOn = !blinkOn;
                blinkTimer = blinkPeriod;
            }

            if (mode == 1) {
                // In mode 1, a pulse ends when holdTimer runs out and pulseOn toggles while it
                // lasts; otherwise the extra bar slides.
                if (holdTimer <= 0 && pulseOn) {
                    pulseOn = false;
                } else if (holdTimer > 0) {
                    holdTimer -= Timer.delta;
                    pulseTimer -= Timer.delta;
                    if (pulseTimer <= 0) {
                        pulseOn = !pulseOn;
                        pulseTimer = pulsePeriodBase;
                    }
                } else if (barTarget != -1 && barX > barTarget) {
                    // The bar moves 25 pixels per 1000 delta units: a delta of 30 gives 0 pixels
                    // with 750 left over, and the next such frame gives 1 pixel with 500 left
                    // over.
                    barRest += 25 * Timer.delta;
                    int deltaTime = barRest / 1000;
                    barRest %= 1000;
                    barX -= deltaTime;
                    if (barX < barTarget) {
                        barX = barTarget;
                    }
                }
            } else if (mode == 2 && leftFigure.x >= targetX) {
                if (bannerCharacter.animationEnded) {
                    bannerCharacter.x = MathUtil.randomInRange(startX, endX);
                    bannerCharacter.y = MathUtil.randomInRange(endY, startY);
                    bannerCharacter.setAnimation(0, false, true);
                }
                bannerCharacter.refresh();
            }
        }

        // Mode 1 is won with counters[1] at 3 or more, and mode 0 with pointsGoal used up; mode 2
        // keeps the won value set by the fight or by a type 1 step.
        if (finished) {
            if (mode == 1) {
                won = counters[1] >= 3;
            } else if (mode == 0) {
                won = pointsGoal <= 0;
            }
        }

        // The cheat flags override the result, and the win cheat also fills the mode 1 counter.
        if (GameMain.instance.winCheatEntered) {
            finished = true;
            won = true;
            if (mode == 1) {
                counters[1] = 5;
            }
        } else if (GameMain.instance.loseCheatEntered) {
            finished = true;
            won = false;
        }

        // A lost fight restores the values saved when it began
        if (!GameMain.instance.bonusMode && finished && !won) {
            if (GameMain.instance.campaignB) {
                GameMain.instance.campaignBStat0 = savedStat0;
                GameMain.instance.campaignBStat1 = savedStat1;
                GameMain.instance.campaignBStat2 = savedStat2;
            } else {
                GameMain.instance.campaignAStat0 = savedStat0;
                GameMain.instance.campaignAStat1 = savedStat1;
                GameMain.instance.campaignAStat2 = savedStat2;
            }
        }

        return finished;
    }

    /**
     * Moves the page 150 pixels per 1000 delta units in speakingSide's direction, carrying the
     * thousandths in scrollRest. A delta of 40 moves 6 pixels; for the right side the sum and
     * remainder are negative, and Java's % keeps that sign.
     */
    private final void scrollStep() {
        scrollRest += speakingSide * 150 * Timer.delta;
        scrollOffset += scrollRest / 1000;
        scrollRest %= 1000;
        clampScroll();
    }

    /**
     * Stops scrolling at the speaker's end (scrollMin for the right, scrollMax for the left) and
     * moves the box to that side.
     */
    private final void clampScroll() {
        if (speakingSide == -1) {
            if (scrollOffset > scrollMin) {
                return;
            }
            scrollOffset = scrollMin;
            animating = false;
            originX = rightBoxX;
            boxWidth = rightBoxWidth;
        } else {
            if (scrollOffset < scrollMax) {
                return;
            }
            scrollOffset = scrollMax;
            animating = false;
            originX = leftBoxX;
            boxWidth = leftBoxWidth;
        }
    }

    /**
     * Jumps straight to the speaker's end and box, as clampScroll does on arrival, and stops any
     * scroll.
     */
    private final void finishScroll() {
        if (speakingSide == -1) {
            scrollOffset = scrollMin;
            originX = rightBoxX;
            boxWidth = rightBoxWidth;
        } else {
            scrollOffset = scrollMax;
            originX = leftBoxX;
            boxWidth = leftBoxWidth;
        }
        animating = false;
    }

    /**
     * Lays the active step's name into messageView inside the speaker's box and places the box at
     * topY. Its height is the text plus padding, at least minBoxHeight: 40 pixels of text with
     * bannerWidth 5 give 40 + 18 = 58, raised to minBoxHeight if smaller.
     */
    private final void showText() {
        char[][] txt = new char[1][];
        txt[0] = activeStep.name.toCharArray();
        messageView.setup(null, null, null, null, txt, (speakingSide == 1 ? leftBoxX : rightBoxX) + bannerWidth, messageView.y, (speakingSide == 1 ? leftBoxWidth : rightBoxWidth) - (bannerWidth << 1), textHeight - (bannerWidth + 4 << 1), false, (byte) 0, true);
        boxHeight = messageView.height + (bannerWidth + 4 << 1);
        if (boxHeight < minBoxHeight) {
            boxHeight = minBoxHeight;
        }
        originY = topY;
        textView = messageView;
    }

    /**
     * Sizes the menu box to the tallest option text plus padding, at least minBoxHeight less the
     * tab row, and places it at bottomY under the tabs; originX is left as clampScroll or
     * finishScroll set it.
     */
    private final void showChoices() {
        textView = choiceViews[choiceIndex];
        boxHeight = 0;
        int i = 0;
        while (i < stepChoices.length) {
            if (boxHeight < choiceViews[i].height + (bannerWidth + 4 << 1)) {
                boxHeight = choiceViews[i].height + (bannerWidth + 4 << 1);
            }
            ++i;
        }
        if (boxHeight < minBoxHeight - ((Image) GameMain.instance.tab1Left.data).getHeight() + 3) {
            boxHeight = minBoxHeight - ((Image) GameMain.instance.tab1Left.data).getHeight() + 3;
        }
        boxWidth = speakingSide == 1 ? leftBoxWidth : rightBoxWidth;
        originY = bottomY;
    }

    /**
     * Draws according to step type. Text and menu steps get the page, the characters, and the box
     * and text, which are hidden while scrolling. Mini-game steps show the loading bar until
     * loaded, then the page and the game. Only the no-step case, text and menu steps, and type 13
     * in phase 3 reach paintBars.
     */
    public final void paint() {
        Graphics g = Draw.graphics();
        if (activeStep == null) {
            paintCharacters();
        } else {
            switch (activeStep.type) {
                default:
                    paintCharacters();
                    if (!animating) {
                        paintBanner();
                        // The text follows the scrolled box.
                        textView.x = originX + scrollOffset + bannerWidth;
                        textView.paint();
                    }
                    break;
                case 13:
                    if (phase == 2 || phase == 3) {
                        paintCharacters();
                        switch (subPhase) {
                            case 0:
                                battleScene.render(g);
                                break;
                            case 1:
                                levelScreen.paint(g);
                                break;
                            case 2:
                                dial.paint(g);
                                break;
                        }
                        // Phase 3 continues on to paintBars, so the duel track shows over the
                        // results.
                        if (phase == 3) {
                            break;
                        }
                    } else {
                        GameMain.instance.drawLoadingBar();
                    }
                    return;
                case 14:
                    switch (phase) {
                        case 0:
                            GameMain.instance.drawLoadingBar();
                            return;
                        case 1:
                            paintCharacters();
                            battleScene.render(g);
                            return;
                    }
                    return;
                case 15:
                    switch (phase) {
                        case 0:
                            GameMain.instance.drawLoadingBar();
                            return;
                        case 1:
                            paintCharacters();
                            levelScreen.paint(g);
                            return;
                    }
                    return;
                case 16:
                case 17:
                    switch (phase) {
                        case 0:
                            GameMain.instance.drawLoadingBar();
                            return;
                        case 1:
                            paintCharacters();
                            dial.paint(g);
                            return;
                    }
                    return;
            }
        }
        paintBars();
    }

    /**
     * Character x values are in page coordinates, so both characters shift with the page by
     * scrollOffset.
     */
    private final void paintCharacters() {
        Draw.drawImage(pageImage, scrollOffset, 0);
        leftCharacter.draw(leftCharacter.x + scrollOffset, leftCharacter.y, leftCharacter.mirrored, false);
        rightCharacter.draw(rightCharacter.x + scrollOffset, rightCharacter.y, rightCharacter.mirrored, false);
    }

    /**
     * Mode 1 draws the extra bar and its pips, then the three-pip track. Mode 2 outside the
     * tutorial draws the duel track, its label, the figures and bannerCharacter.
     */
    private void paintBars() {
        Graphics g = Draw.graphics();
        if (mode == 1) {
            if (barTarget != -1) {
                GameMain.instance.drawButton(barRight - barX, trackY, barMaxX, 13);
                // One extra pip per point above 3, placed right to left from the bar's right end.
                for (int i = counters[1]; i > 3; --i) {
                    Draw.drawImage(GameMain.instance.pipExtra, barRight - barX + barMaxX - (i - 3) * ((Image) GameMain.instance.pipExtra.data).getWidth(), barY);
                }
            }

            GameMain.instance.drawButton(0, trackY, trackWidth + trackX, 12);
            for (int i = counters[1]; i < 3; ++i) {
                Draw.drawImage(GameMain.instance.pipEmpty, trackX + i * ((Image) GameMain.instance.pipEmpty.data).getWidth(), barY);
            }

            Resource fillImg = GameMain.instance.pipFull;
            int fillIdx = 0;
            while (fillIdx < counters[1] && fillIdx < 3) {
                // Empty pips cover counters[1] up to 2 and full pips cover the rest; while
                // pulseOn, the highest full pip is drawn empty. Example: counters[1] of 2 while
                // pulsing draws pip 0 full and pips 1 and 2 empty.
                if (fillIdx == counters[1] - 1 && pulseOn) {
                    fillImg = GameMain.instance.pipEmpty;
                }
                Draw.drawImage(fillImg, trackX + fillIdx * ((Image) fillImg.data).getWidth(), barY);
                ++fillIdx;
            }
        } else if (mode == 2 && !isTutorial) {
            // End caps go at both track ends, the right one drawn with transform 2, and the bands
            // fill the space between them.
            Draw.drawImage(GameMain.instance.trackEnd, trackX, trackY - (((Image) GameMain.instance.trackEnd.data).getHeight() - 10 >> 1));
            Draw.drawRegion(GameMain.instance.trackEnd, 0, 0, ((Image) GameMain.instance.trackEnd.data).getWidth(), ((Image) GameMain.instance.trackEnd.data).getHeight(), 2, trackX + trackWidth - ((Image) GameMain.instance.trackEnd.data).getWidth(), trackY - (((Image) GameMain.instance.trackEnd.data).getHeight() - 10 >> 1));

            int i = 0;
            while (i < gradientColors.length) {
                g.setColor(gradientColors[i]);
                g.fillRect(trackX + ((Image) GameMain.instance.trackEnd.data).getWidth(), trackY + i, trackWidth - (((Image) GameMain.instance.trackEnd.data).getWidth() << 1), 10 - (i << 1));
                ++i;
            }

            int labelX = GameCanvas.width - ((Image) GameMain.instance.trackLabel.data).getWidth() >> 1;
            int labelY = trackY + (10 - ((Image) GameMain.instance.trackLabel.data).getHeight() >> 1);
            Draw.drawImage(GameMain.instance.trackLabel, labelX, labelY);

            // Drawing order depends on the left figure's sprite id; with 111 the right figure ends
            // up on top. Positions convert from 16.16 with >> 16.
            if (leftFigure.sprite.id == 111) {
                leftFigure.draw(leftFigure.x >> 16, leftFigure.y, leftFigure.mirrored, false);
                rightFigure.draw(rightFigure.x >> 16, rightFigure.y, rightFigure.mirrored, false);
            } else {
                rightFigure.draw(rightFigure.x >> 16, rightFigure.y, rightFigure.mirrored, false);
                leftFigure.draw(leftFigure.x >> 16, leftFigure.y, leftFigure.mirrored, false);
            }

            // bannerCharacter is drawn only after the left figure has arrived.
            if (leftFigure.x >= targetX) {
                bannerCharacter.render(false);
            }
        }
    }

    /**
     * Draws the box frame, the speaker's icon or the input icon, the menu tabs and the scroll
     * arrows, only when no scroll is running.
     */
    private final void paintBanner() {
        if (animating) {
            return;
        }

        Graphics g = Draw.graphics();
        Resource currentPointer = blinkOn ? GameMain.instance.arrowImageAlt : GameMain.instance.arrowImage;

        // Tabs for every option are drawn last to first, so lower indices end up over higher ones;
        // segW divides the box among four tabs. Example: box 115, gapW 5, tailW 6 and tab width 6
        // give (115 - 10 - 6 + 3 - 24) / 4 = 19, a pitch of 19 - 3 + 6 = 22.
        if (choosing) {
            Resource bracketImg = blinkOn ? GameMain.instance.tabCornerImage : GameMain.instance.tabCornerImageAlt;
            int gapW = ((Image) GameMain.instance.tabFrame0.data).getWidth();
            int segW = 4;
            int tailW = ((Image) GameMain.instance.tab1Right.data).getWidth();
            segW = (boxWidth - (gapW << 1) - tailW + 3 - ((Image) GameMain.instance.tab1Left.data).getWidth() * segW) / 4;
            int segLen = ((Image) GameMain.instance.tab1Left.data).getWidth();
            int labelY = originY - ((Image) GameMain.instance.tab1Left.data).getHeight() + 3;

            for (int ci = stepChoices.length - 1; ci >= 0; --ci) {
                int c1;
                int c2;
                int c3;
                Resource startImg;
                Resource endImg;
                switch (ci) {
                    default:
                        c1 = 2702848;
                        c2 = 9413491;
                        c3 = 14870747;
                        startImg = GameMain.instance.tab4Left;
                        endImg = GameMain.instance.tab4Right;
                        break;
                    case 0:
                        c1 = 12275456;
                        c2 = 13933380;
                        c3 = 16774357;
                        startImg = GameMain.instance.tab1Left;
                        endImg = GameMain.instance.tab1Right;
                        break;
                    case 1:
                        c1 = 14601216;
                        c2 = 14869887;
                        c3 = 16447704;
                        startImg = GameMain.instance.tab2Left;
                        endImg = GameMain.instance.tab2Right;
                        break;
                    case 2:
                        c1 = 7612187;
                        c2 = 13597290;
                        c3 = 15583946;
                        startImg = GameMain.instance.tab3Left;
                        endImg = GameMain.instance.tab3Right;
                        break;
                }
                int segOffset = originX + gapW + (segW - 3 + segLen) * ci;
                Draw.drawImage(startImg, segOffset, labelY);
                int segStart = segOffset + ((Image) startImg.data).getWidth();
                // Black first, then three colours each inset one more pixel from the top, give the
                // tab its shading.
                g.setColor(0);
                g.fillRect(segStart, labelY, segW, ((Image) startImg.data).getHeight());
                g.setColor(c1);
                g.fillRect(segStart, labelY + 1, segW, ((Image) startImg.data).getHeight() - 1);
                g.setColor(c2);
                g.fillRect(segStart, labelY + 2, segW, ((Image) startImg.data).getHeight() - 2);
                g.setColor(c3);
                g.fillRect(segStart, labelY + 3, segW, ((Image) startImg.data).getHeight() - 3);
                Draw.drawImage(endImg, segStart + segW, labelY);
            }

            // Corner brackets go at both top corners with transforms 5 and 6; blinking swaps their
            // image.
            Draw.drawRegion(bracketImg, 0, 0, ((Image) bracketImg.data).getWidth(), ((Image) bracketImg.data).getHeight(), 5, originX + boxWidth - ((Image) bracketImg.data).getWidth(), originY - ((Image) GameMain.instance.tab1Left.data).getHeight());
            Draw.drawRegion(bracketImg, 0, 0, ((Image) bracketImg.data).getWidth(), ((Image) bracketImg.data).getHeight(), 6, originX, originY - ((Image) GameMain.instance.tab1Left.data).getHeight());
        }

        // Frame style 3 is used for text; menus use 8 plus the highlighted index.
        int bgType = 3;
        if (choosing) {
            bgType = 8 + choiceIndex;
        }

        GameMain.instance.drawFrame(originX + scrollOffset, originY, boxWidth, boxHeight, bgType);
        if (awaitingInput) {
            Draw.drawImage(GameMain.instance.extraIcon, originX - ((Image) GameMain.instance.extraIcon.data).getWidth() + 7 + scrollOffset, originY - 1);
        } else {
            Resource handIcon = GameMain.instance.badgeImage;
            if (choosing) {
                handIcon = GameMain.instance.tabIcons[choiceIndex];
            }
            // The left speaker's icon sits left of the box; the right speaker's is drawn with
            // transform 2 at the box's right side.
            if (speakingSide == 1) {
                Draw.drawImage(handIcon, originX - ((Image) handIcon.data).getWidth() + 3 + scrollOffset, originY + 20);
            } else {
                Draw.drawRegion(handIcon, 0, 0, ((Image) handIcon.data).getWidth(), ((Image) handIcon.data).getHeight(), 2, originX + boxWidth - 3 + scrollOffset, originY + 20);
            }
        }

        // The selected tab is drawn again on top of the box
        if (choosing) {
            int gapW = ((Image) GameMain.instance.tabFrame0.data).getWidth();
            int segW = 4;
            int tailW = ((Image) GameMain.instance.tab1Right.data).getWidth();
            segW = (boxWidth - (gapW << 1) - tailW + 3 - ((Image) GameMain.instance.tab1Left.data).getWidth() * segW) / 4;
            int segLen = ((Image) GameMain.instance.tab1Left.data).getWidth();
            int segOffset = originX + gapW + (segW - 3 + segLen) * choiceIndex;
            int labelY = originY - ((Image) GameMain.instance.tab1Left.data).getHeight() + 3;

            int c1;
            int c2;
            int c3;
            Resource startImg;
            Resource endImg;
            switch (choiceIndex) {
                default:
                    c1 = 2702848;
                    c2 = 9413491;
                    c3 = 14870747;
                    startImg = GameMain.instance.tab4Left;
                    endImg = GameMain.instance.tab4Right;
                    break;
                case 0:
                    c1 = 12275456;
                    c2 = 13933380;
                    c3 = 16774357;
                    startImg = GameMain.instance.tab1Left;
                    endImg = GameMain.instance.tab1Right;
                    break;
                case 1:
                    c1 = 14601216;
                    c2 = 14869887;
                    c3 = 16447704;
                    startImg = GameMain.instance.tab2Left;
                    endImg = GameMain.instance.tab2Right;
                    break;
                case 2:
                    c1 = 7612187;
                    c2 = 13597290;
                    c3 = 15583946;
                    startImg = GameMain.instance.tab3Left;
                    endImg = GameMain.instance.tab3Right;
                    break;
            }

            Draw.drawImage(startImg, segOffset, labelY);
            int segStart = segOffset + ((Image) startImg.data).getWidth();
            g.setColor(0);
            g.fillRect(segStart, labelY, segW, ((Image) startImg.data).getHeight());
            g.setColor(c1);
            g.fillRect(segStart, labelY + 1, segW, ((Image) startImg.data).getHeight() - 1);
            g.setColor(c2);
            g.fillRect(segStart, labelY + 2, segW, ((Image) startImg.data).getHeight() - 2);
            g.setColor(c3);
            g.fillRect(segStart, labelY + 3, segW, ((Image) startImg.data).getHeight() - 3);
            Draw.drawImage(endImg, segStart + segW, labelY);
        }

        // The arrows are centred horizontally and placed midway between the box top and the text
        // top. The lower arrow sits the same distance from the box bottom: y = originY + boxHeight
        // - h - (ptrY - originY).
        int ptrX = originX + (boxWidth - ((Image) currentPointer.data).getWidth() >> 1) + scrollOffset;
        int ptrY = originY + (textView.y - originY - ((Image) currentPointer.data).getHeight() >> 1);

        // The upper arrow shows when textView.hasOffset() is true, and the lower one, drawn with
        // transform 3, when canAdvance() is true.
        if (textView.hasOffset()) {
            Draw.drawImage(currentPointer, ptrX, ptrY);
        }
        if (textView.canAdvance()) {
            Draw.drawRegion(currentPointer, 0, 0, ((Image) currentPointer.data).getWidth(), ((Image) currentPointer.data).getHeight(), 3, ptrX, originY + boxHeight - ((Image) currentPointer.data).getHeight() - ptrY + originY);
        }
    }

    /**
     * Starts the active step by type. Text and menu steps set up the speaker and box; jump and
     * call steps replace the step and recurse; mini-game steps prime loading; other types apply
     * their effect and then follow their operands through runStep.
     */
    private void enterStep() {
        switch (activeStep.type) {
            case 6:
                // The page scrolls only when the speaker changes. A value of 2 leaves the side
                // unchanged, 0 picks the left side and any other value the right; the expression
                // comes from count.
                animating = turnOwner != activeStep.value;
                if (!animating) {
                    showText();
                }
                turnOwner = activeStep.value;
                if (turnOwner != 2) {
                    speakingSide = turnOwner == 0 ? sideLeft : sideRight;
                    Actor charActor = speakingSide == 1 ? leftCharacter : rightCharacter;
                    short[][][] charPattern = speakingSide == 1 ? leftTable : rightTable;
                    int charInt = speakingSide == 1 ? leftPattern : rightPattern;
                    charActor.setLayer(3, charPattern[3][0][charInt >> 15 & 7] + stepOffsets[activeStep.count][0], false);
                    charActor.setLayer(5, charPattern[5][0][charInt >> 24 & 7] + stepOffsets[activeStep.count][1], false);
                    charActor.refresh();
                }
                break;

            case 7: {
                // Always the left side, waiting for input; the expression comes from value.
                animating = turnOwner != 0;
                if (!animating) {
                    showText();
                }
                turnOwner = 0;
                speakingSide = sideLeft;
                awaitingInput = true;
                Actor charActor = speakingSide == 1 ? leftCharacter : rightCharacter;
                short[][][] charPattern = speakingSide == 1 ? leftTable : rightTable;
                int charInt = speakingSide == 1 ? leftPattern : rightPattern;
                charActor.setLayer(3, charPattern[3][0][charInt >> 15 & 7] + stepOffsets[activeStep.value][0], false);
                charActor.setLayer(5, charPattern[5][0][charInt >> 24 & 7] + stepOffsets[activeStep.value][1], false);
                charActor.refresh();
                break;
            }

            case 8:
                // With flag set, the options are gathered in a temporary Vector that is popped
                // straight after display, so they do not join the menu kept on the stack.
                if (activeStep.flag) {
                    stepStack.push(new Vector());
                }
                pushChoices(activeStep);
                if (activeStep.flag) {
                    stepStack.pop();
                }
                break;

            case 11:
                // Type 11 jumps to step first; its own operands are not followed.
                activeStep = ScriptOp.create(script, stepTable, stepBase, activeStep.first);
                enterStep();
                return;

            case 12:
                // Type 12 calls step first, and runStep resumes this step when the called branch
                // runs out.
                pendingStep = activeStep;
                activeStep = ScriptOp.create(script, stepTable, stepBase, activeStep.first);
                enterStep();
                return;

            case 13:
                // Type 13 starts round 0 of subPhase 0; calling isDone begins loading at once.
                subPhase = 0;
                subStep = 0;
                fightLevel = (byte) (fightBaseLevel + GameMain.instance.rollOffset);
                pointsGoal = GameMain.instance.rollBudget;
                pointsGained = 0;
                phase = 0;
                isDone();
                return;
            case 14:
                GameMain.instance.progressBarY = imageHeight + (GameMain.bottomHeight - 3 - 1 - 1 >> 1);
                GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                GameMain.instance.progressTextY = imageHeight + (GameMain.bottomHeight - Draw.fontHeight() >> 1);
                GameMain.instance.progressTextX = GameCanvas.width - Draw.stringWidth(loadingLabel, 0, loadingLabel.length) >> 1;
                GameMain.instance.loadingText = loadingLabel;
                GameMain.instance.progress = 0;
                // Type 14 resets battleScene with the step's value before loading.
                battleScene.resetWith((byte) activeStep.value);
                phase = 0;
                return;
            case 15:
                GameMain.instance.progressBarY = imageHeight + (GameMain.bottomHeight - 3 - 1 - 1 >> 1);
                GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                GameMain.instance.progressTextY = imageHeight + (GameMain.bottomHeight - Draw.fontHeight() >> 1);
                GameMain.instance.progressTextX = GameCanvas.width - Draw.stringWidth(loadingLabel, 0, loadingLabel.length) >> 1;
                GameMain.instance.loadingText = loadingLabel;
                GameMain.instance.progress = 0;
                phase = 0;
                return;
            case 16:
            case 17:
                GameMain.instance.progressBarY = imageHeight + (GameMain.bottomHeight - 3 - 1 - 1 >> 1);
                GameMain.instance.progressBarWidth = GameCanvas.width - 10;
                GameMain.instance.progressTextY = imageHeight + (GameMain.bottomHeight - Draw.fontHeight() >> 1);
                GameMain.instance.progressTextX = GameCanvas.width - Draw.stringWidth(loadingLabel, 0, loadingLabel.length) >> 1;
                GameMain.instance.loadingText = loadingLabel;
                GameMain.instance.progress = 0;
                phase = 0;
                return;
            default:
                switch (activeStep.type) {
                    case 1:
                        // Type 1 ends the scene, with flag as the result.
                        finished = true;
                        won = activeStep.flag;
                        break;
                    case 2:
                        // Type 2: count 0 sets the counter and count 1 adds to it; count 2 is a
                        // range test handled by findStep.
                        if (activeStep.count == 0) {
                            counters[activeStep.value] = activeStep.offset;
                        } else if (activeStep.count == 1) {
                            counters[activeStep.value] += activeStep.offset;
                        }
                        // counters[1] is clamped to 0..5 and drives the bar.
                        if (activeStep.count != 2 && activeStep.value == 1) {
                            if (counters[activeStep.value] < 0) {
                                counters[activeStep.value] = 0;
                            } else if (counters[activeStep.value] > 5) {
                                counters[activeStep.value] = 5;
                            }
                            // Up to 3: the extra bar is hidden and the pips pulse for 2500 delta
                            // units.
                            if (counters[activeStep.value] <= 3) {
                                barTarget = -1;
                                barX = trackWidth + ((Image) GameMain.instance.barCapA.data).getWidth();
                                pulseOn = true;
                                pulseTimer = pulsePeriodBase;
                                holdTimer = 2500;
                                break;
                            }
                            // Above 3: the extra bar slides to one pip width per missing point.
                            // Example with pips 8 wide: a counter of 4 gives barCount 1, target 8
                            // and start 16; a counter of 5 gives target 0 and start 8.
                            holdTimer = 0;
                            pulseOn = false;
                            int barCount = 5 - counters[activeStep.value];
                            barTarget = ((Image) GameMain.instance.pipExtra.data).getWidth() * barCount;
                            if (barX != 0 && barCount + 1 < 3) {
                                barX = ((Image) GameMain.instance.pipExtra.data).getWidth() * (barCount + 1);
                            }
                        }
                        break;

                    case 3:
                        // Type 3 with value 0 stores flag into scriptFlags at offset; value 1 is a
                        // test handled by findStep.
                        if (activeStep.value == 0) {
                            Timer.setFlag(scriptFlags, activeStep.offset, activeStep.flag);
                        }
                        break;
                    case 9:
                        // Type 9 drops the last picked option from the current menu.
                        removeChoice(chosenStep);
                        break;
                }
                runStep(activeStep);
                break;
        }
    }

    /**
     * Follows op's operands: the first one that findStep accepts becomes active and is entered.
     * With none accepted, a pending caller resumes; otherwise the menu on the stack reopens, and
     * activeStep becomes null when no menu remains. A step without operands leaves activeStep
     * unchanged.
     */
    private final void runStep(ScriptOp op) {
        if (op.type == 7 || op.type == 6 || op.type == 8) {
            lastStep = op;
        }

        ScriptOp nextStep = null;
        if (op.operands != null) {
            // Type 10 visits its operands in random order
            if (op.type == 10) {
                // Type 10 shuffles its operands: each position takes a random remaining operand,
                // and the last remaining one fills the gap. Example: [a,b,c] with a pick of 0
                // yields a, leaving [c,b].
                short[] shuffled = op.operands;
                int maxPos = (shuffled = new short[shuffled.length - 1 + 1]).length - 1;
                for (int pos = 0; pos < shuffled.length; ++pos) {
                    int pick = MathUtil.randomInRange(0, maxPos);
                    shuffled[pos] = op.operands[pick];
                    if (pick != maxPos) {
                        op.operands[pick] = op.operands[maxPos];
                    }
                    --maxPos;
                }
                op.operands = shuffled;
            }

            int i = 0;
            // Operands are tried in order, and a step that fails findStep's test is skipped.
            while (nextStep == null && i < op.operands.length) {
                nextStep = findStep(op.operands[i]);
                ++i;
            }
            if (nextStep == null) {
                // Resuming runs the caller's own operands, not the caller itself.
                if (pendingStep != null) {
                    activeStep = pendingStep;
                    pendingStep = null;
                    runStep(activeStep);
                    return;
                }
                activeStep = pushChoices(null);
            } else {
                activeStep = nextStep;
                enterStep();
            }
        }
    }

    /**
     * Builds step index and returns null when a test fails: a type 3, value 1 flag test whose
     * stored flag differs from flag, or a type 2, count 2 range test with counters[value] outside
     * offset..limit. Example: counters[0] of 2 with range 1..3 passes. All other steps pass.
     */
    private final ScriptOp findStep(int index) {
        ScriptOp ret = null;
        ret = ScriptOp.create(script, stepTable, stepBase, index);
        if (ret.type == 3 && ret.value == 1 && Timer.getFlag(scriptFlags, ret.offset) != ret.flag || ret.type == 2 && ret.count == 2 && (counters[ret.value] < ret.offset || counters[ret.value] > ret.limit)) {
            ret = null;
        }
        return ret;
    }

    /**
     * Adds op and the steps listed in its values to the top menu, or with null just reopens it. An
     * empty top is popped to show the menu below, and null is returned once the stack empties. One
     * choiceViews pager is laid out per option, the left side becomes the speaker, the expression
     * comes from the first option, and that option is returned.
     */
    private final ScriptOp pushChoices(ScriptOp op) {
        if (stepStack.size() == 0) {
            stepStack.push(new Vector());
        }
        Vector v = (Vector) stepStack.peek();

        if (op != null) {
            short[] ops = op.values;
            v.addElement(op);
            if (ops != null) {
                int i = 0;
                while (i < ops.length) {
                    v.addElement(ScriptOp.create(script, stepTable, stepBase, ops[i++]));
                }
            }
        }

        if (v.size() == 0) {
            stepStack.pop();
            if (stepStack.size() == 0) {
                return null;
            }
            v = (Vector) stepStack.peek();
        }

        choiceIndex = 0;
        choosing = true;
        // The page scrolls back only if the left side was not already speaking.
        animating = turnOwner != 0;
        turnOwner = 0;
        speakingSide = sideLeft;
        GameMain.instance.setCenterSoftkey(874);

        int size = v.size();
        stepChoices = new ScriptOp[size];
        char[][] txt = new char[1][];
        for (int ci = 0; ci < size; ++ci) {
            stepChoices[ci] = (ScriptOp) v.elementAt(ci);
            txt[0] = stepChoices[ci].name.toCharArray();
            choiceViews[ci].setup(null, null, null, null, txt, (speakingSide == 1 ? leftBoxX : rightBoxX) + bannerWidth, choiceViews[ci].y, (speakingSide == 1 ? leftBoxWidth : rightBoxWidth) - (bannerWidth << 1), choiceHeight, false, (byte) 0, true);
        }

        ScriptOp firstOp = (ScriptOp) v.firstElement();
        Actor charActor = speakingSide == 1 ? leftCharacter : rightCharacter;
        short[][][] charPattern = speakingSide == 1 ? leftTable : rightTable;
        int charInt = speakingSide == 1 ? leftPattern : rightPattern;
        charActor.setLayer(3, charPattern[3][0][charInt >> 15 & 7] + stepOffsets[firstOp.value][0], false);
        charActor.setLayer(5, charPattern[5][0][charInt >> 24 & 7] + stepOffsets[firstOp.value][1], false);
        charActor.refresh();

        if (!animating) {
            showChoices();
        }
        return firstOp;
    }

    /**
     * Removes step from the top menu; Vector.removeElement matches by equals.
     */
    private final void removeChoice(ScriptOp step) {
        Vector v = (Vector) stepStack.peek();
        v.removeElement(step);
    }

    /**
     * Frees the game behind the active step. Types 14-17 free their own game. Other types free the
     * current subPhase's game while a fight is playing or animating, and unload all three games
     * otherwise.
     */
    public final void releaseForPause() {
        if (activeStep == null) {
            return;
        }

        switch (activeStep.type) {
            case 14:
                battleScene.dispose();
                break;
            case 15:
                levelScreen.unloadPreloaded();
                break;
            case 16:
            case 17:
                dial.dispose();
                break;
            default:
                if (phase != 2 && phase != 3) {
                    battleScene.unload();
                    levelScreen.unloadLevel();
                    dial.unload();
                } else {
                    switch (subPhase) {
                        case 0:
                            battleScene.dispose();
                            break;
                        case 1:
                            levelScreen.unloadPreloaded();
                            break;
                        case 2:
                            dial.dispose();
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Reloads what releaseForPause freed, one step per call. Returns true when nothing needs
     * reloading or once progress passes 100, which is then capped at 100 and clears the loading
     * text.
     */
    public final boolean reloadStep() {
        if (activeStep == null) {
            return true;
        }

        switch (activeStep.type) {
            case 14:
                GameMain.instance.progress = battleScene.advanceSubStep();
                break;
            case 15:
                GameMain.instance.progress = levelScreen.preloadStep();
                break;
            case 16:
            case 17:
                GameMain.instance.progress = dial.reloadStep();
                break;
            default:
                if (phase != 2 && phase != 3) {
                    return true;
                }
                switch (subPhase) {
                    case 0:
                        GameMain.instance.progress = battleScene.advanceSubStep();
                        break;
                    case 1:
                        GameMain.instance.progress = levelScreen.preloadStep();
                        break;
                    case 2:
                        GameMain.instance.progress = dial.reloadStep();
                        break;
                    default:
                        return true;
                }
                break;
        }

        if (GameMain.instance.progress > 100) {
            GameMain.instance.progress = 100;
            GameMain.instance.loadingText = null;
            return true;
        }
        return false;
    }
}
