package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Error counts per (error class, service); errorSnapId points to the ErrorSnapPack1 sent first. */
public class StatErrorPack extends AbstractPack {
	public static class ErrorRec {
		public int classHash;
		public int service;
		public int msg;
		public long errorSnapId;
		public int count;
	}

	private short packType;
	public long dataStartTime;
	public List<ErrorRec> records = new ArrayList<ErrorRec>();

	public StatErrorPack() {
		this(PackEnum.STAT_ERROR);
	}

	public StatErrorPack(short packType) {
		this.packType = packType;
	}

	public short getPackType() {
		return packType;
	}

	public void setRecords(List<ErrorRec> records) {
		this.records = records;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(dataStartTime);
		out.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++) {
			ErrorRec r = records.get(i);
			out.writeDecimal(r.classHash).writeDecimal(r.service).writeDecimal(r.msg);
			out.writeLong(r.errorSnapId).writeDecimal(r.count);
		}
	}

	public Pack read(DataInputX in) {
		super.read(in);
		dataStartTime = in.readLong();
		int n = (int) in.readDecimal();
		records = new ArrayList<ErrorRec>(n);
		for (int i = 0; i < n; i++) {
			ErrorRec r = new ErrorRec();
			r.classHash = (int) in.readDecimal();
			r.service = (int) in.readDecimal();
			r.msg = (int) in.readDecimal();
			r.errorSnapId = in.readLong();
			r.count = (int) in.readDecimal();
			records.add(r);
		}
		return this;
	}
}
