import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/*
 * Writes the test-only recolouring data (run by hand, output committed):
 *
 *   java tools/MakeTestImage.java src/test/resources/r
 *
 *   9000.png  4x1 indexed PNG (colour type 3), pixel x has palette index x,
 *             palette black, white, grey, dark blue
 *   9001.bin  palette of 4 RGB triples: red, green, blue, yellow
 *   9002.bin  palette of 6 RGB triples (longer than the PNG's PLTE)
 */
public class MakeTestImage {
    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : ".");
        dir.mkdirs();

        byte[] r = {0, (byte) 255, (byte) 128, 8};
        byte[] g = {0, (byte) 255, (byte) 128, 57};
        byte[] b = {0, (byte) 255, (byte) 128, 89};
        BufferedImage image = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(2, 4, r, g, b));
        for (int x = 0; x < 4; x++) {
            image.getRaster().setSample(x, 0, 0, x);
        }
        ImageIO.write(image, "png", new File(dir, "9000.png"));

        write(new File(dir, "9001.bin"), new int[] {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00});
        write(new File(dir, "9002.bin"), new int[] {0x112233, 0x445566, 0x778899, 0xAABBCC, 0xDDEEFF, 0x000000});
    }

    static void write(File file, int[] colours) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int c : colours) {
                out.write(c >> 16);
                out.write(c >> 8);
                out.write(c);
            }
        }
    }
}
