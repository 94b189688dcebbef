import java.util.Vector;

/**
 * This class implements the
 * rules of Chinese chess.
*/
public final class XiangqiRules {
    /**
     * The board status.
     */
    static GameState board;
    /**
     * A board copy.
     */
    private static final byte[] boardCopy = new byte[64];
    /**
     * Move tables for the piece types 0 to 6.
     * Entries 0 to 3 are the bounds (minX, minY, maxX, maxY) for pieces
     * with bit 8 set, entries 4 to 7 the bounds for the other pieces;
     * the remaining entries are (dx, dy) steps.
     */
    private static final int[][] moveTables = new int[7][];

    static {
        /**
         * General
         */
        moveTables[0] = new int[] {
            3, 7, 5, 9, 3, 0, 5, 2, -1, 0, 0, -1, 1, 0, 0, 1  
        };
        /**
         * Assistant
         */
        moveTables[1] = new int[] {
            3, 7, 5, 9, 3, 0, 5, 2, -1, -1,
            1, -1, -1, 1, 1, 1
        };
        /**
         * Elephant
         */
        moveTables[2] = new int[] {
            0, 5, 8, 9, 0, 0, 8, 4, -2, -2, 2, -2, 2, 2, 
            -2, 2
        };
        /**
         * Horse
         */
        moveTables[3] = new int[] {
            0, 0, 8, 9, 0, 0, 8, 9, -2, -1, -1, -2, 1, 
            -2, 2, -1, 2, 1, 1, 2, -1, 2, -2, 1
        };
        /**
         * Cannon
         */
        moveTables[5] = new int[] {
            0, 0, 8, 9, 0, 0, 8, 9, -1, 0, 0, -1, 1, 0, 0, 1  
        };
        /**
         * Chariot
         */
        moveTables[4] = new int[] {
            0, 0, 8, 9, 0, 0, 8, 9, -1, 0, 0, -1, 1, 0, 0, 1  
        };
        /**
         * Soldier
         */
        moveTables[6] = new int[] {
            0, 0, 8, 9, 0, 0, 8, 9
        };
    }

    /**
     * Adds cannon moves.
     * @param piece the piece index
     * @param fromX the X coordinate of the cannon
     * @param fromY the Y coordinate of the cannon
     * @param capture the capture flag
     * @param counts whether to remember the counts
     * @param moves the vector with moves
     */
    static final void addCannonMoves(final int piece, final int fromX, final int fromY, 
                    final boolean capture, final boolean counts, final Vector moves) {
        // Directions follow the table order: left, up, right, down. With capture set, it lists the
        // empty squares before the first piece (the screen) and the second piece when that piece
        // is on the other side. Without capture, it lists moves onto fromX, fromY by a cannon of
        // the other side that stands behind one screen. Example: a cannon at (1,2) moving right
        // passes (2,2) empty, (3,2) occupied and (4,2) empty, then captures at (5,2).
        int x, y;
        // Get the total number of moves
        int n = moveTables[5].length;
        // Count of directions
        int countCounts = 0;
        // Disregard the bounds
        for (int i = 8; i < n; i += 2) {
            x = fromX;
            y = fromY;
            // Each counts entry is the number of moves added in one direction, so with counts set,
            // board.counts[0..3] sum to what this call added.
            int startIndex = moves.size();
            // Get the piece count in this direction
            int cnt = 0;
            boolean hasPiece = false;
            while (true) {
                // Add the appropriate values
                x += moveTables[5][i];
                y += moveTables[5][i + 1];
                // Check whether we're over the left edge
                if (x < 0)
                    break;
                // Check whether we're over the right edge
                if (x > 8)
                    break;
                // Check whether we're above the top
                if (y < 0)
                    break;
                // Check whether we're over the bottom
                if (y > 9)
                    break;
                    
                // Check if there were any pieces on the way
                int p = pieceAt(x, y);
                // Empty squares past the screen add nothing, since hasPiece stays true.
                if (p == -1) {
                    // Empty square before any piece
                    if (!hasPiece && capture)
                        Move.add(moves, fromX, fromY, piece, x, y, p);
                } else {
                    cnt++;
                    hasPiece = true;
                    if (cnt == 2) {
                        if (capture) {
                            if (XiangqiRules.canMoveTo(piece, p))
                                Move.add(moves, fromX, fromY, piece, x, y, p);
                        } else {
                            // (p & 5) == 5 holds for type 5 of either side, e.g. 5 and 13.
                            // canMoveTo(p, piece) then requires the two sides to differ.
                            if (p != -1 && 
                                (p & 5) == 5 &&
                                XiangqiRules.canMoveTo(p, piece))
                                Move.add(moves, x, y, p, fromX, fromY, piece);
                        }
                        // The scan ends at the second piece whether or not a move was added, so an
                        // own piece there closes the direction.
                        break;
                    }
                }
            }
            // Remember the number of counts in this direction
            if (counts)
                board.counts[countCounts++] = moves.size() - startIndex;
        }
    }
    /**
     * Adds chariot moves.
     * @param piece the current piece index
     * @param fromX the X coordinate of the chariot to be moved
     * @param fromY the Y coordinate of the chariot to be moved
     * @param capture Shows whether it is a capture
     * @param counts whether to remember the counts
     * @param moves the vector of moves
     */
    static final void addChariotMoves(final int piece, final int fromX, final int fromY,
                                      final boolean capture, final boolean counts, final Vector moves) {
        int x, y;

        // Get the total number of moves in one direction
        int n = moveTables[4].length;
        // Disregard the bounds
        int countCounts = 0;
        // The direction order and counts are the same as for the cannon. With capture set, it adds
        // every empty square and the first piece of the other side, and stops at the first piece
        // met.
        for (int i = 8; i < n; i += 2) {
            x = fromX;
            y = fromY;
            int startIndex = moves.size();
            while (true) {
                // Add the appropriate values
                x += moveTables[4][i];
                y += moveTables[4][i + 1];
                // Calculate whether our position is valid
                if (x < 0)
                    break;
                    
                if (x > 8)
                    break;
                    
                if (y < 0)
                    break;
                    
                if (y > 9)
                    break;
                // Find out if there's a piece over there
                int p = pieceAt(x, y);
                // Check if it's a capture
                if (capture) {
                    // Check if it's an enemy piece
                    if (XiangqiRules.canMoveTo(piece, p)) {
                        Move.add(moves, fromX, fromY, piece, x, y, p);
                    }
                } else {
                    // Find out if the piece met can attack the start square
                    if (p != -1 && !capture) {
                        boolean red = (piece & 8) == 8;
                        // && binds tighter than ||, so the adjacency test applies only to type 6;
                        // types 0 and 4 of the other side count at any distance along the ray.
                        // Along a ray one coordinate difference is 0, so the test means the piece
                        // stands next to fromX, fromY.
                        if (matchesSide(p, 0, !red) ||
                            matchesSide(p, 4, !red) ||
                            matchesSide(p, 6, !red) &&
                            (Math.abs(fromX - x) == 1 || Math.abs(fromY - y) == 1))
                            Move.add(moves, x, y, p, fromX, fromY, piece);
                    }
                }
                // Stop if we've come across a piece
                if (p != -1)
                    break;
            }
            // Remember the number of moves in this direction
            if (counts)
                board.counts[countCounts++] = moves.size() - startIndex;
        }
    }
    /**
     * Adds the moves of a General and checks whether the generals face
     * each other.
     * @param piece whose generals are we moving?
     * @param fromX the X coordinate of the general to be moved
     * @param fromY the Y coordinate of the general to be moved
     * @param capture Shows whether it is a capture
     * @param moves the vector of moves 
     */
    static final void addGeneralMoves(final int piece, final int fromX, final int fromY,
                                      final boolean capture, final Vector moves) {
        int x, y;
        int maxY;
        int maxX;
        int minY;
        int minX;
        int[] table;
        // Bounds
        if ((piece & 8) == 8) {
            // Types 0 and 1 both come here. piece ^ 8 picks the piece's own table, so type 0 steps
            // orthogonally and type 1 diagonally. Both stay within columns 3 to 5, and within rows
            // 7 to 9 with bit 8 set or rows 0 to 2 otherwise.
            table = moveTables[piece ^ 8];
            minX = table[0];
            minY = table[1];
            maxX = table[2];
            maxY = table[3];
        } else {
            table = moveTables[piece];
            minX = table[4];
            minY = table[5];
            maxX = table[6];
            maxY = table[7];
        }
        // Get the total number of moves
        int n = table.length;
        // Disregard bounds
        for (int i = 8; i < n; i += 2) {
            // Add the appropriate values
            x = fromX + table[i];
            y = fromY + table[i + 1];
            // Check whether we can move there
            if (x < minX)
                continue;
                
            if (x > maxX)
                continue;
                
            if (y < minY)
                continue;
                
            if (y > maxY)
                continue;
            // Get the piece at the given location
            int p = pieceAt(x, y);
            // Decide which piece moves and which one is met
            int fromPiece = 0, toPiece = 0;
            // Without capture, the two pieces swap roles while the coordinates keep their order. p
            // may be -1 here; canMoveTo treats -1 as having bit 8 set, since all its bits are set.
            if (capture) {
                fromPiece = piece;
                toPiece = p;
            } else {
                fromPiece = p;
                toPiece = piece;
            }
            if (XiangqiRules.canMoveTo(fromPiece, toPiece))
                Move.add(moves, fromX, fromY, fromPiece, x, y, toPiece);
        }
        // Generals face each other
        int param = -1;
        // param becomes the opposing type-0 piece: 0 for piece 8, and 8 for piece 0. Type 1
        // returns just below.
        if (matchesSide(piece, 0, true))
            param = 0;
        else if (matchesSide(piece, 0, false))
            param = 0 | 8;
        // Only generals look for the opposing general
        if (param == -1)
            return;
        y = fromY;
        // Only decreasing y is scanned. The opposing general is found only at a smaller y in the
        // same column, with no piece between them.
        while (true) {
            // Find if any piece stands in the way
            y--;
            if (y == -1)
                break;
            int p = pieceAt(fromX, y);
            if (p != -1 && p != param)
                break;
            if (p == param) {
                Move.add(moves, fromX, fromY, piece, fromX, y, p);
                break;
            }
        }
    }
    /**
     * Adds horse moves.
     * @param piece the piece index of the horse
     * @param fromX the current X coordinate of the horse
     * @param fromY the current Y coordinate of the horse
     * @param capture whether it's a capture list
     * @param moves the vector of moves
     */
    static final void addHorseMoves(final int piece, final int fromX, final int fromY,
                                    final boolean capture, final Vector moves) {
        int x, y;
        // Get the total number of moves
        int n = moveTables[3].length;
        // Disregard the bounds
        for (int i = 8; i < n; i += 2) {
            // Add the appropriate values
            x = fromX + moveTables[3][i];
            // These are the eight L-shaped jumps. The leg square that blocks a jump is the
            // orthogonal neighbour in the direction of the two-square step.
            y = fromY + moveTables[3][i + 1];
            // Check whether we're over the bounds
            if (x < 0)
                continue;
                
            if (x > 8)
                continue;
                
            if (y < 0)
                continue;
                
            if (y > 9)
                continue;
            // Check if it's a capture
            if (capture) {
                // The leg is measured from the horse's own square. Example: from (4,5), the jump
                // (-2,-1) to (2,4) is blocked by a piece at (3,5).
                int fx = fromX;
                int fy = fromY;
                // Check where the obstruction is
                if (x - fromX == -2)
                    fx = fromX - 1;
                else if (x - fromX == 2)
                    fx = fromX + 1;
                else if (y - fromY == -2)
                    fy = fromY - 1;
                else if (y - fromY == 2)
                    fy = fromY + 1;
                // Get the piece at that location
                int pt = pieceAt(fx, fy);
                if (pt != -1)
                    continue;
                // Get the piece at the requested location
                int p = pieceAt(x, y);
                int fromPiece = 0;
                int toPiece = 0;
                if (capture) {
                    fromPiece = piece;
                    toPiece = p;
                } else {
                    fromPiece = p;
                    toPiece = piece;
                }
                if (XiangqiRules.canMoveTo(fromPiece, toPiece))
                    Move.add(moves, fromX, fromY, fromPiece, x, y, toPiece);
            } else {
                // Remove the next step
                int fx = x;
                // Here (x, y) is a possible attacking horse, so the leg is measured from it.
                // Example: with start (4,5) and a horse at (2,4), the leg is (3,4), the square
                // that horse passes when jumping to (4,5).
                int fy = y;
                // Check where the obstruction is
                if (x - fromX == -2)
                    fx = x + 1;
                else if (x - fromX == 2)
                    fx = x - 1;
                else if (y - fromY == -2)
                    fy = y + 1;
                else if (y - fromY == 2)
                    fy = y - 1;
                // Get the piece at the requested location
                int pt = pieceAt(fx, fy);
                if (pt != -1)
                    continue;
                // Get the piece at this location
                int p = pieceAt(x, y);
                if (p == -1)
                    continue;
                // (p & 3) == 3 holds for type 3 of either side, e.g. 3 and 11.
                if ((p & 3) != 3)
                    continue;
                // Check whether we can make this move
                if (XiangqiRules.canMoveTo(p, piece))
                    Move.add(moves, x, y, p, fromX, fromY, piece);
            }
        }
    }
    /**
     * Adds the moves for an elephant.
     * @param piece the piece index of the elephant
     * @param fromX the current X position of the elephant
     * @param fromY the current Y position of the elephant
     * @param capture does it take a piece
     * @param moves a vector of moves
     */
    static final void addElephantMoves(final int piece, final int fromX, final int fromY,
                                       final boolean capture, final Vector moves) {
        int x, y;
        int maxY;
        int maxX;
        int minY;
        int minX;
        // Set up the bounds
        if ((piece & 8) == 8) {
            // Bit-8 elephants stay in rows 5 to 9 and the others in rows 0 to 4, so neither side
            // leaves its own half. Both may use columns 0 to 8.
            minX = moveTables[2][0];
            minY = moveTables[2][1];
            maxX = moveTables[2][2];
            maxY = moveTables[2][3];
        } else {
            minX = moveTables[2][4];
            minY = moveTables[2][5];
            maxX = moveTables[2][6];
            maxY = moveTables[2][7];
        }
        // Get the total number of moves
        int n = moveTables[2].length;
        // Disregard the bounds
        for (int i = 8; i < n; i += 2) {
            // Add the appropriate values
            x = fromX + moveTables[2][i];
            // The blocking square is the midpoint, since each step halves exactly: a step of (2,2)
            // from (2,2) to (4,4) is blocked at (3,3).
            y = fromY + moveTables[2][i + 1];
            // Check the bounds
            if (x < minX)
                continue;
            if (x > maxX)
                continue;
            if (y < minY)
                continue;
            if (y > maxY)
                continue;
            // Check the obstruction
            int p = pieceAt(fromX + moveTables[2][i] / 2,
                            fromY + moveTables[2][i + 1] / 2);
            if (p != -1)
                continue;
            // Get the piece that stands at those coordinates
            p = pieceAt(x, y);
            // Build the piece positions
            int fromPiece = 0;
            int toPiece = 0;
            if (capture) {
                fromPiece = piece;
                toPiece = p;
            } else {
                // As for the general, without capture the pieces swap roles and the coordinates
                // keep their order.
                fromPiece = p;
                toPiece = piece;
            }
            if (XiangqiRules.canMoveTo(fromPiece, toPiece)) {
                Move.add(moves, fromX, fromY, fromPiece, x, y, toPiece);
            }
        }
    }
    /**
     * Gets the piece at a board location.
     * @param x the X coordinate of the piece to be found
     * @param y the Y coordinate of the piece to be found
     * @return the piece index, or -1 if the cell is empty
     */
    static final int pieceAt(int x, int y) {
        // Off-board coordinates do not give -1. Negatives are clamped to 0, and x = 9 aliases the
        // next row: cellIndex(9, 3) = 36 = cellIndex(0, 4). Callers must check bounds themselves.
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        // A piece is defined as an X and Y coordinate
        int cell = XiangqiRules.cellIndex(x, y);
        // The pieces array holds (cell, piece) pairs
        for (int i = board.pieces.length - 2; i >= 0; i -= 2) {
            // A cell is x + 9 * y, computed as x + (y << 3) + y. (4, 9) gives 85, and the largest
            // cell is 89. The scan runs from the last pair down, and the first match wins. Free
            // slots hold cell -1, which no board cell equals.
            if (board.pieces[i] == cell)
                return (board.pieces[i + 1]);
        }
        // Piece not found
        return (-1);
    }
    /**
     * Calculates the cell index of a board location.
     * @param x the X coordinate of the location
     * @param y the Y coordinate of the location
     * @return the resulting cell index
     */
    static final int cellIndex(int x, int y) {
        // x + 9 * y
        return (x + (y << 3) + y);
    }
    /**
     * Checks whether it's possible to move to a given location.
     * @param piece the piece index I own
     * @param obstruction the piece index that may obstruct
     * @return true if a move can be made; false otherwise
     */
    private final static boolean canMoveTo(int piece, int obstruction) {
        // Get the positions of the two pieces
        boolean posComputer = (obstruction == -1), 
            posRed = ((piece & 8) == 8), 
            posBlack = ((obstruction & 8) == 8);
        // An empty cell can always be entered
        if (posComputer)
            return (true);
        // The obstruction has bit 8 set, the piece has not
        if (!posRed && posBlack)
            return (true);
        // The piece has bit 8 set, the obstruction has not
        if (posRed && !posBlack)
            return (true);
        // Don't go anywhere; capturing own piece
        return (false);
    }
    /**
     * Gets all moves to be added to a vector.
     * @param computerFlag unused
     * @param piece the piece initially selected by the player
     * @param capture shows whether it's a capture
     * @param remember whether to remember the number of moves in each direction
     * @param fromX the X coordinate of the from position
     * @param fromY the Y coordinate of the from position
     * @param moves the vector of moves (considered empty)
     * @return the number of moves in the list
     */
    static final int generateMoves(final boolean computerFlag, final int piece,
                    final boolean capture, final boolean remember, final int fromX, 
                    final int fromY, final Vector moves) {
        // Convert to canonical form
        int index = piece;
        // Bit 8 marks the side; stripping it leaves the type. Types outside 0 to 6 add nothing.
        if ((index & 8) == 8)
            index = index ^ 8;
        try {
            // Dispatch on the piece type
            switch (index) {
            case 0:
            case 1:
                // General and assistant
                XiangqiRules.addGeneralMoves(piece, fromX, fromY, capture, moves);
                return moves.size();
            case 2:
                XiangqiRules.addElephantMoves(piece, fromX, fromY, capture, moves);
                return (moves.size());
            case 3:
                XiangqiRules.addHorseMoves(piece, fromX, fromY, capture, moves);
                return (moves.size());
            case 4:
                XiangqiRules.addChariotMoves(piece, fromX, fromY, capture, remember, moves);
                return (moves.size());
            case 5:
                XiangqiRules.addCannonMoves(piece, fromX, fromY, capture, remember, moves);
                return (moves.size());
            case 6:
                // Soldiers ignore both capture and remember; only chariot and cannon use remember.
                XiangqiRules.addSoldierMoves(piece, fromX, fromY, moves);
                return (moves.size());
            default:
                break;
            }
        } catch (Exception e) {
            // Exceptions from the generators are logged, and the moves added so far are kept.
            AppMidlet.logError(e);
        }
        // The count is the vector's size, so it includes any entries present before the call.
        return moves.size();
    }
    /**
     * Collects the horse, chariot and cannon moves that attack the generals.
     * @param listRed whether to fill the first list (general at generalX, generalY)
     * @param listBlack whether to fill the second list (general at otherGeneralX, otherGeneralY)
     * @param f0 the X coordinate of the piece to be moved, or -1
     * @param f1 the Y coordinate of the piece to be moved, or -1
     * @param t0 the X coordinate of the destination, or -1
     * @param t1 the Y coordinate of the destination, or -1
     * @param listRed2 the first list of moves
     * @param listBlack2 the second list of moves
     */
    static final void collectMoves(final boolean listRed, final boolean listBlack, 
                    final int f0, final int f1, final int t0, 
                    final int t1, final Vector listRed2, final Vector listBlack2) {
        // Red and black fields
        int rx = -1, ry = -1;
        // Each list is cleared, then filled with the horses, chariots and cannons that attack a
        // general square. The first list takes pieces without bit 8 attacking (generalX,
        // generalY). The second takes bit-8 pieces attacking (otherGeneralX, otherGeneralY).
        int bx = -1, by = -1;
        // Check input parameters
        if (!listRed && !listBlack)
            throw new RuntimeException("");
        // Check whether to modify the board
        boolean makeMove = true;
        // Any -1 coordinate skips the trial move.
        if (f0 == -1 || f1 == -1 || t0 == -1 || t1 == -1)
            makeMove = false;
        // Make the proposed move
        if (listRed) {
            // Set the X and Y coordinates
            rx = board.generalX;
            ry = board.generalY;
            // Make the proposed move, but remember the board
            if (makeMove) {
                // Only the first 64 bytes (32 pairs) are saved and restored, so board.pieces must
                // hold at least that many.
                System.arraycopy(board.pieces, 0, XiangqiRules.boardCopy, 0, XiangqiRules.boardCopy.length);
                // Set the piece on the proper place
                setPieceAt(XiangqiRules.cellIndex(f0, f1), 
                    XiangqiRules.cellIndex(t0, t1),
                    pieceAt(f0, f1));
                // If the general itself moved, use its new coordinates
                if (f0 == rx && f1 == ry) {
                    // When the trial move moves the general itself, attacks are checked against
                    // its new square.
                    rx = t0;
                    ry = t1;
                }
            }
            // Add the pieces that can attack the provided square
            // Reset the list
            Move.clear(listRed2);
            // Horse moves
            XiangqiRules.addHorseMoves(8, rx, ry, false, listRed2);
            // Chariot moves
            XiangqiRules.addChariotMoves(8, rx, ry, false, false, listRed2);
            // Cannon moves
            XiangqiRules.addCannonMoves(8, rx, ry, false, false, listRed2);
            // Restore the board
            if (makeMove)
                System.arraycopy(XiangqiRules.boardCopy, 0, board.pieces,
                                 0, XiangqiRules.boardCopy.length);
        }
        // No trial move is made for this list; the scan uses the board as it stands.
        if (listBlack) {
            // Set the X and Y coordinates
            bx = board.otherGeneralX;
            by = board.otherGeneralY;
            // Reset the list
            Move.clear(listBlack2);
            // Horse moves
            XiangqiRules.addHorseMoves(0, bx, by, false, listBlack2);
            // Cannon moves
            XiangqiRules.addCannonMoves(0, bx, by, false, false, listBlack2);
            // Chariot moves
            XiangqiRules.addChariotMoves(0, bx, by, false, false, listBlack2);
        }
    }
    /**
     * Sets the piece at the given from and to destinations.
     * @param from the index to be replaced
     * @param to the index whose piece to be inserted here
     * @param piece the new piece
     */
    static final void setPieceAt(int from, int to, int piece) {
        // First free slot found
        int emptyIndex = -1;
        // Status: bit 1 = from cleared, bit 2 = to set
        int reloadV = 0;
        // Loop through the (cell, piece) pairs, starting from the largest index
        for (int i = board.pieces.length - 2; i >= 0; i -= 2) {
            // In case we're there already...
            if ((reloadV & 1) == 1 &&
                (reloadV & 2) == 2)
                break;
            // Replace the current cell with empty piece index
            if (board.pieces[i] == from) {
                // from is cleared in both bytes. In the same pass its slot counts as free, so it
                // may be the first free slot met from the high end. When from is absent and
                // neither to nor a free slot exists, emptyIndex stays -1 and the write at the end
                // throws ArrayIndexOutOfBoundsException.
                board.pieces[i] = (byte)-1;
                // Setting the piece index
                board.pieces[i + 1] = (byte)-1;
                // We got something here
                reloadV |= 1;
            }
            // Remember the empty index
            if ((reloadV & 2) != 2) {
                // Once to is found, its cell byte stays and only the piece byte changes, which
                // replaces any captured piece.
                if (board.pieces[i] == (byte)-1 && 
                    emptyIndex == -1)
                    emptyIndex = i;
                else if (board.pieces[i] == to) {
                    // We got here something
                    reloadV |= 2;
                    // Put the piece there
                    board.pieces[i + 1] = (byte)piece;
                }
            }
        }
        // Otherwise use the free slot
        if ((reloadV & 2) != 2) {
            board.pieces[emptyIndex] = (byte)to;
            board.pieces[emptyIndex + 1] = (byte)piece;
        }
    }
    /**
     * Checks whether the proposed piece matches given parameters.
     * @param piece the piece index (black, red or -1)
     * @param type the requested type (shifted piece index)
     * @param bRed the color of the piece
     * @return true if it does, false otherwise 
     */
    static final boolean matchesSide(int piece, int type, boolean bRed) {
        // No piece
        if (piece == -1)
            return (false);
        // Check if it is red
        boolean red = (piece & 8) == 8;
        // -1 never matches. The type is compared after stripping bit 8, so piece 14 matches type 6
        // with bRed true.
        if (bRed != red)
            return (false);
        // Normalize a piece index
        if (red)
            piece = piece ^ 8;
        // Check whether it's the one requested
        if (piece == type)
            return (true);
        // All other cases
        return (false);
    }
    /**
     * Generates the moves of the soldier.
     * @param piece piece whose moves to generate
     * @param toX the X coordinate of the soldier to be moved
     * @param toY the Y coordinate of the solider to be moved
     * @param moves the possible set of moves
     */
    static final void addSoldierMoves(final int piece, final int toX, final int toY,
                    final Vector moves) {
        // We're over the crossing
        boolean crossing = ((matchesSide(piece, 6, true) && toY <= 4) || 
            (matchesSide(piece, 6, false) &&
             toY >= 5));
        // Get the move direction
        int dir = 0;
        // Get the piece on top
        int oPiece = -1;
        // Bit-8 soldiers advance toward smaller y and the others toward larger y; any other piece
        // throws. Sideways steps come only once a bit-8 soldier is at y <= 4, or another at y >=
        // 5. No backward move exists.
        if (matchesSide(piece, 6, true))
            dir = -1;
        else if (matchesSide(piece, 6, false))
            dir = 1;
        else
            throw new RuntimeException("moveZhu : type must be either ZHU1 or ZHU2");
        // Get the piece on the next cell forward
        oPiece = pieceAt(toX, toY + dir);
        // Check whether you can go there
        if (toY + dir >= 0 && toY + dir <= 9)
            if (XiangqiRules.canMoveTo(piece, oPiece))
                Move.add(moves, toX, toY, piece, toX, toY + dir, oPiece);
        // If the piece crossed the Soldier's river,
        // you've got two more options
        // Left
        if (crossing) {
            // Check the left (has one)
            oPiece = pieceAt(toX - 1, toY);
            // pieceAt runs before this check, but its result is used only when the target lies on
            // the board.
            if (toX - 1 >= 0 && toY >= 0 && toX - 1 <= 8 && toY <= 9)
                if (XiangqiRules.canMoveTo(piece, oPiece))
                    Move.add(moves, toX, toY, piece, 
                        toX - 1, toY, oPiece);
            // Check the right (has one)
            oPiece = pieceAt(toX + 1, toY);
            if (toX + 1 >= 0 && toY >= 0 && toX + 1 <= 8 && toY <= 9)
                if (XiangqiRules.canMoveTo(piece, oPiece))
                    Move.add(moves, toX, toY, piece, 
                        toX + 1, toY, oPiece);
        }
    }
}
