/*
 * Checks chess rules on ChessDesk boards that are set up directly: castling past attacks, pieces
 * and earlier king moves, promotion through the figure list, pins and checks, and stalemate. Each
 * test first starts the emulator, so that screens the desk shows, such as the figure list and the
 * result alert, can be read.
 */
package ws.boardgames;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class ChessRulesTest
{
	@Before
	public void start() throws Exception
	{
		Emulator.start();
	}

	/** A local desk holding only the given pieces, such as "Ke1 ke8": upper case white, lower case black. */
	private static ChessDesk board(String pieces)
	{
		ChessDesk desk = new ChessDesk(true, true, -1);
		// The board is replaced by an empty 8x8 grid indexed [file][rank] from zero, so only the
		// listed pieces stand on it.
		desk.figures = new ChessFigure[8][8];
		String[] p = pieces.split(" ");
		for (int i = 0; i < p.length; i++)
		{
			char c = p[i].charAt(0);
			// The type is the letter's index in PNBRQK plus one, so P gives 1 and K gives 6; for
			// example "rf8" puts a black rook at [5][7].
			desk.figures[p[i].charAt(1) - 'a'][p[i].charAt(2) - '1'] =
				new ChessFigure((byte) ("PNBRQK".indexOf(Character.toUpperCase(c)) + 1), Character.isUpperCase(c));
		}
		return desk;
	}

	private static Move move(String m)
	{
		Move move = new Move();
		// Files a-h and ranks 1-8 map to 0-7, so "e1g1" goes from (4,0) to (6,0).
		move.pos1 = new Field((byte) (m.charAt(0) - 'a'), (byte) (m.charAt(1) - '1'));
		move.pos2 = new Field((byte) (m.charAt(2) - 'a'), (byte) (m.charAt(3) - '1'));
		return move;
	}

	@Test
	public void castlingAllowedAndRefused()
	{
		ChessDesk desk = board("Ke1 Ra1 Rh1 ke8 rf8");
		// The black rook on f8 attacks f1, which the king crosses on its way to g1; the queen side
		// is open, and after castling there the a1 rook stands on d1.
		assertFalse("the king may not pass an attacked square", desk.checkStep(move("e1g1"), true));
		assertTrue(desk.checkStep(move("e1c1"), true));
		desk.performStep(move("e1c1"));
		assertEquals(ChessFigure.ROCK, desk.figures[3][0].type);
		assertNull(desk.figures[0][0]);

		desk = board("Ke1 Ra1 Nb1 ke8 ra8 nb8");
		// The knights on b1 and b8 stand between king and rook, so castling is refused for either
		// color.
		assertFalse("the knight stands between", desk.checkStep(move("e1c1"), true));
		assertFalse(desk.checkStep(move("e8c8"), false));

		desk = board("Ke1 Rh1 ke8");
		// Walking the king out and back leaves every piece where it started, so the refusal can
		// only come from the king having moved.
		desk.performStep(move("e1e2"));
		desk.performStep(move("e8e7"));
		desk.performStep(move("e2e1"));
		desk.performStep(move("e7e8"));
		assertFalse("the king has moved", desk.checkStep(move("e1g1"), true));
	}

	@Test
	public void promotionThroughTheChooseFigureList() throws Exception
	{
		ChessDesk desk = board("Pb7 Ke1 kh5");
		Emulator.play(desk, "b7b8");
		List list = (List) Emulator.shown(List.class);
		assertEquals("Choose figure", list.getTitle());
		// Playing b7b8 through the keypad stops at the promotion list; index 3 gives a queen, and
		// once it is chosen the turn passes to black.
		list.setSelectedIndex(3, true);
		desk.commandAction(List.SELECT_COMMAND, list);
		assertEquals(ChessFigure.QUEEN, desk.figures[1][7].type);
		assertFalse(desk.activeColor);
	}

	@Test
	public void aMoveThatLeavesTheOwnKingInCheckIsRefused()
	{
		ChessDesk desk = board("Ke1 Be2 re8 rd8 kh8");
		// The e8 rook pins the bishop to the king on e1 and the d8 rook covers d1, while f1 is
		// free.
		assertFalse("the bishop is pinned", desk.checkStep(move("e2d3"), true));
		assertFalse("d1 is attacked", desk.checkStep(move("e1d1"), true));
		assertTrue(desk.checkStep(move("e1f1"), true));
	}

	@Test
	public void stalemateIsADraw() throws Exception
	{
		ChessDesk desk = board("ka8 Kb6 Qc5");
		// After Qc7 the black king on a8 is not in check but has no legal move, so performStep
		// alone sets the draw and shows the alert that dismiss reads.
		desk.performStep(move("c5c7"));
		assertEquals(ChessDesk.DRAW, desk.m_result);
		assertEquals("Draw!", Emulator.dismiss().getString());
	}
}
