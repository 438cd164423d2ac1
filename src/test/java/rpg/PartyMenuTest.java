package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.InPhone;
import app.Phone;
import app.battle.Creature;
import app.core.SceneNode;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class PartyMenuTest {
    @Test
    public void useEquipUnequipSaveLoadAndReturnToTitle() {
        Phone.freePlay();
        Phone.toVillage();
        // item 7 (a cap) from the box at (15, 4), item 1 (heals 40) from the one at (21, 1)
        Phone.walk(0, 1);
        Phone.walk(1, 3);
        Phone.openBox(7);
        Phone.walk(2, 6);
        Phone.walk(1, 3);
        Phone.openBox(1);
        Creature poll = Phone.game().getActors()[0];
        poll.setStat(3, 10);

        Phone.tap(Phone.POUND);
        assertEquals(1, Phone.scene());
        // items: the first one, on the member shown
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(30, poll.getAttr(3));
        assertEquals(0, Phone.count(1));

        // magic: Poll's fire, its MP cost and its description
        Phone.tap(Phone.POUND);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        SceneNode ui = (SceneNode) Phone.get(Phone.game().getScene(1), "ui");
        assertEquals("火焰 6", Phone.text(ui.getChild(1), 0));
        assertEquals("初級火焰魔法", Phone.text(ui.getChild(2), 0));

        // equip: slot 0 (head), then the cap
        Phone.tap(Phone.POUND);
        Phone.tap(Phone.DOWN, 2);
        Phone.tap(Phone.FIRE);
        int defence = poll.getAttr(8);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(7, poll.getExtra(0));
        assertEquals(defence + 1, poll.getAttr(8));
        assertEquals(0, Phone.count(7));
        // unequip: an empty cell of the list
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(-1, poll.getExtra(0));
        assertEquals(defence, poll.getAttr(8));
        assertEquals(1, Phone.count(7));

        // system: save to slot 1, with more gold than 16 bits hold
        Phone.game().getInventory().addGold(70000);
        int gold = Phone.game().getInventory().getGold();
        Phone.openSystem();
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertTrue(Phone.game().getSaveTime(1) > 0);
        Phone.tap(Phone.POUND, 2);
        assertEquals(0, Phone.scene());

        // walk away, lose the cap and the gold, then load slot 1 back
        Phone.walk(3, 2);
        Phone.game().getInventory().removeItem(7);
        Phone.game().getInventory().addGold(-gold);
        Phone.openSystem();
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the saved game", new Phone.Until() {
            public boolean met() {
                return Phone.scene() == 0 && Phone.player().tileY == 2;
            }
        });
        assertEquals(21, Phone.player().tileX);
        assertEquals(0, Phone.map());
        assertEquals(1, Phone.count(7));
        assertEquals(gold, Phone.game().getInventory().getGold());

        // system: back to the title
        Phone.openSystem();
        Phone.tap(Phone.RIGHT, 2);
        Phone.tap(Phone.FIRE);
        assertEquals(4, Phone.scene());
    }
}
