package valvadex.lang.step;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** A message whose value is encrypted with the parameter key; crc checks the plain bytes. */
public class SecureMsgStep extends Step {
	public static final byte TYPE = 2;

	public int hash;
	public byte[] value;
	public byte crc;

	public byte getStepType() {
		return TYPE;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// value goes as a blob and crc as a single byte after it. read takes them in this order.
		out.writeDecimal(hash).writeBlob(value).writeByte(crc);
	}

	public Step read(DataInputX in) {
		super.read(in);
		hash = (int) in.readDecimal();
		value = in.readBlob();
		crc = in.readByte();
		return this;
	}
}
