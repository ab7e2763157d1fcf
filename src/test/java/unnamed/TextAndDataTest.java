/*
 * JUnit tests check that Resources reads the bundled tables, byte and short arrays and sprite
 * frames at the indexes the game uses. They also check that TextUtil wraps, formats and binds
 * texts, and that a stored record is read back. Every test shares one host and one text table,
 * loaded once before any test runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped data files as the code indexes them, and the text table's members. */
public class TextAndDataTest {

    /**
     * Host.midlet() runs before the texts load, and both happen only once for the whole class.
     */
    @BeforeClass
    public static void host() {
        Host.midlet();
        TextUtil.loadTexts(162);
    }

    @Test
    public void tablesListsBytesAndShortsReadAsTheCodeIndexesThem() {
        assertEquals("25 levels", 25, Resources.getHeight(292));
        assertEquals("level 9 ends with a circle", 3, Resources.getTableValue(292, 9, 2));
        int record = Resources.getValue(266, 1);
        assertEquals(111, record);
        // The record's fourth value names a short array, whose pairs at indexes 3-4 and 15-16 must
        // match.
        short[] shape = Resources.getShorts(Resources.getValue(record, 3));
        assertEquals("a loop ends on its second point", shape[3], shape[15]);
        assertEquals(shape[4], shape[16]);
        byte[] sides = Resources.getBytes(173);
        assertEquals(32, sides.length);
        assertEquals("side 1 mirrors x", -1, sides[4]);
        assertTrue(Resources.getBytes(37).length >= 248);
        assertEquals("42 keys", 42, Resources.getHeight(131));
        assertEquals('\u2190', (char) Resources.getValue(131, 40));
        assertEquals("sprite 81 has a separator frame", 11, Resources.frameCount(81));
    }

    @Test
    public void wrapSplitsIntoTheLinesDrawHudReads() {
        int id = TextUtil.addString("one two three four five six seven eight");
        // The width of only the first 14 characters in font 1 forces the sentence onto several
        // lines.
        int width = TextUtil.substringWidth(id, 0, 14, 1);
        short[] lines = TextUtil.wrap(id, 1, width);
        assertTrue(lines[0] > 1);
        String s = TextUtil.getText(id);
        int end = 0;
        for (int k = 0; k < lines[0]; k++) {
            int start = lines[2 + 2 * k];
            int length = lines[3 + 2 * k];
            assertTrue("lines follow each other", start >= end);
            assertTrue("no line is wider", TextUtil.substringWidth(id, start, length, 1) <= width);
            end = start + length;
        }
        // The last line must end at the text's end, which shows no character was dropped.
        assertEquals(s.length(), end);
        assertEquals(lines[0] * TextUtil.fontHeight(1), TextUtil.wrappedHeight(lines, 1));
        TextUtil.setText(id, "a\nb");
        // A width of 500 leaves the newline as the only cause of a second line.
        assertEquals("a break starts a line", 2, TextUtil.wrap(id, 1, 500)[0]);
    }

    @Test
    public void valuesGoWhereTheTextSays() {
        TextUtil.format(87, new String[] {"ANN", "1200"});
        assertEquals("Best: ANN 1200", TextUtil.getText(87));
        // The second call shows that format fills the stored template again rather than the
        // previous result.
        TextUtil.format(87, new String[] {"BOB", "7"});
        assertEquals("from the template each time", "Best: BOB 7", TextUtil.getText(87));
        int id = TextUtil.addString("Destroy {0} enemies");
        assertTrue(TextUtil.hasPlaceholder(id));
        TextUtil.fillIn(id, "50");
        assertEquals("Destroy 50 enemies", TextUtil.getText(id));
        assertTrue(!TextUtil.hasPlaceholder(id));
        TextUtil.setParam(83, 325);
        assertEquals(TextUtil.getText(325), TextUtil.getString(83));
        // A parameter of -1 unbinds the text, which then reads as empty.
        TextUtil.setParam(83, -1);
        assertEquals("", TextUtil.getText(83));
        TextUtil.bindStrings(11, 281);
        assertEquals("the third planet of system 2", "Helios", TextUtil.getText(11));
        assertEquals("00:05:25", TextUtil.formatTime(5250));
    }

    @Test
    public void aRecordWrittenIsReadBack() throws Exception {
        PlanetMapCanvas game = (PlanetMapCanvas) PlanetMapCanvas.create();
        // Names are set before any write, so index 2 selects "x_cmp".
        Resources.setRecordNames(new String[] {"x_opt", "x_hsc", "x_cmp", "x_ach"});
        game.writeRecord(2, new byte[] {1, 2, 3});
        // The second write replaces the first, so the stream holds only 4 and 5 and then returns
        // -1.
        game.writeRecord(2, new byte[] {4, 5});
        DataInputStream in = Resources.openRecord(2);
        assertEquals("replaced", 4, in.readByte());
        assertEquals(5, in.readByte());
        assertEquals(-1, in.read());
        // Index 3 was never written, so openRecord gives null.
        assertEquals(null, Resources.openRecord(3));
    }
}
