/*
 * Same hit-map metering as MeterService, but only the hit map: there is no service bucket and
 * there are no caller tables. Transactions enter through add or addVirtualTx, and
 * getAndResetHitMap hands over one period's bucket and starts a new one.
 */
package valvadex.agent.counter.meter.tx;

import valvadex.agent.Configure;
import valvadex.lang.service.TxRecord;

public class MeterServiceBackground {
	private static MeterServiceBackground inst;

	public static synchronized MeterServiceBackground getInstance() {
		if (inst == null)
			inst = new MeterServiceBackground();
		return inst;
	}

	public static class BucketSimple {
		public int count;
		public long timesum;
		public int error;
	}

	/**
	 * conf is initialised before this body runs, so the hit-view choice reads the current
	 * configuration.
	 */
	public MeterServiceBackground() {
		if (conf.hitview_enabled) {
			hitmap = new BucketHitView();
		} else {
			hitmap = new BucketHitMap();
		}
	}

	Configure conf = Configure.getInstance();

	private BucketHitMap hitmap;

	public void addVirtualTx(TxRecord tx) {
		addTxErr(tx, tx.errorLevel >= 20);
	}

	private void addTxErr(TxRecord tx, boolean err) {
		this.hitmap.add(tx, err);
	}

	public void add(TxRecord tx) {
		// err is used only when status mode is off. Otherwise checkHitMapErr decides the error
		// flag and also rewrites tx.errorLevel.
		boolean err = (tx.errorLevel >= 20);

		// to check error status for hitmap
		if (conf.hitmap_status_mode_enabled) {
			boolean hErr = checkHitMapErr(tx);
			addTxErr(tx, hErr);
		} else {
			addTxErr(tx, err);
		}
	}

	/**
	 * Same rules as in MeterService: the error set wins, then the ignore set, then any 5xx status
	 * is an error. Everything else sets errorLevel to 0.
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
	 * Swaps in a new bucket whose type follows the current hitview_enabled setting, and returns
	 * the one filled so far.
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

}
