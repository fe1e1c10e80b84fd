/*
 * Runs a 128 by 128 fighting game: runGameLoop calls updateScreen at most once per frameDelayMs
 * and paint calls drawScreen, both dispatching on screenState (0 title, 1 menu, 2 fight, 6
 * rankings, 9 character select), with subState adding a help, pause or credits overlay.
 * changeScreen and setBattleState each run the old state's unload or leave hook before the new
 * state's load or enter hook, and setBattleState drives the fight's own gameState. Key callbacks
 * store bit flags in pressedKeys and heldKeys for the update methods to read. Scroll screens, the
 * pause menu and slide animations block inside one update and repaint through refresh.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SamuraiGameCanvas extends FullCanvas {

	/**
	 * Read in this class only to fetch the MIDlet-Version property for the credits.
	 */
	private Samurai midlet;

	/**
	 * Set by each paint call and used by every draw helper, so the draw methods only work while
	 * paint is running.
	 */
	private static Graphics graphics;

	/**
	 * Wrapper over the same Graphics, refreshed with it in paint; fillPixelRect and the sprite
	 * draw calls use it for raw pixel drawing.
	 */
	private static DirectGraphics directGraphics;

	/**
	 * Small system font, set on the Graphics in every paint before drawScreen runs.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Fixed at 128 by the constructor. All layout uses these instead of getWidth and getHeight,
	 * and paint whites out whatever the device screen has beyond them.
	 */
	private static int canvasWidth;

	private static int canvasHeight;

	/**
	 * Shared by the stage and opponent shuffles in loadFight and by every roll in updateEnemyAi.
	 */
	private Random random = new Random();


	/**
	 * Number of updates counted during the last whole second of runGameLoop.
	 */
	private int timerTicks = 0;
	/**
	 * Minimum gap in milliseconds between two updates, so 100 allows at most ten updates a second.
	 */
	private int frameDelayMs = 100;
	/**
	 * Counts updates and wraps from 9999 back to 0.
	 */
	private int frameTick = 0;
	private boolean running = false;
	private boolean exitRequested = false;

	/**
	 * Current top-level screen. It starts at -1 so the constructor's first changeScreen(0) finds
	 * no unload hook to run.
	 */
	private int screenState = -1;
	/**
	 * Overlay that drawScreen paints over the screen: 0 none, 1 help, 2 pause, 3 credits. The
	 * blocking loops that show an overlay save the old value and put it back when they return.
	 */
	private int subState = 0;
	private SpriteAnimation titleSprite = null;
	/**
	 * Index into menuItems, kept between 0 and 4 by updateMenu and passed to handleMenuSelect.
	 */
	private int menuIndex = 0;
	private SpriteAnimation menuSprite = null;
	private String[] menuItems = {
		"开始游戏", "高分排行", "游戏帮助", "版权信息", "退出游戏"
	};
	/**
	 * Fourteen {x, y} positions where drawMenu draws menuSprite action 1. drawMenu moves each one
	 * down while painting, so these rows change on every repaint.
	 */
	private int[][] particles = {
		{
			108, 0
		}, {
			102, 10
		}, {
			100, 18
		}, {
			77, 10
		}, {
			82, 31
		}, {
			120, 31
		}, {
			120, 100
		}, {
			52, 118
		}, {
			34, 107
		}, {
			0, 122
		}, {
			20, 84
		}, {
			18, 27
		}, {
			40, 53
		}, {
			76, 70
		}
	};
	/**
	 * First of the seven credit lines on screen, from 0 to creditLines.length - 7.
	 */
	private int creditScrollPos = 0;
	/**
	 * Twenty-nine lines shown seven at a time; index 1 is replaced with the version text each time
	 * runCreditsScroll starts.
	 */
	private String[] creditLines = {
		"相关信息", "", "", "版权所属", "示例发行", "工作室", "", "开发公司", "示例开发", "工作室", "",
		"网站地址", "www.developer.example", "", "邮箱地址", "service@developer.example", "", "发行单位", "示例发行",
		"工作室", "", "网站地址", "www.publisher.example", "", "邮箱地址", "service@publisher.example", "",
		"客服电话", "000-00000000"
	};
	/**
	 * First help line on screen, from 0 to helpLines.length - 7; with 27 lines the last start is
	 * 20.
	 */
	private int helpScrollPos = 0;
	private String helpLines[] = {
		"          游戏描述", "      经典的街机格斗游", "戏《侍魂》的手机版，", "相信你在这款游戏中能", "体会到侍魂的魅力和格",
		"斗的乐趣。", "          游戏规则", "      将敌人打败就是胜",
		"利，采用三打二胜制，", "击倒全部敌人就通关。", "          操作指南", "人物面向右方时",
		"向正上起跳：  2/上", "向右上起跳：  3", "向左上起跳：  1", "向左移动：     4/左", "向右移动：     6/右",
		"下蹲：             8/下", "刀击：             5/9", "腿击：             7",
		"必杀技１：     4,4,5/9", "必杀技２：     6,6,5/9", "必杀技３：     8,8,5/9", "怒气必杀：     8,8,7",
		"调出菜单：     左软键", "返回：             右软键", "后退时自动防御"
	};
	/**
	 * Four rows of {role index, score}, read from the record store by loadRankScreen and drawn by
	 * drawRankScreen.
	 */
	private int[][] rankings;
	private SpriteAnimation rankSprite = null;
	/**
	 * Rows of {RGB colour, height} that drawSelectBackground stacks from the top. The heights add
	 * up to 127, so the bands cover rows 0 to 126.
	 */
	private int[][] bgBands = {
		{
			13186057, 5
		}, {
			13713673, 6
		}, {
			14241545, 7
		}, {
			15226377, 6
		}, {
			15687945, 6
		}, {
			16281097, 5
		}, {
			16742665, 5
		}, {
			16744457, 20
		}, {
			16742665, 3
		}, {
			16281097, 6
		}, {
			15687945, 5
		}, {
			15226377, 6
		}, {
			14241545, 7
		}, {
			13713673, 6
		}, {
			13186057, 6
		}, {
			12592649, 6
		}, {
			12196105, 6
		}, {
			11602185, 7
		}, {
			11077897, 9
		}
	};

	/**
	 * One row per portrait slot, whose first two values are the slot's top-left x and y. Slots 0
	 * to 2 form the upper row at y 28 and slots 3 to 5 the lower row at y 58; slots 1 and 5 are
	 * never drawn or selected.
	 */
	private short[][] selectPositions = {
		{
			8, 28, 103, 50
		}, {
			37, 28, 103, 32
		}, {
			66, 28, 103, 43
		}, {
			17, 58, 103, 36
		}, {
			75, 58, 103, 31
		}, {
			75, 58, 103, 31
		}
	};
	/**
	 * Height of the black bars over the top and bottom edges, grown and shrunk by the select,
	 * intro and round-end animations.
	 */
	private int overlayHeight;
	/**
	 * How far the portrait slots have slid left during the select exit animation, 0 to 200 in
	 * steps of 5.
	 */
	private int shiftX;
	/**
	 * Select screen phase: 0 while choosing, 1 while the exit animation runs, 2 reacting only to
	 * the back flag.
	 */
	private int selectState;
	private int selectIndex;
	/**
	 * Position of the chosen fighter's portrait. loadSelectScreen puts it at (103, 45), and the
	 * exit animation moves it to (23, 16), where drawIntro then shows it.
	 */
	private int fighterX;
	private int fighterY;
	private SpriteAnimation arenaSprite = null;
	private SpriteAnimation portraitSprite = null;
	/**
	 * Position of the opponent's portrait during the intro, which runIntro slides in from the
	 * right edge.
	 */
	private int introX;
	private int introY;
	/**
	 * Role index of the current opponent. It is -1 on the select screen, and enterFightReady takes
	 * it from roundOrder.
	 */
	private int aiRole;
	private int palette[] = {
		16679174, 16686598, 16686598, 16448003, 16695558, 16686598, 16679174
	};
	private int flickerTimer = 0;
	private boolean flickerOn = false;
	private int pauseCursor = 0;
	/**
	 * Which of the eight opponents is being fought, counted from 0. It picks roundOrder[roundIndex
	 * % 4] and stageOrder[roundIndex], and going past 7 leads to the result state.
	 */
	private int roundIndex = 0;
	/**
	 * Difference in round wins, recomputed in updateRoundEnd and reset for each match.
	 */
	private int winMargin = 0;
	/**
	 * Sum of fightScore over every match won so far, shown on the HUD and saved by insertRanking.
	 */
	private int totalScore = 0;
	/**
	 * Opponent roles, shuffled by loadFight and cycled through with roundIndex % 4.
	 */
	private short roundOrder[];
	/**
	 * Stage for each of the eight matches, each value 0 to 2, giving the ui.bin entry 2 + value
	 * for stageIcon.
	 */
	private short stageOrder[];
	private SpriteAnimation playerSprite = null;
	private SpriteAnimation enemySprite = null;
	private SpriteAnimation playerPartner = null;
	private SpriteAnimation enemyPartner = null;
	private SpriteAnimation stageIcon = null;
	private SpriteAnimation hudSprite = null;
	private SpriteAnimation effectSprite = null;
	private int hudHeight;
	/**
	 * Extra overlay chosen by drawFight: 1 pause, 2 help, 3 the bars of animateTransition, 0 none.
	 */
	private int transitionState = 0;
	/**
	 * Fight phase: 0 ready, 1 intro, 2 countdown, 3 fighting, 4 round end, 5 match score, 6
	 * result. It starts at -1 so no leave hook runs the first time loadFight enters state 0.
	 */
	private int gameState = -1;
	/**
	 * Outcome set by decideRound: 1 the player won the round, 2 the enemy won it, 3 a draw.
	 */
	private int roundResult = 0;
	private int padCounter = 0;
	/**
	 * General down-counter in updates. The rank screen, countdown, round end, match score and
	 * result states each reload it to time how long they last.
	 */
	private int roundTimer = 20;
	/**
	 * Set when a hit that shows the effect leaves either fighter at 0 health or less;
	 * drawFightField paints one red frame and clears it.
	 */
	private boolean	flashRed = false;
	/**
	 * Flipped on each HUD paint while that health is 40 or below, so the bar alternates red and
	 * white.
	 */
	private boolean	healthBlinkPlayer = false;
	private boolean	healthBlinkEnemy = false;
	/**
	 * Round clock shown on the HUD. It starts at 99 and falls by one every fifth fighting update.
	 */
	private int roundTimeLeft;
	/**
	 * Divider for the round clock. runGameLoop declares a local of the same name, which hides this
	 * field there.
	 */
	private int tickCounter;
	/**
	 * Height of the bars drawn by drawTransitionBars.
	 */
	private int transitionOffset;
	/**
	 * Twenty-one colours, one per two-pixel column of the rage meter. drawMeter reads them from
	 * the right end for the player and mirrored for the enemy.
	 */
	private int meterRamp[] = {
		16711680, 16711680, 16202240, 16202240, 16202240, 16738049, 16738049, 16738049, 16750080,
		16750080, 16750080, 16771584, 16771584, 16771584, 16771584, 12444416, 12444416, 12444416,
		8250626, 8250626, 8250626
	};
	/**
	 * Nine-colour band that sweeps across a full meter.
	 */
	private int meterColors[] = {
		16738049, 16738049, 16771584, 16771584, 16777215, 16771584, 16771584, 16738049, 16738049
	};
	/**
	 * Column where the sweep band starts, stepping 20, 16, 12, 8, 4, 0, -4 and back to 20. Both
	 * meters share it, so with both full it steps twice per paint.
	 */
	private int meterOffset = 0;
	private boolean meterFlip;
	/**
	 * Current enemy plan, 0 for none and 1 to 7 otherwise. updateEnemyAi picks one when it is 0,
	 * and most plans reset it once their move is made.
	 */
	private int aiMove = 0;
	/**
	 * True while resolveHits handles the player's attack and false for the enemy's, so only enemy
	 * hits can use the last-opponent damage row.
	 */
	private boolean attackFromPlayer = false;
	/**
	 * Rows are action numbers 0 to 22 and hold five values for a body hit: [0] damage, [1] 1 for
	 * the heavier reaction path, [2] 1 if guard action 6 blocks the move, [3] 1 if guard action 11
	 * blocks it, [4] 1 to stop early when nothing overlaps. Example: action 3 deals 7 and both
	 * guards block it.
	 */
	private short moveTable[][] = {
		{
			0, 0, 0, 0, 0
		}, {
			0, 0, 0, 0, 0
		}, {
			0, 0, 0, 0, 0
		}, {
			7, 0, 1, 1, 0
		}, {
			5, 0, 1, 1, 0
		}, {
			0, 0, 0, 0, 0
		}, {
			0, 0, 0, 0, 0
		}, {
			0, 0, 0, 0, 0
		}, {
			7, 0, 1, 1, 0
		}, {
			5, 1, 0, 1, 0
		}, {
			0, 0, 0, 0, 0
		}, {
			0, 0, 0, 0, 0
		}, {
			5, 0, 1, 0, 0
		}, {
			0, 0, 0, 0, 1
		}, {
			0, 0, 0, 0, 1
		}, {
			0, 0, 0, 0, 1
		}, {
			0, 0, 0, 0, 1
		}, {
			0, 0, 0, 0, 1
		}, {
			0, 0, 0, 0, 1
		}, {
			0, 0, 0, 0, 0
		}, {
			1, 1, 1, 1, 0
		}, {
			1, 1, 1, 1, 0
		}, {
			1, 1, 1, 1, 0
		}
	};
	/**
	 * Damage for partner hits and for attackers in category 4, by attacker role (rows 0 to 4) and
	 * attackStage (columns 0 to 2). Row 5 is used for enemy hits in match 7 or later when the
	 * opponent is role 2. Example: a role 3 hit at stage 1 deals 8.
	 */
	private short damageTable[][] = {
		{
			10, 6, 6
		}, {
			0, 0, 0
		}, {
			7, 17, 6
		}, {
			11, 8, 11
		}, {
			10, 9, 40
		}, {
			15, 20, 25
		}
	};
	/**
	 * Number of direction flags stored in keyBuffer, 0 to 2.
	 */
	private int keyBufferCount = 0;
	/**
	 * Directions for a special move: 1 for the key on the player's facing side, 2 for the other
	 * side, 3 for flag 64.
	 */
	private int keyBuffer[] = new int[2];
	/**
	 * Two digit strips read from res.bin, indexed by drawGlyphText's style.
	 */
	private Image images[];
	/**
	 * Bits of every key flag currently down. keyPressed and keyRepeated set them, and keyReleased
	 * clears them.
	 */
	private int heldKeys = 0;
	/**
	 * Flag of the latest key press only. Each press replaces it, and it stays until a reader sets
	 * it to 0.
	 */
	private int pressedKeys = 0;

	public SamuraiGameCanvas(Samurai gamePlayer) {
		midlet = gamePlayer;
		// The canvas size must be set before changeScreen(0), because loadTitleScreen centres the
		// title sprite on it.
		canvasWidth = 128;
		canvasHeight = 128;
		changeScreen(0);
		loadImages();
	}

	public final void refresh() {
		// repaint only queues a paint. serviceRepaints blocks until the paint is done, which lets
		// the blocking loops show every step of their animations.
		repaint();
		serviceRepaints();
	}

	public final void stopLoop() {
		running = false;
	}

	public final void requestExit() {
		exitRequested = true;
	}

	/**
	 * Returns true when the loop ends through requestExit or the menu's exit entry, and false
	 * after stopLoop.
	 */
	public final boolean runGameLoop() {
		// Writes the default rankings first, but only when the record store is still empty.
		initRankings();
		int tickCounter = 0;
		long lastSecond = 0;
		long lastUpdate = 0;
		running = true;
		// Polls the clock without sleeping and runs one update each time frameDelayMs has passed
		// since the last one.
		while (running && !exitRequested) {
			if (exitRequested) {
				return true;
			}
			long now = System.currentTimeMillis();
			if (now >= frameDelayMs + lastUpdate) {
				lastUpdate = now;
				if (frameTick < 9999) {
					frameTick++;
				} else {
					frameTick = 0;
				}
				updateScreen();
				// When the wall-clock second changes, the count for the second that ended goes to
				// timerTicks, and counting restarts at 1 for this update.
				if (lastSecond < now / 1000) {
					lastSecond = now / 1000;
					timerTicks = tickCounter;
					tickCounter = 1;
					continue;
				}
				tickCounter++;
			}
		}
		return exitRequested;
	}

	protected void paint(Graphics g) {
		// Saves the Graphics for the draw helpers, which only touch the 128 by 128 area, then
		// paints the rest of a larger screen white. On a 176 by 208 screen that fills x 128 to 175
		// at full height and y 128 to 207 at full width.
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.setFont(font);
		drawScreen();
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.fillRect(canvasWidth, 0, getWidth() - canvasWidth, getHeight());
		g.fillRect(0, canvasHeight, getWidth(), getHeight() - canvasHeight);
	}

	/**
	 * Unloads the current screen's sprites, runs the collector, then loads the new screen. A
	 * screen number without a hook in these switches only changes screenState.
	 */
	private void changeScreen(int n) {
		switch (screenState) {
			case 0:
				unloadTitleScreen();
				break;

			case 1:
				unloadMenu();
				break;

			case 2:
				unloadFight();
				break;

			case 6:
				unloadRankScreen();
				break;

			case 9:
				unloadSelectScreen();
				break;
		}
		// Sits between unload and load so the old screen's sprites can be freed before the new
		// ones are read in.
		System.gc();
		screenState = n;
		switch (screenState) {
			case 0:
				loadTitleScreen();
				break;

			case 1:
				loadMenu();
				break;

			case 2:
				loadFight();
				break;

			case 6:
				loadRankScreen();
				break;

			case 9:
				loadSelectScreen();
				break;
		}
	}

	/**
	 * Called by runGameLoop once per update; only screens 0, 1, 2, 6 and 9 have update logic.
	 */
	public final void updateScreen() {
		System.gc();
		switch (screenState) {
			case 0:
				updateTitle();
				break;

			case 1:
				updateMenu();
				break;

			case 2:
				updateBattleState();
				break;

			case 6:
				updateRankScreen();
				break;

			case 9:
				updateSelectScreen();
				break;

		}
	}

	public final void drawScreen() {
		switch (screenState) {
			case 0:
				drawTitleScreen();
				break;

			case 1:
				drawMenu();
				break;

			case 2:
				drawFight();
				break;

			case 6:
				drawRankScreen();
				break;

			case 9:
				drawSelectScreen();
				break;

		}
		// Overlays are drawn after the screen so they cover it. The blocking loops set subState
		// before calling refresh, so the overlay shows during their own repaints.
		switch (subState) {
			case 1:
				drawHelpScreen();
				break;

			case 2:
				drawPauseMenu();
				break;

			case 3:
				drawCreditsScreen();
				break;
		}
	}

	/**
	 * Keeps a sprite that is already loaded and only recentres it.
	 */
	private final void loadTitleScreen() {
		if (titleSprite == null) {
			titleSprite = new SpriteAnimation();
			titleSprite.loadFromResource("/ui.bin", 0);
		}
		titleSprite.x = canvasWidth >> 1;
		titleSprite.y = canvasHeight >> 1;
	}

	private final void unloadTitleScreen() {
		if (titleSprite != null) {
			titleSprite = null;
		}
		// Drops any key pressed during the title so it cannot act on the menu's first update.
		pressedKeys = 0;
	}

	private final void drawTitleScreen() {
		graphics.setColor(0xffffff);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		titleSprite.draw(graphics, directGraphics);
	}

	/**
	 * Advances the title animation each update and moves to the menu once
	 * titleSprite.hasPendingLoops() is true.
	 */
	private final void updateTitle() {
		refresh();
		titleSprite.updateFrame();
		if (titleSprite.hasPendingLoops()) {
			changeScreen(1);
		}
	}

	private final void loadMenu() {
		if (menuSprite == null) {
			menuSprite = new SpriteAnimation();
			menuSprite.loadFromResource("/ui.bin", 1);
		}
	}

	private final void unloadMenu() {
		if (menuSprite != null) {
			menuSprite = null;
		}
	}

	/**
	 * Menu entries 0 to 4 lead to character select, rankings, help, credits and exit. Help and
	 * credits block here until the back flag is seen.
	 */
	private final void handleMenuSelect(int n) {
		switch (n) {
			case 0:
				changeScreen(9);
				break;

			case 1:
				changeScreen(6);
				break;

			case 2:
				runHelpScroll();
				break;

			case 3:
				runCreditsScroll();
				break;

			case 4:
				exitRequested = true;
				break;
		}
	}

	private final void updateMenu() {
		// Reads and clears the latest press, so one press moves the cursor one step. Flags 1 or
		// 4096 confirm, 64 or 32 go to the next entry, and 256 or 16 go to the previous one.
		int n = pressedKeys;
		pressedKeys = 0;
		if ((n & 1) != 0 || (n & 0x1000) != 0) {
			handleMenuSelect(menuIndex);
		} else if ((n & 0x40) != 0 || (n & 0x20) != 0) {
			if (menuIndex < 4) {
				menuIndex++;
			}
		} else if ((n & 0x100) != 0 || (n & 0x10) != 0) {
			if (menuIndex > 0) {
				menuIndex--;
			}
		}
		refresh();
	}

	private final void drawMenu() {
		// The menu is drawn during paint, so the particle positions below advance once per
		// repaint, not once per update.
		graphics.setColor(10469674);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		menuSprite.setAction(1);
		for (int i = 0; i < particles.length; i++) {
			menuSprite.drawFrame(graphics, directGraphics, particles[i][0], particles[i][1]);
			// Example: a particle drawn at y 122 moves to 125 and then 128. After it is drawn at
			// 128 it becomes 131, which is past the height, so it wraps to 0.
			particles[i][1] = particles[i][1] + 3;
			if (particles[i][1] > canvasHeight) {
				particles[i][1] = 0;
			}
		}
		menuSprite.setAction(0);
		menuSprite.drawFrame(graphics, directGraphics, canvasWidth >> 1, canvasHeight >> 1);
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		// Anchor 17 is Graphics.HCENTER | Graphics.TOP, which centres the entry's name on x 64.
		graphics.drawString(menuItems[menuIndex], canvasWidth >> 1, 97, 17);
	}

	/**
	 * Blocks until the back flag 8192 is seen and scrolls on each pass, with no delay but the
	 * repaint. heldKeys is combined with pressedKeys, so holding a key keeps scrolling.
	 */
	private final void runCreditsScroll() {
		int n = subState;
		creditScrollPos = 0;
		creditLines[1] = "版本：" + midlet.getAppProperty("MIDlet-Version");
		subState = 3;
		int n2 = 0;
		do {
			// The break tests the previous pass's keys, so the first pass always runs and draws
			// the credits once before any exit.
			if ((n2 & 0x2000) != 0) {
				break;
			}
			n2 = heldKeys | pressedKeys;
			pressedKeys = 0;
			if ((n2 & 0x100) != 0) {
				if (creditScrollPos > 0) {
					creditScrollPos--;
				}
			} else if ((n2 & 0x40) != 0) {
				// Seven lines are shown, so the last start is length - 7, which is 22 for 29
				// lines.
				if (creditScrollPos < creditLines.length - 7) {
					creditScrollPos++;
				}
			}
			refresh();
		} while (true);
		// Puts back the overlay that was active before, so drawScreen stops drawing the credits.
		subState = n;
	}

	private final void drawCreditsScreen() {
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(0xffffff);
		for (int i = 0; i < 7; i++) {
			// Rows start at y 6 and step by 14, so the seventh line is at y 90, above the key
			// hints at y 110.
			graphics.drawString(creditLines[creditScrollPos + i], canvasWidth >> 1, 6 + i * 14, 17);
		}
		graphics.drawString("上/上翻 下/下翻", 5, 110, 0);
		graphics.drawString("返回", 101, 110, 0);
	}

	/**
	 * The same blocking scroll as runCreditsScroll, over helpLines; both the menu and the pause
	 * menu open it.
	 */
	private final void runHelpScroll() {
		int n = subState;
		helpScrollPos = 0;
		subState = 1;
		int n2 = 0;
		do {
			if ((n2 & 0x2000) != 0) {
				break;
			}
			n2 = heldKeys | pressedKeys;
			pressedKeys = 0;
			if ((n2 & 0x100) != 0) {
				if (helpScrollPos > 0) {
					helpScrollPos--;
				}
			} else if ((n2 & 0x40) != 0) {
				if (helpScrollPos < helpLines.length - 7) {
					helpScrollPos++;
				}
			}
			refresh();
		} while (true);
		// Puts back the previous overlay, so help opened from the pause menu returns to subState
		// 2.
		subState = n;
	}

	private final void drawHelpScreen() {
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(0xffffff);
		for (int i = 0; i < 7; i++) {
			graphics.drawString(helpLines[helpScrollPos + i], 5, 6 + i * 14, 0);
		}
		graphics.drawString("上/上翻 下/下翻", 5, 110, 0);
		graphics.drawString("返回", 101, 110, 0);
	}

	/**
	 * roundTimer gives 16 updates during which keys are ignored and nothing is repainted.
	 */
	private final void loadRankScreen() {
		roundTimer = 16;
		// Reloaded on every visit so that a score saved just before is shown.
		rankings = loadRankings();
		if (rankSprite == null) {
			rankSprite = new SpriteAnimation();
			rankSprite.loadFromResource("/ui.bin", 5);
		}
	}

	private final void unloadRankScreen() {
		if (rankSprite != null) {
			rankSprite = null;
		}
	}

	private final void updateRankScreen() {
		if (roundTimer > 0) {
			roundTimer--;
		} else {
			// pressedKeys keeps its flag after release while keyReleased clears heldKeys, so this
			// fires once a key has been pressed and then released.
			if (heldKeys == 0 && pressedKeys != 0) {
				changeScreen(1);
				pressedKeys = 0;
			}
			refresh();
		}
	}

	private final void drawRankScreen() {
		graphics.setColor(10469674);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(5460044);
		graphics.drawRect(4, 9, 120, 115);
		graphics.setColor(9669761);
		graphics.drawRect(3, 8, 120, 115);
		graphics.setColor(10469674);
		graphics.drawLine(42, 8, 84, 8);
		graphics.drawLine(43, 9, 85, 9);
		graphics.setColor(0xffffff);
		graphics.drawString("排行榜", canvasWidth >> 1, 2, 17);
		String str;
		for (int i = 0; i < 4; i++) {
			graphics.setColor(0xffffff);
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			// Scores are padded to five digits and written after a fixed "000", so 900 is shown as
			// 00000900.
			str = String.valueOf(rankings[i][1]);
			while (str.length() < 5) {
				str = "0" + str;
			}
			graphics.drawString((i + 1) + "..........................000" + str, 12, 27 + i * 26, 0);
			graphics.setColor(9669761);
			graphics.drawRect(23, 16 + i * 26, 19, 19);
			graphics.setColor(0x000000);
			graphics.drawLine(43, 18 + i * 26, 43, 36 + i * 26);
			graphics.drawLine(25, 36 + i * 26, 43, 36 + i * 26);
			// The row's role index picks the rank sprite action drawn in the icon box.
			rankSprite.setAction(rankings[i][0]);
			rankSprite.drawFrame(graphics, directGraphics, 24, 17 + i * 26);
		}

	}

	/**
	 * Record 1 holds four pairs of big-endian ints, role then score, in rank order. Rows of zeros
	 * are returned when the store has no record or reading fails.
	 */
	private final int[][] loadRankings() {
		int rank[][] = new int[4][2];
		try {
			RecordStore rs = RecordStore.openRecordStore("Samurai40", true);
			if (rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(data));
				for (int i = 0; i < 4; i++) {
					rank[i][0] = inputStream.readInt();
					rank[i][1] = inputStream.readInt();
				}
				inputStream.close();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rank;
	}

	/**
	 * Inserts above the first entry with a strictly lower score, so a tie ranks below the older
	 * score and a score no higher than the fourth is dropped. Example: with 1000, 900, 800, 700 a
	 * score of 850 gives insertIndex 2, and the list becomes 1000, 900, 850, 800.
	 */
	private final void insertRanking(int roleIndex, int score) {
		int[][] ranks = loadRankings();
		int insertIndex = -1;
		for (int i = 0; i < 4; i++) {
			if (score > ranks[i][1]) {
				insertIndex = i;
				break;
			}
		}
		if (insertIndex != -1) {
			// Moves rows from index 2 down to insertIndex one place lower. This overwrites row 3,
			// dropping the old fourth entry.
			for (int i = 2; i >= insertIndex; i--) {
				ranks[i + 1][0] = ranks[i][0];
				ranks[i + 1][1] = ranks[i][1];
			}
			ranks[insertIndex][0] = roleIndex;
			ranks[insertIndex][1] = score;
			try {
				RecordStore rs = RecordStore.openRecordStore("Samurai40", true);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				for (int i = 0; i < 4; i++) {
					dos.writeInt(ranks[i][0]);
					dos.writeInt(ranks[i][1]);
				}
				byte[] data = baos.toByteArray();
				// Writes record 1, creating it with addRecord when the store is still empty.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(data, 0, data.length);
				} else {
					rs.setRecord(1, data, 0, data.length);
				}
				rs.closeRecordStore();
				dos.close();
				baos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds defaults of role 0 with scores 1000, 900, 800 and 700 (100 * (10 - i)) and adds them
	 * only when the store has no records, so saved scores stay.
	 */
	private final void initRankings() {
		int ranks[][] = new int[4][2];
		for (int i = 0; i < 4; i++) {
			ranks[i][0] = 0;
			ranks[i][1] = 100 * (10 - i);
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("Samurai40", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < 4; i++) {
				dos.writeInt(ranks[i][0]);
				dos.writeInt(ranks[i][1]);
			}
			byte[] data = baos.toByteArray();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
			dos.close();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills from corner (x1, y1) to (x2, y2) with one pixel value in DirectGraphics 4444 ARGB
	 * format. It writes a row of x2 − x1 + 1 pixels at a time under a clip of x2 − x1 by y2 − y1.
	 */
	private final void fillPixelRect(int x1, int y1, int x2, int y2, short argb) {
		graphics.setClip(x1, y1, x2 - x1, y2 - y1);
		short[] row = new short[x2 - x1 + 1];
		for (int i = x2 - x1; i >= 0; i--) {
			row[i] = argb;
		}
		for (int i = 0; i < y2 - y1 + 1; i++) {
			directGraphics.drawPixels(row, true, 0, x2 - x1 + 1, x1, y1 + i, x2 - x1 + 1, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		}
	}

	/**
	 * Resets the cursor, portrait position and bars each time the screen opens; aiRole -1 means no
	 * opponent has been chosen yet.
	 */
	private void loadSelectScreen() {
		fighterX = 103;
		fighterY = 45;
		aiRole = -1;
		selectIndex = 0;
		selectState = 0;
		overlayHeight = 20;
		if (arenaSprite == null) {
			arenaSprite = new SpriteAnimation();
			arenaSprite.loadFromResource("/ui.bin", 5);
		}
		arenaSprite.x = canvasWidth >> 1;
		arenaSprite.y = canvasHeight >> 1;
		arenaSprite.facing = 1;
		if (portraitSprite == null) {
			portraitSprite = new SpriteAnimation();
			portraitSprite.loadFromResource("/ui.bin", 6);
		}
		portraitSprite.facing = 1;
	}

	private void unloadSelectScreen() {
		if (arenaSprite != null) {
			arenaSprite = null;
		}
		if (portraitSprite != null) {
			portraitSprite = null;
		}
	}

	// Character select: moves the cursor over the portrait grid (slots 1 and 5 are skipped),
	// then slides the grid away and starts the fight.
	private void updateSelectScreen() {
		// Reads and clears the latest press so each press acts once.
		int n = pressedKeys;
		pressedKeys = 0;
		switch (selectState) {
			case 0:
				// Left and right step over slot 1: from slot 2 left reaches 0, from 0 right
				// reaches 2, and right runs on from slot 2 to slot 3 and stops at 4.
				if ((n & 0x10) != 0) {
					if (selectIndex > 0) {
						selectIndex--;
						if (selectIndex == 1) {
							selectIndex--;
						}
					}
				} else if ((n & 0x20) != 0) {
					if (selectIndex < 4) {
						selectIndex++;
						if (selectIndex == 1) {
							selectIndex++;
						}
					}
				} else if ((n & 0x40) != 0) {
					// Down maps 0 to 3 and 2 to 4 because slot 5 is not used, and up below
					// reverses this, 3 to 0 and 4 to 2.
					if (selectIndex < 3) {
						if (selectIndex == 2) {
							selectIndex = 4;
						} else {
							selectIndex += 3;
						}
					}
				} else if ((n & 0x100) != 0) {
					if (selectIndex > 2) {
						if (selectIndex == 4) {
							selectIndex -= 2;
						} else {
							selectIndex -= 3;
						}
					}
				} else if ((n & 0x1001) != 0) {
					if (selectIndex != 1 && selectIndex != 5) {
						selectState = 1;
						shiftX = 0;
					}
				} else if ((n & 0x2000) != 0) {
					changeScreen(1);
				}
				refresh();
				break;

			case 1:
				// The exit animation blocks inside one update. The bars shrink by 1 per repaint,
				// the slots slide 200 px in steps of 5, the portrait moves up and then left, and
				// the bars grow to 70 before the fight loads.
				while (overlayHeight > 0) {
					refresh();
					overlayHeight--;
				}
				shiftX = 0;
				while (shiftX < 200) {
					refresh();
					shiftX += 5;
				}
				while (fighterY > 16) {
					refresh();
					fighterY -= 5;
				}
				// The 5 px steps can overshoot, so the target is set exactly afterwards: fighterY
				// goes 45, 40 and on down to 15, then is set to 16.
				fighterY = 16;
				while (fighterX > 23) {
					refresh();
					fighterX -= 5;
				}
				fighterX = 23;
				while (overlayHeight < 70) {
					refresh();
					overlayHeight += 5;
				}
				// selectIndex survives the screen change and becomes the player's role in
				// loadFight.
				changeScreen(2);
				break;

			case 2:
				if ((n & 0x2000) != 0) {
					changeScreen(1);
				}
				break;
		}
	}

	/**
	 * arenaSprite action 6 is the backdrop. In phase 0 the slots are drawn in place with the bars
	 * and labels; in phase 1 they are shifted left by shiftX.
	 */
	private void drawSelectScreen() {
		drawSelectBackground();
		arenaSprite.setAction(6);
		arenaSprite.drawFrame(graphics, directGraphics, canvasWidth >> 1, canvasHeight >> 1);
		switch (selectState) {
			case 0:
				graphics.setColor(0x000000);
				graphics.setClip(0, 0, canvasWidth, canvasHeight);
				graphics.fillRect(0, 0, canvasWidth, overlayHeight);
				graphics.fillRect(0, canvasHeight - overlayHeight, canvasWidth, overlayHeight);
				graphics.setColor(0xffffff);
				graphics.drawString("选择人物", canvasWidth >> 1, 6, 17);
				graphics.drawString("确定", 2, 114, 0);
				graphics.drawString("取消", 102, 114, 0);
				for (int i = 0; i < 6; i++) {
					if (i != 1 && i != 5) {
						short n = selectPositions[i][0];
						short n2 = selectPositions[i][1];
						arenaSprite.setAction(i);
						arenaSprite.drawFrame(graphics, directGraphics, n, n2);
						graphics.setColor(9669761);
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
						graphics.drawRect(n - 1, n2 - 1, 19, 19);
						graphics.setColor(5046272);
						graphics.drawLine(n + 1, n2 + 19, n + 19, n2 + 19);
						graphics.drawLine(n + 19, n2 + 1, n + 19, n2 + 19);
						// The slot's 19 by 19 inner area is then covered with fillPixelRect.
						fillPixelRect(n, n2, n + 18, n2 + 18, (short) 0x0888);
					}
				}
				// The cursor frame sits one pixel up and left of the selected slot.
				drawSelectCursor(selectPositions[selectIndex][0] - 1, selectPositions[selectIndex][1] - 1);
				portraitSprite.setAction(selectIndex);
				portraitSprite.drawAt(graphics, fighterX, fighterY);
				portraitSprite.drawFrame(graphics, directGraphics, fighterX, fighterY);
				break;

			case 1:
				for (int i = 0; i < 6; i++) {
					if (i != 1 && i != 5) {
						// While sliding, the selected slot keeps its blinking cursor and no slot
						// is covered with fillPixelRect.
						int n = selectPositions[i][0] - shiftX;
						short n2 = selectPositions[i][1];
						arenaSprite.setAction(i);
						arenaSprite.drawFrame(graphics, directGraphics, n, n2);
						graphics.setColor(9669761);
						graphics.setClip(0, 0, canvasWidth, canvasHeight);
						if (selectIndex == i) {
							drawSelectCursor(n - 1, n2 - 1);
						} else {
							graphics.drawRect(n - 1, n2 - 1, 19, 19);
						}
						graphics.setColor(5046272);
						graphics.drawLine(n + 1, n2 + 19, n + 19, n2 + 19);
						graphics.drawLine(n + 19, n2 + 1, n + 19, n2 + 19);
					}
				}
				portraitSprite.setAction(selectIndex);
				portraitSprite.drawAt(graphics, fighterX, fighterY);
				portraitSprite.drawFrame(graphics, directGraphics, fighterX, fighterY);
				break;
		}
	}

	private void drawSelectBackground() {
		int n = 0;
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		// Each band starts where the previous one ended, so the order of bgBands is the
		// top-to-bottom order.
		for (int i = 0; i < bgBands.length; i++) {
			graphics.setColor(bgBands[i][0]);
			graphics.fillRect(0, n, canvasWidth, bgBands[i][1]);
			n += bgBands[i][1];
		}
	}

	/**
	 * The colour alternates between white and black on every call, which is once per repaint, so
	 * the cursor blinks at the paint rate.
	 */
	private void drawSelectCursor(int x, int y) {
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(11895351);
		flickerTimer = (flickerTimer < 0) ? 12 : (flickerTimer - 4);
		if (flickerOn) {
			graphics.setColor(0xffffff);
		} else {
			graphics.setColor(0x000000);
		}
		flickerOn = !flickerOn;
		graphics.drawRect(x, y, 19, 19);
	}

	/**
	 * Blocks the fight update until the player leaves. Cursor 0 resumes, 1 opens help, and 2 quits
	 * to the main menu; the back flag 8192 also resumes. Only pressedKeys is read, so each press
	 * moves the cursor one step.
	 */
	private final void runPauseMenu() {
		int n = subState;
		pauseCursor = 0;
		subState = 2;
		int n2 = 0;
		do {
			int n3 = pressedKeys;
			pressedKeys = 0;
			if ((n3 & 0x100) != 0) {
				if (pauseCursor > 0) {
					pauseCursor--;
				}
			} else if ((n3 & 0x40) != 0) {
				if (pauseCursor < 2) {
					pauseCursor++;
				}
			} else if ((n3 & 0x2000) != 0) {
				subState = n;
				return;
			} else if ((n3 & 0x1001) != 0) {
				switch (pauseCursor) {
					case 0:
						subState = n;
						return;

					case 1:
						runHelpScroll();
						break;

					case 2:
						// subState is cleared before leaving so the pause overlay is not drawn
						// over the main menu.
						subState = 0;
						// changeScreen frees the fight sprites here; updateFighting returns right
						// after runPauseMenu so it does not touch them.
						changeScreen(1);
						return;
				}
			}
			refresh();
		} while (true);
	}

	private final void drawPauseMenu() {
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(6429952);
		graphics.fillRect(35, 34, 57, 43);
		graphics.setColor(0x000000);
		graphics.drawRect(33, 32, 60, 46);
		graphics.drawRect(34, 33, 58, 44);
		graphics.setColor(16741637);
		graphics.drawLine(36, 32, 90, 32);
		graphics.drawLine(36, 78, 90, 78);
		graphics.drawLine(33, 35, 33, 75);
		graphics.drawLine(93, 35, 93, 75);
		// The highlight row sits at 36 + 13 * cursor, matching the entries drawn at y 37, 50 and
		// 63.
		graphics.fillRect(35, 36 + pauseCursor * 13, 57, 13);
		graphics.setColor(0xffffff);
		graphics.drawString("返回游戏", 40, 37, 0);
		graphics.drawString("游戏帮助", 40, 50, 0);
		graphics.drawString("退出游戏", 40, 63, 0);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 115, canvasWidth, 14);
		graphics.setColor(0xffffff);
		graphics.drawString("确定", 10, 115, 0);
		graphics.drawString("返回", 96, 115, 0);
	}

	/**
	 * Sets up a run of up to eight matches for the role in selectIndex.
	 */
	private final void loadFight() {
		if (playerSprite == null) {
			playerSprite = new SpriteAnimation();
			playerSprite.loadFromResource("/role.bin", selectIndex);
		}
		// Only roles other than 1, 2 and 5 get a partner object from obj.bin. ownerRole is set
		// before loading, and the partner is parked at (-100, -100), off screen, until used.
		if (selectIndex != 1 && selectIndex != 2 && selectIndex != 5) {
			if (playerPartner == null) {
				playerPartner = new SpriteAnimation();
				playerPartner.ownerRole = playerSprite.resourceIndex;
				playerPartner.loadFromResource("/obj.bin", selectIndex);
			}
			playerPartner.x = playerPartner.y = -100;
		}
		playerSprite.fightScore = 0;
		playerSprite.timeBonus = 0;
		playerSprite.healthBonus = 0;
		if (stageOrder != null) {
			stageOrder = null;
		}
		// Three 0s, three 1s and two 2s, shuffled in place: each step swaps position i - 1 with a
		// random index from 0 to i - 1.
		stageOrder = new short[8];
		stageOrder[0] = 0;
		stageOrder[1] = 1;
		stageOrder[2] = 2;
		stageOrder[3] = 0;
		stageOrder[4] = 1;
		stageOrder[5] = 2;
		stageOrder[6] = 0;
		stageOrder[7] = 1;
		for (int i = 8; i > 0; i--) {
			// abs of nextInt() % i lies in 0 to i - 1, because the remainder's magnitude is below
			// i.
			int n = abs(random.nextInt() % i);
			short n2 = stageOrder[i - 1];
			stageOrder[i - 1] = stageOrder[n];
			stageOrder[n] = n2;
		}
		if (roundOrder != null) {
			roundOrder = null;
		}
		roundOrder = new short[4];
		roundOrder[0] = 3;
		roundOrder[1] = 4;
		roundOrder[2] = 0;
		roundOrder[3] = 2;
		// The loop runs only for i = 3 and 2, so it permutes the first three entries (roles 3, 4
		// and 0) and role 2 stays last. With roundIndex % 4, matches 3 and 7 are always against
		// role 2.
		for (int i = 3; i > 1; i--) {
			int n3 = abs(random.nextInt() % i);
			short n4 = roundOrder[i - 1];
			roundOrder[i - 1] = roundOrder[n3];
			roundOrder[n3] = n4;
		}
		roundIndex = 0;
		totalScore = 0;
		if (hudSprite == null) {
			hudSprite = new SpriteAnimation();
			hudSprite.loadFromResource("/ui.bin", 7);
		}
		if (effectSprite == null) {
			effectSprite = new SpriteAnimation();
			effectSprite.loadFromResource("/ui.bin", 8);
			// Frame 1 is set at load. startRound sets frame 0, which hides the effect until a hit
			// sets 1 again.
			effectSprite.setFrame(1);
			effectSprite.facing = 1;
		}
		setBattleState(0);
	}

	/**
	 * Frees every fight sprite when the fight screen is left, whether after a lost match, after
	 * the result or from the pause menu.
	 */
	private final void unloadFight() {
		if (playerPartner != null) {
			playerPartner = null;
		}
		if (playerSprite != null) {
			playerSprite = null;
		}
		if (stageIcon != null) {
			stageIcon = null;
		}
		if (hudSprite != null) {
			hudSprite = null;
		}
		if (enemySprite != null) {
			enemySprite = null;
		}
		if (enemyPartner != null) {
			enemyPartner = null;
		}
		if (effectSprite != null) {
			effectSprite = null;
		}
	}

	/**
	 * Runs the old state's leave hook and then the new state's enter hook, like changeScreen. The
	 * leave hooks receive the new state, but none shown here reads it.
	 */
	private final void setBattleState(int n) {
		switch (gameState) {
			case 0:
				leaveFightReady(n);
				break;

			case 1:
				leaveIntro(n);
				break;

			case 2:
				leaveCountdown(n);
				break;

			case 3:
				leaveFighting(n);
				break;

			case 4:
				leaveRoundEnd(n);
				break;

			case 5:
				leaveMatchEnd(n);
				break;

			case 6:
				leaveResult(n);
				break;
		}
		System.gc();
		gameState = n;
		switch (gameState) {
			case 0:
				enterFightReady();
				break;

			case 1:
				enterIntro();
				break;

			case 2:
				startRound();
				break;

			case 3:
				clearInput();
				break;

			case 4:
				decideRound();
				break;

			case 5:
				enterMatchEnd();
				break;

			case 6:
				enterResult();
				break;

		}
	}

	private final void leaveCountdown(int n) {
	}

	private final void leaveFighting(int n) {
	}

	private final void leaveRoundEnd(int n) {
	}

	/**
	 * Frees the opponent's sprites and the HUD between matches and banks this match's fightScore;
	 * leaveIntro loads them again for the next opponent.
	 */
	private final void leaveMatchEnd(int n) {
		if (enemyPartner != null) {
			enemyPartner = null;
		}
		if (hudSprite != null) {
			hudSprite = null;
		}
		if (enemySprite != null) {
			enemySprite = null;
		}
		if (stageIcon != null) {
			stageIcon = null;
		}
		totalScore += playerSprite.fightScore;
	}

	private final void leaveResult(int n) {
		if (arenaSprite != null) {
			arenaSprite = null;
		}
		if (portraitSprite != null) {
			portraitSprite = null;
		}
	}

	/**
	 * roundOrder holds four roles, so matches 4 to 7 repeat the order of matches 0 to 3.
	 */
	private final void enterFightReady() {
		roundTimer = 20;
		aiRole = roundOrder[roundIndex % 4];
	}

	private final void leaveFightReady(int n) {
		// Clears the per-match score fields before the intro, so the match score panel starts from
		// zero.
		winMargin = 0;
		playerSprite.fightScore = 0;
		playerSprite.timeBonus = 0;
		playerSprite.healthBonus = 0;
	}

	/**
	 * Reloads the portrait sprites the intro draws, which the select screen's unload or the
	 * previous intro's leave hook freed.
	 */
	private final void enterIntro() {
		if (arenaSprite == null) {
			arenaSprite = new SpriteAnimation();
			arenaSprite.loadFromResource("/ui.bin", 5);
		}
		if (portraitSprite == null) {
			portraitSprite = new SpriteAnimation();
			portraitSprite.loadFromResource("/ui.bin", 6);
		}
		overlayHeight = 0;
	}

	private final void leaveIntro(int n) {
		// The player's round wins and meter counter restart for each match, and the enemy sprite
		// is created anew below.
		playerSprite.roundWins = 0;
		playerSprite.counter = 0;
		if (portraitSprite != null) {
			portraitSprite = null;
		}
		if (arenaSprite != null) {
			arenaSprite = null;
		}
		if (enemySprite != null) {
			enemySprite = null;
		}
		System.gc();
		if (enemySprite == null) {
			enemySprite = new SpriteAnimation();
		}
		System.gc();
		// A mirror match shares the player's frames and boxes instead of loading them again. The draw
		// methods then paint the enemy with playerSprite.image whenever the two resourceIndex
		// values match.
		if (aiRole == playerSprite.resourceIndex) {
			enemySprite.resourceIndex = aiRole;
			enemySprite.frameTick = playerSprite.frameTick;
			enemySprite.frames = playerSprite.frames;
			enemySprite.boxes = playerSprite.boxes;
		} else {
			enemySprite.loadFromResource("/role.bin", aiRole);
		}
		System.gc();
		if (stageIcon == null) {
			stageIcon = new SpriteAnimation();
			// stageOrder values 0 to 2 make this ui.bin entry 2, 3 or 4, the same values the fight
			// draw methods compare stageIcon.resourceIndex against.
			stageIcon.loadFromResource("/ui.bin", 2 + stageOrder[roundIndex]);
		}
		System.gc();
		if (hudSprite == null) {
			hudSprite = new SpriteAnimation();
			hudSprite.loadFromResource("/ui.bin", 7);
		}
		System.gc();
		// Only opponents other than roles 1, 2 and 5 get a partner, parked off screen like the
		// player's.
		if (aiRole != 1 && aiRole != 2 && aiRole != 5) {
			if (enemyPartner == null) {
				enemyPartner = new SpriteAnimation();
				enemyPartner.loadFromResource("obj.bin", aiRole);
			}
			enemyPartner.ownerRole = enemySprite.resourceIndex;
			enemyPartner.x = enemyPartner.y = -100;
		}
	}

	/**
	 * Resets both fighters for a round: player at x 20 with facing 1, enemy at x 108 with facing
	 * -1, both at health 100, clock at 99, and 20 countdown updates in roundTimer. Round wins are
	 * kept.
	 */
	private final void startRound() {
		overlayHeight = 0;
		roundTimeLeft = 99;
		tickCounter = 0;
		roundTimer = 20;
		roundResult = 0;
		playerSprite.facing = 1;
		playerSprite.x = 20;
		playerSprite.y = 0;
		playerSprite.yOffset = 110;
		playerSprite.health = 100;
		enemySprite.facing = -1;
		enemySprite.x = 108;
		enemySprite.y = 0;
		enemySprite.yOffset = 110;
		enemySprite.health = 100;
		playerSprite.changeAction(0, false);
		enemySprite.changeAction(0, false);
		effectSprite.setFrame(0);
		if (playerPartner != null) {
			playerPartner.setAction(0);
		}
		if (enemyPartner != null) {
			enemyPartner.setAction(0);
		}
	}

	/**
	 * Entering the fighting state drops keys pressed or held during the countdown, so fighters
	 * move only on fresh input.
	 */
	private final void clearInput() {
		pressedKeys = 0;
		heldKeys = 0;
	}

	/**
	 * Compares health only, so a time-out goes to whoever has more left. Example: enemy 30 against
	 * player 55 gives the player the round.
	 */
	private final void decideRound() {
		overlayHeight = 0;
		roundTimer = 20;
		if (enemySprite.health > playerSprite.health) {
			enemySprite.roundWins++;
			roundResult = 2;
			enemySprite.changeAction(17, true);
			if (playerSprite.health > 0) {
				playerSprite.changeAction(18, true);
			} else {
				playerSprite.changeAction(16, true);
			}
		} else if (enemySprite.health < playerSprite.health) {
			// A win on full health adds both bonuses twice. With 37 left on the clock that is
			// timeBonus +74 and healthBonus +200, whereas a win on 60 health gives +37 and +60.
			if (playerSprite.health == 100) {
				playerSprite.timeBonus += roundTimeLeft;
				playerSprite.healthBonus += playerSprite.health;
			}
			playerSprite.timeBonus += roundTimeLeft;
			playerSprite.healthBonus += playerSprite.health;
			playerSprite.roundWins++;
			roundResult = 1;
			playerSprite.changeAction(17, true);
			if (enemySprite.health > 0) {
				enemySprite.changeAction(18, true);
			} else {
				enemySprite.changeAction(16, true);
			}
		} else {
			// A draw adds to neither fighter's roundWins.
			roundResult = 3;
			if (enemySprite.health > 0) {
				enemySprite.changeAction(18, true);
			} else {
				enemySprite.changeAction(16, true);
			}
			if (playerSprite.health > 0) {
				playerSprite.changeAction(18, true);
			} else {
				playerSprite.changeAction(16, true);
			}
		}
	}

	/**
	 * The match score stays on screen for 30 updates before the next match.
	 */
	private final void enterMatchEnd() {
		roundTimer = 30;
	}

	/**
	 * Reloads the arena and portrait sprites for the ending screen.
	 */
	private final void enterResult() {
		roundTimer = 30;
		if (arenaSprite != null) {
			arenaSprite = null;
		}
		if (portraitSprite != null) {
			portraitSprite = null;
		}
		System.gc();
		if (arenaSprite == null) {
			arenaSprite = new SpriteAnimation();
			arenaSprite.loadFromResource("/ui.bin", 5);
		}
		if (portraitSprite == null) {
			portraitSprite = new SpriteAnimation();
			portraitSprite.loadFromResource("/ui.bin", 6);
		}
	}

	private final void updateBattleState() {
		System.gc();
		switch (gameState) {
			case 0:
				beginIntro();
				break;

			case 1:
				runIntro();
				break;

			case 2:
				updateCountdown();
				break;

			case 3:
				updateFighting();
				break;

			case 4:
				updateRoundEnd();
				break;

			case 5:
				updateMatchEnd();
				break;

			case 6:
				updateResult();
				break;

		}
	}

	/**
	 * Plays the player's animation for 30 updates, then saves totalScore, which by now includes
	 * the last match, and shows the rankings.
	 */
	private final void updateResult() {
		refresh();
		if (playerSprite.hasPendingLoops()) {
			playerSprite.changeAction(0, true);
		}
		playerSprite.updateFrame();
		if (roundTimer > 0) {
			roundTimer--;
		} else {
			pressedKeys = 0;
			heldKeys = 0;
			insertRanking(selectIndex, totalScore);
			changeScreen(6);
		}
	}

	/**
	 * State 0 lasts one update: its enter hook picked the opponent, and this moves on to the
	 * intro.
	 */
	private final void beginIntro() {
		setBattleState(1);
	}

	/**
	 * Blocks for the whole intro. The opponent portrait slides from x 128 in steps of 5 until x is
	 * 91 or less, giving 8 repaints and ending at 88; then a one-second pause follows, and the
	 * bars close to 70.
	 */
	private final void runIntro() {
		introY = 45;
		for (introX = canvasWidth; introX > 91; introX -= 5) {
			refresh();
		}
		try {
			Thread.sleep(1000L);
		} catch (Exception ex) {
		}
		overlayHeight = 0;
		while (overlayHeight < 70) {
			refresh();
			overlayHeight += 5;
		}
		setBattleState(2);
	}

	/**
	 * roundTimer falls from 20 to 0 over 20 updates, and the 21st update enters the fighting
	 * state.
	 */
	private final void updateCountdown() {
		playerSprite.updateFrame();
		enemySprite.updateFrame();
		if (playerSprite.hasPendingLoops()) {
			playerSprite.changeAction(0, true);
		}
		if (enemySprite.hasPendingLoops()) {
			enemySprite.changeAction(0, true);
		}
		if (roundTimer <= 0) {
			setBattleState(3);
		} else {
			roundTimer--;
		}
		if (playerPartner != null) {
			// A role 3 partner rides 10 px behind its fighter and 40 px above yOffset, turned the
			// same way.
			if (playerSprite.resourceIndex == 3) {
				playerPartner.setAction(0);
				playerPartner.x = playerSprite.x - playerSprite.facing * 10;
				playerPartner.y = playerSprite.yOffset - 40;
				playerPartner.facing = playerSprite.facing;
				playerPartner.updateFrame();
			}
		}
		if (enemyPartner != null) {
			if (enemySprite.resourceIndex == 3) {
				enemyPartner.setAction(0);
				enemyPartner.x = enemySprite.x - enemySprite.facing * 10;
				enemyPartner.y = enemySprite.yOffset - 40;
				enemyPartner.facing = enemySprite.facing;
				enemyPartner.updateFrame();
			}
		}
		refresh();
	}

	/**
	 * Parks both partners off screen and resets them while the round result is shown.
	 */
	private final void updateRoundEnd() {
		if (playerPartner != null) {
			playerPartner.setFrame(0);
			playerPartner.timer = 0;
			playerPartner.repeats = 0;
			playerPartner.x = playerPartner.y = -100;
		}
		if (enemyPartner != null) {
			enemyPartner.setFrame(0);
			enemyPartner.timer = 0;
			enemyPartner.repeats = 0;
			enemyPartner.x = enemyPartner.y = -100;
		}
		playerSprite.updateFrame();
		enemySprite.updateFrame();
		if (roundTimer > 0) {
			roundTimer--;
			refresh();
		} else {
			// A lead of 2, or three decisive rounds, ends the match (2-0
			// or 2-1), while 1-1 plays on. A draw adds to neither side, so it does not count
			// toward the three.
			winMargin = abs(playerSprite.roundWins - enemySprite.roundWins);
			if (winMargin >= 2 || playerSprite.roundWins + enemySprite.roundWins >= 3) {
				setBattleState(5);
			} else {
				// Bars close before the next round, then state 2 runs startRound again.
				while (overlayHeight < 70) {
					refresh();
					overlayHeight += 5;
				}
				setBattleState(2);
			}
		}
	}

	/**
	 * A lost match ends the run at once and saves the score. leaveMatchEnd does not run on this
	 * path, so totalScore holds only the matches already won. A won match waits 30 updates, then
	 * goes to the next opponent or, after the eighth, to the result.
	 */
	private final void updateMatchEnd() {
		if (roundTimer <= 0 || playerSprite.roundWins < 2) {
			if (playerSprite.roundWins < 2) {
				pressedKeys = 0;
				heldKeys = 0;
				insertRanking(selectIndex, totalScore);
				changeScreen(6);
			} else {
				roundIndex++;
				if (roundIndex > 7) {
					setBattleState(6);
				} else {
					setBattleState(0);
				}
			}
		} else {
			roundTimer--;
			refresh();
		}
	}

	/**
	 * Flag 4096 opens the pause menu, which blocks until closed. The method then returns so no
	 * fight step runs after the menu may have closed the fight.
	 */
	private final void updateFighting() {
		if ((pressedKeys & 0x1000) != 0) {
			pressedKeys = 0;
			refresh();
			runPauseMenu();
			return;
		}
		// The round can end only when both fighters are at y 0 and neither is in category 2 or 4.
		boolean canEnd = playerSprite.category != 4 && enemySprite.category != 4;
		if (playerSprite.category == 2 || enemySprite.category == 2) {
			canEnd = false;
		}
		if ((roundTimeLeft <= 0 || playerSprite.health <= 0 || enemySprite.health <= 0) && playerSprite.y == 0 && enemySprite.y == 0 && canEnd) {
			if (roundTimeLeft <= 0) {
				// A clock that ran out is clamped to 0 before it becomes the time bonus.
				roundTimeLeft = 0;
			}
			setBattleState(4);
		}
		// The clock drops once every five updates and stops once either fighter has no health
		// left.
		if (tickCounter < 4) {
			tickCounter++;
		} else {
			if (roundTimeLeft > 0 && enemySprite.health > 0 && playerSprite.health > 0) {
				roundTimeLeft--;
			}
			tickCounter = 0;
		}
		// Fighters at ground level in category 0 turn to face each other on every update.
		if (playerSprite.y <= 0 && playerSprite.category == 0) {
			playerSprite.facing = (playerSprite.x <= enemySprite.x) ? 1 : -1;
		}
		if (enemySprite.y <= 0 && enemySprite.category == 0) {
			enemySprite.facing = (playerSprite.x >= enemySprite.x) ? 1 : -1;
		}
		// meterTimer, armed at 80 when counter reaches 40, counts down while the meter is full. On
		// reaching 1 the meter empties.
		if (playerSprite.meterTimer > 0 && playerSprite.counter >= 40) {
			playerSprite.meterTimer--;
		}
		if (playerSprite.meterTimer == 1 && playerSprite.counter >= 40) {
			playerSprite.counter = 0;
		}
		if (enemySprite.meterTimer > 0 && enemySprite.counter >= 40) {
			enemySprite.meterTimer--;
		}
		if (enemySprite.meterTimer == 1 && enemySprite.counter >= 40) {
			enemySprite.counter = 0;
		}
		// The player moves and resolves hits before the enemy does.
		updatePlayerAction();
		updateEnemyAi();
		if (playerSprite.getAction() == 0) {
			playerSprite.y = 0;
		}
		if (enemySprite.getAction() == 0) {
			enemySprite.y = 0;
		}
		if (effectSprite.getFrame() != 0) {
			effectSprite.updateFrame();
		}
		// When both partners are active and their attack boxes overlap strictly, both timers are
		// set to 0.
		if (enemyPartner != null && playerPartner != null && enemyPartner.getAction() != 3 && playerPartner.getAction() != 3) {
			if (playerPartner.hitActive == 1 && enemyPartner.hitActive == 1) {
				int[] playerPartnerBox = playerPartner.getAttackBox();
				int[] enemyPartnerBox = enemyPartner.getAttackBox();
				if (!(playerPartnerBox[0] >= enemyPartnerBox[2] || playerPartnerBox[1] >= enemyPartnerBox[3]) && playerPartnerBox[2] > enemyPartnerBox[0] && playerPartnerBox[3] > enemyPartnerBox[1]) {
					playerPartner.timer = 0;
					enemyPartner.timer = 0;
				}
			}
		}
		int[] playerBox = playerSprite.getHitbox();
		int[] enemyBox = enemySprite.getHitbox();
		// Pushes the enemy 3 px back against its facing when the player's hitbox reaches its near
		// edge, from either side, so the bodies do not pass through each other.
		if (playerBox[2] >= enemyBox[0] && playerBox[0] <= enemyBox[0] || playerBox[0] <= enemyBox[2] && playerBox[2] >= enemyBox[2]) {
			enemySprite.x -= enemySprite.facing * 3;
		}
		refresh();
	}

	/**
	 * Clears to black, then draws the current fight phase; state 0 has no drawer and stays black.
	 */
	private final void drawFight() {
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		switch (gameState) {
			case 1:
				drawIntro();
				break;

			case 2:
				drawStartPanel();
				break;

			case 3:
				drawFightField();
				break;

			case 4:
				drawRoundEnd();
				break;

			case 5:
				drawMatchScore();
				break;

			case 6:
				drawResult();
				break;
		}
		switch (transitionState) {
			case 1:
				drawPauseMenu();
				break;

			case 2:
				drawHelpScreen();
				break;

			case 3:
				drawTransitionBars();
				break;
		}
	}

	private final void drawIntro() {
		drawSelectBackground();
		portraitSprite.setAction(selectIndex);
		portraitSprite.drawAt(graphics, fighterX, fighterY);
		portraitSprite.drawFrame(graphics, directGraphics, fighterX, fighterY);
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		if (aiRole >= 0 && aiRole < 6) {
			portraitSprite.setAction(aiRole);
			portraitSprite.drawAt(graphics, introX, introY);
			portraitSprite.drawFrame(graphics, directGraphics, introX, introY);
		}
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.fillRect(0, 0, canvasWidth, overlayHeight);
		graphics.fillRect(0, canvasHeight - overlayHeight, canvasWidth, overlayHeight);
	}

	private final void drawStartPanel() {
		// Only stages 3 and 4 set a band colour. Stage 2 leaves the black from drawFight current,
		// so its band is black.
		if (stageIcon.resourceIndex == 3) {
			graphics.setColor(8496895);
		}
		if (stageIcon.resourceIndex == 4) {
			graphics.setColor(6129574);
		}
		graphics.fillRect(0, 25, canvasWidth, 80);
		stageIcon.drawFrame(graphics, directGraphics, canvasWidth >> 1, 115);
		playerSprite.draw(graphics, directGraphics);
		// Mirror matches draw the enemy with playerSprite.image, since leaveIntro did not load
		// images for it.
		if (enemySprite.resourceIndex != playerSprite.resourceIndex) {
			enemySprite.draw(graphics, directGraphics);
		} else {
			enemySprite.drawUsing(graphics, directGraphics, playerSprite.image);
		}
		drawHud();
		if (playerPartner != null) {
			playerPartner.draw(graphics, directGraphics);
		}
		if (enemyPartner != null) {
			enemyPartner.draw(graphics, directGraphics);
		}
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		if (stageIcon.resourceIndex == 2) {
			graphics.setColor(7746816);
		}
		if (stageIcon.resourceIndex == 3) {
			graphics.setColor(32345);
		}
		if (stageIcon.resourceIndex == 4) {
			graphics.setColor(589950);
		}
		graphics.fillRect(50, 47, 31, 15);
		if (stageIcon.resourceIndex == 2) {
			graphics.setColor(16767857);
		}
		if (stageIcon.resourceIndex == 3) {
			graphics.setColor(9240574);
		}
		if (stageIcon.resourceIndex == 4) {
			graphics.setColor(12030458);
		}
		graphics.drawRect(50, 47, 31, 15);
		graphics.setColor(0xffffff);
		graphics.drawString("开始", 66, 49, 17);
	}

	private final void drawFightField() {
		if (stageIcon.resourceIndex == 3) {
			graphics.setColor(8496895);
		}
		if (stageIcon.resourceIndex == 4) {
			graphics.setColor(6129574);
		}
		graphics.fillRect(0, 25, canvasWidth, 80);
		stageIcon.drawFrame(graphics, directGraphics, canvasWidth >> 1, 115);
		// The red fill goes under the fighters, so for one frame they appear on a red screen.
		if (flashRed) {
			graphics.setColor(0xFF0000);
			graphics.fillRect(0, 0, canvasWidth, canvasHeight);
			flashRed = false;
		}
		playerSprite.draw(graphics, directGraphics);
		if (playerSprite.resourceIndex != enemySprite.resourceIndex) {
			enemySprite.draw(graphics, directGraphics);
		} else {
			enemySprite.drawUsing(graphics, directGraphics, playerSprite.image);
		}
		drawHud();
		if (playerPartner != null) {
			playerPartner.draw(graphics, directGraphics);
		}
		if (enemyPartner != null) {
			enemyPartner.draw(graphics, directGraphics);
		}
		if (effectSprite.getFrame() != 0) {
			effectSprite.draw(graphics, directGraphics);
		}
	}

	private final void drawRoundEnd() {
		if (stageIcon.resourceIndex == 3) {
			graphics.setColor(8496895);
		}
		if (stageIcon.resourceIndex == 4) {
			graphics.setColor(6129574);
		}
		graphics.fillRect(0, 25, canvasWidth, 80);
		stageIcon.drawFrame(graphics, directGraphics, canvasWidth >> 1, 115);
		playerSprite.draw(graphics, directGraphics);
		if (playerSprite.resourceIndex != enemySprite.resourceIndex) {
			enemySprite.draw(graphics, directGraphics);
		} else {
			enemySprite.drawUsing(graphics, directGraphics, playerSprite.image);
		}
		drawHud();
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		if (stageIcon.resourceIndex == 2) {
			graphics.setColor(7746816);
		}
		if (stageIcon.resourceIndex == 3) {
			graphics.setColor(32345);
		}
		if (stageIcon.resourceIndex == 4) {
			graphics.setColor(589950);
		}
		graphics.fillRect(50, 47, 31, 15);
		if (stageIcon.resourceIndex == 2) {
			graphics.setColor(16767857);
		}
		if (stageIcon.resourceIndex == 3) {
			graphics.setColor(9240574);
		}
		if (stageIcon.resourceIndex == 4) {
			graphics.setColor(12030458);
		}
		graphics.drawRect(50, 47, 31, 15);
		graphics.setColor(0xffffff);
		// A round won with 100 health shows the perfect-win label instead of the plain win label.
		if (roundResult == 1) {
			if (playerSprite.health == 100) {
				graphics.drawString("完胜", 66, 49, 17);
			} else {
				graphics.drawString("胜利", 66, 49, 17);
			}
		} else if (roundResult == 2) {
			graphics.drawString("失败", 66, 49, 17);
		} else if (roundResult == 3) {
			graphics.drawString("平局", 66, 49, 17);
		}
		if (roundTimer <= 10 && roundTimer > 0) {
			graphics.setColor(0x000000);
			graphics.setClip(0, 0, canvasWidth, canvasHeight);
			graphics.fillRect(0, 0, canvasWidth, overlayHeight);
			graphics.fillRect(0, canvasHeight - overlayHeight, canvasWidth, overlayHeight);
		}
	}

	private final void drawMatchScore() {
		if (stageIcon.resourceIndex == 3) {
			graphics.setColor(8496895);
		}
		if (stageIcon.resourceIndex == 4) {
			graphics.setColor(6129574);
		}
		graphics.fillRect(0, 25, canvasWidth, 80);
		stageIcon.drawFrame(graphics, directGraphics, canvasWidth >> 1, 115);
		playerSprite.draw(graphics, directGraphics);
		if (playerSprite.resourceIndex != enemySprite.resourceIndex) {
			enemySprite.draw(graphics, directGraphics);
		} else {
			enemySprite.drawUsing(graphics, directGraphics, playerSprite.image);
		}
		drawHud();
		// A lost match zeroes the bonuses and shows no panel; updateMatchEnd leaves this state on
		// its first update in that case.
		if (roundResult == 2) {
			roundTimeLeft = 0;
			playerSprite.health = 0;
			playerSprite.fightScore = 0;
			playerSprite.timeBonus = 0;
			playerSprite.healthBonus = 0;
		} else {
			graphics.setColor(10469674);
			graphics.fillRect(20, 30, 90, 70);
			graphics.setColor(0x000000);
			graphics.drawRect(25, 35, 80, 60);
			graphics.setColor(0xFF0000);
			graphics.drawString("记分", canvasWidth >> 1, 37, 17);
			graphics.setColor(0x000000);
			graphics.drawString("剩余时间", 27, 50, 0);
			graphics.drawString(String.valueOf(playerSprite.timeBonus), 82, 50, 0);
			graphics.drawString("战斗得分", 27, 65, 0);
			graphics.drawString(String.valueOf(playerSprite.healthBonus), 82, 65, 0);
			graphics.drawString("总分", 27, 80, 0);
			// fightScore is set here during paint and leaveMatchEnd adds it to totalScore, so the
			// panel must be painted at least once before state 5 ends.
			playerSprite.fightScore = playerSprite.timeBonus + playerSprite.healthBonus;
			graphics.drawString(String.valueOf(playerSprite.fightScore), 82, 80, 0);
		}
	}

	private final void drawResult() {
		drawSelectBackground();
		arenaSprite.setAction(6);
		arenaSprite.drawFrame(graphics, directGraphics, canvasWidth >> 1, canvasHeight >> 1);
		portraitSprite.setAction(playerSprite.resourceIndex);
		portraitSprite.drawAt(graphics, canvasWidth >> 3, canvasHeight >> 3);
		portraitSprite.drawFrame(graphics, directGraphics, canvasWidth >> 3, canvasHeight >> 3);
		// Shows the player's portrait at (16, 16) and the fighter's current frame just below the
		// centre.
		playerSprite.drawFrame(graphics, directGraphics, canvasWidth >> 1, (canvasHeight >> 1) + 20);
	}

	/**
	 * Win markers use hudSprite action 5: the player's first win at x 45 and second at 37, the
	 * enemy's at 77 and 85.
	 */
	private final void drawHud() {
		hudSprite.setAction(4);
		hudSprite.drawFrame(graphics, directGraphics, 58, 2);
		hudSprite.setAction(5);
		if (playerSprite.roundWins > 1) {
			hudSprite.drawFrame(graphics, directGraphics, 37, 15);
		}
		if (playerSprite.roundWins > 0) {
			hudSprite.drawFrame(graphics, directGraphics, 45, 15);
		}
		if (enemySprite.roundWins > 0) {
			hudSprite.drawFrame(graphics, directGraphics, 77, 15);
		}
		if (enemySprite.roundWins > 1) {
			hudSprite.drawFrame(graphics, directGraphics, 85, 15);
		}
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		drawMeter(7, 119, playerSprite.counter, 1);
		drawMeter(78, 119, enemySprite.counter, -1);
		drawNumber(totalScore, 5, 15, 0, 1);
		drawNumber(roundTimeLeft, canvasWidth >> 1, 15, 2, 0);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(4, 6, 50, 5);
		graphics.setColor(1276418);
		// The player's bar grows leftward from x 53 with width 48 * health / 100, so health 50
		// gives width 24 starting at x 29. The dark rectangle under it is one pixel wider and
		// taller.
		graphics.fillRect(53 - 48 * playerSprite.health / 100, 7, 1 + 48 * playerSprite.health / 100, 4);
		if (playerSprite.health > 40) {
			graphics.setColor(6029058);
		} else {
			if(healthBlinkPlayer) {
				graphics.setColor(0xFF0000);
			} else {
				graphics.setColor(0xFFFFFF);
			}
			healthBlinkPlayer = !healthBlinkPlayer;
		}
		graphics.fillRect(53 - 48 * playerSprite.health / 100, 7, 48 * playerSprite.health / 100, 3);
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(75, 6, 50, 5);
		graphics.setColor(1276418);
		// The enemy's bar grows rightward from x 77 with the same width formula.
		graphics.fillRect(76, 7, 48 * enemySprite.health / 100 + 1, 4);
		if (enemySprite.health > 40) {
			graphics.setColor(6029058);
		} else {
			if(healthBlinkEnemy) {
				graphics.setColor(0xFF0000);
			} else {
				graphics.setColor(0xFFFFFF);
			}
			healthBlinkEnemy = !healthBlinkEnemy;
		}
		graphics.fillRect(77, 7, 48 * enemySprite.health / 100, 3);
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.fillRect(0, 0, canvasWidth, hudHeight);
		graphics.fillRect(0, canvasHeight - hudHeight, canvasWidth, hudHeight);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
	}

	/**
	 * Blocks while the bars grow to 69 and shrink back in steps of 4, 18 repaints each way, with
	 * transitionState 3 so drawFight draws them.
	 */
	private void animateTransition() {
		transitionState = 3;
		transitionOffset = 0;
		while (transitionOffset < 69) {
			refresh();
			transitionOffset += 4;
		}
		transitionOffset = 69;
		while (transitionOffset > 0) {
			refresh();
			transitionOffset -= 4;
		}
		transitionState = 0;
	}

	private void drawTransitionBars() {
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.fillRect(0, 0, canvasWidth, transitionOffset);
		graphics.fillRect(0, canvasHeight - transitionOffset, canvasWidth, transitionOffset);
	}

	// Rage meter: fills from the right for the player (n4 >= 1) and from the left otherwise;
	// when full, a highlight band runs across it.
	private void drawMeter(int n, int n2, int n3, int n4) {
		// Every two counter points fill one column, and 40 or more makes the meter full. Example:
		// counter 30 gives 15 columns, which for the player are indices 6 to 20 coloured
		// meterRamp[6] to meterRamp[20].
		int half = n3 / 2;
		int len = half > 20 ? 20 : half;
		boolean full = len >= 20;
		if (full) {
			// A full meter draws all 21 columns and steps the shared sweep band.
			len = 21;
			meterFlip = !meterFlip;
			meterOffset = meterOffset < 0 ? 20 : meterOffset - 4;
		}
		// Clipping to the 44 by 7 box keeps the sweep band, which can start at column -4, inside
		// the meter.
		graphics.setClip(n, n2, 44, 7);
		graphics.setColor(0x000000);
		graphics.fillRect(n, n2, 43, 6);
		if (n4 >= 1) {
			for (int i = 21 - len; i < 21; i++) {
				graphics.setColor(meterRamp[i]);
				graphics.drawLine(n + 1 + i * 2, n2 + 1, n + 1 + i * 2, n2 + 5);
			}
			if (full) {
				for (int i = 0; i < meterColors.length; i++) {
					graphics.setColor(meterColors[i]);
					graphics.drawLine(n + (meterOffset + i) * 2, n2 + 1, n + (meterOffset + i) * 2, n2 + 5);
				}
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(n, n2, 43, 6);
			}
		} else {
			for (int i = 0; i < len; i++) {
				// The enemy meter fills from the left and reads meterRamp backwards, mirroring the
				// player's colours.
				graphics.setColor(meterRamp[20 - i]);
				graphics.drawLine(n + 1 + i * 2, n2 + 1, n + 1 + i * 2, n2 + 5);
			}
			if (full) {
				for (int i = meterColors.length - 1; i >= 0; i--) {
					graphics.setColor(meterColors[i]);
					graphics.drawLine(n + (meterOffset + i) * 2, n2 + 1, n + (meterOffset + i) * 2, n2 + 5);
				}
				graphics.setColor(0xFFFFFF);
				graphics.drawRect(n, n2, 43, 6);
			}
		}
	}

	/**
	 * Runs after updatePlayerAction on each fighting update. It picks or follows a plan, lets the
	 * player's current action override it, then resolves the enemy's hits.
	 */
	private final void updateEnemyAi() {
		enemySprite.updateFrame();
		// A defeated enemy is held at ground level in action 16 and resolves no hits.
		if (enemySprite.health <= 0) {
			enemySprite.y = 0;
			enemySprite.changeAction(16, false);
			return;
		}
		// Once the player is down, the enemy only returns to idle and takes no new moves.
		if (playerSprite.health <= 0 && enemySprite.health > 0) {
			if (enemySprite.hasPendingLoops()) {
				enemySprite.changeAction(0, false);
			}
			return;
		}
		if (aiMove == 0) {
			// Roll 0 to 9: rolls 6, 7 and 8 give plan 6 (30 percent), rolls 4 and 5 give plan 5
			// (20 percent), and plans 1 to 4 and 7 get one roll each.
			int ai = abs(random.nextInt() % 10);
			switch (ai) {
				case 0:
					aiMove = 1;
					break;

				case 1:
					aiMove = 2;
					break;

				case 2:
					aiMove = 3;
					break;

				case 3:
					aiMove = 4;
					break;

				case 4:
					aiMove = 5;
					break;

				case 5:
					aiMove = 5;
					break;

				case 6:
					aiMove = 6;
					break;

				case 7:
					aiMove = 6;
					break;

				case 8:
					aiMove = 6;
					break;

				case 9:
					aiMove = 7;
					break;

				default:
					aiMove = 5;
					break;
			}
		}
		int dist = abs(playerSprite.x - enemySprite.x);
		// A second roll on each update drives the reactions below and the choices inside the
		// plans.
		int ai = abs(random.nextInt() % 10);
		// Reactions to the player's action replace the plan, and later tests win over earlier
		// ones: a jump (12) brings plan 7 or 5, actions 3, 4, 8 and 9 bring 6, 4 or 5, actions 20
		// and 21 bring 6 or 4, action 22 brings 7, and an active player partner brings 6 on rolls
		// 0 to 7.
		if (playerSprite.getAction() == 12) {
			if (ai >= 0 && ai <= 4) {
				aiMove = 7;
			} else {
				aiMove = 5;
			}
		}
		if (playerSprite.getAction() == 3 || playerSprite.getAction() == 4 || playerSprite.getAction() == 8 || playerSprite.getAction() == 9) {
			if (ai >= 0 && ai <= 4) {
				aiMove = 6;
			}
			if (ai >= 5 && ai <= 6) {
				aiMove = 4;
			}
			if (ai >= 7 && ai <= 9) {
				aiMove = 5;
			}
		}
		if (playerSprite.getAction() == 20 || playerSprite.getAction() == 21) {
			if (ai >= 0 && ai <= 4) {
				aiMove = 6;
				if (playerPartner != null && playerPartner.hitActive == 1) {
					// Forcing dist to 61 makes plan 6 take its long-range branch while the
					// player's partner is active.
					dist = 61;
				}
			} else {
				aiMove = 4;
			}
		}
		if (playerSprite.getAction() == 22) {
			aiMove = 7;
		}
		if (playerPartner != null && playerPartner.hitActive == 1) {
			if (ai >= 0 && ai <= 7) {
				aiMove = 6;
			} else {
				aiMove = 7;
			}
		}
		// Plans act only on updates where enemySprite.hasPendingLoops() is true.
		if (enemySprite.hasPendingLoops()) {
			switch (aiMove) {
				case 0:
				default:
					break;

				case 1:
					// Within 40 px the enemy takes action 4 and drops the plan. Farther away it
					// jumps toward the player on rolls 0 and 1, takes action 1 (the move
					// updatePlayerAction picks for the facing-side key) on rolls 2 to 8, or drops
					// the plan on roll 9.
					if (dist <= 40) {
						enemySprite.changeAction(4, false);
						aiMove = 0;
					} else {
						if (ai >= 0 && ai <= 1) {
							enemySprite.setJump(5 * enemySprite.facing, 13);
							enemySprite.changeAction(12, false);
						}
						if (ai >= 2 && ai <= 8) {
							enemySprite.changeAction(1, false);
						}
						if (ai >= 9 && ai <= 9) {
							aiMove = 0;
						}
					}
					break;

				case 2:
					if (dist <= 40) {
						// Plans 2 and 3 first put the enemy in action 7, and only on a later pass,
						// while it is still in 7, finish with action 8 or 9.
						if (enemySprite.getAction() == 7) {
							enemySprite.changeAction(8, false);
							aiMove = 0;
						} else {
							enemySprite.changeAction(7, false);
						}
					} else {
						if (ai >= 0 && ai <= 1) {
							enemySprite.setJump(5 * enemySprite.facing, 13);
							enemySprite.changeAction(12, false);
						}
						if (ai >= 2 && ai <= 8) {
							enemySprite.changeAction(1, false);
						}
						if (ai >= 9 && ai <= 9) {
							aiMove = 0;
						}
					}
					break;

				case 3:
					if (dist <= 40) {
						if (enemySprite.getAction() == 7) {
							enemySprite.changeAction(9, false);
							aiMove = 0;
						} else {
							enemySprite.changeAction(7, false);
						}
					} else {
						if (ai >= 0 && ai <= 1) {
							enemySprite.setJump(5 * enemySprite.facing, 13);
							enemySprite.changeAction(12, false);
						}
						if (ai >= 2 && ai <= 8) {
							enemySprite.changeAction(1, false);
						}
						if (ai >= 9 && ai <= 9) {
							aiMove = 0;
						}
					}
					break;

				case 4:
					// Within 80 px the enemy jumps toward the player and drops the plan.
					if (dist <= 80) {
						enemySprite.setJump(5 * enemySprite.facing, 13);
						enemySprite.changeAction(12, false);
						aiMove = 0;
					} else {
						if (ai >= 0 && ai <= 1) {
							if (dist < 40) {
								enemySprite.setJump(-5 * enemySprite.facing, 13);
							} else {
								enemySprite.setJump(5 * enemySprite.facing, 13);
							}
							enemySprite.changeAction(12, false);
						}
						if (ai >= 2 && ai <= 8) {
							if (dist < 60) {
								enemySprite.changeAction(2, false);
							} else {
								enemySprite.changeAction(1, false);
							}
						}
						if (ai >= 9 && ai <= 9) {
							aiMove = 0;
						}
					}
					break;

				case 5:
					// Within 40 px it takes action 3 and drops the plan; otherwise it closes in as
					// plan 1 does.
					if (dist <= 40) {
						enemySprite.changeAction(3, false);
						aiMove = 0;
					} else {
						if (ai >= 0 && ai <= 1) {
							enemySprite.setJump(5 * enemySprite.facing, 13);
							enemySprite.changeAction(12, false);
						}
						if (ai >= 2 && ai <= 8) {
							enemySprite.changeAction(1, false);
						}
						if (ai >= 9 && ai <= 9) {
							aiMove = 0;
						}
					}
					break;

				// Plan 6 is always cleared. A full meter (counter 40 or more) gives action 22;
				// otherwise distance picks the 20 or 21 variant. Only roles 0, 3 and 4 reach
				// enemyPartner here, and those are the opponents leaveIntro gives one.
				case 6:
					aiMove = 0;
					if (enemySprite.counter >= 40) {
						switch (enemySprite.resourceIndex) {
							case 0:
								enemySprite.changeAction(22, false);
								break;

							case 2:
								enemySprite.changeAction(22, false);
								break;

							case 3:
								if (enemyPartner.hitActive == 1) {
									break;
								}
								enemyPartner.setParams(20, 4, enemySprite.facing, enemyPartner.x, enemyPartner.y);
								enemyPartner.setAction(1);
								enemySprite.changeAction(22, false);
								break;

							case 4:
								if (enemyPartner.hitActive == 1) {
									break;
								}
								enemyPartner.setParams(6, 0, enemySprite.facing, 0, 0);
								enemyPartner.x = enemySprite.x + enemySprite.facing * 15;
								enemyPartner.y = enemySprite.y + enemySprite.yOffset;
								enemyPartner.setAction(2);
								enemySprite.changeAction(22, false);
								break;
						}
						break;
					}
					// Below a full meter, 60 px or more picks each role's long-range special and
					// less picks the short one. The branches that launch the partner do nothing
					// while its hitActive is 1.
					if (dist >= 60) {
						switch (enemySprite.resourceIndex) {
							case 0:
								if (enemyPartner.hitActive == 1) {
									break;
								}
								enemyPartner.setParams(20, 0, enemySprite.facing, 0, 0);
								enemyPartner.x = enemySprite.x;
								enemyPartner.y = enemySprite.y + enemySprite.yOffset;
								enemyPartner.setAction(0);
								enemySprite.changeAction(20, false);
								break;

							case 2:
								enemySprite.changeAction(21, false);
								break;

							case 3:
								if (enemyPartner.hitActive == 1) {
									break;
								}
								enemyPartner.setParams(20, 1, enemySprite.facing, enemyPartner.x, enemyPartner.y);
								enemyPartner.facing = enemySprite.facing;
								enemyPartner.setAction(1);
								enemySprite.changeAction(21, false);
								break;

							case 4:
								if (enemyPartner.hitActive == 1) {
									break;
								}
								enemyPartner.setParams(20, 1, enemySprite.facing, 0, 0);
								enemyPartner.x = enemySprite.x - enemySprite.facing;
								enemyPartner.y = enemySprite.y + enemySprite.yOffset - 15;
								enemyPartner.setAction(0);
								enemySprite.changeAction(21, false);
								break;
						}
					} else {
						switch (enemySprite.resourceIndex) {
							case 0:
								enemySprite.changeAction(21, false);
								break;

							case 2:
								enemySprite.changeAction(20, false);
								break;

							case 3:
								enemySprite.changeAction(20, false);
								break;

							case 4:
								if (enemyPartner.hitActive == 1) {
									break;
								}
								enemyPartner.setParams(6, 1, enemySprite.facing, 0, 0);
								enemyPartner.x = enemySprite.x - 8;
								enemyPartner.y = enemySprite.y + enemySprite.yOffset;
								enemyPartner.setAction(1);
								enemySprite.changeAction(20, false);
								break;
						}
					}
					break;

				case 7:
					// Plan 7 ends once the fighters are 70 px or more apart; until then it uses
					// the same roll as plan 1.
					if (dist >= 70) {
						aiMove = 0;
					} else {
						if (ai >= 0 && ai <= 1) {
							enemySprite.setJump(5 * enemySprite.facing, 13);
							enemySprite.changeAction(12, false);
						}
						if (ai >= 2 && ai <= 8) {
							enemySprite.changeAction(1, false);
						}
						if (ai >= 9 && ai <= 9) {
							aiMove = 0;
						}
					}
					break;
			}
		}
		// If hasPendingLoops() is still true after the plan step, the enemy goes back to action 0.
		if (enemySprite.hasPendingLoops()) {
			enemySprite.changeAction(0, false);
		}
		attackFromPlayer = false;
		resolveHits(enemySprite, playerSprite, enemyPartner);
		if (enemyPartner != null) {
			enemyPartner.updatePhysics();
			// A role 3 partner follows 10 px behind the enemy while its hitActive is 0, and is
			// parked off screen once either fighter is down.
			if (enemySprite.resourceIndex == 3) {
				if (enemyPartner.hitActive == 0) {
					if (enemySprite.health > 0 && playerSprite.health > 0) {
						enemyPartner.x = enemySprite.x - enemySprite.facing * 10;
						enemyPartner.y = enemySprite.yOffset - 40;
						enemyPartner.facing = enemySprite.facing;
					}
				}
			}
			if ((enemySprite.health <= 0 || playerSprite.health <= 0) && enemySprite.resourceIndex == 3) {
				enemyPartner.x = enemyPartner.y = -100;
			}
		}
		// Keeps the enemy between x 10 and 118.
		if (enemySprite.x <= 10) {
			enemySprite.x = 10;
		}
		if (enemySprite.x >= 118) {
			enemySprite.x = 118;
		}
	}

	/**
	 * Turns held keys into the player's ongoing actions, while handleFightKey handles single
	 * presses.
	 */
	private final void updatePlayerAction() {
		playerSprite.updateFrame();
		if (playerSprite.health <= 0) {
			playerSprite.y = 0;
			playerSprite.changeAction(16, false);
			return;
		}
		switch (playerSprite.category) {
			case 0:
				switch (playerSprite.getAction()) {
					case 0:
					case 1:
					case 2:
						// The key on the facing side gives action 1 and the other side gives 2, so
						// with facing -1 flag 16 gives 1.
						if ((heldKeys & 0x10) != 0) {
							playerSprite.changeAction((playerSprite.facing == -1) ? 1 : 2, false);
						} else if ((heldKeys & 0x20) != 0) {
							playerSprite.changeAction((playerSprite.facing == 1) ? 1 : 2, false);
						} else {
							playerSprite.changeAction(0, false);
						}
						break;

					case 3:
					case 4:
					case 5:
						if (playerSprite.hasPendingLoops()) {
							playerSprite.changeAction(0, false);
						}
						break;

					// Action 6 goes back to 2 rather than to idle.
					case 6:
						if (playerSprite.hasPendingLoops()) {
							playerSprite.changeAction(2, false);
						}
						break;
				}
				break;

			case 1:
				switch (playerSprite.getAction()) {
					case 7:
					case 8:
					case 9:
					case 11:
						// In category 1, holding the key away from the facing side gives 11, flag
						// 1 gives 8, and otherwise 7, each chosen only when hasPendingLoops() is
						// true.
						if ((playerSprite.facing == -1 && (heldKeys & 0x20) != 0) || (playerSprite.facing == 1 && (heldKeys & 0x10) != 0)) {
							if (playerSprite.hasPendingLoops()) {
								playerSprite.changeAction(11, false);
							}
						} else if ((heldKeys & 1) != 0) {
							if (playerSprite.hasPendingLoops()) {
								playerSprite.changeAction(8, false);
							}
						} else {
							if (playerSprite.hasPendingLoops()) {
								playerSprite.changeAction(7, false);
							}
						}
						break;

					case 10:
						if (playerSprite.hasPendingLoops()) {
							playerSprite.changeAction(0, false);
						}
						break;
				}
				break;

			// Categories 2, 3 and 4 fall through to the same return to idle.
			case 2:

			case 3:

			case 4:
				if (playerSprite.hasPendingLoops()) {
					playerSprite.changeAction(0, false);
				}
				break;
		}
		// Marks the next resolveHits call as the player's attack, so the last-opponent damage row
		// is not used for it.
		attackFromPlayer = true;
		resolveHits(playerSprite, enemySprite, playerPartner);
		if (playerPartner != null) {
			playerPartner.updatePhysics();
			if (playerSprite.resourceIndex == 3) {
				if (playerPartner.hitActive == 0) {
					if (playerSprite.health > 0 && enemySprite.health > 0) {
						playerPartner.x = playerSprite.x - playerSprite.facing * 10;
						playerPartner.y = playerSprite.yOffset - 40;
						playerPartner.facing = playerSprite.facing;
					}
				}
			}
			if ((enemySprite.health <= 0 || playerSprite.health <= 0) && playerSprite.resourceIndex == 3) {
				playerPartner.x = playerPartner.y = -100;
			}
		}
		if (playerSprite.x <= 10) {
			playerSprite.x = 10;
		}
		if (playerSprite.x >= 118) {
			playerSprite.x = 118;
		}
	}

	/**
	 * Applies one side's hit on the other for this update, through the attacker's body box or its
	 * partner, handling guards, damage, meter counter, hit effect, reaction and pushback. It is
	 * called once for each side on every fighting update.
	 */
	private final void resolveHits(SpriteAnimation attacker, SpriteAnimation defender, SpriteAnimation partner) {
		int p1id = attacker.resourceIndex;
		int p2id = defender.resourceIndex;
		int sid = attacker.attackStage;
		System.out.println("p1id:" + p1id);
		// Only roles 0, 2, 3 and 4 on both sides take part; the println calls trace each step to
		// the console.
		if (p1id == 0 || p1id == 2 || p1id == 3 || p1id == 4) {
			System.out.println("p2id:" + p2id);
			if (p2id == 0 || p2id == 2 || p2id == 3 || p2id == 4) {
				System.out.println("p1as");
				// The action kind and attackStage must both be 0 to 2, and sid then indexes a
				// damageTable column.
				if (attacker.getActionKind() < 0 || attacker.getActionKind() > 2) {
					return;
				}
				System.out.println("sid:" + sid);
				if (sid < 0 || sid > 2) {
					return;
				}
				System.out.println("player_attack 1");
				// Role 4's action 20 moves the attacker onto the defender's x on frame 3.
				if (attacker.getAction() == 20 && p1id == 4 && attacker.getFrame() == 3) {
					attacker.x = defender.x;
				}
				System.out.println("player_attack 2");
				// A defender in action 2 switches to guard action 6. With a partner present this
				// needs the attacker's action kind 1 or an active partner; without one, any attack
				// does it.
				if (partner != null) {
					if (defender.getAction() == 2 && (attacker.getActionKind() == 1 || partner.hitActive == 1)) {
						defender.changeAction(6, true);
					}
				} else {
					if (defender.getAction() == 2) {
						defender.changeAction(6, true);
					}
				}
				System.out.println("player_attack 3");
				int[] attackBox = attacker.getAttackBox();
				int[] hitbox = defender.getHitbox();
				System.out.println("player_attack 4");
				// A zero-size attack box means the body has no attack this frame, so only an
				// active partner can still hit. A zero-size hitbox cannot be hit at all.
				if (attackBox[0] == attackBox[2] && attackBox[1] == attackBox[3]) {
					if (partner == null) {
						return;
					}
					if (partner.hitActive == 0) {
						return;
					}
				}
				System.out.println("player_attack 5");
				if (hitbox[0] == hitbox[2] && hitbox[1] == hitbox[3]) {
					return;
				}
				System.out.println("player_attack 6");
				boolean partnerHit = false;
				// partnerHit means the partner's box overlaps the defender, and bodyHit means the
				// attacker's own box does. Both tests use strict overlap, so boxes that only touch
				// miss.
				if (partner != null && partner.hitActive == 1) {
					int[] partnerBox = partner.getAttackBox();
					partnerHit = partnerBox[0] < hitbox[2] && partnerBox[1] < hitbox[3] && partnerBox[2] > hitbox[0] && partnerBox[3] > hitbox[1];
				}
				System.out.println("player_attack 7");
				boolean bodyHit = attackBox[0] < hitbox[2] && attackBox[1] < hitbox[3] && attackBox[2] > hitbox[0] && attackBox[3] > hitbox[1];
				// Defenders in actions 14, 15 or 16, which the heavier reactions below and defeat
				// set, cannot be hit.
				if (defender.getAction() == 14 || defender.getAction() == 15 || defender.getAction() == 16) {
					bodyHit = false;
					partnerHit = false;
				}
				System.out.println("player_attack 8");
				// With no overlap, moves with damage 0 or a 1 in column 4 stop here; the others go
				// on, but every later step needs an overlap.
				if (moveTable[attacker.getAction()][0] == 0 && !bodyHit && !partnerHit) {
					return;
				}
				System.out.println("player_attack 9");
				if (moveTable[attacker.getAction()][4] == 1 && !bodyHit && !partnerHit) {
					return;
				}
				System.out.println("player_attack 10");
				boolean guarding = false;
				// A partner hit on a defender in guard action 6 or 11 always counts as guarded. A
				// role 0 partner in action 0 gets timer 0 when guarded, or timer 10 and action 1
				// when not; role 4 in action 0 and role 3 in action 1 get timer 0.
				if (partnerHit) {
					if (defender.getAction() == 6 || defender.getAction() == 11) {
						guarding = true;
					}
					System.out.println("player_attack 11");
					if (partner.getAction() == 0 && partner.resourceIndex == 0) {
						if (defender.getAction() == 6 || defender.getAction() == 11) {
							partner.timer = 0;
						} else {
							partner.timer = 10;
							partner.changeAction(1, true);
						}
					}
					System.out.println("player_attack 12");
					if (partner.getAction() == 0 && partner.resourceIndex == 4) {
						partner.timer = 0;
					}
					if (partner.getAction() == 1 && partner.resourceIndex == 3) {
						partner.timer = 0;
					}
					System.out.println("player_attack 13");
				}
				// Guarded hit: action 6 blocks moves with column 2 set and action 11 those with
				// column 3 set. The defender loses 1 health, gains 1 counter and is pushed 8 px
				// against its facing; if that puts it at x 0 or less, or 128 or more, the attacker
				// steps back 4 px.
				if ((defender.getAction() == 6 && moveTable[attacker.getAction()][2] == 1) || (defender.getAction() == 11 && moveTable[attacker.getAction()][3] == 1) || guarding) {
					if (bodyHit || partnerHit) {
						System.out.println("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
						// hitLanded limits a body attack to one landed hit. Partner hits and
						// category 4 attackers bypass it and can hit on every update of contact.
						if (attacker.hitLanded && !partnerHit && attacker.category != 4) {
							return;
						}
						attacker.hitLanded = true;
						defender.health--;
						defender.counter++;
						defender.x += (defender.facing == -1) ? 8 : -8;
						if (defender.x <= 0 || defender.x >= canvasWidth) {
							attacker.x -= attacker.facing * 4;
						}
					}
					return;
				}
				System.out.println("player_attack 14");
				if (bodyHit || partnerHit) {
					if (attacker.hitLanded && !partnerHit && attacker.category != 4) {
						return;
					}
					attacker.hitLanded = true;
					// Body hits from attackers not in category 4 use moveTable column 0. Anything
					// else uses damageTable: row 5 for enemy hits from a role 2 opponent in match
					// 7 or later, otherwise the attacker's role row. Example: a role 4 player's
					// partner hit at stage 2 takes 40 health and adds 40 to counter.
					if (!partnerHit && attacker.category != 4) {
						defender.health -= moveTable[attacker.getAction()][0];
						defender.counter += moveTable[attacker.getAction()][0];
					} else if (roundIndex >= 7 && enemySprite.resourceIndex == 2 && !attackFromPlayer) {
						defender.health -= damageTable[5][sid];
						defender.counter += damageTable[5][sid];
					} else {
						defender.health -= damageTable[p1id][sid];
						defender.counter += damageTable[p1id][sid];
					}
					System.out.println("player_attack 15");
					int action = attacker.getAction();
					// Body hits by actions 3, 8, 20, 21 and 22 place the effect at the hitbox's
					// centre x and 13 px above its bottom; the sum is taken before the shift, so a
					// hitbox from x 50 to 70 gives x 60.
					if ((action == 3 || action == 8 || action == 20 || action == 21 || action == 22) && !partnerHit) {
						int effectX = hitbox[0] + hitbox[2] >> 1;
						int effectY = hitbox[3] - 13;
						effectSprite.x = effectX;
						effectSprite.y = effectY;
						effectSprite.facing = attacker.facing;
						effectSprite.setFrame(1);
						if (attacker.health <= 0 || defender.health <= 0) {
							flashRed = true;
						}
					}
					System.out.println("player_attack 16");
					// counter reaching 40 arms meterTimer at 80, and updateFighting then counts it
					// down.
					if (defender.counter >= 40 && defender.meterTimer == 0) {
						defender.meterTimer = 80;
					}
					// Body hits by moves without column 1 set give a stagger chosen by the
					// defender's category and an 8 px push. Moves with column 1 set and all
					// partner hits take the heavier path below, with a 12 px push.
					if (moveTable[attacker.getAction()][1] != 1 && !partnerHit) {
						switch (defender.category) {
							case 0:
								defender.changeAction(5, true);
								break;
							case 1:
								defender.changeAction(10, true);
								break;
							case 2:
								defender.setJump(-5, 1);
								defender.changeAction(13, true);
								break;
							case 4:
								if ((p2id == 0 && (defender.getAction() == 21 || defender.getAction() == 22)) || (p2id == 4 && defender.getAction() == 20) || defender.category == 2) {
									defender.setJump(-5, 1);
									defender.changeAction(13, true);
								} else {
									defender.setJump(-5, 1);
									defender.changeAction(5, true);
								}
								break;
						}
						defender.x += (defender.facing == -1) ? 8 : -8;
					} else {
						// On the heavier path some specials, listed by attacker role, action and
						// frame, still only stagger with action 5. A defender caught in certain
						// specials of its own (role 0 actions 21 and 22, role 4 action 20) is
						// launched into 15, any other goes down in 14, and category 2 always gets
						// 15.
						switch (defender.category) {
							case 0:
							case 1:
							case 4:
								if (p1id == 0 && attacker.getAction() == 21 && attacker.getFrame() != 4) {
									defender.changeAction(5, true);
								} else if (p1id == 0 && attacker.getAction() == 22 && attacker.getFrame() != 13) {
									defender.changeAction(5, true);
								} else if (p1id == 2 && attacker.getAction() == 20) {
									defender.changeAction(5, true);
								} else if (p1id == 2 && attacker.getAction() == 22 && attacker.getFrame() != 8) {
									defender.changeAction(5, true);
								} else if (p1id == 4 && attacker.getAction() == 20) {
									defender.changeAction(5, true);
								} else if (p1id == 4 && partnerHit && attacker.getAction() != 22) {
									defender.changeAction(5, true);
								} else if ((p2id == 0 && (defender.getAction() == 21 || defender.getAction() == 22)) || (p2id == 4 && defender.getAction() == 20)) {
									defender.setJump(-5, 1);
									defender.changeAction(15, true);
								} else {
									defender.changeAction(14, true);
								}
								break;
							case 2:
								defender.setJump(-5, 1);
								defender.changeAction(15, true);
								break;
						}
						defender.x += (defender.facing == -1) ? 12 : -12;
					}
					System.out.println("player_attack 17");
					// If the defender ends at x 10 or less or at 118 or more, where the clamps
					// hold it, the attacker is pushed back 10 px instead.
					if (defender.x <= 10 || defender.x >= 118) {
						attacker.x -= attacker.facing * 10;
					}
					System.out.println("player_attack 18");
				}
			}
		}
	}

	// Direction keys fill a two-slot buffer; an attack key then forms a code from the
	// role, both directions and the key, which selects the special move.
	private final void recordKeyCombo(int n) {
		// Category 4, and any action outside 0, 1, 2, 6, 7, 10 and 11, leave the buffer untouched.
		if (playerSprite.category == 4) {
			return;
		}
		if (!(playerSprite.getAction() == 0 || playerSprite.getAction() == 1 || playerSprite.getAction() == 2 || playerSprite.getAction() == 6 || playerSprite.getAction() == 7 || playerSprite.getAction() == 10 || playerSprite.getAction() == 11)) {
			return;
		}
		if (n == 1 || n == 2) {
			// An attack with fewer than two stored directions only resets the buffer; the normal
			// attack still happens in handleFightKey.
			if (keyBufferCount != 2) {
				keyBufferCount = 0;
				return;
			}
			// The code is (role + 1) << 12 | dir1 << 8 | dir2 << 4 | attack flag. Example: role 0
			// with facing 1 pressing flag 16 twice stores 2 and 2, and attack flag 1 gives 4096 +
			// 512 + 32 + 1 = 4641, which launches the partner with action 20.
			int n2 = (playerSprite.resourceIndex + 1 << 12) | (keyBuffer[0] << 8) | (keyBuffer[1] << 4) | n;
			keyBufferCount = 0;
			switch (n2) {
				case 4369:
					playerSprite.changeAction(21, false);
					break;

				case 12561:
					playerSprite.changeAction(21, false);
					break;

				case 8465:
					playerSprite.changeAction(21, false);
					break;

				// Partner moves do nothing while the partner's hitActive is 1.
				case 21025:
					if (playerPartner.hitActive == 1) {
						break;
					}
					playerPartner.setParams(20, 0, playerSprite.facing, 0, 0);
					playerPartner.x = playerSprite.x;
					playerPartner.y = playerSprite.y + playerSprite.yOffset - 15;
					playerPartner.setAction(0);
					playerSprite.changeAction(21, false);
					break;

				case 16929:
					if (playerPartner.hitActive == 1) {
						break;
					}
					playerPartner.setParams(20, 1, playerSprite.facing, playerPartner.x, playerPartner.y);
					playerPartner.setAction(1);
					playerSprite.changeAction(21, false);
					break;

				case 24849:
					playerSprite.changeAction(21, false);
					break;

				case 17201:
					playerSprite.changeAction(20, false);
					break;

				case 25121:
					playerSprite.changeAction(20, false);
					break;

				case 8737:
					playerSprite.changeAction(20, false);
					break;

				case 12833:
					playerSprite.changeAction(20, false);
					break;

				case 4641:
					if (playerPartner.hitActive == 1) {
						break;
					}
					playerPartner.setParams(20, 0, playerSprite.facing, 0, 0);
					playerPartner.x = playerSprite.x;
					playerPartner.y = playerSprite.y + playerSprite.yOffset;
					playerPartner.setAction(0);
					playerSprite.changeAction(20, false);
					break;

				case 21297:
					if (playerPartner.hitActive == 1) {
						break;
					}
					playerPartner.setParams(6, 1, playerSprite.facing, 0, 0);
					playerPartner.x = playerSprite.x - playerSprite.facing;
					playerPartner.y = playerSprite.y + playerSprite.yOffset;
					playerPartner.setAction(1);
					playerSprite.changeAction(20, false);
					break;

				// Codes ending in attack flag 2 need counter at 40 or more, the level at which the
				// meter shows full.
				case 4914:
					if (playerSprite.counter < 40) {
						break;
					}
					playerSprite.changeAction(22, false);
					break;

				case 9010:
					if (playerSprite.counter < 40) {
						break;
					}
					playerSprite.changeAction(22, false);
					break;

				case 13106:
					if (playerSprite.counter < 40) {
						break;
					}
					playerSprite.changeAction(22, false);
					break;

				case 25394:
					if (playerSprite.counter < 40) {
						break;
					}
					playerSprite.changeAction(22, false);
					break;

				case 17202:
					if (playerSprite.counter < 40) {
						break;
					}
					if (playerPartner.hitActive == 1) {
						break;
					}
					playerPartner.setParams(20, 4, playerSprite.facing, playerPartner.x, playerPartner.y);
					playerPartner.setAction(1);
					playerSprite.changeAction(22, false);
					break;

				case 21298:
					if (playerSprite.counter < 40) {
						break;
					}
					if (playerPartner.hitActive == 1) {
						break;
					}
					playerPartner.setParams(6, 0, playerSprite.facing, 0, 0);
					playerPartner.x = playerSprite.x + playerSprite.facing * 15;
					playerPartner.y = playerSprite.y + playerSprite.yOffset;
					playerPartner.setAction(2);
					playerSprite.changeAction(22, false);
					break;
			}
			return;
		}
		// Flag 64 stores 3, the facing-side key stores 1 and the other side stores 2. A third
		// direction resets the buffer and is not stored.
		if (n == 64 || n == 16 || n == 32) {
			if (keyBufferCount >= 2) {
				keyBufferCount = 0;
				return;
			}
			if (n == 64) {
				keyBuffer[keyBufferCount] = 3;
			} else if (n == 16) {
				keyBuffer[keyBufferCount] = (playerSprite.facing == -1) ? 1 : 2;
			} else if (n == 32) {
				keyBuffer[keyBufferCount] = (playerSprite.facing == 1) ? 1 : 2;
			}
			keyBufferCount++;
			return;
		}
		// Any other flag, such as a jump, clears the buffer.
		keyBufferCount = 0;
	}

	/**
	 * Called from keyPressed with the new flag while fighting, so these actions start on the key
	 * event, outside the update loop.
	 */
	private final void handleFightKey(int n) {
		// keyPressed still calls this while the pause or help overlay is open, so a nonzero
		// subState blocks fight input.
		if (subState != 0) {
			return;
		}
		if (playerSprite.health > 0 && enemySprite.health > 0) {
			if (gameState != 3) {
				return;
			}
			// The combo check runs first; the switch below then reads category after any special
			// move has changed the action.
			if (playerSprite.category != 2 && playerSprite.category != 3 && playerSprite.category != 4) {
				recordKeyCombo(n);
			}
			switch (playerSprite.category) {
				case 0:
					switch (n) {
						// Category 0 maps attack flags 1 and 2 to actions 3 and 4, flag 64 to 11,
						// and the three jump flags to action 12 with horizontal speed 0, -5 or 5,
						// unless the fighter is in action 15.
						case 1:
							playerSprite.changeAction(3, false);
							break;

						case 2:
							playerSprite.changeAction(4, false);
							break;

						case 64:
							playerSprite.changeAction(11, false);
							break;

						case 256:
							if (playerSprite.getAction() != 15) {
								playerSprite.setJump(0, 13);
								playerSprite.changeAction(12, false);
							}
							break;

						case 512:
							if (playerSprite.getAction() != 15) {
								playerSprite.setJump(-5, 13);
								playerSprite.changeAction(12, false);
							}
							break;

						case 1024:
							if (playerSprite.getAction() != 15) {
								playerSprite.setJump(5, 13);
								playerSprite.changeAction(12, false);
							}
							break;

					}
					break;

				case 1:
					switch (n) {
						case 1:
							playerSprite.changeAction(8, false);
							break;

						case 2:
							playerSprite.changeAction(9, false);
							break;

						// In category 1, the key on the facing side or any jump flag returns to
						// idle.
						case 16:
							if (playerSprite.facing == -1) {
								playerSprite.changeAction(0, false);
							}
							break;

						case 32:
							if (playerSprite.facing == 1) {
								playerSprite.changeAction(0, false);
							}
							break;

						case 256:
						case 512:
						case 1024:
							playerSprite.changeAction(0, false);
							break;

					}
					break;
			}
		}
	}

	/**
	 * res.bin holds a 2-byte header, a 16-bit little-endian length and that many bytes to skip,
	 * then two entries, each a 16-bit little-endian length and that many bytes of image data,
	 * decoded into images[0] and images[1]. A failure leaves the remaining slots null.
	 */
	private final void loadImages() {
		images = new Image[2];
		InputStream inputStream = getClass().getResourceAsStream("/res.bin");
		try {
			skipBytes(inputStream, 2);
			skipBytes(inputStream, readShort(inputStream));
			for (int i = 0; i < 2; i++) {
				byte[] data = new byte[inputStream.read() + (inputStream.read() << 8)];
				new DataInputStream(inputStream).readFully(data);
				images[i] = Image.createImage(data, 0, data.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
		}
	}

	private final void unloadImages() {
		if (images != null) {
			images = null;
		}
	}

	/**
	 * Draws digit text from a horizontal strip of digit cells. For each character it clips one
	 * cell and draws the strip shifted left by (char - '0') * cellWidth, so only that digit shows.
	 * Style 0 has 6 by 8 cells and style 1 has 5 by 5, and characters sit cellWidth + 1 apart.
	 */
	private final void drawGlyphText(String content, int x, int y, int align, int style) {
		int length = content.length();
		int cellWidth = 0;
		int cellHeight = 0;
		switch (style) {
			case 0:
				cellWidth = 6;
				cellHeight = 8;
				break;

			case 1:
				cellWidth = 5;
				cellHeight = 5;
				break;

			default:
				break;
		}
		int startX = 0;
		switch (align) {
			case 0:
				startX = x;
				break;

			case 1:
				startX = x - length * cellWidth;
				break;

			case 2:
				// Subtraction binds before the shift. Example: "37" in style 0 centred at x 64
				// starts at (128 - 12) >> 1 = 58, so '3' is clipped to x 58 to 63 with the strip
				// drawn at 58 - 18 = 40, and '7' starts at 65.
				startX = (x << 1) - length * cellWidth >> 1;
				break;
		}
		for (int i = 0; i < length; i++) {
			int charX = startX + i * (cellWidth + 1);
			graphics.setClip(charX, y, cellWidth, cellHeight);
			graphics.drawImage(images[style], charX - (content.charAt(i) - '0') * cellWidth, y, 0x0000);
		}
	}

	/**
	 * Style 1 pads with zeros to five digits, so 850 becomes 00850; style 0 draws the plain value.
	 */
	private final void drawNumber(int value, int x, int y, int align, int style) {
		switch (style) {
			default:
				break;
			case 0:
				drawGlyphText(String.valueOf(value), x, y, align, style);
				break;
			case 1:
				StringBuffer stringBuffer = new StringBuffer(String.valueOf(value));
				while (stringBuffer.length() < 5) {
					stringBuffer.insert(0, '0');
				}
				drawGlyphText(stringBuffer.toString(), x, y, align, style);
				break;
		}
	}

	/**
	 * Returns -i for zero and negative input; callers pass remainders from % and coordinate
	 * differences.
	 */
	private final int abs(int i) {
		return i > 0 ? i : -i;
	}

	/**
	 * Repeats the call because InputStream.skip may skip fewer bytes than asked.
	 */
	private final void skipBytes(InputStream inputStream, int n) throws IOException {
		while (n != 0) {
			n -= inputStream.skip(n);
		}
	}

	/**
	 * Skips index * 2 + 2 bytes to reach the entry's 16-bit little-endian offset in the table,
	 * skips that many bytes counted from just after the offset, then reads a 16-bit length and
	 * that many bytes. Example: index 0 skips 2 and reads bytes 2 and 3. Returns null if reading
	 * fails.
	 */
	private final byte[] readResourceBytes(String resourcePath, int index) {
		InputStream inputStream = getClass().getResourceAsStream(resourcePath);
		byte[] data = null;
		try {
			skipBytes(inputStream, index * 2 + 2);
			skipBytes(inputStream, inputStream.read() + (inputStream.read() << 8));
			data = new byte[inputStream.read() + (inputStream.read() << 8)];
			new DataInputStream(inputStream).readFully(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
		}
		return data;
	}

	/**
	 * Decodes the bytes of one resource entry as an image.
	 */
	private final Image loadResourceImage(String resourcePath, int index) {
		byte[] data = readResourceBytes(resourcePath, index);
		return Image.createImage(data, 0, data.length);
	}

	// Reads a little-endian 16-bit value, sign-extended
	public static final int readShort(InputStream inputStream) throws IOException {
		return (short) (inputStream.read() + (inputStream.read() << 8));
	}

	// Reads one signed byte
	public static final byte readByte(InputStream inputStream) throws IOException {
		return (byte) inputStream.read();
	}

	/**
	 * Maps a key code to one flag, or 0 for unmapped keys. Pairs share a flag: -1 and KEY_NUM2
	 * give 256, -2 and KEY_NUM8 give 64, -3 and KEY_NUM4 give 16, -4 and KEY_NUM6 give 32, -5 and
	 * -6 give 4096, KEY_NUM5 and KEY_NUM9 give 1. -7 gives 8192, KEY_NUM7 gives 2, KEY_NUM1 gives
	 * 512 and KEY_NUM3 gives 1024.
	 */
	private int mapKeyToFlag(int key) {
		int flag = 0;

		switch (key) {
			case -1:
				flag = 256;
				break;
			case -2:
				flag = 64;
				break;
			case -3:
				flag = 16;
				break;
			case -4:
				flag = 32;
				break;
			case -5:
				flag = 4096;
				break;
			case -6:
				flag = 4096;
				break;
			case -7:
				flag = 8192;
				break;
			case KEY_NUM1:
				flag = 512;
				break;
			case KEY_NUM2:
				flag = 256;
				break;
			case KEY_NUM3:
				flag = 1024;
				break;
			case KEY_NUM4:
				flag = 16;
				break;
			case KEY_NUM5:
				flag = 1;
				break;
			case KEY_NUM6:
				flag = 32;
				break;
			case KEY_NUM7:
				flag = 2;
				break;
			case KEY_NUM8:
				flag = 64;
				break;
			case KEY_NUM9:
				flag = 1;
				break;
		}
		return flag;
	}

	protected void keyPressed(int keyCode) {
		// Each press replaces pressedKeys with a single flag. In the fighting state handleFightKey
		// acts on it at once, before it is added to heldKeys.
		pressedKeys = mapKeyToFlag(keyCode);
		if ((screenState == 2) && (gameState == 3)) {
			handleFightKey(pressedKeys);
		}
		heldKeys |= pressedKeys;
	}

	@Override
	protected void keyRepeated(int keyCode) {
		// Repeats only set heldKeys, so a held key never counts as a new press.
		int flag = mapKeyToFlag(keyCode);
		heldKeys |= flag;
	}

	@Override
	protected void keyReleased(int keyCode) {
		// Keys that share a flag share one bit, so releasing either key clears it.
		if ((heldKeys & mapKeyToFlag(keyCode)) != 0) {
			heldKeys &= ~mapKeyToFlag(keyCode);
		}
	}
}
