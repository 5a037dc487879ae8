/*
 * Fills the trace context's host, port and path for a SOAP RPC call from the URL in the hook's
 * first argument, then hands the context to the remote-call plugin.
 */
package valvadex.agent.trace.httpc;

import java.net.MalformedURLException;
import java.net.URL;

import valvadex.agent.plugin.PluginRemoteCall;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

public class ForApacheSoapRpc implements HttpcTraceHelper.IHelper {
	private int err = 0;

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		step.driver = "SoapRpc";
		// After more than ten failed URL reads the helper stops trying and uses the hooked class
		// name instead.
		if (err > 10) {
			ctx.httpc_url = hookPoint.class1;
			return true;
		}
		try {
			URL u = (URL) hookPoint.args[0];
			ctx.httpc_host = u.getHost();
			ctx.httpc_port = u.getPort();
			// URL.getPort returns -1 when the URL names no port, so that case becomes 80.
			if (ctx.httpc_port < 0) {
				ctx.httpc_port = 80;
			}
			ctx.httpc_url = u.getPath();
		} catch (Exception e) {
			ctx.httpc_url = hookPoint.class1;
			err++;
		}

		PluginRemoteCall.process(ctx, hookPoint);

		return true;
	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		return null;
	}

	public static void main(String[] args) throws MalformedURLException {
		URL u = new URL("http://127.0.0.1/a/b/c");
		System.out.println(u.getHost());
		System.out.println(u.getPort());
		System.out.println(u.getPath());
	}
}
