/*
 * Records method steps in a trace profile. The start variants push a MethodStepX and return a
 * TxMethodCtx, which end or endComponent pops, adding the elapsed time to method_count and
 * method_time. The method overloads add finished steps with an elapsed time from the caller.
 * reactor adds at most trace_reactor_count steps per context but counts every call. start(int,
 * String) may start a transaction when none exists and returns a handle with a null step, so that
 * end closes the transaction instead.
 */
package valvadex.agent.api.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.control.dyna.DynaBCIMethod;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.AutoServiceStartAnalyzer;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;
import valvadex.util.ThreadUtil;

public class TxMethod {

	/**
	 * 메서드 스텝 시작, TxMethod.end(mctx, thr)로 종료하기
	 */
	public static TxMethodCtx start(String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return null;
		}
		// The name is hashed and its text registered, so the step needs to carry only the hash.
		int hash = HashUtil.hash(name);
		DataTextAgent.METHOD.add(hash, name);

		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		ctx.profile.push(step);
		return new TxMethodCtx(ctx, step);
	}

	/**
	 * 메서드 스텝 시작, TxMethod.end(mctx, thr)로 종료하기
	 */
	public static TxMethodCtx start(TraceContext ctx, int hash, String name) {
		if (ctx == null) {
			return null;
		}

		// The caller's hash is used as given and is not checked against the name.
		DataTextAgent.METHOD.add(hash, name);
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		ctx.profile.push(step);
		return new TxMethodCtx(ctx, step);
	}

	/**
	 * 메서드 스텝 시작, 현재 transaction이 없으면 설정에 따라 transaction을 자동 시작하고
	 * 그렇지 않으면 null을 반환
	 */
	public static TxMethodCtx start(int hash, String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			// The transaction is auto-started only when isAutoTxStart is set; if TxTrace.startTx
			// returns null, the method returns null.
			if (DynaBCIMethod.isAutoTxStart) {
				ctx = TxTrace.startTx(name);
				if (ctx != null) {
					if (DynaBCIMethod.isAutoTxBackstack) {
						// The current thread's stack is saved with AutoServiceStartAnalyzer under
						// the name and also added to the profile as a message step.
						String stack = ThreadUtil.getStackTrace(Thread.currentThread().getStackTrace(), 2);
						AutoServiceStartAnalyzer.put(name, stack);

						MessageStep m = new MessageStep();
						m.hash = HashUtil.hash("TRANSACTION BACKSTACK");
						DataTextAgent.MESSAGE.add(m.hash, "TRANSACTION BACKSTACK");
						m.desc = stack;
						ctx.profile.add(m);
					}
					// A null step marks this handle as owning the transaction, not a method step.
					return new TxMethodCtx(ctx, null);
				}
			}
			return null;
		}

		DataTextAgent.METHOD.add(hash, name);
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		ctx.profile.push(step);
		return new TxMethodCtx(ctx, step);
	}

	/**
	 * TxMethod.start(...) 이후 처리 완료 시점에 호출
	 * 수행한 transaction에 에러가 있으면 Throwable를 보내주고, 그렇지 않으면 null
	 */
	public static void end(TxMethodCtx mctx, Throwable thr) {
		if (mctx != null) {
			// A handle with a null step ends the whole transaction, passing thr on.
			if (mctx.step == null) {
				TxTrace.endTx(mctx.ctx, thr);
				return;
			}
			TraceContext ctx = mctx.ctx;
			MethodStepX step = mctx.step;

			ctx.handleMethodErrorStack(thr);

			// Example: a step started at 120 and ending at 150 gets an elapsed time of 30; unlike
			// the HTTP path, no clamp is applied.
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			ctx.profile.pop(step);
			/* method 호출 개수 자원 사용 집계 */
			ctx.method_count++;
			ctx.method_time += step.elapsed;
		}
	}

	/**
	 * Returns the hash for later use with the hash-taking start or method overloads.
	 */
	public static int addMethodName(String name) {
		int hash = HashUtil.hash(name);
		DataTextAgent.METHOD.add(hash, name);
		return hash;
	}

	public static int hash(String name) {
		return HashUtil.hash(name);
	}

	public static void reactor(String className, int hash, String name) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}

		// Every reactor call is counted, even past the cap. With trace_reactor_count at 3, calls 1
		// to 3 add steps and call 4 only increments method_count; method_time is never updated
		// here.
		ctx.method_count++;

		if (ctx.reactor_exec_count >= ConfTrace.trace_reactor_count) {
			return;
		}
		ctx.reactor_exec_count++;

		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		ctx.profile.add(step);
		DataTextAgent.METHOD.add(step.hash, name);
	}

	/**
	 * start_time is the time of recording; elapsed is supplied by the caller.
	 */
	public static void method(int hash, String name, Throwable thr, int elapsed) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}

		if (thr != null) {
			ctx.handleMethodErrorStack(thr);
		}
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, name);
		ctx.profile.add(step);

		/* method 호출 개수 자원 사용 집계 */
		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}

	public static void method(String name, Throwable thr, int elapsed) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}

		if (thr != null) {
			ctx.handleMethodErrorStack(thr);
		}
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash(name);
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, name);
		ctx.profile.add(step);

		/* method 호출 개수 자원 사용 집계 */
		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}

	/**
	 * This overload does not update method_count or method_time.
	 */
	public static void method(TraceContext ctx, String name, Throwable thr, int elapsed) {
		if (ctx == null) {
			return;
		}
		if (thr != null) {
			ctx.handleMethodErrorStack(thr);
		}

		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash(name);
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, name);
		ctx.profile.add(step);
	}

	public static void method(TraceContext ctx, String name, int elapsed) {
		if (ctx == null) {
			return;
		}

		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = HashUtil.hash(name);
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, name);
		ctx.profile.add(step);

		/* method 호출 개수 자원 사용 집계 */
		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}

	public static void method(TraceContext ctx, int methodHash, String methodName, int elapsed) {
		if (ctx == null) {
			return;
		}

		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = methodHash;
		step.elapsed = elapsed;
		DataTextAgent.METHOD.add(step.hash, methodName);
		ctx.profile.add(step);

		/* method 호출 개수 자원 사용 집계 */
		ctx.method_count++;
		ctx.method_time += step.elapsed;
	}

	/**
	 * The component string serves both as the registered text for the hash and as step.component.
	 */
	public static TxMethodCtx startComponent(int hash, String component) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return null;
		}

		DataTextAgent.METHOD.add(hash, component);
		MethodStepX step = new MethodStepX();
		step.start_time = ctx.getElapsedTime();
		step.hash = hash;
		step.component = component;
		ctx.profile.push(step);
		return new TxMethodCtx(ctx, step);
	}

	/**
	 * Needs a handle whose step is set, such as one from startComponent; the exception text is
	 * stored on the step before it is popped.
	 */
	public static void endComponent(TxMethodCtx mctx, Throwable thr) {
		if (mctx != null) {
			TraceContext ctx = mctx.ctx;
			MethodStepX step = mctx.step;

			if (thr != null) {
				step.exception = thr.toString();
				ctx.handleMethodErrorStack(thr);
			}
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			ctx.profile.pop(step);

			/* method 호출 개수 자원 사용 집계 */
			ctx.method_count++;
			ctx.method_time += step.elapsed;
		}
	}
}
