/*
 * Matches one stack frame: isOk checks that the frame at position idx has exactly the stored class
 * and method names.
 */
package valvadex.agent.conf;

public class StackItem {
	public int idx;
	public String class1;
	public String method;

	private boolean isA(StackTraceElement se) {
		return se.getClassName().equals(class1) && se.getMethodName().equals(method);
	}

	public boolean isOk(StackTraceElement[] se) {
		// A trace too short to reach idx gives false instead of an index error.
		if (se.length <= idx) {
			return false;
		}

		return isA(se[idx]);
	}

	public String toString() {
		return "[idx=" + idx + ", class1=" + class1 + ", method=" + method + "]";
	}
}
