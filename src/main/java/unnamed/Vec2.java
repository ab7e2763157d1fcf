package unnamed;

/**
 * A 2D integer vector. Positions are world units or pixels, often in 1/1024 fixed point. The
 * static pool hands out temporary vectors last in, first out.
 */
public final class Vec2 {
    public int x;
    public int y;

    /**
     * At most 8 vectors out at once; a ninth obtain without a release throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final Vec2[] pool = new Vec2[8];
    private static int poolUsed;

    public Vec2() {
    }

    public Vec2(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void copy(Vec2 v) {
        x = v.x;
        y = v.y;
    }

    public void add(Vec2 v) {
        x += v.x;
        y += v.y;
    }

    public void add(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /** Multiplies by k in 1/1024 fixed point. */
    public void scale(int k) {
        // long keeps the product from overflowing; e.g. x 3072, k 512 gives 1536.
        x = (int) ((long) x * k >> 10);
        y = (int) ((long) y * k >> 10);
    }

    public void mul(int k) {
        scale(k);
    }

    /** Divides by k in 1/1024 fixed point; a zero divisor leaves the vector as it is. */
    public void div(int k) {
        if (k != 0) {
            // E.g. x 1024, k 2048 gives 512; division rounds toward zero, while scale's shift
            // rounds down.
            x = (int) (((long) x << 10) / k);
            y = (int) (((long) y << 10) / k);
        }
    }

    public int length() {
        return MathUtil.isqrt((long) x * x + (long) y * y);
    }

    public int dot(Vec2 v) {
        return (int) ((long) x * v.x + (long) y * v.y >> 10);
    }

    public boolean sameAs(Vec2 v) {
        return x == v.x && y == v.y;
    }

    public static Vec2 obtain() {
        if (pool[poolUsed] == null) {
            pool[poolUsed] = new Vec2();
        }
        // The vector keeps the values of its last use.
        return pool[poolUsed++];
    }

    public static Vec2 obtain(int x, int y) {
        Vec2 v = obtain();
        v.set(x, y);
        return v;
    }

    public static Vec2 acquire() {
        return obtain();
    }

    /** Hands back the vector taken last. */
    public static void release() {
        // Only the count goes back; the caller must stop using the vector. Releasing more than was
        // taken makes the next obtain throw.
        poolUsed--;
    }
}
