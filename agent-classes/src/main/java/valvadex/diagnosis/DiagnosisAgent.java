/*
 * Runs a low-priority daemon thread that wakes every diagnosis_interval and, while diagnosis and
 * thread dumps are enabled, appends a gzip-compressed dump of all JVM threads to a file. The file
 * is named by the minute its session started. A session writes at most diagnosis_thread_dump_count
 * dumps, logs one stop message, and ends when dumps are turned off. That resets the counter, so
 * the next session starts a new file.
 */
package valvadex.diagnosis;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.zip.GZIPOutputStream;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDiagnosis;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.ThreadUtil;

public class DiagnosisAgent extends Thread {

	private static DiagnosisAgent instance;

	/**
	 * Creates and starts the daemon thread on the first call, at minimum priority.
	 */
	public static DiagnosisAgent getInstasnce() {
		if (instance == null) {
			instance = new DiagnosisAgent();
			instance.setDaemon(true);
			instance.setName("ValvaDex-DiagnosisAgent");
			instance.setPriority(Thread.MIN_PRIORITY);
			instance.start();
		}
		return instance;
	}

	public void run() {
		while (true) {
			// Sleeps before each check, so the first dump comes one interval after start; the
			// settings are reread on every pass.
			ThreadUtil.sleep(ConfDiagnosis.diagnosis_interval);
			if (ConfDiagnosis.diagnosis_enabled) {
				process();
			}
		}
	}

	int diagnosis_thread_order = 0;

	private void process() {

		if (ConfDiagnosis.diagnosis_thread_dump_enabled) {
			stackdump();
		} else {
			// A zero index marks a new session, so re-enabling dumps opens a new file id.
			thread_dump_idx = 0L;
		}

	}

	boolean thead_dump_stop_log = true;
	long thread_dump_idx = 0;
	String filex;

	/**
	 * With a dump count of 10, dumps 1 to 10 are appended to one file; later passes log the stop
	 * message once and write nothing until dumps are disabled.
	 */
	private void stackdump() {
		if (thread_dump_idx == 0L) {
			filex = DateUtil.format(System.currentTimeMillis(), "yyyyMMdd-HHmm");
			Logger.yellow("diagnosis", "start thread dump file-id=" + filex);
			thead_dump_stop_log = true;
		}
		if (thread_dump_idx >= ConfDiagnosis.diagnosis_thread_dump_count) {
			if (thead_dump_stop_log) {
				thead_dump_stop_log = false;
				Logger.yellow("diagnosis", "stop thread dump file-id=" + filex + " idx=" + thread_dump_idx);
			}
			return;
		}
		GZIPOutputStream pw = null;
		try {

			File dir = new File(ConfDiagnosis.diagnosis_dir);
			if (dir.exists() == false) {
				dir.mkdirs();
			}
			// Incremented before writing, so a failed write still counts toward the limit.
			thread_dump_idx++;
			File file = new File(dir, "thread-dump-" + filex + ".gz");
			// Opens in append mode with a new gzip stream each time, so the file holds one gzip
			// member per dump, one after another; standard gzip readers decode them as one stream.
			pw = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
			dumpThread(pw, thread_dump_idx);
			pw.flush();

		} catch (Throwable t) {
			Logger.red(t.toString());
		} finally {
			// Closing finishes the gzip trailer, which a flush alone does not write.
			FileUtil.close(pw);
		}
	}

	static void dumpThread(OutputStream out, long id) throws IOException {
		ThreadMXBean threadMxBean = ManagementFactory.getThreadMXBean();
		int thcount = threadMxBean.getThreadCount();
		int daemon = threadMxBean.getDaemonThreadCount();
		long started = threadMxBean.getTotalStartedThreadCount();
		out.write(toBytes(""));
		out.write(toBytes("ValvaDex thread dump " + System.getProperty("java.vm.name")));
		out.write(toBytes("\n"));
		out.write(toBytes("[" + id + "] "));
		out.write(toBytes(DateUtil.format(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss")));
		out.write(toBytes(" Thread started=" + started + " count=" + thcount + " daemon=" + daemon));
		out.write(toBytes("\n"));

		long[] thread = threadMxBean.getAllThreadIds();
		for (int i = 0; i < thread.length; i++) {
			// Fetches up to 500 frames per thread; the result is null for a thread that ended
			// after the ids were listed, and that thread is skipped.
			ThreadInfo info = threadMxBean.getThreadInfo(thread[i], 500);
			if (info == null)
				continue;
			out.write(toBytes("\n"));
			StackTraceElement[] stack = info.getStackTrace();
			// A thread without frames gets a single line with its head and its lowercase state.
			if (stack == null || stack.length == 0) {
				out.write(toBytes(ThreadUtil.getThreadHead(info) + " " + info.getThreadState().toString().toLowerCase()));
				out.write(toBytes("\n"));
				continue;
			}
			out.write(toBytes(ThreadUtil.getThreadHead(info)));
			out.write(toBytes("\n"));
			out.write(toBytes("   java.lang.Thread.State: " + info.getThreadState()));
			out.write(toBytes("\n"));
			out.write(toBytes(ThreadUtil.getDumpStack(stack)));
			out.write(toBytes("\n"));
		}
	}

	static byte[] toBytes(String s) {
		// Encodes with the platform default charset.
		return s.getBytes();
	}

}
