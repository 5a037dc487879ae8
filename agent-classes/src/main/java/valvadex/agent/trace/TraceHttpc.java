package valvadex.agent.trace;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.http.HttpStatus;
import valvadex.lang.step.HttpcStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;

/** Outgoing call tracing. */
public class TraceHttpc {
	private static int calls, rated;

	/**
	 * Gives a transaction without a multi-transaction id one of its own, for mtrace_rate percent of
	 * the transactions that call out in the current interval (the first of them, then every time
	 * the share falls below the rate). Decided once per transaction.
	 */
	public static void setRatedMtraceKey(TraceContext ctx) {
		if (ctx.mtid_build_checked)
			return;
		// The flag is set before the mtid test, so a transaction is counted at most once even if
		// it gains an mtid later.
		ctx.mtid_build_checked = true;
		if (ctx.mtid != 0)
			return;
		synchronized (TraceHttpc.class) {
			calls++;
			// Example with mtrace_rate 20: call 1 gets a key (0 >= 20 fails), calls 2 to 5 do not
			// (100 >= 40 up to 100 >= 100), and call 6 gets the second (100 >= 120 fails). The
			// long product keeps the comparison from overflowing.
			if (rated * 100L >= (long) ConfMTrace.mtrace_rate * calls)
				return;
			rated++;
		}
		ctx.mtid = KeyGen.next();
	}

	/** Starts a new interval for setRatedMtraceKey (called by the HTTP-call counter every interval). */
	public static synchronized void resetMtraceRate() {
		calls = 0;
		rated = 0;
	}

	/**
	 * Start hook of an HTTP-client call (the classes HttpcTraceHelper knows): the helper reads
	 * url/host/port into the context and sends the multi-transaction headers with the step id.
	 * Null when nothing is traced: no transaction, another call open, or the helper declines.
	 */
	public static Object startHttpc(String className, String methodName, String methodDesc, Object this1, Object[] args) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (!Configure.getInstance().httpc_enabled || TraceContext.isNullOrClosed(ctx) || ctx.active_httpc_hash != 0)
			return null;
		try {
			setRatedMtraceKey(ctx);
			HookArgs hookArgs = new HookArgs(className, methodName, methodDesc, this1, args);
			HttpcStepX tmp = new HttpcStepX();
			// The step id must exist before the helper runs, because the helper sends it in the
			// outgoing headers.
			tmp.stepId = TraceContext.getNextCallerStepId();
			HttpcTraceHelper.IHelper helper = HttpcTraceHelper.start(ctx, tmp, hookArgs);
			if (helper == null) {
				// A declined call leaves no url, host or port behind on the context.
				ctx.httpc_url = null;
				ctx.httpc_host = null;
				ctx.httpc_port = 0;
				return null;
			}
			HttpCallSpec spec = new HttpCallSpec(ctx.httpc_host, ctx.httpc_port, ctx.httpc_url);
			spec.driver = tmp.driver;
			spec.stepId = tmp.stepId;
			HttpcContext hctx = TxHttpC.startHttpCall(spec, ctx);
			// With a null hctx the hook gets null back, and endHttpc returns at once.
			if (hctx != null) {
				((HttpcStepX) hctx.step).originUrl = tmp.originUrl;
				hctx.hookArgs = hookArgs;
				hctx.helper = helper;
			}
			return hctx;
		} catch (Throwable t) {
			Logger.println("Httpc01", 10, t);
			return null;
		}
	}

	/** End hook: the helper reads status and reason from the finished call, then the step closes. */
	public static void endHttpc(Object stat, Object rtn, Throwable thr) {
		if (stat == null)
			return;
		HttpcContext hctx = (HttpcContext) stat;
		int status = 0;
		String reason = null;
		try {
			hctx.hookArgs.returnValue = rtn;
			// A failing helper is only logged. The step still closes below, with status 0 and no
			// reason.
			HttpcTraceHelper.HttpcEndValue ev = hctx.helper.end(hctx.context, hctx.hookArgs, thr);
			if (ev != null) {
				status = ev.status;
				reason = ev.status_reason;
				// The exception the hook saw takes precedence over one the helper reports.
				if (thr == null)
					thr = ev.exception;
			}
		} catch (Throwable t) {
			Logger.println("Httpc02", 10, t);
		}
		TxHttpC.endHttpCall(hctx, status, reason, thr);
	}

	/**
	 * A status of 400 or more that httpc_status_ignore does not list is an error of the step (the
	 * exception of the call if any, else httpc_error) and an HTTPCALL_EXCEPTION alert, but not an
	 * error of the transaction.
	 */
	public static void checkStatusAndError(TraceContext ctx, HttpcStepX step, String reason, Throwable thr) {
		// Example: 302 returns here, and 404 is an error unless httpc_status_ignore lists it.
		if (step.status < 400 || Configure.getInstance().httpc_status_ignore.contains(step.status))
			return;
		if (reason == null || reason.length() == 0)
			reason = HttpStatus.reason(step.status, "");
		ErrorArg arg = new ErrorArg();
		arg.exception = thr != null ? thr : VALVADEX_ERROR.httpc_error;
		arg.message = reason + "(status " + step.status + ")";
		arg.status = step.status;
		arg.serviceHash = ctx.service_hash;
		arg.appendHttpc(step.url);
		step.error = StatError.getInstance().addError(arg);
		ExceptionAlert.getInstance().httpc(ctx, arg, step.status, reason);
	}

	/** The call failed with thr before any status: an error of the step and an alert. */
	public static void handleHttpcExceptionError(TraceContext ctx, HttpcStepX step, Throwable thr) {
		addError(ctx, step, thr, thr.getMessage());
	}

	/** The call took longer than trace_error_httpc_time_max: a slow_httpc error of the step. */
	public static void handleHttpcSlowError(TraceContext ctx, HttpcStepX step) {
		addError(ctx, step, VALVADEX_ERROR.slow_httpc, VALVADEX_ERROR.slow_httpc.getMessage());
	}

	private static void addError(TraceContext ctx, HttpcStepX step, Throwable thr, String message) {
		ErrorArg arg = new ErrorArg();
		arg.exception = thr;
		arg.message = message;
		arg.status = step.status;
		arg.setTraceCtx(ctx);
		arg.appendHttpc(step.url);
		step.error = StatError.getInstance().addError(arg);
		ExceptionAlert.getInstance().httpc(ctx, arg, step.status, null);
	}

	/**
	 * Return hook of Socket.getInputStream: an outgoing call of this thread's transaction whose
	 * helper found no host takes the socket's peer (for alerts and the log sink; the step keeps
	 * its own host). The stream is returned unchanged.
	 */
	public static InputStream getSocketInputStream(InputStream in, Socket socket) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx != null && ctx.active_httpc_hash != 0 && ctx.httpc_host == null) {
				InetAddress addr = socket.getInetAddress();
				if (addr != null) {
					// Because of the host test, the helper's host is kept, and only the first
					// socket read during the call supplies the peer.
					ctx.httpc_host = addr.getHostAddress();
					ctx.httpc_port = socket.getPort();
					ctx.httpc_host_hash = HashUtil.hash(ctx.httpc_host);
					DataTextAgent.HTTPC_HOST.add(ctx.httpc_host_hash, ctx.httpc_host);
				}
			}
		} catch (Throwable t) {
		}
		return in;
	}
}
