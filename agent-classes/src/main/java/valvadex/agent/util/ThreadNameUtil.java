/*
 * Renames threads after their runtime class, so a subclass gets its own name.
 */
package valvadex.agent.util;

public class ThreadNameUtil {
	/**
	 * Keeps only the part after the last '.', e.g. valvadex.agent.util.CpuProfile becomes
	 * "CpuProfile"; any failure leaves the name unchanged.
	 */
	public static void valvadex(Thread t) {
		if (t != null) {
			try {
				String name = t.getClass().getName();
				int x = name.lastIndexOf('.');
				if (x > 0) {
					name = name.substring(x + 1);
				}
				t.setName(name);
			} catch (Throwable c) {
			}
		}
	}

	/**
	 * Uses the simple class name followed by postfix, e.g. "Worker" plus "-1" gives "Worker-1".
	 */
	public static void valvadex(Thread t, String postfix) {
		if (t != null) {
			try {
				String name = t.getClass().getSimpleName();
				t.setName(name + postfix);
			} catch (Throwable c) {
			}
		}
	}
}
