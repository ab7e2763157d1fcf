package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The program's resources by number. Ids 0..305 are data (r/ID.txt: rows of numbers, '#' starts a
 * comment, 'c is the code of character c) or images (r/ID.png); sprite strips (s/ID.png, frames in
 * s/frames.txt) and images made at run time have image ids of their own. Everything loads on first
 * use; the loader only gets it done early.
 */
public final class Resources {
    /**
     * Image ids are 1000 + n for sprite strip n, and 2000 and up for images made at run time.
     */
    static final int COUNT = 306;
    static final int SPRITE_IMAGES = 1000;
    static final int RUNTIME_IMAGES = 2000;

    private static final int[][][] tables = new int[COUNT][][];
    /**
     * Each table's numbers are stored row after row in one array, which getValue, getBytes and
     * getShorts read.
     */
    private static final int[][] flat = new int[COUNT][];
    /** Ids found to have no data file, so that they are not looked for again. */
    private static final boolean[] noTable = new boolean[COUNT];
    private static final Hashtable pictures = new Hashtable();
    private static final Hashtable frameImages = new Hashtable();
    private static int[] spriteFrames;
    private static int nextImage = RUNTIME_IMAGES;
    private static int loaded;
    static String[] recordNames;

    /** An image and, once its pixels were asked for, the ARGB pixels it is drawn from. */
    static final class Picture {
        Image image;
        int[] pixels;
        boolean dirty;
        int width;
        int height;

        Picture(Image image) {
            this.image = image;
            width = image.getWidth();
            height = image.getHeight();
        }
    }

    private Resources() {
    }

    static String path(String folder, int id, String ending) {
        return new StringBuffer(folder).append(id).append(ending).toString();
    }

    static String[] readLines(String path) {
        InputStream in = Resources.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        try {
            // The file is read as UTF-8, one char at a time. After a read error, what was read so
            // far is still split and used.
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                text.append((char) c);
            }
            reader.close();
        } catch (Exception e) {
            Logger.logError(e);
        }
        // Lines split on '\n' only, so a '\r' stays on the line, where parse trims it off the last
        // token.
        return TextUtil.split(text.toString(), '\n');
    }

    /** Rows of numbers from a data file, or null when there is no such file. */
    static int[][] parse(String path) {
        String[] lines = readLines(path);
        if (lines == null) {
            return null;
        }
        int[][] rows = new int[lines.length][];
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int hash = line.indexOf('#');
            // Repeated spaces give empty tokens, which are skipped below.
            String[] tokens = TextUtil.split(hash >= 0 ? line.substring(0, hash) : line, ' ');
            int n = 0;
            int[] row = new int[tokens.length];
            for (int t = 0; t < tokens.length; t++) {
                String token = tokens[t].trim();
                if (token.length() > 0) {
                    // A quote gives the next character's code, so 'A is 65. Any other token must
                    // be a number, or NumberFormatException is thrown.
                    row[n++] = token.charAt(0) == '\'' ? token.charAt(1) : Integer.parseInt(token);
                }
            }
            // Blank and comment-only lines give no row, so row numbers count data lines only.
            if (n > 0) {
                rows[count] = new int[n];
                System.arraycopy(row, 0, rows[count++], 0, n);
            }
        }
        int[][] result = new int[count][];
        System.arraycopy(rows, 0, result, 0, count);
        return result;
    }

    private static int[][] table(int id) {
        // noTable keeps an id without a data file from being looked up again.
        if (tables[id] == null && !noTable[id]) {
            int[][] rows = parse(path("/r/", id, ".txt"));
            if (rows == null) {
                noTable[id] = true;
                return null;
            }
            int total = 0;
            for (int i = 0; i < rows.length; i++) {
                total += rows[i].length;
            }
            flat[id] = new int[total];
            total = 0;
            for (int i = 0; i < rows.length; i++) {
                System.arraycopy(rows[i], 0, flat[id], total, rows[i].length);
                total += rows[i].length;
            }
            tables[id] = rows;
        }
        return tables[id];
    }

    public static int getTableValue(int id, int row, int column) {
        // The id must have a data file, or indexing the missing table throws.
        return table(id)[row][column];
    }

    /** The index-th number of a list, counting across its rows. */
    public static int getValue(int id, int index) {
        // table fills flat as a side effect, so it must be called before flat is read.
        table(id);
        return flat[id][index];
    }

    public static byte[] getBytes(int id) {
        table(id);
        byte[] bytes = new byte[flat[id].length];
        for (int i = 0; i < bytes.length; i++) {
            // Each number keeps only its low 8 bits: 200 becomes -56.
            bytes[i] = (byte) flat[id][i];
        }
        return bytes;
    }

    public static short[] getShorts(int id) {
        table(id);
        short[] shorts = new short[flat[id].length];
        for (int i = 0; i < shorts.length; i++) {
            // Each number keeps only its low 16 bits: 40000 becomes -25536.
            shorts[i] = (short) flat[id][i];
        }
        return shorts;
    }

    static Picture picture(int id) {
        Integer key = new Integer(id);
        Picture p = (Picture) pictures.get(key);
        if (p == null) {
            // Ids from 1000 up read the strip at s/(id - 1000).png. Run-time ids are found only
            // after putPicture.
            String path = id >= SPRITE_IMAGES ? path("/s/", id - SPRITE_IMAGES, ".png") : path("/r/", id, ".png");
            try {
                p = new Picture(Image.createImage(path));
            } catch (Exception e) {
                // A missing or unreadable image stops with a RuntimeException naming the path, so
                // no null picture is ever returned.
                throw new RuntimeException(new StringBuffer(path).append(": ").append(e).toString());
            }
            pictures.put(key, p);
        }
        return p;
    }

    static void putPicture(int id, Picture p) {
        pictures.put(new Integer(id), p);
    }

    static int newImageId() {
        return nextImage++;
    }

    /** The image to draw, rebuilt from its pixels when they were handed out since. */
    static Image image(int id) {
        Picture p = picture(id);
        if (p.dirty) {
            // The image is rebuilt with alpha kept, so transparent pixels stay transparent.
            p.image = Image.createRGBImage(p.pixels, p.width, p.height, true);
            p.dirty = false;
        }
        return p.image;
    }

    /** Rows of a table, or the height of an image. */
    public static int getHeight(int id) {
        // The COUNT check keeps image ids out of tables. An id with both a data file and an image
        // reports its rows.
        if (id < COUNT && table(id) != null) {
            return tables[id].length;
        }
        return picture(id).height;
    }

    public static int getWidth(int id) {
        return picture(id).width;
    }

    /** The image's ARGB pixels; what is written into them shows the next time it is drawn. */
    public static int[] getPixels(int id) {
        Picture p = picture(id);
        if (p.pixels == null) {
            p.pixels = new int[p.width * p.height];
            // The pixels are filled from the image only once; after that the array, not the image,
            // holds the picture.
            p.image.getRGB(p.pixels, 0, p.width, 0, 0, p.width, p.height);
        }
        // Every call marks the picture dirty, so the next draw rebuilds the image whether anything
        // was written or not.
        p.dirty = true;
        return p.pixels;
    }

    public static int getImageId(int sprite) {
        return SPRITE_IMAGES + sprite;
    }

    static boolean hasSprite(int sprite) {
        return frameCount(sprite) > 0;
    }

    /** Frames in a sprite strip, from the rows (sprite, frames) of s/frames.txt. */
    public static int frameCount(int sprite) {
        if (spriteFrames == null) {
            int[][] rows = parse("/s/frames.txt");
            spriteFrames = new int[COUNT];
            for (int i = 0; i < rows.length; i++) {
                // Sprites without a row have 0 frames. Sprite numbers must be below 306.
                spriteFrames[rows[i][0]] = rows[i][1];
            }
        }
        return spriteFrames[sprite];
    }

    public static int frameWidth(int sprite) {
        // Frames are equal widths side by side: a strip 96 wide with 4 frames gives 24. The sprite
        // needs a frames row.
        return getWidth(getImageId(sprite)) / frameCount(sprite);
    }

    public static int frameHeight(int sprite) {
        return getHeight(getImageId(sprite));
    }

    /** An image holding one frame of a sprite strip. */
    public static int frameImage(int sprite, int frame) {
        // The key packs the sprite above 8 bits of frame, so frames must stay below 256 for keys
        // to stay distinct.
        Integer key = new Integer(sprite << 8 | frame);
        Integer id = (Integer) frameImages.get(key);
        if (id == null) {
            int w = frameWidth(sprite);
            int h = frameHeight(sprite);
            // Using image() here means a strip whose pixels were written is rebuilt before the
            // frame is cut.
            Image strip = image(getImageId(sprite));
            id = new Integer(newImageId());
            putPicture(id.intValue(), new Picture(Image.createImage(strip, frame * w, 0, w, h, 0)));
            frameImages.put(key, id);
        }
        return id.intValue();
    }

    /** Marks a resource read by its own reader, such as the text table. */
    static void markLoaded(int id) {
        if (tables[id] == null) {
            // An empty table makes isLoaded report the id. A table already read is kept as it is.
            tables[id] = new int[0][];
        }
    }

    public static boolean isLoaded(int id) {
        return tables[id] != null || pictures.containsKey(new Integer(id));
    }

    /** Loads one resource id: its data, else its image, if it has either. */
    private static void load(int id) {
        // Data comes first, so an id with a data file never loads its image here. The stream check
        // skips ids without an image instead of letting picture throw.
        if (table(id) == null && Resources.class.getResourceAsStream(path("/r/", id, ".png")) != null) {
            picture(id);
        }
    }

    /** Loads the ids listed in row g of table 0. */
    public static void loadGroup(int g) {
        // Row g lists the ids to load, so table 0 must exist.
        int[] ids = table(0)[g];
        for (int i = 0; i < ids.length; i++) {
            load(ids[i]);
        }
    }

    /** Loads the next ids in order, n at most; loadedCount tells how far it got. */
    static void loadNext(int n) {
        for (; n > 0 && loaded < COUNT; n--) {
            // loaded only grows, so this walk visits each id once and stops at 306.
            load(loaded++);
        }
    }

    public static int loadedCount() {
        return loaded;
    }

    public static void release(int id) {
        if (id < COUNT) {
            // Both the data and the image are dropped. For ids below 306, the next use reads them
            // from file again.
            tables[id] = null;
            flat[id] = null;
        }
        pictures.remove(new Integer(id));
    }

    public static void unloadImage(int id) {
        release(id);
    }

    public static void freeImage(int id) {
        release(id);
    }

    public static void setRecordNames(String[] names) {
        recordNames = names;
    }

    /** The first record of store index, or null when there is none. */
    public static DataInputStream openRecord(int index) {
        try {
            // With false, a missing store is not created; it throws, and the call returns null.
            RecordStore store = RecordStore.openRecordStore(recordNames[index], false);
            // Only record 1 is read, and a store with no records gives null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // Any failure, such as a missing store or an index outside recordNames, reads as no
            // record.
            return null;
        }
    }

    public static void closeQuietly(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public static void closeQuietly(OutputStream out) {
        try {
            out.close();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }
}
