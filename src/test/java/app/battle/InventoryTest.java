/*
 * Pins Inventory's id ranges, slot bookkeeping and byte form, each test run inside the MIDlet's
 * class loader through InPhone. A new bag starts with 20 gold, which the gold checks below count
 * on.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.InPhone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class InventoryTest {
    @Test
    public void categoriesBasesAndEquipmentSlots() {
        // Ids 0 to 6 are category 0, 7 to 26 category 1, 27 to 34 category 3, 35 to 41 category 4,
        // and 42 lies outside every range.
        int[] ids = {0, 6, 7, 26, 27, 34, 35, 41, 42};
        int[] categories = {0, 0, 1, 1, 3, 3, 4, 4, -1};
        for (int i = 0; i < ids.length; i++)
            assertEquals("item " + ids[i], categories[i], Inventory.getItemCategory(ids[i]));
        // Category 2 has no ids of its own and reports 27, the base of category 3; category 5
        // gives -1.
        int[] bases = {0, 7, 27, 27, 35, -1};
        for (int k = 0; k < bases.length; k++)
            assertEquals("category " + k, bases[k], Inventory.getFirstId(k));
        // five slots of four items each, from id 7
        assertEquals(0, Inventory.getEquipSlot(7));
        // The slot is (id - 7) / 4: 10 gives 0, 11 gives 1, 26 gives 4; ids outside category 1
        // give -1.
        assertEquals(0, Inventory.getEquipSlot(10));
        assertEquals(1, Inventory.getEquipSlot(11));
        assertEquals(4, Inventory.getEquipSlot(26));
        assertEquals(-1, Inventory.getEquipSlot(6));
        assertEquals(-1, Inventory.getEquipSlot(27));
    }

    @Test
    public void countsSlotsAndRemoval() {
        Inventory bag = new Inventory();
        // Repeated ids stack, so four adds make three slots in the order 1, 7, 2.
        bag.addItem(1);
        bag.addItem(7);
        bag.addItem(1);
        bag.addItem(2);
        assertEquals(3, bag.getItemCount());
        // countCategory counts slots, giving 2 though three category-0 items were added.
        assertEquals(2, bag.countCategory(0));
        // The second category-0 slot is index 2, because item 7 sits between.
        assertEquals(2, bag.findSlotOfCategory(0, 1));
        assertEquals(7, bag.findDefInCategory(1, 0).id);
        assertEquals(-1, bag.findSlotOfCategory(1, 1));
        // the digit images read counts of category 0 by index, and the gold at -1
        assertEquals(2, bag.getValue(0));
        assertEquals(0, bag.getValue(5));
        assertEquals(20, bag.getValue(-1));
        // Each call takes one item: the first leaves one of item 1 and returns false, the second
        // empties and drops the slot and returns true, the third finds none.
        assertFalse(bag.removeItem(1));
        assertTrue(bag.removeItem(1));
        assertFalse(bag.removeItem(1));
        assertEquals(2, bag.getItemCount());
    }

    @Test
    public void bytesRoundTrip() {
        Inventory bag = new Inventory();
        bag.addGold(70000);
        for (int i = 0; i < 300; i++)
            bag.addItem(3);
        bag.addItem(41);
        byte[] data = bag.toBytes();
        // Four bytes of gold, then three per slot, enough for a count of 300.
        assertEquals(4 + 3 * 2, data.length);
        byte[] shifted = new byte[data.length + 4];
        System.arraycopy(data, 0, shifted, 4, data.length);
        Inventory back = new Inventory();
        // Item 9 is gone after loading, so fromBytes replaces the contents, reading from the
        // offset it is given.
        back.addItem(9);
        back.fromBytes(shifted, 4);
        // gold past 16 bits comes back whole
        assertEquals(70020, back.getGold());
        // 70000 added to the starting 20.
        assertEquals(2, back.getItemCount());
        assertEquals(3, back.getSlotDef(0).id);
        assertEquals(300, back.getSlotCount(0));
        assertEquals(41, back.getSlotDef(1).id);
    }
}
