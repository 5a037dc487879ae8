/*
 * Copies this cycle's HTTP-call totals from the MeterHTTPC bucket into the counter pack, then
 * optionally adds keyed per-entry meters and active-call slices. process always copies the totals,
 * and it runs the two keyed steps only when time has moved since the last call. httpc_meter builds
 * the pack's httpc_meter map first, and httpc_actx_meter then reuses those entries by key, so the
 * order in process matters.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.counter.meter.MeterHTTPC.Bucket;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.CounterPack1.HttpcMeter;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;

public class ServiceHttpCall implements ICounterTask {
	/**
	 * Takes the bucket once at construction, so the first pack does not carry what built up before
	 * this task existed.
	 */
	public ServiceHttpCall() {
		MeterHTTPC.getInstance().getBucketReset();
	}
	private long stime = System.currentTimeMillis();

	public void process(CounterPack1 p) {
		Bucket httpc = MeterHTTPC.getInstance().getBucketReset();
		p.httpc_time_sum = httpc.time;
		p.httpc_count = httpc.count;
		p.httpc_error = httpc.error;
		long now = System.currentTimeMillis();
		long dtime = now - stime;
		// A second call in the same millisecond still copies the totals, but it skips the keyed
		// meters and leaves stime unchanged.
		if (dtime == 0)
			return;

		stime = now;

		if (Configure.getInstance().httpc_host_meter_enabled) {
			httpc_meter(p);
		}
		if (Configure.getInstance().actx_meter_enabled) {
			httpc_actx_meter(p);
		}

	}

	public void httpc_meter(CounterPack1 p) {
		MeterHTTPC meter = MeterHTTPC.getInstance();
		if (meter.stat.size() > 0) {
			p.httpc_meter = new IntKeyLinkedMap<HttpcMeter>();
			IntEnumer en = meter.stat.keys();
			// At most 100 keys go into one pack, and resetStat follows whether or not every key
			// was copied.
			for (int i = 0; i < 100 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				Bucket b = meter.stat.get(key);
				HttpcMeter m = new HttpcMeter();
				m.time = b.time;
				m.count = b.count;
				m.error = b.error;
				p.httpc_meter.put(key, m);
			}
			meter.resetStat();
		}

		// This runs on every call made while the keyed meter is enabled, even when stat is empty.
		TraceHttpc.resetMtraceRate();
	}

	private void httpc_actx_meter(CounterPack1 p) {
		MeterActiveX meter = MeterActiveX.getInstance();
		IntKeyLinkedMap<short[]> m = meter.act_httpc_slice;
		if (m == null || m.size() <= 0)
			return;
		if (p.httpc_meter == null) {
			p.httpc_meter = new IntKeyLinkedMap<HttpcMeter>();
		}

		IntEnumer en = m.keys();
		// Up to 300 keys are taken; an existing entry only gains its acts, so time, count and
		// error from httpc_meter are kept.
		for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
			int key = en.nextInt();
			HttpcMeter httpcMeter = p.httpc_meter.get(key);
			if (httpcMeter == null) {
				httpcMeter = new HttpcMeter();
				p.httpc_meter.put(key, httpcMeter);
			}
			httpcMeter.acts = m.get(key);
		}

	}

}
