/*
 * Drives each main menu screen through key presses and frames and checks MenuScreen's fields.
 * screenState is 1 on the main menu, and 2, 3, 8 and 4 after choosing items 1 to 4: settings,
 * help, hall of fame and about. SOFT_RIGHT returns from each of them to 1.
 */
package magic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MenuTest extends Emulator
{
	@Test
	public void startShowsTheMainMenu()
	{
		frames(1);
		assertEquals(1, MenuScreen.screenState);
		assertTrue(canvas.menu.running);
		assertNotNull(canvas.menu.splashImage);
		assertNotNull(canvas.menu.menuArrow);
		assertNotNull(canvas.menu.ballImage);
		assertNotNull(MenuScreen.backArrow);
	}
	@Test
	public void leftAndRightCycleTheSixItemsAndWrap()
	{
		int start = canvas.menu.menuIndex;
		// LEFT steps back with wrap, from 0 to 5, and key 6 steps forward like RIGHT.
		press(LEFT);
		assertEquals((start + 5) % 6, canvas.menu.menuIndex);
		press(Canvas.KEY_NUM6);
		assertEquals(start, canvas.menu.menuIndex);
		for (int i = 0; i < 6; i++)
			press(RIGHT);
		assertEquals(start, canvas.menu.menuIndex);
	}
	@Test
	public void settingsToggleSoundAndBackReturns()
	{
		choose(1);
		assertEquals(2, MenuScreen.screenState);
		boolean muted = MainCanvas.soundMuted;
		// FIRE and key 5 each toggle sound.
		press(FIRE);
		assertEquals(!muted, MainCanvas.soundMuted);
		press(Canvas.KEY_NUM5);
		assertEquals(muted, MainCanvas.soundMuted);
		press(SOFT_RIGHT);
		assertEquals(1, MenuScreen.screenState);
	}
	@Test
	public void helpWrapsScrollsWithinBoundsAndBackFreesTheLines()
	{
		choose(2);
		assertEquals(3, MenuScreen.screenState);
		Font font = Font.getDefaultFont();
		// There are more lines than the 140 pixel view holds, so the text can scroll.
		assertTrue(MenuScreen.lines.size() > 140 / font.getHeight());
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < MenuScreen.lines.size(); i++)
		{
			String line = (String) MenuScreen.lines.elementAt(i);
			// Each line fits within 162 pixels.
			assertTrue(line, font.stringWidth(line) < 162);
			text.append(line);
		}
		// Only the newlines are dropped.
		assertEquals(MenuScreen.storyText.replace("\n", ""), text.toString());
		// The last offset still leaves a full view: 30 lines of a 14 pixel font give 30 - 10 = 20.
		// Extra presses stop there, and key 2 scrolls up like UP, down to 0.
		int last = MenuScreen.lines.size() - 140 / font.getHeight();
		for (int i = 0; i < last + 3; i++)
			press(DOWN);
		assertEquals(last, MenuScreen.scrollOffset);
		press(UP);
		assertEquals(last - 1, MenuScreen.scrollOffset);
		for (int i = 0; i < last + 3; i++)
			press(Canvas.KEY_NUM2);
		assertEquals(0, MenuScreen.scrollOffset);
		press(SOFT_RIGHT);
		assertNull(MenuScreen.lines);
		assertEquals(1, MenuScreen.screenState);
	}
	@Test
	public void hallOfFameShowsTheTableAndBackReturns()
	{
		choose(3);
		assertEquals(8, MenuScreen.screenState);
		frames(100);
		// Some white text shows in the table area after 100 frames.
		assertTrue(shows(0xffffff, 0, 38, 176, 122));
		press(SOFT_RIGHT);
		assertEquals(1, MenuScreen.screenState);
	}
	@Test
	public void aboutScrollsTheCreditsAndBackReturns()
	{
		choose(4);
		assertEquals(4, MenuScreen.screenState);
		assertNotNull(MenuScreen.credits);
		int scroll = MenuScreen.aboutScroll;
		frames(200);
		// The title, drawn yellow on the bar at the top.
		assertTrue(shows(0xf0f000, 0, 2, 176, 20));
		// The credits scroll by one per frame: 200 frames add 200.
		assertEquals(scroll + 200, MenuScreen.aboutScroll);
		press(SOFT_RIGHT);
		assertNull(MenuScreen.credits);
		assertEquals(1, MenuScreen.screenState);
	}
}
