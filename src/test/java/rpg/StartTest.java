/*
 * Waits for the logo intros to hand over to title scene 4, then checks that one DOWN press moves
 * the title's menu index to 1.
 */
package rpg;

import static org.junit.Assert.assertEquals;

import app.InPhone;
import app.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class StartTest {
    @Test
    public void theIntrosEndOnTheTitle() {
        Phone.waitFor("the title scene", new Phone.Until() {
            public boolean met() {
                return Phone.game() != null && Phone.scene() == 4;
            }
        });
        // the title reads keys only once both logo intros are over
        Phone.tap(Phone.DOWN);
        assertEquals(1, Phone.get(Phone.game().getScene(4), "menuIndex"));
    }
}
