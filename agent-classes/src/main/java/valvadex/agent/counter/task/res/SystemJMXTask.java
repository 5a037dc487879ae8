/*
 * Fills CPU, process CPU, memory and swap in a counter pack from a JMX proxy chosen once per task
 * instance. The proxy is picked to match the running JVM vendor.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.conf.ConfSysMon;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.JmxIBMProxy;
import valvadex.agent.counter.task.res.util.JmxProxy;
import valvadex.agent.counter.task.res.util.JmxSunProxy;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SystemUtil;

public class SystemJMXTask implements ICounterTask {
	public JmxProxy jmx;

	public SystemJMXTask() {
		// The proxy implementation is fixed here by the IBM JVM flag, so process always reads
		// through the same proxy.
		if (SystemUtil.IS_JAVA_IBM) {
			jmx = new JmxIBMProxy();
		} else {
			jmx = new JmxSunProxy();
		}
	}

	public void process(CounterPack1 pack) {
		// Any failure is swallowed. Fields set before the failing call keep their new values, and
		// later fields keep what the pack already held.
		try {
			pack.cpu = jmx.cpu() * ConfSysMon.correction_factor_cpu;
			pack.cpu_proc = jmx.processCpu() * ConfSysMon.correction_factor_pcpu;
			pack.mem = jmx.mem();
			pack.swap = jmx.swap();
		} catch (Throwable t) {
		}
	}
}
