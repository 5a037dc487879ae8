/*
 * Generic string-keyed map on LinkedCore nodes whose value is held in the base node's value field.
 * get, put, remove and removeFirst cast through LinkedCore's Object-typed calls. Subclasses
 * customise behaviour through two hooks. created forwards LinkedCore's Object-keyed request to
 * create, which returns null by default. evicted hands a dropped node's key and value to
 * overflowed, which does nothing by default.
 */
package valvadex.util;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Insertion-ordered String map, capped by setMax (default DEFAULT_MAX): a put past the cap evicts
 * the oldest entry through overflowed. intern stores what create returns, unless it is null.
 */
@SuppressWarnings("unchecked")
public class StringKeyLinkedMap<V> extends LinkedCore<StringKeyLinkedMap.StringKeyLinkedEntry<V>> {
	public StringKeyLinkedMap() {
		this(16, 0.75f);
	}

	public StringKeyLinkedMap(int initCapacity, float loadFactor) {
		super(initCapacity, loadFactor, DEFAULT_MAX);
	}

	public StringKeyLinkedMap<V> setMax(int max) {
		cap(max);
		return this;
	}

	/**
	 * Synchronized so size is read under the same lock the other methods use.
	 */
	public synchronized boolean isEmpty() {
		return size() == 0;
	}

	public boolean containsKey(String key) {
		return find(key) != null;
	}

	public V get(String key) {
		return (V) value(key);
	}

	public V put(String key, V value) {
		return (V) store(key, value, false);
	}

	/**
	 * Each entry of other is copied through put, so this map's cap and eviction still apply. Only
	 * this map's lock is held around the loop; other is read through its own entries enumeration.
	 */
	public void putAll(StringKeyLinkedMap<V> other) {
		Enumeration<StringKeyLinkedEntry<V>> en = other.entries();
		synchronized (this) {
			while (en.hasMoreElements()) {
				StringKeyLinkedEntry<V> e = en.nextElement();
				put(e.getKey(), e.getValue());
			}
		}
	}

	public V remove(String key) {
		StringKeyLinkedEntry<V> e = cut(key);
		return e == null ? null : e.getValue();
	}

	public V removeFirst() {
		StringKeyLinkedEntry<V> e = cutFirst();
		return e == null ? null : e.getValue();
	}

	public V intern(String key) {
		return (V) interned(key);
	}

	protected V create(String key) {
		return null;
	}

	protected void overflowed(String key, V value) {
	}

	public StringEnumer keys() {
		return strings();
	}

	public String[] keyArray() {
		return stringKeys();
	}

	public Enumeration<V> values() {
		return walk(VALUES);
	}

	public Enumeration<StringKeyLinkedEntry<V>> entries() {
		return walk(NODES);
	}

	public void sort(Comparator<StringKeyLinkedEntry<V>> c) {
		order(c);
	}

	StringKeyLinkedEntry<V> newNode(Object key) {
		return new StringKeyLinkedEntry<V>();
	}

	/**
	 * Casts the key to String for the typed create hook.
	 */
	Object created(Object key) {
		return create((String) key);
	}

	/**
	 * Passes the dropped node's key and value on, so an overflowed override sees exactly what was
	 * evicted.
	 */
	void evicted(StringKeyLinkedEntry<V> e) {
		overflowed(e.getKey(), e.getValue());
	}

	public static class StringKeyLinkedEntry<V> extends LinkedCore.Node {
		public String getKey() {
			return (String) key;
		}

		public V getValue() {
			return (V) value;
		}
	}
}
