/*
 * Decides per request whether a URL hash passes the throttle and whether a request is blocked by
 * URL hash or client IP, using sets built from comma-separated throttle settings. The static
 * initializer parses those settings once and registers an observer that rebuilds every set when
 * the combined fingerprint from getHash changes. isPassing and isIgnoreBlocking memoize per-hash
 * answers in bounded linked sets, which the observer clears on rebuild. All state is static and
 * shared by every caller.
 */
package valvadex.agent.trace;

import java.util.HashSet;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfThrottle;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.util.IntLinkedSet;
import valvadex.util.IntSet;
import valvadex.util.StringUtil;

public class Throttle {

	/**
	 * Hashes already found to pass, capped at 10000 entries through setMax.
	 */
	private static IntLinkedSet passed = new IntLinkedSet().setMax(10000);

	/**
	 * Hashes that matched no passing rule, so repeat calls skip the exact and prefix checks.
	 */
	private static IntLinkedSet notKnown = new IntLinkedSet().setMax(10000);

	private static IntSet passingUrlSet = new IntSet();
	private static String passingPrefix[] = new String[0];

	/**
	 * True only when at least one blocking URL or IP was parsed, letting isBlocking return early.
	 */
	private static boolean blocking_enabled = false;
	private static IntSet blockingUrlSet = new IntSet();
	private static IntSet blockingIPSet = new IntSet();

	private static String ignoreContext[] = new String[0];
	private static IntSet ignoreDomain = new IntSet();
	/**
	 * Service hashes whose name matched an ignore context; doneBlockingSet holds those that did
	 * not.
	 */
	private static IntLinkedSet ignoreBlockingSet = new IntLinkedSet().setMax(1000);
	private static IntLinkedSet doneBlockingSet = new IntLinkedSet().setMax(1000);

	static Configure conf = Configure.getInstance();

	/**
	 * Fingerprint of the six throttle strings the current sets were built from.
	 */
	private static int valueHash ;

	static {
		valueHash = getHash();

		passingUrlSet = getThrottleStringToHashSet(ConfThrottle.throttle_passing_url, ",");
		passingPrefix = getThrottleIgnorePrefixl(ConfThrottle.throttle_passing_url_prefix, ",");
		blockingUrlSet = getThrottleStringToHashSet(ConfThrottle.throttle_blocking_url, ",");
		blockingIPSet = getThrottleIP(ConfThrottle.throttle_blocking_ip, ",");
		blocking_enabled = blockingUrlSet.size() > 0 || blockingIPSet.size() > 0;

		ignoreContext = StringUtil.tokenizer(ConfThrottle.throttle_blocking_ignore_context, ",");
		ignoreDomain = getThrottleStringToHashSet(ConfThrottle.throttle_blocking_ignore_domain, ",");

		ConfObserver.add("ThrottleUtil", new Runnable() {
			public void run() {

				int newHash = getHash();
				// Rebuilds only on a real change; the caches are cleared because their answers
				// came from the old rules.
				if (!(valueHash == newHash)) {
					valueHash = newHash;
					passingUrlSet = getThrottleStringToHashSet(ConfThrottle.throttle_passing_url, ",");
					passingPrefix = getThrottleIgnorePrefixl(ConfThrottle.throttle_passing_url_prefix, ",");
					passed.clear();
					notKnown.clear();

					blockingUrlSet = getThrottleStringToHashSet(ConfThrottle.throttle_blocking_url, ",");
					blockingIPSet = getThrottleIP(ConfThrottle.throttle_blocking_ip, ",");

					blocking_enabled = blockingUrlSet.size() > 0 || blockingIPSet.size() > 0;

					ignoreContext = StringUtil.tokenizer(ConfThrottle.throttle_blocking_ignore_context, ",");
					ignoreDomain = getThrottleStringToHashSet(ConfThrottle.throttle_blocking_ignore_domain, ",");

					ignoreBlockingSet.clear();
					doneBlockingSet.clear();

				}
			}
		});
	}

	public static boolean isBlocking(int urlhash, int ip) {
		if (blocking_enabled == false) {
			return false;
		}

		// Either an IP match or a URL hash match blocks the request.
		if (blockingIPSet.contains(ip)) {
			return true;
		}

		if (blockingUrlSet.contains(urlhash)) {
			return true;
		}

		return false;
	}

	public static boolean isPassing(int hash, String url) {

		// A non-empty target list overrides every other rule and bypasses the caches: a listed
		// hash returns false and any other hash returns true.
		if (ConfThrottle.throttle_target_urls.size() > 0) {
			if (ConfThrottle.throttle_target_urls.contains(hash)) {
				return false;
			}
			return true;
		}

		// is previous unpassing
		if (notKnown.contains(hash)) {
			return false;
		}

		// is previous passing
		if (passed.contains(hash)) {
			return true;
		}

		// exact match : p1
		if (passingUrlSet.contains(hash)) {
			passed.put(hash);
			return true;
		}
		// prefix match : p2
		for (int i = 0; i < passingPrefix.length; i++) {
			if (url.startsWith(passingPrefix[i])) {
				passed.put(hash);
				return true;
			}
		}

		// not matching : else
		notKnown.put(hash);
		return false;
	}

	/**
	 * Splits on deli, trims each token, drops empty ones and stores HashUtil.hash of the rest; a
	 * null value gives an empty set, and "a, ,b" yields two hashes.
	 */
	private static IntSet getThrottleStringToHashSet(String value, String deli) {
		IntSet set = new IntSet();
		if (value != null) {
			String vv[] = StringUtil.tokenizer(value, deli);
			if (vv == null)
				return set;
			for (String x : vv) {
				x = StringUtil.trimToEmpty(x);
				if (x.length() > 0) {
					set.put(HashUtil.hash(x));
				}
			}
		}
		return set;
	}

	private static IntSet getThrottleIP(String value, String deli) {
		IntSet set = new IntSet();
		if (value != null) {
			String vv[] = StringUtil.tokenizer(value, deli);
			if (vv == null)
				return set;
			for (String x : vv) {
				// Tokens that IPUtil.toInt turns into 0 are left out of the set.
				int ip = IPUtil.toInt(StringUtil.trimToEmpty(x));
				if (ip != 0) {
					set.put(ip);
				}
			}
		}
		return set;
	}

	private static String[] getThrottleIgnorePrefixl(String value, String deli) {
		// A HashSet removes duplicate prefixes, so the returned array has no defined order.
		HashSet<String> set = new HashSet<String>();
		if (value != null) {
			String vv[] = StringUtil.tokenizer(value, deli);
			if (vv == null)
				return new String[0];
			for (String x : vv) {
				x = StringUtil.trimToEmpty(x);
				if (x.length() > 0) {
					set.add(x);
				}
			}
		}
		return set.toArray(new String[set.size()]);
	}

	private static int getHash() {

		String k1 = StringUtil.trimEmpty(ConfThrottle.throttle_passing_url);
		String k2 = StringUtil.trimEmpty(ConfThrottle.throttle_passing_url_prefix);
		String k3 = StringUtil.trimEmpty(ConfThrottle.throttle_blocking_url);
		String k4 = StringUtil.trimEmpty(ConfThrottle.throttle_blocking_ip);
		String k5 = StringUtil.trimEmpty(ConfThrottle.throttle_blocking_ignore_domain);
		String k6 = StringUtil.trimEmpty(ConfThrottle.throttle_blocking_ignore_context);

		// XOR of the six trimmed strings' hashCodes, compared against valueHash by the observer.
		return k1.hashCode() ^ k2.hashCode() ^ k3.hashCode() ^ k4.hashCode() ^ k5.hashCode() ^ k6.hashCode();

	}

	public static boolean isIgnoreBlocking(int service_hash, String service_name, int http_host) {
		// A non-zero host found in ignoreDomain exempts the request before any context check.
		if (http_host != 0 && ignoreDomain.contains(http_host))
			return true;
		if (ignoreContext != null) {
			if (ignoreBlockingSet.contains(service_hash)) {
				return true;
			}
			if (doneBlockingSet.contains(service_hash)) {
				return false;
			}
			for (String ctx : ignoreContext) {
				if (service_name.startsWith(ctx)) {
					ignoreBlockingSet.put(service_hash);
					return true;
				}
			}
			// Marks the service as non-matching so later calls return false without scanning the
			// prefixes.
			doneBlockingSet.put(service_hash);
		}
		return false;
	}
}
