/*
 * Static maths helpers: a lazily built table-driven checksum update, inclusive random ranges,
 * degree sine and cosine from a 91-entry quarter-wave table read from a resource, 16.16
 * fixed-point multiply, divide and square root, and a line rasterizer. loadSinTable must run
 * before sin or cos, and clearSinTable drops the table.
 */
import java.util.Random;

public final class MathUtil
{
    private static int[] crcTable;
    public static short[] sinTable;
    public static final Random random = new Random();

    public static int crc32Update(int seed, byte[] data, int offset, int length)
    {
        // The 256-entry table is built on the first call only and kept for later calls.
        if (crcTable == null)
        {
            int[] tmp = new int[2];

            tmp[0] = 0xEDB88320;
            tmp[1] = 0;

            crcTable = new int[256];

            for (int i = 0; i < 256; i++)
            {
                int val = i;
                val = tmp[val & 1] ^ (val >> 1 | 0x80000000);
                val = tmp[val & 1] ^ (val >> 1 | 0x80000000);
                val = tmp[val & 1] ^ (val >> 1 | 0x80000000);
                val = tmp[val & 1] ^ (val >> 1 | 0x80000000);
                val = tmp[val & 1] ^ (val >> 1 | 0x80000000);
                val = tmp[val & 1] ^ (val >> 1 | 0x80000000);
                val = tmp[val & 1] ^ (val >> 1 | 0x80000000);
                val = tmp[val & 1] ^ (val >> 1 | 0x80000000);
                crcTable[i] = val;
            }
        }

        int limit = offset + length;
        int i = offset;

        while (i < limit)
        {
            // Each byte folds into the running value by table lookup and an unsigned shift; the
            // result can be passed back as the seed to go on across calls.
            seed = crcTable[(seed ^ data[i]) & 0xFF] ^ seed >>> 8;
            i++;
        }

        return seed;
    }

    public static int randomInRange(int min, int max)
    {
        if (min > max)
        {
            int temp = min;
            min = max;
            max = temp;
        }

        int span = max - min + 1;

        // Masking the sign bit keeps the remainder non-negative. Example: min 3, max 7 gives span
        // 5 and results 3 to 7, both ends included.
        return min + (random.nextInt() & 0x7FFFFFFF) % span;
    }

    public static void loadSinTable(short resourceId)
    {
        if (sinTable == null)
        {
            sinTable = new short[91];

            Resource res = ResourceLoader.load(resourceId, 125);

            BinaryBuffer buffer = (BinaryBuffer) res.data;
            // Entries for 0 to 90 degrees are read as big-endian shorts; the scale is whatever the
            // resource holds.
            for (int i = 0; i < 91; i++)
                sinTable[i] = buffer.readShort();

            ResourceLoader.release(res.id);

        }
    }

    public static void clearSinTable()
    {
        sinTable = null;
    }


    public static int sin(int angle)
    {
        int angle2 = angle % 360;

        // Java's % keeps the sign, so negatives are shifted up. Example: -30 becomes 330 and
        // returns -sinTable[30]; 100 returns sinTable[80].
        if (angle2 < 0)
            angle2 += 360;

        if (angle2 < 90)
            return sinTable[angle2];

        if (angle2 < 180)
            return sinTable[180 - angle2];

        if (angle2 < 270)
            return -sinTable[angle2 - 180];

        return - sinTable[360 - angle2];
    }

    public static int cos(int angle)
    {
        return sin(angle + 90);
    }

    /**
     * 16.16 fixed point with a long product to avoid overflow. Example: 0x18000 (1.5) times
     * 0x20000 (2.0) gives 0x30000 (3.0).
     */
    public static final int fixedMul(int fixedA, int fixedB)
    {
        long result = fixedA;
        result *= fixedB;
        result >>= 16;
        return (int) result;
    }

    public static final int fixedDiv(int fixedA, int fixedB)
    {
        long result = fixedA;
        // Shifting by 32, dividing, then shifting back by 16 leaves a net 16-bit shift with extra
        // precision before truncation. Example: 0x30000 / 0x20000 gives 0x18000. A zero divisor
        // throws ArithmeticException.
        result <<= 16 + 16;
        result /= fixedB;
        result >>= 16;
        return (int) result;
    }

    public static int fixedSqrt(int value)
    {
        // a+((value-a^2)/2a)
        int a = (value + 0x10000) >> 1;

        // Newton iterations
        for (int i = 0; i < 8; i++)
        {
            int v1 = MathUtil.fixedDiv(value, a);
            a = (a + v1) >> 1;
        }
        return a;
    }


    /**
     * Returns 1 + steps points as interleaved x, y shorts from start to end inclusive; a
     * zero-length line gives one point.
     */
    public static final short[] lineCells(int startX,int startY, int endX, int endY)
    {
        int dx = endX - startX;
        int dy = endY - startY;
        int nx = (dx < 0) ? -dx : dx;
        int ny = (dy < 0) ? -dy : dy;
        int steps = (nx >= ny) ? nx : ny;
        int sign_x = (dx > 0)? 1 : -1;
        int sign_y = (dy > 0)? 1 : -1;

        // Errors start at half the major length so the minor step falls midway. Example: (0,0) to
        // (3,1) yields {0,0, 1,0, 2,1, 3,1}.
        int errY = ny >> 1;
        int errX = nx >> 1;

        short x = (short) startX;
        short y = (short) startY;
        short[] result = new short[(1 + steps) << 1];

        int count = 0;

        result[count++] = x;
        result[count++] = y;

        if (nx >= ny)
        for (int i = 0; i < nx; i++)
        {
            errX += ny;
            if (errX >= nx)
            {
                errX -= nx;
                y += sign_y;
            }
            x += sign_x;

            result[count++] = x;
            result[count++] = y;
        }
        else
        for (int i = 0; i < ny; i++)
        {
            errY += nx;
            if (errY >= ny)
            {
                errY -= ny;
                x += sign_x;
            }
            y += sign_y;


            result[count++] = x;
            result[count++] = y;
        }



        return result;
    }
}
