/*
 * MIDlet entry point: the constructor stores the single instance and shows a new MainCanvas, and
 * the static quit() uses that instance to end the application.
 */
package magic;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Magic extends MIDlet
{

	public static Magic instance = null;
	public Magic()
	{
		instance = this;
		MainCanvas mainCanvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(mainCanvas);
	}
	public void startApp()
	{
	}
	public void pauseApp()
	{
	}
	public void destroyApp(boolean unconditional)
	{
	}
	public static void quit()
	{
		instance.destroyApp(false);
		instance.notifyDestroyed();
	}
}
