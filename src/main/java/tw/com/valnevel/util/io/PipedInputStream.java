package tw.com.valnevel.util.io;

/**
 * The reading end of a pipe between two threads; see java.io.PipedInputStream.
 */
public class PipedInputStream extends java.io.PipedInputStream {

	public PipedInputStream() {
		super();
	}
}
