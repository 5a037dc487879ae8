/*
 * Points the static ConfLog settings at a temporary folder, so Logger writes a daily file named
 * "lt-" plus today's date. One case checks per-id silencing: an id with an interval logs once,
 * while interval 0 logs every time. It also checks that a consumed checkOk gate does not stop
 * println for that id. The other case checks that writing removes a long-past day file but keeps
 * yesterday's, and that getLogFiles and read report that file.
 */
package valvadex.agent;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valvadex.agent.conf.ConfLog;
import valvadex.agent.util.LogFormat;
import valvadex.util.FileUtil;

public class LoggerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dayFile() throws Exception {
		// ConfLog is static, so this must run before any println for output to land in the
		// temporary folder.
		ConfLog.log_root = tmp.getRoot().getPath();
		ConfLog.log_name = "lt";
		return new File(tmp.getRoot(), "lt-" + LogFormat.dateHelper.yyyymmdd(System.currentTimeMillis()) + ".log");
	}

	@Test
	public void silenceIntervalLimitsAnIdToOneLine() throws Exception {
		File f = dayFile();
		Logger.println("SIL", 10, "first");
		Logger.println("SIL", 10, "second");
		Logger.println("ALL", 0, "one");
		Logger.println("ALL", 0, "two");
		String text = FileUtil.load(f, "UTF-8");
		assertTrue(text.contains("first") && !text.contains("second"));
		assertTrue(text.contains("one") && text.contains("two"));
		// Each line also carries the calling method.
		assertTrue(text.contains("LoggerTest.silenceIntervalLimitsAnIdToOneLine("));

		assertTrue(Logger.checkOk("GATE", 10));
		assertFalse(Logger.checkOk("GATE", 10));
		// checkOk already answered false for "GATE", yet this line is still written.
		Logger.println("GATE", 10, "gate-line");
		assertTrue(FileUtil.load(f, "UTF-8").contains("gate-line"));
	}

	@Test
	public void dayFileKeepsDaysAndServesReads() throws Exception {
		// A day file from long ago, expected to be deleted; yesterday's file is expected to
		// survive.
		tmp.newFile("lt-20000101.log");
		String yesterday = LogFormat.dateHelper.yyyymmdd(System.currentTimeMillis() - 86400000L);
		tmp.newFile("lt-" + yesterday + ".log");
		File f = dayFile();
		Logger.println("DAY", "day-line");
		assertTrue(f.isFile());
		assertFalse(new File(tmp.getRoot(), "lt-20000101.log").exists());
		assertTrue(new File(tmp.getRoot(), "lt-" + yesterday + ".log").exists());

		assertEquals(f.length(), Logger.getLogFiles().getLong(f.getName()));
		Logger.LogData d = Logger.read(f.getName(), 0, 8);
		// Reading the last 8 bytes: before is the offset where the returned text starts, length
		// minus 8.
		assertEquals(f.length() - 8, d.before);
		assertEquals(new String(Files.readAllBytes(f.toPath()), "UTF-8").substring((int) d.before), d.text);
		// A name climbing out with "../" gets null rather than a file.
		assertNull(Logger.read("../" + f.getName() + "x", 0, 8));
	}
}
