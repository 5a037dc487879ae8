package valvadex.agent.counter.task.res.util;

import java.lang.management.ManagementFactory;

/**
 * System figures in percent (0-100) from the platform OperatingSystemMXBean, read by reflection
 * through the vendor interface named by the subclass, so nothing links to com.sun or com.ibm.
 */
public abstract class JmxProxy {
	protected final Object os = ManagementFactory.getOperatingSystemMXBean();
	protected Class<?> itf;

	protected JmxProxy(String itfName) {
		try {
			itf = Class.forName(itfName);
		} catch (Throwable t) {
		}
	}

	protected abstract String[] cpuNames();

	protected abstract String[] memTotalNames();

	protected abstract String[] memFreeNames();

	public float cpu() {
		return load(call(itf, os, cpuNames()));
	}

	public float processCpu() {
		return load(call(itf, os, "getProcessCpuLoad"));
	}

	public float mem() {
		return used(call(itf, os, memTotalNames()), call(itf, os, memFreeNames()));
	}

	public float swap() {
		return used(call(itf, os, "getTotalSwapSpaceSize"), call(itf, os, "getFreeSwapSpaceSize"));
	}

	/** A load of 0.0-1.0 as percent; negative (not available) gives 0. */
	private static float load(double v) {
		return v < 0 ? 0f : (float) (v * 100);
	}

	private static float used(double total, double free) {
		return total <= 0 || free < 0 ? 0f : (float) ((total - free) * 100 / total);
	}

	/**
	 * The first of the no-arg methods of itf that answers on bean, as a double; -1 when none does.
	 */
	public static double call(Class<?> itf, Object bean, String... names) {
		if (itf == null || itf.isInstance(bean) == false)
			return -1;
		for (String n : names) {
			try {
				return ((Number) itf.getMethod(n).invoke(bean)).doubleValue();
			} catch (Throwable t) {
			}
		}
		return -1;
	}
}
