/*
 * Runs the shell of a two-player board game. It loads settings from record store "L" and a UTF
 * string table picked by language, builds the commands and menus, and keeps navigation on a screen
 * stack plus a cache holding one screen per key. The send methods build outgoing packets in one
 * shared writer and route them by channel number through sendToChannel: 0 to btHandler, 1 to
 * smsHandler, 2 to netHandler. dispatchMessage decodes incoming packets in one shared reader, and
 * handlePacket gives a second per-code response. Each packet starts with a one-byte code, which
 * isEventEnabled checks against mode and game flags. startApp must run first, since it sets
 * instance and builds the strings, commands, display and buffers used everywhere else.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Serves as the one listener for screen commands, item commands and record-store changes. Almost
 * all state is static and reached through instance, which startApp sets, so the code assumes a
 * single running application.
 */
public final class AppMidlet implements CommandListener, RecordListener, ItemCommandListener
  {
    /**
     * screenStack is the back history: showScreen pushes onto it, and popScreen and returnToScreen
     * unwind it. screenCache maps the one-letter keys used by getScreen ("A", "C", "F", "G") to
     * the single screen built for each.
     */
    static Stack screenStack; private static Display display; private static Hashtable screenCache;

    /**
     * settings maps one-letter keys to string values. loadSettings fills it, saveSettings writes
     * it, and getFlag treats the value "1" as on.
     */
    static AppMidlet instance; static Hashtable settings;

    static Command cancelCommand;
    static Command yesCommand;

    static Command noCommand;
    static Command exitCommand;
    static Command returnCommand;
    static Command selectCommand; 
    static Command sendCommand; static Command addContactCommand;

    static Command deleteCommand;

    static Command changeCommand; static Command editCommand;

    static Command dismissCommand; static Command inviteCommand; static Command savedGamesCommand; static Command saveCommand;

    static Command clearCommand; static Command writeCommand; static Command okCommand;

    /**
     * pendingAction picks what onInputSubmit does: 0 starts the Bluetooth service search, while 1
     * and 2 send the typed text on channel 1 or 2. resetPending sets it to -1. pendingValue is the
     * address handed to sendPayload for those channels.
     */
    static Command helpCommand; static String[] strings; static String pendingName; static String pendingValue;
    static int pendingAction;
    /**
     * pendingData, when set, travels with an invite in sendPayload. After acceptance,
     * loadOrCreateGame rebuilds it into a game using pendingId.
     */
    static byte[] pendingData; static int pendingId;
    static SplashCanvas splashScreen; static List mainMenu; static List gameMenu;
    private static Alert infoAlert; 
    
    private static Alert confirmAlert;
    static TextBox inputBox;
    private static Hashtable recordStores;
    /**
     * The 600-byte readBuffer sits under reader. dispatchMessage copies each packet into it and
     * rewinds the reader, so longer packets are dropped.
     */
    private static byte[] readBuffer;
    /**
     * Every send method resets writeBuffer before building a packet through writer and takes the
     * writer lock, so only one packet is assembled at a time.
     */
    private static ByteArrayOutputStream writeBuffer;
    private static DataOutputStream writer;
    private static DataInputStream reader;
    /**
     * mode is 0 after the menus, 1 once an accepted code 6 restarts the board, and 2 after a code
     * 10 packet carrying flag 64. isEventEnabled reads it to decide which packet codes pass.
     */
    static long lastActivity; static boolean started; static boolean linkActive; static int mode;
    /**
     * lastValue and lastKind hold the side from a code 5 or 7 request and the matching reply code
     * (6 or 8). handlePacket uses them to finish that exchange locally.
     */
    static int lastValue;
    static int lastKind;
    private static Form settingsForm; private static StringItem vibrateItem;
    private static StringItem smsItem; private static ChoiceGroup languageChoice;
    static String onText; static String offText;
    /**
     * smsSupported and btSupported are true only when the platform classes load and the
     * application properties do not switch them off. wmaEnabled additionally needs settings flag
     * F.
     */
    static boolean smsSupported; static boolean btSupported;
    static boolean wmaEnabled; static BluetoothCallback btHandler; static BluetoothCallback smsHandler;
    static XmppClientForm netHandler;
    /**
     * count must be below 1 before the game menu opens a new connection. canvasWidth and
     * canvasHeight size the gallery pieces and the form spacers.
     */
    static int count; static int canvasWidth; static int canvasHeight;
    boolean firstRun; private static String resourcePath; private static MIDlet midlet;
    private static Form aboutForm; private static Displayable returnScreen;
    static String selectedName; static Random random;
    
    static {
        // started begins false so that the first startApp runs its setup. While it is false,
        // commandAction exits on any command.
        lastActivity = 0;
        started = false;
        linkActive = true;
    }
    
    /**
     * Keeps the hosting MIDlet, which supplies the display, the application properties and
     * notifyDestroyed. The shared Random is used for packet ids.
     */
    public AppMidlet(MIDlet midlet) {
        AppMidlet.midlet = midlet;        
        random = new Random();
    }
    
    /**
     * The first screen registered under a key wins; later calls with the same key are ignored.
     */
    static final void cacheScreen(final String key, final Displayable screen) {
        if (screenCache.get(key) == null) {
            screenCache.put(key, screen);
        }
    }
    
    /**
     * Needs at least two entries on the stack, so the root screen is never popped. With fewer than
     * two, nothing changes and null is returned. Otherwise the top is dropped and the new top is
     * shown, optionally behind the alert.
     */
    static final Displayable popScreen(final Alert alert) {
        Displayable result = null;
        if (screenStack.size() >= 2) {
            Displayable top = (Displayable)screenStack.pop();
            result = (Displayable)screenStack.peek();            
            if (alert == null) {
                display.setCurrent(result);
            } else {
                display.setCurrent(alert, result);
            }
            instance.onScreenChanged(top, result);
        }
        return result;
    }
    
    /**
     * Stack.search gives a 1-based distance from the top, and that many entries are popped, so the
     * target is removed along with everything above it before showScreen pushes it back. Example:
     * for the stack [mainMenu, gameMenu, board] with board on top, returning to mainMenu gives
     * search 3, pops all three, and then pushes mainMenu again. A screen not on the stack is
     * simply pushed on top.
     */
    static final void returnToScreen(final Alert alert, final Displayable screen) {
        int index;
        if (!screenStack.empty()) {
            if ((index = screenStack.search(screen)) != -1) {
                for (int i = index; i >= 1; --i) {
                    screenStack.pop();
                }
            }
        }
        showScreen(alert, screen, true);
    }
    
    // Reads a big-endian int starting at the given offset.
    static final int readIntAt(final byte[] data, final int offset) {
        // Masking each byte with 0xFF stops sign extension. Example: bytes 00 00 01 02 give 1*256
        // + 2 = 258.
        return ((data[offset] & 0xFF) << 24) + ((data[offset + 1] & 0xFF) << 16) + ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
    }
    
    /**
     * True only when code equals expected and the current state accepts it. Zone 0 accepts code 1
     * only while splashScreen is current. In mode 1, codes 1 and 2 are refused and every other code
     * passes. Otherwise, codes 5 and 6 need the current game to carry flag 4 or 8, codes 4, 7 and
     * 8 are refused, and anything else passes.
     */
    private static final boolean isEventEnabled(final int zone, final int code, final int expected) {
        boolean result;
        if (result = (expected == code)) {
            if (zone == 0 && code == 1 && !display.getCurrent().equals(splashScreen)) {
                result = false;
            } else if (mode == 1) {
                if (code == 1 || code == 2) {
                    result = false;
                }
            } else if (code == 5 || code == 6) {
                final ChessCanvas chess;
                result = (chess = (ChessCanvas)getScreen("A")) != null && (GameState.hasFlag(chess.currentGame, GameState.LOST) || GameState.hasFlag(chess.currentGame, GameState.WON));
            } else if (code == 7 || code == 8 || code == 4) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * Returns true only when the connection was present and closed without an IOException.
     */
    static final boolean closeConnection(final Connection connection) {
        try {
            if (connection == null) {
                return false;
            }
            connection.close();
            return true;
        }
        catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Routes commands by source screen: the info form, the settings form, then the shared exit and
     * return commands, and then the menus, the input box and the search confirmation.
     */
    @Override public final void commandAction(final Command command, final Displayable displayable) {
        // After showAlertScreen clears started, any command on its alert lands here and ends the
        // application.
        if (!started) {
            exitApp();
            return;
        }
        if (displayable == aboutForm) {
            if (command == returnCommand) {
                returnToScreen(null, returnScreen);
                return;
            }
        } else {
            if (displayable == settingsForm) {
                if (command == returnCommand) {
                    // Flag F is read before the toggles overwrite it, so a change can be detected
                    // below.
                    final boolean savedFlag = getFlag("F");
                    settings.put("F", onText.equals(smsItem.getText()) ? "1" : "0");
                    settings.put("D", onText.equals(vibrateItem.getText()) ? "1" : "0");
                    settings.put("L", String.valueOf(languageChoice.getSelectedIndex()));
                    saveSettings();
                    final String path = pickResourcePath(Integer.parseInt(settings.get("L").toString()));
                    // Closing the form only pops it if neither messaging nor the resource file
                    // changed. Example: with L moving from 0 to 1 on a locale that already
                    // resolves to "/E", the path is the same and the form just closes. Moving to 2
                    // gives "/G", which shows the alert.
                    if (savedFlag == getFlag("F") && resourcePath.equals(path)) {
                        popScreen(null);
                    } else {
                        // showAlertScreen clears started, so the command that dismisses this alert
                        // exits the application, and the new language or messaging setting then
                        // takes effect on the next start.
                        showAlertScreen(buildAlert(strings[53], strings[111], -2, false, null));
                    }
                    return;
                }
                if (command == helpCommand) {
                    showInfoForm(new String[][] { { strings[107], strings[169] }, { strings[44], strings[170] }, { strings[162], strings[171] } }, settingsForm);
                    return;
                }
            } else {
                // Exit and return behave the same on every remaining screen, so they are handled
                // before the per-screen cases.
                if (handleCommonCommand(command)) {
                    return;
                }
                if (displayable == gameMenu) {
                    handleGameMenu(); return;
                }
                if (displayable == mainMenu) {
                    handleMainMenu(); return;
                }
                // The input box reaches this branch only while its listener is this object;
                // showInput can hand it to another listener.
                if (displayable == inputBox) {
                    if (command == sendCommand) { onInputSubmit(); return; }
                }
                else {
                    // Cancelling the search confirmation from onInputSubmit returns to the main
                    // menu. Any exception from finishing the search is ignored.
                    if (displayable == confirmAlert && command == cancelCommand) {
                        returnToScreen(null, mainMenu);
                        try {
                        	btHandler.finishSearch();
                        }
                        catch (Exception ex3) {}
                    }
                }
            }
        }
    }
    
    /**
     * Toggles a StringItem between onText and offText, so only StringItems may use this listener.
     * Switching smsItem on is refused with a warning when messaging is unsupported, so it stays
     * off on such devices.
     */
    @Override public final void commandAction(final Command command, final Item item) {
        final StringItem stringItem = (StringItem)item;
        // Text that equals neither onText nor offText is left as it is.
        if (onText.equals(stringItem.getText())) {
            stringItem.setText(offText);
        } else if (offText.equals(stringItem.getText())) {
            if (item == smsItem && !smsSupported) {
                showScreen(buildAlert(strings[50], strings[147], 2000, false, AlertType.WARNING), null, false);
                return;
            }
            stringItem.setText(onText);
        }
    }
    
    /**
     * Matches the selected entry by its label text against the string table, so the labels must
     * equal the strings buildMainMenu appended. Pending state is cleared first so that each menu
     * action starts fresh.
     */
    private final void handleMainMenu() {
        final String choice = mainMenu.getString(mainMenu.getSelectedIndex());
        resetPending();
        if (strings[30].equals(choice)) {
            showGameMenu();
        } else if (strings[20].equals(choice)) {
            // Channel 1 work starts from the record list screen, with pendingAction set so that
            // onInputSubmit later sends on that channel.
            if (smsSupported) {
                pendingAction = 1;
                showScreen(null, getScreen("C"), true);
            } else {
                showNotice(3);
            }
        } else if (strings[11].equals(choice)) {
            showSettings(null);
        } else if (strings[58].equals(choice)) {
            showGallery();
        } else if (strings[62].equals(choice)) {
            showAbout();
        } else if (strings[46].equals(choice)) {
            // Leaving any connected mode before showing saved games on the board screen.
            mode = 0;
            final ChessCanvas chess = (ChessCanvas)getScreen("A");
            chess.loadRecords(null, false);
        }
    }
    
    /**
     * Each entry opens a connection on one channel and sets pendingAction to its number: network
     * 2, messaging 1, Bluetooth 0 for both hosting and searching. Any entry is refused with a
     * warning while count is 1 or more. The messaging and Bluetooth entries show a notice when the
     * feature is unsupported.
     */
    private final void handleGameMenu() {
        final String choice = gameMenu.getString(gameMenu.getSelectedIndex());
        if (strings[117].equals(choice)) {
            if (count < 1) {
                pendingAction = 2;
                // ensureInstance must run before netHandler and the stored login fields are used.
                XmppClientForm.ensureInstance();
                netHandler.showLoginForm(2, XmppClientForm.server, XmppClientForm.username, XmppClientForm.password);
            } else {
                showScreen(buildAlert(strings[50], strings[116], -2, false, AlertType.WARNING), null, true);
            }
        } else if (strings[14].equals(choice)) {
            if (smsSupported) {
                if (count < 1) {
                    pendingAction = 1;
                    showScreen(null, getScreen("C"), true);
                } else {
                    showScreen(buildAlert(strings[50], strings[116], -2, false, AlertType.WARNING), null, true);
                }
            } else {
                showNotice(3);
            }
        } else if (strings[15].equals(choice)) {
            if (btSupported) {
                if (count < 1) {
                    pendingAction = 0;
                    // The peer list is shown before hosting or inquiry starts, so results have a
                    // screen to appear on.
                    showScreen(null, getScreen("G"), true);
                    btHandler.startHosting();
                } else {
                    showScreen(buildAlert(strings[50], strings[116], -2, false, AlertType.WARNING), null, true);
                }
            } else {
                showNotice(1);
            }
        } else if (strings[16].equals(choice)) {
            if (btSupported) {
                if (count < 1) {
                    pendingAction = 0;
                    showScreen(null, getScreen("G"), true);
                    btHandler.startInquiry(false);
                } else {
                    showScreen(buildAlert(strings[50], strings[116], -2, false, AlertType.WARNING), null, true);
                }
            } else {
                showNotice(1);
            }
        }
    }
    
    /**
     * Returns null for an unknown key, and also for "G" when the peer-list class cannot be
     * created.
     */
    private final Displayable createScreen(final String key) {
        Displayable screen = null;
        if ("A".equals(key)) {
            screen = new ChessCanvas();
        } else if ("C".equals(key)) {
            screen = new RecordListScreen();
        } else if ("F".equals(key)) {
            screen = new SaveForm();
        } else if ("G".equals(key)) {
            // The Bluetooth screen is loaded by name so devices without Bluetooth still run.
            try {
                screen = (Displayable)Class.forName("BluetoothPeerList").newInstance();
                btHandler = (BluetoothCallback)screen;
                btHandler.setEnabled(true);
            }
            catch (InstantiationException ex) {}
            catch (IllegalAccessException ex2) {}
            catch (ClassNotFoundException ex3) {}
        }
        return screen;
    }
    
    /**
     * Reuses one shared Alert, so each call overwrites the text, timeout and indicator of the
     * previous one. A caller must not expect an earlier returned alert to keep its content. The
     * method is synchronized so that two threads cannot mix fields.
     */
    static final synchronized Alert buildAlert(final String title, final String message, final int timeout, final boolean showGauge, final AlertType type) {
        if (infoAlert == null) {
            infoAlert = new Alert(null);
        }
        infoAlert.setTitle(title);
        infoAlert.setString(message);
        infoAlert.setTimeout(timeout);
        if (showGauge) {
            // A new indefinite, continuously running gauge is created on every call that asks for
            // one.
            final Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            setIndicator(infoAlert, gauge);
        } else {
            infoAlert.setIndicator(null);
        }
        // A null type falls back to INFO.
        infoAlert.setType((type == null) ? AlertType.INFO : type);
        return infoAlert;
    }
    
    /**
     * MicroEmulator 2.0.4 refuses every gauge as an alert indicator (it checks a preferred size
     * that Gauge never sets); there the alert is shown without one.
     */
    private static final void setIndicator(final Alert alert, final Gauge gauge) {
        try {
            alert.setIndicator(gauge);
        }
        catch (IllegalArgumentException ex) {}
    }
    
    /**
     * Produces strings[92] alone for null, otherwise "strings[92] : class name : message".
     */
    static final String describeError(final Exception exception) {
        return (exception == null) ? strings[92] : (strings[92] + " : " + exception.getClass().getName() + " : " + exception.getMessage());
    }
    
    // Decodes an incoming packet; the first byte is the packet code.
    static final synchronized void dispatchMessage(final int channel, final String s, final byte[] array) {
        // Rejects null, empty and over-long packets before anything touches the shared buffer.
        if (array == null || array.length < 1 || array.length > AppMidlet.readBuffer.length) {
            return;
        }
        // Code 1, as written by sendPayload: byte 0 is the code, bytes 1 to 4 the id, byte 5 a
        // data flag, byte 6 the data length, then the data and a UTF string. Example: 4 data bytes
        // sit at offsets 7 to 10 and the UTF starts at 11.
        if (isEventEnabled(channel, array[0], 1)) {
            synchronized (AppMidlet.reader) {
                try {
                    System.arraycopy(array, 0, AppMidlet.readBuffer, 0, array.length);
                    AppMidlet.reader.reset();
                    AppMidlet.reader.skip(1L);
                    final int n = AppMidlet.reader.readInt();
                    AppMidlet.reader.skip(2L);
                    byte[] data = null;
                    // The length byte is signed, so data is read only for lengths 1 to 127;
                    // otherwise the UTF follows directly.
                    if (array.length > 6 && array[6] > 0) {
                        data = new byte[array[6]];
                        AppMidlet.reader.read(data);
                    }
                    sendRecord(channel, s, data, AppMidlet.reader.readUTF(), n);
                }
                catch (IOException ex) {}
            }
        }
        else if (isEventEnabled(channel, array[0], 2)) {
            synchronized (AppMidlet.reader) {
                try {
                    System.arraycopy(array, 0, AppMidlet.readBuffer, 0, array.length);
                    AppMidlet.reader.reset();
                    AppMidlet.reader.skipBytes(1);
                    final int n2 = AppMidlet.reader.readInt();
                    final int n3 = AppMidlet.reader.readInt();
                    AppMidlet.reader.skipBytes(1);
                    final String text = AppMidlet.reader.readUTF();
                    showRemoteResult(channel, s, array.length > 9 && array[9] != 0, n3, n2, text);
                }
                catch (IOException ex2) {
                    logError(ex2);
                }
            }
        }
        else {
            // The remaining codes apply only to the current board game. Each one checks the two
            // ints after the code against that game.
            final ChessCanvas chess = (ChessCanvas)getScreen("A");
            // Code 4 is a move. It is checked directly here rather than through isEventEnabled.
            // Byte 9 is a state value, bytes 10 and 11 pack the from and to squares as column and
            // row nibbles, and the point lists start at offset 12.
            if (array[0] == 4) {
                synchronized (AppMidlet.reader) {
                    try {
                        System.arraycopy(array, 0, AppMidlet.readBuffer, 0, array.length);
                        AppMidlet.reader.reset();
                        AppMidlet.reader.skipBytes(1);
                        final int n4 = AppMidlet.reader.readInt();
                        final int n5 = AppMidlet.reader.readInt();
                        // The first int is compared with side and the second with id, the reverse
                        // of the id-then-side order that sendMessage writes, so each peer's side
                        // must equal the other peer's id.
                        if (array.length >= 12 && n4 == chess.currentGame.side && n5 == chess.currentGame.id) {
                            final byte b2 = array[9];
                            // Example: byte 0x23 gives column 2 and row 3. applyMove then mirrors
                            // these to 6 and 6.
                            final int n6 = array[10] >> 4 & 0xF;
                            final int n7 = array[10] & 0xF;
                            final int n8 = array[11] >> 4 & 0xF;
                            final int n9 = array[11] & 0xF;
                            try {
                                applyMove(b2, n6, n7, n8, n9, 12, array);
                            }
                            catch (Exception ex3) {}
                        }
                    }
                    catch (IOException ex4) {}
                }
            } else if (isEventEnabled(channel, array[0], 7) || isEventEnabled(channel, array[0], 5)) {
                synchronized (AppMidlet.reader) {
                    try {
                        System.arraycopy(array, 0, AppMidlet.readBuffer, 0, array.length);
                        AppMidlet.reader.reset();
                        AppMidlet.reader.skipBytes(1);
                        final int n10 = AppMidlet.reader.readInt();
                        final int n11 = AppMidlet.reader.readInt();
                        if (n10 == chess.currentGame.side && n11 == chess.currentGame.id) {
                            final String utf2 = AppMidlet.reader.readUTF();
                            handleResult(array[0], n10, utf2);
                        }
                    }
                    catch (IOException ex5) {}
                }
            } else if (isEventEnabled(channel, array[0], 6) || isEventEnabled(channel, array[0], 8)) {
                synchronized (AppMidlet.reader) {
                    try {
                        System.arraycopy(array, 0, AppMidlet.readBuffer, 0, array.length);
                        AppMidlet.reader.reset();
                        AppMidlet.reader.skipBytes(1);
                        final int n12 = AppMidlet.reader.readInt();
                        final int n13 = AppMidlet.reader.readInt();
                        if (n12 == chess.currentGame.side && n13 == chess.currentGame.id) {
                            final boolean boolean1 = AppMidlet.reader.readBoolean();
                            final String utf3 = AppMidlet.reader.readUTF();
                            handleEvent(array[0], n12, true, boolean1, utf3);
                        }
                    }
                    catch (IOException ex6) {}
                }
            } else if (isEventEnabled(channel, array[0], 10)) {
                synchronized (AppMidlet.reader) {
                    try {
                        System.arraycopy(array, 0, AppMidlet.readBuffer, 0, array.length);
                        AppMidlet.reader.reset();
                        AppMidlet.reader.skipBytes(1);
                        final int n14 = AppMidlet.reader.readInt();
                        final int n15 = AppMidlet.reader.readInt();
                        if (n14 == chess.currentGame.side && n15 == chess.currentGame.id) {
                            AppMidlet.reader.skipBytes(1);
                            applyRecordUpdate(n14, AppMidlet.reader.readInt(), AppMidlet.reader.readUTF());
                        }
                    }
                    catch (IOException ex7) {}
                }
            } else if (isEventEnabled(channel, array[0], 3)) {
                synchronized (AppMidlet.reader) {
                    try {
                        System.arraycopy(array, 0, AppMidlet.readBuffer, 0, array.length);
                        AppMidlet.reader.reset();
                        AppMidlet.reader.skipBytes(1);
                        final int n16 = AppMidlet.reader.readInt();
                        final int n17 = AppMidlet.reader.readInt();
                        if (n16 == chess.currentGame.side && n17 == chess.currentGame.id) {
                            final String utf4 = AppMidlet.reader.readUTF();
                            handleResult(array[0], n16, utf4);
                        }
                    }
                    catch (IOException ex8) {}
                }
            }
        }
    }
    
    /**
     * Returns true when the command was exit or return and has been handled. Exit goes through
     * showAlertScreen(null), which ends the application at once.
     */
    public static final boolean handleCommonCommand(final Command command) {
        boolean handled = true;
        if (AppMidlet.exitCommand == command) {
            instance.showAlertScreen(null);
        } else if (AppMidlet.returnCommand == command) {
            popScreen(null);
        } else {
            handled = false;
        }
        return handled;
    }
    
    /**
     * Opens the store with caching, so later openStore calls for the same name reuse it.
     */
    static final void deleteRecord(final String name, final int recordId, final boolean cache) throws RecordStoreException {
        openStore(name, true, true).deleteRecord(recordId);
    }
    
    /**
     * Only a true flag does anything. Record stores are closed but stay in recordStores until
     * releaseResources clears them. Network and Bluetooth shutdown errors are swallowed so that
     * cleanup continues.
     */
    protected final void shutdown(final boolean flag) {
        if (flag) {
            if (screenStack != null) {
                screenStack.removeAllElements();
            }
            if (recordStores != null) {
                final Enumeration elements = recordStores.elements();
                while (elements.hasMoreElements()) {
                    try {
                        ((RecordStore)elements.nextElement()).closeRecordStore();
                    }
                    catch (RecordStoreException ex) {}
                }
            }
            AppMidlet.started = false;
            try {
                if (AppMidlet.netHandler != null) {
                    AppMidlet.netHandler.disconnect();
                }
            }
            catch (Exception ex2) {}
            try {
                if (AppMidlet.btHandler != null) {
                    AppMidlet.btHandler.finishSearch();
                }
            }
            catch (Exception ex3) {}
        }
    }
    
    /**
     * Gives a second response per packet code on the board screen. With fullAccess, codes 1 to 10
     * finish, resume or update the game. Without it, only code 4 (restore the snapshot) and codes
     * 5 to 8 (a warning) act. Codes without a case are ignored.
     */
    static final void handlePacket(final int channel, final byte[] array, final boolean fullAccess) throws IOException {
        final ChessCanvas chess = (ChessCanvas)getScreen("A");
        if (fullAccess) {
            switch (array[0]) {
                case 1: {
                    chess.finishGame(false, false);
                    break;
                }
                case 2: {
                    // Code 2 layout: code, an id read here, four skipped bytes, then a byte that
                    // counts as true only when it equals 1.
                    final SaveForm saveForm = (SaveForm)getScreen("F");
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
                    final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    dataInputStream.skip(1L);
                    final int id = dataInputStream.readInt();
                    dataInputStream.skip(4L);
                    saveForm.finishSave(id, dataInputStream.readByte() == 1);
                    byteArrayInputStream.close();
                    dataInputStream.close();
                    break;
                }
                case 3: {
                    returnToScreen(null, chess);
                    break;
                }
                // The current game's candidate moves are recomputed from the cursor. The turn
                // passes to the other side unless the game is already won.
                case 4: {
                    final GameState currentGame = chess.currentGame;
                    Move.clear(ChessCanvas.candidateMoves);
                    chess.legalMoveCount = XiangqiRules.generateMoves(false, currentGame.cursorPiece, true, true, currentGame.cursorX, currentGame.cursorY, ChessCanvas.candidateMoves);
                    chess.resetMoveFlags();
                    if (!GameState.hasFlag(currentGame, GameState.WON)) {
                        GameState.applyFlag(currentGame, GameState.OTHER_TURN);
                    }
                    chess.requestRepaint();
                    break;
                }
                // Flag 512 marks a request in progress, and handleEvent clears it. The board is
                // brought back first so that the alert shows over it.
                case 5:
                case 7: {
                    returnToScreen(null, chess);
                    GameState.applyFlag(chess.currentGame, 512);
                    chess.showAlert(strings[53], strings[3], 23);
                    break;
                }
                case 6:
                case 8: {
                    returnToScreen(null, chess);
                    // Flag 128, set by startGame, means this side answered a request itself. The
                    // outcome is then applied locally with the kind and side kept by handleResult,
                    // with the remote flag false.
                    if (GameState.hasFlag(chess.currentGame, 128)) {
                        final ByteArrayInputStream byteArrayInputStream2 = new ByteArrayInputStream(array);
                        final DataInputStream dataInputStream2 = new DataInputStream(byteArrayInputStream2);
                        dataInputStream2.skip(1L);
                        dataInputStream2.skip(4L);
                        dataInputStream2.skip(4L);
                        handleEvent(AppMidlet.lastKind, AppMidlet.lastValue, false, dataInputStream2.readBoolean(), null);
                        byteArrayInputStream2.close();
                        dataInputStream2.close();
                        break;
                    }
                    // Otherwise the request simply stops being pending and the board is redrawn.
                    GameState.clearFlag(chess.currentGame, 512);
                    chess.requestRepaint();
                    break;
                }
                // Layout: code, two ints (skipped), a save boolean and a flag value. Only flag 64
                // switches to mode 2 and finishes the game.
                case 10: {
                    final ByteArrayInputStream byteArrayInputStream3 = new ByteArrayInputStream(array);
                    final DataInputStream dataInputStream3 = new DataInputStream(byteArrayInputStream3);
                    dataInputStream3.skip(1L);
                    dataInputStream3.skip(8L);
                    final boolean save = dataInputStream3.readBoolean();
                    if (dataInputStream3.readInt() == 64) {
                        AppMidlet.mode = 2;
                        chess.finishGame(true, save);
                    }
                    byteArrayInputStream3.close();
                    dataInputStream3.close();
                    break;
                }
            }
        }
        else {
            switch (array[0]) {
                case 4: {
                    if (chess != null) {
                        chess.restoreSnapshot();
                        return;
                    }
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8: {
                    // The warning text depends on the channel: 0 uses strings[103], 1 uses
                    // strings[102], and any other channel uses strings[131].
                    int n = 131;
                    if (channel == 0) {
                        n = 103;
                    } else if (channel == 1) {
                        n = 102;
                    }
                    showScreen(buildAlert(strings[53], strings[n], -2, false, AlertType.WARNING), null, false);
                    break;
                }
            }
        }
    }
    
    /**
     * The splash screen is restarted every time it becomes the visible screen again; other
     * transitions need no work.
     */
    private final void onScreenChanged(final Displayable displayable, final Displayable displayable2) {
        if (displayable2 == AppMidlet.splashScreen) {
            AppMidlet.splashScreen.restart();
        }
    }
    
    /**
     * Drops every shared buffer, table and menu reference and closes the handler connections.
     * Nothing here may run before exitApp has notified destruction, because the display is gone
     * afterwards.
     */
    private final void releaseResources() {
        AppMidlet.display = null;
        try {
            if (AppMidlet.writeBuffer != null) {
                AppMidlet.writeBuffer.close();
            }
        }
        catch (IOException ex) {}
        finally {
            AppMidlet.writeBuffer = null;
        }
        try {
            if (AppMidlet.writer != null) {
                AppMidlet.writer.close();
            }
        }
        catch (IOException ex2) {}
        finally {
            AppMidlet.writer = null;
        }
        try {
            if (AppMidlet.reader != null) {
                AppMidlet.reader.close();
            }
        }
        catch (IOException ex3) {}
        finally {
            AppMidlet.reader = null;
        }
        if (AppMidlet.settings != null) {
            AppMidlet.settings.clear();
            AppMidlet.settings = null;
        }
        if (AppMidlet.recordStores != null) {
            AppMidlet.recordStores.clear();
            AppMidlet.recordStores = null;
        }
        if (AppMidlet.screenCache != null) {
            AppMidlet.screenCache.clear();
            AppMidlet.screenCache = null;
        }
        if (AppMidlet.screenStack != null) {
            AppMidlet.screenStack.removeAllElements();
            AppMidlet.screenStack = null;
        }
        AppMidlet.gameMenu = null;
        AppMidlet.mainMenu = null;
        AppMidlet.inputBox = null;
        GameState.closeStreams();
        ChessCanvas.resetForms();
        if (AppMidlet.btHandler != null) {
            AppMidlet.btHandler.closeConnection();
        }
        if (AppMidlet.smsHandler != null) {
            AppMidlet.smsHandler.closeConnection();
        }
    }
    
    static final Displayable currentScreen() {
        return AppMidlet.display.getCurrent();
    }
    
    /**
     * Builds a screen on first request and caches it, so every caller of a key shares one instance
     * and its state.
     */
    static final Displayable getScreen(final String key) {
        Displayable screen;
        if ((screen = (Displayable)AppMidlet.screenCache.get(key)) == null) {
            screen = instance.createScreen(key);
            AppMidlet.screenCache.put(key, screen);
        }
        return screen;
    }
    
    // Picks a random id that differs from the ids already stored.
    private static final int generateUniqueId() {
        // Collects the first int of every record in store "I", plus the current game id while in
        // mode 1, and then draws random ints until one matches none of them. When such a list
        // exists, -1 is never returned because unreadable records are stored as -1. If the store
        // cannot be enumerated, the first random value is returned unchecked.
        int[] array = null;
        final RecordStore store = openStore("I", true, true);
        try {
            final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            int n = enumeration.numRecords();
            // Mode 1 reserves one extra slot so that the running game's id also counts as taken.
            if (AppMidlet.mode == 1) {
                ++n;
            }
            if (n > 0) {
                array = new int[n];
                int n2 = 0;
                while (enumeration.hasNextElement()) {
                    try {
                        array[n2] = readIntAt(store.getRecord(enumeration.nextRecordId()), 0);
                    }
                    catch (RecordStoreException ex) {
                        array[n2] = -1;
                    }
                    ++n2;
                }
                if (AppMidlet.mode == 1) {
                    array[n2] = ((ChessCanvas)getScreen("A")).currentGame.id;
                }
            }
        }
        catch (RecordStoreNotOpenException ex2) {}
        int nextInt = random.nextInt();
        if (array != null) {
            boolean unique = false;
            do {
                if (nextInt != -1) {
                    unique = true;
                    for (int i = 0; i < array.length; ++i) {
                        if (nextInt == array[i]) {
                            unique = false;
                            break;
                        }
                    }
                }
                if (!unique) {
                    nextInt = random.nextInt();
                }
            } while (!unique);
        }
        return nextInt;
    }
    
    /**
     * Returns null when the property lookup throws IllegalArgumentException.
     */
    static final String readAppProperty(final String key) {
        try {
            return midlet.getAppProperty(key);
        }
        catch (IllegalArgumentException ex) {
            return null;
        }
    }
    
    /**
     * Store handles are cached by name only when add is true; otherwise each call opens the store
     * again and registers the listener again. Returns null when opening fails. A full store also
     * shows the save error alert.
     */
    static final RecordStore openStore(final String name, final boolean createIfNecessary, final boolean add) {
        RecordStore store;
        if ((store = (RecordStore)AppMidlet.recordStores.get(name)) == null) {
            try {
                (store = RecordStore.openRecordStore(name, createIfNecessary)).addRecordListener(instance);
                if (add) {
                    AppMidlet.recordStores.put(name, store);
                }
            }
            catch (RecordStoreNotFoundException ex) {}
            catch (RecordStoreFullException ex2) {
                showSaveError(name, null);
            }
            catch (RecordStoreException ex3) {}
        }
        return store;
    }
    
    /**
     * Shows a screen, optionally behind an alert, and pushes it only when b is true, it differs
     * from the current top, and it is either not an Alert or an Alert that waits forever (timeout
     * -2). A null screen means the current one, or mainMenu if nothing is shown, and is never
     * pushed. onScreenChanged receives the old top and the shown screen.
     */
    static final void showScreen(final Alert alert, Displayable displayable, final boolean b) {
        Displayable displayable2 = null;
        if (!screenStack.empty()) {
            displayable2 = (Displayable)screenStack.peek();
        }
        if (displayable == null) {
            if ((displayable = display.getCurrent()) == null) {
                displayable = mainMenu;
            }
        } else if (b && (displayable2 == null || !displayable2.equals(displayable)) && (!(displayable instanceof Alert) || ((Alert)displayable).getTimeout() == -2)) {
            screenStack.push(displayable);
        }
        final Displayable current = display.getCurrent();
        if (alert == null) {
            display.setCurrent(displayable);
        } else if (!(displayable instanceof Alert)) {
            if (current instanceof TextBox && (displayable == current || alert.getTimeout() == Alert.FOREVER)) {
                // MicroEmulator 2.0.4 leaves a text box covered by setCurrent(Alert, Displayable)
                // in charge of the keys, so the next board gets none; setCurrent(Alert) hides it.
                // It returns to the text box, which is the next screen here anyway or never
                // reached from an alert that waits for its commands.
                display.setCurrent(alert);
            } else {
                display.setCurrent(alert, displayable);
            }
        }
        instance.onScreenChanged(displayable2, displayable);
    }
    
    /**
     * n names the channel and n2 a status code. On network (2), n2 of 3 or 4 returns to the given
     * screen with a warning or an error. On Bluetooth (0), a warning is always shown. On messaging
     * (1), status 0 either warns or opens the settings, depending on flag F, and then disables the
     * messaging handler. Any other status just warns. A null screen means gameMenu.
     */
    static final void showStatus(final int n, Displayable displayable, final int n2) {
        if (n == 2) {
            if (displayable == null) {
                displayable = gameMenu;
            }
            if (n2 == 3) {
                returnToScreen(buildAlert(strings[50], strings[144], -2, false, AlertType.WARNING), displayable);
                return;
            }
            if (n2 == 4) {
                returnToScreen(buildAlert(strings[55], strings[173], -2, false, AlertType.ERROR), displayable);
                return;
            }
        }
        else {
            if (n == 0) {
                if (displayable == null) {
                    displayable = gameMenu;
                }
                returnToScreen(buildAlert(strings[50], strings[103], -2, false, AlertType.WARNING), displayable);
                return;
            }
            if (n == 1) {
                if (n2 == 0) {
                    if (getFlag("F")) {
                        showScreen(buildAlert(strings[50], strings[110], -2, false, AlertType.WARNING), null, false);
                    } else {
                        showSettings(buildAlert(strings[50], strings[109], -2, false, AlertType.WARNING));
                    }
                    if (smsHandler != null) {
                        smsHandler.setEnabled(false);
                        return;
                    }
                }
                else {
                    showScreen(buildAlert(strings[50], strings[102], -2, false, AlertType.WARNING), null, false);
                }
            }
        }
    }
    
    static final void showSaveError(final String s, final String s2) {
        showScreen(buildAlert(strings[55], strings[84], -2, false, AlertType.ERROR), null, false);
    }
    
    /**
     * Labels come from strings, so this must run after loadStrings. The last argument is the
     * priority.
     */
    private final void registerCommands() {
        // Labels come from the string table, so loadStrings must have filled it before this runs.
        AppMidlet.exitCommand = new Command(strings[5], Command.BACK, 0);
        AppMidlet.returnCommand = new Command(strings[6], Command.BACK, 0);
        AppMidlet.cancelCommand = new Command(strings[7], Command.BACK, 1);
        AppMidlet.yesCommand = new Command(strings[8], Command.SCREEN, 1);
        AppMidlet.noCommand = new Command(strings[9], Command.BACK, 1);
        AppMidlet.selectCommand = new Command(strings[18], Command.OK, 1);
        new Command(strings[24], Command.BACK, 2);
        AppMidlet.sendCommand = new Command(strings[13], Command.OK, 5);
        AppMidlet.addContactCommand = new Command(strings[27], Command.ITEM, 8);
        new Command(strings[22], Command.OK, 1);
        AppMidlet.editCommand = new Command(strings[94], Command.ITEM, 9);
        AppMidlet.deleteCommand = new Command(strings[19], Command.ITEM, 10);
        AppMidlet.inviteCommand = new Command(strings[45], Command.ITEM, 6);
        AppMidlet.savedGamesCommand = new Command(strings[46], Command.ITEM, 7);
        AppMidlet.changeCommand = new Command(strings[47], Command.OK, 0);
        new Command(strings[62], Command.OK, 0);
        AppMidlet.okCommand = new Command(strings[17], Command.OK, 1);
        AppMidlet.saveCommand = new Command(strings[12], Command.OK, 0);
        AppMidlet.clearCommand = new Command(strings[140], Command.SCREEN, 2);
        AppMidlet.writeCommand = new Command(strings[141], Command.SCREEN, 1);
        AppMidlet.helpCommand = new Command(strings[53], Command.SCREEN, 10);
        AppMidlet.dismissCommand = new Command(strings[174], Command.SCREEN, 10);
    }
    
    /**
     * The list is implicit, so selecting an entry fires a command at commandAction, which
     * passes it to handleMainMenu.
     */
    private final void buildMainMenu() {
        (AppMidlet.mainMenu = new List(strings[29], List.IMPLICIT)).append(strings[30], null);
        // The entry order here sets the visible menu order; handleMainMenu matches by label, not
        // by index.
        AppMidlet.mainMenu.append(strings[46], null);
        AppMidlet.mainMenu.append(strings[20], null);
        AppMidlet.mainMenu.append(strings[11], null);
        AppMidlet.mainMenu.append(strings[58], null);
        AppMidlet.mainMenu.append(strings[62], null);
        AppMidlet.mainMenu.addCommand(AppMidlet.selectCommand);
        AppMidlet.mainMenu.addCommand(AppMidlet.exitCommand);
        AppMidlet.mainMenu.setCommandListener(this);
    }
    
    /**
     * Called before each main-menu action so that no channel, name or value carries over from an
     * earlier flow.
     */
    private final void resetPending() {
        pendingAction = -1;
        AppMidlet.pendingName = null;
        AppMidlet.pendingValue = null;
    }
    
    /**
     * Settings live in one record of store L: an int count followed by that many UTF key/value
     * pairs, as saveSettings writes them. Returns true only when nothing was read and the defaults
     * were written; startApp keeps this in firstRun.
     */
    private final boolean loadSettings() {
        if (AppMidlet.settings == null) {
            AppMidlet.settings = new Hashtable();
        }
        AppMidlet.settings.clear();
        final RecordStore openStore = openStore("L", true, true);
        try {
            final RecordEnumeration enumeration = openStore.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(enumeration.nextRecord());
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                // Example: a record holding the count 2 followed by "D","1","L","0" loads two
                // pairs.
                for (int n = dataInputStream.readInt() - 1; n >= 0; --n) {
                    AppMidlet.settings.put(dataInputStream.readUTF(), dataInputStream.readUTF());
                }
                byteArrayInputStream.close();
                dataInputStream.close();
            }
        }
        catch (RecordStoreException ex) {}
        catch (IOException ex2) {}
        // An empty table, from a missing or unreadable record, is filled with eleven defaults and
        // saved at once. L of "0" means the language follows the device locale.
        if (AppMidlet.settings.isEmpty()) {
            AppMidlet.settings.put("B", String.valueOf(4));
            AppMidlet.settings.put("C", String.valueOf(1));
            AppMidlet.settings.put("E", "1");
            AppMidlet.settings.put("D", "1");
            AppMidlet.settings.put("H", "0");
            AppMidlet.settings.put("F", "1");
            AppMidlet.settings.put("G", "1");
            AppMidlet.settings.put("I", "0");
            AppMidlet.settings.put("J", "0");
            AppMidlet.settings.put("K", "1");
            AppMidlet.settings.put("L", "0");
            saveSettings();
            return true;
        }
        return false;
    }
    
    /**
     * Must run after loadStrings, because the on and off texts and the splash title come from the
     * table. The toggles' on and off words reuse the yes and no labels.
     */
    private final void initScreens() {
        AppMidlet.display = Display.getDisplay(midlet);
        AppMidlet.onText = strings[8];
        AppMidlet.offText = strings[9];
        (AppMidlet.splashScreen = new SplashCanvas()).setTitle(strings[29]);
        AppMidlet.splashScreen.setMessage(null, true);
        AppMidlet.readBuffer = new byte[600];
        // The reader is mark-based on the fixed buffer, so reset rewinds it to offset 0 for each
        // packet that dispatchMessage copies in.
        AppMidlet.reader = new DataInputStream(new ByteArrayInputStream(AppMidlet.readBuffer));
        AppMidlet.writeBuffer = new ByteArrayOutputStream();
        AppMidlet.writer = new DataOutputStream(AppMidlet.writeBuffer);
        if (AppMidlet.screenCache == null) {
            AppMidlet.screenCache = new Hashtable();
        }
        if (AppMidlet.screenStack == null) {
            AppMidlet.screenStack = new Stack();
        }
        GameState.openStreams();
    }
    
    /**
     * Stack.search returns -1 only when the screen is absent.
     */
    static final boolean isInStack(final Displayable displayable) {
        return screenStack.search(displayable) != -1;
    }
    
    /**
     * The key must be present in settings. Any value other than "1" reads as false.
     */
    static final boolean getFlag(final String key) {
        return "1".equals(AppMidlet.settings.get(key).toString());
    }
    
    /**
     * Reads 190 UTF strings in order from the resource chosen by setting L, so settings must be
     * loaded first. A read error leaves the remaining entries null. Entry 131 is then set to "",
     * which the rest of the code uses as its blank text.
     */
    private static final void loadStrings() {
        AppMidlet.strings = new String[190];
        AppMidlet.resourcePath = pickResourcePath(Integer.parseInt(AppMidlet.settings.get("L").toString()));
        InputStream resourceAsStream;
        try {
            resourceAsStream = instance.getClass().getResourceAsStream(AppMidlet.resourcePath);
        }
        catch (Exception ex) {
            // If opening the chosen resource throws, "/E" is used instead.
            AppMidlet.resourcePath = "/E";
            resourceAsStream = instance.getClass().getResourceAsStream("/E");
        }
        try {
            try {
                final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
                for (int i = 0; i < AppMidlet.strings.length; ++i) {
                    AppMidlet.strings[i] = dataInputStream.readUTF();
                }
            }
            catch (IOException ex2) {}
        }
        finally {
            try {
                if (resourceAsStream != null) {
                    resourceAsStream.close();
                }
            }
            catch (IOException ex3) {}
        }
        AppMidlet.strings[131] = "";
    }
    
    static final void logError(final Exception ex) {
        ex.toString();
    }
    
    /**
     * A null alert exits at once. Otherwise started is cleared and this object listens on the
     * alert, so dismissing it ends the application through commandAction.
     */
    private final void showAlertScreen(final Alert alert) {
        if (alert == null) {
            exitApp();
            return;
        }
        AppMidlet.started = false;
        alert.setCommandListener(this);
        returnToScreen(alert, mainMenu);
    }
    
    /**
     * For request codes 7 and 5, remembers the sender's side and the reply code (8 or 6), then
     * asks the user through startGame, with a fixed text when the message is blank. Code 3 adds
     * the text to the board.
     */
    private static final void handleResult(final int n, final int n2, final String text) {
        if (n == 7 || n == 5) {
            AppMidlet.lastValue = n2;
            int n3 = 131;
            if (n == 7) {
                AppMidlet.lastKind = 8;
                n3 = 2;
            }
            else if (n == 5) {
                AppMidlet.lastKind = 6;
                n3 = 1;
            }
            startGame(AppMidlet.lastKind, AppMidlet.strings[n3], (text == null || text.trim().length() == 0) ? AppMidlet.strings[89] : text);
            vibrateIfEnabled();
        } else if (n == 3) {
            ((ChessCanvas)getScreen("A")).addEntry(text);
        }
    }
    
    private static final void applyMove(final int state, final int col1, final int row1, final int col2, final int row2, int n, final byte[] array) {
        // Both length checks guard the packet: first for the two count bytes, then for the two
        // bytes per listed point.
        if (n + 2 > array.length) {
            return;
        }
        // Negative counts count as zero here, and the loops below also skip them.
        final int pointCount = Math.max(array[n], 0) + Math.max(array[n + 1], 0);
        if (n + 2 + 2 * pointCount > array.length) {
            return;
        }
        final ChessCanvas chess = (ChessCanvas)getScreen("A");
        final GameState currentGame = chess.currentGame;
        GameState.applyFlag(currentGame, GameState.MY_TURN);
        // The opponent sends coordinates from its own side; mirror them onto this board.
        currentGame.otherMoveFromX = 8 - col1;
        currentGame.otherMoveFromY = 9 - row1;
        currentGame.otherMoveToX = 8 - col2;
        currentGame.otherMoveToY = 9 - row2;
        if (chess.movePiece(currentGame.otherMoveFromX, currentGame.otherMoveFromY, currentGame.otherMoveToX, currentGame.otherMoveToY, state)) {
            chess.showResult(currentGame, null);
        }
        // The old size of the first point list is kept before that list is replaced.
        ChessCanvas.previousMoveCount = ChessCanvas.sideOneMoves.size();
        final byte b = array[n++];
        final byte b2 = array[n++];
        // n2 starts one before the first point. Example: with n = 12, the counts are at 12 and 13
        // and the first point is at 14 and 15.
        int n2 = n - 1;
        Move.clear(ChessCanvas.sideOneMoves);
        for (int i = 0; i < b; ++i) {
            final int col = 8 - array[++n2];
            Move.add(ChessCanvas.sideOneMoves, col, 9 - array[++n2], -1, -1, -1, -1);
        }
        Move.clear(ChessCanvas.sideTwoMoves);
        for (int j = 0; j < b2; ++j) {
            final int col = 8 - array[++n2];
            Move.add(ChessCanvas.sideTwoMoves, col, 9 - array[++n2], -1, -1, -1, -1);
        }
        Move.clear(ChessCanvas.candidateMoves);
        // Candidate moves for the cursor piece are regenerated against the new position before the
        // move markers are refreshed.
        chess.legalMoveCount = XiangqiRules.generateMoves(false, currentGame.cursorPiece, true, true, currentGame.cursorX, currentGame.cursorY, ChessCanvas.candidateMoves);
        chess.resetMoveFlags();
        if (ChessCanvas.sideOneMoves.size() > 0) {
            chess.checkForMate();
        }
        chess.updateMoveMarkers();
        chess.requestRepaint();
        vibrateIfHint();
    }
    
    /**
     * Fills the shared save form with the incoming channel, address, data, text and id, shows it,
     * and vibrates if that setting is on.
     */
    private static final void sendRecord(final int n, final String s, final byte[] array, final String s2, final int n2) {
        final SaveForm saveForm = (SaveForm)getScreen("F");
        saveForm.setup(n, s, array, s2, n2);
        showScreen(null, saveForm, true);
        vibrateIfEnabled();
    }
    
    /**
     * When active, builds or restores the game as this side's turn and shows the board behind an
     * alert. Otherwise it returns, with an alert, to the network form on channel 2 or to the main
     * menu, and drops the Bluetooth link if that flow was Bluetooth.
     */
    private static final void showRemoteResult(final int n, final String s, final boolean active, final int n2, final int side, String s2) {
        // A null or blank text is replaced by a fixed string.
        if (s2 == null || AppMidlet.strings[131].equals(s2.trim())) {
            s2 = AppMidlet.strings[89];
        }
        if (active) {
            final ChessCanvas chess = loadOrCreateGame(n2, side, n, GameState.MY_TURN, s, AppMidlet.pendingData);
            showScreen(buildAlert(AppMidlet.strings[36], s2, -2, false, null), chess, true);
        }
        else {
            final Alert alert = buildAlert(AppMidlet.strings[37], s2, -2, false, null);
            if (n == 2) {
                returnToScreen(alert, netHandler);
            } else {
                returnToScreen(alert, mainMenu);
            }
            if (AppMidlet.pendingAction == 0) {
                AppMidlet.btHandler.setConnected(false);
            }
        }
        vibrateIfEnabled();
    }
    
    /**
     * Adds the received flag value to the current game and shows the result with the received
     * text.
     */
    private static final void applyRecordUpdate(final int n, final int n2, final String s) {
        final ChessCanvas chess = (ChessCanvas)getScreen("A");
        GameState.applyFlag(chess.currentGame, n2);
        chess.showResult(chess.currentGame, s);
    }
    
    /**
     * Each of the three record events is handled the same way.
     */
    @Override public final void recordAdded(final RecordStore recordStore, final int n) {
        onRecordEvent(recordStore, n);
    }
    
    @Override public final void recordChanged(final RecordStore recordStore, final int n) {
        onRecordEvent(recordStore, n);
    }
    
    @Override public final void recordDeleted(final RecordStore recordStore, final int n) {
        onRecordEvent(recordStore, n);
    }
    
    /**
     * Notifies destruction first, then closes stores and handlers and drops references. Nothing
     * may use the display afterwards.
     */
    final void exitApp() {
        midlet.notifyDestroyed();
        shutdown(true);
        releaseResources();
    }
    
    /**
     * n is the reply code (6 or 8), b tells whether the reply came from the peer, and b2 whether
     * the request was accepted. The pending flags 128 and 512 are cleared first in every case.
     * Alerts and vibration happen only when b is true.
     */
    static final void handleEvent(final int n, final int n2, final boolean b, final boolean b2, final String s) {
        final ChessCanvas chess = (ChessCanvas)getScreen("A");
        GameState.clearFlag(chess.currentGame, 128);
        GameState.clearFlag(chess.currentGame, 512);
        if (b2) {
            GameState.clearFlag(chess.currentGame, GameState.WON);
            GameState.clearFlag(chess.currentGame, GameState.LOST);
            switch (n) {
                case 6: {
                    // An accepted code 6 restarts the board in mode 1. The side that received the
                    // acceptance moves first.
                    AppMidlet.mode = 1;
                    chess.currentGame.initialize(null);
                    Alert alert = null;
                    if (b) {
                        GameState.applyFlag(chess.currentGame, GameState.MY_TURN);
                        vibrateIfEnabled();
                        alert = buildAlert(AppMidlet.strings[53], AppMidlet.strings[86], -2, false, null);
                    }
                    else {
                        GameState.applyFlag(chess.currentGame, GameState.OTHER_TURN);
                    }
                    showScreen(alert, chess, true);
                    chess.startGame(0, chess.currentGame, false);
                    break;
                }
                case 8: {
                    Alert alert2 = null;
                    if (b) {
                        alert2 = buildAlert(AppMidlet.strings[53], AppMidlet.strings[87], -2, false, null);
                    }
                    // An accepted code 8 keeps the game and rotates the board.
                    GameState.rotateBoard(chess.currentGame);
                    chess.startGame(0, chess.currentGame, false);
                    chess.requestRepaint();
                    returnToScreen(alert2, chess);
                    if (b) {
                        vibrateIfEnabled();
                        break;
                    }
                    break;
                }
            }
            return;
        }
        // On a declined code 6 for a running game, play continues. If the game is already over, a
        // Bluetooth game drops its link and the view returns to the network form or the main menu.
        switch (n) {
            case 6: {
                if (!GameState.hasFlag(chess.currentGame, GameState.WON) && !GameState.hasFlag(chess.currentGame, GameState.LOST)) {
                    if (b) {
                        showScreen(buildAlert(AppMidlet.strings[53], AppMidlet.strings[72], -2, false, null), chess, false);
                        break;
                    }
                    showScreen(null, chess, false);
                    break;
                }
                else {
                    if (chess.currentGame.type == 0) {
                        AppMidlet.btHandler.setConnected(false);
                    }
                    Alert alert = null;
                    if (b) {
                        alert = buildAlert(AppMidlet.strings[53], AppMidlet.strings[72], -2, false, null);
                    }
                    returnToScreen(alert, (chess.currentGame.type == 2) ? netHandler : mainMenu);
                    break;
                }
            }
            case 8: {
                if (b) {
                    showScreen(buildAlert(AppMidlet.strings[53], AppMidlet.strings[73], -2, false, null), chess, false);
                    break;
                }
                break;
            }
        }
        if (b) {
            vibrateIfEnabled();
        }
    }
    
    /**
     * Messaging counts as supported when MessageConnection loads, and it is enabled only when flag
     * F is also on. b starts as firstRun, which is true only on a first run. A successful
     * openConnection skips the gallery.
     */
    final void checkCapabilities() {
        // The main menu is pushed first so that the gallery, if shown, returns to it.
        showScreen(null, mainMenu, true);
        boolean b = firstRun;
        try {
            Class.forName("javax.wireless.messaging.MessageConnection");
            AppMidlet.smsSupported = true;
        }
        catch (ClassNotFoundException ex4) {
            AppMidlet.smsSupported = false;
        }
        if ("0".equals(readAppProperty("suppoersWma"))) {
            AppMidlet.smsSupported = false;
        }
        if (AppMidlet.wmaEnabled = (getFlag("F") && AppMidlet.smsSupported)) {
            try {
                AppMidlet.smsHandler = (BluetoothCallback)Class.forName("SmsChannel").newInstance();
                // b stays true only if the connection did not open, so a failed open still shows
                // the gallery on a first run.
                b &= !AppMidlet.smsHandler.openConnection();
            }
            catch (InstantiationException ex) {}
            catch (IllegalAccessException ex2) {}
            catch (ClassNotFoundException ex3) {}
        }
        if (b) {
            showGallery();
        }
    }
    
    /**
     * Returns true only when the record was stored.
     */
    static final boolean saveSettings() {
        boolean b = false;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Format: an int pair count, then a UTF key and a UTF value for each pair, the same
            // format loadSettings reads back.
            dataOutputStream.writeInt(AppMidlet.settings.size());
            final Enumeration keys = AppMidlet.settings.keys();
            while (keys.hasMoreElements()) {
                final String key = keys.nextElement().toString();
                dataOutputStream.writeUTF(key);
                dataOutputStream.writeUTF(AppMidlet.settings.get(key).toString());
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            try {
                final RecordStore openStore = openStore("L", true, true);
                final RecordEnumeration enumerateRecords = openStore.enumerateRecords(null, null, false);
                // The settings always occupy one record: the first record is overwritten, or one
                // is added when the store is empty.
                if (enumerateRecords.hasNextElement()) {
                    openStore.setRecord(enumerateRecords.nextRecordId(), byteArray, 0, byteArray.length);
                }
                else {
                    openStore.addRecord(byteArray, 0, byteArray.length);
                }
                b = true;
            }
            catch (RecordStoreFullException ex) {
                showSaveError("L", null);
            }
            catch (RecordStoreException ex2) {}
        }
        catch (IOException ex3) {}
        return b;
    }
    
    /**
     * Channel 0 ignores the address. Channel 1 sends only while messaging is enabled. Other
     * channel numbers send nothing.
     */
    static final void sendToChannel(final int n, final String s, final byte[] array) throws IOException {
        if (n == 1) {
            if (AppMidlet.wmaEnabled) {
                AppMidlet.smsHandler.sendMessage(s, array);
            }
        }
        else if (n == 0) {
            AppMidlet.btHandler.sendMessage(null, array);
        }
        else if (n == 2) {
            AppMidlet.netHandler.sendMessage(s, array);
        }
    }
    
    /**
     * Layout: code byte, id, side, then a UTF text, with strings[131] used when the text is null
     * or blank.
     */
    static final void sendMessage(final GameState gameState, final int obj, final String str) {
        synchronized (AppMidlet.writer) {
            try {
                AppMidlet.writeBuffer.reset();
                AppMidlet.writer.writeByte(obj);
                AppMidlet.writer.writeInt(gameState.id);
                AppMidlet.writer.writeInt(gameState.side);
                AppMidlet.writer.writeUTF((str == null || str.trim().length() == 0) ? AppMidlet.strings[131] : str);
                sendToChannel(gameState.type, gameState.label, AppMidlet.writeBuffer.toByteArray());
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * Layout: code byte, id, side, a boolean, then a UTF text, with strings[131] used only for
     * null.
     */
    static final void sendFlaggedMessage(final GameState gameState, final int over, final boolean v2, final String str) {
        synchronized (AppMidlet.writer) {
            try {
                AppMidlet.writeBuffer.reset();
                AppMidlet.writer.writeByte(over);
                AppMidlet.writer.writeInt(gameState.id);
                AppMidlet.writer.writeInt(gameState.side);
                AppMidlet.writer.writeBoolean(v2);
                AppMidlet.writer.writeUTF((str == null) ? AppMidlet.strings[131] : str);
                sendToChannel(gameState.type, gameState.label, AppMidlet.writeBuffer.toByteArray());
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * Builds a code 1 packet. Without data it uses a fresh id from generateUniqueId and two zero
     * bytes. With data it uses the id from the first four data bytes, then 1 and the length.
     */
    static final void sendPayload(final int n, final String s, final byte[] array, final String s2) {
        synchronized (AppMidlet.writer) {
            try {
                AppMidlet.writeBuffer.reset();
                AppMidlet.writer.writeByte(1);
                int n2;
                if (array == null) {
                    n2 = generateUniqueId();
                }
                else {
                    n2 = readIntAt(array, 0);
                }
                AppMidlet.writer.writeInt(n2);
                if (array == null) {
                    AppMidlet.writer.writeByte(0);
                    AppMidlet.writer.writeByte(0);
                }
                else {
                    AppMidlet.writer.writeByte(1);
                    // The length is written as a single byte, and the reader accepts it only as a
                    // positive signed byte, so data of 1 to 127 bytes makes the round trip.
                    AppMidlet.writer.writeByte(array.length);
                    AppMidlet.writer.write(array);
                }
                AppMidlet.writer.writeUTF(s2);
                sendToChannel(n, s, AppMidlet.writeBuffer.toByteArray());
            }
            catch (IOException ex) {}
        }
    }
    
    /**
     * Code 2 packet: code, a fresh unique id, n2, a flag byte and a UTF text. On a Bluetooth send
     * failure, the handler is told to show a message.
     */
    static final void sendResult(final int n, final String s, final boolean v2, final String s2, final int n2) {
        synchronized (AppMidlet.writer) {
            try {
                AppMidlet.writeBuffer.reset();
                AppMidlet.writer.writeByte(2);
                AppMidlet.writer.writeInt(generateUniqueId());
                AppMidlet.writer.writeInt(n2);
                AppMidlet.writer.writeByte(v2 ? 1 : 0);
                AppMidlet.writer.writeUTF(s2);
                sendToChannel(n, s, AppMidlet.writeBuffer.toByteArray());
            }
            catch (IOException ex) {
                if (n == 0) {
                    AppMidlet.btHandler.showMessage(null);
                }
            }
        }
    }
    
    private static final void showAbout() {
        // Each row uses layout 2560, which is Item.LAYOUT_EXPAND plus Item.LAYOUT_NEWLINE_AFTER,
        // so each label and value pair fills its own line. The form is rebuilt on each call and
        // pushed so that return pops it.
        final Form form = new Form(AppMidlet.strings[62]);
        StringItem stringItem;
        (stringItem = new StringItem(AppMidlet.strings[96] + ":", AppMidlet.strings[29])).setLayout(2560);
        form.append(stringItem);
        StringItem stringItem2;
        (stringItem2 = new StringItem(AppMidlet.strings[97] + ":", "1.2 ( 3AFFFIA )")).setLayout(2560);
        form.append(stringItem2);
        StringItem stringItem3;
        (stringItem3 = new StringItem(AppMidlet.strings[98] + ":", "Sample Developer")).setLayout(2560);
        form.append(stringItem3);
        StringItem stringItem4;
        (stringItem4 = new StringItem(AppMidlet.strings[179] + "1:", "site1.example")).setLayout(2560);
        form.append(stringItem4);
        StringItem stringItem5;
        (stringItem5 = new StringItem(AppMidlet.strings[99] + "1:", "contact1@site1.example")).setLayout(2560);
        form.append(stringItem5);
        StringItem stringItem6;
        (stringItem6 = new StringItem(AppMidlet.strings[179] + "2:", "site2.example")).setLayout(2560);
        form.append(stringItem6);
        StringItem stringItem7;
        (stringItem7 = new StringItem(AppMidlet.strings[99] + "2:", "contact2@site2.example")).setLayout(2560);
        form.append(stringItem7);
        final StringBuffer sb = new StringBuffer();
        sb.append("pt");
        sb.append(1);
        sb.append("sm");
        sb.append(5);
        sb.append("mm");
        sb.append(30);
        sb.append("sc");
        sb.append(30);
        sb.append("sg");
        sb.append(0);
        StringItem stringItem8;
        (stringItem8 = new StringItem(AppMidlet.strings[100] + ":", sb.toString())).setLayout(2560);
        form.append(stringItem8);
        form.addCommand(AppMidlet.returnCommand);
        form.setCommandListener(instance);
        showScreen(null, form, true);
    }
    
    /**
     * Loads the piece image, sizes the cells from the canvas, and draws three sample pieces, each
     * into an image one and a half cells wide and high. If the image does not load, null is passed
     * to drawPiece.
     */
    static final void showGallery() {
        final Form form = new Form(AppMidlet.strings[58]);
        Image image = null;
        try {
            image = Image.createImage("/chess.png");
        }
        catch (IOException ex) {}
        ChessCanvas.computeCellSize(AppMidlet.canvasWidth, AppMidlet.canvasHeight);
        final Image image2;
        // The piece is drawn at an offset of half a cell, inside an image one and a half cells in
        // each direction.
        ChessCanvas.drawPiece((image2 = Image.createImage(ChessCanvas.cellSizeW + ChessCanvas.halfCellW, ChessCanvas.cellSizeH + ChessCanvas.halfCellH)).getGraphics(), ChessCanvas.halfCellW, ChessCanvas.halfCellH, 8, image);
        form.append(new ImageItem("(a)", image2, 1, null));
        final Image image3;
        ChessCanvas.drawPiece((image3 = Image.createImage(ChessCanvas.cellSizeW + ChessCanvas.halfCellW, ChessCanvas.cellSizeH + ChessCanvas.halfCellH)).getGraphics(), ChessCanvas.halfCellW, ChessCanvas.halfCellH, 12, image);
        form.append(new ImageItem("(b)", image3, 1, null));
        final Image image4;
        ChessCanvas.drawPiece((image4 = Image.createImage(ChessCanvas.cellSizeW + ChessCanvas.halfCellW, ChessCanvas.cellSizeH + ChessCanvas.halfCellH)).getGraphics(), ChessCanvas.halfCellW, ChessCanvas.halfCellH, 13, image);
        form.append(new ImageItem("(c)", image4, 1, null));
        form.append(new Spacer(AppMidlet.canvasWidth, 5));
        form.append(new StringItem(AppMidlet.strings[131], AppMidlet.strings[104]));
        form.addCommand(AppMidlet.returnCommand);
        form.setCommandListener(instance);
        showScreen(null, form, true);
    }
    
    /**
     * Builds one label and text row per pair, with a spacer after each. The form is shown without
     * being pushed, and its return command goes back to returnScreen through commandAction.
     */
    static final void showInfoForm(final String[][] array, final Displayable returnScreen) {
        AppMidlet.aboutForm = new Form(AppMidlet.strings[53]);
        for (int i = 0; i < array.length; ++i) {
            final StringItem item = new StringItem(new StringBuffer().append(array[i][0]).append(':').toString(), array[i][1]);
            AppMidlet.aboutForm.append(item);
            AppMidlet.aboutForm.append(new Spacer(AppMidlet.canvasWidth, 5));
        }
        AppMidlet.returnScreen = returnScreen;
        AppMidlet.aboutForm.addCommand(AppMidlet.returnCommand);
        AppMidlet.aboutForm.setCommandListener(instance);
        showScreen(null, AppMidlet.aboutForm, false);
    }
    
    /**
     * Marks the game as awaiting this side's answer with flag 128, asks through the board's alert,
     * and records the reply code that will be sent.
     */
    static final void startGame(final int kind, final String s, final String s2) {
        final ChessCanvas chess = (ChessCanvas)getScreen("A");
        GameState.applyFlag(chess.currentGame, 128);
        chess.showAlert(s, s2, 14);
        AppMidlet.lastKind = kind;
    }
    
    /**
     * The form is built once, and later calls refresh only the two toggles, so languageChoice keeps
     * its last selection. L must be 0, 1 or 2 to match the three choices.
     */
    static final void showSettings(final Alert alert) {
        // Built on the first call. The toggles are hyperlink items whose default change command
        // runs the item commandAction. The messaging toggle reads on only when flag F is set and
        // messaging is supported.
        if (AppMidlet.settingsForm == null) {
            AppMidlet.settingsForm = new Form(AppMidlet.strings[11]);
            (smsItem = new StringItem(AppMidlet.strings[107] + ':', (getFlag("F") && AppMidlet.smsSupported) ? AppMidlet.onText : AppMidlet.offText, Item.HYPERLINK)).setItemCommandListener(instance);
            smsItem.setDefaultCommand(AppMidlet.changeCommand);
            smsItem.setLayout(2560);
            (vibrateItem = new StringItem(AppMidlet.strings[44] + ':', getFlag("D") ? AppMidlet.onText : AppMidlet.offText, Item.HYPERLINK)).setItemCommandListener(instance);
            vibrateItem.setDefaultCommand(AppMidlet.changeCommand);
            vibrateItem.setLayout(2560);
            (AppMidlet.languageChoice = new ChoiceGroup(AppMidlet.strings[162] + ':', Choice.EXCLUSIVE)).append(AppMidlet.strings[163], null);
            AppMidlet.languageChoice.append(AppMidlet.strings[164], null);
            AppMidlet.languageChoice.append(AppMidlet.strings[165], null);
            AppMidlet.languageChoice.setSelectedIndex(Integer.parseInt(AppMidlet.settings.get("L").toString()), true);
            AppMidlet.settingsForm.append(AppMidlet.smsItem);
            AppMidlet.settingsForm.append(AppMidlet.vibrateItem);
            AppMidlet.settingsForm.append(AppMidlet.languageChoice);
            AppMidlet.settingsForm.addCommand(AppMidlet.helpCommand);
            AppMidlet.settingsForm.addCommand(AppMidlet.returnCommand);
            AppMidlet.settingsForm.setCommandListener(instance);
        }
        else {
            AppMidlet.smsItem.setText(getFlag("F") && AppMidlet.smsSupported ? AppMidlet.onText : AppMidlet.offText);
            AppMidlet.vibrateItem.setText(getFlag("D") ? AppMidlet.onText : AppMidlet.offText);
        }
        showScreen(alert, AppMidlet.settingsForm, true);
    }
    
    /**
     * The text box is created once and cleared on each call. Its listener is then replaced by the
     * one given, so its commands reach commandAction only when instance is passed.
     */
    static final void showInput(final CommandListener commandListener) {
        if (AppMidlet.inputBox == null) {
            AppMidlet.inputBox = new TextBox(new StringBuffer().append("( ").append(AppMidlet.strings[10]).append(" )").toString(), null, 100, TextField.ANY);
            AppMidlet.inputBox.addCommand(AppMidlet.returnCommand);
            AppMidlet.inputBox.addCommand(AppMidlet.sendCommand);
            AppMidlet.inputBox.setCommandListener(instance);
        }
        AppMidlet.inputBox.setString(AppMidlet.strings[131]);
        AppMidlet.inputBox.setCommandListener(commandListener);
        showScreen(null, AppMidlet.inputBox, true);
    }
    
    // Flags: 1 = progress gauge, 2 = dismiss, 4 = yes, 8 = no, 16 = cancel (8 and 16 exclude each other).
    static final synchronized Alert buildConfirm(final String title, final String s, final int n, final Displayable displayable, final CommandListener commandListener) {
        // Example: 17 is 1 + 16 and gives a gauge plus a cancel command. 24 (no plus cancel)
        // throws. A new alert is made on each call, and it is shown without being pushed.
        if ((n & 0x8) == 0x8 && (n & 0x10) == 0x10) {
            throw new IllegalArgumentException("");
        }
        final Alert alert = new Alert(null);
        alert.setTimeout(Alert.FOREVER);
        alert.setType(AlertType.CONFIRMATION);
        alert.setTitle((title == null) ? AppMidlet.strings[64] : title);
        alert.setString(s);
        alert.setCommandListener(commandListener);
        if ((n & 0x1) == 0x1) {
            setIndicator(alert, new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        }
        if ((n & 0x4) == 0x4) {
            alert.addCommand(AppMidlet.yesCommand);
        }
        if ((n & 0x8) == 0x8) {
            alert.addCommand(AppMidlet.noCommand);
        }
        if ((n & 0x10) == 0x10) {
            alert.addCommand(AppMidlet.cancelCommand);
        }
        if ((n & 0x2) == 0x2) {
            alert.addCommand(AppMidlet.dismissCommand);
        }
        showScreen(alert, displayable, false);
        return alert;
    }
    
    /**
     * The menu is built once. Each visit resets mode to 0 and unwinds the stack back to this menu.
     */
    static final void showGameMenu() {
        if (AppMidlet.gameMenu == null) {
            AppMidlet.gameMenu = new List(strings[52], List.IMPLICIT);
            AppMidlet.gameMenu.append(strings[14], null);
            AppMidlet.gameMenu.append(strings[117], null);
            AppMidlet.gameMenu.append(strings[15], null);
            AppMidlet.gameMenu.append(strings[16], null);
            AppMidlet.gameMenu.addCommand(returnCommand);
            AppMidlet.gameMenu.addCommand(AppMidlet.selectCommand);
            AppMidlet.gameMenu.setCommandListener(instance);
        }
        AppMidlet.mode = 0;
        returnToScreen(null, AppMidlet.gameMenu);
    }
    
    /**
     * Clears the connection mode and the selected name, then unwinds to the main menu.
     */
    final static void goHome() {
        mode = 0;        
        selectedName = null;
        returnToScreen(null, mainMenu);        
    }
    
    /**
     * Notice 1 shows strings[76], 2 shows strings[77], 3 shows strings[88], and any other value
     * shows strings[131].
     */
    static final void showNotice(final int n) {
        int n2 = 131;
        switch (n) {
            case 1: {
                n2 = 76;
                break;
            }
            case 2: {
                n2 = 77;
                break;
            }
            case 3: {
                n2 = 88;
                break;
            }
        }
        showScreen(buildAlert(AppMidlet.strings[50], AppMidlet.strings[n2], -2, false, null), null, false);
    }
    
    /**
     * Without data a fresh game state is created. With data the state is rebuilt using pendingId
     * and then takes the new id, side, type and label. Either way the board starts on it.
     */
    private static final ChessCanvas loadOrCreateGame(final int id, final int side, final int type, final int flags, final String label, final byte[] data) {
        final ChessCanvas chess = (ChessCanvas)getScreen("A");
        GameState currentGame;
        if (data == null) {
            currentGame = new GameState(id, side, false, type, flags, label, data);
        }
        else {
            currentGame = GameState.readState(AppMidlet.pendingId, data);
            currentGame.id = id;
            currentGame.side = side;
            currentGame.type = type;
            currentGame.label = label;
        }
        chess.startGame(0, currentGame, true);
        return chess;
    }
    
    /**
     * A second call while started does nothing. The order matters: settings before strings
     * (strings need L), strings before commands (labels), and commands before the screens and
     * menus that use them.
     */
    protected final void startApp() throws MIDletStateChangeException {
        if (AppMidlet.started) {
            return;
        }
        instance = this;
        AppMidlet.started = true;
        if (AppMidlet.recordStores == null) {
            AppMidlet.recordStores = new Hashtable();
        }
        firstRun = loadSettings();
        if (AppMidlet.strings == null) {
            loadStrings();
        }
        try {
            // Bluetooth counts as supported when its device class loads. Exceptions other than a
            // missing class leave the flag unchanged.
            Class.forName("javax.bluetooth.LocalDevice");
            AppMidlet.btSupported = true;
        }
        catch (ClassNotFoundException ex) {
            AppMidlet.btSupported = false;
        }
        catch (Exception ex2) {}
        if ("0".equals(readAppProperty("suppoersBt"))) {
            AppMidlet.btSupported = false;
        }
        registerCommands();
        initScreens();
        // The splash is shown before the main menu exists and is not pushed, so the menu is built
        // afterwards.
        showScreen(null, splashScreen, false);
        if (mainMenu == null) {
     	   buildMainMenu();
        }
    }
    
    /**
     * pendingAction 0 shows a cancel confirm over mainMenu while btHandler searches; cancel on
     * that alert returns to mainMenu and finishes the search. Values 1 and 2 send the typed text as a
     * code 1 packet on that channel.
     */
    static final void onInputSubmit() {
        if (AppMidlet.pendingAction == 0) {
            // 17 requests a gauge and a cancel command. The search runs while this confirmation is
            // on screen.
            confirmAlert = buildConfirm(AppMidlet.strings[53], AppMidlet.strings[112], 17, mainMenu, instance);
            AppMidlet.btHandler.searchServices();
        }
        else if (AppMidlet.pendingAction == 1 || AppMidlet.pendingAction == 2) {
            final Alert alert = buildAlert(AppMidlet.strings[53], AppMidlet.strings[112], 5000, true, AlertType.INFO);
            showScreen(alert, null, false);
            // The text typed in the input box is sent as the packet's UTF string.
            sendPayload(AppMidlet.pendingAction, AppMidlet.pendingValue, AppMidlet.pendingData, AppMidlet.inputBox.getString());
        }
    }
    
    /**
     * Only changes to store "D" reload the record list. The listener is on every store that
     * openStore opened.
     */
    private static final void onRecordEvent(final RecordStore recordStore, final int n) {
        try {
            if ("D".equals(recordStore.getName())) {
                ((RecordListScreen)getScreen("C")).loadRecords();
            }
        }
        catch (RecordStoreNotOpenException ex) {}
    }
    
    // 0 picks the language from the device locale, 1 forces "/E", 2 forces "/G".
    private static final String pickResourcePath(final int n) {
        // Example: the locale "zh-CN" gives "/G" and "en-US" gives "/E". Any other value of n
        // gives null.
        if (n == 0) {
            final String systemProperty = System.getProperty("microedition.locale");
            if (!"zh-TW".equals(systemProperty) && !"zh-CN".equals(systemProperty) && !"zh-HK".equals(systemProperty)) {
                return "/E";
            }
            return "/G";
        }
        else if (n == 1) {
            return "/E";
        }
        else if (n == 2) {
            return "/G";
        }
        else {
            return null;
        }
    }
    
    /**
     * Vibrates for 2000 ms only when setting D is "1".
     */
    static final void vibrateIfEnabled() {
        if (getFlag("D")) {
            display.vibrate(2000);
        }
    }
    
    /**
     * Vibrates for 2000 ms only when setting H is "1", which is off in the defaults.
     */
    static final void vibrateIfHint() {
        if (getFlag("H")) {
            display.vibrate(2000);
        }
    }
    
}
