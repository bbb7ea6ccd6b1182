/*
 * Drives a full-screen game loop: run repaints and waits for the paint to finish, then sleeps
 * whatever is left of frameDelay, counted from Timer.lastTime. Each paint advances Timer, caps the
 * frame delta, calls GameMain.update and then GameMain.paint. Key events set the static keyState
 * and gameAction, which the next update reads; gameAction is cleared after each update. All of
 * this state is static so other classes can read it, and the constructor publishes the canvas as
 * instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{

    public static int width;
    public static int height;
    /**
     * Counts the early frames in which the screen size is measured again; it stops at 10.
     */
    public static byte initFrames;
    public static GameCanvas instance = null;
    public static boolean paused = false;
    public static boolean running = true;
    private static boolean notShown = false;
    public int sleepTime;

    public static int gameAction;
    public static short keyState = 0;
    public static int lastKeyCode;
    public static boolean shown = false;
    public static boolean frameCapHit = false;

    public static boolean hidden = false;
    /**
     * Target frame period in milliseconds; the constructor sets it to 60.
     */
    public static int frameDelay;


    public GameCanvas() {
        setFullScreenMode(true);

        instance = this;

        frameDelay = 60;


        paused = false;

        width = getWidth();
        height = getHeight();

    }

    public final void paint(Graphics graphics) {
        Timer.update();
        // A gap over 500 ms is cut to 500 so one frame cannot jump the game too far; a gap over
        // 3000 ms also marks the game hidden.
        if (Timer.delta > 500)
        {
            if (Timer.delta > 3000)
                hidden = true;

            Timer.delta = 500;
            frameCapHit = true;
        }
        // Some devices report the final screen size only after the first frames
        if (initFrames < 10)
        {
            width = (short) getWidth();
            short height = (short)getHeight();
            // Height only grows, taking the larger of the canvas height and the clip height.
            if (height > GameCanvas.height)
                GameCanvas.height = height;

            short height2 = (short) graphics.getClipHeight();
            if (height2 > GameCanvas.height)
                GameCanvas.height = height2;

            initFrames++;
        }

        GameMain.instance.update();
        // Cleared after update so that a press is handled in one frame and not again in the next.
        gameAction = 0;

        Draw.setGraphics(graphics);

        graphics.setClip(0,0, width , height);
        GameMain.instance.paint(graphics);
    }

    public final void run() {
        while (GameCanvas.running) {
            if (!GameCanvas.notShown && !GameCanvas.paused) {
                repaint();

                // Waits for paint to finish, so the sleep below measures time after the frame is
                // drawn.
                serviceRepaints();
            }

            // Example: with frameDelay 60 and Timer.lastTime 20 ms ago, the thread sleeps 40 ms; a
            // negative result skips the sleep.
            sleepTime = (int) (frameDelay - (System.currentTimeMillis() - Timer.lastTime));
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ex) {
                }
            }
            // Checked after the sleep, so painting stops on the next pass once the canvas is no
            // longer shown.
            notShown = !isShown();
        }
    }

    private int mapKeyToGameAction(int keyCode)
    {
        int gameAction = 0;
        try {
            // getGameAction can throw for codes the device does not map; such keys give 0.
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
        }
        switch (gameAction)
        {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.FIRE:
                break;
            default:
                gameAction = 0;
                break;
        }
        return gameAction;
    }

    public final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;

        // Number keys 2, 4, 5, 6 and 8 act as directions and fire, while the other number keys,
        // star and hash set keyState bits directly. The rest of the codes are matched in both
        // signs; -6 and -7 pass through as gameAction, and several others become 97.
        switch (keyCode)
        {
            case 48: keyState = 0; break;
            case 49: keyState = 128; break;
            case 50: gameAction = Canvas.UP; break;
            case 51: keyState = 256; break;
            case 52: gameAction = Canvas.LEFT; break;
            case 53: gameAction = Canvas.FIRE; break;
            case 54: gameAction = Canvas.RIGHT; break;
            case 55: keyState = 512; break;
            case 56: gameAction = Canvas.DOWN; break;
            case 57: keyState = 1024; break;
            case 42: keyState = -32768; break;
            case 35: keyState = 1; break;

            case -1:
            case 1: gameAction = Canvas.UP; break;
            case -2:
            case 2: gameAction = Canvas.DOWN; break;
            case -3:
            case 3: gameAction = Canvas.LEFT; break;
            case -4:
            case 4: gameAction = Canvas.RIGHT; break;
            case -5:
            case 5: gameAction = Canvas.FIRE; break;

            case -6:
            case 6: gameAction = -6; break;
            case -7:
            case 7: gameAction = -7; break;
            case -8:
            case 8: gameAction = 97; break;

            case -11:
            case 11: gameAction = 97; break;
            case -16:
            case 16: gameAction = 97; break;
            case -19:
            case 19: gameAction = 97; break;
        }

        // A direction or fire action overwrites keyState, so only the latest key is held, not a
        // combination.
        switch (gameAction)
        {
            case Canvas.UP: keyState = 8; break;
            case Canvas.LEFT: keyState = 2; break;
            case Canvas.RIGHT: keyState = 4; break;
            case Canvas.DOWN: keyState = 16; break;
            case Canvas.FIRE: keyState = 64; break;
        }
        if (paused)
        {
            repaint();
        }
    }

    public final void keyReleased(int keyCode) {
        // The release is matched through mapKeyToGameAction, not the code table in keyPressed.
        int action = mapKeyToGameAction(keyCode);

        boolean keyReleased = false;

        // Direction states are cleared only by their own key; any other state is cleared by every release
        if (keyState == 2)
        {
            keyReleased = action == Canvas.LEFT;
        }
        else if (keyState == 4)
        {
            keyReleased = action == Canvas.RIGHT;
        }
        else if (keyState == 8)
        {
            keyReleased = action == Canvas.UP;
        }
        else if (keyState == 16)
        {
            keyReleased = action == Canvas.DOWN;
        }
        else
        {
            keyReleased = true;
        }

        if(keyReleased)
            keyState = 0;

    	if(paused)
    		repaint();
    }

    public final void hideNotify()
    {
        // hidden is set only here and in paint; showNotify does not clear it.
        if(!hidden)
        {
            hidden = true;
            setShown(false);
        }
    }

    public final void showNotify()
    {
        setShown(true);
    }


    public static void setShown(boolean value)
    {
        if (shown != value)
            shown = value;
    }

}
