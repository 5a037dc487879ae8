/*
 * Delegates to HttpClient43Factory.create with the HttpClient50 class name, so a missing loader or
 * failure yields its no-op client.
 */
package valvadex.agent.proxy;

public class HttpClient50Factory {
	public static IHttpClient create(ClassLoader parent) {
		return HttpClient43Factory.create(parent, "valvadex.xtra.httpc.HttpClient50");
	}
}
