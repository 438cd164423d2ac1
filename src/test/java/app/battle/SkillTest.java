/*
 * Tests item and magic definitions from the shared table that `Inventory.getItemDef` reads, by
 * applying them straight to creatures. Mode 0 applies a definition and mode 1 reverts it.
 * Equipment takes a bare creature. Other effects take an `Object[]`: the creature or creatures,
 * then a screen point, then a `ParticleEffect`. The checks cover reverting attribute changes,
 * healing up to the cap, the rule that only item 0 revives, magic damage, a lock that lets an
 * effect apply once, and each definition's persistence flag.
 */
package app.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.InPhone;
import app.effects.ParticleEffect;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class SkillTest {
    // the item table is filled by the bag's constructor, as the game does at start
    Inventory bag = new Inventory();

    /**
     * Builds the argument array for a single-target effect: the creature, the screen point {50,
     * 50} and a fresh particle effect.
     */
    static Object[] on(Creature c) {
        return new Object[] {c, new int[] {50, 50}, new ParticleEffect()};
    }

    @Test
    public void equipmentAppliesAndReverts() {
        Creature c = CreatureTest.poll();
        Skill cap = Inventory.getItemDef(7);
        // Applying the cap raises defence (attribute 8) to 9, and reverting it brings defence back
        // to 8.
        cap.apply(0, c);
        assertEquals(9, c.getAttr(8));
        cap.apply(1, c);
        assertEquals(8, c.getAttr(8));
        // id 20: +2 defence and +1 to the turn cooldown
        Inventory.getItemDef(20).apply(0, c);
        // Item 20 applied on top of the reverted 8 gives defence 10, and attribute 10 reads 31.
        assertEquals(10, c.getAttr(8));
        assertEquals(31, c.getAttr(10));
    }

    @Test
    public void itemsHealUpToTheCapAndOnlyTheFirstRevives() {
        Creature c = CreatureTest.poll();
        c.setStat(3, 10);
        // Item 1 on 10 HP stops at 30, the maximum HP here, rather than healing its full amount.
        Inventory.getItemDef(1).apply(0, on(c));
        assertEquals(30, c.getAttr(3));
        c.setStat(3, 0);
        // At 0 HP, item 1 leaves the creature at 0. Only item 0 brings it back, to 20.
        Inventory.getItemDef(1).apply(0, on(c));
        assertEquals(0, c.getAttr(3));
        Inventory.getItemDef(0).apply(0, on(c));
        assertEquals(20, c.getAttr(3));
    }

    @Test
    public void magicDamageAndItsRevert() {
        Creature hero = CreatureTest.poll();
        // The target has 50 of 50 HP, 3 defence (index 8) and 5 at index 9.
        Creature target = new Creature("t", null, null, new int[] {1, 0, 0, 50, 50, 0, 0, 5, 3, 5, 30}, new int[0], new int[0]);
        Skill fire = Inventory.getItemDef(27);
        // (15 - 3) raised by 30% is 15, then scaled by magic 12 over 5: 36
        fire.apply(0, new Object[] {hero, target, new int[] {50, 50}, new ParticleEffect()});
        // 50 - 36 leaves 14 HP.
        assertEquals(14, target.getAttr(3));
        // Reverting with the same arguments gives the 36 back, returning HP to 50.
        fire.apply(1, new Object[] {hero, target, new int[] {50, 50}, new ParticleEffect()});
        assertEquals(50, target.getAttr(3));
    }

    @Test
    public void lockingEffectsApplyOnceAndRevertClearsTheLock() {
        Creature c = CreatureTest.poll();
        Skill haste = Inventory.getItemDef(39);
        // The first apply returns true, drops attribute 10 from 30 to 20 and sets the enabled
        // flag. A second apply returns false and changes nothing.
        assertTrue(haste.apply(0, on(c)));
        assertEquals(20, c.getAttr(10));
        assertTrue(c.isEnabled());
        assertFalse(haste.apply(0, on(c)));
        assertEquals(20, c.getAttr(10));
        // Reverting restores 30 and clears the flag, so the effect can be applied again.
        haste.apply(1, on(c));
        assertEquals(30, c.getAttr(10));
        assertFalse(c.isEnabled());
    }

    @Test
    public void persistence() {
        // Of the five definitions checked, 29 and 36 report persistent, while 27, 37 and item 1 do
        // not.
        assertTrue(Inventory.getItemDef(29).isPersistent());
        assertFalse(Inventory.getItemDef(27).isPersistent());
        assertTrue(Inventory.getItemDef(36).isPersistent());
        assertFalse(Inventory.getItemDef(37).isPersistent());
        assertFalse(Inventory.getItemDef(1).isPersistent());
    }
}
