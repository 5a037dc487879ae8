/*
 * Tallies how often each non-zero user-agent id is seen. When TimingSender calls send, it copies
 * the tallies into a StatUserAgentPack1 and empties the table.
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatUserAgentPack1;
import valvadex.util.IntIntLinkedMap;

public class StatUserAgent {
	private static StatUserAgent instance;

	public synchronized static StatUserAgent getInstance() {
		if (instance == null)
			instance = new StatUserAgent();
		return instance;
	}

	private final int TABLE_MAX_SIZE = 500;
	/**
	 * The table starts capped at 500 entries; the constructor and a configuration observer replace
	 * that cap with stat_useragent_max_count.
	 */
	private final IntIntLinkedMap table = new IntIntLinkedMap(TABLE_MAX_SIZE + 1, 1f).setMax(TABLE_MAX_SIZE);
	
	
	public StatUserAgent() {
		table.setMax(ConfStat.stat_useragent_max_count);
		ConfObserver.add("StatUserAgent", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_useragent_max_count);
			}
		});
	}

	public void incUserAgent(int userAgent) {
		// Id 0 is dropped, so it never takes a slot in the table.
		if (userAgent == 0) {
			return;
		}
		table.addNoOver(userAgent, 1);
	}

	/**
	 * Largest table size observed at any send.
	 */
	public int userAgentMaxSize = 0;

	Configure conf = Configure.getInstance();
	protected void send(final long now) {
		if (table.size() == 0) {
			return;
		}
		try {
			if(userAgentMaxSize<table.size()){
				userAgentMaxSize=table.size();
			}
			StatUserAgentPack1 p;
			if(ConfStat.stat_1m_enabled){
				p = new StatUserAgentPack1(PackEnum.STAT_USER_AGENT1_1M);
				// In one-minute mode the pack's data starts one minute before now.
				p.dataStartTime = now - 60000;
			}else{
				p = new StatUserAgentPack1();
			}

			Enumeration<IntIntLinkedMap.IntIntLinkedEntry> en = table.entries();
			while (en.hasMoreElements()) {
				IntIntLinkedMap.IntIntLinkedEntry e = en.nextElement();
				p.userAgents.put(e.getKey(), e.getValue());
			}
			p.time = now;
			// Unlike StatTranxStatus, this table is reused: it is cleared in place after its
			// entries are copied into the pack.
			table.clear();
			if(ConfStat.stat_zip_enabled){
				ZipPackThread.getInstance().add(p);
			}else{
				DataPackSender.send(p);
			}
		} catch (Exception e) {
			Logger.println("A200", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	public int size() {
		return table.size();
	}

}
