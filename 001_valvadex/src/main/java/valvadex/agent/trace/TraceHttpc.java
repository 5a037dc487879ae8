package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

/** Outgoing call tracing. */
public class TraceHttpc {
	private static int calls, rated;

	/**
	 * Gives a transaction without a multi-transaction id one of its own, for mtrace_rate percent of
	 * the transactions that call out in the current interval (the first of them, then every time
	 * the share falls below the rate). Decided once per transaction.
	 */
	public static void setRatedMtraceKey(TraceContext ctx) {
		if (ctx.mtid_build_checked)
			return;
		ctx.mtid_build_checked = true;
		if (ctx.mtid != 0)
			return;
		synchronized (TraceHttpc.class) {
			calls++;
			if (rated * 100L >= (long) ConfMTrace.mtrace_rate * calls)
				return;
			rated++;
		}
		ctx.mtid = KeyGen.next();
	}

	/** Starts a new interval for setRatedMtraceKey (called by the HTTP-call counter every interval). */
	public static synchronized void resetMtraceRate() {
		calls = 0;
		rated = 0;
	}
}
