package app.core;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Defaults for subclasses: values read as Integer.MIN_VALUE, and images and sprites as null.
 */
public abstract class ResourceProvider {
    public int getValue(int index) {
        return Integer.MIN_VALUE;
    }

    public Image getImage(int id) {
        return null;
    }

    public Sprite getSprite(int id) {
        return null;
    }
}
