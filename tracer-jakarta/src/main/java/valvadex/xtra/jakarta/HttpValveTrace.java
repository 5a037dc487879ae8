package valvadex.xtra.jakarta;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.IHttpTrace;

/**
 * Jakarta tracer for the Tomcat 10+ valve hook, over the connector request and response.
 */
public class HttpValveTrace implements IHttpTrace {
	public HttpCtx wrap(Object req, Object res) {
		if (!(req instanceof Request) || !(res instanceof Response))
			return null;
		HttpCtx hc = new HttpCtx();
		// The connector Request is itself an HttpServletRequest, so RequestWrap takes it; only the
		// response needs its own wrapper.
		hc.request = new RequestWrap((Request) req);
		hc.response = new ConnectorResponseWrap((Response) res);
		return hc;
	}
}
