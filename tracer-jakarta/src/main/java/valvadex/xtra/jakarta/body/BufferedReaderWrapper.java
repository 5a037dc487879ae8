/*
 * Passes every reader call to the wrapped reader and, after each successful read, copies the
 * characters just returned into the BodyBuffer that the Jakarta HttpBodyCapture created for the
 * request.
 */
package valvadex.xtra.jakarta.body;

import java.io.BufferedReader;
import java.io.IOException;

import valvadex.agent.trace.body.BodyBuffer;

/** A request's reader whose characters read are copied into the body buffer; every call goes to the original. */
public class BufferedReaderWrapper extends BufferedReader {
	private final BufferedReader in;
	private final BodyBuffer buf;

	BufferedReaderWrapper(BufferedReader in, BodyBuffer buf) {
		// BufferedReader needs a reader and a positive size, so the parent gets a one-char buffer
		// that stays unused because reads here go straight to in.
		super(in, 1);
		this.in = in;
		this.buf = buf;
	}

	public int read() throws IOException {
		int c = in.read();
		if (c >= 0)
			buf.appendChars(new char[] { (char) c }, 0, 1);
		return c;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
		int n = in.read(cbuf, off, len);
		// n is -1 at end of stream and 0 when len is 0, so only positive counts are copied.
		if (n > 0)
			buf.appendChars(cbuf, off, n);
		return n;
	}

	public String readLine() throws IOException {
		String s = in.readLine();
		// readLine strips the line terminator, so a single \n is copied back after each line; null
		// at end of stream copies nothing.
		if (s != null)
			buf.appendString(s + "\n");
		return s;
	}

	public long skip(long n) throws IOException {
		return in.skip(n);
	}

	public boolean ready() throws IOException {
		return in.ready();
	}

	public boolean markSupported() {
		return in.markSupported();
	}

	public void mark(int limit) throws IOException {
		in.mark(limit);
	}

	public void reset() throws IOException {
		in.reset();
	}

	public void close() throws IOException {
		in.close();
	}
}
