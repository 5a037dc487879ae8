/*
 * Moves a transaction's trace context between threads and records work inside it. context()
 * snapshots the thread-bound context into a TraceCtx, attach and detach rebind it, and run and
 * func execute callbacks under it. The keyed attach, link and detach park a context in
 * TxTrace.txTraceMap under any object so that another thread can claim it by the same key. start
 * and end bracket a transaction, and complete defers its end to a CompletableFuture.
 */
package valvadex.v1;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.agent.trace.TraceMain;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class Trace {
	public static Runnable run(final TraceCtx ctx, final Runnable f) {
		if (ctx == null)
			return f;
		return new Runnable() {
			public void run() {
				attach(ctx);
				try {
					f.run();
				} finally {
					// Unbinds only when running on a thread other than the one recorded in the
					// context, so the binding on the owning thread survives.
					if (ctx.ctx.thread != Thread.currentThread()) {
						detach();
					}
				}
			}
		};
	}
	
	public static Runnable run(final Runnable f) {
		return run(context(), f);
	}

	public static <T, R> Function<? super T, R> func(final TraceCtx ctx, final Function<? super T, R> org) {
		if (ctx == null) {
			return org;
		}
		return new Function<T, R>() {
			public R apply(T t) {
				attach(ctx);
				try {
					return org.apply(t);
				} finally {
					if (ctx.ctx.thread != Thread.currentThread()) {
						detach();
					}
				}
			}
		};
	}
	
	public static <T, R> Function<? super T, R> func(final Function<? super T, R> org) {
		return func(context(), org);
	}
	
	/**
	 * Claim-once: the mapping is removed, so a second call with the same key returns null. The
	 * result is also null once the context has been garbage collected.
	 */
	public static TraceCtx detach(Object key) {
		if (key == null)
			return null;
		WeakReference<TraceContext> ref = TxTrace.txTraceMap.remove(key);
		if (ref == null)
			return null;
		TraceContext org = ref.get();
		if (org == null)
			return null;
		
		TraceCtx ctx = new TraceCtx();
		ctx.ctx = org;
		return ctx;
	}

	/**
	 * Like detach(key), but binds the parked context to the current thread instead of returning
	 * it; the entry is removed either way.
	 */
	public static void link(Object key) {
		if (key == null)
			return;
		WeakReference<TraceContext> ref = TxTrace.txTraceMap.remove(key);
		if (ref != null) {
			TraceContextManager.attach(ref.get());
		}
	}

	public static void attach(Object key, TraceCtx ctx) {
		if (key == null || ctx == null) {
			return;
		}
		// Held weakly, so the map alone does not keep an unclaimed context reachable.
		TxTrace.txTraceMap.put(key, new WeakReference<TraceContext>(ctx.ctx));
	}
	
	/**
	 * Returns 0 when the thread has no context; mtid follows the same rule.
	 */
	public static long txid() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null)
			return ctx.txid;
		return 0;
	}
	
	public static long mtid() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null)
			return ctx.mtid;
		return 0;
	}
	
	/**
	 * Each call builds a new TraceCtx around the same context. It returns null outside a
	 * transaction, which makes the wrapping helpers return their arguments unchanged.
	 */
	public static TraceCtx context() {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			TraceHttpc.setRatedMtraceKey(ctx);

			TraceCtx tctx = new TraceCtx();
			tctx.ctx = ctx;
			return tctx;
		}
		return null;
	}

	/**
	 * Looks the context up by id rather than by thread, so it works from threads the transaction
	 * never ran on.
	 */
	public static TraceCtx context(long ctxId) {
		TraceContext ctx = TraceContextManager.getContext(ctxId);
		if (ctx != null) {
			TraceHttpc.setRatedMtraceKey(ctx);
			TraceCtx tctx = new TraceCtx();
			tctx.ctx = ctx;
			return tctx;
		}
		return null;
	}

	public static void detach() {
		TraceContextManager.detach();
	}

	public static void attach(TraceCtx tctx) {
		if (tctx != null) {
			TraceContextManager.attach(tctx.ctx);
		}
	}

	/**
	 * The title is stored only as a hash registered in the message dictionary. elapsed goes into
	 * step.time, and the start is the context's current elapsed time.
	 */
	public static void step(String title, String message, int elapsed, int value) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null) {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(step.hash, title);
			step.time = elapsed;
			step.value = value;
			step.desc = message;
			ctx.profile.add(step);
		}
	}

	/**
	 * tctx.ctx must be set, because it is used without a check.
	 */
	public static void step(TraceCtx tctx, String title, String message, int elapsed, int value) {
		if (tctx != null) {
			TraceContext ctx = tctx.ctx;

			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = HashUtil.hash(title);
			DataTextAgent.MESSAGE.add(step.hash, title);
			step.time = elapsed;
			step.value = value;
			step.desc = message;
			ctx.profile.add(step);
		}
	}

	public static TraceCtx start(String uri) {
		TraceContext ctx = TxTrace.startTx(uri);
		if (ctx == null) {
			return null;
		}
		TraceCtx trx = new TraceCtx();
		trx.ctx = ctx;
		return trx;
	}

	public static void end(TraceCtx tctx, Throwable thr) {
		if (tctx != null) {
			TxTrace.endTx(tctx.ctx, thr);
		}
	}

	/**
	 * Hands the transaction to the future: the context is unbound and flagged closed now, then
	 * reopened and ended with the completion's throwable (null on success) when c finishes.
	 * Callers should chain on the returned future, not on c.
	 */
	public static <T> CompletableFuture<T> complete(CompletableFuture<T> c) {
		if (c == null) {
			return c;
		}
		final TraceContext ctx1 = TraceContextManager.getLocalContext();
		if (ctx1 == null) {
			return c;
		}
		TraceContextManager.detach();
		ctx1.closed = true;
		
		BiConsumer<T, Throwable> b = new BiConsumer<T, Throwable>() {
			public void accept(T t, Throwable thr) {
				ctx1.closed = false;
				TxTrace.endTx(ctx1, thr);
			}
		};
		return c.whenComplete(b);
		
	}

	public static void exception(Throwable throwable) {
		TraceMain.exception(throwable);
	}
}
