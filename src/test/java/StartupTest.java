import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupTest {
    @Test
    void startsToTheMainMenuAndAChoiceReachesItsState() {
        GameMain gm = GameDriver.boot(false);
        assertEquals("Play", new String(gm.menuPager.lines[0]));
        assertEquals(6, gm.menuPager.lines.length);
        GameDriver.pick(gm.menuPager, "Options");
        assertEquals(2, gm.state);
        GameDriver.key(-7);
        assertEquals(-21, gm.state);
        assertNull(gm.popupPager);
        assertEquals(2, gm.menuPager.pageIndex);
    }

    @Test
    void exitPopupAsksYesOrNo() {
        GameMain gm = GameDriver.boot(false);
        GameDriver.key(-8);
        assertEquals(-12, gm.state);
        assertEquals(1, gm.popupPager.pageIndex);
        GameDriver.key(-5);
        assertEquals(-21, gm.state);
        GameDriver.keys(-8, -1, -5);
        assertEquals(-2, gm.state);
        assertTrue(!GameCanvas.shown);
    }
}
