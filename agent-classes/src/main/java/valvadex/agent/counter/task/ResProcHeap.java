package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.trace.Alert;
import valvadex.lang.pack.CounterPack1;

/** Heap total, used and max in bytes; a heap alert when used reaches heap_event_percent of max. */
public class ResProcHeap implements ICounterTask {
	Configure conf = Configure.getInstance();

	public void process(CounterPack1 p) {
		Runtime rt = Runtime.getRuntime();
		p.heap_tot = rt.totalMemory();
		// Used is total minus free. For example, 512 MB total with 200 MB free gives 312 MB.
		p.heap_use = p.heap_tot - rt.freeMemory();
		p.heap_max = rt.maxMemory();
		// maxMemory is Long.MAX_VALUE when the heap has no limit; the current total is the limit then.
		long limit = p.heap_max == Long.MAX_VALUE ? p.heap_tot : p.heap_max;
		// This is a percent of the limit. For example, 900 MB used of a 1000 MB max gives 90.
		float used = p.heap_use * 100f / limit;
		// A heap_event_percent of 0 or less turns the alert off.
		if (conf.heap_event_percent > 0 && used >= conf.heap_event_percent) {
			Alert.heapRate(used);
		}
	}
}
