import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * This is the board canvas for one game and for the record browser. As a RecordFilter it accepts
 * only records whose first int equals expectedHash.
 */
public final class ChessCanvas extends Canvas implements CommandListener, RecordFilter {

    /*
     * Board copies and key codes
     */

    private final byte[] boardBackup = new byte[64];
    /**
     * These are three separate board copies. updateMoveMarkers restores from boardBackup,
     * checkForMate from boardScratch, and restoreSnapshot from boardSnapshot.
     * checkForMate runs inside applyMove after the snapshot, so sharing one buffer would lose
     * the position restoreSnapshot needs.
     */
    private final byte[] boardScratch = new byte[64];
    private final byte[] boardSnapshot = new byte[64];
    /**
     * Index i holds the key code for digit i, and handleNumberKey uses that index as the move
     * number.
     */
    private final int[] digitKeyCodes = new int[] {
        Canvas.KEY_NUM0,
        Canvas.KEY_NUM1,
        Canvas.KEY_NUM2,
        Canvas.KEY_NUM3,
        Canvas.KEY_NUM4,
        Canvas.KEY_NUM5,
        Canvas.KEY_NUM6,
        Canvas.KEY_NUM7,
        Canvas.KEY_NUM8,
        Canvas.KEY_NUM9
    };

    /* Color schemes for the sides: highlight, fill and shadow shades */
    static final int[][] colorSchemes = new int[][] {
        new int[] {-13525811, -16751972, -16764574},
        new int[] {-6501120, -10314752, -13540864},
        new int[] {-12958, -25600, -3317248},
        new int[] {-5532980, -6390348, -7242839},
        new int[] {-52943, -3329743, -6541007}
    };

    /* Localized UI color labels paired with {@link #colorSchemes}. */
    static final String[] colorNames = new String[] {
        AppMidlet.strings[42],
        AppMidlet.strings[41],
        AppMidlet.strings[43],
        AppMidlet.strings[138],
        AppMidlet.strings[40]
    };

    /**
     * Initial board stored as alternating {@code squareIndex, pieceCode} pairs.
     */
    public static final byte[] defaultBoard = new byte[] {
        0,  4,   1,  3,   2,  2,   3,  1,   4,  0,
        5,  1,   6,  2,   7,  3,   8,  4,  19,  5,
        25, 5,  27, 6,  29, 6,  31, 6,  33, 6,
        35, 6,  54, 14,  56,  14,  58,  14,  60,  14,
        62, 14,  64, 13,  70,  13,  81,  12,  82,  11,
        83, 10,  84,  9,  85,  8,  86,  9,  87,  10,
        88, 11,  89, 12
    };

    /** Translucent overlay drawn over the board while a prompt is shown */
    private int[] backBuffer;
    /** Pixels of the cursor frame */
    private int[] cursorPixels;
    /** Combined set of piece sprites pulled from the application bundle */
    private Image pieceSheet;
    /** Digit sprites used to number the candidate moves */
    private Image digitSheet;
    /** Prerendered grid artwork cached for reuse between repaints */
    private Image boardImage;
    /** Message icons shown in the status bar */
    private Image messageIcons;

    /*
     * Screens and shared commands
     */

    /** Text box for entering messages */
    private static TextBox messageInput;
    /** Text field of the result form */
    private static TextField valueField;
    /** Menu with history, settings and actions */
    private List mainMenu;
    /** Options list of the record browser */
    private List optionsMenu;
    /** Form for color scheme selection */
    static Form colorForm;
    /** Form shown when a game has ended */
    static Form saveForm;
    /**
     * The game details form, rebuilt every time its options entry is chosen.
     */
    private Form infoForm;
    /** Chooser for the first side's color scheme */
    static ChoiceGroup firstColorChoice;
    /** Chooser for the second side's color scheme */
    static ChoiceGroup secondColorChoice;
    /** Yes/no choice of the result form */
    static ChoiceGroup saveChoice;
    /**
     * The delete prompt from the options list. Its yes command deletes this game's record.
     */
    private Alert confirmAlert;
    /** Prompt asking about the stored record of a finished game */
    private Alert recordAlert;
    /** Prompt built by {@link #showAlert} */
    private Alert commandAlert;
    /** Placeholder item that references the just-finished game */
    private StringItem saveMessage;
    /** Link item showing the "H" setting */
    private StringItem firstSideStatus;
    /** Link item showing the "G" setting */
    private StringItem secondSideStatus;

    /*
     * Drawing
     */

    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /*
     * Layout and geometry calculations
     */

    private final int[] scratchXY = new int[3];
    /**
     * The distance between board rows: (canvas height minus status bar) / 10.
     */
    private int rowHeight;
    /**
     * This is subtracted from a cell's y to place the 10-pixel move dot.
     */
    private int offsetY;
    /* Layout boundary definitions in absolute screen space */
    private int cellWidth;
    /**
     * Half of cellWidth. It is also part of boardLeft.
     */
    private int offsetX;
    /**
     * The screen x of column 0. The grid image and cellScreenPos both start here.
     */
    private int boardLeft;
    private int boardTop;

    /**
     * [0] left edge and [2] width of the gap between the status labels, [1] top of the status bar,
     * [3] status bar height.
     */
    int[] layoutInsets = new int[4];

    /*
     * Runtime board and session state
     */

    /* Count of valid targets for the currently selected piece */
    int legalMoveCount;
    /* Previous tally of side one moves used for edge detection */
    static int previousMoveCount;
    /* Moves listed for side one */
    static final Vector sideOneMoves = new Vector();
    /* Moves listed for side two */
    static final Vector sideTwoMoves = new Vector();
    /* Scratch list for rules queries */
    private final Vector moveBuffer = new Vector();
    /* Destination cache for legality traversals */
    private final Vector legalBuffer = new Vector();
    /* Candidate moves of the piece under the cursor */
    static final Vector candidateMoves = new Vector();
    /* Scratch list used by checkForMate */
    private final Vector validationBuffer = new Vector();
    /* Cursor and marker positions saved before the last move */
    static int[] savedState = new int[8];
    /* Precomputed screen positions for board cells */
    private final int[] cellScreenPos = new int[180];
    /* Color theme index for side one */
    static int sideOneColor;
    /* Color theme index for side two */
    static int sideTwoColor;

    /*
     * Storage and persistence bookkeeping
     */

    /** Enumerator for the archive filter result set */
    private RecordEnumeration recordEnum;
    /** True once the canvas has finished lazy initialization */
    private boolean initialized;
    /**
     * Whether the options list offers strings[22]. Each loadRecords call sets it.
     */
    private static boolean hasSaves;
    /** Game shown on the board */
    GameState currentGame;
    /** Game the result form refers to */
    GameState pendingGame;
    /**
     * The one-based position in recordIds of the record on screen.
     */
    private int recordIndex = 0;

    /*
     * User interface state
     */

    /** Active mode constant */
    int mode;
    /** Status text */
    private String statusText;
    /** Instruction text */
    private String titleText;
    /** Whether dismissing the prompt clears only the status text */
    private boolean isConfirmOnly;
    /** Game id compared by the record filter */
    private static int expectedHash;
    /**
     * Bottom-bar texts chosen in drawStatusBar. Their widths, plus 4, set layoutInsets[0] and [2].
     */
    private String leftLabel;
    private String rightLabel;
    private int leftLabelWidth;
    private int rightLabelWidth;

    /** Index of the candidate move picked with a digit key */
    private int pendingIndex;

    /** Shared identifiers for archived games */
    private static int[] recordIds;

    /** Reusable encoder streams for payload generation */
    private static ByteArrayOutputStream byteBuffer;
    /**
     * Shared by sendMove and sendFlag. Both lock dataOut and reset byteBuffer before
     * writing, so one payload never carries bytes of another.
     */
    private static DataOutputStream dataOut;

    /** Prerendered piece backgrounds for the two sides */
    private static Image sideOneIcon;
    /**
     * drawPiece puts sideTwoIcon behind codes with bit 8 and sideOneIcon behind the rest.
     */
    private static Image sideTwoIcon;

    /** Cached square dimensions used when rendering cells */
    static int cellSizeW = 13;
    /**
     * Stays 13 until computeCellSize runs. Piece sprites stay clipped to 13 by 13 at any cell
     * size.
     */
    static int cellSizeH = 13;
    /**
     * Halves are taken by shifting and round down: a cell of 18 gives 9.
     */
    static int halfCellW;
    static int halfCellH;

    /* When set, paint only clears the screen */
    private boolean blankScreen = false;
    /** List of history messages */
    private List historyList;
    /* Tracks unseen history entries for indicator updates */
    private boolean historyDirty = false;

    /** Loads the sprite sheets and creates the shared encoder streams. */
    public ChessCanvas() {
        if (!initialized) {
            initialized = true;
            setFullScreenMode(true);
            // The status bar is the small font height plus 2 pixels high, and the board gets the
            // rest.
            layoutInsets[3] = this.font.getHeight() + 2;
            try {
                // A missing resource leaves the image field null instead of failing construction.
                pieceSheet = Image.createImage("/chess.png");
            } catch (IOException e) {
                pieceSheet = null;
            }
            try {
                digitSheet = Image.createImage("/num.png");
            } catch (IOException e) {
                digitSheet = null;
            }
            try {
                messageIcons = Image.createImage("/message.png");
            } catch (IOException e) {
                messageIcons = null;
            }

            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
        }
    }

    /**
     * Appends a new textual entry to the history list, emitting warnings.
     *
     * @param entry text recorded to history
     */
    final synchronized void addEntry(String entry) {
        ensureHistoryList();
        historyList.append(entry, null);
        // The title shows the current number of entries.
        historyList.setTitle(AppMidlet.strings[10] + " ( " + historyList.size() + " )");
        historyDirty = true;
        requestRepaint();
        // At 30 entries the history is cleared, and the unread marker dropped, after an info
        // alert. At 25 to 29 entries every append shows a warning.
        if (historyList.size() >= 30) {
            AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[53], AppMidlet.strings[136], 2000, false, AlertType.INFO), null, false);
            historyList.deleteAll();
            historyDirty = false;
        } else if (historyList.size() >= 25) {
            AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[50], AppMidlet.strings[135], 2000, false, AlertType.WARNING), null, false);
        }
    }

    /**
     * Optionally saves the game, then leaves the board according to the
     * pending action.
     *
     * @param returnToMainMenu whether to go home when no action is pending
     * @param saveBeforeExit   whether to persist the session before exiting
     */
    final void finishGame(boolean returnToMainMenu, boolean saveBeforeExit) {
        // If a save was requested and failed, nothing else happens and the current screen stays.
        if (!saveBeforeExit || saveRecord()) {
            // Pending action 2 returns to the network screen and clears the game's label; 1 always
            // goes home; 0 goes home only when returnToMainMenu is set.
            if (AppMidlet.pendingAction == 2) {
                AppMidlet.returnToScreen(null, AppMidlet.netHandler);
                if (currentGame != null) {
                    currentGame.label = null;
                }
                AppMidlet.mode = 0;
            } else if (AppMidlet.pendingAction == 1) {
                AppMidlet.goHome();
            } else if (AppMidlet.pendingAction == 0 && returnToMainMenu) {
                AppMidlet.goHome();
            }
        }
    }

    /**
     * Interprets keypad digits to immediately emit moves from the highlighted
     * piece list.
     *
     * @param keyCode raw keypad code
     * @return true if the keypad code should continue to propagate
     */
    private final boolean handleNumberKey(int keyCode) {
        // Star and pound are handled first. They are consumed even when there are no candidate
        // moves.
        if (!handleSpecialKey(keyCode)) {
            return false;
        }
        int drillTarget;
        if (this.legalMoveCount > 0) {
            for (int i = 0; i < 10; i++) {
                if (keyCode != this.digitKeyCodes[i]) {
                    continue;
                }
                // A digit above the move count is swallowed without any action. A digit equal to
                // the count passes this test but fails the next one, and then falls through to
                // cursor handling as an ordinary key.
                if (i > this.legalMoveCount) {
                    return false;
                }
                boolean grouped = false;
                // For piece sides 4 and 5, a digit is also accepted while it is below the size of
                // the current move group.
                if (XiangqiRules.matchesSide(this.currentGame.cursorPiece, 4, true)
                        || XiangqiRules.matchesSide(this.currentGame.cursorPiece, 5, true)) {
                    grouped = true;
                }
                if ((!grouped && i < this.legalMoveCount) || (grouped && (i < this.legalMoveCount || i < this.currentGame.counts[this.currentGame.moveGroup]))) {
                    drillTarget = 0;
                    // With more than nine moves, the list is split into the groups counts[0..3].
                    // Digits then count only within group moveGroup, and a digit past that group's
                    // size is refused.
                    if (this.legalMoveCount > 9) {
                        // Compute the offset of the group that should participate in this drill.
                        if (i + 1 > this.currentGame.counts[this.currentGame.moveGroup]) {
                            return false;
                        }
                        // Groups lie back to back in candidateMoves, so a group starts after the
                        // sum of the earlier counts. Example: counts {3, 4, 2, 5} with moveGroup 2
                        // give drillTarget 3 + 4 = 7, and the scan starts at index 7.
                        for (int j = this.currentGame.moveGroup - 1; j >= 0; j--) {
                            drillTarget += this.currentGame.counts[j];
                        }
                    }
                    // Start one before the first index to scan because the loop pre-increments.
                    // Without groups drillTarget is 0, so this is -1 and the scan starts at index
                    // 0.
                    this.pendingIndex = drillTarget - 1;

                    // offset counts the enabled moves seen and starts at -1, so the first enabled
                    // move is number 0, the same number drawMoveDots prints next to it.
                    // matchedIndex counts every move scanned, enabled or not.
                    int offset = -1;
                    int matchedIndex = 0;
                    Move move;
                    int counter = this.legalMoveCount - 1;
                    do {
                        // The scan pre-increments pendingIndex and never passes the last
                        // candidate, so the index stays in range. Disabled moves are stepped over
                        // without using up a digit. Example: enabled, disabled, enabled with key 1
                        // stops at index 2.
                        move = (Move) candidateMoves.elementAt(++this.pendingIndex);
                        if (move.enabled) {
                            offset++;
                        }
                        matchedIndex++;
                    } while (offset < i && this.pendingIndex < counter);
                    move = (Move) candidateMoves.elementAt(this.pendingIndex);

                    // Refuse the key if the list ran out before digit i was reached, if the stop
                    // lands on a disabled move, or if a grouped scan left the current group.
                    if (offset != i || !move.enabled || (this.legalMoveCount > 9 && matchedIndex > this.currentGame.counts[this.currentGame.moveGroup])) {
                        return false;
                    }

                    // The digit is consumed, and the cursor does not move, whether or not a move
                    // was applied.
                    applyMove();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Flags the game as over when no move of the pieces marked with bit 8
     * escapes the threats found by the rules.
     */
    final synchronized void checkForMate() {
        int forwardOffsets;
        int[] forwardColumnMap;
        boolean flagged = false;
        int localIndex;
        boolean restoreMarker = false;
        // The probes below may change currentGame.pieces. The position is copied first and put
        // back after every probe, and once more at the end.
        System.arraycopy(this.currentGame.pieces, 0, this.boardScratch, 0, 64);
        Move.clear(this.validationBuffer);
        // pieces holds square/code pairs. The walk starts at the last code (odd index) and steps
        // back by two, reading the square from the index before it. The loop stops before index 0,
        // which is always a square.
        localIndex = this.currentGame.pieces.length - 1;
        while (!restoreMarker && localIndex > 0) {
            int attackerDepth = this.currentGame.pieces[localIndex];
            // Only codes with bit 8 set are tried. -1 marks a pair with no piece.
            if (attackerDepth != -1 && (attackerDepth & 8) == 8) {
                forwardColumnMap = GameState.toRowCol(this.currentGame.pieces[localIndex - 1]);
                forwardOffsets = XiangqiRules.generateMoves(true, attackerDepth, true, false, forwardColumnMap[0], forwardColumnMap[1], this.validationBuffer);
                for (int i = forwardOffsets - 1; i >= 0; i--) {
                    Move move = (Move) this.validationBuffer.elementAt(i);
                    // This probes one move. legalBuffer receives whatever the rules still report
                    // after the piece goes from its square to the target.
                    XiangqiRules.collectMoves(true, false, forwardColumnMap[0], forwardColumnMap[1], move.x, move.y, this.legalBuffer, null);
                    int counter = this.legalBuffer.size();
                    // An empty result means this move leaves nothing reported, so the game is not
                    // over, and the outer loop ends at once.
                    if (counter == 0) {
                        flagged = false;
                        restoreMarker = true;
                        break;
                    }
                    // This stays true only while every move probed so far left something reported.
                    // If no piece had any move, it stays false.
                    flagged = true;
                    System.arraycopy(this.boardScratch, 0, this.currentGame.pieces, 0, 64);
                }
            }
            localIndex -= 2;
        }
        System.arraycopy(this.boardScratch, 0, this.currentGame.pieces, 0, 64);
        // Flag 8 is applied before showResult, which reads it to choose the end text. The peer is
        // then told with message code 4.
        if (flagged) {
            GameState.applyFlag(this.currentGame, GameState.LOST);
            showResult(this.currentGame, null);
            sendFlag(4, false, AppMidlet.strings[131]);
        }
        Move.clear(this.validationBuffer);
    }

    /**
     * Handles the star and pound keys.
     *
     * @param keyCode raw keypad code
     * @return true if the keypad code should continue to propagate
     */
    private final boolean handleSpecialKey(int keyCode) {
        // Star opens the history and pound opens the text box for kind 3. Both return false to
        // stop further handling.
        if (keyCode == Canvas.KEY_STAR) {
            showHistory();
            return false;
        }
        if (keyCode == Canvas.KEY_POUND) {
            showTextInput(3);
            return false;
        }
        return true;
    }

    /**
     * When the "G" setting is on, disables candidate moves that leave the
     * cursor square under attack unless they reach the last recorded square.
     */
    final void updateMoveMarkers() {
        // This applies only with the "G" setting on. Each candidate is probed from the cursor
        // square to its destination. A move is disabled when the probe still reports something,
        // unless its destination is otherGeneralX/otherGeneralY.
        if (AppMidlet.getFlag("G")) {
            System.arraycopy(this.currentGame.pieces, 0, this.boardBackup, 0, 64);
            Move move;
            for (int i = 0; i < this.legalMoveCount; i++) {
                move = (Move) candidateMoves.elementAt(i);
                XiangqiRules.collectMoves(true, false, this.currentGame.cursorX, this.currentGame.cursorY, move.destX, move.destY, this.moveBuffer, null);
                if (this.moveBuffer.size() > 0 && (move.destX != this.currentGame.otherGeneralX || move.destY != this.currentGame.otherGeneralY)) {
                    move.enabled = false;
                }
                // The board is restored after every probe, so each probe starts from the same
                // position.
                System.arraycopy(this.boardBackup, 0, this.currentGame.pieces, 0, 64);
            }
        }
    }

    /**
     * Restores the default prompt/status strings after a modal alert resolves.
     */
    private final void clearPendingText() {
        // With isConfirmOnly, the title stays and only the body is cleared. Otherwise the body
        // moves up into the title.
        if (this.isConfirmOnly) {
            this.statusText = "";
        } else {
            this.titleText = this.statusText;
            this.statusText = "";
        }
    }

    /**
     * Central command dispatcher wiring each menu/options entry to its respective
     * routine.
     *
     * @param command selected command object
     * @param screen  {@link javax.microedition.lcdui.Displayable} that emitted the
     *                event
     */
    public final void commandAction(Command command, Displayable screen) {
        // This handles the prompt from showAlert. The yes command replays key -6 before the texts
        // are cleared. No and dismiss clear them first, and no then replays key -7 through
        // keyPressed.
        if (screen == this.commandAlert) {
            if (command == AppMidlet.yesCommand) {
                keyPressed(-6);
                return;
            }
            clearPendingText();
            if (command == AppMidlet.noCommand) {
                keyPressed(-7);
                return;
            }
            if (command == AppMidlet.dismissCommand) {
                AppMidlet.returnToScreen(null, this);
                return;
            }
        } else if (screen == colorForm) {
            if (command != AppMidlet.returnCommand) {
                if (command == AppMidlet.helpCommand) {
                    String[][] colorHelpText = new String[][] {
                        {AppMidlet.strings[93], AppMidlet.strings[166]},
                        {AppMidlet.strings[81], AppMidlet.strings[167]},
                        {AppMidlet.strings[172], AppMidlet.strings[168]}
                    };
                    AppMidlet.showInfoForm(colorHelpText, colorForm);
                }
            } else {
                // Both sides may not share a color scheme. The form stays open and shows an error.
                if (firstColorChoice.getSelectedIndex() == secondColorChoice.getSelectedIndex()) {
                    AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[50], AppMidlet.strings[70], 2000, false, AlertType.ERROR), null, true);
                    return;
                }
                // This is the old "G" value, compared after saving to decide whether the move
                // markers need a rebuild.
                boolean safeMovesBefore = AppMidlet.getFlag("G");
                AppMidlet.settings.put("B", String.valueOf(firstColorChoice.getSelectedIndex()));
                AppMidlet.settings.put("C", String.valueOf(secondColorChoice.getSelectedIndex()));
                AppMidlet.settings.put("G", AppMidlet.onText.equals(this.secondSideStatus.getText()) ? "1" : "0");
                AppMidlet.settings.put("H", AppMidlet.onText.equals(this.firstSideStatus.getText()) ? "1" : "0");
                // Settings are saved before loadColorSettings, which reads "B" and "C" back from
                // AppMidlet.settings.
                AppMidlet.saveSettings();
                loadColorSettings();
                if (safeMovesBefore != AppMidlet.getFlag("G")) {
                    // Step the cursor away and back to rebuild the move markers
                    if (this.currentGame.cursorX < 8) {
                        keyPressed(getKeyCode(Canvas.RIGHT));
                        keyPressed(getKeyCode(Canvas.LEFT));
                    } else {
                        keyPressed(getKeyCode(Canvas.LEFT));
                        keyPressed(getKeyCode(Canvas.RIGHT));
                    }
                }
                requestRepaint();
                AppMidlet.popScreen(null);
                return;
            }
        } else if (screen == this.optionsMenu) {
            if (command != AppMidlet.returnCommand) {
                String item = this.optionsMenu.getString(this.optionsMenu.getSelectedIndex());
                if (AppMidlet.strings[22].equals(item)) {
                    AppMidlet.pendingData = GameState.writeState(this.currentGame);
                    AppMidlet.pendingId = this.currentGame.recordId;
                    AppMidlet.showInput(this);
                } else if (AppMidlet.strings[19].equals(item)) {
                    this.confirmAlert = AppMidlet.buildConfirm(null, AppMidlet.strings[71], 12, null, this);
                } else if (AppMidlet.strings[85].equals(item)) {
                    this.infoForm = new Form(AppMidlet.strings[85]);
                    // Game types 0, 1 and 2 each pick their own description. Any other type shows
                    // strings[131].
                    int idx = 131;
                    if (this.currentGame.type == 0) {
                        idx = 61;
                    } else if (this.currentGame.type == 1) {
                        idx = 14;
                    } else if (this.currentGame.type == 2) {
                        idx = 117;
                    }
                    StringItem stringItem = new StringItem(AppMidlet.strings[52], AppMidlet.strings[idx]);
                    this.infoForm.append(stringItem);

                    if (this.currentGame.type == 1) {
                        int gameIndex;
                        // For type 1, the label is looked up in the record list. An unknown label
                        // is shown as it is.
                        RecordListScreen recordListScreen = ((RecordListScreen) AppMidlet.getScreen("C"));
                        if ((gameIndex = recordListScreen.indexOfKey(this.currentGame.label, 1)) == -1) {
                            stringItem = new StringItem(AppMidlet.strings[51], this.currentGame.label);
                        } else {
                            stringItem = new StringItem(AppMidlet.strings[23], recordListScreen.entryText(0, gameIndex));
                        }
                        this.infoForm.append(stringItem);
                    }
                    this.infoForm.addCommand(AppMidlet.returnCommand);
                    this.infoForm.setCommandListener(this);
                    AppMidlet.showScreen(null, this.infoForm, false);
                }
                return;
            }
            AppMidlet.returnToScreen(null, this);
            return;
        } else if (screen == AppMidlet.inputBox) {
            if (command != AppMidlet.returnCommand) {
                if (command == AppMidlet.sendCommand) {
                    AppMidlet.onInputSubmit();
                }
                return;
            }
            AppMidlet.returnToScreen(null, this);
            return;
        } else if (screen == saveForm) {
            if (command != AppMidlet.returnCommand) {
                if (command == AppMidlet.okCommand) {
                    String selectedOption = saveChoice.getString(saveChoice.getSelectedIndex());
                    // The game is saved only when the on entry is chosen.
                    boolean flag = AppMidlet.onText.equals(selectedOption);

                    // In AppMidlet mode 1, the text field is sent to the peer with message code 64
                    // before leaving.
                    if (AppMidlet.mode == 1) {
                        sendFlag(64, flag, valueField.getString());
                    }

                    finishGame(true, flag);

                    // Type 0 drops the btHandler connection and puts AppMidlet in mode 2.
                    if (this.currentGame.type == 0) {
                        AppMidlet.mode = 2;
                        AppMidlet.btHandler.setConnected(false);
                    }

                    // Index 0 is the on entry. Storing it makes the next result form preselect the
                    // same choice.
                    AppMidlet.settings.put("I", saveChoice.getSelectedIndex() == 0 ? "1" : "0");
                    AppMidlet.saveSettings();
                }
                return;
            }
            AppMidlet.returnToScreen(null, this);
            return;
        } else if (screen == this.infoForm) {
            if (command == AppMidlet.returnCommand) {
                AppMidlet.returnToScreen(null, this);
                return;
            }
        } else {
            // Common commands take precedence over the menu handling below.
            if (AppMidlet.handleCommonCommand(command)) {
                return;
            }

            /* Controls from main menu */
            if (screen == this.mainMenu) {
                String strSelected = this.mainMenu.getString(this.mainMenu.getSelectedIndex());
                if (AppMidlet.strings[10].equals(strSelected)) {
                    showHistory();
                } else if (AppMidlet.strings[11].equals(strSelected)) {
                    showColorForm();
                } else if (AppMidlet.strings[58].equals(strSelected)) {
                    AppMidlet.showGallery();
                } else if (GameState.hasFlag(this.currentGame, 512)) {
                    AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[53], AppMidlet.strings[78], 2000, false, null), null, false);
                } else if (AppMidlet.strings[56].equals(strSelected)) {
                    showTextInput(5);
                } else if (AppMidlet.strings[57].equals(strSelected)) {
                    showTextInput(7);
                }
                return;
            }

            /* Controls from the stored record prompt */
            if (screen == this.recordAlert) {
                // The yes command deletes this game's stored record. Any command then clears the
                // prompt texts and returns to the board.
                if (command == AppMidlet.yesCommand) {
                    try {
                        AppMidlet.deleteRecord("I", this.currentGame.recordId, false);
                    } catch (RecordStoreException e) {
                    }
                }
                clearPendingText();
                AppMidlet.returnToScreen(null, this);
                return;
            }

            /* Controls from the delete confirmation */
            if (screen == this.confirmAlert) {
                if (command == AppMidlet.yesCommand) {
                    try {
                        AppMidlet.deleteRecord("I", this.currentGame.recordId, false);
                    } catch (RecordStoreException e) {
                    }
                    RecordStore rstore = null;

                    try {
                        rstore = AppMidlet.openStore("I", true, true);
                        // With the archive now empty, go back to the "G" screen if it is on the
                        // stack, or else to the record list, or else to the screen below the
                        // board. Otherwise reload the archive from its first record.
                        if (rstore.getNumRecords() == 0) {
                            Displayable assignedCanvas = AppMidlet.getScreen("G");
                            RecordListScreen recordScreen = (RecordListScreen) AppMidlet.getScreen("C");
                            if (AppMidlet.isInStack(assignedCanvas)) {
                                AppMidlet.returnToScreen(null, assignedCanvas);
                            } else {
                                if (AppMidlet.isInStack(recordScreen)) {
                                    AppMidlet.returnToScreen(null, recordScreen);
                                } else {
                                    AppMidlet.popScreen(null);
                                }
                            }
                        } else {
                            loadRecords(null, hasSaves);
                        }
                    } catch (RecordStoreNotOpenException e) {
                    }
                } else {
                    AppMidlet.returnToScreen(null, this);
                }
                return;
            }

            /* Controls from the text input */
            if (screen == messageInput) {
                if (command == AppMidlet.sendCommand) {
                    String nameText = messageInput.getString();
                    // A kind 3 message that still equals the prefilled text is refused.
                    if (AppMidlet.lastKind == 3 && nameText.trim().equals(AppMidlet.strings[131])) {
                        AppMidlet.showScreen(AppMidlet.buildAlert(AppMidlet.strings[50], AppMidlet.strings[137], 2000, false, AlertType.WARNING), null, false);
                        return;
                    }
                    AppMidlet.sendMessage(this.currentGame, AppMidlet.lastKind, nameText);
                }
                return;
            }

            // Controls from history
            if (screen == this.historyList) {
                if (command == AppMidlet.writeCommand) {
                    showTextInput(3);
                } else if (command == AppMidlet.clearCommand) {
                    this.historyList.deleteAll();
                }
            }
        }
    }

    /**
     * Calculates per-cell metrics from the current screen size; the arguments
     * are not used.
     */
    static final void computeCellSize(int canvasWidth, int safetyMargin) {
        // The cell size is the shorter screen side divided by 10, rounded half up: 176 gives 17
        // remainder 6, so 18.
        int minAxis = AppMidlet.canvasWidth > AppMidlet.canvasHeight ? AppMidlet.canvasHeight : AppMidlet.canvasWidth;
        int tentativeSize = minAxis / 10;
        if (minAxis % 10 >= 5) {
            tentativeSize++;
        }
        cellSizeH = tentativeSize;
        cellSizeW = tentativeSize;
        halfCellW = cellSizeW >> 1;
        halfCellH = cellSizeH >> 1;
        // The piece backgrounds depend on the cell size, so they are rebuilt here after it
        // changes.
        loadColorSettings();
    }

    /**
     * Draws the static grid and stamps it into an image for reuse.
     *
     * @return prerendered board artwork
     */
    private final Image buildBoardImage() {
        // The image leaves out the status bar at the bottom; paint draws it at 0, 0.
        Image image = Image.createImage(AppMidlet.canvasWidth, AppMidlet.canvasHeight - this.layoutInsets[3]);
        Graphics graphics = image.getGraphics();
        // Everything below is drawn relative to the intersection of column 0 and row 0, the same
        // origin cellScreenPos uses.
        graphics.translate(this.boardLeft, this.boardTop);

        int midRow = this.rowHeight * 2;
        int midCol = this.cellWidth * 3;
        int midColPlusWidth = this.cellWidth * 5;
        int midRowPlusHeight = this.rowHeight * 7;
        int columnWidthTimes7 = this.cellWidth * 7;
        // The grid spans 8 cells by 9 rows, which gives 9 by 10 intersections.
        int w = this.cellWidth * 8;
        int h = this.rowHeight * 9;
        graphics.setColor(0xFF808080);
        // A gray rectangle 2 pixels larger on every side, under a white fill, leaves a 2-pixel
        // frame around the board.
        graphics.fillRect(-2, -2, w + 4, h + 4);
        graphics.setColor(0xFFFFFFFF);
        graphics.fillRect(0, 0, w, h);
        graphics.setColor(0xFF808080);
        int verticalNet = this.cellWidth;
        int k;
        for (k = 0; k < 9; k++) {
            graphics.drawLine(verticalNet, 0, verticalNet, h);
            verticalNet += this.cellWidth;
        }
        int tempColor = graphics.getColor();
        // Blank the river row
        graphics.setColor(0xFFFFFFFF);
        // Blanking comes after the vertical lines and before the horizontal ones, so the river
        // loses its inner verticals but keeps its top and bottom lines. It starts one cell in, so
        // the outer verticals stay.
        graphics.fillRect(this.cellWidth, this.rowHeight * 4, columnWidthTimes7, this.rowHeight);
        graphics.setColor(tempColor);
        verticalNet = this.rowHeight;
        for (k = 0; k < 10; k++) { // Draw horizontal board lines
            graphics.drawLine(0, verticalNet, w, verticalNet);
            verticalNet += this.rowHeight;
        }
        // Palace diagonals
        graphics.drawLine(midCol, 0, midColPlusWidth, midRow);
        graphics.drawLine(midCol, midRow, midColPlusWidth, 0);
        // Lower palace: columns 3 to 5 over rows 7 to 9. The upper pair covers rows 0 to 2.
        graphics.drawLine(midCol, midRowPlusHeight, midColPlusWidth, h);
        graphics.drawLine(midCol, h, midColPlusWidth, midRowPlusHeight);
        graphics.translate(-this.boardLeft, -this.boardTop);
        return image;
    }

    /**
     * Generates single-cell artwork for a piece given its palette entries.
     *
     * @param scheme color scheme to apply
     * @return newly rendered icon
     */
    static final Image createCellImage(int[] scheme) {
        Image image = Image.createImage(cellSizeW, cellSizeH);
        Graphics graphics = image.getGraphics();
        // scheme[1] fills, scheme[0] draws the top and left edges, and scheme[2] the bottom and
        // right. The edges use cellSizeW for both axes, which holds only while cells stay square,
        // as computeCellSize makes them.
        graphics.setColor(scheme[1]);
        graphics.fillRect(1, 1, cellSizeW - 2, cellSizeH - 2);
        graphics.setColor(scheme[0]);
        graphics.drawLine(1, 0, cellSizeW - 2, 0);
        graphics.drawLine(0, 1, 0, cellSizeW - 2);
        graphics.setColor(scheme[2]);
        graphics.drawLine(1, cellSizeW - 1, cellSizeW - 2, cellSizeW - 1);
        graphics.drawLine(cellSizeW - 1, 1, cellSizeW - 1, cellSizeW - 2);
        return image;
    }

    /**
     * Vibrates when side one first gets listed moves and re-enables every
     * candidate move.
     */
    final void resetMoveFlags() {
        // Vibrate only when side one goes from no listed moves to some, in board mode 0.
        // previousMoveCount remembers the last size.
        if (this.mode == 0 && sideOneMoves.size() > 0 && previousMoveCount == 0) {
            AppMidlet.vibrateIfEnabled();
        }
        previousMoveCount = sideOneMoves.size();
        int i;
        // Every stored candidate is re-enabled, including entries past legalMoveCount.
        for (i = candidateMoves.size() - 1; i >= 0; i--) {
            Move move = (Move) candidateMoves.elementAt(i);
            move.enabled = true;
        }
    }

    /**
     * Renders a single piece at the supplied coordinates.
     *
     * @param graphics graphics context
     * @param x        screen x
     * @param y        screen y
     * @param inst     piece code
     * @param pieceImg sprite atlas
     */
    static final void drawPiece(Graphics graphics, int x, int y, int inst, Image pieceImg) {
        // Codes with bit 8 use sideTwoIcon and the sprite of code ^ 8, so both sides share one
        // strip of 13-pixel sprites. Code 14 reads sprite 6, 78 pixels in.
        if ((inst & 8) == 8) {
            graphics.drawImage(sideTwoIcon, x - halfCellW, y - halfCellH, Graphics.TOP | Graphics.LEFT);
            // Sprites are 13 by 13 and centered by moving 6 pixels up and left, whatever the cell
            // size.
            x -= 6;
            y -= 6;
            graphics.setClip(x, y, 13, 13);
            // Line up the correct piece
            graphics.drawImage(pieceImg, x - ((inst ^ 8) * 13), y, Graphics.TOP | Graphics.LEFT);
            // The clip is reset to the whole canvas because later drawing expects no clip.
            graphics.setClip(0, 0, AppMidlet.canvasWidth, AppMidlet.canvasHeight);
        } else {
            graphics.drawImage(sideOneIcon, x - halfCellW, y - halfCellH, Graphics.TOP | Graphics.LEFT);
            x -= 6;
            y -= 6;
            graphics.setClip(x, y, 13, 13);
            graphics.drawImage(pieceImg, x - (inst * 13), y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, AppMidlet.canvasWidth, AppMidlet.canvasHeight);
        }
    }

    /**
     * Renders every piece on the board.
     *
     * @param graphics destination context
     */
    private final void drawPieces(Graphics graphics) {
        // Pairs are walked from the end. pieces[i] is the square and pieces[i + 1] the code;
        // either may be -1, and then nothing is drawn.
        for (int i = this.currentGame.pieces.length - 2; i >= 0; i -= 2) {
            if (this.currentGame.pieces[i] != -1) {
                // The stored square number indexes cellScreenPos directly, so it must follow the
                // XiangqiRules.cellIndex numbering that sizeChanged fills in.
                int positionIndex = this.currentGame.pieces[i] * 2;
                this.scratchXY[2] = this.currentGame.pieces[i + 1];
                if (this.scratchXY[2] != -1) {
                    this.scratchXY[0] = this.cellScreenPos[positionIndex];
                    this.scratchXY[1] = this.cellScreenPos[positionIndex + 1];
                    drawPiece(graphics, this.scratchXY[0], this.scratchXY[1], this.scratchXY[2], this.pieceSheet);
                }
            }
        }
    }

    /**
     * Marks the candidate moves of the piece under the cursor and numbers the
     * selectable ones.
     *
     * @param graphics destination context
     */
    private final void drawMoveDots(Graphics graphics) {
        int halfA, halfB;
        // This uses the same grouping test as handleNumberKey and moveCursor, so the dots, the
        // digits and the keys agree on which group is current.
        boolean limited = XiangqiRules.matchesSide(this.currentGame.cursorPiece, 4, true) || XiangqiRules.matchesSide(this.currentGame.cursorPiece, 5, true);
        boolean availableMoves = this.legalMoveCount > 9 && limited;
        int remaining = -1, initialFilter = -1;
        if (availableMoves) {
            // If the current group is empty or has no enabled move, switch to the first group that
            // has one, moving lastMoveGroup along with moveGroup.
            if (this.currentGame.counts[this.currentGame.moveGroup] == 0 || isGroupEmpty(this.currentGame.moveGroup)) {
                for (int k = 0; k < 4; k++) {
                    if (this.currentGame.counts[k] > 0 && !isGroupEmpty(k)) {
                        this.currentGame.lastMoveGroup = (this.currentGame.moveGroup = k);
                        break;
                    }
                }
            }
            // remaining..initialFilter is the index range of the current group. Example: counts
            // {3, 4, 2, 5} with moveGroup 1 give 3..6.
            if (this.currentGame.counts[this.currentGame.moveGroup] != 0) {
                int offset = 0;
                for (int k = this.currentGame.moveGroup - 1; k >= 0; k--) {
                    offset += this.currentGame.counts[k];
                }
                remaining = offset;
                initialFilter = offset + this.currentGame.counts[this.currentGame.moveGroup] - 1;
            }
        }
        int drawIndex = 0;
        for (int k = 0; k < this.legalMoveCount; k++) {
            Move branch = (Move) candidateMoves.elementAt(k);
            boolean enabled = branch.enabled;
            this.lookupCellCoords(branch.destX, branch.destY, this.scratchXY);
            halfA = this.scratchXY[0] - this.offsetX;
            halfB = this.scratchXY[1] - this.offsetY;
            graphics.setColor(enabled ? 0xFF000000 : 0xFF808080);
            graphics.fillArc(halfA, halfB, 10, 10, 0, 360);
            // Only enabled moves inside the range get a digit. drawIndex counts exactly those
            // moves, so the printed digit is the one handleNumberKey accepts for that move.
            if (enabled && (!availableMoves || (k >= remaining && k <= initialFilter))) {
                graphics.fillArc(halfA, halfB, 10, 10, 0, 360);
                graphics.setClip(halfA + 2, halfB, 6, 9);
                // Digit sprites are 6 pixels wide, and the clip lets one digit through at a time.
                graphics.drawImage(this.digitSheet, halfA + 2 - (drawIndex++ * 6), halfB, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, AppMidlet.canvasWidth, AppMidlet.canvasHeight);
            }
            // After 9 the digit wraps back to 0.
            if (drawIndex > 9) {
                drawIndex = 0;
            }
        }
    }

    /**
     * Draws cached RGB pixel data directly into the destination graphics context.
     */
    private final void drawRgb(Graphics g, int[] rgb, int scanlineStride, int x, int y, int w, int h) {
        // Pixels are packed as 0xAARRGGBB and drawn with alpha processing
        g.drawRGB(rgb, 0, scanlineStride, x, y, w, h, true);
    }

    /**
     * Optionally displays two-line status text (title and body) in the center of
     * the board.
     *
     * @param graphics destination context
     */
    private final void drawStatusText(Graphics graphics) {
        Font font = graphics.getFont();
        Font boldedFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
        graphics.setFont(boldedFont);
        int boldedFontHeight = boldedFont.getHeight();
        // Shift binds looser than minus, so this is (height - fontHeight) / 2: 208 and 14 give 97.
        int textY = AppMidlet.canvasHeight - boldedFontHeight >> 1;
        graphics.setColor(0xFF000000);
        boolean hasStatusText;
        if (this.statusText != null && !"".equals(this.statusText)) {
            hasStatusText = true;
        } else {
            hasStatusText = false;
        }
        if (this.titleText != null) {
            int x = AppMidlet.canvasWidth - boldedFont.stringWidth(this.titleText) >> 1;
            if (hasStatusText) {
                // With both texts, the title moves up one line plus 5 pixels and the body takes
                // the center.
                textY += -(boldedFontHeight + 5);
            }
            graphics.drawString(this.titleText, x, textY, Graphics.TOP | Graphics.LEFT);
        }
        if (hasStatusText) {
            int x = AppMidlet.canvasWidth - boldedFont.stringWidth(this.statusText) >> 1;
            graphics.drawString(this.statusText, x, textY, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setFont(font);
    }

    /**
     * Renders the selection cursor and the last move markers of both sides.
     *
     * @param graphics destination context
     */
    private final void drawCursor(Graphics graphics) {
        this.lookupCellCoords(this.currentGame.cursorX, this.currentGame.cursorY, this.scratchXY);
        int x = this.scratchXY[0] - halfCellW;
        int y = this.scratchXY[1] - halfCellH;
        graphics.setClip(x, y, cellSizeW, cellSizeH);
        // Cursor pixels are drawn with alpha processing, so only the opaque corners appear.
        this.drawRgb(graphics, cursorPixels, cellSizeW, x, y, cellSizeW, cellSizeH);
        graphics.setClip(0, 0, AppMidlet.canvasWidth, AppMidlet.canvasHeight);

        for (int i = 0; i < 2; i++) {
            boolean sideOne = i == 0;
            graphics.setColor(colorSchemes[sideOne ? sideOneColor : sideTwoColor][1]);
            int fromX;
            int fromY;
            int toX;
            int toY;
            if (sideOne) {
                fromX = this.currentGame.moveFromX;
                fromY = this.currentGame.moveFromY;
                toX = this.currentGame.moveToX;
                toY = this.currentGame.moveToY;
            } else {
                fromX = this.currentGame.otherMoveFromX;
                fromY = this.currentGame.otherMoveFromY;
                toX = this.currentGame.otherMoveToX;
                toY = this.currentGame.otherMoveToY;
            }
            // A marker is skipped only when both coordinates are -1. lookupCellCoords clamps a
            // single -1 to 0.
            if (fromX != -1 || fromY != -1) {
                this.lookupCellCoords(fromX, fromY, this.scratchXY);
                graphics.drawRect(this.scratchXY[0] - halfCellW, this.scratchXY[1] - halfCellH, cellSizeW, cellSizeH);
                int startX = this.scratchXY[0];
                int startY = this.scratchXY[1];
                if (toX != -1 || toY != -1) {
                    this.lookupCellCoords(toX, toY, this.scratchXY);
                    graphics.drawRect(this.scratchXY[0] - halfCellW, this.scratchXY[1] - halfCellH, cellSizeW, cellSizeH);
                    graphics.drawLine(startX, startY, this.scratchXY[0], this.scratchXY[1]);
                }
            }
        }
    }

    /**
     * Draws the status bar at the bottom.
     *
     * @param graphics destination context
     */
    private final void drawStatusBar(Graphics graphics) {
        // The bar turns red while side one has listed moves or flag 8 is set.
        int color = sideOneMoves.size() <= 0 && !GameState.hasFlag(this.currentGame, GameState.LOST) ? 0xFF000000 : 0xFFFF0000;
        graphics.setColor(color);
        graphics.fillRect(0, AppMidlet.canvasHeight - this.layoutInsets[3], AppMidlet.canvasWidth, this.layoutInsets[3]);

        graphics.setColor(0xFFFFFFFF);
        Font savedFont = graphics.getFont();
        graphics.setFont(this.font);
        if (this.mode == 0) {
            if (GameState.hasFlag(this.currentGame, 512)) {
                this.leftLabel = AppMidlet.strings[131];
                this.rightLabel = AppMidlet.strings[175];
            } else if (!GameState.hasFlag(this.currentGame, 128)
                    && !GameState.hasFlag(this.currentGame, GameState.WON) && !GameState.hasFlag(this.currentGame, GameState.LOST)) {
                if (GameState.hasFlag(this.currentGame, 64)) {
                    this.leftLabel = AppMidlet.strings[131];
                } else {
                    this.leftLabel = AppMidlet.strings[21];
                }
                this.rightLabel = AppMidlet.strings[178];
            } else {
                this.leftLabel = AppMidlet.strings[176];
                this.rightLabel = AppMidlet.strings[177];
            }
        } else if (this.mode == 2) {
            this.leftLabel = AppMidlet.strings[21];
            this.rightLabel = AppMidlet.strings[178];
        }
        this.leftLabelWidth = this.font.stringWidth(this.leftLabel) + 4;
        this.rightLabelWidth = this.font.stringWidth(this.rightLabel) + 4;
        // layoutInsets[0] and [2] give the left edge and width of the gap between the two labels,
        // where the record counter goes.
        this.layoutInsets[0] = this.leftLabelWidth + 2;
        this.layoutInsets[2] = AppMidlet.canvasWidth - this.leftLabelWidth - this.rightLabelWidth - 4;
        int fontHeight = this.font.getHeight();
        int drawY = AppMidlet.canvasHeight - fontHeight;
        if (GameState.hasFlag(this.currentGame, 128)
                || GameState.hasFlag(this.currentGame, GameState.WON) || GameState.hasFlag(this.currentGame, GameState.LOST)) {
            graphics.setColor(color);
            graphics.fillRect(2, drawY, this.leftLabelWidth - 2, fontHeight);
            graphics.fillRect(AppMidlet.canvasWidth - this.rightLabelWidth + 2, drawY, this.rightLabelWidth - 2, fontHeight);
        }
        graphics.setColor(0xFFFFFFFF);
        graphics.drawString(this.leftLabel, 2, drawY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(this.rightLabel, AppMidlet.canvasWidth - this.rightLabelWidth + 2, drawY, Graphics.TOP | Graphics.LEFT);
        if (this.mode == 0 && !GameState.hasFlag(this.currentGame, 64)
                && !GameState.hasFlag(this.currentGame, 128)
                && !GameState.hasFlag(this.currentGame, 512)
                && !GameState.hasFlag(this.currentGame, GameState.WON) && !GameState.hasFlag(this.currentGame, GameState.LOST)) {
            // Key hints: "*" opens the history, "#" writes a message
            fontHeight = AppMidlet.canvasHeight - this.layoutInsets[3] + (this.layoutInsets[3] - 10 >> 1);
            // fontHeight now holds the icon row, centering a 10-pixel icon in the bar: 208 high
            // with a 16-pixel bar gives 192 + 3 = 195.
            String labelStar = "*";
            graphics.drawString(labelStar, (AppMidlet.canvasWidth >> 1) - 15 - 2 - this.font.stringWidth(labelStar), fontHeight,
                    Graphics.TOP | Graphics.LEFT);
            graphics.setClip((AppMidlet.canvasWidth >> 1) - 15, fontHeight, 13, 0xA);
            // messageIcons holds 13-pixel frames. historyDirty shifts the sheet one frame left, so
            // the second frame shows through the clip.
            graphics.drawImage(this.messageIcons, this.historyDirty ? ((AppMidlet.canvasWidth >> 1) - 15 - 0xD)
                    : (AppMidlet.canvasWidth >> 1) - 15, fontHeight, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, AppMidlet.canvasWidth, AppMidlet.canvasHeight);
            labelStar = "#";
            int originX = (AppMidlet.canvasWidth >> 1) + 2;
            graphics.drawString(labelStar, originX, fontHeight, Graphics.TOP | Graphics.LEFT);
            originX += this.font.stringWidth(labelStar) + 2;
            graphics.setClip(originX, fontHeight, 13, 0xA);
            // The pound icon always shows the third frame, 26 pixels in.
            graphics.drawImage(this.messageIcons, (originX - 0xD) - 0xD, fontHeight, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, AppMidlet.canvasWidth, AppMidlet.canvasHeight);
        }

        // The counter is drawn relative to the gap between the labels at the top of the status
        // bar.
        graphics.translate(this.layoutInsets[0], this.layoutInsets[1]);
        switch (this.mode) {
            case 2:
                this.drawRecordCounter(graphics, this.layoutInsets[2]);
                break;
        }
        graphics.translate(-this.layoutInsets[0], -this.layoutInsets[1]);
        graphics.setFont(savedFont);
    }

    /**
     * Draws the record counter (e.g., {@code 5 / 20}) when browsing archives.
     */
    private final void drawRecordCounter(Graphics graphics, int maxX) {
        graphics.setColor(0xFFFFFFFF);
        StringBuffer stringBuffer = new StringBuffer();
        // recordIndex is one-based, so the first record reads 1 / n.
        stringBuffer.append(this.recordIndex);
        stringBuffer.append(" / ");
        stringBuffer.append(recordIds.length);
        String s = stringBuffer.toString();
        graphics.drawString(s, maxX - graphics.getFont().stringWidth(s) >> 1, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws rings around the squares in both sides' move lists.
     *
     * @param graphics destination context
     */
    private final void drawSelectionRings(Graphics graphics) {
        if (this.mode == 0) {
            for (int i = 0; i < 2; i++) {
                int color;
                int size;
                Vector moves;
                // Side one's shadow color rings the squares in sideTwoMoves, and side two's color
                // rings those in sideOneMoves.
                if (i == 0) {
                    color = colorSchemes[sideOneColor][2];
                    size = sideTwoMoves.size();
                    moves = sideTwoMoves;
                } else {
                    color = colorSchemes[sideTwoColor][2];
                    size = sideOneMoves.size();
                    moves = sideOneMoves;
                }
                graphics.setColor(color);
                for (int j = size - 1; j >= 0; j--) {
                    Move move = (Move) moves.elementAt(j);
                    this.lookupCellCoords(move.x, move.y, this.scratchXY);
                    // Each ring is 4 pixels larger than the cell on every side.
                    graphics.drawArc(this.scratchXY[0] - halfCellW - 4, this.scratchXY[1] - halfCellH - 4,
                            cellSizeW + 8, cellSizeH + 8, 0, 360);
                }
            }
        }
    }

    /**
     * Reacts to the end-of-game flags of a game and shows the matching prompt.
     *
     * @param game          game to inspect
     * @param resultMessage result text to show, or null for the default one
     */
    final void showResult(GameState game, String resultMessage) {
        // A null or whitespace-only message falls back to a default text in parentheses.
        boolean emptyMessage = resultMessage == null || resultMessage.trim().length() == 0;
        // Flags are tested in the order 64, 32, neither 1024 nor 2048, then 1024 or 2048. Only the
        // first match runs.
        if (GameState.hasFlag(game, 64)) {
            showAlert(null, AppMidlet.strings[0], 0);
            if (!GameState.hasFlag(game, GameState.WON) && !GameState.hasFlag(game, GameState.LOST)) {
                AppMidlet.vibrateIfEnabled();
                showResultForm(emptyMessage ? new StringBuffer().append("( ").append(AppMidlet.strings[0]).append(" )").toString() : resultMessage);
            } else {
                Displayable assignedCanvas = game.type == 2 ? AppMidlet.netHandler : AppMidlet.mainMenu;
                AppMidlet.returnToScreen(AppMidlet.buildAlert(AppMidlet.strings[53], AppMidlet.strings[72], -2, false, null), assignedCanvas);
            }
            if (game.type == 0) {
                AppMidlet.btHandler.setConnected(false);
            }
        } else if (GameState.hasFlag(game, 32)) {
            showAlert(null, AppMidlet.strings[0], 0);
            // Flag 64 is added, so a later call takes the first branch.
            GameState.applyFlag(game, 64);
            if (AppMidlet.mode == 1) {
                AppMidlet.vibrateIfEnabled();
                showResultForm(emptyMessage ? new StringBuffer().append("( ").append(AppMidlet.strings[68]).append(" )").toString() : resultMessage);
            }
            if (game.type == 0) {
                AppMidlet.btHandler.setConnected(false);
            }
        } else if (!GameState.hasFlag(game, 1024) && !GameState.hasFlag(game, 2048)) {
            String message;
            // With AppMidlet.count below 1, the board stays up with a prompt. Otherwise the game
            // leaves for the main menu.
            if (AppMidlet.count < 1) {
                if (GameState.hasFlag(game, GameState.WON)) {
                    message = AppMidlet.strings[79];
                } else {
                    if (!GameState.hasFlag(game, GameState.LOST)) {
                        // Without flag 4 or 8, nothing is shown and AppMidlet.mode keeps its
                        // value.
                        return;
                    }
                    message = AppMidlet.strings[80];
                    AppMidlet.vibrateIfEnabled();
                }
                showAlert(message, AppMidlet.strings[1], 22);
                boolean otherSavesExist = false;
                // The stored-record prompt is built only when getRecord finds the record. A
                // missing record throws and leaves otherSavesExist false.
                if (game.recordId != -1) {
                    try {
                        RecordStore rstore = AppMidlet.openStore("I", true, true);
                        otherSavesExist = rstore.getRecord(game.recordId) != null;
                    } catch (RecordStoreException e) {
                    }
                    if (otherSavesExist) {
                        this.recordAlert = AppMidlet.buildConfirm(null, AppMidlet.strings[95], 12, null, this);
                    }
                }
            } else {
                if (game.type == 0) {
                    AppMidlet.btHandler.setConnected(false);
                }
                if (GameState.hasFlag(game, GameState.WON)) {
                    message = AppMidlet.strings[79];
                } else {
                    if (!GameState.hasFlag(game, GameState.LOST)) {
                        return;
                    }
                    message = AppMidlet.strings[80];
                    AppMidlet.vibrateIfEnabled();
                }
                AppMidlet.returnToScreen(AppMidlet.buildAlert(message, AppMidlet.strings[116], -2, false, AlertType.INFO), AppMidlet.mainMenu);
                if (game.type == 2) {
                    AppMidlet.netHandler.disconnect();
                }
            }
        } else {
            showAlert(null, AppMidlet.strings[0], 0);
            GameState.applyFlag(game, 64);
            if (AppMidlet.mode == 1) {
                AppMidlet.vibrateIfEnabled();
                if (GameState.hasFlag(game, 1024)) {
                    showResultForm(emptyMessage ? new StringBuffer().append("( ").append(AppMidlet.strings[148]).append(" )").toString() : resultMessage);
                } else if (GameState.hasFlag(game, 2048)) {
                    showResultForm(emptyMessage ? new StringBuffer().append("( ").append(AppMidlet.strings[149]).append(" )").toString() : resultMessage);
                }
            }
        }
        // Every path that reaches this point leaves AppMidlet in mode 2.
        AppMidlet.mode = 2;
    }

    /**
     * Drops the cached settings and result forms.
     */
    static final void resetForms() {
        // The next showColorForm or showResultForm builds fresh forms, since both test for null.
        saveForm = null;
        colorForm = null;
        secondColorChoice = null;
        saveChoice = null;
        firstColorChoice = null;
    }

    /**
     * Builds the warning when the player opens Records but no entries exist.
     */
    private static final Alert buildNoRecordsAlert() {
        Alert alert = null;
        RecordStore rstore = AppMidlet.openStore("I", true, true);

        boolean hasNoRecords;
        try {
            // A store that cannot report its size counts as empty. null is returned when records
            // exist.
            hasNoRecords = rstore.getNumRecords() == 0 ? true : false;
        } catch (RecordStoreNotOpenException e) {
            hasNoRecords = true;
        }
        if (hasNoRecords) {
            alert = AppMidlet.buildAlert(AppMidlet.strings[53], AppMidlet.strings[49], 2000, false, AlertType.INFO);
        }
        return alert;
    }

    /**
     * Converts logical board coordinates to an absolute screen position.
     *
     * @param bx       board x coordinate
     * @param by       board y coordinate
     * @param outCoord scratch array receiving x/y
     */
    private final void lookupCellCoords(int bx, int by, int[] outCoord) {
        // Negative coordinates clamp to 0, so a -1 marker maps to cell 0, 0. There is no upper
        // clamp: x must stay below 9 and y below 10.
        if (bx < 0) 
            bx = 0;
        if (by < 0) 
            by = 0;
        int coordIndex = XiangqiRules.cellIndex(bx, by) * 2;
        outCoord[0] = this.cellScreenPos[coordIndex];
        outCoord[1] = this.cellScreenPos[coordIndex + 1];
    }

    /**
     * Loads both side color preferences and renders their piece backgrounds.
     */
    static final void loadColorSettings() {
        // Settings "B" and "C" must hold integers 0 to 4, the indexes of colorSchemes. This must
        // run after the cell size is known, because createCellImage reads it.
        sideOneColor = Integer.parseInt(AppMidlet.settings.get("B").toString());
        sideTwoColor = Integer.parseInt(AppMidlet.settings.get("C").toString());
        // The names cross over: sideTwoIcon, drawn behind codes with bit 8, gets the sideOneColor
        // scheme.
        sideTwoIcon = createCellImage(colorSchemes[sideOneColor]);
        sideOneIcon = createCellImage(colorSchemes[sideTwoColor]);
        createCellImage(new int[] { 0xFFFF0000, 0xFFFF0000, 0xFFFF0000 });
    }

    /**
     * Ensures the shared {@link List} for history messages exists.
     */
    final void ensureHistoryList() {
        if (this.historyList == null) {
            this.historyList = new List(AppMidlet.strings[10], Choice.IMPLICIT);
            this.historyList.addCommand(AppMidlet.returnCommand);
            this.historyList.addCommand(AppMidlet.clearCommand);
            this.historyList.addCommand(AppMidlet.writeCommand);
            this.historyList.setCommandListener(this);
            AppMidlet.cacheScreen("I", this.historyList);
        }
    }

    /**
     * Reports whether the given move group contains no enabled move.
     */
    private final boolean isGroupEmpty(int colIndex) {
        // The group starts after the sum of the earlier counts. A group of size 0 counts as empty.
        int offset = 0;
        for (int colIdx = colIndex - 1; colIdx >= 0; colIdx--) {
            offset += this.currentGame.counts[colIdx];
        }
        boolean noEnabled = true;
        for (int i = 0; i < this.currentGame.counts[colIndex]; i++) {
            Move move = (Move) candidateMoves.elementAt(offset++);
            if (move.enabled) {
                noEnabled = false;
                break;
            }
        }
        return noEnabled;
    }

    /**
     * Handles key presses on the board and in the record browser.
     *
     * @param keyCode keypad code
     */
    protected final void keyPressed(int keyCode) {
        if (this.mode == 0) {
            // Flags are checked by priority: 512, then 128, then 4 or 8, then normal play. A
            // higher flag hides the keys of the lower ones.
            if (GameState.hasFlag(this.currentGame, 512)) {
                if (keyCode == -7) {
                    // Under flag 512, key -7 answers with command 6 after a kind 5 request and
                    // with command 8 otherwise.
                    int commandType = AppMidlet.lastKind == 5 ? 6 : 8;
                    AppMidlet.sendFlaggedMessage(this.currentGame, commandType, false, null);
                }
            } else if (GameState.hasFlag(this.currentGame, 128)) {
                if (keyCode == -6) {
                    AppMidlet.sendFlaggedMessage(this.currentGame, AppMidlet.lastKind, true, null);
                } else if (keyCode == -7) {
                    AppMidlet.sendFlaggedMessage(this.currentGame, AppMidlet.lastKind, false, null);
                }
            } else if (GameState.hasFlag(this.currentGame, GameState.WON) || GameState.hasFlag(this.currentGame, GameState.LOST)) {
                if (keyCode == -6) {
                    // Key -6 after a finished game re-initializes the board, sends message 5 and
                    // returns to the board.
                    this.currentGame.initialize(null);
                    AppMidlet.sendMessage(this.currentGame, 5, null);
                    AppMidlet.returnToScreen(null, this);
                } else if (keyCode == -7) {
                    sendFlag(64, false, AppMidlet.strings[131]);
                    if (this.currentGame.type == 0) {
                        AppMidlet.btHandler.setConnected(false);
                    }
                }
            } else if (keyCode == -6 && !GameState.hasFlag(this.currentGame, 64)) {
                showMainMenu();
            } else if (keyCode == -7) {
                showResultForm(AppMidlet.selectedName);
            } else if (!GameState.hasFlag(this.currentGame, GameState.OTHER_TURN) && !GameState.hasFlag(this.currentGame, 128)
                    && !GameState.hasFlag(this.currentGame, 512) && !GameState.hasFlag(this.currentGame, 64)) {
                // The cursor moves only when none of the flags 2, 128, 512 or 64 is set. With flag
                // 2 alone, star and pound still work.
                moveCursor(keyCode);
            } else if (!GameState.hasFlag(this.currentGame, 64)) {
                handleSpecialKey(keyCode);
            }
            // Every key in mode 0 repaints, even one that changed nothing.
            requestRepaint();
        } else if (this.mode == 2) {
            if (keyCode == -6) {
                // Games of type -1 use the application's options list. Others use this canvas's
                // list, unless a name is pending.
                if (this.currentGame.type == -1) {
                    AppMidlet.showGameMenu();
                } else if (AppMidlet.pendingName == null) {
                    showOptionsMenu();
                }
            } else if (keyCode == -7) {
                if (AppMidlet.mode == 0) {
                    AppMidlet.popScreen(null);
                } else {
                    // While AppMidlet is not in mode 0, key -7 leaves the browser and restarts
                    // pendingGame in board mode 0 with flag 64 set.
                    AppMidlet.returnToScreen(AppMidlet.buildAlert(AppMidlet.strings[53], AppMidlet.strings[91], 2000, false, null), this);
                    GameState.applyFlag(this.pendingGame, 64);
                    startGame(0, this.pendingGame, false);
                }
            } else {
                navigateRecords(keyCode);
            }
        }
    }

    /**
     * Handles archive navigation by loading the neighbouring record and
     * repainting.
     *
     * @param keyCode directional key
     */
    private final void navigateRecords(int keyCode) {
        RecordStore rstore = AppMidlet.openStore("I", true, true);

        // recordIndex is one-based and wraps: with 5 records, LEFT from 1 goes to 5 and RIGHT from
        // 5 goes to 1. Any other key reloads the current record.
        switch (getGameAction(keyCode)) {
            case LEFT:
            case UP:
                --this.recordIndex;
                if (this.recordIndex < 1) {
                    this.recordIndex = recordIds.length;
                }
                break;
            case RIGHT:
            case DOWN:
                ++this.recordIndex;
                if (this.recordIndex > this.recordEnum.numRecords()) {
                    this.recordIndex = 1;
                }
                break;
        }
        try {
            int gameIndex = recordIds[this.recordIndex - 1];
            // The record id is also the game index passed to readState.
            startGame(2, GameState.readState(gameIndex, rstore.getRecord(gameIndex)), false);
        } catch (RecordStoreException e) {
            AppMidlet.logError(e);
        }
        requestRepaint();
    }

    /**
     * Handles keypad navigation when the local player controls the piece.
     */
    private final void moveCursor(int keyCode) {
        // Digit, star and pound keys are handled first. Only keys they pass on move the cursor.
        if (!handleNumberKey(keyCode)) {
            return;
        }
        // origX/origY keep the position before this key. applyMove copies them into savedState.
        this.currentGame.origX = this.currentGame.cursorX;
        this.currentGame.origY = this.currentGame.cursorY;
        int direction = 1;
        boolean flag = this.legalMoveCount > 9 && (XiangqiRules.matchesSide(this.currentGame.cursorPiece, 4, true)
                || XiangqiRules.matchesSide(this.currentGame.cursorPiece, 5, true));
        if (flag) {
            // Many moves: the direction keys switch between move groups
            this.currentGame.lastMoveGroup = this.currentGame.moveGroup;
            direction = 0;
            switch (this.getGameAction(keyCode)) {
                case UP:
                    this.currentGame.moveGroup = 1;
                    break;
                case LEFT:
                    this.currentGame.moveGroup = 0;
                    break;
                case RIGHT:
                    this.currentGame.moveGroup = 2;
                    break;
                case DOWN:
                    this.currentGame.moveGroup = 3;
                    break;
            }
            // The key switches groups only when the target group is non-empty, differs from the
            // current one and has an enabled move. Otherwise the cursor moves as usual.
            flag = this.currentGame.counts[this.currentGame.moveGroup] > 0 && this.currentGame.lastMoveGroup != this.currentGame.moveGroup;
            if (flag) {
                flag = !isGroupEmpty(this.currentGame.moveGroup);
            }
        }
        if (!flag) {
            direction = 1;
            this.currentGame.lastMoveGroup = -1;
            switch (this.getGameAction(keyCode)) {
                case UP:
                    this.currentGame.cursorY--;
                    break;
                case LEFT:
                    this.currentGame.cursorX--;
                    break;
                case RIGHT:
                    this.currentGame.cursorX++;
                    break;
                case DOWN:
                    this.currentGame.cursorY++;
                    break;
                // FIRE keeps direction 1, so the moves are recomputed without moving the cursor.
                case FIRE:
                    break;
                default:
                    direction = 0;
                    break;
            }
        }
        boolean inBounds = true;
        // One key changes one coordinate, so one clamp is enough. A clamped key puts the cursor
        // back on the edge and skips both the rebuild and the repaint. Columns run 0 to 8 and rows
        // 0 to 9.
        if (direction != 0) {
            inBounds = false;
            if (this.currentGame.cursorX < 0) {
                this.currentGame.cursorX = 0;
            } else if (this.currentGame.cursorY < 0) {
                this.currentGame.cursorY = 0;
            } else if (this.currentGame.cursorX >= 9) {
                this.currentGame.cursorX = 8;
            } else if (this.currentGame.cursorY >= 10) {
                this.currentGame.cursorY = 9;
            } else {
                inBounds = true;
            }
        }
        if (inBounds) {
            if (direction != 0) {
                this.updateLegalMoves();
            }
            if (direction != 0 || flag) {
                this.requestRepaint();
            }
        }
    }

    /**
     * Ignores key releases.
     *
     * @param keyCode keypad code being released
     */
    protected final void keyReleased(int keyCode) {
    }

    /**
     * Treats repeat events identically to the first press to keep responsiveness.
     *
     * @param keyCode keypad code being repeated
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * RecordFilter callback that only matches the saved identifier associated
     * with each record.
     */
    public final boolean matches(byte[] data) {
        // Compares the int at offset 0 of the record with expectedHash.
        if (AppMidlet.readIntAt(data, 0) == expectedHash) {
            return true;
        }
        return false;
    }

    /**
     * Applies the candidate move at {@link #pendingIndex} to the board and
     * updates state.
     */
    final void applyMove() {
        // Flipped games neither save a snapshot nor send the move.
        if (!this.currentGame.flipped) {
            savedState[0] = this.currentGame.origX;
            savedState[1] = this.currentGame.origY;
            savedState[2] = this.currentGame.moveFromX;
            savedState[3] = this.currentGame.moveFromY;
            savedState[4] = this.currentGame.cursorX;
            savedState[5] = this.currentGame.cursorY;
            savedState[6] = this.currentGame.moveToX;
            savedState[7] = this.currentGame.moveToY;
        }
        this.currentGame.origX = this.currentGame.cursorX;
        this.currentGame.origY = this.currentGame.cursorY;
        // The move's origin and destination become side one's last-move markers, which drawCursor
        // draws.
        this.currentGame.moveFromX = this.currentGame.origX;
        this.currentGame.moveFromY = this.currentGame.origY;
        Move move = (Move) candidateMoves.elementAt(pendingIndex);
        this.currentGame.cursorX = move.destX;
        this.currentGame.cursorY = move.destY;
        this.currentGame.moveToX = this.currentGame.cursorX;
        this.currentGame.moveToY = this.currentGame.cursorY;

        // The board snapshot is taken before movePiece, so restoreSnapshot can undo the move.
        System.arraycopy(this.currentGame.pieces, 0, this.boardSnapshot, 0, 64);
        boolean resultReady;
        // The threat lists are rebuilt only when the move did not end the game.
        if (!(resultReady = movePiece(this.currentGame.origX, this.currentGame.origY, this.currentGame.cursorX, this.currentGame.cursorY, this.currentGame.cursorPiece))) {
            XiangqiRules.collectMoves(true, true, -1, -1, -1, -1, sideOneMoves, sideTwoMoves);
        }
        if (!this.currentGame.flipped) {
            sendMove();
        }
        if (resultReady) {
            showResult(this.currentGame, null);
        } else if (sideOneMoves.size() > 0) {
            checkForMate();
        }
        requestRepaint();
    }

    /**
     * Rebuilds the legal-move list for the currently hovered coordinate.
     */
    final void updateLegalMoves() {
        // Only codes with bit 8 get candidate moves. For other codes the count drops to 0 and old
        // entries stay in candidateMoves; every reader stops at legalMoveCount.
        this.currentGame.cursorPiece = XiangqiRules.pieceAt(this.currentGame.cursorX, this.currentGame.cursorY);
        if (this.currentGame.cursorPiece != -1 && (this.currentGame.cursorPiece & 8) == 8) {
            Move.clear(candidateMoves);
            this.legalMoveCount = XiangqiRules.generateMoves(false, this.currentGame.cursorPiece, true, true, this.currentGame.cursorX, this.currentGame.cursorY, candidateMoves);
            resetMoveFlags();
        } else {
            this.legalMoveCount = 0;
        }
        // Markers are refreshed for any piece under the cursor, not only for pieces with bit 8.
        if (this.currentGame.cursorPiece != -1) {
            this.updateMoveMarkers();
        }
    }

    /**
     * Canvas paint pipeline: backdrop, pieces, cursor, status overlays.
     *
     * @param graphics destination context
     */
    protected final void paint(Graphics graphics) {
        if (this.blankScreen) {
            graphics.setColor(0xFFFFFFFF);
            graphics.fillRect(0, 0, AppMidlet.canvasWidth, AppMidlet.canvasHeight);
            return;
        }
        // The board image holds only the grid; everything else is drawn over it on every paint.
        graphics.drawImage(this.boardImage, 0, 0, 0);
        int j = graphics.getColor();
        int k = graphics.getStrokeStyle();
        this.drawPieces(graphics);
        graphics.setColor(j);
        graphics.setStrokeStyle(k);
        this.drawSelectionRings(graphics);
        this.drawCursor(graphics);
        // Move dots appear only with flag 1 set, outside the browser, with no result flag, and
        // with a bit-8 piece under the cursor.
        if (GameState.hasFlag(this.currentGame, GameState.MY_TURN)
                && this.mode != 2
                && !GameState.hasFlag(this.currentGame, GameState.WON)
                && !GameState.hasFlag(this.currentGame, GameState.LOST)
                && (XiangqiRules.pieceAt(this.currentGame.cursorX, this.currentGame.cursorY) & 8) == 8) {
            this.drawMoveDots(graphics);
        }
        graphics.setColor(j);
        boolean gameAction = GameState.hasFlag(this.currentGame, GameState.WON)
                || GameState.hasFlag(this.currentGame, GameState.LOST)
                || GameState.hasFlag(this.currentGame, 512)
                || GameState.hasFlag(this.currentGame, 128)
                || GameState.hasFlag(this.currentGame, 64);
        if (GameState.hasFlag(this.currentGame, GameState.OTHER_TURN) || gameAction) {
            // The overlay covers the board area above the status bar and dims it while a prompt or
            // result is shown.
            this.drawRgb(graphics, this.backBuffer, AppMidlet.canvasWidth, 0, 0, AppMidlet.canvasWidth, AppMidlet.canvasHeight - this.layoutInsets[3]);
            if (this.statusText != null && gameAction) {
                this.drawStatusText(graphics);
            }
        }
        this.drawStatusBar(graphics);
    }

    /**
     * Convenience helper that repaints and flushes pending repaints.
     */
    final void requestRepaint() {
        // serviceRepaints blocks until the pending paint has run, so the screen is current when
        // this returns.
        repaint();
        serviceRepaints();
    }

    /**
     * Resets UI state and shows the given game.
     *
     * @param mode       display mode
     * @param game       freshly decoded or saved board
     * @param resetBoard whether this starts a new game session
     */
    final void startGame(int mode, GameState game, boolean resetBoard) {
        // The threat lists of the previous game are cleared.
        sideTwoMoves.removeAllElements();
        sideOneMoves.removeAllElements();
        this.mode = mode;
        this.currentGame = game;
        // XiangqiRules.board is switched to this game before any rules call below.
        XiangqiRules.board = this.currentGame;
        if (this.currentGame.pieces == null) {
            this.currentGame.pieces = new byte[64];
            System.arraycopy(defaultBoard, 0,
                    this.currentGame.pieces, 0, 64);
        }
        if (this.mode == 0) {
            // A new session increments AppMidlet.count and puts AppMidlet in mode 1.
            if (resetBoard) {
                AppMidlet.mode = 1;
                ++AppMidlet.count;
            }
            Move.clear(candidateMoves);
            this.legalMoveCount = XiangqiRules.generateMoves(false, this.currentGame.cursorPiece, true, true, this.currentGame.cursorX, this.currentGame.cursorY, candidateMoves);
            this.resetMoveFlags();
            this.updateMoveMarkers();
        }
        requestRepaint();
    }

    /**
     * Restores the positions and board saved before the last move.
     */
    final void restoreSnapshot() {
        // savedState is written only by non-flipped moves, while boardSnapshot is written by every
        // applyMove.
        this.currentGame.origX = savedState[0];
        this.currentGame.origY = savedState[1];
        this.currentGame.moveFromX = savedState[2];
        this.currentGame.moveFromY = savedState[3];
        this.currentGame.cursorX = savedState[4];
        this.currentGame.cursorY = savedState[5];
        this.currentGame.moveToX = savedState[6];
        this.currentGame.moveToY = savedState[7];
        System.arraycopy(this.boardSnapshot, 0, this.currentGame.pieces, 0, 64);
        this.requestRepaint();
    }

    /**
     * Persists the current session to the record store.
     */
    final boolean saveRecord() {
        boolean saved = false;
        RecordStore rstore = AppMidlet.openStore("I", true, true);
        try {
            // This is set before enumerating, because the filter compares each record's first int
            // with it.
            expectedHash = this.currentGame.id;
            RecordEnumeration rsenum = rstore.enumerateRecords(this, null, false);
            boolean someExist = rsenum.hasNextElement();

            // When no record carries this game's id and the archive already holds 5 games,
            // nothing is written: the archive opens with notice strings[74], and false is returned.
            if (rstore.getNumRecords() >= 5 && !someExist) {
                loadRecords(AppMidlet.strings[74], false);
            } else {
                // Flags 32, 64, 128 and 512 are cleared on the live game itself before writing, so
                // neither the record nor the game keeps them.
                GameState.clearFlag(this.currentGame, 32);
                GameState.clearFlag(this.currentGame, 64);
                GameState.clearFlag(this.currentGame, 128);
                GameState.clearFlag(this.currentGame, 512);

                byte[] data = GameState.writeState(this.currentGame);
                if (someExist) {
                    // The first record with this id is overwritten in place.
                    int recordId = rsenum.nextRecordId();
                    rstore.setRecord(recordId, data, 0, data.length);
                } else {
                    rstore.addRecord(data, 0, data.length);
                }
                saved = true;
            }
            rsenum.destroy();
        } catch (RecordStoreFullException rsfe) {
            AppMidlet.showSaveError("I", null);
        } catch (RecordStoreException rse) {
        }
        return saved;
    }

    /**
     * Serializes the last move and both move lists for transmission.
     */
    private final byte[] sendMove() {
        byte[] data = null;
        // Payload layout: tag 4, game id, side, piece code with bit 8 toggled, origin byte,
        // destination byte, the two list sizes, then x,y byte pairs of sideTwoMoves followed by
        // those of sideOneMoves.
        synchronized (dataOut) {
            try {
                byteBuffer.reset();
                dataOut.writeByte(4);
                dataOut.writeInt(this.currentGame.id);
                dataOut.writeInt(this.currentGame.side);
                dataOut.writeByte(this.currentGame.cursorPiece ^ 8);
                // The column goes in the high nibble and the row in the low nibble. Both are below
                // 16, so XOR works like OR: column 4, row 9 gives 0x49.
                dataOut.writeByte(this.currentGame.origY ^ (this.currentGame.origX << 4));
                dataOut.writeByte(this.currentGame.cursorY ^ (this.currentGame.cursorX << 4));
                int moveSide = sideOneMoves.size();
                int moveSideTwo = sideTwoMoves.size();
                // Each size is a single byte, written side two first, the same order as the pairs
                // that follow.
                dataOut.writeByte(moveSideTwo);
                dataOut.writeByte(moveSide);

                Enumeration enumeration = sideTwoMoves.elements();
                while (enumeration.hasMoreElements()) {
                    Move move = (Move) enumeration.nextElement();
                    dataOut.writeByte(move.x);
                    dataOut.writeByte(move.y);
                }
                enumeration = sideOneMoves.elements();
                while (enumeration.hasMoreElements()) {
                    Move move = (Move) enumeration.nextElement();
                    dataOut.writeByte(move.x);
                    dataOut.writeByte(move.y);
                }
                data = byteBuffer.toByteArray();
                // The payload is sent while the lock is still held, before another payload can
                // reset the shared buffer.
                AppMidlet.sendToChannel(this.currentGame.type, this.currentGame.label, data);
            } catch (IOException ioe) {
                // Do nothing while keeping the payload null
            }
        }
        // This is null when writing failed.
        return data;
    }

    /**
     * Emits a tagged message to the remote peer.
     *
     * @param messageId  message code
     * @param statusFlag boolean flag appended to the payload
     * @param text       UTF text field
     */
    final byte[] sendFlag(int messageId, boolean statusFlag, String text) {
        byte[] data = null;
        synchronized (dataOut) {
            try {
                byteBuffer.reset();
                // Payload layout: tag 10, game id, side, statusFlag, messageId, then the text as
                // modified UTF-8 with a 2-byte length. writeUTF throws NullPointerException for
                // null text. Text over 65535 encoded bytes throws an IOException, which leaves the
                // result null.
                dataOut.writeByte(10);
                dataOut.writeInt(this.currentGame.id);
                dataOut.writeInt(this.currentGame.side);
                dataOut.writeBoolean(statusFlag);
                dataOut.writeInt(messageId);
                dataOut.writeUTF(text);
                data = byteBuffer.toByteArray();
                AppMidlet.sendToChannel(this.currentGame.type, this.currentGame.label, data);
            } catch (IOException ioe) {
            }
        }
        return data;
    }

    /**
     * Sets the overlay texts and optionally builds a prompt through
     * {@link AppMidlet#buildConfirm}.
     *
     * @param titleText   alert title
     * @param statusText  body text
     * @param alertConfig bit flags: 4 builds a prompt, 1 and 2 choose its
     *                    buttons, with 2 exactly one of 8 or 16 must be set
     */
    final void showAlert(String titleText, String statusText, int alertConfig) {
        // The texts are set even when no prompt is built, that is, when bit 4 is clear.
        this.titleText = titleText;
        this.statusText = statusText;
        if ((alertConfig & 4) == 4) {
            // The button mask starts at 12; bit 1 makes it 13 and bit 2 adds 2. Example: config 22
            // (16 + 4 + 2) yields mask 14 with isConfirmOnly false.
            int cancelButtons = 12;
            if ((alertConfig & 1) == 1) {
                cancelButtons = 13;
            }
            if ((alertConfig & 2) == 2) {
                cancelButtons |= 2;
                boolean alertConfirm = (alertConfig & 8) == 8;
                boolean confirmOnly = (alertConfig & 0x10) == 16;
                // With bit 2 set, exactly one of 8 and 16 must also be set; both or neither
                // throws.
                if (alertConfirm && confirmOnly || !alertConfirm && !confirmOnly) {
                    throw new RuntimeException("");
                }
                this.isConfirmOnly = alertConfirm;
            }
            this.commandAlert = AppMidlet.buildConfirm(titleText, statusText, cancelButtons, this, this);
        }
    }

    /**
     * Moves a piece on the board and updates the tracked positions.
     *
     * @param fromX origin x
     * @param fromY origin y
     * @param toX   destination x
     * @param toY   destination y
     * @param piece piece code being moved
     * @return true when the captured piece ends the game
     */
    public final boolean movePiece(int fromX, int fromY, int toX, int toY, int piece) {
        boolean endGame = false;
        // The captured code is read before setPieceAt overwrites the target square.
        int sentinel = XiangqiRules.pieceAt(toX, toY);
        // The result flag is decided only in board mode 0, so moving pieces while browsing ends
        // nothing.
        if (this.mode == 0) {
            if (XiangqiRules.matchesSide(sentinel, 0, false)) {
                GameState.applyFlag(this.currentGame, GameState.WON);
                endGame = true;
            } else if (XiangqiRules.matchesSide(sentinel, 0, true)) {
                GameState.applyFlag(this.currentGame, GameState.LOST);
                endGame = true;
            }
        }
        XiangqiRules.setPieceAt(XiangqiRules.cellIndex(fromX, fromY), XiangqiRules.cellIndex(toX, toY), piece);
        // The cursor follows a piece that was moved out from under it.
        if (fromX == this.currentGame.cursorX && fromY == this.currentGame.cursorY) {
            this.currentGame.cursorX = toX;
            this.currentGame.cursorY = toY;
        }
        if (toX == this.currentGame.cursorX && toY == this.currentGame.cursorY) {
            this.currentGame.cursorPiece = piece;
        }
        // The tracked square follows the moved piece. updateMoveMarkers keeps moves to the other
        // general enabled.
        if (XiangqiRules.matchesSide(piece, 0, true)) {
            this.currentGame.generalX = toX;
            this.currentGame.generalY = toY;
        } else if (XiangqiRules.matchesSide(piece, 0, false)) {
            this.currentGame.otherGeneralX = toX;
            this.currentGame.otherGeneralY = toY;
        }
        return endGame;
    }

    /**
     * Creates (once) and shows the options list.
     */
    private final void showOptionsMenu() {
        if (this.optionsMenu == null) {
            this.optionsMenu = new List(AppMidlet.strings[21], Choice.IMPLICIT);
            this.optionsMenu.addCommand(AppMidlet.okCommand);
            this.optionsMenu.addCommand(AppMidlet.returnCommand);
            this.optionsMenu.setCommandListener(this);
        }
        // The entries are rebuilt each time because hasSaves may have changed.
        this.optionsMenu.deleteAll();
        if (hasSaves) {
            this.optionsMenu.append(AppMidlet.strings[22], null);
        }
        this.optionsMenu.append(AppMidlet.strings[19], null);
        this.optionsMenu.append(AppMidlet.strings[85], null);
        AppMidlet.showScreen(null, this.optionsMenu, false);
    }

    /**
     * Builds and displays the main menu.
     */
    private final void showMainMenu() {
        if (this.mainMenu == null) {
            String[] strings = {
                AppMidlet.strings[10],
                AppMidlet.strings[11],
                AppMidlet.strings[57],
                AppMidlet.strings[56],
                AppMidlet.strings[58]
            };
            this.mainMenu = new List(AppMidlet.strings[21], Choice.IMPLICIT, strings, null);
            this.mainMenu.addCommand(AppMidlet.selectCommand);
            this.mainMenu.addCommand(AppMidlet.returnCommand);
            this.mainMenu.setCommandListener(this);
        }
        AppMidlet.showScreen(null, this.mainMenu, true);
    }

    /**
     * Initializes (once) and displays the history list.
     */
    private final void showHistory() {
        if (this.historyList == null) {
            this.ensureHistoryList();
        }
        AppMidlet.showScreen(null, this.historyList, true);
        // Opening the history clears the unread marker in the status bar.
        historyDirty = false;
    }

    /**
     * Called each time the canvas becomes visible; rebuilds the layout if the
     * cached board image is missing.
     */
    protected final void showNotify() {
        // The layout is built on the first show, so paint never meets a null boardImage.
        if (this.boardImage == null) {
            this.sizeChanged(AppMidlet.canvasWidth, AppMidlet.canvasHeight);
        }
    }

    /**
     * Builds the result form if necessary and shows it.
     */
    private final void showResultForm(String message) {
        // The form and its items are static and built once. Each call only rearranges the items.
        if (saveForm == null) {
            saveForm = new Form(AppMidlet.strings[21]);
            this.saveMessage = new StringItem(AppMidlet.strings[10], AppMidlet.strings[131]);
            saveChoice = new ChoiceGroup(AppMidlet.strings[75], Choice.EXCLUSIVE);
            saveChoice.append(AppMidlet.onText, null);
            saveChoice.append(AppMidlet.offText, null);
            int idx;
            if (AppMidlet.getFlag("I")) {
                idx = 0;
            } else {
                idx = 1;
            }
            saveChoice.setSelectedIndex(idx, true);
            saveForm.addCommand(AppMidlet.okCommand);
            saveForm.addCommand(AppMidlet.returnCommand);
            saveForm.setCommandListener(this);
            saveForm.append(saveChoice);
            String str = "(" + AppMidlet.strings[10] + ")";
            valueField = new TextField(str, null, 0xFF, TextField.ANY);
        }
        // selectedName keeps the message so that key -7 reopens the form with the same text.
        AppMidlet.selectedName = message;
        // With no message, the message item is dropped and the text field is added after the
        // choice. Form.insert throws IllegalStateException when the field already belongs to the
        // form. That case is caught, and the field keeps its old text.
        if (message == null) {

            if (saveForm.get(0) == this.saveMessage) {
                saveForm.delete(0);
            }
            try {
                saveForm.insert(1, valueField);
                valueField.setString(AppMidlet.strings[131]);
            } catch (Exception e) {
            }
        } else {
            // With a message, the message item goes first. That puts the choice at 1, so a text
            // field would sit at 2, and it is removed.
            if (saveForm.get(0) != this.saveMessage) {
                saveForm.insert(0, this.saveMessage);
            }
            this.saveMessage.setText(message);
            try {
                if (saveForm.size() >= 3 && saveForm.get(2) == valueField) {
                    saveForm.delete(2);
                }
            } catch (Exception e) {
            }
        }

        // keyPressed restarts pendingGame when -7 is pressed in the browser.
        this.pendingGame = this.currentGame;
        AppMidlet.showScreen(null, saveForm, false);
    }

    /**
     * Loads the first record from the archive and shows it on the board.
     */
    public final void loadRecords(String notice, boolean storeExists) {
        // This is set first, even when the store turns out to be empty.
        ChessCanvas.hasSaves = storeExists;

        RecordStore rstore = AppMidlet.openStore("I", true, true);
        Alert alert;
        boolean hasNoRecords;
        try {
            hasNoRecords = rstore.getNumRecords() == 0 ? true : false;
        } catch (RecordStoreNotOpenException e) {
            hasNoRecords = true;
        }
        if (hasNoRecords) {
            AppMidlet.showScreen(buildNoRecordsAlert(), null, false);
            return;
        }

        try {
            this.recordEnum = rstore.enumerateRecords(null, null, false);
            // recordIds holds every record id in enumeration order. The first record is loaded and
            // shown at once; the rest are only collected.
            recordIds = new int[this.recordEnum.numRecords()];

            int idx = 0;
            int gameIndex;
            if (this.recordEnum.hasNextElement()) {
                recordIds[idx++] = gameIndex = this.recordEnum.nextRecordId();
                GameState game = GameState.readState(gameIndex, rstore.getRecord(gameIndex));
                this.recordIndex = 1;
                startGame(2, game, false);
                alert = null;
                if (notice != null) {
                    alert = AppMidlet.buildAlert(AppMidlet.strings[53], notice, 2000, false, null);
                }
                AppMidlet.showScreen(alert, this, true);
            }
            while (this.recordEnum.hasNextElement()) {
                recordIds[idx] = this.recordEnum.nextRecordId();
                idx++;
            }
        } catch (Exception e) {
            AppMidlet.returnToScreen(AppMidlet.buildAlert(AppMidlet.strings[55], AppMidlet.describeError(e), 2000, false, null), AppMidlet.mainMenu);
        }
    }

    /**
     * Creates/displays the color preference form.
     */
    private final void showColorForm() {
        if (colorForm == null) {
            colorForm = new Form(AppMidlet.strings[11]);
            secondColorChoice = new ChoiceGroup(AppMidlet.strings[39], Choice.POPUP, colorNames, null);
            secondColorChoice.setSelectedIndex(sideTwoColor, true);
            firstColorChoice = new ChoiceGroup(AppMidlet.strings[38], Choice.POPUP, colorNames, null);
            firstColorChoice.setSelectedIndex(sideOneColor, true);

            // The "H" and "G" values appear as on/off links. AppMidlet.instance handles their
            // select command, and commandAction reads their text back when the form closes.
            this.firstSideStatus = new StringItem(AppMidlet.strings[93], AppMidlet.getFlag("H") ? AppMidlet.onText : AppMidlet.offText, Item.HYPERLINK);
            this.firstSideStatus.setItemCommandListener(AppMidlet.instance);
            this.firstSideStatus.setDefaultCommand(AppMidlet.changeCommand);
            this.firstSideStatus.setLayout(0x0A00);
            this.secondSideStatus = new StringItem(AppMidlet.strings[81], AppMidlet.getFlag("G") ? AppMidlet.onText : AppMidlet.offText, Item.HYPERLINK);
            this.secondSideStatus.setItemCommandListener(AppMidlet.instance);
            this.secondSideStatus.setDefaultCommand(AppMidlet.changeCommand);
            this.secondSideStatus.setLayout(0x0A00);

            colorForm.append(this.firstSideStatus);
            colorForm.append(this.secondSideStatus);
            colorForm.append(secondColorChoice);
            colorForm.append(firstColorChoice);

            colorForm.addCommand(AppMidlet.returnCommand);
            colorForm.addCommand(AppMidlet.helpCommand);
            colorForm.setCommandListener(this);
        }
        AppMidlet.showScreen(null, colorForm, true);
    }

    /**
     * Builds the text box used for entering messages and shows it.
     */
    private final void showTextInput(int kind) {
        if (messageInput == null) {
            // The box takes up to 100 characters with no input constraint.
            messageInput = new TextBox(null, null, 100, TextField.ANY);
            messageInput.addCommand(AppMidlet.sendCommand);
            messageInput.addCommand(AppMidlet.returnCommand);
            messageInput.setCommandListener(this);
        }
        if (kind == 3) {
            messageInput.setTitle(AppMidlet.strings[10]);
        } else {
            messageInput.setTitle("(" + AppMidlet.strings[10] + ")");
        }
        // lastKind is read back when the text is saved.
        AppMidlet.lastKind = kind;
        messageInput.setString(AppMidlet.strings[131]);
        AppMidlet.showScreen(null, messageInput, true);
    }

    /**
     * Recomputes board metrics whenever the canvas geometry changes.
     */
    protected final void sizeChanged(int newWidth, int newHeight) {
        // computeCellSize ignores its arguments and reads AppMidlet.canvasWidth and canvasHeight,
        // so those must already hold the new size.
        computeCellSize(newWidth, newHeight);
        this.layoutInsets[2] = AppMidlet.canvasWidth;
        // Example at 176 x 208 with a 16-pixel status bar: cellWidth 19, offsetX 9, boardLeft 9 +
        // 2 = 11, rowHeight (208 - 16) / 10 = 19, boardTop 9 + 3 = 12.
        this.cellWidth = AppMidlet.canvasWidth / 9;
        this.offsetX = this.cellWidth >> 1;
        this.rowHeight = (AppMidlet.canvasHeight - this.layoutInsets[3]) / 10;
        this.boardLeft = this.offsetX + (this.offsetX / 4);
        this.boardTop = (this.rowHeight >> 1) + 3;
        this.layoutInsets[1] = AppMidlet.canvasHeight - this.layoutInsets[3];
        this.backBuffer = new int[AppMidlet.canvasWidth * (AppMidlet.canvasHeight - this.layoutInsets[3])];
        int i = this.backBuffer.length - 1;
        while (i >= 0) {
            // The alpha byte 0x7F draws the overlay at about half opacity.
            this.backBuffer[i] = 0x7FFFFBF0;
            i--;
        }
        this.cursorPixels = new int[cellSizeW * cellSizeH];
        for (i = this.cursorPixels.length - 1; i >= 0; i--) {
            // Alpha 0 keeps these pixels transparent when drawRGB processes alpha. Only the black
            // corners show.
            this.cursorPixels[i] = 0xFFFFFF;
        }
        // Black triangles in the four corners form the cursor frame
        int ii = i = cellSizeW / 3;
        // Each corner triangle has legs of cellSizeW / 3 pixels, which is 6 for an 18-pixel cell.
        // Top-left: column k is filled for rows 0 to i - k - 1.
        for (int k = 0; k < i; k++) {
            for (int kk = 0; kk < ii; kk++) {
                this.cursorPixels[cellSizeW * kk + k] = 0xFF000000;
            }
            ii--;
        }
        int iii = i;
        // Bottom-left: column k is filled from row cellSizeH - i + k to the bottom edge.
        for (int kkk = 0; kkk < i; kkk++) {
            int n = cellSizeH - iii + kkk;
            int x = kkk;
            while (n < cellSizeH) {
                this.cursorPixels[cellSizeW * n + x] = 0xFF000000;
                n++;
            }
        }
        int iiii = 1;
        // Top-right: the columns from cellSizeW - i fill 1, 2, ... rows from the top.
        for (int col = cellSizeW - i; col < cellSizeW; col++) {
            int n = 0;
            while (n < iiii) {
                this.cursorPixels[cellSizeW * n + col] = 0xFF000000;
                n++;
            }
            iiii++;
        }
        // Bottom-right: the rightmost column fills i rows, and each column to its left fills one
        // fewer.
        for (int kkkk = cellSizeW - 1; kkkk >= cellSizeW - i; kkkk--) {
            int n = cellSizeH - iii;
            int x = kkkk;
            while (n < cellSizeH) {
                this.cursorPixels[cellSizeW * n + x] = 0xFF000000;
                n++;
            }
            iii--;
        }
        // The intersection of column x and row n sits at (boardLeft + x * cellWidth, boardTop + n
        // * rowHeight) and is stored at index cellIndex(x, n) * 2.
        i = this.boardTop;
        for (int n = 0; n < 10; n++) {
            int k = this.boardLeft;
            for (int x = 0; x < 9; x++) {
                int m = XiangqiRules.cellIndex(x, n) * 2;
                this.cellScreenPos[m] = k;
                this.cellScreenPos[m + 1] = i;
                k += this.cellWidth;
            }
            i += this.rowHeight;
        }
        // The image is built last because it reads boardLeft, boardTop, cellWidth and rowHeight,
        // all set above.
        this.boardImage = this.buildBoardImage();
    }
}
