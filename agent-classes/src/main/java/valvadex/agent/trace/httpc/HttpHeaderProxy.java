/*
 * Declares one lookup from a header name to its string value.
 */
package valvadex.agent.trace.httpc;

public abstract interface HttpHeaderProxy {
	public abstract String header(String name);
}
