package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Response time distribution of the transactions of one interval. Slot i counts the elapsed times
 * from i*100 to i*100+99 ms; the last slot holds everything from 11.9 s on. hit counts every
 * transaction, error only the failed ones, so the sum of hit is the transaction count.
 */
public class HitMapPack1 extends AbstractPack {
	public static final int SLOTS = 120;
	public int[] hit = new int[SLOTS];
	public int[] error = new int[SLOTS];

	public short getPackType() {
		return PackEnum.HITMAP_PACK1;
	}

	static int slot(int elapsed) {
		// Examples: 250 ms → slot 2, 11950 → 119, 50000 → 119, -5 → 0.
		return elapsed < 0 ? 0 : Math.min(elapsed / 100, SLOTS - 1);
	}

	/**
	 * Not synchronized; threads sharing one pack must use addSync, which locks the pack.
	 */
	public void add(int elapsed, boolean err) {
		int i = slot(elapsed);
		hit[i]++;
		if (err)
			error[i]++;
	}

	public synchronized void addSync(int elapsed, boolean err) {
		add(elapsed, err);
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		writeInts(dout, hit);
		writeInts(dout, error);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		// The arrays are replaced with the sent ones, which may be null or differ in length from
		// SLOTS.
		this.hit = readInts(din);
		this.error = readInts(din);
		return this;
	}
}
