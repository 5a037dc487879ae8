package valvadex.agent.proxy;

import valvadex.agent.Logger;

/**
 * Builds the IHttpClient of an HTTP client library from the inner jar valvadex.tracer.httpc, under
 * the loader of the client's own class; the other client factories share create(parent, impl).
 */
public class HttpClient43Factory {
	private static final String IMPL = "valvadex.xtra.httpc.HttpClient43";

	/** No-op client: no host, URL or status, headers are not added. */
	public static final IHttpClient dummy = new IHttpClient() {
		public String getHost(Object parent) { return null; }
		public int getPort(Object parent) { return 0; }
		public void addHeader(Object parent, String header, String value) { }
		public String getURI(Object parent) { return null; }
		public String getHeader(Object response, String header) { return null; }
		public int getStatus(Object response) { return 0; }
		public String getStatusReason(Object response) { return null; }
	};

	/**
	 * Uses the default implementation class named by IMPL.
	 */
	public static IHttpClient create(ClassLoader parent) {
		return create(parent, IMPL);
	}

	/**
	 * A null loader and any failure in loading, initialising or casting both give the shared
	 * dummy, so callers never get null.
	 */
	static IHttpClient create(ClassLoader parent, String impl) {
		try {
			ClassLoader cl = LoaderManager.getHttpClient(parent);
			if (cl == null)
				return dummy;
			// newInstance needs a public no-argument constructor in the implementation class.
			return (IHttpClient) Class.forName(impl, true, cl).newInstance();
		} catch (Throwable t) {
			Logger.println("A152", 10, "fail to create " + impl, t);
		}
		return dummy;
	}
}
