package valvadex.util;

/** Started when made; getTime gives the elapsed ms. */
public class StopWatch {
	/**
	 * nanoTime, not wall-clock time, so changes to the system clock never alter the elapsed value.
	 */
	private final long stime = System.nanoTime();

	public long getTime() {
		return (System.nanoTime() - stime) / 1000000L;
	}
}
