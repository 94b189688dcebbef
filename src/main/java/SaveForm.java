import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class SaveForm extends Form implements CommandListener {
	StringItem infoItem;
	ChoiceGroup answerChoice;
	TextField nameField;
	String gameName;
	private byte[] savedData;
	int channel;
	int side;
	private Command ignoreCommand = new Command(AppMidlet.strings[26], Command.CANCEL, 4);

	public SaveForm() {
		super(AppMidlet.strings[63]);

		try {
			infoItem = new StringItem(AppMidlet.strings[10], null);
			infoItem.setLayout(Item.LAYOUT_BOTTOM);

			// answer selector
			answerChoice = new ChoiceGroup(AppMidlet.strings[28], Choice.EXCLUSIVE);
			answerChoice.append(AppMidlet.strings[24], null);
			answerChoice.append(AppMidlet.strings[25], null);

			this.append(answerChoice);

			// editable text box
			nameField = new TextField("(" + ' ' + AppMidlet.strings[10] + ' ' + ")" + ':', null, 100, TextField.ANY);
			this.append(nameField);

			// store and close the editor
			this.addCommand(AppMidlet.sendCommand);
			this.setCommandListener(this);
		} catch (Exception e) {
			AppMidlet.logError(e);
		}
	}

	final void setup(int channel, String title, byte[] data, String text, int side) {
		nameField.setString(AppMidlet.strings[131]);

		this.channel = channel;
		this.savedData = data;
		gameName = title;
		this.side = side;

		// select accept as default
		answerChoice.setSelectedIndex(0, true);

		setTitle(title);

		// The answer selector sits at index 0 unless the info item was inserted above it, so this
		// test tells whether the info item is currently shown.
		boolean present = this.get(0).equals(infoItem);
		// A blank or whitespace-only text removes the info row instead of showing an empty one.
		if (text != null && text.trim().length() > 0) {
			infoItem.setText(text);
			if (!present) {
				this.insert(0, infoItem);
			}
		} else {
			if (present) {
				this.delete(0);
			}
		}

		// Channels 0 and 2 offer no ignore command; every other channel gets one. The command is
		// added or removed on each call because the form is reused.
		if (channel == 0 || channel == 2) {
			this.removeCommand(ignoreCommand);
		} else {
			this.addCommand(ignoreCommand);
		}

		return;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == ignoreCommand) {
			AppMidlet.returnToScreen(null, AppMidlet.mainMenu);
			return;
		}

		// check if close with confirmation
		else if (c == AppMidlet.sendCommand) {
			// The first choice means confirmed; setup resets the choice to it on every call.
			boolean confirmed = (answerChoice.getSelectedIndex() == 0); //mandatory choice
			// Only a confirmed save with count at least 1 is refused with a warning; all other
			// cases send the result.
			if (AppMidlet.count < 1 || !confirmed) {
				AppMidlet.sendResult(channel, gameName, confirmed, nameField.getString(), side);
				return;
			}

			Alert alert;
			// remind user about exit condition not satisfied
			Displayable target = channel == 2 ? AppMidlet.netHandler : AppMidlet.mainMenu;
			alert = AppMidlet.buildAlert(AppMidlet.strings[50], AppMidlet.strings[116], Alert.FOREVER, false, AlertType.WARNING);
			AppMidlet.returnToScreen(alert, target);
			return;
		}
	}

	/**
	 * The id argument becomes the board id, while the side stored by setup becomes the side.
	 */
	final void finishSave(int id, boolean apply) {
		if (apply) {
			GameState theBoard = null;
			if (savedData == null) {
				theBoard = new GameState(id, this.side, false, this.channel, GameState.OTHER_TURN, gameName, null);
			} else {
				// Saved data is read and rotated first, so the fields set below override whatever
				// the stored state held.
				theBoard = GameState.readState(-1, savedData);
				GameState.rotateBoard(theBoard);
				theBoard.id = id;
				theBoard.side = this.side;
				theBoard.type = channel;
				theBoard.label = gameName;
			}

			// start game
			ChessCanvas game = (ChessCanvas) AppMidlet.getScreen("A");
			game.startGame(0, theBoard, true);

			Alert finish = null;
			// Types 0 and 2 return to the game, others to the main menu; the game screen is shown
			// afterwards either way.
			if (theBoard.type == 2 || theBoard.type == 0) {
				AppMidlet.returnToScreen(finish, game);
			} else {
				AppMidlet.returnToScreen(finish, AppMidlet.mainMenu);
			}

			AppMidlet.showScreen(null, game, true);

		} else {
			if (channel == 2) {
				AppMidlet.returnToScreen(null, AppMidlet.netHandler);
			} else {
				AppMidlet.returnToScreen(null, AppMidlet.mainMenu);
			}
		}
	}
}
