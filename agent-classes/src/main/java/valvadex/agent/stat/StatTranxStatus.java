/*
 * Counts transactions per pair of status and URL hash and ships the counts once per interval as a
 * StatGeneralPack. Callers update the TimeCount returned by getService, and TimingSender then
 * calls send, or clear when statistics are off. The table limit follows
 * ConfStat.stat_status_url_max_count and is re-read on each configuration change.
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.util.BitUtil;
import valvadex.util.IntList;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.LongList;

public class StatTranxStatus {
	private static StatTranxStatus instance;

	public synchronized static StatTranxStatus getInstance() {
		if (instance == null)
			instance = new StatTranxStatus();
		return instance;
	}
	
	private final int TABLE_MAX_SIZE = 10000;
	/**
	 * Capacity is one above the limit with load factor 1, and create supplies a zeroed TimeCount
	 * for keys first seen through intern.
	 */
	private LongKeyLinkedMap<TimeCount> table1 = new LongKeyLinkedMap<TimeCount>(TABLE_MAX_SIZE + 1, 1f) {
		@Override
		protected TimeCount create(long key) {
			return new TimeCount();
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatTranxStatus() {
		table1.setMax(ConfStat.stat_status_url_max_count);
		ConfObserver.add("StatTranxStatus", new Runnable() {
			public void run() {
				table1.setMax(ConfStat.stat_status_url_max_count);
			}
		});
	}

	public TimeCount getService(int status, int urlhash) {
		long key = BitUtil.composite(status, urlhash);
		// Below the configured limit, intern creates missing entries on demand; at or above it,
		// only get is called instead.
		if (table1.size()<ConfStat.stat_status_url_max_count) {
			return table1.intern(key);
		}
		return table1.get(key);
	}

	protected void send(final long now) {
		if (table1.size() == 0) {
			return;
		}

		try {
			// Swapping in a new table before reading the old one lets recording continue into the
			// fresh table while the old entries are packed.
			LongKeyLinkedMap<TimeCount> currTable = table1;
			// Sizing takes the larger of 10000 and the configured limit; for example, a limit of
			// 20000 gives a capacity of 20001.
			int sz = Math.max(TABLE_MAX_SIZE, ConfStat.stat_status_url_max_count);
			table1 = new LongKeyLinkedMap<TimeCount>(sz + 1, 1f) {
				@Override
				protected TimeCount create(long key) {
					return new TimeCount();
				}
			}.setMax(ConfStat.stat_status_url_max_count);			
			// The five lists stay index-aligned, so position i in each describes the same table
			// entry.
			IntList ip = new IntList(currTable.size());
			IntList status = new IntList(currTable.size());
			IntList count = new IntList(currTable.size());
			IntList error = new IntList(currTable.size());
			LongList time = new LongList(currTable.size());

			Enumeration<LongKeyLinkedMap.LongKeyLinkedEntry<TimeCount>> en = currTable.entries();
			while (en.hasMoreElements()) {
				LongKeyLinkedMap.LongKeyLinkedEntry<TimeCount> ent = en.nextElement();
				long k = ent.getKey();
				TimeCount v = ent.getValue();
				ip.add(BitUtil.getHigh(k));
				status.add(BitUtil.getLow(k));
				count.add(v.count);
				error.add(v.error);
				time.add(v.time);
			}
			StatGeneralPack out ;
			if(ConfStat.stat_1m_enabled){
				out = new StatGeneralPack(PackEnum.STAT_GENERAL_1M);
				// In one-minute mode the pack covers the minute that ends at now.
				out.dataStartTime = now - 60000;
			}else{
				out = new StatGeneralPack();
			}
			out.put("ip", ip);
			out.put("status", status);
			out.put("count", count);
			out.put("error", error);
			out.put("time", time);
			
			out.id = "status-url";
			out.time = now;
			System.out.println("out="+out);
			if(ConfStat.stat_zip_enabled){
				ZipPackThread.getInstance().add(out);
			}else{
				DataPackSender.send(out);
			}
		} catch (Exception e) {
			Logger.println("STATUS-URL", 10, e.toString());
		}
	}

	protected void clear() {
		table1.clear();

	}

	public int size() {
		return table1.size();
	}

}
