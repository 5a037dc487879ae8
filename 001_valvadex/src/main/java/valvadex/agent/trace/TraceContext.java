package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.counter.task.ActDef;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;

/**
 * The state of one running transaction, registered in TraceContextManager while it runs. Times are
 * in ms; the elapsed time counts from startTime.
 */
public class TraceContext {
	public long txid;
	/** True once the transaction ended; read from other threads. */
	public volatile boolean closed;
	public Thread thread;
	public long startTime = DateUtil.currentTime();
	public int currentElapsed;
	public ProfileCollector profile = new ProfileCollector();
	/** Active-stack samples taken while the transaction ran. */
	public int profileActive;

	public String service_name;
	public int service_hash;
	public String origin_url;
	public String appctx;
	public boolean addActiveTxListEnabled = true;
	public boolean addActiveTxCounterEnabled = true;
	/** False keeps the transaction in the statistics but never sends its profile. */
	public boolean addMeterServiceEnabled = true;
	public boolean isBackground;
	public boolean isStaticContents;

	/** The first error recorded (ErrorArg.setTraceCtx) and the exception the transaction ended with. */
	public ErrorArg error;
	public Throwable exception;
	public int status;
	public String login;
	/** Id of a custom multi-transaction trace (TraceMain.customTrace). */
	public String custid;
	public String userAgentString;
	/** Hashes of the User-Agent and Referer texts. */
	public int userAgent, referer;
	public MapValue fields;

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

	/** URL and host of the outgoing call running now. */
	public String httpc_url;
	public String httpc_host;
	public int httpc_port, httpc_host_hash, httpc_stime, active_httpc_hash;

	public long mtid, mcaller_txid, mcaller_stepId, mcaller_pcode;
	/** True once it was decided whether this transaction starts a multi-transaction trace of its own. */
	public boolean mtid_build_checked;
	public int mdepth, mcaller_oid, mcaller_okind, mcaller_url_hash;
	public String mcaller_spec;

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

	/** Adds the error as a step: title the exception class, text its message. */
	public void profile(ErrorArg arg) {
		MessageStepX step = new MessageStepX();
		step.start_time = getElapsedTime();
		step.title = arg.exception == null ? "error" : arg.exception.getClass().getName();
		step.desc = arg.message;
		profile.add(step);
	}

	public void setExtraField(String key, Value value) {
		if (fields == null)
			fields = new MapValue();
		fields.put(key, value);
	}

	public Value getExtraField(String key) {
		return fields == null ? null : fields.get(key);
	}

	private static String poid;

	/** This agent's "pcode,okind,oid", sent to the callee in the multi-transaction POID header. */
	public static String transferPOID() {
		if (poid == null)
			updatePOID();
		return poid;
	}

	/** Builds the POID text again, as the project code, kind or object id may have changed. */
	public static void updatePOID() {
		poid = Configure.PCODE + "," + Configure.getInstance().OKIND + "," + Configure.OID;
	}

	/** "spec,url": this agent's mtrace_spec and the transaction's URL (at most mtrace_send_url_length chars). */
	public String transferSPEC_URL1() {
		String url = service_name == null ? "" : service_name;
		if (url.length() > ConfMTrace.mtrace_send_url_length)
			url = url.substring(0, ConfMTrace.mtrace_send_url_length);
		return ConfMTrace.mtrace_spec + "," + url;
	}

	/** "mtid,mdepth,txid,stepId": the multi-transaction id, this depth, this transaction and the calling step. */
	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + mdepth + "," + txid + "," + stepId;
	}

	/** W3C traceparent "00-<mtid as trace-id>-<stepId as parent-id>-01", or null without an mtid. */
	public String trasferMTID_TRACEPARENT(long stepId) {
		if (mtid == 0)
			return null;
		return String.format("00-%032x-%016x-01", mtid, stepId);
	}
}
