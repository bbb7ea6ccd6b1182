// Frame timing, plus the string and bit-flag helpers the game keeps here.
public final class Timer {
    // Any object of a game class: BinaryBuffer reads jar files through its class.
    public static final Timer instance = new Timer();

    public static int delta;
    public static long lastTime;

    private Timer() {
    }

    // Milliseconds since the previous call; 0 on the first call.
    public static void update() {
        long now = System.currentTimeMillis();
        delta = lastTime == 0 ? 0 : (int) (now - lastTime);
        lastTime = now;
    }

    // Appends Latin-1 bytes up to a 0x00 terminator (or the end of the buffer)
    // and leaves the buffer just after the terminator.
    public static StringBuffer readString(BinaryBuffer b, StringBuffer sb) {
        if (sb == null) {
            sb = new StringBuffer();
        }
        while (b.position < b.limit) {
            int c = b.readByte() & 0xFF;
            if (c == 0) {
                break;
            }
            sb.append((char) c);
        }
        return sb;
    }

    public static byte[] createFlags(int bits) {
        return new byte[(bits + 7) >> 3];
    }

    public static boolean getFlag(byte[] f, int i) {
        return (f[i >> 3] & (1 << (i & 7))) != 0;
    }

    public static void setFlag(byte[] f, int i, boolean v) {
        if (v) {
            f[i >> 3] |= (byte) (1 << (i & 7));
        } else {
            f[i >> 3] &= (byte) ~(1 << (i & 7));
        }
    }
}
