/*
 * Loses a battle through `DefeatTest.loseABattle`, marks the SMS as paid and confirms the revive
 * offer. It then waits until Poll's HP equals its maximum, and checks for one SMS sent, 1000 more
 * gold and scene 2.
 */
package rpg;

import static org.junit.Assert.assertEquals;

import app.PaidSms;
import app.InPhone;
import app.Phone;
import app.battle.Creature;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class ReviveTest {
    @Test
    public void aPaidReviveRefillsThePartyAndGivesGold() {
        DefeatTest.loseABattle();
        int gold = Phone.game().getInventory().getGold();
        PaidSms.paid = true;
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        final Creature poll = Phone.game().getActors()[0];
        Phone.waitFor("the revive", new Phone.Until() {
            public boolean met() {
                return poll.getAttr(3) == poll.getAttr(4);
            }
        });
        assertEquals(1, PaidSms.sent);
        // A paid revive adds exactly 1000 gold to the amount held at defeat.
        assertEquals(gold + 1000, Phone.game().getInventory().getGold());
        assertEquals(2, Phone.scene());
    }
}
