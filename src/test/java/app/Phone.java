package app;

import app.battle.TileWalker;
import app.core.TextBox;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

import rpg.GameController;
import rpg.Main;
import rpg.StoryScript;

/**
 * Runs rpg.Main in MicroEmulator's headless mode, in this JVM (one JVM per test class). A test
 * body runs inside the MIDlet's own class loader, so it reaches the running game's objects; it
 * presses keys through the canvas and waits on conditions.
 */
public class Phone {
    public static final int LEFT = 52, UP = 50, RIGHT = 54, DOWN = 56, FIRE = 53, POUND = 35, STAR = 42;
    private static ClassLoader midletLoader;

    /** A condition to wait on. */
    public abstract static class Until {
        public abstract boolean met();
    }

    /** Starts the MIDlet once and runs the body (a public class with a public no-argument constructor) in its loader. */
    public static synchronized void run(Class<? extends Runnable> body) throws Exception {
        if (midletLoader == null) {
            String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
                    + new File("target/test-classes").getAbsolutePath();
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", cp, "rpg.Main"});
            // the emulator shows its own launcher before the game's MIDlet
            for (int i = 0; i < 600 && (midlet() == null || !midlet().getClass().getName().equals("rpg.Main")); i++)
                Thread.sleep(50);
            midletLoader = midlet().getClass().getClassLoader();
        }
        ((Runnable) midletLoader.loadClass(body.getName()).getDeclaredConstructor().newInstance()).run();
    }

    public static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static GameController game() {
        return Main.instance == null ? null : (GameController) Display.getDisplay(Main.instance).getCurrent();
    }

    public static int scene() {
        return ((Integer) game().handle("GET_STATE_INDEX", null)).intValue();
    }

    public static StoryScript story() {
        return (StoryScript) game().sceneListener;
    }

    public static TileWalker player() {
        return game().getStats();
    }

    public static int map() {
        return game().getPlayer().mapId;
    }

    /** A private field, read for checks the game offers no getter for. */
    public static Object get(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        throw new AssertionError("no field " + name);
    }

    /** A story text or an NPC's line is on screen. */
    public static boolean talking() {
        Object box = get(game().getScene(0), "talkBox");
        return box != null && ((TextBox) box).hasText() || ((Integer) game().getScene(0).handle("GET_IN_TALKING_NPC_ID", null)).intValue() != -1;
    }

    public static void waitFor(String what, Until until) {
        long end = System.currentTimeMillis() + 60000;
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

    /** A key the game consumes on reading: held until it has been taken. */
    public static void tap(int keyCode) {
        final int mask = keyCode == POUND ? 32 : keyCode == FIRE ? 16 : keyCode == STAR ? 1024 : keyCode == UP ? 2
                : keyCode == LEFT ? 1 : keyCode == RIGHT ? 4 : keyCode == DOWN ? 8 : keyCode == 49 ? 64 : 128;
        press(keyCode, "key " + keyCode + " to be read", new Until() {
            public boolean met() {
                return GameCanvas.checkKey(mask, false) == 0;
            }
        });
    }

    public static void tap(int keyCode, int times) {
        for (int i = 0; i < times; i++)
            tap(keyCode);
    }

    /** Walks tile by tile; direction 0 left, 1 up, 2 right, 3 down. */
    public static void walk(int direction, int tiles) {
        int[] keys = {LEFT, UP, RIGHT, DOWN};
        for (int i = 0; i < tiles; i++) {
            final TileWalker p = player();
            final int x = p.tileX, y = p.tileY;
            press(keys[direction], "a step from " + x + "," + y, new Until() {
                public boolean met() {
                    return p.tileX != x || p.tileY != y;
                }
            });
            waitFor("the step to end", new Until() {
                public boolean met() {
                    return p.state != 1;
                }
            });
        }
    }

    /** Steps onto a warp tile and waits for the map it leads to. */
    public static void warp(int direction, final int toMap) {
        walk(direction, 1);
        waitFor("map " + toMap, new Until() {
            public boolean met() {
                return map() == toMap && player().state == 0;
            }
        });
    }

    /** From the title (after the intros), New game: map 25 with the story's first text. */
    public static void newGame() {
        waitFor("the title", new Until() {
            public boolean met() {
                return game() != null && scene() == 4;
            }
        });
        tap(UP, 5);
        tap(FIRE);
        waitFor("the first story text", new Until() {
            public boolean met() {
                return scene() == 0 && map() == 25 && talking();
            }
        });
    }

    /**
     * New game with the story moved on to position 32, whose trigger lies far north: the player
     * walks the world freely, with the village's west exit and the way north open.
     */
    public static void freePlay() {
        newGame();
        story().eventIndex = 32;
        closeTexts();
    }

    /** Pages through the story text or NPC line on screen until it is gone. */
    public static void closeTexts() {
        while (talking())
            tap(FIRE);
        waitFor("the text to close", new Until() {
            public boolean met() {
                return !talking() && player().state == 0;
            }
        });
    }

    /** On the map at (16, 8) in the village, from the start of free play. */
    public static void toVillage() {
        walk(1, 2);
        walk(0, 8);
        warp(0, 0);
    }
}
