/*
 * A single daemon thread polls a configuration server every five seconds while confbase_enabled is
 * on. Each poll sends a "get" request carrying an id and the last filetime, and stores the reply
 * in BaseConfig's static fields. A reply saying no config exists clears those fields, and a reply
 * with a positive filetime replaces them. A null reply, from a missing host or a failed
 * connection, read or decode, leaves them as they were.
 */
package valvadex.agent.conf.util;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.net.TcpReqClientProxy;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.util.StopWatch;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class ConfBaseClientThread extends Thread {

	private static ConfBaseClientThread instance = null;

	/**
	 * Synchronized, so the thread is created, named and started only once, on the first call.
	 */
	public final static synchronized ConfBaseClientThread getInstance() {
		if (instance == null) {
			instance = new ConfBaseClientThread();
			instance.setDaemon(true);
			instance.setName("ConfBaseClient");
			instance.start();
		}
		return instance;
	}

	public void run() {
		while (true) {
			try {
				if (conf.confbase_enabled) {
					process();
				}
			} catch (Throwable e) {
			}
			// Any Throwable from process is swallowed, and the loop still sleeps five seconds
			// before the next attempt, so polling continues after errors.
			ThreadUtil.sleep(5 * 1000);
		}
	}

	public void process() {		
		MapValue p = new MapValue();
		p.put("cmd", "get");
		// The id falls back from confbase_id to OKIND_NAME to "valvadex".
		if (StringUtil.isNotEmpty(conf.confbase_id)) {
			p.put("id", conf.confbase_id);
		} else if (StringUtil.isNotEmpty(conf.OKIND_NAME)) {
			p.put("id", conf.OKIND_NAME);
		} else {
			p.put("id", "valvadex");
		}
		p.put("filetime", BaseConfig.filetime);
		String oname = System.getProperty("valvadex.oname");
		if (oname != null) {
			p.put("oname", oname);
		}
		
		MapValue r = send(p);
		if (r == null)
			return;
		boolean exist = r.getBoolean("exist");
		if (exist == false) {
			BaseConfig.filetime = 0;
			BaseConfig.property = null;
			return;
		}

		// A zero or absent filetime keeps the current config, which is treated as unchanged since
		// the filetime that was sent.
		long filetime = r.getLong("filetime");
		if (filetime > 0) {
			BaseConfig.filetime = filetime;
			BaseConfig.property = (MapValue) r.get("config");
			Logger.info("CONFBASE", "ConfBase is changed: recv-config-size="
					+ (BaseConfig.property == null ? 0 : BaseConfig.property.size()));
		}
	}

	private Configure conf = Configure.getInstance();
	/**
	 * Counts consecutive failed connection attempts; a successful open resets it to 0.
	 */
	private long conerr = 0;

	@SuppressWarnings("deprecation")
	private MapValue send(MapValue p) {
		if (conf.confbase_host == null) {
			return null;
		}
		StopWatch st = new StopWatch();
		// The second flag is true only while fewer than five failures have piled up, and it
		// returns to true once a connection succeeds.
		TcpReqClientProxy client = new TcpReqClientProxy("ConfBase", (conerr < 5));
		try {
			boolean ok = client.open(conf.confbase_host, conf.confbase_port);
			if (!ok) {
				conerr++;
				client.close();
				return null;
			}
			// The success message is logged only when this connection follows one or more
			// failures.
			if (conerr > 0) {
				Logger.println("TcpReqClient", -1, "ConfBase The connection " + conf.confbase_host + ":"
						+ conf.confbase_port + " is success!");
			}
			conerr = 0;
			client.send(DataOutputX.toBytes(p));
			byte[] out = client.read();
			if (out == null)
				return null;
			return (MapValue) new DataInputX(out).readValue();
		} catch (Throwable t) {
			Logger.println("ConfBaseClient", 10, t + " " + st.getTime() + " ms", t);
			return null;
		} finally {
			client.close();
		}
	}

}
