/*
 * Plays a Jabber game in which XmppPeer acts as bob over a raw XML stream while the app logs in as
 * alice. startGame clears a leftover subscription, logs in and has the two accounts subscribe to
 * each other. It then invites bob and waits for his accept packet. The test exchanges a move and a
 * message, ends the game, removes bob and disconnects. Game packets use the same layout as in
 * SmsGameTest, built with SmsPeer.packet and sent to alice's resource xq.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** An XMPP game on the local Prosody: the app is alice@localhost, the test is bob@localhost. */
public class XmppGameTest {
	static final String ALICE = "alice@localhost", BOB = "bob@localhost";

	/** Opens the login form from the game menu and logs in. */
	static XmppClientForm logIn(String jid, String password) throws Exception {
		// The login fields are reached by index: server, jid, password, and 4 for the port; index
		// 3 is left as it is.
		Phone.onEventThread(() -> AppMidlet.showGameMenu());
		Phone.select(AppMidlet.gameMenu, "Jabber game");
		Form login = (Form) Phone.waitForScreen(Form.class);
		assertEquals("Jabber game", login.getTitle());
		((TextField) login.get(0)).setString("localhost");
		((TextField) login.get(1)).setString(jid);
		((TextField) login.get(2)).setString(password);
		((TextField) login.get(4)).setString(String.valueOf(XmppPeer.PORT));
		Phone.command(login, "Log in");
		// The roster form the caller then waits on is AppMidlet.netHandler.
		return AppMidlet.netHandler;
	}

	/** Logs in, adds bob, invites him and returns the game's id once he has accepted. */
	static int startGame(XmppPeer bob) throws Exception {
		// no subscription left over from an earlier run
		bob.send("<iq type='set' id='clean'><query xmlns='jabber:iq:roster'><item jid='" + ALICE + "' subscription='remove'/></query></iq>");
		// Waits for the reply with id 'clean', so bob's roster no longer holds alice before she
		// adds him.
		bob.expect("<iq[^>]*id='clean'");
		XmppClientForm roster = logIn(ALICE, "secret");
		Phone.waitForScreen(roster);

		// Adding bob sends a subscribe request. Bob approves it and asks back, and the app shows
		// that request as an alert to accept.
		Phone.command(roster, AppMidlet.addContactCommand);
		Phone.waitFor(() -> AppMidlet.currentScreen() instanceof javax.microedition.lcdui.TextBox);
		javax.microedition.lcdui.TextBox add = (javax.microedition.lcdui.TextBox) AppMidlet.currentScreen();
		add.setString(BOB);
		Phone.command(add, AppMidlet.okCommand);
		bob.expect("<presence[^>]*type='subscribe'");
		bob.send("<presence to='" + ALICE + "' type='subscribed'/>");
		bob.send("<presence to='" + ALICE + "' type='subscribe'/>");
		Alert request = (Alert) Phone.waitForScreen(Alert.class);
		assertEquals(BOB + " : wants to add you as a contact. Accept?", request.getString());
		Phone.command(request, AppMidlet.yesCommand);
		// After both subscriptions the contact appears highlighted, keyed by bob's bare jid with
		// "xq" as its text, and the title counts one contact.
		Phone.waitFor(() -> roster.size() == 1 && ((HighlightItem) roster.get(0)).highlighted);
		HighlightItem contact = (HighlightItem) roster.get(0);
		assertEquals(BOB, contact.keyName);
		assertEquals("xq", contact.text);
		assertEquals("Jabber game ( 1 )", roster.getTitle());

		// Runs the roster's invite command with the contact item on the event thread.
		Phone.onEventThread(() -> roster.commandAction(AppMidlet.inviteCommand, contact));
		Phone.waitForScreen(AppMidlet.inputBox);
		AppMidlet.inputBox.setString("a game?");
		Phone.command(AppMidlet.inputBox, AppMidlet.sendCommand);
		DataInputStream invitation = bob.receivePacket();
		assertEquals(1, invitation.readByte());
		int gameId = invitation.readInt();
		Phone.waitForScreen(roster);
		// Accept packet: code 2, bob's id 55, the game id, byte 1 and a text; 55 is then the id
		// the app puts in its move packets.
		bob.sendPacket(ALICE + "/xq", SmsPeer.packet(2, 55, gameId, (byte) 1, "yes"));
		Phone.waitFor(() -> AppMidlet.currentScreen() instanceof Alert && "Accepted".equals(AppMidlet.currentScreen().getTitle()));
		return gameId;
	}

	@Test
	public void logInAddAContactInviteMoveTalkFinishRemoveAndDisconnect() throws Exception {
		Phone.start();
		XmppPeer bob = new XmppPeer("bob");
		int gameId = startGame(bob);
		XmppClientForm roster = AppMidlet.netHandler;
		HighlightItem contact = (HighlightItem) roster.get(0);
		ChessCanvas chess = (ChessCanvas) AppMidlet.getScreen("A");
		// Type 2 is the Jabber game, and the label holds bob's jid with its resource.
		assertEquals(2, chess.currentGame.type);
		assertEquals(BOB + "/xq", chess.currentGame.label);

		// Same keypad move as in SmsGameTest: three UP presses, then 0.
		for (int i = 0; i < 3; i++) {
			Phone.key(chess, chess.getKeyCode(Canvas.UP));
		}
		Phone.key(chess, Canvas.KEY_NUM0);
		DataInputStream move = bob.receivePacket();
		assertEquals(4, move.readByte());
		assertEquals(gameId, move.readInt());
		assertEquals(55, move.readInt());
		bob.sendPacket(ALICE + "/xq", SmsPeer.packet(4, 55, gameId, (byte) 6, (byte) 0x06, (byte) 0x05, (byte) 0, (byte) 0));
		Phone.waitFor(() -> XiangqiRules.pieceAt(8, 4) == 6);
		bob.sendPacket(ALICE + "/xq", SmsPeer.packet(3, 55, gameId, "nice"));
		// No screen change signals the message, so a pause lets it arrive before the history
		// opens; the size wait covers a late arrival.
		Thread.sleep(500);
		Phone.key(chess, Canvas.KEY_STAR);
		List history = (List) Phone.waitForScreen(List.class);
		Phone.waitFor(() -> history.size() == 1);
		assertEquals("nice", history.getString(0));
		Phone.command(history, AppMidlet.returnCommand);

		// The same result form and end packet as in SmsGameTest, starting with code 10.
		Phone.key(chess, -7);
		Form result = (Form) Phone.waitForScreen(Form.class);
		((ChoiceGroup) result.get(0)).setSelectedIndex(0, true);
		Phone.command(result, AppMidlet.okCommand);
		DataInputStream end = bob.receivePacket();
		assertEquals(10, end.readByte());
		Phone.waitForScreen(roster);
		// The finished game is stored as the one record of store "I".
		assertEquals(1, AppMidlet.openStore("I", true, true).getNumRecords());

		// Deleting the contact and confirming makes bob see alice as unavailable, and the roster
		// form empties.
		Phone.onEventThread(() -> roster.commandAction(AppMidlet.deleteCommand, contact));
		Phone.command((Alert) Phone.waitForScreen(Alert.class), AppMidlet.yesCommand);
		// removed from alice's roster, bob no longer gets her presence
		bob.expect("<presence[^>]*type='unavailable'");
		Phone.waitFor(() -> roster.size() == 0);

		// Disconnect asks for confirmation and then returns to the game menu with the client's
		// running flag cleared; bob's stream is closed last.
		Phone.command(roster, "Disconnect");
		Phone.command((Alert) Phone.waitForScreen(Alert.class), AppMidlet.yesCommand);
		Phone.waitForScreen(AppMidlet.gameMenu);
		assertTrue(!roster.running);
		bob.close();
	}
}
