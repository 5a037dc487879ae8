package valvadex.agent.trace.sql;

import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfDBC;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.pii.PiiMask;
import valvadex.agent.proxy.SqlTraceFactory;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.BuildPos;
import valvadex.agent.trace.ConPool;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.ParsedSql;
import valvadex.agent.trace.ResultStat;
import valvadex.agent.trace.SqlParameter;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.pstmt.ReflectPstmtProxy;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.DBCStep;
import valvadex.lang.step.MethodStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyMap;

/**
 * Entry points of the JDBC tracing, called by the statement wrappers and the JDBC hooks. No
 * java.sql type appears here: from Java 9 on the JDBC side lives behind isql. A start returns the
 * LocalContext (or null when nothing is traced) that its end takes.
 */
public class TraceSQL {
	/** The driver-specific helper; SqlTraceFactory.create(loader) supplies it once JDBC tracing starts. */
	public static ISqlTrace isql;
	/** The statement whose parameters setParam records on this thread (set by prepare). */
	private static ThreadLocal<SqlParameter> current = new ThreadLocal<SqlParameter>();

	/**
	 * Created once, from the class loader of the first JDBC object seen. Later objects reuse it
	 * whatever their loader.
	 */
	static ISqlTrace isql(Object jdbcObject) {
		if (isql == null)
			isql = SqlTraceFactory.create(jdbcObject.getClass().getClassLoader());
		return isql;
	}

	public static Object start(Object stmt, String sql) {
		return start(stmt, sql, null, null);
	}

	public static Object start(Object stmt, SqlParameter p) {
		// Without a SqlParameter, the SQL text is read from the driver object instead.
		if (p == null)
			return start(stmt);
		return start(stmt, p.sql, p, p.toString());
	}

	/** A prepared statement without a parameter field: its SQL is read from the driver object. */
	public static Object start(Object stmt) {
		return start(stmt, ReflectPstmtProxy.getSql(stmt), null, null);
	}

	/**
	 * Nothing is traced without a running context, on a sampled-out one, while DBSidUtil runs its
	 * own query, or while another statement of the context runs (a wrapper over a hooked driver).
	 * SQL of a context that already ended runs in a transaction of its own (detached SQL tx).
	 */
	private static Object start(Object stmt, String sql, SqlParameter p, String param) {
		// Kept outside the try so that a failure after startTx still ends the detached transaction
		// in the catch.
		TraceContext detachedTx = null;
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// ctx.sql stays set from here until end, so a statement started while another is in
			// flight is not traced.
			if (ctx == null || ctx.isFake() || ctx.jdbc_stmt_loading_sid || ctx.sql != null)
				return null;
			// Read before the detached check because the detached service name is built from this
			// hash.
			int dbc = isql(stmt).getUrlHashFromStatement(stmt);
			boolean detached = TraceSQLHelper.isContextDetached(ctx);
			if (detached) {
				ctx = TxTrace.startTx(TraceSQLHelper.buildDetachedSqlServiceName(ctx, dbc, sql));
				if (ctx == null || ctx.isFake())
					return null;
				detachedTx = ctx;
			}
			SqlStepX step = new SqlStepX();
			step.start_time = ctx.getElapsedTime();
			step.dbc = dbc;
			step.xtype = 48;
			ParsedSql psql = p == null ? null : p.parsed;
			// The parse is cached on the SqlParameter, so re-executing a prepared statement reuses
			// it. Plain statements are parsed on every start.
			if (psql == null) {
				psql = escapeLiteral(sql);
				if (p != null)
					p.parsed = psql;
			}
			step.hash = psql.sqlHash;
			if (ConfTrace.trace_sql_param_enabled) {
				BYTE crc = new BYTE();
				step.p1 = toParamBytes(PiiMask.parseSqlP1(step.hash, psql.param), crc);
				step.p2 = toParamBytes(PiiMask.parseSqlP2(step.hash, param), crc);
				step.pcrc = crc.value;
			}
			if (ConfDBC.dbc_sid_stmt_enabled && ctx.sid != null) {
				step.sid = ctx.sid.sid;
				step.serial = ctx.sid.serial;
				step.inst = ctx.sid.inst;
			}
			BuildPos.profileSqlPos(step, sql);
			// ctx.sql and sqlText are cleared again in end. executed_dbc and executed_sqlhash stay
			// for updateCount.
			ctx.sql = step;
			ctx.sqlText = sql;
			ctx.executed_dbc = step.dbc;
			ctx.executed_sqlhash = step.hash;
			ctx.rs_hooked = false;
			LocalContext lctx = new LocalContext(ctx, step);
			// Tells end to finish the detached transaction together with the step.
			lctx.service = detached;
			return lctx;
		} catch (Throwable t) {
			Logger.println("TR-SQL-START", 10, "sql start", t);
			if (detachedTx != null)
				TxTrace.endTx(detachedTx, null);
			return null;
		}
	}

	/** Adds the step with its errors and counters; a detached SQL tx is ended with it. */
	public static void end(Object stat, Throwable thr) {
		// A null stat means start traced nothing, so every end variant does nothing for it.
		if (stat == null)
			return;
		LocalContext lctx = (LocalContext) stat;
		TraceContext ctx = lctx.context;
		SqlStepX step = (SqlStepX) lctx.step;
		step.elapsed = ctx.getElapsedTime() - step.start_time;
		ctx.sql = null;
		if (lctx.service) {
			TraceSQLHelper.addSqlStepAndEnd(ctx, step, thr);
		} else {
			try {
				TraceSQLHelper.addSqlStep(ctx, step, thr);
			} catch (Throwable t) {
				Logger.println("TR-SQL-END", 30, "sql end", t);
			}
		}
		// Cleared only after the step is added, because the error alert in addSqlStep reads
		// ctx.sqlText.
		ctx.sqlText = null;
	}

	public static boolean execute(boolean r, Object stat) {
		end(stat, null);
		return r;
	}

	public static Object executeQuery(Object rs, Object stat) {
		end(stat, null);
		return rs;
	}

	public static int executeUpdate(int r, Object stat) {
		end(stat, null);
		addUpdate(stat, r);
		return r;
	}

	/**
	 * Negative entries, such as JDBC's SUCCESS_NO_INFO (-2) and EXECUTE_FAILED (-3), are skipped.
	 * For example, {3, -2, 5} adds 8 rows.
	 */
	public static int[] executeBatch(int[] r, Object stat) {
		end(stat, null);
		if (r != null) {
			int sum = 0;
			for (int i = 0; i < r.length; i++)
				if (r[i] > 0)
					sum += r[i];
			addUpdate(stat, sum);
		}
		return r;
	}

	public static long[] executeBatchInternal(long[] r, Object stat) {
		end(stat, null);
		if (r != null) {
			long sum = 0;
			for (int i = 0; i < r.length; i++)
				if (r[i] > 0)
					sum += r[i];
			// The long total is capped at Integer.MAX_VALUE before it is narrowed to int.
			addUpdate(stat, (int) Math.min(sum, Integer.MAX_VALUE));
		}
		return r;
	}

	private static void addUpdate(Object stat, int rows) {
		// Zero or negative counts are not recorded.
		if (stat == null || rows <= 0)
			return;
		LocalContext lctx = (LocalContext) stat;
		SqlStepX step = (SqlStepX) lctx.step;
		StatSql.getInstance().addUpdate(lctx.context.service_hash, step.dbc, step.hash, rows);
	}

	/** getUpdateCount after execute(): rows changed by the statement the context ran last. */
	public static int updateCount(int n, Object stmt) {
		// Only positive counts are added, under the statement the context recorded last.
		if (n > 0) {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null && ctx.executed_sqlhash != 0)
				StatSql.getInstance().addUpdate(ctx.service_hash, ctx.executed_dbc, ctx.executed_sqlhash, n);
		}
		return n;
	}

	/** A statement object was made: setParam no longer goes to the one made before. */
	public static void stmtInit(Object stmt) {
		current.set(null);
	}

	public static void prepare(Object stmt, SqlParameter p, String sql) {
		if (p == null)
			return;
		p.setSql(sql);
		// Values from a previous execution are dropped before the statement becomes current.
		p.clear();
		current.set(p);
	}

	public static void set(SqlParameter p, int index, String value) {
		// A null value is stored as bare null and any other string in single quotes. For example,
		// ab becomes 'ab'.
		p.put(index, value == null ? "null" : "'" + value + "'");
	}

	public static void set(SqlParameter p, int index, Object value) {
		if (value == null || value instanceof String)
			set(p, index, (String) value);
		else if (value instanceof byte[])
			p.put(index, "[bytes]");
		else {
			// the application's own toString runs inside its setObject: its failure stays with the agent
			try {
				p.put(index, value.toString());
			} catch (Throwable t) {
				p.put(index, "?");
			}
		}
	}

	public static void clear(Object stmt, SqlParameter p) {
		p.clear();
	}

	public static void setParam(int index, String value) {
		SqlParameter p = current.get();
		if (p != null)
			set(p, index, value);
	}

	public static void setParam(int index, Object value) {
		SqlParameter p = current.get();
		if (p != null)
			set(p, index, value);
	}

	/**
	 * The primitive overloads go through put, which ignores the value when no statement is current
	 * on this thread.
	 */
	public static void setParam(int index, boolean value) {
		put(index, String.valueOf(value));
	}

	public static void setParam(int index, int value) {
		put(index, String.valueOf(value));
	}

	public static void setParam(int index, float value) {
		put(index, String.valueOf(value));
	}

	public static void setParam(int index, long value) {
		put(index, String.valueOf(value));
	}

	public static void setParam(int index, double value) {
		put(index, String.valueOf(value));
	}

	private static void put(int index, String text) {
		SqlParameter p = current.get();
		if (p != null)
			p.put(index, text);
	}

	/**
	 * Takes the literals out of the SQL text: a quoted string ('' inside it included) and a number
	 * that does not end a name or a :bind become '?'; comments and "quoted names" stay. The text
	 * left is registered under its hash.
	 */
	public static ParsedSql escapeLiteral(String sql) {
		ParsedSql ps = new ParsedSql();
		if (sql == null)
			return ps;
		int n = sql.length();
		StringBuilder out = new StringBuilder(n);
		StringBuilder param = null;
		int i = 0;
		// For example, "select * from t where id = 10 and n = 'a''b'" becomes "select * from t
		// where id = ? and n = ?" with param "10,'a''b'".
		while (i < n) {
			char c = sql.charAt(i);
			// At the last character next is 0, so no two-character comment start can match.
			char next = i + 1 < n ? sql.charAt(i + 1) : 0;
			int j;
			if (c == '\'') {
				j = i + 1;
				while (j < n) {
					if (sql.charAt(j) == '\'') {
						if (j + 1 < n && sql.charAt(j + 1) == '\'') {
							j += 2;
							continue;
						}
						break;
					}
					j++;
				}
				// An unterminated quote takes the rest of the text.
				j = Math.min(j + 1, n);
			} else if (Character.isDigit(c) && (i == 0 || !isNamePart(sql.charAt(i - 1)))) {
				j = i;
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '.'))
					j++;
			} else {
				if (c == '-' && next == '-')
					j = end(sql, i + 2, "\n");
				else if (c == '/' && next == '*')
					j = end(sql, i + 2, "*/");
				else if (c == '"')
					j = end(sql, i + 1, "\"");
				else
					j = i + 1;
				out.append(sql, i, j);
				i = j;
				continue;
			}
			// Literals are joined by commas in the order found.
			param = param == null ? new StringBuilder() : param.append(',');
			param.append(sql, i, j);
			out.append('?');
			i = j;
		}
		String text = out.toString();
		ps.sqlHash = HashUtil.hash(text);
		DataTextAgent.SQL.add(ps.sqlHash, text);
		ps.param = param == null ? null : param.toString();
		return ps;
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == ':' || c == '@';
	}

	private static int end(String s, int from, String mark) {
		int x = s.indexOf(mark, from);
		// Without the closing mark, the span runs to the end of the text.
		return x < 0 ? s.length() : x + mark.length();
	}

	/** The parameter text as UTF-8, encrypted by ParamSecurity; crc runs on over p1 and p2. */
	public static byte[] toParamBytes(String p, BYTE crc) {
		// Null or empty text gives null and leaves crc unchanged.
		if (p == null || p.length() == 0)
			return null;
		try {
			return ParamSecurity.encrypt(p.getBytes("UTF-8"), crc);
		} catch (Exception e) {
			return null;
		}
	}

	/** DriverManager.getConnection: the time to connect becomes a DBCStep of the running tx. */
	public static Object drmOpenStart(String url) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.isFake() || url == null)
			return null;
		DBCStep step = new DBCStep();
		step.hash = HashUtil.hash(url);
		DataTextAgent.dbc(step.hash, url);
		step.start_time = ctx.getElapsedTime();
		return new LocalContext(ctx, step);
	}

	/**
	 * The connection is kept as unclosed (with the opening stack, under debug_dbc_stack_enabled)
	 * until DetectSimpleConnection closes it, gives its session id to the tx (dbc_sid_enabled), and
	 * comes back wrapped in DetectSimpleConnection.
	 */
	public static Object drmOpenEnd(Object conn, Object stat) {
		if (stat == null || conn == null)
			return conn;
		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;
			DBCStep step = (DBCStep) lctx.step;
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			// The third addDBC argument is false here and true in the failure variant below.
			ctx.profile.add(step);
			ctx.dbc_time += step.elapsed;
			MeterSQL.getInstance().addDBC(step.hash, step.elapsed, false);
			ISqlTrace t = isql(conn);
			if (ConfDebug.debug_dbc_stack_enabled) {
				if (ctx.unclosedConnMap == null)
					ctx.unclosedConnMap = new IntKeyMap<StackTraceElement[]>();
				// Keyed by getHashKey, the same key dbcCloseStart removes it by.
				ctx.unclosedConnMap.put(t.getHashKey(conn), Thread.currentThread().getStackTrace());
			}
			if (ConfDBC.dbc_sid_enabled)
				ctx.sid = t.getConnectionSid(conn);
			return t.wrapConnection(conn, step.hash, ctx.service_hash);
		} catch (Throwable t) {
			Logger.println("TR-SQL-DBC", 10, "dbc open", t);
			return conn;
		}
	}

	public static void drmOpenEnd(Object stat, Throwable thr) {
		if (stat == null)
			return;
		LocalContext lctx = (LocalContext) stat;
		DBCStep step = (DBCStep) lctx.step;
		step.elapsed = lctx.context.getElapsedTime() - step.start_time;
		lctx.context.profile.add(step);
		lctx.context.dbc_time += step.elapsed;
		MeterSQL.getInstance().addDBC(step.hash, step.elapsed, true);
	}

	/** A pool's getConnection (DbcOpenCV): as drmOpenStart, the step named by the pool class until the connection is known. */
	public static Object dbcOpenStart(Object pool) {
		// The pool is registered even when no context is running.
		ConPool.register(pool);
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.isFake())
			return null;
		String name = pool.getClass().getName();
		DBCStep step = new DBCStep();
		step.hash = HashUtil.hash(name);
		DataTextAgent.dbc(step.hash, name);
		step.start_time = ctx.getElapsedTime();
		return new LocalContext(ctx, step);
	}

	/** The step takes the hash of the connection URL (with the pool class), then as drmOpenEnd. */
	public static Object dbcOpenEnd(Object conn, Object pool, Object stat) {
		if (stat == null || conn == null)
			return conn;
		try {
			// A failure here keeps the pool-class hash and still goes on to drmOpenEnd.
			int hash = isql(conn).getURLHashFromConnection(pool.getClass().getName(), conn);
			if (hash != 0)
				((DBCStep) ((LocalContext) stat).step).hash = hash;
		} catch (Throwable t) {
			Logger.println("TR-SQL-DBC", 10, "dbc open url", t);
		}
		return drmOpenEnd(conn, stat);
	}

	public static void dbcOpenEnd(Object stat, Throwable thr) {
		drmOpenEnd(stat, thr);
	}

	/** ResultSet.next of a hooked driver (ResultSetCV): counts the row into the ResultStat of the result set. */
	public static boolean rsNext(boolean hasRow, ResultStat stat) {
		if (stat != null)
			stat.next(hasRow);
		return hasRow;
	}

	/** ResultSet.close of a hooked driver: the fetch is reported once. */
	public static void rsClose(ResultStat stat) {
		if (stat != null)
			stat.close();
	}

	/** Connection.close of a wrapped connection, as a method step named by its class (hash/name). */
	public static Object dbcCloseStart(int hash, String name, Object conn) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.isFake())
			return null;
		DataTextAgent.METHOD.add(hash, name);
		MethodStepX step = new MethodStepX();
		step.hash = hash;
		step.start_time = ctx.getElapsedTime();
		LocalContext lctx = new LocalContext(ctx, step);
		if (ctx.unclosedConnMap != null)
			ctx.unclosedConnMap.remove(isql(conn).getHashKey(conn));
		return lctx;
	}

	public static void dbcCloseEnd(Object stat, Throwable thr) {
		if (stat == null)
			return;
		LocalContext lctx = (LocalContext) stat;
		MethodStepX step = (MethodStepX) lctx.step;
		step.elapsed = lctx.context.getElapsedTime() - step.start_time;
		// The failure text is kept on the step, and the step is added either way.
		if (thr != null)
			step.exception = thr.toString();
		lctx.context.profile.add(step);
	}
}
