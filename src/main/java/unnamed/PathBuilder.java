package unnamed;

/**
 * Builds a path of one point per time step through control points given as (x, y, t) triples.
 * Between them it follows a Catmull-Rom spline; every control point is met exactly at its step.
 */
public final class PathBuilder {

    /** Writes x, y pairs from the first point's time on and returns the last index written. */
    public int build(int[] points, int count, int[] out) {
        int t0 = points[2];
        // last is the highest pair index out can hold. Path steps beyond it are not written.
        int last = (out.length >> 1) - 1;
        for (int i = 0; i < count - 1; i++) {
            // The end points stand in as their own neighbours, so the first and last segments
            // still have four points.
            int a = Math.max(i - 1, 0) * 3;
            int b = i * 3;
            int c = b + 3;
            int d = Math.min(i + 2, count - 1) * 3;
            // Control times must rise. A span of 0 or less skips its segment, so the division
            // below never sees 0.
            int span = points[c + 2] - points[b + 2];
            for (int t = points[b + 2]; t < points[c + 2]; t++) {
                int k = t - t0;
                if (k > last) {
                    return last;
                }
                // u runs over 0..1023 across the segment: step 10 of a 20-step span gives 512.
                long u = (long) (t - points[b + 2] << 10) / span;
                out[k << 1] = spline(points[a], points[b], points[c], points[d], u);
                out[(k << 1) + 1] = spline(points[a + 1], points[b + 1], points[c + 1], points[d + 1], u);
            }
        }
        // The last point is written at its own step, or in the last slot when it lies beyond the
        // output.
        int n = Math.min(points[(count - 1) * 3 + 2] - t0, last);
        out[n << 1] = points[(count - 1) * 3];
        out[(n << 1) + 1] = points[(count - 1) * 3 + 1];
        return n;
    }

    private static int spline(long p0, long p1, long p2, long p3, long u) {
        long u2 = u * u >> 10;
        long u3 = u2 * u >> 10;
        // Every term carries 2048 times the position, so the shift by 11 removes both the 1/1024
        // of u and the spline's factor of 1/2.
        return (int) ((p1 << 11) + (p2 - p0) * u + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u2 + (3 * p1 - p0 - 3 * p2 + p3) * u3 >> 11);
    }
}
