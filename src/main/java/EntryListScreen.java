/*
 * Shows the name/value entries of record store "D" as an implicit list sorted by name, with the
 * class itself as the record comparator. loadEntries reads every record into the parallel arrays
 * entries and recordIds and appends the names in the same order. commandAction later finds the
 * selected entry again by its name through findIndex. Adding and editing go through a shared form:
 * saveEntry validates the fields, rejects a name or value used by another entry, and writes with
 * addRecord or setRecord depending on editRecordId. Invite copies the chosen value into
 * AppMidlet.pendingValue before it opens the shared input box.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * List of stored name/value entries kept in the record store "D".
 */
public final class EntryListScreen extends List implements CommandListener, RecordComparator {

	/**
	 * Built on first use by showEditForm and reused after that.
	 */
	private Form form;
	
	static Alert infoAlert;
	/**
	 * Static, so every instance of this screen shares them.
	 */
	private static TextField nameField;
	private static TextField valueField;
	
	/** sort buffer, only valid while entries are loaded */
	private byte[] buffer;
	
	/**
	 * Read through dataInput by compare; loadEntries creates them and releases them again.
	 */
	private ByteArrayInputStream bufferInput;
	private DataInputStream dataInput;
	
	/**
	 * Record id being edited, or -1 while adding a new entry; showEditForm sets it and saveEntry
	 * reads it.
	 */
	private int editRecordId;	
	private int count;
	/**
	 * The capacity of 30 matches the record limit checked before each add. For each i below count,
	 * entries[i] is {name, value} and recordIds[i] is its record id.
	 */
	private Object[][] entries = new Object[ 30 ][ 2 ];
	private int[] recordIds = new int[ 30 ];

	public EntryListScreen() {
		super(AppMidlet.strings[ 20 ], List.IMPLICIT);
		
		this.addCommand(AppMidlet.returnCommand);
		
		this.addCommand(AppMidlet.addContactCommand);
		
		this.addCommand(AppMidlet.editCommand);
		
		this.setCommandListener(this);
		
		// editCommand was added above, and updateCommands removes it again when the store is
		// empty.
		this.loadEntries();
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Commands from the shared input box are handled first; commands on it other than return
		// and send do nothing.
		if (displayable == AppMidlet.inputBox) {
			if (command == AppMidlet.returnCommand) {
				AppMidlet.returnToScreen((Alert) null, (Displayable) this);
				
				return;
			}
			
			if (command == AppMidlet.sendCommand) {
				AppMidlet.onInputSubmit();
				
				return;
			}
		} else if (AppMidlet.handleCommonCommand(command)) {
			return;
		} else if (displayable == infoAlert) {
			// The list is shown again whatever the answer. Only yes deletes, and the record is
			// found by the selected name because saveEntry keeps names unique among entries.
			AppMidlet.returnToScreen((Alert) null, (Displayable) this);
			
			if (command == AppMidlet.yesCommand) {
				int index;
				
				try {
					if ((index = this.findIndex(this.getString(this.getSelectedIndex()), 0)) != -1) AppMidlet.deleteRecord("D", recordIds[ index ], true);
				} catch (RecordStoreException rse) {}				
			}
		} else if (displayable == form) {
			if (command == AppMidlet.saveCommand) {
				this.saveEntry();			
			}
		} else if (displayable == this) {
			if (command == AppMidlet.addContactCommand) {
				RecordStore store = AppMidlet.openStore("D", true, true);
				
				try {
					// The limit is checked here before the form opens, and it is checked again in
					// saveEntry.
					if (store.getNumRecords() < 30) {
						this.showEditForm(-1, null, null);
					} else {
						AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[ 50 ],
								AppMidlet.strings[ 90 ], 2000, false, AlertType.WARNING), null, false);
					}
				} catch (RecordStoreNotOpenException rsnoe) {}
			} else if (command == AppMidlet.deleteCommand) {
				// Kept in infoAlert so that the answer is recognised by the branch above.
				infoAlert = AppMidlet.buildConfirm(null, AppMidlet.strings[ 71 ], 12, null, this);
			} else if (command == AppMidlet.inviteCommand || command == AppMidlet.savedGamesCommand) {
				// Only inviteCommand goes on to selectEntry; the alternative shows a warning alert
				// instead.
				final boolean select = (command == AppMidlet.inviteCommand);
				
				// Nothing happens when messaging is available but the handler is not enabled; when
				// messaging is unavailable, a status message is shown instead.
				if (AppMidlet.wmaEnabled) {
					if (AppMidlet.smsHandler.isEnabled()) {
						if (select) this.selectEntry(true);
						else AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[ 50 ],
								AppMidlet.strings[ 115 ], -2, false, AlertType.WARNING), null, true);
					}
				} else AppMidlet.showStatus(1, null, 0);
			} else if (command == AppMidlet.editCommand) {
				String entryName;
				int index;
				
				// The list shows exactly the loaded names, so the selected one maps back to its
				// entries slot; a duplicate name resolves to the last slot.
				entryName = this.getString(this.getSelectedIndex());
				
				index = this.findIndex(entryName, 0);
				
				this.showEditForm(recordIds[ index ], entryName, this.entries[ index ][ 1 ].toString());			
			}
		}
	}

	/**
	 * Orders records by their first UTF field (the entry name).
	 */
	public final int compare(byte[] rec1, byte[] rec2) {
		try {
			// Each record is copied to the start of buffer and dataInput is rewound, so readUTF
			// starts at offset 0. Bytes left from a longer record do not matter, because readUTF
			// reads the stored length first. A record over 600 bytes makes arraycopy throw.
			System.arraycopy(rec1, 0, this.buffer, 0, rec1.length);
			
			this.dataInput.reset();
			
			String entry1Value = this.dataInput.readUTF();
						
			System.arraycopy(rec2, 0, this.buffer, 0, rec2.length);
			
			this.dataInput.reset();
			
			String entry2Value = this.dataInput.readUTF();
			
			// String.compareTo orders by UTF-16 code unit, so upper-case names sort before
			// lower-case ones.
			int compare = entry1Value.compareTo(entry2Value);
			
			if (compare == 0) return EQUIVALENT;
			
			if (compare < 0) return PRECEDES;
			
			return FOLLOWS;
		} catch (IOException ioe) {} 
		
		// An unreadable record compares as equal instead of stopping the sort.
		return EQUIVALENT;
	}

	/**
	 * 
	 * @param name
	 * @param value
	 * @return encoded record or null if error occurred
	 */
	static final byte[] encodeEntry(String name, String value) {
		// Layout: the name, then the value, each as a length-prefixed modified UTF-8 string, which
		// is what loadEntries and compare read back.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		
		try {
			dout.writeUTF(name);
			dout.writeUTF(value);
			
			return bout.toByteArray();
		} catch (IOException ex) {
			AppMidlet.logError(ex);
		} finally { 
			try {
				dout.close();
			} catch (IOException ioe) {}
			
			try {
				bout.close();
			} catch (IOException ioe) {}
		}
		
		return null;
	}

	/**
	 * Searches the loaded entries from the last one backwards.
	 * @param value
	 * @param fieldIndex 0 for the name, 1 for the value
	 * @return entry index or -1 if not found
	 */
	final int findIndex(String value, int fieldIndex) {
		if (value == null || fieldIndex >= 2) return -1;
		
		// The loop runs from count - 1 downwards, so with duplicates the last loaded entry wins.
		// Slots at or above count are never looked at.
		for (int size = this.count - 1; size >= 0; --size) {
			if (value.equals(this.entries[ size ][ fieldIndex ])) return size;
		}
	
		return -1;
	}

	final String getEntryField(int fieldIndex, int index) {
		// The argument order is field first, then entry index.
		return this.entries[ index ][ fieldIndex ].toString();
	}

	/**
	 * @return 0 if the name is taken by another record, 1 if the value is, -1 otherwise
	 */
	private final int findConflict(String name, String value, int editRecordId) {
		int nameIndex, valueIndex;		
		
		// Example: editing record 7 with its own unchanged name finds record 7, which is no
		// conflict, while a new entry whose value matches another gives 1. The name is checked
		// first, so a clash on both gives 0. Only the loaded entries are checked, not the store.
		nameIndex = this.findIndex(name, 0);		
		valueIndex = this.findIndex(value, 1);		
		
		if (editRecordId == -1) {
			if (nameIndex != -1) return 0;
			
			if (valueIndex != -1) return 1;
		} else {
			if (nameIndex != -1 && this.recordIds[ nameIndex ] != editRecordId) return 0;		
	
			if (valueIndex != -1 && this.recordIds[ valueIndex ] != editRecordId) return 1;
		}
		
		return -1;
	}

	private final void selectEntry(boolean safe) {
		int index;

		if ((index = this.findIndex(this.getString(this.getSelectedIndex()), 0)) != -1) {
			// pendingValue keeps its earlier content when the selected name is not found.
			AppMidlet.pendingValue = this.entries[ index ][ 1 ].toString();
		}

		AppMidlet.pendingAction = 1;

		// With safe set, the pending data is reset and the input box opens with this screen as its
		// listener, so its commands come back to commandAction.
		if (safe) {			
			AppMidlet.pendingData = null;			
			AppMidlet.pendingId = -1;

			AppMidlet.showInput((CommandListener) this);
		} else ((ChessCanvas) AppMidlet.getScreen("A")).loadRecords(null, true);
	}

	final void loadEntries() {
		RecordStore store;
		RecordEnumeration enumeration;
		int recordId;
		byte[] record;
		
		// Records are read through this local 600-byte buffer. The separate buffer fields serve
		// compare and must exist before enumerateRecords sorts.
		final byte[] readBuffer = new byte[ 600 ];
		final ByteArrayInputStream readInput = new ByteArrayInputStream(readBuffer, 0, readBuffer.length);
		final DataInputStream recordInput = new DataInputStream(readInput);
		
		this.buffer = new byte[ 600 ];
		this.bufferInput = new ByteArrayInputStream(this.buffer);
		this.dataInput = new DataInputStream(this.bufferInput);
		
		try {
			// Passing this as the comparator returns the records in name order. With keepUpdated
			// false, later store changes need another loadEntries call.
			enumeration = (store = AppMidlet.openStore("D", true, true)).enumerateRecords(null, this, false);
			
			this.deleteAll();
			
			this.count = 0;
			
			while (enumeration.hasNextElement()) {				
				recordId = enumeration.nextRecordId();
				
				// reset rewinds to the start of readBuffer for each record. A record that fails to
				// parse is skipped without advancing count, which keeps list positions and entries
				// in step.
				System.arraycopy(record = store.getRecord(recordId), 0, readBuffer, 0, record.length);
				
				try {
					recordInput.reset();
					this.entries[ this.count ][ 0 ] = recordInput.readUTF();
					this.entries[ this.count ][ 1 ] = recordInput.readUTF();
				
					this.append(this.entries[ this.count ][ 0 ].toString(), null);
					
					this.recordIds[ this.count++ ] = recordId;
				} catch (IOException ioe) {}
			}
			
			final StringBuffer title; 
			
			// Example: with 3 entries, the title reads the base title followed by " ( 3 ) ".
			this.setTitle((title = new StringBuffer( AppMidlet.strings[ 20 ] )).append(" ( ").append(this.count).append(" ) ").toString());
			
			// Drops references left by an earlier, longer load in the slots above count.
			for (int clear = 29; clear > this.count; --clear) {
				for (int clearIndex = 0; clearIndex < this.entries[ clear ].length; ++clearIndex) {
					this.entries[ clear ][ clearIndex ] = null;
				}
			}
			
			this.updateCommands();		
		} catch (RecordStoreException ex) {
		} finally {
			try {
				recordInput.close();
			} catch (IOException ioe) { }
			
			try {
				readInput.close();
			} catch (IOException ioe) { }
			
			try {
				// The comparator buffers are released here, so compare only works during this
				// call.
				this.dataInput.close();
				
				this.dataInput = null;
			} catch (IOException ioe) { }
			
			try {
				this.bufferInput.close();
				
				this.bufferInput = null;
			} catch (IOException ioe) { }
			
			this.buffer = null;
		} 
			
		Ticker ticker = null;
		
		// A ticker shows only for an empty list; passing null removes an earlier one.
		if (this.size() == 0) ticker = new Ticker( AppMidlet.strings[ 69 ] );

		this.setTicker(ticker);
	}

	/**
	 * Offers the entry commands only while the list has entries.
	 */
	private final void updateCommands() {
		if (this.count > 0) {						
			this.addCommand(AppMidlet.editCommand);
			this.addCommand(AppMidlet.inviteCommand);
			this.addCommand(AppMidlet.savedGamesCommand);
			this.addCommand(AppMidlet.deleteCommand);
			
			// The select key then opens the selected entry for editing.
			this.setSelectCommand(AppMidlet.editCommand);
		} else {
			this.removeCommand(AppMidlet.editCommand);
			this.removeCommand(AppMidlet.inviteCommand);
			this.removeCommand(AppMidlet.savedGamesCommand);
			this.removeCommand(AppMidlet.deleteCommand);
		}
	}

	private final void saveEntry() {
		String name, value;		
		
		// Both fields are trimmed, so input made only of whitespace counts as empty.
		name = nameField.getString().trim();
		
		value = valueField.getString().trim();
		
		if (name.length() == 0) {
			AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[ 50 ],
			AppMidlet.strings[ 82 ], 2000, false, AlertType.WARNING), null, false);
			
			return;
		}
		
		if (value.length() == 0) {
			AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[ 50 ],
					AppMidlet.strings[ 161 ], 2000, false, AlertType.WARNING), null, false);
		
			return;
		}
		
		RecordStore store = AppMidlet.openStore("D", true, true);
		byte[] entryRecord;
		
		try {
			// Conflicts are checked against the loaded entries, not against the store.
			if (this.editRecordId == -1) {			
				if (store.getNumRecords() < 30) {
					if (this.findConflict(name, value, -1) != -1) AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[ 50 ],
					AppMidlet.strings[ 83 ], 2000, false, AlertType.WARNING), null, false);
					else {
						store.addRecord(entryRecord = encodeEntry(name, value), 0, entryRecord.length);
					
						AppMidlet.popScreen((Alert) null);
					}
				} else {
					AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[ 50 ],
							AppMidlet.strings[ 90 ], 2000, false, AlertType.WARNING), null, false);
				}
			} else {
				if (this.findConflict(name, value, this.editRecordId) != -1) AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[ 50 ],
						AppMidlet.strings[ 83 ], 2000, false, AlertType.WARNING), null, false);
				else {
					store.setRecord(this.editRecordId, entryRecord = encodeEntry(name, value), 0, entryRecord.length);
										
					AppMidlet.popScreen((Alert) null);
				}
			}
		} catch (RecordStoreFullException rsfe) {
			AppMidlet.showSaveError("D", (String) null);
		} catch (RecordStoreException rse) {
		}
	}
	
	/**
	 * Shows the entry form; a recordId of -1 adds a new entry.
	 */
	private final void showEditForm(int recordId, String name, String value) {
		// Built once; later calls only reset the field text and editRecordId.
		if (this.form == null) {
			this.form = new Form( AppMidlet.strings[ 66 ] );
			
			// The name takes at most 10 characters of any kind; the value takes at most 250 under
			// the phone number constraint.
			nameField = new TextField(new StringBuffer( "*" ).append(AppMidlet.strings[ 23 ]).append(':').toString(), AppMidlet.strings[ 131 ], 10, TextField.ANY);
			
			valueField = new TextField(new StringBuffer( "*" ).append(AppMidlet.strings[ 51 ]).append(':').toString(), AppMidlet.strings[ 131 ], 250, TextField.PHONENUMBER);
			
			this.form.append(nameField);
			this.form.append(valueField);
			
			this.form.addCommand(AppMidlet.returnCommand);
			this.form.addCommand(AppMidlet.saveCommand);
					
			this.form.setCommandListener(this);
		}
		
		// A null argument means a new entry, which starts with strings[131] as its text.
		nameField.setString(name == null ? AppMidlet.strings[ 131 ] : name);
		
		valueField.setString(value == null ? AppMidlet.strings[ 131 ] : value);		
	
		this.editRecordId = recordId;
		
		AppMidlet.showScreen(null, this.form, true);
	}
}
