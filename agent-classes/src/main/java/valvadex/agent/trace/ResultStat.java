package valvadex.agent.trace;

import valvadex.agent.api.trace.TxSql;

/**
 * Fetch state of one result set: rows read until close, reported once as a ResultSetStep of the
 * transaction that ran the query (the SQL hash and dbc it last executed).
 */
public class ResultStat {
	/**
	 * Taken on the thread that creates the result set; null when no transaction runs there.
	 */
	public TraceContext ctx = TraceContextManager.getLocalContext();
	public int sqlhash, dbc, count;
	public long stime = System.currentTimeMillis();
	private boolean closed;

	/** A hooked driver's result set (RsInitMV). */
	public ResultStat() {
		if (ctx != null) {
			sqlhash = ctx.executed_sqlhash;
			dbc = ctx.executed_dbc;
			ctx.rs_hooked = true;
		}
	}

	/**
	 * A wrapper's (WrResultSet): it reports nothing when the statement made a hooked driver result
	 * set, which is the one it wraps and which reports the fetch itself.
	 */
	public ResultStat(int sqlhash, int dbc) {
		this.sqlhash = sqlhash;
		this.dbc = dbc;
		// Dropping ctx makes close report nothing.
		if (ctx != null && ctx.rs_hooked)
			ctx = null;
	}

	public void next(boolean hasRow) {
		if (hasRow)
			count++;
	}

	public void close() {
		// Repeated closes report the fetch only once.
		if (closed)
			return;
		closed = true;
		// sqlhash 0 means there is no executed statement to charge the fetch to.
		if (ctx != null && sqlhash != 0)
			TxSql.fetch(ctx, dbc, sqlhash, count, (int) (System.currentTimeMillis() - stime));
	}
}
