/*
 * Plays a local game on one device through MainForm's menu and the keypad, checking that the board
 * turns to the side to move, an illegal pawn jump is ignored, fool's mate ends with the winner
 * alert and Exit returns the emulator to its launcher.
 */
package ws.boardgames;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import org.junit.Test;

public class LocalGameTest
{
	private ChessDesk localGame() throws Exception
	{
		MainForm main = Emulator.start();
		main.commandAction(new Command("Play localy", Command.SCREEN, 1), main);
		return (ChessDesk) Emulator.shown(ChessDesk.class);
	}

	@Test
	public void foolsMateThroughTheKeypad() throws Exception
	{
		ChessDesk desk = localGame();
		Emulator.play(desk, "f2f3");
		assertEquals(ChessFigure.PAWN, desk.figures[5][2].type);
		assertFalse("the board turns to black", desk.myColor);

		Emulator.play(desk, "e7e4");
		assertNull("a pawn does not jump three squares", desk.figures[4][3]);
		assertFalse(desk.activeColor);

		// The refused move leaves e7 selected, so tapping e5 completes e7e5 before white's next
		// move.
		Emulator.tap(desk, "e5"); // e7 is still selected
		Emulator.play(desk, "g2g4 d8h4");
		assertEquals("Black won!", Emulator.dismiss().getString());
		Emulator.shown(MainForm.class);
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception
	{
		ChessDesk desk = localGame();
		desk.commandAction(new Command("Exit", Command.EXIT, 3), desk);
		assertTrue("the emulator is back in its launcher", org.microemu.MIDletBridge.getMIDletContext().isLauncher());
	}
}
