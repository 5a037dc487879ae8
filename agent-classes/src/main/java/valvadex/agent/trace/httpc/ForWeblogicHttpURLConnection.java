/*
 * Traces WebLogic HttpURLConnection use across several hooked methods of one connection. connect
 * or getOutputStream adds trace headers early and saves the step id in a thread-local. The first
 * other method records the URL, host and port, reuses that step id, and marks the connection so
 * later hooks on it are ignored. end reads the response code straight from the connection.
 */
package valvadex.agent.trace.httpc;

import java.net.HttpURLConnection;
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

public class ForWeblogicHttpURLConnection implements HttpcTraceHelper.IHelper {
	Configure conf = Configure.getInstance();
	/**
	 * Carries the step id from the header-adding call to the later recording call on the same
	 * thread; it is cleared once consumed.
	 */
	static ThreadLocal<Long> stepIdTable = new ThreadLocal();
	/**
	 * Holds identity hashes of connections already recorded; a hit makes start return false, so
	 * HttpcTraceHelper returns no helper.
	 */
	static IntLinkedSet urlConTable = new IntLinkedSet().setMax(10000);

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		try {
			int urlConHash = System.identityHashCode(hookPoint.this1);
			if (urlConTable.contains(urlConHash))
				return false;
			step.driver = "WLCon";
			HttpURLConnection urlCon = (HttpURLConnection) hookPoint.this1;
			if ("connect".equals(hookPoint.method) || "getOutputStream".equals(hookPoint.method)) {
				// 첫번째 갖고 이후의 단계에서 header 입력
				transfer(ctx, step, urlCon);
				stepIdTable.set(step.stepId);
				return false;
			}
			urlConTable.put(urlConHash);

			boolean ok = false;

			// When the context has no URL yet, headers are added at the end of this call;
			// otherwise the step id saved by connect or getOutputStream, if there is one, is
			// reused.
			if (ctx.httpc_url == null) {
				ok = true;
			} else {
				// reuse the step id remembered when the headers were added
				Long id = stepIdTable.get();
				if (id != null) {
					step.stepId = id.longValue();
					stepIdTable.set(null);
				}
			}

			URL url = urlCon.getURL();
			ctx.httpc_url = url.getPath();
			if(ConfTrace.trace_origin_httpc_enabled) {
				ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url, step);
			}
			else {
				ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url);
			}
			
			if ("".equals(ctx.httpc_url)) {
				ctx.httpc_url = "/";
			}
			ctx.httpc_host = url.getHost();

			ctx.httpc_port = url.getPort();
			// getPort returns -1 when the URL has no explicit port, so the scheme's default is
			// used: 443 for https, 80 otherwise.
			if (ctx.httpc_port <= 0) {
				if ("https".equals(url.getProtocol())) {
					ctx.httpc_port = 443;
				} else {
					ctx.httpc_port = 80;
				}
			}

			if (ok) {
				transfer(ctx, step, urlCon);
			}
		} catch (Throwable e) {
		}
		// Any failure above is swallowed; the hooked class name then stands in for a missing URL.
		if (ctx.httpc_url == null) {
			ctx.httpc_url = hookPoint.class1;
		}
		return true;
	}

	private void transfer(TraceContext ctx, HttpcStepX step, HttpURLConnection urlCon) {
		try {
			if(ConfMTrace.mtrace_enabled) {
				urlCon.setRequestProperty(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());

				if (ConfMTrace.stat_mtrace_enabled) {
					urlCon.setRequestProperty(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
				}

				if(ConfMTrace.mtid_mtrace_enabled) {
					if (ctx.mtid != 0) {
						urlCon.setRequestProperty(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(step.stepId));
					}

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

	/**
	 * Limits failure logging in end to the first five errors.
	 */
	static private int logCount = 5;

	public void checkTarget(HookArgs hookPoint) {
	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		try {
			HttpcTraceHelper.HttpcEndValue httpcEndValue = new HttpcTraceHelper.HttpcEndValue();

			HttpURLConnection urlCon = (HttpURLConnection) hookPoint.this1;
			httpcEndValue.exception = thr;
			// getResponseCode may itself connect or throw; any failure returns null and is logged.
			httpcEndValue.status = urlCon.getResponseCode();
			if (httpcEndValue.status >= 400) {
				httpcEndValue.status_reason = urlCon.getResponseMessage();
			}
			PluginHttpCallEnd.process(ctx, httpcEndValue);
			return httpcEndValue;
		} catch (Throwable t) {
			if (logCount-- > 0)
				Logger.println("ForHttpURLConnection", t);
			return null;
		}
	}

}
