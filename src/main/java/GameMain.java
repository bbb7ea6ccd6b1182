/*
 * Runs a Java ME game from one central object: a startup loader, a numbered state machine for
 * menus, campaign screens, tutorials and battles, per-frame input, layered painting, and progress
 * saved in the record store "hdsave". setState runs a state's entry work and often chains into
 * other states. update advances the startup, exit-popup and title states and hands every other
 * state to splash.update; paint draws whatever the current state and subState show. The static
 * dirtyFlags, dirtyMask, partialRedraw and focusPager fields decide which layers a paint call
 * redraws, and stateStack records states to return to. start comes first, then update and paint
 * each frame; state -10 loads the fonts, texts and scripts that nearly everything else reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMain {
    /**
     * Set by the constructor; static helpers and several instance methods reach the game through
     * this field rather than through this.
     */
    public static GameMain instance = null;
    /**
     * Created at loading step 23; update hands it every state that its own switch does not handle.
     */
    public static Splash splash = null;
    /**
     * Supplies the application properties for the about page and is told to end on exit; it is
     * null after exit.
     */
    public static MIDlet midlet = null;
    /**
     * Set when the canvas was hidden outside a state's first frame; the next update turns it into
     * the Integer.MAX_VALUE action, which startup reads as a skip request.
     */
    private boolean pendingResume = false;
    /**
     * Set by drawLoadingBar during the current paint, so the softkeys and the black softkey strip
     * are not drawn over the bottom loading bar; paint clears it at the end.
     */
    public boolean loadingDrawn = false;
    /**
     * Redraw layers as bits: 0x40 is the whole background, then 0x20, 0x10, 8, 4, 2 and 1 for the
     * layers drawn after it, and the sign bit 0x80 for the softkeys. update sets every
     * lower-valued bit below each set bit, and paint clears the field when it is done. The initial
     * 64 therefore asks the first paint for everything.
     */
    public static byte dirtyFlags = 64;
    /**
     * Layer bit that lets the static parts of focusPager repaint. drawPopup, drawTabs,
     * drawLoadingBox and the tab view test dirtyFlags against it, so a focused pager's frame and
     * title wait until that layer is marked.
     */
    public static byte dirtyMask = 64;
    /**
     * Pager whose frame and title are redrawn only when dirtyFlags shares a bit with dirtyMask;
     * other pagers are drawn in full each time they are painted.
     */
    public static TextPager focusPager = null;
    /**
     * When false, paint redraws every layer of the state. When true, paint returns at once on a
     * zero dirtyFlags and most drawing is limited to the marked layers. setState always clears it,
     * and a state's entry code may set it again.
     */
    public static boolean partialRedraw = false;
    /**
     * Created and loaded at startup steps 14 to 16, in this order.
     */
    public BattleScene battleScene;
    public LevelScreen levelScreen;
    public Dial dial;
    public Resource[] arrowIcons;
    public Resource extraIcon;
    public Resource tab1Left;
    public Resource tab1Right;
    public Resource tab2Left;
    public Resource tab2Right;
    public Resource tab3Left;
    public Resource tab3Right;
    public Resource tab4Left;
    public Resource tab4Right;
    public Resource badgeImage;
    public Resource[] tabIcons;
    /**
     * Milliseconds summed from Timer.delta in the startup state. Each 3000 ms without a running
     * fade moves splashStep on and resets this field to 0.
     */
    public int loadTimer = 0;
    /**
     * Running total of milliseconds since startup. In states -1 and -10 the progress bar or
     * loading bar appears only once it reaches 9000.
     */
    public int splashTime = 0;
    public static boolean outlineText = false;
    /**
     * fonts[0] is the white text font, fonts[1] the grey one for disabled text and fonts[2] the
     * black one used as shadow; all three come from the same font file. textPack holds the packed
     * texts read by getText and scriptPack the menu scripts read by buildMenu.
     */
    public static Resource[] fonts;
    public static StringBuffer textBuffer;
    public static Resource textPack;
    public static Resource scriptPack;
    public Resource logoImage;
    public Resource titleBar;
    /**
     * Loaded on demand by drawGradient and drawBackground, and released by the states that free
     * them before a battle view; null means not loaded.
     */
    public static Resource gradientImage;
    public static Resource backgroundTile;
    public static Resource cornerTile;
    /**
     * 121-byte record buffer shared by openSave, loadSave, save and writeSave.
     */
    public BinaryBuffer saveBuffer;
    /**
     * Height of the softkey bar: one fonts[2] line plus a corner height, set at startup step 5.
     * bottomHeight starts as one font height at step 0 and follows the bar height from step 5.
     */
    public static int softkeyBarHeight = 0;
    public static int bottomHeight;
    /**
     * Metrics taken from the button and corner images at startup step 5; textOffsetY centres one
     * font line inside a button.
     */
    public int textOffsetY;
    public int buttonHeight;
    public int buttonWidth;
    public int cornerWidth;
    public int cornerHeight;
    /**
     * Images loaded at startup steps 4 to 13 and kept for the life of the game.
     */
    public Resource buttonNormal;
    public Resource buttonSelected;
    public Resource buttonDisabled;
    public Resource buttonHighlight;
    public Resource labelNormal;
    public Resource labelSelected;
    public Resource labelDisabled;
    public Resource cornerImage;
    public Resource frameSelected;
    public Resource frameDisabled;
    public Resource tabFrame0;
    public Resource tabFrame1;
    public Resource tabFrame2;
    public Resource tabFrame3;
    public Resource tabFrame4;
    public Resource accentFrame0;
    public Resource accentFrame1;
    public Resource accentFrame2;
    public Resource accentFrame3;
    public Resource[] tabLeftImages;
    public Resource[] tabRightImages;
    public Resource barCapA;
    public Resource barCapB;
    public Resource pipFull;
    public Resource pipEmpty;
    public Resource pipExtra;
    public Resource trackEnd;
    public Resource trackLabel;
    public Resource slotNormal;
    public Resource slotSelected;
    public Resource slotDisabled;
    public Resource arrowImage;
    public Resource arrowImageAlt;
    /**
     * Progress through a key sequence tracked in update. The matching Entered flag is true only
     * during the update call that completes the sequence, because update clears it before
     * returning.
     */
    public byte winCheatStep = 0;
    public boolean winCheatEntered = false;
    public byte loseCheatStep = 0;
    public boolean loseCheatEntered = false;
    /**
     * Two more key-sequence trackers; cheatTriggeredD also lasts only for the call that sets it.
     */
    public byte cheatStepC = 0;
    public boolean cheatTriggeredD = false;
    public byte cheatStepD = 0;
    /**
     * Geometry of the centred loading box and its message, computed by initLoadingBox.
     */
    public int loadingTextX;
    public int loadingTextY;
    public int loadingBoxX;
    public int loadingBoxY;
    public int loadingBoxWidth;
    public int loadingBoxHeight;
    public char[] loadingText = null;
    /**
     * Layout of the bottom-strip loading bar, computed by initLoadingBar.
     */
    public int progressBarY = 0;
    public int progressBarWidth = 0;
    public int progressTextY = 0;
    public int progressTextX = 0;
    public int textPad = 8;
    public int lineHeight = 7;
    public int rollOffset;
    public int rollBudget;
    /**
     * One entry per avatar category. The high byte holds the chosen option and the low byte the
     * colour index, so 0x0302 means option 3 and colour 2.
     */
    public short[] packedChoices;
    /**
     * Indexed by category: slot 0 lists the option ids and slot 1 the palette sets offered as
     * colour swatches.
     */
    public short[][][] choiceTables;
    public short choiceBase;
    public Actor avatar;
    /**
     * category is the avatar part being edited; choiceIndex and colorIndex are its current option
     * and colour. choiceX and choiceY hold eight label slot positions, rowY and rowWidth the
     * category rows.
     */
    public int category;
    public int choiceIndex;
    public int colorIndex;
    public char[][] choiceLabels;
    public int[] rowY;
    public int[] rowWidth;
    public int[] choiceX;
    public int[] choiceY;
    /**
     * RGB values filled by buildSwatches, one per palette set of the current category.
     */
    public int[] swatchColors;
    public int swatchX = 0;
    public int swatchY = 0;
    public int swatchHeight = 0;
    public Resource swatchFrame = null;
    /**
     * Offsets read from the head of scriptPack by loadScriptIndex. scriptBase is the pack position
     * right after them, and buildMenu receives its menu ids relative to that base.
     */
    public short[] scriptIndex;
    public int scriptBase;
    /**
     * Items and actions of the menu that buildMenu last built, for the id held in menuId. Setting
     * menuId to -1 forces the next buildMenu call to rebuild.
     */
    public ScriptOp[] menuItems;
    public ScriptOp[] menuActions;
    public int menuId;
    /**
     * The outer menu kept here while a nested menu replaces it; states 34 and 41 put it back and
     * clear these fields.
     */
    public ScriptOp[] savedMenuItems;
    public ScriptOp[] savedMenuActions;
    public int savedMenuId;
    public char[] messageText = null;
    public char[] headerText = null;
    public char[] spareText = null;
    /**
     * Text pagers of the current screen. messagePager is the overlay message box, dialogPager a
     * centred text box, menuPager the button list, popupPager a titled choice popup, and sidePager
     * a second pager shown beside the list or as an overlay.
     */
    public TextPager messagePager = null;
    public TextPager dialogPager = null;
    public TextPager menuPager = null;
    public TextPager savedMenuPager = null;
    public TextPager sidePager = null;
    public TextPager popupPager = null;
    /**
     * The two option labels read at startup step 17 and reused by the popups of states -75, -12
     * and -11.
     */
    public char[][] confirmOptions;
    public ScriptOp pendingOp = null;
    public int logoX = 0;
    public int logoY = 0;
    public Resource tabCornerImage;
    public Resource tabCornerImageAlt;
    public int animCounter = 0;
    /**
     * paint switches between the two images of each blinking arrow and cursor on this value.
     */
    public boolean blinkOn = false;
    /**
     * While true at campaign map step 10, paint shows the loading box instead of the bottom
     * loading bar.
     */
    public boolean loadingPending = true;
    public int loadStep = 0;
    public int stepIndex = -1;
    public short[][][] auxTables;
    public short auxId;
    public Actor auxActor;
    public Resource screenBackground;
    public Resource tabMarker;
    public Resource markPending;
    public Resource markDone;
    public Resource markWin;
    public Resource markLose;
    public Resource scrollImage;
    public Resource[] stageIcons = null;
    /**
     * Clip rectangle on the campaign map and the vertical position of scrollImage inside it.
     */
    public int scrollY;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int scrollOffset;
    /**
     * Geometry of the tab view. tabColors holds one list of band colours per tab, and drawTabs
     * fills the rest of the tab height with the last colour of each list.
     */
    public int tabsX;
    public int tabsY;
    public int tabsWidth;
    public int tabsHeight;
    public int tabWidth;
    public TextPager[] tabPagers;
    public TextPager tabPager;
    public int activeTab;
    public int[][] tabColors;
    /**
     * stageStates marks which stages show the pending mark before the campaign starts.
     * campaignStarted is true when stage 0 of the current side has a non-zero status, and it
     * switches the map between the check-box layout and the result marks.
     */
    public int[] stageStates;
    public boolean campaignStarted;
    public boolean allCleared;
    public boolean resultShown = false;
    public TextPager resultPager;
    public boolean showResultArrows;
    /**
     * Lines of resultPager that carry the win and pending marks, and the pixel offsets of those
     * marks within a line.
     */
    public int winLine;
    public int pendingLine;
    public int winMarkX;
    public int pendingMarkX;
    public int winMarkY;
    public int pendingMarkY;
    /**
     * Extra gap between rows in drawSlotMenu.
     */
    public int slotSpacing = 0;
    /**
     * Top of the difficulty list area, just below the stage header.
     */
    public int listTop = 0;
    public int headerX = 0;
    public int headerY = 0;
    public int headerWidth = 0;
    public Actor previewActor = null;
    public int previewStart = 0;
    public int previewEnd = 0;
    public int previewStep = 1;
    public int previewX = 0;
    public Resource sideArrowImage = null;
    public Resource checkImage = null;
    public int previewTick = 0;
    public int[] levelParams;
    public short previewActorId;
    public short[][][] previewTables;
    public boolean newRecord = false;
    /**
     * Percentage from 0 to 100 drawn by the progress bars; both drawing methods clamp it to 100
     * before using it.
     */
    public int progress = 100;
    /**
     * Geometry of the startup and loading-box progress bar. start sets the width, x and height,
     * and initLoadingBox moves barY under its message.
     */
    public int barWidth;
    public int barHeight;
    public int barX;
    public int barY;
    /**
     * bonusMode picks the bonus styles and unlock flags when the slot actors are built. campaignB
     * picks index 1 of every two-sided progress array (index 0 otherwise) and the B tables in
     * Constants.
     */
    public boolean bonusMode = false;
    public boolean campaignB = false;
    public byte reservedA;
    public byte reservedB;
    public int world;
    public int difficulty;
    /**
     * Static, so it survives state changes; states 8 and 29 restore it after re-entering a screen
     * that resets it to 0.
     */
    public static int stage;
    public byte tutorialId;
    public BattleScreen battle;
    public Actor headActor;
    public Actor bodyActor;
    public byte reservedC;
    /**
     * Script flag to set in the battle after a restart in state 27; -1 means none.
     */
    public int pendingFlag = -1;
    /**
     * One byte per history row: bits 0-1 hold the world and bits 2-4 the stage, so 0x0D means
     * world 1, stage 3. currentHistory indexes the row shown by the detail view.
     */
    public byte[] historyEntries;
    public Actor[] historyActors;
    public int currentHistory;
    public TextPager detailTitle;
    public TextPager detailInfo1;
    public TextPager detailInfo2;
    public TextPager detailInfo3;
    public TextPager detailNotes;
    /**
     * Layout of the history detail view (detail fields) and list view (list fields): portrait
     * size, box rectangles, star positions and ruled-line spacing.
     */
    public int portraitWidth;
    public int portraitHeight;
    public int starsX;
    public int starsY;
    public int detailActorX;
    public int detailActorY;
    public int detailFrameX;
    public int detailPortraitX;
    public int detailFrameY;
    public int detailPortraitY;
    public int detailBoxX;
    public int detailBoxWidth;
    public int detailBoxY;
    public int detailBoxHeight;
    public int notesBoxY;
    public int notesBoxHeight;
    public int detailStarsX;
    public int detailStarsY;
    public int notesIndent;
    public int notesLineHeight;
    public int listActorX;
    public int listActorY;
    public int listFrameX;
    public int listPortraitX;
    public int listFrameY;
    public int listPortraitY;
    public int listBoxX;
    public int listBoxWidth;
    public int listBoxY;
    public int listBoxHeight;
    public int listNotesY;
    public int listNotesHeight;
    public int listLineStep;
    public int listStarsX;
    public int listStarsY;
    /**
     * Images of the history screens, loaded elsewhere and released by states -82 and -49.
     */
    public Resource starIcon;
    public Resource starStrip;
    public Resource portraitBackground;
    public Resource portraitFrame;
    public Resource notesIcon;
    public Resource boxTopFrame;
    public Resource boxFrame;
    public Resource boxBottomFrame;
    public Resource rowFrameSelectedTop;
    public Resource rowFrameSelected;
    public Resource rowFrameTop;
    public Resource rowBottomFrame;
    public Resource cursorImage;
    public Resource cursorImageAlt;
    public Resource scrollArrow;
    /**
     * state is the current state id and subState a step within it. nextSubState holds the campaign
     * map step chosen on entry (30 or 11) while subState stays at loading step 10.
     */
    public int state = -1;
    public int subState = -1;
    public int nextSubState = -1;
    public int splashStep = 0;
    /**
     * Set when the resume action arrives during startup; it shows the bottom loading bar early and
     * makes drawLoadingBar black the whole screen first.
     */
    private boolean skipRequested = false;
    /**
     * fadeMode 1 raises the dark gradient bands from 0 to 15 and mode 0 lowers them from 15 to 0;
     * modes 3 and 2 do the same with the light bands 16 to 31. -1 in mode and level means no fade
     * is running.
     */
    public byte fadeMode = -1;
    public int fadeLevel = -1;
    public int fadeTime = 0;
    /**
     * Whether the record store could be opened or created at startup. When false, the saving
     * dialogs are skipped and startup ends in the exit popup -11.
     */
    public static boolean saveAvailable = true;
    public int tickCount;
    /**
     * Bit flags read with Timer.getFlag, copied from the save by loadSave; loadScriptIndex creates
     * a fresh set of 29 only when none exists.
     */
    public byte[] flags;
    /**
     * Twelve counters saved as shorts in this order; resetCampaign zeroes the three that belong to
     * the campaign it resets.
     */
    public short bonusAStat0 = 0;
    public short bonusAStat1 = 0;
    public short bonusAStat2 = 0;
    public short bonusBStat0 = 0;
    public short bonusBStat1 = 0;
    public short bonusBStat2 = 0;
    public short campaignBStat0 = 0;
    public short campaignBStat1 = 0;
    public short campaignBStat2 = 0;
    public short campaignAStat0 = 0;
    public short campaignAStat1 = 0;
    public short campaignAStat2 = 0;
    /**
     * Two-sided progress: index 0 is campaign A and index 1 campaign B. stageCleared, stageResults
     * and stageStatus hold six stages per side, and stageResults gets 1 for a won battle and 2 for
     * a lost one in state -90.
     */
    public byte[] currentWorld;
    public byte[][] stageCleared;
    public byte[][] stageResults;
    public byte[][] stageStatus;
    public byte[] currentStage;
    public byte[] completedFlags;
    public byte[] completion;
    public byte[] unlockedFlags;
    public byte[] extraFlags;
    public byte[] campaignAItems;
    public byte[] campaignBItems;
    /**
     * Softkey values pack a type into the high 32 bits and an id into the low 32; 0 hides the key.
     * The private fields cache the type and the text or icon that drawSoftkey draws.
     */
    public static long rightSoftkey;
    private static long rightSoftkeyType;
    private static char[] rightSoftkeyText;
    private static Resource rightSoftkeyIcon;
    public static long centerSoftkey;
    private static long centerSoftkeyType;
    private static char[] centerSoftkeyText;
    private static Resource centerSoftkeyIcon;
    public long timestamp;
    /**
     * True until the first update after each setState, so a hide seen in that first frame does not
     * defer the next frame's work.
     */
    private boolean firstFrame = true;
    // Index 0 holds the stack depth, the states follow it.
    public int[] stateStack = new int[8];

    /**
     * Registers this object as instance. start must be called next; it reads GameCanvas.width and
     * height to lay out the progress bar.
     */
    public GameMain() {
        instance = this;
    }

    /**
     * Enters a state: it clears both softkeys, asks for a full redraw with mask 64, drops the
     * focus pager and then runs the state's entry work. Many cases call setState again; each
     * nested call repeats this reset and the innermost state wins. Code after a nested call in the
     * outer case still runs, now against the new state.
     */
    public final void setState(int state) {
        this.state = state;
        clearSoftkeys();
        firstFrame = true;
        partialRedraw = false;
        dirtyFlags = 64;
        dirtyMask = 64;
        focusPager = null;
        switch (state) {
            // Drops one stack entry and restarts the tutorial battle at subState 0.
            case -124:
                popState();
                subState = 0;
                setState(-120);
                return;
            // Ends a tutorial battle: clears flag 19, which state -120 set, and disposes the
            // battle, which must be non-null here.
            case -123:
                Timer.setFlag(flags, 19, false);
                menuId = -1;
                battle.dispose();
                battle = null;
                return;
            // After a tutorial the game continues on the screen whose entry launched it: tutorials
            // 0, 3 and 5 come from -65, tutorial 1 from -90, 2 from -91 and 4 from -81. Running
            // -123 first disposes the tutorial battle, so -65 then builds a fresh battle because
            // battle is null.
            case -122:
                popupPager = null;
                setState(-123);
                switch (tutorialId) {
                    case 0:
                    case 3:
                    case 5:
                        setState(-65);
                        break;
                    case 1:
                        setState(-90);
                        break;
                    case 2:
                        setState(-91);
                        break;
                    case 4:
                        setState(-81);
                        break;
                    default:
                        return;
                }
                return;
            // Frees the gradient, background tile and corner tile, which drawGradient and
            // drawBackground reload on demand, then sets this dialog's softkeys.
            case -121:
                if (gradientImage != null) {
                    gradientImage = ResourceLoader.release(gradientImage.id);
                }
                if (backgroundTile != null) {
                    backgroundTile = ResourceLoader.release(backgroundTile.id);
                }
                if (cornerTile != null) {
                    cornerTile = ResourceLoader.release(cornerTile.id);
                }
                setCenterSoftkey(865L);
                setRightSoftkey(4294972448L);
                dialogPager = null;
                return;
            // Starts a tutorial battle on world -1 with the current difficulty and stage. Flag 19
            // stays set until -123 or state 12 clears it.
            case -120:
                Timer.setFlag(flags, 19, true);
                menuId = -1;
                battle = new BattleScreen(-1, difficulty, stage, !campaignB);
                battle.tutorialId = tutorialId;
                initLoadingBox();
                // The first paint still draws everything, because setState left dirtyFlags at 64.
                // After that only marked layers redraw, and the focused pager's frame waits for
                // layer 32.
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // Shows sidePager either as a titled popup with a running marquee or, when it has no
            // title, as a dialog centred on screen; the same test picks the centre softkey.
            case -111: {
                boolean hasTitle = sidePager.title != null;
                setCenterSoftkey(hasTitle ? 874L : 865L);
                if (hasTitle) {
                    popupPager = sidePager;
                    popupPager.startMarquee();
                } else {
                    dialogPager = sidePager;
                    dialogPager.x = GameCanvas.width - dialogPager.width >> 1;
                    dialogPager.y = GameCanvas.height - dialogPager.height >> 1;
                }
                sidePager = null;
                break;
            }
            // Both states show text 827 in a dialog centred on screen when the record store is
            // usable. The width leaves 8 pixels free on each side for the frame, and the height
            // limit leaves room for the softkey bar and an arrow image. Without a store nothing is
            // shown.
            case -110:
            case -44:
                subState = 0;
                if (saveAvailable) {
                    char[][] lines = new char[1][];
                    lines[0] = getText(827);
                    dialogPager = new TextPager(fonts[0], null, null, fonts[2], lines, 0, 0, GameCanvas.width - 16,
                            GameCanvas.height - 7 - softkeyBarHeight - ((Image) arrowImage.data).getHeight(), false,
                            (byte) 2, 1, true);
                    dialogPager.x = GameCanvas.width - dialogPager.width >> 1;
                    dialogPager.y = GameCanvas.height - dialogPager.height >> 1;
                    return;
                }
                break;
            // Campaign map. Unless flag 22 is set, the first visit runs tutorial 2 and flag 25
            // keeps it from running twice. Otherwise the map opens at stage 0 in loading step 10;
            // nextSubState becomes 30 when stage 0 of the current side has a non-zero status and
            // 11 otherwise.
            case -91:
                if (!Timer.getFlag(instance.flags, 25) && !Timer.getFlag(instance.flags, 22)) {
                    Timer.setFlag(instance.flags, 25, true);
                    instance.subState = 1;
                    tutorialId = 2;
                    instance.setState(-120);
                    return;
                }
                stage = 0;
                initLoadingBox();
                loadingPending = true;
                loadStep = 0;
                subState = 10;
                campaignStarted = stageStatus[campaignB ? 1 : 0][0] != 0;
                if (campaignStarted) {
                    nextSubState = 30;
                    return;
                }
                nextSubState = 11;
                return;
            // Coming back from a battle writes its result for the current stage, 1 for a win and 2
            // for a loss, and disposes the battle. Flag 24 gates tutorial 1 the way flag 25 gates
            // tutorial 2.
            case -90:
                if (battle != null) {
                    stageResults[campaignB ? 1 : 0][stage] = (byte) (battle.won ? 1 : 2);
                    battle.dispose();
                    battle = null;
                }
                if (!Timer.getFlag(instance.flags, 24) && !Timer.getFlag(instance.flags, 22)) {
                    Timer.setFlag(instance.flags, 24, true);
                    instance.subState = 1;
                    tutorialId = 1;
                    instance.setState(-120);
                    return;
                }
                loadStep = 0;
                initLoadingBox();
                subState = 0;
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // The detail and list history views only clear the overlays and set softkeys on entry.
            case -84:
                sidePager = null;
                popupPager = null;
                setCenterSoftkey(865L);
                setRightSoftkey(0L);
                return;
            case -83:
                sidePager = null;
                popupPager = null;
                setCenterSoftkey(874L);
                setRightSoftkey(4294972448L);
                return;
            // Releases everything the history screens loaded. Each release reads its field's id,
            // so all of these must still be loaded; -49 releases a smaller set.
            case -82:
                for (int i = 0; i < historyActors.length; i++) {
                    historyActors[i].release();
                }
                historyActors = null;
                starIcon = ResourceLoader.release(starIcon.id);
                starStrip = ResourceLoader.release(starStrip.id);
                portraitBackground = ResourceLoader.release(portraitBackground.id);
                portraitFrame = ResourceLoader.release(portraitFrame.id);
                cursorImage = ResourceLoader.release(cursorImage.id);
                cursorImageAlt = ResourceLoader.release(cursorImageAlt.id);
                scrollArrow = ResourceLoader.release(scrollArrow.id);
                boxTopFrame = ResourceLoader.release(boxTopFrame.id);
                boxFrame = ResourceLoader.release(boxFrame.id);
                boxBottomFrame = ResourceLoader.release(boxBottomFrame.id);
                rowFrameSelectedTop = ResourceLoader.release(rowFrameSelectedTop.id);
                rowFrameSelected = ResourceLoader.release(rowFrameSelected.id);
                rowFrameTop = ResourceLoader.release(rowFrameTop.id);
                rowBottomFrame = ResourceLoader.release(rowBottomFrame.id);
                notesIcon = ResourceLoader.release(notesIcon.id);
                titleBar = ResourceLoader.release(titleBar.id);
                menuPager.highlighting = false;
                detailInfo1 = null;
                detailInfo2 = null;
                detailInfo3 = null;
                detailNotes = null;
                return;
            // Flag 27 gates tutorial 4, which always runs at difficulty 2. Otherwise the state
            // leaves bonus mode and starts its loading box.
            case -81:
                if (!Timer.getFlag(instance.flags, 22) && !Timer.getFlag(instance.flags, 27)) {
                    Timer.setFlag(instance.flags, 27, true);
                    instance.subState = 1;
                    difficulty = 2;
                    tutorialId = 4;
                    instance.setState(-120);
                    return;
                }
                bonusMode = false;
                subState = 0;
                initLoadingBox();
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // Popup with text 960 and the two startup options, first option selected; while it has
            // focus only its buttons repaint unless layer 32 is marked.
            case -75:
                popupPager = createPopup(getText(960), confirmOptions, 0);
                popupPager.startMarquee();
                setCenterSoftkey(874L);
                setRightSoftkey(0L);
                partialRedraw = true;
                dirtyMask = 32;
                focusPager = popupPager;
                return;
            case -73:
                subState = 0;
                if (saveAvailable) {
                    char[][] lines = new char[1][];
                    lines[0] = getText(827);
                    dialogPager = new TextPager(fonts[0], null, null, fonts[2], lines, 0, 0, GameCanvas.width - 16,
                            GameCanvas.height - 7 - softkeyBarHeight - ((Image) arrowImage.data).getHeight(), false,
                            (byte) 2, 1, true);
                    dialogPager.x = GameCanvas.width - dialogPager.width >> 1;
                    dialogPager.y = GameCanvas.height - dialogPager.height >> 1;
                    return;
                }
                break;
            // With flag 14 set, state 38 runs instead. Otherwise the current menu moves into the
            // saved fields, and menuPager is nulled and menuId set to -1 so buildMenu makes a new
            // pager for menu 765. States 34 and 41 restore the outer menu. The new menu is centred
            // and sits two text offsets above the softkey bar.
            case -71:
                if (Timer.getFlag(flags, 14)) {
                    setState(38);
                    return;
                }
                savedMenuItems = menuItems;
                savedMenuActions = menuActions;
                savedMenuId = menuId;
                savedMenuPager = menuPager;
                menuItems = null;
                menuActions = null;
                menuId = -1;
                menuPager = null;
                setCenterSoftkey(874L);
                setRightSoftkey(896L);
                buildMenu(765 - scriptBase);
                menuPager.alignment = 2;
                menuPager.x = GameCanvas.width - menuPager.width >> 1;
                menuPager.y = GameCanvas.height - softkeyBarHeight - menuPager.height - (textOffsetY << 1);
                menuPager.startMarquee();
                partialRedraw = true;
                // Mask 8: the new menu's frame repaints only when layer 8 or a higher layer is
                // marked.
                dirtyMask = 8;
                focusPager = menuPager;
                return;
            case -70:
                setCenterSoftkey(874L);
                setRightSoftkey(896L);
                partialRedraw = true;
                dirtyMask = 32;
                focusPager = menuPager;
                return;
            // Pause menu over a battle: calls battle.releaseForPause, then builds menu 698.
            case -68:
            case -62:
                battle.releaseForPause();
                setCenterSoftkey(874L);
                setRightSoftkey(896L);
                buildMenu(698 - scriptBase);
                partialRedraw = true;
                dirtyMask = 32;
                focusPager = menuPager;
                return;
            case -67:
                battle.dispose();
                battle = null;
                return;
            // Same release as -121, but the centre softkey stays cleared.
            case -66:
            case -61:
                if (gradientImage != null) {
                    gradientImage = ResourceLoader.release(gradientImage.id);
                }
                if (backgroundTile != null) {
                    backgroundTile = ResourceLoader.release(backgroundTile.id);
                }
                if (cornerTile != null) {
                    cornerTile = ResourceLoader.release(cornerTile.id);
                }
                setRightSoftkey(4294972448L);
                dialogPager = null;
                return;
            // On first play at each difficulty, unless flag 22 is set, the matching tutorial runs:
            // difficulty 0 gives tutorial 0 (flag 23), 1 gives tutorial 3 (flag 26), 2 gives
            // tutorial 5 (flag 28). When one starts, the nested setState(-120) has already created
            // the tutorial battle, so the battle check below finds it and the state stays -120.
            case -65:
                if (!Timer.getFlag(instance.flags, 22)) {
                    if (difficulty == 1 && !Timer.getFlag(instance.flags, 26)) {
                        Timer.setFlag(instance.flags, 26, true);
                        instance.subState = 1;
                        tutorialId = 3;
                        instance.setState(-120);
                    } else if (difficulty == 0 && !Timer.getFlag(instance.flags, 23)) {
                        Timer.setFlag(instance.flags, 23, true);
                        instance.subState = 1;
                        tutorialId = 0;
                        instance.setState(-120);
                    } else if (difficulty == 2 && !Timer.getFlag(instance.flags, 28)) {
                        Timer.setFlag(instance.flags, 28, true);
                        instance.subState = 1;
                        tutorialId = 5;
                        instance.setState(-120);
                    }
                }
                if (battle == null) {
                    battle = new BattleScreen(world, difficulty, stage, !campaignB);
                    initLoadingBox();
                }
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // Always builds a new battle for the current world, difficulty and stage.
            case -60:
                battle = new BattleScreen(world, difficulty, stage, !campaignB);
                initLoadingBox();
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // Releases the history screens' assets; unlike -82 it leaves cursorImageAlt,
            // scrollArrow and the row frames loaded.
            case -49:
                for (int i = 0; i < historyActors.length; i++) {
                    historyActors[i].release();
                }
                historyActors = null;
                starIcon = ResourceLoader.release(starIcon.id);
                starStrip = ResourceLoader.release(starStrip.id);
                portraitBackground = ResourceLoader.release(portraitBackground.id);
                portraitFrame = ResourceLoader.release(portraitFrame.id);
                cursorImage = ResourceLoader.release(cursorImage.id);
                boxTopFrame = ResourceLoader.release(boxTopFrame.id);
                boxFrame = ResourceLoader.release(boxFrame.id);
                boxBottomFrame = ResourceLoader.release(boxBottomFrame.id);
                notesIcon = ResourceLoader.release(notesIcon.id);
                titleBar = ResourceLoader.release(titleBar.id);
                menuPager.highlighting = false;
                detailInfo1 = null;
                detailInfo2 = null;
                detailInfo3 = null;
                detailNotes = null;
                return;
            case -48:
                sidePager = null;
                popupPager = null;
                setCenterSoftkey(865L);
                setRightSoftkey(4294972448L);
                return;
            case -47:
                subState = 0;
                initLoadingBox();
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // Same flow as -71, with state 31 as the shortcut when flag 14 is set and menu 831 as
            // the new menu.
            case -46:
                if (Timer.getFlag(flags, 14)) {
                    setState(31);
                    return;
                }
                savedMenuItems = menuItems;
                savedMenuActions = menuActions;
                savedMenuId = menuId;
                savedMenuPager = menuPager;
                menuItems = null;
                menuActions = null;
                menuId = -1;
                menuPager = null;
                setCenterSoftkey(874L);
                setRightSoftkey(896L);
                buildMenu(831 - scriptBase);
                menuPager.alignment = 2;
                menuPager.x = GameCanvas.width - menuPager.width >> 1;
                menuPager.y = GameCanvas.height - softkeyBarHeight - menuPager.height - (textOffsetY << 1);
                menuPager.startMarquee();
                partialRedraw = true;
                dirtyMask = 8;
                focusPager = menuPager;
                return;
            // Battle results popup. base is this stage's unlock index, (campaignB ? 0 : 18) +
            // world * 18 + stage * 3 + difficulty; campaign A, world 0, stage 2, difficulty 1
            // gives 18 + 6 + 1 = 25. Flags 15, 16 and 17 record the win, whether a next difficulty
            // exists and is unlocked, and a new record. readOp then shows or hides menu 816's
            // items by those flags.
            case -45: {
                setCenterSoftkey(874L);
                setRightSoftkey(0L);
                int base = (campaignB ? 0 : 18) + world * 6 * 3 + stage * 3 + difficulty;
                menuId = -1;
                Timer.setFlag(flags, 17, newRecord);
                Timer.setFlag(flags, 15, battle.won);
                Timer.setFlag(flags, 16, difficulty + 1 < 3 && Timer.getFlag(unlockedFlags, base + 1));
                buildMenu(816 - scriptBase);
                char[] message;
                // A loss shows text 1263. A win at difficulty 2 or above inserts the stage name at
                // the '~' of text 1287, and other wins show text 1254.
                if (!battle.won) {
                    message = getText(1263);
                } else if (difficulty >= 2) {
                    int[] texts = (campaignB ? Constants.levelTextsB : Constants.levelTextsA)[world][stage];
                    message = insertText(getText(1287), getText(texts[0]), '~');
                } else {
                    message = getText(1254);
                }
                popupPager = createPopup(message, menuPager.lines, 0);
                popupPager.startMarquee();
                return;
            }
            case -43:
                if (gradientImage != null) {
                    gradientImage = ResourceLoader.release(gradientImage.id);
                }
                if (backgroundTile != null) {
                    backgroundTile = ResourceLoader.release(backgroundTile.id);
                }
                if (cornerTile != null) {
                    cornerTile = ResourceLoader.release(cornerTile.id);
                }
                setRightSoftkey(4294972448L);
                dialogPager = null;
                return;
            // Reuses the battle already held and creates one only when none exists.
            case -42:
                if (battle == null) {
                    battle = new BattleScreen(world, difficulty, stage, !campaignB);
                }
                initLoadingBox();
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // Difficulty select for the current world. It loads the side arrow and check images
            // and rebuilds the title bar. All six stage names go into dialogPager, where paint
            // shows only the one for stage, and menuPager lists the three difficulties. Entry
            // resets stage to 0, which states 8 and 29 undo afterwards; subState 1 shows the
            // loading bar.
            case -41: {
                sideArrowImage = ResourceLoader.load(8201, 1);
                checkImage = ResourceLoader.load(5160, 1);
                menuId = -1;
                // Same line spacing as buildMenu uses, one button height per line.
                menuPager.spacing = buttonHeight - Draw.font.height - 1;
                if (instance.titleBar != null) {
                    titleBar = ResourceLoader.release(titleBar.id);
                }
                createTitleBar(getText(1101));
                headerText = getText(1157);
                headerX = 8;
                headerY = ((Image) titleBar.data).getHeight() + 1;
                headerWidth = ((Font) fonts[0].data).stringWidth(headerText, 0, headerText.length);
                stage = 0;
                char[][] stageNames = new char[6][];
                int[][] texts = (campaignB ? Constants.levelTextsB : Constants.levelTextsA)[world];
                for (int i = 0; i < 6; i++) {
                    stageNames[i] = getText(texts[i][0]);
                }
                dialogPager = new TextPager(fonts[0], null, null, fonts[2], stageNames,
                        headerX + headerWidth + buttonWidth + 8, headerY + textOffsetY,
                        GameCanvas.width - headerX - headerWidth - (buttonWidth + 8 << 1), buttonHeight, true, (byte) 0,
                        1, false);
                dialogPager.selectable = true;
                dialogPager.startMarquee();
                listTop = headerY + buttonHeight;
                // A difficulty is locked while its unlock flag is clear. For campaign B, world 0,
                // stage 0, base is 0 and flags 0, 1 and 2 are checked.
                boolean[] locked = new boolean[3];
                int base = (campaignB ? 0 : 18) + world * 6 * 3 + stage * 3;
                char[][] options = new char[3][];
                for (int i = 0; i < 3; i++) {
                    locked[i] = !Timer.getFlag(unlockedFlags, base + i);
                    options[i] = getText(BattleScreen.difficultyNameIds[i]);
                }
                // The menu width leaves room for the check box that paintDifficultySelect draws to
                // its right.
                menuPager.setup(fonts[0], null, fonts[1], fonts[2], options, 0, 0,
                        (GameCanvas.width >> 1) - 16 + buttonWidth - ((Image) checkImage.data).getWidth(),
                        GameCanvas.height - softkeyBarHeight, false, (byte) 0, false);
                menuPager.setDisabled(locked);
                menuPager.x = 8;
                // Centres the list vertically between the stage header and the softkey bar.
                menuPager.y = listTop
                        + (GameCanvas.height - softkeyBarHeight - menuPager.height - textOffsetY - listTop >> 1);
                menuPager.startMarquee();
                levelParams = (campaignB ? Constants.partnerStylesB : Constants.partnerStylesA)[world];
                previewActorId = campaignB ? (short) 1122 : (short) 110;
                previewTables = campaignB ? Constants.actorTablesB : Constants.actorTablesA;
                initLoadingBar();
                previewTick = 0;
                previewStep = 1;
                subState = 1;
                return;
            }
            case -40:
                setCenterSoftkey(874L);
                setRightSoftkey(896L);
                partialRedraw = true;
                dirtyMask = 32;
                focusPager = menuPager;
                return;
            // Releases the customization screen; avatar, logoImage, titleBar and swatchFrame must
            // all still be loaded.
            case -35:
                avatar.release();
                avatar = null;
                choiceLabels = null;
                logoImage = ResourceLoader.release(logoImage.id);
                titleBar = ResourceLoader.release(titleBar.id);
                swatchFrame = ResourceLoader.release(swatchFrame.id);
                rowWidth = null;
                rowY = null;
                choiceX = null;
                choiceY = null;
                return;
            // Re-enters the popped state first, which runs its own entry, then picks the step.
            // Categories with more than one option go to subState 1 (option labels), the others to
            // subState 2 (colour swatches). The swatch column is centred on logoY and rows overlap
            // one pixel: with 5 sets and swatchHeight 12, swatchY is logoY - 2 * 11 = logoY - 22.
            case -33:
                setState(popState());
                if (choiceTables[category][0].length > 1) {
                    subState = 1;
                    choiceIndex = packedChoices[category] >> 8 & 0xff;
                    colorIndex = packedChoices[category] & 0xff;
                    return;
                }
                subState = 2;
                swatchX = logoX + 79;
                swatchY = logoY - (choiceTables[category][1].length >> 1) * (instance.swatchHeight - 1);
                buildSwatches();
                choiceIndex = packedChoices[category] >> 8 & 0xff;
                colorIndex = packedChoices[category] & 0xff;
                return;
            // Loads the stored option and colour of category, re-enters the popped state, then
            // narrows the redraw to the layer below that state's mask; mask 32 gives dirtyFlags
            // 16.
            case -32:
                choiceIndex = packedChoices[category] >> 8 & 0xff;
                colorIndex = packedChoices[category] & 0xff;
                setState(popState());
                dirtyFlags = (byte) (dirtyMask >> 1);
                return;
            case -31:
                subState = 0;
                setCenterSoftkey(874L);
                setRightSoftkey(4294972448L);
                partialRedraw = true;
                dirtyMask = 32;
                return;
            case -30:
                dialogPager = null;
                initLoadingBox();
                subState = 0;
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // Main menu. The state stack is emptied, so no earlier screen can be returned to.
            case -21:
                setCenterSoftkey(874L);
                setRightSoftkey(0L);
                clearStates();
                buildMenu(681 - scriptBase);
                partialRedraw = true;
                dirtyMask = 32;
                focusPager = menuPager;
                return;
            // Title screen. The logo is loaded once and centred, and update releases it when FIRE
            // leaves this state.
            case -20:
                setCenterSoftkey(865L);
                setRightSoftkey(0L);
                if (logoImage == null) {
                    logoImage = ResourceLoader.loadFile("2.png", 1);
                }
                logoX = GameCanvas.width - ((Image) logoImage.data).getWidth() >> 1;
                logoY = GameCanvas.height - ((Image) logoImage.data).getHeight() >> 1;
                partialRedraw = true;
                return;
            // Both popups open with the second option selected.
            case -12:
                setCenterSoftkey(874L);
                popupPager = createPopup(getText(941), confirmOptions, 1);
                partialRedraw = true;
                dirtyMask = 32;
                focusPager = popupPager;
                return;
            case -11:
                setCenterSoftkey(874L);
                popupPager = createPopup(getText(920), confirmOptions, 1);
                partialRedraw = true;
                dirtyMask = 32;
                focusPager = popupPager;
                return;
            // Startup loader: resets the splash sequence and the fade. The font array is allocated
            // on the first entry and filled by loading step 0.
            case -10:
                subState = 0;
                splashStep = 0;
                fadeLevel = -1;
                fadeTime = -1;
                if (fonts == null) {
                    fonts = new Resource[3];
                    return;
                }
                break;
            // Only adds time; the first update of state -1 loads the first logo.
            case -1:
                splashTime += Timer.delta;
                return;
            // Starts the non-bonus mode with flag 18 clear and pushes its own id 0, so later
            // screens can return to it.
            case 0:
                Timer.setFlag(flags, 18, false);
                initLoadingBox();
                dialogPager = null;
                bonusMode = false;
                subState = 0;
                pushState(this.state);
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // Bonus mode: flag 18 set and newRecord cleared; unlike state 0, nothing is pushed.
            case 1:
                Timer.setFlag(flags, 18, true);
                initLoadingBox();
                newRecord = false;
                bonusMode = true;
                dialogPager = null;
                subState = 0;
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // Builds a popup from menu 863 without losing the current list. menuPager is parked in
            // savedMenuPager and nulled, so buildMenu makes a fresh pager whose lines become the
            // popup options; then the list pager is put back. menuItems and menuActions stay those
            // of menu 863, which state 57 indexes with the popup selection. A popup that already
            // exists is reused.
            case 2:
                setCenterSoftkey(874L);
                setRightSoftkey(896L);
                if (popupPager == null) {
                    savedMenuPager = menuPager;
                    menuPager = null;
                    menuId = -1;
                    buildMenu(863 - scriptBase);
                    popupPager = createPopup(getText(1065), menuPager.lines, 0);
                    popupPager.width = menuPager.width;
                    popupPager.x = GameCanvas.width - popupPager.width >> 1;
                    menuPager = savedMenuPager;
                    savedMenuPager = null;
                }
                partialRedraw = true;
                dirtyMask = 8;
                focusPager = popupPager;
                return;
            // Same popup steps with menu 846, titled with the text of the line selected in the
            // list.
            case 3:
            case 9:
                setCenterSoftkey(874L);
                setRightSoftkey(896L);
                if (popupPager == null) {
                    savedMenuPager = menuPager;
                    menuPager = null;
                    menuId = -1;
                    buildMenu(846 - scriptBase);
                    popupPager = createPopup(savedMenuPager.lines[savedMenuPager.selectedLine], menuPager.lines, 0);
                    popupPager.width = menuPager.width;
                    popupPager.x = GameCanvas.width - popupPager.width >> 1;
                    menuPager = savedMenuPager;
                    savedMenuPager = null;
                }
                partialRedraw = true;
                dirtyMask = 8;
                focusPager = popupPager;
                return;
            // About page: text 52 with ~GAMENAME~ and ~GAMEVERSION~ replaced by the MIDlet-Name
            // and MIDlet-Version application properties, or fixed fallbacks when a property is
            // absent. Only the first occurrence of each marker is replaced.
            case 4: {
                setCenterSoftkey(0L);
                setRightSoftkey(896L);
                String about = new String(getText(52));
                int nameIndex = about.indexOf("~GAMENAME~");
                if (nameIndex >= 0) {
                    String name = midlet.getAppProperty("MIDlet-Name");
                    if (name == null) {
                        name = "Undefined";
                    }
                    about = new StringBuffer().append(about.substring(0, nameIndex)).append(name)
                            .append(about.substring(nameIndex + "~GAMENAME~".length(), about.length())).toString();
                }
                int versionIndex = about.indexOf("~GAMEVERSION~");
                if (versionIndex >= 0) {
                    String version = midlet.getAppProperty("MIDlet-Version");
                    if (version == null) {
                        version = "0.0.0";
                    }
                    about = new StringBuffer().append(about.substring(0, versionIndex)).append(version)
                            .append(about.substring(versionIndex + "~GAMEVERSION~".length(), about.length()))
                            .toString();
                }
                // Full-screen page placed below the top arrow; paint adds the up and down arrows
                // while the text can scroll.
                char[][] lines = {about.toCharArray()};
                dialogPager = new TextPager(fonts[0], null, null, fonts[2], lines, 8,
                        7 + ((Image) arrowImage.data).getHeight() + 1, GameCanvas.width - 16,
                        GameCanvas.height - 7 - softkeyBarHeight - ((Image) arrowImage.data).getHeight(), true,
                        (byte) 2, 1, true);
                partialRedraw = true;
                dirtyMask = 32;
                focusPager = dialogPager;
                return;
            }
            case 6:
                exit();
                return;
            // Releases the background images, then asks the battle to reload one step. When
            // reloadStep returns true, the top stack entry is dropped and the next one is
            // re-entered; otherwise the loading box is shown.
            case 7:
                if (gradientImage != null) {
                    gradientImage = ResourceLoader.release(gradientImage.id);
                }
                if (backgroundTile != null) {
                    backgroundTile = ResourceLoader.release(backgroundTile.id);
                }
                if (cornerTile != null) {
                    cornerTile = ResourceLoader.release(cornerTile.id);
                }
                if (battle.reloadStep()) {
                    popState();
                    setState(popState());
                    return;
                }
                initLoadingBox();
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // Abandons the battle and goes back two screens: two entries are dropped and the third
            // re-entered. stage is saved first because the re-entered screen may reset it, then
            // restored and selected in dialogPager, which that screen must have created.
            case 8: {
                pendingFlag = -1;
                battle.dispose();
                battle = null;
                popupPager = null;
                int savedStage = stage;
                popState();
                popState();
                setState(popState());
                stage = savedStage;
                dialogPager.selectedLine = savedStage;
                return;
            }
            // Drops two stack entries and hands over to -122, which continues after the tutorial
            // according to tutorialId.
            case 11:
                popState();
                popState();
                instance.setState(-122);
                return;
            // Quits the battle to the main menu, clearing flag 19 like -123 does.
            case 12:
                Timer.setFlag(flags, 19, false);
                battle.dispose();
                battle = null;
                setState(-21);
                return;
            case 13:
                battle.dispose();
                battle = null;
                exit();
                return;
            // Chooses campaign B. Flag 14 is set when flag 10 is clear, and -46 then jumps
            // straight to state 31.
            case 24:
                campaignB = true;
                Timer.setFlag(flags, 14, !Timer.getFlag(flags, 10));
                setState(-46);
                return;
            // Campaign A counterpart, keyed on flag 11.
            case 25:
                campaignB = false;
                Timer.setFlag(flags, 14, !Timer.getFlag(flags, 11));
                setState(-46);
                return;
            // Leaves the slot screen for the main menu with its second line selected; the
            // selection is set after -21 has rebuilt the menu.
            case 26:
                releaseSlotAssets();
                titleBar = ResourceLoader.release(titleBar.id);
                setState(-21);
                menuPager.selectedLine = 1;
                return;
            // Replays the battle at the same difficulty, sets pendingFlag in its script flags when
            // one is pending, then moves to -43.
            case 27:
                popupPager = null;
                battle.restart(difficulty);
                battle.start();
                if (pendingFlag != -1) {
                    Timer.setFlag(battle.scriptFlags, pendingFlag, true);
                }
                setState(-43);
                return;
            // Restarts at the next difficulty and takes the first loading progress from
            // battle.advance.
            case 28:
                popupPager = null;
                difficulty++;
                battle.restart(difficulty);
                pendingFlag = -1;
                instance.progress = instance.battle.advance();
                partialRedraw = true;
                dirtyMask = 32;
                return;
            // Abandons the battle and goes back one screen, keeping the current stage selected as
            // state 8 does.
            case 29: {
                pendingFlag = -1;
                battle.dispose();
                battle = null;
                popupPager = null;
                int savedStage = stage;
                setState(popState());
                stage = savedStage;
                dialogPager.selectedLine = savedStage;
                return;
            }
            // Abandons the battle, drops one stack entry and re-enters the next.
            case 30:
                pendingFlag = -1;
                battle.dispose();
                battle = null;
                popupPager = null;
                popState();
                setState(popState());
                return;
            // Releases the slot assets and title bar, pushes 33 and enters loading state -30.
            case 31:
                releaseSlotAssets();
                titleBar = ResourceLoader.release(titleBar.id);
                pushState(33);
                setState(-30);
                return;
            // Shows text 819 centred when the record store is usable. Mask 2 keeps the dialog
            // frame from repainting unless layer 2 or a higher one is marked.
            case 32:
                subState = 0;
                if (saveAvailable) {
                    char[][] lines = new char[1][];
                    lines[0] = getText(819);
                    dialogPager = new TextPager(fonts[0], null, null, fonts[2], lines, 0, 0, GameCanvas.width - 16,
                            GameCanvas.height - 7 - softkeyBarHeight - ((Image) arrowImage.data).getHeight(), false,
                            (byte) 2, 1, true);
                    dialogPager.x = GameCanvas.width - dialogPager.width >> 1;
                    dialogPager.y = GameCanvas.height - dialogPager.height >> 1;
                }
                partialRedraw = true;
                dirtyMask = 2;
                focusPager = dialogPager;
                return;
            // World select. Stack entries are dropped until state 1 is on top; a 1 must be
            // present, because popState throws on an empty stack. The completion percentage of the
            // current side sits right of the world name, read from completion index 0 for campaign
            // B and index 1 for A.
            case 33: {
                dialogPager = null;
                if (headActor != null) {
                    releaseSlotAssets();
                }
                while (stateStack[stateStack[0]] != 1) {
                    popState();
                }
                menuId = -1;
                menuPager.spacing = buttonHeight - Draw.font.height - 1 + (buttonHeight >> 2);
                if (instance.titleBar == null) {
                    createTitleBar(getText(1107));
                }
                int side = campaignB ? 0 : 1;
                byte percent = completion[0 + side];
                char[][] percentLines = new char[1][];
                percentLines[0] = new StringBuffer().append(percent).append("%").toString().toCharArray();
                int total = 0 + percent;
                sidePager = new TextPager(fonts[0], null, fonts[1], fonts[2], percentLines, 0, 0, GameCanvas.width,
                        GameCanvas.height - softkeyBarHeight, false, (byte) 1, menuPager.spacing, false);
                char[][] worldLines = new char[1][];
                worldLines[0] = getText(BattleScreen.worldNameIds[0]);
                menuPager.setup(fonts[0], null, fonts[1], fonts[2], worldLines, 0, 0, GameCanvas.width,
                        GameCanvas.height - softkeyBarHeight, false, (byte) 0, false);
                menuPager.startMarquee();
                // Centres the name and percentage as one row with a 5-pixel gap, then widens
                // menuPager to cover both.
                menuPager.x = GameCanvas.width - menuPager.width - sidePager.width >> 1;
                sidePager.x = menuPager.x + menuPager.width + 5;
                menuPager.y = 3 + ((Image) titleBar.data).getHeight() + (GameCanvas.height - softkeyBarHeight
                        - menuPager.height - 3 - ((Image) titleBar.data).getHeight() >> 1);
                sidePager.y = menuPager.y;
                menuPager.width += sidePager.width + 5;
                // After a new record, a centred dialog shows text 1323 at 100% or text 1302 with
                // the world name inserted, and only the centre softkey is set.
                if (newRecord) {
                    newRecord = false;
                    char[][] recordLines = new char[1][];
                    if (total == 100) {
                        recordLines[0] = getText(1323);
                    } else {
                        recordLines[0] = insertText(getText(1302), getText(BattleScreen.worldNameIds[world]), '~');
                    }
                    TextPager recordPager = new TextPager(fonts[0], null, null, fonts[2], recordLines, 0, 0,
                            GameCanvas.width - 16,
                            GameCanvas.height - 7 - softkeyBarHeight - ((Image) arrowImage.data).getHeight(), false,
                            (byte) 2, 1, true);
                    recordPager.x = GameCanvas.width - recordPager.width >> 1;
                    recordPager.y = GameCanvas.height - recordPager.height >> 1;
                    dialogPager = recordPager;
                    setCenterSoftkey(865L);
                    return;
                }
                setCenterSoftkey(874L);
                setRightSoftkey(896L);
                return;
            }
            // Restores the menu saved by -71 or -46 and re-enters the popped state.
            case 34:
                menuItems = savedMenuItems;
                menuActions = savedMenuActions;
                menuId = savedMenuId;
                menuPager = savedMenuPager;
                savedMenuItems = null;
                savedMenuActions = null;
                savedMenuId = -1;
                savedMenuPager = null;
                setState(popState());
                return;
            // Campaign B through -71; flag 14 becomes the inverse of flag 8.
            case 35:
                campaignB = true;
                Timer.setFlag(flags, 14, !Timer.getFlag(flags, 8));
                setState(-71);
                return;
            // Campaign A through -71; flag 14 becomes the inverse of flag 9.
            case 36:
                campaignB = false;
                Timer.setFlag(flags, 14, !Timer.getFlag(flags, 9));
                setState(-71);
                return;
            case 37:
                releaseSlotAssets();
                titleBar = ResourceLoader.release(titleBar.id);
                setState(-21);
                return;
            // Pushes 40 before loading state -30, as state 31 does with 33.
            case 38:
                releaseSlotAssets();
                titleBar = ResourceLoader.release(titleBar.id);
                pushState(40);
                setState(-30);
                return;
            case 39:
                subState = 0;
                if (saveAvailable) {
                    char[][] lines = new char[1][];
                    lines[0] = getText(819);
                    dialogPager = new TextPager(fonts[0], null, null, fonts[2], lines, 0, 0, GameCanvas.width - 16,
                            GameCanvas.height - 7 - softkeyBarHeight - ((Image) arrowImage.data).getHeight(), false,
                            (byte) 2, 1, true);
                    dialogPager.x = GameCanvas.width - dialogPager.width >> 1;
                    dialogPager.y = GameCanvas.height - dialogPager.height >> 1;
                }
                partialRedraw = true;
                dirtyMask = 2;
                focusPager = dialogPager;
                return;
            // Continues the saved campaign of the current side. World 1 goes to -81. Otherwise, at
            // stage 0, world 0 asks through popup -75 and other worlds start -65 at difficulty 0;
            // later stages go through resumeCampaign.
            case 40:
                if (headActor != null) {
                    releaseSlotAssets();
                    titleBar = ResourceLoader.release(titleBar.id);
                }
                popState();
                world = currentWorld[campaignB ? 1 : 0];
                if (world == 1) {
                    setState(-81);
                    return;
                }
                stage = currentStage[campaignB ? 1 : 0];
                if (currentStage[campaignB ? 1 : 0] == 0) {
                    if (world == 0) {
                        setState(-75);
                        return;
                    }
                    difficulty = 0;
                    setState(-65);
                    return;
                }
                resumeCampaign();
                return;
            case 41:
                menuItems = savedMenuItems;
                menuActions = savedMenuActions;
                menuId = savedMenuId;
                menuPager = savedMenuPager;
                savedMenuItems = null;
                savedMenuActions = null;
                savedMenuId = -1;
                savedMenuPager = null;
                setState(popState());
                return;
            // Each customization entry selects one avatar category: 42 gives 0, 47 gives 1, 43
            // gives 2, 44 gives 3, 45 gives 4 and 46 gives 5.
            case 42:
                category = 0;
                setState(-32);
                return;
            case 43:
                category = 2;
                setState(-32);
                return;
            case 44:
                category = 3;
                setState(-32);
                return;
            case 45:
                category = 4;
                setState(-32);
                return;
            case 46:
                category = 5;
                setState(-32);
                return;
            case 47:
                category = 1;
                setState(-32);
                return;
            // Like -110 but with both softkeys hidden and layer mask 8.
            case 48:
                setCenterSoftkey(0L);
                setRightSoftkey(0L);
                subState = 0;
                if (saveAvailable) {
                    char[][] lines = new char[1][];
                    lines[0] = getText(827);
                    dialogPager = new TextPager(fonts[0], null, null, fonts[2], lines, 0, 0, GameCanvas.width - 16,
                            GameCanvas.height - 7 - softkeyBarHeight - ((Image) arrowImage.data).getHeight(), false,
                            (byte) 2, 1, true);
                    dialogPager.x = GameCanvas.width - dialogPager.width >> 1;
                    dialogPager.y = GameCanvas.height - dialogPager.height >> 1;
                }
                partialRedraw = true;
                dirtyMask = 8;
                focusPager = dialogPager;
                return;
            // Releases the customization screen through -35, then drops three stack entries and
            // re-enters the fourth.
            case 49:
                setState(-35);
                popState();
                popState();
                popState();
                setState(popState());
                return;
            case 50:
                showTextPage(1713);
                return;
            case 51:
                showTextPage(1876);
                return;
            case 52:
                showTextPage(2052);
                return;
            case 53:
                showTextPage(2228);
                return;
            // Closes the popup and goes back one screen, keeping the list selection that re-entry
            // would reset.
            case 54:
            case 58: {
                popupPager = null;
                int selected = menuPager.selectedLine;
                popState();
                setState(popState());
                menuPager.selectedLine = selected;
                return;
            }
            // Toggles flag 22 and relabels the popup line: the item's name while the flag is set
            // and its extra label while it is clear, the same rule buildMenu uses for toggle
            // items. It then re-enters the popped state and redraws only below that state's mask.
            case 57: {
                boolean enabled = !Timer.getFlag(flags, 22);
                Timer.setFlag(flags, 22, enabled);
                char[] label = (enabled ? menuItems[popupPager.selectedLine].name
                        : menuItems[popupPager.selectedLine].extra).toCharArray();
                popupPager.setLine(label, popupPager.selectedLine);
                setState(popState());
                dirtyFlags = (byte) (dirtyMask >> 1);
                return;
            }
            default:
                break;
        }
    }

    // Full-screen scrolling text page used by states 50 to 53.
    private void showTextPage(int textId) {
        // The page starts below the top arrow and leaves 8 pixels free on each side. The centre
        // softkey appears only when canAdvance reports no further text to show.
        char[][] lines = {getText(textId)};
        dialogPager = new TextPager(fonts[0], null, null, fonts[2], lines, 8,
                7 + ((Image) arrowImage.data).getHeight() + 1, GameCanvas.width - 16,
                GameCanvas.height - 7 - softkeyBarHeight - ((Image) arrowImage.data).getHeight(), true, (byte) 2, 1,
                true);
        setCenterSoftkey(!dialogPager.canAdvance() ? 865L : 0L);
        setRightSoftkey(896L);
        partialRedraw = true;
        dirtyMask = 32;
        focusPager = dialogPager;
    }

    /**
     * Per-frame logic; nothing runs while the canvas is not shown. A frame-cap hit or a hide
     * forces every layer to redraw. A hide seen after a state's first frame makes this call return
     * early, and the next call feeds Integer.MAX_VALUE as the game action.
     */
    public final void update() {
        if (!GameCanvas.shown) {
            return;
        }
        if (pendingResume) {
            pendingResume = false;
            GameCanvas.gameAction = Integer.MAX_VALUE;
        }
        if (GameCanvas.frameCapHit || GameCanvas.hidden) {
            GameCanvas.frameCapHit = false;
            // -1 sets every bit of the byte, softkeys included.
            dirtyFlags = -1;
            if (GameCanvas.hidden) {
                GameCanvas.hidden = false;
                if (!firstFrame) {
                    pendingResume = true;
                    return;
                }
            }
        }
        firstFrame = false;
        // Key sequence trackers.
        if (GameCanvas.keyState == 256) {
            // Keys 256, 128, 256, 256 drive cheatStepC to 4, and a further 256 resets it. Any
            // other non-zero key state resets it, while frames without a key leave it unchanged.
            if (instance.cheatStepC == 0 || instance.cheatStepC == 2 || instance.cheatStepC == 3) {
                instance.cheatStepC++;
            } else {
                instance.cheatStepC = 0;
            }
        } else if (GameCanvas.keyState == 128) {
            if (instance.cheatStepC == 1) {
                instance.cheatStepC++;
            } else {
                instance.cheatStepC = 0;
            }
        } else if (GameCanvas.keyState != 0) {
            instance.cheatStepC = 0;
        }
        // The same prefix followed by 512 sets winCheatEntered.
        if (GameCanvas.keyState == 256) {
            if (instance.winCheatStep == 0 || instance.winCheatStep == 2 || instance.winCheatStep == 3) {
                instance.winCheatStep++;
            } else {
                instance.winCheatStep = 0;
            }
        } else if (GameCanvas.keyState == 128) {
            if (instance.winCheatStep == 1) {
                instance.winCheatStep++;
            } else {
                instance.winCheatStep = 0;
            }
        } else if (GameCanvas.keyState == 512) {
            if (instance.winCheatStep == 4) {
                instance.winCheatEntered = true;
            }
            instance.winCheatStep = 0;
        } else if (GameCanvas.keyState != 0) {
            instance.winCheatStep = 0;
        }
        // The same prefix followed by 1024 sets loseCheatEntered.
        if (GameCanvas.keyState == 256) {
            if (instance.loseCheatStep == 0 || instance.loseCheatStep == 2 || instance.loseCheatStep == 3) {
                instance.loseCheatStep++;
            } else {
                instance.loseCheatStep = 0;
            }
        } else if (GameCanvas.keyState == 128) {
            if (instance.loseCheatStep == 1) {
                instance.loseCheatStep++;
            } else {
                instance.loseCheatStep = 0;
            }
        } else if (GameCanvas.keyState == 1024) {
            if (instance.loseCheatStep == 4) {
                instance.loseCheatEntered = true;
            }
            instance.loseCheatStep = 0;
        } else if (GameCanvas.keyState != 0) {
            instance.loseCheatStep = 0;
        }
        // Keys 256, 1024, 1024, 1024, 256 set cheatTriggeredD and restart the count.
        if (GameCanvas.keyState == 256) {
            if (instance.cheatStepD == 0) {
                instance.cheatStepD++;
            } else if (instance.cheatStepD == 4) {
                instance.cheatStepD = 0;
                instance.cheatTriggeredD = true;
            } else {
                instance.cheatStepD = 0;
            }
        } else if (GameCanvas.keyState == 1024) {
            if (instance.cheatStepD == 1 || instance.cheatStepD == 2 || instance.cheatStepD == 3) {
                instance.cheatStepD++;
            } else {
                instance.cheatStepD = 0;
            }
        } else if (GameCanvas.keyState != 0) {
            instance.cheatStepD = 0;
        }
        // Only the title, exit popup, startup and first-logo states are handled here; every other
        // state goes to splash.update.
        switch (state) {
            case -20:
                // Game action 97 exits from the title screen; FIRE releases the logo and opens the
                // main menu.
                if (GameCanvas.gameAction == 97) {
                    exit();
                    break;
                }
                if (GameCanvas.gameAction == Canvas.FIRE) {
                    instance.logoImage = ResourceLoader.release(instance.logoImage.id);
                    instance.setState(-21);
                }
                break;
            case -11:
                switch (GameCanvas.gameAction) {
                    case Canvas.UP:
                        if (instance.popupPager.hasPrevLine()) {
                            instance.popupPager.wrapBackward();
                            dirtyFlags |= 0x10;
                        }
                        break;
                    case Canvas.DOWN:
                        if (instance.popupPager.hasNextLine()) {
                            instance.popupPager.wrapForward();
                            dirtyFlags |= 0x10;
                        }
                        break;
                    case Canvas.FIRE:
                        if (instance.popupPager.selectedLine == 0) {
                            instance.setState(-20);
                            break;
                        }
                        instance.popupPager = null;
                        instance.exit();
                        break;
                    case 97:
                        instance.popupPager = null;
                        instance.exit();
                        break;
                    default:
                        break;
                }
                break;
            case -10:
                loadTimer += Timer.delta;
                splashTime += Timer.delta;
                // The resume action counts as a request to skip the splash.
                if (GameCanvas.gameAction == Integer.MAX_VALUE) {
                    skipRequested = true;
                }
                if (GameCanvas.gameAction == 97) {
                    exit();
                    break;
                }
                // Every 3000 ms without a fade the splash moves on, at most to step 2. Step 1
                // centres logo "1.png" and starts fade mode 3 over the light bands; step 2 centres
                // text 801 and starts mode 1 over the dark bands. Step 2 also sets the marquee
                // separator metrics that TextPager uses, so it needs fonts[0] from loading step 0.
                if (fadeLevel == -1 && loadTimer / 3000 >= 1 && splashStep < 2) {
                    splashStep++;
                    loadTimer = 0;
                    fadeMode = -1;
                    fadeLevel = -1;
                    switch (splashStep) {
                        case 1:
                            logoImage = ResourceLoader.loadFile("1.png", 1);
                            logoX = GameCanvas.width - ((Image) logoImage.data).getWidth() >> 1;
                            logoY = GameCanvas.height - ((Image) logoImage.data).getHeight() >> 1;
                            fadeMode = 3;
                            fadeLevel = 16;
                            fadeTime = 0;
                            skipRequested = false;
                            break;
                        case 2:
                            Draw.font = (Font) fonts[0].data;
                            Draw.shadowEnabled = false;
                            messageText = getText(801);
                            logoX = GameCanvas.width - Draw.stringWidth(messageText, 0, messageText.length) >> 1;
                            logoY = GameCanvas.height - Draw.fontHeight() >> 1;
                            fadeMode = 1;
                            fadeLevel = 0;
                            fadeTime = 0;
                            TextPager.separatorWidth = Draw.stringWidth(TextPager.separator, 0, 1);
                            TextPager.marqueeGap = 3 * TextPager.separatorWidth;
                            skipRequested = false;
                            break;
                        default:
                            break;
                    }
                    // When the loader stands at subState 24 as the step advances, progress is set
                    // to 90.
                    if (subState == 24) {
                        progress = 90;
                    }
                    break;
                }
                // A fade turns from rising to falling at its top (15 in mode 1, 31 in mode 3) and
                // ends when it is back at its floor (0 or 16), where progress is recomputed.
                // Otherwise updateFade moves the level on, and no loading step runs during a fade.
                if (fadeLevel != -1) {
                    if (fadeMode == 1 && fadeLevel == 15) {
                        fadeMode = 0;
                        fadeLevel = 15;
                        break;
                    }
                    if (fadeMode == 3 && fadeLevel == 31) {
                        fadeMode = 2;
                        fadeLevel = 31;
                        break;
                    }
                    if (fadeMode == 0 && fadeLevel == 0 || fadeMode == 2 && fadeLevel == 16) {
                        fadeMode = -1;
                        fadeLevel = -1;
                        fadeTime = 0;
                        loadTimer = 0;
                        progress = (splashStep + subState) * 100 / 26;
                        break;
                    }
                    updateFade();
                    break;
                }
                // After all loading steps (subState 25) and 3000 ms without a fade, the last
                // splash step leads to the title, or to exit popup -11 when no save store is
                // available.
                if (subState > 24 && loadTimer >= 3000) {
                    if (splashStep >= 2) {
                        skipRequested = false;
                        if (!saveAvailable) {
                            setState(-11);
                            break;
                        }
                        setState(-20);
                    }
                    break;
                }
                // Drops the step 1 logo once its fade is over; paint draws it only while it is
                // loaded.
                if (logoImage != null) {
                    logoImage = ResourceLoader.release(logoImage.id);
                }
                // One loading step per frame.
                switch (subState) {
                    // Step 0 must run first. It loads the white font 12 before 13 and 14, because
                    // those two borrow its glyphs, and the text and script packs that getText and
                    // buildMenu read.
                    case 0:
                        Platform.init(true);
                        fonts[0] = loadSystemResource(12);
                        fonts[2] = loadSystemResource(13);
                        fonts[1] = loadSystemResource(14);
                        textPack = ResourceLoader.load(2049, 11);
                        scriptPack = ResourceLoader.load(2048, 11);
                        Draw.font = (Font) fonts[0].data;
                        bottomHeight = Draw.font.height;
                        initLoadingBar();
                        break;
                    // Opens or creates the save record. Steps 2, 18 to 20 and 24 do nothing.
                    case 1:
                        saveAvailable = openSave();
                        break;
                    // Reads the saved progress, then the script index, whose resetFlags call
                    // overrides some of the loaded flags.
                    case 3:
                        loadSave();
                        loadScriptIndex();
                        break;
                    case 4:
                        rightSoftkeyIcon = ResourceLoader.load(5152, 1);
                        buttonNormal = ResourceLoader.load(5150, 1);
                        buttonSelected = ResourceLoader.load(335680542, 1);
                        cornerImage = ResourceLoader.load(5151, 1);
                        break;
                    // Metrics derived from the step 4 images. textOffsetY centres a font line in a
                    // button: a 16-pixel button with a 10-pixel font gives 3. The softkey bar is
                    // one fonts[2] line plus a corner height.
                    case 5:
                        buttonDisabled = ResourceLoader.load(335746078, 1);
                        buttonHighlight = ResourceLoader.load(337384478, 1);
                        textOffsetY = ((Image) buttonNormal.data).getHeight() - ((Font) fonts[0].data).height >> 1;
                        buttonHeight = ((Image) buttonNormal.data).getHeight();
                        buttonWidth = ((Image) buttonNormal.data).getWidth();
                        cornerWidth = ((Image) cornerImage.data).getWidth();
                        cornerHeight = ((Image) cornerImage.data).getHeight();
                        softkeyBarHeight = ((Font) fonts[2].data).height + cornerHeight;
                        bottomHeight = softkeyBarHeight;
                        break;
                    case 6:
                        arrowImage = ResourceLoader.load(336335911, 1);
                        arrowImageAlt = ResourceLoader.load(5159, 1);
                        extraIcon = ResourceLoader.load(5155, 1);
                        break;
                    case 7:
                        tab1Left = ResourceLoader.load(335942698, 1);
                        tab1Right = ResourceLoader.load(335942699, 1);
                        tab2Left = ResourceLoader.load(336008234, 1);
                        tab2Right = ResourceLoader.load(336008235, 1);
                        break;
                    case 8:
                        tab3Left = ResourceLoader.load(336073770, 1);
                        tab3Right = ResourceLoader.load(336073771, 1);
                        tab4Left = ResourceLoader.load(336729130, 1);
                        tab4Right = ResourceLoader.load(336729131, 1);
                        break;
                    case 9:
                        tabIcons = new Resource[4];
                        tabIcons[0] = ResourceLoader.load(335942690, 1);
                        tabIcons[1] = ResourceLoader.load(336008226, 1);
                        tabIcons[2] = ResourceLoader.load(336073762, 1);
                        tabIcons[3] = ResourceLoader.load(336729122, 1);
                        break;
                    case 10:
                        badgeImage = ResourceLoader.load(336401442, 1);
                        tabCornerImage = ResourceLoader.load(336335910, 1);
                        tabCornerImageAlt = ResourceLoader.load(5158, 1);
                        labelNormal = ResourceLoader.load(5149, 1);
                        labelSelected = ResourceLoader.load(335680541, 1);
                        labelDisabled = ResourceLoader.load(335746077, 1);
                        break;
                    case 11:
                        tabFrame0 = ResourceLoader.load(336401441, 1);
                        accentFrame0 = ResourceLoader.load(335942689, 1);
                        accentFrame1 = ResourceLoader.load(336008225, 1);
                        accentFrame2 = ResourceLoader.load(336073761, 1);
                        accentFrame3 = ResourceLoader.load(336729121, 1);
                        tabFrame1 = ResourceLoader.load(336466977, 1);
                        tabFrame2 = ResourceLoader.load(336532513, 1);
                        tabFrame3 = ResourceLoader.load(336598049, 1);
                        tabFrame4 = ResourceLoader.load(336663585, 1);
                        break;
                    case 12:
                        barCapA = ResourceLoader.load(5157, 1);
                        barCapB = ResourceLoader.load(336270373, 1);
                        pipFull = ResourceLoader.load(336139300, 1);
                        pipEmpty = ResourceLoader.load(5156, 1);
                        pipExtra = ResourceLoader.load(336204836, 1);
                        trackEnd = ResourceLoader.load(5120, 1);
                        trackLabel = ResourceLoader.load(5121, 1);
                        break;
                    case 13:
                        arrowIcons = new Resource[4];
                        arrowIcons[0] = ResourceLoader.load(5161, 1);
                        arrowIcons[1] = ResourceLoader.load(337318953, 1);
                        arrowIcons[2] = ResourceLoader.load(5160, 1);
                        arrowIcons[3] = ResourceLoader.load(337318952, 1);
                        break;
                    case 14:
                        battleScene = new BattleScene();
                        battleScene.load();
                        break;
                    case 15:
                        levelScreen = new LevelScreen();
                        levelScreen.loadLevelData();
                        break;
                    case 16:
                        dial = new Dial();
                        dial.init();
                        break;
                    case 17:
                        confirmOptions = new char[2][];
                        confirmOptions[0] = getText(1049);
                        confirmOptions[1] = getText(1053);
                        break;
                    case 21:
                        backgroundTile = ResourceLoader.load(7169, 1);
                        cornerTile = ResourceLoader.load(7170, 1);
                        break;
                    case 22:
                        Constants.init();
                        Constants.initTables();
                        break;
                    case 23:
                        splash = new Splash();
                        break;
                    default:
                        break;
                }
                // One step per call. progress is (splashStep + subState) * 100 / 26, so step 1 at
                // subState 12 gives 13 * 100 / 26 = 50.
                if (subState <= 24) {
                    progress = (splashStep + subState) * 100 / 26;
                    subState++;
                    break;
                }
                if (splashStep == 2) {
                    progress = 100;
                }
                break;
            // The first frame loads and centres "0.png"; the next frame releases it and enters the
            // startup loader.
            case -1:
                if (logoImage == null) {
                    logoImage = ResourceLoader.loadFile("0.png", 1);
                    logoX = GameCanvas.width - ((Image) logoImage.data).getWidth() >> 1;
                    logoY = GameCanvas.height - ((Image) logoImage.data).getHeight() >> 1;
                    break;
                }
                loadTimer += Timer.delta;
                logoImage = ResourceLoader.release(logoImage.id);
                setState(-10);
                break;
            default:
                splash.update();
                break;
        }
        // A redraw of a layer implies redrawing all layers above it.
        if ((dirtyFlags & 0x40) != 0) {
            // The mask 0xffffffa0 adds 0x80 and 0x20 to 0x40. The compound assignment narrows back
            // to a byte, so a background redraw ends with all bits set, -1.
            dirtyFlags |= 0xffffffa0;
        }
        if ((dirtyFlags & 0x20) != 0) {
            dirtyFlags |= 0x10;
        }
        if ((dirtyFlags & 0x10) != 0) {
            dirtyFlags |= 8;
        }
        if ((dirtyFlags & 8) != 0) {
            dirtyFlags |= 4;
        }
        if ((dirtyFlags & 4) != 0) {
            dirtyFlags |= 2;
        }
        if ((dirtyFlags & 2) != 0) {
            dirtyFlags |= 1;
        }
        // Input and the sequence flags last for a single update call.
        GameCanvas.keyState = 0;
        instance.winCheatEntered = false;
        instance.loseCheatEntered = false;
        instance.cheatTriggeredD = false;
    }

    /**
     * Draws the current state. Under partialRedraw a zero dirtyFlags skips the whole frame;
     * otherwise each case tests its own layer bits. After drawing, the softkeys are drawn on a
     * full redraw or when the softkey bit is set, unless a bottom loading bar was drawn.
     * dirtyFlags and loadingDrawn are then cleared.
     */
    public final void paint(Graphics graphics) {
        if (!GameCanvas.shown || partialRedraw && dirtyFlags == 0) {
            return;
        }
        // A resume after a hide blanks the screen first, except during the two startup states.
        if (pendingResume) {
            switch (state) {
                case -10:
                case -1:
                    break;
                default:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                    break;
            }
        }
        switch (state) {
            // Dialogs and popups over a running battle, dimmed by gradient band 5. The black
            // softkey strip is painted unless drawLoadingBar has already drawn the bottom.
            case -121:
            case -111:
            case -110:
            case -74:
            case -73:
            case -66:
            case -61:
            case -44:
            case -43:
                battle.paint();
                if (dialogPager != null) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawFrame(dialogPager.x - 8, dialogPager.y - 7, dialogPager.width + 16, dialogPager.height + 14, 0);
                    dialogPager.paint();
                } else if (popupPager != null) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawPopup(popupPager);
                }
                if (!loadingDrawn) {
                    graphics.setColor(0);
                    graphics.fillRect(0, GameCanvas.height - softkeyBarHeight, GameCanvas.width, softkeyBarHeight);
                }
                break;
            // Loading screens: background only on a background redraw, then the loading box and
            // progress bar every frame.
            case -120:
            case -81:
            case -65:
            case -60:
            case -47:
            case -42:
            case -30:
            case 0:
            case 1:
            case 7:
            case 28:
                if ((dirtyFlags & 0x40) != 0) {
                    drawBackground();
                }
                drawLoadingBox();
                if ((dirtyFlags & 0x40) != 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, GameCanvas.height - softkeyBarHeight, GameCanvas.width, softkeyBarHeight);
                }
                break;
            // Campaign map: step 10 shows the loading box while loadingPending holds and the
            // bottom loading bar after that; the listed map steps draw the stage list.
            case -91:
                switch (subState) {
                    case 10:
                        if (loadingPending) {
                            drawLoadingBox();
                            graphics.setColor(0);
                            graphics.fillRect(0, GameCanvas.height - softkeyBarHeight, GameCanvas.width,
                                    softkeyBarHeight);
                            break;
                        }
                        drawLoadingBar();
                        break;
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 30:
                    case 31:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 38:
                        paintCampaignMap(graphics);
                        break;
                    default:
                        break;
                }
                break;
            // Tab view after a battle: step 0 is the loading box; steps 1, 3, 4 and 5 draw
            // background, tabs and overlays by layer.
            case -90:
                switch (subState) {
                    case 0:
                        drawLoadingBox();
                        if ((dirtyFlags & 0x40) != 0) {
                            graphics.setColor(0);
                            graphics.fillRect(0, GameCanvas.height - softkeyBarHeight, GameCanvas.width,
                                    softkeyBarHeight);
                        }
                        break;
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                        if ((dirtyFlags & 0x40) != 0) {
                            Draw.drawImage(screenBackground, 0, 0);
                            graphics.setColor(0);
                            graphics.fillRect(0, GameCanvas.height - softkeyBarHeight, GameCanvas.width,
                                    softkeyBarHeight);
                        }
                        if ((dirtyFlags & 0x10) != 0) {
                            drawTabs(tabsX, tabsY, tabsWidth, tabsHeight, tabWidth, activeTab, tabColors);
                            // The focused tab pager and its arrows repaint only when the mask
                            // layer is marked. The down arrow is the up arrow drawn with transform
                            // 3 at the height mirrored within the tab area.
                            if (tabPager != focusPager || (dirtyFlags & dirtyMask) != 0) {
                                tabPager.paint();
                                Resource arrow = blinkOn ? arrowImageAlt : arrowImage;
                                int arrowX = tabsX + (tabsWidth - ((Image) arrow.data).getWidth() >> 1);
                                int arrowY = tabsY + (tabPager.y - tabsY - ((Image) arrow.data).getHeight() >> 1);
                                if (tabPager.canAdvance()) {
                                    Draw.drawRegion(arrow, 0, 0, ((Image) arrow.data).getWidth(),
                                            ((Image) arrow.data).getHeight(), 3, arrowX,
                                            tabsY + tabsHeight - ((Image) arrow.data).getHeight() - arrowY + tabsY);
                                }
                                if (tabPager.hasOffset()) {
                                    Draw.drawImage(arrow, arrowX, arrowY);
                                }
                                int markerX = tabsX - ((Image) tabMarker.data).getWidth() + 7;
                                int markerY = tabsY - 1;
                                Draw.drawImage(tabMarker, markerX, markerY);
                            }
                        }
                        if ((dirtyFlags & 4) != 0) {
                            if (popupPager != null) {
                                drawGradient(5, 0, GameCanvas.height);
                                drawPopup(popupPager);
                            }
                            if (messagePager != null) {
                                drawMessage();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // History detail view: boxes, ruled note lines, the portrait clipped to its rectangle,
            // star ratings and a notes icon that moves with the notes marquee.
            case -84:
            case -48: {
                drawBackground();
                drawGradient(5, 0, GameCanvas.height);
                Draw.drawImage(titleBar, 0, 0);
                drawFrame(detailBoxX, detailBoxY, detailBoxWidth, detailBoxHeight, 14);
                drawFrame(detailBoxX, notesBoxY, detailBoxWidth, notesBoxHeight, 15);
                drawFrame(detailBoxX, detailBoxY, detailBoxWidth, detailBoxHeight, 16);
                graphics.setColor(16777215);
                graphics.setStrokeStyle(1);
                // The first rule sits just under the notes text line; the loop then draws more
                // rules upward every step pixels while they stay inside the notes box.
                int lineY = detailNotes.y + detailNotes.font.height;
                int gap = notesLineHeight - (notesLineHeight - detailNotes.font.height >> 1);
                if (lineY <= notesBoxY + notesBoxHeight - ((Image) boxTopFrame.data).getHeight()) {
                    graphics.drawLine(detailBoxX + 1, lineY, detailBoxX + detailBoxWidth - 2, lineY);
                }
                int step = gap + (notesLineHeight - detailNotes.font.height >> 1);
                for (int y = lineY - gap; y >= notesBoxY + ((Image) boxFrame.data).getHeight(); y -= step) {
                    graphics.drawLine(detailBoxX + 1, y, detailBoxX + detailBoxWidth - 2, y);
                }
                graphics.setStrokeStyle(0);
                graphics.setColor(16514559);
                graphics.fillRect(detailPortraitX, detailPortraitY, portraitWidth, portraitHeight);
                // Clips the actor to the portrait rectangle so nothing outside it covers the
                // frames.
                graphics.setClip(detailPortraitX, detailPortraitY, portraitWidth, portraitHeight);
                historyActors[currentHistory].draw(detailActorX, detailActorY, false, false);
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                drawFrame(detailFrameX, detailFrameY, 37, 43, 17);
                drawStars(world, stage, !campaignB, detailStarsX, detailStarsY, false);
                detailTitle.paint();
                detailInfo1.paint();
                detailInfo2.paint();
                detailInfo3.paint();
                detailNotes.paint();
                // The icon moves with the marquee, sitting notesIndent plus its own width before
                // the end of the text; a second copy follows when the repeated text comes into
                // view.
                int iconY = detailNotes.y + (detailNotes.font.height - ((Image) notesIcon.data).getHeight() >> 1);
                graphics.setClip(detailNotes.x, iconY, detailNotes.width, ((Image) notesIcon.data).getHeight());
                Draw.drawImage(notesIcon, detailNotes.x - detailNotes.marqueeOffset
                        + detailNotes.lineWidths[detailNotes.selectedLine][0] - notesIndent
                        - ((Image) notesIcon.data).getWidth(), iconY);
                if (detailNotes.marquee && detailNotes.x - detailNotes.marqueeOffset
                        + detailNotes.lineWidths[detailNotes.selectedLine][0] + TextPager.marqueeGap < detailNotes.x
                        + detailNotes.width) {
                    int repeatX = detailNotes.x - detailNotes.marqueeOffset
                            + (detailNotes.lineWidths[detailNotes.selectedLine][0] << 1) + TextPager.marqueeGap
                            - notesIndent - ((Image) notesIcon.data).getWidth();
                    Draw.drawImage(notesIcon, repeatX, iconY);
                }
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                // Only the detail state -84 shows the blinking cursor at the left of the list box.
                if (state == -84) {
                    int listHeight = 43 * menuPager.visibleLines - 1 * menuPager.visibleLines + 1;
                    Resource cursor = blinkOn ? cursorImage : cursorImageAlt;
                    Draw.drawImage(cursor, 0, listBoxY + (listHeight - ((Image) cursor.data).getHeight() >> 1));
                }
                if (popupPager != null) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawPopup(popupPager);
                    break;
                }
                if (sidePager != null) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawResultPopup(sidePager);
                }
                break;
            }
            // History list. Each visible row is 42 pixels below the previous one, because the
            // 43-pixel row frames overlap by one. The top border style marks the first visible row
            // (14), the row just below the selection (18) or any other row (20); the selected
            // row's notes box uses style 19.
            case -83: {
                drawBackground();
                drawGradient(5, 0, GameCanvas.height);
                Draw.drawImage(titleBar, 0, 0);
                int row = 0;
                for (int index = menuPager.lineIndex; index < menuPager.lineIndex + menuPager.visibleLines; index++) {
                    int offsetY = 43 * row - 1 * row;
                    graphics.setColor(16514559);
                    graphics.fillRect(listPortraitX, listPortraitY + offsetY, portraitWidth, portraitHeight);
                    graphics.setClip(listPortraitX, listPortraitY + offsetY, portraitWidth, portraitHeight);
                    historyActors[index].draw(listActorX, listActorY + offsetY, false, false);
                    graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    drawFrame(listFrameX, listFrameY + offsetY, 37, 43, 17);
                    int topStyle = index == menuPager.lineIndex ? 14
                            : index > 0 && index - 1 == menuPager.selectedLine ? 18 : 20;
                    int bodyStyle = index == menuPager.selectedLine ? 19 : 15;
                    drawFrame(listBoxX, listBoxY + offsetY, listBoxWidth, listBoxHeight, topStyle);
                    // The notes box of the last visible row is shorter by two box-top heights less
                    // one, leaving room for the closing frame.
                    drawFrame(listBoxX, listNotesY + offsetY, listBoxWidth,
                            index == menuPager.lineIndex + menuPager.visibleLines - 1
                                    ? listNotesHeight - (((Image) boxTopFrame.data).getHeight() << 1) + 1
                                    : listNotesHeight,
                            bodyStyle);
                    graphics.setColor(index == menuPager.selectedLine ? 10000536 : 16777215);
                    graphics.setStrokeStyle(1);
                    int lineY = listNotesY + offsetY + ((Image) boxTopFrame.data).getHeight();
                    int lastY = listNotesY + offsetY + listNotesHeight
                            - (((Image) boxTopFrame.data).getHeight() << 1) - ((Image) boxTopFrame.data).getHeight();
                    for (; lineY <= lastY; lineY += listLineStep) {
                        graphics.drawLine(listBoxX + 2, lineY, listBoxX + listBoxWidth - 4, lineY);
                    }
                    graphics.setStrokeStyle(0);
                    // Unpacks the history byte: bits 0-1 are the world, bits 2-4 the stage.
                    drawStars(historyEntries[index] >> 0 & 3, historyEntries[index] >> 2 & 7, !campaignB, listStarsX,
                            listStarsY + offsetY, false);
                    row++;
                }
                // Height of all visible rows; with 3 rows, 43 * 3 - 3 + 1 = 127.
                int listHeight = 43 * menuPager.visibleLines - 1 * menuPager.visibleLines + 1;
                drawFrame(listBoxX, listBoxY, listBoxWidth, listHeight,
                        menuPager.selectedLine == menuPager.lineIndex + menuPager.visibleLines - 1 ? 21 : 16);
                Resource cursor = blinkOn ? cursorImage : cursorImageAlt;
                int cursorWidth = ((Image) cursor.data).getWidth();
                int cursorHeight = ((Image) cursor.data).getHeight();
                int cursorX = GameCanvas.width - cursorWidth;
                // The cursor sits at the selected row's offset, 42 pixels per row from the first
                // visible row.
                int cursorOffset = 43 * (menuPager.selectedLine - menuPager.lineIndex)
                        - 1 * (menuPager.selectedLine - menuPager.lineIndex);
                Draw.drawRegion(cursor, 0, 0, cursorWidth, cursorHeight, 2, cursorX,
                        listStarsY + cursorOffset + 3 + (((Image) starStrip.data).getHeight() - cursorHeight >> 1));
                int arrowX = listFrameX + (37 - ((Image) scrollArrow.data).getWidth() >> 1);
                if (menuPager.hasPrevLine()) {
                    Draw.drawImage(scrollArrow, arrowX, listFrameY - ((Image) scrollArrow.data).getHeight() - 1);
                }
                if (menuPager.hasNextLine()) {
                    Draw.drawRegion(scrollArrow, 0, 0, ((Image) scrollArrow.data).getWidth(),
                            ((Image) scrollArrow.data).getHeight(), 3, arrowX, listFrameY + listHeight + 1);
                }
                menuPager.paint();
                if (popupPager != null) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawPopup(popupPager);
                    break;
                }
                if (sidePager != null) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawResultPopup(sidePager);
                }
                break;
            }
            // Campaign popup: background, softkey strip and dimming on a background redraw, and
            // the popup on layer 0x10.
            case -75:
                if ((dirtyFlags & 0x40) != 0) {
                    drawBackground();
                    graphics.setColor(0);
                    graphics.fillRect(0, GameCanvas.height - softkeyBarHeight, GameCanvas.width, softkeyBarHeight);
                    drawGradient(5, 0, GameCanvas.height);
                }
                if ((dirtyFlags & 0x10) != 0) {
                    drawPopup(popupPager);
                }
                break;
            // Slot menus: background on layer 0x40, the parked slot list on 0x10, the new menu
            // dimmed over it on 4, then a popup or dialog on layer 1.
            case -71:
            case -46:
            case 32:
            case 39:
                if (!partialRedraw || (dirtyFlags & 0x40) != 0) {
                    drawBackground();
                    Draw.drawImage(titleBar, 0, 0);
                }
                if (!partialRedraw || (dirtyFlags & 0x10) != 0) {
                    drawSlotMenu(savedMenuPager);
                }
                if (!partialRedraw || (dirtyFlags & 4) != 0) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawMenu(menuPager, false);
                }
                if (popupPager != null && (!partialRedraw || (dirtyFlags & 1) != 0)) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawPopup(popupPager);
                    break;
                }
                if (dialogPager != null && (!partialRedraw || (dirtyFlags & 1) != 0)) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawFrame(dialogPager.x - 8, dialogPager.y - 7, dialogPager.width + 16, dialogPager.height + 14, 0);
                    dialogPager.paint();
                }
                break;
            // The slot list itself with an optional popup on layer 4.
            case -70:
            case -40:
                if (!partialRedraw || (dirtyFlags & 0x40) != 0) {
                    drawBackground();
                    Draw.drawImage(titleBar, 0, 0);
                }
                if (!partialRedraw || (dirtyFlags & 0x10) != 0) {
                    drawSlotMenu(menuPager);
                }
                if (popupPager != null && (!partialRedraw || (dirtyFlags & 4) != 0)) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawPopup(popupPager);
                }
                break;
            // Button menus whose last line is drawn apart from the rest.
            case -68:
            case -21:
            case 2:
            case 3:
            case 9:
                if ((dirtyFlags & 0x40) != 0) {
                    drawBackground();
                }
                if ((dirtyFlags & 0x10) != 0) {
                    drawMenu(menuPager, true);
                }
                if (popupPager != null && (dirtyFlags & 4) != 0) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawPopup(popupPager);
                }
                break;
            // Results popup over the battle, with the black softkey strip always painted.
            case -45:
                battle.paint();
                graphics.setColor(0);
                graphics.fillRect(0, GameCanvas.height - softkeyBarHeight, GameCanvas.width, softkeyBarHeight);
                if (popupPager != null) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawPopup(popupPager);
                }
                break;
            case -41:
                switch (subState) {
                    case 1:
                        drawLoadingBar();
                        break;
                    default:
                        paintDifficultySelect(graphics);
                        break;
                }
                break;
            case -31:
            case 48:
                paintCustomization(graphics);
                break;
            case -20:
                drawBackground();
                Draw.drawImage(logoImage, logoX, logoY);
                break;
            case -12:
            case -11:
                if ((dirtyFlags & 0x40) != 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                }
                drawPopup(popupPager);
                break;
            // While fading up (mode 1 or 3) only the gradient is drawn. Otherwise the logo (step
            // 1) or the text (step 2) is drawn on black under the current fade band. With no fade
            // running, the bottom loading bar appears once a skip was requested, or at step 2
            // after 9000 ms.
            case -10:
                if (fadeMode != 1 && fadeMode != 3) {
                    switch (splashStep) {
                        case 1:
                            if (logoImage != null) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                                Draw.drawImage(logoImage, logoX, logoY);
                            }
                            break;
                        case 2:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                            drawText(messageText, 0, messageText.length, logoX, logoY);
                            break;
                        default:
                            break;
                    }
                    if (fadeMode != -1) {
                        drawGradient(fadeLevel, 0, GameCanvas.height);
                        break;
                    }
                    if (!skipRequested && (splashTime < 9000 || splashStep != 2)) {
                        break;
                    }
                    drawLoadingBar();
                    break;
                }
                drawGradient(fadeLevel, 0, GameCanvas.height);
                break;
            // White screen with the first logo; the progress bar joins it after 9000 ms.
            case -1:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                if (logoImage != null) {
                    Draw.drawImage(logoImage, logoX, logoY);
                    if (splashTime >= 9000) {
                        drawProgressBar();
                    }
                }
                break;
            // Full-screen text pages inside a frame, with arrows at the top and bottom while more
            // text lies above or below.
            case 4:
            case 50:
            case 51:
            case 52:
            case 53:
                if (!partialRedraw || (dirtyFlags & 0x40) != 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                }
                drawFrame(0, 0, GameCanvas.width, GameCanvas.height, 0);
                if (dialogPager.hasOffset()) {
                    Draw.drawImage(arrowImageAlt, GameCanvas.width - ((Image) arrowImageAlt.data).getWidth() >> 1, 4);
                }
                if (dialogPager.canAdvance()) {
                    Draw.drawRegion(arrowImageAlt, 0, 0, ((Image) arrowImageAlt.data).getWidth(),
                            ((Image) arrowImageAlt.data).getHeight(), 3,
                            GameCanvas.width - ((Image) arrowImageAlt.data).getWidth() >> 1,
                            GameCanvas.height - 4 - ((Image) arrowImageAlt.data).getHeight());
                }
                dialogPager.paint();
                break;
            // World select: menu, percentage and title bar, then a popup or the record dialog.
            case 33:
                drawBackground();
                drawMenu(menuPager, false);
                sidePager.paint();
                Draw.drawImage(titleBar, 0, 0);
                if (popupPager != null) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawPopup(popupPager);
                    break;
                }
                if (dialogPager != null) {
                    drawGradient(5, 0, GameCanvas.height);
                    drawFrame(dialogPager.x - 8, dialogPager.y - 7, dialogPager.width + 16, dialogPager.height + 14, 0);
                    dialogPager.paint();
                }
                break;
            default:
                break;
        }
        // dirtyFlags & ~0x7f is non-zero only when the byte's sign bit, the softkey layer, is set.
        if ((!partialRedraw || (dirtyFlags & ~0x7f) != 0) && !loadingDrawn
                && (centerSoftkey != 0L || rightSoftkey != 0L)) {
            drawSoftkey(graphics, 1);
            drawSoftkey(graphics, 8);
        }
        dirtyFlags = 0;
        loadingDrawn = false;
    }

    // Stage list of the campaign screen (state -91).
    private void paintCampaignMap(Graphics graphics) {
        // Background image, then a box sized from menuPager.bounds and wider than the list by 18
        // pixels plus eight cap widths.
        Draw.drawImage(screenBackground, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(0, GameCanvas.height - softkeyBarHeight, GameCanvas.width, softkeyBarHeight);
        int capWidth = ((Image) cornerImage.data).getWidth();
        int boxX = capWidth;
        int boxY = menuPager.bounds[1];
        int boxWidth = menuPager.width + 18 + (capWidth << 3);
        int boxHeight = menuPager.bounds[3];
        graphics.setColor(7864322);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        int side = campaignB ? 1 : 0;
        // One mark per visible row. Before the campaign starts, an empty check box sits three cap
        // widths in, framed when its row is selected; after it starts, the marks sit right of the
        // list.
        for (int row = 0; row < menuPager.visibleLines; row++) {
            int markY = menuPager.y + row * Draw.font.height + (Draw.font.height - 9 >> 1);
            int markX;
            if (!campaignStarted) {
                markX = capWidth * 3;
                if (row + menuPager.lineIndex == menuPager.selectedLine) {
                    graphics.setColor(538969);
                    graphics.drawLine(markX, markY + 1, markX, markY + 9 - 1);
                    graphics.drawLine(markX + 9, markY + 1, markX + 9, markY + 9 - 1);
                    graphics.drawLine(markX + 1, markY, markX + 9 - 1, markY);
                    graphics.drawLine(markX + 1, markY + 9, markX + 9 - 1, markY + 9);
                }
                graphics.setColor(986893);
                graphics.drawRect(markX + 1, markY + 1, 7, 7);
                graphics.setColor(7864322);
                graphics.fillRect(markX + 2, markY + 2, 6, 6);
            } else {
                markX = menuPager.x + menuPager.width + (capWidth << 1);
            }
            // Once the campaign has started, result 3 shows markDone, and result 2 shows markWin
            // when the stage status is 2 and markLose otherwise. Other stages show markPending
            // when their stageStates entry is 2 or the campaign has started.
            int index = row + menuPager.lineIndex;
            if (stageResults[side][index] == 3 && campaignStarted) {
                Draw.drawImage(markDone, markX - 1, markY - 3);
            } else if (stageResults[side][index] == 2 && campaignStarted) {
                Draw.drawImage(stageStatus[side][index] == 2 ? markWin : markLose, markX, markY);
            } else if (stageStates[index] == 2 || campaignStarted) {
                Draw.drawImage(markPending, markX - 1, markY - 3);
            }
        }
        int iconX = (GameCanvas.width >> 1) + capWidth + 3;
        int iconY = ((Font) fonts[0].data).height + (buttonHeight - Draw.font.height >> 1) + 7;
        // stageIcons must hold an entry for every stage index.
        Draw.drawImage(stageIcons[stage], iconX, iconY);
        // The scroll image is drawn inside the clip rectangle at scrollY.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        Draw.drawImage(scrollImage, clipX, scrollY);
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        savedMenuPager.paint();
        menuPager.paint();
        // Scroll arrows appear only when the list is longer than its visible rows. A started
        // campaign checks each of the six lines that are not skipped, so arrows point only at
        // reachable stages; otherwise lineIndex and lineCount decide.
        if (menuPager.visibleLines < menuPager.lineCount) {
            Resource arrow = blinkOn ? arrowImage : arrowImageAlt;
            int arrowWidth = ((Image) arrowImage.data).getWidth();
            int arrowHeight = ((Image) arrowImage.data).getHeight();
            if (campaignStarted) {
                int first = menuPager.lineIndex;
                int last = menuPager.lineIndex + menuPager.visibleLines - 1;
                boolean hiddenAbove = false;
                boolean hiddenBelow = false;
                for (int line = 0; line < 6; line++) {
                    if (!menuPager.skipLines[line]) {
                        if (line < first) {
                            hiddenAbove = true;
                        }
                        if (line > last) {
                            hiddenBelow = true;
                        }
                    }
                }
                int arrowX = menuPager.x - 9 - (capWidth << 2) + 1;
                int bottomY = menuPager.y + menuPager.height - arrowHeight;
                if (hiddenBelow) {
                    Draw.drawRegion(arrow, 0, 0, arrowWidth, arrowHeight, 3, arrowX, bottomY);
                }
                if (hiddenAbove) {
                    Draw.drawImage(arrow, arrowX, menuPager.y);
                }
            } else {
                int arrowX = menuPager.x + menuPager.width + 9 + (capWidth << 2) - arrowWidth - 1;
                int bottomY = menuPager.y + menuPager.height - arrowHeight;
                if (menuPager.lineIndex + menuPager.visibleLines < menuPager.lineCount) {
                    Draw.drawRegion(arrow, 0, 0, arrowWidth, arrowHeight, 3, arrowX, bottomY);
                }
                if (menuPager.lineIndex != 0) {
                    Draw.drawImage(arrow, arrowX, menuPager.y);
                }
            }
        }
        if (popupPager != null) {
            drawGradient(5, 0, GameCanvas.height);
            drawPopup(popupPager);
        }
        if (messagePager != null) {
            drawMessage();
        }
        // Result step 31: resultPager in a frame, with win and pending marks on their lines while
        // those lines are scrolled into view. Each line is one font height plus spacing tall.
        if (subState == 31) {
            int frameWidth = resultPager.width + (capWidth + 8 << 1);
            int frameHeight = resultPager.height + (capWidth + 7 << 1);
            int frameX = resultPager.x - capWidth - 8;
            int frameY = resultPager.y - capWidth - 7;
            drawGradient(5, 0, GameCanvas.height);
            drawFrame(frameX, frameY, frameWidth, frameHeight, 0);
            resultPager.paint();
            if (pendingLine >= resultPager.rowOffset && pendingLine < resultPager.rowOffset + resultPager.visibleLines) {
                int y = resultPager.y + pendingMarkY
                        + (pendingLine - resultPager.rowOffset) * (Draw.fontHeight() + resultPager.spacing);
                Draw.drawImage(markPending, pendingMarkX, y);
            }
            if (winLine >= resultPager.rowOffset && winLine < resultPager.rowOffset + resultPager.visibleLines) {
                int y = resultPager.y + winMarkY
                        + (winLine - resultPager.rowOffset) * (Draw.fontHeight() + resultPager.spacing);
                Draw.drawImage(markWin, winMarkX, y);
            }
            if (showResultArrows) {
                int arrowX = resultPager.x + (resultPager.width - ((Image) arrowImage.data).getWidth() >> 1);
                Resource arrow = blinkOn ? arrowImage : arrowImageAlt;
                if (resultPager.hasOffset()) {
                    Draw.drawImage(arrow, arrowX, resultPager.y - capWidth);
                }
                if (resultPager.canAdvance()) {
                    int arrowY = resultPager.y + resultPager.height + 2;
                    Draw.drawRegion(arrow, 0, 0, ((Image) arrowImage.data).getWidth(),
                            ((Image) arrowImage.data).getHeight(), 3, arrowX, arrowY);
                }
            }
        }
    }

    // Difficulty selection screen (state -41).
    private void paintDifficultySelect(Graphics graphics) {
        // Background, preview actor and difficulty list. Beside each difficulty a check box is
        // styled disabled, selected or normal, with the check image when that difficulty is
        // completed.
        drawBackground();
        if (previewActor != null) {
            previewActor.draw(previewX, previewActor.y, false, false);
        }
        drawMenu(menuPager, false);
        int checkX = menuPager.x + menuPager.width + 4;
        int checkY = menuPager.y + (menuPager.font.height >> 1) - (((Image) checkImage.data).getHeight() >> 1) - 0;
        int base = (campaignB ? 0 : 18) + world * 6 * 3 + stage * 3;
        for (int option = 0; option < 3; option++) {
            int style = menuPager.skipLines[option] ? 2 : menuPager.selectedLine == option ? 1 : 0;
            // The row top matches drawMenu's button top: the text line less textOffsetY, one font
            // height plus spacing per row.
            int rowTop = menuPager.y - textOffsetY + (Draw.font.height + menuPager.spacing) * option;
            graphics.setClip(checkX, rowTop, ((Image) checkImage.data).getWidth() + buttonWidth, buttonHeight);
            drawButton(checkX, rowTop, ((Image) checkImage.data).getWidth(), style);
            graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            if (Timer.getFlag(completedFlags, base + option)) {
                Draw.drawImage(checkImage, checkX, checkY);
            }
            checkY += Draw.font.height + menuPager.spacing;
        }
        // Header: a normal button across the width with a selected one over the header text width.
        Draw.drawImage(titleBar, 0, 0);
        menuPager.useSelectedColor();
        drawButton(0, headerY, GameCanvas.width - buttonWidth, 0);
        drawButton(0, headerY, headerX + headerWidth, 1);
        drawText(headerText, 0, headerText.length, headerX, headerY + textOffsetY);
        // Only the current stage's name is drawn, clipped to the header strip and scrolled by the
        // marquee; a second copy after the separator fills the gap once the end has come into
        // view.
        int textX = dialogPager.x;
        graphics.setClip(textX - 1, dialogPager.y - 1, dialogPager.width + 1, dialogPager.font.height + 2);
        if (dialogPager.marquee) {
            textX -= dialogPager.marqueeOffset;
        }
        drawText(dialogPager.lines[stage], 0, dialogPager.lines[stage].length, textX, dialogPager.y);
        if (dialogPager.marquee && textX + dialogPager.lineWidths[stage][0] + TextPager.marqueeGap < dialogPager.x
                + dialogPager.width) {
            drawText(TextPager.separator, 0, TextPager.separator.length,
                    textX + dialogPager.lineWidths[stage][0] + 1 * TextPager.separatorWidth, dialogPager.y);
            int repeatX = textX + (dialogPager.lineWidths[stage][0] + TextPager.marqueeGap);
            drawText(dialogPager.lines[stage], 0, dialogPager.lines[stage].length, repeatX, dialogPager.y);
        }
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        // The side arrows are centred vertically between the list and the softkey bar, the right
        // one mirrored.
        int arrowY = menuPager.y + menuPager.height + textOffsetY
                + (GameCanvas.height - softkeyBarHeight - ((Image) sideArrowImage.data).getHeight() - menuPager.y
                        - menuPager.height - textOffsetY >> 1);
        Draw.drawImage(sideArrowImage, 0, arrowY);
        Draw.drawRegion(sideArrowImage, 0, 0, ((Image) sideArrowImage.data).getWidth(),
                ((Image) sideArrowImage.data).getHeight(), 2,
                GameCanvas.width - ((Image) sideArrowImage.data).getWidth(), arrowY);
        graphics.setColor(0);
        graphics.fillRect(0, GameCanvas.height - softkeyBarHeight, GameCanvas.width, softkeyBarHeight);
        if (popupPager != null) {
            drawGradient(5, 0, GameCanvas.height);
            drawFrame(popupPager.x - 8, popupPager.y - 7, popupPager.width + 16, popupPager.height + 14, 0);
            popupPager.paint();
        }
    }

    // Avatar customization screen (states -31 and 48).
    private void paintCustomization(Graphics graphics) {
        // Layers: 0x40 fills the background; 0x20 draws the avatar, the logo with its mirrored
        // half and the title; 0x10 the category rows, option labels and swatches; layer 4 the
        // popup or dialog.
        if (!partialRedraw || (dirtyFlags & 0x40) != 0) {
            graphics.setColor(16446947);
            graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        }
        if (!partialRedraw || (dirtyFlags & 0x20) != 0) {
            avatar.render(false);
            Draw.drawImage(logoImage, headerX, headerY);
            Draw.drawRegion(logoImage, 0, 0, ((Image) logoImage.data).getWidth(),
                    ((Image) logoImage.data).getHeight(), 2, headerX + ((Image) logoImage.data).getWidth(), headerY);
            Draw.drawImage(titleBar, 0, 0);
        }
        if (!partialRedraw || (dirtyFlags & 0x10) != 0) {
            // While a category's options or swatches are open, the other rows draw disabled; the
            // selected row is always style 1. Text is right-aligned in each row.
            int rowStyle = subState == 0 ? 0 : 2;
            int choiceStyle = subState == 1 ? 0 : 2;
            for (int row = 0; row < menuPager.lines.length; row++) {
                boolean selected = menuPager.selectedLine == row;
                drawButton(0, rowY[row], rowWidth[row], selected ? 1 : rowStyle);
                if (!selected && rowStyle == 2) {
                    menuPager.useDisabledColor();
                } else {
                    menuPager.useNormalColor();
                }
                int length = menuPager.lines[row].length;
                int textWidth = menuPager.lineWidths[row][0];
                int textX = rowWidth[row] - textWidth;
                int textY = rowY[row] + textOffsetY;
                graphics.setClip(0, textY - 1, rowWidth[row] + 1, menuPager.font.height + 2);
                if (menuPager.marquee && selected) {
                    textX -= menuPager.marqueeOffset;
                }
                drawText(menuPager.lines[row], 0, length, textX, textY);
                if (menuPager.marquee && selected && textX + textWidth + TextPager.marqueeGap < logoX + textWidth) {
                    drawText(TextPager.separator, 0, TextPager.separator.length,
                            textX + textWidth + 1 * TextPager.separatorWidth, textY);
                    int repeatX = textX + (textWidth + TextPager.marqueeGap);
                    drawText(menuPager.lines[row], 0, length, repeatX, textY);
                }
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            }
            // At most eight option labels, centred among eight slots: with 5 options the offset is
            // (8 - 5) >> 1 = 1, so slots 1 to 5 are used.
            if (subState != 0 && state != 48 && choiceTables[category][0].length > 1) {
                int count = choiceTables[category][0].length;
                if (count > 8) {
                    count = 8;
                }
                int offset = 8 - count >> 1;
                for (int choice = 0; choice < choiceTables[category][0].length && choice < 8; choice++) {
                    drawLabel(choiceLabels[choice], choiceX[choice + offset], choiceY[choice + offset],
                            choiceIndex == choice ? 1 : choiceStyle);
                }
            }
            // Swatch column: the selected colour is drawn 4 pixels further left and 8 pixels
            // wider, and rows overlap by one pixel.
            if (subState == 2 && state != 48) {
                int fillX = swatchX + ((Image) swatchFrame.data).getWidth() - 2;
                int y = this.swatchY;
                for (int swatch = 0; swatch < choiceTables[category][1].length; swatch++) {
                    graphics.setColor(swatchColors[swatch]);
                    graphics.fillRect(fillX - (colorIndex == swatch ? 4 : 0),
                            y + ((Image) swatchFrame.data).getHeight() - 2, 15 + (colorIndex == swatch ? 8 : 0),
                            swatchHeight - 4 + 1);
                    drawFrame(swatchX - (colorIndex == swatch ? 4 : 0), y, 19 + (colorIndex == swatch ? 8 : 0),
                            swatchHeight, 22);
                    y += swatchHeight - 1;
                }
            }
        }
        // On a partial redraw without layer 4 the overlays are left as they are.
        if (partialRedraw && (dirtyFlags & 4) == 0) {
            return;
        }
        if (popupPager != null) {
            drawGradient(5, 0, GameCanvas.height);
            drawPopup(popupPager);
            return;
        }
        if (dialogPager != null) {
            drawGradient(5, 0, GameCanvas.height);
            drawFrame(dialogPager.x - 8, dialogPager.y - 7, dialogPager.width + 16, dialogPager.height + 14, 0);
            dialogPager.paint();
        }
    }

    /**
     * Writes progress in the fixed order that loadSave reads back: twelve shorts, four style ints,
     * the flag blocks, two item lists, then both sides' world, stage tables and stage status. With
     * the sizes loadSave creates, this fills 114 of the 121 bytes.
     */
    public final void save() {
        if (this.saveBuffer == null) {
            this.saveBuffer = new BinaryBuffer(121);
        }
        this.saveBuffer.seek(0);
        this.saveBuffer.writeShort(bonusAStat0);
        this.saveBuffer.writeShort(bonusAStat1);
        this.saveBuffer.writeShort(bonusAStat2);
        this.saveBuffer.writeShort(bonusBStat0);
        this.saveBuffer.writeShort(bonusBStat1);
        this.saveBuffer.writeShort(bonusBStat2);
        this.saveBuffer.writeShort(campaignBStat0);
        this.saveBuffer.writeShort(campaignBStat1);
        this.saveBuffer.writeShort(campaignBStat2);
        this.saveBuffer.writeShort(campaignAStat0);
        this.saveBuffer.writeShort(campaignAStat1);
        this.saveBuffer.writeShort(campaignAStat2);
        this.saveBuffer.writeInt(Constants.headStyle);
        this.saveBuffer.writeInt(Constants.bodyStyle);
        this.saveBuffer.writeInt(Constants.bonusHeadStyle);
        this.saveBuffer.writeInt(Constants.bonusBodyStyle);
        this.saveBuffer.writeBytes(completedFlags, 0, completedFlags.length);
        this.saveBuffer.writeBytes(completion, 0, completion.length);
        this.saveBuffer.writeBytes(unlockedFlags, 0, unlockedFlags.length);
        this.saveBuffer.writeBytes(extraFlags, 0, extraFlags.length);
        this.saveBuffer.writeBytes(flags, 0, flags.length);
        this.saveBuffer.writeByte(campaignAItems.length);
        // Each item list is a count byte and exactly two item bytes padded with 0, so only two
        // items per campaign are stored; loadSave reads count bytes and skips the rest of the two.
        for (int i = 0; i < 2; i++) {
            this.saveBuffer.writeByte(i < campaignAItems.length ? campaignAItems[i] : 0);
        }
        this.saveBuffer.writeByte(campaignBItems.length);
        for (int i = 0; i < 2; i++) {
            this.saveBuffer.writeByte(i < campaignBItems.length ? campaignBItems[i] : 0);
        }
        this.saveBuffer.writeByte(currentWorld[0]);
        this.saveBuffer.writeByte(currentWorld[1]);
        this.saveBuffer.writeBytes(stageCleared[0], 0, stageCleared[0].length);
        this.saveBuffer.writeBytes(stageCleared[1], 0, stageCleared[1].length);
        this.saveBuffer.writeBytes(stageResults[0], 0, stageResults[0].length);
        this.saveBuffer.writeBytes(stageResults[1], 0, stageResults[1].length);
        this.saveBuffer.writeByte(currentStage[0]);
        this.saveBuffer.writeByte(currentStage[1]);
        this.saveBuffer.writeBytes(stageStatus[0], 0, stageStatus[0].length);
        this.saveBuffer.writeBytes(stageStatus[1], 0, stageStatus[1].length);
        writeSave();
    }

    /**
     * Stores with checksum byte 72, the value openSave checks on load.
     */
    private void writeSave() {
        saveBuffer.setChecksum((byte) 72);
        saveBuffer.saveToRecordStore("hdsave");
    }

    /**
     * Loads the 121-byte record with checksum byte 72. When none comes back, a fresh buffer is
     * written; the method returns false only when that write fails.
     */
    private boolean openSave() {
        saveBuffer = BinaryBuffer.loadFromRecordStore("hdsave", 121, (byte) 72);
        if (saveBuffer == null) {
            saveBuffer = new BinaryBuffer(121);
            saveBuffer.setChecksum((byte) 72);
            if (!saveBuffer.saveToRecordStore("hdsave")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads back the layout written by save, in the same order. Each copyRange is followed by a
     * seek past the copied bytes.
     */
    private void loadSave() {
        saveBuffer.seek(0);
        bonusAStat0 = saveBuffer.readShort();
        bonusAStat1 = saveBuffer.readShort();
        bonusAStat2 = saveBuffer.readShort();
        bonusBStat0 = saveBuffer.readShort();
        bonusBStat1 = saveBuffer.readShort();
        bonusBStat2 = saveBuffer.readShort();
        campaignBStat0 = saveBuffer.readShort();
        campaignBStat1 = saveBuffer.readShort();
        campaignBStat2 = saveBuffer.readShort();
        campaignAStat0 = saveBuffer.readShort();
        campaignAStat1 = saveBuffer.readShort();
        campaignAStat2 = saveBuffer.readShort();
        Constants.headStyle = saveBuffer.readInt();
        Constants.bodyStyle = saveBuffer.readInt();
        Constants.bonusHeadStyle = saveBuffer.readInt();
        Constants.bonusBodyStyle = saveBuffer.readInt();
        completedFlags = saveBuffer.copyRange(saveBuffer.getOffset(), 5);
        saveBuffer.seek(saveBuffer.getOffset() + 5);
        completion = saveBuffer.copyRange(saveBuffer.getOffset(), 2);
        saveBuffer.seek(saveBuffer.getOffset() + 2);
        unlockedFlags = saveBuffer.copyRange(saveBuffer.getOffset(), 5);
        saveBuffer.seek(saveBuffer.getOffset() + 5);
        extraFlags = saveBuffer.copyRange(saveBuffer.getOffset(), 12);
        saveBuffer.seek(saveBuffer.getOffset() + 12);
        flags = saveBuffer.copyRange(saveBuffer.getOffset(), 4);
        saveBuffer.seek(saveBuffer.getOffset() + 4);
        byte countA = saveBuffer.readByte();
        campaignAItems = new byte[countA];
        for (int i = 0; i < countA; i++) {
            campaignAItems[i] = saveBuffer.readByte();
        }
        // The count must be 0, 1 or 2 for the skip to land on the next field; a count of 1 skips 1
        // byte.
        saveBuffer.skip(2 - countA);
        byte countB = saveBuffer.readByte();
        campaignBItems = new byte[countB];
        for (int i = 0; i < countB; i++) {
            campaignBItems[i] = saveBuffer.readByte();
        }
        saveBuffer.skip(2 - countB);
        currentWorld = new byte[2];
        currentWorld[0] = saveBuffer.readByte();
        currentWorld[1] = saveBuffer.readByte();
        stageCleared = new byte[2][6];
        stageCleared[0] = saveBuffer.copyRange(saveBuffer.getOffset(), 6);
        saveBuffer.seek(saveBuffer.getOffset() + 6);
        stageCleared[1] = saveBuffer.copyRange(saveBuffer.getOffset(), 6);
        saveBuffer.seek(saveBuffer.getOffset() + 6);
        stageResults = new byte[2][6];
        stageResults[0] = saveBuffer.copyRange(saveBuffer.getOffset(), 6);
        saveBuffer.seek(saveBuffer.getOffset() + 6);
        stageResults[1] = saveBuffer.copyRange(saveBuffer.getOffset(), 6);
        saveBuffer.seek(saveBuffer.getOffset() + 6);
        currentStage = new byte[2];
        currentStage[0] = saveBuffer.readByte();
        currentStage[1] = saveBuffer.readByte();
        stageStatus = new byte[2][6];
        stageStatus[0] = saveBuffer.copyRange(saveBuffer.getOffset(), 6);
        saveBuffer.seek(saveBuffer.getOffset() + 6);
        stageStatus[1] = saveBuffer.copyRange(saveBuffer.getOffset(), 6);
        saveBuffer.seek(saveBuffer.getOffset() + 6);
    }

    /**
     * Clears the current side's world, stage and six-stage tables. Campaign A also drops its
     * items, bodyStyle, flag 9 and its three stats; campaign B drops its items, headStyle, flag 8
     * and its stats.
     */
    public final void resetCampaign() {
        int side = campaignB ? 1 : 0;
        currentWorld[side] = 0;
        currentStage[side] = 0;
        for (int i = 0; i < 6; i++) {
            stageCleared[side][i] = 0;
            stageResults[side][i] = 0;
            stageStatus[side][i] = 0;
        }
        if (!campaignB) {
            campaignAItems = new byte[0];
            Constants.bodyStyle = 0;
            Timer.setFlag(flags, 9, false);
            campaignAStat0 = 0;
            campaignAStat1 = 0;
            campaignAStat2 = 0;
            return;
        }
        campaignBItems = new byte[0];
        Constants.headStyle = 0;
        Timer.setFlag(flags, 8, false);
        campaignBStat0 = 0;
        campaignBStat1 = 0;
        campaignBStat2 = 0;
    }

    /**
     * Reads text id from the text pack at position id + 1 into one shared static StringBuffer. The
     * returned array is a new copy, so it stays valid after later calls; textPack must have been
     * loaded by startup step 0.
     */
    public static final char[] getText(int textId) {
        ((BinaryBuffer) textPack.data).seek(textId + 1);
        if (textBuffer != null) {
            textBuffer.setLength(0);
        }
        textBuffer = Timer.readString((BinaryBuffer) textPack.data, textBuffer);
        char[] text = new char[textBuffer.length()];
        textBuffer.getChars(0, textBuffer.length(), text, 0);
        return text;
    }

    /**
     * Returns a resource ResourceLoader already holds, or builds one: 0 is a gradient image, 1 an
     * off-screen image, and 12, 13 and 14 the same font file in white, black and grey. Fonts 13
     * and 14 take their glyphs from fonts[0], so font 12 must be loaded first.
     */
    public static final Resource loadSystemResource(int id) {
        short resourceId = (short) id;
        Resource resource = ResourceLoader.find(resourceId);
        if (resource != null) {
            ResourceLoader.store(null, resourceId);
        } else {
            switch (resourceId) {
                case 0: {
                    // Vertical alpha gradient, dark half then light half.
                    int[] pixels = new int[4096];
                    // The image is 32 by 128. Each pass fills four 32-pixel rows (128 entries)
                    // with alpha 8 + row * 4, so band b has alpha 8 + 16b, from 8 to 248. Rows
                    // 0-63 are black and rows 64-127 repeat the ramp in white: band 5 is black at
                    // alpha 88, and bands 16 to 31 are the white ramp.
                    for (int row = 0; row < 64; row += 4) {
                        for (int column = 0; column < 128; column++) {
                            pixels[column + row * 32] = 8 + row * 4 << 24;
                            pixels[2048 + column + row * 32] = 8 + row * 4 << 24 | 0xffffff;
                        }
                    }
                    Image image = Image.createRGBImage(pixels, 32, 128, true);
                    resource = ResourceLoader.wrap(image, 0);
                    break;
                }
                case 1: {
                    // Off-screen image 220 pixels wide, as tall as the screen above the softkey
                    // bar.
                    Image image = Image.createImage(220, GameCanvas.height - softkeyBarHeight);
                    resource = ResourceLoader.wrap(image, 1);
                    break;
                }
                case 12:
                    Font.setMode(false);
                    Font.setColor(255, 255, 255);
                    resource = ResourceLoader.loadFile("f.fpak", 3);
                    break;
                case 13:
                    Font.setMode(false);
                    Font.setColor(0, 0, 0);
                    resource = ResourceLoader.loadFile("f.fpak", 3);
                    ((Font) resource.data).glyphs = ((Font) fonts[0].data).glyphs;
                    return resource;
                case 14:
                    Font.setMode(false);
                    Font.setColor(99, 99, 101);
                    resource = ResourceLoader.loadFile("f.fpak", 3);
                    ((Font) resource.data).glyphs = ((Font) fonts[0].data).glyphs;
                    return resource;
                default:
                    return resource;
            }
        }
        return resource;
    }

    /**
     * Skips empty text. Outline mode draws the shadow font at all eight one-pixel neighbours
     * before the main text; otherwise a single shadow is drawn at the set offset when shadows are
     * on.
     */
    public static void drawText(char[] text, int offset, int length, int x, int y) {
        if (length <= 0) {
            return;
        }
        if (outlineText) {
            Draw.drawString(Draw.shadowFont, text, offset, length, x - 1, y);
            Draw.drawString(Draw.shadowFont, text, offset, length, x + 1, y);
            Draw.drawString(Draw.shadowFont, text, offset, length, x, y - 1);
            Draw.drawString(Draw.shadowFont, text, offset, length, x, y + 1);
            Draw.drawString(Draw.shadowFont, text, offset, length, x - 1, y - 1);
            Draw.drawString(Draw.shadowFont, text, offset, length, x + 1, y - 1);
            Draw.drawString(Draw.shadowFont, text, offset, length, x + 1, y + 1);
            Draw.drawString(Draw.shadowFont, text, offset, length, x - 1, y + 1);
        } else if (Draw.shadowEnabled) {
            Draw.drawString(Draw.shadowFont, text, offset, length, x + Draw.shadowOffsetX, y + Draw.shadowOffsetY);
        }
        Draw.drawString(Draw.font, text, offset, length, x, y);
    }

    // The upper 32 bits select the softkey type (0 text, 1 icon), the lower 32 bits its id.
    public final void setRightSoftkey(long value) {
        // A changed value marks the softkey layer. 4294972448L is 2^32 + 5152, type 1 with id
        // 5152; type 1 loads nothing here, so drawSoftkey uses the rightSoftkeyIcon loaded at
        // startup step 4. 896L is type 0, so text 896 is fetched.
        if (rightSoftkey != value) {
            dirtyFlags |= 0xffffff80;
        }
        rightSoftkey = value;
        long type = (value & ~0xffffffffL) >> 32;
        int id = (int) (value & 0xffffffffL);
        rightSoftkeyType = type;
        switch ((int) type) {
            case 0:
                rightSoftkeyText = getText(id);
                break;
            default:
                break;
        }
    }

    /**
     * Same packing as setRightSoftkey; an icon type loads the icon by id on every call.
     */
    public final void setCenterSoftkey(long value) {
        if (centerSoftkey != value) {
            dirtyFlags |= 0xffffff80;
        }
        centerSoftkey = value;
        long type = (value & ~0xffffffffL) >> 32;
        int id = (int) (value & 0xffffffffL);
        centerSoftkeyType = type;
        switch ((int) type) {
            case 0:
                centerSoftkeyText = getText(id);
                return;
            case 1:
                centerSoftkeyIcon = ResourceLoader.load(id, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Clears only the values, which hides both keys; the cached texts and icons stay. setState's
     * full redraw repaints the bar.
     */
    public final void clearSoftkeys() {
        centerSoftkey = 0L;
        rightSoftkey = 0L;
    }

    /**
     * Draws the centre key (side 1) or right key (side 8) with the white font and a one-pixel
     * shadow. A text key is its label width plus two corners; the centre key halves the free width
     * and the right key sits flush. An icon key on the right moves 3 pixels in. The height adds
     * cornerHeight, so the bottom border falls below the screen.
     */
    private final void drawSoftkey(Graphics graphics, int side) {
        outlineText = false;
        Draw.font = (Font) fonts[0].data;
        Draw.shadowFont = (Font) fonts[2].data;
        Draw.shadowEnabled = true;
        Draw.shadowOffsetX = 1;
        Draw.shadowOffsetY = 0;
        long value = 0L;
        long type = 0L;
        char[] text = null;
        Resource icon = null;
        switch (side) {
            case 1:
                value = centerSoftkey;
                type = centerSoftkeyType;
                text = centerSoftkeyText;
                icon = centerSoftkeyIcon;
                break;
            case 8:
                value = rightSoftkey;
                type = rightSoftkeyType;
                text = rightSoftkeyText;
                icon = rightSoftkeyIcon;
                break;
            default:
                break;
        }
        if (value == 0L) {
            return;
        }
        int y = GameCanvas.height - softkeyBarHeight;
        switch ((int) type) {
            case 0: {
                int width = ((Font) fonts[0].data).stringWidth(text, 0, text.length) + (cornerWidth << 1);
                int x = GameCanvas.width - width;
                if (side == 1) {
                    x >>= 1;
                }
                drawSoftkeyLabel(text, x, y, softkeyBarHeight + cornerHeight, 0);
                return;
            }
            case 1: {
                int width = ((Image) icon.data).getWidth() + (cornerWidth << 1) + 1;
                int x = GameCanvas.width - width;
                if (side == 1) {
                    x >>= 1;
                } else if (side == 8) {
                    x -= 3;
                }
                drawFrame(x, y, width, softkeyBarHeight + cornerHeight, 0);
                Draw.drawImage(icon, x + cornerWidth + 1,
                        y + cornerHeight + (softkeyBarHeight - cornerHeight - ((Image) icon.data).getHeight() >> 1));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Framed bar: a 2-pixel white border, a 1-pixel black border and a fill proportional to
     * progress; 50% of a 144-pixel bar is 72 pixels.
     */
    private void drawProgressBar() {
        Graphics graphics = Draw.graphics();
        if (progress > 100) {
            progress = 100;
        }
        graphics.setColor(16777215);
        graphics.fillRect(barX - 2, barY - 2, barWidth + 4, barHeight + 4);
        graphics.setColor(0);
        graphics.fillRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);
        graphics.setColor(7646154);
        graphics.fillRect(barX, barY, progress * barWidth / 100, barHeight);
    }

    /**
     * Tiles the four-pixel band numbered row of the gradient image over the rows from top to
     * bottom across the width. Skipped on a partial redraw without the background layer.
     */
    private static void drawGradient(int row, int top, int bottom) {
        if (partialRedraw && (dirtyFlags & 0x40) == 0) {
            return;
        }
        if (gradientImage == null) {
            gradientImage = loadSystemResource(0);
        }
        int width = ((Image) gradientImage.data).getWidth();
        for (; top < bottom; top += 4) {
            for (int x = 0; x < GameCanvas.width; x += width) {
                Draw.drawRegion(gradientImage, 0, row << 2, width, 4, 0, x, top);
            }
        }
    }

    /**
     * Moves fadeLevel by elapsed time: falling modes 0 and 2 step by fadeTime >> 9, rising modes 1
     * and 3 by fadeTime >> 7, clamped to the mode's range. fadeTime is not reset after a step, so
     * steps grow: after 640 ms a rising fade moves 5 bands per call. A level of -1 starts at the
     * mode's first band, and reaching the end sets mode and level to -1.
     */
    private void updateFade() {
        fadeTime += Timer.delta;
        switch (fadeMode) {
            case 0:
                if (fadeLevel == -1) {
                    fadeLevel = 15;
                    fadeTime = 0;
                }
                if (fadeLevel <= 0) {
                    fadeLevel = -1;
                    fadeMode = -1;
                    fadeTime = 0;
                    return;
                }
                fadeLevel -= (byte) (fadeTime >> 9);
                if (fadeLevel < 0) {
                    fadeLevel = 0;
                }
                return;
            case 1:
                if (fadeLevel == -1) {
                    fadeLevel = 0;
                    fadeTime = 0;
                }
                if (fadeLevel >= 15) {
                    fadeLevel = -1;
                    fadeMode = -1;
                    fadeTime = 0;
                    return;
                }
                fadeLevel += (byte) (fadeTime >> 7);
                if (fadeLevel > 15) {
                    fadeLevel = 15;
                }
                return;
            case 2:
                if (fadeLevel == -1) {
                    fadeLevel = 31;
                    fadeTime = 0;
                }
                if (fadeLevel <= 16) {
                    fadeLevel = -1;
                    fadeMode = -1;
                    fadeTime = 0;
                    return;
                }
                fadeLevel -= (byte) (fadeTime >> 9);
                if (fadeLevel < 16) {
                    fadeLevel = 16;
                }
                return;
            case 3:
                if (fadeLevel == -1) {
                    fadeLevel = 16;
                    fadeTime = 0;
                }
                if (fadeLevel >= 31) {
                    fadeLevel = -1;
                    fadeMode = -1;
                    fadeTime = 0;
                    return;
                }
                fadeLevel += (byte) (fadeTime >> 7);
                if (fadeLevel > 31) {
                    fadeLevel = 31;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Lays out the startup progress bar: three fifths of the width, centred, its bottom 15 pixels
     * above the screen bottom. On a 240-pixel screen it is 144 wide from x 48. Then enters state
     * -1.
     */
    public final void start() {
        barHeight = 6;
        barWidth = 3 * GameCanvas.width / 5;
        barX = GameCanvas.width / 5;
        barY = GameCanvas.height - barHeight - 15;
        setState(-1);
    }

    /**
     * State -2 has no entry work. The canvas is hidden and the MIDlet told to end; midlet is null
     * afterwards, so state 4 can no longer read properties.
     */
    public final void exit() {
        setState(-2);
        GameCanvas.setShown(false);
        midlet.notifyDestroyed();
        midlet = null;
    }

    /**
     * Reads 26 shorts from the current script pack position; scriptBase is the position right
     * after them.
     */
    private void loadScriptIndex() {
        scriptIndex = new short[26];
        for (int i = 0; i < 26; i++) {
            scriptIndex[i] = ((BinaryBuffer) scriptPack.data).readShort();
        }
        scriptBase = ((BinaryBuffer) scriptPack.data).getOffset();
        if (flags == null) {
            flags = Timer.createFlags(29);
        }
        resetFlags();
    }

    /**
     * Forces flags 1, 3, 4 and 19 clear and flag 2 set on every start, whatever the save held.
     */
    private void resetFlags() {
        Timer.setFlag(flags, 3, false);
        Timer.setFlag(flags, 4, false);
        Timer.setFlag(flags, 2, true);
        Timer.setFlag(flags, 1, false);
        Timer.setFlag(flags, 19, false);
    }

    /**
     * Rebuilds menuPager from script menu id unless that menu is already built. Each root operand
     * resolves through readOp to an op of type 19, 23 or 20; an operand that resolves to none is
     * dropped. Types 19 and 23 become menuItems in order, type 23 being a toggle whose label
     * follows a flag. Type 20 ops go to menuActions.
     */
    public final void buildMenu(int id) {
        if (menuId != id) {
            menuId = id;
            Draw.font = (Font) fonts[0].data;
            Draw.shadowFont = (Font) fonts[2].data;
            Draw.shadowEnabled = true;
            Draw.shadowOffsetX = 1;
            Draw.shadowOffsetY = 0;
            int spacing = buttonHeight - Draw.font.height - 1;
            ScriptOp root = ScriptOp.create(scriptPack, scriptIndex, scriptBase, id);
            ScriptOp[] ops = new ScriptOp[root.operands.length];
            int actionCount = 0;
            int linkCount = 0;
            int subCount = 0;
            for (int i = 0; i < root.operands.length; i++) {
                ops[i] = readOp(root.operands[i]);
                ScriptOp first = ops[i];
                // Descends into the first child that readOp keeps, until a listed type turns up; a
                // node whose children are all hidden leaves ops[i] null.
                while (ops[i] != null && ops[i].type != 19 && ops[i].type != 23 && ops[i].type != 20) {
                    int child = 0;
                    do {
                        ops[i] = readOp(first.operands[child]);
                        child++;
                    } while (ops[i] == null && child < first.operands.length);
                    first = ops[i];
                }
                if (ops[i] != null) {
                    if (ops[i].type == 19) {
                        actionCount++;
                    } else if (ops[i].type == 23) {
                        linkCount++;
                    } else if (ops[i].type == 20) {
                        subCount++;
                    }
                }
            }
            menuItems = new ScriptOp[actionCount + linkCount];
            menuActions = new ScriptOp[subCount];
            int[] links = new int[linkCount];
            int linkIndex = 0;
            int itemIndex = 0;
            int actionIndex = 0;
            for (int i = 0; i < ops.length; i++) {
                if (ops[i] != null && ops[i].type == 19) {
                    menuItems[itemIndex] = ops[i];
                    itemIndex++;
                } else if (ops[i] != null && ops[i].type == 23) {
                    menuItems[itemIndex] = ops[i];
                    links[linkIndex] = itemIndex;
                    itemIndex++;
                    linkIndex++;
                } else if (ops[i] != null && ops[i].type == 20) {
                    menuActions[actionIndex] = ops[i];
                    actionIndex++;
                }
            }
            // disabled comes from readOp's type 25 handling.
            char[][] labels = new char[menuItems.length][];
            boolean[] disabled = new boolean[menuItems.length];
            for (int i = 0; i < menuItems.length; i++) {
                labels[i] = menuItems[i].name.toCharArray();
                disabled[i] = menuItems[i].disabled;
            }
            // Size toggle items for the wider of their two labels.
            for (int i = 0; i < links.length; i++) {
                char[] alternative = menuItems[links[i]].extra.toCharArray();
                if (Draw.stringWidth(alternative, 0, alternative.length) > Draw.stringWidth(labels[links[i]], 0,
                        labels[links[i]].length)) {
                    labels[links[i]] = alternative;
                }
            }
            // A new pager is made only on the first build; later builds reuse it through setup and
            // keep its other settings.
            if (menuPager == null) {
                menuPager = new TextPager(fonts[0], fonts[0], fonts[1], fonts[2], labels, 0, 0,
                        GameCanvas.width - (buttonWidth << 1),
                        GameCanvas.height - softkeyBarHeight - spacing - (buttonHeight >> 2), false, (byte) 1, spacing,
                        false);
            } else {
                menuPager.spacing = spacing;
                menuPager.setup(fonts[0], fonts[0], fonts[1], fonts[2], labels, 0, 0,
                        GameCanvas.width - (buttonWidth << 1),
                        GameCanvas.height - softkeyBarHeight - spacing - (buttonHeight >> 2), false, (byte) 1, false);
            }
            // A toggle shows its name while its flag is set and its extra label otherwise.
            for (int i = 0; i < links.length; i++) {
                if (Timer.getFlag(flags, menuItems[links[i]].value)) {
                    menuPager.setLine(menuItems[links[i]].name.toCharArray(), links[i]);
                } else {
                    menuPager.setLine(menuItems[links[i]].extra.toCharArray(), links[i]);
                }
            }
            menuPager.selectable = true;
            menuPager.setDisabled(disabled);
            menuPager.startMarquee();
            menuPager.x = 8;
            // Centres the list above the softkey bar, shifted down by textOffsetY so the buttons
            // line up with the text.
            menuPager.y = (GameCanvas.height - menuPager.height - softkeyBarHeight - menuPager.spacing >> 1)
                    + textOffsetY;
        }
    }

    /**
     * Type 24 hides the op unless flag value equals op.flag. Type 25 returns its first operand
     * instead, marked disabled while the flag differs.
     */
    public final ScriptOp readOp(int id) {
        ScriptOp op = ScriptOp.create(scriptPack, scriptIndex, scriptBase, id);
        if (op.type == 24) {
            // Shown only while the flag has the expected value.
            if (Timer.getFlag(flags, op.value) != op.flag) {
                op = null;
            }
        } else if (op.type == 25) {
            // Disabled while the flag lacks the expected value.
            boolean matches = Timer.getFlag(flags, op.value) == op.flag;
            op = ScriptOp.create(scriptPack, scriptIndex, scriptBase, op.operands[0]);
            op.disabled = !matches;
        }
        return op;
    }

    /**
     * Reuses messagePager when it exists; the box is centred on screen with 8 pixels free on each
     * side.
     */
    public final void showMessage(char[] text) {
        char[][] lines = new char[1][];
        lines[0] = text;
        if (messagePager == null) {
            messagePager = new TextPager(fonts[0], null, null, fonts[2], lines, 0, 0, GameCanvas.width - 16,
                    GameCanvas.height - 7 - softkeyBarHeight - ((Image) arrowImage.data).getHeight(), false, (byte) 2,
                    1, true);
        } else {
            messagePager.setup(fonts[0], null, null, fonts[2], lines, 0, 0, GameCanvas.width - 16,
                    GameCanvas.height - 7 - softkeyBarHeight - ((Image) arrowImage.data).getHeight(), false, (byte) 2,
                    true);
        }
        messagePager.x = GameCanvas.width - messagePager.width >> 1;
        messagePager.y = GameCanvas.height - messagePager.height >> 1;
    }

    /**
     * A title pager over a column of option buttons. The options are at least half the title width
     * and centred. Title and options are centred vertically as a block with 14 pixels of frame: a
     * 320-pixel screen with a 20-pixel title and 60-pixel options gives top (320 - 60 - 20 - 14) /
     * 2 = 113. Options start 7 pixels plus textOffsetY below the title.
     */
    public final TextPager createPopup(char[] title, char[][] options, int selected) {
        int spacing = buttonHeight - ((Font) fonts[0].data).height - 1;
        char[][] titleLines = {title};
        TextPager titlePager = new TextPager(fonts[0], fonts[0], null, null, titleLines, 0, 0, GameCanvas.width - 16,
                GameCanvas.height - 14 - softkeyBarHeight, false, (byte) 2, 1, true);
        TextPager popup = new TextPager(fonts[0], fonts[0], null, fonts[2], options, 0, 0,
                GameCanvas.width - (buttonWidth << 1) - 16, GameCanvas.height - titlePager.height - 14 - softkeyBarHeight,
                false, (byte) 2, spacing, false);
        popup.selectable = true;
        popup.selectedLine = selected;
        popup.title = titlePager;
        popup.title.x = GameCanvas.width - popup.title.width >> 1;
        if (popup.width < popup.title.width >> 1) {
            popup.width = popup.title.width >> 1;
        }
        popup.x = GameCanvas.width - popup.width >> 1;
        int top = GameCanvas.height - popup.height - popup.title.height - 14 >> 1;
        popup.title.y = top;
        popup.y = top + (popup.title.height + 7 + textOffsetY);
        return popup;
    }

    private void drawMessage() {
        drawGradient(5, 0, GameCanvas.height);
        drawFrame(messagePager.x - 8, messagePager.y - 7, messagePager.width + 16, messagePager.height + 14, 0);
        messagePager.paint();
    }

    /**
     * The frame wraps the wider of the title and the buttons, and pager.title must be set. Frame
     * and title repaint only when the pager lacks focus or its mask layer is marked, while buttons
     * and text always repaint.
     */
    private void drawPopup(TextPager pager) {
        Draw.font = (Font) fonts[0].data;
        int frameWidth;
        int left;
        int inset;
        if (pager.title != null && pager.title.width > pager.width + (buttonWidth << 1)) {
            frameWidth = pager.title.width + 16;
            left = pager.title.x;
            inset = 8;
        } else {
            frameWidth = pager.width + 16 + (buttonWidth << 1);
            left = pager.x - 8;
            inset = buttonWidth;
        }
        int frameX = left - inset;
        int frameHeight = 21 + pager.title.height + pager.height + (textOffsetY << 1);
        int frameY = pager.title.y - 7;
        if (pager != focusPager || (dirtyFlags & dirtyMask) != 0) {
            drawFrame(frameX, frameY, frameWidth, frameHeight, 0);
        }
        int y = pager.y;
        for (int line = 0; line < pager.lines.length; line++) {
            drawButton(pager.x, y - textOffsetY, pager.width, pager.selectedLine == line ? 1 : 0);
            y += Draw.font.height + pager.spacing;
        }
        if (pager != focusPager || (dirtyFlags & dirtyMask) != 0) {
            pager.title.paint();
        }
        pager.paint();
    }

    /**
     * Draws the visible lines as buttons 8 pixels wider on each side, in normal, selected or
     * disabled colours; empty lines take no space. Alignment 2 centres the text and 1 right-aligns
     * it, and the selected line scrolls its marquee and repeats after the separator.
     */
    private void drawMenu(TextPager pager, boolean lastApart) {
        Graphics graphics = Draw.graphics();
        pager.useNormalColor();
        int y = pager.y;
        for (int line = pager.lineIndex; line < pager.lines.length && line < pager.lineIndex + pager.visibleLines; line++) {
            int style;
            if (pager.selectedLine == line) {
                pager.useSelectedColor();
                style = 1;
            } else if (pager.skipLines[line]) {
                pager.useDisabledColor();
                style = 2;
            } else {
                pager.useNormalColor();
                style = 0;
            }
            if (pager.lines[line].length > 0) {
                // The last line may be drawn apart as a narrow button of its own.
                boolean separate = line == pager.lines.length - 1 && lastApart;
                if (separate) {
                    y += buttonHeight >> 2;
                }
                int length = pager.lines[line].length;
                int textWidth = pager.lineWidths[line][0];
                int clippedWidth = textWidth;
                if (clippedWidth > pager.width) {
                    clippedWidth = pager.width;
                }
                int x = pager.x;
                if (pager.alignment == 2) {
                    x += pager.width - clippedWidth >> 1;
                } else if (!separate && pager.alignment == 1) {
                    x += pager.width - clippedWidth;
                }
                drawButton((separate ? x : pager.x) - 8, y - textOffsetY, (separate ? clippedWidth : pager.width) + 16,
                        style);
                graphics.setClip(x - 1, y - 1, (separate ? clippedWidth : pager.width) + 1, pager.font.height + 2);
                if (pager.marquee && pager.selectedLine == line) {
                    x -= pager.marqueeOffset;
                }
                drawText(pager.lines[line], 0, length, x, y);
                if (pager.marquee && pager.selectedLine == line && x + textWidth + TextPager.marqueeGap < pager.x
                        + clippedWidth) {
                    drawText(TextPager.separator, 0, TextPager.separator.length,
                            x + textWidth + 1 * TextPager.separatorWidth, y);
                    int repeatX = x + (textWidth + TextPager.marqueeGap);
                    drawText(pager.lines[line], 0, length, repeatX, y);
                }
                y += Draw.font.height + pager.spacing;
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            }
        }
    }

    private void drawSlotMenu(TextPager pager) {
        Graphics graphics = Draw.graphics();
        pager.useNormalColor();
        int y = pager.y;
        for (int line = pager.lineIndex; line < pager.lines.length && line < pager.lineIndex + pager.visibleLines; line++) {
            int style;
            if (pager.selectedLine == line) {
                pager.useSelectedColor();
                style = 1;
            } else if (pager.skipLines[line]) {
                pager.useDisabledColor();
                style = 2;
            } else {
                pager.useNormalColor();
                style = 0;
            }
            if (pager.lines[line].length > 0) {
                int length = pager.lines[line].length;
                int textWidth = pager.lineWidths[line][0];
                int clippedWidth = textWidth;
                if (clippedWidth > pager.width) {
                    clippedWidth = pager.width;
                }
                int x = pager.x;
                int slotHeight = ((Image) slotNormal.data).getHeight();
                int rowTop = y + (slotHeight - pager.font.height >> 1);
                drawButton(x, rowTop - textOffsetY, pager.width + 0, style);
                int slotX = x - slotHeight;
                int slotY = rowTop - (slotHeight - pager.font.height >> 1);
                Resource slot = null;
                switch (style) {
                    case 0:
                        slot = slotNormal;
                        break;
                    case 1:
                        slot = slotSelected;
                        break;
                    case 2:
                        slot = slotDisabled;
                        break;
                    default:
                        break;
                }
                Draw.drawImage(slot, slotX, slotY);
                Draw.drawRegion(slot, 0, 0, ((Image) slotNormal.data).getWidth(), slotHeight, 2,
                        slotX + ((Image) slotNormal.data).getWidth(), slotY);
                Actor actor = line == 0 ? headActor : bodyActor;
                actor.draw(slotX + ((Image) slotNormal.data).getWidth(), slotY + (slotHeight >> 1), false, false);
                int textX = slotX + (slotHeight + 0);
                int textY = slotY + (slotHeight - pager.font.height >> 1);
                graphics.setClip(textX - 1, textY - 1, pager.width + 1, pager.font.height + 2);
                if (pager.marquee && pager.selectedLine == line) {
                    textX -= pager.marqueeOffset;
                }
                drawText(pager.lines[line], 0, length, textX, textY);
                if (pager.marquee && pager.selectedLine == line && textX + textWidth + TextPager.marqueeGap < pager.x
                        + clippedWidth) {
                    drawText(TextPager.separator, 0, TextPager.separator.length,
                            textX + textWidth + 1 * TextPager.separatorWidth, textY);
                    int repeatX = textX + (textWidth + TextPager.marqueeGap);
                    drawText(pager.lines[line], 0, length, repeatX, textY);
                }
                // slotY equals the incoming y, so the next line starts about one slot height plus
                // slotSpacing lower.
                y = textY + ((slotHeight - pager.font.height >> 1) + pager.font.height + slotSpacing);
                graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            }
        }
    }

    // Each rating is packed two bits per difficulty.
    private void drawStars(int world, int stage, boolean useTableA, int x, int y, boolean highlight) {
        // Slot s reads bits 2s and 2s+1, so packed 0x24 gives 0, 1 and 2, and each value picks one
        // third of starStrip. Without highlight, slot 0 stands 7 pixels apart. With highlight, the
        // selected slot is drawn last in style 1 so its frame overlaps its neighbours.
        byte packed = (useTableA ? Constants.ratingsA : Constants.ratingsB)[world][stage];
        int starWidth = ((Image) starStrip.data).getWidth() / 3;
        int selectedSlot = -1;
        int startX = x;
        for (int slot = 0; slot < 3; slot++) {
            int shift = 0;
            if (slot == 1) {
                shift = 2;
            } else if (slot == 2) {
                shift = 4;
            }
            if (highlight && slot == sidePager.selectedLine) {
                selectedSlot = slot;
            } else {
                drawStarSlot(x, y, (byte) 0);
                Draw.drawRegion(starStrip, starWidth * (packed >> shift & 3), 0, starWidth,
                        ((Image) starStrip.data).getHeight(), 0, x + 3, y + 3);
            }
            x += starWidth + 6 + 1;
            if (slot == 0 && !highlight) {
                x += 7;
            }
        }
        if (highlight && selectedSlot != -1) {
            int slotX = startX + (starWidth + 6 + 1) * selectedSlot;
            int shift = 0;
            if (selectedSlot == 1) {
                shift = 2;
            } else if (selectedSlot == 2) {
                shift = 4;
            }
            drawStarSlot(slotX, y, (byte) 1);
            Draw.drawRegion(starStrip, starWidth * (packed >> shift & 3), 0, starWidth,
                    ((Image) starStrip.data).getHeight(), 0, slotX + 3, y + 3);
        }
    }

    /**
     * Stacks five rectangles, each one pixel further right and down, from the outer colour inward
     * to black; the first three get extra lines that round the corners.
     */
    private void drawStarSlot(int x, int y, byte style) {
        Graphics graphics = Draw.graphics();
        int slotWidth = ((Image) starStrip.data).getWidth() / 3;
        int height = ((Image) starStrip.data).getHeight();
        x--;
        y--;
        int lineY = y;
        int outer = 0;
        int inner = 0;
        int fill = 0;
        int shade = 0;
        switch (style) {
            case 0:
                outer = 7645125;
                inner = 538455;
                fill = 7645125;
                shade = 538455;
                break;
            case 1:
                outer = 16777215;
                inner = 6426896;
                fill = 13435394;
                shade = 6426896;
                break;
            default:
                break;
        }
        int color = 0;
        int layerWidth = 0;
        int layerHeight = 0;
        for (int layer = 0; layer < 5; layer++) {
            switch (layer) {
                case 0:
                    color = outer;
                    layerWidth = slotWidth + 8;
                    layerHeight = height + 4;
                    break;
                case 1:
                    color = inner;
                    layerWidth = slotWidth + 6;
                    layerHeight = height + 4;
                    break;
                case 2:
                    color = fill;
                    layerWidth = slotWidth + 4;
                    layerHeight = height + 2;
                    break;
                case 3:
                    color = shade;
                    layerWidth = slotWidth + 2;
                    layerHeight = height + 2;
                    break;
                case 4:
                    color = 0;
                    layerWidth = slotWidth;
                    layerHeight = height;
                    break;
                default:
                    break;
            }
            graphics.setColor(color);
            if (layer == 0) {
                graphics.drawLine(x + 2, lineY, x + layerWidth - 4 + 1, lineY);
                lineY++;
                graphics.drawLine(x + 1, lineY, x + layerWidth - 2, lineY);
                lineY++;
            } else if (layer < 3) {
                graphics.drawLine(x + 1, lineY, x + layerWidth - 2, lineY);
                lineY++;
            }
            graphics.fillRect(x, lineY, layerWidth, layerHeight);
            int bottom = lineY + layerHeight;
            if (layer == 0) {
                graphics.drawLine(x + 1, bottom, x + layerWidth - 2, bottom);
                bottom++;
                graphics.drawLine(x + 2, bottom, x + layerWidth - 4 + 1, bottom);
            } else if (layer < 3) {
                graphics.drawLine(x + 1, bottom, x + layerWidth - 2, bottom);
            }
            x++;
            y++;
            lineY = y;
        }
    }

    /**
     * A star-sized slot with starIcon centred in it, highlighted when sidePager's last line is
     * selected.
     */
    private void drawConfirmSlot(int x, int y) {
        drawStarSlot(x, y, sidePager.selectedLine == sidePager.lines.length - 1 ? (byte) 1 : (byte) 0);
        int slotWidth = ((Image) starStrip.data).getWidth() / 3;
        Draw.drawImage(starIcon, x + 3 + (slotWidth - ((Image) starIcon.data).getWidth() >> 1),
                y + 3 + (((Image) starStrip.data).getHeight() - ((Image) starIcon.data).getHeight() >> 1));
    }

    /**
     * Result popup placed below the notes box: the title, a row of three star slots plus a confirm
     * slot, then one option button. starsX centres that row under the title.
     */
    public final TextPager createResultPopup(char[] title, char[][] options) {
        int width = detailBoxWidth - 16 - 6;
        char[][] titleLines = {title};
        TextPager titlePager = new TextPager(fonts[0], fonts[0], null, null, titleLines, 0, 0, width,
                GameCanvas.height - 14 - softkeyBarHeight - notesBoxY, true, (byte) 2, 1, true);
        TextPager popup = new TextPager(fonts[0], fonts[0], null, fonts[2], options, 0, 0,
                width - (buttonWidth << 1), ((Font) fonts[0].data).height, false, (byte) 2, 1, false);
        popup.selectable = true;
        popup.title = titlePager;
        popup.title.x = GameCanvas.width - popup.title.width >> 1;
        if (popup.width < popup.title.width >> 1) {
            popup.width = popup.title.width >> 1;
        }
        popup.x = GameCanvas.width - popup.width >> 1;
        int top = notesBoxY + 7 + 3;
        popup.title.y = top;
        popup.y = top + (popup.title.height + ((Image) starStrip.data).getHeight() + 6 + textOffsetY + 14);
        int rowWidth = ((Image) starStrip.data).getWidth() + 24 + 2 + 7 + ((Image) starStrip.data).getWidth() / 3;
        starsY = popup.title.y + popup.title.height + 7;
        starsX = popup.title.x - (rowWidth - popup.title.width >> 1);
        return popup;
    }

    /**
     * Draws the frame, the title, the star row with its highlight, the confirm slot and scroll
     * arrows on both sides of the row, then the single option as a selected button.
     */
    private void drawResultPopup(TextPager pager) {
        Draw.font = (Font) fonts[0].data;
        int frameWidth = pager.title.width + 16;
        int frameX = pager.title.x - 8;
        int frameHeight = 28 + pager.title.height + buttonHeight + ((Image) starStrip.data).getHeight() + 6;
        drawFrame(frameX, pager.title.y - 7, frameWidth, frameHeight, 0);
        pager.title.paint();
        drawStars(world, stage, !campaignB, starsX, starsY, true);
        int slotWidth = ((Image) starStrip.data).getWidth() / 3;
        int confirmX = starsX + ((Image) starStrip.data).getWidth() + 18 + 2 + 7;
        drawConfirmSlot(confirmX, pager.title.y + pager.title.height + 7);
        Draw.drawRegion(scrollArrow, 0, 0, ((Image) scrollArrow.data).getWidth(),
                ((Image) scrollArrow.data).getHeight(), 6, starsX - 3 - ((Image) scrollArrow.data).getHeight(),
                starsY + 3 + (((Image) starStrip.data).getHeight() - ((Image) scrollArrow.data).getWidth() >> 1));
        Draw.drawRegion(scrollArrow, 0, 0, ((Image) scrollArrow.data).getWidth(),
                ((Image) scrollArrow.data).getHeight(), 5, confirmX + slotWidth + 6 + 3,
                starsY + 3 + (((Image) starStrip.data).getHeight() - ((Image) scrollArrow.data).getWidth() >> 1));
        int y = pager.y;
        drawButton(pager.x, y - textOffsetY, pager.width, 1);
        pager.paint();
    }

    /**
     * Builds the body actor with the saved style when its unlock flag is set (flag 11 in bonus
     * mode, 9 otherwise); otherwise a default actor on animation 11.
     */
    public final void createBodyActor() {
        int style = -1;
        if (bonusMode && Timer.getFlag(flags, 11)) {
            style = Constants.bonusBodyStyle;
        } else if (!bonusMode && Timer.getFlag(flags, 9)) {
            style = Constants.bodyStyle;
        }
        if (style != -1) {
            bodyActor = buildActor(bodyActor, style, false, false);
            return;
        }
        bodyActor = new Actor((short) 1123);
        bodyActor.setAnimation(11, false, true);
        bodyActor.refresh();
    }

    /**
     * Head counterpart of createBodyActor, keyed on flags 10 and 8.
     */
    public final void createHeadActor() {
        int style = -1;
        if (bonusMode && Timer.getFlag(flags, 10)) {
            style = Constants.bonusHeadStyle;
        } else if (!bonusMode && Timer.getFlag(flags, 8)) {
            style = Constants.headStyle;
        }
        if (style != -1) {
            headActor = buildActor(headActor, style, true, false);
            return;
        }
        headActor = new Actor((short) 111);
        headActor.setAnimation(11, false, true);
        headActor.refresh();
    }

    /**
     * Style bits 0-2 pick the palette from tables[7][1], bits 9-11 the layer part unless bit 30
     * forces part 8, and bits 12-14 the child's palette from tables[8][1]. Style 0x1203 gives
     * palette 3, part 1 and child palette 1. A given actor is reused, and a new child actor is
     * attached on every call.
     */
    public static Actor buildActor(Actor actor, int style, boolean head, boolean alternate) {
        Actor result = actor;
        short[][][] tables = head ? Constants.actorTablesA : Constants.actorTablesB;
        int actorId = head ? 111 : 1123;
        if (result == null) {
            result = new Actor((short) actorId);
        }
        result.setAnimation(1, false, true);
        result.setPalette((short) (byte) tables[7][1][style >> 0 & 7]);
        int part = (style >> 30 & 1) == 0 ? style >> 9 & 7 : 8;
        result.attach(0, new Actor((short) actorId));
        result.setLayer(0, tables[alternate ? 9 : 8][0][part], false);
        result.children[0].setPalette((short) (byte) tables[8][1][style >> 12 & 7]);
        result.enabled = true;
        result.refresh();
        return result;
    }

    public final void loadSlotImages() {
        slotNormal = ResourceLoader.load(8202, 1);
        slotSelected = ResourceLoader.load(335683594, 1);
        slotDisabled = ResourceLoader.load(335749130, 1);
    }

    /**
     * Both actors and slot images must be loaded; callers test headActor first where it may be
     * missing.
     */
    private void releaseSlotAssets() {
        headActor.release();
        headActor = null;
        bodyActor.release();
        bodyActor = null;
        slotNormal = ResourceLoader.release(slotNormal.id);
        slotSelected = ResourceLoader.release(slotSelected.id);
        slotDisabled = ResourceLoader.release(slotDisabled.id);
    }

    /**
     * Renders text into an off-screen title bar image by swapping Draw's graphics and restoring
     * them afterwards; drawTitle needs menuPager to exist.
     */
    public final void createTitleBar(char[] text) {
        int height = ((Font) fonts[0].data).height + 4 + cornerHeight;
        Image image = Image.createImage(GameCanvas.width, height);
        instance.titleBar = ResourceLoader.wrap(image, 8);
        Graphics previous = Draw.setGraphics(((Image) instance.titleBar.data).getGraphics());
        drawTitle(text);
        Draw.setGraphics(previous);
    }

    /**
     * The frame starts above and left of the image, so the top corners and sides fall outside it.
     * Its height, font + 2 * (2 + cornerHeight), ends at font + 4 + cornerHeight, exactly the
     * image height, so only the bottom border shows.
     */
    public final void drawTitle(char[] text) {
        int x = GameCanvas.width - ((Font) fonts[0].data).stringWidth(text, 0, text.length) >> 1;
        instance.menuPager.selectHighlightFont();
        instance.drawFrame(-cornerWidth, -cornerHeight, GameCanvas.width + (cornerWidth << 1),
                ((Font) fonts[0].data).height + (2 + cornerHeight << 1), 0);
        drawText(text, 0, text.length, x, 2);
    }

    /**
     * Draws a bordered box of the given size at left, top, corners included. The style picks a
     * colour list and a corner image. The top edge draws colorCount - 1 one-pixel bands and fills
     * the rest of the corner height, the sides nest one pixel inward per colour, and the bottom
     * mirrors the top. Unfilled styles draw only lines; noCorners skips the two top corner images.
     */
    public final void drawFrame(int left, int top, int width, int height, int style) {
        Graphics graphics = Draw.graphics();
        boolean filled = true;
        boolean noCorners = false;
        int colorCount;
        int[] colors;
        Resource corner;
        switch (style) {
            case 1:
                colorCount = 4;
                colors = new int[] {0, 16777215, 13464948, 7864322};
                corner = this.frameSelected;
                break;
            case 2:
                colorCount = 4;
                colors = new int[] {0, 6513509, 5395539, 986893};
                corner = frameDisabled;
                break;
            case 3:
                colorCount = 4;
                colors = new int[] {1393763, 11519443, 16777215, 16777215};
                corner = tabFrame0;
                break;
            case 4:
                colorCount = 4;
                colors = new int[] {1393763, 9548999, 14544891, 14544891};
                corner = tabFrame1;
                break;
            case 5:
                colorCount = 4;
                colors = new int[] {1393763, 8695492, 12574963, 12574963};
                corner = tabFrame2;
                break;
            case 6:
                colorCount = 4;
                colors = new int[] {1393763, 7907265, 10802158, 10802158};
                corner = tabFrame3;
                break;
            case 7:
                colorCount = 4;
                colors = new int[] {1393763, 5341856, 10405081, 10405081};
                corner = tabFrame4;
                break;
            case 8:
                colorCount = 4;
                colors = new int[] {0, 12275456, 13933380, 16774357};
                corner = accentFrame0;
                break;
            case 9:
                colorCount = 4;
                colors = new int[] {0, 14601216, 14869887, 16447704};
                corner = accentFrame1;
                break;
            case 10:
                colorCount = 4;
                colors = new int[] {0, 7612187, 13597290, 15583946};
                corner = accentFrame2;
                break;
            case 11:
                colorCount = 4;
                colors = new int[] {0, 2702848, 9413491, 14870747};
                corner = accentFrame3;
                break;
            case 14:
                colorCount = 4;
                colors = new int[] {65793, 16777215, 538455, 538455};
                corner = boxTopFrame;
                break;
            case 15:
                colorCount = 4;
                colors = new int[] {538455, 16777215, 7645125, 7645125};
                corner = boxFrame;
                break;
            case 16:
                filled = false;
                noCorners = true;
                colorCount = 3;
                colors = new int[] {65793, 16777215, 0};
                corner = boxBottomFrame;
                break;
            case 17:
                filled = false;
                colorCount = 6;
                colors = new int[] {65793, 16514559, 6821897, 6821897, 6821897, 0};
                corner = portraitFrame;
                break;
            case 18:
                colorCount = 4;
                colors = new int[] {4421268, 16777215, 538455, 538455};
                corner = rowFrameSelectedTop;
                break;
            case 19:
                colorCount = 4;
                colors = new int[] {538455, 16777215, 4025225, 4025225};
                corner = rowFrameSelected;
                break;
            case 20:
                colorCount = 4;
                colors = new int[] {7645125, 16777215, 538455, 538455};
                corner = rowFrameTop;
                break;
            case 21:
                filled = false;
                noCorners = true;
                colorCount = 3;
                colors = new int[] {65793, 16777215, 0};
                corner = rowBottomFrame;
                break;
            case 22:
                filled = false;
                colorCount = 3;
                colors = new int[] {65793, 16777215, 0};
                corner = swatchFrame;
                break;
            case 0:
            default:
                colorCount = 4;
                colors = new int[] {0, 16777215, 7646154, 538969};
                corner = cornerImage;
                break;
        }
        int cornerW = ((Image) corner.data).getWidth();
        int cornerH = ((Image) corner.data).getHeight();
        int x = left;
        int y = top;
        if (!noCorners) {
            Draw.drawImage(corner, x, y);
        }
        int innerX = x + cornerW;
        int innerWidth = width - (cornerW << 1);
        int band;
        // Style 0: bands at top, top + 1 and top + 2, then the fourth colour fills from top + 3
        // down to the corner height.
        for (band = 0; band < colorCount - 1; band++) {
            graphics.setColor(colors[band]);
            graphics.fillRect(innerX, y + band, innerWidth, 1);
        }
        if (filled) {
            graphics.setColor(colors[band]);
            graphics.fillRect(innerX, y + band, innerWidth, cornerH - band);
        }
        int rightX = innerX + innerWidth;
        if (!noCorners) {
            Draw.drawRegion(corner, 0, 0, cornerW, cornerH, 2, rightX, y);
        }
        int middleY = y + cornerH;
        int middleHeight = height - (cornerH << 1);
        if (filled) {
            int side;
            for (side = 0; side < colorCount - 1; side++) {
                graphics.setColor(colors[side]);
                graphics.fillRect(left + side, middleY, width - (side << 1), middleHeight);
            }
            graphics.setColor(colors[side]);
            graphics.fillRect(left + side, middleY, width - (side << 1), middleHeight);
        } else {
            for (int side = 0; side < colorCount - 1; side++) {
                graphics.setColor(colors[side]);
                graphics.drawLine(left + side, middleY, left + side, middleY + middleHeight);
                graphics.drawLine(left + width - 1 - side, middleY, left + width - 1 - side, middleY + middleHeight);
            }
        }
        int bottomY = middleY + middleHeight;
        Draw.drawRegion(corner, 0, 0, cornerW, cornerH, 6, left, bottomY);
        int bottomX = left + cornerW;
        int bottomWidth = width - (cornerW << 1);
        for (band = 0; band < colorCount - 1; band++) {
            graphics.setColor(colors[band]);
            graphics.fillRect(bottomX, bottomY + cornerH - 1 - band, bottomWidth, 1);
        }
        if (filled) {
            graphics.setColor(colors[band]);
            graphics.fillRect(bottomX, bottomY, bottomWidth, cornerH - band);
        }
        Draw.drawRegion(corner, 0, 0, cornerW, cornerH, 3, bottomX + bottomWidth, bottomY);
    }

    /**
     * Dims the screen on a background redraw, repaints the box and message when the mask layer is
     * marked, and draws the bar on every call.
     */
    private void drawLoadingBox() {
        if (!partialRedraw || (dirtyFlags & 0x40) != 0) {
            drawGradient(5, 0, GameCanvas.height);
        }
        if (!partialRedraw || (dirtyFlags & dirtyMask) != 0) {
            drawFrame(loadingBoxX, loadingBoxY, loadingBoxWidth, loadingBoxHeight, 0);
            menuPager.useNormalColor();
            drawText(messageText, 0, messageText.length, loadingTextX, loadingTextY);
        }
        drawProgressBar();
    }

    /**
     * Bottom-strip loading bar. Setting loadingDrawn stops paint from drawing softkeys over it
     * this frame, and a skip request blacks the whole screen first.
     */
    public final void drawLoadingBar() {
        if (menuPager != null) {
            menuPager.useNormalColor();
        }
        if (skipRequested) {
            Draw.graphics().setColor(0);
            Draw.graphics().fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        }
        loadingDrawn = true;
        Graphics graphics = Draw.graphics();
        if (instance.progress >= 100) {
            instance.progress = 100;
        }
        graphics.setColor(0);
        graphics.fillRect(0, GameCanvas.height - bottomHeight, GameCanvas.width, bottomHeight);
        graphics.setColor(2792453);
        graphics.fillRect(5, progressBarY, instance.progress * progressBarWidth / 100, 3);
        graphics.setColor(12517376);
        graphics.fillRect(5, progressBarY + 3 + 1, progressBarWidth, 1);
        drawText(instance.loadingText, 0, instance.loadingText.length, progressTextX, progressTextY);
    }

    /**
     * Loading box around text 812 and the progress bar: the bar sits two font lines below the
     * text, and the box extends 10 pixels past the bar on each side plus the corners. Needs barX
     * and barWidth from start.
     */
    private void initLoadingBox() {
        progress = 0;
        messageText = getText(812);
        loadingTextX = GameCanvas.width - Draw.stringWidth(messageText, 0, messageText.length) >> 1;
        loadingTextY = GameCanvas.height - Draw.fontHeight() >> 1;
        barY = loadingTextY + (Draw.font.height << 1);
        loadingBoxX = barX - cornerWidth - 10;
        loadingBoxY = loadingTextY - cornerHeight - 5;
        loadingBoxWidth = barWidth + (cornerWidth << 1) + 10 + 10;
        loadingBoxHeight = barY + barHeight - loadingBoxY + (cornerHeight << 1) + 5 + 4;
    }

    /**
     * Layout for drawLoadingBar inside the bottom strip; bottomHeight must already be set.
     */
    public final void initLoadingBar() {
        progress = 0;
        loadingText = getText(812);
        progressBarY = GameCanvas.height - bottomHeight + (bottomHeight - 3 - 1 - 1 >> 1);
        progressBarWidth = GameCanvas.width - 10;
        progressTextY = GameCanvas.height - bottomHeight + (bottomHeight - Draw.fontHeight() >> 1);
        progressTextX = GameCanvas.width - Draw.stringWidth(loadingText, 0, loadingText.length) >> 1;
    }

    /**
     * Loads both frame corners only when they are not loaded yet.
     */
    public final void loadFrameImages() {
        if (frameSelected == null) {
            frameSelected = ResourceLoader.load(335811615, 1);
            frameDisabled = ResourceLoader.load(335877151, 1);
        }
    }

    public final void releaseFrameImages() {
        if (frameSelected != null) {
            frameSelected = ResourceLoader.release(frameSelected.id);
            frameDisabled = ResourceLoader.release(frameDisabled.id);
        }
    }

    /**
     * Frame sized to the label text, with the text one pixel past the corner and centred in the
     * bar below the corner height. Style 2 uses the grey font.
     */
    private void drawSoftkeyLabel(char[] text, int x, int y, int height, int style) {
        switch (style) {
            case 0:
                Draw.font = (Font) fonts[0].data;
                break;
            case 1:
                Draw.font = (Font) fonts[0].data;
                break;
            case 2:
                Draw.font = (Font) fonts[1].data;
                break;
            default:
                break;
        }
        drawFrame(x, y, Draw.stringWidth(text, 0, text.length) + (cornerWidth << 1), height, style);
        int textX = x + cornerWidth + 1;
        int textY = y + cornerHeight + (softkeyBarHeight - cornerHeight - Draw.font.height >> 1);
        drawText(text, 0, text.length, textX, textY);
    }

    /**
     * The button body sits between two copies of one cap image, transform 2 on the left and none
     * on the right. The body is four stacked fills inset one pixel each: for a 16-pixel cap, edge
     * rows 0-15, light 1-14, mid 2-13 and dark 3-12. style must be one of the listed values.
     */
    public final void drawButton(int x, int y, int width, int style) {
        Graphics graphics = Draw.graphics();
        int edge = 0;
        int light = 0;
        int mid = 0;
        int dark = 0;
        Resource cap = null;
        switch (style) {
            case 0:
                edge = 0;
                light = 16777215;
                mid = 7646154;
                dark = 538969;
                cap = this.buttonNormal;
                break;
            case 1:
                edge = 0;
                light = 16777215;
                mid = 13464948;
                dark = 7864322;
                cap = buttonSelected;
                break;
            case 2:
                edge = 0;
                light = 6513509;
                mid = 5395539;
                dark = 986893;
                cap = buttonDisabled;
                break;
            case 12:
                edge = 65793;
                light = 11918051;
                mid = 4166583;
                dark = 8698061;
                cap = barCapA;
                break;
            case 13:
                edge = 65793;
                light = 15515815;
                mid = 13790746;
                dark = 14656109;
                cap = barCapB;
                break;
            case 23:
                edge = 0;
                light = 7864321;
                mid = 13334389;
                dark = 16777215;
                cap = buttonHighlight;
                break;
            default:
                break;
        }
        int capHeight = ((Image) cap.data).getHeight();
        int capWidth = ((Image) cap.data).getWidth();
        int capX = x - capWidth;
        Draw.drawRegion(cap, 0, 0, capWidth, capHeight, 2, capX, y);
        int bodyX = capX + capWidth;
        graphics.setColor(edge);
        graphics.fillRect(bodyX, y, width, capHeight);
        graphics.setColor(light);
        graphics.fillRect(bodyX, y + 1, width, capHeight - 2);
        graphics.setColor(mid);
        graphics.fillRect(bodyX, y + 2, width, capHeight - 4);
        graphics.setColor(dark);
        graphics.fillRect(bodyX, y + 3, width, capHeight - 6);
        Draw.drawRegion(cap, 0, 0, capWidth, capHeight, 0, bodyX + width, y);
    }

    // Reads each swatch color from the palette of the avatar part.
    public final void buildSwatches() {
        // For each palette set i, finds the first module of frame 0 of the chosen option's
        // animation and looks up its palette in set i + 1. If one is found, the palette is loaded
        // and one RGB entry read: entry 2 reads bytes 6, 7 and 8 as red, green and blue. The entry
        // depends on campaign, category and option; without a palette the swatch keeps 16711935.
        swatchColors = new int[choiceTables[category][1].length];
        int choice = packedChoices[category] >> 8 & 0xff;
        short option = choiceTables[category][0][choice];
        for (int i = 0; i < swatchColors.length; i++) {
            int animIndex = avatar.getAnimIndex(option);
            int[] frame = avatar.sprite.getFrame(0, animIndex);
            short module = avatar.sprite.pieces[frame[3] + 0];
            int paletteSet = choiceTables[category][1][i];
            paletteSet++;
            short paletteId = 0;
            if (avatar.sprite.palettes[paletteSet] != null) {
                paletteId = avatar.sprite.palettes[paletteSet][module];
            }
            int color = 16711935;
            if (paletteId > 0) {
                Resource palette = ResourceLoader.load(paletteId, 6);
                byte[] paletteData = (byte[]) palette.data;
                int entry = 0;
                if (campaignB) {
                    if (category != 1) {
                        entry = 3;
                    } else if (option != 3) {
                        entry = 2;
                    } else {
                        entry = 3;
                    }
                } else if (category == 2) {
                    entry = 2;
                } else if (category == 1) {
                    switch (option) {
                        case 2:
                            entry = 1;
                            break;
                        case 3:
                        case 5:
                            entry = 2;
                            break;
                        case 4:
                        case 6:
                            entry = 3;
                            break;
                        default:
                            break;
                    }
                } else {
                    entry = 3;
                }
                int offset = 3 * entry;
                color = (paletteData[offset++] & 0xff) << 16 | (paletteData[offset++] & 0xff) << 8
                        | paletteData[offset] & 0xff;
                ResourceLoader.release(palette.id);
            }
            swatchColors[i] = color;
        }
    }

    /**
     * Draws the label image and its mirror side by side, with the text centred on the seam between
     * them; style 2 uses the grey font.
     */
    private void drawLabel(char[] text, int x, int y, int style) {
        Resource label = null;
        Draw.font = (Font) fonts[0].data;
        switch (style) {
            case 0:
                label = this.labelNormal;
                break;
            case 1:
                label = labelSelected;
                break;
            case 2:
                Draw.font = (Font) fonts[1].data;
                label = labelDisabled;
                break;
            default:
                break;
        }
        int width = ((Image) label.data).getWidth();
        int height = ((Image) label.data).getHeight();
        Draw.drawImage(label, x, y);
        Draw.drawRegion(label, 0, 0, width, height, 2, x + width, y);
        int textWidth = Draw.stringWidth(text, 0, text.length);
        int textX = x + ((Image) this.labelNormal.data).getWidth() - (textWidth >> 1);
        int textY = y + (((Image) this.labelNormal.data).getHeight() >> 1) - (Draw.fontHeight() >> 1);
        drawText(text, 0, text.length, textX, textY);
    }

    /**
     * Fills a base colour, draws the tile and three mirrored copies meeting at screen centre, and
     * a corner image 5 pixels in from each corner; both images load on demand.
     */
    public static void drawBackground() {
        if (backgroundTile == null) {
            backgroundTile = ResourceLoader.load(7169, 1);
        }
        if (cornerTile == null) {
            cornerTile = ResourceLoader.load(7170, 1);
        }
        Graphics graphics = Draw.graphics();
        graphics.setColor(14995610);
        graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        int tileWidth = ((Image) backgroundTile.data).getWidth();
        int tileHeight = ((Image) backgroundTile.data).getHeight();
        int left = (GameCanvas.width >> 1) - tileWidth;
        int top = (GameCanvas.height >> 1) - tileHeight;
        Draw.drawImage(backgroundTile, left, top);
        Draw.drawRegion(backgroundTile, 0, 0, tileWidth, tileHeight, 1, left, top + tileHeight);
        int right = left + tileWidth;
        Draw.drawRegion(backgroundTile, 0, 0, tileWidth, tileHeight, 2, right, top);
        Draw.drawRegion(backgroundTile, 0, 0, tileWidth, tileHeight, 3, right, top + tileHeight);
        int cornerW = ((Image) cornerTile.data).getWidth();
        int cornerH = ((Image) cornerTile.data).getHeight();
        Draw.drawImage(cornerTile, 5, 5);
        Draw.drawRegion(cornerTile, 0, 0, cornerW, cornerH, 1, 5, GameCanvas.height - 5 - cornerH);
        int cornerX = GameCanvas.width - 5 - cornerW;
        Draw.drawRegion(cornerTile, 0, 0, cornerW, cornerH, 2, cornerX, 5);
        Draw.drawRegion(cornerTile, 0, 0, cornerW, cornerH, 3, cornerX, GameCanvas.height - 5 - cornerH);
    }

    /**
     * Tab strip over a frame: each tab's colour bands, the left edge of the next tab, the right
     * edges of inactive tabs, then the frame in style 3 + activeTab with the active tab drawn
     * again on top. For the focused pager this is skipped unless its mask layer is marked, while
     * the blinking corner images are always drawn.
     */
    private void drawTabs(int x, int y, int width, int height, int tabWidth, int activeTab, int[][] colors) {
        if (tabPager != focusPager || (dirtyFlags & dirtyMask) != 0) {
            Graphics graphics = Draw.graphics();
            int leftWidth = ((Image) tabLeftImages[0].data).getWidth();
            int rightWidth = ((Image) tabRightImages[0].data).getWidth();
            int frameWidth = ((Image) tabFrame0.data).getWidth();
            int tabX = x + frameWidth + leftWidth;
            int tabY = y - ((Image) tabLeftImages[0].data).getHeight() + 3;
            for (int tab = 0; tab < colors.length; tab++) {
                int bandX = tabX;
                int tabHeight = ((Image) tabLeftImages[0].data).getHeight();
                for (int band = 0; band < colors[tab].length; band++) {
                    graphics.setColor(colors[tab][band]);
                    if (band == colors[tab].length - 1) {
                        graphics.fillRect(bandX, tabY + band, tabWidth, tabHeight - band);
                    } else {
                        graphics.fillRect(bandX, tabY + band, tabWidth, 1);
                    }
                }
                int nextX = bandX + (tabWidth + (rightWidth - leftWidth));
                if (tab < colors.length - 1) {
                    Draw.drawImage(tabLeftImages[tab + 1], nextX, tabY);
                }
                tabX += tabWidth + rightWidth;
            }
            int edgeX = x + frameWidth;
            Draw.drawImage(tabLeftImages[0], edgeX, tabY);
            for (int tab = 0; tab < colors.length; tab++) {
                edgeX += tabWidth + (tab == 0 ? leftWidth : rightWidth);
                if (tab != activeTab) {
                    Draw.drawImage(tabRightImages[tab], edgeX, tabY);
                }
            }
            drawFrame(x, y, width, height, 3 + activeTab);
            int activeX = x + frameWidth + (tabWidth + rightWidth) * activeTab;
            Draw.drawImage(tabLeftImages[activeTab], activeX, tabY);
            int bodyX = activeX + leftWidth;
            for (int band = 0; band < colors[activeTab].length; band++) {
                graphics.setColor(colors[activeTab][band]);
                if (band == colors[activeTab].length - 1) {
                    graphics.fillRect(bodyX, tabY + band, tabWidth,
                            ((Image) tabLeftImages[0].data).getHeight() - band);
                } else {
                    graphics.fillRect(bodyX, tabY + band, tabWidth, 1);
                }
            }
            Draw.drawImage(tabRightImages[activeTab], bodyX + tabWidth, tabY);
        }
        int cornerY = y - ((Image) tabLeftImages[0].data).getHeight();
        Resource corner;
        if (blinkOn) {
            Draw.drawRegion(tabCornerImage, 0, 0, ((Image) tabCornerImage.data).getWidth(),
                    ((Image) tabCornerImage.data).getHeight(), 5,
                    x + width - ((Image) tabCornerImage.data).getWidth(), cornerY);
            corner = tabCornerImage;
        } else {
            Draw.drawRegion(tabCornerImageAlt, 0, 0, ((Image) tabCornerImageAlt.data).getWidth(),
                    ((Image) tabCornerImageAlt.data).getHeight(), 5,
                    x + width - ((Image) tabCornerImage.data).getWidth(), cornerY);
            corner = tabCornerImageAlt;
        }
        Draw.drawRegion(corner, 0, 0, ((Image) corner.data).getWidth(), ((Image) corner.data).getHeight(), 6, x,
                cornerY);
    }

    // Replaces the first marker character in text with insert.
    private static char[] insertText(char[] text, char[] insert, char marker) {
        // The result is the text plus the insert, less the marker: "A~B" with "xy" gives "AxyB".
        // Without a marker the original array is returned.
        char[] result = new char[text.length + insert.length - 1];
        int index = -1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == marker) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            result = text;
        } else {
            System.arraycopy(text, 0, result, 0, index);
            System.arraycopy(insert, 0, result, index, insert.length);
            System.arraycopy(text, index + 1, result, index + insert.length, text.length - index - 1);
        }
        return result;
    }

    /**
     * stateStack[0] holds the depth, so seven states fit; pushing onto a full stack throws.
     */
    public final void pushState(int state) {
        int depth = stateStack[0];
        if (depth >= stateStack.length - 1) {
            throw new RuntimeException("State stack is full, increase STATE_STACK_SIZE");
        }
        depth++;
        stateStack[depth] = state;
        stateStack[0] = depth;
    }

    /**
     * Returns the top state and lowers the depth; popping an empty stack throws.
     */
    public final int popState() {
        int depth = stateStack[0];
        if (depth <= 0) {
            throw new RuntimeException("State stack is empty. Push and Pop might be unbalanced");
        }
        int state = stateStack[depth];
        depth--;
        stateStack[0] = depth;
        return state;
    }

    private void clearStates() {
        stateStack[0] = 0;
    }

    /**
     * allCleared becomes false when any stage with status 2 still has result 0.
     */
    public final void checkAllCleared() {
        allCleared = true;
        for (int i = 0; i < 6 && allCleared; i++) {
            if (stageStatus[campaignB ? 1 : 0][i] == 2 && stageResults[campaignB ? 1 : 0][i] == 0) {
                allCleared = false;
            }
        }
    }

    /**
     * True when any stage with status 2 has a battle result of 1 or 2.
     */
    private boolean hasFinishedStage() {
        for (int i = 0; i < 6; i++) {
            if (stageStatus[campaignB ? 1 : 0][i] == 2
                    && (stageResults[campaignB ? 1 : 0][i] == 1 || stageResults[campaignB ? 1 : 0][i] == 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks where a saved campaign continues. If some stage has no cleared entry, the current
     * stage starts at difficulty 0. Once every stage has one, a campaign whose first stage has
     * status 0 opens the map at step 11. Otherwise, with no finished status-2 stage the map opens
     * at step 30; else the first status-2 stage without a result starts at difficulty 1. When all
     * are cleared, the state is left unchanged.
     */
    private void resumeCampaign() {
        difficulty = 0;
        boolean allPlayed = true;
        for (int i = 0; i < 6 && allPlayed; i++) {
            if (stageCleared[campaignB ? 1 : 0][i] == 0) {
                allPlayed = false;
            }
        }
        if (allPlayed) {
            campaignStarted = stageStatus[campaignB ? 1 : 0][0] != 0;
            if (!campaignStarted) {
                nextSubState = 11;
                setState(-91);
                return;
            }
            checkAllCleared();
            if (allCleared) {
                System.out.println("Shouldn't happen!!!");
                return;
            }
            if (!hasFinishedStage()) {
                nextSubState = 30;
                setState(-91);
                return;
            }
            int next = -1;
            int side = instance.campaignB ? 1 : 0;
            for (int i = 0; i < 6 && next == -1; i++) {
                if (instance.stageStatus[side][i] == 2 && instance.stageResults[side][i] == 0) {
                    next = i;
                }
            }
            if (next == -1) {
                return;
            }
            stage = next;
            instance.difficulty = 1;
            setState(-65);
            return;
        }
        this.difficulty = 0;
        setState(-65);
    }
}
