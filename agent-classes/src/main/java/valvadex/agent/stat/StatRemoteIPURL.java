/*
 * Counts calls per (remote IP, URL hash) pair in a bounded LongKeyLinkedMap of TimeCount. Callers
 * get the TimeCount from getService and update its count, error and time fields themselves. The
 * periodic send(now) replaces the map with an empty one, then turns the old map into parallel
 * columns of a StatGeneralPack named "ip-url". The limit follows ConfStat.stat_ipurl_max_count on
 * each reload.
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

public class StatRemoteIPURL {
	private static StatRemoteIPURL instance;
	private final int TABLE_MAX_SIZE = 10000;

	public static synchronized StatRemoteIPURL getInstance() {
		if (instance == null) {
			instance = new StatRemoteIPURL();
		}
		return instance;
	}

	private LongKeyLinkedMap<TimeCount> table1 = new LongKeyLinkedMap<TimeCount>(TABLE_MAX_SIZE + 1, 1) {
		protected TimeCount create(long key) {
			return new TimeCount();
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatRemoteIPURL() {
		table1.setMax(ConfStat.stat_ipurl_max_count);
		ConfObserver.add("StatRemoteIPURL", new Runnable() {
			public void run() {
				table1.setMax(ConfStat.stat_ipurl_max_count);
			}
		});
	}

	/**
	 * Below the limit, intern creates missing entries. At the limit, only existing pairs are
	 * looked up with get, so new pairs are not added.
	 */
	public TimeCount getService(int ip, int urlhash) {
		long key = BitUtil.composite(ip, urlhash);
		if (table1.size() < ConfStat.stat_ipurl_max_count)
			return table1.intern(key);
		else
			return table1.get(key);
	}

	protected void send(long now) {
		if (table1.size() == 0)
			return;

		try {
			// The field is pointed at a new map before the old one is read. The new map's capacity
			// is the larger of 10000 and the configured maximum.
			LongKeyLinkedMap<TimeCount> currTable = table1;
			int sz = Math.max(TABLE_MAX_SIZE, ConfStat.stat_ipurl_max_count);
			table1 = new LongKeyLinkedMap<TimeCount>(sz + 1, 1) {
				protected TimeCount create(long key) {
					return new TimeCount();
				}
			}.setMax(ConfStat.stat_ipurl_max_count);

			IntList ip = new IntList(currTable.size());
			IntList url = new IntList(currTable.size());
			IntList count = new IntList(currTable.size());
			IntList error = new IntList(currTable.size());
			LongList time = new LongList(currTable.size());

			Enumeration<LongKeyLinkedMap.LongKeyLinkedEntry<TimeCount>> en = currTable.entries();
			while (en.hasMoreElements()) {
				LongKeyLinkedMap.LongKeyLinkedEntry<TimeCount> ent = en.nextElement();
				long k = ent.getKey();
				TimeCount v = ent.getValue();

				// The key is split back in the order getService built it: high half IP, low half
				// URL hash.
				ip.add(BitUtil.getHigh(k));
				url.add(BitUtil.getLow(k));
				count.add(v.count);
				error.add(v.error);
				time.add(v.time);
			}

			StatGeneralPack out;
			if (ConfStat.stat_1m_enabled) {
				out = new StatGeneralPack(PackEnum.STAT_GENERAL_1M);
				out.dataStartTime = now - 60000L;
			} else {
				out = new StatGeneralPack();
			}

			// The five lists are filled in the same loop, so index i in each describes the same
			// pair.
			out.put("ip", ip);
			out.put("url", url);
			out.put("count", count);
			out.put("error", error);
			out.put("time", time);
			out.id = "ip-url";
			out.time = now;

			if (ConfStat.stat_zip_enabled) {
				ZipPackThread.getInstance().add(out);
			} else {
				DataPackSender.send(out);
			}

		} catch (Exception e) {
			Logger.println("IP-URL", 10, e.toString());
		}
	}

	protected void clear() {
		table1.clear();
	}

	public int size() {
		return table1.size();
	}

}
