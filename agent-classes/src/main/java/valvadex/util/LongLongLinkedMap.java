package valvadex.util;

import java.util.Enumeration;

/** Insertion-ordered long to long map, capped like the other linked maps; a missing key reads 0. */
public class LongLongLinkedMap extends LinkedCore<LongLongLinkedMap.LongLongLinkedEntry> {
	public LongLongLinkedMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor, DEFAULT_MAX);
	}

	public LongLongLinkedMap setMax(int max) {
		cap(max);
		return this;
	}

	public synchronized void put(long key, long value) {
		// An existing key keeps its place; a new key may evict the oldest entry.
		slot(key, false).value = value;
	}

	/** Like put, but also moves an existing key to the tail. */
	public synchronized void putLast(long key, long value) {
		// Moving to the tail makes eviction drop the key least recently written through putLast,
		// e.g. keys 1, 2, 3 with putLast(1) evict 2 first.
		slot(key, true).value = value;
	}

	public void remove(long key) {
		cut(key);
	}

	public Enumeration<LongLongLinkedEntry> entries() {
		return walk(NODES);
	}

	LongLongLinkedEntry newNode(Object key) {
		return new LongLongLinkedEntry();
	}

	public static class LongLongLinkedEntry extends LinkedCore.Node {
		long value;

		public long getKey() {
			// Keys are the Longs boxed from put's arguments.
			return (Long) key;
		}

		public long getValue() {
			return value;
		}
	}
}
