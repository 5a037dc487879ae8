/*
 * Wraps context, request and response as the end hook does and passes them to the HttpServiceStart
 * plugin when one is loaded; a throwable from the script is only logged.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.HttpServiceStart;
import valvadex.agent.trace.TraceContext;

public class PluginHttpServiceStart {
	
	static {
		PluginLoadThread.getInstance();
	}

	static HttpServiceStart plugIn;
	public static void process(TraceContext ctx, Object req, Object res){
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx) , 
						new WrRequest(req), new WrResponse(res));
			} catch (Throwable t) {
				Logger.println("A175", 10, t);
			}
		}
	}

}
