/*
 * Adapts a Jakarta HttpServletRequest to the agent's Request by passing each call straight
 * through; HttpValveTrace hands it Tomcat's connector request, and HttpTrace hands it the
 * servlet's request.
 */
package valvadex.xtra.jakarta;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;

import valvadex.agent.api.trace.Request;

/**
 * Wraps a Jakarta servlet request (a servlet's facade or Tomcat's connector request) as an agent Request.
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

	public void setCharacterEncoding(String encoding) {
		// Any exception or error from the request, such as an unknown encoding name, is swallowed,
		// so the caller learns nothing of whether it took.
		try {
			req.setCharacterEncoding(encoding);
		} catch (Throwable e) {
		}
	}

	public boolean isSupportAttr() {
		// Always true, because attribute reads and writes go to the wrapped request's own
		// attributes.
		return true;
	}

	public Object getAttribute(String name) {
		return req.getAttribute(name);
	}

	public void setAttribute(String name, Object value) {
		req.setAttribute(name, value);
	}
}
