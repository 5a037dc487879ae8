/*
 * Builds child trace contexts linked to a parent transaction and, when a child ends, turns it into
 * a TxRecord inside a ProfilePack that goes to the server. startChild adds a step to the parent's
 * profile and returns an unregistered context. startSpringAsync instead reuses a caller-supplied
 * step id and registers the context itself. endChild closes the context, picks one error
 * classification, fills timing, SQL and HTTP counters, sends the profile and resets the context.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyMap;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

/***
 * Create child tx at Parent tx context which will send child profile to server. 
 * Then it Will link child-tx from parent-tx later the parent tx will send profie to server.
 * startChild : get pctx as parent tx.
 * attachChild : attach the child to the thread
 * endChild : end child tx.
 * 
 * pctx is null safe
 * 
 */
public class TxChild {
	/**
	 * Returns null when there is no parent. The new context is not registered with
	 * TraceContextManager here; attachChild does that.
	 */
	public static TraceContext startChild(TraceContext pctx, String name) {

		if (pctx == null)
			return null;

		long ctxid = KeyGen.next();
		int parentOffsetTime = pctx.getElapsedTime();

		// For example, a parent service "/order" gives the child the title "(SubTx)/order".
		String title = "(SubTx)" + pctx.service_name;

		MessageStepX step = new MessageStepX();
		// This is a second elapsed-time read, so it can be slightly later than parentOffsetTime.
		step.start_time = pctx.getElapsedTime();
		step.title = title;
		// For example, name "worker" with ctxid 42 gives "worker#42".
		step.desc = name + "#" + ctxid;
		step.setAttr("ctxid", new DecimalValue(ctxid));
		step.setAttr("offset", new DecimalValue(parentOffsetTime));
		// The step id is stored both on the step and in ctx.mcaller_stepId, which is how the child
		// points back to this step in the parent's profile.
		long stepId = KeyGen.next();
		step.setAttr("stepId", new DecimalValue(stepId));

		pctx.profile.add(step);

		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.parent = pctx;
		ctx.thread = Thread.currentThread();
		ctx.txid = ctxid;
		ctx.mtid = pctx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = pctx.mdepth;

		ctx.service_name = title;
		ctx.service_hash = HashUtil.hash(ctx.service_name);

		ctx.mcaller_txid = pctx.txid;
		ctx.mcaller_stepId = stepId;

		// These baselines are per-thread counters, so the differences computed at the end are only
		// meaningful if the child ends on this same thread.
		if (conf.trace_cpu_endpoint_enabled)
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		if (conf.trace_malloc_endpoint_enabled)
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();

		ctx.resetStartTime(parentOffsetTime);
		// For example, parent txid 1001 at offset 250 gives "1001" and "250".
		ctx.extraFields().put("ParentTx", Long.toString(pctx.txid));
		ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));

		return ctx;
	}

	/**
	 * Unlike startChild, this adds no step to the parent's profile and keeps the given name
	 * unprefixed. It also registers the context and applies the async switches.
	 */
	public static TraceContext startSpringAsync(TraceContext pctx, String name, long stepId, long childTxId) {

		if (pctx == null)
			return null;

		long ctxid = childTxId;
		// A childTxId of 0 means the caller has no pre-allocated id, so a fresh key is drawn.
		if (ctxid == 0) {
			ctxid = KeyGen.next();
		}
		int parentOffsetTime = pctx.getElapsedTime();

		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.parent = pctx;
		ctx.thread = Thread.currentThread();
		ctx.txid = ctxid;
		ctx.mtid = pctx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = pctx.mdepth;

		ctx.service_name = name;
		ctx.service_hash = HashUtil.hash(ctx.service_name);

		ctx.mcaller_txid = pctx.txid;
		ctx.mcaller_stepId = stepId;

		if (conf.trace_cpu_endpoint_enabled)
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		if (conf.trace_malloc_endpoint_enabled)
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();

		ctx.resetStartTime(parentOffsetTime);
		ctx.extraFields().put("ParentTx", Long.toString(pctx.txid));
		ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));
		TraceContextManager.start(ctx);

		// This runs after start, so the flags change only on an already registered context.
		checkTraceAsyncAnnotation(ctx);

		return ctx;
	}

	/**
	 * Each setting can only switch its flag off; a setting that is enabled leaves the context's
	 * current value as it is.
	 */
	private static void checkTraceAsyncAnnotation(TraceContext ctx) {
		if (!ConfTrace.trace_spring_async_annotation_activetx_list_enabled) {
			ctx.addActiveTxListEnabled = false;
		}

		if (!ConfTrace.trace_spring_async_annotation_activetx_counter_enabled) {
			ctx.addActiveTxCounterEnabled = false;
		}
	}

	/**
	 * Read by both start methods for the CPU and allocation switches.
	 */
	static Configure conf = Configure.getInstance();

	public static void attachChild(TraceContext ctx) {
		TraceContextManager.attach(ctx);
	}

	/**
	 * A null ctx, which startChild returns for a null parent, makes this a no-op.
	 */
	public static void endChild(TraceContext ctx, Throwable thr) {
		if (ctx == null) {
			return;
		}
		endChildTx(ctx, thr);
	}

	private static void endChildTx(TraceContext ctx, Throwable thr) {
		ctx.close();
		ctx.handleEndTxErrorStack(thr);
		// When the recorded error belongs to a different exception than ctx.exception, it is
		// dropped so the exception branch below classifies the transaction instead.
		if (ConfTrace.trace_exception_overwrite_enabled && ctx.exception != null && ctx.error != null && ctx.exception != ctx.error.exception) {
			ctx.error = null;
		}
		TraceContextManager.end(ctx.txid);
		// Registers the service text under its hash, since the record carries only tx.service.
		DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

		ProfilePack profile = new ProfilePack();

		TxRecord tx = new TxRecord();
		tx.txid = ctx.txid;
		if (ConfTrace.txtext_txname_enabled)
			tx.txName = ctx.service_name;
		tx.wclientId = ctx.wclientId;
		tx.cipher = ParamSecurity.keyHash;
		tx.userAgent = ctx.userAgent;
		tx.mcaller_pcode = ctx.mcaller_pcode;
		tx.mcaller_okind = ctx.mcaller_okind;
		tx.mcaller_oid = ctx.mcaller_oid;
		tx.custid = ctx.custid;
		tx.mtid = ctx.mtid;
		tx.mdepth = ctx.mdepth;
		tx.mcaller = ctx.mcaller_txid;
		tx.mcallerStepId = ctx.mcaller_stepId;
		if (ConfTrace.trace_origin_url_enabled)
			tx.originUrl = ctx.origin_url;
		// The chained assignments keep the context and the record holding the same end time and
		// elapsed value.
		tx.endTime = ctx.endTime = DateUtil.currentTime();
		tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
		if (tx.elapsed < 0) {// Negative time error
			tx.elapsed = ctx.elapsed = 0;
		}
		tx.service = ctx.service_hash;
		// Only a positive baseline is used, so a switch that was off at start adds no CPU or
		// allocation figure.
		if (ctx.start_cpu > 0) {
			tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
		}
		if (ctx.start_malloc > 0) {
			tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;
		}

		tx.sqlCount = ctx.sql_count;
		tx.sqlTime = ctx.sql_time;
		tx.sqlFetchCount = ctx.rs_count;
		tx.sqlFetchTime = (int) ctx.rs_time;
		tx.dbcTime = ctx.dbc_time;

		tx.methodCount = ctx.method_count;
		tx.methodTime = ctx.method_time;

		// Only the first matching case sets the error: a recorded error, then an exception not
		// ignored, then an unclosed connection, then an unclosed statement, then a custom leak.
		// Business exceptions get level 10 and the others get 20.
		if (ctx.error != null) {
			tx.error = ctx.error.txErrorCode;
			tx.errorLevel = ctx.error.level;
			if (TxTrace.isBizException(ctx.error.className.hashCode())) {
				tx.errorLevel = 10;
			}
			TxTrace.errorMessageToTx(tx, ctx.error);

		} else if (ctx.exception != null && !TxTrace.isIgnoreExceptionTx(ctx.exception, ctx.service_hash, ctx.service_name)) {
			ErrorArg arg = new ErrorArg();
			arg.exception = ctx.exception;
			arg.message = ctx.exception.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			tx.error = StatError.getInstance().addError(arg);
			if (TxTrace.isBizException(ctx.exception)
					|| TxTrace.isBizExceptionAndStaus(ctx.exception, ctx.status)) {
				tx.errorLevel = 10;
			} else {
				tx.errorLevel = 20;
				// Alerts fire only for level-20 exceptions, never for business ones.
				ExceptionAlert.getInstance().service(ctx, arg);
			}
			TxTrace.errorMessageToTx(tx, arg);

		} else if (ctx.unclosedConnMap != null && ctx.unclosedConnMap.size() > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.connection_not_close;
			arg.message = VALVADEX_ERROR.connection_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			IntKeyMap<StackTraceElement[]> stmap = ctx.unclosedConnMap;

			// Only the first leaked entry's stack is reported. The size check above guarantees an
			// entry exists, so nextElement does not throw.
			StackTraceElement[] stack = stmap.entries().nextElement().getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);

		} else if (ctx.unclosedStmtMap != null && ctx.unclosedStmtMap.size() > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.stmt_not_close;
			arg.message = VALVADEX_ERROR.stmt_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			IntKeyMap<StackTraceElement[]> stmap = ctx.unclosedStmtMap;

			StackTraceElement[] stack = stmap.entries().nextElement().getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);
		} else if (ctx.customLeak > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.custom_leak;
			arg.message = VALVADEX_ERROR.custom_leak.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);

			tx.error = StatError.getInstance().addError(arg);
			tx.errorLevel = 20;
			TxTrace.errorMessageToTx(tx, arg);
		}

		tx.domain = ctx.http_host_hash;

		tx.referer = ctx.referer;

		tx.httpcCount = ctx.httpc_count;
		tx.httpcTime = ctx.httpc_time;

		// An IPv6 address goes only into the RemoteIp6 extra field, while IPv4 goes into
		// tx.ipaddr.
		if (ctx.remoteAddrIPv6) {
			ctx.setExtraField("RemoteIp6", new TextValue(ctx.remoteAddr));
		} else {
			tx.ipaddr = ctx.remoteIp;
		}

		tx.fields = ctx.fields;

		if (ConfTrace.trace_thread_id_enabled && ctx.thread != null) {
			ctx.setExtraField("threadId", new DecimalValue(ctx.thread.getId()));
		}
		if (ConfTrace.trace_thread_name_enabled && ctx.thread != null) {
			ctx.setExtraField("threadName", new TextValue(ctx.thread.getName()));
		}

		profile.oid = SecurityMaster.getInstance().OID;
		profile.transaction = tx;
		profile.time = tx.endTime;
		
		// The third argument is true only when thr is the TxTrace.REJECT marker.
		DataProfileAgent.sendChildProfile(ctx,profile, (thr == TxTrace.REJECT));

		// The context is reset only after sending, because sendChildProfile also receives ctx.
		ctx.reset();
	}
}
