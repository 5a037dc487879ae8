package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One series of a HitViewPack: a count per HitMapPack1 time slot.
 */
public class HitViewRec {
	public int[] hit = new int[HitMapPack1.SLOTS];

	/**
	 * Synchronized so concurrent calls do not lose increments; the index comes from
	 * HitMapPack1.slot(elapsed).
	 */
	public synchronized void add(int elapsed) {
		hit[HitMapPack1.slot(elapsed)]++;
	}

	void write(DataOutputX dout) {
		AbstractPack.writeInts(dout, hit);
	}

	HitViewRec read(DataInputX din) {
		this.hit = AbstractPack.readInts(din);
		return this;
	}
}
