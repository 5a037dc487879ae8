/*
 * Reads through to the wrapped Jakarta servlet stream and copies every byte returned into the
 * request's BodyBuffer; status, close and listener calls go straight through.
 */
package valvadex.xtra.jakarta.body;

import java.io.IOException;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import valvadex.agent.trace.body.BodyBuffer;

/** A request's input stream whose bytes read are copied into the body buffer. */
public class ServletInputStreamWrapper extends ServletInputStream {
	private final ServletInputStream in;
	private final BodyBuffer buf;

	ServletInputStreamWrapper(ServletInputStream in, BodyBuffer buf) {
		this.in = in;
		this.buf = buf;
	}

	public int read() throws IOException {
		int b = in.read();
		if (b >= 0)
			buf.appendByte(b);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// Only n > 0 is copied because -1 means end of stream; InputStream's own read(byte[]) and
		// skip come through this method, so their bytes are copied too.
		int n = in.read(b, off, len);
		if (n > 0)
			buf.append(b, off, n);
		return n;
	}

	public int available() throws IOException {
		return in.available();
	}

	public void close() throws IOException {
		in.close();
	}

	public boolean isFinished() {
		return in.isFinished();
	}

	public boolean isReady() {
		return in.isReady();
	}

	public void setReadListener(ReadListener listener) {
		in.setReadListener(listener);
	}
}
