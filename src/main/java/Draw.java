import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The current drawing target and text state, shared by all screens.
public final class Draw {
    /**
     * Every draw is anchored at the top-left corner.
     */
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    private static Graphics target;

    public static Font font;
    public static Font shadowFont;
    public static boolean shadowEnabled;
    public static int shadowOffsetX;
    public static int shadowOffsetY;
    public static int scale;
    public static int style;

    public static Graphics graphics() {
        return target;
    }

    // Returns the previous target so callers can restore it.
    public static Graphics setGraphics(Graphics g) {
        Graphics previous = target;
        target = g;
        return previous;
    }

    public static void drawImage(Resource r, int x, int y) {
        target.drawImage((Image) r.data, x, y, TOP_LEFT);
    }

    // transform is a Sprite.TRANS_* value. The source region is clipped to the
    // image first (LevelScreen asks for x = -1); the cut-off part shifts the
    // destination according to where that edge lands after the transform.
    public static void drawRegion(Resource r, int sx, int sy, int w, int h, int transform, int x, int y) {
        Image image = (Image) r.data;
        // Example: sx -1 with w 10 gives cutLeft 1, so 9 columns from source x 0 are drawn one
        // pixel further right under TRANS_NONE.
        int cutLeft = Math.max(0, -sx);
        int cutTop = Math.max(0, -sy);
        int cutRight = Math.max(0, sx + w - image.getWidth());
        int cutBottom = Math.max(0, sy + h - image.getHeight());
        w -= cutLeft + cutRight;
        h -= cutTop + cutBottom;
        // A region wholly outside the image draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        switch (transform) {
            case 0: // TRANS_NONE
                x += cutLeft;
                y += cutTop;
                break;
            case 1: // TRANS_MIRROR_ROT180
                x += cutLeft;
                y += cutBottom;
                break;
            // Mirroring puts the cut-off left edge on the right, so the right cut shifts x
            // instead.
            case 2: // TRANS_MIRROR
                x += cutRight;
                y += cutTop;
                break;
            case 3: // TRANS_ROT180
                x += cutRight;
                y += cutBottom;
                break;
            case 4: // TRANS_MIRROR_ROT270
                x += cutTop;
                y += cutLeft;
                break;
            case 5: // TRANS_ROT90
                x += cutBottom;
                y += cutLeft;
                break;
            case 6: // TRANS_ROT270
                x += cutTop;
                y += cutRight;
                break;
            default: // TRANS_MIRROR_ROT90
                x += cutBottom;
                y += cutRight;
                break;
        }
        target.drawRegion(image, sx + cutLeft, sy + cutTop, w, h, transform, x, y, TOP_LEFT);
    }

    // Draws with f's own coloured strip, top-left at (x, y).
    public static void drawString(Font f, char[] text, int off, int len, int x, int y) {
        Font.Glyphs table = f.glyphs;
        for (int i = off; i < off + len; i++) {
            int advance = f.charWidth(text[i]);
            if (advance > 0) {
                int glyph = f.indexOf(text[i]);
                // Draws from f's own strip, not Draw.font, and draws no shadow. Characters with
                // zero advance are skipped.
                target.drawRegion(f.image, table.offsets[glyph], 0, advance, f.height, 0, x, y, TOP_LEFT);
                x += advance;
            }
        }
    }

    public static int stringWidth(char[] t, int off, int len) {
        // Measures with Draw.font, which callers must set first.
        return font.stringWidth(t, off, len);
    }

    public static int fontHeight() {
        return font.height;
    }
}
