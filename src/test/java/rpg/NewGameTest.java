package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.InPhone;
import app.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class NewGameTest {
    @Test
    public void newGameOpensMap25WithTheFirstText() {
        Phone.newGame();
        assertEquals(0, Phone.scene());
        assertEquals(25, Phone.map());
        assertEquals(9, Phone.player().tileX);
        assertEquals(8, Phone.player().tileY);
        // the first event (ID -4) is shown: its text is up and the story has moved on
        assertEquals(1, Phone.story().eventIndex);
        assertTrue(Phone.talking());
    }
}
