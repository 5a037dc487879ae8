/*
 * Records outbound HTTP calls as steps in a trace profile, using the context from
 * TraceContextManager.getLocalContext or one the caller passes in. The startHttpCall overloads
 * check the httpc_enabled flag and the context, then startRealHttpCall stores the target on the
 * context, builds a step, pushes it onto the profile and returns an HttpcContext holding both.
 * endHttpCall takes that handle back, settles status, error and elapsed time, feeds the meter and
 * statistics, clears the context's in-flight fields and pops the step. Start and end must pair on
 * the same context, because the pushed step stays open until popped. trace and doTrace record an
 * already finished call in one step, using an elapsed time the caller supplies.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.BuildPos;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.LogSinkRemoteAccessStatus;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;
import valvadex.util.SysJMX;

public class TxHttpC {
	static Configure conf = Configure.getInstance();

	@Deprecated
	public static Object startHttpc(final String host, final int port, final String url) {
		// Returns the HttpcContext typed as Object; callers hand it back to endHttpc, which casts
		// it.
		return startHttpCall(host, port, url);
	}

	public static HttpcContext startHttpCall(final String host, final int port, final String url) {
		try {
			if (conf.httpc_enabled == false) {
				return null;
			}
			// Unlike the HttpCallSpec overloads, this one rejects only a null context, so a closed
			// context still gets a step.
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null) {
				return null;
			}

			HttpCallSpec call = new HttpCallSpec(host, port, url);
			return startRealHttpCall(call, ctx);
		} catch (Throwable t) {
			// Any failure, including one inside startRealHttpCall, is logged and yields null, so
			// the instrumented call goes on untraced.
			Logger.println("A126", 10, t);
		}
		return null;
	}

	public static HttpcContext startHttpCall(final HttpCallSpec spec) {
		try {
			if (conf.httpc_enabled == false) {
				return null;
			}
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (TraceContext.isNullOrClosed(ctx)) {
				return null;
			}
			if (spec == null) {
				return null;
			}

			return startRealHttpCall(spec, ctx);
		} catch (Throwable t) {
			Logger.println("HttpC101", 10, t);
		}
		return null;
	}

	public static HttpcContext startHttpCall(final HttpCallSpec spec, final boolean ignoreIfNested) {
		try {
			if (conf.httpc_enabled == false) {
				return null;
			}
			TraceContext ctx = TraceContextManager.getLocalContext();
			if (TraceContext.isNullOrClosed(ctx)) {
				return null;
			}
			if (spec == null) {
				return null;
			}

			// active_httpc_hash is set to the step's url hash at start and reset to 0 in
			// endHttpCall, so a nonzero value means another call is still open on this context and
			// the inner one is skipped.
			if (ignoreIfNested) {
				if (ctx.active_httpc_hash != 0) {
					/* ignored */
					return null;
				}
			}

			return startRealHttpCall(spec, ctx);
		} catch (Throwable t) {
			Logger.println("HttpC101", 10, t);
		}
		return null;
	}

	/**
	 * The caller supplies the context instead of having it looked up locally.
	 */
	public static HttpcContext startHttpCall(final HttpCallSpec spec, final TraceContext ctx) {
		try {
			if (conf.httpc_enabled == false) {
				return null;
			}
			if (TraceContext.isNullOrClosed(ctx)) {
				return null;
			}
			if (spec == null) {
				return null;
			}
			return startRealHttpCall(spec, ctx);
		} catch (Throwable t) {
			Logger.println("HttpC101", 10, t);
		}
		return null;
	}

	/**
	 * Does no null checks on call or ctx; every public caller rejects those first.
	 */
	protected static HttpcContext startRealHttpCall(final HttpCallSpec call, final TraceContext ctx) {
		ctx.httpc_url = call.url;
		ctx.httpc_host = call.host;
		ctx.httpc_port = call.port;

		HttpcStepX stepHttpc = new HttpcStepX();
		stepHttpc.start_time = ctx.getElapsedTime();
		stepHttpc.driver = call.driver;
		stepHttpc.stepId = call.stepId;
		stepHttpc.param = call.parameter;

		// The step keeps only the url hash; registering the text in HTTPC_URL lets the hash be
		// resolved back to the url.
		if (call.url != null) {
			stepHttpc.url = HashUtil.hash(call.url);
			DataTextAgent.HTTPC_URL.add(stepHttpc.url, call.url);
		}

		String host;
		// Example: host "api" with port 8080 and the flag on hashes "api:8080", leaves step.port
		// unset and zeroes ctx.httpc_port; with the flag off it hashes "api" and step.port gets
		// 8080. A port of 0 or less always takes the else branch.
		if (conf.httpc_hostport_enabled && ctx.httpc_port > 0) {
			host = call.host + ":" + ctx.httpc_port;
			ctx.httpc_host = host;
			ctx.httpc_port = 0;
		} else {
			host = call.host;
			stepHttpc.port = ctx.httpc_port;
		}

		// A null host leaves both the step's host hash and ctx.httpc_host_hash untouched.
		if (host != null) {
			stepHttpc.host = ctx.httpc_host_hash = HashUtil.hash(host);
			DataTextAgent.HTTPC_HOST.add(stepHttpc.host, host);
		}

		if (ConfTrace.trace_httpc_resource_enabled) {
			if (conf.trace_cpu_step_enabled) {
				// CPU time and allocated bytes are taken relative to the context's starting
				// readings and narrowed to int.
				stepHttpc.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
			}
			if (conf.trace_malloc_step_enabled) {
				stepHttpc.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
			}
		}

		// Position profiling runs only when a position hash is configured.
		if (ConfTrace._trace_position_httpc_hash != 0) {
			BuildPos.profileHttpcPos(stepHttpc, ctx.httpc_url);
		}

		// push, not add, opens the step so that later steps nest under it until endHttpCall pops
		// it.
		ctx.profile.push(stepHttpc);
		ctx.active_httpc_hash = stepHttpc.url;
		ctx.httpc_stime = stepHttpc.start_time;

		return new HttpcContext(ctx, stepHttpc, null, null);
	}

	/**
	 * Both Object overloads swallow every exception, including a ClassCastException when the
	 * handle is not an HttpcContext; a null handle casts fine and returns early.
	 */
	public static void endHttpc(final Object stat, final int status, final String status_reason,
			final Throwable thr) {
		try {
			endHttpCall((HttpcContext) stat, status, status_reason, thr);
		} catch (Throwable e) {
		}
	}

	public static void endHttpCall(final Object stat, final int status, final String status_reason,
			final Throwable thr) {
		try {
			endHttpCall((HttpcContext) stat, status, status_reason, thr);
		} catch (Throwable e) {
		}
	}

	public static void endHttpCall(final HttpcContext httpcContext, final int status, final String status_reason,
			final Throwable thr) {
		try {
			if (httpcContext == null) {
				return;
			}

			TraceContext ctx = httpcContext.context;
			HttpcStepX step = (HttpcStepX) httpcContext.step;

			step.status = status;
			// The status check may set step.error; the exception branch below runs only if the
			// status is still 0, meaning no response code, and a throwable is present.
			if (conf.httpc_status_error_enable) {
				TraceHttpc.checkStatusAndError(ctx, step, status_reason, thr);
			}

			if (step.status == 0 && thr != null) {
				TraceHttpc.handleHttpcExceptionError(ctx, step, thr);
			}

			// Elapsed time is read from the context clock and clamped to 0 if negative.
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			if (step.elapsed < 0) {
				step.elapsed = 0;
			}

			// Slow-call handling applies only to calls with no error yet, and only when the
			// threshold is strictly exceeded.
			if (step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max) {
				TraceHttpc.handleHttpcSlowError(ctx, step);
			}

			if (step.error == 0) {
				// Only error-free calls are logged as OK, keyed by ctx.httpc_host, which is
				// "host:port" when host-port mode combined them.
				LogSinkRemoteAccessStatus.httpOk(ctx.httpc_host, step);
			}

			// The meter and statistics count every ended call, with the error flag passed along.
			MeterHTTPC.getInstance().add(step.host, step.elapsed, (step.error != 0 ? true : false));
			StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed,
					step.error != 0);

			// Clearing the in-flight fields lets the next ignoreIfNested check pass; the count and
			// time totals accumulate across calls.
			ctx.active_httpc_hash = 0;
			ctx.httpc_url = null;
			ctx.httpc_host = null;
			ctx.httpc_host_hash = 0;
			ctx.httpc_stime = 0;
			ctx.httpc_count++;
			ctx.httpc_time += step.elapsed;

			// The pop comes last, matching the push in startRealHttpCall.
			ctx.profile.pop(step);
		} catch (Throwable t) {
			Logger.println("A127", 10, t);
		}
	}

	/**
	 * Records a completed call in one step; only a null context is rejected.
	 */
	public static void trace(final String host, final int port, final String url, final int elapsed, int status,
			String status_reason, Throwable thr) {
		if (conf.httpc_enabled == false) {
			return;
		}
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}
		doTrace(ctx, host, port, url, elapsed, status, status_reason, thr);
	}

	public static void trace(TraceContext ctx, final String host, final int port, final String url,
			final int elapsed, int status, String status_reason, Throwable thr) {
		if (conf.httpc_enabled == false) {
			return;
		}
		if (ctx != null)
			doTrace(ctx, host, port, url, elapsed, status, status_reason, thr);
	}

	protected static void doTrace(TraceContext ctx, String host, final int port, String url, final int elapsed,
			int status, String status_reason, Throwable thr) {
		try {
			// A null url becomes "/" and a null host becomes "", so hashing always gets a string.
			if (url == null) {
				url = "/";
			}
			if (host == null) {
				host = "";
			}

			HttpcStepX step = new HttpcStepX();
			// start_time is the moment of recording, while elapsed comes from the caller.
			step.start_time = ctx.getElapsedTime();
			step.url = HashUtil.hash(url);
			DataTextAgent.HTTPC_URL.add(step.url, url);

			// Applies the same host:port rule as startRealHttpCall, but leaves the context's httpc
			// fields alone.
			if (conf.httpc_hostport_enabled && port > 0) {
				host += ":" + port;
			} else {
				step.port = port;
			}
			step.host = HashUtil.hash(host);
			DataTextAgent.HTTPC_HOST.add(step.host, host);
			step.status = status;
			step.elapsed = elapsed;

			// Unlike endHttpCall, there is no separate exception branch when the status is 0.
			if (conf.httpc_status_error_enable) {
				TraceHttpc.checkStatusAndError(ctx, step, status_reason, thr);
			}

			if (step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max) {
				TraceHttpc.handleHttpcSlowError(ctx, step);
			}

			MeterHTTPC.getInstance().add(step.host, step.elapsed, (step.error != 0 ? true : false));
			StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed,
					step.error != 0);
			ctx.httpc_count++;
			ctx.httpc_time += step.elapsed;

			// add, not push, because the step is already complete and must not open a nesting
			// level.
			ctx.profile.add(step);
		} catch (Throwable t) {
			Logger.println("A127", 10, t);
		}
	}
}
