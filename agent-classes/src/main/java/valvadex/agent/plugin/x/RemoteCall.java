/*
 * Plugin base that passes "RemoteCall" to the AbstractPlugin constructor; subclasses implement
 * process with the context and the hook arguments.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookArgs;

public abstract class RemoteCall extends AbstractPlugin {
	public RemoteCall() {
		super("RemoteCall");
	}

	public abstract void process(WrContext ctx, HookArgs point);
}
