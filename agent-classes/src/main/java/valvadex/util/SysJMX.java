/*
 * Wraps the platform MXBeans, which are fetched once into static fields. It reads process
 * identity, uptime, CPU time, per-thread allocation and summed GC counters from them. pid and
 * hostName are cached lazily in synchronized getters, so the parsing and the local-host lookup run
 * at most once each. The com.sun.management extensions are used only when the bean is an instance
 * of them; otherwise the figures read 0. Nanosecond readings become milliseconds by integer
 * division.
 */
package valvadex.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.util.List;

/** java.lang.management wrappers. CPU times are in ms unless the name ends in "nano". */
public class SysJMX {
	private static final ThreadMXBean threadmx = ManagementFactory.getThreadMXBean();
	private static final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
	private static final OperatingSystemMXBean osmx = ManagementFactory.getOperatingSystemMXBean();
	/**
	 * -1 marks a pid not yet computed; 0 is a name that could not be parsed, and it is cached too.
	 */
	private static int pid = -1;
	private static String hostName;

	/** From the "pid@host" runtime name; 0 when that holds no number. */
	public static synchronized int getProcessPID() {
		if (pid < 0) {
			String name = runtime.getName();
			int x = name.indexOf('@');
			try {
				// "12345@host" gives 12345; a name without '@' is parsed whole, and text such as
				// "host" throws and becomes 0.
				pid = Integer.parseInt(x < 0 ? name : name.substring(0, x));
			} catch (Exception e) {
				pid = 0;
			}
		}
		return pid;
	}

	public static synchronized String getHostName() {
		if (hostName == null) {
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				String name = runtime.getName();
				// Without '@', indexOf gives -1 and substring(0) keeps the whole runtime name.
				hostName = name.substring(name.indexOf('@') + 1);
			}
		}
		return hostName;
	}

	/** The runtime name, "pid@host" on most JVMs. */
	public static String getProcessName() {
		return runtime.getName();
	}

	public static long getStartTime() {
		return runtime.getStartTime();
	}

	public static long getUptime() {
		return runtime.getUptime();
	}

	public static boolean isProcessCPU() {
		return osmx instanceof com.sun.management.OperatingSystemMXBean;
	}

	/** 0 when the JVM does not tell (see isProcessCPU). */
	public static long getProcessCPUnano() {
		if (osmx instanceof com.sun.management.OperatingSystemMXBean)
			return ((com.sun.management.OperatingSystemMXBean) osmx).getProcessCpuTime();
		return 0;
	}

	public static long getProcessCPU() {
		// Integer division truncates: 1,999,999 ns gives 1 ms.
		return getProcessCPUnano() / 1000000L;
	}

	public static long getCurrentThreadCPUnano() {
		return threadmx.getCurrentThreadCpuTime();
	}

	public static long getCurrentThreadCPU() {
		return threadmx.getCurrentThreadCpuTime() / 1000000L;
	}

	public static long getThreadCPU(long tid) {
		// getThreadCpuTime returns -1 for a dead thread or when CPU timing is off, and -1 /
		// 1000000 is 0.
		return threadmx.getThreadCpuTime(tid) / 1000000L;
	}

	public static long getThreadCpuTime(long tid) {
		return getThreadCPU(tid);
	}

	public static long getCurrentThreadAllocBytes() {
		return getThreadAllocBytes(Thread.currentThread().getId());
	}

	/** 0 when the JVM does not count allocated bytes. */
	public static long getThreadAllocBytes(long tid) {
		if (threadmx instanceof com.sun.management.ThreadMXBean)
			return ((com.sun.management.ThreadMXBean) threadmx).getThreadAllocatedBytes(tid);
		return 0;
	}

	/** {collection count, collection time in ms} summed over all collectors. */
	public static long[] getCurrentProcGcInfo() {
		long[] out = new long[2];
		List<GarbageCollectorMXBean> gcs = ManagementFactory.getGarbageCollectorMXBeans();
		for (int i = 0; i < gcs.size(); i++) {
			// getCollectionCount and getCollectionTime return -1 when a collector does not report
			// them; clamping to 0 keeps that from lowering the sum.
			out[0] += Math.max(0, gcs.get(i).getCollectionCount());
			out[1] += Math.max(0, gcs.get(i).getCollectionTime());
		}
		return out;
	}
}
