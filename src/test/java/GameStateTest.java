import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A game's record bytes and the board turned round. */
public class GameStateTest {
	static GameState game() {
		GameState.openStreams();
		AppMidlet.strings = new String[190]; // ChessCanvas names its colours from the string table
		GameState game = new GameState(1234, 77, false, 1, 1 | 64, "5002", ChessCanvas.defaultBoard);
		// the other side's chariot has left its corner for 0, 1
		game.pieces[0] = (byte) XiangqiRules.cellIndex(0, 1);
		game.cursorX = 3;
		game.cursorY = 6;
		game.moveFromX = 2;
		game.moveFromY = 7;
		game.moveToX = 2;
		game.moveToY = 5;
		return game;
	}

	@Test
	public void aGameReadsBackAsItWasWritten() {
		GameState game = game();
		GameState read = GameState.readState(9, GameState.writeState(game));
		assertEquals(9, read.recordId);
		assertEquals(1234, read.id);
		assertEquals(1, read.type);
		assertEquals("5002", read.label);
		assertEquals(1 | 64, read.flags);
		assertArrayEquals(game.pieces, read.pieces);
		assertEquals(3, read.cursorX);
		assertEquals(6, read.cursorY);
		assertEquals(4, read.generalX);
		assertEquals(0, read.otherGeneralY);
		assertEquals(2, read.moveFromX);
		assertEquals(5, read.moveToY);
		assertEquals(-1, read.otherMoveFromX);
		assertEquals(-1, read.otherMoveToY);
	}

	@Test
	public void turningTheBoardMirrorsPiecesSwapsSidesAndMarkers() {
		GameState game = game();
		GameState.rotateBoard(game);
		XiangqiRules.board = game;
		// the general of this side (code 8 at 4, 9) becomes the other side's at 4, 0
		assertEquals(0, XiangqiRules.pieceAt(4, 0));
		assertEquals(8, XiangqiRules.pieceAt(4, 9));
		assertEquals(4 | 8, XiangqiRules.pieceAt(8, 8));
		assertEquals(-1, XiangqiRules.pieceAt(8, 9));
		assertEquals(4, XiangqiRules.pieceAt(0, 0));
		assertEquals(6, game.otherMoveFromX);
		assertEquals(2, game.otherMoveFromY);
		assertEquals(-1, game.moveFromX);
		assertTrue(GameState.hasFlag(game, 2));
		assertTrue(!GameState.hasFlag(game, 1));
	}
}
