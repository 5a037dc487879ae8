package valvadex.util;

/** Unbounded int to int map; a missing key reads 0. keys, get, put and putAll also serve the packs. */
public class IntIntMap extends LinkedCore<IntIntMap.Entry> {
	public IntIntMap() {
		this(16, 0.75f);
	}

	public IntIntMap(int initCapacity, float loadFactor) {
		// A max of 0 is passed, which keeps this map unbounded.
		super(initCapacity, loadFactor, 0);
	}

	public synchronized int get(int key) {
		Entry e = find(key);
		return e == null ? 0 : e.value;
	}

	public synchronized void put(int key, int value) {
		slot(key, false).value = value;
	}

	public synchronized void add(int key, int delta) {
		slot(key, false).value += delta;
	}

	/** Adds only to a key already present. */
	public synchronized void addIfExist(int key, int delta) {
		// A missing key stays missing; no entry is created.
		Entry e = find(key);
		if (e != null)
			e.value += delta;
	}

	public void putAll(IntIntMap other) {
		// Other's nodes are read before this map's lock is taken, so this lock is never held while
		// reading other.
		Node[] a = other.nodes();
		synchronized (this) {
			for (Node n : a)
				put((Integer) n.key, ((Entry) n).value);
		}
	}

	public IntEnumer keys() {
		return ints();
	}

	Entry newNode(Object key) {
		return new Entry();
	}

	static class Entry extends LinkedCore.Node {
		int value;
	}
}
