/*
 * Keeps a map's NPCs in parallel arrays indexed by NPC number. loadNpcs fills them from
 * /npc<set>.txt and stores the player, so it must run before the other methods. Each tick,
 * updateNpcs gives every idle, unfrozen NPC one action by kind: random wandering, a scripted step
 * sequence, or in-place animation. Moves go through TileWalker.tryMove, which receives the TileMap
 * and this manager. paint sorts one shared array of NPCs plus the player by pixelY and draws it.
 * startDialog opens a TextBox for the active NPC the player faces, and updateDialog draws it each
 * frame and restores that NPC when it closes.
 */
package app.battle;

import app.Fonts;
import app.GameTexts;
import app.core.GameUtil;
import app.core.TextBox;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NpcManager implements GameTexts {
    private int npcCount;
    /**
     * Behaviour code per NPC. 0 wanders at random, 1 follows its row in sequences, and 2 stays put
     * and cycles sprite frames every defaultDelay ticks. Any other value gets only the per-tick
     * update().
     */
    private int[] npcKinds;
    /**
     * A frozen NPC still gets update() each tick but takes no kind-specific action. loadNpcs
     * starts every NPC unfrozen.
     */
    private boolean[] npcFrozen;
    /**
     * Per-tick move chance for kind 0 NPCs, passed to GameUtil.chance.
     */
    private int[] moveChances;
    /**
     * Current step of a kind 1 script. It wraps back to 0 after the last step.
     */
    private int[] sequenceIndex;
    /**
     * Successful moves left in the current kind 1 step. It is reloaded from the next step's count
     * when it reaches 0.
     */
    private int[] stepCounter;
    /**
     * Kind 1 script with n = sequences[i][0] steps: directions at 1..n, move counts at n+1..2n and
     * chances at 2n+1..3n. With n = 2 the row has 7 entries, and step 1 uses direction [2], count
     * [4] and chance [6].
     */
    private int[][] sequences;
    /**
     * Ticks between frame changes for kind 2. The static block sets it to 3, so the frame changes
     * on every third tick.
     */
    private static int defaultDelay;
    private int[] npcDelays;
    /**
     * Each NPC's dialog lines. messageIndex picks the one startDialog shows and starts at 0.
     */
    private String[][] messages;
    private int[] messageIndex;
    private TileWalker[] npcs;
    /**
     * The NPCs plus the player, npcCount + 1 entries. paint sorts this array in place, so its
     * order changes between frames while npcs keeps load order.
     */
    private TileWalker[] drawables;
    private Image[] npcImages;
    private TileWalker player;
    /**
     * Index of the NPC in dialog, or -1 when no dialog is open.
     */
    private int activeNpc;
    /**
     * State and facing of the active NPC before startDialog changed them. updateDialog puts them
     * back when the box closes.
     */
    private int savedState;
    private int savedDirection;
    private TextBox dialog;
    private GameUtil random;

    public NpcManager() {
        this.random = GameUtil.getInstance();
        this.npcCount = 0;
        this.activeNpc = -1;
    }

    /**
     * Drops the per-NPC arrays and the dialog, resets the count and requests garbage collection.
     * loadNpcs calls it before reading a new set.
     */
    public final void clear() {
        this.npcCount = 0;
        this.npcKinds = null;
        this.npcFrozen = null;
        this.moveChances = null;
        this.sequences = null;
        this.sequenceIndex = null;
        this.stepCounter = null;
        this.messages = null;
        this.messageIndex = null;
        this.npcs = null;
        this.drawables = null;
        this.npcImages = null;
        this.dialog = null;
        System.gc();
    }

    public final TileWalker getNpc(final int index) {
        return this.npcs[index];
    }

    public final void freezeNpc(final int index) {
        this.npcFrozen[index] = true;
    }

    public final void unfreezeNpc(final int index) {
        this.npcFrozen[index] = false;
    }

    public final void setMessageIndex(final int index, final int message) {
        this.messageIndex[index] = message;
    }

    /**
     * An inactive NPC is skipped by findNpcAt, so it can't be talked to.
     */
    public final void setNpcVisible(final int index, final boolean active) {
        this.npcs[index].setActive(active);
    }

    public final boolean startDialog() {
        // getNeighborCell gives the tile x and y one step in the player's facing. The NPC must
        // stand exactly on that tile.
        final int[] neighborCell = this.player.getNeighborCell(this.player.facing);
        this.activeNpc = this.findNpcAt(neighborCell[0], neighborCell[1]);
        // Returns false when nothing active stands there or when that NPC has no lines.
        if (this.activeNpc == -1 || this.messages[this.activeNpc].length == 0) {
            return false;
        }
        this.savedState = this.npcs[this.activeNpc].state;
        this.savedDirection = this.npcs[this.activeNpc].facing;
        // State 2 keeps the NPC out of updateNpcs, which only acts on state 0, for as long as the
        // dialog lasts.
        this.npcs[this.activeNpc].setState(2);
        // Turns the NPC to the opposite of the player's facing so the two face each other: 0 pairs
        // with 2, and 1 pairs with 3.
        switch (this.player.facing) {
            case 0: {
                this.npcs[this.activeNpc].setFacing(2);
                break;
            }
            case 2: {
                this.npcs[this.activeNpc].setFacing(0);
                break;
            }
            case 1: {
                this.npcs[this.activeNpc].setFacing(3);
                break;
            }
            case 3: {
                this.npcs[this.activeNpc].setFacing(1);
                break;
            }
        }
        // The box shows the line chosen by this NPC's messageIndex.
        this.dialog = new TextBox(this.messages[this.activeNpc][this.messageIndex[this.activeNpc]].toCharArray(), Fonts.DIALOG_FONT, -1, 8, 8, 4, 4, 10, 260, 220, 55, true);
        return true;
    }

    public final void paint(final int mapX, final int mapY, final Graphics graphics) {
        // Sorts entries 0..npcCount with an inclusive upper bound, so the player is sorted too.
        // Higher pixelY is drawn later and overlaps what is above it.
        if (this.npcCount != 0) {
            this.sortNpcs(this.drawables, 0, this.npcCount);
            for (int i = 0; i < this.npcCount + 1; ++i) {
                this.drawables[i].paint(mapX, mapY, graphics);
            }
        } else {
            // Without NPCs, drawables holds only the player.
            this.drawables[0].paint(mapX, mapY, graphics);
        }
    }

    /**
     * Draws the open dialog each call. It closes only once the box has no text left and confirm is
     * true.
     * Closing restores the NPC's saved state and facing and puts the player back in state 0.
     */
    public final void updateDialog(final boolean confirm, final Graphics graphics) {
        // Returns at once when no dialog is open, so callers can run it every frame.
        if (this.activeNpc == -1) {
            return;
        }
        this.dialog.drawText(confirm, graphics);
        if (this.dialog.hasText() || !confirm) {
            return;
        }
        try {
            this.npcs[this.activeNpc].setState(this.savedState);
            this.npcs[this.activeNpc].setFacing(this.savedDirection);
            this.player.setState(0);
            this.dialog = null;
            this.activeNpc = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Linear scan that returns the first active NPC on the tile, or -1. Hidden NPCs never match.
     */
    public final int findNpcAt(final int tileX, final int tileY) {
        for (int i = 0; i < this.npcCount; ++i) {
            if (this.npcs[i].isActive() && this.npcs[i].tileX == tileX && this.npcs[i].tileY == tileY) {
                return i;
            }
        }
        return -1;
    }

    public final void updateNpcs(final TileMap tileMap) {
        // Every NPC is updated each tick, but only those in state 0 and not frozen take a
        // kind-specific action.
        for (int i = 0; i < this.npcCount; ++i) {
            this.npcs[i].update();
            if (this.npcs[i].state == 0 && !this.npcFrozen[i]) {
                switch (this.npcKinds[i]) {
                    case 1: {
                        // Kind 1 rolls the current step's chance, and on success tries to move in
                        // that step's direction.
                        final int chance = this.sequences[i][1 + (this.sequences[i][0] << 1) + this.sequenceIndex[i]];
                        if (this.random.chance(chance)) {
                            final int direction = validateDirection(this.sequences[i][1 + this.sequenceIndex[i]]);
                            final int[] neighborCell = this.npcs[i].getNeighborCell(direction);
                            // A move onto the player's tile is not tried. A skipped or failed move
                            // leaves the step counter unchanged.
                            if ((this.player.tileX != neighborCell[0] || this.player.tileY != neighborCell[1]) && this.npcs[i].tryMove(direction, tileMap, this)) {
                                --this.stepCounter[i];
                                // After the step's count of successful moves, the script advances
                                // to the next step, wrapping to 0, and loads that step's count.
                                // With counts {3, 1}, the NPC makes 3 moves in the first direction
                                // and 1 in the second, then starts over.
                                if (this.stepCounter[i] <= 0) {
                                    ++this.sequenceIndex[i];
                                    this.sequenceIndex[i] = ((this.sequenceIndex[i] >= this.sequences[i][0]) ? 0 : this.sequenceIndex[i]);
                                    this.stepCounter[i] = this.sequences[i][1 + this.sequences[i][0] + this.sequenceIndex[i]];
                                    break;
                                }
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                    }
                    case 0: {
                        if (this.random.chance(this.moveChances[i])) {
                            final int direction = validateDirection(this.random.randomInt(4));
                            final int[] neighborCell = this.npcs[i].getNeighborCell(direction);
                            // Kind 0 wanders: each tick it moves with the chance stored in
                            // moveChances, toward a random direction 0..3, and keeps no step count.
                            if ((this.player.tileX != neighborCell[0] || this.player.tileY != neighborCell[1]) && this.npcs[i].tryMove(direction, tileMap, this));
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Kind 2 counts down from defaultDelay. At 0 it shows the next sprite
                        // frame and restarts the count, so with 3 the frame changes on ticks 3, 6,
                        // 9 and so on.
                        --this.npcDelays[i];
                        if (this.npcDelays[i] <= 0) {
                            this.npcs[i].sprite.nextFrame();
                            this.npcDelays[i] = NpcManager.defaultDelay;
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }

    public final int getActiveNpc() {
        return this.activeNpc;
    }

    /**
     * Passing -1 means a map without NPCs: only the player is drawn and the call returns false.
     * Otherwise it reads /npc<set>.txt and returns true, even when reading stops early on an
     * IOException.
     */
    public final boolean loadNpcs(final TileWalker player, final int set) {
        // Any previous set is dropped before the new one is read.
        this.clear();
        this.player = player;
        if (set == -1) {
            this.npcCount = 0;
            (this.drawables = new TileWalker[1])[0] = player;
            return false;
        }
        final DataInputStream dataInputStream = new DataInputStream(NpcManager.class.getResourceAsStream("/npc" + set + ".txt"));
        try {
            // File layout: a count byte, one record per NPC, then every NPC's messages as UTF
            // strings in NPC order. Counts are signed bytes, so a set holds at most 127 NPCs.
            this.npcCount = dataInputStream.readByte();
            final int[] imageIds = new int[this.npcCount];
            this.npcKinds = new int[this.npcCount];
            this.npcFrozen = new boolean[this.npcCount];
            this.moveChances = new int[this.npcCount];
            this.sequences = new int[this.npcCount][];
            this.sequenceIndex = new int[this.npcCount];
            this.stepCounter = new int[this.npcCount];
            this.npcDelays = new int[this.npcCount];
            this.messages = new String[this.npcCount][];
            this.messageIndex = new int[this.npcCount];
            this.npcs = new TileWalker[this.npcCount];
            // The player takes the last slot, and the NPCs fill slots 0..npcCount-1.
            this.drawables = new TileWalker[this.npcCount + 1];
            this.drawables[this.npcCount] = player;
            this.npcImages = new Image[this.npcCount];
            for (int i = 0; i < this.npcCount; ++i) {
                // Record: image id, tile x, tile y, facing, kind, kind-specific bytes, then the
                // message count.
                imageIds[i] = dataInputStream.readByte();
                final byte tileX = dataInputStream.readByte();
                final byte tileY = dataInputStream.readByte();
                // A facing outside 0..3 becomes -1.
                final int facing = validateDirection(dataInputStream.readByte());
                this.npcKinds[i] = dataInputStream.readByte();
                this.npcFrozen[i] = false;
                // Kind 0 adds one chance byte, kind 1 adds a step count n and 3n script bytes, and
                // kind 2 adds nothing.
                switch (this.npcKinds[i]) {
                    case 0: {
                        this.moveChances[i] = dataInputStream.readByte();
                        break;
                    }
                    case 1: {
                        final int steps = dataInputStream.readByte();
                        this.sequenceIndex[i] = 0;
                        this.sequences[i] = new int[steps * 3 + 1];
                        this.sequences[i][0] = steps;
                        for (int j = 1; j <= steps * 3; ++j) {
                            this.sequences[i][j] = dataInputStream.readByte();
                            // j == n + 1 is the first step's move count, so the script starts with
                            // that step's full count.
                            if (j == steps + 1) {
                                this.stepCounter[i] = this.sequences[i][j];
                            }
                        }
                        break;
                    }
                    case 2: {
                        this.npcDelays[i] = NpcManager.defaultDelay;
                        break;
                    }
                }
                this.messages[i] = new String[dataInputStream.readByte()];
                this.messageIndex[i] = 0;
                this.npcs[i] = new TileWalker();
                this.npcImages[i] = null;
                // NPCs with the same image id share one Image. It is searched among earlier NPCs
                // and loaded from /npc<id>.png only when none matches.
                for (int k = 0; k < i; ++k) {
                    if (imageIds[i] == imageIds[k]) {
                        this.npcImages[i] = this.npcImages[k];
                        break;
                    }
                }
                if (this.npcImages[i] == null) {
                    this.npcImages[i] = Image.createImage("/npc" + imageIds[i] + ".png");
                }
                this.npcs[i].setup(tileX, tileY, 16, 26, facing, this.npcImages[i]);
                this.npcs[i].resetSpeed(8);
                this.drawables[i] = this.npcs[i];
            }
            for (int l = 0; l < this.npcCount; ++l) {
                // Message text comes after all records, so every message array is already sized
                // when this loop runs.
                for (int m = 0; m < this.messages[l].length; ++m) {
                    this.messages[l][m] = dataInputStream.readUTF();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                dataInputStream.close();
            } catch (IOException ex) {
            }
        }
        return true;
    }

    // Quicksort over pixelY to get the draw order.
    private void sortNpcs(final TileWalker[] walkers, int low, final int high) {
        // The high bound is inclusive. The range is partitioned around walkers[low].pixelY, the
        // pivot is moved to index right, and each side is sorted. With pixelY 20, 10, 30, the
        // scans stop at left = 2 and right = 1, and the pivot swaps with index 1, giving 10, 20,
        // 30 with one entry on each side.
        if (low < high) {
            int left = low;
            int right = high + 1;
            final int pixelY = walkers[left].pixelY;
            while (true) {
                // The forward scan stops at high and the backward scan at low, so neither leaves
                // the range.
                if (walkers[++left].pixelY < pixelY && left < high) {
                    continue;
                }
                while (walkers[--right].pixelY > pixelY && right > low) {}
                // Swaps a pair found on the wrong sides of the pivot, after which the scans
                // resume.
                if (left < right) {
                    final TileWalker swap = walkers[left];
                    walkers[left] = walkers[right];
                    walkers[right] = swap;
                }
                // Once the scans meet or cross, right is the pivot's final position.
                if (left >= right) {
                    final TileWalker swap = walkers[low];
                    walkers[low] = walkers[right];
                    walkers[right] = swap;
                    this.sortNpcs(walkers, low, right - 1);
                    this.sortNpcs(walkers, right + 1, high);
                    return;
                }
            }
        }
    }

    /**
     * Passes 0..3 through and maps any other value to -1.
     */
    private static int validateDirection(final int direction) {
        switch (direction) {
            case 0:
            case 1:
            case 2:
            case 3: {
                return direction;
            }
            default: {
                return -1;
            }
        }
    }
    static {
        NpcManager.defaultDelay = 3;
    }
}
