/*
 * Collects one TransactionRec per URL hash, which callers obtain with getService and update
 * directly, then flushes all of them on send. The table is capped by stat_tx_max_count, re-applied
 * through a ConfObserver callback. Once the table is full, create yields null, so getService can
 * return null. send empties the table and picks the pack format from the MTrace and stat-version
 * settings.
 */
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.ZipPackThread;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.PackEnum;
import valvadex.lang.pack.StatTransactionPack;
import valvadex.lang.pack.StatTransactionPack1;
import valvadex.lang.pack.TransactionRec;
import valvadex.util.IntKeyLinkedMap;

public class StatTranx {

	private static StatTranx instance;

	public static synchronized StatTranx getInstance() {
		if (instance == null)
			instance = new StatTranx();
		return instance;
	}

	private final int TABLE_MAX_SIZE = 5000;
	/**
	 * Sized one over the default cap with load factor 1.0, so 5000 entries fit without rehashing
	 * before the configured cap replaces it.
	 */
	private final IntKeyLinkedMap<TransactionRec> table = new IntKeyLinkedMap<TransactionRec>(
			TABLE_MAX_SIZE + 1, 1.0f) {
		protected TransactionRec create(int hash) {
			if (this.isFull())
				return null;

			TransactionRec rec = new TransactionRec();
			rec.setUrlHash(hash);
			return rec;
		}
	}.setMax(TABLE_MAX_SIZE);

	public StatTranx() {
		table.setMax(ConfStat.stat_tx_max_count);
		ConfObserver.add("StatTranx", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_tx_max_count);
			}
		});

	}

	public TransactionRec getService(int hash) {
		return table.intern(hash);
	}

	protected void send(long now) {
		if (table.size() == 0)
			return;

		try {
			List<TransactionRec> out = new ArrayList<TransactionRec>(table.size()
					+ 10);
			Enumeration<TransactionRec> en = table.values();
			while (en.hasMoreElements()) {
				out.add(en.nextElement());
			}
			// The table is cleared before the pack is built, so an exception after this point only
			// logs and those records are gone.
			table.clear();
			// Version 4 and above, or stat_service1_enabled, use StatTransactionPack1, which
			// carries the spec hash and version; for example, version 5 with stat_1m_enabled off
			// still gets the STAT_TRANSACTION1_1M type, but no dataStartTime.
			if (ConfMTrace.stat_service1_enabled || ConfStat.stat_service_version >= 4) {
				StatTransactionPack1 p;
				if (ConfStat.stat_1m_enabled) {
					p = new StatTransactionPack1(PackEnum.STAT_TRANSACTION1_1M);
					p.dataStartTime = now - 60000L;
				} else if (ConfStat.stat_service_version >= 5) {
					p = new StatTransactionPack1(PackEnum.STAT_TRANSACTION1_1M);
				} else {
					p = new StatTransactionPack1();
				}
				p.time = now;
				p.spec = ConfMTrace.mtrace_spec_hash; // MSA analysis
				p.version = ConfStat.stat_service_version;
				p.setRecords(out);
				if (ConfStat.stat_zip_enabled) {
					ZipPackThread.getInstance().add(p);
				} else {
					DataPackSender.send(p);
				}

			} else {
				// The legacy pack has no spec field, so a warning is logged when MTrace statistics
				// are on with a nonzero spec hash.
				if (ConfMTrace.stat_mtrace_enabled && ConfMTrace.mtrace_enabled
						&& ConfMTrace.mtrace_spec_hash != 0) {
					Logger.red("Please set 'stat_service1_enabled=true', currently 'MSA analysis' is fail");
				}
				StatTransactionPack p = new StatTransactionPack();
				p.time = now;
				p.setRecords(out);
				// The legacy pack always goes straight to DataPackSender, ignoring
				// stat_zip_enabled.
				DataPackSender.send(p);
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
