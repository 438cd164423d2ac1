/*
 * Singleton holding shared helpers: it loads three images once and offers table-based sine and
 * cosine, random draws, camera and anchor math for a 240x320 screen, sprite frame lookup, frame
 * pacing, and static battle rules. The camera, offset, anchor and frame methods write into reused
 * arrays. Each returned array is therefore overwritten by the next call of the same kind and must
 * be copied if kept. levelUp works on a Creature's numbered stats, its equipped items and its
 * moves, reading item definitions from Inventory.
 */
package app.core;

import app.GameTexts;
import app.battle.Creature;
import app.battle.Inventory;
import app.battle.Skill;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameUtil extends ResourceProvider implements GameTexts {
    private static GameUtil instance = null;
    /**
     * Seeded with the clock at creation, so draws differ between runs.
     */
    private Random random = new Random((new Date()).getTime());
    private Image numberImage;
    private Image fontImage;
    private Image iconImage;
    private int[] frameRect;

    private static short[] sinTable;
    private static short[] cosTable;



    private long lastFrameTime;
    private int[] offsetBuf = new int[2];
    private int[] cameraPos = new int[2];
    private int[] anchorBuf = new int[2];
    private long tickBase = 0L;
    /**
     * A failed load prints its trace; that image and any after it stay null.
     */
    private GameUtil() {
        try {
            this.numberImage = Image.createImage("/number.png");
            this.fontImage = Image.createImage("/font.png");
            this.iconImage = Image.createImage("/icon.png");
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }

        this.frameRect = new int[4];
        // Each table holds 37 values at 10-degree steps, peaking at 1000. The 37th entry lets
        // index angle/10+1 be read for angles 350 to 359.
        sinTable = new short[] { 0, 174, 342, 500, 643, 766, 866, 940, 985, 1000, 985, 940, 866, 766, 643, 500, 342, 174, 0, -174, -342, -500, -643, -766, -866, -940, -985, -1000, -985, -940, -866, -766, -643, -500, -342, -174, 0 };
        cosTable = new short[] { 1000, 985, 940, 866, 766, 643, 500, 342, 174, 0, -174, -342, -500, -643, -766, -866, -940, -985, -1000, -985, -940, -866, -766, -643, -500, -342, -174, 0, 174, 342, 500, 643, 766, 866, 940, 985, 1000 };
        this.lastFrameTime = 0L;
    }

    public static GameUtil getInstance() {
        if(instance == null) {
            instance = new GameUtil();
        }

        return instance;
    }

    /**
     * Brings any angle into 0..359: -30 % 360 is -30, and adding 360 gives 330.
     */
    private static int normalizeAngle(int angle) {
        int result = angle % 360;
        if(result < 0) {
            result += 360;
        }

        return result;
    }

    public final int sin(int angle) {
        angle = normalizeAngle(angle);
        // Interpolates between table entries: sin(45) = 643 + (766 - 643) * 5 / 10 = 704.
        return sinTable[angle / 10] + (sinTable[angle / 10 + 1] - sinTable[angle / 10]) * (angle % 10) / 10;
    }

    public final int cos(int angle) {
        angle = normalizeAngle(angle);
        return cosTable[angle / 10] + (cosTable[angle / 10 + 1] - cosTable[angle / 10]) * (angle % 10) / 10;
    }

    /**
     * Id 0 gives the number image, 1 the font image, and any other id null; the icon image is
     * reached only through getIconImage.
     */
    public final Image getImage(int id) {
        switch(id) {
            case 0:
                return this.numberImage;
            case 1:
                return this.fontImage;
            default:
                return null;
        }
    }

    /**
     * True when a draw from randomInt(100) falls below percent; percent 30 succeeds for draws 0 to
     * 29.
     */
    public final boolean chance(int percent) {
        return this.randomInt(100) < percent;
    }

    public final int[] addOffset(int dx, int dy, int x, int y) {
        this.offsetBuf[0] = x + dx;
        this.offsetBuf[1] = y + dy;
        return this.offsetBuf;
    }

    /**
     * Returns the translation to add to world coordinates so (x, y) sits mid-screen, clamped to
     * the map edges. A map narrower than the screen is centred instead: width 200 gives (200 -
     * 240) / 2 = -20, returned as 20. For width 480, x = 400 gives 280, clamped to 240, returned
     * as -240.
     */
    public final int[] clampCamera(int x, int y, int mapWidth, int mapHeight, boolean centerX) {
        if(mapWidth < 240) {
            this.cameraPos[0] = (mapWidth - 240) / 2;
        }
        else {
            this.cameraPos[0] = x - 120;
            if(this.cameraPos[0] < 0) {
                this.cameraPos[0] = 0;
            }
            else if(this.cameraPos[0] + 240 > mapWidth) {
                this.cameraPos[0] = mapWidth - 240;
            }
        }

        if(mapHeight < 320) {
            this.cameraPos[1] = (mapHeight - 320) / 2;
        }
        else {
            this.cameraPos[1] = y - 160;
            if(this.cameraPos[1] < 0) {
                this.cameraPos[1] = 0;
            }
            else if(this.cameraPos[1] + 320 > mapHeight) {
                this.cameraPos[1] = mapHeight - 320;
            }
        }

        this.cameraPos[0] = -this.cameraPos[0];
        this.cameraPos[1] = -this.cameraPos[1];
        return this.cameraPos;
    }

    /**
     * A max of 0 or below gives 0; otherwise the result is the absolute raw draw modulo max.
     */
    public final int randomInt(int max) {
        if(max <= 0) {
            return 0;
        }
        else {
            int raw = Math.abs(this.random.nextInt());
            return raw % max;
        }
    }

    /**
     * Keeps the sign of the raw draw, so results lie between -(|max| - 1) and |max| - 1; max 0
     * throws ArithmeticException.
     */
    public final int randomAny(int max) {
        int raw = this.random.nextInt();
        return raw % max;
    }

    /**
     * Turns a point given with a Graphics anchor into the top-left corner. The codes are sums of
     * Graphics constants: 17, 20 and 24 are TOP with HCENTER, LEFT and RIGHT; 33, 36 and 40 use
     * BOTTOM; 65, 68 and 72 use BASELINE, which moves up by altHeight. Width 40 at x 100 with 17
     * gives 80. Any other code throws IllegalArgumentException.
     */
    public final int[] alignAnchor(int width, int height, int altHeight, int x, int y, int anchorType) {
        this.anchorBuf[0] = x;
        this.anchorBuf[1] = y;
        switch(anchorType) {
            case 17:
                this.anchorBuf[0] -= width >> 1;
                break;
            case 20:
                break;
            case 24:
                this.anchorBuf[0] -= width;
                break;
            case 33:
                this.anchorBuf[0] -= width >> 1;
                this.anchorBuf[1] -= height;
                break;
            case 36:
                this.anchorBuf[1] -= height;
                break;
            case 40:
                this.anchorBuf[0] -= width;
                this.anchorBuf[1] -= height;
                break;
            case 65:
                this.anchorBuf[0] -= width >> 1;
                this.anchorBuf[1] -= altHeight;
                break;
            case 68:
                this.anchorBuf[1] -= altHeight;
                break;
            case 72:
                this.anchorBuf[0] -= width;
                this.anchorBuf[1] -= altHeight;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return this.anchorBuf;
    }

    /**
     * Same conversion, but with VCENTER codes 3, 6 and 10 in place of BASELINE: the top moves up
     * by half the height, rounded down, so height 15 moves it 7.
     */
    public final int[] alignAnchorMid(int width, int height, int x, int y, int anchorType) {
        int half = height >> 1;
        this.anchorBuf[0] = x;
        this.anchorBuf[1] = y;
        switch(anchorType) {
            case 3:
                this.anchorBuf[0] -= width >> 1;
                this.anchorBuf[1] -= half;
                break;
            case 6:
                this.anchorBuf[1] -= half;
                break;
            case 10:
                this.anchorBuf[0] -= width;
                this.anchorBuf[1] -= half;
                break;
            case 17:
                this.anchorBuf[0] -= width >> 1;
                break;
            case 20:
                break;
            case 24:
                this.anchorBuf[0] -= width;
                break;
            case 33:
                this.anchorBuf[0] -= width >> 1;
                this.anchorBuf[1] -= height;
                break;
            case 36:
                this.anchorBuf[1] -= height;
                break;
            case 40:
                this.anchorBuf[0] -= width;
                this.anchorBuf[1] -= height;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return this.anchorBuf;
    }

    public final Image getNumberImage() {
        return this.numberImage;
    }

    public final Image getIconImage() {
        return this.iconImage;
    }

    /**
     * Fills the shared rectangle with x, y, width and height of one label from the LABEL tables;
     * an index outside them throws ArrayIndexOutOfBoundsException.
     */
    public final int[] getSpriteFrame(int index) {
        this.frameRect[0] = LABEL_SRC_X[index];
        this.frameRect[1] = LABEL_SRC_Y[index];
        this.frameRect[2] = LABEL_WIDTH[index];
        this.frameRect[3] = LABEL_HEIGHT[index];
        return this.frameRect;
    }

    /**
     * Adds gainedExp to stat 1, which is read as experience. Returns true only when a level is
     * gained.
     */
    public static boolean levelUp(Creature creature, StringBuffer log, int reserved, int gainedExp) {
        StringBuffer levelLog = null;
        // Each threshold is the previous one plus twice the previous step, so steps double: 0, 0,
        // 15, 45, 105, 225, or 15 * (2^(n-1) - 1) for level n from 1. Entry 25 is about 251
        // million, within int.
        int[] thresholds = new int[26];

        thresholds[0] = 0;
        thresholds[1] = 0;
        thresholds[2] = 15;
        System.out.println();
        System.out.println("Lv2 " + thresholds[2]);

        for(int i = 3; i < thresholds.length; ++i) {
            thresholds[i] = thresholds[i - 1] + (thresholds[i - 1] - thresholds[i - 2] << 1);
            System.out.println("Lv" + i + " " + thresholds[i]);
        }

        // Stat 1 gains the experience and stat 2 loses it before the level test, so both change
        // even when no level is gained.
        creature.addStat(1, gainedExp);
        creature.addStat(2, -gainedExp);
        int exp = creature.getAttr(1);
        int curLevel = creature.getAttr(0);
        int newLevel = thresholds.length - 1;

        // Walks down from the top level, 24, to the highest level whose threshold exp reaches.
        do {
            --newLevel;
        } while(exp < thresholds[newLevel]);

        // With exp 50 the walk stops at level 3, whose threshold is 45; a creature already at 3 or
        // higher gains nothing.
        if(curLevel >= newLevel) {
            return false;
        }
        else {
            int i;
            Skill item;
            int prevMaxMp = creature.getAttr(6);
            // take off equipment bonuses before raising the stats
            for(i = 0; i < equipSlots.length; ++i) {
                int itemId;
                if((itemId = creature.getExtra(i)) != -1) {
                    item = Inventory.getItemDef(itemId);
                    item.apply(1, creature);
                }
            }

            creature.setStat(0, newLevel);
            // Stat 2 becomes the experience still needed: at level 3 with exp 50 that is 105 - 50
            // = 55. newLevel is at most 24, so index 25 is in range.
            creature.setStat(2, thresholds[newLevel + 1] - exp);

            // Runs once per level gained. Stats 4, 6, 7, 8 and 9 each grow by a third, rounded
            // down and compounding, so 90 becomes 120 then 160. Stats 3 and 5 are then set equal
            // to 4 and 6, and stat 10 drops by 1.
            for(i = 0; i < newLevel - curLevel; ++i) {
                creature.addStat(4, creature.getAttr(4) / 3);
                creature.setStat(3, creature.getAttr(4));
                creature.addStat(6, creature.getAttr(6) / 3);
                creature.setStat(5, creature.getAttr(6));
                creature.addStat(7, creature.getAttr(7) / 3);
                creature.addStat(8, creature.getAttr(8) / 3);
                creature.addStat(9, creature.getAttr(9) / 3);
                creature.addStat(10, -1);
            }

            // put equipment bonuses back on
            for(i = 0; i < equipSlots.length; ++i) {
                int itemId;
                if((itemId = creature.getExtra(i)) != -1) {
                    item = Inventory.getItemDef(itemId);
                    item.apply(0, creature);
                }
            }

            // The log gets the level line, then one line of newly usable moves, added only if at
            // least one qualifies.
            if(log != null) {
                log.append("#" + creature.getName() + "升到" + newLevel + "级");

                for(i = 0; i < creature.getMoveCount(); ++i) {
                    item = Inventory.getItemDef(creature.getMove(i));
                    // A move is listed when stat 6, max MP, crosses its MP cost during this level-up.
                    if(prevMaxMp < item.mpCost && creature.getAttr(6) >= item.mpCost) {
                        if(levelLog == null) {
                            levelLog = new StringBuffer();
                            levelLog.append("#" + creature.getName() + "习得新魔法 ");
                        }

                        levelLog.append(item.name + " ");
                    }
                }

                if(levelLog != null) {
                    log.append(levelLog.toString());
                }
            }

            return true;
        }
    }

    /**
     * Attack minus defense, but at least a fifth of attack: attack 50 against defense 45 gives 10,
     * against defense 10 it gives 40.
     */
    public static int calcDamage(int attack, int defense) {
        int damage = attack - defense;
        if(damage < attack / 5) {
            damage = attack / 5;
        }

        return damage;
    }

    /**
     * Same floor on baseValue - defense, then raised by bonusPercent, scaled by
     * numerator/denominator and negated. Base 100, defense 30, bonus 20 and ratio 1/2 give 70,
     * then 84, then 42, so -42. A zero denominator throws ArithmeticException.
     */
    public static int calcPenalty(int bonusPercent, int baseValue, int defense, int numerator, int denominator) {
        int value = baseValue - defense;
        if(value < baseValue / 5) {
            value = baseValue / 5;
        }

        value += value * bonusPercent / 100;
        value = value * numerator / denominator;
        return -value;
    }

    /**
     * Sleeps out whatever is left of 60 ms since the previous call returned, then records the
     * time; two calls 20 ms apart sleep 40 ms.
     */
    public final void limitFrameRate(int frameTimeMs) {
        long now;
        if((now = System.currentTimeMillis()) - this.lastFrameTime < 60L) {
            try {
                Thread.sleep(60L - (now - this.lastFrameTime));
            }
            catch(InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        this.lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Month is shifted by one because Calendar months start at 0. HOUR is the 12-hour field, and
     * numbers are not padded, so 9:05 in the evening reads 9:5.
     */
    public static String formatDate(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(timestamp));
        StringBuffer sb = new StringBuffer(20);
        sb.append(String.valueOf(calendar.get(Calendar.MONTH) + 1));
        sb.append("月");
        sb.append(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        sb.append("日 ");
        sb.append(String.valueOf(calendar.get(Calendar.HOUR)));
        sb.append(":");
        sb.append(String.valueOf(calendar.get(Calendar.MINUTE)));
        return sb.toString();
    }
}
