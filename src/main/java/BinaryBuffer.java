/*
 * Wraps a byte array with start, position and limit indices, reading and writing big-endian bytes,
 * shorts and ints as position advances. Buffers come from a bundled resource, a new array, a
 * copied slice, or a view that shares the array and takes its bounds from an offset table. The
 * whole buffer can be stored as record 1 of a RecordStore and loaded back; the last byte holds a
 * checksum. setChecksum must run before saveToRecordStore, with the seed that loadFromRecordStore
 * later gets, or the reload returns null.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class BinaryBuffer {
    private static InputStream openResource(String name) {
        // The leading slash makes the name resolve from the root of the resource path, not from
        // the package of the class used to look it up.
        return Timer.instance.getClass().getResourceAsStream("/" + name);
    }

    /**
     * Adds every byte from index limit-2 down to 0 into the seed, wrapping in byte arithmetic; the
     * last byte is skipped because it holds the checksum. Example: seed 5, bytes {1, 2, x}, limit
     * 3 gives 5+2+1 = 8.
     */
    private byte computeChecksum(byte seed) {
        int i = limit - 2;
        while (i >= 0) {
            seed += data[i];
            i--;
        }
        return seed;
    }

    // Stores the checksum in the last byte of the buffer
    public final void setChecksum(byte seed) {
        data[limit - 1] = computeChecksum(seed);
    }


    public final boolean saveToRecordStore(String storeName) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (Exception ex) {
            return false;
        }
        try {
            // Record IDs start at 1, so a next ID above 1 means record 1 already exists and is
            // overwritten; otherwise the new record becomes record 1.
            if (recordStore.getNextRecordID() > 1) {
                // Writes bytes 0 to limit, ignoring start and position.
                recordStore.setRecord(1, data, 0, limit);
            } else {
                recordStore.addRecord(data, 0, limit);
            }
        } catch (Exception ex) {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }

            return false;
        }
        try {
            if (recordStore != null)
                recordStore.closeRecordStore();
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    /**
     * A non-positive expectedSize skips the length check. A missing record, a length mismatch, a
     * checksum mismatch or any store error all give null.
     */
    public static BinaryBuffer loadFromRecordStore(String storeName, int expectedSize,
                                                   byte seed) {
        byte[] payload;
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            payload = null;
            try {
                // A missing record 1 leaves payload null, so the method returns null instead of
                // throwing.
                payload = recordStore.getRecord(1);
            } catch (InvalidRecordIDException e) {
            }

            recordStore.closeRecordStore();

            if (payload == null
                    || (expectedSize > 0 && payload.length != expectedSize))
                return null;
            else {
                BinaryBuffer buffer = new BinaryBuffer(payload);
                byte checksum = buffer.computeChecksum(seed);
                return (buffer.data[buffer.limit - 1] == checksum) ? buffer : null;
            }
        } catch (Exception ex) {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }

            return null;
        }
    }


    /**
     * Shared with every view built by the offset-table constructor, so writes through one view
     * show in the others.
     */
    public final byte[] data;

    /**
     * start, position and limit are absolute indices into data; offsets passed to seek and
     * copyRange are relative to start.
     */
    public int start;
    public int position;

    public int limit;

    private BinaryBuffer(byte[] data) {
        this.data = data;

        start = 0;
        limit = data.length;
        position = 0;
    }

    public BinaryBuffer(byte[] data, int start, int limit) {
        this.data = data;
        this.start = start;
        this.limit = limit;
        position = this.start;
    }

    // Creates a view of the sub-block whose bounds are stored in the source's offset table
    public BinaryBuffer(BinaryBuffer source, int index) {
        int currentPos = source.position;

        source.seek((currentPos - source.start) + 2 + (index << 2));
        start = source.readInt();
        limit = source.readInt();
        data = source.data;
        position = start;
        source.position = currentPos;
    }

    public BinaryBuffer(int capacity) {
        this.data = new byte[capacity];
        start = 0;
        limit = data.length;
        position = 0;
    }

    /**
     * index is measured from source.start; the new buffer owns a fresh array of exactly length
     * bytes.
     */
    public BinaryBuffer(BinaryBuffer source, int index, int length) {
        this.data = new byte[length];
        start = 0;
        position = 0;
        limit = length;

        System.arraycopy(source.data, source.start + index, this.data, 0, length);
    }

    public final byte[] toArray() {
        // In this case the backing array itself is returned, not a copy, so changes through it
        // change this buffer.
        if (position == 0 && limit == data.length) {
            return data;
        }

        byte[] copy = new byte[limit - position];

        System.arraycopy(data, position, copy, 0, limit - position);
        return copy;
    }

    public final int size() {
        return limit - start;
    }

    /**
     * Clamps the result into start..limit. Example: start 10, limit 20, seek(15) gives position
     * 20.
     */
    public final void seek(int offset) {
        position = start + offset;

        if (position < start) {
            position = start;
        }

        if (position > limit) {
            position = limit;
        }
    }

    public final int getOffset() {
        return position - start;
    }

    public final void writeByte(int value) {
        data[position++] = (byte) value;
    }

    public final void writeShort(short value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    public final void writeInt(int value) {
        writeByte(value >> 24);
        writeByte(value >> 16);
        writeByte(value >> 8);
        writeByte(value);
    }

    public final void writeBytes(byte[] source, int offset, int length) {
        System.arraycopy(source, offset, data, position, length);
        position += length;
    }

    public final byte readByte() {
        return data[position++];
    }

    public final short readShort() {
        return (short) (readByte() << 8 | readByte() & 255);
    }

    public final int readUnsignedShort() {
        return ((readByte() & 255) << 8 | readByte() & 255);
    }

    public final int readInt() {
        // The masks stop sign extension of the lower three bytes. Example: bytes 00 FF 80 01 give
        // 0x00FF8001.
        return (readByte() << 24 | (readByte() << 16 & 16711680) | (readByte() << 8 & 65280) | readByte() & 255);
    }

    public final boolean readBoolean() {
        // Past the limit it returns false instead of throwing.
        if (position >= limit) {
            return false;
        }
        if (data[position++] == 0) {
            return false;
        } else {
            return true;
        }
    }

    public final void readBytes(byte[] buffer, int length) {
        for (int i = 0; i < length; i++) {
            buffer[i] = readByte();
        }
    }

    public final byte[] copyRange(int offset, int length) {
        // A length of 0 means the whole buffer size, start to limit.
        if (length == 0) {
            length = limit - start;
        }
        byte[] buffer = new byte[length];

        System.arraycopy(data, start + offset, buffer, 0, length);
        return buffer;
    }

    public final void skip(long amount) {
        // Only the upper end is clamped; a negative amount can move position below start.
        position = (int) (position + amount);

        if (position > limit) {
            position = limit;
        }
    }

    // Reads an entry index and jumps to the position stored in that offset table entry
    public final void seekToOffsetEntry() {
        // The index is read first, so the table begins right after it. Example: index 2 read at
        // offset 0 seeks to offset 2+8 = 10 and the int there becomes the absolute position.
        int index = readUnsignedShort();

        seek(position - start + (index << 2));
        position = readInt();
    }

    public final int peekUnsignedShort() {
        int saved = position;
        int value = readUnsignedShort();

        position = saved;
        return value;
    }

    public BinaryBuffer(String name) {
        byte[] data = null ;
        InputStream stream = null;
        try {
            stream = openResource(name);
            byte[] chunk = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);
            int bytesRead;

            // A read error stops the loop but keeps the bytes gathered so far.
            try {
                while ((bytesRead = stream.read(chunk)) >= 1) {
                    output.write(chunk, 0, bytesRead);
                }
            } catch (Exception ex) {
            }
            data = output.toByteArray();

            stream.close();
        } catch (Exception ex) {
            // If the resource cannot be opened or closed, the buffer ends up empty rather than
            // failing.
            data = new byte[0];
        }

        this.data = data;
        start = 0;
        limit = this.data.length;
        System.gc();
    }
}
