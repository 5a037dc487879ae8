package valvadex.agent.app;

import valvadex.agent.trace.TraceContext;

/**
 * Maps a request url to an application context name.
 */
public interface IAppCtx {
	public void update();

	/**
	 * @param url
	 *            url
	 * @returns null if not matched
	 */
	public String parse(int hash, String url,TraceContext ctx);
	/**
	 * Return name of parser
	 */
	public String name();

}
