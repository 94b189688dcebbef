import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

/**
 * SmsChannel sends and receives the game's binary SMS messages.
 * Implements the MessageListener and BluetoothCallback interfaces.
 */
public final class SmsChannel implements MessageListener, Runnable, BluetoothCallback {
    /**
     * -1 means no port, and run() sends nothing while it holds. The constructor always replaces
     * it, either with the property value or with 8352 when the property is missing or not an
     * integer.
     */
    private static int port = -1;
    private boolean running = false;
    /**
     * Messages notified and not yet read, counted under the connection's monitor.
     */
    private int unread;
    public SmsChannel() {
        try {
            // Read the SMS port from the application properties
            port = Integer.parseInt(AppMidlet.readAppProperty("WMA-Port"));
        } catch (Exception e) {
            // Otherwise set it to 8352
            port = 8352;
        }
    }
    
    /**
     * The connection.
     */
    static MessageConnection connection;

    /**
     * The queue of messages to send...
     */
    static Vector queue = new Vector();
    /*
     * (non-Javadoc)
     * @see BluetoothCallback#showMessage(java.lang.String)
     */
    public final void showMessage(String name) {
    }
    /*
     * (non-Javadoc)
     * @see BluetoothCallback#startHosting()
     */
    public final void startHosting() {
    }
    /*
     * (non-Javadoc)
     * @see BluetoothCallback#closeConnection()
     */
    public final void closeConnection() {
        // Clearing running ends the awaitMessages loop, which is woken here if it waits.
        running = false;
        if (connection != null) {
            synchronized (connection) {
                connection.notify();
            }
        }
        AppMidlet.closeConnection(connection);
    }
    
    /**
     * Blocks in receive() until a message arrives. Only binary messages are dispatched; any other
     * kind is read and dropped.
     */
    private final void receiveMessage() {
        try {
            Message msg;
            String sender;
            // Receive a message
            if ((msg = connection.receive()) instanceof BinaryMessage) {
                // Get the data
                BinaryMessage binMsg = (BinaryMessage)msg;
                byte[] buffer = binMsg.getPayloadData();
                sender = msg.getAddress();
                // Dispatch the sender (without "sms://" and the port) and the data
                AppMidlet.dispatchMessage(1, 
                		sender.substring(6, sender.lastIndexOf(':')), buffer);                                
            }
        } catch (SecurityException e) {
        	// Status code 2 marks a failure on receive, 1 a failure on send and 0 a failure on
        	// open.
        	AppMidlet.showStatus(1, null, 2);
        } catch (IOException e) {
            AppMidlet.logError(e);
        }
    }
    /*
     * (non-Javadoc)
     * @see BluetoothCallback#isEnabled()
     */
    public final boolean isEnabled() {
        return (running);
    }
    /*
     * (non-Javadoc)
     * @see javax.wireless.messaging.MessageListener#notifyIncomingMessage(javax.wireless.messaging.MessageConnection)
     */
    public final void notifyIncomingMessage(MessageConnection conn) {
        // This runs on the platform's thread, so it only counts the message and wakes
        // awaitMessages, which does the blocking receive. notify() requires holding the monitor.
        synchronized (connection) {
            unread++;
            connection.notify();
        }
    }
    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public final void run() {
        if (!AppMidlet.wmaEnabled)
            return;
        try {
            while (AppMidlet.started) {
                // Pause for a bit or till notified that there are messages to send
                try {
                    synchronized (queue) {
                        // The timeout rechecks the queue every 5 s even when no sendMessage() notify
                        // arrives while this thread waits.
                        queue.wait(5000);
                    }
                } catch (InterruptedException ie) {
                    // Ignored; the queue is checked anyway
                }
                // Check whether there are messages to send
                if (queue.size() > 0 && port != -1) {
                    // Get the message
                    Object[] elem = (Object[])queue.elementAt(0);
                    // Messages go out first in, first out, one per pass. A backlog with no further
                    // sendMessage() calls drains at one per 5 s wait.
                    queue.removeElementAt(0);
                    // Get the receiver's handle
                    final String receiver = elem[0].toString();
                    // The body
                    byte[] body = (byte[])elem[1];
                    // The format is "sms://<number>:<port>"
                    StringBuffer buf = new StringBuffer();
                    buf.append("sms://");
                    buf.append(receiver);
                    buf.append(":");
                    buf.append(port);
                    boolean success = true;
                    // Send the message
                    try {
                        // Build the actual message
                        BinaryMessage binMsg = (BinaryMessage)connection.newMessage(MessageConnection.BINARY_MESSAGE);
                        binMsg.setAddress(buf.toString());
                        binMsg.setPayloadData(body);
                        connection.send(binMsg);
                    } catch (SecurityException e) {
                        // This can happen when the MIDlet doesn't have access to the network
                        AppMidlet.showStatus(1, null, 1);
                        success = false;
                    } catch (Exception e) {
                        // Any other failure, such as an address the network refuses, is reported
                        // as not sent below, and the loop goes on with the next message.
                        success = false;
                    }
                    // Reported either way. The message has already left the queue and is not
                    // retried.
                    AppMidlet.handlePacket(1, body, success);
                }
            }
        } catch (Exception e) {
        }
    }
    /*
     * (non-Javadoc)
     * @see BluetoothCallback#startInquiry(boolean)
     */
    public final void startInquiry(boolean mode) {
    }    
    /*
     * (non-Javadoc) 
     * @see BluetoothCallback#sendMessage(java.lang.String, byte[])
     */
    public final boolean sendMessage(String name, byte[] data) throws IOException {
        synchronized (queue) {
            // The array is stored, not copied, so changes to it before sending alter the body.
            // notify() wakes run() before its timeout.
            queue.addElement(new Object[] { name, data });
            queue.notify();
        }
        return (true);
    }
    /*
     * (non-Javadoc)
     * @see BluetoothCallback#setEnabled(boolean)
     */
    public final void setEnabled(boolean running) {
        this.running = running;
    }
    /*
     * (non-Javadoc) 
     * @see BluetoothCallback#setConnected(boolean)
     */
    public final void setConnected(boolean active) {
    }
    /*
     * (non-Javadoc) 
     * @see BluetoothCallback#openConnection()
     */
    public final boolean openConnection() {
        boolean ret = false;
        boolean success = true;
        
        // Try to open the connection
        try {
            // An already open connection returns true without starting the threads again.
            if (connection != null) {
                return (true);
            } else {
                // Build the string
                connection = (MessageConnection)Connector.open("sms://:" + port);
                // Set the message listener
                connection.setMessageListener(this);
                running = true;
            }
        } catch (SecurityException e) {
            AppMidlet.showStatus(1, null, 0);
            success = false;
        } catch (Exception e) {
            // Show the error
            AppMidlet.popScreen(AppMidlet.buildAlert(AppMidlet.strings[55],
                    AppMidlet.describeError(e), Alert.FOREVER, false, AlertType.ERROR));
            AppMidlet.closeConnection(connection);
            success = false;
        }
        // Check whether the connection was open
        if (success) {
            // Check if a push message was waiting
            String[] conns = PushRegistry.listConnections(true);
            // listConnections(true) lists only push connections with input waiting. If there is
            // any, one message is read now, before the threads start, and ret becomes true.
            if (conns != null && conns.length > 0) {
                receiveMessage();
                ret = true;
            }
            // Start the client thread
            if (running) {
                // Threads start only after a fresh open, since running is set only there.
                new Thread(new ConnectTask(1)).start();
                new Thread(this).start();
            }
        }
        return (ret);
    }
    /*
     * (non-Javadoc) 
     * @see BluetoothCallback#finishSearch()
     */
    public final void finishSearch() {
    }
    /*
     * (non-Javadoc) 
     * @see BluetoothCallback#searchServices()
     */
    public final void searchServices() {
    }
    /*
     * (non-Javadoc) 
     * @see ConnectTask#run()
     */
    public final void awaitMessages() {
        while (AppMidlet.started && running) { 
            synchronized (connection) {
                try {
                    // There is no timeout: notifyIncomingMessage wakes this wait, and a message
                    // counted while the one before was read needs no wait.
                    while (unread == 0 && running) {
                        connection.wait();
                    }
                } catch (InterruptedException ie) {
                    // Ignored; try to receive anyway
                }
                unread--;
            }
            // This runs after an interrupt too, and then blocks in receive() until a message
            // arrives.
            receiveMessage();
        }
    }
}
