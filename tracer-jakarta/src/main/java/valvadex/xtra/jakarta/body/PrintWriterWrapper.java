package valvadex.xtra.jakarta.body;

import java.io.PrintWriter;

import valvadex.agent.trace.body.BodyBuffer;

/** A response's writer (written through, as PrintWriter over it) whose characters are copied into the body buffer. */
public class PrintWriterWrapper extends PrintWriter {
	private final BodyBuffer buf;

	PrintWriterWrapper(PrintWriter out, BodyBuffer buf) {
		super(out);
		this.buf = buf;
	}

	public void write(int c) {
		// PrintWriter reports write errors through checkError instead of throwing, so these
		// characters are copied even when the write failed.
		super.write(c);
		buf.appendChars(new char[] { (char) c }, 0, 1);
	}

	public void write(char[] cbuf, int off, int len) {
		super.write(cbuf, off, len);
		buf.appendChars(cbuf, off, len);
	}

	public void write(String s, int off, int len) {
		super.write(s, off, len);
		buf.appendString(s.substring(off, off + len));
	}
}
