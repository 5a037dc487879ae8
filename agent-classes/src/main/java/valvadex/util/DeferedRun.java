package valvadex.util;

/**
 * Caches the result of a slow call. call() returns the last result at once and, when interval ms
 * have passed since the last run started, runs exec again on a daemon thread; until the first run
 * ends it returns the initial value.
 */
public class DeferedRun<T> {
	public interface Exec<T> {
		T call();
	}

	private final Exec<T> exec;
	private volatile long interval;
	/**
	 * volatile so callers see the value the worker thread stores.
	 */
	private volatile T value;
	/**
	 * lastStart and running are read and written only under this object's lock.
	 */
	private long lastStart;
	private boolean running;

	public DeferedRun(Exec<T> exec, long interval, T value) {
		this.exec = exec;
		this.interval = interval;
		this.value = value;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public T call() {
		synchronized (this) {
			long now = System.currentTimeMillis();
			// At most one exec runs at a time; lastStart 0 makes the first call start at once.
			if (running == false && (lastStart == 0 || now - lastStart >= interval)) {
				running = true;
				lastStart = now;
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// A throwing exec leaves the previous value in place.
							value = exec.call();
						} catch (Throwable e) {
						} finally {
							// Cleared under the lock that call() checks, so the next interval can
							// start another run.
							synchronized (DeferedRun.this) {
								running = false;
							}
						}
					}
				}, "ValvaDex-DeferedRun");
				t.setDaemon(true);
				t.start();
			}
		}
		return value;
	}
}
