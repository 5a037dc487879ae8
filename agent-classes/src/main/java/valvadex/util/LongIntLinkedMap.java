package valvadex.util;

/** Insertion-ordered long to int map, capped like the other linked maps; a missing key reads 0. */
public class LongIntLinkedMap extends LinkedCore<LongIntLinkedMap.LongIntLinkedEntry> {
	public LongIntLinkedMap() {
		// Capped at DEFAULT_MAX until setMax is called.
		super(16, 0.75f, DEFAULT_MAX);
	}

	public LongIntLinkedMap setMax(int max) {
		cap(max);
		return this;
	}

	public synchronized int get(long key) {
		LongIntLinkedEntry e = find(key);
		// 0 for a missing key, the same as for a stored 0.
		return e == null ? 0 : e.value;
	}

	public synchronized void put(long key, int value) {
		// A new key may evict the oldest entry when the map is full.
		slot(key, false).value = value;
	}

	LongIntLinkedEntry newNode(Object key) {
		return new LongIntLinkedEntry();
	}

	static class LongIntLinkedEntry extends LinkedCore.Node {
		int value;
	}
}
