/*
 * Holds one board position: 32 (square, piece) byte pairs for a board of 9 columns by 10 rows, six
 * tracked coordinate pairs and a flags word whose bits are set in exclusive pairs. The constructor
 * fills defaults through initDefaults. mirrorBoard turns the whole position 180 degrees in place,
 * swapping the tracked pairs A/B, C/E and D/F and the flags 1 and 2. A square index is column + 9
 * * row; decodeIndex splits it and encodePos rebuilds a mirrored one. A separate static pair of
 * byte streams is opened by initStreams and released by closeStreams.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BoardState {
	
	/** pairs of (square index, piece byte); -1 marks an unused square */
	final byte[] cells = new byte[ 64 ];
	
	/**
	 * Shared by every instance; null until initStreams runs, and null again after closeStreams.
	 */
	static ByteArrayOutputStream outStream;
	static byte[] readBuffer;
	static ByteArrayInputStream inStream;

	/**
	 * Each x/y pair holds a column and a row; a pair of -1, -1 marks an absent position, which
	 * decodePos leaves as it is.
	 */
	int flags, turnCount, side, fromRank, depth, fromFile, xA, yA, xB, yB, xC, yC, xD, yD, xE, yE, xF, yF, prevXA, prevYA, prevXB, prevYB, maskBits;
	
	int lastMove = -1;
	
	public String label;
	
	int[] counts = new int[ 4 ];
	
	boolean isRed;
	
	private BoardState() {
	}
	
	/**
	 * @param turnCount
	 * @param side
	 * @param most
	 * @param depth
	 * @param flags
	 * @param label
	 * @param cells initial cells, or null for the default layout
	 */
	public BoardState(int turnCount, int side, boolean most, int depth, final int flags, final String label, byte[] cells) {
		this.turnCount = turnCount;
			
		this.side = side;		
		
		this.depth = depth;
		
		this.flags = flags;
			
		this.label = label;
		
		this.isRed = most;
	
		System.currentTimeMillis();
	
		this.initDefaults(cells);
	}

	/**
	 * Sets a flag and clears its opposite one.
	 */
	static final void setFlag(BoardState state, int flag) {
		// Clearing the partner first keeps each pair (1/2, 4/8, 128/512) exclusive. For example,
		// flags 5 with flag 2 becomes 4, then 6. Other flags are ORed in without clearing
		// anything.
		switch (flag) {
			case 1 : BoardState.clearFlag(state, 2); break;
			case 2 : BoardState.clearFlag(state, 1); break;
			case 4 : BoardState.clearFlag(state, 8); break;
			case 8 : BoardState.clearFlag(state, 4); break;
			case 128 : BoardState.clearFlag(state, 512); break;
			case 512 : BoardState.clearFlag(state, 128); break;
			default : break;
		}		
		
		state.flags |= flag;
	}

	/**
	 * Turns the board around: every piece square is mirrored and its side bit (8) toggled,
	 * the tracked positions are mirrored and swapped pairwise.
	 */
	public static final void mirrorBoard(BoardState legalState) {
		int[] sqrCdnts = null;	
		byte[] twoMoveCoord = null;
		int	secvTemp;
		int fstTemp;
		
		// Only even slots hold square indexes, and the piece byte follows at i + 1. Example: index
		// 4 is column 4, row 0, and encodePos gives (9 - 0) * 9 + (8 - 4) = 85.
		for (int i = 0; i < 64; i+=2) {
			if (legalState.cells[ i ] != -1) {
				sqrCdnts = decodeIndex(legalState.cells[ i ]);

				fstTemp = sqrCdnts[ 0 ];
				secvTemp = sqrCdnts[ 1 ];

				legalState.cells[ i ] = encodePos(fstTemp, secvTemp);
				
				// Both branches toggle bit 8, which switches the piece to the other side.
				if ((legalState.cells[ i + 1 ] & 8) == 8) legalState.cells[ i + 1 ] ^= 8;
				else legalState.cells[ i + 1 ] |= 8;
			}
		}
		
		// Each pair is mirrored into its partner, so the default A (4, 9) and B (4, 0) map onto
		// each other's mirror and keep their values.
		int savedX = legalState.xA, savedY = legalState.yA;
		
		twoMoveCoord = decodePos(legalState.xB, legalState.yB);
		
		legalState.xA = twoMoveCoord[ 0 ];
		
		legalState.yA = twoMoveCoord[ 1 ];
		
		twoMoveCoord = decodePos(savedX, savedY);
		
		legalState.xB = twoMoveCoord[ 0 ];		
		
		legalState.yB = twoMoveCoord[ 1 ];
		
		savedX = legalState.xC; savedY = legalState.yC;
		
		twoMoveCoord = decodePos(legalState.xE, legalState.yE);
		
		legalState.xC = twoMoveCoord[ 0 ];
		
		legalState.yC = twoMoveCoord[ 1 ];
		
		twoMoveCoord = decodePos(savedX, savedY);
		
		legalState.xE = twoMoveCoord[ 0 ];		
		
		legalState.yE = twoMoveCoord[ 1 ];
		
		savedX = legalState.xD; savedY = legalState.yD;
		
		twoMoveCoord = decodePos(legalState.xF, legalState.yF);
		
		legalState.xD = twoMoveCoord[ 0 ];
		
		legalState.yD = twoMoveCoord[ 1 ];
		
		twoMoveCoord = decodePos(savedX, savedY);
		
		legalState.xF = twoMoveCoord[ 0 ];		
		
		legalState.yF = twoMoveCoord[ 1 ];
		
		// Both remembered positions restart at the new A, as they do in initDefaults.
		legalState.prevXA = legalState.xA; legalState.prevYA = legalState.yA;
		legalState.prevXB = legalState.prevXA; legalState.prevYB = legalState.prevYA;
		
		legalState.maskBits = 8;
		
		// Only flag 1 or flag 2 is swapped; if both are set, the state ends with just 2.
		if (BoardState.hasFlag(legalState, 1)) {
			BoardState.setFlag(legalState, 2);
		} else if (BoardState.hasFlag(legalState, 2)) {
			BoardState.setFlag(legalState, 1);
		}
	}
	
	static final void closeStreams() {
		// The fields are nulled in finally, so a failed close still leaves them ready for a new
		// initStreams. An output close error is logged and an input one is ignored.
		if (outStream != null) {
			try {
				outStream.close();
			} catch (IOException ioe) {
				AppMidlet.logError(ioe);
			} finally {
				outStream = null;
			}
		}
		
		if (inStream != null) {
			try {
				inStream.close();
			} catch (IOException ioe) {} finally {
				inStream = null;
			}
		}
		
		return;
	}

	/**
	 * Builds through the private constructor, so fields keep Java defaults (cells all zero,
	 * lastMove -1) and initDefaults is not run.
	 */
	static final synchronized BoardState create(final int index, byte[] Ys) {
		return new BoardState();
	}
	
	private static final byte encodePos(int x, int y) {
		// Both branches reduce to (9 - y) * 9 + (8 - x), the index of the square turned 180
		// degrees. For example, (0, 0) gives 89 and (8, 9) gives 0.
		return (y <= 4) ? (byte) ((9 - y) * 9 + (8 - x)) : (byte) ( (10 - (1 + y)) * 9 + (9 - (1 + x)));
	}
	
	/**
	 * Mirrors a position; (-1, -1) stays unchanged.
	 */
	private static final byte[] decodePos(int x, int y) {
		int fstNew, secvNew;
		
		if (x == -1 && y == -1) {
			fstNew = x;
			secvNew = y;
		} else {
			// Both branches give (8 - x, 9 - y); for example, (4, 9) becomes (4, 0).
			if (y <= 4) {
				fstNew = 8 - x;
				secvNew = 9 - y;
			} else {
				fstNew = 9 - (1 + x);
				secvNew = 10 - (1 + y);
			}
		}
		
		byte[] result = new byte[ 2 ];
		
		result[ 0 ] = (byte) fstNew;
		result[ 1 ] = (byte) secvNew;
		
		return result;
	}
	
	static final void initStreams() {
		outStream = new ByteArrayOutputStream();
		
		new DataOutputStream(outStream);
		
		readBuffer = new byte[ 200 ];
		
		// The input stream reads the fixed 200-byte readBuffer from its start.
		inStream =  new ByteArrayInputStream(readBuffer);
		
		new DataInputStream(inStream);
		
		return;
	}
	
	static final boolean hasFlag(BoardState state, int bitmask) {
		// True only when every bit of the mask is set; a mask of 0 is always true.
		if ((state.flags & bitmask) == bitmask) return true;
		
		return false;			
	}
	
	static final void clearFlag(BoardState state, int bitmask) {
		// A multi-bit mask is cleared only when all its bits are set; a partly set mask is left
		// alone.
		if ((state.flags & bitmask) == bitmask) state.flags ^= bitmask;	
	}		
	
	public final void initDefaults(byte[] cells) {
		// Defaults: A at column 4 row 9, B at column 4 row 0, both remembered positions at A, and
		// C to F absent.
		this.xA = 4;
		this.yA = 9;
		
		this.xB = 4;
		this.yB = 0;
		
		this.prevXA = this.xA;
		this.prevYA = this.yA;
		
		this.prevXB = this.xA;
		this.prevYB = this.yA;
		
		this.maskBits = 8;
		
		this.xC = -1;
		this.yC = -1;
		this.xD = -1;
		this.yD = -1;
		this.xE = -1;
		this.yE = -1;
		this.xF = -1;
		this.yF = -1;
		
		// The source must hold at least 64 bytes. Its contents are copied, so later changes to it
		// do not reach this state.
		if (cells == null) cells = ChessCanvas.defaultBoard;
		
		System.arraycopy(cells, 0, this.cells, 0, 64);
	}

	static final synchronized byte[] exportState(BoardState state) {
		return null;
	}
	
	/**
	 * Warning: returns the column as sqrCdnts[ 0 ] and the row as sqrCdnts[ 1 ]
	 * @param boardIndex
	 */
	static final int[] decodeIndex(int boardIndex) {
		final int sqrCdnts[];
		// Example: 85 gives column 85 % 9 = 4 and row 85 / 9 = 9.
		final int fstTemp = boardIndex % 9;
		final int secvTemp = boardIndex / 9;
		
		sqrCdnts = new int[] { (fstTemp), (secvTemp) };
		
		return sqrCdnts;
	}
}
