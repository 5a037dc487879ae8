/*
 * Error statistics as a RecordPack. The head is dataStartTime, and each record is the class hash,
 * service and msg as decimals, then the snap id as a long and the count as a decimal. The code
 * passed to the constructor is what getPackType returns, so the no-argument form reports
 * STAT_ERROR.
 */
package valvadex.lang.pack;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Error counts per (error class, service); errorSnapId points to the ErrorSnapPack1 sent first. */
public class StatErrorPack extends RecordPack<StatErrorPack.ErrorRec> {
	public static class ErrorRec {
		public int classHash;
		public int service;
		public int msg;
		public long errorSnapId;
		public int count;
	}

	private short packType;
	public long dataStartTime;

	public StatErrorPack() {
		this(PackEnum.STAT_ERROR);
	}

	public StatErrorPack(short packType) {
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

	/**
	 * readRecord must read the same five fields in this order.
	 */
	protected void writeRecord(DataOutputX out, ErrorRec r) {
		out.writeDecimal(r.classHash).writeDecimal(r.service).writeDecimal(r.msg);
		out.writeLong(r.errorSnapId).writeDecimal(r.count);
	}

	protected ErrorRec readRecord(DataInputX in) {
		ErrorRec r = new ErrorRec();
		r.classHash = (int) in.readDecimal();
		r.service = (int) in.readDecimal();
		r.msg = (int) in.readDecimal();
		r.errorSnapId = in.readLong();
		r.count = (int) in.readDecimal();
		return r;
	}
}
