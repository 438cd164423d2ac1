package app;

import app.battle.TileWalker;
import app.core.SceneNode;
import app.core.TextBox;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

import rpg.GameController;
import rpg.Main;
import rpg.StoryScript;

/**
 * Runs rpg.Main in MicroEmulator's headless mode, in this JVM (one JVM per test class). Tests
 * run inside the MIDlet's own class loader (InPhone), so they reach the running game's objects;
 * they press keys through the canvas and wait on conditions.
 */
public class Phone {
    public static final int LEFT = 52, UP = 50, RIGHT = 54, DOWN = 56, FIRE = 53, POUND = 35, STAR = 42;
    private static ClassLoader midletLoader;

    /** A condition to wait on. */
    public abstract static class Until {
        public abstract boolean met();
    }

    /** Starts the MIDlet once and returns the class loader of its classes. */
    static synchronized ClassLoader start() throws Exception {
        if (midletLoader == null) {
            String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
                    + new File("target/test-classes").getAbsolutePath();
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", cp, "rpg.Main"});
            // the emulator shows its own launcher before the game's MIDlet
            for (int i = 0; i < 600 && (midlet() == null || !midlet().getClass().getName().equals("rpg.Main")); i++)
                Thread.sleep(50);
            midletLoader = midlet().getClass().getClassLoader();
            // MicroEmulator now and then drops the MIDlet's first setCurrent while it starts; the
            // MIDlet's own showCanvas (its resume) shows the canvas again
            java.lang.reflect.Field canvas = midlet().getClass().getDeclaredField("canvas");
            canvas.setAccessible(true);
            for (int i = 0; i < 600 && canvas.get(null) == null; i++)
                Thread.sleep(50);
            Display display = Display.getDisplay((javax.microedition.midlet.MIDlet) midlet());
            for (int i = 0; i < 40 && display.getCurrent() == null; i++)
                Thread.sleep(50);
            if (display.getCurrent() == null)
                midlet().getClass().getMethod("showCanvas").invoke(midlet());
        }
        return midletLoader;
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
        return (StoryScript) game().moduleHost;
    }

    public static TileWalker player() {
        return game().getPlayer();
    }

    public static int map() {
        return game().getMap().mapId;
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

    /** The text a node shows under the key. */
    public static String text(SceneNode node, int key) {
        return (String) ((Object[]) ((Hashtable) get(node, "texts")).get(new Integer(key)))[0];
    }

    /** A story text or an NPC's line is on screen. */
    public static boolean talking() {
        Object box = get(game().getScene(0), "talkBox");
        return box != null && ((TextBox) box).hasText() || ((Integer) game().getScene(0).handle("GET_IN_TALKING_NPC_ID", null)).intValue() != -1;
    }

    public static void waitFor(String what, Until until) {
        long end = System.currentTimeMillis() + 60000;
        while (!until.met()) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                    System.out.println(t.getKey() + " " + java.util.Arrays.asList(t.getValue()));
                throw new AssertionError("timed out waiting for " + what);
            }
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

    /**
     * A key the game consumes on reading: held until it has been taken, then until the frame that
     * read it is over (at most 2 s, as a prompt reads keys inside one frame).
     */
    public static void tap(int keyCode) {
        final int mask = keyCode == POUND ? 32 : keyCode == FIRE ? 16 : keyCode == STAR ? 1024 : keyCode == UP ? 2
                : keyCode == LEFT ? 1 : keyCode == RIGHT ? 4 : keyCode == DOWN ? 8 : keyCode == 49 ? 64 : 128;
        press(keyCode, "key " + keyCode + " to be read", new Until() {
            public boolean met() {
                return GameCanvas.checkKey(mask, false) == 0;
            }
        });
        Object frame = get(app.core.GameUtil.getInstance(), "lastFrameTime");
        for (int i = 0; i < 100 && frame.equals(get(app.core.GameUtil.getInstance(), "lastFrameTime")); i++)
            pause(20);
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

    /** Holds a key that the game reads without consuming, for checks that nothing happens. */
    public static void hold(int keyCode, long ms) {
        GameCanvas canvas = game();
        canvas.keyPressed(keyCode);
        pause(ms);
        canvas.keyReleased(keyCode);
    }

    /** Holds confirm on the map until the item has come out of the box faced. */
    public static void openBox(final int item) {
        press(FIRE, "item " + item, new Until() {
            public boolean met() {
                return count(item) > 0;
            }
        });
    }

    /** How many of the item the bag holds. */
    public static int count(int item) {
        app.battle.Inventory bag = game().getInventory();
        for (int i = 0; i < bag.getItemCount(); i++)
            if (bag.getSlotDef(i).id == item)
                return bag.getSlotCount(i);
        return 0;
    }

    /** From the village's (16, 8), through the west exit to the wild map 10. */
    public static void toWild() {
        walk(0, 15);
        walk(3, 12);
        warp(0, 10);
    }

    /** Walks to and fro on a wild map until a random battle starts. */
    public static void walkUntilBattle() {
        int[] keys = {LEFT, RIGHT};
        for (int i = 0; i < 400 && scene() == 0; i++) {
            final TileWalker p = player();
            final int x = p.tileX;
            press(keys[i / 4 % 2], "a step or a battle", new Until() {
                public boolean met() {
                    return p.tileX != x || scene() != 0;
                }
            });
            waitFor("the step to end", new Until() {
                public boolean met() {
                    return p.state != 1 || scene() != 0;
                }
            });
        }
        waitFor("the battle to open", new Until() {
            public boolean met() {
                return scene() == 2 && get(battle(), "messageBox") != null;
            }
        });
    }

    public static Scene battle() {
        return game().getScene(2);
    }

    /** Waits for a hero's turn with the command menu up; false if the party is down instead. */
    public static boolean heroTurn() {
        waitFor("a hero's turn", new Until() {
            public boolean met() {
                Scene b = battle();
                return partyDown() || ((Integer) get(b, "activeHeroIndex")).intValue() != -1 && ((Integer) get(b, "subState")).intValue() == 0
                        && !((Boolean) get(b, "effectsRunning")).booleanValue() && !((Boolean) get(b, "damageAnimating")).booleanValue()
                        && ((Integer) get(b, "currentMode")).intValue() == 0;
            }
        });
        return !partyDown();
    }

    public static boolean partyDown() {
        app.battle.Creature[] party = game().getActors();
        for (int i = 0; i < party.length; i++)
            if (party[i] != null && party[i].getAttr(3) > 0)
                return false;
        return true;
    }

    /** Moves the battle's 2x2 monster menu to the slot and confirms. */
    public static void target(int slot) {
        int at = ((app.core.Menu) get(battle(), "monsterMenu")).getCursor();
        if (slot % 2 != at % 2)
            tap(slot % 2 > at % 2 ? RIGHT : LEFT);
        if (slot / 2 != at / 2)
            tap(slot / 2 > at / 2 ? DOWN : UP);
        tap(FIRE);
    }

    /** The first monster still standing. */
    public static int living() {
        app.battle.Creature[] monsters = (app.battle.Creature[]) get(battle(), "monsters");
        for (int i = 0; i < monsters.length; i++)
            if (monsters[i] != null && monsters[i].getAttr(3) > 0)
                return i;
        return -1;
    }

    /** From the map, the party menu's system panel: save, load, title. */
    public static void openSystem() {
        tap(POUND);
        tap(DOWN, 4);
        tap(FIRE);
    }

    /** On the map at (16, 8) in the village, from the start of free play. */
    public static void toVillage() {
        walk(1, 2);
        walk(0, 8);
        warp(0, 0);
    }
}
