import java.util.Random;

/**
 * Trigonometry and random numbers in 20-bit fixed point: 1048576 is 1.0 and angles are
 * radians (3294198 is pi).
 */
public final class FixedMath {
    public static final long PI = 3294198L;
    public static final long HALF_PI = 1647099L;
    public static final long TWO_PI = 6588397L;
    /** sin of 0 .. pi/2 in 256 steps. */
    private static final long[] SINES = new long[257];
    /** atan of 0 .. 1 in 256 steps. */
    private static final long[] ARCTANGENTS = new long[257];
    private static final Random random = new Random();

    static {
        for (int i = 0; i <= 256; i++) {
            SINES[i] = (long) (Math.sin(i * Math.PI / 512.0) * 1048576.0 + 0.5);
            ARCTANGENTS[i] = (long) (Math.atan(i / 256.0) * 1048576.0 + 0.5);
        }
    }

    public static long sin(long angle) {
        angle %= TWO_PI;
        if (angle < 0) {
            angle += TWO_PI;
        }
        // Position on the circle in 1024 steps with a 16-bit fraction.
        long steps = (angle << 26) / TWO_PI;
        int index = (int) (steps >> 16) & 1023;
        long frac = steps & 0xffff;
        int quadrant = index >> 8;
        int i = index & 255;
        long a;
        long b;
        if ((quadrant & 1) == 0) {
            a = SINES[i];
            b = SINES[i + 1];
        } else {
            a = SINES[256 - i];
            b = SINES[255 - i];
        }
        long value = a + ((b - a) * frac >> 16);
        return quadrant < 2 ? value : -value;
    }

    public static long cos(long angle) {
        return sin(angle + HALF_PI);
    }

    /**
     * Angle in 0 .. pi; arguments beyond plus or minus 1.0 are taken as 1.0.
     */
    public static long acos(long x) {
        if (x > 1048576L) {
            x = 1048576L;
        }
        if (x < -1048576L) {
            x = -1048576L;
        }
        return atan2(sqrt(1099511627776L - x * x), x);
    }

    /**
     * Angle of (x, y) in -pi .. pi; atan2(0, 0) is 0.
     */
    public static long atan2(long y, long x) {
        long ax = Math.abs(x);
        long ay = Math.abs(y);
        while (ax > (1L << 40) || ay > (1L << 40)) {
            ax >>= 1;
            ay >>= 1;
        }
        if (ax == 0 && ay == 0) {
            return 0;
        }
        long angle;
        if (ay <= ax) {
            angle = arctangent((ay << 16) / ax);
        } else {
            angle = HALF_PI - arctangent((ax << 16) / ay);
        }
        if (x < 0) {
            angle = PI - angle;
        }
        return y < 0 ? -angle : angle;
    }

    /** atan of a ratio 0 .. 1 given with a 16-bit fraction. */
    private static long arctangent(long ratio) {
        int i = (int) (ratio >> 8);
        if (i >= 256) {
            return ARCTANGENTS[256];
        }
        long frac = ratio & 255;
        return ARCTANGENTS[i] + ((ARCTANGENTS[i + 1] - ARCTANGENTS[i]) * frac >> 8);
    }

    /** Integer square root; sqrt of a 40-bit fixed-point square is 20-bit fixed point. */
    public static long sqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        long r = (long) Math.sqrt((double) v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }

    /** A random int in 0 .. n-1. */
    public static int random(int n) {
        return (random.nextInt() >>> 1) % n;
    }
}
