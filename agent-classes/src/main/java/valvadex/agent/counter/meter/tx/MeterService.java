/*
 * Holds the transaction meters for the current period. Each add goes through addTxErr into both
 * the hit-map bucket and the BucketService. It can also add count, time and error figures per
 * calling object: by oid, by (pcode, oid) pair or by (pcode, kind). A reader takes each period's
 * data with getAndResetService and getAndResetHitMap, which swap in fresh buckets, and clears the
 * caller tables with resetStat.
 */
package valvadex.agent.counter.meter.tx;

import valvadex.agent.Configure;
import valvadex.lang.PKIND;
import valvadex.lang.POID;
import valvadex.lang.service.TxRecord;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.LinkedMap;

public class MeterService {

	private static MeterService inst;

	/**
	 * Creates the single instance on first call. The method is synchronized, so two concurrent
	 * first calls do not build two instances.
	 */
	public static synchronized MeterService getInstance() {
		if (inst == null)
			inst = new MeterService();
		return inst;
	}

	public static class BucketSimple {
		public int count;
		public long timesum;
		public int error;
	}

	/**
	 * The conf field is initialised before this constructor body runs, even though it is declared
	 * below, so conf.hitview_enabled is already readable here.
	 */
	public MeterService() {
		this.service = new BucketService();
		if (conf.hitview_enabled) {
			hitmap = new BucketHitView();
		} else {
			hitmap = new BucketHitMap();
		}
	}

	Configure conf = Configure.getInstance();

	private BucketService service;
	private BucketHitMap hitmap;

	public BucketSimple unknown = new BucketSimple();
	/**
	 * Caller statistics keyed by oid alone. intern returns the existing bucket or one built by
	 * create. setMax limits the table to MAX_OID (307) entries.
	 */
	public IntKeyLinkedMap<BucketSimple> statByOID = new IntKeyLinkedMap<BucketSimple>(309, 1.0F) {
		protected BucketSimple create(int key) {
			return new BucketSimple();
		}
	}.setMax(MAX_OID);

	public LinkedMap<PKIND, BucketSimple> statByPKIND = new LinkedMap<PKIND, BucketSimple>(309, 1.0F) {
		protected BucketSimple create(PKIND pkind) {
			return new BucketSimple();
		}
	}.setMax(MAX_OID);

	public LinkedMap<POID, BucketSimple> statByPOID = new LinkedMap<POID, BucketSimple>(309, 1.0F) {
		protected BucketSimple create(POID pkind) {
			return new BucketSimple();
		}
	}.setMax(MAX_OID);

	public long arrival = 0;

	public void addVirtualTx(TxRecord tx) {
		// An errorLevel of 20 or more counts as an error. The value is used as it is, with no
		// status-code check.
		addTxErr(tx, tx.errorLevel >= 20);
	}

	private void addTxErr(TxRecord tx, boolean err) {
		this.hitmap.add(tx, err);
		this.service.add(tx, err);
	}

	static final int MAX_OID = 307;

	public void add(TxRecord tx) {
		// err is taken from the errorLevel before checkHitMapErr can rewrite it. The caller tables
		// below therefore use this original flag, while the hit map and service bucket use hErr
		// when status mode is on.
		boolean err = (tx.errorLevel >= 20);

		// to check error status for hitmap
		if (conf.hitmap_status_mode_enabled) {
			boolean hErr = checkHitMapErr(tx);
			addTxErr(tx, hErr);
		} else {
			addTxErr(tx, err);
		}

		// collect by caller oid
		if (conf.tx_caller_meter_enabled && tx.mcaller_oid != 0) {
			BucketSimple c = null;
			// A caller in this agent's own project is keyed by oid alone. A caller from another
			// project needs the (pcode, oid) pair so that oids from different projects stay apart.
			if (tx.mcaller_pcode == Configure.PCODE) {
				c = statByOID.intern(tx.mcaller_oid);
				c.count++;
				c.timesum += tx.elapsed;
				if (err) {
					c.error++;
				}
			} else {
				c = statByPOID.intern(new POID(tx.mcaller_pcode, tx.mcaller_oid));
				c.count++;
				c.timesum += tx.elapsed;
				if (err) {
					c.error++;
				}
			}
			// The by-kind table is filled in addition to the oid or POID table, so one transaction
			// can count in two tables.
			if (conf.tx_caller_meter_pkind_enabled && tx.mcaller_okind != 0) {
				c = statByPKIND.intern(new PKIND(tx.mcaller_pcode, tx.mcaller_okind));
				c.count++;
				c.timesum += tx.elapsed;
				if (err) {
					c.error++;
				}
			}
		}
	}

	/**
	 * Order of precedence: the configured error set, then the ignore set, then the status class.
	 * For example, 503 / 100 = 5 makes it an error, while 404 is not an error unless 404 is in the
	 * error set. It overwrites tx.errorLevel with 20 or 0 to match its result.
	 */
	private boolean checkHitMapErr(TxRecord tx) {
		if (conf._has_hitmap_status_mode_error_set && conf.hitmap_status_mode_error_set.contains(tx.status)) {
			tx.errorLevel = 20;
			return true;
		}

		if (conf._has_hitmap_status_mode_ignore_set && conf.hitmap_status_mode_ignore_set.contains(tx.status)) {
			tx.errorLevel = 0;
			return false;
		}

		int status = (tx.status / 100);
		if (status == 5) {
			tx.errorLevel = 20;
			return true;
		}

		tx.errorLevel = 0;
		return false;

	}

	/**
	 * Hands the filled bucket to the caller and routes later adds to a new one, so each bucket
	 * covers one period.
	 */
	public BucketService getAndResetService() {
		BucketService b = this.service;
		this.service = new BucketService();
		return b;

	}

	/**
	 * The replacement type is chosen from the current configuration, so a change to
	 * hitview_enabled takes effect at the next reset.
	 */
	public BucketHitMap getAndResetHitMap() {
		BucketHitMap b = this.hitmap;
		if (!conf.hitview_enabled) {
			this.hitmap = new BucketHitMap();
		} else {
			this.hitmap = new BucketHitView();
		}

		return b;
	}

	/**
	 * A table is replaced only when it holds entries, so an idle period allocates nothing. The new
	 * tables keep the same capacity and MAX_OID limit.
	 */
	public void resetStat() {
		if (statByOID.size() > 0) {
			statByOID = new IntKeyLinkedMap<BucketSimple>(309, 1.0F) {
				@Override
				protected BucketSimple create(int key) {
					return new BucketSimple();
				}
			}.setMax(MAX_OID);
		}
		if (statByPKIND.size() > 0) {
			statByPKIND = new LinkedMap<PKIND, BucketSimple>(309, 1.0F) {
				protected BucketSimple create(PKIND pkind) {
					return new BucketSimple();
				}
			}.setMax(MAX_OID);
		}
		if (statByPOID.size() > 0) {
			statByPOID = new LinkedMap<POID, BucketSimple>(309, 1.0F) {
				protected BucketSimple create(POID pkind) {
					return new BucketSimple();
				}
			}.setMax(MAX_OID);
		}
		if (unknown.count > 0) {
			unknown = new BucketSimple();
		}
	}

}
