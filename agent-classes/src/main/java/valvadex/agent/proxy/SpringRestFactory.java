/*
 * Delegates to HttpClient43Factory.create with the SpringRest class name, so a missing loader or
 * failure yields its no-op client.
 */
package valvadex.agent.proxy;

public class SpringRestFactory {
	public static IHttpClient create(ClassLoader parent) {
		return HttpClient43Factory.create(parent, "valvadex.xtra.httpc.SpringRest");
	}
}
