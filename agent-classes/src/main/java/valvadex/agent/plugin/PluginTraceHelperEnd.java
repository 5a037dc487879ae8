/*
 * Passes a TraceContext, wrapped as WrContext, and its HookReturn to the TraceHelperEnd in plugIn;
 * it returns early while plugIn is null and logs any Throwable thrown.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.TraceHelperEnd;
import valvadex.agent.trace.HookReturn;
import valvadex.agent.trace.TraceContext;

public class PluginTraceHelperEnd {

	static TraceHelperEnd plugIn;

	static {
		PluginLoadThread.getInstance();

	}

	public static void process(TraceContext ctx, HookReturn point) {
		if (plugIn == null)
			return;
		try {
			plugIn.process(new WrContext(ctx), point);
		} catch (Throwable t) {
			Logger.println("A174", 10, t);
		}
	}
}
