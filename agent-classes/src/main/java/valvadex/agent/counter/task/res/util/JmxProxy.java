package valvadex.agent.counter.task.res.util;

import java.lang.management.ManagementFactory;

import valvadex.agent.util.ReflectUtil;

/**
 * System figures in percent (0-100) from the platform OperatingSystemMXBean, read by reflection
 * (ReflectUtil) with the vendor method names of the subclass, so nothing links to com.sun or com.ibm.
 */
public abstract class JmxProxy {
	/**
	 * Held as Object so that vendor methods are reached only through reflection.
	 */
	private final Object os = ManagementFactory.getOperatingSystemMXBean();

	protected abstract String[] cpuNames();

	protected abstract String[] memTotalNames();

	protected abstract String[] memFreeNames();

	public float cpu() {
		return load(ReflectUtil.getDouble(os, cpuNames()));
	}

	/**
	 * The same method name is used for every vendor.
	 */
	public float processCpu() {
		return load(ReflectUtil.getDouble(os, "getProcessCpuLoad"));
	}

	public float mem() {
		return used(ReflectUtil.getDouble(os, memTotalNames()), ReflectUtil.getDouble(os, memFreeNames()));
	}

	public float swap() {
		return used(ReflectUtil.getDouble(os, "getTotalSwapSpaceSize"), ReflectUtil.getDouble(os, "getFreeSwapSpaceSize"));
	}

	/** A load of 0.0-1.0 as percent; negative (not available) gives 0. */
	private static float load(double v) {
		return v < 0 ? 0f : (float) (v * 100);
	}

	/**
	 * Returns 0 when total is zero or negative or free is negative. Example: 8 GB total with 2 GB
	 * free gives 75%.
	 */
	private static float used(double total, double free) {
		return total <= 0 || free < 0 ? 0f : (float) ((total - free) * 100 / total);
	}
}
