package valvadex.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.TimeZone;

import valvadex.agent.conf.ConfLog;
import valvadex.agent.util.LogFormat;
import valvadex.lang.value.MapValue;
import valvadex.util.AnsiPrint;
import valvadex.util.DateTimeHelper;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.ThreadUtil;

/**
 * The agent log. Lines go to ConfLog.log_root/log_name-yyyyMMdd.log (log_name.log when log_rotation_enabled is
 * off; dated files older than log_keep_days are deleted) and to the stdout of the JVM start. It reads only ConfLog,
 * never Configure, so it works while Configure loads. The int "silent" argument is in seconds: an id prints at
 * most one line per that many seconds; 0 or less always prints. Every public method calls LogFormat.build itself,
 * so LogFormat finds the caller right after the Logger frame.
 */
public class Logger {
	private static final long DAY = 86400000L;
	/**
	 * Keeps the stream System.out was when Logger loaded; a later System.setOut does not move
	 * agent lines.
	 */
	private static final PrintStream console = System.out;
	private static final StringKeyLinkedMap<Long> lastPrint = new StringKeyLinkedMap<Long>().setMax(2000);
	/**
	 * Separate from lastPrint, so checkOk and println never use up each other's intervals.
	 */
	private static final StringKeyLinkedMap<Long> lastCheck = new StringKeyLinkedMap<Long>().setMax(2000);
	private static String oname = "";
	private static String timezone = "";
	private static String path;
	private static PrintWriter pw;

	public static class LogData {
		public long before;
		public long next;
		public String text;
	}

	public static void println(String message) {
		if (ok(null, 0))
			put(LogFormat.build(oname, message), true);
	}

	public static void println(String id, String message) {
		if (ok(id, 0))
			put(LogFormat.build(oname, id, message), true);
	}

	public static void println(String id, Throwable t) {
		if (ok(id, 0))
			put(LogFormat.build(oname, id, ThreadUtil.getStackTrace(t)), false);
	}

	public static void println(String id, String message, Throwable t) {
		if (ok(id, 0))
			put(LogFormat.build(oname, id, message + "\n" + ThreadUtil.getStackTrace(t)), false);
	}

	public static void println(String id, int silent, String message) {
		if (ok(id, silent))
			put(LogFormat.build(oname, id, message), true);
	}

	public static void println(String id, int silent, Throwable t) {
		if (ok(id, silent))
			put(LogFormat.build(oname, id, ThreadUtil.getStackTrace(t)), false);
	}

	public static void println(String id, int silent, Object o) {
		if (ok(id, silent))
			put(LogFormat.build(oname, id, String.valueOf(o)), true);
	}

	public static void println(String id, int silent, String message, Throwable t) {
		if (ok(id, silent))
			put(LogFormat.build(oname, id, message + "\n" + ThreadUtil.getStackTrace(t)), false);
	}

	public static void info(String id, String message) {
		if (ok(id, 0))
			put(LogFormat.build(oname, id, message), true);
	}

	public static void green(String message) {
		if (ok(null, 0))
			put(LogFormat.build(oname, AnsiPrint.green(message)), true);
	}

	public static void yellow(String message) {
		if (ok(null, 0))
			put(LogFormat.build(oname, AnsiPrint.yellow(message)), true);
	}

	public static void red(String message) {
		if (ok(null, 0))
			put(LogFormat.build(oname, AnsiPrint.red(message)), true);
	}

	public static void green(String id, String message) {
		if (ok(id, 0))
			put(LogFormat.build(oname, id, AnsiPrint.green(message)), true);
	}

	public static void yellow(String id, String message) {
		if (ok(id, 0))
			put(LogFormat.build(oname, id, AnsiPrint.yellow(message)), true);
	}

	/** Writes text as given, without time or newline. */
	public static void write(String raw) {
		// Bypasses ok(), so neither the ignore list nor the timezone update applies.
		put(raw, false);
	}

	/** True at most once per silent seconds for id; a gate of its own, apart from the println intervals. */
	public static synchronized boolean checkOk(String id, int silent) {
		return pass(lastCheck, id, silent);
	}

	public static void setProcName(String name) {
		oname = name;
	}

	private static synchronized boolean ok(String id, int silent) {
		// Checked on every line, so a changed log_timezone applies to the next line. The empty
		// string returns to DateUtil.helper; null keeps the current helper.
		String tz = ConfLog.log_timezone;
		if (tz != null && !tz.equals(timezone)) {
			timezone = tz;
			LogFormat.dateHelper = tz.length() == 0 ? DateUtil.helper : DateTimeHelper.getDateTimeHelper(TimeZone.getTimeZone(tz));
		}
		if (id == null)
			return true;
		// Tested before the interval, so an ignored id never updates lastPrint.
		if (ConfLog.isIgnoreLog(id))
			return false;
		return silent <= 0 || pass(lastPrint, id, silent);
	}

	private static boolean pass(StringKeyLinkedMap<Long> table, String id, int silent) {
		long now = System.currentTimeMillis();
		Long last = table.get(id);
		// Long arithmetic avoids int overflow for large silent. With silent 60, a line at 10:00:00
		// blocks that id until 10:01:00.
		if (last != null && now - last.longValue() < silent * 1000L)
			return false;
		// Stamped only when a line passes, so the interval counts from the last printed line, not
		// the last attempt.
		table.put(id, now);
		return true;
	}

	private static synchronized void put(String text, boolean newline) {
		// The console is written first and outside the try, so a file failure never loses the
		// console line.
		if (newline)
			console.println(text);
		else
			console.print(text);
		try {
			open();
			if (pw != null) {
				pw.print(text);
				if (newline)
					pw.println();
				// Flushed per line, so read() and the file on disk already hold every line.
				pw.flush();
			}
		} catch (Throwable t) {
		}
	}

	private static void open() throws Exception {
		DateTimeHelper h = LogFormat.dateHelper;
		long now = System.currentTimeMillis();
		String file = ConfLog.log_root + "/" + ConfLog.log_name + (ConfLog.log_rotation_enabled ? "-" + h.yyyymmdd(now) : "") + ".log";
		// Reopens only when the name changes (date rollover, new log_root or log_name) or after a
		// failed open left pw null.
		if (file.equals(path) && pw != null)
			return;
		FileUtil.close(pw);
		// If the open below throws, pw stays null and the next put retries.
		pw = null;
		path = file;
		File f = new File(file);
		f.getParentFile().mkdirs();
		pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8"));
		if (ConfLog.log_rotation_enabled)
			clearOld(h, h.yyyymmdd(h.yyyymmdd(now)));
	}

	private static void clearOld(DateTimeHelper h, long today) {
		if (ConfLog.log_keep_days <= 0)
			return;
		File[] files = new File(ConfLog.log_root).listFiles();
		if (files == null)
			return;
		String prefix = ConfLog.log_name + "-";
		// With log_keep_days 3, a file dated three days back equals limit and is kept; one dated
		// four days back is deleted.
		long limit = today - ConfLog.log_keep_days * DAY;
		for (File f : files) {
			String n = f.getName();
			// Exactly 8 characters between the prefix and ".log", so log_name.log and other longer
			// names are never deleted.
			if (n.length() == prefix.length() + 12 && n.startsWith(prefix) && n.endsWith(".log")) {
				try {
					// A name whose date does not parse is left alone.
					if (h.yyyymmdd(n.substring(prefix.length(), prefix.length() + 8)) < limit)
						f.delete();
				} catch (Exception e) {
				}
			}
		}
	}

	/** The agent's log files (name to size in bytes), for control command 22. */
	public static MapValue getLogFiles() {
		MapValue m = new MapValue();
		File[] files = new File(ConfLog.log_root).listFiles();
		if (files != null) {
			for (File f : files) {
				// Also lists the undated log_name.log and any file whose name merely starts with
				// log_name.
				if (f.isFile() && f.getName().startsWith(ConfLog.log_name) && f.getName().endsWith(".log"))
					m.put(f.getName(), f.length());
			}
		}
		return m;
	}

	/**
	 * For control command 23: up to length bytes of a log file (a name from getLogFiles) that end at endpos; an
	 * endpos of 0 or less, or past the end, reads the tail. before is the start of the chunk (the endpos for the
	 * older chunk, 0 at the file start), next the endpos for the following chunk. Null for an unknown file.
	 */
	public static LogData read(String file, long endpos, long length) {
		if (file == null)
			return null;
		// getName() drops any directory part, so only files directly in log_root can be read.
		File f = new File(ConfLog.log_root, new File(file).getName());
		if (!f.isFile() || !f.getName().startsWith(ConfLog.log_name) || !f.getName().endsWith(".log"))
			return null;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(f, "r");
			long size = raf.length();
			if (endpos <= 0 || endpos > size)
				endpos = size;
			// A negative length counts as 0. Example: size 1000, endpos 0, length 300 gives start
			// 700, before 700 and next 1000.
			long start = Math.max(0, endpos - Math.max(0, length));
			byte[] b = new byte[(int) (endpos - start)];
			raf.seek(start);
			raf.readFully(b);
			LogData d = new LogData();
			d.before = start;
			d.next = Math.min(size, endpos + b.length);
			// A chunk edge can split a UTF-8 sequence; the split character decodes as a
			// replacement character.
			d.text = new String(b, "UTF-8");
			return d;
		} catch (Exception e) {
			return null;
		} finally {
			FileUtil.close(raf);
		}
	}
}
