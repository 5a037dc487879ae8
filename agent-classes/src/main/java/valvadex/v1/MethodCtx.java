/*
 * Pairs a context with the step Method.start pushed, so that Method.end can time it and pop it.
 */
package valvadex.v1;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MethodStepX;

@Deprecated
public class MethodCtx {
	public TraceContext ctx;
	public MethodStepX step;
}
