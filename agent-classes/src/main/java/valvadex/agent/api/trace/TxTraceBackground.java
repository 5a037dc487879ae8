/*
 * Starts and ends traced transactions for background work, binding each one to the current thread
 * through TraceContextManager. startTx checks the enable and sampling switches, creates a context
 * with a new txid, marks it as background and runs the start plugins. endTx skips fake and closed
 * contexts and passes the rest to _serviceEndRealTx. That method commits captured HTTP data,
 * closes the context, picks at most one error, copies the counters into a TxRecord, feeds the
 * background or service meter and sends the profile. startTxForExecutor builds a child context for
 * a task on another thread and links it to its parent through a message step.
 */
package valvadex.agent.api.trace;

import java.lang.ref.WeakReference;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.ParamSecurity;
import valvadex.agent.SecurityMaster;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.tx.MeterService;
import valvadex.agent.counter.meter.tx.MeterServiceBackground;
import valvadex.agent.data.DataProfileAgent;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.plugin.PluginAppServiceEnd;
import valvadex.agent.plugin.PluginAppServiceStart;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceSamplingManager;
import valvadex.agent.trace.body.TraceHttpData;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.pack.ProfilePack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.MessageStepX;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.TextValue;
import valvadex.notice.REQUEST_REJECT;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.BitUtil;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.LinkedMap;
import valvadex.util.StrMatch;
import valvadex.util.SysJMX;

public class TxTraceBackground {
	protected static Configure conf = Configure.getInstance();

	/**
	 * Contexts are held by weak reference, so an entry in this map does not keep a finished
	 * context from being collected; the size limit comes from trace_attach_link_max.
	 */
	public static LinkedMap<Object, WeakReference<TraceContext>> txTraceMap = new LinkedMap<Object, WeakReference<TraceContext>>()
			.setMax(conf.trace_attach_link_max);

	/**
	 * _serviceEndRealTx compares thr with this exact instance by identity and passes the result to
	 * sendProfile as the rejected flag.
	 */
	protected static Error REJECT = new REQUEST_REJECT("rejected request");

	/**
	 * Renames the current thread's transaction; a null name, or a thread with no context, leaves
	 * everything unchanged.
	 */
	public void service(String name) {
		if (name == null)
			return;
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			ctx.service_hash = HashUtil.hash(name);
			ctx.service_name = name;
		}
	}

	/**
	 * Set for a thread when sampling skips a start; while it is set, later startTx calls on that
	 * thread return null, and endTx clears it when it is handed a fake context.
	 */
	static ThreadLocal sampling = new ThreadLocal();

	/**
	 * Returns null when transactions are disabled, when the thread is already flagged by sampling,
	 * when a context is already active so that nested calls do not open a second transaction, or
	 * when starting fails.
	 */
	public static TraceContext startTx(String name, String className, String methodName, String methodDesc, Object _this,
			Object[] arg) {
		if (!conf.transaction_enabled)
			return null;

		if (ConfTrace.trace_sampling_enabled) {
			if (sampling.get() != null)
				return null;
			if (TraceSamplingManager.traceOk() == false) {
				sampling.set("off");
				return TraceContext.sampling();
			}
		}
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (TraceContext.isActivated(ctx))
				return null;

			ctx = _serviceStartRealTx(name);
			if(ctx != null) {
				ctx.isBackground = true;
			}

			PluginAppServiceStart.process(ctx, new HookArgs(className, methodName, methodDesc, _this, arg));

			return ctx;
		} catch (Throwable t) {
			Logger.println("ServiceTx", 10, t);
			return null;
		}
	}

	protected static TraceContext _serviceStartRealTx(String name) {
		TraceContext ctx = startTrace(name);

		TraceContextManager.start(ctx);
		return ctx;
	}

	/**
	 * CPU and allocation counters are read only when the matching options are on; leaving
	 * start_cpu or start_malloc at 0 makes _serviceEndRealTx skip computing that total.
	 */
	private static TraceContext startTrace(String name) {

		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.thread = Thread.currentThread();

		ctx.service_hash = HashUtil.hash(name);
		ctx.service_name = name;
		ctx.resetStartTime();

		if (conf.trace_cpu_endpoint_enabled) {
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		}
		if (conf.trace_malloc_endpoint_enabled) {
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		}
		ctx.txid = KeyGen.next();
		return ctx;
	}
	
	/**
	 * Unlike startTx, the child is not registered with TraceContextManager here. It shares the
	 * parent's mtid and mdepth, and it records the parent's txid and the id of a message step
	 * added to the parent's profile, so the two profiles can be joined.
	 */
	public static TraceContext startTxForExecutor(TraceContext parentCtx, String taskName) {
		if (parentCtx == null) {
			return null;
		}
		long ctxid = KeyGen.next();
		int parentOffsetTime = parentCtx.getElapsedTime();
		// For a parent named "OrderJob : sendMail" the root is "OrderJob", so a grandchild task is
		// named "OrderJob : task" instead of building a longer chain of names.
		String rootServiceName = getRootServiceName(parentCtx.service_name);
		String serviceName = rootServiceName + " : " + taskName;
		long stepId = createMessageStepInParent(parentCtx, serviceName, taskName, ctxid, parentOffsetTime);
		TraceContext ctx = new TraceContext(ConfTrace._trace_collecting_mode);
		ctx.thread = Thread.currentThread();
		ctx.txid = ctxid;

		ctx.mtid = parentCtx.mtid;
		ctx.mtid_build_checked = true;
		ctx.mdepth = parentCtx.mdepth;
		ctx.service_name = serviceName;
		ctx.service_hash = HashUtil.hash(ctx.service_name);
		ctx.mcaller_txid = parentCtx.txid;
		ctx.mcaller_stepId = stepId;
		
		if (conf.trace_cpu_endpoint_enabled) {
			ctx.start_cpu = SysJMX.getCurrentThreadCPU();
		}
		if (conf.trace_malloc_endpoint_enabled) {
			ctx.start_malloc = SysJMX.getCurrentThreadAllocBytes();
		}
		
		ctx.resetStartTime(parentOffsetTime);
	    // The parent txid and the start offset are also stored as text fields; a task started 250
	    // ms into its parent gets ParentTx set to the parent's id and OffsetTime "250".
	    ctx.extraFields().put("ParentTx", Long.toString(parentCtx.txid));
	    ctx.extraFields().put("OffsetTime", Integer.toString(parentOffsetTime));
	    ctx.isBackground = true;
	    return ctx;
	}

	/**
	 * The name is cut at the first " : " only when that separator is past index 0; otherwise a
	 * leading "(SubTx)" is removed by skipping its 7 characters, and a null name becomes
	 * "Unknown".
	 */
	private static String getRootServiceName(String serviceName) {
		if (serviceName == null) return "Unknown";
		int colonIndex = serviceName.indexOf(" : ");
		if (colonIndex > 0) {
			return serviceName.substring(0, colonIndex);
		}
		if (serviceName.startsWith("(SubTx)")) {
			return  serviceName.substring(7);
		}
		return serviceName;
	}
	
	/**
	 * The parent's step carries the child's txid, the start offset and a newly generated step id;
	 * the returned id becomes the child's mcaller_stepId, which ties the two contexts together.
	 */
	private static long createMessageStepInParent(TraceContext parentCtx, String serviceName, String taskName, long ctxid, int parentOffsetTime) {
		
		MessageStepX step = new MessageStepX();
		step.start_time = parentCtx.getElapsedTime();
		step.title = serviceName;
		step.setAttr("ctxid", new DecimalValue(ctxid));
		step.setAttr("offset", new DecimalValue(parentOffsetTime));
		long stepId = KeyGen.next();
		step.setAttr("stepId", new DecimalValue(stepId));

		parentCtx.profile.add(step);
		return stepId;
	}
	

	public static void endTx(TraceContext ctx, Object rtn, Throwable thro) {
		try {
			// A fake context created under sampling only clears the thread's sampling flag, so
			// that the thread's next startTx can trace again.
			if (ConfTrace.trace_sampling_enabled) {
				if (ctx != null && ctx.isFake()) {
					sampling.set(null);
					return;
				}
			}

			if (TraceContext.isNullOrClosed(ctx)) {
				return;
			}
			_serviceEndRealTx(ctx, rtn, thro);

		} catch (Throwable t) {
			Logger.println("EndTx", 10, t);

		}
	}

	protected static void _serviceEndRealTx(TraceContext ctx, Object rtn, Throwable thr) {
		_serviceEndRealTx(ctx, rtn, thr, true);
	}

	/** reset=false leaves the context to a later reader (the request log), which resets it. */
	protected static void _serviceEndRealTx(TraceContext ctx, Object rtn, Throwable thr, boolean reset) {
		// the captured HTTP bodies and response headers become steps of the profile
		TraceHttpData.commitRequestBody(ctx);
		TraceHttpData.commitResponseBody(ctx);
		TraceHttpData.commitResponseHeaders(ctx);
		TraceHttpData.cleanup(ctx);

		// The HTTP data is committed and cleaned up while the context is still open, and only then
		// is the context closed.
		ctx.close();

		ctx.handleEndTxErrorStack(thr);
		
		// With overwrite enabled, a recorded error whose exception differs from the final
		// exception is dropped, so the final exception is reported through the exception branch
		// further down.
		if (ConfTrace.trace_exception_overwrite_enabled && ctx.exception != null) {
			if (ctx.error != null && ctx.exception != ctx.error.exception) {
				ctx.error = null;
			}
		}

		String name = null;
		// Only mode 6 changes the name: the return value's toString becomes the service name and
		// hash, and a null return value leaves the service name as it was.
		switch (conf.service_name_mode) {
		case 6:
			if (rtn == null) {
				name = "null";
				break;
			}
			name = rtn.toString();
			ctx.service_name = name;

			ctx.service_hash = HashUtil.hash(ctx.service_name);
			break;

		}

		if (ConfTrace.trace_thread_id_enabled && ctx.thread != null) {
			ctx.setExtraField("threadId", new DecimalValue(ctx.thread.getId()));
		}
		if (ConfTrace.trace_thread_name_enabled && ctx.thread != null) {
			ctx.setExtraField("threadName", new TextValue(ctx.thread.getName()));
		}

		PluginAppServiceEnd.process(ctx, rtn);
		TraceContextManager.end(ctx.txid);
		DataTextAgent.SERVICE.add(ctx.service_hash, ctx.service_name);

		ProfilePack profile = new ProfilePack();
		TxRecord tx = new TxRecord();
		tx.txid = ctx.txid;
		if (ConfTrace.txtext_txname_enabled) {
			tx.txName = ctx.service_name;
		}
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

		if (ConfTrace.trace_origin_url_enabled) {
			tx.originUrl = ctx.origin_url;
		}

		// The elapsed time is clamped so that a negative reading reaches neither the record nor
		// the meters.
		tx.endTime = ctx.endTime = DateUtil.currentTime();
		tx.elapsed = ctx.elapsed = ctx.getElapsedTime();
		if (tx.elapsed < 0) {
			ctx.elapsed = 0;
			tx.elapsed = 0;
		}

		tx.service = ctx.service_hash;
		tx.status = ctx.status;

		// Each total is a delta from the value captured at start and is computed only when a start
		// value was recorded.
		if (ctx.start_cpu > 0)
			tx.cpuTime = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
		if (ctx.start_malloc > 0)
			tx.malloc = SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc;

		tx.sqlCount = ctx.sql_count;
		tx.sqlTime = ctx.sql_time;
		tx.sqlFetchCount = ctx.rs_count;
		tx.sqlFetchTime = (int) ctx.rs_time;

		tx.dbcTime = ctx.dbc_time;

		tx.methodCount = ctx.method_count;
		tx.methodTime = ctx.method_time;

		// At most one error is attached, checked in this order: an error already on the context,
		// an exception that is not on the ignore lists, an unclosed connection, an unclosed
		// statement, then a custom leak. Business exceptions get level 10; an existing error
		// otherwise keeps its stored level, and only the level-20 exception path raises an alert.
		if (ctx.error != null) {
			tx.error = ctx.error.txErrorCode;
			tx.errorLevel = ctx.error.level;
			if (isBizException(ctx.error.className.hashCode())) {
				tx.errorLevel = 10;
			}
			errorMessageToTx(tx, ctx.error);
		} else if (ctx.exception != null && !isIgnoreExceptionTx(ctx.exception, ctx.service_hash, ctx.service_name)) {
			ErrorArg arg = new ErrorArg();
			arg.exception = ctx.exception;
			arg.message = ctx.exception.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			tx.error = StatError.getInstance().addError(arg);
			if (isBizException(ctx.exception) || isBizExceptionAndStaus(ctx.exception, ctx.status)) {
				tx.errorLevel = 10;
			} else {
				tx.errorLevel = 20;
				ExceptionAlert.getInstance().service(ctx, arg);
			}
			errorMessageToTx(tx, arg);
		} else if (ctx.unclosedConnMap != null && ctx.unclosedConnMap.size() > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.connection_not_close;
			arg.message = VALVADEX_ERROR.connection_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			// Only the first leaked connection's stack trace is reported, even when the map holds
			// several.
			StackTraceElement[] stack = ctx.unclosedConnMap.entries().nextElement().getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			errorMessageToTx(tx, arg);
		} else if (ctx.unclosedStmtMap != null && ctx.unclosedStmtMap.size() > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.stmt_not_close;
			arg.message = VALVADEX_ERROR.stmt_not_close.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			StackTraceElement[] stack = ctx.unclosedStmtMap.entries().nextElement().getValue();
			tx.error = StatError.getInstance().addJdbcLeak(arg, stack);
			tx.errorLevel = 20;
			errorMessageToTx(tx, arg);
		} else if (ctx.customLeak > 0) {
			ErrorArg arg = new ErrorArg();
			arg.exception = VALVADEX_ERROR.custom_leak;
			arg.message = VALVADEX_ERROR.custom_leak.getMessage();
			arg.status = ctx.status;
			arg.setTraceCtx(ctx);
			tx.error = StatError.getInstance().addError(arg);
			tx.errorLevel = 20;
			errorMessageToTx(tx, arg);
		}

		tx.domain = ctx.http_host_hash;
		tx.referer = ctx.referer;
		tx.httpcCount = ctx.httpc_count;
		tx.httpcTime = ctx.httpc_time;

		// For an IPv6 address the text goes into the RemoteIp6 extra field and tx.ipaddr is left
		// unset.
		if (ctx.remoteAddrIPv6) {
			ctx.setExtraField("RemoteIp6", new TextValue(ctx.remoteAddr));
		} else {
			tx.ipaddr = ctx.remoteIp;
		}

		tx.fields = ctx.fields;

		// Background transactions are counted by their own meter instead of the service meter.
		if (ctx.isBackground)
			MeterServiceBackground.getInstance().add(tx);
		else
			MeterService.getInstance().add(tx);
		if (conf.app_context_enabled) {
			AppCtxStatCollector.getInstance().endTx(ctx.appctx, tx);
			tx.appctx = ctx.appctx;
		}
		profile.oid = SecurityMaster.getInstance().OID;
		profile.transaction = tx;
		profile.time = tx.endTime;
		DataProfileAgent.sendProfile(ctx, profile, thr == REJECT);
		if (reset)
			ctx.reset();
	}

	/**
	 * Class and message are copied only when txtext_error_enabled is on; a longer message is cut
	 * to txtext_error_length, so a limit of 200 keeps the first 200 characters.
	 */
	static void errorMessageToTx(TxRecord tx, ErrorArg error) {
		if (ConfTrace.txtext_error_enabled) {
			tx.error_class = error.className;
			if (error.message != null) {
				if (error.message.length() > ConfTrace.txtext_error_length) {
					tx.error_message = error.message.substring(0, ConfTrace.txtext_error_length);
				} else {
					tx.error_message = error.message;
				}
			}
		}
	}

	/**
	 * The lists hold hash codes of class names, so a match depends on the exact runtime class
	 * name, and a subclass of a listed exception does not match.
	 */
	static boolean isBizException(Throwable ex) {
		return conf._enable_biz_exceptions
				&& conf.biz_exceptions.contains(ex.getClass().getName().hashCode());
	}
	
	/**
	 * A status of 0 never matches; otherwise the exception's class must map to a set containing
	 * the status, so a class mapped to {404} matches only at status 404.
	 */
	static boolean isBizExceptionAndStaus(Throwable ex, int status) {
		if (!conf._enable_biz_exceptions_status || status == 0) {
			return false;
		}
		IntSet s = conf.biz_exceptions_status.get(ex.getClass().getName().hashCode());
		if (s == null) {
			return false;
		}
		return s.contains(status);
	}

	static boolean isBizException(int errorClassHashCode) {
		return conf._enable_biz_exceptions
				&& conf.biz_exceptions.contains(errorClassHashCode);
	}
	
	static boolean isIgnoreException(Throwable ex) {
		return conf._enable_ignore_exceptions
				&& conf.ignore_exceptions.contains(ex.getClass().getName().hashCode());
	}
	
	/**
	 * Pattern results are cached in ignoreExTxMap for each pair of exception class and service,
	 * where 1 means ignore, -1 means do not ignore, and any other value means not yet decided. The
	 * first call for a pair matches the service name against that class's patterns and stores the
	 * outcome, so later calls skip the scan.
	 */
	static boolean isIgnoreExceptionTx(Throwable ex, int serviceHash, String serviceName) {
		if (ex == null) {
			return false;
		}
		if (isIgnoreException(ex)) {
			return true;
		}
		if (!conf._enable_ignore_exception_tx) {
			return false;
		}
		
		int exHash = ex.getClass().getName().hashCode();
		long key = BitUtil.composite(exHash, serviceHash);
		int val = conf.ignoreExTxMap.get(key);

		switch (val) {
		case -1: {
			return false;
		}
		case 1: {
			return true;
		}
		default: {

			List<StrMatch> txPatterns = conf.ignore_exception_tx_pattern.get(exHash);
			if (txPatterns == null || txPatterns.size() == 0) {
				conf.ignoreExTxMap.put(key, -1);
				return false;
			}

			for (int i = 0; i < txPatterns.size(); i++) {
				StrMatch m = txPatterns.get(i);
				if (TxTrace.checkTxNameMatch(m, serviceName)) {
					conf.ignoreExTxMap.put(key, 1);
					return true;
				}
			}
			conf.ignoreExTxMap.put(key, -1);
			return false;
		}
		}

	}

}
