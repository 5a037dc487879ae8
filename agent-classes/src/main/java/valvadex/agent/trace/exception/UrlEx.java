package valvadex.agent.trace.exception;

import valvadex.util.ObjectUtil;

/** Throttle key of the exception alerts: one URL with one exception class. */
public class UrlEx {
	public final String url;
	public final String className;

	public UrlEx(String url, String className) {
		this.url = url;
		this.className = className;
	}

	/**
	 * Null parts hash as 0, so keys with a null url or class name still hash without throwing.
	 */
	public int hashCode() {
		return (url == null ? 0 : url.hashCode()) * 31 + (className == null ? 0 : className.hashCode());
	}

	public boolean equals(Object o) {
		if (o instanceof UrlEx) {
			UrlEx x = (UrlEx) o;
			return ObjectUtil.equals(url, x.url) && ObjectUtil.equals(className, x.className);
		}
		return false;
	}
}
