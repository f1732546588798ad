package ws.boardgames;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/** Starts the MIDlet in MicroEmulator's headless mode (again once it has ended; else it starts again on MainForm) and drives its screens as a user would. */
class Emulator
{
	static Display display;

	static MainForm start() throws Exception
	{
		if (NetMobileChess.instance == null || org.microemu.MIDletBridge.getMIDletContext().isLauncher())
		{
			NetMobileChess.instance = null;
			org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", NetMobileChess.class.getName()});
			while (NetMobileChess.instance == null) Thread.sleep(20);
		}
		else NetMobileChess.instance.startApp();
		display = Display.getDisplay(NetMobileChess.instance);
		// startApp's screen is set through the display's queue: wait until that has run, so it can't replace a later screen
		final Object queued = new Object();
		synchronized (queued)
		{
			display.callSerially(new Runnable() { public void run() { synchronized (queued) { queued.notify(); } } });
			queued.wait();
		}
		return (MainForm) shown(MainForm.class);
	}

	/** Waits until the display shows a screen of exactly the given class. */
	static Displayable shown(Class c) throws Exception
	{
		for (int i = 0; i < 250 && (display.getCurrent() == null || display.getCurrent().getClass() != c); i++) Thread.sleep(20);
		if (display.getCurrent().getClass() != c) throw new AssertionError("expected " + c + ", shown: " + display.getCurrent());
		return display.getCurrent();
	}

	/** Presses the alert's OK, as a user does, and returns the alert. */
	static Alert dismiss() throws Exception
	{
		Alert alert = (Alert) shown(Alert.class);
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		((CommandListener) m.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
		return alert;
	}

	/** Presses 5 on a square such as "e2": the cursor goes to the corner with 7, then along with 6 and 2. */
	static void tap(ChessDesk desk, String square)
	{
		int v = square.charAt(0) - 'a', h = square.charAt(1) - '1';
		if (!desk.myColor) { v = 7 - v; h = 7 - h; }
		for (int i = 0; i < 8; i++) key(desk, Canvas.KEY_NUM7);
		for (int i = 0; i < v; i++) key(desk, Canvas.KEY_NUM6);
		for (int i = 0; i < h; i++) key(desk, Canvas.KEY_NUM2);
		key(desk, Canvas.KEY_NUM5);
	}

	/** Plays moves written as "e2e4" through the keypad. */
	static void play(ChessDesk desk, String moves)
	{
		String[] m = moves.split(" ");
		for (int i = 0; i < m.length; i++)
		{
			tap(desk, m[i].substring(0, 2));
			tap(desk, m[i].substring(2, 4));
		}
	}

	/** A key press, then a paint of the board onto an off-screen image. */
	static void key(ChessDesk desk, int keyCode)
	{
		desk.keyPressed(keyCode);
		desk.paint(Image.createImage(64, 64).getGraphics());
	}
}
