/*
 * Plays one battle through the `Phone` driver. It first takes item 1 from a village box and walks
 * the wild map until a random battle opens. On the hero's turns it uses the item, attacks, casts
 * fire, then attacks until no monster lives. The victory adds experience but not gold, because
 * each monster's stat 2 is zeroed first. A second battle is then fled, which leaves the gold
 * unchanged. `heroTurn` waits for Poll's turn, and `living` gives a living monster's slot, or a
 * negative value when none is left.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.InPhone;
import app.Phone;
import app.battle.Creature;
import app.core.SceneNode;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class BattleTest {
    /** The battle's list panel of a mode: 1 magic, 2 items. */
    static SceneNode panel(int mode) {
        // The battle keeps its list panels in a `Hashtable` keyed by `Integer` mode.
        return (SceneNode) ((Hashtable) Phone.get(Phone.battle(), "panels")).get(new Integer(mode));
    }

    @Test
    public void attackMagicItemVictoryAndFlight() {
        Phone.freePlay();
        Phone.toVillage();
        // the box at (21, 1) holds item 1, which heals 40
        Phone.walk(2, 5);
        Phone.walk(1, 6);
        Phone.openBox(1);
        Phone.walk(3, 6);
        Phone.walk(0, 5);
        Phone.toWild();
        Phone.walkUntilBattle();
        Creature poll = Phone.game().getActors()[0];
        // Slots of fallen or absent monsters may be null.
        Creature[] monsters = (Creature[]) Phone.get(Phone.battle(), "monsters");

        // an item first: no monster falls to it
        Phone.heroTurn();
        // HP is lowered to 5 so the heal can be seen. Two downs reach the item command, and its
        // panel's first row reads name x count.
        poll.setStat(3, 5);
        Phone.tap(Phone.DOWN, 2);
        Phone.tap(Phone.FIRE);
        assertEquals("甘露 x 1", Phone.text(panel(2), 0));
        // The first FIRE picks the item and the second picks the member, which uses up the only
        // one.
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        assertEquals(0, Phone.count(1));
        assertTrue(poll.getAttr(3) > 5);

        // an attack (13) leaves every kind of this map standing
        Phone.heroTurn();
        int slot = Phone.living();
        int hp = monsters[slot].getAttr(3);
        // Attack is the first command, so one FIRE opens target choice.
        Phone.tap(Phone.FIRE);
        Phone.target(slot);
        assertTrue(monsters[slot].getAttr(3) < hp);

        // magic: the first of Poll's moves, fire, costs 6 MP
        Phone.heroTurn();
        int mp = poll.getAttr(5);
        // One down selects magic. Its first entry shows the name with its 6 MP cost, and casting
        // takes exactly that.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals("火焰 6", Phone.text(panel(1), 0));
        Phone.tap(Phone.FIRE);
        Phone.target(Phone.living());
        assertEquals(mp - 6, poll.getAttr(5));

        // monsters that give experience but no gold
        for (int i = 0; i < monsters.length; i++)
            if (monsters[i] != null)
                monsters[i].setStat(2, 0);
        int gold = Phone.game().getInventory().getGold();
        int exp = poll.getAttr(1);
        // `heroTurn` can return after the last monster falls, so the loop checks again before
        // acting.
        while (Phone.living() >= 0) {
            Phone.heroTurn();
            if (Phone.living() < 0)
                break;
            Phone.tap(Phone.FIRE);
            Phone.target(Phone.living());
        }
        // FIRE is pressed until the scene returns to 0, the map.
        Phone.press(Phone.FIRE, "the victory text to be read", new Phone.Until() {
            public boolean met() {
                return Phone.scene() == 0;
            }
        });
        assertEquals(gold, Phone.game().getInventory().getGold());
        assertTrue(poll.getAttr(1) > exp);

        gold = Phone.game().getInventory().getGold();
        // The player must be back in state 0 before walking can start the next battle.
        Phone.waitFor("the map", new Phone.Until() {
            public boolean met() {
                return Phone.player().state == 0;
            }
        });
        Phone.walkUntilBattle();
        Phone.heroTurn();
        // Three downs reach the fourth command, fleeing, which returns to the map without a change
        // in gold.
        Phone.tap(Phone.DOWN, 3);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the flight back to the map", new Phone.Until() {
            public boolean met() {
                return Phone.scene() == 0;
            }
        });
        assertEquals(gold, Phone.game().getInventory().getGold());
    }
}
