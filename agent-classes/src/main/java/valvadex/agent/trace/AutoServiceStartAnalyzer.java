package valvadex.agent.trace;

import valvadex.agent.Logger;
import valvadex.util.LinkedMap;

/**
 * Call stacks that opened automatic transactions (trace_auto_transaction_backstack_enabled): the
 * first stack of each name is kept and logged, so one can see where to hook a real entry point.
 */
public class AutoServiceStartAnalyzer {
	private static LinkedMap<String, String> table = new LinkedMap<String, String>().setMax(500);

	/**
	 * Synchronized so the check and the put happen together, and each name is logged once while it
	 * stays in the table.
	 */
	public static synchronized void put(String name, String stack) {
		if (table.get(name) != null)
			return;
		table.put(name, stack);
		Logger.println("AutoTx", "automatic transaction " + name + " started from\n" + stack);
	}
}
