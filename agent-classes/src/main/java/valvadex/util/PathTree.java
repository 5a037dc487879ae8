package valvadex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps path segments to a value; a stored segment "*" matches any one segment, and an exact segment is tried
 * before it. find splits the path on '/' (empty segments dropped) and needs every segment matched.
 */
public class PathTree<V> {
	private static class Node<V> {
		Map<String, Node<V>> children = new HashMap<String, Node<V>>();
		V value;
	}

	private final Node<V> root = new Node<V>();

	public void insert(String[] segments, V value) {
		Node<V> n = root;
		for (String s : segments) {
			Node<V> c = n.children.get(s);
			if (c == null) {
				c = new Node<V>();
				n.children.put(s, c);
			}
			n = c;
		}
		// Inserting the same segments again replaces the value; an empty array sets the root's
		// value.
		n.value = value;
	}

	/** The value stored for the matching path, or null. */
	public V find(String path) {
		return find(root, StringUtil.split(path, '/'), 0);
	}

	private V find(Node<V> n, String[] segs, int i) {
		if (i == segs.length)
			return n.value;
		Node<V> c = n.children.get(segs[i]);
		// The exact segment is tried first.
		V v = c == null ? null : find(c, segs, i + 1);
		if (v == null && (c = n.children.get("*")) != null)
			v = find(c, segs, i + 1);
		return v;
	}
}
