/*
 * Adapts a Jakarta HttpServletResponse to the agent's Response and ResponseHeaders, passing reads
 * through and writing replies, redirects and cookies to it; failures while sending are logged and
 * still reported as true.
 */
package valvadex.xtra.jakarta;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletResponse;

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
 * Wraps the response a Jakarta servlet or filter gets (Tomcat's ResponseFacade, which ConnectorResponseWrap
 * can't take) as an agent Response; it answers as ConnectorResponseWrap does.
 */
public class ResponseWrap implements Response, ResponseHeaders {
	HttpServletResponse res;

	public ResponseWrap(HttpServletResponse res) {
		this.res = res;
	}

	public int getStatus() {
		return res.getStatus();
	}

	public boolean sendMessage(String text) {
		try {
			res.getWriter().println(text);
		} catch (Throwable e) {
			Logger.println("A500", 10, e.getMessage());
		}
		return true;
	}

	public boolean sendHtml(String html) {
		try {
			// Type and encoding are set before getWriter, since the servlet API ignores an
			// encoding set after the writer has been taken.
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

	public boolean setNewClientCookie(long wclientid) {
		Cookie c = new Cookie("VALVADEX", Hexa32.toString32(wclientid));
		// A max age of Integer.MAX_VALUE seconds is about 68 years; path / sends the cookie with
		// every request to the host, and the domain is set only when one is configured.
		c.setMaxAge(Integer.MAX_VALUE);
		c.setPath("/");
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
			Collection names = res.getHeaderNames();
			// Returns null when the container gives no names or when getHeaderNames throws.
			return names == null ? null : new IteratorEnumeration(names.iterator());
		} catch (Throwable e) {
			return null;
		}
	}
}
