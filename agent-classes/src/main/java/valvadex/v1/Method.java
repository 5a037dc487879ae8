/*
 * Deprecated manual method profiling on the thread's current trace context. start hashes the name,
 * registers it in the method dictionary and pushes a step. end records any error, sets the step's
 * elapsed time and pops the step. trace adds an already-measured step in one call.
 */
package valvadex.v1;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;

@Deprecated
public class Method {
	public static MethodCtx start(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		// Returns null without a thread context or a name, and end treats that null as a no-op.
		if (ctx != null && name != null) {
			int hash = HashUtil.hash(name);
			DataTextAgent.METHOD.add(hash, name);
			MethodStepX step = new MethodStepX();
			step.start_time = ctx.getElapsedTime();
			step.hash = hash;
			ctx.profile.push(step);
			
			MethodCtx mctx = new MethodCtx();
			mctx.ctx = ctx;
			mctx.step = step;
			return mctx;
		}
		return null;
	}
	
	public static void end(MethodCtx mctx, Throwable thr) {
		if (mctx == null)
			return;
		TraceContext ctx = mctx.ctx;
		MethodStepX step = mctx.step;
		ctx.handleMethodErrorStack(thr);
		// Elapsed is the difference of two readings of the context clock: a step started at 120
		// and ended at 150 gets 30.
		step.elapsed = ctx.getElapsedTime() - step.start_time;
		ctx.profile.pop(step);
	}
	
	/**
	 * The step is added rather than pushed and popped, and its start time is the moment trace is
	 * called.
	 */
	public static void trace(String name, Throwable thr, int elapsed) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx != null && name != null) {
			ctx.handleMethodErrorStack(thr);
			int hash = HashUtil.hash(name);
			DataTextAgent.METHOD.add(hash, name);
			MethodStepX step = new MethodStepX();
			step.start_time = ctx.getElapsedTime();
			step.hash = hash;
			step.elapsed = elapsed;
			ctx.profile.add(step);
		}
	}
}
