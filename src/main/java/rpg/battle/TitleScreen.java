/*
 * Runs the title screen. On the first enter in a process, marked by the static firstRun, it plays
 * two logo intros straight into the canvas buffer, pausing between frames with Thread.sleep. It
 * then loads the title images and builds two particle systems, and on that same first run fades a
 * freshly rendered title in over four quadrants. render draws one animated frame from the images,
 * the selected row index and the strip sweep state. update moves that index and opens or closes a
 * sliding popup panel, and onMenuAction acts on confirmations from the popup menu for the load and
 * options entries.
 */
package rpg.battle;

import app.GameCanvas;
import app.GameTexts;
import app.Fonts;
import app.Scene;
import app.core.GameUtil;
import app.core.Menu;
import app.core.MenuListener;
import app.core.SceneNode;
import app.effects.ImageEffects;
import app.effects.ParticleSystem;
import rpg.GameConstants;
import rpg.GameListener;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 标题画面
 */
public final class TitleScreen extends Scene implements MenuListener,
		GameListener {

	// 背景大图
	private Image titleImage;

	// FLASH飞鸟
	private Image titleAdd1Image;

	// LOGO波纹
	private Image titleAdd3Image;

	// 标题分割图
	private Image titleFont1Image;

	// 标题文字图
	private Image titleFont2Image;

	// 条纹索引
	private int stripIndex;

	// 条纹缓冲
	private int[] stripBuffer;

	// 条纹显示偏移
	private int stripOffset;

	// 条纹显示步进
	private int stripStep;

	// 星空界面
	private ParticleSystem starField;

	// 流星
	private ParticleSystem meteors;

	// 选中项高亮缓冲
	private int[] bannerPixels;

	// 高亮缓冲是否需要刷新
	private boolean bannerDirty;

	// 飞鸟闪烁
	private int blinkCounter;

	// 弹出菜单是否打开
	private boolean menuOpen;

	// 菜单区域
	private SceneNode panel;

	/**
	 * Popup menu shared by the load-game and options panels; its layout array is swapped each time
	 * a panel opens.
	 */
	private Menu menu;

	/**
	 * Selected title row, kept in 0..5 by update; it also picks the branch in onMenuAction and
	 * places the highlight band 16 px per row.
	 */
	private int menuIndex;

	/** 游戏资源工具引用 */
	private GameUtil resources;

	/** 首次运行 */
	private static boolean firstRun = true;

	/**
	 * resources is fetched here and again in enter, so both paths use the GameUtil singleton.
	 */
	public TitleScreen(String name, GameCanvas canvas) {
		super(name, canvas);

		resources = GameUtil.getInstance();
	}

	/**
	 * Drops every image, buffer and widget so they can be collected; render and update dereference
	 * them, so enter must run again before either is called.
	 */
	public final void exit() {
		titleImage = null;
		titleAdd1Image = null;
		titleAdd3Image = null;
		titleFont1Image = null;
		titleFont2Image = null;
		stripBuffer = null;
		starField = null;
		meteors = null;
		bannerPixels = null;
		panel = null;
		menu = null;
		System.gc();
	}

	/**
	 * The intro block runs only while the static firstRun is true, so re-entering the title later
	 * skips straight to loading its images.
	 */
	public final void enter() {
		// 首次启动动画
		if (firstRun) {
			Graphics g;
			Image logo = null;
			g = canvas.getBuffer().getGraphics();

			int[] rgb = null;

			// 获取图片描述
			try {
				// rgb holds one int per logo pixel, the layout getRGB and drawRGB expect with
				// scanlength equal to the width.
				logo = Image.createImage("/logo.png");
				rgb = new int[logo.getWidth() * logo.getHeight()];
			} catch (IOException e) {
				e.printStackTrace();
			}

			// the overlay alpha
			int alpha;

			// Per-frame alpha step for the second intro only: 255 / 14 gives 18 in integer math.
			int alphaMarksDelta;

			// first intro
			// (255 -> 0) then (0 -> 255)
			for (int i = 0; i < 2; i++) {
				// default, transparent overlay
				alpha = 0;
				// first pass starts with an opaque overlay
				if (i == 0) {
					// Pass 0 starts at 255 and loses 255 / 6 = 42 per frame, giving 255, 213, 171,
					// 129, 87, 45 over six frames; pass 1 goes 0, 42, ... 210.
					alpha = 255;
				}

				// fade in & fade out effect
				int loops = 6;

				// The pixels are re-read from the logo each frame, because blendWithColor writes
				// its result back into rgb.
				while (--loops >= 0) {

					logo
							.getRGB(rgb, 0, logo.getWidth(), 0, 0, logo
									.getWidth(), logo.getHeight());

					// 滤镜效果
					ImageEffects.getInstance().blendWithColor(rgb,
							logo.getWidth(), 0, 0, logo.getWidth(),
							logo.getHeight(), alpha << 24, rgb);

					// The fill colour is the top-left pixel after blending, so the backdrop
					// matches the blended logo's corner.
					g.setColor(rgb[0]);

					// overlay fades out
					if (i == 0)
						alpha -= 255 / 6;
					else
						// overlay fades in
						alpha += 255 / 6;

					// 清空画布
					g.fillRect(0, 0, 240,
							320);

					// Centres the logo on the 240x320 screen, e.g. a 100-wide image lands at x =
					// 70.
					g.drawRGB(rgb, 0, logo.getWidth(), (240 - logo.getWidth()) / 2, 
							(320 - logo.getHeight()) / 2,
							logo.getWidth(), logo.getHeight(), true);

					canvas.waitFrame();

					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// 停留
				if (i == 0) {
					// Between the fade-out and fade-in passes, the plain logo is shown on white
					// for 2.5 s.
					g.setColor(0xffffff);

					g.fillRect(0, 0, 240,
							320);

					g.drawImage(logo, 120,
							160, Graphics.VCENTER | Graphics.HCENTER);

					canvas.waitFrame();

					try {
						Thread.sleep(2500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}

			// A black screen for 800 ms separates the first logo from the second.
			g.setColor(0);
			g.fillRect(0, 0, 240,
					320);

			canvas.waitFrame();

			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			/**
			 * 游戏标识
			 */
			try {
				// The first logo's image and pixel array are released before the second logo is
				// loaded.
				logo = null;
				rgb = null;

				System.gc();

				logo = Image.createImage("/crackerteam.png");
				rgb = new int[logo.getWidth() * logo.getHeight()];
			} catch (IOException e) {
				e.printStackTrace();
			}

			// first intro
			// (255 -> 0) then (0 -> 255)
			for (int i = 0; i < 2; i++) {
				// default, transparent overlay
				alpha = 0;
				// first pass starts with an opaque overlay
				if (i == 0) {
					alpha = 255;
				}

				// fade in & fade out effect
				int loops = 14;

				// 聚焦镜头
				alphaMarksDelta = 255 / 14;

				// Fourteen frames per pass. Pass 0 has loops 13..0, so the mosaic cell shrinks
				// from 53 to 1 px while alpha falls from 255 to 21; pass 1 grows the cell from 5
				// to 57 px.
				while (--loops >= 0) {

					logo
							.getRGB(rgb, 0, logo.getWidth(), 0, 0, logo
									.getWidth(), logo.getHeight());

					// 镜头聚焦效果
					ImageEffects.getInstance().blendWithColor(rgb,
							logo.getWidth(), 0, 0, logo.getWidth(),
							logo.getHeight(), alpha << 24, rgb);

					// As in the first intro, the top-left pixel after blending becomes the
					// backdrop colour.
					g.setColor(rgb[0]);

					// 马赛克格子大小
					int pixelSize;

					// first pass: shrinking mosaic
					if (i == 0)
						pixelSize = (loops << 2) + 1;
					else
						// second pass: growing mosaic
						pixelSize = ((14 - loops) << 2) + 1;

					// 马赛克化
					ImageEffects.getInstance().pixelate(rgb, logo.getWidth(),
							logo.getHeight(), pixelSize, pixelSize, rgb);

					// overlay fades out
					if (i == 0)
						alpha -= alphaMarksDelta;
					else
						// overlay fades in
						alpha += alphaMarksDelta;

					// 清空画布
					g.fillRect(0, 0, 240,
							320);

					g.drawRGB(rgb, 0, logo.getWidth(), (240 - logo.getWidth()) / 2, 
							(320 - logo.getHeight()) / 2,
							logo.getWidth(), logo.getHeight(), true);

					canvas.waitFrame();

					try {
						Thread.sleep(15);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// 停留
				if (i == 0) {
					g.setColor(0xffffff);

					g.fillRect(0, 0, 240,
							320);

					g.drawImage(logo, 120,
							160, Graphics.VCENTER | Graphics.HCENTER);

					canvas.waitFrame();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// A highlight band of width 15 sweeps right in steps of 8 px. Pixels are
					// re-read each step, so only the current band is lit, and the screen is not
					// cleared. For x = -14 the band is clipped to offset 0, length 1; for x = -6
					// it is length 9.
					for (int x = -14; x < logo.getWidth(); x += 8) {
						logo.getRGB(rgb, 0, logo.getWidth(), 0, 0, logo
								.getWidth(), logo.getHeight());

						// 高光带区域
						int offset = x;
						int length = 15;

						if (offset < 0) {
							// 延伸偏移
							length += offset;
							// 从头开始
							offset = 0;
						}

						// 超出部分
						if (offset + length > logo.getWidth()) {
							// Trims the band at the right edge so blendWithColor never reaches
							// past the logo width.
							length -= offset + length - logo.getWidth();
						}

						// 高光扫过效果
						ImageEffects.getInstance().blendWithColor(rgb,
								logo.getWidth(), offset, 0, length,
								logo.getHeight(), 0xbfffffff, rgb);

						g.drawRGB(rgb, 0, logo.getWidth(), (240 - logo.getWidth()) / 2, 
								(320 - logo.getHeight()) / 2,
								logo.getWidth(), logo.getHeight(), true);

						canvas.waitFrame();

						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// 停留
					g.setColor(0xffffff);

					g.fillRect(0, 0, 240,
							320);

					// Final hold of the unmasked second logo for one second after the sweep.
					g.drawImage(logo, 120,
							160, Graphics.VCENTER | Graphics.HCENTER);

					canvas.waitFrame();

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Intro buffers are gone, and the sound is stopped before the title resources load.
		System.gc();

		canvas.stopSound();

		try {
			titleImage = Image.createImage("/title.png");

			// FLASH飞鸟
			titleAdd1Image = Image.createImage("/titleadd1.png");
			// LOGO波纹
			titleAdd3Image = Image.createImage("/titleadd3.png");
			// 标题分割图
			titleFont1Image = Image.createImage("/titlefont1.png");
			// 标题文字图
			titleFont2Image = Image.createImage("/titlefont2.png");

			bannerDirty = true;
			// titleFont2Image stacks six label rows vertically, so one row is height / 6 px; the
			// band buffer covers 240 px by that height.
			bannerPixels = new int[240
					* titleFont2Image.getHeight() / 6];

			resources = GameUtil.getInstance();

			menuIndex = 0;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 星空界面
		starField = new ParticleSystem();
		starField.init(10, 4, 0, 0, 240,
				320, new Integer(0xffffffff));

		// 流星
		meteors = new ParticleSystem();
		meteors.init(10, 2, 0, 0, 240,
				320, new Integer(0xffffffff));

		panel = new SceneNode();
		panel.setMode(0);

		menu = new Menu(resources.getIconImage());
		menu.setListener(this);

		menuOpen = false;

		// render decrements this and wraps -1 to 9; the bird layer shows while it is at least 5,
		// so on five of every ten frames.
		blinkCounter = 9;

		// 数码图片切换
		// 首次运行,执行动画效果
		if (firstRun) {
			// 获取当前画布
			Image buffer = canvas.getBuffer();
			Graphics g = buffer.getGraphics();

			// 定义旧场景四分之一区域大小
			int width = buffer.getWidth() >> 1;
			int height = buffer.getHeight() >> 1;

			// 每个子区域的像素点个数
			int[] rgb = new int[width * height];

			// alpha值
			int alpha = 0xff;

			int loops = 4;

			// Each of the four frames renders the title into the buffer, then reads each quadrant
			// back, blends it with black whose alpha byte is alpha, and redraws it in place. alpha
			// runs 255, 192, 129, 66 (step 0xff / 4 = 63). render also advances the stars and the
			// blink counter.
			while (--loops >= 0) {
				// 调用渲染器
				render(g);

				// 从旧场景获取透明度渐减(透出新场景)的四块区域
				// 第一区域
				buffer.getRGB(rgb, 0, width, 0, 0, width, height);

				ImageEffects.getInstance().blendWithColor(rgb, width, 0, 0,
						width, height, alpha << 24, rgb);

				g.drawRGB(rgb, 0, width, 0, 0, width, height, true);

				// 第二区域
				buffer.getRGB(rgb, 0, width, width, 0, width, height);

				ImageEffects.getInstance().blendWithColor(rgb, width, 0, 0,
						width, height, alpha << 24, rgb);

				g.drawRGB(rgb, 0, width, width, 0, width, height, true);

				// 第三区域
				buffer.getRGB(rgb, 0, width, 0, height, width, height);

				ImageEffects.getInstance().blendWithColor(rgb, width, 0, 0,
						width, height, alpha << 24, rgb);

				g.drawRGB(rgb, 0, width, 0, height, width, height, true);

				// 第四区域
				buffer.getRGB(rgb, 0, width, width, height, width, height);

				ImageEffects.getInstance().blendWithColor(rgb, width, 0, 0,
						width, height, alpha << 24, rgb);

				g.drawRGB(rgb, 0, width, width, height, width, height, true);

				alpha -= 0xff / 4;

				canvas.waitFrame();

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// 降低标志
			firstRun = false;
		}
	}

	/**
	 * Each call is one animation frame: it advances the star field, the blink counter and the
	 * strip sweep as well as drawing.
	 */
	public final void render(Graphics g) {
		g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);

		if (blinkCounter >= 5) {
			// 画LOGO下飞鸟
			g
					.drawImage(titleAdd1Image, 21, 155 + 78, Graphics.LEFT
							| Graphics.TOP);
		}

		// 星空效果
		starField.update();
		starField.draw(0, 0, g);

		blinkCounter--;
		if (blinkCounter < 0) {
			blinkCounter += 10;
		}

		// LOGO波纹
		g.drawImage(titleAdd3Image, 0, 20, Graphics.LEFT | Graphics.TOP);

		// 选中项高亮
		int bannerY = 165;

		// Label row i is centred at y = 165 + 16 * i; the band top is that centre minus half a
		// row, e.g. menuIndex 2 with a 20 px row starts at 197 - 10 = 187.
		int bannerHeight = titleFont2Image.getHeight() / 6;

		// The highlighted band is re-read from the background and blended only when bannerDirty is
		// set (by enter or a row change); otherwise the cached pixels are redrawn.
		if (bannerDirty) {
			titleImage.getRGB(bannerPixels, 0, 240, 0,
					(menuIndex << 4) + (bannerY - bannerHeight / 2),
					240, bannerHeight);

			ImageEffects.getInstance().blendWithColor(bannerPixels, 240, 0, 0,
					240, bannerHeight, 0x9fffffff,
					bannerPixels);
			bannerDirty = false;
		}

		g.drawRGB(bannerPixels, 0, 240, 0,
				(menuIndex << 4) + (bannerY - bannerHeight / 2),
				240, bannerHeight, true);

		// 绘制滑动标题条纹

		// 开始启动条纹
		if (stripBuffer == null) {
			// A new sweep starts on a frame where randomInt(15) returns 0. Strip 0 steps width /
			// 3, and later strips use width / 2.
			if (resources.randomInt(15) == 0) {
				stripIndex = 0;

				stripBuffer = new int[GameConstants.STRIP_WIDTHS[stripIndex]
						* titleFont1Image.getHeight()];

				stripStep = GameConstants.STRIP_WIDTHS[stripIndex] / 3;

				stripOffset = -stripStep + 1;
			}
		}

		// 逐条刷新
		int cellx = 0;

		// cellx adds up STRIP_WIDTHS so that strip i is read from its own horizontal slice of
		// titleFont1Image.
		for (int i = 0; i < 4; i++) {
			// 是否更新条纹图
			if (stripBuffer != null && i == stripIndex) {
				// 获取对齐后的坐标
				int[] mirror = resources.alignAnchorMid(
						GameConstants.STRIP_WIDTHS[stripIndex], titleFont1Image
								.getHeight(), GameConstants.STRIP_DEST_X[i],
						GameConstants.STRIP_DEST_Y[i],
						Graphics.HCENTER | Graphics.VCENTER);

				// 获取新的条纹显示
				titleFont1Image.getRGB(stripBuffer, 0,
						GameConstants.STRIP_WIDTHS[i], cellx, 0,
						GameConstants.STRIP_WIDTHS[i], titleFont1Image
								.getHeight());

				// 计算偏移和效果
				int offset = stripOffset;
				int sStep = stripStep;

				// A negative offset means the band is still entering: its width shrinks by that
				// amount and it starts at column 0.
				if (offset < 0) {
					sStep += stripOffset;

					offset = 0;
				}

				// 超出部分
				if (offset + sStep > GameConstants.STRIP_WIDTHS[stripIndex]) {
					sStep -= offset + sStep
							- GameConstants.STRIP_WIDTHS[stripIndex];
				}

				ImageEffects.getInstance().blendWithColor(stripBuffer, GameConstants.STRIP_WIDTHS[stripIndex], offset,
						0, sStep, titleFont1Image.getHeight(), 0xbfffffff,
						stripBuffer);

				// 显示条纹
				g.drawRGB(stripBuffer, 0, GameConstants.STRIP_WIDTHS[stripIndex],
						mirror[0], mirror[1],
						GameConstants.STRIP_WIDTHS[stripIndex], titleFont1Image
								.getHeight(), true);

				// 下一帧偏移
				stripOffset += 15;

				// 完成条纹的刷新,刷新下一条
				if (stripOffset >= GameConstants.STRIP_WIDTHS[stripIndex]) {
					// Once the offset passes the strip width, the sweep moves to the next strip.
					// After strip 3 the buffer is dropped, and a later random roll can start a new
					// sweep.
					stripIndex++;

					// 未到末尾
					if (stripIndex <= 3) {
						// 创建下一条
						stripBuffer = new int[GameConstants.STRIP_WIDTHS[stripIndex]
								* titleFont1Image.getHeight()];

						// 更新步进
						stripStep = GameConstants.STRIP_WIDTHS[stripIndex] / 2;

						// 更新偏移
						stripOffset = -stripStep + 1;
					}
					// 完成全部刷新
					else {
						// 设为空
						stripBuffer = null;
					}
				}

			} else {
				g.drawRegion(titleFont1Image, cellx, 0,
						GameConstants.STRIP_WIDTHS[i], titleFont1Image
								.getHeight(), Sprite.TRANS_NONE,
						GameConstants.STRIP_DEST_X[i],
						GameConstants.STRIP_DEST_Y[i], Graphics.HCENTER
								| Graphics.VCENTER);
			}

			cellx += GameConstants.STRIP_WIDTHS[i];
		}

		// 标题图文字
		int cory = 0;

		// Each of the six source rows is drawn centred at x = 120, 16 px apart, matching the
		// highlight band position.
		for (int i = 0; i < 6; i++) {
			g.drawRegion(titleFont2Image, 0, cory, titleFont2Image.getWidth(),
					bannerHeight, Sprite.TRANS_NONE, 120, bannerY
							+ (i << 4), Graphics.HCENTER | Graphics.VCENTER);

			cory += bannerHeight;
		}

		// 菜单
		panel.paint(g);

		menu.paint(Graphics.HCENTER | Graphics.VCENTER, g);

	}

	public final void update() {

		if (!menuOpen) {

			// Row changes clamp at 0 and 5 rather than wrapping, and mark the band for re-read.
			if (GameCanvas.checkKey(2, true) == 1) {
				bannerDirty = true;

				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 0;
				}
			} else if (GameCanvas.checkKey(8, true) == 1) {
				bannerDirty = true;

				menuIndex++;
				if (menuIndex >= 6) {
					menuIndex = 5;
				}
			} else if (GameCanvas.checkKey(16, true) == 1) {
				// 清除菜单
				panel.clearChildren();

				switch (menuIndex) {
				// New game leaves through exit and enters scene 0 itself, then returns early, so
				// the panel slide and menuOpen below are skipped.
				case 0://新游戏
					exit();

					// 显示读取提示
					ImageEffects.getInstance().showMessage("正在读取", canvas);

					canvas.onInit();

					canvas.setScene(0);
					canvas.getScene(0).enter();

					canvas.playSound("/bgm0.mid");

					return;
				// Three save boxes are stacked 65 px apart at y = 70, 135 and 200; the popup menu
				// gets the slot layout.
				case 1://读取进度
					// 遍历读取进度
					for (int i = 0; i < 3; i++) {
						// 打印当前列表项
						SceneNode item = new SceneNode(20, 70 + i * 65, 200, 40);
						// Entry i shows save i+1. A getSaveTime result of -1 means nothing is saved,
						// so the entry stays blank.
						item.setMode(1);

						// 获取时间信息
						long time = canvas.getSaveTime(i + 1);

						// 如果无记录,不显示信息
						if (time != -1) {
							// 显示存档名称
							item.addText(0, GameUtil.formatDate(time),
									GameConstants.TEXT_FONT, 0xffffff, 10,
									GameConstants.SAVE_SLOT_Y, Graphics.TOP
											| Graphics.LEFT);
						}

						panel.addChild(i + 1, item);

						// 存档编号
						menu.setLayoutArray(GameConstants.SLOT_LAYOUT);
						menu.setVisible(true);
					}

					break;
				case 2://帮助
					SceneNode sn;
					sn = new SceneNode(20, 20, 200, 280);
					sn.setMode(1);

					// 边距
					int margin = ((280 / GameTexts.helpLines.length - Fonts.BODY_FONT
							.getHeight()) / 2);

					// Each help line gets a row of 280 / n px, and the first margin centres the
					// font in it; e.g. 10 lines with a 16 px font give 28 px rows and a 6 px
					// margin.
					for (int i = 0; i < GameTexts.helpLines.length; i++) {
						sn
								.addText(i, GameTexts.helpLines[i],
										Fonts.BODY_FONT, 0xffffff, 100, margin,
										Graphics.HCENTER | Graphics.TOP);

						margin += 280 / GameTexts.helpLines.length;
					}

					panel.addChild(0, sn);

					break;
				case 3://选项
					sn = new SceneNode(80, 120, 80, 60);
					sn.setMode(1);

					// Option labels come from parallel GameConstants arrays indexed alike for
					// text, colour, x, y and anchor.
					for (int i = GameConstants.MENU_LABELS.length - 1; i >= 0; i--) {
						sn.addText(i, GameConstants.MENU_LABELS[i],
								GameConstants.TEXT_FONT,
								GameConstants.LABEL_COLORS[i],
								GameConstants.LABEL_X[i],
								GameConstants.LABEL_Y[i],
								GameConstants.LABEL_ANCHOR[i]);
					}

					panel.addChild(0, sn);

					menu.setLayoutArray(GameConstants.OPTIONS_LAYOUT);

					// 声音关闭时移动光标
					if (!canvas.isSoundOn()) {
						// The cursor moves to entry 3 when the sound is off. onMenuAction turns
						// the sound on only for cursor 0.
						menu.moveCursor(3);
					}

					menu.setVisible(true);

					break;
				case 4://制作人员
					sn = new SceneNode(20, 20, 200, 280);
					sn.setMode(1);

					// 边距
					margin = ((280 / GameTexts.creditLines.length - Fonts.BODY_FONT
							.getHeight()) / 2);

					// Credits use the same row spacing as the help text.
					for (int i = 0; i < GameTexts.creditLines.length; i++) {
						sn
								.addText(i, GameTexts.creditLines[i],
										Fonts.BODY_FONT, 0xffffff, 100, margin,
										Graphics.HCENTER | Graphics.TOP);

						margin += 280 / GameTexts.creditLines.length;
					}

					panel.addChild(0, sn);

					break;
				case 5:// 结束游戏
					canvas.showMoreGames();
					break;
				}

				// The panel is placed at x -120 and given a step target of the full screen at 0, 0
				// with a step value of 5.
				panel.setBounds(-120, 0,
						240, 320);
				panel.setStep(0, 0, 240,
						320, 5);

				// The popup counts as open even for help and credits, which show no menu, so key
				// 32 is then the only way out.
				menuOpen = true;
			}
		} else {
			if ((GameCanvas.checkKey(32, true) == 1)) {
				// 关闭弹出菜单
				menuOpen = false;
				// Closing sets the panel's step target to x 240, off the right edge, and hides the
				// menu.
				panel.setStep(240, 0,
						240, 320,
						5);

				menu.setVisible(false);
			} else {
				menu.pollKeys();
			}
		}
	}

	/**
	 * Only confirmations (eventCode 1) act, and the branch is chosen by menuIndex, the title row
	 * that opened the popup, not by m.
	 */
	public final void onMenuAction(Menu m, int eventCode) {
		// 模块菜单
		if (eventCode == 1) {

			switch (menuIndex) {

			// 载入游戏
			case 1: {
				exit();

				// 显示读取提示
				ImageEffects.getInstance().showMessage("正在读取", canvas);

				// 进入游戏
				canvas.setScene(0);
				// Scene 0 is entered explicitly after setScene. setState gets cursor+1, the same
				// 1-based slot numbers as getSaveTime.
				canvas.getScene(0).enter();

				// 设置状态
				canvas.loadGame(m.getCursor() + 1);

				canvas.playSound("/bgm0.mid");

				break;
			}
			case 3://声音开关
				// Cursor 0 turns sound on; any other cursor turns it off.
				canvas.setSoundOn(m.getCursor() == 0);
				// 关闭弹出菜单
				menuOpen = false;

				// 面板滑出
				panel.setStep(240, 0,
						240, 320,
						5);

				menu.setVisible(false);

				break;
			}
		}
	}

	/**
	 * The title screen answers no messages; every call returns null.
	 */
	public final Object handle(String message, Object param) {
		return null;
	}

}
