/*
 * Rebuilds the pattern tree used by HttpcURLNormProxy and the prefix table used by HttpcURLPrefix
 * from configuration. start builds both once and registers a config observer that repeats the same
 * two builds on each update. Patterns come from the comma-separated trace_httpc_normalize_urls
 * plus the URLs in urlNormMap. They are rebuilt only when the config string or the map's URL hash
 * has changed.
 */
package valvadex.agent.trace.httpc.urlnorm;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.trace.urlnorm.UrlNormMap;
import valvadex.agent.trace.urlnorm.UrlPathTree;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.AnsiPrint;
import valvadex.util.ArrayUtil;
import valvadex.util.CompareUtil;
import valvadex.util.StringUtil;

public class HttpcURLNormBuilder {
	public static void start() {
		if (ConfDebug.debug_urlnorm) {
			Logger.green("HttpCUrlNorm HttpcUrlNormalizer.start()");
		}
		// Errors from the first build or from observer registration are swallowed, so start never
		// throws.
		try {
			buildPrefixs();
			buildPatterns("Start");
			ConfObserver.add(HttpcUrlNorm.class.getName(), new Runnable() {
				public void run() {
					buildPrefixs();
					buildPatterns("ConfigUpdate");
				}
			});
		} catch (Throwable e) {
		}
	}

	/**
	 * A matching array reference returns early. Otherwise contents are compared, and the new
	 * reference is stored so the next call takes the fast path.
	 */
	static void buildPrefixs() {
		if (HttpcURLPrefix.prefix.url_prefix == conf.trace_httpc_normalize_prefix) {
			return;
		}
		if (!CompareUtil.equals(HttpcURLPrefix.prefix.url_prefix, conf.trace_httpc_normalize_prefix)) {
			HttpcURLPrefix.build(conf.trace_httpc_normalize_prefix);
		}
		HttpcURLPrefix.prefix.url_prefix = conf.trace_httpc_normalize_prefix;
	}

	/**
	 * execBy only labels the build log line. The two-stage check mirrors buildPrefixs, but also
	 * rebuilds when the urlNormMap hash has changed.
	 */
	public static void buildPatterns(String execBy) {
		if ((orgTraceHttpcNormUrls == conf.trace_httpc_normalize_urls) && isSameUrlNorm()) {
			return;
		}
		if ((!CompareUtil.equals(orgTraceHttpcNormUrls, conf.trace_httpc_normalize_urls)) || (!isSameUrlNorm())) {
			build(execBy);
		}
		orgTraceHttpcNormUrls = conf.trace_httpc_normalize_urls;
	}

	public static int orgUrlNormHash = 0;
	/**
	 * Starts as a sentinel so the first comparison against the configured string normally sees a
	 * change.
	 */
	public static String orgTraceHttpcNormUrls = "_none_";
	static Configure conf = Configure.getInstance();
	public static UrlNormMap urlNormMap = new UrlNormMap();
	public static boolean firstBuildDone = false;

	public static void build(String execBy) {
		firstBuildDone = true;

		orgTraceHttpcNormUrls = conf.trace_httpc_normalize_urls;
		// Both proxy caches are cleared because results cached against the old tree may no longer
		// match the new patterns.
		HttpcURLNormProxy.noNeedSet.clear();
		HttpcURLNormProxy.parsedSet.clear();

		UrlPathTree pathTreeTmp = new UrlPathTree();
		String[] urlArr = StringUtil.tokenizer(orgTraceHttpcNormUrls, ",");
		if (!ArrayUtil.isEmpty(urlArr)) {
			for (String path : urlArr) {
				if (!StringUtil.isEmpty(path)) {
					pathTreeTmp.insert(path);
				}
			}
		}

		// Map URLs containing "{" become patterns. Others go into noNeedSet, so the proxy returns
		// them unchanged without a tree lookup.
		urlArr = urlNormMap.getUrls();
		if (!ArrayUtil.isEmpty(urlArr)) {
			for (String u : urlArr) {
				if ((u != null) && u.indexOf("{") >= 0) {
					pathTreeTmp.insert(u);
				} else {
					HttpcURLNormProxy.noNeedSet.put(u.hashCode());
				}
			}
		}
		orgUrlNormHash = urlNormMap.getUrlsHash();

		// The proxy's count and tree are replaced only after the new tree is fully built.
		HttpcURLNormProxy.num_of_urls = pathTreeTmp.size();
		HttpcURLNormProxy.urlPathTree = pathTreeTmp.pathTree;

		Logger.println("HttpcUrlNorm", AnsiPrint.green("PathTree build done. ") + "BuildBy=" + execBy
				+ AnsiPrint.green(" PathTree=" + pathTreeTmp.size()));
		if (ConfDebug.debug_urlnorm) {
			int n = 0;
			for (Enumeration<String> en = pathTreeTmp.values(); en.hasMoreElements();) {
				String ent = en.nextElement();
				if (StringUtil.isEmpty(ent)) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				sb.append("    ");
				sb.append(n++).append(": ").append(ent).append("\n");
				Logger.write(AnsiPrint.yellow(sb.toString()));
			}
		}
	}

	/**
	 * Compares the map's current URL hash with the hash saved at the last build.
	 */
	public static boolean isSameUrlNorm() {
		return urlNormMap.getUrlsHash() == orgUrlNormHash;
	}
}
