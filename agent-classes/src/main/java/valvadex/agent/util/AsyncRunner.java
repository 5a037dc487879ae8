package valvadex.agent.util;

import valvadex.agent.Logger;
import valvadex.agent.stat.StatError;
import valvadex.util.RequestQueue;

/**
 * One daemon thread that runs queued jobs in order. add never blocks: a job that finds the queue
 * full is dropped.
 */
public class AsyncRunner extends Thread {
	private static AsyncRunner instance;

	/**
	 * Synchronized so only one runner thread is ever created and started. As a daemon it does not
	 * keep the JVM alive.
	 */
	public static final synchronized AsyncRunner getInstance() {
		if (instance == null) {
			instance = new AsyncRunner();
			instance.setDaemon(true);
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	/**
	 * Holds at most 1024 pending jobs.
	 */
	private RequestQueue<Runnable> queue = new RequestQueue<Runnable>(1024);

	public void add(Runnable r) {
		if (queue.put(r) == false)
			Logger.println("A230", 10, "AsyncRunner queue full, job dropped");
	}

	/** A leak found when its tracer is finalized is reported from this thread, not the finalizer's. */
	public void add(final LeakErrorData leak) {
		add(new Runnable() {
			public void run() {
				StatError.getInstance().addError(leak);
			}
		});
	}

	public void run() {
		for (;;) {
			try {
				// A failing job is logged and the loop goes on, so one bad job never ends the
				// thread.
				queue.get().run();
			} catch (Throwable t) {
				Logger.println("A231", 10, t);
			}
		}
	}
}
