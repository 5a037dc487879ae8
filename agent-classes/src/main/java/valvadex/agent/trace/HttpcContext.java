package valvadex.agent.trace;

import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.step.Step;

/**
 * What the start of an outgoing call hands to its end: the transaction, the open HttpcStepX, the
 * hooked call and the helper whose end reads the answer (both null for calls from the API).
 */
public class HttpcContext {
	public TraceContext context;
	public Step step;
	public HookArgs hookArgs;
	/**
	 * Null for calls from the API, so the end must check it before reading the answer through it.
	 */
	public HttpcTraceHelper.IHelper helper;

	public HttpcContext(TraceContext context, Step step, HookArgs hookArgs, HttpcTraceHelper.IHelper helper) {
		this.context = context;
		this.step = step;
		this.hookArgs = hookArgs;
		this.helper = helper;
	}
}
