/*
 * Applies the pattern tree to a URL with two caches keyed by url.hashCode(): a set of URLs known
 * to have no match and a map of earlier results. With no patterns the URL is returned as is. A
 * tree miss is remembered as no-match, and distinct URLs with equal hash codes share one cache
 * entry.
 */
package valvadex.agent.trace.httpc.urlnorm;

import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.PathTree;

public class HttpcURLNormProxy {
	public static int num_of_urls;
	static PathTree<String> urlPathTree = new PathTree<String>();
	static final IntLinkedSet noNeedSet = new IntLinkedSet();
	static final IntKeyLinkedMap<String> parsedSet = new IntKeyLinkedMap<String>();

	public static String normalize(String url) {
		if (num_of_urls <= 0) {
			return url;
		}
		if (noNeedSet.contains(url.hashCode()))
			return url;
		String newUrl = parsedSet.get(url.hashCode());
		if (newUrl != null) {
			return newUrl;
		}
		newUrl = urlPathTree.find(url);
		if (newUrl == null) {
			noNeedSet.put(url.hashCode());
			return url;
		}
		parsedSet.put(url.hashCode(), newUrl);
		return newUrl;
	}
}
