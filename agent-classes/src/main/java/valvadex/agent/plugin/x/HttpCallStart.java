/*
 * Plugin base that passes "HttpCallStart" to the AbstractPlugin constructor; subclasses implement
 * process with the context and an HTTP call request wrapper.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.plugin.WrHttpCRequest;

public abstract class HttpCallStart extends AbstractPlugin {
	public HttpCallStart() {
		super("HttpCallStart");
	}

	public abstract void process(WrContext ctx, WrHttpCRequest request);
}
