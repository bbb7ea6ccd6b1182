import javax.microedition.lcdui.Image;

// Bitmap font read from f.fpak:
//   u8 height, u16 N, N x {u16 charCode, u8 advance} sorted by code,
//   then a PNG strip holding the N glyph cells left to right
//   (cell i starts at the sum of the earlier advances; each advance
//   includes a 1-px gap after the glyph).
public final class Font {
    // Colour-independent metrics; GameMain shares one instance between fonts.
    static final class Glyphs {
        char[] codes;
        int[] offsets;
        byte[] advances;
    }

    private static boolean keepColours;
    private static int nextColour = 0xFFFFFF;

    public int height;
    public Glyphs glyphs;

    // This font's own strip, in its own colour.
    Image image;

    // The colour (or, with setMode(true), the file's own colours) used by the next load.
    public static void setMode(boolean b) {
        // Both settings are read only by the next constructor; fonts already built keep their
        // image.
        keepColours = b;
    }

    public static void setColor(int r, int g, int b) {
        nextColour = (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    Font(BinaryBuffer file) {
        // The height is read unsigned, 0-255.
        height = file.readByte() & 0xFF;
        int count = file.readUnsignedShort();
        Glyphs table = new Glyphs();
        table.codes = new char[count];
        table.offsets = new int[count];
        table.advances = new byte[count];
        int x = 0;
        for (int i = 0; i < count; i++) {
            table.codes[i] = (char) file.readUnsignedShort();
            table.advances[i] = file.readByte();
            table.offsets[i] = x;
            // Offsets are running sums of the unsigned advances: advances 4, 6 and 5 give offsets
            // 0, 4 and 10.
            x += table.advances[i] & 0xFF;
        }
        glyphs = table;

        // The PNG is the rest of the buffer, from position to limit.
        Image strip = Image.createImage(file.data, file.position, file.limit - file.position);
        if (keepColours) {
            image = strip;
        } else {
            int w = strip.getWidth();
            int h = strip.getHeight();
            int[] pixels = new int[w * h];
            strip.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                // Keeps each pixel's alpha and replaces its colour, so the strip draws in the
                // single colour last set.
                pixels[i] = (pixels[i] & 0xFF000000) | nextColour;
            }
            image = Image.createRGBImage(pixels, w, h, true);
        }
    }

    // Index of c in the glyph table, or -1.
    int indexOf(char c) {
        char[] codes = glyphs.codes;
        int lo = 0;
        int hi = codes.length - 1;
        while (lo <= hi) {
            // Needs codes sorted ascending, as the file stores them.
            int mid = (lo + hi) >>> 1;
            if (codes[mid] < c) {
                lo = mid + 1;
            } else if (codes[mid] > c) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    // Advance of c including the 1-px gap; 0 for '\n', the soft hyphen 173
    // and characters the font lacks.
    public int charWidth(char c) {
        if (c == '\n' || c == 173) {
            return 0;
        }
        int i = indexOf(c);
        return i < 0 ? 0 : glyphs.advances[i] & 0xFF;
    }

    public int stringWidth(char[] t, int off, int len) {
        int width = 0;
        for (int i = off; i < off + len; i++) {
            width += charWidth(t[i]);
        }
        return width;
    }
}
