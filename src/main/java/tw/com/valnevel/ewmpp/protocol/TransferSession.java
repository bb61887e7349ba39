package tw.com.valnevel.ewmpp.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One command with its data, sent as one frame:
 * 
 * <pre>
 * byte   kind     1 = data, 2 = acknowledgement
 * int    id       chosen by the sender; an acknowledgement repeats the id it answers
 * UTF    command  (modified UTF-8 with a 2-byte length)
 * int    length   of the data (0 for an acknowledgement)
 * byte[] data
 * </pre>
 * 
 * All numbers are big-endian. Every data frame is answered by an acknowledgement frame.
 */
public class TransferSession {

	static final int KIND_DATA = 1;
	static final int KIND_ACK = 2;
	/** Frames larger than this are refused as corrupt. */
	static final int MAX_DATA_LENGTH = 16 * 1024 * 1024;

	private final int mKind;
	private final int mId;
	private final String mCommand;
	private final byte[] mData;

	public TransferSession(int id, String command, byte[] data) {
		this(KIND_DATA, id, command, data == null ? new byte[0] : data);
	}

	private TransferSession(int kind, int id, String command, byte[] data) {
		mKind = kind;
		mId = id;
		mCommand = command;
		mData = data;
	}

	/**
	 * Reads the next frame; blocks until it has fully arrived.
	 */
	public static TransferSession read(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		int kind = din.readUnsignedByte();
		if (kind != KIND_DATA && kind != KIND_ACK) {
			throw new IOException("unknown frame kind " + kind);
		}
		int id = din.readInt();
		String command = din.readUTF();
		int length = din.readInt();
		if (length < 0 || length > MAX_DATA_LENGTH) {
			throw new IOException("bad frame length " + length);
		}
		byte[] data = new byte[length];
		din.readFully(data);
		return new TransferSession(kind, id, command, data);
	}

	public void write(OutputStream out) throws IOException {
		DataOutputStream dout = new DataOutputStream(out);
		dout.writeByte(mKind);
		dout.writeInt(mId);
		dout.writeUTF(mCommand);
		dout.writeInt(mData.length);
		dout.write(mData);
		dout.flush();
	}

	/**
	 * The acknowledgement that answers this session.
	 */
	public TransferSession acknowledgement() {
		return new TransferSession(KIND_ACK, mId, mCommand, new byte[0]);
	}

	public boolean isAcknowledgement() {
		return mKind == KIND_ACK;
	}

	public int getId() {
		return mId;
	}

	public String getCommand() {
		return mCommand;
	}

	public byte[] getData() {
		return mData;
	}

	/**
	 * Hands the session to the handler. A session is passed on only once it has been read whole,
	 * so the handler is told at once that it has closed.
	 */
	public void open(TransferSessionHandler handler) {
		handler.onClosed(this);
	}

	@Override
	public String toString() {
		return (isAcknowledgement() ? "ack " : "") + mId + " " + mCommand + " (" + mData.length + " bytes)";
	}
}
