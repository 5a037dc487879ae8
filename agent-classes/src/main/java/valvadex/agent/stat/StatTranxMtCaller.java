/*
 * Counts incoming calls per caller identity and target URL. KEY combines the caller's pcode,
 * okind, spec and URL with this side's URL. Callers fill a KEY, get its TimeCount from getService
 * and update it. create returns null once the table reaches stat_mtrace_max_count, a cap that a
 * ConfObserver callback re-applies. send registers the spec text, converts the entries into nine
 * parallel columns and sends them directly as a general pack with id "mt".
 */
package valvadex.agent.stat;

import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatGeneralPack;
import valvadex.lang.pack.TimeCount;
import valvadex.util.IntList;
import valvadex.util.LinkedMap;
import valvadex.util.LongList;
import valvadex.util.StringUtil;

/**
 * httpc로 호출한 경우 기록한다.
 */
public class StatTranxMtCaller {

	/**
	 * The key is mutable, but its hash is cached on first use, so fields must be set before it is
	 * hashed or stored and left unchanged afterwards, or lookups miss.
	 */
	public static class KEY {
		public long caller_pcode;
		public int caller_okind;
		public int caller_spec;
		public int caller_url;
		public int url;
		private int _hash_;

		@Override
		public int hashCode() {
			// Zero doubles as "not computed", so a key whose hash works out to 0 is recomputed on
			// every call.
			if (_hash_ != 0)
				return _hash_;

			final int prime = 31;
			int result = 1;
			// Folds the 64-bit pcode into 32 bits by XOR-ing its high half into its low half.
			result = prime * result + (int) (caller_pcode ^ (caller_pcode >>> 32));
			result = prime * result + caller_okind;
			result = prime * result + caller_spec;
			result = prime * result + caller_url;
			result = prime * result + url;
			_hash_ = result;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Equality compares the same five fields that hashCode combines, keeping equal keys in
			// the same bucket.
			KEY other = (KEY) obj;
			if (caller_pcode != other.caller_pcode)
				return false;
			if (caller_okind != other.caller_okind)
				return false;
			if (caller_spec != other.caller_spec)
				return false;
			if (caller_url != other.caller_url)
				return false;
			if (url != other.url)
				return false;
			return true;
		}

	}

	private static StatTranxMtCaller instance;

	public static synchronized StatTranxMtCaller getInstance() {
		if (instance == null)
			instance = new StatTranxMtCaller();
		return instance;
	}

	private final int TABLE_MAX_SIZE = 7000;
	/**
	 * One over the default cap with load factor 1.0, so 7000 entries fit without rehashing.
	 */
	private final LinkedMap<KEY, TimeCount> table = new LinkedMap<KEY, TimeCount>(
			TABLE_MAX_SIZE+1, 1.0f) {
		protected TimeCount create(KEY key) {
			if (this.isFull())
				return null;
			
			return new TimeCount();
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatTranxMtCaller() {
		table.setMax(ConfMTrace.stat_mtrace_max_count);
		ConfObserver.add("StastTranxMtCaller", new Runnable() {
			public void run() {
				table.setMax(ConfMTrace.stat_mtrace_max_count);
			}
		});

	}

	public TimeCount getService(KEY key) {
		return table.intern(key);
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;

		try {

			// The spec text is added to MTRACE_SPEC under the same hash that is written to the
			// spec column below.
			if (StringUtil.isNotEmpty(ConfMTrace.mtrace_spec)) {
				DataTextAgent.MTRACE_SPEC.add(ConfMTrace.mtrace_spec_hash, ConfMTrace.mtrace_spec);
			}
			LongList caller_pcode = new LongList(table.size());
			IntList caller_okind = new IntList(table.size());
			IntList caller_spec = new IntList(table.size());
			IntList caller_url = new IntList(table.size());
			IntList this_spec = new IntList(table.size());
			IntList url = new IntList(table.size());
			IntList count = new IntList(table.size());
			IntList error = new IntList(table.size());
			LongList time = new LongList(table.size());

			Enumeration<LinkedMap.LinkedEntry<KEY, TimeCount>> en = table.entries();
			while (en.hasMoreElements()) {
				LinkedMap.LinkedEntry<KEY, TimeCount> ent = en.nextElement();
				KEY k = ent.getKey();
				TimeCount v = ent.getValue();

				caller_pcode.add(k.caller_pcode);
				caller_okind.add(k.caller_okind);
				caller_spec.add(k.caller_spec);
				caller_url.add(k.caller_url);
				// The spec column is read from the current configuration at send time, so every
				// row in one pack gets the same value, whatever it was when the call was counted.
				this_spec.add(ConfMTrace.mtrace_spec_hash);
				url.add(k.url);

				count.add(v.count);
				error.add(v.error);
				time.add(v.time);
			}
			// Clearing before the pack is built starts a fresh interval; an exception after this
			// point is only logged.
			table.clear();

			StatGeneralPack out;
			if (ConfStat.stat_1m_enabled) {
				out = new StatGeneralPack(PackEnum.STAT_GENERAL_1M);
				out.dataStartTime = now - 60000L;
			} else {
				out = new StatGeneralPack();
			}
			
			out.put("caller_pcode", caller_pcode);
			out.put("caller_okind", caller_okind);
			out.put("caller_spec", caller_spec);
			out.put("caller_url", caller_url);
			out.put("spec", this_spec);
			out.put("url", url);
			out.put("count", count);
			out.put("error", error);
			out.put("time", time);

			out.id = "mt";
			out.time = now;

			// Unlike the other collectors, this pack never goes through ZipPackThread.
			DataPackSender.send(out);
		} catch (Exception e) {
			Logger.println("A203", 10, e.toString());
		}
	}

	protected void clear() {
		table.clear();
	}

	public int size() {
		return table.size();
	}
}
