/*
 * Builds the URL path tree and the literal-URL hash set that UrlNormProxy uses, merging three
 * sources. These are paths from a Spring class scan (reused from the last full scan when none is
 * passed), the comma-separated trace_normalize_urls setting, and the URLs held in urlNormMap.
 * start registers a config observer that rebuilds when any of those inputs changes, and arms
 * RebuildUrlNormScheduler for a later full scan. build is synchronized and assigns its result to
 * UrlNormProxy's static fields only at its end, so lookups keep using the previous tree until
 * then.
 */
package valvadex.agent.trace.urlnorm;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.JavaAgent;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDebug;
import valvadex.lang.conf.ConfObserver;
import valvadex.util.AnsiPrint;
import valvadex.util.IntLinkedSet;
import valvadex.util.StringEnumer;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringUtil;

public class UrlNormPathTreeBuilder {

	static Configure conf = Configure.getInstance();
	/**
	 * Fingerprint of urlNormMap taken at the last build; isSameUrlNorm compares against it to
	 * detect changes to the map since.
	 */
	public static int orgUrlNormHash = 0;
	static String normalize_urls = StringUtil.trimEmpty(conf.trace_normalize_urls);
	static boolean last_auto_normalize_enabled = conf.trace_auto_normalize_enabled;
	static String last_auto_normalize_base_context = StringUtil.trimEmpty(conf.trace_auto_normalize_base_context);
	public static UrlNormMap urlNormMap = new UrlNormMap();
	public static StringLinkedSet lastPathParamUrlSet = null;
	public static IntLinkedSet lastNoPathParamUrlHashSet = null;
	
	public static void start(long stime) {
		if(ConfDebug.debug_urlnorm)
			Logger.green("UrlNorm UrlNormPathTreeBuilder.start() after=" + (stime - System.currentTimeMillis()) + "ms");
		ConfObserver.add("UrlNormPathTreeBuilder", new Runnable() {
			public void run() {
				String value = StringUtil.trimEmpty(conf.trace_normalize_urls);
				String now_trace_auto_normalize_base_context = StringUtil.trimEmpty(conf.trace_auto_normalize_base_context);
				if (normalize_urls.equals(value) == false 
						|| last_auto_normalize_enabled != conf.trace_auto_normalize_enabled
						|| last_auto_normalize_base_context.equals(now_trace_auto_normalize_base_context) == false
						|| isSameUrlNorm() == false) {
					build("ConfigUpdate", null);
				}
			}
		});
		build("Start", null);
		// Stored after the first build so the next RebuildUrlNormScheduler check at or after stime
		// runs a full scan.
		RebuildUrlNormScheduler.fullbuildActiveTime = stime;
	}

	public synchronized static void scanClasses(ScanPathMap pathMap) {
		if (JavaAgent.instrumentation == null || pathMap == null)
			return;

		long stime = System.currentTimeMillis();
		Class[] classes = JavaAgent.instrumentation.getAllLoadedClasses();
		// err caps logged failures at 10 per scan.
		int scan = 0, err = 10;
		int totClasses = classes.length;
		for (int i = 0; i < totClasses; i++) {
			try {
				// Classes whose loader is null, i.e. bootstrap classes, are skipped.
				if (classes[i].getClassLoader() == null)
					continue;

				String className = classes[i].getName();
				if (className.startsWith("org.springframework.samples")) {
					// sample applications are scanned although they live under org.springframework
				} else if (className.startsWith("valvadex") || className.startsWith("org.springframework")) {
					continue;
				}
				scan++;

				pathMap.scan(classes[i]);

			} catch (Throwable t) {
				if (err > 0) {
					err--;
					Logger.println("UrlNorm", "UrlNormPathTreeBuilder: " + t.getMessage());
				}
			}
		}
		long dur = System.currentTimeMillis() - stime;
		Logger.println("UrlNorm", AnsiPrint.green("Class Scan tot=" + totClasses + " real=" + scan + " classes " + dur
				+ "ms done. ") + AnsiPrint.green("pathParamUrlSet=#" + pathMap.pathParamUrlSet.size() + "  noParamUrlSet=#"
						+ pathMap.noPathParamUrlHashSet.size()));
	}

	private static long last_build = 0;

	public synchronized static void build(String buildBy, ScanPathMap scanPathMap) {

		try {
			long now = System.currentTimeMillis();
			// Rebuilds without a scan result run at most once per 10 seconds, while a build
			// carrying a scan always runs. Example: a config change 4 s after the Start build
			// returns here.
			if (scanPathMap == null && now < last_build + 10000) {
				return;
			}
			last_build = now;

			// Recorded after the throttle check, so a throttled config change stays pending for the
			// observer.
			normalize_urls = StringUtil.trimEmpty(conf.trace_normalize_urls);
			last_auto_normalize_enabled = conf.trace_auto_normalize_enabled;
			UrlPathTree pathTreeTmp = new UrlPathTree();
			IntLinkedSet noNeedTmp = new IntLinkedSet(1025, 1.0f).setMax(10000);
			if (conf.trace_auto_normalize_enabled) {

				if (scanPathMap != null) {
					StringEnumer en = scanPathMap.pathParamUrlSet.elements();
					// With a base context set, every scanned path is prefixed with it before
					// insertion, e.g. "/app" plus "/users/{id}".
					if (conf._is_trace_auto_normalize_base_context) {
						while (en.hasMoreElements()) {
							addPath(pathTreeTmp, conf.trace_auto_normalize_base_context + en.nextString());
						}
					} else {
						while (en.hasMoreElements()) {
							addPath(pathTreeTmp, en.nextString());
						}
					}

					noNeedTmp.putAll(scanPathMap.noPathParamUrlHashSet);
					// Remembered so later config-triggered builds, which pass no scan, can reuse
					// this scan's results.
					lastPathParamUrlSet = scanPathMap.pathParamUrlSet;
					lastNoPathParamUrlHashSet = scanPathMap.noPathParamUrlHashSet;
				} else {
					if (lastPathParamUrlSet != null) {
						StringEnumer en = lastPathParamUrlSet.elements();
						if (conf._is_trace_auto_normalize_base_context) {
							while (en.hasMoreElements()) {
								addPath(pathTreeTmp, conf.trace_auto_normalize_base_context + en.nextString());
							}
						} else {
							while (en.hasMoreElements()) {
								addPath(pathTreeTmp, en.nextString());
							}
						}
					}
					
					if(lastNoPathParamUrlHashSet != null) {
						noNeedTmp.putAll(lastNoPathParamUrlHashSet);
					}
				}
			}

			// When enabled and explicit URLs exist, the scanned literal hashes are dropped,
			// leaving only the literals added below in the no-need set.
			if (conf.trace_auto_normalize_noneedset_clear_enabled) {
				if (urlNormMap.size() > 0 || StringUtil.isNotEmpty(conf.trace_normalize_urls)) {
					noNeedTmp.clear();
				}
			}

			String[] urls = StringUtil.tokenizer(conf.trace_normalize_urls, ",");
			if (urls != null) {
				for (String u : urls) {
					// Entries with a '{' become tree patterns; the rest are recorded by hash as
					// URLs needing no normalization.
					if (u != null && u.indexOf("{") >= 0) {
						addPath(pathTreeTmp, u);
					} else {
						noNeedTmp.put(u.hashCode());
					}
				}
			}

			urls = urlNormMap.getUrls();
			if (urls != null) {
				for (String u : urls) {
					if (u != null && u.indexOf("{") >= 0) {
						addPath(pathTreeTmp, u);
					} else {
						noNeedTmp.put(u.hashCode());
					}
				}
			}

			// Recorded so the observer's isSameUrlNorm check can tell whether urlNormMap changed
			// after this build.
			orgUrlNormHash = urlNormMap.getUrlsHash();

			Logger.println("UrlNorm", AnsiPrint.green("Service PathTree done. ") + "BuildBy=" + buildBy
					+ AnsiPrint.green(" PathTree=" + pathTreeTmp.size()));
			if (ConfDebug.debug_urlnorm) {
				int n = 0;
				Enumeration<String> en = pathTreeTmp.values();
				while (en.hasMoreElements()) {
					String ent = en.nextElement();
					if (StringUtil.isEmpty(ent))
						continue;
					StringBuilder sb = new StringBuilder();
					sb.append("    ");
					sb.append(n++).append(": ").append(ent).append("\n");
					Logger.write(AnsiPrint.green(sb.toString()));
				}
			}

			// The new tree and set replace the old ones, and parsedSet is cleared so results
			// cached from the previous tree are not returned.
			UrlNormProxy.urlPathTree = pathTreeTmp.pathTree;
			UrlNormProxy.noNeedSet = noNeedTmp;
			UrlNormProxy.parsedSet.clear();
		} catch (Throwable t) {
			Logger.println("UrlNorm", "UrlNormPathTreeBuilder build:" + t);
		}

	}

	private static void addPath(UrlPathTree pathTree, String path) {
		path = StringUtil.trimEmpty(path);
		if (path.length() < 3) {
			return;
		}
		pathTree.insert(path);
	}

	public static boolean isSameUrlNorm() {
		return urlNormMap.getUrlsHash() == orgUrlNormHash;
	}

}
