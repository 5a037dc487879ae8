/*
 * A daemon thread that reads frames from the shared TcpSession and dispatches them, polling every
 * 50 ms while the session is closed. Time-sync replies adjust the server clock. When cypher_level
 * is above zero, other frames are dropped unless their transfer key matches, and are unhidden or
 * decrypted according to their secure mask. Any non-empty body is then decoded as a pack and
 * queued on ControlHandler. Errors are logged and the loop continues.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.control.ControlHandler;
import valvadex.io.DataInputX;
import valvadex.net.NetFlag;
import valvadex.util.ArrayUtil;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class Receiver extends Thread {

	TcpSession w;
	Configure conf;

	public Receiver() {
		this.w = TcpSession.getInstance();
		this.conf = Configure.getInstance();
		this.setDaemon(true);
	}

	public void run() {
		// Called only to create the singleton before any frame is handled.
		SecurityMaster.getInstance();
		for (;;) {
			if (w.isOpen() == false) {
				ThreadUtil.sleep(50);
			} else {
				try {
					TcpReturn frame = w.read();
					// The time-sync reply: the agent time the Sender wrote, then the
					// server time.
					if (frame.code == NetFlag.TIME_SYNC) {
						DataInputX in = new DataInputX(frame.data);
						long prevAgentTime = in.readLong();
						long serverTime = in.readLong();
						long now = System.currentTimeMillis();

						long turnaroundTime = now - prevAgentTime;
						// Only a reply that arrives within 500 ms of sending is trusted. For
						// example, a reply sent at 1000 and received at 1300 is used, while one
						// received at 1600 is ignored.
						if (turnaroundTime < 500) {
							DateUtil.setServerTime(serverTime, 1.0);
						}
						continue;
					}

					if (conf.cypher_level > 0) {
						if (frame.transfer_key != CypherConf.TRANSFER_KEY)
							continue;
						switch (NetFlag.getSecureMask(frame.code)) {
						case NetFlag.HIDE:
							if (CypherConf.cypher != null) {
								frame.data = CypherConf.cypher.hide(frame.data);
							}
							break;
						case NetFlag.ENCRYPT:
							if (CypherConf.cypher != null) {
								frame.data = CypherConf.cypher.decrypt(frame.data, 0, frame.data.length);
							}
							break;
						default:
							// When encryption is on, a frame with neither the HIDE nor the ENCRYPT
							// mask loses its body and is skipped by the empty check below.
							frame.data = null;
							break;
						}
					}
					if (ArrayUtil.isEmpty(frame.data))
						continue;

					ControlHandler.getInstance().add(new DataInputX(frame.data).readPack());
				} catch (Throwable t) {
					Logger.println("A116", 10, t.toString());

				}
			}
		}
	}
}
