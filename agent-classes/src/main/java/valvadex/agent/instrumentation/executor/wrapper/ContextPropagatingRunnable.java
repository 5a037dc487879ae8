package valvadex.agent.instrumentation.executor.wrapper;

import valvadex.agent.instrumentation.executor.advice.ExecutorContext;
import valvadex.agent.trace.TraceContext;

/**
 * Wraps a Runnable so that the parent trace context is activated on the thread that runs it.
 * The context's thread and thread id are updated to the current thread before the delegate runs,
 * and the context is deactivated in finally.
 */
public class ContextPropagatingRunnable implements Runnable {

    private final Runnable delegate;
    private final ExecutorContext executorContext;

    public ContextPropagatingRunnable(Runnable delegate, ExecutorContext executorContext) {
        this.delegate = delegate;
        this.executorContext = executorContext;
    }

    @Override
    public void run() {
        // No parent context to propagate: run the delegate as is
        TraceContext activeCtx = executorContext.activateContext();
        // With no active context, the task runs without deactivateContext, mirroring the skipped
        // activation.
        if (activeCtx == null) {
            delegate.run();
            return;
        }

        // Bind the context to the current thread
        updateThreadInfo(activeCtx);

        Throwable error = null;
        try {
            delegate.run();
        } catch (Throwable t) {
            error = t;
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            // run() cannot throw checked exceptions, so any other Throwable is wrapped in a
            // RuntimeException.
            throw new RuntimeException(t);
        } finally {
            executorContext.deactivateContext(error);
        }
    }

    private void updateThreadInfo(TraceContext ctx) {
        Thread current = Thread.currentThread();
        long currentId = current.getId();
        // A pool thread replaces the context's thread and id, so later work on the context sees
        // the executing thread.
        if (ctx.threadId != currentId) {
            ctx.thread = current;
            ctx.threadId = currentId;
        }
    }

    @Override
    public String toString() {
        return "ContextPropagatingRunnable{delegate=" + delegate + "}";
    }
}
