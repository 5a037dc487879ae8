/*
 * Runs work as a branch of a parent trace context. start and end open and close a branch by hand,
 * and the wrappers (Runnable, Supplier, Consumer, Callable, Future, Function) open a branch on
 * each invocation and close it in finally. The one-argument overloads capture Trace.context() when
 * the wrapper is built, so work that runs later on another thread is still tied to the caller's
 * transaction. With no parent, each wrapper returns its argument unchanged, so nothing is traced.
 * Each invocation opens its own branch, so a wrapper run three times yields three branches.
 */
package valvadex.v1;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

public class Branch {
	/**
	 * Returns null when there is no parent or when TxTrace.startBranch opens none; end accepts
	 * that null as a no-op.
	 */
	public static BranchCtx start(TraceCtx pctx) {
		if (pctx == null)
			return null;
		TraceContext ctx = TxTrace.startBranch(pctx.ctx);
		if (ctx == null)
			return null;
		BranchCtx bCtx = new BranchCtx();
		bCtx.ctx = ctx;
		// The parent is kept because TxTrace.endBranch needs both the parent and the branch to
		// close it.
		bCtx.pctx = pctx.ctx;
		return bCtx;
	}

	public static void end(BranchCtx bctx) {
		if (bctx != null) {
			TxTrace.endBranch(bctx.pctx, bctx.ctx);
		}
	}

	/**
	 * The parent is fixed when the wrapper is built, not when it runs. The finally block ends the
	 * branch even when f throws, before the exception propagates.
	 */
	public static Runnable run(final TraceCtx pctx, final Runnable f) {
		if (pctx == null)
			return f;
		return new Runnable() {
			public void run() {
				TraceContext ctx = TxTrace.startBranch(pctx.ctx, "Runnable");
				try {
					f.run();
				} finally {
					TxTrace.endBranch(pctx.ctx, ctx);
				}
			}
		};
	}
	/**
	 * Captures the calling thread's context now; if that thread has none, f comes back unwrapped.
	 */
	public static Runnable run(final Runnable f) {
		return run(Trace.context(), f);
	}

	/**
	 * Same pattern as run, labelled Supplier; the value from f is returned once the branch has
	 * been ended.
	 */
	public static <T> Supplier<T> supply(final TraceCtx pctx, final Supplier<T> f) {
		if (pctx == null)
			return f;
		return new Supplier<T>() {
			public T get() {
				TraceContext ctx = TxTrace.startBranch(pctx.ctx, "Supplier");
				try {
					return f.get();
				} finally {
					TxTrace.endBranch(pctx.ctx, ctx);
				}
			}
		};
	}
	public static <T> Supplier<T> supply(final Supplier<T> f) {
		return supply(Trace.context(), f);
	}

	public static <T> Consumer<T> action(final TraceCtx pctx, final Consumer<T> f) {
		if (pctx == null)
			return f;
		return new Consumer<T>() {
			public void accept(T t) {
				TraceContext ctx = TxTrace.startBranch(pctx.ctx, "Consumer");
				try {
					f.accept(t);
				} finally {
					TxTrace.endBranch(pctx.ctx, ctx);
				}
			}
		};
	}
	public static <T> Consumer<T> action(final Consumer<T> f) {
		return action(Trace.context(), f);
	}

	/**
	 * The Callable variant lets checked exceptions from f pass through unchanged after the branch
	 * is closed.
	 */
	public static <T> Callable<T> call(final TraceCtx pctx, final Callable<T> f) {
		if (pctx == null)
			return f;
		return new Callable<T>() {
			public T call() throws Exception {
				TraceContext ctx = TxTrace.startBranch(pctx.ctx, "Callable");
				try {
					return f.call();
				} finally {
					TxTrace.endBranch(pctx.ctx, ctx);
				}
			}
		};
	}
	public static <T> Callable<T> call(final Callable<T> f) {
		return call(Trace.context(), f);
	}

	public static <T> Future<T> future(Future<T> f) {
		return future(Trace.context(), f);
	}

	/**
	 * Only the two get methods are traced, each as its own unlabelled branch around the wait;
	 * cancel, isCancelled and isDone delegate directly.
	 */
	public static <T> Future<T> future(final TraceCtx pctx, final Future<T> f) {
		if (pctx == null)
			return f;

		Configure.getInstance();
		return new Future<T>() {
			public boolean cancel(boolean mayInterruptIfRunning) {
				return f.cancel(mayInterruptIfRunning);
			}

			public boolean isCancelled() {
				return f.isCancelled();
			}

			public boolean isDone() {
				return f.isDone();
			}

			public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
				TraceContext ctx = TxTrace.startBranch(pctx.ctx);
				try {
					return f.get(timeout, unit);
				} catch (InterruptedException | ExecutionException | TimeoutException e) {
					if (ctx != null)
						ctx.handleMethodErrorStack(e);
					throw e;
				} finally {
					TxTrace.endBranch(pctx.ctx, ctx);
				}
			}
			
			public T get() throws InterruptedException, ExecutionException {
				TraceContext ctx = TxTrace.startBranch(pctx.ctx);
				try {
					return f.get();
				} catch (InterruptedException | ExecutionException e) {
					if (ctx != null)
						ctx.handleMethodErrorStack(e);
					throw e;
				} finally {
					TxTrace.endBranch(pctx.ctx, ctx);
				}
			}
		};
	}

	public static <T, R> Function<? super T, R> func(final TraceCtx pctx, final Function<? super T, R> org) {
		if (pctx == null) {
			return org;
		}
		return new Function<T, R>() {
			public R apply(T t) {
				TraceContext ctx = TxTrace.startBranch(pctx.ctx, "Function");
				try {
					return org.apply(t);
				} finally {
					TxTrace.endBranch(pctx.ctx, ctx);
				}
			}
		};
	}
	
	public static <T, R> Function<? super T, R> func(final Function<? super T, R> org) {
		return func(Trace.context(), org);
	}
}
