package rpg;

import static org.junit.Assert.assertEquals;

import app.PaidSms;
import app.InPhone;
import app.Phone;
import app.battle.Creature;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class DefeatTest {
    /** Poll alone, with 1 HP and no attack, in a random battle, until the revive offer shows. */
    static void loseABattle() {
        Phone.freePlay();
        Creature poll = Phone.game().getActors()[0];
        poll.setStat(7, 0);
        poll.setStat(3, 1);
        Phone.toVillage();
        Phone.toWild();
        Phone.walkUntilBattle();
        while (Phone.heroTurn()) {
            Phone.tap(Phone.FIRE);
            Phone.target(Phone.living());
        }
    }

    @Test
    public void theUnpaidReviveOfferEndsInGameOverAndTheTitle() {
        loseABattle();
        int gold = Phone.game().getInventory().getGold();
        // the offer, then its SMS page; confirming sends nothing unpaid and stays there
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.POUND);
        assertEquals(0, PaidSms.sent);
        assertEquals(0, Phone.game().getActors()[0].getAttr(3));
        // declined: game over, then the title
        Phone.tap(Phone.POUND);
        Phone.press(Phone.FIRE, "the title", new Phone.Until() {
            public boolean met() {
                return Phone.scene() == 4;
            }
        });
        assertEquals(gold, Phone.game().getInventory().getGold());
    }
}
