/*
 * Derives a context name from the leading segments of a URL path: one segment normally, two when
 * app_context_path_depth is 2. When app_context_path_set is non-empty, the result is returned only
 * if it is in that set, otherwise null.
 */
package valvadex.agent.app;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;

public class PathDefault implements IAppCtx {
	static Configure conf = Configure.getInstance();

	public String parse(int hash,String url,TraceContext ctx) {
		if (url == null) {
			return null;
		}
		// For "/shop/cart/add", depth 2 gives "/shop/cart" and any other depth gives "/shop";
		// depth 2 on "/shop/cart" falls back to "/shop", and "/shop" alone yields null.
		switch (conf.app_context_path_depth) {
		case 2:
			int firstSlash = url.indexOf('/', 1);
			if (firstSlash > 0) {
				int secondSlash = url.indexOf('/', firstSlash + 1);
				if (secondSlash > 0) {
					url = url.substring(0, secondSlash);
				} else {
					url = url.substring(0, firstSlash);
				}
				if (conf.app_context_path_set.size() == 0) {
					return url;
				}
				if (conf.app_context_path_set.contains(url)) {
					return url;
				}
			}
			break;
		default:
			int slash = url.indexOf('/', 1);
			if (slash > 0) {
				url = url.substring(0, slash);
				if (conf.app_context_path_set.size() == 0) {
					return url;
				}
				if (conf.app_context_path_set.contains(url)) {
					return url;
				}
			}
			break;
		}
		return null;
	}

	public void update() {

	}
	/**
	 * Return name of parser
	 */
	public String name(){
		return "default";
	}
}
