import javax.microedition.lcdui.Image;

import static org.junit.jupiter.api.Assertions.fail;

// Runs the game as the MIDlet starts it, one frame per call, with 100 ms frames and keys as the canvas gets them.
final class GameDriver {
    /**
     * This is the one offscreen image every frame paints into, and tests read pixels back from it.
     */
    static Image screen;

    // A fresh game on an empty record store (unless keepSave), started and run to the main menu.
    static GameMain boot(boolean keepSave) {
        // The emulator is shared across the JVM, so a fresh game depends on wiping its in-memory
        // record stores.
        MicroEmuTestSupport.init();
        if (!keepSave) {
            MicroEmuTestSupport.resetRecordStores();
        }
        GameMain.midlet = new GameMIDlet();
        GameMain.splash = null;
        new GameCanvas();
        new GameMain();
        GameCanvas.setShown(true);
        // The screen is sized from GameCanvas.width and height, which are read only after the
        // canvas is built.
        screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        GameMain.instance.start();
        // Up to 400 frames are allowed to reach -20, then fire, then the main menu state -21.
        until(-20, 400);
        key(-5);
        until(-21, 5);
        return GameMain.instance;
    }

    // Bonus mode up to the hub (33) for player 1, side B, whose bits start at 0: these difficulty bits unlocked.
    static GameMain openBonus(int... unlocked) {
        GameMain gm = boot(false);
        for (int i = 0; i < unlocked.length; i++) {
            Timer.setFlag(gm.unlockedFlags, unlocked[i], true);
        }
        Timer.setFlag(gm.flags, 10, true); // customized, so the side popup opens
        pick(gm.menuPager, "Bonus");
        until(-40, 20);
        pick(gm.menuPager, "Player 1");
        until(-46, 1);
        pick(gm.menuPager, "Play");
        until(33, 1);
        return gm;
    }

    static void frame() {
        // Setting lastTime 100 ms back makes every paint see a 100 ms frame, whatever the wall
        // clock says.
        Timer.lastTime = System.currentTimeMillis() - 100;
        GameCanvas.instance.paint(screen.getGraphics());
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    // Runs frames until the game is in the state; fails after max frames.
    static void until(int state, int max) {
        for (int i = 0; i < max; i++) {
            if (GameMain.instance.state == state) {
                return;
            }
            frame();
        }
        // The state set by the last frame is checked here too, so max frames are enough.
        if (GameMain.instance.state != state) {
            fail("state " + GameMain.instance.state + " (sub " + GameMain.instance.subState + "), expected " + state);
        }
    }

    // One key press as the emulator sends it: pressed, a frame, released.
    static void key(int keyCode) {
        // The key is released only after one frame, so the game sees it held for exactly that
        // frame.
        GameCanvas.instance.keyPressed(keyCode);
        frame();
        GameCanvas.instance.keyReleased(keyCode);
    }

    static void keys(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            key(keyCodes[i]);
        }
    }

    // Moves a menu's selection to the item with this label and presses fire.
    static void pick(TextPager pager, String label) {
        // The selection goes back to the top first, with at most one up press per line.
        for (int i = 0; i < pager.lines.length && pager.hasPrevLine(); i++) {
            key(-1);
        }
        // Each step compares the selected line to the exact label, then moves down one.
        for (int i = 0; i < pager.lines.length + 1; i++) {
            if (new String(pager.lines[pager.selectedLine]).equals(label)) {
                key(-5);
                return;
            }
            key(-2);
        }
        fail("no item " + label);
    }
}
