import java.util.Hashtable;

// A sprite description, shared by every actor that shows it: /r/<id>.bin (type 125),
// written by tools/mksprites.py. All numbers are big-endian shorts unless noted:
//   left, top, width, height        bounds relative to the anchor (unmirrored)
//   moduleCount, then per module    image id, sx, sy, w, h (a region of /r/<image id>.png)
//   pieceCount, then per piece      module, dx, dy (offset of the region from the anchor)
//   animCount, then per animation   loops (byte), frameCount, per frame: duration ms, first piece, piece count
//   setCount, then per palette set  n (0 = no set, else moduleCount), n palette ids (0 = own colours)
final class Sprite {
    /**
     * One Sprite per id, built on first request and kept for the rest of the run; entries are
     * never removed.
     */
    private static final Hashtable cache = new Hashtable();

    public short id, left, top, width, height, halfWidth, rowPitch;
    public short[] modules;      // 5 per module: image id, sx, sy, w, h
    public short[] pieces;       // 3 per piece: module, dx, dy
    public int[][][] animations; // [anim][frame] = {piece count, duration ms, loops, offset of the first piece}
    public short[][] palettes;   // [set][module] palette id; set 0 is the sprite's own colours

    public static Sprite get(short id) {
        Sprite s = (Sprite) cache.get(new Integer(id));
        if (s == null) {
            s = new Sprite(id);
            cache.put(new Integer(id), s);
        }
        return s;
    }

    private Sprite(short id) {
        Resource r = ResourceLoader.load(id, 125);
        BinaryBuffer b = (BinaryBuffer) r.data;
        this.id = id;
        left = b.readShort();
        top = b.readShort();
        width = b.readShort();
        height = b.readShort();
        halfWidth = (short) (width / 2);
        rowPitch = height;
        // The file gives a module count, so five shorts are read per module; moduleCount() divides
        // by five to get the count back.
        modules = readShorts(b, 5 * b.readShort());
        pieces = readShorts(b, 3 * b.readShort());
        animations = new int[b.readShort()][][];
        for (int a = 0; a < animations.length; a++) {
            // The loop flag is stored once per animation but copied into every frame entry.
            int loops = b.readByte();
            animations[a] = new int[b.readShort()][];
            for (int f = 0; f < animations[a].length; f++) {
                // The file order is duration, first piece, piece count; the count is read inside
                // the array initialiser, after the other two, although it is stored first.
                int duration = b.readShort();
                int first = b.readShort();
                // Turns a piece number into an index into pieces, e.g. first piece 4 starts at
                // pieces[12].
                animations[a][f] = new int[] {b.readShort(), duration, loops, 3 * first};
            }
        }
        palettes = new short[b.readShort()][];
        for (int s = 0; s < palettes.length; s++) {
            int n = b.readShort();
            // A set of size 0 leaves palettes[s] null, so users of a set must check for null.
            if (n > 0) {
                palettes[s] = readShorts(b, n);
            }
        }
        // Everything has been copied into arrays by now, so the loaded resource is not needed any
        // more.
        ResourceLoader.release(id);
    }

    private static short[] readShorts(BinaryBuffer b, int n) {
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = b.readShort();
        }
        return a;
    }

    public int moduleCount() {
        return modules.length / 5;
    }

    /**
     * Takes the frame before the animation, the reverse of the array's [anim][frame] order.
     */
    public int[] getFrame(int frame, int anim) {
        return animations[anim][frame];
    }
}
