/*
 * Plugin base that passes "HttpCallEnd" to the AbstractPlugin constructor; subclasses implement
 * process with the context and an HTTP call response wrapper.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrHttpCResponse;

public abstract class HttpCallEnd extends AbstractPlugin {
	public HttpCallEnd() {
		super("HttpCallEnd");
	}

	public abstract void process(WrContext ctx, WrHttpCResponse response);
}
