/*
 * Holds a rectangle as edges, so width, height and centre are derived from them. It moves, grows
 * and scales in place, and lends a few shared instances from a small pool used like a stack.
 */
package unnamed;

/** An integer rectangle stored by its edges; right and bottom are outside it. */
public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    /**
     * obtain hands out entries in order and release gives back the most recent one, so calls must
     * pair like a stack; a reused entry keeps its old edges, so callers set it.
     */
    private static final Rect[] pool = new Rect[4];
    private static int poolUsed;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public void set(int x, int y, int width, int height) {
        left = x;
        top = y;
        right = x + width;
        bottom = y + height;
    }

    public void copy(Rect r) {
        left = r.left;
        top = r.top;
        right = r.right;
        bottom = r.bottom;
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }

    public int getCenterX() {
        // The arithmetic shift halves the sum rounding down, so left -3 and right 0 give -2, not
        // -1.
        return left + right >> 1;
    }

    public int getCenterY() {
        return top + bottom >> 1;
    }

    public boolean contains(int x, int y) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    /** Empty rectangles meet nothing. */
    public boolean intersects(Rect r) {
        return left < right && top < bottom && r.left < r.right && r.top < r.bottom
                && left < r.right && r.left < right && top < r.bottom && r.top < bottom;
    }

    public void move(int dx, int dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }

    public void translate(Vec2 v) {
        move(v.x, v.y);
    }

    public void inflate(int d) {
        left -= d;
        top -= d;
        right += d;
        bottom += d;
    }

    /** Scales the size by sx, sy in 1/1024 fixed point, keeping the centre. */
    public void scale(int sx, int sy) {
        int cx = getCenterX();
        int cy = getCenterY();
        // Example: a box from 0 to 100 with sx 512 gives w 50, and the centre 50 yields left 25,
        // right 75.
        int w = (int) ((long) getWidth() * sx >> 10);
        int h = (int) ((long) getHeight() * sy >> 10);
        set(cx - w / 2, cy - h / 2, w, h);
    }

    public static Rect obtain() {
        if (pool[poolUsed] == null) {
            pool[poolUsed] = new Rect();
        }
        return pool[poolUsed++];
    }

    public static void release() {
        poolUsed--;
    }
}
