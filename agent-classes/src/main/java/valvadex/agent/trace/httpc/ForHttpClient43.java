/*
 * Traces Apache HTTP client calls whose first hooked argument is the target host and whose second
 * is the request. It works through a per-class IHttpClient proxy from HttpClient43Factory, held in
 * a static cache of up to twenty. start records host, port and normalized URI, then transfer adds
 * the trace headers and runs the start plugin. end turns the returned response into a status and,
 * for errors, a reason. The ok flag, declared below getProxy, is cleared by a failure in any of
 * these steps and then disables proxy use for this helper.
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

public class ForHttpClient43 implements HttpcTraceHelper.IHelper {
	Configure conf = Configure.getInstance();
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(20);

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		step.driver = "ApacheClient";
		if (ok) {
			try {
				if (hookPoint.args != null && hookPoint.args.length >= 2) {
					IHttpClient httpclient = getProxy(hookPoint);
					String host = httpclient.getHost(hookPoint.args[0]);
					int port = httpclient.getPort(hookPoint.args[0]);

					// Host and port are copied only when the proxy returns a non-null host;
					// otherwise the context keeps its earlier values.
					if (host != null) {
						ctx.httpc_host = host;
						ctx.httpc_port = port;
					}
					ctx.httpc_url = httpclient.getURI(hookPoint.args[1]);
					if (ConfTrace.trace_origin_httpc_enabled) {
						ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url, step);
					} else {
						ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url);
					}
					// An empty normalized path is recorded as the root, /.
					if ("".equals(ctx.httpc_url)) {
						ctx.httpc_url = "/";
					}
					transfer(httpclient, ctx, step, hookPoint.args[0], hookPoint.args[1]);
				}
				// Returns true even when there are fewer than two arguments, leaving the URL
				// unchanged and skipping the class-name fallback below.
				return true;
			} catch (Exception e) {
				ok = false;
			}
		}
		// Reached once ok is false; the hooked class name fills the URL only if none was set
		// before the failure.
		if (ctx.httpc_url == null) {
			ctx.httpc_url = hookPoint.class1;
		}
		return true;
	}

	private IHttpClient getProxy(HookArgs hookPoint) {
		int key = System.identityHashCode(hookPoint.this1.getClass());
		IHttpClient httpclient = httpclients.get(key);

		// On a miss a proxy is created from the hooked class's class loader and stored while
		// holding this helper's lock.
		if (null == httpclient) {
			synchronized (this) {
				httpclient = HttpClient43Factory.create(hookPoint.this1.getClass().getClassLoader());
				httpclients.put(key, httpclient);
			}
		}
		return httpclient;
	}

	private boolean ok = true;

	private void transfer(IHttpClient httpclient, TraceContext ctx, HttpcStepX step, Object host, Object req) {
		Configure.getInstance();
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

			PluginHttpCallStart.process(ctx, httpclient, host, req);
		} catch (Throwable t) {
			Logger.println("A134", 10, t);
			ok = false;
		}
	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		if (ok && hookPoint.returnValue != null) {
			try {
				HttpcTraceHelper.HttpcEndValue httpcEndValue = new HttpcTraceHelper.HttpcEndValue();
				IHttpClient httpclient = getProxy(hookPoint);
				httpcEndValue.exception = thr;
				httpcEndValue.status = httpclient.getStatus(hookPoint.returnValue);

				// Only statuses of 400 and above fetch the reason text before the end plugin sees
				// the value.
				if (httpcEndValue.status >= 400) {
					httpcEndValue.status_reason = httpclient.getStatusReason(hookPoint.returnValue);
				}
				PluginHttpCallEnd.process(ctx, httpcEndValue);
				return httpcEndValue;
			} catch (Throwable e) {
				ok = false;
				Logger.println("A135", 10, e);
			}
		}
		return null;
	}
}
