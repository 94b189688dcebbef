import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.Test;

/** The app hosts a Bluetooth game; before that, a search with no host finds nothing and hosting is cancelled. */
public class BluetoothHostTest {
	@Test
	public void aSearchWithoutHostListsNothingThenTheAppHostsAGame() throws Throwable {
		BluetoothPeer.startPhone();
		Phone.onEventThread(() -> AppMidlet.showGameMenu());
		Phone.select(AppMidlet.gameMenu, "Bluetooth: join");
		BluetoothPeerList devices = (BluetoothPeerList) Phone.waitForScreen(BluetoothPeerList.class);
		assertEquals(0, devices.size());
		Phone.command(devices, AppMidlet.returnCommand);
		Phone.waitForScreen(AppMidlet.gameMenu);

		// the splash's right soft key stops hosting
		Phone.select(AppMidlet.gameMenu, "Bluetooth: host");
		Phone.waitForScreen(AppMidlet.gameScreen);
		Phone.onEventThread(() -> AppMidlet.gameScreen.keyPressed(-7));
		Phone.waitForScreen(AppMidlet.gameMenu);

		Phone.select(AppMidlet.gameMenu, "Bluetooth: host");
		BluetoothPeer client = BluetoothPeer.run(peer -> {
			String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(BluetoothPeer.UUID, false),
					ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			peer.open((StreamConnection) Connector.open(url));
			peer.send(SmsPeer.packet(1, 41, (byte) 0, (byte) 0, "play?"));
			DataInputStream answer = peer.receive();
			assertEquals(2, answer.readByte());
			answer.readInt();
			assertEquals(41, answer.readInt());
			assertEquals(1, answer.readByte());
		});
		SaveForm invitation = (SaveForm) Phone.waitForScreen(SaveForm.class);
		assertEquals("play?", invitation.infoItem.getText());
		Phone.command(invitation, AppMidlet.saveCommand);
		client.await();
		ChessCanvas chess = (ChessCanvas) Phone.waitForScreen(ChessCanvas.class);
		assertEquals(41, chess.currentGame.side);
		assertEquals(0, chess.currentGame.type);
		assertEquals(1, AppMidlet.count);
	}
}
