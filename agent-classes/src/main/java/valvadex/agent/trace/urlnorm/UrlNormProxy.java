/*
 * Maps a request URL to its pattern using the tree that UrlNormPathTreeBuilder publishes here. Two
 * caches keyed by URL hash code sit in front: noNeedSet for URLs that stay as they are, and
 * parsedSet for found patterns. A tree miss goes into noNeedSet, so later calls with that hash
 * skip the tree until the builder swaps in a new set.
 */
package valvadex.agent.trace.urlnorm;

import valvadex.agent.Configure;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.PathTree;

public class UrlNormProxy {
	public static PathTree<String> urlPathTree = new PathTree<String>();
	public static IntLinkedSet noNeedSet = new IntLinkedSet(1025, 1.0f).setMax(10000);
	public static IntKeyLinkedMap<String> parsedSet = new IntKeyLinkedMap<String>().setMax(2000);

	public static String normalize(String url) {

		if (noNeedSet.contains(url.hashCode()))
			return url;

		String newUrl = parsedSet.get(url.hashCode());
		if (newUrl != null)
			return newUrl;

		newUrl = urlPathTree.find(url);
		if (newUrl == null) {
			noNeedSet.put(url.hashCode());
			return url;
		}
		parsedSet.put(url.hashCode(), newUrl);
		return newUrl;
	}

	public static String normalize(String contextPath, String url) {
		if (noNeedSet.contains(url.hashCode()))
			return url;

		String newUrl = parsedSet.get(url.hashCode());
		if (newUrl != null)
			return newUrl;

		// A context path longer than "/" is stripped before lookup and put back on the result,
		// unless the base context is already part of the tree's patterns; e.g. "/shop/items/7"
		// under "/shop" looks up "/items/7".
		if (contextPath != null && contextPath.length() > 1
				&& !Configure.getInstance()._is_trace_auto_normalize_base_context) {
			return withCtx(contextPath, url);
		}
		return withoutCtx(url);

	}

	private static String withCtx(String contextPath, String url) {
		String newUrl = url.substring(contextPath.length());
		newUrl = urlPathTree.find(newUrl);
		if (newUrl == null) {
			noNeedSet.put(url.hashCode());
			return url;
		}
		newUrl = contextPath + newUrl;
		parsedSet.put(url.hashCode(), newUrl);
		return newUrl;
	}

	private static String withoutCtx(String url) {
		String newUrl = urlPathTree.find(url);
		if (newUrl == null) {
			noNeedSet.put(url.hashCode());
			return url;
		}

		parsedSet.put(url.hashCode(), newUrl);
		return newUrl;
	}
}
