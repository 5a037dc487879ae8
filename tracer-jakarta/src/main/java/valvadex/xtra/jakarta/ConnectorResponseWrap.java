package valvadex.xtra.jakarta;

import jakarta.servlet.http.Cookie;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.ResponseHeaders;
import valvadex.agent.api.util.IteratorEnumeration;
import valvadex.agent.conf.ConfThrottle;
import valvadex.agent.conf.ConfUser;
import valvadex.util.Hexa32;

/**
 * Wraps a Tomcat connector response (Jakarta servlet API) as an agent Response.
 */
public class ConnectorResponseWrap implements Response, ResponseHeaders {
	org.apache.catalina.connector.Response res;

	/**
	 * @param res the connector response to wrap
	 */
	public ConnectorResponseWrap(org.apache.catalina.connector.Response res) {
		this.res = res;
	}

	public int getStatus() {
		return res.getStatus();
	}

	/**
	 * Errors from the writer are logged and swallowed; the method still returns true, so callers
	 * cannot tell a failed write.
	 */
	public boolean sendMessage(String text) {
		try {
			PrintWriter pw = res.getWriter();
			pw.println(text);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
		return true;
	}

	public boolean sendHtml(String html) {
		try {
			res.setContentType(ConfThrottle.throttle_rejected_html_content_type);
			res.setCharacterEncoding("UTF8");
			res.getWriter().println(html);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
		return true;
	}

	public boolean sendRedirect(String url) {
		try {
			res.sendRedirect(url);
		} catch (Throwable e) {
			Logger.println("A501", 10, e.getMessage());
		}
		return true;
	}

	/**
	 * Issues a persistent "VALVADEX" cookie carrying the client id in base-32 text; the path "/"
	 * makes it visible to every path on the host.
	 */
	public boolean setNewClientCookie(long wclientid) {
		Cookie c = new Cookie("VALVADEX", Hexa32.toString32(wclientid));
		// Integer.MAX_VALUE seconds keeps the cookie for decades; the browser treats it as
		// non-expiring.
		c.setMaxAge(Integer.MAX_VALUE);
		c.setPath("/");
		// Without a configured domain the cookie stays host-only.
		if (ConfUser._has_wclient_cookie_domain) {
			c.setDomain(ConfUser.wclient_cookie_domain);
		}
		res.addCookie(c);
		return true;
	}

	public String getHeader(String key) {
		return res.getHeader(key);
	}

	public Enumeration getResponseHeaderNames() {
		try {
			// A null name collection or any exception yields null, so callers must handle null.
			Collection names = res.getHeaderNames();
			if (names == null) {
				return null;
			} else {
				return new IteratorEnumeration(names.iterator());
			}
		} catch (Throwable e) {
			return null;
		}
	}

}
