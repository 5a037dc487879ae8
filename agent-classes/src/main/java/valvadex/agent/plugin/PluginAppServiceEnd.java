/*
 * Passes the trace context, wrapped in a new WrContext, and the return value to the AppServiceEnd
 * plugin if loaded; failures are only logged.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.AppServiceEnd;
import valvadex.agent.trace.TraceContext;

public class PluginAppServiceEnd {
	static {
		PluginLoadThread.getInstance();
	}

	static AppServiceEnd plugIn;
	
	public static void process(TraceContext ctx, Object rtn){
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx) , rtn );
			} catch (Throwable t) {
				Logger.println("A165", 10, t);
			}
		}
	}
	
}
