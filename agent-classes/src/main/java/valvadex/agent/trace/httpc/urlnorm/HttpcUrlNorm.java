/*
 * Normalizes an httpc URL: the prefix rule comes first, then optional trimming, then optional
 * pattern normalization. Null or empty input gives "". Changes are detected by reference
 * comparison, which relies on each step returning the same object when nothing changed. The
 * two-argument form also sets step.originUrl when a rewrite happens.
 */
package valvadex.agent.trace.httpc.urlnorm;

import valvadex.agent.Configure;
import valvadex.lang.step.HttpcStepX;

public class HttpcUrlNorm {

	static Configure conf = Configure.getInstance();

	public static String normalize(String url) {
		if (url == null || url.length() == 0)
			return "";

		String url2 = HttpcURLPrefix.normalize(url);
		if (url2 != url)
			return url2;

		// Trimming happens only when no prefix matched, so the pattern lookup sees the trimmed
		// URL.
		if (conf.trace_httpc_trim_enabled) {
			url = trim(url);
		}

		if (conf.trace_httpc_normalize_enabled) {
			return HttpcURLNormProxy.normalize(url);
		}
		return url;
	}

	public static String normalize(String url, HttpcStepX step) {
		if (url == null || url.length() == 0)
			return "";

		String url2 = HttpcURLPrefix.normalize(url);
		if (url2 != url){
			// originUrl keeps the raw URL, not the normalized result.
			step.originUrl=url;
			return url2;
		}

		if (conf.trace_httpc_trim_enabled) {
			url = trim(url);
		}

		if (conf.trace_httpc_normalize_enabled) {
			url2 = HttpcURLNormProxy.normalize(url);
			if (url2 != url){
				step.originUrl=url;
				return url2;
			}
		}
		return url;
	}

	/**
	 * Scans at most the first 200 characters, stops at the first '#', '?', '+' or '=' and drops
	 * spaces, e.g. "/a b?x=1" becomes "/ab". When nothing was dropped among the scanned
	 * characters, the original object is returned so reference checks see no change.
	 */
	private static String trim(String url) {
		StringBuilder sb = new StringBuilder(url.length());
		int len = Math.min(url.length(), 200);
		for (int i = 0; i < len; i++) {
			char c = url.charAt(i);
			switch (c) {
			case '#':
			case '?':
			case '+':
			case '=':
				return sb.toString();
			case ' ':
				continue;
			}
			sb.append(c);
		}
		return sb.length() == len ? url : sb.toString();
	}

}
