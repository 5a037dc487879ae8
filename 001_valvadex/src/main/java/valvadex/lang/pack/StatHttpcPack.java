package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Per-call-target statistics. */
public class StatHttpcPack extends AbstractPack {
	private short packType;
	public long dataStartTime;
	public List<HttpcRec> records = new ArrayList<HttpcRec>();

	public StatHttpcPack() {
		this(PackEnum.STAT_HTTPC);
	}

	public StatHttpcPack(short packType) {
		this.packType = packType;
	}

	public short getPackType() {
		return packType;
	}

	public void setRecords(List<HttpcRec> records) {
		this.records = records;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(dataStartTime);
		out.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++)
			records.get(i).write(out);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		dataStartTime = in.readLong();
		int n = (int) in.readDecimal();
		records = new ArrayList<HttpcRec>(n);
		for (int i = 0; i < n; i++)
			records.add(new HttpcRec().read(in));
		return this;
	}
}
