/*
 * Moves this cycle's SQL totals, including fetch count and fetch time, from the MeterSQL bucket
 * into the counter pack, then optionally adds keyed meters and active-call slices. It follows the
 * same pattern as the HTTP-call task: totals are always copied, and the keyed steps run only when
 * the clock has advanced. sql_meter must run before sql_actx_meter because the second merges into
 * the map the first creates.
 */
package valvadex.agent.counter.task;

import valvadex.agent.Configure;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.meter.MeterActiveX;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.counter.meter.MeterSQL.Bucket;
import valvadex.lang.pack.CounterPack1;
import valvadex.lang.pack.CounterPack1.SqlMeter;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;

public class ServiceSql implements ICounterTask {
	private long stime = System.currentTimeMillis();

	public void process(CounterPack1 p) {
		Bucket sql = MeterSQL.getInstance().getBucketReset();
		p.sql_time_sum = sql.time;
		p.sql_count = sql.count;
		p.sql_error = sql.error;
		p.sql_fetch_count = sql.fetch_count;
		p.sql_fetch_time_sum = sql.fetch_time;
		long now = System.currentTimeMillis();
		long dtime = now - stime;
		// When a call lands in the same millisecond as the last one, the totals are still set, but
		// the keyed meters are skipped and stime is not moved.
		if (dtime == 0)
			return;

		stime = now;
		if (Configure.getInstance().sql_dbc_meter_enabled) {
			sql_meter(p);
		}

		if (Configure.getInstance().actx_meter_enabled) {
			sql_actx_meter(p);
		}

	}

	public void sql_meter(CounterPack1 p) {
		MeterSQL meter = MeterSQL.getInstance();
		if (meter.stat.size() > 0) {
			p.sql_meter = new IntKeyLinkedMap<SqlMeter>();
			IntEnumer en = meter.stat.keys();
			// The pack gets at most 100 keyed entries, and the meter's stat is reset afterwards
			// regardless.
			for (int i = 0; i < 100 && en.hasMoreElements(); i++) {
				int key = en.nextInt();
				Bucket b = meter.stat.get(key);
				SqlMeter m = new SqlMeter();
				m.time = b.time;
				m.count = b.count;
				m.error = b.error;
				m.fetch_count = b.fetch_count;
				m.fetch_time = b.fetch_time;
				p.sql_meter.put(key, m);
			}
			meter.resetStat();
		}
	}

	private void sql_actx_meter(CounterPack1 p) {
		MeterActiveX meter = MeterActiveX.getInstance();
		IntKeyLinkedMap<short[]> m = meter.act_sql_slice;
		if (m == null || m.size() <= 0)
			return;
		if (p.sql_meter == null) {
			p.sql_meter = new IntKeyLinkedMap<SqlMeter>();
		}

		IntEnumer en = m.keys();
		// Entries already made by sql_meter are reused so their timing fields survive, and a key
		// seen only here gets an entry that holds just acts; at most 300 keys are handled.
		for (int i = 0; i < 300 && en.hasMoreElements(); i++) {
			int key = en.nextInt();
			SqlMeter sqlMeter = p.sql_meter.get(key);
			if (sqlMeter == null) {
				sqlMeter = new SqlMeter();
				p.sql_meter.put(key, sqlMeter);
			}
			sqlMeter.acts = m.get(key);
		}

	}
}
