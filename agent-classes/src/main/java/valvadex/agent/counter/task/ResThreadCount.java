/*
 * Adds the JVM's live, daemon and peak thread counts to each counter pack as extra values, read
 * from the platform ThreadMXBean obtained at construction.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.plugin.WrCounterPack;
import valvadex.lang.pack.CounterPack1;

/** Live, daemon and peak JVM thread counts as extra thread_count/thread_daemon/thread_peak. */
public class ResThreadCount implements ICounterTask {
	private ThreadMXBean tmx = ManagementFactory.getThreadMXBean();

	public void process(CounterPack1 p) {
		WrCounterPack w = new WrCounterPack(p);
		w.put("thread_count", tmx.getThreadCount());
		w.put("thread_daemon", tmx.getDaemonThreadCount());
		// The peak is the highest live count since the JVM started or since the peak was last
		// reset.
		w.put("thread_peak", tmx.getPeakThreadCount());
	}
}
