package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.Phone;

import org.junit.Test;

public class NewGameTest {
    public static class Body implements Runnable {
        public void run() {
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

    @Test
    public void newGameOpensMap25WithTheFirstText() throws Exception {
        Phone.run(Body.class);
    }
}
