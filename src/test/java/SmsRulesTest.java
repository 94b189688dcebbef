/*
 * Runs the whole class against one app and one SmsPeer. The tests are ordered by name because each
 * leaves the app as the next one expects: contacts opened in start, the extra contact added first,
 * and SMS switched back on by the second test. The cases cover a refused send followed by a
 * declined invitation, and SMS switched off. They also cover dropping an oversized packet and a
 * move with the wrong sender id, accepting a resume invitation loaded turned round, and ignoring
 * new invitations during a game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The invitation's other branches and the packet rules of AppMidlet.dispatchMessage. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsRulesTest {
	/**
	 * Shared across tests and set once in start.
	 */
	static SmsPeer peer;
	static RecordListScreen contacts;

	@BeforeClass
	public static void start() throws Exception {
		peer = new SmsPeer();
		SmsPeer.addContact();
		Phone.onEventThread(() -> AppMidlet.goHome());
		Phone.select(AppMidlet.mainMenu, "Contacts");
		contacts = (RecordListScreen) Phone.waitForScreen(RecordListScreen.class);
	}

	/**
	 * True only when the current screen is an Alert with exactly this text.
	 */
	static boolean alertSays(String text) {
		return AppMidlet.currentScreen() instanceof Alert && text.equals(((Alert) AppMidlet.currentScreen()).getString());
	}

	@Test
	public void a_aDeclinedInvitationReturnsHome() throws Exception {
		// first to a number that the SMS network refuses: the invitation after it still goes out
		byte[] refused = RecordListScreen.encodeEntry("Al", "*1");
		AppMidlet.openStore("D", true, true).addRecord(refused, 0, refused.length);
		// Waits for the list to show the new record; the contact added in start then sits at index
		// 1.
		Phone.waitFor(() -> contacts.size() == 2 && "Al".equals(contacts.getString(0)));
		contacts.setSelectedIndex(0, true);
		Phone.command(contacts, AppMidlet.inviteCommand);
		Phone.command(AppMidlet.inputBox, AppMidlet.sendCommand);
		assertEquals("Sending the invitation", Phone.alertText());
		Phone.waitForScreen(AppMidlet.inputBox);
		Phone.onEventThread(() -> AppMidlet.returnToScreen(null, contacts));
		contacts.setSelectedIndex(1, true);
		Phone.command(contacts, AppMidlet.inviteCommand);
		Phone.command(AppMidlet.inputBox, AppMidlet.sendCommand);
		DataInputStream invitation = peer.receive();
		invitation.readByte();
		int gameId = invitation.readInt();
		Phone.waitForScreen(AppMidlet.mainMenu);
		// Answer code 2 with byte 0 declines; its text becomes the body of an alert titled
		// Declined, and count stays 0.
		peer.send(SmsPeer.packet(2, 5, gameId, (byte) 0, "not now"));
		Phone.waitFor(() -> alertSays("not now"));
		assertEquals("Declined", AppMidlet.currentScreen().getTitle());
		assertEquals(0, AppMidlet.count);
	}

	@Test
	public void b_withSmsOffAnInvitationSendsToTheSettings() throws Exception {
		// SMS is switched off both by this flag and by setting "F". The finally block restores all
		// three so that later tests run with SMS on.
		AppMidlet.wmaEnabled = false;
		try {
			Phone.onEventThread(() -> AppMidlet.returnToScreen(null, contacts));
			AppMidlet.settings.put("F", "0");
			Phone.command(contacts, AppMidlet.inviteCommand);
			Phone.waitFor(() -> alertSays("SMS is off: switch it on in Settings"));
			// The settings screen "C" is put on the stack and the SMS handler is left disabled.
			assertTrue(AppMidlet.isInStack(AppMidlet.getScreen("C")));
			assertTrue(!AppMidlet.smsHandler.isEnabled());
		} finally {
			AppMidlet.settings.put("F", "1");
			AppMidlet.smsHandler.setEnabled(true);
			AppMidlet.wmaEnabled = true;
		}
	}

	@Test
	public void c_tooLongPacketsAndOtherGamesPacketsAreDroppedAndAResumedGameIsTurnedRound() throws Exception {
		Phone.onEventThread(() -> AppMidlet.goHome());
		// writeUTF encodes each NUL char in two bytes, so this text alone is 1200 bytes. Nothing
		// is shown for this packet, which the SaveForm wait below relies on.
		peer.send(SmsPeer.packet(1, 9, (byte) 0, (byte) 0, new String(new char[600])));
		// an invitation to resume a game, with the position as the other phone saved it
		byte[] position = SavedGamesTest.savedGame(9, 1, SmsPeer.APP_NUMBER);
		// The resume invitation is spliced from three parts. First comes the header (code 1, id 9,
		// byte 1, position length), then the saved position. Last is the text packet without its
		// leading code byte, hence the minus one in the size.
		byte[] packet = SmsPeer.packet(1, 9, (byte) 1, (byte) position.length);
		byte[] text = SmsPeer.packet(0, "play?");
		byte[] resume = new byte[packet.length + position.length + text.length - 1];
		System.arraycopy(packet, 0, resume, 0, packet.length);
		System.arraycopy(position, 0, resume, packet.length, position.length);
		System.arraycopy(text, 1, resume, packet.length + position.length, text.length - 1);
		peer.send(resume);
		SaveForm invitation = (SaveForm) Phone.waitForScreen(SaveForm.class);
		assertEquals(SmsPeer.PEER_NUMBER, invitation.getTitle());
		assertEquals("play?", invitation.infoItem.getText());
		// Accepting sends code 2 with a new game id, then 9 as the peer's id and byte 1.
		Phone.command(invitation, AppMidlet.sendCommand);
		DataInputStream answer = peer.receive();
		assertEquals(2, answer.readByte());
		int gameId = answer.readInt();
		assertEquals(9, answer.readInt());
		assertEquals(1, answer.readByte());
		ChessCanvas chess = (ChessCanvas) AppMidlet.getScreen("A");
		// Mode 1 together with the new id shows that the game has started; the side is the id 9
		// taken from the invitation.
		Phone.waitFor(() -> AppMidlet.mode == 1 && chess.currentGame.id == gameId);
		assertEquals(9, chess.currentGame.side);
		assertTrue(GameState.hasFlag(chess.currentGame, 2));
		// loaded turned round: the other phone's soldier that stepped forward is the one at (4, 4)
		assertEquals(6, XiangqiRules.pieceAt(4, 4));
		assertEquals(-1, XiangqiRules.pieceAt(4, 3));

		// a move of another game, then one of this game: only the second is played
		peer.send(SmsPeer.packet(4, 8, gameId, (byte) 6, (byte) 0x46, (byte) 0x45, (byte) 0, (byte) 0));
		// Of the two move packets, the earlier one carries 8 instead of the game's side 9 and must
		// not be played; this one moves the soldier to (8, 4).
		peer.send(SmsPeer.packet(4, 9, gameId, (byte) 6, (byte) 0x06, (byte) 0x05, (byte) 0, (byte) 0));
		Phone.waitFor(() -> XiangqiRules.pieceAt(8, 4) == 6);
		assertTrue(GameState.hasFlag(chess.currentGame, 1));
		// and in a game a new invitation is not shown
		peer.send(SmsPeer.packet(1, 10, (byte) 0, (byte) 0, "another?"));
		// A fixed pause, because the check is that nothing appears: the new invitation must not
		// take the screen.
		Thread.sleep(500);
		assertNotSame(invitation, AppMidlet.currentScreen());
		assertTrue(!(AppMidlet.currentScreen() instanceof Form));
	}
}
