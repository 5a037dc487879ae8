/*
 * Traces HttpURLConnection calls. A hook on connect or getOutputStream injects the headers early,
 * stores the step id and the connection's identity hash in thread-locals, and returns false. The
 * next hooked request call on the same connection and thread reuses that step id instead of
 * injecting again. A connection seen once is recorded by identity hash in a static set capped at
 * 10000 entries, and later hooks on it return false. end reads the response code and turns a
 * socket timeout into status 0.
 */
package valvadex.agent.trace.httpc;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.urlnorm.HttpcUrlNorm;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.IntLinkedSet;

public class ForHttpURLConnection implements HttpcTraceHelper.IHelper {
	Configure conf = Configure.getInstance();
	static ThreadLocal<Long> stepIdTable = new ThreadLocal<Long>();
	static ThreadLocal<Integer> stepConTable = new ThreadLocal<Integer>();
	static IntLinkedSet urlConTable = new IntLinkedSet().setMax(10000);
	private static int logCount = 5;

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		try {
			int urlConHash = System.identityHashCode(hookPoint.this1);
			// Each connection is traced once while its hash remains in the capped set; a repeat
			// hook returns false.
			if (urlConTable.contains(urlConHash)) {
				return false;
			}
			step.driver = "HttpURLConnection";

			HttpURLConnection urlCon = (HttpURLConnection) hookPoint.this1;
			// Headers must be set before the request body or connection exists, so they are
			// injected here. The step id is stored for the later call instead of being used now.
			if ("connect".equals(hookPoint.method) || "getOutputStream".equals(hookPoint.method)) {
				transfer(ctx, step, urlCon);
				// keep the step id on this thread so the following request call reuses it
				stepIdTable.set(step.stepId);
				stepConTable.set(urlConHash);

				return false;
			}

			// The connection is marked as traced before the reuse check, so any further hook on it
			// is ignored.
			urlConTable.put(urlConHash);
			boolean ok = false;
			// With no stored id for this connection, headers were not injected yet, so they are
			// injected below; otherwise the earlier step id is reused and cleared.
			if (stepIdTable.get() == null || !Integer.valueOf(urlConHash).equals(stepConTable.get())) {
				ok = true;
				// Clears an id stored for a different connection, so it cannot be applied to a
				// later one.
				stepIdTable.set(null);
			} else {
				Long id = stepIdTable.get();
				if (id != null) {
					step.stepId = id;
					stepIdTable.set(null);
				}
			}
			java.net.URL url = urlCon.getURL();
			// Only the URL path is kept; host and port are stored separately below.
			ctx.httpc_url = url.getPath();
			if (ConfTrace.trace_origin_httpc_enabled) {
				ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url, step);
			} else {
				ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url);
			}

			if ("".equals(ctx.httpc_url))
				ctx.httpc_url = "/";
			ctx.httpc_host = url.getHost();
			ctx.httpc_port = url.getPort();

			if (ctx.httpc_port <= 0) {
				// no port in the URL: use the protocol default (443 / 80)
				if ("https".equals(url.getProtocol())) {
					ctx.httpc_port = 443;
				} else {
					ctx.httpc_port = 80;
				}
			}
			if (ok) {
				transfer(ctx, step, urlCon);
			}
		} catch (Throwable t) {
			// After any failure, start still returns true, using the class name below if no URL
			// was set.
			t.printStackTrace();
		}
		if (ctx.httpc_url == null)
			ctx.httpc_url = hookPoint.class1;

		return true;
	}

	/**
	 * Header injection mirrors the other helpers but uses setRequestProperty. Any throwable is
	 * ignored, so start continues normally.
	 */
	private void transfer(TraceContext ctx, HttpcStepX step, HttpURLConnection urlCon) {
		try {
			if (ConfMTrace.mtrace_enabled) {
				urlCon.setRequestProperty(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
				if (ConfMTrace.stat_mtrace_enabled) {
					urlCon.setRequestProperty(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
				}
				if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0L) {
					urlCon.setRequestProperty(ConfMTrace._trace_mtrace_caller_key,
							ctx.transferMTID_CALLERTX(step.stepId));
				}
				if (ConfMTrace.mtrace_traceparent_enabled) {
					String traceparent = ctx.trasferMTID_TRACEPARENT(step.stepId);
					if (traceparent != null) {
						urlCon.setRequestProperty(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
					}
				}
			}

			PluginHttpCallStart.process(ctx, urlCon);
		} catch (Throwable e) {

		}
	}

	public void checkTarget(HookArgs hookPoint) {
	}

	/**
	 * A socket timeout while reading the code gives status 0, with the exception text as the
	 * reason.
	 */
	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		try {
			HttpcTraceHelper.HttpcEndValue httpcEndValue = new HttpcTraceHelper.HttpcEndValue();

			{
				HttpURLConnection urlCon = (HttpURLConnection) hookPoint.this1;

				httpcEndValue.exception = thr;
				try {
					httpcEndValue.status = urlCon.getResponseCode();
					if (httpcEndValue.status >= 400) {
						httpcEndValue.status_reason = urlCon.getResponseMessage();
					}
				} catch (SocketTimeoutException e) {
					httpcEndValue.status = 0;
					httpcEndValue.status_reason = e.toString();
					Logger.println("ForHttpURLConnection", 10, e.toString());
				}

				PluginHttpCallEnd.process(ctx, httpcEndValue);
			}

			return httpcEndValue;
		} catch (Throwable t) {
			// logCount is static and post-decremented, so only the first five failures across all
			// instances are logged.
			if (logCount-- > 0) {
				Logger.println("ForHttpURLConnection", t);
			}
		}
		return null;
	}
}
