/*
 * Keeps a cursor over a grid of count cells placed from (x, y) in steps of stepX and stepY,
 * columns wide, with rows rows shown at a time; scroll is the index of the first shown cell and is
 * always a whole number of rows. pollKeys reads one consumed key per call, moves the cursor
 * through moveCursor and tells the listener. paint draws the icon at the cursor's cell relative to
 * scroll and, when an arrow strip is set, triangles for rows hidden above or below.
 */
package app.core;

import app.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A grid cursor over the cells of a layout {count, x, y, stepX, stepY, columns, visibleRows}.
 * The icon marks the cursor's cell; rows scroll whole.
 */
public final class Menu {
    // the key bits of the directions 0 left, 1 up, 2 right, 3 down
    private static final int[] KEYS = {1, 2, 4, 8};
    private final Image icon;
    private MenuListener listener;
    private int count, x, y, stepX, stepY, columns, rows;
    private int cursor, scroll;
    private boolean visible;
    /**
     * A negative width means no strip; paint checks arrowW alone.
     */
    private int arrowX = -1, arrowY = -1, arrowW = -1, arrowH = -1;

    public Menu(Image icon) {
        this.icon = icon;
    }

    public final void setListener(MenuListener listener) {
        this.listener = listener;
    }

    /**
     * A new layout puts the cursor back on cell 0 and the first row, so a cursor left on a longer
     * list cannot point past the new count.
     */
    public final void setLayout(int count, int x, int y, int stepX, int stepY, int columns, int rows) {
        this.count = count;
        this.x = x;
        this.y = y;
        this.stepX = stepX;
        this.stepY = stepY;
        this.columns = columns;
        this.rows = rows;
        cursor = 0;
        scroll = 0;
    }

    /**
     * Takes the seven values in setLayout's order; the array must hold at least seven.
     */
    public final void setLayoutArray(int[] l) {
        setLayout(l[0], l[1], l[2], l[3], l[4], l[5], l[6]);
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    // The strip where the up and down arrows show; -1s clear it
    public final void setArrows(int x, int y, int w, int h) {
        arrowX = x;
        arrowY = y;
        arrowW = w;
        arrowH = h;
    }

    public final void paint(int anchor, Graphics g) {
        if (!visible)
            return;
        // Since scroll is a multiple of columns, cell keeps the cursor's column: with columns 2,
        // scroll 4 and cursor 7, cell is 3, drawn in column 1 of the second shown row.
        int cell = cursor - scroll;
        int[] p = GameUtil.getInstance().alignAnchorMid(icon.getWidth(), icon.getHeight(),
                x + cell % columns * stepX, y + cell / columns * stepY, anchor);
        g.drawImage(icon, p[0], p[1], Graphics.TOP | Graphics.LEFT);
        if (arrowW < 0)
            return;
        g.setColor(0xffffff);
        // The up arrow shows while rows are scrolled off above.
        if (scroll > 0)
            g.fillTriangle(arrowX, arrowY + arrowW / 2, arrowX + arrowW, arrowY + arrowW / 2, arrowX + arrowW / 2, arrowY);
        // The down arrow shows while cells lie past the last shown one: with count 8, columns 2,
        // rows 3 and scroll 0, 0 + 6 < 8 draws it.
        if (scroll + columns * rows < count)
            g.fillTriangle(arrowX, arrowY + arrowH - arrowW / 2, arrowX + arrowW, arrowY + arrowH - arrowW / 2,
                    arrowX + arrowW / 2, arrowY + arrowH);
    }

    // Key 32 is left to the scenes
    public final void pollKeys() {
        if (!visible)
            return;
        // Only the first direction key found is handled, and returning at once leaves confirm
        // unread until a later call.
        for (int d = 0; d < 4; d++)
            if (GameCanvas.checkKey(KEYS[d], true) == 1) {
                moveCursor(d);
                if (listener != null)
                    listener.onMenuAction(this, 0);
                return;
            }
        if (GameCanvas.checkKey(16, true) == 1 && listener != null)
            listener.onMenuAction(this, 1);
    }

    // 0 left, 1 up, 2 right, 3 down
    public final void moveCursor(int direction) {
        int c = cursor;
        // Left and right stay within the row, and right also stops at the last cell; down is
        // refused when the cell below does not exist, so in a short last row a cursor above a gap
        // stays put.
        switch (direction) {
            case 0:
                if (c % columns > 0) c--;
                break;
            case 1:
                if (c - columns >= 0) c -= columns;
                break;
            case 2:
                if (c % columns < columns - 1 && c + 1 < count) c++;
                break;
            case 3:
                if (c + columns < count) c += columns;
                break;
        }
        cursor = c;
        // Scrolls only as far as needed to show the cursor's row: with rows 3 and columns 2,
        // moving down to cell 6 (row 3) while rows 0 to 2 show sets scroll to (3 - 3 + 1) * 2 = 2.
        int row = c / columns, first = scroll / columns;
        if (row < first)
            scroll = row * columns;
        else if (row >= first + rows)
            scroll = (row - rows + 1) * columns;
    }

    public final int getCursor() {
        return cursor;
    }

    public final int getScroll() {
        return scroll;
    }
}
