/*
 * Drives the item shop through the phone's keys from a free-play start in the village, checking
 * gold and item counts after each step: a purchase that costs more than the gold held changes
 * nothing, an affordable one takes its price, and a sale refunds part of it.
 */
package rpg;

import static org.junit.Assert.assertEquals;

import app.InPhone;
import app.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class ShopTest {
    @Test
    public void buyWithEnoughGoldNotWithoutAndSellForHalf() {
        Phone.freePlay();
        Phone.toVillage();
        Phone.walk(2, 3);
        Phone.walk(1, 7);
        Phone.warp(1, 7);
        // the item shop's door: stand on (6, 8) facing up and confirm
        Phone.walk(1, 2);
        Phone.tap(Phone.FIRE);
        // The confirm at the door switches to scene 3 with the starting 20 gold still untouched.
        assertEquals(3, Phone.scene());
        assertEquals(20, Phone.game().getInventory().getGold());
        Phone.tap(Phone.FIRE);
        // item 0 costs 30: not with 20 gold
        Phone.tap(Phone.FIRE);
        assertEquals(20, Phone.game().getInventory().getGold());
        assertEquals(0, Phone.count(0));
        // item 1 costs 15
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        assertEquals(5, Phone.game().getInventory().getGold());
        assertEquals(1, Phone.count(1));
        // selling pays half, rounded down
        Phone.tap(Phone.POUND);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        // Item 1, bought for 15, sells for 15 / 2 = 7, so the gold goes from 5 to 12.
        assertEquals(12, Phone.game().getInventory().getGold());
        assertEquals(0, Phone.count(1));
        Phone.tap(Phone.POUND);
        Phone.tap(Phone.POUND);
        // Two # presses lead back out to the map scene 0.
        assertEquals(0, Phone.scene());
    }
}
