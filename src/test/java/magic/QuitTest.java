/*
 * Checks that item 5 of the main menu and item 4 of the pause menu each end the MIDlet, seen as
 * MIDletBridge no longer holding Magic.instance.
 */
package magic;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest extends Emulator
{
	/** Each quit ends the MIDlet, so each test starts it again. */
	@Before
	public void restart() throws Exception
	{
		// A quit in an earlier test leaves another MIDlet current, so the MIDlet is started again.
		if (MIDletBridge.getCurrentMIDlet() != Magic.instance)
			startMidlet();
		assertSame(Magic.instance, MIDletBridge.getCurrentMIDlet());
	}
	@Test
	public void quitFromTheMainMenuEndsTheMidlet()
	{
		choose(5);
		assertNotSame(Magic.instance, MIDletBridge.getCurrentMIDlet());
	}
	@Test
	public void quitFromThePauseMenuEndsTheMidlet()
	{
		choose(0);
		assertTrue(until(300, () -> Stage.state == 2));
		press(SOFT_LEFT);
		pauseItem(4);
		assertTrue(Stage.exitRequested);
		frames(1);
		assertNotSame(Magic.instance, MIDletBridge.getCurrentMIDlet());
	}
}
