import java.io.IOException;

/**
 * A channel to the other phone: the Bluetooth screen (BluetoothPeerList) or the SMS channel
 * (SmsChannel). Members a channel has no use for stay empty there.
 */
public interface BluetoothCallback {
	void finishSearch();

	void startHosting();

	void startInquiry(boolean refresh);

	void searchServices();

	void setEnabled(boolean set);

	boolean isEnabled();

	void setConnected(boolean set);

	void showMessage(String text);

	boolean sendMessage(String label, byte[] data) throws IOException;

	boolean openConnection();

	void closeConnection();
}
