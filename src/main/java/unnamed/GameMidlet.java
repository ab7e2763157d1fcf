package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: takes the game's canvas, starts it full screen and runs its tick loop. */
public final class GameMidlet extends MIDlet {
    private BaseCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause. The canvas is made once; later calls only show it
        // again.
        if (canvas == null) {
            canvas = PlanetMapCanvas.create();
            Display.getDisplay(this).setCurrent(canvas);
            // start must come before the thread, since run loops only while start has set running.
            canvas.start(this, new String[1]);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        canvas.onHide();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.releaseResources();
    }
}
