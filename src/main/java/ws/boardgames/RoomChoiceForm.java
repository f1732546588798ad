/*
 * Lists the rooms fetched with a GET_ROOMS request and opens a TablesForm for the chosen one. The
 * reply is a flat vector of id and name pairs, so names sit at odd indexes and the id for list row
 * n sits at index 2n. My games opens TablesForm with -1 instead of a room id.
 */
package ws.boardgames;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class RoomChoiceForm extends List 
							implements CommandListener
{
	Vector rooms;
	public RoomChoiceForm() throws Exception
	{
		super("Select room",List.IMPLICIT);
		jbInit();
	}
	
	private void jbInit() throws Exception
	{
		setCommandListener(this);	
	    addCommand(new Command("Exit",Command.EXIT, 1));
	    addCommand(new Command("My games",Command.SCREEN, 2));
	    Request r = new Request();
		r.action = Request.GET_ROOMS;
	    rooms = Server.getResults(r);
	    // Starting at 1 and stepping by 2 keeps list rows aligned with the pairs: row 0 shows
	    // element 1 and row 1 shows element 3.
	    for (int a_idx = 1; a_idx < rooms.size(); a_idx +=2) 
	    {
	      append((String) rooms.elementAt(a_idx), null);
	    }
	}

	public void commandAction(Command command, Displayable displayable) 
	{
		if (command.getCommandType()==Command.EXIT)
	    {
	        NetMobileChess.quitApp();
	    }
	    else if (command == List.SELECT_COMMAND) 
	    {
	        int a_idx = getSelectedIndex();
	        TablesForm tablesForm = new TablesForm(Integer.parseInt((String)rooms.elementAt(2*a_idx)));
			Display.getDisplay(NetMobileChess.instance).setCurrent(tablesForm);
	    } else if (command.getCommandType()==Command.SCREEN)
	    {
			TablesForm tablesForm = new TablesForm(-1);
			Display.getDisplay(NetMobileChess.instance).setCurrent(tablesForm);
	    }			
	}
}
