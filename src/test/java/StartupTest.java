/*
 * Boots the game and checks the first menu and the exit popup. It also checks that buildMenu lists
 * an item guarded by nested conditions from a hand-built script pack. The static
 * GameMain.scriptPack is swapped for that test and put back afterwards.
 */
import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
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
        assertEquals(2, gm.menuPager.selectedLine);
    }

    @Test
    void exitPopupAsksYesOrNo() {
        GameMain gm = GameDriver.boot(false);
        GameDriver.key(-8);
        assertEquals(-12, gm.state);
        assertEquals(1, gm.popupPager.selectedLine);
        GameDriver.key(-5);
        assertEquals(-21, gm.state);
        GameDriver.keys(-8, -1, -5);
        assertEquals(-2, gm.state);
        assertTrue(!GameCanvas.shown);
    }

    // A menu (type 4, offset 0) whose item (19, at 10) stands behind two passing showif ops (24, at 20 and 30).
    @Test
    void menuItemBehindNestedConditionsIsListed() {
        GameMain gm = GameDriver.boot(false);
        short[] index = new short[26];
        for (int i = 4; i < 26; i++) {
            // Entries 4-18 hold 10, 19-23 hold 20 and 24-25 hold 40, while 0-3 stay 0.
            index[i] = (short) (i < 19 ? 10 : i < 24 ? 20 : 40);
        }
        byte[] ops = {1, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 'D', 'e', 'e', 'p', 0, 0, 0, 0, 0,
                1, 0, 30, 2, 1, 0, 0, 0, 0, 0, 1, 0, 10, 2, 1};
        // The pack is static, so it is restored in finally for tests that run later.
        Resource pack = GameMain.scriptPack;
        GameMain.scriptPack = new Resource(0, new BinaryBuffer(ops, 0, ops.length));
        gm.scriptIndex = index;
        gm.scriptBase = 0;
        Timer.setFlag(gm.flags, 2, true);
        try {
            // The preemptive 5-second limit makes a walk of the nested conditions that never ends
            // fail the test rather than hang it.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> gm.buildMenu(0));
        } finally {
            GameMain.scriptPack = pack;
        }
        assertEquals(1, gm.menuItems.length);
        assertEquals("Deep", gm.menuItems[0].name);
    }
}
