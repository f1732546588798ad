/*
 * Lists game tables and opens a ChessDesk for the chosen one. With a positive room id it shows the
 * room's open tables from GET_AVAIL_TABLES and offers Create table; with -1 it shows the user's
 * own tables from GET_MY_TABLES. The reply is read as triples of id, player1 and player2, kept in
 * the parallel vectors ids and availablePlace so that a list index finds its table. The same
 * listener also handles the color list opened by Create table; a non-null colorsList marks that
 * case.
 */
package ws.boardgames;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public class TablesForm extends List 
						implements CommandListener
{
	private List colorsList = null;
   	private Vector ids = new Vector();
	private Vector availablePlace = new Vector();
	private int room_id = -1;

	public TablesForm(int id)
	{
		super("Choose table", List.IMPLICIT);
		room_id = id;
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void FillTables()
	{
	    // Both vectors are rebuilt here so their indexes match the rows appended below. The reply
	    // length must be a multiple of three, or elementAt throws.
	    ids = new Vector();
	    availablePlace = new Vector();
	    Vector tables;
	    Request req = new Request();
	    if (room_id>0)
	    {
	    	req.action = Request.GET_AVAIL_TABLES;
	    	req.roomId = room_id;
	    } else
	    {
	    	req.action = Request.GET_MY_TABLES;
	    }
	    try
	    {
	    	tables = Server.getResults(req);
			int i=0;
			int size = tables.size();
			while( i < size )
			{
				String idText = (String) tables.elementAt(i++);
				ids.addElement( new Integer(Integer.parseInt(idText)) );
				String player1 = (String) tables.elementAt(i++);
				String player2 = (String) tables.elementAt(i++);
				String login = Request.login;
				boolean temp = false;
				// temp is true when seat two is empty or the user is player one, and false when
				// the user is player two, when seat one is empty, or in any other case.
				if ( player2.length()==0 ) temp = true;
				else if ( player1.equals(login) ) temp = true;
				else if ( player2.equals(login) ) temp = false;
				else if (player1.length() == 0) temp = false;
				availablePlace.addElement( new Boolean( temp ) );			
				if (room_id>0)
				{
					// In a room, each row shows the seated player and that player's color; a table
					// with only player X in seat one shows "X - white".
					boolean color = player1.length() != 0;
					append( (color ? player1 : player2) +  ( color ? " - white" : " - black" ), null);
				} else
				{
					append(player1+" "+player2, null);					
				}
			}
	    } catch (IOException e)
		{
			setTicker(new Ticker("Error occured: " + e.getMessage()));
		}
	}
	private void showError(Exception e)
	{
		Alert alert = new Alert("Error occured", e.getMessage(), null, AlertType.ERROR);
		Display.getDisplay(NetMobileChess.instance).setCurrent(alert, this);
	}
	private void jbInit() throws Exception
	{
		setCommandListener(this);	
	    addCommand(new Command("Exit",Command.EXIT, 1));
	    if (room_id != -1) addCommand(new Command("Create table",Command.OK, 2));
	    FillTables();
	}

	public void commandAction(Command command, Displayable displayable) 
	{	
		if (command.getCommandType()==Command.EXIT)
	    {
	        NetMobileChess.quitApp();
	    }
		if (command == List.SELECT_COMMAND) 
		{
	    	if (colorsList != null)
	    	{
	    		Request req = new Request();
	    		req.action = Request.CREATE_DESK;
	    		req.side = colorsList.getSelectedIndex()==0; //true - alb
	    		req.roomId = room_id;
				try
				{
					Vector v = Server.getResults(req);
					String idText = (String) v.elementAt(0);
	    			ChessDesk table = new ChessDesk(colorsList.getSelectedIndex()==0, false, Integer.parseInt(idText));
					Display.getDisplay(NetMobileChess.instance).setCurrent(table);
					// colorsList is cleared on both success and failure, so the next SELECT is
					// read as a table choice again.
					colorsList = null;
				} catch (Exception e)
				{
					colorsList = null;
					showError(e);
				}
	    		return;
	    	}
	        int selected = getSelectedIndex();
	        int id = ((Integer)ids.elementAt(selected)).intValue();
	        boolean b = ((Boolean)availablePlace.elementAt(selected)).booleanValue();	        
	        if (room_id>0)
	        {
	    		Request req = new Request();
	    		req.action = Request.JOIN_TABLE;
	    		req.tableId = id;
				try
				{
					Vector v = Server.getResults(req);
	    			// The joining player takes the color opposite to b, and the desk id comes from
	    			// the first field of the JOIN_TABLE reply.
	    			ChessDesk table = new ChessDesk(!b, false, Integer.parseInt((String) v.elementAt(0)));
					Display.getDisplay(NetMobileChess.instance).setCurrent(table);
				} catch (Exception e)
				{
					showError(e);
				}	        	
	        } else
	        {
    			// For the user's own tables, b is passed directly as the color and the listed id
    			// is used without a server call.
    			ChessDesk table = new ChessDesk(b, false, id);
				Display.getDisplay(NetMobileChess.instance).setCurrent(table);
	        }
	    } else if (command.getCommandType()==Command.OK)
	    {
			colorsList = new List("Choose color",List.IMPLICIT);
			colorsList.setCommandListener(this);	
			colorsList.append("White", null);
			colorsList.append("Black", null);
			Display.getDisplay(NetMobileChess.instance).setCurrent(colorsList);
	    }			
	}
}
