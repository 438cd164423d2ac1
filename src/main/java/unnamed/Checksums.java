package unnamed;

import rpg.Main;

/**
 * Starts the MIDlet: run once by Main.startApp, it calls init and then showCanvas. It also holds
 * the table the integrity guards compare against, one entry per guard field at its index.
 */
public final class Checksums extends Thread {
    public static final int[] VALUES = {
        42398, 26862, 24740, 33849, 56279, 61421, 29724, 13001,  // BattleScene guard0-7
        52839, 40214, 10485, 15052, 27803, 16505,                // StoryScript guard8-13
        35255, 6719, 43313, 24220,                               // GameScene guard14-17
        51398, 27151                                             // ItemMenuScreen checkValue18-19
    };
    public static final int[] guards = VALUES;
    public static final int[] values = VALUES;
    public static final int[] table = VALUES;

    private final Main midlet;

    public Checksums(Main midlet) {
        this.midlet = midlet;
    }

    public void run() {
        midlet.init();
        midlet.showCanvas();
    }
}
