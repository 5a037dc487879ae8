/*
 * Builds snapshots of in-flight transactions from TraceContextManager. getActiveTxList returns a
 * column-oriented map with one list per field, where the same index across the lists describes one
 * transaction. ctxToMap produces a detailed map for a single transaction, including its stack, and
 * getCallStackOnly returns only the stack. CPU time and allocation are read from the owning thread
 * through SysJMX at call time, relative to start values kept in the context.
 */
package valvadex.agent.control;

import java.util.Comparator;
import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.DBType;
import valvadex.lang.ThreadStateEnum;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.CompareUtil;
import valvadex.util.DateUtil;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SysJMX;

public class ActiveTx {
	static Configure conf = Configure.getInstance();

	/**
	 * mintime drops transactions that have been running for less than it, maxcount caps the rows
	 * (zero or negative means no cap), and a non-empty appctx keeps only contexts whose appctx is
	 * equal. http_query and appCtx are filled only conditionally, so they can hold fewer entries
	 * than the other columns.
	 */
	public static MapValue getActiveTxList(int mintime, int maxcount, String appctx) {
		MapValue out = new MapValue();
		ListValue time = out.newList("time");

		ListValue tx_hash = out.newList("tx_hash");
		ListValue tx_name = out.newList("tx_name");
		ListValue txid = out.newList("txid");
		ListValue profile = out.newList("profile");
		ListValue ip = out.newList("ip");
		ListValue domain = out.newList("domain");
		ListValue userid = out.newList("userid");
		ListValue wclientId = out.newList("wclientId");
		ListValue elapsed = out.newList("elapsed");
		ListValue cputime = out.newList("cputime");
		ListValue malloc = out.newList("malloc");

		ListValue sqlCount = out.newList("sqlCount");
		ListValue sqlTime = out.newList("sqlTime");
		ListValue fetchCount = out.newList("fetchCount");
		ListValue fetchTime = out.newList("fetchTime");
		ListValue dbcTime = out.newList("dbcTime");
		ListValue httpcCount = out.newList("httpcCount");
		ListValue httpcTime = out.newList("httpcTime");
		ListValue threadId = out.newList("threadId");
		ListValue act_sql = out.newList("act_sql");
		ListValue act_httpc = out.newList("act_httpc");
		ListValue act_elapsed = out.newList("act_elapsed");
		ListValue act_target = out.newList("act_target");
		ListValue act_port = out.newList("act_port");
		ListValue act_status = out.newList("act_status");
		ListValue act_yellow_time = out.newList("act_yellow_time");
		ListValue act_red_time = out.newList("act_red_time");
		ListValue http_query = out.newList("http_query");

		ListValue appCtx = out.newList("appCtx");

		long currentTime = DateUtil.currentTime();

		if (maxcount <= 0) {
			maxcount = Integer.MAX_VALUE;
		}

		Enumeration<TraceContext> en = null;
		// The sorted list is used only when maxcount exceeds the number of live contexts;
		// otherwise contexts arrive in the manager's own enumeration order.
		if (maxcount > TraceContextManager.size()) {
			LongKeyLinkedMap<TraceContext> m = TraceContextManager.getContextList();
			// longest-running first, then by txid
			m.sortOut(new Comparator<LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext>>() {
				public int compare(LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext> o1,
						LongKeyLinkedMap.LongKeyLinkedEntry<TraceContext> o2) {
					// Arguments are swapped for descending elapsed time, so 900 comes before 300;
					// ties fall back to ascending txid.
					int x = CompareUtil.compareTo(o2.getValue().currentElapsed, o1.getValue().currentElapsed);
					if (x != 0) {
						return x;
					}
					return CompareUtil.compareTo(o1.getValue().txid, o2.getValue().txid);
				}
			});
			en = m.values();
		} else {
			en = TraceContextManager.getContextEnumeration();
		}

		boolean hasAppCtx = StringUtil.isNotEmpty(appctx);
		while (en.hasMoreElements()) {
			TraceContext ctx = en.nextElement();
			if (ctx == null)
				continue;

			int respTime = ctx.getElapsedTime();
			if (respTime < mintime) {
				continue;
			}
			if (hasAppCtx) {
				if (!appctx.equals(ctx.appctx)) {
					continue;
				}
			}
			// Contexts with addActiveTxListEnabled off are skipped even when they pass the time
			// and appctx filters.
			if (ctx.addActiveTxListEnabled == false) {
				continue;
			}

			time.add(currentTime);

			tx_hash.add(ctx.service_hash);
			if (conf.actx_origin_url_enabled && ctx.origin_url != null) {
				tx_name.add(ctx.origin_url);
			} else {
				tx_name.add(ctx.service_name);
			}
			txid.add(ctx.txid);
			profile.add(ctx.txid);
			ip.add(ctx.remoteIp);
			domain.add(ctx.http_host_hash);
			userid.add(ctx.wclientId);
			wclientId.add(ctx.wclientId);

			elapsed.add(respTime);
			// With a recorded start_cpu the value is the delta since then. Otherwise the first
			// call stores a baseline in start_cpu2 and reports 0, and later calls report the delta
			// from that baseline, so a baseline of 1000000 and a current value of 1500000 gives
			// 500000.
			if (ctx.start_cpu > 0) {
				cputime.add((int) (SysJMX.getThreadCpuTime(ctx.thread.getId()) - ctx.start_cpu));
			} else if (ctx.start_cpu2 == 0) {
				ctx.start_cpu2 = SysJMX.getThreadCpuTime(ctx.thread.getId());
				cputime.add(0);
			} else {
				cputime.add((int) (SysJMX.getThreadCpuTime(ctx.thread.getId()) - ctx.start_cpu2));
			}
			// Allocated bytes follow the same baseline scheme as CPU time, but the value stays a
			// long.
			if (ctx.start_malloc > 0) {
				malloc.add(SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);
			} else if (ctx.start_malloc2 == 0) {
				ctx.start_malloc2 = SysJMX.getThreadAllocBytes(ctx.thread.getId());
				malloc.add(0);
			} else {
				malloc.add(SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc2);
			}

			sqlCount.add(ctx.sql_count);
			sqlTime.add(ctx.sql_time);
			fetchCount.add(ctx.rs_count);
			fetchTime.add(ctx.rs_time);
			dbcTime.add(ctx.dbc_time);
			httpcCount.add(ctx.httpc_count);
			httpcTime.add(ctx.httpc_time);
			threadId.add(ctx.thread == null ? 0 : ctx.thread.getId());
			act_status.add(ctx.getActiveStatus());

			SqlStepX sql = ctx.sql;
			// An active SQL step takes priority for the act_* columns; otherwise they describe the
			// outbound HTTP call. For example, respTime 5000 and sql.start_time 3200 give
			// act_elapsed 1800, and with no active HTTP hash act_elapsed is 0.
			if (sql != null) {
				act_sql.add(sql.hash);
				act_httpc.add(0);
				act_elapsed.add(respTime - sql.start_time);
				act_target.add(sql.dbc);
				act_port.add(0);
			} else {
				act_sql.add(0);
				act_httpc.add(ctx.active_httpc_hash);
				act_elapsed.add(ctx.active_httpc_hash == 0 ? 0 : (respTime - ctx.httpc_stime));
				act_target.add(ctx.httpc_host_hash);
				act_port.add(ctx.httpc_port);
			}

			act_yellow_time.add(ctx.trace_active_transaction_yellow_time);
			act_red_time.add(ctx.trace_active_transaction_red_time);
			if (conf.active_http_query_enabled) {
				http_query.add(StringUtil.limiting(ctx.http_query, conf.http_query_max_length));
			}
			if (StringUtil.isNotEmpty(ctx.appctx)) {
				appCtx.add(ctx.appctx);
			}

			// time gets exactly one entry per kept row, so its size is the row count that is
			// checked against maxcount.
			if (time.size() >= maxcount) {
				break;
			}
		}
		return out;
	}

	/**
	 * Returns an empty map when no context exists for txid.
	 */
	public static MapValue getActiveTxDetail(long txid) {
		MapValue out = new MapValue();
		TraceContext ctx = TraceContextManager.getContext(txid);
		if (ctx != null) {
			ctxToMap(out, ctx);
		}
		return out;
	}

	/**
	 * Fills the given map in place and returns it. IPv6 clients report the full remoteAddr as ip.
	 * Without a start baseline, the thread's raw totals are sent under cputime_thread and
	 * malloc_thread instead of the delta keys.
	 */
	static MapValue ctxToMap(MapValue out, TraceContext ctx) {
		out.put("time", DateUtil.now());

		out.put("tx_hash", ctx.service_hash);
		if (conf.actx_origin_url_enabled && ctx.origin_url != null) {
			out.put("tx_name", ctx.origin_url);
		} else {
			out.put("tx_name", ctx.service_name);
		}
		out.put("profile", ctx.txid);
		out.put("txid", ctx.txid);
		if (ctx.remoteAddrIPv6) {
			out.put("ip", ctx.remoteAddr);
		} else {
			out.put("ip", ctx.remoteIp);
		}
		out.put("userid", ctx.wclientId);
		out.put("wclientId", ctx.wclientId);

		out.put("elapsed", ctx.getElapsedTime());
		if (ctx.start_cpu > 0) {
			out.put("cputime", (int) (SysJMX.getThreadCpuTime(ctx.thread.getId()) - ctx.start_cpu));
		} else {
			out.put("cputime_thread", SysJMX.getThreadCpuTime(ctx.thread.getId()));
		}
		if (ctx.start_malloc > 0) {
			out.put("malloc", SysJMX.getThreadAllocBytes(ctx.thread.getId()) - ctx.start_malloc);
		} else {
			out.put("malloc_thread", SysJMX.getThreadAllocBytes(ctx.thread.getId()));
		}

		out.put("sqlCount", ctx.sql_count);
		out.put("sqlTime", ctx.sql_time);
		out.put("fetchCount", ctx.rs_count);
		out.put("fetchTime", ctx.rs_time);
		out.put("dbcTime", ctx.dbc_time);
		out.put("httpcCount", ctx.httpc_count);
		out.put("httpcTime", ctx.httpc_time);
		if (ctx.thread != null) {
			out.put("threadId", ctx.thread.getId());
			out.put("threadStateName", ctx.thread.getState().name());
			out.put("threadStat", ThreadStateEnum.getState(ctx.thread));
		}

		if (ctx.http_host != null) {
			out.put("httpHost", ctx.http_host);
		}
		if (ctx.http_content_type != null) {
			out.put("httpContentType", ctx.http_content_type);
		}
		if (ctx.http_url != null) {
			out.put("httpURL", ctx.http_url.toString());
		}

		out.put("act_status", ctx.getActiveStatus());
		SqlStepX sql = ctx.sql;
		if (sql != null) {
			// dbtype and sid are added only for a nonzero sid, and inst and serial only for a
			// nonzero serial; dbtype is "none" when the context has no SID.
			if (sql.sid != 0) {
				String dbtype = ctx.sid == null ? "none" : DBType.getString(ctx.sid.dbtype);
				out.put("dbtype", dbtype);
				out.put("sid", sql.sid);
			}
			if (sql.serial != 0) {
				out.put("inst", sql.inst);
				out.put("serial", sql.serial);
			}
			out.put("act_dbc", sql.dbc);
			out.put("act_sql", sql.hash);
			if (sql.p1 != null) {
				out.put("act_sql_p1", new BlobValue(sql.p1));
			}
			if (sql.p2 != null) {
				out.put("act_sql_p2", new BlobValue(sql.p2));
			}
			// act_elapsed is clamped at 0; if an HTTP call is also active, the HTTP block below
			// writes act_elapsed again afterwards.
			int tm = ctx.getElapsedTime() - sql.start_time;
			out.put("act_elapsed", tm < 0 ? 0 : tm);
			out.put("act_sql_pcrc", ParamSecurity.keyHash);
		}
		if (ctx.active_httpc_hash != 0) {
			out.put("act_httpc", ctx.active_httpc_hash);
			out.put("act_httpc_host", ctx.httpc_host);
			out.put("act_httpc_port", ctx.httpc_port);
			int tm = ctx.getElapsedTime() - ctx.httpc_stime;
			out.put("act_elapsed", tm < 0 ? 0 : tm);
		}
		out.put("method", ctx.http_method);

		if (ctx.mcaller_pcode != 0) {
			out.put("mcaller_pcode", ctx.mcaller_pcode);
			out.put("mcaller_oid", ctx.mcaller_oid);
		}
		if (ctx.mtid != 0) {
			out.put("mtid", ctx.mtid);
			out.put("mdepth", ctx.mdepth);
			out.put("mcaller", ctx.mcaller_txid);
			out.put("mcaller_step", ctx.mcaller_stepId);
		}

		out.put("act_yellow_time", ctx.trace_active_transaction_yellow_time);
		out.put("act_red_time", ctx.trace_active_transaction_red_time);

		StackTraceElement[] se = ctx.thread.getStackTrace();
		// The callstack key is added only when the thread reports more than one frame.
		if (se != null && se.length > 1) {
			ListValue stack = new ListValue();
			for (int i = 0; i < se.length; i++) {
				stack.add(se[i].toString());
			}
			out.put("callstack", stack);
		}

		out.put("http_query", ctx.http_query);

		if (ctx.appctx != null) {
			out.put("appCtx", ctx.appctx);
		}
		return out;
	}

	public static Value getCallStackOnly(long txid) {
		TraceContext ctx = TraceContextManager.getContext(txid);
		if (ctx != null) {
			// Returns null unless the context exists, carries the same txid, has a thread, and
			// that thread shows more than one frame.
			if (ctx.txid == txid && ctx.thread != null) {
				StackTraceElement[] se = ctx.thread.getStackTrace();
				if (se != null && se.length > 1) {
					ListValue stack = new ListValue();
					for (int i = 0; i < se.length; i++) {
						stack.add(se[i].toString());
					}
					return stack;
				}
			}
		}
		return null;
	}
}
