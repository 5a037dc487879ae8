/*
 * Names a JCo function call in the trace by calling getName reflectively, falling back to the
 * hooked class name. Once more than ten failures have occurred in this instance, reflection is
 * skipped entirely. end records nothing.
 */
package valvadex.agent.trace.httpc;

import java.lang.reflect.Method;

import valvadex.agent.plugin.PluginRemoteCall;
import valvadex.agent.plugin.Wrapper;
import valvadex.agent.trace.HookArgs;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

public class ForJCoFuntion implements HttpcTraceHelper.IHelper {
	private int err = 0;
	public boolean start(TraceContext ctx, HttpcStepX step, HookArgs $point) {
		step.driver = "JCO";

		// too many reflection failures: fall back to the class name
		if (err > 10) {
			ctx.httpc_url = $point.class1;
			return true;
		}

		try {
			// the function name is read through JCoFunction.getName()
			Method method = $point.this1.getClass().getMethod("getName", Wrapper.arg_c);
			Object name = method.invoke($point.this1, Wrapper.arg_o);
			ctx.httpc_url = (String) name;
		} catch (Exception e) {
			ctx.httpc_url = $point.class1;
			err++;
		}
		// Runs after naming, even when reflection failed, but is skipped by the early return
		// above.
		PluginRemoteCall.process(ctx, $point);
		return true;
	}

	public HttpcTraceHelper.HttpcEndValue end(TraceContext ctx, HookArgs $point, Throwable thr) {
		return null;
	}

}
