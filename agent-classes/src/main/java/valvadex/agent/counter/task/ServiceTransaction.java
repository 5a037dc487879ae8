/*
 * Builds the transaction part of each counter pack. It reads and resets the service bucket, sends
 * foreground and background hitmaps, fills counts, apdex and per-transaction call times, and
 * scales them up when trace sampling dropped transactions. It then derives tps, arrival rate and
 * response time from the collect interval and can replace them with a 30-sample average. From the
 * resulting tps it tunes shared trace and active-stack settings. State carried between calls lives
 * in the static avg30 and lastArrival and in the instance field maxTps, so process expects one
 * caller per interval.
 */
package valvadex.agent.counter.task;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfActiveStack;
import valvadex.agent.conf.ConfApdex;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfLogSink;
import valvadex.agent.conf.ConfOpenMx;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterTpsResp;
import valvadex.agent.counter.meter.tx.BucketService;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.counter.meter.tx.MeterService.BucketSimple;
import valvadex.agent.counter.meter.tx.MeterServiceBackground;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.open.OpenMxEng;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.CounterPack1.TxMeter;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.slog.SLog;
import valvadex.logsink.LineLog;
import valvadex.logsink.SenderUtil;
import valvadex.logsink.std.StdErrSenderThread;
import valvadex.logsink.std.StdOutSenderThread;
import valvadex.util.DateUtil;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class ServiceTransaction implements ICounterTask {
	public ServiceTransaction() {
		MeterService.getInstance();
		MeterServiceBackground.getInstance();
	}

	/**
	 * Running peak tps used to pick active_stack_count; it rises at once and decays slowly.
	 */
	float maxTps = 0;
	Configure conf = Configure.getInstance();
	/**
	 * Static, so the 30-sample history is shared by every instance and survives re-creation of the
	 * task.
	 */
	static MeterTpsResp avg30 = new MeterTpsResp();
	/**
	 * Previous cumulative arrival count, used to turn meterService.arrival into a per-interval
	 * difference.
	 */
	private static long lastArrival = 0;

	public void process(CounterPack1 p) {
		MeterService meterService = MeterService.getInstance();
		MeterServiceBackground meterServiceBackground = MeterServiceBackground.getInstance();
		BucketService service = meterService.getAndResetService();
		AbstractPack hitmap = null;
		// Hitmaps are produced only at a 5000 ms interval; after this block hitmap holds the
		// background pack, which the debug check and the OpenMx step test later.
		if (conf.realtime_interval == 5000) {
			hitmap = meterService.getAndResetHitMap().getPack(p.time);
			DataPackSender.sendHitMap(hitmap);

			hitmap = meterServiceBackground.getAndResetHitMap().getPack(p.time);
			DataPackSender.sendHitMap(hitmap);
		}

		double addTxRate = 0;

		int tx_count = service.count.get();

		p.service_count = tx_count;
		if (tx_count > 0) {
			p.service_time_sum = service.timeSum;
			p.service_error = service.error;
			p.apdex_satisfied = service.count_satisfied;
			p.apdex_tolerated = service.count_tolerated;
			p.apdex_total = tx_count;
			if (ConfApdex.debug_apdex_enabled) {
				// Only logs when satisfied plus tolerated exceed the total, a state the counts
				// should never reach.
				if (p.apdex_satisfied + p.apdex_tolerated > p.apdex_total) {
					SLog sb = SLog.n("debug", "apdex");
					sb.a("s", p.apdex_satisfied, "t", p.apdex_tolerated, "c", p.apdex_total);
					sb.a("os", service.count_satisfied, "ot", service.count_tolerated, "oc", tx_count);
					sb.a("pcode", p.pcode, "oid", p.oid);
					Logger.println(sb.red());
				}
			}
			// Average time per transaction spent in DB connection, SQL and HTTP calls, e.g. sqlSum
			// 900 over 30 transactions gives 30.0.
			p.tx_dbc_time = service.dbcSum / (float) tx_count;
			p.tx_sql_time = service.sqlSum / (float) tx_count;
			p.tx_httpc_time = service.httpcSum / (float) tx_count;

			int trace_sampling_overflow = 0;
			if (ConfTrace.trace_sampling_enabled) {
				trace_sampling_overflow = TraceSamplingManager.getInstance().getCountAndReset();

				if (ConfTrace.debug_trace_sampling) {
					Logger.println("trace_sampling_overflow=" + trace_sampling_overflow);
				}
			}

			int profile_active_sampling_overflow = 0;

			// scale the counts up so that transactions dropped by sampling are still accounted for
			if (trace_sampling_overflow > 0 || profile_active_sampling_overflow > 0) {
				// Example: 80 recorded and 20 dropped by sampling give (20 + 0 + 80) / 80 = 1.25,
				// so service_count becomes 100.
				addTxRate = (trace_sampling_overflow + profile_active_sampling_overflow + p.service_count)
						/ ((double) p.service_count);

				// Compound assignment casts back to the field's type, so integer fields are
				// truncated after scaling.
				p.service_count *= addTxRate;
				p.service_error *= addTxRate;
				p.service_time_sum *= addTxRate;
				p.apdex_satisfied *= addTxRate;
				p.apdex_tolerated *= addTxRate;
			}
		}
		if (conf.tx_caller_meter_enabled) {
			tx_caller_meter(p);
		}

		if (conf.actx_meter_enabled) {
			// Must follow tx_caller_meter, because it attaches acts to the entries that method
			// created.
			tx_caller_actx_meter(p);
		}

		double rtime = 0;

		// Example: 250 transactions over 5000 ms give tps 50; a zero interval leaves these fields
		// unset and rtime at 0.
		if (p.collect_interval_ms > 0) {
			double arrival = meterService.arrival - lastArrival;
			p.arrival_rate = (float) (arrival * 1000 / p.collect_interval_ms);
			p.tps = (float) (tx_count * 1000.d / p.collect_interval_ms);
			rtime = tx_count == 0 ? 0 : (double) service.timeSum / tx_count;
			p.resp_time = (int) rtime;
		}

		// The sample is added even when averaging is off, so turning tps_avg30_enabled on uses
		// existing history; the unscaled tps is what gets stored.
		avg30.add(p.tps, rtime);
		if (conf.tps_avg30_enabled) {
			MeterTpsResp.Bucket bk = avg30.getAvg(30);
			p.tps = (float) bk.tps;
			p.resp_time = (int) bk.rtime;
		}

		lastArrival = meterService.arrival;

		// Example: tps 100 gives trace_basetime 500; under 20 it is 0, and at 1000 or more it
		// stays at 1500.
		if (ConfTrace.auto_trace_basetime) {
			if (p.tps < 20) {
				ConfTrace.trace_basetime = 0;
			} else if(p.tps < 1000){
				ConfTrace.trace_basetime = 400 + (int) p.tps;
			}
			else{
				ConfTrace.trace_basetime = 1500;
			}
		}
		
		MTraceHelper.updateMtraceAutoRate(p.tps);
		if (ConfActiveStack.auto_active_stack_count) {
			// Past 100 the count drops to 30 and past 300 to 20; maxTps falls by 10 per call only
			// while it exceeds current tps by more than 100, so a short spike holds the lower
			// count for a while.
			maxTps = Math.max(maxTps, p.tps);
			if (maxTps < 100) {
				ConfActiveStack.active_stack_count = 50;
			} else if (maxTps < 300) {
				ConfActiveStack.active_stack_count = 30;
			} else {
				ConfActiveStack.active_stack_count = 20;
			}
			if (maxTps > p.tps + 100) {
				maxTps -= 10;
			}
		}

		p.resp90 = -1;
		p.resp95 = -1;
		p.time_sqr_sum = service.time_sqr_sum;
		// Sampling scale is applied after averaging, so the rates sent are scaled while avg30
		// keeps raw values.
		if (addTxRate > 1) {
			p.arrival_rate *= addTxRate;
			p.tps *= addTxRate;
			p.time_sqr_sum *= addTxRate;
		}

		// hitmap is non-null only at the 5000 ms interval, so this check never runs at other
		// intervals.
		if (ConfDebug.debug_tx_count_enabled && hitmap != null) {
			debug_tx_count(p, hitmap);
		}

		// Calling getInstance makes sure the sender singleton exists once logging is enabled.
		if (ConfLogSink.logsink_stdout_enabled) {
			StdOutSenderThread.getInstance();
		}

		if (ConfLogSink.logsink_stderr_enabled) {
			StdErrSenderThread.getInstance();
		}

		ExceptionAlert.resetIgnoreRecord();

		if (ConfOpenMx.openmx_enabled && hitmap instanceof HitMapPack1) {
			OpenMxEng.update(p);
		}

	}

	/**
	 * Compares the possibly scaled service_count with the hit sum of the given hitmap pack and
	 * logs a critical line when they differ.
	 */
	private void debug_tx_count(CounterPack1 p, AbstractPack hp) {
		if (hp instanceof HitMapPack1) {
			HitMapPack1 h = (HitMapPack1) hp;
			int hitSum = sum(h);

			if (p.service_count != hitSum) {
				RuntimeMXBean rmx = ManagementFactory.getRuntimeMXBean();
				LineLog log = new LineLog();
				log.time = DateUtil.now();
				log.category = "#AgentDebug";
				log.tags.put("title", "TX_COUNT_NOT_MATCH");
				log.tags.put("level", "critical");
				log.fields.put("hitmap", hitSum);
				log.fields.put("countPack", p.service_count);
				log.fields.put("uptime", rmx.getUptime());
				log.fields.put("servertime_delta", DateUtil.getServerDelta());
				log.fields.put("countpack_time", p.time);
				log.fields.put("countpack_time_str", DateUtil.timestamp(p.time));
				log.fields.put("countpack_delta", System.currentTimeMillis() - p.time);

				log.content = "Error HitMap=" + hitSum + " CountPack=" + p.service_count;

				SenderUtil.send(log);

				Logger.red(log.toString());
			}
		}

	}

	/**
	 * Turns fractions into labels, e.g. 0.95 becomes "p95"; null input or any error yields an
	 * empty array.
	 */
	private String[] toName(double[] r) {
		try {
			if (r == null) {
				return new String[0];
			}

			String[] o = new String[r.length];
			for (int i = 0; i < r.length; i++) {
				o[i] = "p" + (int) (r[i] * 100);
			}
			return o;
		} catch (Throwable e) {
			return new String[0];
		}
	}

	private int sum(HitMapPack1 h) {
		int s = 0;
		for (int i = 0; i < h.hit.length; i++) {
			s += h.hit[i];
		}
		return s;
	}

	/**
	 * Copies up to 300 entries from each of the OID, PKIND and POID caller maps plus the unknown
	 * bucket, then resets the meter's stats and updates TraceContext's POID state.
	 */
	private void tx_caller_meter(CounterPack1 p) {
		MeterService meter = MeterService.getInstance();

		if (meter.statByOID.size() > 0) {
			p.txcaller_oid_meter = new IntKeyLinkedMap<TxMeter>();
			IntEnumer en = meter.statByOID.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				BucketSimple b = meter.statByOID.get(key);
				TxMeter m = new TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				p.txcaller_oid_meter.put(key, m);
			}
		}
		if (meter.statByPKIND.size() > 0) {
			p.txcaller_group_meter = new LinkedMap<PKIND, TxMeter>();
			Enumeration<PKIND> en = meter.statByPKIND.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				PKIND key = en.nextElement();
				BucketSimple b = meter.statByPKIND.get(key);
				TxMeter m = new TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				p.txcaller_group_meter.put(key, m);
			}
		}
		if (meter.statByPOID.size() > 0) {
			p.txcaller_poid_meter = new LinkedMap<POID, TxMeter>();
			Enumeration<POID> en = meter.statByPOID.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				POID key = en.nextElement();
				BucketSimple b = meter.statByPOID.get(key);
				TxMeter m = new TxMeter();
				m.time = b.timesum;
				m.count = b.count;
				m.error = b.error;
				p.txcaller_poid_meter.put(key, m);
			}
		}

		// The unknown entry is set only when it has counts, and an entry already in the pack is
		// reused.
		if (meter.unknown != null && meter.unknown.count > 0) {
			if (p.txcaller_unknown == null)
				p.txcaller_unknown = new TxMeter();
			p.txcaller_unknown.count = meter.unknown.count;
			p.txcaller_unknown.error = meter.unknown.error;
			p.txcaller_unknown.time = meter.unknown.timesum;
		}

		meter.resetStat();

		TraceContext.updatePOID();
	}

	/**
	 * Adds active-call slices to the caller meters, creating entries for keys that tx_caller_meter
	 * did not fill; a null statByOid stops the whole method.
	 */
	private void tx_caller_actx_meter(CounterPack1 p) {
		MeterActiveX meter = MeterActiveX.getInstance();
		if (meter.statByOid == null)
			return;

		if (meter.statByOid.size() > 0) {
			if (p.txcaller_oid_meter == null) {
				p.txcaller_oid_meter = new IntKeyLinkedMap<TxMeter>();
			}

			IntEnumer en = meter.statByOid.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				TxMeter m = p.txcaller_oid_meter.get(key);
				if (m == null) {
					m = new TxMeter();
					p.txcaller_oid_meter.put(key, m);
				}
				m.acts = meter.statByOid.get(key);
			}
		}

		if (meter.statByGroup.size() > 0) {
			if (p.txcaller_group_meter == null) {
				p.txcaller_group_meter = new LinkedMap<PKIND, TxMeter>();
			}

			Enumeration<PKIND> en = meter.statByGroup.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				PKIND key = en.nextElement();
				TxMeter m = p.txcaller_group_meter.get(key);
				if (m == null) {
					m = new TxMeter();
					p.txcaller_group_meter.put(key, m);
				}
				m.acts = meter.statByGroup.get(key);
			}
		}

		if (meter.statByPoid.size() > 0) {
			if (p.txcaller_poid_meter == null) {
				p.txcaller_poid_meter = new LinkedMap<POID, TxMeter>();
			}

			Enumeration<POID> en = meter.statByPoid.keys();
			for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
				POID key = en.nextElement();
				TxMeter m = p.txcaller_poid_meter.get(key);
				if (m == null) {
					m = new TxMeter();
					p.txcaller_poid_meter.put(key, m);
				}
				m.acts = meter.statByPoid.get(key);
			}
		}

		// Unknown slices are attached only when their values sum above zero.
		if (meter.unknown != null && sum(meter.unknown) > 0) {
			if (p.txcaller_unknown == null)
				p.txcaller_unknown = new TxMeter();
			p.txcaller_unknown.acts = meter.unknown;
		}

	}

	/**
	 * Sums into an int, so the short values cannot overflow the total.
	 */
	private int sum(short[] numArr) {
		int sum = 0;
		for (int n : numArr) {
			sum += n;
		}
		return sum;
	}
}
