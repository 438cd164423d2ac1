/*
 * Moves a free-play player on map 25 and in the village, checking tile positions after steps and
 * after a warp. Holding a direction into a wall or an NPC must leave the player on the tile before
 * it.
 */
package rpg;

import static org.junit.Assert.assertEquals;

import app.InPhone;
import app.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class WalkTest {
    @Test
    public void stepsStopAtWallsAndNpcsAndWarpsLoadTheirMap() {
        Phone.freePlay();
        Phone.walk(0, 1);
        assertEquals(8, Phone.player().tileX);
        assertEquals(8, Phone.player().tileY);
        Phone.walk(2, 1);
        // (10, 8) on map 25 is a wall
        Phone.hold(Phone.RIGHT, 400);
        // Holding RIGHT for 400 ms would step into the wall, so the column stays at 9.
        assertEquals(9, Phone.player().tileX);
        // the warp at (0, 6) loads the village, arriving at (16, 8)
        Phone.toVillage();
        assertEquals(0, Phone.map());
        assertEquals(16, Phone.player().tileX);
        assertEquals(8, Phone.player().tileY);
        // an NPC stands at (17, 10)
        Phone.walk(2, 1);
        Phone.walk(3, 1);
        Phone.hold(Phone.DOWN, 400);
        assertEquals(9, Phone.player().tileY);
        // The blocked move still turns the player to face down, which is facing 3.
        assertEquals(3, Phone.player().facing);
    }
}
