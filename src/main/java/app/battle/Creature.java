/*
 * Holds one battle creature: its name, images, stat array, absolute skill ids, a list of extra
 * bytes and a lock flag. loadCreature builds one from a packed resource file and can share images
 * through an optional cache. setStat and addStat enforce the clamping rules that Skill.apply goes
 * through when it adds and reverts table amounts. toBytes packs the three int arrays into a flat
 * byte record. fromBytes reads that record back, sizing each part from the receiving instance's
 * own arrays, so it must be called on a creature whose arrays have the same lengths.
 */
package app.battle;

import app.GameTexts;
import app.core.ResourceProvider;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Creature extends ResourceProvider implements GameTexts
{
    /**
     * Skill takes its table row as id minus getFirstId(kind), so these are the first ids of
     * kinds 3 and 4; stored moves below 100 map to kind 3, the rest to kind 4.
     */
    private static final int ATTR_BASE_LOW = Inventory.getFirstId(3);

    private static final int ATTR_BASE_HIGH = Inventory.getFirstId(4);

    private String name;

    private Image[] images;

    private Sprite[] sprites;

    /**
     * Eleven entries when built by loadCreature: indexes 0 to 9 are file bytes multiplied by
     * iconSize, and index 10 is an unscaled byte.
     */
    private int[] stats;

    private int[] moves;

    private int[] extras;

    /**
     * Skill.apply sets this when a locking kind 4 row hits the creature, and clears it whenever
     * any kind 4 skill is reverted.
     */
    private boolean enabled;

    public Creature(String name, Image[] images, Sprite[] sprites, int[] stats, int[] moves, int[] extras)
    {
        this.name = name;
        this.images = images;
        this.sprites = sprites;
        this.stats = stats;
        this.moves = moves;
        this.extras = extras;
        enabled = false;
    }

    /**
     * Reads the file in this order: a UTF name, an image count byte with one UTF path per image,
     * ten stat bytes, one more byte, a move count byte with the move bytes, then an extra count
     * byte with the extra bytes. Any exception stops reading, but a creature is still returned,
     * with every part not yet read left null.
     */
    public static Creature loadCreature(int index, int iconSize, Hashtable imageCache)
    {
        String creatureName = null;
        Image[] creatureImages = null;
        int[] creatureStats = null;
        int[] creatureMoves = null;
        int[] creatureExtras = null;

        DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/animal" + index
                + ".txt"));

        try
        {
            creatureName = dis.readUTF();
            creatureImages = new Image[dis.readByte()];

            for (int i = 0; i < creatureImages.length; i++)
            {
                String imagePath = dis.readUTF();
                
                // An image is loaded only when there is no cache or its path is not in the cache
                // yet. A newly loaded image is stored under its path, so later creatures that use
                // the same path share one Image.
                if (imageCache == null || imageCache.get(imagePath) == null)
                {
                    creatureImages[i] = Image.createImage(imagePath);

                    if (imageCache != null)
                    {
                        imageCache.put(imagePath, creatureImages[i]);
                    }
                    System.out.println("create image " + imagePath);
                }
                else
                {
                    creatureImages[i] = (Image) imageCache.get(imagePath);
                }
            }

            creatureStats = new int[11];// ten scaled stats followed by one unscaled value

            // Example: a stored 5 with iconSize 16 becomes 80.
            for (int i = 0; i < 10; i++)
            {
                creatureStats[i] = dis.readByte() * iconSize;
            }

            creatureStats[10] = dis.readByte();

            creatureMoves = new int[dis.readByte()];

            for (int i = 0; i < creatureMoves.length; i++)
            {
                creatureMoves[i] = dis.readByte();

                // ids below 100 are relative to the low base, the rest to the high base
                if (creatureMoves[i] < 100)
                {
                    creatureMoves[i] += ATTR_BASE_LOW;
                }
                else
                {
                    // Example: a stored 105 becomes ATTR_BASE_HIGH + 5, which is row 5 counted
                    // from the first kind 4 id. A stored 2 becomes ATTR_BASE_LOW + 2, which is row
                    // 2 of kind 3.
                    creatureMoves[i] += ATTR_BASE_HIGH - 100;
                }
            }

            creatureExtras = new int[dis.readByte()];

            for (int i = 0; i < creatureExtras.length; i++)
            {
                creatureExtras[i] = dis.readByte();
            }
        }
        catch (Exception e)
        {
            // a missing or short file leaves the remaining parts unset
        }
        finally
        {
            try
            {
                dis.close();
            }
            catch (Exception e)
            {
                // a missing file has no stream to close
            }
        }

        // Sprites are not read from the file, so a loaded creature has a null sprite array.
        return new Creature(creatureName, creatureImages, null,
                creatureStats, creatureMoves, creatureExtras);
    }

    public final int getValue(int index)
    {
        return stats[index];
    }

    public final Image getImage(int index)
    {
        return images[index];
    }

    public final Sprite getSprite(int index)
    {
        return sprites[index];
    }

    public final String getName()
    {
        return name;
    }

    public final int getAttr(int index)
    {
        return stats[index];
    }

    // stat 10 never drops below 5; stats 3 and 5 are capped by stats 4 and 6
    public final void setStat(int index, int attr)
    {
        stats[index] = attr;

        // The floor at 0 is checked first, so a negative value for stat 10 ends at 0, not 5. For
        // example, setStat(10, -1) gives 0, while setStat(10, 2) gives 5.
        if (stats[index] < 0)
        {
            stats[index] = 0;
        }
        else
        {
            if (index == 10 && stats[index] < 5)
            {
                stats[index] = 5;
            }
            else if (index == 3 && stats[index] > stats[4])
            {
                // The cap reads stats[4] at call time, so lowering stat 4 later does not pull stat
                // 3 down.
                stats[index] = stats[4];
            }
            else if (index == 5 && stats[index] > stats[6])
            {
                stats[index] = stats[6];
            }
        }
    }

    public final void addStat(int index, int delta)
    {
        // Only the rule for the delta's sign is applied: a negative delta only floors, and a zero
        // or positive delta only caps. Example: with stats[3] at 90 and stats[4] at 100,
        // addStat(3, 20) gives 100.
        stats[index] += delta;

        if (delta < 0)
        {
            // Unlike setStat, stat 10 floors at 5 here even when the sum goes negative; 8 plus -10
            // gives 5.
            if (index == 10 && stats[index] < 5)
            {
                stats[index] = 5;
            }
            else if (stats[index] < 0)
            {
                stats[index] = 0;
            }
        }
        else
        {
            if (index == 3 && stats[index] > stats[4])
            {
                stats[index] = stats[4];
            }
            else if (index == 5 && stats[index] > stats[6])
            {
                stats[index] = stats[6];
            }
        }
    }

    public final int getMoveCount()
    {
        return moves.length;
    }

    public final int getMove(int index)
    {
        return moves[index];
    }

    public final int getExtra(int val)
    {
        return extras[val];
    }

    public final void setExtra(int index, int move)
    {
        extras[index] = move;
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final void setEnabled(boolean e)
    {
        enabled = e;
    }

    public final byte[] toBytes()
    {
        // Each stat takes two bytes, low byte first, then each move and each extra takes one byte.
        // Eleven stats, four moves and two extras make 28 bytes.
        byte[] data = new byte[(stats.length << 1) + moves.length + extras.length];
        int index = 0;

        for (int i = 0; i < stats.length; i++)
        {
        	// low byte
            data[index] = (byte) stats[i];
            // high byte
            data[index + 1] = (byte) (stats[i] >> 8);
            index += 2;
        }

        for (int i = 0; i < moves.length; i++)
        {
            data[index] = (byte) moves[i];
            index++;
        }

        for (int i = 0; i < extras.length; i++)
        {
            data[index] = (byte) extras[i];
            index++;
        }

        return data;
    }

    public final void fromBytes(byte[] data, int offset)
    {
        int index = offset;

        for (int i = 0; i < stats.length; i++)
        {
            // The high byte keeps its sign and the low byte is masked, so stats round-trip within
            // -32768 to 32767. For example, bytes 44 and 1 give 300, and bytes 255 and 255 give
            // -1.
            stats[i] = ((data[index + 1] << 8) | ((int) data[index] & 0xff));
            index += 2;
        }

        for (int i = 0; i < moves.length; i++)
        {
            moves[i] = data[index];
            index++;
        }

        for (int i = 0; i < extras.length; i++)
        {
            extras[i] = data[index];
            index++;
        }
    }
}
