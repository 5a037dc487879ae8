/*
 * Gives JmxProxy the IBM OperatingSystemMXBean method names for system CPU load and physical
 * memory, with two candidate names for total memory.
 */
package valvadex.agent.counter.task.res.util;

/** IBM J9: com.ibm.lang.management.OperatingSystemMXBean. */
public class JmxIBMProxy extends JmxProxy {
	protected String[] cpuNames() {
		return new String[] { "getSystemCpuLoad" };
	}

	protected String[] memTotalNames() {
		return new String[] { "getTotalPhysicalMemory", "getTotalPhysicalMemorySize" };
	}

	protected String[] memFreeNames() {
		return new String[] { "getFreePhysicalMemorySize" };
	}
}
