/*
 * Hands a URL to the platform through the given MIDlet; any exception is logged and otherwise
 * ignored.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/** Opens links through the device. */
public final class Network {
    private Network() {
    }

    public static void openUrl(Object midlet, String url) {
        try {
            ((MIDlet) midlet).platformRequest(url);
        } catch (Exception e) {
            Logger.logError(e);
        }
    }
}
