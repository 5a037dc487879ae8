/*
 * Plugin base that passes "TraceHelperStart" to the AbstractPlugin constructor; subclasses
 * implement process with the context and the HookArgs.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookArgs;

public abstract class TraceHelperStart extends AbstractPlugin {
	public TraceHelperStart() {
		super("TraceHelperStart");
	}

	public abstract void process(WrContext ctx, HookArgs point);
}
