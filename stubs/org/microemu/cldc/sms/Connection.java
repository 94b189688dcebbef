/*
 * Stand-in for a phone's SMS network, which is a device and is not rebuilt: a loopback SMS
 * network for MicroEmulator's "sms://" protocol (its Connector loads org.microemu.cldc.<scheme>.Connection).
 *
 * Each phone's own number is the system property sms.number (digits), read when the connection
 * is opened; number N receives on UDP port 20000 + N % 10000 of 127.0.0.1. A binary message sent
 * to sms://N:P reaches the connection that phone N opened as sms://:P; its address there is
 * sms://SENDER:P. A datagram holds the sender's number (UTF), the port (int) and the payload.
 */
package org.microemu.cldc.sms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection, Runnable {
	private String number;
	private int port;
	private DatagramSocket socket;
	private final Vector inbox = new Vector();
	private MessageListener listener;

	static int udpPort(String number) {
		return 20000 + (int) (Long.parseLong(number) % 10000);
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.number = System.getProperty("sms.number", "0");
		connection.port = Integer.parseInt(name.substring(name.lastIndexOf(':') + 1));
		connection.socket = new DatagramSocket(udpPort(connection.number), InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(connection, "sms://" + connection.number + ":" + connection.port);
		thread.setDaemon(true);
		thread.start();
		return connection;
	}

	public Message newMessage(String type) {
		return new SmsMessage();
	}

	public void send(Message msg) throws IOException {
		String address = msg.getAddress();
		int colon = address.lastIndexOf(':');
		String to = address.substring("sms://".length(), colon);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(this.number);
		out.writeInt(Integer.parseInt(address.substring(colon + 1)));
		out.write(((BinaryMessage) msg).getPayloadData());
		byte[] data = bytes.toByteArray();
		this.socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), udpPort(to)));
	}

	public Message receive() throws IOException {
		synchronized (this.inbox) {
			while (this.inbox.isEmpty()) {
				if (this.socket.isClosed()) {
					throw new IOException("connection closed");
				}
				try {
					this.inbox.wait(1000);
				} catch (InterruptedException e) {
					throw new IOException("interrupted");
				}
			}
			Message msg = (Message) this.inbox.elementAt(0);
			this.inbox.removeElementAt(0);
			return msg;
		}
	}

	public void setMessageListener(MessageListener listener) {
		this.listener = listener;
	}

	public void close() {
		this.socket.close();
	}

	public void run() {
		byte[] buffer = new byte[2048];
		while (!this.socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				this.socket.receive(packet);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 0, packet.getLength()));
				String from = in.readUTF();
				if (in.readInt() != this.port) {
					continue;
				}
				SmsMessage msg = new SmsMessage();
				msg.setAddress("sms://" + from + ":" + this.port);
				byte[] payload = new byte[in.available()];
				in.readFully(payload);
				msg.setPayloadData(payload);
				synchronized (this.inbox) {
					this.inbox.addElement(msg);
					this.inbox.notifyAll();
				}
				if (this.listener != null) {
					this.listener.notifyIncomingMessage(this);
				}
			} catch (IOException e) {
				// closed, or a datagram that is not of this network: read the next one
			}
		}
	}

	static final class SmsMessage implements BinaryMessage {
		private String address;
		private byte[] payload;

		public String getAddress() {
			return this.address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public byte[] getPayloadData() {
			return this.payload;
		}

		public void setPayloadData(byte[] data) {
			this.payload = data;
		}
	}
}
