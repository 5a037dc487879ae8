package valvadex.agent.instrumentation.executor.advice;

import valvadex.agent.api.trace.TxTraceBackground;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * The parent transaction captured when a task was submitted. On the worker thread each run of the
 * task becomes a child transaction of it.
 */
public class ExecutorContext {
	private final TraceContext parent;
	private final String taskName;
	/**
	 * Holds the running child between activate and deactivate.
	 */
	private TraceContext child;

	public ExecutorContext(TraceContext parent, String taskName) {
		this.parent = parent;
		this.taskName = taskName;
	}

	/** Starts the child transaction on the current thread; null when the parent has ended or the thread already traces. */
	public TraceContext activateContext() {
		// Returns null and starts nothing when the worker thread already has a local context.
		if (!TraceContext.isActivated(parent) || TraceContextManager.getLocalContext() != null)
			return null;
		TraceContext ctx = TxTraceBackground.startTxForExecutor(parent, taskName);
		if (ctx == null)
			return null;
		TraceContextManager.start(ctx);
		child = ctx;
		return ctx;
	}

	public void deactivateContext(Throwable error) {
		// Cleared before ending, so a second deactivate, or one after a null activate, ends
		// nothing.
		TraceContext ctx = child;
		child = null;
		if (ctx != null)
			TxTraceBackground.endTx(ctx, null, error);
	}
}
