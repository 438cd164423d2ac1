package app.core;

import java.io.InputStream;

import javassist.runtime.DotClass;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.XConnection;
import unnamed.XMessage;

/**
 * Plays one looping MIDI track at a time.
 */
public final class SoundPlayer {
    private Player player;
    private InputStream stream;
    private VolumeControl volume;

    public final void play(String path) {
        // Closes any current track first, so only one player holds the audio.
        this.stop();

        try {
            Object obj = this;
            Class owner = null;
            if(obj instanceof XMessage) {
                try {
                    owner = Class.forName("javax.wireless.messaging.TextMessage");
                } catch (ClassNotFoundException e) {
                    throw DotClass.fail(e);
                }
            } else if(obj instanceof XConnection) {
                try {
                    owner = Class.forName("javax.wireless.messaging.MessageConnection");
                } catch (ClassNotFoundException e) {
                    throw DotClass.fail(e);
                }
            } else {
                owner = ((Object)obj).getClass();
            }

            // Any failure, including a missing resource, is printed and leaves nothing playing.
            this.stream = owner.getResourceAsStream(path);
            this.player = Manager.createPlayer(this.stream, "audio/midi");
            this.player.prefetch();
            this.volume = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
            // Sets volume 40 on the 0..100 scale; a loop count of -1 repeats until stop.
            this.volume.setLevel(40);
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

        // Hints the VM to reclaim the closed player's memory.
        System.gc();
        Thread.yield();
    }
}
