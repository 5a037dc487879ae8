/*
 * Keeps a long per string key on LinkedCore nodes, each a StringLongLinkedEntry made by newNode.
 * put overwrites a key's value and add accumulates into it, both under the map's lock, and entries
 * walks the nodes for reading.
 */
package valvadex.util;

import java.util.Enumeration;

/** Insertion-ordered String to long map, capped like the other linked maps. */
public class StringLongLinkedMap extends LinkedCore<StringLongLinkedMap.StringLongLinkedEntry> {
	public StringLongLinkedMap() {
		super(16, 0.75f, DEFAULT_MAX);
	}

	public StringLongLinkedMap setMax(int max) {
		cap(max);
		return this;
	}

	public synchronized void put(String key, long value) {
		slot(key, false).value = value;
	}

	public synchronized void add(String key, long delta) {
		// A node newly made by newNode starts at 0L, so add("k", 5) then add("k", -2) leaves 3.
		slot(key, false).value += delta;
	}

	public Enumeration<StringLongLinkedEntry> entries() {
		return walk(NODES);
	}

	StringLongLinkedEntry newNode(Object key) {
		return new StringLongLinkedEntry();
	}

	public static class StringLongLinkedEntry extends LinkedCore.Node {
		long value;

		public String getKey() {
			return (String) key;
		}

		public long getValue() {
			return value;
		}
	}
}
