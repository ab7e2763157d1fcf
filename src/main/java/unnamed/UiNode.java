/*
 * Builds a menu tree from table rows, sizes and places it, then serves focus moves, scrolling,
 * taps and drawing. build makes nodes row by row and create fills each from its definition, adding
 * a template's children; setMenu gives the root the canvas that conditions, optional rows and
 * scrolling reach through root(). layout measures children bottom-up and places them top-down into
 * absolute bounds, while scrolling nodes keep a viewport and offset that paint and hit pass down
 * as dy. Focus order is the tree's pre-order walk.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A node of a menu. Node definitions (a table, one row per node id) give each node its look;
 * menus and templates (tables of rows: key, depth, node id, text, action, condition, -1 keeping
 * the definition's) say how nodes nest. Children stand in a column, or in a row with layout 2.
 */
public final class UiNode {
    /** Definition columns. */
    private static final int TYPE = 0, FLAGS = 1, LAYOUT = 2, FONT = 3, TEXT = 4, ACTION = 5, CONDITION = 6,
            WIDTH = 7, HEIGHT = 8, PAD_X = 9, PAD_Y = 10, ALIGN = 11, IMAGE = 12, TEMPLATE = 13;
    /**
     * Bits of the definition's flags column; HIDDEN only sets the starting visibility in create.
     */
    static final int FOCUSABLE = 1, SCROLLS = 2, HIDDEN = 4, FILL = 8, WRAP = 16, BACK = 32, OPTIONAL = 128, TAP = 256, ANY_KEY = 512;
    private static final int TEMPLATES = 164;

    private int id;
    private int type;
    private int flags;
    private int layout;
    private int font;
    /**
     * -1 means none for text, image, action and condition, and for width and height that the size
     * is measured from the content.
     */
    private int text = -1;
    private int image = -1;
    private int action = -1;
    private int condition = -1;
    private int width = -1;
    private int height = -1;
    private int padX;
    private int padY;
    private int alignX = Graphics.HCENTER;
    private int alignY = Graphics.VCENTER;
    private int anchor = Graphics.HCENTER | Graphics.VCENTER;
    /**
     * Style 2 keeps the text from being drawn; the image and children still are.
     */
    private int style;
    private boolean visible = true;
    private UiNode parent;
    private UiNode[] children = new UiNode[0];
    private int childCount;
    /**
     * Absolute and unscrolled: the scroll of surrounding lists is added only when painting and
     * hit-testing.
     */
    private final Rect bounds = new Rect();
    /**
     * Made only for SCROLLS nodes at their first placement: the area shown, while bounds may be
     * taller to hold all content.
     */
    private Rect viewport;
    /**
     * Kept between -scrollRange() and 0; more negative moves the content up.
     */
    private int scrollY;
    /**
     * Both this and engine are read from the root through root(), so setMenu matters only on the
     * root.
     */
    private int menuId = -1;
    /** The text's lines at the width it was laid out at, for wrapping nodes. */
    private short[] lines;
    private BaseCanvas engine;

    /** Makes this node the definition's node id, with its template's children. */
    public void create(int res, int nodeId) {
        int[] def = row(res, nodeId);
        id = nodeId;
        type = def[TYPE];
        flags = def[FLAGS];
        layout = def[LAYOUT];
        font = def[FONT];
        text = def[TEXT];
        action = def[ACTION];
        condition = def[CONDITION];
        width = def[WIDTH];
        height = def[HEIGHT];
        padX = def[PAD_X];
        padY = def[PAD_Y];
        // ALIGN holds Graphics anchor bits: the horizontal ones place this node in a parent's
        // column, the vertical ones in a row, and all of them anchor its image and text.
        alignX = def[ALIGN] & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
        alignY = def[ALIGN] & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
        anchor = def[ALIGN];
        image = def[IMAGE];
        visible = (flags & HIDDEN) == 0;
        // Template rows are built under this node with depths shifted by one, so their depth-0
        // rows become its direct children.
        if (def[TEMPLATE] >= 0) {
            build(res, TEMPLATES, def[TEMPLATE], this);
        }
    }

    private static int[] row(int res, int nodeId) {
        // The TEMPLATE + 1 columns of the row numbered nodeId.
        int[] def = new int[TEMPLATE + 1];
        for (int c = 0; c <= TEMPLATE; c++) {
            def[c] = Resources.getTableValue(res, nodeId, c);
        }
        return def;
    }

    /** Makes this node the root of template id in table tmpl. */
    public void loadTemplate(int res, int tmpl, int templateId) {
        build(res, tmpl, templateId, null);
    }

    /**
     * Builds the rows of table whose key is key: the depth-0 row becomes this node (or, with a
     * parent given, every row becomes a descendant of it).
     */
    void build(int res, int table, int key, UiNode under) {
        // path[d] is the latest node placed at depth d, so a row at depth d joins path[d - 1];
        // depths 0, 1, 1, 2 give a root with two children, the second having one child. Depths
        // must stay below 16.
        UiNode[] path = new UiNode[16];
        int base = 0;
        if (under != null) {
            path[0] = under;
            base = 1;
        }
        int rows = Resources.getHeight(table);
        for (int r = 0; r < rows; r++) {
            if (Resources.getTableValue(table, r, 0) != key) {
                continue;
            }
            int depth = Resources.getTableValue(table, r, 1) + base;
            // Only a depth-0 row reuses this node; every other row makes a new one.
            UiNode node = depth == 0 ? this : new UiNode();
            node.create(res, Resources.getTableValue(table, r, 2));
            int t = Resources.getTableValue(table, r, 3);
            if (t != -1) {
                // The row's text goes to a descendant with id 27 when the node's template made
                // one, else to the node itself.
                UiNode label = node.findChild(27);
                (label != null ? label : node).text = t;
            }
            if (Resources.getTableValue(table, r, 4) != -1) {
                node.action = Resources.getTableValue(table, r, 4);
            }
            if (Resources.getTableValue(table, r, 5) != -1) {
                node.condition = Resources.getTableValue(table, r, 5);
            }
            BaseCanvas canvas = root().engine;
            // Optional rows whose condition fails are left out, but only once the root has a
            // canvas; without one every row is kept.
            if ((node.flags & OPTIONAL) != 0 && canvas != null && !canvas.checkCondition(node.condition)) {
                continue;
            }
            if (depth > 0) {
                path[depth - 1].addChild(node);
            }
            path[depth] = node;
        }
    }

    void setMenu(int menu, BaseCanvas canvas) {
        menuId = menu;
        engine = canvas;
    }

    public UiNode findChild(int childId) {
        // Depth-first: each child is tested before its own descendants and before later siblings;
        // the node itself is never matched.
        for (int i = 0; i < childCount; i++) {
            UiNode c = children[i];
            if (c.id == childId) {
                return c;
            }
            UiNode found = c.findChild(childId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public UiNode findByFlag(int flag) {
        if ((flags & flag) != 0) {
            return this;
        }
        for (int i = 0; i < childCount; i++) {
            UiNode found = children[i].findByFlag(flag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first focusable, enabled node of the given type (-1 any) inside node childId. */
    public UiNode findFocusable(int childId, int ofType) {
        UiNode inside = findChild(childId);
        // Starting with passed true makes the first qualifying node of the subtree the answer.
        return inside == null ? null : inside.focusableAfter(null, ofType, new boolean[] {true});
    }

    /** The next focusable node in tree order after 'after' (null: the first), or null. */
    UiNode focusableAfter(UiNode after, int ofType, boolean[] passed) {
        for (int i = 0; i < childCount; i++) {
            UiNode c = children[i];
            // The 'after' node itself is skipped, but its descendants come next in order, then its
            // later siblings.
            if (c == after) {
                passed[0] = true;
            } else if (passed[0] && c.visible && (c.flags & FOCUSABLE) != 0 && c.isEnabled() && (ofType == -1 || c.type == ofType)) {
                return c;
            }
            UiNode found = c.focusableAfter(after, ofType, passed);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The focusable node before 'before' in tree order, or null. */
    UiNode focusableBefore(UiNode before) {
        UiNode last = null;
        // Walks forward from the first focusable node, remembering the one before 'before'; if
        // 'before' is null or never reached, the last focusable node is returned.
        UiNode n = focusableAfter(null, -1, new boolean[] {true});
        while (n != null && n != before) {
            last = n;
            n = focusableAfter(n, -1, new boolean[1]);
        }
        return last;
    }

    public UiNode childAt(int i) {
        return children[i];
    }

    public int childCount() {
        return childCount;
    }

    public void addChild(UiNode child) {
        if (childCount == children.length) {
            // Capacity grows 0, 2, 6, 14 and so on.
            UiNode[] grown = new UiNode[childCount * 2 + 2];
            System.arraycopy(children, 0, grown, 0, childCount);
            children = grown;
        }
        child.parent = this;
        children[childCount++] = child;
    }

    public void removeChild(UiNode child) {
        for (int i = 0; i < childCount; i++) {
            if (children[i] == child) {
                // Shifts later children left and clears the freed slot; a child not found changes
                // nothing.
                System.arraycopy(children, i + 1, children, i, childCount - i - 1);
                children[--childCount] = null;
                return;
            }
        }
    }

    /** The node's place among its parent's children. */
    public int getIndex() {
        // Needs a parent; on the root, parent is null.
        for (int i = 0; i < parent.childCount; i++) {
            if (parent.children[i] == this) {
                return i;
            }
        }
        return -1;
    }

    public int getMenuId() {
        return root().menuId;
    }

    private UiNode root() {
        return parent == null ? this : parent.root();
    }

    public int getType() {
        return type;
    }

    int getAction() {
        return action;
    }

    boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /** False when its condition, or that of a node around it, fails. */
    public boolean isEnabled() {
        BaseCanvas canvas = root().engine;
        // A missing condition or missing canvas counts as met, and every ancestor must be enabled
        // too.
        return (condition == -1 || canvas == null || canvas.checkCondition(condition)) && (parent == null || parent.isEnabled());
    }

    public Rect getBounds() {
        return bounds;
    }

    public Rect getViewport() {
        return viewport;
    }

    public int getScrollY() {
        return scrollY;
    }

    private int scrollRange() {
        // How much taller the content is than the visible area; 0 for nodes that don't scroll.
        return viewport == null ? 0 : Math.max(0, bounds.getHeight() - viewport.getHeight());
    }

    public void scrollUp() {
        // Moves two lines of font 2 per call. Example: line height 12 takes scrollY from -30 to
        // -6, and from -6 to 0.
        scrollY = Math.min(0, scrollY + TextUtil.fontHeight(2) * 2);
        scrolled();
    }

    public void scrollDown() {
        scrollY = Math.max(-scrollRange(), scrollY - TextUtil.fontHeight(2) * 2);
        scrolled();
    }

    private void scrolled() {
        BaseCanvas canvas = root().engine;
        if (canvas != null) {
            // The canvas is told after every scroll step; without a canvas nothing follows.
            canvas.focusInView();
        }
    }

    /** Whether the node stands whole in the view of the nearest scrolling node around it. */
    boolean inView() {
        for (UiNode p = parent; p != null; p = p.parent) {
            if (p.viewport != null) {
                // Only the nearest scrolling ancestor is checked; outer scrolling lists are not
                // taken into account.
                return bounds.top + p.scrollY >= p.viewport.top && bounds.bottom + p.scrollY <= p.viewport.bottom;
            }
        }
        return true;
    }

    /** Scrolls the nearest scrolling parent so that this node is in view. */
    void scrollIntoView() {
        for (UiNode p = parent; p != null; p = p.parent) {
            if (p.viewport != null) {
                int top = bounds.top + p.scrollY;
                if (top < p.viewport.top) {
                    p.scrollY += p.viewport.top - top;
                } else if (bounds.bottom + p.scrollY > p.viewport.bottom) {
                    // Example: viewport 40 to 200, scrollY 0 and a node from 220 to 240 stick out
                    // 40 below, so scrollY becomes -40 before the clamp.
                    p.scrollY -= bounds.bottom + p.scrollY - p.viewport.bottom;
                }
                // The clamp keeps the list from scrolling past its content's ends, even if the
                // node then stays partly outside.
                p.scrollY = Math.max(-p.scrollRange(), Math.min(0, p.scrollY));
                return;
            }
        }
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public void setPadding(int x, int y) {
        padX = x;
        padY = y;
    }

    public int getPaddingX() {
        return padX;
    }

    public int getPaddingY() {
        return padY;
    }

    public void setFont(int f) {
        font = f;
    }

    public int getFont() {
        return font;
    }

    public void setText(int textId) {
        text = textId;
    }

    public int getTextId() {
        return text;
    }

    public void setImage(int imageId) {
        image = imageId;
    }

    public void setAlignX(int bits) {
        alignX = bits & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
    }

    public void setAlignY(int bits) {
        alignY = bits & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
    }

    public void setAnchor(int bits) {
        anchor = bits;
    }

    public void setLayout(int l) {
        layout = l;
    }

    public void setStyle(int s) {
        style = s;
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    public void setAction(int a) {
        action = a;
    }

    private boolean wraps() {
        return (flags & WRAP) != 0;
    }

    /** Width the content wants, padding included. */
    private int measureWidth() {
        // Hidden nodes take no room, so their siblings close up.
        if (!visible) {
            return 0;
        }
        if (width >= 0) {
            return width;
        }
        int w = 0;
        // Wrapping text adds no width: it takes whatever width the parent gives it.
        if (text >= 0 && !wraps()) {
            w = TextUtil.textWidth(text, font);
        }
        if (image >= 0) {
            w = Math.max(w, Resources.getWidth(image));
        }
        for (int i = 0; i < childCount; i++) {
            int cw = children[i].measureWidth();
            // Rows sum their children, columns take the widest. Example: row children 30 and 40
            // with padX 4 give 78.
            w = layout == 2 ? w + cw : Math.max(w, cw);
        }
        return w + 2 * padX;
    }

    /** Height the content wants at the given width, padding included. */
    private int measureHeight(int w) {
        if (!visible) {
            return 0;
        }
        if (height >= 0) {
            return height;
        }
        int inner = w - 2 * padX;
        int h = 0;
        if (text >= 0) {
            h = wraps() ? TextUtil.wrappedHeight(TextUtil.wrap(text, font, inner), font) : TextUtil.fontHeight(font);
        }
        if (image >= 0) {
            h = Math.max(h, Resources.getHeight(image));
        }
        int sum = 0;
        for (int i = 0; i < childCount; i++) {
            UiNode c = children[i];
            // Row children are measured at their own preferred width, column children at their
            // fixed width or the full inner width, as place sizes them.
            int ch = c.measureHeight(layout == 2 ? c.measureWidth() : c.width >= 0 ? c.width : inner);
            sum = layout == 2 ? Math.max(sum, ch) : sum + ch;
        }
        // The node's own text or image and its children overlap rather than stack, so only the
        // taller of the two counts.
        return Math.max(h, sum) + 2 * padY;
    }

    /** Places this node in area and its children inside it. */
    public void layout(Rect area, BaseCanvas canvas) {
        // The root takes exactly area's position and size; its own width and height settings are
        // not consulted.
        place(area.left, area.top, area.getWidth(), area.getHeight());
    }

    private void place(int x, int y, int w, int h) {
        int content = measureHeight(w);
        // A scrolling node grows its bounds to fit all content and keeps the given area as
        // viewport; other nodes take exactly h.
        bounds.set(x, y, w, (flags & SCROLLS) != 0 ? Math.max(h, content) : h);
        if ((flags & SCROLLS) != 0) {
            if (viewport == null) {
                viewport = new Rect();
            }
            viewport.set(x, y, w, h);
            // Re-clamps the kept offset when the content or the area has changed size.
            scrollY = Math.max(-scrollRange(), Math.min(0, scrollY));
        }
        int innerW = w - 2 * padX;
        int innerH = bounds.getHeight() - 2 * padY;
        // Line breaks are stored for paint at the width actually given, which may differ from the
        // one measured.
        lines = text >= 0 && wraps() ? TextUtil.wrap(text, font, innerW) : null;
        int[] sizes = new int[childCount];
        int used = 0;
        int fills = 0;
        for (int i = 0; i < childCount; i++) {
            UiNode c = children[i];
            // The first pass sizes fixed children along the main axis and counts FILL children
            // without a fixed size; those share what is left afterwards.
            if ((c.flags & FILL) != 0 && (layout == 2 ? c.width : c.height) < 0) {
                fills++;
                continue;
            } else if (layout == 2) {
                sizes[i] = c.measureWidth();
            } else if ((c.flags & FILL) != 0 && c.height < 0) {
                fills++;
                continue;
            } else {
                sizes[i] = c.measureHeight(c.width >= 0 ? c.width : innerW);
            }
            used += sizes[i];
        }
        int cx = x + padX;
        int cy = y + padY;
        // Alignment moves the block of children only when nothing fills; with fills the free space
        // is already handed out.
        if (layout == 2 && fills == 0) {
            cx += alignOffset(alignX, innerW - used, Graphics.LEFT, Graphics.RIGHT);
        } else if (fills == 0) {
            cy += alignOffset(alignY, innerH - used, Graphics.TOP, Graphics.BOTTOM);
        }
        for (int i = 0; i < childCount; i++) {
            UiNode c = children[i];
            if (layout == 2) {
                if ((c.flags & FILL) != 0 && c.width < 0) {
                    // Example: inner width 100, fixed children using 40 and two fills: each fill
                    // gets 30; any remainder of the division stays empty.
                    sizes[i] = Math.max(0, (innerW - used) / fills);
                }
                // Row children span the inner height unless fixed, in which case they sit by their
                // own vertical alignment.
                int ch = c.height >= 0 ? c.height : innerH;
                c.place(cx, cy + alignOffset(c.alignY, innerH - ch, Graphics.TOP, Graphics.BOTTOM), sizes[i], ch);
                cx += sizes[i];
            } else {
                int ch = (c.flags & FILL) != 0 && c.height < 0 ? Math.max(0, (innerH - used) / fills) : sizes[i];
                // Column children stretch to the inner width unless they have a fixed width or are
                // a bare image, which keeps the image's width.
                int cw = c.width >= 0 ? c.width : c.image >= 0 && c.childCount == 0 && c.text < 0 ? c.measureWidth() : innerW;
                c.place(cx + alignOffset(c.alignX, innerW - cw, Graphics.LEFT, Graphics.RIGHT), cy, cw, ch);
                cy += ch;
            }
        }
    }

    private static int alignOffset(int align, int free, int start, int end) {
        // A start bit wins over an end bit, and with neither the node is centred; a negative free
        // space shifts it by the overflow.
        if ((align & start) != 0) {
            return 0;
        }
        if ((align & end) != 0) {
            return free;
        }
        return free / 2;
    }

    /** The deepest visible, enabled node with an action or focus under the point, or null. */
    UiNode hit(int x, int y, int dy) {
        // A scrolling node only takes points inside its viewport, which also limits its children.
        if (!visible || viewport != null && !viewport.contains(x, y)) {
            return null;
        }
        int inner = dy + (viewport != null ? scrollY : 0);
        // Children are tried last first, as they are drawn on top, and before the node itself, so
        // the deepest match wins.
        for (int i = childCount - 1; i >= 0; i--) {
            UiNode found = children[i].hit(x, y, inner);
            if (found != null) {
                return found;
            }
        }
        // y - dy undoes the scroll so the point is compared with the unscrolled bounds.
        if (bounds.contains(x, y - dy) && (action != -1 || (flags & (FOCUSABLE | TAP)) != 0) && isEnabled()) {
            return this;
        }
        return null;
    }

    /** Draws the node and its children, dy being the scroll of the lists around it. */
    void paint(GameGraphics gfx, int dy, UiNode focused) {
        if (!visible) {
            return;
        }
        // The node's own content moves with its ancestors' scroll; its own scrollY applies only to
        // its children.
        int top = bounds.top + dy;
        if (image >= 0) {
            gfx.drawImage(image, anchorX(anchor), anchorY(top, anchor), anchor);
        }
        if (text >= 0 && style != 2) {
            // Disabled nodes draw their text in font 3.
            gfx.setFont(isEnabled() ? font : 3);
            if (lines != null) {
                // Wrapped text starts at the top padding whatever the vertical anchor.
                gfx.drawWrapped(text, lines, anchorX(anchor), top + padY, anchor);
            } else {
                gfx.drawText(text, anchorX(anchor), anchorY(top, anchor), anchor);
            }
        }
        // The white focus frame is left out when the node has a descendant with id 26 or is of
        // type 36.
        if (this == focused && findChild(26) == null && type != 36) {
            gfx.setColor(0xffffff);
            gfx.drawRect(bounds.left, top, bounds.getWidth() - 1, bounds.getHeight() - 1);
        }
        int inner = dy;
        if (viewport != null) {
            // The clip is saved and restored so the viewport limits only this node's children.
            gfx.save();
            gfx.clipRect(viewport.left, viewport.top, viewport.getWidth(), viewport.getHeight());
            inner += scrollY;
        }
        for (int i = 0; i < childCount; i++) {
            children[i].paint(gfx, inner, focused);
        }
        if (viewport != null) {
            gfx.restore();
        }
    }

    private int anchorX(int a) {
        // Side anchors keep the padding from that edge; the centre ignores padding.
        if ((a & Graphics.LEFT) != 0) {
            return bounds.left + padX;
        }
        if ((a & Graphics.RIGHT) != 0) {
            return bounds.right - padX;
        }
        return bounds.getCenterX();
    }

    private int anchorY(int top, int a) {
        if ((a & Graphics.TOP) != 0) {
            return top + padY;
        }
        if ((a & Graphics.BOTTOM) != 0) {
            return top + bounds.getHeight() - padY;
        }
        return top + bounds.getHeight() / 2;
    }
}
