/*
 * Wraps the MIDP Graphics that each paint hands over; setGraphics swaps it in and empties both
 * stacks. save and restore keep clips in screen coordinates, so a clip comes back over the same
 * screen area after the translation moved. Texts are drawn through TextUtil in the current font
 * index with that font's colour, and the caller's colour is put back after. Images and sprite
 * frames are fetched from Resources by id.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing for the game and its menus over a MIDP Graphics: images and sprite frames by id, texts
 * by id in the current font, and nested clip and translation stacks. Anchors are MIDP's.
 */
public final class GameGraphics {
    private Graphics g;
    private int font;
    /**
     * Four ints per save, so saves nest eight deep.
     */
    private final int[] clips = new int[32];
    private int clipDepth;
    /**
     * Two ints per push, so pushes nest sixteen deep.
     */
    private final int[] origins = new int[32];
    private int originDepth;

    public GameGraphics(Graphics g) {
        setGraphics(g);
    }

    void setGraphics(Graphics graphics) {
        g = graphics;
        clipDepth = 0;
        originDepth = 0;
    }

    public void setColor(int argb) {
        // MIDP colours are RGB, so the top byte is dropped: 0xff40ff40 becomes 0x40ff40.
        g.setColor(argb & 0xffffff);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void clipRect(int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    public void translate(int dx, int dy) {
        g.translate(dx, dy);
    }

    /** Saves the clip, in screen coordinates. */
    public void save() {
        // Clip plus translation: clip x 10 under translate 20 is stored as 30.
        clips[clipDepth++] = g.getClipX() + g.getTranslateX();
        clips[clipDepth++] = g.getClipY() + g.getTranslateY();
        clips[clipDepth++] = g.getClipWidth();
        clips[clipDepth++] = g.getClipHeight();
    }

    public void restore() {
        clipDepth -= 4;
        // Stored 30 under translate 5 gives clip x 25, the same screen column.
        g.setClip(clips[clipDepth] - g.getTranslateX(), clips[clipDepth + 1] - g.getTranslateY(), clips[clipDepth + 2], clips[clipDepth + 3]);
    }

    public void pushTranslate() {
        origins[originDepth++] = g.getTranslateX();
        origins[originDepth++] = g.getTranslateY();
    }

    public void popTranslate() {
        originDepth -= 2;
        // Translates by the difference, so the saved origin comes back whatever happened in
        // between.
        g.translate(origins[originDepth] - g.getTranslateX(), origins[originDepth + 1] - g.getTranslateY());
    }

    public Rect getClip() {
        // A new Rect in the current translated coordinates.
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public void drawImage(int id, int x, int y, int anchor) {
        // Anchor 0 means top-left.
        g.drawImage(Resources.image(id), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawTile(int id, int x, int y) {
        drawImage(id, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(int sprite, int x, int y, int frame, int anchor) {
        int w = Resources.frameWidth(sprite);
        Image strip = Resources.image(Resources.getImageId(sprite));
        // Frames lie side by side along the strip, each frameWidth wide and the whole strip high:
        // frame 3 of 16 px frames starts at x 48; transform 0 draws it untransformed.
        g.drawRegion(strip, frame * w, 0, w, strip.getHeight(), 0, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void drawFrameAt(int sprite, int x, int y, int frame) {
        drawFrame(sprite, x, y, frame, Graphics.TOP | Graphics.LEFT);
    }

    public void setFont(int f) {
        font = f;
    }

    /** Draws a string in the current font and its colour; VCENTER centres it on y. */
    private void drawString(String s, int x, int y, int anchor) {
        int color = g.getColor();
        g.setFont(TextUtil.font(font));
        g.setColor(TextUtil.colors[font]);
        // MIDP drawString rejects VCENTER, so it becomes TOP moved up half a font height: height
        // 14 at y 100 draws from y 93.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= TextUtil.fontHeight(font) / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        // A missing vertical or horizontal anchor becomes TOP or LEFT.
        if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
            anchor |= Graphics.TOP;
        }
        if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
            anchor |= Graphics.LEFT;
        }
        g.drawString(s, x, y, anchor);
        g.setColor(color);
    }

    public void drawText(int textId, int x, int y, int anchor) {
        drawString(TextUtil.getText(textId), x, y, anchor);
    }

    /** Draws length characters from start, as many as the text has. */
    public void drawSubstring(int textId, int start, int length, int x, int y, int anchor) {
        String s = TextUtil.getText(textId);
        // Clamped at both ends and a negative length draws nothing: "HELLO" from 3 for 10 draws
        // "LO".
        start = Math.min(start, s.length());
        drawString(s.substring(start, Math.min(s.length(), start + Math.max(length, 0))), x, y, anchor);
    }

    /** Draws wrapped lines from the block's top at y, one font height apart. */
    public void drawWrapped(int textId, short[] lines, int x, int y, int anchor) {
        int h = TextUtil.fontHeight(font);
        // lines[0] is the line count and each line's start and length sit in pairs from index 2;
        // index 1 is not read here.
        for (int k = 0; k < lines[0]; k++) {
            drawSubstring(textId, lines[2 + 2 * k], lines[3 + 2 * k], x, y + k * h, anchor & ~(Graphics.VCENTER | Graphics.BOTTOM) | Graphics.TOP);
        }
    }

    public void drawChar(char c, int x, int y, int anchor) {
        drawString(String.valueOf(c), x, y, anchor);
    }
}
