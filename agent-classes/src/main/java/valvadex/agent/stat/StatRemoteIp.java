/*
 * Counts requests per remote IP in an IntIntMap capped at 70000 distinct addresses. incRemoteIp
 * adds one per hit, and send(now) copies the counts into a StatRemoteIpPack, clears the table, and
 * ships it zipped or directly.
 */
package valvadex.agent.stat;

import valvadex.agent.Configure;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatRemoteIpPack;
import valvadex.util.IntIntMap;

public class StatRemoteIp {
	private static StatRemoteIp instance;

	public static synchronized StatRemoteIp getInstance() {
		if (instance == null) {
			instance = new StatRemoteIp();
		}
		return instance;
	}

	protected final int TABLE_MAX_SIZE = 70000;
	private IntIntMap table = new IntIntMap(TABLE_MAX_SIZE + 1, 1);

	public void incRemoteIp(int ip) {
		// An IP of 0 is ignored.
		if (ip == 0)
			return;

		// At the cap, only IPs already present are incremented, and new IPs are dropped until the
		// next send clears the table.
		if (table.size() < TABLE_MAX_SIZE) {
			table.add(ip, 1);
		} else {
			table.addIfExist(ip, 1);
		}
	}

	public int ipMaxSize = 0;
	Configure conf = Configure.getInstance();

	protected void send(long now) {
		if (table.size() == 0)
			return;

		// ipMaxSize keeps the largest table size seen at any send.
		if (ipMaxSize < table.size())
			ipMaxSize = table.size();

		StatRemoteIpPack p;
		if (ConfStat.stat_1m_enabled) {
			p = new StatRemoteIpPack(PackEnum.STAT_REMOTE_IP_1M);
			p.dataStartTime = now - 60000L;
		} else {
			p = new StatRemoteIpPack();
		}
		p.time = now;
		p.iptable.putAll(table);
		table.clear();

		if (ConfStat.stat_zip_enabled) {
			ZipPackThread.getInstance().add(p);
		} else {
			DataPackSender.send(p);
		}
	}

	public void clear() {
		this.table.clear();
	}

	public int size() {
		return table.size();
	}
}
