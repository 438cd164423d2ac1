/*
 * Applies or reverts the effect of one item or magic id on creatures, choosing its data by the
 * id's kind and by its row within that kind. Each kind keeps its data in parallel tables indexed
 * by that row: the stat list and the amount list of a row pair up entry by entry. apply adds each
 * amount, multiplied by +1 or -1, through Creature.addStat, so that method's clamps still hold.
 * The info argument must match the kind: a Creature for kind 1, an Object array of target,
 * position and ParticleEffect for kinds 0 and 4, and an array of attacker, target, position and
 * ParticleEffect for kind 3. Visual effects start only on apply, after the stats have changed.
 */
package app.battle;

import app.core.GameUtil;
import app.effects.ParticleEffect;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import rpg.GameListener;

/**
 * An item, equipment or magic by id, with its price and MP cost. Its kind comes from
 * Inventory.getItemCategory, and the row used in the tables below is the id minus
 * Inventory.getFirstId(kind). apply handles kinds 0, 1, 3 and 4;
 * any other kind changes nothing and returns false.
 */
public final class Skill implements GameListener
{
    /**
     * Kind 0 rows. Row 5 raises stats 3 and 5 together, and row 6 raises stats 4 and 6, which are
     * the caps addStat uses for stats 3 and 5.
     */
    private static final int[][] RECOVER_STATS = 
    {
        { 3 },
        { 3 },
        { 3 },
        { 5 },
        { 5 },
        { 3, 5 },
        { 4, 6 },
    };

    /**
     * Amounts paired with RECOVER_STATS. For example, row 5 adds 200 to stat 3 and 200 to stat 5,
     * and each result is then capped by stat 4 and stat 6.
     */
    private static final int[][] RECOVER_AMOUNTS = 
    {
        { 20 },
        { 40 },
        { 180 },
        { 30 },
        { 100 },
        { 200, 200 },
        { 5, 5 },
    };

    /**
     * Kind 1 rows, twenty of them; rows 13 to 15 raise stat 8 and stat 10 together.
     */
    private static final int[][] BUFF_STATS = 
    {
        { 8 },
        { 8 },
        { 8 },
        { 8 },
        { 7 },
        { 7 },
        { 7 },
        { 7 },
        { 8 },
        { 8 },
        { 8 },
        { 8 },
        { 8 },
        { 8, 10 },
        { 8, 10 },
        { 8, 10 },
        { 9 },
        { 9 },
        { 9 },
        { 9 },
    };

    /**
     * Amounts paired with BUFF_STATS; for example, row 14 adds 4 to stat 8 and 2 to stat 10.
     */
    private static final int[][] BUFF_AMOUNTS = 
    {
        { 1 },
        { 2 },
        { 4 },
        { 8 },
        { 3 },
        { 5 },
        { 8 },
        { 20 },
        { 1 },
        { 3 },
        { 5 },
        { 10 },
        { 1 },
        { 2, 1 },
        { 4, 2 },
        { 6, 4 },
        { 1 },
        { 3 },
        { 8 },
        { 15 },
    };

    /**
     * Kind 3 rows, one per damage row: the power passed first to GameUtil.calcPenalty.
     */
    private static final int[] DAMAGE_POWER = 
    {
        30,
        60,
        70,
        85,
        80,
        100,
        80,
        100,
    };
    
    /**
     * Kind 3 flags read by isPersistent; rows 2, 3, 5 and 7 report true.
     */
    private static final boolean[] ONE_SHOT_FLAGS =
    {
        false,
        false,
        true,
        true,
        false,
        true,
        false,
        true,
    };

    /**
     * Kind 4 rows: rows 0 to 3 change stat 3, row 4 changes stat 10, row 5 changes stat 7 and row
     * 6 changes stat 8.
     */
    private static final int[][] DEBUFF_STATS = 
    {
        { 3 },
        { 3 },
        { 3 },
        { 3 },
        { 10 },
        { 7 },
        { 8 },
    };

    /**
     * Amounts paired with DEBUFF_STATS and added with their sign on apply. Row 4 lowers stat 10 by
     * 10, which addStat floors at 5, so a value of 12 becomes 5.
     */
    private static final int[][] DEBUFF_AMOUNTS = 
    {
        { 20 },
        { 100 },
        { 50 },
        { 200 },
        { -10 },
        { 20 },
        { 20 },
    };

    /**
     * Kind 4 flags read by isPersistent; rows 1 and 3 report true.
     */
    private static final boolean[] PERSISTENT_FLAGS = 
    {
        false,
        true,
        false,
        true,
        false,
        false,
        false,
    };

    /**
     * Kind 4 rows that lock the target; rows 4 to 6 lock. apply returns this flag and also sets it
     * on the target when the target is not already enabled.
     */
    private static final boolean[] LOCK_FLAGS = 
    {
        false,
        false,
        false,
        false,
        true,
        true,
        true,
    };

    public final int id;

    public final String name;

    public final String description;

    public final int price;

    public final int mpCost;

    /**
     * The category of the id, taken from Inventory once at construction. It picks both the table
     * set and the base subtracted from the id to get the row.
     */
    private int kind;

    public Skill(int id, int price, int mpCost, String name, String desc)
    {
        kind = Inventory.getItemCategory(id);
        this.id = id;
        this.price = price;
        this.mpCost = mpCost;
        this.name = name;
        description = desc;
    }

    /**
     * Gets whether of not the skill is persistent
     * 
     * @return - Whether of not the skill is persistent
     */
    public final boolean isPersistent()
    {
        // Kinds 0 and 1 return before any table lookup.
        if (kind == 0 || kind == 1)
        {
            return false;
        }

        int index = id - Inventory.getFirstId(kind);

        // Kind 3 takes its answer from ONE_SHOT_FLAGS; for example, the id two above the kind's
        // first id gives true.
        if (kind == 3 && ONE_SHOT_FLAGS[index])
        {
            return true;
        }

        if (kind == 4 && PERSISTENT_FLAGS[index])
        {
            return true;
        }

        // Every kind other than 3 and 4 ends here, as does any row whose flag is false.
        return false;
    }

    /**
     * Executes the skill
     * 
     * @param action
     *            - 0 to apply the skill, 1 to revert it
     * @param info
     *            - The information required to execute the skill
     * @return Whether the target got locked by the skill
     */
    public final boolean apply(int action, Object info)
    {
        // Any action other than 0 or 1 leaves direction at 0, so every addStat below adds zero and
        // no effect starts.
        int direction = 0;// +1 to apply, -1 to revert

        switch (action)
        {
            case 0:
            {
                direction = 1;
                break;
            }

            case 1:
            {
                direction = -1;
                break;
            }
        }

        // Row within the kind's tables; for example, an id three above the first id of its kind
        // reads row 3.
        int index = id - Inventory.getFirstId(kind);
        
        switch (kind)
        {
            case 0:
            {
                Object[] recoverInfo = (Object[]) info;
                Creature recoveree = (Creature) recoverInfo[0];
                int[] recoverPos = (int[]) recoverInfo[1];
                ParticleEffect particles = (ParticleEffect) recoverInfo[2];

                // while stat 3 is zero only the first item takes effect
                if (action != 0 || recoveree.getAttr(3) != 0 || index == 0)
                {
                    // Entries are applied from last to first, so row 6 raises stat 6 before stat
                    // 4.
                    for (int i = RECOVER_STATS[index].length - 1; i >= 0; --i)
                    {
                        recoveree.addStat(RECOVER_STATS[index][i], direction * RECOVER_AMOUNTS[index][i]);
                    }
                }
                // A failed image load is printed and does not undo the stat change, which has
                // already been made.
                if (action == 0)
                {
                    try
                    {
                        particles.initLoopingParticles(6, 15, 3, 1,
                        recoverPos[0], recoverPos[1] - 5, 15, 15, 35, 31,
                        Image.createImage("/recover.png"));
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                break;
            }

            case 1:
            {
                // Kind 1 receives the creature itself, not an array, and starts no effect.
                Creature buffee = (Creature) info;

                for (int i = BUFF_STATS[index].length - 1; i >= 0; --i)
                {
                    buffee.addStat(BUFF_STATS[index][i], direction * BUFF_AMOUNTS[index][i]);
                }
                break;
            }

            case 4:
            {
                Object[] debuffInfo = (Object[]) info;
                Creature debuffer = (Creature) debuffInfo[0];
                int[] debuffPos = (int[]) debuffInfo[1];
                ParticleEffect particles = (ParticleEffect) debuffInfo[2];
                boolean locked;

                // On apply, nothing changes and false is returned in two cases: the target is
                // already locked and this row locks, or stat 3 is zero and the row is neither 0
                // nor 1. A revert skips both guards.
                if (action == 0 && debuffer.isEnabled() && LOCK_FLAGS[index])
                {
                    locked = false;
                }
                else if (action == 0 && debuffer.getAttr(3) == 0 && index != 0 && index != 1)
                {
                    locked = false;
                }
                else
                {
                    for (int i = DEBUFF_STATS[index].length - 1; i >= 0; --i)
                    {
                        debuffer.addStat(DEBUFF_STATS[index][i], 
                                direction * DEBUFF_AMOUNTS[index][i]);
                    }

                    // Only a call that reaches this branch can return true, and then exactly when
                    // the row's lock flag is set.
                    locked = LOCK_FLAGS[index];

                    if (!debuffer.isEnabled())
                    {
                        debuffer.setEnabled(locked);
                    }
                }
                
                // Any revert clears the lock, even for a row whose flag is false.
                if (action == 1)
                {
                    debuffer.setEnabled(false);
                }
                else if (action == 0)
                {
                    try
                    {
                        switch (index)
                        {
                            case 0:
                            {
                                particles.initLoopingParticles(6, 15, 3, 1, debuffPos[0], 
                                        debuffPos[1] - 5, 15, 15, 35, 31, 
                                        Image.createImage("/recover.png"));
                                break; 
                            }
                            case 1:
                            {
                                // Rows 1 and 3 draw a wider burst at a fixed screen point rather
                                // than at the target. The other rows draw at the target position,
                                // 5 pixels up.
                                particles.initLoopingParticles(25, 20, 3, 1, 120, 205,
                                       120, 15, 35, 31,
                                       Image.createImage("/recover.png"));
                                break;
                            }
                            case 2:
                            {
                                particles.initLoopingParticles(6, 15, 3, 1,
                                        debuffPos[0], debuffPos[1] - 5, 15, 15, 35, 31,
                                        Image.createImage("/recover.png"));
                                break; 
                            }
                            case 3:
                            {
                                particles.initLoopingParticles(25, 20, 3, 1, 120, 205,
                                       120, 15, 35, 31,
                                       Image.createImage("/recover.png"));
                                break;
                            }
                            case 4:
                            {
                                particles.initLoopingParticles(6, 15, 3, 1, debuffPos[0], 
                                        debuffPos[1] - 5, 15, 15, 35, 31, 
                                        Image.createImage("/recover.png"));
                                break; 
                            }
                            case 5:
                            {
                                particles.initLoopingParticles(6, 15, 3, 1, debuffPos[0], 
                                        debuffPos[1] - 5, 15, 15, 35, 31, 
                                        Image.createImage("/recover.png"));
                                break; 
                            }
                            case 6:
                            {
                                particles.initLoopingParticles(6, 15, 3, 1, debuffPos[0], 
                                        debuffPos[1] - 5, 15, 15, 35, 31, 
                                        Image.createImage("/recover.png"));
                                break; 
                            }
                        }
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                return locked;
            }

            case 3:
            {
                Object[] damageInfo = (Object[]) info;
                Creature attacker = (Creature) damageInfo[0];
                Creature attackee = (Creature) damageInfo[1];
                int[] attackeePos = (int[]) damageInfo[2];
                ParticleEffect particles = (ParticleEffect) damageInfo[3];
                
                // The penalty depends on the row's power, attacker stat 7 against target stat 8,
                // and the stat 9 of both creatures.
                int attackPenalty = GameUtil.calcPenalty(DAMAGE_POWER[index],
                        attacker.getAttr(7), attackee.getAttr(8),
                        attacker.getAttr(9), attackee.getAttr(9));
                // The penalty is added to target stat 3 as returned on apply and negated on
                // revert. Which rule applies depends on the sign of the change: the floor at 0 for
                // a negative change, the cap at stat 4 otherwise.
                attackee.addStat(3, direction * attackPenalty);

                if (action == 0)
                {
                    try
                    {
                        // Rows 0, 1, 4 and 6 play an animation at the target position. Rows 2 and
                        // 7 loop particles at a fixed screen point, and rows 3 and 5 use
                        // initParticles without the target position.
                        switch (index)
                        {
                            case 0:
                            {
                                particles.initAnimation(12, 1, attackeePos[0], attackeePos[1], 26,
                                        26, 
                                Image.createImage("/blackmagic1.png"));
                                break;
                            }
                            case 1:
                            {
                                particles.initAnimation(12, 1, attackeePos[0], attackeePos[1], 21, 31,
                                Image.createImage("/blackmagic2.png"));
                                break;
                            }
                            
                            case 2:
                            {
                                particles.initLoopingParticles(30, 20, 4, 1, 120, 115, 
                                 120, 90, 44, 59,
                                Image.createImage("/blackmagic3.png"));
                                break;
                            }
                            
                            case 3:
                            {
                                particles.initParticles(35, 0, 25, 0, 0, 240, 230, 5, 
                                        10, 1, 1,
                                        Image.createImage("/blackmagic4.png"));
                                
                                break;
                            }
                            
                            case 4:
                            {
                                particles.initAnimation(12, 1, attackeePos[0], attackeePos[1], 24, 36,
                                        Image.createImage("/blackmagic5.png"));
                                break;
                            }
                            
                            case 5:
                            {
                                particles.initParticles(30, 0, 25, 0, 0, 240, 230, 0, 
                                        10, 1, 1,
                                        Image.createImage("/blackmagic6.png"));
                                break;
                            }
                            
                            case 6:
                            {
                                particles.initAnimation(8, 1, attackeePos[0], attackeePos[1], 74, 96,
                                        Image.createImage("/blackmagic7.png"));
                                break;
                            }
                            
                            case 7:
                            {
                                particles.initLoopingParticles(30, 20, 4, 1, 120, 115, 
                                 120, 80, 43, 95,
                                Image.createImage("/blackmagic8.png"));
                                break;
                            }
                        }
                    }
                    catch (IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
                break;
            }
        }
        
        // Kinds 0, 1 and 3, and any other kind, return false here; only kind 4 returns from inside
        // the switch.
        return false;
    }
}
