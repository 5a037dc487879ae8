/*
 * Carries call-target records with dataStartTime as the only head field. Each record's own write
 * and read do the field work, and the stored code, STAT_HTTPC unless another is given, is what
 * getPackType returns.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Per-call-target statistics. */
public class StatHttpcPack extends RecordPack<HttpcRec> {
	private short packType;
	public long dataStartTime;

	public StatHttpcPack() {
		this(PackEnum.STAT_HTTPC);
	}

	public StatHttpcPack(short packType) {
		this.packType = packType;
	}

	public short getPackType() {
		return packType;
	}

	protected void writeHead(DataOutputX out) {
		out.writeLong(dataStartTime);
	}

	protected void readHead(DataInputX in) {
		dataStartTime = in.readLong();
	}

	protected void writeRecord(DataOutputX out, HttpcRec rec) {
		rec.write(out);
	}

	protected HttpcRec readRecord(DataInputX in) {
		return new HttpcRec().read(in);
	}
}
