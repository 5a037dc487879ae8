/*
 * Wraps Supplier, Runnable, Consumer, Callable, Future and Function objects so their work is
 * recorded as a child of the trace context current on the thread that creates the wrapper. The
 * context is read, and the child started with a label naming the kind, when trace is called; with
 * no current context the original object is returned. At run time the wrapper sets the child's
 * thread to the running thread, attaches the child, and calls the delegate. In finally it ends the
 * child, and it re-attaches the parent only if the parent is still open and its thread is the
 * running thread. If startChild returns null, the wrapper just calls the delegate.
 */
package valvadex.agent.trace;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import valvadex.agent.api.trace.TxChild;

public class CompletableFutureTrace {
	
	public static <T> Supplier<T> trace(final Supplier<T> f) {
		// Captured when trace is called, not when get runs.
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;
		final TraceContext cCtx = TxChild.startChild(ctx, "supplier");
		return new Supplier<T>() {
			@Override
			public T get() {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					TraceContextManager.attach(cCtx);
				}

				try {
					return f.get();
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						// cCtx.thread was just set to the current thread, so this checks that the
						// parent runs on this thread, for example when the caller runs the
						// supplier inline; on any other thread the parent is not attached.
						if (ctx.closed == false && ctx.thread == cCtx.thread) {
							TraceContextManager.attach(ctx);
						}
					}
				}
			}
		};
	}
	
	public static Runnable trace(final Runnable f) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;
		final TraceContext cCtx = TxChild.startChild(ctx, "runnable");
		return new Runnable() {
			@Override
			public void run() {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					TraceContextManager.attach(cCtx);
				}

				try {
					f.run();
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						if (ctx.closed == false && ctx.thread == cCtx.thread) {
							TraceContextManager.attach(ctx);
						}
					}
				}
			}
		};
	}
	
	public static <T> Consumer<T> trace(final Consumer<T> f) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;
		final TraceContext cCtx = TxChild.startChild(ctx, "consumer");
		return new Consumer<T>() {

			@Override
			public void accept(T t) {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					TraceContextManager.attach(cCtx);
				}

				try {
					f.accept(t);
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						if (ctx.closed == false && ctx.thread == cCtx.thread) {
							TraceContextManager.attach(ctx);
						}
					}
				}
			}
		};
	}
	
	public static <T> Callable<T> trace(final Callable<T> f) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;
		final TraceContext cCtx = TxChild.startChild(ctx, "callable");
		return new Callable<T>() {

			@Override
			public T call() throws Exception {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					TraceContextManager.attach(cCtx);
				}

				try {
					return f.call();
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						if (ctx.closed == false && ctx.thread == cCtx.thread) {
							TraceContextManager.attach(ctx);
						}
					}
				}
			}
		};
	}
	
	public static <T> Future<T> trace(final Future<T> f) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;
		final TraceContext cCtx = TxChild.startChild(ctx, "future");
		// cancel, isCancelled and isDone delegate without attaching the child; only the get
		// methods run inside it.
		return new Future<T>() {

			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				return f.cancel(mayInterruptIfRunning);
			}

			@Override
			public boolean isCancelled() {
				return f.isCancelled();
			}

			@Override
			public boolean isDone() {
				return f.isDone();
			}

			@Override
			public T get(long timeout, TimeUnit unit)
					throws InterruptedException, ExecutionException, TimeoutException {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					TraceContextManager.attach(cCtx);
				}

				try {
					return f.get(timeout, unit);
				} catch (InterruptedException e) {
					if (cCtx != null)
						cCtx.handleMethodErrorStack(e);

					throw e;
				} catch (ExecutionException e) {
					if (cCtx != null)
						cCtx.handleMethodErrorStack(e);

					throw e;
				} catch (TimeoutException e) {
					if (cCtx != null)
						cCtx.handleMethodErrorStack(e);

					throw e;
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						if (ctx.closed == false && ctx.thread == cCtx.thread) {
							TraceContextManager.attach(ctx);
						}
					}
				}

			}

			@Override
			public T get() throws InterruptedException, ExecutionException {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					TraceContextManager.attach(cCtx);
				}

				try {
					return f.get();
				} catch (InterruptedException e) {
					if (cCtx != null)
						cCtx.handleMethodErrorStack(e);

					throw e;
				} catch (ExecutionException e) {
					if (cCtx != null)
						cCtx.handleMethodErrorStack(e);

					throw e;

				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						if (ctx.closed == false && ctx.thread == cCtx.thread) {
							TraceContextManager.attach(ctx);
						}
					}
				}
			}
		};
	}
	
	/**
	 * Returned as Function<? super T, R>, the same type as the parameter, so callers can put the
	 * wrapper where the original was.
	 */
	public static <T, R> Function<? super T, R> trace(final Function<? super T, R> f) {
		final TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return f;
		
		final TraceContext cCtx = TxChild.startChild(ctx, "function");
		return new Function<T, R>() {

			@Override
			public R apply(T t) {
				if (cCtx != null) {
					cCtx.thread = Thread.currentThread();
					TraceContextManager.attach(cCtx);
				}

				try {
					return f.apply(t);
				} finally {
					if (cCtx != null) {
						TxChild.endChild(cCtx, null);
						if (ctx.closed == false && ctx.thread == cCtx.thread) {
							TraceContextManager.attach(ctx);
						}
					}
				}
			}
		};
	}
}
