package valvadex.agent.trace;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.counter.task.ActDef;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.trace.body.BodyBuffer;
import valvadex.agent.trace.sql.SID;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.step.SqlStepX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.KeyGen;
import valvadex.util.ThreadUtil;

/**
 * The state of one running transaction, registered in TraceContextManager while it runs. Times are
 * in ms; the elapsed time counts from startTime.
 */
public class TraceContext {
	public long txid;
	/** True once the transaction ended; read from other threads. */
	public volatile boolean closed;
	public Thread thread;
	/** Id of the thread an executor task runs this context on; set by the executor wrappers. */
	public long threadId;
	/**
	 * Set when the context is made; resetStartTime moves it.
	 */
	public long startTime = DateUtil.currentTime();
	public int currentElapsed;
	/**
	 * The collector holds this context and reads txid when it sends a chunk, so txid must be set
	 * before the first STEP_MAX steps.
	 */
	public ProfileCollector profile = new ProfileCollector(this);
	/** Active-stack samples taken while the transaction ran. */
	public int profileActive;
	/** ConfTrace._trace_collecting_mode at the start of the transaction. */
	public int collectingMode;
	/** The transaction that started this child (TxChild), else null. */
	public TraceContext parent;
	/** Set by the end: end time and elapsed ms, read by the request log. */
	public long endTime;
	public int elapsed;
	/** True once an error stack step was added; only the first error gets one. */
	public boolean hasErrorStack;
	public int method_count, method_time, reactor_exec_count;
	/** Stacks of connections and statements opened and not closed yet, by identity hash. */
	public IntKeyMap<StackTraceElement[]> unclosedConnMap, unclosedStmtMap;
	public int customLeak;
	public HttpLog reqlog;
	/** The HTTP request and response of the transaction; endHttpTx reads the status and hands both to the end plug-in. */
	public Request request;
	public Response response;
	/** HTTP bodies captured by the body wrappers; committed as steps at the end of the transaction. */
	public BodyBuffer requestBodyBuffer, responseBodyBuffer;
	public boolean responseOutputWrapped;

	public TraceContext() {
	}

	public TraceContext(int collectingMode) {
		this.collectingMode = collectingMode;
	}

	/**
	 * Shared by every untraced transaction, so nothing specific to one transaction belongs on it.
	 */
	private static final TraceContext FAKE = new TraceContext();

	/** The shared context handed out for a transaction that sampling leaves untraced. */
	public static TraceContext sampling() {
		return FAKE;
	}

	public boolean isFake() {
		// Identity, not state: only the shared instance is fake.
		return this == FAKE;
	}

	/** True while ctx runs: a new transaction must not start on top of it. */
	public static boolean isActivated(TraceContext ctx) {
		return ctx != null && !ctx.closed;
	}

	public static boolean isNullOrClosed(TraceContext ctx) {
		return ctx == null || ctx.closed;
	}

	public void close() {
		// Only sets the flag; the collected state stays for the end to read.
		closed = true;
	}

	/** Drops what the sent profile no longer needs, so a context still referenced holds little. */
	public void reset() {
		// A new collector, so the steps, split count and last chunk sent all start over.
		profile = new ProfileCollector(this);
		fields = null;
		reqlog = null;
		request = null;
		sql = null;
		unclosedConnMap = null;
		unclosedStmtMap = null;
	}

	public void resetStartTime() {
		startTime = DateUtil.currentTime();
	}

	/** Starts the clock so that the elapsed time is offset now (a child on its parent's timeline). */
	public void resetStartTime(int offset) {
		// E.g. an offset of 250 makes getElapsedTime read 250 right away.
		startTime = DateUtil.currentTime() - offset;
	}

	public MapValue extraFields() {
		// Made on first write; getExtraField gives null without creating it.
		if (fields == null)
			fields = new MapValue();
		return fields;
	}

	/** The exception that ends the transaction; it replaces an earlier one only with trace_exception_overwrite_enabled. */
	public void handleEndTxErrorStack(Throwable thr) {
		if (thr == null)
			return;
		// Kept in the form ExceptionUnwrapper.represent gives, as in the other handlers.
		thr = ExceptionUnwrapper.represent(thr);
		if (exception == null || ConfTrace.trace_exception_overwrite_enabled)
			exception = thr;
		// The stack step is added even when an earlier exception is kept, but only once per
		// transaction.
		addErrorStack(thr);
	}

	/**
	 * A failed SQL statement: kept as the transaction's exception only if it has none yet. Its step
	 * is the ErrorArg's (setTraceCtx), so no stack step is added.
	 */
	public void handleSqlErrorStack(Throwable thr) {
		// Leaves hasErrorStack alone, so a later method or end error still gets its stack step.
		if (thr != null && exception == null)
			exception = ExceptionUnwrapper.represent(thr);
	}

	/** An exception of a traced method: it becomes the transaction's exception if it has none yet. */
	public void handleMethodErrorStack(Throwable thr) {
		if (thr == null)
			return;
		thr = ExceptionUnwrapper.represent(thr);
		if (exception == null)
			exception = thr;
		addErrorStack(thr);
	}

	private void addErrorStack(Throwable thr) {
		if (hasErrorStack)
			return;
		hasErrorStack = true;
		profile(thr, Configure.getInstance().trace_error_callstack_depth);
	}

	/** Adds a step with the exception and at most depth frames of its stack. */
	public void profile(Throwable t, int depth) {
		MessageStepX step = new MessageStepX();
		// Elapsed ms at the moment the step is added.
		step.start_time = getElapsedTime();
		step.title = t.getClass().getName();
		StringBuffer sb = new StringBuffer();
		ThreadUtil.getStackTrace(sb, t, depth);
		step.desc = sb.toString();
		profile.add(step);
	}

	/** Starts a custom multi-transaction trace keyed by the text: mtid is its 64-bit hash. */
	public void customTrace(String id) {
		custid = id;
		mtid = HashUtil.hash64(id);
		// Counts as the decision, so this transaction does not decide on a trace of its own again.
		mtid_build_checked = true;
	}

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
	/** Text of the statement running now; hash and dbc of the last one, for result sets read after it. */
	public String sqlText;
	/**
	 * Kept after the statement ends so a result set read later is charged to it (ResultStat).
	 */
	public int executed_dbc, executed_sqlhash;
	/** A hooked driver result set was made since the last statement started: it reports that fetch. */
	public boolean rs_hooked;
	/** Set while DBSidUtil runs its own session-id query on a connection of this tx. */
	public boolean jdbc_stmt_loading_sid;

	/** URL and host of the outgoing call running now. */
	public String httpc_url;
	public String httpc_host;
	/**
	 * A non-zero active_httpc_hash means an outgoing call runs now (getActiveStatus).
	 */
	public int httpc_port, httpc_host_hash, httpc_stime, active_httpc_hash;

	/**
	 * An mtid of 0 means no multi-transaction trace, and no traceparent is built then.
	 */
	public long mtid, mcaller_txid, mcaller_stepId, mcaller_pcode;
	/** True once it was decided whether this transaction starts a multi-transaction trace of its own. */
	public boolean mtid_build_checked;
	public int mdepth, mcaller_oid, mcaller_okind, mcaller_url_hash;
	public String mcaller_spec;

	public int trace_active_transaction_yellow_time, trace_active_transaction_red_time;

	public int getElapsedTime() {
		// Cast to int, which holds about 24.8 days of ms.
		return (int) (DateUtil.currentTime() - startTime);
	}

	/**
	 * What the transaction does now: a running SQL statement, then a running HTTP call, else its
	 * own code (ActDef.STAT_*).
	 */
	public byte getActiveStatus() {
		// A running SQL statement is reported even if an outgoing call is also marked.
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
		// Without an exception the title is "error".
		step.title = arg.exception == null ? "error" : arg.exception.getClass().getName();
		step.desc = arg.message;
		profile.add(step);
	}

	public void setExtraField(String key, Value value) {
		extraFields().put(key, value);
	}

	public Value getExtraField(String key) {
		return fields == null ? null : fields.get(key);
	}

	/**
	 * Built on first use and kept until updatePOID builds it again.
	 */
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
		// E.g. with mtrace_send_url_length 80, a 200-char URL keeps its first 80 chars.
		if (url.length() > ConfMTrace.mtrace_send_url_length)
			url = url.substring(0, ConfMTrace.mtrace_send_url_length);
		return ConfMTrace.mtrace_spec + "," + url;
	}

	/** "mtid,mdepth,txid,stepId": the multi-transaction id, this depth, this transaction and the calling step. */
	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + mdepth + "," + txid + "," + stepId;
	}

	/** A new id for an outgoing call step, sent to the callee in the caller header. */
	public static long getNextCallerStepId() {
		return KeyGen.next();
	}

	/** Reads the caller's "pcode,okind,oid" (transferPOID); a malformed value changes nothing. */
	public void setCallerPOID(String poid) {
		// split drops trailing empty parts, so "1,2," has two parts and is ignored.
		String[] v = poid.split(",");
		if (v.length != 3)
			return;
		try {
			long pcode = Long.parseLong(v[0].trim());
			int okind = Integer.parseInt(v[1].trim());
			// Parsed before it is assigned, and pcode and okind are assigned only after it, so one
			// bad part leaves all three unchanged.
			mcaller_oid = Integer.parseInt(v[2].trim());
			mcaller_pcode = pcode;
			mcaller_okind = okind;
		} catch (NumberFormatException e) {
		}
	}

	/** Reads the caller's "spec,url" (transferSPEC_URL1); the url may hold commas. No comma changes nothing. */
	public void setTransferSPEC_URL1(String specUrl) {
		// Split at the first comma: the spec has none, and the url keeps the rest.
		int x = specUrl.indexOf(',');
		if (x < 0)
			return;
		mcaller_spec = specUrl.substring(0, x);
		String url = specUrl.substring(x + 1);
		mcaller_url_hash = HashUtil.hash(url);
		// The url text is registered under its hash; the context keeps only the hash.
		DataTextAgent.MTRACE_CALLER_URL.add(mcaller_url_hash, url);
	}

	/**
	 * Reads the caller's "mtid,mdepth,txid,stepId" (transferMTID_CALLERTX): this transaction joins
	 * the caller's multi-transaction trace one level deeper. A malformed value changes nothing.
	 */
	public void setTransferMTID_CALLERTX(String value) {
		String[] v = value.split(",");
		if (v.length != 4)
			return;
		try {
			long id = Long.parseLong(v[0].trim());
			int depth = Integer.parseInt(v[1].trim());
			long caller = Long.parseLong(v[2].trim());
			// Assigned only after all four parts parsed, so a bad part changes nothing.
			mcaller_stepId = Long.parseLong(v[3].trim());
			mtid = id;
			// E.g. a caller at depth 0 makes this transaction depth 1.
			mdepth = depth + 1;
			mcaller_txid = caller;
			mtid_build_checked = true;
		} catch (NumberFormatException e) {
		}
	}

	/** W3C traceparent "00-<mtid as trace-id>-<stepId as parent-id>-01", or null without an mtid. */
	public String trasferMTID_TRACEPARENT(long stepId) {
		if (mtid == 0)
			return null;
		// %032x pads the 64-bit mtid to 32 hex digits, so the first 16 are zeros; a negative long
		// prints as its two's-complement hex. E.g. an mtid of 255 ends in "ff".
		return String.format("00-%032x-%016x-01", mtid, stepId);
	}
}
