/*
 * Runs a small XMPP client whose screen is a contact list: connect() opens a socket or ssl stream,
 * sends the stream header and starts run() on its own thread, which parses incoming XML by hand
 * into pooled XmlNode trees and passes each finished top-level stanza to handleStanza. Login is a
 * fixed chain: seeing the server's stream:stream tag sends an auth iq tagged ACTION_STREAM, and
 * that iq's result sends an available presence tagged ACTION_BIND. Outgoing XML is built in the
 * shared writeBuffer and written by sendStanza, which records request ids in pendingReplies so
 * that handleIq can match replies to the action that caused them. Presence updates a binary search
 * tree of HighlightItem contacts that refreshRoster copies into the form, and game data travels
 * hex-encoded in message bodies.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.pki.CertificateException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class XmppClientForm extends Form implements CommandListener, ItemCommandListener, Runnable
{
    /**
     * Bare JID typed at login, set by connect(); queueRosterUpdate ignores this key so the user's
     * own presence never becomes a roster entry.
     */
    static String jid;
    static String username;
    static String password;
    static String server;
    /**
     * Part of the JID after the first '@'; buildStreamOpen sends it as the stream's to attribute.
     */
    static String domain;
    static String resource;
    static boolean useSsl;
    static int port;
    /**
     * Root of a binary search tree ordered by String.compareTo on keyName; null means an empty
     * roster, and disconnect() resets it to null.
     */
    private HighlightItem rosterRoot;
    /**
     * Scratch buffer for every outgoing stanza and also the lock that keeps whole stanzas from
     * interleaving on the output stream.
     */
    private final StringBuffer writeBuffer;
    /**
     * Maps a request id such as "id_3" to {action Integer, extra object}; the UI thread adds
     * entries and the reader thread removes them, so both sides lock on the table.
     */
    private static final Hashtable pendingReplies;
    /**
     * Action codes are compared with == in handleIq, so callers must pass these exact Integer
     * instances rather than new Integers of the same value.
     */
    public static final Integer ACTION_REMOVE;
    public static final Integer ACTION_STREAM;
    public static final Integer ACTION_BIND;
    public static final Integer ACTION_SUBSCRIBE;
    public static final Integer ACTION_ROSTER;
    private StreamConnection connection;
    /**
     * Pre-incremented by nextRequestId, so the first id handed out is "id_1".
     */
    public static int idCounter;
    private OutputStream output;
    private InputStream input;
    /**
     * Loop flag for run(); set by connect() before the reader thread starts, and cleared by
     * disconnect(), by a failed connect attempt and by run()'s own finally block.
     */
    boolean running;
    /**
     * Name of the first opening tag the reader sees; when a closing tag with this name arrives,
     * run() stops reading.
     */
    private String rootTagName;
    private Command disconnectCommand;
    private Alert subscribeAlert;
    private Alert disconnectAlert;
    private String pendingSubscriber;
    private TextBox addContactBox;
    private String lastError;
    /**
     * Pool of XmlNode objects that run() reuses so that each stanza does not allocate a fresh
     * tree.
     */
    private static Stack stanzaPool;
    /**
     * Lookup table indexed by a 4-bit value, used by hexEncode to turn each half-byte into one
     * output byte.
     */
    private static byte[] hexDigits;
    private Form settingsForm;
    private static TextField serverField;
    private static TextField jidField;
    private static TextField passwordField;
    private static TextField portField;
    private static TextField resourceField;
    private static StringItem sslToggle;
    private static StringItem rememberToggle;
    private Command loginCommand;
    static Alert removeAlert;
    static HighlightItem removeTarget;
    /**
     * Parallel to escapeEntities: the character at index j is replaced by the entity at the same
     * index j.
     */
    private static char[] escapeChars;
    private static String[] escapeEntities;
    private int appendedCount;
    /**
     * Non-null once the stored account record has been read, so showLoginForm reads the record
     * store only on its first call.
     */
    private String savedServer;
    /**
     * Slot 0 receives one count per roster node and slot 1 one per focused node, both from
     * countRosterItems.
     */
    private int[] rosterCounts;
    /**
     * True only after connect() succeeds; run() shows a connection error on failure only while
     * this is set, so an intended disconnect stays silent.
     */
    private boolean connected;
    
    static {
        // Defaults before any login; port 5222 is the standard XMPP client port and is also what
        // the login form shows when no account is stored.
        XmppClientForm.username = AppMidlet.strings[131];
        XmppClientForm.password = AppMidlet.strings[131];
        XmppClientForm.server = AppMidlet.strings[131];
        XmppClientForm.domain = AppMidlet.strings[131];
        XmppClientForm.resource = AppMidlet.strings[131];
        XmppClientForm.jid = AppMidlet.strings[131];
        XmppClientForm.useSsl = false;
        XmppClientForm.port = 5222;
        pendingReplies = new Hashtable(5);
        ACTION_REMOVE = new Integer(2);
        ACTION_STREAM = new Integer(3);
        ACTION_BIND = new Integer(4);
        ACTION_SUBSCRIBE = new Integer(5);
        ACTION_ROSTER = new Integer(7);
        XmppClientForm.idCounter = 0;
        XmppClientForm.stanzaPool = new Stack();
        XmppClientForm.hexDigits = new byte[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70 };
        XmppClientForm.escapeChars = new char[] { '<', '>', '\"', '&' };
        XmppClientForm.escapeEntities = new String[] { "&lt;", "&gt;", "&quot;", "&amp;" };
    }
    
    /**
     * Sets up the roster form with its add-contact and disconnect commands; the same object
     * listens to both the form and the add-contact box, and the closing refreshRoster call draws
     * the empty roster with a count of 0 in its title.
     */
    public XmppClientForm() {
        super(null);
        this.rootTagName = null;
        this.disconnectCommand = new Command(AppMidlet.strings[126], Command.CANCEL, 10);
        this.addContactBox = new TextBox(AppMidlet.strings[27], null, 100, TextField.ANY);
        this.loginCommand = new Command(AppMidlet.strings[120], Command.ITEM, 0);
        this.appendedCount = 0;
        this.savedServer = null;
        this.rosterCounts = new int[2];
        this.connected = false;
        this.writeBuffer = new StringBuffer();
        this.addCommand(AppMidlet.addContactCommand);
        this.addCommand(this.disconnectCommand);
        this.setCommandListener(this);
        this.addContactBox.addCommand(AppMidlet.returnCommand);
        this.addContactBox.addCommand(AppMidlet.okCommand);
        this.addContactBox.setCommandListener(this);
        this.refreshRoster();
    }
    
    /**
     * Records a reply to wait for under the table's lock, because takePending runs on the reader
     * thread at the same time.
     */
    private final void storePending(final String key, final Object[] value) {
        synchronized (XmppClientForm.pendingReplies) {
            XmppClientForm.pendingReplies.put(key, value);
        }
    }
    
    /**
     * Applies a presence change to the tree at once; the returned root replaces rosterRoot, which
     * only changes when the tree was empty.
     */
    private final void queueRosterUpdate(final String keyName, final String text, final String label, final String value, final int flags) {
        if (!keyName.equals(XmppClientForm.jid)) {
            this.rosterRoot = this.updateRosterItem(this.rosterRoot, keyName, text, label, value, flags);
        }
    }
    
    /**
     * Routes a complete top-level stanza by tag name; any exception from a handler is swallowed so
     * that one bad stanza never stops the reader loop.
     */
    public final void handleStanza(final XmlNode xmlNode) {
        try {
            if ("iq".equals(xmlNode.tagName)) {
                this.handleIq(xmlNode);
            }
            else if ("presence".equals(xmlNode.tagName)) {
                this.handlePresence(xmlNode);
            }
            else if ("message".equals(xmlNode.tagName)) {
                // message bodies carry hex-encoded payloads
                final Enumeration bodies = xmlNode.getChildren("body");
                while (bodies.hasMoreElements()) {
                    final XmlNode body;
                    if ((body = (XmlNode)bodies.nextElement()) != null) {
                        // The body text is turned into bytes and hex-decoded, so a body of "4A"
                        // yields the single byte 74.
                        final byte[] data = this.hexDecode(body.text.toString().getBytes());
                        // The sender's full from value, resource included, goes with the payload
                        // so the receiver can match it against the game's label.
                        AppMidlet.dispatchMessage(2, xmlNode.attribute("from"), data);
                    }
                }
                xmlNode.markHandled();
            }
        }
        catch (Exception ex) {}
        // Runs on every path, including after an exception; the node and its children go back to
        // the pool and must not be used after this returns.
        recycleStanza(xmlNode);
    }
    
    /**
     * Does nothing when there is no connection; otherwise it sends the closing stream tag, closes
     * both streams and the connection, and clears the roster and the reader flag.
     */
    public final void disconnect() {
        if (this.connection == null) {
            return;
        }
        // Cleared before the streams close so that the reader thread, which fails once its stream
        // is closed, does not show a connection error.
        this.connected = false;
        try {
            // A failure while sending the closing tag is only logged; the closing steps below
            // still run.
            this.sendStanza(this.closeStreamXml(), null, null, null);
        }
        catch (Exception ex) {
            AppMidlet.logError(ex);
        }
        try {
            if (this.input != null) {
                this.input.close();
            }
        }
        catch (IOException ex2) {}
        try {
            if (this.output != null) {
                this.output.close();
            }
        }
        catch (IOException ex3) {}
        AppMidlet.closeConnection(this.connection);
        this.rosterRoot = null;
        this.connection = null;
        this.running = false;
    }
    
    /**
     * Builds ids from the shared counter: "id_1", "id_2" and so on, so each request id this class
     * sends is distinct.
     */
    private final String nextRequestId() {
        return new StringBuffer().append("id_").append(++XmppClientForm.idCounter).toString();
    }
    
    /**
     * Reads the input two bytes at a time and produces one output byte per pair, so the result is
     * half the input length. Each byte has 48 subtracted, and a further 7 when the result exceeds
     * 15; the first byte of the pair gives the high four bits. Example: bytes 52 and 65 give 4 and
     * 17-7=10, so the output byte is 4<<4 ^ 10 = 74.
     */
    private final byte[] hexDecode(final byte[] array) {
        final byte[] array2 = new byte[array.length >> 1];
        int n = 0;
        for (int i = 0; i < array.length; i += 2) {
            final int n2 = (array[i] - 48) - ((array[i] - 48 > 15) ? 7 : 0);
            array2[n++] = (byte)(((array[i + 1] - 48) - ((array[i + 1] - 48 > 15) ? 7 : 0)) ^ n2 << 4);
        }
        return array2;
    }
    
    /**
     * Writes two table bytes per input byte, high half first, so the output is twice the input
     * length.
     */
    private final byte[] hexEncode(final byte[] array) {
        final byte[] array2 = new byte[array.length * 2];
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            // The & 0xF removes the sign bits that >> keeps for negative bytes: byte -1 shifted
            // right by 4 is still -1, and masking gives index 15.
            array2[n++] = XmppClientForm.hexDigits[array[i] >> 4 & 0xF];
            array2[n++] = XmppClientForm.hexDigits[array[i] & 0xF];
        }
        return array2;
    }
    
    /**
     * Reports a lost connection according to the app mode: in mode 1 it flags the current game and
     * shows its result, in mode 0 it returns to the main menu with an alert. In both modes the
     * connection is then closed.
     */
    private final void showConnectionError() {
        if (AppMidlet.mode == 1) {
            final ChessCanvas chessCanvas = (ChessCanvas)AppMidlet.getScreen("A");
            GameState.applyFlag(chessCanvas.currentGame, 1024);
            chessCanvas.showResult(chessCanvas.currentGame, null);
        }
        else if (AppMidlet.mode == 0) {
            // An earlier iq error stored in lastError is shown; otherwise a fixed warning is shown
            // with a 2000 timeout.
            if (this.lastError != null || AppMidlet.mode != 0) {
                AppMidlet.returnToScreen(AppMidlet.buildAlert(AppMidlet.strings[53], this.lastError, -2, false, AlertType.WARNING), AppMidlet.mainMenu);
            }
            else {
                AppMidlet.returnToScreen(AppMidlet.buildAlert(AppMidlet.strings[53], AppMidlet.strings[148], 2000, false, AlertType.WARNING), AppMidlet.mainMenu);
            }
        }
        AppMidlet.closeConnection(this.connection);
    }
    
    /**
     * Reads and removes under a single lock so that each reply is taken at most once; it returns
     * null for an id that was never stored or was already taken.
     */
    private final Object[] takePending(final String key) {
        Object[] array;
        synchronized (XmppClientForm.pendingReplies) {
            array = (Object[])XmppClientForm.pendingReplies.get(key);
            XmppClientForm.pendingReplies.remove(key);
        }
        return array;
    }
    
    /**
     * For results, and for iq stanzas with no type, it looks up the id in pendingReplies. Only
     * ACTION_STREAM leads to further work; other stored actions are simply removed from the table.
     */
    private final void handleIq(final XmlNode xmlNode) throws Exception {
        final String attribute = xmlNode.attribute("type");
        if (attribute == null || attribute.equals("result")) {
            Object[] takePending = null;
            final String attribute2 = xmlNode.attribute("id");
            if (attribute2 != null) {
                takePending = this.takePending(attribute2);
            }
            if (takePending == null) {
                // An unknown id is accepted only when the iq element itself has the roster
                // namespace; it is then treated as ACTION_ROSTER, which has no further effect
                // here.
                if (!"jabber:iq:roster".equals(xmlNode.attribute("xmlns"))) {
                    return;
                }
                takePending = new Integer[] { XmppClientForm.ACTION_ROSTER };
            }
            // Reference comparison, which works because storePending keeps the very ACTION_STREAM
            // instance passed to sendStanza.
            if (takePending[0] == XmppClientForm.ACTION_STREAM) {
                // The auth request has succeeded, so the roster form is shown and an available
                // presence carrying the resource is sent, tagged ACTION_BIND.
                AppMidlet.showScreen(null, this, true);
                final String nextRequestId = this.nextRequestId();
                this.sendStanza(this.buildPresence(nextRequestId, XmppClientForm.resource), nextRequestId, XmppClientForm.ACTION_BIND, null);
            }
        }
        else if (attribute.equals("error")) {
            // Kept so that showConnectionError can show this reason if the stream later drops.
            this.lastError = AppMidlet.strings[128];
            AppMidlet.popScreen(AppMidlet.buildAlert(AppMidlet.strings[55], AppMidlet.strings[128], 5000, false, AlertType.ERROR));
        }
    }
    
    /**
     * Updates the roster for one presence stanza and reacts to subscription requests and to the
     * departure of a game opponent. A from value without '@' (a server or domain presence) is
     * ignored; a missing from value throws a NullPointerException, which handleStanza's catch
     * absorbs.
     */
    private final void handlePresence(final XmlNode xmlNode) {
        final String attribute = xmlNode.attribute("type");
        final String attribute2 = xmlNode.attribute("from");
        final int index;
        if ((index = attribute2.indexOf('@')) == -1) {
            return;
        }
        if (attribute == null) {
            final int index2;
            // The key is the bare JID before '/', and the presence text is the resource after it:
            // "a@b/xq" gives key "a@b" and text "xq"; with no '/', the text is strings[131].
            final String substring = ((index2 = attribute2.indexOf('/')) == -1) ? attribute2 : attribute2.substring(0, index2);
            // Flags 15 set every bit: a new entry is created enabled and highlighted, and an
            // existing one gets its label and the value "both", is enabled and is highlighted.
            this.queueRosterUpdate(substring, (index2 == -1) ? AppMidlet.strings[131] : attribute2.substring(index2 + 1), substring, "both", 15);
            this.refreshRoster();
        }
        else if ("unavailable".equals(attribute)) {
            final int index3;
            // Flags 14 drop bit 1, so an existing entry is un-highlighted and given text
            // strings[131]; the null label and value leave those fields as they are, and no entry
            // is created if this JID has none.
            this.queueRosterUpdate(((index3 = attribute2.indexOf('/')) == -1) ? attribute2 : attribute2.substring(0, index3), AppMidlet.strings[131], null, null, 14);
            this.refreshRoster();
            int n2 = 0;
            // The departing full JID is compared with the current game's label, or with the open
            // save form's game name when that form is showing.
            final SaveForm saveForm = (SaveForm)AppMidlet.getScreen("F");
            if (AppMidlet.currentScreen() != saveForm) {
                final ChessCanvas chessCanvas = (ChessCanvas)AppMidlet.getScreen("A");
                if (chessCanvas.currentGame != null && attribute2.equals(chessCanvas.currentGame.label)) {
                    // In mode 1, an unfinished game is flagged and its result is shown; in mode 0,
                    // the warning below is shown instead.
                    if (AppMidlet.mode == 1 && !GameState.hasFlag(chessCanvas.currentGame, GameState.WON)) {
                        GameState.applyFlag(chessCanvas.currentGame, 2048);
                        chessCanvas.showResult(chessCanvas.currentGame, null);
                    }
                    else if (AppMidlet.mode == 0) {
                        n2 = 1;
                    }
                }
            }
            else if (attribute2.equals(saveForm.gameName)) {
                n2 = 1;
            }
            if (n2 != 0) {
                AppMidlet.returnToScreen(AppMidlet.buildAlert(AppMidlet.strings[53], AppMidlet.strings[149], -2, false, AlertType.WARNING), this);
            }
        }
        else if ("subscribe".equals(attribute)) {
            // The requester is kept for the confirm dialog; the reply to it is sent in
            // commandAction when the user answers yes.
            this.pendingSubscriber = attribute2;
            this.subscribeAlert = AppMidlet.buildConfirm(null, new StringBuffer().append(attribute2).append(" : ").append(AppMidlet.strings[159]).toString(), 12, null, this);
            AppMidlet.vibrateIfEnabled();
        }
        else if ("subscribed".equals(attribute)) {
            try {
                final int index4;
                // The confirmation is answered with a subscribed presence addressed to the bare
                // JID, i.e. the from value with its resource removed.
                this.sendStanza(this.buildSubscribedPresence(((index4 = attribute2.indexOf('/')) == -1) ? attribute2 : attribute2.substring(0, index4)), null, null, null);
            }
            catch (IOException ex) {}
        }
        else if ("unsubscribe".equals(attribute)) {
            // The full from value is used as the key here, without removing the resource, and the
            // subscription value becomes "none".
            this.queueRosterUpdate(attribute2, AppMidlet.strings[131], attribute2, "none", 14);
            this.refreshRoster();
        }
    }
    
    /**
     * Inserts or updates the entry for key str by recursive descent and returns the subtree root,
     * so each caller stores the result back into the parent's link. The parameter called label
     * becomes the item's presence text, value becomes its label, and value2 its subscription
     * value. Bit 4 sets enabled, bit 1 sets highlighted, bit 2 lets an existing entry change, and
     * bit 8 lets that change replace the highlight; an equal key never adds a second node.
     */
    public final HighlightItem updateRosterItem(final HighlightItem highlightItem, final String str, final String label, final String value, final String value2, final int n) {
        final boolean b = (n & 0x4) == 0x4;
        final boolean b2 = (n & 0x1) == 0x1;
        HighlightItem highlightItem2;
        if (highlightItem == null) {
            (highlightItem2 = new HighlightItem(str, label, value, value2, b2)).enabled = b;
            highlightItem2.setLayout(17152);
            highlightItem2.setItemCommandListener(this);
        }
        else {
            final int compareTo = str.compareTo(highlightItem.keyName);
            highlightItem2 = highlightItem;
            if (compareTo == 0) {
                // Without bit 2 an existing entry is left as it was, so flags 4 (used when adding
                // a contact) only ever create entries.
                if ((n & 0x2) == 0x2) {
                    if (value != null) {
                        highlightItem.label = value;
                    }
                    if (value2 != null) {
                        highlightItem.value = value2;
                    }
                    highlightItem.enabled = b;
                    if ((n & 0x8) == 0x8) {
                        highlightItem.setPresence(label, b2);
                    }
                    else {
                        // Without bit 8 the presence text is updated but the current highlight is
                        // kept.
                        highlightItem.setPresence(label, highlightItem.highlighted);
                    }
                }
            }
            else if (compareTo < 0) {
                highlightItem.left = this.updateRosterItem(highlightItem.left, str, label, value, value2, n);
                highlightItem2 = highlightItem;
            }
            else {
                highlightItem.right = this.updateRosterItem(highlightItem.right, str, label, value, value2, n);
                highlightItem2 = highlightItem;
            }
        }
        return highlightItem2;
    }
    
    /**
     * Checks the login fields in a fixed order and reports only the first problem, using message
     * indices 150 to 154. When all checks pass, it stores the SSL choice, makes this the shared
     * network handler, shows the splash screen and starts ConnectTask(0) on a new thread, so this
     * command callback returns while the task runs.
     */
    private final void submitLoginForm() {
        try {
            int n = 1;
            int n2 = 131;
            if (XmppClientForm.serverField.getString().trim().equals(AppMidlet.strings[131])) {
                n2 = 150;
            }
            else if (XmppClientForm.jidField.getString().trim().equals(AppMidlet.strings[131])) {
                n2 = 151;
            }
            else if (!this.isValidJid(XmppClientForm.jidField.getString())) {
                n2 = 152;
            }
            else if (XmppClientForm.passwordField.getString().trim().equals(AppMidlet.strings[131])) {
                n2 = 153;
            }
            else if (XmppClientForm.portField.getString().trim().equals(AppMidlet.strings[131])) {
                n2 = 154;
            }
            else {
                n = 0;
            }
            if (n != 0) {
                AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[50], AppMidlet.strings[n2], 2000, false, AlertType.ERROR), this.settingsForm, false);
            }
            else {
                XmppClientForm.useSsl = AppMidlet.onText.equals(XmppClientForm.sslToggle.getLabel());
                ensureInstance();
                AppMidlet.cacheScreen("H", this);
                AppMidlet.splashScreen.setMessage(AppMidlet.strings[35], false);
                AppMidlet.showScreen(null, AppMidlet.splashScreen, true);
                new Thread(new ConnectTask(0)).start();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Creates the single shared instance in AppMidlet.netHandler on first use; later calls keep
     * the existing one.
     */
    static final void ensureInstance() {
        if (AppMidlet.netHandler == null) {
            AppMidlet.netHandler = new XmppClientForm();
        }
    }
    
    private final boolean isValidJid(final String s) {
        boolean b = false;
        if (s != null) {
            final String trim;
            if ((trim = s.trim()).length() < 3) {
                return false;
            }
            final int index;
            if ((index = trim.indexOf('@')) == -1) {
                return false;
            }
            if (index == 0 || index == trim.length() - 1) {
                return false;
            }
            b = true;
        }
        return b;
    }
    
    /**
     * Handles commands from the roster form and from the dialogs it owns. The login command is
     * checked first, then the source screen, and finally the remaining roster commands.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.loginCommand) {
            this.submitLoginForm();
        }
        else if (displayable == this.addContactBox) {
            if (command == AppMidlet.okCommand) {
                final String string;
                if ((string = this.addContactBox.getString()).equals(XmppClientForm.jid)) {
                    AppMidlet.returnToScreen(AppMidlet.buildAlert(AppMidlet.strings[50], AppMidlet.strings[166], 2000, false, AlertType.ERROR), this);
                }
                else if (!this.isValidJid(string)) {
                    AppMidlet.returnToScreen(AppMidlet.buildAlert(AppMidlet.strings[50], AppMidlet.strings[152], 2000, false, AlertType.ERROR), this);
                }
                else {
                    try {
                        final String nextRequestId = this.nextRequestId();
                        // The subscribe presence is tagged ACTION_SUBSCRIBE with the typed JID as
                        // extra data, and the JID is also used as the status text.
                        this.sendStanza(this.buildSubscribeRequest(nextRequestId, this.addContactBox.getString(), this.addContactBox.getString()), nextRequestId, XmppClientForm.ACTION_SUBSCRIBE, this.addContactBox.getString());
                        // The contact appears at once as an enabled, un-highlighted entry with
                        // subscription "to"; bit 2 is not set, so an entry that already exists is
                        // left alone.
                        this.queueRosterUpdate(string, AppMidlet.strings[131], string, "to", 4);
                        AppMidlet.handleCommonCommand(AppMidlet.returnCommand);
                    }
                    catch (IOException ex) {}
                }
            }
            else {
                AppMidlet.handleCommonCommand(AppMidlet.returnCommand);
            }
        }
        else if (this.disconnectAlert == displayable) {
            if (command == AppMidlet.yesCommand) {
                this.connected = false;
                // disconnect() sends the closing tag and tears down the streams before the game
                // menu is shown.
                this.disconnect();
                AppMidlet.showGameMenu();
            }
            else if (command == AppMidlet.noCommand) {
                AppMidlet.returnToScreen(null, this);
            }
        }
        else if (this.subscribeAlert == displayable) {
            if (command == AppMidlet.yesCommand) {
                try {
                    this.sendStanza(this.buildSubscribedPresence(this.pendingSubscriber), null, null, null);
                }
                catch (IOException ex2) {}
                finally {
                    // ask for a subscription in return
                    final String nextRequestId = this.nextRequestId();
                    try {
                        this.sendStanza(this.buildSubscribeRequest(nextRequestId, this.pendingSubscriber, this.pendingSubscriber), null, null, null);
                    }
                    catch (IOException ex4) {}
                }
            }
            // Any answer, yes or no, returns to the roster.
            AppMidlet.returnToScreen(null, this);
        }
        else if (displayable == AppMidlet.inputBox) {
            if (command == AppMidlet.returnCommand) {
                AppMidlet.returnToScreen(null, this);
            }
            else if (command == AppMidlet.sendCommand) {
                AppMidlet.onInputSubmit();
            }
        }
        else if (command == this.disconnectCommand) {
            this.disconnectAlert = AppMidlet.buildConfirm(null, AppMidlet.strings[129], 12, null, this);
        }
        else if (!AppMidlet.handleCommonCommand(command)) {
            if (command == AppMidlet.addContactCommand) {
                AppMidlet.showScreen(null, this.addContactBox, true);
            }
            else if (displayable == XmppClientForm.removeAlert) {
                // Leaves the dialog before sending, so a failed send still ends on the roster.
                AppMidlet.returnToScreen(null, this);
                if (command == AppMidlet.yesCommand) {
                    final String nextRequestId6 = this.nextRequestId();
                    try {
                        // The roster remove iq is tagged ACTION_REMOVE; it acts on the entry
                        // stored by the item delete command.
                        this.sendStanza(this.buildRosterRemove(nextRequestId6, XmppClientForm.removeTarget.keyName), nextRequestId6, XmppClientForm.ACTION_REMOVE, null);
                        final HighlightItem removeTarget;
                        (removeTarget = XmppClientForm.removeTarget).setPresence(AppMidlet.strings[131], false);
                        // Flags 10 set bits 2 and 8 but not 4 or 1, so the entry is disabled and
                        // un-highlighted; populateRoster skips disabled entries, so the contact
                        // disappears on refresh while its node stays in the tree.
                        this.queueRosterUpdate(removeTarget.keyName, removeTarget.text, removeTarget.label, removeTarget.value, 10);
                        this.refreshRoster();
                    }
                    catch (IOException ex5) {}
                }
            }
        }
    }
    
    /**
     * Handles commands on one roster entry; every item here is cast to HighlightItem. Invite and
     * saved-game commands need an online entry whose presence text is "xq", and invite is refused
     * while AppMidlet.count is 1 or more.
     */
    public final void commandAction(final Command command, final Item item) {
        final HighlightItem removeTarget = (HighlightItem)item;
        if (command == AppMidlet.inviteCommand || command == AppMidlet.savedGamesCommand) {
            if (!removeTarget.highlighted || !"xq".equals(removeTarget.text)) {
                AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[50], AppMidlet.strings[158], 2000, false, AlertType.WARNING), null, false);
                return;
            }
            final boolean b = command == AppMidlet.inviteCommand;
            if (b) {
                if (AppMidlet.count < 1) {
                    this.requestRosterAction(true, removeTarget);
                }
                else {
                    AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[50], AppMidlet.strings[116], -2, false, AlertType.WARNING), null, true);
                }
            }
            else {
                this.requestRosterAction(false, removeTarget);
            }
        }
        else if (command == AppMidlet.deleteCommand) {
            XmppClientForm.removeTarget = removeTarget;
            // The entry is kept in a static so that the yes branch in the Displayable
            // commandAction knows which contact to remove.
            XmppClientForm.removeAlert = AppMidlet.buildConfirm(AppMidlet.strings[64], new StringBuffer().append("(").append(removeTarget.keyName).append(") : ").append(AppMidlet.strings[71]).toString(), 12, null, AppMidlet.netHandler);
        }
    }
    
    /**
     * Stores the contact's JID and action 2 in AppMidlet's pending fields; true opens the input
     * screen with no data, and false loads the saved records on the board screen.
     */
    private final void requestRosterAction(final boolean b, final HighlightItem highlightItem) {
        AppMidlet.pendingValue = highlightItem.keyName;
        AppMidlet.pendingAction = 2;
        if (b) {
            AppMidlet.pendingData = null;
            AppMidlet.pendingId = -1;
            AppMidlet.showInput(this);
        }
        else {
            final ChessCanvas chessCanvas = (ChessCanvas)AppMidlet.getScreen("A");
            chessCanvas.loadRecords(null, true);
        }
    }
    
    /**
     * In-order walk that adds to the caller's array without clearing it first.
     */
    private final void countRosterItems(final HighlightItem highlightItem, final int[] array) {
        if (highlightItem != null) {
            this.countRosterItems(highlightItem.left, array);
            ++array[0];
            if (highlightItem.focused) {
                ++array[1];
            }
            this.countRosterItems(highlightItem.right, array);
        }
    }
    
    /**
     * In-order walk that appends entries to this form, so they appear sorted by key. An entry
     * qualifies when it is enabled, its highlight equals b, and its presence text equals str (a
     * null str matches any text). Mask bits then choose subscription values: 8 "both", 1 "from", 4
     * "none" and 2 "to".
     */
    private final void populateRoster(final HighlightItem highlightItem, final int n, final String str, final boolean b) {
        if (highlightItem != null) {
            this.populateRoster(highlightItem.left, n, str, b);
            final boolean b2 = highlightItem.enabled && highlightItem.highlighted == b && (str == null || str.equals(highlightItem.text));
            if (b2) {
                boolean b3 = false;
                if ((n & 0x8) == 0x8) {
                    b3 = "both".equals(highlightItem.value);
                }
                if (!b3 && (n & 0x1) == 0x1) {
                    b3 = ((!b3 && !"from".equals(highlightItem.value)) ? b3 : true);
                }
                if (!b3 && (n & 0x4) == 0x4) {
                    b3 = ((!b3 && !"none".equals(highlightItem.value)) ? b3 : true);
                }
                if (!b3 && (n & 0x2) == 0x2) {
                    b3 = ((!b3 && !"to".equals(highlightItem.value)) ? b3 : true);
                }
                if (b3) {
                    try {
                        this.append(highlightItem);
                        ++this.appendedCount;
                    }
                    catch (IllegalStateException ex) {}
                }
            }
            this.populateRoster(highlightItem.right, n, str, b);
        }
    }
    
    /**
     * Reads characters until a delimiter: mode 0 stops at '<' (text between tags), and mode 1
     * stops at '>' or a space (one tag token). Double quotes switch delimiter checking off and
     * back on and are themselves dropped. Example: reading to="a b"/> in mode 1 returns "to=a b/".
     * Reaching end of stream before the first character throws, which ends run().
     */
    private final String readTagContent(final int n) throws IOException, RuntimeException {
        final StringBuffer sb = new StringBuffer();
        boolean b = false;
        final int read;
        if ((read = this.input.read()) == -1) {
            throw new RuntimeException("");
        }
        int i = read;
        while (i != -1) {
            boolean b2 = false;
            if (!b) {
                if (n == 0) {
                    if (i == '<') {
                        b2 = true;
                    }
                }
                else if (n == 1 && (i == '>' || i == ' ')) {
                    b2 = true;
                }
                if (b2) {
                    break;
                }
            }
            if (i == '"') {
                b = !b;
            }
            else {
                sb.append((char)i);
            }
            i = this.input.read();
        }
        // A space delimiter is kept in the result, and run() uses that trailing space to tell that
        // more attributes of the same tag follow; '<' and '>' are dropped.
        if (i != '<' && i != '>') {
            sb.append((char)i);
        }
        return sb.toString();
    }
    
    /**
     * Reader loop that turns the byte stream into XmlNode trees. Each pass appends the text before
     * the next '<' to the open node, then reads tokens of one tag: the first is the tag name and
     * later ones are name=value attributes. Example: <presence from="a@b/xq"/> yields the tokens
     * "presence " and "from=a@b/xq/"; the node gets from = "a@b/xq", and since it has no parent it
     * goes straight to handleStanza.
     */
    public final void run() {
        XmlNode parent = null;
        // Running count of nodes created, passed to obtainStanza.
        int n = 0;
        try {
            while (this.running) {
                final String text = this.readTagContent(0);
                if (parent != null) {
                    parent.text.append(text);
                }
                boolean b = true;
                boolean b2 = false;
                String s = null;
                Hashtable attributes = null;
                while (true) {
                    final String substring = this.readTagContent(1);
                    int n2 = 0;
                    int n3 = substring.length();
                    // A leading '/' marks a closing tag; a trailing '/' marks a self-closing tag
                    // and is cut off.
                    if (substring.startsWith("/")) {
                        b = false;
                        ++n2;
                    }
                    else if (substring.endsWith("/")) {
                        b2 = true;
                        --n3;
                    }
                    boolean b4 = false;
                    if (substring.endsWith(" ")) {
                        b4 = true;
                        --n3;
                    }
                    final String substring2 = substring.substring(n2, n3);
                    if (s == null) {
                        s = substring2.toLowerCase();
                    }
                    else {
                        if (attributes == null) {
                            attributes = new Hashtable(5);
                        }
                        final int length = substring2.length();
                        final int index;
                        if ((index = substring2.indexOf('=')) != -1) {
                            final String s2 = substring2.substring(0, index);
                            int n4;
                            if ((n4 = index + 1) >= substring2.length()) {
                                attributes.put(s2, AppMidlet.strings[131]);
                            }
                            else {
                                int n5;
                                final char c = substring2.charAt(n5 = n4);
                                if (c == '\"' || c == '\'') {
                                    ++n5;
                                }
                                int n6;
                                final char char1 = substring2.charAt((n6 = length) - 1);
                                // Surrounding quotes are removed when present; because
                                // readTagContent already drops double quotes, values usually
                                // arrive without them.
                                if ((n6 > n5 && char1 == '\"') || char1 == '\'') {
                                    --n6;
                                }
                                attributes.put(s2, substring2.substring(n5, n6));
                            }
                        }
                    }
                    // a trailing space means more attributes of the same tag follow
                    if (b4) {
                        continue;
                    }
                    // Tags starting with '?', such as the XML declaration, are ignored.
                    if (!s.startsWith("?")) {
                        final String lowerCase = s.toLowerCase();
                        if (b) {
                            if (this.rootTagName == null) {
                                this.rootTagName = lowerCase;
                            }
                            // The server's stream header is not kept as a node, so stanzas at the
                            // top of the stream have a null parent. The header triggers the auth
                            // iq with resource "xq", tagged ACTION_STREAM.
                            if (lowerCase.equals("stream:stream")) {
                                try {
                                    final String nextRequestId = this.nextRequestId();
                                    this.sendStanza(this.buildAuthIq(nextRequestId, XmppClientForm.username, XmppClientForm.password, "xq"), nextRequestId, XmppClientForm.ACTION_STREAM, null);
                                }
                                catch (Exception ex) {}
                            }
                            else {
                                // The new node becomes the open node and remembers the previous
                                // open node as its parent.
                                parent = obtainStanza(n, lowerCase, parent, attributes);
                                ++n;
                            }
                        }
                        // A normal opening tag waits for its content; closing and self-closing
                        // tags go on to finish the open node.
                        if (!b2 && b) {
                            break;
                        }
                        if (parent == null) {
                            // A closing tag with no open node, such as the end of the stream after
                            // the last stanza, ends the thread quietly; the finally block then
                            // clears running.
                            return;
                        }
                        XmlNode parent2;
                        if ((parent2 = parent.parent) == null) {
                            // A finished node with no parent is a complete stanza; a finished
                            // child is attached to its parent's children instead.
                            this.handleStanza(parent);
                        }
                        else {
                            if (parent2.children == null) {
                                parent2.children = new Vector(3);
                            }
                            parent2.children.addElement(parent);
                        }
                        parent = parent2;
                        if (this.rootTagName != null && this.rootTagName.equals(lowerCase)) {
                            // Closing the first tag seen ends the loop through the catch below,
                            // which reports an error only while connected is true.
                            throw new RuntimeException("");
                        }
                    }
                    break;
                }
            }
        }
        catch (Exception ex2) {
            if (this.connected) {
                this.showConnectionError();
            }
        }
        finally {
            this.running = false;
        }
    }
    
    /**
     * Reuses a pooled node when one is available, setting its name, parent and attributes; the
     * count n is used only when a new node is built. It is static synchronized, like
     * recycleStanza, so pool access is exclusive.
     */
    private static final synchronized XmlNode obtainStanza(final int n, final String tagName, final XmlNode parent, final Hashtable attributes) {
        XmlNode xmlNode;
        if (XmppClientForm.stanzaPool.empty()) {
            xmlNode = new XmlNode(n, tagName, parent, attributes);
        }
        else {
            (xmlNode = (XmlNode)XmppClientForm.stanzaPool.pop()).tagName = tagName;
            xmlNode.parent = parent;
            xmlNode.attributes = attributes;
        }
        return xmlNode;
    }
    
    /**
     * Recursively clears a node's children, attributes, parent, name and text, then pushes the
     * node onto the pool for obtainStanza to reuse.
     */
    private static final synchronized void recycleStanza(final XmlNode xmlNode) {
        if (xmlNode.attributes != null) {
            final Enumeration children = xmlNode.getChildren(null);
            while (children.hasMoreElements()) {
                recycleStanza((XmlNode)children.nextElement());
            }
            xmlNode.attributes.clear();
        }
        if (xmlNode.children != null) {
            xmlNode.children.removeAllElements();
        }
        if (xmlNode.parent != null) {
            xmlNode.parent = null;
        }
        if (xmlNode.tagName != null) {
            xmlNode.tagName = null;
        }
        if (xmlNode.text != null) {
            xmlNode.text.delete(0, xmlNode.text.length());
        }
        XmppClientForm.stanzaPool.push(xmlNode);
    }
    
    /**
     * Writes one account record in this order: server, JID, remember flag, password (or "none"
     * when not remembered), port, resource and SSL flag; showLoginForm reads fields back in the
     * same order. The store keeps one record: the first existing record is overwritten, otherwise
     * one is added.
     */
    final void saveAccount(final String s, final String s2, final String s3, final int n, final String s4, final boolean b, final boolean b2) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeUTF(s);
            dataOutputStream.writeUTF(s2);
            dataOutputStream.writeBoolean(b);
            dataOutputStream.writeUTF(b ? s3 : "none");
            dataOutputStream.writeInt(n);
            dataOutputStream.writeUTF(s4);
            dataOutputStream.writeBoolean(b2);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            dataOutputStream.close();
            final RecordStore openStore;
            final RecordEnumeration enumerateRecords = (openStore = AppMidlet.openStore("P", true, true)).enumerateRecords(null, null, false);
            if (enumerateRecords.hasNextElement()) {
                openStore.setRecord(enumerateRecords.nextRecordId(), byteArray, 0, byteArray.length);
            }
            else {
                openStore.addRecord(byteArray, 0, byteArray.length);
            }
        }
        catch (RecordStoreFullException ex) {
            // A full store shows a save error; other store and stream errors are ignored, so the
            // account is simply not saved.
            AppMidlet.showSaveError("P", null);
        }
        catch (RecordStoreException ex2) {}
        catch (IOException ex3) {}
    }
    
    /**
     * Sends a hex-encoded message, flushes it and reports the payload to handlePacket with code 2;
     * it returns true whenever it does not throw.
     */
    public final boolean sendMessage(final String s, final byte[] array) throws IOException {
        this.writeMessage(this.output, s, array);
        this.output.flush();
        AppMidlet.handlePacket(2, array, true);
        return true;
    }
    
    /**
     * Writes s and flushes; only when both an id and an action are given is {action, extra} stored
     * under that id for handleIq.
     */
    public final void sendStanza(final String s, final String s2, final Integer n, final Object o) throws IOException {
        // writeMessage writes a message in pieces under this lock; a stanza may not come between.
        synchronized (this.writeBuffer) {
            this.output.write(s.getBytes());
        }
        this.output.flush();
        if (s2 != null && n != null) {
            this.storePending(s2, new Object[] { n, o });
        }
    }
    
    /**
     * Builds the settings form and its fields once, then fills them from the stored account record
     * on the first call only. Each call rebuilds the visible items: mode 2 shows the full login
     * form with the login command, and any other mode shows only server and JID with the save
     * command.
     */
    final void showLoginForm(final int n, final String text, final String text2, final String text3) {
        if (this.settingsForm == null) {
            this.settingsForm = new Form(AppMidlet.strings[131]);
            XmppClientForm.serverField = new TextField(new StringBuffer().append("*").append(AppMidlet.strings[121]).append(':').toString(), null, 100, TextField.URL);
            XmppClientForm.jidField = new TextField(new StringBuffer().append(AppMidlet.strings[118]).append(':').toString(), null, 250, TextField.ANY);
            XmppClientForm.passwordField = new TextField(new StringBuffer().append("*").append(AppMidlet.strings[119]).append(':').toString(), null, 250, TextField.PASSWORD);
            XmppClientForm.portField = new TextField(new StringBuffer().append("*").append(AppMidlet.strings[134]).append(':').toString(), null, 5, TextField.NUMERIC);
            XmppClientForm.resourceField = new TextField(new StringBuffer().append(AppMidlet.strings[142]).append(':').toString(), AppMidlet.strings[143], 250, TextField.ANY);
            XmppClientForm.sslToggle = new StringItem(new StringBuffer().append(AppMidlet.strings[130]).append(':').toString(), AppMidlet.getFlag("J") ? AppMidlet.onText : AppMidlet.offText, Item.HYPERLINK);
            XmppClientForm.rememberToggle = new StringItem(new StringBuffer().append(AppMidlet.strings[139]).append(':').toString(), AppMidlet.getFlag("K") ? AppMidlet.onText : AppMidlet.offText, Item.HYPERLINK);
            XmppClientForm.sslToggle.setItemCommandListener(AppMidlet.instance);
            XmppClientForm.sslToggle.setDefaultCommand(AppMidlet.changeCommand);
            XmppClientForm.sslToggle.setLayout(2560);
            XmppClientForm.rememberToggle.setItemCommandListener(AppMidlet.instance);
            XmppClientForm.rememberToggle.setDefaultCommand(AppMidlet.changeCommand);
            XmppClientForm.rememberToggle.setLayout(2560);
            this.settingsForm.addCommand(AppMidlet.returnCommand);
            this.settingsForm.setCommandListener(this);
        }
        if (this.savedServer == null) {
            final RecordStore openStore = AppMidlet.openStore("P", true, true);
            try {
                final RecordEnumeration enumerateRecords;
                if ((enumerateRecords = openStore.enumerateRecords(null, null, false)).hasNextElement()) {
                    final byte[] nextRecord = enumerateRecords.nextRecord();
                    final ByteArrayInputStream in = new ByteArrayInputStream(nextRecord);
                    final DataInputStream dataInputStream = new DataInputStream(in);
                    this.savedServer = dataInputStream.readUTF();
                    XmppClientForm.serverField.setString(this.savedServer);
                    XmppClientForm.jidField.setString(dataInputStream.readUTF());
                    // The first boolean is the remember flag: the stored password is shown only
                    // when it is set, and it also drives the remember toggle.
                    final boolean boolean1 = dataInputStream.readBoolean();
                    final String str = dataInputStream.readUTF();
                    XmppClientForm.passwordField.setString(boolean1 ? str : AppMidlet.strings[131]);
                    XmppClientForm.portField.setString(String.valueOf(dataInputStream.readInt()));
                    XmppClientForm.resourceField.setString(dataInputStream.readUTF());
                    // The second boolean is the SSL flag, matching saveAccount's write order.
                    final boolean boolean2 = dataInputStream.readBoolean();
                    XmppClientForm.rememberToggle.setText(boolean1 ? AppMidlet.onText : AppMidlet.offText);
                    XmppClientForm.sslToggle.setText(boolean2 ? AppMidlet.onText : AppMidlet.offText);
                    dataInputStream.close();
                    in.close();
                }
                else {
                    // With no stored record, only the port is preset.
                    XmppClientForm.portField.setString(String.valueOf(5222));
                }
            }
            catch (RecordStoreNotOpenException ex2) {}
            catch (RecordStoreException ex) {}
            catch (IOException ex3) {}
        }
        // Items and both commands are removed before being re-added, so repeated calls neither
        // duplicate items nor leave the wrong command.
        this.settingsForm.deleteAll();
        this.settingsForm.removeCommand(AppMidlet.saveCommand);
        this.settingsForm.removeCommand(this.loginCommand);
        this.settingsForm.append(XmppClientForm.serverField);
        this.settingsForm.append(XmppClientForm.jidField);
        XmppClientForm.jidField.setLabel(new StringBuffer().append("*").append(AppMidlet.strings[118]).toString());
        if (n == 2) {
            this.settingsForm.append(XmppClientForm.passwordField);
            this.settingsForm.append(XmppClientForm.rememberToggle);
            this.settingsForm.append(XmppClientForm.portField);
            this.settingsForm.append(XmppClientForm.sslToggle);
            this.settingsForm.append(XmppClientForm.resourceField);
            this.settingsForm.addCommand(this.loginCommand);
            this.settingsForm.setTitle(AppMidlet.strings[117]);
        }
        else {
            this.settingsForm.addCommand(AppMidlet.saveCommand);
        }
        AppMidlet.showScreen(null, this.settingsForm, true);
    }
    
    /**
     * Copies the form into the static login fields and tries to connect up to three times, 500 ms
     * apart. On success it opens both streams, sends the stream header, starts run() on a new
     * thread, saves the account when remember is on, and returns true. Otherwise it reports only
     * the last attempt's error and returns false.
     */
    public final boolean connect() {
        final String string = XmppClientForm.jidField.getString();
        XmppClientForm.server = XmppClientForm.serverField.getString();
        XmppClientForm.jid = string;
        XmppClientForm.domain = string.substring(string.indexOf('@') + 1);
        XmppClientForm.username = string.substring(0, string.indexOf('@'));
        XmppClientForm.password = XmppClientForm.passwordField.getString();
        XmppClientForm.port = Integer.parseInt(XmppClientForm.portField.getString());
        XmppClientForm.resource = XmppClientForm.resourceField.getString();
        XmppClientForm.useSsl = AppMidlet.onText.equals(XmppClientForm.sslToggle.getText());
        final String str = new StringBuffer().append(XmppClientForm.useSsl ? "ssl" : "socket").append("://").append(XmppClientForm.server).append(":").append(XmppClientForm.port).toString();
        Exception ex = null;
        this.connected = false;
        for (int i = 0; i < 3; ++i) {
            try {
                this.connection = (StreamConnection)Connector.open(str);
                this.output = ((OutputConnection)this.connection).openOutputStream();
                this.input = ((InputConnection)this.connection).openInputStream();
                this.running = true;
                this.sendStanza(this.buildStreamOpen(), (String)null, (Integer)null, (Object)null);
                new Thread(this).start();
                boolean b;
                if (b = AppMidlet.onText.equals(XmppClientForm.rememberToggle.getText())) {
                    this.saveAccount(XmppClientForm.server, XmppClientForm.jid, XmppClientForm.password, XmppClientForm.port, XmppClientForm.resource, b, XmppClientForm.useSsl);
                }
                // Set only once the header is sent and the reader has started, so a failed attempt
                // never reports through run().
                this.connected = true;
                return true;
            }
            catch (Exception ex2) {
                // Only the third attempt's exception is kept, so earlier failures followed by a
                // success report nothing.
                if (i == 2) {
                    ex = ex2;
                }
                this.running = false;
                // The next attempt opens its own connection and streams; this attempt's are closed.
                try {
                    this.output.close();
                    this.input.close();
                }
                catch (Exception ex4) {}
                AppMidlet.closeConnection(this.connection);
                try {
                    Thread.sleep(500L);
                }
                catch (InterruptedException ex3) {}
            }
        }
        if (ex != null) {
            // Each failure type gets its own report: a missing host pops an alert, security,
            // certificate and argument errors go to showStatus, and any other error pops an alert
            // describing it.
            if (ex instanceof ConnectionNotFoundException) {
                AppMidlet.popScreen(AppMidlet.buildAlert(AppMidlet.strings[55], AppMidlet.strings[127], 5000, false, AlertType.ERROR));
            }
            else if (ex instanceof SecurityException) {
                AppMidlet.showStatus(2, AppMidlet.inputBox, 3);
                AppMidlet.closeConnection(this.connection);
            }
            else if (ex instanceof CertificateException) {
                AppMidlet.showStatus(2, AppMidlet.inputBox, 4);
                AppMidlet.closeConnection(this.connection);
            }
            else if (ex instanceof IllegalArgumentException) {
                AppMidlet.showStatus(2, AppMidlet.inputBox, 4);
                AppMidlet.closeConnection(this.connection);
            }
            else {
                AppMidlet.popScreen(AppMidlet.buildAlert(AppMidlet.strings[55], AppMidlet.describeError(ex), -2, false, AlertType.ERROR));
                AppMidlet.closeConnection(this.connection);
            }
        }
        return false;
    }
    
    /**
     * Counts the tree, clears the form and appends online entries with subscription "both" in two
     * passes: entries with presence text "xq" first, then all others, since the first pass's
     * entries are skipped by the second. The title then shows how many items are listed.
     */
    public final void refreshRoster() {
        try {
            this.countRosterItems(this.rosterRoot, this.rosterCounts);
            this.deleteAll();
            this.populateRoster(this.rosterRoot, 8, "xq", true);
            this.populateRoster(this.rosterRoot, 8, null, true);
            this.setTitle(new StringBuffer().append(AppMidlet.strings[117]).append(" ( ").append(this.size()).append(" )").toString());
        }
        catch (Exception ex) {}
    }
    
    /**
     * Builds a subscribed presence with priority 0; the JID is escaped, and the result is copied
     * out while the buffer lock is held.
     */
    private final String buildSubscribedPresence(final String str) {
        String string;
        synchronized (this.writeBuffer) {
            this.writeBuffer.delete(0, this.writeBuffer.length());
            this.writeBuffer.append("<presence to=\"").append(escapeXml(str));
            this.writeBuffer.append("\" type=\"subscribed\"><priority>0</priority></presence>");
            string = this.writeBuffer.toString();
        }
        return string;
    }
    
    private final String closeStreamXml() {
        return "</stream:stream>";
    }
    
    /**
     * Replaces each of the four special characters with its entity and copies all others
     * unchanged: a<b&c becomes a&lt;b&amp;c.
     */
    private static final String escapeXml(final String s) {
        final StringBuffer sb = new StringBuffer();
        final char[] charArray = s.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            int n = 1;
            for (int j = 0; j < XmppClientForm.escapeChars.length; ++j) {
                if (charArray[i] == XmppClientForm.escapeChars[j]) {
                    sb.append(XmppClientForm.escapeEntities[j]);
                    n = 0;
                    break;
                }
            }
            if (n != 0) {
                sb.append(charArray[i]);
            }
        }
        return sb.toString();
    }
    
    /**
     * Builds a jabber:iq:auth set request carrying the username, password and resource, each
     * escaped; s is the request id that sendStanza registers.
     */
    private final String buildAuthIq(final String s, final String s2, final String s3, final String s4) {
        String string;
        synchronized (this.writeBuffer) {
            this.writeBuffer.delete(0, this.writeBuffer.length());
            this.writeBuffer.append("<iq type=\"set\" id=\"").append(s).append("\">");
            this.writeBuffer.append("<query xmlns=\"jabber:iq:auth\">");
            this.writeBuffer.append("<username>").append(escapeXml(s2)).append("</username>");
            this.writeBuffer.append("<password>").append(escapeXml(s3)).append("</password>");
            this.writeBuffer.append("<resource>").append(escapeXml(s4)).append("</resource>");
            this.writeBuffer.append("</query></iq>");
            string = this.writeBuffer.toString();
        }
        return string;
    }
    
    /**
     * Writes the header, the hex body (twice the payload length) and the footer as three writes
     * within one lock; the caller flushes afterwards.
     */
    private final void writeMessage(final OutputStream outputStream, final String str, final byte[] array) throws IOException {
        synchronized (this.writeBuffer) {
            this.writeBuffer.delete(0, this.writeBuffer.length());
            this.writeBuffer.append("<message to=\"").append(escapeXml(str)).append("\">").append("<body>");
            outputStream.write(this.writeBuffer.toString().getBytes());
            outputStream.write(this.hexEncode(array));
            outputStream.write("</body></message>".getBytes());
        }
    }
    
    /**
     * Builds an available presence that carries an id and puts s2 in the status element; the
     * caller passes the resource as s2.
     */
    private final String buildPresence(final String s, final String s2) {
        String string;
        synchronized (this.writeBuffer) {
            this.writeBuffer.delete(0, this.writeBuffer.length());
            this.writeBuffer.append("<presence id=\"");
            this.writeBuffer.append(s);
            this.writeBuffer.append("\"><show>available</show><status>").append(escapeXml(s2)).append("</status></presence>");
            string = this.writeBuffer.toString();
        }
        return string;
    }
    
    /**
     * Builds a roster set iq whose item has subscription "remove", asking the server to delete
     * that contact.
     */
    private final String buildRosterRemove(final String s, final String s2) {
        String string;
        synchronized (this.writeBuffer) {
            this.writeBuffer.delete(0, this.writeBuffer.length());
            this.writeBuffer.append("<iq type=\"set\" id=\"").append(s).append("\">");
            this.writeBuffer.append("<query xmlns=\"jabber:iq:roster\">");
            this.writeBuffer.append("<item jid=\"").append(escapeXml(s2)).append("\" subscription=\"remove\"/>");
            this.writeBuffer.append("</query></iq>");
            string = this.writeBuffer.toString();
        }
        return string;
    }
    
    /**
     * Opens the client stream to the user's domain; this must be the first thing written on a new
     * connection, before any stanza.
     */
    private final String buildStreamOpen() {
        String string;
        synchronized (this.writeBuffer) {
            this.writeBuffer.delete(0, this.writeBuffer.length());
            this.writeBuffer.append("<stream:stream to=\"");
            this.writeBuffer.append(escapeXml(XmppClientForm.domain));
            this.writeBuffer.append("\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\">");
            string = this.writeBuffer.toString();
        }
        return string;
    }
    
    /**
     * Builds a subscribe presence to JID s2 with request id s and status text s3; callers pass the
     * contact's JID for both s2 and s3.
     */
    final String buildSubscribeRequest(final String s, final String s2, final String s3) {
        String string;
        synchronized (this.writeBuffer) {
            this.writeBuffer.delete(0, this.writeBuffer.length());
            this.writeBuffer.append("<presence id=\"");
            this.writeBuffer.append(s);
            this.writeBuffer.append("\" to=\"");
            this.writeBuffer.append(escapeXml(s2));
            this.writeBuffer.append("\" type=\"subscribe\"><status>");
            this.writeBuffer.append(escapeXml(s3));
            this.writeBuffer.append("</status></presence>");
            string = this.writeBuffer.toString();
        }
        return string;
    }
}
