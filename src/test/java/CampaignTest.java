/*
 * End-to-end tests of campaign B, played as player 1 from the main menu. They go through
 * customization (-31), the new game or continue menu (-71), the round map (-91), the encounters
 * (-66 and -61) and the tab screen after a date (-90). Most tests skip ahead by writing per-side
 * progress arrays (stageCleared, stageStatus, stageResults, currentStage, row 1 each) and flags
 * before Play, then check which screen, stage and difficulty the game picks. Encounters are ended
 * at once by the digit-key cheat in encounter.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// The campaign as the player runs it: Play -> Player 1 (campaign B) and on.
class CampaignTest {
    // Main menu -> Play -> Player 1.
    private static GameMain play(GameMain gm) {
        // Play leads to the player menu (-70), where fire takes the first item.
        GameDriver.pick(gm.menuPager, "Play");
        GameDriver.until(-70, 20);
        GameDriver.key(-5);
        return gm;
    }

    // A side already customized, with tutorials off.
    private static GameMain customized(GameMain gm) {
        // Flag 8 is the one customization sets, and flag 22 the one the tutorial choice sets; see
        // the first test.
        Timer.setFlag(gm.flags, 8, true);
        Timer.setFlag(gm.flags, 22, true);
        return gm;
    }

    // Runs the loading encounter and ends it with the cheat 3-1-3-3-7 (won) or 3-1-3-3-9.
    private static void encounter(GameMain gm, int playing, boolean win) {
        // The playing state is a parameter because campaign encounters run as -66, or as -61 in
        // the last part.
        GameDriver.until(playing, 60);
        GameDriver.frames(10);
        GameDriver.keys(51, 49, 51, 51, win ? 55 : 57);
        GameDriver.until(-73, 5);
    }

    @Test
    void firstSideIsCustomizedThenTheFirstDateLeadsToTheNext() {
        GameMain gm = play(GameDriver.boot(false));
        // A fresh save goes straight to customization (-31), with no new game or continue menu.
        GameDriver.until(-31, 20);
        assertTrue(gm.campaignB);
        GameDriver.key(-2);
        // One down press moves from the first category to category 2.
        assertEquals(2, gm.category);
        GameDriver.keys(-5, -4, -5);
        assertEquals(2, gm.subState);
        GameDriver.keys(-2, -5);
        assertEquals(0, gm.subState);
        GameDriver.key(-7);
        GameDriver.until(-75, 10);
        // The default choices give head style bits 9 and 12: 512 | 4096 = 4608.
        assertEquals(1 << 9 | 1 << 12, Constants.headStyle);
        assertTrue(Timer.getFlag(gm.flags, 8));
        GameDriver.keys(-2, -5);
        // The second option on this screen sets flag 22, the one customized() sets to turn
        // tutorials off.
        assertTrue(Timer.getFlag(gm.flags, 22));
        encounter(gm, -66, true);
        GameDriver.until(-65, 5);
        assertEquals(1, GameMain.stage);
        // The first date is recorded as cleared, and both the stage and the side's current stage
        // move on to 1.
        assertEquals(1, gm.stageCleared[1][0]);
        assertEquals(1, gm.currentStage[1]);
        // Winning the first campaign date unlocks bonus bit 0, stage 0 at difficulty 0.
        assertTrue(Timer.getFlag(gm.unlockedFlags, 0));
    }

    @Test
    void newGameResetsTheSideAndGoesToCustomization() {
        GameMain gm = customized(GameDriver.boot(false));
        gm.currentStage[1] = 4;
        Constants.headStyle = 5;
        play(gm);
        // Because the side has progress, Play now shows the new game or continue menu (-71).
        assertEquals(-71, gm.state);
        GameDriver.pick(gm.menuPager, "New game");
        GameDriver.until(-31, 20);
        // "New game" clears the side's stage, customization flag and packed choices before opening
        // customization again.
        assertEquals(0, gm.currentStage[1]);
        assertFalse(Timer.getFlag(gm.flags, 8));
        assertEquals(0, gm.packedChoices[0]);
        // -8 leaves customization on this path; the campaign then continues to -75.
        GameDriver.key(-8);
        GameDriver.until(-75, 10);
        assertEquals(2, gm.stateStack[0]);
    }

    @Test
    void mapChoosesTheSecondRoundAndPlaysItAtDifficultyOne() {
        GameMain gm = customized(GameDriver.boot(false));
        // Six cleared stages with currentStage 6 make "Continue" open the round map (-91).
        for (int i = 0; i < 6; i++) {
            gm.stageCleared[1][i] = 1;
        }
        gm.currentStage[1] = 6;
        GameDriver.pick(play(gm).menuPager, "Continue");
        GameDriver.until(-91, 5);
        // Waits at most ten frames for the map's opening phase (subState 10) to end.
        for (int i = 0; i < 10 && gm.subState == 10; i++) {
            GameDriver.frame();
        }
        assertEquals(11, gm.subState);
        // These picks take the map from subState 11 to 13, and the next fire confirms them
        // (subState 30).
        GameDriver.keys(-5, -2, -2, -5, -2, -5);
        assertEquals(13, gm.subState);
        GameDriver.key(-5);
        assertEquals(30, gm.subState);
        // After the picks, entries 0 and 3 hold status 2 and entry 1 holds 1.
        assertEquals(2, gm.stageStatus[1][0]);
        assertEquals(1, gm.stageStatus[1][1]);
        assertEquals(2, gm.stageStatus[1][3]);
        GameDriver.key(-5);
        assertEquals(-65, gm.state);
        assertEquals(1, gm.difficulty);
        // The date started from the map is stage 3, played at difficulty 1.
        assertEquals(3, GameMain.stage);
    }

    @Test
    void tabScreenFollowsASecondRoundDateAndGoesOnToTheNext() {
        GameMain gm = customized(GameDriver.boot(false));
        for (int i = 0; i < 6; i++) {
            gm.stageCleared[1][i] = 1;
            // Statuses already set (2 for the first three entries) make the map skip choosing and
            // open at subState 30 after six frames.
            gm.stageStatus[1][i] = (byte) (i < 3 ? 2 : 1);
        }
        gm.currentStage[1] = 6;
        GameDriver.pick(play(gm).menuPager, "Continue");
        GameDriver.until(-91, 5);
        GameDriver.frames(6);
        assertEquals(30, gm.subState);
        GameDriver.key(-5);
        encounter(gm, -66, false);
        GameDriver.until(-90, 5);
        // The lost date is recorded as result 2 in the first entry.
        assertEquals(2, gm.stageResults[1][0]);
        GameDriver.frames(5);
        assertEquals(1, gm.subState);
        GameDriver.key(-4);
        assertEquals(1, gm.activeTab);
        assertTrue(new String(gm.tabPager.lines[0]).startsWith("Talk"));
        // The tab bodies are light: black text, no shadow.
        assertTrue(gm.tabPager.font == GameMain.fonts[2].data && gm.tabPager.shadowFont == null);
        // Two presses back from tab 1 go to tab 0 and then wrap round to tab 3.
        GameDriver.key(-3);
        GameDriver.key(-3);
        assertEquals(3, gm.activeTab);
        GameDriver.key(-5);
        // Fire on the last tab starts the next date: stage 1 at difficulty 1.
        assertEquals(-65, gm.state);
        assertEquals(1, GameMain.stage);
        assertEquals(1, gm.difficulty);
    }

    @Test
    void continueAfterARestartResumesWithTheCustomizationKept() {
        GameMain gm = play(GameDriver.boot(false));
        GameDriver.until(-31, 20);
        GameDriver.keys(-5, -2, -5, -7);
        GameDriver.until(-75, 10);
        // The style chosen here is kept to compare after the reboot.
        int style = Constants.headStyle;
        assertTrue(style != 0);
        GameDriver.keys(-2, -5);
        encounter(gm, -66, true);
        GameDriver.until(-65, 5);

        // Rebooting on the kept store brings back both the progress and the head style.
        gm = play(GameDriver.boot(true));
        assertEquals(-71, gm.state);
        assertEquals(style, Constants.headStyle);
        GameDriver.pick(gm.menuPager, "Continue");
        // "Continue" starts the next date at once (-65), with no map: stage 1 at difficulty 0.
        assertEquals(-65, gm.state);
        assertEquals(1, GameMain.stage);
        assertEquals(0, gm.difficulty);
    }

    @Test
    void lastPartIsReachedFromTheMapAndCompletesTheCampaign() {
        GameMain gm = customized(GameDriver.boot(false));
        for (int i = 0; i < 6; i++) {
            gm.stageCleared[1][i] = 1;
            gm.stageStatus[1][i] = (byte) (i < 3 ? 2 : 1);
            // The first three entries get results 1, 2 and 1; the rest stay 0.
            gm.stageResults[1][i] = (byte) (i < 3 ? 1 + i % 2 : 0);
        }
        gm.currentStage[1] = 6;
        // With flag 25 set and these results, the map opens on its result view (subState 31) with
        // winLine 1.
        Timer.setFlag(gm.flags, 25, true);
        GameDriver.pick(play(gm).menuPager, "Continue");
        GameDriver.until(-91, 5);
        GameDriver.frames(6);
        assertEquals(31, gm.subState);
        assertNotNull(gm.resultPager);
        assertEquals(1, gm.winLine);
        GameDriver.key(-5);
        // Fire there moves the side to world 1 and on to state -83.
        assertEquals(1, gm.currentWorld[1]);
        GameDriver.until(-83, 10);
        GameDriver.keys(-2, -5);
        assertEquals(-84, gm.state);
        assertEquals(1, GameMain.stage);
        // The note is wider than its box, so it scrolls.
        assertTrue(gm.detailNotes.marquee);
        // The scrolling note also takes the input focus.
        assertTrue(GameMain.focusPager == gm.detailNotes);
        GameDriver.key(-5);
        assertNotNull(gm.sidePager);
        // These presses lead to the last part's encounter (-60), played at difficulty 2.
        GameDriver.keys(-4, -3, -5);
        assertEquals(-60, gm.state);
        assertEquals(2, gm.difficulty);
        // The last encounter runs as -61, then passes through -111 before the closing screen
        // (-48).
        encounter(gm, -61, true);
        GameDriver.until(-111, 5);
        GameDriver.key(-5);
        GameDriver.until(-48, 10);
        assertEquals(2, gm.currentWorld[1]);
        assertEquals("Campaign complete!", new String(gm.detailNotes.lines[0]));
        // Stage 1's cleared entry holds 1 above its two low bits.
        assertEquals(1, gm.stageCleared[1][1] >> 2);
        GameDriver.key(-5);
        // Fire on "Campaign complete!" returns to the player menu (-70).
        GameDriver.until(-70, 20);
    }
}
