/*
 * Keeps values under boxed int keys in LinkedCore with a cap of 0, so puts never evict. get, put
 * and remove each return the value held before the call, or null, and entries() walks a snapshot
 * taken in insertion order.
 */
package valvadex.util;

import java.util.Enumeration;

/** Unbounded int-keyed map. */
@SuppressWarnings("unchecked")
public class IntKeyMap<V> extends LinkedCore<IntKeyMap.IntKeyEntry<V>> {
	public IntKeyMap() {
		super(16, 0.75f, 0);
	}

	public V get(int key) {
		return (V) value(key);
	}

	public V put(int key, V value) {
		return (V) store(key, value, false);
	}

	public V remove(int key) {
		IntKeyEntry<V> e = cut(key);
		return e == null ? null : e.getValue();
	}

	public Enumeration<IntKeyEntry<V>> entries() {
		return walk(NODES);
	}

	IntKeyEntry<V> newNode(Object key) {
		return new IntKeyEntry<V>();
	}

	public static class IntKeyEntry<V> extends LinkedCore.Node {
		public V getValue() {
			return (V) value;
		}
	}
}
