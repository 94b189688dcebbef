import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The other phone on BlueCove's emulator stack, in this JVM: the app's threads share one emulated
 * device, the peer's thread has another. Packets travel as the app sends them: writeUTF of the
 * bytes read as ISO-8859-1 text.
 */
final class BluetoothPeer {
	static final String UUID = "FDDEEBB34DDAA67CDD86345ADDBBEECC";

	/** Starts the emulator, gives the app its device, then starts the app. */
	static void startPhone() throws Exception {
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator();
		LocalDevice.getLocalDevice();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		Phone.start();
	}

	interface Task {
		void run(BluetoothPeer peer) throws Exception;
	}

	StreamConnection connection;
	DataInputStream in;
	DataOutputStream out;
	final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

	/** Runs the task on a thread with a device of its own; await() gives its end. */
	static BluetoothPeer run(Task task) throws Exception {
		BluetoothPeer peer = new BluetoothPeer();
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				task.run(peer);
				peer.results.add("done");
			} catch (Throwable t) {
				peer.results.add(t);
			}
		});
		return peer;
	}

	void await() throws Throwable {
		Object result = this.results.poll(60, TimeUnit.SECONDS);
		if (result instanceof Throwable) {
			throw (Throwable) result;
		}
		if (result == null) {
			throw new AssertionError("the peer did not finish");
		}
	}

	void open(StreamConnection connection) throws IOException {
		this.connection = connection;
		this.in = connection.openDataInputStream();
		this.out = connection.openDataOutputStream();
	}

	/** Hosts the game's service under this name and waits for the app to connect. */
	void host(String name) throws IOException {
		StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + UUID + ";name=" + name);
		open(notifier.acceptAndOpen());
	}

	/** A link is dropped once the connection and both its streams are closed. */
	void close() throws IOException {
		this.in.close();
		this.out.close();
		this.connection.close();
	}

	void send(byte[] packet) throws IOException {
		this.out.writeUTF(new String(packet, "ISO-8859-1"));
		this.out.flush();
	}

	DataInputStream receive() throws IOException {
		return new DataInputStream(new java.io.ByteArrayInputStream(this.in.readUTF().getBytes("ISO-8859-1")));
	}
}
