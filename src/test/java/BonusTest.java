/*
 * End-to-end tests of bonus mode, driven through GameDriver from the hub (state 33) to the stage
 * select (-41), into an encounter (-43) and onto its results popup (-45). Each encounter is ended
 * at once with the digit-key cheat, so only the bookkeeping after it is checked: completed and
 * unlocked bits, the completion percentage, the new-record flag, where each results or pause
 * choice lands, and what survives a reboot or a reset. The helpers toSelect, play and finish must
 * be called in that order, since each expects the state the previous one leaves.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BonusTest {
    /**
     * Fire on the hub opens the stage select at once; the three extra frames let its subState
     * settle at 0 and its preview actor load.
     */
    private static void toSelect(GameMain gm) {
        GameDriver.key(-5);
        assertEquals(-41, gm.state);
        GameDriver.frames(3);
        assertEquals(0, gm.subState);
        assertNotNull(gm.previewActor);
    }

    private static void play(GameMain gm, int difficulty, boolean win) {
        // Presses down at most three times, stopping early once the wanted difficulty is selected;
        // the assert catches a difficulty that down never reaches, such as a locked one.
        for (int i = 0; i < 3 && gm.menuPager.selectedLine != difficulty; i++) {
            GameDriver.key(-2);
        }
        assertEquals(difficulty, gm.menuPager.selectedLine);
        GameDriver.key(-5);
        GameDriver.until(-43, 100);
        finish(gm, win);
    }

    // The game's cheats: 3-1-3-3-7 wins, 3-1-3-3-9 loses.
    private static void finish(GameMain gm, boolean win) {
        // Ten frames pass before the cheat digits (key codes 51, 49, 55 and 57 are the characters
        // '3', '1', '7' and '9').
        GameDriver.frames(10);
        GameDriver.keys(51, 49, 51, 51, win ? 55 : 57);
        // The encounter must end (-44) within 20 frames of the cheat and reach the results popup
        // (-45) within 5 more.
        GameDriver.until(-44, 20);
        GameDriver.until(-45, 5);
        assertEquals(win, gm.battle.won);
    }

    @Test
    void lostThenWonEncounterRecordsOnlyTheWinAndTheHubShowsIt() {
        GameMain gm = GameDriver.openBonus(0, 1);
        toSelect(gm);
        play(gm, 0, false);
        // A loss records nothing: the completed bit stays clear and completion stays at 0.
        assertFalse(Timer.getFlag(gm.completedFlags, 0));
        assertEquals(0, gm.completion[0]);
        assertFalse(gm.newRecord);
        assertEquals("You lost this time.", new String(gm.popupPager.title.lines[0]));

        // Retry goes straight back into the encounter (-43), without passing through the stage
        // select.
        GameDriver.pick(gm.popupPager, "Retry");
        assertEquals(-43, gm.state);
        finish(gm, true);
        assertTrue(Timer.getFlag(gm.completedFlags, 0));
        // Completion is a whole-number percentage of 18 bits: one win gives 100 / 18 = 5, and the
        // other side's entry is untouched.
        assertEquals(100 / 18, gm.completion[0]);
        assertEquals(0, gm.completion[1]);
        assertTrue(gm.newRecord);
        // Winning difficulty 0 unlocks difficulty 1 (bit 1, which openBonus already set) and
        // nothing beyond it: bit 2 stays locked.
        assertTrue(Timer.getFlag(gm.unlockedFlags, 0) && Timer.getFlag(gm.unlockedFlags, 1));
        assertFalse(Timer.getFlag(gm.unlockedFlags, 2));

        GameDriver.pick(gm.popupPager, "Back to bonus");
        assertEquals(33, gm.state);
        assertEquals(2, gm.stateStack[0]);
        assertEquals(1, gm.stateStack[2]);
        assertNotNull(gm.dialogPager);
        assertTrue(new String(gm.dialogPager.lines[0]).startsWith("New record"));
        // The side pager shows the same 5 as completion[0], with a percent sign.
        assertEquals("5%", new String(gm.sidePager.lines[0]));
        GameDriver.key(-5);
        assertNull(gm.dialogPager);
        // Closing the record dialog first matters: only then does -7 leave the hub for the player
        // menu (-40).
        GameDriver.key(-7);
        GameDriver.until(-40, 20);

        // Booting again on the kept record store shows that the win and its percentage were saved.
        gm = GameDriver.boot(true);
        assertTrue(Timer.getFlag(gm.completedFlags, 0));
        assertEquals(100 / 18, gm.completion[0]);
    }

    @Test
    void eachResultsChoiceAndStageSelectLandOnTheirScreens() {
        // Stage 0 (difficulties 0 and 1) and stage 2 (difficulty 0) are open.
        GameMain gm = GameDriver.openBonus(0, 1, 6);
        toSelect(gm);
        // Bits are stage * 3 + difficulty, so bit 6 is stage 2 at difficulty 0. With stage 1
        // locked, this press goes from stage 0 straight to stage 2.
        GameDriver.key(-4);
        assertEquals(2, GameMain.stage);
        GameDriver.frames(3);
        play(gm, 0, true);
        // Flag 16 stays clear after a win on stage 2; it is set only after the win on stage 0
        // below.
        assertFalse(Timer.getFlag(gm.flags, 16));
        // "Other stage" returns to the stage select and keeps stage 2 selected.
        GameDriver.pick(gm.popupPager, "Other stage");
        assertEquals(-41, gm.state);
        assertEquals(2, GameMain.stage);
        assertEquals(3, gm.stateStack[0]);
        GameDriver.frames(3);
        assertEquals(2, gm.dialogPager.selectedLine);
        assertEquals(0, gm.subState);

        // This press moves back from stage 2 to stage 0, again passing over locked stage 1.
        GameDriver.key(-3);
        GameDriver.frames(3);
        assertEquals(0, GameMain.stage);
        play(gm, 0, true);
        assertTrue(Timer.getFlag(gm.flags, 16));
        // "Next level" starts the next difficulty of the same stage (difficulty 1) through state
        // 28, without returning to the select screen.
        GameDriver.pick(gm.popupPager, "Next level");
        assertEquals(28, gm.state);
        assertEquals(1, gm.difficulty);
        GameDriver.until(-43, 100);

        // The pause menu's stage select keeps the stage.
        GameDriver.frames(5);
        GameDriver.key(-7);
        assertEquals(-68, gm.state);
        // Picking "Stage select" in the pause menu leaves the encounter for the select screen, as
        // the results popup's "Other stage" does.
        GameDriver.pick(gm.menuPager, "Stage select");
        assertEquals(-41, gm.state);
        assertEquals(0, GameMain.stage);
        assertEquals(3, gm.stateStack[0]);
        GameDriver.frames(3);
        assertEquals(0, gm.subState);

        // -7 from the stage select goes back to the hub, which shows the record dialog again for
        // the wins above.
        GameDriver.key(-7);
        assertEquals(33, gm.state);
        assertNotNull(gm.dialogPager); // the records set above
        GameDriver.key(-5);
        assertEquals(33, gm.state);
        toSelect(gm);
        play(gm, 1, true);
        assertTrue(Timer.getFlag(gm.completedFlags, 1));
        // Three wins now (stage 2 and stage 0 at difficulty 0, stage 0 at difficulty 1): 3 * 100 /
        // 18 = 16.
        assertEquals(3 * 100 / 18, gm.completion[0]);
        GameDriver.pick(gm.popupPager, "Back to bonus");
        assertEquals(33, gm.state);
    }

    @Test
    void lockedDifficultiesAndStagesRefuse() {
        GameMain gm = GameDriver.openBonus(0);
        toSelect(gm);
        assertTrue(gm.menuPager.skipLines[1] && gm.menuPager.skipLines[2]);
        GameDriver.key(-2);
        assertEquals(0, gm.menuPager.selectedLine);
        GameDriver.key(-4);
        assertEquals(0, GameMain.stage);
        // Setting the selection directly onto a locked line checks that fire also refuses it, and
        // the select screen stays open.
        gm.menuPager.selectedLine = 2;
        GameDriver.key(-5);
        assertEquals(-41, gm.state);
        gm.menuPager.selectedLine = 0;
        GameDriver.key(-5);
        // Starting an encounter (-42) takes the chosen difficulty and frees the preview actor and
        // the side-arrow image.
        assertEquals(-42, gm.state);
        assertEquals(0, gm.difficulty);
        assertNull(gm.previewActor);
        assertNull(gm.sideArrowImage);

        // Side A has nothing unlocked: its hub does not open the stage select.
        gm = GameDriver.boot(false);
        // Player 2 uses side A, which starts at bit 18, so unlocking bit 0 leaves side A with
        // nothing. Flag 11 is set for player 2 as openBonus sets flag 10 for player 1.
        Timer.setFlag(gm.unlockedFlags, 0, true);
        Timer.setFlag(gm.flags, 11, true);
        GameDriver.pick(gm.menuPager, "Bonus");
        GameDriver.until(-40, 20);
        GameDriver.pick(gm.menuPager, "Player 2");
        GameDriver.pick(gm.menuPager, "Play");
        assertEquals(33, gm.state);
        GameDriver.key(-5);
        assertEquals(33, gm.state);
    }

    @Test
    void bonusStaysClosedOnANewSaveAndResetErasesTheSide() {
        // On a fresh save, "Bonus" stays on the main menu (-21).
        GameMain gm = GameDriver.boot(false);
        GameDriver.pick(gm.menuPager, "Bonus");
        assertEquals(-21, gm.state);

        gm = GameDriver.openBonus(0);
        // Bit 0 lies in side B's 0..17 range and bit 18 beyond it; after the reset only the first
        // should be cleared.
        Timer.setFlag(gm.completedFlags, 0, true);
        Timer.setFlag(gm.completedFlags, 18, true);
        gm.completion[0] = 5;
        gm.completion[1] = 5;
        // These values are set so the reset below can be seen zeroing them.
        Constants.bonusHeadStyle = 123;
        gm.bonusBStat0 = 7;
        GameDriver.key(-7);
        GameDriver.until(-40, 20);
        GameDriver.pick(gm.menuPager, "Player 1");
        GameDriver.pick(gm.menuPager, "Reset");
        // Reset passes through state 32 before returning to the player menu.
        assertEquals(32, gm.state);
        GameDriver.until(-40, 5);
        // Only player 1's side is erased: its completed bits, percentage, style, stats and flag
        // 10. The other side's bit 18 and completion, and the unlocked bit 0, stay.
        assertFalse(Timer.getFlag(gm.completedFlags, 0));
        assertTrue(Timer.getFlag(gm.completedFlags, 18));
        assertEquals(0, gm.completion[0]);
        assertEquals(5, gm.completion[1]);
        assertEquals(0, Constants.bonusHeadStyle);
        assertEquals(0, gm.bonusBStat0);
        assertFalse(Timer.getFlag(gm.flags, 10));
        assertTrue(Timer.getFlag(gm.unlockedFlags, 0));
        assertEquals(2, gm.stateStack[0]);

        // The reboot on the kept store shows that the reset itself was saved.
        gm = GameDriver.boot(true);
        assertFalse(Timer.getFlag(gm.completedFlags, 0));
        assertFalse(Timer.getFlag(gm.flags, 10));
    }
}
