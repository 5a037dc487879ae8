/*
 * Runs one daemon thread that owns the day-dated request-log PrintWriter, which ReqLogThread reads
 * through the package-visible out field. The thread first waits until the mount-check path exists.
 * It then loops every 100 ms, reopening the writer when none is open, when the GMT+9 day changes,
 * or when reqlog_file_enabled flips. When cleaning is on, it deletes expired dated files every 180
 * minutes. A lock file in the base directory lets only one cleaner work at a time.
 */
package valvadex.reqlog.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import valvadex.agent.Logger;
import valvadex.reqlog.ReqLogConf;
import valvadex.util.DateUtilGmt9;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class ReqLogFile extends Thread {
	private static ReqLogFile instance;
	/**
	 * Lazily creates and starts the thread. The method is synchronized so concurrent callers share
	 * one instance.
	 */
	public synchronized static ReqLogFile getInstance() {
		if (instance == null) {
			instance = new ReqLogFile();
			instance.setName(ReqLogFile.class.getSimpleName());
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}


	boolean bRun = true;
	PrintWriter out;
	private long curOutDate;

	public void run() {
		boolean old_reqlog_file_enabled = ReqLogConf.reqlog_file_enabled;

		if (StringUtil.isNotEmpty(ReqLogConf.reqlog_mount_check)) {
			long last_log = 0;

			// Polls every 10 s and warns at most once an hour. The first warning is immediate
			// because last_log starts at 0.
			while (!new File(ReqLogConf.reqlog_mount_check).exists()) {
				long now = System.currentTimeMillis();
				if (now - last_log > 3600000L) {
					last_log = now;
					Logger.println("Warning!! reqlog mount check fail: " + ReqLogConf.reqlog_mount_check);
				}
				ThreadUtil.sleep(10000L);
			}
		}

		long checkInterval = 180 * 60 * 1000L; // 180분
		long lastCheck = System.currentTimeMillis();
		while (bRun) {
			long now = System.currentTimeMillis();
			// curOutDate counts GMT+9 days since the epoch, so it changes at local midnight and
			// triggers a new dated file.
			if (out == null | curOutDate != dateTime(now) | old_reqlog_file_enabled != ReqLogConf.reqlog_file_enabled) {
				reopen(now);
				if (out == null) {
					Logger.println("reqlog logfile open fail, try again after 120sec");
					// While out stays null, the writer thread skips entries.
					ThreadUtil.sleep(120000L);
				}
				old_reqlog_file_enabled = ReqLogConf.reqlog_file_enabled;
			}

			if (ReqLogConf.reqlog_clean_enabled) {
				if (now - lastCheck > checkInterval) {
					lastCheck = now;
					clean();
				}
			}
			ThreadUtil.sleep(100L);
		}

	}

	private void clean() {
		File base = new File(ReqLogConf.reqlog_base);

		if (!base.exists()) {
			return;
		}

		File lock = new File(base, "lock");

		try {
			// createNewFile returns false when the lock already exists, so a clean in progress
			// elsewhere makes this call return.
			if (lock.createNewFile() == false) {
				return;
			}
		} catch (Exception e) {
			return;
		}

		Logger.println("ReqLog clean start");

		try {

			long now = System.currentTimeMillis();

			long delta = 86400000L * ReqLogConf.reqlog_keep_date;

			// A keep period under one day, such as reqlog_keep_date 0, skips deletion. The finally
			// block still removes the lock.
			if (delta < 86400000L) {
				return;
			}

			File[] children = base.listFiles();
			for (int i = 0; i < children.length; i++) {
				File f = children[i];
				// Skips hidden files and names too short to end in an eight-digit date.
				if (f.getName().startsWith(".") || f.getName().length() < 10) {
					continue;
				}

				try {
					int len = f.getName().length();
					// reqlog.log.yyyyMMdd
					String yyyyMMdd = f.getName().substring(len - 8);
					long ftime = DateUtilGmt9.yyyymmdd(yyyyMMdd);

					if (now - delta > ftime) {
						f.delete();
						Logger.green("ReqLog delete " + f.getName());
					}
				} catch (Exception x) {
				}

			}

		} catch (Throwable e) {
			Logger.println("ReqLog", e.toString());
		} finally {
			lock.delete();
		}
		Logger.println("ReqLog clean done");
	}

	/**
	 * Assigns the new writer before closing the old one, so out never refers to the closed writer.
	 * It becomes null when the open fails.
	 */
	private void reopen(long time) {
		PrintWriter old = out;

		curOutDate = dateTime(time);
		out = open(time);

		FileUtil.close(old);
	}

	// GMT+9 offset in milliseconds
	private static long timeZoneDelta = 32400000L;

	private static long dateTime(long tm) {
		// For example, 15:00 UTC plus 9 hours is midnight of the next day, so the day number
		// advances at that moment.
		return (tm + timeZoneDelta) / 86400000L;
	}

	private PrintWriter open(long time) {
		String fileName = ReqLogConf.reqlog_file + "." + DateUtilGmt9.yyyymmdd(time);
		File base = new File(ReqLogConf.reqlog_base);
		base.mkdirs();
		File file = new File(base, fileName);
		try {
			// Opens in append mode, so a reopen on the same day continues that day's file.
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file, true), ReqLogConf.reqlog_file_buffer_size));
			Logger.println("reqlog file open: " + file);
			return pw;
		} catch (Exception e) {
			Logger.println("reqlog file open fail: " + e);
			return null;
		}
	}

}
