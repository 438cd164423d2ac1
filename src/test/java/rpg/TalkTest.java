/*
 * Walks a free-play player to face a village NPC and confirms. It then checks, through the map
 * scene's query, that NPC 1 is talking and the player's state is 2, and that closing the texts
 * resets the talking NPC to -1.
 */
package rpg;

import static org.junit.Assert.assertEquals;

import app.InPhone;
import app.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class TalkTest {
    @Test
    public void confirmFacingAnNpcOpensItsLineAndConfirmClosesIt() {
        Phone.freePlay();
        Phone.toVillage();
        Phone.walk(2, 1);
        Phone.walk(3, 1);
        // facing the villager at (17, 10)
        Phone.tap(Phone.FIRE);
        assertEquals(1, Phone.game().getScene(0).handle("GET_IN_TALKING_NPC_ID", null));
        assertEquals(2, Phone.player().state);
        Phone.closeTexts();
        assertEquals(-1, Phone.game().getScene(0).handle("GET_IN_TALKING_NPC_ID", null));
    }
}
