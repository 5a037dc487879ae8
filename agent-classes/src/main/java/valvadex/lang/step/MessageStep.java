package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** A message: hash of the title text, a description, a caller-given time and value. */
public class MessageStep extends Step {
	public static final byte TYPE = 1;

	public int hash;
	public String desc;
	public int time;
	public int value;

	public byte getStepType() {
		return TYPE;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// hash, desc, time and value follow the Step header. time and value are whatever the
		// caller set, not measured here.
		out.writeDecimal(hash).writeText(desc).writeDecimal(time).writeDecimal(value);
	}

	public Step read(DataInputX in) {
		super.read(in);
		hash = (int) in.readDecimal();
		desc = in.readText();
		time = (int) in.readDecimal();
		value = (int) in.readDecimal();
		return this;
	}
}
