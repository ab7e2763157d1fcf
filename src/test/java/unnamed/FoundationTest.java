/*
 * Unit checks of the helpers GameView computes with. They cover PathBuilder's sampling of timed
 * control points, MathUtil's 1/1024 fixed-point square root, trig, division and random range, and
 * Rect's half-open bounds and scaling. They also cover DataList's compacting and reuse, and
 * SaveSlot's RGB and HSV conversion. Each test builds its own objects.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The classes GameView's arithmetic rests on: fixed-point maths, paths, lists, rectangles, colours. */
public class FoundationTest {

    /**
     * Control points are triples (x, y, time). With times 5, 20, 50 and 60 the output is indexed
     * from the first time, so a point lands at step time − 5 and the last index is 60 − 5 = 55,
     * with each step taking two ints of out.
     */
    @Test
    public void pathsMeetEveryControlPointAtItsStepAndEndAtTheLastIndex() {
        int[] points = {-20000, 0, 5, 0, 3000, 20, 6000, -6000, 50, 20000, 1000, 60};
        int[] out = new int[200];
        int last = new PathBuilder().build(points, 4, out);
        assertEquals("indexed from the first time", 55, last);
        for (int i = 0; i < 4; i++) {
            // For example, time 20 gives step 15, whose x and y sit at out[30] and out[31].
            int k = points[3 * i + 2] - 5;
            assertEquals(points[3 * i], out[2 * k]);
            assertEquals(points[3 * i + 1], out[2 * k + 1]);
        }
        // A single control point returns index 0 and writes only its x and y.
        int[] one = new int[2];
        assertEquals(0, new PathBuilder().build(new int[] {7, 8, 3}, 1, one));
        assertArrayEquals(new int[] {7, 8}, one);
        // 20 ints hold 10 steps, so building stops at index 9 instead of 55.
        int[] shorter = new int[20];
        assertEquals("stops where the output ends", 9, new PathBuilder().build(points, 4, shorter));
    }

    @Test
    public void fixedPointMathsGivesWhatGameViewsCallersRelyOn() {
        // sqrt works in 1/1024: 3072 × 3072 >> 10 = 9216, which is 9.0 in 1/1024, and its root 3.0
        // is 3072.
        assertEquals("sqrt(d*d >> 10) is d", 3072, MathUtil.sqrt(3072 * 3072 >> 10));
        // 50² − 30² = 1600 pixels², shifted left 10 into 1/1024, has root 40960, which is 40
        // pixels after >> 10.
        assertEquals("sqrt((r*r - i*i) << 10) >> 10 in pixels", 40, MathUtil.sqrt(50 * 50 - 30 * 30 << 10) >> 10);
        // A full turn is 1024 angle units, so 256 is a quarter and 512 a half. Results are in
        // 1/1024, so sin(128) is about 1024 · √2/2 ≈ 724, allowed to be off by 1.
        assertEquals(0, MathUtil.sin(0));
        assertEquals(1024, MathUtil.cos(0));
        assertEquals(1024, MathUtil.sin(256));
        assertEquals(-1024, MathUtil.cos(512));
        assertEquals("angles wrap", MathUtil.sin(100), MathUtil.sin(100 - 1024 * 3));
        assertEquals(724, MathUtil.sin(128), 1);
        // div returns (a << 10) / b: 36 / 12 gives 3 << 10 = 3072, and the negative dividend −300
        // / 12 keeps its sign as −25 << 10.
        assertEquals("(a << 10) / b, a = c << 10, b = 12 in 1/1024", 3 << 10, MathUtil.div(36 << 10, 12 << 10));
        assertEquals(-25 << 10, MathUtil.div(-300 << 10, 12 << 10));
        for (int i = 0; i < 50; i++) {
            // The upper bound is exclusive: (4, 6) yields only 4 or 5, and equal bounds (3, 3)
            // give 3.
            int r = MathUtil.randomRange(4, 6);
            assertTrue(r == 4 || r == 5);
        }
        assertEquals(3, MathUtil.randomRange(3, 3));
    }

    @Test
    public void rectanglesAreHalfOpenAndListsKeepTheirOrder() {
        // Rect(x, y, w, h) covers x ≤ px < x + w and y ≤ py < y + h. So (10, 20, 30, 40) holds
        // (39, 59) but not (40, 30) or (20, 60), and a rectangle that starts at x = 40 does not
        // meet it.
        Rect r = new Rect(10, 20, 30, 40);
        assertTrue(r.contains(10, 20));
        assertFalse(r.contains(40, 30));
        assertFalse(r.contains(20, 60));
        assertTrue(r.contains(39, 59));
        assertFalse("an empty rectangle meets nothing", new Rect(0, 0, 0, 0).intersects(new Rect(-5, -5, 10, 10)));
        assertTrue(r.intersects(new Rect(39, 59, 5, 5)));
        assertFalse(r.intersects(new Rect(40, 20, 5, 5)));
        // scale(512, 512) halves both sides about the centre: width 30 becomes 15, and centre x
        // stays 10 + 15 = 25.
        r.scale(512, 512);
        assertEquals("scaled about its centre", 25, r.getCenterX());
        assertEquals(15, r.getWidth());

        // Removing index 1 shifts later ints down, so 0, 10, 20, 30, 40 becomes 0, 20, 30, 40 with
        // count 4.
        DataList ints = new DataList(1, 2);
        for (int i = 0; i < 5; i++) {
            ints.addInt(i * 10);
        }
        ints.remove(1);
        assertEquals(4, ints.count);
        assertArrayEquals(new int[] {0, 20, 30, 40}, new int[] {ints.getInt(0), ints.getInt(1), ints.getInt(2), ints.getInt(3)});
        // For objects, remove moves the following entry into the freed slot and keeps the removed
        // object past count. The next addNew returns that object with frame reset to 0.
        DataList enemies = new DataList(32, 4);
        Enemy a = (Enemy) enemies.addNew();
        Enemy b = (Enemy) enemies.addNew();
        a.frame = 3;
        enemies.remove(0);
        assertTrue("the next moves into the slot", enemies.getEnemy(0) == b);
        assertTrue("the removed one is reused, cleared", enemies.addNew() == a);
        assertEquals(0, a.frame);
    }

    @Test
    public void coloursSurviveTheHsvRoundTrip() {
        // toHsv packs hue from bit 16 up, saturation in bits 8–15 and value in bits 0–7. Each RGB
        // channel must return within 6 after a round trip. fromHsv takes saturation and value on a
        // 0–100 scale, sets alpha to 0xff, treats hue 360 as red, and treats a value above 100 as
        // 100.
        SaveSlot colors = new SaveSlot();
        int[] rgb = {0xff0000, 0x00ff00, 0x0000ff, 0x3060ff, 0x808080, 0xffb020};
        for (int i = 0; i < rgb.length; i++) {
            int hsv = colors.toHsv(rgb[i]);
            int back = colors.fromHsv(hsv >> 16, hsv >> 8 & 0xff, hsv & 0xff);
            for (int shift = 0; shift <= 16; shift += 8) {
                assertEquals(rgb[i] >> shift & 0xff, back >> shift & 0xff, 6);
            }
        }
        assertEquals("grey has no hue", 0, colors.toHsv(0x808080) >> 16);
        assertEquals("full colour at (h, 100, 100)", 0xffff0000, colors.fromHsv(360, 100, 100));
        assertEquals("value over 100 is full", colors.fromHsv(120, 100, 100), colors.fromHsv(120, 100, 129));
    }
}
