/*
 * Server side of RMI tracing. unmarshal stores the payload read from the call stream in a thread
 * local. invoke, which dispatch calls in place of Method.invoke, runs the reflected call as a
 * transaction. start takes the stored payload, opens a transaction named from the target object
 * and method, takes the client IP from the thread name, and copies the caller's multi-transaction
 * values into it. invoke then ends that transaction however the call finishes.
 */
package valvadex.agent.instrumentation.rmi.trace;

import java.io.IOException;
import java.io.ObjectInput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfInstrumentation;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceMain;

/**
 * Called by the rewritten sun.rmi.server.UnicastServerRef: unmarshalCustomCallData reads the
 * caller's payload, and the Method.invoke of dispatch runs as a server-side transaction.
 */
public class RmiServerAdvice {
	/**
	 * Set by unmarshal and cleared by the next start on the same thread.
	 */
	private static final ThreadLocal<RmiContextPayload> serverContext = new ThreadLocal<RmiContextPayload>();

	public static void unmarshal(ObjectInput in) throws IOException {
		if (ConfInstrumentation.instrumentation_rmi_enabled)
			serverContext.set(RmiContextPayload.read(in));
	}

	public static Object invoke(Method method, Object obj, Object[] args) throws Exception {
		TraceContext ctx = start(method, obj, args);
		Throwable thr = null;
		try {
			return method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			// The transaction records the target method's own exception, while the
			// InvocationTargetException itself is rethrown to dispatch.
			thr = e.getTargetException();
			throw e;
		} catch (Exception e) {
			thr = e;
			throw e;
		} finally {
			// A null ctx means no transaction was opened, so nothing is ended.
			if (ctx != null)
				TxTrace.endTx(ctx, thr);
		}
	}

	private static TraceContext start(Method method, Object obj, Object[] args) {
		RmiContextPayload payload = serverContext.get();
		// Cleared before the enabled check, so the stored payload is cleared on this thread even
		// when tracing is off.
		serverContext.remove();
		if (!ConfInstrumentation.instrumentation_rmi_enabled)
			return null;
		try {
			TraceContext ctx = TxTrace.startTx(RmiTraceHelper.buildServiceName(obj, method.getName()));
			if (ctx == null)
				return null;
			RmiTraceHelper.extractClientIP(Thread.currentThread().getName(), ctx);
			// Each value is copied only when present; a payload from a client with mtrace off has
			// no entries.
			if (payload != null && ConfMTrace.mtrace_enabled) {
				String v = payload.get(ConfMTrace._trace_mtrace_poid_key);
				if (v != null)
					ctx.setCallerPOID(v);
				v = payload.get(ConfMTrace._trace_mtrace_spec_key1);
				if (v != null)
					ctx.setTransferSPEC_URL1(v);
				v = payload.get(ConfMTrace._trace_mtrace_caller_key);
				if (v != null)
					ctx.setTransferMTID_CALLERTX(v);
			}
			RmiTraceHelper.traceRmiHeader(ctx, payload);
			if (ConfInstrumentation.instrumentation_rmi_capture_param_enabled)
				TraceMain.capArgs(method.getDeclaringClass().getName(), method.getName(), null, obj, args);
			if (ConfInstrumentation.debug_instrumentation_rmi_enabled)
				Logger.println("RMI", "server call " + ctx.service_name + " caller=" + ctx.mcaller_txid);
			return ctx;
		} catch (Throwable t) {
			Logger.println("RMI", 10, "server start error: " + t);
			return null;
		}
	}
}
