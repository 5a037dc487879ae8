/*
 * Gives the HttpCallStart plugin a wrapped context and a WrHttpCRequest built either from an
 * HttpURLConnection or from a client proxy, host and request object; nothing happens without a
 * plugin.
 */
package valvadex.agent.plugin;

import java.net.HttpURLConnection;

import valvadex.agent.Logger;
import valvadex.agent.plugin.x.HttpCallStart;
import valvadex.agent.proxy.IHttpClient;
import valvadex.agent.trace.TraceContext;

public class PluginHttpCallStart  {
	
	static {
		PluginLoadThread.getInstance();
	}

	static HttpCallStart plugIn;
	public static void process(TraceContext ctx, HttpURLConnection req)  {
		if (plugIn != null) {
			try {
				// Unlike the other overload, a throwable here is swallowed with no log entry.
				plugIn.process(new WrContext(ctx) , new WrHttpCRequest(req));
			} catch (Throwable e) {
			}
		}
	}
	public static void process(TraceContext ctx, IHttpClient httpclient, Object host, Object req ) {
		if (plugIn != null) {
			try {
				plugIn.process(new WrContext(ctx) ,new WrHttpCRequest(httpclient,host, req));
			} catch (Throwable t) {
				Logger.println("A191", 10, t);
			}
		}
	}
}
