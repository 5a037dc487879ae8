package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicReferenceArray;

import valvadex.agent.conf.ConfMethodStat;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.IntIntMap;
import valvadex.util.SysJMX;

/**
 * Call statistics of the classes woven by MStatCV. add registers a name once and gives it a fixed
 * index that the woven code passes to start; end adds the call to that index. reset clears the
 * figures but keeps the indexes, because woven code holds them.
 */
public class MethodStat {
	static final int MAX = 1000;

	private static IntIntMap indexByHash = new IntIntMap(); // index + 1
	/**
	 * Filled from 0 without gaps, so the first null slot marks the end for getEntry and reset.
	 */
	private static AtomicReferenceArray<Entry> entries = new AtomicReferenceArray<Entry>(MAX);
	private static int size;

	static class Entry {
		final String name;
		/**
		 * Guarded by the entry's own lock in add, getEntry and reset.
		 */
		long count, error, time, cpu;

		Entry(String name) {
			this.name = name;
		}

		synchronized void add(long time, long cpu, boolean error) {
			this.count++;
			this.time += time;
			this.cpu += cpu;
			if (error)
				this.error++;
		}
	}

	static class Stat {
		final Entry entry;
		final long start;
		final long cpu;

		Stat(Entry entry) {
			this.entry = entry;
			this.cpu = ConfMethodStat.method_stat_res_enabled ? SysJMX.getCurrentThreadCPUnano() : 0;
			this.start = System.nanoTime();
		}
	}

	/** The index of name, registered on first use; -1 once MAX names are registered. */
	public static synchronized int add(int hash, String name) {
		int idx = indexByHash.get(hash) - 1;
		if (idx >= 0)
			return idx;
		if (size >= MAX)
			return -1;
		entries.set(size, new Entry(name));
		// The entry is stored before its index is published; the stored value is the index plus
		// one.
		indexByHash.put(hash, ++size);
		return size - 1;
	}

	private static Entry get(int index) {
		// Indexes outside 0..MAX-1 or not yet filled give null, so start returns null and end
		// ignores it.
		return index >= 0 && index < MAX ? entries.get(index) : null;
	}

	public static Object start(int index) {
		Entry e = get(index);
		return e == null ? null : new Stat(e);
	}

	public static void end(Object stat, Throwable thr) {
		if (stat == null)
			return;
		Stat s = (Stat) stat;
		// ns to ms, truncated: a call under 1 ms adds 0 time but still counts.
		long time = (System.nanoTime() - s.start) / 1000000L;
		long cpu = ConfMethodStat.method_stat_res_enabled ? (SysJMX.getCurrentThreadCPUnano() - s.cpu) / 1000000L : 0;
		s.entry.add(time, cpu, thr != null);
	}

	/**
	 * Up to max rows (all when max <= 0) of the names containing filter, from index on, as parallel
	 * lists; next is the index to ask for the following page, or -1 at the end. Times are in ms.
	 */
	public static MapValue getEntry(int index, int max, String filter) {
		MapValue out = new MapValue();
		ListValue idx = out.newList("index");
		ListValue name = out.newList("name");
		ListValue count = out.newList("count");
		ListValue error = out.newList("error");
		ListValue time = out.newList("time");
		ListValue cpu = out.newList("cpu");
		int next = -1;
		for (int i = Math.max(0, index);; i++) {
			Entry e = get(i);
			if (e == null)
				break;
			if (filter != null && e.name.indexOf(filter) < 0)
				continue;
			// Checked after the filter, so next is the first matching row left out.
			if (max > 0 && idx.size() >= max) {
				next = i;
				break;
			}
			// Read under the entry's lock so the figures in one row belong together.
			synchronized (e) {
				idx.add(i);
				name.add(e.name);
				count.add(e.count);
				error.add(e.error);
				time.add(e.time);
				cpu.add(e.cpu);
			}
		}
		out.put("next", next);
		return out;
	}

	public static void reset() {
		for (int i = 0;; i++) {
			Entry e = get(i);
			if (e == null)
				return;
			synchronized (e) {
				e.count = e.error = e.time = e.cpu = 0;
			}
		}
	}
}
