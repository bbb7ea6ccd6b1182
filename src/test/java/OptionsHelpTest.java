/*
 * Drives the booted game through its Options, Help and About pages by picking menu lines and
 * sending key codes. After each step it asserts the state number, the pager text and flag 22. The
 * soft-key test reads screen pixels through softkeyBar to check that the bottom bar stays
 * unchanged while frames run.
 */
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OptionsHelpTest {
    @Test
    void tutorialToggleFlipsFlagAndLabelAndSurvivesARestart() {
        GameMain gm = GameDriver.boot(false);
        GameDriver.pick(gm.menuPager, "Options");
        // Before any toggle, flag 22 is clear and the popup's first line reads "Tutorials: on";
        // key -5 sets the flag and rewrites the label while the state stays 2.
        assertFalse(Timer.getFlag(gm.flags, 22));
        assertEquals("Tutorials: on", new String(gm.popupPager.lines[0]));
        GameDriver.key(-5);
        assertEquals(2, gm.state);
        assertTrue(Timer.getFlag(gm.flags, 22));
        assertEquals("Tutorials: off", new String(gm.popupPager.lines[0]));
        GameDriver.key(-7);
        assertEquals(-21, gm.state);

        // The second boot passes true and must find flag 22 still set, so the label opens as
        // "off".
        gm = GameDriver.boot(true);
        assertTrue(Timer.getFlag(gm.flags, 22));
        GameDriver.pick(gm.menuPager, "Options");
        assertEquals("Tutorials: off", new String(gm.popupPager.lines[0]));
    }

    @Test
    void helpPageScrollsToItsEndBeforeOkLeavesIt() {
        GameMain gm = GameDriver.boot(false);
        GameDriver.pick(gm.menuPager, "Help");
        assertEquals(3, gm.state);
        GameDriver.key(-5);
        assertEquals(50, gm.state);
        // The first -5 opens page 50 with more to scroll, and a second -5 keeps it there until the
        // end is reached.
        assertTrue(gm.dialogPager.canAdvance());
        GameDriver.key(-5);
        assertEquals(50, gm.state);
        // Capped at 40 presses, so a pager that never reaches its end fails the assert below
        // instead of looping forever.
        for (int i = 0; i < 40 && gm.dialogPager.canAdvance(); i++) {
            GameDriver.key(-2);
        }
        assertFalse(gm.dialogPager.canAdvance());
        // Key -1 moves back off the end, and one -2 returns to it before -5 leaves to state 3.
        GameDriver.key(-1);
        assertTrue(gm.dialogPager.canAdvance());
        GameDriver.key(-2);
        GameDriver.key(-5);
        assertEquals(3, gm.state);
        GameDriver.key(-7);
        assertEquals(-21, gm.state);
        assertEquals(3, gm.menuPager.selectedLine);
    }

    @Test
    void aboutTextCarriesTheJadNameAndVersion() {
        GameMain gm = GameDriver.boot(false);
        GameDriver.pick(gm.menuPager, "About");
        assertEquals(4, gm.state);
        String about = new String(gm.dialogPager.lines[0]);
        assertTrue(about.indexOf("Encounter") >= 0 && about.indexOf("1.0.0") >= 0, about);
        GameDriver.key(-8);
        assertEquals(-21, gm.state);
    }

    /**
     * Copies the bottom softkeyBarHeight rows of the screen at full width into a row-major array
     * with stride GameCanvas.width.
     */
    static int[] softkeyBar() {
        int h = GameMain.softkeyBarHeight;
        int[] rgb = new int[GameCanvas.width * h];
        GameDriver.screen.getRGB(rgb, 0, GameCanvas.width, 0, GameCanvas.height - h, GameCanvas.width, h);
        return rgb;
    }

    // The page's frame is redrawn every blink and scroll; the labels drawn when the page opened must stay.
    @Test
    void aboutAndHelpPagesKeepTheirSoftKeyLabels() {
        GameMain gm = GameDriver.boot(false);
        GameDriver.pick(gm.menuPager, "About");
        int[] labels = softkeyBar();
        GameDriver.frames(20);
        assertArrayEquals(labels, softkeyBar());
        GameDriver.key(-7);
        GameDriver.pick(gm.menuPager, "Help");
        GameDriver.key(-5);
        assertEquals(50, gm.state);
        for (int i = 0; i < 40 && gm.dialogPager.canAdvance(); i++) {
            GameDriver.key(-2);
        }
        labels = softkeyBar();
        GameDriver.frames(20);
        assertArrayEquals(labels, softkeyBar());
    }
}
