import javax.microedition.lcdui.Image;

// The controller: every state that GameMain.update() does not handle itself.
public final class Splash {
    private int blinkTime;

    public final void update() {
        GameMain gm = GameMain.instance;
        int key = GameCanvas.gameAction;
        // The right soft key does what its label says: back, or pause/leave on the icon.
        boolean back = key == 97 || key == -7;
        blinkTime += Timer.delta;
        if (blinkTime >= GameCanvas.frameDelay << 3) {
            blinkTime = 0;
            gm.blinkOn = !gm.blinkOn;
            GameMain.dirtyFlags |= 0x10;
        }
        TextPager focus = GameMain.focusPager;
        if (focus != null && focus.marquee) {
            focus.updateScroll();
            GameMain.dirtyFlags |= (byte) (GameMain.dirtyMask >> 1);
        }
        switch (gm.state) {
            case -21:
                if (nav(gm.menuPager, key, 0x10)) {
                    break;
                }
                if (key == 8) {
                    if (action(gm.menuItems[gm.menuPager.pageIndex]) != 1 || bonusOpen(gm, -1)) {
                        choose(gm, gm.menuPager, true);
                    }
                } else if (back) {
                    gm.setState(-12);
                }
                break;
            case -12:
                if (nav(gm.popupPager, key, 0x10)) {
                    break;
                }
                if (key == 8 || back) {
                    boolean yes = key == 8 && gm.popupPager.pageIndex == 0;
                    gm.popupPager = null;
                    gm.setState(yes ? 6 : -21);
                }
                break;
            case 2:
            case 3:
            case 9:
                if (nav(gm.popupPager, key, 0x04)) {
                    break;
                }
                if (key == 8) {
                    choose(gm, gm.popupPager, true);
                    if (gm.state == 2 && GameMain.saveAvailable) {
                        // The options toggle is kept with the rest of the progress.
                        gm.save();
                    }
                } else if (back) {
                    goBack(gm, true);
                }
                break;
            case 4:
            case 50:
            case 51:
            case 52:
            case 53: {
                TextPager page = gm.dialogPager;
                if (back || key == 8 && gm.state != 4 && !page.canAdvance()) {
                    gm.setState(gm.popState());
                    break;
                }
                if (key == 1) {
                    page.scrollUp();
                } else if (key == 6) {
                    page.scrollDown();
                } else {
                    break;
                }
                if (gm.state != 4) {
                    gm.setCenterSoftkey(!page.canAdvance() ? 865L : 0L);
                }
                GameMain.dirtyFlags |= (byte) (GameMain.dirtyMask >> 1);
                break;
            }
            case 0:
            case 1:
                loadSlots(gm);
                break;
            case -70:
            case -40:
                if (nav(gm.menuPager, key, 0x10)) {
                    break;
                }
                if (key == 8) {
                    choose(gm, gm.menuPager, true);
                } else if (back) {
                    goBack(gm, false);
                }
                break;
            case -71:
            case -46:
                if (nav(gm.menuPager, key, 0x04)) {
                    break;
                }
                if (key == 8) {
                    choose(gm, gm.menuPager, false);
                } else if (back) {
                    goBack(gm, false);
                }
                break;
            case -120:
            case -65:
            case -60:
            case -42:
                // Encounter loaders; each enters the playing state just above it.
                gm.progress = gm.battle.update();
                GameMain.dirtyFlags |= 1;
                if (gm.progress >= 100) {
                    gm.setState(gm.state - 1);
                }
                break;
            case 28:
                gm.progress = gm.battle.advance();
                GameMain.dirtyFlags |= 1;
                if (gm.progress >= 100) {
                    gm.setState(-43);
                }
                break;
            case 7:
                if (gm.battle.isFinishedFlag()) {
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
                if (back || key == Integer.MAX_VALUE) {
                    gm.pushState(gm.state);
                    gm.setState(-68);
                } else if (gm.battle.isDone()) {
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
                if (nav(gm.menuPager, key, 0x10)) {
                    break;
                }
                if (key == 8) {
                    choose(gm, gm.menuPager, true);
                } else if (back) {
                    goBack(gm, true);
                }
                break;
            case -45:
                if (nav(gm.popupPager, key, 0x10)) {
                    break;
                }
                if (key == 8) {
                    choose(gm, gm.popupPager, false);
                }
                break;
            case -75:
                if (nav(gm.popupPager, key, 0x10)) {
                    break;
                }
                if (key == 8) {
                    // Yes plays with tutorials, No switches them off.
                    Timer.setFlag(gm.flags, 22, gm.popupPager.pageIndex != 0);
                    gm.popupPager = null;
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
                gm.dialogPager = null;
                saved(gm);
                break;
            default:
                if (!campaign(gm, key, back)) {
                    bonus(gm, key, back);
                }
                break;
        }
    }

    // Slot menu loader (0 campaign, 1 bonus): one step per frame, then the slot menu.
    private static void loadSlots(GameMain gm) {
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
                gm.createTitleBar(GameMain.getText(2620));
                break;
            case 4: {
                gm.menuId = -1;
                gm.buildMenu((gm.state == 0 ? 870 : 880) - gm.scriptBase);
                int slotHeight = ((Image) gm.slotNormal.data).getHeight();
                gm.slotSpacing = 8;
                gm.menuPager.x = slotHeight + 8;
                int top = ((Image) gm.titleBar.data).getHeight();
                gm.menuPager.y = top + (GameCanvas.height - GameMain.softkeyBarHeight - top - 2 * slotHeight
                        - gm.slotSpacing >> 1);
                break;
            }
            default:
                if (gm.state == 1) {
                    gm.pushState(1);
                }
                gm.setState(gm.state == 0 ? -70 : -40);
                return;
        }
        gm.subState++;
        gm.progress = gm.subState * 20;
        GameMain.dirtyFlags |= 1;
    }

    // Moves the selection of a menu or popup with UP and DOWN.
    private static boolean nav(TextPager pager, int key, int dirty) {
        if (key == 1 && pager.hasPrevLine()) {
            pager.wrapBackward();
        } else if (key == 6 && pager.hasNextLine()) {
            pager.wrapForward();
        } else {
            return key == 1 || key == 6;
        }
        GameMain.dirtyFlags |= (byte) dirty;
        return true;
    }

    // The state an item leads to: the value of the type-20 op among its children.
    static int action(ScriptOp item) {
        for (int i = 0; i < item.operands.length; i++) {
            ScriptOp op = GameMain.instance.readOp(item.operands[i]);
            if (op != null && op.type == 20) {
                return op.value;
            }
        }
        return -1;
    }

    private static void choose(GameMain gm, TextPager pager, boolean push) {
        int line = pager.pageIndex;
        if (pager.skipLines != null && pager.skipLines[line]) {
            return;
        }
        int target = action(gm.menuItems[line]);
        if (target != -1) {
            if (push) {
                gm.pushState(gm.state);
            }
            gm.setState(target);
        }
    }

    // A menu's BACK target is its root-level type-20 op.
    private static void goBack(GameMain gm, boolean push) {
        if (gm.menuActions != null && gm.menuActions.length > 0) {
            if (push) {
                gm.pushState(gm.state);
            }
            gm.setState(gm.menuActions[0].value);
        }
    }

    // Bonus mode opens once the campaign has unlocked a difficulty (of stage 0 of a side, or of any side).
    static boolean bonusOpen(GameMain gm, int base) {
        for (int i = base < 0 ? 0 : base; i < (base < 0 ? 36 : base + 3); i++) {
            if (Timer.getFlag(gm.unlockedFlags, i)) {
                return true;
            }
        }
        return false;
    }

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
                if (!campaignSaved(gm)) {
                    bonusSaved(gm);
                }
                break;
        }
    }

    // ---- Campaign (Play): slot menu, customization, stage encounters, map, tabs, second part.

    private void encounterDone(GameMain gm) {
    }

    private boolean campaignSaved(GameMain gm) {
        return false;
    }

    private boolean campaign(GameMain gm, int key, boolean back) {
        return false;
    }

    // ---- Bonus mode: slot menu, hub, difficulty select, records.

    private void bonusSaved(GameMain gm) {
    }

    private boolean bonus(GameMain gm, int key, boolean back) {
        return false;
    }
}
