package valvadex.lang.pack;

import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/** Per-SQL statistics; the v2 flag (written first) selects the record layout. */
public class StatSqlPack extends AbstractPack {
	private short packType;
	public long dataStartTime;
	public boolean v2;
	public List<SqlRec> records = new ArrayList<SqlRec>();

	public StatSqlPack() {
		this(PackEnum.STAT_SQL);
	}

	public StatSqlPack(short packType) {
		this.packType = packType;
	}

	public short getPackType() {
		return packType;
	}

	public void setRecords(List<SqlRec> records, boolean v2) {
		this.records = records;
		this.v2 = v2;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeLong(dataStartTime).writeBoolean(v2);
		out.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++)
			records.get(i).write(out, v2);
	}

	public Pack read(DataInputX in) {
		super.read(in);
		dataStartTime = in.readLong();
		v2 = in.readBoolean();
		int n = (int) in.readDecimal();
		records = new ArrayList<SqlRec>(n);
		for (int i = 0; i < n; i++)
			records.add(new SqlRec().read(in, v2));
		return this;
	}
}
