/*
 * Names an HTTP call for hooks that have no specific helper, choosing the URL source by
 * hook_httpc_default_name_mode, then runs the remote-call plugin.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.conf.ConfHook;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.plugin.PluginRemoteCall;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

public class ForDefault implements HttpcTraceHelper.IHelper {

	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs hookPoint) {
		step.driver = ConfTrace.httpc_driver_name;
		// Mode 0 uses the hooked class name, 1 the method name, and 2 the value getFistStringArg
		// returns when given class1; any other mode acts as 0.
		switch (ConfHook.hook_httpc_default_name_mode) {
		case 0:
			ctx.httpc_url = hookPoint.class1;
			break;
		case 1:
			ctx.httpc_url = hookPoint.method;
			break;
		case 2:
			ctx.httpc_url = hookPoint.getFistStringArg(hookPoint.class1);
			break;
		default:
			ctx.httpc_url = hookPoint.class1;
			break;

		}

		PluginRemoteCall.process(ctx, hookPoint);

		return true;
	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs hookPoint, Throwable thr) {
		return null;
	}

}
