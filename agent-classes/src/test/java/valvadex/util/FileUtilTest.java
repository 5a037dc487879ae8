/*
 * Checks FileUtil's read, load, save, CRC and line-scan helpers against a file in a JUnit
 * temporary folder. It covers the missing-file results, the return codes of save, and that a
 * failing line handler does not stop the scan.
 */
package valvadex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.lang.H1;

public class FileUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readAllStreamLeavesItOpen() throws Exception {
		// A one-element array lets the anonymous stream record a close() call.
		final boolean[] closed = { false };
		ByteArrayInputStream in = new ByteArrayInputStream("abc".getBytes()) {
			public void close() {
				closed[0] = true;
			}
		};
		assertArrayEquals("abc".getBytes(), FileUtil.readAll(in));
		// readAll of a stream must not close it, so the stream stays the caller's to close.
		assertFalse(closed[0]);
	}

	@Test
	public void fileHelpers() throws Exception {
		File f = new File(tmp.getRoot(), "a.txt");
		// Before the file exists, readAll and load give null and getCrc gives 0.
		assertNull(FileUtil.readAll(f));
		assertNull(FileUtil.load(f, "UTF-8"));
		assertEquals(0, FileUtil.getCrc(f));
		byte[] b = "one\ntwo\n".getBytes("UTF-8");
		assertEquals(0, FileUtil.save(f, b));
		// save returns 0 on success and non-zero when the target is a directory.
		assertTrue(FileUtil.save(tmp.getRoot(), b) != 0);
		assertArrayEquals(b, FileUtil.readAll(f));
		assertEquals("one\ntwo\n", FileUtil.load(f, "UTF-8"));
		CRC32 crc = new CRC32();
		crc.update(b);
		// The expected value is java.util.zip.CRC32 over the same bytes, cast to int.
		assertEquals((int) crc.getValue(), FileUtil.getCrc(f));

		final List<String> lines = new ArrayList<String>();
		FileUtil.scanLines(f, new H1<String>() {
			public void process(String s) throws Exception {
				lines.add(s);
				// Each line's handler throws, yet scanLines goes on, so both lines arrive, without
				// their newlines.
				throw new Exception("handler failure skips only this line");
			}
		});
		assertEquals(2, lines.size());
		assertEquals("two", lines.get(1));
	}
}
