/*
 * Unit tests of the low-level helpers under MicroEmulator: resource loading with palette
 * recolouring and shared release, the bit flags and string and short readers in Timer and
 * BinaryBuffer, TextPager's scrolling of wrapped selectable lists and its marquee timing, and Font
 * measuring and drawing. The @BeforeAll hook starts the emulator once, because Image creation
 * needs a current MIDlet. Each test releases what it loads, so shared resource entries do not leak
 * into the next test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoreTest {
    // Test data from tools/MakeTestImage.java: image 9000 is indexed, 9001 and 9002 are palettes.
    private static final int IMAGE = 9000;

    @BeforeAll
    static void setUp() {
        MicroEmuTestSupport.init();
    }

    /**
     * Reads the ARGB value of one pixel at (x, 0) of a loaded image resource.
     */
    private static int pixel(Resource r, int x) {
        int[] argb = new int[1];
        ((Image) r.data).getRGB(argb, 0, 1, x, 0, 1, 1);
        return argb[0];
    }

    @Test
    void packedIdRecoloursThePalette() {
        Resource plain = ResourceLoader.load(IMAGE, 1);
        // A palette id in the high 16 bits repaints the image in the low 16: 9001 << 16 | 9000 =
        // 589898536. The plain load and the two recoloured loads give different pixels.
        Resource red = ResourceLoader.load(9001 << 16 | IMAGE, 1);
        Resource longer = ResourceLoader.load(9002 << 16 | IMAGE, 1);
        assertEquals(0xFF808080, pixel(plain, 2));
        assertEquals(0xFF0000FF, pixel(red, 2));
        assertEquals(0xFFFFFF00, pixel(red, 3));
        assertEquals(0xFF778899, pixel(longer, 2));
        // Each variant is released by its own packed id, since each is cached under it.
        ResourceLoader.release(plain.id);
        ResourceLoader.release(red.id);
        ResourceLoader.release(longer.id);
    }

    @Test
    void releaseKeepsASharedImageUntilTheLastUse() {
        // Two loads of one id return the same Resource object, so it takes two releases to drop
        // it.
        Resource first = ResourceLoader.load(IMAGE, 1);
        Resource second = ResourceLoader.load(IMAGE, 1);
        assertSame(first, second);
        // The first release returns null and leaves the entry findable.
        assertEquals(null, ResourceLoader.release(IMAGE));
        assertSame(first, ResourceLoader.find(IMAGE));
        ResourceLoader.release(IMAGE);
        assertEquals(null, ResourceLoader.find(IMAGE));
        Resource again = ResourceLoader.load(IMAGE, 1);
        // After the last release a new load builds a new image rather than reusing the old one.
        assertNotSame(first.data, again.data);
        assertTrue(first.data instanceof Image);
        ResourceLoader.release(IMAGE);
    }

    @Test
    void flagsAndStringsReadBackThroughTimer() {
        byte[] flags = Timer.createFlags(29);
        // 29 bits need ceil(29 / 8) = 4 bytes; bit 28 is in the last byte.
        assertEquals(4, flags.length);
        Timer.setFlag(flags, 28, true);
        Timer.setFlag(flags, 3, true);
        // Clearing a set bit is checked along with setting one.
        Timer.setFlag(flags, 3, false);
        assertTrue(Timer.getFlag(flags, 28));
        assertFalse(Timer.getFlag(flags, 3));

        byte[] bytes = {'Y', 'e', 's', 0, 'N', (byte) 0xE9};
        BinaryBuffer b = new BinaryBuffer(bytes, 0, bytes.length);
        // The first read stops at the zero byte and consumes it, so the offset moves to 4, one
        // past the terminator.
        assertEquals("Yes", Timer.readString(b, null).toString());
        assertEquals(4, b.getOffset());
        // The second string has no terminator and ends with the buffer; byte 0xE9 reads as U+00E9.
        assertEquals("N\u00e9", Timer.readString(b, new StringBuffer()).toString());

        byte[] shorts = {(byte) 0x80, 1, (byte) 0xFF, (byte) 0xFE};
        b = new BinaryBuffer(shorts, 0, shorts.length);
        // Shorts are big-endian and unsigned: 0x80, 0x01 gives 0x8001 = 32769, and 0xFF, 0xFE
        // gives 65534.
        assertEquals(32769, b.readUnsignedShort());
        assertEquals(65534, b.peekUnsignedShort());
    }

    // A selectable list of items that wrap to two rows each.
    private static TextPager wrappedList(Resource font, int items, int rows) {
        char[][] text = new char[items][];
        for (int i = 0; i < items; i++) {
            text[i] = ("item" + i + " item" + i).toCharArray();
        }
        Font f = (Font) font.data;
        // The width fits "item0" plus one pixel, so each "itemN itemN" wraps onto two rows. The
        // height fits exactly rows rows.
        TextPager pager = new TextPager(font, font, font, null, text, 0, 0, f.stringWidth(text[0], 0, 5) + 1,
                TextPager.totalHeight(f, rows, 1), true, (byte) 0, 1, true);
        pager.selectable = true;
        assertEquals(2, pager.lineStarts[0].length);
        assertEquals(rows, pager.visibleLines);
        return pager;
    }

    @Test
    void wrappedMenuKeepsItsSelectionInViewAndTheMarqueeMovesOnShortFrames() {
        Resource font = ResourceLoader.loadFile("f.fpak", 3);
        Image canvas = Image.createImage(100, 100);
        Draw.setGraphics(canvas.getGraphics());

        // Fewer items than rows: the list starts at its first item.
        TextPager few = wrappedList(font, 3, 4);
        few.setDisabled(new boolean[3]);
        assertEquals(0, few.lineIndex);
        few.paint();

        // Three rows: moving to the third item scrolls two rows, so its first row is the last one shown.
        TextPager list = wrappedList(font, 4, 3);
        list.setDisabled(new boolean[4]);
        // Moving to item 1 keeps the top on item 0.
        list.wrapForward();
        assertEquals(0, list.lineIndex);
        list.wrapForward();
        assertEquals(2, list.selectedLine);
        // Moving to item 2 sets the top at item 1's first row (row 2), so rows 2 to 4 show and row
        // 4, item 2's first, is the last visible.
        assertEquals(1, list.lineIndex);
        assertEquals(0, list.rowOffset);

        // 20 pixels a second, also at 30 ms a frame.
        TextPager line = new TextPager(font, null, null, null, new char[][] {"a line too long to fit".toCharArray()},
                0, 0, 20, 20, true, (byte) 0, 1, false);
        line.startMarquee();
        assertTrue(line.marquee);
        // Ten frames of 30 ms are 300 ms; at 20 pixels a second that is 6 pixels.
        Timer.delta = 30;
        for (int i = 0; i < 10; i++) {
            line.updateScroll();
        }
        assertEquals(6, line.marqueeOffset);
    }

    @Test
    void textIsMeasuredAndDrawnInTheFontsColour() {
        // Each font takes the colour set before it is loaded.
        Font.setMode(false);
        Font.setColor(255, 0, 0);
        Font red = (Font) ResourceLoader.loadFile("f.fpak", 3).data;
        Font.setColor(0, 0, 255);
        Font blue = (Font) ResourceLoader.loadFile("f.fpak", 3).data;
        // Drawing must still come out blue after this swap, so the colour cannot live in the
        // shared glyphs.
        blue.glyphs = red.glyphs; // as GameMain does: the colour must stay blue

        char[] text = "Hi \u00c9!".toCharArray();
        int sum = 0;
        for (int i = 0; i < text.length; i++) {
            assertTrue(red.charWidth(text[i]) > 0);
            sum += red.charWidth(text[i]);
        }
        assertEquals(sum, red.stringWidth(text, 0, text.length));
        // A newline and U+00AD (soft hyphen) measure zero width.
        assertEquals(0, red.charWidth('\n'));
        assertEquals(0, red.charWidth((char) 173));

        Draw.font = blue;
        assertEquals(sum, Draw.stringWidth(text, 0, text.length));
        // The 2-pixel margin on each side keeps the text clear of the canvas edges.
        Image canvas = Image.createImage(sum + 4, blue.height + 4);
        Draw.setGraphics(canvas.getGraphics());
        Draw.drawString(blue, text, 0, text.length, 2, 2);
        int[] argb = new int[canvas.getWidth() * canvas.getHeight()];
        canvas.getRGB(argb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        int inked = 0;
        for (int i = 0; i < argb.length; i++) {
            // Counts pixels whose RGB is exactly pure blue, with alpha ignored.
            if ((argb[i] & 0xFFFFFF) == 0x0000FF) {
                inked++;
            }
        }
        assertTrue(inked > 10, "blue pixels: " + inked);
    }
}
