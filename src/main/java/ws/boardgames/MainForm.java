/*
 * Shows the login screen, whose two text fields start from the shared Request.login and
 * Request.pass. Login copies the typed values back into those static fields before opening
 * RoomChoiceForm, so every later server request carries them. Play localy opens a ChessDesk with
 * no server table (id -1), and Exit quits. An exception thrown while building the next screen is
 * shown as an error alert that returns to this form.
 */
package ws.boardgames;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class MainForm extends Form 
							implements CommandListener
{
	StringItem stringLogin;
	TextField textLogin;
	StringItem stringPassword;
	TextField textPassword;	
	public MainForm()
	{
		super("Main");
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
		 	e.printStackTrace();
		}		
	}
	private void jbInit() throws Exception
	{
		textLogin = new TextField("Login",Request.login,15,TextField.ANY);
		textPassword = new TextField("Password",Request.pass,15,TextField.PASSWORD);
		textPassword.setConstraints(TextField.PASSWORD);
		setCommandListener(this);		
		append(textLogin);		
		append(textPassword);		
		
		setCommandListener(this);		
		addCommand(new Command("Login",Command.OK, 1));
		addCommand(new Command("Play localy",Command.SCREEN, 1));
		addCommand(new Command("Exit",Command.EXIT, 2));
	}	
	public void commandAction(Command command, Displayable displayable)
	{
		try
		{
			// Commands are told apart only by their type, so any other command of type OK, SCREEN
			// or EXIT added later would run the same branch.
			if (command.getCommandType()==Command.EXIT)
		    {
		        NetMobileChess.quitApp();
		    }
		    else if (command.getCommandType()==Command.OK)
		    {
		    	Request.login = textLogin.getString();
		    	Request.pass = textPassword.getString();
				Display.getDisplay(NetMobileChess.instance).setCurrent(new RoomChoiceForm());
		    }
		    else if (command.getCommandType()==Command.SCREEN)
		    {
				Display.getDisplay(NetMobileChess.instance).setCurrent(new ChessDesk(true, true, -1));
		    }
	    } catch (Exception e)
		{
			Alert alert = new Alert("Error occured", e.getMessage(),null,AlertType.ERROR);
			alert.setType(AlertType.ERROR);
			Display.getDisplay(NetMobileChess.instance).setCurrent(alert, this);
		}
	}	
}
