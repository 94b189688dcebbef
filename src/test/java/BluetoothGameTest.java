/*
 * Plays one Bluetooth game from the joining side. A peer thread hosts on its own emulated device
 * while the test drives the app's screens to find it, send an invitation, move, and see the link
 * drop. The peer checks each packet's fields in the order the app writes them and answers with
 * packets built by SmsPeer.packet. The two sides share only the link, gameId and the board the
 * peer waits on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** A Bluetooth game: the app joins, the test hosts on its own emulated device. */
public class BluetoothGameTest {
	@Test
	public void searchInviteAcceptMoveAndLoseTheLink() throws Throwable {
		// The emulator and app start first, so BluetoothPeer.run below gets a second device beside
		// the app's.
		BluetoothPeer.startPhone();
		// A one-element array lets the peer's lambda hand the game id it reads to the test thread.
		int[] gameId = new int[1];
		BluetoothPeer host = BluetoothPeer.run(peer -> {
			// another service under the same UUID, which the app must pass over
			Connector.open("btspp://localhost:" + BluetoothPeer.UUID + ";name=chat");
			peer.host("xiangqi");
			DataInputStream invitation = peer.receive();
			assertEquals(1, invitation.readByte());
			gameId[0] = invitation.readInt();
			assertEquals(0, invitation.readShort());
			assertEquals("a game?", invitation.readUTF());
			Thread.sleep(1000); // a person reads the invitation before answering
			// The acceptance carries the same game id, and 33 comes back later as the second int
			// of the app's move packet.
			peer.send(SmsPeer.packet(2, 33, gameId[0], (byte) 1, "yes"));
			DataInputStream move = peer.receive();
			assertEquals(4, move.readByte());
			assertEquals(gameId[0], move.readInt());
			assertEquals(33, move.readInt());
			assertEquals(6, move.readByte());
			assertEquals(0x46, move.readByte());
			assertEquals(0x45, move.readByte());
			peer.send(SmsPeer.packet(4, 33, gameId[0], (byte) 6, (byte) 0x06, (byte) 0x05, (byte) 0, (byte) 0));
			// The link is closed only after the app has applied this reply, so the loss is seen
			// after the last move.
			Phone.waitFor(() -> XiangqiRules.pieceAt(8, 4) == 6);
			peer.close();
		});

		Phone.onEventThread(() -> AppMidlet.showGameMenu());
		Phone.select(AppMidlet.gameMenu, "Bluetooth: join");
		BluetoothPeerList devices = (BluetoothPeerList) Phone.waitForScreen(BluetoothPeerList.class);
		// One entry, although the chat service shares the UUID.
		assertEquals(1, devices.size());
		Phone.command(devices, AppMidlet.inviteCommand);
		Phone.waitForScreen(AppMidlet.inputBox);
		AppMidlet.inputBox.setString("a game?");
		Phone.command(AppMidlet.inputBox, AppMidlet.sendCommand);

		Phone.waitFor(() -> AppMidlet.currentScreen() instanceof Alert && "Accepted".equals(AppMidlet.currentScreen().getTitle()));
		ChessCanvas chess = (ChessCanvas) AppMidlet.getScreen("A");
		assertEquals(gameId[0], chess.currentGame.id);
		assertEquals(0, chess.currentGame.type);
		// Three UP presses and then key 0 make the app's move that the peer checks field by field.
		for (int i = 0; i < 3; i++) {
			Phone.key(chess, chess.getKeyCode(Canvas.UP));
		}
		Phone.key(chess, Canvas.KEY_NUM0);
		// await rethrows any assertion the peer failed and returns once the peer has closed the
		// link.
		host.await();
		assertEquals(-1, XiangqiRules.pieceAt(8, 3));

		// The dropped link ends the game with a result form naming the cause, and sets game flag
		// 32.
		Form result = (Form) Phone.waitForScreen(Form.class);
		assertEquals("( Connection lost )", ((StringItem) result.get(0)).getText());
		assertTrue(GameState.hasFlag(chess.currentGame, 32));
	}
}
