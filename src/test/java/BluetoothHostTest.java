import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.junit.Test;

/**
 * The app hosts a Bluetooth game; before that, a search fails on a busy radio, a search with no
 * host finds nothing, hosting fails on an I/O error and is cancelled.
 */
public class BluetoothHostTest {
	/** The app's threads that listen for a client, each by the call it is in: wait or acceptAndOpen. */
	static List<String> listeners() {
		List<String> found = new ArrayList<String>();
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (int i = 1; i < stack.length; i++) {
				if (stack[i].getClassName().equals("BluetoothPeerList") && stack[i].getMethodName().equals("openConnection")) {
					found.add(stack[i - 1].getMethodName());
				}
			}
		}
		return found;
	}

	@Test
	public void aSearchWithoutHostListsNothingThenTheAppHostsAGame() throws Throwable {
		BluetoothPeer.startPhone();
		Phone.onEventThread(() -> AppMidlet.showGameMenu());
		Phone.select(AppMidlet.gameMenu, "Bluetooth: join");
		BluetoothPeerList devices = (BluetoothPeerList) Phone.waitForScreen(BluetoothPeerList.class);
		assertEquals(0, devices.size());
		Phone.command(devices, AppMidlet.returnCommand);
		Phone.waitForScreen(AppMidlet.gameMenu);

		// another search holds the phone's radio: the app's search fails, and its list shows again
		DiscoveryListener other = new DiscoveryListener() {
			public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {}
			public void inquiryCompleted(int type) {}
			public void servicesDiscovered(int transId, ServiceRecord[] records) {}
			public void serviceSearchCompleted(int transId, int respCode) {}
		};
		BluetoothPeerList.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, other);
		Phone.select(AppMidlet.gameMenu, "Bluetooth: join");
		Phone.onEventThread(() -> {}); // after the screens it shows
		assertEquals(devices, AppMidlet.currentScreen());
		BluetoothPeerList.discoveryAgent.cancelInquiry(other);
		Phone.command(devices, AppMidlet.returnCommand);
		Phone.waitForScreen(AppMidlet.gameMenu);

		// the radio fails while the app hosts: an error, and no thread listens any more
		Phone.select(AppMidlet.gameMenu, "Bluetooth: host");
		Phone.waitForScreen(AppMidlet.splashScreen);
		BluetoothPeerList.notifier.close();
		assertTrue(Phone.alertText().startsWith("An error occurred"));
		Phone.waitFor(() -> listeners().isEmpty());

		// the splash's right soft key stops hosting; a client that comes then is turned away
		Phone.select(AppMidlet.gameMenu, "Bluetooth: host");
		Phone.waitForScreen(AppMidlet.splashScreen);
		Phone.onEventThread(() -> AppMidlet.splashScreen.keyPressed(-7));
		Phone.waitForScreen(AppMidlet.gameMenu);
		CountDownLatch hosting = new CountDownLatch(1);
		BluetoothPeer client = BluetoothPeer.run(peer -> {
			String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(BluetoothPeer.UUID, false),
					ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			Connector.open(url).close();
			hosting.await();
			peer.open((StreamConnection) Connector.open(url));
			peer.send(SmsPeer.packet(1, 41, (byte) 0, (byte) 0, "play?"));
			DataInputStream answer = peer.receive();
			assertEquals(2, answer.readByte());
			answer.readInt();
			assertEquals(41, answer.readInt());
			assertEquals(1, answer.readByte());
		});
		Phone.waitFor(() -> listeners().equals(Arrays.asList("wait")));

		// hosting again wakes that listener, and no other starts
		Phone.select(AppMidlet.gameMenu, "Bluetooth: host");
		Phone.waitFor(() -> listeners().equals(Arrays.asList("acceptAndOpen")));
		hosting.countDown();
		SaveForm invitation = (SaveForm) Phone.waitForScreen(SaveForm.class);
		assertEquals("play?", invitation.infoItem.getText());
		Phone.command(invitation, AppMidlet.sendCommand);
		client.await();
		ChessCanvas chess = (ChessCanvas) Phone.waitForScreen(ChessCanvas.class);
		assertEquals(41, chess.currentGame.side);
		assertEquals(0, chess.currentGame.type);
		assertEquals(1, AppMidlet.count);
		assertEquals(Arrays.asList("wait"), listeners());
	}
}
