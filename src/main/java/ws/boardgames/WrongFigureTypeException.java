package ws.boardgames;

//exception pentru tip de figura gresit
public class WrongFigureTypeException extends Exception
{
  public WrongFigureTypeException(String p_Message)
  {
    super(p_Message);
  }
}
