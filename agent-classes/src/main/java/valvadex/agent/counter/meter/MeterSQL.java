/*
 * Adds each SQL call's count, elapsed time and error, plus fetch totals, into a running bucket
 * that getBucketReset swaps out. When sql_dbc_meter_enabled is set, calls are also counted in
 * per-connection buckets, capped at 107.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.util.IntKeyLinkedMap;

public class MeterSQL {
	private static MeterSQL inst = new MeterSQL();

	public static MeterSQL getInstance() {
		return inst;
	}

	public static class Bucket {
		public int count;
		public long time;
		public int error;
		public long fetch_count;
		public long fetch_time;
	}

	Bucket bucket = new Bucket();
	public IntKeyLinkedMap<Bucket> stat = new IntKeyLinkedMap<Bucket>(117, 1) {
		@Override
		protected Bucket create(int key) {
			return new Bucket();
		}
	}.setMax(107);

	Configure conf = Configure.getInstance();

	public void add(int dbc, int elapsed, boolean err) {
		Bucket b = bucket;
		b.count++;
		b.time += elapsed;
		if (err)
			b.error++;

		// A dbc of 0 is counted only in the overall bucket.
		if (conf.sql_dbc_meter_enabled && dbc != 0) {
			b = stat.intern(dbc);
			b.count++;
			b.time += elapsed;
			if (err)
				b.error++;
		}
	}

	/**
	 * Updates only the per-connection bucket and leaves the overall bucket unchanged.
	 */
	public void addDBC(int dbc, int elapsed, boolean err) {
		if (conf.sql_dbc_meter_enabled && dbc != 0) {
			Bucket b = stat.intern(dbc);
			b.count++;
			b.time += elapsed;
			if (err)
				b.error++;
		}
	}

	public Bucket getBucketReset() {
		Bucket b = bucket;
		bucket = new Bucket();
		return b;
	}

	public void addFetch(int dbc, int count, long time) {
		// Fetch totals go only into the overall bucket and are returned and reset along with it.
		bucket.fetch_count += count;
		bucket.fetch_time += time;
	}

	public void resetStat() {
		// The map is replaced, not cleared, so holders of the old map keep its contents.
		this.stat = new IntKeyLinkedMap<Bucket>(117, 1) {
			@Override
			protected Bucket create(int key) {
				return new Bucket();
			}
		}.setMax(107);
	}

}
