/*
 * Accumulates per-SQL execution statistics keyed by URL hash, connection id and SQL id, and
 * flushes them as one pack on each send. Callers get a record through getSql, whose intern call
 * builds a SqlRec with the create override unless the table is full. They then add counts, times
 * and errors to that record in place. send copies every record out and clears the table, so the
 * next interval starts empty. It hands the pack to the zip thread or the direct sender depending
 * on configuration, and the size cap comes from ConfStat, re-applied by a ConfObserver callback.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.SqlRec;
import valvadex.lang.pack.StatSqlPack;
import valvadex.lang.var.I3;
import valvadex.util.LinkedMap;

public class StatSql {

	private static StatSql instance;

	public static synchronized StatSql getInstance() {
		if (instance == null)
			instance = new StatSql();
		return instance;
	}
	private final int TABLE_MAX_SIZE=5000;
	/**
	 * Capacity is one over the default cap with load factor 1.0, so 5000 entries fit without
	 * rehashing; the constructor then replaces the cap with stat_sql_max_count.
	 */
	private final LinkedMap<I3, SqlRec> table = new LinkedMap<I3, SqlRec>(
			TABLE_MAX_SIZE + 1, 1.0f) {
		protected SqlRec create(I3 key) {
			// Returning null when full admits no new key, which is why every add method
			// null-checks the record and drops the sample.
			if (this.isFull())
				return null;

			int urlHash = key.v1;
			int dbc = key.v2;
			int sql = key.v3;

			SqlRec rec = new SqlRec();
			rec.setDbcSql(urlHash, dbc, sql);
			// Starting at Integer.MAX_VALUE lets the first Math.min take the first sample; for
			// example, a first time of 120 gives time_min 120.
			rec.time_min = Integer.MAX_VALUE;

			return rec;
		}

	}.setMax(TABLE_MAX_SIZE);

	public StatSql() {

		table.setMax(ConfStat.stat_sql_max_count);
		ConfObserver.add("StatSql", new Runnable() {

			public void run() {
				table.setMax(ConfStat.stat_sql_max_count);
			}
		});
	}

	protected SqlRec getSql(int urlHash, int dbc, int sql) {
		return table.intern(new I3(urlHash, dbc, sql));
	}

	public void addFetch(int urlHash, int dbc, int sql, int fetch, int fetchTime) {
		SqlRec r = getSql(urlHash, dbc, sql);
		if (r != null) {
			// Unlike addUpdate and addSqlTime, there is no sql == 0 check here, so a zero SQL id
			// is recorded.
			r.fetch_count += fetch;
			r.fetch_time += fetchTime;
		}
	}

	public void addUpdate(int urlHash, int dbc, int sql, int updated) {
		if (sql == 0)
			return;

		SqlRec r = getSql(urlHash, dbc, sql);
		if (r != null) {
			r.update_count += updated;
		}
	}

	public void addSqlActive(int dbc, int sql) {
	}

	protected Configure conf = Configure.getInstance();

	public void addSqlTime(int urlHash, int dbc, int sql, int time, boolean isErr) {
		if (sql == 0)
			return;

		SqlRec sqlRec = getSql(urlHash, dbc, sql);
		if (sqlRec != null) {
			sqlRec.count_total++;
			sqlRec.time_sum += time;
			// The long cast keeps the square from overflowing int: a time of 50000 squares to
			// 2,500,000,000, above Integer.MAX_VALUE.
			sqlRec.time_sqr_sum += ((long) time * time);
			sqlRec.time_min = Math.min(sqlRec.time_min, time);
			sqlRec.time_max = Math.max(sqlRec.time_max, time);

			if (isErr) {
				sqlRec.count_error++;
			}

			// This overload tags the record with the latest caller's URL hash on every call.
			sqlRec.service = urlHash;
		}
	}

	public void addSqlTime(int urlHash, long txid, int dbc, int sql, int time, boolean isErr) {
		if (sql == 0)
			return;

		SqlRec sqlRec = getSql(urlHash, dbc, sql);
		if (sqlRec != null) {
			sqlRec.count_total++;
			sqlRec.time_sum += time;
			sqlRec.time_sqr_sum += ((long) time * time);
			sqlRec.time_min = Math.min(sqlRec.time_min, time);

			// Using <= means a tie with the current maximum still moves service and txid_slowest
			// to the newer transaction.
			if (sqlRec.time_max <= time) {
				sqlRec.time_max = time;
				sqlRec.service = urlHash;
				sqlRec.txid_slowest = txid;
			}
			if (isErr) {
				sqlRec.count_error++;
				sqlRec.txid_error = txid;
			}
		}
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;

		try {
			List<SqlRec> out = new ArrayList<SqlRec>(table.size() + 10);

			StatSqlPack p;
			Enumeration<SqlRec> en = table.values();
			while (en.hasMoreElements())
				out.add(en.nextElement());
			// Clearing right after the copy starts a fresh interval; if building or sending then
			// throws, the catch only logs, and the copied records are not put back.
			table.clear();
			if (ConfStat.stat_1m_enabled) {
				p = new StatSqlPack(PackEnum.STAT_SQL_1M);
				// One-minute packs carry the interval start, 60000 ms before now.
				p.dataStartTime = now - 60000L;

			} else {
				p = new StatSqlPack();
			}

			p.setRecords(out, ConfStat.stat_sql_v2_enabled);
			p.time = now;

			if (ConfStat.stat_zip_enabled) {
				ZipPackThread.getInstance().add(p);
			} else {
				DataPackSender.send(p);
			}
		} catch (Exception e) {
			Logger.println("A199", 10, e.toString());
		}

	}

	protected void clear() {
		table.clear();
	}

	public int size() {
		return table.size();
	}
}
