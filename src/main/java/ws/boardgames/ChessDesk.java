/*
 * Runs one chess game on a phone canvas, either with both sides on one device or against a remote
 * player through a server table. Key presses move a cursor over the 8x8 figures array, pick a
 * piece and build a Move. checkStep validates that move with the per-piece Check*Move rules and
 * CheckTheCheck, and performStep applies it, flips activeColor and asks PateCheck whether the
 * opponent can still move. In network play a move goes out through Send before it is applied, and
 * the Update command and loadGame pull moves back and replay them through the same validation.
 * Painting is incremental: paintedFields marks squares already drawn, and setting it to null
 * forces a full redraw.
 */
package ws.boardgames;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public class ChessDesk extends Canvas implements CommandListener {
    public final static byte ms_dim = 8;

    public final static int WHITE = 0xFFFFFF;
    public final static int BLACK = 0x000000;
    public final static int BG_COLOR = WHITE;

    public final static byte FIGURECHOICE = 0;
    public final static byte MOVECHOICE = 1;
    public final static byte ENEMYTURN = 2;
    public final static byte GAMEOVER = 3;

    public final static byte BLACKWON = 0;
    public final static byte DRAW = 1;
    public final static byte WHITEWON = 2;

    /**
     * Side of one board square in pixels; paint and paintField step by it, so the board covers 8 *
     * fieldSize pixels each way.
     */
    public final static byte fieldSize = 8;

    /**
     * Outcome code: -1 while the game runs (set by jbInit), then BLACKWON, DRAW or WHITEWON once
     * gameOver runs.
     */
    byte m_result;

    /**
     * Board indexed as figures[v][h]. v is the file (column) and h the rank; white's pieces start
     * on h 0 and 1 and black's on 6 and 7. Empty squares are null.
     */
    ChessFigure[][] figures;

    /**
     * One flag per board square, in figures coordinates, telling paint that the square is already
     * drawn. paint redraws only squares whose flag is false. When the array is null, nothing
     * counts as drawn, so paint clears the canvas and redraws every square.
     */
    private boolean[][] paintedFields;
    /**
     * Square under the keypad cursor, in figures coordinates; keyPressed moves it and enterPressed
     * acts on it.
     */
    private Field cursor = new Field();
    /**
     * Square of the piece picked with key 5, or null when none is picked; it becomes pos1 of the
     * next move.
     */
    private Field selectedField = null;

    boolean myColor;//for whom we play
    boolean activeColor;//who s move

    /**
     * Most recently applied move; the Update command compares the server's last move against it so
     * one move is not applied twice.
     */
    Move lastMove;

    /**
     * true for play of both sides on one device; false for play through the server table tableId.
     */
    private boolean local = true;
    /**
     * Identifies the server table in every Request this desk sends.
     */
    private int tableId = -1;

    /**
     * Set once a king of that colour is moved by performStep; CheckKingMove then refuses castling
     * for that colour.
     */
    protected boolean m_bWhiteKingMoved;
    protected boolean m_bBlackKingMoved;

    /**
     * side becomes myColor (true is white), l selects local play and id the server table. Any
     * exception from jbInit is printed, and the desk stays as far as jbInit got.
     */
    public ChessDesk(boolean side, boolean l, int id) {
        tableId = id;
        local = l;
        try {
            jbInit(side);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the start position with white to move. In network play it then adds Update and Give
     * up and replays through loadGame the moves the server already holds, so the board matches the
     * table's stored game.
     */
    private void jbInit(boolean side) throws Exception {
        activeColor = true;

        myColor = side;
        m_result = -1;

        m_bWhiteKingMoved = false;
        m_bBlackKingMoved = false;

        // New array slots are already null; the loop below clears them again before the pieces are
        // placed.
        figures = new ChessFigure[8][8];

        int a_idxV;
        int a_idxH;
        for (a_idxV = 0; a_idxV < 8; a_idxV++) {
            for (a_idxH = 0; a_idxH < 8; a_idxH++) {
                figures[a_idxV][a_idxH] = null;
            }
        }

        int a_i;
        for (a_i = 0; a_i < 8; a_i++) {
            figures[a_i][1] = new ChessFigure(ChessFigure.PAWN, true);
            figures[a_i][6] = new ChessFigure(ChessFigure.PAWN, false);
        }

        figures[1][0] = new ChessFigure(ChessFigure.KNIGHT, true);
        figures[6][0] = new ChessFigure(ChessFigure.KNIGHT, true);

        figures[1][7] = new ChessFigure(ChessFigure.KNIGHT, false);
        figures[6][7] = new ChessFigure(ChessFigure.KNIGHT, false);

        figures[2][0] = new ChessFigure(ChessFigure.BISHOP, true);
        figures[5][0] = new ChessFigure(ChessFigure.BISHOP, true);

        figures[2][7] = new ChessFigure(ChessFigure.BISHOP, false);
        figures[5][7] = new ChessFigure(ChessFigure.BISHOP, false);

        figures[0][0] = new ChessFigure(ChessFigure.ROCK, true);
        figures[7][0] = new ChessFigure(ChessFigure.ROCK, true);

        figures[0][7] = new ChessFigure(ChessFigure.ROCK, false);
        figures[7][7] = new ChessFigure(ChessFigure.ROCK, false);

        figures[3][0] = new ChessFigure(ChessFigure.QUEEN, true);
        figures[3][7] = new ChessFigure(ChessFigure.QUEEN, false);
        figures[4][0] = new ChessFigure(ChessFigure.KING, true);
        figures[4][7] = new ChessFigure(ChessFigure.KING, false);

        // Both the board's commands and the promotion List built by mutationList report to
        // commandAction.
        setCommandListener(this);

        if (!local) {
            addCommand(new Command("Update", Command.SCREEN, 1));
            addCommand(new Command("Give up", Command.CANCEL, 2));
            //get moves
            loadGame();
        }

        addCommand(new Command("Exit", Command.EXIT, 3));
    }

    /**
     * Asks the server for the table's last move and parses the first returned string. Returns null
     * in local play, on an IOException, or when the server returns nothing.
     */
    protected Move getMoveFromServer() {
        if (local) {
            return null;
        }

        Request req = new Request();
        req.tableId = tableId;
        req.action = Request.GET_LAST_MOVE;
        Vector v = new Vector();
        try {
            v = Server.getResults(req);
        } catch (IOException e) {
        }

        if (v == null || v.isEmpty()) {
            return null;
        }

        String str = (String) v.elementAt(0);

        return Move.parseMove(str);
    }

    /**
     * Gate for moves that arrive from the server. A forfeit passes without positions; any other
     * move needs both fields and must pass checkStep for the side to move.
     */
    private boolean isAcceptableMove(Move m) {
        if (m == null) {
            return false;
        }

        if (m.proposal == Move.FORFEIT) {
            return true;
        }

        // The null tests come first because checkStep reads pos1 and pos2 without checking them.
        return m.pos1 != null && m.pos2 != null && checkStep(m, activeColor);
    }

    //////// Event Processing /////////////////////////////////
    public void commandAction(Command command, Displayable displayable) {
        // Reset so that the next paint redraws the whole board.
        paintedFields = null;
        // CANCEL sends a proposal 0 move and, once the server has it, declares the side not to move
        // the winner.
        if (command.getCommandType() == Command.CANCEL) {
            Move m = new Move();
            m.proposal = Move.FORFEIT;

            //exit handle
            try {
                if (Send(m)) {
                    gameOver(activeColor ? BLACKWON : WHITEWON);
                }
            } catch (Exception e) {
                ;
            }
        } else if (command == List.SELECT_COMMAND) {
            List list = (List) displayable;
            Display.getDisplay(NetMobileChess.instance).setCurrent(this);
            paintedFields = null;
            repaint();
            // The list entries are Knight, Bishop, Rock, Queen, so index + KNIGHT gives their piece
            // codes. selectedField and cursor are still set from the enterPressed call that opened
            // the list.
            localCheckAndMove((byte) (list.getSelectedIndex() + ChessFigure.KNIGHT));
            return;
        }

        // The CANCEL branch above falls through to here; its type matches neither test, so nothing
        // more happens for it.
        if (command.getCommandType() == Command.EXIT) {
            NetMobileChess.quitApp();
        } else if (command.getCommandType() == Command.SCREEN) {
            if (local) {
                return;
            }

            //update handle
            if (myColor == activeColor) {
                return;
            }

            // Update fetches only on the opponent's turn. The fetched move is applied only if it
            // differs from lastMove and is legal for activeColor, so pressing Update before the
            // opponent has moved changes nothing.
            Move m = getMoveFromServer();
            if ((lastMove == null || !lastMove.equals(m)) && isAcceptableMove(m)) {
                performStep(m);
                paintedFields = null;
                repaint();
            }
        }
    }

    ///////////////////// Graphics Management ////////////////////////
    private void needRepaint(byte v, byte h, boolean b) {
        // Marks one square as drawn (true) or as needing a redraw (false), creating the flag array
        // on first use.
        if (paintedFields == null) {
            initPaintedFields();
        }

        paintedFields[v][h] = b;
    }

    /**
     * Creates the flag array if needed and marks every square as needing a redraw.
     */
    private void initPaintedFields() {
        if (paintedFields == null) {
            paintedFields = new boolean[8][8];
        }

        int i;
        int j;
        for (i = 0; i < 8; i++) {
            for (j = 0; j < 8; j++) {
                paintedFields[i][j] = false;
            }
        }
    }

    /**
     * Draws one square at the current origin of g, which paint has translated onto that square,
     * then marks it drawn. The cursor square and the picked square get a selection frame whose
     * look depends on whether it is this player's turn.
     */
    private void paintField(Graphics g, byte v, byte h) {
        needRepaint(v, h, true);
        boolean fColor = Field.getColor(v, h);
        g.setColor(fColor ? WHITE : BLACK);
        g.fillRect(0, 0, fieldSize, fieldSize);

        if (figures[v][h] != null) {
            figures[v][h].paint(g, fColor);
        }

        if (cursor.equals(v, h)) {
            Field.paintSelection(g, fColor, activeColor == myColor);
        }

        if (selectedField != null && selectedField.equals(v, h)) {
            Field.paintSelection(g, fColor, activeColor == myColor);
        }
    }

    /**
     * Draws the board column by column, starting at the bottom-left square and skipping squares
     * already marked drawn.
     */
    protected void paint(Graphics g) {
        // On the first paint, or after a reset to null, the whole clip is cleared to the
        // background before every square is drawn.
        if (paintedFields == null) {
            initPaintedFields();
            g.setColor(BG_COLOR);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        }
        // The origin moves to the top-left corner of the bottom row, so fillRect(0, 0, fieldSize,
        // fieldSize) in paintField covers the bottom-left square.
        g.translate(0, fieldSize * 7); //paint into the down left point
        byte a_idxV;
        byte a_idxH;
        for (a_idxV = 0; a_idxV < 8; a_idxV++) {
            for (a_idxH = 0; a_idxH < 8; a_idxH++) {
                // Screen position (a_idxV, a_idxH) maps to board square (getV, getH). When playing
                // black the board is mirrored, so screen bottom-left (0, 0) shows figures[7][7].
                if (paintedFields[getV(a_idxV)][getH(a_idxH)] == false) {
                    paintField(g, getV(a_idxV), getH(a_idxH));
                }
                // Each square in a column is drawn one fieldSize higher on screen than the last,
                // since h grows upward.
                g.translate(0, -fieldSize);
            }
            // After eight steps up, move one column right and 8 * fieldSize back down to the
            // bottom row.
            g.translate(fieldSize, 8 * fieldSize);
        }

        // Reset the translation so that later drawing with g starts from the canvas origin again.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Maps a screen row to a board rank. White keeps h; black gets the mirrored 7 - h, so the
     * player's own side is drawn at the bottom. Example: for black, screen row 0 gives rank 7.
     */
    private byte getH(byte h) {
        return myColor ? h : (byte) (7 - h);
    }

    private byte getV(byte v) {
        return myColor ? v : (byte) (7 - v);
    }

    /**
     * Opens the promotion choice over the board. The chosen entry returns through commandAction's
     * SELECT_COMMAND branch, which completes the move with selectedField and cursor as they stand
     * now.
     */
    private void mutationList() {
        List mutList = new List("Choose figure", List.IMPLICIT);
        mutList.append("Knight", ChessFigure.getImage(ChessFigure.KNIGHT, myColor, true));
        mutList.append("Bishop", ChessFigure.getImage(ChessFigure.BISHOP, myColor, true));
        mutList.append("Rock", ChessFigure.getImage(ChessFigure.ROCK, myColor, true));
        mutList.append("Queen", ChessFigure.getImage(ChessFigure.QUEEN, myColor, true));
        mutList.setCommandListener(this);
        Display.getDisplay(NetMobileChess.instance).setCurrent(mutList);
    }

    /**
     * Handles key 5: it picks or drops a piece, or tries to move the picked piece to the cursor
     * square. Both squares are marked for redraw first so their selection frames are updated.
     */
    private void enterPressed() {
        needRepaint(cursor.v, cursor.h, false);
        if (selectedField != null) {
            needRepaint(selectedField.v, selectedField.h, false);
        }

        // Pressing on the picked square again drops the selection.
        if (selectedField != null && selectedField.equals(cursor)) {
            needRepaint(selectedField.v, selectedField.h, false);
            selectedField = null;
            return;
        }

        // Pressing on one of this player's own pieces picks it, replacing any earlier pick. This
        // works even when it is not this player's turn.
        ChessFigure f = figures[cursor.v][cursor.h];
        if (f != null && f.color == myColor) {
            selectedField = new Field(cursor);
            return;
        }

        // An empty square or an enemy piece with nothing picked does nothing.
        if (selectedField == null) {
            return;
        }

        // A move is tried only on this player's turn; the pick stays so it can be used later.
        if (myColor != activeColor) {
            return;
        }

        needRepaint(selectedField.v, selectedField.h, false);
        f = figures[selectedField.v][selectedField.h];
        // A white pawn promotes on row 7, a black one on row 0.
        boolean mutation = f.type == ChessFigure.PAWN &&
                (f.color && cursor.h == 7 || !f.color && cursor.h == 0);

        // Promotion waits for the player's choice in the list, so the move is finished later from
        // commandAction.
        if (mutation) {
            mutationList();
            return;
        }

        // -1 is passed as the no-promotion value.
        localCheckAndMove((byte) -1);
    }

    /**
     * Builds a move from selectedField to cursor with the given promotion code and applies it only
     * if checkStep accepts it for the side to move. An illegal move keeps the selection so the
     * player can pick another target.
     */
    private void localCheckAndMove(byte mut) {
        Move m = new Move();
        m.pos1 = new Field(selectedField);
        m.pos2 = new Field(cursor);
        m.mutation = mut;
        if ( ! checkStep( m, activeColor ) ) {
            return;
        }

        // In network play the move is made only once the server has taken it.
        if ( ! local && ! Send( m ) ) {
            return;
        }

        // selectedField is cleared only after a successful move.
        performStep(m);
        selectedField = null;
        // In local play the controlling side follows the turn, so the next player sees the board
        // from their side and can pick their own pieces.
        if (local) {
            myColor = activeColor;
        }
    }

    /**
     * a_step is +1 for white and -1 for black, so keypad directions stay the same on screen when the
     * board is drawn mirrored for black.
     */
    protected void keyPressed(int p_keyCode) {
        final byte a_step = this.myColor ? (byte) 1 : -1;
        // Makes sure the flag array exists before it is indexed directly below.
        if (paintedFields == null) {
            initPaintedFields();
        }

        // The old cursor and picked squares are marked for redraw so their frames are removed or
        // redrawn.
        needRepaint(cursor.v, cursor.h, false);
        if (selectedField != null) {
            paintedFields[selectedField.v][selectedField.h] = false;
        }

        // Keypad layout: 2 and 8 move up and down, 4 and 6 left and right, and 1, 3, 7 and 9
        // diagonally. Example for white: key 3 from (0, 0) gives (1, 1). Keys not listed leave the
        // cursor where it is.
        switch (p_keyCode) {
            case Canvas.KEY_NUM1:
                cursor.h += a_step;
                cursor.v -= a_step;
                break;
            case Canvas.KEY_NUM2:
                cursor.h += a_step;
                break;
            case Canvas.KEY_NUM3:
                cursor.h += a_step;
                cursor.v += a_step;
                break;
            case Canvas.KEY_NUM4:
                cursor.v -= a_step;
                break;
            // Key 5 returns before placeOnField because it does not move the cursor.
            case Canvas.KEY_NUM5://ok
                enterPressed();
                repaint();
                return;
            case Canvas.KEY_NUM6:
                cursor.v += a_step;
                break;
            case Canvas.KEY_NUM7:
                cursor.h -= a_step;
                cursor.v -= a_step;
                break;
            case Canvas.KEY_NUM8:
                cursor.h -= a_step;
                break;
            case Canvas.KEY_NUM9:
                cursor.h -= a_step;
                cursor.v += a_step;
                break;
        }

        cursor.placeOnField();

        paintedFields[cursor.v][cursor.h] = false;
        repaint();
    }

    ///////////////////////LOGIC//////////////////////////

    boolean checkStep(Move p_mv, boolean p_bSide) {
        // Full legality test of p_mv for side p_bSide: bounds, ownership, the piece's movement
        // rule, then whether the mover's own king would be in check afterwards. It serves player
        // moves, server moves and every candidate in PateCheck, where unused array slots arrive as
        // null.
        if (p_mv == null) {
            return false;
        }

        byte a_h1 = p_mv.pos1.h;
        byte a_v1 = p_mv.pos1.v;
        byte a_h2 = p_mv.pos2.h;
        byte a_v2 = p_mv.pos2.v;

        if (a_v1 == a_v2 && a_h1 == a_h2) {
            return false;
        }

        // Bounds are tested before figures is indexed, because PateCheck's king candidates can lie
        // off the board.
        if (!CheckBorders(p_mv.pos1)) {
            return false;
        }

        if (!CheckBorders(p_mv.pos2)) {
            return false;
        }

        if (figures[a_v1][a_h1] == null) {
            return false;
        }

        if (figures[a_v1][a_h1].color != p_bSide) {
            return false;
        }

        // Capturing an own piece is refused here, so the Check*Move rules only need to handle
        // empty or enemy target squares.
        if (figures[a_v2][a_h2] != null && figures[a_v2][a_h2].color == figures[a_v1][a_h1].color) {
            return false;
        }

        switch (figures[a_v1][a_h1].type) {
            case ChessFigure.PAWN:
                if (!CheckPawnMove(p_mv)) {
                    return false;
                }
                break;
            case ChessFigure.KNIGHT:
                if (!CheckKnightMove(p_mv)) {
                    return false;
                }
                break;
            case ChessFigure.BISHOP:
                if (!CheckBishopMove(p_mv)) {
                    return false;
                }
                break;
            case ChessFigure.ROCK:
                if (!CheckRockMove(p_mv)) {
                    return false;
                }
                break;
            case ChessFigure.QUEEN:
                if (!CheckQueenMove(p_mv)) {
                    return false;
                }
                break;
            case ChessFigure.KING:
                if (!CheckKingMove(p_mv)) {
                    return false;
                }
                break;
        }

        // Last, the move is tried on the board and refused if it leaves the mover's king attacked.
        // This also stops a king from stepping onto an attacked square.
        if (CheckTheCheck(p_mv, figures[a_v1][a_h1].color)) {
            return false;
        }

        return true;
    }

    /**
     * Applies a move already accepted by checkStep or isAcceptableMove. It handles a forfeit, the
     * rook of a castling move, the piece move, promotion and the king-moved flags. It then checks
     * whether the opponent can still move and hands over the turn.
     */
    void performStep(Move p_mv) {
        lastMove = p_mv;

        // A proposal 0 move is the side to move giving up, so the other side wins. It ends the game
        // at once and its positions are never read, which is why isAcceptableMove lets it through
        // without them.
        if (p_mv.proposal >= 0) {
            switch (p_mv.proposal) {
                case Move.FORFEIT:
                    gameOver(activeColor ? BLACKWON : WHITEWON, true);
                    return;
            }
        }

        byte a_v1 = p_mv.pos1.v;
        byte a_h1 = p_mv.pos1.h;
        byte a_v2 = p_mv.pos2.v;
        byte a_h2 = p_mv.pos2.h;

        // Castling is recognised by the king moving two files along its home rank. The rook moves
        // here while figures[a_v1][a_h1] still holds the king, which the type test needs.
        if (a_v1 == 4 && a_v2 == 6 && a_h1 == 0
                && a_h2 == 0 && figures[a_v1][a_h1].type == ChessFigure.KING) {
            //white short
            figures[5][0] = figures[7][0];
            figures[7][0] = null;
        }

        if (a_v1 == 4 && a_v2 == 2 && a_h1 == 0
                && a_h2 == 0 && figures[a_v1][a_h1].type == ChessFigure.KING) {
            //white long
            figures[3][0] = figures[0][0];
            figures[0][0] = null;
        }

        if (a_v1 == 4 && a_v2 == 6 && a_h1 == 7
                && a_h2 == 7 && figures[a_v1][a_h1].type == ChessFigure.KING) {
            //black short
            figures[5][7] = figures[7][7];
            figures[7][7] = null;
        }

        if (a_v1 == 4 && a_v2 == 2 && a_h1 == 7
                && a_h2 == 7 && figures[a_v1][a_h1].type == ChessFigure.KING) {
            //black long
            figures[3][7] = figures[0][7];
            figures[0][7] = null;
        }

        // Any piece on the target square is overwritten; this is how captures happen.
        figures[a_v2][a_h2] = figures[a_v1][a_h1];
        figures[a_v1][a_h1] = null;

        // A promotion code between PAWN and KING changes the moved piece; other values leave it as
        // it is.
        if (p_mv.mutation < ChessFigure.KING && p_mv.mutation > ChessFigure.PAWN) {
            try {
                figures[a_v2][a_h2].mutate(p_mv.mutation);
            } catch (Exception e) {
            }
        }

        if (figures[a_v2][a_h2].type == ChessFigure.KING) {
            if (figures[a_v2][a_h2].color) {
                m_bWhiteKingMoved = true;
            } else {
                m_bBlackKingMoved = true;
            }
        }

        // PateCheck returning true means the opponent has no legal move: checkmate if their king
        // is attacked, otherwise a draw. Example: after a white move, black has no move and its
        // king is attacked, so WHITEWON is reported.
        if (PateCheck(!figures[a_v2][a_h2].color)) {
            if (CheckMateCheck(!figures[a_v2][a_h2].color)) {
                gameOver(figures[a_v2][a_h2].color ? WHITEWON : BLACKWON, true);
            } else {
                gameOver(DRAW, true);
            }
        }

        // The turn flips even after gameOver, and the board is repainted either way.
        activeColor = !activeColor;
        // In local play the view flips with myColor right after this, so every square must be
        // redrawn.
        if (local) {
            paintedFields = null;
        }

        repaint();
    }

    /**
     * Pawn rule for both colours: white moves toward higher h, black toward lower h. It accepts a
     * one-square push onto an empty square, a two-square push from the start rank with both
     * squares empty, and a diagonal step onto an enemy piece. A capture onto the last rank is
     * accepted only when the move carries a promotion code between PAWN and KING.
     */
    boolean CheckPawnMove(Move p_mv) {
        byte a_v1 = p_mv.pos1.v;
        byte a_h1 = p_mv.pos1.h;
        byte a_v2 = p_mv.pos2.v;
        byte a_h2 = p_mv.pos2.h;

        if (figures[a_v1][a_h1].color) {
            if (a_v1 == a_v2 && a_h2 == a_h1 + 1 && a_h1 < 7
                    && figures[a_v2][a_h2] == null) {
                return true;
            }

            if (a_v1 == a_v2 && a_h2 == a_h1 + 1
                    && p_mv.mutation > ChessFigure.PAWN
                    && p_mv.mutation < ChessFigure.KING
                    && figures[a_v2][a_h2] == null) {
                return true;
            }

            // Double step from rank 1. Example: (4,1) to (4,3) needs both (4,3) and (4,2) empty.
            if (a_h1 == 1 && a_v1 == a_v2 && a_h2 == 3
                    && figures[a_v2][a_h2] == null
                    && figures[a_v2][a_h2 - 1] == null) {
                return true;
            }

            // Diagonal capture toward a_v1 + 1; the blocks from the next but one handle a_v1 - 1.
            if (a_h1 == a_h2 - 1 && a_v1 == a_v2 - 1
                    && figures[a_v2][a_h2] != null && a_h2 < 7
                    && !figures[a_v2][a_h2].color) {
                return true;
            }

            if (a_h1 == a_h2 - 1 && a_v1 == a_v2 - 1
                    && figures[a_v2][a_h2] != null && a_h2 == 7
                    && p_mv.mutation > ChessFigure.PAWN
                    && p_mv.mutation < ChessFigure.KING
                    && !figures[a_v2][a_h2].color) {
                return true;
            }

            if (a_h1 == a_h2 - 1 && a_v1 == a_v2 + 1
                    && figures[a_v2][a_h2] != null && a_h2 < 7
                    && !figures[a_v2][a_h2].color) {
                return true;
            }

            if (a_h1 == a_h2 - 1 && a_v1 == a_v2 + 1
                    && figures[a_v2][a_h2] != null && a_h2 == 7
                    && p_mv.mutation > ChessFigure.PAWN
                    && p_mv.mutation < ChessFigure.KING
                    && !figures[a_v2][a_h2].color) {
                return true;
            }
        } else {
            // Black mirrors the white cases with h decreasing; its double step starts from rank 6
            // and lands on rank 4.
            if (a_v1 == a_v2 && a_h2 == a_h1 - 1 && a_h1 > 0
                    && figures[a_v2][a_h2] == null) {
                return true;
            }

            if (a_v1 == a_v2 && a_h2 == 1 && a_h2 == 0
                    && p_mv.mutation > ChessFigure.PAWN
                    && p_mv.mutation < ChessFigure.KING
                    && figures[a_v2][a_h2] == null) {
                return true;
            }

            if (a_h1 == 6 && a_v1 == a_v2 && a_h2 == 4
                    && figures[a_v2][a_h2] == null
                    && figures[a_v2][a_h2 + 1] == null) {
                return true;
            }

            if (a_h1 == a_h2 + 1 && a_v1 == a_v2 - 1
                    && figures[a_v2][a_h2] != null && a_h2 > 0
                    && figures[a_v2][a_h2].color) {
                return true;
            }

            if (a_h1 == a_h2 + 1 && a_v1 == a_v2 - 1
                    && figures[a_v2][a_h2] != null && a_h2 == 0
                    && p_mv.mutation > ChessFigure.PAWN
                    && p_mv.mutation < ChessFigure.KING
                    && figures[a_v2][a_h2].color) {
                return true;
            }

            if (a_h1 == a_h2 + 1 && a_v1 == a_v2 + 1
                    && figures[a_v2][a_h2] != null && a_h2 > 0
                    && figures[a_v2][a_h2].color) {
                return true;
            }

            if (a_h1 == a_h2 + 1 && a_v1 == a_v2 + 1
                    && figures[a_v2][a_h2] != null && a_h2 == 0
                    && p_mv.mutation > ChessFigure.PAWN
                    && p_mv.mutation < ChessFigure.KING
                    && figures[a_v2][a_h2].color) {
                return true;
            }
        }

        return false;
    }

    /**
     * Knight jump: the squared distance is 1*1 + 2*2 = 5 for every knight move and for no other
     * move on the board. Example: (1,0) to (2,2) gives 1 + 4 = 5.
     */
    boolean CheckKnightMove(Move p_mv) {
        byte a_v1 = p_mv.pos1.v;
        byte a_h1 = p_mv.pos1.h;
        byte a_v2 = p_mv.pos2.v;
        byte a_h2 = p_mv.pos2.h;

        if ((a_v1 - a_v2) * (a_v1 - a_v2) + (a_h1 - a_h2) * (a_h1 - a_h2) == 5) {
            return true;
        }

        return false;
    }

    /**
     * Diagonal move with every square strictly between source and target empty; the caller judges
     * the target itself. Source and target must differ, which checkStep ensures, or the walk would
     * never reach a_v2.
     */
    boolean CheckBishopMove(Move p_mv) {
        byte a_v1 = p_mv.pos1.v;
        byte a_h1 = p_mv.pos1.h;
        byte a_v2 = p_mv.pos2.v;
        byte a_h2 = p_mv.pos2.h;

        // Step directions toward the target. An equal coordinate gives -1, which matters only for
        // the zero-length move that is excluded.
        short a_dv = (short) (a_v1 < a_v2 ? 1 : -1);
        short a_dh = (short) (a_h1 < a_h2 ? 1 : -1);

        // The move is diagonal when |dh| equals |dv|. Example: (2,0) to (5,3) has dh = dv = 3, so
        // (3,1) and (4,2) are checked.
        if (a_h2 - a_h1 == a_v2 - a_v1 || a_h2 - a_h1 == a_v1 - a_v2) {
            a_v1 += a_dv;
            a_h1 += a_dh;

            // Stopping on a_v1 alone is enough, because on a diagonal v and h reach the target
            // together.
            while (a_v1 != a_v2) {
                if (figures[a_v1][a_h1] != null) {
                    return false;
                }

                a_v1 += a_dv;
                a_h1 += a_dh;
            }

            return true;
        }

        return false;
    }

    /**
     * Straight move along a file or rank with every square strictly between source and target
     * empty.
     */
    boolean CheckRockMove(Move p_mv) {
        byte a_v1 = p_mv.pos1.v;
        byte a_h1 = p_mv.pos1.h;
        byte a_v2 = p_mv.pos2.v;
        byte a_h2 = p_mv.pos2.h;

        // The product is zero only when one coordinate is unchanged.
        if ((a_v1 - a_v2) * (a_h1 - a_h2) != 0) {
            return false;
        }

        // The direction on each axis is -1, 0 or 1, so the unchanged axis stays fixed during the
        // walk. Example: (0,0) to (0,3) has a_dv 0 and a_dh 1, so (0,1) and (0,2) are checked.
        byte a_dv = 0;
        byte a_dh = 0;
        if (a_v1 < a_v2) {
            a_dv = 1;
        }

        if (a_v1 > a_v2) {
            a_dv = -1;
        }

        if (a_h1 < a_h2) {
            a_dh = 1;
        }

        if (a_h1 > a_h2) {
            a_dh = -1;
        }

        a_v1 += a_dv;
        a_h1 += a_dh;

        while (a_v1 != a_v2 || a_h1 != a_h2) {
            if (figures[a_v1][a_h1] != null) {
                return false;
            }

            a_v1 += a_dv;
            a_h1 += a_dh;
        }

        return true;
    }

    /**
     * A queen move is a bishop move or a rook move; each test includes its own path check.
     */
    boolean CheckQueenMove(Move p_mv) {
        if (CheckBishopMove(p_mv)) {
            return true;
        }

        if (CheckRockMove(p_mv)) {
            return true;
        }

        return false;
    }

    /**
     * Castling is recognised only for a king on (4,0) or (4,7) whose King-moved flag is unset. It
     * needs: not in check now, the squares between king and rook empty, a rook of the same colour
     * in the corner, and the passed-over square not attacked. Safety of the landing square is left
     * to the CheckTheCheck call in checkStep.
     */
    boolean CheckKingMove(Move p_mv) {
        // The castling branches come first; a move that matches none of them falls to the
        // one-square test at the end.
        byte a_v1 = p_mv.pos1.v;
        byte a_h1 = p_mv.pos1.h;
        byte a_v2 = p_mv.pos2.v;
        byte a_h2 = p_mv.pos2.h;

        // White king on its start square (4,0) with m_bWhiteKingMoved unset; the black block below
        // mirrors this on rank 7.
        if (figures[a_v1][a_h1].color && a_v1 == 4 && a_h1 == 0
                && !m_bWhiteKingMoved) {
            if (a_v2 == 6 && a_h2 == 0) {
                //white short
                if (CheckTheCheck(null, true)) {
                    return false;
                }

                if (figures[5][0] != null) {
                    return false;
                }

                if (figures[6][0] != null) {
                    return false;
                }

                if (figures[7][0] == null) {
                    return false;
                }

                if (figures[7][0].type != ChessFigure.ROCK) {
                    return false;
                }

                if (!figures[7][0].color) {
                    return false;
                }

                Move a_mv = new Move();
                a_mv.pos1 = new Field((byte) 4, (byte) 0);
                a_mv.pos2 = new Field((byte) 5, (byte) 0);
                if (CheckTheCheck(a_mv, true)) {
                    return false;
                }

                return true;
            }

            if (a_v2 == 2 && a_h2 == 0) {
                //white long
                if (CheckTheCheck(null, true)) {
                    return false;
                }

                if (figures[3][0] != null) {
                    return false;
                }

                if (figures[2][0] != null) {
                    return false;
                }

                if (figures[1][0] != null) {
                    return false;
                }

                if (figures[0][0] == null) {
                    return false;
                }

                if (figures[0][0].type != ChessFigure.ROCK) {
                    return false;
                }

                if (!figures[0][0].color) {
                    return false;
                }

                Move a_mv = new Move();
                a_mv.pos1 = new Field((byte) 4, (byte) 0);
                a_mv.pos2 = new Field((byte) 3, (byte) 0);
                if (CheckTheCheck(a_mv, true)) {
                    return false;
                }

                return true;
            }
        }

        if (!figures[a_v1][a_h1].color && a_v1 == 4 && a_h1 == 7
                && !m_bBlackKingMoved) {
            if (a_v2 == 6 && a_h2 == 7) {
                //black short
                if (CheckTheCheck(null, false)) {
                    return false;
                }

                if (figures[5][7] != null) {
                    return false;
                }

                if (figures[6][7] != null) {
                    return false;
                }

                if (figures[7][7] == null) {
                    return false;
                }

                if (figures[7][7].type != ChessFigure.ROCK) {
                    return false;
                }

                if (figures[7][7].color) {
                    return false;
                }

                Move a_mv = new Move();
                a_mv.pos1 = new Field((byte) 4, (byte) 7);
                a_mv.pos2 = new Field((byte) 5, (byte) 7);

                if (CheckTheCheck(a_mv, false)) {
                    return false;
                }

                return true;
            }

            if (a_v2 == 2 && a_h2 == 7) {
                //black long
                if (CheckTheCheck(null, false)) {
                    return false;
                }

                if (figures[3][7] != null) {
                    return false;
                }

                if (figures[2][7] != null) {
                    return false;
                }

                if (figures[1][7] != null) {
                    return false;
                }

                if (figures[0][7] == null) {
                    return false;
                }

                if (figures[0][7].type != ChessFigure.ROCK) {
                    return false;
                }

                if (figures[0][7].color) {
                    return false;
                }

                Move a_mv = new Move();
                a_mv.pos1 = new Field((byte) 4, (byte) 7);
                a_mv.pos2 = new Field((byte) 3, (byte) 7);
                if (CheckTheCheck(a_mv, false)) {
                    return false;
                }

                return true;
            }
        }

        // Ordinary king move: at most one square on each axis. Example: (4,0) to (5,1) passes,
        // while (4,0) to (6,0) after the king has moved fails here.
        if (a_v1 - a_v2 > 1) {
            return false;
        }

        if (a_v1 - a_v2 < -1) {
            return false;
        }

        if (a_h1 - a_h2 > 1) {
            return false;
        }

        if (a_h1 - a_h2 < -1) {
            return false;
        }

        return true;
    }

    /**
     * Tells whether the king of p_bSide is attacked: after p_mv when it is given, or in the
     * current position when it is null. The move is made on the live board and undone before
     * returning, so callers find figures unchanged.
     */
    boolean CheckTheCheck(Move p_mv, boolean p_bSide) {
        boolean a_Check = false;
        byte a_v1 = 0;
        byte a_h1 = 0;
        byte a_v2 = 0;
        byte a_h2 = 0;
        ChessFigure a_bakFigure = null;

        if (p_mv != null) {
            a_v1 = p_mv.pos1.v;
            a_h1 = p_mv.pos1.h;
            a_v2 = p_mv.pos2.v;
            a_h2 = p_mv.pos2.h;

            // The captured piece, if any, is kept so that the restore step can put it back.
            a_bakFigure = figures[a_v2][a_h2];
            figures[a_v2][a_h2] = figures[a_v1][a_h1];
            figures[a_v1][a_h1] = null;
        }

        byte a_idx1;
        byte a_idx2;
        Field a_kingF = new Field();
        // Finds this side's king; the labelled break stops at the first one found.
        kingSearch:
        for (a_idx1 = 0; a_idx1 < 8; a_idx1++) {
            for (a_idx2 = 0; a_idx2 < 8; a_idx2++) {
                if (figures[a_idx1][a_idx2] != null) {
                    if (figures[a_idx1][a_idx2].type == ChessFigure.KING
                            && figures[a_idx1][a_idx2].color == p_bSide) {
                        a_kingF.v = a_idx1;
                        a_kingF.h = a_idx2;
                        break kingSearch;
                    }
                }
            }
        }

        // For each enemy piece, its own movement rule is asked whether it could move onto the
        // king's square, and the first hit ends the search. Path blocking is judged on the board
        // with p_mv applied.
        checkSearch:
        for (a_idx1 = 0; a_idx1 < 8; a_idx1++) {
            for (a_idx2 = 0; a_idx2 < 8; a_idx2++) {
                if (figures[a_idx1][a_idx2] != null) {
                    if (figures[a_idx1][a_idx2].color != p_bSide) {
                        //have enemy
                        Move a_tmpMove = new Move();
                        Field a_F = new Field();
                        a_F.h = a_idx2;
                        a_F.v = a_idx1;
                        a_tmpMove.pos1 = a_F;
                        a_tmpMove.pos2 = a_kingF;

                        switch (figures[a_idx1][a_idx2].type) {
                            case ChessFigure.PAWN:
                                // CheckPawnMove accepts pawn captures onto the first or last rank
                                // only with a promotion choice, so a knight is set here.
                                // Without it a pawn could never be seen giving check on those
                                // ranks.
                                if (a_kingF.h == 0 || a_kingF.h == 7) {
                                    a_tmpMove.mutation = ChessFigure.KNIGHT;
                                }
                                if (CheckPawnMove(a_tmpMove)) {
                                    a_Check = true;
                                    break checkSearch;
                                }
                                break;
                            case ChessFigure.KNIGHT:
                                if (CheckKnightMove(a_tmpMove)) {
                                    a_Check = true;
                                    break checkSearch;
                                }
                                break;
                            case ChessFigure.BISHOP:
                                if (CheckBishopMove(a_tmpMove)) {
                                    a_Check = true;
                                    break checkSearch;
                                }
                                break;
                            case ChessFigure.ROCK:
                                if (CheckRockMove(a_tmpMove)) {
                                    a_Check = true;
                                    break checkSearch;
                                }
                                break;
                            case ChessFigure.QUEEN:
                                if (CheckQueenMove(a_tmpMove)) {
                                    a_Check = true;
                                    break checkSearch;
                                }
                                break;
                            case ChessFigure.KING:
                                if (CheckKingMove(a_tmpMove)) {
                                    a_Check = true;
                                    break checkSearch;
                                }
                                break;
                        }
                    }
                }
            }
        }

        // move back
        if (p_mv != null) {
            // Restores the board: the moved piece goes back, and the captured piece, if any,
            // returns to its square. Every path through the searches reaches this point, which the
            // nested calls from PateCheck and CheckKingMove rely on.
            figures[a_v1][a_h1] = figures[a_v2][a_h2];
            figures[a_v2][a_h2] = a_bakFigure;
        }

        if (a_Check) {
            return true;
        }

        return false;
    }

    /**
     * Returns true when p_Side has no move that checkStep accepts. Each piece's candidate targets
     * come from the Get*Moves helpers, which only enumerate geometry, and checkStep decides; the
     * first legal candidate returns false at once.
     */
    boolean PateCheck(boolean p_Side) {
        byte a_idxV, a_idxH;
        for (a_idxV = 0; a_idxV < 8; a_idxV++) {
            for (a_idxH = 0; a_idxH < 8; a_idxH++) {
                if (figures[a_idxV][a_idxH] != null &&
                        figures[a_idxV][a_idxH].color == p_Side) {
                    // Every branch does the same thing with a different generator; castling is not
                    // among the king candidates.
                    switch (figures[a_idxV][a_idxH].type) {
                        case ChessFigure.PAWN:
                            Field a_Field = new Field();
                            a_Field.h = a_idxH;
                            a_Field.v = a_idxV;
                            Move[] a_ArrOfMoves = GetPawnMoves(a_Field);
                            int a_idx;

                            for (a_idx = 0; a_idx < a_ArrOfMoves.length; a_idx++) {
                                if (checkStep(a_ArrOfMoves[a_idx], p_Side)) {
                                    return false;
                                }
                            }
                            break;
                        case ChessFigure.KNIGHT:
                            a_Field = new Field();
                            a_Field.h = a_idxH;
                            a_Field.v = a_idxV;
                            a_ArrOfMoves = GetKnightMoves(a_Field);

                            for (a_idx = 0; a_idx < a_ArrOfMoves.length; a_idx++) {
                                if (checkStep(a_ArrOfMoves[a_idx], p_Side)) {
                                    return false;
                                }
                            }
                            break;
                        case ChessFigure.BISHOP:
                            a_Field = new Field();
                            a_Field.h = a_idxH;
                            a_Field.v = a_idxV;
                            a_ArrOfMoves = GetBishopMoves(a_Field);

                            for (a_idx = 0; a_idx < a_ArrOfMoves.length; a_idx++) {
                                if (checkStep(a_ArrOfMoves[a_idx], p_Side)) {
                                    return false;
                                }
                            }
                            break;
                        case ChessFigure.ROCK:
                            a_Field = new Field();
                            a_Field.h = a_idxH;
                            a_Field.v = a_idxV;
                            a_ArrOfMoves = GetRockMoves(a_Field);

                            for (a_idx = 0; a_idx < a_ArrOfMoves.length; a_idx++) {
                                if (checkStep(a_ArrOfMoves[a_idx], p_Side)) {
                                    return false;
                                }
                            }
                            break;
                        case ChessFigure.QUEEN:
                            a_Field = new Field();
                            a_Field.h = a_idxH;
                            a_Field.v = a_idxV;
                            a_ArrOfMoves = GetQueenMoves(a_Field);

                            for (a_idx = 0; a_idx < a_ArrOfMoves.length; a_idx++) {
                                if (checkStep(a_ArrOfMoves[a_idx], p_Side)) {
                                    return false;
                                }
                            }
                            break;
                        case ChessFigure.KING:
                            a_Field = new Field();
                            a_Field.h = a_idxH;
                            a_Field.v = a_idxV;
                            a_ArrOfMoves = GetKingMoves(a_Field);

                            for (a_idx = 0; a_idx < a_ArrOfMoves.length; a_idx++) {
                                if (checkStep(a_ArrOfMoves[a_idx], p_Side)) {
                                    return false;
                                }
                            }
                            break;
                    }
                }
            }
        }

        // No piece of p_Side had a legal candidate.
        return true;
    }

    /**
     * Tells whether p_Color's king is attacked in the current position; after PateCheck this
     * separates checkmate from a draw.
     */
    boolean CheckMateCheck(boolean p_Color) {
        return CheckTheCheck(null, p_Color);
    }

    /**
     * On a failure the error is shown over this board and false is returned.
     */
    boolean Send(Move p_mv) {
        Request req = new Request();
        req.action = Request.MAKE_MOVE;
        req.tableId = tableId;
        // The move is sent in its toString form; moves coming back from the server are parsed with
        // Move.parseMove.
        req.move = p_mv.toString();
        try {
            Server.getResults(req);
        } catch ( IOException e ) {
            // The board is drawn whole again once the alert is dismissed.
            paintedFields = null;
            Alert alert = new Alert("Error occured", e.getMessage(), null, AlertType.ERROR);
            Display.getDisplay(NetMobileChess.instance).setCurrent(alert, this);
            return false;
        }
        // Only an IOException counts as a failure; the server's result list is not inspected.
        return true;
    }

    /**
     * Builds candidates for PateCheck only; the targets are not checked for legality here.
     * Unfilled slots stay null, which checkStep turns into false. Promotion targets get mutation QUEEN
     * so the promotion branches of CheckPawnMove can accept them.
     */
    Move[] GetPawnMoves(Field p_F) {
        byte a_v = p_F.v;
        byte a_h = p_F.h;
        Move[] arr = new Move[4];
        Field a_F = new Field();

        // Slot 0 is one square forward on the same file. Example: a white pawn on (4,6) targets
        // (4,7), which gets mutation QUEEN.
        arr[0] = new Move();
        arr[0].pos1 = p_F;
        a_F.v = p_F.v;
        if (figures[a_v][a_h].color) {
            a_F.h = (byte) (p_F.h + 1);
        } else {
            a_F.h = (byte) (p_F.h - 1);
        }
        arr[0].pos2 = a_F;
        if (a_F.h == 0 || a_F.h == 7) {
            arr[0].mutation = ChessFigure.QUEEN;
        }

        // Slots 1 and 2 are the diagonal captures; a pawn on v 0 or v 7 leaves one of them null.
        if (a_v > 0) {
            a_F = new Field();
            arr[1] = new Move();
            arr[1].pos1 = p_F;
            a_F.v = (byte) (p_F.v - 1);
            if (figures[a_v][a_h].color) {
                a_F.h = (byte) (p_F.h + 1);
            } else {
                a_F.h = (byte) (p_F.h - 1);
            }
            arr[1].pos2 = a_F;
            if (a_F.h == 0 || a_F.h == 7) {
                arr[1].mutation = ChessFigure.QUEEN;
            }
        }

        if (a_v < 7) {
            a_F = new Field();
            arr[2] = new Move();
            arr[2].pos1 = p_F;
            a_F.v = (byte) (p_F.v + 1);
            if (figures[a_v][a_h].color) {
                a_F.h = (byte) (p_F.h + 1);
            } else {
                a_F.h = (byte) (p_F.h - 1);
            }
            arr[2].pos2 = a_F;
            if (a_F.h == 0 || a_F.h == 7) {
                arr[2].mutation = ChessFigure.QUEEN;
            }
        }

        // Slot 3 is the double step, filled only from the colour's start rank.
        if (a_h == 1 && figures[a_v][a_h].color) {
            a_F = new Field();
            arr[3] = new Move();
            arr[3].pos1 = p_F;
            a_F.v = p_F.v;
            a_F.h = (byte) (p_F.h + 2);
            arr[3].pos2 = a_F;
        }

        if (a_h == 6 && !figures[a_v][a_h].color) {
            a_F = new Field();
            arr[3] = new Move();
            arr[3].pos1 = p_F;
            a_F.v = p_F.v;
            a_F.h = (byte) (p_F.h - 2);
            arr[3].pos2 = a_F;
        }

        return arr;
    }

    /**
     * True when both coordinates lie in 0..7.
     */
    boolean CheckBorders(Field p_F) {
        return p_F.h > -1 && p_F.h < 8 && p_F.v > -1 && p_F.v < 8;
    }

    /**
     * Lists the on-board knight targets from p_F, packed from slot 0 with the rest null. Example:
     * from (0,0) only (1,2) and (2,1) are filled.
     */
    Move[] GetKnightMoves(Field p_F) {
        byte a_v = p_F.v;
        byte a_h = p_F.h;
        Move[] arr = new Move[8];
        int a_idx = 0;
        byte a_dv, a_dh;

        for (a_dv = -2; a_dv < 3; a_dv++) {
            for (a_dh = -2; a_dh < 3; a_dh++) {
                // Of the 25 offsets in -2..2, exactly eight have squared length 5, so arr never
                // overflows.
                if (a_dv * a_dv + a_dh * a_dh == 5) {
                    Field a_F = new Field();
                    a_F.v = (byte) (a_v + a_dv);
                    a_F.h = (byte) (a_h + a_dh);

                    if (CheckBorders(a_F)) {
                        arr[a_idx] = new Move();
                        arr[a_idx].pos1 = p_F;
                        arr[a_idx].pos2 = a_F;
                        a_idx++;
                    }
                }
            }
        }

        return arr;
    }

    /**
     * Lists every on-board square on both diagonals through p_F, ignoring blocking pieces. d = 0
     * adds p_F itself twice, which checkStep refuses as a null move. At most 15 slots fill; from
     * (3,3), for example, 8 come from one diagonal and 7 from the other.
     */
    Move[] GetBishopMoves(Field p_F) {
        byte a_v = p_F.v;
        byte a_h = p_F.h;
        byte a_d;
        Move[] arr = new Move[16];
        int a_idx = 0;

        for (a_d = -7; a_d < 8; a_d++) {
            Field a_F = new Field();
            a_F.v = (byte) (a_v + a_d);
            a_F.h = (byte) (a_h + a_d);

            if (CheckBorders(a_F)) {
                arr[a_idx] = new Move();
                arr[a_idx].pos1 = p_F;
                arr[a_idx].pos2 = a_F;
                a_idx++;
            }

            a_F = new Field();
            a_F.v = (byte) (a_v + a_d);
            a_F.h = (byte) (a_h - a_d);

            if (CheckBorders(a_F)) {
                arr[a_idx] = new Move();
                arr[a_idx].pos1 = p_F;
                arr[a_idx].pos2 = a_F;
                a_idx++;
            }
        }

        return arr;
    }

    /**
     * Lists every square on p_F's file and rank. Exactly 8 values of d keep each line on the
     * board, so all 16 slots fill, two of them being p_F itself.
     */
    Move[] GetRockMoves(Field p_F) {
        byte a_v = p_F.v;
        byte a_h = p_F.h;
        byte a_d;
        Move arr[] = new Move[16];
        int a_idx = 0;

        for (a_d = -7; a_d < 8; a_d++) {
            Field a_F = new Field();
            a_F.v = (byte) (a_v + a_d);
            a_F.h = a_h;

            if (CheckBorders(a_F)) {
                arr[a_idx] = new Move();
                arr[a_idx].pos1 = p_F;
                arr[a_idx].pos2 = a_F;
                a_idx++;
            }

            a_F = new Field();
            a_F.v = a_v;
            a_F.h = (byte) (a_h + a_d);

            if (CheckBorders(a_F)) {
                arr[a_idx] = new Move();
                arr[a_idx].pos1 = p_F;
                arr[a_idx].pos2 = a_F;
                a_idx++;
            }
        }

        return arr;
    }

    /**
     * Concatenates the 16 bishop slots and the 16 rook slots. Null slots from the bishop list stay
     * in the middle, and checkStep treats them as illegal.
     */
    Move[] GetQueenMoves(Field p_F) {
        Move[] arr = new Move[32];
        Move[] BishopMoves = GetBishopMoves(p_F);
        Move[] RockMoves = GetRockMoves(p_F);
        int a_idx1;

        for (a_idx1 = 0; a_idx1 < BishopMoves.length; a_idx1++) {
            arr[a_idx1] = BishopMoves[a_idx1];
        }

        int a_idx2;
        // a_idx1 is 16 here, the bishop array length, so the rook moves land in slots 16..31.
        for (a_idx2 = 0; a_idx2 < RockMoves.length; a_idx2++) {
            arr[a_idx1 + a_idx2] = RockMoves[a_idx2];
        }

        return arr;
    }

    /**
     * Lists all eight neighbours of p_F without a border test; CheckBorders inside checkStep
     * refuses the ones off the board.
     */
    Move[] GetKingMoves(Field p_F) {
        Move[] arr = new Move[8];
        int a_idx = 0;
        byte a_idx1, a_idx2;

        for (a_idx1 = -1; a_idx1 < 2; a_idx1++) {
            for (a_idx2 = -1; a_idx2 < 2; a_idx2++) {
                if (a_idx1 * a_idx1 + a_idx2 * a_idx2 != 0) {
                    Field a_F = new Field();
                    a_F.h = (byte) (p_F.h + a_idx2);
                    a_F.v = (byte) (p_F.v + a_idx1);
                    arr[a_idx] = new Move();
                    arr[a_idx].pos1 = p_F;
                    arr[a_idx].pos2 = a_F;
                    a_idx++;
                }
            }
        }

        return arr;
    }

    /**
     * Replays the table's stored moves from the start position, stopping at the first one that
     * fails isAcceptableMove. It is called only in network play, where getGameFromServer returns a
     * list rather than null.
     */
    void loadGame() {
        Vector moves = getGameFromServer();

        for (int a_idx1 = 0; a_idx1 < moves.size(); a_idx1++) {
            Move m = (Move) moves.elementAt(a_idx1);
            // A null entry also stops the replay, since isAcceptableMove refuses null.
            if (!isAcceptableMove(m)) {
                break;
            }
            performStep(m);
        }
    }

    /**
     * Ends the game without telling the server; commandAction uses it after Send has already
     * delivered a forfeit.
     */
    void gameOver(byte newState) {
        gameOver(newState, false);
    }

    /**
     * Records the result, reports GAMEOVER for the table in network play when asked, and shows the
     * result before switching to a new MainForm. Errors from the report are ignored, so the result
     * is still shown.
     */
    void gameOver(byte newState, boolean sendToServer) {
        m_result = newState;

        if (sendToServer && !local) {
            try {
                Request r = new Request();
                r.action = Request.GAMEOVER;
                r.tableId = tableId;
                Server.getResults(r);
            } catch (Exception e) {
                ;
            }
        }

        String message;

        // Any value other than BLACKWON and WHITEWON is shown as a draw.
        switch (m_result) {
            case BLACKWON:
                message = "Black won!";
                break;
            case WHITEWON:
                message = "White won!";
                break;
            default:
                message = "Draw!";
                break;
        }

        Alert alert = new Alert("Game over", message, null, AlertType.INFO);
        MainForm form = new MainForm();
        Display.getDisplay(NetMobileChess.instance).setCurrent(alert, form);
    }

    /**
     * Fetches all moves of the table and parses each non-empty string into a Move, keeping the
     * server's order. Returns null in local play; an IOException leaves whatever was collected up
     * to that point.
     */
    Vector getGameFromServer() {
        Vector moves = new Vector();

        if (local) {
            return null;
        }

        Request req = new Request();
        req.tableId = tableId;
        req.action = Request.GET_MOVES;
        Vector v = new Vector();
        try {
            v = Server.getResults(req);
            for (int i = 0; i < v.size(); i++) {
                String str = (String) v.elementAt(i);
                if (str.length() > 0) {
                    Move m = Move.parseMove(str);
                    moves.addElement(m);
                }
            }

        } catch (IOException e) {
        }

        return moves;
    }
}
