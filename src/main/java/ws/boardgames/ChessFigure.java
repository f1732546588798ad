/*
 * Holds a chess piece as a type code from PAWN to KING plus a color flag, and paints it from a PNG
 * whose name is built from the type, the piece color and the square color. CreateFigure rejects
 * codes outside 1 to 6 with WrongFigureNumException. mutate lets only a pawn become a knight,
 * bishop, rock or queen, and throws WrongFigureTypeException otherwise.
 */
package ws.boardgames;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChessFigure
{
//  tipurile de figuri pe care le putem avea:
    public final static byte PAWN   = 1;
    public final static byte KNIGHT = 2;
    public final static byte BISHOP = 3;
    public final static byte ROCK   = 4;
    public final static byte QUEEN  = 5;
    public final static byte KING   = 6;

//  remember what type the figure is
    byte      type  = PAWN;
    /**
     * pentru alb true, pentru negru false
     */
    boolean   color;

    public ChessFigure()
    {
    }

    public static Image getImage(byte type, boolean color, boolean fColor)
    {
        // The name joins the type digit, w or b for the piece color, and w or b for the square
        // color; a white queen on a black square gives "/5wb.png".
        String fname = "/"+type+(color ? "w" : "b")+(fColor?"w":"b")+".png";
        Image img = null;
        try
        {
        	img  = Image.createImage(fname);
        }catch(IOException ioE){}
        // If loading the resource throws IOException, the exception is swallowed and img is
        // returned as null.
        return img;
    }

    public void paint(Graphics g, boolean fColor)
    {
        Image img = getImage(type, color, fColor);
        g.drawImage(img,1,1,Graphics.TOP|Graphics.LEFT);
    }

//  crearea unei figuri
    public ChessFigure(byte p_Type,
                       boolean p_bColor)
    {
        type=p_Type;
        color=p_bColor;
    }

//  schimba tipul figurii (creeaza o figura noua din una veche)
    public void CreateFigure(byte p_Type, boolean p_bColor)
            throws WrongFigureNumException
    {
        if(p_Type<PAWN || p_Type>KING)
        {
            throw new WrongFigureNumException("cannot create such a figure");
        }
        else
        {
            type=p_Type;
            color=p_bColor;
        }
    }

//  functie pentru mutarea pionului
    public void mutate(byte p_NewType)
            throws WrongFigureTypeException
    {
        if(type!=PAWN)
        {
            throw new WrongFigureTypeException("only pawn can mutate");
        }
        else if(p_NewType<KNIGHT || p_NewType>QUEEN)
        {
            throw new WrongFigureTypeException("pawn can mutate only to knight, bishop, rock or queen");
        }
        else
        {
            type=p_NewType;
        }
    }
}
