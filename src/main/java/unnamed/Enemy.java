package unnamed;

/** One enemy of the game, made and reused by the enemy list. */
public final class Enemy {
    static final int followMode = 1;
    static final int leaveMode = 2;
    /** World units an enemy closes per frame while it chases. */
    private static final int CHASE_STEP = 250;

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
        x = tx;
        y = ty;
    }

    /** Moves a bounded step toward the target without passing it. */
    void chase(int tx, int ty) {
        int dx = tx - x;
        int dy = ty - y;
        int dist = MathUtil.isqrt((long) dx * dx + (long) dy * dy);
        if (dist <= CHASE_STEP) {
            x = tx;
            y = ty;
        } else {
            x += dx * CHASE_STEP / dist;
            y += dy * CHASE_STEP / dist;
        }
    }

    /** Leaves the path to follow the player or the enemy ahead. */
    void stopPath() {
        moveMode = followMode;
    }
}
