/*
 * Represents a move between two Field squares with an optional promotion code, or a numbered
 * proposal, and converts it to and from a short text form. A plain move is five digits: h1, v1,
 * h2, v2, then mutation+1, so an unset mutation of -1 is sent as 0. A proposal is % followed by
 * one digit.
 */
package ws.boardgames;

public class Move
{
    public final static byte FORFEIT = 0;

    public byte proposal = -1;

    Field pos1 = new Field();
    Field pos2 = new Field();
    byte mutation = -1;

    public Move()
    {
    }

    public Move(String text)
    {
    }

    public boolean isEqual(Move p_M)
    {
        return (pos1.equals(p_M.pos1)&&pos2.equals(p_M.pos2));
    }

    public String toString()
    {
        byte t = (byte)(mutation + 1);
        if (proposal < 0)
            return ""+pos1.h+pos1.v+pos2.h+pos2.v + t;
        return "%"+proposal;
    }
    public static Move parseMove(String text)
    {
        Move m = new Move();
        // A move from e4 to e5 without promotion (v=4 h=3 to v=4 h=4) reads as 34440.
        if (text.charAt(0) != '%')
        {
            m.pos1.h = (byte)(text.charAt(0)-'0');
            m.pos1.v = (byte)(text.charAt(1)-'0');
            m.pos2.h = (byte)(text.charAt(2)-'0');
            m.pos2.v = (byte)(text.charAt(3)-'0');
            int t = (byte)(text.charAt(4)-'0');
            m.mutation = (byte)(t - 1);
        } else
        {
            m.proposal = (byte)(text.charAt(1)-'0');
        }
        return m;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Move)) return false;
        Move m = (Move) o;
        return pos1.equals(m.pos1) && pos2.equals(m.pos2) && this.mutation == m.mutation;
    }
}
