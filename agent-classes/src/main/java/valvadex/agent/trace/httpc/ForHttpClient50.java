/*
 * Traces outgoing Apache-client HTTP calls. start reads host, port and request URI through a
 * proxy, normalizes the URI into the trace context, then adds propagation headers and runs the
 * call-start plugin. end reads the status from the returned response and runs the call-end plugin.
 * Proxies are cached per hooked class in a static map capped at 20 entries. Any failure clears
 * this instance's ok flag; after that, start only falls back to the class name and end returns
 * null.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.proxy.HttpClient50Factory;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.urlnorm.HttpcUrlNorm;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.IntKeyLinkedMap;

public class ForHttpClient50 implements HttpcTraceHelper.IHelper {
	Configure conf = Configure.getInstance();
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(20);
	private boolean ok = true;

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		step.driver = "ApacheClient";
		if (ok) {
			try {
				// The first argument is asked for the host first; if it yields null, host and port
				// come from the second argument, which also supplies the URI and receives the
				// headers.
				if (hookPoint.args != null && hookPoint.args.length >= 2) {
					IHttpClient httpclient = getProxy(hookPoint);
					String host = null;

					host = httpclient.getHost(hookPoint.args[0]);
					int port = 0;
					if (host != null) {
						port = httpclient.getPort(hookPoint.args[0]);
					} else {
						if (hookPoint.args[1] != null) {
							host = httpclient.getHost(hookPoint.args[1]);
							port = httpclient.getPort(hookPoint.args[1]);
						}
					}

					// When neither argument yields a host, the context's earlier host and port are
					// left as they were.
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
					// An empty normalized path is stored as "/" so the URL is never blank.
					if ("".equals(ctx.httpc_url))
						ctx.httpc_url = "/";
					transfer(httpclient, ctx, step, hookPoint.args[0], hookPoint.args[1]);
				}
				// Also returns true when fewer than two arguments are present; the context URL is
				// then left untouched and the class-name fallback below is skipped.
				return true;
			} catch (Exception e) {
				// this hook is stop for this session
				ok = false;
			}
		}

		// Reached only when ok is false, either from an earlier failure or one just caught above.
		if (ctx.httpc_url == null)
			ctx.httpc_url = hookPoint.class1;

		return true;
	}

	private IHttpClient getProxy(HookArgs hookPoint) {
		// Keyed by the identity hash of the hooked object's class, so each client class gets its
		// own proxy, built from that class's loader.
		int key = System.identityHashCode(hookPoint.this1.getClass());
		IHttpClient httpclient = httpclients.get(key);
		if (httpclient == null) {
			synchronized (this) {
				httpclient = HttpClient50Factory.create(hookPoint.this1.getClass().getClassLoader());
				httpclients.put(key, httpclient);
			}
		}
		return httpclient;
	}

	/**
	 * Headers are added only when mtrace is on. The caller header also needs a nonzero mtid, and
	 * traceparent is sent only if one was produced. The start plugin runs either way. Any
	 * throwable is logged and disables this helper.
	 */
	private void transfer(IHttpClient httpclient, TraceContext ctx, HttpcStepX step, Object host, Object req) {
		try {
			if (ConfMTrace.mtrace_enabled) {
				httpclient.addHeader(req, ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
				if (ConfMTrace.stat_mtrace_enabled) {
					httpclient.addHeader(req, ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
				}
				if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0L) {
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

		} catch (Throwable e) {
			Logger.println("A134", 10, e);
			ok = false;
		}
	}

	/**
	 * The reason text is fetched only for error statuses: 404 gets a reason, 302 does not.
	 */
	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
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
				Logger.println("A135", 10, e);
			}
		}
		return null;
	}
}
