package valvadex.agent.trace.httpc;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.proxy.IJdkHttpClient11;
import valvadex.agent.proxy.JdkHttpClient11Factory;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.httpc.urlnorm.HttpcUrlNorm;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.IntKeyLinkedMap;

/**
 * Traces the JDK HttpClient; header injection happens separately in injectHeaders, which relies on
 * the thread-local state set by start and cleared by end.
 */
public class ForJdkHttpClient11 implements HttpcTraceHelper.IHelper {

	private static final Configure conf = Configure.getInstance();
	/**
	 * Shared across all instances, capped at 20 proxies keyed by class identity hash.
	 */
	private static final IntKeyLinkedMap<IJdkHttpClient11> proxyCache =
			new IntKeyLinkedMap<IJdkHttpClient11>().setMax(20);

	// Per-thread nesting depth of send calls.
	public static final ThreadLocal<Integer> sendDepth = new ThreadLocal<Integer>() {
		protected Integer initialValue() { return 0; }
	};

	// Set in start() and cleared in end(); injectHeaders() only injects while it is true.
	public static final ThreadLocal<Boolean> injectEnabled = new ThreadLocal<Boolean>() {
		protected Boolean initialValue() { return Boolean.FALSE; }
	};

	// The stepId of the current in-flight HTTP call, used by injectHeaders() as the caller step.
	public static final ThreadLocal<Long> callerStepId = new ThreadLocal<Long>() {
		protected Long initialValue() { return 0L; }
	};

	/**
	 * enterSend and exitSend must be paired, or the depth drifts for later calls on this thread.
	 */
	public static void enterSend() {
		sendDepth.set(sendDepth.get().intValue() + 1);
	}

	public static void exitSend() {
		sendDepth.set(sendDepth.get().intValue() - 1);
	}

	public static IJdkHttpClient11 getProxy(HookArgs hookPoint) {
		return getProxyByClass(hookPoint.this1.getClass());
	}

	/**
	 * Get the proxy for the given class, creating it on first use.
	 * Proxies are cached in an IntKeyLinkedMap keyed by the identity hash of the class.
	 */
	public static IJdkHttpClient11 getProxyByClass(Class cls) {
		int key = System.identityHashCode(cls);
		IJdkHttpClient11 proxy = proxyCache.get(key);
		if (proxy == null) {
			synchronized (proxyCache) {
				// Checked again under the lock so only one proxy per class is created and cached.
				proxy = proxyCache.get(key);
				if (proxy == null) {
					proxy = JdkHttpClient11Factory.create(cls.getClassLoader());
					proxyCache.put(key, proxy);
					if (ConfTrace.debug_jdkhttpclient_enabled) {
						Logger.println("JdkHttpClient11", "proxy created for " + cls.getName());
					}
				}
			}
		}
		return proxy;
	}

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		// When disabled, false is returned before any state is set, so injectHeaders stays off.
		if (!ConfTrace.trace_jdkhttpclient_enabled) {
			return false;
		}

		step.driver = "JdkHttpClient";

		try {
			IJdkHttpClient11 proxy = getProxy(hookPoint);
			Object request = null;
			// args[0] = HttpRequest for send(HttpRequest, handler)
			// args[0] = HttpRequest for sendAsync(HttpRequest, handler)
			if (hookPoint.args != null && hookPoint.args.length >= 1) {
				request = hookPoint.args[0];
			}

			if (request == null) {
				Logger.println("JdkHttpClient11", "start: request arg is null");
				ctx.httpc_url = hookPoint.class1;
				return true;
			}

			// Host, port, URI, query and method are all read before use; a failure in any of them
			// falls to the catch block.
			String host = proxy.getHost(request);
			int port = proxy.getPort(request);
			String uri = proxy.getURI(request);
			String query = proxy.getQuery(request);
			String method = proxy.getMethod(request);

			if (ConfTrace.debug_jdkhttpclient_enabled) {
				Logger.println("JdkHttpClient11", 60, "active - tracing started");
				Logger.println("JdkHttpClient11",
						"start: method=" + method + " host=" + host + " port=" + port + " uri=" + uri + " query=" + query);
			}

			if (host != null) {
				ctx.httpc_host = host;
				ctx.httpc_port = port;
			}

			// URL normalization: same pattern as ForNettyHttpRequest
			String normalizedUrl = uri != null ? uri : "/";
			if (ConfTrace.trace_origin_httpc_enabled) {
				normalizedUrl = HttpcUrlNorm.normalize(normalizedUrl, step);
			} else {
				normalizedUrl = HttpcUrlNorm.normalize(normalizedUrl);
			}
			if (normalizedUrl == null || normalizedUrl.length() == 0) {
				normalizedUrl = "/";
			}
			ctx.httpc_url = normalizedUrl;

			if (ConfTrace.debug_jdkhttpclient_enabled) {
				Logger.println("JdkHttpClient11", "start: normalized url=" + ctx.httpc_url);
			}
		} catch (Throwable t) {
			Logger.println("JdkHttpClient11", 10, "start error: " + t, t);
			if (ctx.httpc_url == null)
				ctx.httpc_url = hookPoint.class1;
		}

		// Store stepId for injectHeaders() to use as callerTx on this HTTP call.
		callerStepId.set(step.stepId);
		injectEnabled.set(Boolean.TRUE);
		if (ConfTrace.debug_jdkhttpclient_enabled) {
			Logger.println("JdkHttpClient11", "start: injectEnabled=true callerStepId=" + step.stepId);
		}
		return true;
	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		// Clear the injection state of this call.
		injectEnabled.set(Boolean.FALSE);
		callerStepId.set(0L);

		try {
			HttpcTraceHelper.HttpcEndValue result = new HttpcTraceHelper.HttpcEndValue();
			result.exception = thr;

			Object returnValue = hookPoint.returnValue;
			// A null return with no exception still yields a result with the default status.
			if (returnValue != null) {
				IJdkHttpClient11 proxy = getProxy(hookPoint);
				result.status = proxy.getStatus(returnValue);
				if (ConfTrace.debug_jdkhttpclient_enabled) {
					Logger.println("JdkHttpClient11", "end: status=" + result.status + " thr=" + thr);
				}
			} else if (thr != null) {
				// Exception case
				if (ConfTrace.debug_jdkhttpclient_enabled) {
					Logger.println("JdkHttpClient11", "end: exception=" + thr);
				}
			} else {
				// returnValue==null but no exception
				if (ConfTrace.debug_jdkhttpclient_enabled) {
					Logger.println("JdkHttpClient11", "end: returnValue=null thr=null");
				}
			}
			return result;

		} catch (Throwable t) {
			Logger.println("JdkHttpClient11", 10, "end error: " + t, t);
			return null;
		}
	}

	/**
	 * Adds the trace propagation headers through a cached proxy.
	 * Returns the argument unchanged when nothing is injected or on any failure path.
	 */
	public static Object injectHeaders(Object headers) {
		try {
			TraceContext ctx = TraceContextManager.getLocalContext();
			// With no local context, no mtrace, or outside a start/end pair, the headers object is
			// returned as given.
			if (ctx == null) return headers;

			if (!ConfMTrace.mtrace_enabled) return headers;

			// injectEnabled is set in start() and cleared in end() — per http call lifecycle
			if (!injectEnabled.get()) return headers;

			long stepId = callerStepId.get();
			String poid = TraceContext.transferPOID();
			// Each header value is null when its setting is off or, for callerTx, when mtid is 0.
			String specUrl = ConfMTrace.stat_mtrace_enabled ? ctx.transferSPEC_URL1() : null;
			String callerTx = (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0L)
					? ctx.transferMTID_CALLERTX(stepId) : null;
			String traceparent = ConfMTrace.mtrace_traceparent_enabled
					? ctx.trasferMTID_TRACEPARENT(stepId) : null;

			if (ConfTrace.debug_jdkhttpclient_enabled) {
				Logger.println("JdkHttpClient11", "injectHeaders: poid=" + poid
						+ " specUrl=" + specUrl + " callerTx=" + callerTx
						+ " traceparent=" + traceparent + " stepId=" + stepId);
			}

			// Use any cached proxy (they all implement the same interface).
			IJdkHttpClient11 proxy = getAnyProxy();
			if (proxy == null) {
				Logger.println("JdkHttpClient11", "injectHeaders: no proxy available");
				return headers;
			}
			return proxy.injectHeaders(headers, poid, specUrl, callerTx, traceparent);

		} catch (Throwable t) {
			Logger.println("JdkHttpClient11", 10, "injectHeaders error: " + t, t);
			return headers;
		}
	}

	/**
	 * Get any available cached proxy (used by injectHeaders(), which has no HookArgs).
	 */
	private static IJdkHttpClient11 getAnyProxy() {
		// Depends on the map's enumeration order; any entry is accepted.
		Enumeration<IJdkHttpClient11> en = proxyCache.values();
		if (en.hasMoreElements()) {
			return en.nextElement();
		}
		return null;
	}
}
