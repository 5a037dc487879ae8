package valvadex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

public class ThreadUtil {

	/** Sleeps; an interrupt ends the sleep early and is swallowed. */
	public static void sleep(long ms) {
		try {
			// The exception clears the interrupt status and it is not set again, so callers never
			// see the interrupt.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Waits on o's monitor, which the caller holds, until notified. */
	public static void wait(Object o) {
		try {
			// Throws IllegalMonitorStateException if the caller does not hold o's monitor; an
			// interrupt or a spurious wakeup also returns, so callers should recheck their
			// condition.
			o.wait();
		} catch (InterruptedException e) {
		}
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** The frames after the first skip ones, one per line. */
	public static String getStackTrace(StackTraceElement[] se, int skip) {
		return getStackTrace(se, skip, "\n");
	}

	public static String getStackTrace(StackTraceElement[] se, int skip, String sep) {
		StringBuilder sb = new StringBuilder();
		// A skip at or past se.length gives "".
		for (int i = skip; i < se.length; i++) {
			if (i > skip)
				sb.append(sep);
			sb.append(se[i]);
		}
		return sb.toString();
	}

	/** Appends t and at most maxLines of its frames to sb. */
	public static void getStackTrace(StringBuffer sb, Throwable t, int maxLines) {
		sb.append(t).append('\n');
		StackTraceElement[] se = t.getStackTrace();
		// With 10 frames and maxLines 3, three frames are printed and then "...more 7".
		int n = Math.min(se.length, maxLines);
		for (int i = 0; i < n; i++)
			sb.append("\tat ").append(se[i]).append('\n');
		if (se.length > n)
			sb.append("\t...more ").append(se.length - n).append('\n');
	}

	/** jstack-like frame lines. */
	public static String getDumpStack(StackTraceElement[] se) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < se.length; i++)
			sb.append("\tat ").append(se[i]).append('\n');
		return sb.toString();
	}

	/** jstack-like head: "name" #id */
	public static String getThreadHead(ThreadInfo info) {
		return "\"" + info.getThreadName() + "\" #" + info.getThreadId();
	}

	/** The calling thread's stack, from the caller of this method on. */
	public static String getThreadStack() {
		// Frame 0 is Thread.getStackTrace and frame 1 is this method; skip 2 drops both.
		return getStackTrace(Thread.currentThread().getStackTrace(), 2);
	}

	/**
	 * Columns "id", "name", "stat" (Thread.State name) and "cpu" (ms), one entry per live thread.
	 */
	public static MapValue getThreadList() {
		ThreadMXBean tmb = ManagementFactory.getThreadMXBean();
		// A thread that ends between the two calls comes back as null, hence the check below.
		ThreadInfo[] infos = tmb.getThreadInfo(tmb.getAllThreadIds());
		MapValue out = new MapValue();
		// All four lists grow together, so index i names the same thread in each.
		ListValue id = out.newList("id");
		ListValue name = out.newList("name");
		ListValue stat = out.newList("stat");
		ListValue cpu = out.newList("cpu");
		for (int i = 0; i < infos.length; i++) {
			if (infos[i] == null)
				continue;
			id.add(infos[i].getThreadId());
			name.add(infos[i].getThreadName());
			stat.add(infos[i].getThreadState().name());
			// A thread that ended meanwhile reads 0 here.
			cpu.add(SysJMX.getThreadCPU(infos[i].getThreadId()));
		}
		return out;
	}

	/** The details of one thread; empty when the thread is gone. */
	public static MapValue getThreadDetail(long threadId) {
		MapValue m = new MapValue();
		// 500 is the maximum stack depth kept for the stack entry.
		ThreadInfo t = ManagementFactory.getThreadMXBean().getThreadInfo(threadId, 500);
		if (t == null)
			return m;
		m.put("id", threadId);
		m.put("name", t.getThreadName());
		m.put("stat", t.getThreadState().name());
		m.put("cpu", SysJMX.getThreadCPU(threadId));
		m.put("alloc", SysJMX.getThreadAllocBytes(threadId));
		m.put("blocked_count", t.getBlockedCount());
		// blocked_time and waited_time are -1 unless thread contention monitoring is enabled.
		m.put("blocked_time", t.getBlockedTime());
		m.put("waited_count", t.getWaitedCount());
		m.put("waited_time", t.getWaitedTime());
		// Lock keys appear only when set, so readers must treat them as optional.
		if (t.getLockName() != null)
			m.put("lock_name", t.getLockName());
		if (t.getLockOwnerName() != null) {
			m.put("lock_owner_id", t.getLockOwnerId());
			m.put("lock_owner_name", t.getLockOwnerName());
		}
		m.put("stack", getDumpStack(t.getStackTrace()));
		return m;
	}
}
