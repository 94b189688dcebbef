/*
 * Checks the app's XMPP login, account storage and roster through the emulated phone, against the
 * local server on port 25222 (plain) and 25223 (SSL). Tests run in name order and depend on each
 * other. Test d leaves the client logged in, e and f work on that connected form through
 * AppMidlet.netHandler, and g disconnects and checks what d stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The XMPP login form's checks, the server's refusals, SSL, the stored account and the roster. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XmppRulesTest {
	/**
	 * The last login form opened; each test that opens one sets it.
	 */
	static Form login;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	static Form openLogin() throws Exception {
		Phone.onEventThread(() -> AppMidlet.showGameMenu());
		Phone.select(AppMidlet.gameMenu, "Jabber game");
		return (Form) Phone.waitForScreen(Form.class);
	}

	/**
	 * Fields 0, 1, 2 and 4 take the server, JID, password and port; field 3 is left as it is.
	 * Returns the text of the alert that Log in leads to.
	 */
	static String alertAfterLogIn(String server, String jid, String password, String port) throws Exception {
		login = openLogin();
		((TextField) login.get(0)).setString(server);
		((TextField) login.get(1)).setString(jid);
		((TextField) login.get(2)).setString(password);
		((TextField) login.get(4)).setString(port);
		Phone.command(login, "Log in");
		return Phone.alertText();
	}

	@Test
	public void a_theLoginFormWarnsOfMissingOrInvalidFields() throws Exception {
		// A server of a single space still counts as missing.
		assertEquals("Enter the server", alertAfterLogIn(" ", "alice@localhost", "secret", "25222"));
		assertEquals("Enter the JID", alertAfterLogIn("localhost", "", "secret", "25222"));
		// A JID with nothing after the @ is refused as invalid rather than missing.
		assertEquals("Invalid JID", alertAfterLogIn("localhost", "alice@", "secret", "25222"));
		assertEquals("Enter the password", alertAfterLogIn("localhost", "alice@localhost", "", "25222"));
		assertEquals("Enter the port", alertAfterLogIn("localhost", "alice@localhost", "secret", ""));
	}

	@Test
	public void b_aWrongPasswordShowsTheServersRefusal() throws Exception {
		assertEquals("Login failed", alertAfterLogIn("localhost", "alice@localhost", "wrong", "25222"));
	}

	@Test
	public void c_aServerThatIsNotRunningShowsAnError() throws Exception {
		// Nothing listens on 25299; only the prefix is checked because the rest of the message
		// varies with the connection error.
		String error = alertAfterLogIn("localhost", "alice@localhost", "secret", "25299");
		assertTrue(error, error.startsWith("An error occurred"));
	}

	@Test
	public void d_anSslLoginStoresTheRememberedAccount() throws Exception {
		// Server and JID are not set here; the record checked below expects the values typed in
		// earlier tests, which the reused form still holds.
		login = openLogin();
		((TextField) login.get(2)).setString("secret");
		((TextField) login.get(4)).setString("25223");
		StringItem ssl = (StringItem) login.get(5);
		// Firing changeCommand on item 5 switches the login to SSL, which the server takes on port
		// 25223.
		Phone.onEventThread(() -> AppMidlet.instance.commandAction(AppMidlet.changeCommand, ssl));
		Phone.command(login, "Log in");
		// Reaching the client form means the login succeeded and the account has been written.
		Phone.waitForScreen(AppMidlet.netHandler);
		RecordStore store = RecordStore.openRecordStore("P", false);
		// Reads the first record of store "P" in the order its fields were written; the sixth
		// field is read only to reach the last one.
		DataInputStream account = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		assertEquals("localhost", account.readUTF());
		assertEquals("alice@localhost", account.readUTF());
		assertTrue(account.readBoolean());
		assertEquals("secret", account.readUTF());
		assertEquals(25223, account.readInt());
		account.readUTF();
		assertTrue(account.readBoolean());
	}

	static String addContact(String jid) throws Exception {
		Phone.command(AppMidlet.netHandler, AppMidlet.addContactCommand);
		TextBox add = (TextBox) Phone.waitForScreen(TextBox.class);
		add.setString(jid);
		Phone.command(add, AppMidlet.okCommand);
		return Phone.alertText();
	}

	@Test
	public void e_ownAndInvalidJidsAreNotAdded() throws Exception {
		assertEquals("You cannot add yourself", addContact("alice@localhost"));
		assertEquals("Invalid JID", addContact("bob"));
		// An empty client form shows that neither refused JID was added.
		assertEquals(0, AppMidlet.netHandler.size());
	}

	@Test
	public void f_theRosterIsATreeOrderedByJid() throws Exception {
		XmppClientForm form = AppMidlet.netHandler;
		// A null parent creates the root; later calls return that same root, and each new key is
		// placed left or right by JID order: c and a before m, t after.
		HighlightItem root = form.updateRosterItem(null, "m@x", "xq", "m@x", "both", 5);
		assertSame(root, form.updateRosterItem(root, "c@x", "", "c@x", "to", 4));
		form.updateRosterItem(root, "t@x", "", "t@x", "from", 4);
		form.updateRosterItem(root, "a@x", "", "a@x", "none", 4);
		assertEquals("c@x", root.left.keyName);
		assertEquals("t@x", root.right.keyName);
		assertEquals("a@x", root.left.left.keyName);
		assertNull(root.left.right);
		// Updating an existing key changes the item in place: with 15 it is highlighted and takes
		// the new label and value.
		form.updateRosterItem(root, "c@x", "xq", "C", "both", 15);
		assertEquals("both", root.left.value);
		assertEquals("C", root.left.label);
		assertTrue(root.left.highlighted);
		// A null value keeps the old one, and 2 leaves the item disabled.
		form.updateRosterItem(root, "c@x", "", null, null, 2);
		assertEquals("both", root.left.value);
		assertTrue(!root.left.enabled);
	}

	@Test
	public void g_theRememberedAccountRefillsTheNextLoginForm() throws Exception {
		// as on the next run of the app: a new client form reads store "P"
		Phone.command(AppMidlet.netHandler, "Disconnect");
		// Disconnect asks for confirmation first; Yes returns to the game menu.
		Phone.command(Phone.waitForScreen(javax.microedition.lcdui.Alert.class), AppMidlet.yesCommand);
		Phone.waitForScreen(AppMidlet.gameMenu);
		AppMidlet.netHandler = null;
		login = openLogin();
		assertEquals("localhost", ((TextField) login.get(0)).getString());
		assertEquals("alice@localhost", ((TextField) login.get(1)).getString());
		assertEquals("secret", ((TextField) login.get(2)).getString());
		assertEquals("25223", ((TextField) login.get(4)).getString());
		// The port comes back as text, and the SSL item reads Yes, as chosen in test d.
		assertEquals("Yes", ((StringItem) login.get(5)).getText());
	}
}
