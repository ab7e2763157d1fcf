package unnamed;

/** Turns points about a centre by an angle of 1024 units per turn. */
public final class Transform {
    final Vec2 center = new Vec2();
    int angle;

    /** dst = src turned about the centre; src may be dst. */
    public void apply(Vec2 src, Vec2 dst) {
        // dx and dy are read before dst is written, so src may be dst.
        int dx = src.x - center.x;
        int dy = src.y - center.y;
        int sin = MathUtil.sin(angle);
        int cos = MathUtil.cos(angle);
        // Shift binds looser than minus, so the whole sum is scaled down by 1024.
        dst.x = center.x + (dx * cos - dy * sin >> 10);
        dst.y = center.y + (dx * sin + dy * cos >> 10);
    }
}
