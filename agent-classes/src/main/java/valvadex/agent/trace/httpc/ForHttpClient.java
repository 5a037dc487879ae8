/*
 * Traces calls to an Apache HTTP client whose hooked method takes three arguments, reaching the
 * request object in the second argument only through reflection. start reads the request URI to
 * set path, host and port in the trace context and adds the cross-service trace headers. end reads
 * the status code after the call and passes the result to the end plugin. Both share the ok flag:
 * the first failure in either turns off reflective access for this helper for good. After that,
 * start falls back to the hooked class name and end returns null.
 */
package valvadex.agent.trace.httpc;

import java.lang.reflect.Method;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.urlnorm.HttpcUrlNorm;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.CastUtil;

public class ForHttpClient implements HttpcTraceHelper.IHelper {
	Configure conf = Configure.getInstance();
	private boolean ok = true;

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		step.driver = "ApacheClient";
		if (ok && hookPoint.args != null && hookPoint.args.length == 3) {
			try {
				// Looks up getURI on the runtime request class; the result is used only when its
				// class name ends with URI, otherwise only the headers are added.
				Method method = hookPoint.args[1].getClass().getMethod("getURI");
				Object o = method.invoke(hookPoint.args[1]);
				if (o != null && o.getClass().getName().endsWith("URI")) {
					Class c = o.getClass();
					String url = CastUtil.cString(c.getMethod("getPath").invoke(o));
					if (ConfTrace.trace_origin_httpc_enabled) {
						ctx.httpc_url = HttpcUrlNorm.normalize(url, step);
					} else {
						ctx.httpc_url = HttpcUrlNorm.normalize(url);
					}
					if ("".equals(ctx.httpc_url)) {
						ctx.httpc_url = "/";
					}
					ctx.httpc_host = CastUtil.cString(c.getMethod("getHost").invoke(o));
					ctx.httpc_port = CastUtil.cint(c.getMethod("getPort").invoke(o));
					// A port of zero or less is replaced by the scheme default, e.g. an https URI
					// with port -1 gets 443 and anything else gets 80; if the scheme lookup fails,
					// the port is left as it is.
					if (ctx.httpc_port <= 0) {
						try {
							if ("https".equals(c.getMethod("getScheme").invoke(o))) {
								ctx.httpc_port = 443;
							} else {
								ctx.httpc_port = 80;
							}
						} catch (Exception e) {
						}
					}
				}
				if (ConfMTrace.mtrace_enabled) {
					method = hookPoint.args[1].getClass().getMethod("addRequestHeader", String.class, String.class);
					method.invoke(hookPoint.args[1], ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
					if (ConfMTrace.stat_mtrace_enabled) {
						method.invoke(hookPoint.args[1], ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
					}
					if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
						method.invoke(hookPoint.args[1], ConfMTrace._trace_mtrace_caller_key,
								ctx.transferMTID_CALLERTX(step.stepId));
					}
					if (ConfMTrace.mtrace_traceparent_enabled) {
						String traceparent = ctx.trasferMTID_TRACEPARENT(step.stepId);
						if (traceparent != null) {
							method.invoke(hookPoint.args[1], ConfMTrace._trace_mtrace_traceparent_key, traceparent);
						}
					}
				}

				return true;
			} catch (Throwable e) {
				Logger.println("A130", 10, e);
				ok = false;
			}
		}
		// Reached when the arguments did not match or reflection failed; a URL already set before
		// the failure is kept.
		if (ctx.httpc_url == null) {
			ctx.httpc_url = hookPoint.class1;
		}

		return true;
	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		if (ok && hookPoint.args != null && hookPoint.args.length == 3) {
			Configure.getInstance();
			try {
				Object httpMethod = hookPoint.args[1];
				HttpcTraceHelper.HttpcEndValue httpcEndValue = new HttpcTraceHelper.HttpcEndValue();
				httpcEndValue.exception = thr;
				Method method = null;
				method = httpMethod.getClass().getMethod("getStatusCode");
				method.setAccessible(true);
				httpcEndValue.status = CastUtil.cint(method.invoke(httpMethod));
				// The status text is read only for error statuses, 400 and above.
				if (httpcEndValue.status >= 400) {
					method = httpMethod.getClass().getMethod("getStatusText");
					method.setAccessible(true);
					httpcEndValue.status_reason = CastUtil.cString(method.invoke(httpMethod));
				}

				PluginHttpCallEnd.process(ctx, httpcEndValue);

				return httpcEndValue;
			} catch (Throwable e) {
				ok = false;
				Logger.println("A131", 10, e);
			}
		}
		return null;
	}
}
