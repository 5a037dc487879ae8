/*
 * Wraps context, request and response objects and passes them to the HttpServiceEnd plugin if one
 * is loaded; errors are logged, never propagated.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.HttpServiceEnd;
import valvadex.agent.trace.TraceContext;

public class PluginHttpServiceEnd {
	static {
		PluginLoadThread.getInstance();
	}

	static HttpServiceEnd plugIn;
	
	public static void process(TraceContext ctx, Object req, Object res){
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx) 
						, new WrRequest(req) ,new WrResponse(res));
			} catch (Throwable t) {
				Logger.println("A164", 10, t);
			}
		}
	}
	
}
