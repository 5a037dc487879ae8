package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * recordCount packs, each as DataOutputX.toBytes(pack), one after another in records; status 1
 * means records is compressed with CompressUtil.doZip, 0 that it is plain.
 */
public class ZipPack extends AbstractPack {
	public int recordCount;
	public byte[] records;
	public byte status;

	public short getPackType() {
		return PackEnum.ZIP_PACK;
	}

	/**
	 * Field order is the wire format: recordCount, then status, then the records blob. read takes
	 * them in the same order.
	 */
	public void write(DataOutputX dout) {
		super.write(dout);
		dout.writeDecimal(recordCount);
		dout.writeByte(status);
		dout.writeBlob(records);
	}

	public Pack read(DataInputX din) {
		super.read(din);
		this.recordCount = (int) din.readDecimal();
		this.status = din.readByte();
		// records is kept exactly as stored, so a caller must check status before splitting it
		// into packs.
		this.records = din.readBlob();
		return this;
	}

	public String toString() {
		return getClass().getSimpleName() + " records=" + recordCount + " status=" + status + " bytes="
				+ (records == null ? 0 : records.length);
	}
}
