/*
 * Keeps values under boxed Long keys with a cap of 0, so entries are never evicted. keys() and
 * values() walk snapshots in insertion order.
 */
package valvadex.util;

import java.util.Enumeration;

/** Unbounded long-keyed map. */
@SuppressWarnings("unchecked")
public class LongKeyMap<V> extends LinkedCore<LinkedCore.Node> {
	public LongKeyMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor, 0);
	}

	public V get(long key) {
		return (V) value(key);
	}

	public V put(long key, V value) {
		return (V) store(key, value, false);
	}

	public V remove(long key) {
		Node e = cut(key);
		return e == null ? null : (V) e.value;
	}

	public LongEnumer keys() {
		return longs();
	}

	public Enumeration<V> values() {
		return walk(VALUES);
	}

	Node newNode(Object key) {
		return new Node();
	}
}
