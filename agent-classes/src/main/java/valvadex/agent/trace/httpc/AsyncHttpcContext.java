/*
 * Pairs a transaction's trace context with its HTTP-call step so both travel together.
 */
package valvadex.agent.trace.httpc;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.HttpcStepX;

public class AsyncHttpcContext {

	public TraceContext txContext;
	public HttpcStepX step;

	public AsyncHttpcContext(TraceContext txContext, HttpcStepX step) {
		this.txContext = txContext;
		this.step = step;
	}

}
