import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/*
 * Writes the game's bitmap font file f.fpak. Run by hand (the output is committed):
 *
 *   java tools/MakeFont.java src/main/resources/f.fpak [fontName] [pixelSize] [preview.png]
 *
 * Defaults: DejaVu Sans, 10 px (the committed file). A missing font name silently
 * falls back to AWT's Dialog font.
 *
 * Layout (big-endian):
 *   u8  height                      line height in pixels, the height of every cell
 *   u16 N                           number of glyphs
 *   N x { u16 charCode, u8 advance } sorted by code; advance = ink width + 1-px gap
 *   PNG                             the rest of the file: N cells left to right, cell i at
 *                                   x = sum of the earlier advances, white glyph pixels on
 *                                   a transparent background (the game recolours them)
 *
 * Characters: 32-126 and the Latin-1 letters 0xC0-0xFF (the text pack is Latin-1).
 * Glyphs are rendered with java.awt without antialiasing and cropped to their ink.
 */
public class MakeFont {
    static final int SPACE_ADVANCE = 3;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        String out = args.length > 0 ? args[0] : "f.fpak";
        String name = args.length > 1 ? args[1] : "DejaVu Sans";
        int size = args.length > 2 ? Integer.parseInt(args[2]) : 10;

        StringBuilder chars = new StringBuilder();
        for (char c = 32; c <= 126; c++) {
            chars.append(c);
        }
        for (char c = 0xC0; c <= 0xFF; c++) {
            chars.append(c);
        }
        int n = chars.length();

        // Render every glyph on its own canvas at a common baseline.
        Font font = new Font(name, Font.PLAIN, size);
        int canvas = size * 4;
        int baseline = size * 2;
        BufferedImage[] glyph = new BufferedImage[n];
        int[] left = new int[n];
        int[] right = new int[n];
        int top = canvas;
        int bottom = -1;
        for (int i = 0; i < n; i++) {
            glyph[i] = new BufferedImage(canvas, canvas, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyph[i].createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(chars.charAt(i)), size, baseline);
            g.dispose();
            left[i] = canvas;
            right[i] = -1;
            for (int y = 0; y < canvas; y++) {
                for (int x = 0; x < canvas; x++) {
                    if ((glyph[i].getRGB(x, y) >>> 24) != 0) {
                        left[i] = Math.min(left[i], x);
                        right[i] = Math.max(right[i], x);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
        }
        int height = bottom - top + 1;

        // Advances and the strip.
        int[] advance = new int[n];
        int width = 0;
        for (int i = 0; i < n; i++) {
            advance[i] = right[i] < 0 ? SPACE_ADVANCE : right[i] - left[i] + 2;
            width += advance[i];
        }
        BufferedImage strip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int x0 = 0;
        for (int i = 0; i < n; i++) {
            for (int x = left[i]; x <= right[i]; x++) {
                for (int y = 0; y < height; y++) {
                    if ((glyph[i].getRGB(x, top + y) >>> 24) != 0) {
                        strip.setRGB(x0 + x - left[i], y, 0xFFFFFFFF);
                    }
                }
            }
            x0 += advance[i];
        }

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(file);
        data.writeByte(height);
        data.writeShort(n);
        for (int i = 0; i < n; i++) {
            data.writeShort(chars.charAt(i));
            data.writeByte(advance[i]);
        }
        ImageIO.write(strip, "png", data);
        data.flush();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            file.writeTo(stream);
        }
        System.out.println(out + ": " + n + " glyphs, height " + height + ", strip " + width + "x" + height
                + ", " + file.size() + " bytes");

        if (args.length > 3) {
            // Sample lines set with the strip, enlarged 3x on black, for checking by eye.
            String[] lines = {"The quick brown fox jumps over the lazy dog.",
                    "0123456789 %+-*/=()[]<>!?:;,.'\"@#&_~|",
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz",
                    "\u00c0\u00c9\u00d6\u00dc\u00e0\u00e9\u00f6\u00fc\u00df\u00e7\u00f1 Loading... Continue Back"};
            BufferedImage preview = new BufferedImage(width / 2, (height + 2) * lines.length, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = preview.createGraphics();
            for (int l = 0; l < lines.length; l++) {
                int x = 2;
                for (int k = 0; k < lines[l].length(); k++) {
                    int i = chars.indexOf(String.valueOf(lines[l].charAt(k)));
                    int sx = 0;
                    for (int j = 0; j < i; j++) {
                        sx += advance[j];
                    }
                    g.drawImage(strip, x, l * (height + 2), x + advance[i], l * (height + 2) + height,
                            sx, 0, sx + advance[i], height, null);
                    x += advance[i];
                }
            }
            g.dispose();
            BufferedImage big = new BufferedImage(preview.getWidth() * 3, preview.getHeight() * 3, BufferedImage.TYPE_INT_RGB);
            g = big.createGraphics();
            g.drawImage(preview, 0, 0, big.getWidth(), big.getHeight(), null);
            g.dispose();
            ImageIO.write(big, "png", new java.io.File(args[3]));
        }
    }
}
