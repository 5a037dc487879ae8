/*
 * Carries one interval's counters and serializes them in fixed sections: identity, transaction
 * totals and percentiles, active-transaction slices, three caller meter maps plus an optional
 * unknown-caller meter, SQL totals and meters, HTTP call totals and meters, two database pool
 * maps, host and heap figures, an optional netstat, then the extra map and the drop count. Each
 * nullable table is prefixed by its size or -1, and each optional object by a boolean. read
 * rebuilds exactly what write emits, in the same order. The meter types share the time, count,
 * error, acts layout, and SqlMeter inserts its fetch figures.
 */
package valvadex.lang.pack;

import java.util.Enumeration;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.value.MapValue;
import valvadex.util.IntEnumer;
import valvadex.util.IntIntMap;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

/**
 * The counters of one collect interval, filled by the counter tasks. Tables and objects that no
 * task filled stay null and are written as absent.
 */
public class CounterPack1 extends AbstractPack {
	/** Counter packs queued and not yet written to the session. */
	public static int TRACE_WAITING_PACK_COUNT;

	/**
	 * Fields are grouped in the order write emits them; adding one means editing write and read at
	 * the same position.
	 */
	public long collect_interval_ms;
	public int duration;
	public int pid;
	public long starttime;
	public int containerKey;
	public int host_ip;

	public int service_count;
	public long service_time_sum;
	public int service_error;
	public int apdex_satisfied;
	public int apdex_tolerated;
	public int apdex_total;
	public float tx_dbc_time;
	public float tx_sql_time;
	public float tx_httpc_time;
	public float arrival_rate;
	public float tps;
	public int resp_time;
	public int resp90;
	public int resp95;
	public long time_sqr_sum;

	public int active_tx_count;
	public short[] active_tx_slice;

	public IntKeyLinkedMap<TxMeter> txcaller_oid_meter;
	public LinkedMap<PKIND, TxMeter> txcaller_group_meter;
	public LinkedMap<POID, TxMeter> txcaller_poid_meter;
	/**
	 * Written behind a presence boolean rather than a size, since it is a single meter.
	 */
	public TxMeter txcaller_unknown;

	public long sql_time_sum;
	public int sql_count;
	public int sql_error;
	public long sql_fetch_count;
	public long sql_fetch_time_sum;
	public IntKeyLinkedMap<SqlMeter> sql_meter;

	public long httpc_time_sum;
	public int httpc_count;
	public int httpc_error;
	public IntKeyLinkedMap<HttpcMeter> httpc_meter;

	public IntIntMap db_num_idle;
	public IntIntMap db_num_active;

	public float cpu;
	public float cpu_sys;
	public float cpu_usr;
	public float cpu_wait;
	public float cpu_steal;
	public float cpu_irq;
	public float cpu_proc;
	public int cpu_cores;
	public long cputime;
	public float mem;
	public float swap;
	public float disk;
	public float metering;
	public long heap_tot;
	public long heap_use;
	public long heap_max;
	public NETSTAT netstat;

	/**
	 * read casts the value it reads to MapValue, so the stream must hold a map value at this
	 * position.
	 */
	public MapValue extra;
	public long pack_dropped;

	public short getPackType() {
		return PackEnum.COUNTER_PACK1;
	}

	/** Time sum, count and errors of one caller, SQL or call target, then the active-time slices (acts). */
	public static class Meter {
		public long time;
		public int count;
		public int error;
		/**
		 * A null acts is written as length -1, as AbstractPack.writeShorts does.
		 */
		public short[] acts;

		void write(DataOutputX o) {
			// The order is time, count, error, then acts; read must consume them in the same
			// order.
			o.writeDecimal(time).writeDecimal(count).writeDecimal(error);
			writeShorts(o, acts);
		}

		void read(DataInputX in) {
			time = in.readDecimal();
			count = (int) in.readDecimal();
			error = (int) in.readDecimal();
			acts = readShorts(in);
		}
	}

	/**
	 * Adds nothing to Meter; read and write are inherited unchanged.
	 */
	public static class TxMeter extends Meter {
	}

	public static class HttpcMeter extends Meter {
	}

	/** Writes the fetch count and time between error and acts. */
	public static class SqlMeter extends Meter {
		public long fetch_count;
		public long fetch_time;

		void write(DataOutputX o) {
			o.writeDecimal(time).writeDecimal(count).writeDecimal(error);
			// If Meter.read were run on a SqlMeter record, it would take fetch_count as the acts
			// length. readMeter reaches this override because it is called on a SqlMeter instance.
			o.writeDecimal(fetch_count).writeDecimal(fetch_time);
			writeShorts(o, acts);
		}

		void read(DataInputX in) {
			time = in.readDecimal();
			count = (int) in.readDecimal();
			error = (int) in.readDecimal();
			fetch_count = in.readDecimal();
			fetch_time = in.readDecimal();
			acts = readShorts(in);
		}
	}

	public void write(DataOutputX o) {
		super.write(o);
		// Identity section; collect_interval_ms and starttime keep the full long, and the others
		// come back narrowed to int.
		o.writeDecimal(collect_interval_ms).writeDecimal(duration).writeDecimal(pid).writeDecimal(starttime);
		o.writeDecimal(containerKey).writeDecimal(host_ip);

		o.writeDecimal(service_count).writeDecimal(service_time_sum).writeDecimal(service_error);
		o.writeDecimal(apdex_satisfied).writeDecimal(apdex_tolerated).writeDecimal(apdex_total);
		// Ratios and rates go as floats and counts and times as decimals; read uses readFloat at
		// exactly these positions.
		o.writeFloat(tx_dbc_time).writeFloat(tx_sql_time).writeFloat(tx_httpc_time);
		o.writeFloat(arrival_rate).writeFloat(tps);
		o.writeDecimal(resp_time).writeDecimal(resp90).writeDecimal(resp95).writeDecimal(time_sqr_sum);

		o.writeDecimal(active_tx_count);
		writeShorts(o, active_tx_slice);

		// The caller tables go in a fixed order: oid map, group map, poid map, unknown meter.
		writeMeters(o, txcaller_oid_meter);
		if (txcaller_group_meter == null) {
			o.writeDecimal(-1);
		} else {
			// size() must equal the number of entries the enumeration yields, because read loops
			// exactly that many times.
			o.writeDecimal(txcaller_group_meter.size());
			for (Enumeration<PKIND> en = txcaller_group_meter.keys(); en.hasMoreElements();) {
				PKIND k = en.nextElement();
				// The composite key is written as two decimals, pcode then okind, and rebuilt into
				// a PKIND on read.
				o.writeDecimal(k.pcode).writeDecimal(k.okind);
				txcaller_group_meter.get(k).write(o);
			}
		}
		if (txcaller_poid_meter == null) {
			o.writeDecimal(-1);
		} else {
			o.writeDecimal(txcaller_poid_meter.size());
			for (Enumeration<POID> en = txcaller_poid_meter.keys(); en.hasMoreElements();) {
				POID k = en.nextElement();
				o.writeDecimal(k.pcode).writeDecimal(k.oid);
				txcaller_poid_meter.get(k).write(o);
			}
		}
		o.writeBoolean(txcaller_unknown != null);
		if (txcaller_unknown != null)
			txcaller_unknown.write(o);

		// SQL totals come before the per-SQL meters, and sql_meter entries use SqlMeter's longer
		// layout.
		o.writeDecimal(sql_time_sum).writeDecimal(sql_count).writeDecimal(sql_error);
		o.writeDecimal(sql_fetch_count).writeDecimal(sql_fetch_time_sum);
		writeMeters(o, sql_meter);

		o.writeDecimal(httpc_time_sum).writeDecimal(httpc_count).writeDecimal(httpc_error);
		writeMeters(o, httpc_meter);

		// Idle counts, then active counts, each as a size-prefixed key/value list or -1.
		writeIntIntMap(o, db_num_idle);
		writeIntIntMap(o, db_num_active);

		o.writeFloat(cpu).writeFloat(cpu_sys).writeFloat(cpu_usr).writeFloat(cpu_wait).writeFloat(cpu_steal);
		// cpu_cores and cputime switch back to decimals inside the run of floats, and read mirrors
		// this.
		o.writeFloat(cpu_irq).writeFloat(cpu_proc).writeDecimal(cpu_cores).writeDecimal(cputime);
		o.writeFloat(mem).writeFloat(swap).writeFloat(disk).writeFloat(metering);
		o.writeDecimal(heap_tot).writeDecimal(heap_use).writeDecimal(heap_max);
		// A presence flag, then the four socket-state counts in est, fin_w, tim_w, clo_w order.
		o.writeBoolean(netstat != null);
		if (netstat != null) {
			o.writeDecimal(netstat.est).writeDecimal(netstat.fin_w).writeDecimal(netstat.tim_w)
					.writeDecimal(netstat.clo_w);
		}

		o.writeValue(extra);
		o.writeDecimal(pack_dropped);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		collect_interval_ms = in.readDecimal();
		duration = (int) in.readDecimal();
		pid = (int) in.readDecimal();
		starttime = in.readDecimal();
		containerKey = (int) in.readDecimal();
		host_ip = (int) in.readDecimal();

		service_count = (int) in.readDecimal();
		service_time_sum = in.readDecimal();
		service_error = (int) in.readDecimal();
		apdex_satisfied = (int) in.readDecimal();
		apdex_tolerated = (int) in.readDecimal();
		apdex_total = (int) in.readDecimal();
		tx_dbc_time = in.readFloat();
		tx_sql_time = in.readFloat();
		tx_httpc_time = in.readFloat();
		arrival_rate = in.readFloat();
		tps = in.readFloat();
		resp_time = (int) in.readDecimal();
		resp90 = (int) in.readDecimal();
		resp95 = (int) in.readDecimal();
		time_sqr_sum = in.readDecimal();

		active_tx_count = (int) in.readDecimal();
		active_tx_slice = readShorts(in);

		// A negative count leaves the map null, matching a null map on the writing side; a count
		// of 0 gives an empty map.
		int n = (int) in.readDecimal();
		if (n >= 0) {
			txcaller_oid_meter = new IntKeyLinkedMap<TxMeter>();
			for (int i = 0; i < n; i++) {
				int k = (int) in.readDecimal();
				txcaller_oid_meter.put(k, readMeter(in, new TxMeter()));
			}
		}
		n = (int) in.readDecimal();
		if (n >= 0) {
			txcaller_group_meter = new LinkedMap<PKIND, TxMeter>();
			for (int i = 0; i < n; i++) {
				// Java evaluates arguments left to right, so pcode is read before okind, matching
				// write.
				PKIND k = new PKIND(in.readDecimal(), (int) in.readDecimal());
				txcaller_group_meter.put(k, readMeter(in, new TxMeter()));
			}
		}
		n = (int) in.readDecimal();
		if (n >= 0) {
			txcaller_poid_meter = new LinkedMap<POID, TxMeter>();
			for (int i = 0; i < n; i++) {
				POID k = new POID(in.readDecimal(), (int) in.readDecimal());
				txcaller_poid_meter.put(k, readMeter(in, new TxMeter()));
			}
		}
		if (in.readBoolean())
			txcaller_unknown = readMeter(in, new TxMeter());

		sql_time_sum = in.readDecimal();
		sql_count = (int) in.readDecimal();
		sql_error = (int) in.readDecimal();
		sql_fetch_count = in.readDecimal();
		sql_fetch_time_sum = in.readDecimal();
		n = (int) in.readDecimal();
		if (n >= 0) {
			sql_meter = new IntKeyLinkedMap<SqlMeter>();
			for (int i = 0; i < n; i++) {
				int k = (int) in.readDecimal();
				// A SqlMeter instance is passed so that its read override consumes the fetch
				// fields.
				sql_meter.put(k, readMeter(in, new SqlMeter()));
			}
		}

		httpc_time_sum = in.readDecimal();
		httpc_count = (int) in.readDecimal();
		httpc_error = (int) in.readDecimal();
		n = (int) in.readDecimal();
		if (n >= 0) {
			httpc_meter = new IntKeyLinkedMap<HttpcMeter>();
			for (int i = 0; i < n; i++) {
				int k = (int) in.readDecimal();
				httpc_meter.put(k, readMeter(in, new HttpcMeter()));
			}
		}

		db_num_idle = readIntIntMap(in);
		db_num_active = readIntIntMap(in);

		cpu = in.readFloat();
		cpu_sys = in.readFloat();
		cpu_usr = in.readFloat();
		cpu_wait = in.readFloat();
		cpu_steal = in.readFloat();
		cpu_irq = in.readFloat();
		cpu_proc = in.readFloat();
		cpu_cores = (int) in.readDecimal();
		cputime = in.readDecimal();
		mem = in.readFloat();
		swap = in.readFloat();
		disk = in.readFloat();
		metering = in.readFloat();
		heap_tot = in.readDecimal();
		heap_use = in.readDecimal();
		heap_max = in.readDecimal();
		if (in.readBoolean()) {
			netstat = new NETSTAT();
			netstat.est = (int) in.readDecimal();
			netstat.fin_w = (int) in.readDecimal();
			netstat.tim_w = (int) in.readDecimal();
			netstat.clo_w = (int) in.readDecimal();
		}

		extra = (MapValue) in.readValue();
		pack_dropped = in.readDecimal();
		return this;
	}

	/**
	 * Shared by the oid, SQL and HTTP call maps: the size or -1, then for each key the int key
	 * followed by the meter's own write.
	 */
	private static void writeMeters(DataOutputX o, IntKeyLinkedMap<? extends Meter> m) {
		if (m == null) {
			o.writeDecimal(-1);
			return;
		}
		o.writeDecimal(m.size());
		for (IntEnumer en = m.keys(); en.hasMoreElements();) {
			int k = en.nextInt();
			o.writeDecimal(k);
			m.get(k).write(o);
		}
	}

	/**
	 * Fills the given instance and returns it typed as passed, so one helper serves TxMeter,
	 * SqlMeter and HttpcMeter.
	 */
	private static <T extends Meter> T readMeter(DataInputX in, T m) {
		m.read(in);
		return m;
	}

	private static void writeIntIntMap(DataOutputX o, IntIntMap m) {
		if (m == null) {
			o.writeDecimal(-1);
			return;
		}
		o.writeDecimal(m.size());
		for (IntEnumer en = m.keys(); en.hasMoreElements();) {
			int k = en.nextInt();
			o.writeDecimal(k).writeDecimal(m.get(k));
		}
	}

	/**
	 * Inverse of writeIntIntMap; -1 or any other negative count gives null.
	 */
	private static IntIntMap readIntIntMap(DataInputX in) {
		int n = (int) in.readDecimal();
		if (n < 0)
			return null;
		IntIntMap m = new IntIntMap(n + 1, 1f);
		for (int i = 0; i < n; i++) {
			int k = (int) in.readDecimal();
			m.add(k, (int) in.readDecimal());
		}
		return m;
	}
}
