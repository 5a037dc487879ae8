/*
 * Serializes a map of HitViewRec series keyed by kind, as a count followed by key/record pairs in
 * the map's enumeration order; read replaces recs with a fresh map.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.util.IntEnumer;
import valvadex.util.IntKeyLinkedMap;

/**
 * Response time distributions by kind: 1 all transactions, 2 failed ones, 3 SQL time, 4 HTTP
 * call time.
 */
public class HitViewPack extends AbstractPack {
	public IntKeyLinkedMap<HitViewRec> recs = new IntKeyLinkedMap<HitViewRec>();

	public short getPackType() {
		return PackEnum.HITVIEW_PACK;
	}

	public void put(int kind, HitViewRec rec) {
		recs.put(kind, rec);
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeDecimal(recs.size());
		for (IntEnumer en = recs.keys(); en.hasMoreElements();) {
			int k = en.nextInt();
			dout.writeDecimal(k);
			recs.get(k).write(dout);
		}
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.recs = new IntKeyLinkedMap<HitViewRec>();
		// Unlike the CounterPack1 tables, there is no null marker; a zero or negative count gives
		// an empty map.
		int n = (int) din.readDecimal();
		for (int i = 0; i < n; i++) {
			int k = (int) din.readDecimal();
			recs.put(k, new HitViewRec().read(din));
		}
		return this;
	}
}
