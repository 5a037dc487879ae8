/*
 * Keeps long values under boxed int keys in insertion order, up to DEFAULT_MAX entries until
 * setMax changes it. Reads of absent keys give 0 without storing anything. put and add create the
 * entry at the tail through slot, which may first evict the oldest entry.
 */
package valvadex.util;

import java.util.Enumeration;

/** Insertion-ordered int to long map, capped like the other linked maps; a missing key reads 0. */
public class IntLongLinkedMap extends LinkedCore<IntLongLinkedMap.IntLongLinkedEntry> {
	public IntLongLinkedMap() {
		super(16, 0.75f, DEFAULT_MAX);
	}

	public IntLongLinkedMap setMax(int max) {
		cap(max);
		return this;
	}

	public synchronized long get(int key) {
		IntLongLinkedEntry e = find(key);
		return e == null ? 0 : e.value;
	}

	public synchronized void put(int key, long value) {
		slot(key, false).value = value;
	}

	public synchronized void add(int key, long delta) {
		// A new entry's long starts at 0, so add(7, 5) on an absent key stores 5.
		slot(key, false).value += delta;
	}

	public int[] keyArray() {
		return intKeys();
	}

	public Enumeration<IntLongLinkedEntry> entries() {
		return walk(NODES);
	}

	IntLongLinkedEntry newNode(Object key) {
		return new IntLongLinkedEntry();
	}

	public static class IntLongLinkedEntry extends LinkedCore.Node {
		long value;

		public int getKey() {
			return (Integer) key;
		}

		public long getValue() {
			return value;
		}
	}
}
