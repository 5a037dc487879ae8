/*
 * Int counters per string key on LinkedCore nodes: add accumulates into a key's node, and get
 * reads it back under the lock. keyArray and sort expose the keys and reorder the nodes through
 * LinkedCore.
 */
package valvadex.util;

import java.util.Comparator;

/** Insertion-ordered String to int map, capped like the other linked maps; a missing key reads 0. */
public class StringIntLinkedMap extends LinkedCore<StringIntLinkedMap.StringIntLinkedEntry> {
	public StringIntLinkedMap() {
		super(16, 0.75f, DEFAULT_MAX);
	}

	public StringIntLinkedMap setMax(int max) {
		cap(max);
		return this;
	}

	public synchronized int get(String key) {
		StringIntLinkedEntry e = find(key);
		// An absent key and a key whose count is 0 both read as 0, so callers cannot tell them
		// apart.
		return e == null ? 0 : e.value;
	}

	public synchronized void add(String key, int delta) {
		slot(key, false).value += delta;
	}

	public String[] keyArray() {
		return stringKeys();
	}

	/**
	 * Reorders the nodes in place with c, which compares whole entries, so it can rank by count.
	 */
	public void sort(Comparator<StringIntLinkedEntry> c) {
		order(c);
	}

	StringIntLinkedEntry newNode(Object key) {
		return new StringIntLinkedEntry();
	}

	public static class StringIntLinkedEntry extends LinkedCore.Node {
		int value;

		public String getKey() {
			return (String) key;
		}

		public int getValue() {
			return value;
		}
	}
}
