/*
 * Runs network play end to end: a separate Java process runs the server in stubs/ChessServer.java
 * on a free port, the chess.server system property holds its URL, and each test drives the real
 * login, room, table and desk screens. Both players share one emulator, so before each request the
 * static Request.login and Request.pass are set to the player whose desk acts, and the other desk
 * takes in moves with Update. The server process lives for the whole class, so its state carries
 * across tests; each test uses different player names, and dan only looks at rooms.
 */
package ws.boardgames;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The network jobs through the real forms and desks, against the stand-in server started as the README starts it. */
public class NetworkGameTest
{
	static Process server;
	static String url;

	private static int freePort() throws IOException
	{
		// Binding port 0 lets the system pick a free port, which is read and released at once for
		// the server or for a refused connection.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception
	{
		int port = freePort();
		// Runs the server file through the java launcher's single-file source mode in its own
		// process, sharing this console.
		server = new ProcessBuilder("java", "stubs/ChessServer.java", "" + port).inheritIO().start();
		url = "http://localhost:" + port + "/server/main.php";
		System.setProperty("chess.server", url);
		// Polls up to 400 times, 50 ms apart (about 20 seconds), until a connection succeeds; if
		// none does, the loop simply ends.
		for (int i = 0; i < 400; i++)
		{
			try (Socket s = new Socket("localhost", port))
			{
				return;
			}
			catch (IOException e)
			{
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopServer()
	{
		// Kills the server process so it does not outlive the test run.
		server.destroy();
	}

	/** Starts the MIDlet and logs in on MainForm; returns the screen that it shows next. */
	private static Displayable login(String name, String pass, Class next) throws Exception
	{
		MainForm main = Emulator.start();
		// The fields are filled directly and Login is raised as a command, as a user's key press
		// would.
		main.textLogin.setString(name);
		main.textPassword.setString(pass);
		main.commandAction(new Command("Login", Command.OK, 1), main);
		return Emulator.shown(next);
	}

	private static Displayable select(List list, int index, Class next) throws Exception
	{
		// The list is cast to its own CommandListener, so it receives the SELECT_COMMAND for the
		// item just selected.
		list.setSelectedIndex(index, true);
		((javax.microedition.lcdui.CommandListener) list).commandAction(List.SELECT_COMMAND, list);
		return Emulator.shown(next);
	}

	private static TablesForm room(String player, int index) throws Exception
	{
		// The index picks the room: 0 is Beginners and 1 is Masters on this server.
		return (TablesForm) select((RoomChoiceForm) login(player, "pw", RoomChoiceForm.class), index, TablesForm.class);
	}

	private static TablesForm myGames(String player) throws Exception
	{
		RoomChoiceForm rooms = (RoomChoiceForm) login(player, "pw", RoomChoiceForm.class);
		// My games lists the player's own games as "white black" entries, for example "kate liam".
		rooms.commandAction(new Command("My games", Command.SCREEN, 2), rooms);
		return (TablesForm) Emulator.shown(TablesForm.class);
	}

	/** Creates a table in the first room, on White (0) or Black (1). */
	private static ChessDesk create(String player, int color) throws Exception
	{
		TablesForm tables = room(player, 0);
		tables.commandAction(new Command("Create table", Command.OK, 2), tables);
		List colors = (List) Emulator.shown(List.class);
		// In the color list index 0 is White and 1 is Black; the selection is sent to the
		// TablesForm, which listens for that list.
		colors.setSelectedIndex(color, true);
		tables.commandAction(List.SELECT_COMMAND, colors);
		return (ChessDesk) Emulator.shown(ChessDesk.class);
	}

	private static int indexOf(List list, String entry)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (list.getString(i).equals(entry)) return i;
		}
		return -1;
	}

	/** white creates a table, black joins it from the room list: the two desks. */
	private static ChessDesk[] game(String white, String black) throws Exception
	{
		ChessDesk desk = create(white, 0);
		TablesForm tables = room(black, 0);
		// Open tables are listed as "creator - color", so black finds white's table by that entry,
		// and joining opens black's desk.
		return new ChessDesk[] {desk, (ChessDesk) select(tables, indexOf(tables, white + " - white"), ChessDesk.class)};
	}

	private static void as(String player)
	{
		// Request keeps the credentials in static fields shared by both desks, so the acting
		// player must be set before each request.
		Request.login = player;
		Request.pass = "pw";
	}

	private static void update(ChessDesk desk)
	{
		// Update takes in the moves that the other desk has sent.
		desk.commandAction(new Command("Update", Command.SCREEN, 1), desk);
	}

	/** Plays each move on its side's desk, then takes it in on the other side's with Update. */
	private static void playOnline(ChessDesk[] desks, String[] players, String moves)
	{
		String[] m = moves.split(" ");
		for (int i = 0; i < m.length; i++)
		{
			// Even moves are played by players[0], who is white, and odd ones by players[1]; for
			// example "e2e4 e7e5" plays e2e4 on desks[0] and updates desks[1], then the reverse
			// for e7e5.
			as(players[i % 2]);
			Emulator.play(desks[i % 2], m[i]);
			as(players[1 - i % 2]);
			update(desks[1 - i % 2]);
		}
	}

	@Test
	public void loginShowsTheRooms() throws Exception
	{
		RoomChoiceForm rooms = (RoomChoiceForm) login("alice", "pw", RoomChoiceForm.class);
		// The server's room list pairs ids with names, which gives two rooms here.
		assertEquals(2, rooms.size());
		assertEquals("Beginners", rooms.getString(0));
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() throws Exception
	{
		// The first login creates bruno's account with pw; a second login with another password is
		// refused, and the server's text is shown without its leading '@'.
		login("bruno", "pw", RoomChoiceForm.class);
		Alert alert = (Alert) login("bruno", "guess", Alert.class);
		assertEquals("Error occured", alert.getTitle());
		assertEquals("Wrong password for bruno", alert.getString());
	}

	@Test
	public void aRoomListsItsOpenTables() throws Exception
	{
		create("carol", 0);
		// carol's table is in room 0 only, so dan sees it there but not in room 1.
		assertTrue(indexOf(room("dan", 0), "carol - white") >= 0);
		assertEquals(-1, indexOf(room("dan", 1), "carol - white"));
	}

	@Test
	public void createTableAsBlack() throws Exception
	{
		ChessDesk desk = create("erin", 1);
		assertFalse(desk.myColor);
		assertTrue(indexOf(room("dan", 0), "erin - black") >= 0);
	}

	@Test
	public void joinTakesTheFreeSide() throws Exception
	{
		ChessDesk[] desks = game("frank", "gina");
		assertTrue(desks[0].myColor);
		assertFalse(desks[1].myColor);
		assertEquals("a full table is no longer open", -1, indexOf(room("dan", 0), "frank - white"));
	}

	@Test
	public void movesArriveWithUpdate() throws Exception
	{
		ChessDesk[] desks = game("hank", "ivy");
		playOnline(desks, new String[] {"hank", "ivy"}, "e2e4 e7e5");
		// After the updates each desk holds both moves: the white pawn at [4][3] (e4) and the
		// black one at [4][4] (e5), with white to move again.
		assertEquals(ChessFigure.PAWN, desks[1].figures[4][3].type);
		assertEquals(ChessFigure.PAWN, desks[0].figures[4][4].type);
		assertTrue(desks[0].activeColor);
	}

	@Test
	public void myGamesResumesWithTheMovesReplayed() throws Exception
	{
		// liam reopens the game from My games; the desk replays the three stored moves, so the
		// knight stands on f3 and black is to move.
		playOnline(game("kate", "liam"), new String[] {"kate", "liam"}, "e2e4 e7e5 g1f3");
		TablesForm mine = myGames("liam");
		int index = indexOf(mine, "kate liam");
		ChessDesk desk = (ChessDesk) select(mine, index, ChessDesk.class);
		assertFalse(desk.myColor);
		assertEquals(ChessFigure.KNIGHT, desk.figures[5][2].type);
		assertFalse("black is to move", desk.activeColor);
	}

	@Test
	public void aMateIsReportedAsGameOver() throws Exception
	{
		// The mate is announced as "Black won!" and the game leaves mia's My games list, so the
		// table was ended on the server.
		playOnline(game("mia", "ned"), new String[] {"mia", "ned"}, "f2f3 e7e5 g2g4 d8h4");
		assertEquals("Black won!", Emulator.dismiss().getString());
		assertEquals(-1, indexOf(myGames("mia"), "mia ned"));
	}

	@Test
	public void givingUpEndsTheGameOnBothSides() throws Exception
	{
		ChessDesk[] desks = game("olga", "pete");
		as("olga");
		// olga plays white, so giving up reports "Black won!" on her desk; pete learns it with
		// Update, and the table drops from olga's games.
		desks[0].commandAction(new Command("Give up", Command.CANCEL, 2), desks[0]);
		assertEquals("Black won!", Emulator.dismiss().getString());
		as("pete");
		update(desks[1]);
		assertEquals("Black won!", Emulator.dismiss().getString());
		assertEquals("the server is told", -1, indexOf(myGames("olga"), "olga pete"));
	}

	@Test
	public void aMoveThatCannotBeSentIsNotMade() throws Exception
	{
		ChessDesk[] desks = game("quinn", "rosa");
		as("quinn");
		// A port that was just freed refuses the connection, so sending the move fails: the error
		// is shown, the pawn stays on e2 and white is still to move.
		System.setProperty("chess.server", "http://localhost:" + freePort() + "/server/main.php");
		Emulator.play(desks[0], "e2e4");
		System.setProperty("chess.server", url);
		assertEquals("Error occured", Emulator.dismiss().getTitle());
		assertEquals(ChessFigure.PAWN, desks[0].figures[4][1].type);
		assertTrue(desks[0].activeColor);
		// With the URL restored, tapping e4 sends the move again since e2 is still selected, and
		// rosa's update receives it.
		Emulator.tap(desks[0], "e4");
		as("rosa");
		update(desks[1]);
		assertEquals(ChessFigure.PAWN, desks[1].figures[4][3].type);
	}

	@Test
	public void serverErrorsOnJoinAndCreateAreShown() throws Exception
	{
		create("sam", 0);
		TablesForm tables = room("tina", 0);
		// A local HTTP server on a free port answers every request with status 500 and no body, so
		// joining sam's table shows an error alert and creating a table does too, leaving tina on
		// the same TablesForm.
		HttpServer failing = HttpServer.create(new InetSocketAddress(0), 0);
		failing.createContext("/", x -> { x.sendResponseHeaders(500, -1); x.close(); });
		failing.start();
		System.setProperty("chess.server", "http://localhost:" + failing.getAddress().getPort() + "/server/main.php");
		try
		{
			select(tables, indexOf(tables, "sam - white"), Alert.class);
			Emulator.dismiss();
			tables.commandAction(new Command("Create table", Command.OK, 2), tables);
			tables.commandAction(List.SELECT_COMMAND, Emulator.shown(List.class));
			assertEquals("Error occured", Emulator.dismiss().getTitle());
			assertSame(tables, Emulator.shown(TablesForm.class));
		}
		finally
		{
			// Restoring the URL and stopping the failing server here keeps later tests unaffected
			// even when an assertion fails.
			System.setProperty("chess.server", url);
			failing.stop(0);
		}
	}
}
