/*
 * Adds each HTTP call's count, elapsed time and error into a running bucket, which getBucketReset
 * hands out and replaces. When host metering is on, the same figures also go into per-host
 * buckets, capped at 107 hosts.
 */
package valvadex.agent.counter.meter;

import valvadex.agent.Configure;
import valvadex.util.IntKeyLinkedMap;

public class MeterHTTPC {
	private static MeterHTTPC inst = new MeterHTTPC();

	public static MeterHTTPC getInstance() {
		return inst;
	}

	public static class Bucket {
		public int count;
		public long time;
		public int error;
	}

	Bucket bucket = new Bucket();
	public IntKeyLinkedMap<Bucket> stat = new IntKeyLinkedMap<Bucket>(117, 1) {
		@Override
		protected Bucket create(int key) {
			return new Bucket();
		}
	}.setMax(107);

	Configure conf = Configure.getInstance();

	public synchronized void add(int host, int elapsed, boolean err) {
		Bucket b = bucket;
		b.count++;
		b.time += elapsed;
		if (err)
			b.error++;

		if(conf.httpc_host_meter_enabled&&host!=0){
			 // intern creates a bucket through the overridden create the first time a host
			 // appears.
			 b = stat.intern(host);
			 b.count++;
			 b.time+=elapsed;
			 if(err) b.error++;
		}
	}

	public Bucket getBucketReset() {
		Bucket b = bucket;
		// The caller gets the filled bucket, and later adds go to the new one.
		bucket = new Bucket();
		return b;
	}

	public void resetStat() {
		// A new map replaces the old one, so anything still holding the previous map keeps its
		// data.
		this.stat = new IntKeyLinkedMap<Bucket>(117, 1) {
			@Override
			protected Bucket create(int key) {
				return new Bucket();
			}
		}.setMax(107);
	}

}
