/*
 * Writes a full thread dump to a timestamped .wdmp file in the dump folder under valvadex.home
 * when asked, and can list and read those files back. trigger wakes the daemon thread created by
 * getInstance. run dumps only if thread_dump_enabled is set and at least max(thread_dump_interval,
 * 10000) ms have passed since the last dump, then sleeps 30 seconds. Each dump starts with pcode,
 * oid, oname and a timestamp. Then, per thread, it holds the id, name, state, lock and wait data,
 * CPU time, any matching trace context and the stack.
 */
package valvadex.agent.counter.meter;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Date;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.FileUtil;
import valvadex.util.FormatUtil;
import valvadex.util.Hexa32;
import valvadex.util.SystemUtil;
import valvadex.util.ThreadUtil;

/**
 * Daemon thread that writes a thread dump to valvadex.home/dump when triggered, rate-limited by
 * configuration.
 */
public class ThreadDump extends Thread {

	private static ThreadDump instance = null;

	/**
	 * Synchronized so that only one daemon is created; it is started before being returned, so
	 * trigger always has a running thread to notify.
	 */
	public final static synchronized ThreadDump getInstance() {
		if (instance == null) {
			instance = new ThreadDump();
			instance.setDaemon(true);
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	public static File getDumpFile(File root, String prefix) {
		// File names have one-second resolution.
		String date = FormatUtil.print(new Date(), "yyyyMMdd-HHmmss");
		String name = prefix + "-" + date + ".wdmp";
		return new File(root, name);
	}

	private static void triggerThreadDump() {
		SecurityMaster secu = SecurityMaster.getInstance();
		PrintWriter out = null;
		try {
			File root = new File(System.getProperty("valvadex.home", "."), "dump");
			if (!root.exists()) {
				root.mkdirs();
			}

			File file = getDumpFile(root, "valvadex-" + secu.PCODE + "-" + secu.ONAME);
			out = new PrintWriter(new FileWriter(file));

			out.print("pcode=" + SecurityMaster.getInstance().PCODE);
			out.print(" oid=" + SecurityMaster.getInstance().OID);
			out.println(" oname=" + SecurityMaster.getInstance().ONAME);

			out.println(DateUtil.timestamp(System.currentTimeMillis()));

			ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
			long[] thread = tmb.getAllThreadIds();
			for (int i = 0; i < thread.length; i++) {
				try {
					// Limits each stack to 500 frames; a null result means the thread ended after
					// its id was listed.
					ThreadInfo fo = tmb.getThreadInfo(thread[i], 500);
					if (fo != null) {
						long _id = fo.getThreadId();
						String _name = fo.getThreadName();
						String _stat = fo.getThreadState().toString();
						// Thread CPU time in milliseconds; when CPU time is unsupported, the -1
						// result divides to 0.
						long _cpu = tmb.getThreadCpuTime(thread[i]) / 1000000L;

						out.print(i + " :::thread::: ");
						out.print(_id + " ");
						out.print(_name + " ");
						out.print(_stat + " ");

						// Lock and contention details are left out on IBM JVMs.
						if (SystemUtil.IS_JAVA_IBM == false) {
							printThreadInfo(out, fo);
						}

						out.print(_cpu + "cpu");

						TraceContext ctx = TraceContextManager.findThread(_id);
						if (ctx != null) {
							out.print(" :::tx::: " + Hexa32.toString32(ctx.txid) + " ");
							out.print(ctx.service_name + " ");
							out.print(ctx.getElapsedTime() + "ms ");
							out.print((_cpu - ctx.start_cpu) + "cpu");
							if (ctx.sql_count > 0) {
								out.print(": sql #" + ctx.sql_count + " " + ctx.sql_time + "ms");
							}
							if (ctx.httpc_count > 0) {
								out.print(": httpc #" + ctx.httpc_count + " " + ctx.httpc_time + "ms");
							}
						}
						out.println("");
						out.println("");

						printStack(out, fo);
						out.println("");

					}
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
			Logger.println("A212", 10, e.toString());
		} finally {
			// The writer is closed in finally, so a failure partway through a dump still releases
			// the file.
			FileUtil.close(out);
		}
	}

	private static void printThreadInfo(PrintWriter out, ThreadInfo fo) {
		// The owner id is -1 when no thread owns the lock, so only owned locks are printed.
		if (fo.getLockOwnerId() >= 0)
			out.print(",locked #" + fo.getLockName() + " owner " + fo.getLockOwnerName());
		out.print(",blked #" + fo.getBlockedCount());
		long t = fo.getBlockedTime();
		// Blocked and waited times are -1 when thread contention monitoring is off, and are then
		// left out.
		if (t >= 0)
			out.print(" time " + t);
		out.print(",waited #" + fo.getWaitedCount());
		t = fo.getWaitedTime();
		if (t >= 0)
			out.print(" time " + t);
		out.print(": ");
	}

	private static void printStack(PrintWriter out, ThreadInfo f) {
		StackTraceElement[] se = f.getStackTrace();
		if (se != null)
			for (int i = 0; i < se.length; i++) {
				if (se[i] != null)
					out.println("\t" + se[i]);
			}
	}

	@Override
	public void run() {
		long last_active = 0;
		while (true) {
			synchronized (this) {
				// Blocks until trigger calls notifyAll; a notify that arrives while this thread is
				// dumping or sleeping finds no waiter and has no effect.
				ThreadUtil.wait(this);
			}
			if (Configure.getInstance().thread_dump_enabled) {
				long now = System.currentTimeMillis();
				// Example: with thread_dump_interval set to 60000, a trigger received 40 seconds
				// after the previous dump is skipped.
				if (now - last_active > Math.max(Configure.getInstance().thread_dump_interval, 10000L)) {
					last_active = now;
					triggerThreadDump();
				}
			}
			// The 30-second pause follows every wake-up, whether or not a dump was written.
			ThreadUtil.sleep(30000L);
		}
	}

	public static void trigger() {
		Object lock = getInstance();
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	public static MapValue getDumpFiles() {
		MapValue out = new MapValue();
		String valvadex_prefix = "valvadex-";
		File dir = new File(System.getProperty("valvadex.home", "."), "dump");
		File[] files = dir.listFiles();
		// A missing dump folder makes listFiles return null, which gives an empty map.
		int len = files == null ? 0 : files.length;
		for (int i = 0; i < len; i++) {
			if (files[i].isDirectory())
				continue;

			String name = files[i].getName();

			if (name.startsWith(valvadex_prefix) == false || name.endsWith(".wdmp") == false) {
				continue;
			}
			try {
				out.put(files[i].getName(), files[i].length());
			} catch (Exception e) {
			}

			// Stops at 100 files, in whatever order listFiles returned them.
			if (out.size() >= 100) {
				return out;
			}
		}
		return out;
	}
	
	public static String read(String file) {
		if (file == null) {
			return null;
		}
		
		String valvadex_prefix = "valvadex-";
		// Reads only valvadex- dump names; any path separator or ".." is refused.
		if (file.startsWith(valvadex_prefix) == false) {
			return null;
		}
		// only plain file names inside the dump directory
		if (file.indexOf("..") >= 0 || file.indexOf('/') >= 0 || file.indexOf('\\') >= 0) {
			return null;
		}
		
		File dir = new File(System.getProperty("valvadex.home", "."), "dump");
		
		File dump = new File(dir, file);
		if (dump.canRead() == false) {
			return null;
		}
		
		long available = dump.length();
		// Returns at most the first 4 MiB (4194304 bytes) of a dump.
		long readable = Math.min(available, 4*1024*1024);
		byte[] buff = new byte[((int)(readable))];
		RandomAccessFile r = null;
		try {
			r = new RandomAccessFile(dump, "r");
			r.read(buff);
			// Decoded with the platform default charset.
			return new String(buff);
		} catch (Throwable e) {
			// Any read error yields null, as does a missing or unreadable file.
			return null;
		} finally {
			FileUtil.close(r);
		}
	}

}
