/*
 * Tests the game formulas in `GameUtil`: levelling up with its log text, damage with a floor of a
 * fifth of the attack, a penalty value, and the geometry helpers of the singleton, which are
 * camera clamping and anchor alignment. The `bag` field exists only to fill the item table that
 * `levelUp` and the cap test use.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.InPhone;
import app.battle.Creature;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InPhone.class)
public class GameUtilTest {
    // the item table is filled by the bag's constructor, as the game does at start
    app.battle.Inventory bag = new app.battle.Inventory();

    /**
     * Builds a level-1 creature. Its stats are: level, 0, 15 experience needed, HP 30 of 30, MP 20
     * of 20, attack 15, defence 8, 12 and 30. It gets five moves and five empty equipment slots
     * (-1).
     */
    static Creature poll() {
        return new Creature("poll", null, null, new int[] {1, 0, 15, 30, 30, 20, 20, 15, 8, 12, 30},
                new int[] {27, 28, 40, 29, 30}, new int[] {-1, -1, -1, -1, -1});
    }

    @Test
    public void levelUpGrowsStatsWithoutEquipmentAndNamesNewMagic() {
        Creature c = poll();
        StringBuffer log = new StringBuffer();
        // A gain of 14 falls short of the 15 needed, so the call returns false and leaves level 1.
        assertFalse(GameUtil.levelUp(c, log, 15, 14));
        assertEquals(1, c.getAttr(0));
        // stat 2 is the experience still needed
        assertEquals(1, c.getAttr(2));
        // the cap (+1 defence) is taken off for the growth and put back
        c.setExtra(0, 7);
        app.battle.Inventory.getItemDef(7).apply(0, c);
        // A gain of 31 is enough for two levels, ending at level 3 with 60 still needed, written
        // as 105 - 45.
        assertTrue(GameUtil.levelUp(c, log, 15, 31));
        assertEquals(3, c.getAttr(0));
        assertEquals(105 - 45, c.getAttr(2));
        // Maximum HP grows from 30 to 53 and HP is refilled to match. Maximum MP goes from 20 to
        // 34. Defence grows by 2 and 3, plus 1 for the cap, so the growth is not taken from the
        // equipped value. Attribute 10 falls from 30 to 28.
        assertEquals(53, c.getAttr(4));
        assertEquals(53, c.getAttr(3));
        assertEquals(34, c.getAttr(6));
        assertEquals(8 + 2 + 3 + 1, c.getAttr(8));
        assertEquals(28, c.getAttr(10));
        assertTrue(log.toString().indexOf("升到3级") >= 0);
        // max MP passed 30, the cost of move 29
        assertTrue(log.toString().indexOf("习得新魔法 暴弹") >= 0);
    }

    @Test
    public void levelUpReachesTheTopLevel() {
        Creature c = poll();
        // A null log is accepted, and a huge gain stops at level 24.
        assertTrue(GameUtil.levelUp(c, null, 15, 130000000));
        assertEquals(24, c.getAttr(0));
    }

    @Test
    public void damageHasAFloorOfAFifth() {
        // For attack 50 and defence 45, the difference of 5 is below a fifth of 50, so the floor
        // of 10 applies. For 20 and 5, the 15 is above the floor of 4.
        assertEquals(10, GameUtil.calcDamage(50, 45));
        assertEquals(15, GameUtil.calcDamage(20, 5));
        assertEquals(-16, GameUtil.calcPenalty(10, 50, 20, 1, 2));
    }

    @Test
    public void cameraStaysInsideTheMapOrCentresASmallOne() {
        GameUtil u = GameUtil.getInstance();
        // The expected offsets fit a 240x320 screen. Point (100, 100) clamps to the origin. Point
        // (470, 390) clamps to the far edge: 240 - 480 = -240 and 320 - 400 = -80. Point (180,
        // 180) is centred: 120 - 180 = -60 and 160 - 180 = -20.
        assertArrayEquals(new int[] {0, 0}, u.clampCamera(100, 100, 480, 400, false).clone());
        assertArrayEquals(new int[] {-240, -80}, u.clampCamera(470, 390, 480, 400, false).clone());
        assertArrayEquals(new int[] {-60, -20}, u.clampCamera(180, 180, 480, 400, false).clone());
        // A 200x300 map is smaller than the screen, so it is centred: (240 - 200) / 2 = 20 and
        // (320 - 300) / 2 = 10.
        assertArrayEquals(new int[] {20, 10}, u.clampCamera(50, 50, 200, 300, false).clone());
    }

    @Test
    public void anchors() {
        GameUtil u = GameUtil.getInstance();
        // Anchor 3 (HCENTER | VCENTER) gives 100 - 10 / 2 = 95 and 100 - 20 / 2 = 90. Anchor 40
        // (RIGHT | BOTTOM) subtracts the full 10 and 20.
        assertArrayEquals(new int[] {95, 90}, u.alignAnchorMid(10, 20, 100, 100, 3).clone());
        assertArrayEquals(new int[] {90, 80}, u.alignAnchorMid(10, 20, 100, 100, 40).clone());
        try {
            // Anchor 65 (BASELINE | HCENTER) has no vertical centre, so it must throw.
            u.alignAnchorMid(10, 20, 100, 100, 65);
            throw new AssertionError("baseline taken");
        } catch (IllegalArgumentException expected) {
            // BASELINE is not a VCENTER anchor
        }
    }
}
