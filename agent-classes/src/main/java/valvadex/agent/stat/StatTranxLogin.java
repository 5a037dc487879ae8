/*
 * Counts transactions per pair of login hash and URL hash, holding one TimeCount per pair that
 * callers fetch with getService and update. The cap is stat_login_max_count, re-applied by a
 * ConfObserver callback. create returns null when the table is full, so getService can return null
 * and callers must check. send writes the entries as parallel columns into a general pack with id
 * "login".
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
import valvadex.lang.var.I2;
import valvadex.util.IntList;
import valvadex.util.LinkedMap;
import valvadex.util.LongList;

/**
 * 인증이 로그인 시 기록
 */
public class StatTranxLogin {

	private static StatTranxLogin instance;

	public static synchronized StatTranxLogin getInstance() {
		if (instance == null)
			instance = new StatTranxLogin();
		return instance;
	}

	private final int TABLE_MAX_SIZE=7000;
	/**
	 * One over the default cap with load factor 1.0, so 7000 entries fit without rehashing.
	 */
	private final LinkedMap<I2, TimeCount> table = new LinkedMap<I2, TimeCount>(
			TABLE_MAX_SIZE + 1, 1.0f) {
		protected TimeCount create(I2 key) {
			if (this.isFull())
				return null;

			return new TimeCount();
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatTranxLogin() {
		table.setMax(ConfStat.stat_login_max_count);
		ConfObserver.add("StatTranxLogin", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_login_max_count);
			}
		});

	}

	public TimeCount getService(int login, int urlhash) {
		return table.intern(new I2(login, urlhash));
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;

		try {
			// The five lists grow together in one loop, so position i across them is one login and
			// URL pair.
			IntList login = new IntList(table.size());
			IntList url = new IntList(table.size());
			IntList count = new IntList(table.size());
			IntList error = new IntList(table.size());
			LongList time = new LongList(table.size());

			Enumeration<LinkedMap.LinkedEntry<I2, TimeCount>> en = table.entries();
			while (en.hasMoreElements()) {
				LinkedMap.LinkedEntry<I2, TimeCount> ent = en.nextElement();
				I2 k = ent.getKey();
				TimeCount v = ent.getValue();

				login.add(k.v1);
				url.add(k.v2);
				count.add(v.count);
				error.add(v.error);
				time.add(v.time);
			}
			// The table is cleared before the pack is built; a later exception is only logged, so
			// that interval's records are dropped.
			table.clear();

			StatGeneralPack out;
			if (ConfStat.stat_1m_enabled) {
				out = new StatGeneralPack(PackEnum.STAT_GENERAL_1M);
				// One-minute packs carry the interval start, 60000 ms before now.
				out.dataStartTime = now - 60000L;
			} else {
				out = new StatGeneralPack();
			}
			
			out.put("login", login);
			out.put("url", url);
			out.put("count", count);
			out.put("error", error);
			out.put("time", time);

			// The id marks these columns as login data within the shared general-pack form.
			out.id = "login";
			out.time = now;

			if (ConfStat.stat_zip_enabled) {
				ZipPackThread.getInstance().add(out);
			} else {
				DataPackSender.send(out);
			}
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
