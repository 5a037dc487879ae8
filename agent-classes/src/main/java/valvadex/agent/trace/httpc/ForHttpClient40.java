/*
 * Traces calls to an Apache HTTP client whose hooked method gets a host in its first argument and
 * a request in its second. Those objects are reached through an IHttpClient proxy that
 * HttpClient43Factory builds per client class and that is cached in a static map. start uses the
 * proxy to record host, port and normalized URI and to add trace headers, and end uses it to read
 * the response status. A failure in start, transfer or end clears ok, after which this helper
 * records only the class and method name and end returns null.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.proxy.HttpClient43Factory;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.urlnorm.HttpcUrlNorm;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.IntKeyLinkedMap;

public class ForHttpClient40 implements HttpcTraceHelper.IHelper {
	Configure conf = Configure.getInstance();
	private boolean ok = true;
	/**
	 * Static cache keyed by the identity hash of the hooked object's class, holding at most five
	 * proxies.
	 */
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(5);

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		step.driver = "ApacheClient";
		try {
			if (!ok) {
				// Once disabled, the URL becomes the class and method joined by a dot, e.g.
				// Foo.execute.
				ctx.httpc_url = hookPoint.class1 + "." + hookPoint.method;
			} else if (hookPoint.args != null && hookPoint.args.length >= 2) {
				IHttpClient httpclient = getProxy(hookPoint);
				ctx.httpc_host = httpclient.getHost(hookPoint.args[0]);
				ctx.httpc_port = httpclient.getPort(hookPoint.args[0]);
				ctx.httpc_url = httpclient.getURI(hookPoint.args[1]);
				if (ConfTrace.trace_origin_httpc_enabled) {
					ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url, step);
				} else {
					ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url);
				}
				if ("".equals(ctx.httpc_url)) {
					ctx.httpc_url = "/";
				}
				transfer(httpclient, ctx, step, hookPoint.args[0], hookPoint.args[1]);
				return true;
			}
		} catch (Exception e) {
			ok = false;
			// On failure the exception's text becomes the URL, so the class-name fallback below
			// does not apply.
			ctx.httpc_url = e.toString();
		}
		if (ctx.httpc_url == null) {
			ctx.httpc_url = hookPoint.class1;
		}
		return true;
	}

	private IHttpClient getProxy(HookArgs hookPoint) {
		// Each proxy is built from the hooked class's own class loader; on a miss a new one is
		// created and stored while holding this helper's lock.
		int key = System.identityHashCode(hookPoint.this1.getClass());
		IHttpClient httpclient = httpclients.get(key);
		if (httpclient == null) {
			synchronized (this) {
				httpclient = HttpClient43Factory.create(hookPoint.this1.getClass().getClassLoader());
				httpclients.put(key, httpclient);
			}
		}
		return httpclient;
	}

	private void transfer(IHttpClient httpclient, TraceContext ctx, HttpcStepX step, Object host, Object req) {
		try {
			if (ConfMTrace.mtrace_enabled) {
				httpclient.addHeader(req, ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
				if (ConfMTrace.stat_mtrace_enabled) {
					httpclient.addHeader(req, ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
				}
				if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
					httpclient.addHeader(req, ConfMTrace._trace_mtrace_caller_key,
							ctx.transferMTID_CALLERTX(step.stepId));
				}
				if (ConfMTrace.mtrace_traceparent_enabled) {
					String traceparent = ctx.trasferMTID_TRACEPARENT(step.stepId);
					if (traceparent != null) {
						httpclient.addHeader(req, ConfMTrace._trace_mtrace_traceparent_key, traceparent);
					}
				}
			}

			// The start plugin runs after the headers are added and also receives the proxy, host
			// and request; any error here clears ok.
			PluginHttpCallStart.process(ctx, httpclient, host, req);
		} catch (Throwable t) {
			ok = false;
		}

	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		// Requires a non-null return value, which the proxy reads as the response to get the
		// status and, at 400 or above, its reason.
		if (ok && hookPoint.returnValue != null) {
			try {
				HttpcTraceHelper.HttpcEndValue httpcEndValue = new HttpcTraceHelper.HttpcEndValue();
				IHttpClient httpclient = getProxy(hookPoint);
				httpcEndValue.exception = thr;
				httpcEndValue.status = httpclient.getStatus(hookPoint.returnValue);

				if (httpcEndValue.status >= 400) {
					httpcEndValue.status_reason = httpclient.getStatusReason(hookPoint.returnValue);
				}

				PluginHttpCallEnd.process(ctx, httpcEndValue);

				return httpcEndValue;
			} catch (Throwable e) {
				ok = false;
				Logger.println("A133", 10, e);
			}
		}
		return null;
	}
}
