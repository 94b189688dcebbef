/*
 * Offers Bluetooth peer links from one list screen. Hosting publishes a btspp (serial port)
 * service and waits for a client, while scanning runs a device inquiry, lists the devices found
 * and searches the chosen one for the service. The state field tells inquiry from serving, and the
 * mode field tells each thread started on this object whether to listen for a client or to read
 * messages. Once either side holds a connection, startStreams opens the data streams, sendMessage
 * writes outgoing text and readLoop dispatches incoming text until the link ends. The link,
 * notifier, streams, local device and discovery agent are static, so all instances share them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * list device and host connection service for other player to connect
 */
public final class BluetoothPeerList extends List
	implements
	CommandListener,
	DiscoveryListener,
	BluetoothCallback,
	Runnable {
	private Command hostCommand = new Command(AppMidlet.strings[33], Command.OK, 0);
	private Command scanCommand = new Command(AppMidlet.strings[32], Command.OK, 1);

	/**
	 * Devices in display order; getSelectedDevice uses the list row index directly as an index
	 * here, so this array must match the appended rows.
	 */
	private RemoteDevice[] devices;
	/**
	 * Filled while an inquiry runs; startInquiry clears it first and inquiryCompleted copies it
	 * into devices.
	 */
	private static Vector discoveredDevices;
	/**
	 * The host registers its service under this UUID and searchServices looks for the same one, so
	 * both peers must use this value.
	 */
	UUID serviceUuid = new UUID("FDDEEBB34DDAA67CDD86345ADDBBEECC", false);
	protected static DiscoveryAgent discoveryAgent;
	/**
	 * The one open link, either accepted by the host or opened by the client.
	 */
	protected static StreamConnection connection;
	protected static LocalDevice localDevice;
	static StreamConnectionNotifier notifier;
	private ServiceRecord foundRecord;

	// 0 idle, 1 device inquiry, 2 serving
	private int state;

	// streams for use in client/server communication
	static DataInputStream input;
	static DataOutputStream output;

	// temp state variables, may need release
	private boolean listening;
	/**
	 * One of readLoop's loop conditions; setting it false through setConnected also closes both
	 * streams.
	 */
	private static boolean connected;

	boolean enabled = true;
	// thread task: 0 listen for a client, 1 read incoming data
	private int mode;

	public BluetoothPeerList() {
		super(AppMidlet.strings[54], Choice.IMPLICIT);

		this.addCommand(AppMidlet.returnCommand);
		this.addCommand(hostCommand);
		this.addCommand(scanCommand);
		this.setCommandListener(this);

		// list of found devices gathered during search
		discoveredDevices = new Vector(5);
	}

	public final void finishSearch() {
		if (state == 1) {
			discoveryAgent.cancelInquiry(this);
			// With no earlier results the screen is popped; otherwise this list is shown again so
			// the previous devices stay selectable.
			if (this.devices == null || this.devices.length <= 0) {
				AppMidlet.popScreen(null);
			} else {
				AppMidlet.returnToScreen(null, this);
			}

		} else if (state == 2) {
			AppMidlet.popScreen(null);
		}

		AppMidlet.closeConnection(connection);

		// stop serving; a listener thread stays listening, and the next hosting wakes it
		state = 0;
	}

	public final void commandAction(Command c, Displayable d) {
		// Common commands are handled first, so one it consumes never reaches the branches below.
		if (AppMidlet.handleCommonCommand(c)) {
			return;
		} else if (c == hostCommand) {
			startHosting();
		} else if (c == scanCommand) {
			startInquiry(true);
		} else if (c == AppMidlet.inviteCommand) {
			AppMidlet.pendingData = null;
			AppMidlet.pendingId = -1;
			AppMidlet.showInput(this);
		} else if (c == AppMidlet.savedGamesCommand) {
			ChessCanvas game = (ChessCanvas) AppMidlet.getScreen("A");
			game.loadRecords(null, true);
		} else if (d == AppMidlet.inputBox && c == AppMidlet.sendCommand) {
			AppMidlet.onInputSubmit();
		}
	}

	public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		int type = cod.getMajorDeviceClass();
		if (type == 0x200) {
			type = cod.getMinorDeviceClass();
		}
		// Devices are kept in the order they are reported, which becomes the row order.
		discoveredDevices.addElement(btDevice);
	}

	/**
	 * In AppMidlet.mode 1 the current game gets flag 32 and its result is shown with the given
	 * text; in mode 0 a warning leads back to the main menu. In either mode the link is closed
	 * afterwards.
	 */
	public final void showMessage(String text) {
		if (AppMidlet.mode == 1) {

			ChessCanvas game = (ChessCanvas) AppMidlet.getScreen("A");
			GameState.applyFlag(game.currentGame, 32);
			game.showResult(game.currentGame, text);
		} else if (AppMidlet.mode == 0) {
			Displayable screen = AppMidlet.currentScreen();
			// prompt notice unless the main menu or an alert is already shown
			if (screen != AppMidlet.mainMenu && !(screen instanceof Alert)) {
				Alert alert = AppMidlet.buildAlert(AppMidlet.strings[53], AppMidlet.strings[68], Alert.FOREVER, false, AlertType.WARNING);
				AppMidlet.returnToScreen(alert, AppMidlet.mainMenu);
			}
		}

		AppMidlet.closeConnection(connection);
	}

	public final void closeConnection() {
		AppMidlet.closeConnection(connection);
		AppMidlet.closeConnection(notifier);
	}

	/**
	 * Leaves discoveredDevices null; startInquiry and deviceDiscovered use it, so a new
	 * BluetoothPeerList must be built before another search.
	 */
	public final void clearDevices() {
		discoveredDevices.removeAllElements();
		discoveredDevices = null;
	}

	/**
	 * Returns null when the list is empty or has no selection.
	 */
	final RemoteDevice getSelectedDevice() {
		RemoteDevice result = null;
		if (this.size() != 0) {
			int i = this.getSelectedIndex();
			if (i != -1) {
				result = this.devices[i];
			}
		}

		return result;
	}

	/**
	 * Returns 0 when Bluetooth is ready, 1 when it is unsupported, and 2 when getting the device,
	 * making it discoverable or getting its agent throws. Callers pass any nonzero code to
	 * showNotice. The device and agent are created once and then reused.
	 */
	private final int checkBluetooth() {
		int result = AppMidlet.btSupported ? 0 : 1;
		if (AppMidlet.btSupported) {
			try {
				if (localDevice == null) {
					localDevice = LocalDevice.getLocalDevice();
					localDevice.setDiscoverable(DiscoveryAgent.GIAC);
				}

				if (discoveryAgent == null) {
					discoveryAgent = localDevice.getDiscoveryAgent();
				}
			} catch (Exception e) {
				result = 2;
			}
		}

		return result;
	}

	/**
	 * The link is marked active and connected before the streams open, so readLoop's conditions
	 * hold when its thread starts. The host opens input first and the client opens output first.
	 * If opening fails, the link is marked disconnected and closed, and no reader starts.
	 */
	public final void startStreams(boolean serve) {
		AppMidlet.linkActive = true;
		setConnected(true);

		try {
			if (serve) {
				input = ((InputConnection) connection).openDataInputStream();
				output = ((OutputConnection) connection).openDataOutputStream();
			} else {
				output = ((OutputConnection) connection).openDataOutputStream();
				input = ((InputConnection) connection).openDataInputStream();
			}

			// The new thread reads mode in run, so it must be 1 before start to select readLoop.
			mode = 1;
			new Thread(this).start();//read data
		} catch (IOException ex) {
			AppMidlet.logError(ex);
			setConnected(false);
			AppMidlet.closeConnection(connection);
		}
	}

	/**
	 * Acts only during an inquiry. A failed or cancelled inquiry skips the refresh, so the earlier
	 * rows are shown again.
	 */
	public final void inquiryCompleted(int arg) {
		if (state == 1) {
			if (arg == DiscoveryListener.INQUIRY_COMPLETED) {
				RemoteDevice[] devices = new RemoteDevice[discoveredDevices.size()];
				discoveredDevices.copyInto(devices);
				showDevices(devices);
			}

			AppMidlet.showScreen(null, this, true);//show the result list
		}
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Replaces every row; with no devices, the invite and saved-games commands are removed and the
	 * list stays empty.
	 */
	private final void showDevices(RemoteDevice[] devices) {
		this.devices = devices;
		this.deleteAll();

		boolean found = devices != null && devices.length > 0;
		// for to list result
		setCommandsVisible(found);

		if (!found) return;

		String name;
		int num = 0;
		for (int i = 0; i < devices.length; i++) {
			try {
				name = devices[i].getFriendlyName(false);//this call blocks
			} catch (IOException e) {
				// The fallback counter counts only failed lookups: if the second and third of
				// three names fail, the rows read the first name, then the fallback text with 1,
				// then with 2.
				num++;
				name = new StringBuffer().append(AppMidlet.strings[67]).append(num).toString();
			}

			append(name, null);
		}
	}

	private final void setCommandsVisible(boolean set) {
		if (set) {
			this.addCommand(AppMidlet.inviteCommand);
			this.addCommand(AppMidlet.savedGamesCommand);
		} else {
			this.removeCommand(AppMidlet.inviteCommand);
			this.removeCommand(AppMidlet.savedGamesCommand);
		}
	}

	public final void run() {
		if (mode == 0) {
			this.resumeOrListen();
		} else if (mode == 1) {
			readLoop();
		}
	}

	/**
	 * Cached devices are shown again without a new inquiry unless refresh is true or nothing was
	 * found before.
	 */
	public final synchronized void startInquiry(boolean refresh) {

		int status;
		if ((status = checkBluetooth()) == 0) {
			if (refresh || devices == null || devices.length == 0) {
				AppMidlet.splashScreen.setMessage(AppMidlet.strings[34], false);
				AppMidlet.showScreen(null, AppMidlet.splashScreen, false);//with progressdot
				state = 1;
				try {
					discoveredDevices.removeAllElements();
					discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
				} catch (BluetoothStateException e) {
					// ends as a failed inquiry does
					inquiryCompleted(DiscoveryListener.INQUIRY_ERROR);
				}
			} else {
				showDevices(devices);
			}
		} else {
			AppMidlet.showNotice(status);
		}
	}

	/**
	 * The bytes go out as one writeUTF string built with the default encoding, which readLoop also
	 * uses to turn text back into bytes. On a write failure it returns false after reporting the
	 * failure to handlePacket, and it drops any error from that report. A successful send also
	 * refreshes lastActivity.
	 */
	public final synchronized boolean sendMessage(String label, byte[] data) throws IOException {
		boolean sent;
		try {
			output.writeUTF(new String(data));
			output.flush();
			AppMidlet.lastActivity = System.currentTimeMillis();

			AppMidlet.handlePacket(0, data, true);// confirmed to sent

			sent = true;
		} catch (IOException ex) {
			sent = false;
			try {
				AppMidlet.handlePacket(0, data, false);
			} catch (IOException ex2) {
			}
		}

		return sent;
	}

	/**
	 * Keeps a record whose attribute 0x0100 text equals xiangqi in any case, the name the host
	 * registers; the backward walk keeps the lowest-index match.
	 */
	public final void servicesDiscovered(int transId, ServiceRecord[] records) {
		for (int i = records.length - 1; i >= 0; i--) {
			DataElement data = records[i].getAttributeValue(0x0100);
			String text = (String) data.getValue();
			if (text.toLowerCase().equals("xiangqi".toLowerCase())) {
				foundRecord = records[i];
			}
		}
	}

	/**
	 * Acts only on a completed search and needs the record stored by servicesDiscovered. The URL
	 * asks for no authentication or encryption and does not require the master role. After the
	 * streams open, the pending data and input text are sent at once. Both kinds of failure close
	 * the link.
	 */
	public final void serviceSearchCompleted(int arg0, int arg1) {
		AppMidlet.linkActive = false;

		if (arg1 == SERVICE_SEARCH_COMPLETED) {
			String serviceConnectionURI = foundRecord.getConnectionURL(0, false);

			try {
				connection = (StreamConnection) Connector.open(serviceConnectionURI);
				startStreams(false);

				// start pending handle
				AppMidlet.sendPayload(0, null, AppMidlet.pendingData, AppMidlet.inputBox.getString());
			} catch (SecurityException e) {
				AppMidlet.showStatus(0, AppMidlet.inputBox, -1);
				AppMidlet.closeConnection(connection);
			} catch (Exception e) {
				AppMidlet.popScreen(AppMidlet.buildAlert(AppMidlet.strings[55], AppMidlet.describeError(e), Alert.FOREVER, false, AlertType.ERROR));

				AppMidlet.closeConnection(connection);
			}
		}
	}

	public final void setEnabled(boolean set) {
		enabled = set;
	}

	/**
	 * Close errors are ignored so that both streams are always tried; the fields keep their closed
	 * streams.
	 */
	public final void setConnected(boolean set) {
		connected = set;
		if (!connected) {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex1) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException ex1) {
				}
			}
		}
	}

	/**
	 * Blocks in acceptAndOpen on the listener thread. The listening flag keeps a second thread
	 * from entering, so later hostings wake this one instead. The notifier is opened once and
	 * reused for each accept, and the method returns true on every path.
	 */
	public final boolean openConnection() {
		if (!listening) {
			try {
				listening = true;
				while (AppMidlet.started) {
					if (notifier == null) {
						StringBuffer url = new StringBuffer("btspp://localhost:");
						url.append(serviceUuid.toString());
						url.append(";name=");
						url.append("xiangqi");
						notifier = (StreamConnectionNotifier) Connector.open(url.toString());
					}

					AppMidlet.showScreen(null, AppMidlet.splashScreen, false);

					// wait for a client connection
					connection = notifier.acceptAndOpen();

					// A client that arrives after hosting has stopped is closed at once.
					if (state == 2) {
						startStreams(true);// to read
					} else {
						AppMidlet.closeConnection(connection);
					}

					// suspend current serve thread
					try {
						synchronized (this) {
							// Sleeps until a later hosting notifies it, then loops round to accept
							// the next client.
							this.wait();
						}
					} catch (InterruptedException e) {
					}
				}
			} catch (SecurityException e) {
				AppMidlet.showStatus(0, null, -1);

				// A permission refusal disables this feature and clears listening, so a later
				// attempt runs openConnection again.
				enabled = false;
				listening = false;
			} catch (Exception e) {
				AppMidlet.popScreen(AppMidlet.buildAlert(AppMidlet.strings[55], AppMidlet.describeError(e), Alert.FOREVER, false, AlertType.ERROR));

				// No thread listens any more: the next hosting opens a new notifier and listens.
				closeConnection();
				notifier = null;
				listening = false;
			}
		}

		return true;
	}

	public final void readLoop() {
		byte[] data = null;
		AppMidlet.lastActivity = System.currentTimeMillis();
		DataInputStream is = null;
		String line = null;

		try {
			is = input;

			// read until the link drops or nothing arrives for 30 seconds
			while (AppMidlet.linkActive && AppMidlet.started && connected
					&& System.currentTimeMillis() - AppMidlet.lastActivity < 30000L) {
				// readUTF blocks, so the 30-second limit is checked only between messages.
				line = is.readUTF();
				data = line.getBytes();

				AppMidlet.lastActivity = System.currentTimeMillis();
				AppMidlet.dispatchMessage(0, null, data);

				// suspend thread
				try {
					synchronized (this) {
						// Waits on the same monitor as the listener thread, which resumeOrListen
						// notifies.
						this.wait(2000);
					}
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) {
		}

		// Each exit, whether by condition or by a read error, ends here, and showMessage closes
		// the link.
		showMessage(null);
	}

	/**
	 * Searches the selected device for the hosted UUID and asks for attribute 0x0100 so
	 * servicesDiscovered can match the name; results arrive through the listener callbacks.
	 */
	public final synchronized void searchServices() {
		UUID[] uuidSet = { serviceUuid };
		int[] attrSet = { 0x0100 };
		try {
			discoveryAgent.searchServices(attrSet, uuidSet, getSelectedDevice(), this);
		} catch (BluetoothStateException e) {
			AppMidlet.popScreen(AppMidlet.buildAlert(AppMidlet.strings[55], AppMidlet.describeError(e), Alert.FOREVER, false, AlertType.ERROR));
		}
	}

	/**
	 * After the first hosting the listener is already waiting, so it is woken instead of a second
	 * accept loop being started.
	 */
	public final void resumeOrListen() {
		if (listening) {
			synchronized (this) {
				notify();
				AppMidlet.showScreen(null, AppMidlet.splashScreen, false);
			}
		} else {
			openConnection();
		}
	}

	/**
	 * Runs on a new thread because openConnection blocks in acceptAndOpen; state 2 lets the
	 * accepted connection be used.
	 */
	public final void startHosting() {
		int status;
		if ((status = checkBluetooth()) == 0) {
			AppMidlet.splashScreen.setMessage(AppMidlet.strings[35], false);

			state = 2;
			mode = 0;

			new Thread(this).start();//wait for connection
		} else {
			AppMidlet.showNotice(status);
		}
	}
}
