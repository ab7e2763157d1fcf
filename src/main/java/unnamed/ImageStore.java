package unnamed;

import javax.microedition.lcdui.Image;

/** Images made at run time, drawn by id like the resource images. */
public final class ImageStore {

    /** A blank image to draw into; id -1 makes a new one, else it replaces that image. */
    public int createImage(int id, int width, int height) {
        // Ids from newImageId start at 2000, above the resource and sprite image ids, so a new
        // image never replaces one of those.
        if (id == -1) {
            id = Resources.newImageId();
        }
        Resources.putPicture(id, new Resources.Picture(Image.createImage(width, height)));
        return id;
    }

    /** An image of ARGB pixels (format 4), written through Resources.getPixels. */
    public int allocate(int id, int format, int width, int height) {
        if (id == -1) {
            id = Resources.newImageId();
        }
        Resources.Picture p = new Resources.Picture(Image.createImage(width, height));
        // The pixels start as all zero, which is fully transparent ARGB. Marking the picture dirty
        // makes its first draw build the image from them.
        p.pixels = new int[width * height];
        p.dirty = true;
        Resources.putPicture(id, p);
        return id;
    }

    public GameGraphics getGraphics(int id) {
        return new GameGraphics(Resources.picture(id).image.getGraphics());
    }
}
