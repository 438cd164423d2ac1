/*
 * Runs the overworld scene. Each update handles shop doors and scene keys and advances scripted
 * movement of NPCs, the player and the camera. It then applies deferred NPC dialogue changes and
 * player input with item pickup. Last, it checks warp tiles on idle frames or, while walking on
 * some maps, may switch to scene 2. render draws six map layers with NPCs, particles, an optional
 * sky fade band and one text overlay. Scripts drive the scene through handle's string commands.
 * enter builds the per-visit state that update and handle use, and exit releases it, so enter must
 * run first.
 */
package rpg.battle;

import app.GameCanvas;
import app.Scene;
import app.battle.Creature;
import app.battle.Inventory;
import app.battle.NpcManager;
import app.battle.TileMap;
import app.battle.TileWalker;
import app.core.GameUtil;
import app.core.PurchaseScreen;
import app.core.TextBox;
import app.effects.ImageEffects;
import app.effects.ParticleSystem;
import rpg.GameController;
import rpg.GameListener;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Checksums;

/**
 * Implements GameListener through handle, whose string keys queue scripted work that update then
 * consumes frame by frame.
 */
public final class GameScene extends Scene implements GameListener {
    /**
     * The map, player, NPC manager, inventory and party are references obtained from the
     * controller, so this scene and the controller act on the same objects.
     */
    private final TileMap map;
    private final TileWalker player;
    private final NpcManager npcs;
    public final Inventory inventory;
    public final Creature[] party;
    private ParticleSystem effects;
    private int warpCooldown;
    /**
     * Index of the player path segment now running; -1 means no scripted player path.
     */
    private int pathIndex;
    /**
     * Per-segment directions and remaining step counts for the scripted player path, taken from
     * MOVE_ACTOR and decremented in place.
     */
    private int[] pathDirections;
    private int[] pathSteps;
    /**
     * Holds int[]{npcId, messageIndex} pairs, at most one per NPC id, applied in update once the
     * text box is idle.
     */
    private Vector pendingDialogues;
    private Vector npcMoveIds;   // 待执行的 NPC 自动走动队列(MOVE_NPC 触发)
    /**
     * Parallel to npcMoveIds: the current segment index as an Integer, then the direction and
     * count arrays for each queued NPC walk.
     */
    private Vector npcMoveStep;
    private Vector npcMoveDirections;
    private Vector npcMoveCounts;
    /**
     * Camera scroll script: per-segment pixel deltas and frame counts from MOVE_MAP, with
     * mapMoveIndex -1 when idle.
     */
    private int mapMoveIndex;
    private int[] mapMoveX;
    private int[] mapMoveY;
    private int[] mapMoveSteps;
    /**
     * -1 makes the camera follow the player, values of 0 or more follow that NPC index, and other
     * negative values leave the camera where it is.
     */
    private int focusNpcIndex;
    private TextBox talkBox;
    /**
     * Frames left for the notification popup; -1 means none is showing.
     */
    private int notifyTimer;
    private String notifyText;
    /**
     * The render layer after which particles are drawn; -1 means particles are not drawn.
     */
    private int effectType;
    private int unusedCounter;
    private Image skyImage;
    /**
     * Pixel buffer for the 240-wide, 85-row band under the sky image (240 * 85 = 20400 ints).
     */
    private int[] skyPixels;
    private GameUtil util;

    /**
     * Stores the shared objects and places the player at tile (9, 8) facing 0. enter reuses that
     * tile and facing when it sets up the player sprite.
     */
    public GameScene(String name, GameController controller) {
        super(name, controller);
        this.npcs = controller.getNpcs();
        this.map = controller.getMap();
        this.player = controller.getPlayer();
        this.inventory = controller.getInventory();
        this.party = controller.getActors();
        this.player.tileX = 9;
        this.player.tileY = 8;
        this.player.facing = 0;
        this.effects = new ParticleSystem();
        this.util = GameUtil.getInstance();
        this.warpCooldown = 0;
    }

    /**
     * Per-frame logic. The order matters: scene-switch keys first, then scripted movement,
     * deferred dialogues, input, and finally warp or encounter checks before the camera follows.
     * Each scene switch returns at once so the rest of the frame does not run on this scene.
     */
    public final void update() {
        if (guard17 != Checksums.guards[17]) return;
        // When checkKey reports 1 for code 1024, a purchase screen is shown and update carries on
        // in the same frame.
        if (GameCanvas.checkKey(1024, true) == 1) new PurchaseScreen(this.canvas, this).showPurchase();
        if (GameCanvas.checkKey(16, false) == 1) {
            int mapId = this.map.mapId;
            int tileX = this.player.tileX;
            int tileY = this.player.tileY;
            int facing = this.player.facing;
            boolean atShopDoor = false;
            // Parallel tables: entry i is a shop door on map maps[i] at tile (xs[i], ys[i]); map
            // 13 has three. The door opens scene 3 only when the player faces direction 1.
            int[] maps = new int[]{7, 8, 13, 13, 13, 18, 23};
            int[] xs = new int[]{6, 6, 3, 14, 26, 6, 9};
            int[] ys = new int[]{8, 8, 7, 8, 7, 8, 1};
            for(int i = 0; i < maps.length; i++) {
                if (mapId == maps[i] && tileX == xs[i] && tileY == ys[i] && facing == 1) {
                    atShopDoor = true;
                    break;
                }
            }
            if (atShopDoor) {
                // Switches to scene 3 and enters it. Clearing key 16 keeps the same press from
                // being read again, and the return skips the rest of this frame.
                this.canvas.setScene(3);
                this.canvas.getScene(3).enter();
                GameCanvas.clearKey(16);
                return;
            }
        }
        this.effects.update();

        // 更新 NPC 自动走动队列
        for(int i = this.npcMoveIds.size() - 1; i >= 0; --i) {
            int npcId = (Integer)this.npcMoveIds.elementAt(i);
            TileWalker npc = this.npcs.getNpc(npcId);
            int step = (Integer)this.npcMoveStep.elementAt(i);
            int[] directions = (int[])this.npcMoveDirections.elementAt(i);
            int[] counts = (int[])this.npcMoveCounts.elementAt(i);
            // Moves only while the NPC is in state 0. directions holds one direction per segment
            // and counts its step count, decremented in place on every move attempt. Example:
            // directions {2, 3}, counts {3, 1} gives three moves in direction 2, one in direction
            // 3, then the NPC is unfrozen and dropped.
            if (npc.state == 0) {
                npc.tryMove(directions[step], this.map, this.npcs);
                if (--counts[step] <= 0) {
                    ++step;
                    if (step >= directions.length) {
                        this.npcs.unfreezeNpc(((Integer)this.npcMoveIds.elementAt(i)).intValue());
                        this.npcMoveIds.removeElementAt(i);
                        this.npcMoveStep.removeElementAt(i);
                        this.npcMoveDirections.removeElementAt(i);
                        this.npcMoveCounts.removeElementAt(i);
                    } else {
                        // The step is written back only when a segment ends; counts[step] itself
                        // was already decremented in place.
                        this.npcMoveStep.setElementAt(new Integer(step), i);
                    }
                }
            }
        }

        // 更新玩家自动走动
        if (this.pathIndex != -1 && this.player.state == 0) {
            this.player.tryMove(this.pathDirections[this.pathIndex], this.map, this.npcs);
            if (--this.pathSteps[this.pathIndex] <= 0 && ++this.pathIndex >= this.pathDirections.length) {
                this.pathIndex = -1;
                this.pathDirections = null;
                this.pathSteps = null;
            }
        }

        // 更新地图视觉滚动
        if (this.mapMoveIndex != -1 && this.mapMoveSteps[this.mapMoveIndex] > 0) {
            this.map.setPosition(this.map.getX() + this.mapMoveX[this.mapMoveIndex], this.map.getY() + this.mapMoveY[this.mapMoveIndex]);
            if (--this.mapMoveSteps[this.mapMoveIndex] == 0 && ++this.mapMoveIndex >= this.mapMoveSteps.length) {
                this.mapMoveIndex = -1;
                this.mapMoveX = null;
                this.mapMoveY = null;
                this.mapMoveSteps = null;
            }
        }

        // 玩家状态不为 2 且文本框空闲时，处理待发的对话
        if (this.player.state != 2 && !this.talkBox.hasText()) {
            // Key 32 switches to scene 1 here, before any deferred dialogues are applied, so they
            // stay queued for a later frame.
            if (GameCanvas.checkKey(32, false) == 1) {
                this.canvas.setScene(1);
                this.canvas.getScene(1).enter();
                GameCanvas.clearKey(32);
                return;
            }

            // Applies every pending dialogue index and empties the queue; the order does not
            // matter because entries have distinct NPC ids.
            for(int i = this.pendingDialogues.size() - 1; i >= 0; --i) {
                int[] dialogue = (int[])this.pendingDialogues.elementAt(i);
                this.npcs.setMessageIndex(dialogue[0], dialogue[1]);
                this.pendingDialogues.removeElementAt(i);
            }
        }

        // 检测拾取事件并处理玩家输入
        int itemId;
        // Player input runs only when no scripted event is active. handleInput returning 0 or more
        // is an item id, which is added to the inventory and shown as a notification made of a
        // fixed prefix and the item name.
        if ((Boolean)this.handle("NO_RUNNING_EVENT", null) && (itemId = this.player.handleInput(this.map, this.npcs)) >= 0) {
            this.inventory.addItem(itemId);
            this.showNotify("\u83b7\u5f97" + Inventory.getItemDef(itemId).name);
        }

        this.player.update();
        this.npcs.updateNpcs(this.map);

        int encountered;
        // Warp tiles are tested only in state 0, after movement has settled.
        if (this.player.state == 0) {
            this.checkTrigger(this.player.tileX, this.player.tileY);
        } else if (this.player.state == 1 && this.pathIndex == -1) {
            short encounterRate;
            switch(this.map.mapId) {
                case 9:
                case 10:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    encounterRate = 15;
                    break;
                default:
                    encounterRate = -1;
            }

            // When randomInt(15) returns 0, exit releases this scene's state before scene 2 is
            // entered, and the return skips followPlayer afterwards.
            if (encounterRate != -1 && this.util.randomInt(15) == 0) {
                this.exit();
                this.canvas.setScene(2);
                this.canvas.getScene(2).enter();
                encountered = 1;
            } else {
                encountered = 0;
            }

            if (encountered != 0) return;
        }

        this.followPlayer();
    }

    /**
     * Draws a frame: clears a 240x320 area to black, paints the map, then six sprite layers, then
     * the sky band, then one text overlay.
     */
    public final void render(Graphics graphics) {
        if (guard15 != Checksums.guards[15]) return;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        this.map.paintLayer(graphics);
        this.map.paintBoxes(graphics);

        // NPCs are drawn after layer 0's sprites and animations, and particles after the layer
        // equal to effectType, so -1 never draws them.
        for(int layer = 0; layer < 6; ++layer) {
            this.map.paintSprites(layer, graphics);
            this.map.paintAnimations(layer, graphics);
            if (layer == 0) this.npcs.paint(this.map.getX(), this.map.getY(), graphics);
            if (layer == this.effectType) this.effects.draw(this.map.getX(), this.map.getY(), graphics);
        }

        if (TileMap.isSkyMap(this.map.mapId)) {
            // Copies the 85 rows of the canvas buffer just under the sky image into skyPixels.
            this.canvas.getBuffer().getRGB(this.skyPixels, 0, 240, 0, this.skyImage.getHeight(), 240, 85);
            int alpha = 200;

            // Blends each row toward white with an alpha that falls by 2 per row, from 200 at row
            // 0 to 32 at row 84. The band is then drawn back with processAlpha true, and the sky
            // image goes on top at the top-left (anchor 20 is TOP | LEFT).
            for(int row = 0; row < 85; ++row) {
                ImageEffects.getInstance().blendWithColor(this.skyPixels, 240, 0, row, 240, 1, alpha << 24 | 0xffffff, this.skyPixels);
                alpha -= 2;
            }

            graphics.drawRGB(this.skyPixels, 0, 240, 0, this.skyImage.getHeight(), 240, 85, true);
            graphics.drawImage(this.skyImage, 0, 0, 20);
        }

        // 优先级：NPC 正在对话 > 纯文本文本框 > OSD 气泡
        if (this.npcs.getActiveNpc() != -1) {
            this.npcs.updateDialog(GameCanvas.checkKey(16, true) == 1, graphics);
        } else if (this.talkBox.hasText()) {
            this.talkBox.drawText(GameCanvas.checkKey(16, true) == 1, graphics);
        } else if (this.notifyTimer != -1) {
            ImageEffects.getInstance().drawPopup(this.notifyText, graphics);
            // The popup shows for 21 render calls after showNotify sets 20, because the text is
            // cleared only when the count passes 0 to -1.
            if (--this.notifyTimer == -1) this.notifyText = null;
        }
    }

    /**
     * Centres the camera on the player or the focused NPC using the position from clampCamera,
     * unless a MOVE_MAP scroll is running.
     */
    public final void followPlayer() {
        if (guard16 != Checksums.guards[16]) return;
        if (this.mapMoveIndex == -1) {
            if (this.focusNpcIndex == -1) {
                int[] center = this.util.clampCamera(this.player.pixelX, this.player.pixelY, this.map.getWidth(), this.map.getHeight(), TileMap.isSkyMap(this.map.mapId));
                this.map.setPosition(center[0], center[1]);
            } else if (this.focusNpcIndex >= 0) {
                int[] center = this.util.clampCamera(this.npcs.getNpc(this.focusNpcIndex).pixelX, this.npcs.getNpc(this.focusNpcIndex).pixelY, this.map.getWidth(), this.map.getHeight(), TileMap.isSkyMap(this.map.mapId));
                this.map.setPosition(center[0], center[1]);
            }
        }
    }

    /**
     * Warps the player if (tileX, tileY) is a warp on the current map; only the first matching
     * warp is used. Returns true only when a warp happened.
     */
    private boolean checkTrigger(int tileX, int tileY) {
        if (guard16 != Checksums.guards[16]) return false;
        boolean triggered = false;

        for(int i = 0; i < this.map.warpCount; ++i) {
            // A warp fires when the tile matches warpX[i] as x and warpY[i] as y; warpMap[i]
            // is the destination map and warpTargetX[i], warpTargetY[i] the arrival tile.
            if (tileX == this.map.warpX[i] && tileY == this.map.warpY[i]) {
                // While warpCooldown is above 0, standing on a warp tile resets it to 2, and the
                // decrement at the end brings it to 1. So a player who arrives on a warp tile is
                // not sent back until they step off it and an idle frame lowers the cooldown to 0.
                if (this.warpCooldown > 0) {
                    this.warpCooldown = 2;
                } else {
                    ImageEffects.getInstance().slideTransition(this.canvas, this, false);
                    short mapId = this.map.warpMap[i];
                    // Map 11 needs the purchase screen to end in state 3. Otherwise the player
                    // steps in direction 3 and the method returns without warping or lowering the
                    // cooldown.
                    if (mapId == 11) {
                        PurchaseScreen purchase = new PurchaseScreen(this.canvas, this);
                        if (purchase.state == 0) {
                            purchase.showActivation();
                            if (purchase.state != 3) {
                                this.player.tryMove(3, this.map, this.npcs);
                                return false;
                            }
                        }
                    }

                    // Order matters here. The position and state are set before loadMap, NPCs and
                    // pending dialogues are cleared before loadMap loads the new map's NPCs, and
                    // followPlayer runs after loadMap so it uses the new map's size.
                    this.player.tileX = this.map.warpTargetX[i];
                    this.player.tileY = this.map.warpTargetY[i];
                    this.player.updatePixelPos();
                    this.player.setState(0);
                    this.pendingDialogues.removeAllElements();
                    this.npcs.clear();
                    this.loadMap(mapId);
                    this.followPlayer();
                    this.warpCooldown = 2;
                    triggered = true;
                    // The new map slides into view once this frame is drawn.
                    this.canvas.requestReveal();
                }
                break;
            }
        }

        if (this.warpCooldown > 0) --this.warpCooldown;
        return triggered;
    }

    /**
     * Starts a 20-frame popup; a newer call replaces any text that is still showing.
     */
    private void showNotify(String text) {
        if (guard14 != Checksums.guards[14]) return;
        this.notifyTimer = 20;
        this.notifyText = text;
    }

    /**
     * Reloads the current map, sets up the player sprite from /human.png at speed 8, and centres
     * the camera. It then creates fresh queues, text box and idle markers, which update, render
     * and handle all dereference. On an image load failure the stack trace is printed and setup
     * goes on.
     */
    public final void enter() {
        if (guard16 != Checksums.guards[16]) return;
        System.gc();
        this.loadMap(this.map.mapId);

        try {
            this.player.setup(this.player.tileX, this.player.tileY, 16, 26, this.player.facing, Image.createImage("/human.png"));
            this.player.resetSpeed(8);
            this.player.setFacing(this.player.facing);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int[] center = this.util.clampCamera(this.player.pixelX, this.player.pixelY, this.map.getWidth(), this.map.getHeight(), TileMap.isSkyMap(this.map.mapId));
        this.map.setPosition(center[0], center[1]);
        this.pathIndex = -1;
        this.pathDirections = null;
        this.pathSteps = null;
        this.pendingDialogues = new Vector(3);
        this.npcMoveIds = new Vector(5);
        this.npcMoveStep = new Vector(5);
        this.npcMoveDirections = new Vector(5);
        this.npcMoveCounts = new Vector(5);
        this.mapMoveIndex = -1;
        this.mapMoveX = null;
        this.mapMoveY = null;
        this.mapMoveSteps = null;
        this.focusNpcIndex = -1;
        this.notifyTimer = -1;
        this.notifyText = null;
        this.talkBox = new TextBox();
    }

    /**
     * Rebuilds the map, NPCs and particle effect for mapId. effectType starts at -1 and is set
     * only by cases that start particles.
     */
    public final void loadMap(int mapId) {
        if (guard17 != Checksums.guards[17]) return;
        this.effectType = -1;
        this.unusedCounter = 0;
        this.map.clear();
        this.effects.reset();

        // 按地图类型决定是否加载天空图与像素缓冲
        if (TileMap.isSkyMap(mapId)) {
            // The sky image and its band buffer are created once and kept across consecutive sky
            // maps; other maps drop both and ask for garbage collection.
            if (this.skyPixels == null) {
                try {
                    this.skyImage = Image.createImage("/sky.png");
                    this.skyPixels = new int[20400];
                } catch (IOException e) {
                    // 忽略创建失败
                }
            }
        } else {
            this.skyImage = null;
            this.skyPixels = null;
            System.gc();
        }

        // Each case passes a mode and parameter array to map.loadMap and an NPC set id to
        // loadNpcs. The set id is not always the map id (map 10 uses 13, map 12 uses 9), and -1 is
        // passed for maps with no set listed. Cases whose particle effect reads the canvas buffer
        // start it only if that buffer exists.
        switch(mapId) {
            case 0:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 0);
                if (this.canvas.getBuffer() != null) {
                    this.effectType = 0;
                    this.effects.init(4, 10, 0, 48, this.map.getWidth(), this.map.getHeight() - 48, this.canvas.getBuffer());
                }
                break;
            case 1:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 1);
                if (this.canvas.getBuffer() != null) {
                    this.effectType = 1;
                    this.effects.init(7, 2, 0, 0, this.map.getWidth(), this.map.getHeight(), new Object[]{this.canvas.getBuffer(), new Integer(1)});
                }
                break;
            case 2:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 2);
                if (this.canvas.getBuffer() != null) {
                    this.effectType = 1;
                    this.effects.init(7, 3, 0, 0, this.map.getWidth(), this.map.getHeight(), new Object[]{this.canvas.getBuffer(), new Integer(2)});
                }
                break;
            case 3:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 3);
                break;
            case 4:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 4);
                if (this.canvas.getBuffer() != null) {
                    this.effectType = 1;
                    this.effects.init(7, 6, 0, 0, this.map.getWidth(), this.map.getHeight(), new Object[]{this.canvas.getBuffer(), new Integer(4)});
                }
                break;
            case 5:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 5);
                break;
            case 6:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 6);
                break;
            case 7:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 7);
                break;
            case 8:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 8);
                break;
            case 9:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, -1);
                this.effectType = 1;
                this.effects.init(9, 20, 0, 0, this.map.getWidth(), this.map.getHeight(), new Integer(16777215));
                break;
            case 10:
                this.map.loadMap(mapId, 1, new int[]{-60});
                this.npcs.loadNpcs(this.player, 13);
                this.effectType = 0;
                this.effects.init(0, 40, 0, 0, this.map.getWidth(), this.map.getHeight(), new Integer(16777215));
                break;
            case 11:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, -1);
                this.effectType = 1;
                this.effects.init(5, 20, 112, 70, 30, 60, new Integer(16711386));
                break;
            case 12:
                this.map.loadMap(mapId, 2, new int[]{-9955328, -6807544, -3663848, -2590720, -2590720, -2602936, -473072, -485352, -462704, -489464, -1544176, -475136, -4173808, -1013624, -464856, -10964920, -8859568, -8329184, -13402417, -4181952, -1539992, 255, 255, -16766360, -16758864, -16157329, -15308834, -16752660, -16753034, -15679496, -15166984, -7286024, -16218888, -12381976, -16733704, -15724352, -7820560, -14092552, -7819192, -4009904, -3807200, -13409329, -7655232, -820543, 255, 255});
                this.npcs.loadNpcs(this.player, 9);
                this.effectType = 0;
                this.effects.init(8, 12, 0, 0, this.map.getWidth(), this.map.getHeight(), null);
                break;
            case 13:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 10);
                break;
            case 14:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, -1);
                if (this.canvas.getBuffer() != null) {
                    this.effectType = 1;
                    this.effects.init(7, 4, 0, 0, this.map.getWidth(), this.map.getHeight(), new Object[]{this.canvas.getBuffer(), new Integer(14)});
                }
                break;
            case 15:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 14);
                break;
            case 16:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 11);
                break;
            case 18:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, 12);
                break;
            case 19:
            case 20:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, -1);
                this.effectType = 0;
                this.effects.init(5, 60, 0, 0, this.map.getWidth(), this.map.getHeight() / 2, new Integer(14540253));
                break;
            case 21:
                this.map.loadMap(mapId, -1, null);
                this.npcs.loadNpcs(this.player, -1);
                if (this.canvas.getBuffer() != null) {
                    this.effectType = 1;
                    this.effects.init(6, 20, 0, 0, this.map.getWidth(), this.map.getHeight(), this.canvas.getBuffer());
                }
                break;
            case 22:
                this.map.loadMap(mapId, 3, new int[]{4, 4});
                this.npcs.loadNpcs(this.player, 15);
                this.effectType = 1;
                this.effects.init(2, 60, 0, 0, this.map.getWidth(), this.map.getHeight(), new Integer(16579808));
                break;
            case 23:
                this.map.loadMap(mapId, 3, new int[]{4, 4});
                this.npcs.loadNpcs(this.player, 16);
                this.effectType = 1;
                this.effects.init(1, 80, 0, 0, this.map.getWidth(), this.map.getHeight(), new Integer(16777215));
                break;
            case 24:
                this.map.loadMap(mapId, 3, new int[]{4, 4});
                this.npcs.loadNpcs(this.player, -1);
                if (this.canvas.getBuffer() != null) {
                    this.effectType = 0;
                    this.effects.init(6, 10, 0, 0, this.map.getWidth(), this.map.getHeight(), this.canvas.getBuffer());
                }
                break;
            case 25:
                this.map.loadMap(mapId, 3, new int[]{4, 4});
                this.npcs.loadNpcs(this.player, -1);
                this.effectType = 1;
                this.effects.init(2, 60, 0, 0, this.map.getWidth(), this.map.getHeight(), new Integer(16777142));
                break;
            // Maps without a case, such as 17, get the NPC call with -1 and a default map load
            // with no particle effect.
            default:
                this.npcs.loadNpcs(this.player, -1);
                this.map.loadMap(mapId, -1, null);
        }

    }

    /**
     * Releases the map, player sprite, NPCs, particles, queues, text box and sky resources. enter
     * must run again before the next update, since update dereferences the nulled queues and text
     * box.
     */
    public final void exit() {
        if (guard16 != Checksums.guards[16]) return;
        this.map.clear();
        this.player.releaseSprite();
        this.npcs.clear();
        this.effects.reset();
        this.pathIndex = -1;
        this.pathDirections = null;
        this.pathSteps = null;
        this.pendingDialogues = null;
        this.npcMoveIds = null;
        this.npcMoveStep = null;
        this.npcMoveDirections = null;
        this.npcMoveCounts = null;
        this.mapMoveX = null;
        this.mapMoveY = null;
        this.mapMoveSteps = null;
        this.notifyTimer = -1;
        this.notifyText = null;
        this.talkBox = null;
        this.skyImage = null;
        this.skyPixels = null;
        System.gc();
    }

    /**
     * Script command dispatcher. Queries return a boxed value. Commands change state and return
     * null, as do unknown keys and any call made while guard16 does not match.
     */
    public final Object handle(String key, Object value) {
        if (guard16 != Checksums.guards[16]) return null;

        if (key.equals("NO_RUNNING_EVENT")) {
            // True only when there is no player path, no queued NPC walk, no map scroll, no text
            // in the text box and no notification.
            return new Boolean(this.pathIndex == -1 && this.npcMoveIds.size() == 0 && this.mapMoveIndex == -1 && !this.talkBox.hasText() && this.notifyTimer == -1);
        } else if (key.equals("GET_IN_TALKING_NPC_ID")) {
            return new Integer(this.npcs.getActiveNpc());
        } else if (key.equals("DRAW_TALKING")) {
            Object[] args = (Object[])value;
            // Loads the text box with the given characters and font; value must be
            // Object[]{char[], Font}.
            this.talkBox.setup((char[])args[0], (Font)args[1], -1, 8, 8, 4, 4, 10, 260, 220, 55, true);
        } else if (key.equals("DRAW_NOTIFY")) {
            this.showNotify((String)value);
        } else if (key.equals("GET_ACTOR_STATE")) {
            return new Integer(this.player.state);
        } else if (key.equals("GET_ACTOR_LOC")) {
            return this.player.getCell();
        } else if (key.equals("MOVE_ACTOR")) {
            // value is int[][]{directions, stepCounts}. This replaces any running path, and the
            // arrays are decremented in place as update consumes them.
            this.pathIndex = 0;
            this.pathDirections = ((int[][])value)[0];
            this.pathSteps = ((int[][])value)[1];
        } else if (key.equals("SET_NPC_VISIABLE")) {
            Object[] args = (Object[])value;
            this.npcs.setNpcVisible(((Integer)args[0]).intValue(), ((Boolean)args[1]).booleanValue());
        } else if (key.equals("SET_NPC_DIALOGUE_INDEX")) {
            // value is int[]{npcId, messageIndex}. An entry already queued for the same NPC is
            // replaced, so only the latest index for that NPC is applied.
            for(int i = this.pendingDialogues.size() - 1; i >= 0; --i) {
                int[] entry = (int[])this.pendingDialogues.elementAt(i);
                if (entry[0] == ((int[])value)[0]) {
                    this.pendingDialogues.setElementAt(value, i);
                    return null;
                }
            }

            this.pendingDialogues.addElement(value);
        } else if (key.equals("SET_NPC_POSITION")) {
            // value is int[]{npcId, tileX, tileY, facing}; updatePixelPos syncs the drawn position
            // with the new tile.
            int[] data = (int[])value;
            TileWalker npc = this.npcs.getNpc(data[0]);
            npc.tileX = data[1];
            npc.tileY = data[2];
            npc.setFacing(data[3]);
            npc.updatePixelPos();
        } else if (key.equals("MOVE_NPC")) {
            // value is Object[]{Integer npcId, int[] directions, int[] counts}. The NPC stays
            // frozen until update finishes its last segment and unfreezes it.
            Object[] args = (Object[])value;
            this.npcs.freezeNpc(((Integer)args[0]).intValue());
            this.npcMoveIds.addElement(args[0]);
            this.npcMoveStep.addElement(new Integer(0));
            this.npcMoveDirections.addElement(args[1]);
            this.npcMoveCounts.addElement(args[2]);
        } else if (key.equals("GET_MAP_ID")) {
            return new Integer(this.map.mapId);
        } else if (key.equals("TRANSLATE_MAP")) {
            int[] target = (int[])value;
            // Runs the warp check at the given tile, so the map changes only if that tile is a
            // warp on the current map and the cooldown is 0.
            this.checkTrigger(target[0], target[1]);
        } else if (key.equals("SET_MAP_POSITION")) {
            int[] pos = (int[])value;
            this.map.setPosition(pos[0], pos[1]);
        } else if (key.equals("MOVE_MAP")) {
            // value is int[][]{dx, dy, frameCounts}, consumed one segment at a time by update.
            this.mapMoveIndex = 0;
            this.mapMoveX = ((int[][])value)[0];
            this.mapMoveY = ((int[][])value)[1];
            this.mapMoveSteps = ((int[][])value)[2];
        } else if (key.equals("SET_MAP_FOCUS_NPC_INDEX")) {
            // Setting -1 returns the camera to the player; followPlayer reads this value.
            this.focusNpcIndex = ((Integer)value).intValue();
        }

        return null;
    }

    /* integrity guards, compared against Checksums.guards */
    public static int guard14 = 35255, guard15 = 6719, guard16 = 43313, guard17 = 24220;
}
