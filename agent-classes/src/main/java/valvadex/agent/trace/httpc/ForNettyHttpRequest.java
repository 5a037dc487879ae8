/*
 * Traces Netty HTTP requests from the hook's first argument. A cached proxy reads the host header
 * and URI. A host of the form name:port is split into host and port, and the query is dropped
 * before normalization. Propagation headers are then added to the request. end reads the status
 * from the returned response and runs the call-end plugin. Proxies live in a static map capped at
 * 20 entries and keyed by the hooked class. Any failure clears this instance's ok flag; start then
 * only sets the class-name fallback and end returns null.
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

public class ForNettyHttpRequest implements HttpcTraceHelper.IHelper {
    private boolean ok = true;
    private static IntKeyLinkedMap<IHttpClient> httpclients = new IntKeyLinkedMap<IHttpClient>().setMax(20);
    Configure conf = Configure.getInstance();

    public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
        step.driver = "Netty";
        // Needs at least one argument, the request; otherwise only the fallback below applies.
        if (ok && hookPoint.args != null && hookPoint.args.length >= 1) {
            try {
                

                IHttpClient httpclient = getProxy(hookPoint);
                
                String host = httpclient.getHost(hookPoint.args[0]);
                if (host != null) {
                    // For "h:8080" the host becomes "h" and the port 8080 via CastUtil.cint.
                    // Without a colon, the context's earlier port is left unchanged.
                    int x = host.indexOf(':');
                    if (x >= 0) {
                        ctx.httpc_host = host.substring(0, x);
                        ctx.httpc_port = CastUtil.cint(host.substring(x + 1));
                    } else {
                        ctx.httpc_host = host;
                    }
                }

                ctx.httpc_url = httpclient.getURI(hookPoint.args[0]);
                // The query is removed before normalization, so "/a?b=1" is normalized as "/a".
                ctx.httpc_url=stripQuery(ctx.httpc_url);
                
                if (ConfTrace.trace_origin_httpc_enabled) {
                    ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url, step);
                } else {
                    ctx.httpc_url = HttpcUrlNorm.normalize(ctx.httpc_url);
                }
                // Unlike the other helpers, this transfer only adds headers and does not run the
                // call-start plugin.
                transfer(httpclient, ctx, step, hookPoint.args[0]);
            } catch (Throwable e) {
                // this hook is stop for this session
                ok = false;
            }
        }
        // Covers a disabled helper, missing arguments, a failure, or a null URI.
        if (ctx.httpc_url == null)
            ctx.httpc_url = hookPoint.class1;
        return true;
    }
    
    private IHttpClient getProxy(HookArgs hookPoint) {
        // The identity hash of the hooked class selects a proxy created from that class's loader.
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

    /**
     * The caller header needs a nonzero mtid, and traceparent is added only when non-null. A
     * failure is logged and disables this helper for both start and end.
     */
    private void transfer(IHttpClient httpclient, TraceContext ctx, HttpcStepX step, Object req) {
        Configure.getInstance();
        try {
            if (ConfMTrace.mtrace_enabled) {
                httpclient.addHeader(req, ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
                if (ConfMTrace.stat_mtrace_enabled) {
                    httpclient.addHeader(req, ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
                }
                if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0L) {
                    httpclient.addHeader(req, ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(step.stepId));
                }
                if (ConfMTrace.mtrace_traceparent_enabled) {
                    String traceparent = ctx.trasferMTID_TRACEPARENT(step.stepId);
                    if (traceparent != null) {
                        httpclient.addHeader(req, ConfMTrace._trace_mtrace_traceparent_key, traceparent);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.println("A134", 10, e);
            ok = false;
        }
    }
    
    /**
     * Returns null for null input. A '?' at index 0 leaves the string unchanged because the cut
     * needs y > 0.
     */
    private String stripQuery(String url) {
        if (url == null)
            return null;
        int y = url.indexOf('?');
        if (y > 0) {
            return url.substring(0, y);
        } else {
            return url;
        }
    }

   
    /**
     * Null is returned while disabled or when there is no response. The reason text is read only
     * when the status is 400 or higher.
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
            } catch (Throwable t) {
                ok = false;
                Logger.println("A135", 10, t);
            }
        }
        return null;
    }
}
