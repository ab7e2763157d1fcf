package unnamed;

import java.util.Random;

/** Integer maths in 1/1024 fixed point; angles take 1024 units per turn. */
public final class MathUtil {
    private static final Random random = new Random();
    /**
     * There are 257 entries, so that index 256, the quarter turn itself, is in the table.
     */
    private static final short[] sines = new short[257];

    static {
        // sin of a quarter turn in 256 steps, built by rotating a unit vector step by step
        double c = Math.cos(Math.PI / 512);
        double s = Math.sin(Math.PI / 512);
        double x = 1;
        double y = 0;
        for (int i = 0; i <= 256; i++) {
            // Adding 0.5 rounds to the nearest step, since y stays between 0 and 1 over the
            // quarter turn.
            sines[i] = (short) (y * 1024 + 0.5);
            double nx = x * c - y * s;
            y = x * s + y * c;
            x = nx;
        }
    }

    private MathUtil() {
    }

    public static int sin(int a) {
        // The mask wraps any angle, negative ones too, into a single turn: -1 becomes 1023.
        a &= 1023;
        if (a < 256) {
            return sines[a];
        }
        if (a < 512) {
            // The second quadrant mirrors the first, so sin(300) reads sines[212].
            return sines[512 - a];
        }
        if (a < 768) {
            return -sines[a - 512];
        }
        return -sines[1024 - a];
    }

    public static int cos(int a) {
        return sin(a + 256);
    }

    /** Fixed-point root: sqrt(v) in 1/1024 units for v in 1/1024 units. */
    public static int sqrt(int v) {
        // The value is shifted by 10 before the root so the result stays in 1/1024 units: 4096
        // (4.0) gives 2048 (2.0).
        return isqrt((long) v << 10);
    }

    /** Plain integer root, rounded down. */
    static int isqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        // The double root can be off by one for large values, and the two loops correct it either
        // way.
        long r = (long) Math.sqrt(v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return (int) r;
    }

    /** 0 <= r < n, or 0 when n <= 0. */
    public static int random(int n) {
        return n <= 0 ? 0 : random.nextInt(n);
    }

    /** a <= r < b, or a when b <= a. */
    public static int randomRange(int a, int b) {
        return b <= a ? a : a + random.nextInt(b - a);
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** a / b in 1/1024 fixed point. */
    public static int div(int a, int b) {
        // A b of 0 throws ArithmeticException.
        return (int) (((long) a << 10) / b);
    }

    public static int fixedDiv(int a, int b) {
        return div(a, b);
    }

    public static boolean isNear(int a, int b, int range) {
        return Math.abs(a - b) <= range;
    }

    public static int minutes(int ms) {
        return ms / 60000;
    }

    public static int seconds(int ms) {
        // This gives the seconds within the minute: 125000 ms gives 5.
        return ms / 1000 % 60;
    }

    public static int hundredths(int ms) {
        return ms / 10 % 100;
    }
}
