/*
 * Tests `TextBox` paging and geometry and `Menu` cursor movement, reading private fields by name
 * through `Phone.get`. A box reveals text while `drawText(false, g)` is called. Each confirm
 * (`drawText(true, g)`) moves past a '#' page break, and the confirm after the last page empties
 * the box. The menu keeps its cursor inside the cell count and scrolls by whole rows.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.Fonts;
import app.InPhone;
import app.Phone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class TextBoxAndMenuTest {
    @Test
    public void textPagesAtHashAndClosesAfterTheLastPage() {
        Graphics g = Image.createImage(240, 320).getGraphics();
        TextBox box = new TextBox();
        // The text holds two pages, "ab" and "cd", split by the '#' at index 2. This box is placed
        // at left 10, top 260, width 220.
        box.setup("ab#cd".toCharArray(), Fonts.DIALOG_FONT, -1, 8, 8, 4, 4, 10, 260, 220, 55, false);
        // without confirm the reveal stops at the page break
        for (int i = 0; i < 10; i++)
            box.drawText(false, g);
        // The first page spans characters 0 to 2, ending at the break. After the confirm, the next
        // page starts at 3.
        assertEquals(0, Phone.get(box, "firstChar"));
        assertEquals(2, Phone.get(box, "lastChar"));
        box.drawText(true, g);
        assertEquals(3, Phone.get(box, "firstChar"));
        for (int i = 0; i < 10; i++)
            box.drawText(false, g);
        // The last page is fully shown, yet the text is kept until one more confirm.
        assertTrue(box.hasText());
        box.drawText(true, g);
        assertFalse(box.hasText());
    }

    @Test
    public void aBoxTakesTheColourAndGeometryItIsGiven() {
        TextBox box = new TextBox("ab".toCharArray(), Fonts.DIALOG_FONT, 0xff0000, 6, 6, 2, 2, 30, 100, 150, 60, false);
        assertEquals(0xff0000, Phone.get(box, "color"));
        assertEquals(30, Phone.get(box, "left"));
        assertEquals(100, Phone.get(box, "top"));
        assertEquals(150, Phone.get(box, "width"));
        // not docked: the panel stands at the box from the start
        assertEquals(100, ((SceneNode) Phone.get(box, "panel")).getY());
    }

    @Test
    public void cursorStaysInsideTheCountAndScrollsByRows() {
        Menu m = new Menu(GameUtil.getInstance().getIconImage());
        // seven cells, two columns, two rows shown
        m.setLayout(7, 0, 0, 10, 10, 2, 2);
        // Moves 0 and 1 from cell 0 are refused and the cursor stays at 0.
        m.moveCursor(0);
        m.moveCursor(1);
        assertEquals(0, m.getCursor());
        // Move 3 goes down one row of two cells: 0, 2, 4. Row 2 is past the two shown rows, so the
        // scroll jumps to cell 4's row start, 4 - 0 = ... that is, to 2.
        m.moveCursor(3);
        m.moveCursor(3);
        assertEquals(4, m.getCursor());
        assertEquals(2, m.getScroll());
        // From 4, a move down reaches 6 (row 3, scroll 4). The next move down would reach 8, past
        // the 7 cells, so it is refused.
        m.moveCursor(3);
        m.moveCursor(3);
        assertEquals(6, m.getCursor());
        assertEquals(4, m.getScroll());
        // Move 2 (one cell right) would reach 7 and is refused. Move 1 goes up a row, to 4, then 2
        // goes right to 5.
        m.moveCursor(2);
        assertEquals(6, m.getCursor());
        m.moveCursor(1);
        m.moveCursor(2);
        assertEquals(5, m.getCursor());
        assertEquals(4, m.getScroll());
        // Two moves up reach 1 in row 0, and the scroll follows back to 0.
        m.moveCursor(1);
        m.moveCursor(1);
        assertEquals(1, m.getCursor());
        assertEquals(0, m.getScroll());
        // A new layout of 3 cells in one column puts the cursor back at 0, and a move right has
        // nowhere to go.
        m.setLayoutArray(new int[] {3, 0, 0, 0, 10, 1, 3});
        assertEquals(0, m.getCursor());
        m.moveCursor(2);
        assertEquals(0, m.getCursor());
    }
}
