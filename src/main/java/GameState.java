import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One game's position and metadata. It is serialized to compact record bytes through shared static
 * streams.
 */
public final class GameState {

    /**
     * Flag bits. applyFlag keeps MY_TURN/OTHER_TURN and WON/LOST mutually exclusive.
     */
    final static byte MY_TURN = 0x01;

    final static byte OTHER_TURN = 0x02;

    final static byte WON = 0x04;

    final static byte LOST = 0x08;

    /**
     * pieces holds 32 two-byte pairs: a position index, or -1 for none, then an attribute byte.
     */
    final static int PIECES_LEN = 64;

    static DataOutputStream writer;

    static ByteArrayOutputStream bufferOut;

    /**
     * readState decodes from this 200-byte buffer, so a stored record must fit in it.
     */
    static byte[] buffer;

    static DataInputStream reader;

    static ByteArrayInputStream bufferIn;

    byte[] pieces = new byte[64];

    int generalX;

    int generalY;

    int otherGeneralX;

    int otherGeneralY;

    int cursorX;

    int cursorY;

    int origX;

    int origY;

    /**
     * record id.
     */
    int recordId = -1;

    /**
     * id.
     */
    int id;

    int[] counts = new int[4];

    int lastMoveGroup;

    int moveGroup;

    int moveFromX;

    int moveFromY;

    int moveToX;

    int moveToY;

    int otherMoveFromX;

    int otherMoveFromY;

    int otherMoveToX;

    int otherMoveToY;

    int side;

    /**
     * type; when it is 1 the label is stored too.
     */
    int type;

    /**
     * flags bitwise field.
     */
    int flags;

    int cursorPiece;

    /**
     * label, stored when type is 1.
     */
    String label;

    /**
     * whether show board flipped.
     */
    boolean flipped;

    private GameState() {
    }

    /**
     * board must have at least 64 bytes. A null board takes ChessCanvas.defaultBoard.
     */
    public GameState(final int id, final int side, final boolean flipped,
            final int type, final int flags, final String label, 
            final byte[] board) {
        this.id = id;
        this.side = side;
        this.type = type;
        this.flags = flags;
        this.label = label;
        this.flipped = flipped;
        System.currentTimeMillis();
        this.initialize(board);
    }

    /**
     * @param state
     *            State
     * @param bit
     *            int
     */
    static void applyFlag(final GameState state, final int bit) {
        // Setting a flag first clears its opposite. flags 0x01, then applying 0x02, gives 0x02.
        // Bits without a pair are just ORed in.
        switch (bit) {//将标志清除
        case MY_TURN:
            clearFlag(state, OTHER_TURN);
            break;
        case OTHER_TURN:
            clearFlag(state, MY_TURN);
            break;
        case WON:
            clearFlag(state, LOST);
            break;
        case LOST:
            clearFlag(state, WON);
            break;
        case 128:
            clearFlag(state, 512);
            break;
        case 512:
            clearFlag(state, 128);
            break;
        default:
            break;
        }
        state.flags |= bit;
    }

    /**
     * rotate the board 180 degree.
     * @param state
     *            State
     */
    public static void rotateBoard(final GameState state) {
        byte piece;
        int row, col, i;
        // Even bytes are positions and odd bytes are attributes.
        for (i = 0; i < PIECES_LEN; i += 2) {
            piece = state.pieces[i];
            if (piece != -1) {
                final int[] rowCol = toRowCol(piece);
                row = rowCol[0];
                col = rowCol[1];
                state.pieces[i] = toIndex(row, col);

                // Toggles bit 8, the same as ^= 8.
                if ((state.pieces[i + 1] & 8) == 8) {
                    state.pieces[i + 1] ^= 8;
                } else {
                    state.pieces[i + 1] |= 8;
                }
            }
        }

        piece = -1;
        // The two generals are swapped and each rotated. The starting squares (4,9) and (4,0) come
        // out unchanged.
        row = state.generalX;
        col = state.generalY;
        byte[] coords = toCoords(state.otherGeneralX, state.otherGeneralY);
        state.generalX = coords[0];
        state.generalY = coords[1];
        coords = toCoords(row, col);
        state.otherGeneralX = coords[0];
        state.otherGeneralY = coords[1];

        // Each side's last move swaps with the other's. (-1,-1) markers stay as they are.
        row = state.moveFromX;
        col = state.moveFromY;
        coords = toCoords(state.otherMoveFromX, state.otherMoveFromY);
        state.moveFromX = coords[0];
        state.moveFromY = coords[1];
        coords = toCoords(row, col);
        state.otherMoveFromX = coords[0];
        state.otherMoveFromY = coords[1];

        row = state.moveToX;
        col = state.moveToY;
        coords = toCoords(state.otherMoveToX, state.otherMoveToY);
        state.moveToX = coords[0];
        state.moveToY = coords[1];
        coords = toCoords(row, col);
        state.otherMoveToX = coords[0];
        state.otherMoveToY = coords[1];

        // The cursor and the move origin reset to the new general, and cursorPiece to 8, as in
        // initialize.
        state.cursorX = state.generalX;
        state.cursorY = state.generalY;
        state.origX = state.cursorX;
        state.origY = state.cursorY;
        state.cursorPiece = 8;

        // Whose turn it is is turned into its opposite.
        if (hasFlag(state, MY_TURN)) {
            applyFlag(state, OTHER_TURN);
        } else if (hasFlag(state, OTHER_TURN)) {
            applyFlag(state, MY_TURN);
        }
    }

    /**
     * close the stream of the game state.
     */
    static final void closeStreams() {
        // Only the byte array streams are closed and nulled. writer, reader and buffer keep their
        // old objects, so openStreams must run again before readState or writeState.
        if (bufferOut != null) {
            try {
                bufferOut.close();
            } catch (IOException ex) {
                AppMidlet.logError(ex);
            } finally {
                bufferOut = null;
            }
        }
        if (bufferIn != null) {
            try {
                bufferIn.close();
            } catch (IOException ex) {
                return;
            } finally {
                bufferIn = null;
            }
        }
    }

    /**
     * unpack the nibble-packed piece data.
     * @param src
     *            byte[]
     * @param times
     *            byte[]
     */
    private static final void unpackNibbles(final byte[] src,
            final byte[] times) {
        // Inverse of packNibbles: 48 bytes are 32 whole bytes then 16 nibble bytes. For i = 0,
        // src[0] and src[1] become outputs 0 and 2. The high nibble of src[32] becomes output 1
        // and the low nibble output 3. times needs 64 bytes.
        int len1 = (src.length / 3) * 2;
        int j = -1;
        byte id;
        byte piece;
        for (int i = 0; i < len1; i += 2) {
            id = (byte) (src[len1 + (i >> 1)] >> 4 & 0xF);
            piece = (byte) (src[len1 + (i >> 1)] & 0xF);
            times[++j] = src[i];
            times[++j] = id;
            times[++j] = src[i + 1];
            times[++j] = piece;
        }
    }

    /**
     * split a byte into its high and low nibble.
     * @param num
     *            int
     * @param buf
     *            byte[]
     */
    private static final void packNibble(final int num, final byte[] buf) {
        // Masking after the shift drops the sign: byte -46 (0xD2) gives 13 and 2.
        buf[0] = (byte) (num >> 4 & 0xF);
        buf[1] = (byte) (num & 0xF);
    }

    /**
     * read game state from record.
     * @param recordId
     *            int
     * @param data
     *            byte[]
     * @return State
     */
    synchronized static final GameState readState(final int recordId,
            final byte[] data) {
        // Built by the private constructor, so fields left unread keep their defaults.
        final GameState state = new GameState();
        try {
            // Data is copied into the shared buffer and read from the start. Both readState and
            // writeState lock the class because the streams are static.
            System.arraycopy(data, 0, buffer, 0, data.length);
            bufferIn.reset();

            state.recordId = recordId;//记录recordId;

            // field id
            state.id = reader.readInt();//读取id

            // type
            state.type = reader.readByte();//读入类型

            // user label name?
            if (state.type == 1) {
                // The label is present only for type 1, matching writeState.
                state.label = reader.readUTF();
            }

            // game flags
            state.flags = reader.readInt();//flag;

            // unpack pieces
            final byte[] pieceNibbles = new byte[48];
            // 48 bytes is what packNibbles produces for a 64-byte board.
            reader.read(pieceNibbles);
            unpackNibbles(pieceNibbles, state.pieces);

            final byte[] nibble = new byte[2];
            byte nibble10;
            byte nibble2;

            // Position pairs are raw nibbles with no -1 mapping, so they must stay in 0..15.
            packNibble(reader.readByte(), nibble);
            state.generalX = nibble[0];
            state.generalY = nibble[1];

            packNibble(reader.readByte(), nibble);
            state.otherGeneralX = nibble[0];
            state.otherGeneralY = nibble[1];

            packNibble(reader.readByte(), nibble);
            state.cursorX = nibble[0];
            state.cursorY = nibble[1];

            packNibble(reader.readByte(), nibble);
            state.origX = nibble[0];
            state.origY = nibble[1];

            // cursorPiece is stored as one signed byte.
            state.cursorPiece = reader.readByte();

            // 0xF is stored for -1
            packNibble(reader.readByte(), nibble);
            nibble10 = nibble[0];
            nibble2 = nibble[1];

            state.moveFromX = nibble10 == 0xF ? -1 : nibble10;
            state.moveFromY = nibble2 == 0xF ? -1 : nibble2;
            packNibble(reader.readByte(), nibble);
            nibble10 = nibble[0];
            nibble2 = nibble[1];

            state.moveToX = nibble10 == 0xF ? -1 : nibble10;
            state.moveToY = nibble2 == 0xF ? -1 : nibble2;
            packNibble(reader.readByte(), nibble);
            nibble10 = nibble[0];
            nibble2 = nibble[1];

            state.otherMoveFromX = nibble10 == 0xF ? -1 : nibble10;
            state.otherMoveFromY = nibble2 == 0xF ? -1 : nibble2;
            packNibble(reader.readByte(), nibble);

            nibble10 = nibble[0];
            nibble2 = nibble[1];

            state.otherMoveToX = nibble10 == 0xF ? -1 : nibble10;
            state.otherMoveToY = nibble2 == 0xF ? -1 : nibble2;
        } catch (IOException ioe) {
        }
        // After an IOException the partly read state is returned, not null.
        return state;
    }

    /**
     * Convert position to index.
     * @param row
     *            int
     * @param col
     *            int
     * @return byte
     */
    private static final byte toIndex(final int row, final int col) {
        // Both branches give the index of the point rotated 180 degrees, (9 - col) * 9 + (8 -
        // row). (0,0) gives 89, and (8,0) gives 81.
        if (col <= 4) {//如果列号不大于四
            return (byte) ((9 - col) * 9 + (9 - 1 - row));
        } else {
            return (byte) ((10 - (1 + col)) * 9 + (9 - (1 + row)));
        }
    }

    /**
     * Rotate a position by 180 degrees; (-1, -1) stays as it is.
     * @param row
     *            int
     * @param col
     *            int
     * @return int[]
     */
    private static final byte[] toCoords(final int row, final int col) {
        // Both branches give (8 - row, 9 - col), so (4,0) becomes (4,9). Only an exact (-1,-1) is
        // kept.
        final byte[] coords = new byte[2];
        if (row == -1 && col == -1) {
            coords[0] = (byte) row;
            coords[1] = (byte) col;
        } else if (col <= 4) {//如果在河界的上面
            coords[0] = (byte) (9 - 1 - row);
            coords[1] = (byte) (9 - col);
        } else {
            coords[0] = (byte) (9 - (1 + row));
            coords[1] = (byte) (10 - (1 + col));
        }

        return coords;
    }

    /**
     * open byte stream.
     */
    static final void openStreams() {
        // Must run before readState or writeState. It replaces any earlier streams.
        bufferOut = new ByteArrayOutputStream();
        writer = new DataOutputStream(bufferOut);
        buffer = new byte[200];
        bufferIn = new ByteArrayInputStream(buffer);
        reader = new DataInputStream(bufferIn);//初始化InputOutputSteam
    }

    /**
     * @param state
     *            State
     * @param bit
     *            int
     * @return boolean
     */
    static final boolean hasFlag(final GameState state, final int bit) {
        // Every bit in bit must be set, so a multi-bit mask needs all of them.
        if ((state.flags & bit) == bit) {//返回状态信息是否相同
            return true;
        }
        return false;
    }

    /**
     * clear a flag.
     * @param state
     *            State
     * @param bit
     *            int
     */
    static final void clearFlag(final GameState state, final int bit) {
        // The check makes the XOR only ever clear, never set.
        if ((state.flags & bit) == bit) {//清除一个状态信息
            state.flags ^= bit;
        }
    }

    public void initialize(byte[] bs) {
        // The generals (4,9) and (4,0) are 180-degree images of each other under toCoords. The -1
        // markers mean unset.
        this.generalX = 4;
        this.generalY = 9;
        this.otherGeneralX = 4;
        this.otherGeneralY = 0;//起始位置

        this.cursorX = this.generalX;
        this.cursorY = this.generalY;

        this.origX = this.cursorX;
        this.origY = this.cursorY;
        this.cursorPiece = 8;
        this.moveFromX = -1;
        this.moveFromY = -1;
        this.moveToX = -1;
        this.moveToY = -1;
        this.otherMoveFromX = -1;
        this.otherMoveFromY = -1;
        this.otherMoveToX = -1;
        this.otherMoveToY = -1;
        // Only the first 64 bytes are copied, so later changes to pieces leave the source
        // untouched.
        if (bs == null) {
            bs = ChessCanvas.defaultBoard;
        }

        // copy the board
        System.arraycopy(bs, 0, this.pieces, 0, PIECES_LEN);
    }

    /**
     * pack the piece data into nibbles.
     * @param blocks
     *            byte[]
     * @return byte[]
     */
    private static final byte[] packNibbles(final byte[] blocks) {
        // 64 bytes become 32 + 16 = 48. In each group [a,b,c,d], a and c are kept whole and b and
        // d share one tail byte. b and d must be 0..15, or the nibbles overlap. Position bytes
        // stay whole, so -1 survives.
        final int len1 = blocks.length >> 1;
        final int len2 = len1 >> 1;
        final byte[] nibbles = new byte[len1 + len2];
        int j = -1;
        for (int i = 0; i < len1; i += 2) {
            nibbles[++j] = blocks[i << 1];
            // << binds tighter than ^, giving (b << 4) ^ d.
            nibbles[len1 + (j >> 1)] = (byte) 
                (blocks[(i << 1) + 3] ^ (blocks[(i << 1) + 1]) << 4);
            nibbles[++j] = blocks[(i << 1) + 2];
        }
        return nibbles;
    }

    /**
     * pack two numbers to a byte e.g. 2and14==0x2E.
     * @param num1
     *            int
     * @param num2
     *            int
     * @return byte
     */
    private static final byte packPair(final int num1, final int num2) {
        // num1 and num2 must each be 0..15, or their bits overlap. -1 markers are mapped to 0xF
        // before this call.
        return (byte) (num2 ^ num1 << 4);
    }

    /**
     * write game state to bytes.
     * @param state
     *            State
     * @return byte[]
     */
    synchronized static final byte[] writeState(final GameState state) {
        // Returns null if any write throws, including a null label with type 1. Without a label
        // the layout is 4+1+4+48+4+1+4 = 66 bytes.
        byte[] data = null;
        try {
            // The reset makes the output hold only this state's bytes.
            bufferOut.reset();

            writer.writeInt(state.id);//写入id(int),4字节;

            writer.writeByte(state.type);//写入类型(byte),1个字节

            // user label name?
            if (state.type == 1) {
                writer.writeUTF(state.label);//类型为1时附带用户名
            }

            // game flags
            writer.writeInt(state.flags);//写入标志(int)，4个字节

            writer.write(packNibbles(state.pieces));//棋子数据

            writer.writeByte(packPair(state.generalX, state.generalY));//写入一个字节(byte)
            writer.writeByte(packPair(state.otherGeneralX, state.otherGeneralY));//写入一个字节(byte)
            writer.writeByte(packPair(state.cursorX, state.cursorY));//写入一个字节(byte)
            writer.writeByte(packPair(state.origX, state.origY));//写入一个字节(byte)

            writer.writeByte(state.cursorPiece);//写入一个字节(byte)

            // -1 is stored as 0xF
            writer.writeByte(packPair(state.moveFromX == -1 ? 0xF : state.moveFromX, 
                state.moveFromY == -1 ? 0xF : state.moveFromY));//写入一个字节(byte)
            writer.writeByte(packPair(state.moveToX == -1 ? 0xF : state.moveToX, 
                state.moveToY == -1 ? 0xF : state.moveToY));//写入一个字节(byte)
            writer.writeByte(packPair(state.otherMoveFromX == -1 ? 0xF : state.otherMoveFromX, 
                state.otherMoveFromY == -1 ? 0xF : state.otherMoveFromY));//写入一个字节(byte)
            writer.writeByte(packPair(state.otherMoveToX == -1 ? 0xF : state.otherMoveToX, 
                state.otherMoveToY == -1 ? 0xF : state.otherMoveToY));//写入一个字节(byte) 

            data = bufferOut.toByteArray();//该棋局存储，记录至内存.

        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * convert index to position.
     * @param num
     *            int
     * @return int[]
     */
    static final int[] toRowCol(final int num) {
        // An index is col * 9 + row, with rows 0..8. 89 gives (8, 9).
        int row;
        int col;
        row = num % 9;
        col = num / 9;
        return new int[] {row, col };
    }
}
