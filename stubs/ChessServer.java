// A plain stand-in for the chess game server, which can't be had here: it keeps accounts, rooms,
// tables and moves in memory and answers the actions that the MIDlet sends (see Request.java).
// Run: java stubs/ChessServer.java PORT
// It reads the raw request line, since the client sends values unescaped (a give-up move is "move=%0").

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChessServer
{
	static final String[] ROOMS = {"1", "Beginners", "2", "Masters"};

	static class Table
	{
		int id;
		String room;
		String white = "";
		String black = "";
		List<String> moves = new ArrayList<>();
		boolean over;
	}

	static Map<String, String> accounts = new HashMap<>();
	static List<Table> tables = new ArrayList<>();

	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		while (true)
		{
			try (Socket s = server.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
				String line = in.readLine();
				while (in.readLine().length() > 0) ;
				String target = line.split(" ")[1];
				Map<String, String> q = new HashMap<>();
				for (String pair : target.substring(target.indexOf('?') + 1).split("&"))
				{
					int eq = pair.indexOf('=');
					if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
				byte[] body = answer(q).getBytes("ISO-8859-1");
				OutputStream out = s.getOutputStream();
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/** Items end with '\n', so an empty last item still counts; '@' starts an error. */
	static String answer(Map<String, String> q)
	{
		String login = q.getOrDefault("login", "");
		if (login.isEmpty()) return "@Enter a login";
		String pass = q.getOrDefault("pass", "");
		if (!accounts.computeIfAbsent(login, k -> pass).equals(pass)) return "@Wrong password for " + login;
		Table t = find(q.get("id_desks"));
		StringBuilder r = new StringBuilder();
		switch (q.getOrDefault("action", ""))
		{
			case "0":
				for (String item : ROOMS) r.append(item).append('\n');
				break;
			case "1":
			case "12":
				for (Table each : tables)
				{
					boolean mine = each.white.equals(login) || each.black.equals(login);
					boolean open = each.room.equals(q.get("id_rooms")) && (each.white.isEmpty() || each.black.isEmpty());
					if (!each.over && (q.get("action").equals("1") ? open : mine))
						r.append(each.id).append('\n').append(each.white).append('\n').append(each.black).append('\n');
				}
				break;
			case "2":
				t = new Table();
				t.id = tables.size() + 1;
				t.room = q.get("id_rooms");
				if ("1".equals(q.get("num"))) t.white = login;
				else t.black = login;
				tables.add(t);
				r.append(t.id).append('\n');
				break;
			case "3":
				if (t == null || t.over) return "@No such table";
				if (t.white.isEmpty()) t.white = login;
				else if (t.black.isEmpty()) t.black = login;
				else return "@The table is full";
				r.append(t.id).append('\n');
				break;
			case "7":
				if (t == null) return "@No such table";
				if (!t.moves.isEmpty()) r.append(t.moves.get(t.moves.size() - 1)).append('\n');
				break;
			case "8":
				if (t == null) return "@No such table";
				for (String m : t.moves) r.append(m).append('\n');
				break;
			case "9":
				if (t == null) return "@No such table";
				t.moves.add(q.get("move"));
				break;
			case "13":
				if (t == null) return "@No such table";
				t.over = true;
				break;
			default:
				return "@Unknown action";
		}
		return r.toString();
	}

	static Table find(String id)
	{
		for (Table t : tables)
		{
			if (String.valueOf(t.id).equals(id)) return t;
		}
		return null;
	}
}
