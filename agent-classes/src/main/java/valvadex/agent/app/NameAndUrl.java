/*
 * Pairs a context name with the URL prefix that PathPrefix compares against.
 */
package valvadex.agent.app;

public class NameAndUrl {
	String url;
	String name;
	public NameAndUrl(String name, String url) {
		this.name=name;
		this.url=url;
	}
}
