/*
 * Holds a bounded set of URL patterns keyed by hash code, plus an XOR of those hash codes used as
 * a fingerprint. UrlNormPathTreeBuilder compares the fingerprint with the value seen at its last
 * build to decide whether to rebuild. resetUrls replaces the whole set, addUrls adds only unseen
 * hashes, and each reports whether anything changed.
 */
package valvadex.agent.trace.urlnorm;

import java.util.Enumeration;

import valvadex.lang.value.ListValue;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.StringUtil;

public class UrlNormMap {

	private int hashCode = 0;
	private IntKeyLinkedMap<String> map = new IntKeyLinkedMap<String>().setMax(2000);

	public synchronized int getUrlsHash() {
		return hashCode;
	}

	public synchronized String[] getUrls() {
		synchronized (map) {
			int size = map.size();
			String[] out = new String[size];
			Enumeration<String> en = map.values();
			for (int i = 0; en.hasMoreElements() && i < size; i++) {
				out[i] = en.nextElement();
			}
			return out;
		}
	}

	public synchronized boolean resetUrls(ListValue urlLv) {
		boolean ischanged = false;
		try {
			int newHashCode = 0;
			IntKeyLinkedMap<String> newMap = new IntKeyLinkedMap<String>().setMax(2000);
			for (int i = 0; i < urlLv.size(); i++) {
				String url = urlLv.getString(i);
				if (StringUtil.isEmpty(url)) {
					continue;
				}
				// Example: hashes 5 and 3 give 5^3=6 in either order.
				newHashCode = newHashCode ^ url.hashCode();
				newMap.put(url.hashCode(), url.intern());
				ischanged = true;
			}

			// An empty or all-blank list still counts as a change when it clears a non-zero
			// fingerprint.
			if (!ischanged) {
				if (newHashCode != hashCode) {
					ischanged = true;
				}
			}

			hashCode = newHashCode;
			map = newMap;

		} catch (Throwable e) {
		}
		return ischanged;
	}

	public synchronized boolean addUrls(ListValue urlLv) {
		boolean ischanged = false;
		try {
			for (int i = 0; i < urlLv.size(); i++) {
				String url = urlLv.getString(i);
				if (StringUtil.isEmpty(url)) {
					continue;
				}
				if (!map.containsKey(url.hashCode())) {
					map.put(url.hashCode(), url.intern());
					hashCode = hashCode ^ url.hashCode();
					ischanged = true;
				}
			}
		} catch (Throwable e) {
		}
		return ischanged;
	}
	
	public int size() {
		return map.size();
	}
}
