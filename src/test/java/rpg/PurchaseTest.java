package rpg;

import static org.junit.Assert.assertEquals;

import app.PaidSms;
import app.InPhone;
import app.Phone;
import app.core.PurchaseScreen;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class PurchaseTest {
    @Test
    public void purchasesAnswerUnpaidUntilATestPays() {
        Phone.freePlay();
        // the * shop: confirm sends nothing unpaid, # goes back with the gold unchanged
        Phone.tap(Phone.STAR);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.POUND);
        assertEquals(20, Phone.game().getInventory().getGold());
        assertEquals(0, PaidSms.sent);

        // to map 4 through the village and map 3, then up to the gate at (3, 0)
        Phone.toVillage();
        Phone.walk(0, 3);
        Phone.walk(3, 14);
        Phone.warp(3, 3);
        Phone.walk(1, 13);
        Phone.warp(1, 4);
        Phone.walk(1, 1);
        Phone.walk(0, 6);
        Phone.walk(1, 11);
        // unpaid, the activation turns the player back
        Phone.walk(1, 1);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.POUND);
        Phone.waitFor("the player turned back", new Phone.Until() {
            public boolean met() {
                return Phone.player().tileY == 1 && Phone.player().state == 0;
            }
        });
        assertEquals(4, Phone.map());

        // paid, it opens map 11, and stays activated
        PaidSms.paid = true;
        Phone.walk(1, 1);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("map 11", new Phone.Until() {
            public boolean met() {
                return Phone.map() == 11;
            }
        });
        assertEquals(1, PaidSms.sent);
        assertEquals(3, new PurchaseScreen(Phone.game(), null).state);
    }
}
