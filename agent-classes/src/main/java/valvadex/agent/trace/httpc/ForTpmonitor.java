/*
 * Records a transaction-monitor call: the string form of the first argument becomes the URL, the
 * remote-call plugin runs, and no end value is produced.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.plugin.PluginRemoteCall;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.ObjectUtil;

public class ForTpmonitor implements HttpcTraceHelper.IHelper {

	private final String driver;

	public ForTpmonitor(String driver) {
		this.driver = driver;
	}

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		step.driver = driver;

		if (hookPoint.args != null && hookPoint.args.length > 0) {
			ctx.httpc_url = ObjectUtil.toString(hookPoint.args[0]);
		}

		PluginRemoteCall.process(ctx, hookPoint);
		// Set after the plugin call, so the recorded port is always 0.
		ctx.httpc_port = 0;
		return true;
	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		return null;
	}
}
