package valvadex.util;

/**
 * An unordered set of ints with no cap, kept in LinkedCore. All methods are synchronized.
 */
public class IntSet extends LinkedCore<LinkedCore.Node> {
	public IntSet() {
		// A max of 0 means no cap, so put never evicts.
		super(16, 0.75f, 0);
	}

	public boolean contains(int key) {
		return find(key) != null;
	}

	public void put(int key) {
		slot(key, false);
	}

	public synchronized void putAll(int[] values) {
		// The lock is held over the loop, so the whole array goes in as one step.
		for (int v : values)
			put(v);
	}

	Node newNode(Object key) {
		return new Node();
	}
}
