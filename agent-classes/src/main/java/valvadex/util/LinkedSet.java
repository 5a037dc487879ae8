package valvadex.util;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Values in insertion order, at most max of them (10000 unless set): a put past the cap drops the
 * oldest. All methods are synchronized.
 */
public class LinkedSet<V> {
	protected final LinkedHashSet<V> set = new LinkedHashSet<V>();
	private int max = 10000;

	public synchronized LinkedSet<V> setMax(int max) {
		this.max = max;
		// Trims the oldest values at once; with max 0 or less the set is emptied.
		while (set.size() > max)
			removeFirst();
		return this;
	}

	public synchronized boolean contains(V value) {
		return set.contains(value);
	}

	public synchronized void put(V value) {
		// Re-putting a value keeps its old position.
		if (set.contains(value))
			return;
		// With max 0 or less this is always true, so the set holds at most the value just put.
		if (set.size() >= max)
			removeFirst();
		set.add(value);
	}

	public synchronized void remove(V value) {
		set.remove(value);
	}

	public synchronized int size() {
		return set.size();
	}

	public synchronized boolean isEmpty() {
		return set.isEmpty();
	}

	private void removeFirst() {
		// LinkedHashSet iterates in insertion order, so the first value is the oldest.
		Iterator<V> it = set.iterator();
		if (it.hasNext()) {
			it.next();
			it.remove();
		}
	}
}
