/*
 * Plays a new game as a player would, confirming each open text and otherwise pausing 20 ms, until
 * the map scene gives way to the first scripted battle or two minutes pass. Along the way it
 * records each change of map, watches for the light-ray effect on map 4 and checks that the story
 * position moves forward one step at a time. Afterwards it checks the party and the battle's
 * monsters.
 */
package rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.InPhone;
import app.Phone;
import app.battle.Creature;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class StoryTest {
    @Test
    public void theStoryRunsFromMap25ToTheFirstScriptedBattle() {
        Phone.newGame();
        StringBuilder maps = new StringBuilder();
        int last = -1;
        boolean rays = false;
        long end = System.currentTimeMillis() + 120000;
        // read every text as a player does, until the first scripted battle
        while (Phone.scene() == 0 && System.currentTimeMillis() < end) {
            int at = Phone.story().eventIndex;
            // positions never skip or go back
            assertEquals(true, at == last || at == last + 1 || last == -1);
            last = at;
            // A map is added only when it differs from the last one recorded, so the string gets
            // one entry per visit.
            if (maps.length() == 0 || !maps.toString().endsWith("," + Phone.map()))
                maps.append(",").append(Phone.map());
            // map 4 shows the light rays (particle kind 7)
            rays |= Phone.map() == 4 && ((Integer) Phone.get(Phone.get(Phone.game().getScene(0), "effects"), "kind")).intValue() == 7;
            // At position 12, party slot 1 must still be empty, before the join.
            if (at == 12)
                assertNull(Phone.game().getActors()[1]);
            if (Phone.talking())
                Phone.tap(Phone.FIRE);
            else
                Phone.pause(20);
        }
        assertEquals(",25,0,3,4", maps.toString());
        assertTrue(rays);
        assertEquals(2, Phone.scene());
        // The monsters may appear some time after the switch to scene 2, so the test waits for
        // them together with position 17.
        Phone.waitFor("the battle", new Phone.Until() {
            public boolean met() {
                return Phone.get(Phone.game().getScene(2), "monsters") != null && Phone.story().eventIndex == 17;
            }
        });
        // Marina joined at position 13
        assertNotNull(Phone.game().getActors()[1]);
        // position 16 started it: the master (creature kind 2) stands in slot 2
        Creature[] monsters = (Creature[]) Phone.get(Phone.game().getScene(2), "monsters");
        assertNotNull(monsters[2]);
        assertEquals(45, monsters[2].getAttr(4));
    }
}
