/*
 * Plugin base that passes "AppServiceStart" to the AbstractPlugin constructor; subclasses
 * implement process, which receives the context and the hook arguments.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookArgs;

public abstract class AppServiceStart extends AbstractPlugin {
	public AppServiceStart() {
		super("AppServiceStart");
	}

	public abstract void process(WrContext ctx, HookArgs point);
}
