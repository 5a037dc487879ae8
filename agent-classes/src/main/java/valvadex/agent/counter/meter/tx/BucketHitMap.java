/*
 * Wraps one HitMapPack1 that collects each transaction's elapsed time and error flag; getPack
 * stamps the period time on that same pack object and returns it.
 */
package valvadex.agent.counter.meter.tx;

import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.HitMapPack1;
import valvadex.lang.service.TxRecord;

public class BucketHitMap {
	protected HitMapPack1 hitmap;

	public BucketHitMap() {
		this.hitmap = new HitMapPack1();
	}

	/**
	 * Leaves hitmap null so that a subclass can keep its own records instead of a HitMapPack1.
	 */
	protected BucketHitMap(boolean v) {
	}

	public void add(TxRecord r, boolean err) {
		hitmap.addSync(r.elapsed, err);
	}

	public AbstractPack getPack(long time) {
		this.hitmap.time = time;
		return this.hitmap;
	}
}
