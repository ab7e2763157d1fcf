/*
 * Converts colours between packed ARGB and the HSV packing below, in integer maths on a 0..255
 * channel scale; fromHsv always returns an opaque colour.
 */
package unnamed;

/** Colour conversions in one HSV model, packed as h << 16 | s << 8 | v; h 0..360, s and v 0..100. */
public final class SaveSlot {

    public int fromHsv(int h, int s, int v) {
        h %= 360;
        if (h < 0) {
            h += 360;
        }
        s = MathUtil.clamp(s, 0, 100);
        int max = MathUtil.clamp(v, 0, 100) * 255 / 100;
        // f is the position inside the 60-degree sector scaled to 0..255; p is the lowest channel,
        // q the one falling and t the one rising across the sector.
        int f = (h % 60) * 255 / 60;
        int p = max * (100 - s) / 100;
        int q = max * (25500 - s * f) / 25500;
        int t = max * (25500 - s * (255 - f)) / 25500;
        int rgb;
        // Example: h 120, s 100, v 100 gives max 255, f 0, p 0, t 0 and sector 2, so 0xff00ff00.
        switch (h / 60) {
            case 0:
                rgb = max << 16 | t << 8 | p;
                break;
            case 1:
                rgb = q << 16 | max << 8 | p;
                break;
            case 2:
                rgb = p << 16 | max << 8 | t;
                break;
            case 3:
                rgb = p << 16 | q << 8 | max;
                break;
            case 4:
                rgb = t << 16 | p << 8 | max;
                break;
            default:
                rgb = max << 16 | p << 8 | q;
                break;
        }
        return 0xff000000 | rgb;
    }

    public int toHsv(int argb) {
        return rgbToHsv(argb >> 16 & 0xff, argb >> 8 & 0xff, argb & 0xff);
    }

    public int rgbToHsv(int r, int g, int b) {
        int max = Math.max(r, Math.max(g, b));
        int d = max - Math.min(r, Math.min(g, b));
        int h = 0;
        if (d > 0) {
            if (max == r) {
                h = 60 * (g - b) / d;
            } else if (max == g) {
                h = 120 + 60 * (b - r) / d;
            } else {
                h = 240 + 60 * (r - g) / d;
            }
            if (h < 0) {
                h += 360;
            }
        }
        // Grey (d 0) keeps hue 0 and black gets saturation 0; pure red 255, 0, 0 packs as hue 0, s
        // 100, v 100.
        int s = max == 0 ? 0 : d * 100 / max;
        return h << 16 | s << 8 | max * 100 / 255;
    }
}
