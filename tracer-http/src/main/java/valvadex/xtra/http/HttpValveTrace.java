package valvadex.xtra.http;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

import valvadex.agent.proxy.HttpCtx;
import valvadex.agent.proxy.IHttpTrace;

/**
 * The Tomcat 9 valve tracer: wraps the connector request and response a valve receives.
 */
public class HttpValveTrace implements IHttpTrace {
	public HttpCtx wrap(Object req, Object res) {
		// Only Tomcat's connector Request and Response are wrapped; anything else gives null.
		if (!(req instanceof Request) || !(res instanceof Response))
			return null;
		HttpCtx hc = new HttpCtx();
		// The connector Request and Response implement the javax servlet interfaces, so the same
		// wrappers serve both tracers.
		hc.request = new RequestWrap((Request) req);
		hc.response = new ResponseWrap((Response) res);
		return hc;
	}
}
