/*
 * A daemon thread that drains the shared TcpRequestMgr queue and writes each pack to the
 * TcpSession. For each item it waits until the session is open, closes the session if cypher_level
 * has changed, and may first send a time-sync frame. It then serialises the pack and, when
 * cypher_level is above zero, hides or block-encrypts it according to the flag's secure mask. The
 * pack is sent only if it fits within net_send_max_bytes; otherwise an overflow is reported. Two
 * instances run on the same queue and share the static throttle timestamps.
 */
package valvadex.agent.net;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.CypherConf;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.EventPack;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.TextPack;
import valvadex.net.NetFlag;
import valvadex.util.ThreadUtil;

public class Sender extends Thread {

	public Sender() {
		this.setDaemon(true);
	}

	Configure conf = Configure.getInstance();
	static long last_time_sync = 0;

	@Override
	public void run() {
		SecurityMaster secu = SecurityMaster.getInstance();
		TcpRequestMgr mgr = TcpRequestMgr.getInstance();
		TcpSession tcpSession = TcpSession.getInstance();
		int cypher_level = conf.cypher_level;
		while (true) {
		    TcpRequestMgr.Data data = mgr.queue.get();
			while (tcpSession.isOpen() == false) {
				ThreadUtil.sleep(100);
			}

			// When the level changes, the session is closed and this item is skipped rather than
			// resent, so the next connection starts under the new level.
			if (cypher_level != conf.cypher_level) {
				cypher_level = conf.cypher_level;
				tcpSession.close();
				continue;
			}
			int len = 0;
			try {
				if (conf.time_sync_enabled) {
					long now = System.currentTimeMillis();
					// last_time_sync is static, so both senders share one interval. The frame
					// carries this agent time, which Receiver later reads back to measure the
					// turnaround.
					if (now > last_time_sync + conf.time_sync_interval_ms) {
						last_time_sync = now;
						tcpSession.send(NetFlag.TIME_SYNC, true, (short) 0, DataOutputX.toBytes(now));
					}
				}
				// One-way items are sent by pcode, skipping the oid fill-in and encryption
				// below.
				if (data.flag == NetFlag.ONE_WAY) {
					byte[] b = DataOutputX.toBytes(data.pack);
					len = b.length;
					if (len <= conf.net_send_max_bytes) {
						tcpSession.sendOneWay(data.pack.pcode, b, data.flush);
					} else {
						handleOverflow(data.pack, len);
					}
					continue;
				} else if (data.pack.oid == 0) {
					// An item whose pack has no oid is dropped until SecurityMaster holds one;
					// once it does, the agent oid is filled in.
					if (secu.OID == 0)
						continue;
					data.pack.oid = secu.OID;
				}

				if (conf.cypher_level == 0) {
					byte[] b = DataOutputX.toBytes(data.pack);
					len = b.length;
					if (len <= conf.net_send_max_bytes) {
						tcpSession.send(data.flag, data.flush, data.pack.getPackType(), b);
					}

				} else {
					switch (NetFlag.getSecureMask(data.flag)) {
					case NetFlag.HIDE:
						if (CypherConf.cypher != null) {
							byte[] b = DataOutputX.toBytes(data.pack);
							b = CypherConf.cypher.hide(b);
							len = b.length;
							if (len <= conf.net_send_max_bytes) {
								tcpSession.send(data.flag, data.flush, data.pack.getPackType(), b);
							}
						}
						break;
					case NetFlag.ENCRYPT: {
						if (CypherConf.cypher != null) {
							// The serialiser is given cypher_level / 8 before block encryption;
							// for example, a level of 128 gives 16.
							byte[] b = DataOutputX.toBytes(data.pack, (conf.cypher_level / 8));
							b = CypherConf.cypher.encryptBlock(b);
							len = b.length;
							if (len <= conf.net_send_max_bytes) {
								tcpSession.send(data.flag, data.flush, data.pack.getPackType(), b);
							}
						}
						break;
					}
					default: {
						byte[] b = DataOutputX.toBytes(data.pack);
						len = b.length;
						if (len <= conf.net_send_max_bytes) {
							tcpSession.send(data.flag, data.flush, data.pack.getPackType(), b);
						}
					}
					}
				}
				// len holds the final, possibly encrypted, size. An item too big to send above is
				// reported here instead of being counted.
				if (len > conf.net_send_max_bytes) {
					handleOverflow(data.pack, len);
				} else {
					mgr.sendBytes += len;
					mgr.sendPack++;
				}
			} catch (Throwable t) {
				Logger.println("A117", 10, t);
			}

		}
	}

	/**
	 * Logging and the event are each gated by their own flag and by their own 10-second throttle.
	 */
	public static void handleOverflow(AbstractPack pack, int len) {
		if (Configure.getInstance().overflow_log_enabled) {
			logOverflow(pack, len);
		}
		if (Configure.getInstance().overflow_event_enabled) {
			alertOverflow(pack, len);
		}
	}

	static long last_log = System.currentTimeMillis();
	static long last_alert = System.currentTimeMillis();

	public static void logOverflow(AbstractPack pack, int len) {
		long now = System.currentTimeMillis();
		if (now - last_log < 10000)
			return;
		last_log = now;

		// Only the first record of a TextPack is logged, cut to 1024 chars.
		if (pack.getPackType() == PackEnum.TEXT_PACK) {
			TextPack p = (TextPack) pack;
			int sz = p.records.size();
			Logger.println(pack.toSimpleString() + " len=" + len + " rec=" + sz);
			// A TextPack with no records logs an empty message.
			String msg = sz == 0 ? "" : p.records.get(0).text.toString(1024);
			Logger.println("overflow", msg);
		} else {
			Logger.println("overflow", pack.toSimpleString() + " len=" + len);
		}
	}

	/**
	 * Sends at most one NEW_OVERFLOW event per 10 seconds. The event goes through DataPackSender,
	 * not directly onto the socket.
	 */
	private static void alertOverflow(AbstractPack pack, int len) {
		long now = System.currentTimeMillis();
		if (now - last_alert < 10000)
			return;
		last_alert = now;

		String message = pack.getClass().getName() + "(len=" + len + ")";

		EventPack e = new EventPack();
		e.level = 10;
		e.title = "NEW_OVERFLOW";
		e.status = 1;
		e.message = "Too big data: " + message;
		DataPackSender.send(e);
	}
}
