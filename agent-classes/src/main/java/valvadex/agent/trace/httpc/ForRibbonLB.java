/*
 * Traces calls through a Ribbon load-balancing HTTP client. start pulls the host, port and URL
 * from the hooked call's arguments, normalizes the URL and adds trace headers to the request,
 * while end reads the response status. Both go through a proxy that is made for each client class
 * loader and kept in a static map. The instance field ok turns off all extraction after the first
 * failure, so later calls only get the fallback URL.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.plugin.PluginHttpCallEnd;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.proxy.NettyHttpClientFactory;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.urlnorm.HttpcUrlNorm;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.CastUtil;
import valvadex.util.IntKeyLinkedMap;

public class ForRibbonLB implements HttpcTraceHelper.IHelper {

	/**
	 * Cleared by any exception in start, transfer or end; once false, this instance skips
	 * extraction for as long as it is used.
	 */
	private boolean ok = true;
	/**
	 * Shared by all instances and keyed by the identity hash of the hooked object's class, with
	 * setMax(5) bounding the cache.
	 */
	private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap().setMax(5);
	Configure conf = Configure.getInstance();

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		step.driver = "Ribbon";
		if (ok) {
			// Needs at least three arguments: args[0] is read as the host, and args[1] as the
			// request that carries the URI and receives the headers.
			if (hookPoint.args != null && hookPoint.args.length > 2) {
				try {
					IHttpClient httpclient = getProxy(hookPoint);
					String host = httpclient.getHost(hookPoint.args[0]);
					if (host != null) {
						int x = host.indexOf(':');
						// Splits "svc:8080" into host "svc" and port 8080; a host with no colon
						// leaves the port unchanged.
						if (x >= 0) {
							ctx.httpc_host = host.substring(0, x);
							ctx.httpc_port = CastUtil.cint(host.substring(x + 1));
						} else
							ctx.httpc_host = host;
					}
					ctx.httpc_url = httpclient.getURI(hookPoint.args[1]);
					ctx.httpc_url = stripQuery(ctx.httpc_url);
					if(ConfTrace.trace_origin_httpc_enabled) {
						ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url, step);
					}
					else {
						ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url);
						
					}
					transfer(httpclient, ctx, step,hookPoint.args[1]);
				} catch (Throwable e) {
					ctx.httpc_url = e.toString();
					e.printStackTrace();
					ok = false;
				}
			}
		}
		// Falls back to the hooked class name so the step always has a URL; start returns true in
		// every case.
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
				httpclient = NettyHttpClientFactory.create(hookPoint.this1.getClass().getClassLoader());
				httpclients.put(key, httpclient);
			}
		}
		return httpclient;
	}

	private void transfer(IHttpClient httpclient, TraceContext ctx, HttpcStepX step, Object req) {
		try {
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
			}
		} catch (Throwable e) {
			Logger.println("A134", 10, e);
			ok = false;
		}
	}

	/**
	 * Cuts at the first '?' found after index 0, so "/a/b?x=1" becomes "/a/b".
	 */
	private String stripQuery(String url) {
		if (url == null)
			return null;

			int y = url.indexOf('?');
			if (y > 0) {
				return url.substring(0, y);
			}
		return url;
	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		if (ok) {
			if (hookPoint.returnValue != null) {
				try {
					HttpcTraceHelper.HttpcEndValue httpcEndValue = new HttpcTraceHelper.HttpcEndValue();
					IHttpClient httpclient = getProxy(hookPoint);
					httpcEndValue.exception = thr;
					httpcEndValue.status = httpclient.getStatus(hookPoint.returnValue);
					// The reason text is fetched only for error statuses such as 404 or 503, not
					// for 200.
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
		}
		return null;
	}

}
