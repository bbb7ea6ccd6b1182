/*
 * Creates and shows the canvas, starts the game and runs the canvas on its own thread on the first
 * startApp; later startApp calls, pauseApp and destroyApp only set static canvas flags.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
    private GameCanvas canvas;

    public final void startApp() {
        // A non-null canvas means setup already ran, so this call is a resume.
        if (canvas != null) {
            GameCanvas.paused = false;
            return;
        }
        GameMain.midlet = this;
        canvas = new GameCanvas();
        new GameMain();
        Display.getDisplay(this).setCurrent(canvas);
        GameMain.instance.start();
        new Thread(canvas).start();
    }

    public final void pauseApp() {
        GameCanvas.paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
    }
}
