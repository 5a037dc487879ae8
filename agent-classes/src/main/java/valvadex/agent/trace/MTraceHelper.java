package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;

public class MTraceHelper {
	/**
	 * Unless mtrace_rate is set in the configuration (or mtrace_auto_enabled is off), the rate
	 * follows the load so that about 10 transactions a second start a multi-transaction trace:
	 * 100% up to 10 tps, 10% at 100 tps, never below 1%.
	 */
	public static void updateMtraceAutoRate(float tps) {
		if (ConfMTrace.mtrace_auto_enabled == false || ConfMTrace.mtrace_rate_configured)
			return;
		// E.g. 50 tps gives 1000/50 = 20; 2000 tps gives 0, which is raised to 1.
		ConfMTrace.mtrace_rate = tps <= 10 ? 100 : Math.max(1, (int) (1000 / tps));
	}
}
