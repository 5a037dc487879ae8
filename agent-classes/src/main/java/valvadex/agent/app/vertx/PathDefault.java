/*
 * Keeps the first one or two path segments of a request URL, depending on the configured depth,
 * and returns the result only if it is in the configured context path set; otherwise it returns
 * null.
 */
package valvadex.agent.app.vertx;

import valvadex.agent.Configure;
import valvadex.agent.app.IAppCtx;
import valvadex.agent.trace.TraceContext;

public class PathDefault implements IAppCtx {
	static Configure conf = Configure.getInstance();

	public String parse(int hash, String url, TraceContext ctx) {
		if (url == null)
			return null;

		// Depth 2 cuts at the third slash, so "/a/b/c" becomes "/a/b". Any other depth cuts at the
		// second slash, so "/a/b" becomes "/a". A URL without that slash is checked whole.
		switch (conf.vertx_context_path_depth) {
			case 2: {
				int start = url.indexOf('/', 1);
				if (start > 0) {
					int end = url.indexOf('/', start + 1);
					if (end > 0) {
						url = url.substring(0, end);
					}
				}
				break;
			}
			default: {
				int end = url.indexOf('/', 1);
				if (end > 0) {
					url = url.substring(0, end);
				}
				break;
			}
		}
		if (conf.vertx_context_path_set.contains(url)) {
			return url;
		}
		return null;

	}

	@Override
	public void update() {
	}

	@Override
	public String name() {
		return "default";
	}

}
