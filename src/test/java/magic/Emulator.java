package magic;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host once for each test class, then takes the
 * screen from the canvas's frame thread, as the host does when the canvas is hidden, and steps
 * the canvas's frames itself, with keys given to the canvas as the host gives them.
 */
public abstract class Emulator
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;
	static MainCanvas canvas;
	static Image screen;
	static Graphics graphics;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "176",
				"208", "magic.Magic" });
		Thread frameThread = null;
		for (int i = 0; i < 500 && (frameThread == null || canvas == null); i++)
		{
			canvas = (MainCanvas) Display.getDisplay(Magic.instance).getCurrent();
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement s : e.getValue())
					if (s.getClassName().equals("magic.MainCanvas") && s.getMethodName().equals("run"))
						frameThread = e.getKey();
			Thread.sleep(20);
		}
		canvas.hideNotify();
		frameThread.join(10000);
		// Waits for the paints that the host queued before.
		CountDownLatch queued = new CountDownLatch(1);
		Display.getDisplay(Magic.instance).callSerially(queued::countDown);
		queued.await(10, TimeUnit.SECONDS);
		screen = Image.createImage(176, 208);
		graphics = screen.getGraphics();
	}
	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
			canvas.paint(graphics);
	}
	/** Whether the last frame has a pixel of about that colour in the area. */
	static boolean shows(int color, int x, int y, int w, int h)
	{
		int[] pixels = new int[w * h];
		screen.getRGB(pixels, 0, w, x, y, w, h);
		for (int pixel : pixels)
			if (Math.abs((pixel >> 16 & 0xff) - (color >> 16 & 0xff)) < 0x20
					&& Math.abs((pixel >> 8 & 0xff) - (color >> 8 & 0xff)) < 0x20
					&& Math.abs((pixel & 0xff) - (color & 0xff)) < 0x20)
				return true;
		return false;
	}
	/** Steps frames until the condition holds, at most n, and returns whether it holds. */
	static boolean until(int n, BooleanSupplier condition)
	{
		for (int i = 0; i < n && !condition.getAsBoolean(); i++)
			canvas.paint(graphics);
		return condition.getAsBoolean();
	}
	/** Presses and releases the key before one frame. */
	static void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frames(1);
	}
	/** Holds the key down for n frames. */
	static void hold(int keyCode, int n)
	{
		canvas.keyPressed(keyCode);
		frames(n);
		canvas.keyReleased(keyCode);
	}
	/** Goes back to the main menu, picks the item with the right key and chooses it. */
	static void choose(int item)
	{
		press(SOFT_RIGHT);
		for (int i = 0; i < 6 && canvas.menu.menuIndex != item; i++)
			press(RIGHT);
		press(FIRE);
	}
	/** Moves the pause menu's cursor down to the item and chooses it. */
	static void pauseItem(int item)
	{
		for (int i = 0; i < 5 && (Integer) get(Stage.class, "menuIndex") != item; i++)
			press(DOWN);
		press(FIRE);
	}
	/** Reads a field that the game keeps private; a class as owner reads a static field. */
	static Object get(Object owner, String name)
	{
		try
		{
			Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
	static void set(Object owner, String name, Object value)
	{
		try
		{
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
