package valvadex.agent.plugin;

import java.lang.reflect.Method;

import valvadex.agent.api.trace.Request;

/**
 * The request of an HTTP service as the HttpServiceStart/End scripts get it: the agent's Request
 * view or a servlet request (read by reflection, so no servlet API is needed). Every getter
 * returns null when there is no request or the call fails.
 */
public class WrRequest {
	private Object req;

	public WrRequest(Object req) {
		this.req = req;
	}

	public String getHeader(String name) {
		if (req instanceof Request)
			return ((Request) req).getHeader(name);
		// Any other object is read through its public getHeader method by reflection.
		return (String) call(req, "getHeader", Wrapper.arg_c_s, name);
	}

	public String getParameter(String name) {
		if (req instanceof Request)
			return ((Request) req).getParameter(name);
		return (String) call(req, "getParameter", Wrapper.arg_c_s, name);
	}

	public String getQueryString() {
		if (req instanceof Request)
			return ((Request) req).getQueryString();
		return (String) call(req, "getQueryString", Wrapper.arg_c);
	}

	/** The existing session (none is created), or null. */
	public WrSession getSession() {
		// There is no Request branch here, so a session is found only when the object itself has a
		// matching getSession method.
		Object s = call(req, "getSession", Wrapper.arg_c_z, Boolean.FALSE);
		return s == null ? null : new WrSession(s);
	}

	static Object call(Object o, String name, Class[] types, Object... args) {
		if (o == null)
			return null;
		try {
			// getMethod sees public methods only, including inherited ones. setAccessible lets
			// invoke work when the declaring class is not public.
			Method m = o.getClass().getMethod(name, types);
			m.setAccessible(true);
			return m.invoke(o, args);
		} catch (Throwable t) {
			// An exception from the target method also yields null.
			return null;
		}
	}
}
