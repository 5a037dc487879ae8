package valvadex.agent.instrumentation.executor.wrapper;

import java.util.concurrent.Callable;

import valvadex.agent.instrumentation.executor.advice.ExecutorContext;
import valvadex.agent.trace.TraceContext;

/**
 * Wraps a Callable so that the parent trace context is activated on the thread that runs it.
 * The context is activated before delegate.call() and deactivated in finally.
 */
public class ContextPropagatingCallable<V> implements Callable<V> {

    private final Callable<V> delegate;
    private final ExecutorContext executorContext;

    public ContextPropagatingCallable(Callable<V> delegate, ExecutorContext executorContext) {
        this.delegate = delegate;
        this.executorContext = executorContext;
    }

    @Override
    public V call() throws Exception {
        // No parent context to propagate: run the delegate as is
        TraceContext activeCtx = executorContext.activateContext();
        // With no active context, nothing is activated, so deactivateContext must not run on this
        // path.
        if (activeCtx == null) {
            return delegate.call();
        }

        // Bind the context to the current thread
        updateThreadInfo(activeCtx);

        Throwable error = null;
        try {
            return delegate.call();
        } catch (Throwable t) {
            error = t;
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            // Checked exceptions are rethrown as they are, because call() declares Exception; only
            // other Throwables get wrapped.
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw new RuntimeException(t);
        } finally {
            executorContext.deactivateContext(error);
        }
    }

    private void updateThreadInfo(TraceContext ctx) {
        Thread current = Thread.currentThread();
        long currentId = current.getId();
        // Fields are written only when the id differs, so a task run on its own submitting thread
        // leaves them untouched.
        if (ctx.threadId != currentId) {
            ctx.thread = current;
            ctx.threadId = currentId;
        }
    }

    @Override
    public String toString() {
        return "ContextPropagatingCallable{delegate=" + delegate + "}";
    }
}
