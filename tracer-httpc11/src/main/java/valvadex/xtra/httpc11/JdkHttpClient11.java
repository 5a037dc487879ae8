package valvadex.xtra.httpc11;

import java.net.URI;
import java.net.http.HttpHeaders;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.proxy.IJdkHttpClient11;
import valvadex.agent.trace.httpc.TraceJdkHttpClient;

/**
 * java.net.http (Java 11) for ForJdkHttpClient11 and TraceJdkHttpClient: the request's URI parts,
 * the caller headers added to the headers a request keeps, the response status, and the future of
 * sendAsync that closes the step when it completes.
 */
public class JdkHttpClient11 implements IJdkHttpClient11 {
	public String getHost(Object request) {
		return ((HttpRequest) request).uri().getHost();
	}

	/** A URI without a port takes the scheme's default. */
	public int getPort(Object request) {
		URI uri = ((HttpRequest) request).uri();
		// URI.getPort is -1 when the URI names no port.
		if (uri.getPort() > 0)
			return uri.getPort();
		return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}

	public String getURI(Object request) {
		// The raw forms keep percent-escapes as sent: "/a%20b" stays encoded.
		return ((HttpRequest) request).uri().getRawPath();
	}

	public String getQuery(Object request) {
		return ((HttpRequest) request).uri().getRawQuery();
	}

	public String getMethod(Object request) {
		return ((HttpRequest) request).method();
	}

	/** The headers with each non-null value set under its key (any earlier value of that key replaced). */
	public Object injectHeaders(Object headers, String poid, String specUrl, String callerTx, String traceparent) {
		// Case-insensitive keys make a configured key replace an existing header in any case
		// instead of adding a second one.
		Map<String, List<String>> map = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(((HttpHeaders) headers).map());
		put(map, ConfMTrace._trace_mtrace_poid_key, poid);
		put(map, ConfMTrace._trace_mtrace_spec_key1, specUrl);
		put(map, ConfMTrace._trace_mtrace_caller_key, callerTx);
		put(map, ConfMTrace._trace_mtrace_traceparent_key, traceparent);
		// HttpHeaders.of rejects null keys and values, which put never adds; the filter keeps
		// every header. The headers passed in are not changed.
		return HttpHeaders.of(map, (k, v) -> true);
	}

	private static void put(Map<String, List<String>> map, String key, String value) {
		if (key != null && value != null)
			map.put(key, Collections.singletonList(value));
	}

	public int getStatus(Object response) {
		return ((HttpResponse<?>) response).statusCode();
	}

	/** The future the caller gets completes after the step is closed with the status or the error. */
	public Object wrapFuture(Object future, Object asyncCtx) {
		// A failed send reaches here with r null, so the status is 0 and t carries the error.
		return ((CompletableFuture<?>) future).whenComplete((r, t) -> TraceJdkHttpClient.onFutureComplete(asyncCtx,
				r instanceof HttpResponse ? ((HttpResponse<?>) r).statusCode() : 0, t));
	}
}
