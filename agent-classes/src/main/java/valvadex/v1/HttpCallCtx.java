/*
 * Handle for the HttpcContext of a started call, passed back to HttpCall.end.
 */
package valvadex.v1;

import valvadex.agent.trace.HttpcContext;

public class HttpCallCtx {
	public HttpcContext httpc;
}
