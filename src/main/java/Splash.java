/*
 * Runs one frame of input handling and state changes for the game's menus, avatar customization,
 * campaign map, tab and history screens and bonus mode. update() reads the frame's game action
 * once, advances a blink timer and the focused pager's marquee, then switches on GameMain's state
 * number; states it does not list fall through to campaign() and then bonus(). Loaders take one
 * step per frame, counted by subState or loadStep, raise progress, request a redraw with dirty bit
 * 1 and finally switch state. Moves between screens go through GameMain's state stack (pushState
 * before leaving, popState to return) and through menu items whose type-20 op names the target
 * state. Everything is shared through the GameMain instance, a few static fields and bits OR'd
 * into GameMain.dirtyFlags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// The controller: every state that GameMain.update() does not handle itself.
public final class Splash {
    /**
     * Sum of Timer.delta since the last blink toggle; reset to 0 at each toggle so the blink
     * period stays fixed.
     */
    private int blinkTime;

    /**
     * Called once per frame; the blink and marquee steps run before the state switch, so they keep
     * running whatever screen is shown.
     */
    public final void update() {
        GameMain gm = GameMain.instance;
        // Read once, so every handler below sees the same key value for this frame.
        int key = GameCanvas.gameAction;
        // The right soft key does what its label says: back, or pause/leave on the icon.
        boolean back = key == 97 || key == -7;
        blinkTime += Timer.delta;
        // The threshold is eight frame delays, e.g. frameDelay 50 gives a toggle every 400
        // accumulated delta units.
        if (blinkTime >= GameCanvas.frameDelay << 3) {
            blinkTime = 0;
            gm.blinkOn = !gm.blinkOn;
            // Bit 0x10 asks for the blinking parts to be redrawn with the new blinkOn value.
            GameMain.dirtyFlags |= 0x10;
        }
        TextPager focus = GameMain.focusPager;
        if (focus != null && focus.marquee) {
            focus.updateScroll();
            // The byte cast keeps only the low 8 bits of dirtyMask >> 1, matching the byte-wide
            // dirtyFlags.
            GameMain.dirtyFlags |= (byte) (GameMain.dirtyMask >> 1);
        }
        switch (gm.state) {
            case -21:
                // nav returns true for any UP or DOWN, even when the selection cannot move, so the
                // FIRE and back checks only see other keys.
                if (nav(gm.menuPager, key, 0x10)) {
                    break;
                }
                if (key == Canvas.FIRE) {
                    // Every item with an action other than 1 is chosen at once; an item whose
                    // action is 1 is chosen only when bonusOpen(gm, -1) finds an unlocked flag
                    // among bits 0-35, so it stays inert until then.
                    if (action(gm.menuItems[gm.menuPager.selectedLine]) != 1 || bonusOpen(gm, -1)) {
                        choose(gm, gm.menuPager, true);
                    }
                } else if (key == 97) {
                    // Only key 97 opens the -12 popup from this menu; the -7 code does nothing
                    // here.
                    gm.setState(-12);
                }
                break;
            case -12:
                if (nav(gm.popupPager, key, 0x10)) {
                    break;
                }
                if (key == Canvas.FIRE || key == 97) {
                    boolean yes = key == Canvas.FIRE && gm.popupPager.selectedLine == 0;
                    // The popup is dropped before setState so the new state starts without it.
                    gm.popupPager = null;
                    gm.setState(yes ? 6 : -21);
                }
                break;
            case 2:
            case 3:
            case 9:
                // These popups push the current state both when an item is chosen and when going
                // back.
                menu(gm, gm.popupPager, key, back, 0x04, true, true);
                // The state is tested after menu(), so the save only happens when FIRE left the
                // state at 2: the item had no action, its line was skipped, or its action is 2
                // itself.
                if (key == Canvas.FIRE && gm.state == 2 && GameMain.saveAvailable) {
                    // The options toggle is kept with the rest of the progress.
                    gm.save();
                }
                break;
            case 4:
            case 50:
            case 51:
            case 52:
            case 53: {
                TextPager page = gm.dialogPager;
                // Any pending redraw in these states also redraws the soft keys, as the comment
                // below explains.
                if (GameMain.dirtyFlags != 0) {
                    // The page's frame covers the soft keys, so they are drawn again with it.
                    GameMain.dirtyFlags |= (byte) 0x80;
                }
                // Back always leaves; FIRE leaves 50-53 only on the last page, and state 4 ignores
                // FIRE. The state to return to is taken from the stack.
                if (back || key == Canvas.FIRE && gm.state != 4 && !page.canAdvance()) {
                    gm.setState(gm.popState());
                    break;
                }
                // Only UP and DOWN reach the redraw below; every other key ends the case with
                // nothing to draw.
                if (key == Canvas.UP) {
                    page.scrollUp();
                } else if (key == Canvas.DOWN) {
                    page.scrollDown();
                } else {
                    break;
                }
                // State 4 keeps its centre soft key; the others show label 865 only once the page
                // cannot advance, and no label before that.
                if (gm.state != 4) {
                    gm.setCenterSoftkey(!page.canAdvance() ? 865L : 0L);
                }
                // Requests both the dirtyMask-derived bits and the soft key bit 0x80 after a
                // scroll.
                GameMain.dirtyFlags |= (byte) (GameMain.dirtyMask >> 1 | 0x80);
                break;
            }
            case 0:
            case 1:
                // States 0 and 1 share one loader that branches on the state to pick the campaign
                // or bonus texts and menu.
                loadSlots(gm);
                break;
            case -70:
            case -40:
                // These menus push the current state when an item is chosen but not when going
                // back.
                menu(gm, gm.menuPager, key, back, 0x10, true, false);
                break;
            case -71:
            case -46:
                // Neither choosing nor going back pushes a state here.
                menu(gm, gm.menuPager, key, back, 0x04, false, false);
                break;
            case -120:
            case -65:
            case -60:
            case -42:
                // Encounter loaders; each enters the playing state just above it.
                // The fight (difficulty 2) plays minigame levels 3 + rollOffset and is won at rollBudget points.
                gm.rollOffset = GameMain.stage % 3;
                gm.rollBudget = 60;
                // battle.update() returns the load percentage; at 100 the state drops by one, so
                // -120 goes to -121, -65 to -66, -60 to -61 and -42 to -43, the playing states
                // handled further down.
                gm.progress = gm.battle.update();
                GameMain.dirtyFlags |= 1;
                if (gm.progress >= 100) {
                    gm.setState(gm.state - 1);
                }
                break;
            case 28:
                // Same percentage scheme as the loaders above, but this one always ends in the -43
                // playing state.
                gm.progress = gm.battle.advance();
                GameMain.dirtyFlags |= 1;
                if (gm.progress >= 100) {
                    gm.setState(-43);
                }
                break;
            case 7:
                // reloadStep() returns true when finished; the first popped state is discarded and
                // the second is entered.
                if (gm.battle.reloadStep()) {
                    gm.popState();
                    gm.setState(gm.popState());
                } else {
                    GameMain.dirtyFlags |= 1;
                }
                break;
            case -121:
            case -66:
            case -61:
            case -43:
                // Back, or a key value of Integer.MAX_VALUE, pushes the playing state and opens
                // the -68 menu, whose back target is pushed in turn.
                if (back || key == Integer.MAX_VALUE) {
                    gm.pushState(gm.state);
                    gm.setState(-68);
                } else if (gm.battle.isDone()) {
                    // A finished battle is routed by state: -121 goes to the -110 saving state,
                    // -43 to the -44 saving state, and -66 and -61 record their encounter through
                    // encounterDone, which goes to -73.
                    if (gm.state == -121) {
                        gm.setState(-110);
                    } else if (gm.state == -43) {
                        gm.setState(-44);
                    } else {
                        encounterDone(gm);
                    }
                }
                break;
            case -68:
                menu(gm, gm.menuPager, key, back, 0x10, true, true);
                break;
            case -45:
                // No back: the results popup has no back target.
                menu(gm, gm.popupPager, key, false, 0x10, false, false);
                break;
            case -75:
                if (nav(gm.popupPager, key, 0x10)) {
                    break;
                }
                if (key == Canvas.FIRE) {
                    // Yes plays with tutorials, No switches them off.
                    Timer.setFlag(gm.flags, 22, gm.popupPager.selectedLine != 0);
                    gm.popupPager = null;
                    // The tutorial choice always starts difficulty 0 through the -65 loader.
                    gm.difficulty = 0;
                    gm.setState(-65);
                }
                break;
            case -110:
            case -44:
            case -73:
            case 48:
            case 39:
            case 32:
                // Saving states: the dialog is drawn first, the work is done on the next frame.
                if (gm.subState == 0) {
                    gm.subState = 1;
                    GameMain.dirtyFlags |= 1;
                    break;
                }
                // The saving dialog is dropped before saved() so the next state does not inherit
                // it.
                gm.dialogPager = null;
                saved(gm);
                break;
            default:
                // campaign() returns false for any state it does not handle, and only then does
                // bonus() see the key.
                if (!campaign(gm, key, back)) {
                    bonus(gm, key, back);
                }
                break;
        }
    }

    // Dresses a full-body character from a style word, as BattleScreen dresses its characters; the parts are
    // layers in drawing order: body, head, clothes, hair, eyes, mouth, front hair.
    static void dress(Actor a, short[][][] t, int style) {
        // Bit 30 set selects hair option 8; otherwise bits 9-11 give 0-7. So t[2][0] and t[6][0]
        // need at least nine entries, and layers 3 and 6 always share the same hair and hair
        // colour.
        int hair = (style >> 30 & 1) == 0 ? style >> 9 & 7 : 8;
        // Layer 0 uses animation 0 and takes only the skin colour from bits 0-2; layer 1 pairs the
        // face animation of bits 21-23 with the same skin colour.
        wear(a, 0, 0, t[0][1][style & 7]);
        wear(a, 1, t[4][0][style >> 21 & 7], t[0][1][style & 7]);
        // Layers 2, 4 and 5 each take a 3-bit choice and a 3-bit colour: clothes at bits 3 and 6,
        // eyes at 15 and 18, mouth at 24 and 27.
        wear(a, 2, t[1][0][style >> 3 & 7], t[1][1][style >> 6 & 7]);
        wear(a, 3, t[2][0][hair], t[2][1][style >> 12 & 7]);
        wear(a, 4, t[3][0][style >> 15 & 7], t[3][1][style >> 18 & 7]);
        wear(a, 5, t[5][0][style >> 24 & 7], t[5][1][style >> 27 & 7]);
        wear(a, 6, t[6][0][hair], t[6][1][style >> 12 & 7]);
    }

    private static void wear(Actor a, int slot, int anim, short palette) {
        a.setLayer(slot, anim, false);
        // The byte cast keeps the low 8 bits with sign extension, e.g. a palette value of 200
        // becomes -56.
        a.children[slot].setPalette((short) (byte) palette);
    }

    // Slot menu loader (0 campaign, 1 bonus): one step per frame, then the slot menu.
    private static void loadSlots(GameMain gm) {
        // Steps 0-4 each take one frame; the default step runs on the sixth frame and changes the
        // state without incrementing subState.
        switch (gm.subState) {
            case 0:
                gm.loadSlotImages();
                break;
            case 1:
                gm.createHeadActor();
                break;
            case 2:
                gm.createBodyActor();
                break;
            case 3:
                gm.createTitleBar(GameMain.getText(gm.state == 0 ? 2620 : 1107));
                break;
            case 4: {
                gm.menuId = -1;
                // The menu index is given relative to scriptBase, and menuId -1 comes before
                // buildMenu.
                gm.buildMenu((gm.state == 0 ? 870 : 880) - gm.scriptBase);
                int slotHeight = ((Image) gm.slotNormal.data).getHeight();
                gm.slotSpacing = 8;
                gm.menuPager.x = slotHeight + 8;
                int top = ((Image) gm.titleBar.data).getHeight();
                // The two slot rows plus their spacing are centred between the title bar and the
                // soft key bar; since >> binds below + and -, the whole difference is halved.
                // Example: height 320, soft key bar 20, title 40, slot 60 gives 40 + (320 - 20 -
                // 40 - 120 - 8 >> 1) = 106.
                gm.menuPager.y = top + (GameCanvas.height - GameMain.softkeyBarHeight - top - 2 * slotHeight
                        - gm.slotSpacing >> 1);
                break;
            }
            default:
                if (gm.state == 1) {
                    // Only the bonus slot menu puts state 1 on the stack before entering -40.
                    gm.pushState(1);
                }
                gm.setState(gm.state == 0 ? -70 : -40);
                return;
        }
        gm.subState++;
        // Progress runs 20, 40, 60, 80, 100 over the five steps.
        gm.progress = gm.subState * 20;
        GameMain.dirtyFlags |= 1;
    }

    // Moves the selection of a menu or popup with UP and DOWN.
    private static boolean nav(TextPager pager, int key, int dirty) {
        // UP moves only when there is a previous line and DOWN only when there is a next one; at
        // an end the key is still reported as consumed, but nothing is redrawn.
        if (key == Canvas.UP && pager.hasPrevLine()) {
            pager.wrapBackward();
        } else if (key == Canvas.DOWN && pager.hasNextLine()) {
            pager.wrapForward();
        } else {
            return key == Canvas.UP || key == Canvas.DOWN;
        }
        // The caller chooses which redraw bit a move sets; passing 0 moves the selection without
        // requesting a redraw.
        GameMain.dirtyFlags |= (byte) dirty;
        return true;
    }

    // A menu or popup: UP/DOWN move, FIRE enters the chosen item's state, BACK the menu's back target.
    private static void menu(GameMain gm, TextPager pager, int key, boolean back, int dirty, boolean push,
            boolean pushBack) {
        // A consumed UP or DOWN ends the frame, so FIRE and back are never handled on the same
        // frame as a move.
        if (nav(pager, key, dirty)) {
            return;
        }
        if (key == Canvas.FIRE) {
            // push decides whether the current state is stacked before entering the chosen item's
            // state.
            choose(gm, pager, push);
        } else if (back) {
            // pushBack decides the same for the back target.
            goBack(gm, pushBack);
        }
    }

    // The state an item leads to: the value of the type-20 op among its children.
    static int action(ScriptOp item) {
        // The item's operands are op indexes resolved through readOp; the first child of type 20
        // wins and its value is the target state.
        for (int i = 0; i < item.operands.length; i++) {
            ScriptOp op = GameMain.instance.readOp(item.operands[i]);
            if (op != null && op.type == 20) {
                return op.value;
            }
        }
        // An item with no operands or no type-20 child yields -1, which choose() treats as "do
        // nothing".
        return -1;
    }

    private static void choose(GameMain gm, TextPager pager, boolean push) {
        int line = pager.selectedLine;
        // skipLines may be null when no line is disabled; a disabled line ignores FIRE completely.
        if (pager.skipLines != null && pager.skipLines[line]) {
            return;
        }
        int target = action(gm.menuItems[line]);
        // No state is pushed when the item has no action, so the stack stays balanced.
        if (target != -1) {
            if (push) {
                gm.pushState(gm.state);
            }
            gm.setState(target);
        }
    }

    // A menu's BACK target is its root-level type-20 op.
    private static void goBack(GameMain gm, boolean push) {
        // A menu without root actions has no back target, and back then does nothing.
        if (gm.menuActions != null && gm.menuActions.length > 0) {
            if (push) {
                gm.pushState(gm.state);
            }
            gm.setState(gm.menuActions[0].value);
        }
    }

    // Bonus mode opens once the campaign has unlocked a difficulty (of stage 0 of a side, or of any side).
    static boolean bonusOpen(GameMain gm, int base) {
        // A negative base scans flags 0-35; otherwise it scans base, base + 1 and base + 2, the
        // three difficulties of one stage. Example: base 18 checks flags 18-20, stage 0 of side A,
        // since side B starts at 0.
        for (int i = base < 0 ? 0 : base; i < (base < 0 ? 36 : base + 3); i++) {
            if (Timer.getFlag(gm.unlockedFlags, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the second frame of a saving state, after the dialog has been drawn.
     */
    private void saved(GameMain gm) {
        switch (gm.state) {
            case -110:
                // A tutorial ended: its seen flag is kept.
                if (GameMain.saveAvailable) {
                    gm.save();
                }
                gm.setState(-122);
                break;
            default:
                // States that campaignSaved does not claim go on to bonusSaved.
                if (!campaignSaved(gm)) {
                    bonusSaved(gm);
                }
                break;
        }
    }

    // ---- Campaign (Play): slot menu, customization, stage encounters, map, tabs, second part.

    // Images of the campaign screens (tools/mkimages.py); texts added in data/texts.txt.
    private static final int MARK_PENDING = 9700, MARK_DONE = 9701, MARK_WIN = 9702, MARK_LOSE = 9703,
            SCROLL = 9704, STAGE_ICON = 9705, TAB_MARKER = 9706, STAR_STRIP = 9707, STAR_ICON = 9708,
            PORTRAIT_BG = 9709, PORTRAIT_FRAME = 9710, CURSOR = 9711, BOX_CORNER = 9712, NOTES_ICON = 9713,
            SWATCH_FRAME = 9714, STAND = 9715;
    /**
     * Text ids of the campaign screens, passed to GameMain.getText.
     */
    private static final int TEXT_CONFIRM = 3000, TEXT_PLAY = 3030, TEXT_PICK = 3040, TEXT_GO = 3080,
            TEXT_COMPLETE = 3120;
    // Dates chosen on the map for the second round (the code leaves the number open).
    private static final int SECOND_ROUND = 3;
    // Style word fields of the customization categories 0 skin, 1 clothes, 2 hair, 3 eyes, 4 face, 5 mouth.
    private static final int[] CHOICE_SHIFT = {-1, 3, 9, 15, 21, 24};
    /**
     * A -1 entry means the category has no such field: skin has no choice, only a colour, and the
     * face has no colour. Example: hair (category 2) keeps its choice in bits 9-11 and its colour
     * in bits 12-14.
     */
    private static final int[] COLOUR_SHIFT = {0, 6, 12, 18, -1, 27};

    /**
     * Set by encounterDone and read later by the -73 saving step, the -48 detail screen and
     * detail() for state -47, so it outlives the battle.
     */
    private static boolean lastWon;

    // Records the encounter of the current stage: difficulty 0 is the first round (stageCleared bits 0-1:
    // 1 won, 2 lost), 1 the second round (stageResults), 2 the last date (stageCleared bits 2-3).
    private void encounterDone(GameMain gm) {
        // The unlock bit is (side A ? 18 : 0) + world * 18 + stage * 3 + difficulty; e.g. side A,
        // world 0, stage 2, difficulty 1 sets bit 25.
        int side = side(gm);
        int stage = GameMain.stage;
        lastWon = gm.battle.won;
        int result = lastWon ? 1 : 2;
        Timer.setFlag(gm.unlockedFlags, (gm.campaignB ? 0 : 18) + gm.world * 18 + stage * 3 + gm.difficulty, true);
        if (gm.difficulty == 0) {
            // Round 0 overwrites the whole byte, clearing any last-date bits, and advances
            // currentStage to the next stage.
            gm.stageCleared[side][stage] = (byte) result;
            gm.currentStage[side] = (byte) (stage + 1);
        } else if (gm.difficulty == 1) {
            gm.stageResults[side][stage] = (byte) result;
        } else {
            // The low two bits (round 0) are kept and the result goes in bits 2-3: a round-0 win
            // (1) followed by a lost last date (2) gives 1 | 2 << 2 = 9.
            gm.stageCleared[side][stage] = (byte) (gm.stageCleared[side][stage] & 3 | result << 2);
            if (lastWon) {
                // Only a won last date moves the side's currentWorld to 2.
                gm.currentWorld[side] = 2;
            }
        }
        // -73 is a saving state, so the save happens on the next frame after its dialog is drawn.
        gm.setState(-73);
    }

    private boolean campaignSaved(GameMain gm) {
        switch (gm.state) {
            case 39:
                // The side is no longer customized, so the new game goes straight to customization.
                gm.resetCampaign();
                if (GameMain.saveAvailable) {
                    gm.save();
                }
                gm.setState(38);
                return true;
            case 48: {
                // The edited style goes to one of four slots, chosen by bonusMode and campaignB.
                int style = styleOf(gm.packedChoices);
                if (gm.bonusMode && gm.campaignB) {
                    Constants.bonusHeadStyle = style;
                } else if (gm.bonusMode) {
                    Constants.bonusBodyStyle = style;
                } else if (gm.campaignB) {
                    Constants.headStyle = style;
                } else {
                    Constants.bodyStyle = style;
                }
                // Flags 8 and 9 mark the campaign styles and 10 and 11 the bonus ones; side B uses
                // the lower of each pair, matching the flag 10 and 11 resets in bonusSaved.
                Timer.setFlag(gm.flags, (gm.bonusMode ? 10 : 8) + (gm.campaignB ? 0 : 1), true);
                if (GameMain.saveAvailable) {
                    gm.save();
                }
                // 48 is pushed so that state 49 can return to it.
                gm.pushState(48);
                gm.setState(49);
                return true;
            }
            case -73:
                if (GameMain.saveAvailable) {
                    gm.save();
                }
                // Difficulty 1 goes on to the tab screen, a won last date shows the TEXT_COMPLETE
                // dialog in sidePager, a lost one shows dialog 2800 with centre label 865, and a
                // first round passes through -67 into 40 with -73 on the stack.
                if (gm.difficulty == 1) {
                    // -90's entry records the result again and disposes the encounter.
                    gm.setState(-90);
                } else if (gm.difficulty == 2 && lastWon) {
                    gm.sidePager = dialog(gm, TEXT_COMPLETE);
                    gm.setState(-111);
                } else if (gm.difficulty == 2) {
                    gm.setState(-74);
                    gm.dialogPager = dialog(gm, 2800);
                    gm.setCenterSoftkey(865L);
                } else {
                    gm.setState(-67);
                    gm.pushState(-73);
                    gm.setState(40);
                }
                return true;
            default:
                return false;
        }
    }

    private boolean campaign(GameMain gm, int key, boolean back) {
        switch (gm.state) {
            case -30:
                loadCustomization(gm);
                return true;
            case -31:
                customize(gm, key, back);
                return true;
            case 40:
                // resumeCampaign found every chosen date played: the map's result, or the last part.
                gm.setState(gm.currentWorld[side(gm)] != 0 ? -81 : -91);
                return true;
            case -91:
                map(gm, key, back);
                return true;
            case -90:
                tabs(gm, key, back);
                return true;
            case -81:
            case -47:
                loadHistory(gm);
                return true;
            case -83:
                // Moves in the history list request no redraw.
                if (nav(gm.menuPager, key, 0)) {
                    return true;
                }
                if (key == Canvas.FIRE) {
                    // The selected row becomes currentHistory, and detail() lays out that entry
                    // before -84 is entered.
                    gm.currentHistory = gm.menuPager.selectedLine;
                    detail(gm);
                    gm.setState(-84);
                    notesFocus(gm);
                } else if (back) {
                    // The state passes through -82 before the stacked state is restored.
                    gm.setState(-82);
                    gm.setState(gm.popState());
                }
                return true;
            case -84:
                historyDetail(gm, key);
                return true;
            case -48:
                // After a won last date the stack is popped; after a lost one the history list is
                // loaded again through -81.
                if (key == Canvas.FIRE || back) {
                    gm.setState(-49);
                    if (lastWon) {
                        gm.setState(gm.popState());
                    } else {
                        gm.setState(-81);
                    }
                }
                return true;
            case -111:
            case -74:
                // Only FIRE closes these dialogs; the state passes through -67 on its way to the
                // single detail loader -47.
                if (key == Canvas.FIRE) {
                    gm.dialogPager = null;
                    gm.setState(-67);
                    gm.setState(-47);
                }
                return true;
            default:
                return false;
        }
    }

    private static int side(GameMain gm) {
        // Side index into the per-side arrays: 1 for campaign B, 0 otherwise.
        return gm.campaignB ? 1 : 0;
    }

    private static char[] stageName(GameMain gm, int stage) {
        // The stage's name text id is entry [0][stage][0] of the side's level text table.
        return GameMain.getText((gm.campaignB ? Constants.levelTextsB : Constants.levelTextsA)[0][stage][0]);
    }

    private static Resource load(int id) {
        return ResourceLoader.load(id, 1);
    }

    private static int height(Resource image) {
        return ((Image) image.data).getHeight();
    }

    private static int width(Resource image) {
        return ((Image) image.data).getWidth();
    }

    /**
     * The text is wrapped as the only line of the pager.
     */
    private static TextPager text(char[] text, int x, int y, int width, int height, byte alignment, boolean wrap) {
        char[][] lines = {text};
        return new TextPager(GameMain.fonts[0], null, null, GameMain.fonts[2], lines, x, y, width, height, true,
                alignment, 1, wrap);
    }

    // A centred message like the saving dialog.
    private static TextPager dialog(GameMain gm, int textId) {
        char[][] lines = {GameMain.getText(textId)};
        TextPager pager = new TextPager(GameMain.fonts[0], null, null, GameMain.fonts[2], lines, 0, 0,
                GameCanvas.width - 16, GameCanvas.height - 7 - GameMain.softkeyBarHeight - height(gm.arrowImage),
                false, (byte) 2, 1, true);
        // The pager is centred on the whole screen; since >> binds below -, e.g. width 240 and
        // pager width 224 give x = 8.
        pager.x = GameCanvas.width - pager.width >> 1;
        pager.y = GameCanvas.height - pager.height >> 1;
        return pager;
    }

    // The map's and the tab screen's background: the tiles and a title, drawn once.
    private static Resource background(GameMain gm, char[] title) {
        // The image covers the screen above the soft key bar; drawing is redirected into it and
        // the previous Graphics is restored, so later drawing goes back to the screen.
        Image image = Image.createImage(GameCanvas.width, GameCanvas.height - GameMain.softkeyBarHeight);
        javax.microedition.lcdui.Graphics previous = Draw.setGraphics(image.getGraphics());
        GameMain.drawBackground();
        gm.drawTitle(title);
        Draw.setGraphics(previous);
        return ResourceLoader.wrap(image, 9);
    }

    // The result text of a stage's round 0, 1 or 2.
    private static char[] round(GameMain gm, int stage, int round) {
        int side = side(gm);
        // Round 1 shows stageResults only for dates chosen for the second round (status 2), else
        // 0; rounds 0 and 2 read bits 0-1 and 2-3 of stageCleared. Example: stageCleared 9 and
        // round 2 give 9 >> 2 & 3 = 2, so the line is "3: " followed by text 2800.
        int result = round == 1 ? (gm.stageStatus[side][stage] == 2 ? gm.stageResults[side][stage] : 0)
                : gm.stageCleared[side][stage] >> round & 3;
        return new StringBuffer().append(round + 1).append(": ")
                .append(GameMain.getText(result == 1 ? 2790 : result == 2 ? 2800 : 2810)).toString().toCharArray();
    }

    // Customization loader (-30), both modes: the rows menu, the choice tables and the avatar.
    private static void loadCustomization(GameMain gm) {
        // Steps 0-3 take one frame each; the default step changes the state, so progress runs 25,
        // 50, 75, 100.
        int bottom = GameCanvas.height - GameMain.softkeyBarHeight;
        switch (gm.subState) {
            case 0:
                // A title bar left over from the previous screen is released before the
                // customization title replaces it.
                if (gm.titleBar != null) {
                    gm.titleBar = ResourceLoader.release(gm.titleBar.id);
                }
                gm.createTitleBar(GameMain.getText(2640));
                break;
            case 1: {
                gm.menuId = -1;
                gm.buildMenu(890 - gm.scriptBase);
                TextPager rows = gm.menuPager;
                int widest = 0;
                for (int i = 0; i < rows.lines.length; i++) {
                    // The widest row label, measured from lineWidths[i][0], sets both the row
                    // width and where the choice column starts.
                    widest = Math.max(widest, rows.lineWidths[i][0]);
                }
                int top = height(gm.titleBar) + 6;
                gm.rowY = new int[rows.lines.length];
                gm.rowWidth = new int[rows.lines.length];
                for (int i = 0; i < rows.lines.length; i++) {
                    // Rows are buttonHeight + 3 apart, starting 6 below the title bar.
                    gm.rowY[i] = top + i * (gm.buttonHeight + 3);
                    gm.rowWidth[i] = widest + 10;
                }
                gm.choiceLabels = new char[8][];
                gm.choiceX = new int[8];
                gm.choiceY = new int[8];
                for (int i = 0; i < 8; i++) {
                    // The choice labels are the digits 1 to 8.
                    gm.choiceLabels[i] = String.valueOf(i + 1).toCharArray();
                    gm.choiceX[i] = widest + 20;
                    gm.choiceY[i] = top + i * (height(gm.labelNormal) + 2);
                }
                break;
            }
            case 2: {
                // The player's own tables, cut to the options a 3-bit field holds: skin is a colour only,
                // the face takes the skin's colour.
                short[][][] tables = gm.campaignB ? Constants.actorTablesA : Constants.actorTablesB;
                gm.choiceTables = new short[6][2][];
                for (int k = 0; k < 6; k++) {
                    // Skin keeps one choice entry and the face one colour entry; every other list
                    // gets eight, so each source table needs at least eight entries.
                    gm.choiceTables[k][0] = new short[k == 0 ? 1 : 8];
                    gm.choiceTables[k][1] = new short[k == 4 ? 1 : 8];
                    System.arraycopy(tables[k][0], 0, gm.choiceTables[k][0], 0, gm.choiceTables[k][0].length);
                    System.arraycopy(tables[k][1], 0, gm.choiceTables[k][1], 0, gm.choiceTables[k][1].length);
                }
                int style = gm.bonusMode ? (gm.campaignB ? Constants.bonusHeadStyle : Constants.bonusBodyStyle)
                        : (gm.campaignB ? Constants.headStyle : Constants.bodyStyle);
                gm.packedChoices = new short[6];
                for (int k = 0; k < 6; k++) {
                    // Each category is unpacked as choice << 8 | colour; e.g. hair bits 9-11 = 3
                    // and 12-14 = 5 give 0x0305.
                    int choice = CHOICE_SHIFT[k] < 0 ? 0 : style >> CHOICE_SHIFT[k] & 7;
                    int colour = COLOUR_SHIFT[k] < 0 ? 0 : style >> COLOUR_SHIFT[k] & 7;
                    gm.packedChoices[k] = (short) (choice << 8 | colour);
                }
                gm.category = 0;
                gm.choiceIndex = 0;
                // Editing starts on category 0 with choice 0 and the stored skin colour.
                gm.colorIndex = gm.packedChoices[0] & 0xff;
                break;
            }
            case 3: {
                gm.swatchFrame = load(SWATCH_FRAME);
                gm.swatchHeight = 14;
                gm.logoImage = load(STAND);
                gm.logoX = GameCanvas.width - 100;
                int top = height(gm.titleBar);
                // The stand sits halfway between the title bar and the soft key bar.
                gm.logoY = top + (bottom - top >> 1);
                gm.avatar = new Actor(gm.campaignB ? (short) 110 : (short) 1122);
                int left = gm.choiceX[0] + 2 * width(gm.labelNormal) + 4;
                int right = gm.logoX + 79 - 6;
                // The avatar is centred horizontally between the end of the choice column and a
                // point 73 pixels right of logoX, and stands 6 pixels above the soft key bar.
                gm.avatar.x = left + (right - left - gm.avatar.sprite.width >> 1);
                gm.avatar.y = bottom - 6;
                // The header is placed so that the stand image ends at the avatar's centre line
                // and is vertically centred on the avatar's y.
                gm.headerX = gm.avatar.x + (gm.avatar.sprite.width >> 1) - width(gm.logoImage);
                gm.headerY = gm.avatar.y - (height(gm.logoImage) >> 1);
                dress(gm);
                break;
            }
            default:
                // -30 is stacked before entering -31.
                gm.pushState(-30);
                gm.setState(-31);
                return;
        }
        gm.subState++;
        gm.progress = gm.subState * 25;
        GameMain.dirtyFlags |= 1;
    }

    // Puts the avatar together from the committed choices, showing the one being edited in -31.
    private static void dress(GameMain gm) {
        // A copy, so previewing an unconfirmed choice never changes packedChoices.
        short[] packed = new short[6];
        System.arraycopy(gm.packedChoices, 0, packed, 0, 6);
        // While a row is being edited in -31, its pending choice and colour replace the committed
        // ones in the copy.
        if (gm.state == -31 && gm.subState != 0) {
            packed[gm.category] = (short) (gm.choiceIndex << 8 | gm.colorIndex);
        }
        dress(gm.avatar, gm.campaignB ? Constants.actorTablesA : Constants.actorTablesB, styleOf(packed));
        gm.avatar.refresh();
    }

    // The style word of the customization choices (choice << 8 | colour per category).
    private static int styleOf(short[] packed) {
        // Inverse of the unpacking in loadCustomization: e.g. hair 3 << 8 | 5 gives 3 << 9 | 5 <<
        // 12 = 22016.
        int style = 0;
        for (int k = 0; k < 6; k++) {
            if (CHOICE_SHIFT[k] >= 0) {
                // Only the low three bits of each byte are used, so values of 8 or more wrap
                // within their field.
                style |= (packed[k] >> 8 & 7) << CHOICE_SHIFT[k];
            }
            if (COLOUR_SHIFT[k] >= 0) {
                style |= (packed[k] & 7) << COLOUR_SHIFT[k];
            }
        }
        return style;
    }

    // -31: subState 0 the rows, 1 the choices of a row, 2 its colours.
    private static void customize(GameMain gm, int key, boolean back) {
        int count;
        if (gm.subState == 0) {
            // nav reports any UP or DOWN, so every such press stacks -31 and enters the selected
            // row's action state.
            if (nav(gm.menuPager, key, 0x10)) {
                // The row's action (42-47 -> -32 -> back here) sets the category.
                gm.pushState(-31);
                gm.setState(action(gm.menuItems[gm.menuPager.selectedLine]));
            } else if (key == Canvas.FIRE) {
                gm.pushState(-31);
                // FIRE on the rows opens -33, and back goes to the 48 saving state, which stores
                // the style; both stack -31 first.
                gm.setState(-33);
            } else if (back) {
                gm.pushState(-31);
                gm.setState(48);
            }
            return;
        }
        // Back while choosing or colouring goes to -32 without committing the pending choice.
        if (back) {
            gm.pushState(-31);
            gm.setState(-32);
        } else if (gm.subState == 1) {
            count = gm.choiceTables[gm.category][0].length;
            if (key == Canvas.LEFT || key == Canvas.RIGHT) {
                // RIGHT adds 1 and LEFT adds count - 1, modulo count: with count 8, index 0 and
                // LEFT gives 7; the single skin entry stays at 0.
                gm.choiceIndex = (gm.choiceIndex + (key == Canvas.RIGHT ? 1 : count - 1)) % count;
            } else if (key != Canvas.FIRE) {
                return;
            } else if (gm.choiceTables[gm.category][1].length > 1) {
                gm.packedChoices[gm.category] = (short) (gm.choiceIndex << 8 | gm.colorIndex);
                gm.swatchX = gm.logoX + 79;
                // The swatches are centred on logoY and step swatchHeight - 1 apart, so they
                // overlap by one pixel; eight colours start 4 * 13 = 52 pixels above logoY.
                gm.swatchY = gm.logoY - (gm.choiceTables[gm.category][1].length >> 1) * (gm.swatchHeight - 1);
                gm.buildSwatches();
                gm.subState = 2;
            } else {
                gm.packedChoices[gm.category] = (short) (gm.choiceIndex << 8 | gm.colorIndex);
                gm.setState(-31);
            }
        } else {
            count = gm.choiceTables[gm.category][1].length;
            if (key == Canvas.UP || key == Canvas.DOWN) {
                // UP and DOWN wrap through the colours the same way LEFT and RIGHT wrap the
                // choices.
                gm.colorIndex = (gm.colorIndex + (key == Canvas.DOWN ? 1 : count - 1)) % count;
            } else if (key == Canvas.FIRE) {
                gm.packedChoices[gm.category] = (short) (gm.choiceIndex << 8 | gm.colorIndex);
                gm.setState(-31);
            } else {
                return;
            }
        }
        // Any change redresses the avatar so the preview follows the pending selection.
        dress(gm);
        GameMain.dirtyFlags |= 0x70;
    }

    // Campaign map (-91): 10 loads, 11 choose the second round, 13 confirm it, 30 play it, 31 its result.
    private static void map(GameMain gm, int key, boolean back) {
        int side = side(gm);
        TextPager list = gm.menuPager;
        // While loading, the load is all that happens each frame.
        if (gm.subState == 10) {
            loadMap(gm);
            return;
        }
        if (gm.subState == 13) {
            if (nav(gm.popupPager, key, 0)) {
                return;
            }
            if (key == Canvas.FIRE && gm.popupPager.selectedLine == 0) {
                // Confirming stores status 2 for marked dates and 1 for the rest, saves, and
                // restricts the list to the chosen dates.
                for (int i = 0; i < 6; i++) {
                    gm.stageStatus[side][i] = (byte) (gm.stageStates[i] == 2 ? 2 : 1);
                }
                if (GameMain.saveAvailable) {
                    gm.save();
                }
                gm.campaignStarted = true;
                chosenOnly(gm);
                gm.subState = 30;
            } else if (key == Canvas.FIRE || back) {
                // The mark just toggled on the selected line is undone, so cancelling leaves one
                // mark fewer and choosing continues.
                gm.stageStates[list.selectedLine] = 0;
                gm.subState = 11;
            } else {
                return;
            }
            // Both branches that end the popup drop it.
            gm.popupPager = null;
            return;
        }
        if (back) {
            // Back in any other subState releases the map resources and returns to the stacked
            // state.
            leaveMap(gm);
            gm.setState(gm.popState());
        } else if (gm.subState == 31) {
            if (key == Canvas.UP) {
                gm.resultPager.scrollUp();
            } else if (key == Canvas.DOWN) {
                gm.resultPager.scrollDown();
            } else if (key == Canvas.FIRE) {
                // The first part is over: Continue now leads to the last part (-81).
                gm.currentWorld[side] = 1;
                if (GameMain.saveAvailable) {
                    gm.save();
                }
                leaveMap(gm);
                gm.pushState(-91);
                gm.setState(40);
            }
        } else if (nav(list, key, 0)) {
            list.computeBounds();
            GameMain.stage = list.selectedLine;
        } else if (key == Canvas.FIRE && gm.subState == 11) {
            int marked = 0;
            // 2 - state toggles between 0 and 2; each marked date counts 1 after >> 1.
            gm.stageStates[list.selectedLine] = 2 - gm.stageStates[list.selectedLine];
            for (int i = 0; i < 6; i++) {
                marked += gm.stageStates[i] >> 1;
            }
            if (marked == SECOND_ROUND) {
                gm.popupPager = gm.createPopup(GameMain.getText(TEXT_CONFIRM), gm.confirmOptions, 0);
                gm.popupPager.startMarquee();
                gm.subState = 13;
            }
        } else if (key == Canvas.FIRE && gm.stageResults[side][list.selectedLine] == 0) {
            leaveMap(gm);
            gm.difficulty = 1;
            gm.setState(-65);
        }
    }

    // Once the second round is chosen only its dates can be selected.
    private static void chosenOnly(GameMain gm) {
        // Every date not chosen for the second round is disabled.
        boolean[] off = new boolean[6];
        for (int i = 0; i < 6; i++) {
            off[i] = gm.stageStatus[side(gm)][i] != 2;
        }
        gm.menuPager.setDisabled(off);
        gm.menuPager.computeBounds();
        GameMain.stage = gm.menuPager.selectedLine;
        TextPager hint = gm.savedMenuPager;
        // The hint text is replaced by TEXT_GO at the old hint's position.
        gm.savedMenuPager = text(GameMain.getText(TEXT_GO), hint.x, hint.y, GameCanvas.width / 2 - 8, 60, (byte) 0,
                true);
    }

    private static void loadMap(GameMain gm) {
        int capWidth = width(gm.cornerImage);
        Font font = (Font) GameMain.fonts[0].data;
        // iconY places the stage icons below the title line, shifted by half the gap between
        // buttonHeight and Draw.font's height, plus 7.
        int iconY = font.height + (gm.buttonHeight - Draw.font.height >> 1) + 7;
        switch (gm.loadStep) {
            case 0:
                gm.screenBackground = background(gm, GameMain.getText(2660));
                break;
            case 1:
                gm.stageIcons = new Resource[6];
                for (int i = 0; i < 6; i++) {
                    // One icon per stage; the stage index raises the upper 16 bits of the id.
                    gm.stageIcons[i] = load((5126 + i) << 16 | STAGE_ICON);
                }
                gm.markPending = load(MARK_PENDING);
                gm.markDone = load(MARK_DONE);
                gm.markWin = load(MARK_WIN);
                gm.markLose = load(MARK_LOSE);
                gm.scrollImage = load(SCROLL);
                break;
            case 2: {
                char[][] names = new char[6][];
                for (int i = 0; i < 6; i++) {
                    names[i] = stageName(gm, i);
                }
                int top = iconY + height(gm.stageIcons[0]) + 6;
                // Six stage names, one per line, starting right of three corner widths plus 15.
                gm.menuPager = new TextPager(GameMain.fonts[0], GameMain.fonts[0], GameMain.fonts[1], GameMain.fonts[2],
                        names, capWidth * 3 + 15, top, GameCanvas.width - 80, 6 * font.height, true, (byte) 0, 0,
                        false);
                gm.menuPager.selectable = true;
                gm.menuId = -1;
                // Marks start empty on every map load.
                gm.stageStates = new int[6];
                gm.savedMenuPager = text(GameMain.getText(2760), 8, iconY, GameCanvas.width / 2 - 8, 60, (byte) 0,
                        true);
                gm.menuPager.computeBounds();
                // The scroll area sits 6 pixels below the list, spans the width minus 16, and is
                // as tall as the scroll image or the space left above the soft key bar, whichever
                // is smaller.
                gm.clipX = 8;
                gm.clipY = top + gm.menuPager.height + 6;
                gm.clipWidth = GameCanvas.width - 16;
                gm.clipHeight = Math.min(height(gm.scrollImage),
                        GameCanvas.height - GameMain.softkeyBarHeight - 4 - gm.clipY);
                gm.scrollY = gm.clipY;
                // A started campaign restricts the list again; when every date is cleared, the
                // result overlay is built and the load ends in subState 31.
                if (gm.campaignStarted) {
                    chosenOnly(gm);
                    gm.checkAllCleared();
                    if (gm.allCleared) {
                        gm.nextSubState = 31;
                        results(gm);
                    }
                }
                break;
            }
            default:
                // The final step enters the subState chosen during loading and sets both soft key
                // labels.
                gm.loadingPending = false;
                gm.subState = gm.nextSubState;
                gm.setCenterSoftkey(874L);
                gm.setRightSoftkey(896L);
                return;
        }
        gm.loadStep++;
        // Progress runs 30, 60, 90 over the three steps.
        gm.progress = gm.loadStep * 30;
        GameMain.dirtyFlags |= 1;
    }

    // The result overlay (-91 subState 31): the chosen dates and how they went.
    private static void results(GameMain gm) {
        int side = side(gm);
        // One header line plus one line per chosen date, as status 2 >> 1 is 1 and status 1 >> 1
        // is 0.
        int count = 1;
        for (int i = 0; i < 6; i++) {
            count += gm.stageStatus[side][i] >> 1;
        }
        char[][] lines = new char[count][];
        lines[0] = GameMain.getText(2830);
        gm.winLine = -1;
        gm.pendingLine = -1;
        for (int i = 0, line = 1; i < 6; i++) {
            // winLine records the first won line and pendingLine the first line without a win; -1
            // when there is none.
            if (gm.stageStatus[side][i] == 2) {
                boolean won = gm.stageResults[side][i] == 1;
                lines[line] = new StringBuffer().append(stageName(gm, i)).append(": ")
                        .append(GameMain.getText(won ? 2790 : 2800)).toString().toCharArray();
                if (won && gm.winLine < 0) {
                    gm.winLine = line;
                } else if (!won && gm.pendingLine < 0) {
                    gm.pendingLine = line;
                }
                line++;
            }
        }
        // + binds tighter than <<, so this is (corner width + 8) * 2, e.g. a corner 6 wide gives
        // 28.
        int frame = width(gm.cornerImage) + 8 << 1;
        int markWidth = width(gm.markPending) + 4;
        int bottom = GameCanvas.height - GameMain.softkeyBarHeight;
        TextPager pager = new TextPager(GameMain.fonts[0], null, null, GameMain.fonts[2], lines, 0, 0,
                GameCanvas.width - frame - markWidth, bottom - frame - 16, false, (byte) 0, 2, false);
        // The pager is laid out narrower, then widened so the marks fit at its right edge.
        pager.width += markWidth;
        pager.x = GameCanvas.width - pager.width >> 1;
        pager.y = bottom - pager.height >> 1;
        gm.resultPager = pager;
        gm.winMarkX = pager.x + pager.width - width(gm.markWin);
        gm.pendingMarkX = pager.x + pager.width - width(gm.markPending);
        // The marks are vertically centred within one line of the pager's font.
        gm.winMarkY = pager.font.height - height(gm.markWin) >> 1;
        gm.pendingMarkY = pager.font.height - height(gm.markPending) >> 1;
        // Arrows are shown only when the lines do not all fit.
        gm.showResultArrows = pager.lineCount > pager.visibleLines;
    }

    private static void leaveMap(GameMain gm) {
        // Expects everything loadMap loaded; each release result is stored back in its field.
        gm.screenBackground = ResourceLoader.release(gm.screenBackground.id);
        for (int i = 0; i < 6; i++) {
            ResourceLoader.release(gm.stageIcons[i].id);
        }
        gm.stageIcons = null;
        gm.markPending = ResourceLoader.release(gm.markPending.id);
        gm.markDone = ResourceLoader.release(gm.markDone.id);
        gm.markWin = ResourceLoader.release(gm.markWin.id);
        gm.markLose = ResourceLoader.release(gm.markLose.id);
        gm.scrollImage = ResourceLoader.release(gm.scrollImage.id);
        gm.savedMenuPager = null;
        gm.resultPager = null;
        gm.popupPager = null;
    }

    // Tab screen (-90) after a second-round date: 0 loads, 1 shows four tabs about it.
    private static void tabs(GameMain gm, int key, boolean back) {
        if (gm.subState == 0) {
            loadTabs(gm);
            return;
        }
        if (key == Canvas.LEFT || key == Canvas.RIGHT) {
            // + binds tighter than &, so this wraps through 0-3: tab 0 and LEFT gives 3 & 3 = 3.
            gm.activeTab = gm.activeTab + (key == Canvas.RIGHT ? 1 : 3) & 3;
            gm.tabPager = gm.tabPagers[gm.activeTab];
        } else if (key == Canvas.UP) {
            gm.tabPager.scrollUp();
        } else if (key == Canvas.DOWN) {
            gm.tabPager.scrollDown();
        } else if (key == Canvas.FIRE || back) {
            // Leaving frees every tab resource, then returns to the map when every date is
            // cleared, or else goes to 40 with -90 stacked.
            gm.screenBackground = ResourceLoader.release(gm.screenBackground.id);
            for (int i = 0; i < 4; i++) {
                ResourceLoader.release(gm.tabLeftImages[i].id);
                ResourceLoader.release(gm.tabRightImages[i].id);
            }
            gm.tabLeftImages = null;
            gm.tabRightImages = null;
            gm.tabMarker = ResourceLoader.release(gm.tabMarker.id);
            gm.tabPagers = null;
            gm.tabPager = null;
            gm.checkAllCleared();
            if (gm.allCleared) {
                gm.setState(-91);
            } else {
                gm.pushState(-90);
                gm.setState(40);
            }
            return;
        } else {
            return;
        }
        // Only tab switches and scrolls reach this redraw request.
        GameMain.dirtyFlags |= 0x10;
    }

    private static void loadTabs(GameMain gm) {
        int stage = GameMain.stage;
        switch (gm.loadStep) {
            case 0:
                gm.screenBackground = background(gm, stageName(gm, stage));
                break;
            case 1:
                gm.tabLeftImages = new Resource[4];
                gm.tabRightImages = new Resource[4];
                for (int i = 0; i < 4; i++) {
                    // The caps in the colours of frame styles 3-6.
                    gm.tabLeftImages[i] = load((5133 + i) << 16 | 5162);
                    gm.tabRightImages[i] = load((5133 + i) << 16 | 5163);
                }
                gm.tabMarker = load(TAB_MARKER);
                break;
            case 2: {
                Font font = (Font) GameMain.fonts[0].data;
                int capHeight = height(gm.tabLeftImages[0]);
                // The tab area starts at least 8 pixels from the left edge, or further if the
                // marker is wider than 13.
                gm.tabsX = Math.max(8, width(gm.tabMarker) - 5);
                gm.tabsY = font.height + 4 + gm.cornerHeight + capHeight + 6;
                gm.tabsWidth = GameCanvas.width - gm.tabsX - 8;
                gm.tabsHeight = GameCanvas.height - GameMain.softkeyBarHeight - gm.tabsY - 6;
                // Four tabs share the width left after the frame, the first left cap and the
                // corner; each tab then leaves room for its own right cap.
                gm.tabWidth = (gm.tabsWidth - width(gm.tabFrame0) - width(gm.tabLeftImages[0])
                        - width(gm.tabCornerImage)) / 4 - width(gm.tabRightImages[0]);
                gm.tabColors = new int[][] {{1393763, 11519443, 16777215}, {1393763, 9548999, 14544891},
                    {1393763, 8695492, 12574963}, {1393763, 7907265, 10802158}};
                int side = side(gm);
                // The three stat values shown on the last tab are taken from the side being
                // played.
                int[] stats = gm.campaignB ? new int[] {gm.campaignBStat0, gm.campaignBStat1, gm.campaignBStat2}
                        : new int[] {gm.campaignAStat0, gm.campaignAStat1, gm.campaignAStat2};
                // Each page is one string: a heading text, then lines split by '\n': the stage and
                // its second-round result; the three round results; the stage name; the side's
                // three stats.
                String[] pages = {
                    new StringBuffer().append(GameMain.getText(2720)).append('\n').append(stageName(gm, stage))
                            .append('\n').append(GameMain.getText(gm.stageResults[side][stage] == 1 ? 2790 : 2800))
                            .toString(),
                    new StringBuffer().append(GameMain.getText(2730)).append('\n').append(round(gm, stage, 0))
                            .append('\n').append(round(gm, stage, 1)).append('\n').append(round(gm, stage, 2))
                            .toString(),
                    new StringBuffer().append(GameMain.getText(2740)).append('\n').append(stageName(gm, stage))
                            .toString(),
                    new StringBuffer().append(GameMain.getText(2750)).append('\n').append(stats[0]).append('\n')
                            .append(stats[1]).append('\n').append(stats[2]).toString()};
                // The pagers keep the height of an arrow image plus 6 clear above and below the
                // text.
                int margin = height(gm.arrowImage) + 6;
                gm.tabPagers = new TextPager[4];
                for (int i = 0; i < 4; i++) {
                    // Black text without a shadow: the tab bodies are light.
                    char[][] lines = {pages[i].toCharArray()};
                    gm.tabPagers[i] = new TextPager(GameMain.fonts[2], null, null, null, lines, gm.tabsX + 10,
                            gm.tabsY + margin, gm.tabsWidth - 16, gm.tabsHeight - 2 * margin, true, (byte) 0, 1, true);
                }
                gm.activeTab = 0;
                gm.tabPager = gm.tabPagers[0];
                break;
            }
            default:
                // subState 1 makes the tabs interactive from the next frame.
                gm.subState = 1;
                gm.setCenterSoftkey(865L);
                GameMain.dirtyFlags |= 0x50;
                return;
        }
        gm.loadStep++;
        gm.progress = gm.loadStep * 30;
        GameMain.dirtyFlags |= 1;
    }

    // Loader of the last part's list (-81 -> -83) and of the single detail screen (-47 -> -48).
    private static void loadHistory(GameMain gm) {
        // The same loader serves the list (-81) and the single detail (-47); list decides which
        // resources and layout are built.
        boolean list = gm.state == -81;
        switch (gm.subState) {
            case 0:
                if (gm.titleBar != null) {
                    gm.titleBar = ResourceLoader.release(gm.titleBar.id);
                }
                gm.createTitleBar(GameMain.getText(list ? 2680 : 2700));
                break;
            case 1:
                gm.starIcon = load(STAR_ICON);
                gm.starStrip = load(STAR_STRIP);
                gm.portraitBackground = load(PORTRAIT_BG);
                gm.portraitFrame = load(PORTRAIT_FRAME);
                gm.cursorImage = load(CURSOR);
                gm.notesIcon = load(NOTES_ICON);
                gm.boxTopFrame = load(BOX_CORNER);
                gm.boxFrame = load(BOX_CORNER);
                gm.boxBottomFrame = load(BOX_CORNER);
                if (list) {
                    gm.cursorImageAlt = load(5132 << 16 | CURSOR);
                    gm.scrollArrow = load(5159);
                    gm.rowFrameSelectedTop = load(BOX_CORNER);
                    gm.rowFrameSelected = load(BOX_CORNER);
                    gm.rowFrameTop = load(BOX_CORNER);
                    gm.rowBottomFrame = load(BOX_CORNER);
                }
                break;
            case 2: {
                // Every date of the world, with its partner's portrait.
                int[][] styles = gm.campaignB ? Constants.partnerStylesB : Constants.partnerStylesA;
                gm.historyEntries = new byte[6];
                gm.historyActors = new Actor[6];
                for (int i = 0; i < 6; i++) {
                    // Each entry packs the stage in bits 2-4 and the world in bits 0-1, e.g. stage
                    // 5 gives 20, which detail() reads back as world 0, stage 5.
                    gm.historyEntries[i] = (byte) (i << 2);
                    // Each portrait actor is built from the side's first partner-style table at
                    // the stage's index.
                    gm.historyActors[i] = GameMain.buildActor(null, styles[0][i], !gm.campaignB, false);
                }
                break;
            }
            case 3:
                // Fixed portrait size; both layouts centre the actor inside it.
                gm.portraitWidth = 33;
                gm.portraitHeight = 39;
                if (list) {
                    layoutList(gm);
                } else {
                    detail(gm);
                }
                break;
            default:
                // The list enters -83; the single detail enters -48 and hands the notes marquee to
                // update().
                gm.setState(list ? -83 : -48);
                if (!list) {
                    notesFocus(gm);
                }
                return;
        }
        gm.subState++;
        gm.progress = gm.subState * 25;
        GameMain.dirtyFlags |= 1;
    }

    // -83: rows 42 pixels apart: portrait frame, then a name box over a notes box with the stars.
    private static void layoutList(GameMain gm) {
        Font font = (Font) GameMain.fonts[0].data;
        gm.listFrameX = 2;
        // The list starts below the title bar and a scroll arrow, 3 pixels further down.
        gm.listBoxY = height(gm.titleBar) + height(gm.scrollArrow) + 3;
        gm.listFrameY = gm.listBoxY;
        gm.listPortraitX = gm.listFrameX + 2;
        gm.listPortraitY = gm.listFrameY + 2;
        gm.listActorX = gm.listPortraitX + (gm.portraitWidth >> 1);
        gm.listActorY = gm.listPortraitY + (gm.portraitHeight >> 1);
        gm.listBoxX = gm.listFrameX + 39;
        gm.listBoxWidth = GameCanvas.width - gm.listBoxX - width(gm.cursorImage) - 1;
        gm.listBoxHeight = font.height + 6;
        gm.listNotesY = gm.listBoxY + gm.listBoxHeight - 1;
        // The notes box starts on the name box's last row, so the two together span 42 pixels, one
        // row step.
        gm.listNotesHeight = 43 - gm.listBoxHeight;
        gm.listLineStep = 6;
        gm.listStarsX = gm.listBoxX + 4;
        gm.listStarsY = gm.listNotesY + 4;
        // Example: a 320-pixel screen with a 20-pixel soft key bar, listBoxY 51 and an 8-pixel
        // arrow leaves 238 pixels, so 5 rows; the count is kept within 1 to 6.
        int visible = (GameCanvas.height - GameMain.softkeyBarHeight - gm.listBoxY - height(gm.scrollArrow) - 3) / 42;
        visible = Math.max(1, Math.min(6, visible));
        char[][] names = new char[6][];
        for (int i = 0; i < 6; i++) {
            names[i] = stageName(gm, i);
        }
        // Spacing of 42 minus the font height makes each name line start exactly 42 pixels below
        // the previous one.
        int spacing = 42 - font.height;
        gm.menuPager = new TextPager(GameMain.fonts[0], GameMain.fonts[0], GameMain.fonts[1], GameMain.fonts[2],
                names, gm.listBoxX + 6, gm.listBoxY + 3, gm.listBoxWidth - 12,
                TextPager.totalHeight(font, visible, spacing), true, (byte) 0, spacing, false);
        gm.menuPager.selectable = true;
        gm.menuId = -1;
    }

    // The detail of the history entry currentHistory (-84, -48).
    private static void detail(GameMain gm) {
        Font font = (Font) GameMain.fonts[0].data;
        // Decoding the entry also changes gm.world and GameMain.stage as a side effect.
        int entry = gm.historyEntries[gm.currentHistory];
        gm.world = entry & 3;
        GameMain.stage = entry >> 2 & 7;
        int stage = GameMain.stage;
        gm.detailBoxX = 4;
        gm.detailBoxWidth = GameCanvas.width - 8;
        gm.detailBoxY = height(gm.titleBar) + 4;
        gm.detailTitle = text(stageName(gm, stage), gm.detailBoxX + 6, gm.detailBoxY + 5, gm.detailBoxWidth - 12,
                font.height, (byte) 2, false);
        gm.detailFrameX = gm.detailBoxX + 6;
        gm.detailFrameY = gm.detailBoxY + font.height + 9;
        gm.detailPortraitX = gm.detailFrameX + 2;
        gm.detailPortraitY = gm.detailFrameY + 2;
        gm.detailActorX = gm.detailPortraitX + (gm.portraitWidth >> 1);
        gm.detailActorY = gm.detailPortraitY + (gm.portraitHeight >> 1);
        // The three round lines sit 43 pixels right of the portrait frame, one font height plus 4
        // apart.
        int infoX = gm.detailFrameX + 43;
        int infoWidth = gm.detailBoxX + gm.detailBoxWidth - 6 - infoX;
        gm.detailInfo1 = text(round(gm, stage, 0), infoX, gm.detailFrameY + 2, infoWidth, font.height, (byte) 0, false);
        gm.detailInfo2 = text(round(gm, stage, 1), infoX, gm.detailFrameY + font.height + 6, infoWidth, font.height,
                (byte) 0, false);
        gm.detailInfo3 = text(round(gm, stage, 2), infoX, gm.detailFrameY + 2 * font.height + 10, infoWidth,
                font.height, (byte) 0, false);
        gm.detailStarsX = gm.detailFrameX;
        gm.detailStarsY = gm.detailFrameY + 48;
        // The box ends 10 pixels below the star strip; the notes box fills the rest down to 3
        // pixels above the soft key bar.
        gm.detailBoxHeight = gm.detailStarsY + height(gm.starStrip) + 10 - gm.detailBoxY;
        gm.notesBoxY = gm.detailBoxY + gm.detailBoxHeight + 3;
        gm.notesBoxHeight = GameCanvas.height - GameMain.softkeyBarHeight - 3 - gm.notesBoxY;
        gm.notesLineHeight = font.height + 4;
        int iconWidth = width(gm.notesIcon);
        // The -47 detail shows TEXT_COMPLETE after a won last date and text 2800 after a lost one;
        // every other detail shows TEXT_PICK.
        int notes = gm.state == -47 ? (lastWon ? TEXT_COMPLETE : 2800) : TEXT_PICK;
        gm.detailNotes = text(GameMain.getText(notes), gm.detailBoxX + 8, gm.notesBoxY + height(gm.boxFrame) + 3,
                gm.detailBoxWidth - 20 - iconWidth, font.height, (byte) 0, false);
        gm.detailNotes.startMarquee();
        // The notes icon follows the text.
        gm.notesIndent = -4 - iconWidth;
    }

    // A note wider than its box scrolls (Splash.update runs the focused pager's marquee).
    private static void notesFocus(GameMain gm) {
        // A note that does not scroll leaves focusPager as it was.
        if (gm.detailNotes.marquee) {
            GameMain.focusPager = gm.detailNotes;
        }
    }

    // -84: fire opens the result popup (the stars of the three difficulties and a play slot). No right label here.
    private static void historyDetail(GameMain gm, int key) {
        // Without a popup this is the plain detail view; once sidePager is set, keys go to the
        // popup.
        TextPager popup = gm.sidePager;
        if (popup == null) {
            if (key == Canvas.FIRE) {
                char[][] options = {GameMain.getText(1222), GameMain.getText(1226), GameMain.getText(1236),
                    GameMain.getText(TEXT_PLAY)};
                popup = gm.createResultPopup(stageName(gm, GameMain.stage), options);
                popup.selectedLine = 3;
                popup.lineIndex = 3;
                gm.sidePager = popup;
            } else if (key == Canvas.LEFT || key == 97) {
                // LEFT or key 97 return to the list.
                gm.setState(-83);
            }
        } else if (key == Canvas.LEFT) {
            // LEFT and RIGHT wrap through the four popup options.
            popup.wrapBackward();
        } else if (key == Canvas.RIGHT) {
            popup.wrapForward();
        } else if (key == Canvas.FIRE && popup.selectedLine == 3) {
            // The last date: difficulty 2; -65 when its tutorial is due (it lives there), else -60.
            gm.sidePager = null;
            gm.setState(-82);
            gm.difficulty = 2;
            // Either flag 28 or flag 22 set skips the tutorial state -65 and starts the date at
            // -60.
            gm.setState(Timer.getFlag(gm.flags, 28) || Timer.getFlag(gm.flags, 22) ? -60 : -65);
        } else if (key == Canvas.FIRE || key == 97) {
            // FIRE on any other option, or key 97, just closes the popup.
            gm.sidePager = null;
        }
    }

    // ---- Bonus mode: slot menu, hub, difficulty select, records.

    private void bonusSaved(GameMain gm) {
        // Side B's records use flags 0-17 and side A's 18-35.
        int base = gm.campaignB ? 0 : 18;
        if (gm.state == -44) {
            int bit = base + gm.world * 18 + GameMain.stage * 3 + gm.difficulty;
            // Only the first win at a difficulty counts; completion is the share of the side's 18
            // flags, e.g. 9 set gives 9 * 100 / 18 = 50.
            if (gm.battle.won && !Timer.getFlag(gm.completedFlags, bit)) {
                Timer.setFlag(gm.completedFlags, bit, true);
                int done = 0;
                for (int i = base; i < base + 18; i++) {
                    if (Timer.getFlag(gm.completedFlags, i)) {
                        done++;
                    }
                }
                gm.completion[gm.campaignB ? 0 : 1] = (byte) (done * 100 / 18);
                gm.newRecord = true;
            }
            if (GameMain.saveAvailable) {
                gm.save();
            }
            gm.setState(-45);
            return;
        }
        // Any other state reaching here is left as it is.
        if (gm.state != 32) {
            return;
        }
        // 32 erases the side's bonus records and style, as 39 does for the campaign; the unlocks are the campaign's.
        for (int i = base; i < base + 18; i++) {
            Timer.setFlag(gm.completedFlags, i, false);
        }
        gm.completion[gm.campaignB ? 0 : 1] = 0;
        if (gm.campaignB) {
            Constants.bonusHeadStyle = 0;
            Timer.setFlag(gm.flags, 10, false);
            gm.bonusBStat0 = gm.bonusBStat1 = gm.bonusBStat2 = 0;
            // The side's bonus actor is released and rebuilt so it shows the reset style 0.
            gm.headActor.release();
            gm.createHeadActor();
        } else {
            Constants.bonusBodyStyle = 0;
            Timer.setFlag(gm.flags, 11, false);
            gm.bonusAStat0 = gm.bonusAStat1 = gm.bonusAStat2 = 0;
            gm.bodyActor.release();
            gm.createBodyActor();
        }
        if (GameMain.saveAvailable) {
            gm.save();
        }
        gm.setState(34);
    }

    private boolean bonus(GameMain gm, int key, boolean back) {
        if (gm.state == 33) {
            // With the new-record dialog open only FIRE is handled, and it closes the dialog and
            // restores both soft key labels.
            if (gm.dialogPager != null) {
                // The new-record dialog.
                if (key == Canvas.FIRE) {
                    gm.dialogPager = null;
                    gm.setCenterSoftkey(874L);
                    gm.setRightSoftkey(896L);
                }
            } else if (key == Canvas.FIRE) {
                // -41 starts on stage 0, whose difficulties must not all be locked (setDisabled would never return).
                if (bonusOpen(gm, gm.campaignB ? 0 : 18)) {
                    gm.world = 0;
                    gm.pushState(33);
                    gm.setState(-41);
                }
            } else if (back) {
                // Back releases the hub's title bar before returning to the stacked state.
                gm.titleBar = ResourceLoader.release(gm.titleBar.id);
                gm.setState(gm.popState());
            }
            return true;
        }
        if (gm.state != -41) {
            return false;
        }
        if (gm.subState == 1) {
            loadPreview(gm);
            return true;
        }
        if (gm.previewActor != null) {
            // Every 150 accumulated delta units the preview moves one step and turns round at
            // either bound, so it sways within the 6 pixels set by loadPreview.
            gm.previewTick += Timer.delta;
            if (gm.previewTick >= 150) {
                gm.previewTick = 0;
                gm.previewX += gm.previewStep;
                if (gm.previewX <= gm.previewStart || gm.previewX >= gm.previewEnd) {
                    gm.previewStep = -gm.previewStep;
                }
            }
        }
        if (key == Canvas.LEFT || key == Canvas.RIGHT) {
            // Only stages with an unlocked difficulty are shown.
            int next = GameMain.stage;
            do {
                // LEFT adds 5, which is one step back modulo 6; the loop skips stages with no
                // unlocked difficulty and, at the latest, comes back to the current stage, which
                // passed the same test.
                next = (next + (key == Canvas.LEFT ? 5 : 1)) % 6;
            } while (!bonusOpen(gm, stageBase(gm, next)));
            if (next != GameMain.stage) {
                GameMain.stage = next;
                // dialogPager's selected line is kept in step with the stage, and subState 1 sends
                // the next frames to loadPreview.
                gm.dialogPager.selectedLine = next;
                gm.initLoadingBar();
                gm.subState = 1;
            }
        } else if (nav(gm.menuPager, key, 0x10)) {
            return true;
        } else if (key == Canvas.FIRE && !gm.menuPager.skipLines[gm.menuPager.selectedLine] || back) {
            gm.sideArrowImage = ResourceLoader.release(gm.sideArrowImage.id);
            gm.checkImage = ResourceLoader.release(gm.checkImage.id);
            gm.previewActor = gm.previewActor.release();
            gm.titleBar = ResourceLoader.release(gm.titleBar.id);
            if (back) {
                gm.setState(gm.popState());
            } else {
                gm.difficulty = gm.menuPager.selectedLine;
                gm.pushState(-41);
                gm.setState(-42);
            }
        }
        return true;
    }

    private static int stageBase(GameMain gm, int stage) {
        // Same bit layout as the unlock bit in encounterDone, with difficulty 0.
        return (gm.campaignB ? 0 : 18) + gm.world * 18 + stage * 3;
    }

    // -41's loader: the partner of the current stage, built as BattleScreen builds it, then the stage's locks.
    private static void loadPreview(GameMain gm) {
        // Two frames: at progress 0 the actor is built and progress set to 50; on the next call it
        // is placed, the locks set and the screen made interactive.
        if (gm.progress == 0) {
            if (gm.previewActor != null) {
                gm.previewActor.release();
            }
            short id = gm.previewActorId;
            short[][][] t = gm.previewTables;
            Actor a = new Actor(id);
            a.enabled = true;
            // The animation depends on which preview actor id is used.
            a.setAnimation(id == 1122 ? 1 : 82, false, true);
            // The stage's level parameter is used as the style word.
            dress(a, t, gm.levelParams[GameMain.stage]);
            gm.previewActor = a;
            gm.progress = 50;
            return;
        }
        Actor a = gm.previewActor;
        a.refresh();
        // The actor's sprite bottom is aligned with the top of the soft key bar.
        a.y = GameCanvas.height - GameMain.softkeyBarHeight - a.sprite.top - a.sprite.height;
        // The sway range ends 4 pixels from the right edge and starts 6 pixels left of that, with
        // the actor starting in the middle.
        gm.previewEnd = GameCanvas.width - a.sprite.left - a.sprite.width - 4;
        gm.previewStart = gm.previewEnd - 6;
        gm.previewX = gm.previewEnd - 3;
        boolean[] locked = new boolean[3];
        for (int i = 0; i < 3; i++) {
            // A difficulty is locked when its unlock bit for this stage is clear, and setDisabled
            // applies that to the menu.
            locked[i] = !Timer.getFlag(gm.unlockedFlags, stageBase(gm, GameMain.stage) + i);
        }
        gm.menuPager.setDisabled(locked);
        gm.dialogPager.startMarquee();
        GameMain.focusPager = gm.dialogPager;
        gm.setCenterSoftkey(874L);
        gm.setRightSoftkey(896L);
        gm.progress = 100;
        gm.subState = 0;
    }
}
