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
	}

	void send(byte[] packet) throws IOException {
		BinaryMessage msg = (BinaryMessage) this.connection.newMessage(MessageConnection.BINARY_MESSAGE);
		msg.setAddress("sms://" + APP_NUMBER + ":8352");
		msg.setPayloadData(packet);
		this.connection.send(msg);
	}

	DataInputStream receive() throws IOException {
		BinaryMessage msg = (BinaryMessage) this.connection.receive();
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
