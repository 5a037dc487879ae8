package valvadex.agent.trace;

import valvadex.agent.counter.task.ActDef;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.step.SqlStepX;
import valvadex.util.DateUtil;

/**
 * The state of one running transaction, registered in TraceContextManager while it runs. Times are
 * in ms; the elapsed time counts from startTime.
 */
public class TraceContext {
	public long txid;
	public Thread thread;
	public long startTime = DateUtil.currentTime();
	public int currentElapsed;
	public ProfileCollector profile = new ProfileCollector();

	public String service_name;
	public int service_hash;
	public String origin_url;
	public String appctx;
	public boolean addActiveTxListEnabled = true;

	public int remoteIp;
	public String remoteAddr;
	public boolean remoteAddrIPv6;
	public long wclientId;
	public int http_host_hash;
	public String http_host;
	public String http_method;
	public String http_query;
	public String http_content_type;
	public StringBuffer http_url;

	public long start_cpu, start_malloc, start_cpu2, start_malloc2;

	public int sql_count, sql_time, rs_count, dbc_time, httpc_count, httpc_time;
	public long rs_time;
	public SqlStepX sql;
	public SID sid;

	public String httpc_host;
	public int httpc_port, httpc_host_hash, httpc_stime, active_httpc_hash;

	public long mtid, mcaller_txid, mcaller_stepId, mcaller_pcode;
	public int mdepth, mcaller_oid;

	public int trace_active_transaction_yellow_time, trace_active_transaction_red_time;

	public int getElapsedTime() {
		return (int) (DateUtil.currentTime() - startTime);
	}

	/**
	 * What the transaction does now: a running SQL statement, then a running HTTP call, else its
	 * own code (ActDef.STAT_*).
	 */
	public byte getActiveStatus() {
		if (sql != null)
			return ActDef.STAT_SQL;
		if (active_httpc_hash != 0)
			return ActDef.STAT_HTTPC;
		return ActDef.STAT_METHOD;
	}
}
