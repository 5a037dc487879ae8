/*
 * Loads the HTTP client adapter class through a child loader from LoaderManager and instantiates
 * it. It returns dummy when the loader is null or creation fails; each failure is logged, not
 * rethrown.
 */
package valvadex.agent.proxy;

import valvadex.agent.Logger;

public class JdkHttpClient11Factory {

	private static final String IMPL_CLASS = "valvadex.xtra.httpc11.JdkHttpClient11";

	/**
	 * No-op adapter: getters return null or 0, while injectHeaders and wrapFuture hand back their
	 * input unchanged, so callers can keep using the result.
	 */
	public static final IJdkHttpClient11 dummy = new IJdkHttpClient11() {
		public String getHost(Object request) { return null; }
		public int getPort(Object request) { return 0; }
		public String getURI(Object request) { return null; }
		public String getQuery(Object request) { return null; }
		public String getMethod(Object request) { return null; }
		public Object injectHeaders(Object headers, String poid, String specUrl, String callerTx, String traceparent) { return headers; }
		public int getStatus(Object response) { return 0; }
		public Object wrapFuture(Object future, Object asyncCtx) { return future; }
	};

	public static IJdkHttpClient11 create(ClassLoader parent) {
		try {
			ClassLoader cl = LoaderManager.getHttpClient11(parent);
			if (cl == null) {
				Logger.println("JdkHttpClient11Factory", 10, "child ClassLoader is null — JDK 11+ not available?");
				return dummy;
			}
			Class<?> c = Class.forName(IMPL_CLASS, true, cl);
			return (IJdkHttpClient11) c.newInstance();
		} catch (Throwable t) {
			Logger.println("JdkHttpClient11Factory", 10, "fail to create JdkHttpClient11: " + t);
		}
		return dummy;
	}
}
