package unnamed;

import java.awt.Graphics2D;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** Runs the game's canvas in MicroEmulator without a window, ticked by the test instead of a thread. */
final class Host {
    /** The MIDlet the tests run under; it shows nothing by itself. */
    public static final class TestMidlet extends MIDlet {
        /**
         * Empty: the game's canvas is started by the tests, not by the MIDlet.
         */
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    private static MIDlet midlet;
    private static int runs;
    /** Properties the game reads as from its JAD; the link it last handed to the platform; whether it ended. */
    static final java.util.Properties jad = new java.util.Properties();
    static String requested;
    static boolean destroyed;

    /**
     * Built once per class loader; restarted hands this instance to the reloaded Host so a second
     * emulator is never set up.
     */
    static synchronized MIDlet midlet() {
        if (midlet == null) {
            // No window: frames go to images the tests create.
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            EmulatorContext context = new EmulatorContext() {
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return display;
                }

                public InputMethod getDeviceInputMethod() {
                    return input;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fonts;
                }

                // Resources come from the test class path.
                public InputStream getResourceAsStream(String name) {
                    return Host.class.getResourceAsStream(name);
                }

                // Nothing is opened from here.
                public boolean platformRequest(String url) {
                    return false;
                }
            };
            Common common = new Common(context);
            List<String> args = new ArrayList<String>();
            // The game's classes come from the test class path; record stores live in memory; the
            // screen is 240x320, the size run and recording draw to.
            args.add("--usesystemclassloader");
            args.add("--rms");
            args.add("memory");
            args.add("--resizableDevice");
            args.add("240");
            args.add("320");
            args.add(TestMidlet.class.getName());
            common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/resizable/device.xml", true, false), J2SEDevice.class);
            // Starts TestMidlet, the MIDlet the canvas is started under.
            common.initMIDlet(true);
            midlet = MIDletBridge.getCurrentMIDlet();
            final MicroEmulator platform = MIDletBridge.getMicroEmulator();
            // Wraps the platform so that JAD properties, exits and links can be set and seen by
            // the tests.
            MIDletBridge.setMicroEmulator(new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() {
                    return platform.getRecordStoreManager();
                }

                public org.microemu.app.launcher.Launcher getLauncher() {
                    return platform.getLauncher();
                }

                public String getAppProperty(String key) {
                    // A property set in jad wins over the emulator's own.
                    return jad.getProperty(key, platform.getAppProperty(key));
                }

                public InputStream getResourceAsStream(String name) {
                    return platform.getResourceAsStream(name);
                }

                public void notifyDestroyed(MIDletContext context) {
                    // Only noted; the emulator is left running for later tests.
                    destroyed = true;
                }

                // Does nothing, so the MIDlet context outlives a game that ends itself.
                public void destroyMIDletContext(MIDletContext context) {
                }

                public int checkPermission(String permission) {
                    return platform.checkPermission(permission);
                }

                public boolean platformRequest(String url) {
                    // The link is kept for the tests, and nothing is opened.
                    requested = url;
                    return false;
                }
            });
        }
        return midlet;
    }

    /** A started game on record stores of its own (name), as GameMidlet starts it. */
    static PlanetMapCanvas start(String records) {
        midlet();
        PlanetMapCanvas canvas = (PlanetMapCanvas) PlanetMapCanvas.create();
        canvas.start(midlet, new String[] {records});
        return canvas;
    }

    /** A new record prefix for each start that should not see earlier ones. */
    static String fresh() {
        // t0, t1, ... per class loader, so record stores never meet earlier runs'.
        return "t" + (runs++);
    }

    interface Until {
        boolean done();
    }

    /** Ticks until the condition holds, at most max times; false if it never did. */
    static boolean runUntil(BaseCanvas canvas, int max, Until until) {
        for (int i = 0; i < max; i++) {
            if (until.done()) {
                return true;
            }
            run(canvas, 1);
        }
        return until.done();
    }

    /** A key press and release of a game action (Canvas.UP, FIRE, ...), then a tick. */
    static void key(BaseCanvas canvas, int gameAction) {
        // Press and release both land before the tick, as one tap.
        int code = canvas.getKeyCode(gameAction);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        run(canvas, 1);
    }

    /** A started game past the splash, the first-run questions (sound off) and loading, at the main menu. */
    static PlanetMapCanvas toMainMenu(String records) throws InterruptedException {
        final PlanetMapCanvas game = start(records);
        run(game, 2);
        // Real time, not ticks: what follows expects more than 3 s to have passed since the start.
        Thread.sleep(3100);
        runUntil(game, 10, () -> game.getState() != 1);
        // State 2 is shown only on a first run; fire passes it.
        if (game.getState() == 2) {
            key(game, javax.microedition.lcdui.Canvas.FIRE);
        }
        // DOWN then FIRE answers the sound question: off.
        key(game, javax.microedition.lcdui.Canvas.DOWN);
        key(game, javax.microedition.lcdui.Canvas.FIRE);
        // Loading ends in state 6 or with condition 5; in the latter case a key still stands
        // before the menu.
        runUntil(game, 100, () -> game.getState() == 6 || game.checkCondition(5));
        if (game.getState() != 6) {
            key(game, javax.microedition.lcdui.Canvas.FIRE);
            run(game, 1);
        }
        return game;
    }

    /**
     * Calls a static Host method of the program started anew: the game's classes loaded again, so
     * that nothing of this run's static state is left, on the same MIDlet and record stores.
     */
    static Object restarted(String method, String records) throws Exception {
        URL[] urls = {Host.class.getProtectionDomain().getCodeSource().getLocation(),
            Resources.class.getProtectionDomain().getCodeSource().getLocation()};
        ClassLoader fresh = new URLClassLoader(urls, Host.class.getClassLoader()) {
            // Classes in unnamed are loaded here first, so they come with fresh statics; the
            // emulator and JUnit stay shared with the parent, and so do the MIDlet and record
            // stores.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("unnamed.")) {
                    return super.loadClass(name, resolve);
                }
                // Each class is defined once in this loader, even with threads racing.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : findClass(name);
                }
            }
        };
        Class<?> host = fresh.loadClass(Host.class.getName());
        // The reloaded Host takes this MIDlet instead of building its own.
        Field field = host.getDeclaredField("midlet");
        field.setAccessible(true);
        field.set(null, midlet());
        // Called by reflection: across the two loaders, the program's types are not the same
        // classes.
        java.lang.reflect.Method m = fresh.loadClass(RestartTest.class.getName()).getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        return m.invoke(null, records);
    }

    /** A 240x320 screen that notes, in order, each string drawn and each frame drawn from sprite's strip. */
    static GameGraphics recording(final List<Object> drawn, final int sprite) {
        J2SEMutableImage screen = new J2SEMutableImage(240, 320);
        Graphics2D awt = (Graphics2D) screen.getImage().getGraphics();
        awt.setClip(0, 0, 240, 320);
        return new GameGraphics(new J2SEDisplayGraphics(awt, screen) {
            public void drawString(String s, int x, int y, int anchor) {
                drawn.add(s);
                super.drawString(s, x, y, anchor);
            }

            public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
                // Frames lie side by side in the strip, so sx / w is the frame index.
                if (image == Resources.image(Resources.getImageId(sprite))) {
                    drawn.add(Integer.valueOf(sx / w));
                }
                super.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
            }
        });
    }

    /** Ticks and paints n times, as the tick loop does. */
    static void run(BaseCanvas canvas, int n) {
        // One offscreen image serves all n frames; a fresh Graphics each time starts from a clean
        // clip and colour.
        Image screen = Image.createImage(240, 320);
        GameGraphics g = new GameGraphics(screen.getGraphics());
        for (int i = 0; i < n; i++) {
            canvas.tick();
            g.setGraphics(screen.getGraphics());
            canvas.paint(g);
        }
    }
}
