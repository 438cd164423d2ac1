package rpg.battle;

import app.GameCanvas;
import app.Scene;
import app.battle.Inventory;
import app.battle.Skill;
import app.battle.TileMap;
import app.battle.TileWalker;
import app.core.GameUtil;
import app.core.Menu;
import app.core.MenuListener;
import app.core.SceneNode;
import rpg.GameConstants;
import rpg.GameController;
import rpg.GameListener;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends Scene implements MenuListener,
		GameListener {

	/** 面板区域 */
	private SceneNode infoPanel, menuPanel, mainPanel;

	/** 主菜单 */
	private Menu mainMenu;

	/** 子菜单 */
	private Menu subMenu;

	/** 状态 */
	private int state;

	/** 资源管理实例 */
	private final GameUtil resources;

	/** 英雄数据 */
	private final TileWalker player;

	/** 物品栏 */
	private final Inventory inventory;

	/** 当前地图 */
	private final TileMap map;

	/** 物品列表 */
	private Skill[] items;

	public ShopScreen(String name, GameController canvas) {
		super(name, canvas);
		player = canvas.getPlayer();
		inventory = canvas.getInventory();
		map = canvas.getMap();
		resources = GameUtil.getInstance();
	}

	public final void render(Graphics g) {
		// 绘制背景
		canvas.getScene(0).render(g);

		mainPanel.paint(g);

		mainMenu.paint(Graphics.HCENTER | Graphics.VCENTER, g);

		if (state == 1) {
			subMenu.paint(Graphics.HCENTER | Graphics.TOP, g);
		} else if (state == 2) {
			subMenu.paint(Graphics.HCENTER | Graphics.TOP, g);
		}
	}

	public final void update() {
		switch (state) {
		case 0:
			// 显示主菜单
			mainMenu.pollKeys();

			// Key 32 leaves the shop: exit drops panels and menus before scene 0 becomes current.
			if (GameCanvas.checkKey(32, true) == 1) {
				exit();
				canvas.setScene(0);
			}

			break;

		case 1:
			// 显示物品选择菜单
			subMenu.pollKeys();

			// Key 32 returns to the main menu. setState(0) rebuilds mainPanel and a fresh subMenu.
			if (GameCanvas.checkKey(32, true) == 1) {
				setState(0);
			}

			break;

		case 2:
			// 显示物品选择菜单
			subMenu.pollKeys();

			if (GameCanvas.checkKey(32, true) == 1) {
				setState(0);
			}

			break;
		}

	}

	/**
	 * Picks the stock from the current map id and the player's tile. The search runs from the last
	 * table entry down, so a later entry wins over an earlier one. With no match, items stays
	 * null. System.gc runs before the panels are allocated.
	 */
	public final void enter() {
		System.gc();

		// 根据当前场景设置商店
		int mapId = map.mapId;
		int x, y;

		x = player.tileX;
		y = player.tileY;

		Skill[] goods = null;

		// 类型ID
		int typeID = Inventory.getFirstId(0);

		int starterID = Inventory.getFirstId(1);

		// 商品列表定义
		int[] building = { // 主要建筑
		7, 8, 13, 13, 13, 18, 23 };

		int[] buildingX = { 6, 6, 3, 14, 26, 6, 9 };

		int[] buildingY = { 8, 8, 7, 8, 7, 8, 1 };

		// Row i is the stock of building i. The building, buildingX and buildingY arrays and these
		// rows must keep the same length and order. Ids are offsets from the two base ids read
		// from Inventory.getFirstId.
		int[][] availableItems = { { typeID, typeID + 1, typeID + 3 },
				{ starterID, 8 + starterID, 12 + starterID,
						starterID + 4 },
				{ starterID + 1, starterID + 1 + 8, starterID + 1 + 12 },
				{ starterID + 4, starterID + 4 + 1, starterID + 4 + 2 },
				{ typeID, typeID + 1, typeID + 2, typeID + 3, typeID + 4 },
				{ typeID + 5, starterID + 2, starterID + 2 + 4 + 4, starterID + 2 + 4 * 2 + 4,
						starterID + 2 + 4 * 3 + 4 },
				{ typeID + 5, starterID + 2, starterID + 2 + 4 + 4, starterID + 2 + 4 * 2 + 4,
						starterID + 2 + 4 * 3 + 4 },
		};

		// 查找相应商铺
		search: for (int i = building.length - 1; i >= 0; i--) {
			// 建筑物ID一致
			if (mapId == building[i] && x == buildingX[i]
					&& y == buildingY[i]) {
				// 获得该建筑商品
				int[] ids = availableItems[i];

				// 生成商品列表
				goods = new Skill[ids.length];

				for (int j = goods.length - 1; j >= 0; j--) {
					// 获取物品信息
					goods[j] = Inventory.getItemDef(ids[j]);
				}

				// 找到了对应商品,退出循环
				break search;
			}
		}

		// 商品列表
		items = goods;

		// 创建场景背景
		mainPanel = new SceneNode();
		// 设置背景大小与屏幕大小等同
		mainPanel.setBounds(0, 0, 240,
				320);

		// 菜单面板
		menuPanel = new SceneNode(20, -17, 120, 35);
		menuPanel.setMode(1);
		// The panel starts above the screen at y -17 and has the step target y 20.
		menuPanel
				.setStep(20, 20, 120, 35, 5);
		menuPanel.addTiledRegion(0, GameUtil.getInstance(), 1, 20, 10 + 20,
				17, Graphics.HCENTER | Graphics.VCENTER);
		menuPanel.addTiledRegion(1, GameUtil.getInstance(), 1, 20 + 1, 85,
				17, Graphics.HCENTER | Graphics.VCENTER);

		// 黄金信息指示
		infoPanel = new SceneNode(
				170,
				-22, 60, 45);
		infoPanel.setMode(1);
		// The gold panel starts at y -22 and has the step target y 12.
		infoPanel.setStep(170,
				12, 60, 45, 5);
		infoPanel.addTiledRegion(1, GameUtil.getInstance(), 1, 20 + 2, 10 + 20,
				15, Graphics.HCENTER | Graphics.VCENTER);
		infoPanel
				.addImage(0, inventory, -1, GameUtil.getInstance()
						.getNumberImage(), 10 + 20, 10 + 25, Graphics.HCENTER
						| Graphics.VCENTER);

		// 主菜单
		mainMenu = new Menu(resources.getIconImage());
		mainMenu.setLayoutArray(GameConstants.SHOP_MAIN_LAYOUT);
		mainMenu.setListener(this);

		mainMenu.setVisible(true);

		// 初始化状态
		setState(0);
	}

	public final void exit() {
		// All panels and menus are dropped here and rebuilt only in enter, so render and update
		// need enter first.
		items = null;

		mainPanel = null;
		menuPanel = null;
		infoPanel = null;
		mainMenu = null;
		subMenu = null;

		System.gc();
	}

	public final Object handle(String message, Object param) {
		return null;
	}

	/**
	 * eventCode 1 confirms and 0 follows a cursor move. Buying needs the cursor inside items and
	 * gold of at least its price; the item is then added by id. Selling pays price/2
	 * rounded down, so price 25 gives 12. The slot is read before removeItem, and child 4 is then
	 * rebuilt from the bag.
	 */
	public final void onMenuAction(Menu m, int eventCode) {
		if (m == mainMenu) { // 主菜单
			if (eventCode == 1) {

				// Cursor 0 opens buying and 1 opens selling; other entries do nothing here.
				switch (mainMenu.getCursor()) {
				case 0:
					// 购买道具
					setState(1);
					break;
				case 1:
					// 出售道具
					setState(2);
					break;
				}
			}

		} else if (m == subMenu) { // 二级菜单
			// 确认
			if (eventCode == 1) {
				// 购买模式
				if (state == 1) {
					// 物品有效性和购买力判断
					if (subMenu.getCursor() < items.length
							&& inventory.getGold() >= items[subMenu.getCursor()].price) {
						// 减少金钱
						inventory.addGold(-items[subMenu.getCursor()].price);
						// 添加相应道具
						inventory.addItem(items[subMenu.getCursor()].id);
					}

				} else if (state == 2) {

					// 背包物品数判断
					if (subMenu.getCursor() < inventory.getItemCount()) {
						// 增加一半的出售价格
						inventory.addGold(inventory
								.getSlotDef(subMenu.getCursor()).price / 2);

						// 移除相应道具
						inventory.removeItem(inventory.getSlotDef(
								subMenu.getCursor()).id);

						// 背包列表重填
						fillBagList(mainPanel.getChild(4));
					}

				}
			}
			// 上下选择
			else if (eventCode == 0) {
				if (state == 1) {
					// 选择物品名称列表显示
					fillItemInfo(subMenu.getCursor(), mainPanel.getChild(3));
					// Each pair of goods shares one 43 px row, the same spacing used for the text
					// y in setState. Scroll 4 moves the list up 86 px.
					mainPanel.getChild(2).setOffset(
							0,
							-1 * 43 * (subMenu.getScroll() / 2));
				} else if (state == 2) {
					// Unary minus binds before the shift, so this is -(scroll/2)*32. Sell rows are
					// 32 px apart, as in fillBagList. Scroll 4 gives -64.
					mainPanel.getChild(4).setOffset(
							0,
							-(subMenu.getScroll() / 2) << 5);
				}
			}
		}
	}

	/**
	 * 设置对应菜单状态
	 * 
	 * @param s
	 */
	private void setState(int s) {
		// 设置背景
		mainPanel.clearAll();
		// 创建子菜单
		subMenu = new Menu(resources.getIconImage());
		// 更新状态
		state = s;
		// 添加事件监听
		subMenu.setListener(this);

		// 物品类型与描述面板
		mainPanel.addChild(0, menuPanel);
		// Children 0 and 1 are added again after every clearAll. Buying uses indices 2 and 3 and
		// selling uses 4, which onMenuAction reads by number.
		mainPanel.addChild(1, infoPanel);

		switch (s) {
		case 0: // 主菜单

			break;

		case 1: // 购买菜单
			// 创建物品列表与准备金显示菜单
			// 物品列表
			SceneNode list = new SceneNode();
			// The buy list starts at x -100 and has the step target x 20.
			list.setBounds(20 - 120, 80, 200, 130);
			list.setMode(1);
			list.setStep(20, 80, 200, 130,
					5);

			// 添加物品文字
			for (int i = 0; i < items.length; i++) {
				// Two columns 100 px apart: item i goes to column i%2 and row i/2, so item 3 sits
				// at x 110 on the second row.
				list.addText(i, items[i].name, GameConstants.TEXT_FONT,
						0xffffff, (i % 2) * 100 + 10, GameConstants.ITEM_LIST_Y
								+ (i / 2) * 43, Graphics.TOP | Graphics.LEFT);
			}

			// 道具信息
			SceneNode info = new SceneNode(70 * 2, 220, 200, 35);
			info.setMode(1);
			info.setStep(20, 220, 200,
					35, 5);

			// 填充信息
			fillItemInfo(0, info);

			subMenu.setLayoutArray(GameConstants.BUY_LAYOUT);
			subMenu.setVisible(true);
			// 翻页指示
			subMenu.setArrows(120 - 4, 80, 8, 130);

			mainPanel.addChild(2, list);
			mainPanel.addChild(3, info);

			break;

		case 2: // 出售菜单

			// 物品列表
			list = new SceneNode();
			// The sell list starts at x -80 and has the step target x 20.
			list.setBounds(20 - 100, 80, 200, 130);
			list.setMode(1);
			list.setStep(20, 80, 200, 130,
					5);

			// 填充列表
			fillBagList(list);

			subMenu.setLayoutArray(GameConstants.SELL_LAYOUT);
			subMenu.setVisible(true);
			// 翻页指示
			subMenu.setArrows(120 - 4, 80, 8, 130);

			mainPanel.addChild(4, list);
			break;

		}

	}

	/**
	 * 显示物品信息
	 * 
	 * @param index
	 *            要显示的物品项索引(从0开始)
	 * @param info
	 *            相应显示物品信息
	 */
	private void fillItemInfo(int index, SceneNode info) {
		info.clearAll();

		String infoText = "空";

		// An index past the goods shows "空".
		if (index < items.length) {
			infoText = items[index].description
					+ " " + items[index].price + '元';
		}

		info.addText(0, infoText, GameConstants.TEXT_FONT, 0xffffff, 5,
				GameConstants.ITEM_INFO_Y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 填充显示当前背包中的物品
	 * 
	 * @param list
	 */
	private void fillBagList(SceneNode list) {
		list.clearAll();

		// 添加物品文字
		for (int i = 0; i < inventory.getItemCount(); i++) {
			// Rows are 32 px apart; division binds before the shift, so this is (i/2)<<5. The
			// listed price is half of the price, the same amount a sale pays.
			list.addText(i, inventory.getSlotDef(i).name + "x"
					+ inventory.getSlotCount(i) + " "
					+ (inventory.getSlotDef(i).price / 2) + '元',
					GameConstants.TEXT_FONT, 0xffffff, (i % 2) * 100 + 10,
					GameConstants.BAG_LIST_Y + (i / 2 << 5), Graphics.TOP
							| Graphics.LEFT);
		}

	}
}
