/*
 * Lists the entries of record store "D", where each record holds two writeUTF strings, a name and
 * then a number, in name order because this screen is itself the RecordComparator given to
 * enumerateRecords. loadRecords fills the parallel arrays entries and recordIds so that list row
 * i, entries[i] and recordIds[i] describe the same record. commandAction routes commands from the
 * list, the edit form, the delete confirmation and the input box. saveEntry checks the form,
 * rejects a name or number already used by another record through findConflict, then adds or
 * overwrites a record built by encodeEntry. compare depends on buffer and dataInput, which exist
 * only while loadRecords runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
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
 * List of the stored name and number entries.
 */
public final class RecordListScreen extends List implements CommandListener,
        RecordComparator {

    /**
     * Holds the current delete confirmation; commandAction compares the source screen against it
     * to know that a yes or no answer is about deleting the selected entry.
     */
    static Alert alert;

    /**
     * Caps both the store size checked before adding and the row count of entries and recordIds.
     */
    private static final int MAX_RECORDS = 30;

    private static final int MAX_NAME_LEN = 30;

    private static final String STORE_NAME = "D";

    private static TextField nameField;

    private static TextField valueField;

    /**
     * Record id that saveEntry overwrites, or -1 when the form is adding a new record;
     * showEditForm sets it.
     */
    private int editRecordId;

    /**
     * Number of filled rows in entries and recordIds; indexOfKey searches only below this bound.
     */
    private int recordCount;

    /**
     * Scratch bytes for compare; created at the start of loadRecords and set to null at its end.
     */
    private byte[] buffer;

    private ByteArrayInputStream bufferInput;

    private DataInputStream dataInput;

    /**
     * name and number of all loaded entries.
     */
    private Object[/* row */][/* 0: name, 1: number */] entries = 
        new Object[MAX_RECORDS][2];

    /**
     * record id of all records.
     */
    private int[] recordIds = new int[MAX_RECORDS];

    private Form editForm;

    /**
     * constructor.
     */
    public RecordListScreen() {
        // loadRecords replaces this title with one that carries the entry count.
        super(AppMidlet.strings[20], Choice.IMPLICIT);
        this.addCommand(AppMidlet.returnCommand);
        this.addCommand(AppMidlet.addContactCommand);
        // editCommand is added unconditionally here. loadRecords removes it again through
        // updateCommands when the store is empty.
        this.addCommand(AppMidlet.editCommand);
        this.setCommandListener(this);
        this.loadRecords();
    }

    public void commandAction(final Command cmd, final Displayable disp) {
        // Input box commands are handled first and never reach handleCommonCommand or the list
        // branches.
        if (disp == AppMidlet.inputBox) {
            if (cmd == AppMidlet.returnCommand) {
                AppMidlet.returnToScreen(null, this);
            } else if (cmd == AppMidlet.sendCommand) {
                AppMidlet.onInputSubmit();
            }
            return;
        }

        // When handleCommonCommand reports the command as consumed, nothing below runs.
        if (AppMidlet.handleCommonCommand(cmd)) {
            return;
        }

        // The list is shown again first, whatever the answer; only yes deletes, picking the record
        // by the selected row's name, which findConflict keeps unique.
        if (disp == alert) {
            AppMidlet.returnToScreen(null, this);
            if (cmd == AppMidlet.yesCommand) {
                int index;
                try {
                    if ((index = indexOfKey(this.
                            getString(this.getSelectedIndex()), 0)) != -1) {
                        AppMidlet.deleteRecord(STORE_NAME, recordIds[index], true);
                    }
                } catch (RecordStoreException e) {
                }
            }
        } else if (disp == this.editForm) {
            if (cmd == AppMidlet.saveCommand) {
                this.saveEntry();
            }
        } else if (disp == this) {
            if (cmd == AppMidlet.addContactCommand) {
                final RecordStore runStore = 
                    AppMidlet.openStore(STORE_NAME, true, true);
                try {
                    // The store's record count is checked here before the form opens, and
                    // saveEntry checks it again before adding.
                    if (runStore.getNumRecords() < MAX_RECORDS) {
                        this.showEditForm(-1, null, null);
                    } else {
                        AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.
                                strings[50], AppMidlet.strings[90], 2000,
                                        false, AlertType.WARNING), null, false);
                    }
                } catch (RecordStoreNotOpenException e) {
                }
            } else if (cmd == AppMidlet.deleteCommand) {
                // Keeping the confirmation in alert lets its later yes command reach the delete
                // branch above.
                alert = AppMidlet.buildConfirm(null, AppMidlet.
                    strings[71], 12, null, this);
            } else if (cmd == AppMidlet.inviteCommand
                    || cmd == AppMidlet.savedGamesCommand) {
                // inviteCommand asks for input for the selected number, and savedGamesCommand
                // hands it to the canvas. Either one runs only when wmaEnabled is set and the SMS
                // channel is enabled.
                boolean invite = false;
                if (cmd == AppMidlet.inviteCommand) {
                    invite = true;
                }
                if (AppMidlet.wmaEnabled) {
                    if (AppMidlet.smsHandler.isEnabled()) {
                        if (invite) {
                            this.launchSelected(true);
                        } else {
                            this.launchSelected(false);
                        }
                    }
                } else {
                    AppMidlet.showStatus(1, null, 0);
                }
            } else if (cmd == AppMidlet.editCommand) {
                // Names are unique, so looking up the row's text among the names finds the record
                // id and number to edit.
                final String selected = this.getString(this.getSelectedIndex());
                final int index = indexOfKey(selected, 0);
                final String value = this.entries[index][1].toString();
                this.showEditForm(this.recordIds[index], selected, value);
            }
        }
    }

    /**
     * @param data1
     *            byte[]
     * @param data2
     *            byte[]
     * @return int
     */
    public int compare(final byte[] data1, final byte[] data2) {
        // Both records are decoded through the one shared buffer, and only their first UTF string,
        // the name, is compared; for example "Ann" against "Bob" gives a negative result and so
        // PRECEDES. A read failure counts as EQUIVALENT.
        try {
            String key1;
            System.arraycopy(data1, 0, this.buffer, 0, data1.length);
            this.dataInput.reset();
            key1 = this.dataInput.readUTF();

            System.arraycopy(data2, 0, this.buffer, 0, data2.length);
            this.dataInput.reset();

            final int /* comparation result */result = 
                key1.compareTo(this.dataInput.readUTF());
            if (result == 0) {
                return RecordComparator.EQUIVALENT;
            } else if (result < 0) {
                return RecordComparator.PRECEDES;
            } else {
                return RecordComparator.FOLLOWS;
            }
        } catch (IOException ioe) {
            return RecordComparator.EQUIVALENT;
        }
    }

    /**
     * encode a entry into byte[].
     * 
     * @param key1
     *            String
     * @param value
     *            String
     * @return byte[]
     */
    static byte[] encodeEntry(final String key1, final String value) {
        // The layout is name then value, each as a two-byte length followed by modified UTF-8, so
        // "Al" and "12" give eight bytes; an IOException gives null.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);
        try {
            out.writeUTF(key1);
            out.writeUTF(value);
            return buffer.toByteArray();
        } catch (IOException ioe) {
            AppMidlet.logError(ioe);
            return null;
        } finally {
            try {
                out.close();
            } catch (IOException ex) {
            }
            try {
                buffer.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * @param key1
     *            String
     * @param entryIndex
     *            int
     * @return int
     */
    final int indexOfKey(final String key1, final int entryIndex) {
        // entryIndex 0 searches names and 1 searches numbers; any index of two or more, or a null
        // key, gives -1. The search runs from the last filled row down, so the highest matching
        // row wins.
        if (key1 == null || entryIndex >= this.entries[0].length) {
            return -1;
        }
        for (int i = this.recordCount - 1; i >= 0; i--) {
            if (key1.equals(this.entries[i][entryIndex])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param entryIndex
     *            int
     * @param row
     *            int
     * @return String
     */
    final String entryText(final int entryIndex, final int row) {
        // Takes the column first and the row second, the reverse of the entries indexing.
        return this.entries[row][entryIndex].toString();
    }

    /**
     * @param key1
     *            String
     * @param value
     *            String
     * @param recIndex
     *            int
     * @return 0 on a name conflict, 1 on a value conflict, -1 if none
     */
    private int findConflict(final String key1, final String value,
            final int recIndex) {
        // The name is tested before the number, so when both clash the result is 0.
        final int nameIndex = indexOfKey(key1, 0);
        final int valueIndex = indexOfKey(value, 1);

        if (recIndex == -1) { // add new record
            if (nameIndex != -1) {
                return 0;
            } else if (valueIndex != -1) {
                return 1;
            }
        } else { // edit existing record

            // A match on the record being edited is not a conflict: editing record 7 and keeping
            // its name finds recordIds[nameIndex] equal to 7 and moves on.
            if (nameIndex != -1 && this.recordIds[nameIndex] != recIndex) {
                return 0;
            } else if (valueIndex != -1 
                    && this.recordIds[valueIndex] != recIndex) {
                return 1;
            }
        }

        return -1;
    }

    /**
     * use the value of the selected entry.
     * @param invite boolean
     */
    private void launchSelected(final boolean invite) {
        // pendingValue is set only when the row is found, but pendingAction is set to 1 in every
        // case.
        final int index = this.indexOfKey(this.getString(this.getSelectedIndex()), 0);
        if (index != -1) {
            AppMidlet.pendingValue = this.entries[index][1].toString();
        }
        AppMidlet.pendingAction = 1;
        if (invite) {
            // The invite path clears pendingData and sets pendingId to -1 before opening the input
            // box, with this list as the screen to return to.
            AppMidlet.pendingData = null;
            AppMidlet.pendingId = -1;
            AppMidlet.showInput(this);
        } else {
            // Without invite the number goes to the canvas registered as "A", which reloads its
            // own records.
            final ChessCanvas canvas = (ChessCanvas) AppMidlet.getScreen("A");
            canvas.loadRecords(null, true);
        }
    }

    /**
     * load all records into the list.
     */
    final void loadRecords() {
        // Records are read here through tmpbytes, while compare reads through the separate buffer
        // and dataInput set up below, so the two never share a stream.
        final byte[] tmpbytes = new byte[600];
        final ByteArrayInputStream tmpIn = new ByteArrayInputStream(tmpbytes,
                0, tmpbytes.length);
        final DataInputStream dataIn = new DataInputStream(tmpIn);
        this.buffer = new byte[600];
        this.bufferInput = new ByteArrayInputStream(this.buffer);
        this.dataInput = new DataInputStream(this.bufferInput);
        try {
            final RecordStore runStore = AppMidlet.openStore(STORE_NAME, true,
                    true);
            byte[] recordData;
            int recordID;

            // No filter, this object as comparator for name order, and no live updates, so later
            // store changes show only after another loadRecords.
            final RecordEnumeration re = runStore.enumerateRecords(null, this,
                    false);
            // Existing rows and the count are reset so a reload replaces the list rather than
            // appending to it.
            this.deleteAll();
            this.recordCount = 0;
            while (re.hasNextElement()) {
                recordID = re.nextRecordId();
                recordData = runStore.getRecord(recordID);
                // Each record is copied to the start of tmpbytes and the stream rewound; bytes
                // left from a longer earlier record do no harm because readUTF reads by its length
                // prefix.
                System.arraycopy(recordData, 0, tmpbytes, 0, recordData.length);
                // A record that fails to decode is skipped: recordCount does not advance, so the
                // next record reuses that slot.
                try {
                    dataIn.reset();
                    this.entries[this.recordCount][0] = dataIn.readUTF();
                    this.entries[this.recordCount][1] = dataIn.readUTF();
                    this.append(this.entries[this.recordCount][0].toString(), null);
                    this.recordIds[this.recordCount] = recordID;
                    this.recordCount++;
                } catch (IOException ioe) {
                }
            }

            // With three entries the title becomes the base title followed by " ( 3 ) ".
            final StringBuffer title = new StringBuffer(AppMidlet.strings[20]);
            title.append(" ( ");
            title.append(this.recordCount);
            title.append(" ) ");
            this.setTitle(title.toString());

            // clear other record buffers
            for (int i = MAX_RECORDS - 1; i > this.recordCount; i--) {
                for (int j = 0; j < this.entries[i].length; j++) {
                    this.entries[i][j] = null;
                }
            }
            // Commands are synced to the final count, which removes the row commands again when
            // the store is empty.
            this.updateCommands();
        } catch (RecordStoreException rse) {
        } finally {
            try {
                dataIn.close();
            } catch (IOException ex) {
            }
            try {
                tmpIn.close();
            } catch (IOException ex) {
            }
            // The comparator streams are closed and set to null, so compare can run only during
            // the next loadRecords.
            try {
                this.dataInput.close();
                this.dataInput = null;
            } catch (IOException ex) {
            }
            try {
                this.bufferInput.close();
                this.bufferInput = null;
            } catch (IOException ex) {
            }
            this.buffer = null;
        }
        Ticker ticker = null;
        // The ticker message appears only on an empty list; setting null removes a ticker left
        // from an earlier load.
        if (this.size() == 0) {
            ticker = new Ticker(AppMidlet.strings[69]);
        }
        this.setTicker(ticker);
    }

    /**
     * Update the commands.
     */
    private void updateCommands() {
        // Row commands exist only while rows exist. editCommand becomes the select command, so
        // choosing a row opens it for editing.
        if (this.recordCount > 0) {
            // Row commands exist only while rows exist; making editCommand the select command
            // means choosing a row opens it for editing.
            this.addCommand(AppMidlet.editCommand);
            this.addCommand(AppMidlet.inviteCommand);
            this.addCommand(AppMidlet.savedGamesCommand);
            this.addCommand(AppMidlet.deleteCommand);
            this.setSelectCommand(AppMidlet.editCommand);
        } else {
            this.removeCommand(AppMidlet.editCommand);
            this.removeCommand(AppMidlet.inviteCommand);
            this.removeCommand(AppMidlet.savedGamesCommand);
            this.removeCommand(AppMidlet.deleteCommand);
        }
    }

    /**
     * Save the edited entry.
     */
    private void saveEntry() {
        // Both fields are trimmed, and an empty name or number is rejected with its own message
        // before the store is opened.
        final String name = nameField.getString().trim();
        final String value = valueField.getString().trim();

        if (name.length() == 0) {
            AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[50],
                    AppMidlet.strings[82], 2000, false, AlertType.WARNING),
                    null, false);
            return;
        } else if (value.length() == 0) {
            AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[50],
                    AppMidlet.strings[161], 2000, false, AlertType.WARNING),
                    null, false);
            return;
        }
        final RecordStore rs = AppMidlet.openStore(STORE_NAME, true, true);
        byte[] data;
        try {
            if (this.editRecordId == -1) { // add new

                // Capacity is checked against the store's own record count, not against
                // recordCount.
                if (rs.getNumRecords() < MAX_RECORDS) {
                    if (this.findConflict(name, value, -1) != -1) {
                        AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.
                                strings[50], AppMidlet.strings[83], 2000, false,
                                AlertType.WARNING), null, false);
                    } else {
                        data = encodeEntry(name, value);
                        rs.addRecord(data, 0, data.length);
                        AppMidlet.popScreen(null);
                    }
                } else { // overflow
                    AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.
                            strings[50], AppMidlet.strings[90], 2000, false,
                            AlertType.WARNING), null, false);
                }
            } else { // edit existing

                if (this.findConflict(name, value, 
                    this.editRecordId) != -1) {
                    AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.
                            strings[50], AppMidlet.strings[83], 2000, false,
                            AlertType.WARNING), null, false);
                } else {
                    data = encodeEntry(name, value);
                    // setRecord overwrites the record in place, so its record id stays the same.
                    rs.setRecord(this.editRecordId, data, 0, data.length);
                    AppMidlet.popScreen(null);
                }
            }
        } catch (RecordStoreFullException rse) {
            // A full store gets a save error message; any other RecordStoreException is ignored.
            AppMidlet.showSaveError(STORE_NAME, null);
        } catch (RecordStoreException rse) {
        }
    }

    /**
     * @param recordId
     *            int
     * @param name
     *            String
     * @param value
     *            String
     */
    private void showEditForm(final int recordId, final String name,
            final String value) {

        // The form and both static fields are built once and reused for every add and edit.
        if (this.editForm == null) {
            this.editForm = new Form(AppMidlet.strings[66]);

            // Each label is built as '*' plus the text plus ':'; both fields accept at most
            // MAX_NAME_LEN characters, and the number field uses the PHONENUMBER constraint.
            nameField = new TextField(new StringBuffer().append('*').append(
                    AppMidlet.strings[23]).append(':').toString(),
                    AppMidlet.strings[131], MAX_NAME_LEN, TextField.ANY);
            valueField = new TextField(new StringBuffer().append('*').append(
                    AppMidlet.strings[51]).append(':').toString(),
                    AppMidlet.strings[131], MAX_NAME_LEN, TextField.PHONENUMBER);
            this.editForm.append(nameField);
            this.editForm.append(valueField);
            this.editForm.addCommand(AppMidlet.returnCommand);
            this.editForm.addCommand(AppMidlet.saveCommand);
            this.editForm.setCommandListener(this);
        }
        // A null name or value shows the same placeholder text the fields were created with, so an
        // add starts from that text.
        nameField.setString(name == null ? AppMidlet.strings[131] : name);
        valueField.setString(value == null ? AppMidlet.strings[131] : value);
        // The target record is set before the form is shown, so saveEntry knows whether to add or
        // to overwrite.
        this.editRecordId = recordId;
        AppMidlet.showScreen(null, this.editForm, true);
    }
}
