package app;

import java.io.File;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

import rpg.GameController;
import rpg.Main;

/**
 * Runs rpg.Main in MicroEmulator's headless mode, in this JVM. A test body runs inside the
 * MIDlet's own class loader, so it reaches the running game's objects; it presses keys through
 * the canvas and waits on conditions.
 */
public class Phone {
    private static ClassLoader midletLoader;

    /** A condition to wait on. */
    public abstract static class Until {
        public abstract boolean met();
    }

    /** Starts the MIDlet once and runs the body (a public class with a public no-argument constructor) in its loader. */
    public static synchronized void run(Class<? extends Runnable> body) throws Exception {
        if (midletLoader == null) {
            String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", cp, "rpg.Main"});
            for (int i = 0; i < 300 && MIDletBridge.getCurrentMIDlet() == null; i++)
                Thread.sleep(50);
            midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        ((Runnable) midletLoader.loadClass(body.getName()).getDeclaredConstructor().newInstance()).run();
    }

    public static GameController game() {
        return (GameController) Display.getDisplay(Main.instance).getCurrent();
    }

    public static void waitFor(String what, Until until) {
        long end = System.currentTimeMillis() + 30000;
        while (!until.met()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            pause(20);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Holds the key until the condition is met. */
    public static void press(int keyCode, String what, Until until) {
        GameCanvas canvas = game();
        canvas.keyPressed(keyCode);
        try {
            waitFor(what, until);
        } finally {
            canvas.keyReleased(keyCode);
        }
    }

    /** A key the scenes consume on reading: held until the game has taken it. */
    public static void tap(int keyCode) {
        final int mask = keyCode == 35 ? 32 : keyCode == 53 ? 16 : keyCode == 42 ? 1024 : keyCode == 50 ? 2
                : keyCode == 52 ? 1 : keyCode == 54 ? 4 : keyCode == 56 ? 8 : keyCode == 49 ? 64 : 128;
        press(keyCode, "key " + keyCode + " to be read", new Until() {
            public boolean met() {
                return GameCanvas.checkKey(mask, false) == 0;
            }
        });
    }

    public static int scene() {
        return ((Integer) game().handle("GET_STATE_INDEX", null)).intValue();
    }
}
