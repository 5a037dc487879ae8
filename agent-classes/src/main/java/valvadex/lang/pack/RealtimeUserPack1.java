package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Realtime users of one interval: the HyperLogLog registers (logbits) and the cardinality they
 * give (the field name is spelled as the callers spell it).
 */
public class RealtimeUserPack1 extends AbstractPack {
	public int cadinality;
	public byte[] logbits;

	public short getPackType() {
		return PackEnum.REALTIME_USER_PACK1;
	}

	public void write(DataOutputX dout) {
		super.write(dout);
		// The count and the raw registers both go out, in the order read() takes them back.
		dout.writeDecimal(cadinality);
		dout.writeBlob(logbits);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.cadinality = (int) din.readDecimal();
		this.logbits = din.readBlob();
		return this;
	}
}
