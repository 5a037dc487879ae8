/*
 * Turns stack frames into arrays of hash codes and registers each frame's text under its hash in
 * DataTextAgent.STACK.
 */
package valvadex.agent.util;

import valvadex.agent.data.DataTextAgent;

public class StackDumpUtil {
	public static int[] getStack(Thread t, int max) {
		// A null thread gives an empty array instead of failing.
		if (t == null) { return new int[0]; }
		return stack(t.getStackTrace(), max);
	}
	public static int[] stack(StackTraceElement[] se, int max) {
		// max is capped at the stack depth; the result keeps getStackTrace order, with the top
		// frame first.
		if (max > se.length) {
			max = se.length;
		}
		int[] stack = new int[max];
		for (int i = 0; i < max; i++) {
			stack[i] = se[i].hashCode();
			DataTextAgent.STACK.add(stack[i], se[i]);
		}
		return stack;
	}
	public static int[] getStack(Throwable t, int max) {
		return stack(t.getStackTrace(), max);
	}
}
