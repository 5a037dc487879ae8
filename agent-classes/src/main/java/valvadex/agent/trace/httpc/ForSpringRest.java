/*
 * Traces Spring client HTTP requests. start asks a proxy for the host, port and URI of the hooked
 * request object, normalizes the URI, adds trace headers and hands the request to the start
 * plugin, and end turns the response into a status value. Proxies come from SpringRestFactory, one
 * for each request class loader, and are kept in a static cache. The driver label given at
 * construction tells apart the request types registered in HttpcTraceHelper.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.plugin.PluginHttpCallStart;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.proxy.SpringRestFactory;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.urlnorm.HttpcUrlNorm;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.IntKeyLinkedMap;

public class ForSpringRest implements HttpcTraceHelper.IHelper {

	/**
	 * Set false by the first exception in start or end; after that, start records only the class
	 * and method name, e.g. "Foo.execute", and end returns null.
	 */
	private boolean ok = true;
	private String driver;
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap().setMax(5);
	Configure conf = Configure.getInstance();

	public ForSpringRest(String driver) {
		this.driver = driver;
	}

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		step.driver = this.driver;
		try {
			if (!ok) {
				ctx.httpc_url = hookPoint.class1 + "." + hookPoint.method;
			} else {
				// Host, port and URI all come from this1, the request object, which also receives
				// the headers; the arguments are only checked for count.
				if (hookPoint.args != null && hookPoint.args.length >= 2) {
					IHttpClient httpclient = getProxy(hookPoint);
					ctx.httpc_host = httpclient.getHost(hookPoint.this1);
					ctx.httpc_port = httpclient.getPort(hookPoint.this1);
			
					ctx.httpc_url = httpclient.getURI(hookPoint.this1);
					if(ConfTrace.trace_origin_httpc_enabled) {
						ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url, step);
					}
					else {
						ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url);						
					}
					// A URI that normalizes to an empty string is recorded as the root path.
					if ("".equals(ctx.httpc_url))
						ctx.httpc_url = "/";

					transfer(httpclient, ctx, step, hookPoint.this1);
				}
			}
		} catch (Exception e) {
			// transfer runs inside this try, so a header failure also turns the helper off and
			// leaves the exception text as the URL.
			ok = false;
			ctx.httpc_url = e.toString();
		}
		if (ctx.httpc_url == null) {
			ctx.httpc_url = hookPoint.class1;
		}
		return true;
	}

	private IHttpClient getProxy(HookArgs hookPoint) {
		int key = System.identityHashCode(hookPoint.this1.getClass());
		IHttpClient httpclient = httpclients.get(key);
		if (httpclient == null) {
			synchronized (this) {
				httpclient = SpringRestFactory.create(hookPoint.this1.getClass().getClassLoader());
				httpclients.put(key, httpclient);
			}
		}
		return httpclient;
	}

	private void transfer(IHttpClient httpclient, TraceContext ctx, HttpcStepX step, Object req) {
		if(ConfMTrace.mtrace_enabled) {
			httpclient.addHeader(req, ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if (ConfMTrace.stat_mtrace_enabled) {
				httpclient.addHeader(req, ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}
			if(ConfMTrace.mtid_mtrace_enabled) {
				if (ctx.mtid != 0) {
					httpclient.addHeader(req, ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(step.stepId));
				} 				
			}

			if (ConfMTrace.mtrace_traceparent_enabled) {
				// The header is added only when the context yields a non-null value for this step
				// id.
				String traceparent = ctx.trasferMTID_TRACEPARENT(step.stepId);
				if (traceparent != null) {
					httpclient.addHeader(req, ConfMTrace._trace_mtrace_traceparent_key, traceparent);
				}
			}
		}
		// Runs whether or not mtrace is enabled, passing the request as both of its last two
		// arguments.
		PluginHttpCallStart.process(ctx, httpclient, req, req);
	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		if (ok) {
			if (hookPoint.returnValue != null) {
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
					Logger.println("HTTPC-SPRING", 10, e);
				}
			}
		}
		return null;
	}
}
