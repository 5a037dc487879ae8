/*
 * Adapts a javax HttpServletRequest to the agent's Request by passing each call straight through;
 * HttpTrace and HttpValveTrace create one per request, the valve tracer passing Tomcat's connector
 * Request, which implements HttpServletRequest. The added behaviour is that setCharacterEncoding
 * logs its failures instead of throwing them, and that isSupportAttr reports true.
 */
package valvadex.xtra.http;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;

/**
 * Wraps a javax HTTP request (a Tomcat connector request too) as an agent Request.
 */
public class RequestWrap implements Request {
	HttpServletRequest req;

	public RequestWrap(HttpServletRequest req) {
		this.req = req;
	}

	public Enumeration getHeaderNames() {
		return req.getHeaderNames();
	}

	public Enumeration getParameterNames() {
		return req.getParameterNames();
	}

	public String getHeader(String name) {
		return req.getHeader(name);
	}

	public String getParameter(String name) {
		return req.getParameter(name);
	}

	public String getRequestURI() {
		return req.getRequestURI();
	}

	public StringBuffer getRequestURL() {
		return req.getRequestURL();
	}

	public String getMethod() {
		return req.getMethod();
	}

	public String getQueryString() {
		return req.getQueryString();
	}

	public String getContentType() {
		return req.getContentType();
	}

	public String getRemoteAddr() {
		return req.getRemoteAddr();
	}

	/**
	 * Any Throwable, such as an unsupported encoding name, is logged under A500 and swallowed, so
	 * the caller never sees an exception from this call.
	 */
	public void setCharacterEncoding(String encoding) {
		try {
			req.setCharacterEncoding(encoding);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
	}

	public boolean isSupportAttr() {
		return true;
	}

	public Object getAttribute(String name) {
		return req.getAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		req.setAttribute(name, value);
	}
}
