package magic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * The full screen canvas. While shown, a thread paints one frame every FRAME_MILLIS: the menu
 * while its running is true, then a Stage while Stage.running is true, then the menu again or the
 * end of the MIDlet. keyState holds the keys held down and pressedKeys those pressed since the
 * last frame.
 */
public class MainCanvas extends Canvas implements Runnable
{
	public static final int screenWidth = 176;
	public static final int screenHeight = 208;
	private static final int FRAME_MILLIS = 60;
	public static int keyState = 0;
	public static long pressedKeys = 0L;
	public static boolean soundMuted = false;
	public static int rotation = 0;
	// The hall of fame, 8 places, best first. Names need at least 3 characters.
	public static int[] highScores = new int[8];
	public static String[] highScoreNames = new String[8];
	public static int[] highScoreLevels = new int[8];
	public static int[] highScoreExtras = new int[8];
	static byte[][] sounds = new byte[0][];
	private static Random random = new Random();
	MenuScreen menu = null;
	Stage stage = null;
	private Thread thread = null;

	/**
	 * Reads the records before the first MenuScreen is made.
	 */
	public MainCanvas()
	{
		setFullScreenMode(true);
		loadRecords();
		menu = new MenuScreen();
	}
	protected void showNotify()
	{
		thread = new Thread(this);
		thread.start();
	}
	protected void hideNotify()
	{
		thread = null;
	}
	/**
	 * Stops once hideNotify has replaced the thread, for example after Magic.quit.
	 */
	public void run()
	{
		while (thread == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(rest > 0 ? rest : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
	/**
	 * One frame. A Stage is made when the menu stops running. When the Stage stops, the MIDlet
	 * quits if asked to, or the menu runs again on the screenState the game left.
	 */
	protected void paint(Graphics g)
	{
		if (!menu.running && stage == null)
			stage = new Stage(this);
		if (stage == null)
			menu.render(g);
		else if (Stage.running)
			stage.paintFrame(g);
		else if (Stage.exitRequested)
			Magic.quit();
		else
		{
			stage = null;
			menu.running = true;
			menu.render(g);
		}
		pressedKeys = 0L;
	}
	protected void keyPressed(int keyCode)
	{
		int key = keyBit(keyCode);
		keyState |= key;
		pressedKeys |= key;
	}
	protected void keyReleased(int keyCode)
	{
		keyState &= ~keyBit(keyCode);
	}
	/**
	 * 0x1 up, 0x2 down, 0x4 left, 0x8 right, 0x10 and 0x20 the left and right soft keys, 0x100 to
	 * 0x10000 the keys 1 to 9, 0x20000 key 0, 0x40000 *, 0x80000 # and 0x100000 fire.
	 */
	private int keyBit(int keyCode)
	{
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9)
			return 0x100 << (keyCode - KEY_NUM1);
		switch (keyCode)
		{
		case KEY_NUM0:
			return 0x20000;
		case KEY_STAR:
			return 0x40000;
		case KEY_POUND:
			return 0x80000;
		case -6:
			return 0x10;
		case -7:
			return 0x20;
		}
		switch (getGameAction(keyCode))
		{
		case UP:
			return 0x1;
		case DOWN:
			return 0x2;
		case LEFT:
			return 0x4;
		case RIGHT:
			return 0x8;
		case FIRE:
			return 0x100000;
		}
		return 0;
	}
	/**
	 * Draws the w x h region at srcX, srcY of the image, transformed as a whole, with its top-left
	 * corner at x, y. The clip is set to that region, and to the whole screen again afterwards.
	 */
	private static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w,
			int h, int transform)
	{
		g.setClip(x, y, w, h);
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x - srcX, y - srcY,
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}
	public static void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY,
			int w, int h)
	{
		drawRegion(g, img, x, y, srcX, srcY, w, h, javax.microedition.lcdui.game.Sprite.TRANS_NONE);
	}
	/**
	 * The region is read from the mirrored image, so in a sheet of five frames frame n is read at
	 * the place of frame 4 - n.
	 */
	public static void drawImageMirrored(Graphics g, Image img, int x, int y, int srcX, int srcY,
			int w, int h)
	{
		drawRegion(g, img, x, y, srcX, srcY, w, h, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
	}
	/**
	 * Rotation 1, 2 or 3 turns the image clockwise by 90, 180 or 270 degrees, and the region is read
	 * from the turned image.
	 */
	public static void drawImageRotated(Graphics g, Image img, int x, int y, int srcX, int srcY,
			int w, int h, int rotation)
	{
		int[] transforms = { javax.microedition.lcdui.game.Sprite.TRANS_NONE,
				javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
				javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
				javax.microedition.lcdui.game.Sprite.TRANS_ROT270 };
		drawRegion(g, img, x, y, srcX, srcY, w, h, transforms[rotation]);
	}
	public static void drawText(Graphics g, int x, int y, String text)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
	/**
	 * A random int from from up to, but not including, to.
	 */
	public static int randomInt(int from, int to)
	{
		return from + random.nextInt(to - from);
	}
	/**
	 * Reads each wav resource, of the given size in bytes.
	 */
	public void loadSounds(String[] names, int[] sizes) throws IOException
	{
		sounds = new byte[names.length][];
		for (int i = 0; i < names.length; i++)
		{
			sounds[i] = new byte[sizes[i]];
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(names[i]));
			in.readFully(sounds[i]);
			in.close();
		}
	}
	/**
	 * Plays sound i from its start, in a new player each time: the emulator's player closes itself
	 * at the end of its media. A sound that is not loaded is skipped.
	 */
	public static void playSound(int i)
	{
		try
		{
			Manager.createPlayer(new ByteArrayInputStream(sounds[i]), "audio/x-wav").start();
		}
		catch (Exception e)
		{
		}
	}
	/**
	 * Reads the records from the record store, or keeps a default table while it has none.
	 */
	private static void loadRecords()
	{
		for (int i = 0; i < 8; i++)
		{
			highScoreNames[i] = "AAA";
			highScores[i] = (8 - i) * 100;
			highScoreLevels[i] = 1;
			highScoreExtras[i] = 1;
		}
		try
		{
			RecordStore store = RecordStore.openRecordStore("magic", true);
			if (store.getNumRecords() > 0)
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < 8; i++)
				{
					highScoreNames[i] = in.readUTF();
					highScores[i] = in.readInt();
					highScoreLevels[i] = in.readInt();
					highScoreExtras[i] = in.readInt();
				}
			}
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
	public static void saveRecords()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < 8; i++)
			{
				out.writeUTF(highScoreNames[i]);
				out.writeInt(highScores[i]);
				out.writeInt(highScoreLevels[i]);
				out.writeInt(highScoreExtras[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("magic", true);
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}
}
