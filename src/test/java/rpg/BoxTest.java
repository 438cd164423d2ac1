/*
 * Walks to the box at (15, 4), opens it for item 7, waits until no event runs, then holds FIRE for
 * 500. The count stays 1, so a box gives its item only once.
 */
package rpg;

import static org.junit.Assert.assertEquals;

import app.InPhone;
import app.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class BoxTest {
    @Test
    public void aBoxGivesItsItemOnce() {
        Phone.freePlay();
        Phone.toVillage();
        Phone.walk(0, 1);
        Phone.walk(1, 3);
        // facing the box at (15, 4), which holds item 7
        assertEquals(0, Phone.count(7));
        Phone.openBox(7);
        assertEquals(1, Phone.count(7));
        Phone.waitFor("the notice to end", new Phone.Until() {
            public boolean met() {
                // The map scene answers the "NO_RUNNING_EVENT" query with a `Boolean` that is true
                // once the box notice has ended.
                return ((Boolean) Phone.game().getScene(0).handle("NO_RUNNING_EVENT", null)).booleanValue();
            }
        });
        Phone.hold(Phone.FIRE, 500);
        assertEquals(1, Phone.count(7));
    }
}
