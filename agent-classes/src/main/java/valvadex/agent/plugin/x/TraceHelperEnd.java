/*
 * Plugin base that passes "TraceHelperEnd" to the AbstractPlugin constructor; subclasses implement
 * process with the context and a HookReturn.
 */
package valvadex.agent.plugin.x;

import valvadex.agent.plugin.AbstractPlugin;
import valvadex.agent.plugin.WrContext;
import valvadex.agent.trace.HookReturn;

public abstract class TraceHelperEnd extends AbstractPlugin {
	public TraceHelperEnd() {
		super("TraceHelperEnd");
	}

	public abstract void process(WrContext ctx, HookReturn rtn);
}
