/*
 * Builds on LinkedCore with boxed Long keys. get, put, remove and intern go through one lock per
 * map. keys, values and entries walk a snapshot, while sort relinks the live order. Subclasses
 * hook in through create, for intern on a missing key, and overflowed, for each eviction.
 */
package valvadex.util;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Insertion-ordered long map, capped by setMax (default DEFAULT_MAX): a put past the cap evicts the
 * oldest entry through overflowed. intern stores what create returns, unless it is null.
 */
@SuppressWarnings("unchecked")
public class LongKeyLinkedMap<V> extends LinkedCore<LongKeyLinkedMap.LongKeyLinkedEntry<V>> {
	public LongKeyLinkedMap() {
		this(16, 0.75f);
	}

	public LongKeyLinkedMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor, DEFAULT_MAX);
	}

	public LongKeyLinkedMap<V> setMax(int max) {
		cap(max);
		return this;
	}

	public V get(long key) {
		return (V) value(key);
	}

	public V put(long key, V value) {
		return (V) store(key, value, false);
	}

	public V remove(long key) {
		LongKeyLinkedEntry<V> e = cut(key);
		return e == null ? null : e.getValue();
	}

	public V intern(long key) {
		return (V) interned(key);
	}

	/**
	 * intern calls this only when the key is absent and stores the result unless it is null.
	 */
	protected V create(long key) {
		return null;
	}

	/**
	 * Runs inside put or intern while the map's lock is held, after the oldest entry has left the
	 * map.
	 */
	protected void overflowed(long key, V value) {
	}

	public LongEnumer keys() {
		return longs();
	}

	public Enumeration<V> values() {
		return walk(VALUES);
	}

	public Enumeration<LongKeyLinkedEntry<V>> entries() {
		return walk(NODES);
	}

	/**
	 * Only reorders the current entries; later new keys are still appended at the tail.
	 */
	public void sort(Comparator<LongKeyLinkedEntry<V>> c) {
		order(c);
	}

	/** Same as sort. */
	public void sortOut(Comparator<LongKeyLinkedEntry<V>> c) {
		order(c);
	}

	LongKeyLinkedEntry<V> newNode(Object key) {
		return new LongKeyLinkedEntry<V>();
	}

	Object created(Object key) {
		return create((Long) key);
	}

	/**
	 * slot calls this after cutting the oldest entry, so the entry is no longer in the map.
	 */
	void evicted(LongKeyLinkedEntry<V> e) {
		overflowed(e.getKey(), e.getValue());
	}

	public static class LongKeyLinkedEntry<V> extends LinkedCore.Node {
		public long getKey() {
			return (Long) key;
		}

		public V getValue() {
			return (V) value;
		}
	}
}
