/*
 * Hands a TraceContext, wrapped as WrContext, and its HookArgs to the RemoteCall in plugIn; it
 * skips when plugIn is null and logs any Throwable.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.RemoteCall;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public class PluginRemoteCall {

	static RemoteCall plugIn;

	static {
		PluginLoadThread.getInstance();

	}

	public static void process(TraceContext ctx, HookArgs point) {
		if (plugIn == null)
			return;
		try {
			plugIn.process(new WrContext(ctx), point);
		} catch (Throwable t) {
			Logger.println("A198", 10, t);
		}
	}
}
