/*
 * Drives the front-end menus through a static state number read by render: 1 is the main menu, 2
 * settings, 3 help, 4 credits and 8 the hall of fame. Each render call draws the current screen
 * and then reacts to MainCanvas.pressedKeys, so drawing and input handling happen together once
 * per frame. The static fields lines, scrollOffset, aboutScroll, hallOffset and credits carry
 * screen data between calls and are set up when the screen is entered from the main menu. drawHelp
 * is also usable outside the menu: with a nonzero game argument, back sets Stage.state instead of
 * returning here.
 */
package magic;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen
{
	public static final byte TYPE_NORMAL = 0;
	public static final byte TYPE_FIRE = 1;
	public static final byte TYPE_ICE = 2;
	public static final byte TYPE_WIND = 3;
	public static final byte TYPE_EARTH = 4;
	public static final byte TYPE_MAX = 8;
	/**
	 * Selects what render draws: 1 main menu, 2 settings, 3 help, 4 credits, 8 hall of fame; any
	 * other value draws nothing but still advances tick.
	 */
	public static byte screenState = 1;
	public boolean ready = false;
	/**
	 * Cleared when the first menu item is confirmed; render never sets it back to true.
	 */
	public boolean running = true;
	public byte menuIndex = 0;
	/**
	 * Cycles 0, 1, 2 on every main-menu frame and picks which 6-pixel column of the arrow strip is
	 * drawn.
	 */
	public byte arrowFrame = 0;
	public long tick = 0;
	/**
	 * Grows by 3 per frame during a ball transition and reaches 27 on the ninth frame, which ends
	 * it.
	 */
	public byte transitionTimer = 0;
	/**
	 * Wrapped help text built on entering help; drawHelp reads it, so it must be non-null there.
	 */
	public static Vector lines = null;
	public static short scrollOffset = 0;
	/**
	 * Grows by one per credits frame and drives the pixel scroll of the credits list.
	 */
	public static short aboutScroll = 0;
	/**
	 * Frames since the hall of fame opened, used to slide the table upward.
	 */
	public static short hallOffset = 0;
	public static String[] credits = null;

	Image splashImage = null;
	Image menuArrow = null;
	Image ballImage = null;
	static Image backArrow = null;
	private boolean transitioning = false;
	/**
	 * 1 after stepping to the previous item, 0 after the next; chooses which set of ball paths
	 * drawBalls uses.
	 */
	private byte transitionDir = 0;
	public static String storyText = "【描述】\n"
			+ " 故事发生在欧洲中世纪的一个神秘国度里，年轻女皇想团结平等的对待平民和贵族，而邪恶的巫师则阴谋废黜这位新女皇。女皇得晓阴谋，任命魔法师寻找具有不可思议力量的降龙宝杖，降龙宝杖将带给拥有者驾御巨龙的能力，因此拥有宝杖就将有足够的力量成功颠覆巫师的阴谋。这时，邪恶巫师也派出了自己的党羽去争夺降龙宝杖。为了使整个国度不被邪恶势力恣意践踏，以魔法师为首的正义之师将竭尽全力的同巫师周旋，一场生死较量因此而展开了...\n"
			+ "【规则】\n"
			+ "    消灭每一定怪物就可以过关，顺利过完所有关卡,打掉大怪，游戏胜利\n"
			+ "【操作】\n"
			+ "  数字键2为上方向键，8下方向键，4左方向键，6为右方向键；按数字键5：攻击;＊键:魔法切换,此时按5键结束切换;数字键0:施展魔法，小魔法消耗1点魔法，大魔法消耗4点。捡到书后按1加满魔法4点，钥匙按3按魔法加1点，小瓶子按7加血20点，大瓶子按9加满血。游戏中按左软键进入菜单。\n"
			+ "\n"
			+ "【提示】\n"
			+ "    游戏多种音乐、超酷魔法,给玩家带来听觉和视觉刺激。示例软件为您带来更多无线娱乐产品，http://www.games.example \n";

	public MenuScreen()
	{
		running = true;
		transitioning = false;
		// An IOException is swallowed, leaving the image that failed to load and every image after
		// it null.
		try
		{
			splashImage = Image.createImage("/splash.png");
			menuArrow = Image.createImage("/menu_arrow.png");
			ballImage = Image.createImage("/ball.png");
			backArrow = Image.createImage("/menu_arrow2.png");
		}
		catch (IOException e)
		{
		}
	}
	/**
	 * Draws five balls from 36x36 cells of ballImage; at rest it cycles four poses every 12 ticks,
	 * three ticks each, and during a transition it slides the balls along paths scaled by
	 * transitionTimer.
	 */
	private void drawBalls(Graphics g)
	{
		//circle
		if (!transitioning)
		{
			// Example: tick 7 gives 7 % 12 = 7, which falls through to the third branch.
			if (tick % 12 < 3)
			{
				MainCanvas.drawImageClipped(g, ballImage, 51, 144, 0, 0, 36, 36);
				MainCanvas.drawImageClipped(g, ballImage, 93, 144, 0, 0, 36, 36);
				MainCanvas.drawImageClipped(g, ballImage, 37, 155, 0 + 72, 0, 36, 36);
				MainCanvas
						.drawImageClipped(g, ballImage, 108, 155, 0 + 72, 0, 36, 36);
				MainCanvas
						.drawImageClipped(g, ballImage, 71, 159, 0 + 108, 0, 36, 36);
			}
			else if (tick % 12 < 6)
			{
				MainCanvas.drawImageRotated(g, ballImage, 51, 144, 0, 0, 36, 36, 3);
				MainCanvas.drawImageRotated(g, ballImage, 93, 144, 0, 0, 36, 36, 3);
				MainCanvas.drawImageRotated(g, ballImage, 37, 155, 0, 0 + 72, 36, 36,
						3);
				MainCanvas.drawImageRotated(g, ballImage, 108, 155, 0, 0 + 72, 36, 36,
						3);
				MainCanvas.drawImageRotated(g, ballImage, 71, 159, 0, 0 + 108, 36, 36,
						3);
			}
			else if (tick % 12 < 9)
			{
				MainCanvas.drawImageRotated(g, ballImage, 51, 144, 0 + 108, 0, 36, 36,
						2);
				MainCanvas.drawImageRotated(g, ballImage, 93, 144, 0 + 108, 0, 36, 36,
						2);
				MainCanvas.drawImageRotated(g, ballImage, 37, 155, 0 + 72, 0, 36, 36,
						2);
				MainCanvas.drawImageRotated(g, ballImage, 108, 155, 0 + 72, 0, 36, 36,
						2);
				MainCanvas.drawImageRotated(g, ballImage, 71, 159, 0, 0, 36, 36, 2);
			}
			else
			{
				MainCanvas.drawImageRotated(g, ballImage, 51, 144, 0, 0 + 108, 36, 36,
						1);
				MainCanvas.drawImageRotated(g, ballImage, 93, 144, 0, 0 + 108, 36, 36,
						1);
				MainCanvas.drawImageRotated(g, ballImage, 37, 155, 0, 0 + 72, 36, 36,
						1);
				MainCanvas.drawImageRotated(g, ballImage, 108, 155, 0, 0 + 72, 36, 36,
						1);
				MainCanvas.drawImageRotated(g, ballImage, 71, 159, 0, 0, 36, 36, 1);
			}
		}
		else
		{
			// The timer steps 3, 6, ..., 27, so the equality test is always met; the ninth frame
			// clears the flag but still draws the moving balls.
			transitionTimer += 3;
			if (transitionTimer == 27)
				transitioning = false;
			if (transitionDir == 1)
			{
				// From 15 on, the paths continue with different cells and some vertical offsets
				// change.
				if (transitionTimer < 15)
				{
					MainCanvas.drawImageClipped(g, ballImage, 51 + transitionTimer, 144,
							0, 0, 36, 36);
					// Integer division: at timer 12 this ball is at x 93 + 4 = 97, y 144 + 2 =
					// 146.
					MainCanvas.drawImageClipped(g, ballImage, 93 + transitionTimer / 3,
							144 + transitionTimer / 6, 0, 0, 36, 36);
					MainCanvas.drawImageClipped(g, ballImage, 37 + transitionTimer / 3,
							155 - transitionTimer / 6, 0 + 36, 0, 36, 36);
					MainCanvas.drawImageClipped(g, ballImage, 108 - transitionTimer, 155
							+ transitionTimer / 6, 0 + 36, 0, 36, 36);

					MainCanvas.drawImageClipped(g, ballImage, 71 - transitionTimer, 159
							+ transitionTimer / 6, 0 + 72, 0, 36, 36);
				}
				else
				{
					MainCanvas.drawImageClipped(g, ballImage, 51 + transitionTimer, 144,
							0, 0, 36, 36);
					MainCanvas.drawImageClipped(g, ballImage, 93 + transitionTimer / 3,
							144 + transitionTimer / 36, 0, 0, 36, 36);
					MainCanvas.drawImageClipped(g, ballImage, 37 + transitionTimer / 3,
							155 - transitionTimer / 3, 0, 0, 36, 36);
					MainCanvas.drawImageClipped(g, ballImage, 108 - transitionTimer, 155
							+ transitionTimer / 6, 0 + 72, 0, 36, 36);
					MainCanvas.drawImageClipped(g, ballImage, 71 - transitionTimer, 159
							- transitionTimer / 6, 0 + 36, 0, 36, 36);
				}
			}
			else
			{
				if (transitionTimer < 15)
				{
					MainCanvas.drawImageClipped(g, ballImage, 51 - transitionTimer / 3,
							144 + transitionTimer / 3, 0, 0, 36, 36);
					MainCanvas.drawImageClipped(g, ballImage, 93 - transitionTimer, 144,
							0, 0, 36, 36);
					MainCanvas.drawImageClipped(g, ballImage, 37 + transitionTimer, 155
							+ transitionTimer / 6, 0 + 36, 0, 36, 36);
					MainCanvas.drawImageClipped(g, ballImage, 108 - transitionTimer / 3,
							155 - transitionTimer / 6, 0 + 36, 0, 36, 36);
					MainCanvas.drawImageClipped(g, ballImage, 71 + transitionTimer, 159
							+ transitionTimer / 6, 0 + 72, 0, 36, 36);
				}
				else
				{
					MainCanvas.drawImageClipped(g, ballImage, 51 - transitionTimer / 3,
							144 + transitionTimer / 3, 0 + 36, 0, 36, 36);

					MainCanvas.drawImageClipped(g, ballImage, 93 - transitionTimer, 144,
							0, 0, 36, 36);

					MainCanvas.drawImageClipped(g, ballImage, 37 + transitionTimer, 155
							+ transitionTimer / 6, 0 + 72, 0, 36, 36);

					MainCanvas.drawImageClipped(g, ballImage, 108 - transitionTimer / 3,
							155 - transitionTimer / 3, 0, 0, 36, 36);

					MainCanvas.drawImageClipped(g, ballImage, 71 + transitionTimer, 159
							- transitionTimer / 6, 0 + 36, 0, 36, 36);
				}
			}
		}
	}
	/**
	 * Draws one frame and then applies this frame's keys, so a state change first shows on the
	 * next call.
	 */
	public void render(Graphics g)
	{
		switch (MenuScreen.screenState)
		{
		case 1: //Main Menu
				//background
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(0xff0000);
			g.drawImage(splashImage, 0, 0, 0);
			drawBalls(g);
			// Label and arrows are hidden while the balls move, so only the animation shows during
			// a transition.
			if (!transitioning)
			{
				//text
				switch (menuIndex)
				{
				case 0:
					MainCanvas.drawText(g, 75, 170, "开始");
					break;
				case 1:
					MainCanvas.drawText(g, 75, 170, "设置");
					break;
				case 2:
					MainCanvas.drawText(g, 75, 170, "帮助");
					break;
				case 3:
					MainCanvas.drawText(g, 68, 170, "名人堂");
					break;
				case 4:
					MainCanvas.drawText(g, 75, 170, "关于");
					break;
				case 5:
					MainCanvas.drawText(g, 75, 170, "退出");
					break;
				}

				//triangle
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				// The left arrow reads column 5 - arrowFrame (5, 4 or 3) and the right arrow
				// column arrowFrame (0, 1 or 2).
				MainCanvas.drawImageClipped(g, menuArrow, 55, 172, (5 - arrowFrame) * 6,
						0, 6, 9);
				MainCanvas.drawImageClipped(g, menuArrow, 115, 172, arrowFrame * 6, 0,
						6, 9);
			}
			// Advanced even during a transition, so the arrows resume at whatever phase they
			// reached.
			arrowFrame = (byte) ((arrowFrame + 1) % 3);

			//key
			if ((MainCanvas.pressedKeys & 0x804L) != 0)
			{ // previous item
				// Each step restarts the transition from zero, even if one is already running.
				this.transitionDir = 1;
				transitionTimer = 0;
				transitioning = true;

				// Wrapping to 5 makes the six items a ring.
				menuIndex--;
				if (menuIndex < 0)
					menuIndex = 5;
			}
			else if ((MainCanvas.pressedKeys & 0x2008L) != 0)
			{ // next item
				this.transitionDir = 0;
				transitionTimer = 0;
				transitioning = true;

				menuIndex++;
				if (menuIndex > 5)
					menuIndex = 0;
			}
			// Confirm is tested after navigation, so if both are pressed in one frame it acts on
			// the newly selected item.
			if ((MainCanvas.pressedKeys & 0x101010L) != 0)
			{ //confirm
				switch (menuIndex)
				{
				case 0: //new game
					running = false;
					break;
				case 1: //settings
					MenuScreen.screenState = 2;
					break;
				case 2: //help
					MenuScreen.scrollOffset = 0;
					int index = 0;
					// Rebuilt on every entry to help, using the font current at that moment for
					// width.
					MenuScreen.lines = new Vector(30, 2);
					char charAt;
					// wrap the help text into lines that fit the screen
					for (int i = 0; i < MenuScreen.storyText.length(); i++)
					{
						// A line is cut when the text from index through i reaches 162 pixels, at
						// a newline, or at the last character; the cut excludes character i, which
						// after a width break starts the next line, while a newline is skipped.
						charAt = MenuScreen.storyText.charAt(i);
						if (g.getFont().stringWidth(
								MenuScreen.storyText.substring(index, i + 1)) >= 162
								|| i == MenuScreen.storyText.length() - 1
								|| charAt == '\n')
						{
							lines.addElement(MenuScreen.storyText.substring(index, i));
							if (charAt == '\n')
								index = i + 1;
							else
								index = i;
						}
					}
					MenuScreen.screenState = 3; //help
					break;
				case 3: //hall of fame
					MenuScreen.screenState = 8;
					MenuScreen.hallOffset = 0;
					break;
				case 4: //credit
					MenuScreen.screenState = 4;
					MenuScreen.aboutScroll = 0;
					// Rebuilt on every entry and set to null on leaving; the empty strings render
					// as blank rows.
					MenuScreen.credits = new String[] { "暴走法师", "", "示例发行商", "中国地区独家发行", "", "客服电话",
							"000-00000000", "", "客服Email", "service@publisher.example", "", "开 发 商",
							"示例软件", "有限责任公司", "", "开发组", "", "项目经理", "张三", "", "策划", "李四",
							"", "程序", "李四", "", "美术设计", "王五", "", "", "示例软件", "荣誉出品", "", "",
							"", "", "" };
					break;
				case 5: //quit
					Magic.quit();
					break;
				}
			}
			break;
		case 2: //settings
			drawFrame(g, 0);
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(0xf0f000);
			// Shift binds looser than subtraction, so this is (screenWidth - textLen) / 2,
			// centring the title.
			int textLen = g.getFont().stringWidth("设置");
			g.drawString("设置",
					MainCanvas.screenWidth - textLen >> 1, 3, 0);
			MainCanvas.drawText(g, 60, 60, "音量"); //sound
			if (MainCanvas.soundMuted == true)
				MainCanvas.drawText(g, 90, 60, "关"); //off
			else
				MainCanvas.drawText(g, 90, 60, "开"); //on

			// Back is tested first, so a frame with both back and confirm only returns; confirm
			// flips the mute flag.
			if ((MainCanvas.pressedKeys & 0x20L) != 0)
			{ //return to mainmenu
				MenuScreen.screenState = 1;
			}
			else if ((MainCanvas.pressedKeys & 0x101010L) != 0)
			{
				MainCanvas.soundMuted ^= true;
			}
			break;
		case 3: //help
			drawTitleBar(g); //background
			drawHelp(g, 0);
			break;
		case 4: //credit
			drawTitleBar(g);

			g.setColor(0xf0f000);
			textLen = g.getFont().stringWidth("关于");
			g.drawString("关于", MainCanvas.screenWidth - textLen >> 1,
					5, 0);
			// Rows are font height plus 4; page is the credits index of the top row, starting five
			// rows early so the list scrolls in from below. Example: 12-pixel font gives 16-pixel
			// rows, and aboutScroll 100 gives 100 / 16 - 5 = 1.
			int page = MenuScreen.aboutScroll / (g.getFont().getHeight() + 4) - 5;
			// Rows fitting below 41 reserved pixels, e.g. screen height 201 and 16-pixel rows give
			// 10.
			int line = (MainCanvas.screenHeight - 38 - 3) / (g.getFont().getHeight() + 4);
			g.setClip(0, 0 + 25, MainCanvas.screenWidth, MainCanvas.screenHeight);
			for (int i = 0; i < line; i++)
			{
				// Subtracting aboutScroll modulo the row height moves rows up pixel by pixel
				// between whole-row steps of page.
				int y = 0 + 25 + 5 + i * (g.getFont().getHeight() + 4)
						+ (11 - MenuScreen.aboutScroll % (g.getFont().getHeight() + 4));
				// Rows near the top or bottom of the list area are grey, the rest white.
				if (y < 0 + 25 + 21 || y > 0 + 25 + 150)
					g.setColor(0x808080);
				else
					g.setColor(0xffffff);
				// A negative page leaves the row blank; once non-negative it wraps modulo
				// credits.length, so the list repeats.
				if (page >= 0)
				{
					page %= MenuScreen.credits.length;
					g.drawString(MenuScreen.credits[page],
							MainCanvas.screenWidth
									- g.getFont().stringWidth(MenuScreen.credits[page]) >> 1, y, 0);
				}
				page++;
			}

			if ((MainCanvas.pressedKeys & 0x20L) != 0)
			{
				//return
				MenuScreen.credits = null;
				MenuScreen.screenState = 1;
			}
			MenuScreen.aboutScroll++;
			break;
		case 8: //hall of fame
			drawTitleBar(g);
			//background
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

			// The table starts 160 pixels lower and rises 2 pixels per frame until held at 16;
			// e.g. hallOffset 30 gives 16 + 100 = 116.
			int hallPageY = 16 + (160 - MenuScreen.hallOffset * 2);
			if (hallPageY < 0 + 16)
				hallPageY = 0 + 16;

			g.setColor(0xf0f000);
			textLen = g.getFont().stringWidth("名人堂"); //Hall of fame
			g.drawString("名人堂", MainCanvas.screenWidth - textLen >> 1,
					6, 0);
			//content
			hallPageY += 16 + 6;
			g.setColor(0xffffff);
			// At most ten rows, stopping before a row would start at y 160, so while sliding in
			// only visible rows are drawn.
			for (int i = 0; i < 10 && hallPageY < 0 + 160; i++, hallPageY += 16)
			{
				int x = 30;
				String s = "";
				int score = MainCanvas.highScores[i];
				// Builds exactly six digits with leading zeros, e.g. 4213 becomes 004213; digits
				// above six are dropped.
				for (int j = 0; j < 6; j++)
				{ //score(6)
					s = score % 10 + s;
					score /= 10;
				}
				String level = "lv" + MainCanvas.highScoreLevels[i];
				g.drawString(MainCanvas.highScoreNames[i] + "", x, hallPageY, 0); //name
				x += 30;
				g.drawString(level, x, hallPageY, 0); //level
				x += 30;
				g.drawString(s, x, hallPageY, 0);
			}
			MenuScreen.hallOffset++;
			// handle input
			if ((MainCanvas.pressedKeys & 0x20L) != 0)
			{ //return to main menu
				MenuScreen.screenState = 1;
			}
			break;
		}
		// tick feeds the modulo in drawBalls; resetting it at Long.MAX_VALUE keeps it
		// non-negative.
		tick++;
		if (tick == Long.MAX_VALUE)
			tick = 0;
	}
	/**
	 * Clears to black, fills 24-pixel bars top and bottom and draws the right 12x11 backArrow cell
	 * at bottom right; which 0 also draws the left cell at bottom left.
	 */
	public static void drawFrame(Graphics g, int which)
	{
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		g.setColor(0x660099); //rgb(102,0,153)
		g.fillRect(0, 0, MainCanvas.screenWidth, 24);
		g.fillRect(0, MainCanvas.screenHeight - 24, MainCanvas.screenWidth,
				MainCanvas.screenHeight);
		if (which == 0)
			MainCanvas.drawImageClipped(g, backArrow, 3, MainCanvas.screenHeight - 20,
					0, 0, 12, 11);
		MainCanvas.drawImageClipped(g, backArrow, MainCanvas.screenWidth - 15,
				MainCanvas.screenHeight - 20, 12, 0, 12, 11);
	}
	public static void drawTitleBar(Graphics g)
	{
		drawFrame(g, 1);
	}
	/**
	 * MenuScreen.lines must be filled before the call. With game 0, back returns to the main menu
	 * and frees lines; otherwise it sets Stage.state to 2.
	 */
	public static void drawHelp(Graphics g, int game)
	{
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(0xf0f000);
		int textLen = g.getFont().stringWidth("帮助");
		g.drawString("帮助", MainCanvas.screenWidth - textLen >> 1, 5, 0);
		// Visible lines are 140 pixels over font height, e.g. 11 for a 12-pixel font; rows start
		// at y 34.
		int line = 140 / g.getFont().getHeight();
		g.setColor(0xffffff);
		for (int i = scrollOffset, viewable = scrollOffset + line; i < viewable
				&& i < lines.size(); i++)
			g.drawString((String) lines.elementAt(i), 5, 30 + g.getFont().getHeight()
					* (i - scrollOffset) + 4, 0);
		// The lower marker shows while lines remain below the window, the upper one while
		// scrollOffset is above zero.
		if (lines.size() - scrollOffset > line)
		{ //next
			g.drawLine(MainCanvas.screenWidth - 6, MainCanvas.screenHeight - 24,
					MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 28);
			g.drawLine(MainCanvas.screenWidth - 6, MainCanvas.screenHeight - 28,
					MainCanvas.screenWidth - 6, MainCanvas.screenHeight - 24);
			g.drawLine(MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 28,
					MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 24);
			g.drawLine(MainCanvas.screenWidth - 5, MainCanvas.screenHeight - 24,
					MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 28);
		}
		if (scrollOffset > 0)
		{
			g.drawLine(MainCanvas.screenWidth - 6, 26, MainCanvas.screenWidth - 10, 30);
			g.drawLine(MainCanvas.screenWidth - 5, 26, MainCanvas.screenWidth - 5, 31);
			g.drawLine(MainCanvas.screenWidth - 6, 26, MainCanvas.screenWidth - 6, 31);
			g.drawLine(MainCanvas.screenWidth - 5, 26, MainCanvas.screenWidth - 1, 30);
		}
		// Up, down and back are tested in that order, so only one acts per frame.
		if ((MainCanvas.pressedKeys & 0x201L) != 0)
		{ // scroll up
			if (scrollOffset > 0)
				scrollOffset--;
		}
		else if ((MainCanvas.pressedKeys & 0x8002L) != 0)
		{ // scroll down
			// Scrolling stops when the last line reaches the window bottom; if lines.size() is at
			// most line, no scrolling happens.
			if (scrollOffset < lines.size() - line)
				scrollOffset++;
		}
		else if ((MainCanvas.pressedKeys & 0x20L) != 0)
		{
			if (game == 0)
			{
				MenuScreen.screenState = 1;
				lines = null;
			}
			else
				Stage.state = 2;
		}
	}
}
