/*
 * Acts as the MIDlet entry point. The first startApp starts a Checksums object built with this
 * MIDlet, and each later start shows the one GameController canvas. showCanvas creates that canvas
 * once, makes it current and runs it on its own thread; afterwards it only makes it current again.
 * exitApp shuts down through the static instance that setInstance stores.
 */
package rpg;

import app.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Checksums;

public class Main extends MIDlet {
    /**
     * Static, so one canvas is kept across startApp calls and showCanvas reuses it.
     */
    private static GameCanvas canvas;

    public static Main instance;
    public static int startCount = 0;

    protected void startApp() {
        // Only the very first start takes this branch, since startCount is raised right after.
        if (startCount == 0) {
            new Checksums(this).start();
            startCount++;
        } else
            showCanvas();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public static void exitApp() {
        // 程序被终止
        try {
            // Needs instance to have been set by init or setInstance; it is cleared once
            // notifyDestroyed has been called.
            instance.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        instance.notifyDestroyed();
        instance = null;
    }

    public void setInstance() {
        // 提供给其他类访问 MIDlet API 的中心枢纽
        instance = this;
    }

    public void showCanvas() {
        // 所有游戏工作都在 GameController 中执行
        if (canvas == null) {
            canvas = new GameController();
            Display.getDisplay(this).setCurrent(canvas);
            // The canvas is run as a Runnable on a new thread only when it is first built, so
            // showing it again does not start a second loop.
            new Thread(canvas
                ).start();
        } else
            Display.getDisplay(this).setCurrent(canvas);
    }

    public void init() {
        setInstance();
    }

    public void restoreCanvas() {
        showCanvas();
    }
}
