package ws.boardgames;

//exception pentru o numere de figura gresita
public class WrongFigureNumException extends Exception
{
  public WrongFigureNumException(String p_Message)
  {
    super(p_Message);
  }
}
