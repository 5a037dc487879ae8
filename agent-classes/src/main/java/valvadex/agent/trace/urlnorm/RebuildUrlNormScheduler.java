/*
 * When polled, decides whether a full rebuild of the URL normalization tree is due, either because
 * the time armed by UrlNormPathTreeBuilder.start has passed or because the reset setting changed.
 * If so, it queues the class scan and build on AsyncRunner so the caller does not wait, and
 * returns true.
 */
package valvadex.agent.trace.urlnorm;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfDebug;
import valvadex.agent.util.AsyncRunner;

public class RebuildUrlNormScheduler {
	static Configure conf = Configure.getInstance();

	/**
	 * Long.MAX_VALUE means nothing is armed; the first check at or after the stored time puts it
	 * back, so it fires once.
	 */
	static long fullbuildActiveTime = Long.MAX_VALUE;
	static int reset = conf.trace_normalize_urls_reset;

	public static boolean checkBuildScanOrReset() {
		boolean activeEnabled = false;
		if (fullbuildActiveTime <= System.currentTimeMillis()) {
			fullbuildActiveTime = Long.MAX_VALUE;	reset = conf.trace_normalize_urls_reset;
			activeEnabled = true;
		} 
		else if(reset != conf.trace_normalize_urls_reset) {
			reset = conf.trace_normalize_urls_reset;
			activeEnabled = true;
		}
		
		if (activeEnabled) {
			if(ConfDebug.debug_urlnorm)
				Logger.green("UrlNorm RebuildUrlNormScheduler.checkBuildScanOrReset()");

			AsyncRunner.getInstance().add(new Runnable() {
				public void run() {
					ScanPathMap pathMap = new ScanPathMap();
					if (conf.trace_auto_normalize_enabled) {
						UrlNormPathTreeBuilder.scanClasses(pathMap);
					}
					UrlNormPathTreeBuilder.build("FullBuild", pathMap);
				}
			});
		}
		return activeEnabled;
	}

}
