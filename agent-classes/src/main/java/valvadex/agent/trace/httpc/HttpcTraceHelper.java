/*
 * Chooses a per-library tracing helper for an outgoing call by the hooked class name, then starts
 * it. Names are stored in slash form, so dotted and slashed spellings map to the same key. Classes
 * not in the map fall back to a default helper.
 */
package valvadex.agent.trace.httpc;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

public class HttpcTraceHelper {

	/**
	 * Holds the result of a traced call's end. The helpers here fill status, set status_reason
	 * only for codes of 400 and above, and record the exception.
	 */
	public static class HttpcEndValue {
		public long pcode;
		public int oid;
		public long seq;
		public int status;
		public String status_reason;
		public Throwable exception;
	}

	public static interface IHelper {
		public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookArgs);

		public HttpcEndValue end(TraceContext ctx, HookArgs hookArgs, Throwable thr);
	}

	/**
	 * Filled only by the static block; each helper instance is shared by every call to its class.
	 */
	static Map<String, IHelper> handlers = new HashMap();
	private static IHelper defaultObj;

	static void put(String classname, IHelper obj) {
		// For example, "org.apache.commons.httpclient.HttpClient" is stored as
		// "org/apache/commons/httpclient/HttpClient"; names already in slash form pass through
		// unchanged.
		handlers.put(classname.replace('.', '/'), obj);
	}

	static {
		put("weblogic.net.http.HttpURLConnection", new ForWeblogicHttpURLConnection());
		put("sun.net.www.protocol.http.HttpURLConnection", new ForHttpURLConnection());
		put("org.apache.commons.httpclient.HttpClient", new ForHttpClient());
		put("org.apache.http.impl.client.InternalHttpClient", new ForHttpClient43());
		put("org.apache.http.impl.client.MinimalHttpClient", new ForHttpClient43());

		put("org.apache.http.impl.client.AbstractHttpClient", new ForHttpClient40());
		put("org.apache.hc.client5.http.impl.classic.InternalHttpClient", new ForHttpClient50());
		put("org.apache.hc.client5.http.impl.classic.MinimalHttpClient", new ForHttpClient50());
		put("jdk.internal.net.http.HttpClientImpl", new ForJdkHttpClient11());

		put("com.netflix.ribbon.transport.netty.http.LoadBalancingHttpClient", new ForRibbonLB());
		put("org/springframework/web/client/AbstractClientHttpRequest", new ForSpringRest("SpringRest"));
		put("org/springframework/web/client/Netty4ClientHttpRequest", new ForSpringRest("SpringNetty"));
		put("org/springframework/web/client/OkHttpClientHttpRequest", new ForSpringRest("SpringOkHttp"));

		put("tmax/webt/WebtRemoteService", new ForTpmonitor("WebT"));
		put("weblogic/wtc/gwt/TuxedoConnection", new ForTpmonitor("TUX"));
		put("bea/jolt/pool/SessionPool", new ForTpmonitor("JOLT"));

		// Converts to the same key as the dotted Ribbon entry above, so this instance replaces
		// that one.
		put("com/netflix/ribbon/transport/netty/http/LoadBalancingHttpClient", new ForRibbonLB());
		put("io/reactivex/netty/protocol/http/client/HttpClientImpl", new ForNettyHttpRequest());

		put("com/sap/conn/jco/JCoFunction", new ForJCoFuntion());
		put("org/apache/soap/rpc/Call", new ForApacheSoapRpc());

		defaultObj = new ForDefault();
	}

	public static IHelper start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		// The lookup uses class1 as given, so it must be in slash form to match. A helper whose
		// start returns false yields null, for example an already-recorded WebLogic connection.
		IHelper plug = handlers.get(hookPoint.class1);
		if (plug == null) {
			boolean ok = defaultObj.start(ctx, step, hookPoint);
			return ok ? defaultObj : null;
		}
		boolean ok = plug.start(ctx, step, hookPoint);
		return ok ? plug : null;
	}
}
