import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// Loads resources from the jar and keeps them in a use-counted cache keyed by id.
//   type 1: image /r/<id>.png; a packed id (paletteId << 16) | imageId is image
//           /r/<imageId>.png with its PLTE replaced by palette /r/<paletteId>.bin
//   type 3: Font (loadFile only)
//   type 6: palette /r/<id>.bin as byte[] of RGB triples
//   type 11, 125: /r/<id>.bin as a BinaryBuffer positioned at its start
// A missing file throws a RuntimeException naming it.
public final class ResourceLoader {
    private static final class Entry {
        Resource resource;
        int uses;
    }

    private static final Hashtable cache = new Hashtable();

    public static Resource load(int id, int type) {
        Entry entry = (Entry) cache.get(new Integer(id));
        if (entry != null) {
            entry.uses++;
            if (entry.resource.data instanceof BinaryBuffer) {
                ((BinaryBuffer) entry.resource.data).seek(0);
            }
            return entry.resource;
        }
        Object data;
        if (type == 1) {
            BinaryBuffer png = readFile("r/" + (id & 0xFFFF) + ".png");
            if ((id >>> 16) != 0) {
                png = replacePalette(png, readFile("r/" + (id >>> 16) + ".bin"));
            }
            data = decode(png, 1);
        } else {
            data = decode(readFile("r/" + id + ".bin"), type);
        }
        return register(id, data);
    }

    // Never cached: every call decodes the file again (fonts depend on Font.setColor).
    public static Resource loadFile(String name, int type) {
        return new Resource(-1, decode(readFile(name), type));
    }

    // Drops one use; the entry goes at 0. The payload is left alone for other holders.
    public static Resource release(int id) {
        Integer key = new Integer(id);
        Entry entry = (Entry) cache.get(key);
        if (entry != null && --entry.uses <= 0) {
            cache.remove(key);
        }
        return null;
    }

    public static Resource find(int id) {
        Entry entry = (Entry) cache.get(new Integer(id));
        return entry == null ? null : entry.resource;
    }

    // A null payload adds one use to a cached entry; otherwise payload is registered under id.
    public static void store(Object payload, int id) {
        if (payload != null) {
            register(id, payload);
            return;
        }
        Entry entry = (Entry) cache.get(new Integer(id));
        if (entry != null) {
            entry.uses++;
        }
    }

    public static Resource wrap(Object payload, int id) {
        return register(id, payload);
    }

    public static void collect() {
        Vector unused = new Vector();
        for (Enumeration keys = cache.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            if (((Entry) cache.get(key)).uses <= 0) {
                unused.addElement(key);
            }
        }
        for (int i = 0; i < unused.size(); i++) {
            cache.remove(unused.elementAt(i));
        }
    }

    private static Resource register(int id, Object payload) {
        Entry entry = new Entry();
        entry.resource = new Resource(id, payload);
        entry.uses = 1;
        cache.put(new Integer(id), entry);
        return entry.resource;
    }

    private static BinaryBuffer readFile(String name) {
        BinaryBuffer file = new BinaryBuffer(name);
        if (file.size() == 0) {
            throw new RuntimeException("missing resource file /" + name);
        }
        return file;
    }

    private static Object decode(BinaryBuffer file, int type) {
        switch (type) {
            case 1:
                return Image.createImage(file.data, 0, file.limit);
            case 3:
                return new Font(file);
            case 6:
                return file.copyRange(0, 0);
            case 11:
            case 125:
                return file;
            default:
                throw new IllegalArgumentException("unknown resource type " + type);
        }
    }

    // Returns a copy of the PNG with its PLTE data replaced by the palette's RGB triples.
    // A longer palette grows the chunk; a shorter one only overwrites the first entries,
    // so pixel indices (and tRNS) stay within the palette.
    private static BinaryBuffer replacePalette(BinaryBuffer png, BinaryBuffer palette) {
        int length = png.limit;
        int paletteLength = palette.limit - palette.limit % 3;
        int pos = 8;
        while (pos + 8 <= length) {
            png.seek(pos);
            int chunkLength = png.readInt();
            if (png.readInt() == 0x504C5445) { // PLTE
                int newLength = Math.max(chunkLength, Math.min(768, paletteLength));
                int rest = pos + 12 + chunkLength;
                BinaryBuffer out = new BinaryBuffer(length - chunkLength + newLength);
                out.writeBytes(png.data, 0, pos + 8 + chunkLength);
                out.seek(pos);
                out.writeInt(newLength);
                out.seek(pos + 8);
                out.writeBytes(palette.data, 0, Math.min(paletteLength, newLength));
                out.seek(pos + 8 + newLength);
                out.writeInt(MathUtil.crc32Update(0, out.data, pos + 4, 4 + newLength));
                out.writeBytes(png.data, rest, length - rest);
                return out;
            }
            pos += 12 + chunkLength;
        }
        throw new RuntimeException("no PLTE chunk to recolour");
    }
}
