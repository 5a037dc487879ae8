/*
 * Hands a trace context, wrapped in a fresh WrContext on each call, and the hook arguments to the
 * AppServiceStart plugin when one is loaded, logging any throwable.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.AppServiceStart;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;

public class PluginAppServiceStart {
	
	static {
		PluginLoadThread.getInstance();
	}

	static AppServiceStart plugIn;
	public static void process(TraceContext ctx, HookArgs $point){
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx) , $point );
			} catch (Throwable t) {
				Logger.println("A173", 10, t);
			}
		}
	}
}
