/*
 * Holds the sender header that every pack shares and writes it as five decimals in a fixed order:
 * pcode, oid, okind, onode, time. Subclasses call super.write or super.read first, then handle
 * their own fields in the same order on both sides. It also supplies length-prefixed helpers for
 * short and int arrays, where -1 marks null; the packs and HitViewRec use them.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Base of the packs: who sent it (pcode, oid, okind, onode) and when (time), written as five
 * decimals before the fields of the pack class.
 */
public abstract class AbstractPack implements Pack {
	public long pcode;
	public int oid;
	public int okind;
	public int onode;
	public long time;

	public abstract short getPackType();

	public void write(DataOutputX dout) {
		dout.writeDecimal(pcode);
		dout.writeDecimal(oid);
		dout.writeDecimal(okind);
		dout.writeDecimal(onode);
		dout.writeDecimal(time);
	}

	public Pack read(DataInputX din) {
		this.pcode = din.readDecimal();
		// oid, okind and onode were written from ints, so narrowing them back loses nothing for a
		// stream this class wrote.
		this.oid = (int) din.readDecimal();
		this.okind = (int) din.readDecimal();
		this.onode = (int) din.readDecimal();
		this.time = din.readDecimal();
		return this;
	}

	public String toSimpleString() {
		return getClass().getSimpleName() + " type=" + getPackType() + " pcode=" + pcode + " oid=" + oid + " time="
				+ time;
	}

	public String toString() {
		return toSimpleString();
	}

	public String toFormatString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(" type=").append(getPackType()).append("\n");
		sb.append("\tpcode=").append(pcode).append("\n");
		sb.append("\toid=").append(oid).append("\n");
		sb.append("\tokind=").append(okind).append("\n");
		sb.append("\tonode=").append(onode).append("\n");
		sb.append("\ttime=").append(time).append("\n");
		return sb.toString();
	}

	static void writeShorts(DataOutputX dout, short[] v) {
		if (v == null) {
			// A length of -1 means null; an empty array writes 0 and reads back as an empty array,
			// not null.
			dout.writeDecimal(-1);
			return;
		}
		dout.writeDecimal(v.length);
		for (int i = 0; i < v.length; i++) {
			dout.writeDecimal(v[i]);
		}
	}

	static short[] readShorts(DataInputX din) {
		// Any negative length is read as null; the count must match what writeShorts wrote, or
		// every later field is misaligned.
		int n = (int) din.readDecimal();
		if (n < 0)
			return null;
		short[] v = new short[n];
		for (int i = 0; i < n; i++) {
			v[i] = (short) din.readDecimal();
		}
		return v;
	}

	static void writeInts(DataOutputX dout, int[] v) {
		if (v == null) {
			dout.writeDecimal(-1);
			return;
		}
		dout.writeDecimal(v.length);
		for (int i = 0; i < v.length; i++) {
			dout.writeDecimal(v[i]);
		}
	}

	static int[] readInts(DataInputX din) {
		int n = (int) din.readDecimal();
		if (n < 0)
			return null;
		int[] v = new int[n];
		for (int i = 0; i < n; i++) {
			v[i] = (int) din.readDecimal();
		}
		return v;
	}
}
