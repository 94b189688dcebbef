/*
 * Checks move generation piece by piece on boards built from scratch. moves() fills a 64-byte
 * array of (cell, code) pairs and installs it as XiangqiRules.board. It then asks generateMoves
 * for the moves of the first piece listed, and reaches() scans the result for a destination. The
 * final test calls collectMoves directly and sets the general positions on that shared board by
 * hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The move rules on positions set up square by square; own pieces carry bit 8 and move up. */
public class XiangqiRulesTest {
	/**
	 * Codes 11 to 14 have bit 8 set; 6 is the soldier without it, the other side's.
	 */
	static final int HORSE = 11, CHARIOT = 12, CANNON = 13, SOLDIER = 14, ENEMY_SOLDIER = 6;

	/** Sets up a board of (x, y, code) triples and returns the moves of the first piece. */
	static Vector moves(int... pieces) {
		// Unused pairs stay -1; the 64 bytes hold 32 pairs at most, and pieces.length / 3 drops
		// any incomplete triple.
		byte[] board = new byte[64];
		java.util.Arrays.fill(board, (byte) -1);
		for (int i = 0; i < pieces.length / 3; i++) {
			board[2 * i] = (byte) XiangqiRules.cellIndex(pieces[3 * i], pieces[3 * i + 1]);
			board[2 * i + 1] = (byte) pieces[3 * i + 2];
		}
		XiangqiRules.board = new GameState(1, 1, false, 1, 1, "x", board);
		Vector moves = new Vector();
		// The first triple is always the piece whose moves are listed.
		XiangqiRules.generateMoves(false, pieces[2], true, true, pieces[0], pieces[1], moves);
		return moves;
	}

	static boolean reaches(Vector moves, int x, int y) {
		for (int i = 0; i < moves.size(); i++) {
			Move move = (Move) moves.elementAt(i);
			if (move.destX == x && move.destY == y) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aHorseIsBlockedAtItsLeg() {
		// A horse at (4, 5) reaches all 8 points. An enemy soldier on its leg at (4, 4) removes
		// the two jumps over it, to (3, 3) and (5, 3), leaving 6.
		assertEquals(8, moves(4, 5, HORSE).size());
		Vector blocked = moves(4, 5, HORSE, 4, 4, ENEMY_SOLDIER);
		assertEquals(6, blocked.size());
		assertFalse(reaches(blocked, 3, 3));
		assertFalse(reaches(blocked, 5, 3));
		assertTrue(reaches(blocked, 2, 4));
	}

	@Test
	public void aCannonCapturesOnlyOverAScreen() {
		// With nothing between, the cannon slides to (1, 6) but cannot take at (1, 7). With a
		// screen at (1, 5) it takes at (1, 7) and loses the squares up to the screen. A screen
		// never lets it take its own piece.
		Vector noScreen = moves(1, 2, CANNON, 1, 7, ENEMY_SOLDIER);
		assertTrue(reaches(noScreen, 1, 6));
		assertFalse(reaches(noScreen, 1, 7));
		Vector overScreen = moves(1, 2, CANNON, 1, 5, ENEMY_SOLDIER, 1, 7, ENEMY_SOLDIER);
		assertTrue(reaches(overScreen, 1, 7));
		assertFalse(reaches(overScreen, 1, 6));
		assertFalse(reaches(overScreen, 1, 5));
		assertFalse(reaches(moves(1, 2, CANNON, 1, 5, ENEMY_SOLDIER, 1, 7, SOLDIER), 1, 7));
	}

	@Test
	public void aSoldierMovesSidewaysOnlyAfterTheRiver() {
		// At (4, 6) the soldier has only the forward step. At (4, 4) it has crossed and gets
		// forward plus both sides, 3 moves, never backward.
		Vector home = moves(4, 6, SOLDIER);
		assertEquals(1, home.size());
		assertTrue(reaches(home, 4, 5));
		Vector across = moves(4, 4, SOLDIER);
		assertEquals(3, across.size());
		assertTrue(reaches(across, 3, 4));
		assertTrue(reaches(across, 5, 4));
		assertFalse(reaches(across, 4, 5));
	}

	static final int GENERAL = 8, ADVISOR = 9, ELEPHANT = 10, ENEMY_GENERAL = 0, ENEMY_CHARIOT = 4;

	@Test
	public void generalAndAdvisorsStayInThePalace() {
		// The general at the palace corner (3, 7) has 2 moves. The advisor has 4 diagonals from
		// the centre (4, 8), but from corner (3, 9) it can only go to the centre.
		Vector general = moves(3, 7, GENERAL);
		assertEquals(2, general.size());
		assertTrue(reaches(general, 4, 7));
		assertTrue(reaches(general, 3, 8));
		assertEquals(4, moves(4, 8, ADVISOR).size());
		Vector corner = moves(3, 9, ADVISOR);
		assertEquals(1, corner.size());
		assertTrue(reaches(corner, 4, 8));
	}

	@Test
	public void anElephantStaysOnItsSideAndIsBlockedAtItsEye() {
		// From (2, 5) the two forward points would cross to y 3, so only (0, 7) and (4, 7) remain;
		// a piece at (3, 6) then blocks the eye toward (4, 7).
		Vector elephant = moves(2, 5, ELEPHANT);
		assertEquals(2, elephant.size());
		assertTrue(reaches(elephant, 0, 7));
		assertTrue(reaches(elephant, 4, 7));
		assertEquals(1, moves(2, 5, ELEPHANT, 3, 6, SOLDIER).size());
	}

	@Test
	public void piecesAtTheEdgesStayOnTheBoard() {
		// From corner (0, 9) only 2 horse jumps stay on the board. The chariot gets 6 squares up,
		// including the capture at (0, 3), and 4 to the right, stopping before its own soldier at
		// (5, 9).
		assertEquals(2, moves(0, 9, HORSE).size());
		Vector chariot = moves(0, 9, CHARIOT, 0, 3, ENEMY_SOLDIER, 5, 9, SOLDIER);
		assertEquals(6 + 4, chariot.size());
		assertTrue(reaches(chariot, 0, 3));
		assertFalse(reaches(chariot, 5, 9));
		Vector soldier = moves(0, 0, SOLDIER);
		assertEquals(1, soldier.size());
		assertTrue(reaches(soldier, 1, 0));
	}

	@Test
	public void generalsFaceEachOtherOnlyOnAnOpenFile() {
		// The general may take the other general along file 4 only while no piece stands between
		// them.
		assertTrue(reaches(moves(4, 9, GENERAL, 4, 0, ENEMY_GENERAL), 4, 0));
		assertFalse(reaches(moves(4, 9, GENERAL, 4, 0, ENEMY_GENERAL, 4, 5, SOLDIER), 4, 0));
	}

	@Test
	public void aCheckIsListedUntilItIsBlocked() {
		// With the first flag, collectMoves lists the checks against the general at (4, 9); the
		// chariot gives the single one, and its y is 2.
		moves(4, 9, GENERAL, 4, 2, ENEMY_CHARIOT, 0, 0, ENEMY_GENERAL);
		Vector checks = new Vector();
		XiangqiRules.board.generalX = 4;
		XiangqiRules.board.generalY = 9;
		XiangqiRules.collectMoves(true, false, -1, -1, -1, -1, checks, null);
		assertEquals(1, checks.size());
		assertEquals(2, ((Move) checks.elementAt(0)).y);
		// the trial move of a soldier into the file blocks it, and the board is put back
		moves(4, 9, GENERAL, 4, 2, ENEMY_CHARIOT, 3, 5, SOLDIER);
		XiangqiRules.board.generalX = 4;
		XiangqiRules.board.generalY = 9;
		// The trial move from (3, 5) to (4, 5) blocks the file, so no check is listed, and the
		// soldier is found back on (3, 5).
		XiangqiRules.collectMoves(true, false, 3, 5, 4, 5, checks, null);
		assertEquals(0, checks.size());
		assertEquals(SOLDIER, XiangqiRules.pieceAt(3, 5));
		// the other general's list alone is taken on the board as it stands, and leaves it so
		moves(4, 0, ENEMY_GENERAL, 4, 7, CHARIOT, 3, 9, SOLDIER);
		XiangqiRules.board.otherGeneralX = 4;
		XiangqiRules.board.otherGeneralY = 0;
		// checks is empty after the previous call, so its single entry is the chariot's check on
		// the other general at (4, 0); the trial coordinates are not applied.
		XiangqiRules.collectMoves(false, true, 3, 9, 4, 5, null, checks);
		assertEquals(1, checks.size());
		assertEquals(CHARIOT, XiangqiRules.pieceAt(4, 7));
		assertEquals(SOLDIER, XiangqiRules.pieceAt(3, 9));
	}
}
