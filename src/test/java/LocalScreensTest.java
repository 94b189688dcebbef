/*
 * Exercises the app's local screens on one phone that is started once for the whole class:
 * settings, the help gallery, about and the contact list. Tests do not rely on where an earlier
 * one left the app, since each begins with home, which runs goHome on the event thread and waits
 * for the main menu. Settings are checked as stored in record store L rather than only on screen.
 * The contact tests add, edit and delete through the form and read the results back from the list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Main menu, settings, help gallery, about and contacts on one phone. */
public class LocalScreensTest {
	@BeforeClass
	public static void start() throws Exception {
		// All tests share this app and its in-memory record stores, so a setting stored by one
		// test is seen by the next.
		Phone.start();
	}

	static void home() throws Exception {
		Phone.onEventThread(() -> AppMidlet.goHome());
		Phone.waitForScreen(AppMidlet.mainMenu);
	}

	/**
	 * Opens a main menu entry from home and returns the first Form that becomes current.
	 */
	static Form open(String entry) throws Exception {
		home();
		Phone.select(AppMidlet.mainMenu, entry);
		return (Form) Phone.waitForScreen(Form.class);
	}

	/**
	 * Reads the first record of store L: an int count, then that many pairs of UTF strings, key
	 * before value.
	 */
	static Hashtable storedSettings() throws Exception {
		RecordStore store = RecordStore.openRecordStore("L", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
		Hashtable settings = new Hashtable();
		for (int n = in.readInt(); n > 0; n--) {
			settings.put(in.readUTF(), in.readUTF());
		}
		return settings;
	}

	static void toggle(StringItem item) throws Exception {
		// Sends the change command with the item as its target, the way the settings form flips a
		// Yes/No entry.
		Phone.onEventThread(() -> AppMidlet.instance.commandAction(AppMidlet.changeCommand, item));
	}

	@Test
	public void settingsAreSavedAndAChangedSmsSwitchAsksForARestart() throws Exception {
		Form settings = open("Settings");
		StringItem vibrate = (StringItem) settings.get(1);
		assertEquals("Yes", vibrate.getText());
		toggle(vibrate);
		assertEquals("No", vibrate.getText());
		Phone.command(settings, AppMidlet.returnCommand);
		Phone.waitForScreen(AppMidlet.mainMenu);
		// Turning off the item at index 1 stores key D as 0, while F keeps 1.
		assertEquals("0", storedSettings().get("D"));
		assertEquals("1", storedSettings().get("F"));

		settings = open("Settings");
		assertEquals("No", ((StringItem) settings.get(1)).getText());
		StringItem sms = (StringItem) settings.get(0);
		// Two toggles leave the SMS item where it started, at Yes.
		toggle(sms);
		toggle(sms);
		assertEquals("Yes", sms.getText());
		((ChoiceGroup) settings.get(2)).setSelectedIndex(2, true);
		// Returning stores the choice index 2 under key L, then the app asks for a restart and
		// clears its started flag.
		Phone.command(settings, AppMidlet.returnCommand);
		assertEquals("2", storedSettings().get("L"));
		Alert restart = (Alert) Phone.waitForScreen(Alert.class);
		assertEquals("Restart the application for the change to take effect", restart.getString());
		assertTrue(!AppMidlet.started);
		// the next command would end the MIDlet; undo that so the other tests keep the phone
		restart.setCommandListener(null);
		AppMidlet.started = true;
	}

	@Test
	public void smsCannotBeSwitchedOnWhereItIsUnsupported() throws Exception {
		Form settings = open("Settings");
		StringItem sms = (StringItem) settings.get(0);
		// One toggle turns SMS off; with smsSupported false the next toggle leaves it at No and
		// shows an alert instead.
		toggle(sms);
		assertEquals("No", sms.getText());
		AppMidlet.smsSupported = false;
		try {
			toggle(sms);
			assertEquals("No", sms.getText());
			assertEquals("This phone cannot send SMS", ((Alert) Phone.waitForScreen(Alert.class)).getString());
		} finally {
			// Restored in finally so a failed assertion cannot leave the flag off for the other
			// tests.
			AppMidlet.smsSupported = true;
		}
	}

	@Test
	public void theHelpGalleryShowsThreePieces() throws Exception {
		Form gallery = open("Help");
		// Five items: the first is an ImageItem, the third holds an image and the last is a text
		// that starts with Move a piece.
		assertEquals(5, gallery.size());
		assertTrue(gallery.get(0) instanceof ImageItem);
		assertNotNull(((ImageItem) gallery.get(2)).getImage());
		assertTrue(((StringItem) gallery.get(4)).getText().startsWith("Move a piece"));
	}

	@Test
	public void aboutNamesTheApplication() throws Exception {
		Form about = open("About");
		assertEquals("Chinese Chess", ((StringItem) about.get(0)).getText());
		Phone.command(about, AppMidlet.returnCommand);
		Phone.waitForScreen(AppMidlet.mainMenu);
	}

	/**
	 * Fills the name and number fields and saves; gives the Alert if the app refused the entry, or
	 * null when another screen is current.
	 */
	static Alert saveContact(RecordListScreen contacts, Form form, String name, String number) throws Exception {
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(1)).setString(number);
		Phone.command(form, AppMidlet.saveCommand);
		return AppMidlet.currentScreen() instanceof Alert ? (Alert) AppMidlet.currentScreen() : null;
	}

	@Test
	public void contactsAreAddedEditedAndDeleted() throws Exception {
		home();
		Phone.select(AppMidlet.mainMenu, "Contacts");
		RecordListScreen contacts = (RecordListScreen) Phone.waitForScreen(RecordListScreen.class);
		assertEquals("No contacts yet: add one", contacts.getTicker().getString());
		Phone.command(contacts, AppMidlet.addContactCommand);
		Form form = (Form) Phone.waitForScreen(Form.class);
		// A blank number is refused with an alert, after which the form shows again with its
		// fields kept.
		assertEquals("Enter a number", saveContact(contacts, form, "Bo", " ").getString());
		Phone.waitForScreen(form);
		assertEquals(null, saveContact(contacts, form, "Bo", "5002"));
		Phone.waitForScreen(contacts);
		Phone.command(contacts, AppMidlet.addContactCommand);
		// A number already used by another contact is refused even under a new name.
		assertEquals("This name or number is already in the list", saveContact(contacts, form, "Al", "5002").getString());
		Phone.waitForScreen(form);
		assertEquals(null, saveContact(contacts, form, "Al", "5001"));
		Phone.waitForScreen(contacts);
		// The title counts the two entries, Al, added second, is listed first, and the empty-list
		// ticker is gone.
		assertEquals("Contacts ( 2 ) ", contacts.getTitle());
		assertEquals("Al", contacts.getString(0));
		assertEquals(null, contacts.getTicker());

		contacts.setSelectedIndex(1, true);
		// Editing reopens the same form filled with the selected contact, here Bo with 5002.
		Phone.command(contacts, AppMidlet.editCommand);
		Phone.waitForScreen(form);
		assertEquals("5002", ((TextField) form.get(1)).getString());
		// Taking another contact's number is refused when editing too; a free number is saved and
		// entryText(1, 1) then gives it.
		assertEquals("This name or number is already in the list", saveContact(contacts, form, "Bo", "5001").getString());
		Phone.waitForScreen(form);
		assertEquals(null, saveContact(contacts, form, "Bo", "5003"));
		Phone.waitForScreen(contacts);
		assertEquals("5003", contacts.entryText(1, 1));

		contacts.setSelectedIndex(0, true);
		// Deleting asks for confirmation first; yes removes Al, leaving Bo as the one contact.
		Phone.command(contacts, AppMidlet.deleteCommand);
		Alert confirm = (Alert) Phone.waitForScreen(Alert.class);
		Phone.command(confirm, AppMidlet.yesCommand);
		Phone.waitForScreen(contacts);
		assertEquals("Contacts ( 1 ) ", contacts.getTitle());
		assertEquals("Bo", contacts.getString(0));
	}
}
