/*
 * Int counters per string key like StringIntLinkedMap, but built with 0 as the third LinkedCore
 * argument where the capped maps pass DEFAULT_MAX. put sets a value, add accumulates, and get
 * reads 0 for a missing key.
 */
package valvadex.util;

/** Unbounded String to int map; a missing key reads 0. */
public class StringIntMap extends LinkedCore<StringIntMap.Entry> {
	public StringIntMap() {
		super(16, 0.75f, 0);
	}

	public synchronized int get(String key) {
		Entry e = find(key);
		return e == null ? 0 : e.value;
	}

	public synchronized void put(String key, int value) {
		slot(key, false).value = value;
	}

	public synchronized void add(String key, int delta) {
		slot(key, false).value += delta;
	}

	public StringEnumer keys() {
		return strings();
	}

	Entry newNode(Object key) {
		return new Entry();
	}

	/**
	 * Package-private with no getters, so values leave only through get.
	 */
	static class Entry extends LinkedCore.Node {
		int value;
	}
}
