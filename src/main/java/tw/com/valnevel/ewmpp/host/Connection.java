package tw.com.valnevel.ewmpp.host;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tw.com.valnevel.ewmpp.protocol.TransferSession;

/**
 * An open link to a head unit, over TCP or a Bluetooth serial port.
 */
public class Connection {

	private final String mAddress;
	private final InputStream mInputStream;
	private final OutputStream mOutputStream;
	private final Closeable mCloseable;
	private volatile boolean isClosed = false;

	/**
	 * @param address the IP address, or the Bluetooth address, of the head unit
	 * @param closeable closes the link (the socket)
	 */
	public Connection(String address, InputStream inputStream, OutputStream outputStream, Closeable closeable) {
		mAddress = address;
		mInputStream = inputStream;
		mOutputStream = outputStream;
		mCloseable = closeable;
	}

	public String getAddress() {
		return mAddress;
	}

	/**
	 * Blocks until the next frame has arrived.
	 */
	public TransferSession read() throws IOException {
		return TransferSession.read(mInputStream);
	}

	/**
	 * Frames written from several threads are not interleaved.
	 */
	public synchronized void write(TransferSession session) throws IOException {
		session.write(mOutputStream);
	}

	public boolean isClosed() {
		return isClosed;
	}

	/**
	 * A read blocked on this connection ends with an IOException.
	 */
	public void close() {
		isClosed = true;
		try {
			mCloseable.close();
		} catch (IOException e) {
		}
	}

	@Override
	public String toString() {
		return "Connection[" + mAddress + "]";
	}
}
