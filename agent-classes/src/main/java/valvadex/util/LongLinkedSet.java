package valvadex.util;

/**
 * Longs in insertion order, at most max of them (10000 unless set): a put past the cap drops the
 * oldest. Kept in LinkedCore, so all methods are synchronized and elements() walks a snapshot.
 */
public class LongLinkedSet extends LinkedCore<LinkedCore.Node> {
	/** put's answer for a value that was not in the set yet. */
	public static final long NONE = Long.MIN_VALUE;

	public LongLinkedSet() {
		this(128, 0.75f);
	}

	LongLinkedSet(int initCapacity, float loadFactor) {
		// Package access so IntLinkedSet can choose the capacity.
		super(initCapacity, loadFactor, DEFAULT_MAX);
	}

	public synchronized LongLinkedSet setMax(int max) {
		cap(max);
		// Trims at once, e.g. 10 elements with setMax(4) lose the 6 oldest; max 0 or less empties
		// the set.
		while (size() > max)
			cutFirst();
		return this;
	}

	public boolean contains(long key) {
		return find(key) != null;
	}

	/**
	 * Returns NONE when key was added, and key itself when it was there already.
	 */
	public synchronized long put(long key) {
		// An existing key keeps its position.
		if (find(key) != null)
			return key;
		slot(key, false);
		return NONE;
	}

	/** Puts the elements of other, taken under its lock, in their order. */
	void putAll(LongLinkedSet other) {
		// other's lock is taken alone and released before this one is taken, so two sets never
		// hold both locks at once.
		Node[] a = other.nodes();
		synchronized (this) {
			// The whole batch goes in under this set's lock.
			for (Node n : a)
				put((Long) n.key);
		}
	}

	/** The oldest element, or NONE when empty. */
	public synchronized long getFirst() {
		Node n = first();
		return n == null ? NONE : (Long) n.key;
	}

	public long removeFirst() {
		// NONE when the set is empty.
		Node n = cutFirst();
		return n == null ? NONE : (Long) n.key;
	}

	public LongEnumer elements() {
		return longs();
	}

	Node newNode(Object key) {
		return new Node();
	}
}
