/*
 * Pairs a trace context with its pushed step; a null step marks an auto-started transaction.
 */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MethodStepX;

public class TxMethodCtx {
	public TraceContext ctx;
	public MethodStepX step;

	public TxMethodCtx(TraceContext ctx, MethodStepX step) {
		this.ctx = ctx;
		this.step = step;
	}
}
