/*
 * Plays an SMS game against SmsPeer acting as the other phone. The tests run in name order because
 * each builds on the board, flags and settings left by the one before. Class setup has the peer
 * send an invitation, reads the game id from the app's reply, accepts it and puts the board up.
 * inGameMenu returns to the board before opening its menu with soft key -6, and send types into
 * whichever TextBox is showing. Each packet from the app is read with peer.receive and checked
 * field by field, type byte first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The board and its in-game menu in an SMS game with the test as the other phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * Shared by all the tests in order: the peer phone, the board screen and the game id the app
	 * chose.
	 */
	static SmsPeer peer;
	static ChessCanvas chess;
	static int gameId;

	@BeforeClass
	public static void start() throws Exception {
		peer = new SmsPeer();
		// The app's reply begins with a type byte, then the game id.
		DataInputStream invitation = peer.invite("a game?");
		invitation.readByte();
		gameId = invitation.readInt();
		chess = peer.accept(gameId);
		Phone.onEventThread(() -> AppMidlet.returnToScreen(null, chess));
	}

	static void key(int keyCode) throws Exception {
		Phone.key(chess, keyCode);
	}

	static List inGameMenu() throws Exception {
		Phone.onEventThread(() -> AppMidlet.returnToScreen(null, chess));
		// On the board, -6 opens this menu; in test d the same key answers a pending request
		// instead.
		key(-6);
		List menu = (List) Phone.waitForScreen(List.class);
		assertEquals("Menu", menu.getTitle());
		return menu;
	}

	/** Sends the text typed in the in-game text box. */
	static void send(String text) throws Exception {
		TextBox box = (TextBox) Phone.waitForScreen(TextBox.class);
		box.setString(text);
		Phone.command(box, AppMidlet.sendCommand);
	}

	@Test
	public void a_noMoveOutOfTurn() throws Exception {
		// Three UP presses and key 0 make a move that the app sends as a type 4 packet, then sets
		// flag 2.
		for (int i = 0; i < 3; i++) {
			key(chess.getKeyCode(Canvas.UP));
		}
		key(Canvas.KEY_NUM0);
		assertEquals(4, peer.receive().readByte());
		Phone.waitFor(() -> GameState.hasFlag(chess.currentGame, 2));
		// While flag 2 is set, LEFT leaves the cursor at 4; after the peer's type 4 move arrives,
		// the same key moves it to 3.
		key(chess.getKeyCode(Canvas.LEFT));
		assertEquals(4, chess.currentGame.cursorX);
		peer.send(SmsPeer.packet(4, SmsPeer.PEER_ID, gameId, (byte) 6, (byte) 0x06, (byte) 0x05, (byte) 0, (byte) 0));
		Phone.waitFor(() -> XiangqiRules.pieceAt(8, 4) == 6);
		key(chess.getKeyCode(Canvas.LEFT));
		assertEquals(3, chess.currentGame.cursorX);
	}

	@Test
	public void b_theColourFormRefusesOneSchemeForBothSides() throws Exception {
		// Giving both sides choice 3 is refused with an alert; choice 0 for the second side is
		// then accepted.
		Phone.select(inGameMenu(), "Settings");
		Form colours = (Form) Phone.waitForScreen(Form.class);
		((ChoiceGroup) colours.get(2)).setSelectedIndex(3, true);
		((ChoiceGroup) colours.get(3)).setSelectedIndex(3, true);
		Phone.command(colours, AppMidlet.returnCommand);
		// alertText waits out the timed alert, so the colour form is current again for the next
		// change.
		assertEquals("The two sides need different colours", Phone.alertText());
		((ChoiceGroup) colours.get(3)).setSelectedIndex(0, true);
		StringItem vibrateOnMove = (StringItem) colours.get(0);
		Phone.onEventThread(() -> AppMidlet.instance.commandAction(AppMidlet.changeCommand, vibrateOnMove));
		Phone.command(colours, AppMidlet.returnCommand);
		Phone.waitFor(() -> AppMidlet.currentScreen() != colours);
		// After the change command on item 0, the stored keys B, C and H hold 0, 3 and 1.
		assertEquals("0", AppMidlet.settings.get("B"));
		assertEquals("3", AppMidlet.settings.get("C"));
		assertEquals("1", AppMidlet.settings.get("H"));
	}

	@Test
	public void c_aNewGameRequestAcceptedByTheOtherPhone() throws Exception {
		// The request goes out as a type 5 packet and sets flag 512 until the peer's type 6 answer
		// with true arrives.
		Phone.select(inGameMenu(), "Ask for a new game");
		send("again?");
		DataInputStream request = peer.receive();
		assertEquals(5, request.readByte());
		assertEquals(gameId, request.readInt());
		request.readInt();
		assertEquals("again?", request.readUTF());
		Phone.waitFor(() -> GameState.hasFlag(chess.currentGame, 512));
		peer.send(SmsPeer.packet(6, SmsPeer.PEER_ID, gameId, true, ""));
		Phone.waitFor(() -> !GameState.hasFlag(chess.currentGame, 512));
		assertEquals("A new game has started", Phone.alertText());
		// The accepted request resets the board, putting code 14 at 4, 6, and sets flag 1.
		assertEquals(14, XiangqiRules.pieceAt(4, 6));
		assertTrue(GameState.hasFlag(chess.currentGame, 1));
	}

	@Test
	public void d_theAppAnswersATurnTheBoardRequestWithItsSoftKey() throws Exception {
		// A type 7 request sets flag 128; soft key -6 then answers it with a type 8 packet holding
		// true, and the board turns.
		peer.send(SmsPeer.packet(7, SmsPeer.PEER_ID, gameId, "turn it?"));
		Phone.waitFor(() -> GameState.hasFlag(chess.currentGame, 128));
		Phone.onEventThread(() -> AppMidlet.returnToScreen(null, chess));
		key(-6);
		DataInputStream answer = peer.receive();
		assertEquals(8, answer.readByte());
		answer.readInt();
		answer.readInt();
		assertTrue(answer.readBoolean());
		Phone.waitFor(() -> XiangqiRules.pieceAt(4, 0) == 0);
		assertEquals(6, XiangqiRules.pieceAt(4, 3));
		assertEquals(8, XiangqiRules.pieceAt(4, 9) & 8);
	}

	@Test
	public void e_theHistoryWarnsAt25EntriesAndClearsAt30() throws Exception {
		// The 25th history entry brings a warning alert, and the 30th empties the history, as the
		// empty Message list then shows.
		for (int i = 1; i <= 25; i++) {
			String entry = "m" + i;
			Phone.onEventThread(() -> chess.addEntry(entry));
		}
		assertEquals("The messages are almost full", ((Alert) AppMidlet.currentScreen()).getString());
		for (int i = 26; i <= 30; i++) {
			String entry = "m" + i;
			Phone.onEventThread(() -> chess.addEntry(entry));
		}
		assertEquals("The messages were full and have been cleared", ((Alert) AppMidlet.currentScreen()).getString());
		List menu = inGameMenu();
		Phone.select(menu, "Message");
		Phone.waitFor(() -> AppMidlet.currentScreen() instanceof List && AppMidlet.currentScreen() != menu);
		List history = (List) AppMidlet.currentScreen();
		assertEquals(0, history.size());
		// The write command on the history sends the typed text as a type 3 packet.
		Phone.command(history, AppMidlet.writeCommand);
		send("hello");
		DataInputStream message = peer.receive();
		assertEquals(3, message.readByte());
		message.readInt();
		message.readInt();
		assertEquals("hello", message.readUTF());
	}

	@Test
	public void f_theOtherPhoneLeavingShowsTheResultForm() throws Exception {
		// A type 10 packet from the peer puts up the result form showing its text, and sets flag
		// 64.
		peer.send(SmsPeer.packet(10, SmsPeer.PEER_ID, gameId, false, 64, "bye"));
		Form result = (Form) Phone.waitForScreen(Form.class);
		assertEquals("bye", ((StringItem) result.get(0)).getText());
		assertTrue(GameState.hasFlag(chess.currentGame, 64));
	}

	@Test
	public void g_takingAGeneralEndsTheGame() throws Exception {
		// movePiece is called directly, and flags is reset to 1 before each check, so a set flag
		// can only come from that one capture.
		GameState game = chess.currentGame;
		game.flags = 1;
		// the other side's general (no bit 8) is taken
		assertTrue(chess.movePiece(4, 3, 4, 0, 14));
		assertTrue(GameState.hasFlag(game, 4));
		game.flags = 1;
		// A move from 0, 0 to 0, 1 returns false, and then the piece at 0, 1 takes the general at
		// 4, 9.
		assertTrue(!chess.movePiece(0, 0, 0, 1, 4));
		// this side's own general (bit 8) is taken
		assertTrue(chess.movePiece(0, 1, 4, 9, 4));
		assertTrue(GameState.hasFlag(game, 8));
	}
}
