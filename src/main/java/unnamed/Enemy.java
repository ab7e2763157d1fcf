package unnamed;

/** One enemy of the game, made and reused by the enemy list. */
public final class Enemy {
    static final int followMode = 1;
    static final int leaveMode = 2;
    /** World units an enemy closes per frame while it chases. */
    private static final int CHASE_STEP = 250;
    /** Frames of an enemy strip: one a heading, turning clockwise from up. */
    private static final int HEADINGS = 8;

    int x;
    int y;
    int step;
    int moveMode;
    int pathIndex;
    int blinkBits;
    int[] typeData;
    int lifetime;
    int powerUp;
    int frame;

    void clear() {
        x = 0;
        y = 0;
        step = 0;
        moveMode = 0;
        pathIndex = 0;
        blinkBits = 0;
        typeData = null;
        lifetime = 0;
        powerUp = 0;
        frame = 0;
    }

    /** Paths hold one point per frame, so the enemy stands on the point at once. */
    void moveTo(int tx, int ty) {
        face(tx - x, ty - y);
        x = tx;
        y = ty;
    }

    /** Moves a bounded step toward the target without passing it. */
    void chase(int tx, int ty) {
        int dx = tx - x;
        int dy = ty - y;
        // Squared in long, since an int square overflows once a distance passes 46340.
        int dist = MathUtil.isqrt((long) dx * dx + (long) dy * dy);
        face(dx, dy);
        if (dist <= CHASE_STEP) {
            x = tx;
            y = ty;
        } else {
            // Scaled to a 250-unit step along the line. For example, dx 3000, dy 4000 give dist
            // 5000 and a move of 150, 200.
            x += dx * CHASE_STEP / dist;
            y += dy * CHASE_STEP / dist;
        }
    }

    /** The frame of the heading nearest to the move (dx, dy); no move keeps it. */
    private void face(int dx, int dy) {
        int best = Integer.MIN_VALUE;
        // With no move the loop does not run, so the frame stays the same.
        for (int i = 0; i < HEADINGS && (dx != 0 || dy != 0); i++) {
            int a = i * 1024 / HEADINGS;
            // Projects the move on the heading (sin a, -cos a), taking a full turn as 1024.
            // Heading 0 is up (negative y) and heading 2 is right; the largest projection wins.
            int along = dx * MathUtil.sin(a) - dy * MathUtil.cos(a);
            if (along > best) {
                best = along;
                frame = i;
            }
        }
    }

    /** Leaves the path to follow the player or the enemy ahead. */
    void stopPath() {
        moveMode = followMode;
    }
}
