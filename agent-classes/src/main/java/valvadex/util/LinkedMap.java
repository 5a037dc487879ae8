package valvadex.util;

import java.util.Enumeration;

/**
 * Insertion-ordered map on the keys' equals/hashCode, capped by setMax (default DEFAULT_MAX): a put
 * past the cap evicts the oldest entry. intern stores what create returns, unless it is null.
 */
@SuppressWarnings("unchecked")
public class LinkedMap<K, V> extends LinkedCore<LinkedMap.LinkedEntry<K, V>> {
	public LinkedMap() {
		this(16, 0.75f);
	}

	public LinkedMap(int initCapacity, float loadFactor) {
		// The default cap means a map that never calls setMax still evicts past DEFAULT_MAX.
		super(initCapacity, loadFactor, DEFAULT_MAX);
	}

	public LinkedMap<K, V> setMax(int max) {
		// Lowering the cap evicts nothing now; the next new key evicts down to it.
		cap(max);
		return this;
	}

	public boolean isFull() {
		return full();
	}

	public V get(K key) {
		return (V) value(key);
	}

	public V put(K key, V value) {
		// An existing key keeps its place; the old value is returned, or null.
		return (V) store(key, value, false);
	}

	public V remove(K key) {
		LinkedEntry<K, V> e = cut(key);
		return e == null ? null : e.getValue();
	}

	public V intern(K key) {
		// create runs with the map locked, so concurrent interns of one key create only once.
		return (V) interned(key);
	}

	/**
	 * Returning null makes intern store nothing.
	 */
	protected V create(K key) {
		return null;
	}

	public Enumeration<K> keys() {
		return walk(KEYS);
	}

	public Enumeration<V> values() {
		return walk(VALUES);
	}

	public Enumeration<LinkedEntry<K, V>> entries() {
		return walk(NODES);
	}

	LinkedEntry<K, V> newNode(Object key) {
		return new LinkedEntry<K, V>();
	}

	Object created(Object key) {
		return create((K) key);
	}

	public static class LinkedEntry<K, V> extends LinkedCore.Node {
		public K getKey() {
			return (K) key;
		}

		public V getValue() {
			return (V) value;
		}
	}
}
