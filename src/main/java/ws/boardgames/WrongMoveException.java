package ws.boardgames;

//exception pentru miscri gresite
public class WrongMoveException extends Exception
{
  public int m_type;
  
  public WrongMoveException(int p_type)
  {
    m_type=p_type;
  }
}
