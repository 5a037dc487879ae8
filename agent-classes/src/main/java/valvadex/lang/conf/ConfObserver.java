package valvadex.lang.conf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import valvadex.agent.Logger;

/**
 * Callbacks run after every configuration load. Configure calls run() once the Conf classes are applied.
 */
public class ConfObserver {
	private static final LinkedHashMap<String, Runnable> observers = new LinkedHashMap<String, Runnable>();

	/** Registers r under id; the same id replaces the earlier callback. */
	public static synchronized void add(String id, Runnable r) {
		observers.put(id, r);
	}

	/** Runs every callback in registration order; one failing callback does not stop the others. */
	public static void run() {
		List<Runnable> list;
		synchronized (ConfObserver.class) {
			// Copies the callbacks under the lock and runs them outside it, so a callback may call
			// add without an error in the loop and other threads' add calls are not held up while
			// callbacks run.
			list = new ArrayList<Runnable>(observers.values());
		}
		for (Runnable r : list) {
			try {
				r.run();
			} catch (Throwable t) {
				Logger.println("ConfObserver", t);
			}
		}
	}
}
