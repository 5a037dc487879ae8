package valvadex.lang.topology;

import valvadex.io.DataOutputX;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.StringSet;

/**
 * The network view of one process for the topology map (control command 27). Sent as a MapValue: "attr" (process
 * attributes), "listen" (listening "ip:port", a wildcard bind given as "*:port") and "outter" (one ListValue
 * [local, foreign] per other TCP connection, addresses as netstat prints them).
 */
public class NODE {
	public MapValue attr = new MapValue();
	private final ListValue listen = new ListValue();
	private final ListValue outter = new ListValue();

	/** A listening socket; one bound to a single address counts only when that address is one of localIps. */
	public void addListen(StringSet localIps, String localAddr) {
		int x = localAddr.lastIndexOf(localAddr.indexOf(':') >= 0 ? ':' : '.');
		if (x < 0)
			return;
		String host = localAddr.substring(0, x);
		String port = localAddr.substring(x + 1);
		if (host.length() == 0 || host.equals("*") || host.equals("0.0.0.0") || host.equals("::") || host.equals("[::]"))
			listen.add("*:" + port);
		else if (localIps.contains(host))
			listen.add(host + ":" + port);
	}

	public void addOutter(String localAddr, String foreignAddr) {
		outter.add(new ListValue().add(localAddr).add(foreignAddr));
	}

	public byte[] toBytes() {
		// One MapValue with keys attr, listen and outter in that order.
		MapValue m = new MapValue();
		m.put("attr", attr);
		m.put("listen", listen);
		m.put("outter", outter);
		return DataOutputX.toBytes(m);
	}

	public String toString() {
		return "NODE [attr=" + attr + ", listen=" + listen + ", outter=" + outter + "]";
	}
}
