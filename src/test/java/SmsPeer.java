import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

/** The other phone, played by the test on the loopback SMS network with the game's packets. */
final class SmsPeer {
	static final String APP_NUMBER = "5001", PEER_NUMBER = "5002";

	final MessageConnection connection;

	/** Starts the app as phone 5001 and opens phone 5002's connection on the game's port. */
	SmsPeer() throws Exception {
		System.setProperty("sms.number", APP_NUMBER);
		Phone.start();
		System.setProperty("sms.number", PEER_NUMBER);
		this.connection = (MessageConnection) Connector.open("sms://:8352");
		this.connection.setMessageListener(conn -> {
			try {
				this.inbox.add(conn.receive());
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
	}

	private final java.util.concurrent.LinkedBlockingQueue<Object> inbox = new java.util.concurrent.LinkedBlockingQueue<Object>();

	static final int PEER_ID = 77;

	/** Stores this phone in the app's contacts as Bo. */
	static void addContact() throws Exception {
		byte[] contact = RecordListScreen.encodeEntry("Bo", PEER_NUMBER);
		AppMidlet.openStore("D", true, true).addRecord(contact, 0, contact.length);
	}

	/** The app invites this phone from its SMS game menu; gives the invitation as received. */
	DataInputStream invite(String text) throws Exception {
		addContact();
		Phone.onEventThread(() -> AppMidlet.goHome());
		Phone.select(AppMidlet.mainMenu, "New game");
		Phone.waitFor(() -> AppMidlet.currentScreen() == AppMidlet.gameMenu);
		Phone.select(AppMidlet.gameMenu, "SMS game");
		RecordListScreen list = (RecordListScreen) Phone.waitForScreen(RecordListScreen.class);
		Phone.command(list, AppMidlet.inviteCommand);
		Phone.waitForScreen(AppMidlet.inputBox);
		AppMidlet.inputBox.setString(text);
		Phone.command(AppMidlet.inputBox, AppMidlet.sendCommand);
		DataInputStream invitation = receive();
		// sent, the app waits for the answer on its main menu
		Phone.waitForScreen(AppMidlet.mainMenu);
		return invitation;
	}

	/** Accepts the invitation of this game; gives the app's board once it shows. */
	ChessCanvas accept(int gameId) throws Exception {
		send(packet(2, PEER_ID, gameId, (byte) 1, "yes"));
		Phone.waitFor(() -> AppMidlet.currentScreen() instanceof javax.microedition.lcdui.Alert
				&& "Accepted".equals(AppMidlet.currentScreen().getTitle()));
		return (ChessCanvas) AppMidlet.getScreen("A");
	}

	/** Sends packets after a pause, as a person would; several go back to back. */
	void send(byte[]... packets) throws Exception {
		Thread.sleep(500);
		for (byte[] packet : packets) {
			BinaryMessage msg = (BinaryMessage) this.connection.newMessage(MessageConnection.BINARY_MESSAGE);
			msg.setAddress("sms://" + APP_NUMBER + ":8352");
			msg.setPayloadData(packet);
			this.connection.send(msg);
		}
	}

	DataInputStream receive() throws Exception {
		BinaryMessage msg = (BinaryMessage) this.inbox.poll(20, java.util.concurrent.TimeUnit.SECONDS);
		if (msg == null) {
			throw new AssertionError("no message from the app");
		}
		if (!("sms://" + APP_NUMBER + ":8352").equals(msg.getAddress())) {
			throw new AssertionError(msg.getAddress());
		}
		return new DataInputStream(new ByteArrayInputStream(msg.getPayloadData()));
	}

	/** A packet: code byte, then ints, booleans, bytes and UTF strings in the given order. */
	static byte[] packet(int code, Object... fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(code);
		for (Object field : fields) {
			if (field instanceof Integer) {
				out.writeInt((Integer) field);
			} else if (field instanceof Boolean) {
				out.writeBoolean((Boolean) field);
			} else if (field instanceof Byte) {
				out.writeByte((Byte) field);
			} else {
				out.writeUTF((String) field);
			}
		}
		return bytes.toByteArray();
	}
}
