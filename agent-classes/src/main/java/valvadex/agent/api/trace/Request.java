/*
 * Request view the tracer reads from: headers, parameters, URI and URL, method, query string,
 * content type and client address. It also offers attribute get and set next to an isSupportAttr
 * flag.
 */
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface Request {
	public Enumeration getHeaderNames();
	public Enumeration getParameterNames();
    public String getHeader(String name);
    public String getParameter(String name);
    public String getRequestURI();
    public StringBuffer getRequestURL();
    public String getMethod();
    public String getQueryString();
    public String getContentType();
    public String getRemoteAddr();
    public void setCharacterEncoding(String encoding);
    public boolean isSupportAttr();
    public Object getAttribute(String name);
	public void setAttribute(String name, Object value);
}
