/*
 * Plugin base that passes "AppServiceEnd" to the AbstractPlugin constructor; subclasses implement
 * process with the context and an Object.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;

public abstract class AppServiceEnd extends AbstractPlugin {
	public AppServiceEnd() {
		super("AppServiceEnd");
	}

	public abstract void process(WrContext ctx, Object o);
}
