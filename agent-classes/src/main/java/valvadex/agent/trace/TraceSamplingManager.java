/*
 * Limits traced transactions to trace_sampling_tps per second and counts the rest as dropped.
 * traceOk updates static pass and drop counters; one daemon thread, started by getInstance, clears
 * them every second and adds that second's drops to totcount, or clears them every five seconds
 * without adding while sampling is disabled. getCountAndReset hands the drop total to its caller
 * and zeroes it.
 */
package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.conf.ConfTrace;
import valvadex.util.ThreadUtil;

public class TraceSamplingManager extends Thread {

	private static TraceSamplingManager instance;

	public synchronized static TraceSamplingManager getInstance() {
		if (instance == null) {
			instance = new TraceSamplingManager();
			instance.setDaemon(true);
			instance.start();
		}
		return instance;
	}

	boolean inited = false;

	@Override
	public void run() {
		totcount.addAndGet(0);
		this_pass_count = 0;
		this_drop_count = 0;
		inited = true;

		while (true) {
			try {
				if (ConfTrace.trace_sampling_enabled == false) {
					ThreadUtil.sleep(5000);
					this_pass_count = 0;
					this_drop_count = 0;
					continue;
				}
				ThreadUtil.sleep(1000);
				totcount.addAndGet(this_drop_count);
				this_pass_count = 0;
				this_drop_count = 0;
			} catch (Throwable e) {

			}
		}

	}

	protected AtomicInteger totcount = new AtomicInteger();

	public int getCountAndReset() {
		if (inited) {
			return totcount.getAndSet(0);
		} else {
			return 0;
		}
	}

	static int this_pass_count = 0;
	static int this_drop_count = 0;

	/**
	 * With tps 10, the first 10 calls in a second return true and later ones return false, raising
	 * the drop count.
	 */
	public static boolean traceOk() {
		// pass up to trace_sampling_tps per second, count the rest as dropped
		if (this_pass_count >= ConfTrace.trace_sampling_tps) {
			this_drop_count = this_drop_count + 1;
			return false;
		}
		this_pass_count = this_pass_count + 1;
		return true;
	}
}
