/*
 * Exercises the saved-games archive from an empty store to an emptied one. Two records written
 * straight into store "I" are browsed with RIGHT and LEFT on the board, and one is inspected. That
 * game is then resumed with SmsPeer through the contacts screen, and both records are deleted. The
 * static board field is set once the archive opens and is read by options(), so options() only
 * works after that point. Each step waits for the expected screen with Phone before acting,
 * instead of assuming the switch has happened.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saved games: browse, information, resume with the opponent over SMS, delete. */
public class SavedGamesTest {
	/**
	 * Board shown by the archive; it is assigned in the test and receives the key sent by
	 * options().
	 */
	static ChessCanvas chess;

	/** A game in which this side's middle soldier has stepped forward. */
	static byte[] savedGame(int id, int type, String label) {
		// Built on the default board with this id, type and label; Information later shows the
		// label of the type-1 record as the opponent's number.
		GameState game = new GameState(id, 5, false, type, 1, label, ChessCanvas.defaultBoard);
		// pieces holds (cell, code) pairs, so only even indices are cells; the soldier is found by
		// its cell (4, 6) and moved to (4, 5).
		for (int i = 0; i < 64; i += 2) {
			if (game.pieces[i] == XiangqiRules.cellIndex(4, 6)) {
				game.pieces[i] = (byte) XiangqiRules.cellIndex(4, 5);
			}
		}
		// These serialized bytes become a store record here and, in SmsRulesTest, the position
		// inside a resume invitation.
		return GameState.writeState(game);
	}

	/**
	 * Key code -6 opens the board's option list; the wait excludes the main menu because it is
	 * also a List.
	 */
	static List options() throws Exception {
		Phone.key(chess, -6);
		Phone.waitFor(() -> AppMidlet.currentScreen() instanceof List && AppMidlet.currentScreen() != AppMidlet.mainMenu);
		return (List) AppMidlet.currentScreen();
	}

	/**
	 * Goes home first so that the Saved games entry can be selected whatever screen the previous
	 * step left.
	 */
	static void openFromMainMenu() throws Exception {
		Phone.onEventThread(() -> AppMidlet.goHome());
		Phone.select(AppMidlet.mainMenu, "Saved games");
	}

	@Test
	public void browseInformResumeAndDelete() throws Exception {
		SmsPeer peer = new SmsPeer();
		openFromMainMenu();
		// With store "I" still empty, the archive gives this alert instead of a board.
		assertEquals("No saved games", ((Alert) Phone.waitForScreen(Alert.class)).getString());

		RecordStore store = AppMidlet.openStore("I", true, true);
		byte[] first = savedGame(101, 1, SmsPeer.PEER_NUMBER), second = savedGame(102, 2, "bob@localhost/xq");
		store.addRecord(first, 0, first.length);
		store.addRecord(second, 0, second.length);
		openFromMainMenu();
		// The test does not assume an enumeration order for the records, so the board may open on
		// either game.
		chess = (ChessCanvas) Phone.waitForScreen(ChessCanvas.class);
		int firstId = chess.currentGame.id;
		Phone.key(chess, chess.getKeyCode(Canvas.RIGHT));
		// Two records form a ring: one RIGHT shows the other game, and a second RIGHT comes back
		// to the first.
		assertEquals(firstId == 101 ? 102 : 101, chess.currentGame.id);
		Phone.key(chess, chess.getKeyCode(Canvas.RIGHT));
		assertEquals(firstId, chess.currentGame.id);
		// Leaves the board on game 101, whose label is the peer's number, so that Information and
		// Resume both refer to it.
		if (firstId != 101) {
			Phone.key(chess, chess.getKeyCode(Canvas.LEFT));
		}

		List options = options();
		assertEquals(2, options.size());
		Phone.select(options, "Information");
		Form info = (Form) Phone.waitForScreen(Form.class);
		// The first item names the game kind and the second the opponent, both taken from the
		// record.
		assertEquals("SMS game", ((StringItem) info.get(0)).getText());
		assertEquals(SmsPeer.PEER_NUMBER, ((StringItem) info.get(1)).getText());

		// resume with that opponent: from the contacts, an invitation carrying the position
		SmsPeer.addContact();
		Phone.onEventThread(() -> AppMidlet.goHome());
		Phone.select(AppMidlet.mainMenu, "Contacts");
		RecordListScreen contacts = (RecordListScreen) Phone.waitForScreen(RecordListScreen.class);
		Phone.command(contacts, AppMidlet.savedGamesCommand);
		Phone.waitForScreen(chess);
		Phone.select(options(), "Resume game");
		Phone.waitForScreen(AppMidlet.inputBox);
		Phone.command(AppMidlet.inputBox, AppMidlet.sendCommand);
		DataInputStream invitation = peer.receive();
		// Resume invitation: code 1, the game id, byte 1, then a length byte and that many
		// position bytes, whose first int is the game id again.
		assertEquals(1, invitation.readByte());
		assertEquals(firstId, invitation.readInt());
		assertEquals(1, invitation.readByte());
		byte[] position = new byte[invitation.readByte()];
		invitation.readFully(position);
		assertEquals(firstId, AppMidlet.readIntAt(position, 0));
		Phone.waitForScreen(AppMidlet.mainMenu);
		// After the peer accepts, the restored game has the peer's id as its side, and the soldier
		// moved in savedGame is still at (4, 5).
		peer.accept(firstId);
		assertEquals(firstId, chess.currentGame.id);
		assertEquals(SmsPeer.PEER_ID, chess.currentGame.side);
		assertEquals(14, XiangqiRules.pieceAt(4, 5));

		// delete both from the main menu's archive; the emptied archive returns there
		for (int left = 1; left >= 0; left--) {
			openFromMainMenu();
			Phone.waitForScreen(chess);
			Phone.select(options(), "Delete");
			Phone.command((Alert) Phone.waitForScreen(Alert.class), AppMidlet.yesCommand);
			assertEquals(left, store.getNumRecords());
		}
		Phone.waitForScreen(AppMidlet.mainMenu);
	}
}
