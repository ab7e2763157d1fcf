/*
 * Keeps every text in three arrays indexed by id: the template as loaded, the current text, and an
 * optional redirect to another id. loadTexts fills template and text, setText replaces the text
 * and drops the redirect, format rebuilds from the template, and getText follows redirects. wrap
 * measures a text against one of the fonts and returns the line table that wrappedHeight and the
 * drawing code read.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The program's texts by number, read from the text table (lines "id text", "\n" for a line
 * break, "{0}" and "{1}" for values filled in later), and the five fonts they are drawn in.
 */
public final class TextUtil {
    private static final Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)};
    /** Fonts carry their colour: focused (dark, on the light focus box), small, label, disabled, highlighted. */
    static final int[] colors = {0x102050, 0xe0e8ff, 0xffffff, 0x7080a0, 0xffe060};

    /**
     * Grown together by ensure; count is one past the highest id used, not the capacity.
     */
    private static String[] templates = new String[0];
    private static String[] texts = new String[0];
    private static int[] params = new int[0];
    private static int count;

    private TextUtil() {
    }

    static Font font(int f) {
        return fonts[f];
    }

    static String[] split(String s, char separator) {
        // Pieces are one more than separators, so a string without one gives a single piece and a
        // trailing separator gives a final empty piece.
        int n = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                n++;
            }
        }
        String[] parts = new String[n];
        int start = 0;
        for (int i = 0; i < n; i++) {
            int end = s.indexOf(separator, start);
            if (end < 0) {
                end = s.length();
            }
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    private static String replace(String s, String what, String with) {
        // Only the first occurrence is replaced; when there is none, s comes back unchanged.
        int at = s.indexOf(what);
        return at < 0 ? s : new StringBuffer(s.substring(0, at)).append(with).append(s.substring(at + what.length())).toString();
    }

    private static void ensure(int id) {
        if (id >= texts.length) {
            // Grows to at least id + 1 and at least double; e.g. capacity 8 and id 20 give 21.
            int size = Math.max(id + 1, texts.length * 2);
            String[] newTemplates = new String[size];
            String[] newTexts = new String[size];
            int[] newParams = new int[size];
            System.arraycopy(templates, 0, newTemplates, 0, templates.length);
            System.arraycopy(texts, 0, newTexts, 0, texts.length);
            System.arraycopy(params, 0, newParams, 0, params.length);
            // New slots start without a redirect; their template and text stay null, which getText
            // reads as empty.
            for (int i = params.length; i < size; i++) {
                newParams[i] = -1;
            }
            templates = newTemplates;
            texts = newTexts;
            params = newParams;
        }
        if (id >= count) {
            count = id + 1;
        }
    }

    public static void loadTexts(int id) {
        String[] lines = Resources.readLines(Resources.path("/r/", id, ".txt"));
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int space = line.indexOf(' ');
            // Takes lines where an id comes before the first space and the first character is not
            // '#'; an id that is not a number makes parseInt throw.
            if (space > 0 && line.charAt(0) != '#') {
                int textId = Integer.parseInt(line.substring(0, space));
                // A piece after a backslash that starts with n becomes a line break followed by
                // the rest of the piece; before any other piece the backslash is simply dropped.
                String[] parts = split(line.substring(space + 1), '\\');
                StringBuffer text = new StringBuffer(parts[0]);
                for (int p = 1; p < parts.length; p++) {
                    text.append(parts[p].startsWith("n") ? "\n" : "").append(parts[p].startsWith("n") ? parts[p].substring(1) : parts[p]);
                }
                ensure(textId);
                templates[textId] = text.toString();
                // Loading leaves a redirect already set on the id in place.
                texts[textId] = templates[textId];
            }
        }
        Resources.markLoaded(id);
    }

    /** Adds a text and returns its new id. */
    public static int addString(String s) {
        // One past the highest id known so far, so a new text never overwrites a loaded one.
        int id = count;
        setText(id, s);
        return id;
    }

    public static void setText(int id, String s) {
        ensure(id);
        texts[id] = s;
        // Writing a text cancels any redirect, so the stored string is what getText returns.
        params[id] = -1;
    }

    public static void setString(int id, String s) {
        setText(id, s);
    }

    public static void copyText(int dst, int src) {
        setText(dst, getText(src));
    }

    /** Text id shows text srcId, whatever that holds when it is read; -1 undoes it. */
    public static void setParam(int id, int srcId) {
        ensure(id);
        params[id] = srcId;
    }

    /** Text id shows the text the list pairs with id; the list holds (text id, shown text id) pairs. */
    public static void bindStrings(int id, int list) {
        setText(id, "");
        // If several rows name the id the last one wins; with none the text stays empty.
        int n = Resources.getHeight(list);
        for (int i = 0; i < n; i++) {
            if (Resources.getTableValue(list, i, 0) == id) {
                setParam(id, Resources.getTableValue(list, i, 1));
            }
        }
    }

    /** Fills {0}, {1}, ... of the text's template with the values. */
    public static void format(int id, String[] values) {
        // Starts from the loaded template every time, so formatting again replaces the earlier
        // values; a placeholder that appears twice is filled only at its first place.
        String s = templates[id];
        for (int i = 0; i < values.length; i++) {
            s = replace(s, Resources.path("{", i, "}"), values[i]);
        }
        setText(id, s);
    }

    public static boolean hasPlaceholder(int id) {
        return getText(id).indexOf("{0}") >= 0;
    }

    public static void fillIn(int id, String value) {
        setText(id, replace(getText(id), "{0}", value));
    }

    public static String getText(int id) {
        // Ids outside 0..count-1 and slots never set read as empty; redirects are followed through
        // as many ids as they chain.
        if (id < 0 || id >= count) {
            return "";
        }
        if (params[id] >= 0) {
            return getText(params[id]);
        }
        return texts[id] == null ? "" : texts[id];
    }

    public static String getString(int id) {
        return getText(id);
    }

    /** Minutes, seconds and hundredths, as the game's clock shows them. */
    public static String formatTime(int ms) {
        StringBuffer s = new StringBuffer();
        // Example: 75230 ms gives 1, 15 and 23, shown as 01:15:23; each part below 10 gets a
        // leading zero.
        int[] parts = {MathUtil.minutes(ms), MathUtil.seconds(ms), MathUtil.hundredths(ms)};
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                s.append(':');
            }
            if (parts[i] < 10) {
                s.append('0');
            }
            s.append(parts[i]);
        }
        return s.toString();
    }

    /** Breaks a text into lines no wider than width: [0] lines, then (start, length) per line from [2]. */
    public static short[] wrap(int id, int font, int width) {
        String s = getText(id);
        Font f = fonts[font];
        // Every line consumes at least one character or separator, so there are at most length + 1
        // lines; slot [1] stays 0.
        short[] lines = new short[2 + 2 * (s.length() + 1)];
        int n = 0;
        int start = 0;
        while (start <= s.length()) {
            int end = start;
            int fit = -1;
            // Scans to the next line break or the end, remembering the last space before which the
            // line so far still fits.
            while (end < s.length() && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ' && f.substringWidth(s, start, end - start) <= width) {
                    fit = end;
                }
                end++;
            }
            // Breaks at that space only when the whole stretch is too wide; a single word wider
            // than width stays on one overlong line.
            if (f.substringWidth(s, start, end - start) > width && fit > start) {
                end = fit;
            }
            lines[2 + 2 * n] = (short) start;
            lines[3 + 2 * n] = (short) (end - start);
            n++;
            // Skips the space or break the line ended on. Example: "ab cd" where only "ab" fits
            // gives (0, 2) and (3, 2); an empty text gives one empty line.
            start = end + 1;
        }
        lines[0] = (short) n;
        return lines;
    }

    public static int wrappedHeight(short[] lines, int font) {
        return lines[0] * fontHeight(font);
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    public static int textWidth(int id, int font) {
        return fonts[font].stringWidth(getText(id));
    }

    public static int stringWidth(int id, int font) {
        return textWidth(id, font);
    }

    public static int substringWidth(int id, int start, int length, int font) {
        String s = getText(id);
        return fonts[font].substringWidth(s, start, Math.min(length, s.length() - start));
    }
}
