/*
 * Runs one daemon thread that checks each second whether the current time unit has advanced. The
 * unit is one minute, or five minutes when stat_1m_enabled is off. When it advances, every
 * statistics collector sends its data, or clears it when statistics are disabled. startInstance
 * starts the thread once and returns the same instance on later calls.
 */
package valvadex.agent.stat;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.net.TcpSession;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.slog.SLog;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class TimingSender extends Thread {
	private static TimingSender instance;

	public synchronized static TimingSender startInstance() {
		if (instance == null) {
			instance = new TimingSender();
			instance.setDaemon(true);
			instance.start();
			ThreadNameUtil.valvadex(instance);
		}
		return instance;
	}

	public void run() {
		// Initialised from the current unit, so nothing is sent at start-up; the first send waits
		// for the unit to change.
		long lastUnit;
		if (ConfStat.stat_1m_enabled){
			lastUnit = DateUtil.getMinUnit(DateUtil.currentTime());
		}else{
			lastUnit = DateUtil.getFiveMinUnit(DateUtil.currentTime());
		}
		
		while (true) {
			ThreadUtil.sleep(1000);


			long nowUnit;
			if (ConfStat.stat_1m_enabled){
				nowUnit = DateUtil.getMinUnit(DateUtil.currentTime());
			}else{
				nowUnit = DateUtil.getFiveMinUnit(DateUtil.currentTime());
			}
			if (lastUnit >= nowUnit)
				continue;
			lastUnit = nowUnit;

			try {
				// Truncates to the start of the minute: 125,000 ms becomes 125,000 / 60000 * 60000
				// = 120,000, shared by every collector this round.
				final long now = DateUtil.now() / 60000 * 60000;

				if (ConfStat.stat_enabled) {
					if (ConfStat.debug_stat_enabled)
						log();
					StatTranx.getInstance().send(now);
					StatTranxDomain.getInstance().send(now);
					StatTranxMtCaller.getInstance().send(now);
					StatTranxLogin.getInstance().send(now);
					StatTranxReferer.getInstance().send(now);
					StatSql.getInstance().send(now);
					StatHttpc.getInstance().send(now);
					StatError.getInstance().send(now);
					StatRemoteIp.getInstance().send(now);
					StatRemoteIPURL.getInstance().send(now);
					StatTranxStatus.getInstance().send(now);
					StatUserAgent.getInstance().send(now);

				} else {
					// With statistics off, each round discards what the collectors gathered
					// instead of letting it build up.
					StatTranx.getInstance().clear();
					StatTranxDomain.getInstance().clear();
					StatTranxMtCaller.getInstance().clear();
					StatSql.getInstance().clear();
					StatHttpc.getInstance().clear();
					StatError.getInstance().clear();
					StatRemoteIp.getInstance().clear();
					StatRemoteIPURL.getInstance().clear();
					StatUserAgent.getInstance().clear();
					StatTranxLogin.getInstance().clear();
					StatTranxReferer.getInstance().clear();
					StatTranxStatus.getInstance().clear();

				}
				// The extra 30-second pause follows each round, so the next boundary check comes
				// at least 30 seconds later.
				ThreadUtil.sleep(30000);
			} catch (Throwable e) {
				Logger.println("stat-error", 0, e.getMessage(), e);
			}
		}
	}

	protected void log() {
		// Logs the TCP session state and the current entry count of most collectors as one green
		// line, before this round's sends run.
		SLog sb = new SLog();
		sb.append("id", "Send-stat-packs");
		sb.a("tcp", TcpSession.getInstance().isOpen() ? "isOpen" : "isClosed");
		sb.a("tx", StatTranx.getInstance().size());
		sb.a("error", StatError.getInstance().size());
		sb.a("sql", StatSql.getInstance().size());
		sb.a("httpc", StatHttpc.getInstance().size());
		sb.a("caller", StatTranxMtCaller.getInstance().size());
		sb.a("domain", StatTranxDomain.getInstance().size());
		sb.a("login", StatTranxLogin.getInstance().size());
		sb.a("referer", StatTranxReferer.getInstance().size());
		sb.a("remoteIp", StatRemoteIp.getInstance().size());
		sb.a("status", StatTranxStatus.getInstance().size());
		sb.a("userAgent", StatUserAgent.getInstance().size());
		
		Logger.println(sb.green());

	}
}
