/*
 * Turns finished database work into profile steps of a trace context and feeds the same timings
 * into the SQL meter, SQL statistics and error statistics. The string overload of sql hashes and
 * registers the host and then delegates to the int overload. That overload separates literals from
 * the statement, optionally records parameters, and flags an error step for either a thrown
 * exception or a call slower than the slow-SQL limit. nosql records a statement as-is with no
 * slow-call check. fetch records a result-set read, and dbc records a connection opening on the
 * calling thread's context.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.ParsedSql;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.ResultSetStep;
import valvadex.lang.step.SqlStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

public class TxSql {
	/**
	 * Counts failures that sql and nosql have written to the log; once it reaches 5, later
	 * failures are swallowed without output.
	 */
	static int logcount;

	/**
	 * A null or empty host leaves dbhash at 0, so the step has no connection hash; otherwise the
	 * host text is registered with DataTextAgent under its hash before delegating.
	 */
	public static SqlStepX sql(TraceContext ctx, String dbhost, String sql, String param, int elapsed, Throwable thr) {
		int dbhash = 0;
		if (dbhost != null && dbhost.length() > 0) {
			int dbc_hash = HashUtil.hash(dbhost);
			DataTextAgent.dbc(dbc_hash, dbhost);
			dbhash = dbc_hash;
		}
		return sql(ctx, dbhash, sql, param, elapsed, thr);
	}

	/**
	 * The step is returned even when recording fails partway, because every Throwable is caught;
	 * the caller may then get a partly filled step, and the context counters may not have been
	 * updated.
	 */
	public static SqlStepX sql(TraceContext ctx, int dbc_hash, String sql, String param, int elapsed, Throwable thr) {
		SqlStepX step = new SqlStepX();
		try {
			step.dbc = dbc_hash;
			// escapeLiteral supplies the statement hash used for the step and the literal values
			// pulled out of the text, in psql.param.
			ParsedSql psql = TraceSQL.escapeLiteral(sql);
			step.hash = psql.sqlHash;
			// step type code for a database query
			step.xtype = 48;
			if (ConfTrace.trace_sql_param_enabled) {
				// One BYTE accumulates across both parameter lists, so pcrc is a single value
				// covering p1 and p2 together.
				BYTE crc = new BYTE();
				step.p1 = TraceSQL.toParamBytes(psql.param, crc);
				step.p2 = TraceSQL.toParamBytes(param, crc);
				step.pcrc = crc.value;
			}
			step.start_time = ctx.getElapsedTime();
			step.elapsed = elapsed;

			// A thrown exception takes precedence, so a failing query that was also slow is
			// counted once, as the exception, and only this branch updates the context's SQL error
			// stack.
			if (thr != null) {
				ErrorArg arg = new ErrorArg();
				arg.exception = thr;
				arg.message = thr.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(step.hash);
				step.error = StatError.getInstance().addError(arg);
				ctx.handleSqlErrorStack(thr);
			} else if (step.elapsed > ConfTrace.trace_error_sql_time_max) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.slow_sql;
				arg.message = VALVADEX_ERROR.slow_sql.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(step.hash);
				step.error = StatError.getInstance().addError(arg);
			}

			// step.error holds whatever addError returned; a nonzero value marks the call as
			// failed for both the meter and the statistics.
			MeterSQL.getInstance().add(step.dbc, step.elapsed, step.error != 0);

			StatSql.getInstance().addSqlTime(ctx.service_hash, ctx.txid, step.dbc, step.hash, step.elapsed,
					step.error != 0);
			ctx.sql_count++;
			ctx.sql_time += step.elapsed;
			ctx.profile.add(step);
		} catch (Throwable t) {
			// Only the failures seen while logcount is 0 through 4 are printed.
			if (logcount < 5) {
				logcount++;
				Logger.println("Trace SQL", t);
			}
		}
		return step;
	}

	/**
	 * Unlike sql, the raw statement text is hashed and registered as-is, only the caller's param
	 * fills p2, and neither the slow-call check nor the SQL meter and statistics are involved; an
	 * empty statement returns a blank step and leaves the context untouched.
	 */
	public static SqlStepX nosql(TraceContext ctx, String dbconn, String sql, String param, int elapsed, Throwable thr) {
		SqlStepX step = new SqlStepX();
		try {
			if (StringUtil.isEmpty(sql))
				return step;
			if (StringUtil.isNotEmpty(dbconn)) {
				step.dbc = HashUtil.hash(dbconn);
				DataTextAgent.dbc(step.dbc, dbconn);
			}
			step.hash = HashUtil.hash(sql);
			DataTextAgent.SQL.add(step.hash, sql);
			if (ConfTrace.trace_sql_param_enabled && StringUtil.isNotEmpty(param)) {
				BYTE crc = new BYTE();
				step.p2 = TraceSQL.toParamBytes(param, crc);
				step.pcrc = crc.value;
			}
			step.start_time = ctx.getElapsedTime();
			step.elapsed = elapsed;

			if (thr != null) {
				ErrorArg arg = new ErrorArg();
				arg.exception = thr;
				arg.message = thr.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(step.hash);
				step.error = StatError.getInstance().addError(arg);
				ctx.handleSqlErrorStack(thr);
			}

			ctx.sql_count++;
			ctx.sql_time += step.elapsed;
			ctx.profile.add(step);
		} catch (Throwable t) {
			if (logcount < 5) {
				logcount++;
				Logger.println("Trace NOSQL", t);
			}
		}
		return step;
	}

	/**
	 * Records a result-set read as its own step; the too-many-records error goes to statistics
	 * only and is not stored on the step, and any failure is swallowed without logging.
	 */
	public static void fetch(TraceContext ctx, int dbc, int sqlhash, int rs_count, int rs_time) {
		try {
			ResultSetStep p = new ResultSetStep();
			p.dbc = dbc;
			p.sqlhash = sqlhash;
			p.start_time = ctx.getElapsedTime();
			p.fetch = rs_count;
			p.elapsed = rs_time;
			ctx.profile.add(p);
			// With a fetch limit of 10000, reading 10001 rows reports the error and 10000 does
			// not.
			if (rs_count > ConfTrace.trace_error_jdbc_fetch_max) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.too_many_records;
				arg.message = VALVADEX_ERROR.too_many_records.getMessage();
				arg.setTraceCtx(ctx);
				arg.appendSql(sqlhash);
				StatError.getInstance().addError(arg);
			}
			ctx.rs_time += rs_time;
			ctx.rs_count += rs_count;
			MeterSQL.getInstance().addFetch(p.dbc, p.fetch, p.elapsed);
			StatSql.getInstance().addFetch(ctx.service_hash, p.dbc, sqlhash, p.fetch, p.elapsed);
		} catch (Throwable e) {
			// ignore
		}
	}

	static long last_log = System.currentTimeMillis();

	/**
	 * Uses the calling thread's context instead of one passed in; if the thread has none, nothing
	 * is recorded.
	 */
	public static void dbc(String connUrl, int elapsed) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null)
				return;

			DBCStep step = new DBCStep();
			int dbc_hash = HashUtil.hash(connUrl);
			DataTextAgent.dbc(dbc_hash, connUrl);
			step.hash = dbc_hash;
			// The step is added after the connect has finished, so its start is moved back by the
			// connect time: 500 ms into the transaction with a 120 ms connect gives start_time
			// 380.
			step.start_time = ctx.getElapsedTime() - elapsed; // start_time(connect)
			step.elapsed = elapsed;
			ctx.profile.add(step);

		} catch (Throwable t) {
			Logger.println("Trace DB Connection", 10, "dbc open internal error ", t);
		}
	}

}
