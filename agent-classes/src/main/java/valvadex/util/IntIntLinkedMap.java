package valvadex.util;

import java.util.Enumeration;

/** Insertion-ordered int to int map, capped like the other linked maps; a missing key reads 0. */
public class IntIntLinkedMap extends LinkedCore<IntIntLinkedMap.IntIntLinkedEntry> {
	public IntIntLinkedMap() {
		this(16, 0.75f);
	}

	public IntIntLinkedMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor, DEFAULT_MAX);
	}

	public IntIntLinkedMap setMax(int max) {
		cap(max);
		return this;
	}

	public synchronized int get(int key) {
		IntIntLinkedEntry e = find(key);
		return e == null ? 0 : e.value;
	}

	public synchronized void put(int key, int value) {
		slot(key, false).value = value;
	}

	/** Adds to the key's value; a new key is dropped instead of evicting when the map is full. */
	public synchronized void addNoOver(int key, int delta) {
		IntIntLinkedEntry e = find(key);
		if (e == null && full())
			return;
		(e == null ? slot(key, false) : e).value += delta;
	}

	public Enumeration<IntIntLinkedEntry> entries() {
		return walk(NODES);
	}

	/**
	 * Node factory for LinkedCore; the value starts at the int default 0.
	 */
	IntIntLinkedEntry newNode(Object key) {
		return new IntIntLinkedEntry();
	}

	public static class IntIntLinkedEntry extends LinkedCore.Node {
		int value;

		public int getKey() {
			// The key is held as a boxed Integer in the node and unboxed here.
			return (Integer) key;
		}

		public int getValue() {
			return value;
		}
	}
}
