/*
 * Gives JmxProxy the com.sun OperatingSystemMXBean names for CPU load and total and free memory:
 * the newer name first, then the older one.
 */
package valvadex.agent.counter.task.res.util;

/** HotSpot and OpenJ9: com.sun.management.OperatingSystemMXBean (Java 14+ names first). */
public class JmxSunProxy extends JmxProxy {
	protected String[] cpuNames() {
		return new String[] { "getCpuLoad", "getSystemCpuLoad" };
	}

	protected String[] memTotalNames() {
		return new String[] { "getTotalMemorySize", "getTotalPhysicalMemorySize" };
	}

	protected String[] memFreeNames() {
		return new String[] { "getFreeMemorySize", "getFreePhysicalMemorySize" };
	}
}
