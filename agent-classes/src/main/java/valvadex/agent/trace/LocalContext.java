package valvadex.agent.trace;

import valvadex.lang.step.Step;

/**
 * What a start hook hands to its end hook: the transaction and the step it opened. service=true
 * marks a transaction started by the hook itself, which the end hook then ends.
 */
public class LocalContext {
	public TraceContext context;
	public Step step;
	/**
	 * False unless the start hook sets it; otherwise the end hook leaves the transaction open.
	 */
	public boolean service;

	public LocalContext(TraceContext context, Step step) {
		this.context = context;
		this.step = step;
	}
}
