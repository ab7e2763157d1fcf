/*
 * Runs a MIDP game canvas: start reads the 16 options from record 0, loads texts and calls the
 * hooks, then run ticks about every 60 ms and repaints. Key and pointer callbacks only set bits in
 * pendingKeys, under the same lock on this that tick and paint take, and tick uses those bits up
 * and clears the rest. Menus are UiNode trees that showMenu builds from the table, lays out and
 * focuses; the tree it replaces stays painted underneath for a few ticks. initCanvas must run
 * before start, since start's setOption uses the sound player that initCanvas creates.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine under the game: the tick loop, keys and pointer, options and records, sound, and the
 * menus, which it builds from data, lays out, draws, focuses and sends actions from.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    /**
     * One bit each, so all presses since the last tick fit in one int; KEY_ANY is added on every
     * key press and pointer press, mapped or not.
     */
    static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16, KEY_SOFT_LEFT = 32,
            KEY_SOFT_RIGHT = 64, KEY_SOUND = 0x10000, KEY_ANY = 0x40000;
    /** Milliseconds between ticks; every game clock adds 60 a tick. */
    static final int TICK = 60;
    /**
     * Passed to UiNode.build as its node count.
     */
    private static final int NODES = 163;
    private static final int TEXTS = 162;
    private static final int MENUS = 64;
    /**
     * Passed to Resources.loadNext by action 9.
     */
    private static final int LOAD_STEP = 20;
    private static final int CLICK_SOUND = 300;
    /** Ticks the menu before the current one is painted closing: a menu opens over 350 ms. */
    private static final int CLOSE_TICKS = 6;
    /** Texts of the sound item: its label, and the label when on and when off. */
    private static final int SOUND_LABEL = 365, SOUND_ON = 366, SOUND_OFF = 367;
    /** Engine actions besides 9, 15, 16, 18, 19 and 24. */
    private static final int ACTION_EXIT = 10, ACTION_CHEAT = 11;

    protected static int platformType;
    protected static int inputType;

    /**
     * Presses since the last tick; consume takes a bit out, and the end of tick clears whatever is
     * left.
     */
    protected int pendingKeys;
    /**
     * Set on press and cleared on release.
     */
    protected int heldKeys;
    /**
     * Bits consumed while the key is still down; a release clears them.
     */
    protected int handledKeys;
    protected int ticks;
    protected int canvasWidth;
    protected int canvasHeight;
    protected Rect screenRect = new Rect();
    protected Object midlet;
    protected String[] startupArgs;
    protected int language;
    protected int titleId;
    protected int menuFrameId;
    protected int menuItemId;
    protected ImageStore images = new ImageStore();
    protected SoundPlayer sound;

    protected UiNode menuRoot;
    protected Rect menuBounds = new Rect();
    /**
     * -1 until the first showMenu; it indexes backTargets, so menu ids run 0 to 63.
     */
    protected int currentMenu = -1;
    /**
     * The focused node: onFocus sets it and onBlur clears it.
     */
    protected UiNode openDialog;
    protected int[] menuTypes = new int[MENUS];
    /**
     * A menu asked for, shown with nextMenuArg at the start of the next tick; -1 for none.
     */
    protected int nextMenu = -1;
    protected int nextMenuArg;

    private int menuTable;
    private UiNode closingRoot;
    /**
     * Passed to paintMenu with closingRoot; it is still set when no closing tree is kept.
     */
    private int closingMenu;
    private int closingTicks;
    /**
     * Menu each menu goes back to on action 19; -1 for none.
     */
    private final int[] backTargets = new int[MENUS];
    /**
     * Option 0 is sound on or off and option 2 the language; all 16 are stored in order in record
     * 0.
     */
    private final int[] options = new int[16];
    private boolean optionsDirty;
    /**
     * One bit per cheat, toggled by action 11.
     */
    private int cheats;
    private boolean pointerDown;
    /**
     * Set by a resize; the next tick lays the menu out again.
     */
    private boolean relayout;
    /**
     * Volatile because start and releaseResources write it while the tick thread reads it.
     */
    private volatile boolean running;
    /**
     * Index of the next sprite tickLoader looks at.
     */
    private int spritesLoaded;
    /**
     * Reused for every paint; setGraphics swaps in that paint's Graphics.
     */
    private final GameGraphics gfx = new GameGraphics(null);

    /** Sets the canvas up; menus is the table the menus are read from. */
    protected void initCanvas(int menus) {
        menuTable = menus;
        setFullScreenMode(true);
        sound = new SoundPlayer();
        // Sound is on unless record 0 says otherwise.
        options[0] = 1;
        for (int i = 0; i < MENUS; i++) {
            backTargets[i] = -1;
        }
    }

    /** Start-up in the order the hooks expect, before the first tick. */
    public void start(Object owner, String[] args) {
        midlet = owner;
        startupArgs = args;
        // The hook runs before record 0 is read.
        initRecords();
        DataInputStream in = Resources.openRecord(0);
        if (in != null) {
            try {
                for (int i = 0; i < options.length; i++) {
                    // A record shorter than 64 bytes throws here; the ints read so far stay, and
                    // the rest keep their defaults.
                    options[i] = in.readInt();
                }
            } catch (Exception e) {
                Logger.logError(e);
            } finally {
                Resources.closeQuietly(in);
            }
        }
        // Texts are needed before setOption(0), which copies the sound label.
        TextUtil.loadTexts(TEXTS);
        // Applies the loaded sound setting to the player and the label.
        setOption(0, options[0]);
        optionsDirty = false;
        onResize(getWidth(), getHeight());
        onStart();
        // Set last: run leaves at once while running is false, so the tick thread must start after
        // this.
        running = true;
    }

    /** The tick loop: a tick about every 60 ms, each followed by a repaint. */
    public void run() {
        while (running) {
            long started = System.currentTimeMillis();
            // Same lock as input and paint, so no key or pointer event lands halfway through a
            // tick.
            synchronized (this) {
                tick();
            }
            repaint();
            // Time left of the 60 ms, with a 5 ms floor: a 52 ms tick sleeps 8 ms, a 70 ms tick
            // sleeps 5.
            long wait = TICK - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void initRecords() {
    }

    protected void onStart() {
    }

    protected void onResize(int width, int height) {
        canvasWidth = width;
        canvasHeight = height;
        screenRect.set(0, 0, width, height);
        menuBounds.set(0, 0, width, height);
        // The layout is redone on the next tick, not here.
        relayout = true;
    }

    public void onHide() {
        saveIfDirty();
        suspend();
    }

    protected void releaseResources() {
        // The loop stops after its current sleep.
        running = false;
        sound.stop();
        saveIfDirty();
    }

    /** The engine's part of a tick: menus, keys left over, the frame counter. */
    public void tick() {
        ticks++;
        // The closing tree is painted for CLOSE_TICKS ticks, then dropped.
        if (closingRoot != null && --closingTicks <= 0) {
            closingRoot = null;
        }
        if (nextMenu >= 0) {
            int menu = nextMenu;
            nextMenu = -1;
            showMenu(menu, nextMenuArg);
        }
        if (relayout && menuRoot != null) {
            relayout = false;
            layoutMenuTree();
        }
        if (consume(KEY_SOUND)) {
            handleAction(24);
        }
        if (menuRoot != null) {
            // A focused node that became disabled passes the focus to the nextFocus hook's choice;
            // the menu root itself means no node, and the focus is cleared.
            if (openDialog != null && !openDialog.isEnabled()) {
                UiNode next = nextFocus(menuRoot, openDialog);
                setFocus(next == menuRoot ? null : next);
            }
            UiNode back = menuRoot.findByFlag(UiNode.BACK);
            UiNode any = menuRoot.findByFlag(UiNode.ANY_KEY);
            // The soft right key is checked first, so it is used up even with no enabled back
            // node, and the later branches are skipped for that tick.
            if (consume(KEY_SOFT_RIGHT) && back != null && back.isEnabled()) {
                activate(back);
            } else if (any != null && any.isEnabled() && consume(KEY_ANY)) {
                activate(any);
            } else if (consume(KEY_FIRE) | consume(KEY_SOFT_LEFT)) {
                if (openDialog == null) {
                    focusDefault();
                }
                if (openDialog != null) {
                    activate(openDialog);
                }
            } else if (upPressed()) {
                moveFocus(false);
            } else if (downPressed()) {
                moveFocus(true);
            }
        }
        // Presses no one consumed this tick are dropped.
        pendingKeys = 0;
    }

    /** The only tick in landscape: keys pressed meanwhile are dropped. */
    protected void tickIdle() {
        pendingKeys = 0;
    }

    /** Loads the sprite strips a few a tick, once the resources are in. */
    protected void tickLoader() {
        // Up to four sprites a tick; n counts only indices that have a sprite, so indices without
        // one are passed over without using up the four.
        for (int n = 0; n < 4 && spritesLoaded < Resources.COUNT; spritesLoaded++) {
            if (Resources.hasSprite(spritesLoaded)) {
                Resources.image(Resources.getImageId(spritesLoaded));
                n++;
            }
        }
    }

    protected void resetCounters() {
        ticks = 0;
    }

    /** 1 while resources are still loading. */
    protected int renderPhase() {
        return Resources.loadedCount() < Resources.COUNT ? 1 : 0;
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }

    protected void suspend() {
        sound.stop();
    }

    /** Ends the application. */
    protected void stop() {
        releaseResources();
        ((MIDlet) midlet).notifyDestroyed();
    }

    /** Ends the game in play: back to the main menu. */
    protected void quitGame() {
        // Menu 4 is the main menu.
        showMenu(4, 0);
    }

    public String getAppSetting(String name) {
        return midlet == null ? null : ((MIDlet) midlet).getAppProperty(name);
    }

    // options and records

    public int getOption(int id) {
        return options[id];
    }

    public void setOption(int id, int value) {
        // Dirty only when the value changes: setOption(0, 1) with sound already on leaves it
        // clean.
        optionsDirty |= options[id] != value;
        options[id] = value;
        if (id == 0) {
            sound.enabled = value != 0;
            if (value == 0) {
                sound.stop();
            }
            TextUtil.copyText(SOUND_LABEL, value != 0 ? SOUND_ON : SOUND_OFF);
        } else if (id == 2 && value >= 0) {
            language = value;
        }
    }

    public void setStat(int id, int value) {
        setOption(id, value);
    }

    /** Cheat n, on only where the application setting CHEATS_ENABLED is "true". */
    public boolean isCheatOn(int n) {
        // Both the toggled bit and the setting are needed.
        return (cheats & 1 << n) != 0 && "true".equals(getAppSetting("CHEATS_ENABLED"));
    }

    /** Writes the options when they changed; true when it wrote them. */
    public boolean saveIfDirty() {
        if (!optionsDirty) {
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // DataOutputStream writes each int as 4 big-endian bytes, 64 bytes in all.
            for (int i = 0; i < options.length; i++) {
                out.writeInt(options[i]);
            }
        } catch (Exception e) {
            Logger.logError(e);
        } finally {
            Resources.closeQuietly(out);
        }
        writeRecord(0, bytes.toByteArray());
        // Cleared even when writeRecord failed, since that is only logged.
        optionsDirty = false;
        return true;
    }

    /** Replaces the content of record store index. */
    protected void writeRecord(int index, byte[] data) {
        try {
            // Opens the named store, creating it when absent.
            RecordStore store = RecordStore.openRecordStore(Resources.recordNames[index], true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // The first record added to a store gets id 1, so the data lives in record 1.
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    // sound

    public void playMusic(int track) {
        sound.playMusic(track);
    }

    protected void playClick() {
        sound.play(CLICK_SOUND);
    }

    // actions and conditions

    public void handleAction(int action) {
        // Low 10 bits are the action, the bits above its parameter: 18 | 5 << 10 = 5138 opens menu
        // 5.
        int param = action >> 10;
        switch (action & 0x3ff) {
            case 9:
                Resources.loadNext(LOAD_STEP);
                break;
            case ACTION_EXIT:
                stop();
                break;
            case ACTION_CHEAT:
                // Toggles cheat param: two actions with the same param turn it off again.
                cheats ^= 1 << param;
                break;
            case 15:
                setOption(0, param);
                break;
            case 16:
                setOption(2, param);
                break;
            case 18:
                openMenu(param);
                break;
            case 19:
                // Needs a menu shown; does nothing when that menu has no back target.
                if (backTargets[currentMenu] >= 0) {
                    showMenu(backTargets[currentMenu], 0);
                }
                break;
            case 24:
                // Flips the sound option between 0 and 1.
                setOption(0, getOption(0) != 0 ? 0 : 1);
                break;
            default:
                break;
        }
    }

    /** Condition 5: all resources are loaded. */
    public boolean checkCondition(int condition) {
        return condition == 5 && Resources.loadedCount() >= Resources.COUNT;
    }

    // menus

    /**
     * Builds menu id from the menu table and shows it, focused on its default node, while the menu
     * before it closes; arg -1 shows it at once.
     */
    public void showMenu(int id, int arg) {
        // The old tree is kept for painting only when arg is 0 or more and the menu changes;
        // reshowing the same menu or arg -1 replaces it at once.
        closingRoot = arg < 0 || id == currentMenu ? null : menuRoot;
        closingMenu = currentMenu;
        closingTicks = CLOSE_TICKS;
        currentMenu = id;
        // The old tree's focus is dropped without onBlur.
        openDialog = null;
        UiNode root = new UiNode();
        root.setMenu(id, this);
        root.build(NODES, menuTable, id, null);
        menuRoot = root;
        // The hook runs after build and before layout, so nodes it adds are laid out.
        buildMenu(root, id);
        layoutMenuTree();
        focusDefault();
    }

    /** Shows menu id with the current menu as the one it goes back to. */
    public void openMenu(int id) {
        int from = currentMenu;
        showMenu(id, 0);
        if (from >= 0) {
            // Going from menu 4 to menu 7 makes 4 the target of action 19 in menu 7; showMenu
            // alone leaves back targets as they are.
            backTargets[id] = from;
            menuTypes[id] = from;
        }
    }

    public void setBackTarget(int menu, int target) {
        backTargets[menu] = target;
    }

    public UiNode rootNode() {
        return menuRoot;
    }

    private void layoutMenuTree() {
        menuRoot.layout(menuBounds, this);
        // The engine's layout comes first, then the hook, then the focused node is scrolled back
        // into view.
        layoutMenu(currentMenu);
        if (openDialog != null) {
            openDialog.scrollIntoView();
        }
    }

    private void focusDefault() {
        UiNode f = defaultFocus(menuRoot);
        // With no node from the hook, the first focusable node is taken.
        setFocus(f != null ? f : menuRoot.focusableAfter(null, -1, new boolean[] {true}));
    }

    private void setFocus(UiNode node) {
        // Refocusing the same node does nothing; null only blurs the old one.
        if (node == openDialog) {
            return;
        }
        if (openDialog != null) {
            // onBlur and onFocus keep openDialog up to date, so overrides must call them through
            // super.
            onBlur(openDialog);
        }
        if (node != null) {
            onFocus(node);
        }
    }

    /** After a scroll: a focused node scrolled out of its list gives the focus to the first one in view. */
    void focusInView() {
        if (openDialog != null && !openDialog.inView()) {
            UiNode n = menuRoot.focusableAfter(null, -1, new boolean[] {true});
            // Walks the focusable nodes from the first until one is in view; with none, the focus
            // is cleared.
            while (n != null && !n.inView()) {
                n = menuRoot.focusableAfter(n, -1, new boolean[1]);
            }
            setFocus(n);
        }
    }

    /** Next or previous focusable node, round the menu; with none, the menu's list or text scrolls. */
    private void moveFocus(boolean down) {
        UiNode next;
        if (down) {
            // Wraps round: past the last node it goes back to the first, and up from the first it
            // goes to the last.
            next = menuRoot.focusableAfter(openDialog, -1, new boolean[] {openDialog == null});
            if (next == null) {
                next = menuRoot.focusableAfter(null, -1, new boolean[] {true});
            }
        } else {
            next = menuRoot.focusableBefore(openDialog);
            if (next == null) {
                next = menuRoot.focusableBefore(null);
            }
        }
        if (next != null) {
            setFocus(next);
            return;
        }
        // Reached only when the menu has no focusable node.
        UiNode scrolling = menuRoot.findByFlag(UiNode.SCROLLS);
        if (scrolling != null) {
            if (down) {
                scrolling.scrollDown();
            } else {
                scrolling.scrollUp();
            }
        }
    }

    private void activate(UiNode node) {
        // -1 means the node has no action.
        if (node.getAction() != -1) {
            handleAction(node.getAction());
        }
    }

    protected void onFocus(UiNode item) {
        openDialog = item;
        item.scrollIntoView();
    }

    protected void onBlur(UiNode item) {
        openDialog = null;
    }

    protected UiNode defaultFocus(UiNode menu) {
        return null;
    }

    protected UiNode nextFocus(UiNode menu, UiNode current) {
        // Returning the menu itself means no node to move to.
        return menu;
    }

    protected void buildMenu(UiNode menu, int menuId) {
    }

    protected void layoutMenu(int menuId) {
    }

    protected void paintMenu(GameGraphics g, UiNode menu, int menuId) {
    }

    // input

    private int keyBit(int keyCode) {
        if (keyCode == KEY_STAR) {
            return KEY_SOUND;
        }
        // -6 and -7 are taken as the left and right soft keys before the game-action mapping.
        if (keyCode == -6) {
            return KEY_SOFT_LEFT;
        }
        if (keyCode == -7) {
            return KEY_SOFT_RIGHT;
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return KEY_UP;
                case DOWN:
                    return KEY_DOWN;
                case LEFT:
                    return KEY_LEFT;
                case RIGHT:
                    return KEY_RIGHT;
                case FIRE:
                    return KEY_FIRE;
                default:
                    return 0;
            }
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public void keyPressed(int keyCode) {
        synchronized (this) {
            int bit = keyBit(keyCode);
            // KEY_ANY is set even when the key maps to no bit.
            pendingKeys |= bit | KEY_ANY;
            heldKeys |= bit;
        }
    }

    protected void keyRepeated(int keyCode) {
        synchronized (this) {
            // Only directions repeat, so holding fire does not fire again, and repeats add no
            // KEY_ANY.
            pendingKeys |= keyBit(keyCode) & (KEY_UP | KEY_DOWN | KEY_LEFT | KEY_RIGHT);
        }
    }

    public void keyReleased(int keyCode) {
        synchronized (this) {
            int bit = keyBit(keyCode);
            heldKeys &= ~bit;
            // Also clears the handled bit, so the next press counts as new.
            handledKeys &= ~bit;
        }
    }

    /** True once for each press: the press is used up. */
    private boolean consume(int bit) {
        if ((pendingKeys & bit) == 0) {
            return false;
        }
        pendingKeys &= ~bit;
        handledKeys |= bit;
        return true;
    }

    public boolean upPressed() {
        return consume(KEY_UP);
    }

    public boolean downPressed() {
        return consume(KEY_DOWN);
    }

    public boolean leftPressed() {
        return consume(KEY_LEFT);
    }

    public boolean rightPressed() {
        return consume(KEY_RIGHT);
    }

    public boolean firePressed() {
        return consume(KEY_FIRE);
    }

    public boolean isKeyPressed(int mask) {
        // Tests without using the press up.
        return (pendingKeys & mask) != 0;
    }

    public void clearKeys() {
        pendingKeys = 0;
    }

    public boolean isPointerDown() {
        return pointerDown;
    }

    /** Pointer press 1, drag 2, release 3; true when a menu node took it. */
    protected boolean handleTouch(int type, int x, int y) {
        if (type == 1) {
            pendingKeys |= KEY_ANY;
        }
        UiNode node = menuRoot == null ? null : menuRoot.hit(x, y, 0);
        if (node == null) {
            return false;
        }
        // Either flag makes a node focusable by pointer.
        boolean focusable = node.hasFlag(UiNode.FOCUSABLE | UiNode.TAP);
        if (type == 1 && focusable) {
            setFocus(node);
        } else if (type == 3 && (node == openDialog || !focusable)) {
            activate(node);
        }
        return true;
    }

    protected void pointerPressed(int x, int y) {
        synchronized (this) {
            pointerDown = true;
            handleTouch(1, x, y);
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (this) {
            handleTouch(2, x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (this) {
            pointerDown = false;
            handleTouch(3, x, y);
        }
    }

    // MIDP events

    protected void hideNotify() {
        onHide();
    }

    protected void sizeChanged(int w, int h) {
        // Locked because onResize writes fields the tick reads.
        synchronized (this) {
            onResize(w, h);
        }
    }

    protected final void paint(Graphics g) {
        synchronized (this) {
            gfx.setGraphics(g);
            // Clip to the last size onResize saw.
            g.setClip(0, 0, canvasWidth, canvasHeight);
            paint(gfx);
        }
    }

    /** The engine's drawing: the menu in view, over the one it replaced while that closes. */
    public void paint(GameGraphics g) {
        if (menuRoot != null) {
            // The closing menu's hook paints first, underneath; it gets a null root when no old
            // tree is kept.
            paintMenu(g, closingRoot, closingMenu);
            paintMenu(g, menuRoot, currentMenu);
            // The node tree is drawn last, on top, with the focused node passed in.
            menuRoot.paint(g, 0, openDialog);
        }
    }
}
