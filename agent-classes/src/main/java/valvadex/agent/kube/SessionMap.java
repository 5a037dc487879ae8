/*
 * Caches TCP proxies keyed as "host:port", reusing one while it is still open and opening a new
 * one otherwise.
 */
package valvadex.agent.kube;

import valvadex.agent.net.TcpReqClientProxy;
import valvadex.util.StringKeyLinkedMap;

public class SessionMap extends StringKeyLinkedMap<TcpReqClientProxy> {
	public SessionMap() {
		// Limits the map to one entry; `overflowed` closes a proxy the base map drops.
		setMax(1);
	}

	protected void overflowed(String key, TcpReqClientProxy value) {
		try {
			value.close();
		} catch (Throwable e) {
		}
	}

	public TcpReqClientProxy open(String prefix, String host, int port) {
		String key = host + ":" + port;
		TcpReqClientProxy client = get(key);
		if (client != null && client.isOpen())
			return client;
		try {
			client = new TcpReqClientProxy(prefix);
			boolean ok = client.open(host, port);
			// A failed connect is closed and reported as null.
			if (!ok) {
				client.close();
				return null;
			}
			put(key, client);
			return client;
		} catch (Exception e) {
			return null;
		}
	}

	public void close() {
		// Removes and closes entries until empty, ignoring close errors.
		while (this.size() > 0) {
			try {
				this.removeFirst().close();
			} catch (Throwable e) {
			}
		}
	}

}
