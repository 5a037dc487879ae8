/*
 * Plugin base that passes "HttpServiceEnd" to the AbstractPlugin constructor; subclasses implement
 * process with the context plus the request and response wrappers.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrRequest;
import valvadex.agent.plugin.WrResponse;

public abstract class HttpServiceEnd extends AbstractPlugin {
	public HttpServiceEnd() {
		super("HttpServiceEnd");
	}

	public abstract void process(WrContext ctx, WrRequest request, WrResponse response);
}
