package tw.com.valnevel.util.io;

import java.io.IOException;

/**
 * The writing end of a pipe between two threads; see java.io.PipedOutputStream.
 */
public class PipedOutputStream extends java.io.PipedOutputStream {

	public PipedOutputStream(PipedInputStream sink) throws IOException {
		super(sink);
	}
}
