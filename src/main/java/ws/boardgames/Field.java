/*
 * Stores a board square as two coordinates, v and h, each meant to lie from 0 to 7. It has helpers
 * to paint a striped selection, find a square's color and print the square in algebraic style, and
 * placeOnField clamps stray coordinates back onto the board.
 */
package ws.boardgames;

import javax.microedition.lcdui.Graphics;

public class Field
{
    public static void paintSelection(Graphics g, boolean fColor, boolean hor)
    {
        g.setColor(fColor?ChessDesk.BLACK:ChessDesk.WHITE);
        if (hor)
        {
            for (int i=0;i<8;i+=2)
            {
                g.drawLine(0,i,7,i);
            }
        }
        else
        {
            for (int i=0;i<8;i+=2)
            {
                g.drawLine(i,0,i,7);
            }
        }
    }
/**
 * returneaza culoarea pe care se afla
 */
    public static boolean getColor(byte v, byte h)
    {
        // A square whose coordinate sum is even reports true, so (0,0) gives true and (0,1) gives
        // false.
        return (h+v)%2==0;
    }

//  pozitia pe linia verticala
    byte v;
//  pozitia pe linia orizontala
    byte h;

//  constructorul de loc liber
    public Field()
    {
    }

    public Field(Field f)
    {
        v = f.v;
        h = f.h;
    }

//  creeaza un camp pe pozitia specificata
    public Field(byte p_v,
                 byte p_h)
    {
        v=p_v;
        h=p_h;
    }
    public Field(String text)
    {
    }

    public String toString()
    {
        // v picks the file letter and h the rank, so v=4, h=3 prints e4.
        return ""+(char)('a'+v)+(h+1);
    }

    public boolean equals(byte ve, byte ho)
    {
        return (v==ve&&h==ho);
    }

    public void placeOnField()
    {
        v = (v > 0) ? v : 0;
        v = (v < 8) ? v : 7;
        h = (h > 0) ? h : 0;
        h = (h < 8) ? h : 7;
    }

    public boolean equals(Object f)
    {
        if (!(f instanceof Field)) return false;
        return h == ((Field) f).h && v == ((Field) f).v;

    }
}
