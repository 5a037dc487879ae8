package valvadex.util;

/**
 * Ints in insertion order, at most max of them (10000 unless set): a put past the cap drops the
 * oldest. Kept in a LongLinkedSet, whose methods are synchronized.
 */
public class IntLinkedSet {
	private final LongLinkedSet set;

	public IntLinkedSet(int initCapacity, float loadFactor) {
		this.set = new LongLinkedSet(initCapacity, loadFactor);
	}

	public IntLinkedSet() {
		this(128, 0.75f);
	}

	public IntLinkedSet setMax(int max) {
		set.setMax(max);
		return this;
	}

	public boolean contains(int key) {
		// The int is widened to a long key, so every element is stored as a Long.
		return set.contains(key);
	}

	public void put(int key) {
		// A value already in the set keeps its place in the order.
		set.put(key);
	}

	public void putAll(IntLinkedSet other) {
		// Copies other's elements in their order; ones already present keep their position.
		set.putAll(other.set);
	}

	public int size() {
		return set.size();
	}

	public void clear() {
		set.clear();
	}
}
