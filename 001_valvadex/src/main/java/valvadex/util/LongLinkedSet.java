package valvadex.util;

/**
 * Longs in insertion order, at most max of them (10000 unless set): a put past the cap drops the
 * oldest. All methods are synchronized; elements() goes on across removals.
 */
public class LongLinkedSet {
	/** put's answer for a value that was not in the set yet. */
	public static final long NONE = Long.MIN_VALUE;

	private Node[] table;
	private final Node header = new Node(0);
	private int count;
	private int max = 10000;
	private final float loadFactor;

	public LongLinkedSet() {
		this(128, 0.75f);
	}

	LongLinkedSet(int initCapacity, float loadFactor) {
		int len = 16;
		while (len < initCapacity)
			len <<= 1;
		this.table = new Node[len];
		this.loadFactor = loadFactor;
		header.prev = header.next = header;
	}

	public synchronized LongLinkedSet setMax(int max) {
		this.max = max;
		while (count > max)
			removeFirst();
		return this;
	}

	public synchronized boolean contains(long key) {
		return find(key) != null;
	}

	/**
	 * Returns NONE when key was added, and key itself when it was there already.
	 */
	public synchronized long put(long key) {
		if (find(key) != null)
			return key;
		if (count >= max)
			removeFirst();
		if (count >= table.length * loadFactor)
			rehash();
		Node n = new Node(key);
		int i = index(key, table.length);
		n.hnext = table[i];
		table[i] = n;
		n.prev = header.prev;
		n.next = header;
		header.prev.next = n;
		header.prev = n;
		count++;
		return NONE;
	}

	/** Puts the elements of other, taken under its lock, in their order. */
	void putAll(LongLinkedSet other) {
		long[] keys;
		synchronized (other) {
			keys = new long[other.count];
			int i = 0;
			for (Node n = other.header.next; n != other.header; n = n.next)
				keys[i++] = n.key;
		}
		synchronized (this) {
			for (long k : keys)
				put(k);
		}
	}

	/** The oldest element, or NONE when empty. */
	public synchronized long getFirst() {
		return count == 0 ? NONE : header.next.key;
	}

	public synchronized long removeFirst() {
		if (count == 0)
			return NONE;
		long key = header.next.key;
		remove(key);
		return key;
	}

	private void remove(long key) {
		int i = index(key, table.length);
		for (Node n = table[i], p = null; n != null; p = n, n = n.hnext) {
			if (n.key == key) {
				if (p == null)
					table[i] = n.hnext;
				else
					p.hnext = n.hnext;
				n.prev.next = n.next;
				n.next.prev = n.prev;
				// n keeps its next, so a running enumeration goes on; prev null marks it removed
				n.prev = null;
				count--;
				return;
			}
		}
	}

	public synchronized LongEnumer elements() {
		return new LongEnumer() {
			Node cur = header.next;

			public boolean hasMoreElements() {
				synchronized (LongLinkedSet.this) {
					while (cur != header && cur.prev == null)
						cur = cur.next;
					return cur != header;
				}
			}

			public long nextLong() {
				synchronized (LongLinkedSet.this) {
					if (!hasMoreElements())
						throw new java.util.NoSuchElementException();
					long k = cur.key;
					cur = cur.next;
					return k;
				}
			}
		};
	}

	public synchronized int size() {
		return count;
	}

	public synchronized void clear() {
		for (Node n = header.next; n != header; n = n.next)
			n.prev = null;
		java.util.Arrays.fill(table, null);
		header.prev = header.next = header;
		count = 0;
	}

	private Node find(long key) {
		for (Node n = table[index(key, table.length)]; n != null; n = n.hnext)
			if (n.key == key)
				return n;
		return null;
	}

	private void rehash() {
		Node[] t = new Node[table.length * 2];
		for (Node n = header.next; n != header; n = n.next) {
			int i = index(n.key, t.length);
			n.hnext = t[i];
			t[i] = n;
		}
		table = t;
	}

	private static int index(long key, int len) {
		int h = (int) (key ^ (key >>> 32));
		return (h ^ (h >>> 16)) & (len - 1);
	}

	private static class Node {
		final long key;
		Node prev, next, hnext;

		Node(long key) {
			this.key = key;
		}
	}
}
