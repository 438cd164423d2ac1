/*
 * Plays one looping MIDI track from a bundled resource at a time. play first stops and releases
 * the current player, then creates a new one, prefetches it, sets volume 40 and starts it looping.
 * Failures in either method are printed, not thrown.
 */
package app.core;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private Player player;
    private InputStream stream;
    private VolumeControl volume;

    public final void play(String path) {
        this.stop();

        try {
            this.stream = getClass().getResourceAsStream(path);
            this.player = Manager.createPlayer(this.stream, "audio/midi");
            this.player.prefetch();
            this.volume = (VolumeControl)this.player.getControl("VolumeControl");
            this.volume.setLevel(40);
            // A loop count of -1 repeats the track until it is stopped.
            this.player.setLoopCount(-1);
            this.player.start();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        try {
            if(this.player != null) {
                this.player.stop();
                this.player.close();
                this.player = null;
            }

            this.volume = null;
            this.stream = null;
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Runs on every stop, including the one that begins play.
        System.gc();
        Thread.yield();
    }
}
