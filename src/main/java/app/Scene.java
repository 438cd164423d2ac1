/*
 * Base for each screen the canvas runs: it is added by id, and each frame it is updated and then
 * rendered into the offscreen buffer. The constructor makes sure the GameUtil singleton exists.
 */
package app;

import app.core.GameUtil;
import app.dispatch.ModuleHandler;

import javax.microedition.lcdui.Graphics;

public abstract class Scene implements GameTexts, ModuleHandler {
    String name;
    protected GameCanvas canvas;

    public Scene(String name, GameCanvas canvas) {
        GameUtil.getInstance();
        this.name = name;
        this.canvas = canvas;
    }

    public abstract void update();

    public abstract void render(Graphics graphics);

    public abstract void enter();

    public abstract void exit();

    public abstract Object handle(String key, Object arg);
}
