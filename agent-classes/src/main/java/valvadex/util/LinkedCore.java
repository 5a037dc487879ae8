package valvadex.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Shared core of the maps and of IntSet and LongLinkedSet in this package: a hash index over a
 * doubly linked list of entries in insertion order. Past the cap the oldest entries are evicted.
 * Every method locks the map, and enumerations walk a snapshot, so they survive changes made while
 * they run.
 */
@SuppressWarnings("unchecked")
abstract class LinkedCore<E extends LinkedCore.Node> {
	/** Cap of a linked map until setMax is called; a finite default keeps unset caches bounded. */
	static final int DEFAULT_MAX = 10000;
	/**
	 * Selects what a walk enumeration yields: the node, its key or its value.
	 */
	static final int NODES = 0, KEYS = 1, VALUES = 2;

	static class Node {
		Object key, value;
		Node prev, next;
	}

	/**
	 * Holds the same nodes as the head/tail list; every change must update both.
	 */
	private final HashMap<Object, E> index;
	private Node head, tail;
	private int max;

	/** max <= 0 means no cap. */
	LinkedCore(int initCapacity, float loadFactor, int max) {
		this.index = new HashMap<Object, E>(initCapacity, loadFactor);
		this.max = max;
	}

	abstract E newNode(Object key);

	/** Called with each entry evicted past the cap. */
	void evicted(E e) {
	}

	/** The value intern stores for a missing key; null stores nothing. */
	Object created(Object key) {
		return null;
	}

	public synchronized int size() {
		return index.size();
	}

	public synchronized void clear() {
		// The old nodes become unreachable together with the index.
		index.clear();
		head = tail = null;
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (Node n = head; n != null; n = n.next)
			sb.append(n == head ? "" : ", ").append(n.key).append('=').append(n.value);
		return sb.append('}').toString();
	}

	final synchronized void cap(int max) {
		this.max = max;
	}

	final synchronized boolean full() {
		// A max of 0 or less is never full.
		return max > 0 && index.size() >= max;
	}

	final synchronized E find(Object key) {
		return index.get(key);
	}

	final synchronized E first() {
		return (E) head;
	}

	/** The entry of key, added at the tail when missing; last moves an existing one to the tail. */
	final synchronized E slot(Object key, boolean last) {
		E e = index.get(key);
		if (e == null) {
			// A loop, not a single eviction: after the cap is lowered, one new key evicts down to
			// max - 1 before it is added, e.g. 10 entries with max 4 lose their 7 oldest.
			while (max > 0 && index.size() >= max) {
				E old = (E) head;
				// The entry is cut before the hook runs, so evicted sees it already out of the
				// map.
				cut(old.key);
				evicted(old);
			}
			e = newNode(key);
			// Set here, so newNode implementations need not store the key.
			e.key = key;
			index.put(key, e);
			link(e);
		} else if (last && e != tail) {
			// Only when last is set and e is not already the tail; otherwise an existing key keeps
			// its place.
			unlink(e);
			link(e);
		}
		return e;
	}

	final synchronized Object value(Object key) {
		E e = index.get(key);
		return e == null ? null : e.value;
	}

	final synchronized Object store(Object key, Object value, boolean last) {
		E e = slot(key, last);
		Object old = e.value;
		e.value = value;
		return old;
	}

	final synchronized Object interned(Object key) {
		E e = index.get(key);
		if (e != null)
			return e.value;
		// Runs with the map locked; a null result changes nothing and is returned as is.
		Object v = created(key);
		if (v != null)
			store(key, v, false);
		return v;
	}

	/** Removes and returns the entry of key, or null. */
	final synchronized E cut(Object key) {
		E e = index.remove(key);
		if (e != null)
			unlink(e);
		return e;
	}

	final synchronized E cutFirst() {
		// null when the map is empty.
		return head == null ? null : cut(head.key);
	}

	/** Relinks the entries in comparator order. */
	final synchronized void order(Comparator<? super E> c) {
		E[] a = (E[]) nodes();
		// Arrays.sort on objects is stable, so entries that compare equal keep their present
		// order.
		Arrays.sort(a, c);
		// Only the list is rebuilt; the index stays valid because the keys do not change.
		head = tail = null;
		for (E e : a)
			link(e);
	}

	private void link(Node e) {
		// prev and next are reset so a relinked node keeps no stale neighbours.
		e.prev = tail;
		e.next = null;
		if (tail == null)
			head = e;
		else
			tail.next = e;
		tail = e;
	}

	private void unlink(Node e) {
		// An entry at either end moves head or tail instead of a neighbour's link.
		if (e.prev == null)
			head = e.next;
		else
			e.prev.next = e.next;
		if (e.next == null)
			tail = e.prev;
		else
			e.next.prev = e.prev;
		// A cut node holds no references to its old neighbours.
		e.prev = e.next = null;
	}

	final synchronized Node[] nodes() {
		// Sized from the index, so it only fits if the list holds exactly the indexed nodes.
		Node[] a = new Node[index.size()];
		int i = 0;
		for (Node n = head; n != null; n = n.next)
			a[i++] = n;
		return a;
	}

	final <T> Enumeration<T> walk(final int what) {
		// Only the snapshot is taken under the lock; later adds and removes do not show, but a
		// value stored into a snapshotted node before nextElement does.
		final Node[] a = nodes();
		return new Enumeration<T>() {
			int i;

			public boolean hasMoreElements() {
				return i < a.length;
			}

			public T nextElement() {
				if (i >= a.length)
					throw new NoSuchElementException();
				Node n = a[i++];
				return (T) (what == KEYS ? n.key : what == VALUES ? n.value : n);
			}
		};
	}

	final StringEnumer strings() {
		final Enumeration<String> w = walk(KEYS);
		return new StringEnumer() {
			public boolean hasMoreElements() {
				return w.hasMoreElements();
			}

			public String nextString() {
				return w.nextElement();
			}
		};
	}

	final IntEnumer ints() {
		final Enumeration<Integer> w = walk(KEYS);
		return new IntEnumer() {
			public boolean hasMoreElements() {
				return w.hasMoreElements();
			}

			public int nextInt() {
				// Keys must be Integers here and Longs in longs(); another type throws
				// ClassCastException.
				return w.nextElement();
			}
		};
	}

	final LongEnumer longs() {
		final Enumeration<Long> w = walk(KEYS);
		return new LongEnumer() {
			public boolean hasMoreElements() {
				return w.hasMoreElements();
			}

			public long nextLong() {
				return w.nextElement();
			}
		};
	}

	final String[] stringKeys() {
		Node[] a = nodes();
		String[] k = new String[a.length];
		for (int i = 0; i < a.length; i++)
			k[i] = (String) a[i].key;
		return k;
	}

	final int[] intKeys() {
		Node[] a = nodes();
		int[] k = new int[a.length];
		// Same rule: a key that is not an Integer throws ClassCastException.
		for (int i = 0; i < a.length; i++)
			k[i] = (Integer) a[i].key;
		return k;
	}
}
