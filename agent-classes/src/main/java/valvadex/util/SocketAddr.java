/*
 * Holds a host and port in final public fields.
 */
package valvadex.util;

public class SocketAddr {
	public final String host;
	public final int port;

	public SocketAddr(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
