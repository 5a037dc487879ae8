package valvadex.agent.proxy;

/**
 * Reads request and response fields through Object-typed parameters, injects trace headers, and
 * wraps futures with an async context.
 */
public interface IJdkHttpClient11 {
	String getHost(Object request);
	int getPort(Object request);
	String getURI(Object request);
	String getQuery(Object request);
	String getMethod(Object request);
	Object injectHeaders(Object headers, String poid, String specUrl, String callerTx, String traceparent);
	int getStatus(Object response);
	Object wrapFuture(Object future, Object asyncCtx);
}
