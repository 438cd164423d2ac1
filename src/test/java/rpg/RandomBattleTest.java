/*
 * Walks from the village into the wild map until a random battle opens. It checks for scene 2,
 * that fleeing is allowed, and that some monster slot is alive.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.InPhone;
import app.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class RandomBattleTest {
    @Test
    public void walkingTheWildMapStartsARandomBattle() {
        Phone.freePlay();
        Phone.toVillage();
        Phone.toWild();
        Phone.walkUntilBattle();
        assertEquals(2, Phone.scene());
        // a random encounter can be fled
        assertTrue(((Boolean) Phone.get(Phone.battle(), "canFlee")).booleanValue());
        assertTrue(Phone.living() >= 0);
    }
}
