/*
 * Adds a userID header carrying the context's login value to the request passed in, and skips the
 * header when the login is null.
 */
package valvadex.agent.plugin.x.examples;

import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrHttpCRequest;
import valvadex.agent.plugin.x.HttpCallStart;

public class HttpCallStartExamples extends HttpCallStart {

	@Override
	public void process(WrContext $ctx, WrHttpCRequest $req) {
		String userID = $ctx.login();
		if (userID != null) {
			$req.header("userID", userID);
		}
	}

}
