/*
 * Collects tps and response-time samples into time buckets managed by MeteringUtil and averages
 * them over a requested period.
 */
package valvadex.agent.counter.meter;

import valvadex.lang.H1;
import valvadex.util.MeteringUtil;

public class MeterTpsResp {

	public static class Bucket {
		public double tps;
		public double rtime;
		public int count;
	}

	private MeteringUtil<Bucket> meter = new MeteringUtil<Bucket>() {
		@Override
		protected Bucket create() {
			return new Bucket();
		}

		@Override
		protected void clear(Bucket o) {
			o.tps = 0;
			o.rtime = 0;
			o.count = 0;
		}
	};

	/**
	 * Adds the sample to the current bucket's sums; count lets getAvg turn those sums into means.
	 */
	public synchronized void add(double tps, double rtime) {
		Bucket b = meter.getCurrentBucket();
		b.tps += tps;
		b.rtime += rtime;
		b.count++;
	}

	public Bucket getAvg(int period) {
		final Bucket bk = new Bucket();
		meter.search(period, new H1<Bucket>() {
			public void process(Bucket u) {
				bk.tps += u.tps;
				bk.rtime += u.rtime;
				bk.count += u.count;
			}
		});
		// With no samples the zeroed bucket is returned. Example: samples (10, 200) and (20, 400)
		// give a tps of 15 and an rtime of 300.
		if (bk.count > 0) {
			bk.tps /= bk.count;
			bk.rtime /= bk.count;
		}
		return bk;
	}

	public int getCount(int period) {
		final Bucket bk = new Bucket();
		meter.search(period, new H1<Bucket>() {
			public void process(Bucket u) {
				bk.count += u.count;
			}
		});
		return bk.count;
	}

}
