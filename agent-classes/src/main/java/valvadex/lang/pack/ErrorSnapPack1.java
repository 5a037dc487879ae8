package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.step.Step;

/**
 * The first occurrence of an error key: the frame hashes of its stack and/or the steps of the
 * profile, and the SQL (append_type 2) or call (4) it belongs to.
 */
public class ErrorSnapPack1 extends AbstractPack {
	public long errorSnapId;
	public byte append_type;
	public int append_hash;
	public int[] stack;
	public byte[] profile;

	public short getPackType() {
		return PackEnum.ERROR_SNAP;
	}

	public void setStack(int[] stack) {
		this.stack = stack;
	}

	public void setProfile(Step[] steps) {
		// The steps are converted to bytes immediately, so later changes to the steps are not
		// reflected.
		this.profile = Step.toBytes(steps);
	}

	public void write(DataOutputX out) {
		super.write(out);
		// errorSnapId uses writeLong rather than a decimal and append_type a single byte; read
		// must use readLong and readByte to match.
		out.writeLong(errorSnapId).writeByte(append_type).writeDecimal(append_hash);
		writeInts(out, stack);
		out.writeBlob(profile);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		errorSnapId = in.readLong();
		append_type = in.readByte();
		append_hash = (int) in.readDecimal();
		stack = readInts(in);
		profile = in.readBlob();
		return this;
	}
}
