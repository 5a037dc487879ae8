package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** A chunk of steps of a long transaction; inx is the chunk number. */
public class ProfileStepSplitPack extends AbstractPack {
	public long txid;
	public int inx;
	public byte[] steps;

	public short getPackType() {
		return PackEnum.PROFILE_STEP_SPLIT;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// txid is a fixed-width long and inx a decimal; read() takes them in this order.
		out.writeLong(txid).writeDecimal(inx).writeBlob(steps);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		txid = in.readLong();
		inx = (int) in.readDecimal();
		steps = in.readBlob();
		return this;
	}
}
