package valvadex.xtra.jakarta;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.IHttpTrace;

/**
 * Jakarta tracer for the servlet/filter hook: loaded by HttpJakartaFactory over the application's loader.
 * A request or response that is not HTTP is not traced (null).
 */
public class HttpTrace implements IHttpTrace {
	public HttpCtx wrap(Object req, Object res) {
		// Tomcat's connector objects implement these interfaces too, so they pass here and get
		// ResponseWrap rather than ConnectorResponseWrap.
		if (!(req instanceof HttpServletRequest) || !(res instanceof HttpServletResponse))
			return null;
		HttpCtx hc = new HttpCtx();
		hc.request = new RequestWrap((HttpServletRequest) req);
		hc.response = new ResponseWrap((HttpServletResponse) res);
		return hc;
	}
}
