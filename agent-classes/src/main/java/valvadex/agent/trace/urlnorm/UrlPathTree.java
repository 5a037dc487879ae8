/*
 * Turns route patterns into segment arrays, replacing each segment that starts with '{' by "*",
 * and inserts them into a PathTree with the original pattern as value. urlMap drops repeats by
 * hash code and backs size and values for logging.
 */
package valvadex.agent.trace.urlnorm;

import java.util.Enumeration;

import valvadex.util.IntKeyLinkedMap;
import valvadex.util.PathTree;
import valvadex.util.StringUtil;

public class UrlPathTree {

	public PathTree<String> pathTree = new PathTree<String>();
	IntKeyLinkedMap<String> urlMap = new IntKeyLinkedMap<String>().setMax(3000);

	public void insert(String path) {
		if (urlMap.containsKey(path.hashCode())) {
			return;
		}
		String[] nodes = StringUtil.split(path, '/');
		for (int k = 0; k < nodes.length; k++) {
			if (nodes[k].startsWith("{")) {
				nodes[k] = "*";
			}
		}
		if (nodes.length == 0) {
			return;
		}
		if (nodes.length == 1 && "*".equals(nodes[0])) {
			return;
		}
		urlMap.put(path.hashCode(), path);
		pathTree.insert(nodes, path);

	}

	public int size() {
		return urlMap.size();
	}
	
	public Enumeration<String> values() {
		return urlMap.values();
	}
	

}
