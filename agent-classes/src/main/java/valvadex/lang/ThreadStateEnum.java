package valvadex.lang;

/** Numeric code of a thread state: NEW 1, RUNNABLE 2, BLOCKED 3, WAITING 4, TIMED_WAITING 5, TERMINATED 6. */
public class ThreadStateEnum {
	public static int getState(Thread t) {
		// Relies on Thread.State declaration order; NEW has ordinal 0 and maps to 1.
		return t.getState().ordinal() + 1;
	}
}
