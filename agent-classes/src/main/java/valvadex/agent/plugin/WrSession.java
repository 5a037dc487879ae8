package valvadex.agent.plugin;

import java.util.Collections;
import java.util.Enumeration;

/** An HTTP session (servlet API, read by reflection) as the HttpServiceEnd scripts get it. */
public class WrSession {
	private Object session;

	public WrSession(Object session) {
		this.session = session;
	}

	/** The attribute names; empty when the session cannot be read (e.g. invalidated). */
	public Enumeration getAttributeNames() {
		Object e = WrRequest.call(session, "getAttributeNames", Wrapper.arg_c);
		return e instanceof Enumeration ? (Enumeration) e : Collections.emptyEnumeration();
	}

	public Object getAttribute(String name) {
		// Null when the session is null, the attribute is absent, or the reflective call fails.
		return WrRequest.call(session, "getAttribute", Wrapper.arg_c_s, name);
	}
}
