/*
 * Bridges outgoing HTTP calls into the trace. mtrace builds the headers a caller sends and applies
 * the headers a callee receives. start and end bracket a call as an HttpcContext, and trace
 * records a call that was measured elsewhere. Calling mtrace before start matters: mtrace assigns
 * ctx.stepId, and start copies it into the call spec, which ties the call record to the caller
 * header sent with it.
 */
package valvadex.v1;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;

public class HttpCall {
	/**
	 * Returns an empty map when mtrace is disabled. Otherwise the POID header is always present,
	 * the SPEC header needs a context and the stat flag, and the caller header needs a context
	 * with a nonzero mtid.
	 */
	public static Map<String, String> mtrace(TraceCtx ctx) {
		Map<String, String> header = new HashMap<String, String>();
		if (ConfMTrace.mtrace_enabled) {
			header.put(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if (ctx != null) {
				if (ConfMTrace.stat_mtrace_enabled) {
					header.put(ConfMTrace._trace_mtrace_spec_key1, ctx.ctx.transferSPEC_URL1());
				}
				if (ctx.ctx.mtid != 0) {
					// Each call draws a new step id and overwrites any earlier one stored on ctx.
					ctx.stepId = TraceContext.getNextCallerStepId();
					header.put(ConfMTrace._trace_mtrace_caller_key, ctx.ctx.transferMTID_CALLERTX(ctx.stepId));
				}
			}
		}
		return header;
	}

	/**
	 * Receiving side: copies each header present in trInfo onto the context and skips absent ones.
	 * trInfo must be non-null once ctx is set and mtrace is enabled.
	 */
	public static void mtrace(TraceCtx ctx, Map<String,String> trInfo) {
		if (ctx == null || !ConfMTrace.mtrace_enabled)
			return;
		
		String value = trInfo.get(ConfMTrace._trace_mtrace_poid_key);
		if (value != null) {
			ctx.ctx.setCallerPOID(value);
		}
		value = trInfo.get(ConfMTrace._trace_mtrace_spec_key1);
		if (value != null) {
			ctx.ctx.setTransferSPEC_URL1(value);
		}
		value = trInfo.get(ConfMTrace._trace_mtrace_caller_key);
		if (value != null) {
			ctx.ctx.setTransferMTID_CALLERTX(value);
		}
	}

	public static HttpCallCtx start(TraceCtx ctx, String driver, String host, int port, String url, String param) {
		if (ctx == null)
			return null;
		HttpCallSpec spec = new HttpCallSpec();
		spec.stepId = ctx.stepId;
		spec.driver = driver;
		spec.host = host;
		spec.port = port;
		spec.url = url;
		spec.parameter = param;
		HttpcContext orgCtx = TxHttpC.startHttpCall(spec, ctx.ctx);
		if (orgCtx == null) {
			return null;
		}
		HttpCallCtx hctx = new HttpCallCtx();
		hctx.httpc = orgCtx;
		return hctx;
	}
	
	/**
	 * Starts a call without a TraceCtx; returns null when TxHttpC starts none.
	 */
	public static HttpCallCtx start(String host, int port, String url) {
		HttpcContext orgCtx = TxHttpC.startHttpCall(host, port, url);
		if (orgCtx == null) {
			return null;
		}
		HttpCallCtx hctx = new HttpCallCtx();
		hctx.httpc = orgCtx;
		return hctx;
	}

	public static void end(HttpCallCtx hctx, int status, String status_reason, Throwable thr) {
		if (hctx != null) {
			TxHttpC.endHttpCall(hctx.httpc, status, status_reason, thr);
		}
	}

	public static void trace(TraceCtx ctx, String host, int port, String url, int elapsed, int status, String reason,
			Throwable thr) {
		if (ctx != null) {
			TxHttpC.trace(ctx.ctx, host, port, url, elapsed, status, reason, thr);
		}
	}

	public static void trace(String host, int port, String url, int elapsed, int status, String reason, Throwable thr) {
		TxHttpC.trace(host, port, url, elapsed, status, reason, thr);
	}

}
