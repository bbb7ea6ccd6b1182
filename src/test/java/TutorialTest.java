import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Tutorials: the first encounter's yes/no, the tutorial encounter, skipping it, and switching them off.
class TutorialTest {
    // Play -> Player 1 (already customized) -> Continue, up to the first encounter's question.
    static GameMain firstEncounter(GameMain gm) {
        Timer.setFlag(gm.flags, 8, true);
        GameDriver.pick(gm.menuPager, "Play");
        GameDriver.until(-70, 20);
        GameDriver.key(-5);
        GameDriver.pick(gm.menuPager, "Continue");
        assertEquals(-75, gm.state);
        return gm;
    }

    @Test
    void tutorialRunsOnceAndNotAgainAfterARestart() {
        GameMain gm = firstEncounter(GameDriver.boot(false));
        GameDriver.key(-5);
        GameDriver.until(-121, 60);
        assertTrue(gm.battle.isTutorial);
        assertEquals(0, gm.battle.tutorialId);
        assertTrue(Timer.getFlag(gm.flags, 19));
        // Capped at 3000 presses so a tutorial that never ends fails at the next until() instead
        // of hanging the test.
        for (int i = 0; i < 3000 && gm.state == -121; i++) {
            // Alternates 49 with -5 only while a battle scene exists; otherwise -5 keeps advancing
            // the dialog.
            GameDriver.key(gm.battleScene != null && i % 2 == 0 ? 49 : -5);
        }
        GameDriver.until(-66, 80);
        assertFalse(gm.battle.isTutorial);
        assertFalse(Timer.getFlag(gm.flags, 19));
        // Flag 19 is set only while the tutorial runs, and flag 23 stays set once it has finished.
        assertTrue(Timer.getFlag(gm.flags, 23));

        // The second boot passes true, and the same path must now reach -66 with no tutorial.
        gm = firstEncounter(GameDriver.boot(true));
        GameDriver.key(-5);
        GameDriver.until(-66, 60);
        assertFalse(gm.battle.isTutorial);
    }

    @Test
    void skipLeavesTheTutorialForTheScreenThatStartedIt() {
        GameMain gm = firstEncounter(GameDriver.boot(false));
        GameDriver.key(-5);
        GameDriver.until(-121, 60);
        GameDriver.key(-7);
        assertEquals(-68, gm.state);
        GameDriver.pick(gm.menuPager, "Skip tutorial");
        // Skipping returns to -65 here but to -90 from the tab-screen tutorial, so the target
        // depends on where the tutorial started.
        assertEquals(-65, gm.state);
        GameDriver.until(-66, 60);
        assertFalse(gm.battle.isTutorial);
    }

    @Test
    void switchedOffNoTutorialStarts() {
        GameMain gm = GameDriver.boot(false);
        GameDriver.pick(gm.menuPager, "Options");
        GameDriver.keys(-5, -7);
        assertTrue(Timer.getFlag(gm.flags, 22));
        firstEncounter(gm);
        GameDriver.keys(-2, -5);
        GameDriver.until(-66, 60);
        assertFalse(gm.battle.isTutorial);
        GameDriver.frames(10);
        GameDriver.keys(51, 49, 51, 51, 55);
        GameDriver.until(-65, 20);
        GameDriver.until(-66, 60);
        assertEquals(1, GameMain.stage);
        // Flag 23 stays clear because the tutorial never ran, even though stage 1 was reached.
        assertFalse(Timer.getFlag(gm.flags, 23));
    }

    static boolean offers(TextPager menu, String label) {
        for (int i = 0; i < menu.lines.length; i++) {
            // Menu lines are not Strings, so each one is converted before comparing.
            if (new String(menu.lines[i]).equals(label)) {
                return true;
            }
        }
        return false;
    }

    // A second-round date with its pause menu and help, then the tab-screen tutorial's pause menu.
    @Test
    void pauseMenuAfterADateStillOffersSkipInTheNextTutorial() {
        GameMain gm = GameDriver.boot(false);
        Timer.setFlag(gm.flags, 8, true);
        Timer.setFlag(gm.flags, 25, true);
        Timer.setFlag(gm.flags, 26, true);
        for (int i = 0; i < 6; i++) {
            gm.stageCleared[1][i] = 1;
            gm.stageStatus[1][i] = (byte) (i < 3 ? 2 : 1);
        }
        gm.currentStage[1] = 6;
        GameDriver.pick(gm.menuPager, "Play");
        GameDriver.until(-70, 20);
        GameDriver.key(-5);
        GameDriver.pick(gm.menuPager, "Continue");
        GameDriver.until(-91, 5);
        GameDriver.frames(6);
        GameDriver.key(-5);
        GameDriver.until(-66, 60);
        GameDriver.key(-7);
        // The date's pause menu has no skip entry; the later tutorial's menu must still have one.
        assertFalse(offers(gm.menuPager, "Skip tutorial"));
        GameDriver.pick(gm.menuPager, "Help");
        GameDriver.keys(-5, -7, -7);
        GameDriver.pick(gm.menuPager, "Resume");
        assertEquals(-66, gm.state);
        // Resuming after Help must leave no dialog behind.
        assertNull(gm.dialogPager);
        GameDriver.frames(10);
        GameDriver.keys(51, 49, 51, 51, 57);
        GameDriver.until(-121, 80);
        assertEquals(1, gm.tutorialId);
        GameDriver.key(-7);
        GameDriver.pick(gm.menuPager, "Skip tutorial");
        assertEquals(-90, gm.state);
    }
}
