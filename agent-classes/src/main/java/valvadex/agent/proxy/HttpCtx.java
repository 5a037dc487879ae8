/*
 * Mutable holder pairing the request and response that IHttpTrace.wrap returns.
 */
package valvadex.agent.proxy;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;

public class HttpCtx {
	public Request request;
	public Response response;
}
