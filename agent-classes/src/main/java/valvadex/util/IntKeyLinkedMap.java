package valvadex.util;

import java.util.Enumeration;

/**
 * Insertion-ordered int map, capped by setMax (default DEFAULT_MAX): a put past the cap evicts the
 * oldest entry. intern stores what create returns, unless it is null.
 */
@SuppressWarnings("unchecked")
public class IntKeyLinkedMap<V> extends LinkedCore<IntKeyLinkedMap.IntKeyLinkedEntry<V>> {
	public IntKeyLinkedMap() {
		this(16, 0.75f);
	}

	public IntKeyLinkedMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor, DEFAULT_MAX);
	}

	public IntKeyLinkedMap<V> setMax(int max) {
		cap(max);
		return this;
	}

	public boolean isFull() {
		return full();
	}

	public boolean containsKey(int key) {
		return find(key) != null;
	}

	public V get(int key) {
		return (V) value(key);
	}

	public V getFirstValue() {
		IntKeyLinkedEntry<V> e = first();
		return e == null ? null : e.getValue();
	}

	public V put(int key, V value) {
		// false keeps an existing key at its current position; only putLast moves it.
		return (V) store(key, value, false);
	}

	/** Like put, but also moves an existing key to the tail. */
	public V putLast(int key, V value) {
		return (V) store(key, value, true);
	}

	public V remove(int key) {
		IntKeyLinkedEntry<V> e = cut(key);
		return e == null ? null : e.getValue();
	}

	public V removeFirst() {
		IntKeyLinkedEntry<V> e = cutFirst();
		return e == null ? null : e.getValue();
	}

	/**
	 * Returns the stored value, or stores and returns what create gives for a missing key.
	 */
	public V intern(int key) {
		return (V) interned(key);
	}

	/**
	 * Returns null here, so intern stores nothing unless a subclass overrides this.
	 */
	protected V create(int key) {
		return null;
	}

	public IntEnumer keys() {
		return ints();
	}

	public int[] keyArray() {
		return intKeys();
	}

	/**
	 * Values and entries are walked in insertion order, oldest first.
	 */
	public Enumeration<V> values() {
		return walk(VALUES);
	}

	public Enumeration<IntKeyLinkedEntry<V>> entries() {
		return walk(NODES);
	}

	IntKeyLinkedEntry<V> newNode(Object key) {
		return new IntKeyLinkedEntry<V>();
	}

	Object created(Object key) {
		// Unboxes the key for the int-typed create hook.
		return create((Integer) key);
	}

	public static class IntKeyLinkedEntry<V> extends LinkedCore.Node {
		public int getKey() {
			return (Integer) key;
		}

		public V getValue() {
			return (V) value;
		}
	}
}
