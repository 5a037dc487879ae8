/*
 * LineBuffer takes text in pieces and returns only the lines that are complete. Any unterminated
 * tail stays buffered until appendLine ends it or flush hands it out.
 */
package valvadex.logsink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LineBufferTest {
	@Test
	public void completedLinesAreReturnedAndTheTailKeptUntilFlush() {
		LineBuffer b = new LineBuffer();
		assertArrayEquals(new String[0], b.append("par"));
		// "\r\n" ends a line just as "\n" does, with the "\r" removed. The trailing "thr" stays
		// buffered.
		assertArrayEquals(new String[] { "partial one", "two" }, b.append("tial one\ntwo\r\nthr"));
		// appendLine ends the buffered "thr" with "ee", so nothing is left and the next flush
		// gives null.
		assertArrayEquals(new String[] { "three" }, b.appendLine("ee"));
		assertNull(b.flush());
		b.append("tail");
		assertEquals("tail", b.flush());
		// flush empties the buffer, so a second flush gives null.
		assertNull(b.flush());
	}
}
