/*
 * Collapses a URL that starts with a configured prefix into that prefix plus '~', caching each
 * outcome by URL hash code: parsedSet holds the replacement and noNeedSet marks URLs left
 * unchanged. A config observer rebuilds both prefix arrays and clears the caches when
 * trace_normalize_prefix changes.
 */
package valvadex.agent.trace.urlnorm;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.CompareUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;

public class URLPrefixProxy {
	static Configure conf = Configure.getInstance();
	static boolean enabled = false;
	static String[] url_prefix = conf.trace_normalize_prefix;
	/**
	 * Entry i replaces URLs starting with url_prefix[i]; e.g. prefix "/static" gives "/static~".
	 */
	static String[] url_prefix_values = append(conf.trace_normalize_prefix, "~");
	static {
		enabled = url_prefix != null && url_prefix.length > 0;

		ConfObserver.add("valvadex.agent.trace.urls.URLPrefixProxy", new Runnable() {
			public void run() {
				// The same array reference or equal contents means nothing changed, so the caches
				// are kept.
				if (url_prefix == conf.trace_normalize_prefix)
					return;

				if (CompareUtil.equals(url_prefix, conf.trace_normalize_prefix))
					return;

				enabled = false;
				String[] values = append(conf.trace_normalize_prefix, "~");
				url_prefix = conf.trace_normalize_prefix;
				url_prefix_values = values;
				enabled = url_prefix != null && url_prefix.length > 0;

				noNeedSet.clear();
				parsedSet.clear();
			}
		});
	}

	private static IntLinkedSet noNeedSet = new IntLinkedSet(1025, 1.0f).setMax(10000);
	private static IntKeyLinkedMap<String> parsedSet = new IntKeyLinkedMap<String>().setMax(2000);

	public static String normalize(String url) {
		if (enabled == false)
			return url;

		if (noNeedSet.contains(url.hashCode()))
			return url;

		String newUrl = parsedSet.get(url.hashCode());
		if (newUrl != null)
			return newUrl;

		// Prefixes are tried in configured order, so the first match wins when one prefix is
		// itself a prefix of another.
		for (int i = 0; i < url_prefix.length; i++) {
			if (url.startsWith(url_prefix[i]) == false)
				continue;

			String newPath = url_prefix_values[i];
			parsedSet.put(url.hashCode(), newPath);
			return newPath;
		}
		noNeedSet.put(url.hashCode());
		return url;
	}

	private static String[] append(String[] arr, String word) {
		String[] out = new String[arr.length];
		for (int i = 0; i < out.length; i++) {
			out[i] = arr[i] + word;
		}
		return out;
	}
}
