/*
 * Implements the HttpCallEnd hook with an empty body, so the context and response are left
 * unchanged.
 */
package valvadex.agent.plugin.x.examples;

import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrHttpCResponse;
import valvadex.agent.plugin.x.HttpCallEnd;

public class HttpCallEndExamples extends HttpCallEnd {

	@Override
	public void process(WrContext $ctx, WrHttpCResponse $resp) {

	}

}
