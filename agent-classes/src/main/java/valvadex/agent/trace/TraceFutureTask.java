/*
 * Records a Thread-Start step, holding the new thread's name, in the starting thread's current
 * context when the setting allows it. Also offers get and attach helpers for moving that context
 * to another thread.
 */
package valvadex.agent.trace;

import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class TraceFutureTask {
	public static String CTX_FIELD = "_valvadex_ctx_";

	public static TraceContext getContext() {
		return TraceContextManager.getLocalContext();
	}

	public static void attach(TraceContext ctx) {
		TraceContextManager.attach(ctx);
	}

	private static int THREAD_START = 0;

	public static void startThread(Thread thread) {
		if (ConfTrace.trace_thread_start_enabled == false) {
			return;
		}

		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return;
		}

		// 0 means the hash has not been computed yet; it is computed and registered with its text
		// on first use.
		if (THREAD_START == 0) {
			THREAD_START = HashUtil.hash("Thread-Start");
			DataTextAgent.MESSAGE.add(THREAD_START, "Thread-Start");
		}

		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = THREAD_START;
			step.desc = thread.getName();

			ctx.profile.add(step);

		} catch (Throwable e) {

		}
	}
}
