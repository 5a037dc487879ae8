/*
 * Wraps the trace context and the call's end values afresh and hands both to the HttpCallEnd
 * plugin when one is loaded; a throwable is logged, never rethrown.
 */
package valvadex.agent.plugin;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.HttpCallEnd;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.httpc.HttpcTraceHelper;

public class PluginHttpCallEnd {
	static {
		PluginLoadThread.getInstance();
	}

	static HttpCallEnd plugIn;

	public static void process(TraceContext ctx, HttpcTraceHelper.HttpcEndValue ev) {
		 
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx) ,  
						new WrHttpCResponse(ev));
						
			} catch (Throwable t) {
				Logger.println("A192", 10, t);
			}
		}
	}
}
