/*
 * Runs the game on its own thread. Each frame it paces time, updates the current scene and the
 * optional module host, and renders the scene into a 240x320 offscreen image. It then blocks until
 * paint has copied that image to the screen. Scenes sit in a table keyed by integer id; onInit,
 * supplied by a subclass, must add scene 4, where the loop starts. Key events from the event
 * thread set and clear bits in a static mask, which the game thread reads and consumes through
 * checkKey and clearKey under the class lock.
 */
package app;

import app.core.GameUtil;
import app.core.SoundPlayer;
import app.dispatch.ModuleHandler;
import app.dispatch.ModuleHost;
import app.effects.ImageEffects;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas implements GameTexts, ModuleHandler, Runnable {
    /**
     * Held keys as bits, shared by every instance: 4/LEFT is 1, 2/UP 2, 6/RIGHT 4, 8/DOWN 8,
     * 5/FIRE/-5/-6 16, #/-7 32, keys 1, 3, 7, 9 are 64, 128, 256, 512, and * is 1024.
     */
    private static int keyState =   0;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Set by waitFrame when a frame is queued; cleared by paint once the buffer is on screen.
     */
    private boolean rendering;
    private Hashtable scenes;
    private Scene currentScene;
    private int currentSceneId;
    public ModuleHost moduleHost;
    public static boolean paused = false;
    private boolean revealRequested;
    private boolean soundOn;
    private SoundPlayer sound;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public abstract void onInit();

    public abstract int showMoreGames();

    public abstract boolean saveGame(int slot, long time);

    public abstract void loadGame(int slot);

    public abstract long getSaveTime(int slot);

    /**
     * Copies the whole offscreen image with anchor 20 (TOP|LEFT) and clears rendering, which
     * releases waitFrame. Before run has created the buffer it draws nothing.
     */
    protected void paint(Graphics graphics) {
        if (this.buffer != null) {
            graphics.drawImage(this.buffer, 0, 0, 20);
            this.rendering = false;
        }
    }

    public void run() {
        GameUtil util = GameUtil.getInstance();
        // The buffer, scene table and sound player are all created before onInit, because the
        // subclass adds its scenes there.
        buffer = Image.createImage(240, 320);
        bufferGraphics = buffer.getGraphics();
        rendering = false;
        scenes = new Hashtable(5);
        currentSceneId = -1;
        revealRequested = false;
        soundOn = true;
        sound = new SoundPlayer();
        onInit();
        // Scene 4 must have been added in onInit; otherwise getScene returns null and enter
        // throws.
        setScene(4);
        getScene(4).enter();


        // The loop never exits; soundOn only decides whether the sound calls do anything.
        while (true) {
            util.limitFrameRate(60);
            currentScene.update();
            if (moduleHost != null) {
                moduleHost.update();
            }
            currentScene.render(bufferGraphics);
            // A reveal request is served at most once per frame, after the scene has rendered.
            if (revealRequested) {
                ImageEffects.getInstance().slideTransition(this, currentScene, true);
                revealRequested = false;
            }
            waitFrame();
        }
    }

    public final void setSoundOn(boolean flag) {
        soundOn = flag;
    }

    public final boolean isSoundOn() {
        return soundOn;
    }

    public final void playSound(String s) {
        if (soundOn) {
            sound.play(s);
        }
    }

    /**
     * Also skipped while sound is off, so a track started before setSoundOn(false) keeps playing.
     */
    public final void stopSound() {
        if (soundOn) {
            sound.stop();
        }
    }

    public final void reset() {
        scenes.clear();
        // Unlike addScene, this assumes moduleHost is set.
        moduleHost.clear();
    }

    /**
     * A duplicate id replaces the earlier scene. The scene is registered under its name only if
     * moduleHost is already set.
     */
    public final void addScene(int id, Scene scene) {
        scenes.put(new Integer(id), scene);
        if (this.moduleHost != null) {
            moduleHost.register(scene.name, scene);
        }
    }

    /**
     * Only swaps the reference and calls neither enter nor exit. The id must be in the table, or
     * currentScene becomes null and the next update in the run loop throws.
     */
    public final void setScene(int sceneId) {
        currentScene = (Scene) scenes.get(new Integer(sceneId));
        currentSceneId = sceneId;
    }

    protected final int getSceneId() {
        return currentSceneId;
    }

    public final Scene getScene(int sceneId) {
        return (Scene) scenes.get(new Integer(sceneId));
    }

    public final void requestReveal() {
        revealRequested = true;
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    /**
     * Digits and the listed codes map directly; any other code maps through its game action, so
     * key 2 and UP drive the same bit. A release clears the bit even while another key sharing it
     * is held.
     */
    private void setKey(int keyCode, boolean pressed) {
        int mask = 0;
        switch (keyCode) {
            case -7:
            case KEY_POUND:
                mask = 32;
                break;
            case -5:
            case -6:
            case KEY_NUM5:
                mask = 16;
                break;
            case KEY_STAR:
                mask = 1024;
                break;
            case KEY_NUM1:
                mask = 64;
                break;
            case KEY_NUM2:
                mask = 2;
                break;
            case KEY_NUM3:
                mask = 128;
                break;
            case KEY_NUM4:
                mask = 1;
                break;
            case KEY_NUM6:
                mask = 4;
                break;
            case KEY_NUM7:
                mask = 256;
                break;
            case KEY_NUM8:
                mask = 8;
                break;
            case KEY_NUM9:
                mask = 512;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        mask = 2;
                        break;
                    case LEFT:
                        mask = 1;
                        break;
                    case RIGHT:
                        mask = 4;
                        break;
                    case DOWN:
                        mask = 8;
                        break;
                    case FIRE:
                        mask = 16;
                        break;

                }
                break;
        }

        // Unmapped keys leave keyState unchanged. The update holds the class lock that checkKey
        // and clearKey take, so a key event and the game thread never overwrite each other's bits.
        synchronized (GameCanvas.class) {
            if (mask != 0) {
                if (pressed) {
                    keyState |= mask;
                } else {
                    keyState &= ~mask;
                }
            }
        }
    }

    public final Image getBuffer() {
        return buffer;
    }

    /**
     * Blocks the game thread, polling every 10 ms, until paint has shown the frame. A call while a
     * frame is already pending returns at once. The repaint is asked again on every poll, as a
     * request made before the canvas is shown is dropped.
     */
    public final void waitFrame() {
        if (rendering) {
            return;
        } else {
            rendering = true;

            while (rendering) {
                repaint();
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException ignored) {
                }
            }

            return;
        }
    }

    /**
     * Returns 1 if any bit of keyMask is held, else 0. With consume, every bit of keyMask is
     * cleared, so a press is seen once. For example, mask 2|8 with only 2 held returns 1 and
     * leaves both bits clear.
     */
    public static synchronized int checkKey(int keyMask, boolean consume) {
        boolean pressed = (keyState & keyMask) != 0;
        if (pressed && consume) {
            clearKey(keyMask);
        }

        return (pressed ? 1 : 0);
    }

    public static synchronized void clearKey(int keyMask) {
        keyState &= ~keyMask;
    }

    public abstract Object handle(String key, Object arg);
}
