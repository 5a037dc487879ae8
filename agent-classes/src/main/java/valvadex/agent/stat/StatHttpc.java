/*
 * Aggregates outgoing HTTP call timings per (url hash, host, port, service) in a bounded LinkedMap
 * of HttpcRec. addHttpcTime interns the record for the tuple and adds count, time sum, sum of
 * squares, max, min and errors. The periodic send(now) copies every record into a StatHttpcPack,
 * clears the table, and ships the pack zipped or directly. The singleton's limit follows
 * ConfStat.stat_httpc_max_count on each configuration reload.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.HttpcRec;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatHttpcPack;
import valvadex.util.LinkedMap;

public class StatHttpc {
	private static StatHttpc instance;

	/**
	 * The map key, whose equals and hashCode cover all four ints, so identical tuples share one
	 * record.
	 */
	static private class HTTPC {
		int url;
		int host;
		int port;
		int service;

		public HTTPC(int url, int host, int port, int service) {
			this.url = url;
			this.host = host;
			this.port = port;
			this.service = service;
		}

		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + host;
			result = prime * result + port;
			result = prime * result + url;
			result = prime * result + service;
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			HTTPC other = (HTTPC) obj;
			if (host != other.host)
				return false;
			if (port != other.port)
				return false;
			if (url != other.url)
				return false;
			if (service != other.service)
				return false;
			return true;
		}

	}

	public static synchronized StatHttpc getInstance() {
		if (instance == null) {
			instance = new StatHttpc();
		}
		return instance;
	}

	private final int TABLE_MAX_SIZE = 5000;

	private final LinkedMap<HTTPC, HttpcRec> table = new LinkedMap<HTTPC, HttpcRec>(TABLE_MAX_SIZE + 1, 1) {
		// create refuses new records once 5000 entries exist, which is why addHttpcTime checks for
		// null.
		protected HttpcRec create(HTTPC key) {
			if (size() >= TABLE_MAX_SIZE)
				return null;
			HttpcRec rec = new HttpcRec();
			rec.setUrlHostPort(key.url, key.host, key.port);
			rec.service = key.service;
			// The minimum starts at Integer.MAX_VALUE so the first Math.min takes the real time,
			// e.g. 120.
			rec.time_min = Integer.MAX_VALUE;
			return rec;
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatHttpc() {
		table.setMax(ConfStat.stat_httpc_max_count);
		ConfObserver.add("StatHttpc", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_httpc_max_count);
			}
		});
	}

	protected HttpcRec getHttpc(int url, int host, int port, int service) {
		return table.intern(new HTTPC(url, host, port, service));
	}

	protected Configure conf = Configure.getInstance();

	public void addHttpcTime(int service, int httpc_url_hash,int httpc_host, int httpc_port, int time, boolean isErr) {
		// A zero URL hash is treated as no URL and is not recorded.
		if (httpc_url_hash == 0)
			return;
		HttpcRec httpcRec = getHttpc(httpc_url_hash, httpc_host, httpc_port, service);
		if (httpcRec != null) {
			httpcRec.count_total++;
			httpcRec.time_sum += time;
			// The square is taken in long because an int would overflow: 50000 ms squared is
			// 2.5e9, above Integer.MAX_VALUE.
			httpcRec.time_std += (long) time * time;
			httpcRec.time_max = Math.max(httpcRec.time_max, time);
			httpcRec.time_min = Math.min(httpcRec.time_min, time);
			if (isErr)
				httpcRec.count_error++;
			httpcRec.service = service;
		}
	}

	/**
	 * Records are copied before clear, so calls that arrive afterwards build fresh records for the
	 * next pack.
	 */
	protected void send(long now) {
		if (table.size() == 0)
			return;

		try {
			List<HttpcRec> out = new ArrayList<HttpcRec>(table.size() + 10);
			Enumeration<HttpcRec> en = table.values();
			while (en.hasMoreElements()) {
				HttpcRec r = en.nextElement();
				out.add(r);
			}
			table.clear();
			StatHttpcPack p;
			if (ConfStat.stat_1m_enabled) {
				p = new StatHttpcPack(PackEnum.STAT_HTTPC_1M);
				p.dataStartTime = now - 60000L;
			} else {
				p = new StatHttpcPack();
			}

			p.setRecords(out);
			p.time = now;

			if (ConfStat.stat_zip_enabled) {
				ZipPackThread.getInstance().add(p);
			} else {
				DataPackSender.send(p);
			}

		} catch (Exception e) {
			Logger.println("A202", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	public int size() {
		return table.size();
	}
}
