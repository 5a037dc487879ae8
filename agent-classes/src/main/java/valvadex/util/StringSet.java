package valvadex.util;

import java.util.HashSet;

/**
 * An unordered set of strings. All methods are synchronized.
 */
public class StringSet {
	/**
	 * Guarded by this; every access happens inside a synchronized method.
	 */
	private final HashSet<String> set = new HashSet<String>();

	public synchronized void put(String key) {
		set.add(key);
	}

	/**
	 * Same as contains.
	 */
	public synchronized boolean hasKey(String key) {
		return set.contains(key);
	}

	public synchronized boolean contains(String key) {
		return set.contains(key);
	}
}
