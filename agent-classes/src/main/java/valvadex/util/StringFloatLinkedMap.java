/*
 * Keeps a float per string key on LinkedCore nodes, each a StringFloatLinkedEntry made by newNode.
 * put overwrites a key's value and add accumulates into it, both under the map's own lock, and
 * entries walks the nodes for reading.
 */
package valvadex.util;

import java.util.Enumeration;

/** Insertion-ordered String to float map, capped like the other linked maps. */
public class StringFloatLinkedMap extends LinkedCore<StringFloatLinkedMap.StringFloatLinkedEntry> {
	public StringFloatLinkedMap() {
		super(16, 0.75f, DEFAULT_MAX);
	}

	public StringFloatLinkedMap setMax(int max) {
		cap(max);
		return this;
	}

	public synchronized void put(String key, float value) {
		slot(key, false).value = value;
	}

	public synchronized void add(String key, float delta) {
		// The += runs on the node from slot(key, false); a node newly made by newNode starts at
		// 0.0f, so add("a", 1.5f) twice leaves 3.0.
		slot(key, false).value += delta;
	}

	public Enumeration<StringFloatLinkedEntry> entries() {
		return walk(NODES);
	}

	StringFloatLinkedEntry newNode(Object key) {
		return new StringFloatLinkedEntry();
	}

	public static class StringFloatLinkedEntry extends LinkedCore.Node {
		float value;

		public String getKey() {
			return (String) key;
		}

		public float getValue() {
			return value;
		}
	}
}
