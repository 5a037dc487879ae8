/*
 * Rewrites a URL that starts with a configured prefix into that prefix followed by "~". build
 * creates a new instance, clears both caches and then swaps the static reference. normalize reads
 * the reference once, so a single call sees one table. The first matching prefix in array order
 * wins, e.g. ["/api/v1","/api"] maps "/api/v1/users" to "/api/v1~". The caches are capped at 10000
 * and 2000 entries.
 */
package valvadex.agent.trace.httpc.urlnorm;

import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;

public class HttpcURLPrefix {
	int num_of_prefix;
	String[] url_prefix;
	String[] url_prefix_values;

	public static void build(String[] prefix) {
		HttpcURLPrefix p = new HttpcURLPrefix();
		p.num_of_prefix = prefix == null ? 0 : prefix.length;
		if (p.num_of_prefix > 0) {
			p.url_prefix = prefix;
			p.url_prefix_values = append(p.url_prefix, "~");
		}
		noNeedSet.clear();
		parsedSet.clear();
		HttpcURLPrefix.prefix = p;
	}

	static HttpcURLPrefix prefix = new HttpcURLPrefix();
	static IntLinkedSet noNeedSet = new IntLinkedSet(1025, 1.0f).setMax(10000);
	static IntKeyLinkedMap<String> parsedSet = new IntKeyLinkedMap<String>().setMax(2000);

	public static String normalize(String url) {
		// Local copy so a concurrent build cannot change the table midway through this call.
		HttpcURLPrefix preTmp = prefix;
		if (preTmp.num_of_prefix == 0)
			return url;

		if (noNeedSet.contains(url.hashCode()))
			return url;

		String newUrl = parsedSet.get(url.hashCode());
		if (newUrl != null)
			return newUrl;

		for (int i = 0; i < preTmp.num_of_prefix; i++) {
			if (url.startsWith(preTmp.url_prefix[i])) {
				String newPath = preTmp.url_prefix_values[i];
				parsedSet.put(url.hashCode(), newPath);
				return newPath;
			}
		}
		noNeedSet.put(url.hashCode());
		return url;
	}

	/**
	 * Builds a parallel array of replacement values, one per prefix at the same index.
	 */
	private static String[] append(String[] arr, String word) {
		String[] out = new String[arr.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = arr[i] + word;
		}
		return out;
	}
}
