package valvadex.util;

/**
 * Ints in insertion order, at most max of them (10000 unless set): a put past the cap drops the
 * oldest. All methods are synchronized.
 */
public class IntLinkedSet {
	private Node[] table;
	private final Node header = new Node(0);
	private int count;
	private int max = 10000;
	private final float loadFactor;

	public IntLinkedSet(int initCapacity, float loadFactor) {
		int len = 16;
		while (len < initCapacity)
			len <<= 1;
		this.table = new Node[len];
		this.loadFactor = loadFactor;
		header.prev = header.next = header;
	}

	public IntLinkedSet() {
		this(128, 0.75f);
	}

	public synchronized IntLinkedSet setMax(int max) {
		this.max = max;
		while (count > max)
			removeFirst();
		return this;
	}

	public synchronized boolean contains(int key) {
		return find(key) != null;
	}

	public synchronized void put(int key) {
		if (find(key) != null)
			return;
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
	}

	public void putAll(IntLinkedSet other) {
		int[] keys;
		synchronized (other) {
			keys = new int[other.count];
			int i = 0;
			for (Node n = other.header.next; n != other.header; n = n.next)
				keys[i++] = n.key;
		}
		synchronized (this) {
			for (int k : keys)
				put(k);
		}
	}

	private void removeFirst() {
		if (count > 0)
			remove(header.next.key);
	}

	private void remove(int key) {
		int i = index(key, table.length);
		for (Node n = table[i], p = null; n != null; p = n, n = n.hnext) {
			if (n.key == key) {
				if (p == null)
					table[i] = n.hnext;
				else
					p.hnext = n.hnext;
				n.prev.next = n.next;
				n.next.prev = n.prev;
				count--;
				return;
			}
		}
	}

	public synchronized int size() {
		return count;
	}

	public synchronized void clear() {
		java.util.Arrays.fill(table, null);
		header.prev = header.next = header;
		count = 0;
	}

	private Node find(int key) {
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

	private static int index(int key, int len) {
		return (key ^ (key >>> 16)) & (len - 1);
	}

	private static class Node {
		final int key;
		Node prev, next, hnext;

		Node(int key) {
			this.key = key;
		}
	}
}
