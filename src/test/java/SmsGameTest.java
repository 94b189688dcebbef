/*
 * Plays one SMS game over the loopback network, with SmsPeer acting as phone 5002. The app invites
 * and the peer accepts. The app then moves by keypad, and the peer answers with a move and a chat
 * message. Finally the app ends the game. Each packet the app sends is read field by field, so the
 * asserts fix its exact layout: a code byte, the game id, the peer's id, then the payload. The
 * finished game must end up as the single record in store "I".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** An SMS game: the app is phone 5001, the test plays phone 5002. */
public class SmsGameTest {
	@Test
	public void inviteAcceptMoveBothWaysTalkAndFinish() throws Exception {
		SmsPeer peer = new SmsPeer();
		// Invitation layout: code 1, a new game id, a short that is 0 here, then the text in UTF.
		DataInputStream invitation = peer.invite("a game?");
		assertEquals(1, invitation.readByte());
		int gameId = invitation.readInt();
		assertEquals(0, invitation.readShort());
		assertEquals("a game?", invitation.readUTF());
		int peerId = SmsPeer.PEER_ID;
		ChessCanvas chess = peer.accept(gameId);
		assertEquals(gameId, chess.currentGame.id);
		assertEquals(peerId, chess.currentGame.side);
		assertEquals(1, chess.currentGame.type);
		assertTrue(GameState.hasFlag(chess.currentGame, 1));

		// the soldier in front of the general steps forward, on the keypad: after the
		// invitation's text box, the board must get the keys
		Phone.command(AppMidlet.currentScreen(), Alert.DISMISS_COMMAND);
		Phone.waitForScreen(chess);
		// Three UP presses bring the cursor to piece code 14, which has exactly one legal move;
		// key 0 then plays it.
		for (int i = 0; i < 3; i++) {
			Phone.press("UP");
		}
		assertEquals(14, chess.currentGame.cursorPiece);
		assertEquals(1, chess.legalMoveCount);
		Phone.press("0");
		DataInputStream move = peer.receive();
		// Move packet: code 4, game id, peer id, then the bytes 6, 0x46 and 0x45.
		assertEquals(4, move.readByte());
		assertEquals(gameId, move.readInt());
		assertEquals(peerId, move.readInt());
		assertEquals(6, move.readByte());
		assertEquals(0x46, move.readByte());
		assertEquals(0x45, move.readByte());
		Phone.waitFor(() -> GameState.hasFlag(chess.currentGame, 2));

		// the other side's soldier answers from its side of the board, and is mirrored here; a
		// message comes right behind it
		peer.send(SmsPeer.packet(4, peerId, gameId, (byte) 6, (byte) 0x46, (byte) 0x45, (byte) 0, (byte) 0),
				SmsPeer.packet(3, peerId, gameId, "well played"));
		Phone.waitFor(() -> XiangqiRules.pieceAt(4, 4) == 6);
		assertTrue(GameState.hasFlag(chess.currentGame, 1));
		assertEquals(-1, XiangqiRules.pieceAt(4, 3));
		assertEquals(4, chess.currentGame.otherMoveFromX);
		assertEquals(3, chess.currentGame.otherMoveFromY);
		assertEquals(4, chess.currentGame.otherMoveToX);
		assertEquals(4, chess.currentGame.otherMoveToY);

		// KEY_STAR opens the message history; its size is awaited because the chat packet may
		// arrive after the screen opens.
		Phone.key(chess, Canvas.KEY_STAR);
		List history = (List) Phone.waitForScreen(List.class);
		Phone.waitFor(() -> history.size() == 1);
		assertEquals("well played", history.getString(0));
		Phone.command(history, AppMidlet.returnCommand);
		Phone.waitForScreen(chess);

		// Key code -7 opens the result form. Choosing its first option and OK sends an end packet:
		// code 10, game id, peer id, true and the int 64.
		Phone.key(chess, -7);
		Form result = (Form) Phone.waitForScreen(Form.class);
		((ChoiceGroup) result.get(0)).setSelectedIndex(0, true);
		Phone.command(result, AppMidlet.okCommand);
		DataInputStream end = peer.receive();
		assertEquals(10, end.readByte());
		assertEquals(gameId, end.readInt());
		assertEquals(peerId, end.readInt());
		assertTrue(end.readBoolean());
		assertEquals(64, end.readInt());
		Phone.waitForScreen(AppMidlet.mainMenu);
		// The ended game is saved as one record whose first int is the game id, and flag 64 is not
		// left set on the board's game.
		RecordStore saved = AppMidlet.openStore("I", true, true);
		assertEquals(1, saved.getNumRecords());
		assertEquals(gameId, AppMidlet.readIntAt(saved.enumerateRecords(null, null, false).nextRecord(), 0));
		assertFalse(GameState.hasFlag(chess.currentGame, 64));
	}
}
