/*
 * Runs the game on its canvas. It builds the party, inventory, map, walker and NPC list, registers
 * itself with a StoryScript host as "GAME_CONTROLLER", and installs five scenes by id. Script code
 * reaches it through handle, which switches scenes, adds or removes party members and adds items.
 * saveGame and loadGame carry story position, chest flags, player position, party and inventory to
 * and from a record store, with a separate record holding each slot's save time. Music follows the
 * show and hide callbacks, except while the title scene is current.
 */
package rpg;

import app.GameCanvas;
import app.battle.Creature;
import app.battle.Inventory;
import app.battle.NpcManager;
import app.battle.TileMap;
import app.battle.TileWalker;
import app.core.GameUtil;
import rpg.battle.BattleScene;
import rpg.battle.GameScene;
import rpg.battle.ItemMenuScreen;
import rpg.battle.ShopScreen;
import rpg.battle.TitleScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameController extends GameCanvas implements GameListener {
    /**
     * Save and load treat the leading non-null entries as the party, so the first null ends the
     * list.
     */
    private Creature[] actors; // 玩家角色列表
    private Inventory inventory; // 玩家物品
    private TileMap map; // 当前地图与宝箱
    private TileWalker player; // 玩家在地图上的位置
    private NpcManager npcs;
    /**
     * Reopened by each save, load and time read; closeStore closes whichever store was opened
     * last.
     */
    private RecordStore recordStore;

    /**
     * moduleHost must exist before addActor and reset, and before registering this controller.
     * handle relies on these scene ids: 0 map, 1 menu, 2 fight, 3 shop, 4 title.
     */
    public final void onInit() {
        actors = new Creature[3]; // 一般不超过三人
        inventory = new Inventory();
        map = new TileMap(25); // 标志位数量
        player = new TileWalker();
        npcs = new NpcManager();

        // moduleHost is inherited and set here to a StoryScript; saveGame and loadGame cast it
        // back to reach eventIndex.
        moduleHost = new StoryScript();
        // actors is freshly empty, so member 0 lands in slot 0.
        addActor(0);
        reset();

        // Script calls reach handle through the host's dispatch under this name; a later
        // registration of the same name would shadow it.
        moduleHost.register("GAME_CONTROLLER", this);
        addScene(0, new GameScene("GS_MOVE", this));
        addScene(1, new ItemMenuScreen("GS_MENU", this));
        addScene(2, new BattleScene("GS_FIGHT", this));
        addScene(3, new ShopScreen("GS_SHOP", this));
        addScene(4, new TitleScreen("GS_BEGIN", this));
    }

    /**
     * Blocks in its own key loop instead of returning to the scene loop, and ends the app through
     * Main.exitApp whichever way the loop is left.
     */
    public final int showMoreGames() {
        // 询问是否下载更多游戏，选择后退出程序
        Graphics g = getBuffer().getGraphics();
        // hf places the second prompt line directly below the first.
        int hf = g.getFont().getHeight();
        while (true) {
            // checkKey(16, true) returning 1 tries a platform request, logs only its outcome, then
            // leaves the loop; 32 leaves without a request.
            if (checkKey(16, true) == 1) {
                try {
                    if (Main.instance.platformRequest("http://www.games.example"))
                        System.out.println("connect success!");
                    else
                        System.out.println("connect failed!");
                } catch (Exception e) {
                    // A failed request is only printed, so the exit below still happens.
                    e.printStackTrace();
                }
                break;
            } else if (checkKey(32, true) == 1)
                break;
            g.setColor(0xffffff);
            // Drawing assumes a 240x320 screen: the prompt is centred at x=120 and the two choices
            // sit in the bottom corners.
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xff0000);
            g.drawString("是否需要下载更多", 120, 80, Graphics.HCENTER | Graphics.TOP);
            g.drawString("FunBox游戏？", 120, hf + 80, Graphics.HCENTER | Graphics.TOP);
            g.drawString("是", 10, 310, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("否", 230, 310, Graphics.BOTTOM | Graphics.RIGHT);
            waitFrame();
            try {
                // The 80 ms pause after each frame slows key polling; an interrupt is printed and
                // the loop goes on.
                Thread.sleep(80);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Main.exitApp();
        return 0;
    }

//// -- 数据管理

    public final boolean saveGame(int slot, long time) {
        // 将当前进度写入 RMS 的指定槽位，槽位 + 3 处记录保存时间
        // Returns false when the save failed.
        try {
            // Opening with create true makes the store on the first save.
            recordStore = RecordStore.openRecordStore("savedata", true);
            int oldSize = recordStore.getNumRecords();
            // A new store numbers records from 1, so these are ids 1 to 6: slot must be 1 to 3 for
            // data, and slot + 3 (4 to 6) holds its time.
            if (oldSize == 0) { // 三个存档槽及各自的保存时间
                recordStore.addRecord(null, 0, 0);
                recordStore.addRecord(null, 0, 0);
                recordStore.addRecord(null, 0, 0);
                recordStore.addRecord(null, 0, 0);
                recordStore.addRecord(null, 0, 0);
                recordStore.addRecord(null, 0, 0);
            }
            // The slot is built in memory first so a single setRecord stores it whole.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // Each header field is one byte. loadGame reads them back as signed bytes.
            dos.writeByte(((StoryScript) moduleHost).eventIndex);

            byte[] flag = map.saveBoxState();
            // The length byte lets loadGame skip the flag block; past 127 bytes it would read back
            // negative.
            dos.writeByte(flag.length);
            dos.write(flag);

            dos.writeByte(player.tileX);
            dos.writeByte(player.tileY);
            dos.writeByte(player.facing);

            // Counts only the leading non-null entries; members after an empty slot are neither
            // counted nor written.
            int count = 0;
            for (int i = 0; i < actors.length && actors[i] != null; i++)
                count++;
            dos.writeByte(count);
            for (int i = 0; i < actors.length && actors[i] != null; i++) {
                // Each member is a length byte followed by its bytes, so loadGame can step past
                // it.
                byte[] data = actors[i].toBytes();
                dos.writeByte(data.length);
                dos.write(data);
            }
            // Inventory has no length prefix and runs to the end of the record.
            dos.write(inventory.toBytes());

            dos.flush();
            byte[] buf = bos.toByteArray();
            // An id with no record throws here, and the method then returns false.
            recordStore.setRecord(slot, buf, 0, buf.length);

            // 作为存档状态元素的保存时间
            buf = new byte[8];
            // Little-endian, for example time = 0x0102 gives buf[0]=0x02 and buf[1]=0x01, with the
            // rest 0. getSaveTime reverses this.
            for (int i = 0; i < buf.length; i++)
                buf[i] = (byte) ((time >> (i * 8)) & 255);
            recordStore.setRecord(slot + 3, buf, 0, buf.length);

            dos.close();
            bos.close();
            return true;
        } catch (Exception err) {
            // Any failure reports false; the finally block still closes the store.
            return false;
        } finally {
            closeStore();
        }
    }

    /**
     * Offsets follow saveGame's layout. For example, with a 4-byte flag block, tileX sits at
     * data[6] and the actor count at data[9].
     */
    public final void loadGame(int slot) {
        // 读取指定存档槽位的数据并恢复进度
        try {
            // Opening with create false throws when nothing was ever saved, and that or any later
            // failure ends the method without notice.
            recordStore = RecordStore.openRecordStore("savedata", false);
            byte[] data = recordStore.getRecord(slot);

            ((StoryScript) moduleHost).eventIndex = data[0];
            byte n;
            // n first holds the flag block length and later the member count.
            n = data[1];
            map.restoreBoxState(data, 2);
            int i = 2 + n;
            player.tileX = data[i++];
            player.tileY = data[i++];
            player.facing = data[i++];
            n = data[i++];
            // Clearing every slot lets addActor, which fills the first empty slot, place member j
            // in slot j.
            for (int j = 0; j < actors.length; j++)
                actors[j] = null;
            for (int j = 0; j < n; j++) {
                int sz = data[i++];
                addActor(j);
                // Each member is first built fresh by addActor, then overwritten from the record
                // at i; sz only moves the cursor past it.
                actors[j].fromBytes(data, i);
                i += sz;
            }
            // The inventory takes the rest of the record after the last member.
            inventory.fromBytes(data, i);

            recordStore.closeRecordStore();
            // With the data restored, the walker's pixel position, facing and state are reapplied,
            // NPCs are dropped, and the map scene loads map.mapId and calls followPlayer.
            player.updatePixelPos();
            player.setFacing(player.facing);
            player.setState(0);
            npcs.clear();
            GameScene gs = (GameScene) getScene(0);
            gs.loadMap(map.mapId);
            gs.followPlayer();
        } catch (Exception err) {
        }
    }

    /**
     * Rebuilds the long that saveGame wrote, last byte first. Any failure returns -1.
     */
    public final long getSaveTime(int slot) {
        try {
            recordStore = RecordStore.openRecordStore("savedata", false);
            byte[] buf = recordStore.getRecord(slot + 3);
            long ts = 0;
            for (int i = buf.length - 1; i >= 0; i--)
                ts = ts << 8 | (buf[i] & 255);
            return ts;
        } catch (Exception err) {
        } finally {
            closeStore();
        }
        return -1;
    }

    private void closeStore() {
        // Where the open failed no store was opened: closing the last one then fails and is ignored.
        try {
            recordStore.closeRecordStore();
        } catch (Exception err) {
        }
    }

//// -- 对象操作

    private void addActor(int id) {
        // 追加一个队伍成员，放入第一个空位
        int attriBase = Inventory.getFirstId(3);
        // attriBase and skillBase are the first ids of groups 3 and 4; each moves list is built as
        // offsets from them, e.g. skillBase + 5.
        int skillBase = Inventory.getFirstId(4);
        Image[] face = null;
        Sprite[] walk = new Sprite[1];
        int[] stats = null, moves = null, equipment = null;
        String name = null;
        int i = 0;
        // Scans for the first null slot; if all three are filled the loop ends and nobody is
        // added.
        while (i < actors.length) {
            if (actors[i] != null) {
                i++;
                continue;
            }

            // An id outside 0-2 leaves name, face, stats, moves and equipment null.
            int width = 15, height = 20; // 显示用数据 各角色相同
            // An IOException while loading images is only printed, and the member is still created
            // below.
            try {
                Image body;
                switch (id) {
                    case 0:
                        name = "波尔";
                        body = Image.createImage("/fp1.png");
                        face = new Image[]{Image.createImage("/head1.png"), body};
                        walk[0] = new Sprite(body, width, height);
                        // Twelve entries in two runs of six, so each of the two frames repeats six
                        // times per cycle; member 0 starts on frame 1, the others on frame 0.
                        walk[0].setFrameSequence(new int[]{1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0});
                        stats = new int[]{1, 0, 15, 30, 30, 20, 20, 15, 8, 12, 30};
                        moves = new int[]{attriBase, attriBase + 1, skillBase + 5, attriBase + 2, attriBase + 3};
                        // All five equipment entries start at -1.
                        equipment = new int[]{-1, -1, -1, -1, -1};
                        break;
                    case 1:
                        name = "玛莉娜";
                        body = Image.createImage("/fp2.png");
                        face = new Image[]{Image.createImage("/head2.png"), body};
                        walk[0] = new Sprite(body, width, height);
                        walk[0].setFrameSequence(new int[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1});
                        stats = new int[]{1, 0, 15, 25, 25, 30, 30, 12, 5, 18, 25};
                        moves = new int[]{attriBase + 4, attriBase + 5, skillBase, skillBase + 2, skillBase + 3, skillBase + 4, skillBase + 6};
                        equipment = new int[]{-1, -1, -1, -1, -1};
                        break;
                    case 2:
                        name = "星夜";
                        body = Image.createImage("/fp3.png");
                        face = new Image[]{Image.createImage("/head3.png"), body};
                        walk[0] = new Sprite(body, width, height);
                        walk[0].setFrameSequence(new int[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1});
                        stats = new int[]{1, 0, 15, 35, 35, 25, 25, 13, 6, 15, 30};
                        moves = new int[]{attriBase + 6, attriBase + 7, skillBase + 1, skillBase + 3, skillBase + 4, skillBase + 5, skillBase + 6};
                        equipment = new int[]{-1, -1, -1, -1, -1};
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            actors[i] = new Creature(name, face, walk, stats, moves, equipment);
            // The extra levelUp applies to whoever lands in slot 2, whichever id it was built
            // from.
            if (i == 2)
                GameUtil.getInstance().levelUp(actors[i], null, 15, 2500);
            // Stops after one slot is filled.
            break;
        }
    }

    public final Object handle(String name, Object arg) {
        // 模块间调用接口
        if (name.equals("GET_STATE_INDEX"))
            return new Integer(getSceneId());
        else if (name.equals("CHANGE_STATE")) {
            int nextId = ((Integer) arg).intValue();
            int currId = getSceneId();
            // Opening the menu (1) or shop (3) from the map never calls exit on the map.
            if (currId == 0 && (nextId == 1 || nextId == 3)) {
                // 从地图打开菜单或商店时不退出地图场景
                setScene(nextId);
                getScene(nextId).enter();
            } else if (currId != 1 && currId != 3 || nextId != 0) {
                getScene(currId).exit();
                setScene(nextId);
                getScene(nextId).enter();
            } else {
                // Menu or shop back to the map: the map was never exited, so enter is not called
                // on it again.
                getScene(currId).exit();
                setScene(nextId);
            }
        } else if (name.equals("DELETE_ACTOR"))
            actors[((Integer) arg).intValue()] = null;
        else if (name.equals("ADD_ACTOR")) {
            // arg picks which member to build, and it goes into the first empty slot; with every
            // slot filled nothing is added.
            addActor(((Integer) arg).intValue());
        } else if (name.equals("ADD_GOODS")) {
            // Each entry is relative to the base from getFirstId(0). Entries are added from last
            // to first.
            int offs = Inventory.getFirstId(0);
            // Given {2, 0} and base b, item b + 0 is added before b + 2.
            int[] buf = (int[]) arg;
            for (int i = buf.length - 1; i >= 0; i--)
                inventory.addItem(offs + buf[i]);
        }
        // Only GET_STATE_INDEX returns a value; every other name, unknown ones included, returns
        // null.
        return null;
    }

    public final Creature[] getActors() {
        // The live array is returned, so a caller's changes reach save and load.
        return actors;
    }

    public final Inventory getInventory() {
        return inventory;
    }

    public final TileMap getMap() {
        return map;
    }

    public final TileWalker getPlayer() {
        return player;
    }

    public final NpcManager getNpcs() {
        return npcs;
    }

//// -- 游戏重载

    protected final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
    }

    /**
     * Both this and hideNotify leave sound untouched while scene 4 is current.
     */
    protected final void showNotify() {
        // 游戏恢复回调
        // 播放音乐文件
        if (getSceneId() != 4)
            this.playSound("/bgm0.mid");
    }

    protected final void hideNotify() {
        // 游戏中断回调
        // 停止播放音乐文件
        if (getSceneId() != 4)
            stopSound();
    }
}
