/*
 * MIDlet whose startApp shows a new MainForm on every start; the constructor keeps the instance so
 * the static quitApp can destroy and end it.
 */
package ws.boardgames;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NetMobileChess extends MIDlet
{
	static NetMobileChess instance;

	public NetMobileChess()
	{
		instance = this;
	}

	protected void startApp()
	{
		Display.getDisplay(this).setCurrent(new MainForm());
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public static void quitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
