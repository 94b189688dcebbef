/*
 * Plays the second XMPP client for the tests by talking raw XML over a socket to localhost. The
 * constructor opens a stream, logs in with legacy iq authentication, waits for the result and then
 * announces presence, so the peer is ready as soon as it is built. Every read goes through expect,
 * which buffers server text and consumes it one match at a time. sendPacket and receivePacket
 * carry binary game packets as uppercase hex in message bodies, built on send and expect.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The other player, bob@localhost, on the local Prosody server (xmpp/start): plain XMPP over a
 * socket, with the game's packets hex-encoded in message bodies.
 */
final class XmppPeer {
	static final int PORT = 25222;

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	/**
	 * Server text read but not yet consumed by expect; whatever follows a match stays here for the
	 * next call.
	 */
	private final StringBuilder received = new StringBuilder();

	XmppPeer(String user) throws IOException {
		this.socket = new Socket("localhost", PORT);
		// A read that waits 20 s with no data throws SocketTimeoutException, so a missing reply
		// fails the test instead of hanging it.
		this.socket.setSoTimeout(20000);
		this.in = this.socket.getInputStream();
		this.out = this.socket.getOutputStream();
		send("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
		send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user
				+ "</username><password>secret</password><resource>xq</resource></query></iq>");
		// The lookahead finds id='auth' anywhere inside the tag, so the reply matches whichever
		// order the server writes id and type in.
		expect("<iq(?=[^>]*id='auth')[^>]*type='result'");
		send("<presence/>");
	}

	void send(String xml) throws IOException {
		this.out.write(xml.getBytes("UTF-8"));
		this.out.flush();
	}

	/** Waits for the pattern in what the server sent, and drops everything up to its end. */
	Matcher expect(String regex) throws IOException {
		Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
		byte[] buffer = new byte[4096];
		while (true) {
			// The whole buffer is matched again after each read, so a reply split across several
			// reads is found once its last part arrives.
			Matcher matcher = pattern.matcher(this.received.toString());
			if (matcher.find()) {
				// The returned matcher still gives its groups, because it matched a separate
				// snapshot string and not the builder.
				this.received.delete(0, matcher.end());
				return matcher;
			}
			int n = this.in.read(buffer);
			if (n < 0) {
				throw new IOException("stream closed before " + regex + " in " + this.received);
			}
			this.received.append(new String(buffer, 0, n, "UTF-8"));
		}
	}

	void sendPacket(String to, byte[] packet) throws IOException {
		StringBuilder hex = new StringBuilder();
		for (byte b : packet) {
			// Masking with 0xFF keeps negative bytes at two digits, e.g. -1 gives FF, and %02X
			// pads 10 to 0A.
			hex.append(String.format("%02X", b & 0xFF));
		}
		send("<message to='" + to + "'><body>" + hex + "</body></message>");
	}

	DataInputStream receivePacket() throws IOException {
		// The lazy .*? takes the body of the first buffered message; a body with lowercase hex
		// does not match, and expect keeps reading.
		String hex = expect("<message[^>]*>.*?<body>([0-9A-F]*)</body>").group(1);
		// Two hex digits make one byte, e.g. "0437" gives the bytes 0x04 and 0x37.
		byte[] packet = new byte[hex.length() / 2];
		for (int i = 0; i < packet.length; i++) {
			packet[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new DataInputStream(new ByteArrayInputStream(packet));
	}

	void close() throws IOException {
		this.socket.close();
	}
}
