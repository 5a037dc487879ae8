package valvadex.agent.counter.task;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.plugin.WrCounterPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.SysJMX;

/** GC count and GC time (ms) of all collectors since the previous pack, as extra gc_count/gc_time. */
public class ResProcGC implements ICounterTask {
	/**
	 * The baseline is taken when the task is built, so the first pack carries the GC work done
	 * since then.
	 */
	private long[] last = SysJMX.getCurrentProcGcInfo();

	public void process(CounterPack1 p) {
		long[] now = SysJMX.getCurrentProcGcInfo();
		WrCounterPack w = new WrCounterPack(p);
		// Index 0 is the count and index 1 the time. For example, 120 then 125 collections gives
		// gc_count 5.
		w.put("gc_count", now[0] - last[0]);
		w.put("gc_time", now[1] - last[1]);
		last = now;
	}
}
