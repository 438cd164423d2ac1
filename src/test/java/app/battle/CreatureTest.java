/*
 * Pins Creature's stat limits, its byte form and its loading from the game's data, each test run
 * inside the MIDlet's class loader through InPhone. poll builds a test creature from 11 stats, 3
 * moves and 5 extras.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.InPhone;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class CreatureTest {
    static Creature poll() {
        // Stats 3 and 5 start equal to stats 4 and 6, 30 and 20, which the raises in
        // statFloorsAndCaps run into.
        return new Creature("poll", null, null, new int[] {1, 0, 15, 30, 30, 20, 20, 15, 8, 12, 30},
                new int[] {27, 28, 40}, new int[] {-1, -1, -1, -1, -1});
    }

    @Test
    public void statFloorsAndCaps() {
        Creature c = poll();
        // Raising stat 3 or 5 stays at 30 and 20, the values of stats 4 and 6; lowering stat 7 by
        // 100 stops at 0.
        c.addStat(3, 50);
        assertEquals(30, c.getAttr(3));
        c.addStat(5, 1);
        assertEquals(20, c.getAttr(5));
        // Speed, stat 10, is expected at 5 both after addStat takes its 30 down by 40 and after
        // setStat(10, 2).
        c.addStat(10, -40);
        assertEquals(5, c.getAttr(10));
        c.addStat(7, -100);
        assertEquals(0, c.getAttr(7));
        c.setStat(10, 2);
        assertEquals(5, c.getAttr(10));
        // the zero floor comes first, so a negative speed ends at 0
        c.setStat(10, -3);
        assertEquals(0, c.getAttr(10));
        c.setStat(3, 99);
        assertEquals(30, c.getAttr(3));
        c.setStat(5, -1);
        assertEquals(0, c.getAttr(5));
        // the digit images read stats through getValue
        assertEquals(30, c.getValue(3));
    }

    @Test
    public void bytesRoundTrip() {
        Creature c = poll();
        c.setStat(1, 300);
        c.setStat(2, 70000);
        c.setExtra(0, 7);
        byte[] data = c.toBytes();
        // 30 bytes: two per stat, plus one per move and per extra as the sum spells out.
        assertEquals(11 * 2 + 3 + 5, data.length);
        Creature back = poll();
        back.fromBytes(data, 0);
        assertEquals(300, back.getAttr(1));
        // 16 bits a stat
        assertEquals(70000 - 65536, back.getAttr(2));
        assertEquals(7, back.getExtra(0));
        assertEquals(40, back.getMove(2));
    }

    @Test
    public void loadScalesStatsAndSharesImages() {
        Hashtable cache = new Hashtable();
        // A second argument of 2 gives stat 4 as 90 and 1 gives 45; the shared cache makes the
        // second load reuse the first one's image.
        Creature master = Creature.loadCreature(2, 2, cache);
        Creature again = Creature.loadCreature(2, 1, cache);
        assertEquals(90, master.getAttr(4));
        assertEquals(45, again.getAttr(4));
        // speed is not scaled
        assertEquals(master.getAttr(10), again.getAttr(10));
        // move 0 is magic 27
        assertEquals(27, master.getMove(0));
        assertSame(master.getImage(0), again.getImage(0));
        // Id 10 still loads with no cache, but has no name.
        assertNull(Creature.loadCreature(10, 1, null).getName());
    }
}
