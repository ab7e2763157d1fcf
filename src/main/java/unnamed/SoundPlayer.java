/*
 * Keeps at most one player: every sound or track first closes the previous one, so a new sound
 * cuts off music that was running.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the sounds (snd/ID.wav) and the music tracks (snd/mTRACK.wav) while sound is on. */
public final class SoundPlayer {
    boolean enabled = true;
    private Player player;

    private void start(String path, int loops) {
        // Stopping comes before the enabled check, so with sound off a request still silences what
        // was playing.
        stop();
        if (!enabled) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/x-wav");
            // A loop count of 1 plays once; -1 repeats until stopped.
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            Logger.logError(e);
        }
    }

    public void play(int id) {
        start(Resources.path("/snd/", id, ".wav"), 1);
    }

    void playMusic(int track) {
        start(Resources.path("/snd/m", track, ".wav"), -1);
    }

    public void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
