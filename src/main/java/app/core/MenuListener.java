package app.core;

/**
 * Told by Menu.pollKeys: event 0 after the cursor moved, 1 on confirm.
 */
public interface MenuListener {
    void onMenuAction(Menu menu, int event);
}
