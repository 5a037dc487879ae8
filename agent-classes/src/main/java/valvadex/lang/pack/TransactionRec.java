/*
 * Holds one service's counters for an interval and serializes them as a fixed run of decimals
 * ending with the appctx text; read takes them back in the same order and returns this.
 * StatTransactionPack and StatTransactionPack1 write and read one of these per record.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Statistics of one service (URL hash) over a stat interval. time_min 0 means no sample yet. */
public class TransactionRec {
	public int url_hash;
	public int count;
	public int error;
	public long time_sum;
	public int time_max;
	public int time_min;
	/**
	 * Sum of the squared times; with time_sum and count it gives the spread of the times.
	 */
	public long time_sqr_sum;
	public int apdex_satisfied;
	public int apdex_tolerated;
	public int sql_count;
	public int sql_time;
	public int sql_fetch;
	public int sql_fetch_time;
	public int httpc_count;
	public int httpc_time;
	public long malloc_sum;
	public long cpu_sum;
	public int drop_profile;
	/**
	 * profiled is neither written nor read, so it does not survive a write and read round trip.
	 */
	public boolean profiled;
	public String appctx;

	public void setUrlHash(int hash) {
		this.url_hash = hash;
	}

	public void write(DataOutputX out) {
		// The stream order differs from the declaration order, with time_max before time_min, and
		// read follows this stream order rather than the declarations.
		out.writeDecimal(url_hash).writeDecimal(count).writeDecimal(error).writeDecimal(time_sum);
		out.writeDecimal(time_max).writeDecimal(time_min).writeDecimal(time_sqr_sum);
		out.writeDecimal(apdex_satisfied).writeDecimal(apdex_tolerated);
		out.writeDecimal(sql_count).writeDecimal(sql_time).writeDecimal(sql_fetch).writeDecimal(sql_fetch_time);
		out.writeDecimal(httpc_count).writeDecimal(httpc_time).writeDecimal(malloc_sum).writeDecimal(cpu_sum);
		// appctx is the only text field and must stay last, matching the final readText in read.
		out.writeDecimal(drop_profile).writeText(appctx);
	}

	public TransactionRec read(DataInputX in) {
		url_hash = (int) in.readDecimal();
		count = (int) in.readDecimal();
		error = (int) in.readDecimal();
		time_sum = in.readDecimal();
		time_max = (int) in.readDecimal();
		time_min = (int) in.readDecimal();
		time_sqr_sum = in.readDecimal();
		apdex_satisfied = (int) in.readDecimal();
		apdex_tolerated = (int) in.readDecimal();
		sql_count = (int) in.readDecimal();
		sql_time = (int) in.readDecimal();
		sql_fetch = (int) in.readDecimal();
		sql_fetch_time = (int) in.readDecimal();
		httpc_count = (int) in.readDecimal();
		httpc_time = (int) in.readDecimal();
		malloc_sum = in.readDecimal();
		cpu_sum = in.readDecimal();
		drop_profile = (int) in.readDecimal();
		appctx = in.readText();
		return this;
	}
}
