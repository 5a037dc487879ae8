package valvadex.xtra.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.IHttpTrace;

/**
 * The javax servlet tracer, loaded by HttpTraceFactory from /valvadex.tracer.http.jar over the
 * application's loader: wraps an HTTP request and response as the agent's Request and Response.
 */
public class HttpTrace implements IHttpTrace {
	public HttpCtx wrap(Object req, Object res) {
		// Any other type, including a request of another servlet API, gives null, so the caller
		// must handle null.
		if (!(req instanceof HttpServletRequest) || !(res instanceof HttpServletResponse))
			return null;
		HttpCtx hc = new HttpCtx();
		hc.request = new RequestWrap((HttpServletRequest) req);
		hc.response = new ResponseWrap((HttpServletResponse) res);
		return hc;
	}
}
