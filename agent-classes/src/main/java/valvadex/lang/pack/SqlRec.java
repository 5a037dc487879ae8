/*
 * Counters and times of one SQL, moved to and from the stream in one fixed order. The v2 flag,
 * which the caller takes from StatSqlPack's head, decides whether three more fields follow. Writer
 * and reader must be given the same flag, or every later record in the pack is misread.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Statistics of one SQL (service, connection, statement hash) over a stat interval. */
public class SqlRec {
	public int service;
	public int dbc;
	public int sql;
	public int count_total;
	public int count_error;
	public long time_sum;
	/**
	 * Sum of the squared times, which together with time_sum and count_total lets a reader derive
	 * the variance.
	 */
	public long time_sqr_sum;
	public int time_min;
	public int time_max;
	public long txid_slowest;
	public long txid_error;
	public long fetch_count;
	public long fetch_time;
	public int update_count;

	public void setDbcSql(int service, int dbc, int sql) {
		this.service = service;
		this.dbc = dbc;
		this.sql = sql;
	}

	/** v2 adds the slowest and failing txid and the update count. */
	public void write(DataOutputX out, boolean v2) {
		out.writeDecimal(service).writeDecimal(dbc).writeDecimal(sql);
		out.writeDecimal(count_total).writeDecimal(count_error).writeDecimal(time_sum).writeDecimal(time_sqr_sum);
		out.writeDecimal(time_min).writeDecimal(time_max).writeDecimal(fetch_count).writeDecimal(fetch_time);
		if (v2) {
			// The two txids go as longs, not decimals, before update_count.
			out.writeLong(txid_slowest).writeLong(txid_error).writeDecimal(update_count);
		}
	}

	public SqlRec read(DataInputX in, boolean v2) {
		service = (int) in.readDecimal();
		dbc = (int) in.readDecimal();
		sql = (int) in.readDecimal();
		count_total = (int) in.readDecimal();
		count_error = (int) in.readDecimal();
		time_sum = in.readDecimal();
		time_sqr_sum = in.readDecimal();
		time_min = (int) in.readDecimal();
		time_max = (int) in.readDecimal();
		fetch_count = in.readDecimal();
		fetch_time = in.readDecimal();
		// Without v2 these three fields keep their prior values, which are 0 for the new record
		// that StatSqlPack.readRecord makes.
		if (v2) {
			txid_slowest = in.readLong();
			txid_error = in.readLong();
			update_count = (int) in.readDecimal();
		}
		return this;
	}
}
