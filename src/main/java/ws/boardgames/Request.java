/*
 * Builds the query string for one server call. action and the room, table, side and move fields
 * belong to each request, while login, pass and gameId are static and shared by all requests.
 * toString joins them as key=value pairs separated by &, sending side true as num=1 and false as
 * num=2.
 */
package ws.boardgames;

public class Request
{
    public static final byte GET_ROOMS = 0;
    public static final byte GET_AVAIL_TABLES = 1;
    public static final byte CREATE_DESK = 2;
    public static final byte JOIN_TABLE = 3;
    public static final byte TABLE_INFO = 4;
    public static final byte GET_TURN = 6;
    public static final byte GET_LAST_MOVE = 7;
    public static final byte GET_MOVES = 8;
    public static final byte MAKE_MOVE = 9;
    public static final byte ACCEPT = 11;
    public static final byte GET_MY_TABLES = 12;
    public static final byte GAMEOVER = 13;
    public static final byte CHESS = 1;
    public static String login;
    public static String pass;
    public static int gameId = CHESS;

    public byte action;

    public int roomId;

    public int tableId;

    public boolean side;

    public String move;


    public String toString()
    {
        return "login="+login+"&pass="+pass+"&action="+action+"&id_games="+gameId+"&id_rooms="+roomId+"&num="+(side?"1":"2")+"&id_desks="+tableId+"&move="+move;
    }
}
