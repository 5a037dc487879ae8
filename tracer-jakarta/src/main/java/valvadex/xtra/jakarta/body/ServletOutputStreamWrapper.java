/*
 * Writes through to the wrapped Jakarta output stream, then copies the same bytes into the
 * response's BodyBuffer, which is shared with PrintWriterWrapper once either is wrapped.
 */
package valvadex.xtra.jakarta.body;

import java.io.IOException;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import valvadex.agent.trace.body.BodyBuffer;

/** A response's output stream whose bytes written are copied into the body buffer. */
public class ServletOutputStreamWrapper extends ServletOutputStream {
	private final ServletOutputStream out;
	private final BodyBuffer buf;

	ServletOutputStreamWrapper(ServletOutputStream out, BodyBuffer buf) {
		this.out = out;
		this.buf = buf;
	}

	public void write(int b) throws IOException {
		out.write(b);
		buf.appendByte(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// The copy follows the write, so a write that throws leaves the buffer untouched;
		// OutputStream's write(byte[]) also lands here.
		out.write(b, off, len);
		buf.append(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}

	public boolean isReady() {
		return out.isReady();
	}

	public void setWriteListener(WriteListener listener) {
		out.setWriteListener(listener);
	}
}
